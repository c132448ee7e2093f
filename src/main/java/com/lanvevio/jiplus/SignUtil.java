/*
 * Gives a value's magnitude a chosen sign: positive values take transitionSign, negative ones
 * finalSign, and signs other than ±1 fall back to the value's own sign.
 */
package com.lanvevio.jiplus;

final class SignUtil {
    static final int NEGATIVE_ONE = -1;
    static final int POSITIVE_ONE = 1;

    private SignUtil() {
    }

    static int normalizeSign(int sign, boolean positive) {
        if (sign == NEGATIVE_ONE || sign == POSITIVE_ONE) {
            return sign;
        }
        return positive ? POSITIVE_ONE : NEGATIVE_ONE;
    }

    static int scaleBySign(int value, int transitionSign, int finalSign) {
        if (value == 0) {
            return 0;
        }
        long absolute = Math.abs((long) value);
        // Integer.MIN_VALUE's magnitude exceeds int range, so it is capped at MAX_VALUE.
        int bounded = (int) Math.min((long) Integer.MAX_VALUE, absolute);
        int sign = normalizeSign(value > 0 ? transitionSign : finalSign, value > 0);
        return bounded * sign;
    }
}
