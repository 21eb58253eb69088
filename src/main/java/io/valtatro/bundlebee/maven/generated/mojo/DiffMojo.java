package io.valtatro.bundlebee.maven.generated.mojo;

import io.valtatro.bundlebee.core.BundleBee;
import io.valtatro.bundlebee.core.command.impl.DiffCommand;
import io.valtatro.bundlebee.maven.mojo.BaseMojo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Generate a patch based on differences of 2 alveolus.
 */
@Mojo(name = "diff", requiresProject = false, threadSafe = true)
public class DiffMojo extends BaseMojo {
    /**
     * If `filters` is configured, kubernetes calls will skip unknown attributes thanks serialization.
     * This validates generated entities are not over filtered by testing that the main attributes are covered by the filters used.
     * Default value corresponds to `.spec.replicas`, `.spec.template`, `.spec.updateStrategy`, `.spec.persistentVolumeClaimRetentionPolicy`, `.spec.minReadySeconds`, `.spec.serviceName` and `.spec.spec.selector`  paths.
     */
    @Parameter(property = "bundlebee.kube.filters.statefuleset.spec.allowed", defaultValue = "replicas,template,updateStrategy,persistentVolumeClaimRetentionPolicy,minReadySeconds,serviceName,selector")
    private Set<String> kubeFiltersStatefulesetSpecAllowed;

    /**
     * ContentType to use when patching/updating resources (kubernetes.patchContentType system property).
     */
    @Parameter(property = "bundlebee.kube.patchContentType", defaultValue = "application/strategic-merge-patch+json")
    private String kubePatchContentType;

    /**
     * Proxy password
     */
    @Parameter(property = "bundlebee.kube.proxy.password", defaultValue = "<unset>")
    private String kubeProxyPassword;

    /**
     * Should calls to api being throttled or not.
     */
    @Parameter(property = "bundlebee.kube.rateLimiter.enabled", defaultValue = "false")
    private boolean kubeRateLimiterEnabled;

    /**
     * Force command if needed (skipping checks).
     */
    @Parameter(property = "bundlebee.kube.force", defaultValue = "false")
    private boolean kubeForce;

    /**
     * Where to inject custom metadata (`bundlebee` + standard labels).
     * Supported ones:
     *
     * - `labels` (default): to inject custom properties in `.metadata.labels`.
     * - `annotations`: to inject custom properties in `.metadata.annotations`.
     * - `none` or skip it: no metadata added automatically.
     */
    @Parameter(property = "bundlebee.kube.customMetadataInjectionPoint", defaultValue = "labels")
    private String kubeCustomMetadataInjectionPoint;

    /**
     * Default propagation policy, i.e. the value used in deletion `propagationPolicy` query parameter when not set in the resource.
     */
    @Parameter(property = "bundlebee.kube.defaultPropagationPolicy", defaultValue = "Foreground")
    private String kubeDefaultPropagationPolicy;

    /**
     * Connection timeout for http calls to fetch artifacts through maven.
     */
    @Parameter(property = "bundlebee.maven.http.connectTimeout", defaultValue = "30000")
    private int mavenHttpConnectTimeout;

    /**
     * Attributes explicitly ignored during yaml serialization. They are ignored before coming back from model to client (so JSON serialization).
     * Note that we consider attributes which must be ignored - if present - when entered by the user so we can ignore them safely,
     * otherwise - to simplify entry point and reduce risks of putting something technically ignored - we used to be pragmatic and throw if they are here.
     */
    @Parameter(property = "bundlebee.kube.implicitlyDroppedAttributes", defaultValue = "/$schema|/$bundlebeeIgnoredLintingRules")
    private String kubeImplicitlyDroppedAttributes;

    /**
     * Should the SSL certificate or ignored or not.
     */
    @Parameter(property = "bundlebee.kube.validateSSL", defaultValue = "true")
    private boolean kubeValidateSSL;

    /**
     * Should the CLI be verbose on the console or not.
     */
    @Parameter(property = "bundlebee.kube.verbose", defaultValue = "false")
    private boolean kubeVerbose;

