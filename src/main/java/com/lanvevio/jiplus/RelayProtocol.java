/*
 * Frame rules for the relay link: MAC formatting, validation and decoding of four frame types,
 * replay checks, and reassembly of chunked messages. A typical path is FragmentAssembler joining
 * chunks into one buffer, parseFrame checking it, and SessionTracker accepting it only if it
 * carries the current key and sequence and a counter higher than any accepted before. Numbers are
 * 32-bit little-endian; every frame starts with type, three such values (bytes 1–12) and, except
 * type 4, a six-byte MAC at offset 13.
 */
package com.lanvevio.jiplus;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/** 封包常量、解析与分片重组。 */
public final class RelayProtocol {
    public static final String UUID_PRIMARY = "d973f2e0-b19e-4d42-9e92-731ee52a7902";
    public static final String UUID_SECONDARY = "d973f2e1-b19e-4d42-9e92-731ee52a7902";
    public static final String UUID_TERTIARY = "d973f2e2-b19e-4d42-9e92-731ee52a7902";

    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;
    public static final int TYPE_THIRD = 3;
    public static final int TYPE_FOURTH = 4;
    /**
     * Largest accepted frame and largest reassembled message, in bytes.
     */
    public static final int MAX_FRAME_SIZE = 384;
    public static final int MAX_LABEL_LENGTH = 32;

    public static boolean not(boolean value) { return !value; }

    public static boolean nand(boolean left, boolean right) { return !left || !right; }

