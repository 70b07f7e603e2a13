/*
 * Starts the Codex CLI's app-server as a child process and asks it for the available model ids
 * over newline-delimited JSON-RPC on its stdin and stdout. codexModels sends initialize, waits for
 * answer 1, sends the initialized notification, then requests model/list as id 2 and collects each
 * entry's "id". write sends one message per line; read consumes lines on a background task until
 * the matching id arrives. The process is destroyed on every path, forcibly if it has not exited
 * within two seconds.
 */
package de.pelvera.knuddelslocal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The Codex model list, asked of the installed Codex CLI's app-server (JSON-RPC lines over stdio). */
final class CodexSupport {
    private CodexSupport() { }

    static List<String> codexModels() throws Exception {
        Path codex = CliAssistant.locate("codex");
        if (codex == null) throw new IOException("Codex CLI ist nicht installiert.");
        Process server = CliNativeFix.start(new ProcessBuilder(codex.toString(), "app-server").redirectError(ProcessBuilder.Redirect.DISCARD));
        try {
            OutputStream input = server.getOutputStream();
            BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            write(input, Map.of("id", 1, "method", "initialize", "params", Map.of("clientInfo", Map.of("name", "knuddels-development-tool", "title", "Knuddels Development Tool", "version", "5.1.15"))));
            // The initialize answer must arrive before the notification and the model request; its
            // content is unused.
            read(output, 1);
            // A notification carries no id, so no answer is awaited.
            write(input, Map.of("method", "initialized"));
            write(input, Map.of("id", 2, "method", "model/list", "params", Map.of()));
            List<String> models = new ArrayList<>();
            // Entries that are not maps or lack an id are skipped; a result without a data list
            // yields an empty list.
            if (read(output, 2).get("data") instanceof List<?> data)
                for (Object item : data) if (item instanceof Map<?, ?> model && model.get("id") != null) models.add(String.valueOf(model.get("id")));
            return models;
        } finally {
            server.destroy();
            if (!server.waitFor(2, TimeUnit.SECONDS)) server.destroyForcibly();
        }
    }

    private static void write(OutputStream input, Map<String, Object> message) throws IOException {
        // The flush makes the server see each line at once rather than when the buffer fills.
        input.write((Json.stringify(message) + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    /** Reads lines until the answer with this id; an error answer, an end of output or 30 s without it throw. */
    private static Map<?, ?> read(BufferedReader output, int id) throws Exception {
        CompletableFuture<Map<?, ?>> answer = CompletableFuture.supplyAsync(() -> {
            try {
                for (String line; (line = output.readLine()) != null; ) {
                    if (!line.startsWith("{") || !(Json.parse(line) instanceof Map<?, ?> message)) continue;
                    // Answers for other ids and messages without a numeric id are skipped.
                    if (!(message.get("id") instanceof Number n) || n.intValue() != id) continue;
                    if (message.get("error") instanceof Map<?, ?> error) throw new IllegalStateException("Codex-App-Server: " + error.get("message"));
                    // A result that is not an object becomes an empty map.
                    return message.get("result") instanceof Map<?, ?> result ? result : Map.of();
                }
                throw new IllegalStateException("Codex-App-Server hat keine Antwort geliefert.");
            } catch (IOException failure) { throw new IllegalStateException(failure.getMessage(), failure); }
        });
        // On timeout get throws TimeoutException; an ExecutionException is unwrapped so the caller
        // sees the reader task's own exception.
        try { return answer.get(30, TimeUnit.SECONDS); }
        catch (java.util.concurrent.ExecutionException failure) { throw (Exception) failure.getCause(); }
    }
}
