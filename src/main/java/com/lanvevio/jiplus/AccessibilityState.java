/*
 * Turns connection, service-switch and global-switch readings into one labeled display state; a
 * null reading means the setting could not be read.
 */
package com.lanvevio.jiplus;

enum AccessibilityState {
    CONNECTED("无障碍已连接"),
    WAITING("无障碍开关已开启 · 服务尚未连接"),
    SYSTEM_OFF("吉+开关已开启 · 系统无障碍总开关已关闭"),
    SWITCH_ON_UNKNOWN("吉+开关已开启 · 系统状态暂不可读"),
    OFF("吉+无障碍开关：未开启"),
    UNKNOWN("无障碍状态暂不可读 · 点此检查");

    final String label;

    AccessibilityState(String label) { this.label = label; }

    boolean isAvailable() { return this == CONNECTED || this == WAITING; }

    /**
     * Earlier checks win: connected beats everything, and only a global value of exactly 1 gives
     * WAITING.
     */
    static AccessibilityState statusOf(boolean connected, Boolean serviceEnabled, Integer globalEnabled) {
        if (connected) return CONNECTED;
        if (serviceEnabled == null) return UNKNOWN;
        if (!serviceEnabled) return OFF;
        if (globalEnabled == null) return SWITCH_ON_UNKNOWN;
        return globalEnabled == 1 ? WAITING : SYSTEM_OFF;
    }
}