    /**
     * Reads six bytes from the offset as upper-case, colon-separated hex; the caller must supply
     * at least offset+6 bytes.
     */
    public static String formatMac(byte[] data, int offset) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) value.append(':');
            value.append(String.format(Locale.US, "%02X", data[offset + i] & 0xff));
        }
        return value.toString();
    }

    public static byte[] parseMac(String value) {
        // The format is checked first, so each of the six parts is exactly two hex digits.
        if (!isMac(value)) throw new IllegalArgumentException("MAC");
        byte[] mac = new byte[6];
        String[] parts = value.split(":");
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        return mac;
    }

    /** 校验封包长度和各类型的结构，不合格时返回 null。 */
    public static PacketFrame parseFrame(byte[] data) {
        // Sizes by type: type 4 is exactly 13 bytes; type 3 is exactly 20, with a final 0 or 1
        // byte; types 1 and 2 have a 23-byte header plus a name of up to 31 bytes and a payload of
        // 1–255 bytes whose lengths sum to the total. Example: a name length of 4 and a payload
        // length of 10 require 37 bytes.
        if (data == null || data.length < 13 || data.length > MAX_FRAME_SIZE) return null;
        int type = data[0] & 0xff;
        if (type == TYPE_FOURTH) return data.length == 13 ? new PacketFrame(data) : null;
        if (type == TYPE_THIRD) {
            if (data.length == 20 && (data[19] == 0 || data[19] == 1)) return new PacketFrame(data);
            return null;
        }
        if ((type != TYPE_FIRST && type != TYPE_SECOND) || data.length < 23) return null;
        int nameLength = data[20] & 0xff;
        // The payload length is two bytes, low byte first, at offsets 21–22.
        int payloadLength = (data[21] & 0xff) | ((data[22] & 0xff) << 8);
        if (nameLength <= 31 && payloadLength >= 1 && payloadLength <= 255
                && 23 + nameLength + payloadLength == data.length) return new PacketFrame(data);
        return null;
    }

    /** 解析后的封包字段；长度由 parseFrame 预先校验。 */
    public static final class PacketFrame {
        public final int type;
        public final long valueA;
        public final long valueB;
        public final long valueC;
        public final String address;
        public final int flags;
        public final String text;
        public final byte[] payload;

        private PacketFrame(byte[] data) {
            type = data[0] & 0xff;
            valueA = readUint32(data, 1);
            valueB = readUint32(data, 5);
            valueC = readUint32(data, 9);
            if (type == TYPE_FOURTH) {
                address = "";
                flags = 0;
                text = "";
                payload = new byte[0];
                return;
            }
            address = formatMac(data, 13);
            if (type == TYPE_THIRD) {
                flags = 0;
                text = "";
                payload = new byte[]{data[19]};
                return;
            }
            // For types 1 and 2, byte 19 carries flags; for type 3 the same byte becomes the
            // one-byte payload.
            flags = data[19];
            int nameLength = data[20] & 0xff;
            // A name length of 0 gives an empty text.
            text = new String(data, 23, nameLength, StandardCharsets.UTF_8);
            payload = Arrays.copyOfRange(data, 23 + nameLength, data.length);
        }
    }

    /** 只接受严格递增的非零计数。 */
    public static final class MonotonicCounter {
        /**
         * Starts at 0, so the first accepted value may be any positive count.
         */
        private long last;

        public boolean advance(long value) {
            if (value == 0 || value <= last) return false;
            last = value;
            return true;
        }

        public void reset() { last = 0; }
    }
    /** 按会话标识、序号和递增计数校验封包。 */
    public static final class SessionTracker {
        private final MonotonicCounter window = new MonotonicCounter();
        private long frameKey;
        private long frameSeq;
        private boolean armed;

        /**
         * Needs a nonzero key, a matching key and sequence, and, until armed, a type 4 frame. The
         * counter check comes last, so a frame rejected on the other fields does not use up its
         * counter value.
         */
        public boolean verifyAndArm(PacketFrame frame) {
            if (frame == null || frameKey == 0
                    || frame.valueA != frameKey || frame.valueB != frameSeq
                    || (!armed && frame.type != TYPE_FOURTH) || !window.advance(frame.valueC)) return false;
            armed = true;
            return true;
        }

        /**
         * Changes the expected sequence and requires a new type 4 frame, but keeps the counter, so
         * old counter values stay rejected.
         */
        public void resetSequence(long sequence) {
            frameSeq = sequence;
            armed = false;
        }

        /**
         * Checks only the key and a fresh counter, ignoring sequence and armed state, and advances
         * the counter on success.
         */
        public boolean acceptsFrame(PacketFrame frame) {
            return frame != null && frameKey != 0 && frame.valueA == frameKey && window.advance(frame.valueC);
        }

        public boolean isArmed() { return armed; }

        /**
         * Clears the counter too, so counting restarts from zero under the new key.
         */
        public void reset(long key, long sequence) {
            frameKey = key;
            frameSeq = sequence;
            armed = false;
            window.reset();
        }

        public void setSequence(long sequence) { frameSeq = sequence; }
    }

    /** 按序重组 0xA1 分片；乱序、超时或超长时清空缓冲并抛出异常。 */
    public static final class FragmentAssembler {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private int messageId = -1;
        private int count;
        private long startTime;

        /**
         * Each chunk has byte 0 = 0xA1, a message id, a sequence number starting at 0, a
         * last-chunk flag (1 = final), then 1–240 data bytes. Returns null while more chunks are
         * due. Example: two chunks of 240 data bytes fail on the second because 480 exceeds 384.
         */
        public byte[] reassemble(byte[] data, long now) {
            if (data == null || data.length < 5 || data.length > 244
                    || (data[0] & 0xff) != 161 || (data[3] & 0xff) > 1) {
                reset();
                throw new IllegalArgumentException("chunk");
            }
            int sequence = data[2] & 0xff;
            // Sequence 0 always starts over, discarding any unfinished message.
            if (sequence == 0) {
                reset();
                messageId = data[1] & 0xff;
                startTime = now;
            }
            // Fails if the id differs (including a nonzero sequence with nothing started), a chunk
            // is skipped or repeated, more than 1000 ms have passed since chunk 0, or the total
            // would exceed the frame limit.
            if (messageId != (data[1] & 0xff) || sequence != count || now - startTime > 1000L
                    || buffer.size() + data.length - 4 > MAX_FRAME_SIZE) {
                reset();
                throw new IllegalArgumentException("fragment order/size/age");
            }
            buffer.write(data, 4, data.length - 4);
            count++;
            if (data[3] == 0) return null;
            byte[] complete = buffer.toByteArray();
            reset();
            return complete;
        }

        public void reset() {
            buffer.reset();
            messageId = -1;
            count = 0;
        }
    }

    /**
     * Little-endian and unsigned, e.g. bytes 01 02 00 00 give 513.
     */
    public static long readUint32(byte[] data, int offset) {
        return (data[offset] & 0xffL)
                | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16)
                | ((data[offset + 3] & 0xffL) << 24);
    }

    public static boolean isMac(String value) { return value != null && value.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}"); }

    public static void writeUint32(ByteArrayOutputStream out, long value) {
        // Writes the low byte first, the reverse of readUint32; bits above 32 are dropped.
        for (int i = 0; i < 4; i++) out.write((int) (value >>> (8 * i)) & 0xff);
    }

    private RelayProtocol() {}
}
