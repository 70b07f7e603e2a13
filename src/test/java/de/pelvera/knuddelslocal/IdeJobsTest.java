/*
 * Drives the IDE's editor-side helpers directly, without DevelopmentTool's window. It covers
 * project templates, the workspace listing, bracket pairing and colouring, CSS colour parsing and
 * formatting, the find bar, quick-open ranking, markdown and prompt building, and the tool
 * windows. Tests that need the app server open a TestServer in try-with-resources and poll it with
 * TestServer.await. The find-bar steps run inside SwingUtilities.invokeAndWait. The helpers at the
 * end find components by a depth-first walk of the component tree: buttons match by exact text,
 * labels by a part of their text.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

/** The IDE's editor-side jobs through the classes DevelopmentTool joins, headless (no window). */
class IdeJobsTest {

    // ---- one test per job ----

    @Test
    void newProjectTemplatesAreCreatedInTheWorkspaceAndRun() throws Exception {
        try (TestServer server = new TestServer()) {
            Path workspace = ProjectCreator.defaultLocation();
            // The name's surrounding spaces are accepted, as checkName trims them. BASIC yields
            // only app.config and main.js.
            Path basic = ProjectCreator.create(workspace, " Basis ", ProjectCreator.Template.BASIC);
            Path web = ProjectCreator.create(workspace, "Web", ProjectCreator.Template.UI);
            assertEquals(List.of("app.config", "main.js"), names(basic));
            assertEquals(List.of("app.config", "main.js", "www", "www/app.js", "www/index.html", "www/style.css"), names(web));
            // A second project named Web fails with FileAlreadyExistsException, whatever the
            // template.
            assertThrows(FileAlreadyExistsException.class, () -> ProjectCreator.create(workspace, "Web", ProjectCreator.Template.BASIC));
            // Registered and started as DevelopmentTool.openProject and the overview's Start do it.
            server.post("/api/apps", Map.of("appId", "Web", "path", web.toString(), "start", true));
            // log returns an empty string while the logs route still fails, so the wait simply
            // keeps polling until the start message appears.
            TestServer.await(() -> log(server, "Web").contains("UserApp gestartet"), "Vorlage gestartet");
            assertTrue(server.request("GET", "/app/Web/www/index.html", null).body().contains("Deine UserApp"));
        }
    }

    @Test
    void openProjectListsWorkspaceFoldersAndOlderUserApps() throws Exception {
        try (TestServer server = new TestServer()) {
            Path workspace = Workspaces.ensureWorkspace();
            // From these folders, the expected list keeps Alpha, beta and Alt, which sits inside
            // UserApps. The shared, wwwShared, .git and node_modules folders are left out.
            for (String folder : List.of("beta", "Alpha", "shared", "wwwShared", ".git", "node_modules", "UserApps/Alt")) Files.createDirectories(workspace.resolve(folder));
            // A symbolic link to a project folder and a plain file, neither of which is listed.
            Files.createSymbolicLink(workspace.resolve("Verknuepft"), workspace.resolve("beta"));
            Files.writeString(workspace.resolve("notiz.txt"), "keine App");
            // The order Alpha, Alt, beta shows the list is sorted without regard to case.
            assertEquals(List.of("Alpha", "Alt", "beta"), Workspaces.projects().stream().map(path -> path.getFileName().toString()).toList());
        }
    }

    @Test
    void editorColoursScriptsAndPairsTheirBrackets() {
        JTextPane editor = new NoWrapTextPane();
        // The ( inside the string literal and the { inside the line comment must stay unpaired,
        // while the real brackets of the if line pair up.
        String code = "var s = \"(\"; // {\nif (s) { f([1]); }";
        editor.setText(code);
        // Brackets.color both styles the pane's text and returns the pairs, so one call serves the
        // colour checks and the partner checks.
        BracketMatcher.Pairs pairs = Brackets.color(editor, "main.js");
        StyledDocument document = editor.getStyledDocument();
        Color keyword = colour(document, code.indexOf("var")), string = colour(document, code.indexOf('"')), comment = colour(document, code.indexOf("//"));
        assertEquals(keyword, colour(document, code.indexOf("if")));
        // A distinct count of 3 proves that keyword, string and comment colours all differ.
        assertEquals(3, List.of(keyword, string, comment).stream().distinct().count());
        int open = code.indexOf("{ f"), close = code.lastIndexOf('}');
        // The brace after "if (s)" pairs with the last } of the text.
        assertEquals(close, pairs.partner(open));
        // The paired brace is set in bold.
        assertTrue(StyleConstants.isBold(document.getCharacterElement(open).getAttributes()));
        // Nested brackets get a different colour: the [ inside the braces differs from the brace
        // itself.
        assertNotEquals(colour(document, open), colour(document, code.indexOf("[1")));
        assertEquals(-1, pairs.partner(code.indexOf("(\"")));
        // Both unpaired brackets report partner -1.
        assertEquals(-1, pairs.partner(code.indexOf("{\n")));
    }

