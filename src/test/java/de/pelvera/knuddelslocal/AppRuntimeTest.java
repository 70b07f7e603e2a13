/*
 * Runs user apps in the server's JavaScript runtime and observes them only through HTTP routes:
 * state, logs?after=0 and chat?after=0. Start, timers, restart and hot reload happen
 * asynchronously, so checks on them poll with TestServer.await. The tests cover every project
 * template, a hand-written app that uses require, hooks, commands, timers and persistence across
 * restart and reload, and three apps whose start must end in the error state. One test calls the
 * completion catalogue directly without a server.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** UserApps in Rhino through the server's routes: the API scripts, hooks, commands, timers, require, persistence, reload and errors. */
class AppRuntimeTest {
    /**
     * The app the second test checks piece by piece. require stores the last expression of
     * lib/greet.js in lib ('geladen') and also makes greet callable. addNumber's result feeds the
     * timer log, which reads "Timer nach Start 1" and then 2 after a restart. mayShowPublicMessage
     * hides any message whose text is exactly 'geheim'.
     */
    private static final String OWN_APP = """
            var lib = require('lib/greet.js');
            var App = {};
            App.chatCommands = { Hallo: function (user, params) { KnuddelsServer.getDefaultBotUser().sendPublicMessage(greet(user.getNick()) + ' ' + params); } };
            App.onAppStart = function () {
                var starts = KnuddelsServer.getPersistence().addNumber('starts', 1);
                setTimeout(function () { KnuddelsServer.getDefaultLogger().info('Timer nach Start ' + starts); }, 20);
            };
            App.onUserJoined = function (user) { user.getPersistence().setObject('joined', {nick: user.getNick(), age: user.getAge()}); };
            App.mayShowPublicMessage = function (message) { return message.getText() !== 'geheim'; };
            App.onPublicMessage = function (message) { message.sendReply('Echo ' + message.getText() + ' von ' + message.getAuthor().getNick() + ' ' + lib); };
            """;

    @Test
    void templatesStartAndGreetJoiningUsers() throws Exception {
        try (TestServer server = new TestServer()) {
            // Loops over every template, so a newly added template is tested without changes here.
            for (ProjectCreator.Template template : ProjectCreator.Template.values()) {
                Path project = ProjectCreator.create(Workspaces.ensureWorkspace(), "Vorlage " + template, template);
                // The app id drops the space that the project name contains.
                String id = "Vorlage" + template;
                server.post("/api/apps", Map.of("appId", id, "path", project.toString()));
                awaitState(server, id, "running");
                assertTrue(logs(server, id).containsAll(List.of("UserApp gestartet", "App vollständig gestartet.")));
                // Templates declare no chat commands, and each greets a joining user with a
                // private bot message.
                assertEquals(List.of(), state(server, id).get("commands"));
                assertEquals(Map.of("joined", true), server.post("/api/apps/" + id + "/join", Map.of("userId", 1)));
                assertTrue(chat(server, id).contains("private AppBot: Willkommen!"));
            }
        }
    }

