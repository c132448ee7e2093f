/*
 * Defines the fixed catalogue of knob functions and plan templates, and parses and validates saved
 * plan-set JSON without running any action. The static initializer registers functions by key and
 * then builds the template list. That must come after the gestures array is set, because each
 * fixed template maps gestures to slots in its constructor. PlanSetConfig.parseLayer reads one
 * configuration and hands each plan to Plan.parse, which checks slot keys, action strings (via
 * isValidAction) and menu order against the template that findTemplate returns. Both toJson
 * methods write the same field names that parsing reads.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 方案套的本地模型层：模板、功能定义与配置结构校验，不执行任何动作。
 */
final class SchemeSet {
    /**
     * Menu binding strings that are accepted as action values by isValidAction and serve as the
     * bindings of the three menu functions registered below.
     */
    static final String fullMenuTemplate = "@knob-template:full-menu";
    static final String imageMenuTemplate = "@knob-template:image-menu";
    static final String talkMenuTemplate = "@knob-template:talk-menu";

    /**
     * A selectable function: key names it in templates, binding is the action string it maps to
     * (empty when none), and matchKeys holds normalized spellings used to recognize it by name.
     */
    static final class KnobFunction {
        final String key;
        final String label;
        final boolean flagged;
        final String binding;
        final List<String> matchKeys = new ArrayList<>();

        KnobFunction(String key, String label, boolean flagged, String binding, String... matches) {
            this.key = key;
            this.label = label;
            this.flagged = flagged;
            this.binding = binding;
            // The label is always the first match key, followed by each alias, all passed through
            // normalize so spacing, punctuation and case do not matter.
            matchKeys.add(normalize(label));
            for (String value : matches) matchKeys.add(normalize(value));
        }

        /**
         * Normalizes the input the same way, so "Play / Pause" and "play_pause" both become
         * "playpause" before the lookup.
         */
        boolean matches(String raw) { return matchKeys.contains(normalize(raw)); }
    }

    /**
     * A plan template: fixed templates bind one function to each of the five gestures, while
     * custom templates only list the functions of a menu and bind no gesture.
     */
    static final class PlanTemplate {
        final String id;
        final String title;
        final String description;
        final boolean custom;
        final LinkedHashMap<String, String> slotByGesture = new LinkedHashMap<>();
        final List<String> functionKeys = new ArrayList<>();

        PlanTemplate(String id, String title, String description, boolean custom, String... slots) {
            this.id = id; this.title = title; this.description = description; this.custom = custom;
            if (!custom) {
                // Pairs slots with gestures by position, so ac_direct's slots temp, temp, recirc,
                // defog, ac give left and right to temp, click to recirc, double to defog and long
                // to ac, while functionKeys dedups to temp, recirc, defog, ac. At least five slots
                // are needed, and extra slots are ignored.
                for (int index = 0; index < gestures.length; index++) {
                    slotByGesture.put(gestures[index], slots[index]);
                    if (!functionKeys.contains(slots[index])) functionKeys.add(slots[index]);
                }
            } else functionKeys.addAll(Arrays.asList(slots));
        }
    }

    /**
     * A plan for one template: slots maps function keys to action strings, and order holds the
     * menu order of the template's function keys.
     */
    static final class Plan {
        final String template;
        final LinkedHashMap<String, String> slots = new LinkedHashMap<>();
        final List<String> order = new ArrayList<>();

        Plan(String template) {
            this.template = template;
            PlanTemplate definition = findTemplate(template);
            // Starts with the template's default order; an unknown template id leaves order empty
            // here instead of failing.
            if (definition != null) order.addAll(definition.functionKeys);
        }

