/*
 * Wraps one HttpClient per instance for downloading repository files as byte arrays; the
 * constructor reads the header and timeout options once and every fetch reuses them. The static
 * helpers only build strings: path gives the Maven layout of an artifact and url joins it to a
 * repository base.
 */
package io.valtatro.bundlebee.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Fetches files from Maven repositories with the {@code bundlebee.maven.*} connect timeout and headers.
 */
public class MavenHttp {
    private final String[] headers;
    private final HttpClient client;

    /**
     * @param options the command options.
     */
    public MavenHttp(final Map<String, String> options) {
        // Entries are split on ';', entries without ':' are dropped, and each is cut at its first
        // colon into a stripped name and value, so "A: b;C:d:e" becomes [A, b, C, d:e], the flat
        // name/value array the request builder expects; a missing option yields an empty array.
        headers = Stream.of(options.getOrDefault("bundlebee.maven.repositories.httpHeaders", "").split(";"))
                .filter(header -> header.contains(":"))
                .flatMap(header -> Stream.of(header.substring(0, header.indexOf(':')).strip(),
                        header.substring(header.indexOf(':') + 1).strip()))
                .toArray(String[]::new);
        // The connect timeout is in milliseconds, 30000 by default, and a non-numeric value makes
        // Integer.parseInt throw here; NORMAL redirects are followed except from HTTPS to HTTP.
        client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(Integer.parseInt(
                        options.getOrDefault("bundlebee.maven.http.connectTimeout", "30000"))))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * @param repository the repository base, with or without a trailing slash.
     * @param path the relative path.
     * @return the URL of the path in the repository.
     */
    public static String url(final String repository, final String path) {
        return repository.endsWith("/") ? repository + path : repository + '/' + path;
    }

    /**
     * @return the path of an artifact in a repository laid out as Maven's.
     */
    public static String path(final String groupId, final String artifactId, final String version,
                              final String classifier, final String type) {
        // For example path("org.a", "b", "1.0", "tests", "jar") gives org/a/b/1.0/b-1.0-tests.jar,
        // and a null or empty classifier drops the "-tests" part.
        return groupId.replace('.', '/') + '/' + artifactId + '/' + version + '/' + artifactId + '-' + version
                + (classifier == null || classifier.isEmpty() ? "" : '-' + classifier) + '.' + type;
    }

    /**
     * @param url the file URL.
     * @return the bytes of the file, the answer must be a 200.
     */
    public byte[] fetch(final String url) {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
        // The builder rejects an empty header array, so the call is skipped when no header was
        // configured.
        if (headers.length > 0) {
            request.headers(headers);
        }
        try {
            final HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            // Redirects were already followed by the client, so only a final 200 is accepted; any
            // other code, including other 2xx codes, fails.
            if (response.statusCode() != 200) {
                throw new IllegalStateException("Can't fetch " + url + ": HTTP " + response.statusCode());
            }
            return response.body();
        } catch (final IOException e) {
            throw new UncheckedIOException("Can't fetch " + url + ": " + e, e);
        } catch (final InterruptedException e) {
            // The interrupt flag is set again before rethrowing, so callers up the stack can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while fetching " + url, e);
        }
    }
}
