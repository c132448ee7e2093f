/*
 * Streams audio as 16-bit PCM frames into a PcmStreamClient, taken either live from the built-in
 * microphone or decoded from a file, on a dedicated worker thread. startCapture starts the worker,
 * which calls recordMic when no file is set and decodeFile otherwise. Both paths push samples
 * through a FrameSink, and that FrameSink writes frames into the shared queue. stopCapture may run
 * on another thread: it sets stopRequested, closes the queue, stops the recorder and waits briefly
 * for the worker. releaseAll is synchronized because both threads call it. After a stop, the
 * listener receives neither onFinish nor onError.
 */
package com.lanvevio.jiplus;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class SayAudioSource {
    interface Callback {
        void onStart();
        void onFinish();
        void onError(String message);
    }

    private final Context context;
    private final File file;
    private final float gain;
    private final long durationNanos;
    private final Callback listener;
    private final PcmStreamClient frameQueue = new PcmStreamClient();
    /**
     * Checked by the worker between steps, so a stop ends loops and suppresses callbacks and
     * writer.finish.
     */
    private volatile boolean stopRequested;
    /**
     * Volatile so that stopCapture on another thread sees the recorder as soon as recordMic
     * publishes it.
     */
    private volatile AudioRecord audioRecord;
    private Thread workerThread;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    SayAudioSource(Context context, File file, float gain, long durationMillis, Callback listener) {
        // For example, 30_000 ms becomes 30_000_000_000 ns, which is later added to
        // System.nanoTime() to form the deadline.
        this.context = context; this.file = file; this.gain = gain; durationNanos = durationMillis * 1_000_000L; this.listener = listener;
    }
    void startCapture() { workerThread = new Thread(this::runWorker, "JiPlusSayAudio"); workerThread.start(); }
    /**
     * Stopping the recorder and interrupting the worker wake it from reads and sleeps, and the
     * join waits at most 600 ms. The method returns true only when the worker has ended and
     * releaseAll reports every resource freed; otherwise the worker is still running and releases
     * resources itself when it exits.
     */
    boolean stopCapture() { stopRequested = true; frameQueue.close(); AudioRecord record = audioRecord; if (record != null) { try { record.stop(); } catch (Exception ignored) {} } Thread worker = workerThread; if (worker != null) { worker.interrupt(); try { worker.join(600); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); } } return (worker == null || !worker.isAlive()) && releaseAll(); }

    private void runWorker() {
        String error = null;
        try {
            // A stop requested before the thread got going returns without touching hardware or
            // calling the listener.
            if (stopRequested) return;
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            if (file == null) recordMic(); else decodeFile();
        } catch (Exception exception) {
            // Falls back to a fixed message when the exception carries none, so onError never
            // receives null.
            error = exception.getMessage() == null ? "Say 推流失败" : exception.getMessage();
        } finally { frameQueue.close(); releaseAll(); }
        // Callbacks run on the worker thread, after the queue has been closed and resources
        // released.
        if (stopRequested) return; if (error == null) listener.onFinish(); else listener.onError(error);
    }

    private void recordMic() throws Exception {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) throw new IOException("请先在吉+喊话设置中允许使用麦克风");
        android.media.AudioManager manager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Uses the first built-in microphone input found; other input devices are never
        // considered.
        android.media.AudioDeviceInfo device = null; if (manager != null) { for (android.media.AudioDeviceInfo candidate : manager.getDevices(android.media.AudioManager.GET_DEVICES_INPUTS)) if (candidate.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC) { device = candidate; break; } }
        if (device == null) throw new IOException("未找到车机内置麦克风");
        // A result of 0 or below from getMinBufferSize is an error code, so capture is refused
        // before any recorder is built.
        int sampleRate = 48_000; int minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT); if (minimum <= 0) throw new IOException("车机不支持实时语音采集");
        if (manager.isMicrophoneMute()) throw new IOException("车机麦克风已静音，请解除静音后重试");
        // Published before the effects are set up and before recording starts, so a concurrent
        // stopCapture can already stop this recorder.
        AudioRecord created = createAudioRecord(minimum, device); audioRecord = created;
        try {
            try {
                // Echo cancelling and noise suppression are optional: if they are unavailable or
                // fail, capture continues without them.
                if (AcousticEchoCanceler.isAvailable()) { echoCanceler = AcousticEchoCanceler.create(created.getAudioSessionId()); if (echoCanceler != null) echoCanceler.setEnabled(true); }
            } catch (Exception ignored) {}
            try {
                if (NoiseSuppressor.isAvailable()) { noiseSuppressor = NoiseSuppressor.create(created.getAudioSessionId()); if (noiseSuppressor != null) noiseSuppressor.setEnabled(true); }
            } catch (Exception ignored) {}
            // The writer uses unity gain here because the configured gain is passed to
            // speechGate.process instead. Connecting can take time, so stopRequested is checked
            // again before recording starts.
            FrameSink writer = createWriter(1F); if (stopRequested) return; created.startRecording();
            if (created.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("麦克风未开始采集");
            Log.i("JiPlus", "Say 麦克风已启动：MIC / " + sampleRate + " Hz / 单声道"); listener.onStart();
            // Reads 480 samples at a time, which is 10 ms at 48 kHz mono.
            SpeechGate speechGate = new SpeechGate(sampleRate); EchoBuffer echoBuffer = new EchoBuffer(sampleRate); short[] samples = new short[480];
            long deadline = System.nanoTime() + durationNanos; long nextMuteCheck = System.nanoTime(); boolean seenAudio = false; long lastAudioTime = System.nanoTime();
            while (!stopRequested && System.nanoTime() < deadline) {
                // The mute and client-silenced checks run at most once per second;
                // getActiveRecordingConfiguration and isClientSilenced need API 29.
                if (System.nanoTime() >= nextMuteCheck) {
                    if (manager.isMicrophoneMute()) throw new IOException("车机麦克风已静音，喊话已停止");
                    if (Build.VERSION.SDK_INT >= 29) { AudioRecordingConfiguration configuration = created.getActiveRecordingConfiguration(); if (configuration != null && configuration.isClientSilenced()) throw new IOException("麦克风被系统静音，请回到吉+并检查其他应用占用"); }
                    nextMuteCheck = System.nanoTime() + 1_000_000_000L;
                }
                // The read is non-blocking, so 0 means no data yet and negative values are
                // AudioRecord error codes.
                int read = created.read(samples, 0, samples.length, AudioRecord.READ_NON_BLOCKING); if (read < 0) throw new IOException("麦克风读取失败：" + read);
                if (read == 0) {
                    // If 2 s pass with no samples at all, capture fails. Otherwise the writer is
                    // ticked and the loop sleeps 2 ms before polling again.
                    if (System.nanoTime() - lastAudioTime > 2_000_000_000L) throw new IOException("麦克风无可用声音，请回到吉+重新开始");
                    writer.tick(); PcmStreamClient.sleepFor(2L); continue;
                }
                lastAudioTime = System.nanoTime(); android.media.AudioDeviceInfo routed = created.getRoutedDevice();
                // The route is checked on every block that carries data, and any switch away from
                // the built-in microphone ends the session.
                if (routed == null || routed.getType() != android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC) throw new IOException("麦克风路由改变，喊话已停止");
                // Used only to log the first block that contains a non-zero sample.
                if (!seenAudio) { for (int index = 0; index < read; index++) if (samples[index] != 0) { seenAudio = true; Log.i("JiPlus", "Say 麦克风已收到非静音数据"); break; } }
                // The echo check sees the samples before speechGate.process runs on the same
                // array, and its result decides whether the processed block is zeroed.
                boolean echoFree = echoBuffer.isEchoFree(samples, read);
                if (!speechGate.process(samples, read, gain)) throw new IOException("检测到持续强音或疑似啸叫，已立即停止；请降低输入／输出音量");
                if (!echoFree) Arrays.fill(samples, 0, read, (short) 0);
                for (int index = 0; index < read; index++) writer.writeSample(samples[index]);
                // The history is fed with the block as it was actually sent, including when it was
                // zeroed.
                echoBuffer.write(samples, read);
            }
            // finish is skipped after a stop, so a stopped stream is only closed and not
            // completed.
            if (!stopRequested) writer.finish();
        } finally {
            releaseAll();
        }
    }

    private static AudioRecord createAudioRecord(int minimum, android.media.AudioDeviceInfo device) throws IOException {
        AudioRecord created = null; try {
            // The buffer is four times the minimum, but never below 3_840 bytes (40 ms of 48 kHz
            // mono PCM16). For example, a minimum of 800 bytes gives max(3_200, 3_840) = 3_840.
            created = new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC).setAudioFormat(new AudioFormat.Builder().setSampleRate(48_000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setBufferSizeInBytes(Math.max(minimum * 4, 3_840)).build();
            if (created.getState() != AudioRecord.STATE_INITIALIZED || !created.setPreferredDevice(device)) throw new IOException("无法打开车机麦克风，请检查权限或其他应用占用"); return created;
        } catch (Exception exception) { if (created != null) { try { created.release(); } catch (Exception ignored) {} } throw exception instanceof IOException ? (IOException) exception : new IOException("无法打开车机麦克风，请检查权限或其他应用占用", exception); }
    }
    /**
     * Each resource is stopped before it is released, and a field is nulled only after its release
     * call returns. If any release throws, its field stays set and the method returns false.
     */
    private synchronized boolean releaseAll() {
        if (audioRecord != null) { try { audioRecord.stop(); } catch (Exception ignored) {} }
        if (echoCanceler != null) { try { echoCanceler.release(); echoCanceler = null; } catch (Exception ignored) {} }
        if (noiseSuppressor != null) { try { noiseSuppressor.release(); noiseSuppressor = null; } catch (Exception ignored) {} }
        if (audioRecord != null) { try { audioRecord.release(); audioRecord = null; } catch (Exception ignored) {} }
        if (decoder != null) { try { decoder.stop(); } catch (Exception ignored) {} try { decoder.release(); decoder = null; } catch (Exception ignored) {} }
        if (extractor != null) { try { extractor.release(); extractor = null; } catch (Exception ignored) {} }
        return audioRecord == null && echoCanceler == null && noiseSuppressor == null && decoder == null && extractor == null;
    }
    /**
     * connect runs before the writer exists; a stop during the connect turns into an
     * InterruptedIOException, which runWorker reports only if no stop was requested.
     */
    private FrameSink createWriter(float gain) throws IOException { frameQueue.connect(); if (stopRequested) throw new InterruptedIOException("Say 推流已停止"); return new FrameSink(frameQueue::writeFrame, gain); }
    /**
     * When the format has no PCM encoding key, 16-bit samples are assumed, and only sample rate
     * and channel count are passed to the resampler.
     */
    private static PcmResampler readPcmFormat(MediaFormat format) throws IOException { if (format.containsKey(MediaFormat.KEY_PCM_ENCODING) && format.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT) throw new IOException("Say 需要 PCM16 音频，请更换 MP3、WAV 或其他可解码文件"); return new PcmResampler(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)); }
    /**
     * The descriptor may be closed once setDataSource returns, because the extractor holds its own
     * reference. The first audio track is selected. Raw PCM tracks get a resampler straight from
     * the track format; any other audio is decoded by a MediaCodec asked for 16-bit PCM output.
     */
    private void decodeFile() throws Exception { extractor = new MediaExtractor(); try { try (FileInputStream stream = new FileInputStream(file)) { extractor.setDataSource(stream.getFD()); } MediaFormat selected = null; for (int index = 0; index < extractor.getTrackCount(); index++) { MediaFormat format = extractor.getTrackFormat(index); String mime = format.getString(MediaFormat.KEY_MIME); if (mime != null && mime.startsWith("audio/")) { selected = format; extractor.selectTrack(index); break; } } if (selected == null) throw new IOException("所选文件没有可播放的音频"); String mime = selected.getString(MediaFormat.KEY_MIME); boolean rawAudio = MediaFormat.MIMETYPE_AUDIO_RAW.equals(mime); PcmResampler resampler = rawAudio ? readPcmFormat(selected) : null; if (!rawAudio) { selected.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT); decoder = MediaCodec.createDecoderByType(mime); decoder.configure(selected, null, null, 0); decoder.start(); } FrameSink writer = createWriter(gain); listener.onStart(); long deadline = System.nanoTime() + durationNanos;
            // The raw path copies each sample of up to 64 KB through the resampler. The codec path
            // polls input and output with 1 ms timeouts and queues an end-of-stream flag once the
            // extractor runs dry. It rebuilds the resampler when the output format changes and
            // skips codec-config buffers. It always returns output buffers, and ticks the writer
            // when no output is ready.
            if (rawAudio) { ByteBuffer buffer = ByteBuffer.allocate(65_536); while (!stopRequested && System.nanoTime() < deadline) { buffer.clear(); int size = extractor.readSampleData(buffer, 0); if (size < 0) break; buffer.position(0); buffer.limit(size); resampler.write(buffer, writer); extractor.advance(); } } else { MediaCodec codec = decoder; MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(); boolean inputDone = false; boolean outputDone = false; while (!stopRequested && !outputDone && System.nanoTime() < deadline) { if (!inputDone) { int inputIndex = codec.dequeueInputBuffer(1_000); if (inputIndex >= 0) { ByteBuffer input = codec.getInputBuffer(inputIndex); input.clear(); int size = extractor.readSampleData(input, 0); inputDone = size < 0; codec.queueInputBuffer(inputIndex, 0, Math.max(0, size), inputDone ? 0 : extractor.getSampleTime(), inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0); if (!inputDone) extractor.advance(); } } int outputIndex = codec.dequeueOutputBuffer(info, 1_000); if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) resampler = readPcmFormat(codec.getOutputFormat()); else if (outputIndex >= 0) { try { if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) { if (resampler == null) resampler = readPcmFormat(codec.getOutputFormat()); ByteBuffer output = codec.getOutputBuffer(outputIndex); output.position(info.offset); output.limit(info.offset + info.size); resampler.write(output, writer); } outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0; } finally { codec.releaseOutputBuffer(outputIndex, false); } } else writer.tick(); } }
            // checkComplete and finish run only on a natural end or when the deadline passes,
            // never after a stop.
            if (!stopRequested) { if (resampler != null) resampler.checkComplete(); writer.finish(); }
        } finally { releaseAll(); } }
    /**
     * Returns an empty string when the target package is installed and enabled, and otherwise a
     * message saying what the user must do.
     */
    static String checkSayInstalled(Context context) { try { PackageInfo info = context.getPackageManager().getPackageInfo("com.like.say", 0); return info.applicationInfo.enabled ? "" : "请先启用 Say"; } catch (PackageManager.NameNotFoundException error) { return "请先在车机安装支持本机推流的最新版 Say"; } }
}
