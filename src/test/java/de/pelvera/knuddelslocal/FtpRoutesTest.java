/*
 * Runs the /api/ftp routes of a local TestServer against a real FTP server on this machine, whose
 * upload root is the folder FTP_ROOT. The @BeforeAll check stops the whole class early if nothing
 * answers on port 21 or the truststore file is missing. The tests build a project with
 * TestServer.project and register it under /api/apps. They then store a profile and go through
 * preview, upload and the job routes. An upload is only accepted with the fingerprint its preview
 * returned. Tests that write to the server use a random remote folder and delete it under FTP_ROOT
 * in finally.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /api/ftp routes against the real FTP server that .ci/ftp-setup.sh runs on this machine (vsftpd, user kdtftp). */
class FtpRoutesTest {
    /**
     * Local folder the FTP server serves. The asserts read uploaded files straight from disk here
     * instead of over FTP, and delete cleans up below it.
     */
    private static final Path FTP_ROOT = Path.of("/srv/knuddels-ftp");
    /**
     * Password the local FTP account accepts. The first test also checks that it never appears in
     * the profile listing or in the stored profile file.
     */
    private static final String PASSWORD = "kdtftp-local";

    @BeforeAll
    static void ftpServerIsSetUp() {
        // Opening a plain socket only proves that something listens on port 21. The
        // try-with-resources closes it again at once.
        try (Socket socket = new Socket("devappupload.knuddels.de", 21)) {
            // The FTPS mode needs the truststore named by javax.net.ssl.trustStore. This assert
            // sits inside the try, so a missing file fails with its own message and not with the
            // connection one.
            assertTrue(Files.isRegularFile(Path.of(System.getProperty("javax.net.ssl.trustStore", ""))), "Truststore fehlt");
        } catch (IOException e) {
            // Any IOException from connecting becomes an AssertionError, so the class fails at
            // setup instead of each test failing later against a dead server.
            throw new AssertionError("Kein FTP-Server unter devappupload.knuddels.de:21 – .ci/ftp-setup.sh ausführen (README).", e);
        }
    }

