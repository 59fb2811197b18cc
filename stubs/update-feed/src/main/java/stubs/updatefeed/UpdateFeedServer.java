/*
 * Stand-in for the app's update server and short links, on loopback, for tests and manual runs.
 * The app reaches it through FixedHosts (see hostsSetting()): the release and beta feeds
 * (/feeds/android-gx-display/version.json and version-beta.json) are served from release.json and
 * beta.json in its data directory (stubs/update-feed), with ${BASE} replaced by the stand-in's own
 * address; /apk/NAME serves the file NAME of that directory (any small file stands in for an APK)
 * with its Content-Length; /release and /beta answer the short-link pings with a redirect and are
 * counted (pings()). It decides nothing about installs: that is the host's (PackageInstaller's) part.
 */
package stubs.updatefeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateFeedServer {
    public static final String FEED_PATH = "/feeds/android-gx-display/";

    private final HttpServer server;
    private final Path dir;
    private final Map<String, String> feeds = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> pings = new ConcurrentHashMap<>();

    private UpdateFeedServer(Path dir, int port) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0: any free port), serving the data files of [dir]. */
    public static UpdateFeedServer start(Path dir, int port) throws IOException {
        return new UpdateFeedServer(dir, port);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The FixedHosts setting (JVM property gxdisplay.hosts) that points the app's update hosts here. */
    public String hostsSetting() {
        return "updates.example=" + base() + ",shortlink.example=" + base();
    }

    /** Serves [json] as the "release" or "beta" feed instead of its data file. */
    public void setFeed(String name, String json) {
        feeds.put(name, json);
    }

    /** How many times the short link "release" or "beta" was requested. */
    public int pings(String name) {
        AtomicInteger n = pings.get(name);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals(FEED_PATH + "version.json")) {
                feed(ex, "release");
            } else if (path.equals(FEED_PATH + "version-beta.json")) {
                feed(ex, "beta");
            } else if (path.startsWith("/apk/") && path.indexOf('/', 5) < 0 && !path.contains("..")
                    && Files.isRegularFile(dir.resolve(path.substring(5)))) {
                byte[] body = Files.readAllBytes(dir.resolve(path.substring(5)));
                send(ex, 200, "application/vnd.android.package-archive", body);
            } else if (path.equals("/release") || path.equals("/beta")) {
                pings.computeIfAbsent(path.substring(1), k -> new AtomicInteger()).incrementAndGet();
                ex.getResponseHeaders().set("Location",
                        base() + FEED_PATH + (path.equals("/beta") ? "version-beta.json" : "version.json"));
                ex.sendResponseHeaders(302, -1);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void feed(HttpExchange ex, String name) throws IOException {
        String json = feeds.get(name);
        if (json == null)
            json = new String(Files.readAllBytes(dir.resolve(name + ".json")), StandardCharsets.UTF_8);
        send(ex, 200, "application/json", json.replace("${BASE}", base()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);   // fixed length: Content-Length is sent
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** java -cp target/test-classes stubs.updatefeed.UpdateFeedServer [port] [data dir] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8083;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/update-feed");
        UpdateFeedServer s = start(dir, port);
        System.out.println("update feed stand-in at " + s.base());
        System.out.println("-Dgxdisplay.hosts=" + s.hostsSetting());
    }
}
