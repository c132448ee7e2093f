/*
 * Keeps a temporary quiet-volume request alive through an AutomationSession. startWith sends a
 * "state" query; if the reply reports quiet_version 1 or higher it sends "quiet_acquire" and
 * starts a main-thread poll. The poll re-sends the request every RETRY_INTERVAL while the
 * condition check passes, and closes once it fails or TIMEOUT passes. Any error text is sent to
 * the sink and closes the session, and close runs the pending action at most once.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * 暂时小声会话：确认对方支持后定期重新申请，
 * 条件不再满足或超时后自动关闭。
 */
final class Timer implements AutoCloseable {
    /**
     * All times are milliseconds against elapsedRealtime; TIMEOUT is 300000 ms, five minutes.
     */
    private static final long POLL_INTERVAL = 250L;
    private static final long RETRY_INTERVAL = 3000L;
    private static final long TIMEOUT = 300000L;

    private final BooleanSupplier condition;
    private final Consumer<String> sink;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AutomationSession channel;

    private Runnable pendingAction;
    private boolean closed;
    private long lastRequestTime;
    private long startTime;

    /**
     * Example: started at 0, the acquire at 0 is followed by ticks every 250 ms and a re-send at
     * the first tick at or after 3000 ms.
     */
    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            if (!BoolUtils.evaluate(condition) || SystemClock.elapsedRealtime() - startTime >= TIMEOUT) {
                close();
                return;
            }
            if (SystemClock.elapsedRealtime() - lastRequestTime >= RETRY_INTERVAL) {
                requestQuietAcquire();
            }
            handler.postDelayed(this, POLL_INTERVAL);
        }
    };

    Timer(Context context, BooleanSupplier condition, Consumer<String> sink) {
        this.condition = condition;
        this.sink = sink;
        this.channel = new AutomationSession(
                context,
                () -> isActiveAndReady(condition),
                this::onBundleReceived);
    }

    /** 会话是否尚未关闭。*/
    boolean isOpen() {
        return !closed;
    }

    /** 开始会话，不附带后续任务。*/
    void start() {
        startWith(null);
    }

    /** 开始会话；action 在首次申请成功或会话关闭时执行一次。 */
    void startWith(Runnable action) {
        pendingAction = action;
        startTime = SystemClock.elapsedRealtime();
        lastRequestTime = startTime;
        Timer self = this;
        channel.send("state", null, (b, v) -> self.onStateReceived(b, v));
    }

    private void onStateReceived(Bundle response, String key) {
        if (closed) return;
        if (key != null) {
            ConsumerHelper.acceptValue(sink, key);
            close();
            return;
        }
        // Bundle.getInt returns 0 for a missing key, so a reply without quiet_version is treated
        // as unsupported.
        if (response.getInt("quiet_version") >= 1) {
            requestQuietAcquire();
            handler.post(poller);
            return;
        }
        ConsumerHelper.acceptValue(sink, "请更新吉听后使用暂时小声");
        close();
    }

    private void requestQuietAcquire() {
        lastRequestTime = SystemClock.elapsedRealtime();
        Timer self = this;
        channel.send("quiet_acquire", null, (b, v) -> self.onQuietAcquired(b, v));
    }

    private void onQuietAcquired(Bundle response, String key) {
        if (closed) return;
        if (key != null) {
            ConsumerHelper.acceptValue(sink, key);
            close();
            return;
        }
        // Later successful re-sends find pendingAction already cleared, so the action runs only
        // after the first one.
        runPending();
    }

    /** 关闭会话，并执行尚未执行的任务。*/
    @Override
    public void close() {
        if (closed) return;
        // Setting the flag before clearing callbacks makes late replies and re-entrant close calls
        // return early.
        closed = true;
        handler.removeCallbacksAndMessages(null);
        channel.close();
        runPending();
    }

    private boolean isActiveAndReady(BooleanSupplier condition) {
        return !closed && BoolUtils.evaluate(condition);
    }

    private void onBundleReceived(Bundle response) {
        if (!response.containsKey("version") || response.getBoolean("bluetooth")) {
            close();
        }
    }

    private void runPending() {
        Runnable task = pendingAction;
        // Cleared before running so a task that triggers close cannot run itself twice.
        pendingAction = null;
        if (task != null) {
            task.run();
        }
    }
}
