/*
 * Tracks one reply window: arm sets a deadline 4000 past the given time, trigger keeps the first
 * time at or before it, and decide waits 450 after that trigger before reporting once whether it
 * was on time or late.
 */
package com.lanvevio.jiplus;

final class ReplyWindow {
    static final int RESULT_NONE = 0;
    static final int RESULT_WAIT = 1;
    static final int RESULT_ON_TIME = 2;
    static final int RESULT_LATE = 3;

    private boolean fired;
    /**
     * -1 marks both times as unset.
     */
    private long deadline = -1, triggerTime = -1;

    void arm(long deadline) { if (!fired) this.deadline = deadline + 4_000; }

    void trigger(long time) {
        if (!fired && deadline >= 0 && time <= deadline && triggerTime < 0) triggerTime = time;
    }

    int decide(long now, boolean stillInProgress, boolean linkActive) {
        if (triggerTime < 0 || fired) return RESULT_NONE;
        if (now - triggerTime < 450) return RESULT_WAIT;
        if (stillInProgress) {
            fired = true;
            return RESULT_NONE;
        }
        if (!linkActive) {
            fired = true;
            return RESULT_LATE;
        }
        boolean late = now > deadline;
        fired = true;
        return late ? RESULT_LATE : RESULT_ON_TIME;
    }
}
