/*
 * Maven goal check-update, runnable without a project, that gathers its configured parameters and
 * hands them to BundleBee as one command-line style argument array. Each field is filled by Maven
 * from its property or its default value. doExecute then builds the array: the command name
 * check-update comes first, then one pair of an option name and a text value for every field, in a
 * fixed order, and last whatever toArgs yields for the customPlaceholders map. Every option is
 * sent on every run, even when it still holds its default, so the launcher always receives the
 * same 99 leading tokens.
 */
package io.valtatro.bundlebee.maven.generated.mojo;

import io.valtatro.bundlebee.core.BundleBee;
import io.valtatro.bundlebee.maven.mojo.BaseMojo;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
A command to check the bundlebee-core version:
* validated against a remote repository
* if wished can download it
*/
@Mojo(name = "check-update", requiresProject = false, threadSafe = true)
public class CheckUpdateMojo extends BaseMojo {

    /**
     * Maven fills this set from the comma-separated default, giving seven entries. doExecute joins
     * them back with commas in the set's own iteration order, so a set holding replicas and
     * template becomes the single argument replicas,template. A null set would make String.join
     * throw a NullPointerException.
     */
    @Parameter(property = "bundlebee.kube.filters.statefuleset.spec.allowed", defaultValue = "replicas,template,updateStrategy,persistentVolumeClaimRetentionPolicy,minReadySeconds,serviceName,selector")
    private Set<String> kubeFiltersStatefulesetSpecAllowed;

    @Parameter(property = "bundlebee.kube.patchContentType", defaultValue = "application/strategic-merge-patch+json")
    private String kubePatchContentType;

    /**
     * The default is the literal text <unset>, not an empty or null value, and it is forwarded
     * exactly as written. The same holds for every other field here whose default is <unset>.
     */
    @Parameter(property = "bundlebee.kube.proxy.password", defaultValue = "<unset>")
    private String kubeProxyPassword;

    /**
     * Booleans reach the launcher as the words true or false through String.valueOf, so this
     * default becomes the argument false.
     */
    @Parameter(property = "bundlebee.kube.rateLimiter.enabled", defaultValue = "false")
    private boolean kubeRateLimiterEnabled;

    @Parameter(property = "bundlebee.kube.force", defaultValue = "false")
    private boolean kubeForce;

    @Parameter(property = "bundlebee.kube.customMetadataInjectionPoint", defaultValue = "labels")
    private String kubeCustomMetadataInjectionPoint;

    @Parameter(property = "bundlebee.kube.defaultPropagationPolicy", defaultValue = "Foreground")
    private String kubeDefaultPropagationPolicy;

    /**
     * Ints and longs are turned into decimal text, so this default becomes the argument 30000. No
     * range check happens here: any value Maven can parse as an int is passed on.
     */
    @Parameter(property = "bundlebee.maven.http.connectTimeout", defaultValue = "30000")
    private int mavenHttpConnectTimeout;

    @Parameter(property = "bundlebee.kube.implicitlyDroppedAttributes", defaultValue = "/$schema|/$bundlebeeIgnoredLintingRules")
    private String kubeImplicitlyDroppedAttributes;

    @Parameter(property = "bundlebee.kube.validateSSL", defaultValue = "true")
    private boolean kubeValidateSSL;

    @Parameter(property = "bundlebee.kube.verbose", defaultValue = "false")
    private boolean kubeVerbose;

    @Parameter(property = "bundlebee.maven.preferCustomSettingsXml", defaultValue = "true")
    private boolean mavenPreferCustomSettingsXml;

    /**
     * If Maven leaves this field null because of the empty default, String.valueOf forwards the
     * four-letter text null instead of throwing. This differs from the set field at the top, which
     * is joined rather than converted.
     */
    @Parameter(property = "bundlebee.kube.resourceMapping", defaultValue = "")
    private String kubeResourceMapping;

    @Parameter(property = "bundlebee.kube.rateLimiter.window", defaultValue = "1000")
    private int kubeRateLimiterWindow;

