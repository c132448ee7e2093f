/*
 * Validates, parses and formats delay durations held in milliseconds, from one second to one hour.
 * Both parsers go through checkDelayMillis and turn any failure into one IllegalArgumentException
 * carrying DELAY_RANGE_MESSAGE. The formatters print milliseconds as decimal seconds or as whole
 * minutes.
 */
package com.lanvevio.jiplus;

import java.math.BigDecimal;

final class DelayValues {
    static final long MIN_DELAY_MS = 1_000L;
    static final long MAX_DELAY_MS = 3_600_000L;
    static final String DELAY_RANGE_MESSAGE = "请填写 1～3600 秒（最长 1 小时），最多三位小数";

    private DelayValues() {}

    static long checkDelayMillis(long delayMs) {
        if (delayMs < MIN_DELAY_MS || delayMs > MAX_DELAY_MS) throw new IllegalArgumentException(DELAY_RANGE_MESSAGE);
        return delayMs;
    }

    static long parseDelayMillis(String millis) {
        try {
            return checkDelayMillis(Long.parseLong(millis));
        } catch (Exception ignored) {
            throw new IllegalArgumentException(DELAY_RANGE_MESSAGE);
        }
    }

    static long parseDelaySeconds(String seconds) {
        // The 16-character cap and the pattern reject null, signs, exponents and more than three
        // decimals before BigDecimal is built.
        if (seconds == null || seconds.length() > 16 || !seconds.matches("[0-9]+(?:\\.[0-9]{1,3})?")) {
            throw new IllegalArgumentException(DELAY_RANGE_MESSAGE);
        }
        try {
            // Example: "2.5" moves to 2500 ms exactly. longValueExact throws on overflow, and the
            // catch maps that to the range message.
            return checkDelayMillis(new BigDecimal(seconds).movePointRight(3).longValueExact());
        } catch (Exception ignored) {
            throw new IllegalArgumentException(DELAY_RANGE_MESSAGE);
        }
    }

    static String formatSeconds(long delayMs) {
        return new BigDecimal(delayMs).movePointLeft(3).stripTrailingZeros().toPlainString();
    }

    static String formatDelay(long delayMs) {
        // Only whole minutes use the minute form. For example, 120000 ms gives 2 minutes, while
        // 90000 ms falls through to 90 seconds.
        if (delayMs >= 60_000 && delayMs % 60_000 == 0) return "延时 " + (delayMs / 60_000) + " 分钟";
        return "延时 " + formatSeconds(delayMs) + " 秒";
    }
}
