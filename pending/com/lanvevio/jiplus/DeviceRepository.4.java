package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

// Reads and writes stored per-device settings: overlays, flow conditions, scenes, vehicle info and display options.
public final class DeviceRepository {
    public static final String THEME_NATIONAL_LYNK06 = "national_lynk06";
    public static final String CMD_SIDANDE_TEMPERATURE = "SIDANDE_TEMPERATURE";
    public static final String KIND_MI_BUTTON = "mi_button";
    public static final String THEME_DARK = "dark";
    public static final String KIND_STEERING_LEFT = "steering_left";
    /**
     * KINDS holds exactly 12 entries, and KIND_COUNT must change with it.
     */
    public static final int KIND_COUNT = 12;
    public static final String CMD_SIDANDE_EFFECT = "SIDANDE_EFFECT";
    public static final String KIND_STEERING_RIGHT = "steering_right";
    public static final String CMD_SURCAM_START = "SURCAM_START";
    public static final String THEME_NEON_GLASS = "neon_glass";
    public static final String CMD_SURCAM_STOP = "SURCAM_STOP";
    public static final String CMD_SURCAM_MARK = "SURCAM_MARK";
    public static final String THEME_CYBER_METAL = "cyber_metal";
    public static final String CMD_SURCAM_RAIN_ON = "SURCAM_RAIN_ON";
    public static final String THEME_LUMEN_FLOW = "lumen_flow";
    public static final String CMD_SURCAM_RAIN_OFF = "SURCAM_RAIN_OFF";
    public static final String CMD_SURCAM_REAR_SHOW = "SURCAM_REAR_SHOW";
    public static final String CMD_SURCAM_REAR_HIDE = "SURCAM_REAR_HIDE";
    public static final String CMD_HVAC_TEMP = "HVAC_TEMP";
    public static final String THEME_GLASS_DARK = "glass_dark";
    public static final String CMD_HVAC_TEMP_UP = "HVAC_TEMP_UP";
    public static final String CMD_HVAC_TEMP_DOWN = "HVAC_TEMP_DOWN";
    public static final String CMD_HVAC_FAN = "HVAC_FAN";
    public static final String CMD_HVAC_FAN_UP = "HVAC_FAN_UP";
    public static final String CMD_HVAC_FAN_DOWN = "HVAC_FAN_DOWN";
    public static final String THEME_LIGHT = "light";
    public static final String CMD_SELECTOR = "SELECTOR";
    public static final String POSITION_SIDE = "side";
    public static final String THEME_MATCHA_BREEZE = "matcha_breeze";
    public static final String POSITION_BOTTOM = "bottom";
    public static final String THEME_NEBULA_SPACE = "nebula_space";
    public static final String KIND_STICKER = "sticker";
    public static final String KIND_LYNK = "lynk";
    public static final String THEME_LYNK08 = "lynk08";
    public static final String POSITION_RIGHT = "right";
    public static final String THEME_PORSCHE_918 = "porsche_918";
    public static final String LEGACY_MODE = "legacy";
    public static final String THEME_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String THEME_SAKURA = "sakura";
    public static final String ASSISTANT = "assistant";
    public static final String THEME_LYNK = "lynk";
    public static final String THEME_NATIONAL_LYNK_Z20 = "national_lynk_z20";
    public static final String CMD_PLAY_PAUSE = "PLAY_PAUSE";
    public static final String KIND_UNIVERSAL = "universal";
    public static final String THEME_PEACH = "peach";
    public static final String CMD_NEXT = "NEXT";
    public static final String THEME_NATIONAL_GALAXY_E8 = "national_galaxy_e8";
    public static final String[] KINDS = {"auto", "lynk", "zeekr", "sticker", "universal", "mi", "mi_eight", "knob_x",
            "mi_knob", "mi_button", "steering_left", "steering_right"};
    public static final String[] SELECTOR_STYLES = {"focus", "bar", "dock", "rail", "hud", "arc", "ring"};
    public static final String[] WEIGHTS = {"slim", "standard", "bold"};
    public static final String[] THEME_MODES = {"light", "dark", "flyme", "auto"};
    private boolean cursorDirty;
    private final SharedPreferences prefs;

