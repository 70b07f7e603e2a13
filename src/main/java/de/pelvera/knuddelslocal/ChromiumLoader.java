/*
 * Finds or fetches the JCEF jars and returns a class loader that can load the Chromium embedding
 * classes. prepare first probes the current class path. If that fails, it builds the artifact list
 * plus one platform-specific natives jar. For each jar it reuses a local copy whose recorded
 * SHA-256 still matches, or otherwise calls download, which checks a remote checksum before moving
 * the file into place. The jars are then appended to java.class.path and wrapped in a
 * URLClassLoader, which is kept in a static field so later calls return the same loader.
 */
package de.pelvera.knuddelslocal;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class ChromiumLoader {
    /**
     * VERSION names the cache subdirectory and is also the version of the first artifact, so
     * changing it makes prepare fill a new directory.
     */
    static final String VERSION = "146.0.10";
    /**
     * Shared by the API jar and the natives jar so both resolve to the same build.
     */
    private static final String NATIVE = "jcef-d3de827+cef-146.0.10+g8219561+chromium-146.0.7680.179";
    /**
     * Platform-independent jars; prepare copies this list into an ArrayList before appending the
     * natives artifact, since List.of is immutable.
     */
    private static final List<Artifact> BASE = List.of(new Artifact("me.friwi", "jcefmaven", VERSION), new Artifact("me.friwi", "jcef-api", NATIVE), new Artifact("me.friwi", "jogl-all", "v2.4.0"), new Artifact("me.friwi", "gluegen-rt", "v2.4.0"), new Artifact("org.apache.commons", "commons-compress", "1.28.0"), new Artifact("commons-codec", "commons-codec", "1.19.0"), new Artifact("org.apache.commons", "commons-lang3", "3.18.0"), new Artifact("com.google.code.gson", "gson", "2.11.0"), new Artifact("commons-io", "commons-io", "2.20.0"));
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * The override must end with "/"; URI.resolve against a base without a trailing slash replaces
     * its last path segment instead of appending.
     */
    private static final URI REPOSITORY = URI.create(System.getProperty("knuddels.chromium.repository", "https://repo.maven.apache.org/maven2/"));
    /**
     * Read and written only inside the synchronized prepare, so concurrent callers share one
     * loader.
     */
    private static ClassLoader cachedLoader;

    private ChromiumLoader() {}

    static synchronized ClassLoader prepare(Path runtimeDirectory, Consumer<String> status) throws Exception {
        if (cachedLoader != null) return cachedLoader;
        try {
            Class<?> builder = Class.forName("me.friwi.jcefmaven.CefAppBuilder");
            // Loading CefClient through the builder's loader checks that the whole API is visible,
            // not just the builder; a missing dependency surfaces as NoClassDefFoundError, which
            // is caught too.
            builder.getClassLoader().loadClass("org.cef.CefClient");
            return cachedLoader = builder.getClassLoader();
        } catch (ClassNotFoundException | NoClassDefFoundError ignored) {}
        // The offline check runs only after the class path probe, so offline mode still works when
        // the jars are already bundled.
        if (Boolean.getBoolean("knuddels.chromium.offline")) throw new IOException("JCEF ist nicht installiert (Offline-Modus).");
        // Values such as "amd64", "x86_64" or "aarch64" pass; "x86" or "arm" fail.
        if (!System.getProperty("os.arch", "").contains("64")) throw new IOException("Chromium benötigt eine 64-Bit-Laufzeit.");
        Path directory = runtimeDirectory.resolve("jcef-java-" + VERSION);
        Files.createDirectories(directory);
        List<Artifact> artifacts = new ArrayList<>(BASE);
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("arm") || arch.contains("aarch64");
        // For example, os.name "Mac OS X" with os.arch "aarch64" gives "macosx-arm64"; any system
        // that is neither Windows nor macOS is treated as Linux.
        String platform = os.contains("win") ? (arm ? "windows-arm64" : "windows-amd64") : os.contains("mac") ? (arm ? "macosx-arm64" : "macosx-amd64") : (arm ? "linux-arm64" : "linux-amd64");
        artifacts.add(new Artifact("me.friwi", "jcef-natives-" + platform, NATIVE));
        List<URL> urls = new ArrayList<>();
        List<Path> paths = new ArrayList<>();
        for (int i = 0; i < artifacts.size(); i++) {
            Artifact artifact = artifacts.get(i);
            // 1-based progress; BASE has nine entries plus the natives jar, so the last message
            // reads "10/10".
            status.accept("Chromium wird eingerichtet: " + (i + 1) + "/" + artifacts.size() + " · " + artifact.name());
            Path destination = directory.resolve(artifact.filename());
            Path hash = directory.resolve(artifact.filename() + ".sha256");
            // A jar is downloaded again when the jar or its .sha256 sidecar is missing, or when
            // the jar no longer matches the recorded hash.
            if (!Files.isRegularFile(destination) || !validLocalHash(destination, hash)) download(artifact, destination, hash, status);
            urls.add(destination.toUri().toURL());
            paths.add(destination.toAbsolutePath());
        }
        // Expose the downloaded jars on java.class.path as well
        String oldClasspath = System.getProperty("java.class.path", "");
        // A separator is added only when the builder is non-empty, so an empty original class path
        // gets no leading separator.
        StringBuilder newClasspath = new StringBuilder(oldClasspath);
        for (Path path : paths) {
            String item = path.toString();
            if (newClasspath.length() != 0) newClasspath.append(File.pathSeparatorChar);
            newClasspath.append(item);
        }
        System.setProperty("java.class.path", newClasspath.toString());
        // The parent is ChromiumLoader's loader, so the downloaded classes resolve against the
        // application's classes.
        ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ChromiumLoader.class.getClassLoader());
        // initialize=true runs static initialisers now, so a broken jar fails here, and the loader
        // is cached only after both classes load.
        Class.forName("me.friwi.jcefmaven.CefAppBuilder", true, loader);
        Class.forName("org.cef.CefClient", true, loader);
        return cachedLoader = loader;
    }

    /**
     * Returns false for a sidecar that is not exactly 64 hex characters, which sends a corrupt
     * sidecar down the download path as well.
     */
    private static boolean validLocalHash(Path file, Path hashFile) throws IOException {
        if (!Files.isRegularFile(file) || !Files.isRegularFile(hashFile)) return false;
        String expected = Files.readString(hashFile).trim();
        return expected.matches("(?i)[a-f0-9]{64}") && expected.equalsIgnoreCase(digest(file));
    }

    /**
     * Checksum files are tried in the order sha256, sha512, sha1. The first one answering HTTP 200
     * whose first whitespace-separated token has the right hex length wins, so a body like "<hex>
     * name.jar" is accepted.
     */
    private static void download(Artifact artifact, Path destination, Path hashDestination, Consumer<String> status) throws Exception {
        URI uri = REPOSITORY.resolve(artifact.relative());
        String expected = null;
        String expectedAlgorithm = null;
        for (String suffix : new String[]{"sha256", "sha512", "sha1"}) {
            HttpRequest hashRequest = HttpRequest.newBuilder(URI.create(uri.toString() + "." + suffix)).timeout(Duration.ofSeconds(35)).GET().build();
            HttpResponse<String> hashResponse = CLIENT.send(hashRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.US_ASCII));
            if (hashResponse.statusCode() != 200) continue;
            String candidate = hashResponse.body().trim().split("\\s+", 2)[0];
            // 64, 128 and 40 hex characters are the lengths of SHA-256, SHA-512 and SHA-1 digests.
            if (candidate.matches("(?i)[a-f0-9]{" + (suffix.equals("sha256") ? 64 : suffix.equals("sha512") ? 128 : 40) + "}")) {
                expected = candidate;
                expectedAlgorithm = suffix;
                break;
            }
        }
        if (expected == null) throw new IOException("Keine unterstützte Prüfsumme für " + artifact.name());
        // The temp file lives in the destination directory so the later move stays on one file
        // system; finally removes it if the move never happened.
        Path temporary = Files.createTempFile(destination.getParent(), artifact.name() + "-", ".partial");
        try {
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(12)).GET().build();
            HttpResponse<java.io.InputStream> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // The body is closed before throwing so the connection is released.
            if (response.statusCode() != 200) try (java.io.InputStream ignored = response.body()) {throw new IOException("Download fehlgeschlagen (HTTP " + response.statusCode() + "): " + artifact.name());}
            // -1 when the server sends no Content-Length; progress is then shown in MB instead of
            // percent.
            long expectedSize = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            long total = 0;
            long lastReport = 0;
            try (java.io.InputStream in = response.body()) {
                try (java.io.OutputStream out = Files.newOutputStream(temporary, StandardOpenOption.TRUNCATE_EXISTING)) {
                    byte[] buffer = new byte[96 * 1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        total += count;
                        if (total > 260_000_000L) throw new IOException("Archiv überschreitet Größenlimit: " + artifact.name());
                        out.write(buffer, 0, count);
                        // Reports after each further 4 MB or so; with Content-Length 100,000,000
                        // and 40,100,000 bytes read, the message shows "40 %".
                        if (total - lastReport > 4_000_000) {
                            lastReport = total;
                            String progress = expectedSize > 0 ? String.format(Locale.ROOT, "%.0f %%", total * 100.0 / expectedSize) : String.format(Locale.ROOT, "%.1f MB", total / 1048576.0);
                            status.accept("Chromium-Laufzeit: " + artifact.name() + " · " + progress);
                        }
                    }
                }
            }
            // Verifies with whichever algorithm matched; a mismatch throws, and finally deletes
            // the partial file.
            if (!expected.equalsIgnoreCase(digest(temporary, expectedAlgorithm.equals("sha512") ? "SHA-512" : expectedAlgorithm.equals("sha1") ? "SHA-1" : "SHA-256"))) throw new SecurityException("Prüfsumme stimmt nicht überein: " + artifact.name());
            // The sidecar always stores SHA-256 whatever the remote algorithm was, because
            // validLocalHash checks only SHA-256.
            String localSha256 = digest(temporary);
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
            // Written after the move; if this write fails, the jar has no sidecar and is fetched
            // again on the next prepare.
            Files.writeString(hashDestination, localSha256, StandardCharsets.US_ASCII);
        } finally {Files.deleteIfExists(temporary);}
    }

    private static String digest(Path file) throws IOException {return digest(file, "SHA-256");}

    /**
     * Streams the file in 128 KiB chunks and returns lowercase hex; an unknown algorithm is
     * treated as unreachable.
     */
    private static String digest(Path file, String algorithm) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            try (java.io.InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[128 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) {throw new AssertionError(error);}
    }

    private record Artifact(String group, String name, String version) {
        String filename() {return name + "-" + version + ".jar";}

        /**
         * For example, group "org.apache.commons", name "commons-compress", version "1.28.0" give
         * "org/apache/commons/commons-compress/1.28.0/commons-compress-1.28.0.jar".
         */
        String relative() {return group.replace('.', '/') + "/" + name + "/" + encode(version) + "/" + encode(filename());}

        /**
         * URLEncoder writes a literal "+" as "%2B" (needed for the "+" in NATIVE) and a space as
         * "+", which is then turned into "%20" for use in a path.
         */
        private static String encode(String value) {return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");}
    }
}
