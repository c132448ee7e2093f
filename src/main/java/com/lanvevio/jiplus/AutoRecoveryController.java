/*
 * Runs at most one asynchronous permission-recovery session at a time through a RecoveryHost, and
 * answers every caller who joins it with the same result: null for success, a message otherwise. A
 * session asks the host for the permission and arms a 10-second timeout. After a null reply it
 * polls currentError and isPermissionGranted every 200 ms until one settles or the timeout fires.
 * The generation counter tags each session's delayed tasks, so those from an ended session do
 * nothing. stop is permanent.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.function.Consumer;

final class AutoRecoveryController {
    interface RecoveryHost {
        void log(String message);

        long currentTime();

        void postDelayed(Runnable action, long delayMillis);

        String currentError();

        boolean isPermissionGranted();

        void requestPermission(Consumer<String> callback);
    }

    private static final long TIMEOUT_MILLIS = 10000;
    private static final long TIMEOUT_POLL_MILLIS = 200;
    private static final long FAILURE_COOLDOWN_MILLIS = 30000;

    private final RecoveryHost host;
    /**
     * Callers waiting on the running session; finish drains and answers them all.
     */
    private final ArrayList<Consumer<String>> pendingCallbacks = new ArrayList<>();
    private boolean running;
    private boolean stopped;
    /**
     * Bumped when a session starts and again when it finishes. Example: a session runs as 1,
     * finish makes it 2, so that session's late timeout carrying 1 is ignored, and the next
     * session runs as 3.
     */
    private long generation;
    /**
     * Set at session start to now plus 30 s and cleared only on success. Example: start at t=0,
     * timeout failure at t=10000; a start at t=15000 is refused, one at t=30000 proceeds.
     */
    private long deadline;

    AutoRecoveryController(RecoveryHost host) {
        this.host = host;
    }

    /**
     * The checks run in this order, so a caller arriving during a session while an error or a
     * grant is already visible gets an immediate answer instead of being queued.
     */
    void start(Consumer<String> callback) {
        if (this.stopped) {
            finishSingle(callback, "无障碍自动恢复已停止");
            return;
        }
        String currentError = this.host.currentError();
        if (currentError != null) {
            finishSingle(callback, currentError);
            return;
        }
        if (this.host.isPermissionGranted()) {
            finishSingle(callback, null);
            return;
        }
        if (this.running) {
            this.pendingCallbacks.add(callback);
            return;
        }
        if (this.host.currentTime() < this.deadline) {
            finishSingle(callback, "无障碍自动恢复配置尚未完成，请稍后重试或到吉+设置检查");
            return;
        }
        this.pendingCallbacks.add(callback);
        // running and generation are set before requestPermission because the host may answer
        // synchronously, and onResult drops any reply that does not match them.
        this.running = true;
        final long sessionGeneration = this.generation + 1;
        this.generation = sessionGeneration;
        this.deadline = this.host.currentTime() + FAILURE_COOLDOWN_MILLIS;
        this.host.log("正在通过 EVCC 配置吉+无障碍自动恢复权限");
        this.host.postDelayed(() -> onTimeout(sessionGeneration), TIMEOUT_MILLIS);
        this.host.requestPermission(error -> onResult(sessionGeneration, error));
    }

    private void onResult(long sessionGeneration, String error) {
        if (!this.running || this.generation != sessionGeneration || this.stopped) {
            return;
        }
        if (error != null) {
            finish(error);
            return;
        }
        // A null reply does not end the session; polling must observe the grant or an error.
        poll(sessionGeneration);
    }

    void stop() {
        this.stopped = true;
        if (this.running) {
            finish("无障碍自动恢复已停止");
        }
    }

    private void onTimeout(long sessionGeneration) {
        if (!this.running || this.generation != sessionGeneration) {
            return;
        }
        String error = this.host.currentError();
        // At timeout, an already granted permission still counts as success.
        if (error == null && !this.host.isPermissionGranted()) {
            error = "无障碍自动恢复配置超时，请检查 EVCC 授权后重试";
        }
        finish(error);
    }

    private void poll(long sessionGeneration) {
        if (!this.running || this.generation != sessionGeneration || this.stopped) {
            return;
        }
        String error = this.host.currentError();
        if (error != null) {
            finish(error);
            return;
        }
        if (this.host.isPermissionGranted()) {
            finish(null);
            return;
        }
        this.host.postDelayed(() -> retry(sessionGeneration), TIMEOUT_POLL_MILLIS);
    }

    private void retry(long sessionGeneration) {
        poll(sessionGeneration);
    }

    private void finish(String error) {
        this.running = false;
        this.generation++;
        if (error == null) {
            this.deadline = 0;
        }
        // Callbacks are copied and the list cleared before any is run, so a callback that calls
        // start again queues into a fresh session rather than this loop.
        ArrayList<Consumer<String>> callbacks = new ArrayList<>(this.pendingCallbacks);
        this.pendingCallbacks.clear();
        this.host.log(error == null ? "吉+无障碍自动恢复权限已确认" : error);
        for (Consumer<String> callback : callbacks) {
            ConsumerHelper.acceptValue(callback, error);
        }
    }

    /**
     * Answers one caller without logging or touching session state.
     */
    private void finishSingle(Consumer<String> callback, String error) {
        ConsumerHelper.acceptValue(callback, error);
    }
}