    /**
     * The default is the text none, which is passed on unchanged; this class gives it no meaning
     * of its own.
     */
    @Parameter(property = "bundlebee.httpclient.connectTimeout", defaultValue = "none")
    private String httpclientConnectTimeout;

    @Parameter(property = "bundlebee.httpclient.forcedHttpVersion", defaultValue = "none")
    private String httpclientForcedHttpVersion;

    @Parameter(property = "bundlebee.kube.context", defaultValue = "<unset>")
    private String kubeContext;

    @Parameter(property = "bundlebee.kube.proxy.port", defaultValue = "3128")
    private int kubeProxyPort;

    @Parameter(property = "bundlebee.maven.cache", defaultValue = "auto")
    private String mavenCache;

    @Parameter(property = "bundlebee.kube.api", defaultValue = "http://localhost:8080")
    private String kubeApi;

    @Parameter(property = "bundlebee.kube.proxy.username", defaultValue = "<unset>")
    private String kubeProxyUsername;

    @Parameter(property = "bundlebee.maven.forceCustomSettingsXml", defaultValue = "false")
    private boolean mavenForceCustomSettingsXml;

    @Parameter(property = "bundlebee.maven.repositories.snapshot", defaultValue = "<unset>")
    private String mavenRepositoriesSnapshot;

    @Parameter(property = "bundlebee.kube.fieldValidation", defaultValue = "Strict")
    private String kubeFieldValidation;

    @Parameter(property = "bundlebee.kube.putOnUpdate", defaultValue = "false")
    private boolean kubePutOnUpdate;

    /**
     * This is the only shared option whose property lacks the bundlebee prefix, so its argument
     * name is just --kubeconfig.
     */
    @Parameter(property = "kubeconfig", defaultValue = "auto")
    private String kubeconfig;

    @Parameter(property = "bundlebee.kube.dryRun", defaultValue = "false")
    private boolean kubeDryRun;

    /**
     * A long, so values above the int range are still forwarded intact as decimal text, for
     * example 60000 stays 60000.
     */
    @Parameter(property = "bundlebee.kube.http.timeout", defaultValue = "60000")
    private long kubeHttpTimeout;

    @Parameter(property = "bundlebee.kube.proxy.host", defaultValue = "<unset>")
    private String kubeProxyHost;

    /**
     * Like the proxy password, the token is placed in the argument array as plain text together
     * with the other options.
     */
    @Parameter(property = "bundlebee.kube.token", defaultValue = "<unset>")
    private String kubeToken;

    @Parameter(property = "bundlebee.awaiter.retryInterval", defaultValue = "500")
    private long awaiterRetryInterval;

    @Parameter(property = "bundlebee.kube.rateLimiter.permits", defaultValue = "100")
    private int kubeRateLimiterPermits;

    /**
     * The default -1 is forwarded as the text -1, with the minus sign kept by String.valueOf.
     */
    @Parameter(property = "bundlebee.httpclient.threads", defaultValue = "-1")
    private int httpclientThreads;

    @Parameter(property = "bundlebee.kube.skipUpdateForKinds", defaultValue = "PersistentVolumeClaim")
    private String kubeSkipUpdateForKinds;

    @Parameter(property = "bundlebee.kube.logDescriptorOnParsingError", defaultValue = "true")
    private boolean kubeLogDescriptorOnParsingError;

    @Parameter(property = "bundlebee.maven.repositories.release", defaultValue = "https://repo.maven.apache.org/maven2/")
    private String mavenRepositoriesRelease;

    @Parameter(property = "bundlebee.kube.skipDryRunForGet", defaultValue = "false")
    private boolean kubeSkipDryRunForGet;

    @Parameter(property = "bundlebee.httpclient.followRedirects", defaultValue = "NORMAL")
    private String httpclientFollowRedirects;

    @Parameter(property = "bundlebee.kube.proxy.setProxySystemProperties", defaultValue = "true")
    private boolean kubeProxySetProxySystemProperties;

