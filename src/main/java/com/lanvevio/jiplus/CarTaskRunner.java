/*
 * Runs one car command at a time: it checks the licence and the current car model, then sends the
 * work down one path chosen by the spec's route (an Intent for app routes, local root or shell, or
 * an ADB session) and falls back to an EVCC shell when an "auto" route fails before anything was
 * started. A single shared instance holds the one current task. Submission and finish happen on
 * the main thread while the work runs on its own thread, and a main-thread monitor cancels the
 * task if its state changes or its deadline passes. Worker steps recheck validity on the main
 * thread through awaitValid. Results come back through finish, which caches them by device and
 * command and then calls the callback.
 */
package com.lanvevio.jiplus;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.valrivex.evcc.evccapi.EvccShellResult;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Holds no queue: a second submission while currentTask is set is answered at once with a busy
 * result instead of waiting.
 */
final class CarTaskRunner {
    /**
     * Every path calls this on the main thread: early rejections call it directly from run or
     * connectAdbPort, and finish is posted to mainHandler.
     */
    static interface ResultCallback {
        void onResult(CommandResult result);
    }

    /**
     * Immutable outcome of one task. sent reports whether the command may have reached its target,
     * and retryable is only ever set through buildFailure for EVCC errors.
     */
    static final class CommandResult {
        final String message;
        final String output;
        final Integer exitCode;
        final boolean truncated;
        final boolean sent;
        final boolean retryable;
        final boolean noExitCheck; // true=无退出码概念（意图请求）

        /**
         * Intent requests have no exit code and count as success. Otherwise the exit code must be
         * present and 0, so a null exit code from a rejected or failed task gives false.
         */
        boolean isSuccess() {
            return noExitCheck || (exitCode != null && exitCode == 0);
        }

        /**
         * Defaults retryable and noExitCheck to false through the longer constructors.
         */
        CommandResult(String message, String output, Integer exitCode, boolean truncated, boolean sent) {
            this(message, output, exitCode, truncated, sent, false);
        }

        CommandResult(String message, String output, Integer exitCode, boolean truncated, boolean sent, boolean retryable) {
            this(message, output, exitCode, truncated, sent, retryable, false);
        }

        CommandResult(String message, String output, Integer exitCode, boolean truncated, boolean sent, boolean retryable, boolean noExitCheck) {
            this.message = message;
            this.output = output;
            this.exitCode = exitCode;
            this.truncated = truncated;
            this.sent = sent;
            this.retryable = retryable;
            this.noExitCheck = noExitCheck;
        }
    }

    /**
     * Measured from task construction with elapsedRealtime, so it also covers time spent waiting
     * for validity checks and EVCC.
     */
    private static final long TASK_TIMEOUT_MS = 60000;
    /**
     * Clamped to the task deadline in runEvccFallback, so a late fallback waits for less than
     * this.
     */
    private static final long EVCC_CONNECTING_WAIT_MS = 3000;
    /**
     * finish evicts the oldest entries until the map holds at most this many.
     */
    private static final int RESULT_CACHE_LIMIT = 12;
    private static CarTaskRunner instance;
    /**
     * Insertion-ordered. finish removes a key before putting it again, so a refreshed entry moves
     * to the end and the first key is always the oldest.
     */
    private final LinkedHashMap<String, CommandResult> results = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Set by startTask and cleared only by finish. Tasks compare it with themselves to learn
     * whether they are still the live task.
     */
    private CommandTask currentTask;

    private CarTaskRunner(Context context) {
        this.context = context;
    }

    static synchronized CarTaskRunner getInstance(Context context) {
        // Keeps the application context, so the shared instance does not hold on to the caller's
        // context.
        if (instance == null) instance = new CarTaskRunner(context.getApplicationContext());
        return instance;
    }

    boolean isBusy() {
        return currentTask != null;
    }

    /**
     * Posts the cancel so it runs on the main thread in order with finish. Closing the sessions
     * makes the worker fail, and buildFailure then reports this reason.
     */
    void release() {
        mainHandler.post(() -> {
            if (currentTask != null) currentTask.cancel("执行已取消");
        });
    }

