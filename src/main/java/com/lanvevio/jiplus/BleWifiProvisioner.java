/*
 * Scans for Bluetooth LE robots whose advertised names carry fixed prefixes, then sends Wi-Fi
 * credentials to a chosen one over GATT and reports back the serial number and IP it replies with.
 * Each Bluetooth callback is re-posted to the shared Handler and checked against sessionId, so
 * work queued by a superseded scan or connection is dropped. startScan and connect each begin with
 * reset, which bumps that id, stops scanning and closes any GATT link. Provisioning steps through
 * ProvisionState: connect, discover the service, request a larger MTU, enable notifications, write
 * the JSON in chunks, then wait for a JSON reply.
 */
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class BleWifiProvisioner {
    /**
     * Failures arrive as an empty list plus a message. A finished scan passes an empty error
     * string when at least one robot was found.
     */
    interface DeviceListCallback { void onScanFinished(List<BleDevice> devices, String error); }
    /**
     * Success passes sn and ip with an empty error string. Failure passes empty sn and ip plus a
     * message.
     */
    interface ProvisionCallback { void onResult(String sn, String ip, String error); }

    /**
     * Holds one scan hit. rssi is the signal strength that finishScan sorts on.
     */
    static final class BleDevice {
        final BluetoothDevice device;
        final String name;
        int rssi;

        BleDevice(BluetoothDevice device, String name, int rssi) {
            this.device = device;
            this.name = name;
            this.rssi = rssi;
        }

        /**
         * Any name not starting with "GEELY" is labelled ZEEKR. Since collect keeps only
         * ZEEKR_ROBOT and GEELY_ROBOT names, "GEELY_ROBOT_7" gives GEELY and everything else gives
         * ZEEKR.
         */
        String brand() { return name.startsWith("GEELY") ? "GEELY" : "ZEEKR"; }
    }

    /**
     * The provisioning service and its two characteristics: credentials are written to WRITE, and
     * the reply is read or notified on NOTIFY.
     */
    private static final UUID SERVICE = UUID.fromString("0000FFD0-0000-1000-8000-00805F9B34F0");
    private static final UUID WRITE = UUID.fromString("0000FFD1-0000-1000-8000-00805F9B34F0");
    private static final UUID NOTIFY = UUID.fromString("0000FFD2-0000-1000-8000-00805F9B34F0");
    /**
     * 2902 is the standard Client Characteristic Configuration descriptor. CCCD_2 is tried only
     * when that one is absent.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_2 = UUID.fromString("00002903-0000-1000-8000-00805f9b34fb");

    /**
     * Each GATT callback acts only in the state it expects, so late, repeated or out-of-order
     * callbacks are ignored.
     */
    private enum ProvisionState { IDLE, CONNECTING, DISCOVERING, MTU, SUBSCRIBING, WRITING, WAITING_RESULT }

    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Non-null only between connect and the next reset. The two characteristics below are filled
     * in by service discovery.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private ScanCallback scanCallback;
    private ProvisionCallback callback;
    private ProvisionState state = ProvisionState.IDLE;
    /**
     * Incremented by connect, startScan and reset. Posted tasks compare their captured token with
     * it and do nothing once it has moved on.
     */
    private long sessionId;
    private byte[] pendingData;
    private int sentOffset;
    /**
     * 20 bytes fits the default 23-byte ATT MTU minus its 3-byte header. It is raised only after a
     * successful MTU exchange.
     */
    private int chunkSize = 20;
    /**
     * Collects notification fragments until they parse as one JSON object.
     */
    private final ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    /**
     * Shared by scanning and provisioning. stopScan cancels it, and reset calls stopScan, so
     * ending either flow cancels the pending timeout.
     */
    private Runnable timeoutTask;

    BleWifiProvisioner(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager leaves the adapter null, which startScan reports the same way as
        // Bluetooth being off.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    void startScan(String targetMac, DeviceListCallback callback) {
        reset();
        // Captured by every callback of this scan, so results arriving after another startScan,
        // connect or reset are discarded.
        long token = ++sessionId;
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null || !adapter.isEnabled()) {
            callback.onScanFinished(Collections.emptyList(), "请先打开车机蓝牙");
            return;
        }
        // Keyed by MAC address, so repeated advertisements from one robot replace its entry with
        // the latest name and RSSI. Insertion order is kept until the final sort.
        Map<String, BleDevice> devices = new LinkedHashMap<>();
        scanCallback = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                // Hands the result to the handler thread so collect runs in the same thread as
                // reset and finishScan.
                handler.post(() -> collect(token, result, targetMac, devices));
            }

            @Override public void onScanFailed(int errorCode) {
                handler.post(() -> {
                    if (token == sessionId) { stopScan(); callback.onScanFinished(Collections.emptyList(), "蓝牙查找暂不可用，请稍后重试"); }
                });
            }
        };
        try {
            // No scan filters are passed, so every advertisement reaches collect, which does the
            // filtering.
            adapter.getBluetoothLeScanner().startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            timeoutTask = () -> finishScan(token, devices, callback);
            // Results are delivered once, 8 seconds after the start, unless a scan failure or
            // reset ends the session first.
            handler.postDelayed(timeoutTask, 8000);
        } catch (Exception e) {
            stopScan();
            callback.onScanFinished(Collections.emptyList(), "请允许吉+使用附近设备和位置信息后重试");
        }
    }

    private void collect(long token, ScanResult result, String targetMac, Map<String, BleDevice> devices) {
        if (token != sessionId) return;
        // Uses the name in the advertisement, or else the name the system has cached for the
        // device. An empty targetMac accepts any robot; otherwise the address must match, ignoring
        // case. A SecurityException from reading name or address just skips this result.
        try {
            BluetoothDevice device = result.getDevice();
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            if (name == null) name = device.getName();
            if (name == null || !(name.startsWith("ZEEKR_ROBOT") || name.startsWith("GEELY_ROBOT"))) return;
            if (!targetMac.isEmpty() && !targetMac.equalsIgnoreCase(device.getAddress())) return;
            devices.put(device.getAddress(), new BleDevice(device, name, result.getRssi()));
        } catch (SecurityException ignored) {}
    }

    /**
     * Sorts strongest signal first: an RSSI of -50 comes before -70.
     */
    private void finishScan(long token, Map<String, BleDevice> devices, DeviceListCallback callback) {
        if (token != sessionId) return;
        stopScan();
        List<BleDevice> found = new ArrayList<>(devices.values());
        found.sort((a, b) -> Integer.compare(b.rssi, a.rssi));
        callback.onScanFinished(found, found.isEmpty() ? "未找到 EVA，请确认机器人已通电并处于配对状态" : "");
    }

    /**
     * Order of the flow: reset, then a fresh token, then the credentials JSON, then connectGatt.
     * Every callback re-enters on the handler and advances state one step.
     */
    void connect(BleDevice selected, String ssid, String password, ProvisionCallback callback) {
        reset();
        long token = ++sessionId;
        this.callback = callback;
        sentOffset = 0;
        chunkSize = 20;
        responseBuffer.reset();
        state = ProvisionState.CONNECTING;
        // The payload is built once as UTF-8 JSON bytes. writeNextChunk slices it using
        // sentOffset.
        pendingData = EvaProtocol.jsonOf("ssid", ssid, "pwd", password, "band_type", "AUTO").toString().getBytes(StandardCharsets.UTF_8);
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                handler.post(() -> guard(token, () -> {
                    // A non-success status fails the session whatever newState is. A disconnect at
                    // any stage also fails it, and a connect counts only in CONNECTING.
                    if (status != BluetoothGatt.GATT_SUCCESS) finishWithError("蓝牙连接失败，请重试");
                    else if (newState == BluetoothProfile.STATE_CONNECTED && state == ProvisionState.CONNECTING) {
                        state = ProvisionState.DISCOVERING; if (!gatt.discoverServices()) finishWithError("无法读取 EVA 服务");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) finishWithError("EVA 蓝牙连接已断开");
                }));
            }

            @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                handler.post(() -> guard(token, () -> {
                    if (state != ProvisionState.DISCOVERING) return;
                    BluetoothGattService service = gatt.getService(SERVICE);
                    if (status != BluetoothGatt.GATT_SUCCESS || service == null) { finishWithError("此设备未提供 EVA 配网服务"); return; }
                    writeCharacteristic = service.getCharacteristic(WRITE);
                    notifyCharacteristic = service.getCharacteristic(NOTIFY);
                    if (writeCharacteristic == null || notifyCharacteristic == null) { finishWithError("EVA 配网服务不完整"); return; }
                    state = ProvisionState.MTU;
                    // Asks for a 247-byte MTU. If the request cannot even be sent, subscribing
                    // starts at once with 20-byte chunks.
                    if (!gatt.requestMtu(247)) subscribeNotifications();
                }));
            }

            @Override public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                handler.post(() -> guard(token, () -> {
                    if (state != ProvisionState.MTU) return;
                    // The payload per write is the MTU minus 3, kept within 20 to 244. For
                    // example, MTU 247 gives 244, MTU 185 gives 182, and MTU 23 gives 20. A failed
                    // exchange keeps 20 and still goes on to subscribe.
                    if (status == BluetoothGatt.GATT_SUCCESS) chunkSize = Math.max(20, Math.min(244, mtu - 3));
                    subscribeNotifications();
                }));
            }

            @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                handler.post(() -> guard(token, () -> {
                    // Only the notify characteristic's descriptor write, acknowledged during
                    // SUBSCRIBING, moves the flow on to writing.
                    if (state != ProvisionState.SUBSCRIBING
                            || descriptor.getCharacteristic() != notifyCharacteristic) return;
                    if (status != BluetoothGatt.GATT_SUCCESS) finishWithError("无法接收 EVA 配网结果");
                    else { state = ProvisionState.WRITING; writeNextChunk(); }
                }));
            }

            @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                handler.post(() -> guard(token, () -> {
                    // Each acknowledged write triggers the next chunk, so only one write is in
                    // flight at a time.
                    if (state != ProvisionState.WRITING || characteristic != writeCharacteristic) return;
                    if (status != BluetoothGatt.GATT_SUCCESS) finishWithError("配网信息发送失败");
                    else writeNextChunk();
                }));
            }

            @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // The bytes are cloned before posting so the queued task holds its own array.
                byte[] value = characteristic.getValue();
                if (value != null) {
                    byte[] copy = value.clone();
                    handler.post(() -> guard(token, () -> onResponseBytes(copy)));
                }
            }

            @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // A successful read goes through the same path as a notification, so the read
                // issued after the last chunk feeds the same response buffer.
                if (status == BluetoothGatt.GATT_SUCCESS) onCharacteristicChanged(gatt, characteristic);
            }
        };
        try {
            // A 40-second timeout covers the whole flow from connect to reply. If connectGatt
            // throws, for example over a missing permission, the session ends with a permission
            // message instead.
            gatt = selected.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            timeoutTask = () -> guard(token, () -> finishWithError("EVA 配网超时，请确认机器人仍在配对状态"));
            handler.postDelayed(timeoutTask, 40000);
        } catch (Exception e) { finishWithError("请允许吉+连接附近设备后重试"); }
    }

    /** Runs the action only while the session that scheduled it is still current. */
    private void guard(long token, Runnable action) { if (token == sessionId) action.run(); }

    private void subscribeNotifications() {
        // Runs either from onMtuChanged or straight from discovery when the MTU request is
        // refused. The state check makes any second call a no-op.
        if (state != ProvisionState.MTU) return;
        state = ProvisionState.SUBSCRIBING;
        try {
            if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) { finishWithError("无法接收 EVA 通知"); return; }
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCCD);
            if (descriptor == null) descriptor = notifyCharacteristic.getDescriptor(CCCD_2);
            // With neither descriptor present there is no onDescriptorWrite to wait for, so
            // writing starts immediately.
            if (descriptor == null) { state = ProvisionState.WRITING; writeNextChunk(); return; }
            // Enables notifications when the characteristic supports them, otherwise indications.
            descriptor.setValue((notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) finishWithError("EVA 蓝牙数据通道未就绪，请重试");
        } catch (Exception e) { finishWithError("EVA 蓝牙连接不可用"); }
    }

    private void writeNextChunk() {
        try {
            if (state != ProvisionState.WRITING || pendingData == null) return;
            // Once every byte has been acknowledged, the flow waits for the result and also reads
            // the notify characteristic directly.
            if (sentOffset >= pendingData.length) { state = ProvisionState.WAITING_RESULT; gatt.readCharacteristic(notifyCharacteristic); return; }
            // length is the end index of the slice. With 100 bytes and chunkSize 20, the slices
            // are 0–20, 20–40 and so on up to 80–100, then the next call finds sentOffset 100 and
            // stops writing.
            int length = Math.min(pendingData.length, sentOffset + chunkSize);
            writeCharacteristic.setValue(Arrays.copyOfRange(pendingData, sentOffset, length));
            sentOffset = length;
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (!gatt.writeCharacteristic(writeCharacteristic)) finishWithError("EVA 配网发送失败");
        } catch (Exception e) { finishWithError("EVA 配网发送失败"); }
    }

    private void onResponseBytes(byte[] data) {
        // Caps the reply at 8192 bytes so a stream that never forms valid JSON cannot grow without
        // limit.
        if (responseBuffer.size() + data.length > 8192) { finishWithError("EVA 配网响应无效"); return; }
        responseBuffer.write(data, 0, data.length);
        try {
            // The whole buffer is re-parsed after each fragment. A JSONException means the reply
            // is still incomplete, so the method waits for more bytes.
            JSONObject json = new JSONObject(responseBuffer.toString("UTF-8").trim());
            // Valid JSON without a "result" key leaves the buffer as it is and keeps waiting.
            if (!json.has("result")) return;
            // A non-zero result takes the success path. It still requires a non-empty sn of at
            // most 128 characters and an ip that EvaProtocol.isPrivateAddress accepts; a zero
            // result reports failure.
            if (json.optInt("result") != 0) {
                String sn = json.optString("sn"), ip = json.optString("ip");
                if (sn.isEmpty() || sn.length() > 128 || !EvaProtocol.isPrivateAddress(ip)) { finishWithError("EVA 网络信息不完整"); return; }
                // The callback is detached before reset, which clears the field, and it is invoked
                // after the GATT link is closed.
                ProvisionCallback cb = callback; callback = null; reset();
                if (cb != null) cb.onResult(sn, ip, "");
            } else finishWithError("EVA 未能加入车机网络，请重试");
        } catch (JSONException ignored) {} catch (Exception e) { finishWithError("EVA 配网响应无效"); }
    }

    /**
     * Reports at most once per session, because the callback is cleared first. After a scan or an
     * earlier report, the callback is null and this only resets.
     */
    private void finishWithError(String message) {
        ProvisionCallback cb = callback; callback = null; reset();
        if (cb != null) cb.onResult("", "", message);
    }

    private void stopScan() {
        // Also cancels the shared timeout, so calling it through reset stops a pending
        // provisioning timeout as well.
        if (timeoutTask != null) { handler.removeCallbacks(timeoutTask); timeoutTask = null; }
        ScanCallback callback = scanCallback; scanCallback = null;
        if (callback != null && bluetoothAdapter != null) {
            try { bluetoothAdapter.getBluetoothLeScanner().stopScan(callback); } catch (Exception ignored) {}
        }
    }

    void reset() {
        // Invalidates every task already posted with the old token before the GATT link is torn
        // down.
        sessionId++;
        state = ProvisionState.IDLE;
        stopScan();
        callback = null;
        pendingData = null;
        responseBuffer.reset();
        BluetoothGatt currentGatt = gatt;
        gatt = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        if (currentGatt != null) {
            // Disconnects and then closes. Failures are ignored, so a broken link still ends up
            // released and null.
            try { currentGatt.disconnect(); currentGatt.close(); } catch (Exception ignored) {}
        }
    }
}
