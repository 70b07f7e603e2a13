/*
 * Adds a menu entry that asks for a repository URL, clones it with git into the workspace and
 * opens the clone as the project. install reaches the IDE's private window field and openProject
 * method by reflection. The clone runs on a daemon worker thread, and both the result and any
 * failure go back to the Swing thread through invokeLater.
 */
package de.pelvera.knuddelslocal;

import java.awt.Window;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** "Datei → Git-Repository klonen …": clones a repository into the workspace with git and opens it as the project. */
final class GitHubWorkspace {
    private GitHubWorkspace() { }

    static void install(DevelopmentTool ide) {
        JFrame window = (JFrame) field(ide, "window");
        JMenuBar bar = window.getJMenuBar();
        // The first menu is taken as the file menu; with no menu bar or no menus nothing is
        // installed.
        JMenu file = bar == null || bar.getMenuCount() == 0 ? null : bar.getMenu(0);
        if (file == null) return;
        JMenuItem clone = new JMenuItem("Git-Repository klonen …");
        clone.addActionListener(event -> {
            String url = Dialogs.input(window, "Git-Repository klonen", "Repository-URL (z. B. https://github.com/NAME/REPO.git)", "");
            if (url == null || url.isBlank()) return;
            Thread worker = new Thread(() -> {
                try {
                    Path target = cloneInto(Workspaces.ensureWorkspace(), url.trim());
                    SwingUtilities.invokeLater(() -> open(ide, target));
                } catch (Exception failure) {
                    SwingUtilities.invokeLater(() -> Dialogs.alert(window, "Git-Repository klonen", failure.getMessage()));
                }
            }, "ide-git-clone");
            worker.setDaemon(true);
            worker.start();
        });
        // Index 2 puts the entry third in the menu.
        file.add(clone, 2);
    }

    /** Clones url into workspace/NAME, NAME being the repository name without ".git"; returns the clone. */
    static Path cloneInto(Path workspace, String url) throws Exception {
        String name = url.replaceAll("[/\\\\]+$", "");
        // Taking the text after ':' as well handles the scp form "host:repo.git".
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(':')) + 1).replaceAll("\\.git$", "");
        if (name.isBlank() || !name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) throw new IllegalArgumentException("Ungültige Repository-URL: " + url);
        Path target = workspace.resolve(name);
        if (Files.exists(target)) throw new IllegalArgumentException("Der Zielordner existiert bereits: " + target);
        // "--" makes git read the URL as a positional argument even if it begins with '-'.
        ProcessBuilder builder = new ProcessBuilder("git", "clone", "--", url, target.toString()).redirectErrorStream(true);
        // With prompting off, git fails instead of waiting for credentials that nobody can enter.
        builder.environment().put("GIT_TERMINAL_PROMPT", "0");
        Process git = builder.start();
        git.getOutputStream().close();
        // Reading to the end of the stream before waiting keeps git from blocking on a full output
        // pipe.
        String output = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!git.waitFor(10, TimeUnit.MINUTES) || git.exitValue() != 0) throw new IllegalStateException("git clone fehlgeschlagen:\n" + output.strip());
        return target;
    }

    private static void open(DevelopmentTool ide, Path folder) {
        try {
            Method open = DevelopmentTool.class.getDeclaredMethod("openProject", Path.class);
            open.setAccessible(true);
            open.invoke(ide, folder);
        } catch (ReflectiveOperationException failure) {
            // The alert shows the cause of the reflective failure, which is "null" when there is
            // none.
            Dialogs.alert((Window) field(ide, "window"), "Git-Repository klonen", String.valueOf(failure.getCause()));
        }
    }

    private static Object field(Object owner, String name) {
        try {
            var field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("IDE-Feld nicht verfügbar: " + name, failure);
        }
    }
}
