/*
 * Drives one app's simulated chat through the /api/apps/ID/ routes, the page server under /content
 * and a WebSocket endpoint on the port after the HTTP one. start writes MAIN and www/index.html,
 * registers the app with start true and hands back the server only once the app runs. MAIN's hooks
 * give each test predictable reactions: a join refused by nick, echo replies, a popup from the
 * spiel command, a pong carrying the JSON length of the received data, and an app-request answer
 * built from its inputs. The helpers read users, sessions, chat, logs and state back through the
 * routes. Socket queues received frames and close codes so the test can wait on them.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;

/** The simulated chat through k0055's /api/apps/ID/... routes, AppContent under /content and DirectConnection over WebSocketHub. */
class ChatRoutesTest {
    /**
     * Shared by every test. The pong's length is the length of JSON.stringify(data):
     * {"text":"hallo"} gives 16, and a string of n characters gives n + 2 for the quotes.
     */
    private static final String MAIN = """
            var App = {};
            App.mayJoinChannel = function (user) { return user.getNick() === 'Gesperrt' ? { denied: true, message: 'Kein Zutritt.' } : true; };
            App.onUserJoined = function (user) { KnuddelsServer.getDefaultBotUser().sendPublicMessage('Hallo ' + user.getNick()); };
            App.onPublicMessage = function (message) { message.sendReply('Echo ' + message.getText()); };
            App.onPrivateMessage = function (message) { message.sendReply('Privat ' + message.getText()); };
            App.onDeveloperCommand = function (user, command) { KnuddelsServer.getDefaultLogger().info('dev:' + command); };
            App.chatCommands = { spiel: function (user, params) { user.sendAppContent(AppContent.popupContent(new HTMLFile('index.html'), 400, 300)); } };
            App.globalApps = { liste: { title: 'Liste', htmlFile: 'index.html', width: 300, height: 200 } };
            App.onEventReceived = function (user, type, data, session) { session.sendEvent('pong', { from: user.getNick(), length: JSON.stringify(data).length }); };
            App.onAppRequestReceived = function (user, id, data) { return { id: id, nick: user.getNick(), data: data }; };
            """;

