/*
 * Parses and validates a 48 kHz, 16-bit PCM WAV file (mono or stereo, at most 30 s of audio and 6
 * MiB in total) and records where its samples lie. It then writes new WAV files from those
 * samples: a padded one that repeats short clips with silence, and a volume-scaled one converted
 * to mono or stereo. The constructor sets every field once and throws IllegalArgumentException on
 * any invalid input. Both writers emit a 44-byte header through the shared little-endian helpers.
 */
package com.lanvevio.jiplus;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class WavTrack {
    static final int MAX_WAV_BYTES = 6 * 1024 * 1024;

    /**
     * Holds the caller's array by reference; buildPaddedWav may return this same array.
     */
    final byte[] data;
    final int channels;
    final int dataOffset;
    final int dataSize;

    WavTrack(byte[] bytes) {
        data = bytes;
        // The RIFF size field must equal the total length minus 8, so files with trailing bytes or
        // truncated files are rejected.
        if (bytes.length < 44 || bytes.length > MAX_WAV_BYTES || !matchesAscii(bytes, 0, "RIFF")
                || !matchesAscii(bytes, 8, "WAVE") || readU32(bytes, 4) != bytes.length - 8) {
            throw new IllegalArgumentException("不是完整的 WAV 文件");
        }
        int offset = 12;
        boolean formatFound = false;
        int offsetAfterChunks = -1;
        int channelCount = 0;
        int audioSize = 0;
        // Each chunk is a 4-byte tag, a 4-byte size and a body; chunks other than "fmt " and
        // "data" are skipped.
        while (offset + 8 <= bytes.length) {
            long size = readU32(bytes, offset + 4);
            int body = offset + 8;
            // size is a long, so the sum cannot overflow int before the bounds comparison.
            if (body + size > bytes.length) {
                throw new IllegalArgumentException("WAV 数据被截断");
            }
            if (matchesAscii(bytes, offset, "fmt ")) {
                // Requires format tag 1 (PCM), a sample rate of 48000 at +4 and 16 bits per sample
                // at +14; a second "fmt " chunk is rejected.
                if (formatFound || size < 16 || readU16(bytes, body) != 1 || readU32(bytes, body + 4) != 48_000
                        || readU16(bytes, body + 14) != 16) {
                    throw new IllegalArgumentException("仅支持 48 kHz / 16 位 PCM WAV");
                }
                channelCount = readU16(bytes, body + 2);
                int frameBytes = channelCount * 2;
                // Block align at +12 must equal channels × 2, and byte rate at +8 must equal that
                // value × 48000; for stereo, 4 and 192000.
                if ((channelCount != 1 && channelCount != 2)
                        || readU16(bytes, body + 12) != frameBytes
                        || readU32(bytes, body + 8) != frameBytes * 48_000) {
                    throw new IllegalArgumentException("WAV 声道或帧长度无效");
                }
                formatFound = true;
            } else if (matchesAscii(bytes, offset, "data")) {
                if (offsetAfterChunks != -1) throw new IllegalArgumentException("WAV 数据块重复");
                // Narrowing is safe here because the earlier checks bound size by the array
                // length, which is at most 6 MiB.
                audioSize = (int) size;
                offsetAfterChunks = body;
            }
            // Chunks are padded to an even length.
            offset = body + (int) size + ((int) size & 1);
        }
        // The audio must be whole frames and at most 30 s, that is channels × 96000 bytes per
        // second × 30; for stereo, 5,760,000 bytes.
        if (!formatFound || offsetAfterChunks < 0 || audioSize <= 0 || audioSize % (channelCount * 2) != 0
                || audioSize > channelCount * 96_000 * 30) {
            throw new IllegalArgumentException("WAV 时长或数据无效（最多 30 秒）");
        }
        channels = channelCount;
        dataOffset = offsetAfterChunks;
        dataSize = audioSize;
    }

    /** Clips shorter than half a second are played three times, separated by silence. */
    byte[] buildPaddedWav() {
        // channels × 48000 bytes is half a second of audio, so longer clips are returned
        // unchanged.
        if (dataSize >= channels * 48_000) return data;
        int frameBytes = channels * 2;
        // channels × 57600 bytes of silence, which is 0.6 s and a whole number of frames.
        int oneBytes = channels * 57_600_000 / 1000;
        // The layout is gap, clip, gap, clip, gap, clip, gap. For a 0.25 s mono clip of 24000
        // bytes: (24000 + 57600) × 3 + 57600 = 302400.
        int totalBytes = (dataSize + oneBytes) * 3 + oneBytes;
        ByteArrayOutputStream output = new ByteArrayOutputStream(totalBytes + 44);
        writeAscii(output, "RIFF");
        // The RIFF size is the data size plus the 36 header bytes that follow the size field.
        writeLittleEndian(output, 36 + totalBytes, 4);
        writeAscii(output, "WAVE");
        writeAscii(output, "fmt ");
        writeLittleEndian(output, 16, 4);
        writeLittleEndian(output, 1, 2);
        writeLittleEndian(output, channels, 2);
        writeLittleEndian(output, 48_000, 4);
        writeLittleEndian(output, 48_000 * frameBytes, 4);
        writeLittleEndian(output, frameBytes, 2);
        writeLittleEndian(output, 16, 2);
        writeAscii(output, "data");
        writeLittleEndian(output, totalBytes, 4);

        // A fresh array is all zeros, which is silence in signed 16-bit PCM.
        byte[] gap = new byte[oneBytes];
        output.write(gap, 0, oneBytes);
        for (int play = 0; play < 3; play++) {
            output.write(data, dataOffset, dataSize);
            output.write(gap, 0, oneBytes);
        }
        return output.toByteArray();
    }

    byte[] renderVolumeWav(int targetChannels, int volumePercent) {
        if ((targetChannels != 1 && targetChannels != 2) || volumePercent < 0 || volumePercent > 200) {
            throw new IllegalArgumentException("音量须为 0–200%");
        }
        // Example: 192000 stereo bytes make 48000 frames; converting to mono gives 96000 data
        // bytes.
        int frames = dataSize / (channels * 2);
        int targetDataBytes = frames * targetChannels * 2;
        ByteArrayOutputStream output = new ByteArrayOutputStream(44 + targetDataBytes);
        writeAscii(output, "RIFF");
        writeLittleEndian(output, 36 + targetDataBytes, 4);
        writeAscii(output, "WAVE");
        writeAscii(output, "fmt ");
        writeLittleEndian(output, 16, 4);
        writeLittleEndian(output, 1, 2);
        writeLittleEndian(output, targetChannels, 2);
        writeLittleEndian(output, 48_000, 4);
        writeLittleEndian(output, 48_000 * targetChannels * 2, 4);
        writeLittleEndian(output, targetChannels * 2, 2);
        writeLittleEndian(output, 16, 2);
        writeAscii(output, "data");
        writeLittleEndian(output, targetDataBytes, 4);

        for (int frame = 0; frame < frames; frame++) {
            for (int channel = 0; channel < targetChannels; channel++) {
                // Mono to stereo copies channel 0 into both outputs, stereo to stereo maps
                // channels one to one, and stereo to mono averages left and right with integer
                // division.
                int sourceChannel = Math.min(channel, channels - 1);
                int sampleOffset = dataOffset + (frame * channels + sourceChannel) * 2;
                // The cast to short restores the sign of the little-endian 16-bit sample.
                int sample = (short) readU16(data, sampleOffset);
                if (targetChannels == 1 && channels == 2) {
                    sample = (sample + (short) readU16(data, sampleOffset + 2)) / 2;
                }
                double scaled = sample * volumePercent / 100.0;
                double limit = 29490.0;
                // Soft-clip amplified samples above the limit.
                if (volumePercent > 100 && Math.abs(scaled) > limit) {
                    scaled = Math.copySign(limit + Math.tanh((Math.abs(scaled) - limit) / 3277.0)
                            * 3277.0, scaled);
                }
                // Rounds and clamps to the signed 16-bit range.
                int rounded = (int) Math.max(-32768, Math.min(32767, Math.round(scaled)));
                writeLittleEndian(output, rounded, 2);
            }
        }
        return output.toByteArray();
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte; exceptions are rethrown as
     * IllegalStateException.
     */
    static String sha256Hex(byte[] bytes) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder result = new StringBuilder();
            for (byte value : hash) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Does no bounds check; the constructor's 44-byte minimum and chunk-walk condition keep the
     * tag offsets in range.
     */
    private static boolean matchesAscii(byte[] bytes, int offset, String value) {
        for (int i = 0; i < value.length(); i++) {
            if (bytes[offset + i] != (byte) value.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Unsigned little-endian 16-bit value from 0 to 65535.
     */
    private static int readU16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Returned as a long so sizes above Integer.MAX_VALUE stay positive.
     */
    private static long readU32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL) | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16) | ((bytes[offset + 3] & 0xffL) << 24);
    }

    private static void writeAscii(ByteArrayOutputStream output, String value) {
        // Writes the low 8 bits of each char, which is exact for ASCII tags.
        for (int i = 0; i < value.length(); i++) output.write(value.charAt(i));
    }

    private static void writeLittleEndian(ByteArrayOutputStream output, int value, int bytes) {
        // Writes the lowest bytes first; for example, 48000 with 4 bytes becomes 0x80 0xBB 0x00
        // 0x00.
        for (int i = 0; i < bytes; i++) output.write((value >>> (8 * i)) & 0xff);
    }
}
