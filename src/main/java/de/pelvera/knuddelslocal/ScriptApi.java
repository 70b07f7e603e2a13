/*
 * Gives app scripts one object through which they reach the runtime. Almost every method forwards
 * to the LocalAppInstance in rt, so user data, persistence, content sessions, timers and events
 * all live there. Structured data crosses in both directions as JSON strings. Only a few methods
 * compute locally: memory use, persistence file size, the webhook URL, the URL check, and external
 * HTTP calls, which build a request, send it and return the outcome as a JSON object string.
 */
package de.pelvera.knuddelslocal;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ScriptApi {
    /**
     * The one instance every call forwards to; the constructor is package-private, so only code in
     * this package can create a ScriptApi.
     */
    private final LocalAppInstance rt;

    ScriptApi(LocalAppInstance rt) {this.rt = rt;}

    public String appId() {return rt.appId();}

    public String appName() {return rt.appName();}

    public String appVersion() {return rt.appVersion();}

    public String channelName() {return rt.channelName();}

    public String rootChannelName() {return rt.rootChannelName();}

    public int channelIndex() {return rt.channelIndex();}

    public long appUid() {return rt.appUid();}

    public long rootAppUid() {return rt.rootAppUid();}

    public String instancesJson() {return rt.managerInstancesJson();}

    public void sendInstanceAppEvent(int instance, String event, String data) {rt.sendInstanceAppEvent(instance, event, data);}

    public void stopRootApp(String message) {rt.stopRootApp(message);}

    public void restartRootApp(String message) {rt.restartRootApp(message);}

    public String botNick() {return rt.botNick();}

    /**
     * A fixed string that does not depend on rt.
     */
    public String serverVersion() {return "local-rhino-1.9.1-v4.1.0";}

    public long startedAtMillis() {return rt.startedAtMillis();}

    public long usedMemoryBytes() {
        Runtime r = Runtime.getRuntime();
        // Heap in use is total minus free; Math.max keeps the result from going below zero.
        return Math.max(0, r.totalMemory() - r.freeMemory());
    }

    /**
     * String.valueOf turns a null or non-string message into text, so a null logs "null" instead
     * of failing.
     */
    public void log(String level, Object message) {rt.log(level, String.valueOf(message));}

    public void botSendPublic(String message) {rt.botSendPublic(message);}

    public void botSendPrivate(long uid, String message) {rt.botSendPrivate(uid, message);}

    public void userSendPrivate(long uid, String message) {rt.userSendPrivate(uid, message);}

    public void userSendPublic(long uid, String message) {rt.userSendPublic(uid, message);}

    public String usersJson() {return rt.usersJson();}

    public String userJsonById(long uid) {return rt.userJsonById(uid);}

    public String userJsonByNick(String nick) {return rt.userJsonByNick(nick);}

    public boolean userIsOnline(long uid) {return rt.userIsOnline(uid);}

    public boolean userIsInChannel(long uid) {return rt.userIsInChannel(uid);}

    public void addNicklistIcon(long uid, String key, int order) {rt.addNicklistIcon(uid, key, order);}

    public void removeNicklistIcon(long uid, String key) {rt.removeNicklistIcon(uid, key);}

    public long userKnuddelCents(long uid) {return rt.userKnuddelCents(uid);}

    public long userMaxKnuddelToAppCents(long uid) {return rt.userMaxKnuddelToAppCents(uid);}

    public long userTotalToAppCents(long uid) {return rt.userTotalToAppCents(uid);}

    public long userTotalFromAppCents(long uid) {return rt.userTotalFromAppCents(uid);}

    public long botKnuddelCents() {return rt.botKnuddelCents();}

    public boolean commitUserKnuddelToBot(long uid, long cents) {return rt.commitUserKnuddelToBot(uid, cents);}

    public boolean commitBotKnuddelToUser(long uid, long cents) {return rt.commitBotKnuddelToUser(uid, cents);}

    public boolean destroyBotKnuddel(long cents) {return rt.destroyBotKnuddel(cents);}

    /**
     * Each persistence method fetches rt.persistence() anew rather than holding a reference.
     */
    public String persistenceGetString(long uid, String id, String def) {return rt.persistence().getString(uid, id, def);}

    public void persistenceSetString(long uid, String id, String value) {rt.persistence().setString(uid, id, value);}

    public double persistenceGetNumber(long uid, String id, double def) {return rt.persistence().getNumber(uid, id, def);}

    public void persistenceSetNumber(long uid, String id, double value) {rt.persistence().setNumber(uid, id, value);}

    public double persistenceAddNumber(long uid, String id, double delta) {return rt.persistence().addNumber(uid, id, delta);}

    /**
     * The default is passed as JSON and the stored object comes back as JSON.
     */
    public String persistenceGetObject(long uid, String id, String json) {return rt.persistence().getObjectJson(uid, id, json);}

    public void persistenceSetObject(long uid, String id, String json) {rt.persistence().setObjectJson(uid, id, json);}

    public boolean persistenceHas(long uid, String id, String key) {return rt.persistence().has(uid, id, key);}

    public void persistenceDelete(long uid, String id, String key) {rt.persistence().delete(uid, id, key);}

    public String persistenceKeys(long uid, String id, String prefix) {return rt.persistence().keysJson(uid, id, prefix);}

    public long persistenceFileSize() {
        // Returns 0 both for a missing file and for any I/O failure, so 0 does not distinguish an
        // empty store from an unreadable one.
        try {return java.nio.file.Files.exists(rt.persistenceFile()) ? java.nio.file.Files.size(rt.persistenceFile()) : 0;} catch (Exception e) {
            return 0;
        }
    }

    public String openContent(long uid, String id, String htmlFile, int w, int h, String title, boolean scroll) {return rt.openContent(uid, id, htmlFile, w, h, title, scroll);}

    public void resizeContent(String id, int w, int h) {rt.resizeContent(id, w, h);}

    public void closeContent(String id) {rt.closeContent(id);}

    public void closeAllContent() {rt.closeAllContent();}

    public String sessionJson(String id) {return rt.sessionJson(id);}

    public String sessionsJson() {return rt.sessionsJson();}

    /**
     * Queued on the runtime rather than delivered synchronously.
     */
    public void sendClientEvent(String id, String event, String json) {rt.queueClientEvent(id, event, json);}

    public void broadcastClientEvent(String event, String json) {rt.broadcastClientEvent(event, json);}

    public void selfAppEvent(String event, String json) {rt.fireAppEvent(event, json);}

    /**
     * Timer ids come from here and are then passed to scheduleTimer and cancelTimer.
     */
    public long allocateTimerId() {return rt.allocateTimerId();}

    public void scheduleTimer(long id, long delay, boolean repeat) {rt.scheduleTimer(id, delay, repeat);}

    public void cancelTimer(long id) {rt.cancelTimer(id);}

    public String chatCommandNamesJson() {return rt.chatCommandNamesJson();}

    public void refreshHooks() {rt.refreshHooks();}

    public String listFilesJson(String dir) {return rt.listFilesJson(dir);}

    public String webHookBaseUrl() {
        return "http://127.0.0.1:" + System.getProperty("knuddels.local.port", "32191") + "/webhook/" + rt.appId() + "/";
    }

    public boolean canExternalAccess(String value) {
        try {
            java.net.URI uri = java.net.URI.create(String.valueOf(value));
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null && !uri.getHost().isBlank();
        } catch (Exception e) {return false;}
    }

    public void externalHttpCallAsync(String url, String method, String jsonParams, String jsonHeader, boolean ignoreResult, String callbackId) {
        // Captured as a String, so a null id becomes "null".
        final String callback = String.valueOf(callbackId);
        // Runs the synchronous call on the runtime's async executor and hands its JSON result to
        // deliverExternalHttpResult under the captured id.
        rt.runAsync(() -> {
            String json = externalHttpCallJson(url, method, jsonParams, jsonHeader, ignoreResult);
            rt.deliverExternalHttpResult(callback, json);
        });
    }

    /**
     * Never throws: every outcome becomes a JSON object with ok, code, body, headers and url, plus
     * error on failure.
     */
    public String externalHttpCallJson(String url, String method, String jsonParams, String jsonHeader, boolean ignoreResult) {
        java.util.Map<String, Object> result = new java.util.LinkedHashMap<>();
        // Put first so failures still report the requested URL; on success it is overwritten with
        // the final URI after redirects.
        result.put("url", String.valueOf(url));
        try {
            java.net.URI uri = java.net.URI.create(String.valueOf(url));
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) throw new IllegalArgumentException("Nur http/https werden unterstützt.");
            // A null method means GET; the comparison ignores case.
            String normalizedMethod = String.valueOf(method == null ? "GET" : method).toUpperCase(java.util.Locale.ROOT);
            if (!normalizedMethod.equals("GET") && !normalizedMethod.equals("POST")) throw new IllegalArgumentException("Methode muss GET oder POST sein.");
            java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20));
            Object parsedHeaders = jsonHeader == null || jsonHeader.isBlank() ? java.util.Map.of() : Json.parse(jsonHeader);
            // Header JSON that is not an object is treated as no headers.
            java.util.Map<?, ?> headers = parsedHeaders instanceof java.util.Map<?, ?> m ? m : java.util.Map.of();
            boolean hasContentType = false, hasUserAgent = false, hasAccept = false;
            for (java.util.Map.Entry<?, ?> entry : headers.entrySet()) {
                String headerName = String.valueOf(entry.getKey());
                // java.net.http treats Content-Length and Host as restricted and throws if they
                // are set, so they are skipped.
                if (headerName.equalsIgnoreCase("content-length") || headerName.equalsIgnoreCase("host")) continue;
                if (headerName.equalsIgnoreCase("content-type")) hasContentType = true;
                if (headerName.equalsIgnoreCase("user-agent")) hasUserAgent = true;
                if (headerName.equalsIgnoreCase("accept")) hasAccept = true;
                Object value = entry.getValue();
                // An array value adds the header once per element; a null value adds nothing but
                // still sets the presence flags above.
                if (value instanceof Iterable<?> values) {
                    for (Object item : values) builder.header(headerName, String.valueOf(item));
                } else if (value != null) builder.header(headerName, String.valueOf(value));
            }
            // Defaults are added only when the caller supplied no header of that name.
            if (!hasUserAgent) builder.header("User-Agent", "KnuddelsLocalAppServer/4.1.0 (localdev)");
            if (!hasAccept) builder.header("Accept", "*/*");
            String body = "";
            if (normalizedMethod.equals("POST")) {
                // Params are form-encoded; {"a":"x y","b":"&"} becomes "a=x+y&b=%26". A non-object
                // is treated as empty.
                Object parsedParams = jsonParams == null || jsonParams.isBlank() ? java.util.Map.of() : Json.parse(jsonParams);
                java.util.Map<?, ?> params = parsedParams instanceof java.util.Map<?, ?> m ? m : java.util.Map.of();
                StringBuilder form = new StringBuilder();
                for (java.util.Map.Entry<?, ?> entry : params.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(java.net.URLEncoder.encode(String.valueOf(entry.getKey()), StandardCharsets.UTF_8)).append('=').append(java.net.URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
                }
                body = form.toString();
                // The form content type is added only for POST, since GET sends no body.
                if (!hasContentType) builder.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                builder.POST(java.net.http.HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            } else builder.GET();
            // A new client per call, following redirects, with a 10 s connect timeout on top of
            // the 20 s request timeout.
            java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder().followRedirects(java.net.http.HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();
            rt.log("external", "ExternalServerAccess " + normalizedMethod + " " + uri);
            java.net.http.HttpResponse<byte[]> response = client.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
            java.nio.charset.Charset charset = StandardCharsets.UTF_8;
            String contentType = response.headers().firstValue("content-type").orElse("");
            // The charset is taken from the response Content-Type with quotes stripped; an unknown
            // name leaves UTF-8 in place.
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?i)charset\\s*=\\s*([^;\\s]+)").matcher(contentType);
            if (matcher.find()) {
                try {charset = java.nio.charset.Charset.forName(matcher.group(1).trim().replace("\"", "").replace("'", ""));} catch (Exception ignored) {}
            }
            // ignoreResult skips decoding only; status, final URL and headers are still reported.
            String responseBody = ignoreResult ? "" : new String(response.body(), charset);
            // 2xx and 3xx both count as ok, so a 304 reports ok true.
            result.put("ok", response.statusCode() >= 200 && response.statusCode() < 400);
            result.put("code", response.statusCode());
            result.put("body", responseBody);
            result.put("url", response.uri().toString());
            Map<String, Object> responseHeaders = new LinkedHashMap<>();
            // Headers are copied into plain maps and lists for Json.stringify.
            for (java.util.Map.Entry<String, java.util.List<String>> entry : response.headers().map().entrySet())
                responseHeaders.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            result.put("headers", responseHeaders);
            rt.log("external", "ExternalServerAccess " + normalizedMethod + " -> HTTP " + response.statusCode() + " (" + response.uri() + ")");
        } catch (Exception e) {
            // Covers bad URIs, rejected methods, malformed JSON and network errors alike; code 0
            // marks that no HTTP status was received.
            String error = e.getClass().getSimpleName() + ": " + e.getMessage();
            rt.log("error", "ExternalServerAccess fehlgeschlagen: " + url + " - " + error);
            result.put("ok", false);
            result.put("code", 0);
            result.put("body", "");
            result.put("headers", java.util.Map.of());
            result.put("error", error);
        }
        return Json.stringify(result);
    }

    public Object execute(String code) {return rt.executeAdditional(code);}

    public void requestStop(String requesterName, String reason) {
        // The request is logged first, then the stop runs asynchronously, so this returns before
        // the app has stopped.
        rt.log("info", "App stop requested: " + requesterName + " " + reason);
        rt.requestStopAsync();
    }

    public void requestRestart(String requesterName, String reason) {
        rt.log("info", "App restart requested: " + requesterName + " " + reason);
        rt.requestRestartAsync();
    }
}
