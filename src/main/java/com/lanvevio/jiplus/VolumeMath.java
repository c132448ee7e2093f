/*
 * Percentage helpers for volume. Plain percents clamp to 0–200 and gains to 0–300, and
 * combinedGain multiplies two gain factors capped at 3.0: 150 and 250 give 1.5×2.5=3.75, capped to
 * 3.
 */
package com.lanvevio.jiplus;

final class VolumeMath {
    static int clampPercent(int value) { return Math.max(0, Math.min(200, value)); }

    static float combinedGain(int primaryPercent, int secondaryPercent) {
        float combined = clampGainPercent(primaryPercent) / 100f
                * (clampGainPercent(secondaryPercent) / 100f);
        return Math.min(3f, combined);
    }

    /**
     * Each percent above 100 counts as ten steps, so 150 gives 500 and values of 100 or below give
     * 0.
     */
    static int overdriveSteps(int percent) {
        return Math.max(0, clampPercent(percent) - 100) * 10;
    }

    static float normalizedVolume(int percent) {
        return Math.min(100, clampPercent(percent)) / 100f;
    }

    static int clampGainPercent(int value) { return Math.max(0, Math.min(300, value)); }
}
