/*
 * Saves an on/off toast flag for each automation action spec in private preferences; a spec never
 * set counts as enabled.
 */
package com.lanvevio.jiplus;

import android.content.Context;

final class ToastSettings {
    static boolean isToastEnabled(Context context, String spec) {
        return context.getSharedPreferences("settings_ui", Context.MODE_PRIVATE).getBoolean(prefKey(spec), true);
    }

    static void setToastEnabled(Context context, String spec, boolean enabled) {
        context.getSharedPreferences("settings_ui", Context.MODE_PRIVATE).edit().putBoolean(prefKey(spec), enabled).apply();
    }

    /**
     * For example, spec "x" maps to "automation_action_toast/x".
     */
    private static String prefKey(String spec) {
        return "automation_action_toast/" + spec;
    }
}
