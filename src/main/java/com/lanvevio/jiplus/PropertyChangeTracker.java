/*
 * Debounces extra conditions that carry a hold time, so a condition counts as met only after its
 * evaluation has stayed at 1 for holdMs. Conditions are registered with track and keyed by
 * signature. updateByName keeps them current as property records arrive, and evaluate reads them.
 * The reset methods drop pending timing without removing entries, while clear removes every entry.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import java.util.LinkedHashMap;
import java.util.Map;

final class PropertyChangeTracker {
    /**
     * Keyed by condition signature in insertion order; tracking a second condition with an equal
     * signature replaces the first entry and its timing.
     */
    private final Map<String, PropertyEntry> entries = new LinkedHashMap<>();

    private static final class PropertyEntry {
        AutomationStore.ExtraCondition request;
        boolean active;
        /**
         * Start time of the current run of 1 results, or -1 when no run is pending.
         */
        long pendingSince = -1L;
        long generation;

        PropertyEntry(AutomationStore.ExtraCondition request) {
            this.request = request;
        }
    }

    private static String keyOf(AutomationStore.ExtraCondition condition) {
        return condition.signature();
    }

    /**
     * A -1 result deactivates the entry. Reactivation or a new source generation restarts timing,
     * so a run of 1 never spans two generations.
     */
    private static int updateEntry(PropertyEntry entry, EvccPropertyRecord record, long nowMs) {
        int result = ConditionEvaluator.evaluateCondition(entry.request, record);
        if (result == -1) {
            entry.active = false;
            entry.pendingSince = -1L;
            return result;
        }
        long generation = record.descriptor.sourceGeneration;
        if (!entry.active || generation != entry.generation) {
            entry.pendingSince = -1L;
            entry.generation = generation;
        }
        entry.active = true;
        if (result == 0) {
            entry.pendingSince = -1L;
        } else if (entry.pendingSince < 0) {
            entry.pendingSince = nowMs;
        }
        return result;
    }

    int evaluate(AutomationStore.ExtraCondition condition, EvccPropertyRecord record, long nowMs) {
        PropertyEntry entry = entries.get(keyOf(condition));
        // Conditions with holdMs of zero or less are never tracked and report -1 here.
        if (entry == null) return -1;
        int result = updateEntry(entry, record, nowMs);
        if (result != 1) return result;
        // Example: with pendingSince 1000 and holdMs 5000, nowMs 5500 gives a gap of 4500 and
        // returns 0, while 6000 returns 1.
        return nowMs - entry.pendingSince >= condition.holdMs ? 1 : 0;
    }

    void updateByName(String propertyName, EvccPropertyRecord record, long nowMs) {
        for (PropertyEntry entry : entries.values()) {
            if (entry.request.property.key().equals(propertyName)) {
                updateEntry(entry, record, nowMs);
            }
        }
    }

    void resetByName(String propertyName) {
        for (PropertyEntry entry : entries.values()) {
            if (entry.request.property.key().equals(propertyName)) {
                entry.active = false;
                entry.pendingSince = -1L;
            }
        }
    }

    void track(AutomationStore.ExtraCondition condition) {
        if (condition.holdMs > 0) {
            entries.put(keyOf(condition), new PropertyEntry(condition));
        }
    }

    void clear() {
        entries.clear();
    }

    void resetAll() {
        for (PropertyEntry entry : entries.values()) {
            entry.active = false;
            entry.pendingSince = -1L;
        }
    }

    void resetByPrefix(String propertyPrefix) {
        for (PropertyEntry entry : entries.values()) {
            if (entry.request.property.key().startsWith(propertyPrefix)) {
                entry.active = false;
                entry.pendingSince = -1L;
            }
        }
    }
}
