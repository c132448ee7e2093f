/*
 * Models scenes that map gesture keys to string targets. Each GestureScene holds one or more named
 * ActionSets, and each set keeps its targets as a JSONObject of strings; scenes convert to and
 * from JSON. fromJson is strict: it rejects non-string fields, an empty scene id, a set count
 * outside 1..MAX_SET_COUNT, duplicate set ids, bad names, a multi-set scene with no switch
 * gesture, and a stop key given without its stop gesture or the reverse. buildMapping fills the
 * first set from an ActionConfig, and nextSet cycles through the sets in order. The static helpers
 * group keys by button, label those groups and pick a preferred key, favouring long presses and
 * then double presses.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ActionUtil {
    static final class GestureScene {
        /**
         * Each new instance gets a random id; fromJson overwrites it with the stored one.
         */
        String sceneId = UUID.randomUUID().toString();
        String switchGesture = "";
        String stopMac = "";
        String stopGesture = "";
        String stopTarget = "";
        final List<ActionSet> sets = new ArrayList<>();
        GestureScene() {
            // A new scene starts with one set, so findSet and nextSet have a set to fall back on.
            sets.add(new ActionSet("第一套"));
        }
        static GestureScene fromJson(JSONObject scene)
                throws JSONException {
            GestureScene result = new GestureScene();
            // Drops the default set so that only the stored sets remain.
            result.sets.clear();
            result.sceneId = requireString(scene, "id");
            result.switchGesture =
                    requireString(scene, "switchGesture");
            result.stopMac = requireString(scene, "stopMac");
            result.stopGesture = requireString(
                    scene, "stopGesture");
            result.stopTarget = requireString(
                    scene, "stopTarget");
            // getJSONArray throws if "sets" is missing or is not an array.
            JSONArray values = scene.getJSONArray("sets");
            // Holds the set ids seen so far; add returning false marks a duplicate.
            HashSet<String> keys = new HashSet<>();
            if (result.sceneId.isEmpty()
                    || values.length() < 1
                    || values.length() > MAX_SET_COUNT) {
                throw new JSONException("配置套数无效");
            }
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                ActionSet set = new ActionSet(
                        requireString(value, "name"));
                set.setId = requireString(value, "id");
                // Blankness is checked after trimming, but length counts the raw characters, so a
                // 40-character name passes and a 41-character one fails.
                if (set.name.trim().isEmpty()
                        || set.name.length() > 40
                        || set.setId.isEmpty()
                        || !keys.add(set.setId)) {
                    throw new JSONException("配置名称或标识无效");
                }
                // Reparses the targets from their text, so the set holds its own JSONObject rather
                // than the one inside the input.
                set.targets = new JSONObject(value.getJSONObject(
                        "targets").toString());
                // Every target value must be a JSON string; a number or JSON null fails.
                requireAllStrings(set.targets);
                result.sets.add(set);
            }
            if (result.hasMultipleSets()
                    && result.switchGesture.isEmpty()) {
                throw new JSONException("缺少切换手势");
            }
            // Stop key and stop gesture must be both empty or both set; stopTarget is not checked
            // here.
            if (result.stopMac.isEmpty()
                    != result.stopGesture.isEmpty()) {
                throw new JSONException("中断按键不完整");
            }
            return result;
        }
        /**
         * An id that matches no set, including null, falls back to the first set instead of
         * returning null.
         */
        ActionSet findSet(String id) {
            for (ActionSet set : sets) {
                if (set.setId.equals(id)) return set;
            }
            return sets.get(0);
        }
        JSONObject toJson() throws JSONException {
            JSONArray values = new JSONArray();
            for (ActionSet set : sets) values.put(set.toJson());
            return new JSONObject()
                    .put("id", sceneId)
                    .put("switchGesture", switchGesture)
                    .put("stopMac", stopMac)
                    .put("stopGesture", stopGesture)
                    .put("stopTarget", stopTarget)
                    .put("sets", values);
        }
        boolean hasMultipleSets() {
            return sets.size() > 1;
        }
        /**
         * Steps to the set after current and wraps around. With three sets, from the third (index
         * 2) it returns (2+1)%3=0, the first; an unknown id resolves to the first set, so it
         * returns the second; a single set returns itself.
         */
        ActionSet nextSet(String current) {
            return sets.get((sets.indexOf(findSet(current)) + 1) % sets.size());
        }
    }
    static final class ActionSet {
        String setId = UUID.randomUUID().toString();
        String name;
        JSONObject targets = new JSONObject();
        ActionSet(String value) { name = value; }
        /**
         * Turns the checked JSONException into an unchecked one, so buildMapping needs no throws
         * clause.
         */
        void putTarget(String key, String value) {
            try { targets.put(key, value); }
            catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", setId).put("name", name)
                    .put("targets", targets);
        }
        /**
         * A missing key reads as an empty string.
         */
        String getTarget(String key) {
            return targets.optString(key, "");
        }
    }
    static final int MAX_SET_COUNT = 8;
    /**
     * Returns the first key that is "long" or ends in _long, else the first double key, else the
     * first key, else "" for an empty list. For example, [mi_1_click, mi_1_double, mi_1_long]
     * gives mi_1_long even though it comes last.
     */
    static String preferredKey(List<String> keys) {
        for (String candidate : keys) {
            if (candidate.equals("long")
                    || candidate.endsWith("_long")) return candidate;
        }
        for (String candidate : keys) {
            if (candidate.equals("double")
                    || candidate.endsWith("_double")) return candidate;
        }
        return keys.isEmpty() ? "" : keys.get(0);
    }
    /**
     * Puts each key's target from config into the new scene's only set; a repeated key overwrites
     * the same entry.
     */
    static GestureScene buildMapping(
            ActionConfig config, List<String> keys) {
        GestureScene mapping = new GestureScene();
        for (String key : keys) {
            mapping.sets.get(0).putTarget(
                    key, config.target(key));
        }
        return mapping;
    }
    /**
     * Joins the parts with a trailing separator, e.g. (a, b, c) gives "a|b|c|".
     */
    static String makeKey(String source, String type, String lightId) {
        return source + "|" + type + "|" + lightId + "|";
    }
    /**
     * The mi_5..mi_9 rotate keys are checked first: mi_5_rotate becomes "rotation" and mi_7_rotate
     * becomes mi_2 (7-5). Other mi_1..mi_9 click, double, long or rotate keys group by their
     * prefix, so mi_3_long goes to mi_3. Null and any other key go to "device".
     */
    static String buttonGroup(String key) {
        if (key != null && key.matches("mi_[5-9]_rotate")) {
            return key.charAt(3) - '0' == 5
                    ? "rotation" : "mi_" + (key.charAt(3) - '0' - 5);
        }
        if (key != null && key.matches("mi_[1-9]_(click|double|long|rotate)")) {
            return key.substring(0, key.lastIndexOf('_'));
        }
        return "device";
    }
    /**
     * Expects a non-null group as produced by buttonGroup, since startsWith is called on it.
     */
    static String label(String group) {
        return "rotation".equals(group) ? "旋钮"
                : group.startsWith("mi_")
                ? "按键 " + group.substring(3) : "这台设备";
    }
    /**
     * Keeps the groups in first-seen order and the keys in input order within each group.
     */
    static LinkedHashMap<String, List<String>> groupByButton(
            List<String> keys) {
        LinkedHashMap<String, List<String>> groups =
                new LinkedHashMap<>();
        for (String key : keys) {
            String group = buttonGroup(key);
            if (!groups.containsKey(group)) {
                groups.put(group, new ArrayList<>());
            }
            groups.get(group).add(key);
        }
        return groups;
    }
    /**
     * object.get throws for a missing key; a present value that is not a String, including JSON
     * null, fails with the key named in the message.
     */
    static String requireString(
            JSONObject object, String key)
            throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new JSONException(
                "配置字段无效：" + key);
        return (String) value;
    }
    static void requireAllStrings(JSONObject object)
            throws JSONException {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            requireString(object, keys.next());
        }
    }
    /**
     * Walks a source to type to scene nesting and parses each scene only to validate it; the
     * results are not kept, so the first invalid scene throws.
     */
    static void parseSceneMap(JSONObject source) throws JSONException {
        Iterator<String> sources = source.keys();
        while (sources.hasNext()) {
            JSONObject byType = source.getJSONObject(sources.next());
            Iterator<String> types = byType.keys();
            while (types.hasNext()) {
                GestureScene.fromJson(byType.getJSONObject(
                        types.next()));
            }
        }
    }
}
