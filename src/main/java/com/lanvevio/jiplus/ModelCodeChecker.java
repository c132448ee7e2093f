/*
 * Static helpers that recognise supported remotes by scan name or by service data, decode key
 * events from advertisement and GATT payloads, and build outgoing command frames. Advertisement
 * and GATT parsing yield an AdvFrame holding a key code from 0x31 to 0x36. parseKeyFrame yields a
 * KeyFrame whose mode from 1 to 4 toKeyCode maps to a click code. findServiceData yields a
 * MiServiceData, whose product id and button event drive resolveDeviceName and isSupportedDevice.
 * Every command shares buildFrame's layout, and each IfCapable builder returns null unless
 * capabilityFlags for the device name holds the needed bit.
 */
package com.lanvevio.jiplus;

import java.util.Locale;

public final class ModelCodeChecker {

    /**
     * The six key codes form one unbroken range, which isKeyCode and isPressEvent rely on.
     */
    public static final int KEY_SINGLE_CLICK = 0x31;
    public static final int KEY_DOUBLE_CLICK = 0x32;
    public static final int KEY_LONG_PRESS_DOWN = 0x33;
    public static final int KEY_LONG_PRESS_UP = 0x34;
    public static final int KEY_ROTATE_CW = 0x35;
    public static final int KEY_ROTATE_CCW = 0x36;

    public static final String ZEEKR_KNOB_NAME = "ZEEKR_knob";
    public static final String ZEEK_KNOB_NAME = "ZEEKknob";
    public static final String LYNK_KNOB_NAME = "LYNK_knob";

    public static final String LK_BUTTON_NAME = "LKbutton";
    public static final String ZEEK_BUTTON_NAME = "ZEEKbutton";
    public static final String ZEEKR_BUTTON_NAME = "ZEEKR_button";

    public static final String MI_BUTTON_NAME = "Mi Button";

    public static final String XIAOMI_REMOTE_NAME = "xiaomi.remote.o635yz";
    /**
     * Compared with the little-endian 16-bit product id read from service data.
     */
    public static final int XIAOMI_PRODUCT_ID = 0x4F20;

    public static final String LUMI_REMOTE_NAME = "lumi.remote.mcn001";
    public static final int LUMI_PRODUCT_ID = 0x2387;

    public static final String GIOT_REMOTE_NAME = "giot.remote.v58kwm";
    public static final int GIOT_PRODUCT_ID = 0x3F3A;

    public static final String BTSW1_REMOTE_NAME = "090615.remote.btsw1";
    public static final int BTSW1_PRODUCT_ID = 0x38BB;

    public static final String DE1_REMOTE_NAME = "de1.remote.wjwx8";

    public static final String SERVICE_UUID_1820 = "00001820-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_UUID_2A60 = "00002a60-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_UUID_2A70 = "00002a70-0000-1000-8000-00805f9b34fb";
    /**
     * Short ids in the standard Bluetooth base UUID: 0x2902 is the Client Characteristic
     * Configuration descriptor, 0x180F the Battery Service and 0x2A19 Battery Level.
     */
    public static final String DESCRIPTOR_UUID_2902 = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE_UUID_180F = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_UUID_2A19 = "00002a19-0000-1000-8000-00805f9b34fb";

    /** 能力位，由 {@link #capabilityFlags} 返回 */
    public static final int FLAG_CAP_1 = 1;
    public static final int FLAG_CAP_2 = 1 << 1;
    public static final int FLAG_CAP_4 = 1 << 2;

    private ModelCodeChecker() {
    }

    public static final class AdvFrame {
        public int rawType;
        public int deviceCode;
        public int slot;
        /**
         * Both advertisement parsers set this, so -1 is left only on frames from parseGattFrame,
         * which also marks them with rawType -1.
         */
        public int extra1 = -1;
        public int extra2;
        public int extra3;
        public int extra4;
        public int extra5;
        public boolean fixedLayout;
        public String source = "adv";
        // Frames made from key-server or Ulanzi codes number themselves and mark rotations.
        public int sequence;
        public int rotation;
    }

