/*
 * Keeps a set of seen integer ids and a running maximum, so addIfNewer accepts a value only once,
 * only when the link flags permit it and only when it exceeds both maxima.
 */
package com.lanvevio.jiplus;

import java.util.HashSet;
import java.util.Set;

final class IdTracker {
    private final Set<Integer> seenIds = new HashSet<>();
    private int maxValue;

    void clear() { seenIds.clear(); }
    void recordMax(int value) { maxValue = Math.max(maxValue, value); addId(value); }
    void addId(int value) { seenIds.add(value); }
    boolean addIfNewer(int value, int recordedMax, boolean connected, boolean paired, boolean authenticated, boolean deviceMatch) {
        if (connected || !paired || !authenticated || !deviceMatch || value <= recordedMax
                || value <= maxValue) return false;
        return seenIds.add(value);
    }
}
