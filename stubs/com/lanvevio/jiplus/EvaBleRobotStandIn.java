// Stand-in for the EVA robot's BLE provisioning side, on Robolectric's Bluetooth shadows: it offers the FFD0 service, collects the Wi-Fi credentials written to it and answers with the robot's SN and the address it got.
package com.lanvevio.jiplus;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class EvaBleRobotStandIn {
    private final String sn;
    private final String address;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private BluetoothGattCharacteristic write;
    private BluetoothGattCharacteristic notify;
    JSONObject credentials;

    /** A robot that reports sn and, once it has joined the network it was given, address. */
    EvaBleRobotStandIn(String sn, String address) {
        this.sn = sn;
        this.address = address;
    }

    /** Offers the provisioning service on this connection and listens to what the app writes. */
    void attach(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(EvaProtocol.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write = new BluetoothGattCharacteristic(UUID.fromString(EvaProtocol.WRITE_CHAR_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(UUID.fromString(EvaProtocol.NOTIFY_CHAR_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c.getUuid().equals(write.getUuid())) received(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
    }

    /** Collects the written chunks; a complete JSON body sets the reply the app reads back. */
    private void received(byte[] chunk) {
        written.write(chunk, 0, chunk.length);
        try {
            credentials = new JSONObject(written.toString("UTF-8"));
        } catch (Exception partial) {
            return;
        }
        boolean joined = !credentials.optString("ssid").isEmpty() && credentials.optString("pwd").length() >= 8;
        String reply = joined
                ? "{\"result\":1,\"sn\":\"" + sn + "\",\"ip\":\"" + address + "\"}"
                : "{\"result\":0}";
        notify.setValue(reply.getBytes(StandardCharsets.UTF_8));
    }
}
