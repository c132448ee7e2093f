package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceRepository {
    public static final String BAR_LAYOUT = "bar";
    public static final String SURCAM_MARK_KEY = "SURCAM_MARK";
    public static final String dockStyle = "dock";
    public static final String FAN_UP_KEY = "HVAC_FAN_UP";
    public static final String showcaseStyle = "showcase";
    public static final String MIDAUTUMN_CARD_STYLE = "midautumn_card";
    public static final String STAGE_LAYOUT = "stage";
    public static final String NATIONAL_CARD_STYLE = "national_card";
    public static final String HVAC_POWER_KEY = "HVAC_POWER";
    public static final String STAGE_FIT_SIZE_KEY = "stage_fit_size";
    public static final String DUSK_GOLD_STYLE = "dusk_gold";
    public static final String DRIVE_MODE_KEY = "DRIVE_MODE";
    public static final String STAGE_FIT_GAP_KEY = "stage_fit_gap";
    public static final String CREAM_SUN_STYLE = "cream_sun";
    public static final String HAZARD_KEY = "HAZARD";
    public static final String STAGE_FIT_FONT_KEY = "stage_fit_font";
    public static final String GLACIER_REALM_STYLE = "glacier_realm";
    public static final String FOG_KEY = "FOG";
    public static final String BREATH_MODE = "breath";
    public static final String CHAMPAGNE_STYLE = "champagne";
    public static final String FOG_STROBE_KEY = "FOG_STROBE";
    public static final String DUAL_MODE = "dual";
    public static final String MOCHA_LEATHER_STYLE = "mocha_leather";
    public static final String TOAST_KEY = "TOAST";
    public static final String SOLID_MODE = "solid";
    public static final String PEACH_CORAL_STYLE = "peach_coral";
    public static final String LIGHT_STYLE = "light";
    public static final String SELECTOR_KEY = "SELECTOR";
    public static final String CENTER_LAYOUT = "center";
    public static final String GRAPHITE_BIZ_STYLE = "graphite_biz";
    public static final String DARK_STYLE = "dark";
    public static final String FUNCTION_PREFIX = "fn:";
    public static final String SIDE_POSITION = "side";
    public static final String FLYME_KIND = "flyme";
    public static final String VAR_PREFIX = "var:";
    public static final String BOTTOM_POSITION = "bottom";
    public static final String SAKURA_BLOOM_STYLE = "sakura_bloom";
    public static final String ALWAYS_MODE = "always";
    public static final String CORNER_LAYOUT = "corner";
    public static final String NEBULA_SPACE_STYLE = "nebula_space";
    public static final String FOCUS_LAYOUT = "focus";
    public static final String PROPERTY_KEY = "property";
    public static final String CARDS_LAYOUT = "cards";
    public static final String FLAT_STYLE = "flat";
    public static final String KNOB_KIND = "knob";
    public static final String CLICK_GESTURE = "click";
    public static final String LYNK_BRAND = "lynk";
    public static final String SYSTEM_TOAST_STYLE = "system_toast";
    public static final String LIGHT_MODE = "light";
    public static final String NAVIGATION = "navigation";
    public static final String DARK_MODE = "dark";
    public static final String BRAND_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String NONE_KEY = "NONE";
    public static final String VOLUME_UP_KEY = "VOLUME_UP";
    public static final String nationalLynkZ20 = "national_lynk_z20";
    public static final String[] FOCUS_STYLE_IDS = {"focus", "bar", "dock", "rail", "hud", "arc", "ring"};
    public static final String[] WEIGHT_STYLES = {"slim", "standard", "bold"};
    /**
     * THEME_LABELS follows this order one to one.
     */
    public static final String[] THEME_IDS = {"light", "dark", "flyme", "auto"};
    public static final String[] THEME_LABELS = {"\u6d45\u8272\u5361\u7247", "\u6df1\u8272\u70df\u73bb", "Flyme \u84dd\u5e95",
            "\u8ddf\u968f\u663c\u591c"};
    private static final String MAC = "mac";
    private static final String NAME = "name";
    private static final String KIND = "kind";
    private static final String BRAND = "brand";
    private static final String PSN = "psn";
    private static final String FW = "fw";
    private static final String SCENE_LIST = "scene_list";
    private static final String ICON = "icon";
    private static final String LONG_PRESS_ON_DOWN = "long_press_on_down";
    private static final String SELECTOR_ACTIVE_FUNCTION = "selector_active_function";
    private static final String KIND_STICKER = "sticker";
    private static final String MI_BRAND = "mi";
    private static final String THEME = "theme";
    private static final String DEVICE_ENABLED = "device_enabled";
    private static final String DOUBLE_GESTURE = "double";
    private static final String LONG_GESTURE = "long";
    private static final String LEFT_GESTURE = "left";
    private static final String RIGHT_GESTURE = "right";
    private static final String AUTO_DISCONNECT = "gatt_auto_disconnect";
    private static final String GATT_ENHANCE = "gatt_enhance";
    private static final String GATT_OK = "gatt_ok";
    private static final String KNOB_NAV = "knob_nav";
    private static final String KNOB_NAV_REVISION = "knob_nav_revision";
    /**
     * The card order key ends with a slash, and the car session key is appended after it.
     */
    private static final String DEVICE_ORDER_PREFIX = "device_card_order/";
    private static final String BINDING_REVISION = "binding_revision";
    private static final String DEVICE_ENABLED_REVISION = "device_enabled_revision";
    private static final String COLUMNS = "cols";
    private static final String DISPLAY_ID = "selector_display_id";
    private static final String DISPLAY_MANUAL = "selector_display_manual";
    private static final String OFFSET_X = "x";
    private static final String BASE_WIDTH = "w";
    private static final String TEXT_SIZE = "text";
    private static final String CARD_ALPHA = "alpha";
    private static final String MAP_CLICK = "map_click";
    private static final String MAP_DOUBLE = "map_double";
    private static final String MAP_LONG = "map_long";
    private static final String MAP_LEFT = "map_left";
    private static final String MAP_RIGHT = "map_right";
    private static final String MAP_STICKER = "map_sticker";
    private static final String SELECTOR_ENABLED = "selector_enabled";
    private static final String SELECTOR_WAKE_GESTURE = "selector_wake_gesture";
    private static final String SELECTOR_WAKE_CONFIGURED = "selector_wake_configured";
    private static final String OPERATION_FEEDBACK = "operation_feedback_v1";
    private static final String SELECTOR_AUTO_CONFIRM = "selector_auto_confirm";
    private static final String DIAL_SIZE = "dial";
    private static final String SELECTOR_DURATION = "selector_duration";
    private static final String CHIP_THEME = "selector_chip_theme";
    private static final String LAST_SCREEN_OFF_AT = "last_screen_off_at";
    private static final String MENU_BOOTSTRAP_ALLOWED = "menu_bootstrap_allowed";
    private static final String OPERATION_TOAST_ENABLED = "operation_toast_enabled";
    private static final String OPERATION_DISPLAY_MODE = "operation_display_mode";
    private static final String LIGHT_COLOR1 = "light_color1";
    private static final String LIGHT_COLOR2 = "light_color2";
    private static final String LIGHT_BRIGHTNESS = "light_brightness";
    private static final String JILISTEN_AUTO_RESUME = "jilisten_auto_resume:";
    private static final String STAGE_ICON_PLAN = "stage_plan_icons";
    private static final String MENU_OVERLAY_STYLE_ADJUST = "menu_overlay_adjust_style";
    private static final String MENU_OVERLAY_DAYNIGHT = "menu_overlay_adjust_daynight";
    private static final String STAGE_BACKDROP = "stage_backdrop";
    private static final String MENU_OVERLAY_ADJUST = "menu_overlay_adjust";
    private final Context context;
    private final SharedPreferences prefs;

    public static final class DeviceInfo {
        public String mac;
        public String name;
        public String kind;
        public String firmware;
        public String brand;
        public String deviceId;

        public DeviceInfo(String mac, String name, String kind, String firmware, String brand) {
            // The fields are normalized before deriveBrand and toBleName run, so both see the
            // trimmed name, the defaulted kind and the normalized address.
            this.mac = normalizeKey(mac);
            this.name = name == null ? "" : name.trim();
            this.kind = kind == null || kind.length() == 0 ? "knob" : kind;
            this.firmware = firmware == null ? "" : firmware.trim();
            // A brand that is null or empty is derived, never stored as empty.
            this.brand = brand == null || brand.length() == 0 ? DeviceRepository.deriveBrand(this.name, this.kind) : brand;
            this.deviceId = DeviceRepository.toBleName(this.mac);
        }
    }

    /**
     * An empty suffix writes the global flag instead of a device key. The other per-device setters
     * below follow the same pattern.
     */
    public void setAutoDisconnect(String mac, boolean enabled) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            setGlobalAutoDisconnect(enabled);
        } else {
            prefs.edit().putBoolean(AUTO_DISCONNECT + suffix, enabled).apply();
        }
    }

    public void setSceneEnabled(String id, boolean enabled) {
        List<DeviceEntry> scenes = loadScenes();
        for (DeviceEntry scene : scenes) {
            if (scene.id.equals(id)) scene.enabled = enabled;
        }
        saveSceneList(scenes);
    }

    public String getStageBackdrop() {
        return DrawableFactory.normalizeBackdrop(prefs.getString(STAGE_BACKDROP, "blur"));
    }

    /**
     * An address with no device suffix reads the global flag. Otherwise the per-device key is
     * read, with the global flag as its default.
     */
    public boolean isAutoDisconnect(String mac) {
        String suffix = deviceSuffix(mac);
        return suffix.length() == 0 ? isGattAutoDisconnect() : prefs.getBoolean(AUTO_DISCONNECT + suffix, isGattAutoDisconnect());
    }

    public String getLightMode() {
        String mode = prefs.getString("light_mode", SOLID_MODE);
        // An unknown stored mode reads as solid. setLightMode applies the same rule when writing.
        if (!BREATH_MODE.equals(mode) && !DUAL_MODE.equals(mode) && !SOLID_MODE.equals(mode)) {
            return SOLID_MODE;
        }
        return mode;
    }

    public String getLayoutPreset() {
        String selector = getSelectorStyle();
        for (int index = 0; index < FOCUS_STYLE_IDS.length; index++) {
            // FOCUS_STYLE_LABELS is indexed in step with FOCUS_STYLE_IDS, so both arrays must keep
            // the same order. An unknown style gets the first label.
            if (FOCUS_STYLE_IDS[index].equals(selector)) return FOCUS_STYLE_LABELS[index];
        }
        return FOCUS_STYLE_LABELS[0];
    }

    public void setGlobalAutoDisconnect(boolean enabled) {
        prefs.edit().putBoolean(AUTO_DISCONNECT, enabled).apply();
    }

    public void setSceneFunction(String id, String functionId) {
        List<DeviceEntry> scenes = loadScenes();
        String value = functionId == null ? "" : functionId.trim();
        for (DeviceEntry scene : scenes) {
            // Only the first matching scene gets the function. setSceneEnabled and setRestoreScene
            // change every scene with the id.
            if (scene.id.equals(id)) {
                scene.functionId = value;
                break;
            }
        }
        saveSceneList(scenes);
    }

    public String getStageCardStyle() {
        String value = prefs.getString("stage_card_style", "classic");
        // Only soft and glass are kept. Anything else reads as classic.
        return "soft".equals(value) || "glass".equals(value) ? value : "classic";
    }

    public boolean isGattEnhance() {
        return prefs.getBoolean(GATT_ENHANCE, false);
    }

    public int getKnobLevel(String mac) {
        String key = normalizeKey(mac);
        DeviceInfo profile = findProfile(key);
        // A device without a profile takes the stored current kind only when it is the current
        // device. Any other unknown device gets an empty kind, which yields level 0.
        String kind = profile == null && key.equals(getCurrentMac()) ? getKind() : profile == null ? "" : profile.kind;
        // Only knob and sticker kinds have levels. Every other kind returns 0.
        return (KNOB_KIND.equals(kind) || KIND_STICKER.equals(kind)) ? KnobCatalog.levelCount(getDeviceNameOf(key)) : 0;
    }

    public void saveDevice(String mac, String name, String kind, String firmware) {
        // The brand is always derived from name and kind here. saveDeviceRecord takes an explicit
        // brand.
        saveDeviceRecord(mac, name, kind, firmware, deriveBrand(name, kind));
    }

    public int getTextSize() {
        return loadClampedInt(TEXT_SIZE, 20, 14, 40);
    }

    public void setGattEnhance(String mac, boolean enabled) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            setGlobalGattEnhance(enabled);
        } else {
            prefs.edit().putBoolean(GATT_ENHANCE + suffix, enabled).apply();
        }
    }

    public void setRestoreScene(String id, String restoreSceneId) {
        List<DeviceEntry> scenes = loadScenes();
        for (DeviceEntry scene : scenes) {
            if (scene.id.equals(id)) {
                scene.restoreSceneId = restoreSceneId == null ? "" : restoreSceneId;
            }
        }
        saveSceneList(scenes);
    }

    public boolean isDockStage() {
        return dockStyle.equals(getShellStyle());
    }

    public void bumpBindingRevision(String mac) {
        String key = normalizeKey(mac);
        // Unknown devices are ignored, so no revision key is written for them.
        if (!hasDevice(key)) return;
        // The revision is raised before the caches are invalidated and the selector is unlocked.
        // The default entry is re-applied only when this device is the current one.
        prefs.edit().putLong(BINDING_REVISION + deviceSuffix(key), getBindingRevision(key) + 1L).apply();
        invalidateDeviceCaches(key);
        setSelectorFunctionLocked(key, false);
        if (key.equals(getCurrentMac())) {
            applyDefaultEntry();
        }
    }

    public boolean isGattEnhanced(String mac) {
        // Simulated ids are never enhanced, whatever is stored.
        if (ModelCodeChecker.isSimulatedId(mac)) return false;
        String suffix = deviceSuffix(mac);
        return suffix.length() == 0
                ? isGattEnhance() : prefs.getBoolean(GATT_ENHANCE + suffix, isGattEnhance());
    }

    boolean isLongPressOnDown(String mac) {
        // The stored flag only counts for navigable knobs. For any other device this returns
        // false.
        return isKnobNavigable(mac) && prefs.getBoolean(LONG_PRESS_ON_DOWN + deviceSuffix(mac), false);
    }

    public void saveDeviceRecord(String mac, String name, String kind, String firmware, String brand) {
        String normalized = normalizeKey(mac);
        // An address that normalizes to empty is ignored entirely.
        if (normalized.length() == 0) return;
        // Switching to a different address clears the stored current-device info before the new
        // record is written.
        if (!normalized.equals(getCurrentMac())) {
            clearDeviceInfo();
        }
        // kind is stored as given and may be null. A null brand is stored as the lynk brand.
        prefs.edit()
                .putString(MAC, normalized)
                .putString(NAME, name == null ? "" : name)
                .putString(KIND, kind)
                .putString(FW, firmware == null ? "" : firmware)
                .putString(BRAND, brand == null ? LYNK_BRAND : brand)
                .apply();
        saveDeviceProfile(normalized, name, kind, firmware, brand);
    }

    public int getGridSpan() {
        return getSizeFor(-1);
    }

    public void setGlobalGattEnhance(boolean enabled) {
        prefs.edit().putBoolean(GATT_ENHANCE, enabled).apply();
    }

    public void setSelectorActiveFunction(String functionName) {
        prefs.edit().putString(SELECTOR_ACTIVE_FUNCTION, functionName == null ? "" : functionName.trim()).apply();
    }

    public void deleteScene(String id) {
        List<DeviceEntry> scenes = loadScenes();
        // The loop walks backwards so that removing one entry does not skip the next. Every scene
        // with this id is removed, not just the first.
        for (int index = scenes.size() - 1; index >= 0; index--) {
            if (scenes.get(index).id.equals(id)) {
                scenes.remove(index);
            }
        }
        saveSceneList(scenes);
        SharedPreferences.Editor editor = prefs.edit();
        String[] prefixes = {"flow_condition_", "flow_conditions_", "flow_else_", "flow_actions_", "flow_else_actions_",
                "flow_selector_item_", "flow_property_", "flow_area_", "flow_operator_", "flow_value_", "flow_order_"};
        // The bound must match the length of prefixes. A new flow prefix needs this count raised,
        // or its entries are left behind after a delete.
        for (int index = 0; index < 11; index++) {
            editor.remove(prefixes[index] + id);
        }
        editor.apply();
    }

    public boolean isGattOk() {
        return prefs.getBoolean(GATT_OK, false);
    }

    public String getMapClickAction() {
        return normalizeAction(prefs.getString(MAP_CLICK, SELECTOR_KEY));
    }

    void saveDeviceOrder(List<String> order) throws IOException {
        // Comparing against a HashSet rejects duplicate addresses. Null or empty entries are
        // rejected as well, so a stale or corrupted order is never stored.
        if (order.size() != new HashSet<>(order).size() || order.contains(null) || order.contains("")) {
            throw new IOException("设备列表已变化，请重新排序");
        }
        JSONArray array = new JSONArray();
        for (String mac : order) {
            array.put(mac);
        }
        // commit is used instead of apply so that a failed write is reported to the caller as an
        // IOException. The order is stored per car session key.
        if (!prefs.edit().putString(
                DEVICE_ORDER_PREFIX + CarSession.getCurrent().key,
                array.toString()
        ).commit()) {
            throw new IOException("排序未能保存，请重试");
        }
    }

    public int getSizeFor(int selectedIndex) {
        return computeSize(selectedIndex, getCols());
    }

    public void setGattOk(boolean ok) {
        prefs.edit().putBoolean(GATT_OK, ok).apply();
    }

    public void setSelectorActiveFunctionFor(String mac, String functionName) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            setSelectorActiveFunction(functionName);
        } else {
            prefs.edit().putString(SELECTOR_ACTIVE_FUNCTION + suffix, functionName == null ? "" : functionName.trim()).apply();
        }
    }

    public int getAdjustLevel(String key) {
        // Keys that are not stage-fit keys always report 2. Stored values outside 0..4 also fall
        // back to 2.
        if (!isStageFitKey(key)) {
            return 2;
        }
        int level = prefs.getInt(key, 2);
        return level >= 0 && level <= 4 ? level : 2;
    }

    public String getDisplayName(String mac) {
        String alias = getDeviceAlias(mac);
        DeviceInfo profile = findProfile(mac);
        // For a mi kind whose alias is a known model, the catalog model name wins over the alias
        // itself.
        if (profile != null && MI_BRAND.equals(profile.kind) && ModelCatalog.isKnownModel(alias)) {
            return ModelCatalog.getModelName(resolveBrand(mac));
        }
        if (alias.length() > 0) return alias;
        // With no alias and no profile, the normalized address is shown.
        return profile == null ? normalizeKey(mac) : getDeviceName(profile.kind, profile.brand, profile.name);
    }

    public String getKeyGesture(int keyCode, boolean sticker) {
        // A sticker always maps to the sticker gesture, whatever the key code.
        if (sticker) {
            return KIND_STICKER;
        }
        switch (keyCode) {
            case 49:
                return CLICK_GESTURE;
            case 50:
                return DOUBLE_GESTURE;
            case 52:
                return LONG_GESTURE;
            case 53:
                return RIGHT_GESTURE;
            case 54:
                return LEFT_GESTURE;
            // Key codes other than 49, 50, 52, 53 and 54 have no gesture and return null.
            default:
                return null;
        }
    }

    public String getMapDoubleAction() {
        return normalizeAction(prefs.getString(MAP_DOUBLE, "NEXT"));
    }

    boolean saveOperationFeedback(String json) {
        return prefs.edit().putString(OPERATION_FEEDBACK, json).commit();
    }

    /**
     * Picks the selector width. itemCount is a selected index from getSizeFor, or -1 from
     * getGridSpan; -1 skips the fit-to-items step. rows receives getCols().
     */
    public int computeSize(int itemCount, int rows) {
        String style = getSelectorStyle();
        if ("rail".equals(style)) {
            // The rail style ignores columns and cell width. Its width is the rail width clamped
            // to 360..1000.
            return Math.max(360, Math.min(1000, getRailWidth()));
        }
        int cellWidth = getCellWidth();
        int columns = Math.max(1, getMaxColumns());
        if (BAR_LAYOUT.equals(style) || dockStyle.equals(style)) {
            if (itemCount > 0 && isFitToItems()) {
                int rowCount = Math.max(1, rows);
                // This is ceiling division. For example, 7 items over 2 rows gives (7 + 1) / 2 = 4
                // columns, and the next line caps that at 3 for bar and dock.
                columns = Math.min(columns, Math.max(1, (itemCount + rowCount - 1) / rowCount));
            }
            columns = Math.min(columns, 3);
        }
        // Minimum size grows with the text size; a single column gets more room.
        int minimum = Math.max(0, getTextSize() - 18) * 4;
        // With text size 20 the base is (20 - 18) * 4 = 8, giving 160 for one column and 8 / 2 +
        // 128 = 132 for more. Text sizes at or below 18 give a base of 0, so the results are 152
        // and 128.
        if (columns <= 1) {
            minimum += 152;
        } else {
            minimum = minimum / 2 + 128;
        }
        return Math.max(minimum, cellWidth * columns);
    }

    public void setCurrentDeviceIcon(String icon) {
        setDeviceIcon(getCurrentMac(), icon);
    }

    public void setAlpha(int value) {
        // Alpha is clamped to 0..100.
        putScopedInt(CARD_ALPHA, Math.max(0, Math.min(100, value)));
    }

    public String getStageIconPlan() {
        return PlanIcons.normalizeStyle(prefs.getString(STAGE_ICON_PLAN, "glaze"));
    }

    public boolean isDeviceEnabled(String mac) {
        return prefs.getBoolean(DEVICE_ENABLED + deviceSuffix(mac), true);
    }

    public String getBrand() {
        return prefs.getString(BRAND, LYNK_BRAND);
    }

    public String getMapLeftAction() {
        return normalizeAction(prefs.getString(MAP_LEFT, "VOLUME_DOWN"));
    }

    public void setDeviceIcon(String mac, String icon) {
        // Addresses that normalize to empty are ignored.
        if (normalizeKey(mac).length() == 0) return;
        prefs.edit().putString("device_icon" + deviceSuffix(mac), normalizeBrand(icon)).apply();
    }

    /**
     * Unlike the setters above, there is no global fallback here; an empty suffix writes nothing.
     */
    public void setSelectorAutoConfirm(String mac, boolean enabled) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) return;
        prefs.edit().putBoolean(SELECTOR_AUTO_CONFIRM + suffix, enabled).apply();
    }

    public boolean isNotClassic() {
        return !"classic".equals(getShellStyle());
    }

    public long getDeviceEnabledRevision(String mac) {
        return prefs.getLong(DEVICE_ENABLED_REVISION + deviceSuffix(mac), 0L);
    }

    public String getFirmware() {
        return prefs.getString(FW, "");
    }

    public String getMapLongAction() {
        return normalizeAction(prefs.getString(MAP_LONG, "MUTE"));
    }

    void setJilistenAutoResume(boolean enabled) {
        // The key carries the vehicle profile id, so each vehicle keeps its own flag.
        prefs.edit().putBoolean(JILISTEN_AUTO_RESUME + getVehicleProfileId(), enabled).apply();
    }

    public void setChipTheme(String theme) {
        prefs.edit().putString(CHIP_THEME, normalizeChipTheme(theme)).apply();
    }

    public boolean isShowcaseStage() {
        return showcaseStyle.equals(getShellStyle());
    }

    public String getBleName(String mac) {
        return toBleName(mac);
    }

    public String getCurrentDeviceIcon() {
        return getDeviceIcon(getCurrentMac());
    }

    public String getMapRightAction() {
        return normalizeAction(prefs.getString(MAP_RIGHT, VOLUME_UP_KEY));
    }

    public DeviceEntry findScene(String id) {
        String key = id == null ? "" : id;
        for (DeviceEntry scene : loadScenes()) if (key.equals(scene.id)) return scene;
        return null;
    }

    public void setKnobNav(String mac, ButtonSpec action) {
        String suffix = deviceSuffix(mac);
        // The device must be known. action must not be null, because its JSON is written directly.
        if (!hasDevice(mac)) return;
        // The JSON and its revision counter go in one edit, so a change listener sees both
        // together.
        prefs.edit()
                .putString(KNOB_NAV + suffix, action.toJson())
                .putLong(KNOB_NAV_REVISION + suffix, prefs.getLong(KNOB_NAV_REVISION + suffix, 0L) + 1L)
                .apply();
        setSelectorFunctionLocked(mac, false);
    }

    public void setColumns(int value) {
        // The rail style allows 1..3 columns; all other styles allow 1..12.
        putScopedInt(COLUMNS, Math.max(1, Math.min("rail".equals(getSelectorStyle()) ? 3 : 12, value)));
    }

    public String getDeviceIcon(String mac) {
        String icon = prefs.getString("device_icon" + deviceSuffix(mac), null);
        // A device without its own icon falls back to the shared icon key only when it is the
        // current device.
        if (icon == null && normalizeKey(mac).equals(getCurrentMac())) {
            icon = prefs.getString(ICON, "auto");
        }
        return normalizeBrand(icon);
    }

    public String getMapStickerAction() {
        return normalizeAction(prefs.getString(MAP_STICKER, "PLAY_PAUSE"));
    }

    void setPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener, boolean register) {
        if (register) {
            prefs.registerOnSharedPreferenceChangeListener(listener);
        } else {
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    public String getSelectorWakeGesture() {
        return prefs.getString(SELECTOR_WAKE_GESTURE, CLICK_GESTURE);
    }

    public void setBatteryLevel(int level) {
        prefs.edit().putInt("battery", level).apply();
    }

    public void setDialSize(int size) {
        // Dial size is clamped to 280..900.
        putScopedInt(DIAL_SIZE, Math.max(280, Math.min(900, size)));
    }

    DeviceOperation getDeviceOperation(String mac) {
        return new DeviceOperation(prefs.getString("device_operation" + deviceSuffix(mac), "{}"));
    }

    public String getKind() {
        return prefs.getString(KIND, KNOB_KIND);
    }

    public String getOperationDisplayMode() {
        return normalizeDisplayMode(prefs.getString(OPERATION_DISPLAY_MODE, "toast"));
    }

    public List<DeviceEntry> loadScenes() {
        List<DeviceEntry> scenes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(SCENE_LIST, "[]"));
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object != null) {
                    DeviceEntry scene = new DeviceEntry(object.optString("id", ""), object.optString("name", ""),
                            object.optString("trigger", "click"), object.optString("deviceMac", ""),
                            object.optString("functionId", ""));
                    scene.vehicleId = object.optString("vehicleId", "");
                    scene.restoreSceneId = object.optString("restoreSceneId", "");
                    scene.setFlowOptions(object.optBoolean("enabled", true), object.optString("branchMode", "all"),
                            object.optLong("cooldownMs", 0L));
                    scene.draft = object.optBoolean("draft", false);
                    // Scenes with an empty id are dropped. Entries that are not objects are
                    // skipped.
                    if (scene.id.length() > 0) {
                        scenes.add(scene);
                    }
                }
            }
        } catch (Throwable ignored) {
            // A damaged list keeps the scenes read so far.
        }
        return scenes;
    }

    public String getWakeGesture(String mac) {
        String suffix = deviceSuffix(mac);
        return suffix.length() == 0
                ? getSelectorWakeGesture()
                : prefs.getString(SELECTOR_WAKE_GESTURE + suffix, getSelectorWakeGesture());
    }

    public void setLastScreenOffAt(long time) {
        // Negative times are stored as 0.
        prefs.edit().putLong(LAST_SCREEN_OFF_AT, Math.max(0L, time)).apply();
    }

    public void setSelectorDisplayId(int displayId) {
        // Negative ids are stored as 0. The manual flag is set so that this choice is recorded as
        // manual.
        displayId = displayId < 0 ? 0 : displayId;
        prefs.edit().putInt(DISPLAY_ID, displayId).putBoolean(DISPLAY_MANUAL, true).apply();
    }

    public DeviceInfo findProfile(String mac) {
        String key = normalizeKey(mac);
        for (DeviceInfo profile : loadProfiles()) {
            if (profile.mac.equals(key)) return profile;
        }
        return null;
    }

    public String getCurrentMac() {
        return prefs.getString(MAC, "");
    }

    boolean isMenuOverlayAdjusted(String mac) {
        try {
            // This is a JSON object keyed by normalized address. Text that cannot be parsed reads
            // as not adjusted.
            return new JSONObject(prefs.getString(MENU_OVERLAY_ADJUST, "{}"))
                    .optBoolean(normalizeKey(mac), false);
        } catch (Exception ignored) {
            return false;
        }
    }

    public List<DeviceEntry> findScenesWith(String functionId, String fallback, String deviceMac) {
        return filterFunctionsWithFallback(loadScenes(), functionId, fallback, deviceMac);
    }

    public boolean isSelectorWakeConfigured() {
        return prefs.getBoolean(SELECTOR_WAKE_CONFIGURED, false);
    }

    public void setLightBrightness(int brightness) {
        // Brightness is clamped to 15..100.
        prefs.edit().putInt(LIGHT_BRIGHTNESS, Math.max(15, Math.min(100, brightness))).apply();
    }

    /**
     * This clears the manual flag, so the id is recorded as chosen automatically. The commit
     * result tells the caller whether it was written.
     */
    boolean setSelectorDisplayIdAuto(int displayId) {
        int value = displayId < 0 ? 0 : displayId;
        return prefs.edit().putInt(DISPLAY_ID, value).putBoolean(DISPLAY_MANUAL, false).commit();
    }

    public boolean isKnobNavigable(String mac) {
        DeviceInfo profile = findProfile(mac);
        // Every condition must hold: a profile exists, the id is not simulated, the address is not
        // the one fixed address, the kind is knob and the name is a known knob model.
        return profile != null && !ModelCodeChecker.isSimulatedId(mac) && !"02:45:56:43:43:01".equals(normalizeKey(mac))
                && KNOB_KIND.equals(profile.kind) && KnobCatalog.isKnobModel(profile.name);
    }

    public List<DeviceInfo> loadProfiles() {
        // Migration runs before the list is read.
        ensureProfilesMigrated();
        List<DeviceInfo> profiles = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("device_profiles", "[]"));
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object != null) {
                    // Profiles whose address normalizes to empty are dropped. The other fields
                    // fall back to the same defaults that DeviceInfo applies.
                    String mac = normalizeKey(object.optString("mac", ""));
                    if (mac.length() != 0) {
                        profiles.add(new DeviceInfo(mac, object.optString("name", ""), object.optString("kind", "knob"),
                                object.optString("fw", ""), object.optString("brand", "")));
                    }
                }
            }
        } catch (Throwable ignored) {
            // A damaged list keeps the profiles read so far.
        }
        return profiles;
    }

    public String getCurrentDeviceName() {
        return prefs.getString(NAME, "");
    }

    String getDaynightMode(String mac) {
        try {
            String style = new JSONObject(prefs.getString(MENU_OVERLAY_DAYNIGHT, "{}")).optString(normalizeKey(mac), "");
            // Only auto, light and dark are passed through. Anything else, including a parse
            // failure, gives an empty string.
            return "auto".equals(style) || "light".equals(style) || "dark".equals(style) ? style : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    public String getOperationDisplayLabel() {
        String mode = getOperationDisplayMode();
        // Any mode other than control or system_toast gets the third label.
        return "control".equals(mode) ? "\u8c03\u8282\u6761"
                : SYSTEM_TOAST_STYLE.equals(mode) ? "\u7cfb\u7edf Toast" : "\u53ef\u5b9a\u4f4d\u6587\u5b57\u63d0\u793a";
    }

    public boolean isSelectorWakeConfiguredFor(String mac) {
        String suffix = deviceSuffix(mac);
        return suffix.length() == 0
                ? isSelectorWakeConfigured()
                : prefs.getBoolean(SELECTOR_WAKE_CONFIGURED + suffix, isSelectorWakeConfigured());
    }

    public void setLightColor1(int color) {
        prefs.edit().putInt(LIGHT_COLOR1, color).apply();
    }

    public void setSelectorDuration(int duration) {
        // Duration is clamped to 1000..15000.
        prefs.edit().putInt(SELECTOR_DURATION, Math.max(1000, Math.min(15000, duration))).apply();
    }

    public String getTemporaryMenuWake(String mac) {
        String wake = normalizeMenuWake(prefs.getString("temporary_menu_wake" + deviceSuffix(mac), ""));
        // normalizeMenuWake may return null, which is reported as an empty string.
        return wake != null ? wake : "";
    }

    public String getPsn() {
        return prefs.getString(PSN, "");
    }

    String getMenuOverlayStyle(String mac) {
        try {
            // Devices without an entry, and text that cannot be parsed, both get night_pro.
            return normalizeSkin(new JSONObject(prefs.getString(MENU_OVERLAY_STYLE_ADJUST, "{}"))
                    .optString(normalizeKey(mac), "night_pro"));
        } catch (Exception ignored) {
            return "night_pro";
        }
    }

    String getOperationFeedbackJson() {
        return prefs.getString(OPERATION_FEEDBACK, "{}");
    }

    public List<DeviceEntry> findScenesFor(String mac) {
        return findScenesByFunction(mac, "");
    }

    public int getWidth() {
        return loadClampedInt(BASE_WIDTH, baseWidthFor(getSelectorStyle()), 160, 2400);
    }

    public void setLightColor2(int color) {
        prefs.edit().putInt(LIGHT_COLOR2, color).apply();
    }

    public void setSelectorEnabled(String mac, boolean enabled) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            setSelectorEnabledGlobal(enabled);
        } else {
            prefs.edit().putBoolean(SELECTOR_ENABLED + suffix, enabled).apply();
        }
    }

    public String getTheme() {
        String mode = prefs.getString(THEME, "blue");
        // Only gold, orange and pink are kept. Any other stored value reads as blue.
        if (!"gold".equals(mode) && !"orange".equals(mode) && !"pink".equals(mode)) {
            return "blue";
        }
        return mode;
    }

    public String getKeyLabel(int keyCode, boolean sticker) {
        return resolveFunctionForKey(keyCode, sticker, true);
    }

    public String getDeviceNameOf(String mac) {
        String key = normalizeKey(mac);
        DeviceInfo profile = findProfile(key);
        if (profile == null && key.equals(getCurrentMac())) {
            return getCurrentDeviceName();
        }
        return profile == null ? "" : profile.name;
    }

    public boolean hasCurrentDevice() {
        String mac = getCurrentMac();
        // The null check covers a default that never yields null; an empty address means no
        // current device.
        return mac != null && mac.length() > 0;
    }

    boolean isMenuBootstrapAllowed() {
        return prefs.getBoolean(MENU_BOOTSTRAP_ALLOWED, false);
    }

    public boolean isOperationToastEnabled() {
        // When the key is unset, the value under direct_gesture_toast decides, and that defaults
        // to true.
        return prefs.getBoolean(OPERATION_TOAST_ENABLED, prefs.getBoolean("direct_gesture_toast", true));
    }

    public List<DeviceEntry> findScenesByFunction(String functionId, String fallback) {
        return findScenesMatching(functionId, fallback, "");
    }

    public int getOffsetX() {
        return loadClampedInt(OFFSET_X, 0, -1000, 1000);
    }

    public void setLightMode(String mode) {
        // Unknown modes are stored as solid, so the getter and setter agree.
        String value = !BREATH_MODE.equals(mode) && !DUAL_MODE.equals(mode) && !SOLID_MODE.equals(mode) ? SOLID_MODE : mode;
        prefs.edit().putString("light_mode", value).apply();
    }

    public void setSelectorEnabledGlobal(boolean enabled) {
        prefs.edit().putBoolean(SELECTOR_ENABLED, enabled).apply();
    }

    String buildThemeKey(String namespace, String key) {
        // For example, namespace "menu" and key "color" give "theme.v2:" + profile id +
        // ":menu:color".
        return "theme.v2:" + getVehicleProfileId() + ":" + namespace + ":" + key;
    }
}
