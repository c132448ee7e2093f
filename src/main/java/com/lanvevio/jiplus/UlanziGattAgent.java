/*
 * Runs as a standalone root process with its own main looper, taking a target MAC address, an
 * optional hashed identity and a mode from stdin. It then either scans for BLE devices or connects
 * straight to a known address, checks the GATT layout of one service, and reads and verifies fixed
 * values. It derives an identity, subscribes to one characteristic and repeatedly writes a
 * challenge; the first accepted reply emits a "ready" line, and later notifications go out as
 * "input" lines on stdout. State is touched only on the main-looper handler: Bluetooth callbacks
 * and the stdin thread post onto it, and a shared generation counter makes stale timeouts
 * harmless.
 */
package com.lanvevio.jiplus;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class UlanziGattAgent {
    /**
     * Every state change runs on this handler, so the fields below need no locking except
     * lastAliveMillis.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read order matters: verifyProtocol looks up positions 0 to 4 by index, and the optional
     * identity reads follow them.
     */
    private final List<Object> readQueue = new ArrayList<>();
    /**
     * Keyed by object identity, so each value is tied to the exact characteristic or descriptor
     * instance that was queued.
     */
    private final IdentityHashMap<Object, byte[]> readValues = new IdentityHashMap<>();
    /**
     * Insertion-ordered; connect() can only reach devices stored here during a scan.
     */
    private final Map<String, BluetoothDevice> foundDevices = new LinkedHashMap<>();

    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic inputCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic infoCharacteristic;
    private BluetoothGattCharacteristic statusCharacteristic;
    private BluetoothGattDescriptor notifyDescriptor;
    private Object pendingRead;
    private AddressFilter selector;
    /**
     * status holds the last recoverable failure reason and becomes the shutdown reason when a scan
     * times out with nothing left to try.
     */
    private String targetAddress = "", identity = "", status = "not_advertising";
    /**
     * generation is bumped at each step; timeouts capture it as a token and do nothing if it has
     * moved on.
     */
    private int readIndex, generation, scanAttempts, scanResultCount, dialResultCount, matchedResultCount;
    private boolean knownMode, closed, discovering, servicesHandled, subscribed, readySent, cycleInFlight, writeAccepted;
    private long cycleStartMillis;
    /**
     * Volatile because the stdin thread writes it while the watchdog thread reads it.
     */
    private volatile long lastAliveMillis = SystemClock.elapsedRealtime();

    public static void main(String[] args) throws Exception {
        // Any command-line argument makes the process return without doing anything.
        if (args.length != 0) return;
        // Must precede construction, because the handler field binds to Looper.getMainLooper(),
        // which has no looper until this call.
        Looper.prepareMainLooper();
        UlanziGattAgent agent = new UlanziGattAgent();
        // First line to the parent, before any input is read.
        agent.emitEvent("hello", "3");
        // Watchdog: halt if the parent stopped sending PING lines.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
                () -> {
                    // Checked every 3 s, so the process halts between 15 and 18 s after the last
                    // PING; halt skips shutdown() and its "closed" event.
                    if (SystemClock.elapsedRealtime() - agent.lastAliveMillis > 15_000L) {
                        Runtime.getRuntime().halt(3);
                    }
                },
                3,
                3,
                TimeUnit.SECONDS);
        // The parent sends address, identity and mode lines, then keeps the agent alive with PING lines.
        Thread input = new Thread(() -> {
            try {
                InputStream raw = System.in;
                while (true) {
                    // The limits fit the expected lines: a colon-separated MAC is 17 characters
                    // and "manual" is 6.
                    String line = readLine(raw, 17);
                    String identity = readLine(raw, 72);
                    String mode = readLine(raw, 6);
                    // Because && binds tighter than ||, only "known" mode requires a non-empty
                    // hashed identity; the other modes also accept an empty one.
                    if (AddressFilter.isMacAddress(line) && identity != null
                            && (identity.isEmpty() || AddressFilter.isHashedId(identity))
                            && ("manual".equals(mode) || "auto".equals(mode) || "known".equals(mode)
                            && AddressFilter.isHashedId(identity))) {
                        agent.handler.post(() -> agent.bootstrap(line, identity, mode));
                        break;
                    }
                    // Invalid setup input ends the agent with "invalid_target"; returning here
                    // skips the "parent_closed" post below.
                    agent.handler.post(() -> agent.shutdown("invalid_target"));
                    return;
                }
                // Anything other than PING, end of input, or an over-long line (IOException) ends
                // the loop and leads to "parent_closed".
                while ("PING".equals(readLine(System.in, 8))) {
                    agent.lastAliveMillis = SystemClock.elapsedRealtime();
                }
            } catch (IOException ignored) {
            }
            agent.handler.post(() -> agent.shutdown("parent_closed"));
        }, "ulanzi-parent");
        // Daemon, so this thread alone never keeps the process alive.
        input.setDaemon(true);
        input.start();
        // Never returns normally; the process ends through System.exit in shutdown() or the
        // watchdog's halt.
        Looper.loop();
    }

    private void bootstrap(String address, String expectedIdentity, String mode) {
        try {
            // There is no app process here, so a system Context is obtained by reflectively
            // calling ActivityThread.systemMain and getSystemContext.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("systemMain").invoke(null);
            context = (Context) activityThread.getMethod("getSystemContext").invoke(thread);
            // The agent continues only as uid 0 with BLUETOOTH_PRIVILEGED granted.
            if (Process.myUid() != 0
                    || context.checkPermission(Manifest.permission.BLUETOOTH_PRIVILEGED, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                shutdown("permission_unavailable");
                return;
            }
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                shutdown("bluetooth_off");
                return;
            }
            // Known mode skips scanning, and any failure in it is terminal (see fail).
            knownMode = "known".equals(mode);
            selector = new AddressFilter(address, expectedIdentity, "manual".equals(mode));
            // The heartbeat starts before any connection attempt, so the parent gets "alive" lines
            // while scanning too.
            scheduleAlive();
            if (knownMode) {
                connectKnown(address);
            } else {
                startScan();
            }
        } catch (Throwable ignored) {
            // Any reflection or service lookup error is reported as "permission_unavailable".
            shutdown("permission_unavailable");
        }
    }

    /**
     * Each event is one stdout line: a fixed prefix, then JSON with type, value and
     * elapsed-realtime milliseconds; flushing makes it visible to the parent at once.
     */
    private void emitEvent(String type, String value) {
        try {
            System.out.println("JIPLUS_D100H_1 " + new JSONObject()
                    .put("type", type)
                    .put("value", value)
                    .put("at", SystemClock.elapsedRealtime()));
            System.out.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Like emitEvent, but also carries the verified address and derived identity.
     */
    private void emitReady() {
        try {
            System.out.println("JIPLUS_D100H_1 " + new JSONObject()
                    .put("type", "ready")
                    .put("value", "verified")
                    .put("address", targetAddress)
                    .put("identity", identity)
                    .put("at", SystemClock.elapsedRealtime()));
            System.out.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Re-posts itself every 2 s; shutdown also removes the pending post.
     */
    private void scheduleAlive() {
        if (closed) return;
        emitEvent("alive", "");
        handler.postDelayed(this::scheduleAlive, 2_000L);
    }

    /**
     * Recovery policy: in known mode, or once subscribed or ready, any failure is terminal.
     * Otherwise the session is torn down and the next selector candidate is tried after 400 ms, or
     * a new scan is started. scanAttempts reaches 1 on the first scan, so only one rescan is
     * allowed before shutdown.
     */
    private void fail(String reason) {
        if (closed) return;
        if (knownMode) {
            shutdown(reason);
            return;
        }
        if (readySent || subscribed) {
            shutdown(reason);
            return;
        }
        status = reason;
        // Invalidates the timeout armed for the failed step.
        generation++;
        resetSession();
        String next = selector.nextCandidate();
        if (!next.isEmpty()) {
            handler.postDelayed(() -> retryConnect(next), 400L);
        } else if (scanAttempts < 2) {
            handler.postDelayed(this::startScan, 400L);
        } else {
            shutdown(reason);
        }
    }

    private void retryConnect(String address) {
        connect(address);
    }

    /**
     * closed is set first so nested calls through stopScan or resetSession, and later callbacks,
     * become no-ops; pending timeouts and the heartbeat are dropped before the final "closed"
     * event.
     */
    private void shutdown(String reason) {
        if (closed) return;
        closed = true;
        generation++;
        handler.removeCallbacksAndMessages(null);
        stopScan();
        resetSession();
        emitEvent("closed", reason);
        System.exit(0);
    }

    /**
     * Each scan resets its counters and uses no filters, so every advertising device reaches
     * onScanRecord.
     */
    private void startScan() {
        if (closed) return;
        stopScan();
        scanAttempts++;
        scanResultCount = 0;
        dialResultCount = 0;
        matchedResultCount = 0;
        emitEvent("phase", "scanning");
        try {
            if (!adapter.isEnabled()) {
                shutdown("bluetooth_off");
                return;
            }
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                shutdown("scan_unavailable");
                return;
            }
            ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Inside the lambda, this is the ScanCallback, which lets onScanRecord drop
                    // results from a scan that has been replaced or stopped.
                    handler.post(() -> onScanRecord(this, result));
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult result : results) handler.post(() -> onScanRecord(this, result));
                }

                @Override
                public void onScanFailed(int errorCode) {
                    handler.post(() -> {
                        // A failure from a replaced scan is ignored.
                        if (scanCallback == this) shutdown("scan_failed_" + errorCode);
                    });
                }
            };
            scanCallback = callback;
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
            // The 12 s scan timeout is cancelled by any later generation bump, such as connecting
            // to a match.
            int token = ++generation;
            handler.postDelayed(() -> onScanTimeout(token, callback), 12_000L);
        } catch (SecurityException ignored) {
            shutdown("scan_denied");
        } catch (Throwable ignored) {
            shutdown("scan_unavailable");
        }
    }

    /**
     * The advertised name is preferred, with the cached device name as a fallback.
     */
    private void onScanRecord(ScanCallback callback, ScanResult result) {
        if (closed || scanCallback != callback || result == null) return;
        try {
            String address = result.getDevice().getAddress();
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            if (name == null) name = result.getDevice().getName();
            scanResultCount++;
            if ("Ulanzi Dial".equalsIgnoreCase(name)) dialResultCount++;
            boolean matched = selector.onScanResult(address, name);
            if (matched) matchedResultCount++;
            // Matched devices are always stored; other "Ulanzi Dial" devices are stored only while
            // fewer than 8 entries exist.
            if (matched || "Ulanzi Dial".equalsIgnoreCase(name) && foundDevices.size() < 8) {
                foundDevices.put(address, result.getDevice());
            }
            // The first usable candidate ends the scan right away; bumping generation cancels the
            // scan timeout.
            if (matched) {
                String next = selector.nextCandidate();
                if (!next.isEmpty()) {
                    generation++;
                    stopScan();
                    connect(next);
                }
            }
        } catch (SecurityException ignored) {
            shutdown("scan_denied");
        }
    }

    /**
     * If nothing was connected during the scan, this either tries a candidate or ends with
     * "identity_needed" or the last recorded status (initially "not_advertising").
     */
    private void onScanTimeout(int token, ScanCallback callback) {
        if (closed || token != generation || scanCallback != callback) return;
        stopScan();
        String next = selector.nextCandidate();
        if (!next.isEmpty()) connect(next);
        else shutdown(selector.isUnresolved() ? "identity_needed" : status);
    }

    /**
     * Fields are cleared before stopping, so queued results for this callback fail the
     * scanCallback check.
     */
    private void stopScan() {
        BluetoothLeScanner activeScanner = scanner;
        ScanCallback callback = scanCallback;
        scanner = null;
        scanCallback = null;
        if (activeScanner != null && callback != null) {
            try {
                activeScanner.stopScan(callback);
            } catch (Throwable ignored) {
            }
            // The summary is "total,named Ulanzi Dial,matched" and is sent only when a scan was
            // actually running.
            emitEvent("scan_summary",
                    scanResultCount + "," + dialResultCount + "," + matchedResultCount);
        }
    }

    /**
     * Only devices seen during a scan can be reached; an unknown address ends the agent with
     * "not_advertising".
     */
    private void connect(String address) {
        if (closed) return;
        BluetoothDevice device = foundDevices.get(address);
        if (device == null) {
            shutdown("not_advertising");
            return;
        }
        targetAddress = address;
        emitEvent("phase", "connecting");
        // Armed before connectGatt, so a connection that never reports back still ends in
        // "connect_timeout" through fail.
        armTimeout("connect", 20_000L);
        try {
            // Uses a direct (non-autoConnect) LE connection.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) fail("connect_failed");
        } catch (Throwable ignored) {
            fail("connect_denied");
        }
    }

    /**
     * Uses autoConnect and does not scan, waiting up to 12 s for the device at a remembered
     * address.
     */
    private void connectKnown(String address) {
        targetAddress = address;
        emitEvent("phase", "waiting_known");
        armTimeout("known", 12_000L);
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            gatt = device.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) fail("connect_failed");
        } catch (Throwable ignored) {
            fail("connect_denied");
        }
    }

    /**
     * Callbacks arrive off the main thread and are posted to the handler; comparing callbackGatt
     * with gatt drops events from a session already reset.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt callbackGatt, int statusCode, int newState) {
            handler.post(() -> {
                if (closed || callbackGatt != gatt) return;
                // Any non-success status or a disconnect is handled as a failure carrying that
                // status code.
                if (statusCode != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail("disconnected_" + statusCode);
                } else if (newState == BluetoothProfile.STATE_CONNECTED && !discovering) {
                    discovering = true;
                    emitEvent("phase", "verifying");
                    armTimeout("discovery", 15_000L);
                    try {
                        if (!gatt.discoverServices()) fail("discover_failed");
                    } catch (Throwable ignored) {
                        fail("discover_denied");
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt callbackGatt, int statusCode) {
            handler.post(() -> {
                // servicesHandled ignores duplicate discovery reports.
                if (closed || callbackGatt != gatt || servicesHandled) return;
                servicesHandled = true;
                if (statusCode != BluetoothGatt.GATT_SUCCESS) fail("discover_failed");
                else try {
                    discoverTable();
                } catch (Throwable ignored) {
                    fail("table_changed");
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt callbackGatt, BluetoothGattCharacteristic characteristic, int statusCode) {
            // The value is copied before posting, so the handler works on the bytes seen in this
            // callback.
            byte[] value = characteristic.getValue();
            byte[] copy = value == null ? null : value.clone();
            handler.post(() -> onReadResult(callbackGatt, characteristic, statusCode, copy));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt callbackGatt, BluetoothGattDescriptor descriptor, int statusCode) {
            byte[] value = descriptor.getValue();
            byte[] copy = value == null ? null : value.clone();
            handler.post(() -> onReadResult(callbackGatt, descriptor, statusCode, copy));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt callbackGatt, BluetoothGattCharacteristic characteristic, int statusCode) {
            handler.post(() -> {
                // Matters only after subscribing: a failed write, or a write report for any other
                // characteristic, is terminal. The cycle itself advances on the reply
                // notification, not here.
                if (!closed && callbackGatt == gatt && subscribed && (characteristic != writeCharacteristic || statusCode != BluetoothGatt.GATT_SUCCESS)) {
                    shutdown("write_failed");
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt callbackGatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            byte[] copy = value == null ? null : value.clone();
            handler.post(() -> onInputNotified(callbackGatt, characteristic, copy));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt callbackGatt, BluetoothGattDescriptor descriptor, int statusCode) {
            handler.post(() -> {
                if (closed || callbackGatt != gatt) return;
                // Only the first successful write of the notification descriptor counts; it starts
                // the challenge loop, and anything else ends the agent, because fail is terminal
                // once subscribed.
                if (descriptor == notifyDescriptor && statusCode == BluetoothGatt.GATT_SUCCESS && !subscribed) {
                    subscribed = true;
                    sendChallenge();
                } else fail("subscribe_failed");
            });
        }
    };

    /**
     * Requires exactly one service with UUID 0x1812, instance id 31, holding 14 characteristics.
     * Their instance ids, UUIDs, property masks and descriptor counts must match the arrays
     * position by position. For example, 18 equals PROPERTY_READ (2) plus PROPERTY_NOTIFY (16).
     */
    private void discoverTable() {
        BluetoothGattService table = null;
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getUuid().toString().equals(shortUuid(0x1812))) {
                if (table != null) {
                    fail("table_changed");
                    return;
                }
                table = service;
            }
        }
        // Expected characteristic layout: instance ids, UUIDs, properties and descriptor counts.
        int[] ids = {33, 35, 37, 39, 41, 44, 46, 50, 54, 57, 61, 65, 69, 73};
        int[] uuids = {0x2a4a, 0x2a4b, 0x2a4c, 0x2a4e, 0x2a22, 0x2a32, 0x2a33,
                0x2a4d, 0x2a4d, 0x2a4d, 0x2a4d, 0x2a4d, 0x2a4d, 0x2a4d};
        int[] properties = {2, 2, 4, 6, 18, 14, 18, 18, 14, 18, 18, 18, 18, 14};
        int[] descriptors = {0, 0, 0, 0, 1, 0, 2, 2, 1, 2, 2, 2, 2, 1};
        if (table == null || table.getInstanceId() != 31
                || table.getCharacteristics().size() != 14) {
            fail("table_changed");
            return;
        }
        List<BluetoothGattCharacteristic> all = table.getCharacteristics();
        for (int i = 0; i < all.size(); i++) {
            BluetoothGattCharacteristic characteristic = all.get(i);
            if (characteristic.getInstanceId() != ids[i]
                    || !characteristic.getUuid().toString().equals(shortUuid(uuids[i]))
                    || characteristic.getProperties() != properties[i]
                    || characteristic.getDescriptors().size() != descriptors[i]) {
                fail("table_changed");
                return;
            }
        }
        // Index 12 is the notifying input characteristic and index 13 the writable one; their
        // layout was just checked above.
        inputCharacteristic = all.get(12);
        writeCharacteristic = all.get(13);
        notifyDescriptor = inputCharacteristic.getDescriptors().get(0);
        // Queue positions 0 to 4 are fixed here and read back by verifyProtocol.
        readQueue.add(all.get(0));
        readQueue.add(all.get(1));
        readQueue.add(all.get(3));
        readQueue.add(inputCharacteristic.getDescriptors().get(1));
        readQueue.add(writeCharacteristic.getDescriptors().get(0));
        // The two identity characteristics are queued only if present and readable; otherwise they
        // stay null and deriveDeviceId gets null for them.
        BluetoothGattService info = gatt.getService(
                UUID.fromString(shortUuid(0x180a)));
        if (info != null) {
            infoCharacteristic = info.getCharacteristic(
                    UUID.fromString(shortUuid(0x2a25)));
            statusCharacteristic = info.getCharacteristic(
                    UUID.fromString(shortUuid(0x2a23)));
            if (infoCharacteristic != null
                    && (infoCharacteristic.getProperties()
                            & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                readQueue.add(infoCharacteristic);
            } else {
                infoCharacteristic = null;
            }
            if (statusCharacteristic != null
                    && (statusCharacteristic.getProperties()
                            & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                readQueue.add(statusCharacteristic);
            } else {
                statusCharacteristic = null;
            }
        }
        // Reads are chained one at a time: each result calls readNext again.
        readNext();
    }

    private void readNext() {
        if (closed) return;
        // An empty remainder means every queued read is done.
        if (readIndex == readQueue.size()) {
            verifyProtocol();
            return;
        }
        pendingRead = readQueue.get(readIndex);
        // Each read has 8 s; the generation bump in onReadResult cancels it.
        armTimeout("read", 8_000L);
        try {
            boolean accepted;
            if (pendingRead instanceof BluetoothGattCharacteristic) {
                accepted = gatt.readCharacteristic(
                        (BluetoothGattCharacteristic) pendingRead);
            } else {
                accepted = gatt.readDescriptor(
                        (BluetoothGattDescriptor) pendingRead);
            }
            if (!accepted) {
                // A rejected optional read is handled as a failed read (status -1), which stores
                // an empty value and moves on.
                if (pendingRead == infoCharacteristic
                        || pendingRead == statusCharacteristic) {
                    onReadResult(gatt, pendingRead, -1, null);
                } else {
                    fail("read_rejected");
                }
            }
        } catch (Throwable ignored) {
            fail("read_denied");
        }
    }

    /**
     * Accepts only the outstanding read. Required reads that fail, return null or exceed 4096
     * bytes end the attempt, while optional ones are stored as empty arrays.
     */
    private void onReadResult(BluetoothGatt callbackGatt, Object target, int statusCode, byte[] value) {
        if (closed || callbackGatt != gatt) return;
        if (target != pendingRead) {
            fail("read_unexpected");
            return;
        }
        // Identity reads are optional and fall back to an empty value.
        boolean optionalIdentity = target == infoCharacteristic
                || target == statusCharacteristic;
        if (statusCode != BluetoothGatt.GATT_SUCCESS || value == null
                || value.length > 4_096) {
            if (!optionalIdentity) {
                fail("read_failed");
                return;
            }
            value = new byte[0];
        }
        generation++;
        readValues.put(target, value);
        pendingRead = null;
        readIndex++;
        readNext();
    }

    /**
     * Compares the hex of the first five reads, and a SHA-256 digest of the second, with fixed
     * expected values.
     */
    private void verifyProtocol() {
        try {
            String version = DeviceConstants.toHex(readValues.get(readQueue.get(0)));
            String plugin = DeviceConstants.toHex(MessageDigest.getInstance("SHA-256")
                    .digest(readValues.get(readQueue.get(1))));
            String skin = DeviceConstants.toHex(readValues.get(readQueue.get(2)));
            String input = DeviceConstants.toHex(readValues.get(readQueue.get(3)));
            String output = DeviceConstants.toHex(readValues.get(readQueue.get(4)));
            if (!"01010002".equals(version)
                    || !"0b40332591188c173a434f27e621688f29b4d3b9f17020ab15539fbc7332a4d2".equals(plugin)
                    || !"01".equals(skin) || !"fb01".equals(input) || !"fb02".equals(output)) {
                fail("protocol_changed");
                return;
            }
            // The identity comes from the optional reads; it must then match the selector's target
            // before subscribing.
            identity = AddressFilter.deriveDeviceId(
                    readValues.get(infoCharacteristic),
                    readValues.get(statusCharacteristic));
            if (!selector.matchesDevice(targetAddress, identity)) {
                fail("identity_mismatch");
                return;
            }
            // Notifications are enabled locally first, then the descriptor write asks the device;
            // onDescriptorWrite continues the flow.
            if (!gatt.setCharacteristicNotification(inputCharacteristic, true)) {
                fail("subscribe_failed");
                return;
            }
            notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            armTimeout("subscribe", 8_000L);
            if (!gatt.writeDescriptor(notifyDescriptor)) fail("subscribe_failed");
        } catch (Throwable ignored) {
            fail("protocol_denied");
        }
    }

    /**
     * A fixed reply value completes a challenge cycle. It counts only while a cycle is in flight
     * and its write was accepted.
     */
    private void onInputNotified(BluetoothGatt callbackGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (closed || callbackGatt != gatt || characteristic != inputCharacteristic || !subscribed) return;
        String input = DeviceConstants.extractDeviceId(value);
        if (input.isEmpty()) return;
        if ("21f45eb71c3587ab".equals(input)) {
            if (!cycleInFlight || !writeAccepted) return;
            cycleInFlight = false;
            // Cancels the 3 s response timeout.
            generation++;
            if (!readySent) {
                readySent = true;
                emitReady();
            }
            // Cycles start about 1020 ms apart: a reply after 300 ms schedules the next challenge
            // in 720 ms, while one after 1500 ms schedules it at once.
            handler.postDelayed(this::sendChallenge,
                    Math.max(0L, 1_020L
                            - (SystemClock.elapsedRealtime() - cycleStartMillis)));
        } else if (readySent) {
            emitEvent("input", input);
        }
    }

    /**
     * A challenge already in flight means the timing broke, so this is terminal, as are a rejected
     * write and a response timeout, since subscribed is set.
     */
    private void sendChallenge() {
        if (closed || !subscribed) return;
        if (cycleInFlight) {
            shutdown("cycle_overlap");
            return;
        }
        cycleInFlight = true;
        writeAccepted = false;
        cycleStartMillis = SystemClock.elapsedRealtime();
        armTimeout("response", 3_000L);
        try {
            writeCharacteristic.setWriteType(
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            writeCharacteristic.setValue(DeviceConstants.decodeKeyBytes());
            writeAccepted = gatt.writeCharacteristic(writeCharacteristic);
            if (!writeAccepted) shutdown("write_failed");
        } catch (Throwable ignored) {
            shutdown("write_denied");
        }
    }

    // Each armed timeout only fires if no later step has bumped the generation.
    private void armTimeout(String step, long delay) {
        int token = ++generation;
        handler.postDelayed(() -> onStepTimeout(token, step), delay);
    }

    /**
     * Produces reasons such as "read_timeout" or "response_timeout".
     */
    private void onStepTimeout(int token, String step) {
        if (!closed && token == generation) fail(step + "_timeout");
    }

    /**
     * gatt is nulled before disconnect and close, so late callbacks from the old connection fail
     * the gatt comparison. Per-connection state is cleared, but readySent and scan state are kept.
     */
    private void resetSession() {
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            try {
                old.disconnect();
            } catch (Throwable ignored) {
            }
            try {
                old.close();
            } catch (Throwable ignored) {
            }
        }
        readQueue.clear();
        readValues.clear();
        pendingRead = null;
        readIndex = 0;
        inputCharacteristic = null;
        writeCharacteristic = null;
        notifyDescriptor = null;
        infoCharacteristic = null;
        statusCharacteristic = null;
        discovering = false;
        servicesHandled = false;
        subscribed = false;
        cycleInFlight = false;
        writeAccepted = false;
        identity = "";
    }

    /**
     * Reads byte by byte and casts each byte to char. It returns null on end of input, even after
     * a partial line; for a limit of 17, a newline after 17 characters is accepted, but an 18th
     * character throws.
     */
    private static String readLine(InputStream input, int limit) throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            int value = input.read();
            if (value == -1) return null;
            if (value == '\n') return line.toString();
            if (line.length() >= limit) throw new IOException("line limit");
            line.append((char) value);
        }
    }

    /**
     * Expands a 16-bit id into the Bluetooth base UUID in lowercase, matching UUID.toString(); for
     * example, 0x1812 gives "00001812-0000-1000-8000-00805f9b34fb".
     */
    private static String shortUuid(int value) {
        return String.format(Locale.ROOT, "0000%04x-0000-1000-8000-00805f9b34fb", value);
    }
}
