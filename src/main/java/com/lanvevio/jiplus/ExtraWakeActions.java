/*
 * Recognises broadcast action strings that signal the car unit waking or powering on, and turns an
 * action into a short Chinese label for display. isWakeAction needs an exact match against the
 * fixed list, while describe tests substrings in a fixed priority order, so it also labels actions
 * that are not in the list.
 */
package com.lanvevio.jiplus;

public final class ExtraWakeActions {
    private ExtraWakeActions() {
    }

    /**
     * isWakeAction scans every entry, so the order here does not affect matching; only exact, full
     * strings are recognised.
     */
    public static final String[] ACTIONS = {
            "com.ecarx.intent.action.SYSTEM_READY",
            "com.ecarx.intent.action.ACC_ON",
            "com.ecarx.intent.action.IGN_ON",
            "com.ecarx.intent.action.WAKEUP",
            "com.ecarx.intent.action.STR_RESUME",
            "com.ecarx.intent.action.POWER_ON",
            "com.ecarx.systemui.SYSTEM_UI_READY",
            "com.lynkco.intent.action.SYSTEM_READY",
            "com.lynkco.intent.action.WAKEUP",
            "com.lynkco.intent.action.STR_RESUME",
            "com.geely.intent.action.SYSTEM_READY",
            "com.geely.intent.action.WAKEUP",
            "ecarx.intent.action.power.STRMODE",
            "ecarx.intent.action.DISPLAY_ON",
            "ecarx.intent.action.carsignal.AVNOFF_OFF",
            "android.intent.action.DREAMING_STOPPED"
    };

    public static boolean isWakeAction(String action) {
        // A null action is simply not a wake action, rather than causing an exception.
        if (action == null) {
            return false;
        }
        for (int i = 0; i < ACTIONS.length; i++) {
            // The comparison is exact and case-sensitive: an action that differs only in letter
            // case is rejected.
            if (action.equals(ACTIONS[i])) {
                return true;
            }
        }
        return false;
    }

    public static String describe(String action) {
        // Null gets the same generic label as a WAKEUP action.
        if (action == null) {
            return "车机唤醒";
        }
        // The first matching test wins, so an action containing STR_RESUME is labelled here before
        // any later substring is tried.
        if (action.indexOf("STR_RESUME") >= 0 || action.indexOf("STRMODE") >= 0) {
            return "STR恢复";
        }
        if (action.indexOf("IGN_ON") >= 0) {
            return "点火";
        }
        if (action.indexOf("ACC_ON") >= 0) {
            return "ACC上电";
        }
        if (action.indexOf("DISPLAY_ON") >= 0) {
            return "屏亮";
        }
        if (action.indexOf("SYSTEM_READY") >= 0 || action.indexOf("SYSTEM_UI_READY") >= 0) {
            return "系统就绪";
        }
        if (action.indexOf("WAKEUP") >= 0) {
            return "车机唤醒";
        }
        if (action.indexOf("POWER_ON") >= 0) {
            return "电源开";
        }
        if (action.indexOf("AVNOFF") >= 0) {
            return "主机上电";
        }
        if (action.indexOf("DREAMING_STOPPED") >= 0) {
            return "退出休眠界面";
        }
        // Anything unmatched is shown as the raw action string itself.
        return action;
    }
}
