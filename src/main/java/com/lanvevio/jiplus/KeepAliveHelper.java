/*
 * Opens system settings screens that help the app keep running in the background: the
 * battery-optimization exemption, vendor auto-start managers and the app details page, plus an
 * overlay-permission check. Each opener catches any Throwable and falls back to a broader screen,
 * ending at the app details page, so callers get a boolean result instead of an exception. Every
 * launch adds FLAG_ACTIVITY_NEW_TASK so that it can start from a non-activity context.
 */
package com.lanvevio.jiplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public final class KeepAliveHelper {

    private static final String TAG = "StartXKeepAlive";

    private KeepAliveHelper() {
    }

    /**
     * Any failure, including a missing power service, reads as not exempt.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        try {
            PowerManager pm = (PowerManager)
                    context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return false;
            return pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns true when the app is already exempt or when the request dialog launched, which does
     * not mean the user granted it. If the launch fails, it opens the global list and returns
     * false.
     */
    public static boolean requestIgnoreBatteryOptimizations(Context context) {
        if (isIgnoringBatteryOptimizations(context)) return true;
        // 申请弹窗；失败时落到全局页。
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "battery-opt request failed: " + e.getMessage());
            openBatteryOptimizationSettings(context);
            return false;
        }
    }

    /**
     * Falls back to the app details page when the global list cannot be opened.
     */
    public static void openBatteryOptimizationSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            Log.w(TAG, "battery-opt settings failed: " + e.getMessage());
            openAppDetails(context);
        }
    }

    /**
     * A thrown error reads as no overlay permission.
     */
    public static boolean canDrawOverlays(Context context) {
        try {
            return Settings.canDrawOverlays(context);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean openAutoStartSettings(Context context) {
        String pkg = context.getPackageName();
        // 依次尝试各厂商的自启动管理页，都打不开时落到应用详情页。
        Intent[] candidates = new Intent[]{
            componentIntent("com.meizu.safe",
                    "com.meizu.safe.permission.SmartBGActivity"),
            componentIntent("com.meizu.safe",
                    "com.meizu.safe.security.AppAutoStartActivity"),
            action("com.meizu.safe.security.SHOW_APPSEC"),
            action("miui.intent.action.OP_AUTO_START"),
            action("huawei.intent.action.HSM_BOOTAPP_MANAGER")
        };
        // Null entries are skipped. Each candidate carries the package name under both the
        // "packageName" and "package" extras, and the first one that resolves and starts ends the
        // search with true.
        for (Intent intent : candidates) {
            if (intent == null) continue;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", pkg);
            intent.putExtra("package", pkg);
            if (tryStartActivity(context, intent)) return true;
        }
        return openAppDetails(context);
    }

    public static boolean openAppDetails(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "app details failed: " + e.getMessage());
            return false;
        }
    }

    private static Intent componentIntent(String pkg, String cls) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(pkg, cls));
        return i;
    }

    private static Intent action(String name) {
        return new Intent(name);
    }

    /**
     * Checking resolveActivity first makes a missing vendor screen return false without an
     * exception. A failure while starting also gives false.
     */
    private static boolean tryStartActivity(Context context, Intent intent) {
        try {
            if (intent.resolveActivity(context.getPackageManager()) == null) return false;
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