        /**
         * Rebuilds a plan from saved JSON and rejects anything that does not fit its template,
         * throwing JSONException with a message for each kind of failure.
         */
        static Plan parse(JSONObject object) throws JSONException {
            Plan plan = new Plan(requireString(object, "template"));
            PlanTemplate definition = plan.templateOf();
            if (definition == null) throw new JSONException("未知旋钮方案");
            JSONObject savedSlots = object.getJSONObject("slots");
            Iterator<String> iterator = savedSlots.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A slot key must be one of the template's functions, and custom templates also
                // accept custom_long, the only slot functionFor reads for them. Slots may be
                // partial, since missing ones read as empty.
                if (!definition.functionKeys.contains(key)
                        && !(definition.custom && "custom_long".equals(key))) {
                    throw new JSONException("未知方案操作");
                }
                String value = requireString(savedSlots, key);
                if (!isValidAction(value)) throw new JSONException("方案功能引用无效");
                plan.slots.put(key, value);
            }
            // The saved order replaces the default and must be a permutation of functionKeys, with
            // each entry a string, known to the template and not repeated.
            plan.order.clear();
            JSONArray savedOrder = object.getJSONArray("order");
            for (int index = 0; index < savedOrder.length(); index++) {
                Object value = savedOrder.get(index);
                if (!(value instanceof String) || !definition.functionKeys.contains(value) || plan.order.contains(value)) {
                    throw new JSONException("方案菜单顺序无效");
                }
                plan.order.add((String) value);
            }
            // The set comparison catches missing entries: an ac_direct order of only temp and
            // recirc passes the loop but fails here.
            if (!new HashSet<>(plan.order).equals(new HashSet<>(definition.functionKeys))) {
                throw new JSONException("方案操作不完整");
            }
            return plan;
        }

        PlanTemplate templateOf() { return findTemplate(template); }

        JSONObject toJson() throws JSONException {
            JSONObject slotJson = new JSONObject();
            for (Map.Entry<String, String> entry : slots.entrySet()) slotJson.put(entry.getKey(), entry.getValue());
            return new JSONObject().put("template", template).put("slots", slotJson).put("order", new JSONArray(order));
        }

        /**
         * Unbound or unknown keys, null included, yield an empty string instead of null.
         */
        String slotAction(String key) { String value = slots.get(key); return value == null ? "" : value; }

