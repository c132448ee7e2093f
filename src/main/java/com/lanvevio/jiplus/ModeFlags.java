/*
 * Classifies combinations of three presence flags and an enabled switch into mode codes and case
 * predicates. Keys can be suppressed by their normalized form, which blocks the primary case for
 * them. selectMode checks its rules in a fixed order, so an earlier match hides later ones.
 */
package com.lanvevio.jiplus;

import java.util.HashSet;
import java.util.Set;

public final class ModeFlags {
    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    public static final int MODE_BOTH = 3;
    public static final int MODE_EXTENDED = 4;

    private ModeFlags() {
    }

    public static int selectMode(
            boolean enabled,
            boolean firstPresent,
            boolean secondPresent,
            boolean thirdPresent) {
        // This check comes before the enabled test, so first and second both present give
        // MODE_BOTH even when disabled. For example, (false, true, true, false) returns 3.
        if (firstPresent && secondPresent) return MODE_BOTH;
        if (!enabled) return MODE_NONE;
        // Trace: (true, true, false, true) gives MODE_EXTENDED. With first absent, a present
        // second flag yields MODE_FIRST before the third flag is looked at.
        if (firstPresent && thirdPresent) return MODE_EXTENDED;
        if (secondPresent) return MODE_FIRST;
        if (thirdPresent) return MODE_SECOND;
        return MODE_NONE;
    }

    public static boolean isPrimaryCase(
            boolean enabled,
            boolean first,
            boolean second,
            boolean third) {
        // Matches exactly the inputs for which selectMode returns MODE_EXTENDED.
        return enabled && first && !second && third;
    }

    public static boolean isSecondaryCase(
            boolean enabled,
            boolean first,
            boolean second,
            boolean third) {
        return enabled && !first && second && !third;
    }

    public static boolean isTertiaryCase(
            boolean enabled,
            boolean first,
            boolean second,
            boolean third) {
        // This overlaps isSecondaryCase: any input that passes isSecondaryCase also passes this
        // one.
        return enabled && !first && (second || third);
    }

    /**
     * Keys go through DeviceRepository.normalizeKey before being stored or looked up, so spellings
     * that normalize alike share one entry. Suppressing twice has no extra effect, and one
     * unsuppress clears it.
     */
    public static final class SuppressedKeys {
        private final Set<String> values = new HashSet<>();

        public void unsuppress(String key) {
            values.remove(DeviceRepository.normalizeKey(key));
        }

        public void suppress(String key) {
            values.add(DeviceRepository.normalizeKey(key));
        }

        public boolean isActive(
                String key,
                boolean enabled,
                boolean first,
                boolean second,
                boolean third) {
            return !values.contains(DeviceRepository.normalizeKey(key))
                    && isPrimaryCase(enabled, first, second, third);
        }
    }
}