    @Test
    void cssColourChipIsReplacedInItsOwnNotation() throws Exception {
        // As the gutter's colour chip does it: find the tokens, format the picked colour, replace in the document.
        JTextPane editor = new NoWrapTextPane();
        // Three colour tokens: #fff, the rgb() value and the hsl() value. #logo is a selector,
        // which find skips, as cssColourNotations also shows with #id.
        editor.setText("#logo { color: #fff; border: 1px solid rgb(0, 0, 0); }\n.x { background: hsl(0, 0%, 0%) }");
        // An alpha of 128 appears as 80 in hex and as 128 / 255 ≈ 0.502 in the functional
        // notations.
        Color picked = new Color(255, 0, 0, 128);
        // Replacing from the last token to the first keeps the offsets of the earlier tokens
        // valid, because each replace only changes the length of the text after it.
        for (int index = 2; index >= 0; index--) {
            CssColorParser.Token token = CssColorParser.find(EditorDocumentText.read(editor)).get(index);
            ((AbstractDocument) editor.getDocument()).replace(token.from(), token.to() - token.from(), CssColorParser.format(token, picked), null);
        }
        // Each token keeps its notation. Hex gains an alpha byte, rgb becomes rgba, and hsl
        // becomes hsla with red as hue 0, 100% saturation and 50% lightness.
        assertEquals("#logo { color: #ff000080; border: 1px solid rgba(255, 0, 0, 0.502); }\n.x { background: hsla(0, 100%, 50%, 0.502) }", EditorDocumentText.read(editor));
        // Parsing again yields exactly the picked colour, so 0.502 rounds back to alpha 128 (0.502
        // × 255 ≈ 128.01).
        assertEquals(List.of(picked, picked, picked), CssColorParser.find(EditorDocumentText.read(editor)).stream().map(CssColorParser.Token::color).toList());
    }

    @Test
    void findBarCountsStepsAndReplaces() throws Exception {
        JTextPane editor = new NoWrapTextPane();
        // The bar gets the editor it works on through a supplier.
        FindBar bar = new FindBar(() -> editor);
        SwingUtilities.invokeAndWait(() -> {
            editor.setText("App.a = 1;\napp.b = App.a;\n");
            editor.setCaretPosition(0);
            editor.setSize(600, 300);
            bar.showFind(true);
            // Field 0 is the search field and field 1 the replacement, counted in component-tree
            // order.
            field(bar, 0).setText("app");
            // Search ignores case by default: "App" twice and "app" once give 3 matches, and the
            // counter starts at the first.
            assertEquals("1 / 3", label(bar, "/").getText());
            button(bar, "↓").doClick();
            assertEquals("app", editor.getSelectedText());
            // The match at 0 counts as current, so the down button moves to the second match. It
            // starts at 11, right after the 11 characters of the first line and its line break.
            assertEquals(11, editor.getSelectionStart());
            field(bar, 1).setText("Bot");
            // Ersetzen replaces only the current match.
            button(bar, "Ersetzen").doClick();
            assertEquals("App.a = 1;\nBot.b = App.a;\n", EditorDocumentText.read(editor));
            // Replacing all changes the two remaining "App" matches.
            button(bar, "Alle ersetzen").doClick();
            assertEquals("Bot.a = 1;\nBot.b = Bot.a;\n", EditorDocumentText.read(editor));
            // After that, no match for "app" is left.
            assertEquals("Keine Treffer", label(bar, "Treffer").getText());
        });
    }

    @Test
    void quickOpenPutsFileNameMatchesFirst() {
        List<String> files = new ArrayList<>(List.of("lib/a_p_p.js", "app/main.js", "src/myapp.js", "www/style.css", "src/app.js"));
        // The filter drops www/style.css but keeps lib/a_p_p.js, whose letters a, p, p appear in
        // order.
        files.removeIf(file -> !QuickOpenDialog.match(file, "app"));
        files.sort(Comparator.comparingInt(file -> QuickOpenDialog.rank(file, "app")));
        // The expected order is: exact file name first, then a file name containing the query,
        // then a match only in the folder, then the scattered letters.
        assertEquals(List.of("src/app.js", "src/myapp.js", "app/main.js", "lib/a_p_p.js"), files);
    }

