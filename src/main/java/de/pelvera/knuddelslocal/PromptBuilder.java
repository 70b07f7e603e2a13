/*
 * Builds the text prompt for an assistant working on a Knuddels UserApp: fixed engineering rules,
 * followed by lines from a bundled API catalog that mention words from the task. forTask
 * lowercases the task, keeps words of five or more characters as keywords, scans the classpath
 * resource /api/knuddels-api.tsv line by line and appends up to 60 matching lines under a heading.
 * When the resource is missing or cannot be read, the prompt is only the rules from instructions.
 */
package de.pelvera.knuddelslocal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class PromptBuilder {
    static String forTask(String task) {
        StringBuilder out = new StringBuilder(instructions());
        Set<String> keywords = new LinkedHashSet<>();
        // Splits on every character outside a-z, digits and äöüß, and the set removes duplicates:
        // "Persistence getNumber fails" yields persistence, getnumber and fails.
        for (String word : task.toLowerCase(Locale.ROOT).split("[^a-z0-9äöüß]+"))
            if (word.length() >= 5) keywords.add(word);

        // Collect up to 60 catalog lines that mention any of the task's keywords.
        List<String> hits = new ArrayList<>();
        try (InputStream in = PromptBuilder.class.getResourceAsStream("/api/knuddels-api.tsv")) {
            // getResourceAsStream returns null for a missing resource, which is why in is checked.
            if (in != null) {
                String catalog = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                for (String line : catalog.split("\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    for (String keyword : keywords) {
                        // The break adds each line once, on its first matching keyword.
                        if (lower.contains(keyword)) {
                            hits.add(line.strip());
                            break;
                        }
                    }
                    // Checked after each line, so no more than 60 lines are collected.
                    if (hits.size() >= 60) break;
                }
            }
        } catch (IOException ignored) { }
        if (!hits.isEmpty())
            out.append("\nBUNDLED KNÜDDELS API CATALOG MATCHES (names only; verify signatures):\n")
                    .append(String.join("\n", hits));
        return out.toString();
    }

    /**
     * The text block ends with a newline, so the catalog heading, which itself starts with \n,
     * follows a blank line.
     */
    static String instructions() {
        return """
KNÜDDELS USERAPP PROJECT – IMPORTANT ENGINEERING RULES:
This workspace is a Knuddels UserApp, not a generic Node.js/web backend.
- Runtime: Rhino JavaScript; do not assume browser DOM, Node modules, npm or recent ECMAScript APIs in server-side main.js. Inspect existing code for supported syntax.
- app.config configures the app. main.js / module files run server-side; www files are client-facing. The shared and wwwShared directories can be shared resources outside this app root.
- Use only real Knuddels UserApps APIs. Check the local project and bundled api/knuddels-api.tsv documentation; if uncertain, say so instead of inventing APIs.
- Knuddels UserApps APIs and custom RPC have environment-specific restrictions. If app.config uses directConnection=knuddelsDE, a 1 MB transfer limit applies; do not silently assume larger messages.
- Use proper API access rules for GlobalApps versus ChannelApps; preserve existing permission checks, user roles, Persistence and privacy consent.
- No unrequested edits to credentials, environment files, external projects, release artifacts, or outside the authorized workspace. Never upload or publish automatically.
- You can inspect the actual project on disk using the agent's file tools. Search first, inspect complete relevant files/blocks, then answer or make scoped edits. Do not assert that a file was truncated when you have file tools; continue reading in separate chunks.
- Describe which files you actually inspected, which files you modified, and what you could not verify. For code edits, preserve functionality and report tests; do not claim tests without running them.
- Reply in German, using clear Markdown including fenced code blocks where helpful.
""";
    }

    private PromptBuilder() { }
}
