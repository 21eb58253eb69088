/*
 * Turns the raw arguments into one option map and hands it to the command picked by the first
 * argument; each command object is created fresh and runs synchronously on the calling thread.
 */
package io.valtatro.bundlebee.core;

import io.valtatro.bundlebee.core.command.impl.CheckUpdateCommand;
import io.valtatro.bundlebee.core.command.impl.CipherCommand;
import io.valtatro.bundlebee.core.command.impl.CipherPasswordCommand;
import io.valtatro.bundlebee.core.command.impl.DiffCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the core: runs one command in the current JVM.
 */
public class BundleBee {
    /**
     * Value the goals send for an option which is not set.
     */
    public static final String UNSET = "<unset>";

    /**
     * Runs a command to its end.
     *
     * @param args the command name then {@code --name value} pairs.
     */
    public void launch(final String... args) {
        // Pairs are read from index 1 in steps of two and a trailing argument without a value is
        // ignored, so "diff --from x --y" gives {from=x}; substring(2) drops the first two
        // characters without checking they are dashes, and UNSET pairs are left out so the
        // commands fall back to their own defaults.
        final Map<String, String> options = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (!UNSET.equals(args[i + 1])) {
                options.put(args[i].substring(2), args[i + 1]);
            }
        }
        // With no argument at all the command is the empty string, which reaches the default
        // branch and fails with the list of known commands.
        final String command = args.length == 0 ? "" : args[0];
        switch (command) {
            case "cipher" -> new CipherCommand().execute(options);
            case "cipher-password" -> new CipherPasswordCommand().execute(options);
            case "check-update" -> new CheckUpdateCommand().execute(options);
            case "diff" -> new DiffCommand().execute(options);
            default -> throw new IllegalArgumentException(
                    "Unknown command '" + command + "', known commands: cipher, cipher-password, check-update, diff");
        }
    }
}
