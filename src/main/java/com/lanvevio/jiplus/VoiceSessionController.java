/*
 * Runs voice sessions one at a time: each started session gets a new token, later requests wait in
 * a FIFO queue, and a scheduler-posted timeout cancels a session still active after 20 seconds. A
 * session that ends by completion is reported through onSessionDone; one that is cancelled, times
 * out or is replaced also gets onSessionReset first. The listening flag tracks whether continuous
 * listening is held, so stopListening is called once when it is released.
 */
package com.lanvevio.jiplus;

import java.util.ArrayDeque;

final class VoiceSessionController {
    static final long TIMEOUT_MS = 20_000L;
    interface Scheduler { void postDelayed(Runnable task, long delayMs); void cancelCallback(Runnable task); }
    interface SessionCallbacks {
        boolean isAvailable();
        void startListening(String displayText, String token);
        void stopListening();
        void onSessionReset();
        void onSessionDone(String token);
    }
    private static final class PendingRequest {
        final String text; final boolean continuous;
        PendingRequest(String text, boolean continuous) { this.text = text; this.continuous = continuous; }
    }
    private final Scheduler scheduler; private final SessionCallbacks callbacks;
    private final ArrayDeque<PendingRequest> pendingRequests = new ArrayDeque<PendingRequest>();
    private boolean listening; private long sessionCounter; private String currentSessionId; private Runnable timeoutTask;
    VoiceSessionController(Scheduler scheduler, SessionCallbacks callbacks) { this.scheduler = scheduler; this.callbacks = callbacks; }
    boolean isActiveSession(String token) { return token != null && token.equals(currentSessionId); }
    void requestSession(String displayText, boolean continuous) {
        if (currentSessionId == null) startSession(displayText, continuous);
        else pendingRequests.addLast(new PendingRequest(displayText, continuous));
    }
    void onSessionComplete(String token) {
        // Stale or unknown tokens are ignored. The token is cleared before onSessionDone, so
        // isActiveSession already returns false for it inside that callback.
        if (token == null || !token.equals(currentSessionId)) return;
        currentSessionId = null; cancelTimeout(); callbacks.onSessionDone(token); releaseListening();
        PendingRequest next = pendingRequests.pollFirst();
        // A queued continuous request fails to start when callbacks report listening unavailable;
        // the loop then moves on to the next queued request until one starts or the queue is
        // empty.
        while (next != null) { startSession(next.text, next.continuous); next = currentSessionId == null ? pendingRequests.pollFirst() : null; }
    }
    /**
     * Drops queued requests and preempts any current session, which is reset and reported done by
     * startSession.
     */
    void replaceAndStart(String text, boolean continuous) { pendingRequests.clear(); startSession(text, continuous); }
    void cancelSession() {
        pendingRequests.clear(); String token = currentSessionId; boolean had = token != null;
        currentSessionId = null; cancelTimeout(); if (had) { callbacks.onSessionReset(); callbacks.onSessionDone(token); }
        releaseListening();
    }
    private void startSession(String text, boolean continuous) {
        String previous = currentSessionId; boolean shouldResetPrevious = previous != null; currentSessionId = null; cancelTimeout();
        if (shouldResetPrevious) { callbacks.onSessionReset(); callbacks.onSessionDone(previous); }
        if (!continuous) releaseListening();
        // A continuous session needs listening; if it is unavailable no session starts and
        // currentSessionId stays null.
        if (continuous && !listening) { if (!callbacks.isAvailable()) { callbacks.stopListening(); return; } listening = true; }
        final String token = "startx-voice-" + (++sessionCounter); currentSessionId = token;
        // The timeout checks its own token, so a timeout left over from an earlier session cannot
        // cancel a newer one.
        timeoutTask = new Runnable() { @Override public void run() { if (token.equals(currentSessionId)) cancelSession(); } };
        scheduler.postDelayed(timeoutTask, TIMEOUT_MS);
        callbacks.startListening(text, token);
    }
    private void cancelTimeout() { if (timeoutTask != null) scheduler.cancelCallback(timeoutTask); timeoutTask = null; }
    private void releaseListening() { if (!listening) return; listening = false; callbacks.stopListening(); }
}
