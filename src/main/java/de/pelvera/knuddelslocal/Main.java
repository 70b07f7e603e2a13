/*
 * Starts the local development server from the command line. It parses the port, base directory
 * and browser options, prints Java and Rhino versions, and wires an AppManager to a WebSocketHub
 * on port+1 and to the k0055 HTTP server on the port itself. It then optionally opens the
 * dashboard and parks the main thread. Stopping runs through either the shutdown action or the JVM
 * shutdown hook; a shared flag lets only the first of them run the stop sequence.
 */
package de.pelvera.knuddelslocal;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mozilla.javascript.Context;

/**
 * Einstieg. Optionen: [--port 32191] [--base .] [--no-browser]
 */
public final class Main {

    public static void main(String[] rawArgs) throws Exception {
        int port = 32191;
        boolean openBrowser = true;
        Path base = Path.of(System.getProperty("user.dir"));

        // Unknown arguments are ignored, as is a trailing --port or --base with no value. A
        // non-numeric port makes parseInt throw and ends startup.
        for (int i = 0; i < rawArgs.length; i++) {
            if (rawArgs[i].equals("--port") && i + 1 < rawArgs.length) port = Integer.parseInt(rawArgs[++i]);
            else if (rawArgs[i].equals("--base") && i + 1 < rawArgs.length) base = Path.of(rawArgs[++i]);
            else if (rawArgs[i].equals("--no-browser")) openBrowser = false;
        }
        System.setProperty("knuddels.local.port", String.valueOf(port));

        System.out.println("====================================================");
        System.out.println(" Knuddels Development Tool v5.1.15 - Rhino Runtime");
        System.out.println(" Java : " + System.getProperty("java.version"));
        // The Rhino context is entered only to read its version, and the finally releases it from
        // this thread.
        Context cx = Context.enter();
        try { System.out.println(" Rhino: " + cx.getImplementationVersion()); }
        finally { Context.exit(); }
        System.out.println(" Base : " + base.toAbsolutePath());
        System.out.println("====================================================");

        AppManager app = new AppManager(base);
        WebSocketHub ws = new WebSocketHub(app, port + 1);
        // The hub is given to the app before either server starts; e.g. port 32191 puts the
        // WebSocket on 32192.
        app.setWebSocketHub(ws);
        ws.start();
        k0055 http = new k0055(app, port, port + 1);
        http.start();

        final AtomicBoolean stopping = new AtomicBoolean(false);
        // System.exit starts the shutdown hook, which finds the flag already set and skips the
        // sequence. Each step has its own catch, so one failure does not skip the later steps.
        http.setShutdownAction(() -> {
            if (!stopping.compareAndSet(false, true)) return;
            try { app.shutdown(); } catch (Throwable error) { System.err.println("App-Shutdown fehlgeschlagen: " + error); }
            try { ws.stop(); } catch (Throwable error) { System.err.println("WebSocket-Shutdown fehlgeschlagen: " + error); }
            try { http.stop(); } catch (Throwable error) { System.err.println("HTTP-Shutdown fehlgeschlagen: " + error); }
            System.exit(0);
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (stopping.compareAndSet(false, true)) {
                try { app.shutdown(); } catch (Throwable ignored) {}
                try { ws.stop(); } catch (Throwable ignored) {}
                try { http.stop(); } catch (Throwable ignored) {}
            }
        }, "shutdown"));

        URI ui = new URI("http://127.0.0.1:" + port + "/");
        System.out.println("Dashboard: " + ui);
        System.out.println("DirectConnection WebSocket: ws://127.0.0.1:" + (port + 1) + "/ws");
        if (openBrowser) {
            try {
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(ui);
            } catch (Throwable error) {
                System.out.println("Browser konnte nicht automatisch geöffnet werden: " + error.getMessage());
            }
        }
        System.out.println("Server läuft. Dieses Fenster kann offen bleiben. Mit STRG+C beenden.");
        // Hauptthread blockieren, bis die JVM beendet wird
        Thread.currentThread().join();
    }
}
