package com.lanvevio.jiplus;

import java.io.IOException;

/**
 * Packs 48 kHz mono 16-bit samples into the 960-byte little-endian frames the Say socket takes,
 * applying the gain on the way. A frame goes out only when it is full; finish pads the last one
 * with silence.
 */
final class FrameSink {
    interface FrameWriter { void write(byte[] frame) throws IOException; }

    /** Without a frame for this long, tick sends one silent frame so the receiver keeps time. */
    private static final long IDLE_FRAME_NS = 100_000_000L;

    private final FrameWriter writer;
    private final float gain;
    private final byte[] frame = new byte[PcmStreamClient.FRAME_SIZE];
    private int filled;
    private long lastFrameAt = System.nanoTime();

    FrameSink(FrameWriter writer, float gain) {
        this.writer = writer;
        this.gain = gain;
    }

    void writeSample(short sample) throws IOException {
        // Clamped before the narrowing cast, so a gain above 1 saturates instead of wrapping.
        int value = (int) Math.max(-32_768, Math.min(32_767, Math.round(sample * gain)));
        frame[filled++] = (byte) value;
        frame[filled++] = (byte) (value >> 8);
        if (filled == frame.length) flush();
    }

    /** Called while no new samples are available. */
    void tick() throws IOException {
        if (filled == 0 && System.nanoTime() - lastFrameAt >= IDLE_FRAME_NS) flush();
    }

    void finish() throws IOException {
        if (filled > 0) flush();
    }

    private void flush() throws IOException {
        // The rest of a partial frame is silence.
        java.util.Arrays.fill(frame, filled, frame.length, (byte) 0);
        writer.write(frame.clone());
        filled = 0;
        lastFrameAt = System.nanoTime();
    }
}
