/*
 * Turns key events into frames. Keys 260 and 261 produce a frame at once that carries the click
 * count. Key 262 is timed from a down action to an up action, and the time it was held picks a
 * short-press or long-press code. The single field keeps the pending down time between calls, and
 * reset clears it.
 */
package com.lanvevio.jiplus;

public final class TapGestureTracker {
    /**
     * Down time of a pending key-262 press, or -1 when no press is pending.
     */
    private long lastDownTime = -1L;

    public ModelCodeChecker.AdvFrame handleEvent(int privateKey, int action, int clicks, long time) {
        ModelCodeChecker.AdvFrame packet = new ModelCodeChecker.AdvFrame();
        packet.source = "binder-universal";
        packet.rawType = -1;

        if (privateKey == 260 || privateKey == 261) {
            packet.deviceCode = privateKey == 260 ? 54 : 53;
            // Clamps the absolute click count to 1..Integer.MAX_VALUE in long arithmetic, so 0
            // becomes 1 and Integer.MIN_VALUE does not overflow.
            packet.extra5 = (int) Math.max(1L, Math.min((long) Integer.MAX_VALUE, Math.abs((long) clicks)));
            return packet;
        }

        if (privateKey != 262) {
            return null;
        }

        if (action == 0) {
            // Only the first down counts, so repeated downs before an up keep the earliest time.
            if (lastDownTime < 0L) {
                lastDownTime = time;
            }
            return null;
        }

        if (action != 1 || lastDownTime < 0L) {
            return null;
        }

        long duration = time - lastDownTime;
        lastDownTime = -1L;

        // Negative or over-10-second durations are dropped, and the pending down is already
        // cleared.
        if (duration < 0L || duration > 10000L) {
            return null;
        }

        // Example: down at 1000 and up at 1700 give 700 ms, which is at least 600, so the code is
        // 52; a 300 ms press gives 49.
        packet.deviceCode = duration >= 600L ? 52 : 49;
        return packet;
    }

    public void reset() {
        lastDownTime = -1L;
    }
}
