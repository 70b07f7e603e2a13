package de.pelvera.knuddelslocal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * The managed CLI runtime: the providers' npm packages are installed with npm into prefix(), a
 * folder of this tool under the user's local application data, and run from there.
 */
final class LocalRuntime {
    static final Map<String, String> SCRIPTS = Map.of("codex-cli", "@openai/codex/bin/codex.js", "claude-cli", "@anthropic-ai/claude-code/bin/claude.exe", "gemini-cli", "@google/gemini-cli/bundle/gemini.js");

    private LocalRuntime() { }

    private static boolean windows() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"); }

    static Path base() {
        return Path.of(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("user.home")), "crlty", "Knuddels Local AppServer", "cli").toAbsolutePath().normalize();
    }

    /** The npm prefix; packages land in prefix()/node_modules. */
    static Path prefix() { return base().resolve("npm"); }

    static Path installedScript(String provider) {
        String script = SCRIPTS.get(provider);
        return script == null ? null : prefix().resolve("node_modules").resolve(script);
    }

    static boolean installed(String provider) {
        Path script = installedScript(provider);
        return script != null && Files.isRegularFile(script);
    }

    /** Windows runs the npm shim; elsewhere the entry script, which CliNativeFix starts with node. */
    static Path localExecutable(String provider) {
        if (!CliAssistant.COMMANDS.containsKey(provider)) return null;
        return windows() ? prefix().resolve("node_modules").resolve(".bin").resolve(CliAssistant.COMMANDS.get(provider) + ".cmd") : installedScript(provider);
    }

    /** A node on PATH that has npm beside it, else the managed one (or null). */
    static Path existingNode() {
        String path = System.getenv("PATH");
        if (path != null) for (String dir : path.split(Pattern.quote(File.pathSeparator))) {
            if (dir.isBlank()) continue;
            Path node = Path.of(dir, windows() ? "node.exe" : "node");
            if (Files.isRegularFile(node) && Files.isExecutable(node) && npmCli(node) != null) return node;
        }
        return CliManagedNode.existingNode(null);
    }

    /** npm's entry script beside node: node_modules/npm (archive layout) or ../lib/node_modules/npm (Unix install layout). */
    static Path npmCli(Path node) {
        for (Path candidate : List.of(node.resolveSibling("node_modules/npm/bin/npm-cli.js"), node.getParent().resolveSibling("lib/node_modules/npm/bin/npm-cli.js")))
            if (Files.isRegularFile(candidate)) return candidate;
        return null;
    }

    /** The process of one install, login or logout run; input and cancel reach it while it runs. */
    static final class Session {
        private volatile Process process;
        private volatile boolean cancelled;

        void send(String text) throws IOException {
            Process running = process;
            if (running == null || !running.isAlive()) throw new IOException("Kein laufender CLI-Prozess.");
            OutputStream input = running.getOutputStream();
            input.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
        }

        void cancel() {
            cancelled = true;
            Process running = process;
            if (running != null) { running.descendants().forEach(ProcessHandle::destroy); running.destroy(); }
        }
    }

    /**
     * Runs install (npm into the prefix), login or logout (the CLI's own commands), streaming its
     * output. True when the process ended with status 0 and was not cancelled.
     */
    static boolean execute(String cli, String action, Consumer<String> output, Session session) throws Exception {
        if (!CliAssistant.NPM_PACKAGES.containsKey(cli) || !List.of("install", "login", "logout").contains(action)) throw new IllegalArgumentException("Unzulässige CLI-Aktion.");
        List<String> command = new ArrayList<>();
        if (action.equals("install")) {
            Path node = CliManagedNode.ensure(output);
            Files.createDirectories(prefix());
            command.addAll(List.of(node.toString(), npmCli(node).toString(), "install", "--prefix", prefix().toString(), "--no-audit", "--no-fund", CliAssistant.NPM_PACKAGES.get(cli) + "@latest"));
            output.accept("npm install " + CliAssistant.NPM_PACKAGES.get(cli) + " → " + prefix() + "\n");
        } else {
            Path executable = CliAssistant.locate(CliAssistant.COMMANDS.get(cli));
            if (executable == null) throw new IOException("Die CLI ist nicht installiert. Bitte zuerst auf Installieren klicken.");
            command.add(executable.toString());
            if (cli.equals("claude-cli")) command.add("auth");
            if (!cli.equals("gemini-cli")) command.add(action);
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("NO_COLOR", "1");
        synchronized (session) {
            if (session.cancelled) return false;
            session.process = CliNativeFix.start(builder);
        }
        try (InputStream stream = session.process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = stream.read(buffer)) != -1; ) output.accept(new String(buffer, 0, read, StandardCharsets.UTF_8));
        }
        int status = session.process.waitFor();
        if (session.cancelled) output.accept("\nAbgebrochen.\n");
        else if (status != 0) output.accept("\nBeendet mit Status " + status + ".\n");
        return status == 0 && !session.cancelled;
    }
}
