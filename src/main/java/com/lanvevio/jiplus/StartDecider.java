/*
 * Decides whether a start or recovery should run: begin acts only on its first call, and retry
 * returns RECOVER whenever permission is ready, otherwise START only when settings are unlocked
 * and enough time has passed.
 */
package com.lanvevio.jiplus;

final class StartDecider {
    enum StartAction { NONE, START, RECOVER }

    private boolean started;
    private long startTime = -1;
    private long lastRecoverTime = -1;

    static boolean canRecover(boolean settingsUnlocked, boolean permissionReady, boolean healthy) {
        return settingsUnlocked && permissionReady && !healthy;
    }

    synchronized StartAction begin(boolean settingsUnlocked, boolean permissionReady, long now) {
        if (started) return StartAction.NONE;
        started = true;
        startTime = now;
        return decideStart(settingsUnlocked, permissionReady);
    }

    StartAction decideStart(boolean settingsUnlocked, boolean permissionReady) {
        if (!settingsUnlocked) return StartAction.NONE;
        return permissionReady ? StartAction.RECOVER : StartAction.START;
    }

    synchronized StartAction retry(
            boolean settingsUnlocked, boolean permissionReady, long now) {
        if (permissionReady) return StartAction.RECOVER;
        // Example: begin at 0; retry at 20_000 gives NONE, at 35_000 gives START and records
        // 35_000, and at 40_000 gives NONE because fewer than 10_000 have passed.
        if (!settingsUnlocked || (startTime >= 0 && now - startTime < 30_000)
                || (lastRecoverTime >= 0 && now - lastRecoverTime < 10_000)) {
            return StartAction.NONE;
        }
        lastRecoverTime = now;
        return StartAction.START;
    }
}
