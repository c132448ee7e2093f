/*
 * Moves live talk engine events onto the controller's worker thread and drops each one unless its
 * generation is still current. An error stops everything and reports through the talk listener;
 * the start event marks the microphone as in use and signals readiness.
 */
package com.lanvevio.jiplus;

class TalkSessionCallback implements LiveTalkEngine.LiveTalkListener {
    @Override
    public void onError(String message) {
        owner.controller.workHandler.post(() -> notifyError(generation, callback, message));
    }

    @Override
    public void onStarted() {
        owner.controller.workHandler.post(() -> notifyReady(generation, callback));
    }

    final TalkStartCallback owner;
    final int generation;
    final PlaybackController.TalkListener callback;

    TalkSessionCallback(TalkStartCallback owner, int generation, PlaybackController.TalkListener callback) {
        this.owner = owner; this.generation = generation; this.callback = callback;
    }

    private void notifyError(int gen, PlaybackController.TalkListener cb, String message) {
        // A stale generation means a newer request or a stop already replaced this session, so its
        // late events are ignored.
        if (owner.controller.generation == gen) {
            owner.controller.failAndReport(cb, message);
        }
    }

    private void notifyReady(int gen, PlaybackController.TalkListener cb) {
        if (owner.controller.generation == gen) {
            owner.controller.setStatus("正在车外喊话 · 麦克风使用中", true);
            owner.controller.notifyReady(cb);
        }
    }
}
