/*
 * Checks and carries out automation actions encoded as prefixed payload strings. closeApp
 * validates a payload and returns an empty string when it is acceptable, or a user-facing error
 * otherwise. It relies on isSupportedAction and extractPayload, and both defer to SpeechCodec for
 * speech payloads. showReminder shows text through ReminderOverlay when that is allowed, falls
 * back to a Toast, and then also tries to post a notification.
 */
package com.lanvevio.jiplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.Toast;

final class AutomationActions {

    /**
     * Validates an automation action.  Returns an empty string when the action
     * is valid and an error message otherwise.
     */
    static String closeApp(Context context, String payload) {
        // Null payloads and unknown prefixes are rejected first, so extractPayload only ever sees
        // a payload with a recognised form.
        if (!isSupportedAction(payload)) {
            return "不支持的动作";
        }
        String arg = extractPayload(payload);
        // This check applies to every action type: blank text, or text longer than 200 UTF-16
        // chars, fails. For say and notice payloads it is the only check.
        if (arg.trim().isEmpty() || arg.length() > 200) {
            return "请填写 1～200 个字";
        }

        if (payload.startsWith(CLOSE_PREFIX)) {
            // Requires a dotted name with at least two segments, the first starting with a letter:
            // "com.example" passes, while "example" and "1app.x" fail.
            if (!arg.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")) {
                return "应用名称无效，请重新选择";
            }
            try {
                // Throws when the package is not installed, which lands in the catch below and
                // yields the deleted-app message.
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(arg, 0);
                if (!info.enabled) {
                    return "所选应用已停用";
                }
                // Refuses this app itself (by uid or by package name), two fixed package names,
                // and any system or updated system app.
                if (info.uid == android.os.Process.myUid()
                        || arg.equals(context.getPackageName())
                        || arg.equals("com.lanvevio.jiplus")
                        || arg.equals("com.valrivex.evcc")
                        || (info.flags & (ApplicationInfo.FLAG_SYSTEM
                        | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    return "此应用负责系统或吉+运行，不能结束";
                }
                // Lists every activity answering MAIN/HOME, meaning the installed launchers, so a
                // launcher package is refused even when it is not a system app.
                Intent request = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME);
                for (ResolveInfo candidate : context.getPackageManager()
                        .queryIntentActivities(request, 0)) {
                    ActivityInfo activityInfo = candidate.activityInfo;
                    if (activityInfo != null
                            && arg.equals(activityInfo.packageName)) {
                        return "不能结束车机桌面";
                    }
                }
            } catch (Exception notInstalled) {
                // Catches any exception, not only a missing package, and reports every one of them
                // as a removed app.
                return "所选应用已删除，请重新选择";
            }
        }
        // An empty string signals success, so callers must test for emptiness rather than for
        // null.
        return "";
    }

    /**
     * Returns false for null. A say payload may be either a SAY_PREFIX string or a SpeechCodec
     * speech payload.
     */
    static boolean isSupportedAction(String payload) {
        return payload != null && (isSayAction(payload)
                || payload.startsWith(NOTICE_PREFIX)
                || payload.startsWith(CLOSE_PREFIX));
    }

    static boolean isSayAction(String payload) {
        return payload != null && (payload.startsWith(SAY_PREFIX)
                || SpeechCodec.isSpeechPayload(payload));
    }

    /**
     * Returns the success text both when the overlay succeeds and when the Toast path runs. An
     * overlay failure message is passed back unchanged and skips the notification.
     */
    static String showReminder(Context context, String text) {
        if (ReminderOverlay.canShow(context)) {
            String shown = ReminderOverlay.showReminder(context, text);
            if (!"提醒已显示".equals(shown)) {
                return shown;
            }
        } else {
            try {
                Toast.makeText(context.getApplicationContext(), text,
                        Toast.LENGTH_LONG).show();
            } catch (RuntimeException displayFailure) {
                return "提醒无法显示，请稍后重试";
            }
        }

        try {
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Pre-N devices cannot query areNotificationsEnabled, so posting is attempted
            // unconditionally there.
            if (manager != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    || manager.areNotificationsEnabled())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Re-creating an existing channel with the same id is harmless, so this runs
                    // on every reminder.
                    manager.createNotificationChannel(new NotificationChannel(
                            "automation_reminders", "自动执行提醒",
                            NotificationManager.IMPORTANCE_DEFAULT));
                }
                Notification.Builder builder = Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.O
                        ? new Notification.Builder(context, "automation_reminders")
                        : new Notification.Builder(context);
                builder.setSmallIcon(R.drawable.ic_auto)
                        .setContentTitle("吉+提醒")
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setAutoCancel(true);
                // The fixed id means each new reminder replaces the previous notification instead
                // of stacking.
                manager.notify(4208, builder.build());
            }
        } catch (RuntimeException ignored) {
        }
        // Notification failures are swallowed above, so the reminder still counts as shown
        // whenever the overlay or Toast worked.
        return "提醒已显示";
    }

    /**
     * For non-speech payloads this takes everything after the first colon: "app-close:com.a.b"
     * gives "com.a.b". Without a colon, indexOf is -1 and the whole string comes back.
     */
    static String extractPayload(String payload) {
        return SpeechCodec.isSpeechPayload(payload)
                ? SpeechCodec.getText(payload)
                : payload.substring(payload.indexOf(':') + 1);
    }

    static final String SAY_PREFIX = "automation-say:";
    static final String NOTICE_PREFIX = "automation-notice:";
    static final String CLOSE_PREFIX = "app-close:";
}
