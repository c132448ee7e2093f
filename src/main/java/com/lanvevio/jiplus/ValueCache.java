/*
 * Tracks, per target, values recently written so a later reading that still shows an older value
 * is not taken as the current state. recordWrite stores the written value as lastValue and adds
 * the values it replaced to a history. decide checks a fresh reading: a different identity, a
 * match with lastValue, or a value outside the history clears the entry and is accepted as read.
 * An old value read while every stable flag held and within debounceMillis of the entry's first
 * write is answered with lastValue instead; otherwise it is rejected.
 */
package com.lanvevio.jiplus;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ValueCache {
    /**
     * The window is measured from entry.since, the first write under the current identity, not
     * from the latest write.
     */
    static final long debounceMillis = 1500;
    private Map<String, TrackedEntry> entries = new HashMap<String, TrackedEntry>();

    /**
     * Either allowed with the value to act on, or rejected with a message and a null value;
     * debounced is true only when lastValue was substituted for the reading.
     */
    static final class Verdict {
        final boolean allowed;
        final boolean debounced;
        final String value;
        final String message;

        private Verdict(boolean allowed, boolean debounced, String value, String message) {
            this.allowed = allowed;
            this.debounced = debounced;
            this.value = value;
            this.message = message;
        }
    }

    private static final class TrackedEntry {
        final long identity;
        final long since;
        /**
         * Combined by AND over every recordWrite and cleared by markUnstable; it never returns to
         * true within one entry.
         */
        boolean stable;
        String lastValue;
        final Set<String> history = new HashSet<String>();

        TrackedEntry(long identity, long since, boolean stable) {
            this.identity = identity;
            this.since = since;
            this.stable = stable;
        }
    }

    private static Verdict confirmed(String value, boolean debounced) {
        return new Verdict(true, debounced, value, "");
    }

    private static Verdict rejected(String message) {
        return new Verdict(false, false, null, message);
    }

    /**
     * Placeholder words and blank strings become null. Numbers are canonicalized, so " 1.500 "
     * gives "1.5" and "100" stays "100", and readings such as "1.0" and "1" compare equal.
     */
    private static String normalizeValue(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty()
                || "null".equalsIgnoreCase(value)
                || "unavailable".equalsIgnoreCase(value)
                || "pending".equalsIgnoreCase(value)
                || "nan".equalsIgnoreCase(value)
                || "infinity".equalsIgnoreCase(value)
                || "+infinity".equalsIgnoreCase(value)
                || "-infinity".equalsIgnoreCase(value)) {
            return null;
        }
        try {
            value = new BigDecimal(value).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException ignored) {
            // 非数字读数保留去除首尾空白后的原文。
        }
        return value;
    }

    void recordWrite(String target, long identity, String expectedOld, String written,
                     boolean stable, long currentUptimeMillis) {
        String oldValue = normalizeValue(expectedOld);
        String newValue = normalizeValue(written);
        // Invalid input throws here, while decide returns a rejection instead.
        if (target == null || target.isEmpty()
                || identity < 0 || currentUptimeMillis < 0
                || oldValue == null || newValue == null) {
            throw new IllegalArgumentException("Accepted writes require verified identity and values");
        }
        // A write that keeps the value drops any tracking for the target.
        if (oldValue.equals(newValue)) {
            entries.remove(target);
            return;
        }
        TrackedEntry entry = entries.get(target);
        // A repeated write under the same identity keeps the original since, so later writes do
        // not extend the debounce window.
        if (entry == null || entry.identity != identity) {
            entry = new TrackedEntry(identity, currentUptimeMillis, stable);
            entries.put(target, entry);
        }
        // The previous lastValue moves into history: writes 20→22 then 22→24 leave history {20,
        // 22} and lastValue 24.
        if (entry.lastValue != null) entry.history.add(entry.lastValue);
        entry.history.add(oldValue);
        entry.lastValue = newValue;
        entry.stable &= stable;
    }

    /**
     * Example: after recordWrite(t,1,"20","22",true,1000), decide(t,1,"20.0",true,1800) finds "20"
     * in history with 800 < 1500 and returns "22" as debounced; at 2600 it is rejected.
     */
    Verdict decide(String target, long identity, String currentValue, boolean stable,
                   long currentUptimeMillis) {
        String value = normalizeValue(currentValue);
        if (target == null || target.isEmpty()
                || identity < 0 || currentUptimeMillis < 0 || value == null) {
            return rejected("当前状态没有可靠读值，未执行调节");
        }
        TrackedEntry entry = entries.get(target);
        if (entry == null) return confirmed(value, false);
        if (entry.identity != identity) {
            entries.remove(target);
            return confirmed(value, false);
        }
        if (value.equals(entry.lastValue)) {
            entries.remove(target);
            return confirmed(value, false);
        }
        if (!entry.history.contains(value)) {
            entries.remove(target);
            return confirmed(value, false);
        }
        // A rejection keeps the entry, so stale readings stay rejected until a new value, an
        // identity change, forget or clear. A clock reading earlier than since is also rejected.
        if (!stable || !entry.stable
                || currentUptimeMillis < entry.since
                || currentUptimeMillis - entry.since >= debounceMillis) {
            return rejected("车辆状态尚未更新，暂未执行本次调节");
        }
        return confirmed(entry.lastValue, true);
    }

    void forget(String target) {
        entries.remove(target);
    }

    void markUnstable(String target) {
        TrackedEntry entry = entries.get(target);
        if (entry != null) entry.stable = false;
    }

    void clear() {
        // Replaces the map rather than emptying it.
        entries = new HashMap<String, TrackedEntry>();
    }
}
