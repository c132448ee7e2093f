/*
 * Force-stops a chosen app by running an ADB shell command on a worker thread, while the
 * main-thread handler polls for cancellation and a 20-second deadline. scheduleClose posts a
 * CloseTask to the main looper. Its start checks readiness through checkReady, then begins polling
 * and launches runAdbClose, which connects an AdbSession and executes the command built by
 * buildForceStopCommand. Worker outcomes are posted back to the main thread, where finish reports
 * one result through the consumer and release stops polling and closes any open session. cancelAll
 * sets the shared stopped flag and finishes every pending task.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

final class AppCloser {
    private final Context appContext;
    /**
     * Every CloseTask step except runAdbClose runs on this main-looper handler, so start, polling,
     * result handling and the validity checks run one at a time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<CloseTask> pendingTasks = new HashSet<>();
    /**
     * Only cancelAll sets this and nothing clears it, so after that every checkReady and isActive
     * call on this instance fails.
     */
    private boolean stopped;

    AppCloser(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Throws for any target that checkTarget rejects. Otherwise the user id is uid / 100000, so
     * uid 1010123 gives user 10, and the package name comes from extractPayload.
     */
    static String buildForceStopCommand(Context context, String stored) {
        String failure = checkTarget(context, stored);
        if (!failure.isEmpty()) {
            throw new IllegalArgumentException(failure);
        }
        // The Android user id is derived from the uid.
        return "am force-stop --user " + (android.os.Process.myUid() / 100000)
                + " " + AutomationActions.extractPayload(stored);
    }

    /**
     * An empty string means the target is usable. A non-null value with the app-close: prefix is
     * passed to AutomationActions.closeApp, whose returned text becomes the result; null or any
     * other prefix yields a fixed message.
     */
    static String checkTarget(Context context, String stored) {
        return stored != null && stored.startsWith("app-close:")
                ? AutomationActions.closeApp(context, stored)
                : "\u5173\u95ed\u5e94\u7528\u914d\u7f6e\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9";
    }

    void cancelAll() {
        stopped = true;
        // Iterates over a copy because each finish calls release, which removes the task from
        // pendingTasks during the loop.
        for (CloseTask task : new java.util.HashSet<>(pendingTasks)) {
            task.finish("\u5173\u95ed\u5e94\u7528\u5df2\u53d6\u6d88\uff1a\u670d\u52a1\u5df2\u7ed3\u675f");
        }
    }

    /**
     * Checks the target first, then the stopped flag, then ADB consent. The first non-empty
     * message wins, and an empty string means the close may run.
     */
    String checkReady(String stored) {
        String target = AppCloser.checkTarget(appContext, stored);
        if (!target.isEmpty()) {
            return target;
        }
        if (stopped) {
            return "\u5409+\u540e\u53f0\u5c1a\u672a\u5c31\u7eea";
        }
        return AdbPrefs.isAdbConsent(appContext)
                ? ""
                : "\u9759\u9ed8\u5173\u95ed\u5e94\u7528\u9700\u8981\u72ec\u7acb ADB\uff0c\u8bf7\u5148\u5230\u201c\u8bbe\u7f6e \u2192 \u706f\u6548\u4e0e\u540e\u53f0 \u2192 \u72ec\u7acb ADB \u914d\u7f6e\u201d\u5b8c\u6210\u8fde\u63a5\u4e0e\u8c03\u8bd5\u6388\u6743";
    }

    /**
     * The returned Runnable is release. If it is called before start runs, start returns at once;
     * if it is called later, polling stops and any session closes. In both cases the consumer is
     * never called.
     */
    Runnable scheduleClose(String stored,
                                  Callbacks.BoolSupplier valid,
                                  Callbacks.StringConsumer finish) {
        CloseTask task = new CloseTask(stored, valid, finish);
        handler.post(task::start);
        return task::release;
    }

    private final class CloseTask {
        final String target;
        final Callbacks.BoolSupplier successCallback;
        final Callbacks.StringConsumer errorCallback;
        /**
         * isActive compares this captured car model id with the current one, so switching models
         * cancels the task. The deadline counts from construction, not from start.
         */
        final String startToken = CarModels.getCurrent().id;
        final long deadline = SystemClock.elapsedRealtime() + 20_000;
        /**
         * Kept as one instance so that removeCallbacks in release can remove the pending poll.
         */
        final Runnable checkTask = this::pollState;
        /**
         * The worker thread writes this and release may read it from another thread, so release
         * can close a session that is still connecting or executing.
         */
        volatile AdbSession adb;
        volatile boolean cancelled;

        CloseTask(String stored,
                  Callbacks.BoolSupplier valid,
                  Callbacks.StringConsumer finish) {
            target = stored;
            successCallback = valid;
            errorCallback = finish;
        }

        void start() {
            if (cancelled) {
                return;
            }
            // Added before the checks below so that any finish, through release, removes it again.
            pendingTasks.add(this);
            if (!isActive()) {
                finish("\u5173\u95ed\u5e94\u7528\u5df2\u53d6\u6d88\uff1a\u8fd0\u884c\u72b6\u6001\u5df2\u6539\u53d8");
                return;
            }
            String failure = checkReady(target);
            if (!failure.isEmpty()) {
                finish("\u672a\u6267\u884c\uff1a" + failure);
                return;
            }
            // Polling only watches for cancellation and the deadline; the worker thread posts the
            // real outcome.
            handler.postDelayed(checkTask, 100);
            new Thread(this::runAdbClose, "automation-close-adb").start();
        }

        void runAdbClose() {
            try (AdbSession session = new AdbSession(appContext)) {
                adb = session;
                // Validity is checked before connecting and again before executing, so a state
                // change during the connection attempt prevents the force-stop.
                if (!isValid()) {
                    handler.post(this::cancelOnTargetChange);
                    return;
                }
                session.connectLocal(AdbKeyStore.loadExisting(appContext), 6000);
                if (!isValid()) {
                    handler.post(this::cancelOnRunChange);
                    return;
                }
                // buildForceStopCommand validates again and can throw IllegalArgumentException,
                // which the catch below reports with the generic message.
                AdbClient.ShellOutput output = session.execute(buildForceStopCommand(appContext, target));
                // If the task was released in the meantime, finish returns early and this output
                // is dropped.
                handler.post(() -> finishAdbResult(output));
            } catch (Exception exception) {
                // Only AdbSetupRequiredException supplies its own text; every other exception maps
                // to one fixed message.
                String message = exception instanceof AdbClient.AdbSetupRequiredException
                        ? ((AdbClient.AdbSetupRequiredException) exception).message
                        : "\u72ec\u7acb ADB \u5173\u95ed\u672a\u786e\u8ba4\uff0c\u8bf7\u68c0\u67e5\u8fde\u63a5\u4e0e\u8c03\u8bd5\u6388\u6743\uff1b\u672c\u6b21\u4e0d\u4f1a\u81ea\u52a8\u91cd\u8bd5";
                handler.post(() -> failWith(message));
            } finally {
                // Cleared so that a later release does not close this session a second time.
                adb = null;
            }
        }

        /**
         * Re-posts itself every 100 ms, so the 20 000 ms deadline allows about 200 checks before
         * the timeout result.
         */
        void pollState() {
            if (cancelled) {
                return;
            }
            if (!isActive()) {
                finish("\u5173\u95ed\u5e94\u7528\u5df2\u53d6\u6d88\uff1a\u8fd0\u884c\u72b6\u6001\u5df2\u6539\u53d8");
                return;
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                finish("\u5173\u95ed\u5e94\u7528\u8d85\u65f6\uff0c\u65e0\u6cd5\u786e\u8ba4\u7ed3\u679c\uff1b\u8bf7\u68c0\u67e5\u76ee\u6807\u5e94\u7528\u540e\u518d\u91cd\u8bd5");
                return;
            }
            handler.postDelayed(checkTask, 100);
        }

        /**
         * On the main thread the check runs directly. From the worker it is posted to the main
         * handler with a 2-second wait, and a timeout, interruption or exception returns false, so
         * a blocked main thread cancels the close.
         */
        boolean isValid() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return isActive() && AppCloser.checkTarget(appContext, target).isEmpty();
            }
            java.util.concurrent.FutureTask<Boolean> task =
                    new java.util.concurrent.FutureTask<>(this::checkValidity);
            handler.post(task);
            try {
                return task.get(2, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception ignored) {
                task.cancel(false);
                return false;
            }
        }

        private Boolean checkValidity() throws Exception {
            return isActive() && AppCloser.checkTarget(appContext, target).isEmpty();
        }

        /**
         * Every condition must hold: the task is not released, the closer is not stopped, the car
         * model is unchanged, the app is licensed, and the caller's supplier returns true.
         */
        boolean isActive() {
            return !cancelled && !stopped
                    && startToken.equals(CarModels.getCurrent().id)
                    && LicenseManager.isLicensed(appContext)
                    && successCallback.getAsBoolean();
        }

        /**
         * Both cancel helpers report the same text: this one when validation fails before
         * connecting, and the next one when it fails after connecting.
         */
        private void cancelOnTargetChange() {
            finish("\u5173\u95ed\u5e94\u7528\u5df2\u53d6\u6d88\uff1a\u76ee\u6807\u6216\u8fd0\u884c\u72b6\u6001\u5df2\u6539\u53d8");
        }

        private void cancelOnRunChange() {
            finish("\u5173\u95ed\u5e94\u7528\u5df2\u53d6\u6d88\uff1a\u76ee\u6807\u6216\u8fd0\u884c\u72b6\u6001\u5df2\u6539\u53d8");
        }

        /**
         * Exit code 0 leads on to a package-state check, and any other code finishes with a
         * failure text.
         */
        private void finishAdbResult(AdbClient.ShellOutput output) {
            if (output.exitCode == 0) {
                reportStopped("\u72ec\u7acb ADB");
            } else {
                finish("\u72ec\u7acb ADB \u672a\u80fd\u7ed3\u675f\u5e94\u7528\uff0c\u8bf7\u68c0\u67e5\u8c03\u8bd5\u6388\u6743\u4e0e\u76ee\u6807\u5e94\u7528");
            }
        }

        private void failWith(String message) {
            finish(message);
        }

        /**
         * After re-checking isActive, reads FLAG_STOPPED for the package. A set flag gives the
         * confirmed text and a clear flag gives the unconfirmed one, both naming the method.
         */
        void reportStopped(String method) {
            if (cancelled) {
                return;
            }
            if (!isActive()) {
                finish("\u5173\u95ed\u5e94\u7528\u5df2\u53d6\u6d88\uff1a\u8fd0\u884c\u72b6\u6001\u5df2\u6539\u53d8");
                return;
            }
            try {
                ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(
                        AutomationActions.extractPayload(target), 0);
                boolean stoppedFlag = (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
                finish(stoppedFlag
                        ? "\u5df2\u7ed3\u675f\u6240\u9009\u5e94\u7528\uff08" + method + "\uff09"
                        : method + " \u8bf7\u6c42\u5df2\u5b8c\u6210\uff0c\u4f46\u7cfb\u7edf\u5c1a\u672a\u786e\u8ba4\u5e94\u7528\u505c\u6b62");
            } catch (Exception exception) {
                // If package state cannot be read, still report that the close request finished.
                finish(method + " \u8bf7\u6c42\u5df2\u5b8c\u6210\uff0c\u4f46\u65e0\u6cd5\u6838\u5bf9\u5e94\u7528\u72b6\u6001");
            }
        }

        /**
         * Delivers at most one result, because release sets cancelled before the consumer runs and
         * every later call returns early.
         */
        void finish(String result) {
            if (cancelled) {
                return;
            }
            release();
            errorCallback.accept(result);
        }

        /**
         * Repeated calls do nothing. The first call marks the task cancelled, drops it from
         * pendingTasks, stops polling and closes any live ADB session.
         */
        void release() {
            if (cancelled) {
                return;
            }
            cancelled = true;
            pendingTasks.remove(this);
            handler.removeCallbacks(checkTask);
            AdbSession session = adb;
            if (session != null) {
                session.close();
            }
        }
    }
}
