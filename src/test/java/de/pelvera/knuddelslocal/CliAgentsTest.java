/*
 * Exercises the CLI agent support end to end under a temporary user home. Setup points user.home
 * at a fresh directory, starts a local Python provider server and writes the address it prints
 * into the Codex config; teardown deletes that directory and restores the old home. The ordered
 * tests depend on each other: order 1 expects nothing installed, order 2 runs the npm install and
 * the login flow, and order 3 needs the installed Codex to answer chats. The path test reads the
 * same replaced user.home, so every path it expects lies inside the temporary directory.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The CLI agents on this machine: the status route, a real npm install of the Codex CLI into a
 * temporary user home, its login state, model list and runs against the AI provider stand-in
 * (CODEX_HOME comes from the surefire configuration in pom.xml).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CliAgentsTest {
    /**
     * App script for the chat test; its single 'Hallo' is the text the edit chat replaces, and the
     * file is compared against this constant before and after.
     */
    private static final String MAIN = "var App = {};\nApp.onAppStart = function () { KnuddelsServer.getDefaultLogger().info('Hallo'); };\n";
    /**
     * Original user.home, kept so restore can put it back after the temporary directory is
     * deleted.
     */
    private static String home;
    private static Process provider;

    @BeforeAll
    static void isolate() throws Exception {
        home = System.getProperty("user.home");
        // Replaced before any test runs, so LocalRuntime.base() and the npm prefix derived from
        // user.home resolve into this empty directory and the install never touches the real home.
        System.setProperty("user.home", Files.createTempDirectory("kdt-cli-home-").toString());
        // Port argument 0 lets the server choose a free port; stderr is discarded so only stdout
        // has to be read.
        provider = new ProcessBuilder("python3", "stubs/ai-provider/server.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the server prints its first line, which must be its base address.
        String address = new BufferedReader(new InputStreamReader(provider.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // Fails setup early if the server exits or prints something else, since every Codex run
        // depends on this address.
        assertTrue(address != null && address.startsWith("http://127.0.0.1:"), "Stand-in nicht gestartet: " + address);
        // Path.of throws a NullPointerException here if CODEX_HOME is not set in the environment.
        Path codexHome = Path.of(System.getenv("CODEX_HOME"));
        Files.createDirectories(codexHome);
        // Points Codex at the local server's /v1 endpoint with the responses wire API and a fixed
        // bearer token, so chats never reach a remote provider.
        Files.writeString(codexHome.resolve("config.toml"), "model_provider = \"stand-in\"\n\n[model_providers.stand-in]\nname = \"KI-Stand-in\"\nbase_url = \"" + address
                + "/v1\"\nwire_api = \"responses\"\nexperimental_bearer_token = \"local\"\n");
    }

    @AfterAll
    static void restore() throws IOException {
        // Must run while user.home still names the temporary directory, otherwise it would walk
        // the real home; the reverse order deletes children before their parent directories, and
        // failed deletes are ignored.
        try (Stream<Path> files = Files.walk(Path.of(System.getProperty("user.home")))) { files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete()); }
        System.setProperty("user.home", home);
        provider.destroy();
    }

    @Test
    @Order(1)
    void statusRouteListsEachCliAsNotInstalled() throws Exception {
        // Runs first, before anything is installed, so every provider must report unavailable with
        // empty executable and auth missing.
        try (TestServer server = new TestServer()) {
            List<?> status = (List<?>) server.get("/api/ai/cli/status");
            // The status list keeps the order codex, claude, gemini; the install test relies on
            // codex being at index 0.
            assertEquals(List.of("codex-cli", "claude-cli", "gemini-cli"), status.stream().map(item -> ((Map<?, ?>) item).get("provider")).toList());
            for (Object item : status) {
                Map<?, ?> entry = (Map<?, ?>) item;
                assertEquals(false, entry.get("available"));
                assertEquals("missing", entry.get("auth"));
                assertEquals("", entry.get("executable"));
                assertEquals("Offizielle CLI noch nicht installiert", entry.get("hint"));
            }
        }
    }

    @Test
    @Order(2)
    void installsCodexWithNpmThenReportsItsLoginStateAndModels() throws Exception {
        StringBuilder output = new StringBuilder();
        // Before installing, login must fail with IOException; output collects text from both
        // calls, so the next checks search the combined text.
        assertThrows(IOException.class, () -> LocalRuntime.execute("codex-cli", "login", output::append, new LocalRuntime.Session()));
        assertTrue(LocalRuntime.execute("codex-cli", "install", output::append, new LocalRuntime.Session()), output.toString());
        // "added " is part of the npm install summary, and the echoed command shows the install
        // went to LocalRuntime.prefix().
        assertTrue(output.toString().contains("npm install @openai/codex → " + LocalRuntime.prefix()) && output.toString().contains("added "), output.toString());
        Path script = LocalRuntime.installedScript("codex-cli");
        Map<?, ?> manifest = (Map<?, ?>) Json.parse(Files.readString(script.getParent().getParent().resolve("package.json")));
        // The bin entry must equal the script's folder name plus its file name, so the script has
        // to sit exactly one folder below the package root read two levels up.
        assertEquals(((Map<?, ?>) manifest.get("bin")).get("codex"), script.getParent().getFileName() + "/" + script.getFileName());
        assertEquals(script, CliAssistant.locate("codex"));
        try (TestServer server = new TestServer()) {
            Map<?, ?> codex = (Map<?, ?>) ((List<?>) server.get("/api/ai/cli/status")).get(0);
            // Only these four keys are compared, so extra status fields don't matter; auth changes
            // from missing to disconnected once installed, and executable reports just the file
            // name.
            assertEquals(Map.of("provider", "codex-cli", "available", true, "auth", "disconnected", "executable", "codex.js"),
                    Map.of("provider", codex.get("provider"), "available", codex.get("available"), "auth", codex.get("auth"), "executable", codex.get("executable")));
        }
        List<String> models = CodexSupport.codexModels();
        assertFalse(models.isEmpty());
        // Every model id may hold only word characters, dots and hyphens.
        assertTrue(models.stream().allMatch(id -> id.matches("[\\w.-]+")), models.toString());

        StringBuilder login = new StringBuilder();
        LocalRuntime.Session session = new LocalRuntime.Session();
        // Login blocks waiting for input, so it runs on another thread; the listener synchronizes
        // on login because await reads the same builder concurrently.
        CompletableFuture<Boolean> running = CompletableFuture.supplyAsync(() -> {
            try { return LocalRuntime.execute("codex-cli", "login", text -> { synchronized (login) { login.append(text); } }, session); }
            catch (Exception failure) { throw new IllegalStateException(failure); }
        });
        // Waiting for the sign-in address proves the login process is live before input is sent.
        TestServer.await(() -> { synchronized (login) { return login.toString().contains("auth.openai.com"); } }, "Anmelde-Adresse von codex login");
        session.send("Eingabe");
        // Cancelling must end execute with false within 20 seconds and append the cancel notice as
        // the last output line.
        session.cancel();
        assertFalse(running.get(20, TimeUnit.SECONDS));
        assertTrue(login.toString().endsWith("\nAbgebrochen.\n"), login.toString());
        // After cancellation the session no longer accepts input and send throws IOException.
        assertThrows(IOException.class, () -> session.send("zu spät"));
        assertTrue(LocalRuntime.execute("codex-cli", "logout", text -> { }, new LocalRuntime.Session()));
    }

    @Test
    @Order(3)
    void codexAnswersChatsWithTheStandInAndEditsOnlyWhenAllowed() throws Exception {
        try (TestServer server = new TestServer()) {
            Path dir = server.project("Demo", MAIN, null);
            server.post("/api/apps", Map.of("appId", "Demo", "path", dir.toString(), "start", false));
            server.post("/api/ai/permit", Map.of("appId", "Demo", "enabled", true));
            String prompt = "ersetze \"Hallo\" durch \"Servus\"";
            Map<?, ?> read = (Map<?, ?>) server.post("/api/ai/chat", Map.of("appId", "Demo", "provider", "codex-cli", "model", "default", "prompt", prompt, "allowEdits", false));
            String text = String.valueOf(read.get("answer"));
            assertTrue(text.contains("Deine Anfrage: *" + prompt + "*") && text.contains("**Inhalt des Arbeitsordners:**\n\n```\n") && text.contains(dir.toRealPath() + "\nmain.js\n```"), text);
            assertEquals(MAIN, Files.readString(dir.resolve("main.js")));
            Map<?, ?> edit = (Map<?, ?>) server.post("/api/ai/chat", Map.of("appId", "Demo", "provider", "codex-cli", "model", "default", "prompt", prompt, "allowEdits", true, "reset", true));
            assertTrue(String.valueOf(edit.get("answer")).contains("**Im Projektordner „Hallo“ durch „Servus“ ersetzt:**") && String.valueOf(edit.get("answer")).contains("geändert: ./main.js\n```"), String.valueOf(edit.get("answer")));
            assertEquals(true, edit.get("mayHaveModifiedFiles"));
            assertEquals(MAIN.replace("Hallo", "Servus"), Files.readString(dir.resolve("main.js")));
        }
    }

    /**
     * Has no Order, so under OrderAnnotation it runs after the three ordered tests, still under
     * the temporary home.
     */
    @Test
    void runtimePathsFollowTheUserHomeAndNpmLayouts() throws Exception {
        Path base = Path.of(System.getProperty("user.home"), "crlty", "Knuddels Local AppServer", "cli");
        assertEquals(base, LocalRuntime.base());
        assertEquals(base.resolve("npm"), LocalRuntime.prefix());
        assertEquals(base.resolve("npm/node_modules/@anthropic-ai/claude-code/bin/claude.exe"), LocalRuntime.installedScript("claude-cli"));
        assertEquals(base.resolve("npm/node_modules/@google/gemini-cli/bundle/gemini.js"), LocalRuntime.localExecutable("gemini-cli"));
        // Unknown providers resolve to null and not installed, and execute rejects both unknown
        // providers and unknown actions with IllegalArgumentException.
        assertNull(LocalRuntime.installedScript("other-cli"));
        assertNull(LocalRuntime.localExecutable("other-cli"));
        assertFalse(LocalRuntime.installed("other-cli"));
        assertThrows(IllegalArgumentException.class, () -> LocalRuntime.execute("other-cli", "install", text -> { }, new LocalRuntime.Session()));
        assertThrows(IllegalArgumentException.class, () -> LocalRuntime.execute("codex-cli", "uninstall", text -> { }, new LocalRuntime.Session()));

        // Builds two Node layouts: for archive/node, npm-cli.js is found in node_modules beside
        // the binary; for usr/bin/node it is found in usr/lib/node_modules; for usr/node neither
        // usr/node_modules nor a lib folder one level up exists, so npmCli returns null.
        Path layouts = Files.createTempDirectory("kdt-node-");
        Path archive = Files.createDirectories(layouts.resolve("archive/node_modules/npm/bin")).resolve("npm-cli.js");
        Path unix = Files.createDirectories(layouts.resolve("usr/lib/node_modules/npm/bin")).resolve("npm-cli.js");
        Files.writeString(archive, "");
        Files.writeString(unix, "");
        // Only the parent folder of usr/bin/node is created; the node binary itself is never
        // written.
        Files.createDirectories(layouts.resolve("usr/bin"));
        assertEquals(archive, LocalRuntime.npmCli(layouts.resolve("archive/node")));
        assertEquals(unix, LocalRuntime.npmCli(layouts.resolve("usr/bin/node")));
        assertNull(LocalRuntime.npmCli(layouts.resolve("usr/node")));
        // A Node installation must exist on this machine with a resolvable npm, and ensure(null)
        // must return that same path.
        Path node = LocalRuntime.existingNode();
        assertTrue(node != null && LocalRuntime.npmCli(node) != null, String.valueOf(node));
        assertEquals(node, CliManagedNode.ensure(null));
    }
}
