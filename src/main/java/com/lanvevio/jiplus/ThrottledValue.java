/*
 * Holds one value for 1500 ms after store. valueOrFallback returns it while fresh; otherwise it
 * clears the value and returns the fallback. A clock that goes back before cachedAt counts as
 * stale. remainingCooldown returns the milliseconds left, or 0.
 */
package com.lanvevio.jiplus;

final class ThrottledValue {
    private Double cachedValue;
    private long cachedAt;

    Double valueOrFallback(Double fallback, long now) {
        if (isFresh(now)) return cachedValue;
        clear();
        return fallback;
    }

    long remainingCooldown(long now) {
        return isFresh(now) ? 1500 - (now - cachedAt) : 0;
    }

    void clear() {
        cachedValue = null;
    }

    void store(double value, long now) {
        cachedValue = value;
        cachedAt = now;
    }

    boolean isFresh(long now) {
        return cachedValue != null && now >= cachedAt
                && now - cachedAt < 1500;
    }
}