    public static final class KeyFrame {
        public int keyId;
        public int keyCode;
        /**
         * data and param stay -1 when a layout does not read them; formatKeyEvent omits param when
         * it is negative.
         */
        public int data = -1;
        public boolean isType3;
        public boolean isCompact;
        public int arg1;
        public int arg2;
        public int arg3;
        public int frameType;
        public int param = -1;
        public boolean isSpecial;
    }

    public static final class MiServiceData {
        public int status;
        /**
         * Once parseServiceDataBlock returns a block, productId is set; eventCode, slot and value
         * stay -1 unless a non-pairing object list supplies them.
         */
        public int productId = -1;
        public boolean pairingMode;
        public int eventCode = -1;
        public int param;
        public int slot = -1;
        public int value = -1;
    }

    public static String keyName(int deviceCode) {
        switch (deviceCode) {
            case KEY_SINGLE_CLICK:
                return "单击";
            case KEY_DOUBLE_CLICK:
                return "双击";
            case KEY_LONG_PRESS_DOWN:
                return "长按按下";
            case KEY_LONG_PRESS_UP:
                return "长按释放";
            case KEY_ROTATE_CW:
                return "右旋";
            case KEY_ROTATE_CCW:
                return "左旋";
            default:
                // Codes outside the table fall back to a prefix plus lowercase hex, e.g. 0x40
                // gives the prefix followed by "40".
                return "未知0x" + Integer.toHexString(deviceCode);
        }
    }

    public static String resolveDeviceName(String scanName, MiServiceData svc) {
        // Service data wins over the scan name: a known product id picks its name, and any other
        // product is accepted only under the exact, untrimmed DE1 name. Without service data the
        // name is trimmed and compared ignoring case. An unknown device gives "", not null.
        if (svc != null) {
            switch (svc.productId) {
                case XIAOMI_PRODUCT_ID:
                    return XIAOMI_REMOTE_NAME;
                case LUMI_PRODUCT_ID:
                    return LUMI_REMOTE_NAME;
                case GIOT_PRODUCT_ID:
                    return GIOT_REMOTE_NAME;
                case BTSW1_PRODUCT_ID:
                    return BTSW1_REMOTE_NAME;
                default:
                    return DE1_REMOTE_NAME.equals(scanName) ? DE1_REMOTE_NAME : "";
            }
        }
        if (scanName == null) {
            return "";
        }
        String[] knownNames = {
                XIAOMI_REMOTE_NAME,
                LUMI_REMOTE_NAME,
                GIOT_REMOTE_NAME,
                BTSW1_REMOTE_NAME,
                DE1_REMOTE_NAME,
        };
        for (String name : knownNames) {
            if (name.equalsIgnoreCase(scanName.trim())) {
                return name;
            }
        }
        return "";
    }

