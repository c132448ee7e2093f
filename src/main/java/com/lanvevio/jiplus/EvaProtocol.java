/*
 * Builds and interprets the JSON exchanged with an EVA device: request envelopes,
 * acknowledgements, range-checked turn, nod and emoji commands, and a WebSocket URL restricted to
 * private IPv4 literals. Envelopes carry their payload as a serialized string, so getPayload and
 * describeResult accept the payload both as a string and as a nested object. Every builder goes
 * through jsonOf, which pairs alternating key and value arguments. normalizeGesture maps numeric
 * or named gesture reports onto one small vocabulary.
 */
package com.lanvevio.jiplus;

import java.net.InetAddress;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class EvaProtocol {
    static final String SERVICE_UUID = "0000FFD0-0000-1000-8000-00805F9B34F0";
    static final String WRITE_CHAR_UUID = "0000FFD1-0000-1000-8000-00805F9B34F0";
    static final String NOTIFY_CHAR_UUID = "0000FFD2-0000-1000-8000-00805F9B34F0";
    static final String SOTA_FILE_NAME = "sota_20261021083138_v0.0.14.zip.arc";
    static final String FOTA_FILE_NAME = "fota_20261012_v1.5.0.arc";

    private EvaProtocol() {}

    /**
     * Stamps type 0 and the current time, and serializes payload to a string. msgId is passed
     * through unchanged.
     */
    static JSONObject buildMessage(long msgId, String module, String action, JSONObject payload) {
        return jsonOf("msgId", msgId, "timestamp", System.currentTimeMillis(), "type", 0,
            "module", module, "action", action, "payload", payload.toString());
    }

    /**
     * Echoes msgId, module and action so a reply can be paired with its request. Missing request
     * fields become 0 or an empty string through optLong and optString. Adds code 200 and a
     * payload string with result 1.
     */
    static JSONObject buildAck(JSONObject request) {
        return jsonOf("msgId", request.optLong("msgId"), "timestamp", System.currentTimeMillis(),
            "type", 1, "module", request.optString("module"), "action", request.optString("action"),
            "code", 200, "payload", jsonOf("result", 1, "msg", "success").toString());
    }

    static JSONObject buildTurnCommand(int angle, int speed) {
        // Bounds are inclusive: angle 0 to 180 and speed 1 to 5.
        if (angle < 0 || angle > 180 || speed < 1 || speed > 5)
            throw new IllegalArgumentException("转头参数无效");
        return jsonOf("target_angle", angle, "speed", speed);
    }

    static JSONObject buildPitchCommand(int[] angles, int speed, int interval, int repeat) {
        // Accepts 1 to 12 angles, each 0 to 20, interval 0 to 10000 and repeat 1 to 8. For
        // example, angles {5, 10} with speed 3, interval 500 and repeat 2 pass. Thirteen angles,
        // or an angle of 25, throws.
        if (angles == null || angles.length < 1 || angles.length > 12
            || speed < 1 || speed > 5 || interval < 0 || interval > 10000
            || repeat < 1 || repeat > 8) {
            throw new IllegalArgumentException("点头参数无效");
        }
        JSONArray values = new JSONArray();
        for (int angle : angles) {
            if (angle < 0 || angle > 20) throw new IllegalArgumentException("点头幅度无效");
            values.put(angle);
        }
        return jsonOf("target_pitches", values, "speed", speed,
            "interval", interval, "repeat", repeat);
    }

    static JSONObject buildEmojiCommand(int emojiId, int times, boolean callback) {
        // times must be -1 or 1 to 20, so zero and anything below -1 are rejected. callback is
        // sent as 1 or 0.
        if (emojiId < 1 || emojiId > 4095 || times == 0 || times < -1 || times > 20)
            throw new IllegalArgumentException("表情参数无效");
        return jsonOf("emojiId", emojiId, "times", times, "need_callback", callback ? 1 : 0);
    }

    static String buildWebSocketUrl(String host, int port) {
        if (!isPrivateAddress(host) || port < 1 || port > 65535)
            throw new IllegalArgumentException("EVA 地址无效");
        return "wss://" + host + ":" + port + "/evarobot";
    }

    static boolean isPrivateAddress(String host) {
        // The pattern admits only digits and dots, 7 to 15 characters, so names and IPv6 text are
        // turned away before the lookup.
        if (host == null || !host.matches("[0-9.]{7,15}")) return false;
        try {
            InetAddress address = InetAddress.getByName(host);
            // Only an input equal to its own canonical dotted form passes, so shortened or
            // zero-padded spellings are rejected.
            if (!address.getHostAddress().equals(host) || address.isLoopbackAddress()
                || address.isAnyLocalAddress() || address.isMulticastAddress()) return false;
            // Site-local covers 10/8, 172.16/12 and 192.168/16, and link-local covers 169.254/16.
            return address.isSiteLocalAddress() || address.isLinkLocalAddress();
        } catch (Exception e) {
            // Any parse or lookup failure counts as not private.
            return false;
        }
    }

    /**
     * An absent payload, an unparsable payload, or a value that is neither string nor object
     * yields an empty object, never null.
     */
    static JSONObject getPayload(JSONObject response) {
        Object value = response.opt("payload");
        try {
            if (value instanceof JSONObject) return (JSONObject) value;
            return new JSONObject(value instanceof String ? (String) value : "{}");
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    static String describeResult(JSONObject response) {
        // A missing code reads as -1 and is reported like any other non-200 code.
        if (response.optInt("code", -1) != 200) {
            return "EVA 未接受操作（" + response.optInt("code", -1) + "）";
        }
        Object raw = response.opt("payload");
        try {
            // A string payload passes only if it parses as a JSON object; a parse error falls to
            // the catch. A missing or other-typed payload is reported as incomplete.
            if (!(raw instanceof JSONObject)
                && !(raw instanceof String && new JSONObject((String) raw) instanceof Object)) {
                return "EVA 响应内容不完整";
            }
        } catch (Exception e) {
            return "EVA 响应内容无效";
        }
        JSONObject payload = getPayload(response);
        // A payload without a result field counts as success. An empty return string means
        // success.
        if (payload.has("result") && payload.optInt("result", 0) != 1) {
            return "EVA 未完成操作，请稍后重试";
        }
        return "";
    }

    static String normalizeGesture(JSONObject payload) {
        // Field preference is gestureType, then gesture_type, then gesture.
        String field = payload.has("gestureType") ? "gestureType"
            : payload.has("gesture_type") ? "gesture_type" : "gesture";
        // Lower-casing and mapping hyphens to underscores lets "Swipe-Left" match "swipe_left".
        String value = payload.optString(field, "").toLowerCase(Locale.ROOT).replace('-', '_');
        try {
            int code = Integer.parseInt(value);
            // The same number means different gestures per field: 5 under gestureType is left, but
            // under gesture it is tap.
            if (!field.equals("gesture")) {
                switch (code) {
                    case 1: return "hold";
                    case 5: return "left";
                    case 6: return "right";
                    case 8: return "tap";
                    default: return "";
                }
            }
            switch (code) {
                case 1: return "up";
                case 2: return "down";
                case 3: return "left";
                case 4: return "right";
                case 5: return "tap";
                case 11: return "double";
                case 12: return "hold";
                default: return "";
            }
        } catch (Exception ignored) {}
        switch (value) {
            case "left": case "swipe_left": return "left";
            case "right": case "swipe_right": return "right";
            case "double_tap": case "double_click": return "double";
            case "hold": case "long_press": return "hold";
            case "tap": case "single_click": return "tap";
            default: return "";
        }
    }

    /**
     * Keys sit at even positions and values at odd ones. An odd count or a non-string key throws,
     * and is rethrown as IllegalArgumentException.
     */
    static JSONObject jsonOf(Object... entries) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < entries.length; i += 2) {
                object.put((String) entries[i], entries[i + 1]);
            }
        } catch (Exception error) {
            throw new IllegalArgumentException("Invalid EVA fields", error);
        }
        return object;
    }
}
