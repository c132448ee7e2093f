/*
 * Checks Mijia button pairing from two sides. selectDevice picks the single cloud device record
 * for a MAC and model, and parseButtonKey pulls and validates its beacon key from a cloud
 * response. PairingSession holds that key for 60 seconds and releases it only after an advertising
 * frame from the same MAC decodes and authenticates with it. MAC strings are compared only after
 * formatMac normalizes them, and an empty result means invalid.
 */
package com.lanvevio.jiplus;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Mijia button pairing rules. */
final class MijiaPairing {

    /**
     * One pairing attempt; close cancels it and wipes the key, so it suits try-with-resources.
     */
    static final class PairingSession implements AutoCloseable {
        enum PairingState { WAITING, VERIFIED, WRONG_KEY, EXPIRED, CANCELLED }

        final String mac;
        final String model;
        /**
         * Zeroed and dropped on wrong key, expiry or close; getKeyHex needs it still present.
         */
        private byte[] key;
        final long expiresAt;
        private PairingState state = PairingState.WAITING;
        private int remoteId;
        private int remoteCount;

        /**
         * Throws IllegalArgumentException if the MAC is invalid, the model is unsupported or the
         * hex key does not decode.
         */
        PairingSession(String mac, String model, String keyHex, long now) {
            this.mac = formatMac(mac);
            this.model = model;
            key = DeviceNameFormatter.hexToBytes(keyHex);
            expiresAt = now + 60_000L;
            if (this.mac.isEmpty() || !isSupported(model) || key == null) {
                throw new IllegalArgumentException("米家配对信息无效");
            }
        }

        private void clearKey() {
            if (key != null) Arrays.fill(key, (byte) 0);
            key = null;
        }

        /**
         * Returns false for an expired or cancelled session, a null frame or another MAC, and true
         * otherwise. Only a WAITING session whose model matches the frame's product id tries
         * decoding. AUTH_FAILED is final and wipes the key. AUTHENTICATED with an event stores the
         * frame counter and product id and marks VERIFIED. Any other status stays WAITING for a
         * later frame.
         */
        boolean verify(DeviceNameFormatter.AdvFrame frame, String advertisingMac, long now) {
            if (currentState(now) == PairingState.EXPIRED || state == PairingState.CANCELLED
                    || frame == null || !frame.matchesMac(advertisingMac, mac)) {
                return false;
            }
            if (DeviceNameFormatter.matchesProductId(model, frame.productId)
                    && state == PairingState.WAITING) {
                DeviceNameFormatter.DecodeResult result =
                        DeviceNameFormatter.decodeFrame(frame, advertisingMac, model, key);
                DeviceNameFormatter.ParseStatus status = result.status;
                if (status == DeviceNameFormatter.ParseStatus.AUTH_FAILED) {
                    state = PairingState.WRONG_KEY;
                    clearKey();
                } else if (status == DeviceNameFormatter.ParseStatus.AUTHENTICATED
                        && result.event != null) {
                    remoteId = frame.frameCounter();
                    remoteCount = frame.productId;
                    state = PairingState.VERIFIED;
                }
                return true;
            }
            return true;
        }

        int getRemoteCount() {
            return remoteCount;
        }

        int getRemoteId() { return remoteId; }

        /**
         * Expiry is applied lazily here: once now reaches expiresAt, WAITING or VERIFIED becomes
         * EXPIRED and the key is wiped, while WRONG_KEY and CANCELLED stay.
         */
        PairingState currentState(long now) {
            if ((state == PairingState.WAITING || state == PairingState.VERIFIED)
                    && now >= expiresAt) {
                state = PairingState.EXPIRED;
                clearKey();
            }
            return state;
        }

        String getKeyHex(long now) {
            if (currentState(now) != PairingState.VERIFIED || key == null) {
                throw new IllegalStateException("米家按钮尚未通过验证");
            }
            StringBuilder result = new StringBuilder();
            // Each byte becomes two lowercase hex digits with the sign masked off, so byte -1
            // gives ff.
            for (byte value : key) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        }

        @Override
        public void close() {
            clearKey();
            state = PairingState.CANCELLED;
        }
    }

