/*
 * Tests drive an app script through a local test server's HTTP routes. Each test starts a server
 * and registers the "Jobs" app from the embedded script, then waits until the app reports running.
 * It creates users and sends chat commands, then checks the app's log lines. The script's
 * callbacks log each success, refusal or failure, so outcomes are read from the log route rather
 * than from return values. One test runs a JDK HttpServer on a free local port as the external
 * server.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Knuddel accounting and external server access of an app, through the server's routes. */
class ServerJobsTest {
    /**
     * The result callbacks log "<what> ok", plus response code and body when a response is passed,
     * "<what> abgelehnt: <message>" on onError and "<what> fehlgeschlagen <code>" on onFailure.
     * The konto command logs, in order: balance, daily limit left, total user-to-app, total
     * app-to-user and the bot's balance.
     */
    private static final String APP = """
            var App = {}, log = KnuddelsServer.getDefaultLogger(), bot = KnuddelsServer.getDefaultBotUser();
            function result(what) { return { onSuccess: function (body, r) { log.info(what + ' ok' + (r ? ' ' + r.getResponseCode() + ' ' + body : '')); },
                onError: function (m) { log.info(what + ' abgelehnt: ' + m); }, onFailure: function (body, r) { log.info(what + ' fehlgeschlagen ' + r.getResponseCode()); } }; }
            App.chatCommands = {
                zahle: function (user, params) { user.getKnuddelAccount().use(KnuddelAmount.fromKnuddel(Number(params)), 'Test', result('zahle ' + params)); },
                zurueck: function (user, params) { bot.transferKnuddel(user, KnuddelAmount.fromKnuddel(Number(params)), result('zurueck ' + params)); },
                konto: function (user) {
                    var a = user.getKnuddelAccount();
                    log.info('konto ' + [a.getKnuddelAmount(), a.getMaxKnuddelToApp(), a.getTotalKnuddelAmountUserToApp(), a.getTotalKnuddelAmountAppToUser(), bot.getKnuddelAmount()].map(function (k) { return k.asNumber(); }).join(' '));
                },
                hole: function (user, url) {
                    var access = KnuddelsServer.getExternalServerAccess(), params = result('GET ' + url);
                    log.info('darf ' + url + ' ' + access.canAccessURL(url));
                    access.getURL(url, params);
                },
                sende: function (user, url) { KnuddelsServer.getExternalServerAccess().postURL(url, Object.assign(result('POST'), { data: { a: 'x y' }, headers: { 'X-Test': 'ja' } })); }
            };
            App.onDebtsUpdate = function (amount) { log.info('Schulden ' + amount.getKnuddelCents()); };
            App.onKnuddelPurchaseFailed = function (user, amount, reason) { log.info('Kauf fehlgeschlagen ' + user.getNick() + ' ' + amount + ' ' + reason); };
            App.onPublicEventMessage = function (message) { log.info('Event ' + message.getAuthor().getNick() + ': ' + message.getText() + ' ' + message.getFunctionName()); };
            """;

    @Test
    void userPaysTheAppAndTheBotPaysBackWithTheHooks() throws Exception {
        try (TestServer server = start()) {
            long anna = user(server, "Anna", 50, 20);
            command(server, anna, "zahle", "15");
            command(server, anna, "zurueck", "2.5");
            command(server, anna, "konto", "");
            // Anna pays 15 of 50 and gets 2.5 back, leaving 37.5. Her limit of 20 shows 5 left, so
            // the payback does not restore it. The bot's 1012.5 equals 1000 + 15 - 2.5.
            assertTrue(logs(server).containsAll(List.of("zahle 15 ok", "Anna -> AppBot: 15.0 Knuddel", "zurueck 2.5 ok", "konto 37.5 5 15 2.5 1012.5")), logs(server).toString());

            // 12.5 Knuddel reaches onDebtsUpdate as 1250 cents.
            server.post("/api/apps/Jobs/debts", Map.of("knuddelAmount", 12.5));
            server.post("/api/apps/Jobs/purchase-failed", Map.of("userId", anna, "amount", 30, "reason", "abgebrochen"));
            server.post("/api/apps/Jobs/public-event", Map.of("userId", anna, "text", "Hallo Event", "functionName", "spiel"));
            assertTrue(logs(server).containsAll(List.of("Schulden 1250", "Kauf fehlgeschlagen Anna 30 abgebrochen", "Event Anna: Hallo Event spiel")), logs(server).toString());
            // A body without knuddelAmount is answered with status 400.
            assertEquals(400, server.request("POST", "/api/apps/Jobs/debts", "{}").statusCode());
        }
    }

