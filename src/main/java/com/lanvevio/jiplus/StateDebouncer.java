/*
 * Decides, for each state key, whether a polled value counts as a confirmed change worth
 * triggering. The first reading only stores a baseline, as does one after a gap of more than 45 s
 * or after the clock steps backwards. A different value must then be read again, at least 2 s
 * later, before it replaces the baseline. Confirmed changes are further limited by a minimum
 * interval per key and by five-minute sliding windows: 6 triggers per key and 20 across all keys,
 * where reaching the global limit pauses every key.
 */
package com.lanvevio.jiplus;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** 米家状态变化确认：新值须再次读到才算变化，并限制触发频率。 */
final class StateDebouncer {
    /**
     * Holds the baseline and pending value for each key. An entry is removed whenever a reading
     * cannot be trusted, so the next reading starts over.
     */
    private final Map<String, Snapshot> snapshots = new HashMap<>();
    private final Map<String, Long> lastTriggerTimes = new HashMap<>();
    private final Map<String, Long> cooldownUntil = new HashMap<>();
    private final Map<String, Deque<Long>> triggerHistoryByKey = new HashMap<>();
    /**
     * Triggers from all keys, oldest first; reaching 20 of them within five minutes sets
     * suppressUntilMillis.
     */
    private final Deque<Long> globalTriggerHistory = new ArrayDeque<>();

    static final long DEFAULT_INTERVAL_MS = 15_000L;
    static final long MIN_STABLE_MS = 2_000L;
    static final long MAX_GAP_MS = DEFAULT_INTERVAL_MS * 3L;
    static final long MIN_REPEAT_INTERVAL_MS = 30_000L;
    static final long WINDOW_MS = 5 * 60_000L;
    static final String STATUS_BASELINE_SAVED = "已记住米家当前状态，等待新变化";
    static final String STATUS_CHANGE_PENDING = "米家状态有变化，等待下次确认";
    static final String STATUS_UNCHANGED = "米家状态未变化";
    static final String STATUS_UNREADABLE = "米家状态不可读，恢复后重新记住当前状态";
    static final String STATUS_RECENTLY_CONTROLLED = "吉+刚控制过此米家设备，暂不触发，稍后重新记住状态";
    static final String STATUS_REPEAT_INTERVAL = "米家变化处于不重复间隔，本次不补执行";
    static final String STATUS_CONDITION_NOT_MET = "米家状态已变化，未满足变化后的条件";
    static final String STATUS_RATE_LIMITED = "米家变化触发过于频繁，暂停 5 分钟后重新记住状态";
    static final String STATUS_CONFIRMED = "米家状态变化已连续确认";

    private long suppressUntilMillis;

    String evaluateState(String stateKey, String currentValue, boolean confirmChange,
                         long timestamp, long triggerIntervalMillis,
                         boolean operatedRecently) {
        // These three early exits drop the snapshot so that a fresh baseline is learned
        // afterwards, instead of reporting a change caused by control, an outage or a pause.
        if (operatedRecently) {
            removeSnapshot(stateKey);
            return STATUS_RECENTLY_CONTROLLED;
        }
        if (currentValue == null) {
            removeSnapshot(stateKey);
            return STATUS_UNREADABLE;
        }
        if (timestamp < suppressUntilMillis
                || timestamp < cooldownUntil.getOrDefault(stateKey, 0L)) {
            removeSnapshot(stateKey);
            return STATUS_RATE_LIMITED;
        }
        Snapshot current = snapshots.get(stateKey);
        if (current == null || timestamp < current.timestampMillis
                || timestamp - current.timestampMillis > MAX_GAP_MS) {
            current = new Snapshot();
            current.value = currentValue;
            current.timestampMillis = timestamp;
            snapshots.put(stateKey, current);
            return STATUS_BASELINE_SAVED;
        }
        // Only an equal timestamp gets here, because earlier ones were reset above; a duplicate
        // reading changes nothing.
        if (timestamp <= current.timestampMillis) {
            return STATUS_UNCHANGED;
        }
        long elapsed = timestamp - current.timestampMillis;
        current.timestampMillis = timestamp;
        if (currentValue.equals(current.value)) {
            current.pendingValue = null;
            return STATUS_UNCHANGED;
        }
        // Example: with baseline "off" at 0, "on" at 15000 becomes pending, and "on" again at
        // 30000 (elapsed 15000, at least 2000) confirms. A different new value, or a repeat within
        // 2 s, restarts the wait.
        if (!currentValue.equals(current.pendingValue) || elapsed < MIN_STABLE_MS) {
            current.pendingValue = currentValue;
            return STATUS_CHANGE_PENDING;
        }
        // The baseline moves forward before the condition and interval checks, so a change
        // rejected below is not reported again on later reads.
        current.value = currentValue;
        current.pendingValue = null;
        if (!confirmChange) {
            return STATUS_CONDITION_NOT_MET;
        }
        // The interval is at least 30 s even if the caller passes a smaller value.
        long minimumInterval = Math.max(MIN_REPEAT_INTERVAL_MS, triggerIntervalMillis);
        Long lastTrigger = lastTriggerTimes.get(stateKey);
        if (lastTrigger != null && timestamp - lastTrigger < minimumInterval) {
            return STATUS_REPEAT_INTERVAL;
        }
        Deque<Long> localHistory = triggerHistoryByKey.computeIfAbsent(
                stateKey, ignored -> new ArrayDeque<>());
        evictExpired(localHistory, timestamp);
        evictExpired(globalTriggerHistory, timestamp);
        // The global limit takes precedence: it pauses every key and forgets all baselines, while
        // the per-key limit cools down only this key.
        if (localHistory.size() >= 6 || globalTriggerHistory.size() >= 20) {
            if (globalTriggerHistory.size() >= 20) {
                suppressUntilMillis = timestamp + WINDOW_MS;
                clearSnapshots();
            } else {
                cooldownUntil.put(stateKey, timestamp + WINDOW_MS);
                removeSnapshot(stateKey);
            }
            return STATUS_RATE_LIMITED;
        }
        // History is recorded only for confirmed triggers, so rejected changes do not count toward
        // the limits.
        lastTriggerTimes.put(stateKey, timestamp);
        localHistory.addLast(timestamp);
        globalTriggerHistory.addLast(timestamp);
        return STATUS_CONFIRMED;
    }

    void removeSnapshot(String stateKey) {
        snapshots.remove(stateKey);
    }

    void clearSnapshots() {
        snapshots.clear();
    }

    /**
     * All baselines are forgotten, and per-key trigger data is kept only for keys that are still
     * valid. The global history and the global pause are left unchanged.
     */
    void pruneKeys(Set<String> validKeys) {
        clearSnapshots();
        lastTriggerTimes.keySet().retainAll(validKeys);
        cooldownUntil.keySet().retainAll(validKeys);
        triggerHistoryByKey.keySet().retainAll(validKeys);
    }

    private static final class Snapshot {
        String value;
        String pendingValue;
        long timestampMillis;
    }

    /**
     * Removes entries from the front that are five minutes old or older relative to now.
     */
    private static void evictExpired(Deque<Long> history, long now) {
        while (!history.isEmpty() && now - history.peekFirst() >= WINDOW_MS) {
            history.removeFirst();
        }
    }

}
