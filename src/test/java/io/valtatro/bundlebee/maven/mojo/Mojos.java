/*
 * Drives a goal the way Maven would, without a Maven runtime. It creates the mojo, applies the
 * defaults declared for it in the built plugin.xml, overrides them by reflection with the caller's
 * pairs, and collects what the core logger records during execute. It also starts JDK HTTP servers
 * over folders so repositories and cluster APIs can be served from files; stubs() shares one such
 * server over stubs/ for the whole test run.
 */
package io.valtatro.bundlebee.maven.mojo;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

/**
 * Test support: runs a goal as Maven would, and serves a folder over HTTP.
 */
public final class Mojos {
    /**
     * java.util.logging passes records from child loggers up to this logger's handlers, so
     * messages from any io.valtatro.bundlebee class are collected.
     */
    private static final Logger CORE = Logger.getLogger("io.valtatro.bundlebee");
    /**
     * Set once under the lock of stubs(), and its server is never stopped.
     */
    private static String stubs;

    private Mojos() {
        // no-op
    }

    /**
     * Runs a goal with the defaults of the generated plugin.xml, then the given field values.
     *
     * @param type the mojo.
     * @param values field name then value pairs, a string value is converted as Maven does.
     * @return the messages the command logged.
     */
    public static List<String> run(final Class<? extends BaseMojo> type, final Object... values) throws Exception {
        final BaseMojo mojo = type.getDeclaredConstructor().newInstance();
        // Reads the descriptor from target/classes, so the plugin descriptor must be generated
        // before the tests run.
        final NodeList mojos = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Path.of("target/classes/META-INF/maven/plugin.xml").toFile())
                .getElementsByTagName("mojo");
        for (int i = 0; i < mojos.getLength(); i++) {
            final Element descriptor = (Element) mojos.item(i);
            // Only the descriptor whose implementation is this mojo class supplies defaults.
            if (!type.getName().equals(descriptor.getElementsByTagName("implementation").item(0).getTextContent())) {
                continue;
            }
            final NodeList configuration = ((Element) descriptor.getElementsByTagName("configuration").item(0)).getChildNodes();
            for (int j = 0; j < configuration.getLength(); j++) {
                // Text nodes fail the pattern match, and parameters without a default-value are
                // left untouched.
                if (configuration.item(j) instanceof Element parameter && parameter.hasAttribute("default-value")) {
                    set(mojo, parameter.getTagName(), parameter.getAttribute("default-value"));
                }
            }
        }
        // values must alternate name and value, and these assignments come after the defaults, so
        // they win.
        for (int i = 0; i < values.length; i += 2) {
            set(mojo, (String) values[i], values[i + 1]);
        }
        final List<String> messages = new ArrayList<>();
        final Handler handler = new Handler() {
            @Override
            public void publish(final LogRecord record) {
                // getMessage is the raw record text, with no parameter substitution or level.
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
                // no-op
            }

            @Override
            public void close() {
                // no-op
            }
        };
        CORE.addHandler(handler);
        try {
            // execute rather than doExecute, so failures reach the tests as MojoFailureException.
            mojo.execute();
        } finally {
            // Removed even when the goal fails, so later runs do not also feed this list.
            CORE.removeHandler(handler);
        }
        return messages;
    }

    private static void set(final BaseMojo mojo, final String name, final Object value) throws Exception {
        final Field field = mojo.getClass().getDeclaredField(name);
        field.setAccessible(true);
        final Class<?> type = field.getType();
        // Values that are not strings, such as a Map for customPlaceholders or a List of pointers,
        // are assigned as they are.
        if (!(value instanceof String text)) {
            field.set(mojo, value);
        } else if (type == int.class) {
            field.setInt(mojo, Integer.parseInt(text));
        } else if (type == long.class) {
            field.setLong(mojo, Long.parseLong(text));
        } else if (type == boolean.class) {
            field.setBoolean(mojo, Boolean.parseBoolean(text));
        } else if (type.isEnum()) {
            field.set(mojo, type.getMethod("valueOf", String.class).invoke(null, text));
        } else if (type == Set.class) {
            // "a,b" becomes a Set of "a" and "b", in order; the List case below splits the same
            // way.
            field.set(mojo, new LinkedHashSet<>(List.of(text.split(","))));
        } else if (type == List.class) {
            field.set(mojo, List.of(text.split(",")));
        } else {
            // Any other field type gets the raw string.
            field.set(mojo, text);
        }
    }

    /**
     * Serves a folder as a static HTTP server does, on a free port; a missing file answers 404.
     *
     * @param root the folder to serve.
     * @return the started server, to stop.
     */
    public static HttpServer serve(final Path root) throws IOException {
        // Port 0 binds a free port, and a backlog of 0 leaves the queue size to the system.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped so the request path resolves inside root.
            final Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            // A missing path or a folder gives an empty body, so an existing empty file is also
            // answered 404.
            final byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * @param server a server of {@link #serve(Path)}.
     * @return its base URL.
     */
    public static String url(final HttpServer server) {
        // The port comes from the bound address, since serve asked for any free one.
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * @return the base URL of {@code stubs/}, served once for all the tests.
     */
    public static synchronized String stubs() throws IOException {
        if (stubs == null) {
            stubs = url(serve(Path.of("stubs")));
        }
        return stubs;
    }
}
