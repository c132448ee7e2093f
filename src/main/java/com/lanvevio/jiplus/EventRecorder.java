/*
 * Turns wake events and start requests into KnobService starts, gated by one StartDecider policy.
 * Each entry point reads the auto-start setting and KnobService's readiness, then asks the policy
 * for an action. launchService does nothing for NONE, forwards to the running service through
 * dispatchToService for RECOVER, and otherwise starts KnobService with a wakeReason extra. The
 * wake entry points then pass the reason to WakeRetry.schedule.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/** 按启动策略拉起 KnobService。 */
public final class EventRecorder {
    private static final String TAG = "StartXKeepAlive";
    /**
     * This single static instance means begin, retry and decideStart calls from every entry point
     * share whatever state StartDecider keeps.
     */
    private static final StartDecider policy = new StartDecider();

    /**
     * 读取自启动配置；读取失败时按已开启处理，保留 Direct Boot 启动兜底。
     */
    static boolean isAutoStartEnabled(Context context) {
        try {
            return DeviceRepository.readAutoStart(context);
        } catch (Throwable t) {
            Log.w(TAG, "Cannot read autoStart; preserve Direct Boot startup fallback", t);
            return true;
        }
    }

    private static void launchService(Context context, StartDecider.StartAction action,
                                      String reason, boolean turboCurrentSelection) {
        // A null context or a NONE action returns before any work. RECOVER needs no context,
        // because it dispatches straight to the service.
        if ((context == null) || (action == StartDecider.StartAction.NONE)) return;
        if (action == StartDecider.StartAction.RECOVER) {
            KnobService.dispatchToService(reason, turboCurrentSelection);
            return;
        }
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = new Intent(appContext, KnobService.class);
        serviceIntent.putExtra(
                "wakeReason", reason == null ? "autostart" : reason);
        try {
            // From API 26 (O), starting a service from the background must use
            // startForegroundService; older versions use startService. Any failure is logged and
            // swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(serviceIntent);
            } else {
                appContext.startService(serviceIntent);
            }
            Log.i(TAG, "start KnobService reason=" + reason);
        } catch (Throwable t) {
            Log.w(TAG, "start KnobService failed reason=" + reason, t);
        }
    }

    public static void onWake(Context context, String reason) {
        boolean autoStart = isAutoStartEnabled(context);
        boolean serviceActive = KnobService.isServiceReady();
        // elapsedRealtime gives the policy a monotonic clock that keeps counting through device
        // sleep.
        StartDecider.StartAction action =
                policy.begin(autoStart, serviceActive, SystemClock.elapsedRealtime());
        // After boot has completed, a NONE decision still becomes RECOVER when KnobService already
        // reports ready, so the running service hears about the boot.
        if (action == StartDecider.StartAction.NONE
                && Intent.ACTION_BOOT_COMPLETED.equals(reason)
                && KnobService.isServiceReady()) {
            action = StartDecider.StartAction.RECOVER;
        }
        launchService(context, action, reason, false);
        // A retry is scheduled whatever action was chosen, including NONE.
        WakeRetry.schedule(context, reason);
    }

    public static void onWakeWithFlag(Context context, String reason, boolean turbo) {
        // Uses policy.retry rather than begin. The turbo flag only takes effect when the result is
        // RECOVER.
        StartDecider.StartAction action = policy.retry(
                isAutoStartEnabled(context), KnobService.isServiceReady(),
                SystemClock.elapsedRealtime());
        launchService(context, action, reason, turbo);
        WakeRetry.schedule(context, reason);
    }

    public static void onRequest(Context context, String reason) {
        if (context == null) return;
        launchService(context, policy.decideStart(isAutoStartEnabled(context),
                KnobService.isServiceReady()), reason, false);
    }
    public static void onRequestLegacy(Context context, String reason, boolean allowAutoStart,
                                       boolean fromUserAction) {
        onRequest(context, reason);
    }

    private EventRecorder() { }
}
