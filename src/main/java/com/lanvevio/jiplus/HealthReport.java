/*
 * Decodes 20-byte little-endian status packets into an immutable report and renders them as
 * user-facing text. parse checks the leading byte and several range limits and returns null on any
 * mismatch, so a non-null report has a reason usable as a label index and bounded queue and link
 * counts. describe works apart from parse: it turns diagnostic packets with leading byte 2
 * (current connection) or 3 (last disconnect) into one key=value line, and returns null for other
 * layouts or out-of-range fields.
 */
package com.lanvevio.jiplus;

public final class HealthReport {
    public static final String uuid = "d973f2e4-b19e-4d42-9e92-731ee52a7902";

    private static final int DIAGNOSTIC_SCHEMA_CURRENT = 2;
    private static final int DIAGNOSTIC_SCHEMA_DISCONNECT = 3;

    public static HealthReport parse(byte[] value, long capturedAt) {
        // Only leading byte 1 is accepted; a reason above 10 is rejected because describeLastError
        // indexes an 11-entry label array with it.
        if (value == null || value.length != 20 || value[0] != 1
                || (value[1] & 0xFF) > 10 || (value[3] & 0xFF) > 3
                || (value[14] & 0xFF) > 48 || (value[15] & 0xFF) > 2) return null;
        // Byte 16 is read as a signed byte, so 0xC4 becomes -60; values up to 20 are kept, and 127
        // is the marker that the text methods show as unreadable.
        int rssi = value[16];
        if (rssi > 20 && rssi != 127) return null;
        return new HealthReport(value, capturedAt);
    }

    public static String describe(byte[] value) {
        if (value == null || value.length != 20 || (value[1] & 0xFF) > 10) return null;
        String prefix = "queueDiagnostics schema=" + (value[0] & 0xFF)
                + " reason=" + (value[1] & 0xFF)
                + " scope=" + (value[0] == DIAGNOSTIC_SCHEMA_CURRENT ? "currentConnection" : "lastDisconnect");
        // The prefix is built before this check, so its scope reads lastDisconnect for any leading
        // byte other than 2, but only 2 and 3 reach a return with text.
        if (value[0] == DIAGNOSTIC_SCHEMA_CURRENT) {
            if ((value[2] & 0xFF) > 2 || (value[3] & 0xFF) > 48) return null;
            return prefix + " kind=" + (value[2] & 0xFF)
                    + " peakQueue=" + (value[3] & 0xFF)
                    + " maxAgeMs=" + formatCounter(readU16(value, 4))
                    + " maxLoopGapMs=" + formatCounter(readU16(value, 6))
                    + " advReports=" + formatCounter(readU16(value, 8))
                    + " duplicateAdv=" + formatCounter(readU16(value, 10))
                    + " accepted=" + formatCounter(readU16(value, 12))
                    + " sent=" + formatCounter(readU16(value, 14))
                    + " maxAckWindowWaitMs=" + formatCounter(readU16(value, 16))
                    + " maxAckRttMs=" + formatCounter(readU16(value, 18));
        }
        if (value[0] == DIAGNOSTIC_SCHEMA_DISCONNECT) {
            // The two advert lengths sit in 16-bit fields yet must fit in one byte; larger values
            // reject the packet.
            if ((value[2] & 0xFF) > 48 || (value[3] & 0xFF) > 2
                    || readU16(value, 6) > 0xFF || readU16(value, 8) > 0xFF) return null;
            return prefix + " queueAtDisconnect=" + (value[2] & 0xFF)
                    + " inflightAtDisconnect=" + (value[3] & 0xFF)
                    + " minAdvGapMs=" + formatCounter(readU16(value, 4))
                    + " previousAdvLength=" + readU16(value, 6)
                    + " lastAdvLength=" + readU16(value, 8)
                    + " maxChunkWriteMs=" + formatCounter(readU16(value, 10))
                    + " previousAdvHash=" + readU32(value, 12)
                    + " lastAdvHash=" + readU32(value, 16);
        }
        return null;
    }