    /**
     * Should user settings.xml take precedence over local.
     * Note that this is only useful when resolving alveolus or custom placeholders with the `mvn` resolver.
     */
    @Parameter(property = "bundlebee.maven.preferCustomSettingsXml", defaultValue = "true")
    private boolean mavenPreferCustomSettingsXml;

    /**
     * Resource mapping (expressed in relative json pointers and respectively "separated") to rewrite some resource mapping at runtime.
     * Note that the same can be set in the descriptor and it can be useful to upgrade an operator or just mask some resource deliberately
     * to shrink bundlebees and make them more technical or avoid to bundle upstream artifacts.
     */
    @Parameter(property = "bundlebee.kube.resourceMapping", defaultValue = "")
    private String kubeResourceMapping;

    /**
     * Tick window duration, in ms, if throtting is enabled.
     */
    @Parameter(property = "bundlebee.kube.rateLimiter.window", defaultValue = "1000")
    private int kubeRateLimiterWindow;

    /**
     * Default connect timeout in ms. This avoids the client to fail to quickly.
     */
    @Parameter(property = "bundlebee.httpclient.connectTimeout", defaultValue = "none")
    private String httpclientConnectTimeout;

    /**
     * Force http version.
     */
    @Parameter(property = "bundlebee.httpclient.forcedHttpVersion", defaultValue = "none")
    private String httpclientForcedHttpVersion;

    /**
     * Kubernetes context to use.
     */
    @Parameter(property = "bundlebee.kube.context", defaultValue = "<unset>")
    private String kubeContext;

    /**
     * Proxy port
     */
    @Parameter(property = "bundlebee.kube.proxy.port", defaultValue = "3128")
    private int kubeProxyPort;

    /**
     * Maven cache location.
     */
    @Parameter(property = "bundlebee.maven.cache", defaultValue = "auto")
    private String mavenCache;

    /**
     * Kubernetes API URL (base).
     */
    @Parameter(property = "bundlebee.kube.api", defaultValue = "http://localhost:8080")
    private String kubeApi;

    /**
     * Proxy username
     */
    @Parameter(property = "bundlebee.kube.proxy.username", defaultValue = "<unset>")
    private String kubeProxyUsername;

    /**
     * Force user settings.xml to be used.
     * Note that this is only useful when resolving alveolus or custom placeholders with the `mvn` resolver.
     */
    @Parameter(property = "bundlebee.maven.forceCustomSettingsXml", defaultValue = "false")
    private boolean mavenForceCustomSettingsXml;

    /**
     * Maven snapshot repository url.
     */
    @Parameter(property = "bundlebee.maven.repositories.snapshot", defaultValue = "<unset>")
    private String mavenRepositoriesSnapshot;

    /**
     * Field validation support.
     */
    @Parameter(property = "bundlebee.kube.fieldValidation", defaultValue = "Strict")
    private String kubeFieldValidation;

    /**
     * Force usage of PUT when updating a resource.
     * Some objects enforce it when they have immutable fields (see ConfigMap).
     */
    @Parameter(property = "bundlebee.kube.putOnUpdate", defaultValue = "false")
    private boolean kubePutOnUpdate;

    /**
     * Kube config file for kubectl - defaults to `~/.kube/config`.
     * ```shell
     * --kubeconfig ~/.kube/my-demo
     * ```
     * Note that you can also set `KUBECONFIG` environment variable instead:
     * ```shell
     * KUBECONFIG=~/.kube/my-demo bundleebee ...
     * ```
     */
    @Parameter(property = "kubeconfig", defaultValue = "auto")
    private String kubeconfig;

    /**
     * Dry run, resources are not impacted but strcuturally checked (requires to have a kubernetees API accessible).
     */
    @Parameter(property = "bundlebee.kube.dryRun", defaultValue = "false")
    private boolean kubeDryRun;

    /**
     * Http timeout for kubernetes API calls.
     */
    @Parameter(property = "bundlebee.kube.http.timeout", defaultValue = "60000")
    private long kubeHttpTimeout;

    /**
     * Proxy host
     */
    @Parameter(property = "bundlebee.kube.proxy.host", defaultValue = "<unset>")
    private String kubeProxyHost;

