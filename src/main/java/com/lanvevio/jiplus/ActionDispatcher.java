/*
 * Turns an action string into a device effect and returns a status line: muting or unmuting the
 * music stream, going home, or opening an app. A toggle key sends the user home instead when that
 * app is already in front. Home requests and app opens take a new number from requestCounter and
 * schedule foreground checks on the main looper, 700 ms later and again 900 ms after a resend. A
 * check whose number is no longer current does nothing. Opening one hard-coded package also starts
 * verifyKtvSwitch, which polls an A8PanelController every 180 ms for up to 18 s.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

final class ActionDispatcher {
    static final String HOME_ACTION = "app-home";
    /**
     * A toggle action is this prefix followed by an app key; toggleAction builds it and
     * performAction strips it before looking up the package.
     */
    static final String TOGGLE_ACTION_PREFIX = "app-toggle:";
    static final String MEDIA_MUTE_ON_ACTION = "media-mute-on";
    static final String MEDIA_MUTE_OFF_ACTION = "media-mute-off";
    // 每次动作递增；延迟检查发现编号已变化时直接放弃。
    private static final AtomicInteger requestCounter = new AtomicInteger();

    static void postMessage(Context context, String text) {
        showMessage(context, text);
    }

    private static void verifyKtvSwitch(Context context, int expectedRequestId) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The 18 s limit is fixed once per call and shared by every poll of the runnable below;
        // uptimeMillis does not advance in deep sleep.
        final long deadline = SystemClock.uptimeMillis() + 18000L;
        // Without an accessibility connection, a KnobService context is asked for a snapshot,
        // which is answered in onKtvCheckResult. Any other context falls through, and its first
        // poll then stops at the connection test and posts the waiting message.
        if (!KeepAliveAccessibilityService.isConnected() && context instanceof KnobService) {
            ((KnobService) context).requestSnapshot(status -> onKtvCheckResult(expectedRequestId, context, status));
            return;
        }
        // One controller serves all polls of this call, and every branch that ends polling calls
        // stop() on it.
        final KtvCheckController controller = new KtvCheckController(context);
        Runnable poll = new Runnable() {
            // confirmedAt starts at 0, so a panel that already reads 1 without being pressed
            // passes the success test at once. confirm() is only called while armed is false, so
            // it is retried on later polls until it first returns true.
            private long confirmedAt;
            private boolean armed;

            @Override
            public void run() {
                // A newer dispatch or a dark screen ends polling silently, with no message.
                if (requestCounter.get() != expectedRequestId || !AccessibilityStatus.isScreenOn(context)) {
                    controller.stop();
                    return;
                }
                if (!KeepAliveAccessibilityService.isConnected()) {
                    controller.stop();
                    postMessage(context, "AIKTV 已打开；" + AccessibilityStatus.getAccessibilityState(context).label + "，服务连接后才能自动开启无麦K歌");
                    return;
                }
                // A fresh panel is built for each poll, and its nodes are released in the finally
                // block, which also runs on the returns inside the try.
                A8PanelController panel = new A8PanelController();
                int state;
                try {
                    boolean present = panel.hasInput();
                    // checkPage gets whether the input node exists. A result of 3 stops with a
                    // message, while 1 or 2 reschedules after 180 ms and returns before the
                    // deadline test below.
                    int page = controller.checkPage(present);
                    if (page == 3) {
                        controller.stop();
                        postMessage(context, "页面已切换，无麦K歌启动检查已停止");
                        return;
                    }
                    if (page == 1 || page == 2) {
                        mainHandler.postDelayed(this, 180L);
                        return;
                    }
                    // With no input node the state is -1, which matches neither the press branch
                    // nor the success test, so that poll only reaches the deadline test.
                    state = present ? panel.readDelta() : -1;
                    // The panel is pressed only when it reads 0. A successful confirm() marks the
                    // controller and starts an 1800 ms wait before a reading of 1 counts.
                    if (state == 0 && !armed) {
                        armed = panel.confirm();
                        if (armed) {
                            controller.markToggled();
                            confirmedAt = SystemClock.uptimeMillis() + 1800L;
                        }
                    }
                } catch (RuntimeException ignored) {
                    controller.stop();
                    postMessage(context, "AIKTV 已打开，但无麦K歌开关无法核对，请查看原应用");
                    return;
                } finally {
                    panel.recycleNodes();
                }
                // Example: confirm() succeeds at t=5000, so confirmedAt is 6800. A reading of 1 at
                // t=6000 keeps polling, and one at t=6900 reports success.
                if (state == 1 && SystemClock.uptimeMillis() >= confirmedAt) {
                    controller.stop();
                    postMessage(context, "AIKTV 无麦K歌开关已开启");
                    return;
                }
                // Example: a call at t=1000 gives up on the first poll at or after t=19000 that
                // gets this far.
                if (SystemClock.uptimeMillis() >= deadline) {
                    controller.stop();
                    postMessage(context, "AIKTV 已打开，但无麦K歌开关未确认开启，请查看原应用");
                    return;
                }
                mainHandler.postDelayed(this, 180L);
            }
        };
        // The first poll runs without delay on the main looper, so every later poll and its
        // messages also run on the main thread.
        mainHandler.post(poll);
    }

    /**
     * Returns a status string for every outcome instead of throwing; any Exception in the body
     * becomes a message with its class name.
     */
    static String performAction(Context context, String action) {
        try {
            // Mute actions never touch requestCounter, so they leave pending home or panel checks
            // running.
            if (MEDIA_MUTE_ON_ACTION.equals(action) || MEDIA_MUTE_OFF_ACTION.equals(action)) {
                AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (manager == null) {
                    return "媒体音量服务不可用";
                }
                boolean muted = MEDIA_MUTE_ON_ACTION.equals(action);
                manager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE,
                        0);
                // The suffix says the state is confirmed only when the read-back mute state equals
                // the one requested.
                return describeAction(action) + (manager.isStreamMute(AudioManager.STREAM_MUSIC) == muted
                        ? " · 媒体流状态已确认"
                        : "请求已提交，请核对车机实际声音");
            }
            if (HOME_ACTION.equals(action)) {
                prepareKnob(context);
                return goHomeAndVerify(context);
            }
            // A key without the toggle prefix is still looked up below, but it only ever opens the
            // app and never sends it home.
            boolean toggle = action != null && action.startsWith(TOGGLE_ACTION_PREFIX);
            if (toggle) {
                action = action.substring(TOGGLE_ACTION_PREFIX.length());
            }
            String packageName = CapabilityStore.appName(action);
            if (packageName.length() == 0) {
                return "应用动作无效，请重新选择应用";
            }
            prepareKnob(context);
            // Taking a new number here makes any pending check from an earlier home request or app
            // open give up.
            int expectedRequest = requestCounter.incrementAndGet();
            // A null foreground means the accessibility service could not report it.
            // isTargetForeground is then false, so the app is opened.
            String foregroundBefore = toggle ? KeepAliveAccessibilityService.getForegroundPackage() : null;
            boolean knownTargetForeground = toggle && isTargetForeground(packageName, foregroundBefore);
            // When the target is already in front, the toggle goes home, and the 700 ms check
            // tests whether this package has left the foreground.
            if (knownTargetForeground) {
                String result;
                try {
                    result = requestHome(context);
                } catch (Exception ignored) {
                    return "已识别目标应用在前台，但回桌面失败：" + ignored.getClass().getSimpleName();
                }
                scheduleHomeCheck(context, packageName, expectedRequest);
                return result + " · 已识别目标应用在前台，正在核对退回";
            }
            // The stripped key, not the package name, is passed so that resolveLaunchIntent can
            // read the key's extra.
            Intent intent = resolveLaunchIntent(context, action);
            if (intent == null) {
                return "打开应用失败：应用未安装、已停用或无桌面入口";
            }
            // NEW_TASK is needed to start an activity from a non-activity context such as a
            // service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
            if ("com.geely.gpt.ktv".equals(packageName) && AiktvA8Helper.isAppVersionMatch(context)) {
                verifyKtvSwitch(context, expectedRequest);
            }
            return "已请求打开应用 " + packageName
                    + (!toggle ? "" : foregroundBefore == null ? " · 前台状态不可用，本次仅打开；请检查无障碍连接" : " · 当前前台=" + foregroundBefore)
                    + ("com.geely.gpt.ktv".equals(packageName) && AiktvA8Helper.isAppVersionMatch(context)
                    ? " · 正在核对无麦K歌开关"
                    : "");
        } catch (Exception error) {
            return "应用操作失败：" + error.getClass().getSimpleName();
        }
    }

    static boolean isKnownAction(String action) {
        return isActionValid(action) || CapabilityStore.isAppKey(action);
    }

    private static void prepareKnob(Context context) {
        if (context instanceof KnobService) {
            ((KnobService) context).refreshSelector();
        }
    }

    private static String goHomeAndVerify(Context context) {
        int expectedRequest = requestCounter.incrementAndGet();
        String result = requestHome(context);
        scheduleHomeCheck(context, null, expectedRequest);
        return result + " · 正在核对桌面";
    }

    private static boolean isHomeForeground(Context context, String packageName) {
        PackageManager packages = context.getPackageManager();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolved = packages.resolveActivity(homeIntent, 0);
        if (resolved == null) {
            return false;
        }
        ActivityInfo activityInfo = resolved.activityInfo;
        return activityInfo != null && packageName.equals(activityInfo.packageName);
    }

    /**
     * && binds tighter than ||, so a toggle key must be non-null, start with the prefix and carry
     * at least one more character. "app-toggle:" alone is rejected, and plain app keys are not
     * accepted here.
     */
    static boolean isActionValid(String action) {
        return HOME_ACTION.equals(action) || MEDIA_MUTE_ON_ACTION.equals(action)
                || MEDIA_MUTE_OFF_ACTION.equals(action)
                || action != null && action.startsWith(TOGGLE_ACTION_PREFIX)
                && action.length() > TOGGLE_ACTION_PREFIX.length();
    }

    static String describeAction(String action) {
        return HOME_ACTION.equals(action) ? "回桌面"
                : MEDIA_MUTE_ON_ACTION.equals(action) ? "媒体静音"
                : MEDIA_MUTE_OFF_ACTION.equals(action) ? "解除媒体静音" : "打开或退回";
    }

    /**
     * A null status gives no verdict, so this checks the connection again and, once connected,
     * falls back to polling.
     */
    private static void onKtvCheckResult(
            int expectedRequestId,
            Context context,
            String status) {
        if (requestCounter.get() != expectedRequestId) return;
        if (status != null) {
            showMessage(context, "AIKTV 已打开；" + status);
            return;
        }
        if (!KeepAliveAccessibilityService.isConnected()) {
            showMessage(context, "AIKTV 已打开；" + AccessibilityStatus.getAccessibilityState(context).label + "，服务连接后才能自动开启无麦K歌");
            return;
        }
        // The connection was just seen as up, so verifyKtvSwitch goes straight to polling instead
        // of requesting another snapshot.
        verifyKtvSwitch(context, expectedRequestId);
    }

    private static void finalHomeCheck(
            int expectedRequestId,
            Context context,
            String targetPackage) {
        if (requestCounter.get() != expectedRequestId) return;
        String foregroundAfter = KeepAliveAccessibilityService.getForegroundPackage();
        // The verdicts are tested in order: unknown foreground, target still in front, no target
        // with a non-home foreground, no target with home confirmed, and otherwise the target has
        // left. Example: a set target with the launcher in front gives the last message.
        showMessage(context, foregroundAfter == null
                ? "回桌面最终检查：前台状态暂不可用，请核对画面"
                : targetPackage != null && isTargetForeground(targetPackage, foregroundAfter)
                ? "退回失败：目标应用仍在前台"
                : targetPackage == null && !isHomeForeground(context, foregroundAfter)
                ? "回桌面未确认：当前仍不是桌面"
                : targetPackage == null
                ? "回桌面检查：桌面已在前台"
                : "退回检查：目标应用已离开前台，未结束后台进程");
    }

    private static void checkReturnToHome(
            int expectedRequestId,
            String targetPackage,
            Context context) {
        // Success is reported only when the foreground is known. A null foreground or a failed
        // test both lead to a second, intent-based home request.
        if (requestCounter.get() != expectedRequestId) return;
        String foreground = KeepAliveAccessibilityService.getForegroundPackage();
        if (targetPackage != null && foreground != null
                && !isTargetForeground(targetPackage, foreground)) {
            showMessage(context, "退回检查：目标应用已离开前台，未结束后台进程");
            return;
        }
        if (targetPackage == null && foreground != null
                && isHomeForeground(context, foreground)) {
            showMessage(context, "回桌面检查：桌面已在前台");
            return;
        }
        try {
            sendHomeIntent(context);
            showMessage(context, "回桌面检查：首次请求未确认，已补发系统桌面入口");
        } catch (Exception ignored) {
            showMessage(context, "回桌面失败：系统桌面入口不可用（"
                    + ignored.getClass().getSimpleName() + "）");
            return;
        }
        // The final check keeps the same request number, so a new action within 900 ms cancels it.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> finalHomeCheck(expectedRequestId, context, targetPackage), 900L);
    }

    private static void sendHomeIntent(Context context) {
        context.startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static Intent resolveLaunchIntent(Context context, String action) {
        String packageName = CapabilityStore.appName(action);
        // For the hard-coded package, a key whose extra names this activity class gets its intent
        // from AiktvA8Helper instead of from the package manager.
        if ("com.geely.gpt.ktv".equals(packageName)
                && "com.geely.gpt.ktv.ui.activity.MainActivity"
                .equals(CapabilityStore.appExtra(action))) {
            return AiktvA8Helper.getLaunchIntent(context);
        }
        return packageName.length() == 0 ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    private static void showMessage(Context context, String text) {
        if (context instanceof KnobService) {
            ((KnobService) context).notifyStatus(text);
        } else {
            Log.i("JiPlus", text);
        }
    }

    /**
     * The returned text names which path was used; exceptions from sendHomeIntent are not caught
     * here.
     */
    private static String requestHome(Context context) {
        // The home intent is sent only when performHome returns false.
        if (KeepAliveAccessibilityService.performHome()) {
            return "已请求回桌面（无障碍）";
        }
        sendHomeIntent(context);
        return "已请求回桌面（系统桌面入口）";
    }

    /**
     * Returns false for a null or empty target, and for a null foreground because equals(null) is
     * false.
     */
    static boolean isTargetForeground(String targetPackage, String foregroundPackage) {
        return targetPackage != null && targetPackage.length() > 0
                && targetPackage.equals(foregroundPackage);
    }

    static String toggleAction(String packageName) {
        return TOGGLE_ACTION_PREFIX + packageName;
    }

    private static void scheduleHomeCheck(
            Context context,
            String targetPackage,
            int expectedRequestId) {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> checkReturnToHome(expectedRequestId, targetPackage, context), 700L);
    }
}
