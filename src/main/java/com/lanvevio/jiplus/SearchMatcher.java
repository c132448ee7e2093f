/*
 * Each whitespace-separated query term must occur as a substring of the normalised primary and
 * secondary texts joined by a space, so no term can span both; a null or blank query matches
 * everything.
 */
package com.lanvevio.jiplus;

import java.util.Locale;

/**
 * 搜索统一采用不区分大小写的空格分词。
 * 多个片段为 AND 关系，全角空格视同半角空格。
 */
final class SearchMatcher {
    private SearchMatcher() {}

    static boolean matches(String query, String primary, String secondary) {
        String normalizedQuery = normalize(query);
        if (normalizedQuery.isEmpty()) return true;
        String haystack = normalize(primary) + " " + normalize(secondary);
        for (String term : normalizedQuery.split("\\s+")) {
            if (!haystack.contains(term)) return false;
        }
        return true;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.replace('\u3000', ' ')
                .trim().toLowerCase(Locale.ROOT);
    }
}