    /**
     * Kubernetes token to use.
     */
    @Parameter(property = "bundlebee.kube.token", defaultValue = "<unset>")
    private String kubeToken;

    /**
     * Default poll interval for awaiter.
     */
    @Parameter(property = "bundlebee.awaiter.retryInterval", defaultValue = "500")
    private long awaiterRetryInterval;

    /**
     * Tick window size, i.e. number of tasks allowed per slice of time, if throtting is enabled.
     */
    @Parameter(property = "bundlebee.kube.rateLimiter.permits", defaultValue = "100")
    private int kubeRateLimiterPermits;

    /**
     * Number of threads for the http client pool (`-1` means offset to core count will be computed => actual count = `Runtime.availableProcessors() + threads`).
     */
    @Parameter(property = "bundlebee.httpclient.threads", defaultValue = "-1")
    private int httpclientThreads;

    /**
     * Ensures a kind is skipped even if `.spec` is different.
     */
    @Parameter(property = "bundlebee.kube.skipUpdateForKinds", defaultValue = "PersistentVolumeClaim")
    private String kubeSkipUpdateForKinds;

    /**
     * Should the raw descriptor be logged before failing in case of parsing error.
     */
    @Parameter(property = "bundlebee.kube.logDescriptorOnParsingError", defaultValue = "true")
    private boolean kubeLogDescriptorOnParsingError;

    /**
     * Maven release repository url.
     */
    @Parameter(property = "bundlebee.maven.repositories.release", defaultValue = "https://repo.maven.apache.org/maven2/")
    private String mavenRepositoriesRelease;

    /**
     * Skip dry run for get operations - which enables to validate some object existence.
     */
    @Parameter(property = "bundlebee.kube.skipDryRunForGet", defaultValue = "false")
    private boolean kubeSkipDryRunForGet;

    /**
     * Java http client follow strategy.
     */
    @Parameter(property = "bundlebee.httpclient.followRedirects", defaultValue = "NORMAL")
    private String httpclientFollowRedirects;

    /**
     * When a proxy is configured should the system properties be set (which can have a side effect but can also be useful to ensure each http client has it configured the same way).
     */
    @Parameter(property = "bundlebee.kube.proxy.setProxySystemProperties", defaultValue = "true")
    private boolean kubeProxySetProxySystemProperties;

    /**
     * Should artifact be downloaded locally (through the dedicated downloader) or should it let the JDK do it through the xxx://yyy/{artifactId} lookup (just differs on snapshot support).
     */
    @Parameter(property = "bundlebee.maven.repositories.downloads.enabled", defaultValue = "false")
    private boolean mavenRepositoriesDownloadsEnabled;

    /**
     * The active kubernetes namespace.
     */
    @Parameter(property = "bundlebee.kube.namespace", defaultValue = "default")
    private String kubeNamespace;

    /**
     * Maven http headers, separated with a `;`.
     */
    @Parameter(property = "bundlebee.maven.repositories.httpHeaders", defaultValue = "<unset>")
    private String mavenRepositoriesHttpHeaders;

    /**
     * Root alveolus `groupId:artifactId` or `groupId:artifactId:version` to generate the k8s resources for.
     * If the version is not set then `from` version is used to deduce the alveolus version.
     */
    @Parameter(property = "bundlebee.diff.alveolus", defaultValue = "auto")
    private String alveolus;

    /**
     * How many entities should be diffed concurrently.
     * This will generally ensure the http client thread pool is full.
     */
    @Parameter(property = "bundlebee.diff.concurrency", defaultValue = "16")
    private int concurrency;

    /**
     * Custom ignorable pointers, format is identical to `ignorePatchPaths`, the main difference is on these pointers value will be compared, just not the json pointer ones.
     * Enables to ignore some json pointer differences, typically when a resource is aligned on another.
     * Note that it is often also useful to add an `$ignorePatchPaths` attribute in your source entities to ensure pointers with `null` values are ignored in `add` operations if the destination doesn't define the said value.
     */
    @Parameter(property = "bundlebee.diff.customIgnorableAttributes", defaultValue = "<unset>")
    private List<String> customIgnorableAttributes;

