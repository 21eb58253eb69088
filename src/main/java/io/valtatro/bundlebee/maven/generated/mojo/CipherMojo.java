/*
 * Maven goal cipher, runnable without a project, that passes the master password and the value to
 * BundleBee as the cipher command. Custom placeholder arguments follow them at the end of the
 * array.
 */
package io.valtatro.bundlebee.maven.generated.mojo;

import io.valtatro.bundlebee.core.BundleBee;
import io.valtatro.bundlebee.maven.mojo.BaseMojo;

import java.util.Map;
import java.util.stream.Stream;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
Ciphers a value with a master password.
*/
@Mojo(name = "cipher", requiresProject = false, threadSafe = true)
public class CipherMojo extends BaseMojo {


    /**
     * Master password used to cipher the value.
     */
    @Parameter(property = "bundlebee.cipher.masterPassword", defaultValue = "<unset>")
    private String masterPassword;

    /**
     * The value to cipher.
     */
    @Parameter(property = "bundlebee.cipher.value", defaultValue = "<unset>")
    private String value;

    /**
     * Not initialized, so it is null unless configured.
     */
    @Parameter(property = "bundlebee.cipher.customPlaceholders")
    private Map<String, String> customPlaceholders;

    @Override
    public void doExecute() {
        // Builds five fixed tokens. With the defaults these are cipher, --masterPassword, <unset>,
        // --value and <unset>, followed by the placeholder arguments.
        new BundleBee().launch(Stream.concat(Stream.of("cipher",
                "--masterPassword",
                String.valueOf(masterPassword),
                "--value",
                String.valueOf(value)
        ), toArgs(customPlaceholders)).toArray(String[]::new));
    }
}
