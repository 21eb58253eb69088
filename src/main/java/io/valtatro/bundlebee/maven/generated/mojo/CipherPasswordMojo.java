package io.valtatro.bundlebee.maven.generated.mojo;

import io.valtatro.bundlebee.core.BundleBee;
import io.valtatro.bundlebee.maven.mojo.BaseMojo;

import java.util.Map;
import java.util.stream.Stream;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
Utility to cipher a password which can be then used by bundlebee tooling using ciphering.
*/
@Mojo(name = "cipher-password", requiresProject = false, threadSafe = true)
public class CipherPasswordMojo extends BaseMojo {


    /**
     * The password to cipher (default) or `auto` to generate a new password.
     */
    @Parameter(property = "bundlebee.cipher-password.password", defaultValue = "auto")
    private String password;

    /**
     * This map is null when not configured. Whatever toArgs yields is appended after "--password".
     */
    @Parameter(property = "bundlebee.cipher-password.customPlaceholders")
    private Map<String, String> customPlaceholders;

    @Override
    public void doExecute() {
        // The default "auto" is forwarded as plain text like any password. This mojo does not
        // treat it specially, and the "cipher-password" command receives it as it is.
        new BundleBee().launch(Stream.concat(Stream.of("cipher-password",
                "--password",
                String.valueOf(password)
        ), toArgs(customPlaceholders)).toArray(String[]::new));
    }
}
