/*
 * Watches the playback state of one external player session and fires the configured rules when
 * that state changes. A caller drives refresh() repeatedly: it opens a session when none exists
 * and the retry delay has passed, then asks for state at most once every five seconds, with one
 * request in flight at a time. Replies and pushed updates both go through handleState, which fires
 * only on a real transition within the same state session and applies a per-rule cooldown. Errors
 * close the session and postpone the next attempt for ten seconds.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PlaybackSessionController {
    private final Context context;
    private final Handler handler;
    private final DeviceStatePoller.Callback callback;
    private final List<AutomationStore.Rule> items = new ArrayList<>();
    /**
     * Per-rule time of the last firing, on the elapsed-realtime clock; entries survive setItems
     * for rules that remain.
     */
    private final Map<String, Long> lastNotifiedAt = new HashMap<>();
    /**
     * -1 means no known previous state, so the next valid state only sets a baseline.
     */
    private int lastState = -1;
    private String lastSessionId = "";
    /**
     * Earliest elapsed time at which refresh may open a new session.
     */
    private long retryAt;
    private long lastStartAt;
    private boolean awaitingState;
    private AutomationSession session;
    private boolean destroyed;
    PlaybackSessionController(Context context, Handler handler, DeviceStatePoller.Callback callback) {
        this.context = context;
        this.handler = handler;
        this.callback = callback;
    }

    void destroy() {
        destroyed = true;
        closeSession();
        items.clear();
    }

    void setItems(List<AutomationStore.Rule> cycleItems) {
        closeSession();
        items.clear();
        items.addAll(cycleItems);
        // Drops cooldown records of rules no longer present, so a rule that returns starts fresh.
        lastNotifiedAt.keySet().retainAll(collectIds());
    }

    void refresh() {
        if (destroyed) return;
        if (items.isEmpty() || !callback.isConnected()) {
            if (session != null) closeSession();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        AutomationSession active = session;
        // A new session is requested immediately. An existing one is polled only when no reply is
        // pending and five seconds have passed since the last request.
        if (active == null && now >= retryAt) {
            session = new AutomationSession(context, this::isReady, this::handleState);
        } else if (active == null || awaitingState || now - lastStartAt < 5000L) return;
        requestState();
    }


    private void requestState() {
        awaitingState = true;
        lastStartAt = SystemClock.elapsedRealtime();
        AutomationSession request = session;
        request.send("state", null, (state, error) -> onSessionResult(request, state, error));
    }

    private void onSessionResult(AutomationSession request, Bundle state, String error) {
        // Ignores replies from a session that has since been closed or replaced.
        if (session != request) return;
        awaitingState = false;
        if (error != null) {
            broadcastStatus(error);
            return;
        }
        handleState(state);
    }

    private boolean isReady() { return !destroyed && callback.isConnected(); }

    private void handleState(Bundle state) {
        if (destroyed || session == null || !callback.isConnected()) return;
        // Without "version" the payload counts as a disconnect message and is broadcast like an
        // error.
        if (!state.containsKey("version")) {
            broadcastStatus(state.getString("message", "吉听连接中断"));
            return;
        }
        int value = JiListenPlaybackState.readPlaybackState(state);
        if (value < 0 || value >= JiListenPlaybackState.STATE_LABELS.length) {
            lastState = -1;
            for (AutomationStore.Rule item : items) {
                callback.sendStatus(item.ruleId, state.getString("message", "等待吉听可用"));
            }
            return;
        }
        String sessionId = state.getString("state_session", "");
        // Treats a different state_session as a fresh start, so a state seen only across sessions
        // does not count as a transition.
        int previous = sessionId.equals(lastSessionId) ? lastState : -1;
        lastState = value;
        lastSessionId = sessionId;
        // Fires nothing on the first observation, on a repeated state, or when the payload flags
        // automation_change.
        if (previous < 0 || previous == value || state.getBoolean("automation_change")) {
            for (AutomationStore.Rule item : items) {
                callback.sendStatus(item.ruleId, "等待吉听状态变化");
            }
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Iterates over a copy and rechecks the connection and session each time, so a callback
        // that clears the rules or closes the session stops further firing.
        for (AutomationStore.Rule item : new ArrayList<>(items)) {
            if (!callback.isConnected() || session == null) return;
            // Rule values are compared as decimal strings, e.g. state 2 matches a rule value of
            // "2".
            if (!item.value.equals(String.valueOf(value))) continue;
            Long last = lastNotifiedAt.get(item.ruleId);
            // Example: with a cooldown of 3000 ms, a match 2000 ms after the last firing is
            // skipped, while one 3500 ms later fires.
            if (last != null && now - last < item.cooldownMs) continue;
            lastNotifiedAt.put(item.ruleId, now);
            callback.sendStatus(item.ruleId, "吉听：" + JiListenPlaybackState.STATE_LABELS[value]);
            callback.onDeviceReset(item.ruleId);
        }
    }
    void closeSession() {
        lastState = -1;
        lastSessionId = "";
        awaitingState = false;
        if (session != null) session.close();
        session = null;
        // Reconnect no sooner than one second after an ordinary close.
        retryAt = SystemClock.elapsedRealtime() + 1000L;
    }

    private void broadcastStatus(String message) {
        closeSession();
        // Overrides the one-second delay set by closeSession, so after an error the next attempt
        // waits ten seconds.
        retryAt = SystemClock.elapsedRealtime() + 10000L;
        for (AutomationStore.Rule item : items) callback.sendStatus(item.ruleId, message);
    }

    private Set<String> collectIds() {
        Set<String> ids = new HashSet<>();
        for (AutomationStore.Rule item : items) ids.add(item.ruleId);
        return ids;
    }
}
