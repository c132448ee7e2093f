package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SelectorSettings {
    public static final String SKIN_NATIONAL_LYNK07 = "national_lynk07";
    public static final String SKIN_SOFT_COCKPIT = "soft_cockpit";
    public static final String STYLE_BAR = "bar";
    public static final String STYLE_FOCUS = "focus";
    public static final String STYLE_DOCK = "dock";
    public static final String ACTION_SURCAM_RAIN_OFF = "SURCAM_RAIN_OFF";
    public static final String SKIN_AURORA_LIFE = "aurora_life";
    public static final String STYLE_RAIL = "rail";
    public static final String ACTION_SURCAM_REAR_SHOW = "SURCAM_REAR_SHOW";
    private static Context appContext;
    public static final String SKIN_GODDESS_CARD = "goddess_card";
    public static final String STYLE_HUD = "hud";
    public static final String ACTION_SURCAM_REAR_HIDE = "SURCAM_REAR_HIDE";
    public static final String SKIN_GLASS_LIGHT = "glass_light";
    public static final String STYLE_ARC = "arc";
    public static final String ACTION_HVAC_TEMP = "HVAC_TEMP";
    public static final String SKIN_GLASS_DARK = "glass_dark";
    public static final String STYLE_RING = "ring";
    public static final String ACTION_HVAC_TEMP_UP = "HVAC_TEMP_UP";
    public static final String THEME_CLASSIC = "classic";
    public static final String ACTION_HVAC_TEMP_DOWN = "HVAC_TEMP_DOWN";
    public static final String ACTION_HVAC_FAN = "HVAC_FAN";
    public static final String ACTION_HVAC_FAN_UP = "HVAC_FAN_UP";
    public static final String SIZE_SLIM = "slim";
    public static final String ACTION_HVAC_FAN_DOWN = "HVAC_FAN_DOWN";
    public static final String SIZE_STANDARD = "standard";
    public static final String SIZE_BOLD = "bold";
    public static final String SKIN_CREAM_SUN = "cream_sun";
    public static final String SKIN_GLACIER_REALM = "glacier_realm";
    public static final String MODE_BREATH = "breath";
    public static final String SKIN_CHAMPAGNE = "champagne";
    public static final String MODE_DUAL = "dual";
    public static final String SKIN_MOCHA_LEATHER = "mocha_leather";
    public static final String BRAND_AUTO = "auto";
    public static final String SKIN_PEACH_CORAL = "peach_coral";
    public static final String SKIN_GRAPHITE_BIZ = "graphite_biz";
    public static final String POSITION_SIDE = "side";
    public static final String POSITION_BOTTOM = "bottom";
    public static final String POSITION_CORNER = "corner";
    public static final String KIND_EVCC = "evcc";
    public static final String BRAND_LYNK = "lynk";
    public static final String BRAND_LYNK08 = "lynk08";
    public static final String COLOR_ORANGE = "orange";
    public static final String PLATE_DARK = "dark";
    public static final String SKIN_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String SKIN_NATIONAL_GALAXY_E5 = "national_galaxy_e5";
    public static final String SKIN_NATIONAL_GALAXY_L6 = "national_galaxy_l6";
    public static final String[] FLOW_TRIGGERS = {"click", "double", "long", "rotate", "left", "right", "sticker"};
    public static final String[] BRANDS = new String[]{"auto", "lynk", "zeekr", "sticker", "universal", "mi", "mi_eight", "knob_x", "mi_knob", "mi_button", "steering_left", "steering_right"};
    public static final String[] LAYOUT_MODES = {"center", "side", "bottom", "corner", "focus"};
    public static final String[] SKINS = {"night_pro", "gold_pro", "luxe", "easy", "glow", "mist", "carbon", "neon_pro",
            "cream_pro", "mint", "midautumn", "national", "sunset", "sakura", "nebula", "matcha", "glacier", "graphite",
            "mocha", "peach"};
    public static final String[] SELECTOR_STYLES = {"focus", "bar", "dock", "rail", "hud", "arc", "ring"};
    public static final String[] SIZES = {"slim", "standard", "bold"};
    public static final String[] SIZE_LABELS = {"细一点", "适中", "Flyme 粗蓝"};
    public static final String[] MODE_NAMES = {"light", "dark", "flyme", "auto"};
    public static final String[] CARD_STYLE_IDS = {"flat", "outline", "glow", "glass", "gradient", "soft"};

    private final SharedPreferences prefs;

    // One paired device as stored in "device_profiles".
    public static final class DeviceProfile {
        public String mac;
        public String name;
        public String kind;
        public String firmware;
        public String brand;
        public String bleName;

        public DeviceProfile(String mac, String name, String kind, String firmware, String brand) {
            // mac and name are normalized first because bleName and detectBrand below read the
            // normalized fields.
            this.mac = normalizeKey(mac);
            this.name = name == null ? "" : name.trim();
            // A null or empty kind defaults to "knob".
            this.kind = kind == null || kind.length() == 0 ? "knob" : kind;
            this.firmware = firmware != null ? firmware.trim() : "";
            this.brand = brand == null || brand.length() == 0 ? detectBrand(this.name, this.kind) : brand;
            this.bleName = toBleName(this.mac);
        }
    }

    // One action of a sequence with the delay (0..60000 ms) before it runs.
    public static final class ActionDelay {
        public String action;
        public long delayMs;

        public ActionDelay(String action) {
            this(action, 0L);
        }

        public ActionDelay(String action, long delayMs) {
            this.action = normalizeActionKey(action);
            // Values are clamped to 0..60000 ms, so -5 becomes 0 and 90000 becomes 60000.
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

        public FlowCondition(String condition, String category, String comparator, String value) {
            this(condition, "", 0, 0, comparator, value);
            // This is set after delegating because the delegated constructor always leaves
            // category as "".
            this.category = category == null ? "" : category.trim();
        }

        public FlowCondition(String condition, String subject, int minLevel, int maxLevel, String comparator, String value) {
            this.condition = normalizeCondition(condition);
            this.subject = subject == null ? "" : subject.trim();
            this.minLevel = Math.max(0, minLevel);
            this.maxLevel = Math.max(0, maxLevel);
            this.comparator = normalizeComparison(comparator);
            this.value = value == null ? "" : value.trim();
            this.category = "";
        }
    }

    // Human-readable label for an action command; unknown commands are shown as-is.
    public static String describeCommand(String command) {
        // The first match wins, so the order decides the label when a command fits several checks.
        if (ReadyChecker.isEvaAction(command)) return "EVA 互动";
        if (AdbCommands.isLocalAdbCommand(command)) return "ADB 指令";
        if (PlaybackUri.isKnown(command)) return PlaybackUri.titleOf(command);
        if (StateStepper.isSpecialKey(command)) return StateStepper.mapKey(command);
        if (RuleStore.isAutomationTag(command)) return "运行自动执行";
        if ("FOG_STROBE".equals(command)) return "雾灯爆闪";
        for (int i = 0; i < ACTION_CODES.length; i++) if (ACTION_CODES[i].equals(command)) return ACTION_LABELS[i];
        if (isSceneId(command)) return "跑整条场景";
        if (ActionDispatcher.isActionValid(command)) return ActionDispatcher.describeAction(command);
        if (FunctionCatalog.isComboAction(command)) return "组合动作";
        if (ActionKeys.isAppKey(command)) return "启动应用";
        if (ActionKeys.isEvccActionKey(command)) return "EVCC 动作 " + ActionKeys.evccActionName(command);
        return command;
    }

    // Moves the legacy single-device settings into the "device_profiles" list.
    private void migrateDeviceProfiles() {
        // This runs on every call, before the device_profiles early return. hasDeviceIcon stops it
        // from overwriting a per-device icon that is already set.
        if (getCurrentMac().length() > 0 && prefs.contains("icon") && !hasDeviceIcon(getCurrentMac())) setDeviceIcon(getCurrentMac(), prefs.getString("icon", "auto"));
        if (prefs.contains("device_profiles")) return;
        JSONArray array = new JSONArray();
        String mac = getCurrentMac();
        if (mac.length() > 0) try {
            array.put(new JSONObject().put("mac", mac).put("name", getDeviceName()).put("kind", getKind()).put("fw", getFirmware()).put("brand", getBrand()));
        } catch (Throwable ignored) {
        }
        // An empty array "[]" is written even when there is no MAC or the JSON put failed. This
        // keeps the early return above true on later calls.
        prefs.edit().putString("device_profiles", array.toString()).apply();
    }

    // One-shot migration guarded by a marker flag.
    private void migrateFocusLight() {
        if (prefs.getBoolean("selector_focus_light_v1", false)) return;
        // The marker flag goes into the same editor as the changes, so the flag and the changes
        // are applied together by one apply().
        android.content.SharedPreferences.Editor editor = prefs.edit().putBoolean("selector_focus_light_v1", true);
        if (!prefs.contains("ss_focus_plate")) editor.putString("ss_focus_plate", "light");
        if (!prefs.contains("ss_hud_plate")) editor.putString("ss_hud_plate", "light");
        // getInt falls back to 60 when the key is absent, so a missing alpha is also written as
        // 92. Only an explicit value other than 60 is kept.
        if (prefs.getInt("ss_focus_alpha", 60) == 60) editor.putInt("ss_focus_alpha", 92);
        if (prefs.getInt("ss_hud_alpha", 60) == 60) editor.putInt("ss_hud_alpha", 92);
        editor.apply();
    }

    public static boolean isFlymeStyle(String plate) {
        return "flyme".equals(normalizePlate(plate));
    }

    // One-shot migration guarded by a marker flag.
    private void migrateHudFlyme() {
        if (prefs.getBoolean("selector_hud_flyme_v1", false)) return;
        android.content.SharedPreferences.Editor editor = prefs.edit().putBoolean("selector_hud_flyme_v1", true);
        // Absent widths and widths up to 420 become 560. A wider user value is kept.
        if (!prefs.contains("ss_hud_w") || prefs.getInt("ss_hud_w", 420) <= 420) editor.putInt("ss_hud_w", 560);
        // An absent alpha reads as 92 and so is written as 96.
        if (prefs.getInt("ss_hud_alpha", 92) <= 92) editor.putInt("ss_hud_alpha", 96);
        // Only an absent or "light" hud plate switches to flyme. A dark or other explicit choice
        // survives.
        if (!prefs.contains("ss_hud_plate") || "light".equals(prefs.getString("ss_hud_plate", ""))) editor.putString("ss_hud_plate", "flyme");
        editor.apply();
    }

    // Dark and flyme plates are never light; "auto" follows the day/night state.
    public static boolean isLightPlate(String plate, boolean dark) {
        String mode = normalizePlate(plate);
        // normalizePlate only yields light, dark, flyme or auto. Dark and flyme give false, light
        // gives true, and auto gives !dark.
        return "dark".equals(mode) || "flyme".equals(mode) ? false : "light".equals(mode) || !dark;
    }

    public static int defaultAlpha(String position) {
        String mode = normalizePosition2(position);
        // These match the alpha values that migrateFocusLight (92) and migrateHudFlyme (96) write.
        if ("focus".equals(mode)) return 92;
        if ("hud".equals(mode)) return 96;
        return 60;
    }

    private String resolveKeyCode(int keyCode, boolean keyBinding) {
        // With keyBinding set, or when the kind is "mi", every key code maps to the sticker
        // action.
        if (keyBinding || "mi".equals(getKind())) return getMapStickerAction();
        if (keyCode == 49) return getMapClickAction();
        if (keyCode == 50) return getMapDoubleAction();
        if (keyCode == 52) return getMapLongAction();
        if (keyCode == 53) return getMapRightAction();
        if (keyCode == 54) return getMapLeftAction();
        // Key codes other than 49, 50, 52, 53 and 54 map to "NONE".
        return "NONE";
    }

    // One-shot migration guarded by a marker flag.
    private void migrateHudPlateFlyme() {
        if (prefs.getBoolean("selector_hud_plate_flyme_v1", false)) return;
        android.content.SharedPreferences.Editor editor = prefs.edit().putBoolean("selector_hud_plate_flyme_v1", true);
        // This uses the same condition as migrateHudFlyme under its own flag. A "light" hud plate
        // present when this flag is first seen becomes flyme.
        if (!prefs.contains("ss_hud_plate") || "light".equals(prefs.getString("ss_hud_plate", ""))) editor.putString("ss_hud_plate", "flyme");
        editor.apply();
    }

    private static String normalizeCommand(String command) {
        String value = command == null ? "NONE" : command.trim();
        // "TOAST" is dropped before the whitelist check below, even if one of those checks would
        // accept it.
        if ("TOAST".equals(value)) return "NONE";
        // This is a whitelist. Anything not recognised by one of these checks becomes "NONE".
        if (RuleStore.isAutomationTag(value) || isSceneId(value) || ActionDispatcher.isActionValid(value) || isGalaxyL6Id(value) || isPrefixedId(value) || isVariableId(value) || FunctionCatalog.isComboAction(value) || ActionKeys.isAppKey(value) || ActionKeys.isEvccActionKey(value)) return value;
        return "NONE";
    }

    public static int railSlotCount(String position) {
        return "rail".equals(normalizePosition2(position)) ? 1 : 4;
    }

    public static String toFnCommand(String id) {
        String value = id == null ? "" : id.trim();
        // A null or blank id gives "NONE". " x " gives "fn:x".
        return value.length() == 0 ? "NONE" : "fn:" + value;
    }

    // Legacy "selector_*" values only apply to the bar and focus styles.
    private int readSelectorInt(String suffix, int bootDefault) {
        String style = getSelectorStyle();
        // Styles other than bar and focus ignore the legacy keys entirely and always get
        // bootDefault.
        if (!"bar".equals(style) && !"focus".equals(style)) return bootDefault;
        if ("x".equals(suffix) && prefs.contains("selector_x")) return prefs.getInt("selector_x", bootDefault);
        if ("y".equals(suffix) && prefs.contains("selector_y")) return prefs.getInt("selector_y", bootDefault);
        if ("w".equals(suffix) && prefs.contains("selector_width")) return prefs.getInt("selector_width", bootDefault);
        if ("h".equals(suffix) && prefs.contains("selector_height")) return prefs.getInt("selector_height", bootDefault);
        if ("scale".equals(suffix) && prefs.contains("selector_scale")) return prefs.getInt("selector_scale", bootDefault);
        if ("text".equals(suffix) && prefs.contains("selector_text")) return prefs.getInt("selector_text", bootDefault);
        if ("alpha".equals(suffix) && prefs.contains("selector_alpha")) return prefs.getInt("selector_alpha", bootDefault);
        if ("cols".equals(suffix) && prefs.contains("selector_columns")) return prefs.getInt("selector_columns", bootDefault);
        if ("rows".equals(suffix) && prefs.contains("selector_rows")) {
            int rows = prefs.getInt("selector_rows", bootDefault);
            // Bar style allows at most three rows. A larger stored value is replaced by
            // bootDefault clamped to 1..3, so rows 5 with bootDefault 4 gives 3, and with
            // bootDefault 0 gives 1.
            if ("bar".equals(style) && rows > 3) rows = Math.min(3, Math.max(1, bootDefault));
            return rows;
        }
        return bootDefault;
    }

    private void seedDefaultItems() {
        List<FlowRule> defaults = new ArrayList<>();
        String[] controls = new String[]{"click", "double", "long", "left", "right", "sticker"};
        // One default item is created per control. "rotate" from FLOW_TRIGGERS gets no default
        // item.
        for (String control : controls) defaults.add(new FlowRule(control, getActionLabel(control), control, getCurrentMac()));
        saveSceneList(defaults);
    }

    private static String normalizeCondition(String value) {
        if ("property".equals(value)) return "property";
        if (KIND_EVCC.equals(value)) return KIND_EVCC;
        if ("selector_item".equals(value)) return "selector_item";
        if ("variable".equals(value)) return "variable";
        return "always";
    }

    public static int arcWidth(String position) {
        return "arc".equals(normalizePosition2(position)) ? 560 : 480;
    }

    private String readSelectorOrientation(String suffix, String bootDefault) {
        String style = getSelectorStyle();
        if (!"bar".equals(style) && !"focus".equals(style)) return bootDefault;
        if ("orient".equals(suffix) && prefs.contains("selector_orientation")) {
            String value = prefs.getString("selector_orientation", bootDefault);
            // Any stored value other than "vertical" reads as "horizontal".
            return "vertical".equals(value) ? "vertical" : "horizontal";
        }
        return bootDefault;
    }

    // One-shot migration that resets implausible rail sizes to the layout defaults.
    private void migrateRailLayout() {
        if (prefs.getBoolean("selector_rail_layout_v1", false)) return;
        android.content.SharedPreferences.Editor editor = prefs.edit().putBoolean("selector_rail_layout_v1", true);
        int w = prefs.contains("ss_rail_w") ? prefs.getInt("ss_rail_w", 220) : 220;
        int cols = prefs.contains("ss_rail_cols") ? prefs.getInt("ss_rail_cols", 1) : 1;
        String orient = prefs.contains("ss_rail_orient") ? prefs.getString("ss_rail_orient", "vertical") : "vertical";
        // Width 900 or more, or 6 or more columns, marks the stored rail as corrupt. Then width
        // and columns are rewritten even when they fall inside the normal bounds for their
        // orientation.
        boolean corrupt = w >= 900 || cols >= 6;
        if ("horizontal".equals(orient)) {
            // For horizontal rails, a width of 500 is raised to 520 only when corrupt. A width of
            // 400 is always raised.
            if (corrupt || w < 420) editor.putInt("ss_rail_w", 520);
            if (corrupt || cols > 3) editor.putInt("ss_rail_cols", 2);
            if (!prefs.contains("ss_rail_rows") || prefs.getInt("ss_rail_rows", 6) > 6) editor.putInt("ss_rail_rows", 4);
        } else {
            if (corrupt || w <= 220) editor.putInt("ss_rail_w", 300);
            if (corrupt || cols > 2) editor.putInt("ss_rail_cols", 1);
            if (!prefs.contains("ss_rail_rows") || prefs.getInt("ss_rail_rows", 6) > 8) editor.putInt("ss_rail_rows", 6);
        }
        // A rail height that is absent or below 640 becomes 720. This applies to either
        // orientation.
        if (!prefs.contains("ss_rail_h") || prefs.getInt("ss_rail_h", 640) < 640) editor.putInt("ss_rail_h", 720);
        editor.apply();
    }

    private static String normalizeBrand(String brand) {
        String value = brand == null ? "auto" : brand;
        // Null and unknown brands give "auto".
        for (String item : BRANDS) if (item.equals(value)) return item;
        return "auto";
    }

    public static int layoutHeight(String position) {
        String mode = normalizePosition2(position);
        if ("rail".equals(mode)) return 720;
        if ("focus".equals(mode)) return 280;
        if ("hud".equals(mode)) return 180;
        if ("arc".equals(mode) || "ring".equals(mode)) return 520;
        return 110;
    }

    private String buildKey(String control, int model, String suffix) {
        // For example, control " click", model 2 and suffix "icon" give "CLICK:2:icon". Only the
        // control part is trimmed and uppercased.
        return normalizeKey(control) + ":" + model + ":" + suffix;
    }

    // One-shot migration: the old 94 alpha default becomes 60.
    private void migrateSmokeAlpha() {
        if (prefs.getBoolean("selector_smoke_v1", false)) return;
        android.content.SharedPreferences.Editor editor = prefs.edit().putBoolean("selector_smoke_v1", true);
        // An absent selector_alpha counts as 94 and is set to 60.
        if (!prefs.contains("selector_alpha") || prefs.getInt("selector_alpha", 94) == 94) editor.putInt("selector_alpha", 60);
        java.util.Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()) {
            if (key != null && key.startsWith("ss_") && key.endsWith("_alpha")) {
                Object value = all.get(key);
                // Only Integer values exactly equal to 94 on ss_*_alpha keys are rewritten. Other
                // types and other numbers are left alone.
                if (value instanceof Integer && ((Integer) value).intValue() == 94) editor.putInt(key, 60);
            }
        }
        editor.apply();
    }

    private static String normalizeComparison(String value) {
        return "gt".equals(value) || "gte".equals(value) || "lt".equals(value) || "lte".equals(value) || "neq".equals(value) ? value : "eq";
    }

    private static boolean isStartxStoreEmpty(Context context) {
        SharedPreferences store = deviceProtectedContext(context.getApplicationContext()).getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        // This is true only when the store has no keys at all.
        return store.getAll().isEmpty();
    }

    public static String layoutOrientation(String position) {
        // Only the side rail is a vertical stack.
        return "rail".equals(normalizePosition2(position)) ? "vertical" : "horizontal";
    }

    public static String stripPrefixIfValid(String value) {
        // When isPrefixedId accepts the value, the first three characters are dropped. Otherwise
        // the result is "".
        return isPrefixedId(value) ? value.substring(3) : "";
    }

    public static String normalizeSkin(String skin) {
        String value = skin == null ? "" : skin;
        for (String known : SKINS) if (known.equals(value)) return known;
        // Only ids listed in SKINS are kept. Any other string or null gives "night_pro".
        return "night_pro";
    }

    private static String normalizeGesture(String gesture) {
        if (DeviceNameFormatter.isValidEventName(gesture)) return gesture;
        if ("manual".equals(gesture)) return gesture;
        if ("enter".equals(gesture)) return gesture;
        if ("left".equals(gesture) || "right".equals(gesture) || "rotate".equals(gesture)) return gesture;
        // Unknown gestures fall back to "click".
        for (String value : FLOW_TRIGGERS) if (value.equals(gesture)) return gesture;
        return "click";
    }

    private static List<String> splitCsv(String value) {
        List<String> items = new ArrayList<>();
        if (value == null) return items;
        // Parts are trimmed and blanks skipped, so "a, ,b" gives [a, b]. Null gives an empty list.
        for (String part : value.split(",")) if (part.trim().length() > 0) items.add(part.trim());
        return items;
    }

    // Default plate per selector style: focus is light, hud is flyme, the rest dark.
    public static String plateForLayout(String position) {
        String mode = normalizePosition2(position);
        if ("focus".equals(mode)) return "light";
        if ("hud".equals(mode)) return "flyme";
        return "dark";
    }

    public static String normalizeClassicSkin(String skin) {
        String value = skin == null ? "" : skin;
        for (String known : THEME_IDS) if (known.equals(value)) return known;
        return "classic";
    }

    private static List<ActionDelay> copyValidDelays(List<ActionDelay> source) {
        List<ActionDelay> target = new ArrayList<>();
        if (source == null) return target;
        // Null entries and "NONE" actions are dropped. Rebuilding through the constructor
        // normalizes the action and clamps the delay again.
        for (ActionDelay delay : source) if (delay != null && !"NONE".equals(delay.action)) target.add(new ActionDelay(delay.action, delay.delayMs));
        return target;
    }

    // MAC becomes ble-xxxxxxxxxxxx; an absent MAC gives "".
    public static String toBleName(String mac) {
        String compact = normalizeKey(mac).replace(":", "");
        // For example, "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF" after normalizeKey and colon
        // removal, and then "ble-aabbccddeeff".
        return compact.length() == 0 ? "" : "ble-" + compact.toLowerCase();
    }

    // Default column count per selector style.
    public static int columnsForLayout(String position) {
        String mode = normalizePosition2(position);
        if ("rail".equals(mode)) return 6;
        if ("bar".equals(mode) || "dock".equals(mode)) return 1;
        return 2;
    }

    public static String normalizeFaceStyle(String style) {
        String value = style == null ? "" : style;
        for (String known : CARD_STYLE_IDS) if (known.equals(value)) return known;
        return "flat";
    }

    private static List<String> normalizeCommands(List<String> commands) {
        List<String> items = new ArrayList<>();
        if (commands == null) return items;
        for (String command : commands) {
            String value = normalizeCommand(command);
            // Unrecognised commands are dropped rather than kept as "NONE", so the result can be
            // shorter than the input.
            if (!"NONE".equals(value)) items.add(value);
        }
        return items;
    }

    // Default width per selector style.
    public static int layoutWidth(String position) {
        String mode = normalizePosition2(position);
        if ("rail".equals(mode)) return 300;
        if ("hud".equals(mode)) return 560;
        if ("focus".equals(mode)) return 920;
        if ("dock".equals(mode)) return 1100;
        if ("arc".equals(mode) || "ring".equals(mode)) return 520;
        return 1100;
    }

    public static String normalizeSize(String size) {
        // Anything other than slim or standard, null included, becomes "bold", not the middle
        // size.
        return "slim".equals(size) || "standard".equals(size) ? size : "bold";
    }

    private static List<FlowCondition> copyRules(List<FlowCondition> source) {
        List<FlowCondition> target = new ArrayList<>();
        if (source == null) return target;
        // "always" conditions and null entries are not copied. The copy holds only real
        // conditions.
        for (FlowCondition rule : source) if (rule != null && !"always".equals(rule.condition)) {
            target.add(new FlowCondition(rule.condition, rule.subject, rule.minLevel, rule.maxLevel, rule.comparator, rule.value));
            // The six-argument constructor resets category to "", so it is copied back after
            // construction.
            target.get(target.size() - 1).category = rule.category;
        }
        return target;
    }

    public static int iconSizeForLayout(String position) {
        String mode = normalizePosition2(position);
        if ("dock".equals(mode) || "arc".equals(mode)) return 24;
        if ("hud".equals(mode)) return 36;
        return 72;
    }

    public static String collapseSpaces(String value) {
        return value == null ? "" : value.replaceAll("[\\p{Z}\\s\\p{Cc}]+", " ").trim();
    }

    public static String normalizeBrandCode(String brand) {
        String value = brand == null ? BRAND_LYNK08 : brand;
        for (String known : CAR_SKIN_IDS) if (known.equals(value)) return known;
        return BRAND_LYNK08;
    }

    private static boolean isStageFitKey(String key) {
        return "stage_fit_size".equals(key) || "stage_fit_gap".equals(key) || "stage_fit_font".equals(key);
    }

    public static String normalizeKey(String key) {
        return key == null ? "" : key.trim().toUpperCase();
    }

    public static String normalizePosition(String position) {
        if (position == null) return "center";
        // "cards" is accepted although it is not listed in LAYOUT_MODES. Null and unknown values
        // give "center".
        if ("cards".equals(position)) return "cards";
        for (String known : LAYOUT_MODES) if (known.equals(position)) return known;
        return "center";
    }

    public static String normalizePlate(String plate) {
        // Null and unknown plates give "light".
        if (plate == null) return "light";
        for (String known : MODE_NAMES) if (known.equals(plate)) return known;
        return "light";
    }

}