    @Parameter(property = "bundlebee.maven.repositories.downloads.enabled", defaultValue = "false")
    private boolean mavenRepositoriesDownloadsEnabled;

    @Parameter(property = "bundlebee.kube.namespace", defaultValue = "default")
    private String kubeNamespace;

    /**
     * Last of the options whose argument name equals the full property name prefixed by two
     * dashes. The seven check-update options that follow instead use only their short field name,
     * so bundlebee.check-update.update becomes --update.
     */
    @Parameter(property = "bundlebee.maven.repositories.httpHeaders", defaultValue = "<unset>")
    private String mavenRepositoriesHttpHeaders;

    /**
     * The artifactId of the bundlebee-core jar
     */
    @Parameter(property = "bundlebee.check-update.artifactId", defaultValue = "bundlebee-core")
    private String artifactId;

    /**
     * The classifier of the bundlebee artifact
     */
    @Parameter(property = "bundlebee.check-update.classifier", defaultValue = "Linux-amd64")
    private String classifier;

    /**
     * The groupId of the bundlebee-core jar
     */
    @Parameter(property = "bundlebee.check-update.groupId", defaultValue = "io.valtatro")
    private String groupId;

    /**
     * If update is asked where to install bundlebee
     */
    @Parameter(property = "bundlebee.check-update.installLocation", defaultValue = "{{user.home}}/.valtatro/bundlebee/bin/bundlebee")
    private String installLocation;

    /**
     * Repository to use for version fetching and download if relevant.
     */
    @Parameter(property = "bundlebee.check-update.repository", defaultValue = "https://repo.maven.apache.org/maven2")
    private String repository;

    /**
     * The type of the bundlebee artifact
     */
    @Parameter(property = "bundlebee.check-update.type", defaultValue = "bin")
    private String type;

    /**
     * If true an update will be done. Otherwise only printing the local and remote versions.
     */
    @Parameter(property = "bundlebee.check-update.update", defaultValue = "false")
    private boolean update;

    /**
     * Has no default, so it stays null when not configured, and it reaches toArgs as it is. Its
     * entries always come after every fixed option in the argument array.
     */
    @Parameter(property = "bundlebee.check-update.customPlaceholders")
    private Map<String, String> customPlaceholders;

