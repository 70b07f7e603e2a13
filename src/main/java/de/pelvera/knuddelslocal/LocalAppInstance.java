/*
 * Runs one local copy of a chat app's server-side JavaScript inside a Rhino scope and simulates
 * the channel around it: test users, chat and log buffers, content sessions, timers and Knuddel
 * balances kept in cents. start() builds the scope from two bundled scripts, loads main.js,
 * requires a global App object and calls onAppStart. Each fire* method then takes jsLock, enters a
 * context and hands a host event to the script, mostly through invokeHookLocked. scope, running
 * and lifecycleState are the shared state that every script entry point checks. Copy channels
 * (channelIndex above 0) get their own user and persistence files and their own user id range.
 */
package de.pelvera.knuddelslocal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * One app runtime per channel. The root channel uses index 0 and copy channels use 1, 2 and so on.
 * Script state is guarded by jsLock. Knuddel balances are guarded by the instance monitor through
 * the synchronized methods. Chat and log buffers are guarded by their own deques.
 */
final class LocalAppInstance {
    /**
     * Supplies the data and shared directories, the scheduler and executor, the WebSocket hub, and
     * routing between channels of the same app.
     */
    private final AppManager manager;
    private final String appId;
    private final int channelIndex;
    /**
     * Not final because it can only be captured after readConfig() has possibly replaced the
     * default channelName.
     */
    private String rootChannelName;
    private final Path root;
    /**
     * dist/main.js wins when it exists; otherwise main.js in the app root is used. The choice is
     * fixed at construction, so a dist build created later is not picked up until a new instance
     * is made.
     */
    private final Path mainJs;
    private final Path wwwDir;
    private final Path persistenceFile;
    private final PersistenceStore persistence;
    private final Path usersFile;

    /**
     * Every entry into the Rhino scope happens while holding this monitor, so hooks, timers,
     * module loads and callbacks run one at a time. Java monitors are reentrant, so
     * executeAdditional can be reached from script code that already holds it.
     */
    private final Object jsLock = new Object();
    /**
     * Per-thread stack of module paths currently being evaluated, used for cycle detection and the
     * depth limit in executeAdditional. The entry is removed once the stack empties.
     */
    private final ThreadLocal<Deque<Path>> moduleStack = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Non-null from just before main.js is evaluated until stop() or a failed start. Most script
     * entry points check it, or running, before touching Rhino.
     */
    private volatile ScriptableObject scope;
    private volatile boolean running;
    /**
     * Takes the values "stopped", "starting", "running", "stopping" and "error". Several methods
     * compare it by string, so a new state name must be added in all of those places.
     */
    private volatile String lifecycleState = "stopped";
    private volatile String startPhase = "gestoppt";
    private volatile String startDetail = "";
    private volatile long startProgressAtMillis;
    private volatile int requiredFilesDuringStart;
    /**
     * Set by requestRestartAsync while starting. start() only logs it afterwards; no restart is
     * triggered from it.
     */
    private volatile boolean restartRequestedDuringStart;
    /**
     * The two caches hold JSON strings, are filled by refreshUiCachesLocked, and are read without
     * the lock by chatCommandNamesJson, globalAppsJson and stateJson.
     */
    private volatile String commandNamesCache = "[]";
    private volatile String globalAppsCache = "[]";
    private volatile String lastError = "";
    private volatile boolean directConnectionConfigured = false;
    /**
     * null means the app.config setting applies. true or false is a runtime override set by
     * setDirectConnectionSimulation.
     */
    private volatile Boolean directConnectionSimulationOverride = null;
    private volatile long startedAtMillis;
    private volatile long lastMainModified;
    /**
     * Placeholder report that is returned until a start has run computeApiConformance.
     */
    private volatile String apiConformanceCache = Json.stringify(Map.of("ok", false, "checked", 0, "missing", List.of("API-Prüfung wurde noch nicht ausgeführt."), "apiVersion", "20260311-092723", "localVersion", "4.1.0"));

    private final AtomicLong logSeq = new AtomicLong();
    /**
     * The log deque and the chat deque (below) are bounded at 1,500 and 1,200 entries. They are
     * always accessed while synchronized on the deque itself.
     */
    private final Deque<LocalModels.LogLine> logs = new ArrayDeque<>();
    private final AtomicLong chatSeq = new AtomicLong();
    private final Deque<LocalModels.ChatLine> chatLines = new ArrayDeque<>();
    private final ConcurrentHashMap<Long, LocalModels.TestUser> users = new ConcurrentHashMap<>();
    /**
     * Starts at 2 because id 1 is reserved for the primary tester created or repaired in the
     * constructor.
     */
    private final AtomicLong nextUserId = new AtomicLong(2);
    /**
     * Keyed by random UUID. Closing a session only marks it closed, so entries stay in the map for
     * sessionsJson and sessionCount.
     */
    private final ConcurrentHashMap<String, LocalModels.ContentSession> sessions = new ConcurrentHashMap<>();
    private final AtomicLong nextTimerId = new AtomicLong(1);
    /**
     * Maps timer ids from allocateTimerId to their scheduler futures, so cancelTimer and stop()
     * can cancel them.
     */
    private final ConcurrentHashMap<Long, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();

    /**
     * In-memory bot balance in cents (100,000 cents is 1,000 Knuddel). It starts fresh for every
     * instance and is not written to the users file.
     */
    private long botKnuddelCents = 100_000;
    private String appName;
    private String appVersion;
    private String channelName = "/LocalTest";
    private String botNick = "AppBot";

    LocalAppInstance(AppManager manager, String appId, Path appRoot) {
        this(manager, appId, appRoot, 0);
    }

