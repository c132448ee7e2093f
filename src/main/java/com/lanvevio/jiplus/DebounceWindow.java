/*
 * Tells whether a false trigger result recorded at a positive timestamp lies at most one minute
 * before now.
 */
package com.lanvevio.jiplus;

final class DebounceWindow {
    static final long WINDOW_MS = 60L * 1000L;

    static boolean isInDebounceWindow(boolean lastTriggerTrue, long lastTriggerMs, long now) {
        // 上次结果为否，且距上次记录不超过一分钟
        return !lastTriggerTrue && lastTriggerMs > 0 && now >= lastTriggerMs && now - lastTriggerMs <= WINDOW_MS;
    }
}
