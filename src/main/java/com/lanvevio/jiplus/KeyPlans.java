/*
 * Models the key-button plans of connected devices: a table of key actions built from SchemeSet
 * functions, eight shortcut presets, and the KeyConfig and KeyPlan classes, which go to and from
 * JSON with strict checks. Scheme strings link the parts: detectScheme turns the gesture keys a
 * device reports into a scheme, ShortcutPreset.buildMappings turns that scheme's gesture keys into
 * action names, and each KeyPlan holds one slot per mapped action name. isApplicable decides
 * whether a catalog binding can serve an action, and applyKeyAction returns an adjusted copy for
 * it. conflictMessage scans every other device's stored configuration for a gesture already used
 * to switch plans.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class KeyPlans {
    static final String schemeEight = "eight";
    static final String schemeTriple = "triple";
    static final String schemeMagnetic = "magnetic";
    static final String schemeSticker = "sticker";
    static final String schemeSingle = "single";
    /**
     * Keyed by action name in registration order: stepped families first, then the seat cycles,
     * then the plain actions.
     */
    static final Map<String, KeyAction> actions = new LinkedHashMap<>();
    /**
     * Starts as a copy of SchemeSet.functionsByKey, so the entries added below stay out of that
     * map.
     */
    static final Map<String, SchemeSet.KnobFunction> functions = new LinkedHashMap<>(SchemeSet.functionsByKey);
    static final List<ShortcutPreset> presets;
    static {
        // These entries must be added before the loops below, which read functions.get(key).label
        // and would throw NullPointerException for a missing key.
        functions.put("mute", new SchemeSet.KnobFunction("mute", "静音开关", false, "MUTE", "静音切换"));
        functions.put("favorite", new SchemeSet.KnobFunction("favorite", "吉听收藏当前歌曲", false, "jilisten:favorite"));
        functions.put("image_other", new SchemeSet.KnobFunction("image_other", "备用影像应用", false, ""));
        String[] families = {"volume", "temp", "pass_temp", "fan"};
        for (String family : families) {
            // Each family gives a down action with step -1 and an up action with step +1; for
            // example "temp" yields "temp_down" and "temp_up".
            registerAction(family + "_down", family, functions.get(family).label + "－", -1, false);
            registerAction(family + "_up", family, functions.get(family).label + "＋", 1, false);
        }
        String[] seats = {"vent", "pass_vent", "heat", "pass_heat", "wheel_heat", "program", "pass_program"};
        // Seat keys become long-press cycling actions with step 0, and isApplicable accepts them
        // only when buildOptions yields a list of at least two values.
        for (String key : seats) registerAction(key, key, functions.get(key).label + "切档", 0, true);
        String[] normal = {"ac", "recirc", "defog", "rear_defog", "massage", "pass_massage", "mirror", "shade", "reading", "play", "next", "previous", "music", "mark", "mute", "favorite", "image", "image_other"};
        for (String key : normal) registerAction(key, key, functions.get(key).label, 0, false);
        // Each preset has three gesture keys, used by the single-button schemes, and eight slots,
        // used in order for buttons mi_1 to mi_8 of the eight-key scheme.
        presets = Collections.unmodifiableList(Arrays.asList(
                new ShortcutPreset("daily", "日常通勤", "新手推荐 · 音乐、除雾与常用影像", new String[]{"play", "defog", "image"}, "volume_down", "volume_up", "previous", "next", "play", "defog", "recirc", "image"),
                new ShortcutPreset("music", "音乐随手控", "播放、上下曲与吉听快捷", new String[]{"play", "next", "previous"}, "volume_down", "volume_up", "previous", "next", "play", "mute", "music", "favorite"),
                new ShortcutPreset("ac", "空调快捷", "空调、循环、温度与除雾", new String[]{"ac", "recirc", "defog"}, "temp_down", "temp_up", "fan_down", "fan_up", "ac", "recirc", "defog", "rear_defog"),
                new ShortcutPreset("image", "影像停车", "常用与备用影像、灵视标记", new String[]{"image", "mark", "image_other"}, "image", "image_other", "mark", "mirror", "volume_down", "volume_up", "play", "mute"),
                new ShortcutPreset("summer", "夏季清凉", "主副驾通风、空调与风量", new String[]{"vent", "pass_vent", "ac"}, "temp_down", "temp_up", "fan_down", "fan_up", "vent", "pass_vent", "ac", "recirc"),
                new ShortcutPreset("winter", "冬季暖舱", "座椅加热、方向盘加热与除雾", new String[]{"heat", "wheel_heat", "defog"}, "temp_down", "temp_up", "heat", "pass_heat", "wheel_heat", "ac", "defog", "rear_defog"),
                new ShortcutPreset("seat", "座椅舒适", "主副驾通风、加热与按摩", new String[]{"massage", "program", "vent"}, "vent", "pass_vent", "heat", "pass_heat", "massage", "pass_massage", "program", "pass_program"),
                new ShortcutPreset("passenger", "副驾专用", "副驾温度、座椅与遮阳帘", new String[]{"pass_vent", "pass_heat", "pass_massage"}, "pass_temp_down", "pass_temp_up", "pass_vent", "pass_heat", "pass_massage", "pass_program", "shade", "reading")
        ));
    }
    private static void registerAction(String name, String scheme, String label, int step, boolean longPress) { actions.put(name, new KeyAction(name, scheme, label, step, longPress)); }

    /**
     * Linear search over the presets; returns null for an unknown id.
     */
    static ShortcutPreset findPreset(String id) { for (ShortcutPreset action : presets) if (action.id.equals(id)) return action; return null; }
    /**
     * Gesture that switches plans on the device itself; the single scheme has none and gets "".
     * KeyConfig.parseLevel accepts a non-empty selfSwitch only if it equals this value.
     */
    static String longPressKey(String scheme) { return schemeEight.equals(scheme) ? "mi_8_long" : schemeTriple.equals(scheme) || schemeMagnetic.equals(scheme) ? "mi_1_long" : schemeSticker.equals(scheme) ? "double" : ""; }
    static boolean isValidScheme(String scheme) { return java.util.Arrays.asList(schemeEight, schemeTriple, schemeMagnetic, schemeSticker, schemeSingle).contains(scheme); }
    static String schemeLabel(String scheme) {
        return schemeEight.equals(scheme) ? "八键" : schemeTriple.equals(scheme) ? "单键 · 单击、双击、长按" :
                schemeMagnetic.equals(scheme) ? "单键 · 单击、长按" : schemeSticker.equals(scheme) ? "灵动贴 · 单击、双击" : "单键 · 单击";
    }
    /**
     * The eight scheme needs exactly 24 keys covering every mi_1..mi_8 click, double and long
     * name, so a list of 24 keys missing mi_3_long gives "". The other schemes compare as sets, so
     * order and repeats are ignored; single needs exactly the one key "sticker". Anything else
     * gives "".
     */
    static String detectScheme(List<String> keys) {
        if (keys.size() == 24 && keys.contains("mi_8_click")) {
            for (int i = 1; i <= 8; i++) for (String suffix : new String[]{"click", "double", "long"}) if (!keys.contains("mi_" + i + "_" + suffix)) return "";
            return schemeEight;
        }
        if (new HashSet<>(keys).equals(new HashSet<>(java.util.Arrays.asList("mi_1_click", "mi_1_double", "mi_1_long")))) return schemeTriple;
        if (new HashSet<>(keys).equals(new HashSet<>(java.util.Arrays.asList("mi_1_click", "mi_1_long")))) return schemeMagnetic;
        if (new HashSet<>(keys).equals(new HashSet<>(java.util.Arrays.asList("click", "double")))) return schemeSticker;
        return keys.size() == 1 && keys.contains("sticker") ? schemeSingle : "";
    }
    /**
     * An empty name means an unassigned slot; otherwise it must be "fn:" followed by 1 to 160
     * letters, digits or the characters _ . : -.
     */
    static boolean isValidSlot(String name) { return name != null && (name.isEmpty() || name.matches("fn:[A-Za-z0-9_.:-]{1,160}")); }
    // Uses the function's own option list, or enumerates every step of a stepped slider (2..32 values).
    static String buildOptions(com.lanvevio.jiplus.FunctionCatalog.Binding function) {
        String label = KeyValueList.labelOf(function);
        // A non-blank option list always wins; with fewer than two entries the result is "" and
        // the slider path is not tried.
        if (label != null && !label.trim().isEmpty()) return KeyValueList.parse(label).keys.length < 2 ? "" : label;
        // Only sliders in step mode can be enumerated.
        if (!"slider".equals(FunctionCatalog.controlType(function)) || !"step".equals(FunctionCatalog.adjustmentMode(function))) return "";
        try {
            java.math.BigDecimal min = new java.math.BigDecimal(function.minValue);
            java.math.BigDecimal max = new java.math.BigDecimal(function.maxValue);
            java.math.BigDecimal step = new java.math.BigDecimal(function.step);
            if (step.signum() <= 0 || max.compareTo(min) <= 0) return "";
            java.math.BigDecimal[] division = max.subtract(min).divideAndRemainder(step);
            // Example: min 16, max 18, step 0.5 gives quotient 4 and remainder 0, so count is 5
            // and the result is 16=16;16.5=16.5;17=17;17.5=17.5;18=18.
            int count = division[0].intValueExact() + 1;
            // A span that is not a whole number of steps fails here; for example 0 to 1 with step
            // 0.3 leaves remainder 0.1.
            if (division[1].signum() != 0 || count < 2 || count > 32) return "";
            StringBuilder options = new StringBuilder();
            for (int i = 0; i < count; i++) {
                String value = min.add(step.multiply(java.math.BigDecimal.valueOf(i))).stripTrailingZeros().toPlainString();
                if (i > 0) options.append(';');
                options.append(value).append('=').append(value);
            }
            return options.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    // Two-state options for the shade: its own two options, or min/max of the range.
    private static String buildShadeOptions(com.lanvevio.jiplus.FunctionCatalog.Binding function) {
        // Only a list with exactly two entries is used as is; other lists fall through to the
        // numeric range.
        if (KeyValueList.parse(KeyValueList.labelOf(function)).keys.length == 2) return KeyValueList.labelOf(function);
        try {
            java.math.BigDecimal min = new java.math.BigDecimal(function.minValue);
            java.math.BigDecimal max = new java.math.BigDecimal(function.maxValue);
            if (max.compareTo(min) <= 0) return "";
            String open = min.stripTrailingZeros().toPlainString();
            String close = max.stripTrailingZeros().toPlainString();
            // Example: min 0 and max 100 give 0=0;100=100.
            return open + "=" + open + ";" + close + "=" + close;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Checks run in order: the shade needs no fixed write value and two states; other plain
     * actions accept any available binding; a fixed write value rules out stepped and long-press
     * actions; long-press needs an enumerable list; stepped actions need a step slider or a
     * non-blank options list.
     */
    static boolean isApplicable(KeyAction action, com.lanvevio.jiplus.FunctionCatalog.Binding function) {
        if (function == null || !ButtonActionCatalog.isAvailable(function)) return false;
        if ("shade".equals(action.name)) return (function.writeValue == null || function.writeValue.trim().isEmpty()) && !buildShadeOptions(function).isEmpty();
        if (action.step == 0 && !action.longPress) return true;
        if (function.writeValue != null && !function.writeValue.trim().isEmpty()) return false;
        if (action.longPress) return !buildOptions(function).isEmpty();
        return ButtonDirectionCodec.isStepSlider(function) || ("options".equals(FunctionCatalog.controlType(function)) && !KeyValueList.labelOf(function).trim().isEmpty());
    }

    /**
     * A stepped action sets the step to its own -1 or +1 only on step sliders, and to 0 otherwise.
     * Long-press and shade actions switch the copy to mapping mode with a fixed option list and
     * step "0".
     */
    static com.lanvevio.jiplus.FunctionCatalog.Binding applyKeyAction(KeyAction action,
                                                                       com.lanvevio.jiplus.FunctionCatalog.Binding source) {
        com.lanvevio.jiplus.FunctionCatalog.Binding out = source.copy();
        if (action.step != 0) {
            out.step = String.valueOf(ButtonDirectionCodec.isStepSlider(out) ? action.step : 0);
            // Runs only for stepped actions; the key name is reduced to the form
            // ButtonDirectionCodec expects.
            out.action = ButtonDirectionCodec.normalizeKeyName(out.action);
        }
        if (action.longPress) {
            // The option list is built from source rather than from out.
            out.mapping = buildOptions(source); out.adjustmentMode = "mapping"; out.controlMode = "options"; out.step = "0";
        }
        if ("shade".equals(action.name)) {
            out.mapping = buildShadeOptions(source); out.adjustmentMode = "mapping"; out.controlMode = "options"; out.step = "0";
        }
        return out;
    }

    /**
     * A named layout of action names; keys serve the one-button schemes and slots the eight-key
     * scheme.
     */
    static final class ShortcutPreset {
        final String id, title, summary;
        final String[] keys, slots;
        ShortcutPreset(String id, String title, String summary, String[] keys, String... slots) {
            this.id = id; this.title = title; this.summary = summary; this.keys = keys; this.slots = slots;
        }
        /**
         * Maps each gesture key of the scheme to an action name; an unknown scheme gives an empty
         * map. For example, the "music" preset under triple maps mi_1_click to play, mi_1_double
         * to next and mi_1_long to previous.
         */
        LinkedHashMap<String, String> buildMappings(String scheme) {
            LinkedHashMap<String, String> out = new LinkedHashMap<>();
            if (schemeEight.equals(scheme)) for (int i = 0; i < 8; i++) out.put("mi_" + (i + 1) + "_click", slots[i]);
            else if (schemeTriple.equals(scheme)) { out.put("mi_1_click", keys[0]); out.put("mi_1_double", keys[1]); out.put("mi_1_long", keys[2]); }
            else if (schemeMagnetic.equals(scheme)) { out.put("mi_1_click", keys[0]); out.put("mi_1_long", keys[1]); }
            else if (schemeSticker.equals(scheme)) { out.put("click", keys[0]); out.put("double", keys[1]); }
            // The single-key layout reports its only gesture as "sticker".
            else if (schemeSingle.equals(scheme)) out.put("sticker", keys[0]);
            return out;
        }
    }
    // Returns a message if the gesture is already used to switch a knob or key plan on another device.
    static String conflictMessage(DeviceRepository repository, String planId, String key, String excludingDeviceMac) {
        // Checks every stored profile except the excluded one, and skips profiles whose
        // configuration is not valid.
        for (DeviceRepository.DeviceInfo device : repository.loadProfiles()) {
            if (device.mac.equals(excludingDeviceMac)) continue;
            ActionConfig config = repository.getDeviceOperation(device.mac);
            if (!config.valid) continue;
            SchemeSet.PlanSetConfig knob = config.activeKnobTemplate();
            // planId is compared with device MACs. A knob with several plans reserves "long" on
            // its own device, plus the remote device and gesture it lists as its switch.
            if (knob != null && knob.hasMultiplePlans() && ((planId.equals(device.mac) && "long".equals(key)) || (planId.equals(knob.switchMac) && key.equals(knob.switchGesture)))) return "这个操作已用于旋钮方案切换";
            KeyConfig buttons = config.activeButtonTemplate();
            // The button template's own switch gesture counts only when it is set, and its remote
            // switch counts like the knob's.
            if (buttons != null && buttons.hasMultiplePlans() && ((planId.equals(device.mac) && !buttons.selfSwitch.isEmpty() && key.equals(buttons.selfSwitch)) || (planId.equals(buttons.switchMac) && key.equals(buttons.switchGesture)))) return "这个操作已用于按键方案切换";
        }
        // An empty string means no conflict was found.
        return "";
    }
    static final class KeyConfig {
        /**
         * The random id is only a default; parse replaces it with the stored id. selected holds
         * the template id of the current plan.
         */
        String id = UUID.randomUUID().toString(), layout = "", selected = "", selfSwitch = "", switchMac = "", switchGesture = "";
        boolean enabled = true;
        final List<KeyPlan> plans = new ArrayList<>();
        JSONObject previous;
        boolean hasMultiplePlans() { return plans.size() > 1; }
        /**
         * Falls back to the first plan when selected matches none; an empty plan list throws
         * IndexOutOfBoundsException.
         */
        KeyPlan selectedPlan() { for (KeyPlan plan : plans) if (plan.template.equals(selected)) return plan; return plans.get(0); }
        /**
         * Wraps around: with three plans and the third selected, the first is returned.
         */
        KeyPlan nextPlan() { return plans.get((plans.indexOf(selectedPlan()) + 1) % plans.size()); }
        JSONObject toJson() throws JSONException {
            JSONArray out = new JSONArray();
            for (KeyPlan plan : plans) out.put(plan.toJson());
            JSONObject object = new JSONObject().put("id", id).put("layout", layout).put("enabled", enabled).put("selected", selected)
                    .put("selfSwitch", selfSwitch).put("switchMac", switchMac).put("switchGesture", switchGesture).put("plans", out);
            // previous is written only when present, matching the has("previous") check in
            // parseLevel.
            if (previous != null) object.put("previous", previous);
            return object;
        }
        static KeyConfig parse(JSONObject object) throws JSONException { return parseLevel(object, true); }
        // Only one level of "previous" history is accepted.
        private static KeyConfig parseLevel(JSONObject object, boolean allowPrevious) throws JSONException {
            KeyConfig config = new KeyConfig();
            config.id = requireString(object, "id"); config.layout = requireString(object, "layout");
            config.selected = requireString(object, "selected"); config.selfSwitch = requireString(object, "selfSwitch");
            config.switchMac = requireString(object, "switchMac"); config.switchGesture = requireString(object, "switchGesture");
            // enabled must be a real JSON boolean; the string "true" is rejected.
            if (!config.id.matches("[A-Za-z0-9_-]{1,160}") || !KeyPlans.isValidScheme(config.layout) || !(object.get("enabled") instanceof Boolean))
                throw new JSONException("按键方案配置无效");
            config.enabled = object.getBoolean("enabled");
            JSONArray plans = object.getJSONArray("plans");
            // Templates must be distinct preset ids, so there can be at most as many plans as
            // presets.
            if (plans.length() < 1 || plans.length() > presets.size()) throw new JSONException("按键方案数量无效");
            Set<String> seen = new HashSet<>();
            for (int index = 0; index < plans.length(); index++) {
                KeyPlan plan = KeyPlan.parse(plans.getJSONObject(index));
                // Every plan must use the config's layout, and no template may repeat.
                if (!config.layout.equals(plan.layout) || !seen.add(plan.template)) throw new JSONException("重复方案或设备类型不符");
                config.plans.add(plan);
            }
            if (!seen.contains(config.selected)) throw new JSONException("当前按键方案不存在");
            // A self-switch gesture needs several plans and must be the layout's long-press key,
            // for example mi_8_long for eight.
            if (!config.selfSwitch.isEmpty() && (!config.hasMultiplePlans() || !config.selfSwitch.equals(KeyPlans.longPressKey(config.layout))))
                throw new JSONException("本机切套手势无效");
            // switchMac and switchGesture are set together or left empty together, are
            // length-capped, and the gesture is limited to letters, digits and underscores. A
            // remote switch also needs more than one plan.
            if (config.switchMac.isEmpty() != config.switchGesture.isEmpty() || config.switchMac.length() > 160 ||
                    config.switchGesture.length() > 80 || (!config.switchGesture.isEmpty() && !config.switchGesture.matches("[A-Za-z0-9_]+")) ||
                    (!config.hasMultiplePlans() && !config.switchMac.isEmpty())) throw new JSONException("另一设备切套配置无效");
            if (object.has("previous")) {
                if (!allowPrevious) throw new JSONException("方案历史层数无效");
                // The nested level is parsed with allowPrevious false, so a history entry that has
                // its own history fails; the checked entry is stored again in toJson form.
                config.previous = KeyConfig.parseLevel(object.getJSONObject("previous"), false).toJson();
            }
            return config;
        }
    }
    static final class KeyPlan {
        final String template, layout;
        /**
         * Keys are the action names produced by the preset for this layout; values are slot names
         * as checked by isValidSlot. Action names repeated in a mapping share one slot.
         */
        final LinkedHashMap<String, String> slots = new LinkedHashMap<>();
        KeyPlan(String template, String layout) {
            this.template = template; this.layout = layout;
            ShortcutPreset preset = findPreset(template);
            // An unknown template leaves slots empty, and parse then rejects the plan.
            if (preset != null) for (String key : preset.buildMappings(layout).values()) slots.put(key, "");
        }
        ShortcutPreset preset() { return findPreset(template); }
        /**
         * Returns null for a gesture key that the layout does not map.
         */
        String actionFor(String key) { return preset().buildMappings(layout).get(key); }
        /**
         * An unassigned or unknown action reads as "".
         */
        String slotOf(String key) { String action = slots.get(key); return action == null ? "" : action; }
        JSONObject toJson() throws JSONException {
            JSONObject objects = new JSONObject();
            for (Map.Entry<String, String> entry : slots.entrySet()) objects.put(entry.getKey(), entry.getValue());
            return new JSONObject().put("template", template).put("layout", layout).put("slots", objects);
        }
        static KeyPlan parse(JSONObject object) throws JSONException {
            KeyPlan plan = new KeyPlan(requireString(object, "template"), requireString(object, "layout"));
            if (plan.preset() == null || !KeyPlans.isValidScheme(plan.layout)) throw new JSONException("未知按键方案");
            JSONObject slots = object.getJSONObject("slots");
            Set<String> keys = new HashSet<>();
            Iterator<String> iterator = slots.keys();
            while (iterator.hasNext()) {
                String key = iterator.next(); String action = requireString(slots, key);
                // Only keys that the preset mapping created are accepted, each with a valid slot
                // name.
                if (!plan.slots.containsKey(key) || !KeyPlans.isValidSlot(action)) throw new JSONException("按键方案功能无效");
                plan.slots.put(key, action); keys.add(key);
            }
            // Every preset key must be present; a plan missing "volume_up", for example, fails
            // here.
            if (!keys.equals(plan.slots.keySet())) throw new JSONException("按键方案操作不完整");
            return plan;
        }
    }
    static final class KeyAction {
        final String name, scheme, label;
        final int step;
        final boolean longPress;
        KeyAction(String name, String scheme, String label, int step, boolean longPress) { this.name = name; this.scheme = scheme; this.label = label; this.step = step; this.longPress = longPress; }
    }
    private static String requireString(JSONObject object, String key) throws JSONException {
        // A missing key makes org.json throw JSONException here; present values that are not
        // strings, such as numbers or JSON null, fail the check below.
        Object value = object.get(key);
        if (!(value instanceof String)) throw new JSONException("按键方案字段无效：" + key);
        return (String) value;
    }
    
    /**
     * Parses each value as a KeyConfig only to check it; the first invalid entry throws, and the
     * parsed objects are not kept.
     */
    static void parseConfigs(JSONObject objects) throws JSONException {
        Iterator<String> keys = objects.keys();
        while (keys.hasNext()) KeyConfig.parse(objects.getJSONObject(keys.next()));
    }
}
