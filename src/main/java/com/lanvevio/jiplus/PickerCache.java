/*
 * Caches JSON item lists per key in memory and mirrors the whole map to a JSON file in app
 * storage, loading it once at construction. Each entry holds an update timestamp and an items
 * array. isFresh treats entries younger than ten minutes with at least one item as current, while
 * getItems, getAllItems and findItem read entries regardless of age. Every putItems rewrites the
 * whole file, and read or write failures are swallowed, so the cache ends up empty or unsaved
 * instead of throwing.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PickerCache {
    private static final String CACHE_FILE_NAME = "evcc_picker_cache.json";
    private static final long CACHE_TTL_MS = 10L * 60L * 1000L;
    private final File file;
    private JSONObject entries = new JSONObject();

    public PickerCache(Context context) {
        this.file = new File(context.getFilesDir(), CACHE_FILE_NAME);
        load();
    }

    public boolean hasItems(String key) {
        return getItems(key).length() > 0;
    }

    /**
     * A fresh entry needs a positive timestamp, an age under CACHE_TTL_MS (600000 ms) and a
     * non-empty items array. If the clock has moved backwards, the age is negative and the entry
     * still counts as fresh.
     */
    public boolean isFresh(String key) {
        JSONObject entry = getEntry(key);
        if (entry == null) {
            return false;
        }
        long updated = entry.optLong("updated", 0L);
        return updated > 0L
                && System.currentTimeMillis() - updated < CACHE_TTL_MS
                && entry.optJSONArray("items") != null
                && entry.optJSONArray("items").length() > 0;
    }

    public JSONArray getItems(String key) {
        JSONObject entry = getEntry(key);
        JSONArray items = entry == null ? null : entry.optJSONArray("items");
        // A missing key, or an entry without an array, yields a new empty array instead of null.
        return items == null ? new JSONArray() : items;
    }

    public void putItems(String key, JSONArray items) {
        if (key == null || key.length() == 0) {
            return;
        }
        try {
            JSONObject entry = new JSONObject();
            entry.put("updated", System.currentTimeMillis());
            // A null list is stored as an empty array. The entry still gets a new timestamp, but
            // isFresh rejects it because it has no items.
            entry.put("items", items == null ? new JSONArray() : items);
            entries.put(key, entry);
            save();
        } catch (Throwable ignored) {
        }
    }

    public JSONArray getAllItems() {
        JSONArray result = new JSONArray();
        Iterator<String> keys = entries.keys();
        while (keys.hasNext()) {
            // Items from all keys are concatenated in key iteration order, and elements that are
            // not objects are skipped.
            JSONArray items = getItems(keys.next());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    result.put(item);
                }
            }
        }
        return result;
    }

    /**
     * Returns the first item whose id and areaId both match, with a missing field counting as 0;
     * returns null if nothing matches.
     */
    public JSONObject findItem(int id, int areaId) {
        Iterator<String> keys = entries.keys();
        while (keys.hasNext()) {
            JSONArray items = getItems(keys.next());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                if (item.optInt("id", 0) == id && item.optInt("areaId", 0) == areaId) {
                    return item;
                }
            }
        }
        return null;
    }

    private JSONObject getEntry(String key) {
        return key == null || key.length() == 0 ? null : entries.optJSONObject(key);
    }

    private void load() {
        // A file over 2 MiB is ignored, leaving the cache empty.
        if (!file.exists() || file.length() > 2L * 1024L * 1024L) {
            return;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            if (sb.length() > 0) {
                // Lines are joined without separators, which JSON tolerates. A parse failure
                // resets the cache to empty.
                entries = new JSONObject(sb.toString());
            }
        } catch (Throwable ignored) {
            entries = new JSONObject();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private void save() {
        try {
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(entries.toString().getBytes("UTF-8"));
            } finally {
                stream.close();
            }
        } catch (Throwable ignored) {
        }
    }
}
