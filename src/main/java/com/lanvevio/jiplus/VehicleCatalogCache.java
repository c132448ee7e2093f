/*
 * Keeps the vehicle model directory in device-protected shared preferences and registers its
 * models with CarModels. Every body, whether fetched or cached, goes through parseVehicles, which
 * checks the schema, the revision order, the size and the ids. mergeAndSave merges a new body over
 * the cached one by id, stores the result as one JSON string and registers it, while
 * loadCachedVehicles and syncVehicleCache register the stored copy as it is.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VehicleCatalogCache {
    static void loadCachedVehicles(SharedPreferences prefs) throws Exception {
        // The "directory" key holds the merged JSON written by mergeAndSave; an empty value means
        // nothing has been cached yet.
        String cached = prefs.getString("directory", "");
        if (cached != null && !cached.isEmpty()) {
            CarModels.registerModels(parseVehicles(new JSONObject(cached), 0));
        }
    }

    public static JSONObject fetchVehicleDirectory(Context context) throws Exception {
        return new JSONObject(AppInfo.fetchText(context, "/api/property-library/vehicles"));
    }

    /** 从设备保护缓存恢复车型列表；缺失或损坏时忽略。 */
    public static void syncVehicleCache(Context context) {
        try { loadCachedVehicles(cachePrefs(context)); } catch (Exception ignored) { }
    }

    /** Parses and validates a vehicle directory; entries from deletedVehicles come back hidden. */
    static CarModels.CarModel[] parseVehicles(JSONObject body, long rejectBelowRevision) throws Exception {
        // rejectBelowRevision blocks rollback: a body whose revision is below it is refused, and
        // negative floors act as 0.
        if (body.getInt("schema") != 1 || body.getLong("revision") < Math.max(0, rejectBelowRevision)) {
            throw new IllegalArgumentException("车型目录格式无效或版本回退");
        }
        JSONArray vehicles = body.getJSONArray("vehicles");
        JSONArray deleted = body.optJSONArray("deletedVehicles");
        if (body.has("deletedVehicles") && deleted == null) throw new IllegalArgumentException("车型删除状态无效");
        // Live and deleted entries are capped at 500 together.
        if (vehicles.length() + (deleted == null ? 0 : deleted.length()) > 500) {
            throw new IllegalArgumentException("车型目录过大");
        }
        CarModels.CarModel[] models = new CarModels.CarModel[vehicles.length() + (deleted == null ? 0 : deleted.length())];
        HashSet<String> ids = new HashSet<>();
        // Live entries come first, then tombstones; with 3 vehicles and 2 deleted, i 3 and 4 read
        // deleted[0] and deleted[1] and are marked hidden.
        for (int i = 0; i < models.length; i++) {
            boolean tombstone = i >= vehicles.length();
            JSONObject item = tombstone ? deleted.getJSONObject(i - vehicles.length()) : vehicles.getJSONObject(i);
            String id = item.getString("id"), name = item.getString("displayName").trim();
            // An id must start with a lowercase letter followed by 1 to 63 lowercase letters,
            // digits or hyphens, must be unique across both arrays and must not be "other". A
            // trimmed name must have 1 to 80 characters and no control characters.
            if (!id.matches("[a-z][a-z0-9-]{1,63}") || "other".equals(id)
                    || !ids.add(id) || name.isEmpty() || name.length() > 80
                    || name.matches("(?s).*\\p{Cntrl}.*")) {
                throw new IllegalArgumentException("车型名称或标识无效");
            }
            models[i] = CarModels.createModel(id, name);
            models[i].hidden = tombstone;
            // catalogMinRevision defaults to 0 and must lie between 0 and the body revision.
            long min = item.optLong("catalogMinRevision", 0);
            if (min < 0 || min > body.getLong("revision")) throw new IllegalArgumentException("车型功能目录版本无效");
            // Since min cannot exceed the revision, tombstones always get the body revision as
            // their order, and live entries keep their min.
            models[i].order = tombstone ? Math.max(min, body.getLong("revision")) : min;
        }
        return models;
    }
    private static SharedPreferences cachePrefs(Context context) {
        Context app = context.getApplicationContext();
        // From API 24 the cache lives in device-protected storage, which can be read before the
        // user unlocks; older versions use normal storage.
        Context protected_ = Build.VERSION.SDK_INT >= 24
                ? app.createDeviceProtectedStorageContext() : app;
        return protected_.getSharedPreferences("startx_cloud_vehicles", Context.MODE_PRIVATE);
    }

    public static void saveVehicles(Context context, JSONObject body) throws Exception {
        mergeAndSave(cachePrefs(context), body);
    }

    /** Validates before touching SharedPreferences so corrupt responses cannot replace good data. */
    static synchronized void mergeAndSave(SharedPreferences prefs, JSONObject body) throws Exception {
        // A corrupt local cache aborts the merge and is left untouched.
        String cached = prefs.getString("directory", "");
        JSONObject previous;
        try {
            previous = cached == null || cached.isEmpty() ? null : new JSONObject(cached);
        } catch (Exception e) {
            throw new IllegalArgumentException("本地车型缓存异常，已保留原始数据", e);
        }
        // The new body may not have a lower revision than the cached one.
        CarModels.CarModel[] earlier = parseVehicles(body,
                previous == null ? 0 : previous.getLong("revision"));
        LinkedHashMap<String, CarModels.CarModel> merged = new LinkedHashMap<>();
        if (previous != null) {
            // Cached entries seed the map first, so ids already cached keep their position and new
            // ids are appended.
            for (CarModels.CarModel v : parseVehicles(previous, 0)) merged.put(v.id, v);
        }
        for (CarModels.CarModel v : earlier) {
            CarModels.CarModel old = merged.get(v.id);
            // Order never decreases for an id: a cached 5 and an incoming 3 keep 5.
            if (old != null) v.order = Math.max(v.order, old.order);
            merged.put(v.id, v);
        }
        // The union can exceed 500 even when each body passes its own cap.
        if (merged.size() > 500) throw new IllegalArgumentException("车型缓存已达上限");
        JSONArray visible = new JSONArray(), deleted = new JSONArray();
        for (CarModels.CarModel v : merged.values()) {
            JSONObject item = new JSONObject().put("id", v.id).put("displayName", v.name)
                    .put("catalogMinRevision", v.order);
            (v.hidden ? deleted : visible).put(item);
        }
        // The stored revision is the new body's, which is at least the cached one.
        JSONObject merged_body = new JSONObject().put("schema", 1)
                .put("revision", body.getLong("revision"))
                .put("vehicles", visible).put("deletedVehicles", deleted);
        // Models are registered only after the commit succeeds, so a failed save leaves the
        // registered list unchanged.
        if (!prefs.edit().putString("directory", merged_body.toString()).commit()) {
            throw new IllegalStateException("车型缓存保存失败");
        }
        CarModels.registerModels(merged.values().toArray(new CarModels.CarModel[merged.size()]));
    }

    private VehicleCatalogCache() {}
}