    public static boolean isMiButtonName(String name) {
        if (name == null) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.US);
        return normalized.equals("mi button") || normalized.equals("mibutton");
    }

    public static boolean isSupportedDevice(String scanName, MiServiceData svc) {
        if (!resolveDeviceName(scanName, svc).isEmpty()) {
            return true;
        }
        if (isMiButtonName(scanName)) {
            return true;
        }
        // Last fallback: an unnamed device whose service data reported a 0x1001 button event in
        // slot 0 to 3 outside pairing mode. parseServiceDataBlock already rejects slots that
        // toClickCode cannot map, which is the same range.
        return svc != null
                && !svc.pairingMode
                && svc.eventCode == 0x1001
                && svc.slot >= 0
                && svc.slot <= 3;
    }

    public static boolean isXiaomiRemote(String deviceName, MiServiceData svc) {
        // When service data is present the name is ignored, even if it matches.
        if (svc != null) {
            return svc.productId == XIAOMI_PRODUCT_ID;
        }
        return deviceName != null && XIAOMI_REMOTE_NAME.equalsIgnoreCase(deviceName.trim());
    }

    public static boolean isLumiRemote(String deviceName, MiServiceData svc) {
        if (svc != null) {
            return svc.productId == LUMI_PRODUCT_ID;
        }
        return deviceName != null && LUMI_REMOTE_NAME.equalsIgnoreCase(deviceName.trim());
    }

    public static boolean isKnobName(String name) {
        if (name == null) {
            return false;
        }
        // Exact, case-sensitive match on four spellings, unlike isLynkKnob.
        switch (name) {
            case ZEEKR_KNOB_NAME:
                return true;
            case ZEEK_KNOB_NAME:
                return true;
            case LYNK_KNOB_NAME:
                return true;
            case "LYNKknob":
                return true;
            default:
                return false;
        }
    }

    public static boolean isLynkKnob(String name) {
        if (name == null) {
            return false;
        }
        // Substring test ignoring case under the default locale: "my-LYNK-knob-2" passes here but
        // fails isKnobName.
        String n = name.toLowerCase();
        return n.contains("lynk") && n.contains("knob");
    }

    public static boolean isButtonName(String name) {
        if (name == null) {
            return false;
        }
        switch (name) {
            case LK_BUTTON_NAME:
                return true;
            case ZEEK_BUTTON_NAME:
                return true;
            case ZEEKR_BUTTON_NAME:
                return true;
            default:
                return false;
        }
    }

    public static boolean isKnownRemote(String name) {
        return isKnobName(name) || isButtonName(name) || isMiButtonName(name);
    }

    public static boolean isKeyCode(int code) {
        return code >= KEY_SINGLE_CLICK && code <= KEY_ROTATE_CCW;
    }

    public static boolean isRotationKey(int deviceCode) {
        return deviceCode == KEY_ROTATE_CCW || deviceCode == KEY_ROTATE_CW;
    }

    /** Every key code but the long-press release: the release only ends what its press began. */
    public static boolean isPressEvent(int deviceCode) {
        return isKeyCode(deviceCode) && deviceCode != KEY_LONG_PRESS_UP;
    }

    /**
     * parseKeyFrame keeps a frame only when its mode is 1 to 4, unless the structure is type 3.
     */
    private static boolean isValidMode(int keyCode) {
        return keyCode >= 1 && keyCode <= 4;
    }

    /**
     * 广播帧解析：先按固定头部布局解析，失败再扫描厂商数据字段（类型 0xFF）。
     */
    public static AdvFrame parseAdvertisement(byte[] data) {
        // Input under 8 bytes is rejected at once; the fixed layout needs at least 13 bytes, and
        // shorter input goes to the structure scan.
        if (data == null || data.length < 8) {
            return null;
        }
        AdvFrame fixed = parseFixedHeaderFrame(data);
        if (fixed != null) {
            return fixed;
        }
        return scanManufacturerFrame(data);
    }

    public static AdvFrame parseGattFrame(byte[] value) {
        if (value == null || value.length < 1) {
            return null;
        }
        // First byte is the key code and the optional second byte the step count, e.g. {0x35,
        // 0x03} becomes a clockwise turn that rotationDelta reads as +3.
        int code = value[0] & 0xFF;
        if (!isKeyCode(code)) {
            return null;
        }
        AdvFrame f = new AdvFrame();
        f.rawType = -1;
        f.deviceCode = code;
        f.extra5 = value.length > 1 ? value[1] & 0xFF : 1;
        f.source = "gatt";
        return f;
    }

    private static AdvFrame parseFixedHeaderFrame(byte[] data) {
        if (data.length <= 12) {
            return null;
        }
        // Fixed layout: raw type at byte 6 and key code at byte 7, with bytes 8 to 12 copied into
        // extra1 to extra5; a raw type of 0xFE is never accepted.
        int rawType = data[6] & 0xFF;
        int deviceCode = data[7] & 0xFF;
        if (!isKeyCode(deviceCode) || rawType == 0xFE) {
            return null;
        }
        AdvFrame frame = new AdvFrame();
        frame.rawType = rawType;
        frame.deviceCode = deviceCode;
        frame.extra1 = data[8] & 0xFF;
        frame.extra2 = data[9] & 0xFF;
        frame.extra3 = data[10] & 0xFF;
        frame.extra4 = data[11] & 0xFF;
        frame.extra5 = data[12] & 0xFF;
        frame.fixedLayout = true;
        return frame;
    }

    /**
     * Walks length-type structures, where each length byte counts the type byte plus the data, and
     * stops on a zero length or a structure that would run past the array. In a 0xFF structure of
     * at least 8 bytes it tries the raw type and key code pair at up to three offsets from the
     * first data byte and takes the first valid pair.
     */
    private static AdvFrame scanManufacturerFrame(byte[] data) {
        int i = 0;
        while (i + 1 < data.length) {
            int len = data[i] & 0xFF;
            if (len == 0 || i + 1 + len > data.length) break;
            int type = data[i + 1] & 0xFF;
            if (type == 0xFF && len >= 8) {
                for (int j = 0; j <= 2; j++) {
                    int pos = (i + 2) + j;
                    // Seven bytes from pos must fit inside this structure, whose last index is i +
                    // len: with len 8 at i = 0 only pos 2 passes (8 < 9), and pos 3 fails (9 < 9).
                    if (pos + 6 < i + 1 + len) {
                        int deviceCode = data[pos + 1] & 0xFF;
                        int rawType = data[pos] & 0xFF;
                        if (!isKeyCode(deviceCode) || rawType == 0xFE) {
                            continue;
                        }
                        AdvFrame frame = new AdvFrame();
                        frame.rawType = rawType;
                        frame.deviceCode = deviceCode;
                        frame.extra1 = data[pos + 2] & 0xFF;
                        if (pos + 5 < data.length) {
                            frame.extra2 = data[pos + 3] & 0xFF;
                            frame.extra3 = data[pos + 4] & 0xFF;
                            frame.extra4 = data[pos + 5] & 0xFF;
                        }
                        if (pos + 6 < data.length) {
                            frame.extra5 = data[pos + 6] & 0xFF;
                        }
                        frame.fixedLayout = false;
                        return frame;
                    }
                }
            }
            // Skips the length byte plus the len bytes it counts.
            i += 1 + len;
        }
        return null;
    }

    public static KeyFrame parseKeyFrameDefault(byte[] payload) {
        return parseKeyFrame(null, payload);
    }

    public static KeyFrame parseKeyFrame(String deviceName, byte[] payload) {
        if (payload == null) {
            return null;
        }
        // equalsIgnoreCase is false for null, so parseKeyFrameDefault only ever reaches the
        // generic layout.
        boolean zeekr = ZEEKR_BUTTON_NAME.equalsIgnoreCase(deviceName);
        for (int i = 0; i + 1 < payload.length; ) {
            int len = payload[i] & 0xFF;
            if (len == 0 || i + 1 + len > payload.length) {
                break;
            }
            int type = payload[i + 1] & 0xFF;
            if (type == 2 || type == 3) {
                int start = i + 2;
                // dataLen leaves out the type byte; start is the first data byte, so offsets i + 3
                // to i + 9 are start + 1 to start + 7.
                int dataLen = len - 1;
                if (dataLen >= 7) {
                    KeyFrame frame = new KeyFrame();
                    frame.frameType = type;
                    frame.isType3 = type == 3;
                    // 17-byte layout: first data byte 0xFF and bytes start + 4 to start + 6 equal
                    // to 1, 3, 1. A state byte of 0 gives mode 1, 2 gives mode 2, and any other
                    // value gives -1, which drops the frame unless it is type 3.
                    if (zeekr && dataLen == 17 && (payload[start] & 0xFF) == 0xFF
                            && (payload[i + 6] & 0xFF) == 1 && (payload[i + 7] & 0xFF) == 3
                            && (payload[i + 8] & 0xFF) == 1) {
                        frame.keyId = payload[i + 3] & 0xFF;
                        int stateByte = payload[i + 4] & 0xFF;
                        frame.keyCode = stateByte == 0 ? 1 : (stateByte == 2 ? 2 : -1);
                        frame.data = payload[i + 5] & 0xFF;
                        frame.arg1 = 1;
                        frame.arg2 = 3;
                        frame.arg3 = 1;
                        frame.param = payload[i + 9] & 0xFF;
                    } else if (zeekr && dataLen >= 7 && (payload[start] & 0xFF) == 0xFF
                            && (payload[i + 6] & 0xFF) == 1 && (payload[i + 7] & 0xFF) == 3) {
                        // Compact layout: the mode comes from start + 6 instead of start + 2, and
                        // param is read only when an eighth data byte exists.
                        frame.isCompact = true;
                        frame.keyId = payload[i + 3] & 0xFF;
                        frame.keyCode = payload[i + 8] & 0xFF;
                        frame.data = payload[i + 5] & 0xFF;
                        if (dataLen >= 8) {
                            frame.param = payload[i + 9] & 0xFF;
                        }
                    } else {
                        frame.keyId = payload[i + 3] & 0xFF;
                        frame.keyCode = payload[i + 4] & 0xFF;
                        frame.data = payload[i + 5] & 0xFF;
                        frame.arg1 = payload[i + 6] & 0xFF;
                        frame.arg2 = payload[i + 7] & 0xFF;
                        frame.arg3 = payload[i + 8] & 0xFF;
                        // Special frames are ZEEKR type-2 structures of exactly 7 data bytes with
                        // 0xFF first and args 1, 2, 1; their mode 0 is raised to 1 so it passes
                        // isValidMode.
                        frame.isSpecial = zeekr
                                && type == 2
                                && dataLen == 7
                                && (payload[start] & 0xFF) == 0xFF
                                && frame.arg1 == 1
                                && frame.arg2 == 2
                                && frame.arg3 == 1;
                        if (frame.isSpecial && frame.keyCode == 0) {
                            frame.keyCode = 1;
                        }
                    }
                    // Type-3 frames are returned even with a mode outside 1 to 4; toKeyCode then
                    // gives -1 for them.
                    if (isValidMode(frame.keyCode) || frame.isType3) {
                        return frame;
                    }
                }
            }
            i += 1 + len;
        }
        return null;
    }

    public static MiServiceData findServiceData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i + 1 < scanRecord.length) {
            int fieldLen = scanRecord[i] & 0xFF;
            if (fieldLen == 0) {
                break;
            }
            int fieldStart = i + 1;
            int nextField = fieldStart + fieldLen;
            if (nextField > scanRecord.length) {
                break;
            }
            int fieldType = scanRecord[fieldStart] & 0xFF;
            // Service data with a 16-bit UUID (AD type 0x16), read little-endian from the two
            // bytes after the type. Data starts at i + 4, and a block that fails to parse lets the
            // scan go on to later fields.
            if (fieldType == 0x16 && fieldLen >= 4) {
                int uuid = (scanRecord[i + 2] & 0xFF) | ((scanRecord[i + 3] & 0xFF) << 8);
                if (uuid == 0xFE95) {
                    MiServiceData parsed = parseServiceDataBlock(scanRecord, i + 4, nextField);
                    if (parsed != null) {
                        return parsed;
                    }
                }
            }
            i = nextField;
        }
        return null;
    }

    private static MiServiceData parseServiceDataBlock(byte[] block, int start, int end) {
        int available = end - start;
        if (available < 5) {
            return null;
        }
        // Block layout: two little-endian flag bytes, the product id at offsets 2 and 3, status at
        // 4, then six optional bytes under flag 0x10 and an optional object-flag byte under 0x20.
        // That byte adds two more when its own bit 0x20 is set, and an object list follows under
        // 0x40.
        int flags = (block[start] & 0xFF) | ((block[start + 1] & 0xFF) << 8);
        boolean pairingMode = (flags & 0x8) != 0;
        boolean capability = (flags & 0x10) != 0;
        boolean objects = (flags & 0x20) != 0;
        boolean nonTriggeredObjects = (flags & 0x40) != 0;

        int p = start + 5;
        if (capability) {
            p += 6;
        }
        if (objects && p < end) {
            int objectFlag = block[p] & 0xFF;
            p++;
            if ((objectFlag & 0x20) != 0) {
                p += 2;
            }
        }
        // Skipping the optional parts can move p past the end of the field; such a block is
        // rejected.
        if (p > end) {
            return null;
        }

        MiServiceData data = new MiServiceData();
        data.productId = (block[start + 2] & 0xFF) | ((block[start + 3] & 0xFF) << 8);
        data.status = block[start + 4] & 0xFF;
        data.pairingMode = pairingMode;
        if (!pairingMode && nonTriggeredObjects) {
            int firstEvent = -1;
            int eventCode = -1;
            int param = 0;
            int slot = -1;
            int value = -1;
            // Each object is a 2-byte little-endian id, a length byte and its payload; one
            // truncated object rejects the whole block.
            while (p < end) {
                if (p + 3 > end) {
                    return null;
                }
                int objectId = (block[p] & 0xFF) | ((block[p + 1] & 0xFF) << 8);
                int objectLen = block[p + 2] & 0xFF;
                p += 3;
                if (p + objectLen > end) {
                    return null;
                }
                if (firstEvent < 0) {
                    firstEvent = objectId;
                }
                if (objectId == 0x1001) {
                    // The button object must be 3 bytes long and appear only once. Its param comes
                    // from byte 0 and its slot from byte 2, and the slot must map through
                    // toClickCode.
                    if (objectLen != 3 || slot >= 0) {
                        return null;
                    }
                    eventCode = objectId;
                    param = block[p] & 0xFF;
                    slot = block[p + 2] & 0xFF;
                    if (toClickCode(slot) < 0) {
                        return null;
                    }
                } else if (objectId == 0x100A) {
                    if (objectLen != 1) {
                        return null;
                    }
                    value = block[p] & 0xFF;
                }
                p += objectLen;
            }
            // A block whose only object is 0x100A reports eventCode 0x100A with its value; when a
            // button object is present, 0x1001 wins over whichever id came first.
            data.eventCode = eventCode >= 0 ? eventCode : firstEvent;
            data.param = param;
            data.slot = slot;
            data.value = value;
        }
        return data;
    }

    public static String formatKeyEvent(KeyFrame f) {
        // keyId 4, mode 1, param -1 gives "4/1"; param 7 gives "4/1/7".
        return f.keyId + "/" + f.keyCode + (f.param >= 0 ? "/" + f.param : "");
    }

    public static int rotationDelta(AdvFrame frame) {
        if (frame == null) {
            return 0;
        }
        // An extra5 of zero counts as one step: counter-clockwise with extra5 3 gives -3, and
        // non-rotation codes give 0.
        int step = frame.extra5 > 0 ? frame.extra5 : 1;
        if (frame.deviceCode == KEY_ROTATE_CW) {
            return step;
        }
        if (frame.deviceCode == KEY_ROTATE_CCW) {
            return -step;
        }
        return 0;
    }

    public static int toKeyCode(KeyFrame frame) {
        if (frame == null || frame.isType3) {
            return -1;
        }
        // Modes 3 and 4 pass isValidMode but map to -1 here.
        switch (frame.keyCode) {
            case 1:
                return KEY_SINGLE_CLICK;
            case 2:
                return KEY_DOUBLE_CLICK;
            default:
                return -1;
        }
    }

    /**
     * 按钮点击类型到按键码的映射。
     */
    public static int toClickCode(int clickType) {
        // Types 1 and 3 both give a double click, and type 2 gives the long-press release code.
        switch (clickType) {
            case 0:
                return KEY_SINGLE_CLICK;
            case 1:
                return KEY_DOUBLE_CLICK;
            case 2:
                return KEY_LONG_PRESS_UP;
            case 3:
                return KEY_DOUBLE_CLICK;
            default:
                return -1;
        }
    }

    public static String formatVersion(int major, int minor, int fix) {
        return major + "." + minor + "." + fix;
    }

    public static byte[] buildFrame(int type, byte[] payload) {
        // Layout A5 A5, type, total length (payload + 5, stored modulo 256), payload, then the low
        // byte of the sum of every earlier byte. buildCmdType6(true) gives A5 A5 06 06 01 57,
        // since 165 + 165 + 6 + 6 + 1 = 343 = 0x157.
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) 0xA5;
        frame[2] = (byte) type;
        frame[3] = (byte) frame.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        int checksum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            checksum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) (checksum & 0xFF);
        return frame;
    }

    public static byte[] buildCmdType1(int eventCode) {
        return buildFrame(0x01, new byte[]{(byte) eventCode});
    }

    public static byte[] buildCmdType2(int colorCode) {
        return buildFrame(0x02, new byte[]{(byte) colorCode});
    }

    public static byte[] buildCmdType3(int durationSec) {
        return buildFrame(0x03, new byte[]{(byte) durationSec});
    }

    public static byte[] buildCmdType5(int offsetInclusive, int stepExclusive, int slot) {
        // A zero byte leads the three values, so this frame is 9 bytes long.
        return buildFrame(0x05, new byte[]{0x00, (byte) offsetInclusive, (byte) stepExclusive, (byte) slot});
    }

    public static byte[] buildCmdType6(boolean on) {
        return buildFrame(0x06, new byte[]{(byte) (on ? 1 : 0)});
    }

    public static byte[] buildCmdType7(int phase) {
        return buildFrame(0x07, new byte[]{(byte) (phase & 0xFF)});
    }

    public static byte[] buildCmdType1IfCapable(String deviceName, int eventCode) {
        // Null means the device lacks the capability, so callers must check before sending.
        return (capabilityFlags(deviceName) & FLAG_CAP_1) != 0 ? buildCmdType1(eventCode) : null;
    }

    public static byte[] buildCmdType5IfCapable(String deviceName, int offsetInclusive, int stepExclusive, int slot) {
        return (capabilityFlags(deviceName) & FLAG_CAP_2) != 0
                ? buildCmdType5(offsetInclusive, stepExclusive, slot)
                : null;
    }

    public static byte[] buildCmdType6IfCapable(String deviceName, boolean on) {
        return (capabilityFlags(deviceName) & FLAG_CAP_4) != 0 ? buildCmdType6(on) : null;
    }

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        // Uppercase byte pairs joined by spaces, e.g. {0x0A, (byte) 0xFF} gives "0A FF"; null
        // gives the text "null".
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    public static boolean supportsFullFeatures(String deviceName) {
        // Needs both FLAG_CAP_2 and FLAG_CAP_4, which capabilityFlags grants only to knob names
        // and "startx".
        int cap = capabilityFlags(deviceName);
        return (cap & FLAG_CAP_2) != 0 && (cap & FLAG_CAP_4) != 0;
    }

    public static int capabilityFlags(String deviceName) {
        // The spaceless lowercase form is used only for the "startx" test ("Start X" matches);
        // knob and button tests use the raw name exactly.
        String n = deviceName != null ? deviceName.replace(" ", "").toLowerCase(Locale.US) : "";
        if (isKnobName(deviceName) || "startx".equals(n)) {
            return FLAG_CAP_1 | FLAG_CAP_2 | FLAG_CAP_4;
        }
        if (isButtonName(deviceName)) {
            return FLAG_CAP_1;
        }
        return 0;
    }
}
