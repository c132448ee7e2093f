package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多设备存储与场景规则。
 */
public final class SettingsStore {
    public static final String PREV_KEY = "PREV";
    public static final String KIND_MI_EIGHT = "mi_eight";
    public static final String LINGSHI_MARK_KEY = "LINGSHI_MARK";
    public static final String KIND_KNOB_X = "knob_x";
    public static final String AUTO_MODE = "auto";
    public static final String SIDANDE_POWER_KEY = "SIDANDE_POWER";
    public static final String KIND_MI_KNOB = "mi_knob";
    public static final String LIGHT_THEME = "light";
    public static final String CLASSIC_STYLE = "classic";
    private static Context APP_CONTEXT;
    private static SharedPreferences SETTINGS_PREFS;
    public static final String SLIM_STYLE = "slim";
    public static final String SELECTOR_KEY = "SELECTOR";
    public static final String FUNCTION_PREFIX = "fn:";
    public static final String SIDE_POSITION = "side";
    public static final String BOTTOM_POSITION = "bottom";
    public static final String ALWAYS_MODE = "always";
    public static final String EVCC = "evcc";
    public static final String CARDS_LAYOUT = "cards";
    public static final String KIND_KNOB = "knob";
    public static final String KIND_STICKER = "sticker";
    public static final String BRAND_LYNK = "lynk";
    public static final String BRAND_GEELY = "geely";
    public static final String BRAND_BUGATTI = "bugatti";
    public static final String RIGHT = "right";
    public static final String STICKER_STYLE = "sticker";
    public static final String ORANGE_THEME = "orange";
    public static final String ENTER_KEY = "enter";
    public static final String STREAM_MEDIA = "media";
    public static final String DARK_MODE = "dark";
    public static final String BRAND_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String SAKURA_THEME = "sakura";
    public static final String STREAM_ASSISTANT = "assistant";
    public static final String NONE_KEY = "NONE";
    public static final String STREAM_NOTIFICATION = "notification";
    public static final String VOLUME_KEY = "VOLUME";
    public static final String AUTO_LAYOUT = "auto";
    public static final String STREAM_ALARM = "alarm";
    public static final String LYNK_BRAND = "lynk";
    public static final String BRAND_NATIONAL_GALAXY_E5 = "national_galaxy_e5";
    public static final String STREAM_VOICE_CALL = "voice_call";
    public static final String BRAND_NATIONAL_GALAXY_L6 = "national_galaxy_l6";
    public static final String STREAM_ACCESSIBILITY = "accessibility";
    public static final String MUTE_KEY = "MUTE";
    public static final String BRAND_NATIONAL_LYNK_Z20 = "national_lynk_z20";
    public static final String PLAY_PAUSE_KEY = "PLAY_PAUSE";
    public static final String NATIONAL_GALAXY_L7_SKIN = "national_galaxy_l7";
    public static final String PEACH_THEME = "peach";
    public static final String NEXT_KEY = "NEXT";
    public static final String NATIONAL_GALAXY_E8_SKIN = "national_galaxy_e8";
    public static final String[] CONTROL_LAYOUTS = {"focus", "bar", "dock", "rail", "hud", "arc", "ring"};
    public static final String[] STROKE_WEIGHTS = {"slim", "standard", "bold"};
    public static final String[] BAR_WIDTH_LABELS = {"\u7ec6\u4e00\u70b9", "\u9002\u4e2d", "Flyme \u7c97\u84dd"};
    private final Context context;
    private final SharedPreferences prefs;

    /**
     * 设备注册信息。
     */
    public static final class DeviceInfo {
        public String mac;
        public String name;
        public String kind;
        public String firmware;
        /** 车型品牌；未给出时由 {@link #resolveBrand} 按名称与类型推断。 */
        public String brand;
        public String deviceId;

        public DeviceInfo(String mac, String name, String kind, String firmware, String brand) {
            this.mac = normalizeKey(mac);
            this.name = name == null ? "" : name.trim();
            // An empty or null kind becomes "knob". The brand is inferred from the already-trimmed
            // name.
            this.kind = kind == null || kind.length() == 0 ? "knob" : kind;
            this.firmware = firmware == null ? "" : firmware.trim();
            this.brand = brand == null || brand.length() == 0
                    ? resolveBrand(this.name, this.kind) : brand;
            this.deviceId = toBleName(this.mac);
        }
    }

