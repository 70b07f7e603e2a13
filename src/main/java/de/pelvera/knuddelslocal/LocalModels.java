/*
 * Defines the in-memory records of a local test environment: simulated users, log lines, chat
 * lines, open content sessions and registered apps. Each record's json() method copies its fields
 * into a new map, mostly LinkedHashMap so keys keep their put order, and callers get a snapshot
 * instead of the live object. The teams set and the nicklistIcons map are copied into fresh
 * containers, so a returned map does not change when the user does. Fields that other threads may
 * flip, such as online state, session flags and an app's runtime, are volatile; the remaining
 * mutable fields have no synchronization here.
 */
package de.pelvera.knuddelslocal;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Namespace holder only; the private constructor at the end prevents instances.
 */
final class LocalModels {
    /**
     * A simulated user whose defaults describe a fresh human web client; only id, created and the
     * two collections are final, and everything else is edited in place.
     */
    static final class TestUser {
        final long id;
        String nick;
        int age;
        String gender;
        String genderDetailed = "Unknown";
        String authenticity = "Unknown";
        String status = "Newbie";
        String type = "Human";
        String clientType = "Web";
        String channelTalkPermission = "Default";
        String readme = "";
        long onlineMinutes = 0;
        boolean channelModerator = false;
        boolean channelOwner = false;
        boolean eventModerator = false;
        boolean appDeveloper = false;
        boolean appManager = false;
        boolean away = false;
        boolean locked = false;
        boolean muted = false;
        boolean colorMuted = false;
        boolean streamingVideo = false;
        boolean likingChannel = false;
        boolean ageVerified = true;
        String profilePhoto = "";
        boolean profilePhotoVerified = false;
        final Set<String> teams = new LinkedHashSet<>();
        final Map<String, Integer> nicklistIcons = new LinkedHashMap<>();
        /**
         * Balances are whole cents in longs; json() divides by 100, so the default 10_000 is
         * reported as 100.0.
         */
        long knuddelCents = 10_000;
        long knuddelDailyLimitCents = 10_000;
        long knuddelSpentToAppCents = 0;
        long totalUserToAppCents = 0;
        long totalAppToUserCents = 0;
        /**
         * Both names share this volatile declaration; a new user starts online but outside the
         * channel.
         */
        volatile boolean online = true, inChannel = false;
        final Instant created = Instant.now();
        /**
         * Replaced as a whole Instant, while created keeps the construction time forever.
         */
        volatile Instant lastOnline = Instant.now();

        TestUser(long id, String nick, int age, String gender) {
            this.id = id;
            this.nick = nick;
            this.age = age;
            this.gender = gender;
        }

        /**
         * Builds a fresh map on every call, so later edits to the user do not show up in a map
         * already handed out.
         */
        Map<String, Object> json() {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", id);
            o.put("nick", nick);
            o.put("age", age);
            o.put("gender", gender);
            o.put("genderDetailed", genderDetailed);
            o.put("authenticity", authenticity);
            o.put("status", status);
            o.put("type", type);
            o.put("clientType", clientType);
            o.put("channelTalkPermission", channelTalkPermission);
            o.put("readme", readme);
            o.put("onlineMinutes", onlineMinutes);
            o.put("channelModerator", channelModerator);
            o.put("channelOwner", channelOwner);
            o.put("eventModerator", eventModerator);
            o.put("appDeveloper", appDeveloper);
            o.put("appManager", appManager);
            o.put("away", away);
            o.put("locked", locked);
            o.put("muted", muted);
            o.put("colorMuted", colorMuted);
            o.put("streamingVideo", streamingVideo);
            o.put("likingChannel", likingChannel);
            o.put("ageVerified", ageVerified);
            o.put("profilePhoto", profilePhoto);
            o.put("profilePhotoVerified", profilePhotoVerified);
            // Copies the set into a list in the set's insertion order, detached from the live set.
            o.put("teams", new ArrayList<>(teams));
            o.put("nicklistIcons", new LinkedHashMap<>(nicklistIcons));
            // Cents become units as a double: 12_345 cents yields 123.45.
            o.put("knuddelAmount", knuddelCents / 100.0);
            // The daily limit as addUser, configureUser and loadUsers read it back; what is left of it today is
            // LocalAppInstance.userMaxKnuddelToAppCents.
            o.put("maxKnuddelToApp", knuddelDailyLimitCents / 100.0);
            o.put("online", online);
            o.put("inChannel", inChannel);
            // Instant.toString gives ISO-8601 text in UTC.
            o.put("created", created.toString());
            o.put("lastOnline", lastOnline.toString());
            return o;
        }
    }

