/*
 * Provides static helpers that sort vehicle feature items, given as JSON objects, into fixed
 * display categories by keyword matching, and that check profile names and access strings. For
 * each check, five optional JSON fields are joined into one lowercased text, and both category
 * classification and the timeout or checksum test search that text. Profile helpers read the
 * current model and the model list from CarModels, and the class keeps no mutable state of its
 * own.
 */
package com.lanvevio.jiplus;

import java.util.Locale;

import org.json.JSONObject;

public final class CarFeatureUtils {
    private CarFeatureUtils() {
    }

    public static final String CATEGORY_COMMON = "领克08常用";
    public static final String CATEGORY_CLIMATE = "空调";
    public static final String CATEGORY_LIGHT = "灯光";
    public static final String CATEGORY_WINDOW = "车窗";
    public static final String CATEGORY_SEAT = "座椅";
    public static final String CATEGORY_DRIVE = "驾驶";
    public static final String CATEGORY_VEHICLE = "车辆";
    public static final String CATEGORY_MEDIA = "媒体";
    public static final String CATEGORY_OTHER = "其他";
    public static final String UNAVAILABLE = "不可用";
    /**
     * Ordered list of selectable categories; CATEGORY_COMMON is not in it, so
     * isCategory(CATEGORY_COMMON) returns false.
     */
    public static final String[] CATEGORIES = {
        CATEGORY_CLIMATE,
        CATEGORY_LIGHT,
        CATEGORY_WINDOW,
        CATEGORY_SEAT,
        CATEGORY_DRIVE,
        CATEGORY_VEHICLE,
        CATEGORY_MEDIA,
        CATEGORY_OTHER
    };

    public static boolean isCategory(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (CATEGORIES[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static String defaultProfileName() {
        CarModels.CarModel profile = CarModels.getCurrent();
        // Falls back to CATEGORY_COMMON when there is no current model or its name is null or
        // empty, so callers always get a non-empty string.
        if (profile != null && profile.name != null && profile.name.length() > 0) {
            return profile.name;
        }
        return CATEGORY_COMMON;
    }

    /**
     * Accepts the current profile name, CATEGORY_COMMON, or any name in CarModels.MODELS. Null
     * and empty never match.
     */
    public static boolean isKnownProfile(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        if (value.equals(defaultProfileName()) || CATEGORY_COMMON.equals(value)) {
            return true;
        }
        CarModels.CarModel[] profiles = CarModels.MODELS;
        for (int i = 0; i < profiles.length; i++) {
            if (value.equals(profiles[i].name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins name, description, nativeId, group and hexId with single spaces, with missing keys
     * becoming empty, and lowercases with Locale.US so matching does not depend on the device
     * locale; a null item gives an empty string, which matches no keyword.
     */
    private static String buildSearchText(JSONObject item) {
        if (item == null) {
            return "";
        }
        return (item.optString("name", "") + " "
                + item.optString("description", "") + " "
                + item.optString("nativeId", "") + " "
                + item.optString("group", "") + " "
                + item.optString("hexId", "")).toLowerCase(Locale.US);
    }

    /**
     * Uses plain substring matching, so a short keyword also matches inside a longer word; each
     * keyword is lowercased to agree with the already lowercased source.
     */
    private static boolean containsAny(String source, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (source.contains(values[i].toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups are tried in a fixed order and the first hit wins: an item named "Seat ventilation
     * fan" contains "seat" and lands in the seat category before the climate check for "fan" is
     * reached. Items that match nothing, including a null item, fall through to CATEGORY_OTHER.
     */
    public static String classifyCategory(JSONObject item) {
        String source = buildSearchText(item);
        if (containsAny(source, "车窗", "天窗", "遮阳", "window", "winopen", "sunroof", "suncurt", "curtain", "sunshade")) {
            return CATEGORY_WINDOW;
        }
        if (containsAny(source, "座椅", "方向盘加热", "按摩", "通风", "seat", "massage", "steering_wheel_heat")) {
            return CATEGORY_SEAT;
        }
        if (containsAny(source, "空调", "风速", "温度", "除霜", "循环", "hvac", "climate", "defrost", "recirc", "fan")) {
            return CATEGORY_CLIMATE;
        }
        if (containsAny(source, "灯", "双闪", "雾灯", "氛围", "阅读", "近光", "远光", "light", "lamp", "beam", "hazard", "fog", "ambient")) {
            return CATEGORY_LIGHT;
        }
        if (containsAny(source, "驾驶", "驱动", "档位", "越野", "drive", "gear", "esp", "terrain")) {
            return CATEGORY_DRIVE;
        }
        if (containsAny(source, "音量", "媒体", "音乐", "静音", "volume", "media", "audio", "mute")) {
            return CATEGORY_MEDIA;
        }
        if (containsAny(source, "锁", "门", "尾门", "后备", "后视", "充电", "hud", "lock", "door", "trunk", "hood", "mirror", "charge")) {
            return CATEGORY_VEHICLE;
        }
        return CATEGORY_OTHER;
    }

    public static boolean hasTimeoutOrChecksumError(JSONObject item) {
        // A null item counts as an error; otherwise the result is true when the joined text
        // mentions a timeout, checksum or counter marker in English or Chinese.
        if (item == null) {
            return true;
        }
        String source = buildSearchText(item);
        return source.contains("timeout")
                || source.contains("超时")
                || source.contains("checksum")
                || source.contains("校验和")
                || source.contains("cntr")
                || source.contains("计数器");
    }

    /** 访问方式为空或含写权限时返回 true。 */
    public static boolean isReadable(String access) {
        // Underscores are dropped before comparing, so "read_write" becomes "READWRITE" and "r_w"
        // becomes "RW", both true, while "READ_ONLY" becomes "READONLY" and gives false.
        String value = access == null ? "" : access.toUpperCase(Locale.US).replace("_", "");
        if (value.length() == 0) {
            return true;
        }
        return value.contains("WRITE")
                || value.contains("MUTABLE")
                || value.contains("READWRITE")
                || "RW".equals(value)
                || "W".equals(value);
    }

    /**
     * Returns a new array on each call; CATEGORY_COMMON, CATEGORY_OTHER, null and unknown names
     * all get an empty array.
     */
    public static String[] getCategoryKeywords(String category) {
        if (CATEGORY_WINDOW.equals(category)) {
            return new String[] {"WinOpen", "SunCurt", "SunRoof"};
        }
        if (CATEGORY_CLIMATE.equals(category)) {
            return new String[] {"HVAC"};
        }
        if (CATEGORY_LIGHT.equals(category)) {
            return new String[] {"LIGHT"};
        }
        if (CATEGORY_SEAT.equals(category)) {
            return new String[] {"Seat"};
        }
        if (CATEGORY_DRIVE.equals(category)) {
            return new String[] {"Drive"};
        }
        if (CATEGORY_VEHICLE.equals(category)) {
            return new String[] {"Door"};
        }
        if (CATEGORY_MEDIA.equals(category)) {
            return new String[] {"volume"};
        }
        return new String[] {};
    }
}
