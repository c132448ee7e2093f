// Stand-in for a Sidande 流光 190 lamp, through Robolectric's Bluetooth shadows: it advertises its name as a scan result, serves service A002 (write C304, notify C305 with its CCCD) on the app's GATT link, keeps the set-state frames the app writes (EffectCatalog's layout: header, command, fields, checksum).
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class SidandeLampStandIn {
    private final BluetoothDevice device;
    private final String name;
    private final List<byte[]> received = new ArrayList<>();

    /** A lamp with this address that advertises this name (the real ones say "SIS..."). */
    public SidandeLampStandIn(String mac, String name) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        this.name = name;
        Shadows.shadowOf(device).setName(name);
    }

    public BluetoothDevice device() { return device; }

    /** Delivers one advertisement (a complete-name field) to every scan the app runs or starts. */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -48,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Kept for scans started later; scans already running get it now.
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The GATT link the app opened last, or null. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = Shadows.shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Serves A002 on the app's link and reports the link as connected. */
    public boolean acceptConnection() {
        BluetoothGatt gatt = gatt();
        if (gatt == null) return false;
        BluetoothGattService service = new BluetoothGattService(EffectCatalog.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(EffectCatalog.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                if (value != null) onWrite(value.clone());
                return set;
            }
        };
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(EffectCatalog.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(EffectCatalog.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        Shadows.shadowOf(gatt).addDiscoverableService(service);
        Shadows.shadowOf(gatt).allowCharacteristicNotification(notify);
        Shadows.shadowOf(gatt).notifyConnection(device.getAddress());
        return true;
    }

    /** Every set-state frame the app wrote to C304, oldest first. */
    public List<byte[]> received() { return received; }

    /** The lamp's state as the last frame set it: {mode, brightness, temperature, hue, saturation, effect}, or null. */
    public int[] state() {
        if (received.isEmpty()) return null;
        byte[] f = received.get(received.size() - 1);
        return new int[]{f[2] & 0xFF, f[3] & 0xFF, ((f[4] & 0xFF) << 8) | (f[5] & 0xFF),
                ((f[6] & 0xFF) << 8) | (f[7] & 0xFF), f[8] & 0xFF, f[9] & 0xFF};
    }

    /** Only a whole set-state frame with a right checksum is applied. */
    private void onWrite(byte[] frame) {
        if (frame.length != EffectCatalog.FRAME_LENGTH || (frame[0] & 0xFF) != EffectCatalog.FRAME_HEADER
                || frame[1] != EffectCatalog.CMD_SET_STATE) return;
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i] & 0xFF;
        if ((byte) sum == frame[frame.length - 1]) received.add(frame);
    }

    public void disconnect() {
        BluetoothGatt gatt = gatt();
        if (gatt != null) Shadows.shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
