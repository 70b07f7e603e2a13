/*
 * Drives one DevelopmentTool, built in @BeforeAll on the event thread, with synthetic key and
 * mouse events. It reads and calls the tool's private fields and methods through reflection. Each
 * interaction goes through edt, which queues a Callable with invokeLater and waits up to 20 s,
 * then lists the open dialogs on timeout. Jobs that open a modal dialog run through later or
 * answering, so the test thread can find the dialog and click it while the event thread is held
 * inside it. After each test, leftover dialogs are disposed and all documents are marked clean, so
 * the next test is not stopped by an unsaved-changes question. Projects are written into the
 * workspace by project and opened by openProject, which waits for the explorer to load.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that live in the IDE's windows, through DevelopmentTool built as its main() builds it and driven with
 * real key and mouse events; modal questions are answered by clicking their buttons. Needs a display (CI: xvfb-run).
 * One IDE for the class, as in the program: each IDE adds a key dispatcher for the whole program that takes Ctrl+S and the like.
 */
class IdeWindowTest {
    /**
     * Modifier masks for the synthetic KeyEvents.
     */
    private static final int CTRL = InputEvent.CTRL_DOWN_MASK, SHIFT = InputEvent.SHIFT_DOWN_MASK;
    /**
     * Static, because every test shares the one IDE and server created in startIde.
     */
    private static TestServer server;
    private static DevelopmentTool ide;
    private static JFrame window;

    @BeforeAll
    static void startIde() throws Exception {
        // The quiet update check 10 s after start asks this machine, never the update server.
        if (System.getProperty("kdt.update.manifest") == null) System.setProperty("kdt.update.manifest", "http://127.0.0.1:9/update.json");
        server = new TestServer(); // sets knuddels.local.port and kdt.documents, which the IDE reads
        // Runs on the event thread in this order: configure the theme, call DevelopmentTool's
        // private static uiTheme (a null owner for a static call), build the IDE, read its private
        // window field, and show it.
        edt(() -> { Theme.configure(); invokeIn(DevelopmentTool.class, null, "uiTheme"); ide = new DevelopmentTool(); window = get(ide, "window"); window.setVisible(true); return null; });
    }

