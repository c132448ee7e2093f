/*
 * Checks and requests Android location permissions for Bluetooth scanning. permissionStep is a
 * pure decision over the SDK level and the current grants, and requestLocationPermission acts on
 * its answer. Fine location is always requested before background location. From Android 11 on,
 * the app's settings page is opened instead of a background prompt.
 */
package com.lanvevio.jiplus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public final class LocationPermissions {
    /**
     * These request codes come back in the activity's permission result callback, which uses them
     * to tell the fine prompt from the background prompt.
     */
    public static final int FINE_LOCATION_REQUEST = 4205;
    public static final int BACKGROUND_LOCATION_REQUEST = 4206;

    private LocationPermissions() {
    }

    public static boolean hasFineLocation(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Q there is no separate background permission, so fine location alone counts as
     * background access.
     */
    public static boolean hasBackgroundLocation(Context context) {
        return hasFineLocation(context)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Takes the SDK level and grants as parameters so the decision can be worked out without a
     * device. For example, SDK 29 with fine granted but background missing gives BACKGROUND, SDK
     * 30 in the same state gives SETTINGS, and SDK 22 gives READY whatever the grants are.
     */
    static PermissionStep permissionStep(
            int sdk,
            boolean fineGranted,
            boolean backgroundGranted) {
        if (sdk < Build.VERSION_CODES.M) return PermissionStep.READY;
        if (!fineGranted) return PermissionStep.FOREGROUND;
        if (sdk < Build.VERSION_CODES.Q || backgroundGranted) {
            return PermissionStep.READY;
        }
        return sdk == Build.VERSION_CODES.Q
                ? PermissionStep.BACKGROUND
                : PermissionStep.SETTINGS;
    }

    /**
     * Each call handles a single step, so background access is only asked for on a later call made
     * after fine location was granted; READY does nothing.
     */
    public static void requestLocationPermission(Activity action) {
        PermissionStep step = permissionStep(
                Build.VERSION.SDK_INT,
                hasFineLocation(action),
                hasBackgroundLocation(action));
        if (step == PermissionStep.FOREGROUND) {
            action.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    FINE_LOCATION_REQUEST);
        } else if (step == PermissionStep.BACKGROUND) {
            action.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    BACKGROUND_LOCATION_REQUEST);
        } else if (step != PermissionStep.READY) {
            // Above Android 10 background location is granted on the app's settings page.
            action.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + action.getPackageName())));
        }
    }

    /**
     * Missing fine location takes precedence, so the background message only appears once fine
     * location is granted.
     */
    public static String bluetoothScanStatus(Context context) {
        if (!hasFineLocation(context)) return "未允许蓝牙扫描定位权限";
        return hasBackgroundLocation(context)
                ? "后台蓝牙授权已允许"
                : "后台蓝牙授权未允许，重启监听可能无数据";
    }

    enum PermissionStep {FOREGROUND, BACKGROUND, SETTINGS, READY}
}
