/*
 * Does time arithmetic that returns -1 instead of overflowing or accepting invalid input.
 */
package com.lanvevio.jiplus;

/** Overflow-guarded time arithmetic; invalid inputs yield -1. */
final class TimeMath {
    private TimeMath() {}

    static long nextRetryTime(long serverTimeSeconds, long currentMillis) {
        // The upper bound keeps (s + 1) * 1000 below Long.MAX_VALUE.
        if (serverTimeSeconds <= 0 || serverTimeSeconds >= 9223372036854774L)
            return -1L;
        // The result is never earlier than now. For example, server 100 s and current 50000 ms
        // give max(101000, 50000) = 101000.
        return Math.max((serverTimeSeconds + 1L) * 1000L, currentMillis);
    }

    static long advanceOffset(long version, long startedAt, String startedSession, long now, String observedSession) {
        if (version <= 0 || startedAt < 0 || now < startedAt || observedSession == null
                || observedSession.isEmpty() || !observedSession.equals(startedSession))
            return -1L;
        long delta = now - startedAt;
        // Adding the elapsed delta is refused when it would overflow.
        return version > Long.MAX_VALUE - delta ? -1L : version + delta;
    }
}
