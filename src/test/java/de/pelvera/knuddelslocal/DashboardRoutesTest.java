/*
 * Drives the dashboard HTTP API through TestServer: registering, starting, stopping, creating and
 * unregistering apps, serving an app's www preview, forwarding webhooks to a running app script,
 * and managing copy channels with app events. Each test opens its own server in
 * try-with-resources. Start and stop return before the lifecycle changes, so the tests poll state
 * with TestServer.await instead of reading it once. The private helpers wrap checked exceptions in
 * AssertionError so they can be called inside await lambdas.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DashboardRoutesTest {
    @Test
    void dashboardListsStartsStopsAndCreatesApps() throws Exception {
        try (TestServer server = new TestServer()) {
            HttpResponse<String> page = server.request("GET", "/", null);
            assertEquals(200, page.statusCode());
            assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
            // The dashboard page must include the section heading and the create endpoint its form
            // posts to.
            assertTrue(page.body().contains("Registrierte Apps") && page.body().contains("/api/apps/create"));
            server.post("/api/apps", Map.of("appId", "Eins", "path", server.project("Eins", "var App = {};\n", null).toString(), "start", false));
            server.post("/api/apps", Map.of("appId", "Zwei", "path", server.project("Zwei", "var App = {};\n", null).toString(), "start", false));
            List<?> apps = (List<?>) server.get("/api/apps");
            // The app list follows registration order here, and with start false each app begins
            // stopped.
            assertEquals(List.of("Eins", "Zwei"), apps.stream().map(a -> ((Map<?, ?>) a).get("appId")).toList());
            assertEquals("stopped", ((Map<?, ?>) apps.get(0)).get("lifecycleState"));
            server.post("/api/apps/Eins/start", Map.of());
            TestServer.await(() -> "running".equals(state(server, "Eins").get("lifecycleState")), "Eins läuft");
            server.post("/api/apps/Eins/stop", Map.of());
            TestServer.await(() -> "stopped".equals(state(server, "Eins").get("lifecycleState")), "Eins gestoppt");

            // The display name becomes the appId, and a project folder with main.js is created for
            // it.
            Map<?, ?> created = (Map<?, ?>) server.post("/api/apps/create", Map.of("name", "C++ Quiz"));
            assertEquals("C++ Quiz", created.get("appId"));
            assertTrue(Files.isRegularFile(Path.of((String) created.get("path")).resolve("main.js")));
            assertEquals(3, ((List<?>) server.get("/api/apps")).size());
            // The appId in the path must be percent-encoded: "+" as %2B and the space as %20.
            assertEquals("C++ Quiz", state(server, "C%2B%2B%20Quiz").get("appId"));
            // CON is a reserved Windows device name, so creation is refused with 400 and the error
            // message.
            HttpResponse<String> invalid = server.request("POST", "/api/apps/create", Json.stringify(Map.of("name", "CON")));
            assertEquals(400, invalid.statusCode());
            assertEquals("Ungültiger App-Name. Bitte einen gültigen Windows-Ordnernamen verwenden.", ((Map<?, ?>) Json.parse(invalid.body())).get("error"));
            server.post("/api/apps/Zwei/unregister", Map.of());
            assertEquals(2, ((List<?>) server.get("/api/apps")).size());
        }
    }

    @Test
    void previewServesTheWwwFolderAndNothingOutside() throws Exception {
        try (TestServer server = new TestServer()) {
            Path dir = server.project("Vorschau", "var App = {};\n", null);
            Files.createDirectories(dir.resolve("www"));
            Files.writeString(dir.resolve("www/index.html"), "<p>Hallo www</p>");
            Files.writeString(dir.resolve("geheim.txt"), "geheim");
            server.post("/api/apps", Map.of("appId", "Vorschau", "path", dir.toString(), "start", false));
            HttpResponse<String> index = server.request("GET", "/app/Vorschau/www/index.html", null);
            assertEquals(200, index.statusCode());
            assertEquals("<p>Hallo www</p>", index.body());
            // A request for the folder itself serves its index.html.
            assertEquals("<p>Hallo www</p>", server.request("GET", "/app/Vorschau/www/", null).body());
            // The encoded %2e%2e segment is rejected with 400 rather than served or answered with
            // 404.
            HttpResponse<String> outside = server.request("GET", "/app/Vorschau/www/%2e%2e/geheim.txt", null);
            assertEquals(400, outside.statusCode());
            assertEquals("Pfad außerhalb des www-Ordners.", ((Map<?, ?>) Json.parse(outside.body())).get("error"));
            assertEquals(404, server.request("GET", "/app/Vorschau/www/fehlt.html", null).statusCode());
            Files.createDirectories(dir.resolve("dist/www"));
            Files.writeString(dir.resolve("dist/www/index.html"), "<p>gebaut</p>");
            server.post("/api/apps/Vorschau/restart", Map.of());
            assertEquals("<p>gebaut</p>", server.request("GET", "/app/Vorschau/www/index.html", null).body());
        }
    }

    /**
     * onWebHook echoes the request fields and the webhook base URL with status 201 and two
     * headers; onAppEventReceived logs the event type, whether the sender is the root instance,
     * and data.n.
     */
    private static final String HOOK_APP = "var App = {\n"
            + "  onWebHook: function (request) {\n"
            + "    return { status: 201, headers: { 'Content-Type': 'application/json', 'X-Hook': 'ja' }, body: { method: request.method, path: request.path, query: request.query,\n"
            + "      body: request.body, mimeType: request.mimeType, host: request.host, remoteHost: request.remoteHost, base: KnuddelsServer.getWebHookBaseUrl() } };\n"
            + "  },\n"
            + "  onAppEventReceived: function (sender, type, data) {\n"
            + "    KnuddelsServer.getDefaultLogger().info('empfangen ' + type + ' von ' + (sender.isRootInstance() ? 'root' : 'kind') + ': ' + data.n);\n"
            + "  }\n"
            + "};\n";

    @Test
    void webhookAnswersWithTheAppsResponse() throws Exception {
        try (TestServer server = new TestServer()) {
            server.post("/api/apps", Map.of("appId", "Hook", "path", server.project("Hook", HOOK_APP, null).toString(), "start", false));
            // A webhook for a registered but stopped app answers 503.
            HttpResponse<String> stopped = server.request("POST", "/webhook/Hook/zahlung", "{}");
            assertEquals(503, stopped.statusCode());
            server.post("/api/apps/Hook/start", Map.of());
            TestServer.await(() -> "running".equals(state(server, "Hook").get("lifecycleState")), "Hook läuft");
            // The app sees the path after /webhook/Hook/ as "zahlung/neu", the query still
            // percent-encoded ("x=a%20b"), and the body as the raw string.
            HttpResponse<String> answer = server.request("POST", "/webhook/Hook/zahlung/neu?id=7&x=a%20b", "{\"betrag\":5}");
            assertEquals(201, answer.statusCode());
            assertEquals("ja", answer.headers().firstValue("X-Hook").orElse(""));
            assertEquals("application/json", answer.headers().firstValue("Content-Type").orElse(""));
            Map<?, ?> seen = (Map<?, ?>) Json.parse(answer.body());
            assertEquals("POST", seen.get("method"));
            assertEquals("zahlung/neu", seen.get("path"));
            assertEquals("id=7&x=a%20b", seen.get("query"));
            assertEquals("{\"betrag\":5}", seen.get("body"));
            assertEquals("127.0.0.1:" + server.port, seen.get("host"));
            assertEquals("127.0.0.1", seen.get("remoteHost"));
            // The base URL is built from the request host, the app id and a trailing slash.
            assertEquals("http://127.0.0.1:" + server.port + "/webhook/Hook/", seen.get("base"));
        }
    }

    @Test
    void copyChannelIsListedReceivesAnAppEventAndIsDeleted() throws Exception {
        try (TestServer server = new TestServer()) {
            // Registered with start true, so the app starts without a separate start call; it
            // reuses HOOK_APP for its event handler.
            server.post("/api/apps", Map.of("appId", "Kanal", "path", server.project("Kanal", HOOK_APP, null).toString(), "start", true));
            TestServer.await(() -> "running".equals(state(server, "Kanal").get("lifecycleState")), "Kanal läuft");
            // The first copy channel gets id "1"; in the channel list index 0 is the root channel
            // and index 1 the copy.
            assertEquals(Map.of("channelId", "1"), server.post("/api/apps/Kanal/channels", Map.of()));
            TestServer.await(() -> Boolean.TRUE.equals(((Map<?, ?>) channels(server).get(1)).get("running")), "Tochter-Channel läuft");
            assertEquals("/LocalTest /1", ((Map<?, ?>) channels(server).get(1)).get("name"));
            List<?> inState = (List<?>) state(server, "Kanal").get("channels");
            assertEquals(List.of("root", "1"), inState.stream().map(c -> ((Map<?, ?>) c).get("id")).toList());
            assertEquals("1", ((Map<?, ?>) server.get("/api/apps/Kanal/state?channel=1")).get("channelId"));

            // Sends from channel 0 (root) to channel 1 with n = 42, so channel 1 must log
            // "empfangen ping von root: 42" while the root's log stays free of it.
            server.post("/api/apps/Kanal/app-event", Map.of("from", 0, "to", 1, "type", "ping", "data", Map.of("n", 42)));
            TestServer.await(() -> logs(server, "Kanal/logs?after=0&channel=1").contains("empfangen ping von root: 42"), "AppEvent im Tochter-Channel");
            assertFalse(logs(server, "Kanal/logs?after=0").contains("empfangen ping"));

            // Deletion is by list index, leaving only the root channel.
            server.post("/api/apps/Kanal/channels/delete", Map.of("index", 1));
            assertEquals(1, channels(server).size());
            // A second delete of the same index returns an error, and an app event aimed at the
            // deleted channel answers 400.
            HttpResponse<String> again = server.request("POST", "/api/apps/Kanal/channels/delete", Json.stringify(Map.of("index", 1)));
            assertEquals("Tochter-Channel nicht vorhanden.", ((Map<?, ?>) Json.parse(again.body())).get("error"));
            HttpResponse<String> gone = server.request("POST", "/api/apps/Kanal/app-event", Json.stringify(Map.of("from", 0, "to", 1, "type", "ping")));
            assertEquals(400, gone.statusCode());
        }
    }

    private static List<?> channels(TestServer server) {
        try { return (List<?>) server.get("/api/apps/Kanal/channels"); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * path carries the app id, the route and its query, appended after /api/apps/; the result is
     * serialized to JSON so callers can search it as text.
     */
    private static String logs(TestServer server, String path) {
        try { return Json.stringify(server.get("/api/apps/" + path)); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * appId is inserted into the path unchanged, so callers must pass it already percent-encoded.
     */
    private static Map<?, ?> state(TestServer server, String appId) {
        try { return (Map<?, ?>) server.get("/api/apps/" + appId + "/state"); } catch (Exception e) { throw new AssertionError(e); }
    }
}
