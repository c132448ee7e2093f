/*
 * Starts the sound recovery service when a broadcast's action matches one of RECOVERY_ACTIONS;
 * LabSoundRecoveryService.startIfAutoEnabled then decides whether the service actually starts.
 */
package com.lanvevio.jiplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class LabRecoveryReceiver extends BroadcastReceiver {

    /**
     * The service also registers these actions in its own runtime filter, so editing this list
     * changes both entry points.
     */
    final static String[] RECOVERY_ACTIONS = {
            Intent.ACTION_USER_UNLOCKED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "com.ecarx.intent.action.SYSTEM_READY",
            "com.ecarx.systemui.SYSTEM_UI_READY",
            "com.ecarx.intent.action.ACC_ON",
            "com.ecarx.intent.action.IGN_ON",
            "com.ecarx.intent.action.POWER_ON",
            "com.ecarx.intent.action.WAKEUP",
            "com.ecarx.intent.action.STR_RESUME",
            "ecarx.intent.action.power.STRMODE"
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        for (final String action : RECOVERY_ACTIONS) {
            // Comparing the constant against the action keeps a null action from throwing.
            if (action.equals(intent.getAction())) {
                LabSoundRecoveryService.startIfAutoEnabled(context);
                return;
            }
        }
    }
}
