/*
 * Keeps engagement state for cloud recipe ids: an added count, a useful count, and this install's
 * liked and added flags. The state is cached as one JSON string under the "cache" preference, and
 * the server is reached through a pluggable transport. Add and like actions are first written to
 * the "pendingAdds" and "pendingLikes" queues. They are then sent at once, and each is dropped
 * from its queue only after the server accepts it. syncAsync resends whatever is still queued,
 * then fetches a snapshot of counts for a list of ids. Every read-modify-write of these preference
 * strings runs under the one static LOCK.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EngagementCache {
    static final String PREFS_NAME = "startx_function_engagement";
    private static final String API_PATH = "/api/function-engagement";
    /**
     * Static, so every EngagementStore and every static helper serializes on it, even though each
     * createStore call builds a new store.
     */
    private static final Object LOCK = new Object();

    /**
     * The no-argument constructor leaves loaded false, which summarize shows as still syncing; any
     * state parsed from JSON is marked loaded.
     */
    static final class EngagementState {
        int addedCount;
        int usefulCount;
        boolean liked;
        boolean addedByMe;
        boolean loaded;
        EngagementState() {}
        EngagementState(int added, int useful, boolean liked, boolean addedByMe, boolean loaded) {
            this.addedCount = added;
            this.usefulCount = useful;
            this.liked = liked;
            this.addedByMe = addedByMe;
            this.loaded = loaded;
        }
        /**
         * Negative counts are clamped to 0. The loaded flag is not written by toJson, so a cached
         * entry always reads back as loaded true.
         */
        static EngagementState fromJson(JSONObject object) {
            if (object == null) return new EngagementState();
            return new EngagementState(
                    Math.max(0, object.optInt("addedCount", 0)),
                    Math.max(0, object.optInt("usefulCount", 0)),
                    object.optBoolean("liked", false),
                    object.optBoolean("addedByMe", false),
                    true);
        }
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("addedCount", addedCount)
                    .put("usefulCount", usefulCount)
                    .put("liked", liked)
                    .put("addedByMe", addedByMe);
        }
    }

    /**
     * Receives the full path and a JSON body string, and returns the raw response body, which post
     * then parses as JSON.
     */
    interface EngagementTransport {
        String request(String path, String body) throws Exception;
    }

    static final class EngagementStore {
        private final SharedPreferences prefs;
        private final EngagementTransport transport;
        private final String installId;
        EngagementStore(SharedPreferences prefs, EngagementTransport transport, String installId) {
            this.prefs = prefs; this.transport = transport; this.installId = installId;
        }
        /**
         * Keeps only ids that pass extractCloudKey and drops duplicates with a linear scan, so the
         * first-seen order is kept. For example, [abcd, x, abcd] is sent as [abcd].
         */
        JSONObject snapshot(List<String> ids) throws Exception {
            JSONArray recipeIds = new JSONArray();
            if (ids != null) for (String id : ids) {
                if (extractCloudKey("cloud:" + id).length() == 0) continue;
                boolean exists = false;
                for (int i = 0; i < recipeIds.length(); i++) if (id.equals(recipeIds.optString(i))) exists = true;
                if (!exists) recipeIds.put(id);
            }
            JSONObject body = buildBaseRequest().put("recipeIds", recipeIds);
            // post throws unless the response has ok true, so a failed request leaves the cache
            // untouched.
            JSONObject response = post("/snapshot", body);
            JSONObject items = response.optJSONObject("items");
            if (items == null) items = new JSONObject();
            synchronized (LOCK) {
                // Requested entries are merged into the existing cache, so cached ids outside this
                // request are kept.
                JSONObject cache = new JSONObject(prefs.getString("cache", "{}"));
                for (int i = 0; i < recipeIds.length(); i++) {
                    String id = recipeIds.optString(i);
                    JSONObject item = items.optJSONObject(id);
                    // An id the server left out of "items" is cached as a loaded zero state, so
                    // the UI stops showing the syncing text for it.
                    EngagementState state = item == null
                            ? new EngagementState(0, 0, false, false, true)
                            : EngagementState.fromJson(item);
                    cache.put(id, state.toJson());
                }
                prefs.edit().putString("cache", cache.toString()).apply();
            }
            return response;
        }
        /**
         * The top-level response fields are parsed as the new state. The pending add is removed
         * only after post succeeds, so if post throws, the id stays queued.
         */
        JSONObject add(String id) throws Exception {
            JSONObject response = post("/add", buildBaseRequest().put("recipeId", id));
            saveEntry(prefs, id, EngagementState.fromJson(response));
            removePendingAdd(id);
            return response;
        }
        JSONObject like(String id, boolean liked) throws Exception {
            JSONObject response = post("/like", buildBaseRequest().put("recipeId", id).put("liked", liked));
            saveEntry(prefs, id, EngagementState.fromJson(response));
            synchronized (LOCK) {
                try {
                    JSONObject queued = new JSONObject(prefs.getString("pendingLikes", "{}"));
                    // The queued like is removed only if it holds the value just sent. If the user
                    // toggled again meanwhile (queued false, true sent), the newer value survives.
                    // The fallback !liked makes a non-boolean entry never match.
                    if (queued.has(id) && queued.optBoolean(id, !liked) == liked) removePendingLike(id);
                } catch (Exception ignored) {}
            }
            return response;
        }
        /**
         * Does nothing for an invalid id, for an id already queued, or once the queue holds 64
         * ids. JSON errors are swallowed.
         */
        void queueAdd(String id) {
            if (extractCloudKey("cloud:" + id).length() == 0) return;
            synchronized (LOCK) {
                try {
                    JSONArray queue = new JSONArray(prefs.getString("pendingAdds", "[]"));
                    for (int i = 0; i < queue.length(); i++) if (id.equals(queue.optString(i))) return;
                    if (queue.length() >= 64) return;
                    queue.put(id); prefs.edit().putString("pendingAdds", queue.toString()).apply();
                } catch (Exception ignored) {}
            }
        }
        void queueLike(String id, boolean liked) {
            if (extractCloudKey("cloud:" + id).length() == 0) return;
            synchronized (LOCK) {
                try {
                    // Stored as an object keyed by id, so a later toggle overwrites an earlier one
                    // for the same recipe.
                    JSONObject queue = new JSONObject(prefs.getString("pendingLikes", "{}"));
                    queue.put(id, liked); prefs.edit().putString("pendingLikes", queue.toString()).apply();
                } catch (Exception ignored) {}
            }
        }
        /**
         * Copies both queues under LOCK and sends outside it, so network calls never hold the
         * lock. A failure stops only the loop it happens in: the adds loop breaks, but the likes
         * loop still runs. Anything unsent stays queued.
         */
        void flushPending() {
            List<String> adds = new ArrayList<>();
            Map<String, Boolean> likes = new LinkedHashMap<>();
            synchronized (LOCK) {
                try {
                    JSONArray queue = new JSONArray(prefs.getString("pendingAdds", "[]"));
                    for (int i = 0; i < queue.length(); i++) adds.add(queue.optString(i));
                    JSONObject likeQueue = new JSONObject(prefs.getString("pendingLikes", "{}"));
                    Iterator<String> keys = likeQueue.keys();
                    while (keys.hasNext()) { String id = keys.next(); likes.put(id, likeQueue.optBoolean(id, false)); }
                } catch (Exception ignored) { return; }
            }
            for (String id : adds) {
                try { add(id); } catch (Exception ignored) { break; }
            }
            for (Map.Entry<String, Boolean> entry : likes.entrySet()) {
                try { like(entry.getKey(), entry.getValue()); } catch (Exception ignored) { break; }
            }
        }
        private void removePendingAdd(String id) {
            synchronized (LOCK) { try {
                JSONArray old = new JSONArray(prefs.getString("pendingAdds", "[]"));
                JSONArray next = new JSONArray();
                for (int i = 0; i < old.length(); i++) { String value = old.optString(i); if (!id.equals(value)) next.put(value); }
                prefs.edit().putString("pendingAdds", next.toString()).apply();
            } catch (Exception ignored) {}
            }
        }
        private void removePendingLike(String id) {
            synchronized (LOCK) { try {
                JSONObject old = new JSONObject(prefs.getString("pendingLikes", "{}")); old.remove(id);
                prefs.edit().putString("pendingLikes", old.toString()).apply();
            } catch (Exception ignored) {}
            }
        }
        private JSONObject buildBaseRequest() throws JSONException {
            return new JSONObject().put("schema", 1).put("installId", installId);
        }
        /**
         * A non-JSON body throws JSONException; a missing or false "ok" throws
         * IllegalStateException with a user-facing message.
         */
        private JSONObject post(String path, JSONObject body) throws Exception {
            JSONObject response = new JSONObject(transport.request(API_PATH + path, body.toString()));
            if (!response.optBoolean("ok", false)) throw new IllegalStateException("车友引用暂不可用，请稍后重试");
            return response;
        }
    }

    /**
     * The lambda captures ctx for AppInfo.postJson, so the context passed in lives as long as the
     * store.
     */
    static EngagementStore createStore(Context ctx) {
        return new EngagementStore(
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
                (path, body) -> AppInfo.postJson(ctx, path, body),
                AppInfo.getInstallId(ctx));
    }

    /**
     * Keys that fail extractCloudKey are skipped, and a value that is not an object becomes an
     * unloaded default state. On a parse error the method returns whatever was collected so far,
     * which may be an empty map.
     */
    static Map<String, EngagementState> loadCache(SharedPreferences prefs) {
        Map<String, EngagementState> result = new LinkedHashMap<>();
        try {
            JSONObject cache = new JSONObject(prefs.getString("cache", "{}"));
            Iterator<String> keys = cache.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                if (extractCloudKey("cloud:" + id).length() == 0) continue;
                result.put(id, EngagementState.fromJson(cache.optJSONObject(id)));
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Parses the whole cache on every call; returns null when the id has no entry.
     */
    static EngagementState getEntry(SharedPreferences prefs, String id) {
        return loadCache(prefs).get(id);
    }

    static String summarize(EngagementState state) {
        return state == null || !state.loaded
                ? "正在同步车友引用"
                : formatCounts(state.addedCount, state.usefulCount);
    }

    /**
     * Negative inputs are shown as 0.
     */
    static String formatCounts(int added, int useful) {
        return "已添加 " + Math.max(0, added) + " · 点赞 " + Math.max(0, useful);
    }

    /**
     * Accepts the id with or without the "cloud:" prefix and stores it under the bare key. Both
     * "cloud:abcd" and "abcd" are written under "abcd". Invalid ids and null states are ignored.
     */
    static void saveEntry(SharedPreferences prefs, String id, EngagementState state) {
        if (extractCloudKey(id.startsWith("cloud:") ? id : "cloud:" + id).length() == 0 || state == null) return;
        String key = id.startsWith("cloud:") ? extractCloudKey(id) : id;
        synchronized (LOCK) {
            try {
                JSONObject old = new JSONObject(prefs.getString("cache", "{}"));
                old.put(key, state.toJson());
                prefs.edit().putString("cache", old.toString()).apply();
            } catch (Exception ignored) {}
        }
    }

    /**
     * The action is queued before it is attempted, so a failed request is retried by a later
     * flushPending. addValue is used only for likes. The callback is posted to the main thread
     * whether or not the request succeeded.
     */
    private static void runInBackground(Context ctx, String id, boolean addAction,
                                        boolean addValue, Runnable callback) {
        new Thread(() -> {
            EngagementStore store = createStore(ctx);
            if (addAction) store.queueAdd(id); else store.queueLike(id, addValue);
            try {
                if (addAction) store.add(id); else store.like(id, addValue);
            } catch (Exception ignored) {}
            if (callback != null) new Handler(Looper.getMainLooper()).post(callback);
        }, "startx-engagement").start();
    }

    static void addAsync(Context ctx, String id, Runnable callback) {
        runInBackground(ctx, id, true, true, callback);
    }

    static void likeAsync(Context ctx, String id, boolean liked, Runnable callback) {
        runInBackground(ctx, id, false, liked, callback);
    }

    static void syncAsync(Context ctx, List<String> ids, Runnable callback) {
        new Thread(() -> {
            // Flushing before the snapshot lets the fetched counts include the actions just sent.
            // Any failure is swallowed, and the callback still runs.
            try { EngagementStore store = createStore(ctx); store.flushPending(); store.snapshot(ids); } catch (Exception ignored) {}
            if (callback != null) new Handler(Looper.getMainLooper()).post(callback);
        }, "startx-engagement").start();
    }

    /**
     * Returns the key after "cloud:", trimmed, or an empty string meaning invalid. The key must be
     * 4 to 80 ASCII letters, digits, "_" or "-". For example, "cloud:ab_12" gives "ab_12", while
     * "cloud:abc" (too short) and "cloud:a.bcd" (bad character) both give an empty string.
     */
    static String extractCloudKey(String id) {
        if (id == null || !id.startsWith("cloud:")) return "";
        String key = id.substring(6).trim();
        if (key.length() < 4 || key.length() > 80) return "";
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            boolean safe = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '-';
            if (!safe) return "";
        }
        return key;
    }
}
