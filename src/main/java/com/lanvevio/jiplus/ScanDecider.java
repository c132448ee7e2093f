/*
 * Decides whether a scan should be requested while waiting for a connection, at most once per 8 s.
 */
package com.lanvevio.jiplus;

final class ScanDecider {
    enum ScanAction { NONE, START_SCAN, REOPEN_SCAN }

    private long lastScanAt = -1;

    ScanAction decide(boolean daemonRunning, boolean connected,
                      boolean bluetoothReady, boolean scanning,
                      boolean waitingOnly, long now) {
        // Otherwise a ready adapter that is scanning gets REOPEN_SCAN and one that isn't ready
        // gets START_SCAN; the initial -1 lets the first request through.
        if (!daemonRunning || !waitingOnly || connected
                || (bluetoothReady && !scanning)) return ScanAction.NONE;
        // At most one scan request every 8 seconds.
        if (lastScanAt >= 0 && now - lastScanAt < 8000L) {
            return ScanAction.NONE;
        }
        lastScanAt = now;
        return bluetoothReady ? ScanAction.REOPEN_SCAN : ScanAction.START_SCAN;
    }
}
