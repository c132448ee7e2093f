/*
 * Converts a value in a range given by min and span to 0–10000 basis points and back, e.g. 50 with
 * min 0 and span 200 gives 2500.
 */
package com.lanvevio.jiplus;

final class BasisPointMath {
    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(Math.max(min, max), value));
    }

    static int toBasisPoints(int value, int min, int span) {
        if (span <= 0) return 0;
        return clamp((int) Math.round((value - min) * 10000d / span), 0, 10000);
    }

    static int fromBasisPoints(int points, int min, int span) {
        return min + (int) Math.round(clamp(points, 0, 10000) * Math.max(0, span) / 10000d);
    }
}
