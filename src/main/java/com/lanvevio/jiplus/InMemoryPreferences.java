/*
 * Keeps SharedPreferences data in a plain HashMap. Each editor stages its edits in its own map and
 * writes them into the shared map on commit or apply.
 */
package com.lanvevio.jiplus;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class InMemoryPreferences implements SharedPreferences {
    private final Map<String, Object> values = new HashMap<>();

    @Override public Map<String, ?> getAll() { return new HashMap<>(values); }
    /**
     * Getters cast the stored object to the requested type. Reading a key under a different type
     * than it was stored with therefore throws ClassCastException rather than returning the
     * default.
     */
    @Override public String getString(String key, String defValue) { return values.containsKey(key) ? (String) values.get(key) : defValue; }
    /**
     * The stored set is copied on read, and putStringSet copies on write, so callers do not hold
     * the stored instance.
     */
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return values.containsKey(key) ? new HashSet<>((Set<String>) values.get(key)) : defValues; }
    @Override public int getInt(String key, int defValue) { return values.containsKey(key) ? (Integer) values.get(key) : defValue; }
    @Override public long getLong(String key, long defValue) { return values.containsKey(key) ? (Long) values.get(key) : defValue; }
    @Override public float getFloat(String key, float defValue) { return values.containsKey(key) ? (Float) values.get(key) : defValue; }
    @Override public boolean getBoolean(String key, boolean defValue) { return values.containsKey(key) ? (Boolean) values.get(key) : defValue; }
    @Override public boolean contains(String key) { return values.containsKey(key); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}

    @Override
    public Editor edit() {
        return new Editor() {
            // A null value in pending marks the key for removal, so both remove and putString with
            // null delete the key on commit.
            final Map<String, Object> pending = new HashMap<>();
            boolean cleared;
            @Override public Editor putString(String key, String value) { pending.put(key, value); return this; }
            @Override public Editor putStringSet(String key, Set<String> value) { pending.put(key, value == null ? null : new HashSet<>(value)); return this; }
            @Override public Editor putInt(String key, int value) { pending.put(key, value); return this; }
            @Override public Editor putLong(String key, long value) { pending.put(key, value); return this; }
            @Override public Editor putFloat(String key, float value) { pending.put(key, value); return this; }
            @Override public Editor putBoolean(String key, boolean value) { pending.put(key, value); return this; }
            @Override public Editor remove(String key) { pending.put(key, null); return this; }
            @Override public Editor clear() { cleared = true; return this; }
            @Override
            public boolean commit() {
                // Clearing happens before the pending changes are applied, so puts made in the
                // same editor as clear survive.
                if (cleared) values.clear();
                for (String key : pending.keySet()) {
                    if (pending.get(key) == null) values.remove(key);
                    else values.put(key, pending.get(key));
                }
                // Always reports success; apply runs this same commit synchronously.
                return true;
            }
            @Override public void apply() { commit(); }
        };
    }
}
