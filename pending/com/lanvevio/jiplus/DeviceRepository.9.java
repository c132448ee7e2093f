package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceRepository {
    public static final String BRAND_STEERING_LEFT = "steering_left";
    public static final String ACTION_SURCAM_REAR_HIDE = "SURCAM_REAR_HIDE";
    public static final String STYLE_GLASS_DARK = "glass_dark";
    public static final String STROKE_STANDARD = "standard";
    public static final String STROKE_BOLD = "bold";
    public static final String ACTION_FOG = "FOG";
    public static final String ACTION_FOG_STROBE = "FOG_STROBE";
    public static final String BRIGHTNESS_AUTO = "auto";
    public static final String BRIGHTNESS_LIGHT = "light";
    public static final String ACTION_SELECTOR = "SELECTOR";
    public static final String VAR_PREFIX = "var:";
    public static final String BRAND_KNOB = "knob";
    public static final String BRAND_LYNK = "lynk";
    public static final String SKIN_LYNK08 = "lynk08";
    public static final String SKIN_GEELY = "geely";
    public static final String SKIN_BUGATTI = "bugatti";
    public static final String STYLE_CARBON = "carbon";
    public static final String GESTURE_RIGHT = "right";
    public static final String GESTURE_STICKER = "sticker";
    public static final String SKIN_BUGATTI_MUSE = "bugatti_muse";
    public static final String STYLE_MINT = "mint";
    public static final String CATEGORY_CONTROL = "control";
    public static final String LIGHT_MODE = "light";
    public static final String CATEGORY_FUNCTIONS = "functions";
    public static final String STYLE_SUNSET = "sunset";
    public static final String NAVIGATION = "navigation";
    public static final String DARK_MODE = "dark";
    public static final String SKIN_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String STYLE_SAKURA = "sakura";
    public static final String ASSISTANT_STYLE = "assistant";
    public static final String NONE_KEY = "NONE";
    public static final String SKIN_PAGANI_HUAYRA = "pagani_huayra";
    public static final String STYLE_NEBULA = "nebula";
    public static final String NOTIFICATION = "notification";
    public static final String SKIN_NATIONAL_LYNK08 = "national_lynk08";
    public static final String STYLE_MATCHA = "matcha";
    public static final String ACTION_VOLUME_UP = "VOLUME_UP";
    public static final String STYLE_GLACIER = "glacier";
    public static final String ACTION_VOLUME_DOWN = "VOLUME_DOWN";
    public static final String BRAND_ZEEKR = "zeekr";
    public static final String STYLE_GRAPHITE = "graphite";
    public static final String ACTION_MUTE = "MUTE";
    public static final String BRAND_STICKER = "sticker";
    public static final String SKIN_NATIONAL_LYNK_Z20 = "national_lynk_z20";
    public static final String STYLE_MOCHA = "mocha";
    public static final String BRAND_UNIVERSAL = "universal";
    public static final String STYLE_PEACH = "peach";
    public static final String BRAND_MI = "mi";
    public static final String[] GESTURES = {"click", "double", "long", "rotate", "left", "right", "sticker"};
    public static final String[] BRANDS = {"auto", "lynk", "zeekr", "sticker", "universal", "mi", "mi_eight", "knob_x",
            "mi_knob", "mi_button", "steering_left", "steering_right"};
    public static final String[] LAYOUTS = {"center", "side", "bottom", "corner", "focus"};
    public static final String[] LAYOUT_LABELS = {"\u5c45\u4e2d\u6a2a\u6761", "\u4fa7\u8fb9\u9009\u62e9",
            "\u8d34\u5e95\u5927\u6570\u503c", "\u89d2\u843d\u5217\u8868", "\u4e2d\u7f6e\u7126\u70b9\u5361\u7247"};
    public static final String[] CARD_STYLES = {"night_pro", "gold_pro", "luxe", "easy", "glow", "mist", "carbon", "neon_pro",
            "cream_pro", "mint", "midautumn", "national", "sunset", "sakura", "nebula", "matcha", "glacier", "graphite",
            "mocha", "peach"};
    /**
     * STROKE_WIDTHS and STROKE_WIDTH_LABELS are parallel arrays indexed together.
     */
    public static final String[] STROKE_WIDTHS = {"slim", "standard", "bold"};
    public static final String[] STROKE_WIDTH_LABELS = {"\u7ec6\u4e00\u70b9", "\u9002\u4e2d", "Flyme \u7c97\u84dd"};
    private String cursorJson;
    private JSONObject cursorCache;
    private boolean cursorDirty;
    private final Context context;
    private final SharedPreferences prefs;

    boolean setOverlayCardStyle(String mac, String style) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_card_style", "{}"));
            String value = normalizeCardStyle(style);
            // "classic" is the default, so its entry is removed instead of stored; an absent key
            // reads as classic. commit() is used so the boolean reports whether the write
            // succeeded. Any exception, including malformed stored JSON, returns false and writes
            // nothing.
            if ("classic".equals(value)) {
                object.remove(key);
            } else {
                object.put(key, value);
            }
            return prefs.edit().putString("menu_overlay_card_style", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public void setSelectorStyle(String style) {
        String value = normalizeSelectorStyle(style);
        prefs.edit().putString("selector_style", value).apply();
        // The return values are ignored. These reads run after the new style is stored, so
        // getDialSize computes its default from the new style.
        getSelectorWidth();
        getSelectorHeight();
        getDialSize();
        // Bar and dock styles need at least horizontal orientation, and a row count above 3 is
        // reset to 1.
        if ("bar".equals(value) || "dock".equals(value)) {
            if (getRowCount() > 3) {
                setRowCount(1);
            }
            if (!isHorizontal()) {
                setOrientation("horizontal");
            }
        }
        // Rail caps depend on orientation. Horizontally, a width above 720 becomes 520 and more
        // than 3 columns become 2. Vertically, a width above 420 becomes 300 and more than 2
        // columns become 1.
        if ("rail".equals(value)) {
            if (isHorizontal()) {
                if (getSelectorWidth() > 720) {
                    setSelectorWidth(520);
                }
                if (getColumnCount() > 3) {
                    setColumnCount(2);
                }
            } else {
                if (getSelectorWidth() > 420) {
                    setSelectorWidth(300);
                }
                if (getColumnCount() > 2) {
                    setColumnCount(1);
                }
            }
        }
    }

    public String getVehicleProfileId() {
        String string = prefs.getString("vehicle_profile_id", "");
        return string != null ? string.trim() : "";
    }

    /**
     * An unbound device reads revision 0.
     */
    public long getBindingRevision(String mac) {
        return prefs.getLong("binding_revision" + deviceSuffix(mac), 0L);
    }

    SharedPreferences getPreferences() {
        return prefs;
    }

    /**
     * LAYOUTS and LAYOUT_LABELS are parallel arrays and must stay the same length and order. An
     * unknown layout gets the first label.
     */
    String getLayoutLabel(String mac) {
        String layout = getOverlayLayout(mac);
        int index = 0;
        while (true) {
            String[] layouts = DeviceRepository.LAYOUTS;
            if (index >= layouts.length) {
                return LAYOUT_LABELS[0];
            }
            if (layouts[index].equals(layout)) {
                return LAYOUT_LABELS[index];
            }
            index++;
        }
    }

    /**
     * The valid range is 280..900, and the default depends on the current selector style.
     */
    public int getDialSize() {
        return readSize("dial", defaultDialSize(getSelectorStyle()), 280, 900);
    }

    public void setDeviceAlias(String mac, String alias) {
        // A mac that normalizes to an empty key is ignored.
        if (normalizeKey(mac).length() == 0) {
            return;
        }
        String cleaned = collapseSpaces(alias);
        // Limit to 32 code points so surrogate pairs are never split
        String limited = cleaned.codePointCount(0, cleaned.length()) > 32
                ? cleaned.substring(0, cleaned.offsetByCodePoints(0, 32)) : cleaned;
        prefs.edit().putString("device_alias" + deviceSuffix(mac), limited).apply();
    }

    /**
     * Only true is stored. Disabling removes the key, so an absent key means off.
     */
    boolean setOverlayCards3d(String mac, boolean enabled) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_cards3d", "{}"));
            if (!enabled) {
                object.remove(key);
            } else {
                object.put(key, true);
            }
            return prefs.edit().putString("menu_overlay_cards3d", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For example, 50 is saved as 40 and 8 as 14.
     */
    public void setTextSize(int size) {
        saveSize("text", Math.max(14, Math.min(40, size)));
    }

    public String getVehicleTitle() {
        // Precedence is the vehicle profile title, then a non-blank stored title (trimmed), then a
        // title resolved from VIN, brand and model.
        if (hasVehicleProfile()) {
            return CarSession.findModel(getVehicleProfileId()).title;
        }
        String string = prefs.getString("vehicle_title", "");
        if (string != null && string.trim().length() > 0) {
            return string.trim();
        }
        return resolveCarModel(getVehicleVin(), getVehicleBrand(), getVehicleModel(), "");
    }

    public boolean isBluetoothAutoRecovery() {
        return prefs.getBoolean("bluetooth_auto_recovery", false);
    }

    public int getSelectorDisplayId() {
        // A negative stored id reads as 0.
        int displayId = prefs.getInt("selector_display_id", 0);
        return displayId >= 0 ? displayId : 0;
    }

    public void setKnobCycleCurrent(String mac, String value) {
        prefs.edit().putString("knob_cycle_current" + deviceSuffix(mac), value).apply();
    }

    boolean saveMenuCategoryOrder(String menuId, List<String> order) {
        // The menu id must be 1 to 80 characters from letters, digits, '.', '_' and '-'. Any other
        // id, or a null list, returns false without writing anything.
        if (menuId != null && menuId.matches("[A-Za-z0-9._-]{1,80}") && order != null) {
            JSONArray array = new JSONArray();
            // Entries are trimmed first, so " a" and "a" count as duplicates. The first occurrence
            // keeps its place, and blank entries or entries over 64 characters are dropped.
            AbstractCollection seen = new LinkedHashSet<>();
            for (String item : order) {
                if (item == null) {
                    continue;
                }
                String trimmed = item.trim();
                if (!trimmed.isEmpty() && trimmed.length() <= 64 && seen.add(trimmed)) {
                    array.put(trimmed);
                }
            }
            String key = "menu_category_order/" + menuId;
            String previous = prefs.getString(key, "[]");
            if (prefs.edit().putString(key, array.toString()).commit()) {
                return true;
            }
            // Restore the previous value when the write failed
            SharedPreferences.Editor editor = prefs.edit();
            if (previous == null) {
                editor.remove(key);
            } else {
                editor.putString(key, previous);
            }
            editor.commit();
        }
        return false;
    }

    public void setWakeGesture(String gesture) {
        String normalized = normalizeGesture(gesture);
        // Left and right are not stored as wake gestures; both collapse to "rotate". Saving also
        // marks the wake gesture as configured.
        String value = "left".equals(normalized) || "right".equals(normalized) ? "rotate" : normalized;
        prefs.edit().putString("selector_wake_gesture", value).putBoolean("selector_wake_configured", true).apply();
    }

    public String getVehicleYear() {
        return prefs.getString("vehicle_year", "");
    }

    /**
     * When no list is stored, the result is a single entry built from the flow's single action,
     * with no delay.
     */
    public List<ActionDelay> getFlowActions(String flowId) {
        return readActionDelays("flow_actions_" + flowId, Collections.singletonList(new ActionDelay(getFlowAction(flowId))));
    }

    /**
     * An unknown device never matches, even when the caller passes 0, the default stored revision.
     */
    public boolean matchesBindingRevision(String mac, long revision) {
        return hasDevice(mac) && getBindingRevision(mac) == revision;
    }

    /**
     * A missing key or malformed stored JSON both count as enabled.
     */
    boolean isListWrapEnabled(String mac) {
        try {
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_list_wrap", "{}"));
            String key = normalizeKey(mac);
            if (!object.has(key)) {
                return true;
            }
            return object.optBoolean(key, true);
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isSelectorDisplayManual() {
        SharedPreferences preferences = prefs;
        // If the manual flag was never written, the display counts as manual exactly when a
        // display id has been stored.
        return preferences.getBoolean("selector_display_manual", preferences.contains("selector_display_id"));
    }

    public void setDeviceEnabled(String mac, boolean enabled) {
        // The store is written only when the value actually changes. Each change adds one to the
        // enabled revision, so a revision captured earlier stops matching in
        // matchesDeviceRevision.
        if (hasDevice(mac) && isDeviceEnabled(mac) != enabled) {
            prefs.edit().putBoolean("device_enabled" + deviceSuffix(mac), enabled)
                    .putLong("device_enabled_revision" + deviceSuffix(mac), getDeviceEnabledRevision(mac) + 1L).apply();
        }
    }

    /**
     * Synchronized because the cursor JSON is read, changed and written back through shared cache
     * fields; without the lock two callers could each start from the same map and one update would
     * be lost. An unchanged cursor returns true without writing, and an empty or null selection
     * removes the device's entry.
     */
    synchronized boolean saveMenuCursor(String mac, String category, String selected, int level) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = loadCursorObject();
            if (selected != null && !selected.isEmpty()) {
                // Level 2 is stored as level 1, so a saved cursor never records level 2.
                if (level == 2) {
                    level = 1;
                }
                if (category == null) {
                    category = "";
                }
                JSONObject current = object.optJSONObject(key);
                if (current != null && category.equals(current.optString("category"))
                        && selected.equals(current.optString("selected")) && level == current.optInt("level", -1)) {
                    return true;
                }
                object.put(key, new JSONObject().put("category", category).put("selected", selected).put("level", level));
            } else {
                if (!object.has(key)) {
                    return true;
                }
                object.remove(key);
            }
            String json = object.toString();
            prefs.edit().putString("menu_overlay_cursor", json).apply();
            // The cache fields are updated only after the write has been queued. On any exception
            // the parsed cache is dropped instead, so the next load parses again.
            cursorJson = json;
            cursorDirty = true;
            return true;
        } catch (Exception e) {
            cursorCache = null;
            return false;
        }
    }

    /**
     * A mac with no device suffix writes the global wake gesture instead of a per-device one.
     */
    public void setWakeGestureFor(String mac, String gesture) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            setWakeGesture(gesture);
            return;
        }
        String normalized = normalizeGesture(gesture);
        String value = "left".equals(normalized) || "right".equals(normalized) ? "rotate" : normalized;
        prefs.edit().putString("selector_wake_gesture" + suffix, value).putBoolean("selector_wake_configured" + suffix, true).apply();
    }

    public String getVehicleVin() {
        return prefs.getString("vehicle_vin", "");
    }

    /**
     * An unknown or disabled device never matches, even if the revision numbers are equal.
     */
    public boolean matchesDeviceRevision(String mac, long revision) {
        return hasDevice(mac) && isDeviceEnabled(mac) && getCombinedRevision(mac) == revision;
    }

    /**
     * Defaults to true for a missing key or malformed JSON, matching setOperationHints, which
     * stores only false.
     */
    boolean isOperationHintsEnabled(String mac) {
        try {
            return new JSONObject(prefs.getString("menu_operation_hints", "{}")).optBoolean(normalizeKey(mac), true);
        } catch (Exception e) {
            return true;
        }
    }

    public int getSelectorDuration() {
        return prefs.getInt("selector_duration", 3500);
    }

    boolean saveBinding(String mac, KnobBinding binding) {
        return saveBinding(mac, binding, null, null);
    }

    boolean setOverlayDriveModel(String mac, boolean enabled) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_drive_model", "{}"));
            if (!enabled) {
                object.remove(key);
            } else {
                object.put(key, true);
            }
            return prefs.edit().putString("menu_overlay_drive_model", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The width is clamped to 160..2400 before saving.
     */
    public void setSelectorWidth(int width) {
        saveSize("w", Math.max(160, Math.min(2400, width)));
    }

    public boolean isVoiceAnnounce() {
        return prefs.getBoolean("voice_announce", true);
    }

    /**
     * Only these global device keys are removed; per-device keys with a suffix stay in place.
     */
    public void clearDevice() {
        prefs.edit().remove("mac").remove("name").remove("kind").remove("psn").remove("fw").remove("gatt_ok")
                .remove("brand").remove("icon").apply();
    }

    /**
     * The value is clamped on read as well, so a stored 10 reads as 30 and a stored 150 reads as
     * 100.
     */
    public int getOverlayAlpha() {
        return Math.max(30, Math.min(100, prefs.getInt("menu_overlay_alpha", 92)));
    }

    public boolean isSelectorEnabled() {
        return prefs.getBoolean("selector_enabled", true);
    }

    boolean saveBinding(String mac, KnobBinding binding, List<ActionSequence.Step> steps, List<String> functions) {
        return writeBinding(mac, binding, steps, functions, null);
    }

    boolean setOverlayDriveSkin(String mac, String skin) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_drive_skin", "{}"));
            String value = normalizeDriveSkin(skin);
            // "lynk08" is the default skin and is kept as an absent key rather than stored.
            if ("lynk08".equals(value)) {
                object.remove(key);
            } else {
                object.put(key, value);
            }
            return prefs.edit().putString("menu_overlay_drive_skin", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * X may be negative (-1000..1000), while Y below is limited to 0..1200.
     */
    public void setOffsetX(int x) {
        saveSize("x", Math.max(-1000, Math.min(1000, x)));
    }

    /**
     * Only the listed usages are kept; any other stored value reads as "media".
     */
    public String getVoiceAudioUsage() {
        String string = prefs.getString("voice_audio_usage", "media");
        if (!"navigation".equals(string) && !"assistant".equals(string) && !"notification".equals(string)
                && !"alarm".equals(string) && !"voice_call".equals(string) && !"accessibility".equals(string)) {
            return "media";
        }
        return string;
    }

    public String getCloudUrl() {
        return prefs.getString("cloud_url", "");
    }

    public List<String> getFlowActionNames(String flowId) {
        List<String> names = new ArrayList<>();
        for (ActionDelay delay : getFlowActions(flowId)) {
            names.add(delay.action);
        }
        return names;
    }

    int getOverlayPosition(String mac, int level, String category, String axis, int fallback) {
        return getOverlayPosition(mac, level, category, axis, fallback, getEffectiveLayout(mac));
    }

    /**
     * A per-device value falls back to the global setting when it is unset or when the mac has no
     * suffix.
     */
    public boolean isSelectorEnabledFor(String mac) {
        String suffix = deviceSuffix(mac);
        return suffix.length() == 0 ? isSelectorEnabled() : prefs.getBoolean("selector_enabled" + suffix, isSelectorEnabled());
    }

    /**
     * A gesture that does not normalize to a value is rejected before anything is written.
     */
    boolean saveGestureBinding(String mac, KnobBinding binding, List<ActionSequence.Step> steps, List<String> functions, String gesture) {
        String normalized = normalizeGesture2(gesture);
        return normalized != null && writeBinding(mac, binding, steps, functions, normalized);
    }

    boolean setOverlayLayout(String mac, String layout) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_layouts", "{}"));
            String value = normalizeLayout(layout);
            // "center" is the default layout and is kept as an absent key.
            if ("center".equals(value)) {
                object.remove(key);
            } else {
                object.put(key, value);
            }
            return prefs.edit().putString("menu_overlay_layouts", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public void setOffsetY(int y) {
        saveSize("y", Math.max(0, Math.min(1200, y)));
    }

    public String getVoiceAudioUsageLabel() {
        String usage = getVoiceAudioUsage();
        if ("navigation".equals(usage)) {
            return "\u5bfc\u822a\uff08\u5e38\u8d70\u5934\u6795\uff09";
        }
        if ("assistant".equals(usage)) {
            return "\u8bed\u97f3\u52a9\u624b";
        }
        if ("notification".equals(usage)) {
            return "\u901a\u77e5";
        }
        if ("alarm".equals(usage)) {
            return "\u95f9\u949f";
        }
        if ("voice_call".equals(usage)) {
            return "\u901a\u8bdd";
        }
        if ("accessibility".equals(usage)) {
            return "\u65e0\u969c\u788d";
        }
        return "\u5a92\u4f53\uff08\u4e3b\u97f3\u54cd\uff09";
    }

    public int getFlowArea(String flowId) {
        return prefs.getInt("flow_area_" + flowId, 0);
    }

    public boolean hasDevice(String mac) {
        return getDevice(mac) != null;
    }

    int getOverlayPosition(String mac, int level, String category, String axis, int fallback, String layout) {
        try {
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_positions", "{}"));
            JSONObject position = object.optJSONObject(positionKey(mac, level, category, layout));
            // The centre layout may still be stored under the older key format
            if (position == null && "center".equals(layout)) {
                position = object.optJSONObject(legacyPositionKey(mac, level, category));
            }
            if (position != null) {
                fallback = Ranges.clamp(position.optInt(axis, fallback), 0, 10000);
            }
        } catch (Exception e) {}
        return fallback;
    }

    /**
     * With no device suffix the result is always empty. Stored items are comma-separated, trimmed
     * and de-duplicated in first-seen order; for example, "a, b,a,," gives [a, b].
     */
    public List<String> getSelectorFunctions(String mac) {
        String suffix = deviceSuffix(mac);
        int length = suffix.length();
        String stored = "";
        if (length != 0) {
            stored = prefs.getString("selector_functions" + suffix, "");
        }
        List<String> functions = new ArrayList<>();
        if (stored.length() > 0) {
            for (String item : stored.split(",")) {
                if (item.trim().length() > 0 && !functions.contains(item.trim())) {
                    functions.add(item.trim());
                }
            }
        }
        return functions;
    }

    /**
     * Only false is stored. Enabling removes the key, which isListWrapEnabled reads as true.
     */
    boolean setListWrap(String mac, boolean enabled) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_list_wrap", "{}"));
            if (enabled) {
                object.remove(key);
            } else {
                object.put(key, false);
            }
            return prefs.edit().putString("menu_overlay_list_wrap", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * "stage" is stored as "board", and anything other than dock, showcase, board or stage becomes
     * "classic".
     */
    public void setShellStyle(String style) {
        String value = "dock";
        if (!"dock".equals(style)) {
            value = "showcase";
            if (!"showcase".equals(style)) {
                value = "board";
                if (!"board".equals(style) && !"stage".equals(style)) {
                    value = "classic";
                }
            }
        }
        prefs.edit().putString("shell_style", value).apply();
    }

    public int getVolumeGroupId() {
        return prefs.getInt("volume_group_id", -1);
    }

    public String getFlowCondition(String flowId) {
        return prefs.getString("flow_condition_" + flowId, "always");
    }

    public boolean isActiveDevice(String mac) {
        return isEnabled() && hasDevice(mac) && isDeviceEnabled(mac);
    }

    public boolean isSelectorFunctionLocked() {
        return prefs.getBoolean("selector_function_locked", false);
    }

    /**
     * Without a device suffix this does nothing; there is no global fallback write.
     */
    public void setDwellAutoLock(String mac, boolean enabled) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() > 0) {
            prefs.edit().putBoolean("dwell_auto_lock" + suffix, enabled).apply();
        }
    }

    boolean setOperationHints(String mac, boolean enabled) {
        try {
            String key = normalizeKey(mac);
            if (key.isEmpty()) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_operation_hints", "{}"));
            if (enabled) {
                object.remove(key);
            } else {
                object.put(key, false);
            }
            return prefs.edit().putString("menu_operation_hints", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public List<FlowCondition> getFlowConditions(String flowId) {
        String key = "flow_conditions_" + flowId;
        // A stored condition array takes precedence over the single-condition keys. If the array
        // fails to parse, the code drops to the single-condition path below.
        if (prefs.contains(key)) {
            try {
                return parseConditions(new JSONArray(prefs.getString(key, "[]")));
            } catch (Throwable e) {}
        }
        // Fall back to the single-condition format
        String condition = getFlowCondition(flowId);
        // "always" means the flow has no conditions, so an empty list is returned rather than one
        // "always" entry.
        if ("always".equals(condition)) {
            return new ArrayList<>();
        }
        List<FlowCondition> conditions = new ArrayList<>();
        conditions.add(new FlowCondition(condition, getFlowConditionSubject(flowId), getFlowConditionLevel(flowId),
                getFlowArea(flowId), getFlowComparator(flowId), getFlowConditionValue(flowId)));
        return conditions;
    }

    /**
     * A missing key or malformed stored JSON both count as enabled.
     */
    boolean isRememberEnabled(String mac) {
        try {
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_remember", "{}"));
            String key = normalizeKey(mac);
            if (!object.has(key)) {
                return true;
            }
            return object.optBoolean(key, true);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * A mac with no device suffix always gives an empty list.
     */
    public List<String> getRecommendChecked(String mac) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            return new ArrayList<>();
        }
        return parseList(prefs.getString("recommend_checked" + suffix, ""));
    }

    /**
     * The per-device lock falls back to the global lock when it is unset or when the mac has no
     * suffix.
     */
    public boolean isFunctionLocked(String mac) {
        String suffix = deviceSuffix(mac);
        return suffix.length() == 0 ? isSelectorFunctionLocked()
                : prefs.getBoolean("selector_function_locked" + suffix, isSelectorFunctionLocked());
    }

    /**
     * Seconds are normalized before saving, and without a device suffix nothing is written.
     */
    public void setDwellAutoLockSeconds(String mac, int seconds) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() > 0) {
            prefs.edit().putInt("dwell_auto_lock_seconds" + suffix, DwellLock.normalizeSeconds(seconds)).apply();
        }
    }

    public void setOverlayAlpha(int alpha) {
        prefs.edit().putInt("menu_overlay_alpha", Math.max(30, Math.min(100, alpha))).apply();
    }

    public void setStageBackdrop(String backdrop) {
        prefs.edit().putString("stage_backdrop", StageBackdrop.normalize(backdrop)).apply();
    }

    DeviceRepository(SharedPreferences preferences) {
        context = null;
        prefs = preferences;
        // The flag is true only when the store held no entries at all. This constructor leaves
        // context null.
        migrateDefaults(preferences.getAll().isEmpty());
    }

    public static final class DeviceInfo {
        public String mac;
        public String name;
        public String kind;
        public String firmware;
        public String brand;
        public String deviceId;

        /**
         * The mac is normalized, a null or empty kind becomes "knob", and an empty brand is
         * derived from the trimmed name and kind. deviceId is derived from the normalized mac.
         */
        public DeviceInfo(String mac, String name, String kind, String firmware, String brand) {
            this.mac = DeviceRepository.normalizeKey(mac);
            this.name = name == null ? "" : name.trim();
            this.kind = kind == null || kind.length() == 0 ? "knob" : kind;
            this.firmware = firmware != null ? firmware.trim() : "";
            this.brand = brand == null || brand.length() == 0 ? DeviceRepository.defaultLabel(this.name, this.kind) : brand;
            this.deviceId = DeviceRepository.toBleName(this.mac);
        }
    }

    public static final class FlowRule {
        public boolean enabled = true;
        public boolean repeat = false;
        public String mode = "all";
        public long durationMs = 0L;
        public String extraA;
        public String extraB;
        public String trigger;
        public String target;
        public String value;
        public String note;
        public String label;

        public FlowRule(String trigger, String label, String target) {
            this(trigger, label, target, "", "");
        }

        /**
         * Any mode other than "first" becomes "all". Duration is clamped to 0..3600000 ms, so
         * 5000000 becomes 3600000.
         */
        public void configure(boolean enabled, String mode, long durationMs) {
            this.enabled = enabled;
            this.mode = !"first".equals(mode) ? "all" : "first";
            this.durationMs = Math.max(0L, Math.min(3600000L, durationMs));
        }

        public FlowRule(String trigger, String label, String target, String value) {
            this(trigger, label, target, value, "");
        }

        /**
         * The value is trimmed and upper-cased. A blank label is replaced by the action label of
         * the normalized target.
         */
        public FlowRule(String trigger, String label, String target, String value, String note) {
            String cleanLabel = "";
            this.extraA = "";
            this.extraB = "";
            this.trigger = trigger == null ? "" : trigger.trim();
            this.target = DeviceRepository.normalizeGesture(target);
            this.value = value == null ? "" : value.trim().toUpperCase();
            this.note = note == null ? "" : note.trim();
            if (label != null) {
                cleanLabel = label.trim();
            }
            this.label = cleanLabel.length() == 0 ? DeviceRepository.getActionLabel(this.target) : cleanLabel;
        }
    }

    public static final class ActionDelay {
        public String action;
        public long delayMs;

        public ActionDelay(String action) {
            this(action, 0L);
        }

        /**
         * The delay is clamped to 0..60000 ms; for example, -5 becomes 0 and 90000 becomes 60000.
         */
        public ActionDelay(String action, long delayMs) {
            this.action = DeviceRepository.normalizeModel(action);
            this.delayMs = Math.max(0L, Math.min(60000L, delayMs));
        }
    }

    public static final class FlowCondition {
        public String condition;
        public String subject;
        public int minLevel;
        public int maxLevel;
        public String comparator;
        public String value;
        public String category;

        public FlowCondition(String condition) {
            this(condition, "", 0, 0, "eq", "");
        }

        /**
         * Negative levels are raised to 0. The category is empty unless the four-argument
         * constructor sets it.
         */
        public FlowCondition(String condition, String subject, int minLevel, int maxLevel,
                             String comparator, String value) {
            this.condition = DeviceRepository.normalizeCondition(condition);
            this.subject = subject == null ? "" : subject.trim();
            this.minLevel = Math.max(0, minLevel);
            this.maxLevel = Math.max(0, maxLevel);
            this.comparator = DeviceRepository.normalizeComparison(comparator);
            this.value = value == null ? "" : value.trim();
            this.category = "";
        }

        public FlowCondition(String condition, String category, String comparator, String value) {
            this(condition, "", 0, 0, comparator, value);
            this.category = category == null ? "" : category.trim();
        }
    }
}
