/*
 * Connects local WebSocket clients to the app runtimes held by the AppManager. onOpen reads app
 * and session from the handshake query, checks them against the runtime, then stores a Link on the
 * socket and records the socket under its session id, replacing any older socket for that session.
 * onMessage and onClose read the Link back to find the runtime again. sendEvent and
 * disconnectSession look sockets up by session id, so a socket is only reachable from outside
 * after onOpen has accepted it.
 */
package de.pelvera.knuddelslocal;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * DirectConnection: AppContent pages connect to ws://127.0.0.1:PORT+1/ws?app=ID&session=SESSION.
 * A text frame {"type": ..., "data": ...} from the page becomes a direct client event of the
 * runtime that owns the session; server events for a connected session travel back the same way.
 */
final class WebSocketHub extends WebSocketServer {
    private final AppManager manager;
    /**
     * Keyed by session id alone, so each session holds at most one socket; the app id is checked
     * against the attachment in sendEvent. A concurrent map lets server callbacks and callers of
     * sendEvent use it without extra locking.
     */
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();

    WebSocketHub(AppManager manager, int port) {
        // Bound to the loopback address only, so only pages on this machine can connect.
        super(new InetSocketAddress("127.0.0.1", port));
        this.manager = manager;
        // Address reuse allows rebinding the port right after a restart, and the daemon flag keeps
        // the server thread from holding the JVM open.
        setReuseAddr(true);
        setDaemon(true);
    }

    private record Link(String appId, String sessionId) { }

    @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
        // The descriptor is path plus query, e.g. "/ws?app=demo&session=abc" gives path "/ws" and
        // the two query values.
        URI uri = URI.create(handshake.getResourceDescriptor());
        Map<String, String> query = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            // Only values are URL-decoded; keys are compared raw. A pair with no '=' or starting
            // with '=' is skipped, and a repeated key keeps its last value.
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String appId = query.get("app"), sessionId = query.get("session");
        // 1008 is the WebSocket policy-violation close code. Each refusal closes before any Link
        // is attached, so the later onClose for that socket finds no Link and does nothing.
        if (!"/ws".equals(uri.getPath()) || appId == null || sessionId == null) { socket.close(1008, "app und session fehlen."); return; }
        LocalAppInstance runtime;
        // An IllegalArgumentException from the lookup becomes the close reason the page sees.
        try { runtime = manager.runtimeForSession(appId, sessionId); } catch (IllegalArgumentException unknown) { socket.close(1008, unknown.getMessage()); return; }
        // A negative user id means the runtime has no open AppContent session under this id.
        if (runtime.sessionUserId(sessionId) < 0) { socket.close(1008, "AppContent-Session nicht geöffnet."); return; }
        if (!runtime.directConnectionAvailable()) { socket.close(1008, "DirectConnection ist für diese App nicht aktiv."); return; }
        socket.setAttachment(new Link(appId, sessionId));
        // If a session reconnects, the old socket is closed with 1000. Its onClose then finds the
        // map pointing at the new socket, so the session stays marked as connected.
        WebSocket previous = sockets.put(sessionId, socket);
        if (previous != null && previous != socket) previous.close(1000, "Neu verbunden.");
        runtime.setDirectConnected(sessionId, true);
        runtime.log("client", "DirectConnection verbunden: " + sessionId);
    }

    @Override public void onMessage(WebSocket socket, String message) {
        Link link = socket.getAttachment();
        // Sockets refused in onOpen carry no Link and are ignored.
        if (link == null) return;
        try {
            LocalAppInstance runtime = manager.runtimeForSession(link.appId(), link.sessionId());
            if (!(Json.parse(message) instanceof Map<?, ?> event)) throw new IllegalArgumentException("Event muss ein JSON-Objekt sein.");
            // A missing "type" is passed as null, and "data" is serialized back to JSON text
            // before the runtime sees it.
            runtime.fireClientEvent(runtime.sessionUserId(link.sessionId()), event.get("type") == null ? null : String.valueOf(event.get("type")), Json.stringify(event.get("data")), link.sessionId(), true);
        } catch (RuntimeException error) {
            // The failure goes back to the page as {"error": message}; a null message becomes the
            // text "null". Logging is tried separately and its own failure is dropped, e.g. when
            // the session has gone away.
            if (socket.isOpen()) socket.send(Json.stringify(Map.of("error", String.valueOf(error.getMessage()))));
            try { manager.runtimeForSession(link.appId(), link.sessionId()).log("warn", "Client-Event abgelehnt: " + error.getMessage()); } catch (RuntimeException ignored) { }
        }
    }

    @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Link link = socket.getAttachment();
        // The two-argument remove only succeeds while this exact socket is still mapped, so a
        // socket replaced by a reconnect cannot flip the session to disconnected.
        if (link == null || !sockets.remove(link.sessionId(), socket)) return;
        try {
            LocalAppInstance runtime = manager.runtimeForSession(link.appId(), link.sessionId());
            runtime.setDirectConnected(link.sessionId(), false);
            runtime.log("client", "DirectConnection getrennt: " + link.sessionId());
        } catch (IllegalArgumentException ignored) { }
    }

    @Override public void onError(WebSocket socket, Exception error) {
        System.err.println("DirectConnection-Fehler: " + error.getMessage());
    }

    @Override public void onStart() { }

    /** True when the session has an open DirectConnection and the event was handed to it. */
    boolean sendEvent(String appId, String sessionId, String type, String payload) {
        WebSocket socket = sockets.get(sessionId);
        // The cast holds because every stored socket got its Link before being put into the map.
        // The app id check keeps an event for one app from reaching a session of another app.
        if (socket == null || !socket.isOpen() || !((Link) socket.getAttachment()).appId().equals(appId)) return false;
        Object data;
        // A payload that parses as JSON is embedded as a value, e.g. "{\"a\":1}" becomes data
        // {"a":1}; if parsing throws, the raw string is sent as data.
        try { data = Json.parse(payload); } catch (RuntimeException notJson) { data = payload; }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("data", data);
        socket.send(Json.stringify(event));
        return true;
    }

    void disconnectSession(String sessionId) {
        WebSocket socket = sockets.get(sessionId);
        // Closing triggers onClose, which removes the mapping and clears the connected flag.
        if (socket != null) socket.close(1000, "DirectConnection getrennt.");
    }
}
