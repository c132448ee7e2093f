/*
 * Decides whether a key event should be sent, suppressing repeats within a 10-second window.
 * Special frames keep one stamp per key and also pass when their formatted signature changes.
 * Other frames are tracked per key-and-signature pair. Both maps are capped at 1024 entries.
 */
package com.lanvevio.jiplus;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class ThrottleCache {
    static final long EXPIRY_MILLIS = 10_000;
    static final int MAX_ENTRIES = 1024;
    /**
     * Access-ordered maps (third constructor argument true): the first key from the iterator is
     * the least recently used, and that is the one evicted once the size passes MAX_ENTRIES.
     */
    private final Map<String, Long> lastSeenTimes = new LinkedHashMap<String, Long>(16, 0.75f, true);
    private final Map<String, Stamp> entries = new LinkedHashMap<String, Stamp>(16, 0.75f, true);

    private boolean isDueForRefresh(String key, ModelCodeChecker.KeyFrame frame, long ts) {
        String signature = ModelCodeChecker.formatKeyEvent(frame);
        Stamp s = entries.get(key);
        boolean due = s == null
                || !signature.equals(s.signature)
                || ts - s.timestamp >= EXPIRY_MILLIS;
        if (s == null) {
            s = new Stamp();
            entries.put(key, s);
            if (entries.size() > MAX_ENTRIES) {
                Iterator<String> it = entries.keySet().iterator();
                it.next();
                it.remove();
            }
        }
        s.signature = signature;
        s.timestamp = ts;
        return due;
    }


    boolean shouldSend(String key, ModelCodeChecker.KeyFrame frame, long ts) {
        if (frame.isSpecial) return isDueForRefresh(key, frame, ts);
        String fullKey = key + "/" + ModelCodeChecker.formatKeyEvent(frame);
        Long old = lastSeenTimes.put(fullKey, ts);
        if (lastSeenTimes.size() > MAX_ENTRIES) {
            Iterator<String> it = lastSeenTimes.keySet().iterator();
            it.next();
            it.remove();
        }
        // The stored time is updated on every call, in both paths, so the window runs from the
        // last call, not the last send. Calls at 0, 5000 and 10000 ms therefore send only at 0.
        return old == null || ts - old >= EXPIRY_MILLIS;
    }

    void clear() {
        lastSeenTimes.clear();
        entries.clear();
    }

    void invalidate(String key) {
        entries.remove(key);
        String prefix = key + "/";
        Iterator<String> it = lastSeenTimes.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().startsWith(prefix)) it.remove();
        }
    }

    private static final class Stamp {
        String signature;
        long timestamp;
    }
}
