/*
 * Throttles GATT attempts per address: tryBeginGatt arms an entry, the first isThrottled call
 * starts a one-second window, and the entry is dropped once a call finds the window over.
 */
package com.lanvevio.jiplus;

import java.util.HashMap;
import java.util.Map;

final class GattConnectionGuard {
    private static final long RETRY_INTERVAL_MS = 1_000L;
    private final Map<String, Entry> entries = new HashMap<>();

    boolean isThrottled(String address, long now) {
        Entry entry = entries.get(address);
        if (entry == null) {
            return false;
        }
        if (entry.startTime < 0L) {
            entry.startTime = now;
            return true;
        }
        if (now - entry.startTime < RETRY_INTERVAL_MS) {
            return true;
        }
        entries.remove(address);
        return false;
    }

    void markDisconnected(String address) {
        Entry entry = entries.get(address);
        if (entry != null) {
            entry.disconnected = true;
        }
    }

    boolean tryBeginGatt(String address, String action, boolean missingAfterRefresh) {
        // Only a gatt action for a device missing after refresh arms anything.
        if (!missingAfterRefresh || !"gatt".equals(action)) {
            return false;
        }
        Entry entry = entries.get(address);
        // Re-arms when there is no entry, its window already started, or it was marked
        // disconnected.
        if (entry == null || entry.startTime >= 0L || entry.disconnected) {
            entries.put(address, new Entry());
            return true;
        }
        return false;
    }

    private static final class Entry {
        long startTime = -1L;
        boolean disconnected;
    }
}
