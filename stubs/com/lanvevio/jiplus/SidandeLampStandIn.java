// Stand-in for a Sidande 流光 190 lamp, through Robolectric's Bluetooth shadows: it advertises its name as a scan result, serves service A002 (write C304, notify C305 with its CCCD) on the app's GATT link, keeps the state frames the app writes and answers each with a state report on C305.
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
import android.os.Handler;
import android.os.Looper;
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
    private BluetoothGattCharacteristic notify;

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
        notify = new BluetoothGattCharacteristic(EffectCatalog.NOTIFY_UUID,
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
        int[] d = EffectCatalog.decode(received.get(received.size() - 1));
        return d == null ? null : new int[]{d[1], d[2], d[3], d[4], d[5], d[6]};
    }

    /** A valid set-state frame is applied and echoed as a state report (0x81) on C305. */
    private void onWrite(byte[] frame) {
        int[] d = EffectCatalog.decode(frame);
        if (d == null || d[0] != EffectCatalog.CMD_SET_STATE) return;
        received.add(frame);
        byte[] report = frame.clone();
        report[1] = (byte) EffectCatalog.CMD_STATE_REPORT;
        int sum = 0;
        for (int i = 0; i < report.length - 1; i++) sum += report[i] & 0xFF;
        report[report.length - 1] = (byte) sum;
        new Handler(Looper.getMainLooper()).post(() -> {
            BluetoothGatt gatt = gatt();
            if (gatt == null || notify == null) return;
            notify.setValue(report);
            Shadows.shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        });
    }

    public void disconnect() {
        BluetoothGatt gatt = gatt();
        if (gatt != null) Shadows.shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