    @Test
    void assistantPanelRendersAnAnswer() {
        // Covers a ## heading turned into h3, bold around inline code, a fenced block whose < and
        // quotes are escaped, and a dash list.
        String html = MarkdownRenderer.render("## Lösung\nNutze **`user.sendPrivateMessage(text)`**:\n```js\nif (a < b) user.sendPrivateMessage('<b>');\n```\n- eins\n- zwei");
        assertEquals("<h3>Lösung</h3><div>Nutze <b><code style='color:#dbc0ff;background:#28283b'>user.sendPrivateMessage(text)</code></b>:</div>"
                + "<pre style='background:#0d0f18;color:#d6e7f5;padding:9px;font-family:monospace;white-space:pre-wrap;'>if (a &lt; b) user.sendPrivateMessage(&#39;&lt;b&gt;&#39;);\n</pre>"
                + "<ul><li>eins</li><li>zwei</li></ul>", html);
        // optimize turns CRLF into LF, collapses runs of blank lines to one, and drops the blank
        // lines at the end. Blank lines inside the fence stay.
        assertEquals("Frage\n\nzwei Absätze\n```\n\n\n```", TextCompactor.optimize("Frage\r\n\r\n\r\n\r\nzwei Absätze\n```\n\n\n```\n\n").text());
        String prompt = PromptBuilder.forTask("Wie nutze ich sendPrivateMessage?");
        assertTrue(prompt.startsWith(PromptBuilder.instructions()));
        // A task that names sendPrivateMessage gets a line for it under User after the
        // instructions.
        assertTrue(prompt.contains("User\tsendPrivateMessage"));
        // A task that names no known API gets the instructions alone.
        assertEquals(PromptBuilder.instructions(), PromptBuilder.forTask("Wie geht das?"));
    }

    @Test
    void toolWindowsShowTheOverviewAndTheAppData() throws Exception {
        try (TestServer server = new TestServer()) {
            // The app stores a persistence value at start, so the data tab has something to show.
            Path project = server.project("Daten", "var App = {}; App.onAppStart = function () { KnuddelsServer.getPersistence().setString('gruss', 'hallo'); };", null);
            server.post("/api/apps", Map.of("appId", "Daten", "path", project.toString(), "start", true));
            TestServer.await(() -> log(server, "Daten").contains("gestartet"), "App gestartet");
            // The IDE's endpoint (DevelopmentTool.api): JSON lists arrive under "_".
            ToolWindows windows = new ToolWindows((method, path, body) -> {
                var response = server.request(method, path, body == null ? null : Json.stringify(body));
                Object parsed = Json.parse(response.body());
                if (response.statusCode() >= 300) throw new IOException(response.body());
                @SuppressWarnings("unchecked") Map<String, Object> map = parsed instanceof Map<?, ?> ? (Map<String, Object>) parsed : Map.of("_", parsed);
                return map;
            }, () -> "Daten");
            try {
                JLabel status = label(windows, "Projekt");
                // The tab at index 2 holds the data text area.
                JTextArea data = (JTextArea) find(windows.getComponentAt(2), JTextArea.class::isInstance);
                // Both steps run on the event thread, as Swing needs.
                SwingUtilities.invokeAndWait(() -> { windows.projectChanged("Daten"); windows.setSelectedIndex(2); });
                // The overview status must end in the running state and the data must show the
                // stored value, both within one wait.
                TestServer.await(() -> status.getText().endsWith("Läuft") && data.getText().contains("\"gruss\": \"hallo\""), "Übersicht und Daten");
                // The Stop button sits on the first tab.
                SwingUtilities.invokeAndWait(() -> button(windows.getComponentAt(0), "Stop").doClick());
                TestServer.await(() -> status.getText().endsWith("Gestoppt"), "Stop");
            } finally {
                // shutdown runs in finally, so the windows are shut down even when a wait fails.
                windows.shutdown();
            }
        }
    }

    // ---- the rules those jobs rest on ----

