/*
 * Checks WAV files holding 8- or 16-bit PCM, or 32-bit float when allowed, and rewrites them with
 * half a second of leading silence and a canonical 44-byte header. parseFormat walks the RIFF
 * chunks once, checking sizes and format consistency. It returns the layout that convertPadded
 * uses to write the new header, the silence and a straight copy of the sample bytes. isValid runs
 * the same parse and turns any failure into false.
 */
package com.lanvevio.jiplus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

final class WavPcmConverter {
    /**
     * Caps both the input file and the padded output at 8 MiB.
     */
    static final long MAX_FILE_SIZE = 8L * 1024 * 1024;
    static final int PAD_MILLIS = 500;

    private static final int RIFF_ID = 0x52494646;
    private static final int WAVE_ID = 0x57415645;
    private static final int FMT_ID = 0x666d7420;
    private static final int DATA_ID = 0x64617461;
    private static final int PCM_FORMAT = 1;
    private static final int FLOAT_FORMAT = 3;
    private static final int MAX_CHANNELS = 2;
    private static final int MIN_SAMPLE_RATE = 8000;
    private static final int MAX_SAMPLE_RATE = 192000;

    private WavPcmConverter() {}

    static boolean isValid(File input, boolean allowFloat32) {
        try (RandomAccessFile source = new RandomAccessFile(input, "r")) {
            parseFormat(source, allowFloat32);
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    static void convert(File input, File output) throws IOException {
        convertPadded(input, output, false);
    }

    static void convertPadded(File input, File output, boolean allowFloat32) throws IOException {
        try (RandomAccessFile source = new RandomAccessFile(input, "r")) {
            WavFormat format = parseFormat(source, allowFloat32);
            // Silence of PAD_MILLIS is written before the original samples.
            long paddingSourceBytes = format.sampleRate * PAD_MILLIS / 1000L;
            // paddingSourceBytes is a frame count. For 16000 Hz mono 16-bit audio it is 8000
            // frames, giving 16000 silence bytes and a data chunk 16000 bytes longer than the
            // source.
            long silenceBytes = paddingSourceBytes * format.blockAlign;
            long dataLength = format.dataSize + silenceBytes;
            long outputLength = 44L + dataLength;
            if (outputLength > MAX_FILE_SIZE) throw new IOException("TTS PCM too large");
            try (RandomAccessFile target = new RandomAccessFile(output, "rw")) {
                target.setLength(0);
                target.writeInt(RIFF_ID);
                // The RIFF size counts everything after its own 8 bytes, plus a pad byte when the
                // data is odd. For 8-bit mono data of 5001 bytes it is 36 + 5001 + 1 = 5038.
                writeUint32Le(target, 36L + dataLength + (dataLength & 1L));
                target.writeInt(WAVE_ID);
                target.writeInt(FMT_ID);
                writeUint32Le(target, 16);
                // audioFormat may be FLOAT_FORMAT here even when the source declared PCM, because
                // parseFormat relabels 32-bit PCM when float is allowed.
                writeUint16Le(target, format.audioFormat);
                writeUint16Le(target, format.channels);
                writeUint32Le(target, format.sampleRate);
                writeUint32Le(target, format.byteRate);
                writeUint16Le(target, format.blockAlign);
                writeUint16Le(target, format.bitsPerSample);
                target.writeInt(DATA_ID);
                writeUint32Le(target, dataLength);
                byte[] copy = new byte[8192];
                // 8-bit WAV samples are unsigned, with silence at 0x80. Silence for 16-bit and
                // float audio is zero bytes, which is the array's initial value.
                if (format.bitsPerSample == 8) Arrays.fill(copy, (byte) 0x80);
                while (silenceBytes > 0) {
                    int count = (int) Math.min(silenceBytes, copy.length);
                    target.write(copy, 0, count);
                    silenceBytes -= count;
                }
                source.seek(format.dataOffset);
                long remaining = format.dataSize;
                while (remaining > 0) {
                    // Interruption aborts with an IOException and leaves a partial output file.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("TTS PCM cancelled");
                    int count = (int) Math.min(remaining, copy.length);
                    source.readFully(copy, 0, count);
                    target.write(copy, 0, count);
                    remaining -= count;
                }
                // An odd-length data chunk needs a trailing pad byte to match the padded size
                // written in the RIFF header.
                if ((dataLength & 1L) != 0) target.write(0);
            }
        }
    }

    private static WavFormat parseFormat(RandomAccessFile source, boolean allowFloat32)
            throws IOException {
        long length = source.length();
        if (length < 44L || length > MAX_FILE_SIZE || source.readInt() != RIFF_ID) {
            throw new IOException("invalid TTS RIFF size/header");
        }
        // The declared RIFF size plus its 8-byte header must equal the file length exactly, so
        // files with trailing bytes or truncated files are rejected.
        long riffEnd = 8L + readUint32Le(source);
        if (riffEnd != length || source.readInt() != WAVE_ID) {
            throw new IOException("invalid TTS WAVE length");
        }
        int audioFormat = 0;
        int channels = 0;
        int bitsPerSample = 0;
        int blockAlign = 0;
        long sampleRate = 0;
        long byteRate = 0;
        long dataOffset = -1;
        long dataSize = 0;
        boolean formatSeen = false;
        while (source.getFilePointer() + 8 <= riffEnd) {
            // Chunk IDs are read big-endian with readInt so they compare directly with the
            // constants, while chunk sizes are little-endian.
            int id = source.readInt();
            long size = readUint32Le(source);
            long payloadOffset = source.getFilePointer();
            long payloadEnd = payloadOffset + size;
            // Chunks are padded to even length, but a data chunk that ends exactly at the RIFF end
            // may omit the pad.
            long nextOffset = payloadEnd + (size & 1L);
            if (id == DATA_ID && payloadEnd == riffEnd) nextOffset = riffEnd;
            if (nextOffset > riffEnd) throw new IOException("truncated TTS WAVE chunk");
            if (id == FMT_ID) {
                // Only the first 16 fmt bytes are read; any extension bytes are skipped by the
                // seek to nextOffset.
                if (formatSeen || size < 16) throw new IOException("invalid TTS fmt chunk");
                audioFormat = readUint16Le(source);
                channels = readUint16Le(source);
                sampleRate = readUint32Le(source);
                byteRate = readUint32Le(source);
                blockAlign = readUint16Le(source);
                bitsPerSample = readUint16Le(source);
                formatSeen = true;
            } else if (id == DATA_ID) {
                if (dataOffset != -1) throw new IOException("multiple TTS data chunks");
                dataOffset = payloadOffset;
                dataSize = size;
            }
            source.seek(nextOffset);
        }
        // When allowed, 32-bit PCM is treated as IEEE float.
        if (allowFloat32 && audioFormat == PCM_FORMAT && bitsPerSample == 32) {
            audioFormat = FLOAT_FORMAT;
        }
        // blockAlign and byteRate must agree with the other fields, and the data must hold whole
        // frames. For 44100 Hz stereo 16-bit audio, blockAlign must be 4 and byteRate 176400.
        // Leftover bytes too short for a chunk header leave the pointer before riffEnd and fail
        // the final check.
        if (!formatSeen || dataOffset < 0 || dataSize == 0
                || channels < 1 || channels > MAX_CHANNELS
                || sampleRate < MIN_SAMPLE_RATE || sampleRate > MAX_SAMPLE_RATE
                || !((audioFormat == PCM_FORMAT && (bitsPerSample == 8 || bitsPerSample == 16))
                || (audioFormat == FLOAT_FORMAT && bitsPerSample == 32))
                || blockAlign != channels * (bitsPerSample / 8)
                || byteRate != sampleRate * blockAlign
                || dataSize % blockAlign != 0 || source.getFilePointer() != riffEnd) {
            throw new IOException("unsupported or malformed TTS PCM format");
        }
        WavFormat result = new WavFormat();
        result.audioFormat = audioFormat;
        result.channels = channels;
        result.bitsPerSample = bitsPerSample;
        result.blockAlign = blockAlign;
        result.sampleRate = sampleRate;
        result.byteRate = byteRate;
        result.dataOffset = dataOffset;
        result.dataSize = dataSize;
        result.fileLength = riffEnd;
        return result;
    }

    private static int readUint16Le(RandomAccessFile source) throws IOException {
        // RandomAccessFile reads big-endian, so the bytes are reversed and masked to get the
        // unsigned little-endian value.
        return Short.reverseBytes(source.readShort()) & 0xffff;
    }

    private static long readUint32Le(RandomAccessFile source) throws IOException {
        return Integer.reverseBytes(source.readInt()) & 0xffffffffL;
    }

    private static void writeUint16Le(RandomAccessFile target, int value) throws IOException {
        target.writeShort(Short.reverseBytes((short) value));
    }

    private static void writeUint32Le(RandomAccessFile target, long value) throws IOException {
        target.writeInt(Integer.reverseBytes((int) value));
    }

    /**
     * The parsed layout handed from parseFormat to convertPadded; dataOffset and dataSize locate
     * the sample bytes in the source.
     */
    private static final class WavFormat {
        int audioFormat;
        int channels;
        int bitsPerSample;
        int blockAlign;
        long sampleRate;
        long byteRate;
        long dataOffset;
        long dataSize;
        long fileLength;
    }
}