    /** 带延迟的单个动作。 */
    public static final class ActionDelay {
        public String action;
        public long delayMs;

        public ActionDelay(String action) {
            this(action, 0L);
        }

        public ActionDelay(String action, long delayMs) {
            this.action = normalizeModel(action);
            // The delay is clamped to 0..60000 ms. For example, 90000 becomes 60000 and -5 becomes
            // 0.
            this.delayMs = Math.max(0L, Math.min(60_000L, delayMs));
        }
    }

    /** 场景条件。 */
    public static final class FlowCondition {
        public String type;
        public String selectorItem;
        public int propertyId;
        public int areaId;
        public String operator;
        public String value;
        public String variableName;

        public FlowCondition(String type) {
            this(type, "", 0, 0, "eq", "");
        }

        public FlowCondition(String type, String selectorItem, int propertyId,
                int areaId, String operator, String value) {
            this.type = normalizeCondition(type);
            this.selectorItem = selectorItem == null ? "" : selectorItem.trim();
            // Negative ids are stored as 0.
            this.propertyId = Math.max(0, propertyId);
            this.areaId = Math.max(0, areaId);
            this.operator = normalizeComparison(operator);
            this.value = value == null ? "" : value.trim();
            this.variableName = "";
        }

        public FlowCondition(String type, String variableName, String operator,
                String value) {
            this(type, "", 0, 0, operator, value);
            this.variableName = variableName == null ? "" : variableName.trim();
        }
    }

    public static boolean isDarkLuxuryTheme(String theme) {
        return "dusk_gold".equals(theme) || "mocha_leather".equals(theme) || "graphite_biz".equals(theme)
                || "nebula_space".equals(theme);
    }

    public static boolean isBottomOrCornerStyle(String position) {
        String normalized = normalizePosition(position);
        return "bottom".equals(normalized) || "corner".equals(normalized);
    }

    private void putPref(String key, String value) {
        prefs.edit().putString(prefKey(key), value).apply();
    }

    /**
     * 判定设备所属车型品牌：先按特定设备名识别，再按 kind，最后按名称中是否含 lynk/领克 或 zeek/极氪。
     */
    public static String resolveBrand(String label, String kind) {
        // Exact label matches are checked before kind and substring checks, so the Ulanzi and
        // Geely dials keep their brand whatever their kind. For example, "My Zeekr" lowercases to
        // contain "zeek" and gives "zeekr", and an unmatched label defaults to "lynk".
        if ("Ulanzi Dial".equals(label)) return "ulanzi";
        if ("银河 E5 / 星耀 8 原厂万能旋钮".equals(label)) return "geely";
        if ("mi".equals(kind)) return "mi";
        if ("sticker".equals(kind)) return "zeekr";
        String l = label == null ? "" : label.toLowerCase();
        if (l.contains("lynk") || l.contains("领克")) return "lynk";
        if (l.contains("zeek") || l.contains("极氪")) return "zeekr";
        return "lynk";
    }

    private List<ActionDelay> readActionList(String key, List<ActionDelay> fallback) {
        // A missing key falls back to a copy of the default list, while a stored empty array gives
        // an empty list. Unparsable JSON also falls back.
        if (!prefs.contains(key)) {
            return copyValidDelays(fallback);
        }
        try {
            return parseActions(new JSONArray(prefs.getString(key, "[]")));
        } catch (Throwable ignored) {
            return copyValidDelays(fallback);
        }
    }

    public static String styleLabel(String style) {
        String normalized = normalizeStyleId(style);
        for (int i = 0; i < STYLE_IDS.length; i++) {
            if (STYLE_IDS[i].equals(normalized)) return STYLE_LABELS[i];
        }
        // An unknown style id falls back to the first label.
        return STYLE_LABELS[0];
    }

