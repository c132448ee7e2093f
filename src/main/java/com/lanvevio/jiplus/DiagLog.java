/*
 * Runs at most one diagnostic session at a time, limited to 120 seconds and to 320 events passed
 * through appendEvent. Each public method except getSessionId first calls checkTimeout, so an
 * expired session is ended on the next call rather than by a timer. Packet and operation records
 * go to a StickerLog sink, which is built with this object's appendEvent and logLine as callbacks.
 * begin resets the counters and the sink; end or a timeout asks the sink for a summary, then logs
 * an end line with the event and omitted counts.
 */
package com.lanvevio.jiplus;

import java.util.UUID;

final class DiagLog {
    static final long TIMEOUT_MS = 120_000L;
    static final int MAX_EVENTS = 320;

    interface Clock {
        long now();
    }

    interface Logger {
        void write(String message);
    }

    private final Clock clock;
    private final Logger logger;
    /**
     * Built once in the constructor and shared by every session; begin clears it through reset.
     */
    private final StickerLog sink;
    private boolean active;
    private String sessionId = "";
    private long startMillis;
    private int eventCount;
    private int omittedCount;

    DiagLog(Clock clock, Logger logger) {
        this.clock = clock;
        this.logger = logger;
        this.sink = new StickerLog(this::appendEvent, this::logLine);
    }

    /**
     * Returns false while a session is running; checking the timeout first lets a session that has
     * expired be replaced straight away.
     */
    synchronized boolean begin(String reason) {
        checkTimeout();
        if (active) {
            return false;
        }
        sessionId = UUID.randomUUID().toString();
        startMillis = clock.now();
        eventCount = 0;
        omittedCount = 0;
        active = true;
        sink.reset();
        // Logged after sessionId and startMillis are set, so the begin line carries the new id and
        // an elapsed time near zero.
        logLine("begin " + reason);
        return true;
    }

    synchronized void end(String reason) {
        checkTimeout();
        if (!active) {
            return;
        }
        endSession(reason);
    }

    synchronized boolean isActive() {
        checkTimeout();
        return active;
    }

    synchronized long getRemainingSeconds() {
        checkTimeout();
        if (!active) {
            return 0;
        }
        // Rounds up to whole seconds: 1,500 ms left gives (1500 + 999) / 1000 = 2, and 0 ms gives
        // 0; Math.max stops a negative result if the clock moved on after checkTimeout.
        long remainingMs = TIMEOUT_MS - (clock.now() - startMillis);
        return Math.max(0, (remainingMs + 999) / 1000);
    }

    /**
     * endSession does not clear the id, so after a session ends this still returns that session's
     * id.
     */
    synchronized String getSessionId() {
        return sessionId;
    }

    synchronized void recordEvent(String message) {
        checkTimeout();
        if (!active) {
            return;
        }
        appendEvent(message);
    }

    synchronized void recordPacket(
            String source,
            String device,
            String service,
            String characteristic,
            byte[] value,
            int rssi,
            ModelCodeChecker.KeyFrame kind,
            String detail
    ) {
        checkTimeout();
        if (!active) {
            return;
        }
        sink.recordInput(
                clock.now() - startMillis,
                source,
                device,
                service,
                characteristic,
                value,
                rssi,
                kind,
                detail
        );
    }

    synchronized void recordOp(String device, int code, String detail) {
        checkTimeout();
        if (!active) {
            return;
        }
        sink.logDispatch(device, code, detail);
    }

    /**
     * Only messages routed through here count toward MAX_EVENTS; begin and end lines call logLine
     * directly and are never capped. Past the cap, messages are counted as omitted and dropped.
     */
    private void appendEvent(String message) {
        if (eventCount >= MAX_EVENTS) {
            omittedCount++;
            return;
        }
        eventCount++;
        logLine(message);
    }

    private void checkTimeout() {
        if (!active) {
            return;
        }
        if (clock.now() - startMillis >= TIMEOUT_MS) {
            endSession("timeout");
        }
    }

    private void endSession(String reason) {
        // The summary is flushed before active is cleared and before the end line, so its output
        // comes ahead of that line.
        sink.flushSummary(clock.now() - startMillis);
        active = false;
        logLine("end reason=" + reason + " events=" + eventCount + " omitted=" + omittedCount);
    }

    private void logLine(String message) {
        // Null becomes "unknown", CR and LF become spaces so one message stays on one log line,
        // and anything past 1,100 characters is cut off.
        String safeMessage = message == null ? "unknown" : message.replace('\n', ' ').replace('\r', ' ');
        if (safeMessage.length() > 1100) {
            safeMessage = safeMessage.substring(0, 1100);
        }
        logger.write("吉联排查"
                + " id=" + sessionId
                + " elapsedMs=" + (clock.now() - startMillis)
                + " " + safeMessage);
    }
}
