/*
 * Decides from timestamped samples whether a signal has settled. For a fresh sample whose value is
 * zero or null, it returns true when mode is 4; a zero value also counts toward a hold that
 * returns true once it has lasted MIN_HOLD_MS. Instance state carries the hold start and the last
 * sample time between calls, so samples must arrive in increasing seenAt order.
 */
package com.lanvevio.jiplus;

final class StableSignalDetector {
    static final long MIN_HOLD_MS = 1000L;
    static final long HOLD_WINDOW_MS = 2000L;
    private long firstStableTime = -1L;
    private long lastSeenTime = -1L;

    /**
     * Samples that are stale, from the future, repeated or out of order reset the hold and return
     * false even when mode is 4. A gap of more than 2000 ms between samples also restarts the
     * hold. Example: zeros seen at 1000 and 2100 ms, each checked within 2000 ms, return false and
     * then true.
     */
    boolean update(Integer mode, Double value, long seenAt, long currentTime) {
        if (seenAt < 0L || currentTime < seenAt
                || currentTime - seenAt > HOLD_WINDOW_MS
                || seenAt <= lastSeenTime) {
            firstStableTime = -1L;
            return false;
        }
        if (lastSeenTime >= 0L && seenAt - lastSeenTime > HOLD_WINDOW_MS) {
            firstStableTime = -1L;
        }
        lastSeenTime = seenAt;
        if (value != null && (Double.isNaN(value) || Double.isInfinite(value))) {
            firstStableTime = -1L;
            return false;
        }
        if (value != null && value != 0d) {
            firstStableTime = -1L;
            return false;
        }
        // A null value clears the hold, so only mode 4 can return true for it.
        if (value == null) firstStableTime = -1L;
        else if (firstStableTime < 0L) firstStableTime = seenAt;
        return mode != null && mode == 4
                || firstStableTime >= 0L && seenAt - firstStableTime >= MIN_HOLD_MS;
    }
}
