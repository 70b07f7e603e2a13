/*
 * Runs the server on real sockets so tests can talk to it with java.net.http. The constructor sets
 * system properties first, then links the AppManager and the WebSocketHub to each other, starts
 * the hub, and last starts k0055 with both ports. Tests create folders with project, send calls
 * with request, get or post, poll with await, and release everything through close in
 * try-with-resources.
 */
package de.pelvera.knuddelslocal;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The server as Main joins it (AppManager, WebSocketHub on port + 1, k0055), on free ports in a temporary base and workspace. */
final class TestServer implements AutoCloseable {
    final Path base;
    final int port;
    final AppManager app;
    final WebSocketHub hub;
    final k0055 http;
    private final HttpClient client = HttpClient.newHttpClient();

    TestServer() throws Exception {
        base = Files.createTempDirectory("kdt-test-");
        // Both properties are set before any component is constructed, so they are already in
        // place when the constructors below run.
        System.setProperty("kdt.documents", base.resolve("Documents").toString());
        port = freePortPair();
        System.setProperty("knuddels.local.port", String.valueOf(port));
        app = new AppManager(base);
        hub = new WebSocketHub(app, port + 1);
        app.setWebSocketHub(hub);
        hub.start();
        http = new k0055(app, port, port + 1);
        http.start();
    }

    /**
     * The hub takes port + 1, so a port only counts when its successor is free too. The OS picks
     * an ephemeral port and that socket is closed; then the next port is test-bound. If that port
     * is taken, the loop tries again, up to 50 times.
     */
    private static int freePortPair() throws IOException {
        for (int attempt = 0; attempt < 50; attempt++) {
            int candidate;
            try (ServerSocket socket = new ServerSocket(0)) { candidate = socket.getLocalPort(); }
            try (ServerSocket next = new ServerSocket(candidate + 1)) { return candidate; } catch (IOException taken) { }
        }
        throw new IOException("Keine zwei freien Ports gefunden.");
    }

    /** A project folder in the workspace holding main.js (and app.config when given). */
    Path project(String name, String mainJs, String appConfig) throws IOException {
        Path dir = Workspaces.ensureWorkspace().resolve(name);
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("main.js"), mainJs);
        if (appConfig != null) Files.writeString(dir.resolve("app.config"), appConfig);
        return dir;
    }

    HttpResponse<String> request(String method, String path, String json) throws Exception {
        // Every request goes to the loopback address with a 60 second timeout; a null json sends
        // no body, which get relies on.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).timeout(Duration.ofSeconds(60));
        request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** The parsed JSON answer of a GET; fails on a status of 300 or more. */
    Object get(String path) throws Exception { return ok(request("GET", path, null)); }

    /** The parsed JSON answer of a POST of the given value; fails on a status of 300 or more. */
    Object post(String path, Object body) throws Exception { return ok(request("POST", path, Json.stringify(body))); }

    private static Object ok(HttpResponse<String> response) {
        // A status of 300 or more fails the test with the status and raw body; any other answer
        // must be JSON.
        if (response.statusCode() >= 300) throw new AssertionError(response.statusCode() + " " + response.body());
        return Json.parse(response.body());
    }

    /**
     * The condition is checked before each 50 ms sleep, so one that already holds returns at once.
     * After about 20 seconds the test fails, naming what was awaited.
     */
    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Zeitüberschreitung: " + what);
            Thread.sleep(50);
        }
    }

    @Override public void close() throws Exception {
        app.shutdown();
        hub.stop(1000);
        http.stop();
    }
}