    @Test
    void deploysAProjectOverFtpsThroughEachRoute() throws Exception {
        // A random folder per run keeps runs apart and lets finally delete only this run's tree.
        String remote = "test-" + UUID.randomUUID();
        try (TestServer server = new TestServer()) {
            Path dir = server.project("FtpDemo", "var App = {};\n", "");
            // Of these files, the expected preview below keeps only www/index.html and
            // lib/util.js. The node_modules and .git folders, the .env file, the certificate and
            // the key file must all be left out.
            for (String file : List.of("www/index.html", "www/node_modules/x/i.js", ".git/HEAD", ".env.local", "cert.pem", "id_rsa", "lib/util.js")) {
                Files.createDirectories(dir.resolve(file).getParent());
                Files.writeString(dir.resolve(file), "content of " + file);
            }
            // A symbolic link to main.js, which the expected preview also leaves out.
            Files.createSymbolicLink(dir.resolve("link.js"), dir.resolve("main.js"));
            // 1 << 20 gives a file of 1,048,576 zero bytes. Its size is checked again on the
            // server side after the upload.
            Files.write(dir.resolve("www/big.bin"), new byte[1 << 20]);
            // start false registers the app without running it, which is enough for the source
            // "app" requests to find its folder.
            server.post("/api/apps", Map.of("appId", "FtpDemo", "path", dir.toString(), "start", false));

            // The host is given in mixed case, and the listing assert below expects it in lower
            // case.
            Map<?, ?> profile = (Map<?, ?>) server.post("/api/ftp/profiles", Map.of("name", "Dev", "host", "DevAppUpload.knuddels.de", "username", "kdtftp", "password", PASSWORD, "mode", "ftps"));
            String id = (String) profile.get("id");
            // Both the JSON the route returns and the raw profile file under data are read, so the
            // password can be checked in each.
            String listed = Json.stringify(server.get("/api/ftp/profiles")), stored = Files.readString(server.base.resolve("data/ftp-profiles.json"));
            assertTrue(listed.contains("\"hasPassword\":true") && listed.contains("devappupload.knuddels.de"), listed);
            assertFalse(listed.contains(PASSWORD) || listed.contains("protectedPassword") || stored.contains(PASSWORD), stored);
            // The stored file keeps the password only in a value with the aesgcm prefix. The
            // assert just above proves the plain text is absent from both places.
            assertTrue(stored.contains("\"protectedPassword\":\"aesgcm:"), stored);

            // With mode ftps, the connection test must report both success and an encrypted
            // connection.
            Map<?, ?> test = (Map<?, ?>) server.post("/api/ftp/test", Map.of("profileId", id));
            assertEquals(true, test.get("ok"));
            assertEquals(true, test.get("encrypted"));

            // A mutable copy, because fingerprint and confirmOverwrite are added later. uploadMode
            // folder puts the files under remote/appId, as the destination check shows.
            Map<String, Object> request = new HashMap<>(Map.of("profileId", id, "source", "app", "appId", "FtpDemo", "uploadMode", "folder", "remote", remote));
            Map<?, ?> preview = (Map<?, ?>) server.post("/api/ftp/preview", request);
            assertEquals(remote + "/FtpDemo", preview.get("destination"));
            // The paths are sorted so that the comparison does not depend on the order in which
            // the route lists entries.
            List<String> paths = ((List<?>) preview.get("entries")).stream().map(e -> (String) ((Map<?, ?>) e).get("path")).sorted().toList();
            // Five entries: app.config and main.js from TestServer.project, plus the three kept
            // files. This matches the done count of 5 checked after the upload.
            assertEquals(List.of("app.config", "lib/util.js", "main.js", "www/big.bin", "www/index.html"), paths);

            request.put("fingerprint", preview.get("fingerprint"));
            // Carrying the fingerprint but no confirmOverwrite, the upload is refused with 400.
            assertEquals(400, server.request("POST", "/api/ftp/upload", Json.stringify(request)).statusCode());
            request.put("confirmOverwrite", true);
            // The route returns a job id right away and uploads in the background, so the test
            // polls the job from here on.
            String job = (String) ((Map<?, ?>) server.post("/api/ftp/upload", request)).get("id");
            // Waits until the state leaves queued and running, whatever state it ends in. The next
            // assert then prints the whole job if the state is not finished.
            TestServer.await(() -> !List.of("queued", "running").contains(job(server, job).get("state")), "Upload beendet");
            Map<?, ?> done = job(server, job);
            assertEquals("finished", done.get("state"), String.valueOf(done));
            // done counts files. The value is 5L because the parsed JSON numbers compare as Long
            // here.
            assertEquals(5L, done.get("done"));
            assertEquals(1 << 20, Files.size(FTP_ROOT.resolve(remote + "/FtpDemo/www/big.bin")));
            assertEquals("content of lib/util.js", Files.readString(FTP_ROOT.resolve(remote + "/FtpDemo/lib/util.js")));
            // The excluded folders must not exist on the server at all.
            assertFalse(Files.exists(FTP_ROOT.resolve(remote + "/FtpDemo/.git")) || Files.exists(FTP_ROOT.resolve(remote + "/FtpDemo/www/node_modules")));
            // The newest job comes first in the job list.
            assertEquals(job, ((Map<?, ?>) ((List<?>) server.get("/api/ftp/jobs")).get(0)).get("id"));

            Map<?, ?> browse = (Map<?, ?>) server.post("/api/ftp/browse", Map.of("profileId", id, "path", remote + "/FtpDemo"));
            // browse returns only the directory names below the given path, here the two folders
            // of the upload.
            assertEquals(List.of("lib", "www"), browse.get("directories"));

            server.post("/api/ftp/deleteProfile", Map.of("id", id));
            // Deleting the only profile leaves an empty list.
            assertEquals(List.of(), server.get("/api/ftp/profiles"));
        } finally {
            // Runs on failure too. delete returns at once if the upload never created the folder.
            delete(FTP_ROOT.resolve(remote));
        }
    }

