/*
 * Holds one knob button's configuration: a navigation mode, an ordered cycling group of entries,
 * three flags-and-mode settings and one action binding per gesture. parse reads a JSON body
 * tolerantly, falling back to defaults, and toJson writes the same keys back, so a spec survives a
 * round trip. bindingFor resolves a gesture to its binding, and the describe methods turn the
 * state into Chinese display text using scene and function lookups.
 */
package com.lanvevio.jiplus;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 旋钮按钮配置：导航模式、轮换分组，以及四种手势各自绑定的动作；可与 JSON 互转。
 */
public final class ButtonSpec {
    public static final String MODE_LOCKED = "locked";
    public static final String MODE_CYCLE = "cycle";
    public static final String MODE_GESTURE = "gesture";
    /**
     * MODES and MODE_LABELS are parallel arrays: the label at index i describes the mode at index
     * i.
     */
    public static final String[] MODES = {MODE_LOCKED, MODE_CYCLE, MODE_GESTURE};
    public static final String[] MODE_LABELS = {"锁定浏览", "轮换调节", "手势直达"};
    // 手势顺序固定：单击、双击、长按、旋转。
    public static final String[] GESTURE_KEYS = {"click", "double", "long", "rotate"};

    public String mode = MODE_LOCKED;
    public boolean musicLock;
    public boolean doubleReturn;
    public final List<String> group = new ArrayList<>();
    /**
     * Index i holds the binding for GESTURE_KEYS[i]; an empty string means the gesture is unbound.
     */
    public final String[] bindings = {"", "", "", ""};

    /**
     * 返回 current 在 group 中的下一项下标（forward 为 false 时保持原位）；
     * group 为空时返回 -1，current 不在 group 中时返回 0。
     */
    public static int cyclicIndex(List<String> group, String current, boolean forward) {
        if (group.isEmpty()) return -1;
        int currentIndex = group.indexOf(current);
        if (currentIndex < 0) return 0;
        // For example, with group [a, b, c] and current c, forward gives (2 + 1) % 3 = 0, wrapping
        // back to a; with forward false the result stays 2.
        return (currentIndex + (forward ? 1 : 0)) % group.size();
    }

    public static ButtonSpec parse(String body) {
        ButtonSpec spec = new ButtonSpec();
        try {
            JSONObject json = new JSONObject(body);
            String mode = json.optString("knobNavMode", MODE_LOCKED);
            // Any missing or unrecognised mode falls back to locked, so "foo" becomes MODE_LOCKED.
            spec.mode = MODE_CYCLE.equals(mode) || MODE_GESTURE.equals(mode) ? mode : MODE_LOCKED;
            spec.musicLock = json.optBoolean("musicLock");
            spec.doubleReturn = json.optBoolean("doubleReturn");
            JSONArray groupJson = json.optJSONArray("group");
            if (groupJson != null) {
                for (int i = 0; i < groupJson.length(); i += 1) {
                    String entry = groupJson.optString(i, "");
                    // Empty and repeated entries are skipped and first-seen order is kept, so
                    // ["a", "", "a", "b"] yields [a, b].
                    if (!entry.isEmpty() && !spec.group.contains(entry)) spec.group.add(entry);
                }
            }
            for (int i = 0; i < GESTURE_KEYS.length; i += 1) {
                // A gesture key missing from the JSON becomes "", which means unbound.
                spec.bindings[i] = json.optString(GESTURE_KEYS[i], "");
            }
        } catch (Exception ignored) {
            // 解析失败时保留已读取的部分与默认值
        }
        // Exceptions are swallowed, so invalid JSON returns a spec with default values and nothing
        // is thrown.
        return spec;
    }

    public String bindingFor(String gestureKey) {
        // 左右旋转统一按 rotate 处理。
        if ("left".equals(gestureKey) || "right".equals(gestureKey)) gestureKey = "rotate";
        for (int i = 0; i < GESTURE_KEYS.length; i += 1) {
            if (GESTURE_KEYS[i].equals(gestureKey)) return bindings[i];
        }
        return "";
    }

    /** 把各手势的绑定写成可读的一句话，如“单击：…”。 */
    public String describeBindings(DeviceRepository repository, FunctionCatalog catalog) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < GESTURE_KEYS.length; i += 1) {
            String binding = bindings[i];
            if (binding.length() == 0) continue;
            // The scene lookup runs for every binding, but its result is used only when the
            // binding is a scene id.
            DeviceRepository.FlowRule recipe = repository.findScene(
                    DeviceRepository.extractModelSuffix(binding));
            String label;
            if (DeviceRepository.isSceneId(binding)) {
                // A scene id with no matching scene is shown as deleted, and a disabled scene gets
                // a not-enabled suffix.
                label = recipe == null ? "场景已删除"
                        : recipe.label + (recipe.enabled ? "" : "（未启用）");
            } else {
                label = catalog.labelFor(binding);
            }
            parts.add(DeviceRepository.getActionLabel(GESTURE_KEYS[i]) + "：" + label);
        }
        return parts.isEmpty() ? "尚未绑定手势" : TextUtils.join(" · ", parts);
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("knobNavMode", mode);
            json.put("musicLock", musicLock);
            json.put("doubleReturn", doubleReturn);
            // These keys mirror those read by parse; a mode outside the three constants is written
            // as is but is normalised to locked when parsed again.
            json.put("group", new JSONArray(group));
            for (int i = 0; i < GESTURE_KEYS.length; i += 1) json.put(GESTURE_KEYS[i], bindings[i]);
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    public String describeMode() {
        // musicLock changes only the cycle-mode text, where rotation then adjusts media volume.
        if (MODE_CYCLE.equals(mode)) return "轮换调节 · 单击切换，旋转" + (musicLock ? "调媒体音量" : "调当前项");
        if (MODE_GESTURE.equals(mode)) return "手势直达 · 单击／旋转执行各自绑定，未绑定不执行";
        return "锁定浏览 · 单击锁定／解锁，旋转浏览或调节";
    }
}
