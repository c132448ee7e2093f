package com.lanvevio.jiplus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spoken automation actions that keep the audio channel (an AudioAttributes usage) they were
 * imported with: "automation-speech-v1:" followed by {"text":...,"usage":...}.
 */
final class SpeechCodec {
    static final String PREFIX = "automation-speech-v1:";

    private SpeechCodec() {
    }

    static boolean isSpeechPayload(String action) {
        return action != null && action.startsWith(PREFIX);
    }

    /**
     * The public AudioAttributes usages; 15 is not one of them.
     */
    static boolean isValidUsage(int usage) {
        return usage >= 0 && usage <= 16 && usage != 15;
    }

    static String encode(String text, int usage) {
        try {
            return PREFIX + new JSONObject().put("text", text == null ? "" : text.trim()).put("usage", usage);
        } catch (JSONException e) {
            throw new IllegalArgumentException("播报内容无法保存", e);
        }
    }

    /**
     * Text is 1 to 200 characters after trimming and the usage must be a valid one, otherwise
     * this throws.
     */
    static JSONObject decode(String action) throws JSONException {
        if (!isSpeechPayload(action)) throw new JSONException("不是播报动作");
        JSONObject value = new JSONObject(action.substring(PREFIX.length()));
        String text = value.getString("text").trim();
        if (text.isEmpty() || text.length() > 200) throw new JSONException("播报内容请填写 1～200 个字");
        if (!isValidUsage(value.getInt("usage"))) throw new JSONException("播报音频通道无效");
        return value;
    }

    /**
     * A payload that does not decode gives an empty text.
     */
    static String getText(String action) {
        try {
            return decode(action).getString("text").trim();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * -1 means the app's current speech channel: plain "automation-say:" actions and payloads
     * that do not decode.
     */
    static int getUsage(String action) {
        try {
            return decode(action).getInt("usage");
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * Routed speech reports whether the channel took it, so a rule that holds one waits for that
     * result.
     */
    static boolean requiresFeedback(String action) {
        return isSpeechPayload(action);
    }
}
