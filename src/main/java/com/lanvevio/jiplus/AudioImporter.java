/*
 * Turns audio picked through a content Uri into 16-bit PCM WAV bytes at 48 kHz. decodeAudioUri
 * copies the stream to a cache temp file and returns the bytes unchanged when they already parse
 * as a WavTrack. Otherwise it feeds the first audio track through MediaExtractor and a MediaCodec
 * decoder, collects the 16-bit or float PCM, and linearly resamples it to 48000 Hz with
 * readSampleValue. wrapPcmAsWav then adds the RIFF header. The temp file, codec and extractor are
 * released in finally blocks on every exit.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class AudioImporter {

    static byte[] decodeAudioUri(Context context, Uri uri) throws Exception {
        // MediaExtractor reads by path, so the stream is copied here first; the outer finally
        // deletes this file on every exit, exceptions included.
        File cached = File.createTempFile("lab-import-", ".audio", context.getCacheDir());
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(cached)) {
                if (input == null) throw new IOException("无法读取音频");
                byte[] chunk = new byte[65536];
                int total = 0;
                int read;
                while ((read = input.read(chunk)) != -1) {
                    total += read;
                    // The limit is checked before each write, so the cached file never exceeds 32
                    // MiB.
                    if (total > 32 * 1024 * 1024) throw new IOException("");
                    output.write(chunk, 0, read);
                }
            }
            // Only files of at most 6 MiB are tried as WAV; larger ones go straight to the
            // decoder.
            if (cached.length() <= 6 * 1024 * 1024) {
                byte[] wav = SoundLibrary.readFileLimited(cached, 6 * 1024 * 1024);
                try {
                    // Constructing WavTrack only validates the bytes; if it throws
                    // IllegalArgumentException the same file falls through to the decoder.
                    new WavTrack(wav);
                    return wav;
                } catch (IllegalArgumentException ignored) {
                    // This was not a valid WAV; try platform audio decoders.
                }
            }
            MediaExtractor extractor = new MediaExtractor();
            MediaCodec codec = null;
            try {
                extractor.setDataSource(cached.toString());
                MediaFormat format = null;
                // Selects the first track whose MIME type starts with audio/; format is reset
                // after each other track, so null after the loop means none was found.
                for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
                    format = extractor.getTrackFormat(trackIndex);
                    String mimeType = format.getString(MediaFormat.KEY_MIME);
                    if (mimeType != null && mimeType.startsWith("audio/")) {
                        extractor.selectTrack(trackIndex);
                        break;
                    }
                    format = null;
                }
                if (format == null) throw new IOException("没有可解码的音轨");
                // A declared duration over 30.5 s (30,500,000 microseconds) is rejected before a
                // decoder is created; tracks without the key are limited later by frame count.
                if (format.containsKey(MediaFormat.KEY_DURATION)
                        && format.getLong(MediaFormat.KEY_DURATION) > 30_500_000L) {
                    throw new IOException("");
                }
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();
                ByteArrayOutputStream pcm = new ByteArrayOutputStream();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean inputDone = false;
                boolean outputDone = false;
                int sampleRate = 0;
                int channels = 0;
                int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
                // A 30-second wall-clock deadline bounds the feed/drain loop in case the codec
                // never reports end of stream.
                long deadline = System.nanoTime() + 30_000_000_000L;
                while (!outputDone) {
                    if (System.nanoTime() > deadline) {
                        throw new IOException("音频解码超时");
                    }
                    if (!inputDone) {
                        // Input and output are polled with 10 ms timeouts in one loop, so the
                        // codec keeps draining while input is still being fed.
                        int inputIndex = codec.dequeueInputBuffer(10_000L);
                        if (inputIndex >= 0) {
                            ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                            int sampleSize = extractor.readSampleData(inputBuffer, 0);
                            // A negative size means the extractor is exhausted; an empty buffer
                            // flagged end-of-stream makes the codec flush, and output carrying
                            // that flag ends the loop.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    int outputIndex = codec.dequeueOutputBuffer(info, 10_000L);
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat outputFormat = codec.getOutputFormat();
                        int nextSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int nextChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        int nextEncoding = outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                                ? outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                : AudioFormat.ENCODING_PCM_16BIT;
                        // Accepts 8–192 kHz, mono or stereo, 16-bit or float output; once PCM has
                        // been collected, any change of rate, channels or encoding is rejected
                        // because earlier bytes would be misread.
                        if (nextSampleRate < 8000 || nextSampleRate > 192000
                                || nextChannels < 1 || nextChannels > 2
                                || (nextEncoding != AudioFormat.ENCODING_PCM_16BIT
                                && nextEncoding != AudioFormat.ENCODING_PCM_FLOAT)
                                || (pcm.size() > 0 && (sampleRate != nextSampleRate
                                || channels != nextChannels
                                || pcmEncoding != nextEncoding))) {
                            throw new IOException("不支持的解码输出格式");
                        }
                        sampleRate = nextSampleRate;
                        channels = nextChannels;
                        pcmEncoding = nextEncoding;
                    } else if (outputIndex >= 0) {
                        try {
                            if (info.size > 0) {
                                if (pcm.size() + info.size > 48 * 1024 * 1024) {
                                    throw new IOException("解码内容过大");
                                }
                                ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                                // Only the range from info.offset to offset plus size holds valid
                                // data, so position and limit are set before copying.
                                outputBuffer.position(info.offset);
                                outputBuffer.limit(info.offset + info.size);
                                byte[] chunk = new byte[info.size];
                                outputBuffer.get(chunk);
                                pcm.write(chunk);
                            }
                            outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        } finally {
                            // The buffer goes back to the codec even when the 48 MiB check throws.
                            codec.releaseOutputBuffer(outputIndex, false);
                        }
                    }
                }
                // Zero rate or channels means no output format change was ever seen, so the PCM
                // layout is unknown.
                if (sampleRate == 0 || channels == 0) throw new IOException("");
                int bytesPerSample = pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
                // PCM must hold whole frames, e.g. 8 bytes per frame for stereo float.
                if (pcm.size() == 0 || pcm.size() % (bytesPerSample * channels) != 0) throw new IOException("");
                byte[] source = pcm.toByteArray();
                int frameCount = source.length / (bytesPerSample * channels);
                // Caps audio at 30 seconds of source frames, which also covers tracks that had no
                // duration key.
                if (frameCount > sampleRate * 30) throw new IOException("");
                int targetRate = 48000;
                // Long arithmetic avoids overflow: 441000 frames at 44100 Hz give 441000 × 48000 /
                // 44100 = 480000 target frames.
                int targetFrames = (int) ((long) frameCount * targetRate / sampleRate);
                byte[] target = new byte[targetFrames * channels * 2];
                ByteBuffer sample = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);
                for (int frame = 0; frame < targetFrames; frame++) {
                    // Maps each output frame back to a fractional source position: at 44100 Hz,
                    // frame 10 sits at 9.1875, blending source frames 9 and 10 with weight 0.1875
                    // on frame 10.
                    double sourcePosition = (double) frame * sampleRate / targetRate;
                    int first = (int) sourcePosition;
                    // Clamped so the final frames never read past the source buffer.
                    int second = Math.min(frameCount - 1, first + 1);
                    double fraction = sourcePosition - first;
                    for (int channel = 0; channel < channels; channel++) {
                        double firstValue = readSampleValue(sample,
                                (first * channels + channel) * bytesPerSample, pcmEncoding);
                        double secondValue = readSampleValue(sample,
                                (second * channels + channel) * bytesPerSample, pcmEncoding);
                        // Clamps to the 16-bit range before rounding, since float input can go
                        // beyond ±1.0.
                        int value = (int) Math.round(Math.max(-32768.0, Math.min(32767.0,
                                firstValue + ((secondValue - firstValue) * fraction))));
                        int offset = (frame * channels + channel) * 2;
                        // Stored little-endian: low byte first, then high byte.
                        target[offset] = (byte) value;
                        target[offset + 1] = (byte) (value >> 8);
                    }
                }
                return wrapPcmAsWav(target, channels);
            } finally {
                if (codec != null) {
                    try {
                        codec.stop();
                    } catch (Exception ignored) {
                        // Stop failures are ignored; the codec is released below.
                    }
                    codec.release();
                }
                extractor.release();
            }
        } finally {
            cached.delete();
        }
    }

    /**
     * Returns a sample on the 16-bit scale: shorts as read, floats times 32767, and a NaN or
     * infinite float aborts the import. Any encoding other than 16-bit is read as float, matching
     * the two encodings the decoder loop allows.
     */
    private static double readSampleValue(ByteBuffer sample, int offset, int encoding)
            throws IOException {
        if (encoding == AudioFormat.ENCODING_PCM_16BIT) return sample.getShort(offset);
        float value = sample.getFloat(offset);
        if (Float.isNaN(value) || Float.isInfinite(value)) throw new IOException("音频有无效样本");
        return value * 32767.0;
    }

    /**
     * Builds the 44-byte header for 16-bit PCM at 48 kHz: RIFF size is 36 plus the data length,
     * the fmt chunk is 16 bytes with format 1, byte rate is 48000 × channels × 2 and block align
     * is channels × 2, so stereo gives 192000 and 4.
     */
    static byte[] wrapPcmAsWav(byte[] pcm, int channels) {
        int sampleRate = 48_000;
        ByteBuffer output = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        output.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(36 + pcm.length)
                .put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '})
                .putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16)
                .put(new byte[]{'d', 'a', 't', 'a'}).putInt(pcm.length).put(pcm);
        byte[] result = output.array();
        // The WavTrack constructor runs as a final check on the built bytes; the object itself is
        // discarded.
        new WavTrack(result);
        return result;
    }
}
