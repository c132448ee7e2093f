/*
 * Turns a text into a QR symbol grid. encodeText picks the version from the capacity helpers,
 * packs mode, length and bytes with BitBuffer, pads to the data capacity, and has interleave split
 * the codewords into blocks and add Reed-Solomon error correction through generator, remainder and
 * multiply. drawSymbol then places function patterns, codewords, format and version bits for each
 * of eight masks, and penalty keeps the cheapest grid. The static capacity and function-map
 * helpers are shared with QrCodeDecoder, and mask bits come from QrCodeDecoder.isMaskBitSet. The
 * finished grid is read only through isDark.
 */
package com.lanvevio.jiplus;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * QR code symbol for a text: byte mode, low error correction, the smallest version (1 to 40)
 * that holds the UTF-8 bytes, and the mask with the lowest penalty. QrCodeDecoder reads the same
 * layout back, using the static tables below.
 */
final class QrCodeEncoder {
    /**
     * Both tables are indexed by version minus one; version 1 has 7 error correction codewords in
     * 1 block, leaving 26 - 7 = 19 data codewords.
     */
    private static final int[] ECC_PER_BLOCK = {7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28,
            28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30};
    private static final int[] BLOCKS = {1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8,
            8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25};

    final int version;
    final int size;
    private final boolean[][] modules;

    private QrCodeEncoder(int version, boolean[][] modules) {
        this.version = version;
        this.size = modules.length;
        this.modules = modules;
    }

    boolean isDark(int x, int y) {
        return modules[y][x];
    }

    static int getEccCodewordsPerBlock(int version) {
        return ECC_PER_BLOCK[version - 1];
    }

    static int numBlocks(int version) {
        return BLOCKS[version - 1];
    }

    /**
     * Data plus error correction codewords; leftover remainder bits are not counted.
     */
    static int totalCodewords(int version) {
        // Counts modules free for codewords; version 1 gives 144 + 64 = 208 modules, so 26
        // codewords. Version 7 gives 1744, minus 140 for alignment patterns and 36 for version
        // areas, leaving 1568, so 196 codewords.
        int modules = (16 * version + 128) * version + 64;
        if (version >= 2) {
            int align = version / 7 + 2;
            modules -= (25 * align - 10) * align - 55;
            if (version >= 7) modules -= 36;
        }
        return modules / 8;
    }

    private static int dataCodewords(int version) {
        return totalCodewords(version) - getEccCodewordsPerBlock(version) * numBlocks(version);
    }

    private static int[] alignmentPositions(int version) {
        if (version == 1) return new int[0];
        int count = version / 7 + 2;
        int size = 17 + 4 * version;
        // Version 32 needs a fixed step; otherwise the formula rounds the spacing to an even
        // number. For version 2: count 2, size 25, step (8 + 4 + 1) / 2 * 2 = 12, giving positions
        // 6 and 18.
        int step = version == 32 ? 26 : (version * 4 + count * 2 + 1) / (count * 2 - 2) * 2;
        int[] positions = new int[count];
        positions[0] = 6;
        // The last center is pinned at size - 7 and earlier ones step back from it; the first is
        // always 6 whatever the step leaves.
        for (int i = count - 1, position = size - 7; i >= 1; i--, position -= step) positions[i] = position;
        return positions;
    }

    /**
     * Indexed [y][x]: finders with separators, timing lines, alignment patterns, both format
     * areas with the dark module, and the version areas from version 7.
     */
    static boolean[][] createFunctionPatternMap(int version) {
        int size = 17 + 4 * version;
        boolean[][] map = new boolean[size][size];
        // The 9x9, 8x9 and 9x8 blocks cover each finder with its separator plus the format areas;
        // the bottom-left block also covers the dark module at (8, size - 8).
        fill(map, 0, 0, 9, 9);
        fill(map, size - 8, 0, 8, 9);
        fill(map, 0, size - 8, 9, 8);
        fill(map, 6, 0, 1, size);
        fill(map, 0, 6, size, 1);
        int[] positions = alignmentPositions(version);
        for (int i = 0; i < positions.length; i++) {
            for (int j = 0; j < positions.length; j++) {
                // Alignment centers that would overlap the three finder corners are skipped.
                boolean corner = i == 0 && j == 0 || i == 0 && j == positions.length - 1 || i == positions.length - 1 && j == 0;
                if (!corner) fill(map, positions[i] - 2, positions[j] - 2, 5, 5);
            }
        }
        if (version >= 7) {
            fill(map, size - 11, 0, 3, 6);
            fill(map, 0, size - 11, 6, 3);
        }
        return map;
    }

