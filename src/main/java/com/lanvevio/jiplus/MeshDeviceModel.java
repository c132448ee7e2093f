/*
 * Static helpers that sign and encrypt request parameters, check connection and login URLs, parse
 * responses, sort devices into categories, and turn a device's spec schema into actions stored as
 * mijia: strings. buildActionItems reads the schema into ActionItem objects. Fixed items encode at
 * once through toMijiaUri, while range items must first get a number through withValue, and
 * parseAction decodes a stored string back to its parameters. matchesAction rebuilds the items
 * from a schema to find whether a stored target is still offered. validateNumericValue is the
 * numeric check shared by item building, withValue and therefore matching, and signRequest
 * combines generateSignature with Rc4Cipher around a nonce such as generateNonce produces.
 */
package com.lanvevio.jiplus;

import android.util.Base64;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class MeshDeviceModel {
    static final String MIJIA_PREFIX = "mijia:";
    static final String TYPE_SWITCH = "switch";
    static final String TYPE_LIGHT = "light";
    static final String TYPE_CLIMATE = "climate";
    static final String TYPE_CURTAIN = "curtain";
    static final String TYPE_OTHER = "other";

    /**
     * Only these seven integer and float formats count as numeric; bool, string or any other
     * format returns false, which sends buildActionItems and validateNumericValue down other
     * paths.
     */
    static boolean isNumericFormat(String format) {
        return Arrays.asList("uint8", "uint16", "uint32", "int8", "int16", "int32", "float").contains(format);
    }

    /**
     * Matches on the fourth colon-separated spec segment by substring, so any type containing
     * lock, door, safe, camera or sensor counts, while gateway must match exactly;
     * buildActionItems offers no actions for these devices.
     */
    static boolean isSecurityDevice(String specType) {
        String type = getSpecType(specType);
        return type.contains("lock") || type.contains("door") || type.contains("safe")
                || type.contains("camera") || type.contains("sensor") || type.equals("gateway");
    }

    /**
     * Shallow comparison: key counts must match and each value is compared with Objects.equals, so
     * the same number held as Integer on one side and Long or Double on the other counts as
     * different.
     */
    static boolean jsonEquals(JSONObject left, JSONObject right) {
        if (left.length() != right.length()) return false;
        Iterator<String> it = left.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (!right.has(key) || !Objects.equals(left.opt(key), right.opt(key))) return false;
        }
        return true;
    }

    static boolean hasMijiaPrefix(String text) {
        return text != null && text.startsWith(MIJIA_PREFIX);
    }

    /**
     * Never returns null: a missing or non-array value yields a fresh empty array that is not
     * stored in the object, so adding to it leaves the object unchanged.
     */
    static JSONArray optArray(JSONObject object, String key) {
        JSONArray value = object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Tells whether a stored action target is one of the actions the source schema would offer for
     * this device, building items with the target's own account so that field can match.
     */
    static boolean matchesAction(DeviceInfo device, JSONObject source, JSONObject target) throws Exception {
        for (ActionItem item : buildActionItems(target.optString("account"), device, source)) {
            // Fixed-value items must equal the target field for field.
            if (!item.hasValueRange()) {
                if (jsonEquals(item.params, target)) return true;
                continue;
            }
            // Range items need a numeric target value; withValue checks it against the property's
            // format, range and step and throws when it fails, which the catch turns into a
            // skipped item.
            if (!(target.opt("value") instanceof Number)) continue;
            try {
                JSONObject normalized = new JSONObject(item.withValue(target.get("value").toString()).params.toString());
                // Compares numerically first, then puts the target's own value object into the
                // copy so the full comparison is not failed by 22 held as Long on one side and as
                // Integer or Double on the other.
                if (numericEquals(normalized.get("value"), target.get("value"))
                        && jsonEquals(normalized.put("value", target.get("value")), target)) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * The session key is the Base64 SHA-256 of the decoded ssecurity bytes followed by the decoded
     * nonce bytes; the returned SignedRequest carries that key with the final parameter map.
     */
    static SignedRequest signRequest(String uri, String data, String ssecurity, String nonce) throws Exception {
        byte[] securityBytes = decodeBase64(ssecurity);
        byte[] nonceBytes = decodeBase64(nonce);
        byte[] combined = new byte[securityBytes.length + nonceBytes.length];
        System.arraycopy(securityBytes, 0, combined, 0, securityBytes.length);
        System.arraycopy(nonceBytes, 0, combined, securityBytes.length, nonceBytes.length);
        String sessionKey = encodeBase64(MessageDigest.getInstance("SHA-256").digest(combined));

        TreeMap<String, String> params = new TreeMap<>();
        params.put("data", data);
        // This first signature covers the plaintext data and is then encrypted along with it.
        params.put("rc4_hash__", generateSignature(uri, params, sessionKey));

        // One cipher encrypts every value, so its keystream runs on from data into rc4_hash__ in
        // the TreeMap's sorted key order; reordering the keys or creating a cipher per value
        // changes the ciphertext.
        Rc4Cipher rc4 = new Rc4Cipher(decodeBase64(sessionKey));
        TreeMap<String, String> encrypted = new TreeMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encrypted.put(entry.getKey(), encodeBase64(rc4.crypt(entry.getValue().getBytes(StandardCharsets.UTF_8))));
        }
        // The outer signature covers the encrypted values only; _nonce and ssecurity are added
        // afterwards, so they are not part of it.
        encrypted.put("signature", generateSignature(uri, encrypted, sessionKey));
        encrypted.put("_nonce", nonce);
        encrypted.put("ssecurity", ssecurity);
        return new SignedRequest(sessionKey, encrypted);
    }

    /**
     * SHA-1 input is POST&uri, then each key=value in sorted key order joined by &, then
     * &sessionKey: for uri /a and {data=x} it is POST&/a&data=x&K, K being the session key.
     * Copying into a TreeMap sorts even an unsorted map.
     */
    static String generateSignature(String uri, Map<String, String> params, String sessionKey) throws Exception {
        StringBuilder value = new StringBuilder("POST&").append(uri);
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            value.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        value.append('&').append(sessionKey);
        return encodeBase64(MessageDigest.getInstance("SHA-1").digest(value.toString().getBytes(StandardCharsets.UTF_8)));
    }

    // 8 random bytes followed by the current minute counter.
    static String generateNonce() {
        // All 12 bytes are filled randomly first; the last four are then overwritten with the
        // big-endian minute count since the epoch, truncated to an int.
        byte[] value = new byte[12];
        new SecureRandom().nextBytes(value);
        ByteBuffer.wrap(value, 8, 4).putInt((int) (System.currentTimeMillis() / 60000));
        return encodeBase64(value);
    }

    static String urlEncode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Keys and values are each URL-encoded as UTF-8 and pairs are joined in the map's iteration
     * order; an empty map gives an empty string.
     */
    static String buildQuery(Map<String, String> params) throws Exception {
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (value.length() > 0) value.append('&');
            value.append(urlEncode(entry.getKey())).append('=').append(urlEncode(entry.getValue()));
        }
        return value.toString();
    }

    static String encodeBase64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    /**
     * DEFAULT decoding tolerates line breaks, so it reads NO_WRAP output as well; malformed input
     * throws IllegalArgumentException.
     */
    static byte[] decodeBase64(String value) {
        return Base64.decode(value, Base64.DEFAULT);
    }

    static byte[] utf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    static String sha256Base64(String value) throws Exception {
        return encodeBase64(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Accepts only https with no user info, no fragment and either no explicit port or port 443,
     * then requires the host to equal one of allowedHosts exactly; with no allowed hosts every URL
     * is rejected.
     */
    static void checkHttpsUrl(String url, String... allowedHosts) throws Exception {
        URI uri = new URI(url);
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getFragment() != null
                || uri.getPort() != -1 && uri.getPort() != 443) {
            throw new Exception("米家连接地址无效");
        }
        for (String host : allowedHosts) {
            if (host.equals(uri.getHost())) return;
        }
        throw new Exception("米家连接地址不受支持");
    }

    static void checkLoginUrl(String url) throws Exception {
        String host = new URI(url).getHost();
        // Accepts the login host itself or any subdomain of it, then passes that same host as the
        // only allowed host so checkHttpsUrl adds the scheme, port, user-info and fragment checks.
        if (host == null || !host.equals("account.xiaomi.com") && !host.endsWith(".account.xiaomi.com")) {
            throw new Exception("米家登录地址不受支持");
        }
        checkHttpsUrl(url, host);
    }

    // Responses may start with a "&&&START&&&" marker before the JSON body.
    static JSONObject parseResponse(String body) throws Exception {
        // Trimming first lets whitespace precede the marker; 11 is the marker's length.
        String text = body.trim();
        return new JSONObject(text.startsWith("&&&START&&&") ? text.substring(11) : text);
    }

    /**
     * The category comes from the spec type's fourth segment; only when that is empty is it
     * inferred from substrings of the lower-cased model, so a model containing .plug. becomes
     * outlet and thus the switch category. Unmatched types fall to other.
     */
    static String resolveType(DeviceInfo device) {
        String specType = getSpecType(device == null ? "" : device.specType);
        String model = device == null || device.model == null ? "" : device.model.toLowerCase(Locale.ROOT);
        if (specType.isEmpty()) {
            if (model.contains(".light.")) specType = "light";
            else if (model.contains(".plug.") || model.contains(".switch.")) specType = model.contains(".plug.") ? "outlet" : "switch";
            else if (model.contains(".curtain.")) specType = "curtain";
            else if (model.contains(".aircondition.") || model.contains(".airpurifier.")
                    || model.contains(".humidifier.") || model.contains(".fan.") || model.contains(".heater.")) {
                // The air-conditioner test comes first, so a model matching several climate
                // substrings takes the earliest in this chain; fan is what remains once one of the
                // five matched.
                specType = model.contains(".aircondition.") ? "air-conditioner"
                        : model.contains(".airpurifier.") ? "air-purifier"
                        : model.contains(".humidifier.") ? "humidifier"
                        : model.contains(".heater.") ? "heater" : "fan";
            }
        }
        switch (specType) {
            case "light":
            case "dimmer":
            case "night-light":
                return TYPE_LIGHT;
            case "switch":
            case "outlet":
            case "relay":
                return TYPE_SWITCH;
            case "air-conditioner":
            case "thermostat":
            case "air-purifier":
            case "dehumidifier":
            case "humidifier":
            case "air-fresh":
            case "heater":
            case "bath-heater":
            case "fan":
                return TYPE_CLIMATE;
            case "curtain":
            case "roller-shutter":
            case "airer":
                return TYPE_CURTAIN;
            default:
                return TYPE_OTHER;
        }
    }

    static String getDisplayName(JSONObject property) {
        return TextFormatter.propertyLabel(property);
    }

    static String getUnit(JSONObject property) {
        return TextFormatter.unitSymbol(property.optString("unit"));
    }

    /**
     * True only when the property's access array holds exactly this string; a missing array gives
     * false.
     */
    static boolean hasAccess(JSONObject property, String access) {
        JSONArray values = optArray(property, "access");
        for (int i = 0; i < values.length(); i++) if (access.equals(values.optString(i))) return true;
        return false;
    }

    /**
     * Maps English and Chinese words for open, close and stop to one Chinese label; any other text
     * returns an empty string, and buildActionItems then falls back to its own label.
     */
    static String normalizeAction(String description) {
        switch (description.toLowerCase(Locale.ROOT)) {
            case "open":
            case "打开":
            case "开启":
                return "开启";
            case "close":
            case "关闭":
                return "关闭";
            case "pause":
            case "stop":
            case "暂停":
            case "停止":
                return "停止";
            default:
                return "";
        }
    }

    /**
     * An empty string marks an action type with no label; buildActionItems skips those actions.
     */
    static String getActionLabel(String actionType) {
        switch (actionType) {
            case "start-charge": return "返回充电";
            case "start-sweep": return "开始清扫";
            case "stop-sweeping": return "停止清扫";
            case "start": return "启动";
            case "pause": return "暂停";
            case "previous": return "上一首";
            case "next": return "下一首";
            case "play": return "播放";
            case "stop": return "停止";
            case "open": return "开启";
            case "close": return "关闭";
            default: return "";
        }
    }

    /**
     * Returns the fourth colon-separated segment, so a:b:c:light:d gives light; with fewer than
     * four segments, including an empty input, it returns an empty string.
     */
    static String getSpecType(String type) {
        String[] parts = type.split(":");
        return parts.length > 3 ? parts[3] : "";
    }

    // RC4 keyed with a 32-byte session key; the first 1024 keystream bytes are discarded.
    static final class Rc4Cipher {
        /**
         * Permutation state; i and j keep the keystream position between crypt calls, so each call
         * continues where the last stopped.
         */
        final int[] s = new int[256];
        int i;
        int j;

        Rc4Cipher(byte[] key) {
            // Only 32-byte keys are accepted, the size of the SHA-256 session key built in
            // signRequest.
            if (key.length != 32) throw new IllegalArgumentException("米家密钥格式无效");
            for (int value = 0; value < 256; value++) s[value] = value;
            int j = 0;
            // Key scheduling uses a local j, so the field j still starts at zero when the
            // keystream begins.
            for (int value = 0; value < 256; value++) {
                j = (j + s[value] + (key[value % key.length] & 255)) & 255;
                int current = s[value];
                s[value] = s[j];
                s[j] = current;
            }
            crypt(new byte[1024]);
        }

        /**
         * Works on a copy, leaving the input untouched; encrypting and decrypting are the same
         * XOR, but only from the same keystream position.
         */
        byte[] crypt(byte[] data) {
            byte[] output = data.clone();
            for (int index = 0; index < output.length; index++) {
                i = (i + 1) & 255;
                j = (j + s[i]) & 255;
                int value = s[i];
                s[i] = s[j];
                s[j] = value;
                output[index] ^= (byte) s[(s[i] + s[j]) & 255];
            }
            return output;
        }
    }

    /**
     * Pairs the session key with the parameter map that signRequest returns, stored as given.
     */
    static final class SignedRequest {
        final String sessionKey;
        final Map<String, String> signedParams;

        SignedRequest(String sessionKey, Map<String, String> signedParams) {
            this.sessionKey = sessionKey;
            this.signedParams = signedParams;
        }
    }

    /**
     * Common fields of every action target; callers add piid for a property or aiid for an action,
     * plus value where needed, and parseAction checks these same fields.
     */
    static JSONObject buildActionParams(String account, DeviceInfo device, int serviceIid) throws Exception {
        return new JSONObject()
                .put("v", 1)
                .put("account", account)
                .put("did", device.did)
                .put("model", device.model)
                .put("urn", device.specType)
                .put("siid", serviceIid);
    }

    /**
     * Reverses toMijiaUri: rejects text without the prefix or longer than 8192 characters, decodes
     * the rest as Base64 UTF-8 JSON, and requires v of 1, non-empty account, did, model and urn,
     * and a positive siid. piid, aiid and value are not checked.
     */
    static JSONObject parseAction(String value) throws Exception {
        if (!hasMijiaPrefix(value) || value.length() > 8192) throw new Exception("米家动作无效，请重新选择");
        JSONObject params = new JSONObject(new String(decodeBase64(value.substring(MIJIA_PREFIX.length())), StandardCharsets.UTF_8));
        if (params.optInt("v") != 1 || params.optString("account").isEmpty() || params.optString("did").isEmpty()
                || params.optString("model").isEmpty() || params.optString("urn").isEmpty() || params.optInt("siid") <= 0) {
            throw new Exception("米家动作不完整，请重新选择");
        }
        return params;
    }
    /**
     * Booleans count as 1 and 0 and other values are parsed from their text, so Long 1 equals 1.0
     * and true equals 1; a null or JSON null left side, a NaN or infinite left value, and
     * unparseable text all give false.
     */
    static boolean numericEquals(Object left, Object right) {
        if (left == null || left == JSONObject.NULL) return false;
        if (left.equals(right)) return true;
        try {
            double l = left instanceof Boolean ? ((Boolean) left) ? 1 : 0 : Double.parseDouble(left.toString());
            double r = right instanceof Boolean ? ((Boolean) right) ? 1 : 0 : Double.parseDouble(right.toString());
            return Double.isFinite(l) && l == r;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks a text value against the property's format and its value-range of min, max and step,
     * returning a Double for float or a Long otherwise; every failure throws.
     */
    static Number validateNumericValue(JSONObject property, String value) throws Exception {
        if (property == null || !isNumericFormat(property.optString("format")) || value == null || value.length() > 40) {
            throw new Exception("米家数值格式无效");
        }
        final BigDecimal number;
        try {
            number = new BigDecimal(value);
        } catch (Exception ignored) {
            throw new Exception("米家数值格式无效");
        }
        String format = property.getString("format");
        if (!"float".equals(format)) {
            // Bit count after the u or int prefix: uint16 gives 16 with limits 0 to 65535, int8
            // gives 8 with limits -128 to 127.
            int bits = Integer.parseInt(format.substring(format.startsWith("u") ? 4 : 3));
            double min = format.startsWith("u") ? 0 : -Math.pow(2, bits - 1);
            double max = Math.pow(2, format.startsWith("u") ? bits : bits - 1) - 1;
            // Whole numbers only, though trailing zeros are allowed: 5.0 passes, 5.5 is rejected.
            if (number.stripTrailingZeros().scale() > 0 || number.doubleValue() < min || number.doubleValue() > max) {
                throw new Exception("米家数值超出设备类型范围");
            }
        }
        // Limits scale to 12 and precision to 24 digits and requires the value to fit a finite
        // double.
        if (Math.abs((long) number.scale()) > 12 || number.precision() > 24 || !Double.isFinite(number.doubleValue())) {
            throw new Exception("米家数值无效");
        }
        JSONArray range = optArray(property, "value-range");
        if (range.length() != 3) throw new Exception("米家设备未提供有效数值范围");
        BigDecimal min = new BigDecimal(range.get(0).toString());
        BigDecimal max = new BigDecimal(range.get(1).toString());
        BigDecimal step = new BigDecimal(range.get(2).toString());
        // The value must lie within min and max and sit a whole number of steps above min: for
        // range [16, 30, 0.5], 22.5 passes since 6.5 divides by 0.5 exactly, while 22.3 fails.
        if (Math.abs((long) min.scale()) > 12 || Math.abs((long) max.scale()) > 12
                || Math.abs((long) step.scale()) > 12 || min.precision() > 24
                || max.precision() > 24 || step.precision() > 24 || step.signum() <= 0
                || min.compareTo(max) > 0 || number.compareTo(min) < 0 || number.compareTo(max) > 0
                || number.subtract(min).remainder(step).signum() != 0) {
            throw new Exception("米家数值须在设备范围内并符合步进");
        }
        if ("float".equals(format)) {
            return number.doubleValue();
        }
        // longValueExact succeeds here because fractional input was rejected above; 5.0 becomes 5.
        return number.longValueExact();
    }

    /**
     * Checked against the fourth spec segment; this list is narrower than the set of types
     * resolveType places in categories.
     */
    static boolean isControllable(String specType) {
        return Arrays.asList("light", "switch", "outlet", "air-conditioner", "air-purifier", "humidifier", "fan", "heater", "curtain")
                .contains(getSpecType(specType));
    }

    static String getTypeLabel(String type) {
        if (TYPE_LIGHT.equals(type)) return "灯光";
        if (TYPE_SWITCH.equals(type)) return "开关插座";
        if (TYPE_CLIMATE.equals(type)) return "环境";
        if (TYPE_CURTAIN.equals(type)) return "窗帘";
        return "其他";
    }

    /**
     * Built from one device-list JSON object; the constructor does not set uid, roomId,
     * ownerStatus or roomName, so they keep these defaults until assigned, and the volatile flags
     * make writes on one thread visible to others.
     */
    static final class DeviceInfo {
        String uid = "";
        String identity;
        String did;
        String name;
        String model;
        String specType;
        String mac;
        boolean online;
        String roomId = "";
        String ownerStatus = "归属待确认";
        String roomName = "未分配房间";
        /** The icon cache key: the Mijia brand and the device's model. */
        final String brand = "mi";
        String modelKey = "";
        volatile boolean loaded;
        volatile boolean fetched;
        volatile boolean syncing;

        DeviceInfo(JSONObject value) {
            identity = DeviceIdentity.fromJson(value);
            did = value.optString("did");
            name = value.optString("name", "米家设备");
            model = value.optString("model");
            modelKey = model;
            specType = value.optString("spec_type");
            mac = value.optString("mac");
            // A boolean isOnline wins; otherwise isOnline equal to 1 or a true is_online counts as
            // online.
            online = value.optBoolean("isOnline", value.optInt("isOnline", 0) == 1 || value.optBoolean("is_online", false));
        }

        String getCategory() {
            return resolveType(this);
        }

        boolean isControllable() {
            return MeshDeviceModel.isControllable(specType);
        }

        String getCategoryLabel() {
            return getTypeLabel(getCategory());
        }

        String getSummary() {
            return ownerStatus + " · " + roomName;
        }

        /** The device-list fields the constructor reads, so the saved entry can be read back. */
        String toJson() {
            try { return new JSONObject().put("uid", identity).put("did", did).put("name", name).put("model", model).put("spec_type", specType).put("mac", mac).put("isOnline", online).toString(); } catch (Exception e) { return "{}"; }
        }
    }

    /**
     * The schema must describe the device's own spec type, and security devices get an empty list.
     */
    static List<ActionItem> buildActionItems(String account, DeviceInfo device, JSONObject schema) throws Exception {
        List<ActionItem> result = new ArrayList<>();
        if (!device.specType.equals(schema.optString("type")) || isSecurityDevice(device.specType)) return result;
        JSONArray services = optArray(schema, "services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            String serviceType = getSpecType(service.optString("type"));
            // Only services whose type segment is in SUPPORTED_TYPES and that have a positive iid
            // are used.
            if (!SUPPORTED_TYPES.contains(serviceType) || service.optInt("iid") <= 0) continue;
            int serviceIid = service.getInt("iid");
            JSONArray properties = optArray(service, "properties");
            for (int j = 0; j < properties.length(); j++) {
                JSONObject property = properties.getJSONObject(j);
                // Only writable properties with a positive iid become items.
                if (!hasAccess(property, "write") || property.optInt("iid") <= 0) continue;
                String propertyType = getSpecType(property.optString("type"));
                String format = property.optString("format");
                String propertyName = getDisplayName(property) + " · " + TextFormatter.typeLabel(service);
                // base is made fresh for each property, and each fixed value gets its own copy, so
                // no two items share a params object.
                JSONObject base = buildActionParams(account, device, serviceIid).put("piid", property.getInt("iid"));
                if ("bool".equals(format)) {
                    // Two items, true then false; for power-style properties the label names only
                    // the service.
                    for (boolean value : new boolean[]{true, false}) result.add(new ActionItem(
                            new JSONObject(base.toString()).put("value", value),
                            (value ? "打开" : "关闭") + " · " + (Arrays.asList("on", "power", "power-state", "switch-status").contains(propertyType) ? TextFormatter.typeLabel(service) : propertyName)));
                } else if (isNumericFormat(format)) {
                    JSONArray values = optArray(property, "value-list");
                    // A value list of 1 to 64 entries gives one item per numeric entry; a longer
                    // list gives nothing.
                    if (values.length() > 0 && values.length() <= 64) {
                        for (int k = 0; k < values.length(); k++) {
                            JSONObject valueItem = values.getJSONObject(k);
                            if (!(valueItem.opt("value") instanceof Number)) continue;
                            try {
                                // A single-point range of v, v and 1 means only the format check
                                // really applies, so a fractional value for an integer format or
                                // one outside its bit range is dropped.
                                validateNumericValue(new JSONObject(property.toString()).put("value-range", new JSONArray()
                                        .put(valueItem.get("value")).put(valueItem.get("value")).put(1)), valueItem.get("value").toString());
                            } catch (Exception ignored) {
                                continue;
                            }
                            // motor-control entries use the normalized open, close or stop label
                            // when the description maps to one; otherwise the property name and
                            // description.
                            String name = "motor-control".equals(propertyType) ? normalizeAction(valueItem.optString("description")) : "";
                            result.add(new ActionItem(new JSONObject(base.toString()).put("value", valueItem.get("value")),
                                    name.isEmpty() ? propertyName + " · " + getDescription(valueItem) : name));
                        }
                    } else if (values.length() == 0) try {
                        JSONArray range = optArray(property, "value-range");
                        validateNumericValue(property, range.get(0).toString());
                        validateNumericValue(property, range.get(1).toString());
                        // The property copy becomes valueRange, which withValue later validates
                        // against.
                        result.add(new ActionItem(base, propertyName, new JSONObject(property.toString())));
                    } catch (Exception ignored) {
                    }
                }
            }
            JSONArray actions = optArray(service, "actions");
            for (int actionIndex = 0; actionIndex < actions.length(); actionIndex++) {
                JSONObject action = actions.getJSONObject(actionIndex);
                String actionName = getActionLabel(getSpecType(action.optString("type")));
                // Only actions with a label and an explicit empty in array, taking no arguments,
                // are offered; these carry aiid instead of piid.
                if (actionName.isEmpty() || action.optJSONArray("in") == null || optArray(action, "in").length() != 0) continue;
                if (action.optInt("iid") <= 0) continue;
                result.add(new ActionItem(buildActionParams(account, device, serviceIid).put("aiid", action.getInt("iid")), actionName));
            }
        }
        return result;
    }
    /**
     * Either fixed params ready to encode, or a range item that needs withValue before toMijiaUri.
     */
    static final class ActionItem {
        final JSONObject params;
        final String label;
        final JSONObject valueRange;

        ActionItem(JSONObject params, String label) {
            this(params, label, null);
        }

        ActionItem(JSONObject params, String label, JSONObject valueRange) {
            this.params = params;
            this.label = label;
            this.valueRange = valueRange;
        }

        /**
         * Encodes params as Base64 UTF-8 JSON after the prefix; parseAction reverses it.
         */
        String toMijiaUri() {
            if (hasValueRange()) throw new IllegalStateException("请选择米家数值");
            return MIJIA_PREFIX + encodeBase64(params.toString().getBytes(StandardCharsets.UTF_8));
        }

        boolean hasValueRange() {
            return valueRange != null;
        }

        /**
         * Returns a new item with a params copy holding the validated number and no valueRange,
         * labelled for value 50 as the old label, then · 50, then the unit symbol; the original
         * stays unchanged.
         */
        ActionItem withValue(String value) throws Exception {
            Number number = validateNumericValue(valueRange, value);
            return new ActionItem(new JSONObject(params.toString()).put("value", number), label + " · " + number + getUnit(valueRange));
        }
    }
    /**
     * Falls back to the value as text when no description is present.
     */
    static String getDescription(JSONObject property) {
        return TextFormatter.normalizeValue(property.optString("description", property.optString("value")));
    }

    /**
     * Service types, by their fourth spec segment, for which buildActionItems offers actions.
     */
    static final Set<String> SUPPORTED_TYPES = new HashSet<>(Arrays.asList("light", "switch", "relay", "outlet", "air-conditioner", "thermostat", "air-purifier", "air-fresh", "fan", "heater", "bath-heater", "water-heater", "humidifier", "dehumidifier", "hood", "washer", "dishwasher", "clothes-dryer", "fridge", "vacuum", "airer", "curtain", "roller-shutter", "cooker", "kettle", "coffee-machine", "pressure-cooker", "induction-cooker", "microwave-oven", "oven", "steamer", "air-fryer", "smart-stove", "integrated-stove", "water-dispenser", "water-purifier", "air-monitor", "projector", "television", "tv-box", "speaker", "intelligent-speaker", "play-control"));
}