    /**
     * Requires code 0 and a result object. did is compared only when it comes back non-empty, and
     * mac only when the field exists.
     */
    static String parseButtonKey(JSONObject response, MeshDeviceModel.DeviceInfo target)
            throws Exception {
        JSONObject result = response.optJSONObject("result");
        if (response.optInt("code", -1) != 0 || result == null) {
            throw new IOException("米家未返回按钮密钥，请确认使用设备所属账号后重试");
        }
        String responseDid = result.optString("did").trim();
        if (!responseDid.isEmpty() && !target.did.equals(responseDid)) {
            throw new IOException("米家返回的设备不一致，请重新配对");
        }
        String responseMac = result.has("mac") ? result.optString("mac") : "";
        if (result.has("mac") && !formatMac(target.mac).equals(formatMac(responseMac))) {
            throw new IOException("米家返回的设备地址不一致，请重新配对");
        }
        String key = result.optString("beaconkey").trim();
        String alias = result.optString("beacon_key").trim();
        // beacon_key is the fallback when beaconkey is blank; if both are set they must agree
        // ignoring case, and the key must decode as hex.
        if (key.isEmpty()) key = alias;
        if (DeviceNameFormatter.hexToBytes(key) == null
                || (!key.isEmpty() && !alias.isEmpty() && !key.equalsIgnoreCase(alias))) {
            throw new IOException("米家未返回有效的按钮密钥，请确认使用设备所属账号后重试");
        }
        return key.toLowerCase(Locale.ROOT);
    }

    /**
     * Strips colons and dashes and upper-cases, so aa-bb-cc-dd-ee-ff becomes AA:BB:CC:DD:EE:FF;
     * anything other than 12 hex digits, and the all-zero and all-F addresses, yield an empty
     * string.
     */
    static String formatMac(String mac) {
        String value = (mac == null ? "" : mac).trim().replace(":", "").replace("-", "")
                .toUpperCase(Locale.ROOT);
        if (!value.matches("[0-9A-F]{12}") || value.equals("000000000000")
                || value.equals("FFFFFFFFFFFF")) return "";
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i += 2) {
            if (i > 0) result.append(':');
            result.append(value, i, i + 2);
        }
        return result.toString();
    }

    /**
     * Needs a did and a valid MAC. If the device type maps to a known model, that model must equal
     * supportedModel. Otherwise the device must report the remote-control spec type, and
     * supportedModel must be supported and not a remote model. A null supportedModel accepts
     * either path.
     */
    static boolean isRemoteControlMatch(MeshDeviceModel.DeviceInfo device,
            String supportedModel) {
        if (device == null || device.did.isEmpty() || formatMac(device.mac).isEmpty()) {
            return false;
        }
        String mappedModel = DeviceNameFormatter.modelFromDeviceType(device.model);
        if (!mappedModel.isEmpty()) return supportedModel == null || mappedModel.equals(supportedModel);
        return !device.model.isEmpty()
                && "remote-control".equals(MeshDeviceModel.getSpecType(device.specType))
                && (supportedModel == null || isSupported(supportedModel)
                        && !DeviceNameFormatter.isRemoteModel(supportedModel));
    }

    static boolean isSupported(String model) {
        return DeviceNameFormatter.isSupportedModel(model);
    }

    static MeshDeviceModel.DeviceInfo findDevice(List<MeshDeviceModel.DeviceInfo> devices,
            String mac, String model) throws IOException {
        // Empty expectations mean only devices whose type maps to a known model can pass.
        return selectDevice(devices, mac, model, "", "");
    }

    static MeshDeviceModel.DeviceInfo selectDevice(List<MeshDeviceModel.DeviceInfo> devices,
            String mac, String model, String expectedDeviceModel, String expectedDid)
            throws IOException {
        String targetMac = formatMac(mac);
        if (targetMac.isEmpty() || !isSupported(model)) {
            throw new IOException("此设备暂不支持米家自动配对");
        }
        MeshDeviceModel.DeviceInfo matched = null;
        // Every record with the target MAC is checked, so a second match throws even if the first
        // was valid, and a mismatching record throws rather than being skipped.
        for (MeshDeviceModel.DeviceInfo device : devices) {
            if (!targetMac.equals(formatMac(device.mac))) continue;
            if (matched != null) {
                throw new IOException("米家中有重复的设备记录，请在手机米家核对后重试");
            }
            boolean trustedMapping = !DeviceNameFormatter
                    .modelFromDeviceType(device.model).isEmpty();
            boolean selectedMatch = (expectedDeviceModel.isEmpty()
                    || expectedDeviceModel.equals(device.model))
                    && (expectedDid.isEmpty() || expectedDid.equals(device.did));
            if (!isRemoteControlMatch(device, model) || !selectedMatch
                    || !trustedMapping && (expectedDeviceModel.isEmpty() || expectedDid.isEmpty())) {
                throw new IOException("米家设备型号与所选按钮不一致，请核对后重试");
            }
            matched = device;
        }
        if (matched == null) {
            throw new IOException("米家账号中没有找到这颗按钮。请先在手机米家添加，"
                    + "并在吉+登录同一账号（中国大陆服务）后重试");
        }
        return matched;
    }

}