    @Test
    void transfersBeyondBalanceDailyLimitOrBotAreRefused() throws Exception {
        try (TestServer server = start()) {
            // Anna is bounded by her daily limit of 20, and Ben by his balance of 2, since his
            // limit is 100.
            long anna = user(server, "Anna", 50, 20), ben = user(server, "Ben", 2, 100);
            command(server, anna, "zahle", "15");
            // After paying 15, Anna has only 5 of her limit left, so 6 is refused although her
            // balance is 35.
            command(server, anna, "zahle", "6");
            command(server, ben, "zahle", "3");
            // The bot holds 1015 at this point, so 5000 is refused.
            command(server, anna, "zurueck", "5000");
            // Saving a user with the values the user list shows keeps the daily limit and what is left of it.
            Map<String, Object> shown = new HashMap<>();
            // Copies every field of Anna's row in the user list into the map that is saved back.
            for (Object user : (List<?>) server.get("/api/apps/Jobs/users")) if (((Map<?, ?>) user).get("id").equals(anna)) ((Map<?, ?>) user).forEach((key, value) -> shown.put((String) key, value));
            shown.put("userId", anna);
            server.post("/api/apps/Jobs/users/configure", shown);
            // The expected "konto 35 5 15 0 1015" shows that saving kept the remaining limit at 5
            // instead of resetting it to 20.
            command(server, anna, "konto", "");
            // The limit left reported for Ben is 2, his balance, not his limit of 100.
            command(server, ben, "konto", "");
            List<String> logs = logs(server);
            assertTrue(logs.containsAll(List.of("zahle 6 abgelehnt: Der User hat nicht genug Knuddel für die App frei.", "zahle 3 abgelehnt: Der User hat nicht genug Knuddel für die App frei.",
                    "zurueck 5000 abgelehnt: Der Bot hat nicht genug Knuddel.", "konto 35 5 15 0 1015", "konto 2 2 0 0 1015")), logs.toString());
        }
    }

    @Test
    void appCallsAnExternalServerAndGetsItsAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer external = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        external.createContext("/", exchange -> {
            // Echoes the method, the body and the X-Test header, so the app's log line shows
            // exactly what it sent.
            String answer = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " " + exchange.getRequestHeaders().getFirst("X-Test");
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // Only the path /fehlt answers 404, which sends the app into onFailure.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fehlt") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        external.start();
        String base = "http://127.0.0.1:" + external.getAddress().getPort();
        try (TestServer server = start()) {
            long anna = user(server, "Anna", 50, 20);
            command(server, anna, "hole", base + "/daten");
            command(server, anna, "sende", base + "/daten");
            command(server, anna, "hole", base + "/fehlt");
            // A GET has an empty body and no header, giving "GET  null" with two spaces. The POST
            // data arrives form-encoded as a=x+y. The check polls because the answers are logged
            // after the command returns.
            TestServer.await(() -> logs(server).containsAll(List.of("GET " + base + "/daten ok 200 GET  null", "POST ok 200 POST a=x+y ja", "GET " + base + "/fehlt fehlgeschlagen 404")), "Antworten des externen Servers");
            assertTrue(logs(server).contains("darf " + base + "/daten true"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            external.stop(0);
        }
    }

    @Test
    void urlsWithoutHttpOrHostAreRefused() throws Exception {
        try (TestServer server = start()) {
            long anna = user(server, "Anna", 50, 20);
            List<String> refused = List.of("file:///etc/passwd", "ftp://127.0.0.1/x", "http:///ohne-host");
            for (String url : refused) command(server, anna, "hole", url);
            // Every refused URL must log canAccessURL as false and reach onFailure with code 0.
            TestServer.await(() -> refused.stream().allMatch(url -> logs(server).containsAll(List.of("darf " + url + " false", "GET " + url + " fehlgeschlagen 0"))), "Ablehnungen");
        }
    }

    private static TestServer start() throws Exception {
        TestServer server = new TestServer();
        // Writes the script as a project named Jobs and registers it under the appId Jobs.
        server.post("/api/apps", Map.of("appId", "Jobs", "path", server.project("Jobs", APP, null).toString()));
        // Polls the state route until lifecycleState is "running". Checked exceptions are wrapped
        // as AssertionError because the lambda cannot throw them.
        TestServer.await(() -> {
            try { return "running".equals(((Map<?, ?>) server.get("/api/apps/Jobs/state")).get("lifecycleState")); } catch (Exception e) { throw new AssertionError(e); }
        }, "Jobs läuft");
        return server;
    }

    private static long user(TestServer server, String nick, double knuddel, double dailyLimit) throws Exception {
        // Returns the new user's id, read through Number so any numeric JSON type converts to
        // long.
        return ((Number) ((Map<?, ?>) server.post("/api/apps/Jobs/users", Map.of("nick", nick, "knuddelAmount", knuddel, "maxKnuddelToApp", dailyLimit))).get("userId")).longValue();
    }

    private static void command(TestServer server, long user, String command, String params) throws Exception {
        // Fails the test unless the server answers exactly {handled: true}.
        assertEquals(Map.of("handled", true), server.post("/api/apps/Jobs/command", Map.of("userId", user, "command", command, "params", params)));
    }

    private static List<String> logs(TestServer server) {
        // after=0 fetches all log lines from the start, so each call sees the full history.
        try { return ((List<?>) server.get("/api/apps/Jobs/logs?after=0")).stream().map(line -> (String) ((Map<?, ?>) line).get("text")).toList(); } catch (Exception e) { throw new AssertionError(e); }
    }
}
