/*
 * Synthesizes short procedural sound effects and plays them through AudioTrack while holding
 * transient audio focus. play requests focus if it is not already held and maps the mode to a
 * category through PuzzleGameState.categoryOf. It then builds 22050 Hz mono 16-bit samples with
 * synthesizeTone and loads them into a static track. Focus is kept across plays until stopPlayback
 * releases the track and abandons it. Losing focus stops playback and then runs the caller's
 * callback.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Random;

final class TonePlayer {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioTrack audioTrack;
    /**
     * Remembers granted focus so repeated plays do not request it again.
     */
    private boolean hasAudioFocus;

    TonePlayer(Context context, final Runnable onFocusLost) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Android's focus-loss codes are negative, so any loss, whether permanent or
                // transient, stops the sound.
                if (focusChange < 0) {
                    stopPlayback();
                    onFocusLost.run();
                }
            }
        };
    }

    /**
     * Returns false without sound when focus is refused, the track fails to initialize or only
     * part of the buffer is written. Any previous track is released first.
     */
    boolean play(int mode, int pitchAngle, boolean loop) {
        if (!hasAudioFocus && audioManager != null) {
            hasAudioFocus = audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        if (!hasAudioFocus) {
            return false;
        }
        releaseTrack();
        try {
            int category = PuzzleGameState.categoryOf(mode);
            short[] samples = synthesizeTone(category, pitchAngle);
            // The buffer is samples.length * 2 bytes because each 16-bit sample takes two bytes;
            // MODE_STATIC requires the whole clip to be written before play.
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    22050,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    samples.length * 2,
                    AudioTrack.MODE_STATIC
            );
            if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                stopPlayback();
                return false;
            }
            // A short write would play a truncated clip, so it is treated as failure and focus is
            // dropped.
            if (audioTrack.write(samples, 0, samples.length) != samples.length) {
                stopPlayback();
                return false;
            }
            if (loop) {
                // A loop count of -1 repeats the clip until the track is stopped.
                audioTrack.setLoopPoints(0, samples.length, -1);
            }
            audioTrack.play();
            return true;
        } catch (RuntimeException e) {
            stopPlayback();
            return false;
        }
    }

    void stopPlayback() {
        releaseTrack();
        if (hasAudioFocus && audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        hasAudioFocus = false;
    }

    private void releaseTrack() {
        if (audioTrack == null) {
            return;
        }
        // stop may throw on a track in a bad state; release still runs so the native resources are
        // freed.
        try {
            audioTrack.stop();
        } catch (RuntimeException e) {
            // The track may already have stopped.
        }
        audioTrack.release();
        audioTrack = null;
    }

    /**
     * Builds a deterministic clip for a category, with pitch only affecting categories 2, 4 and 7.
     * Each branch mixes sine partials, white noise and smoothed noise under a decaying envelope,
     * then the result is windowed and clipped.
     */
    static short[] synthesizeTone(int category, int pitch) {
        int sampleRate = 22050;
        // Lengths at 22050 Hz: 44100 is 2 s, 55125 is 2.5 s, 39690 is 1.8 s, 11025 is 0.5 s.
        // Category 7 is 3308 (about 0.15 s) below pitch 50, else 12128. Category 4 is 4410 (0.2 s)
        // below pitch 40, else 19845 (0.9 s). Every other category, 0 included, is 15435 (0.7 s).
        int length = category == 2 ? 44100
                : (category == 1 ? 55125
                : (category == 6 ? 39690
                : (category == 7 ? (pitch < 50 ? 3308 : 12128)
                : (category == 4 && pitch < 40 ? 4410
                : (category == 3 ? 11025
                : (category == 5 ? 6615
                : (category == 4 ? 19845 : 15435)))))));
        short[] samples = new short[length];
        // Fixed seeds make every call with the same arguments return identical samples.
        Random random = new Random(34136L);
        Random textureRandom = new Random(90210L);
        // Pitch is clamped to 0..100 and scaled to 0..1; for example, 150 becomes 1.0. Only
        // category 2 uses this value.
        double normalizedPitch = Math.max(0, Math.min(100, pitch)) / 100d;
        double previousNoise = 0d;
        for (int i = 0; i < samples.length; i++) {
            double time = i / (double) sampleRate;
            double noise = random.nextDouble() * 2d - 1d;
            // A one-pole low-pass of the white noise; each sample keeps 97% of the previous value,
            // so it changes slowly.
            previousNoise = previousNoise * 0.97d + noise * 0.03d;
            double value;
            if (category == 0) {
                double envelope = Math.exp(-time * 14d);
                double base = 2d * Math.PI * time;
                value = envelope * (
                        0.55d * Math.sin(base * 540d)
                                + 0.25d * Math.sin(base * 873d)
                                + noise * 0.12d
                );
            } else if (category == 1) {
                double base = 2d * Math.PI * time;
                double valveDuration = 0.48d;
                double valveEnvelope = time < valveDuration
                        ? Math.sin(Math.PI * time / valveDuration)
                        : 0d;
                // The valve noise rises and falls as a half-sine over the first 0.48 s, while its
                // sine term's multiplier climbs from 280 to 1680.
                double pressureSweep = 280d + 1_400d * (time / valveDuration);
                double valveFlow = valveEnvelope * (
                        0.42d * previousNoise
                                + 0.28d * noise
                                + 0.22d * Math.sin(base * pressureSweep)
                ) * 0.95d;

                double latchStart = 0.46d;
                double latchTransient = 0d;
                // A ringing transient from 0.46 s to 1.05 s, decaying with rate 11.
                if (time >= latchStart && time < 1.05d) {
                    double latchTime = time - latchStart;
                    double ring = Math.exp(-latchTime * 11d);
                    latchTransient = ring * (
                            noise * 0.55d
                                    + 0.82d * Math.sin(base * 48d)
                                    + 0.34d * Math.sin(base * 76d)
                    );
                }

                double crackle = 0d;
                double crackleStart = 0.52d;
                double crackleEnd = 2.2d;
                // Random crackles start at about a 9% chance per sample after 0.52 s, with both
                // chance and size decaying, and stop at 2.2 s.
                double crackleProbability = 0.09d * Math.exp(-0.85d * (time - crackleStart));
                if (time > crackleStart && time < crackleEnd && textureRandom.nextDouble() < crackleProbability) {
                    crackle = (textureRandom.nextDouble() * 2d - 1d) * 0.62d * Math.exp(-0.7d * (time - crackleStart));
                }

                double trailingValve = 0d;
                // After 0.5 s a slowly fading filtered-noise tail and a 42 Hz hum continue to the
                // end of the 2.5 s clip.
                if (time > 0.5d) {
                    double elapsed = time - 0.5d;
                    trailingValve = Math.exp(-1.15d * elapsed) * previousNoise * 0.62d
                            + Math.sin(base * 42d) * Math.exp(-1.6d * elapsed) * 0.22d;
                }
                value = valveFlow + latchTransient + crackle + trailingValve;
            } else if (category == 6) {
                double base = 2d * Math.PI * time;
                double body = 0.48d * Math.sin(base * 210d)
                        + 0.22d * Math.sin(base * 420d)
                        + 0.18d * noise;
                value = Math.exp(-time * 9d) * body;
                // The noise tail fades in over 0.125 s (tail * 8 reaches 1) starting at 0.06 s.
                if (time > 0.06d) {
                    double tail = time - 0.06d;
                    value += (0.55d * noise + 0.85d * previousNoise) * Math.exp(-1.35d * tail) * Math.min(1d, tail * 8d);
                }
                if (time > 0.08d && textureRandom.nextDouble() < 0.12d * Math.exp(-0.9d * (time - 0.08d))) {
                    value += (textureRandom.nextDouble() * 2d - 1d) * 0.4d * Math.exp(-1.1d * (time - 0.08d));
                }
            } else if (category == 2) {
                // 低频呼吸包络 + 滤波噪声
                double envelope = 0.65d + 0.2d * Math.sin(Math.PI * time);
                // The mix moves from raw noise at pitch 0 to amplified smoothed noise at pitch
                // 100, under a slow 0.65 to 0.85 swell.
                value = envelope * ((1d - normalizedPitch) * noise * 0.22d
                        + normalizedPitch * previousNoise * 2.1d);
            } else if (category == 3) {
                double base = 2d * Math.PI * time;
                double body = 0.42d * noise
                        + 0.55d * Math.sin(base * 92d)
                        + 0.18d * Math.sin(base * 210d);
                value = Math.exp(-time * 18d) * body;
                if (time < 0.08d) {
                    value += 0.35d * noise * Math.exp(-time * 40d);
                }
            } else if (category == 4) {
                // Three pitch bands: below 40, a short high burst; 40 to 79, a two-partial tone;
                // 80 and above, a slowly decaying three-partial chord.
                if (pitch < 40) {
                    value = Math.exp(-time * 48d) * (0.38d * Math.sin(2d * Math.PI * time * 1_860d) + 0.22d * noise);
                } else if (pitch < 80) {
                    double base = 2d * Math.PI * time;
                    value = Math.exp(-time * 12d) * (
                            0.42d * Math.sin(base * 880d)
                                    + 0.28d * Math.sin(base * 1_320d)
                                    + 0.1d * noise
                    );
                } else {
                    double base = 2d * Math.PI * time;
                    value = Math.exp(-time * 3.2d) * (
                            0.38d * Math.sin(base * 392d)
                                    + 0.28d * Math.sin(base * 494d)
                                    + 0.22d * Math.sin(base * 588d)
                    );
                }
            } else if (category == 7) {
                if (pitch < 50) {
                    double base = 2d * Math.PI * time;
                    value = Math.exp(-time * 55d) * (0.48d * noise + 0.22d * Math.sin(base * 3_100d)
                            + 0.12d * Math.sin(base * 180d));
                } else {
                    double base = 2d * Math.PI * time;
                    double sputter = 0d;
                    // Sputters appear at most 15% of the time after 0.04 s, with a chance that
                    // decays as exp(-4t).
                    if (time > 0.04d && textureRandom.nextDouble() < 0.15d * Math.exp(-4d * time)) {
                        sputter = 0.35d * (textureRandom.nextDouble() * 2d - 1d);
                    }
                    value = Math.exp(-8d * time) * (0.5d * noise
                            + 0.7d * Math.sin(base * 62d)
                            + 0.28d * Math.sin(base * 38d)) + sputter;
                }
            } else {
                double base = 2d * Math.PI * time;
                value = Math.exp(-time * 28d) * (
                        0.5d * noise + 0.35d * Math.sin(base * (980d - time * 1_400d))
                );
            }
            // Linear fade-in over 220 samples and fade-out over max(8, length/40) samples avoid
            // clicks. For 15435 samples the fade-out spans about 386 samples, and sample 110 gets
            // a window of 0.5.
            double window = Math.min(1d, Math.min(i / 220d, (samples.length - 1 - i) / Math.max(8d, samples.length / 40d)));
            // Clipping to ±0.9 before scaling by 22000 keeps samples within ±19800, inside the
            // short range.
            samples[i] = (short) (Math.max(-0.9d, Math.min(0.9d, value * window)) * 22_000d);
        }
        return samples;
    }
}
