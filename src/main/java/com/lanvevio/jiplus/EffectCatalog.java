package com.lanvevio.jiplus;

import java.util.UUID;

/**
 * The 21 light effects of the Sidande 流光 190 (ids 0..20, as EffectSettings parses them) and its
 * GATT layout: service A002 with the write characteristic C304 and the notify characteristic C305
 * (AccountStore's protocol check). The pickers list only the enabled ones, in id order.
 *
 * <p>The set-state frame written to C304 is 11 bytes: 0xA5, command 0x01, mode, brightness,
 * temperature (2 bytes, big endian), hue (2 bytes, big endian), saturation, effect, and a checksum
 * that is the low byte of the sum of the first ten. No code of the app states this layout, nor the
 * effect names or which effects are disabled: those are this file's own.
 */
final class EffectCatalog {
    static final UUID SERVICE_UUID = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_UUID = UUID.fromString("0000c304-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_UUID = UUID.fromString("0000c305-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final int FRAME_HEADER = 0xA5;
    static final int CMD_SET_STATE = 0x01;
    static final int FRAME_LENGTH = 11;

    /** Names by effect id, and which ids the pickers offer. */
    private static final String[] ALL_NAMES = {
            "七彩渐变", "七彩跳变", "七彩呼吸", "红色呼吸", "绿色呼吸", "蓝色呼吸", "黄色呼吸",
            "青色呼吸", "紫色呼吸", "白色呼吸", "红绿渐变", "红蓝渐变", "蓝绿渐变", "七彩流水",
            "七彩追光", "星空闪烁", "七彩爆闪", "红色爆闪", "蓝色爆闪", "红蓝交替爆闪", "音乐律动"};
    private static final boolean[] ENABLED = {
            true, true, true, true, true, true, true,
            true, true, true, true, true, true, true,
            true, true, false, false, false, false, true};

    /** Names of the enabled effects, in id order; index i belongs to effect idAt(i). */
    static final String[] NAMES = enabledNames();

    private EffectCatalog() {
    }

    private static String[] enabledNames() {
        int count = 0;
        for (boolean enabled : ENABLED) if (enabled) count++;
        String[] names = new String[count];
        int index = 0;
        for (int id = 0; id < ALL_NAMES.length; id++) {
            if (ENABLED[id]) names[index++] = ALL_NAMES[id];
        }
        return names;
    }

    static boolean isEffectEnabled(int id) {
        return id >= 0 && id < ENABLED.length && ENABLED[id];
    }

    /** Position of an effect in NAMES, or -1 for a disabled or unknown id. */
    static int effectIndex(int id) {
        if (!isEffectEnabled(id)) return -1;
        int index = 0;
        for (int i = 0; i < id; i++) if (ENABLED[i]) index++;
        return index;
    }

    /** Effect id of the index-th enabled effect; out-of-range indexes are clamped. */
    static int idAt(int index) {
        int wanted = Math.max(0, Math.min(NAMES.length - 1, index));
        for (int id = 0; id < ENABLED.length; id++) {
            if (ENABLED[id] && wanted-- == 0) return id;
        }
        return 0;
    }

    static String nameOf(int id) {
        if (id < 0 || id >= ALL_NAMES.length) return "光效 " + id;
        return isEffectEnabled(id) ? ALL_NAMES[id] : "该灯效已停用，请重新选择";
    }

    /**
     * Moves steps enabled effects forward (or back when negative), wrapping; a disabled current
     * effect starts from the first enabled one.
     */
    static int step(int id, long steps) {
        int index = Math.max(0, effectIndex(id));
        return idAt(EffectSettings.floorMod(index + steps, NAMES.length));
    }

    /** A lamp whose name carries its model "B190S" (its nameplate reads "B190S LINK"). */
    static boolean isLightName(String name) {
        return name != null && name.toUpperCase(java.util.Locale.ROOT).contains("B190S");
    }

    /** Builds the set-state frame written to C304. */
    static byte[] encode(int mode, int brightness, int temperature, int hue, int saturation,
            int effect) {
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = (byte) FRAME_HEADER;
        frame[1] = (byte) CMD_SET_STATE;
        frame[2] = (byte) mode;
        frame[3] = (byte) brightness;
        frame[4] = (byte) (temperature >> 8);
        frame[5] = (byte) temperature;
        frame[6] = (byte) (hue >> 8);
        frame[7] = (byte) hue;
        frame[8] = (byte) saturation;
        frame[9] = (byte) effect;
        frame[10] = checksum(frame);
        return frame;
    }

    /**
     * Takes the lamp's notifications on C305. Nothing is read from them: the app shows its own
     * settings, "不代表灯具实时回读" (LightControlDialog).
     */
    static void onNotification(byte[] value) {
    }

    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < FRAME_LENGTH - 1; i++) sum += frame[i] & 0xFF;
        return (byte) sum;
    }
}
