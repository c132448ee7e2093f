/*
 * Stores per-action audio channel settings as JSON strings in a private SharedPreferences file,
 * keyed by action name. It also sorts action strings into audio, stop and outside-talk actions,
 * and finds the output route for an action. loadSettings and ChannelSetting.toJson clamp the same
 * fields to the same ranges, so a save followed by a load keeps values in range. resolveRoute
 * reads the stored routeKey and falls back to the globally selected route only when that key is
 * empty.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class AudioFunctions {
    static final String CABIN_PLAY_KEY = "cabin_audio_play";
    static final String TALK_TOGGLE_KEY = "outside_talk_toggle";
    static final String TALK_START_KEY = "outside_talk_start";
    static final String TALK_HOLD_KEY = "outside_talk_hold";
    static final String STOP_ALL_KEY = "audio_stop_all";
    /**
     * categoryIds and categoryLabels are parallel arrays matched by index, each with ten entries,
     * so an edit to one needs the same edit to the other.
     */
    static final int[] categoryIds = {1, 5, 13, 2, 4, 3, 6, 11, 12, 16};
    static final String[] categoryLabels = new String[]{
            "媒体", "通知", "系统提示", "通话", "闹钟", "DTMF", "铃声", "无障碍",
            "导航（可能走头枕）", "语音助手"
    };

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("audio_functions", Context.MODE_PRIVATE);
    }

    static ChannelSetting loadSettings(Context context, String key) {
        ChannelSetting settings = new ChannelSetting();
        try {
            // A missing key parses as "{}" and every field takes its default; a stored string that
            // fails to parse throws before any field is set, so the catch returns the plain
            // defaults.
            JSONObject json = new JSONObject(getPrefs(context).getString(key, "{}"));
            settings.usage = json.optInt("usage", 1);
            settings.volume = VolumeMath.clampGainPercent(json.optInt("volume", 35));
            settings.input = VolumeMath.clampGainPercent(json.optInt("input", 50));
            // Recording length is held to 10..120 seconds: a stored 5 loads as 10 and a stored 300
            // as 120.
            settings.seconds = Math.max(10, Math.min(120, json.optInt("seconds", 60)));
            settings.loop = json.optBoolean("loop");
            settings.routeKey = json.optString("routeKey", "");
        } catch (Exception ignored) {
        }
        return settings;
    }

    static void saveSettings(Context context, String key, ChannelSetting settings) {
        // commit writes synchronously and its success result is ignored, whereas clearSettings
        // uses apply, which writes in the background.
        getPrefs(context).edit().putString(key, settings.toJson().toString()).commit();
    }

    static void clearSettings(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }

    static boolean isAudioAction(String action) {
        return CABIN_PLAY_KEY.equals(action)
                || isOutsideTalkAction(action)
                || STOP_ALL_KEY.equals(action)
                || ActionNames.isOutsideAudioAction(action);
    }

    static boolean isStopAction(String action) {
        return STOP_ALL_KEY.equals(action) || "outside_audio_stop".equals(action);
    }

    static boolean isOutsideTalkAction(String action) {
        return TALK_TOGGLE_KEY.equals(action) || TALK_START_KEY.equals(action) || TALK_HOLD_KEY.equals(action);
    }

    static boolean isKnownCategory(int value) {
        for (int id : categoryIds) if (id == value) return true;
        return false;
    }

    /**
     * Clamps to 0..100: e.g. 130 becomes 100 and -5 becomes 0.
     */
    static int clampVolume(int value) {
        return Math.max(0, Math.min(100, value));
    }

    static AudioRouteManager.AudioRoute resolveRoute(Context context, String key) {
        ChannelSetting settings = loadSettings(context, key);
        // An empty routeKey means the action follows the globally selected route.
        if (settings.routeKey.isEmpty()) return AudioRouteManager.loadSelectedRoute(context);
        return findRouteByKey(context, settings);
    }

    static AudioRouteManager.AudioRoute findRouteByKey(Context context, ChannelSetting settings) {
        for (AudioRouteManager.AudioRoute route : AudioRouteManager.buildRoutesWithSay(context)) {
            if (route.key().equals(settings.routeKey)) return route;
        }
        // A stored key that matches no current route gives null and does not fall back to the
        // selected route, so callers must handle null.
        return null;
    }

    /**
     * Field defaults match the fallbacks in loadSettings, so a new instance and a load from an
     * empty store agree.
     */
    static final class ChannelSetting {
        int usage = 1;
        int volume = 35;
        int input = 50;
        int seconds = 60;
        boolean loop;
        String routeKey = "";

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("usage", usage);
                json.put("volume", VolumeMath.clampGainPercent(volume));
                json.put("input", VolumeMath.clampGainPercent(input));
                json.put("seconds", Math.max(10, Math.min(120, seconds)));
                json.put("loop", loop);
                json.put("routeKey", routeKey);
            } catch (Exception ignored) {
            }
            return json;
        }
    }
}
