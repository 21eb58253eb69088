/*
 * Reads the remote maven-metadata.xml of the configured artifact, takes its version and compares
 * it with the version text shipped as a classpath resource. Only when they differ and update is
 * true does it download the artifact and write it to installLocation as an executable file;
 * otherwise it just logs the versions.
 */
package io.valtatro.bundlebee.core.command.impl;

import io.valtatro.bundlebee.core.MavenHttp;
import io.valtatro.bundlebee.core.Placeholders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Compares this build's version with the one of a Maven repository and installs the remote binary on request.
 */
public class CheckUpdateCommand {
    private static final Logger LOGGER = Logger.getLogger(CheckUpdateCommand.class.getName());

    /**
     * @param options the command options.
     */
    public void execute(final Map<String, String> options) {
        // repository, groupId and artifactId have no default; both downloads use the same client
        // and header settings.
        final MavenHttp http = new MavenHttp(options);
        final String repository = options.get("repository");
        final String groupId = options.get("groupId");
        final String artifactId = options.get("artifactId");
        final String remote = remoteVersion(http.fetch(MavenHttp.url(repository,
                groupId.replace('.', '/') + '/' + artifactId + "/maven-metadata.xml")));
        final String local = localVersion();
        LOGGER.info("Local version: " + local + ", remote version: " + remote);
        // Plain string equality: any difference counts as an update, including a remote version
        // older than the local one.
        if (local.equals(remote)) {
            LOGGER.info("BundleBee is up to date");
            return;
        }
        // parseBoolean gives false for a missing option, so without update=true the command only
        // reports the versions.
        if (!Boolean.parseBoolean(options.get("update"))) {
            return;
        }
        final byte[] binary = http.fetch(MavenHttp.url(repository, MavenHttp.path(
                groupId, artifactId, remote, options.get("classifier"), options.get("type"))));
        // installLocation may contain placeholders; making it absolute gives it a parent directory
        // to create.
        final Path target = Path.of(Placeholders.resolve(options.get("installLocation"), options)).toAbsolutePath();
        try {
            Files.createDirectories(target.getParent());
            Files.write(target, binary);
        } catch (final IOException e) {
            throw new UncheckedIOException("Can't install " + target + ": " + e.getMessage(), e);
        }
        // setExecutable returns false when the permission cannot be changed, and the already
        // written file then stays in place.
        if (!target.toFile().setExecutable(true)) {
            throw new IllegalStateException("Can't make " + target + " executable");
        }
        LOGGER.info("Installed BundleBee " + remote + " in " + target);
    }

    /**
     * Tries release, then latest, then version, and for the first tag present takes the text of
     * its last element, so with several version elements the last one listed wins; parse errors
     * become IllegalStateException.
     */
    private static String remoteVersion(final byte[] metadata) {
        try {
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(metadata));
            for (final String tag : new String[]{"release", "latest", "version"}) {
                final NodeList nodes = document.getElementsByTagName(tag);
                if (nodes.getLength() > 0) {
                    return nodes.item(nodes.getLength() - 1).getTextContent().strip();
                }
            }
        } catch (final Exception e) {
            throw new IllegalStateException("Can't read the maven metadata: " + e.getMessage(), e);
        }
        throw new IllegalStateException("No version in the maven metadata");
    }

    private static String localVersion() {
        // The version resource is read as UTF-8 and stripped, so a trailing newline does not break
        // the comparison with the remote version.
        try (InputStream stream = CheckUpdateCommand.class.getResourceAsStream("/io/valtatro/bundlebee/core/version")) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8).strip();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