    /**
     * Custom ignorable json pointers (not relative ones there).
     * Enables to ignore some json pointer differences noticed during the diff but too specific to the cluster (if its value can change).
     */
    @Parameter(property = "bundlebee.diff.customIgnoredPointers", defaultValue = "<unset>")
    private List<String> customIgnoredPointers;

    /**
     * Root alveolus descriptor, `auto` option enables to load `alveolus` + `/descriptor.json`.
     */
    @Parameter(property = "bundlebee.diff.descriptor", defaultValue = "<unset>")
    private String descriptor;

    /**
     * Type of diff. Accepted values are `AUTO` (the default), `EXHAUSTIVE`, `TYPESAFE` and `MANIFEST`.
     * 
     * `AUTO` type will try to use the metadata (dates) of resources to enable to give a priority to a changed version target over a current version if the source version is not found in the system.
     * If it is not enough in your context, you can use the `TYPESAFE` mode which ensures both resource are matched before attempting to do diff, enabling to (almost) guarantee you will have a valid patch even if it will be maybe more than a simple diff
     * from two alveolus.
     * 
     * The `EXHAUSTIVE` will do the same but diffing full existing and rerefenced resources, it is useful to determine if a version contains more changes that just a version bump but it needs a custom processing to generate the diff.
     * 
     * Finally `MANIFEST` will consider the patch will be stored in a manifests directory and reference it in metadata. Since kubernetes can reject applies of url it can
     * be useful for this mode to just use it process a manual edit of it after. This mode ensures resources are matched before any fetch/diff stage and will also optimize documents to make them as small as possbile.
     */
    @Parameter(property = "bundlebee.diff.diffType", defaultValue = "AUTO")
    private DiffCommand.DiffType diffType;

    /**
     * Where to dump diff output.
     */
    @Parameter(property = "bundlebee.diff.dumpLocation", defaultValue = "target/bundlebee.diff")
    private String dumpLocation;

    /**
     * Should the output diff be pretified.
     */
    @Parameter(property = "bundlebee.diff.formatted", defaultValue = "true")
    private boolean formatted;

    /**
     * Bundlebee command to generate `from` metadata for the diff - entities to check.
     * Properties in the command (`alveolus`, `descriptor`, `plan`, `profiles`, ...) impact the final generated metadata so don't forget to check them.
     */
    @Parameter(property = "bundlebee.diff.from", defaultValue = "auto")
    private String from;

    /**
     * Attributes ignored when comparing an object value - whatever the path is.
     * Typed `patchPaths` to indicate their format.
     * Note that even if not comparing the recursion continues.
     * See `customIgnorableAttributes` to ignore short paths.
     * If you must not ignore any, add a non existing attribute to the list like `\\/myIgnoreAttributeWhichDoNotExistForSure` for example.
     */
    @Parameter(property = "bundlebee.diff.ignorableAttributes", defaultValue = "/dnsPolicy,/terminationMessagePath,/terminationMessagePolicy,/schedulerName,/terminationGracePeriodSeconds,/resourceVersion,/uid,/spec/hostPath/type,/spec/persistentVolumeReclaimPolicy,/spec/claimRef/kind,/spec/claimRef/apiVersion,/spec/volumeName,/spec/volumeMode,/fieldRef/apiVersion")
    private List<String> ignorableAttributes;

    /**
     * List of json pointer paths explicitly ignored for patch.
     */
    @Parameter(property = "bundlebee.diff.ignoredPointers", defaultValue = "/metadata/annotations,/metadata/creationTimestamp,/metadata/deletionGracePeriodSeconds,/metadata/generation,/metadata/managedFields,/metadata/ownerReferences,/metadata/resourceVersion,/metadata/selfLink,/metadata/uid,/status,/metadata/labels/bundlebee.root.alveolus.name,/metadata/labels/bundlebee.root.alveolus.version,/metadata/labels/bundlebee.timestamp")
    private List<String> ignoredPointers;

    /**
     * Should empty remove ops be ignored.
     */
    @Parameter(property = "bundlebee.diff.ignoreEmptyRemovals", defaultValue = "true")
    private boolean ignoreEmptyRemovals;

