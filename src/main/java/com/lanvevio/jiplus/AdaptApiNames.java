/*
 * Treats the two spellings of the adapt-API name, with or without the underscore and in any case,
 * as one value. Normalizing maps both to the underscored form, toggling swaps that form for the
 * plain one, and comparisons go through normalization.
 */
package com.lanvevio.jiplus;

final class AdaptApiNames {

    private AdaptApiNames() {
    }

    static String normalizeAdaptApi(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if ("ADAPTAPI".equalsIgnoreCase(trimmed)
                || "ADAPT_API".equalsIgnoreCase(trimmed)) {
            return "ADAPT_API";
        }
        // Other input comes back untrimmed and unchanged, so " x" and "x" still compare unequal in
        // isSameAdaptApi.
        return value;
    }

    static String toggleAdaptApiName(String value) {
        return "ADAPT_API".equals(normalizeAdaptApi(value))
                ? "ADAPTAPI"
                : (value == null ? "" : value);
    }

    static boolean isSameAdaptApi(String left, String right) {
        return normalizeAdaptApi(left).equals(normalizeAdaptApi(right));
    }
}
