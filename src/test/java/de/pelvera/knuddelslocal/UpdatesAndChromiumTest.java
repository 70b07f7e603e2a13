/*
 * Tests the updater's manifest checks and the Chromium loader's checksum handling against two
 * in-process HttpServer instances. One serves a mutable manifest at /update.json; the other serves
 * files by their last path segment from REPOSITORY and counts each request in FETCHED. Servers and
 * maps are static and shared, so each loader test clears REPOSITORY and resets the counter it
 * reads.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Updater and ChromiumLoader talk to local servers here; both addresses are set before the classes load. */
class UpdatesAndChromiumTest {
    /**
     * File name to served bytes; a missing name is answered with 404.
     */
    private static final Map<String, byte[]> REPOSITORY = new ConcurrentHashMap<>();
    /**
     * Requests per file name, counting checksum files and misses too.
     */
    private static final Map<String, Integer> FETCHED = new ConcurrentHashMap<>();
    /**
     * Volatile because the test thread writes it while server handler threads read it.
     */
    private static volatile String manifest = "";
    private static final HttpServer UPDATES = server(exchange -> exchange.getRequestURI().getPath().equals("/update.json") ? manifest.getBytes(StandardCharsets.UTF_8) : null);
    private static final HttpServer MAVEN = server(exchange -> {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        FETCHED.merge(name, 1, Integer::sum);
        return REPOSITORY.get(name);
    });

    static {
        // Static initialisers run in textual order, so both servers are already bound to ephemeral
        // ports when these addresses are built.
        System.setProperty("kdt.update.manifest", "http://127.0.0.1:" + UPDATES.getAddress().getPort() + "/update.json");
        System.setProperty("knuddels.chromium.repository", "http://127.0.0.1:" + MAVEN.getAddress().getPort() + "/maven2/");
    }

    @Test
    void updateCheckRefusesAnUnsignedManifestAndReportsAnUnreachableServer() throws Exception {
        // The unchanged manifest gets through to the signature step, which refuses it.
        manifest = Json.stringify(manifest(Map.of()));
        SecurityException refused = assertThrows(SecurityException.class, Updater::check);
        assertEquals("Update-Signatur ungültig. Es wird nichts installiert.", refused.getMessage());
        // With the manifest server stopped, the next check cannot connect and must report that as
        // IOException.
        UPDATES.stop(0);
        IOException unreachable = assertThrows(IOException.class, Updater::check);
        assertEquals("Der Updateserver ist nicht erreichbar.", unreachable.getMessage());
    }

    @Test
    void manifestRulesAreCheckedBeforeTheSignature() {
        // Each call changes one field of the base manifest, whose signature the first test shows
        // is refused; getting the rule's own message instead shows the rules are checked first.
        assertEquals("Dieses Update konnte nicht auf Echtheit geprüft werden.", refusal(Map.of("keyId", "eigener-schluessel")));
        // Plain http on the base host and https on another host are both refused.
        assertEquals("Nicht zugelassene Downloadadresse.", refusal(Map.of("url", "http://updates.example/kdt.zip")));
        assertEquals("Nicht zugelassene Downloadadresse.", refusal(Map.of("url", "https://127.0.0.1/kdt.zip")));
        assertEquals("Ungültige Versionsnummer.", refusal(Map.of("version", "5.2")));
        assertEquals("Update ist für ein anderes Produkt.", refusal(Map.of("product", "Anderes Tool")));
        // A digest shorter than SHA-256's 64 hex digits counts as damaged data.
        assertEquals("Die Updateinformationen sind beschädigt.", refusal(Map.of("sha256", "abc")));
    }

