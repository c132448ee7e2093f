/*
 * Maps a function binding's numeric value to a 0..1000 position. It tries, in order: a segmented
 * FeatureRule, the continuous-command slider mapping, then known min and max bounds, with defaults
 * filling missing bounds for kinds 1 to 3. When a bound is still unknown, it builds a range around
 * the value, caches it per binding key, and widens it as values escape. clearCache forces that
 * built range to be rebuilt on the next call.
 */
package com.lanvevio.jiplus;

final class PermilleScaler {
    private String cachedKey;
    private double rangeMin;
    private double rangeMax;

    /**
     * Clamps the ratio to 0..1, then rounds. For example, 24 in 16..32 gives 0.5, so 500, and 40
     * gives 1000. It expects max greater than min.
     */
    private static int normalizeToPermille(double value, double min,
                                           double max) {
        double ratio = (value - min) / (max - min);
        ratio = Math.max(0, Math.min(1, ratio));
        return (int) Math.round(ratio * 1000);
    }

    int computePermille(FunctionCatalog.Binding entry, Double value) {
        // -1 means no position: a null binding, a null, NaN or infinite value, or a rule that
        // fails to parse.
        if (entry == null || value == null
                || value.isNaN() || value.isInfinite()) return -1;
        if (!entry.functionRule.isEmpty()) {
            try {
                FeatureRule rule = FeatureRule.parse(entry.functionRule);
                if (rule.isSegmented()) return rule.progressPermille(value);
            } catch (IllegalArgumentException ignored) {
                return -1;
            }
        }
        if (EffectSettings.isContinuousCommand(entry.action)) {
            return LightHelper.toSliderPosition(entry.action, value);
        }
        Double min = FunctionCatalog.minValue(entry);
        Double max = FunctionCatalog.maxValue(entry);
        int kind = ThemeDetailView.kindOf(entry);
        // Defaults fill only the missing side. For example, kind 1 with a known max of 30 gives
        // 16..30.
        if (kind == 1) {
            min = min != null ? min : 16.0;
            max = max != null ? max : 32.0;
        } else if (kind == 2) {
            min = min != null ? min : 0.0;
            max = max != null ? max : 9.0;
        } else if (kind == 3) {
            min = min != null ? min : 0.0;
            max = max != null ? max : 39.0;
        }
        if (min != null && max != null && max > min) {
            return normalizeToPermille(value, min, max);
        }
        // The key covers the binding's identity and its known bounds. When it changes, the cached
        // built range is rebuilt.
        String key = entry.id + "|" + entry.action + "|" + entry.title
                + "|" + min + "|" + max + "|" + entry.menuCategory;
        // The span is 16 times the step's absolute size, with a minimum of 16. For example, step
        // 0.5 gives 16 and step 5 gives 80.
        double span = Math.max(16, Math.abs(
                FunctionCatalog.stepValue(entry)) * 16);
        if (!key.equals(cachedKey)) {
            cachedKey = key;
            // Example with both bounds unknown, value 10 and span 16: rangeMin is max(0, 2) = 2
            // and rangeMax is max(18, 18) = 18, so the value maps to 500.
            rangeMin = min != null ? min : max != null
                    ? Math.min(value - span / 2, max - span)
                    : value < 0 ? value - span / 2
                    : Math.max(0, value - span / 2);
            rangeMax = max != null ? max
                    : Math.max(rangeMin + span, value + span / 2);
            if (rangeMax <= rangeMin) {
                rangeMin = value - span / 2;
                rangeMax = value + span / 2;
            }
        }
        // The range only grows, and only on unknown sides, placing an escaping value half a span
        // inside the edge. For example, 30 after 2..18 makes rangeMax 38.
        if (min == null && value < rangeMin) rangeMin = value - span / 2;
        if (max == null && value > rangeMax) rangeMax = value + span / 2;
        return normalizeToPermille(value, rangeMin, rangeMax);
    }

    void clearCache() {
        cachedKey = null;
    }
}
