/*
 * Stores a list of (propertyId, areaId) entries, each with an optional name and description, as
 * one JSON array string under "items". Every public method loads the whole array again and any
 * change rewrites all of it, so lookups and updates are linear and nothing is cached. A propertyId
 * of 0 counts as no entry: such entries are dropped on load and migration, and upsert ignores
 * them. The constructor moves an older string-set format into the array before any other call.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拒绝项(propertyId, areaId)持久化存储
 * 用 SharedPreferences 保存 JSON 数组
 */
public final class RejectedItemStore {

    /** 拒绝项完整记录 */
    public static final class RejectedItem {
        /**
         * 0 marks an invalid entry and is never kept.
         */
        public int propertyId;
        public int areaId;
        public String name = "";
        public String description = "";
    }

    private final SharedPreferences prefs;

    public RejectedItemStore(Context context) {
        this.prefs = context.getSharedPreferences("startx_rejected", Context.MODE_PRIVATE);
        // Runs on every construction but returns at once once "items" exists.
        migrateLegacyKeys();
    }

    /** 从旧版（仅保存 "propertyId:areaId" 的 Set）迁移 */
    private void migrateLegacyKeys() {
        // 新版用独立的 JSON 键；旧键为 "keys" Set
        if (prefs.contains("items")) return;
        Set<String> legacy = prefs.getStringSet("keys", null);
        // Writing "[]" here makes later constructions skip migration even when there was nothing
        // to move.
        if (legacy == null || legacy.isEmpty()) {
            prefs.edit().putString("items", "[]").apply();
            return;
        }
        List<RejectedItem> items = new ArrayList<RejectedItem>();
        for (String key : legacy) {
            if (key == null) continue;
            // "123:4" gives property 123 and area 4, "123" gives area 0, and "x:4" fails to parse
            // and is skipped.
            int c = key.indexOf(':');
            try {
                RejectedItem item = new RejectedItem();
                item.propertyId = Integer.parseInt(c < 0 ? key : key.substring(0, c));
                item.areaId = c < 0 ? 0 : Integer.parseInt(key.substring(c + 1));
                if (item.propertyId != 0) items.add(item);
            } catch (Throwable ignored) {
                // 忽略无效旧条目
            }
        }
        // Writes the new array before removing the old set; save always writes "items", even as
        // "[]".
        save(items);
        prefs.edit().remove("keys").apply();
    }

    /**
     * Null name or description is stored as "", and an entry that fails to serialise is left out
     * without stopping the rest.
     */
    private void save(List<RejectedItem> items) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            RejectedItem it = items.get(i);
            try {
                arr.put(new JSONObject()
                        .put("propertyId", it.propertyId)
                        .put("areaId", it.areaId)
                        .put("name", it.name == null ? "" : it.name)
                        .put("description", it.description == null ? "" : it.description));
            } catch (Throwable ignored) {}
        }
        prefs.edit().putString("items", arr.toString()).apply();
    }

    /** 添加一项（仅 id，无 name/description） */
    public void add(int propertyId, int areaId) {
        upsert(propertyId, areaId, "", "");
    }

    /** 插入或更新一项（保留已有的 name/description，仅当传入非空时覆盖） */
    public void upsert(int propertyId, int areaId, String name, String description) {
        // Zero is refused, in line with load dropping zero ids.
        if (propertyId == 0) return;
        List<RejectedItem> items = load();
        for (int i = 0; i < items.size(); i++) {
            // Only the first match is updated; an empty or null name or description keeps the
            // stored text, so an existing name "A" upserted with "" stays "A".
            if (items.get(i).propertyId == propertyId && items.get(i).areaId == areaId) {
                if (name != null && name.length() > 0) items.get(i).name = name;
                if (description != null && description.length() > 0) items.get(i).description = description;
                save(items);
                return;
            }
        }
        RejectedItem item = new RejectedItem();
        item.propertyId = propertyId;
        item.areaId = areaId;
        item.name = name == null ? "" : name;
        item.description = description == null ? "" : description;
        items.add(item);
        save(items);
    }

    /** propertyId 与 areaId 都需要匹配 */
    public boolean contains(int propertyId, int areaId) {
        // Zero never matches, even though find itself does not check it.
        if (propertyId == 0) return false;
        return find(propertyId, areaId) != null;
    }

    /** 查找完整记录 */
    public RejectedItem find(int propertyId, int areaId) {
        // Returns an object from a fresh load, so changing its fields does not persist.
        List<RejectedItem> items = load();
        for (int i = 0; i < items.size(); i++) {
            RejectedItem it = items.get(i);
            if (it.propertyId == propertyId && it.areaId == areaId) return it;
        }
        return null;
    }

    public List<RejectedItem> load() {
        List<RejectedItem> items = new ArrayList<RejectedItem>();
        try {
            String json = prefs.getString("items", "[]");
            // An unparsable string throws here and the list comes back empty; entries that are not
            // objects, or have no property id, are skipped.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                RejectedItem item = new RejectedItem();
                item.propertyId = o.optInt("propertyId", 0);
                item.areaId = o.optInt("areaId", 0);
                item.name = o.optString("name", "");
                item.description = o.optString("description", "");
                if (item.propertyId != 0) items.add(item);
            }
        } catch (Throwable ignored) {
            // 忽略解析错误
        }
        return items;
    }

    public void remove(int propertyId, int areaId) {
        List<RejectedItem> items = load();
        boolean removed = false;
        // Walks backwards so removing by index skips nothing, and removes every duplicate of the
        // pair.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).propertyId == propertyId && items.get(i).areaId == areaId) {
                items.remove(i);
                removed = true;
            }
        }
        // Rewrites the store only when at least one entry was removed.
        if (removed) {
            save(items);
        }
    }

    public int count() {
        // Loads and parses the full array on each call.
        return load().size();
    }
}
