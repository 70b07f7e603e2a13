/*
 * Supplies editor autocompletion from tables of API members, return types, aliases and root names,
 * loaded once from a tab-separated resource during class initialisation. complete looks at the
 * text before the cursor. For CSS and SCSS files it offers matching property names. Otherwise it
 * isolates the word being typed, and if a dot precedes that word it asks resolve to turn the
 * expression before the dot into a type whose members are listed. resolve tries explicit names,
 * aliases and declarations found in the source, then recurses on the expression minus its last
 * segment.
 */
package de.pelvera.knuddelslocal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class ApiCompletions {
    /**
     * A constant entry shows and inserts its bare name. Any other entry shows name(args) and
     * inserts name(). For example, name get with args key shows get(key) and inserts get().
     */
    record Entry(String owner, String name, String args, boolean constant) {
        String signature() { return name + (constant ? "" : "(" + args + ")"); }
        String insertText() { return name + (constant ? "" : "()"); }
    }

    /**
     * Keyed by owner type name, kept in the order owners first appear in the resource.
     */
    private static final Map<String, List<Entry>> members = new LinkedHashMap<>();
    private static final Map<String, String> returns = new HashMap<>();
    private static final Map<String, String> aliases = new HashMap<>();
    private static final Set<String> roots = new LinkedHashSet<>();
    private static final List<Entry> generic = new ArrayList<>();
    private static final Pattern assignment = Pattern.compile("(?:var|let|const)\\s+(\\w+)\\s*=\\s*(KnuddelsServer\\.\\w+\\s*\\([^;\\n)]*\\)|\\w+\\.getPersistence\\s*\\([^)]*\\))");

    static {
        try (InputStream in = ApiCompletions.class.getResourceAsStream("/api/knuddels-api.tsv")) {
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The -1 limit keeps trailing empty fields, so a row with an empty last column
                    // still has four parts; rows with fewer parts are skipped. parseBoolean counts
                    // only true, in any case, as constant.
                    String[] p = line.split("\\t", -1);
                    if (p.length < 4) continue;
                    if (p[0].equals("@returns")) returns.put(p[1], p[2]);
                    else if (p[0].equals("@alias")) aliases.put(p[1], p[2]);
                    else if (p[0].equals("@root")) roots.add(p[1]);
                    else members.computeIfAbsent(p[0], key -> new ArrayList<>())
                            .add(new Entry(p[0], p[1], p[2], Boolean.parseBoolean(p[3])));
                }
            }
        } catch (IOException ignored) {}
        // Dotted items split into owner and name, e.g. App.onAppStart gives owner App and name
        // onAppStart. Keywords such as return get an empty owner. All generic entries are
        // non-constant.
        for (String item : List.of("App.onAppStart", "App.onAppStop", "App.onUserJoined", "App.onUserLeft",
                "App.onPublicMessage", "App.onPrivateMessage", "App.onEventReceived", "function", "const", "let",
                "return", "if", "else", "for", "while", "try", "catch", "async", "await", "JSON.stringify",
                "JSON.parse", "console.log"))
            generic.add(new Entry(item.split("\\.", 2).length > 1 ? item.split("\\.", 2)[0] : "",
                    item.split("\\.", 2).length > 1 ? item.split("\\.", 2)[1] : item, "", false));
    }

    static List<Entry> complete(String source, int offset, String fileName) {
        // The offset is clamped into 0..length, so a negative offset gives an empty prefix and an
        // oversized one gives the whole source.
        String before = source.substring(0, Math.max(0, Math.min(source.length(), offset)));
        if (fileName.endsWith(".css") || fileName.endsWith(".scss")) {
            int start = before.length();
            while (start > 0 && (Character.isLetterOrDigit(before.charAt(start - 1)) || before.charAt(start - 1) == '-')) start--;
            String partialCss = before.substring(start).toLowerCase(Locale.ROOT);
            List<Entry> css = new ArrayList<>();
            for (String property : List.of("align-content", "align-items", "animation", "appearance", "aspect-ratio",
                    "backdrop-filter", "background", "background-color", "background-image", "background-position",
                    "background-size", "border", "border-bottom", "border-color", "border-radius", "border-style",
                    "border-width", "box-shadow", "box-sizing", "color", "column-gap", "cursor", "display", "filter",
                    "flex", "flex-basis", "flex-direction", "flex-grow", "flex-shrink", "flex-wrap", "font", "font-family",
                    "font-size", "font-style", "font-weight", "gap", "grid", "grid-area", "grid-template-columns", "height",
                    "justify-content", "left", "letter-spacing", "line-height", "margin", "margin-bottom", "margin-left",
                    "margin-right", "margin-top", "max-height", "max-width", "min-height", "min-width", "opacity",
                    "outline", "overflow", "overflow-x", "overflow-y", "padding", "padding-bottom", "padding-left",
                    "padding-right", "padding-top", "pointer-events", "position", "right", "row-gap", "text-align",
                    "text-decoration", "text-overflow", "top", "transform", "transition", "user-select", "vertical-align",
                    "visibility", "white-space", "width", "word-break", "z-index"))
                if (property.startsWith(partialCss)) css.add(new Entry("CSS", property, "", true));
            return css.stream().limit(60).toList();
        }
        Matcher expression = Pattern.compile("([A-Za-z_$][\\w$]*(?:\\([^()]*\\)|\\.[A-Za-z_$][\\w$]*(?:\\([^()]*\\))?)*)?\\.?([A-Za-z_$][\\w$]*)?$")
                .matcher(before);
        if (!expression.find()) return List.of();
        int dot = before.lastIndexOf('.', before.length() - 1);
        int start = before.length();
        while (start > 0 && (Character.isJavaIdentifierPart(before.charAt(start - 1)) || before.charAt(start - 1) == '$')) start--;
        String partial = before.substring(start).toLowerCase(Locale.ROOT);
        String owner = null;
        if (start > 0 && before.charAt(start - 1) == '.') {
            String prefix = before.substring(0, start - 1);
            // Ausdruck vor dem Punkt rückwärts einsammeln, Klammerinhalte überspringen
            int index = prefix.length() - 1;
            int depth = 0;
            // Walking right to left, ')' raises depth and a matching '(' lowers it, and every
            // character is skipped while depth is above zero. At depth zero, anything other than
            // identifier characters, dots and $ ends the expression, e.g. in x = a.b(c, d) the
            // walk collects a.b(c, d) and stops at the space.
            while (index >= 0) {
                char ch = prefix.charAt(index);
                if (ch == ')') depth++;
                else if (ch == '(' && depth > 0) depth--;
                else if (depth == 0 && !(Character.isJavaIdentifierPart(ch) || ch == '.' || ch == '$')) break;
                index--;
            }
            owner = resolve(prefix.substring(index + 1), source.substring(0, Math.min(offset, source.length())));
            // An unresolved owner yields no suggestions; there is no fallback to global names.
            if (owner == null) return List.of();
        } else if (partial.length() < 2) return List.of();
        List<Entry> result = new ArrayList<>();
        if (owner != null) {
            result.addAll(members.getOrDefault(owner, List.of()));
            // For the server root, every @returns key under it is also offered as a method, so a
            // call that has only a return-type row still appears.
            if (owner.equals("KnuddelsServer")) returns.keySet().stream().filter(key -> key.startsWith("KnuddelsServer."))
                    .forEach(key -> result.add(new Entry("KnuddelsServer", key.substring("KnuddelsServer.".length()), "", false)));
        } else {
            roots.forEach(name -> result.add(new Entry("", name, "", true)));
            result.addAll(generic);
            if (fileName.endsWith(".css")) Stream.of("display", "position", "background", "background-color", "color",
                    "border", "border-radius", "box-shadow", "font-size", "font-weight", "padding", "margin",
                    "flex", "grid", "justify-content", "align-items", "transform", "transition", "animation",
                    "opacity", "overflow", "width", "height", "max-width", "min-height", "z-index")
                    .forEach(name -> result.add(new Entry("CSS", name, "", true)));
        }
        LinkedHashMap<String, Entry> filtered = new LinkedHashMap<>();
        result.stream().filter(entry -> entry.name().toLowerCase(Locale.ROOT).startsWith(partial))
                .forEach(entry -> filtered.putIfAbsent(entry.name(), entry));
        return filtered.values().stream().limit(60).toList();
    }

    /**
     * Tries in order: a known owner name, the server root, a call on the server root, an alias, a
     * declaration in the source, and finally recursion on the last segment. Returns null when none
     * of these applies.
     */
    private static String resolve(String expression, String source) {
        if (members.containsKey(expression)) return expression;
        if (expression.equals("KnuddelsServer")) return "KnuddelsServer";
        if (expression.startsWith("KnuddelsServer.")) {
            // Arguments are cut from the first '(' on, so root.getY(a) looks up the @returns row
            // for root.getY.
            String method = expression.substring("KnuddelsServer.".length()).replaceAll("\\(.*", "");
            return returns.getOrDefault("KnuddelsServer." + method, expression.equals("KnuddelsServer") ? "KnuddelsServer" : null);
        }
        if (expression.equals("KnuddelsServer")) return "KnuddelsServer";
        if (aliases.containsKey(expression)) return aliases.get(expression);
        // Checks each var, let or const assigned from a server-root call or a getPersistence call.
        // Later matches for the name overwrite earlier ones, so the last declaration decides. Call
        // arguments may not contain ';', a newline or ')', so calls with nested parentheses are
        // not found.
        Matcher matcher = assignment.matcher(source);
        String result = null;
        while (matcher.find()) if (matcher.group(1).equals(expression)) {
            String call = matcher.group(2).replaceAll("\\s*\\(.*", "");
            result = returns.get(call);
        }
        if (result != null) return result;
        int dot = expression.lastIndexOf('.');
        // Example: for u.a().b, the walk first resolves u.a(), say to T, then looks up T.b in
        // @returns. A name with no dot, or with its only dot at index 0, returns null.
        if (dot > 0) {
            String parent = resolve(expression.substring(0, dot), source);
            String method = expression.substring(dot + 1).replaceAll("\\(.*", "");
            return parent == null ? null : returns.get(parent + "." + method);
        }
        return null;
    }

    /**
     * Counts loaded member rows only; generic items, returns, aliases and roots are not included.
     */
    static int memberCount() { return members.values().stream().mapToInt(List::size).sum(); }
}
