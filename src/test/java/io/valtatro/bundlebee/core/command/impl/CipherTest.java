/*
 * Exercises the cipher and cipher-password goals through the mojo layer and checks what they print
 * by deciphering it with CipherCommand. A value can be ciphered under a clear master password or
 * under a master that cipher-password produced, which is itself ciphered with MASTER_PASSPHRASE.
 * Without a password, cipher-password generates a random one.
 */
package io.valtatro.bundlebee.core.command.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.valtatro.bundlebee.maven.generated.mojo.CipherMojo;
import io.valtatro.bundlebee.maven.generated.mojo.CipherPasswordMojo;
import io.valtatro.bundlebee.maven.mojo.BaseMojo;
import io.valtatro.bundlebee.maven.mojo.Mojos;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.Test;

class CipherTest {
    @Test
    void cipherWithClearMaster() throws Exception {
        assertEquals("hello", CipherCommand.decipher("master", printed(CipherMojo.class, "masterPassword", "master", "value", "hello")));
    }

    @Test
    void cipherWithMasterFromCipherPassword() throws Exception {
        final String master = printed(CipherPasswordMojo.class, "password", "given");
        assertEquals("given", CipherCommand.decipher(CipherCommand.MASTER_PASSPHRASE, master));
        // The ciphered master is passed as masterPassword, yet the result deciphers with the clear
        // "given", so the goal first deciphers the master.
        final String value = printed(CipherMojo.class, "masterPassword", master, "value", "hello");
        assertNotEquals(master, value);
        assertEquals("hello", CipherCommand.decipher("given", value));
    }

    @Test
    void cipherPasswordGeneratesOnAuto() throws Exception {
        // No values at all, so the password parameter keeps its plugin.xml default and a new
        // password is generated on each run.
        final String first = CipherCommand.decipher(CipherCommand.MASTER_PASSPHRASE, printed(CipherPasswordMojo.class));
        final String second = CipherCommand.decipher(CipherCommand.MASTER_PASSPHRASE, printed(CipherPasswordMojo.class));
        // At least 24 characters, and two runs differ, so each generated password is fresh.
        assertTrue(first.length() >= 24, first);
        assertNotEquals(first, second);
    }

    @Test
    void cipherWithoutValueFails() {
        // The missing required parameter is named, in quotes, in the goal's failure message.
        assertTrue(assertThrows(MojoFailureException.class, () -> Mojos.run(CipherMojo.class, "masterPassword", "master"))
                .getMessage().contains("'value'"));
    }

    /**
     * Joins the logs and splits them again so a multi-line message still yields its own last line,
     * asserts that line looks ciphered, then returns it.
     */
    private static String printed(final Class<? extends BaseMojo> type, final Object... values) throws Exception {
        final String[] lines = String.join("\n", Mojos.run(type, values)).split("\n");
        assertTrue(CipherCommand.isCiphered(lines[lines.length - 1]), lines[lines.length - 1]);
        return lines[lines.length - 1];
    }
}