    @Test
    void usersJoinTalkAndRunCommands() throws Exception {
        // start asserts a running app, so a start failure stops the test here with lastError as
        // the message.
        try (TestServer server = start("Demo", null)) {
            String api = "/api/apps/Demo/";
            // Anna gets every optional attribute, Ben only some and Gesperrt none, so the create
            // route must accept partial bodies.
            long anna = userId(server.post(api + "users", Map.of("nick", "Anna", "age", 25, "gender", "Female", "status", "Family", "clientType", "Web")));
            long ben = userId(server.post(api + "users", Map.of("nick", "Ben", "age", 30, "gender", "Male")));
            long locked = userId(server.post(api + "users", Map.of("nick", "Gesperrt")));
            // Setting channelModerator also changes channelTalkPermission to Moderator, as the
            // next checks show.
            server.post(api + "users/configure", Map.of("userId", ben, "channelModerator", true, "knuddelAmount", 5));
            Map<?, ?> benJson = user(server, ben);
            assertEquals(true, benJson.get("channelModerator"));
            assertEquals("Moderator", benJson.get("channelTalkPermission"));
            assertEquals(5.0, ((Number) benJson.get("knuddelAmount")).doubleValue());
            // Anna was never configured, and her knuddel amount reads 100.
            assertEquals(100.0, ((Number) user(server, anna).get("knuddelAmount")).doubleValue());

            assertEquals(Map.of("joined", true), server.post(api + "join", Map.of("userId", anna)));
            assertEquals(Map.of("joined", true), server.post(api + "join", Map.of("userId", ben)));
            // The refused join returns joined false with a message ending in the hook's text, and
            // the user stays outside the channel.
            Map<?, ?> refused = (Map<?, ?>) server.post(api + "join", Map.of("userId", locked));
            assertEquals(false, refused.get("joined"));
            assertTrue(String.valueOf(refused.get("message")).endsWith("nicht betreten: Kein Zutritt."), String.valueOf(refused));
            assertEquals(false, user(server, locked).get("inChannel"));

            server.post(api + "message", Map.of("userId", anna, "kind", "public", "text", "Hallo"));
            server.post(api + "message", Map.of("userId", ben, "kind", "private", "text", "geheim"));
            server.post(api + "message", Map.of("userId", ben, "kind", "action", "text", "winkt"));
            // Each viewer sees a different slice of the same chat. Anna sees public and action
            // lines but not Ben's private message. Ben sees his private message and the bot's
            // private reply.
            String annaSees = chatTexts(server, 0, anna), benSees = chatTexts(server, 0, ben);
            assertTrue(annaSees.contains("AppBot: Hallo Anna|") && annaSees.contains("Anna: Hallo|AppBot: Echo Hallo|") && annaSees.contains("Ben: winkt|"), annaSees);
            assertFalse(annaSees.contains("geheim"), annaSees);
            assertTrue(benSees.contains("Ben: geheim|AppBot: Privat geheim|"), benSees);
            // viewer=0 returns every line, and after is exclusive: asking after the last id yields
            // an empty list.
            List<?> all = (List<?>) server.get(api + "chat?after=0&viewer=0");
            long last = ((Number) ((Map<?, ?>) all.get(all.size() - 1)).get("id")).longValue();
            assertEquals(List.of(), server.get(api + "chat?after=" + last + "&viewer=0"));

            // spiel opens a content session. An unknown command is reported as not handled.
            assertEquals(Map.of("handled", true), server.post(api + "command", Map.of("userId", anna, "command", "spiel", "params", "los")));
            assertEquals(Map.of("handled", false), server.post(api + "command", Map.of("userId", anna, "command", "gibtsnicht")));
            // Reading after the earlier last id shows that the command itself is written to the
            // chat with its parameters.
            assertTrue(chatTexts(server, last, anna).contains("Anna: /spiel los|"));
            Map<?, ?> session = (Map<?, ?>) ((List<?>) server.get(api + "sessions")).get(0);
            assertEquals("Popup", session.get("mode"));
            assertEquals(anna, ((Number) session.get("userId")).longValue());
            // The popup width from MAIN, 400, comes back as a Long.
            assertEquals(400L, session.get("width"));

            // 2W6 means two dice with six sides each, so the sum must lie between 2 and 12.
            Map<?, ?> dice = (Map<?, ?>) server.post(api + "slash", Map.of("userId", anna, "command", "/dice 2W6"));
            long sum = ((Number) ((Map<?, ?>) dice.get("dice")).get("sum")).longValue();
            assertTrue(Boolean.TRUE.equals(dice.get("executed")) && sum >= 2 && sum <= 12, String.valueOf(dice));
            // A malformed dice expression returns an error field rather than an HTTP failure.
            assertNotNull(((Map<?, ?>) server.post(api + "slash", Map.of("userId", anna, "command", "/dice 2X6"))).get("error"));
            // /dev is marked as a developer command and reaches onDeveloperCommand, just like the
            // developer-command route, so both log lines must appear.
            assertEquals(true, ((Map<?, ?>) server.post(api + "slash", Map.of("userId", anna, "command", "/dev neu"))).get("developerCommand"));
            server.post(api + "developer-command", Map.of("userId", 1, "command", "reset"));
            String logs = logs(server, "Demo");
            assertTrue(logs.contains("dev:neu") && logs.contains("dev:reset"), logs);

            server.post(api + "leave", Map.of("userId", anna));
            assertEquals(false, user(server, anna).get("inChannel"));
            server.post(api + "users/remove", Map.of("userId", ben));
            // Removing Ben leaves three users listed.
            assertEquals(3, ((List<?>) server.get(api + "users")).size());
            // Removing user 1 and configuring an unknown user 99 are both rejected with 400.
            assertEquals(400, server.request("POST", api + "users/remove", Json.stringify(Map.of("userId", 1))).statusCode());
            assertEquals(400, server.request("POST", api + "users/configure", Json.stringify(Map.of("userId", 99))).statusCode());
        }
    }

