/*
 * Validates a fixed-size 1 GiB image made of a 4096-byte FIP header followed by one payload that
 * must hold an EROFS filesystem. It exposes the payload size, the superblock build time and the
 * filesystem UUID. The constructor rejects any file whose header layout differs from the exact
 * expected one. assertSameImage parses both files to compare their identity, then allows a loaded
 * image to differ from the expected one only in the header's size and terminator fields and in a
 * payload that grows into the expected image's zero tail. computeSha256 hashes a whole file to
 * lowercase hex.
 */
package com.lanvevio.jiplus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

final class CpImageFile {
    /**
     * Exact length every accepted file must have: 1073741824 bytes.
     */
    static final long IMAGE_SIZE = 1024L * 1024L * 1024L;
    private static final int HEADER_SIZE = 4096;
    private static final byte[] CP_GUID = new byte[]{
            (byte) 0x8a, 0x50, 0x46, 0x7f, (byte) 0x89, (byte) 0x9d,
            0x4a, (byte) 0xb3, (byte) 0x9e, (byte) 0x97, (byte) 0x8f,
            (byte) 0xe0, (byte) 0xed, (byte) 0x6d, 0x1d, (byte) 0xcb
    };

    final long payloadSize;
    final long buildTime;
    final String uuid;

    /**
     * Throws IOException at the first difference and returns normally for a permitted variant.
     * Both files are parsed first, so each must pass every constructor check.
     */
    static void assertSameImage(File expectedFile, File loadedFile) throws Exception {
        CpImageFile expected = new CpImageFile(expectedFile);
        CpImageFile loaded = new CpImageFile(loadedFile);
        if (expected.buildTime != loaded.buildTime || !expected.uuid.equals(loaded.uuid)) {
            throw new IOException("镜像构建时间或文件系统身份不同");
        }
        try (RandomAccessFile expectedRaf = new RandomAccessFile(expectedFile, "r");
             RandomAccessFile loadedRaf = new RandomAccessFile(loadedFile, "r")) {
            // Reads both 4096-byte headers. The constructor already requires bytes 80 onward to be
            // zero in both files, so the comparison effectively covers the first 80 bytes.
            byte[] left = new byte[HEADER_SIZE];
            byte[] right = new byte[HEADER_SIZE];
            expectedRaf.readFully(left);
            loadedRaf.readFully(right);
            for (int i = 0; i < left.length; i++) {
                // 载荷长度与终止标记两个字段允许不同
                boolean mutableHeaderField = i >= 40 && i < 48;
                mutableHeaderField |= i >= 72 && i < 80;
                if (!mutableHeaderField && left[i] != right[i]) {
                    throw new IOException("容器出现非许可变更");
                }
            }

            byte[] expectedBuffer = new byte[64 * 1024];
            byte[] loadedBuffer = new byte[64 * 1024];
            // End of the loaded payload. If the loaded payload is not larger than the expected
            // one, the next loop runs zero times. For example, with an expected size of 8192 and a
            // loaded size of 12288, expected-image bytes 12288 to 16383 must be zero.
            long loadedEnd = HEADER_SIZE + loaded.payloadSize;
            // 原镜像中被新载荷占用的区域必须全为零
            for (long position = HEADER_SIZE + expected.payloadSize; position < loadedEnd; ) {
                int length = (int) Math.min(expectedBuffer.length, loadedEnd - position);
                expectedRaf.seek(position);
                expectedRaf.readFully(expectedBuffer, 0, length);
                for (int i = 0; i < length; i++) {
                    if (expectedBuffer[i] != 0) throw new IOException("新载荷会覆盖非零尾部");
                }
                position += length;
            }

            // From the end of the loaded payload to the end of the file, both images must match
            // byte for byte, read in 64 KiB chunks.
            for (long position = loadedEnd; position < IMAGE_SIZE; ) {
                int length = (int) Math.min(expectedBuffer.length, IMAGE_SIZE - position);
                expectedRaf.seek(position);
                loadedRaf.seek(position);
                expectedRaf.readFully(expectedBuffer, 0, length);
                loadedRaf.readFully(loadedBuffer, 0, length);
                for (int i = 0; i < length; i++) {
                    if (expectedBuffer[i] != loadedBuffer[i]) throw new IOException("镜像尾部被改变");
                }
                position += length;
            }
        }
    }

