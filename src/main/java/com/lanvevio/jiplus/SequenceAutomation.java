/*
 * Pairs two events, A and B, with a time window. Each event is stored as a rule but serialized as
 * a reduced action JSON and re-parsed through AutomationStore.Rule.parseRule, so ordinary rules
 * and sequence events share one validation path. validate checks the window range and both events,
 * buildPair produces the two rules with ids ending /A and /B, and WindowState decides at run time
 * whether a B event arrived within the window after an A event.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SequenceAutomation {
    static final String SEQUENCE_VERSION = "sequence-v1";
    /**
     * These are the only keys copied from a rule's JSON into an event, and parseAction rejects any
     * other key in a non-device event.
     */
    static final String[] SEQUENCE_ACTION_KEYS = {
            "type", "operator", "value", "value2", "valueLabel",
            "fromValue", "toValue", "compareChangedValue", "onEveryChange", "target",
            "bleAddress", "bleName", "blePreset", "bleButton", "bleClicks", "bleWindowMs"
    };

    AutomationStore.Rule first;
    AutomationStore.Rule second;
    /**
     * The default of 5000 ms lies inside the 1000–3600000 ms range that validate enforces.
     */
    long windowMs = 5000L;

    /**
     * Device-input events keep only type and sequenceInput. Other rules are filtered down to
     * SEQUENCE_ACTION_KEYS, and type is written last so it always reflects rule.type.
     */
    static JSONObject toActionJson(AutomationStore.Rule rule) throws JSONException {
        if ("device-input-v1".equals(rule.type)) {
            return new JSONObject().put("type", rule.type)
                    .put("sequenceInput", rule.sequenceInput.toJson());
        }
        JSONObject legacy = rule.toJson();
        JSONObject action = new JSONObject();
        for (String key : SEQUENCE_ACTION_KEYS) if (legacy.has(key)) action.put(key, legacy.get(key));
        action.put("type", rule.type);
        return action;
    }

    /**
     * Unknown top-level keys are rejected. windowMs is required, because json.get throws when it
     * is absent, and must be a JSON integer, so 5000.0 fails. first and second are optional here;
     * validate requires both.
     */
    static SequenceAutomation parse(JSONObject json) throws JSONException {
        SequenceAutomation sequence = new SequenceAutomation();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) if (!Arrays.asList("windowMs", "first", "second").contains(keys.next()))
            throw new JSONException("顺序事件配置无效");
        Object window = json.get("windowMs");
        if (!(window instanceof Integer || window instanceof Long)) throw new JSONException("顺序触发时间必须为整数毫秒");
        sequence.windowMs = json.getLong("windowMs");
        if (json.has("first")) sequence.first = parseAction(json.getJSONObject("first"));
        if (json.has("second")) sequence.second = parseAction(json.getJSONObject("second"));
        return sequence;
    }

    static AutomationStore.Rule parseAction(JSONObject json) throws JSONException {
        if ("device-input-v1".equals(json.optString("type"))) {
            // A device event must contain exactly type and sequenceInput, with no other keys.
            if (json.length() != 2 || !json.has("sequenceInput")) throw new JSONException("设备事件参数无效");
            AutomationStore.Rule rule = new AutomationStore.Rule();
            rule.type = "device-input-v1";
            rule.sequenceInput = DeviceEventBinding.fromJson(json.getJSONObject("sequenceInput"));
            rule.cooldownMs = 0L;
            rule.holdMs = 0L;
            rule.enabled = true;
            return rule;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) if (!Arrays.asList(SEQUENCE_ACTION_KEYS).contains(keys.next()))
            throw new JSONException("顺序事件包含不支持的参数");
        // Wrap the event in a throwaway rule so the regular rule parser validates it
        JSONObject copy = new JSONObject(json.toString());
        // The added id, name and single wait action turn the event into a complete rule document;
        // only its trigger fields are kept afterwards.
        copy.put("id", UUID.randomUUID().toString()).put("name", "顺序事件")
                .put("actions", new JSONArray().put("automation-wait:1000"));
        // Events that compare the changed value are rewritten into the feedback form, with the
        // original type moved to feedbackType before parsing.
        if (copy.optBoolean("compareChangedValue")) {
            copy.put("feedbackSchema", 1)
                    .put("feedbackType", copy.getString("type"))
                    .put("type", "automation-feedback-v1");
        }
        AutomationStore.Rule rule = AutomationStore.Rule.parseRule(copy);
        if (!"changed".equals(rule.type) && !"equals".equals(rule.type) && !"ble".equals(rule.type))
            throw new JSONException("请选择车辆状态变化、达到条件或设备按键事件");
        if (rule.target != null && (EnergyCheck.isMiotConfig(rule.target)
                || GeoRules.isGeoProperty(rule.target)
                || DelayCodec.isLocalRef(rule.target)))
            throw new JSONException("顺序事件暂不支持云端轮询或本地变量");
        // Cooldown and hold are zeroed and the rule is enabled regardless of input, since
        // WindowState applies the sequence's own timing.
        rule.cooldownMs = 0L;
        rule.holdMs = 0L;
        rule.enabled = true;
        return rule;
    }

    /**
     * Each event is round-tripped through toActionJson and parseAction, giving fresh rule objects.
     * Any failure, including a null first or second event, is wrapped in IllegalArgumentException.
     */
    List<AutomationStore.Rule> buildPair(String prefix) {
        List<AutomationStore.Rule> rules = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            try {
                AutomationStore.Rule rule = parseAction(toActionJson(i == 0 ? first : second));
                rule.ruleId = prefix + (i == 0 ? "/A" : "/B");
                rules.add(rule);
            } catch (Exception e) { throw new IllegalArgumentException(e); }
        }
        return rules;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("windowMs", windowMs);
        if (first != null) json.put("first", toActionJson(first));
        if (second != null) json.put("second", toActionJson(second));
        return json;
    }

    boolean hasTargetRef() {
        return (first != null && first.target != null) || (second != null && second.target != null);
    }

    /**
     * The window must be 1–3600 seconds and both events present. Each event is re-parsed so
     * invalid events raise JSONException here rather than in buildPair.
     */
    void validate() throws JSONException {
        if (windowMs < 1000L || windowMs > 3600000L || first == null || second == null)
            throw new JSONException("请设置 A、B 两个事件及 1～3600 秒窗口");
        parseAction(toActionJson(first));
        parseAction(toActionJson(second));
    }

    // Tracks an A-then-B event pair: fires when B follows A within the window, outside the cooldown.
    static final class WindowState {
        /**
         * The last event value is kept so that repeated deliveries of the same value are ignored.
         * The initial -1 means a value of -1 is always ignored.
         */
        private long lastValue = -1L;
        private long originMs = -1L;
        private long lastTriggerMs = -1L;

        /**
         * An edge event counts as A, and any other event counts as B.
         */
        boolean update(boolean edge, long value, long now, long windowMs, long cooldownMs) {
            return evaluate(edge, !edge, value, now, windowMs, cooldownMs);
        }

        /**
         * Events with negative timestamps or a repeated value are dropped. Inside the cooldown, or
         * when the clock moves back, any pending A is cleared. A B event fires when an A event is
         * pending within windowMs: with a window of 5000, A at 1000 followed by B at 4000 fires,
         * but B at 7000 does not. Any other A event restarts the window, and any other B event
         * clears it.
         */
        boolean evaluate(boolean isA, boolean isB, long value, long now, long windowMs, long cooldownMs) {
            if (!isA && !isB) {
                return false;
            }
            if (now < 0L || value == lastValue) {
                return false;
            }
            lastValue = value;
            if (lastTriggerMs >= 0L && (now < lastTriggerMs || now - lastTriggerMs < cooldownMs)) {
                originMs = -1L;
                return false;
            }
            if (isB && originMs >= 0L && now >= originMs && now - originMs <= windowMs) {
                originMs = -1L;
                lastTriggerMs = now;
                return true;
            }
            originMs = isA ? now : -1L;
            return false;
        }

        boolean isPending() {
            return originMs >= 0L;
        }

        /**
         * lastTriggerMs is kept, so a reset does not shorten an active cooldown.
         */
        void reset() {
            lastValue = -1L;
            originMs = -1L;
        }

        /**
         * Drops a pending A event that is older than windowMs or later than now, then returns true
         * only while an A event is still pending.
         */
        boolean isExpired(long now, long windowMs) {
            if (originMs >= 0L && (now < originMs || now - originMs > windowMs)) {
                originMs = -1L;
            }
            return originMs >= 0L;
        }
    }

}
