/*
 * Validates a project name and creates a new UserApp project folder with starter files inside a
 * parent directory. create checks the name, makes the parent directories, resolves the parent to
 * its real path and refuses a project folder that already exists. It then writes the starter
 * files, each with CREATE_NEW so none is overwritten. If any step after the folder is made fails,
 * the finally block deletes the partial folder tree before the exception leaves.
 */
package de.pelvera.knuddelslocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;

final class ProjectCreator {
    private ProjectCreator() {
    }

    /**
     * BASIC writes only app.config and main.js, while UI adds a www folder with index.html,
     * style.css and app.js.
     */
    enum Template {
        BASIC,
        UI
    }

    static Path defaultLocation() {
        return Workspaces.workspace();
    }

    /**
     * Trims the input and treats null as empty, which then fails the length check. It rejects
     * names outside 2 to 70 characters and names holding a backslash, slash, < > : " | ? * or a
     * control character. It also rejects names ending in a dot and Windows device names with or
     * without an extension, matched case-insensitively, so "con" and "Lpt3.txt" both fail.
     */
    static String checkName(String raw) {
        String name = raw == null ? "" : raw.trim();
        if (name.length() < 2 || name.length() > 70
                || name.matches(".*[\\\\/<>:\"|?*\\p{Cntrl}].*")
                || name.endsWith(".") || name.equals(".") || name.equals("..")
                || name.matches("(?i)^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?$")) {
            throw new IllegalArgumentException("Der Projektname muss 2–70 Zeichen lang sein und darf keine reservierten Zeichen oder Windows-Namen enthalten.");
        }
        return name;
    }

    static Path create(Path parent, String rawName, Template template) throws IOException {
        String name = checkName(rawName);
        if (parent == null) {
            throw new IllegalArgumentException("Speicherort fehlt.");
        }
        Path directory = parent.toAbsolutePath().normalize();
        if (Files.isSymbolicLink(directory)) {
            throw new IOException("Symbolische Verknüpfungen sind als Ziel nicht erlaubt.");
        }
        // toRealPath below needs the directory to exist, so it is created first.
        Files.createDirectories(directory);
        Path project = directory.toRealPath().resolve(name);
        // NOFOLLOW_LINKS makes a dangling link with the project name count as existing.
        if (Files.exists(project, LinkOption.NOFOLLOW_LINKS)) {
            throw new FileAlreadyExistsException("Der Projektordner existiert bereits: " + project);
        }
        // This also fails if the folder appeared after the check above. Because it runs before the
        // try, such a folder is never touched by the cleanup.
        Files.createDirectory(project);
        boolean created = false;
        try {
            Files.writeString(project.resolve("app.config"), "// Knuddels UserApp Konfiguration\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            Files.writeString(project.resolve("main.js"),
                    """
                    var App = {};

                    App.onAppStart = function () {
                        KnuddelsServer.getDefaultLogger().info('UserApp gestartet');
                    };

                    App.onUserJoined = function (user) {
                        user.sendPrivateMessage('Willkommen!');
                    };
                    """, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            if (template == Template.UI) {
                Path www = Files.createDirectory(project.resolve("www"));
                Files.writeString(www.resolve("index.html"),
                        """
                        <!DOCTYPE html>
                        <html lang="de">
                        <head><meta charset="UTF-8"><meta name="viewport" content="width=device-width,initial-scale=1"><link rel="stylesheet" href="style.css"><title>Knuddels UserApp</title></head>
                        <body><main><h1>Deine UserApp</h1><p>Jetzt kannst du loslegen.</p></main><script src="app.js"></script></body>
                        </html>
                        """, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                Files.writeString(www.resolve("style.css"),
                        """
                        * { box-sizing: border-box; }
                        body { margin: 0; padding: 24px; font-family: sans-serif; background: #15151f; color: #f7f3ff; }
                        """, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                Files.writeString(www.resolve("app.js"), "'use strict';\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            }
            // Set just before returning so the finally block keeps the finished project.
            created = true;
            return project.toRealPath();
        } finally {
            // Bei einem Fehler den halb angelegten Projektordner wieder entfernen.
            if (!created) {
                try (Stream<Path> stream = Files.walk(project)) {
                    // Reverse path order puts children before parents, e.g. www/index.html before
                    // www before the project folder, so each directory is empty when it is
                    // deleted.
                    stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException ignored) {
                            // Aufräumen ist nur ein Versuch.
                        }
                    });
                }
            }
        }
    }
}
