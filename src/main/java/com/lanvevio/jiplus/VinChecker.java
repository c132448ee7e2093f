/*
 * Normalizes vehicle identification numbers and hashes strings to SHA-256 hex. normalizeVin trims
 * and upper-cases the input, then returns empty unless the result is 17 allowed characters with at
 * least four distinct ones. sha256Hex hashes the UTF-8 bytes into 64 lowercase hex digits.
 */
package com.lanvevio.jiplus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class VinChecker {
    static String sha256Hex(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff stops negative bytes from sign-extending, so the byte 0xAB prints
            // as ab.
            for (byte item : bytes) hex.append(String.format(Locale.US, "%02x", item & 0xff));
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static String normalizeVin(String value) {
        String vin = value == null ? "" : value.trim().toUpperCase(Locale.US);
        // The character class excludes I, O and Q.
        if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) return "";
        // reject VINs made of too few distinct characters
        Set<Character> distinct = new HashSet<>();
        for (char c : vin.toCharArray()) distinct.add(c);
        return distinct.size() >= 4 ? vin : "";
    }
}
