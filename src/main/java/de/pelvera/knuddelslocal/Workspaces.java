/*
 * Finds the user's documents folder, places the tool's workspace directory inside it and lists the
 * project directories found there. documents uses the kdt.documents system property if set,
 * otherwise asks Swing's FileSystemView, and falls back to the Documents folder in user.home when
 * headless or on any failure. ensureWorkspace refuses a symbolic link, creates the directory and
 * resolves its real path; projects scans the workspace and its UserApps subfolder for real
 * directories, skipping links and a fixed set of shared and tooling folders, and sorts them by
 * lowercased name.
 */
package de.pelvera.knuddelslocal;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.filechooser.FileSystemView;

final class Workspaces {
    static Path documents() {
        String override = System.getProperty("kdt.documents");
        if (override != null && !override.isBlank()) return Path.of(override).toAbsolutePath().normalize();
        Path detected;
        try {
            // Headless mode is turned into an exception so it takes the same fallback path as a
            // FileSystemView failure.
            if (GraphicsEnvironment.isHeadless()) throw new IllegalStateException("Headless");
            detected = FileSystemView.getFileSystemView().getDefaultDirectory()
                    .toPath().toAbsolutePath().normalize();
        } catch (Throwable ignored) {
            return Path.of(System.getProperty("user.home"), "Documents").toAbsolutePath().normalize();
        }
        // Prefer ~/Documents when the detected default directory is not a documents folder.
        if (!detected.getFileName().toString().equalsIgnoreCase("Documents") &&
                !detected.getFileName().toString().equalsIgnoreCase("Dokumente")) {
            Path genericDocuments = Path.of(System.getProperty("user.home"), "Documents");
            if (Files.isDirectory(genericDocuments)) return genericDocuments;
        }
        return detected;
    }

    static Path workspace() { return documents().resolve("Knuddels Development Tool"); }

    static Path ensureWorkspace() throws IOException {
        Path workspace = workspace();
        // Checked before creating and resolving, so a linked workspace is refused instead of
        // followed.
        if (Files.isSymbolicLink(workspace))
            throw new IOException("Das Projektverzeichnis darf kein symbolischer Link sein.");
        Files.createDirectories(workspace);
        return workspace.toRealPath();
    }

    static List<Path> projects() throws IOException {
        Path workspace = ensureWorkspace();
        // A set, because both scans add real paths and a directory reached twice is listed once.
        Set<Path> result = new LinkedHashSet<>();
        scan(workspace, result);
        Path userApps = workspace.resolve("UserApps");
        // scan always skips UserApps, so it is scanned here on its own, and only when it is a real
        // directory.
        if (Files.isDirectory(userApps) && !Files.isSymbolicLink(userApps)) scan(userApps, result);
        return result.stream().sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                .toList();
    }

    private static void scan(Path root, Set<Path> result) throws IOException {
        try (Stream<Path> stream = Files.list(root)) {
            stream.filter(Files::isDirectory).filter(p -> !Files.isSymbolicLink(p))
                    .filter(p -> !Set.of("shared", "wwwShared", "UserApps", ".idea", ".git", "node_modules")
                            .contains(p.getFileName().toString()))
                    .forEach(p -> {
                        try {
                            // Directories whose real path cannot be resolved are left out without
                            // an error.
                            result.add(p.toRealPath());
                        } catch (IOException ignored) { }
                    });
        }
    }

    private Workspaces() { }
}
