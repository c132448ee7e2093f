/*
 * Builds small badge backgrounds and picks a badge colour from a category and a state text.
 * categoryColor checks exact state strings first, then substrings, then falls back to
 * IconResolver's key for the state text, so the first matching rule wins. roundedStrokeBackground
 * and solidCircleBackground turn a colour into either a rounded translucent chip with a stroke or
 * a filled oval.
 */
package com.lanvevio.jiplus;

import android.graphics.drawable.GradientDrawable;

final class BadgeFactory {
    private static final int COLOR_DARK = 0xFF22C55E;
    private static final int COLOR_WARM = 0xFFF59E0B;
    private static final int COLOR_TEAL = 0xFF14B8A6;
    private static final int COLOR_PURPLE = 0xFF3B82F6;
    private static final int COLOR_GREEN = 0xFF8B5CF6;
    private static final int COLOR_AMBER = 0xFFEF4444;
    private static final int COLOR_ORANGE = 0xFFF472B6;
    private static final int COLOR_GREY = 0xFF94A3B8;
    private static final int COLOR_RED = 0xFF6C9BF0;

    /**
     * Keeps only the RGB part of color and applies fixed alphas to it: 0x29 for the fill and 0x6B
     * for the stroke, so any alpha in the input is ignored. The stroke width is raised to at least
     * 1, so a width of 0 becomes 1.
     */
    static GradientDrawable roundedStrokeBackground(int color, int strokeWidth, float radius) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(radius);
        int rgb = color & 0x00FFFFFF;
        background.setColor(0x29000000 | rgb);
        background.setStroke(Math.max(1, strokeWidth), 0x6B000000 | rgb);
        return background;
    }

    /**
     * A null category or state counts as empty, and surrounding spaces are trimmed before the
     * exact comparisons. Rule order matters: a deleted state wins over an unset one, and both win
     * over a menu category, so state "功能已删除" under category "菜单" still gets COLOR_AMBER.
     */
    static int categoryColor(String category, String state) {
        String safeCategory = category == null ? "" : category.trim();
        String safeState = state == null ? "" : state.trim();
        if ("功能已删除".equals(safeState) || "组合已删除".equals(safeState)) {
            return COLOR_AMBER;
        }
        if ("未设置".equals(safeState) || "尚未设置".equals(safeState) || "尚未绑定".equals(safeState)) {
            return COLOR_GREY;
        }
        if ("菜单".equals(safeCategory) || "打开菜单".equals(safeState) || "切换配置".equals(safeState)) {
            return COLOR_RED;
        }
        if (safeState.contains("增程")) return COLOR_TEAL;
        if (safeState.contains("喊话")) return COLOR_ORANGE;
        // Reached only when no state or category rule above matched; a null key and an unlisted
        // key both end in COLOR_GREY.
        String key = IconResolver.mapTextToKey(safeState);
        if (key == null) return COLOR_GREY;
        switch (key) {
            case "hvac": case "temperature": case "fan": case "ac": case "power":
            case "air_face": case "air_foot": case "recirc": case "defrost":
            case "rear_defrost": case "auto_climate": case "air_clean":
                return COLOR_DARK;
            case "light": case "fog": case "hazard": case "ambient": case "low_beam":
            case "high_beam": case "reading_light": case "night":
                return COLOR_WARM;
            case "drive": case "hold_p": case "parking": case "esp":
                return COLOR_TEAL;
            case "seat_vent": case "seat":
                return COLOR_PURPLE;
            case "seat_heat": case "steering_heat":
                return COLOR_AMBER;
            case "seat_massage":
                return COLOR_GREEN;
            case "music": case "volume": case "play": case "next": case "prev":
            case "mute": case "equalizer": case "mic":
                return COLOR_ORANGE;
            default:
                return COLOR_GREY;
        }
    }

    static GradientDrawable solidCircleBackground(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(color);
        return background;
    }

    private BadgeFactory() {}
}
