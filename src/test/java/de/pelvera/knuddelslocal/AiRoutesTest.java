/*
 * Tests the /api/ai routes end to end against a small python3 HTTP server, which is started once
 * for the class and whose address reaches the code under test through the kdt.ai.base system
 * property. Each test opens its own TestServer in try-with-resources and, where it needs one,
 * registers a Demo project. It then drives the routes with JSON POST bodies, and the error helper
 * turns every expected rejection into its message text. The tests cover four areas: encrypted key
 * storage and per-provider model lists, the per-app permit that gates chat, the propose/apply/undo
 * cycle checked against main.js on disk, and local tools that need the permit or an installed
 * plugin.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /api/ai routes through k0055 against the provider stand-in stubs/ai-provider/server.py. */
class AiRoutesTest {
    /**
     * The only main.js written for Demo. The propose test compares file contents against it
     * exactly, so editing this text changes the expected old and new contents there.
     */
    private static final String MAIN = "var App = {};\nApp.onAppStart = function () { KnuddelsServer.getDefaultLogger().info('Hallo'); };\n";
    /**
     * Started in startProvider and destroyed in stopProvider, so all tests of the class share this
     * one process.
     */
    private static Process provider;

    @BeforeAll
    static void startProvider() throws Exception {
        // The argument 0 is passed to the script as its port argument. Discarding stderr means the
        // test never has to read that stream.
        provider = new ProcessBuilder("python3", "stubs/ai-provider/server.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Only the first stdout line is read, and it must be a loopback http address. readLine
        // blocks until the script prints that line or closes its output.
        String address = new BufferedReader(new InputStreamReader(provider.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertTrue(address != null && address.startsWith("http://127.0.0.1:"), "Stand-in nicht gestartet: " + address);
        // This runs before every test, so each TestServer created later already sees the address
        // in kdt.ai.base.
        System.setProperty("kdt.ai.base", address);
    }

    @AfterAll
    static void stopProvider() {
        // The property is cleared before the process stops, so later code in the same JVM does not
        // see an address that no longer answers.
        System.clearProperty("kdt.ai.base");
        provider.destroy();
    }

    @Test
    void storesKeysEncryptedAndListsEachProvidersModels() throws Exception {
        try (TestServer server = new TestServer()) {
            for (String id : List.of("openai", "anthropic", "gemini")) {
                // Each provider id gets a distinct secret, so the checks below can look for
                // exactly that text.
                String secret = "sk-" + id + "-geheim-4711";
                HttpResponse<String> saved = server.request("POST", "/api/ai/keys", Json.stringify(Map.of("provider", id, "apiKey", secret)));
                assertEquals(200, saved.statusCode());
                // The save response must not echo the key back in plain text.
                assertFalse(saved.body().contains(secret));
                // The key file is re-read after every save, so the check covers each provider's
                // entry as it is added, not only the final state.
                String stored = Files.readString(server.app.dataDir().resolve("ai-studio.json"));
                assertFalse(stored.contains(secret));
                assertTrue(stored.contains("aesgcm:"));
            }
            // The configured ids come back in alphabetical order, not in the order they were
            // saved.
            assertEquals(List.of("anthropic", "gemini", "openai"), ((Map<?, ?>) server.get("/api/ai/settings")).get("configured"));
            assertEquals(List.of("gpt-5", "gpt-5-mini", "o3"), ids(server, "openai"));
            assertEquals(List.of("claude-haiku-4-5", "claude-sonnet-4-5"), ids(server, "anthropic"));
            assertEquals(List.of("gemini-2.5-flash", "gemini-2.5-pro"), ids(server, "gemini"));
            // Removing a key returns the updated configured list, which then lacks that provider.
            assertEquals(List.of("anthropic", "gemini"), ((Map<?, ?>) server.post("/api/ai/removeKey", Map.of("provider", "openai"))).get("configured"));
            // With its key removed, the provider cannot even list models.
            assertEquals("Bitte zuerst den API-Schlüssel dieses Anbieters speichern.", error(server, "/api/ai/models", Map.of("provider", "openai")));
        }
    }

    @Test
    void chatsOnlyAfterThePermitWithTheProvidersAnswer() throws Exception {
        try (TestServer server = new TestServer()) {
            register(server);
            // The request is built once and reused, before the permit and after it is revoked, so
            // both rejections come from the identical body.
            Map<String, Object> chat = Map.of("appId", "Demo", "provider", "openai", "model", "gpt-5", "prompt", "Was macht onAppStart?");
            server.post("/api/ai/keys", Map.of("provider", "openai", "apiKey", "sk-openai-1"));
            // A stored key is not enough: without the permit, chat is refused.
            assertEquals("Bitte diese App zuerst ausdrücklich für AI freigeben.", error(server, "/api/ai/chat", chat));
            server.post("/api/ai/permit", Map.of("appId", "Demo", "enabled", true));
            // After the permit, an unknown provider id is reported before any key lookup.
            assertEquals("Unbekannter Anbieter.", error(server, "/api/ai/chat", Map.of("appId", "Demo", "provider", "mistral", "model", "x", "prompt", "Hallo")));
            // The models route rejects the unknown id as well, and it needs no appId or permit.
            assertEquals("Unbekannter Anbieter.", error(server, "/api/ai/models", Map.of("provider", "mistral")));
            // Permitted app, known provider, but no key saved for it yet.
            assertEquals("Bitte zuerst den API-Schlüssel dieses Anbieters speichern.", error(server, "/api/ai/chat", Map.of("appId", "Demo", "provider", "gemini", "model", "gemini-2.5-pro", "prompt", "Hallo")));
            server.post("/api/ai/keys", Map.of("provider", "anthropic", "apiKey", "sk-anthropic-1"));
            server.post("/api/ai/keys", Map.of("provider", "gemini", "apiKey", "sk-gemini-1"));
            for (String id : List.of("openai", "anthropic", "gemini")) {
                // The model is the made-up "m-" plus the id, and each provider's answer must name
                // it back.
                Map<?, ?> answer = (Map<?, ?>) server.post("/api/ai/chat", Map.of("appId", "Demo", "provider", id, "model", "m-" + id, "prompt", "Was macht onAppStart?"));
                String text = String.valueOf(answer.get("answer"));
                // The expected pieces tie the answer to the chosen model, the prompt and main.js.
                // The answer text is passed as the failure message.
                assertTrue(text.contains("Antwort von m-" + id) && text.contains("Was macht onAppStart?") && text.contains("?tratSppAno thcam saW") && text.contains("main.js"), text);
                // Each answer must report a positive outputTokens count in its usage map.
                assertTrue(((Number) ((Map<?, ?>) answer.get("usage")).get("outputTokens")).intValue() > 0);
            }
            server.post("/api/ai/permit", Map.of("appId", "Demo", "enabled", false));
            // Revoking the permit blocks chat again even though the keys stay stored.
            assertEquals("Bitte diese App zuerst ausdrücklich für AI freigeben.", error(server, "/api/ai/chat", chat));
        }
    }

    @Test
    void proposesAppliesAndUndoesAChange() throws Exception {
        try (TestServer server = new TestServer()) {
            Path main = register(server).resolve("main.js");
            server.post("/api/ai/keys", Map.of("provider", "anthropic", "apiKey", "sk-anthropic-1"));
            server.post("/api/ai/permit", Map.of("appId", "Demo", "enabled", true));
            // A proposal returns an id plus a files list. Each entry holds the path, the old
            // content and the proposed content.
            Map<?, ?> proposal = (Map<?, ?>) server.post("/api/ai/propose", Map.of("appId", "Demo", "provider", "anthropic", "model", "claude-sonnet-4-5", "prompt", "ersetze \"Hallo\" durch \"Servus\" in main.js"));
            Map<?, ?> file = (Map<?, ?>) ((List<?>) proposal.get("files")).get(0);
            assertEquals("main.js", file.get("path"));
            assertEquals(MAIN, file.get("old"));
            assertEquals(MAIN.replace("Hallo", "Servus"), file.get("content"));
            // Proposing alone leaves main.js on disk untouched.
            assertEquals(MAIN, Files.readString(main));
            Map<String, Object> apply = Map.of("appId", "Demo", "proposalId", proposal.get("id"), "confirmed", true);
            // Apply without confirmed is refused, and the proposal stays usable for the confirmed
            // call that follows.
            assertEquals("Bestätigung fehlt.", error(server, "/api/ai/apply", Map.of("appId", "Demo", "proposalId", proposal.get("id"))));
            server.post("/api/ai/apply", apply);
            assertEquals(MAIN.replace("Hallo", "Servus"), Files.readString(main));
            // A proposal can be applied only once: repeating the same id is refused.
            assertEquals("Vorschlag ist ungültig oder abgelaufen.", error(server, "/api/ai/apply", apply));
            // After an apply, undoStatus reports an available undo for the app.
            assertEquals(true, ((Map<?, ?>) server.post("/api/ai/undoStatus", Map.of("appId", "Demo"))).get("available"));
            server.post("/api/ai/undo", Map.of("appId", "Demo", "confirmed", true));
            assertEquals(MAIN, Files.readString(main));
            // One undo restores MAIN and uses up the undo, so available turns false.
            assertEquals(false, ((Map<?, ?>) server.post("/api/ai/undoStatus", Map.of("appId", "Demo"))).get("available"));
        }
    }

    @Test
    void localToolsNeedThePermitAndTheirModule() throws Exception {
        try (TestServer server = new TestServer()) {
            Path dir = register(server);
            Files.writeString(dir.resolve("copy.js"), MAIN);
            // broken.js holds an unclosed array literal, which the inspect route below must report
            // as not ok.
            Files.writeString(dir.resolve("broken.js"), "function f() { return [1, 2;\n");
            assertEquals("Bitte diese App zuerst ausdrücklich für AI freigeben.", error(server, "/api/ai/context", Map.of("appId", "Demo")));
            server.post("/api/ai/permit", Map.of("appId", "Demo", "enabled", true));
            // Three project files: main.js, copy.js and broken.js.
            assertEquals(3, ((Number) ((Map<?, ?>) server.post("/api/ai/context", Map.of("appId", "Demo", "prompt", "Hallo"))).get("projectFileCount")).intValue());
            // A plain search finds "Hallo" once in main.js and once in copy.js.
            assertEquals(2, ((List<?>) ((Map<?, ?>) server.post("/api/ai/search", Map.of("appId", "Demo", "query", "Hallo"))).get("matches")).size());
            // The same search with regex true needs the regex plugin, which is not installed yet.
            assertEquals("Regex-Projektsuche zuerst installieren.", error(server, "/api/ai/search", Map.of("appId", "Demo", "query", "Hal+o", "regex", true)));
            // The optimize route needs no appId. Four line breaks in a row shrink to two.
            assertEquals("Bitte prüfen\n\nDanke", ((Map<?, ?>) server.post("/api/ai/optimize", Map.of("prompt", "Bitte prüfen\n\n\n\nDanke"))).get("optimized"));
            assertEquals("Bitte Duplikat-Erkennung zuerst installieren.", error(server, "/api/ai/duplicates", Map.of("appId", "Demo")));
            server.post("/api/ai/installPlugin", Map.of("id", "duplicate-scanner"));
            // Once duplicate-scanner is installed, main.js and copy.js form one group because
            // their content is identical.
            assertEquals(List.of(List.of("main.js", "copy.js")), ((Map<?, ?>) server.post("/api/ai/duplicates", Map.of("appId", "Demo"))).get("groups"));
            server.post("/api/ai/disablePlugin", Map.of("id", "duplicate-scanner"));
            // Disabling duplicate-scanner does not enable other plugins, so inspect is still
            // refused.
            assertEquals("Syntax-Inspektor zuerst installieren.", error(server, "/api/ai/inspect", Map.of("appId", "Demo", "path", "broken.js")));
            server.post("/api/ai/installAllPlugins", Map.of());
            // installAllPlugins makes both inspect and regex search usable. ok false is the
            // expected verdict for broken.js.
            assertEquals(false, ((Map<?, ?>) server.post("/api/ai/inspect", Map.of("appId", "Demo", "path", "broken.js"))).get("ok"));
            // installAllPlugins also turns on the context saver, which leaves out copy.js as a duplicate of main.js.
            assertEquals(1, ((List<?>) ((Map<?, ?>) server.post("/api/ai/search", Map.of("appId", "Demo", "query", "Hal+o", "regex", true))).get("matches")).size());
        }
    }

    /**
     * Writes MAIN as a project and registers it with start false, so the tests work on files and
     * routes without running the app. Returns the project directory.
     */
    private static Path register(TestServer server) throws Exception {
        Path dir = server.project("Demo", MAIN, null);
        server.post("/api/apps", Map.of("appId", "Demo", "path", dir.toString(), "start", false));
        return dir;
    }

    /**
     * Returns the id field of each model entry, in the order the route lists them.
     */
    private static List<?> ids(TestServer server, String provider) throws Exception {
        return ((List<?>) ((Map<?, ?>) server.post("/api/ai/models", Map.of("provider", provider))).get("models")).stream().map(m -> ((Map<?, ?>) m).get("id")).toList();
    }

    /**
     * Fails unless the status is 400, with the response body as the failure message.
     * String.valueOf gives "null" when the body has no error field, so the caller's equality check
     * fails instead of throwing.
     */
    private static String error(TestServer server, String path, Map<String, Object> body) throws Exception {
        HttpResponse<String> response = server.request("POST", path, Json.stringify(body));
        assertEquals(400, response.statusCode(), response.body());
        return String.valueOf(((Map<?, ?>) Json.parse(response.body())).get("error"));
    }
}
