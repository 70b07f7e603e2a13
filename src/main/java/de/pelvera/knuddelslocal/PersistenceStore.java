/*
 * Holds key-value data in memory and mirrors it to one JSON file. The tree has an app bucket and a
 * map of per-user buckets, and each bucket has strings, numbers and objects namespaces; the
 * constructor seeds empty buckets and then replaces them with the file's content when that parses
 * to a map. Each write marks the store dirty and schedules a save about 25 ms later on one daemon
 * thread shared by all stores, so a burst of writes ends in a single file write, while flush saves
 * at once. After construction, the public methods and the scheduled task all work on the tree
 * while holding the instance's lock.
 */
package de.pelvera.knuddelslocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"unchecked","rawtypes"})
final class PersistenceStore {
    // A single thread serializes the saves of every store; being a daemon, it is stopped at JVM
    // exit, so a save not yet written is lost unless flush ran.
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "knuddels-local-persistence");
        t.setDaemon(true);
        return t;
    });

    private final Path file;
    private final Map<String, Object> root = new LinkedHashMap<>();
    // Set by every write and cleared only after a successful save, so after a failed save a later
    // save or flush writes the file again.
    private boolean dirty;
    private ScheduledFuture<?> pendingSave;

    PersistenceStore(Path file) {
        this.file = file;
        root.put("app", freshBucket());
        root.put("users", new LinkedHashMap<String, Object>());
        load();
    }

    private static Map<String, Object> freshBucket() {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("strings", new LinkedHashMap<String, Object>());
        b.put("numbers", new LinkedHashMap<String, Object>());
        b.put("objects", new LinkedHashMap<String, Object>());
        return b;
    }

    // User ids <= 0 address the app-wide bucket.
    private Map<String, Object> bucket(long userId) {
        // bucket(0) and bucket(-5) both return the app bucket; bucket(42) creates users["42"] on
        // first use, even when the call is only a read.
        if (userId <= 0) return (Map<String, Object>) root.get("app");
        Map<String, Object> users = (Map<String, Object>) root.get("users");
        return (Map<String, Object>) users.computeIfAbsent(String.valueOf(userId), k -> freshBucket());
    }

    private Map<String, Object> ns(long userId, String name) {
        // The name must be strings, numbers or objects; has, delete and keysJson pass their bucket
        // argument straight through to here.
        return (Map<String, Object>) bucket(userId).get(name);
    }

    synchronized String getString(long userId, String key, String defaultValue) {
        Object v = ns(userId, "strings").get(key);
        // String.valueOf returns a stored non-string value, such as a number read from the file,
        // as text.
        return v == null ? defaultValue : String.valueOf(v);
    }

    synchronized void setString(long userId, String key, String value) {
        ns(userId, "strings").put(key, value);
        saveSoon();
    }

    synchronized double getNumber(long userId, String key, double defaultValue) {
        Object v = ns(userId, "numbers").get(key);
        // Any value that is not a Number, including a missing key, yields the default.
        return v instanceof Number n ? n.doubleValue() : defaultValue;
    }

    synchronized void setNumber(long userId, String key, double value) {
        ns(userId, "numbers").put(key, value);
        saveSoon();
    }

    // Starts from 0 for a missing key: adding 2.5 to an absent key stores and returns 2.5. The
    // nested getNumber call re-enters the same monitor, which Java allows.
    synchronized double addNumber(long userId, String key, double delta) {
        double next = getNumber(userId, key, 0) + delta;
        ns(userId, "numbers").put(key, next);
        saveSoon();
        return next;
    }

    synchronized String getObjectJson(long userId, String key, String defaultValue) {
        Object v = ns(userId, "objects").get(key);
        return v == null ? defaultValue : Json.stringify(v);
    }

    synchronized void setObjectJson(long userId, String key, String json) {
        // Parsing happens before the put, so if Json.parse throws, nothing is stored and no save
        // is scheduled; reads serialize the parsed tree again rather than returning the original
        // text.
        Object v = Json.parse(json);
        ns(userId, "objects").put(key, v);
        saveSoon();
    }

    synchronized boolean has(long userId, String bucket, String key) {
        return ns(userId, bucket).containsKey(key);
    }

    synchronized void delete(long userId, String bucket, String key) {
        ns(userId, bucket).remove(key);
        saveSoon();
    }

    synchronized String keysJson(long userId, String bucket, String sqlLike) {
        List<String> keys = new ArrayList<>();
        for (String k : ns(userId, bucket).keySet()) if (matches(k, sqlLike)) keys.add(k);
        // Sorted, so the result does not depend on insertion order.
        Collections.sort(keys);
        return Json.stringify(keys);
    }

    synchronized String snapshotJson() { return Json.stringify(root); }

    // Cancels the scheduled task without interrupting it and writes now; a task that has already
    // started waits for this monitor and then finds dirty cleared.
    synchronized void flush() {
        if (pendingSave != null) {
            pendingSave.cancel(false);
            pendingSave = null;
        }
        if (dirty) flushLocked();
    }

    // Translates an SQL LIKE pattern (% and _) into a regular expression.
    private boolean matches(String key, String like) {
        // A null or blank pattern matches every key.
        if (like == null || like.isBlank()) return true;
        StringBuilder regex = new StringBuilder("^");
        for (char c : like.toCharArray()) {
            // Example: user_% becomes ^user..*$, so user1x matches while user alone does not.
            if (c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else if ("\\.^$|?*+()[]{}".indexOf(c) >= 0) regex.append('\\').append(c);
            else regex.append(c);
        }
        return key.matches(regex.append('$').toString());
    }

    private void load() {
        try {
            // A missing file leaves the empty buckets set up by the constructor.
            if (!Files.exists(file)) return;
            Object loaded = Json.parse(Files.readString(file));
            // A map replaces the whole tree, and any missing app or users entry is put back
            // afterwards; a top-level non-map keeps the defaults.
            if (loaded instanceof Map<?, ?> m) {
                root.clear();
                root.putAll((Map<String, Object>) m);
                root.computeIfAbsent("app", k -> freshBucket());
                root.computeIfAbsent("users", k -> new LinkedHashMap<String, Object>());
            }
        } catch (Exception e) {
            // Read or parse errors are printed and swallowed, and the store starts from the empty
            // default tree.
            System.err.println("Persistence load failed: " + e);
        }
    }

    // Coalesces writes: at most one save is scheduled at a time.
    private synchronized void saveSoon() {
        dirty = true;
        // A new task is scheduled only when none is pending or the last one has finished; writes
        // in between only set dirty and are saved by that task.
        if (pendingSave == null || pendingSave.isDone()) {
            pendingSave = IO.schedule(() -> {
                // The task takes the store's lock, so it cannot write the file while a setter is
                // changing the tree.
                synchronized (PersistenceStore.this) {
                    pendingSave = null;
                    if (dirty) flushLocked();
                }
            }, 25, TimeUnit.MILLISECONDS);
        }
    }

    private void flushLocked() {
        try {
            Files.createDirectories(file.getParent());
            // The JSON goes to a sibling .tmp file that is then moved over the target, so an
            // interrupted write leaves the previous file intact; an atomic move is tried first,
            // with a plain replace where it is unsupported.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, Json.stringify(root), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
        } catch (IOException e) {
            System.err.println("Persistence save failed: " + e);
        }
    }
}
