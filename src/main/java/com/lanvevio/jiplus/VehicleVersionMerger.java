/*
 * Groups a vehicle's raw catalog versions under normalized model labels and merges the parts of
 * one model into a single catalog. mergeVersions either asks for a version selection, returns the
 * root unchanged, or loads each raw version path through VersionLoader. The parts must agree on
 * vehicle, revision, item contents and menu identity. Items are keyed by "key" and menus by "id",
 * both in first-seen order, and menu recipe keys are unioned.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VehicleVersionMerger {
    interface VersionLoader {
        JSONObject loadVersion(String path) throws Exception;
    }

    // Maps the different spellings of the lynk-08 2.5 system to one label.
    static String normalizeModel(String vehicle, String version) {
        // Whitespace is removed and full-width commas become ASCII only for the comparison. For
        // example, "25款 08，2.5系统" becomes "25款08,2.5系统" and matches. A value that does not match
        // is returned trimmed, with its inner spaces kept.
        String trimmed = version == null ? "" : version.trim();
        String value = trimmed.replaceAll("\\s+", "").replace('，', ',');
        if ("lynk-08".equals(vehicle) && Arrays.asList(
                "23/25款·车机2.5", "23款,2.5系统", "25款2.5版本",
                "25款08,2.5系统", "25款082.5系统", "25款08", "25款领克08").contains(value)) {
            return "23/25款 · 车机 2.5";
        }
        return trimmed;
    }

    static JSONObject mergeVersions(
            JSONObject root,
            String vehicle,
            String requestedVersion,
            VersionLoader loader)
            throws Exception {
        // LinkedHashMap keeps the order in which labels were first seen, and availableVersions are
        // later emitted in that order. Duplicate raw versions within a label are kept only once.
        LinkedHashMap<String, List<String>> grouped = new LinkedHashMap<>();
        JSONArray raw = root.optJSONArray("availableVersions");
        for (int i = 0; raw != null && i < raw.length(); i++) {
            String version = raw.getString(i);
            String model = normalizeModel(vehicle, version);
            if (!grouped.containsKey(model)) grouped.put(model, new ArrayList<>());
            if (!grouped.get(model).contains(version)) grouped.get(model).add(version);
        }
        if (grouped.size() > 50) throw new IllegalStateException("车型版本资料过多，请联系管理员规范目录");

        String requestedModel = normalizeModel(vehicle, requestedVersion);
        // A named model that the catalog lacks forces a selection. A copy is returned with the
        // labels rather than the raw versions, and the root is left unmodified.
        if (!requestedModel.isEmpty() && !"@choose".equals(requestedModel)
                && !grouped.isEmpty() && !grouped.containsKey(requestedModel)) {
            return new JSONObject(root.toString())
                    .put("requiresVersionSelection", true)
                    .put("availableVersions", new JSONArray(grouped.keySet()));
        }
        // When the root does not require selection, the same root object is returned, not a copy.
        if (!root.optBoolean("requiresVersionSelection")) return root;

        String selected = normalizeModel(vehicle, requestedVersion);
        if (!grouped.containsKey(selected)) {
            // Picks the only label when exactly one exists; with several labels and no valid
            // request, the result stays empty.
            selected = grouped.size() == 1 ? grouped.keySet().iterator().next() : "";
        }
        // Returns a copy carrying the labels so the caller can offer a choice;
        // requiresVersionSelection stays as the root had it.
        if (selected.isEmpty()) {
            return new JSONObject(root.toString())
                    .put("availableVersions", new JSONArray(grouped.keySet()));
        }

        LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> menus = new LinkedHashMap<>();
        JSONObject merged = null;
        // The selected label is a key of grouped with at least one path, so merged is set before
        // the loop ends.
        for (String path : grouped.get(selected)) {
            JSONObject part = loader.loadVersion(path);
            if (part.optBoolean("requiresVersionSelection")
                    || !vehicle.equals(part.optString("vehicleId"))) {
                throw new IllegalStateException("目录车型或版本不匹配");
            }
            if (merged == null) {
                // The first part is the base of the result, so its other fields, withdrawnKeys
                // among them, are the ones kept.
                merged = new JSONObject(part.toString());
            } else if (merged.optLong("revision") != part.optLong("revision")) {
                throw new IllegalStateException("同步期间目录已改变，请重试");
            }
            JSONArray partItems = part.getJSONArray("items");
            for (int i = 0; i < partItems.length(); i++) {
                JSONObject item = partItems.getJSONObject(i);
                String key = item.getString("key");
                // Duplicates are compared by their JSON text. An identical repeat simply replaces
                // the stored item, while any difference throws.
                if (items.containsKey(key) && !items.get(key).toString().equals(item.toString())) {
                    throw new IllegalStateException("同一功能版本冲突，请管理员核对");
                }
                items.put(key, item);
            }
            JSONArray partMenus = part.optJSONArray("menuCategories");
            for (int i = 0; partMenus != null && i < partMenus.length(); i++) {
                JSONObject menu = partMenus.getJSONObject(i);
                // The first copy of each menu is stored. Later parts must match its revision and
                // name, and their recipeKeys are unioned into it with the first-seen order kept.
                JSONObject old = menus.get(menu.getString("id"));
                if (old == null) {
                    menus.put(menu.getString("id"), new JSONObject(menu.toString()));
                } else {
                    if (old.getLong("revision") != menu.getLong("revision")
                            || !old.getString("name").equals(menu.getString("name"))) {
                        throw new IllegalStateException("同步期间分类已改变，请重试");
                    }
                    LinkedHashSet<String> keys = new LinkedHashSet<>();
                    for (JSONObject pair : Arrays.asList(old, menu)) {
                        JSONArray array = pair.getJSONArray("recipeKeys");
                        for (int j = 0; j < array.length(); j++) keys.add(array.getString(j));
                    }
                    old.put("recipeKeys", new JSONArray(keys));
                }
            }
        }
        merged.put("items", new JSONArray(items.values()))
                .put("systemVersion", selected)
                .put("availableVersions", new JSONArray(grouped.keySet()))
                .put("requiresVersionSelection", false);
        // Merged menus replace menuCategories only when the first part has menuSchema; otherwise
        // that part's menuCategories stay as they were.
        if (merged.has("menuSchema")) merged.put("menuCategories", new JSONArray(menus.values()));
        JSONArray withdrawn = new JSONArray();
        JSONArray rawWithdrawn = merged.optJSONArray("withdrawnKeys");
        for (int i = 0; rawWithdrawn != null && i < rawWithdrawn.length(); i++) {
            String key = rawWithdrawn.getString(i);
            // Drops withdrawn keys that still exist among the merged items, so a key is never both
            // present and withdrawn.
            if (!items.containsKey(key)) withdrawn.put(key);
        }
        return merged.put("withdrawnKeys", withdrawn);
    }
}
