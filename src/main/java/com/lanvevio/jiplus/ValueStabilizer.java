/*
 * Decides what value to display for a repeating sensor reading; after each stabilize, call record
 * with the raw and displayed values. A reading counts as continuing only under the same key, with
 * time not going backwards, and less than 1500 ms after the last record. Within that, a raw value
 * matching the last shown value, or one of up to 32 recorded raw values, returns the last shown
 * value. Any other value clears the history.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;

/** Keeps the last shown value while a reading repeats recent raw values within a short window. */
final class ValueStabilizer {
    private static final long WINDOW_MS = 1500;
    private String key;
    private final ArrayList<Double> history = new ArrayList<>();
    private double lastValue;
    private long lastTime;

    double stabilize(String newKey, double value, long now) {
        boolean sameContinuousReading = newKey.equals(key) && now >= lastTime && now - lastTime < WINDOW_MS;
        if (!sameContinuousReading) { clear(); return value; }
        if (approxEqual(value, lastValue)) return lastValue;
        for (double previous : history) {
            if (approxEqual(value, previous)) return lastValue;
        }
        clear();
        return value;
    }

    void record(String newKey, double rawValue, double displayedValue, long now) {
        if (!newKey.equals(key)) clear();
        key = newKey;
        if (history.size() >= 32) history.remove(0);
        history.add(rawValue);
        lastValue = displayedValue;
        lastTime = now;
    }

    void clear() { key = null; history.clear(); }

    private static boolean approxEqual(double first, double second) { return Math.abs(first - second) < 0.0001; }
}
