/*
 * Keeps a registry of local apps, each a folder holding main.js or dist/main.js, saved as JSON in
 * data/registered-apps.json and reloaded at construction without starting anything. Each app has
 * one root LocalAppInstance plus up to nine child instances keyed 1-9 in copyChannels, whose
 * indexes are saved per app under data/copychannels. The synchronized lifecycle methods (register,
 * unregister, start, stop, restart) swap in new instance objects and queue the stopping of old
 * ones and the starting of new ones on a cached worker pool rather than on the caller's thread. A
 * two-thread scheduler polls every existing instance for hot reload once per second and runs
 * delayed app-requested restarts. shutdown stops the scheduler, queues all stops, then waits
 * briefly for the workers.
 */
package de.pelvera.knuddelslocal;

import de.pelvera.knuddelslocal.LocalModels.AppRegistration;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * apps and copyChannels are concurrent maps that the scheduler and lookup methods read without
 * holding this monitor; puts and removes on them happen only in the constructor or in synchronized
 * methods.
 */
final class AppManager {
    private final Path baseDir;
    private final Path dataDir;
    private final Path registryFile;
    private final Path userAppsDir;
    private final Path sharedDir;
    private final Path wwwSharedDir;
    /**
     * Keyed by appId; a registration's runtime field can be null until runtime() creates it.
     */
    private final ConcurrentHashMap<String, AppRegistration> apps = new ConcurrentHashMap<>();
    /**
     * Daemon threads, so pending polls and delayed restarts do not keep the JVM alive; used for
     * the one-second hot-reload poll and the 500 ms restart delay.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "knuddels-local-scheduler");
        t.setDaemon(true);
        return t;
    });
    /**
     * Daemon workers that run every instance start and stop, the legacy asset copies and app event
     * delivery.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "knuddels-local-worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile because it is set after construction and read from other threads.
     */
    private volatile WebSocketHub webSocketHub;
    /**
     * Per app, child instances sorted by index 1-9; lifecycle methods replace the whole inner map,
     * so the instances of the removed map can be stopped while a new map is restored from disk.
     */
    private final ConcurrentHashMap<String, ConcurrentSkipListMap<Integer, LocalAppInstance>> copyChannels = new ConcurrentHashMap<>();
    private final Path copyChannelsDir;
    /**
     * Timestamps in milliseconds of accepted app-requested restarts per appId;
     * requestRestartFromApp trims them to the last 10 seconds.
     */
    private final ConcurrentHashMap<String, Deque<Long>> appRequestedRestartHistory = new ConcurrentHashMap<>();