    private static List<ActionDelay> parseActions(JSONArray array) {
        List<ActionDelay> actions = new ArrayList<>();
        if (array == null) return actions;
        for (int i = 0; i < array.length(); i++) {
            Object raw = array.opt(i);
            String action = raw instanceof JSONObject
                    ? ((JSONObject) raw).optString("action", "NONE")
                    : String.valueOf(raw);
            // JSON objects read "delayMs" first and then "delay". Plain strings always get a delay
            // of 0. Entries whose action normalizes to "NONE" are dropped.
            long delay = raw instanceof JSONObject
                    ? ((JSONObject) raw).optLong("delayMs",
                    ((JSONObject) raw).optLong("delay", 0L))
                    : 0L;
            ActionDelay parsed = new ActionDelay(action, delay);
            if (!"NONE".equals(parsed.action)) actions.add(parsed);
        }
        return actions;
    }

    private List<String> readStringList(String key, List<String> fallback) {
        if (!prefs.contains(key)) {
            return copyStrings(fallback);
        }
        try {
            return parseFunctionList(new JSONArray(prefs.getString(key, "[]")));
        } catch (Throwable ignored) {
            return copyStrings(fallback);
        }
    }

    /** 无延迟的动作存为纯字符串，有延迟的存为 {action, delayMs}。 */
    private static JSONArray actionsToJson(List<ActionDelay> actions) {
        JSONArray array = new JSONArray();
        if (actions == null) return array;
        for (ActionDelay action : actions) {
            if (action == null || "NONE".equals(action.action)) continue;
            try {
                // A delay of 0 is written as a bare string, which parseActions reads back as an
                // action with delay 0, so the round trip keeps the value.
                array.put(action.delayMs <= 0L
                        ? action.action
                        : new JSONObject()
                        .put("action", action.action)
                        .put("delayMs", action.delayMs));
            } catch (Throwable ignored) { }
        }
        return array;
    }

    public static boolean isFunctionAction(String action) {
        // "fn:" on its own is not a function; at least one character must follow the prefix.
        return action != null && action.startsWith("fn:") && action.length() > 3;
    }

    static boolean readAutoStart(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences device = deviceProtectedContext(app)
                .getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        // The device-protected value wins whenever it exists. Before the user unlocks, auto start
        // defaults to true.
        if (device.contains("auto_start")) return device.getBoolean("auto_start", true);
        if (StorageUnlockCheck.isUserUnlocked(app)) {
            return app.getSharedPreferences("startx_store", Context.MODE_PRIVATE)
                    .getBoolean("auto_start", true);
        }
        return true;
    }

    public static boolean isKnownFunction(String action) {
        if (ShellActions.isShellAction(action)) return true;
        if (AppActions.isAppAction(action)) return true;
        if (CarActions.isCarAction(action)) return true;
        if (SystemActions.isSystemAction(action)) return true;
        for (String builtin : BUILTIN_ACTIONS) {
            if (builtin.equals(action)) return true;
        }
        return false;
    }

    /** 未迁移到设备保护存储且其中为空时，在用户已解锁的情况下回退读普通存储。 */
    static synchronized String getStartxString(Context context, String key, String default_value) {
        Context app = context.getApplicationContext();
        // The device-protected store is opened once per application context and cached, and the
        // method is synchronized so the static cache is not replaced halfway. A different context
        // reopens it.
        if (APP_CONTEXT != app || SETTINGS_PREFS == null) {
            APP_CONTEXT = app;
            SETTINGS_PREFS = deviceProtectedContext(app)
                    .getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        }
        SharedPreferences result = SETTINGS_PREFS;
        // The fallback needs all four conditions: no migration flag, the key missing, the
        // device-protected file completely empty, and the user unlocked. Credential storage cannot
        // be read before unlock.
        if (!result.getBoolean("prefs_migrated_de", false)
                && !result.contains(key) && result.getAll().isEmpty()
                && StorageUnlockCheck.isUserUnlocked(app)) {
            result = app.getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        }
        return result.getString(key, default_value);
    }