    @Test
    void contentSessionsServeTheirFilesAndCarryEvents() throws Exception {
        try (TestServer server = start("Inhalt", null)) {
            String api = "/api/apps/Inhalt/";
            long anna = userId(server.post(api + "users", Map.of("nick", "Anna")));
            // The session id comes from the popup that spiel opens.
            String session = open(server, "Inhalt", anna);
            HttpResponse<String> page = server.request("GET", "/content/Inhalt/" + session + "/index.html", null);
            assertEquals(200, page.statusCode());
            // The served page gets a script carrying the session data injected after <head>, and
            // client-api.js is loaded before the title.
            assertTrue(page.body().contains("<head><script>window.__knuddelsContent=") && page.body().contains("\"sessionId\":\"" + session + "\"")
                    && page.body().contains("<script src=\"/client-api.js\"></script><title>"), page.body());
            assertTrue(server.request("GET", "/client-api.js", null).body().contains("sendEvent"));
            assertTrue(server.request("GET", "/chat.html?app=Inhalt", null).body().contains("Knuddels-Chat"));
            // A path that climbs out of the content folder with .. is rejected with 400.
            assertEquals(400, server.request("GET", "/content/Inhalt/" + session + "/../main.js", null).statusCode());

            server.post(api + "events", Map.of("sessionId", session, "type", "ping", "data", Map.of("text", "hallo")));
            List<?> events = (List<?>) server.get(api + "events?session=" + session + "&after=0");
            // Event seq numbers start at 1, and reading after=1 returns nothing more.
            assertEquals(Map.of("seq", 1L, "type", "pong", "data", Map.of("from", "Anna", "length", 16L)), events.get(0));
            assertEquals(List.of(), server.get(api + "events?session=" + session + "&after=1"));
            // A 10,000-character data string goes over the standard connection's limit. It is
            // rejected with 400, and the rejection is also written to the log.
            HttpResponse<String> big = server.request("POST", api + "events", Json.stringify(Map.of("sessionId", session, "type", "big", "data", "x".repeat(10_000))));
            assertEquals(400, big.statusCode());
            assertTrue(big.body().contains("10.000 Zeichen"), big.body());
            assertTrue(logs(server, "Inhalt").contains("Client-Event abgelehnt: Standardverbindung"));
            // The type "*" is not accepted as an event type.
            assertEquals(400, server.request("POST", api + "events", Json.stringify(Map.of("sessionId", session, "type", "*"))).statusCode());
            // app-request returns the hook's result directly. The number 1 in data comes back as
            // 1L.
            assertEquals(Map.of("id", "r1", "nick", "Anna", "data", Map.of("a", 1L)), server.post(api + "app-request", Map.of("sessionId", session, "requestId", "r1", "data", Map.of("a", 1))));

            List<?> globalApps = (List<?>) server.get(api + "global-apps");
            assertEquals("liste", ((Map<?, ?>) globalApps.get(0)).get("id"));
            String global = (String) ((Map<?, ?>) server.post(api + "open-global-app", Map.of("globalAppId", "liste", "userId", anna))).get("sessionId");
            assertEquals("GlobalApp", sessionJson(server, "Inhalt", global).get("mode"));
            // An unknown global app id yields an empty sessionId instead of an error status.
            assertEquals("", ((Map<?, ?>) server.post(api + "open-global-app", Map.of("globalAppId", "fehlt", "userId", anna))).get("sessionId"));

            server.post(api + "close-content", Map.of("sessionId", session));
            // A closed session stays listed with open false. Events to it are then refused with
            // 400.
            assertEquals(false, sessionJson(server, "Inhalt", session).get("open"));
            HttpResponse<String> closed = server.request("POST", api + "events", Json.stringify(Map.of("sessionId", session, "type", "ping")));
            assertEquals(400, closed.statusCode());
            assertTrue(closed.body().contains("nicht geöffnet"));

            // Creating a channel returns id "1", and the list then holds two channels.
            assertEquals("1", ((Map<?, ?>) server.post(api + "channels", Map.of())).get("channelId"));
            assertEquals(2, ((List<?>) server.get(api + "channels")).size());
            assertTrue(chatTexts(server, "Inhalt", "channel=1&after=0&viewer=0").contains("/LocalTest /1"));
            Map<?, ?> state = (Map<?, ?>) server.get(api + "state?channel=1");
            assertEquals("1", state.get("channelId"));
            // Without the directConnection setting the state reports direct connections as
            // unavailable.
            assertEquals(false, state.get("directConnectionAvailable"));
        }
    }

