/*
 * Keeps a failure count and a retry deadline for each key: each recorded failure pushes the
 * deadline out by a stepped delay, and clearing forgets both. A key with no deadline may always be
 * retried.
 */
package com.lanvevio.jiplus;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-key retry gate with a stepped backoff after repeated failures.
 */
final class RetryBackoffTracker {
    /**
     * Indexed by the capped failure count, so index 0 is never used: 2 s after the first failure,
     * 5 s, 15 s, then 30 s from the fourth onward.
     */
    static final long[] FAILURE_BACKOFF_MS = {0L, 2_000L, 5_000L, 15_000L, 30_000L};
    private final Map<String, Long> retryDeadlines = new HashMap<>();
    private final Map<String, Integer> failureCounts = new HashMap<>();

    boolean isRetryAllowed(String key, long nowMs) {
        Long deadline = retryDeadlines.get(key);
        return deadline == null || nowMs >= deadline;
    }

    void recordFailure(String key, long nowMs) {
        Integer previous = failureCounts.get(key);
        // Capped at 4, so a fifth failure still uses 30 000 ms.
        int failures = Math.min(FAILURE_BACKOFF_MS.length - 1,
                previous == null ? 1 : previous + 1);
        failureCounts.put(key, failures);
        retryDeadlines.put(key, nowMs + FAILURE_BACKOFF_MS[failures]);
    }

    void clearFailures(String key) {
        retryDeadlines.remove(key);
        failureCounts.remove(key);
    }
}
