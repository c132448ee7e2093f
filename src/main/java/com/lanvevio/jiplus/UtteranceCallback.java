package com.lanvevio.jiplus;

import android.speech.tts.UtteranceProgressListener;

/** Restarts the idle timeout on the main thread when an utterance ends. */
class UtteranceCallback extends UtteranceProgressListener {
    final OfflineTts owner;

    UtteranceCallback(OfflineTts owner) { this.owner = owner; }
    @Override public void onStart(String id) { }
    /**
     * Listener events may arrive off the main thread, so the timeout is rearmed through the main
     * handler.
     */
    @Override public void onDone(String id) { owner.mainHandler.post(owner::resetTimeout); }
    @Override public void onError(String id) { owner.mainHandler.post(owner::resetTimeout); }
}
