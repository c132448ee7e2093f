/*
 * Decides screen orientation and cluster-screen size compatibility from a vehicle profile id
 * string. applyOrientation reads the profile id and its confirmation flag from DeviceRepository
 * and maps them through orientationFor. It calls setRequestedOrientation only when the value
 * differs, and returns whether it changed anything. The size checks compare exact pixel widths and
 * heights against the constants, so a screen one pixel off is rejected.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * 车机模型和屏幕兼容判断。
 */
final class CarScreenConfig
{
    static final String E8_MODEL = "geely-galaxy-e8-2025";

    static final int WIDTH_8K = 7680;

    static final int HEIGHT_SMALL = 936;

    static final int HEIGHT_LARGE = 2376;

    static final int WIDTH_STD = 1440;

    static final int WIDTH_WIDE = 1920;

    static final int STRIP_HEIGHT = 532;

    /**
     * Same value as WIDTH_WIDE, but only the strip check uses it, so changing one constant does
     * not move the other check.
     */
    static final int WIDTH_FULL = 1920;

    /**
     * Returns true only when it actually changed the requested orientation. Null arguments, or an
     * orientation that already matches, leave the activity untouched and return false.
     */
    static boolean applyOrientation(Activity activity, DeviceRepository settings)
    {
        if (activity == null || settings == null) return false;
        int orientation = orientationFor(settings.getVehicleProfileId(), settings.isVehicleProfileConfirmed());
        if (activity.getRequestedOrientation() == orientation) return false;
        activity.setRequestedOrientation(orientation);
        return true;
    }

    /**
     * Gives the strip size text for isGalaxyL6OrL7 ids and an empty string for every other id,
     * including null.
     */
    static String resolutionLabel(String modelId) { return isGalaxyL6OrL7(modelId) ? "1920×532" : ""; }

    static boolean isE8Model(String modelId)
    {
        return E8_MODEL.equals(modelId);
    }

    static boolean isGalaxyL6OrL7(String modelId)
    {
        return "geely-galaxy-l6-2024".equals(modelId) || "geely-galaxy-l7".equals(modelId);
    }

    /**
     * Exact match only: 1920 by 532 passes, while the rotated 532 by 1920 or 1920 by 533 fail.
     */
    static boolean isStripDisplay(String modelId, int width, int height)
    {
        return isGalaxyL6OrL7(modelId) && width == WIDTH_FULL && height == STRIP_HEIGHT;
    }

    /**
     * The cluster screen is looked for only on the models whose sizes are listed here: E8 and
     * L6/L7.
     */
    static boolean isSupportedProfile(String modelId)
    {
        return isE8Model(modelId) || isGalaxyL6OrL7(modelId);
    }

    /**
     * L6/L7 take only the 1920×532 strip. E8 reports its cluster as 7680, 1440 or 1920 wide and
     * 936 or 2376 high. Other models never match.
     */
    static boolean matchesClusterSize(String modelId, int width, int height)
    {
        if (isGalaxyL6OrL7(modelId)) return isStripDisplay(modelId, width, height);
        if (!isE8Model(modelId)) return false;
        // Any listed width pairs with either height, so 7680 by 936 and 1920 by 2376 pass, but
        // 1920 by 532 fails here because the height must be 936 or 2376.
        return (width == WIDTH_8K || width == WIDTH_STD || width == WIDTH_WIDE)
                && (height == HEIGHT_SMALL || height == HEIGHT_LARGE);
    }

    /**
     * An unconfirmed profile or a null, empty or "unselected" id yields UNSPECIFIED, leaving the
     * choice to the system. Strip models get PORTRAIT, the listed ids get LANDSCAPE, and any other
     * id falls back to UNSPECIFIED.
     */
    static int orientationFor(String modelId, boolean confirmed)
    {
        if (!confirmed || modelId == null || modelId.isEmpty() || "unselected".equals(modelId))
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (isGalaxyL6OrL7(modelId)) return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (isE8Model(modelId) || "lynk-08".equals(modelId) || "lynk-07".equals(modelId)
                || "lynk-08-2026".equals(modelId) || "lynk-07-2026".equals(modelId)
                || "lynk-z20".equals(modelId) || "geely-galaxy-e5-2024".equals(modelId)
                || "geely-8".equals(modelId) || "custom-55abf47c6900914964fd".equals(modelId)
                || "custom-d464b97d750b35e26b45".equals(modelId)) return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    private CarScreenConfig() { }
}