    private static List<FlowCondition> parseConditions(JSONArray array) {
        List<FlowCondition> conditions = new ArrayList<>();
        if (array == null) return conditions;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            FlowCondition condition = new FlowCondition(item.optString("type", "always"),
                    item.optString("selectorItem", ""),
                    item.optInt("propertyId", 0), item.optInt("areaId", 0),
                    item.optString("operator", "eq"), item.optString("value", ""));
            // The six-argument constructor sets variableName to "", so the stored name has to be
            // applied after construction.
            condition.variableName = item.optString("variableName", "");
            // Conditions of type "always" are never stored or loaded. An empty list therefore
            // means the rule has no condition.
            if (!"always".equals(condition.type)) conditions.add(condition);
        }
        return conditions;
    }

    static String getVehicleProfileId(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences device = deviceProtectedContext(app)
                .getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        SharedPreferences source = device;
        if (!source.contains("vehicle_profile_id") && source.getAll().isEmpty()
                && StorageUnlockCheck.isUserUnlocked(app)) {
            source = app.getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        }
        String profile = source.getString("vehicle_profile_id", "");
        // A missing or blank profile becomes "unselected". Any other value is returned trimmed,
        // for example "  l6 " becomes "l6".
        return profile == null || profile.trim().isEmpty()
                ? "unselected" : profile.trim();
    }

    /**
     * 一次提交设备操作配置与选择器功能覆盖；提交失败时按写入前的快照回滚涉及的键。
     */
    private boolean applySelectorOverride(String deviceName, ActionConfig actionConfig,
            List<FunctionCatalog.Binding> choices, List<String> selected,
            String temporaryWake) {
        // Every early return here happens before any put is committed, so a rejected call leaves
        // storage untouched. The config must also survive a toJson round trip and still be valid,
        // because the JSON form is what gets stored.
        if (!hasDevice(deviceName) || !actionConfig.valid
                || !new ActionConfig(actionConfig.toJson()).valid
                || !getDeviceOperation(deviceName).valid) return false;
        String suffix = deviceSuffix(deviceName);
        // The snapshot is taken before the editor is built, so a rollback restores the values as
        // they were before this call.
        Map<String, ?> previous = prefs.getAll();
        // The navigation revision is bumped in the same commit as the operation, so anything
        // watching the revision sees the change together with the new config.
        SharedPreferences.Editor editor = prefs.edit()
                .putString("device_operation" + suffix, actionConfig.toJson())
                .putLong("knob_nav_revision" + suffix,
                        prefs.getLong("knob_nav_revision" + suffix, 0L) + 1L);
        if (temporaryWake != null) {
            editor.putString("temporary_menu_wake" + suffix, temporaryWake);
        }
        if (choices != null && selected != null) {
            if (!hasFunctionOverride(deviceName)) return false;
            JSONObject overrides = getFunctionOverrides(deviceName);
            List<String> selectedFunctions = getSelectorFunctions(deviceName);
            try {
                // If no overrides JSON is stored, or it fails to parse, the current selector
                // functions are used as the starting set, each marked true.
                if (overrides == null) {
                    overrides = new JSONObject();
                    for (String key : selectedFunctions) overrides.put(key, true);
                }
                // Every requested key must match a choice that is selected for the car. One
                // unmatched key rejects the whole request before any override is changed.
                for (String key : selected) {
                    boolean present = false;
                    for (FunctionCatalog.Binding item : choices) {
                        if (item.action.equals(key) && FunctionFilter.isSelectedForCar(item)) {
                            present = true;
                        }
                    }
                    if (!present) return false;
                }
                for (FunctionCatalog.Binding choice : choices) {
                    if (!FunctionFilter.isSelectedForCar(choice)) continue;
                    boolean keep = selected.contains(choice.action);
                    overrides.put(choice.action, keep);
                    // Removing the key first, then adding it back, moves a kept key to the end of
                    // the list and never leaves a duplicate.
                    selectedFunctions.remove(choice.action);
                    if (keep) selectedFunctions.add(choice.action);
                }
            } catch (Exception ignored) {
                return false;
            }
            editor.putString("selector_function_overrides" + suffix, overrides.toString())
                    .putString("selector_functions" + suffix, joinNonEmpty(selectedFunctions))
                    .putBoolean("selector_override_scopes_v2" + suffix, true);
        }
        // The commit is synchronous, so its result tells whether the write landed. Only a failed
        // commit triggers the rollback below.
        if (editor.commit()) return true;
        SharedPreferences.Editor rollback = prefs.edit();
        // The rollback touches exactly the keys this call wrote: the two operation keys always,
        // the three selector keys only when choices and selected were both given, and the wake key
        // only when it was non-null.
        String[] keys = choices != null && selected != null
                ? temporaryWake == null
                ? new String[]{"device_operation", "knob_nav_revision", "selector_function_overrides",
                "selector_functions", "selector_override_scopes_v2"}
                : new String[]{"device_operation", "knob_nav_revision", "selector_function_overrides",
                "selector_functions", "selector_override_scopes_v2", "temporary_menu_wake"}
                : temporaryWake == null ? new String[]{"device_operation", "knob_nav_revision"}
                : new String[]{"device_operation", "knob_nav_revision", "temporary_menu_wake"};
        for (String key : keys) {
            String scoped = key + suffix;
            Object value = previous.get(scoped);
            // A key that did not exist before is removed rather than given a default. Stored
            // values of types other than String, Long or Boolean are left as they are.
            if (value == null) rollback.remove(scoped);
            else if (value instanceof String) rollback.putString(scoped, (String) value);
            else if (value instanceof Long) rollback.putLong(scoped, (Long) value);
            else if (value instanceof Boolean) rollback.putBoolean(scoped, (Boolean) value);
        }
        rollback.commit();
        return false;
    }

    private static JSONArray toJsonConditions(List<FlowCondition> input) {
        JSONArray array = new JSONArray();
        if (input == null) return array;
        for (FlowCondition source : input) {
            if (source == null || "always".equals(source.type)) continue;
            try {
                JSONObject item = new JSONObject()
                        .put("type", normalizeCondition(source.type))
                        .put("selectorItem", source.selectorItem == null
                                ? "" : source.selectorItem)
                        .put("propertyId", Math.max(0, source.propertyId))
                        .put("areaId", Math.max(0, source.areaId))
                        .put("operator", normalizeComparison(source.operator))
                        .put("value", source.value == null ? "" : source.value)
                        .put("variableName", source.variableName == null
                                ? "" : source.variableName);
                array.put(item);
            } catch (Throwable ignored) { }
        }
        return array;
    }

    public static boolean isLightTheme(String theme) {
        return "cream_sun".equals(theme) || "glacier_realm".equals(theme) || "champagne".equals(theme)
                || "peach_coral".equals(theme) || "matcha_breeze".equals(theme) || "sakura_bloom".equals(theme);
    }

    /** 底部/角落位置共用一个 slot 键，其余位置按菜单项区分。 */
    private String buildMenuOverlayKey(String key, int menuId, String item,
            String position) {
        // Positions with the "theme.v2:" prefix keep the raw position string, so each item keeps
        // its own entry. For example, key K, menu 3, position "bottom" and item "vol" give
        // "K:3:bottom:slot", which every item in that menu shares.
        if (position != null && position.startsWith("theme.v2:")) {
            return normalizeKey(key) + ":" + menuId + ":" + position + ":" + item;
        }
        String normalized = normalizePosition(position);
        if (isBottomOrCornerStyle(normalized)) {
            return normalizeKey(key) + ":" + menuId + ":" + normalized + ":slot";
        }
        return normalizeKey(key) + ":" + menuId + ":" + normalized + ":" + item;
    }

    private void writeSingleFlowAction(String trigger, String key, String action) {
        // Writing a single action removes the multi-action list for that trigger, so the two never
        // disagree.
        prefs.edit().putString(key, normalizeStoredAction(action)).remove("flow_actions_" + trigger).apply();
    }

    private static boolean containsFlowRule(List<FlowRule> scenes, String name) {
        for (FlowRule scene : scenes) {
            if (scene.name.equals(name)) return true;
        }
        return false;
    }

    public static boolean isMistOrNightPro(String theme) {
        String normalized = normalizeTheme(theme);
        return "mist".equals(normalized) || "night_pro".equals(normalized);
    }

    public String getControlBarStyle() {
        // On first call the bar is forced to "bold" once and the v2 and v3 flags are set, so later
        // calls return the normalized stored style instead.
        if (!prefs.getBoolean("control_bar_flyme_v3", false)) {
            prefs.edit()
                    .putBoolean("control_bar_flyme_v3", true)
                    .putBoolean("control_bar_flyme_v2", true)
                    .putString("control_bar_style", "bold").apply();
            return "bold";
        }
        return normalizeSize(prefs.getString("control_bar_style", "bold"));
    }

    public String getElseAction(String trigger) {
        return prefs.getString("flow_else_" + trigger, "NONE");
    }

    boolean isMenuOverlayShown(String key) {
        try {
            org.json.JSONObject store = new org.json.JSONObject(
                    prefs.getString("menu_overlay_show_all", "{}"));
            // Missing keys and bad stored JSON both read as not shown.
            return store.optBoolean(normalizeKey(key), false);
        } catch (Exception ignored) {
            return false;
        }
    }

    List<String> listUlanziDevices() {
        List<String> devices = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith("device_operation_ULANZI")) continue;
            String suffix = key.substring("device_operation_ULANZI".length());
            // Only suffixes in upper-case 8-4-4-4-12 hex form are accepted. Matching devices are
            // added only if they are not registered and have a valid stored operation.
            if (!suffix.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}")) continue;
            String device = "ULANZI:" + suffix;
            if (!hasDevice(device) && getDeviceOperation(device).valid) devices.add(device);
        }
        // The result is sorted, so its order does not depend on the iteration order of the prefs
        // map.
        Collections.sort(devices);
        return devices;
    }

    public JSONObject getFunctionOverrides(String deviceName) {
        String value = prefs.getString("selector_function_overrides" + deviceSuffix(deviceName), "");
        try {
            // Both an empty value and unparsable JSON return null, which callers read as "no
            // overrides stored".
            return value.length() == 0 ? null : new JSONObject(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    public void setEnabled(boolean enabled) {
        // This is a no-op when the value is unchanged, so the revision grows only on real changes.
        if (isEnabled() == enabled) return;
        prefs.edit().putBoolean("enabled", enabled)
                .putLong("enabled_revision", getEnabledRevision() + 1L).apply();
    }

    boolean putMenuOverlayPosition(String key, int menuId, String item, int fingerXUnit, int fingerYUnit) {
        return saveMenuOverlayPosition(key, menuId, item, fingerXUnit, fingerYUnit, getLayoutMode(key));
    }

    public void setStageCardStyle(String style) {
        // Any style other than "soft" or "glass", including null, is stored as "classic".
        String normalized = !"soft".equals(style) && !"glass".equals(style) ? "classic" : style;
        prefs.edit().putString("stage_card_style", normalized).apply();
    }

    public String getControlBarLabel() {
        String style = getControlBarStyle();
        for (int i = 0; i < STROKE_WEIGHTS.length; i++) {
            // STROKE_WEIGHTS and BAR_WIDTH_LABELS are matched by index, so both arrays must keep
            // the same order and length. An unknown style falls back to the third label.
            if (STROKE_WEIGHTS[i].equals(style)) return BAR_WIDTH_LABELS[i];
        }
        return BAR_WIDTH_LABELS[2];
    }

    public List<ActionDelay> getElseActions(String trigger) {
        return readActionList("flow_else_actions_" + trigger,
                Collections.singletonList(new ActionDelay(getElseAction(trigger))));
    }

    int getMenuOverlaySize(String key, int menuId, String item, String part, int fallback) {
        return readMenuOverlaySize(key, menuId, item, part, fallback, getLayoutMode(key));
    }

    public void saveDevicesExcept(String rawKey) {
        String normalized = normalizeKey(rawKey);
        org.json.JSONArray kept = new org.json.JSONArray();
        for (DeviceInfo scan : loadProfiles()) {
            // Macs are compared after normalization. Profiles that fail to serialize are dropped
            // from the rewritten list.
            if (scan.mac.equals(normalized)) continue;
            try {
                kept.put(new org.json.JSONObject()
                        .put("mac", scan.mac)
                        .put("name", scan.name)
                        .put("kind", scan.kind)
                        .put("fw", scan.firmware)
                        .put("brand", scan.brand));
            } catch (Throwable ignored) { }
        }
        prefs.edit().putString("device_profiles", kept.toString()).apply();
    }

    public boolean isFunctionEnabled(String deviceName, List<FunctionCatalog.Binding> choices,
            String key) {
        for (FunctionCatalog.Binding choice : resolveEnabledItems(deviceName, choices)) {
            if (choice.action.equals(key)) return true;
        }
        return false;
    }

    /** 保存多动作列表，并把首个动作同步到单动作映射。 */
    public void saveFlowActions(String trigger, List<ActionDelay> actions) {
        List<ActionDelay> actionConfigs = copyValidDelays(actions);
        String first = actionConfigs.isEmpty() ? "NONE" : actionConfigs.get(0).action;
        // The list and the first-action mirror go through two separate apply calls, not one atomic
        // edit. An empty list mirrors "NONE".
        prefs.edit().putString("flow_actions_" + trigger, actionsToJson(actionConfigs).toString())
                .apply();
        SharedPreferences.Editor editor = prefs.edit();
        putMapAction(editor, trigger, first);
        editor.apply();
    }

    boolean saveMenuOverlayPosition(String key, int menuId, String item, int fingerXUnit, int fingerYUnit,
            String skin) {
        try {
            org.json.JSONObject store = new org.json.JSONObject(
                    prefs.getString("menu_overlay_positions", "{}"));
            // Both coordinates are clamped to 0..10000. For example, x -20 is stored as 0 and y
            // 12000 as 10000.
            store.put(buildMenuOverlayKey(key, menuId, item, skin), new org.json.JSONObject()
                    .put("x", IndexMath.clamp(fingerXUnit, 0, 10000))
                    .put("y", IndexMath.clamp(fingerYUnit, 0, 10000)));
            // This uses commit instead of apply, so the caller learns whether the save succeeded.
            // Bad stored JSON returns false and leaves the old value in place.
            return prefs.edit().putString("menu_overlay_positions", store.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 仅接受 0..4 的档位，越界时存默认档 2。 */
    public void setLevel(String key, int level) {
        if (!isLevelKey(key)) return;
        // An out-of-range level is reset to 2, not clamped. For example, 7 is stored as 2, not 4.
        int value = level < 0 || level > 4 ? 2 : level;
        prefs.edit().putInt(key, value).apply();
    }

    public int getBarSize() {
        String style = getControlBarStyle();
        // The size follows the style: slim gives 56, standard gives 72, and anything else gives
        // 88.
        if ("slim".equals(style)) return 56;
        if ("standard".equals(style)) return 72;
        return 88;
    }

    public List<String> getElseActionCodes(String trigger) {
        List<String> result = new ArrayList<>();
        for (ActionDelay action : getElseActions(trigger)) result.add(action.action);
        return result;
    }

    int readMenuOverlaySize(String key, int menuId, String item, String part, int fallback,
            String skin) {
        try {
            JSONObject store = new JSONObject(
                    prefs.getString("menu_overlay_sizes", "{}"));
            JSONObject itemSizes = store.optJSONObject(buildMenuOverlayKey(key, menuId, item, skin));
            if (itemSizes != null && itemSizes.has(part)) {
                // Only a stored size is clamped to 0..10000. When the entry or part is missing, or
                // the JSON is bad, the fallback is returned as given.
                return IndexMath.clamp(itemSizes.optInt(part, fallback), 0, 10000);
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /** 修改场景显示名；为空时恢复默认名。 */
    public void setSceneAlias(String name, String alias) {
        List<FlowRule> scenes = loadScenes();
        for (FlowRule scene : scenes) {
            // Only the first scene with a matching name is changed and saved. An unknown name
            // saves nothing.
            if (!scene.name.equals(name)) continue;
            String trimmed = alias == null ? "" : alias.trim();
            scene.alias = trimmed.length() == 0 ? defaultAlias(scene.kind) : trimmed;
            saveSceneList(scenes);
            break;
        }
    }
}
