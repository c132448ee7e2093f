/*
 * Encodes a fixed media-volume action as a prefixed string holding a JSON object with a vehicle id
 * and a volume, and parses, validates and describes such strings. parse throws JSONException for a
 * missing prefix, extra keys, a bad vehicle id or an out-of-range volume. describe turns any of
 * those failures into a fixed invalid-config message.
 */
package com.lanvevio.jiplus;

import org.json.JSONException;
import org.json.JSONObject;

final class MediaVolumeAction {
    static final String PREFIX = "media-volume-set-v1:";
    final String vehicle;
    final int volume;

    MediaVolumeAction(String v, int value) { vehicle = v; volume = value; }

    static boolean isMediaVolumeAction(String value) { return value != null && value.startsWith(PREFIX); }

    static MediaVolumeAction parse(String value) throws JSONException {
        if (!isMediaVolumeAction(value)) throw new JSONException("不是固定媒体音量动作");
        JSONObject data = new JSONObject(value.substring(PREFIX.length()));
        String vehicle = data.getString("vehicle");
        // The vehicle must be 1 to 80 letters, digits, dots, underscores or hyphens, and the
        // object may hold only the two keys vehicle and value.
        if (!vehicle.matches("[A-Za-z0-9._-]{1,80}") || data.length() != 2) throw new JSONException("媒体音量配置无效");
        try { return new MediaVolumeAction(vehicle, parseVolume(data.getString("value"))); }
        catch (IllegalArgumentException e) { throw new JSONException(e.getMessage()); }
    }

    static String describe(String value) {
        try { return "媒体音量设为 " + parse(value).volume; }
        catch (Exception ignored) { return "媒体音量配置无效"; }
    }

    static int parseVolume(String value) {
        try {
            int percent = Integer.parseInt(value.trim());
            if (percent < 0 || percent > 10000) throw new IllegalArgumentException();
            return percent;
        } catch (Exception ignored) {
            // Every failure, including a null or non-numeric value, is rethrown with this single
            // message.
            throw new IllegalArgumentException("音量请填写 0～10000 的整数，运行时还会核对本车实际范围");
        }
    }

    String toActionString() throws JSONException {
        return PREFIX + new JSONObject().put("vehicle", vehicle).put("value", volume);
    }
}