    LocalAppInstance(AppManager manager, String appId, Path appRoot, int channelIndex) {
        this.channelIndex = channelIndex;
        this.manager = manager;
        this.appId = appId;
        this.root = appRoot.toAbsolutePath().normalize();
        Path distMain = root.resolve("dist").resolve("main.js");
        this.mainJs = Files.exists(distMain) ? distMain : root.resolve("main.js");
        Path distWww = root.resolve("dist").resolve("www");
        this.wwwDir = Files.isDirectory(distWww) ? distWww : root.resolve("www");
        // Copy channels get a suffixed file name so they do not share state with the root. For
        // example, appId "my app" on channel 2 gives persistence/my_app.copy2.json.
        this.persistenceFile = manager.dataDir().resolve("persistence").resolve(safe(appId) + (channelIndex == 0 ? "" : ".copy" + channelIndex) + ".json");
        this.usersFile = manager.dataDir().resolve("users").resolve(safe(appId) + (channelIndex == 0 ? "" : ".copy" + channelIndex) + ".json");
        this.persistence = new PersistenceStore(persistenceFile);
        // Order matters here. The config must be read before rootChannelName is captured, and only
        // then is the copy suffix added, e.g. "/LocalTest" becomes "/LocalTest /3" for channel 3.
        readConfig();
        this.rootChannelName = channelName;
        if (channelIndex > 0) channelName = rootChannelName + " /" + channelIndex;
        loadUsers();
        // With no stored users, a primary tester with id 1 is created with owner and developer
        // rights. User ids for copy channels start at index*10000+2 (channel 3 starts at 30002),
        // so they do not collide with the root's ids.
        if (users.isEmpty()) {
            LocalModels.TestUser user = new LocalModels.TestUser(1, "Tester", 35, "Male");
            user.status = "Newbie";
            user.inChannel = true;
            user.appDeveloper = true;
            user.channelOwner = true;
            user.channelTalkPermission = "Owner";
            users.put(1L, user);
            nextUserId.set(channelIndex == 0 ? 2 : channelIndex * 10000L + 2);
            saveUsers();
        } else {
            // Existing user files may have lost the primary user's rights, so they are restored
            // here and saved only if something changed.
            ensurePrimaryUserRights();
        }
        // Runs after the users are loaded, so the welcome line is the first chat entry of the
        // instance and uses the final channel name.
        chatSystem("Willkommen im lokalen Testchannel " + channelName + ".");
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen with an
     * underscore, so the appId can be used as a file name; "a/b c" becomes "a_b_c".
     */
    private static String safe(String value) {
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Keeps user 1 as developer and owner with "Owner" talk permission. configureUser enforces the
     * same rule on every edit.
     */
    private void ensurePrimaryUserRights() {
        LocalModels.TestUser primary = users.get(1L);
        if (primary == null) return;
        boolean changed = false;
        if (!primary.appDeveloper) { primary.appDeveloper = true; changed = true; }
        if (!primary.channelOwner) { primary.channelOwner = true; changed = true; }
        if (!"Owner".equals(primary.channelTalkPermission)) { primary.channelTalkPermission = "Owner"; changed = true; }
        if (changed) saveUsers();
    }

    /**
     * Parses simple key=value lines, ignoring case on the keys. app.config in the app root is
     * tried first, then the one in its parent directory. Lines without '=' or starting with '='
     * are skipped, a later line overrides an earlier one, and a read error keeps whatever values
     * were set before it.
     */
    private void readConfig() {
        appName = appId;
        appVersion = "local";
        Path config = root.resolve("app.config");
        if (!Files.exists(config) && root.getParent() != null) config = root.getParent().resolve("app.config");
        if (Files.exists(config)) {
            try {
                for (String line : Files.readAllLines(config)) {
                    int equals = line.indexOf('=');
                    if (equals <= 0) continue;
                    String key = line.substring(0, equals).trim();
                    String value = line.substring(equals + 1).trim();
                    if (key.equalsIgnoreCase("appName")) appName = value;
                    if (key.equalsIgnoreCase("appVersion")) appVersion = value;
                    if (key.equalsIgnoreCase("appBotNick") || key.equalsIgnoreCase("botNick")) botNick = value;
                    if (key.equalsIgnoreCase("channelName")) channelName = value;
                    // directConnection is enabled only for the one recognised value. Any other
                    // value switches it off rather than leaving the previous setting.
                    if (key.equalsIgnoreCase("directConnection")) directConnectionConfigured = "knuddelsDE".equalsIgnoreCase(value);
                }
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Rebuilds TestUser objects from the JSON array written by saveUsers. Entries that are not
     * objects, or whose id is zero or negative, are skipped. A non-numeric field raises a cast
     * error that the catch logs, and users added before that point stay loaded.
     */
    @SuppressWarnings("unchecked")
    private void loadUsers() {
        if (!Files.exists(usersFile)) return;
        try {
            Object parsed = Json.parse(Files.readString(usersFile, StandardCharsets.UTF_8));
            if (!(parsed instanceof List<?> list)) return;
            long max = 0;
            for (Object value : list) {
                if (!(value instanceof Map<?, ?> rawMap)) continue;
                Map<String, Object> map = (Map<String, Object>) rawMap;
                long id = ((Number) map.getOrDefault("id", 0)).longValue();
                if (id <= 0) continue;
                LocalModels.TestUser user = new LocalModels.TestUser(id,
                        String.valueOf(map.getOrDefault("nick", "User" + id)),
                        ((Number) map.getOrDefault("age", 18)).intValue(),
                        String.valueOf(map.getOrDefault("gender", "Unknown")));
                user.genderDetailed = String.valueOf(map.getOrDefault("genderDetailed", user.gender));
                user.authenticity = String.valueOf(map.getOrDefault("authenticity", "Unknown"));
                user.status = String.valueOf(map.getOrDefault("status", "Newbie"));
                user.type = String.valueOf(map.getOrDefault("type", "Human"));
                user.clientType = String.valueOf(map.getOrDefault("clientType", "Web"));
                user.channelTalkPermission = String.valueOf(map.getOrDefault("channelTalkPermission", "Default"));
                user.readme = String.valueOf(map.getOrDefault("readme", ""));
                user.onlineMinutes = ((Number) map.getOrDefault("onlineMinutes", 0)).longValue();
                user.channelModerator = Boolean.TRUE.equals(map.get("channelModerator"));
                user.channelOwner = Boolean.TRUE.equals(map.get("channelOwner"));
                user.eventModerator = Boolean.TRUE.equals(map.get("eventModerator"));
                user.appDeveloper = Boolean.TRUE.equals(map.get("appDeveloper"));
                user.appManager = Boolean.TRUE.equals(map.get("appManager"));
                user.away = Boolean.TRUE.equals(map.get("away"));
                user.locked = Boolean.TRUE.equals(map.get("locked"));
                user.muted = Boolean.TRUE.equals(map.get("muted"));
                user.colorMuted = Boolean.TRUE.equals(map.get("colorMuted"));
                user.streamingVideo = Boolean.TRUE.equals(map.get("streamingVideo"));
                user.likingChannel = Boolean.TRUE.equals(map.get("likingChannel"));
                // ageVerified and online are true unless they are explicitly stored as false. The
                // other flags are true only if explicitly stored as true.
                user.ageVerified = !Boolean.FALSE.equals(map.get("ageVerified"));
                user.profilePhoto = String.valueOf(map.getOrDefault("profilePhoto", ""));
                user.profilePhotoVerified = Boolean.TRUE.equals(map.get("profilePhotoVerified"));
                if (map.get("teams") instanceof List<?> storedTeams) for (Object team : storedTeams) if (team != null && !String.valueOf(team).isBlank()) user.teams.add(String.valueOf(team));
                if (map.get("nicklistIcons") instanceof Map<?, ?> storedIcons) {
                    for (Map.Entry<?, ?> icon : ((Map<?, ?>) storedIcons).entrySet()) {
                        if (icon.getKey() != null && icon.getValue() instanceof Number size) {
                            user.nicklistIcons.put(String.valueOf(icon.getKey()), size.intValue());
                        }
                    }
                }
                // Amounts are stored in Knuddel and held in cents. 2.5 becomes 250, a missing
                // value defaults to 100 Knuddel (10,000 cents), and a negative value is clamped to
                // 0.
                user.knuddelCents = Math.max(0L, Math.round(((Number) map.getOrDefault("knuddelAmount", 100)).doubleValue() * 100));
                user.knuddelDailyLimitCents = Math.max(0L, Math.round(((Number) map.getOrDefault("maxKnuddelToApp", 100)).doubleValue() * 100));
                user.online = !Boolean.FALSE.equals(map.get("online"));
                user.inChannel = Boolean.TRUE.equals(map.get("inChannel"));
                users.put(id, user);
                max = Math.max(max, id);
            }
            // The next id is the larger of the channel's range start and the highest loaded id
            // plus one. Root with ids 1 and 5 gives 6; channel 2 with a maximum of 5 gives 20002.
            nextUserId.set(Math.max(channelIndex == 0 ? 2 : channelIndex * 10000L + 2, max + 1));
        } catch (Exception exception) {
            log("warn", "Testuser konnten nicht geladen werden: " + exception.getMessage());
        }
    }

    /**
     * Rewrites the whole file, sorted by id, on every call. It is synchronized on the instance so
     * concurrent edits cannot interleave two writes. A failure is only logged, and the in-memory
     * users stay as they are.
     */
    private synchronized void saveUsers() {
        try {
            Files.createDirectories(usersFile.getParent());
            List<Object> list = new ArrayList<>();
            users.values().stream().sorted(Comparator.comparingLong(k -> k.id)).forEach(u -> list.add(u.json()));
            Files.writeString(usersFile, Json.stringify(list), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception exception) {
            log("warn", "Testuser konnten nicht gespeichert werden: " + exception.getMessage());
        }
    }

    /**
     * Returns at once if the instance is already running or starting, so a second start needs a
     * stop() first. On failure it leaves scope null and lifecycleState set to "error" instead of
     * throwing.
     */
    void start() {
        synchronized (jsLock) {
            if (running || "starting".equals(lifecycleState)) return;
            lifecycleState = "starting";
            commandNamesCache = "[]";
            globalAppsCache = "[]";
            lastError = "";
            startedAtMillis = System.currentTimeMillis();
            requiredFilesDuringStart = 0;
            restartRequestedDuringStart = false;
            // startedAtMillis serves as the token for this attempt. The 15-second watchdog only
            // warns if the same attempt is still in the starting state, so a later restart cannot
            // trigger a stale warning.
            long startId = startedAtMillis;
            manager.scheduler().schedule(() -> {
                if ("starting".equals(lifecycleState) && startedAtMillis == startId) {
                    log("warn", "App-Start dauert länger als 15 Sekunden. Aktuelle Phase: " + startPhase + (startDetail == null || startDetail.isBlank() ? "" : " – " + startDetail));
                }
            }, 15, TimeUnit.SECONDS);
            setStartPhase("Initialisierung", mainJs.toString());
            // A missing main.js fails before any context is entered, so no Rhino resources are set
            // up for this attempt.
            if (!Files.exists(mainJs)) {
                lifecycleState = "error";
                startPhase = "Fehler";
                lastError = "main.js nicht gefunden: " + mainJs;
                log("error", lastError);
                return;
            }
            try {
                Context context = ScriptLimits.enter("starting".equals(lifecycleState));
                try {
                    context.setLanguageVersion(Context.VERSION_ES6);
                    // Level -1 puts Rhino in interpreted mode. Every entry point in this class
                    // sets the language version again after entering a context.
                    context.setOptimizationLevel(-1);
                    setStartPhase("API vorbereiten", "Rhino-Scope und Knuddels-API");
                    ScriptableObject candidate = context.initStandardObjects();
                    // Binds the host bridge first, because the shim and API scripts that follow
                    // depend on __host being present.
                    ScriptableObject.putProperty(candidate, "__host", Context.javaToJS(new ScriptApi(this), candidate));
                    context.evaluateString(candidate, readResource("/js/server-shim.js"), "knuddels-local-shim.js", 1, null);
                    context.evaluateString(candidate, readResource("/js/api-complete.js"), "knuddels-api-complete.js", 1, null);
                    // The conformance report is computed against the candidate scope, before app
                    // code runs, so it reflects only the two bundled scripts.
                    apiConformanceCache = computeApiConformance(context, candidate);
                    // Removes Rhino's Java package globals by name before main.js runs. __host was
                    // bound earlier and stays reachable.
                    context.evaluateString(candidate, "try{delete Packages;delete java;delete javax;delete org;delete com;delete edu;delete net;delete JavaAdapter;delete JavaImporter;}catch(e){}", "sandbox.js", 1, null);
                    // Published before main.js is evaluated, because executeAdditional refuses to
                    // run while scope is null and main.js may load modules during evaluation.
                    scope = candidate;
                    setStartPhase("main.js laden", mainJs.getFileName().toString());
                    context.evaluateString(candidate, Files.readString(mainJs, StandardCharsets.UTF_8), mainJs.toString(), 1, null);
                    Object appObject = ScriptableObject.getProperty(candidate, "App");
                    // Rhino returns NOT_FOUND for an unset global. A primitive App is also
                    // rejected, because hooks are looked up as properties of it.
                    if (appObject == Scriptable.NOT_FOUND || !(appObject instanceof Scriptable)) {
                        throw new IllegalStateException("Die App muss eine globale Variable 'App' bereitstellen.");
                    }
                    setStartPhase("App vorbereiten", requiredFilesDuringStart + " zusätzliche Datei(en) geladen");
                    refreshUiCachesLocked(context);
                    // running becomes true before onAppStart while lifecycleState stays
                    // "starting", so isRunning() is true but isReady() is false during the hook.
                    running = true;
                    lastMainModified = Files.getLastModifiedTime(mainJs).toMillis();
                    String rhinoVersion = Context.getCurrentContext().getImplementationVersion();
                    log("info", "App-Code geladen mit " + (rhinoVersion.toLowerCase(Locale.ROOT).startsWith("rhino") ? rhinoVersion : "Rhino " + rhinoVersion) + " | " + mainJs);
                    setStartPhase("onAppStart", "App-Start-Hook wird ausgeführt");
                    // An ordinary error in onAppStart is logged and the start continues. Only
                    // ScriptLimits.LimitExceeded escapes from invokeHookLocked, and the catch
                    // below turns it into a failed start.
                    invokeHookLocked(context, "onAppStart");
                    setStartPhase("Finalisierung", "Befehle und AppContent werden aktualisiert");
                    refreshUiCachesLocked(context);
                    lifecycleState = "running";
                    setStartPhase("Bereit", requiredFilesDuringStart + " zusätzliche Datei(en) geladen");
                    log("info", "App vollständig gestartet.");
                } finally {
                    ScriptLimits.exit();
                }
            } catch (Throwable throwable) {
                // Any failure, including one from main.js or the App check, clears scope. Later
                // events are then ignored because running and scope are unset.
                running = false;
                scope = null;
                lifecycleState = "error";
                startPhase = "Fehler";
                lastError = formatError(throwable);
                log("error", "Startfehler: " + lastError);
            }
        }
        // Checked after the lock is released. A restart requested during start is only reported
        // and never carried out.
        if ("running".equals(lifecycleState) && restartRequestedDuringStart) {
            log("warn", "updateApp() wurde während der Initialisierung angefordert und lokal bewusst nicht automatisch ausgeführt. Kein Restart-Loop; lokaler Quellstand bleibt aktiv.");
        }
    }


    /**
     * Null phase or detail becomes an empty string. A "startup" log line is written only while
     * starting, so calls made from stop() or error paths stay silent.
     */
    private void setStartPhase(String phase, String detail) {
        startPhase = phase == null ? "" : phase;
        startDetail = detail == null ? "" : detail;
        startProgressAtMillis = System.currentTimeMillis();
        if ("starting".equals(lifecycleState)) {
            log("startup", startPhase + (startDetail.isBlank() ? "" : " – " + startDetail));
        }
    }

    /**
     * The state is switched to "stopping" before waiting for jsLock, so state polls show it while
     * a long-running script still holds the lock.
     */
    void stop() {
        lifecycleState = "stopping";
        startPhase = "Wird gestoppt";
        synchronized (jsLock) {
            // Host timers are cancelled before the shutdown hooks run, so no timer callback can
            // run between the hooks once they have started.
            cancelAllTimers();
            // Covers an instance that never started or whose start failed. No hooks run, but the
            // caches are cleared and persistence is still flushed.
            if (!running) {
                scope = null;
                lifecycleState = "stopped";
                startPhase = "Gestoppt";
                commandNamesCache = "[]";
                globalAppsCache = "[]";
                persistence.flush();
                return;
            }
            try {
                Context context = ScriptLimits.enter("starting".equals(lifecycleState));
                try {
                    context.setLanguageVersion(Context.VERSION_ES6);
                    context.setOptimizationLevel(-1);
                    // onPrepareShutdown receives the number 10 as its single argument. onShutdown
                    // follows, and then the script-side timer table is cleared.
                    invokeHookLocked(context, "onPrepareShutdown", 10);
                    invokeHookLocked(context, "onShutdown");
                    evalHelper(context, "__localClearAllTimers");
                } finally {
                    ScriptLimits.exit();
                }
            } catch (Throwable throwable) {
                log("error", "Shutdown hook: " + formatError(throwable));
            }
            running = false;
            scope = null;
            commandNamesCache = "[]";
            globalAppsCache = "[]";
            // Sessions are marked closed and their sockets disconnected but stay in the map, so
            // sessionsJson still lists them after the stop.
            closeAllContent();
            lifecycleState = "stopped";
            startPhase = "Gestoppt";
            persistence.flush();
            log("info", "App gestoppt.");
        }
    }

    /**
     * stop() always runs its full teardown before start() is called. start() then sees running as
     * false and is not skipped by its guard.
     */
    void restart() {
        stop();
        start();
    }

    /**
     * Compares the file time with the value recorded at the last successful start; a recorded 1000
     * against a current 2000 triggers a restart. When the instance is not running nothing is
     * checked, and I/O errors are ignored.
     */
    void checkHotReload() {
        if (!running || !Files.exists(mainJs)) return;
        try {
            long modified = Files.getLastModifiedTime(mainJs).toMillis();
            if (modified > lastMainModified) {
                log("info", "main.js geändert – Hot Reload.");
                restart();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Callers must hold jsLock and have entered a Context. A missing App object or a hook that is
     * not a function yields null. Ordinary script errors are logged into lastError and also yield
     * null, so the event path carries on. ScriptLimits.LimitExceeded is the one exception: it marks the
     * instance as errored and is rethrown so the caller's operation aborts.
     */
    private Object invokeHookLocked(Context context, String name, Object... arguments) {
        // scope is checked again because this can be reached during start or stop while it is
        // being replaced.
        if (scope == null) return null;
        Object appValue = ScriptableObject.getProperty(scope, "App");
        if (!(appValue instanceof Scriptable app)) return null;
        Object hook = ScriptableObject.getProperty(app, name);
        if (!(hook instanceof Function function)) return null;
        try {
            return function.call(context, scope, app, arguments);
        } catch (Throwable throwable) {
            if (throwable instanceof ScriptLimits.LimitExceeded limitExceeded) {
                running = false;
                lifecycleState = "error";
                startPhase = "JavaScript-Zeitlimit";
                lastError = formatError(throwable);
                log("error", name + ": " + lastError);
                throw limitExceeded;
            }
            // Only the time-limit case changes the lifecycle. Other errors record lastError and
            // return null, which callers such as fireJoin treat like a hook that returned nothing.
            lastError = formatError(throwable);
            log("error", name + ": " + lastError);
            return null;
        } finally {
            // Refreshes the command and global-app caches after every hook, so commands the hook
            // registered appear at once. This is skipped once the instance is in the error state.
            if (!"error".equals(lifecycleState)) refreshUiCachesLocked(context);
        }
    }

    /**
     * Reads the key names of App.chatCommands and the result of the global-apps helper into JSON
     * string caches. Either step can fail on its own, and a failed step keeps its previous cached
     * value.
     */
    private void refreshUiCachesLocked(Context context) {
        if (scope == null) return;
        try {
            Object commands = context.evaluateString(scope,
                    "(typeof App!=='undefined'&&App&&App.chatCommands)?Object.keys(App.chatCommands):[]",
                    "commands-cache", 1, null);
            if (commands instanceof NativeArray nativeArray) {
                List<String> names = new ArrayList<>();
                // Rhino reports the array length as a long while get() takes an int index, hence
                // the cast.
                for (long i = 0; i < nativeArray.getLength(); i++) {
                    names.add(Context.toString(nativeArray.get((int) i, nativeArray)));
                }
                commandNamesCache = Json.stringify(names);
            }
        } catch (Throwable ignored) {
        }
        try {
            Object apps = evalHelper(context, "__localGlobalAppsJson");
            // A null or undefined result from the helper keeps the previous cache rather than
            // clearing it.
            if (apps != null && !Undefined.isUndefined(apps)) globalAppsCache = Context.toString(apps);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Entry point for callers outside this class. It returns null when the instance is not
     * running, and otherwise returns whatever invokeHookLocked returns.
     */
    Object invokeHook(String name, Object... arguments) {
        synchronized (jsLock) {
            if (!running) return null;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                return invokeHookLocked(context, name, arguments);
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    /**
     * Re-reads the command and global-app caches on request from the script, without calling any
     * hook.
     */
    void refreshHooks() {
        synchronized (jsLock) {
            if (!running || scope == null) return;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                refreshUiCachesLocked(context);
                log("info", "KnuddelsServer.refreshHooks(): Hook-/Command-Cache aktualisiert.");
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    /**
     * Looks up a global function by name and calls it with the scope as this. It returns null when
     * the scope is missing or the name is not a function, but unlike invokeHookLocked it lets
     * script errors propagate to the caller.
     */
    private Object evalHelper(Context context, ScriptableObject helperScope, String name, Object... arguments) {
        if (helperScope == null) return null;
        Object value = ScriptableObject.getProperty(helperScope, name);
        if (!(value instanceof Function function)) return null;
        return function.call(context, helperScope, helperScope, arguments);
    }

    /**
     * Uses the published scope. During start, before scope is set, callers must use the
     * explicit-scope overload, as computeApiConformance does.
     */
    private Object evalHelper(Context context, String name, Object... arguments) {
        return evalHelper(context, scope, name, arguments);
    }

    /**
     * Always returns a JSON string. A missing result or any exception becomes a report with ok
     * false and the formatted error in the missing list.
     */
    private String computeApiConformance(Context context, ScriptableObject candidate) {
        try {
            Object result = evalHelper(context, candidate, "__localApiConformanceReport");
            if (result == null || Undefined.isUndefined(result)) throw new IllegalStateException("API-Prüfung hat kein Ergebnis geliefert.");
            return Context.toString(result);
        } catch (Throwable throwable) {
            return Json.stringify(Map.of("ok", false, "checked", 0, "missing", List.of("API-Prüfung fehlgeschlagen: " + formatError(throwable)), "apiVersion", "20260311-092723", "localVersion", "4.1.0"));
        }
    }

    /**
     * These three builders depend on helper functions defined by the bundled scripts. If a helper
     * is absent they return null, and the hook then receives null in its place.
     */
    Object userArg(Context context, long userId) {
        return evalHelper(context, "__makeUserById", userId);
    }

    Object msgArg(Context context, String kind, long userId, String text) {
        return evalHelper(context, "__makeMessage", kind, userId, text);
    }

    Object sessionArg(Context context, String sessionId) {
        return evalHelper(context, "__makeSession", sessionId);
    }

    /**
     * A blank payload becomes null. Otherwise the payload is quoted as a JS string literal and
     * parsed by the script, so {"a":1} is evaluated as JSON.parse("{\"a\":1}"). Invalid JSON
     * throws a script error that ends the caller's event.
     */
    Object jsonArg(Context context, String json) {
        if (json == null || json.isBlank()) return null;
        String quoted = Json.stringify(json);
        return context.evaluateString(scope, "JSON.parse(" + quoted + ")", "json-arg", 1, null);
    }

    /**
     * Returns false for an unknown user or a refusal from mayJoinChannel. When the app is not
     * running the hook cannot be asked, so the join always succeeds. The first context is exited
     * before any user state changes.
     */
    boolean fireJoin(long userId) {
        LocalModels.TestUser user = users.get(userId);
        if (user == null) return false;
        synchronized (jsLock) {
            if (running) {
                Context context = ScriptLimits.enter("starting".equals(lifecycleState));
                try {
                    context.setLanguageVersion(Context.VERSION_ES6);
                    context.setOptimizationLevel(-1);
                    Object decision = invokeHookLocked(context, "mayJoinChannel", userArg(context, userId));
                    // See joinAllowed: null, undefined, or an object without denied or accepted
                    // all count as consent.
                    if (!joinAllowed(decision)) {
                        log("event", user.nick + " darf den Channel laut mayJoinChannel nicht betreten" + joinMessage(decision));
                        return false;
                    }
                } finally {
                    ScriptLimits.exit();
                }
            }
            // The user is marked present and saved while jsLock is still held, so onUserJoined is
            // called with the updated state.
            user.online = true;
            user.inChannel = true;
            user.lastOnline = Instant.now();
            saveUsers();
            log("event", user.nick + " betritt den Channel");
            chatSystem(user.nick + " hat den Channel betreten.");
            // A stopped app still lets the user in, with a system chat line, but no onUserJoined
            // hook runs.
            if (!running) return true;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                invokeHookLocked(context, "onUserJoined", userArg(context, userId));
                return true;
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    /**
     * Unlike fireJoin, the leave cannot be refused. State and the chat line are updated before the
     * lock is taken, and the onUserLeft hook runs only when the app is running.
     */
    void fireLeave(long userId) {
        LocalModels.TestUser user = users.get(userId);
        if (user == null) return;
        user.inChannel = false;
        user.lastOnline = Instant.now();
        saveUsers();
        log("event", user.nick + " verlässt den Channel");
        chatSystem(user.nick + " hat den Channel verlassen.");
        synchronized (jsLock) {
            if (!running) return;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                invokeHookLocked(context, "onUserLeft", userArg(context, userId));
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    /**
     * Unknown users are ignored. A message is logged even if it is later filtered out. When the
     * app is stopped it goes straight to the chat buffer.
     */
    void fireMessage(String kind, long userId, String text) {
        LocalModels.TestUser user = users.get(userId);
        if (user == null) return;
        log(kind, user.nick + ": " + text);
        synchronized (jsLock) {
            if (!running) {
                appendUserChat(kind, user, text);
                return;
            }
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                Object message = msgArg(context, kind, userId, text);
                // Unknown kinds fall back to onPublicMessage but skip both filters. They are then
                // appended by appendUserChat as public lines.
                String hook = switch (kind) {
                    case "private" -> "onPrivateMessage";
                    case "action" -> "onPublicActionMessage";
                    default -> "onPublicMessage";
                };
                boolean allowed = true;
                if (kind.equals("public")) {
                    Object allow = invokeHookLocked(context, "mayShowPublicMessage", message);
                    // Only an explicit false blocks the message. null, undefined or any other
                    // value lets it through.
                    if (Boolean.FALSE.equals(allow)) allowed = false;
                }
                if (kind.equals("action")) {
                    Object allow = invokeHookLocked(context, "mayShowPublicActionMessage", message);
                    if (Boolean.FALSE.equals(allow)) allowed = false;
                }
                // A blocked message gets neither a chat line nor its main hook. An allowed message
                // is appended before the hook runs, so bot replies sent from the hook appear after
                // it.
                if (!allowed) return;
                appendUserChat(kind, user, text);
                invokeHookLocked(context, hook, message);
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    private void appendUserChat(String kind, LocalModels.TestUser user, String text) {
        // A private line is stored with the sender as both author and target, so chatLinesJson
        // shows it only to that user and to viewers without a user id.
        if ("private".equals(kind)) chatPrivate(user.id, user.nick, user.id, text);
        else if ("action".equals(kind)) chatAction(user.id, user.nick, text);
        else chatPublic(user.id, user.nick, text);
    }

    /**
     * The slash command is echoed as a client line even when the app is stopped, and false is
     * returned in that case. The helper's result passes through Context.toBoolean, so null or
     * undefined becomes false.
     */
    boolean fireCommand(long userId, String command, String arguments) {
        log("command", nick(userId) + ": /" + command + (arguments == null || arguments.isBlank() ? "" : " " + arguments));
        chatClientInfo(userId, "/" + command + (arguments == null || arguments.isBlank() ? "" : " " + arguments));
        synchronized (jsLock) {
            if (!running) return false;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                return Context.toBoolean(evalHelper(context, "__localInvokeChatCommand", command, userId, arguments == null ? "" : arguments));
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    /**
     * Returns a JSON string with text, sum and config, or the string "null" when the app is
     * stopped or the helper gives back nothing or false. A malformed dice command makes the
     * factory throw, and the exception reaches the caller.
     */
    String fireDice(long userId, String command) {
        log("dice", nick(userId) + ": " + command);
        synchronized (jsLock) {
            if (!running) return "null";
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                // Json.stringify turns the raw command into a quoted JS string literal before it
                // is placed in the factory call.
                Object config = context.evaluateString(scope, "DiceConfigurationFactory.fromString(" + Json.stringify(command) + ")", "dice-config", 1, null);
                Object result = evalHelper(context, "__localTriggerDice", userArg(context, userId), config);
                if (result == null || Undefined.isUndefined(result) || Boolean.FALSE.equals(result)) return "null";
                // The result is parked on a temporary global so a plain script expression can call
                // its methods and serialise them. The finally block below removes the global even
                // if serialisation throws.
                ScriptableObject.putProperty(scope, "__localLastDiceResult", result);
                try {
                    return Context.toString(context.evaluateString(scope,
                            "JSON.stringify({text:String(__localLastDiceResult),sum:__localLastDiceResult.totalSum(),config:String(__localLastDiceResult.getDiceConfiguration())})",
                            "dice-result", 1, null));
                } finally {
                    ScriptableObject.deleteProperty(scope, "__localLastDiceResult");
                }
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    /**
     * Splits "/Dice 2W6" into the lower-cased name "dice" and the arguments "2W6". Dice,
     * copy-channel and developer commands are handled first. The rest are either marked as
     * simulated from the fixed list or reported as needing confirmation.
     */
    String executeClientSlash(long userId, String rawCommand) {
        String command = rawCommand == null ? "" : rawCommand.trim();
        if (command.startsWith("/")) command = command.substring(1);
        int separator = command.indexOf(' ');
        String name = (separator < 0 ? command : command.substring(0, separator)).toLowerCase(Locale.ROOT);
        String arguments = separator < 0 ? "" : command.substring(separator + 1);
        if (name.equals("dice") || name.equals("d") || name.equals("diceo")) {
            try {
                String json = fireDice(userId, "/" + name + (arguments.isBlank() ? "" : " " + arguments));
                if (json == null || json.equals("null")) {
                    return Json.stringify(Map.of("executed", false, "command", name, "simulated", true));
                }
                return Json.stringify(Map.of("executed", true, "command", name, "simulated", true, "dice", Json.parse(json)));
            } catch (Throwable throwable) {
                String message = formatError(throwable);
                log("warn", "Ungültiger Dice-Slash-Command /" + name + (arguments.isBlank() ? "" : " " + arguments) + ": " + message);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("executed", false);
                result.put("command", name);
                result.put("simulated", true);
                result.put("error", message);
                return Json.stringify(result);
            }
        }
        if (name.equals("apps") && arguments.trim().equalsIgnoreCase("opencopychannel")) {
            // Creates a new copy-channel instance through the manager and returns its key and
            // channel name to the client.
            LocalAppInstance instance = manager.createCopyChannel(appId);
            return Json.stringify(Map.of("executed", true, "command", "apps opencopychannel", "channelId", instance.channelKey(), "channelName", instance.channelName()));
        }
        // Matches the prefix "devCmd:*:" ignoring case, so "/apps DEVCMD:*:reset" forwards "reset"
        // to onDeveloperCommand.
        if (name.equals("apps") && arguments.regionMatches(true, 0, "devCmd:*:", 0, "devCmd:*:".length())) {
            String developerCommand = arguments.substring("devCmd:*:".length());
            fireDeveloperCommand(userId, developerCommand);
            return Json.stringify(Map.of("executed", true, "command", "apps devCmd", "developerCommand", true));
        }
        if (name.equals("dev") || name.equals("devcmd")) {
            fireDeveloperCommand(userId, arguments);
            return Json.stringify(Map.of("executed", true, "command", name, "developerCommand", true));
        }
        // Names on this list are reported as executed. Any other name, including an empty one,
        // gets executed false and confirmationRequired true.
        boolean executed = Set.of("w", "info", "wc", "top", "h", "w2", "serverpp", "knuddelaccount", "tf-insert", "tf-inserts", "tf-insertb", "tf-insertsb", "tf-override", "tf-overrides", "tf-overrideb", "tf-overridesb", "autotype").contains(name);
        log("slash", nick(userId) + ": /" + command + (executed ? " [simuliert]" : " [Bestätigung im echten Client nötig]"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("executed", executed);
        result.put("command", name);
        result.put("simulated", true);
        if (!executed) result.put("confirmationRequired", true);
        return Json.stringify(result);
    }

    void fireClientEvent(long userId, String eventType, String payload, String sessionId) {
        fireClientEvent(userId, eventType, payload, sessionId, false);
    }

    /**
     * The event type and payload are checked against EventLimits before logging and before the
     * lock, with direct passed through to the payload check. A null sessionId reaches the hook as
     * null instead of as a session object.
     */
    void fireClientEvent(long userId, String eventType, String payload, String sessionId, boolean direct) {
        EventLimits.checkType(eventType);
        EventLimits.checkPayload(payload, direct);
        log("client", "Client -> Server [" + eventType + "] " + payload);
        synchronized (jsLock) {
            if (!running) return;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                invokeHookLocked(context, "onEventReceived", userArg(context, userId), eventType, jsonArg(context, payload), sessionId == null ? null : sessionArg(context, sessionId));
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    void fireAppEvent(String eventType, String payload) {
        log("event", "AppEvent [" + eventType + "] " + payload);
        synchronized (jsLock) {
            if (!running) return;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                // The sending instance is this app's own instance, obtained from the script API,
                // because the event does not come from another channel.
                Object own = context.evaluateString(scope, "KnuddelsServer.getAppAccess().getOwnInstance()", "app-event", 1, null);
                invokeHookLocked(context, "onAppEventReceived", own, eventType, jsonArg(context, payload));
            } finally {
                ScriptLimits.exit();
            }
        }
    }


    /**
     * A null command is logged and passed to the script as an empty string.
     */
    void fireDeveloperCommand(long userId, String command) {
        log("developer", nick(userId) + ": " + (command == null ? "" : command));
        synchronized (jsLock) {
            if (!running) return;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                invokeHookLocked(context, "onDeveloperCommand", userArg(context, userId), command == null ? "" : command);
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    /**
     * Returns the hook's return value serialised by JSON.stringify, or the string "null" when the
     * app is stopped or the hook returns nothing. The temporary global is removed in the finally
     * block below.
     */
    String fireAppRequest(long userId, String requestId, String payload) {
        synchronized (jsLock) {
            if (!running) return "null";
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                Object result = invokeHookLocked(context, "onAppRequestReceived", userArg(context, userId), requestId == null ? "" : requestId, jsonArg(context, payload));
                if (result == null || Undefined.isUndefined(result)) return "null";
                ScriptableObject.putProperty(scope, "__localAppRequestResult", result);
                try {
                    return Context.toString(context.evaluateString(scope, "JSON.stringify(__localAppRequestResult)", "app-request-result", 1, null));
                } finally {
                    ScriptableObject.deleteProperty(scope, "__localAppRequestResult");
                }
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    void fireDebtsUpdate(double knuddelAmount) {
        synchronized (jsLock) {
            if (!running) return;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                // The amount is written into the script as a Java double literal, e.g. 1.5 becomes
                // KnuddelAmount.fromKnuddel(1.5).
                Object debts = context.evaluateString(scope, "KnuddelAmount.fromKnuddel(" + Double.toString(knuddelAmount) + ")", "debts", 1, null);
                invokeHookLocked(context, "onDebtsUpdate", debts);
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    void firePurchaseFailed(long userId, long amount, String reason) {
        synchronized (jsLock) {
            if (!running) return;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                // amount is passed as a raw number, unlike fireDebtsUpdate, which wraps its value
                // in a KnuddelAmount.
                invokeHookLocked(context, "onKnuddelPurchaseFailed", userArg(context, userId), amount, reason == null ? "" : reason);
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    void firePublicEvent(long userId, String text, String functionName) {
        LocalModels.TestUser user = users.get(userId);
        if (user == null) return;
        log("event", user.nick + ": " + text);
        synchronized (jsLock) {
            if (!running) return;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                Object message = msgArg(context, "event", userId, text == null ? "" : text);
                // The host function name is attached to the message object, for script code that
                // reads it. Null becomes an empty string.
                if (message instanceof Scriptable ms) ScriptableObject.putProperty(ms, "__functionName", functionName == null ? "" : functionName);
                invokeHookLocked(context, "onPublicEventMessage", message);
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    /**
     * Evaluates an extra JS file in the app scope and returns its completion value. Paths are
     * resolved against the directory of main.js, or against the manager's shared directory for a
     * "shared/" prefix. After normalisation the target must stay inside that base, so "../x.js" is
     * rejected with a RuntimeException.
     */
    Object executeAdditional(String filePath) {
        synchronized (jsLock) {
            if (scope == null) return null;
            String normalized = String.valueOf(filePath).replace('\\', '/').trim();
            while (normalized.startsWith("./")) normalized = normalized.substring(2);
            while (normalized.startsWith("/")) normalized = normalized.substring(1);
            Path target;
            Path base;
            if (normalized.equals("shared") || normalized.startsWith("shared/")) {
                // A bare "shared" resolves to the shared directory itself, which fails the
                // directory check below.
                String relative = normalized.equals("shared") ? "" : normalized.substring("shared/".length());
                base = manager.sharedDir().toAbsolutePath().normalize();
                target = base.resolve(relative).normalize();
                if (!target.startsWith(base) || !Files.exists(target) || Files.isDirectory(target)) throw new RuntimeException("execute(): Shared-Datei nicht gefunden/außerhalb shared: " + filePath);
            } else {
                base = mainJs.getParent().toAbsolutePath().normalize();
                target = base.resolve(normalized).normalize();
                if (!target.startsWith(base) || !Files.exists(target) || Files.isDirectory(target)) throw new RuntimeException("execute(): Datei nicht gefunden/außerhalb App: " + filePath);
            }
            // Modules loaded while starting are counted and shown as the current start phase.
            if ("starting".equals(lifecycleState)) {
                requiredFilesDuringStart++;
                setStartPhase("Module laden", normalized);
            }
            Deque<Path> stack = moduleStack.get();
            // The stack is per thread, so a chain a.js → b.js → a.js is rejected, and so is any
            // chain deeper than 96 modules.
            if (stack.contains(target)) throw new IllegalStateException("Zyklischer Modulimport: " + stack + " -> " + normalized);
            if (stack.size() >= 96) throw new IllegalStateException("Modulimport-Tiefe über 96: " + normalized);
            stack.push(target);
            log("require", "Lade " + normalized);
            try {
                // Files over 32,000,000 bytes are refused before they are read. The IOException is
                // wrapped below like any other read failure.
                if (Files.size(target) > 32_000_000L) throw new IOException("Modul ist größer als 32 MB: " + normalized);
                String code = Files.readString(target, StandardCharsets.UTF_8);
                Context current = Context.getCurrentContext();
                // When called from running script code, the current context is reused. A fresh
                // context is entered only for calls from plain Java.
                if (current != null) return current.evaluateString(scope, code, target.toString(), 1, null);
                Context context = ScriptLimits.enter("starting".equals(lifecycleState));
                try {
                    context.setLanguageVersion(Context.VERSION_ES6);
                    return context.evaluateString(scope, code, target.toString(), 1, null);
                } finally {
                    ScriptLimits.exit();
                }
            } catch (IOException exception) {
                throw new RuntimeException(exception);
            } finally {
                // The pop in finally keeps the stack balanced even when evaluation throws, so a
                // failed module can be loaded again later.
                stack.pop();
                if (stack.isEmpty()) moduleStack.remove();
            }
        }
    }

    /**
     * Takes the next id from the shared counter. Blank status, client type or talk permission keep
     * the TestUser defaults. Amounts in Knuddel become cents, e.g. 12.34 becomes 1234, and
     * negatives are clamped to 0.
     */
    long addUser(String nick, int age, String gender, String status, String clientType,
                 String channelTalkPermission, long onlineMinutes, boolean channelModerator,
                 double knuddelAmount, double maxKnuddelToApp) {
        long id = nextUserId.getAndIncrement();
        LocalModels.TestUser user = new LocalModels.TestUser(id, nick, age, gender);
        if (status != null && !status.isBlank()) user.status = status;
        if (clientType != null && !clientType.isBlank()) user.clientType = clientType;
        if (channelTalkPermission != null && !channelTalkPermission.isBlank()) user.channelTalkPermission = channelTalkPermission;
        user.onlineMinutes = Math.max(0L, onlineMinutes);
        user.channelModerator = channelModerator;
        // A moderator still on the "Default" talk permission is promoted to "Moderator". An
        // explicitly given permission is kept.
        if (channelModerator && "Default".equals(user.channelTalkPermission)) user.channelTalkPermission = "Moderator";
        user.genderDetailed = gender == null ? "Unknown" : gender;
        user.knuddelCents = Math.max(0L, Math.round(knuddelAmount * 100));
        user.knuddelDailyLimitCents = Math.max(0L, Math.round(maxKnuddelToApp * 100));
        users.put(id, user);
        saveUsers();
        log("info", "Testuser angelegt: " + nick + " (#" + id + ")");
        return id;
    }

    /**
     * Applies only the keys present in values. A flag key that is present but not literally true
     * clears the flag, while text keys ignore null values. After the user is saved,
     * onMaxKnuddelToAppChanged runs only if the daily limit in cents actually changed.
     */
    void configureUser(long userId, Map<String, Object> values) {
        LocalModels.TestUser user = users.get(userId);
        if (user == null) throw new IllegalArgumentException("Unbekannter Testuser #" + userId);
        long oldDailyLimitCents = user.knuddelDailyLimitCents;
        Object nickValue;
        if ((nickValue = values.get("nick")) != null && !String.valueOf(nickValue).isBlank()) user.nick = String.valueOf(nickValue);
        Object ageValue;
        if ((ageValue = values.get("age")) instanceof Number age) user.age = Math.max(0, age.intValue());
        Object genderValue;
        if ((genderValue = values.get("gender")) != null) user.gender = String.valueOf(genderValue);
        Object genderDetailedValue;
        if ((genderDetailedValue = values.get("genderDetailed")) != null) user.genderDetailed = String.valueOf(genderDetailedValue);
        Object authenticityValue;
        if ((authenticityValue = values.get("authenticity")) != null) user.authenticity = String.valueOf(authenticityValue);
        Object statusValue;
        if ((statusValue = values.get("status")) != null) user.status = String.valueOf(statusValue);
        Object typeValue;
        if ((typeValue = values.get("type")) != null) user.type = String.valueOf(typeValue);
        Object clientTypeValue;
        if ((clientTypeValue = values.get("clientType")) != null) user.clientType = String.valueOf(clientTypeValue);
        Object clientTalkValue;
        // "talkPermission" is applied first and "channelTalkPermission" afterwards, so the second
        // wins when both are sent.
        if ((clientTalkValue = values.get("talkPermission")) != null) user.channelTalkPermission = String.valueOf(clientTalkValue);
        Object talkValue;
        if ((talkValue = values.get("channelTalkPermission")) != null) user.channelTalkPermission = String.valueOf(talkValue);
        Object readmeValue;
        if ((readmeValue = values.get("readme")) != null) user.readme = String.valueOf(readmeValue);
        Object onlineValue;
        if ((onlineValue = values.get("onlineMinutes")) instanceof Number minutes) user.onlineMinutes = Math.max(0L, minutes.longValue());
        if (values.containsKey("channelModerator")) user.channelModerator = Boolean.TRUE.equals(values.get("channelModerator"));
        if (values.containsKey("channelOwner")) user.channelOwner = Boolean.TRUE.equals(values.get("channelOwner"));
        if (values.containsKey("eventModerator")) user.eventModerator = Boolean.TRUE.equals(values.get("eventModerator"));
        if (values.containsKey("appDeveloper")) user.appDeveloper = Boolean.TRUE.equals(values.get("appDeveloper"));
        if (values.containsKey("appManager")) user.appManager = Boolean.TRUE.equals(values.get("appManager"));
        if (values.containsKey("away")) user.away = Boolean.TRUE.equals(values.get("away"));
        if (values.containsKey("locked")) user.locked = Boolean.TRUE.equals(values.get("locked"));
        if (values.containsKey("muted")) user.muted = Boolean.TRUE.equals(values.get("muted"));
        if (values.containsKey("colorMuted")) user.colorMuted = Boolean.TRUE.equals(values.get("colorMuted"));
        if (values.containsKey("streamingVideo")) user.streamingVideo = Boolean.TRUE.equals(values.get("streamingVideo"));
        if (values.containsKey("likingChannel")) user.likingChannel = Boolean.TRUE.equals(values.get("likingChannel"));
        if (values.containsKey("ageVerified")) user.ageVerified = !Boolean.FALSE.equals(values.get("ageVerified"));
        Object profileValue;
        if ((profileValue = values.get("profilePhoto")) != null) user.profilePhoto = String.valueOf(profileValue);
        if (values.containsKey("profilePhotoVerified")) user.profilePhotoVerified = Boolean.TRUE.equals(values.get("profilePhotoVerified"));
        Object knuddelValue;
        if ((knuddelValue = values.get("knuddelAmount")) instanceof Number knuddel) user.knuddelCents = Math.max(0L, Math.round(knuddel.doubleValue() * 100));
        Object maxValue;
        if ((maxValue = values.get("maxKnuddelToApp")) instanceof Number max) user.knuddelDailyLimitCents = Math.max(0L, Math.round(max.doubleValue() * 100));
        // Teams are replaced as a whole. A list is taken item by item, and any other value is
        // split on commas, so "a, b,,c" becomes a, b and c. A present null clears them.
        if (values.containsKey("teams")) {
            user.teams.clear();
            Object memberships = values.get("teams");
            if (memberships instanceof List<?> list) {
                for (Object item : list) if (item != null && !String.valueOf(item).isBlank()) user.teams.add(String.valueOf(item));
            } else if (memberships != null) {
                for (String item : String.valueOf(memberships).split(",")) if (!item.trim().isEmpty()) user.teams.add(item.trim());
            }
        }
        // Ownership forces "Owner" whatever permission was sent. User 1 is then forced back to
        // owner and developer, matching ensurePrimaryUserRights.
        if (user.channelOwner) user.channelTalkPermission = "Owner";
        else if (user.channelModerator && "Default".equals(user.channelTalkPermission)) user.channelTalkPermission = "Moderator";
        if (userId == 1) {
            user.appDeveloper = true;
            user.channelOwner = true;
            user.channelTalkPermission = "Owner";
        }
        saveUsers();
        if (oldDailyLimitCents != user.knuddelDailyLimitCents) {
            synchronized (jsLock) {
                if (running) {
                    Context context = ScriptLimits.enter("starting".equals(lifecycleState));
                    try {
                        context.setLanguageVersion(Context.VERSION_ES6);
                        context.setOptimizationLevel(-1);
                        // Both limits are rebuilt from cents inside the script, e.g. 500 cents
                        // becomes KnuddelAmount.fromCents(500).
                        Object oldAmount = context.evaluateString(scope, "KnuddelAmount.fromCents(" + oldDailyLimitCents + ")", "max-old", 1, null);
                        Object newAmount = context.evaluateString(scope, "KnuddelAmount.fromCents(" + user.knuddelDailyLimitCents + ")", "max-new", 1, null);
                        invokeHookLocked(context, "onMaxKnuddelToAppChanged", userArg(context, userId), oldAmount, newAmount);
                    } finally { ScriptLimits.exit(); }
                }
            }
        }
    }

    /**
     * User 1 cannot be removed and unknown ids are ignored. Open sessions are closed first. When
     * the app is running, onUserDeleted gets the id and a persistence interface, and the
     * interface's deleteAll() runs afterwards whatever the hook did. The user leaves the map only
     * after the hooks, so they can still resolve it.
     */
    void removeUser(long userId) {
        if (userId == 1) throw new IllegalArgumentException("Der primäre lokale Testuser kann nicht entfernt werden.");
        LocalModels.TestUser removed = users.get(userId);
        if (removed == null) return;
        for (LocalModels.ContentSession session : sessions.values()) if (session.userId == userId && session.open) closeContent(session.id);
        synchronized (jsLock) {
            if (running) {
                Context context = ScriptLimits.enter("starting".equals(lifecycleState));
                try {
                    context.setLanguageVersion(Context.VERSION_ES6);
                    context.setOptimizationLevel(-1);
                    Object persistenceInterface = evalHelper(context, "__makeDeletedUserPersistence", userId);
                    invokeHookLocked(context, "onUserDeleted", userId, persistenceInterface);
                    ScriptableObject.putProperty(scope, "__deletedPersistence", persistenceInterface);
                    try {
                        context.evaluateString(scope, "__deletedPersistence.deleteAll()", "delete-user-persistence", 1, null);
                    } finally {
                        ScriptableObject.deleteProperty(scope, "__deletedPersistence");
                    }
                } finally {
                    ScriptLimits.exit();
                }
            }
        }
        users.remove(userId);
        log("info", "Testuser entfernt: " + removed.nick);
        saveUsers();
    }

    /**
     * The same id-sorted format that saveUsers writes, returned as a string instead of being
     * stored.
     */
    String usersJson() {
        List<Object> list = new ArrayList<>();
        users.values().stream().sorted(Comparator.comparingLong(k -> k.id)).forEach(u -> list.add(u.json()));
        return Json.stringify(list);
    }

    String userJsonById(long userId) {
        LocalModels.TestUser user = users.get(userId);
        return user == null ? "null" : Json.stringify(user.json());
    }

    /**
     * Case-insensitive search. The map has no defined iteration order, so when two users share a
     * nick, either one may be returned. No match gives the string "null".
     */
    String userJsonByNick(String nick) {
        for (LocalModels.TestUser user : users.values()) if (user.nick.equalsIgnoreCase(nick)) return Json.stringify(user.json());
        return "null";
    }

    boolean userIsOnline(long userId) {
        LocalModels.TestUser user = users.get(userId);
        return user != null && user.online;
    }

    boolean userIsInChannel(long userId) {
        LocalModels.TestUser user = users.get(userId);
        return user != null && user.inChannel;
    }

    /**
     * Unknown ids render as "#" plus the id, so log lines stay readable after a user is removed.
     */
    String nick(long userId) {
        LocalModels.TestUser user = users.get(userId);
        return user == null ? "#" + userId : user.nick;
    }

    String clientType(long userId) {
        LocalModels.TestUser user = users.get(userId);
        return user == null ? "Offline" : user.clientType;
    }

    /**
     * Blank identifiers are ignored and the size is raised to at least 1 px. The same identifier
     * replaces the earlier size.
     */
    synchronized void addNicklistIcon(long userId, String identifier, int size) {
        LocalModels.TestUser user = users.get(userId);
        if (user == null) return;
        String id = identifier == null ? "" : identifier.trim();
        if (id.isEmpty()) return;
        user.nicklistIcons.put(id, Math.max(1, size));
        saveUsers();
        log("nicklist", user.nick + " + Icon " + id + " (" + Math.max(1, size) + "px)");
    }

    /**
     * A null or blank identifier removes all icons of the user.
     */
    synchronized void removeNicklistIcon(long userId, String identifier) {
        LocalModels.TestUser user = users.get(userId);
        if (user == null) return;
        if (identifier == null || identifier.isBlank()) user.nicklistIcons.clear();
        else user.nicklistIcons.remove(identifier);
        saveUsers();
    }

    /**
     * Only records the session and returns its random UUID. No script hook is called here.
     */
    String openContent(long userId, String pageUrl, String mode, int width, int height, String pageDataJson, boolean responsive) {
        String id = UUID.randomUUID().toString();
        LocalModels.ContentSession session = new LocalModels.ContentSession(id, userId, pageUrl, mode, width, height, pageDataJson, responsive);
        sessions.put(id, session);
        log("content", "AppContent geöffnet für " + nick(userId) + ": " + pageUrl + " [" + mode + "] " + width + "x" + height + (responsive ? " responsive" : ""));
        return id;
    }

    /**
     * Closed or unknown sessions are ignored. Headerbar sessions keep their width and clamp the
     * height to 20..500, Overlay clamps both to 20..1000, and other modes clamp both to 50..1000.
     * An Overlay resized to 5x1500 becomes 20x1000.
     */
    void resizeContent(String sessionId, int width, int height) {
        LocalModels.ContentSession session = sessions.get(sessionId);
        if (session == null || !session.open) return;
        String mode = session.mode;
        int min = ("Headerbar".equals(mode)) ? 20 : ("Overlay".equals(mode) ? 20 : 50);
        int max = ("Headerbar".equals(mode)) ? 500 : 1000;
        if (!"Headerbar".equals(mode)) session.width = Math.max(min, Math.min(max, width));
        session.height = Math.max(min, Math.min(max, height));
        log("content", "AppContent Größe geändert: " + sessionId + " -> " + session.width + "x" + session.height);
    }

    /**
     * The session is marked closed and its direct socket is disconnected, but it stays in the map.
     * Calling this twice just repeats the same steps.
     */
    void closeContent(String sessionId) {
        LocalModels.ContentSession session = sessions.get(sessionId);
        if (session != null) {
            session.open = false;
            session.directConnected = false;
            WebSocketHub hub = manager.webSocketHub();
            if (hub != null) hub.disconnectSession(sessionId);
            log("content", "AppContent geschlossen: " + sessionId);
        }
    }

    /**
     * The script helper is asked first. If it returns true, the host-side close is skipped. A
     * false result, an error or a stopped app all end in closeContent.
     */
    void closeContentFromClient(String sessionId) {
        synchronized (jsLock) {
            if (running && scope != null) {
                Context context = ScriptLimits.enter("starting".equals(lifecycleState));
                try {
                    context.setLanguageVersion(Context.VERSION_ES6);
                    context.setOptimizationLevel(-1);
                    if (Context.toBoolean(evalHelper(context, "__localCloseSession", sessionId, false))) return;
                } catch (Throwable throwable) {
                    log("error", "AppContent closeListener: " + formatError(throwable));
                } finally {
                    ScriptLimits.exit();
                }
            }
            closeContent(sessionId);
        }
    }

    void closeAllContent() {
        for (LocalModels.ContentSession session : sessions.values()) {
            session.open = false;
            session.directConnected = false;
            WebSocketHub hub = manager.webSocketHub();
            if (hub != null) hub.disconnectSession(session.id);
        }
    }

    String sessionJson(String sessionId) {
        LocalModels.ContentSession session = sessions.get(sessionId);
        if (session == null) return "null";
        Map<String, Object> json = session.json(appId);
        json.put("pageDataJson", session.pageDataJson);
        return Json.stringify(json);
    }

    String sessionsJson() {
        List<Object> list = new ArrayList<>();
        sessions.values().stream().sorted(Comparator.comparingLong(k -> -k.openedAt)).forEach(s -> list.add(s.json(appId)));
        return Json.stringify(list);
    }

    /**
     * Delivery goes over the WebSocket hub when the session is direct-connected and the direct
     * connection is available. If sending fails, the event falls back to the polling queue, and
     * the payload is checked again against the non-direct limit because it will travel that way.
     */
    void queueClientEvent(String sessionId, String eventType, String payload) {
        LocalModels.ContentSession session = sessions.get(sessionId);
        if (session == null) return;
        EventLimits.checkType(eventType);
        boolean direct = session.directConnected && directConnectionAvailable();
        EventLimits.checkPayload(payload, direct);
        WebSocketHub hub = manager.webSocketHub();
        if (direct && hub != null && hub.sendEvent(appId, sessionId, eventType, payload)) {
            log("client", "Server -> Client [DIRECT " + eventType + "] " + payload);
            return;
        }
        EventLimits.checkPayload(payload, false);
        // seq grows per session, so clients poll with the last seq they saw. The queue keeps the
        // newest 200 events, and older ones are dropped.
        long seq = session.eventSeq.incrementAndGet();
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("seq", seq);
        event.put("type", eventType);
        // An invalid JSON payload is stored as the raw string rather than rejected.
        event.put("data", safeParse(payload));
        session.clientEvents.add(event);
        while (session.clientEvents.size() > 200) session.clientEvents.remove(0);
        log("client", "Server -> Client [" + eventType + "] " + payload);
    }

    void broadcastClientEvent(String eventType, String payload) {
        for (LocalModels.ContentSession session : sessions.values()) {
            // Only open sessions receive the event, and each goes through the same direct-or-queue
            // choice.
            if (session.open) queueClientEvent(session.id, eventType, payload);
        }
    }

    /**
     * Returns the events with seq greater than afterSeq; with events 1 to 5 and afterSeq 3, events
     * 4 and 5 are returned. A client more than 200 events behind misses the dropped ones.
     */
    String clientEventsJson(String sessionId, long afterSeq) {
        LocalModels.ContentSession session = sessions.get(sessionId);
        if (session == null) return "[]";
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> event : session.clientEvents) {
            if (((Number) event.get("seq")).longValue() > afterSeq) result.add(event);
        }
        return Json.stringify(result);
    }

    private Object safeParse(String json) {
        try { return Json.parse(json); } catch (Exception exception) { return json; }
    }

    /**
     * Returns -1 for an unknown or closed session, so callers can tell it apart from a real user
     * id.
     */
    long sessionUserId(String sessionId) {
        LocalModels.ContentSession session = sessions.get(sessionId);
        return session != null && session.open ? session.userId : -1;
    }

    /**
     * A simulation override, once set, takes precedence over the app.config value until it is
     * changed again.
     */
    boolean directConnectionAvailable() {
        return directConnectionSimulationOverride == null ? directConnectionConfigured : directConnectionSimulationOverride;
    }

    boolean directConnectionConfigured() {
        return directConnectionConfigured;
    }

    /**
     * Disabling drops every direct socket and flag at once. Enabling changes nothing until clients
     * connect again and setDirectConnected marks them.
     */
    void setDirectConnectionSimulation(boolean enabled) {
        directConnectionSimulationOverride = enabled;
        if (!enabled) {
            WebSocketHub hub = manager.webSocketHub();
            for (LocalModels.ContentSession session : sessions.values()) {
                session.directConnected = false;
                if (hub != null) hub.disconnectSession(session.id);
            }
        }
        log("client", "DirectConnection-Simulation: " + (enabled ? "aktiviert" : "deaktiviert"));
    }

    void setDirectConnected(String sessionId, boolean connected) {
        LocalModels.ContentSession session = sessions.get(sessionId);
        if (session != null) session.directConnected = connected;
    }

    /**
     * The balance methods synchronize on the instance rather than jsLock, so transfers can run
     * while a script is executing.
     */
    synchronized long userKnuddelCents(long userId) {
        LocalModels.TestUser user = users.get(userId);
        return user == null ? 0 : user.knuddelCents;
    }

    /**
     * The app may take the smaller of the user's balance and what is left of the daily limit,
     * never less than 0. With a balance of 500, a limit of 1000 and 800 already spent, the result
     * is 200.
     */
    synchronized long userMaxKnuddelToAppCents(long userId) {
        LocalModels.TestUser user = users.get(userId);
        if (user == null) return 0;
        long remainingToday = user.knuddelDailyLimitCents - user.knuddelSpentToAppCents;
        return Math.max(0, Math.min(user.knuddelCents, remainingToday));
    }

    synchronized long userTotalToAppCents(long userId) {
        LocalModels.TestUser user = users.get(userId);
        return user == null ? 0 : user.totalUserToAppCents;
    }

    synchronized long userTotalFromAppCents(long userId) {
        LocalModels.TestUser user = users.get(userId);
        return user == null ? 0 : user.totalAppToUserCents;
    }

    synchronized long botKnuddelCents() {
        return botKnuddelCents;
    }

    /**
     * Rejects zero or negative amounts and anything over the allowance above. Otherwise the cents
     * move from the user to the bot and are added to both the daily spent total and the lifetime
     * total.
     */
    synchronized boolean commitUserKnuddelToBot(long userId, long cents) {
        LocalModels.TestUser user = users.get(userId);
        if (user == null || cents <= 0) return false;
        if (userMaxKnuddelToAppCents(userId) < cents) return false;
        user.knuddelCents -= cents;
        user.knuddelSpentToAppCents += cents;
        user.totalUserToAppCents += cents;
        botKnuddelCents += cents;
        log("knuddel", user.nick + " -> " + botNick + ": " + cents / 100.0 + " Knuddel");
        return true;
    }

    /**
     * Fails when the bot has fewer cents than requested, so the bot balance cannot go negative.
     */
    synchronized boolean commitBotKnuddelToUser(long userId, long cents) {
        LocalModels.TestUser user = users.get(userId);
        if (user == null || cents <= 0 || botKnuddelCents < cents) return false;
        botKnuddelCents -= cents;
        user.knuddelCents += cents;
        user.totalAppToUserCents += cents;
        log("knuddel", botNick + " -> " + user.nick + ": " + cents / 100.0 + " Knuddel");
        return true;
    }

    /**
     * Removes cents from the bot without crediting anyone, under the same bound as
     * commitBotKnuddelToUser.
     */
    synchronized boolean destroyBotKnuddel(long cents) {
        if (cents <= 0 || botKnuddelCents < cents) return false;
        botKnuddelCents -= cents;
        log("knuddel", botNick + " vernichtet " + cents / 100.0 + " Knuddel");
        return true;
    }

    /**
     * Decodes what mayJoinChannel returned. A Boolean is used as is. An object with a truthy
     * denied refuses, and otherwise its accepted decides. Anything else allows the join:
     * {denied:true} gives false, {accepted:false} gives false, and {} gives true.
     */
    private boolean joinAllowed(Object result) {
        if (result == null || Undefined.isUndefined(result)) return true;
        if (result instanceof Boolean allowed) return allowed;
        if (result instanceof Scriptable scriptable) {
            Object denied = ScriptableObject.getProperty(scriptable, "denied");
            if (denied != Scriptable.NOT_FOUND && Context.toBoolean(denied)) return false;
            Object accepted = ScriptableObject.getProperty(scriptable, "accepted");
            if (accepted != Scriptable.NOT_FOUND) return Context.toBoolean(accepted);
        }
        return true;
    }

    /**
     * Produces the log suffix: ": " plus a non-blank message from the result object, otherwise
     * ".".
     */
    private String joinMessage(Object result) {
        if (result instanceof Scriptable scriptable) {
            Object message = ScriptableObject.getProperty(scriptable, "message");
            if (message != Scriptable.NOT_FOUND && message != null && !Undefined.isUndefined(message)) {
                String text = Context.toString(message);
                if (!text.isBlank()) return ": " + text;
            }
        }
        return ".";
    }

    long allocateTimerId() {
        return nextTimerId.getAndIncrement();
    }

    /**
     * Replaces any timer already using this id. Repeating timers use the delay as both the first
     * delay and the period, with a minimum of 1 ms. One-shot timers may use 0, so a repeating
     * timer with delay 0 fires every 1 ms.
     */
    void scheduleTimer(long timerId, long delayMillis, boolean repeating) {
        cancelTimer(timerId);
        Runnable task = () -> fireTimer(timerId, repeating);
        ScheduledFuture<?> future = repeating
                ? manager.scheduler().scheduleAtFixedRate(task, Math.max(1, delayMillis), Math.max(1, delayMillis), TimeUnit.MILLISECONDS)
                : manager.scheduler().schedule(task, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        timers.put(timerId, future);
    }

    void cancelTimer(long timerId) {
        ScheduledFuture<?> future = timers.remove(timerId);
        if (future != null) future.cancel(false);
    }

    private void cancelAllTimers() {
        for (ScheduledFuture<?> future : timers.values()) future.cancel(false);
        timers.clear();
    }

    /**
     * A timer that fires after the app has stopped cancels itself. A script error cancels a
     * repeating timer but not a one-shot one, which is simply removed from the map after its
     * single run.
     */
    private void fireTimer(long timerId, boolean repeating) {
        synchronized (jsLock) {
            if (!running || scope == null) {
                cancelTimer(timerId);
                return;
            }
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                evalHelper(context, "__localRunTimer", timerId);
            } catch (Throwable throwable) {
                lastError = formatError(throwable);
                log("error", "Timer #" + timerId + ": " + lastError);
                if (repeating) cancelTimer(timerId);
            } finally {
                ScriptLimits.exit();
            }
            if (!repeating) timers.remove(timerId);
        }
    }

    String apiConformanceJson() {
        return apiConformanceCache;
    }

    String chatCommandNamesJson() {
        return commandNamesCache;
    }

    /**
     * Lists one directory level inside the main.js directory, or inside the shared directory for a
     * "shared/" prefix. Directories come first with a trailing "/", and each group is sorted
     * case-insensitively. A path outside the base, such as "/etc", or one that is not a directory
     * gives "[]".
     */
    String listFilesJson(String directory) {
        String requested = directory == null || directory.isBlank() ? "." : directory.trim();
        String normalized = requested.replace('\\', '/');
        Path base;
        Path target;
        if (normalized.equals("shared") || normalized.startsWith("shared/")) {
            base = manager.sharedDir().toAbsolutePath().normalize();
            target = base.resolve(normalized.equals("shared") ? "" : normalized.substring("shared/".length())).normalize();
        } else {
            base = mainJs.getParent().toAbsolutePath().normalize();
            // "/" and "." both mean the app directory itself. Any other absolute path resolves
            // outside the base and is rejected below.
            target = (requested.equals("/") || requested.equals(".")) ? base : base.resolve(normalized).normalize();
        }
        if (!target.startsWith(base) || !Files.isDirectory(target)) return "[]";
        try {
            List<String> directories = new ArrayList<>();
            List<String> files = new ArrayList<>();
            try (var entries = Files.list(target)) {
                entries.forEach(entry -> {
                    String name = entry.getFileName().toString();
                    if (Files.isDirectory(entry)) directories.add(name + "/");
                    else files.add(name);
                });
            }
            Comparator<String> comparator = String.CASE_INSENSITIVE_ORDER;
            directories.sort(comparator);
            files.sort(comparator);
            directories.addAll(files);
            return Json.stringify(directories);
        } catch (IOException exception) {
            throw new RuntimeException("listFiles(): " + exception.getMessage(), exception);
        }
    }

    String globalAppsJson() {
        return globalAppsCache;
    }

    /**
     * Returns null when the app is not running or when the helper returns nothing, and otherwise
     * returns the helper's result as a string.
     */
    String openGlobalApp(String globalAppId, long userId) {
        synchronized (jsLock) {
            if (!running || scope == null) return null;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                Object result = evalHelper(context, "__localOpenGlobalApp", globalAppId, userId);
                return result == null || Undefined.isUndefined(result) ? null : Context.toString(result);
            } finally { ScriptLimits.exit(); }
        }
    }

    /**
     * Answers with a 503 JSON response when the app is stopped, and with "{}" when the helper
     * returns nothing. Otherwise the helper's result is passed back as a string.
     */
    String invokeWebHook(String method, String path, String query, String headersJson, String body, String mimeType, String remoteHost, String host, String protocol) {
        synchronized (jsLock) {
            if (!running || scope == null) {
                return Json.stringify(Map.of("found", false, "status", 503, "headers", Map.of("Content-Type", "text/plain; charset=utf-8"), "body", "App is not running"));
            }
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                Object result = evalHelper(context, "__localInvokeWebHook", method, path, query, headersJson, body, mimeType, remoteHost, host, protocol);
                return result == null || Undefined.isUndefined(result) ? "{}" : Context.toString(result);
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    /**
     * Null text is stored as an empty string. The buffer keeps the newest 1,200 lines and drops
     * the oldest.
     */
    private void addChat(String kind, Long userId, String from, Long target, String text) {
        LocalModels.ChatLine line = new LocalModels.ChatLine(chatSeq.incrementAndGet(), kind, userId, from, target, text == null ? "" : text);
        synchronized (chatLines) {
            chatLines.addLast(line);
            while (chatLines.size() > 1_200) chatLines.removeFirst();
        }
    }

    void chatSystem(String text) {
        addChat("system", null, "System", null, text);
    }

    void chatPublic(long userId, String from, String text) {
        addChat("public", userId, from, null, text);
    }

    void chatAction(long userId, String from, String text) {
        addChat("action", userId, from, null, text);
    }

    void chatPrivate(long userId, String from, long toUserId, String text) {
        addChat("private", userId, from, toUserId, text);
    }

    void chatClientInfo(long userId, String command) {
        addChat("client", userId, nick(userId), userId, command);
    }

    /**
     * Bot lines use -1 as their user id, so they never match a real viewer id in chatLinesJson.
     */
    void botSendPublic(String text) {
        log("public", botNick + ": " + text);
        addChat("bot", -1L, botNick, null, text);
    }

    void botSendPrivate(long toUserId, String text) {
        log("private", botNick + " -> " + nick(toUserId) + ": " + text);
        addChat("private", -1L, botNick, toUserId, text);
    }

    /**
     * Sent as a private line from the bot, with no sender user attached.
     */
    void userSendPrivate(long toUserId, String text) { botSendPrivate(toUserId, text); }

    void userSendPublic(long fromUserId, String text) {
        log("public", nick(fromUserId) + " [API]: " + text);
        addChat("public", fromUserId, nick(fromUserId), null, text);
    }

    /**
     * Returns lines with ids above afterId. A viewer id of 0 or less sees everything. Otherwise,
     * private lines are shown only to their sender or target, and client lines only to the user
     * who typed them. A private line from 2 to 5 is shown to viewer 5 but not to viewer 3.
     */
    String chatLinesJson(long afterId, long viewerUserId) {
        List<Object> result = new ArrayList<>();
        synchronized (chatLines) {
            for (LocalModels.ChatLine line : chatLines) {
                if (line.id <= afterId) continue;
                boolean visible = !("private".equals(line.kind)) || viewerUserId <= 0 || (line.targetUserId != null && line.targetUserId == viewerUserId) || (line.userId != null && line.userId == viewerUserId);
                boolean foreignClientInput = "client".equals(line.kind) && viewerUserId > 0 && (line.userId == null || line.userId != viewerUserId);
                if (visible && !foreignClientInput) result.add(line.json());
            }
        }
        return Json.stringify(result);
    }

    /**
     * Messages over 700 characters are cut to their first 520 followed by a note giving the full
     * length. The buffer keeps the newest 1,500 lines. Each message is also printed to standard
     * output with the app id.
     */
    void log(String level, String message) {
        if (message != null && message.length() > 700) {
            message = message.substring(0, 520) + " … [" + message.length() + " Zeichen insgesamt]";
        }
        LocalModels.LogLine line = new LocalModels.LogLine(logSeq.incrementAndGet(), level == null ? "info" : level, message == null ? "" : message);
        synchronized (logs) {
            logs.addLast(line);
            while (logs.size() > 1_500) logs.removeFirst();
        }
        System.out.println("[" + appId + "][" + level + "] " + message);
    }

    String logsJson(long afterId) {
        List<Object> result = new ArrayList<>();
        synchronized (logs) {
            for (LocalModels.LogLine line : logs) if (line.id > afterId) result.add(line.json());
        }
        return Json.stringify(result);
    }

    /**
     * The cached JSON strings are parsed back into objects so the snapshot is a single JSON
     * document. startElapsedMs is 0 unless a start is in progress.
     */
    String stateJson() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("appId", appId);
        state.put("directConnectionConfigured", directConnectionConfigured);
        state.put("directConnectionAvailable", directConnectionAvailable());
        state.put("maxStandardEventCharacters", 10_000);
        state.put("maxDirectEventBytes", 1 << 20);
        state.put("channelName", channelName);
        state.put("rootChannelName", rootChannelName);
        state.put("channelId", channelIndex == 0 ? "root" : String.valueOf(channelIndex));
        state.put("isRootInstance", channelIndex == 0);
        state.put("channels", Json.parse(manager.channelsJson(appId)));
        state.put("lifecycleState", lifecycleState);
        state.put("running", "running".equals(lifecycleState));
        state.put("startPhase", startPhase);
        state.put("startDetail", startDetail);
        state.put("startProgressAt", startProgressAtMillis);
        state.put("startElapsedMs", "starting".equals(lifecycleState) ? Math.max(0L, System.currentTimeMillis() - startedAtMillis) : 0L);
        state.put("requiredFilesDuringStart", requiredFilesDuringStart);
        state.put("lastError", lastError);
        state.put("startedAt", startedAtMillis);
        state.put("users", Json.parse(usersJson()));
        state.put("sessions", Json.parse(sessionsJson()));
        state.put("commands", Json.parse(commandNamesCache));
        state.put("globalApps", Json.parse(globalAppsCache));
        state.put("persistence", Json.parse(persistence.snapshotJson()));
        state.put("botKnuddelAmount", botKnuddelCents / 100.0);
        state.put("botNick", botNick);
        return Json.stringify(state);
    }

    void requestStopAsync() {
        // Runs the stop on the manager's executor so the calling script thread does not try to
        // stop its own instance.
        manager.executor().execute(() -> manager.stop(appId));
    }

    void requestRestartAsync() {
        // A restart asked for while starting is only noted, and start() logs it afterwards. This
        // prevents an app that calls updateApp() during onAppStart from restarting in a loop.
        if ("starting".equals(lifecycleState)) {
            restartRequestedDuringStart = true;
            log("startup", "updateApp() während des Starts vorgemerkt; kein sofortiger Neustart (Schutz vor Restart-Schleifen).");
            return;
        }
        manager.requestRestartFromApp(appId, this, "updateApp() durch App-Code");
    }

    void runAsync(Runnable task) {
        manager.executor().execute(task);
    }

    /**
     * Hands an external HTTP result to the script callback. It is dropped when the app is no
     * longer running, and script errors are logged into lastError.
     */
    void deliverExternalHttpResult(String callbackId, String resultJson) {
        synchronized (jsLock) {
            if (scope == null || !running) return;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                evalHelper(context, "__localExternalHttpComplete", callbackId, resultJson);
            } catch (Throwable throwable) {
                lastError = formatError(throwable);
                log("error", "ExternalServerAccess Callback: " + lastError);
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    /**
     * Reads a bundled script from the classpath as UTF-8. A missing resource raises
     * FileNotFoundException, which makes start() fail.
     */
    private String readResource(String resourcePath) throws IOException {
        try (InputStream input = getClass().getResourceAsStream(resourcePath)) {
            if (input == null) throw new FileNotFoundException(resourcePath);
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Takes the message from the wrapped Java exception when one exists and falls back to
     * toString() when the message is null. Rhino exceptions also get their source and line, e.g.
     * "x is not defined @ main.js:12".
     */
    private String formatError(Throwable throwable) {
        Throwable target = throwable;
        if (throwable instanceof WrappedException wrapped && wrapped.getWrappedException() != null) {
            target = wrapped.getWrappedException();
        }
        String message = target.getMessage();
        if (message == null) message = target.toString();
        if (throwable instanceof RhinoException rhino) {
            return message + " @ " + rhino.sourceName() + ":" + rhino.lineNumber();
        }
        return message;
    }

    String appId() { return appId; }
    String appName() { return appName; }
    String appVersion() { return appVersion; }
    String channelName() { return channelName; }
    String rootChannelName() { return rootChannelName; }
    String botNick() { return botNick; }
    int channelIndex() { return channelIndex; }
    String channelKey() { return channelIndex == 0 ? "root" : String.valueOf(channelIndex); }
    /**
     * Derives a stable numeric id from the appId hash: the unsigned hash modulo 100,000,000, times
     * ten, plus one. A hash of 123 gives 1231, and appUid for channel 2 is then 1233.
     */
    long rootAppUid() {
        long hash = Integer.toUnsignedLong(appId.hashCode()) % 100_000_000L;
        return hash * 10L + 1L;
    }
    long appUid() { return rootAppUid() + channelIndex; }

    /**
     * Like fireAppEvent, but the sender object is built for the sending channel's index, and the
     * log names that channel the same way the constructor does.
     */
    void fireAppEventFrom(int senderChannelIndex, String eventType, String payload) {
        log("event", "AppEvent von " + (senderChannelIndex == 0 ? rootChannelName : rootChannelName + " /" + senderChannelIndex) + " [" + eventType + "] " + payload);
        synchronized (jsLock) {
            if (!running) return;
            Context context = ScriptLimits.enter("starting".equals(lifecycleState));
            try {
                context.setLanguageVersion(Context.VERSION_ES6);
                context.setOptimizationLevel(-1);
                Object sender = evalHelper(context, "__localMakeAppInstance", senderChannelIndex);
                invokeHookLocked(context, "onAppEventReceived", sender, eventType, jsonArg(context, payload));
            } finally {
                ScriptLimits.exit();
            }
        }
    }

    String managerInstancesJson() { return manager.channelsJson(appId); }
    /**
     * Cross-channel calls go through the manager, which finds the target instance by appId and
     * channel index.
     */
    void sendInstanceAppEvent(int targetChannelIndex, String eventType, String payload) { manager.sendAppEvent(appId, channelIndex, targetChannelIndex, eventType, payload); }
    void stopRootApp(String reason) { manager.executor().execute(() -> manager.stop(appId)); }
    /**
     * Restarts the root instance that the manager holds for this appId, not this copy.
     */
    void restartRootApp(String reason) { manager.requestRestartFromApp(appId, manager.runtime(appId), reason); }
    void logCopyChannels(String message) { log("info", message); }

    Path getMainJs() { return mainJs; }
    Path getWwwDir() { return wwwDir; }
    Path root() { return root; }
    Path persistenceFile() { return persistenceFile; }
    PersistenceStore persistence() { return persistence; }
    /**
     * isRunning is true as soon as main.js has loaded, while isReady waits until onAppStart has
     * finished and the state is "running".
     */
    boolean isRunning() { return running; }
    boolean isReady() { return "running".equals(lifecycleState); }
    boolean isStartingOrRunning() { return "starting".equals(lifecycleState) || "running".equals(lifecycleState); }
    String getLifecycleState() { return lifecycleState; }
    String getStartPhase() { return startPhase; }
    String getStartDetail() { return startDetail; }
    String getLastError() { return lastError; }
    long getStartedAt() { return startedAtMillis; }

    long startedAtMillis() { return startedAtMillis; }
    int userCount() { return users.size(); }
    int sessionCount() { return sessions.size(); }
}
