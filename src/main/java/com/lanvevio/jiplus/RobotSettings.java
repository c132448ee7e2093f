/*
 * Stores per-device robot settings in two preference stores. Binding data goes in the eva_robot
 * file under keys like deviceId:host, and the boolean options plus brightness go in the device
 * repository's preferences under eva_option/deviceId/name. Every accessor routes a name through
 * isOptionKey to pick both the store and the key format. exportOptions and importOptions copy only
 * well-formed option entries to and from JSON, and import clamps brightness to 0..100. The owner
 * password is kept only as a SHA-256 hex digest, which isOwner compares against.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class RobotSettings {
    static final String PREFS_NAME = "eva_robot";
    /**
     * Boolean options; brightness is the one integer option and is handled separately.
     */
    private static final String[] OPTION_KEYS = {"idle", "music", "touch", "followScreen", "motion", "vehicle", "speech", "voice",};
    final SharedPreferences prefs, optionPrefs;
    final String deviceId;

    RobotSettings(Context context, String sn) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        deviceId = sn;
        optionPrefs = new DeviceRepository(context).getPreferences();
    }

    private String key(String name) {
        return deviceId + ":" + name;
    }

    private String optionKey(String name) {
        // E.g. for device A1, brightness maps to eva_option/A1/brightness in optionPrefs, while
        // host or bound map to A1:host or A1:bound in prefs.
        return isOptionKey(name) ? "eva_option/" + deviceId + "/" + name : key(name);
    }

    private SharedPreferences prefsFor(String name) {
        return isOptionKey(name) ? optionPrefs : prefs;
    }

    private boolean isOptionKey(String name) {
        return "brightness".equals(name) || Arrays.asList(OPTION_KEYS).contains(name);
    }

    private static boolean isValidOption(String key, Object value) {
        if (!key.startsWith("eva_option/")) return false;
        // The -1 limit keeps empty trailing parts, so eva_option/A1/ yields an empty name and is
        // rejected, and a key with an extra slash gives four parts and is rejected too.
        String[] parts = key.split("/", -1);
        if (parts.length != 3 || !parts[1].matches("[A-Za-z0-9_-]{1,96}")) return false;
        // Brightness accepts any Number and each listed option only a Boolean; all other names
        // fail, as do device ids that are not 1 to 96 letters, digits, underscores or hyphens.
        return "brightness".equals(parts[2]) ? value instanceof Number
                : Arrays.asList(OPTION_KEYS).contains(parts[2]) && value instanceof Boolean;
    }

    static JSONObject exportOptions(SharedPreferences source) {
        JSONObject values = new JSONObject();
        // Entries in the same store that belong to other features fail isValidOption and are left
        // out.
        for (Map.Entry<String, ?> entry : source.getAll().entrySet()) {
            String option = entry.getKey();
            Object value = entry.getValue();
            if (isValidOption(option, value)) {
                try {
                    values.put(option, value);
                } catch (Exception ignored) {
                }
            }
        }
        return values;
    }

    static void importOptions(SharedPreferences target, JSONObject values) {
        if (values == null) return;
        SharedPreferences.Editor editor = target.edit();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = values.opt(key);
            if (!isValidOption(key, value)) continue;
            // Values are already type-checked; numbers are truncated by intValue and then clamped,
            // e.g. 150.7 becomes 100, 42.9 becomes 42 and -3 becomes 0, and all writes go out in
            // one apply.
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else editor.putInt(key, Math.max(0, Math.min(100, ((Number) value).intValue())));
        }
        editor.apply();
    }

    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff keeps negative bytes from printing as sign-extended ffffff values,
            // so each byte gives two lowercase hex digits and the digest is 64 characters.
            for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    boolean isOwner(String password) {
        // An empty password is rejected before hashing; a device with no stored owner returns the
        // empty default, which never equals a digest.
        return !password.isEmpty() && getDeviceString("owner").equals(sha256(password));
    }

    void bind(String sn, String host, int port, String mac, String family, String password) {
        // Keys use the deviceId given to the constructor, not the sn argument, which is stored
        // only as a value; the password is saved only as its hash, and the device is marked bound
        // and enabled in a single apply.
        prefs.edit().putString(key("sn"), sn).putString(key("host"), host).putInt(key("port"), port).putString(key("owner"), sha256(password)).putString(key("mac"), mac).putString(key("family"), family).putBoolean(key("bound"), true).putBoolean(key("enabled"), true).apply();
    }

    boolean isBound() {
        // bound is not an option key, so getOption reads it from prefs under deviceId:bound.
        return getOption("bound", false) && !getDeviceString("sn").isEmpty();
    }

    void clearDevice() {
        SharedPreferences.Editor editor = prefs.edit();
        // Only the eva_robot store is cleared; entries under eva_option/ in the other store
        // remain.
        for (String k : prefs.getAll().keySet()) if (k.startsWith(deviceId + ":")) editor.remove(k);
        editor.apply();
    }

    boolean getOption(String name, boolean def) {
        return prefsFor(name).getBoolean(optionKey(name), def);
    }

    void setOption(String name, boolean value) {
        prefsFor(name).edit().putBoolean(optionKey(name), value).apply();
    }

    int getOptionInt(String name, int def) {
        return prefsFor(name).getInt(optionKey(name), def);
    }

    void setOptionInt(String name, int value) {
        prefsFor(name).edit().putInt(optionKey(name), value).apply();
    }

    String getDeviceString(String name) {
        return prefs.getString(key(name), "");
    }

    void setDeviceString(String name, String value) {
        prefs.edit().putString(key(name), value == null ? "" : value).apply();
    }

    JSONObject toJson() {
        // Brightness defaults to 65, and each boolean option defaults to true when it was never
        // set.
        JSONObject o = EvaProtocol.jsonOf(new Object[]{"brightness", getOptionInt("brightness", 65)});
        for (String k : OPTION_KEYS) try {
            o.put(k, getOption(k, true));
        } catch (Exception ignored) {
        }
        return o;
    }

    void applyOptions(JSONObject data) {
        if (data == null) return;
        for (String k : OPTION_KEYS)
            if (data.opt(k) instanceof Boolean) setOption(k, data.optBoolean(k, true));
        if (data.has("brightness"))
            setOptionInt("brightness", Math.max(0, Math.min(100, data.optInt("brightness", 65))));
    }
}
