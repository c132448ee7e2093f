/*
 * Keeps a ring buffer of recent reference audio and judges whether a new chunk is likely an echo
 * of it. write() feeds the reference samples and advances the shared write position. isEchoFree()
 * then compares a chunk against windows ending at several lag offsets back from that position.
 */
package com.lanvevio.jiplus;

final class EchoBuffer {
    private final short[] buffer;
    private final int lagSamples;
    private int writeIndex;

    EchoBuffer(int lagSamples) {
        this.lagSamples = lagSamples;
        // Capacity is at least 4800 samples, otherwise lagSamples/5 + 4000; lagSamples 48000 gives
        // 13600.
        buffer = new short[Math.max(4800, lagSamples / 5 + 4000)];
    }

    void write(short[] chunk, int size) {
        for (int i = 0; i < size; i++) {
            buffer[writeIndex] = chunk[i];
            writeIndex = (writeIndex + 1) % buffer.length;
        }
    }

    boolean isEchoFree(short[] chunk, int size) {
        if (size <= 0) return true;
        double currentEnergy = 0;
        for (int i = 0; i < size; i++) {
            currentEnergy += (double) chunk[i] * chunk[i];
        }
        // Quiet chunks, with mean square energy under 32 per sample, count as echo-free without
        // searching.
        if (currentEnergy < size * 32.0) return true;

        // Tries 11 offsets, delta 0 to 200 in steps of 20, each moving the window back
        // lagSamples*delta/1000 samples; with lagSamples 4800 and delta 100 that is 480 samples
        // plus the chunk length.
        for (int delta = 0; delta <= 200; delta += 20) {
            int start = writeIndex - (lagSamples * delta / 1000) - size;
            double refEnergy = 0, cross = 0;
            for (int i = 0; i < size; i++) {
                // Java's % keeps the sign of a negative start, so the next line wraps the position
                // into range.
                int pos = (start + i) % buffer.length;
                if (pos < 0) pos += buffer.length;
                double ref = buffer[pos];
                refEnergy += ref * ref;
                cross += chunk[i] * ref;
            }
            // 参考信号需足够响，且当前电平不超过参考电平的 2.4 倍。
            if (refEnergy < size * 40.0 || currentEnergy > refEnergy * 2.4) continue;
            // Squared normalised cross-correlation, between 0 and 1; the +1.0 keeps the
            // denominator above zero. Any offset reaching 0.38 marks the chunk as echo.
            double correlation = cross * cross / (refEnergy * currentEnergy + 1.0);
            if (correlation >= 0.38) return false;
        }
        return true;
    }
}