    /**
     * Directories are created before loadRegistry and before the poll is scheduled; the two legacy
     * copies run on workers and may still be running when the constructor returns.
     */
    AppManager(Path root) {
        this.baseDir = root.toAbsolutePath().normalize();
        this.dataDir = baseDir.resolve("data");
        this.registryFile = dataDir.resolve("registered-apps.json");
        this.copyChannelsDir = dataDir.resolve("copychannels");
        // Falls back to the working directory when the user.home property is unset.
        Path legacyRoot = Path.of(System.getProperty("user.home", "."), "Documents", "LocalAppServer").toAbsolutePath().normalize();
        try {
            this.userAppsDir = Workspaces.ensureWorkspace();
            this.sharedDir = userAppsDir.resolve("shared");
            this.wwwSharedDir = userAppsDir.resolve("wwwShared");
            Files.createDirectories(dataDir);
            Files.createDirectories(copyChannelsDir);
            Files.createDirectories(sharedDir);
            Files.createDirectories(wwwSharedDir);
            // Each copy failure is only logged, so a partly copied tree is left as it is.
            executor.execute(() -> {
                try {
                    copyLegacyAssets(legacyRoot.resolve("shared"), sharedDir);
                } catch (IOException e) {
                    System.err.println("Legacy shared konnte nicht vollständig übernommen werden: " + e.getMessage());
                }
            });
            executor.execute(() -> {
                try {
                    copyLegacyAssets(legacyRoot.resolve("wwwShared"), wwwSharedDir);
                } catch (IOException e) {
                    System.err.println("Legacy wwwShared konnte nicht vollständig übernommen werden: " + e.getMessage());
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("Projekt- und Ressourcenverzeichnisse konnten nicht vorbereitet werden.", e);
        }
        loadRegistry();
        // First run after one second, then every second; roots whose runtime is still null are
        // skipped, while every child instance is polled.
        scheduler.scheduleAtFixedRate(() -> {
            for (AppRegistration app : apps.values()) if (app.runtime != null) app.runtime.checkHotReload();
            for (ConcurrentSkipListMap<Integer, LocalAppInstance> children : copyChannels.values())
                for (LocalAppInstance child : children.values()) child.checkHotReload();
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Copies the tree up to depth 8 without overwriting existing targets and skips files larger
     * than 50,000,000 bytes; for example legacy shared/img/a.png becomes sharedDir/img/a.png only
     * if that file is absent.
     */
    private static void copyLegacyAssets(Path legacyDir, Path targetDir) throws IOException {
        // A missing or symbolic-link legacy root is ignored without error.
        if (!Files.isDirectory(legacyDir) || Files.isSymbolicLink(legacyDir)) return;
        try (var paths = Files.walk(legacyDir, 8)) {
            // The whole walk is collected with toList before copying; Files.walk does not follow
            // links by default, and the filter also drops the link entries themselves.
            for (Path source : paths.filter(path -> !Files.isSymbolicLink(path)).toList()) {
                // Relativizing the root gives an empty path, which resolves to targetDir itself,
                // so the root entry just ensures targetDir exists.
                Path target = targetDir.resolve(legacyDir.relativize(source)).normalize();
                // Skips any entry whose normalized target would land outside targetDir.
                if (!target.startsWith(targetDir)) continue;
                if (Files.isDirectory(source)) Files.createDirectories(target);
                else if (Files.isRegularFile(source) && !Files.exists(target) && Files.size(source) <= 50_000_000L) {
                    Files.createDirectories(target.getParent());
                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    Path baseDir() { return baseDir; }
    Path dataDir() { return dataDir; }
    Path userAppsDir() { return userAppsDir; }
    Path sharedDir() { return sharedDir; }
    Path wwwSharedDir() { return wwwSharedDir; }

    ExecutorService executor() { return executor; }
    ScheduledExecutorService scheduler() { return scheduler; }

    void setWebSocketHub(WebSocketHub hub) { this.webSocketHub = hub; }
    WebSocketHub webSocketHub() { return webSocketHub; }

    /**
     * Same as register with autoStart set to true.
     */
    synchronized AppRegistration register(String appId, String appPath) {
        return register(appId, appPath, true);
    }

    /**
     * Replaces any earlier registration with the same id; the old root and children are stopped on
     * workers only after the new registration is stored and saved.
     */
    synchronized AppRegistration register(String appId, String appPath, boolean autoStart) {
        if (appId == null || appId.isBlank()) throw new IllegalArgumentException("App-ID fehlt.");
        if (appPath == null || appPath.isBlank()) throw new IllegalArgumentException("App-Pfad fehlt.");
        Path path = Path.of(appPath).toAbsolutePath().normalize();
        if (!Files.isDirectory(path)) throw new IllegalArgumentException("Ordner existiert nicht: " + path);
        // dist/main.js is preferred when it exists; the chosen file is only checked for existence,
        // not stored.
        Path main = Files.exists(path.resolve("dist/main.js")) ? path.resolve("dist/main.js") : path.resolve("main.js");
        if (!Files.exists(main)) throw new IllegalArgumentException("Weder main.js noch dist/main.js gefunden: " + path);
        AppRegistration old = apps.get(appId);
        AppRegistration app = new AppRegistration(appId, path);
        // Without autoStart, no children are restored, so copyChannels has no entry for the app
        // until a later start, stop, restart or createCopyChannel.
        LocalAppInstance runtime = autoStart ? new LocalAppInstance(this, appId, path) : null;
        ConcurrentSkipListMap<Integer, LocalAppInstance> oldChildren = copyChannels.remove(appId);
        app.runtime = runtime;
        apps.put(appId, app);
        saveRegistry();
        if (old != null && old.runtime != null) executor.execute(old.runtime::stop);
        if (oldChildren != null) for (LocalAppInstance child : oldChildren.values()) executor.execute(child::stop);
        if (autoStart) {
            restoreChildren(app);
            // Children are started on the same worker after the root's start call returns.
            executor.execute(() -> { runtime.start(); startChildren(appId); });
        }
        return app;
    }

    /**
     * Accepts a trimmed name of 1-90 characters that is not . or .., has no slash, backslash,
     * reserved or control character, does not end in a dot or space and is not a device name; for
     * example "  Quiz " becomes "Quiz", while "NUL.js" and "a/b" are rejected.
     */
    synchronized AppRegistration createNewApp(String requestedName) {
        String name = requestedName == null ? "" : requestedName.trim();
        if (name.isBlank() || name.length() > 90 || name.equals(".") || name.equals("..")
                || name.matches(".*[\\/<>:\"|?*\\p{Cntrl}].*") || name.endsWith(".") || name.endsWith(" ")
                || name.matches("(?i)^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?$")) {
            throw new IllegalArgumentException("Ungültiger App-Name. Bitte einen gültigen Windows-Ordnernamen verwenden.");
        }
        if (apps.containsKey(name)) {
            throw new IllegalArgumentException("Eine App mit diesem Namen ist bereits registriert.");
        }
        // A second guard after the regex: the normalized target must be a direct child of
        // userAppsDir.
        Path target = userAppsDir.resolve(name).normalize();
        if (!target.getParent().equals(userAppsDir)) {
            throw new IllegalArgumentException("Ungültiger Zielordner.");
        }
        boolean created = false;
        try {
            // createDirectory throws FileAlreadyExistsException for an existing folder, which is
            // reported as the folder existing; created marks that this call made the folder, so
            // cleanup never removes a folder it did not create.
            Files.createDirectory(target);
            created = true;
            Files.write(target.resolve("app.config"), new byte[0], StandardOpenOption.CREATE_NEW);
            Files.writeString(target.resolve("main.js"), "var App = {};\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            // Reentrant call on the same monitor; the main.js just written satisfies register's
            // entry-file check.
            return register(name, target.toString());
        } catch (FileAlreadyExistsException e) {
            throw new IllegalArgumentException("Der Zielordner existiert bereits: " + target);
        } catch (IOException e) {
            throw new IllegalArgumentException("Projekt konnte nicht angelegt werden: " + e.getMessage());
        } finally {
            // If anything failed after the folder was made, the name is not in apps, so the two
            // files and the folder are removed; a folder that is not empty cannot be deleted, and
            // that IOException is ignored.
            if (created && !apps.containsKey(name)) {
                try { Files.deleteIfExists(target.resolve("main.js")); Files.deleteIfExists(target.resolve("app.config")); Files.deleteIfExists(target); }
                catch (IOException ignored) { }
            }
        }
    }

    /**
     * An unknown id only rewrites the registry; the saved child index file is left, so registering
     * the same id again with autoStart restores those children.
     */
    synchronized void unregister(String appId) {
        AppRegistration app = apps.remove(appId);
        if (app != null && app.runtime != null) executor.execute(app.runtime::stop);
        ConcurrentSkipListMap<Integer, LocalAppInstance> children = copyChannels.remove(appId);
        if (children != null) for (LocalAppInstance child : children.values()) executor.execute(child::stop);
        saveRegistry();
    }

    /**
     * No-op while the current root is starting or running; otherwise a new instance replaces the
     * root instead of restarting the old object.
     */
    synchronized void start(String appId) {
        AppRegistration app = require(appId);
        if (app.runtime != null && app.runtime.isStartingOrRunning()) return;
        LocalAppInstance oldRuntime = app.runtime;
        LocalAppInstance fresh = new LocalAppInstance(this, app.appId, app.path);
        app.runtime = fresh;
        ConcurrentSkipListMap<Integer, LocalAppInstance> oldChildren = copyChannels.remove(appId);
        if (oldRuntime != null) executor.execute(oldRuntime::stop);
        if (oldChildren != null) for (LocalAppInstance child : oldChildren.values()) executor.execute(child::stop);
        restoreChildren(app);
        executor.execute(() -> { fresh.start(); startChildren(appId); });
    }

    /**
     * Leaves a new, unstarted root and newly restored, unstarted children, so runtime() returns a
     * stopped instance and channelsJson still lists the saved children.
     */
    synchronized void stop(String appId) {
        AppRegistration app = require(appId);
        LocalAppInstance oldRuntime = app.runtime;
        LocalAppInstance fresh = new LocalAppInstance(this, app.appId, app.path);
        app.runtime = fresh;
        ConcurrentSkipListMap<Integer, LocalAppInstance> oldChildren = copyChannels.remove(appId);
        if (oldRuntime != null) executor.execute(oldRuntime::stop);
        if (oldChildren != null) for (LocalAppInstance child : oldChildren.values()) executor.execute(child::stop);
        restoreChildren(app);
    }

    /**
     * Same steps as start but without the running check, so a running app is always replaced.
     */
    synchronized void restart(String appId) {
        AppRegistration app = require(appId);
        LocalAppInstance oldRuntime = app.runtime;
        LocalAppInstance fresh = new LocalAppInstance(this, app.appId, app.path);
        app.runtime = fresh;
        ConcurrentSkipListMap<Integer, LocalAppInstance> oldChildren = copyChannels.remove(appId);
        if (oldRuntime != null) executor.execute(oldRuntime::stop);
        if (oldChildren != null) for (LocalAppInstance child : oldChildren.values()) executor.execute(child::stop);
        restoreChildren(app);
        executor.execute(() -> { fresh.start(); startChildren(appId); });
    }

    /**
     * After 500 ms the restart only happens if the app is still registered and its root is still
     * the requesting instance, so a request from an instance that was since replaced is dropped.
     */
    void requestRestartFromApp(String appId, LocalAppInstance runtime, String source) {
        long delay = 500;
        scheduler.schedule(() -> {
            AppRegistration app = apps.get(appId);
            if (app == null || app.runtime != runtime) return;
            Deque<Long> history = appRequestedRestartHistory.computeIfAbsent(appId, ignored -> new ArrayDeque<>());
            long now = System.currentTimeMillis();
            // ArrayDeque is not thread-safe and the two scheduler threads can run this task for
            // the same app at once.
            synchronized (history) {
                while (!history.isEmpty() && now - history.peekFirst() > 10_000) history.removeFirst();
                if (history.size() >= 2) {
                    runtime.log("warn", "Automatischer updateApp()-Neustart unterdrückt: Restart-Schleife erkannt. Die App bleibt auf dem aktuellen lokalen Quellstand aktiv.");
                    return;
                }
                history.addLast(now);
            }
            runtime.log("info", "App fordert Aktualisierung an: " + source + " – lokaler Quellstand wird neu geladen.");
            // Called outside the history lock; any failure is logged to the requesting instance.
            try { restart(appId); } catch (Throwable t) { runtime.log("error", "Automatischer Neustart fehlgeschlagen: " + t.getMessage()); }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen, so "my app/1"
     * becomes "my_app_1".
     */
    private String safeName(String id) { return id.replaceAll("[^A-Za-z0-9._-]", "_"); }
    private Path childFile(String appId) { return copyChannelsDir.resolve(safeName(appId) + ".json"); }

    /**
     * Writes the current indexes as a JSON array such as [1,3]; an app without an entry writes [];
     * errors are only logged.
     */
    private synchronized void saveChildren(String appId) {
        try {
            ArrayList<Integer> ids = new ArrayList<>(copyChannels.getOrDefault(appId, new ConcurrentSkipListMap<>()).keySet());
            Files.writeString(childFile(appId), Json.stringify(ids), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) { System.err.println("CopyChannel save failed: " + e); }
    }

    /**
     * Builds new, unstarted instances for each saved index from 1 to 9; non-numbers and
     * out-of-range values are dropped and intValue truncates, so 2.7 becomes 2.
     */
    private void restoreChildren(AppRegistration app) {
        ConcurrentSkipListMap<Integer, LocalAppInstance> valuesList = new ConcurrentSkipListMap<>();
        Path f = childFile(app.appId);
        if (Files.exists(f)) {
            try {
                Object parsed = Json.parse(Files.readString(f));
                if (parsed instanceof List<?> ids) for (Object o : ids) if (o instanceof Number n) {
                    int idx = n.intValue();
                    if (idx >= 1 && idx <= 9) valuesList.put(idx, new LocalAppInstance(this, app.appId, app.path, idx));
                }
            } catch (Exception e) { System.err.println("CopyChannel restore failed: " + e); }
        }
        // Always replaces any existing map, so callers remove and stop the old children first.
        copyChannels.put(app.appId, valuesList);
    }

    /**
     * Reads the map when the worker runs, not when the start was queued.
     */
    private void startChildren(String appId) {
        ConcurrentSkipListMap<Integer, LocalAppInstance> children = copyChannels.get(appId);
        if (children != null) for (LocalAppInstance child : children.values()) child.start();
    }

    /** Creates the next free Tochter-Channel (1-9). */
    synchronized LocalAppInstance createCopyChannel(String appId) {
        // Picks the lowest free index; with children 1, 2 and 4 the new one gets 3.
        AppRegistration app = require(appId);
        ConcurrentSkipListMap<Integer, LocalAppInstance> list = copyChannels.computeIfAbsent(appId, k -> new ConcurrentSkipListMap<>());
        int next = 0;
        for (int i = 1; i <= 9; i++) if (!list.containsKey(i)) { next = i; break; }
        if (next == 0) throw new IllegalArgumentException("Maximal neun Tochter-Channel pro App möglich.");

        LocalAppInstance child = new LocalAppInstance(this, appId, app.path, next);
        list.put(next, child);
        saveChildren(appId);
        // runtime(appId) may create the root here if it did not exist yet.
        runtime(appId).logCopyChannels("/apps opencopychannel: " + child.channelName() + " angelegt.");
        // The child is only started when the root is starting or running.
        if (runtime(appId).isStartingOrRunning()) executor.execute(child::start);
        return child;
    }

    synchronized void deleteCopyChannel(String appId, int index) {
        // The range is checked before any lookup, so 0 or 10 fail with a different message than a
        // missing child.
        if (index < 1 || index > 9) throw new IllegalArgumentException("Ungültiger Tochter-Channel.");
        ConcurrentSkipListMap<Integer, LocalAppInstance> list = copyChannels.get(appId);
        LocalAppInstance child = list == null ? null : list.remove(index);
        if (child == null) throw new IllegalArgumentException("Tochter-Channel nicht vorhanden.");
        // The removal is saved before the stop is queued.
        saveChildren(appId);
        executor.execute(child::stop);
        runtime(appId).logCopyChannels("Tochter-Channel " + child.channelName() + " geschlossen.");
    }

    LocalAppInstance channelRuntime(String appId, String id) {
        // null or "root" selects the root; any other id must parse as a decimal index, and "0"
        // parses but never matches a child.
        if (id == null || "root".equals(id)) return runtime(appId);
        int idx;
        try { idx = Integer.parseInt(id); } catch (NumberFormatException e) { throw new IllegalArgumentException("Ungültiger Channel: " + id); }
        ConcurrentSkipListMap<Integer, LocalAppInstance> list = copyChannels.get(appId);
        LocalAppInstance child = list == null ? null : list.get(idx);
        if (child == null) throw new IllegalArgumentException("Tochter-Channel nicht vorhanden: " + id);
        return child;
    }

    /**
     * Returns the first instance whose sessionJson is not the literal "null", checking the root
     * first and then children in ascending index, and falls back to the root.
     */
    LocalAppInstance runtimeForSession(String appId, String sessionId) {
        LocalAppInstance root = runtime(appId);
        if (!"null".equals(root.sessionJson(sessionId))) return root;
        ConcurrentSkipListMap<Integer, LocalAppInstance> children = copyChannels.get(appId);
        if (children != null) for (LocalAppInstance child : children.values()) {
            if (!"null".equals(child.sessionJson(sessionId))) return child;
        }
        return root;
    }

    String channelsJson(String appId) {
        List<Object> out = new ArrayList<>();
        LocalAppInstance root = runtime(appId);
        // Map.of rejects null values, so each accessor here must return non-null; commands is
        // parsed so it is embedded as a JSON array rather than a string.
        out.add(Map.of("id", "root", "index", 0, "name", root.channelName(), "running", root.isReady(),
                "appUid", root.appUid(), "startedAt", root.startedAtMillis(), "commands", Json.parse(root.chatCommandNamesJson())));
        // Children follow the root entry (index 0) in ascending index order.
        ConcurrentSkipListMap<Integer, LocalAppInstance> children = copyChannels.get(appId);
        if (children != null) for (var e : children.entrySet()) {
            LocalAppInstance r = e.getValue();
            out.add(Map.of(
                    "id", String.valueOf(e.getKey()),
                    "index", e.getKey(),
                    "name", r.channelName(),
                    "running", r.isReady(),
                    "appUid", r.appUid(),
                    "startedAt", r.startedAtMillis(),
                    "commands", Json.parse(r.chatCommandNamesJson())
            ));
        }
        return Json.stringify(out);
    }

    /** Target channel 0 means root, 1-9 mean a Tochter-Channel. */
    void sendAppEvent(String appId, int senderUid, int targetUid, String event, String data) {
        // The target is resolved on the caller's thread, so an unknown index throws here, while
        // delivery runs on a worker.
        LocalAppInstance target = channelRuntime(appId, targetUid == 0 ? "root" : String.valueOf(targetUid));
        executor.execute(() -> target.fireAppEventFrom(senderUid, event, data));
    }

    /**
     * Throws IllegalArgumentException for an unknown or null-mapped id instead of returning null.
     */
    AppRegistration require(String appId) {
        AppRegistration app = apps.get(appId);
        if (app == null) throw new IllegalArgumentException("Unbekannte App: " + appId);
        return app;
    }

    /**
     * Not synchronized; the lazily created root is stored in the registration for later calls.
     */
    LocalAppInstance runtime(String appId) {
        AppRegistration app = require(appId);
        if (app.runtime == null) {
            // Created lazily on first access; not started here.
            app.runtime = new LocalAppInstance(this, app.appId, app.path);
        }
        return app.runtime;
    }

    /**
     * A sorted snapshot, case-insensitive using the ROOT locale, so later map changes do not
     * affect it.
     */
    Collection<AppRegistration> all() {
        List<AppRegistration> list = new ArrayList<>(apps.values());
        list.sort(Comparator.comparing(a -> a.appId.toLowerCase(Locale.ROOT)));
        return list;
    }

    String listJson() {
        List<Object> list = new ArrayList<>();
        for (AppRegistration app : all()) list.add(app.json());
        return Json.stringify(list);
    }

    /**
     * Entries whose path is no longer a directory are skipped, and since nothing is saved here
     * they disappear from the file at the next saveRegistry.
     */
    private void loadRegistry() {
        if (!Files.exists(registryFile)) return;
        try {
            Object parsed = Json.parse(Files.readString(registryFile));
            if (parsed instanceof List<?> list) for (Object o : list) if (o instanceof Map<?, ?> m) {
                // A missing key becomes the text "null" through String.valueOf.
                String id = String.valueOf(m.get("appId"));
                Path p = Path.of(String.valueOf(m.get("path")));
                if (Files.isDirectory(p)) {
                    AppRegistration app = new AppRegistration(id, p);
                    app.runtime = null; // no runtime at startup; created lazily by runtime()
                    apps.put(id, app);
                }
            }
        } catch (Exception e) { System.err.println("Registry load failed: " + e); }
    }

    /**
     * Rewrites the whole file from the sorted snapshot, truncating the previous content.
     */
    private synchronized void saveRegistry() {
        try {
            Files.createDirectories(registryFile.getParent());
            List<Object> list = new ArrayList<>();
            for (AppRegistration app : all()) list.add(Map.of("appId", app.appId, "path", app.path.toString()));
            Files.writeString(registryFile, Json.stringify(list), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) { System.err.println("Registry save failed: " + e); }
    }

    /**
     * Stops the scheduler first so no poll or delayed restart runs during shutdown, then queues
     * child stops before root stops.
     */
    void shutdown() {
        scheduler.shutdownNow();
        for (ConcurrentSkipListMap<Integer, LocalAppInstance> children : copyChannels.values())
            for (LocalAppInstance child : children.values()) {
                // A rejected stop, for example on a second shutdown call, is ignored.
                try { executor.execute(child::stop); } catch (RejectedExecutionException ignored) { }
            }
        for (AppRegistration app : apps.values()) if (app.runtime != null) {
            try { executor.execute(app.runtime::stop); } catch (RejectedExecutionException ignored) { }
        }
        executor.shutdown();
        try {
            // Waits at most 1,200 ms for queued stops before interrupting the workers that remain.
            executor.awaitTermination(1200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor.shutdownNow();
    }
}
