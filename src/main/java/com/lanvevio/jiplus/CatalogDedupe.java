/*
 * Finds duplicate function records for one vehicle profile in the catalog's raw JSON list.
 * buildCatalog strips identity and provenance fields from each active record, swaps its menu
 * category for a release source id when a matching revision row claims it, and groups records by a
 * canonical key-sorted JSON form. In each group of two or more, one host is kept: other visible
 * records are counted as collapsed and hidden ones are queued for removal. isUnchanged rebuilds
 * the result under a class lock and removes bindings only if nothing changed since the fresh
 * result was built.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogDedupe {
    /**
     * The raw list, revision and removed ids must all match the earlier result; removeBindings
     * runs only when there are ids to remove, and its return value becomes the answer.
     */
    static boolean isUnchanged(FunctionCatalog n, DedupeResult fresh, IdChecker r) throws Exception {
        synchronized (FunctionCatalog.class) {
            DedupeResult c = buildCatalog(n, fresh.vehicleId, r);
            return c.rawJson.equals(fresh.rawJson) && c.revision.equals(fresh.revision)
                    && c.removedIds.equals(fresh.removedIds) && (fresh.removedIds.isEmpty() || n.removeBindings(fresh.removedIds));
        }
    }

    /**
     * Builds a string that ignores key order because object keys are sorted, so {"b":1,"a":2} and
     * {"a":2,"b":1} both become {"a":2,"b":1,}. Every member is followed by a comma, including the
     * last, which is harmless because the string only serves as a grouping key.
     */
    private static String toCanonicalJson(Object n) throws Exception {
        if (n instanceof JSONObject) {
            JSONObject o = (JSONObject) n;
            List<String> k = new ArrayList();
            Iterator<String> keyIterator = o.keys();
            while (keyIterator.hasNext()) k.add(keyIterator.next());
            Collections.sort(k);
            StringBuilder s = new StringBuilder("{");
            for (String x : k) {
                s.append(JSONObject.quote(x)).append(':');
                s.append(toCanonicalJson(o.get(x))).append(',');
            }
            return s.append('}').toString();
        }
        if (n instanceof JSONArray) {
            StringBuilder s = new StringBuilder("[");
            JSONArray a = (JSONArray) n;
            for (int i = 0; i < a.length(); i++) s.append(toCanonicalJson(a.get(i))).append(',');
            return s.append(']').toString();
        }
        return n instanceof String ? JSONObject.quote((String) n) : String.valueOf(n);
    }

    static DedupeResult buildCatalog(FunctionCatalog n, String v, IdChecker r) throws Exception {
        String j = n.rawList();
        DedupeResult x = new DedupeResult(j, v, n.menuLibrary());
        // menuLibrary() is both stored as the result's revision and parsed here as the array of
        // revision rows.
        JSONArray a = new JSONArray(j), s = new JSONArray(x.revision);
        Map<String, List<JSONObject>> g = new LinkedHashMap();
        Set<String> seen = new HashSet();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            String k = o.getString("id");
            // An empty or repeated id aborts the whole build with an exception instead of being
            // skipped, so no removals are computed from inconsistent data.
            if (k.isEmpty() || !seen.add(k)) {
                throw new IllegalStateException("\u529f\u80fd\u6570\u636e\u5f02\u5e38\uff0c\u5df2\u4fdd\u7559\u539f\u59cb\u6570\u636e");
            }
            // Records for another profile, or with no catalogKey, a zero or missing propertyId, or
            // the withdrawn flag, are skipped here but still took part in the duplicate-id check
            // above.
            if (!v.equals(o.optString("vehicleProfileId")) || o.optString("catalogKey").isEmpty() || o.optInt("propertyId") == 0 || o.optBoolean("catalogWithdrawn")) {
                continue;
            }
            // Copying through a string lets fields be removed from c without altering o, which is
            // the record grouped and reported.
            JSONObject c = new JSONObject(o.toString());
            String[] m = {"id", "catalogKey", "catalogRevision", "sourceRecordId", "catalogOrigin", "contributorNickname", "verificationStatus", "showInSelector"};
            for (int f = 0; f < m.length; f++) c.remove(m[f]);
            for (int f = 0; f < s.length(); f++) {
                JSONObject row = s.getJSONObject(f);
                JSONObject members = row.optJSONObject("members");
                // A non-deleted row for this vehicle whose name equals the record's menuCategory,
                // and whose members map the record's catalogKey to its id, replaces the category
                // with a "@release:" plus sourceId marker; the first matching row wins.
                if (!row.optBoolean("deleted") && v.equals(row.optString("vehicleId"))
                        && members != null && !row.optString("sourceId").isEmpty()
                        && o.optString("menuCategory").equals(row.optString("name"))
                        && k.equals(members.optString(o.optString("catalogKey")))) {
                    c.put("menuCategory", "@release:" + row.getString("sourceId"));
                    break;
                }
            }
            String t = toCanonicalJson(c);
            // LinkedHashMap keeps groups in first-seen order, and each group keeps its records in
            // list order.
            if (!g.containsKey(t)) g.put(t, new ArrayList());
            g.get(t).add(o);
        }
        for (List<JSONObject> b : g.values()) {
            if (b.size() < 2) continue;
            // The host defaults to the first record and is replaced by the first visible one, so a
            // group keeps a visible record whenever it has one. Example: [hidden A, visible B,
            // visible C] gives host B, C counted as collapsed and A's id removed.
            JSONObject host = b.get(0);
            for (JSONObject c : b) {
                if (isVisibleInSelector(c, r)) {
                    host = c;
                    break;
                }
            }
            for (JSONObject c : b) {
                if (c == host) continue;
                if (isVisibleInSelector(c, r)) x.collapsedCount++;
                else x.removedIds.add(c.getString("id"));
            }
        }
        return x;
    }

    private static boolean isVisibleInSelector(JSONObject n, IdChecker k) {
        // A record counts as visible when showInSelector is absent or true, or when the checker
        // lists its id.
        return n.optBoolean("showInSelector", true) || k.contains(n.optString("id"));
    }

    interface IdChecker {
        boolean contains(String n);
    }

    static final class DedupeResult {
        final String rawJson, vehicleId, revision;
        final List<String> removedIds = new ArrayList();
        /**
         * Counts visible non-host duplicates, which are reported but never removed.
         */
        int collapsedCount;

        DedupeResult(String j, String v, String r) {
            rawJson = j;
            vehicleId = v;
            revision = r;
        }
    }
}