    /**
     * Uses mode "", no EVCC fallback and no progress, and marks the task retryable.
     */
    Runnable submit(String deviceId, String command, String target, BooleanSupplier precondition, ResultCallback callback) {
        return submitWithCallbacks(deviceId, command, target, precondition, null, null, callback);
    }

    Runnable submitWithCallbacks(String deviceId, String command, String target, BooleanSupplier precondition,
            EvccClient evcc, Consumer<String> onProgress, ResultCallback callback) {
        return submitStreaming(deviceId, command, target, "", precondition, evcc, onProgress, callback);
    }

    /**
     * Passes retryable false, so finish never swaps this result for the EVCC authorisation hint.
     */
    Runnable runCommand(String deviceId, String command, String target, String mode, BooleanSupplier precondition,
            EvccClient evcc, ResultCallback callback) {
        return run(deviceId, command, target, mode, precondition, evcc, null, callback, false);
    }

    Runnable submitStreaming(String deviceId, String command, String target, String mode, BooleanSupplier precondition,
            EvccClient evcc, Consumer<String> onProgress, ResultCallback callback) {
        return run(deviceId, command, target, mode, precondition, evcc, onProgress, callback, true);
    }

    Runnable run(String deviceId, String command, String target, String mode,
            BooleanSupplier precondition, EvccClient evcc, Consumer<String> onProgress, ResultCallback callback, boolean retryable) {
        // currentTask, the cache and the callbacks are only safe to touch from the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Main thread required");
        if (currentTask != null) {
            callback.onResult(new CommandResult("已有 ADB 指令正在执行，请等待完成", "", null, false, false));
            return () -> {
            };
        }
        // A spec parse error replaces the licence and model message, so a bad target is reported
        // even when validation passed.
        String valid = validateCommand(deviceId);
        AdbPair spec;
        try {
            spec = new AdbPair(target, mode);
        } catch (IllegalArgumentException e) {
            valid = e.getMessage();
            spec = null;
        }
        // An empty string means valid. Any message rejects the task without starting a thread.
        if (!valid.isEmpty()) {
            callback.onResult(new CommandResult(valid, "", null, false, false));
            return () -> {
            };
        }
        CommandTask task = new CommandTask(deviceId, command, spec, precondition, callback, false, evcc, onProgress);
        // Only controls the auth-hint rewrite in finish. Caching depends on the command prefix
        // instead.
        task.persistResult = retryable;
        return startTask(task);
    }
    
    /**
     * Saves the port, then runs a connect-only task with no spec, which goes down runAdbOrFail.
     * The "trial:" command keeps its result out of the cache.
     */
    Runnable connectAdbPort(String deviceId, int port, BooleanSupplier precondition, ResultCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Main thread required");
        if (currentTask != null) {
            callback.onResult(new CommandResult("已有 ADB 操作正在进行，请等待完成", "", null, false, false));
            return () -> {
            };
        }
        // Repeats the validateCommand checks but reports them all with one message.
        if (!LicenseManager.isLicensed(context) || !deviceId.equals(CarModels.getCurrent().id) || CarModels.getCurrent().catalogDisabled) {
            callback.onResult(new CommandResult("车型或吉+授权状态已变化，请重新打开", "", null, false, false));
            return () -> {
            };
        }
        try {
            AdbPrefs.saveAdbPort(context, port);
        } catch (Exception e) {
            // A failed save stops here with no task and no busy state.
            callback.onResult(new CommandResult("无法保存 ADB 连接端口，请重新检查", "", null, false, false));
            return () -> {
            };
        }
        return startTask(new CommandTask(deviceId, "trial:connect", null, precondition, callback, true, null, null));
    }

