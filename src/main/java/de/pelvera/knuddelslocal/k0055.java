/*
 * Runs a local HTTP server and routes each request in handle by path prefix: /api/ to JSON
 * handlers, /webhook/ to the app's webhook handler, /content/ and /app/ to files from an app's www
 * folder, and everything else to bundled resources. API handlers return a map, a Raw wrapper
 * around ready JSON, or throw; handle turns NotFound into 404, other argument or state errors into
 * 400 and anything else into 500. The body helpers text and number throw IllegalArgumentException,
 * so a missing field ends as a 400 answer. Requests run on daemon threads from a cached pool.
 */
package de.pelvera.knuddelslocal;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * HTTP server for the dashboard, the chat page, AppContent, the www preview, webhooks and the
 * JSON API. Every API answer is JSON; a failure is {"error": message} with a status of 400 or more.
 */
final class k0055 {
    /**
     * Keys are lower-case file extensions; type() lower-cases before the lookup and falls back to
     * application/octet-stream.
     */
    private static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8", "js", "text/javascript; charset=utf-8",
            "css", "text/css; charset=utf-8", "json", "application/json; charset=utf-8", "png", "image/png", "svg", "image/svg+xml",
            "jpg", "image/jpeg", "gif", "image/gif", "txt", "text/plain; charset=utf-8");
    private final AppManager app;
    private final int port, wsPort;
    private final HttpServer server;
    private final AiStudio ai;
    private final FtpDeploy ftp;
    /**
     * Volatile so an action set from another thread is seen by the request thread; until one is
     * set, a shutdown request does nothing.
     */
    private volatile Runnable shutdownAction = () -> {};

    k0055(AppManager app, int port, int wsPort) throws IOException {
        this.app = app;
        this.port = port;
        this.wsPort = wsPort;
        this.ai = new AiStudio(app);
        this.ftp = new FtpDeploy(app);
        // Loopback only, with up to 64 connections waiting to be accepted.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        // The cached pool adds a thread per concurrent request, and daemon threads do not keep the
        // JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "knuddels-local-http"); t.setDaemon(true); return t; }));
        // One context at "/" receives every path; all routing happens in handle.
        server.createContext("/", this::handle);
    }

    void start() { server.start(); }
    /**
     * A delay of 0 stops the server without waiting for running exchanges.
     */
    void stop() { server.stop(0); }
    void setShutdownAction(Runnable action) { this.shutdownAction = action; }

    private void handle(HttpExchange exchange) throws IOException {
        // Try-with-resources closes the exchange after every request, including after an error
        // answer.
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            try {
                // A handler's return value is always sent as 200; handlers report failures only by
                // throwing.
                if (path.startsWith("/api/")) json(exchange, 200, api(exchange, path));
                else if (path.startsWith("/webhook/")) webhook(exchange, path);
                else if (path.startsWith("/content/")) content(exchange, path);
                else if (path.startsWith("/app/")) preview(exchange, path);
                else page(exchange, path.equals("/") ? "/index.html" : path);
            } catch (NotFound error) {
                // NotFound extends IllegalArgumentException, so this catch must stay ahead of the
                // next one or unknown paths would get 400.
                json(exchange, 404, error(error));
            } catch (IllegalArgumentException | IllegalStateException error) {
                json(exchange, 400, error(error));
            } catch (Exception | Error error) {
                // Catching Error as well turns failures such as a StackOverflowError into a JSON
                // 500 answer.
                json(exchange, 500, error(error));
            }
        }
    }

    private static Object error(Throwable error) {
        // A null message falls back to the class name, e.g. a NullPointerException without text
        // gives {"error": "NullPointerException"}.
        return Map.of("error", error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
    }

    @SuppressWarnings("unchecked")
    private Object api(HttpExchange exchange, String path) throws Exception {
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange);
        Map<String, Object> body = Map.of();
        // Only POST, PUT and DELETE bodies are read. A body that parses to something other than an
        // object leaves the empty map, while a parse failure reaches handle and sets the status
        // there.
        if (method.equals("POST") || method.equals("PUT") || method.equals("DELETE")) {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!text.isBlank() && Json.parse(text) instanceof Map<?, ?> map) body = (Map<String, Object>) map;
        }
        if (path.equals("/api/status")) return Map.of("ok", true, "version", "5.1.15", "port", port, "wsPort", wsPort, "apps", app.all().size());
        // The action runs on its own thread so this request can still send its answer.
        if (path.equals("/api/shutdown") && method.equals("POST")) {
            new Thread(shutdownAction, "shutdown-request").start();
            return Map.of("ok", true);
        }
        if (path.equals("/api/apps")) {
            if (method.equals("GET")) return raw(app.listJson());
            // Any method other than GET registers an app; "start" is true unless the body holds a
            // JSON false.
            return app.register(text(body, "appId"), text(body, "path"), !Boolean.FALSE.equals(body.get("start"))).json();
        }
        if (path.equals("/api/apps/create")) return app.createNewApp(text(body, "name")).json();
        // The exact "/api/apps/create" match comes first so "create" is never taken as an app id.
        if (path.startsWith("/api/apps/")) return appApi(path.substring("/api/apps/".length()), method, query, body);
        if (path.startsWith("/api/ai/")) return aiApi(path.substring("/api/ai/".length()), body);
        if (path.startsWith("/api/ftp/")) return ftpApi(path.substring("/api/ftp/".length()), method, query, body);
        throw new NotFound(path);
    }

    /** Routes /api/apps/ID/ACTION; "channel" in the query or body selects a Tochter-Channel. */
    private Object appApi(String rest, String method, Map<String, String> query, Map<String, Object> body) {
        // The action may contain slashes: "demo/users/configure" gives app id "demo" and action
        // "users/configure".
        int slash = rest.indexOf('/');
        if (slash < 0) throw new NotFound(rest);
        String appId = rest.substring(0, slash), action = rest.substring(slash + 1);
        // A channel in the query wins over one in the body, even when the query value is empty.
        String channel = query.containsKey("channel") ? query.get("channel") : body.get("channel") == null ? null : String.valueOf(body.get("channel"));
        // This first switch handles actions that need no runtime; its empty default falls through
        // to the runtime actions below.
        switch (action) {
            case "start" -> { app.start(appId); return ok(); }
            case "stop" -> { app.stop(appId); return ok(); }
            case "restart" -> { app.restart(appId); return ok(); }
            case "unregister" -> { app.unregister(appId); return ok(); }
            case "channels" -> {
                if (method.equals("POST")) return Map.of("channelId", app.createCopyChannel(appId).channelKey());
                return raw(app.channelsJson(appId));
            }
            // number returns a double and the cast truncates, e.g. an index of 2.9 becomes 2.
            case "channels/delete" -> { app.deleteCopyChannel(appId, (int) number(body, "index")); return ok(); }
            case "app-event" -> { app.sendAppEvent(appId, (int) number(body, "from"), (int) number(body, "to"), text(body, "type"), Json.stringify(body.get("data"))); return ok(); }
            default -> { }
        }
        // The channel picks the runtime first; a session, when given, replaces that choice with
        // the runtime owning the session.
        LocalAppInstance rt = app.channelRuntime(appId, channel);
        // The query's session takes precedence over "sessionId" in the body.
        String session = query.getOrDefault("session", body.get("sessionId") == null ? null : String.valueOf(body.get("sessionId")));
        if (session != null) rt = app.runtimeForSession(appId, session);
        switch (action) {
            case "state": return raw(rt.stateJson());
            case "logs": return raw(rt.logsJson(longQuery(query, "after")));
            case "conformance": return raw(rt.apiConformanceJson());
            case "chat": return raw(rt.chatLinesJson(longQuery(query, "after"), longQuery(query, "viewer")));
            case "sessions": return raw(rt.sessionsJson());
            case "global-apps": return raw(rt.globalAppsJson());
            case "users":
                if (method.equals("GET")) return raw(rt.usersJson());
                // Only "nick" is required. Defaults are age 18, 0 online minutes and 100 for both
                // Knuddel amounts, and these fields also accept numeric strings, e.g. "21" gives
                // 21.
                return Map.of("userId", rt.addUser(text(body, "nick"), (int) number(body, "age", 18), optional(body, "gender"), optional(body, "status"), optional(body, "clientType"),
                        optional(body, "channelTalkPermission"), (long) number(body, "onlineMinutes", 0), Boolean.TRUE.equals(body.get("channelModerator")),
                        number(body, "knuddelAmount", 100), number(body, "maxKnuddelToApp", 100)));
            case "users/configure": rt.configureUser((long) number(body, "userId"), body); return ok();
            case "users/remove": rt.removeUser((long) number(body, "userId")); return ok();
            case "join": {
                // The log id is taken before the join so only lines written by this attempt are
                // scanned for a refusal.
                long user = (long) number(body, "userId"), mark = lastLogId(rt);
                if (rt.fireJoin(user)) return Map.of("joined", true);
                String refusal = "Betreten nicht möglich.";
                // Of the new log lines containing "nicht betreten", the last one becomes the
                // message; with none, the generic refusal text stays.
                for (Object line : (List<?>) Json.parse(rt.logsJson(mark))) if (String.valueOf(((Map<?, ?>) line).get("text")).contains("nicht betreten")) refusal = String.valueOf(((Map<?, ?>) line).get("text"));
                return Map.of("joined", false, "message", refusal);
            }
            case "leave": rt.fireLeave((long) number(body, "userId")); return ok();
            // Without "kind" the message is sent as "public".
            case "message": rt.fireMessage(body.get("kind") == null ? "public" : text(body, "kind"), (long) number(body, "userId"), text(body, "text")); return ok();
            case "command": return Map.of("handled", rt.fireCommand((long) number(body, "userId"), text(body, "command"), optional(body, "params")));
            case "slash": return raw(rt.executeClientSlash((long) number(body, "userId"), text(body, "command")));
            case "developer-command": rt.fireDeveloperCommand((long) number(body, "userId"), optional(body, "command")); return ok();
            case "direct-connection": rt.setDirectConnectionSimulation(Boolean.TRUE.equals(body.get("enabled"))); return ok();
            case "events":
                if (session == null) throw new IllegalArgumentException("session fehlt.");
                // GET returns the session's events after the "after" cursor; every other method
                // fires a new event.
                if (method.equals("GET")) return raw(rt.clientEventsJson(session, longQuery(query, "after")));
                if (rt.sessionUserId(session) < 0) throw new IllegalArgumentException("AppContent-Session nicht geöffnet.");
                // A refused event is logged as a warning and rethrown, so the client still gets a
                // 400 answer.
                try { rt.fireClientEvent(rt.sessionUserId(session), text(body, "type"), Json.stringify(body.get("data")), session); } catch (IllegalArgumentException refused) { rt.log("warn", "Client-Event abgelehnt: " + refused.getMessage()); throw refused; }
                return ok();
            // With a session the user id comes from it; otherwise "userId" from the body is
            // required.
            case "app-request": return raw(rt.fireAppRequest(session == null ? (long) number(body, "userId") : rt.sessionUserId(session), optional(body, "requestId"), Json.stringify(body.get("data"))));
            case "close-content": rt.closeContentFromClient(session); return ok();
            case "open-global-app": {
                String opened = rt.openGlobalApp(text(body, "globalAppId"), (long) number(body, "userId"));
                // A null session id becomes "" because Map.of rejects null values.
                return Map.of("sessionId", opened == null ? "" : opened);
            }
            case "debts": rt.fireDebtsUpdate(number(body, "knuddelAmount")); return ok();
            case "purchase-failed": rt.firePurchaseFailed((long) number(body, "userId"), (long) number(body, "amount"), optional(body, "reason")); return ok();
            case "public-event": rt.firePublicEvent((long) number(body, "userId"), optional(body, "text"), optional(body, "functionName")); return ok();
            default: throw new NotFound(action);
        }
    }

    private Object aiApi(String action, Map<String, Object> body) throws Exception {
        // Each action maps directly to one AiStudio or CliAssistant call; an unknown action gives
        // 404.
        return switch (action) {
            case "models" -> ai.models(body);
            case "keys" -> ai.saveKey(body);
            case "permit" -> ai.permit(body);
            case "chat" -> ai.chat(body);
            case "settings" -> ai.settings();
            case "removeKey" -> ai.removeKey(body);
            case "context" -> ai.context(body);
            case "search" -> ai.search(body);
            case "propose" -> ai.propose(body);
            case "apply" -> ai.apply(body);
            case "undo" -> ai.undo(body);
            case "undoStatus" -> ai.undoStatus(body);
            case "optimize" -> ai.optimize(body);
            case "inspect" -> ai.inspect(body);
            case "installPlugin" -> ai.installPlugin(body);
            case "installAllPlugins" -> ai.installAllPlugins();
            case "disablePlugin" -> ai.disablePlugin(body);
            case "duplicates" -> ai.duplicates(body);
            case "cli/status" -> CliAssistant.status();
            case "cli/manage" -> CliAssistant.manage(body);
            default -> throw new NotFound(action);
        };
    }

    private Object ftpApi(String action, String method, Map<String, String> query, Map<String, Object> body) throws Exception {
        switch (action) {
            // GET lists the profiles; any other method saves the body as a profile.
            case "profiles": return method.equals("GET") ? ftp.listProfiles() : ftp.saveProfile(body);
            case "deleteProfile": ftp.deleteProfile(text(body, "id")); return ok();
            case "test": return ftp.test(text(body, "profileId"));
            case "browse": return ftp.browse(text(body, "profileId"), optional(body, "path"));
            case "preview": return ftp.preview(body);
            case "upload": return ftp.upload(body);
            case "jobs": return ftp.jobs();
            // The id is taken from the query first, then from the body, and is "" when both lack
            // it.
            case "job": return ftp.job(query.getOrDefault("id", optional(body, "id")));
            case "cancel": ftp.cancel(text(body, "id")); return ok();
            default: throw new NotFound(action);
        }
    }

    /** /webhook/ID/PATH: the app's answer {status, headers, body} becomes the HTTP response. */
    @SuppressWarnings("unchecked")
    private void webhook(HttpExchange exchange, String path) throws IOException {
        String rest = path.substring("/webhook/".length());
        int slash = rest.indexOf('/');
        // "/webhook/demo" gives app id "demo" and hook path ""; "/webhook/demo/a/b" gives hook
        // path "a/b".
        String appId = slash < 0 ? rest : rest.substring(0, slash), hookPath = slash < 0 ? "" : rest.substring(slash + 1);
        Map<String, Object> headers = new LinkedHashMap<>();
        // Repeated headers are joined into one value with ", ".
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(", ", values)));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String host = exchange.getRequestHeaders().getFirst("Host");
        // Without a Host header, loopback with this server's port is passed, and the scheme is
        // always "http".
        Object answer = Json.parse(app.runtime(appId).invokeWebHook(exchange.getRequestMethod(), hookPath, exchange.getRequestURI().getRawQuery(),
                Json.stringify(headers), body, contentType == null ? "" : contentType, exchange.getRemoteAddress().getAddress().getHostAddress(),
                host == null ? "127.0.0.1:" + port : host, "http"));
        // An answer that is not an object counts as empty, giving 200 with no body.
        Map<String, Object> result = answer instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
        // The app's headers are set first and send gets a null type, so a Content-Type chosen by
        // the app is kept.
        if (result.get("headers") instanceof Map<?, ?> map) map.forEach((name, value) -> exchange.getResponseHeaders().set(String.valueOf(name), String.valueOf(value)));
        Object text = result.get("body");
        // A missing or non-numeric status gives 200.
        send(exchange, result.get("status") instanceof Number n ? n.intValue() : 200, null, (text == null ? "" : String.valueOf(text)).getBytes(StandardCharsets.UTF_8));
    }

    /** /content/ID/SESSION/ASSET: AppContent files from the owning runtime's www folder, with the client API in HTML pages. */
    private void content(HttpExchange exchange, String path) throws IOException {
        // The limit of 3 keeps slashes in the asset path: "demo/s1/img/a.png" splits into "demo",
        // "s1" and "img/a.png".
        String[] parts = path.substring("/content/".length()).split("/", 3);
        if (parts.length < 3) throw new NotFound(path);
        // The session must belong to the named app; the lookup fails otherwise.
        LocalAppInstance rt = app.runtimeForSession(parts[0], parts[1]);
        Path file = inside(rt.getWwwDir(), parts[2]);
        byte[] data = Files.readAllBytes(file);
        if (file.toString().endsWith(".html")) {
            // The injected object hands client-api.js the app id, the session id and the WebSocket
            // port.
            String script = "<script>window.__knuddelsContent=" + Json.stringify(Map.of("appId", parts[0], "sessionId", parts[1], "wsPort", wsPort)) + ";</script><script src=\"/client-api.js\"></script>";
            String html = new String(data, StandardCharsets.UTF_8);
            // Only the first lower-case match of the exact "<head>" counts, so a tag with
            // attributes such as "<head lang=de>" is not found. The 6 is the length of "<head>".
            int head = html.toLowerCase().indexOf("<head>");
            // Without a matching head tag the scripts are put in front of the whole document.
            data = (head < 0 ? script + html : html.substring(0, head + 6) + script + html.substring(head + 6)).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, type(file.toString()), data);
    }

    /** /app/ID/www/FILE: the app's www folder (dist/www first), nothing outside it. */
    private void preview(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.substring("/app/".length()).split("/", 3);
        if (parts.length < 3 || !parts[1].equals("www")) throw new NotFound(path);
        // An empty file part serves index.html, e.g. "/app/demo/www/" splits into "demo", "www"
        // and "".
        Path file = inside(app.runtime(parts[0]).getWwwDir(), parts[2].isEmpty() ? "index.html" : parts[2]);
        send(exchange, 200, type(file.toString()), Files.readAllBytes(file));
    }

    private static Path inside(Path base, String relative) {
        // Normalizing after resolve collapses "..", so "../secret" lands outside the root and is
        // refused with 400; an absolute path resolves to itself and is refused the same way.
        Path root = base.toAbsolutePath().normalize(), file = root.resolve(relative).normalize();
        if (!file.startsWith(root)) throw new IllegalArgumentException("Pfad außerhalb des www-Ordners.");
        // A missing file or a directory gives 404.
        if (!Files.isRegularFile(file)) throw new NotFound(relative);
        return file;
    }

    /** Pages and their scripts ship as resources under /web. */
    private void page(HttpExchange exchange, String path) throws IOException {
        // Any path containing ".." is answered with 404 before the resource lookup.
        if (path.contains("..")) throw new NotFound(path);
        try (InputStream input = k0055.class.getResourceAsStream("/web" + path)) {
            if (input == null) throw new NotFound(path);
            send(exchange, 200, type(path), input.readAllBytes());
        }
    }

    private static String type(String name) {
        // The extension is whatever follows the last dot; a name without a dot is looked up whole
        // and usually falls back to octet-stream.
        return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
    }

    private static void json(HttpExchange exchange, int status, Object value) throws IOException {
        // Raw values already hold JSON text and are sent unchanged instead of being serialized
        // again.
        send(exchange, status, "application/json; charset=utf-8", (value instanceof Raw raw ? raw.json : Json.stringify(value)).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // -1 tells HttpServer there is no body, since 0 would announce a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) exchange.getResponseBody().write(data);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Unlike the WebSocket query parser, keys are decoded here too; pairs without '=' or
            // with an empty key are skipped.
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static long longQuery(Map<String, String> query, String key) {
        // A missing key counts as 0, and a bad value becomes a 400 answer.
        try { return Long.parseLong(query.getOrDefault(key, "0")); } catch (NumberFormatException e) { throw new IllegalArgumentException(key + " muss eine Zahl sein."); }
    }

    private static String text(Map<String, Object> body, String key) {
        Object value = body.get(key);
        // Blank strings count as missing, and non-string values are turned into text.
        if (value == null || String.valueOf(value).isBlank()) throw new IllegalArgumentException(key + " fehlt.");
        return String.valueOf(value);
    }

    /**
     * Never throws; a missing key gives "".
     */
    private static String optional(Map<String, Object> body, String key) { Object value = body.get(key); return value == null ? "" : String.valueOf(value); }

    private static double number(Map<String, Object> body, String key) {
        // A required number must be a JSON number, so a numeric string is refused here although
        // the variant with a fallback accepts it.
        if (!(body.get(key) instanceof Number)) throw new IllegalArgumentException(key + " fehlt.");
        return number(body, key, 0);
    }

    private static double number(Map<String, Object> body, String key, double fallback) {
        Object value = body.get(key);
        if (value instanceof Number n) return n.doubleValue();
        // A value such as true fails parseDouble and becomes a 400 answer.
        try { return value == null ? fallback : Double.parseDouble(String.valueOf(value)); } catch (NumberFormatException e) { throw new IllegalArgumentException(key + " muss eine Zahl sein."); }
    }

    private static long lastLogId(LocalAppInstance rt) {
        List<?> lines = (List<?>) Json.parse(rt.logsJson(0));
        // Takes the id of the newest log line, or 0 when the log is empty.
        return lines.isEmpty() ? 0 : ((Number) ((Map<?, ?>) lines.get(lines.size() - 1)).get("id")).longValue();
    }

    private static Map<String, Object> ok() { return Map.of("ok", true); }
    private static Raw raw(String json) { return new Raw(json); }
    private record Raw(String json) { }

    /**
     * As an IllegalArgumentException it also passes through code that catches that type, so handle
     * must catch it first to answer with 404.
     */
    private static final class NotFound extends IllegalArgumentException {
        NotFound(String what) { super("Nicht gefunden: " + what); }
    }
}
