/*
 * Plays one short sound file at a time through MediaPlayer, reporting status text through a
 * settable callback and failures through per-call consumers. Every stopPlayback bumps a generation
 * counter, so late focus and prepare callbacks from an earlier request see a stale token and do
 * nothing. Completion, error and timeout callbacks compare player instances instead. Preview
 * playback requests transient ducking audio focus, while driving playback takes no focus but
 * refuses to play while the audio mode is not normal. A static reference to the active instance
 * lets a new play, or stopAll, stop whichever instance is sounding.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.function.Consumer;

final class SoundEffectPlayer {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when an instance creates a player, and cleared only by that same instance's
     * stopPlayback.
     */
    private static SoundEffectPlayer current;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private long generation;
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private Consumer<String> statusCallback;

    SoundEffectPlayer(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void playInternal(File file, int volumePercent, boolean driving, Runnable onDone,
                              Consumer<String> onError) {
        // This instance's own player and focus are released first, which also bumps the generation
        // before the token is captured below.
        stop();
        if (driving && isAudioInUse()) {
            report(onError, "通话或语音正在使用音频，本次不播放驾驶模式音效");
            return;
        }
        var oldPlayer = SoundEffectPlayer.current;
        // Stopping the other active instance keeps at most one sound playing across instances.
        if (oldPlayer != null) oldPlayer.stopPlayback("已切换到另一段音效");

        if (file == null) {
            report(onError, "音效文件不在本机，请重新下载");
            return;
        }
        // Callbacks carrying this token stay valid until the next stopPlayback increments
        // generation.
        final long requestToken = generation;
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            if (!driving) {
                // 试听时申请可让其他音频降低音量的短暂焦点；驾驶模式播放不申请焦点。
                focusListener = focusChange -> onFocusChange(requestToken, focusChange);
                final int focusResult;
                // On API 26 and later, focus is requested through an AudioFocusRequest; older
                // versions use the stream-based call, and stopPlayback abandons focus the matching
                // way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Startup.initialize();
                    focusRequest = FocusRequestBuilder.create(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(attributes)
                            .setOnAudioFocusChangeListener(focusListener, handler)
                            .build();
                    focusResult = audioManager.requestAudioFocus(focusRequest);
                } else {
                    focusResult = audioManager.requestAudioFocus(
                            focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                }
                // Refused focus is thrown into the catch below, which releases everything and
                // reports this message.
                if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    throw new Exception("当前音频忙，请稍后试听");
                }
            }
            mediaPlayer = new MediaPlayer();
            SoundEffectPlayer.current = this;
            mediaPlayer.setAudioAttributes(attributes);
            // setVolume is a no-op until mediaPlayer exists, so this call must come after the
            // player is created.
            setVolume(volumePercent);
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setOnPreparedListener(player -> onPrepared(requestToken, driving, onError, player));
            mediaPlayer.setOnCompletionListener(player -> onCompletion(onDone, player));
            mediaPlayer.setOnErrorListener((player, what, extra) -> onError(onError, player, what, extra));
            report("正在准备播放…");
            mediaPlayer.prepareAsync();
            final MediaPlayer preparing = mediaPlayer;
            // 超时后停止，防止异常文件长时间占用播放器。
            handler.postDelayed(() -> onTimeout(preparing, onError), 32_000);
        } catch (Exception error) {
            stopPlayback("播放失败");
            report(onError, error.getMessage() == null ? "音效播放失败" : error.getMessage());
        }
    }

    private void report(String message) {
        if (statusCallback != null) ConsumerHelper.acceptValue(statusCallback, message);
    }

    private void stopPlayback(String status) {
        generation++;
        // Clearing every callback on the handler cancels the pending timeout of the request being
        // stopped.
        handler.removeCallbacksAndMessages(null);
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (SoundEffectPlayer.current == this) SoundEffectPlayer.current = null;
        if (player != null) try {
            player.release();
        } catch (Exception ignored) {
        }
        AudioFocusRequest request = focusRequest;
        AudioManager.OnAudioFocusChangeListener listener = focusListener;
        focusRequest = null;
        focusListener = null;
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null)
                audioManager.abandonAudioFocusRequest(request);
            else if (listener != null) audioManager.abandonAudioFocus(listener);
        }
        // Status is reported only if a player existed, so stopping while idle stays silent.
        if (player != null) report(status);
    }

    static void stopAll() {
        Runnable stop = () -> {
            var player = SoundEffectPlayer.current;
            if (player != null) player.stop();
        };
        // The stop always runs on the main thread: immediately when already there, otherwise
        // posted.
        if (Looper.myLooper() == Looper.getMainLooper()) stop.run();
        else mainHandler.post(stop);
    }

    private void onFocusChange(long requestToken, int focusChange) {
        // All loss codes are negative, including the duck-only loss, so any loss of focus stops a
        // preview.
        if (focusChange < 0 && requestToken == generation)
            stopPlayback("播放已被其他音频打断");
    }

    private void onPrepared(long requestToken, boolean driving, Consumer<String> onError, MediaPlayer player) {
        // Stale preparations, whether from a replaced player or an older generation, are ignored.
        if (mediaPlayer != player || requestToken != generation) return;
        try {
            // The audio mode is checked again because a call may have started while the file was
            // preparing.
            if (driving && isAudioInUse()) {
                stopPlayback("通话或语音中，已停止音效");
                return;
            }
            player.start();
            report("正在播放");
        } catch (Exception error) {
            stopPlayback("播放失败");
            report(onError, "这段音效暂时无法播放");
        }
    }

    private void onCompletion(Runnable onDone, MediaPlayer player) {
        if (mediaPlayer != player) return;
        stopPlayback("播放已结束");
        if (onDone != null) onDone.run();
    }

    private boolean onError(Consumer<String> onError, MediaPlayer player, int what, int extra) {
        if (mediaPlayer == player) {
            stopPlayback("播放失败");
            report(onError, "这段音效暂时无法播放");
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }

    private void onTimeout(MediaPlayer player, Consumer<String> onError) {
        if (mediaPlayer == player) {
            stopPlayback("播放超时，已停止");
            report(onError, "音效播放超时，请重新试听");
        }
    }

    private void report(Consumer<String> callback, String message) {
        ConsumerHelper.acceptValue(callback, message);
    }

    boolean isAudioInUse() {
        // Any mode other than MODE_NORMAL, such as ringing or an active call, counts as audio in
        // use.
        return audioManager != null && audioManager.getMode() != AudioManager.MODE_NORMAL;
    }

    void setStatusCallback(Consumer<String> callback) {
        statusCallback = callback;
    }

    void playSound(File file, int volumePercent, Runnable onDone, Consumer<String> onError) {
        playInternal(file, volumePercent, false, onDone, onError);
    }

    void playDefault(File file, Runnable onDone, Consumer<String> onError) {
        playSound(file, 35, onDone, onError);
    }

    void playForDriving(File file, int volumePercent, Runnable onDone, Consumer<String> onError) {
        playInternal(file, volumePercent, true, onDone, onError);
    }

    boolean isPlaying() {
        return mediaPlayer != null;
    }

    void stop() {
        stopPlayback("播放已停止");
    }

    void setVolume(int volumePercent) {
        if (mediaPlayer != null) {
            // The percentage is clamped to 0–100 and scaled: 35 gives 0.35, 150 gives 1.0, and -5
            // gives 0.0.
            float value = Math.max(0, Math.min(100, volumePercent)) / 100f;
            try {
                mediaPlayer.setVolume(value, value);
            } catch (IllegalStateException ignored) {
            }
        }
    }
}
