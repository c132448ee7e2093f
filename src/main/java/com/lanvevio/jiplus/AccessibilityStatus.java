package com.lanvevio.jiplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public final class AccessibilityStatus {

    private static final String TAG = "StartXKeepAlive";

    public static boolean isAccessibilityEnabled(Context context) {
        return getAccessibilityState(context).isAvailable();
    }

    public static void openAccessibilitySettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            Log.w(TAG, "open accessibility settings failed: " + e.getMessage());
        }
    }

    /**
     * A live connection wins. Otherwise each setting stays null when it is unreadable or out of
     * range, so statusOf can tell unknown from false.
     */
    static AccessibilityState getAccessibilityState(Context context) {
        if (KeepAliveAccessibilityService.isConnected()) {
            return AccessibilityState.CONNECTED;
        }
        if (context == null) {
            return AccessibilityState.UNKNOWN;
        }

        Boolean settingsListed = null;
        Integer systemAccessibilityEnabled = null;
        try {
            String enabledServices = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            );
            // A null list stays unknown. A list without this service means false.
            if (enabledServices != null) {
                settingsListed = false;
                ComponentName expected = new ComponentName(
                        context,
                        KeepAliveAccessibilityService.class
                );
                // Entries are compared after unflattening, so short and full class-name forms both
                // match.
                for (String item : enabledServices.split(":")) {
                    if (expected.equals(ComponentName.unflattenFromString(item))) {
                        settingsListed = true;
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "accessibility check failed: " + e.getMessage());
        }

        try {
            int value = Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED,
                    -1
            );
            if (value == 0 || value == 1) {
                systemAccessibilityEnabled = value;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "accessibility system switch check failed: " + e.getMessage());
        }

        // isConnected is read again because the service may have connected during the settings
        // reads.
        return AccessibilityState.statusOf(
                KeepAliveAccessibilityService.isConnected(),
                settingsListed,
                systemAccessibilityEnabled
        );
    }

    /** True once WRITE_SECURE_SETTINGS is actually held (granted over ADB with pm grant). */
    static boolean hasSecureSettingsPermission(Context context) {
        return context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** An unknown power state counts as on. */
    static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isInteractive();
    }

    private AccessibilityStatus() {
    }
}
