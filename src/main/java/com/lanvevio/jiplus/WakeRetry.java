package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 唤醒后复查监听服务是否已经起来；没有起来时按退避再次拉起。熄屏或断电时清零重试计数，
 * 下一次唤醒重新开始。
 */
final class WakeRetry {
    private static final String TAG = "StartXKeepAlive";
    /** One check per entry: 3 s, 10 s and 30 s after the wake, then it gives up until reset. */
    static final long[] DELAYS_MS = {3_000L, 10_000L, 30_000L};
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int attempts;
    private static Runnable pending;

    private WakeRetry() { }

    /** Schedules the next check, unless one is already waiting or the retries are used up. */
    static synchronized void schedule(Context context, String reason) {
        if (context == null || pending != null || attempts >= DELAYS_MS.length) return;
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        Runnable check = new Runnable() {
            @Override public void run() { onCheck(app, reason, this); }
        };
        pending = check;
        handler.postDelayed(check, DELAYS_MS[attempts]);
    }

    private static void onCheck(Context app, String reason, Runnable self) {
        synchronized (WakeRetry.class) {
            if (pending != self) return;
            pending = null;
            // A running service ends the retries and frees the count for the next wake.
            if (KnobService.isServiceReady()) {
                attempts = 0;
                return;
            }
            attempts++;
        }
        Log.i(TAG, "service not ready after wake, retry " + attempts + " reason=" + reason);
        EventRecorder.onRequest(app, (reason == null ? "wake" : reason) + "_retry");
        schedule(app, reason);
    }

    /** Clears the count and drops a waiting check. */
    static synchronized void reset() {
        attempts = 0;
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
    }

    static synchronized int attempts() {
        return attempts;
    }
}
