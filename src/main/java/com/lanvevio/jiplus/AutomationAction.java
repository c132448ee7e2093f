/*
 * Validates and renders automation action codes. A code is a fixed prefix followed by one JSON
 * object with exactly three string fields: operation, value and name. parse accepts only a few
 * operation shapes, and toDisplayLabel relies on that check to index its label arrays safely.
 * toDisplayText wraps parse and falls back to a fixed invalid label. toConfigString rebuilds the
 * prefixed form, which parse accepts again because it checks keys rather than their order.
 */
package com.lanvevio.jiplus;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class AutomationAction {
    static final String AUTOMATION_PREFIX = "jilisten-automation-v1:";
    /**
     * MODE_KEYS and MODE_LABELS are parallel arrays, so the label for a key sits at the same
     * index. For example, "SHUFFLE" at index 3 maps to the fourth label, so both arrays must keep
     * the same length and order.
     */
    static final String[] MODE_KEYS = {"SEQUENTIAL", "LIST_LOOP", "SINGLE_LOOP", "SHUFFLE"};
    static final String[] MODE_LABELS = {"顺序播放", "列表循环", "单曲循环", "随机播放"};
    /**
     * EFFECT_KEYS and EFFECT_LABELS follow the same parallel-index rule; each array has ten
     * entries.
     */
    static final String[] EFFECT_KEYS = {
            "DEFAULT", "POP", "CLASSICAL", "ROCK", "JAZZ", "ELECTRONIC", "DANCE", "RNB", "VOCAL", "BASS_BOOST"
    };
    static final String[] EFFECT_LABELS = {
            "默认", "流行", "古典", "摇滚", "爵士", "电子", "舞曲", "R&B", "人声增强", "低音增强"
    };

    final String operation;
    final String value;
    final String name;

    static boolean hasAutomationPrefix(String code) {
        return code != null && code.startsWith(AUTOMATION_PREFIX);
    }

    static boolean isAllowed(AutomationStore.Rule rule) {
        return StepValidator.canRunSteps(rule, null);
    }

    AutomationAction(String operation, String value, String name) {
        this.operation = operation;
        this.value = value;
        this.name = name;
    }

    static AutomationAction parse(String code) throws JSONException {
        // The 1600-character limit counts the prefix too. A null code or one without the prefix is
        // rejected before any JSON parsing happens.
        if (!hasAutomationPrefix(code) || code.length() > 1600) throw new JSONException("吉听动作配置无效，请重新选择");
        JSONTokener tokener = new JSONTokener(code.substring(AUTOMATION_PREFIX.length()));
        Object parsed = tokener.nextValue();
        // nextClean returning 0 means only whitespace follows the object, so trailing text or a
        // second JSON value after it makes the code invalid.
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) throw new JSONException("吉听动作配置无效");
        JSONObject object = (JSONObject) parsed;
        // org.json's get throws JSONException on a missing key. Requiring exactly three keys, each
        // holding a String, also rules out extra keys and numeric or null values.
        if (object.length() != 3 || !(object.get("operation") instanceof String)
                || !(object.get("value") instanceof String) || !(object.get("name") instanceof String)) {
            throw new JSONException("吉听动作配置无效");
        }
        String operation = object.getString("operation");
        String value = object.getString("value");
        String name = object.getString("name");
        // The play, pause, scene_restore, fade_stop and end_current operations take no parameters,
        // so their value and name must both be empty.
        boolean noValue = ("play".equals(operation) || "pause".equals(operation)
                || "scene_restore".equals(operation) || "fade_stop".equals(operation)
                || "end_current".equals(operation)) && value.isEmpty() && name.isEmpty();
        // For example, value "pl:42" with name "Road trip" passes. A name of only spaces, or a
        // value containing a space or "/", fails.
        boolean playlist = ("playlist".equals(operation) || "scene_playlist".equals(operation))
                && value.matches("[A-Za-z0-9:._-]{1,128}") && !name.trim().isEmpty()
                && name.length() <= 160;
        // Mode and effect actions must use one of the listed keys and must leave name empty.
        boolean mode = "mode".equals(operation) && Arrays.asList(MODE_KEYS).contains(value) && name.isEmpty();
        boolean effect = "effect".equals(operation) && Arrays.asList(EFFECT_KEYS).contains(value) && name.isEmpty();
        // The constructor does no checking of its own, so only instances that come from parse are
        // guaranteed to match one of these shapes.
        if (noValue || playlist || mode || effect) return new AutomationAction(operation, value, name);
        throw new JSONException("吉听动作参数无效，请重新选择");
    }

    static String toDisplayText(String code) {
        // Any failure, including a null or malformed code, yields the same fixed invalid label
        // instead of throwing.
        try { return parse(code).toDisplayLabel(); }
        catch (Exception error) { return "吉听动作配置无效"; }
    }

    String toConfigString() throws JSONException {
        return AUTOMATION_PREFIX + new JSONObject()
                .put("operation", operation).put("value", value).put("name", name);
    }

    /**
     * Playlist and scene_playlist actions return an empty string here; every other operation
     * returns its full config string.
     */
    String toStoredString() throws JSONException {
        // 歌单类动作没有固定的存储形式。
        if ("playlist".equals(operation) || "scene_playlist".equals(operation)) return "";
        return toConfigString();
    }

    /**
     * Each operation is matched in turn, and any operation not matched above falls through to the
     * effect label. The index lookups assume the value was already checked by parse.
     */
    String toDisplayLabel() {
        if ("scene_restore".equals(operation)) return "吉听 · 恢复原来的音乐";
        if ("scene_playlist".equals(operation)) return "吉听 · 临时播放「" + name + "」";
        if ("fade_stop".equals(operation)) return "吉听 · 柔和结束";
        if ("end_current".equals(operation)) return "吉听 · 这首播完暂停";
        if ("play".equals(operation)) return "吉听 · 继续播放";
        if ("pause".equals(operation)) return "吉听 · 暂停播放";
        if ("playlist".equals(operation)) return "吉听 · 播放歌单「" + name + "」";
        if ("mode".equals(operation)) return "吉听 · " + MODE_LABELS[Arrays.asList(MODE_KEYS).indexOf(value)];
        return "吉听 · 音效设为" + EFFECT_LABELS[Arrays.asList(EFFECT_KEYS).indexOf(value)];
    }
}
