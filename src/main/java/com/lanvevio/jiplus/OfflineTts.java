/*
 * Speaks text through the platform TextToSpeech engine, which is created on the first speak and
 * torn down after inactivity. One timeoutTask calls shutdownEngine in three cases: 15 seconds
 * after creation if init never completes, 60 seconds after speech starts, and 15 seconds after
 * stop or after UtteranceCallback reports that an utterance ended. Text that arrives before the
 * engine is ready waits in pendingText and is spoken from onInit. generation is bumped on each
 * shutdown, so an onInit from a discarded engine is ignored.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

/** Owns Android's offline speech engine for local spoken replies. */
final class OfflineTts implements AutoCloseable {
    /**
     * Also the idle delay that resetTimeout uses after speech ends or stops.
     */
    private static final long INIT_TIMEOUT_MS = 15000;
    private static final long SPEAK_WATCHDOG_MS = 60000;

    private final Context context;
    private final CompanionMemory settings;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The same task serves as init timeout, speech watchdog and idle shutdown. Each scheduling
     * first removes the previous one.
     */
    private final Runnable timeoutTask = this::shutdownEngine;
    private TextToSpeech tts;
    private String pendingText = "";
    private boolean ready;
    private boolean closed;
    /**
     * Set after a failed init or voice selection. From then on speak returns early for the life of
     * this instance, since neither release nor close clears it.
     */
    private boolean unavailable;
    private long generation;

    OfflineTts(Context context, CompanionMemory settings) {
        this.context = context.getApplicationContext();
        this.settings = settings;
    }

    /**
     * While the engine is still initialising, the newest text replaces any earlier pending text
     * and is the only one spoken when init finishes.
     */
    void speak(String text) {
        if (closed || unavailable || !settings.isSpeak()
                || !new DeviceRepository(context).isVoiceAnnounce()
                || text == null || text.isEmpty()) return;
        stop();
        pendingText = CompanionMemory.truncate(text, 1200);
        if (tts == null) {
            // Tags this engine's init callback so it is ignored if shutdownEngine runs before it
            // fires.
            final long initializingGeneration = generation;
            tts = new TextToSpeech(context, status -> onInit(initializingGeneration, status));
            mainHandler.postDelayed(timeoutTask, INIT_TIMEOUT_MS);
        } else if (ready) {
            speakPending();
        }
    }

    void stop() {
        pendingText = "";
        if (tts != null) tts.stop();
        mainHandler.removeCallbacks(timeoutTask);
        // The 15-second idle shutdown is restarted only when an engine exists.
        if (tts != null) resetTimeout();
    }

    /**
     * Unlike close, the next speak can still build a new engine.
     */
    void release() { shutdownEngine(); }

    @Override public void close() {
        closed = true;
        shutdownEngine();
    }

    private void onInit(long engineGeneration, int status) {
        // Drops callbacks after close and any from an engine that was already shut down.
        if (closed || engineGeneration != generation) return;
        if (status != TextToSpeech.SUCCESS) { showUnavailable(); return; }
        tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
        if (!selectChineseVoice()) { showUnavailable(); return; }
        ready = true;
        tts.setOnUtteranceProgressListener(new UtteranceCallback(this));
        speakPending();
    }

    private void speakPending() {
        mainHandler.removeCallbacks(timeoutTask);
        String text = pendingText;
        pendingText = "";
        if (tts == null || text.isEmpty()) { resetTimeout(); return; }
        // QUEUE_FLUSH replaces anything still playing. The utterance id carries the current
        // generation.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), "eva-" + generation);
        mainHandler.postDelayed(timeoutTask, SPEAK_WATCHDOG_MS);
    }

    /** Falls back to the strongest installed local Chinese voice if the chosen one disappeared. */
    private boolean selectChineseVoice() {
        // Takes the first offline zh voice whose name equals the saved setting. Otherwise it keeps
        // the offline zh voice with the highest quality. For example, with qualities 300 and 400
        // and no name match, the 400 voice is chosen. Voices that need the network are never
        // picked.
        try {
            Set<Voice> voices = tts.getVoices();
            if (voices == null) return false;
            Voice selected = null;
            for (Voice voice : voices) {
                if (voice.getLocale().getLanguage().equals("zh")) {
                    if (!voice.isNetworkConnectionRequired() && voice.getName().equals(settings.getVoice())) {
                        selected = voice;
                        break;
                    }
                    if (!voice.isNetworkConnectionRequired()
                            && (selected == null || voice.getQuality() > selected.getQuality())) {
                        selected = voice;
                    }
                }
            }
            return selected != null && tts.setVoice(selected) == TextToSpeech.SUCCESS;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Called from the main thread via UtteranceCallback and from stop. It replaces whichever
     * timeout was pending with the idle one.
     */
    void resetTimeout() {
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.postDelayed(timeoutTask, INIT_TIMEOUT_MS);
    }

    private void showUnavailable() {
        // Marks the engine unavailable before shutting down, so later speak calls return early
        // instead of recreating it.
        unavailable = true;
        shutdownEngine();
        Toast.makeText(context, "本车暂未提供可用的离线中文朗读，可阅读文字回答。", Toast.LENGTH_LONG).show();
    }

    private void shutdownEngine() {
        // The generation bump voids pending init callbacks. Clearing tts and ready makes the next
        // speak create a fresh engine.
        generation++;
        pendingText = "";
        mainHandler.removeCallbacks(timeoutTask);
        TextToSpeech current = tts;
        tts = null;
        ready = false;
        if (current != null) { current.stop(); current.shutdown(); }
    }
}
