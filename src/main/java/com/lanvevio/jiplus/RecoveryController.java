package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.valrivex.evcc.evccapi.EvccShellResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Keeps the accessibility service recoverable for the feature controller. start() has EVCC grant
 * WRITE_SECURE_SETTINGS through AutoRecoveryController (when licensed); postCheck and setListener
 * then reconnect the service through AccessibilityRestorer, and setListener waits through BarrierFreeConnector
 * until the service is connected. Each callback is called once: null when there is
 * nothing to report, a message otherwise. Callbacks run on the main looper.
 */
final class RecoveryController {
    interface Logger {
        void log(String message);
    }

    /** Delay between removing the service from the setting and adding it back. */
    private static final long RESTORE_DELAY_MS = 800L;

    private final Context context;
    private final Logger logger;
    private final EvccClient evcc;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AutoRecoveryController permission;
    private final AccessibilityRestorer.RecoveryHost restorer;
    private final BarrierFreeConnector connector;
    private volatile boolean released;

    RecoveryController(Context context, Logger logger, EvccClient evcc) {
        this.context = context.getApplicationContext();
        this.logger = logger;
        this.evcc = evcc;
        permission = new AutoRecoveryController(new AutoRecoveryController.RecoveryHost() {
            @Override public void log(String message) { RecoveryController.this.logger.log(message); }

            @Override public long currentTime() { return SystemClock.uptimeMillis(); }

            @Override public void postDelayed(Runnable action, long delayMillis) { handler.postDelayed(action, delayMillis); }

            @Override public String currentError() {
                if (released) return "无障碍自动恢复已停止";
                // EVCC is only needed while the permission is still missing.
                return isPermissionGranted() || RecoveryController.this.evcc.isConnected()
                        ? null : "EVCC 尚未就绪，无法配置无障碍自动恢复";
            }

            @Override public boolean isPermissionGranted() {
                return AccessibilityStatus.hasSecureSettingsPermission(RecoveryController.this.context);
            }

            @Override public void requestPermission(Consumer<String> callback) { grantOverEvcc(callback); }
        });
        restorer = new AccessibilityRestorer.RecoveryHost() {
            @Override public boolean isReady() {
                return !released && AccessibilityStatus.hasSecureSettingsPermission(RecoveryController.this.context);
            }

            /** While the screen is off nothing is restored and nothing is reported. */
            @Override public boolean isSuspended() { return !AccessibilityStatus.isScreenOn(RecoveryController.this.context); }

            @Override public String readSetting() {
                return Settings.Secure.getString(RecoveryController.this.context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            }

            @Override public boolean acceptsSetting(String value) {
                try {
                    return Settings.Secure.putString(RecoveryController.this.context.getContentResolver(),
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value == null ? "" : value);
                } catch (SecurityException denied) {
                    return false;
                }
            }

            @Override public boolean isAccepted() { return AccessibilityServiceNames.containsService(readSetting()); }

            @Override public void runDelayed(Runnable action) { handler.postDelayed(action, RESTORE_DELAY_MS); }
        };
        connector = new BarrierFreeConnector(new BarrierFreeConnector.Host() {
            @Override public void onStatus(String status) { RecoveryController.this.logger.log(status); }
            @Override public long now() { return SystemClock.uptimeMillis(); }
            @Override public void postDelayed(Runnable task, long delayMs) { handler.postDelayed(task, delayMs); }
            @Override public String currentError() { return released ? "无障碍自动恢复已停止" : null; }
            @Override public boolean isConnected() { return KeepAliveAccessibilityService.isConnected(); }
            @Override public boolean isEnabledInSystem() { return restorer.isAccepted(); }
            @Override public void requestResult(Consumer<String> callback) { postCheck(callback); }
        });
    }

    /** Makes sure the recovery permission is in place; the feature controller calls it when EVCC is ready. */
    void start() {
        handler.post(() -> permission.start(error -> {}));
    }

    /** Reconnects the accessibility service when needed and reports once to callback. */
    void postCheck(Consumer<String> callback) {
        handler.post(() -> {
            if (released) {
                ConsumerHelper.acceptValue(callback, "无障碍自动恢复已停止");
                return;
            }
            permission.start(error -> {
                if (error != null) ConsumerHelper.acceptValue(callback, error);
                else AccessibilityRestorer.checkAndRestore(restorer, callback);
            });
        });
    }

    /** The knob service's check: the listener hears once the service is connected again, or why not. */
    void setListener(Consumer<String> listener) {
        handler.post(() -> connector.start(listener));
    }

    void release() {
        released = true;
        handler.post(permission::stop);
        worker.shutdownNow();
    }

    /**
     * Runs pm grant as EVCC's root shell on the worker, only when licensed (as AdbGuardian's route
     * for the same grant); the result comes back on the main looper.
     */
    private void grantOverEvcc(Consumer<String> callback) {
        if (!LicenseManager.isLicensed(context)) {
            ConsumerHelper.acceptValue(callback, "等待吉+授权恢复");
            return;
        }
        String command = "pm grant " + context.getPackageName() + " android.permission.WRITE_SECURE_SETTINGS";
        try {
            worker.execute(() -> {
                String error;
                try (EvccClient.EvccSession session = evcc.openShellSession("recovery")) {
                    EvccShellResult result = session.executeShellAndWait(command, false, () -> {
                        if (released) throw new IllegalStateException("无障碍自动恢复已停止");
                    }, null);
                    error = "OK".equals(result.status) && result.exitCode == 0 ? null
                            : "EVCC 未能授予吉+无障碍自动恢复权限：" + EvccClient.shellErrorMessage(result.status);
                } catch (Exception failure) {
                    error = evcc.errorMessage(failure);
                }
                String outcome = error;
                handler.post(() -> ConsumerHelper.acceptValue(callback, outcome));
            });
        } catch (RuntimeException rejected) {
            ConsumerHelper.acceptValue(callback, "无障碍自动恢复已停止");
        }
    }
}
