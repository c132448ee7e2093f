/*
 * Runs a fog-light flashing loop through a host that supplies the light switch, delayed callbacks
 * and logging. The light field is the shared state: non-null means the loop is active.
 * startWithInterval acts as a toggle. It checks the switch state, stores the switch and runs the
 * first tick. Each tick writes the current phase, flips it and reschedules itself through the
 * host. stop cancels the pending tick, clears the switch and then writes a final value with the
 * restore flag set.
 */
package com.lanvevio.jiplus;

final class FogIntervalCodec {
    static final long DEFAULT_INTERVAL_MS = 300L;
    static final int MIN_INTERVAL_MS = 100;
    static final int MAX_INTERVAL_MS = 2000;

    interface HeadlightSwitch {
        boolean isAvailable();
        void setLight(int type, boolean on) throws Exception;
        int getState();
    }

    interface FlasherHost {
        HeadlightSwitch acquireLight() throws Exception;
        void scheduleCallback(Runnable r, long delayMs);
        void cancelCallback(Runnable r);
        void logMessage(String s);
    }

    private final FlasherHost host;
    private int intervalMs = 300;
    private HeadlightSwitch light;
    private int phase;

    FogIntervalCodec(FlasherHost host) {
        this.host = host;
    }

    static int clampInterval(int v) {
        // Out-of-range values reset to 300 instead of snapping to the nearest bound. For example,
        // 50 gives 300, 2500 gives 300 and 800 stays 800.
        if (v < MIN_INTERVAL_MS || v > MAX_INTERVAL_MS) v = 300;
        return v;
    }

    boolean isActive() {
        return light != null;
    }

    void startWithInterval(int intMs) {
        // A second start while flashing is treated as a stop request, and the new interval is
        // ignored.
        if (isActive()) { stop("已停止"); return; }
        intervalMs = clampInterval(intMs);
        try {
            HeadlightSwitch l = host.acquireLight();
            // Only states 0 and 1 are accepted. Any other state throws into the catch below, so
            // light stays null and nothing is scheduled.
            if (l.getState() != 0 && l.getState() != 1) {
                throw new IllegalStateException("雾灯当前值不是开／关");
            }
            light = l;
            // Starting at phase 1 makes the first write use 1 and the next use 0.
            phase = 1;
            tick();
            // The first tick may already have called stop because the switch was unavailable or
            // the write failed. The start message is logged only if light is still set.
            if (isActive()) {
                host.logMessage("雾灯爆闪请求已启动，再点一次停止；实际灯光请以车辆为准");
            }
        } catch (Exception e) {
            host.logMessage("雾灯爆闪未启动：" + e.getMessage());
        }
    }

    void startDefault() {
        startWithInterval((int) DEFAULT_INTERVAL_MS);
    }

    void stop(String reason) {
        // Cancelling first drops any queued tickTask. Clearing light before the write makes any
        // tick that still runs return at once.
        host.cancelCallback(tickTask);
        HeadlightSwitch l = light;
        light = null;
        if (l == null) return;
        try {
            // Writes the switch's own current getState() value with the flag true. The flashing
            // writes in tick use false.
            l.setLight(l.getState(), true);
            host.logMessage("雾灯爆闪" + reason + "；已请求恢复原雾灯状态");
        } catch (Exception e) {
            host.logMessage("雾灯爆闪" + reason + "；无法确认恢复，请用原车雾灯开关检查：" + e.getMessage());
        }
    }

    /**
     * A single Runnable instance is kept so that cancelCallback receives the same object
     * scheduleCallback was given.
     */
    private final Runnable tickTask = new Runnable() {
        public void run() { tick(); }
    };

    private void tick() {
        HeadlightSwitch l = light;
        if (l == null) return;
        // Availability is rechecked on every tick, so the loop ends on its own when the switch
        // stops being available.
        if (!l.isAvailable()) {
            stop("连接、授权或车型已变化，已停止");
            return;
        }
        try {
            // Alternate between 1 and 0 on every tick.
            l.setLight(phase, false);
            phase = 1 - phase;
            // The next tick is scheduled only after a successful write. A failed write goes to
            // stop and ends the loop.
            host.scheduleCallback(tickTask, intervalMs);
        } catch (Exception e) {
            stop("写入失败，已停止：" + e.getMessage());
        }
    }
}