    @Test
    void bracketsInsideStringsCommentsAndRegexStayUnpairedAndMismatchesAreMarked() {
        // '^' marks the brackets that get a partner.
        assertPaired("main.js", "f(')', \"]\", /* } */ x) // {",
                                " ^                   ^     ");
        // The ) inside the regex's bracket class stays unpaired, while g(r) pairs.
        assertPaired("main.js", "var r = /[)]/; g(r)",
                                "                ^ ^");
        // Here the slashes are divisions, not regex starts, so the brackets after them pair
        // normally.
        assertPaired("main.js", "x = (a) / (b) / 2; y(z)",
                                "    ^ ^   ^ ^       ^ ^");
        // Inside ${...} the code's brackets pair, while the ) in the template's plain text does
        // not.
        assertPaired("main.js", "var t = `a ${b(1)} )`; h()",
                                "            ^ ^ ^^      ^^");
        // In CSS, the brace in the string and the brace in the comment stay unpaired.
        assertPaired("style.css", "a { content: '}'; } /* { */ b { }",
                                  "  ^               ^           ^ ^");
        // In jsonc, the // line comment and the string both hide their braces.
        assertPaired("data.jsonc", "{\"a\": \"}\", // }\n \"b\": [1]}",
                                   "^                     ^ ^^");
        // In HTML, brackets in the attribute value stay unpaired. The text's (x) and the script's
        // code pair, except the } in the script's string.
        assertPaired("index.html", "<div title=\"f(\">(x)</div><script>if (a) { b('}'); }</script>",
                                   "                ^ ^                 ^ ^ ^  ^   ^  ^          ");
        // With crossed brackets, the ( and the ) at 0 and 2 still pair. The [ between them, the ]
        // and the lone } get no partner.
        assertPaired("main.js", "([)] }",
                                "^ ^   ");
    }

    @Test
    void cssColourNotations() {
        // Short hex repeats each digit: #abc gives 170, 187, 204, and f008 gives alpha 0x88 = 136.
        // Alpha .5 rounds to 128 and 25% to 64. Hue -120 wraps to 240, which is blue.
        Map<String, Color> expected = Map.of("#abc", new Color(170, 187, 204), "#aabbcc80", new Color(170, 187, 204, 128), "#f008", new Color(255, 0, 0, 136),
                "RGB(100%, 0%, 0%)", Color.RED, "rgba(0,0,255,.5)", new Color(0, 0, 255, 128), "rgb(0 255 0 / 25%)", new Color(0, 255, 0, 64),
                "hsl(120, 100%, 50%)", Color.GREEN, "hsla(240deg 100% 50% / 0.5)", new Color(0, 0, 255, 128), "hsl(-120, 100%, 50%)", Color.BLUE);
        expected.forEach((css, color) -> assertEquals(color, CssColorParser.parse(css), css));
        // A five-digit hex, a two-argument rgb, a turn unit and color() all give null.
        for (String invalid : List.of("#12345", "rgb(1, 2)", "hsl(0.5turn, 100%, 50%)", "color(red)")) assertNull(CssColorParser.parse(invalid), invalid);
        String css = "#id { color: #fff } /* #000 */ a::after { content: 'rgb(1,2,3)'; border-color: #1234567; fill: #00ff00 }";
        // find skips the #id selector, the hex in the comment, the rgb inside the string and the
        // seven-digit hex, keeping only #fff and #00ff00.
        assertEquals(List.of("#fff", "#00ff00"), CssColorParser.find(css).stream().map(CssColorParser.Token::source).toList());
    }

    @Test
    void findTakesRegexCharactersLiterallyAndCaseOnlyWhenAsked() throws Exception {
        JTextPane editor = new NoWrapTextPane();
        FindBar bar = new FindBar(() -> editor);
        SwingUtilities.invokeAndWait(() -> {
            editor.setText("a.b axb A.B (x)");
            editor.setCaretPosition(0);
            bar.showFind(true);
            field(bar, 0).setText("a.b");
            // The dot is taken literally: "a.b" and, ignoring case, "A.B" match, but "axb" does
            // not.
            assertEquals("1 / 2", label(bar, "/").getText());
            // Aa turns on case-sensitive matching, which leaves only "a.b".
            button(bar, "Aa").doClick();
            assertEquals("1 / 1", label(bar, "/").getText());
            field(bar, 0).setText("(x)");
            field(bar, 1).setText("$1\\");
            button(bar, "Alle ersetzen").doClick();
            // The parentheses are searched literally, and the replacement "$1\" is inserted as
            // typed, with no group reference or escape.
            assertEquals("a.b axb A.B $1\\", EditorDocumentText.read(editor));
        });
    }

