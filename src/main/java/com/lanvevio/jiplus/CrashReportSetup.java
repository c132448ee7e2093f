/*
 * Cancels the app's keep-alive scheduling and builds a readable status line. cancelKeepAlive
 * cancels the job with id JOB_ID and then the keep-alive alarms under two request codes, 77 and
 * ALARM_REQUEST_CODE. Each step swallows any Throwable, so one failing cancel does not stop the
 * next. The status helpers read static readiness flags from the service, receiver and
 * accessibility classes, plus permission and battery-optimization checks.
 */
package com.lanvevio.jiplus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

/**
 * 按 id 取消保活任务，并取消保活闹钟。
 */
public final class CrashReportSetup {
    public static final int JOB_ID = 23056;
    public static final int ALARM_REQUEST_CODE = 79;

    public static void cancelKeepAlive(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        try {
            JobScheduler scheduler =
                    (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.cancel(JOB_ID);
        } catch (Throwable ignored) { }
        // Each request code gets its own PendingIntent lookup, so an alarm registered under either
        // code is cancelled.
        cancelAlarm(appContext, 77);
        cancelAlarm(appContext, ALARM_REQUEST_CODE);
    }

    private static void cancelAlarm(Context appContext, int requestCode) {
        try {
            Intent intent = new Intent(appContext, KeepAliveReceiver.class);
            intent.setAction("com.lanvevio.jiplus.ACTION_KEEP_ALIVE");
            intent.setPackage(appContext.getPackageName());
            // The lookup matches only an intent with the same receiver class, action, package and
            // request code. FLAG_NO_CREATE returns null instead of creating one, so nothing new is
            // registered just to cancel it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent == null) return;
            AlarmManager alarmManager =
                    (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) alarmManager.cancel(pendingIntent);
            // The PendingIntent itself is cancelled as well as the alarm, so a later
            // FLAG_NO_CREATE lookup for it returns null.
            pendingIntent.cancel();
        } catch (Throwable ignored) { }
    }

    public static boolean isServiceRunning(Context context) {
        // Reports only KnobService's readiness flag.
        return KnobService.isServiceReady();
    }

    public static String describeStatus(Context context) {
        // Joins five fragments with " · ". Each fragment is a fixed label followed by one of two
        // state words, except the bluetooth part, which comes as text from LocationPermissions.
        return "监听服务" + (KnobService.isServiceReady() ? "运行" : "未运行")
                + " · " + LocationPermissions.bluetoothScanStatus(context)
                + " · 唤醒接收" + (KeepAliveReceiver.isRegistered() ? "就绪" : "未注册")
                + " · 无障碍辅助" + (KeepAliveAccessibilityService.isConnected() ? "已连接" : "未连接")
                + " · 电池白名单" + (KeepAliveHelper.isIgnoringBatteryOptimizations(context)
                ? "开" : "关");
    }

    private CrashReportSetup() { }
}
