/*
 * Sends one utterance at a time to a direct engine, chosen by two fixed package names, or
 * otherwise to the callback's fallback. pendingText holds the text of the direct utterance in
 * flight, and a finish that does not match it is handled as the system engine's result. Each speak
 * cancels first, so a new request ends the previous one.
 */
package com.lanvevio.jiplus;

import java.io.IOException;

final class TtsDirectSpeaker {
    interface SpeechCallback {
        boolean tryDirectSpeak(String id, String text) throws Exception;

        void speakFallback(String id, String text);

        void onStopped();

        void onDirectFailed(String id, Exception exception);

        void onDirectFinished(String id);

        void speakBySystem(String id);

        void onSystemFinished(String id);

        void onIdle();
    }

    private final SpeechCallback listener;
    private String pendingText;

    TtsDirectSpeaker(SpeechCallback listener) {
        this.listener = listener;
    }

    static boolean isDirectSpeechPackage(String packageName) {
        return "com.ecarx.xcttsengine".equals(packageName)
                || "com.aispeech.lyra.adapter".equals(packageName);
    }

    boolean isPending(String id) {
        return id != null && id.equals(pendingText);
    }

    /**
     * onStopped fires only when something was pending, onIdle every time.
     */
    void cancel() {
        boolean wasPending = pendingText != null;
        pendingText = null;
        if (wasPending) {
            listener.onStopped();
        }
        listener.onIdle();
    }

    void speak(String id, String text, String directEngine) {
        cancel();
        if (!isDirectSpeechPackage(directEngine)) {
            listener.speakFallback(id, text);
            return;
        }

        pendingText = text;
        try {
            if (!listener.tryDirectSpeak(id, text)) {
                throw new IOException("TTS direct speech rejected");
            }
        } catch (Exception e) {
            // If pending state was cleared during tryDirectSpeak, the failure is dropped;
            // otherwise it is reported as stopped, failed and finished.
            if (!isPending(text)) {
                return;
            }
            cancel();
            listener.onDirectFailed(text, e);
            listener.onDirectFinished(text);
        }
    }

    void onSpeechFinished(String id, boolean success) {
        if (isPending(id)) {
            pendingText = null;
            if (!success) {
                listener.onStopped();
                listener.onDirectFailed(id, new IOException("TTS direct speech failed/stopped"));
            }
            listener.onDirectFinished(id);
            return;
        }
        // A failure that is not pending is retried through speakBySystem rather than reported.
        if (success) {
            listener.onSystemFinished(id);
        } else {
            listener.speakBySystem(id);
        }
    }
}
