/*
 * Opens the app named by EVCC_PACKAGE, either at the settings screen reached through
 * OPEN_SETTINGS_ACTION or at its launcher entry, and maps each failure to an OpenResult.
 * getAuthHint limits how often the settings screen is opened and turns the result into a
 * user-facing hint. It also sets authGranted when the screen opens, and consumeAuthGranted reads
 * and clears that flag. The static state has no synchronization.
 */
package com.lanvevio.jiplus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

/** 打开 EVCC 开放 API 授权页的跳板。 */
public final class EvccAuthOpener {
    public enum OpenResult {
        OPENED,
        NOT_INSTALLED,
        DISABLED,
        UNSUPPORTED,
        DENIED,
        FAILED
    }

    private static boolean authGranted;
    private static final String EVCC_PACKAGE = "com.valrivex.evcc";
    private static final String OPEN_SETTINGS_ACTION = "com.valrivex.evcc.evccapi.OPEN_SETTINGS";

    /**
     * Starting at -30000 lets the first call through the 30 second limit in getAuthHint: at now =
     * 0, 0 - (-30000) = 30000, which is not below 30000.
     */
    private static long lastAttemptTime = -30000;

    /**
     * Returns the flag and clears it, so the caller sees each successful opening once.
     */
    static boolean consumeAuthGranted() {
        boolean granted = authGranted;
        authGranted = false;
        return granted;
    }

    private EvccAuthOpener() {
    }

    public static OpenResult openEvccSettings(Context context) {
        try {
            ApplicationInfo application = context.getPackageManager()
                    .getApplicationInfo(EVCC_PACKAGE, 0);
            // The enabled check comes first, so a disabled package is reported as DISABLED rather
            // than as a failed start.
            if (!application.enabled) {
                return OpenResult.DISABLED;
            }
            Intent intent = new Intent(OPEN_SETTINGS_ACTION)
                    .setPackage(EVCC_PACKAGE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return OpenResult.OPENED;
        } catch (PackageManager.NameNotFoundException e) {
            return OpenResult.NOT_INSTALLED;
        } catch (ActivityNotFoundException e) {
            return OpenResult.UNSUPPORTED;
        } catch (SecurityException e) {
            return OpenResult.DENIED;
        } catch (RuntimeException e) {
            return OpenResult.FAILED;
        }
    }

    public static OpenResult launchEvcc(Context context) {
        try {
            ApplicationInfo application = context.getPackageManager()
                    .getApplicationInfo(EVCC_PACKAGE, 0);
            if (!application.enabled) {
                return OpenResult.DISABLED;
            }
            // This intent is null when the package has no launcher activity, which is reported as
            // UNSUPPORTED.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(EVCC_PACKAGE);
            if (intent == null) {
                return OpenResult.UNSUPPORTED;
            }
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return OpenResult.OPENED;
        } catch (PackageManager.NameNotFoundException e) {
            return OpenResult.NOT_INSTALLED;
        } catch (ActivityNotFoundException e) {
            return OpenResult.UNSUPPORTED;
        } catch (SecurityException e) {
            return OpenResult.DENIED;
        } catch (RuntimeException e) {
            return OpenResult.FAILED;
        }
    }

    static String getAuthHint(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastAttemptTime < 30_000) {
            return "请在 EVCC 开放 API 中为吉+勾选全部 14 项权限并保存，返回后重新执行指令";
        }
        // The time is recorded before the open is tried, so a failed attempt also blocks retries
        // for 30 seconds.
        lastAttemptTime = now;
        OpenResult result = openEvccSettings(context);
        if (result == OpenResult.OPENED) {
            // The flag records that the settings screen was launched; the hint then asks the user
            // to save their choices and retry.
            authGranted = true;
            return "已打开 EVCC API 授权页，请勾选全部 14 项权限并保存；返回后重新执行指令";
        }
        if (result == OpenResult.NOT_INSTALLED) {
            return "未安装 EVCC，请先安装并授权后重新执行指令";
        }
        if (result == OpenResult.DISABLED) {
            return "EVCC 已停用，请启用后前往 API 授权页";
        }
        if (result == OpenResult.UNSUPPORTED) {
            return "当前 EVCC 不支持直达授权页，请在 EVCC 开放 API 中为吉+授权";
        }
        if (result == OpenResult.DENIED) {
            return "系统拒绝打开 EVCC 授权页，请手动进入 EVCC 开放 API 完成授权";
        }
        return "无法打开 EVCC 授权页，请在 EVCC 开放 API 中为吉+授权后重新执行指令";
    }
}
