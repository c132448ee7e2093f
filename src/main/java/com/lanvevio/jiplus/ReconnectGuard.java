/*
 * Decides, per device address, whether a failed connection attempt should lead to a reconnect.
 * beginAttempt hands out a fresh token, and only the first report for the current token is
 * counted, because the done flag blocks repeats. arm, called with the current token, enables
 * reconnects and clears the failure history. A reconnect is allowed only for one of four transient
 * failure messages, and only after three counted failures spread over at least 30 seconds within a
 * 120-second window.
 */
package com.lanvevio.jiplus;

import java.util.HashMap;
import java.util.Map;

final class ReconnectGuard {
    private static final long MIN_INTERVAL_MS = 30_000L;
    private static final long MAX_DELAY_MS = 15_000L;
    private static final long RESET_WINDOW_MS = 120_000L;

    private final Map<String, ReconnectAttempt> attempts = new HashMap<>();
    private long sequence;

    static boolean isTransientFailure(String message) {
        return "disconnected status=133".equals(message)
                || "timeout before discover".equals(message)
                || "timeout after discover".equals(message)
                || "discover no callback".equals(message);
    }

    /**
     * Sets the reference time that a first failure checks beganAt against (at most 15 seconds
     * apart).
     */
    void setStartedAt(String address, long timestamp) { stateFor(address).startedAt = timestamp; }

    long beginAttempt(String address, long timestamp) {
        ReconnectAttempt state = stateFor(address);
        state.token = ++sequence;
        state.beganAt = timestamp;
        state.done = false;
        return state.token;
    }

    /**
     * A late report for an old token, or a second report for the same attempt, returns false and
     * changes nothing.
     */
    boolean shouldReconnect(String address, long token, String message, long failedAt) {
        ReconnectAttempt state = attempts.get(address);
        if (state == null || state.token != token || state.done) return false;
        state.done = true;
        if (!state.armed || !isTransientFailure(message)) {
            resetFailures(state);
            return false;
        }
        // A failure that is out of order, or more than 120 seconds after the first one, starts a
        // new window.
        if (state.firstFailureAt >= 0L && (failedAt < state.firstFailureAt || failedAt - state.firstFailureAt > RESET_WINDOW_MS)) {
            resetFailures(state);
        }
        if (state.firstFailureAt < 0L) {
            // A first failure is not counted unless startedAt is set and not later than failedAt,
            // and the attempt began within 15 seconds of startedAt.
            if (state.startedAt < 0L || state.startedAt > failedAt
                    || Math.max(0L, state.beganAt - state.startedAt) > MAX_DELAY_MS) return false;
            state.firstFailureAt = failedAt;
        }
        state.failures++;
        // Example: failures at 0, 20 and 35 seconds give a count of 3 and a span of 35 seconds, so
        // this returns true. If the third came at 25 seconds instead, it would return false.
        return state.failures >= 3 && failedAt - state.firstFailureAt >= MIN_INTERVAL_MS;
    }

    int failureCount(String address) {
        ReconnectAttempt state = attempts.get(address);
        return state == null ? 0 : state.failures;
    }

    /**
     * Ignored for a stale token. Marks the attempt done, so a later failure report for it is not
     * counted.
     */
    void arm(String address, long token) {
        ReconnectAttempt state = attempts.get(address);
        if (state == null || state.token != token) return;
        state.armed = true;
        state.done = true;
        resetFailures(state);
    }

    void forget(String address) { attempts.remove(address); }
    void clear() { attempts.clear(); }

    private ReconnectAttempt stateFor(String address) {
        ReconnectAttempt state = attempts.get(address);
        if (state == null) {
            state = new ReconnectAttempt();
            attempts.put(address, state);
        }
        return state;
    }

    private static void resetFailures(ReconnectAttempt state) {
        state.failures = 0;
        state.firstFailureAt = -1L;
    }

    private static final class ReconnectAttempt {
        long token;
        boolean done;
        boolean armed;
        int failures;
        long startedAt = -1L;
        long beganAt;
        long firstFailureAt = -1L;
    }
}
