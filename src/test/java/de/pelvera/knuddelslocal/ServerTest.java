/*
 * Drives the local server end to end over HTTP through TestServer. One test registers a project
 * folder, starts it and reads its state and logs; the other checks that failures come back as JSON
 * with their status code.
 */
package de.pelvera.knuddelslocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerTest {
    @Test
    void registersListsAndReportsAnApp() throws Exception {
        try (TestServer server = new TestServer()) {
            assertEquals(true, ((Map<?, ?>) server.get("/api/status")).get("ok"));
            Path dir = server.project("Demo", "var App = {};\n", null);
            // Registration is told not to start the app, so the explicit start call below is what
            // launches it.
            server.post("/api/apps", Map.of("appId", "Demo", "path", dir.toString(), "start", false));
            List<?> apps = (List<?>) server.get("/api/apps");
            assertEquals("Demo", ((Map<?, ?>) apps.get(0)).get("appId"));
            server.post("/api/apps/Demo/start", Map.of());
            // Starting runs asynchronously, so the test polls the state until it settles; running
            // or error both count, and afterwards only the presence of log lines is checked.
            TestServer.await(() -> List.of("running", "error").contains(state(server).get("lifecycleState")), "Start beendet");
            assertTrue(((List<?>) server.get("/api/apps/Demo/logs?after=0")).size() > 0);
        }
    }

    @Test
    void answersErrorsAsJsonWithTheirStatus() throws Exception {
        try (TestServer server = new TestServer()) {
            HttpResponse<String> unknown = server.request("GET", "/api/apps/Nope/state", null);
            assertEquals(400, unknown.statusCode());
            assertEquals("Unbekannte App: Nope", ((Map<?, ?>) Json.parse(unknown.body())).get("error"));
            // The temporary base has no main.js written into it, so registering it as a project is
            // expected to be refused with 400.
            HttpResponse<String> noMain = server.request("POST", "/api/apps", Json.stringify(Map.of("appId", "X", "path", server.base.toString())));
            assertEquals(400, noMain.statusCode());
            assertTrue(server.request("GET", "/api/nothing", null).statusCode() == 404);
        }
    }

    private static Map<?, ?> state(TestServer server) {
        // BooleanSupplier cannot throw checked exceptions, so a failed request becomes an
        // AssertionError inside the await loop.
        try { return (Map<?, ?>) server.get("/api/apps/Demo/state"); } catch (Exception e) { throw new AssertionError(e); }
    }
}
