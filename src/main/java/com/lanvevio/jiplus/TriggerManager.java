/*
 * Keeps at most one live task per key and ends it when it is stopped, replaced, no longer valid or
 * not started in time. trigger checks the repeat mode and the caller's validity test, then either
 * refuses or stops the active task before registering a new one. Each task schedules a one-second
 * check that reschedules itself and re-tests validity through the injected Scheduler. A 15-second
 * timeout stops the task unless tryStart was called first. Stopping runs the stop actions,
 * releases the task, then reports a reason to onStop.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class TriggerManager {
    interface Scheduler {
        void postDelayed(Runnable action, long delayMs);
        void post(Runnable action);
    }

    static final String IGNORE = "ignore";
    static final String RESTART = "restart";

    private final Scheduler scheduler;
    private final Map<String, TriggerTask> tasks = new HashMap<>();

    TriggerManager(Scheduler scheduler) { this.scheduler = scheduler; }

    static boolean isValidRepeatMode(String mode) {
        return IGNORE.equals(mode) || RESTART.equals(mode);
    }

    static String describeRestartMode(String mode) {
        return RESTART.equals(mode) ? "停止本次，从头运行" : "继续本次，忽略新触发";
    }

    boolean isRunning(String key) {
        TriggerTask task = tasks.get(key);
        return task != null && task.isActive();
    }

    /**
     * Returns null when refused: the validity test fails, or a task is active and the mode is
     * ignore. With restart, the old task's onStop gets the restart reason before the new task
     * takes the key.
     */
    TriggerTask trigger(String key, String repeatMode, Callbacks.BoolSupplier stillValid, Callbacks.StringConsumer onStop) {
        if (!isValidRepeatMode(repeatMode)) throw new IllegalArgumentException("重复触发方式无效");
        if (!stillValid.getAsBoolean()) return null;
        TriggerTask existing = tasks.get(key);
        if (existing != null && existing.isActive()) {
            if (IGNORE.equals(repeatMode)) return null;
            existing.stop("已停止：再次触发，从头运行");
        }
        TriggerTask task = new TriggerTask(key, stillValid, onStop);
        tasks.put(key, task);
        task.scheduleAfter(task.checkTick, 1_000);
        task.scheduleAfter(task.timeoutTick, 15_000);
        return task;
    }

    void cancelAll() {
        // A copy is needed because stop removes each task from the map during the loop.
        for (TriggerTask task : new ArrayList<>(tasks.values())) task.stop("已停止：服务已结束");
    }

    boolean stop(String key) {
        TriggerTask task = tasks.get(key);
        if (task == null) return false;
        task.stop("已停止：用户停止本次执行");
        return true;
    }

    final class TriggerTask {
        final String key;
        final Callbacks.BoolSupplier stillValid;
        final ArrayList<Runnable> scheduled = new ArrayList<>();
        final ArrayList<Runnable> whenDone = new ArrayList<>();
        final ArrayList<Runnable> stopActions = new ArrayList<>();
        final Runnable timeoutTick;
        final Runnable checkTick;
        Callbacks.StringConsumer onStop;
        boolean started;
        boolean cancelled;

        TriggerTask(String key, Callbacks.BoolSupplier stillValid, Callbacks.StringConsumer onStop) {
            timeoutTick = this::onTimeout;
            checkTick = this::tick;
            this.key = key;
            this.stillValid = stillValid;
            this.onStop = onStop;
        }

        boolean isActive() {
            // A task that was cancelled or replaced under its key is inactive. A failed validity
            // test stops the task as a side effect, so calling isActive can fire onStop.
            if (cancelled || tasks.get(key) != this) return false;
            if (!stillValid.getAsBoolean()) {
                stop("已停止：配置、设备或运行状态已改变");
                return false;
            }
            return true;
        }

        /**
         * Every pending wrapper is posted once more; each then finds the task inactive and does
         * nothing. Completion callbacks run next, and stop actions are dropped.
         */
        void release() {
            if (cancelled) return;
            cancelled = true;
            if (tasks.get(key) == this) tasks.remove(key);
            for (Runnable callback : scheduled) scheduler.post(callback);
            scheduled.clear();
            for (Runnable callback : new ArrayList<>(whenDone)) callback.run();
            whenDone.clear();
            stopActions.clear();
        }

        /**
         * Callbacks registered after release run at once.
         */
        void onDone(Runnable callback) {
            if (cancelled) callback.run();
            else whenDone.add(callback);
        }

        void onStop(Runnable callback) {
            if (cancelled) return;
            stopActions.add(callback);
        }

        void scheduleAfter(Runnable event, long delayMs) {
            if (!isActive()) return;
            // The holder lets the wrapper refer to itself, so it can remove itself from scheduled
            // when it fires.
            Runnable[] holder = new Runnable[1];
            holder[0] = () -> onScheduledRun(holder, event);
            scheduled.add(holder[0]);
            scheduler.postDelayed(holder[0], delayMs);
        }

        boolean tryStart() {
            if (!isActive() || started) return false;
            started = true;
            return true;
        }

        void stop(String reason) {
            if (cancelled) return;
            // Stop actions run before release, while the task still owns its key; onStop is called
            // last.
            for (Runnable callback : new ArrayList<>(stopActions)) callback.run();
            stopActions.clear();
            release();
            onStop.accept(reason);
        }

        private void scheduleCheck() {
            if (isActive()) scheduleAfter(checkTick, 1_000);
        }

        private void tick() { scheduleCheck(); }
        private void onScheduledRun(Runnable[] holder, Runnable event) {
            scheduled.remove(holder[0]);
            if (isActive()) event.run();
        }
        /**
         * A task that has not started within 15 seconds ends with the timeout reason.
         */
        private void onTimeout() { if (!started) stop("已停止：运行检查超时，请重试"); }

        void removeCompletion(Runnable callback) { whenDone.remove(callback); }
    }
}
