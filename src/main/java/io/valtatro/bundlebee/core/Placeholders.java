/*
 * Replaces every {{name}} in a text in one left-to-right pass, taking each value from the options
 * first, then the system properties, then the environment, and failing on the first name found in
 * none of them.
 */
package io.valtatro.bundlebee.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves {@code {{name}}} placeholders from the command options, then the system properties,
 * then the environment variables.
 */
public final class Placeholders {
    /**
     * The name is one or more characters that are not braces, so "{{a.b}}" captures "a.b", while
     * "{{}}" and "{{a{b}}" do not match and stay as they are.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^{}]+)}}");

    private Placeholders() {
        // no-op
    }

    /**
     * @param text the text holding placeholders.
     * @param options the command options.
     * @return the text with its placeholders replaced.
     */
    public static String resolve(final String text, final Map<String, String> options) {
        final Matcher matcher = PLACEHOLDER.matcher(text);
        final StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            final String name = matcher.group(1);
            // The fallbacks are computed before the map lookup, so the environment is always read;
            // an option wins even over a system property of the same name.
            final String value = options.getOrDefault(name, System.getProperty(name, System.getenv(name)));
            if (value == null) {
                throw new IllegalArgumentException("Unknown placeholder '" + name + "'");
            }
            // quoteReplacement keeps '$' and '\' in a value literal; otherwise appendReplacement
            // would treat them as group references or escapes.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(out).toString();
    }
}
