/*
 * Parses and checks an 8-byte board version record, given as 16 hex digits or as raw bytes, and
 * keeps its unsigned fields along with a copy of the bytes. toHex turns that copy back into
 * lowercase hex, so fromHex(toHex()) gives an equal record.
 */
package com.lanvevio.jiplus;

import java.util.Locale;

public final class BoardVersion {
    public static final String UUID_STRING = "d973f2e3-b19e-4d42-9e92-731ee52a7902";

    public final int type;
    public final int major;
    public final int minor;
    public final int patch;
    public final int channels;
    public final int ports;
    private final byte[] raw;

    public static BoardVersion fromHex(String hex) {
        // Needs exactly 16 hex digits; each pair is parsed in base 16 and cast to a byte, so
        // values above 7f turn negative and are masked back with 0xff when read.
        if (hex == null || !hex.matches("[0-9a-fA-F]{16}")) return null;
        byte[] bytes = new byte[8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return fromBytes(bytes);
    }

    public static BoardVersion fromBytes(byte[] value) {
        // Byte 0 must be 1, the type byte must be nonzero and the last byte must be zero, or null
        // is returned.
        if (value == null || value.length != 8 || value[0] != 1
                || value[1] == 0 || value[7] != 0) return null;
        int channels = value[5] & 0xff;
        // Channel count must be a power of two between 1 and 64
        if (channels < 1 || channels > 64 || (channels & (channels - 1)) != 0) return null;
        // The port count in byte 6 may be at most 48.
        if ((value[6] & 0xff) > 48) return null;
        return new BoardVersion(value);
    }

    public String toHex() {
        StringBuilder out = new StringBuilder();
        // Writes each byte as two lowercase hex digits; Locale.ROOT keeps the output the same in
        // any default locale.
        for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    public String getBoardName() {
        if (type == 1) return "吉联开发板版（大板）";
        if (type == 2) return "吉联 Super Mini";
        return "吉联（未知板型 " + type + "）";
    }

    public String getVersion() {
        return major + "." + minor + "." + patch;
    }

    private BoardVersion(byte[] value) {
        // The array is cloned so later changes to the caller's array do not alter this record.
        raw = value.clone();
        type = value[1] & 0xff;
        major = value[2] & 0xff;
        minor = value[3] & 0xff;
        patch = value[4] & 0xff;
        channels = value[5] & 0xff;
        ports = value[6] & 0xff;
    }
}