    /**
     * currentTask must be set before the monitor and the thread start, because monitorTimeout and
     * isStillValid give up unless currentTask is this task.
     */
    private Runnable startTask(CommandTask task) {
        currentTask = task;
        mainHandler.post(task.timeoutCheck);
        new Thread(task::run, "jiplus-adb-command").start();
        // Cancelling only stops the wait and closes the sessions. A command that was already sent
        // keeps running on the target.
        return () -> task.cancel("已停止等待；已提交的指令不会自动撤销");
    }
    
    CommandResult getCachedResult(String deviceId, String command) {
        // Keys have the form "deviceId|command", matching what finish stores. Returns null if the
        // result was never cached or was evicted.
        return results.get(deviceId + "|" + command);
    }

    /**
     * Returns "" when the licence is ready and deviceId is the current model with its catalog
     * enabled. Otherwise it returns the message to show.
     */
    String validateCommand(String deviceId) {
        if (!LicenseManager.isLicensed(context)) return "吉+ 授权未就绪，指令未执行";
        if (deviceId.equals(CarModels.getCurrent().id)
                && !CarModels.getCurrent().catalogDisabled) return "";
        return "车型已改变，指令未执行";
    }

    /**
     * One run of one command. Its fields are shared between the main thread (cancel, the monitor,
     * finish) and the worker thread (run).
     */
    private final class CommandTask {
        final String deviceId;
        final String command;
        final AdbPair spec;
        final String originalCommand;
        final BooleanSupplier precondition;
        final ResultCallback callback;
        final boolean connectOnly;
        final EvccClient evcc;
        final Consumer<String> onProgress;
        /**
         * Snapshots of the ADB configuration and consent taken at construction. isStillValid
         * compares them again, so any change while the task runs cancels it.
         */
        final long adbStamp = AdbPrefs.getAdbConfiguration(context);
        final boolean adbMode = AdbPrefs.isAdbConsent(context);
        final long deadline = SystemClock.elapsedRealtime() + TASK_TIMEOUT_MS;
        /**
         * Volatile because cancel writes these on the main thread while the worker reads them.
         */
        volatile boolean cancelled;
        volatile boolean started;
        /**
         * Each session is published only while open, so cancel can close whichever one the worker
         * is blocked on.
         */
        volatile AdbSession adbSession;
        volatile EvccClient.EvccSession evccSession;
        volatile ShellCommandRunner localSession;
        boolean persistResult = true;
        volatile String cancelMessage = "";
        /**
         * Kept as one Runnable instance so that finish's removeCallbacks matches what the monitor
         * posted.
         */
        final Runnable timeoutCheck = this::monitorTimeout;

        CommandTask(String deviceId, String command, AdbPair payload, BooleanSupplier precondition,
                ResultCallback callback, boolean connectOnly, EvccClient evcc, Consumer<String> onProgress) {
            this.deviceId = deviceId;
            this.command = command;
            this.spec = payload;
            // Android user id = uid / 100000
            this.originalCommand = payload != null && !payload.isAppRoute()
                    ? payload.toShellCommand(android.os.Process.myUid() / 100000) : "";
            this.precondition = precondition;
            this.callback = callback;
            this.connectOnly = connectOnly;
            this.evcc = evcc;
            this.onProgress = onProgress;
        }

        /**
         * Runs on the worker thread. App routes send Intents, "root" and "local" use the local
         * shell, and everything else, including a connect-only task with no spec, goes through
         * ADB.
         */
        void run() {
            CommandResult outcome;
            try {
                if (spec != null && spec.isAppRoute()) outcome = runWithTimeout();
                else if (spec != null && (spec.route.equals("root") || spec.route.equals("local"))) outcome = runRootOrShell();
                else outcome = runAdbOrFail();
            } catch (Exception e) {
                // EVCC is tried only for an "auto" route that never reached prepare, was not
                // cancelled and was given a client. Anything already started is not rerun.
                boolean evccRetry = !connectOnly && spec.route.equals("auto") && !started
                        && !cancelled && evcc != null;
                try {
                    if (evccRetry) {
                        awaitValid();
                        outcome = runEvccFallback();
                    } else {
                        outcome = buildFailure(e, false);
                    }
                } catch (Exception fallbackError) {
                    // A failure after the fallback was chosen is flagged as an EVCC failure, so
                    // its message gets the EVCC prefix and its retry flag.
                    outcome = buildFailure(fallbackError, evccRetry);
                }
            }
            CommandResult result = outcome;
            // Hands the result to the main thread, where finish checks it is still the current
            // task.
            mainHandler.post(() -> finish(result));
        }

