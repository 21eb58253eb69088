/*
 * Loads the local resources from a descriptor file, an alveolus folder or an alveolus jar, then
 * gets their current state either with one GET per resource against the Kubernetes API or from a
 * second alveolus. The current list is kept index-aligned with the local one, null meaning the
 * resource does not exist. Each pair becomes a JSON Patch from current to local, filtered by the
 * ignore options and capped by a budget shared over all resources, and the entries are written to
 * the log or a file.
 */
package io.valtatro.bundlebee.core.command.impl;

import io.valtatro.bundlebee.core.MavenHttp;
import io.valtatro.bundlebee.core.Placeholders;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonPointer;
import jakarta.json.JsonString;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;
import jakarta.json.stream.JsonGenerator;

/**
 * Computes the JSON patches between the resources of an alveolus and their current state, in the cluster or
 * in another alveolus.
 */
public class DiffCommand {
    private static final Logger LOGGER = Logger.getLogger(DiffCommand.class.getName());
    /**
     * For these kinds no namespace is used, neither in the API URL nor in the matching key.
     */
    private static final Set<String> CLUSTER_WIDE_KINDS = Set.of(
            "Namespace", "Node", "PersistentVolume", "ClusterRole", "ClusterRoleBinding",
            "CustomResourceDefinition", "StorageClass");

    /**
     * How resources are compared.
     */
    public enum DiffType {
        /**
         * AUTO applies no special rule; EXHAUSTIVE turns off the ignorable attributes, TYPESAFE
         * and MANIFEST skip resources that do not exist, and MANIFEST also adds the manifest
         * option and turns off pretty printing.
         */
        AUTO, EXHAUSTIVE, TYPESAFE, MANIFEST
    }

    /**
     * Where the patches go.
     */
    public enum OutputType {
        LOG, FILE
    }

    /**
     * @param options the command options.
     */
    public void execute(final Map<String, String> options) {
        // valueOf is case sensitive, so "auto" or an unknown name throws IllegalArgumentException.
        final DiffType type = DiffType.valueOf(options.getOrDefault("diffType", "AUTO"));
        final String from = options.getOrDefault("from", "auto");
        final String descriptor = options.getOrDefault("descriptor", "auto");
        // An explicit descriptor path is read directly; otherwise the alveolus is resolved with
        // from passed along, so a groupId:artifactId alveolus can take its version from from.
        final List<JsonObject> resources = "auto".equals(descriptor)
                ? alveolus(options.getOrDefault("alveolus", "auto"), from, options)
                : parse(descriptor, read(Path.of(descriptor)), options);
        final List<JsonObject> current;
        if ("auto".equals(from)) {
            current = fromCluster(resources, options);
        } else {
            // The other alveolus is resolved with itself as from, so it needs a version of its own
            // or must be a folder; on duplicate keys the last resource wins.
            final Map<String, JsonObject> others = alveolus(from, from, options).stream()
                    .collect(Collectors.toMap(r -> key(r, options), Function.identity(), (a, b) -> b));
            // A local resource without a match in the other alveolus gets null, so it is handled
            // like a missing cluster resource.
            current = resources.stream().map(r -> others.get(key(r, options))).collect(Collectors.toList());
        }

        final List<String> ignoredPointers = list(options, "ignoredPointers", "customIgnoredPointers");
        // EXHAUSTIVE still honours ignoredPointers; only the attribute name matching is dropped.
        final List<String> ignorableAttributes = type == DiffType.EXHAUSTIVE
                ? List.of() : list(options, "ignorableAttributes", "customIgnorableAttributes");
        final boolean ignoreEmptyRemovals = Boolean.parseBoolean(options.get("ignoreEmptyRemovals"));
        final boolean ignoreNoDiffEntries = Boolean.parseBoolean(options.get("ignoreNoDiffEntries"));
        final boolean showLocalSource = Boolean.parseBoolean(options.get("showLocalSource"));
        final String manifest = options.getOrDefault("manifest", "skip");
        // -1 means no limit; otherwise the count is of patch operations over all resources, so
        // with 5, a first resource with 3 operations keeps 3, the next with 4 keeps 2 and the rest
        // keep none.
        int remaining = Integer.parseInt(options.getOrDefault("maxDifferences", "-1"));
        final JsonArrayBuilder entries = Json.createArrayBuilder();
        for (int i = 0; i < resources.size(); i++) {
            final JsonObject local = resources.get(i);
            final JsonObject existing = current.get(i);
            final List<JsonObject> operations;
            if (existing == null) {
                if (type == DiffType.TYPESAFE || type == DiffType.MANIFEST) {
                    LOGGER.info(() -> "Skipping " + key(local, options) + ", it does not exist");
                    continue;
                }
                // A missing resource is reported as one add of the whole local object at the root
                // pointer "".
                operations = List.of(Json.createObjectBuilder()
                        .add("op", "add").add("path", "").add("value", local).build());
            } else {
                // The diff goes from existing to local, so applying it turns the current state
                // into the local one; a removal's pointer is resolved in existing because that is
                // where the removed value lives.
                operations = Json.createDiff(existing, local).toJsonArray().getValuesAs(JsonObject.class).stream()
                        .filter(op -> keep(op.getString("path"), ignoredPointers, ignorableAttributes))
                        .filter(op -> !(ignoreEmptyRemovals && "remove".equals(op.getString("op"))
                                && isEmpty(Json.createPointer(op.getString("path")).getValue(existing))))
                        .collect(Collectors.toList());
            }
            final List<JsonObject> patch = remaining < 0
                    ? operations : operations.subList(0, Math.min(remaining, operations.size()));
            // patch is never longer than remaining, so the budget reaches zero at the lowest and
            // stays there.
            if (remaining >= 0) {
                remaining -= patch.size();
            }
            // Once the budget is spent later resources have empty patches, and they are still
            // listed unless ignoreNoDiffEntries is set.
            if (patch.isEmpty() && ignoreNoDiffEntries) {
                continue;
            }
            final JsonObject metadata = local.getJsonObject("metadata");
            final String namespace = namespace(local, options);
            // namespace is JSON null for cluster-wide kinds; apiVersion, kind, metadata and name
            // must be present or the getters throw.
            final JsonObjectBuilder entry = Json.createObjectBuilder()
                    .add("apiVersion", local.getString("apiVersion"))
                    .add("kind", local.getString("kind"))
                    .add("namespace", namespace == null ? JsonValue.NULL : Json.createValue(namespace))
                    .add("name", metadata.getString("name"))
                    .add("patch", Json.createArrayBuilder(patch));
            if (showLocalSource) {
                entry.add("source", local);
            }
            if (type == DiffType.MANIFEST && !"skip".equals(manifest)) {
                entry.add("manifest", manifest);
            }
            entries.add(entry);
        }
        // MANIFEST output is never pretty printed, whatever the formatted option says.
        output(entries.build(), type != DiffType.MANIFEST && Boolean.parseBoolean(options.get("formatted")), options);
    }

