package com.lanvevio.jiplus;

/**
 * 悬停自动锁定：等待秒数的取值范围，以及一次待定锁定的凭据。凭据记下开始时的设备、功能和
 * 代数；reset 或新的 begin 之后，旧凭据不再相符。
 */
final class RangeUtil {
    /** The dwell wait is whole seconds in 1..10; 2 is the stored default. */
    static final int MIN_SECONDS = 1;
    static final int MAX_SECONDS = 10;

    private long generation;

    static int clampToRange(int seconds) {
        return Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, seconds));
    }

    static int clampSeconds(int seconds) {
        return clampToRange(seconds);
    }

    static int clampDwellSeconds(int seconds) {
        return clampToRange(seconds);
    }

    static long toDelayMillis(int seconds) {
        return clampToRange(seconds) * 1000L;
    }

    /** What a pending lock was started for. */
    static final class Token {
        final long generation;
        final String mac;
        final String functionId;
        final boolean locked;

        Token(long generation, String mac, String functionId, boolean locked) {
            this.generation = generation;
            this.mac = mac == null ? "" : mac;
            this.functionId = functionId == null ? "" : functionId;
            this.locked = locked;
        }
    }

    /** Starts a pending lock; every token handed out earlier stops matching. */
    Token begin(String mac, String functionId, boolean locked) {
        generation++;
        return new Token(generation, mac, functionId, locked);
    }

    /** True while token is the latest one and still names the same device, function and mode. */
    boolean isSame(Token token, String mac, String functionId, boolean locked) {
        return token != null && token.generation == generation && token.locked == locked
                && token.mac.equals(mac == null ? "" : mac)
                && token.functionId.equals(functionId == null ? "" : functionId);
    }

    void reset() {
        generation++;
    }
}
