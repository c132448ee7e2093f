package com.lanvevio.jiplus;

/**
 * 设备功能动作码解析：方向输入对应的动作码，
 * 以及"方向输入 × 当前界面位置"的行为判定。
 */
public final class ActionCodes {

    // 行为决策码
    public static final int NONE_CODE = 0;
    public static final int ROTATE_MATCH_CODE = 1;
    public static final int CLICK_CODE = 2;
    public static final int SCENE_CODE = 3;
    public static final int PLAIN_CLICK_CODE = 4;
    public static final int GESTURE_LOCKED_CODE = 5;
    public static final int DISABLED_CODE = 6;

    /**
     * 方向输入对应的动作码。PLAY_PAUSE：左=PREV 上一曲、右=NEXT 下一曲；
     * 其余满足 {@link FunctionCatalog#supportsAdjust} 的功能返回 {@link #ADJUST_CODE}。
     * 功能为空或非左右输入时返回 "NONE"。
     */
    public static String resolveDirectionAction(FunctionCatalog.Binding def, String gesture) {
        // A null entry never has an action, so it returns "NONE" before the gesture is checked.
        if (def == null) return "NONE";
        // Only "left" and "right" produce an action here; "rotate", "click" and null all give
        // "NONE".
        if (!"left".equals(gesture) && !"right".equals(gesture)) return "NONE";
        if ("PLAY_PAUSE".equals(def.action)) return "left".equals(gesture) ? "PREV" : "NEXT";
        // PLAY_PAUSE is tested first, so it gives PREV/NEXT even if it also supports adjusting.
        return FunctionCatalog.supportsRotation(def) ? ADJUST_CODE : "NONE";
    }

    /** 方向输入按调节处理时的动作码标记。 */
    public static final String ADJUST_CODE = "@adjust";

    /**
     * 手势是否匹配期望手势；期望为 rotate 时左右旋转均算匹配。
     */
    public static boolean matchesGesture(String expected, String gesture) {
        // A null expectation never matches. A null gesture never matches either, because
        // equals(null) is false and null is neither "left" nor "right".
        return expected != null && (expected.equals(gesture)
                || ("rotate".equals(expected) && ("left".equals(gesture) || "right".equals(gesture))));
    }

    /**
     * 按"输入手势 × 当前界面位置"判定行为。优先级：
     * 1) 无输入 → {@link #NONE_CODE}；
     * 2) 未安装 → {@link #DISABLED_CODE}；
     * 3) 在执行页 且 输入为单击 → {@link #CLICK_CODE}；
     * 4) 在执行页 且 有直接手势绑定 → {@link #GESTURE_LOCKED_CODE}；
     * 5) immobilizerLocked 为 false 且 输入匹配期望手势 → {@link #ROTATE_MATCH_CODE}；
     * 6) 否则在执行页 → {@link #GESTURE_LOCKED_CODE}；
     * 7) immobilizerLocked 为 false → {@link #DISABLED_CODE}；
     * 8) 左右旋转 → {@link #SCENE_CODE}，单击 → {@link #PLAIN_CLICK_CODE}，其余 → {@link #NONE_CODE}。
     */
    public static int classifyInput(String device, String expected, boolean installed,
                             boolean immobilizerLocked, boolean detailVisible, boolean hasDirectGesture) {
        // The order of these checks is the rule. Moving one changes which code wins when several
        // conditions hold at once.
        if (device == null) return NONE_CODE;
        if (!installed) return DISABLED_CODE;
        if (detailVisible && "click".equals(device)) return CLICK_CODE;
        if (detailVisible && hasDirectGesture) return GESTURE_LOCKED_CODE;
        // This comes before the plain detail-page fallback, so an unlocked matching gesture yields
        // ROTATE_MATCH_CODE even while the detail page is visible, unless that gesture is a click
        // or a direct gesture is bound.
        if (!immobilizerLocked && matchesGesture(expected, device)) return ROTATE_MATCH_CODE;
        if (detailVisible) return GESTURE_LOCKED_CODE;
        // When immobilizerLocked is false, the scene and plain-click codes below are never
        // reached.
        if (!immobilizerLocked) return DISABLED_CODE;
        if ("left".equals(device) || "right".equals(device)) return SCENE_CODE;
        if ("click".equals(device)) return PLAIN_CLICK_CODE;
        return NONE_CODE;
    }

    private ActionCodes() {}
}
