/*
 * Runs the check-update goal against the stub Maven repository served over HTTP by Mojos.stubs().
 * Without update it only logs the local and remote versions. With update it writes the remote
 * binary to the install location. An unknown artifact fails with the metadata URL and the 404
 * status.
 */
package io.valtatro.bundlebee.core.command.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.valtatro.bundlebee.maven.generated.mojo.CheckUpdateMojo;
import io.valtatro.bundlebee.maven.mojo.Mojos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckUpdateTest {
    @TempDir
    Path work;

    @Test
    void logsBothVersionsWithoutUpdating() throws Exception {
        final String logs = String.join("\n", Mojos.run(CheckUpdateMojo.class,
                "repository", Mojos.stubs() + "/repository/", "installLocation", work + "/bundlebee"));
        assertTrue(logs.contains("1.0.0-SNAPSHOT") && logs.contains("1.0.1"), logs);
        // No file at installLocation shows that, with update left at its default, nothing is
        // written to disk.
        assertFalse(Files.exists(work.resolve("bundlebee")));
    }

    @Test
    void installsTheRemoteBinary() throws Exception {
        Mojos.run(CheckUpdateMojo.class, "repository", Mojos.stubs() + "/repository", "update", "true",
                "installLocation", "{{target}}/bin/bundlebee", "customPlaceholders", Map.of("target", work.toString()));
        final Path installed = work.resolve("bin/bundlebee");
        assertTrue(Files.isExecutable(installed));
        // The installed bytes must equal the Linux amd64 binary of version 1.0.1 stored under
        // stubs/repository.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/repository/io/valtatro/bundlebee-core/1.0.1/bundlebee-core-1.0.1-Linux-amd64.bin")),
                Files.readAllBytes(installed));
    }

    @Test
    void unknownArtifactFails() throws Exception {
        final String message = assertThrows(MojoFailureException.class, () -> Mojos.run(CheckUpdateMojo.class,
                "repository", Mojos.stubs() + "/repository", "artifactId", "missing")).getMessage();
        // The message must carry the full metadata URL built from the default group path and the
        // given artifactId.
        assertTrue(message.contains(Mojos.stubs() + "/repository/io/valtatro/missing/maven-metadata.xml") && message.contains("404"), message);
    }
}
