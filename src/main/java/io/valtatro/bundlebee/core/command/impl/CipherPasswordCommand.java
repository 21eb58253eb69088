/*
 * Prints a master password ciphered with the built-in passphrase, in the form CipherCommand
 * accepts as its masterPassword option; "auto" swaps in a freshly generated random password first.
 */
package io.valtatro.bundlebee.core.command.impl;

import java.util.Base64;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Ciphers a master password, or a generated one for {@code auto}, with the built-in passphrase.
 */
public class CipherPasswordCommand {
    private static final Logger LOGGER = Logger.getLogger(CipherPasswordCommand.class.getName());

    /**
     * @param options the command options.
     */
    public void execute(final Map<String, String> options) {
        String password = CipherCommand.required(options, "password");
        if ("auto".equals(password)) {
            final byte[] random = new byte[24];
            CipherCommand.RANDOM.nextBytes(random);
            // 24 random bytes encode to exactly 32 URL-safe base64 characters, with no padding
            // since 24 is a multiple of 3.
            password = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        }
        LOGGER.info("Master password:\n" + CipherCommand.cipher(CipherCommand.MASTER_PASSPHRASE, password));
    }
}
