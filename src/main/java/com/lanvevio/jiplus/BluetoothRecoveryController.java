/*
 * Turns Bluetooth off and back on through a polled state machine, and decides when repeated errors
 * should trigger that. recoveryState is 0 when idle, 1 while waiting for OFF, 2 while OFF before
 * re-enabling, and 3 while waiting for ON. requestRecovery starts the cycle, and pollRecovery
 * advances it every 250 ms via pollTask. finishRecovery is the single exit, which resets the state
 * and notifies the host. All timing and side effects go through BluetoothHost, so the clock and
 * the adapter can be replaced.
 */
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothAdapter;

/** Manual Bluetooth enable/disable recovery: a state machine with injectable host effects. */
final class BluetoothRecoveryController {
    interface BluetoothHost {
        boolean hasPermission(boolean checkAutoBluetooth);

        int getBluetoothState();

        void disableBluetooth();

        boolean requestDisable();

        boolean enableBluetooth();

        void postDelayed(Runnable callback, long delayMillis);

        void cancelCallback(Runnable callback);

        long currentTimeMillis();

        void notifyResult(boolean success, String message);
    }

    static final int STATE_ON = BluetoothAdapter.STATE_ON;
    static final int STATE_OFF = BluetoothAdapter.STATE_OFF;
    static final int STATE_TURNING_ON = BluetoothAdapter.STATE_TURNING_ON;
    static final int STATE_TURNING_OFF = BluetoothAdapter.STATE_TURNING_OFF;

    private static final long RECOVERY_TIMEOUT_MILLIS = 15_000L;
    private static final long RE_ENABLE_DELAY_MILLIS = 1_500L;
    private static final long COOLDOWN_MILLIS = 60L * 1_000L;
    private static final long LONG_RECOVERY_COOLDOWN_MILLIS = 10L * 60L * 1_000L;
    private static final long SESSION_WINDOW_MILLIS = 2L * 60L * 1_000L;

    private final BluetoothHost host;
    /**
     * Phase marker 0 to 3; each phase has its own deadline, and phase 3 gets a fresh 15 s
     * deadline.
     */
    private int recoveryState;
    private long deadline;
    private long retryTime;
    private boolean longCooldown;
    /**
     * -1 means no attempt yet, so the first request skips the cooldown.
     */
    private long lastAttemptTime = -1L;
    private int failureCount;
    private int attemptCount;
    private long lastFailureTime = -1L;
    private String statusMessage = "尚未重启蓝牙";

    BluetoothRecoveryController(BluetoothHost host) {
        this.host = host;
    }

    String requestRecovery(boolean checkAutoBluetooth) {
        if (isRecovering()) {
            return "蓝牙正在恢复，请稍候";
        }
        if (!host.hasPermission(checkAutoBluetooth)) {
            return "当前不能恢复：请确认亮屏、外设已开启及蓝牙扫描权限";
        }
        if (host.getBluetoothState() != STATE_ON) {
            return "蓝牙未开启或正在切换，请先在车机设置中打开蓝牙";
        }
        // Automatic recoveries wait 10 minutes between attempts, manual ones 60 s.
        long cooldown = checkAutoBluetooth ? LONG_RECOVERY_COOLDOWN_MILLIS : COOLDOWN_MILLIS;
        if (lastAttemptTime >= 0L && host.currentTimeMillis() - lastAttemptTime < cooldown) {
            return "蓝牙恢复冷却中，请稍后重试";
        }
        // The attempt time is stamped before disabling, so even an attempt that fails at once
        // starts the cooldown.
        lastAttemptTime = host.currentTimeMillis();
        longCooldown = checkAutoBluetooth;
        recoveryState = 1;
        deadline = host.currentTimeMillis() + RECOVERY_TIMEOUT_MILLIS;
        statusMessage = "正在关闭蓝牙，等待系统确认";
        resetCounters();
        try {
            host.disableBluetooth();
            // A false return or a RuntimeException ends the attempt immediately, and the resulting
            // failure message is returned.
            if (!host.requestDisable()) {
                finishRecovery(false, "系统拒绝关闭蓝牙，请在车机设置中手动关闭再打开");
                return statusMessage;
            }
        } catch (RuntimeException e) {
            finishRecovery(false, "无法关闭蓝牙，请在车机设置中手动关闭再打开");
            return statusMessage;
        }
        host.postDelayed(pollTask, 250L);
        return statusMessage;
    }