    @Test
    void refusesOtherHostsBadModesAndChangedSources() throws Exception {
        try (TestServer server = new TestServer()) {
            // A host other than the two fixed upload servers is refused with 400 and an error text
            // in the body.
            HttpResponse<String> other = server.request("POST", "/api/ftp/profiles", Json.stringify(Map.of("name", "X", "host", "ftp.example.com", "username", "u", "password", "p", "mode", "ftps")));
            assertEquals(400, other.statusCode());
            assertEquals("Nur die beiden festgelegten Knuddels-Uploadserver sind zulässig.", ((Map<?, ?>) Json.parse(other.body())).get("error"));
            // Mode sftp is refused as well, even with an allowed host.
            assertEquals(400, server.request("POST", "/api/ftp/profiles", Json.stringify(Map.of("name", "X", "host", "appupload.knuddels.de", "username", "u", "password", "p", "mode", "sftp"))).statusCode());
            // Neither refused request stored a profile.
            assertEquals(List.of(), server.get("/api/ftp/profiles"));

            Path dir = server.project("Changed", "var App = {};\n", null);
            server.post("/api/apps", Map.of("appId", "Changed", "path", dir.toString(), "start", false));
            String id = (String) ((Map<?, ?>) server.post("/api/ftp/profiles", Map.of("name", "P", "host", "appupload.knuddels.de", "username", "kdtftp", "password", PASSWORD, "mode", "ftp"))).get("id");
            // uploadMode contents and confirmOverwrite true are set from the start, so only the
            // fingerprint can make this upload fail.
            Map<String, Object> request = new HashMap<>(Map.of("profileId", id, "source", "app", "appId", "Changed", "uploadMode", "contents", "remote", "changed", "confirmOverwrite", true));
            request.put("fingerprint", ((Map<?, ?>) server.post("/api/ftp/preview", request)).get("fingerprint"));
            // Adding a file after the preview changes the source, so the stored fingerprint no
            // longer matches it.
            Files.writeString(dir.resolve("extra.js"), "neu");
            HttpResponse<String> changed = server.request("POST", "/api/ftp/upload", Json.stringify(request));
            assertEquals(400, changed.statusCode());
            assertTrue(changed.body().contains("seit der Vorschau geändert"), changed.body());
            // The refused upload created no job.
            assertEquals(List.of(), server.get("/api/ftp/jobs"));
        }
    }

    @Test
    void cancelsARunningPlainFtpUpload() throws Exception {
        String remote = "cancel-" + UUID.randomUUID();
        try (TestServer server = new TestServer()) {
            Path dir = server.project("Big", "var App = {};\n", null);
            byte[] megabyte = new byte[1 << 20];
            // Twelve files of 1 MiB each make the upload run long enough to be cancelled while it
            // is going.
            for (int i = 0; i < 12; i++) Files.write(dir.resolve("part" + i + ".bin"), megabyte);
            server.post("/api/apps", Map.of("appId", "Big", "path", dir.toString(), "start", false));
            String id = (String) ((Map<?, ?>) server.post("/api/ftp/profiles", Map.of("name", "P", "host", "appupload.knuddels.de", "username", "kdtftp", "password", PASSWORD, "mode", "ftp"))).get("id");
            Map<String, Object> request = new HashMap<>(Map.of("profileId", id, "source", "app", "appId", "Big", "uploadMode", "contents", "remote", remote, "confirmOverwrite", true));
            request.put("fingerprint", ((Map<?, ?>) server.post("/api/ftp/preview", request)).get("fingerprint"));
            String job = (String) ((Map<?, ?>) server.post("/api/ftp/upload", request)).get("id");
            // Waits until bytes have actually gone out, so the job is running before the second
            // upload and the cancel are tried.
            TestServer.await(() -> (Long) job(server, job).get("uploadedBytes") > 0, "Upload läuft");
            // A second upload while one is running is refused with a message saying that an upload
            // is already in progress.
            assertTrue(server.request("POST", "/api/ftp/upload", Json.stringify(request)).body().contains("Es läuft bereits ein FTP-Upload"));
            server.post("/api/ftp/cancel", Map.of("id", job));
            // Cancelling takes effect asynchronously, so the test polls until the state is
            // cancelled.
            TestServer.await(() -> "cancelled".equals(job(server, job).get("state")), "Upload abgebrochen");
            // The done count must stay below 13.
            assertTrue((Long) job(server, job).get("done") < 13);
            // Cancelling an unknown job id answers 400.
            assertEquals(400, server.request("POST", "/api/ftp/cancel", Json.stringify(Map.of("id", "nope"))).statusCode());
        } finally {
            delete(FTP_ROOT.resolve(remote));
        }
    }

    /**
     * Wraps the checked exceptions of the HTTP call in an AssertionError, so this can be called
     * inside the await lambdas.
     */
    private static Map<?, ?> job(TestServer server, String id) {
        try { return (Map<?, ?>) server.get("/api/ftp/job?id=" + id); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        // Files.walk lists each directory before its contents. Sorting the paths in reverse puts
        // every child before its parent, so each directory is already empty when it is deleted.
        try (Stream<Path> walk = Files.walk(dir)) { for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p); }
    }
}
