/*
 * Applies a playback level in percent to a MediaPlayer: VolumeMath turns the percent into a base
 * player volume and an extra gain, and when the extra gain is non-zero a LoudnessEnhancer is
 * attached to the player's audio session. At most one enhancer is held; each applyGain releases
 * the previous one first, and releaseEnhancer must also be called when playback ends. A false
 * result means the boost could not be applied, while the base volume has still been set.
 */
package com.lanvevio.jiplus;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;

final class LoudnessController {
    private LoudnessEnhancer enhancer;

    boolean applyGain(MediaPlayer player, int percent) {
        releaseEnhancer();
        float base = VolumeMath.normalizedVolume(percent);
        player.setVolume(base, base);
        // The extra gain is passed to setTargetGain, which takes millibels; zero needs no effect
        // at all.
        int extraMillibels = VolumeMath.overdriveSteps(percent);
        if (extraMillibels == 0) {
            return true;
        }

        int sessionId;
        try {
            sessionId = player.getAudioSessionId();
            // A player without a real audio session cannot carry an effect, so only the base
            // volume applies.
            if (sessionId == AudioManager.AUDIO_SESSION_ID_GENERATE) {
                return false;
            }
            enhancer = new LoudnessEnhancer(sessionId);
            enhancer.setTargetGain(extraMillibels);
            int status = enhancer.setEnabled(true);
            // Both the returned status and getEnabled are checked, because the effect must
            // actually be running for the boost to take effect.
            if (status != AudioEffect.SUCCESS || !enhancer.getEnabled()) {
                releaseEnhancer();
                return false;
            }
            return true;
        } catch (RuntimeException ignored) {
            releaseEnhancer();
            return false;
        }
    }

    void releaseEnhancer() {
        // The field is cleared before releasing so that a failure leaves no stale reference;
        // disabling and releasing are each guarded so release still runs if disabling throws.
        LoudnessEnhancer current = enhancer;
        enhancer = null;
        if (current == null) {
            return;
        }
        try {
            current.setEnabled(false);
        } catch (RuntimeException ignored) {
        }
        try {
            current.release();
        } catch (RuntimeException ignored) {
        }
    }
}
