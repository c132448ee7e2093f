/*
 * Every method synchronizes on the instance. reset clears streak and active but keeps last and
 * generation, so each new token is larger than any already fired.
 */
package com.lanvevio.jiplus;

/** 连续 advance 达到指定次数后发放激活令牌，每个令牌只能触发一次。 */
final class ProgressTracker {
    private final int requiredStreak = 3;
    private int streak;
    private long active;
    private long last;
    private long generation;

    synchronized boolean tryFire(long token) {
        // Token 0 is never armed, and a token already fired is refused.
        if (!isArmed(token) || last == token) return false;
        last = token;
        return true;
    }

    synchronized boolean isArmed(long token) {
        return token != 0 && active == token;
    }

    /**
     * 连续调用 requiredStreak 次后，若当前没有激活令牌则分配一个新令牌。
     */
    synchronized void advance() {
        if (streak < requiredStreak) streak++;
        if (streak == requiredStreak && active == 0) active = ++generation;
    }

    synchronized long currentValue() {
        // Example: active 2 and last 2 gives 0 until advance arms a new token.
        return active == last ? 0 : active;
    }

    synchronized void reset() {
        streak = 0;
        active = 0;
    }
}