    private static void fill(boolean[][] map, int x, int y, int width, int height) {
        for (int dy = 0; dy < height; dy++) for (int dx = 0; dx < width; dx++) map[y + dy][x + dx] = true;
    }

    static QrCodeEncoder encodeText(String text) {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        int version = 1;
        // Needs 4 mode bits, a count of 8 bits up to version 9 or 16 above, and 8 bits per byte.
        // With 17 bytes: 4 + 8 + 136 = 148 bits, which fits version 1's 152; 18 bytes need 156 and
        // move to version 2.
        while (4 + (version <= 9 ? 8 : 16) + bytes.length * 8 > dataCodewords(version) * 8) {
            if (++version > 40) throw new IllegalArgumentException("内容太长，无法生成二维码");
        }
        int capacity = dataCodewords(version);
        BitBuffer bits = new BitBuffer();
        bits.append(0x4, 4);
        bits.append(bytes.length, version <= 9 ? 8 : 16);
        for (byte b : bytes) bits.append(b & 0xFF, 8);
        // Terminator of up to four zero bits, shortened when capacity is nearly full, then zeros
        // up to a byte boundary so every bit is flushed into toBytes.
        bits.append(0, Math.min(4, capacity * 8 - bits.length));
        bits.append(0, (8 - bits.length % 8) % 8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(bits.toBytes(), 0, bits.length / 8);
        // XOR with 0xEC ^ 0x11 alternates the pad byte between 0xEC and 0x11 until capacity is
        // reached.
        for (int pad = 0xEC; data.size() < capacity; pad ^= 0xEC ^ 0x11) data.write(pad);
        byte[] codewords = interleave(version, data.toByteArray());

        boolean[][] function = createFunctionPatternMap(version);
        boolean[][] best = null;
        int bestPenalty = Integer.MAX_VALUE;
        // Strict less-than keeps the lowest mask number on a tied penalty.
        for (int mask = 0; mask < 8; mask++) {
            boolean[][] candidate = drawSymbol(version, function, codewords, mask);
            int penalty = penalty(candidate);
            if (penalty < bestPenalty) {
                best = candidate;
                bestPenalty = penalty;
            }
        }
        return new QrCodeEncoder(version, best);
    }

    /**
     * Short blocks come first; data codewords are interleaved across blocks, then the error
     * correction codewords.
     */
    private static byte[] interleave(int version, byte[] data) {
        int blocks = numBlocks(version), ecc = getEccCodewordsPerBlock(version), total = totalCodewords(version);
        // The last total % blocks blocks hold one extra data codeword; all blocks share the same
        // error correction count.
        int shortBlocks = blocks - total % blocks, shortLength = total / blocks;
        int[][] dataBlocks = new int[blocks][], eccBlocks = new int[blocks][];
        int[] divisor = generator(ecc);
        for (int block = 0, offset = 0; block < blocks; block++) {
            int length = shortLength - ecc + (block < shortBlocks ? 0 : 1);
            dataBlocks[block] = new int[length];
            for (int i = 0; i < length; i++) dataBlocks[block][i] = data[offset++] & 0xFF;
            eccBlocks[block] = remainder(dataBlocks[block], divisor);
        }
        byte[] result = new byte[total];
        int index = 0;
        // Running i up to the long data length takes the long blocks' extra codeword last, while
        // the length check skips short blocks for that round.
        for (int i = 0; i <= shortLength - ecc; i++) for (int block = 0; block < blocks; block++) if (i < dataBlocks[block].length) result[index++] = (byte) dataBlocks[block][i];
        for (int i = 0; i < ecc; i++) for (int block = 0; block < blocks; block++) result[index++] = (byte) eccBlocks[block][i];
        return result;
    }

    /**
     * Carry-less product in GF(256), reduced by 0x11D whenever bit 8 appears, scanning b from its
     * high bit down.
     */
    private static int multiply(int a, int b) {
        int product = 0;
        for (int i = 7; i >= 0; i--) {
            product = (product << 1) ^ ((product >>> 7) * 0x11D);
            product ^= ((b >>> i) & 1) * a;
        }
        return product;
    }

    /**
     * Builds the product of (x - 2^i) for i from 0 to degree - 1, highest coefficient first, with
     * the leading 1 left out.
     */
    private static int[] generator(int degree) {
        int[] result = new int[degree];
        result[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < degree; j++) {
                result[j] = multiply(result[j], root);
                if (j + 1 < degree) result[j] ^= result[j + 1];
            }
            root = multiply(root, 0x02);
        }
        return result;
    }