    /**
     * Streams the file in 64 KiB chunks; each digest byte becomes two lowercase hex digits, giving
     * a 64-character string.
     */
    static String computeSha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte item : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }

    /**
     * Checks run in file order and the first mismatch throws; symbolic links and files of any
     * other length are rejected before the file is opened.
     */
    CpImageFile(File file) throws Exception {
        if (!file.isFile() || Files.isSymbolicLink(file.toPath()) ||
                file.length() != IMAGE_SIZE) {
            throw new IOException("需要完整 1 GiB 普通 CP 镜像文件");
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[HEADER_SIZE];
            raf.readFully(header);
            // Relative little-endian reads advance the buffer, so the get calls must follow the
            // field layout: two ints, a zero long, the 16-byte GUID at offset 16, the offset long
            // at 32 that must equal 4096, then the payload size at 40.
            ByteBuffer fip = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (fip.getInt() != 0xaa640001 || fip.getInt() != 0x12345678 ||
                    fip.getLong() != 0) {
                throw new IOException("未知 FIP 容器");
            }
            byte[] guid = new byte[16];
            fip.get(guid);
            if (!Arrays.equals(guid, CP_GUID) || fip.getLong() != HEADER_SIZE) {
                throw new IOException("未知 CP 载荷或偏移");
            }
            payloadSize = fip.getLong();
            // The size must be a multiple of 4096, at least 4096, and fit after the header. The
            // three longs at 48 to 71 must be zero and the long at 72 must equal size plus 4096,
            // so a size of 8192 needs 12288 there.
            if (payloadSize < HEADER_SIZE || payloadSize > IMAGE_SIZE - HEADER_SIZE ||
                    payloadSize % HEADER_SIZE != 0 || fip.getLong() != 0 || fip.getLong() != 0 ||
                    fip.getLong() != 0 || fip.getLong() != payloadSize + HEADER_SIZE) {
                throw new IOException("载荷长度、条目数或终止标记无效");
            }
            for (int i = 80; i < HEADER_SIZE; i++) {
                if (header[i] != 0) throw new IOException("未知 FIP 扩展字段");
            }

            byte[] superblock = new byte[128];
            // The superblock starts 1024 bytes into the payload, at file offset 5120. The absolute
            // getInt and getShort reads that follow don't move the buffer position.
            raf.seek(HEADER_SIZE + 1024L);
            raf.readFully(superblock);
            ByteBuffer erofs = ByteBuffer.wrap(superblock).order(ByteOrder.LITTLE_ENDIAN);
            // Besides the fixed values at offsets 0, 8, 12, 80 and 84, the unsigned 32-bit value
            // at offset 36 times 4096 must equal payloadSize; for example, 2 gives 8192.
            if (erofs.getInt(0) != 0xe0f5e1e2 || erofs.getInt(8) != 1 ||
                    superblock[12] != 12 || erofs.getInt(80) != 0 ||
                    erofs.getShort(84) != 0 ||
                    Integer.toUnsignedLong(erofs.getInt(36)) * 4096 != payloadSize) {
                throw new IOException("不兼容的 EROFS 结构");
            }
            buildTime = erofs.getLong(24);
            // Bytes 48 to 63 become the UUID as two longs in big-endian order, the default for a
            // wrapped buffer.
            ByteBuffer identity = ByteBuffer.wrap(superblock, 48, 16);
            uuid = new UUID(identity.getLong(), identity.getLong()).toString();
        }
    }
}
