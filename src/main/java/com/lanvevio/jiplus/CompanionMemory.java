/*
 * Keeps a chat companion's per-vehicle memory in a private SharedPreferences file named from the
 * scope plus a 24-hex-character SHA-256 prefix of the vehicle VIN, so each scope and vehicle gets
 * separate storage. handleCommand recognises fixed phrases to clear, describe, rename or add a
 * fact, and returns null for any other text. Facts are stored as a JSON array under "facts",
 * capped at 40 entries of 120 characters, and the speak and voice settings share the same file.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

final class CompanionMemory {
    private final SharedPreferences prefs;

    CompanionMemory(Context context, String scope) {
        prefs = context.getSharedPreferences("eva_companion_" + scope + "_"
                + shortHash(new DeviceRepository(context).getVehicleVin()), Context.MODE_PRIVATE);
    }

    /**
     * Trims before measuring, and null or a negative max gives "". If the cut would leave a lone
     * high surrogate it backs off one char: "ab" followed by a two-char emoji and "c", with max 3,
     * yields "ab".
     */
    static String truncate(String text, int max) {
        if (text == null) return "";
        String trimmed = text.trim();
        if (trimmed.length() <= max) return trimmed;
        int end = max;
        if (end > 0 && Character.isHighSurrogate(trimmed.charAt(end - 1))) {
            end--;
        }
        return trimmed.substring(0, Math.max(0, end));
    }

    private List<String> loadFacts() {
        List<String> values = new ArrayList<>();
        try {
            // Reads at most the first 40 entries; a parse or read error stops the loop and returns
            // whatever was collected before it.
            JSONArray array = new JSONArray(prefs.getString("facts", "[]"));
            for (int index = 0; index < Math.min(40, array.length()); index++) {
                values.add(truncate(array.getString(index), 120));
            }
        } catch (Exception ignored) {}
        return values;
    }

    /**
     * Keeps the first 12 digest bytes as 24 lowercase hex chars; a null VIN throws from getBytes
     * and is rethrown as IllegalStateException, so the constructor fails.
     */
    private static String shortHash(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (int index = 0; index < 12; index++) {
                output.append(String.format(Locale.ROOT, "%02x", hash[index] & 0xff));
            }
            return output.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    void clear() {
        // Removes only name and facts; the speak and voice settings survive a clear.
        prefs.edit().remove("name").remove("facts").apply();
    }

    String handleCommand(String text) {
        String message = text.trim();
        if (message.equals("忘记我") || message.equals("清空记忆")) {
            clear();
            return "已清空 EVA 保存的称呼和偏好。";
        }
        if (message.equals("你记住了什么") || message.equals("查看记忆")) return describe();
        // The length check requires text after the two-character prefix, and the reply echoes
        // getName, so it shows the stored value truncated to 16 characters.
        if (message.startsWith("叫我") && message.length() > 2) {
            setName(message.substring(2));
            return "好的，以后称呼你为" + getName() + "。";
        }
        if (message.startsWith("记住：") || message.startsWith("记住:")) {
            // Both prefixes are three characters long, two characters plus an ASCII or full-width
            // colon, so substring(3) fits either.
            String fact = truncate(message.substring(3).trim(), 120);
            if (fact.isEmpty()) return "请告诉我需要记住的偏好。";
            List<String> facts = loadFacts();
            // Removing an equal fact first moves a repeat to the end instead of duplicating it;
            // since loadFacts returns at most 40, the loop then drops at most the single oldest
            // entry.
            facts.remove(fact);
            facts.add(fact);
            while (facts.size() > 40) facts.remove(0);
            prefs.edit().putString("facts", new JSONArray(facts).toString()).apply();
            return "已记住。你随时可以说“清空记忆”。";
        }
        // null means the text is not a memory command.
        return null;
    }

    String describe() {
        return "称呼：" + getName() + "；车友主动保存的偏好：" + String.join("；", loadFacts());
    }

    String getName() {
        return prefs.getString("name", "");
    }

    void setName(String value) {
        prefs.edit().putString("name", truncate(value, 16)).apply();
    }

    void setSpeak(boolean value) {
        prefs.edit().putBoolean("speak", value).apply();
    }

    boolean isSpeak() {
        // Speech is on by default until setSpeak stores false.
        return prefs.getBoolean("speak", true);
    }

    String getVoice() {
        return prefs.getString("voice", "");
    }

    void setVoice(String value) {
        prefs.edit().putString("voice", truncate(value, 200)).apply();
    }
}
