/*
 * Builds a "value=label;value=label" string for a setting field from its name, suggested text,
 * type and optional numeric range. formatLabel matches Chinese keywords in the combined text in a
 * fixed priority order. The helpers then build binary, slider, ramp, mode, stepped or three-point
 * lists from the range.
 */
package com.lanvevio.jiplus;

public final class LabelFormatter {
    private LabelFormatter() {}

    /**
     * Order matters: a boolean type wins first, then two-state words, then level words, mode
     * words, slider words, an on/off word and finally the width of the range. Bounds are rounded,
     * a missing min becomes 0, and a missing max takes a default chosen per branch.
     */
    public static String formatLabel(String name, String suggested, String fieldType, Double min, Double max) {
        String base = (name == null ? "" : name) + " " + (suggested == null ? "" : suggested);
        base = base.trim();
        String type = (fieldType == null) ? "" : fieldType.toLowerCase();
        int lowVal = (min == null) ? 0 : (int) Math.round(min.doubleValue());
        Integer highVal = (max == null) ? null : (int) Math.round(max.doubleValue());
        String kw = extractKeyword(base);

        if (type.contains("bool")) {
            // The exclusions stop a massage cycle from being read as air recirculation, and a
            // child lock from being read as a door lock.
            if (containsAny(base, "循环") && !containsAny(base, "按摩")) return "false=外循环;true=内循环";
            if (containsAny(base, "折叠")) return "false=展开;true=折叠";
            if (containsAny(base, "锁") && !containsAny(base, "儿童")) return "false=解锁;true=上锁";
            return "false=关闭;true=开启";
        }

        if (containsAny(base, "循环") && !containsAny(base, "按摩")) return formatBinary(lowVal, highVal, "外循环", "内循环");
        if (containsAny(base, "折叠")) return formatBinary(lowVal, highVal, "展开", "折叠");
        if (containsAny(base, "锁") && !containsAny(base, "儿童")) return formatBinary(lowVal, highVal, "解锁", "上锁");

        if (containsAny(base, "加热", "通风", "档", "挡", "级", "强度")) {
            // The top level is kept between low + 1 and 9; for example min 0 and max 20 give
            // levels 0 to 9.
            int maxLevel = highVal == null ? 3 : clamp(highVal.intValue(), lowVal + 1, 9);
            return formatRampSteps(lowVal, maxLevel, kw);
        }
        if (containsAny(base, "程序", "模式", "手法")) {
            int maxMode = highVal == null ? 7 : clamp(highVal.intValue(), lowVal + 1, 16);
            return formatModeSteps(lowVal, maxMode, kw);
        }
        if (containsAny(base, "开度", "位置", "百分比", "%", "车窗", "天窗", "遮阳")) return formatSlider(lowVal, highVal == null ? 100 : highVal.intValue());
        if (containsAny(base, "开关") && (highVal == null || highVal.intValue() <= 1)) return formatBinary(lowVal, highVal, "关闭", "开启");
        // The range width picks the form: up to 12 lists every value, up to 32 uses about eight
        // steps, and anything wider gets three points.
        if (highVal != null && highVal.intValue() > lowVal) {
            if (highVal.intValue() - lowVal <= 12) return formatRampSteps(lowVal, highVal.intValue(), kw);
            if (highVal.intValue() - lowVal <= 32) return formatStepped(lowVal, highVal.intValue(), kw);
            return formatThreeStep(lowVal, highVal.intValue(), kw);
        }
        if (kw.length() > 0) {
            if (containsAny(base, "加热", "通风", "按摩", "档", "挡")) return formatRampSteps(0, 3, kw);
            if (containsAny(base, "模式", "程序")) return formatModeSteps(0, 7, kw);
            return "0=关闭;1=" + kw;
        }
        return "0=档位0;1=档位1";
    }

    private static boolean containsAny(String text, String... needles) {
        for (int i = 0; i < needles.length; i++) if (text.contains(needles[i])) return true;
        return false;
    }
    private static int clamp(int value, int low, int high) { return value < low ? low : (value > high ? high : value); }

    private static String extractKeyword(String base) {
        if (base == null) return "";
        if (base.contains("按摩")) return "按摩";
        if (base.contains("通风")) return "通风";
        if (base.contains("加热")) return "加热";
        if (base.contains("风速") || base.contains("风量")) return "风";
        if (base.contains("模式")) return "模式";
        if (base.contains("程序")) return "程序";
        if (base.contains("开度")) return "开度";
        // Filler words are removed and only the last six characters are kept, so long names still
        // give a short label stem.
        String compact = base.replace("功能", "").replace("开关", "").replace("请求", "").replace("状态", "").replace("标准:", "").trim();
        return (compact.length() > 6 ? compact.substring(compact.length() - 6) : compact).trim();
    }

    private static String formatBinary(int low, Integer high, String first, String second) {
        int right = high == null ? low + 1 : high.intValue();
        // When high equals low, high is raised by one so the two entries never share a value.
        if (right == low) right = low + 1;
        return low + "=" + first + ";" + right + "=" + second;
    }

    private static String formatSlider(int low, int high) {
        if (high <= 1) return low + "=关闭;" + high + "=全开";
        int span = high - low;
        // The quarter points use integer division; for 0 to 100 they give 0, 25, 50, 75 and 100.
        return low + "=关闭;" + (low + span / 4) + "=少开;" + (low + span / 2) + "=一半;" + (low + span * 3 / 4) + "=多开;" + high + "=全开";
    }

    private static String formatRampSteps(int low, int high, String kw) {
        StringBuilder sb = new StringBuilder();
        for (int value = low; value <= high; value++) {
            if (sb.length() > 0) sb.append(';');
            // Zero is labelled as off only when the range starts at 0; other lows get a numbered
            // level.
            if (value == low && low == 0) sb.append("0=关闭");
            else sb.append(value).append('=').append(kw).append(value).append("挡");
        }
        return sb.toString();
    }

    private static String formatModeSteps(int low, int high, String kw) {
        StringBuilder sb = new StringBuilder();
        String name = kw.length() == 0 ? "模式" : kw;
        for (int value = low; value <= high; value++) {
            if (sb.length() > 0) sb.append(';');
            // Zero is always labelled as the end of the mode, whatever low is.
            if (value == 0) sb.append("0=结束").append(name); else sb.append(value).append('=').append(name).append(value);
        }
        return sb.toString();
    }

    private static String formatStepped(int low, int high, String kw) {
        String name = kw.length() == 0 ? "档" : kw;
        StringBuilder sb = new StringBuilder();
        // The step is about an eighth of the width; for 0 to 25 it is 3, giving 0, 3, … 24.
        int step = Math.max(1, (high - low) / 8);
        for (int value = low; value <= high; value += step) {
            if (sb.length() > 0) sb.append(';');
            if (value == low && low == 0) sb.append("0=关闭");
            else sb.append(value).append('=').append(name).append(value);
        }
        // If stepping missed high, a final maximum entry is added; for 0 to 25 this appends 25
        // after 24.
        if (!sb.toString().endsWith("=" + high) && !sb.toString().contains(";" + high + "=")) sb.append(';').append(high).append('=').append(name).append("最大");
        return sb.toString();
    }

    private static String formatThreeStep(int low, int high, String kw) {
        // mid is the integer midpoint; for 0 to 255 it is 127.
        int mid = low + (high - low) / 2;
        String name = kw.length() == 0 ? "" : kw;
        return low + "=关闭;" + mid + "=" + (name.length() == 0 ? "中间" : name + "一半") + ";" + high + "=最大";
    }
}