        /**
         * Runs on the main thread through runWithTimeout and checks validity there before sending.
         */
        private CommandResult sendIntent() throws Exception {
            if (!isStillValid()) throw new IOException("State changed");
            Intent intent = spec.toIntent();
            PendingIntent pendingIntent = null;
            try {
                // The background route sends through a one-shot, immutable PendingIntent instead
                // of calling the context directly.
                if (spec.route.equals("background")) {
                    // A random request code keeps each send from matching a PendingIntent left
                    // over from another request.
                    int requestCode = UUID.randomUUID().hashCode();
                    if (spec.kind.equals("broadcast")) {
                        pendingIntent = PendingIntent.getBroadcast(
                                context, requestCode, intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else if (spec.kind.equals("activity")) {
                        pendingIntent = PendingIntent.getActivity(
                                context, requestCode, intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pendingIntent = PendingIntent.getForegroundService(
                                context, requestCode, intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getService(
                                context, requestCode, intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }
                }
                // Set before sending, so any failure from here on is reported as an unconfirmed
                // result.
                started = true;
                if (pendingIntent != null) {
                    pendingIntent.send();
                } else if (spec.kind.equals("broadcast")) {
                    context.sendBroadcast(intent);
                } else if (spec.kind.equals("activity")) {
                    context.startActivity(intent);
                } else {
                    ComponentName component = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? context.startForegroundService(intent) : context.startService(intent);
                    // A null component means no matching service. sent stays true because the
                    // request was made.
                    if (component == null) return new CommandResult("没有找到目标服务", "", null, false, true);
                }
                // The final true sets noExitCheck, so isSuccess reports success without an exit
                // code.
                return new CommandResult("请求已发送，目标执行效果需自行确认",
                        "", null, false, true, false, true);
            } finally {
                // Cancels the PendingIntent after sending so it does not stay registered.
                if (pendingIntent != null) pendingIntent.cancel();
            }
        }

        /**
         * Wraps isStillValid so it can be used as the Callable for a FutureTask.
         */
        private Boolean checkAlive() throws Exception {
            return isStillValid();
        }

        /**
         * Passed to connectSecure when nothing needs to happen at that point.
         */
        private static void noop() {
        }

        /**
         * Adapts an ADB shell call to the ShellExecutor result shape. It checks for cancellation
         * before each call so later steps stop early.
         */
        private ShellExecutor.ExecResult runAdbCommand(AdbSession session, String shellCommand, boolean acceptReject) throws Exception {
            if (cancelled) throw new IOException("Cancelled");
            AdbClient.ShellOutput out = session.executeWithTimeout(shellCommand, acceptReject);
            return new ShellExecutor.ExecResult(out.exitCode, out.output, out.truncated);
        }

        // Intents must be sent from the main thread; wait for the result here.
        CommandResult runWithTimeout() throws Exception {
            // Waits at most 8 seconds. A TimeoutException is not caught here and goes to run's
            // catch.
            FutureTask<CommandResult> task = new FutureTask<>(this::sendIntent);
            mainHandler.post(task);
            try {
                return task.get(8, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // Failures thrown inside sendIntent are turned into a result. A SecurityException
                // gets its own message, and sent reflects whether the send was reached.
                return new CommandResult(e.getCause() instanceof SecurityException
                        ? "系统拒绝此调用，请核对目标权限和执行方式"
                        : "调用未完成，请核对目标应用、组件及后台启动限制", "", null, false, started);
            } finally {
                // cancel(false) stops a post that has not run yet from sending after the wait has
                // ended.
                task.cancel(false);
            }
        }

        /**
         * Called right before the real command: one last validity check, then started is set.
         * After that, failures are reported as unconfirmed and are not retried.
         */
        void prepare() throws Exception {
            awaitValid();
            started = true;
        }

        /**
         * Can be called from the main thread while the worker is blocked. Closing the live session
         * unblocks it, and cancelMessage then becomes the failure prefix.
         */
        void cancel(String reason) {
            cancelled = true;
            cancelMessage = reason;
            AdbSession ws = adbSession;
            if (ws != null) ws.close();
            EvccClient.EvccSession es = evccSession;
            if (es != null) es.close();
            ShellCommandRunner local = localSession;
            if (local != null) local.close();
        }

        /**
         * Runs the check on the main thread and waits at most 2 seconds. A false result throws
         * IOException, and a slow main thread makes get throw a TimeoutException.
         */
        void awaitValid() throws Exception {
            FutureTask<Boolean> task = new FutureTask<>(this::checkAlive);
            mainHandler.post(task);
            try {
                if (!task.get(2, TimeUnit.SECONDS)) throw new IOException("Command state changed");
            } finally {
                task.cancel(false);
            }
        }

        /**
         * Stays valid only while the task is not cancelled, is still current, passes
         * validateCommand and its precondition, and the ADB configuration and consent are
         * unchanged.
         */
        boolean isStillValid() {
            return !cancelled
                    && currentTask == this
                    && validateCommand(deviceId).isEmpty()
                    && BoolUtils.evaluate(precondition)
                    && adbStamp == AdbPrefs.getAdbConfiguration(context)
                    && adbMode == AdbPrefs.isAdbConsent(context);
        }

        void postStatus(String line) {
            // Called from the worker. Delivery happens on the main thread through reportProgress.
            if (onProgress != null) mainHandler.post(() -> reportProgress(line));
        }

        private void reportProgress(String line) {
            // Drops progress lines that arrive after finish or a cancel.
            if (currentTask == this && !cancelled) {
                ConsumerHelper.acceptValue(onProgress, line);
            }
        }

        private void requestEvccInstall() {
            if (currentTask == this && !cancelled) {
                // Only asks the client to connect. runEvccFallback polls isConnected to see the
                // result.
                evcc.connect();
            }
        }

        private void finish(CommandResult result) {
            // Stops the monitor first, so it cannot cancel a task that has already finished.
            mainHandler.removeCallbacks(timeoutCheck);
            if (currentTask != this) return;
            // An EVCC failure marked retryable that never started and is still valid gets the
            // authorisation hint, with sent false and retryable true.
            if (persistResult && result.retryable) {
                if (!started && isStillValid()) {
                    result = new CommandResult(EvccAuthOpener.getAuthHint(context), result.output, null, result.truncated, false, true);
                }
            }
            // Cleared before the callback runs, so the callback may submit the next task.
            currentTask = null;
            // "trial:" commands, such as the ADB connect task, are never cached.
            if (!command.startsWith("trial:")) {
                String cacheKey = deviceId + "|" + command;
                results.remove(cacheKey);
                results.put(cacheKey, result);
                // Example: with 13 entries, the first key in insertion order is removed and 12
                // remain.
                while (results.size() > RESULT_CACHE_LIMIT) {
                    results.remove(results.keySet().iterator().next());
                }
            }
            callback.onResult(result);
        }

        /**
         * Re-posts itself every 200 ms while the task is current. A cancel here closes the
         * sessions, and the worker's failure then reaches finish.
         */
        void monitorTimeout() {
            if (currentTask != this) return;
            if (!isStillValid()) {
                cancel("功能、车型、连接或授权状态已变化");
                return;
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                cancel("执行超时");
                return;
            }
            mainHandler.postDelayed(timeoutCheck, 200);
        }

        CommandResult runAdbOrFail() throws Exception {
            awaitValid();
            // Without ADB consent this throws, which can lead run into the EVCC fallback for
            // "auto" routes.
            if (!adbMode) throw new IOException("Independent ADB not configured");
            try (AdbSession session = new AdbSession(context)) {
                adbSession = session;
                // Catches a cancel that arrived before adbSession was published, which cancel
                // could not close.
                if (cancelled) throw new IOException("Cancelled");
                if (connectOnly) {
                    // The connect-only path loads or creates the key, stores its fingerprint and
                    // then connects securely with a 45000 ms limit. It reports exit code 0 with
                    // sent false because no command ran.
                    AdbKeyStore certificate = AdbKeyStore.loadOrCreate(context);
                    AdbPrefs.saveFingerprint(context, certificate.fingerprint);
                    session.connectSecure(certificate, CommandTask::noop, 45000);
                    return new CommandResult("本机 ADB 已连接，可以试运行指令", "", 0, false, false);
                }
                // Normal commands use an existing key with an 8000 ms connect limit.
                session.connectLocal(AdbKeyStore.loadExisting(context), 8000);
                // The executor receives the user id, an adapter that runs each shell line over
                // ADB, and prepare, which it calls before the real command.
                ShellExecutor.ExecResult result = ShellExecutor.runAsRoot(originalCommand, android.os.Process.myUid() / 100000,
                        (command, acceptLaunchFailure) -> runAdbCommand(session, command, acceptLaunchFailure),
                        this::prepare);
                return new CommandResult(result.exitCode == 0 ? "指令执行完成（退出码 0）" : "指令执行结束（退出码 " + result.exitCode + "）",
                        result.output, result.exitCode, result.truncated, true);
            } finally {
                adbSession = null;
            }
        }

        CommandResult runRootOrShell() throws Exception {
            boolean root = spec.route.equals("root");
            postStatus(root ? "正在确认吉+的本机 Root 授权…" : "正在通过吉+本机 Shell 执行…");
            awaitValid();
            // Closed by try-with-resources. localSession is cleared in finally so cancel never
            // closes a finished shell.
            try (ShellCommandRunner shell = new ShellCommandRunner()) {
                localSession = shell;
                if (cancelled) throw new IOException("Cancelled");
                ShellExecutor.ExecResult result;
                if (root) {
                    // The root route goes through runAsRoot with prepare as its hook. The local
                    // route calls prepare itself before the single run.
                    result = ShellExecutor.runAsRoot(originalCommand, android.os.Process.myUid() / 100000,
                            shell::run, this::prepare);
                } else {
                    prepare();
                    result = shell.run(originalCommand, true);
                }
                return new CommandResult((root ? "本机 Root" : "本机 Shell") + "：指令执行"
                        + (result.exitCode == 0 ? "完成" : "结束") + "（退出码 " + result.exitCode + "）",
                        result.output, result.exitCode, result.truncated, true);
            } finally {
                localSession = null;
            }
        }

        CommandResult runEvccFallback() throws Exception {
            // Reached only from run's catch, after awaitValid succeeded on the worker thread.
            postStatus("本机 ADB 未就绪，正在通过 EVCC 执行…");
            if (!evcc.isConnected()) {
                mainHandler.post(this::requestEvccInstall);
                // Example: 1.5 s before the deadline, waitUntil is the deadline rather than now
                // plus 3000 ms.
                long waitUntil = Math.min(deadline, SystemClock.elapsedRealtime() + EVCC_CONNECTING_WAIT_MS);
                while (!cancelled && !evcc.isConnected() && SystemClock.elapsedRealtime() < waitUntil) {
                    Thread.sleep(50);
                }
            }
            // Runs even if EVCC never connected, so openShellSession reports that failure.
            awaitValid();
            try (EvccClient.EvccSession session = evcc.openShellSession(deviceId)) {
                evccSession = session;
                // EVCC must run as root (uid 0) before the real command is sent
                EvccShellResult root = session.executeShellAndWait("id -u", false,
                        this::awaitValid, this::postStatus);
                // The uid check uses awaitValid, not prepare, so a failure here leaves started
                // false and the result is sent as not delivered.
                if (!"OK".equals(root.status) || root.exitCode != 0
                        || !"0".equals(root.stdout == null ? "" : root.stdout.trim())) {
                    return buildResult("EVCC Root 未就绪，指令未执行", root, null, false);
                }
                // prepare runs only after the uid check passed, so started means the real command
                // was handed over.
                EvccShellResult result = session.executeShellAndWait(originalCommand, true,
                        this::prepare, this::postStatus);
                // "FAILED" with a positive exit code is an ordinary nonzero exit. Any other non-OK
                // status is reported without an exit code.
                if (!"OK".equals(result.status) && !("FAILED".equals(result.status) && result.exitCode > 0)) {
                    return buildResult("EVCC 兜底：" + EvccClient.shellErrorMessage(result.status),
                            result, null, true);
                }
                return buildResult("EVCC 兜底：指令执行" + (result.exitCode == 0 ? "完成" : "结束")
                        + "（退出码 " + result.exitCode + "）", result, result.exitCode, true);
            } finally {
                evccSession = null;
            }
        }

        /**
         * Joins stdout and stderr, adding a newline only when stdout is non-empty and lacks one.
         * Example: "a" and "b" give "a\nb", and "a\n" and "b" give the same. truncated is also set
         * when truncateUtf8 shortened the text.
         */
        CommandResult buildResult(String message, EvccShellResult result, Integer exitCode, boolean rooted) {
            String text = result.stdout == null ? "" : result.stdout;
            if (result.stderr != null && !result.stderr.isEmpty()) {
                text += (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + result.stderr;
            }
            String safeText = EvccClient.truncateUtf8(text);
            return new CommandResult(message, safeText, exitCode,
                    result.truncated || !text.equals(safeText), rooted);
        }

        /**
         * Picks one message in a fixed priority: cancel reason, EVCC error, started, root denied,
         * ADB setup required, route, and finally whether ADB was configured.
         */
        CommandResult buildFailure(Exception error, boolean evccFailed) {
            // Reads the volatile fields once so the message and the sent flag agree.
            boolean started = this.started;
            String prefix = cancelMessage;
            String message;
            if (!prefix.isEmpty()) {
                message = prefix + (started ? "；执行结果未确认，本次不会自动重试" : "，指令未执行");
            } else if (error instanceof EvccClient.EvccException) {
                message = error.getMessage();
            } else if (started) {
                message = "连接中断或执行超时，结果未确认；本次不会自动重试";
            } else if (error instanceof ShellExecutor.RootDeniedException) {
                if (spec != null && spec.route.equals("root")) {
                    message = "吉+尚未取得本机 Root 权限，指令未执行；请在 Root 管理中允许吉+";
                } else {
                    message = error.getMessage();
                }
            } else if (error instanceof AdbClient.AdbSetupRequiredException) {
                message = ((AdbClient.AdbSetupRequiredException) error).message;
            } else if (spec != null && spec.route.equals("root")) {
                message = "本机 Root 检查未完成，指令未执行；请检查吉+的 Root 授权";
            } else if (spec != null && spec.route.equals("local")) {
                message = "本机 Shell 未能启动，指令未执行";
            } else if (!adbMode && !evccFailed) {
                message = "本机 ADB 尚未配置，EVCC 兜底不可用；可在编辑页连接本机 ADB，或检查 EVCC 服务与授权";
            } else {
                message = "本机 ADB 连接或 Root 检查未完成，指令未执行；请检查调试授权";
            }
            // Only an EVCC exception from the fallback path can mark the result retryable, which
            // is what finish's auth-hint rewrite looks for.
            boolean should = evccFailed && error instanceof EvccClient.EvccException
                    ? ((EvccClient.EvccException) error).retryable : false;
            String evccPrefix = evccFailed ? "EVCC 兜底：" : "";
            return new CommandResult(evccPrefix + message,
                    error instanceof EvccClient.EvccException ? ((EvccClient.EvccException) error).output : "", null, false, started, should);
        }
    }
}