    @Test
    void directConnectionCarriesEventsBothWaysUpToOneMebibyte() throws Exception {
        // The app config enables DirectConnection, which the state route confirms below.
        try (TestServer server = start("Direkt", "directConnection=knuddelsDE\n")) {
            String api = "/api/apps/Direkt/";
            long anna = userId(server.post(api + "users", Map.of("nick", "Anna")));
            String session = open(server, "Direkt", anna);
            assertEquals(true, ((Map<?, ?>) server.get(api + "state")).get("directConnectionAvailable"));
            // Socket.open connects to the endpoint with the app and session in the query.
            Socket socket = Socket.open(server, "app=Direkt&session=" + session);
            TestServer.await(() -> Boolean.TRUE.equals(sessionJson(server, "Direkt", session).get("directConnected")), "verbunden");
            assertTrue(logs(server, "Direkt").contains("DirectConnection verbunden: " + session));

            socket.send(Json.stringify(Map.of("type", "big", "data", "ä".repeat(20_000))));
            // 20,000 "ä" plus the two JSON quotes give a length of 20,002. The pong returns over
            // the socket and is not queued for the events route.
            assertEquals(Map.of("type", "pong", "data", Map.of("from", "Anna", "length", 20_002L)), Json.parse(socket.next()));
            assertEquals(List.of(), server.get(api + "events?session=" + session + "&after=0"));
            // In UTF-8 each "ä" takes two bytes, so 524,288 of them make 1 MiB before the JSON
            // wrapping is added. The answer is an error frame, and the connection stays open for
            // the next send.
            socket.send(Json.stringify(Map.of("type", "huge", "data", "ä".repeat(524_288))));
            String frame = socket.next();
            assertTrue(frame.contains("\"error\"") && frame.contains("1 MiB"), frame);
            // A frame without a type gets an error frame about the event type.
            socket.send(Json.stringify(Map.of("data", 1)));
            frame = socket.next();
            assertTrue(frame.contains("\"error\"") && frame.contains("Event-Typ"), frame);

            // Switching DirectConnection off closes the open socket with code 1000 and makes new
            // connections close with 1008. Events over the HTTP route then work again.
            server.post(api + "direct-connection", Map.of("enabled", false));
            assertEquals(1000, socket.closed());
            TestServer.await(() -> logs(server, "Direkt").contains("DirectConnection getrennt: " + session), "getrennt");
            assertEquals(1008, Socket.open(server, "app=Direkt&session=" + session).closed());
            server.post(api + "events", Map.of("sessionId", session, "type", "ping", "data", 1));
            assertEquals("pong", ((Map<?, ?>) ((List<?>) server.get(api + "events?session=" + session + "&after=0")).get(0)).get("type"));

            server.post(api + "direct-connection", Map.of("enabled", true));
            Socket again = Socket.open(server, "app=Direkt&session=" + session);
            // A split count of 3 means "DirectConnection verbunden" now appears twice in the log.
            TestServer.await(() -> logs(server, "Direkt").split("DirectConnection verbunden").length == 3, "neu verbunden");
            again.send(Json.stringify(Map.of("type", "ping", "data", 1)));
            assertEquals("pong", ((Map<?, ?>) Json.parse(again.next())).get("type"));
            // A missing or unknown session is refused with close code 1008.
            assertEquals(1008, Socket.open(server, "app=Direkt").closed());
            assertEquals(1008, Socket.open(server, "app=Direkt&session=unbekannt").closed());
            // Closing the content session also closes its socket, with code 1000.
            server.post(api + "close-content", Map.of("sessionId", session));
            assertEquals(1000, again.closed());
        }
    }

    /**
     * Every test gets a new server with the same MAIN and the same www/index.html. Only the app id
     * and config differ.
     */
    private static TestServer start(String appId, String appConfig) throws Exception {
        TestServer server = new TestServer();
        Path dir = server.project(appId, MAIN, appConfig);
        Files.createDirectories(dir.resolve("www"));
        Files.writeString(dir.resolve("www/index.html"), "<!DOCTYPE html><html><head><title>Inhalt</title></head><body>Inhalt</body></html>");
        server.post("/api/apps", Map.of("appId", appId, "path", dir.toString(), "start", true));
        // Waits until the app has left both starting and stopped. The next line then requires
        // running and shows lastError otherwise.
        TestServer.await(() -> !"starting".equals(state(server, appId).get("lifecycleState")) && !"stopped".equals(state(server, appId).get("lifecycleState")), "Start");
        assertEquals("running", state(server, appId).get("lifecycleState"), String.valueOf(state(server, appId).get("lastError")));
        return server;
    }

