package com.lanvevio.jiplus;

import android.util.Log;

/**
 * Where a rule result listener's failures go when the listener does nothing more with them: the
 * log, with the listener's class, the rule id and the status.
 */
final class EventSink {
    private EventSink() {}

    static void report(EvccClient.RuleResultListener listener, String ruleId, String status) {
        Log.w("JiPlusRule", (listener == null ? "?" : listener.getClass().getSimpleName())
                + " rule=" + ruleId + " status=" + status);
    }
}