    /**
     * Runs once per goal execution. It creates a new BundleBee instance each time and does not use
     * the value that launch returns.
     */
    @Override
    public void doExecute() {
        // Stream.concat keeps the fixed tokens strictly ahead of the placeholder tokens, and
        // toArray turns the result into a String array. With all defaults the array starts as
        // check-update, --bundlebee.kube.filters.statefuleset.spec.allowed, the joined seven
        // names, --bundlebee.kube.patchContentType, application/strategic-merge-patch+json. That
        // gives 1 command token plus 49 pairs, 99 tokens in all, before any placeholder arguments.
        new BundleBee().launch(Stream.concat(Stream.of("check-update",
                        "--bundlebee.kube.filters.statefuleset.spec.allowed",
                        String.join(",", kubeFiltersStatefulesetSpecAllowed),
                        "--bundlebee.kube.patchContentType",
                        String.valueOf(kubePatchContentType),
                        "--bundlebee.kube.proxy.password",
                        String.valueOf(kubeProxyPassword),
                        "--bundlebee.kube.rateLimiter.enabled",
                        String.valueOf(kubeRateLimiterEnabled),
                        "--bundlebee.kube.force",
                        String.valueOf(kubeForce),
                        "--bundlebee.kube.customMetadataInjectionPoint",
                        String.valueOf(kubeCustomMetadataInjectionPoint),
                        "--bundlebee.kube.defaultPropagationPolicy",
                        String.valueOf(kubeDefaultPropagationPolicy),
                        "--bundlebee.maven.http.connectTimeout",
                        String.valueOf(mavenHttpConnectTimeout),
                        "--bundlebee.kube.implicitlyDroppedAttributes",
                        String.valueOf(kubeImplicitlyDroppedAttributes),
                        "--bundlebee.kube.validateSSL",
                        String.valueOf(kubeValidateSSL),
                        "--bundlebee.kube.verbose",
                        String.valueOf(kubeVerbose),
                        "--bundlebee.maven.preferCustomSettingsXml",
                        String.valueOf(mavenPreferCustomSettingsXml),
                        "--bundlebee.kube.resourceMapping",
                        String.valueOf(kubeResourceMapping),
                        "--bundlebee.kube.rateLimiter.window",
                        String.valueOf(kubeRateLimiterWindow),
                        "--bundlebee.httpclient.connectTimeout",
                        String.valueOf(httpclientConnectTimeout),
                        "--bundlebee.httpclient.forcedHttpVersion",
                        String.valueOf(httpclientForcedHttpVersion),
                        "--bundlebee.kube.context",
                        String.valueOf(kubeContext),
                        "--bundlebee.kube.proxy.port",
                        String.valueOf(kubeProxyPort),
                        "--bundlebee.maven.cache",
                        String.valueOf(mavenCache),
                        "--bundlebee.kube.api",
                        String.valueOf(kubeApi),
                        "--bundlebee.kube.proxy.username",
                        String.valueOf(kubeProxyUsername),
                        "--bundlebee.maven.forceCustomSettingsXml",
                        String.valueOf(mavenForceCustomSettingsXml),
                        "--bundlebee.maven.repositories.snapshot",
                        String.valueOf(mavenRepositoriesSnapshot),
                        "--bundlebee.kube.fieldValidation",
                        String.valueOf(kubeFieldValidation),
                        "--bundlebee.kube.putOnUpdate",
                        String.valueOf(kubePutOnUpdate),
                        "--kubeconfig",
                        String.valueOf(kubeconfig),
                        "--bundlebee.kube.dryRun",
                        String.valueOf(kubeDryRun),
                        "--bundlebee.kube.http.timeout",
                        String.valueOf(kubeHttpTimeout),
                        "--bundlebee.kube.proxy.host",
                        String.valueOf(kubeProxyHost),
                        "--bundlebee.kube.token",
                        String.valueOf(kubeToken),
                        "--bundlebee.awaiter.retryInterval",
                        String.valueOf(awaiterRetryInterval),
                        "--bundlebee.kube.rateLimiter.permits",
                        String.valueOf(kubeRateLimiterPermits),
                        "--bundlebee.httpclient.threads",
                        String.valueOf(httpclientThreads),
                        "--bundlebee.kube.skipUpdateForKinds",
                        String.valueOf(kubeSkipUpdateForKinds),
                        "--bundlebee.kube.logDescriptorOnParsingError",
                        String.valueOf(kubeLogDescriptorOnParsingError),
                        "--bundlebee.maven.repositories.release",
                        String.valueOf(mavenRepositoriesRelease),
                        "--bundlebee.kube.skipDryRunForGet",
                        String.valueOf(kubeSkipDryRunForGet),
                        "--bundlebee.httpclient.followRedirects",
                        String.valueOf(httpclientFollowRedirects),
                        "--bundlebee.kube.proxy.setProxySystemProperties",
                        String.valueOf(kubeProxySetProxySystemProperties),
                        "--bundlebee.maven.repositories.downloads.enabled",
                        String.valueOf(mavenRepositoriesDownloadsEnabled),
                        "--bundlebee.kube.namespace",
                        String.valueOf(kubeNamespace),
                        "--bundlebee.maven.repositories.httpHeaders",
                        String.valueOf(mavenRepositoriesHttpHeaders),
                        "--artifactId",
                        String.valueOf(artifactId),
                        "--classifier",
                        String.valueOf(classifier),
                        "--groupId",
                        String.valueOf(groupId),
                        "--installLocation",
                        String.valueOf(installLocation),
                        "--repository",
                        String.valueOf(repository),
                        "--type",
                        String.valueOf(type),
                        "--update",
                        String.valueOf(update)
                                                                                          ),
                toArgs(customPlaceholders)).toArray(String[]::new));
    }
}
