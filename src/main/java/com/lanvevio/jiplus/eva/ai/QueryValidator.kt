/*
 * Accepts a query only if it is non-blank, within maxLength, and free of control characters, line
 * or paragraph separators, and backslashes.
 */
package com.lanvevio.jiplus.eva.ai

object QueryValidator {
    fun isValidQuery(query: String, maxLength: Int = 600): Boolean {
        // 1) Reject blank input
        if (query.isBlank()) {
            return false;
        }
        // Length counts UTF-16 units, so a surrogate pair counts as two.
        if (query.length > maxLength) {
            return false;
        }
        // Returns false at the first rejected character.
        for (i in 0 until query.length) {
            val c = query[i];
            // Reject control characters
            if (Character.isISOControl(c)) {
                return false;
            }
            // Reject non-visible Line/Paragraph separators
            if (c == '\u2028' || c == '\u2029') {
                return false;
            }
            // Reject escape sequences
            if (c == '\\') {
                return false;
            }
        }
        return true;
    }
}
