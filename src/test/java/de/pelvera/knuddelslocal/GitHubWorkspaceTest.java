/*
 * Checks GitHubWorkspace.cloneInto with a local git repository as the source. The origin folder is
 * named MyApp, so the clone's folder name can be compared against it. After one good clone, the
 * same call must fail three ways: with IllegalArgumentException for an existing target, with
 * IllegalArgumentException for a source ending in "..", and with IllegalStateException for a
 * missing repository.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class GitHubWorkspaceTest {
    @Test
    void clonesARepositoryIntoTheWorkspaceUnderItsName() throws Exception {
        // The last element of the origin path, MyApp, is the name the clone must take in the
        // workspace.
        Path origin = Files.createTempDirectory("kdt-origin-").resolve("MyApp");
        Files.createDirectories(origin);
        Files.writeString(origin.resolve("main.js"), "var App = {};\n");
        git(origin, "init", "-q");
        git(origin, "add", "main.js");
        // The -c options set an identity for this one commit, so the test does not depend on the
        // machine's git configuration.
        git(origin, "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "-m", "init");
        Path workspace = Files.createTempDirectory("kdt-ws-");

        Path clone = GitHubWorkspace.cloneInto(workspace, origin.toString());
        assertEquals(workspace.resolve("MyApp"), clone);
        assertTrue(Files.isRegularFile(clone.resolve("main.js")));
        // A second clone would land on the existing MyApp folder and is refused.
        assertThrows(IllegalArgumentException.class, () -> GitHubWorkspace.cloneInto(workspace, origin.toString()));
        assertThrows(IllegalArgumentException.class, () -> GitHubWorkspace.cloneInto(workspace, "https://example.invalid/.."));
        assertThrows(IllegalStateException.class, () -> GitHubWorkspace.cloneInto(workspace, origin.resolveSibling("Missing").toString()));
    }

    /**
     * Runs git inside dir with the console inherited, and fails unless git exits with code 0.
     */
    private static void git(Path dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
    }
}