        /**
         * Resolves a gesture to its bound action. In ac_direct, click looks up the recirc slot. An
         * unknown gesture maps to a null key and so returns empty.
         */
        String functionFor(String gesture) {
            PlanTemplate definition = templateOf();
            String slotKey;
            if (definition.custom) {
                // 自定义菜单方案只有长按可绑定快捷功能
                if (!"long".equals(gesture)) return "";
                slotKey = "custom_long";
            } else {
                slotKey = definition.slotByGesture.get(gesture);
            }
            return slotAction(slotKey);
        }
    }

    /**
     * A saved set of plans with the selected template id, an optional switch trigger given by
     * switchMac and switchGesture, and at most one earlier layer kept as JSON in previous.
     */
    static final class PlanSetConfig {
        /**
         * The random id applies only to configs built in code; parsing overwrites it with the
         * saved id.
         */
        String id = UUID.randomUUID().toString();
        String selected = "";
        final List<Plan> plans = new ArrayList<>();
        String switchMac = "";
        String switchGesture = "";
        boolean enabled = true;
        JSONObject previous;

        static PlanSetConfig parse(JSONObject object) throws JSONException {
            return parseLayer(object, true);
        }

        /**
         * allowHistory is true only for the top layer, so previous may appear once, and a previous
         * nested inside it is rejected.
         */
        private static PlanSetConfig parseLayer(JSONObject object, boolean allowHistory)
                throws JSONException {
            PlanSetConfig config = new PlanSetConfig();
            config.id = requireString(object, "id");
            config.selected = requireString(object, "selected");
            // An empty id is invalid, and the instanceof check requires enabled to be a JSON
            // boolean.
            if (config.id.isEmpty() || !(object.get("enabled") instanceof Boolean)) throw new JSONException("方案配置无效");
            config.enabled = object.getBoolean("enabled");
            JSONArray saved = object.getJSONArray("plans");
            // This refers to the static templates list, because the local set of the same name is
            // only in scope from the next line, so the plan count must be between one and eleven.
            if (saved.length() < 1 || saved.length() > templates.size()) throw new JSONException("方案数量无效");
            Set<String> templates = new HashSet<>();
            for (int index = 0; index < saved.length(); index++) {
                Plan plan = Plan.parse(saved.getJSONObject(index));
                // Each template may appear in only one plan, so the selected id picks exactly one
                // plan.
                if (!templates.add(plan.template)) throw new JSONException("重复方案");
                config.plans.add(plan);
            }
            if (!templates.contains(config.selected)) throw new JSONException("当前方案不存在");
            // Absent switch fields read as empty, and present ones must be strings.
            config.switchMac = object.has("switchMac") ? requireString(object, "switchMac") : "";
            config.switchGesture = object.has("switchGesture") ? requireString(object, "switchGesture") : "";
            // Both switch fields must be set together or both left empty, within 160 and 80
            // characters.
            if (config.switchMac.isEmpty() != config.switchGesture.isEmpty()
                    || config.switchMac.length() > 160 || config.switchGesture.length() > 80) {
                throw new JSONException("切套按键配置不完整");
            }
            if (object.has("previous")) {
                if (!allowHistory) throw new JSONException("方案历史层数无效");
                // The earlier layer is fully validated and then stored re-serialized, so it always
                // carries the switch fields and never has a previous key of its own.
                config.previous = parseLayer(object.getJSONObject("previous"), false).toJson();
            }
            return config;
        }

        /**
         * Falls back to the first plan when selected matches none, and returns null only when
         * there are no plans, as in a config not built by parse.
         */
        Plan selectedPlan() {
            for (Plan plan : plans) if (plan.template.equals(selected)) return plan;
            return plans.isEmpty() ? null : plans.get(0);
        }

        boolean hasMultiplePlans() { return plans.size() > 1; }

        /**
         * Writes the keys parse reads, adding previous only when it is set, so the output of a
         * parsed config parses again.
         */
        JSONObject toJson() throws JSONException {
            JSONArray saved = new JSONArray();
            for (Plan plan : plans) saved.put(plan.toJson());
            JSONObject object = new JSONObject().put("id", id).put("enabled", enabled).put("selected", selected).put("plans", saved)
                    .put("switchMac", switchMac).put("switchGesture", switchGesture);
            if (previous != null) object.put("previous", previous);
            return object;
        }
    }

    static final List<PlanTemplate> templates;
    /**
     * Gesture order fixes which template slot each gesture receives; this array is initialized
     * before the static block below builds the templates.
     */
    static final String[] gestures = {"left", "right", "click", "double", "long"};
    /**
     * Insertion-ordered so functions keep their registration order; registering a key again
     * replaces the earlier entry.
     */
    static final Map<String, KnobFunction> functionsByKey = new LinkedHashMap<>();

    /**
     * Linear search by id that returns null for an unknown id, which Plan.parse turns into an
     * error.
     */
    static PlanTemplate findTemplate(String id) {
        for (PlanTemplate template : templates) if (template.id.equals(id)) return template;
        return null;
    }

    /**
     * Strips whitespace, middle dots, slashes, underscores, hyphens and both ASCII and full-width
     * parentheses, then lowercases, so "Rear-Fog (Left)" becomes "rearfogleft"; null becomes
     * empty.
     */
    static String normalize(String value) {
        return value == null ? "" : value.replaceAll("[\\s·／/_\\-（）()]", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Rejects numbers, booleans and nulls rather than converting them, while a missing key already
     * fails inside get.
     */
    static String requireString(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new JSONException("方案字段无效：" + key);
        return (String) value;
    }

    static boolean isMenuTemplate(String binding) {
        return fullMenuTemplate.equals(binding) || imageMenuTemplate.equals(binding)
                || talkMenuTemplate.equals(binding);
    }

    /**
     * Returns the display label for one of the three menu bindings, or empty for any other value.
     */
    static String menuTemplateLabel(String binding) {
        if (fullMenuTemplate.equals(binding)) return "完整临时菜单";
        if (imageMenuTemplate.equals(binding)) return "影像快捷菜单";
        return talkMenuTemplate.equals(binding) ? "车外喊话控制" : "";
    }

    /**
     * Accepts an action string when it is empty (unbound), a menu template, the jilisten:card
     * value, a fn: reference, a fixed media command, or a key that ActionDispatcher or
     * FunctionCenter reports as known. Anything over 512 characters is rejected first.
     */
    static boolean isValidAction(String value) {
        if (value == null || value.length() > 512) return false;
        if (value.isEmpty() || isMenuTemplate(value) || "jilisten:card".equals(value)) return true;
        // The part after fn: must be 1 to 160 letters, digits, underscores, dots, colons or
        // hyphens, so fn:seat.heat_1 passes, while fn: alone or fn:a b fails.
        if (value.startsWith("fn:")) return value.length() > 3 && value.substring(3).matches("[A-Za-z0-9_.:-]{1,160}");
        return "VOLUME".equals(value) || "NEXT".equals(value) || "PREV".equals(value)
                || "PLAY_PAUSE".equals(value) || "LINGSHI_MARK".equals(value)
                || ActionDispatcher.isKnownAction(value) || FunctionCenter.isKnownAction(value);
    }

    /**
     * Validates every value of a map of plan sets by parsing it and discarding the result; the
     * first invalid one throws, and the rest go unchecked.
     */
    static void parseAll(JSONObject object) throws JSONException {
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) PlanSetConfig.parse(object.getJSONObject(iterator.next()));
    }

    /**
     * Adds one function to functionsByKey under its key.
     */
    private static void register(String key, String label, boolean flagged, String binding, String... matches) {
        functionsByKey.put(key, new KnobFunction(key, label, flagged, binding, matches));
    }

    static {
        // Functions are registered before the templates are built; template slots use these keys,
        // and custom_long backs the long-press slot of custom templates.
        register("temp", "主驾温度", true, "", "主驾空调温度", "主驾设定温度", "空调温度", "空调设定温度", "主驾温度调节");
        register("pass_temp", "副驾温度", true, "", "副驾空调温度", "副驾设定温度", "副驾温度调节");
        register("fan", "风量", true, "", "空调风量", "主驾风量", "主驾空调风量");
        register("ac", "空调开关", false, "", "空调电源", "主驾空调开关", "空调开启关闭");
        register("recirc", "内外循环", false, "", "空调内外循环", "内外循环切换", "内循环");
        register("defog", "前挡除雾", false, "", "前窗除雾", "前挡风除雾", "前除雾", "快速除雾", "最大除霜");
        register("rear_defog", "后窗加热除雾", false, "", "后窗除雾", "后窗加热", "后窗电加热除霜", "后挡除雾");
        register("direction", "吹风方向", true, "", "空调风向", "风向", "空调吹风模式");
        register("rear_ac", "后排空调", false, "", "后排空调开关");
        register("vent", "主驾座椅通风", true, "", "主驾通风");
        register("pass_vent", "副驾座椅通风", true, "", "副驾通风");
        register("heat", "主驾座椅加热", true, "", "主驾加热");
        register("pass_heat", "副驾座椅加热", true, "", "副驾加热");
        register("massage", "主驾按摩", false, "", "主驾座椅按摩", "主驾按摩开关");
        register("pass_massage", "副驾按摩", false, "", "副驾座椅按摩", "副驾按摩开关");
        register("program", "主驾按摩程序", true, "", "主驾按摩模式", "主驾座椅按摩程序");
        register("pass_program", "副驾按摩程序", true, "", "副驾按摩模式", "副驾座椅按摩程序");
        register("wheel_heat", "方向盘加热", true, "");
        register("drive", "驾驶模式", true, "", "驾驶模式切换");
        register("regen", "动能回收", true, "", "能量回收", "动能回收强度", "能量回收等级");
        register("shade", "遮阳帘", true, "", "天窗遮阳帘", "遮阳帘（百分比快捷位置）", "遮阳帘位置");
        register("fog", "雾灯", false, "", "雾灯开关", "后雾灯", "后雾灯开关");
        register("reading", "阅读灯", false, "", "阅读灯开关", "车内阅读灯");
        register("mirror", "后视镜折叠", false, "", "后视镜折叠开关", "后视镜折叠/展开");
        register("volume", "媒体音量", true, "VOLUME", "音量");
        register("next", "下一曲", false, "NEXT", "下一首");
        register("previous", "上一曲", false, "PREV", "上一首");
        register("play", "播放／暂停", false, "PLAY_PAUSE", "播放/暂停");
        register("image", "影像应用", false, "");
        register("mark", "灵视一键标记", false, "LINGSHI_MARK");
        register("music", "吉听控制窗", false, "jilisten:card");
        register("full_menu", "完整临时菜单", false, fullMenuTemplate);
        register("image_menu", "影像快捷菜单", false, imageMenuTemplate);
        register("talk_menu", "车外喊话控制", false, talkMenuTemplate);
        register("custom_long", "长按快捷功能", false, "");
        // The template list is unmodifiable: the first five are fixed gesture templates with five
        // slots each, and the last six are custom menus. Its size also caps how many plans one
        // config may hold.
        templates = Collections.unmodifiableList(Arrays.asList(
                new PlanTemplate("ac_direct", "空调直达", "旋转调温，按下切循环", false,
                        "temp", "temp", "recirc", "defog", "ac"),
                new PlanTemplate("drive_direct", "驾驶直达", "驾驶模式、影像和车外喊话", false,
                        "drive", "drive", "image", "fog", "talk_menu"),
                new PlanTemplate("music_direct", "音乐直达", "音量、上下曲和吉听控制窗", false,
                        "volume", "volume", "next", "previous", "music"),
                new PlanTemplate("daily", "日常通勤", "新手推荐 · 音量、播放暂停和除雾", false,
                        "volume", "volume", "play", "defog", "full_menu"),
                new PlanTemplate("image_direct", "影像快捷", "影像画面、灵视标记和快捷菜单", false,
                        "volume", "volume", "image", "mark", "image_menu"),
                new PlanTemplate("ac_menu", "空调菜单", "空调及座椅相关控制", true,
                        "temp", "fan", "ac", "recirc", "direction", "rear_ac", "vent", "heat", "massage", "wheel_heat"),
                new PlanTemplate("car_menu", "全车常用菜单", "驾驶、灯光、空调和遮阳帘", true,
                        "drive", "regen", "shade", "volume", "fog", "reading", "mirror", "ac", "recirc", "temp"),
                new PlanTemplate("summer", "夏季清凉", "温度、风量和主副驾通风", true,
                        "temp", "fan", "vent", "pass_vent", "recirc", "shade", "ac"),
                new PlanTemplate("winter", "冬季暖舱", "温度、座椅加热和除雾", true,
                        "temp", "fan", "heat", "pass_heat", "wheel_heat", "defog", "rear_defog"),
                new PlanTemplate("seat", "座椅舒适", "主副驾通风、加热和按摩", true,
                        "vent", "heat", "massage", "program", "pass_vent", "pass_heat", "pass_massage", "pass_program"),
                new PlanTemplate("passenger", "副驾专用", "独立副驾温度及座椅控制", true,
                        "pass_temp", "pass_vent", "pass_heat", "pass_massage", "pass_program")));
    }
}
