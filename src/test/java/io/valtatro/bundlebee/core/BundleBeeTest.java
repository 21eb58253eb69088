/*
 * Checks two behaviours of the core entry point. Launching an unknown command fails with a message
 * that quotes the name and lists the known commands. Placeholder resolution prefers values given
 * explicitly, then system properties, then environment variables, and fails naming the key when
 * none has it.
 */
package io.valtatro.bundlebee.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BundleBeeTest {
    @Test
    void unknownCommandNamesTheKnownOnes() {
        final IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> new BundleBee().launch("nope", "--value", "x"));
        assertTrue(error.getMessage().contains("'nope'") && error.getMessage().contains("cipher, cipher-password, check-update, diff"),
                error.getMessage());
    }

    @Test
    void placeholdersTakeOptionsThenSystemPropertiesThenEnvironment() {
        final String name = "PATH";
        // The same key exists as an environment variable, so each source has a competing value and
        // the order between them is really tested.
        System.setProperty(name, "from-property");
        try {
            assertEquals("a/from-option/b", Placeholders.resolve("a/{{PATH}}/b", Map.of(name, "from-option")));
            assertEquals("from-property", Placeholders.resolve("{{PATH}}", Map.of()));
        } finally {
            // Cleared in finally so the property does not leak into other tests, and so the next
            // assertion sees only the environment value.
            System.clearProperty(name);
        }
        assertEquals(System.getenv(name), Placeholders.resolve("{{PATH}}", Map.of()));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Placeholders.resolve("{{bundlebee.missing}}", Map.of()))
                .getMessage().contains("bundlebee.missing"));
    }
}
