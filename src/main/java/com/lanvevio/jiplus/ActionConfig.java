/*
 * Wraps one JSON configuration document and validates it once when constructed. Unparseable text
 * becomes an empty object, and the outcome is stored in valid rather than thrown. The constructor
 * runs the template and direct-set sections through the KeyPlans, SchemeSet and ActionUtil parsers
 * and type-checks menuCategorized, menuShortcuts, targets and mode. Template and direct-set
 * getters parse on demand from the retained object and return null on failure, while the setters
 * edit that object in place and wrap errors in IllegalArgumentException. The mode and targets
 * fields are written back only by toJson, and the active templates are chosen by the current car
 * model id.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class ActionConfig {
    static final String MODE_MENU = "menu";
    static final String MODE_DIRECT = "direct";
    static final String MODE_EXISTING = "@existing";

    /**
     * False when the text did not parse, a section parser threw, menuCategorized is not a Boolean,
     * any shortcut value is not a String, targets is not an object, or mode is not a String.
     */
    final boolean valid;
    /**
     * Not final, so callers may change it; the change reaches the JSON only through toJson.
     */
    String mode = "";
    /**
     * Holds the parsed targets object itself when present, so putTarget edits it in place; toJson
     * stores it under "targets".
     */
    final JSONObject targets;
    private final JSONObject json;

    /**
     * Only "double" and "long" pass; putMenuShortcut rejects every other type.
     */
    static boolean isNumericType(String type) {
        return "double".equals(type)
                || "long".equals(type);
    }

    ActionConfig(String text) {
        JSONObject parsed;
        boolean ok = true;
        try {
            // Any parse failure leaves an empty object, so the getters below return their defaults
            // and valid is false.
            parsed = new JSONObject(text);
        } catch (Exception ignored) {
            parsed = new JSONObject();
            ok = false;
        }
        json = parsed;
        try {
            // The parser results are not kept here; the calls act as validation, and an exception
            // from any of them is caught below and marks the config invalid.
            if (json.has("buttonTemplates")) {
                KeyPlans.parseConfigs(json.getJSONObject("buttonTemplates"));
            }
            if (json.has("knobTemplates")) {
                SchemeSet.parseAll(json.getJSONObject("knobTemplates"));
            }
            if (json.has("directSets")) {
                ActionUtil.parseSceneMap(json.getJSONObject("directSets"));
            }
            // An absent key is accepted; only a present non-Boolean value invalidates.
            if (json.has("menuCategorized")
                    && !(json.get("menuCategorized") instanceof Boolean)) {
                ok = false;
            }
            // Expected shape is menuShortcuts → {menu: {type: String}}; a menu entry that is not
            // an object throws from getJSONObject and is caught below.
            if (json.has("menuShortcuts")) {
                JSONObject shortcuts = json.getJSONObject("menuShortcuts");
                Iterator<String> menus = shortcuts.keys();
                while (menus.hasNext()) {
                    JSONObject byMenu = shortcuts.getJSONObject(menus.next());
                    Iterator<String> types = byMenu.keys();
                    while (types.hasNext()) {
                        // Scanning continues after a bad value, but one bad value is enough to
                        // keep ok false.
                        if (!(byMenu.get(types.next()) instanceof String)) ok = false;
                    }
                }
            }
        } catch (Exception ignored) {
            ok = false;
        }
        // Rejects a targets key that holds something other than an object, such as a string.
        if (ok && json.has("targets") && json.optJSONObject("targets") == null) {
            ok = false;
        }
        if (ok && json.has("mode") && !(json.opt("mode") instanceof String)) ok = false;
        valid = ok;
        // Read even when the config is invalid, so mode may still be non-empty.
        mode = json.optString("mode", "");
        JSONObject parsedTargets = json.optJSONObject("targets");
        // When targets is absent, the fresh object is not attached to json until toJson runs.
        targets = parsedTargets != null ? parsedTargets : new JSONObject();
    }

    /**
     * A missing type yields "".
     */
    String target(String type) {
        return targets.optString(type, "");
    }

    /**
     * Failures from put are swallowed, so the target can stay unchanged without any signal.
     */
    void putTarget(String type, String target) {
        try {
            targets.put(type, target);
        } catch (Exception ignored) {
        }
    }

    boolean isMenuCategorized() {
        // Defaults to true when the key is absent.
        return json.optBoolean("menuCategorized", true);
    }

    void setMenuCategorized(boolean categorized) {
        try {
            json.put("menuCategorized", categorized);
        } catch (Exception failed) {
            throw new IllegalArgumentException(failed);
        }
    }

    String menuShortcut(String target, String type) {
        // Non-numeric types return "" without looking at the JSON.
        if (!isNumericType(type)) return "";
        JSONObject shortcuts = json.optJSONObject("menuShortcuts");
        JSONObject byTarget = shortcuts == null ? null : shortcuts.optJSONObject(target);
        return byTarget == null ? "" : byTarget.optString(type, "");
    }

    /**
     * Throws for a non-numeric type, unlike menuShortcut. Missing levels are created, so on an
     * empty config putMenuShortcut("m","long","g") leaves {"menuShortcuts":{"m":{"long":"g"}}}.
     */
    void putMenuShortcut(String target, String type, String gesture) {
        if (!isNumericType(type)) {
            throw new IllegalArgumentException("菜单只允许双击和长按快捷手势");
        }
        try {
            JSONObject shortcuts = json.optJSONObject("menuShortcuts");
            if (shortcuts == null) shortcuts = new JSONObject();
            JSONObject byTarget = shortcuts.optJSONObject(target);
            if (byTarget == null) byTarget = new JSONObject();
            byTarget.put(type, gesture);
            shortcuts.put(target, byTarget);
            json.put("menuShortcuts", shortcuts);
        } catch (Exception failed) {
            throw new IllegalArgumentException(failed);
        }
    }

    /**
     * Parses afresh on each call; returns null if knobTemplates or the key is missing or parsing
     * fails.
     */
    SchemeSet.PlanSetConfig knobTemplate(String key) {
        try {
            return SchemeSet.PlanSetConfig.parse(json.getJSONObject("knobTemplates").getJSONObject(key));
        } catch (Exception ignored) {
            return null;
        }
    }

    KeyPlans.KeyConfig buttonTemplate(String key) {
        try {
            return KeyPlans.KeyConfig.parse(json.getJSONObject("buttonTemplates").getJSONObject(key));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null template removes the key; otherwise the template's toJson form replaces any existing
     * entry, and the section is created if absent.
     */
    void putKnobTemplate(String key, SchemeSet.PlanSetConfig template) {
        try {
            JSONObject knobTemplates = json.optJSONObject("knobTemplates");
            if (knobTemplates == null) knobTemplates = new JSONObject();
            if (template == null) knobTemplates.remove(key);
            else knobTemplates.put(key, template.toJson());
            json.put("knobTemplates", knobTemplates);
        } catch (Exception failed) {
            throw new IllegalArgumentException(failed);
        }
    }

    void putButtonTemplate(String key, KeyPlans.KeyConfig template) {
        try {
            JSONObject buttonTemplates = json.optJSONObject("buttonTemplates");
            if (buttonTemplates == null) buttonTemplates = new JSONObject();
            if (template == null) buttonTemplates.remove(key);
            else buttonTemplates.put(key, template.toJson());
            json.put("buttonTemplates", buttonTemplates);
        } catch (Exception failed) {
            throw new IllegalArgumentException(failed);
        }
    }

    /**
     * Two-level lookup directSets[key][selected]; null if either level is missing or parsing
     * fails.
     */
    ActionUtil.GestureScene directSet(String key, String selected) {
        try {
            return ActionUtil.GestureScene.fromJson(
                    json.getJSONObject("directSets").getJSONObject(key).getJSONObject(selected));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null set throws inside the try from set.toJson() and leaves as IllegalArgumentException;
     * missing levels are created.
     */
    void putDirectSet(String key, String selected, ActionUtil.GestureScene set) {
        try {
            JSONObject directSets = json.optJSONObject("directSets");
            if (directSets == null) directSets = new JSONObject();
            JSONObject byKey = directSets.optJSONObject(key);
            if (byKey == null) byKey = new JSONObject();
            byKey.put(selected, set.toJson());
            directSets.put(key, byKey);
            json.put("directSets", directSets);
        } catch (Exception failed) {
            throw new IllegalArgumentException(failed);
        }
    }

    SchemeSet.PlanSetConfig activeKnobTemplate() {
        // Keyed by the current car model id; a disabled template counts as none.
        SchemeSet.PlanSetConfig template = knobTemplate(CarModels.getCurrent().id);
        return template == null || !template.enabled ? null : template;
    }

    KeyPlans.KeyConfig activeButtonTemplate() {
        KeyPlans.KeyConfig template = buttonTemplate(CarModels.getCurrent().id);
        return template == null || !template.enabled ? null : template;
    }

    /**
     * Returns the selection names under directSets[key], or an empty list if either level is
     * missing.
     */
    List<String> directSetKeys(String key) {
        List<String> result = new ArrayList<String>();
        try {
            Iterator<String> selected = json.getJSONObject("directSets").getJSONObject(key).keys();
            while (selected.hasNext()) result.add(selected.next());
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Any non-empty mode counts, including strings other than the two MODE constants.
     */
    boolean hasContent() {
        return activeKnobTemplate() != null || activeButtonTemplate() != null
                || mode.length() > 0;
    }

    /**
     * A button template takes precedence over a knob template, and the mode label is used only
     * when neither is active; an empty or unknown mode gets the fallback label.
     */
    String currentSchemeLabel() {
        KeyPlans.KeyConfig button = activeButtonTemplate();
        if (button != null) return "按键推荐方案 · " + button.selectedPlan().preset().title;
        SchemeSet.PlanSetConfig template = activeKnobTemplate();
        if (template != null) return "推荐方案 · " + template.selectedPlan().templateOf().title;
        return MODE_MENU.equals(mode) ? "菜单选择"
                : MODE_DIRECT.equals(mode) ? "手势直达" : "尚未切换 · 保留原操作";
    }

    /**
     * Writes mode and targets back before serializing, so "{}" becomes an object with mode "" and
     * targets {}. A failed put is ignored and the object is still serialized.
     */
    String toJson() {
        try {
            json.put("mode", mode).put("targets", targets);
        } catch (Exception ignored) {
        }
        return json.toString();
    }
}
