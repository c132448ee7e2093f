/*
 * Keeps startup records as a JSON array of id and startedAt objects in insertion order; first
 * reads the head and reload drops it.
 */
package com.lanvevio.jiplus;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Queue of startup records, each with a UUID id and a positive start time. */
final class StartupRecords {
    private JSONArray entries;

    StartupRecords(String raw) throws Exception {
        entries = new JSONArray(raw);
        // Every entry is validated; a malformed one throws.
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            UUID.fromString(entry.getString("id"));
            if (entry.getLong("startedAt") <= 0L) throw new IllegalArgumentException("startup time");
        }
    }

    boolean isEmpty() { return entries.length() == 0; }
    /**
     * Returns a copy rebuilt from text, so edits to it leave the queue unchanged; on an empty
     * queue getJSONObject(0) throws.
     */
    JSONObject first() throws Exception { return new JSONObject(entries.getJSONObject(0).toString()); }
    String toJsonString() { return entries.toString(); }
    void add(String ruleId, long startedAtMillis) throws Exception {
        for (int i = 0; i < entries.length(); i++)
            if (ruleId.equals(entries.getJSONObject(i).getString("id"))) return;
        entries.put(new JSONObject().put("id", ruleId).put("startedAt", startedAtMillis));
    }
    void reload() throws Exception { entries = new JSONArray(removeFirstAndSerialize()); }

    /**
     * Leaves entries untouched and returns the tail from index 1; on an empty queue this is an
     * empty array, so reload changes nothing then.
     */
    String removeFirstAndSerialize() throws Exception {
        JSONArray remaining = new JSONArray();
        for (int i = 1; i < entries.length(); i++) remaining.put(entries.getJSONObject(i));
        return remaining.toString();
    }
}