    @Test
    void aDownloadWhoseChecksumDiffersIsRefusedAndNotKept(@TempDir Path runtime) throws Exception {
        String jar = "jcefmaven-" + ChromiumLoader.VERSION + ".jar";
        REPOSITORY.clear();
        // The .sha1 file holds the digest of other content, so the download cannot match it.
        REPOSITORY.put(jar, bytes("echtes Archiv"));
        REPOSITORY.put(jar + ".sha1", hex("SHA-1", bytes("anderes Archiv")).getBytes(StandardCharsets.US_ASCII));
        SecurityException refused = assertThrows(SecurityException.class, () -> ChromiumLoader.prepare(runtime, status -> {}));
        assertEquals("Prüfsumme stimmt nicht überein: jcefmaven", refused.getMessage());
        // The refused download must leave the version folder empty.
        try (Stream<Path> left = Files.list(runtime.resolve("jcef-java-" + ChromiumLoader.VERSION))) {assertEquals(0, left.count());}
    }

    @Test
    void checksumFilesAndLocalSidecarsDecideWhatIsFetched(@TempDir Path runtime) throws Exception {
        String jar = "jcefmaven-" + ChromiumLoader.VERSION + ".jar";
        byte[] content = bytes("jcefmaven-Inhalt");
        REPOSITORY.clear();
        REPOSITORY.put(jar, content);
        // The .sha256 file is no hex digest while the .sha1 file is valid in digest-plus-filename
        // form; the test expects the jar to be accepted anyway.
        REPOSITORY.put(jar + ".sha256", bytes("keine-pruefsumme"));
        REPOSITORY.put(jar + ".sha1", (hex("SHA-1", content) + "  " + jar).getBytes(StandardCharsets.US_ASCII));
        // FETCHED persists across tests, so the jar's counter is reset here.
        FETCHED.remove(jar);
        // jcef-api, the next artifact, has no checksum file at all.
        IOException missing = assertThrows(IOException.class, () -> ChromiumLoader.prepare(runtime, status -> {}));
        assertEquals("Keine unterstützte Prüfsumme für jcef-api", missing.getMessage());
        Path stored = runtime.resolve("jcef-java-" + ChromiumLoader.VERSION).resolve(jar);
        assertTrue(Files.isRegularFile(stored));
        // The stored sidecar holds the SHA-256 digest even though the .sha1 file verified the
        // download.
        assertEquals(hex("SHA-256", content), Files.readString(Path.of(stored + ".sha256")));
        // The second run still fails at jcef-api, but the jar with a matching sidecar is not
        // requested again.
        assertThrows(IOException.class, () -> ChromiumLoader.prepare(runtime, status -> {}));
        assertEquals(1, FETCHED.get(jar), "a jar whose sidecar matches is reused");
        // Altering the stored jar breaks the match with its sidecar, so the next run fetches and
        // restores it.
        Files.writeString(stored, "verändert");
        assertThrows(IOException.class, () -> ChromiumLoader.prepare(runtime, status -> {}));
        assertEquals(2, FETCHED.get(jar), "a changed jar is fetched again");
        assertEquals("jcefmaven-Inhalt", Files.readString(stored));
    }

    private static String refusal(Map<String, Object> changes) {
        return assertThrows(SecurityException.class, () -> Updater.parseAndVerify(Json.stringify(manifest(changes)))).getMessage();
    }

    private static Map<String, Object> manifest(Map<String, Object> changes) {
        Map<String, Object> values = new LinkedHashMap<>(Map.of("product", "Knuddels Development Tool", "version", "5.2.0", "minVersion", "5.1.0",
            "url", "https://updates.example/kdt-5.2.0.zip", "sha256", "ab".repeat(32), "signatureAlgorithm", "Ed25519",
            "keyId", "crlty-update-ed25519-2026-01", "signature", Base64.getEncoder().encodeToString(new byte[64])));
        values.putAll(changes);
        return values;
    }

    private static byte[] bytes(String text) {return text.getBytes(StandardCharsets.UTF_8);}

    private static String hex(String algorithm, byte[] content) throws Exception {return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(content));}

    private interface Answer {byte[] body(com.sun.net.httpserver.HttpExchange exchange) throws IOException;}

    private static HttpServer server(Answer answer) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = answer.body(exchange);
                // A null body becomes 404 with -1, which tells HttpServer no body follows;
                // otherwise the exact length is sent.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException error) {throw new java.io.UncheckedIOException(error);}
    }
}