    @AfterAll
    static void closeIde() throws Exception {
        // Closes the way a user would, with a WINDOW_CLOSING event. leaveNothingOpen has already
        // marked the documents clean, so no save question comes up.
        edt(() -> { window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)); return null; });
        // The window must have been disposed by the close.
        assertFalse(window.isDisplayable());
        server.close();
    }

    @AfterEach
    void leaveNothingOpen() throws Exception {
        edt(() -> {
            // Disposes dialogs a failed test left open, which would otherwise block the next
            // test's modal waits.
            for (Window open : Window.getWindows()) if (open instanceof JDialog dialog && dialog.isShowing()) dialog.dispose();
            // Clears every document's dirty flag through the private setDirty.
            for (Object document : documents().values()) invoke(document, "setDirty", false);
            return null;
        });
    }

    // ---- one test per job ----

    @Test
    void openProjectListsItsFilesInTheExplorerAndADoubleClickOpensOne() throws Exception {
        // Besides the shown files, the project holds node_modules, .git and target folders, and
        // link.js below. None of them appear in the expected explorer list.
        Path project = project("Explorer", "main.js", "var App = {};", "Zeta.js", "", "alpha.txt", "", "www/index.html", "", "www/style.css", "",
                "node_modules/x/index.js", "", ".git/config", "", "target/A.class", "");
        Files.createSymbolicLink(project.resolve("link.js"), project.resolve("main.js"));
        openProject(project);
        JTree tree = get(ide, "tree");
        TreeNode root = edt(() -> (TreeNode) tree.getModel().getRoot());
        // Folders come first, then files sorted without regard to case (alpha, main, Zeta).
        assertEquals(List.of("www", "alpha.txt", "main.js", "Zeta.js"), edt(() -> names(root)));
        edt(() -> { tree.expandPath(new TreePath(new Object[] { root, root.getChildAt(0) })); return null; });
        // Folder children load after expanding, so until polls until www lists its two files.
        until("www geladen", () -> names(root.getChildAt(0)).equals(List.of("index.html", "style.css")));
        edt(() -> {
            tree.setSelectionPath(new TreePath(new Object[] { root, root.getChildAt(2) }));
            // A MOUSE_CLICKED event with a click count of 2 on the selected main.js node opens it.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 40, 40, 2, false));
            return null;
        });
        assertEquals("var App = {};", edt(() -> editor().getText()));
        assertEquals("Explorer", edt(() -> ((JLabel) get(ide, "projectLabel")).getText()));
        ((CompletableFuture<?>) get(ide, "projectRegistration")).get(20, TimeUnit.SECONDS); // registered with the AppServer
        assertTrue(Json.stringify(server.get("/api/apps")).contains("\"Explorer\""));
    }

    @Test
    void openingAFileShowsItInItsOwnTab() throws Exception {
        Path project = project("Oeffnen", "main.js", "var App = {};\nApp.x = 1;", "www/app.js", "");
        openProject(project);
        JTabbedPane tabs = get(ide, "tabs");
        JTextPane editor = open(project.resolve("main.js"));
        assertEquals("var App = {};\nApp.x = 1;", edt(editor::getText));
        assertEquals("Geöffnet: main.js", edt(IdeWindowTest::status));
        // The tab title is the file name alone.
        assertEquals(List.of("main.js"), edt(() -> tabTitles(tabs)));
        open(project.resolve("www/app.js"));
        open(project.resolve("main.js"));
        // Reopening main.js selects its existing tab instead of adding one, and the tab order
        // stays as it was.
        assertEquals(List.of("main.js", "app.js"), edt(() -> tabTitles(tabs)));
        // The active editor is the same component the first open returned.
        assertEquals(editor, edt(IdeWindowTest::editor));
        assertTrue(edt(() -> ((JLabel) get(ide, "editorPosition")).getText()).startsWith("Zeile 1, Spalte 1"));
    }

    @Test
    void ctrlSSavesTheActiveFile() throws Exception {
        Path main = project("Speichern", "main.js", "var App = {};").resolve("main.js");
        openProject(main.getParent());
        JTextPane editor = open(main);
        edt(() -> { editor.setCaretPosition(0); type(editor, "x = 1; "); return null; });
        // Typing marks the document dirty, which appends two spaces and ● to the tab title.
        assertEquals("main.js  ●", edt(() -> title(main).getText()));
        edt(() -> press(editor, KeyEvent.VK_S, CTRL));
        // The saved file holds exactly the edited text.
        assertEquals("x = 1; var App = {};", Files.readString(main));
        assertEquals("main.js", edt(() -> title(main).getText()));
        assertEquals("Gespeichert: main.js", edt(IdeWindowTest::status));
    }

    @Test
    void ctrlShiftSSavesEveryChangedFile() throws Exception {
        Path project = project("AlleSpeichern", "main.js", "a", "www/app.js", "b", "www/index.html", "c");
        openProject(project);
        // Both files get "2" after their first character, which makes them dirty.
        for (String file : List.of("main.js", "www/app.js")) { JTextPane editor = open(project.resolve(file)); edt(() -> { editor.setCaretPosition(1); type(editor, "2"); return null; }); }
        JTextPane clean = open(project.resolve("www/index.html"));
        Files.setLastModifiedTime(project.resolve("www/index.html"), FileTime.fromMillis(0)); // saving this unchanged file would ask about a conflict
        // Pressed on the clean editor: the shortcut saves the other, dirty documents, not only the
        // focused one.
        edt(() -> press(clean, KeyEvent.VK_S, CTRL | SHIFT));
        assertEquals(List.of("a2", "b2", "c"), List.of(Files.readString(project.resolve("main.js")), Files.readString(project.resolve("www/app.js")), Files.readString(project.resolve("www/index.html"))));
        // No document is left dirty afterwards.
        assertFalse(edt(() -> { for (Object document : documents().values()) if ((boolean) get(document, "dirty")) return true; return false; }));
    }

    @Test
    void ctrlWClosesATabAndAsksAboutUnsavedChanges() throws Exception {
        Path main = project("Schliessen", "main.js", "alt", "app.config", "").resolve("main.js");
        openProject(main.getParent());
        JTextPane config = open(main.resolveSibling("app.config"));
        edt(() -> press(config, KeyEvent.VK_W, CTRL)); // unchanged: closes without a question
        JTextPane editor = open(main);
        edt(() -> { editor.setCaretPosition(0); type(editor, "neu "); return null; });
        // Cancelling keeps the tab and its unsaved text. The returned text shows the question and
        // the order of its three buttons.
        List<String> asked = answering(() -> press(editor, KeyEvent.VK_W, CTRL), "Ungespeicherte Änderungen", "Abbrechen", null);
        assertEquals(List.of("Änderungen an main.js speichern? Abbrechen Verwerfen Speichern"), asked);
        assertEquals(1, edt(() -> documents().size()));
        // Discarding closes the tab and leaves the file on disk unchanged.
        answering(() -> press(editor, KeyEvent.VK_W, CTRL), "Ungespeicherte Änderungen", "Verwerfen", null);
        assertEquals(0, edt(() -> documents().size()));
        assertEquals("alt", Files.readString(main));
        JTextPane again = open(main);
        edt(() -> { again.setCaretPosition(0); type(again, "neu "); return null; });
        // Saving from the question writes the edit first and then closes the tab.
        answering(() -> press(again, KeyEvent.VK_W, CTRL), "Ungespeicherte Änderungen", "Speichern", null);
        assertEquals(0, edt(() -> documents().size()));
        assertEquals("neu alt", Files.readString(main));
    }

    @Test
    void savingAFileChangedOnDiskAsksBeforeOverwriting() throws Exception {
        Path main = project("Konflikt", "main.js", "eins").resolve("main.js");
        openProject(main.getParent());
        JTextPane editor = open(main);
        edt(() -> { editor.setCaretPosition(0); type(editor, "editor "); return null; });
        Files.writeString(main, "von außen");
        // The file time is set 5 s ahead, so the outside change shows up even where file times are
        // coarse.
        Files.setLastModifiedTime(main, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        // Cancelling leaves the outside content on disk and the tab still marked dirty.
        List<String> asked = answering(() -> press(editor, KeyEvent.VK_S, CTRL), "Dateikonflikt", "Abbrechen", null);
        assertTrue(asked.get(0).startsWith("Die Datei wurde außerhalb des Editors geändert. Trotzdem überschreiben?"), asked.get(0));
        assertEquals("von außen", Files.readString(main));
        assertEquals("main.js  ●", edt(() -> title(main).getText()));
        // Choosing to overwrite writes the editor's text over the outside change.
        answering(() -> press(editor, KeyEvent.VK_S, CTRL), "Dateikonflikt", "Überschreiben", null);
        assertEquals("editor eins", Files.readString(main));
        edt(() -> { editor.setCaretPosition(0); type(editor, "!"); press(editor, KeyEvent.VK_S, CTRL); return null; }); // saved once: no question any more
        assertEquals("!editor eins", Files.readString(main));
    }

    @Test
    void undoAndRedoTakeTheEditsOfOneEventAsOneStep() throws Exception {
        Path main = project("Rueckgaengig", "main.js", "var a = 1;").resolve("main.js");
        openProject(main.getParent());
        JTextPane editor = open(main);
        // Replacing the selected "1" with "2" removes one character and inserts one.
        edt(() -> { editor.select(8, 9); type(editor, "2"); return null; }); // a replace: removal and insertion
        edt(() -> { editor.setCaretPosition(10); type(editor, " "); return null; });
        // The six characters go out in one edt call and are undone by a single Ctrl+Z below. The
        // space typed in the call before is a step of its own.
        edt(() -> { type(editor, "b = 3;"); return null; });
        assertEquals("var a = 2; b = 3;", edt(editor::getText));
        edt(() -> press(editor, KeyEvent.VK_Z, CTRL));
        assertEquals("var a = 2; ", edt(editor::getText));
        // Two more undos take back the space, then the replacement, removal and insertion
        // together.
        edt(() -> { press(editor, KeyEvent.VK_Z, CTRL); press(editor, KeyEvent.VK_Z, CTRL); return null; });
        assertEquals("var a = 1;", edt(editor::getText));
        edt(() -> press(editor, KeyEvent.VK_Z, CTRL)); // nothing left: the file's text as opened stays
        assertEquals("var a = 1;", edt(editor::getText));
        // Redo brings back only the replacement.
        edt(() -> press(editor, KeyEvent.VK_Y, CTRL));
        assertEquals("var a = 2;", edt(editor::getText));
    }

    @Test
    void ctrlDDuplicatesTheCaretsLine() throws Exception {
        Path main = project("Duplizieren", "main.js", "a();\nbb();\n").resolve("main.js");
        openProject(main.getParent());
        JTextPane editor = open(main);
        // Offset 7 is column 2 of the line "bb();", which starts at 5. The copy goes below, and
        // the caret moves to 11 + 2 = 13.
        edt(() -> { editor.setCaretPosition(7); press(editor, KeyEvent.VK_D, CTRL); return null; });
        assertEquals("a();\nbb();\nbb();\n", edt(editor::getText));
        assertEquals(13, edt(editor::getCaretPosition)); // the same column, one line down
        // The duplication is undone in one step.
        edt(() -> press(editor, KeyEvent.VK_Z, CTRL));
        assertEquals("a();\nbb();\n", edt(editor::getText));
    }

    @Test
    void ctrlSlashCommentsAndUncommentsTheCaretsLine() throws Exception {
        Path main = project("Kommentar", "main.js", "if (a) {\n    b();\n}").resolve("main.js");
        openProject(main.getParent());
        JTextPane editor = open(main);
        // Offset 12 lies inside the indented line, which starts at 9. The // goes after the
        // indentation, not at the line start.
        edt(() -> { editor.setCaretPosition(12); press(editor, KeyEvent.VK_SLASH, CTRL); return null; });
        assertEquals("if (a) {\n    //b();\n}", edt(editor::getText));
        // The same key on a commented line removes the //.
        edt(() -> press(editor, KeyEvent.VK_SLASH, CTRL));
        assertEquals("if (a) {\n    b();\n}", edt(editor::getText));
    }

    @Test
    void bracketsAndQuotesAreTypedInPairs() throws Exception {
        Path main = project("Paare", "main.js", "").resolve("main.js");
        openProject(main.getParent());
        JTextPane editor = open(main);
        edt(() -> { editor.setCaretPosition(0); type(editor, "f("); return null; });
        // The ( brings its ) along, and the caret stays between them, at offset 2.
        assertEquals("f()", edt(editor::getText));
        assertEquals(2, edt(editor::getCaretPosition));
        // Trace: ' gives '' with the caret at 3, x moves it to 4, the second ' steps to 5, [ adds
        // [] with the caret at 6, and { adds {} with the caret at 7.
        edt(() -> { type(editor, "'x'[{"); return null; }); // the second quote steps over the closing one
        assertEquals("f('x'[{}])", edt(editor::getText));
        assertEquals(7, edt(editor::getCaretPosition));
    }

    @Test
    void ctrlLGoesToALine() throws Exception {
        Path main = project("Zeile", "main.js", "a\nb\nccc\nd").resolve("main.js");
        openProject(main.getParent());
        JTextPane editor = open(main);
        answering(() -> press(editor, KeyEvent.VK_L, CTRL), "Gehe zu Zeile", "Übernehmen", " 3 ");
        assertEquals(4, edt(editor::getCaretPosition));
        assertTrue(edt(() -> ((JLabel) get(ide, "editorPosition")).getText()).startsWith("Zeile 3, Spalte 1"));
    }

    @Test
    void projectSearchFindsNamesAndLinesOutsideNodeModulesAndGitAndOpensAHit() throws Exception {
        Path project = project("Suche", "main.js", "var App = {};\nApp.onUserJoined = function (user) {\n  user.sendPrivateMessage('Hallo');\n};",
                "www/sendPrivateMessage.txt", "", "node_modules/lib/index.js", "sendPrivateMessage", ".git/COMMIT_EDITMSG", "sendPrivateMessage");
        openProject(project);
        JTextPane editor = open(project.resolve("main.js"));
        edt(() -> press(editor, KeyEvent.VK_F, CTRL | SHIFT));
        JDialog search = dialog("Projekt durchsuchen");
        JTextField query = edt(() -> (JTextField) find(search, JTextField.class::isInstance));
        // The query in upper case still matches, so project search ignores case.
        edt(() -> { query.setText("SENDPRIVATEMESSAGE"); return null; });
        // The count label appears only once the search is done, so until polls for it.
        until("Suchergebnis", () -> label(search, "Treffer") != null);
        assertEquals("2 Treffer", edt(() -> label(search, "Treffer").getText()));
        assertEquals(List.of("main.js:3 user.sendPrivateMessage('Hallo');", "www/sendPrivateMessage.txt:0 Dateiname stimmt überein"), edt(() -> hits(search, project)).stream().sorted().toList());
        // Another file is opened first, so following the hit has to switch back to main.js.
        open(project.resolve("www/sendPrivateMessage.txt"));
        // Selects the main.js hit by its position in the list, then posts an action event on the
        // query field, as Enter does.
        edt(() -> { JList<?> list = (JList<?>) find(search, JList.class::isInstance); list.setSelectedIndex(hits(search, project).indexOf("main.js:3 user.sendPrivateMessage('Hallo');")); query.postActionEvent(); return null; }); // Enter opens the chosen hit at its line
        assertEquals(editor, edt(IdeWindowTest::editor));
        assertEquals(edt(() -> editor.getText().indexOf("  user.")), edt(editor::getCaretPosition));
        // The search dialog stays open after opening a hit.
        assertTrue(search.isShowing());
    }

    @Test
    void helpCatalogOpensWithF1AndFiltersItsTopics() throws Exception {
        // F1 pressed on the explorer tree reaches the IDE's key handling.
        edt(() -> press((Component) get(ide, "tree"), KeyEvent.VK_F1, 0));
        JDialog help = dialog("Hilfe · Knuddels Development Tool");
        JList<?> topics = edt(() -> (JList<?>) find(help, JList.class::isInstance));
        JTextPane article = edt(() -> (JTextPane) find(help, JTextPane.class::isInstance));
        assertEquals(HelpCatalog.count(), edt(() -> topics.getModel().getSize()));
        // A label shows the topic count.
        assertTrue(edt(() -> label(help, "/   " + HelpCatalog.count() + " THEMEN   /") != null));
        // With no filter set, the first topic's article is shown.
        assertTrue(edt(article::getText).startsWith("ERSTE SCHRITTE   /   KNUDDELS DEVELOPMENT TOOL\n\nWillkommen\n"));
        JTextField filter = edt(() -> (JTextField) find(help, JTextField.class::isInstance));
        // The filter matches article text and ignores case, so "STRG+L" finds the two topics that
        // mention Strg+L.
        edt(() -> { filter.setText("STRG+L"); return null; });
        assertEquals(List.of("Suche, Ersetzen und Navigation", "Tastaturkürzel"), edt(() -> topicTitles(topics)));
        assertTrue(edt(article::getText).contains("Strg+L springt zu einer Zeile."));
        // The second topic is chosen, then the filter is widened.
        edt(() -> { topics.setSelectedIndex(1); filter.setText("strg+"); return null; }); // the chosen topic stays chosen while it matches
        assertEquals("Tastaturkürzel", edt(() -> ((HelpCatalog.Topic) topics.getSelectedValue()).title()));
        edt(() -> { filter.setText("gibt es nicht"); return null; });
        assertEquals(0, edt(() -> topics.getModel().getSize()));
        // An empty result shows a fixed message in the article pane.
        assertEquals("Keine Treffer für deine Suche.", edt(article::getText));
        edt(() -> { button(help, "Schließen").doClick(); return null; });
        assertFalse(help.isDisplayable());
    }

    @Test
    void aboutDialogShowsTheLogoAndLeadsToTheHelp() throws Exception {
        // Started with later, because the About dialog is modal and keeps the event thread inside
        // doClick until it closes.
        CompletableFuture<Void> shown = later(() -> { menuItem("Über Knuddels Development Tool …").doClick(); return null; });
        JDialog about = dialog("Über Knuddels Development Tool");
        ImageIcon logo = edt(() -> (ImageIcon) ((JLabel) find(about, component -> component instanceof JLabel label && label.getIcon() != null)).getIcon());
        // The logo icon measures 72 by 72 pixels.
        assertEquals(List.of(72, 72), List.of(logo.getIconWidth(), logo.getIconHeight())); // /ui/logo.png, scaled
        assertTrue(edt(() -> texts(about)).contains("Version 5.1.15"));
        edt(() -> { button(about, "Hilfe-Katalog").doClick(); return null; });
        // finish waits for the menu action to return, which happens once the About dialog has
        // closed.
        finish(shown);
        assertFalse(about.isDisplayable());
        // The help button closes About and opens the help catalogue.
        assertTrue(dialog("Hilfe · Knuddels Development Tool").isShowing());
    }

    // ---- the rules those jobs rest on ----

    @Test
    void openRefusesFilesOutsideTheProjectAndBinaryFiles() throws Exception {
        // The NUL bytes in bild.png make it count as binary.
        Path project = project("Grenzen", "main.js", "", "bild.png", "PNG\0\0");
        project("Nachbar", "main.js", "");
        Path outside = Files.writeString(Files.createTempDirectory("kdt-aussen-").resolve("geheim.js"), "geheim");
        // A symbolic link inside the project that points at a file outside it.
        Files.createSymbolicLink(project.resolve("geheim.js"), outside);
        openProject(project);
        for (Path file : List.of(outside, project.resolve("geheim.js"), project.resolve("../Nachbar/main.js")))
            assertEquals(List.of("Datei nicht innerhalb des Projekts oder größer als 3 MB. Schließen"), answering(() -> invoke(ide, "open", file), "Knuddels Development Tool", "Schließen", null), file.toString());
        assertEquals(List.of("Binärdateien können nicht als Text geöffnet werden. Schließen"), answering(() -> invoke(ide, "open", project.resolve("bild.png")), "Knuddels Development Tool", "Schließen", null));
        // None of the refused files left a document open.
        assertEquals(0, edt(() -> documents().size()));
    }

    @Test
    void wrappingASelectionInBracketsKeepsTheSelectedTextSelected() throws Exception {
        Path main = project("Umschliessen", "main.js", "f(abc)").resolve("main.js");
        openProject(main.getParent());
        JTextPane editor = open(main);
        // {2, 5} selects from left to right and {5, 2} from right to left, with the caret ending
        // at the second number.
        for (int[] selection : new int[][] { { 2, 5 }, { 5, 2 } }) { // selected left to right and right to left
            // setText resets the text on each pass. moveCaretPosition extends the selection from
            // the caret, and typing [ wraps it.
            edt(() -> { editor.setText("f(abc)"); editor.setCaretPosition(selection[0]); editor.moveCaretPosition(selection[1]); type(editor, "["); return null; });
            assertEquals("f([abc])", edt(editor::getText));
            assertEquals("abc", edt(editor::getSelectedText));
        }
    }

    @Test
    void editingKeysKeepToTheirLinesAndFileTypes() throws Exception {
        Path project = project("Randfaelle", "main.js", "a\nlast", "style.css", "a { }");
        openProject(project);
        JTextPane editor = open(project.resolve("main.js"));
        edt(() -> { editor.setCaretPosition(editor.getDocument().getLength()); press(editor, KeyEvent.VK_D, CTRL); return null; });
        // Ctrl+D on the last line, which has no line break, adds one before the copy.
        assertEquals("a\nlast\nlast", edt(editor::getText));
        // Two dialogs in turn: the line prompt, answered with a word, then an error message that
        // is closed.
        List<String> asked = answering(() -> press(editor, KeyEvent.VK_L, CTRL), "Gehe zu Zeile", "Übernehmen", "drei", "Knuddels Development Tool", "Schließen", null);
        assertEquals("Ungültige Zeilennummer. Schließen", asked.get(1));
        answering(() -> press(editor, KeyEvent.VK_L, CTRL), "Gehe zu Zeile", "Übernehmen", "99");
        // A line past the end puts the caret at the end of the document, offset 11 of
        // "a\nlast\nlast".
        assertEquals(11, edt(editor::getCaretPosition));
        JTextPane css = open(project.resolve("style.css"));
        edt(() -> press(css, KeyEvent.VK_SLASH, CTRL)); // "//" is no CSS comment
        // The CSS text stays unchanged.
        assertEquals("a { }", edt(css::getText));
    }

    @Test
    void savingKeepsTheFilesPermissionsAndLineEnds() throws Exception {
        Path main = project("Rechte", "main.js", "a\r\nb\r\n").resolve("main.js");
        Files.setPosixFilePermissions(main, PosixFilePermissions.fromString("rw-r--r--"));
        openProject(main.getParent());
        JTextPane editor = open(main);
        edt(() -> { type(editor, "x"); press(editor, KeyEvent.VK_S, CTRL); return null; });
        // The CRLF line ends survive the save next to the typed x.
        assertEquals("xa\r\nb\r\n", Files.readString(main));
        // The file keeps its permissions after saving.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(main)));
        // The folder still holds only main.js after the save, with no other file beside it.
        try (var files = Files.list(main.getParent())) { assertEquals(List.of("main.js"), files.map(file -> file.getFileName().toString()).toList()); }
    }

    @Test
    void projectSearchAndQuickOpenSkipOnlyNodeModulesAndGitFoldersInsideTheProject() throws Exception {
        // A project whose own path holds ".git" ("name.github.io"), a .gitignore and a file named like a skipped folder.
        Path project = project("seite.github.io", "main.js", "// Ziel", ".gitignore", "Ziel/", "node_modules.md", "Ziel", "node_modules/a.js", "Ziel", ".git/x", "Ziel");
        openProject(project);
        // Calls the private searchProject directly.
        edt(() -> invoke(ide, "searchProject", "ziel")); // as the explorer's search field does
        JDialog search = dialog("Projekt durchsuchen");
        until("Suchergebnis", () -> label(search, "Treffer") != null);
        // Only the copies inside the node_modules and .git folders are skipped.
        assertEquals(List.of(".gitignore:1 Ziel/", "main.js:1 // Ziel", "node_modules.md:1 Ziel"), edt(() -> hits(search, project)).stream().sorted().toList());
        // Ctrl+P pressed on the search dialog opens quick open, which is modal, hence later.
        CompletableFuture<Void> quickOpen = later(() -> press(search, KeyEvent.VK_P, CTRL));
        JDialog files = dialog("Datei öffnen");
        // The dialog is disposed in the same event-thread call that reads the list, which lets the
        // pending quick-open job return.
        assertEquals(List.of(".gitignore", "main.js", "node_modules.md"), edt(() -> { JList<?> list = (JList<?>) find(files, JList.class::isInstance); List<String> names = new ArrayList<>(); for (int index = 0; index < list.getModel().getSize(); index++) names.add(project.relativize((Path) list.getModel().getElementAt(index)).toString()); files.dispose(); return names.stream().sorted().toList(); }));
        finish(quickOpen);
    }

    // ---- helpers ----

    private static Path project(String name, String... filesAndContents) throws Exception {
        // The arguments alternate between a relative path and its content. Existing files are
        // overwritten and parent folders are created.
        Path folder = Workspaces.ensureWorkspace().resolve(name);
        for (int index = 0; index < filesAndContents.length; index += 2) {
            Path file = folder.resolve(filesAndContents[index]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, filesAndContents[index + 1]);
        }
        return folder;
    }

    /** Opens the folder as the project and waits until the explorer lists it. */
    private static void openProject(Path folder) throws Exception {
        edt(() -> invoke(ide, "openProject", folder));
        JTree tree = get(ide, "tree");
        // The root node must carry the folder's name and have its private loaded flag set, so the
        // wait also covers a previous project still showing.
        until("Explorer", () -> tree.getModel().getRoot() instanceof DefaultMutableTreeNode root && root.toString().equals(folder.getFileName().toString()) && (boolean) get(root, "loaded"));
    }

    /**
     * Opens the file and reads the active editor in the same event-thread call, so nothing can
     * switch tabs in between.
     */
    private static JTextPane open(Path file) throws Exception { return edt(() -> { invoke(ide, "open", file); return editor(); }); }

    private static JTextPane editor() throws Exception { return (JTextPane) invoke(ide, "activeEditor"); }

    private static Map<Path, Object> documents() throws Exception { return get(ide, "documents"); }

    /**
     * The documents map is keyed by real path, so toRealPath resolves the file before the lookup.
     */
    private static JLabel title(Path file) throws Exception { return get(documents().get(file.toRealPath()), "title"); }

    private static String status() throws Exception { return ((JLabel) get(ide, "status")).getText(); }

    private static List<String> tabTitles(JTabbedPane tabs) {
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < tabs.getTabCount(); index++) titles.add(tabs.getTitleAt(index));
        return titles;
    }

    private static List<String> names(TreeNode folder) {
        List<String> names = new ArrayList<>();
        for (int index = 0; index < folder.getChildCount(); index++) names.add(folder.getChildAt(index).toString());
        return names;
    }

    private static List<String> hits(JDialog search, Path project) {
        JList<?> list = (JList<?>) find(search, JList.class::isInstance);
        List<String> hits = new ArrayList<>();
        for (int index = 0; index < list.getModel().getSize(); index++) {
            ProjectSearchDialog.Hit hit = (ProjectSearchDialog.Hit) list.getModel().getElementAt(index);
            hits.add(project.relativize(hit.path()) + ":" + hit.line() + " " + hit.preview());
        }
        return hits;
    }

    private static List<String> topicTitles(JList<?> topics) {
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < topics.getModel().getSize(); index++) titles.add(((HelpCatalog.Topic) topics.getModel().getElementAt(index)).title());
        return titles;
    }

    private static JMenuItem menuItem(String text) {
        for (int index = 0; index < window.getJMenuBar().getMenuCount(); index++)
            for (Component item : window.getJMenuBar().getMenu(index).getMenuComponents()) if (item instanceof JMenuItem menuItem && text.equals(menuItem.getText())) return menuItem;
        throw new AssertionError("Kein Menüeintrag " + text);
    }

    private static Object press(Component target, int key, int modifiers) {
        // A KEY_PRESSED event with no character, which is what the shortcuts react to.
        target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED));
        return null;
    }

    private static void type(Component target, String characters) {
        for (char character : characters.toCharArray())
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, character));
    }

    /** Runs the job on the event thread and answers the modal dialogs it opens in turn (title, button, text to enter or null); returns what they said. */
    private static List<String> answering(Callable<?> job, String... answers) throws Exception {
        // Started with later, because the job may open a modal dialog and stay inside it until the
        // dialog is answered below.
        CompletableFuture<Void> done = later(job);
        List<String> said = new ArrayList<>();
        // The answers come in triples of dialog title, button text and input text (or null).
        for (int index = 0; index < answers.length; index += 3) {
            JDialog dialog = dialog(answers[index]);
            String button = answers[index + 1], input = answers[index + 2];
            said.add(edt(() -> {
                if (input != null) ((JTextField) find(dialog, JTextField.class::isInstance)).setText(input);
                // The text is read before the click, while the dialog is still showing.
                String text = texts(dialog);
                button(dialog, button).doClick();
                return text;
            }));
        }
        // After the last dialog, finish waits for the job to return and rethrows its failure.
        finish(done);
        return said;
    }

    private static CompletableFuture<Void> later(Callable<?> job) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Catches Throwable, so assertion errors inside the job reach the future, not the event
        // thread's handler.
        SwingUtilities.invokeLater(() -> { try { job.call(); done.complete(null); } catch (Throwable failure) { done.completeExceptionally(failure); } });
        return done;
    }

    private static <T> T edt(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> { try { result.complete(job.call()); } catch (Throwable failure) { result.completeExceptionally(failure); } });
        // Blocks the calling thread, so it must not be called on the event thread itself. There it
        // would wait on its own queue until the timeout.
        return finish(result);
    }

    private static <T> T finish(CompletableFuture<T> result) throws Exception {
        try { return result.get(20, TimeUnit.SECONDS); }
        catch (ExecutionException failure) { throw failure.getCause() instanceof Exception cause ? cause : failure; }
        catch (TimeoutException blocked) {
            List<String> open = new ArrayList<>();
            // A timeout almost always means a modal dialog is holding the event thread, so the
            // error lists every showing dialog with its texts.
            for (Window shown : Window.getWindows()) if (shown instanceof JDialog dialog && dialog.isShowing()) open.add(dialog.getTitle() + ": " + texts(dialog));
            throw new AssertionError("Blockiert, offene Dialoge: " + open);
        }
    }

    private static void until(String what, Callable<Boolean> condition) throws Exception {
        // An exception while checking, such as a field not set yet, counts as not yet true, so
        // polling goes on.
        TestServer.await(() -> { try { return edt(condition); } catch (Exception notYet) { return false; } }, what);
    }

    private static JDialog dialog(String title) throws Exception {
        JDialog[] found = new JDialog[1];
        TestServer.await(() -> {
            // If several showing dialogs share the title, the last one found wins.
            for (Window shown : Window.getWindows()) if (shown instanceof JDialog dialog && dialog.isShowing() && title.equals(dialog.getTitle())) found[0] = dialog;
            return found[0] != null;
        }, "Dialog " + title);
        return found[0];
    }

    /** The texts of the labels and buttons in the component, without HTML, joined by spaces. */
    private static String texts(Component root) {
        List<String> texts = new ArrayList<>();
        find(root, component -> {
            String text = component instanceof JLabel label ? label.getText() : component instanceof AbstractButton button ? button.getText() : null;
            // Strips HTML tags, turns &amp; back into &, and trims the text.
            if (text != null && !text.isBlank()) texts.add(text.replaceAll("<[^>]*>", "").replace("&amp;", "&").strip());
            return false;
        });
        return String.join(" ", texts);
    }

    private static Component find(Component root, Predicate<Component> wanted) {
        if (wanted.test(root)) return root;
        if (root instanceof Container container) for (Component child : container.getComponents()) { Component hit = find(child, wanted); if (hit != null) return hit; }
        return null;
    }

    private static AbstractButton button(Component root, String text) { return (AbstractButton) find(root, component -> component instanceof AbstractButton button && text.equals(button.getText())); }

    /**
     * Skips labels with no text, which getText can return for icon-only labels such as the About
     * logo.
     */
    private static JLabel label(Component root, String part) { return (JLabel) find(root, component -> component instanceof JLabel label && label.getText() != null && label.getText().contains(part)); }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) throws ReflectiveOperationException {
        // Searches the owner's class and then each superclass, so inherited private fields are
        // found as well.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
            try { Field field = type.getDeclaredField(name); field.setAccessible(true); return (T) field.get(owner); } catch (NoSuchFieldException inSuperclass) { }
        throw new NoSuchFieldException(name);
    }

    private static Object invoke(Object owner, String name, Object... arguments) throws Exception { return invokeIn(owner.getClass(), owner, name, arguments); }

    private static Object invokeIn(Class<?> type, Object owner, String name, Object... arguments) throws Exception {
        // Matches only by name and parameter count among the type's own declared methods, taking
        // the first that fits. Inherited methods are not searched.
        for (Method method : type.getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) { method.setAccessible(true); return method.invoke(owner, arguments); }
        throw new NoSuchMethodException(name);
    }
}
