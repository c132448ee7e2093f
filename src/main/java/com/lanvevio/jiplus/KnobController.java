/*
 * Keeps one connection per enabled knob through a local ADB session that launches a helper agent
 * process and exchanges length-prefixed frames with it. A main-thread reconcile task decides when
 * to start, ping, time out or close connections, using per-address backoff and pause, sleep and
 * condition flags. Each connection reads agent output on its own thread and posts parsed JSON back
 * to the main handler, where handleAgentMessage updates status, saves verified devices and
 * forwards button input. Public entry points such as connect, removeDevice, onSleep and onWake
 * mutate the shared maps on the main thread and re-post the reconcile task.
 */
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import dadb.AdbStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * All maps, sets and flags below are touched on the main looper; connection threads only reach
 * them through posts to mainHandler.
 */
final class KnobController implements AutoCloseable {
    /**
     * On success it gets the knob id and an empty error; on failure or rejection it gets an empty
     * address and a status message.
     */
    interface ResultCallback { void onResult(String address, String error); }

    /**
     * onInput is called only for ready, current connections, with a packet built by the
     * connection's button tracker.
     */
    interface ConnectionListener {
        void onUpdated();
        void onLog(String message);
        void onInput(String address, ModelCodeChecker.AdvFrame packet);
    }