    /**
     * Polynomial long division done as a shift register: each data byte is shifted in and the
     * divisor scaled by the outgoing term is XORed in; the register ends up holding the error
     * correction codewords.
     */
    private static int[] remainder(int[] data, int[] divisor) {
        int[] result = new int[divisor.length];
        for (int value : data) {
            int factor = value ^ result[0];
            System.arraycopy(result, 1, result, 0, result.length - 1);
            result[result.length - 1] = 0;
            for (int i = 0; i < result.length; i++) result[i] ^= multiply(divisor[i], factor);
        }
        return result;
    }

    private static boolean[][] drawSymbol(int version, boolean[][] function, byte[] codewords, int mask) {
        int size = function.length;
        boolean[][] modules = new boolean[size][size];
        // Rings at distance 0, 1 and 3 are dark; rings 2 and 4 are light, ring 4 being the
        // separator, which is clipped at the symbol edge.
        drawFinder(modules, 3, 3);
        drawFinder(modules, size - 4, 3);
        drawFinder(modules, 3, size - 4);
        // Timing lines alternate, dark on even indexes.
        for (int i = 8; i < size - 8; i++) modules[6][i] = modules[i][6] = i % 2 == 0;
        int[] positions = alignmentPositions(version);
        for (int i = 0; i < positions.length; i++) {
            for (int j = 0; j < positions.length; j++) {
                boolean corner = i == 0 && j == 0 || i == 0 && j == positions.length - 1 || i == positions.length - 1 && j == 0;
                if (corner) continue;
                // Dark center and outer ring, light ring at distance one.
                for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) modules[positions[j] + dy][positions[i] + dx] = Math.max(Math.abs(dx), Math.abs(dy)) != 1;
            }
        }
        int index = 0;
        // Codewords fill two-column strips from the right, alternating upward and downward; the
        // vertical timing column 6 is skipped by moving that strip to columns 5 and 4.
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int vertical = 0; vertical < size; vertical++) {
                int y = (((right + 1) & 2) == 0) ? size - 1 - vertical : vertical;
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    if (function[y][x]) continue;
                    // Remainder modules past the last codeword get a zero bit, which the mask may
                    // still flip.
                    boolean bit = index < codewords.length * 8 && ((codewords[index >>> 3] >>> (7 - (index & 7))) & 1) != 0;
                    index++;
                    modules[y][x] = bit ^ QrCodeDecoder.isMaskBitSet(mask, x, y);
                }
            }
        }
        // Data bits 01 for low error correction plus the three mask bits get a 10-bit BCH
        // remainder with 0x537 and the fixed XOR 0x5412.
        int data = 8 | mask, rem = data;
        for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        int format = ((data << 10) | rem) ^ 0x5412;
        // One copy of the 15 format bits goes around the top-left finder skipping the timing row
        // and column; the other is split between the top-right and bottom-left corners.
        for (int i = 0; i <= 5; i++) modules[i][8] = bit(format, i);
        modules[7][8] = bit(format, 6);
        modules[8][8] = bit(format, 7);
        modules[8][7] = bit(format, 8);
        for (int i = 9; i < 15; i++) modules[8][14 - i] = bit(format, i);
        for (int i = 0; i < 8; i++) modules[8][size - 1 - i] = bit(format, i);
        for (int i = 8; i < 15; i++) modules[size - 15 + i][8] = bit(format, i);
        modules[size - 8][8] = true;
        if (version >= 7) {
            int versionRem = version;
            // Version number plus a 12-bit BCH remainder with 0x1F25, drawn as 18 bits into both
            // mirrored 6x3 areas.
            for (int i = 0; i < 12; i++) versionRem = (versionRem << 1) ^ ((versionRem >>> 11) * 0x1F25);
            int versionBits = version << 12 | versionRem;
            for (int i = 0; i < 18; i++) {
                int a = size - 11 + i % 3, b = i / 3;
                modules[b][a] = modules[a][b] = bit(versionBits, i);
            }
        }
        return modules;
    }

    private static void drawFinder(boolean[][] modules, int cx, int cy) {
        int size = modules.length;
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int x = cx + dx, y = cy + dy, distance = Math.max(Math.abs(dx), Math.abs(dy));
                if (x >= 0 && x < size && y >= 0 && y < size) modules[y][x] = distance != 2 && distance != 4;
            }
        }
    }

    private static boolean bit(int value, int index) {
        return ((value >>> index) & 1) != 0;
    }

    /**
     * The four penalty rules of the QR standard: runs of five or more, 2x2 blocks, finder-like
     * 1:1:3:1:1 patterns beside four light modules, and the dark share away from half.
     */
    private static int penalty(boolean[][] m) {
        // Rows are scanned on pass 0 and columns on pass 1. A run of n at least 5 adds n - 2. The
        // 11-bit window 10111010000 or 00001011101 adds 40.
        int size = m.length, result = 0, dark = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int a = 0; a < size; a++) {
                int run = 1, pattern = 0;
                for (int b = 0; b < size; b++) {
                    boolean here = pass == 0 ? m[a][b] : m[b][a];
                    if (b > 0) {
                        boolean before = pass == 0 ? m[a][b - 1] : m[b - 1][a];
                        if (here == before) {
                            run++;
                        } else {
                            if (run >= 5) result += run - 2;
                            run = 1;
                        }
                    }
                    pattern = ((pattern << 1) & 0x7FF) | (here ? 1 : 0);
                    if (b >= 10 && (pattern == 0x5D0 || pattern == 0x05D)) result += 40;
                }
                if (run >= 5) result += run - 2;
            }
        }
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (m[y][x]) dark++;
                // Each 2x2 square of one colour adds 3; overlapping squares count separately.
                if (x + 1 < size && y + 1 < size && m[y][x] == m[y][x + 1] && m[y][x] == m[y + 1][x] && m[y][x] == m[y + 1][x + 1]) result += 3;
            }
        }
        int total = size * size;
        // Adds 10 per started 5% step away from half dark; for 441 modules, 230 dark adds 0, while
        // 265 dark gives (890 + 440) / 441 = 3 and adds 20.
        result += (Math.abs(dark * 20 - total * 10) + total - 1) / total * 10 - 10;
        return result;
    }

    private static final class BitBuffer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current, length;

        /**
         * Appends the low count bits of value, most significant first; a partial byte stays in
         * current, so toBytes returns only complete bytes.
         */
        void append(int value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                current = (current << 1) | ((value >>> i) & 1);
                if (++length % 8 == 0) {
                    bytes.write(current);
                    current = 0;
                }
            }
        }

        byte[] toBytes() {
            return bytes.toByteArray();
        }
    }
}