    private static String formatCounter(int value) {
        // A 16-bit counter at its ceiling 0xFFFF is printed as 65535+, so it reads as at least
        // that value rather than an exact count.
        return value == 0xFFFF ? "65535+" : String.valueOf(value);
    }

    private static int readU16(byte[] value, int offset) {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234, i.e. 4660.
        return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
    }

    private static long readU32(byte[] value, int offset) {
        // Masking with 0xFFL keeps the result unsigned: four 0xFF bytes give 4294967295 instead of
        // -1.
        return (value[offset] & 0xFFL) | ((value[offset + 1] & 0xFFL) << 8)
                | ((value[offset + 2] & 0xFFL) << 16) | ((value[offset + 3] & 0xFFL) << 24);
    }

    public final int reason;
    public final int kind;
    public final int queueDepth;
    public final long uptimeSeconds;
    public final int reconnects;
    public final int droppedInputs;
    public final int slowestAckMs;
    public final int queueSize;
    public final int peripheralLinks;
    public final int rssi;
    public final int disconnectReason;
    public final int scanRecoveries;
    public final long capturedAt;

    public String describeConnection(boolean connected) {
        if (!connected) return "当前未连接";
        return (rssi == 127 ? "车机信号暂不可读" : "车机信号 " + rssi + " dBm") + " · 正在转发";
    }

    public String describeLastError() {
        String[] labels = new String[]{"未记录异常", "车机连接断开", "连接未成功", "配置接收异常",
                "输入确认超时或异常", "输入队列已满", "输入等待过久", "输入发送失败", "扫描恢复", "任务停滞恢复", "手动重置绑定"};
        return labels[reason];
    }

    public String formatReport(long now, boolean connected) {
        // A capture time in the future clamps the age to 0; a gap of 45500 ms becomes 45 s, which
        // exceeds 30 and yields the not-updated text.
        long age = Math.max(0L, now - capturedAt) / 1000L;
        String freshness = !connected ? "上次连接记录，当前未连接" :
                (age > 30L ? "诊断暂未更新（" + age + " 秒前）" : "最近更新：" + age + " 秒前");
        // Uptime splits into whole hours and the remaining minutes: 3725 s shows as 1 hour 2
        // minutes.
        return freshness + "\n本次开机运行：" + (uptimeSeconds / 3600L) + " 小时 " + (uptimeSeconds / 60L % 60L) + " 分钟"
                + "\n车机信号：" + (rssi == 127 ? "暂不可读" : rssi + " dBm") + " · 外设直连：" + peripheralLinks + " / 2"
                + "\n本次开机重连：" + formatCounter(reconnects) + " · 丢弃输入：" + formatCounter(droppedInputs)
                + "\n当前队列：" + queueSize + " · 本连接最慢确认：" + formatCounter(slowestAckMs) + " ms"
                + "\n最近记录：" + describeLastError() + " · 扫描恢复：" + formatCounter(scanRecoveries)
                + "\n启动原因码：" + kind + " · 断开原因码：" + disconnectReason;
    }

    private HealthReport(byte[] value, long capturedAt) {
        reason = value[1] & 0xFF;
        kind = value[2] & 0xFF;
        queueDepth = value[3] & 0xFF;
        // Bytes 4 to 7 form an unsigned 32-bit uptime, held in a long so it cannot turn negative.
        uptimeSeconds = (value[4] & 0xFFL) | ((value[5] & 0xFFL) << 8)
                | ((value[6] & 0xFFL) << 16) | ((value[7] & 0xFFL) << 24);
        reconnects = readU16(value, 8);
        droppedInputs = readU16(value, 10);
        slowestAckMs = readU16(value, 12);
        queueSize = value[14] & 0xFF;
        peripheralLinks = value[15] & 0xFF;
        rssi = value[16];
        disconnectReason = value[17] & 0xFF;
        scanRecoveries = readU16(value, 18);
        this.capturedAt = capturedAt;
    }
}