    /**
     * Tries, in order, a folder holding descriptor.json, then a groupId:artifactId[:version] jar
     * found in the local Maven cache, then the same jar downloaded into the cache or read straight
     * from the repository.
     */
    private List<JsonObject> alveolus(final String alveolus, final String from, final Map<String, String> options) {
        if ("auto".equals(alveolus)) {
            throw new IllegalArgumentException("No alveolus to diff, set bundlebee.diff.alveolus or bundlebee.diff.descriptor");
        }
        final Path folder = Path.of(alveolus);
        if (Files.isDirectory(folder)) {
            final Path descriptor = folder.resolve("descriptor.json");
            return parse(descriptor.toString(), read(descriptor), options);
        }
        final String[] gav = alveolus.split(":");
        final String[] fromGav = from.split(":");
        // "g:a:1.0" is used as is; "g:a" with from "g:a:2.0" takes version 2.0; any other shape
        // fails.
        if (gav.length < 2 || gav.length > 3 || (gav.length == 2 && fromGav.length != 3)) {
            throw new IllegalArgumentException("Invalid alveolus '" + alveolus
                    + "', expected a folder, groupId:artifactId:version or groupId:artifactId with a versioned from");
        }
        final String version = gav.length == 3 ? gav[2] : fromGav[2];
        final String path = MavenHttp.path(gav[0], gav[1], version, null, "jar");
        final String cache = options.getOrDefault("bundlebee.maven.cache", "auto");
        // "auto" means ~/.m2/repository under user.home, and the artifact's layout path is
        // resolved inside it.
        final Path cached = ("auto".equals(cache)
                ? Path.of(System.getProperty("user.home"), ".m2/repository") : Path.of(cache)).resolve(path);
        URI jar = cached.toUri();
        if (!Files.exists(cached)) {
            final String snapshot = options.get("bundlebee.maven.repositories.snapshot");
            // The snapshot repository is used only for -SNAPSHOT versions when it is configured;
            // every other case uses the release repository.
            final String url = MavenHttp.url(version.endsWith("-SNAPSHOT") && snapshot != null
                    ? snapshot : options.get("bundlebee.maven.repositories.release"), path);
            if (Boolean.parseBoolean(options.get("bundlebee.maven.repositories.downloads.enabled"))) {
                write(cached, new MavenHttp(options).fetch(url));
            } else {
                jar = URI.create(url);
            }
        }
        // the JDK reads a remote jar itself, without the repository headers
        final String entry = "jar:" + jar + "!/descriptor.json";
        try {
            final URLConnection connection = URI.create(entry).toURL().openConnection();
            // Turning caches off makes the JDK open the jar afresh instead of reusing a cached
            // JarFile, which could hold an older copy of a jar just written.
            connection.setUseCaches(false);
            try (InputStream stream = connection.getInputStream()) {
                return parse(entry, new String(stream.readAllBytes(), StandardCharsets.UTF_8), options);
            }
        } catch (final IOException e) {
            throw new UncheckedIOException("Can't read " + entry + ": " + e, e);
        }
    }

