/*
 * Runs the diff goal against a stub Kubernetes API served from stubs/kube and checks the JSON
 * Patch arrays it reports for each descriptor. An alveolus is written as a folder holding
 * descriptor.json, and may then be packed into a jar laid out as Maven does, either in a local
 * cache or behind a temporary HTTP repository. Helpers run the goal with the stub and a mode
 * placeholder, parse the last log line as the result, and pull out kinds or patch paths.
 */
package io.valtatro.bundlebee.core.command.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.valtatro.bundlebee.maven.generated.mojo.DiffMojo;
import io.valtatro.bundlebee.maven.mojo.Mojos;

import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class DiffTest {
    /**
     * The local ConfigMap carries a $schema key and a {{mode}} placeholder that run resolves to
     * staging.
     */
    private static final String CONFIG_MAP = "{\"$schema\":\"https://example.com/schema.json\",\"apiVersion\":\"v1\",\"kind\":\"ConfigMap\","
            + "\"metadata\":{\"name\":\"app-config\",\"namespace\":\"default\",\"labels\":{\"app\":\"demo\"}},"
            + "\"data\":{\"mode\":\"{{mode}}\",\"level\":\"info\"}}";
    /**
     * The Service has no namespace locally; the expected result lists it under default, with an
     * add of the whole document at the empty pointer, so the stub cluster has no such Service.
     */
    private static final String SERVICE = "{\"apiVersion\":\"v1\",\"kind\":\"Service\",\"metadata\":{\"name\":\"app\"},\"spec\":{\"ports\":[{\"port\":80}]}}";
    @TempDir
    Path work;

    @Test
    void patchesAgainstTheCluster() throws Exception {
        final Path dump = work.resolve("out/bundlebee.diff");
        // Two replicas locally. FILE output writes the result to dumpLocation, and the last log
        // line names that file.
        final List<String> logs = run("alveolus", alveolus(work.resolve("alveolus"), 2).toString(),
                "outputType", "FILE", "dumpLocation", dump.toString());
        assertTrue(logs.get(logs.size() - 1).contains(dump.toString()), logs.toString());
        // One entry per descriptor, in descriptor order: mode becomes staging, replicas becomes 2,
        // and the Service is added whole.
        assertEquals(Json.createReader(new StringReader("["
                        + "{\"apiVersion\":\"v1\",\"kind\":\"ConfigMap\",\"namespace\":\"default\",\"name\":\"app-config\","
                        + "\"patch\":[{\"op\":\"replace\",\"path\":\"/data/mode\",\"value\":\"staging\"}]},"
                        + "{\"apiVersion\":\"apps/v1\",\"kind\":\"Deployment\",\"namespace\":\"default\",\"name\":\"app\","
                        + "\"patch\":[{\"op\":\"replace\",\"path\":\"/spec/replicas\",\"value\":2}]},"
                        + "{\"apiVersion\":\"v1\",\"kind\":\"Service\",\"namespace\":\"default\",\"name\":\"app\","
                        + "\"patch\":[{\"op\":\"add\",\"path\":\"\",\"value\":" + SERVICE + "}]}]")).readArray(),
                Json.createReader(Files.newBufferedReader(dump)).readArray());
    }

    @Test
    void filteringRulesAndDiffTypes() throws Exception {
        final String folder = alveolus(work.resolve("alveolus"), 2).toString();
        // EXHAUSTIVE keeps differences the default type drops, such as dnsPolicy in the
        // Deployment, which is entry 1.
        assertTrue(paths(diff("alveolus", folder, "diffType", "EXHAUSTIVE"), 1).contains("/spec/template/spec/dnsPolicy"));
        // TYPESAFE reports the ConfigMap and the Deployment but leaves out the Service.
        assertEquals(List.of("ConfigMap", "Deployment"), kinds(diff("alveolus", folder, "diffType", "TYPESAFE")));
        // MANIFEST copies the manifest parameter unchanged into each entry.
        final JsonArray manifest = diff("alveolus", folder, "diffType", "MANIFEST", "manifest", "data:text/plain;base64,e30");
        assertEquals("data:text/plain;base64,e30", manifest.getJsonObject(0).getString("manifest"));
        // Ignoring /data and attributes ending in /replicas empties the ConfigMap and Deployment
        // patches, and entries with no difference are dropped by default, so only the Service
        // remains.
        assertEquals(List.of("Service"), kinds(diff("alveolus", folder,
                "customIgnoredPointers", List.of("/data"), "customIgnorableAttributes", List.of("/replicas"))));
        // With ignoreNoDiffEntries false those entries stay, and the Deployment at index 1 has an
        // empty patch.
        assertEquals(List.of(), paths(diff("alveolus", folder, "customIgnoredPointers", List.of("/data"),
                "customIgnorableAttributes", List.of("/replicas"), "ignoreNoDiffEntries", "false"), 1));
        // With ignoreEmptyRemovals false, a patch on the first container's resources appears, one
        // the default filtering removes.
        assertTrue(paths(diff("alveolus", folder, "ignoreEmptyRemovals", "false"), 1)
                .contains("/spec/template/spec/containers/0/resources"));
        // maxDifferences 1 keeps only the first entry. showLocalSource attaches the local document
        // as source, which still has level info.
        final JsonArray limited = diff("alveolus", folder, "maxDifferences", "1", "showLocalSource", "true");
        assertEquals(List.of("ConfigMap"), kinds(limited));
        assertEquals("info", limited.getJsonObject(0).getJsonObject("source").getJsonObject("data").getString("level"));
    }

    @Test
    void kindsAreMadePlural() {
        // Lowercases the kind, then "ss" becomes "sses", a final "y" becomes "ies", and any other
        // kind gets an "s".
        assertEquals(List.of("ingresses", "networkpolicies", "gateways", "configmaps"),
                Stream.of("Ingress", "NetworkPolicy", "Gateway", "ConfigMap").map(DiffCommand::plural).collect(Collectors.toList()));
    }

    @Test
    void brokenDescriptorsFail() throws Exception {
        final Path folder = Files.createDirectories(work.resolve("broken"));
        // A placeholder with no value fails, and the message names the key.
        Files.writeString(folder.resolve("descriptor.json"), "[{\"kind\": \"{{unknown.value}}\"}]");
        assertTrue(assertThrows(MojoFailureException.class, () -> diff("alveolus", folder.toString()))
                .getMessage().contains("unknown.value"));
        // Truncated JSON given as a single descriptor fails with the file path in the message.
        final Path descriptor = Files.writeString(work.resolve("descriptor.json"), "[{\"kind\": ");
        assertTrue(assertThrows(MojoFailureException.class, () -> diff("descriptor", descriptor.toString()))
                .getMessage().contains(descriptor.toString()));
        // With neither alveolus nor descriptor set, the error points to the
        // bundlebee.diff.alveolus property.
        assertTrue(assertThrows(MojoFailureException.class, () -> diff()).getMessage().contains("bundlebee.diff.alveolus"));
    }

    @Test
    void alveolusFromTheMavenCache() throws Exception {
        final Path cache = work.resolve("cache");
        jar(cache.resolve("com/example/app/1.0/app-1.0.jar"), alveolus(work.resolve("v1"), 2));
        // group:artifact:version resolves to com/example/app/1.0/app-1.0.jar inside mavenCache,
        // and only the replica count differs from the cluster.
        assertEquals(List.of("/spec/replicas"), paths(diff("alveolus", "com.example:app:1.0", "mavenCache", cache.toString()), 1));
    }

    @Test
    void alveolusFromARepository() throws Exception {
        final Path repository = work.resolve("repository");
        jar(repository.resolve("com/example/app/1.0/app-1.0.jar"), alveolus(work.resolve("v1"), 2));
        final HttpServer maven = Mojos.serve(repository);
        try {
            // Each pass uses its own cache folder, so the first pass cannot fill the cache that
            // the second checks.
            for (final String downloads : List.of("false", "true")) {
                final Path cache = work.resolve("cache-" + downloads);
                assertEquals(3, diff("alveolus", "com.example:app:1.0", "mavenCache", cache.toString(),
                        "mavenRepositoriesRelease", Mojos.url(maven), "mavenRepositoriesDownloadsEnabled", downloads).size());
                // With downloads disabled the jar is read from the repository but never stored,
                // and with downloads enabled it is saved into the cache layout.
                assertEquals(Boolean.parseBoolean(downloads), Files.exists(cache.resolve("com/example/app/1.0/app-1.0.jar")));
            }
        } finally {
            maven.stop(0);
        }
    }

    @Test
    void alveolusFromAnotherAlveolus() throws Exception {
        final Path cache = work.resolve("cache");
        jar(cache.resolve("com/example/app/1.0/app-1.0.jar"), alveolus(work.resolve("v1"), 1));
        jar(cache.resolve("com/example/app/2.0/app-2.0.jar"), alveolus(work.resolve("v2"), 3));
        // Version 1.0 has 1 replica and 2.0 has 3. Without a version, the alveolus compares equal
        // to 1.0, so all three entries have empty patches, kept because ignoreNoDiffEntries is
        // false.
        final JsonArray same = diff("alveolus", "com.example:app", "from", "com.example:app:1.0", "mavenCache", cache.toString(),
                "kubeApi", "http://localhost:1", "ignoreNoDiffEntries", "false");
        assertEquals(List.of("ConfigMap", "Deployment", "Service"), kinds(same));
        assertEquals(List.of(), paths(same, 1));
        // Between 1.0 and 2.0 only the replica count differs, so the Deployment is the only entry
        // left, at index 0.
        assertEquals(List.of("/spec/replicas"), paths(diff("alveolus", "com.example:app:2.0", "from", "com.example:app:1.0",
                "mavenCache", cache.toString(), "kubeApi", "http://localhost:1"), 0));
    }

    private static List<String> run(final Object... values) throws Exception {
        // Prepends the kube stub and mode=staging. Mojos.run applies pairs in order, so a kubeApi
        // given by a test replaces the stub.
        return Mojos.run(DiffMojo.class, Stream.concat(Stream.of(
                "kubeApi", Mojos.stubs() + "/kube", "customPlaceholders", Map.of("mode", "staging")), Stream.of(values)).toArray());
    }

    private static JsonArray diff(final Object... values) throws Exception {
        final List<String> logs = run(values);
        // With the default output the diff is logged as one JSON array in the last message.
        return Json.createReader(new StringReader(logs.get(logs.size() - 1))).readArray();
    }

    private static List<String> kinds(final JsonArray diff) {
        return diff.getValuesAs(JsonObject.class).stream().map(e -> e.getString("kind")).collect(Collectors.toList());
    }

    /**
     * Returns the pointer of each operation in the patch of the entry at the given index.
     */
    private static List<String> paths(final JsonArray diff, final int entry) {
        return diff.getJsonObject(entry).getJsonArray("patch").getValuesAs(JsonObject.class).stream()
                .map(op -> op.getString("path")).collect(Collectors.toList());
    }

    /**
     * Writes a ConfigMap, a Deployment with the given replica count, and the Service, in that
     * order; the order fixes the entry indexes the tests use.
     */
    private static Path alveolus(final Path folder, final int replicas) throws Exception {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("descriptor.json"), "[" + CONFIG_MAP + ",{\"apiVersion\":\"apps/v1\",\"kind\":\"Deployment\","
                + "\"metadata\":{\"name\":\"app\",\"namespace\":\"default\",\"labels\":{\"app\":\"demo\"}},\"spec\":{\"replicas\":" + replicas
                + ",\"selector\":{\"matchLabels\":{\"app\":\"demo\"}},\"template\":{\"metadata\":{\"labels\":{\"app\":\"demo\"}},"
                + "\"spec\":{\"containers\":[{\"name\":\"app\",\"image\":\"demo/app:1.0\"}]}}}}," + SERVICE + "]");
        return folder;
    }

    /**
     * Packs only descriptor.json, at the jar root, which is all the diff reads from an alveolus
     * jar in these tests.
     */
    private static void jar(final Path jar, final Path alveolus) throws Exception {
        Files.createDirectories(jar.getParent());
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file)) {
            out.putNextEntry(new JarEntry("descriptor.json"));
            out.write(Files.readString(alveolus.resolve("descriptor.json")).getBytes(StandardCharsets.UTF_8));
        }
    }
}
