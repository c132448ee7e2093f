/*
 * Persists capability lists as JSON text in a private SharedPreferences file and builds and parses
 * the string keys used for app and EVCC action targets. Each getter reparses the stored text
 * through parseArray, so callers get a new JSONArray and an empty one when nothing valid is
 * stored. Only setProperties stamps the update time. The key helpers form
 * "app:<package>|<component>" and "evcc-action:<action>" strings and return "NONE" for blank
 * input, which the matching is-key checks reject.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

public final class CapabilityStore {
    public static final String APP_TYPE = "app";
    public static final String EVCC_ACTION_TYPE = "evcc_action";
    public static final String PROPERTY_TYPE = "property";
    public static final String VARIABLE_TYPE = "variable";
    private final SharedPreferences prefs;

    public CapabilityStore(Context context) {
        prefs = context.getSharedPreferences("startx_capabilities", Context.MODE_PRIVATE);
    }

    public JSONArray getActions() {
        return parseArray(prefs.getString("actions", "[]"));
    }

    public long getUpdatedTime() {
        // Stays 0 until setProperties has run at least once, because no other setter writes this
        // timestamp.
        return prefs.getLong("updated", 0);
    }

    public JSONArray getProperties() {
        return parseArray(prefs.getString("properties", "[]"));
    }

    public JSONArray getVariables() {
        return parseArray(prefs.getString("variables", "[]"));
    }

    public void setActions(JSONArray actions) {
        prefs.edit().putString("actions", actions == null ? "[]" : actions.toString()).apply();
    }

    public void setProperties(JSONArray properties) {
        // The properties and their timestamp go into one edit, so both are committed together;
        // apply writes to disk asynchronously.
        prefs.edit().putString("properties", properties == null ? "[]" : properties.toString())
                .putLong("updated", System.currentTimeMillis()).apply();
    }

    public void setVariables(JSONArray variables) {
        prefs.edit().putString("variables", variables == null ? "[]" : variables.toString()).apply();
    }

    /** Caches the capabilities EVCC reported with its ready session (id, available, reason, permission). */
    public void saveCapabilities(JSONArray capabilities) {
        prefs.edit().putString("capabilities", capabilities == null ? "[]" : capabilities.toString()).apply();
    }

    /**
     * A null input is read as an empty array, and any parse failure also yields an empty array;
     * for example, "{}" is not array text and gives an empty result.
     */
    public static JSONArray parseArray(String raw) {
        try {
            return new JSONArray(raw == null ? "[]" : raw);
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }

    public static String buildAppKey(String pkg, String component) {
        // Example: (" com.x ", null) gives "app:com.x|" after trimming, while a blank package
        // gives "NONE", which isAppKey rejects because it lacks the prefix.
        if (pkg == null || pkg.trim().length() == 0) return "NONE";
        return "app:" + pkg.trim() + "|" + (component == null ? "" : component.trim());
    }

    public static boolean isAppKey(String key) {
        // At least one character must follow the prefix, so "app:" alone is not a key.
        return key != null && key.startsWith("app:") && key.length() > "app:".length();
    }

    public static String appName(String key) {
        if (!isAppKey(key)) return "";
        String body = key.substring("app:".length());
        // The body is split at its first '|': "app:com.x|com.x.Main" gives name "com.x" and extra
        // "com.x.Main", and a body with no '|' is all name with an empty extra.
        int split = body.indexOf('|');
        return split >= 0 ? body.substring(0, split) : body;
    }

    public static String appExtra(String key) {
        if (!isAppKey(key)) return "";
        String body = key.substring("app:".length());
        int split = body.indexOf('|');
        return split >= 0 ? body.substring(split + 1) : "";
    }

    public static String buildEvccActionKey(String action) {
        // Example: " unlock " gives "evcc-action:unlock", and evccActionName returns "unlock".
        if (action == null || action.trim().length() == 0) return "NONE";
        return "evcc-action:" + action.trim();
    }

    public static boolean isEvccActionKey(String key) {
        return key != null && key.startsWith("evcc-action:") && key.length() > "evcc-action:".length();
    }

    public static String evccActionName(String key) {
        if (!isEvccActionKey(key)) return "";
        return key.substring("evcc-action:".length());
    }

}
