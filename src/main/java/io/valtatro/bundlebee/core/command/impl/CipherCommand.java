/*
 * Ciphers and deciphers strings with AES-GCM using a key that is the SHA-256 of a passphrase,
 * storing the result as "{" + base64(iv + cipher text and tag) + "}". The command first deciphers
 * a braced master password with MASTER_PASSPHRASE and then ciphers the value with the clear
 * master. RANDOM and required are shared with CipherPasswordCommand.
 */
package io.valtatro.bundlebee.core.command.impl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers a value with a master password (clear or as printed by {@code cipher-password}).
 */
public class CipherCommand {
    /**
     * Passphrase ciphering the master passwords.
     */
    static final String MASTER_PASSPHRASE = "bundlebee.master.password.passphrase";

    private static final Logger LOGGER = Logger.getLogger(CipherCommand.class.getName());
    /**
     * A single SecureRandom serves the IVs here and the generated passwords of
     * CipherPasswordCommand.
     */
    static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 12 bytes is the IV length GCM uses without extra derivation.
     */
    private static final int IV_LENGTH = 12;

    /**
     * @param options the command options.
     */
    public void execute(final Map<String, String> options) {
        final String masterPassword = required(options, "masterPassword");
        final String value = required(options, "value");
        // A value in braces is taken as an output of cipher-password and deciphered with the
        // built-in passphrase, so "{...}" is unwrapped while "secret" is used as is.
        final String master = isCiphered(masterPassword) ? decipher(MASTER_PASSPHRASE, masterPassword) : masterPassword;
        LOGGER.info("Ciphered value:\n" + cipher(master, value));
    }

    static String required(final Map<String, String> options, final String name) {
        final String value = options.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing option '" + name + "'");
        }
        return value;
    }

    /**
     * @param value a value.
     * @return true when the value has the {@code {...}} form of a ciphered value.
     */
    public static boolean isCiphered(final String value) {
        return value.length() > 1 && value.startsWith("{") && value.endsWith("}");
    }

    /**
     * @param passphrase the passphrase deriving the key.
     * @param value the clear value.
     * @return {@code {base64(iv + cipher text)}}.
     */
    public static String cipher(final String passphrase, final String value) {
        final byte[] iv = new byte[IV_LENGTH];
        // A fresh IV per call makes the same value give a different output each time; reusing an
        // IV with the same key would break GCM.
        RANDOM.nextBytes(iv);
        final byte[] ciphered = run(Cipher.ENCRYPT_MODE, passphrase, iv, value.getBytes(StandardCharsets.UTF_8));
        // For "abc" the buffer holds 12 IV bytes plus 3 cipher bytes plus the 16-byte tag, 31
        // bytes, which is 44 base64 characters inside the braces.
        return '{' + Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + ciphered.length)
                .put(iv).put(ciphered).array()) + '}';
    }

    /**
     * @param passphrase the passphrase deriving the key.
     * @param value a value returned by {@link #cipher(String, String)}.
     * @return the clear value.
     */
    public static String decipher(final String passphrase, final String value) {
        // Only the outer braces are stripped; a value that is not valid base64 makes the decoder
        // throw IllegalArgumentException.
        final byte[] data = Base64.getDecoder().decode(value.substring(1, value.length() - 1));
        final byte[] iv = new byte[IV_LENGTH];
        final byte[] ciphered = new byte[data.length - IV_LENGTH];
        // Reads the IV from the first 12 bytes and leaves the rest, cipher text plus tag, to
        // doFinal.
        ByteBuffer.wrap(data).get(iv).get(ciphered);
        // A wrong passphrase or altered data fails the GCM tag check in doFinal and comes out as
        // IllegalStateException from run.
        return new String(run(Cipher.DECRYPT_MODE, passphrase, iv, ciphered), StandardCharsets.UTF_8);
    }

    private static byte[] run(final int mode, final String passphrase, final byte[] iv, final byte[] input) {
        try {
            // The 32-byte digest gives an AES-256 key; there is no salt, so one passphrase always
            // maps to the same key.
            final byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag matches the 16 bytes appended to every cipher text.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Can't cipher the value: " + e.getMessage(), e);
        }
    }
}
