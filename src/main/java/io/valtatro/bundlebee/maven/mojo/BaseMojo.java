/*
 * Gives every generated goal one entry point: Maven calls execute, which hands over to the
 * subclass's doExecute and rewraps any runtime exception as a MojoFailureException keeping its
 * message, so Maven reports a goal failure. toArgs flattens a placeholder map into alternating
 * option names and values for the launched command.
 */
package io.valtatro.bundlebee.maven.mojo;

import java.util.Map;
import java.util.stream.Stream;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Base of the generated goals: runs {@link #doExecute()} and turns a failure of the launched
 * command into a failure of the goal.
 */
public abstract class BaseMojo extends AbstractMojo {
    @Override
    public void execute() throws MojoFailureException {
        try {
            doExecute();
        } catch (final RuntimeException e) {
            throw new MojoFailureException(e.getMessage(), e);
        }
    }

    /**
     * Runs the goal's command.
     */
    public abstract void doExecute();

    /**
     * @param placeholders the custom placeholders, can be null.
     * @return the placeholders as {@code --key value} arguments, nothing when null.
     */
    protected Stream<String> toArgs(final Map<String, String> placeholders) {
        // Each entry yields two elements, so {"target": "/tmp"} becomes "--target", "/tmp", in the
        // map's iteration order.
        return placeholders == null ? Stream.empty() : placeholders.entrySet().stream()
                .flatMap(e -> Stream.of("--" + e.getKey(), e.getValue()));
    }
}
