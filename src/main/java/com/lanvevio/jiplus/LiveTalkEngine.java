/*
 * Streams the car's built-in microphone live to an output track using the audio attributes it is
 * given, as 16 kHz mono 16-bit PCM in 10 ms frames on a dedicated thread. The constructor checks
 * the permission, finds the built-in mic, opens the recorder and player, releases both if setup
 * fails, and turns on echo cancelling and noise suppression where available. start runs
 * recordLoop, which reads each frame, checks routing, silence and level, then writes to the
 * player, reporting errors through the listener unless stopped. stop then halts both devices,
 * waits briefly for the thread and releases everything; it is meant to follow start.
 */
package com.lanvevio.jiplus;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.os.SystemClock;

import java.util.Arrays;

final class LiveTalkEngine {
    interface LiveTalkListener {
        void onStarted();

        void onError(String message);
    }

    /**
     * With 160-sample buffers, each frame at this rate is 10 ms of audio.
     */
    static final int SAMPLE_RATE = 16000;
    private final AudioRecord recorder;
    private final AudioTrack player;
    /**
     * The clamped gain percent from the constructor, combined with the start volume in recordLoop.
     */
    private final int threshold;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private Thread thread;
    /**
     * These flags stop a second stop call from releasing a device again and keep its result
     * accurate.
     */
    private boolean playerReleased;
    private boolean recorderReleased;
    /**
     * Volatile so that the recording thread sees a stop requested from another thread.
     */
    private volatile boolean stopped;

