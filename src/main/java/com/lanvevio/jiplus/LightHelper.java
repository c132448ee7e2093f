/*
 * Maps light setting keys to their value ranges, steps, defaults, display text and a 0–1000 slider
 * position. Temperature, color hue and effect are handled specially; any other key is treated as a
 * 0–100 percentage in steps of 5. Effect values go through EffectCatalog for names and indexes,
 * and effect labels go through EffectSettings.
 */
package com.lanvevio.jiplus;

final class LightHelper {
    /**
     * Each name covers 30° centred on a multiple of 30. Adding 15 before floorMod folds 345..359
     * and negative hues back to index 0: h=350 gives 365 mod 360 = 5, index 0, and h=100 gives
     * 115/30 = 3.
     */
    static String colorName(int h) {
        String[] names = {"红色", "橙色", "黄色", "黄绿色", "绿色", "青绿色",
                "青色", "天蓝色", "蓝色", "紫色", "品红色", "玫红色"};
        return names[EffectSettings.floorMod(h + 15, 360) / 30];
    }

    /**
     * An effect shows its name and 1-based position out of the catalogue size, or a disabled
     * message when effectIndex is negative. Temperature gets K, color gets a hue name plus
     * degrees, and anything else gets a percent sign.
     */
    static String format(String k, int v) {
        if ("SIDANDE_EFFECT".equals(k)) {
            int index = EffectCatalog.effectIndex(v);
            return index < 0 ? "该灯效已停用，请重新选择"
                    : EffectCatalog.NAMES[index] + " · " + (index + 1)
                    + "/" + EffectCatalog.NAMES.length;
        }
        return "SIDANDE_TEMPERATURE".equals(k) ? v + " K"
                : "SIDANDE_COLOR".equals(k)
                ? colorName(v) + " · " + v + "°" : v + "%";
    }

    /** Starting value of a continuous light setting, the same as a new lamp's stored state. */
    static int defaultValue(String k) {
        return "SIDANDE_TEMPERATURE".equals(k) ? 5600
                : "SIDANDE_COLOR".equals(k) || "SIDANDE_EFFECT".equals(k) ? 0 : 100;
    }

    static int minValue(String k) {
        return "SIDANDE_TEMPERATURE".equals(k) ? 2500 : 0;
    }

    static int maxValue(String k) {
        return "SIDANDE_TEMPERATURE".equals(k) ? 9900
                : "SIDANDE_COLOR".equals(k) ? 359
                : "SIDANDE_EFFECT".equals(k) ? 20 : 100;
    }

    static int stepValue(String k) {
        return "SIDANDE_TEMPERATURE".equals(k) ? 100
                : "SIDANDE_COLOR".equals(k) ? 10
                : "SIDANDE_EFFECT".equals(k) ? 1 : 5;
    }

    /**
     * Effects map by catalogue index with an unknown value counted as index 0; in a catalogue of
     * 11 names, index 5 gives 5*1000/10 = 500. Other keys scale linearly and clamp: temperature
     * 6200 gives (6200-2500)/7400 = 0.5, so 500.
     */
    static int toSliderPosition(String k, double v) {
        if ("SIDANDE_EFFECT".equals(k)) {
            return Math.max(0, EffectCatalog.effectIndex((int) v))
                    * 1_000 / (EffectCatalog.NAMES.length - 1);
        }
        int lo = minValue(k);
        double ratio = (v - lo) / (maxValue(k) - lo);
        return (int) Math.round(Math.max(0, Math.min(1, ratio)) * 1_000);
    }

    /**
     * A disabled command overrides any mode. A blank mode, or one starting with the "流光 190 "
     * prefix, is replaced by the command's description.
     */
    static String resolveEffectName(String command, String mode) {
        if (EffectSettings.isEffectDisabled(command)) {
            return "该灯效已停用，请重新选择";
        }
        return mode == null || mode.trim().isEmpty()
                || mode.startsWith("流光 190 ")
                ? EffectSettings.describeCommand(command) : mode;
    }
}
