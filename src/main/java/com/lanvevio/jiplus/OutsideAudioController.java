/*
 * Passes each call straight to a single PlaybackController built in the constructor, which
 * receives the Logger through a method reference. The only logic here is listenerFor, which turns
 * a PlaybackCallback into the controller's TalkListener. The stop methods select different
 * controller stops: everything except cabin, cabin only, current talk only, all but one kept key,
 * or one route.
 */
package com.lanvevio.jiplus;

import android.content.Context;

/**
 * The feature controller's handle on outside audio, cabin audio and live talk. It runs everything
 * through one PlaybackController and turns its talk results into PlaybackCallback calls.
 */
final class OutsideAudioController {
    /**
     * Receives the controller's log lines; the constructor passes it in as logger::log.
     */
    interface Logger {
        void log(String message);
    }

    /**
     * Implementers must supply only onDone and onError. listenerFor maps onReady, onDone and
     * onError, so onStopped is never called from this class.
     */
    interface PlaybackCallback {
        /** Playback or talk has started. */
        default void onStarted() {}
        /**
         * Also runs through the default onStopped, so one implementation can handle both finishing
         * and stopping.
         */
        void onDone();
        /** A trial or request was stopped before it finished. */
        default void onStopped() { onDone(); }
        void onError(String message);
    }

    private final PlaybackController controller;

    OutsideAudioController(Context context, Logger logger) {
        controller = new PlaybackController(context, logger::log);
    }

    void play(String id, String phoneText) {
        controller.playFileWithSettings(id, phoneText);
    }

    void playCabin(String id, String phoneText) {
        controller.playFileVolume(id, phoneText);
    }

    void talk(String id, String action, String phoneText, PlaybackCallback callback) {
        controller.startTalkWithCallback(id, action, phoneText, listenerFor(callback));
    }

    void playSource(String id, AudioFunctions.ChannelSetting setting, PlaybackCallback callback) {
        controller.previewCabin(id, setting, listenerFor(callback));
    }

    void playClip(String id, AudioRouteManager.AudioRoute route, PlaybackCallback callback) {
        controller.previewOutside(id, route, listenerFor(callback));
    }

    void playSourceClip(AudioFunctions.ChannelSetting setting, AudioRouteManager.AudioRoute route,
            PlaybackCallback callback) {
        controller.previewTalk(setting, route, listenerFor(callback));
    }

    void startTalk(String id, String action, String phoneText) {
        controller.startTalkFlow(id, action, phoneText);
    }

    /** Stops outside audio and talk; cabin playback keeps running. */
    void stopOutside() {
        controller.stopAll();
    }

    void stopCabin() {
        controller.stopCabin();
    }

    void stopSpeech() {
        controller.stopIfTalkingNow();
    }

    /**
     * Calls the same controller method as stopOtherSpeech, differing only in the boolean passed.
     */
    void stopOthers(String keep) {
        controller.stopOthers(keep, false);
    }

    void stopOtherSpeech(String keep) {
        controller.stopOthers(keep, true);
    }

    void stopFor(String key) {
        controller.stopIfRoute(key);
    }

    void stopThen(PlaybackCallback callback) {
        controller.stopWithCallback(listenerFor(callback));
    }

    String status() {
        return controller.currentStatus();
    }

    void release() {
        controller.shutdown();
    }

    private static PlaybackController.TalkListener listenerFor(PlaybackCallback callback) {
        // A null callback gives a null listener, so the controller is handed null when the caller
        // wants no notifications.
        if (callback == null) return null;
        return new PlaybackController.TalkListener() {
            @Override public void onReady() { callback.onStarted(); }
            @Override public void onDone() { callback.onDone(); }
            @Override public void onError(String message) { callback.onError(message); }
        };
    }
}
