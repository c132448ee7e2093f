/*
 * Keeps one ADB stream to a helper started with app_process and passes it newline-terminated JSON
 * requests, each wrapped in a frame of a channel byte, a little-endian length and the payload.
 * request() checks consent, licence, car model and ADB configuration, then reuses or opens a
 * session and exchanges one ticket-numbered request. After a PERMISSION_DENIED answer it may retry
 * once over a root session, and on success it starts a 25-second idle timer. activeSession and
 * channelGeneration change together under stateLock, and each open raises the generation so a
 * write carrying a stale expectedChannelGeneration is refused. One daemon scheduler thread closes
 * sessions on start, request and idle timeouts.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.SystemClock;

import dadb.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class NativeChannelManager implements AutoCloseable {
    /**
     * True only when ADB consent is recorded and the key file exists in the no-backup directory;
     * checkAuthorized requires this on every step.
     */
    static boolean isNativeAvailable(Context context) {
        return AdbPrefs.isAdbConsent(context)
                && new File(context.getNoBackupFilesDir(), "startup-adb-key").isFile();
    }
    private static final ScheduledThreadPoolExecutor scheduler = createScheduler();
    private static ScheduledThreadPoolExecutor createScheduler() {
        // A single daemon thread runs the timeout callbacks one at a time and does not keep the
        // process alive.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> new Thread(runnable, "jiplus-native-channel") {{ setDaemon(true); }});
        // Timers are cancelled on nearly every request, so cancelled tasks are taken out of the
        // queue at once instead of piling up until their delay ends.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private final Context appContext;
    private final Object stateLock = new Object();
    /**
     * Read without the lock by getChannelGeneration and the timer callbacks; it is written only
     * under stateLock.
     */
    private volatile ChannelSession activeSession;
    private volatile boolean closed;
    /**
     * Raised once per exchange; exchange is reached only from the synchronized request, so the
     * value cannot change between sending and matching the reply.
     */
    private long ticketCounter;
    private long cooldownUntil;
    private long permissionDeniedRetryUntil;
    private long lastActivityMillis;
    /**
     * Starts at 0 and is raised before a session is used, so a live generation is at least 1 and 0
     * can mean "no usable channel".
     */
    private volatile long channelGeneration;
    /**
     * Sticky choice to open later sessions through su once a root retry has worked; cleared when
     * the configuration or model changes or a root session fails.
     */
    private boolean rootMode;
    /**
     * -1 never equals a real configuration value read here, so the first request always runs the
     * reset block.
     */
    private long lastAuthVersion = -1L;
    private String lastConfigKey = "";

    private static void noop() {}

    NativeChannelManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized, so exchanges, ticket numbers and the rootMode and cooldown fields are used by
     * one caller at a time.
     */
    synchronized JSONObject request(JSONObject request) throws Exception {
        final String packageKey = CarModels.getCurrent().id;
        long authVersion = AdbPrefs.getAdbConfiguration(appContext);
        checkAuthorized(packageKey, authVersion);
        String operation = request.getString("op");
        if (!"read".equals(operation) && !"resolve".equals(operation)
                && !"validate".equals(operation)
                && !"write".equals(operation) && !"subscribe".equals(operation)
                && !"events".equals(operation)) {
            throw new IllegalArgumentException("原生操作无效");
        }
        long now = SystemClock.elapsedRealtime();
        // A new ADB configuration or car model wipes the root preference, the root-retry throttle
        // and the failure cooldown.
        if (lastAuthVersion != authVersion || !lastConfigKey.equals(packageKey)) {
            lastAuthVersion = authVersion;
            lastConfigKey = packageKey;
            rootMode = false;
            permissionDeniedRetryUntil = 0L;
            cooldownUntil = 0L;
        }
        ChannelSession session = activeSession;
        // Drops a session opened for another configuration or model, or idle for 25 s or more,
        // matching the idle timer's delay.
        if (session != null && (session.authVersion != authVersion
                || !session.packageKey.equals(packageKey)
                || now - lastActivityMillis >= 25000L)) {
            closeSession(session);
            session = null;
        }
        // A write never opens a fresh session; the caller must echo the channelGeneration from an
        // earlier response on the same live session.
        if ("write".equals(operation) && (session == null
                || request.optLong("expectedChannelGeneration", -1L) != channelGeneration)) {
            throw new IOException("原生属性预检查连接已变化，未下发写入");
        }
        // The cooldown only blocks opening a new session; a live session is still reused.
        if (session == null && now < cooldownUntil) {
            throw new IOException("原生属性通道尚未恢复");
        }
        try {
            if (session == null) session = openSession(packageKey, authVersion, rootMode);
            // Stops the idle timer so it cannot close the session while this exchange is running.
            session.cancelIdleTimer();
            JSONObject response = exchange(session, request);
            // 非 root 通道权限不足时，限频地改用 root 通道重试一次
            if ("PERMISSION_DENIED".equals(response.optString("error"))
                    && !"write".equals(operation) && !"events".equals(operation)
                    && !session.rootMode && SystemClock.elapsedRealtime() >= permissionDeniedRetryUntil) {
                // At most one root fallback per 60 s; for example, a denial at 100000 ms allows
                // the next fallback from 160000 ms. Writes and events are never retried this way.
                permissionDeniedRetryUntil = SystemClock.elapsedRealtime() + 60_000L;
                closeSession(session);
                session = openSession(packageKey, authVersion, true);
                rootMode = true;
                response = exchange(session, request);
            }
            // Checked again because the configuration may have changed during the exchange, or a
            // timer may have replaced the active session.
            checkAuthorized(packageKey, authVersion);
            if (activeSession != session) throw new IOException("原生属性连接已变化");
            lastActivityMillis = SystemClock.elapsedRealtime();
            // The caller sends this value back as expectedChannelGeneration on a later write.
            response.put("channelGeneration", channelGeneration);
            ChannelSession opened = session;
            session.idleTimer = scheduler.schedule(() -> onIdleTimeout(opened),
                    25L, TimeUnit.SECONDS);
            return response;
        } catch (Exception exception) {
            // Any failure clears the root preference if it came from a root session, closes the
            // session and blocks new opens for 2 s; a failure at 50000 ms allows opening from
            // 52000 ms.
            if (session != null && session.rootMode) rootMode = false;
            closeSession(session);
            cooldownUntil = SystemClock.elapsedRealtime() + 2000L;
            throw exception;
        }
    }

    /**
     * Returns 0 when the manager is closed, no session is active, authorization no longer holds or
     * the session was swapped; the lock makes the session check and the generation read one
     * consistent pair.
     */
    long getChannelGeneration() {
        ChannelSession session = activeSession;
        if (closed || session == null) return 0L;
        try { checkAuthorized(session.packageKey, session.authVersion); }
        catch (IOException exception) { return 0L; }
        synchronized (stateLock) {
            return activeSession == session ? channelGeneration : 0L;
        }
    }
    /**
     * Closes the current session only; the next request opens a new one.
     */
    void releaseChannel() { closeSession(activeSession); }
    @Override
    public void close() { closed = true; closeSession(activeSession); }

    /**
     * One ADB connection and shell stream; buffer and readPosition keep the unread rest of the
     * last data frame between readResponse calls.
     */
    private static final class ChannelSession implements AutoCloseable {
        final AdbSession connection;
        final String packageKey; final long authVersion; final boolean rootMode;
        volatile AdbStream stream;
        volatile boolean closed;
        volatile ScheduledFuture<?> idleTimer;
        private byte[] buffer = new byte[0];
        private int readPosition;

        ChannelSession(Context context, String packageKey, long authVersion, boolean rootMode) {
            connection = new AdbSession(context);
            this.packageKey = packageKey;
            this.authVersion = authVersion;
            this.rootMode = rootMode;
        }

        void writeLine(String line) throws Exception {
            if (closed) throw new IOException("原生属性通道已结束");
            byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
            // Outgoing frames use channel byte 0 followed by the little-endian payload length.
            stream.getSink().writeByte(0).writeIntLe(bytes.length).write(bytes).flush();
        }

        /**
         * Reads frames until a line starting with the protocol prefix appears and returns its
         * JSON; other lines are discarded.
         */
        JSONObject readResponse() throws Exception {
            ByteArrayOutputStream current = new ByteArrayOutputStream();
            int totalBytes = 0;
            while (true) {
                if (readPosition == buffer.length) {
                    // 帧格式：1 字节通道号 + 4 字节小端长度 + 负载
                    int channelId = stream.getSource().readByte() & 0xFF;
                    int length = stream.getSource().readIntLe();
                    // Rejects a frame over 64 KiB before reading its payload.
                    if (length < 0 || length > 64 * 1024) throw new IOException("原生属性数据帧无效");
                    byte[] payload = stream.getSource().readByteArray(length);
                    // The running total covers skipped channel-2 frames too, so one call reads at
                    // most 64 KiB of payload.
                    totalBytes += length;
                    if (totalBytes > 64 * 1024) throw new IOException("原生属性响应超出限制");
                    if (channelId == 3) throw new IOException("原生属性进程已退出");
                    if (channelId == 2) continue;
                    if (channelId != 1) throw new IOException("原生属性通道数据无效");
                    buffer = payload;
                    readPosition = 0;
                }
                // Bytes after a returned line stay in buffer and are read first by the next call.
                while (readPosition < buffer.length) {
                    int nextByte = buffer[readPosition++] & 0xFF;
                    if (nextByte == '\n') {
                        String line = new String(current.toByteArray(), StandardCharsets.UTF_8);
                        current.reset();
                        if (line.startsWith("JIPLUS_NATIVE_1 ")) {
                            // The prefix is 16 characters, so substring(16) leaves only the JSON
                            // text.
                            return new JSONObject(line.substring(16));
                        }
                        continue;
                    }
                    // One line may hold at most 16 KiB.
                    if (current.size() >= 16 * 1024) throw new IOException("原生属性响应过长");
                    current.write(nextByte);
                }
            }
        }

        void cancelIdleTimer() {
            ScheduledFuture<?> pendingTimer = idleTimer;
            // cancel(false) does not interrupt a callback that has already started.
            if (pendingTimer != null) pendingTimer.cancel(false);
            idleTimer = null;
        }

        @Override
        public void close() {
            // Set first, so writeLine refuses new output while the connection and stream are being
            // closed.
            closed = true;
            cancelIdleTimer();
            connection.close();
            AdbStream openedStream = stream;
            if (openedStream != null) try { openedStream.close(); } catch (Exception ignored) {}
        }
    }

    private JSONObject exchange(ChannelSession session, JSONObject request) throws Exception {
        checkAuthorized(session.packageKey, session.authVersion);
        // Copies the request so the ticket is added without changing the caller's object.
        JSONObject wireRequest = new JSONObject(request.toString());
        wireRequest.put("ticket", ++ticketCounter);
        String requestLine = wireRequest.toString();
        if (requestLine.getBytes(StandardCharsets.UTF_8).length > 16 * 1024) {
            throw new IllegalArgumentException("原生属性请求过长");
        }
        ChannelSession currentSession = session;
        // If no reply arrives within 5 s, the timer closes the session.
        ScheduledFuture<?> timeout = scheduler.schedule(() -> onRequestTimeout(currentSession), 5L, TimeUnit.SECONDS);
        try {
            checkAuthorized(session.packageKey, session.authVersion);
            // The write generation is checked once more right before sending; && binds tighter
            // than ||, so that check applies only to writes.
            if (activeSession != session || session.closed
                    || "write".equals(wireRequest.getString("op"))
                    && wireRequest.optLong("expectedChannelGeneration", -1L) != getChannelGeneration()) {
                throw new IOException("原生属性连接已变化，未下发请求");
            }
            session.writeLine(requestLine + "\n");
            JSONObject response = session.readResponse();
            // The reply must carry the ticket just sent, or it is treated as belonging to another
            // request.
            if (response.optLong("ticket", -1L) != ticketCounter) {
                throw new IOException("原生属性响应不匹配");
            }
            return response;
        } finally {
            timeout.cancel(false);
        }
    }

    private void checkAuthorized(String packageKey, long authVersion) throws IOException {
        // Fails when the manager is closed, ADB consent or the key file is gone, the licence is
        // invalid, the car model has changed or the ADB configuration value has changed.
        if (closed || !isNativeAvailable(appContext) || !LicenseManager.isLicensed(appContext)
                || !packageKey.equals(CarModels.getCurrent().id)
                || authVersion != AdbPrefs.getAdbConfiguration(appContext)) {
            throw new IOException("原生属性配置、车型或授权已变化");
        }
    }

    private void onRequestTimeout(ChannelSession session) { closeSession(session); }
    private void onIdleTimeout(ChannelSession session) { closeSession(session); }
    private void closeSession(ChannelSession session) {
        if (session == null) return;
        // Clears activeSession only while it still points at this session, so a late timer for an
        // old session cannot drop a newer one.
        synchronized (stateLock) { if (activeSession == session) activeSession = null; }
        session.close();
    }

    /**
     * Registers the session and raises the generation under the lock before connecting, so a
     * concurrent close() either blocks the open or sees and closes the new session.
     */
    private ChannelSession openSession(String packageKey, long authVersion, boolean rootMode) throws Exception {
        ChannelSession session = new ChannelSession(appContext, packageKey, authVersion, rootMode);
        synchronized (stateLock) {
            if (closed) throw new IOException("原生属性通道已关闭");
            activeSession = session;
            channelGeneration++;
        }
        ChannelSession currentSession = session;
        // The whole startup, from connecting to the hello reply, must finish within 8 s or the
        // timer closes the session.
        ScheduledFuture<?> startTimeout = scheduler.schedule(() -> onStartTimeout(currentSession), 8L, TimeUnit.SECONDS);
        try {
            checkAuthorized(packageKey, authVersion);
            session.connection.connectSecure(AdbKeyStore.loadOrCreate(appContext), () -> noop(), 5_000);
            session.stream = session.connection.openStream();
            checkAuthorized(packageKey, authVersion);
            // Starts the NativeVehicleAgent class from this app's own package file under its own
            // process name; in root mode the quoted command runs through su -c.
            String command = "env CLASSPATH=" + ShellRunner.quote(appContext.getPackageCodePath())
                    + " /system/bin/app_process /system/bin --nice-name=jiplus-native"
                    + " com.lanvevio.jiplus.NativeVehicleAgent";
            session.writeLine("exec " + (rootMode ? "su -c " + ShellRunner.quote(command) : command) + "\n");
            JSONObject hello = session.readResponse();
            // The handshake reply must have hello equal to 1, and a root session must also report
            // uid 0.
            if (hello.optInt("hello") != 1 || (rootMode && hello.optInt("uid", -1) != 0)) {
                throw new IOException("原生属性权限未就绪");
            }
            checkAuthorized(packageKey, authVersion);
            // The start timer or a close() may already have replaced this session.
            if (activeSession != session) throw new IOException("原生属性连接已结束");
            lastActivityMillis = SystemClock.elapsedRealtime();
            return session;
        } catch (Exception exception) {
            if (rootMode) this.rootMode = false;
            closeSession(session);
            throw exception;
        } finally {
            startTimeout.cancel(false);
        }
    }

    private void onStartTimeout(ChannelSession session) { closeSession(session); }
}