    public static final class DeviceInfo {
        public String mac;
        public String name;
        public String kind;
        public String firmware;
        public String brand;
        public String deviceId;

        public DeviceInfo(String macValue, String nameValue, String kindValue, String versionValue, String brandValue) {
            mac = normalizeKey(macValue);
            name = nameValue == null ? "" : nameValue.trim();
            // A missing kind defaults to "knob".
            kind = kindValue == null || kindValue.length() == 0 ? "knob" : kindValue;
            firmware = versionValue == null ? "" : versionValue.trim();
            // A missing brand is derived from the trimmed name and the resolved kind.
            brand = brandValue == null || brandValue.length() == 0 ? buildDeviceId(name, kind) : brandValue;
            deviceId = toBleName(mac);
        }
    }

    public static final class ActionDelay {
        public String action;
        public long delayMs;

        public ActionDelay(String actionValue) {
            this(actionValue, 0L);
        }

        public ActionDelay(String actionValue, long delayValue) {
            action = normalizeModel(actionValue);
            // The delay is clamped to 0..60000 ms, so 90000 becomes 60000 and -5 becomes 0.
            delayMs = Math.max(0L, Math.min(60000L, delayValue));
        }
    }

    public static final class FlowCondition {
        public String condition;
        public String subject;
        public int minLevel;
        public int maxLevel;
        public String comparator;
        public String value;
        public String target;

        public FlowCondition(String conditionValue) {
            this(conditionValue, "", 0, 0, "eq", "");
        }

        public FlowCondition(String conditionValue, String subjectValue, int minValue, int maxValue,
                String comparatorValue, String valueText) {
            condition = normalizeCondition(conditionValue);
            subject = subjectValue == null ? "" : subjectValue.trim();
            // Negative levels become 0. minLevel is not required to be at most maxLevel.
            minLevel = Math.max(0, minValue);
            maxLevel = Math.max(0, maxValue);
            comparator = normalizeComparison(comparatorValue);
            value = valueText == null ? "" : valueText.trim();
            target = "";
        }

        public FlowCondition(String conditionValue, String targetValue, String comparatorValue, String valueText) {
            this(conditionValue, "", 0, 0, comparatorValue, valueText);
            // target is set after delegating, because the six-argument constructor resets it to
            // "".
            target = targetValue == null ? "" : targetValue.trim();
        }
    }

    public List<FunctionCatalog.FunctionEntry> getEnabledFunctions(String key, List<FunctionCatalog.FunctionEntry> all) {
        // Without a stored override for this key the result is an empty list, not the entries
        // enabled by default.
        if (!hasFunctionOverride(key)) {
            return new ArrayList<>();
        }
        JSONObject overrides = loadFunctionOverrides(key);
        // Migrates a plain selector list into per-function overrides: selected entries are enabled, and
        // entries sharing a group with a selected one (or ungrouped, if a selected one is ungrouped) are disabled.
        if (overrides == null && !getSelectorFunctions(key).isEmpty()) {
            List<String> selectedIds = getSelectorFunctions(key);
            JSONObject migrated = new JSONObject();
            for (String id : selectedIds) {
                try {
                    migrated.put(id, true);
                } catch (Exception ignored) {}
            }
            List<String> selectedGroups = new ArrayList<>();
            boolean hasUngroupedSelection = false;
            for (FunctionCatalog.FunctionEntry entry : all) {
                if (entry == null || !selectedIds.contains(entry.id)) {
                    continue;
                }
                String group = entry.group == null ? "" : entry.group.trim();
                if (group.length() == 0) {
                    hasUngroupedSelection = true;
                } else if (!selectedGroups.contains(group)) {
                    selectedGroups.add(group);
                }
            }
            for (FunctionCatalog.FunctionEntry entry : all) {
                if (entry == null) {
                    continue;
                }
                try {
                    String group = entry.group == null ? "" : entry.group.trim();
                    if (selectedIds.contains(entry.id)) {
                        migrated.put(entry.id, true);
                    } else if (group.length() == 0 && hasUngroupedSelection
                            || group.length() > 0 && selectedGroups.contains(group)) {
                        migrated.put(entry.id, false);
                    }
                } catch (Exception ignored) {}
            }
            // The migrated map is written and then read back, so later calls find overrides and
            // skip this migration.
            prefs.edit().putString("selector_function_overrides" + deviceSuffix(key), migrated.toString()).apply();
            overrides = loadFunctionOverrides(key);
        }
        List<FunctionCatalog.FunctionEntry> enabled = new ArrayList<>();
        for (FunctionCatalog.FunctionEntry entry : all) {
            // Entries not selected for the car are dropped whatever their override says.
            if (entry == null || !FunctionFilter.isSelectedForCar(entry)) {
                continue;
            }
            // Entries missing from the overrides fall back to defaultEnabled, and so does a stored
            // value that is not a boolean.
            boolean selected = overrides != null && overrides.has(entry.id)
                    ? overrides.optBoolean(entry.id, entry.defaultEnabled)
                    : entry.defaultEnabled;
            if (selected) {
                enabled.add(entry);
            }
        }
        return enabled;
    }

