/*
 * Reports whether a specific legacy package is installed, caching the answer for three seconds of
 * elapsed realtime, and supplies the warning shown when it is.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

/** 检测旧 StartX 是否已安装，结果缓存 3 秒。 */
final class LegacyStartXDetector {
    private static final String STARTX_PACKAGE = "com.valrivex.startx";
    private static final long CACHE_MS = 3000;
    /**
     * Zero means never checked; this static state is guarded by the class lock of
     * isStartXInstalled.
     */
    private static long lastCheckTime;
    private static boolean startXInstalled;

    static String getLegacyWarning() {
        return "检测到旧 StartX，吉+ 功能已暂停；请卸载旧 StartX 后重试";
    }

    static synchronized boolean isStartXInstalled(Context context) {
        if (context == null) return false;
        long now = SystemClock.elapsedRealtime();
        // Within 3000 ms of the last lookup the cached result is returned. A null context returns
        // false without touching the cache.
        if (lastCheckTime > 0 && now - lastCheckTime < CACHE_MS) return startXInstalled;
        boolean installed;
        try {
            // Any lookup failure, including runtime errors, counts as not installed and is cached
            // as well.
            context.getPackageManager().getPackageInfo(STARTX_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException
                 | RuntimeException ignored) {
            installed = false;
        }
        startXInstalled = installed;
        lastCheckTime = now;
        return installed;
    }

    private LegacyStartXDetector() {
    }
}