    private final Context context;
    private final DeviceRepository settings;
    private final ConnectionListener listener;
    private final DeviceRegistry addressStore;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds finished connections whose thread was started and has not yet reported through
     * onFailed; a new attempt for the same address waits for these threads, and reconcile skips
     * such addresses.
     */
    private final java.util.Set<UlanziConnection> activeConnections = new java.util.HashSet<>();
    /**
     * At most one live connection per knob id; finishConnection removes an entry only if it still
     * maps to the connection being finished.
     */
    private final java.util.Map<String, UlanziConnection> connections = new java.util.HashMap<>();
    private final java.util.Map<String, String> statusMessages = new java.util.HashMap<>();
    /**
     * Elapsed-realtime deadline before reconcile may start an automatic attempt again, set from
     * failureCounts.
     */
    private final java.util.Map<String, Long> retryUntil = new java.util.HashMap<>();
    private final java.util.Map<String, Integer> failureCounts = new java.util.HashMap<>();
    /**
     * Marks ids whose automatic attempt with a hashed identity closed as not_advertising; the next
     * connection consumes the mark to run in known mode.
     */
    private final java.util.Set<String> pendingRetry = new java.util.HashSet<>();
    /**
     * Kept in a field so the same listener instance can be registered in the constructor and
     * unregistered in close.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (shared, key) -> onPreferenceChanged(shared, key);
    /**
     * While above zero, reconcile starts no automatic connections; startReselect raises it and
     * releasePause lowers it.
     */
    private int pauseCount;
    private boolean closed;
    private boolean sleeping;
    /**
     * Set when an attempt starts and cleared on sleep or missing Bluetooth; onWake reads it to
     * decide whether to drop backoff.
     */
    private boolean connecting;
    // Checks running connections and starts connections to enabled knobs whose retry delay has passed.
    private final Runnable reconcileTask = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            // Iterates over a copy because finishConnection removes entries from connections.
            if (canConnect()) for (UlanziConnection connection : new ArrayList<>(connections.values())) {
                if (!isConnectionCurrent(connection)) finishConnection(connection, "连接条件已改变", true);
                else if (AddressFilter.isStale(SystemClock.elapsedRealtime(), connection.createdAt, connection.lastActivity, connection.helloReceived, connection.ready)) finishConnection(connection, "连接超时，将重新搜索；原按键配置保留", true);
                else if (connection.helloReceived) connection.requestPing();
            } else {
                // When connecting is not allowed, every connection is closed without counting a
                // failure, and the task returns without reposting; a later scheduleReconcile, wake
                // or condition change restarts it.
                connecting = false;
                for (UlanziConnection connection : new ArrayList<>(connections.values())) {
                    finishConnection(connection, sleeping ? "等待车辆唤醒后重新连接" : "等待车机蓝牙与连接条件就绪", false);
                }
                return;
            }
            // next collects the shortest wait until something is due; it stays at Long.MAX_VALUE
            // when nothing needs a later run.
            long next = Long.MAX_VALUE;
            if (pauseCount == 0) for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
                if (!device.mac.startsWith("ULANZI:")
                        || !settings.isDeviceEnabled(device.mac) || connections.containsKey(device.mac)) continue;
                // An empty stored value means the knob has never been found, so there is no
                // address to connect to.
                String address = addressStore.getStoredValue(device.mac);
                if (address.isEmpty()) continue;
                boolean active = false;
                // An old thread for this id is still closing; onFailed removes it and reposts this
                // task.
                for (UlanziConnection connection : activeConnections) {
                    if (connection.address.equals(device.mac)) { active = true; break; }
                }
                if (active) continue;
                long retryAt = retryUntil.getOrDefault(device.mac, 0L);
                long now = SystemClock.elapsedRealtime();
                if (now >= retryAt) {
                    if (!isBluetoothEnabled()) {
                        connecting = false;
                        statusMessages.put(device.mac, "等待车机蓝牙开启");
                        continue;
                    }
                    connecting = true;
                    startConnection(device.mac, address, false, null);
                }
                else next = Math.min(next, retryAt - now);
            }
            // Live connections need a tick at least every 2 s for pings and stale checks; with a
            // 1500 ms retry pending, 1500 wins.
            if (!connections.isEmpty()) next = Math.min(next, 2000L);
            if (next != Long.MAX_VALUE) mainHandler.postDelayed(this, Math.max(1L, next));
        }
    };

    KnobController(Context context, DeviceRepository settings, ConnectionListener listener) {
        this.context = context;
        this.settings = settings;
        this.listener = listener;
        // On API 24 and later the stored addresses live in device-protected storage, so they can
        // be read before the user unlocks the device.
        Context storage = Build.VERSION.SDK_INT >= 24 ? context.createDeviceProtectedStorageContext() : context;
        addressStore = new DeviceRegistry(storage.getSharedPreferences("ulanzi_addresses", Context.MODE_PRIVATE), settings);
        settings.setPreferenceListener(preferenceListener, true);
        // Posts the first reconcile; later runs are reposted by the task itself or by
        // scheduleReconcile.
        mainHandler.post(reconcileTask);
    }

    /**
     * One attempt to reach one knob; its fields snapshot the settings and system state at creation
     * so isConnectionCurrent can notice later changes.
     */
    private final class UlanziConnection {
        final String address;
        final String deviceAddress;
        final String identity;
        final boolean manual;
        /**
         * True only for an automatic attempt that follows a not_advertising close with a hashed
         * identity; remove is evaluated first, so the mark is consumed even for manual attempts.
         */
        final boolean known;
        /**
         * True when the id has no active device entry but is still listed among Ulanzi devices, so
         * pairing restores its old configuration.
         */
        final boolean restoredConfig;
        /**
         * Manual attempts start waiting for verification; it is cleared once the agent reports a
         * verified device.
         */
        boolean awaitingUser;
        final boolean isKnownDevice;
        ResultCallback callback;
        final String userId = CarModels.getCurrent().id;
        /**
         * Revision snapshots compared in isConnectionCurrent; they are refreshed after a verified
         * save and after harmless revision changes.
         */
        long lastSnapshot;
        long lastRevision;
        long lastStamp;
        final DeviceConstants.ButtonTracker inputParser = new DeviceConstants.ButtonTracker();
        Thread thread;
        final long settingsVersion = settings.getEnabledRevision();
        final long systemState = AdbPrefs.getAdbConfiguration(context);
        volatile AdbSession adbConnection;
        volatile AdbStream adbStream;
        /**
         * Set by startConnection before the thread starts, and read and cleared by run2.
         */
        List<UlanziConnection> previousThreads;
        /**
         * Volatile because the main thread sets it while the connect thread and ping executor read
         * it.
         */
        volatile boolean closing;
        volatile boolean helloReceived;
        final long createdAt = SystemClock.elapsedRealtime();
        long lastActivity = createdAt;
        boolean ready;
        long lastInputTime = createdAt;
        /**
         * Ensures at most one ping is queued on the executor at a time.
         */
        final AtomicBoolean pingQueued = new AtomicBoolean();
        /**
         * Single-thread executor so pings are sent off the main thread in order.
         */
        final ExecutorService executor = Executors.newSingleThreadExecutor(command -> {
            return new Thread(command, "ulanzi-command");
        });

        UlanziConnection(String address, String deviceAddress, boolean manual, ResultCallback callback) {
            this.address = address;
            this.deviceAddress = deviceAddress;
            this.identity = addressStore.getIdentity(address);
            this.manual = manual;
            this.known = pendingRetry.remove(address) && !manual && AddressFilter.isHashedId(identity);
            this.restoredConfig = !settings.hasDevice(address) && settings.listUlanziDevices().contains(address);
            this.awaitingUser = manual;
            this.isKnownDevice = settings.hasDevice(address);
            this.callback = callback;
            this.lastSnapshot = settings.getCombinedRevision(address);
            this.lastRevision = settings.getBindingRevision(address);
            this.lastStamp = settings.getDeviceEnabledRevision(address);
        }

        /**
         * Runs on the ulanzi-connect thread: waits for old threads, opens the ADB session, starts
         * the agent and reads its frames until end, error or closing.
         */
        void run2() {
            try {
                List<UlanziConnection> previous = previousThreads;
                // Each older thread for this id gets up to 3 s to end; one still alive aborts this
                // attempt through the catch, and onFailed schedules a retry.
                if (previous != null) for (UlanziConnection old : previous) {
                    if (old.thread != null) {
                        old.thread.join(3000L);
                        if (old.thread.isAlive()) throw new IOException("previous connection closing");
                    }
                }
                previousThreads = null;
                // closing is rechecked after each blocking step so a finish during setup stops
                // before more work.
                if (closing) return;
                AdbKeyStore credentials = AdbKeyStore.loadExisting(context);
                AdbSession c = new AdbSession(context);
                adbConnection = c;
                if (closing) return;
                c.connectLocal(credentials, 12000);
                if (closing) return;
                AdbStream s = c.openStream();
                adbStream = s;
                if (closing) return;
                // Starts the helper agent with app_process, using this app's package file as the
                // class path.
                send("exec env CLASSPATH=" + ShellRunner.quote(context.getPackageCodePath())
                        + " /system/bin/app_process /system/bin --nice-name=jiplus-ulanzi com.lanvevio.jiplus.UlanziGattAgent\n");
                // Each frame is a type byte, a little-endian length and the payload.
                StringBuilder buffer = new StringBuilder();
                while (!closing) {
                    int packetId = s.getSource().readByte() & 255;
                    int len = s.getSource().readIntLe();
                    // Frame lengths outside 0..64 KiB are treated as a broken stream.
                    if (len < 0 || len > 64 * 1024) throw new IOException("frame");
                    byte[] payload = s.getSource().readByteArray(len);
                    // Type 3 ends the read loop, type 1 carries agent text, and any other type is
                    // skipped after its payload is consumed.
                    if (packetId == 3) break;
                    if (packetId != 1) continue;
                    buffer.append(new String(payload, StandardCharsets.UTF_8));
                    // More than 32 KiB of text without a newline aborts the attempt.
                    if (buffer.length() > 32 * 1024) throw new IOException("line");
                    int end;
                    while ((end = buffer.indexOf("\n")) >= 0) {
                        String line = buffer.substring(0, end).trim();
                        buffer.delete(0, end + 1);
                        if (!line.startsWith("JIPLUS_D100H_1 ")) continue;
                        // The prefix "JIPLUS_D100H_1 " is 15 characters, so substring(15) leaves
                        // just the JSON object.
                        JSONObject json = new JSONObject(line.substring(15));
                        // The first hello must report version "3"; the reply sends the device
                        // address, identity, mode (manual, known or auto) and an initial PING,
                        // each on its own line.
                        if ("hello".equals(json.optString("type")) && !helloReceived) {
                            if (!"3".equals(json.optString("value"))) throw new IOException("agent version");
                            send(deviceAddress + "\n" + identity + "\n"
                                    + (manual ? "manual" : known ? "known" : "auto") + "\nPING\n");
                            helloReceived = true;
                            continue;
                        }
                        // Every other agent message is handled on the main thread.
                        mainHandler.post(() -> dispatchMessage(json));
                    }
                }
            } catch (Exception ignored) {
                // Any failure ends this attempt; the session is closed and a retry is scheduled below.
            } finally {
                // This block also runs after a normal end of stream, so every attempt closes its
                // session and reports through onFailed.
                AdbSession adb = adbConnection;
                if (adb != null) try { adb.close(); } catch (Exception ignored) {}
                mainHandler.post(() -> onFailed());
            }
        }

        /**
         * Runs on the executor; a send failure ends the connection through the main thread, and
         * the flag is cleared in all cases so the next requestPing can queue.
         */
        private void sendPing() {
            try { send("PING\n"); }
            catch (Exception ignored) { mainHandler.post(() -> onDisconnected()); }
            finally { pingQueued.set(false); }
        }

        private void onDisconnected() {
            finishConnection(UlanziConnection.this, "连接已断开", true);
        }

        private void dispatchMessage(JSONObject message) {
            handleAgentMessage(UlanziConnection.this, message);
        }

        /**
         * Runs on the ulanzi-close thread started by close2, so closing the session and stream
         * stays off the main thread.
         */
        private void closeStreams() {
            AdbSession adb = adbConnection;
            if (adb != null) try { adb.close(); } catch (Exception ignored) {}
            AdbStream s = adbStream;
            if (s != null) try { s.close(); } catch (Exception ignored) {}
        }

        /**
         * Runs on the main thread once the connect thread ends; retry counting happens only if
         * nothing closed the connection first, and the reconcile lets any waiting attempt for this
         * id start.
         */
        private void onFailed() {
            if (!closing) finishConnection(UlanziConnection.this, "连接结束，将重试；可点此重新连接，保留配置", true);
            activeConnections.remove(UlanziConnection.this);
            scheduleReconcile();
        }

        void close2() {
            // shutdownNow stops the ping executor, so a later requestPing gets a
            // RejectedExecutionException.
            executor.shutdownNow();
            if (adbConnection == null && adbStream == null) return;
            new Thread(this::closeStreams, "ulanzi-close").start();
        }

        /**
         * Synchronized so frames from the connect thread and the ping executor never interleave;
         * outbound frames use type 0, for example "PING\n" goes out as type 0, length 5, then its
         * five bytes.
         */
        synchronized void send(String line) throws IOException {
            AdbStream s = adbStream;
            if (s == null || closing) throw new IOException("closed");
            byte[] data = line.getBytes(StandardCharsets.UTF_8);
            s.getSink().writeByte(0).writeIntLe(data.length).write(data).flush();
        }

        void requestPing() {
            // The compare-and-set lets only the first caller queue a ping until sendPing clears
            // the flag.
            if (closing || !pingQueued.compareAndSet(false, true)) return;
            try {
                executor.execute(this::sendPing);
            } catch (RejectedExecutionException ignored) {
                pingQueued.set(false);
            }
        }
    }

    /**
     * Decides whether a connection may keep running, and as a side effect accepts revision changes
     * that leave binding and enablement untouched.
     */
    private boolean isConnectionCurrent(UlanziConnection connection) {
        if (!canConnect() || connection.closing || !connection.userId.equals(CarModels.getCurrent().id)
                || connections.get(connection.address) != connection
                || connection.settingsVersion != settings.getEnabledRevision()
                || connection.systemState != AdbPrefs.getAdbConfiguration(context)) return false;
        // A manual attempt for an id with no saved device stays current only while its combined
        // revision is unchanged.
        if (connection.awaitingUser && !connection.isKnownDevice && !settings.hasDevice(connection.address))
            return connection.lastSnapshot == settings.getCombinedRevision(connection.address);
        if (!settings.hasDevice(connection.address) || !settings.isDeviceEnabled(connection.address)) return false;
        long revision = settings.getCombinedRevision(connection.address);
        // When the combined revision moved but the binding and enabled revisions did not, the
        // tracker is reset and lastInputTime moves to now, so input events stamped before the
        // change are dropped.
        if (connection.lastSnapshot != revision) {
            if (connection.lastRevision != settings.getBindingRevision(connection.address)
                    || connection.lastStamp != settings.getDeviceEnabledRevision(connection.address)) return false;
            connection.inputParser.reset();
            connection.lastInputTime = SystemClock.elapsedRealtime();
            connection.lastSnapshot = revision;
        }
        return true;
    }

    /**
     * Checks run in order, so "scan_timeout" gets the scan message before the timeout check, and a
     * reason matching nothing gets the generic retry message.
     */
    private static String reasonToMessage(String reason) {
        if ("permission_unavailable".equals(reason)) return "当前独立 ADB 未具备蓝牙读取权限，暂不能连接";
        if ("bluetooth_off".equals(reason)) return "请开启车机蓝牙";
        if ("identity_needed".equals(reason) || "identity_mismatch".equals(reason)) return "请点此重新选择旋钮，保留原按键配置";
        if ("not_advertising".equals(reason)) return "等待旋钮广播；可点此重新连接，保留配置";
        if (reason.startsWith("scan_")) return "蓝牙搜索暂不可用，将重试；可点此重新连接";
        if (reason.endsWith("timeout")) return "连接超时，将重新搜索；可点此重新连接";
        if (reason.contains("changed")) return "设备协议与已适配版本不同，暂不能添加";
        if (reason.startsWith("read") || reason.contains("denied")) return "设备读取失败或权限受限，请检查独立 ADB 连接";
        return "未连接，正在重试；请唤醒旋钮或点此重新连接";
    }

    private void onPreferenceChanged(SharedPreferences shared, String key) {
        if (closed) return;
        // Keys carry the id with colons removed, for example id "ULANZI:AB" matches key
        // "knob_nav_revision_ULANZIAB"; the result is ignored, the call is made for its tracker
        // reset, and a connection no longer current is closed on the next reconcile tick.
        if (key != null && key.startsWith("knob_nav_revision_ULANZI")) {
            for (UlanziConnection connection : new ArrayList<>(connections.values()))
                if (key.equals("knob_nav_revision_" + connection.address.replace(":", ""))) isConnectionCurrent(connection);
        } else if (key == null || key.equals("enabled_revision") || key.equals("vehicle_profile_id")
                || key.equals("device_profiles") || key.startsWith("binding_revision_ULANZI")
                || key.startsWith("device_enabled_revision_ULANZI")) scheduleReconcile();
    }

    /**
     * Runs on the main thread for each agent message other than the first hello; messages from
     * connections that are no longer current are dropped.
     */
    private void handleAgentMessage(UlanziConnection connection, JSONObject message) {
        if (!isConnectionCurrent(connection)) return;
        String type = message.optString("type");
        String value = message.optString("value");
        // Set only after the currency check, and read by AddressFilter.isStale in the reconcile
        // task.
        connection.lastActivity = SystemClock.elapsedRealtime();
        if ("closed".equals(type)) {
            if ("not_advertising".equals(value) && !connection.manual && AddressFilter.isHashedId(connection.identity))
                pendingRetry.add(connection.address);
            // Only reasons made of lowercase letters and underscores, optionally followed by
            // digits, are written to the log.
            if (value.matches("[a-z_]+[0-9]*")) listener.onLog("D100H 连接结果：" + value);
            finishConnection(connection, reasonToMessage(value), true);
            return;
        }
        // Handled once per connection: the found address and identity are saved first, then the
        // device is paired; either failure ends the connection, and a failed pairing counts no
        // retry.
        if ("ready".equals(type) && "verified".equals(value) && !connection.ready) {
            String found = message.optString("address");
            String identity = message.optString("identity");
            if (!addressStore.saveDevice(connection.address, found, identity,
                    connection.deviceAddress, connection.identity, connection.manual)) {
                finishConnection(connection, "设备身份不符、已被添加或连接信息保存失败；原配置保留", true);
                return;
            }
            if (!addressStore.tryPair(connection.address, connection.restoredConfig)) {
                finishConnection(connection, "设备配置保存失败，请重试", false);
                return;
            }
            connection.awaitingUser = false;
            // Re-snapshots the revisions after the saves so later currency checks compare against
            // current values.
            connection.lastSnapshot = settings.getCombinedRevision(connection.address);
            connection.lastRevision = settings.getBindingRevision(connection.address);
            connection.lastStamp = settings.getDeviceEnabledRevision(connection.address);
            listener.onLog("D100H：连接验证通过，" + (identity.isEmpty() ? "未取得可用设备身份" : "已记录设备身份")
                    + (found.equals(connection.deviceAddress) ? "" : "；已更新连接地址，保留原配置"));
            connection.ready = true;
            statusMessages.put(connection.address, "已连接 · 按键和旋钮可用");
            // A verified connection clears its backoff and known-retry mark, and the callback is
            // taken and nulled so it fires only once.
            failureCounts.remove(connection.address);
            retryUntil.remove(connection.address);
            pendingRetry.remove(connection.address);
            ResultCallback callback = connection.callback; connection.callback = null;
            if (callback != null) callback.onResult(connection.address, "");
        } else if ("phase".equals(type)) {
            String status = "";
            if ("scanning".equals(value)) status = "正在搜索已保存的旋钮…";
            else if ("waiting_known".equals(value)) status = "等待原旋钮唤醒并连接…";
            else if ("connecting".equals(value)) status = "正在重新连接…";
            else if ("verifying".equals(value)) status = "正在核对设备…";
            // Unrecognised phases change nothing and skip onUpdated.
            if (status.isEmpty()) return;
            statusMessages.put(connection.address, status);
            listener.onLog("D100H：" + status);
        } else if ("scan_summary".equals(type) && value.matches("[0-9]{1,9},[0-9]{1,9},[0-9]{1,9}")) {
            String[] parts = value.split(",");
            listener.onLog("D100H 后台搜索：收到=" + parts[0] + "，型号匹配=" + parts[1] + "，原地址=" + parts[2]);
            return;
        } else if ("input".equals(type) && connection.ready && message.optLong("at", -1L) > connection.lastInputTime) {
            ModelCodeChecker.AdvFrame packet = connection.inputParser.handleEvent(value, message.optLong("at", -1L));
            if (packet != null && isConnectionCurrent(connection)) listener.onInput(connection.address, packet);
            return;
        } else return;
        listener.onUpdated();
    }

    /**
     * Removing first keeps at most one pending reconcile run in the queue.
     */
    private void scheduleReconcile() { if (!closed) { mainHandler.removeCallbacks(reconcileTask); mainHandler.post(reconcileTask); } }

    /**
     * Idempotent through the closing flag; it marks the connection closed, records status,
     * optionally extends backoff, and fires any pending callback with the status as error.
     */
    private void finishConnection(UlanziConnection connection, String status, boolean retry) {
        if (connection.closing) return;
        connection.closing = true;
        connection.inputParser.reset();
        connection.ready = false;
        if (connections.get(connection.address) == connection) connections.remove(connection.address);
        statusMessages.put(connection.address, status);
        listener.onLog("D100H：" + status);
        if (retry) {
            // Example: a third failure stores 3 and sets retryUntil to now plus
            // AddressFilter.backoffMillis(3).
            int failures = failureCounts.getOrDefault(connection.address, 0) + 1;
            failureCounts.put(connection.address, failures);
            retryUntil.put(connection.address, SystemClock.elapsedRealtime() + AddressFilter.backoffMillis(failures));
        }
        // A connection whose thread exists stays in activeConnections until onFailed, so the next
        // attempt for this id waits for it.
        if (connection.thread != null) activeConnections.add(connection);
        connection.close2();
        ResultCallback callback = connection.callback; connection.callback = null;
        if (callback != null) callback.onResult("", status);
        listener.onUpdated();
    }

    /**
     * Registers the connection before its thread starts; previousThreads is filled before start,
     * so the new thread sees the list.
     */
    private void startConnection(String id, String deviceAddress, boolean manual, ResultCallback callback) {
        UlanziConnection connection = new UlanziConnection(id, deviceAddress, manual, callback);
        connections.put(id, connection);
        statusMessages.put(id, "正在搜索已保存的旋钮…");
        listener.onUpdated();
        connection.previousThreads = new ArrayList<>();
        for (UlanziConnection old : activeConnections) if (old.address.equals(id)) connection.previousThreads.add(old);
        connection.thread = new Thread(connection::run2, "ulanzi-connect");
        connection.thread.start();
    }

    /**
     * Every listed condition must hold, including an interactive screen and ADB consent; closed
     * and sleeping are checked first.
     */
    private boolean canConnect() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !closed && !sleeping && settings.isEnabled() && LicenseManager.isLicensed(context)
                && power != null && power.isInteractive() && AdbPrefs.isAdbConsent(context);
    }

    private boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    boolean isReady(String id) { UlanziConnection connection = connections.get(id); return connection != null && connection.ready && isConnectionCurrent(connection); }
    /**
     * Returns discovery info only for Ulanzi ids that still exist as a device or as a listed
     * config, and an empty string otherwise.
     */
    String getDeviceAddress(String id) { return id != null && DeviceConstants.isUlanziName(id) && (settings.hasDevice(id) || settings.listUlanziDevices().contains(id)) ? addressStore.getDiscoveryInfo(id) : ""; }
    void logSearch(String text) { listener.onLog("D100H 搜索：" + text); }

    void releasePause() { if (pauseCount > 0) pauseCount--; scheduleReconcile(); }
    /**
     * Ends any connection without retry and drops every per-id entry, so a later connection starts
     * without backoff.
     */
    void removeDevice(String id) { UlanziConnection connection = connections.get(id); if (connection != null) finishConnection(connection, "设备已删除", false); addressStore.migrateDiscovery(id); statusMessages.remove(id); retryUntil.remove(id); failureCounts.remove(id); pendingRetry.remove(id); }
    void onConditionChanged(String id) {
        if (!id.startsWith("ULANZI:")) return;
        mainHandler.removeCallbacks(reconcileTask); mainHandler.post(reconcileTask);
        UlanziConnection connection = connections.get(id);
        // Manual attempts still waiting for verification are not closed here.
        if (connection != null && !connection.awaitingUser && !isConnectionCurrent(connection)) finishConnection(connection, "连接条件已改变", true);
    }
    String getStatus(String id) {
        if (!settings.isEnabled() || !settings.isDeviceEnabled(id)) return "已停止";
        // Without a recorded status, an empty stored address asks for a new search, and a stored
        // one shows waiting.
        return statusMessages.containsKey(id) ? statusMessages.get(id)
                : (addressStore.getStoredValue(id).isEmpty() ? "请重新搜索连接" : "等待连接");
    }
    /**
     * closed is set first so pending callbacks and the reconcile task return early.
     */
    @Override public void close() { closed = true; settings.setPreferenceListener(preferenceListener, false); mainHandler.removeCallbacksAndMessages(null); for (UlanziConnection connection : new ArrayList<>(connections.values())) finishConnection(connection, "服务已停止", false); }
    /**
     * Backoff and failure counts are cleared so the first reconcile after waking may connect at
     * once.
     */
    void onSleep() { sleeping = true; connecting = false; mainHandler.removeCallbacks(reconcileTask); for (UlanziConnection connection : new ArrayList<>(connections.values())) finishConnection(connection, "等待车辆唤醒后重新连接", false); retryUntil.clear(); failureCounts.clear(); }
    /**
     * Backoff is also dropped when no attempt is under way and Bluetooth is off.
     */
    void onWake() { if (sleeping || !connecting && !isBluetoothEnabled()) { retryUntil.clear(); failureCounts.clear(); } sleeping = false; scheduleReconcile(); }
    /**
     * Pauses automatic starts and closes only unverified automatic attempts; ready and manual
     * connections keep running.
     */
    void startReselect() { pauseCount++; for (UlanziConnection connection : new ArrayList<>(connections.values())) if (!connection.ready && !connection.awaitingUser) finishConnection(connection, "请选择要重新连接的旋钮，原配置保留", false); }
    void cancelPending(String id) { UlanziConnection connection = connections.get(id); if (connection != null && connection.awaitingUser) finishConnection(connection, "已取消", false); }

    /**
     * Starts a manual attempt for Bluetooth address id and returns the knob id it runs under, or
     * "" after reporting the reason through the callback.
     */
    String connect(String id, String requestedStored, ResultCallback callback) {
        if (!canConnect()) { callback.onResult("", "请开启外设总开关，并到“设置 → 灯效与后台 → 独立 ADB 配置”完成连接；连接时保持亮屏。"); return ""; }
        if (!isBluetoothEnabled()) { callback.onResult("", "请等待车机蓝牙开启后重新连接。"); return ""; }
        connecting = true;
        if (!BluetoothAdapter.checkBluetoothAddress(id)) { callback.onResult("", "设备地址无效，请重新搜索"); return ""; }
        // A null requested id is treated as empty, which means look up or create the knob id.
        String storedId = requestedStored == null ? "" : requestedStored;
        if (!storedId.isEmpty() && (!DeviceConstants.isUlanziName(storedId)
                || !settings.hasDevice(storedId) && !settings.listUlanziDevices().contains(storedId))) { callback.onResult("", "设备已删除，请重新添加"); return ""; }
        if (!storedId.isEmpty() && settings.hasDevice(storedId) && !settings.isDeviceEnabled(storedId)) { callback.onResult("", "请先启用这台设备，再重新连接"); return ""; }
        if (storedId.isEmpty()) {
            // With no requested id, a profile whose stored address equals id is reused.
            for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
                if (id.equals(addressStore.getStoredValue(device.mac))) { storedId = device.mac; break; }
            }
        }
        // Only one manual attempt awaiting verification may run at a time.
        for (UlanziConnection connection : connections.values()) if (connection.awaitingUser) { callback.onResult("", "已有设备正在连接，请先结束上一次连接"); return ""; }
        for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
            // Another profile already holding this address is reported as a duplicate, with a
            // different message when the requested id is a restorable config.
            if (!device.mac.equals(storedId) && id.equals(addressStore.getStoredValue(device.mac))) {
                callback.onResult("", settings.listUlanziDevices().contains(storedId)
                        ? "这台旋钮已重复添加。恢复旧配置前，请先删除重复条目（其配置仍保留），再选择恢复旧配置。"
                        : "这台旋钮已经添加，请打开它的设备配置");
                return "";
            }
        }
        // A new knob gets "ULANZI:" plus an uppercase random UUID.
        if (storedId.isEmpty()) storedId = "ULANZI:" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        // Any existing connection for the id is closed without retry before the manual attempt
        // replaces it.
        UlanziConnection old = connections.get(storedId); if (old != null) finishConnection(old, "重新连接", false);
        startConnection(storedId, id, true, callback);
        mainHandler.removeCallbacks(reconcileTask); mainHandler.post(reconcileTask);
        return storedId;
    }
}