    boolean isRecovering() {
        return recoveryState != 0;
    }

    String getStatusMessage() {
        return statusMessage;
    }

    /**
     * When idle, only a pending poll is cancelled and no result is reported.
     */
    void abortRecovery(String message) {
        resetCounters();
        if (isRecovering()) {
            finishRecovery(false, message);
        } else {
            host.cancelCallback(pollTask);
        }
    }

    /**
     * Decide whether to retry after an error; three consecutive errors with code 2 or 3 start a recovery.
     *
     * @param errorCode the error code
     * @return the delay in ms before the next attempt, or -1 to stop retrying.
     */
    long computeRetryDelay(int errorCode) {
        if (isRecovering()) {
            return -1L;
        }
        // Failures more than 2 minutes apart start a new session with zeroed counters.
        long now = host.currentTimeMillis();
        if (lastFailureTime < 0L || now - lastFailureTime > SESSION_WINDOW_MILLIS) {
            resetCounters();
        }
        lastFailureTime = now;
        attemptCount++;
        boolean bluetoothFailure = errorCode == 2 || errorCode == 3;
        // Only consecutive codes 2 or 3 count; any other code resets the streak. Example: codes 2,
        // 2, 2 return 20000, 20000, then start recovery and return -1.
        failureCount = bluetoothFailure ? failureCount + 1 : 0;
        if (failureCount >= 3) {
            if (host.hasPermission(true)) {
                requestRecovery(true);
            }
            return -1L;
        }
        // A session allows at most three attempts; for example, codes 5, 2, 2 return -1 on the
        // third call even though the streak is only 2.
        if (errorCode == 4 || attemptCount >= 3) {
            return -1L;
        }
        return errorCode == 6 ? 60_000L : 20_000L;
    }

    /** Clear the failure counters. */
    void resetCounters() {
        failureCount = 0;
        attemptCount = 0;
        lastFailureTime = -1L;
    }

    /** The poll task driving the off -> on recovery state machine. */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            pollRecovery();
        }
    };

    private void pollRecovery() {
        if (!isRecovering()) {
            return;
        }
        // Permission is rechecked on every tick with the same flag the attempt started with.
        if (!host.hasPermission(longCooldown)) {
            abortRecovery("恢复已取消：休眠、外设暂停或权限变化");
            return;
        }
        long now = host.currentTimeMillis();
        int state = host.getBluetoothState();
        // The deadline is checked before any transition, so a late OFF or ON still ends in a
        // timeout failure.
        if (now >= deadline) {
            finishRecovery(false, "蓝牙切换超时，请在车机设置中检查蓝牙开关");
            return;
        }
        if (recoveryState == 1 && state == STATE_OFF) {
            recoveryState = 2;
            retryTime = now + RE_ENABLE_DELAY_MILLIS;
            statusMessage = "蓝牙已关闭，准备重新打开";
        } else if (recoveryState == 2) {
            // Bluetooth leaving OFF during the 1.5 s pause means something else switched it, so
            // the attempt stops.
            if (state != STATE_OFF) {
                abortRecovery("蓝牙被外部切换，已停止本次恢复");
                return;
            }
            if (now >= retryTime) {
                recoveryState = 3;
                deadline = now + RECOVERY_TIMEOUT_MILLIS;
                statusMessage = "正在打开蓝牙，等待系统确认";
                try {
                    if (!host.enableBluetooth()) {
                        finishRecovery(false, "系统拒绝打开蓝牙，请在车机设置中打开");
                        return;
                    }
                } catch (RuntimeException e) {
                    finishRecovery(false, "无法打开蓝牙，请在车机设置中打开");
                    return;
                }
            }
        } else if (recoveryState == 3) {
            if (state == STATE_ON) {
                finishRecovery(true, "蓝牙已重新开启，请按旋钮确认响应");
                return;
            }
            // Intermediate states such as TURNING_ON keep polling until ON or the deadline.
            if (state == STATE_TURNING_OFF) {
                abortRecovery("蓝牙正在被关闭，已停止本次恢复");
                return;
            }
        }
        // Every branch that does not return reschedules, including phase 1 while the adapter is
        // still on.
        host.postDelayed(pollTask, 250L);
    }

    /**
     * The state is set to idle before notifying, so a host callback sees isRecovering() as false.
     */
    private void finishRecovery(boolean success, String message) {
        recoveryState = 0;
        host.cancelCallback(pollTask);
        statusMessage = message;
        host.notifyResult(success, message);
    }
}