    @Test
    void ownAppRunsHooksCommandsTimersRequireAndKeepsItsData() throws Exception {
        try (TestServer server = new TestServer()) {
            // The appBotNick line makes bot lines carry the nick Robo, as the chat check below
            // expects.
            Path project = server.project("Eigen", OWN_APP, "appBotNick=Robo\n");
            Files.createDirectories(project.resolve("lib"));
            Files.writeString(project.resolve("lib/greet.js"), "function greet(nick) { return 'Hallo ' + nick + '!'; }\n'geladen';\n");
            server.post("/api/apps", Map.of("appId", "Eigen", "path", project.toString()));
            awaitState(server, "Eigen", "running");
            Map<?, ?> state = state(server, "Eigen");
            assertEquals(List.of("Hallo"), state.get("commands"));
            // Exactly one require, the one in main.js, ran during start.
            assertEquals(1L, ((Number) state.get("requiredFilesDuringStart")).longValue());
            assertTrue(logs(server, "Eigen").contains("App vollständig gestartet."));
            // The timer fires 20 ms after onAppStart, possibly after the state is already running,
            // so the test waits for its log line.
            TestServer.await(() -> logs(server, "Eigen").contains("Timer nach Start 1"), "Timer");
            Map<?, ?> conformance = (Map<?, ?>) server.get("/api/apps/Eigen/conformance");
            // The missing list is the failure message, and more than 100 checked items are
            // required.
            assertEquals(true, conformance.get("ok"), String.valueOf(conformance.get("missing")));
            assertTrue(((Number) conformance.get("checked")).intValue() > 100);

            long anna = ((Number) ((Map<?, ?>) server.post("/api/apps/Eigen/users", Map.of("nick", "Anna", "age", 22))).get("userId")).longValue();
            server.post("/api/apps/Eigen/join", Map.of("userId", anna));
            server.post("/api/apps/Eigen/message", Map.of("userId", anna, "text", "Hi"));
            server.post("/api/apps/Eigen/message", Map.of("userId", anna, "text", "geheim"));
            // Lowercase "hallo" reaches the command declared as Hallo. A command that does not
            // exist reports handled false instead of failing.
            assertEquals(Map.of("handled", true), server.post("/api/apps/Eigen/command", Map.of("userId", anna, "command", "hallo", "params", "Welt")));
            assertEquals(Map.of("handled", false), server.post("/api/apps/Eigen/command", Map.of("userId", anna, "command", "fehlt")));
            List<String> lines = chat(server, "Eigen");
            // The echo ends with "geladen", the value that require returned. The command line goes
            // through greet from the required file.
            assertTrue(lines.containsAll(List.of("public Anna: Hi", "bot Robo: Echo Hi von Anna geladen", "bot Robo: Hallo Anna! Welt")), lines.toString());
            // 'geheim' is blocked by mayShowPublicMessage, so neither the message nor an echo of
            // it appears.
            assertTrue(lines.stream().noneMatch(line -> line.contains("geheim")));

            // A restart reads the stored data again; editing main.js reloads it.
            server.post("/api/apps/Eigen/restart", Map.of());
            // Counter 2 after the restart shows that the app's persistence survived it.
            TestServer.await(() -> logs(server, "Eigen").contains("Timer nach Start 2"), "Neustart mit gespeichertem Zähler");
            // Walks persistence.users.<userId>.objects.joined. The age comes back as 22L, the Long
            // the JSON layer yields for whole numbers.
            assertEquals(Map.of("nick", "Anna", "age", 22L), ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) state(server, "Eigen").get("persistence")).get("users")).get(String.valueOf(anna))).get("objects")).get("joined"));
            Files.writeString(project.resolve("main.js"), OWN_APP + "App.chatCommands.neu = function () {};\n");
            // Moving the modification time 5 s ahead makes the edit differ in time from the loaded
            // file even if the write lands within the same clock tick.
            Files.setLastModifiedTime(project.resolve("main.js"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
            // The reload is detected when the command list becomes Hallo followed by the added
            // neu.
            TestServer.await(() -> List.of("Hallo", "neu").equals(state(server, "Eigen").get("commands")), "Hot Reload");
            assertTrue(logs(server, "Eigen").contains("main.js geändert – Hot Reload."));
        }
    }

    @Test
    void syntaxErrorsImportCyclesAndEndlessLoopsEndInAnError() throws Exception {
        // The start limit must be set before the TestServer is created. The finally block clears
        // it so other tests run with the default.
        System.setProperty("kdt.javascript.startLimitMs", "800");
        try (TestServer server = new TestServer()) {
            // main.js requires a.js, a.js requires ./b.js and b.js requires a.js again. The cycle
            // is detected even though the two paths are written differently.
            Path cycle = server.project("Zyklus", "var App = {};\nrequire('a.js');\n", null);
            Files.writeString(cycle.resolve("a.js"), "require('./b.js');\n");
            Files.writeString(cycle.resolve("b.js"), "require('a.js');\n");
            // An empty script marks Zyklus, whose project was already built above.
            Map<String, String> apps = Map.of("Syntax", "var App = {;\n", "Zyklus", "", "Schleife", "var App = {};\nApp.onAppStart = function () { while (true) {} };\n");
            for (Map.Entry<String, String> app : apps.entrySet()) {
                Path path = app.getValue().isEmpty() ? cycle : server.project(app.getKey(), app.getValue(), null);
                server.post("/api/apps", Map.of("appId", app.getKey(), "path", path.toString()));
            }
            for (String id : apps.keySet()) awaitState(server, id, "error");
            assertTrue(((String) state(server, "Syntax").get("lastError")).contains("Syntax/main.js:1"));
            assertTrue(((String) state(server, "Zyklus").get("lastError")).startsWith("Zyklischer Modulimport: "));
            // The endless loop in onAppStart is cut off after the 800 ms set above, and the
            // message names that limit.
            assertTrue(((String) state(server, "Schleife").get("lastError")).startsWith("JavaScript-Ausführung nach 800 ms abgebrochen (Zeitlimit)."));
        } finally {
            System.clearProperty("kdt.javascript.startLimitMs");
        }
    }

    @Test
    void completionsOfferTheCatalogue() {
        // Cursor 15 is the length of "KnuddelsServer.", so completion starts right after the dot.
        List<String> server = ApiCompletions.complete("KnuddelsServer.", 15, "main.js").stream().map(ApiCompletions.Entry::name).toList();
        assertTrue(server.containsAll(List.of("getDefaultBotUser", "getPersistence", "getUser", "getAppAccess")), server.toString());
        String chained = "KnuddelsServer.getChannel().getO";
        // For a chain, the completer follows getChannel() to its result and filters that by the
        // prefix getO. Exactly one signature remains.
        assertEquals(List.of("getOnlineUsers()"), ApiCompletions.complete(chained, chained.length(), "main.js").stream().map(ApiCompletions.Entry::signature).toList());
    }

    private static void awaitState(TestServer server, String id, String lifecycle) throws InterruptedException {
        // The state helper's failures become AssertionErrors, so this condition can run inside
        // TestServer.await.
        TestServer.await(() -> lifecycle.equals(state(server, id).get("lifecycleState")), id + " " + lifecycle);
    }

    private static Map<?, ?> state(TestServer server, String id) {
        // The checked exception is wrapped so this helper fits in lambdas.
        try { return (Map<?, ?>) server.get("/api/apps/" + id + "/state"); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static List<String> logs(TestServer server, String id) {
        // Returns only the text of each log entry, starting from the beginning of the log.
        try { return ((List<?>) server.get("/api/apps/" + id + "/logs?after=0")).stream().map(line -> (String) ((Map<?, ?>) line).get("text")).toList(); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static List<String> chat(TestServer server, String id) throws Exception {
        // Formats each line as "kind nick: text", for example "public Anna: Hi" or "bot Robo:
        // ...".
        return ((List<?>) server.get("/api/apps/" + id + "/chat?after=0")).stream().map(line -> (Map<?, ?>) line).map(line -> line.get("kind") + " " + line.get("nick") + ": " + line.get("text")).toList();
    }
}
