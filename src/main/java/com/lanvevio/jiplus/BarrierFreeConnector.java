/*
 * Runs at most one recovery attempt at a time through the Host callbacks and hands its outcome to
 * every caller that asked while it ran. start either answers at once (stopped, already connected,
 * known error, cooldown) or opens an attempt: it stamps a new generation, schedules a 10 s
 * timeout, then polls every 200 ms or first asks the host for a fallback result. Each delayed task
 * carries the generation it was scheduled for, and finish bumps the generation, so late polls,
 * fallback replies and timeouts do nothing. A null result means success; any string is an error
 * message.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.function.Consumer;

/** 在约十秒内尝试恢复无障碍连接，并把结果回调给所有等待者。 */
final class BarrierFreeConnector {
    /**
     * Everything the connector needs from its owner; requestResult answers null to continue
     * polling or an error string to end the attempt.
     */
    interface Host {
        void onStatus(String status);
        long now();
        void postDelayed(Runnable task, long delayMs);
        String currentError();
        boolean isConnected();
        boolean isEnabledInSystem();
        void requestResult(Consumer<String> callback);
    }

    private final Host host;
    private final ArrayList<Consumer<String>> pendingCallbacks = new ArrayList<>();
    private boolean active;
    private boolean stopped;
    private boolean usedFallback;
    /**
     * Incremented when an attempt starts and again when it finishes, so a value captured by a
     * scheduled task matches only while that same attempt is running.
     */
    private long generation;
    private long timeoutAt;
    /**
     * Cooldown end, set 30 s after each start and cleared only by a successful finish, so a failed
     * or timed-out attempt blocks new ones until then.
     */
    private long retryNotBefore;
    /**
     * Polling switches to the fallback 1.5 s into an attempt if still unconnected, at most once
     * per attempt because of usedFallback.
     */
    private long fallbackAt;

    BarrierFreeConnector(Host host) {
        this.host = host;
    }

    /**
     * Nothing clears stopped, so every later start answers with the stopped message.
     */
    void stop() {
        stopped = true;
        if (active) finish("无障碍恢复已停止");
    }

    void start(Consumer<String> callback) {
        if (stopped) {
            ConsumerHelper.acceptValue(callback, "无障碍恢复已停止");
            return;
        }
        if (host.isConnected()) {
            ConsumerHelper.acceptValue(callback, null);
            return;
        }
        String error = host.currentError();
        if (error != null) {
            ConsumerHelper.acceptValue(callback, error);
            return;
        }
        // Join the running attempt instead of opening a second one; this waiter gets the same
        // result.
        if (active) {
            pendingCallbacks.add(callback);
            return;
        }
        // 冷却期内不再触发恢复。
        if (host.now() < retryNotBefore) {
            ConsumerHelper.acceptValue(callback, "无障碍尚未连接，请稍后重试，或到吉+设置检查无障碍");
            return;
        }
        pendingCallbacks.add(callback);
        active = true;
        // Example: now = 100000 gives timeout at 110000, cooldown until 130000 and fallback at
        // 101500.
        long currentGeneration = ++generation;
        timeoutAt = host.now() + 10_000;
        retryNotBefore = host.now() + 30_000;
        fallbackAt = host.now() + 1_500;
        usedFallback = false;
        host.onStatus("正在恢复吉+无障碍连接");
        host.postDelayed(() -> onTimeout(currentGeneration), 10_000);
        // When the system reports the service disabled, polling is skipped and the fallback is
        // requested right away.
        if (host.isEnabledInSystem()) poll(currentGeneration);
        else startFallback(currentGeneration);
    }

    private void poll(long sourceGeneration) {
        if (!active || generation != sourceGeneration || stopped) return;
        String error = host.currentError();
        if (error != null) {
            finish(error);
            return;
        }
        if (host.isConnected()) {
            finish(null);
            return;
        }
        if (!usedFallback && host.now() >= fallbackAt) {
            startFallback(sourceGeneration);
            return;
        }
        if (host.now() >= timeoutAt) {
            finish(host.isEnabledInSystem()
                    ? "吉+无障碍已开启但系统未连接，请在系统无障碍设置中关闭后重新开启"
                    : "吉+无障碍未恢复，请到吉+设置检查无障碍和自动恢复状态");
            return;
        }
        host.postDelayed(() -> poll(sourceGeneration), 200L);
    }

    private void startFallback(long sourceGeneration) {
        // Set before the request so that a later poll cannot start a second fallback while this
        // one is pending.
        usedFallback = true;
        host.requestResult(result -> onFallbackResult(sourceGeneration, result));
    }

    private void onFallbackResult(long sourceGeneration, String fallbackError) {
        // stop has already finished the attempt and bumped the generation, so this check also
        // covers the stopped case.
        if (!active || generation != sourceGeneration) return;
        if (fallbackError != null) finish(fallbackError);
        else poll(sourceGeneration);
    }

    private void onTimeout(long timeoutGeneration) {
        if (active && generation == timeoutGeneration) finish("无障碍恢复超时，请到吉+设置检查无障碍");
    }

    /**
     * Waiters are copied and cleared before they are notified, so a callback that calls start
     * again joins a fresh list and is not handed this result.
     */
    private void finish(String error) {
        active = false;
        generation++;
        if (error == null) retryNotBefore = 0;
        ArrayList<Consumer<String>> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        host.onStatus(error == null ? "吉+无障碍连接已确认" : error);
        for (Consumer<String> callback : callbacks) {
            ConsumerHelper.acceptValue(callback, error);
        }
    }
}
