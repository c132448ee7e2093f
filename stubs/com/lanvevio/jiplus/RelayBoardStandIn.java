// Stand-in for the 吉联 relay board (a BLE central), through Robolectric's Bluetooth shadows: its two shadows register the app's GATT service, advertise it and deliver its notifications; the board connects, subscribes, reassembles the config fragments (0xA3), answers with a session PING in 0xA1 chunks and writes its version (E3) and health (E4) frames.
package com.lanvevio.jiplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class RelayBoardStandIn {
    static final UUID SERVICE = UUID.fromString("d973f2e0-b19e-4d42-9e92-731ee52a7902");
    static final UUID INPUT = UUID.fromString("d973f2e1-b19e-4d42-9e92-731ee52a7902");
    static final UUID DOWNLINK = UUID.fromString("d973f2e2-b19e-4d42-9e92-731ee52a7902");
    static final UUID VERSION = UUID.fromString("d973f2e3-b19e-4d42-9e92-731ee52a7902");
    static final UUID HEALTH = UUID.fromString("d973f2e4-b19e-4d42-9e92-731ee52a7902");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The app's GATT server: the service it registers and every notification it sends. */
    @Implements(BluetoothGattServer.class)
    public static class ShadowRelayGattServer extends ShadowBluetoothGattServer {
        static ShadowRelayGattServer last;
        final List<BluetoothGattService> added = new ArrayList<>();
        final List<byte[]> notified = new ArrayList<>();
        BluetoothDevice notifiedTo;

        @Implementation
        protected boolean addService(BluetoothGattService service) {
            last = this;
            added.add(service);
            post(() -> getGattServerCallback().onServiceAdded(0, service));
            return true;
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, boolean confirm) {
            notified.add(characteristic.getValue().clone());
            notifiedTo = device;
            post(() -> getGattServerCallback().onNotificationSent(device, 0));
            return true;
        }
    }

    /** The app's advertiser: keeps what it advertises and reports the start as successful. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class ShadowRelayAdvertiser extends ShadowBluetoothLeAdvertiser {
        static AdvertiseData advertised;
        static AdvertiseData scanResponse;

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data,
                AdvertiseData response, AdvertiseCallback callback) {
            advertised = data;
            scanResponse = response;
            post(() -> callback.onStartSuccess(settings));
        }
    }

    private final BluetoothDevice device;
    private long sessionId;
    private long revision;
    private long counter;
    private int messageId;
    private int seenNotifications;
    private final ByteArrayOutputStream config = new ByteArrayOutputStream();
    private byte[] lastConfig;
    private final List<byte[]> acks = new ArrayList<>();

    public RelayBoardStandIn(String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    public static AdvertiseData advertisedData() { return ShadowRelayAdvertiser.advertised; }

    /** The service the app registered, or null. */
    public static BluetoothGattService service() {
        ShadowRelayGattServer server = ShadowRelayGattServer.last;
        return server == null || server.added.isEmpty() ? null : server.added.get(server.added.size() - 1);
    }

    private static BluetoothGattServerCallback callback() {
        return ShadowRelayGattServer.last.getGattServerCallback();
    }

    /** Connects and enables notifications on the downlink (E2) with the exact CCCD value. */
    public void connectAndSubscribe() {
        callback().onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED);
        callback().onMtuChanged(device, 185);
        BluetoothGattDescriptor cccd = service().getCharacteristic(DOWNLINK).getDescriptor(CCCD);
        callback().onDescriptorWriteRequest(device, 1, cccd, false, false, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Reads the notifications sent since the last call: 0xA3 fragments are joined into the config
     * (0x02, session, revision, ...), and 0xA2 acknowledgements are kept.
     */
    public void readDownlink() {
        List<byte[]> notified = ShadowRelayGattServer.last.notified;
        for (; seenNotifications < notified.size(); seenNotifications++) {
            byte[] value = notified.get(seenNotifications);
            int kind = value[0] & 0xFF;
            if (kind == 0xA2) {
                acks.add(value);
            } else if (kind == 0xA3) {
                if (value[2] == 0) config.reset();
                config.write(value, 4, value.length - 4);
                if (value[3] == 1) {
                    lastConfig = config.toByteArray();
                    if (lastConfig.length >= 9 && lastConfig[0] == 2) {
                        sessionId = RelayProtocol.readUint32(lastConfig, 1);
                        revision = RelayProtocol.readUint32(lastConfig, 5);
                    }
                }
            }
        }
    }

    public byte[] lastConfig() { return lastConfig; }

    public long sessionId() { return sessionId; }

    public long revision() { return revision; }

    public List<byte[]> acks() { return acks; }

    /** Sends the session PING (type 4) for the config it read, which makes the link READY. */
    public void ping() {
        readDownlink();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(RelayProtocol.TYPE_FOURTH);
        RelayProtocol.writeUint32(frame, sessionId);
        RelayProtocol.writeUint32(frame, revision);
        RelayProtocol.writeUint32(frame, ++counter);
        sendFrame(frame.toByteArray());
    }

    /** Sends a type-3 frame: the address of a device and its 0/1 state. */
    public void reportDevice(String mac, boolean on) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(RelayProtocol.TYPE_THIRD);
        RelayProtocol.writeUint32(frame, sessionId);
        RelayProtocol.writeUint32(frame, revision);
        RelayProtocol.writeUint32(frame, ++counter);
        byte[] address = RelayProtocol.parseMac(mac);
        frame.write(address, 0, 6);
        frame.write(on ? 1 : 0);
        sendFrame(frame.toByteArray());
    }

    /** One frame as 0xA1 chunks (marker, message id, sequence, last flag) of at most 16 bytes. */
    private void sendFrame(byte[] frame) {
        BluetoothGattCharacteristic input = service().getCharacteristic(INPUT);
        int id = (++messageId) & 0xFF;
        int offset = 0;
        int sequence = 0;
        while (offset < frame.length) {
            int size = Math.min(16, frame.length - offset);
            byte[] chunk = new byte[4 + size];
            chunk[0] = (byte) 0xA1;
            chunk[1] = (byte) id;
            chunk[2] = (byte) sequence++;
            chunk[3] = (byte) (offset + size == frame.length ? 1 : 0);
            System.arraycopy(frame, offset, chunk, 4, size);
            callback().onCharacteristicWriteRequest(device, sequence, input, false, false, 0, chunk);
            offset += size;
        }
    }

    /** Writes the board version: type 1 (development board), firmware major.minor.patch, 8 channels, 16 ports. */
    public void writeVersion(int major, int minor, int patch) {
        byte[] value = {1, 1, (byte) major, (byte) minor, (byte) patch, 8, 16, 0};
        callback().onCharacteristicWriteRequest(device, 90, service().getCharacteristic(VERSION),
                false, false, 0, value);
    }

    /** Writes a 20-byte health frame (schema 1) with this uptime, rssi and queue size. */
    public void writeHealth(long uptimeSeconds, int rssi, int queueSize, int reconnects) {
        byte[] value = new byte[20];
        value[0] = 1;
        value[4] = (byte) uptimeSeconds;
        value[5] = (byte) (uptimeSeconds >> 8);
        value[6] = (byte) (uptimeSeconds >> 16);
        value[7] = (byte) (uptimeSeconds >> 24);
        value[8] = (byte) reconnects;
        value[9] = (byte) (reconnects >> 8);
        value[14] = (byte) queueSize;
        value[15] = 1;
        value[16] = (byte) rssi;
        callback().onCharacteristicWriteRequest(device, 91, service().getCharacteristic(HEALTH),
                false, false, 0, value);
    }

    public void disconnect() {
        callback().onConnectionStateChange(device, 0, BluetoothProfile.STATE_DISCONNECTED);
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    static ShadowRelayGattServer serverShadow(BluetoothGattServer server) {
        return Shadow.extract(server);
    }
}