    /**
     * Should "no patch" entries be ignored in output.
     */
    @Parameter(property = "bundlebee.diff.ignoreNoDiffEntries", defaultValue = "true")
    private boolean ignoreNoDiffEntries;

    /**
     * Manifest referenced to patch with, typically a b64 encoded full patch with this signature: `data:text/plain;base64,WyJ0ZXN0L0tpbmQiXQ`.
     */
    @Parameter(property = "bundlebee.diff.manifest", defaultValue = "skip")
    private String manifest;

    /**
     * Limit in produced differences to avoid patch to grow too much, `-1` is infinite limit.
     */
    @Parameter(property = "bundlebee.diff.maxDifferences", defaultValue = "-1")
    private int maxDifferences;

    /**
     * Where to write output.
     */
    @Parameter(property = "bundlebee.diff.outputType", defaultValue = "LOG")
    private DiffCommand.OutputType outputType;

    /**
     * Should the diff include local patches from `localPatches` metadata.
     */
    @Parameter(property = "bundlebee.diff.showLocalSource", defaultValue = "false")
    private boolean showLocalSource;

    /**
     * Custom placeholders resolved from the command.
     * In addition to the variable name, you can customize the placeholder resolution timing and type - if supported - using the convention `varName[(build_time|runtime):(string|base64|gpg)]`. By default only `build_time` is used - except `config` provider which doesn't support `build_time` strategy (default is `runtime`). Note that not all strategies are supported by the value provider.
     * Example: `USERNAME` will resolve the variable at build time, `USERNAME(runtime)` at runtime.
     * Example: `USERNAME(build_time:base64)` will resolve the variable at build time and consider it is base64 encoded (so it will have to be decoded to have the actual value).
     * Example: `USERNAME(runtime:base64)` will resolve the variable at runtime and consider it is base64 encoded (so it will have to be decoded to have the actual value).
     * Example: `MY_PLUGIN_VALUE(build_time:gpg)` will resolve the variable at build time and consider it is encrypted and needs to be decrypted (so it will have to be decoded using GPG to have the clear value).
     */
    @Parameter(property = "bundlebee.diff.customPlaceholders")
    private Map<String, String> customPlaceholders;

    /**
     * Manifest referenced to patch with in produced patches, typically a b64 encoded full patch with this signature: `data:text/plain;base64,WyJ0ZXN0L0tpbmQiXQ`.
     */
    @Parameter(property = "bundlebee.manifest", defaultValue = "skip")
    private String defaultManifest;

