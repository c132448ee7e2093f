/*
 * Buffers app log messages as JSON lines in two local files and uploads them in batches to the
 * cloud "/api/logs" endpoint. log builds an entry on the caller's thread and posts the append to
 * one HandlerThread; periodicFlush, uploadAsync and exportHistory also run there, so appends,
 * uploads, trimming and exports run one at a time. Each entry is written to both the queue file
 * and the history file. A plain flush (empty reason) sends only the queue, while an upload with a
 * reason sends the merged history, queue and diagnostics events and then clears both files.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogUploader {
    private static final String LOG_TAG = "StartXCloud";
    /**
     * Number of lines sent per POST request.
     */
    private static final int BATCH_SIZE = 80;
    /**
     * Upper bound on the lines returned by readLines and readAllForExport; the newest lines are
     * kept.
     */
    private static final int MAX_HISTORY_LINES = 4000;
    /**
     * Longer messages are cut to this length in log before being classified.
     */
    private static final int MAX_MESSAGE_LENGTH = 1500;

    public interface ProgressListener {
        void onProgress(int sentLines, int totalLines, int percent);
    }

    public interface ResultListener {
        void onFinished(int sentLines, String error, String fileName);
    }

    public interface ExportListener {
        void onExported(String logContent, String error);
    }

    private final Context appContext;
    private final File queueFile;
    private final File historyFile;
    private final Handler logHandler;
    private final HandlerThread logThread;
    private final ReportBuilder entryFactory;
    private boolean uploading;
    /**
     * Reused by every upload with a reason until one completes, so a failed upload retried later
     * reports the same id; set back to null after success.
     */
    private String uploadId;
    /**
     * Starts at 0, so the first upload runs retention immediately.
     */
    private long nextRetentionCheck;

    private final Runnable periodicFlush = new Runnable() {
        @Override
        public void run() {
            // An empty reason sends only the queue file and notifies no listeners.
            if (!uploading) doUpload("", null, null);
            // Reschedules every 30 s even when an upload is skipped; only shutdown removes it.
            logHandler.postDelayed(this, 30000);
        }
    };

    private void appendQueue(JSONObject entry) {
        try {
            FileOutputStream fos = new FileOutputStream(queueFile, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            osw.write(entry.toString());
            osw.write("\n");
            osw.close();

            // The same line is kept in history so a later upload with a reason can resend it after
            // the queue is cleared.
            appendHistory(entry.toString());

            // Past 800 KB (819200 bytes) a file is rewritten by trimFile to its newest 2000 fresh
            // lines.
            if (queueFile.length() > 800 * 1024) trimQueue();
            if (historyFile.length() > 800 * 1024) trimFile(historyFile);
        } catch (Exception e) {
            Log.w(LOG_TAG, "queue " + e.getMessage());
        }
    }

    private void appendHistory(String line) throws Exception {
        FileOutputStream fos = new FileOutputStream(historyFile, true);
        OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
        osw.write(line);
        osw.write("\n");
        osw.close();
    }

    /**
     * Returns the first category whose keywords appear, checked in the order selector, evcc,
     * actions, lifecycle, events; a message containing both "selector" and "EVCC" is tagged
     * "selector". Two keyword groups map to "selector", and null or unmatched text gives "other".
     */
    private static String classify(String message) {
        String text = message == null ? "" : message;
        if (text.contains("选择器") || text.contains("selector") || text.contains("浮层")) return "selector";
        if (text.contains("唤醒") || text.contains("语音") || text.contains("TTS")
                || text.contains("试听")) return "selector";
        if (text.contains("EVCC") || text.contains("属性")
                || text.contains("变量") || text.contains("能力")
                || text.contains("VHAL")) return "evcc";
        if (text.contains("映射") || text.contains("动作") || text.contains("执行")
                || text.contains("场景") || text.contains("条件")
                || text.contains("组合")) return "actions";
        if (text.contains("服务启动") || text.contains("恢复") || text.contains("扫描")
                || text.contains("绑定") || text.contains("连接") || text.contains("断开")
                || text.contains("GATT")) return "lifecycle";
        if (text.contains("事件") || text.contains("单击")
                || text.contains("双击") || text.contains("长按") || text.contains("左旋")
                || text.contains("右旋") || text.contains("旋转") || text.contains("steps=")
        ) {
            return "events";
        }
        return "other";
    }

    private void doUpload(String reason, ProgressListener progressListener, ResultListener resultListener) {
        // Runs at most once per hour, before the guards, so even rejected uploads can trigger it.
        enforceRetention();
        if (uploading) {
            notifyResult(resultListener, 0, "日志正在上传", "");
            return;
        }
        // When the cloud is not configured, the files are left untouched and only the listener is
        // told.
        if (!AppInfo.isCloudConfigured(appContext)) {
            notifyResult(resultListener, 0, "云服务未配置", "");
            return;
        }
        uploading = true;
        String normalizedReason = reason == null ? "" : reason.trim();
        // A reason that is non-empty after trimming selects persistent mode: the merged export is
        // sent, the reason is appended as an extra "other" entry, batches carry the uploadId, and
        // history is cleared on success.
        boolean persistentUpload = !normalizedReason.isEmpty();
        if (persistentUpload && (uploadId == null || uploadId.length() == 0)) uploadId = createUploadId();
        String reportUploadId = persistentUpload ? uploadId : "";
        int sentLines = 0;
        String error = null;
        String fileName = "";
        try {
            List<String> pending = persistentUpload ? readAllForExport() : readQueue();
            if (!normalizedReason.isEmpty()) {
                JSONObject reasonLog = entryFactory.createReport(System.currentTimeMillis(),
                        "用户问题说明: " + normalizedReason, "other");
                pending.add(reasonLog.toString());
            }
            int total = pending.size();
            notifyProgress(progressListener, 0, total);
            // Example: 170 pending lines are sent as [0,80), [80,160) and [160,170), reporting
            // progress 80, 160 and 170 of 170.
            for (int i = 0; i < pending.size(); i += BATCH_SIZE) {
                int end = Math.min(pending.size(), i + BATCH_SIZE);
                JSONArray lines = new JSONArray();
                for (int j = i; j < end; j++) {
                    try {
                        // Unparseable lines are left out of the batch but still counted in
                        // sentLines.
                        lines.put(new JSONObject(pending.get(j)));
                    } catch (Exception ignored) {
                    }
                }
                JSONObject body = new JSONObject();
                body.put("logSchema", 3);
                body.put("buildChannel", ColorPicker.getReleaseChannel(appContext));
                body.put("updateChannel", ColorPicker.getState(appContext).channel);
                body.put("installId", AppInfo.getInstallId(appContext));
                body.put("versionCode", AppInfo.getVersionCode(appContext));
                body.put("versionName", AppInfo.getVersionName(appContext));
                body.put("device", AppInfo.getDeviceInfo());
                // Vehicle and app metadata are read again and attached to every batch.
                DeviceRepository devices = new DeviceRepository(appContext);
                body.put("vin", devices.getVehicleVin());
                body.put("make", devices.getVehicleMake());
                body.put("model", devices.getVehicleModel());
                body.put("modelYear", devices.getVehicleYear());
                body.put("vehicle", devices.getVehicleTitle());
                body.put("reason", reason == null ? "" : reason.trim());
                if (reportUploadId.length() > 0) body.put("uploadId", reportUploadId);
                body.put("lines", lines);
                String response = AppInfo.postJson(appContext, "/api/logs", body.toString());
                // The file name from the last response that supplies one is reported.
                if (response != null && response.length() > 0) {
                    try {
                        String value = new JSONObject(response).optString("file", "");
                        if (value.length() > 0) fileName = value;
                    } catch (Exception ignored) {
                    }
                }
                sentLines = end;
                notifyProgress(progressListener, sentLines, total);
            }
            // The queue is truncated only after every batch has been posted; if anything throws
            // earlier, both files stay intact and the same lines, including batches already sent,
            // go out again next time.
            FileOutputStream clearQueue = new FileOutputStream(queueFile, false);
            clearQueue.close();
            if (persistentUpload) {
                new FileOutputStream(historyFile, false).close();
                uploadId = null;
            }
        } catch (Exception e) {
            error = e.getMessage();
            Log.w(LOG_TAG, "flush " + e.getMessage());
        } finally {
            uploading = false;
            // Called exactly once on every path past the guards, with a null error on success.
            notifyResult(resultListener, sentLines, error, fileName);
        }
    }

    private static void notifyProgress(ProgressListener listener, int sentLines, int totalLines) {
        if (listener == null) return;
        // Example: 80 of 170 gives 47.06, rounded to 47; a total of 0 reports 100.
        int percent = totalLines > 0 ? Math.max(0, Math.min(100, (int) Math.round(sentLines * 100.0 / totalLines))) : 100;
        try {
            listener.onProgress(sentLines, totalLines, percent);
        } catch (Throwable ignored) {
        }
    }

    private static void notifyResult(ResultListener listener, int sentLines, String error, String fileName) {
        if (listener != null) listener.onFinished(sentLines, error, fileName == null ? "" : fileName);
    }

    private static String createUploadId() {
        // The id is a "yyyyMMdd_HHmmss_SSS" timestamp, an underscore and the first 10 hex
        // characters of a random UUID.
        String random = UUID.randomUUID().toString().replace("-", "");
        if (random.length() > 10) random = random.substring(0, 10);
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return date + "_" + random;
    }

    private void enforceRetention() {
        long now = System.currentTimeMillis();
        if (now < nextRetentionCheck) return;
        // The next check is set before the work, so a failing rewrite is not retried within the
        // hour.
        nextRetentionCheck = now + 3600000L;
        for (File target : new File[] {queueFile, historyFile}) {
            if (!target.exists()) continue;
            File temporary = new File(target.getPath() + ".retention");
            try {
                // Each existing file is rewritten through readLines, dropping stale or unparseable
                // lines and keeping the newest 4000, via a ".retention" temporary file that is
                // renamed over it and deleted in finally.
                List<String> kept = readLines(target);
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(temporary), "UTF-8");
                try {
                    for (String line : kept) {
                        writer.write(line);
                        writer.write('\n');
                    }
                } finally {
                    writer.close();
                }
                if (!temporary.renameTo(target)) throw new IOException("Cannot replace log cache");
            } catch (Exception e) {
                Log.w(LOG_TAG, "log retention " + e.getMessage());
            } finally {
                if (temporary.exists()) temporary.delete();
            }
        }
    }

    private List<String> readQueue() throws Exception {
        return readLines(queueFile);
    }

    private List<String> readLines(File file) throws Exception {
        List<String> entries = new ArrayList<>();
        if (file == null || !file.exists()) return entries;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        long now = System.currentTimeMillis();
        String line;
        while ((line = reader.readLine()) != null) {
            try {
                // Keeps non-empty lines that parse as JSON and pass ReportBuilder.isFresh at read
                // time; a missing file gives an empty list.
                if (line.length() > 0 && ReportBuilder.isFresh(new JSONObject(line), now)) entries.add(line);
            } catch (Exception ignored) {
            }
        }
        reader.close();
        if (entries.size() > MAX_HISTORY_LINES) entries = entries.subList(entries.size() - MAX_HISTORY_LINES, entries.size());
        return entries;
    }

    private List<String> readAllForExport() throws Exception {
        // The LinkedHashSet drops exact duplicate lines, which arise because each entry is written
        // to both files, keeping the first occurrence in history, queue, diagnostics order.
        Set<String> entries = new LinkedHashSet<>();
        entries.addAll(readLines(historyFile));
        entries.addAll(readLines(queueFile));
        entries.addAll(DiagnosticsLogger.loadEvents(appContext));
        List<String> result = new ArrayList<>(entries);
        if (result.size() > MAX_HISTORY_LINES) {
            result = result.subList(result.size() - MAX_HISTORY_LINES, result.size());
        }
        return result;
    }

    private void trimQueue() {
        trimFile(queueFile);
    }

    private void trimFile(File target) {
        try {
            List<String> keep = readLines(target);
            // Keeps the newest 2000 fresh lines; any failure is ignored.
            int start = Math.max(0, keep.size() - 2000);
            List<String> tail = keep.subList(start, keep.size());
            FileOutputStream fos = new FileOutputStream(target, false);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            for (String line : tail) osw.write(line + "\n");
            osw.close();
        } catch (Exception ignored) {
        }
    }

    public LogUploader(Context context) {
        appContext = context.getApplicationContext();
        entryFactory = new ReportBuilder(appContext);
        queueFile = new File(appContext.getFilesDir(), "log_queue.jsonl");
        historyFile = new File(appContext.getFilesDir(), "log_history.jsonl");
        logThread = new HandlerThread("startx-log");
        logThread.start();
        logHandler = new Handler(logThread.getLooper());
        // The first periodic flush runs after 15 s, then every 30 s.
        logHandler.postDelayed(periodicFlush, 15000);
    }

    public void log(final String message) {
        if (message == null || message.length() == 0) return;
        final String safeMessage = message.length() > MAX_MESSAGE_LENGTH
                ? message.substring(0, MAX_MESSAGE_LENGTH) : message;
        try {
            // The entry and its timestamp are created on the caller's thread at call time; only
            // the file write is deferred.
            final JSONObject entry = entryFactory.createReport(System.currentTimeMillis(), safeMessage, classify(safeMessage));
            logHandler.post(new Runnable() {
                @Override
                public void run() {
                    appendQueue(entry);
                }
            });
        } catch (Exception e) {
            Log.w(LOG_TAG, "log origin " + e.getMessage());
        }
    }

    public void flush() {
        flushWithResult(null);
    }

    public void flushWithResult(ResultListener resultListener) {
        flushWithReason("", resultListener);
    }

    public void flushWithReason(String reason, ResultListener resultListener) {
        uploadAsync(reason, null, resultListener);
    }

    public void uploadAsync(final String reason, final ProgressListener progressListener,
                            final ResultListener resultListener) {
        logHandler.post(new Runnable() {
            @Override
            public void run() {
                doUpload(reason, progressListener, resultListener);
            }
        });
    }

    public int queueSize() {
        // Returns the queue file's size in bytes, capped at Integer.MAX_VALUE, not a line count.
        return queueFile.exists() ? (int) Math.min(Integer.MAX_VALUE, queueFile.length()) : 0;
    }

    public void shutdown() {
        logHandler.removeCallbacks(periodicFlush);
        // One final flush is posted before quitSafely, which still runs messages already due, so
        // it executes; its own 30 s repost is not yet due and is dropped.
        logHandler.post(periodicFlush);
        logThread.quitSafely();
    }

    public void exportHistory(final ExportListener listener) {
        logHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> all = readAllForExport();
                    StringBuilder out = new StringBuilder();
                    for (String line : all) out.append(line).append('\n');
                    // The listener is called on the log thread, with an empty error on success and
                    // "ClassName message" on any Throwable.
                    if (listener != null) listener.onExported(out.toString(), "");
                } catch (Throwable t) {
                    if (listener != null)
                        listener.onExported("", t.getClass().getSimpleName() + " " + t.getMessage());
                }
            }
        });
    }

}
