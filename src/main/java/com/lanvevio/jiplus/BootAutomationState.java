/*
 * On a boot-completed broadcast, records the boot count together with the id/revision keys of
 * enabled boot rules in device-protected preferences. Each boot count is recorded once.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

final class BootAutomationState {
    static String getBootCount(Context context) {
        int value = Build.VERSION.SDK_INT >= 24
                ? Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1)
                : -1;
        // BOOT_COUNT exists only from API 24. A missing or negative count becomes an empty token,
        // which recordBootIfNew skips.
        return value < 0 ? "" : String.valueOf(value);
    }
    static void recordBootIfNew(Context context, String action) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
        String token = getBootCount(context);
        // A count equal to the stored token means this boot was already recorded, so duplicate
        // broadcasts change nothing.
        if (token.isEmpty() || token.equals(getPrefs(context).getString("token", ""))) return;
        try {
            Set<String> keys = new HashSet<>();
            for (AutomationStore.Rule rule : new AutomationStore(context).loadRules()) {
                if (rule.enabled && "boot".equals(rule.type)) keys.add(rule.ruleId + "/" + rule.revision);
            }
            // commit writes synchronously. A failure while loading rules is swallowed and leaves
            // the previous record in place.
            getPrefs(context).edit().putString("token", token).putStringSet("eligible", keys)
                    .putLong("at", SystemClock.elapsedRealtime()).commit();
        } catch (Exception ignored) {}
    }
    static SharedPreferences getPrefs(Context context) {
        // Device-protected storage on API 24+ keeps these preferences readable before the user
        // unlocks the device.
        Context storage = Build.VERSION.SDK_INT >= 24
                ? context.createDeviceProtectedStorageContext() : context;
        return storage.getSharedPreferences("automation_boot_v1", Context.MODE_PRIVATE);
    }
}