    private static String read(final Path descriptor) {
        try {
            return Files.readString(descriptor);
        } catch (final IOException e) {
            throw new UncheckedIOException("Can't read " + descriptor + ": " + e, e);
        }
    }

    private static void write(final Path file, final byte[] content) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, content);
        } catch (final IOException e) {
            throw new UncheckedIOException("Can't write " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Placeholders are resolved before parsing, so a value can insert any JSON text; when logging
     * is enabled the raw text is the one logged, before resolution.
     */
    private static List<JsonObject> parse(final String name, final String raw, final Map<String, String> options) {
        final String text = Placeholders.resolve(raw, options);
        final List<JsonObject> resources;
        try {
            resources = Json.createReader(new StringReader(text)).readArray().getValuesAs(JsonObject.class);
        } catch (final JsonException | ClassCastException e) {
            if (Boolean.parseBoolean(options.get("bundlebee.kube.logDescriptorOnParsingError"))) {
                LOGGER.severe(() -> "Invalid descriptor " + name + ":\n" + raw);
            }
            throw new IllegalArgumentException("Can't parse descriptor " + name + ": " + e.getMessage(), e);
        }
        // Pointers are separated by '|', for example "/metadata/managedFields|/status", and blank
        // entries are skipped.
        final List<JsonPointer> dropped = Stream.of(options.getOrDefault("bundlebee.kube.implicitlyDroppedAttributes", "").split("\\|"))
                .filter(p -> !p.isBlank())
                .map(Json::createPointer)
                .collect(Collectors.toList());
        return resources.stream()
                .map(resource -> {
                    JsonStructure cleaned = resource;
                    for (final JsonPointer pointer : dropped) {
                        // Each pointer is removed only where it resolves, so a resource lacking
                        // that attribute is left unchanged instead of making remove throw.
                        if (pointer.containsValue(cleaned)) {
                            cleaned = pointer.remove(cleaned);
                        }
                    }
                    // Only non-blank pointers are kept, so the root is never removed and the
                    // result is still an object.
                    return (JsonObject) cleaned;
                })
                .collect(Collectors.toList());
    }

    /**
     * Submits one fetch per resource to a pool sized by concurrency (16 by default) and waits on
     * the futures in submission order, keeping the results aligned with resources; the first
     * failure ends the loop and shutdownNow then interrupts the tasks still running.
     */
    private static List<JsonObject> fromCluster(final List<JsonObject> resources, final Map<String, String> options) {
        final HttpClient client = kubeClient(!"false".equals(options.get("bundlebee.kube.validateSSL")));
        final ExecutorService pool = Executors.newFixedThreadPool(Integer.parseInt(options.getOrDefault("concurrency", "16")));
        try {
            final List<Future<JsonObject>> futures = resources.stream()
                    .map(resource -> pool.submit(() -> fetch(client, resource, options)))
                    .collect(Collectors.toList());
            final List<JsonObject> current = new ArrayList<>();
            for (final Future<JsonObject> future : futures) {
                current.add(future.get());
            }
            return current;
        } catch (final ExecutionException e) {
            // Runtime failures from a task are rethrown as they are; checked ones such as
            // IOException are wrapped.
            throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } finally {
            pool.shutdownNow();
        }
    }

    private static JsonObject fetch(final HttpClient client, final JsonObject resource,
                                    final Map<String, String> options) throws IOException, InterruptedException {
        final String api = options.getOrDefault("bundlebee.kube.api", "http://localhost:8080");
        final String apiVersion = resource.getString("apiVersion");
        final String namespace = namespace(resource, options);
        final String url = (api.endsWith("/") ? api.substring(0, api.length() - 1) : api)
                + ("v1".equals(apiVersion) ? "/api/v1" : "/apis/" + apiVersion)
                + (namespace == null ? "" : "/namespaces/" + namespace)
                + '/' + plural(resource.getString("kind")) + '/' + resource.getJsonObject("metadata").getString("name");
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET()
                .timeout(Duration.ofMillis(Long.parseLong(options.getOrDefault("bundlebee.kube.http.timeout", "60000"))));
        final String token = options.get("bundlebee.kube.token");
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        final HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (Boolean.parseBoolean(options.get("bundlebee.kube.verbose"))) {
            LOGGER.info(() -> "GET " + url + " -> HTTP " + response.statusCode());
        }
        // 404 becomes null, which the caller treats as a resource that does not exist yet.
        if (response.statusCode() == 404) {
            return null;
        }
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Can't get " + url + ": HTTP " + response.statusCode());
        }
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    /**
     * validateSSL is true unless the option is exactly "false"; only then is a TLS context built
     * whose trust manager accepts every certificate chain.
     */
    private static HttpClient kubeClient(final boolean validateSSL) {
        if (validateSSL) {
            return HttpClient.newHttpClient();
        }
        final X509ExtendedTrustManager acceptAll = new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket) {
                // accepted
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket) {
                // accepted
            }

            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine) {
                // accepted
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine) {
                // accepted
            }

            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
                // accepted
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
                // accepted
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{acceptAll}, null);
            return HttpClient.newBuilder().sslContext(context).build();
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * "Ingress" gives "ingresses", "NetworkPolicy" gives "networkpolicies", "Gateway" gives
     * "gateways" since a vowel precedes the y, and "Service" gives "services".
     */
    static String plural(final String kind) {
        final String lower = kind.toLowerCase(Locale.ROOT);
        if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("ch") || lower.endsWith("sh")) {
            return lower + "es";
        }
        if (lower.length() > 1 && lower.endsWith("y") && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0) {
            return lower.substring(0, lower.length() - 1) + "ies";
        }
        return lower + 's';
    }

    /**
     * For namespaced kinds the resource's own namespace wins, then bundlebee.kube.namespace, then
     * "default"; a namespace that is not a string also falls back.
     */
    private static String namespace(final JsonObject resource, final Map<String, String> options) {
        if (CLUSTER_WIDE_KINDS.contains(resource.getString("kind"))) {
            return null;
        }
        return resource.getJsonObject("metadata").getString("namespace", options.getOrDefault("bundlebee.kube.namespace", "default"));
    }

    /**
     * Gives, for example, "apps/v1/Deployment/default/web", or "v1/Namespace/null/ns" for a
     * cluster-wide kind, so two sides match only on all four parts.
     */
    private static String key(final JsonObject resource, final Map<String, String> options) {
        return resource.getString("apiVersion") + '/' + resource.getString("kind") + '/'
                + namespace(resource, options) + '/' + resource.getJsonObject("metadata").getString("name");
    }

    /**
     * Values of all the given options are split on commas and joined in option order, and blank
     * items are dropped.
     */
    private static List<String> list(final Map<String, String> options, final String... names) {
        return Stream.of(names)
                .map(options::get)
                .filter(value -> value != null)
                .flatMap(value -> Stream.of(value.split(",")))
                .map(String::strip)
                .filter(value -> !value.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * A pointer drops its own path and its children only, so "/metadata" drops "/metadata/uid" but
     * not "/metadataX"; an attribute name drops any path ending with it or containing it before a
     * '/'.
     */
    private static boolean keep(final String path, final List<String> ignoredPointers, final List<String> ignorableAttributes) {
        return ignoredPointers.stream().noneMatch(p -> path.equals(p) || path.startsWith(p + '/'))
                && ignorableAttributes.stream().noneMatch(a -> path.endsWith(a) || path.contains(a + '/'));
    }

    /**
     * Numbers and booleans never count as empty, so removals of them are always kept.
     */
    private static boolean isEmpty(final JsonValue value) {
        return switch (value.getValueType()) {
            case NULL -> true;
            case STRING -> ((JsonString) value).getString().isEmpty();
            case ARRAY -> value.asJsonArray().isEmpty();
            case OBJECT -> value.asJsonObject().isEmpty();
            default -> false;
        };
    }

    /**
     * The JSON is rendered to a string first, so the LOG and FILE outputs hold the same text.
     */
    private static void output(final JsonArray diff, final boolean formatted, final Map<String, String> options) {
        final StringWriter text = new StringWriter();
        try (JsonWriter writer = Json.createWriterFactory(formatted ? Map.of(JsonGenerator.PRETTY_PRINTING, true) : Map.of())
                .createWriter(text)) {
            writer.writeArray(diff);
        }
        // Only LOG and FILE are accepted, case sensitive; FILE writes to dumpLocation, resolved
        // against the working directory, creating its parent folders.
        if (OutputType.valueOf(options.getOrDefault("outputType", "LOG")) == OutputType.LOG) {
            LOGGER.info(text::toString);
            return;
        }
        final Path dump = Path.of(options.getOrDefault("dumpLocation", "target/bundlebee.diff")).toAbsolutePath();
        write(dump, text.toString().getBytes(StandardCharsets.UTF_8));
        LOGGER.info(() -> "Diff written to " + dump);
    }
}
