/*
 * Remembers, for each rule id, the last property snapshot, when it was recorded and when its value
 * last changed, so that a rule can ask whether the value changed within a time window. record
 * creates, replaces or updates an entry, and checkThrottle compares the current snapshot against
 * it. It returns 1 for a change within the window, 0 for no change over a full window, and -1 when
 * it cannot decide. remove, removePrefix and clearAll discard entries.
 */
package com.lanvevio.jiplus;

import java.util.Map;

final class ChangeTracker {
    static final String changedWithin = "changed_within";

    private final Map<String, Entry> entries =
            new java.util.HashMap<>();

    /**
     * A snapshot that differs from the recorded one returns -1, so record must see a value before
     * checking it. Example with recordedAt 1000, within 3000 and an unchanged snapshot: with
     * lastChangedAt 5000 and now 7000, 2000 ≤ 3000 gives 1; now 9000 gives 0; with no change and
     * now 3500, 2500 < 3000 gives -1.
     */
    int checkThrottle(String ruleId,
                      ConditionRuleMatcher.PropertySnapshot currentSnapshot,
                      long within,
                      long currentTime) {
        Entry entry = entries.get(ruleId);
        if (entry == null || currentSnapshot == null
                || !currentSnapshot.isAvailable()) {
            return -1;
        }
        ConditionRuleMatcher.PropertySnapshot recorded =
                entry.lastValue;
        if (recorded.version != currentSnapshot.version
                || !recorded.value.equals(currentSnapshot.value)) {
            return -1;
        }
        if (entry.lastChangedAt >= 0 && currentTime - entry.lastChangedAt <= within) {
            return 1;
        }
        if (currentTime - entry.recordedAt < within) {
            return -1;
        }
        return 0;
    }

    void clearAll() {
        entries.clear();
    }

    void remove(String ruleId) {
        entries.remove(ruleId);
    }

    /**
     * Replaces the entry, resetting both timestamps, when there is none, the version differs or
     * the mode is not a change mode. Otherwise it keeps recordedAt and stamps lastChangedAt only
     * when the value differs.
     */
    void record(String ruleId,
                ConditionRuleMatcher.PropertySnapshot currentSnapshot,
                String mode,
                long currentTime) {
        if (currentSnapshot == null || !currentSnapshot.isAvailable()) {
            entries.remove(ruleId);
            return;
        }
        Entry entry = entries.get(ruleId);
        boolean changed = "VALUE_CHANGED"
                .equals(mode)
                || "STATUS_CHANGED"
                .equals(mode);
        if (entry == null
                || entry.lastValue.version != currentSnapshot.version
                || !changed) {
            entries.put(ruleId, new Entry(currentSnapshot,
                    currentTime));
            return;
        }
        if (!entry.lastValue.value.equals(
                currentSnapshot.value)) {
            entry.lastChangedAt = currentTime;
        }
        entry.lastValue = currentSnapshot;
    }

    void removePrefix(String prefix) {
        entries.keySet().removeIf(
                id -> matchesPrefix(prefix, id));
    }

    private static boolean matchesPrefix(String prefix,
                                         String ruleId) {
        return ruleId.startsWith(prefix);
    }

    private static final class Entry {
        ConditionRuleMatcher.PropertySnapshot lastValue;
        long recordedAt;
        /**
         * -1 means no value change has been seen since this entry was created.
         */
        long lastChangedAt = -1L;

        Entry(ConditionRuleMatcher.PropertySnapshot value,
              long timestamp) {
            lastValue = value;
            recordedAt = timestamp;
        }
    }
}