    /**
     * An immutable log entry; its timestamp is taken when the object is built, not when it is
     * serialized.
     */
    static final class LogLine {
        final long id;
        final String time, level, text;

        LogLine(long id, String level, String text) {
            this.id = id;
            this.time = Instant.now().toString();
            this.level = level;
            this.text = text;
        }

        Map<String, Object> json() {
            // Map.of returns an immutable map and throws NullPointerException if level or text is
            // null, unlike the LinkedHashMap that ChatLine uses.
            return Map.of("id", id, "time", time, "level", level, "text", text);
        }
    }

    /**
     * A chat entry whose userId and targetUserId are boxed so either can be null; json() uses
     * LinkedHashMap, which accepts those nulls.
     */
    static final class ChatLine {
        final long id;
        final String time;
        final String kind, nick, text;
        final Long userId;
        final Long targetUserId;

        ChatLine(long id, String kind, Long userId, String nick, Long targetUserId, String text) {
            this.id = id;
            this.time = Instant.now().toString();
            this.kind = kind;
            this.userId = userId;
            this.nick = nick;
            this.targetUserId = targetUserId;
            this.text = text;
        }

        Map<String, Object> json() {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", id);
            o.put("time", time);
            o.put("kind", kind);
            o.put("userId", userId);
            o.put("nick", nick);
            o.put("targetUserId", targetUserId);
            o.put("text", text);
            return o;
        }
    }

    static final class ContentSession {
        final String id;
        final long userId;
        final String assetPath;
        final String mode;
        final String pageDataJson;
        /**
         * Non-final and volatile, so the size may be changed after opening and read from other
         * threads.
         */
        volatile int width, height;
        final boolean responsive;
        /**
         * Wall-clock milliseconds since the epoch at construction; json() emits this number
         * unchanged.
         */
        final long openedAt = System.currentTimeMillis();
        volatile boolean open = true;
        volatile boolean directConnected = false;
        /**
         * The counter starts at 0; clientEvents is a CopyOnWriteArrayList, so readers can iterate
         * while another thread appends without a ConcurrentModificationException.
         */
        final AtomicLong eventSeq = new AtomicLong();
        final List<Map<String, Object>> clientEvents = new CopyOnWriteArrayList<>();

        ContentSession(
                String id,
                long userId,
                String asset,
                String mode,
                int width,
                int height,
                String pageDataJson,
                boolean responsive
        ) {
            this.id = id;
            this.userId = userId;
            this.assetPath = asset;
            this.mode = mode;
            this.width = width;
            this.height = height;
            this.pageDataJson = pageDataJson;
            this.responsive = responsive;
        }

        Map<String, Object> json(String root) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", id);
            o.put("userId", userId);
            o.put("assetPath", assetPath);
            o.put("mode", mode);
            o.put("width", width);
            o.put("height", height);
            o.put("responsive", responsive);
            o.put("open", open);
            o.put("directConnected", directConnected);
            o.put("openedAt", openedAt);
            // The URL joins root, the session id and the asset path unescaped: root app1, id s7
            // and asset www/index.html give /content/app1/s7/www/index.html.
            o.put("url", "/content/" + root + "/" + id + "/" + assetPath);
            return o;
        }
    }

    /**
     * Ties an app id and its directory to a LocalAppInstance; runtime is null while no instance is
     * attached.
     */
    static final class AppRegistration {
        final String appId;
        final Path path;
        volatile LocalAppInstance runtime;
        volatile boolean enabled = true;

        AppRegistration(String appId, Path path) {
            this.appId = appId;
            this.path = path;
        }

        Map<String, Object> json() {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("appId", appId);
            o.put("path", path.toString());
            o.put("enabled", enabled);
            // running needs both an attached runtime and isReady(); without a runtime the
            // lifecycle state is reported as stopped.
            o.put("running", runtime != null && runtime.isReady());
            o.put("lifecycleState", runtime == null ? "stopped" : runtime.getLifecycleState());
            // The detail keys appear only when a runtime exists, so a stopped app's map holds just
            // the first five keys.
            if (runtime != null) {
                o.put("main", runtime.getMainJs().toString());
                o.put("www", runtime.getWwwDir().toString());
                o.put("users", runtime.userCount());
                o.put("sessions", runtime.sessionCount());
                o.put("startPhase", runtime.getStartPhase());
                o.put("startDetail", runtime.getStartDetail());
                o.put("lastError", runtime.getLastError());
                o.put("startedAt", runtime.getStartedAt());
            }
            return o;
        }
    }

    private LocalModels() { }
}