    public void setStepNames(String key, List<String> names) {
        List<ActionDelay> delays = new ArrayList<>();
        if (names != null) {
            for (String name : names) delays.add(new ActionDelay(name));
        }
        setActionDelays(key, delays);
    }

    boolean setMenuOverlayRemembered(String key, boolean remember) {
        try {
            String normalized = normalizeKey(key);
            if (normalized.length() == 0) return false;
            JSONObject options = new JSONObject(prefs.getString("menu_overlay_remember", "{}"));
            // Remembering is the default, so only false is stored; true removes the key's entry.
            if (remember) options.remove(normalized);
            else options.put(normalized, false);
            // commit is used so the caller gets the write result. Parse errors also return false.
            return prefs.edit().putString("menu_overlay_remember", options.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    public void setStagePlanIcons(String style) {
        prefs.edit().putString("stage_plan_icons", PlanIcons.normalizeStyle(style)).apply();
    }

    public String getDeviceControlMode(String key) {
        // A custom kind forces "direct" and ignores any stored mode.
        if (hasCustomKind(key)) return "direct";
        // Lookup order is per-device, then global, then LEGACY_MODE.
        return prefs.getString("device_control_mode" + deviceSuffix(key), prefs.getString("device_control_mode", LEGACY_MODE));
    }

    public String getConditionHint(String key) {
        String condition = getFlowCondition(key);
        if ("property".equals(condition)) return "属性值满足？";
        if ("selector_item".equals(condition)) return "选择器当前功能匹配？";
        if ("evcc".equals(condition)) return "EVCC 已连接？";
        // Any condition other than property, selector_item or evcc shows the always-run hint.
        return "始终执行";
    }

    String getOverlayThemePackage(String key) {
        try {
            String value = new JSONObject(prefs.getString("menu_overlay_theme_package", "{}"))
                    .optString(normalizeKey(key), "");
            return value;
        } catch (Exception ignored) { return ""; }
    }

    public void resetDefaults() {
        // The style is read once, and every default below is derived from it.
        String style = getSelectorStyle();
        setOffsetX(0);
        setHeight2(iconSizeForLayout(style));
        setWidth(widthForLayout(style));
        setHeight(layoutHeight(style));
        setDialSize(arcWidth(style));
        setScale(100);
        setTextSize(20);
        setAlpha(defaultAlpha(style));
        setOrientation(layoutOrientation(style));
        setColumns(railSlotCount(style));
        setRows(columnsForLayout(style));
        setPlate(plateForLayout(style));
        setSelectorDuration(3500);
    }

    public int getDefaultHeight() {
        // The stored height is clamped to 52..1000, with the style's height used when nothing is
        // stored.
        return loadClampedInt("h", layoutHeight(getSelectorStyle()), 52, 1000);
    }

    public void setStepNamesArray(String key, String[] names) {
        List<String> data = new ArrayList<>();
        if (names != null) Collections.addAll(data, names);
        setStepNames(key, data);
    }

    boolean setMenuOverlayShowAll(String key, boolean showAll) {
        try {
            String normalized = normalizeKey(key);
            if (normalized.length() == 0) return false;
            JSONObject options = new JSONObject(prefs.getString("menu_overlay_show_all", "{}"));
            // Only true is stored; false removes the key's entry, so absence means not showing
            // all.
            if (!showAll) options.remove(normalized); else options.put(normalized, true);
            return prefs.edit().putString("menu_overlay_show_all", options.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public boolean setTemporaryMenuWake(String key, String gesture) {
        if (!hasDevice(key)) return false;
        String value = normalizeGesture2(gesture); if (value == null) return false;
        String suffix = deviceSuffix(key); String name = "temporary_menu_wake" + suffix;
        // An unchanged gesture returns true without writing, so the nav revision only increases
        // when the value really changes.
        if (value.equals(prefs.getString(name, ""))) return true;
        return prefs.edit().putString(name, value)
                .putLong("knob_nav_revision" + suffix, prefs.getLong("knob_nav_revision" + suffix, 0L) + 1L)
                .commit();
    }

    public String getFlowOperator(String flowId) { return prefs.getString("flow_operator_" + flowId, "eq"); }
    boolean isJilistenAutoResume() { return prefs.getBoolean("jilisten_auto_resume:" + getVehicleProfileId(), false); }
    String getOverlayThemeProduct(String key) {
        // A stored value that does not match the product pattern reads back as an empty string.
        try { String product = new JSONObject(prefs.getString("menu_overlay_theme_product", "{}")).optString(normalizeKey(key), ""); return product.matches("theme\\.[a-z0-9][a-z0-9._-]{1,62}") ? product : ""; }
        catch (Exception ignored) { return ""; }
    }
    boolean clearOverlayEntry(String key, int source, String target, String option) {
        // The position and size entries are replaced by empty objects rather than removed, so the
        // key remains present in both maps.
        try { JSONObject pos=new JSONObject(prefs.getString("menu_overlay_positions","{}")),sizes=new JSONObject(prefs.getString("menu_overlay_sizes","{}")); String k=overlayKey(key,source,target,option); pos.put(k,new JSONObject()); sizes.put(k,new JSONObject()); return prefs.edit().putString("menu_overlay_positions",pos.toString()).putString("menu_overlay_sizes",sizes.toString()).commit(); }
        catch (Exception ignored) { return false; }
    }
    public boolean isHorizontalLayout() { return !"vertical".equals(getOrientation()); }

    public void setFlowCondition(String flowId, String condition) {
        // Setting a single condition removes the stored list, so the single key becomes the only
        // source for this flow.
        prefs.edit().putString("flow_condition_" + flowId, normalizeCondition(condition))
                .remove("flow_conditions_" + flowId).apply();
    }

    boolean setOverlaySize(String key, int source, String target, int width, int height) {
        return saveOverlaySize(key, source, target, width, height, getLayoutMode(key));
    }

    public void setTheme(String name) {
        // Any name other than gold, orange or pink, including null, is stored as "blue".
        if (!"gold".equals(name) && !"orange".equals(name) && !"pink".equals(name)) name = "blue";
        prefs.edit().putString("theme", name).apply();
    }

    public FlowRule activateScene(String ruleId, String actionName) {
        // The scene is first added with action "manual" and no MAC. The reloaded copy with the
        // same trigger is then disabled and given actionName. If none matches, the added scene is
        // returned unchanged.
        FlowRule snapshot = addScene(ruleId, "manual", "");
        List<FlowRule> scenes = loadScenes();
        for (FlowRule scene : scenes) {
            if (scene.trigger.equals(snapshot.trigger)) {
                scene.enabled = false;
                scene.actionName = actionName;
                snapshot = scene;
                break;
            }
        }
        saveSceneList(scenes);
        return snapshot;
    }

    public String getFlowOrder(String flowId) {
        return prefs.getString("flow_order_" + flowId, "event,condition,action,else");
    }

    boolean clearOverlayPosition(String key, int source) { return clearOverlayEntries(key, source, getLayoutMode(key)); }

    public String getOrientation() {
        return getPrefOrDefault("orient", layoutOrientation(getSelectorStyle()));
    }

    public void setFlowConditions(String flowId, List<FlowCondition> conditions) {
        List<FlowCondition> copy = copyRules(conditions);
        FlowCondition first = copy.isEmpty() ? new FlowCondition("always") : copy.get(0);
        // The first condition is also written to the single-value keys that the flow getters read.
        // An empty list stores "always" with blank subject and zero levels. minLevel goes to the
        // property key and maxLevel to the area key. target is kept only in the JSON list.
        prefs.edit().putString("flow_conditions_" + flowId, conditionsToJson(copy).toString())
                .putString("flow_condition_" + flowId, first.condition)
                .putString("flow_selector_item_" + flowId, first.subject)
                .putInt("flow_property_" + flowId, first.minLevel)
                .putInt("flow_area_" + flowId, first.maxLevel)
                .putString("flow_operator_" + flowId, first.comparator)
                .putString("flow_value_" + flowId, first.value).apply();
    }

    boolean saveOverlaySize(String key, int source, String target, int width, int height, String option) {
        try {
            JSONObject item = new JSONObject(prefs.getString("menu_overlay_sizes", "{}"));
            String actual = overlayKey(key, source, target, option);
            // Width and height are each clamped to 0..10000 before storing.
            item.put(actual, new JSONObject().put("w", IndexMath.clamp(width, 0, 10000)).put("h", IndexMath.clamp(height, 0, 10000)));
            return prefs.edit().putString("menu_overlay_sizes", item.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    boolean saveToastPosition(String key, int left, int top) {
        try {
            int absoluteLeft = IndexMath.clamp(left, 0, 10000);
            int absoluteTop = IndexMath.clamp(top, 0, 10000);
            JSONObject positions = new JSONObject(prefs.getString("toast_positions", "{}"));
            // Both a coarse position in hundredths and the exact anchor are stored. For example
            // left 2549 and top 2550 give x 25, y 26, anchorX 2549 and anchorY 2550.
            positions.put(key, new JSONObject().put("x", Math.round(absoluteLeft / 100f)).put("y", Math.round(absoluteTop / 100f)).put("anchorX", absoluteLeft).put("anchorY", absoluteTop));
            return prefs.edit().putString("toast_positions", positions.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public FlowRule createScene(String ruleId, String actionName) {
        return addScene(ruleId, actionName, getCurrentMac());
    }

    public int getFlowProperty(String flowId) { return prefs.getInt("flow_property_" + flowId, 0); }

    public ButtonSpec getKnobNav(String key) {
        return ButtonSpec.parse(prefs.getString("knob_nav" + deviceSuffix(key), "{}"));
    }

    boolean clearOverlayEntries(String key, int source, String option) {
        try {
            JSONObject item = new JSONObject(prefs.getString("menu_overlay_positions", "{}"));
            item.remove(overlayKey(key, source, "bar", option));
            item.remove(overlayKey(key, source, "panel", option));
            String[] panels = {"panel_temp", "panel_fan", "panel_volume", "panel_power", "panel_toggle", "panel_seat", "panel_chips", "panel_generic"};
            for (String panel : panels) item.remove(overlayKey(key, source, panel, option));
            // For the center option, the entries under buildKey's form of the key are removed as
            // well.
            if ("center".equals(option)) { item.remove(buildKey(key, source, "bar")); item.remove(buildKey(key, source, "panel")); }
            SharedPreferences.Editor edit = prefs.edit().putString("menu_overlay_positions", item.toString());
            // If the sizes map fails to parse, only the positions are committed; the outer commit
            // still runs.
            try {
                JSONObject sizes = new JSONObject(prefs.getString("menu_overlay_sizes", "{}"));
                sizes.remove(overlayKey(key, source, "bar", option));
                sizes.remove(overlayKey(key, source, "panel", option));
                for (String panel : panels) sizes.remove(overlayKey(key, source, panel, option));
                edit.putString("menu_overlay_sizes", sizes.toString());
            } catch (Exception ignored) {}
            return edit.commit();
        } catch (Exception ignored) { return false; }
    }

    public void setFlowConditionsArray(String flowId, FlowCondition[] conditions) {
        List<FlowCondition> data = new ArrayList<>();
        if (conditions != null) Collections.addAll(data, conditions);
        setFlowConditions(flowId, data);
    }

    boolean setOverlayThemePackage(String key, String token) {
        // null is rejected and an empty token clears the entry. Otherwise exactly 32 lowercase hex
        // characters are required, and uppercase is not lowercased first.
        if (token == null || !(token.isEmpty() || token.matches("[a-f0-9]{32}"))) return false;
        try {
            JSONObject packages = new JSONObject(prefs.getString("menu_overlay_theme_package", "{}"));
            if (token.isEmpty()) packages.remove(normalizeKey(key)); else packages.put(normalizeKey(key), token);
            return prefs.edit().putString("menu_overlay_theme_package", packages.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public boolean setToastPosition(String key, int x, int y) {
        try {
            JSONObject positions = new JSONObject(prefs.getString("toast_positions", "{}"));
            // Coordinates are clamped to 0..100. The whole entry is replaced, so any anchors saved
            // by saveToastPosition are dropped.
            positions.put(key, new JSONObject().put("x", Math.max(0, Math.min(100, x))).put("y", Math.max(0, Math.min(100, y))));
            return prefs.edit().putString("toast_positions", positions.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public FlowRule addScene(String ruleId, String actionName, String macValue) {
        List<FlowRule> scenes = loadScenes();
        String base = "scene_" + System.currentTimeMillis(); int suffix = 2;
        String id = base;
        // Ids are unique within the stored list: scene_<millis>, then scene_<millis>_2, _3 and so
        // on for scenes created in the same millisecond.
        while (containsSceneId(scenes, id)) {
            id = base + "_" + suffix++;
        }
        FlowRule scene = new FlowRule(id, ruleId, actionName, macValue);
        scenes.add(scene);
        saveSceneList(scenes);
        // The new scene's trigger starts with empty delays, no else actions and the "always"
        // condition. This replaces anything already stored under that trigger.
        setActionDelays(scene.trigger, new ArrayList<>());
        setFlowElseActions(scene.trigger, new ArrayList<>());
        setFlowConditions(scene.trigger, new ArrayList<>());
        return scene;
    }

    public String getFlowSelectorItem(String flowId) {
        return prefs.getString("flow_selector_item_" + flowId, "");
    }

    boolean isDarkMode(Context context, String key, String skin) {
        // The fallback is dark for every skin except one normalizing to "mist"; non-dark skins
        // return it directly.
        boolean fallback = !"mist".equals(normalizeSkin(skin));
        if (!isDarkSkin(skin)) return fallback;
        String mode = getDaynightMode(key);
        if ("light".equals(mode)) return false;
        if ("dark".equals(mode)) return true;
        // Only "light", "dark" and "auto" override the skin. Any other mode falls back.
        if ("auto".equals(mode)) return isNightMode(context);
        return fallback;
    }

    public String getPlate() {
        return normalizePlate(getPrefOrDefault("plate", plateForLayout(getSelectorStyle())));
    }

    public void setFlowElse(String flowId, String action) {
        String value = normalizeCommand(action);
        // Setting a single else action removes the stored else list, so the single key becomes the
        // only source.
        prefs.edit().putString("flow_else_" + flowId, value)
                .remove("flow_else_actions_" + flowId).apply();
    }

    boolean setOverlayThemeProduct(String key, String product) {
        try {
            // The product is lowercased before matching. It must be "theme." followed by 2 to 63
            // characters, the first a letter or digit.
            String normalized = normalizeKey(key), value = product == null ? "" : product.trim().toLowerCase(Locale.ROOT);
            if (normalized.length() == 0 || !(value.isEmpty() || value.matches("theme\\.[a-z0-9][a-z0-9._-]{1,62}"))) return false;
            JSONObject products = new JSONObject(prefs.getString("menu_overlay_theme_product", "{}"));
            if (value.isEmpty()) products.remove(normalized); else products.put(normalized, value);
            return prefs.edit().putString("menu_overlay_theme_product", products.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public void setVehicleInfo(String vin, String make, String model, String year) {
        String normalizedVin = extractVin(vin);
        // An empty or unrecognized VIN keeps the stored one instead of clearing it.
        if (normalizedVin.isEmpty()) normalizedVin = getVehicleVin();
        String cleanMake = make == null ? "" : make.trim();
        String cleanModel = model == null ? "" : model.trim();
        String cleanYear = year == null ? "" : year.trim();
        // The title is derived from the cleaned values and stored alongside them.
        String displayName = resolveCarModel(normalizedVin, cleanMake, cleanModel, "");
        prefs.edit().putString("vehicle_vin", normalizedVin)
                .putString("vehicle_make", cleanMake)
                .putString("vehicle_model", cleanModel)
                .putString("vehicle_year", cleanYear)
                .putString("vehicle_title", displayName).apply();
    }

    public String getDeviceAlias(String key) {
        return prefs.getString("device_alias" + deviceSuffix(key), "");
    }

    public String getFlowValue(String flowId) { return prefs.getString("flow_value_" + flowId, ""); }

    public int getBattery() { return prefs.getInt("battery", -1); }

    public boolean isPlateSet() { return isFlymeStyle(getPlate()); }

    public void setFlowElseActions(String flowId, List<ActionDelay> actions) {
        List<ActionDelay> clean = copyValidDelays(actions);
        // An empty else list stores "NONE" as the single else action.
        String first = clean.isEmpty() ? "NONE" : clean.get(0).action;
        prefs.edit().putString("flow_else_actions_" + flowId, actionDelaysToJson(clean).toString())
                .putString("flow_else_" + flowId, first).apply();
    }

    public void setOperationDisplayMode(String mode) {
        prefs.edit().putString("operation_display_mode", normalizeToastType(mode)).apply();
    }

    public void setVehicleProfile(String id, boolean complete) {
        CarSession.Profile profile = CarSession.findModel(id);
        // The title is taken from the profile's brand, replacing any vehicle title stored before.
        prefs.edit().putString("vehicle_profile_id", profile.id)
                .putBoolean("vehicle_profile_confirmed", complete)
                .putString("vehicle_title", profile.brand).apply();
    }

    public String getKnobCycleCurrent(String key) {
        return prefs.getString("knob_cycle_current" + deviceSuffix(key), "");
    }

    synchronized void flushPreferences() {
        // Committing an empty editor forces pending writes to disk. The dirty flag is cleared only
        // if that commit succeeds.
        if (cursorDirty && prefs.edit().commit()) cursorDirty = false;
    }

    public long getLastScreenOffAt() { return prefs.getLong("last_screen_off_at", 0L); }

    public boolean isKnobAvailable() { return isDarkMode(null); }

    public void setElseActionNames(String flowId, List<String> names) {
        List<ActionDelay> delays = new ArrayList<>();
        if (names != null) {
            for (String name : names) delays.add(new ActionDelay(name));
        }
        setFlowElseActions(flowId, delays);
    }

    public void setOperationToastEnabled(boolean enabled) {
        prefs.edit().putBoolean("operation_toast_enabled", enabled).apply();
    }

    public void setVoiceAnnounce(boolean enabled) {
        prefs.edit().putBoolean("voice_announce", enabled).apply();
    }
}
