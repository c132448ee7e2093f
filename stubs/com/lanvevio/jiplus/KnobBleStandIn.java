// Stand-in for a BLE knob or button, through Robolectric's Bluetooth shadows: it advertises key frames as scan results, and once the app has a GATT link it serves the knob and battery services and notifies key frames and its battery level.
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

public final class KnobBleStandIn {
    public static final UUID KNOB_SERVICE = UUID.fromString("00001820-0000-1000-8000-00805f9b34fb");
    public static final UUID KEY_NOTIFY = UUID.fromString("00002a60-0000-1000-8000-00805f9b34fb");
    public static final UUID KEY_WRITE = UUID.fromString("00002a70-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final String name;
    private int battery;
    private int sequence;
    private BluetoothGattCharacteristic keyNotify;
    private BluetoothGattCharacteristic batteryLevel;

    /** A knob with this address and advertised name, at the given battery level (0..100). */
    public KnobBleStandIn(String mac, String name, int battery) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        this.name = name;
        this.battery = battery;
        Shadows.shadowOf(device).setName(name);
    }

    public BluetoothDevice device() { return device; }

    // ---- advertising ----

    /**
     * The advertisement the knob sends for one key: a manufacturer field, then a complete-name
     * field. The manufacturer payload is rawType (a running frame number), the key code and five extras, the
     * last one the rotation step. ModelCodeChecker.parseAdvertisement reads it.
     */
    public byte[] advertisement(int keyCode, int step) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int rawType = (++sequence) & 0x7F;
        byte[] manufacturer = {(byte) 0xFF, (byte) rawType, (byte) keyCode, 1, 0, 0, 0, (byte) Math.max(1, step)};
        out.write(manufacturer.length);
        out.write(manufacturer, 0, manufacturer.length);
        byte[] nameBytes = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** Delivers one advertised key frame to every scan the app is running. */
    public void advertise(int keyCode, int step, int rssi) {
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(keyCode, step));
        ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    /** Positive steps turn clockwise, negative ones counter-clockwise. */
    public void rotate(int steps) {
        advertise(steps >= 0 ? ModelCodeChecker.KEY_ROTATE_CW : ModelCodeChecker.KEY_ROTATE_CCW, Math.abs(steps), -50);
    }

    public void click() {
        advertise(ModelCodeChecker.KEY_SINGLE_CLICK, 1, -50);
    }

    public void longPress() {
        advertise(ModelCodeChecker.KEY_LONG_PRESS_DOWN, 1, -50);
        advertise(ModelCodeChecker.KEY_LONG_PRESS_UP, 1, -50);
    }

    // ---- GATT ----

    /** The GATT link the app opened to this knob last, or null while it has none. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = Shadows.shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /**
     * Serves the knob service (key notify 2A60 with its CCCD, write 2A70) and the battery service
     * on the app's link and reports the link as connected.
     */
    public BluetoothGatt acceptConnection() {
        BluetoothGatt gatt = gatt();
        if (gatt == null) return null;
        BluetoothGattService knob = new BluetoothGattService(KNOB_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        keyNotify = new BluetoothGattCharacteristic(KEY_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        keyNotify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        knob.addCharacteristic(keyNotify);
        knob.addCharacteristic(new BluetoothGattCharacteristic(KEY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryLevel = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        batteryLevel.setValue(new byte[]{(byte) battery});
        batteryService.addCharacteristic(batteryLevel);
        Shadows.shadowOf(gatt).addDiscoverableService(knob);
        Shadows.shadowOf(gatt).addDiscoverableService(batteryService);
        Shadows.shadowOf(gatt).allowCharacteristicNotification(keyNotify);
        Shadows.shadowOf(gatt).allowCharacteristicNotification(batteryLevel);
        Shadows.shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    /** Notifies one key frame on 2A60: the key code, then the step. */
    public void notifyKey(int keyCode, int step) {
        BluetoothGatt gatt = gatt();
        if (gatt == null || keyNotify == null) return;
        keyNotify.setValue(new byte[]{(byte) keyCode, (byte) Math.max(1, step)});
        callback(gatt).onCharacteristicChanged(gatt, keyNotify);
    }

    /** Sets the battery level and notifies it on 2A19 as a single byte. */
    public void notifyBattery(int level) {
        battery = level;
        BluetoothGatt gatt = gatt();
        if (gatt == null || batteryLevel == null) return;
        batteryLevel.setValue(new byte[]{(byte) level});
        callback(gatt).onCharacteristicChanged(gatt, batteryLevel);
    }

    /** The last bytes the app wrote to the knob (2A70). */
    public byte[] lastWritten() {
        BluetoothGatt gatt = gatt();
        return gatt == null ? null : Shadows.shadowOf(gatt).getLatestWrittenBytes();
    }

    public void disconnect() {
        BluetoothGatt gatt = gatt();
        if (gatt != null) Shadows.shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return Shadows.shadowOf(gatt).getGattCallback();
    }

    static boolean isConnectedState(int state) {
        return state == BluetoothProfile.STATE_CONNECTED;
    }
}