    @Test
    void quickOpenRanksByFileNameAlsoWithWindowsSeparators() {
        // Backslash and slash separators give the same rank.
        assertEquals(QuickOpenDialog.rank("www/deep/app.js", "app"), QuickOpenDialog.rank("www\\deep\\app.js", "app"));
    }

    @Test
    void markdownEscapesHtmlAndKeepsDollarsBackslashesAndStarsInCode() {
        // Inside code, the stars become &#42; so they are not read as emphasis. Dollars and the
        // backslash stay as written.
        assertEquals("<code style='color:#dbc0ff;background:#28283b'>${name} \\n a &#42; b &#42; c</code> kostet <b>$5</b>, <i>$3</i>",
                MarkdownRenderer.inline("`${name} \\n a * b * c` kostet **$5**, *$3*"));
        // Raw HTML is escaped, and the javascript: link stays plain text. The https link becomes
        // an anchor whose & and ' are escaped in href.
        assertEquals("&lt;img src=x onerror=&quot;alert(1)&quot;&gt; [x](javascript:alert(1)) <a href='https://e.de/?a=1&amp;b=&#39;' style='color:#b6a0fb'>$1</a>",
                MarkdownRenderer.inline("<img src=x onerror=\"alert(1)\"> [x](javascript:alert(1)) [$1](https://e.de/?a=1&b=')"));
    }

    @Test
    void projectNamesFollowTheWindowsFolderRules() {
        // Rejected: empty, a single character, 71 characters, a slash, a colon, a trailing dot, a
        // tab, and reserved device names in any case, even with an extension.
        for (String bad : List.of("", "a", "x".repeat(71), "Mein/App", "App:1", "App.", "con", "Com1.js", "lpt9.txt", "tab\tname"))
            assertThrows(IllegalArgumentException.class, () -> ProjectCreator.checkName(bad), bad);
        assertEquals("Meine App 2", ProjectCreator.checkName("  Meine App 2 "));
        // A name that only starts with a reserved device name passes.
        assertEquals("Console", ProjectCreator.checkName("Console"));
    }

    // ---- helpers ----

    private static void assertPaired(String file, String text, String marks) {
        BracketMatcher.Pairs pairs = Brackets.pairs(text, file);
        StringBuilder paired = new StringBuilder();
        // Builds a mark string of the same length as the text: ^ where partner finds a bracket, a
        // space elsewhere.
        for (int index = 0; index < text.length(); index++) paired.append(pairs.partner(index) >= 0 ? '^' : ' ');
        // Trailing spaces are stripped on both sides, so the expected marks need no padding to the
        // text's length.
        assertEquals(marks.stripTrailing(), paired.toString().stripTrailing(), text);
    }

    private static Color colour(StyledDocument document, int offset) { return StyleConstants.getForeground(document.getCharacterElement(offset).getAttributes()); }

    private static List<String> names(Path project) throws IOException {
        // Paths are relative, use / separators and are sorted, so folders such as www are listed
        // as well, and the result is the same on Windows.
        try (var walk = Files.walk(project)) { return walk.filter(path -> !path.equals(project)).map(path -> project.relativize(path).toString().replace('\\', '/')).sorted().toList(); }
    }

    private static String log(TestServer server, String app) {
        // Any failure, such as the app not being registered yet, gives an empty string, so callers
        // keep waiting.
        try { return Json.stringify(server.get("/api/apps/" + app + "/logs?after=0")); } catch (Exception notYet) { return ""; }
    }

    /**
     * Depth-first and parent before children. The first component that matches wins, or null if
     * none does.
     */
    private static Component find(Component root, Predicate<Component> wanted) {
        if (wanted.test(root)) return root;
        if (root instanceof Container container) for (Component child : container.getComponents()) { Component hit = find(child, wanted); if (hit != null) return hit; }
        return null;
    }

    private static AbstractButton button(Component root, String text) { return (AbstractButton) find(root, component -> component instanceof AbstractButton button && text.equals(button.getText())); }

    private static JLabel label(Component root, String part) { return (JLabel) find(root, component -> component instanceof JLabel label && label.getText().contains(part)); }

    private static JTextField field(Component root, int index) {
        List<Component> fields = new ArrayList<>();
        // The predicate always answers false, so find visits every component and collects the text
        // fields in tree order.
        find(root, component -> { if (component instanceof JTextField) fields.add(component); return false; });
        return (JTextField) fields.get(index);
    }
}
