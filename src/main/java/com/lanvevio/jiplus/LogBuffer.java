/*
 * Keeps the most recent log lines in memory as {time, scope, message} triples and renders them as
 * plain text or as colored spans. Once freeze is called, toText and toSpannable read a copy of the
 * entries instead of the live deque while append2 keeps adding to it. pendingCount tells how many
 * lines arrived since the freeze. refreshSnapshot retakes the copy and unfreeze returns to the
 * live view, and both reset the count.
 */
package com.lanvevio.jiplus;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** 日志缓冲，最多保留 MAX_ENTRIES 条；冻结后显示冻结时的快照。 */
final class LogBuffer {
    static final int MAX_ENTRIES = 200;

    private final ArrayDeque<String[]> entries = new ArrayDeque<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    /**
     * Non-null only while frozen.
     */
    private ArrayDeque<String[]> snapshot;
    private boolean frozen;
    /**
     * Counts every append made while frozen, including ones whose line has since been evicted, so
     * it can exceed MAX_ENTRIES.
     */
    private int pendingCount;

    /**
     * Chinese keywords are matched as written, and English ones case-insensitively through an
     * upper-cased copy. "ERROR" counts only when "PROPERTY" is absent, so a message such as
     * "property error code" is not colored as an error.
     */
    static boolean isErrorMessage(String message) {
        if(message == null || message.length() == 0) return false;
        String normalized = message.toUpperCase(Locale.US);
        return message.contains("失败") || message.contains("错误")
                || message.contains("异常") || message.contains("超时")
                || message.contains("拒绝") || message.contains("崩溃")
                || message.contains("不可用")
                || normalized.contains("EXCEPTION")
                || normalized.contains("FAILED")
                || normalized.contains("FAILURE")
                || normalized.contains("RETURNED FALSE")
                || (normalized.contains("ERROR") && !normalized.contains("PROPERTY"));
    }

    /**
     * When collapsed, only the first line is shown, capped at 120 characters, with an ellipsis
     * whenever anything was cut. For example, a 300-character single line shows its first 120
     * characters followed by the ellipsis.
     */
    private static String formatEntry(String[] entry, boolean expanded) {
        String content = entry[2];
        if(!expanded) {
            int newline = content.indexOf('\n');
            int end = Math.min(newline < 0 ? content.length() : newline, 120);
            if(end < content.length()) content = content.substring(0, end) + "…";
        }
        return entry[0] + "  [" + entry[1] + "] " + content;
    }

    /**
     * Empty and null messages are ignored. Messages over 4000 characters are cut and get a note
     * pointing to the uploaded log. The oldest lines are evicted once there are more than
     * MAX_ENTRIES.
     */
    void append2(long time, String scope, String message) {
        if(message == null || message.length() == 0) return;
        String stored = message.length() > 4000 ? message.substring(0, 4000)
                + "…（完整内容见上传日志）" : message;
        entries.addLast(new String[]{timeFormat.format(new Date(time)), scope, stored});
        while(entries.size() > MAX_ENTRIES) entries.removeFirst();
        if(frozen) pendingCount++;
    }

    /**
     * Emptying the live entries also empties the snapshot if frozen and resets the pending count.
     */
    void clear() {
        entries.clear();
        refreshSnapshot();
    }

    void freeze() {
        // The snapshot is taken only on the first freeze, so calling freeze again keeps the
        // original view.
        if(!frozen) snapshot = new ArrayDeque<>(entries);
        frozen = true;
    }

    boolean isFrozen() {
        return frozen;
    }

    int getPendingCount() {
        return pendingCount;
    }

    String toText(boolean expanded) {
        ArrayDeque<String[]> source = frozen ? snapshot : entries;
        StringBuilder text = new StringBuilder();
        if(source == null || source.isEmpty()) return "暂无记录，连接和操作后会显示在这里。";
        for(String[] entry : source) text.append(formatEntry(entry, expanded)).append('\n');
        return text.toString();
    }

    /**
     * A color of 0 means no span is applied, for the placeholder text and for each entry.
     */
    SpannableStringBuilder toSpannable(boolean expanded, int color, int errorColor) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        ArrayDeque<String[]> source = frozen ? snapshot : entries;
        if(source == null || source.isEmpty()) {
            spannable.append("暂无记录，连接和操作后会显示在这里。");
            if(color != 0) spannable.setSpan(new ForegroundColorSpan(color), 0,
                    spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }
        for(String[] entry : source) {
            int start = spannable.length();
            spannable.append(formatEntry(entry, expanded)).append('\n');
            int entryColor = isErrorMessage(entry[2]) ? errorColor : color;
            if(entryColor != 0) spannable.setSpan(new ForegroundColorSpan(entryColor), start,
                    spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    void unfreeze() {
        frozen = false;
        pendingCount = 0;
        snapshot = null;
    }

    void refreshSnapshot() {
        pendingCount = 0;
        if(frozen) snapshot = new ArrayDeque<>(entries);
    }

    int size() {
        return entries.size();
    }
}
