/*
 * A standalone check, run through main, that CliAssistant.run with the codex-cli option returns
 * exactly the expected reply text and takes at least five seconds; either failure throws an
 * AssertionError.
 */
package de.pelvera.knuddelslocal;

import java.nio.file.Files;
import java.nio.file.Path;

public class CliLongTaskTest {
    public static void main(String[] args) throws Exception {
        Path directory = Files.createTempDirectory("kdt-long-task-test");
        long started = System.nanoTime();
        CliAssistant.Result result = CliAssistant.run(
                "codex-cli", "default", "Testsystem", "Testfrage", directory, false);
        // Converts nanoseconds to seconds; for example, 6_500_000_000 ns gives 6.5.
        double elapsed = (System.nanoTime() - started) / 1_000_000_000.0;
        if (!result.text().equals("**Antwort erfolgreich**")) {
            throw new AssertionError(result.text());
        }
        if (elapsed < 5.0) throw new AssertionError("Process exited too soon: " + elapsed);
        System.out.printf("PASS elapsed=%.2fs output=%s%n", elapsed, result.text());
    }
}
