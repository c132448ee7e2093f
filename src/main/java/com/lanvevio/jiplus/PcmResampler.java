/*
 * Converts interleaved 16-bit little-endian PCM at 8–192 kHz with 1–8 channels into a mono 48 kHz
 * stream of shorts sent to a FrameSink. Bytes are collected one frame at a time in buffer, and a
 * frame may be split across write calls, so all state carries over between calls. Calling
 * checkComplete after the last write rejects a trailing partial frame.
 */
package com.lanvevio.jiplus;

import java.io.IOException;
import java.nio.ByteBuffer;

final class PcmResampler {
    private static final int TARGET_RATE = 48_000;

    private final int sampleRate;
    private final int channels;
    private final byte[] buffer;
    /**
     * Counts the bytes of the current partial frame held in buffer.
     */
    private int filled;
    private double prevSample;
    private double curSample;
    /**
     * Index of the newest input frame; it starts at -1 so that the first frame is 0.
     */
    private long inFrame = -1;
    /**
     * Counts the 48 kHz samples emitted so far; together with inFrame it places each output sample
     * in time.
     */
    private long outFrames;

    PcmResampler(int sampleRate, int channels) {
        if (sampleRate < 8_000 || sampleRate > 192_000 || channels < 1 || channels > 8) {
            throw new IllegalArgumentException("不支持的音频采样格式");
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        // One frame is two bytes per channel.
        this.buffer = new byte[channels * 2];
    }

    void write(ByteBuffer input, FrameSink output) throws IOException {
        while (input.hasRemaining()) {
            buffer[filled++] = input.get();
            if (filled != buffer.length) {
                continue;
            }
            double sum = 0;
            int count = 0;
            // Downmixes one 16-bit little-endian frame to mono; channel 3 of 6- and 8-channel input is left out.
            for (int ch = 0; ch < channels; ch++) {
                if ((channels == 6 || channels == 8) && ch == 3) {
                    continue;
                }
                // Masks the low byte to unsigned and sign-extends the high byte through the shift,
                // giving a signed sample.
                sum += (short) ((buffer[ch * 2] & 0xff) | (buffer[ch * 2 + 1] << 8));
                count++;
            }
            prevSample = curSample;
            curSample = sum / count;
            inFrame++;
            // Emits 48 kHz output by linear interpolation between the last two input frames.
            while (outFrames * sampleRate <= inFrame * TARGET_RATE) {
                double sample;
                // Fraction of the way from frame inFrame-1 to frame inFrame. For 44.1 kHz input at
                // inFrame 1 and outFrames 1 it is (44100-0)/48000 ≈ 0.919.
                double position = (outFrames * sampleRate - (inFrame - 1) * TARGET_RATE) / (double) TARGET_RATE;
                // The first frame has no predecessor, so it is emitted unchanged.
                if (inFrame == 0) {
                    sample = curSample;
                } else {
                    sample = prevSample + (curSample - prevSample) * position;
                }
                // Rounds the sample and clamps it to the 16-bit range before narrowing.
                output.writeSample((short) Math.max(-32_768, Math.min(32_767, Math.round(sample))));
                outFrames++;
            }
            filled = 0;
        }
    }

    void checkComplete() throws IOException {
        if (filled != 0) {
            throw new IOException("音频末尾包含不完整采样，已停止");
        }
    }
}