    LiveTalkEngine(Context context, AudioAttributes attributes, int gainPercent)
            throws Exception {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            throw new IllegalStateException("请先在吉+喊话设置中允许使用麦克风");
        // getMinBufferSize returns a negative error code for unsupported parameters, hence the
        // check for values of zero or less.
        int minimumIn = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int minimumOut = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimumIn <= 0 || minimumOut <= 0)
            throw new IllegalStateException("车机不支持实时语音格式");
        // Local handles hold the devices until both are initialized; the finally block releases
        // whichever one was not handed over to a field.
        AudioRecord tentativeRecorder = null;
        AudioTrack tentativePlayer = null;
        try {
            AudioDeviceInfo inputDevice = null;
            AudioManager audioManager = (AudioManager) context.getSystemService(
                    Context.AUDIO_SERVICE);
            if (audioManager != null)
                for (AudioDeviceInfo device : audioManager.getDevices(
                        AudioManager.GET_DEVICES_INPUTS))
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                        inputDevice = device;
                        break;
                    }
            if (inputDevice == null)
                throw new IllegalStateException("未找到车机内置麦克风");
            tentativeRecorder = openRecorder(minimumIn, inputDevice);
            // The buffer is at least 3200 bytes, which is 1600 samples or 100 ms of 16-bit mono
            // audio at 16 kHz.
            tentativePlayer = new AudioTrack.Builder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(Math.max(minimumOut * 2, 3200))
                    .build();
            if (tentativeRecorder.getState() != AudioRecord.STATE_INITIALIZED
                    || tentativePlayer.getState() != AudioTrack.STATE_INITIALIZED)
                throw new IllegalStateException("麦克风或车外实时播放器初始化失败");
            tentativePlayer.setVolume(1f);
            threshold = VolumeMath.clampGainPercent(gainPercent);
            recorder = tentativeRecorder;
            player = tentativePlayer;
            // Clearing the locals stops the finally block from releasing devices the fields now
            // own.
            tentativeRecorder = null;
            tentativePlayer = null;
        } finally {
            if (tentativeRecorder != null) tentativeRecorder.release();
            if (tentativePlayer != null) tentativePlayer.release();
        }
        // Both effects are optional; if creating or enabling one fails, audio runs without it.
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if (echoCanceler != null) echoCanceler.setEnabled(true);
            }
        } catch (Exception ignored) {
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tries each source in order and returns the first recorder that initializes and accepts the
     * given device as preferred. Its buffer is at least 1280 bytes, or 40 ms. Rejected candidates
     * are released, and the method throws when no source works.
     */
    static AudioRecord openRecorder(int minimum, AudioDeviceInfo device) {
        int[] sources = {MediaRecorder.AudioSource.UNPROCESSED,
                MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.DEFAULT};
        for (int source : sources) {
            AudioRecord candidate = null;
            try {
                candidate = new AudioRecord.Builder().setAudioSource(source)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setBufferSizeInBytes(Math.max(minimum * 4, 1280)).build();
                if (candidate.getState() == AudioRecord.STATE_INITIALIZED
                        && candidate.setPreferredDevice(device)) return candidate;
            } catch (RuntimeException ignored) {
            }
            if (candidate != null) try {
                candidate.release();
            } catch (RuntimeException ignored) {
            }
        }
        throw new IllegalStateException("无法打开车机麦克风，请检查权限或其他应用占用");
    }

    /**
     * Listener callbacks arrive on this new thread, not the caller's.
     */
    void start(int volume, LiveTalkListener listener) {
        thread = new Thread(() -> recordLoop(volume, listener), "JiPlusLiveTalk");
        thread.start();
    }

    private void recordLoop(int volume, LiveTalkListener listener) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        try {
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                throw new IllegalStateException("麦克风未开始采集");
            // 160 samples is 10 ms at SAMPLE_RATE, which sets the size of each read and write.
            short[] buffer = new short[160];
            SpeechGate gate = new SpeechGate(SAMPLE_RATE);
            EchoBuffer echo = new EchoBuffer(SAMPLE_RATE);
            float gain = VolumeMath.combinedGain(volume, threshold);
            boolean started = false;
            // lastRead drives the 2000 ms no-data timeout and lastSound drives the 3000 ms silence
            // timeout.
            long lastRead = SystemClock.elapsedRealtime();
            long lastSound = lastRead;
            while (!stopped) {
                int read = recorder.read(buffer, 0, buffer.length,
                        AudioRecord.READ_NON_BLOCKING);
                if (read < 0) throw new IllegalStateException("麦克风读取失败：" + read);
                // A zero read means no data yet: the loop sleeps 5 ms and retries, and throws once
                // more than 2000 ms pass with nothing read.
                if (read == 0) {
                    if (SystemClock.elapsedRealtime() - lastRead > 2000)
                        throw new IllegalStateException("麦克风没有返回声音数据");
                    Thread.sleep(5);
                    continue;
                }
                lastRead = SystemClock.elapsedRealtime();
                // Checked on every frame, so a change of input route ends the session instead of
                // sending another input out.
                AudioDeviceInfo routedDevice = recorder.getRoutedDevice();
                if (routedDevice == null
                        || routedDevice.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC)
                    throw new IllegalStateException("麦克风路由改变，喊话已停止");
                // Only a frame made entirely of exact zeros counts as silent; 3000 ms of such
                // frames throws.
                boolean signalPresent = false;
                for (int index = 0; index < read; index++)
                    if (buffer[index] != 0) {
                        signalPresent = true;
                        break;
                    }
                if (signalPresent) lastSound = lastRead;
                else if (lastRead - lastSound > 3000)
                    throw new IllegalStateException("麦克风持续静音或被系统占用，请回到吉+重新开始");
                // The result from the echo buffer decides below whether the frame is played: when
                // it is false the frame is zeroed after gating, so silence goes out in its place.
                boolean echoSuspected = echo.isEchoFree(buffer, read);
                // The gate gets the combined gain; a false return ends the session at once.
                if (!gate.process(buffer, read, gain))
                    throw new IllegalStateException("检测到持续强音或疑似啸叫，已立即停止；请降低输入／输出音量");
                if (!echoSuspected) Arrays.fill(buffer, 0, read, (short) 0);
                // Playback and onStarted happen once, on the first frame that gets past all the
                // checks.
                if (!started) {
                    player.play();
                    listener.onStarted();
                    started = true;
                }
                // Writes are non-blocking: a zero count sleeps 5 ms and retries, and more than 500
                // ms for one frame throws.
                long writeStartedAt = SystemClock.elapsedRealtime();
                int written = 0;
                while (!stopped && written < read) {
                    int count = player.write(buffer, written, read - written,
                            AudioTrack.WRITE_NON_BLOCKING);
                    if (count < 0)
                        throw new IllegalStateException("车外声道写入失败：" + count);
                    written += count;
                    if (SystemClock.elapsedRealtime() - writeStartedAt > 500)
                        throw new IllegalStateException("车外声道无响应");
                    if (count == 0) Thread.sleep(5);
                }
                // Only fully written frames go into the echo buffer, so it matches what was
                // actually played.
                if (written == read) echo.write(buffer, read);
            }
        } catch (Exception exception) {
            // After stop, failed reads or writes are expected, so errors are reported only while
            // still running.
            if (!stopped) listener.onError(exception.getMessage() == null
                    ? "实时喊话异常" : exception.getMessage());
        }
    }

    /**
     * Pausing and flushing the player and stopping the recorder before the join helps the loop's
     * pending calls return.
     */
    boolean stop() {
        stopped = true;
        try {
            player.pause();
            player.flush();
        } catch (Exception ignored) {
        }
        try {
            recorder.stop();
        } catch (Exception ignored) {
        }
        // Waits at most 600 ms; the thread may still be alive after this, and that shows in the
        // return value.
        if (thread != null) {
            try {
                thread.join(600);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            if (echoCanceler != null) {
                echoCanceler.release();
                echoCanceler = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
                noiseSuppressor = null;
            }
        } catch (Exception ignored) {
        }
        // Starts from the earlier result so a repeated stop still reports a recorder released
        // before.
        boolean cleanRecorder = recorderReleased;
        if (!recorderReleased) try {
            recorder.release();
            recorderReleased = true;
            cleanRecorder = true;
        } catch (Exception ignored) {
        }
        boolean releasedPlayer = playerReleased;
        if (!playerReleased) try {
            player.release();
            playerReleased = true;
            releasedPlayer = true;
        } catch (Exception ignored) {
            releasedPlayer = false;
        }
        // True only when both devices are released and the recording thread has ended or was never
        // started.
        return releasedPlayer && cleanRecorder
                && (thread == null || !thread.isAlive());
    }
}