    /**
     * Runs the `diff` command in-process with this goal's configuration. It does not parse or
     * check any value itself: validation of formats such as `alveolus` coordinates, json pointers
     * or the placeholder `varName[(build_time|runtime):(...)]` syntax is left to the command.
     */
    @Override
    public void doExecute() {
        // Builds the full command line for the CLI: the command name `diff` first, then one `--key
        // value` pair per parameter, then whatever `toArgs(customPlaceholders)` returns.
        // `Stream.concat` keeps that order, so the custom placeholder arguments always come after
        // the fixed pairs.
        new BundleBee().launch(Stream.concat(Stream.of(
            "diff",
"--bundlebee.kube.filters.statefuleset.spec.allowed", String.join(",", kubeFiltersStatefulesetSpecAllowed), "--bundlebee.kube.patchContentType", String.valueOf(kubePatchContentType), "--bundlebee.kube.proxy.password", String.valueOf(kubeProxyPassword), "--bundlebee.kube.rateLimiter.enabled", String.valueOf(kubeRateLimiterEnabled), "--bundlebee.kube.force", String.valueOf(kubeForce), "--bundlebee.kube.customMetadataInjectionPoint", String.valueOf(kubeCustomMetadataInjectionPoint), "--bundlebee.kube.defaultPropagationPolicy", String.valueOf(kubeDefaultPropagationPolicy), "--bundlebee.maven.http.connectTimeout", String.valueOf(mavenHttpConnectTimeout), "--bundlebee.kube.implicitlyDroppedAttributes", String.valueOf(kubeImplicitlyDroppedAttributes), "--bundlebee.kube.validateSSL", String.valueOf(kubeValidateSSL), "--bundlebee.kube.verbose", String.valueOf(kubeVerbose), "--bundlebee.maven.preferCustomSettingsXml", String.valueOf(mavenPreferCustomSettingsXml), "--bundlebee.kube.resourceMapping", String.valueOf(kubeResourceMapping), "--bundlebee.kube.rateLimiter.window", String.valueOf(kubeRateLimiterWindow), "--bundlebee.httpclient.connectTimeout", String.valueOf(httpclientConnectTimeout), "--bundlebee.httpclient.forcedHttpVersion", String.valueOf(httpclientForcedHttpVersion), "--bundlebee.kube.context", String.valueOf(kubeContext), "--bundlebee.kube.proxy.port", String.valueOf(kubeProxyPort), "--bundlebee.maven.cache", String.valueOf(mavenCache), "--bundlebee.kube.api", String.valueOf(kubeApi), "--bundlebee.kube.proxy.username", String.valueOf(kubeProxyUsername), "--bundlebee.maven.forceCustomSettingsXml", String.valueOf(mavenForceCustomSettingsXml), "--bundlebee.maven.repositories.snapshot", String.valueOf(mavenRepositoriesSnapshot), "--bundlebee.kube.fieldValidation", String.valueOf(kubeFieldValidation), "--bundlebee.kube.putOnUpdate", String.valueOf(kubePutOnUpdate), "--kubeconfig", String.valueOf(kubeconfig), "--bundlebee.kube.dryRun", String.valueOf(kubeDryRun), "--bundlebee.kube.http.timeout", String.valueOf(kubeHttpTimeout), "--bundlebee.kube.proxy.host", String.valueOf(kubeProxyHost), "--bundlebee.kube.token", String.valueOf(kubeToken), "--bundlebee.awaiter.retryInterval", String.valueOf(awaiterRetryInterval), "--bundlebee.kube.rateLimiter.permits", String.valueOf(kubeRateLimiterPermits), "--bundlebee.httpclient.threads", String.valueOf(httpclientThreads), "--bundlebee.kube.skipUpdateForKinds", String.valueOf(kubeSkipUpdateForKinds), "--bundlebee.kube.logDescriptorOnParsingError", String.valueOf(kubeLogDescriptorOnParsingError), "--bundlebee.maven.repositories.release", String.valueOf(mavenRepositoriesRelease), "--bundlebee.kube.skipDryRunForGet", String.valueOf(kubeSkipDryRunForGet), "--bundlebee.httpclient.followRedirects", String.valueOf(httpclientFollowRedirects), "--bundlebee.kube.proxy.setProxySystemProperties", String.valueOf(kubeProxySetProxySystemProperties), "--bundlebee.maven.repositories.downloads.enabled", String.valueOf(mavenRepositoriesDownloadsEnabled), "--bundlebee.kube.namespace", String.valueOf(kubeNamespace), "--bundlebee.maven.repositories.httpHeaders", String.valueOf(mavenRepositoriesHttpHeaders), "--alveolus", String.valueOf(alveolus), "--concurrency", String.valueOf(concurrency), "--customIgnorableAttributes", String.join(",", customIgnorableAttributes), "--customIgnoredPointers", String.join(",", customIgnoredPointers), "--descriptor", String.valueOf(descriptor), "--diffType", String.valueOf(diffType), "--dumpLocation", String.valueOf(dumpLocation), "--formatted", String.valueOf(formatted), "--from", String.valueOf(from), "--ignorableAttributes", String.join(",", ignorableAttributes), "--ignoredPointers", String.join(",", ignoredPointers), "--ignoreEmptyRemovals", String.valueOf(ignoreEmptyRemovals), "--ignoreNoDiffEntries", String.valueOf(ignoreNoDiffEntries), "--manifest", String.valueOf("skip".equals(manifest) ? defaultManifest : manifest), "--maxDifferences", String.valueOf(maxDifferences), "--outputType", String.valueOf(outputType), "--showLocalSource", String.valueOf(showLocalSource)
        ),
        toArgs(customPlaceholders)
      ).toArray(String[]::new));
    }
}
