/*
 * Holds fixed values and helpers for a BLE button-and-knob device: recognising it by name or by a
 * 64-byte advertisement, labelling its keys and actions, and listing its action keys.
 * ButtonTracker turns a stream of event code strings into numbered AdvFrame records. It times
 * presses so that each slot yields a short or a long press code.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class DeviceConstants {
    static final String DEVICE_MODEL = "ulanzi_d100h";
    static final String DEVICE_PREFIX = "ULANZI:";
    static final String DEVICE_NAME_PREFIX = "JIPLUS_D100H_1 ";
    static final String PAIR_KEY_HEX = "0b40332591188c173a434f27e621688f29b4d3b9f17020ab15539fbc7332a4d2";
    static final String HEADER_TAG_HEX = "3890c499a360aaad";
    static final String FOOTER_TAG_HEX = "21f45eb71c3587ab";

    static final String[] PRESS_DOWN_CODES = {
            "8e8f5e16ec67281e",
            "22d73cfa751ffbc7",
            "983ae16d833a42a4",
            "3d2e482ac73d9006",
            "2e426bb625bb36dd",
            "e6ae57c883933971",
            "ff79b4421864a3f1"
    };

    static final String[] PRESS_UP_CODES = {
            "028db3660224d0c7",
            "96f6b51a60f4ff67",
            "abc5377eda49be8b",
            "446e3a0ed925a0a2",
            "250846c7e37615f9",
            "dc24a2910177965f",
            "73d198d9c446dfb2"
    };

    static final String[] SLOT_LABELS = {"顶部左", "顶部中", "顶部右", "左侧上", "左侧下", "右侧上", "右侧下"};

    /**
     * Accepts only an exactly 64-byte payload whose bytes 8 to 15 equal the header tag, and
     * returns bytes 0 to 7 as 16 lowercase hex characters; anything else gives an empty string.
     */
    static String extractDeviceId(byte[] advertisement) {
        if (advertisement == null || advertisement.length != 64
                || !HEADER_TAG_HEX.equals(toHex(Arrays.copyOfRange(advertisement, 8, 16)))) {
            return "";
        }
        return toHex(Arrays.copyOf(advertisement, 8));
    }

    static boolean isUlanziName(String name) {
        // Matches the device prefix at the start of the name, or one exact fixed name built from
        // two literals.
        return name != null && (name.startsWith(DEVICE_PREFIX) || ("SIM:" + "ULANZI").equals(name));
    }

    static String localizeAction(String action) {
        if ("right".equals(action)) return "顺时针旋转";
        if ("left".equals(action)) return "逆时针旋转";
        if ("click".equals(action)) return "按一下";
        return DeviceRepository.getActionLabel(action);
    }

    /**
     * Yields 17 keys in this order: a click key and a long key for each slot 1 to 7, then click,
     * right and left.
     */
    static List<String> buildButtonKeys() {
        final List<String> keys = new ArrayList<String>();
        for (int slot = 1; slot <= 7; slot++) {
            keys.add("mi_" + slot + "_click");
            keys.add("mi_" + slot + "_long");
        }
        keys.addAll(Arrays.asList("click", "right", "left"));
        return keys;
    }

    // 生成 64 字节数据：前 16 字节取自固定十六进制串（其后 8 字节即头部标记），其余为 0。
    static byte[] decodeKeyBytes() {
        final byte[] key = new byte[64];
        for (int index = 0; index < 16; index++) {
            final int offset = index * 2;
            key[index] = (byte) Integer.parseInt("24569ef228e145a13890c499a360aaad".substring(offset, offset + 2), 16);
        }
        return key;
    }

    /**
     * Masks each byte to 0..255 before formatting, so -1 becomes "ff" rather than a sign-extended
     * value.
     */
    static String toHex(byte[] bytes) {
        final StringBuilder builder = new StringBuilder();
        for (byte item : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return builder.toString();
    }

    /**
     * Keys "mi_1" to "mi_7" take their label from SLOT_LABELS[slot - 1], so "mi_3" uses the third
     * label; unknown keys come back unchanged.
     */
    static String localizeKey(String key) {
        if ("device".equals(key)) return "中央旋钮";
        for (int slot = 1; slot <= 7; slot++) {
            if (("mi_" + slot).equals(key)) return "按键 " + slot + " · " + SLOT_LABELS[slot - 1];
        }
        return key;
    }

    static final class ButtonTracker {
        /**
         * Press start time per slot, where -1 means no press is pending. The constructor's reset
         * sets this, since the default 0 would read as a press at time 0.
         */
        private final long[] lastPressTimes = new long[7];
        private long pendingStart = -1L;
        /**
         * Counts emitted frames only; reset leaves it running, so numbering keeps rising across
         * resets.
         */
        private int sequence;

        ButtonTracker() {
            reset();
        }

        /**
         * A down code records the start only when no press is pending, so repeated downs keep the
         * first time. The matching up code clears it and yields slot index + 1, with 52 for a hold
         * of 600 ms or more and 49 otherwise. It yields nothing if no press was pending, the clock
         * went back or the hold exceeded 30 s. Example: down at 1000 and up at 1700 is a 700 ms
         * hold, giving 52.
         */
        ModelCodeChecker.AdvFrame handleEvent(String code, long now) {
            int slot = 0;
            int deviceCode = 0;
            for (int index = 0; index < PRESS_DOWN_CODES.length; index++) {
                if (PRESS_DOWN_CODES[index].equals(code)) {
                    if (lastPressTimes[index] < 0L) lastPressTimes[index] = now;
                    return null;
                }
                if (PRESS_UP_CODES[index].equals(code)) {
                    final long started = lastPressTimes[index];
                    lastPressTimes[index] = -1L;
                    if (started < 0L || now < started) return null;
                    final long duration = now - started;
                    if (duration > 30000L) return null;
                    slot = index + 1;
                    deviceCode = duration >= 600L ? 52 : 49;
                    break;
                }
            }
            // These codes leave slot 0. The first arms a pending start, and the second yields 49
            // only within 250 ms of it. Two more codes map straight to 53 and 54, and any other
            // code returns null.
            if ("838cc9ca145c72ed".equals(code)) {
                pendingStart = now;
                return null;
            }
            if ("85138e54a3497900".equals(code)) {
                final long started = pendingStart;
                pendingStart = -1L;
                if (started < 0L || now < started || now - started > 250L) return null;
                deviceCode = 49;
            }
            if ("3edd5f9e876af42c".equals(code)) deviceCode = 53;
            if ("b06be536dbe92e9d".equals(code)) deviceCode = 54;
            if (deviceCode == 0) return null;
            final ModelCodeChecker.AdvFrame packet = new ModelCodeChecker.AdvFrame();
            packet.source = "ulanzi-gatt";
            packet.sequence = ++sequence;
            packet.slot = slot;
            packet.deviceCode = deviceCode;
            packet.rotation = ModelCodeChecker.isRotationKey(deviceCode) ? 1 : 0;
            return packet;
        }

        void reset() {
            java.util.Arrays.fill(lastPressTimes, -1L);
            pendingStart = -1L;
        }
    }

}
