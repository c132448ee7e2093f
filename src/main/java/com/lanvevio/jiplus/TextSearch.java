/*
 * Matches a free-text query against several fields: each whitespace-separated query token must
 * appear as a substring of the normalized fields, and an empty or null query matches everything.
 */
package com.lanvevio.jiplus;

import java.util.Locale;

/** 空白分词、大小写折叠和字段联合匹配。 */
public final class TextSearch {
    private TextSearch() {
    }

    public static boolean matches(String query, String... fields) {
        StringBuilder haystack = new StringBuilder();
        for (String field : fields) {
            // Fields are joined with a space, and tokens never contain whitespace, so a token
            // cannot match across two fields.
            haystack.append(normalizeQuery(field)).append(' ');
        }
        String normalized = normalizeQuery(query);
        if (normalized.length() == 0) {
            return true;
        }
        for (String token : normalized.split("\\s+")) {
            if (haystack.indexOf(token) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Queries and fields are normalized the same way: trimmed, lowercased with Locale.ROOT, and
     * "上一首"/"下一首" replaced by "上一曲"/"下一曲", so either wording matches.
     */
    private static String normalizeQuery(String value) {
        return value == null ? "" : value.trim()
                .toLowerCase(Locale.ROOT)
                .replace("上一首", "上一曲")
                .replace("下一首", "下一曲");
    }
}
