package de.pelvera.knuddelslocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class EmbeddedChromium extends JPanel {
    private static final Color BACKGROUND = new Color(22, 26, 34);
    private static final Color FG = new Color(225, 231, 240);
    /**
     * CHAT lets this browser load the chat page itself; PREVIEW sends chat pages to chatAction
     * instead.
     */
    enum ViewMode { CHAT, PREVIEW }

    private final ViewMode viewMode;
    private final int port;
    private final String origin;
    /**
     * Holds exactly one of the status label, the retry panel or the browser component.
     */
    private final JPanel viewport = new JPanel(new BorderLayout());
    private final JLabel state = new JLabel("Chromium ist noch nicht gestartet.");
    private final JTextField address = new JTextField();
    private final JButton back = new JButton("←"), forward = new JButton("→"),
        reload = new JButton("Neu laden"), dashboard = new JButton("Startseite"),
        appPreview = new JButton("Aktuelle App"),
        chat = new JButton("Knuddels-Chat");
    /**
     * Set while a start thread runs, so concurrent activate calls start at most one.
     */
    private final AtomicBoolean loading = new AtomicBoolean();

    /**
     * Written by the start thread and read on the event thread, hence volatile; null until the
     * browser exists.
     */
    private volatile JcefEngine engine;
    private volatile boolean destroyed;
    /**
     * Read each time it fires, so it may be set after construction or after the engine has
     * started.
     */
    private volatile Runnable chatAction;

    EmbeddedChromium(int port) { this(port, true, ViewMode.PREVIEW); }

    /** Ohne Navigationsleiste wird die Chat-Ansicht verwendet. */
    EmbeddedChromium(int port, boolean showNavigation) {
     // With the navigation bar the panel is a preview; without it, it is the chat view.
     this(port, showNavigation, showNavigation
            ? ViewMode.PREVIEW : ViewMode.CHAT);
    }

    EmbeddedChromium(int port, boolean showNavigation, ViewMode viewMode) {
     super(new BorderLayout());
     this.viewMode = Objects.requireNonNull(viewMode);
        this.port = port;
        this.origin = "http://127.0.0.1:" + port;
        setBackground(BACKGROUND);
        JPanel navigation = new JPanel(new BorderLayout(8, 0));
        navigation.setBackground(BACKGROUND);
        navigation.setBorder(new EmptyBorder(8, 10, 8, 10));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        buttons.setOpaque(false);
        for (JButton button : new JButton[]{back, forward, reload, dashboard,
                appPreview, chat}) {
            button.setFocusable(false);
            buttons.add(button);
        }
        back.addActionListener(event -> invokeBrowser("goBack"));
        forward.addActionListener(event -> invokeBrowser("goForward"));
        reload.addActionListener(event -> invokeBrowser("reload"));
        dashboard.addActionListener(event -> navigate(origin + "/"));
        appPreview.addActionListener(event -> openCurrentApp());
        chat.addActionListener(event -> openChat());
        address.setText(origin + "/");
        address.addActionListener(this::navigateEnteredAddress);
        navigation.add(buttons, BorderLayout.WEST);
        navigation.add(address, BorderLayout.CENTER);
        // The bar and its buttons exist in both modes but are only added to the panel when
        // showNavigation is true.
        if (showNavigation) add(navigation, BorderLayout.NORTH);
        viewport.setBackground(BACKGROUND);
        state.setForeground(FG);
        state.setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
        state.setHorizontalAlignment(JLabel.CENTER);
        viewport.add(state, BorderLayout.CENTER);
        add(viewport, BorderLayout.CENTER);
    }

    private volatile String appId;
    /**
     * Last URL that navigate accepted; activate uses it as the start page in place of the default.
     */
    private volatile String requestedUrl;

    void setAppId(String appId) {
        this.appId = appId;
    }
    void setChatAction(Runnable chatAction) { this.chatAction = chatAction; }
    /**
     * Does nothing until the engine exists.
     */
    void reloadPage() { invokeBrowser("reload"); }

    void activate() {
        // Returns at once if the panel is closed, the engine already runs or a start is in
        // progress; compareAndSet makes that last test and its claim atomic.
        if (destroyed || engine != null || !loading.compareAndSet(false, true)) return;
     showStatus("Verbinde mit Rhino und initialisiere Chromium für "
            + (viewMode == ViewMode.CHAT ? "den Knuddels-Chat" : "die UserApp-Vorschau")
                + " …", false);
        Thread thread = new Thread(() -> {
            try {
             // requestedUrl is read here once; a navigate call after this point does not change
             // the page this start opens.
             String url = requestedUrl != null
                    ? requestedUrl
                    : initialUrl(viewMode, origin, appId);
                // Fails fast, before any native files are loaded, if the local server or the chat
                // page does not answer with 200.
                verifyLocalAppServer(url);
                // Uses LOCALAPPDATA when set and the user home otherwise, each with a fixed
                // subfolder.
                Path appData = Path.of(System.getenv().getOrDefault(
                    "LOCALAPPDATA", System.getProperty("user.home")),
                    "crlty", "Knuddels Local AppServer", "jcef");
                // Progress messages from the preparation are passed to the event thread and shown
                // without a retry button.
                ClassLoader classLoader = ChromiumLoader.prepare(
                    appData, message -> SwingUtilities.invokeLater(() -> showStatus(message, false)));
                JcefEngine browser = JcefEngine.start(
                    appData.resolve("native-files").toFile(),
                    url, origin, this::externalRequested, classLoader,
                    viewMode == ViewMode.CHAT, () -> {
                        if (chatAction != null)
                            SwingUtilities.invokeLater(chatAction);
                    });
                // close may have run while JCEF was starting, so the new browser is closed here
                // and never published.
                if (destroyed) { browser.close(); return; }
                engine = browser;
                SwingUtilities.invokeLater(() -> {
                    // Checked again because close can also run between publishing engine and this
                    // queued swap.
                    if (destroyed) return;
                    viewport.removeAll();
                    viewport.add(browser.component(), BorderLayout.CENTER);
                    viewport.revalidate();
                    viewport.repaint();
                });
            } catch (Throwable ex) {
                String message = deepest(ex).toString();
                SwingUtilities.invokeLater(() -> showStatus("Chromium nicht verfügbar: " + message, true));
            } finally {
                // Reset on success too; later activate calls then stop at the engine check, and
                // after a failure retry can start again.
                loading.set(false);
            }
        }, "embedded-chromium-start");
        thread.setDaemon(true);
        thread.start();
    }


    /** Wählt die erlaubte Seite für die jeweilige Chromium-Ansicht. */
    static String initialUrl(ViewMode viewMode, String origin, String appId) {
        // Only chat mode with a non-blank id gets the chat page; everything else starts at the
        // dashboard, e.g. PREVIEW always gives origin plus "/".
        return viewMode == ViewMode.CHAT && appId != null && !appId.isBlank()
            ? chatUrl(origin, appId)
            : origin + "/";
    }

    /** Erkennt unabhängig von einer beliebigen Groß-/Kleinschreibung den Chat. */
    static boolean isChatPage(URI uri) {
        // Compares only the path and ignores the query, so "/CHAT.HTML?x=1" matches but
        // "/app/chat.html" does not.
        return uri != null && "/chat.html".equalsIgnoreCase(uri.getPath());
    }

    ViewMode viewMode() { return viewMode; }

    static String chatUrl(String origin, String appId) {
        return origin + "/chat.html?app=" + URLEncoder
            .encode(appId, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void verifyLocalAppServer(String url) throws Exception {
        // Connecting may take up to 3 seconds and each request up to 6; a refused or timed-out
        // connection throws from send.
        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3)).build();
        HttpResponse<Void> status = client.send(HttpRequest.newBuilder(
                URI.create(origin + "/api/status"))
            .timeout(Duration.ofSeconds(6)).GET().build(),
            HttpResponse.BodyHandlers.discarding());
        if (status.statusCode() != 200)
            throw new IOException("Rhino-AppServer antwortet mit HTTP "
                + status.statusCode() + ".");
        // The chat page is probed only when the start URL is a chat URL; preview pages are not
        // checked.
        if (url.contains("/chat.html?app=")) {
            HttpResponse<Void> chat = client.send(HttpRequest.newBuilder(
                    URI.create(url)).timeout(Duration.ofSeconds(6)).GET().build(),
                HttpResponse.BodyHandlers.discarding());
            if (chat.statusCode() != 200)
                throw new IOException("Die Chat-Oberfläche ist lokal nicht erreichbar.");
        }
    }

    private static Throwable deepest(Throwable failure) {
        // Only InvocationTargetException layers are unwrapped, since reflective JCEF calls wrap
        // real failures in them; other causes are kept.
        while (failure instanceof InvocationTargetException
            && failure.getCause() != null) {
            failure = failure.getCause();
        }
        return failure;
    }

    private void externalRequested(String url) {
        // Called from the browser's handler thread, so the dialog is posted to the event thread;
        // the link opens only on "Open" and when Desktop is supported.
        SwingUtilities.invokeLater(() -> {
            if (Dialogs.decision(this, "Externer Link",
                        "Ein Link führt aus der lokalen UserApp-Vorschau heraus:\n"
                    + url + "\n\nIm Standardbrowser öffnen?",
                        "Öffnen", "Abbrechen") == JOptionPane.YES_OPTION) {
                try {
                    if (Desktop.isDesktopSupported())
                        Desktop.getDesktop().browse(URI.create(url));
                } catch (Exception ex) {
                    Dialogs.alert(this, "Browserfehler", ex.getMessage());
                }
            }
        });
    }

    private void showStatus(String message, boolean withRetry) {
        // The message is escaped before being placed in the HTML label; the retry variant adds a
        // hint about the log folder.
        state.setText("<html><div style='text-align:center;max-width:580px'>"
            + html(message)
            + (withRetry ? "<br><br>Prüfe die Internetverbindung und das Protokoll "
                        + "unter %LOCALAPPDATA%\\crlty\\Knuddels Local AppServer\\logs."
                    : "") + "</div></html>");
        // Clears the viewport, so a status shown after start replaces the browser component.
        viewport.removeAll();
        if (withRetry) {
            JPanel content = new JPanel(new BorderLayout(0, 16));
            content.setBackground(BACKGROUND);
            content.add(state, BorderLayout.CENTER);
            JButton retry = new JButton("Chromium erneut starten");
            retry.addActionListener(event -> activate());
            JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
            south.setOpaque(false);
            south.add(retry);
            content.add(south, BorderLayout.SOUTH);
            viewport.add(content, BorderLayout.CENTER);
        } else {
            viewport.add(state, BorderLayout.CENTER);
        }
        viewport.revalidate();
        viewport.repaint();
    }

    private static String html(String value) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again.
        return value.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void navigateEnteredAddress(ActionEvent event) {
        String value = address.getText().strip();
        try {
            URI uri = URI.create(value.startsWith("/") ? origin + value : value);
            if (!JcefEngine.isLocal(uri, port)) {
                Dialogs.alert(this, "Lokale Vorschau",
                    "Die UserApp-Vorschau erlaubt nur 127.0.0.1:" + port + ".");
                return;
            }
            navigate(uri.toString());
        } catch (IllegalArgumentException ex) {
            Dialogs.alert(this, "Vorschau", "Ungültige Vorschauadresse.");
        }
    }

    private void navigate(String value) {
        try {
            URI uri = URI.create(value);
            // Checked here as well as in the address handler, because the buttons and openChat
            // call navigate directly.
            if (!JcefEngine.isLocal(uri, port)) {
                throw new IllegalArgumentException("Nur lokale AppServer-Seiten sind erlaubt");
            }
            // In preview mode a chat page is never loaded in this panel, even when typed into the
            // address bar.
            if (viewMode == ViewMode.PREVIEW && isChatPage(uri)) {
                if (chatAction != null) chatAction.run();
                else showStatus("Der Knuddels-Chat wird ausschließlich in einem eigenen Fenster geöffnet.", false);
                return;
            }
            address.setText(value);
            // Stored before the engine check so that a start begun below opens this URL.
            requestedUrl = value;
            // If a start is already under way, activate returns at once and this URL applies only
            // if that thread has not yet read requestedUrl.
            if (engine == null) { activate(); return; }
            engine.open(value);
        } catch (Exception ex) {
            Dialogs.alert(this, "Vorschau", ex.getMessage());
        }
    }

    void openChat() {
        if (viewMode == ViewMode.PREVIEW) {
            if (chatAction != null) chatAction.run();
            else showStatus("Knuddels-Chat: separates Fenster verwenden.", false);
            return;
        }
        // In chat mode this is also what ChatWindow uses to start the browser, through navigate
        // and activate.
        if (appId != null && !appId.isBlank()) navigate(chatUrl(origin, appId));
    else showStatus("Öffne ein UserApp-Projekt, um den Knuddels-Chat zu starten.", false);
    }

    /** Öffnet die www/index.html des aktuellen Projekts. */
    void openCurrentApp() {
        if (appId == null || appId.isBlank()) {
            Dialogs.alert(this, "Vorschau",
                "Bitte zuerst ein UserApp-Projekt öffnen.");
            return;
        }
        // Encoded like chatUrl, e.g. app "my app" gives /app/my%20app/www/index.html.
        String encoded = URLEncoder.encode(appId, StandardCharsets.UTF_8)
            .replace("+", "%20");
        navigate(origin + "/app/" + encoded + "/www/index.html");
    }

    private void invokeBrowser(String name) {
        // Silently does nothing before the engine exists; failures after that are shown as an
        // alert.
        if (engine != null) {
            try { engine.invoke(name); }
            catch (Exception ex) { Dialogs.alert(this, "Chromium", ex.getMessage()); }
        }
    }

    void close() {
        // destroyed is set before engine is read, so a start thread that publishes later sees the
        // flag and closes its own browser.
        destroyed = true;
        JcefEngine browser = engine;
        if (browser != null) browser.close();
    }

    /** Lädt alle JCEF-Typen nur über den übergebenen Classloader. */
    static final class JcefEngine {
     /**
      * All engines in the process share one CefApp, built by whichever start reaches the lock
      * first; later builders are configured but never built.
      */
     private static final Object JCEF_LOCK = new Object();
        private static Object sharedApp;

        private final Object client, browser;
        private final Component ui;
        private final String origin;
        private final Consumer<String> onExternal;

        private JcefEngine(Object client, Object browser, Component ui,
                           String origin, Consumer<String> onExternal) {
            this.client = client;
            this.browser = browser;
            this.ui = ui;
            this.origin = origin;
            this.onExternal = onExternal;
        }

        static boolean isLocal(URI uri, int expectedPort) {
            if (uri == null || !"http".equalsIgnoreCase(uri.getScheme())) return false;
            String host = uri.getHost();
            return host != null && (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1"))
                && uri.getPort() == expectedPort && uri.getUserInfo() == null;
        }

        /**
         * Both short overloads allow the chat page and ignore chat requests.
         */
        static JcefEngine start(File installDir, String url, String origin,
            Consumer<String> onExternal) throws Exception {
         return start(installDir, url, origin, onExternal,
            EmbeddedChromium.class.getClassLoader(), true, () -> { });
        }

        static JcefEngine start(File installDir, String url, String origin,
            Consumer<String> onExternal, ClassLoader loader) throws Exception {
         return start(installDir, url, origin, onExternal,
            loader, true, () -> { });
        }

        static JcefEngine start(File installDir, String url, String origin,
                                Consumer<String> onExternal,
                                ClassLoader loader, boolean allowChat,
                                Runnable onChatRequested) throws Exception {
            /* Context-ClassLoader des Threads auf den JCEF-Classloader setzen. */
            Thread.currentThread().setContextClassLoader(loader);
            // Loading through the given loader keeps every JCEF type in that loader; the same
            // loader is set as the thread's context loader first.
            Class<?> builderClass = Class.forName(
                "me.friwi.jcefmaven.CefAppBuilder", true, loader);
            Object builder = builderClass.getConstructor().newInstance();
            builderClass.getMethod("setInstallDir", File.class).invoke(builder, installDir);
            Object settings = builderClass.getMethod("getCefSettings").invoke(builder);
            // Turns off windowless rendering, so the browser uses windowed rendering.
            settings.getClass().getField("windowless_rendering_enabled")
                .setBoolean(settings, false);

            Object app;
            // Serialises concurrent starts so no more than one CefApp is built.
            synchronized (JCEF_LOCK) {
                if (sharedApp == null) {
                    sharedApp = builderClass.getMethod("build").invoke(builder);
                }
                app = sharedApp;
            }
            Object client = apiCall(app, "org.cef.CefApp", "createClient");
         // Both handlers are attached before the browser exists, so the very first navigation is
         // already filtered.
         addRequestPolicy(client, origin, onExternal, allowChat, onChatRequested);
            addPopupPolicy(client, origin);
            // The two false flags request a browser that is neither offscreen-rendered nor
            // transparent.
            Object browser = apiCall(client, "org.cef.CefClient", "createBrowser",
                new Class<?>[]{String.class, boolean.class, boolean.class},
                url, false, false);
            Component ui = (Component) apiCall(
                browser, "org.cef.browser.CefBrowser", "getUIComponent");
            return new JcefEngine(client, browser, ui, origin, onExternal);
        }

        private static void addRequestPolicy(Object client, String origin,
                                             Consumer<String> onExternal,
                                             boolean allowChat,
                                             Runnable onChatRequested) throws Exception {
            // Handler interfaces come from the client's own loader so the proxy type matches what
            // JCEF expects.
            ClassLoader loader = client.getClass().getClassLoader();
            Class<?> handlerClass = Class.forName(
                "org.cef.handler.CefRequestHandler", true, loader);
            int previewPort = URI.create(origin).getPort();
            InvocationHandler policy = (Object proxy, Method method, Object[] arguments) -> {
                String name = method.getName();
                // The third argument of onBeforeBrowse is the request; returning true cancels the
                // navigation.
                if (name.equals("onBeforeBrowse") && arguments != null
                        && arguments.length >= 3) {
                    try {
                        Object request = arguments[2];
                        String target = String.valueOf(apiCall(
                            request, "org.cef.network.CefRequest", "getURL"));
                        URI uri = URI.create(target);
                        boolean local = isLocal(uri, previewPort);
                     /* Innerhalb der UserApp-Vorschau wird ein Chat-Link
                        nicht geladen, sondern als separates Fenster geöffnet.
                        Das isolierte Chat-Fenster selbst darf seine eigene
                        Seite weiterhin laden. */
                     boolean openChat = local && !allowChat
                         && isChatPage(uri);
                     // about:blank passes; a local chat page in a preview browser is blocked and
                     // raises the chat callback instead.
                     boolean allowed = (local && !openChat)
                            || target.equals("about:blank");
                     if (openChat) onChatRequested.run();
                     // Only blocked https targets are offered to the user; other blocked schemes,
                     // such as http to another host, are dropped silently.
                     if (!allowed && !openChat && "https".equalsIgnoreCase(uri.getScheme())) {
                            onExternal.accept(target);
                        }
                        return !allowed;
                    } catch (Exception ex) {
                        // Any error while reading or parsing the target cancels the navigation.
                        return true;
                    }
                }
                if (name.equals("onBeforePopup")) return true;
                // Every other callback gets false, zero or null, which leaves JCEF's default
                // handling in place.
                if (method.getReturnType() == boolean.class) return false;
                if (method.getReturnType() == int.class) return 0;
                if (method.getReturnType() == long.class) return 0L;
                if (method.getReturnType() == double.class) return 0.0d;
                if (method.getReturnType() == float.class) return 0.0f;
                return null;
            };
            Object handler = Proxy.newProxyInstance(loader,
                new Class<?>[]{handlerClass}, policy);
            apiCall(client, "org.cef.CefClient", "addRequestHandler",
                new Class<?>[]{handlerClass}, handler);
        }

        private static void addPopupPolicy(Object client, String origin) throws Exception {
            ClassLoader loader = client.getClass().getClassLoader();
            Class<?> lifeSpanClass = Class.forName(
                "org.cef.handler.CefLifeSpanHandler", true, loader);
            int previewPort = URI.create(origin).getPort();
            InvocationHandler policy = (proxy, method, arguments) -> {
                // Popups with no arguments are cancelled; the first http or https string argument
                // decides, and a local target may open.
                if (method.getName().equals("onBeforePopup")) {
                    if (arguments == null) return true;
                    for (Object argument : arguments) {
                        if (argument instanceof String target
                                && (target.startsWith("https:") || target.startsWith("http:"))) {
                            try {
                                return !isLocal(URI.create(target), previewPort);
                            } catch (Exception ex) {
                                return true;
                            }
                        }
                    }
                    // A popup with no http or https string among its arguments is allowed.
                    return false;
                }
                if (method.getReturnType() == boolean.class) return false;
                if (method.getReturnType() == int.class) return 0;
                return null;
            };
            Object handler = Proxy.newProxyInstance(loader,
                new Class<?>[]{lifeSpanClass}, policy);
            apiCall(client, "org.cef.CefClient", "addLifeSpanHandler",
                new Class<?>[]{lifeSpanClass}, handler);
        }

        Component component() { return ui; }
        /**
         * loadURL is not filtered here; the request handler still checks the navigation.
         */
        void open(String url) throws Exception {
            apiCall(browser, "org.cef.browser.CefBrowser", "loadURL",
                new Class<?>[]{String.class}, url);
        }
        void invoke(String method) throws Exception {
         // Only these three no-argument navigation calls may be invoked by name.
         if (!Set.of("goBack", "goForward", "reload").contains(method))
                throw new NoSuchMethodException(method);
            apiCall(browser, "org.cef.browser.CefBrowser", method);
        }
        void close() {
            // Force-closes the browser and then disposes the client; each failure is ignored so
            // the second step still runs.
            try { apiCall(browser, "org.cef.browser.CefBrowser", "close",
                new Class<?>[]{boolean.class}, true); }
            catch (Exception ignored) { }
            try { apiCall(client, "org.cef.CefClient", "dispose"); }
            catch (Exception ignored) { }
        }
        private static Object apiCall(Object instance, String className,
                                      String method) throws Exception {
            return apiCall(instance, className, method, new Class<?>[0]);
        }
        private static Object apiCall(Object instance, String className,
                                      String method, Class<?>[] parameterTypes,
                                      Object... arguments) throws Exception {
            // The interface is resolved in the instance's own loader, and a mismatched instance
            // fails with a clear message instead of an invoke error.
            Class<?> type = Class.forName(className, true, instance.getClass().getClassLoader());
            if (!type.isInstance(instance)) throw new IllegalStateException(
                "JCEF-API inkompatibel: " + className);
            // getMethod matches the exact parameter types, so callers pass primitive classes such
            // as boolean.class for primitive parameters.
            return type.getMethod(method, parameterTypes).invoke(instance, arguments);
        }
    }
}