    /**
     * Runs spiel and takes the first listed session, so it relies on no session having been opened
     * before.
     */
    private static String open(TestServer server, String appId, long userId) throws Exception {
        server.post("/api/apps/" + appId + "/command", Map.of("userId", userId, "command", "spiel"));
        return (String) ((Map<?, ?>) ((List<?>) server.get("/api/apps/" + appId + "/sessions")).get(0)).get("id");
    }

    private static long userId(Object answer) { return ((Number) ((Map<?, ?>) answer).get("userId")).longValue(); }

    /**
     * Always reads the Demo app's user list, so it works only for the test that starts Demo.
     */
    private static Map<?, ?> user(TestServer server, long id) throws Exception {
        for (Object user : (List<?>) server.get("/api/apps/Demo/users")) if (((Number) ((Map<?, ?>) user).get("id")).longValue() == id) return (Map<?, ?>) user;
        throw new AssertionError("Kein User #" + id);
    }

    /**
     * Fails with an AssertionError when no session has the id.
     */
    private static Map<?, ?> sessionJson(TestServer server, String appId, String id) {
        try {
            for (Object session : (List<?>) server.get("/api/apps/" + appId + "/sessions")) if (id.equals(((Map<?, ?>) session).get("id"))) return (Map<?, ?>) session;
        } catch (Exception e) { throw new AssertionError(e); }
        throw new AssertionError("Keine Session " + id);
    }

    /**
     * Shorthand for the Demo app with after and viewer parameters.
     */
    private static String chatTexts(TestServer server, long after, long viewer) throws Exception {
        return chatTexts(server, "Demo", "after=" + after + "&viewer=" + viewer);
    }

    /**
     * Joins the lines as "nick: text|". Because every line ends with a bar, checks can match
     * consecutive lines with contains.
     */
    private static String chatTexts(TestServer server, String appId, String query) throws Exception {
        StringBuilder out = new StringBuilder();
        for (Object line : (List<?>) server.get("/api/apps/" + appId + "/chat?" + query)) out.append(((Map<?, ?>) line).get("nick")).append(": ").append(((Map<?, ?>) line).get("text")).append('|');
        return out.toString();
    }

    /**
     * Returns the whole log list as JSON text, so contains and split find text inside any entry.
     */
    private static String logs(TestServer server, String appId) {
        try { return Json.stringify(server.get("/api/apps/" + appId + "/logs?after=0")); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static Map<?, ?> state(TestServer server, String appId) {
        try { return (Map<?, ?>) server.get("/api/apps/" + appId + "/state"); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** A DirectConnection client as a content page opens it; frames and the close code are kept for the test. */
    private static final class Socket extends WebSocketClient {
        /**
         * Text frames in arrival order, filled on the client's own thread and read by next.
         */
        private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        /**
         * Holds the code of each close, whether the client or the server ended the connection.
         */
        private final BlockingQueue<Integer> close = new LinkedBlockingQueue<>();

        private Socket(URI uri) { super(uri); }

        static Socket open(TestServer server, String query) throws Exception {
            // The WebSocket endpoint listens on the HTTP port plus one.
            Socket socket = new Socket(URI.create("ws://127.0.0.1:" + (server.port + 1) + "/ws?" + query));
            // The result of connectBlocking is not checked. A refused session shows up later as
            // the code returned by closed.
            socket.connectBlocking(10, TimeUnit.SECONDS);
            return socket;
        }

        String next() throws InterruptedException {
            // Waits up to 20 s, then fails with a message instead of returning null.
            String frame = frames.poll(20, TimeUnit.SECONDS);
            assertNotNull(frame, "Kein Frame empfangen.");
            return frame;
        }

        int closed() throws InterruptedException {
            // Waits up to 20 s for the close code, so a connection that never closes fails the
            // test.
            Integer code = close.poll(20, TimeUnit.SECONDS);
            assertNotNull(code, "Verbindung nicht geschlossen.");
            return code;
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onMessage(String message) { frames.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) { close.add(code); }
        /**
         * Errors are dropped. A failure then shows as a missing frame or close code when next or
         * closed times out.
         */
        @Override public void onError(Exception error) { }
    }
}
