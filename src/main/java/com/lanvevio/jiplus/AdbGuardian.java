/*
 * Keeps a local ADB connection working in the background. A polling task on the main looper
 * decides every 30 seconds whether a connection attempt is due, and a single worker thread runs
 * that attempt: it connects, grants WRITE_SECURE_SETTINGS with pm grant, syncs recovery settings,
 * then launches a startup guard and checks its output. The connecting, restartPending and
 * retryAtMillis flags are guarded by the instance monitor, and session and stopped are volatile
 * for the worker. Each attempt captures token, port and configuration, so a later preference
 * change cancels it, and results return to the main thread through onAttemptFinished.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

final class AdbGuardian {
    private final Context context;
    private final CarFeatureController.StatusListener logger;
    /**
     * The worker posts progress messages and its final result through this handler, so they are
     * applied on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs attempts in submission order, and the connecting flag stops a second attempt
     * from being queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Published by the worker so stop(), release() and checkState() on other threads can close an
     * in-flight connection.
     */
    private volatile AdbSession session;
    /**
     * True from the moment an attempt is queued until onAttemptFinished runs, and it blocks new
     * attempts meanwhile.
     */
    private boolean connecting;
    /**
     * Records a recheck requested during an attempt; onAttemptFinished consumes it.
     */
    private boolean restartPending;
    /**
     * elapsedRealtime deadline before which checkState starts no new attempt; 0 means no wait.
     */
    private long retryAtMillis;
    /**
     * Set only by release() and never cleared, so every entry point returns early afterwards; the
     * worker reads it through canContinue.
     */
    private volatile boolean stopped;

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            synchronized (AdbGuardian.this) {
                if (stopped) {
                    return;
                }
                AdbPrefs.refreshHealth(context);
                checkState();
                // Keep polling while the guard is active or recovery has stopped.
                if (AdbPrefs.isEnabled(context)
                        || AdbPrefs.isRecoveryStopped(context)) {
                    // If neither condition holds the chain ends here, and only requestRecheck() or
                    // start() posts the task again.
                    mainHandler.postDelayed(this, 30_000);
                }
            }
        }
    };

    AdbGuardian(Context context, CarFeatureController.StatusListener logger) {
        this.context = context;
        this.logger = logger;
        // Posted rather than called, so the first check runs on the main thread after construction
        // completes.
        mainHandler.post(checkTask);
    }

    synchronized void checkState() {
        if (stopped) {
            return;
        }
        // When the guard is inactive, any live session is closed. If recovery was stopped and the
        // permission is already held, recovery is synced directly without ADB; a failed sync is
        // ignored, and polling continues while recovery stays stopped.
        if (!AdbPrefs.isActive(context)) {
            AdbSession current = session;
            if (current != null) {
                current.close();
            }
            if (AdbPrefs.isRecoveryStopped(context)
                    && AccessibilityStatus.hasSecureSettingsPermission(context)) {
                try {
                    AdbPrefs.syncRecovery(context);
                } catch (Exception ignored) {
                }
            }
            return;
        }
        // An in-flight attempt or the backoff wins first. After a success at time T, retryAtMillis
        // is T + 300000, so every poll in the next five minutes returns here.
        if (connecting || SystemClock.elapsedRealtime() < retryAtMillis) {
            return;
        }
        if (!"com.lanvevio.jiplus".equals(context.getPackageName())) {
            AdbPrefs.saveStatus(
                    context,
                    "开发包仅供界面验证，车机配置请使用正式包"
            );
            return;
        }
        if (!AdbPrefs.isAdbConsent(context)) {
            AdbPrefs.saveStatus(
                    context,
                    "请到“设置 → 灯效与后台 → 独立 ADB 配置”确认本机连接"
            );
            return;
        }
        if (!LicenseManager.isLicensed(context)) {
            AdbPrefs.saveStatus(context, "等待吉+授权恢复");
            return;
        }
        // The screen-off case returns silently, keeping whatever status was last saved.
        if (!AccessibilityStatus.isScreenOn(context)) {
            return;
        }
        // Snapshot of the settings that canContinue compares against while the attempt runs.
        String token = AdbPrefs.getToken(context);
        int port = AdbPrefs.getAdbPort(context);
        long configuration = AdbPrefs.getAdbConfiguration(context);
        // Set before queueing so a requestRecheck arriving meanwhile is deferred through
        // restartPending.
        connecting = true;
        AdbPrefs.saveStatus(context, "正在连接本机 ADB");
        executor.execute(() -> attemptConnect(token, port, configuration));
    }

    synchronized void requestRecheck() {
        if (stopped) {
            return;
        }
        // During an attempt only the request is remembered; if the guard went inactive, the
        // session is also closed so the attempt ends sooner.
        if (connecting) {
            restartPending = true;
            if (!AdbPrefs.isActive(context)) {
                AdbSession current = session;
                if (current != null) {
                    current.close();
                }
            }
            return;
        }
        // scheduleCheck clears retryAtMillis, so an explicit recheck ignores the backoff.
        scheduleCheck();
    }

    /** Kicks a check now; the 30-second polling chain resumes from it. */
    void start() {
        requestRecheck();
    }

    /**
     * Stops polling and closes a live session; a later start() polls again. An attempt already
     * queued ends at its next cancellation check.
     */
    synchronized void stop() {
        // Cleared so a finishing attempt cannot restart polling through scheduleCheck.
        restartPending = false;
        mainHandler.removeCallbacks(checkTask);
        AdbSession current = session;
        if (current != null) {
            current.close();
        }
    }

    synchronized void release() {
        stopped = true;
        restartPending = false;
        AdbSession current = session;
        if (current != null) {
            current.close();
        }
        // Interrupts the worker; the next line drops any queued polls, status updates and finish
        // callbacks.
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void attemptConnect(String token, int port, long configuration) {
        String error = null;
        // try-with-resources closes the session on every path, and publishing it lets other
        // threads close it early.
        try (AdbSession current = new AdbSession(context)) {
            session = current;
            // Cancellation is checked between each slow step, so a settings change aborts with a
            // cancellation message.
            checkNotCancelled(token, port, configuration);
            AdbKeyStore credentials = AdbKeyStore.loadOrCreate(context);
            // Saved before connecting, so it is recorded even if the handshake is rejected.
            AdbPrefs.saveFingerprint(context, credentials.fingerprint);
            // The callback fires once the device is reached and posts a progress status.
            current.connect(
                    credentials,
                    () -> onAdbFound(token, port, configuration)
            );
            checkNotCancelled(token, port, configuration);
            // Android uids are userId × 100000 + appId, so uid 1010123 gives user 10.
            int user = android.os.Process.myUid() / 100_000;
            AdbClient.ShellOutput grant = current.execute(
                    "pm grant --user " + user
                            + " com.lanvevio.jiplus android.permission.WRITE_SECURE_SETTINGS"
            );
            // A zero exit code alone is not enough; the permission must actually be held
            // afterwards.
            if (grant.exitCode != 0
                    || !AccessibilityStatus.hasSecureSettingsPermission(context)) {
                throw new AdbClient.AdbSetupRequiredException(
                        "ADB 已连接，但本机恢复权限未就绪，请检查车机调试权限"
                );
            }
            checkNotCancelled(token, port, configuration);
            // These calls rely on the permission just granted.
            AdbPrefs.syncRecovery(context);
            AdbPrefs.refreshHealth(context);
            checkNotCancelled(token, port, configuration);

            postStatus(
                    token,
                    port,
                    configuration,
                    "ADB 已连接，正在安装并核验守护"
            );
            StartupGuard guard = new StartupGuard(
                    android.os.Process.myUid(),
                    token
            );
            AdbClient.ShellOutput output = current.execute(
                    guard.buildLaunchCommand()
            );
            boolean ready = guard.isReadyOutput(
                    output.exitCode,
                    false,
                    output.output
            );
            // Readiness is judged by StartupGuard from the exit code and output; a failure reports
            // the exit code.
            if (!ready) {
                throw new AdbClient.AdbSetupRequiredException(
                        "ADB 已连接，守护未确认运行（退出码 "
                                + output.exitCode + "），请点此重试"
                );
            }
        } catch (Exception failure) {
            error = describeError(failure);
        }
        // Cleared after the session is closed, so a later stop() or release() does not close a
        // finished session.
        session = null;
        String result = error;
        // Checking stopped under the lock orders this post with release(), so nothing is posted
        // after release has emptied the handler.
        synchronized (this) {
            if (!stopped) {
                mainHandler.post(
                        () -> onAttemptFinished(
                                token,
                                port,
                                configuration,
                                result
                        )
                );
            }
        }
    }

    private void onAdbFound(String token, int port, long configuration) {
        postStatus(
                token,
                port,
                configuration,
                "已找到本机 ADB，正在核对吉+连接身份"
        );
    }

    private void onAttemptFinished(
            String token,
            int port,
            long configuration,
            String error
    ) {
        synchronized (this) {
            if (stopped) {
                return;
            }
            // Cleared even when the result is stale, so the next check can start a fresh attempt.
            connecting = false;
            // A result is stored only if the settings still match. A stale result is dropped
            // without setting a backoff; otherwise the backoff is 300000 ms after success and
            // 120000 ms after failure.
            if (canContinue(token, port, configuration)) {
                String value = error == null
                        ? "已确认守护运行 · 独立 ADB"
                        : error;
                AdbPrefs.saveStatus(context, value);
                logger.accept("休眠唤醒增强：" + value);
                retryAtMillis = SystemClock.elapsedRealtime()
                        + (error == null ? 5 * 60_000L : 2 * 60_000L);
            }
            // The deferred recheck runs now, with the backoff cleared.
            if (restartPending) {
                restartPending = false;
                scheduleCheck();
            }
        }
    }

    private void updateStatus(
            String token,
            int port,
            long configuration,
            String value
    ) {
        // Runs on the main thread and drops progress messages from an attempt whose settings no
        // longer match.
        synchronized (this) {
            if (canContinue(token, port, configuration)) {
                AdbPrefs.saveStatus(context, value);
            }
        }
    }

    private void scheduleCheck() {
        retryAtMillis = 0;
        // Removing before posting keeps at most one checkTask queued.
        mainHandler.removeCallbacks(checkTask);
        mainHandler.post(checkTask);
    }

    /**
     * Synchronized so the stopped check and the post are ordered with release().
     */
    private synchronized void postStatus(
            String token,
            int port,
            long configuration,
            String value
    ) {
        if (stopped) {
            return;
        }
        mainHandler.post(
                () -> updateStatus(token, port, configuration, value)
        );
    }

    private boolean canContinue(
            String token,
            int port,
            long configuration
    ) {
        // Reads current preferences on the calling thread, either the worker or the main thread;
        // any change since capture, or a lost licence or consent, returns false.
        return !stopped
                && AdbPrefs.isActive(context)
                && AdbPrefs.isAdbConsent(context)
                && token.equals(AdbPrefs.getToken(context))
                && port == AdbPrefs.getAdbPort(context)
                && configuration ==
                        AdbPrefs.getAdbConfiguration(context)
                && LicenseManager.isLicensed(context);
    }

    private void checkNotCancelled(
            String token,
            int port,
            long configuration
    ) throws AdbClient.AdbSetupRequiredException {
        if (!canContinue(token, port, configuration)) {
            throw new AdbClient.AdbSetupRequiredException("配置已取消");
        }
    }

    /**
     * Setup exceptions carry their own message, known network and security failures get specific
     * hints, and anything else falls back to a generic message.
     */
    private static String describeError(Exception failure) {
        if (failure
                instanceof AdbClient.AdbSetupRequiredException) {
            return ((AdbClient.AdbSetupRequiredException)
                    failure).message;
        }
        if (failure instanceof SSLException) {
            return "已找到本机 TLS ADB，但吉+身份未获信任或握手失败；"
                    + "请完成本机调试授权后重试";
        }
        if (failure instanceof ConnectException) {
            return "本机 ADB 未连接，请确认车机已开启 ADB 及端口";
        }
        if (failure instanceof SocketTimeoutException) {
            return "ADB 连接或授权超时，请确认车机弹窗后重试";
        }
        if (failure instanceof GeneralSecurityException) {
            return "本机 ADB 身份不可用，请联系支持，未安装守护";
        }
        return "ADB 连接中断或本机配置失败，请检查调试连接后重试";
    }
}
