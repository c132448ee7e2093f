/*
 * Runs a delayed action in three steps: schedule posts a task through the Host, the task asks the
 * Host for confirmation when the delay ends, and a positive answer commits. Every cancel or
 * schedule increments generation, and each step also checks that Host.currentVersion still equals
 * the value captured at scheduling, so stale tasks and callbacks do nothing.
 */
package com.lanvevio.jiplus;

/** Delayed action with generation-based cancellation and a confirmation step before committing. */
final class DelayedAction {
    interface Host {
        void postDelayed(Runnable runnable, long delayMs);

        boolean canRun();

        void removeCallback(Runnable runnable);

        void commit();

        void requestConfirm(BooleanCallback callback);

        long currentVersion();
    }

    interface BooleanCallback {
        void onResult(boolean value);
    }

    private final Host host;

    private long generation;

    private Runnable pendingTask;

    DelayedAction(Host host) {
        this.host = host;
    }

    void cancel() {
        generation++;
        Runnable task = pendingTask;
        if (task != null) {
            host.removeCallback(task);
        }
        pendingTask = null;
    }

    void schedule(boolean requireConfirm, boolean confirmed, long delayMs) {
        scheduleInternal(requireConfirm, confirmed, true, delayMs);
    }

    void scheduleInternal(boolean requireConfirm, boolean confirmed, boolean retryAfter,
            long delayMs) {
        cancel();
        // Schedules only when confirmation is required, not yet given, retry is allowed and the
        // host can run; in every other case the cancel above has already dropped any pending task.
        if (!requireConfirm || confirmed || !retryAfter || !host.canRun()) {
            return;
        }
        long waitingGeneration = generation;
        long waitingVersion = host.currentVersion();
        pendingTask = () -> onDelayElapsed(waitingGeneration, waitingVersion);
        // The delay is clamped to 1 to 60 seconds: 500 becomes 1000 and 90000 becomes 60000.
        host.postDelayed(pendingTask, Math.max(1_000, Math.min(60_000, delayMs)));
    }

    private void onDelayElapsed(long waitingGeneration, long waitingVersion) {
        pendingTask = null;
        if (waitingGeneration == generation && waitingVersion == host.currentVersion()
                && host.canRun()) {
            host.requestConfirm(
                    valid -> onConfirmed(waitingGeneration, waitingVersion, valid));
        }
    }

    private void onConfirmed(long waitingGeneration, long waitingVersion, boolean valid) {
        if (waitingGeneration == generation && waitingVersion == host.currentVersion()
                && valid && host.canRun()) {
            // Bumping the generation before committing makes any later callback for the same wait
            // fail the generation check, so one wait commits at most once.
            generation++;
            host.commit();
        }
    }
}
