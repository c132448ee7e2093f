/*
 * Decodes button and knob events from BLE advertisements of several device models.
 * parseAdvertisement pulls the 0xFE95 service data and the sender's MAC into an AdvFrame.
 * decodeFrame checks that frame against the model and its flag bits, builds a 12-byte nonce and
 * passes the encrypted payload to decryptPayload, whose output parseEvent turns into a KeyEvent2.
 * eventName and eventDescription turn event codes into names and labels, and the lookup helpers
 * map model ids, product ids and device types; no state is kept between calls.
 */
package com.lanvevio.jiplus;

import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceNameFormatter {
    public static final String MESH_GENERIC_MODEL = "mijia_mesh_generic";
    public static final String DEBROGLIE_MODEL = "debroglie_wjwx8";
    public static final String MESH_KNOB_MODEL = "mijia_mesh_knob";
    public static final String MAGNETIC_MODEL = "xiaomi_magnetic_o635yz";
    public static final String WIRELESS_MCN_MODEL = "xiaomi_wireless_mcn001";
    public static final String BLE_BTSW1_MODEL = "mijia_ble_btsw1";
    /**
     * MODEL_NAMES holds display labels in the same order as MODEL_IDS, so index i in one matches
     * index i in the other; add a model to both at the same position.
     */
    public static final String[] MODEL_IDS = {MESH_GENERIC_MODEL, DEBROGLIE_MODEL, MESH_KNOB_MODEL,
            MAGNETIC_MODEL, WIRELESS_MCN_MODEL, BLE_BTSW1_MODEL
    };
    public static final String[] MODEL_NAMES = {"米家 V5 八键开关", "米家新协议八键",
            "米家 Mesh 旋钮", "米家磁吸按键（加密款）", "小米无线开关（蓝牙版）", "米家蓝牙按键（btsw1）"
    };

    /**
     * button is the logical key and rawKey the decoded number; action is 49, 50 or 52 for presses
     * and 53 or 54 for knob turns; knobRotation marks a bare rotation object whose signed step is
     * in rotation.
     */
    public static final class KeyEvent2 {
        public int button;
        public int rawKey;
        public int action;
        public int rotation;
        public boolean knobRotation;
        public boolean pressedRotation;
    }

    /**
     * NO_INPUT means the first flag byte lacks both bits of the 72 mask, so no encrypted object is
     * present; AUTH_FAILED covers a missing or wrong-length key as well as a tag mismatch.
     */
    public enum ParseStatus {
        NO_INPUT,
        INVALID_FRAME,
        AUTH_FAILED,
        AUTHENTICATED
    }

    public static final class DecodeResult {
        public final ParseStatus status;
        public final KeyEvent2 event;

        DecodeResult(ParseStatus status, KeyEvent2 event) {
            this.status = status;
            this.event = event;
        }
    }

    public static final class AdvFrame {
        public byte[] serviceData;
        public int counterByte;
        public int productId;
        public byte[] macBytes;
        public String macAddress;

        /**
         * With at least 12 bytes and both mask bits set, counterByte supplies bits 0-7 and the
         * three bytes before the 4-byte tag supply bits 8-31; e.g. counterByte 5 followed by 1, 0,
         * 0 gives 261. Otherwise only counterByte is returned.
         */
        public int frameCounter() {
            return serviceData == null || serviceData.length < 12 || (serviceData[0] & 72) != 72 ? counterByte
                    : counterByte | ((serviceData[serviceData.length - 7] & 255) << 8)
                            | ((serviceData[serviceData.length - 6] & 255) << 16)
                            | ((serviceData[serviceData.length - 5] & 255) << 24);
        }

        /**
         * Matches if the colon-free, upper-cased MAC equals the device name, or equals macBytes
         * written in either byte order.
         */
        public boolean matchesMac(String deviceName, String mac) {
            String target = normalizeMac(mac);
            return target.equals(normalizeMac(deviceName))
                    || macBytes != null && (target.equals(macToString(macBytes, false))
                            || target.equals(macToString(macBytes, true)));
        }
    }

    static String toMacKey(String mac) {
        return normalizeMac(mac);
    }

    /**
     * Maps action 0 to 49, 1 to 50 and anything else to 52; eventName reads 50 as double, 52 as
     * long and others as click.
     */
    private static KeyEvent2 newKeyEvent(int n, int action) {
        KeyEvent2 e = new KeyEvent2();
        e.button = n;
        e.rawKey = n;
        e.action = action == 0 ? 49 : (action == 1 ? 50 : 52);
        return e;
    }

    public static KeyEvent2 decodeEvent(AdvFrame frame, String deviceName, String model, byte[] key) {
        return decodeFrame(frame, deviceName, model, key).event;
    }

    /**
     * Mesh models first try a short 3- or 4-byte form with 74 in the second byte. Anything else is
     * read as a sequence of objects, and only one object may give an event: a second event, a
     * truncated object or an invalid key makes the whole payload return null.
     */
    public static KeyEvent2 parseEvent(byte[] p, String model) {
        if (p == null || p.length < 3 || !isSupportedModel(model)) {
            return null;
        }
        if (MESH_GENERIC_MODEL.equals(model) || MESH_KNOB_MODEL.equals(model)) {
            int value = p[0] & 255;
            if ((p.length == 3 || p.length == 4) && (p[1] & 255) == 74) {
                if (value >= 12 && value <= 14) {
                    // Four bytes take the key from the last byte, otherwise key 1; the action is
                    // the first byte minus 12, so 13 gives action 1.
                    return buildKnobEvent(p.length == 4 ? p[3] & 255 : 1, value - 12, model);
                }
                if (MESH_KNOB_MODEL.equals(model) && value != 15 && value != 97) {
                    KeyEvent2 e = new KeyEvent2();
                    e.knobRotation = true;
                    e.rotation = p[p.length == 4 ? 3 : 2];
                    return e;
                }
                return null;
            }
        }

        // Sequence of objects: 2-byte little-endian id, 1-byte length, payload
        KeyEvent2 result = null;
        for (int i = 0; i < p.length;) {
            if (i + 3 > p.length) {
                return null;
            }
            int value = (p[i] & 255) | ((p[i + 1] & 255) << 8);
            int length = p[i + 2] & 255;
            if (i + 3 + length > p.length) {
                return null;
            }
            KeyEvent2 current = null;
            if (WIRELESS_MCN_MODEL.equals(model)) {
                if (length == 0 && value >= 19980 && value <= 19982) {
                    current = newKeyEvent(1, value - 19980);
                }
            } else if (BLE_BTSW1_MODEL.equals(model)) {
                if (length == 0 && value >= 18956 && value <= 18958) {
                    current = newKeyEvent(1, value - 18956);
                }
            } else if (MAGNETIC_MODEL.equals(model)) {
                if (length == 0 && (value == 18956 || value == 18958)) {
                    current = newKeyEvent(1, value == 18956 ? 0 : 2);
                }
            } else if (DEBROGLIE_MODEL.equals(model)) {
                // The bounds check above already ensures bytes i+3 to i+6 exist when length is 4;
                // key must be 1 to 8 and action 3 to 5, mapped to 0 to 2.
                if (value == 19041 && length == 4 && p[i + 3] == 0 && p[i + 6] == 17) {
                    int key = p[i + 4] & 255;
                    int action = p[i + 5] & 255;
                    if (key < 1 || key > 8 || action < 3 || action > 5) {
                        return null;
                    }
                    current = newKeyEvent(key, action - 3);
                }
            } else if (value >= 18956 && value <= 18958 && length <= 1) {
                int key = length == 0 ? 1 : p[i + 3] & 255;
                current = buildKnobEvent(key, value - 18956, model);
                if (current == null) {
                    return null;
                }
            } else if (MESH_KNOB_MODEL.equals(model)
                    && (value & 65280) == 18944
                    && length == 1
                    && value != 18959
                    && value != 19041) {
                current = new KeyEvent2();
                current.knobRotation = true;
                current.rotation = p[i + 3];
            }

            if (current != null) {
                if (result != null) {
                    return null;
                }
                result = current;
            }
            i += 3 + length;
        }
        return result;
    }

    // AES-CCM style: counter-mode decryption followed by a 4-byte CBC-MAC tag check
    static byte[] decryptPayload(byte[] key, byte[] mac, byte[] cipher, byte[] tag) {
        // The cipher length must fit the two length bytes written into the first MAC block; any
        // failed check or crypto exception returns null.
        if (key == null || key.length != 16 || mac.length != 12 || tag.length != 4 || cipher.length > 65535) {
            return null;
        }
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            // Counter blocks are flag byte 2, the nonce and a 3-byte counter. Counter 0 gives s0,
            // which masks the tag, and counters from 1 give the keystream one 16-byte block at a
            // time, with the final block cut short.
            byte[] auth = new byte[16];
            auth[0] = 2;
            System.arraycopy(mac, 0, auth, 1, 12);
            byte[] s0 = aes.doFinal(auth);

            byte[] plain = new byte[cipher.length];
            int j = 0;
            for (int block = 1; j < cipher.length; block++, j += 16) {
                auth[13] = (byte) (block >>> 16);
                auth[14] = (byte) (block >>> 8);
                auth[15] = (byte) block;
                byte[] stream = aes.doFinal(auth);
                for (int i = 0; i < 16 && j + i < cipher.length; i++) {
                    plain[j + i] = (byte) (cipher[j + i] ^ stream[i]);
                }
            }

            // First MAC block: flag byte 74, the nonce and the ciphertext length big-endian, e.g.
            // 20 bytes give 0 and 20.
            byte[] block = new byte[16];
            block[0] = 74;
            System.arraycopy(mac, 0, block, 1, 12);
            block[14] = (byte) (cipher.length >>> 8);
            block[15] = (byte) cipher.length;
            byte[] x = aes.doFinal(block);

            // This fixed block is chained in before the plaintext, and the tag only matches if the
            // sender chained the same block.
            byte[] len = new byte[16];
            len[1] = 1;
            len[2] = 17;
            x = cbcMacBlock(aes, x, len);
            for (int k = 0; k < cipher.length; k += 16) {
                block = new byte[16];
                System.arraycopy(plain, k, block, 0, Math.min(16, cipher.length - k));
                x = cbcMacBlock(aes, x, block);
            }

            // Differences over all four bytes of tag versus x xor s0 are ORed together rather than
            // returning at the first mismatch; on failure the plaintext is zeroed first.
            int diff = 0;
            for (int k = 0; k < 4; k++) {
                diff |= (tag[k] ^ x[k] ^ s0[k]) & 255;
            }
            if (diff != 0) {
                Arrays.fill(plain, (byte) 0);
                return null;
            }
            return plain;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The product id wins only when it names a remote model; 16186 maps to the mesh generic model,
     * which is not remote, so the given model is returned.
     */
    public static String modelForProductId(int pid, String model) {
        String byId = modelForCode(pid);
        if (isRemoteModel(byId)) {
            return byId;
        }
        return model;
    }

    /**
     * An unknown product id accepts any supported non-remote model, while a known one needs an
     * exact match, e.g. 9095 accepts only the wireless MCN model.
     */
    public static boolean matchesProductId(String model, int pid) {
        String expected = modelForCode(pid);
        if (expected.isEmpty()) {
            return isSupportedModel(model) && !isRemoteModel(model);
        }
        return model.equals(expected);
    }

    public static String modelForCode(int pid) {
        return pid == 20256 ? MAGNETIC_MODEL : pid == 9095 ? WIRELESS_MCN_MODEL : pid == 16186 ? MESH_GENERIC_MODEL : pid == 14523 ? BLE_BTSW1_MODEL : "";
    }

    /**
     * Walks length-prefixed structures (length, type, data) and stops at a zero length or one
     * running past the end; returns null without service data of at least 5 bytes, or when flag 16
     * promises a MAC but fewer than 11 bytes exist.
     */
    public static AdvFrame parseAdvertisement(byte[] adv, String deviceName) {
        if (adv == null) {
            return null;
        }

        AdvFrame frame = new AdvFrame();
        // Look for service data with UUID 0xFE95
        for (int i = 0; i + 1 < adv.length;) {
            int length = adv[i] & 255;
            int next = i + 1 + length;
            if (length == 0 || next > adv.length) {
                break;
            }
            // Type 22 is 16-bit-UUID service data with the UUID little-endian, and the bytes after
            // it become serviceData.
            if (length >= 3 && adv[i + 1] == 22 && (adv[i + 2] & 255) == 149 && (adv[i + 3] & 255) == 254) {
                frame.serviceData = Arrays.copyOfRange(adv, i + 4, next);
                break;
            }
            i = next;
        }
        if (frame.serviceData == null || frame.serviceData.length < 5) {
            return null;
        }

        frame.counterByte = frame.serviceData[4] & 255;
        frame.productId = (frame.serviceData[2] & 255) | ((frame.serviceData[3] & 255) << 8);
        if ((frame.serviceData[0] & 16) == 0) {
            // MAC not in service data: look for it in matching manufacturer data
            for (int i = 0; i + 1 < adv.length;) {
                int length = adv[i] & 255;
                int next = i + 1 + length;
                if (length == 0 || next > adv.length) {
                    break;
                }
                // Only manufacturer data (type 255) that repeats this frame's product id and
                // counter in bytes 6 to 8 supplies the six MAC bytes at i+9.
                if (length >= 14 && (adv[i + 1] & 255) == 255 && (adv[i + 2] & 255) == 143
                        && adv[i + 3] == 3 && (adv[i + 4] & 16) != 0
                        && adv[i + 6] == frame.serviceData[2] && adv[i + 7] == frame.serviceData[3]
                        && adv[i + 8] == frame.serviceData[4]) {
                    frame.macBytes = Arrays.copyOfRange(adv, i + 9, i + 15);
                    break;
                }
                i = next;
            }
        } else {
            if (frame.serviceData.length < 11) {
                return null;
            }
            frame.macBytes = Arrays.copyOfRange(frame.serviceData, 5, 11);
        }

        frame.macAddress = frame.macBytes == null ? normalizeMac(deviceName) : macToString(frame.macBytes, true);
        return frame;
    }

    /**
     * Assumed layout: flags, product id at 2-3, counter at 4, optional MAC at 5-10, encrypted
     * payload, three extended counter bytes, then a 4-byte tag.
     */
    public static DecodeResult decodeFrame(AdvFrame frame, String deviceName, String model, byte[] key) {
        if (frame == null || frame.serviceData == null || frame.serviceData.length < 5 || !isSupportedModel(model)) {
            return resultOf(ParseStatus.INVALID_FRAME);
        }
        if (MAGNETIC_MODEL.equals(model) && frame.productId != 20256) {
            return resultOf(ParseStatus.INVALID_FRAME);
        }
        if (WIRELESS_MCN_MODEL.equals(model) && frame.productId != 9095) {
            return resultOf(ParseStatus.INVALID_FRAME);
        }
        if (BLE_BTSW1_MODEL.equals(model) && frame.productId != 14523) {
            return resultOf(ParseStatus.INVALID_FRAME);
        }
        if ((frame.serviceData[0] & 72) != 72) {
            return resultOf(ParseStatus.NO_INPUT);
        }
        if ((frame.serviceData[0] & 32) != 0) {
            return resultOf(ParseStatus.INVALID_FRAME);
        }

        // The payload always ends 7 bytes from the end and needs at least 3 bytes, so a frame
        // carrying a MAC must have at least 21 bytes.
        int payloadStart = (frame.serviceData[0] & 16) != 0 ? 11 : 5;
        int payloadEnd = frame.serviceData.length - 7;
        if (payloadEnd - payloadStart < 3) {
            return resultOf(ParseStatus.INVALID_FRAME);
        }
        if (key == null || key.length != 16) {
            return resultOf(ParseStatus.AUTH_FAILED);
        }

        byte[] mac = new byte[12];
        byte[] reported = frame.macBytes;
        // The 12 hex digits of the name are read last pair first, so 112233445566 gives 0x66 ...
        // 0x11, the same order as macBytes.
        if (reported == null) {
            String name = normalizeMac(deviceName);
            if (!name.matches("[0-9A-F]{12}")) {
                return resultOf(ParseStatus.INVALID_FRAME);
            }
            reported = new byte[6];
            for (int i = 0; i < 6; i++) {
                reported[i] = (byte) Integer.parseInt(name.substring((5 - i) * 2, (6 - i) * 2), 16);
            }
        }
        // Nonce: six MAC bytes, product id, counter byte and the three extended counter bytes, 12
        // in all.
        System.arraycopy(reported, 0, mac, 0, 6);
        System.arraycopy(frame.serviceData, 2, mac, 6, 3);
        System.arraycopy(frame.serviceData, payloadEnd, mac, 9, 3);
        byte[] cipher = Arrays.copyOfRange(frame.serviceData, payloadStart, payloadEnd);
        byte[] tag = Arrays.copyOfRange(frame.serviceData, frame.serviceData.length - 4, frame.serviceData.length);
        byte[] payload = decryptPayload(key, mac, cipher, tag);
        if (payload == null) {
            return resultOf(ParseStatus.AUTH_FAILED);
        }
        KeyEvent2 event = parseEvent(payload, model);
        // A null event still counts as AUTHENTICATED.
        Arrays.fill(payload, (byte) 0);
        return new DecodeResult(ParseStatus.AUTHENTICATED, event);
    }

    /**
     * Needs exactly 32 hex digits once trimmed, giving 16 bytes.
     */
    public static byte[] hexToBytes(String value) {
        if (value == null || !value.trim().matches("[0-9a-fA-F]{32}")) {
            return null;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(value.trim().substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    /**
     * Non-knob models accept keys 1 to 8, the knob keys 1 to 4. On the knob, 5 and 6 turn button 5
     * by +1 or -1, 11 to 14 become buttons 6 to 9, and 242 to 245 become buttons 9 to 6 via 251 -
     * n, both as pressed turns. These ignore the action argument and get 54 for a negative turn,
     * else 53.
     */
    private static KeyEvent2 buildKnobEvent(int n, int action, String model) {
        if (!MESH_KNOB_MODEL.equals(model)) {
            return n >= 1 && n <= 8 ? newKeyEvent(n, action) : null;
        }
        if (n >= 1 && n <= 4) {
            return newKeyEvent(n, action);
        }

        KeyEvent2 event = new KeyEvent2();
        event.rawKey = n;
        if (n == 5 || n == 6) {
            event.button = 5;
            event.rotation = n == 5 ? 1 : -1;
        } else if (n >= 11 && n <= 14) {
            event.button = n - 5;
            event.pressedRotation = true;
        } else if (n >= 242 && n <= 245) {
            event.button = 251 - n;
            event.pressedRotation = true;
        } else {
            return null;
        }
        event.action = event.rotation < 0 ? 54 : 53;
        return event;
    }

    /**
     * Null becomes the empty string, and the fixed locale keeps upper-casing independent of the
     * default locale.
     */
    private static String normalizeMac(String value) {
        return value == null ? "" : value.replace(":", "").toUpperCase(Locale.US);
    }

    private static String macToString(byte[] mac, boolean reversed) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            builder.append(String.format(Locale.US, "%02X", mac[reversed ? 5 - i : i] & 255));
        }
        return builder.toString();
    }

    /**
     * XORs the state into block in place before encrypting, so callers pass a fresh block each
     * time.
     */
    private static byte[] cbcMacBlock(Cipher aes, byte[] state, byte[] block) throws Exception {
        for (int i = 0; i < 16; i++) {
            block[i] = (byte) (state[i] ^ block[i]);
        }
        return aes.doFinal(block);
    }

    private static DecodeResult resultOf(ParseStatus status) {
        return new DecodeResult(status, null);
    }

    /**
     * If ModelCodeChecker does not report a rotation, 50 gives double, 52 long and others click,
     * e.g. column 3 with 50 gives mi_3_double.
     */
    public static String eventName(int column, int opcode) {
        String type = ModelCodeChecker.isRotationKey(opcode) ? "rotate" : (opcode == 50 ? "double" : (opcode == 52 ? "long" : "click"));
        return "mi_" + column + "_" + type;
    }

    /**
     * Needs the mi_<n>_<type> form; fewer parts or a non-numeric n throws. mi_7_rotate reads as
     * key 2 plus turning.
     */
    public static String eventDescription(String name) {
        String[] parts = name.split("_");
        int code = Integer.parseInt(parts[1]);
        StringBuilder builder = new StringBuilder();
        if (code == 5 && "rotate".equals(parts[2])) {
            builder.append("旋钮");
        } else if (code >= 6 && "rotate".equals(parts[2])) {
            builder.append("按键 ").append(code - 5).append(" + 旋转");
        } else {
            builder.append("按键 ").append(code);
        }
        builder.append(" · ");
        builder.append("double".equals(parts[2]) ? "双击"
                : ("long".equals(parts[2]) ? "长按"
                        : ("rotate".equals(parts[2]) ? "旋转" : "单击")));
        return builder.toString();
    }

    public static boolean isSupportedModel(String model) {
        return MESH_GENERIC_MODEL.equals(model)
                || DEBROGLIE_MODEL.equals(model)
                || MESH_KNOB_MODEL.equals(model)
                || isRemoteModel(model);
    }

    public static boolean isRemoteModel(String model) {
        return MAGNETIC_MODEL.equals(model) || WIRELESS_MCN_MODEL.equals(model) || BLE_BTSW1_MODEL.equals(model);
    }

    /**
     * Only button numbers 1 to 9 pass, the range buildKnobEvent produces.
     */
    public static boolean isValidEventName(String name) {
        return name != null && name.matches("mi_[1-9]_(click|double|long|rotate)");
    }

    public static String modelFromDeviceType(String deviceType) {
        if ("xiaomi.remote.o635yz".equals(deviceType)) {
            return MAGNETIC_MODEL;
        }
        if ("lumi.remote.mcn001".equals(deviceType)) {
            return WIRELESS_MCN_MODEL;
        }
        if ("giot.remote.v58kwm".equals(deviceType)) {
            return MESH_GENERIC_MODEL;
        }
        if ("090615.remote.btsw1".equals(deviceType)) {
            return BLE_BTSW1_MODEL;
        }
        return "de1.remote.wjwx8".equals(deviceType) ? DEBROGLIE_MODEL : "";
    }
}
