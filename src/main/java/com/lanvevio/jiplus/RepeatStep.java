/*
 * Encodes a repeat step as the prefix followed by a JSON object holding count, intervalMs and an
 * actions array, which parse reads back with its limits checked and toJson writes. The static
 * helpers work on raw step lists: expanding repeats inline, counting total executions, converting
 * entries to delay or action pairs, and producing a summary line.
 */
package com.lanvevio.jiplus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded repeat step. Nested repeats and scene references are rejected. */
final class RepeatStep {
    static final String PREFIX = "automation-repeat:";
    int count = 2;
    long intervalMs = 1000L;
    List<String> steps = new ArrayList<>();

    static boolean isRepeatStep(String value) { return value != null && value.startsWith(PREFIX); }

    static RepeatStep parse(String value) throws JSONException {
        // The length cap covers the whole string, prefix included; the prefix itself is stripped
        // without being checked.
        if (value.length() > 32000) throw new JSONException("重复步骤过长");
        JSONObject json = new JSONObject(value.substring(PREFIX.length()));
        RepeatStep result = new RepeatStep();
        result.count = json.getInt("count");
        result.intervalMs = json.getLong("intervalMs");
        JSONArray actions = json.getJSONArray("actions");
        // Accepted ranges are 1 to 20 rounds, 1000 to 60000 ms between rounds, and 1 to 16 inner
        // actions; anything outside throws before any step is kept.
        if (result.count < 1 || result.count > 20 || result.intervalMs < 1000L
                || result.intervalMs > 60000L
                || actions.length() < 1 || actions.length() > 16) {
            throw new JSONException("重复须为 1～20 次、每轮间隔 1～60 秒，内部 1～16 步");
        }
        for (int i = 0; i < actions.length(); i++) {
            String action = actions.getString(i);
            if (isRepeatStep(action) || AutomationStore.isAutomationTag(action))
                throw new JSONException("重复内部请直接添加动作，不能嵌套重复或引用其他场景");
            result.steps.add(action);
        }
        return result;
    }

    static List<DeviceRepository.ActionDelay> toActions(List<String> raw) {
        List<DeviceRepository.ActionDelay> result = new ArrayList<>();
        for (String value : raw) {
            // Each entry starts as action NONE; a wait entry only sets delayMs from the text after
            // its 16-character prefix, and an automation tag becomes scene: plus everything after
            // its 11th character.
            DeviceRepository.ActionDelay step = new DeviceRepository.ActionDelay("NONE");
            if (value.startsWith("automation-wait:"))
                step.delayMs = DelayValues.parseDelayMillis(value.substring(16));
            else step.action = AutomationStore.isAutomationTag(value)
                    ? "scene:" + value.substring(11)
                    : value;
            result.add(step);
        }
        return result;
    }

    static List<String> expandRepeats(List<String> raw) {
        List<String> result = new ArrayList<>();
        for (String value : raw) {
            // The repeat entry stays and its inner steps follow once, not count times: [a, repeat
            // 3 of [b, c]] becomes [a, repeat, b, c]; an unparsable repeat adds nothing after
            // itself.
            result.add(value);
            if (isRepeatStep(value)) try { result.addAll(parse(value).steps); } catch (Exception ignored) {}
        }
        return result;
    }

    static int totalStepCount(List<String> raw) throws JSONException {
        int sum = 0;
        // A repeat counts as rounds times inner steps, so [a, repeat 3 of [b, c]] totals 1 + 6 =
        // 7; an invalid repeat throws.
        for (String value : raw) sum += isRepeatStep(value)
                ? parse(value).count * parse(value).steps.size() : 1;
        return sum;
    }

    static String describe(String value) {
        try {
            RepeatStep step = parse(value);
            // Milliseconds become trimmed seconds: 1500 gives 1.5 and 2000 gives 2.
            String seconds = new BigDecimal(step.intervalMs)
                    .movePointLeft(3).stripTrailingZeros().toPlainString();
            return "重复 " + step.count + " 次 · 每轮间隔 " + seconds + " 秒 · 内部 "
                    + step.steps.size() + " 步";
        } catch (Exception ignored) {
            return "重复步骤无效";
        }
    }

    String toJson() throws JSONException {
        return PREFIX + new JSONObject()
                .put("count", count).put("intervalMs", intervalMs)
                .put("actions", new JSONArray(steps));
    }
}
