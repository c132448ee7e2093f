// Stand-in for a BLE knob or button, through Robolectric's Bluetooth shadows: it advertises key frames (a knob's, or a Mi button's sealed with its bind key) as scan results, and once the app has a GATT link it serves the knob and battery services and notifies key frames and its battery level.
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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

    /**
     * A knob with this address and advertised name, at the given battery level (0..100). The app's
     * scan passes the names ModelCodeChecker knows (ZEEKR_knob, LYNK_knob, LKbutton, ...), a bound
     * device's address and Mi (FE95) frames.
     */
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
     * first one the battery level, the last one the rotation step. ModelCodeChecker.parseAdvertisement reads it.
     */
    public byte[] advertisement(int keyCode, int step) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int rawType = (++sequence) & 0x7F;
        byte[] manufacturer = {(byte) 0xFF, (byte) rawType, (byte) keyCode, (byte) battery, 0, 0, 0, (byte) Math.max(1, step)};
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
        deliver(advertisement(keyCode, step), rssi);
    }

    /**
     * Hands the advertisement to each running scan whose filters pass it (no or an empty filter list passes all), and leaves it with
     * Robolectric, which hands it to scans started later.
     */
    private void deliver(byte[] bytes, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() != null && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        scanner.addScanResult(result);
    }

    /**
     * A Mi BLE button (btsw1, product id 14523) press as DeviceNameFormatter reads it: service data
     * FE95 with frame control 0x58 (object, MAC, encrypted), the product id, a frame counter, the
     * address in reverse order, the key object 0x4A0C + press (0 click, 1 double, 2 long) sealed
     * with the 16-byte bind key (AES-CCM, 4-byte tag), a 3-byte extended counter and the tag.
     */
    private byte[] miButtonAdvertisement(byte[] key, int press) throws Exception {
        byte[] data = new byte[21];
        data[0] = 0x58;
        data[2] = (byte) 0xBB;
        data[3] = 0x38;
        data[4] = (byte) ++sequence;
        String[] mac = device.getAddress().split(":");
        for (int i = 0; i < 6; i++) data[5 + i] = (byte) Integer.parseInt(mac[5 - i], 16);
        byte[] nonce = new byte[12];
        System.arraycopy(data, 5, nonce, 0, 6);
        System.arraycopy(data, 2, nonce, 6, 3);
        byte[] plain = {(byte) (0x0C + press), 0x4A, 0};
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] counter = new byte[16];
        counter[0] = 2;
        System.arraycopy(nonce, 0, counter, 1, 12);
        byte[] s0 = aes.doFinal(counter);
        counter[15] = 1;
        byte[] s1 = aes.doFinal(counter);
        byte[] mac0 = new byte[16];
        mac0[0] = 0x4A;
        System.arraycopy(nonce, 0, mac0, 1, 12);
        mac0[15] = (byte) plain.length;
        byte[] x = aes.doFinal(mac0);
        for (byte[] block : new byte[][]{{0, 1, 0x11}, plain}) {
            byte[] next = new byte[16];
            for (int i = 0; i < 16; i++) next[i] = (byte) (x[i] ^ (i < block.length ? block[i] : 0));
            x = aes.doFinal(next);
        }
        for (int i = 0; i < 3; i++) data[11 + i] = (byte) (plain[i] ^ s1[i]);
        for (int i = 0; i < 4; i++) data[17 + i] = (byte) (x[i] ^ s0[i]);
        byte[] ad = new byte[4 + data.length];
        ad[0] = (byte) (3 + data.length);
        ad[1] = 0x16;
        ad[2] = (byte) 0x95;
        ad[3] = (byte) 0xFE;
        System.arraycopy(data, 0, ad, 4, data.length);
        return ad;
    }

    /** Advertises one Mi button press sealed with this bind key. */
    public void pressMiButton(byte[] key, int press) throws Exception {
        deliver(miButtonAdvertisement(key, press), -50);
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
