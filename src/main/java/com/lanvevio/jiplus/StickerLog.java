/*
 * Turns a stream of sticker frames into at most 160 log lines. Frames are grouped by a sanitized
 * mac/stickerId path. A frame whose description and raw bytes match the stream's last logged frame
 * only bumps a repeat count, times and RSSI range. That count is written as a stickerRepeat line
 * every 5 s, or when the stream changes, is evicted or is flushed. The counters survive
 * flushSummary and are cleared only by reset.
 */
package com.lanvevio.jiplus;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Deduplicates high-rate sticker packets into a bounded diagnostic log with a summary line. */
final class StickerLog {
    interface LogSink { void write(String line); }

    static final int MAX_LINES = 160;
    static final int MAX_STREAMS = 32;
    static final int MAX_RAW_BYTES = 255;
    static final long REPEAT_INTERVAL_MS = 5_000L;
    private final LogSink sink;
    private final LogSink summarySink;
    /**
     * Access order makes the first key the least recently used stream, which is the one evicted
     * once 32 are tracked.
     */
    private final Map<String, StickerRecord> streams = new LinkedHashMap<String, StickerRecord>(16, 0.75f, true);
    private long frames;
    private long coalesced;
    private long omitted;
    private long evictedStreams;
    private int lines;

    StickerLog(LogSink sink) { this(sink, sink); }
    StickerLog(LogSink sink, LogSink summarySink) {
        this.sink = sink;
        this.summarySink = summarySink;
    }

    void reset() { streams.clear(); evictedStreams = frames = coalesced = omitted = 0L; lines = 0; }

    private static String describeParse(ModelCodeChecker.KeyFrame parsed) {
        if (parsed == null) return "parse=none";
        return "parse=decoded adType=" + parsed.frameType + " tag=" + parsed.keyId
                + " key=" + parsed.keyCode + " sequence=" + parsed.param
                + " firmware=" + (parsed.isCompact ? "unknown" : parsed.arg1 + "." + parsed.arg2 + "." + parsed.arg3)
                + " coldWake=" + parsed.isCompact + " pairing=" + parsed.isType3
                + " event=" + ModelCodeChecker.toKeyCode(parsed);
    }

    void recordInput(long now, String mac, String stickerId, String deviceName, String selectedName,
                     byte[] manufacturerData, int rssi, ModelCodeChecker.KeyFrame parsed, String event) {
        // The sample number counts every frame, dropped ones included, so logged samples can have
        // gaps.
        long sample = ++frames;
        // A new stream needs two lines, stickerInput and stickerRaw. At 159 lines only one slot is
        // left, so the frame is dropped before anything changes.
        if (lines >= MAX_LINES - 1) { omitted++; return; }
        String path = sanitize(mac, 16) + "/" + sanitize(stickerId, 24);
        String description = "name=" + sanitize(deviceName, 32) + " savedName=" + sanitize(selectedName, 32)
                + " result=" + sanitize(event, 48) + " " + describeParse(parsed);
        StickerRecord previous = streams.get(path);
        if (previous != null && previous.description.equals(description)
                && Arrays.equals(previous.raw, manufacturerData)) {
            previous.repeats++;
            coalesced++;
            previous.lastAtMs = now;
            previous.minRssi = Math.min(previous.minRssi, rssi);
            previous.maxRssi = Math.max(previous.maxRssi, rssi);
            if (now - previous.lastEmitMs >= REPEAT_INTERVAL_MS) emitRepeat(previous, now);
            return;
        }
        if (previous != null) emitRepeat(previous, now);
        // These checks repeat after each emitRepeat because it may have used a line. At 157 lines,
        // a flushed repeat plus an eviction repeat reach 159 and the frame is dropped; at 158 the
        // two new lines reach exactly 160.
        if (lines > MAX_LINES - 2) { omitted++; return; }
        if (previous == null && streams.size() >= MAX_STREAMS) {
            String oldest = streams.keySet().iterator().next();
            emitRepeat(streams.remove(oldest), now);
            evictedStreams++;
        }
        if (lines > MAX_LINES - 2) { omitted++; return; }
        int totalBytes = manufacturerData == null ? 0 : manufacturerData.length;
        // Only the first 255 bytes are kept and compared later. The raw line still reports the
        // full length and a truncated flag.
        byte[] retained = manufacturerData == null ? null
                : Arrays.copyOf(manufacturerData, Math.min(totalBytes, MAX_RAW_BYTES));
        StickerRecord record = new StickerRecord();
        record.path = path;
        record.description = description;
        record.raw = retained;
        record.firstAtMs = record.lastAtMs = record.lastEmitMs = now;
        record.sample = sample;
        record.minRssi = record.maxRssi = rssi;
        streams.put(path, record);
        logLine("stickerInput sample=" + sample + " path=" + path + " rssi=" + rssi + " " + description);
        logLine("stickerRaw sample=" + sample + " path=" + path + " bytes=" + totalBytes
                + " truncated=" + (totalBytes > MAX_RAW_BYTES) + " raw=" + ModelCodeChecker.toHexString(retained));
    }

    void logDispatch(String stickerId, int button, String event) {
        logLine("stickerDispatch mac=" + sanitize(stickerId, 24) + " event=" + button
                + " result=" + sanitize(event, 48));
    }

    void flushSummary(long now) {
        for (StickerRecord record : streams.values()) emitRepeat(record, now);
        // The summary goes straight to summarySink, so it is written even when the line budget is
        // used up.
        summarySink.write("stickerSummary frames=" + frames + " coalesced=" + coalesced
                + " omitted=" + omitted + " evictedStreams=" + evictedStreams + " lines=" + lines);
        streams.clear();
    }

    private void emitRepeat(StickerRecord record, long now) {
        // Writes nothing when no repeats are pending. Otherwise the count restarts at zero and the
        // next 5 s interval starts now.
        if (record.repeats == 0L) return;
        logLine("stickerRepeat sample=" + record.sample + " path=" + record.path
                + " repeats=" + record.repeats + " firstAtMs=" + record.firstAtMs
                + " lastAtMs=" + record.lastAtMs + " rssiMin=" + record.minRssi
                + " rssiMax=" + record.maxRssi);
        record.repeats = 0L;
        record.lastEmitMs = now;
    }

    private void logLine(String line) {
        if (lines >= MAX_LINES) { omitted++; return; }
        lines++;
        sink.write(line);
    }

    private static String sanitize(String value, int limit) {
        if (value == null || value.isEmpty()) return "<none>";
        String safe = value.replace('\n', '_').replace('\r', '_').replace(' ', '_');
        return safe.substring(0, Math.min(limit, safe.length()));
    }

    private static final class StickerRecord {
        String path;
        String description;
        byte[] raw;
        long sample;
        long firstAtMs;
        long lastAtMs;
        long lastEmitMs;
        long repeats;
        int minRssi;
        int maxRssi;
    }
}
