/*
 * Builds an lshal debug get command for a vehicle property and reads its reply, returning
 * AVAILABLE or UNAVAILABLE only when the reply is exactly one well-formed property line for the
 * expected property and area, otherwise null.
 */
package com.lanvevio.jiplus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Exact parser for one VHAL availability response. */
final class VhalPropertyMapper {
    private static final Pattern PROPERTY_PATTERN = Pattern.compile(
            "\\A\\s*\\{\\.timestamp = ([0-9]+), \\.areaId = ([0-9]+), "
                    + "\\.prop = ([0-9]+), \\.status = (AVAILABLE|UNAVAILABLE), "
                    + "\\.value = \\{[^\\r\\n]*\\}\\}\\s*\\z");

    static String buildGetCommand(long rawPropertyId) {
        if (rawPropertyId <= 0L || rawPropertyId > Integer.MAX_VALUE)
            throw new IllegalArgumentException("VHAL ID");
        return "lshal debug android.hardware.automotive.vehicle@2.0::IVehicle/default --get "
                + rawPropertyId;
    }

    static String parseStatus(long expectedRawProperty, int expectedAreaId,
                              int ignoredZone, String response) {
        // A nonzero ignoredZone, a negative area, or a null or over-16384-character reply yields
        // null before any matching.
        if (expectedRawProperty <= 0L || expectedRawProperty > Integer.MAX_VALUE
                || expectedAreaId < 0 || ignoredZone != 0
                || response == null || response.length() > 16_384) return null;
        // Reject responses that contain more than one property block.
        if (response.indexOf(".timestamp") != response.lastIndexOf(".timestamp")) return null;
        Matcher matcher = PROPERTY_PATTERN.matcher(response);
        // The whole reply must match, so extra text or a line break inside the value braces fails.
        if (!matcher.matches()) return null;
        try {
            long timestamp = Long.parseLong(matcher.group(1));
            long areaId = Long.parseLong(matcher.group(2));
            long propertyId = Long.parseLong(matcher.group(3));
            // {.timestamp = 5, .areaId = 0, .prop = 42, .status = AVAILABLE, .value = {}} with
            // expected property 42 and area 0 yields AVAILABLE; digit runs too long for a long
            // yield null.
            if (timestamp <= 0L || areaId != expectedAreaId || propertyId != expectedRawProperty)
                return null;
            return matcher.group(4);
        } catch (NumberFormatException ignored) { return null; }
    }
}
