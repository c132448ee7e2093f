/*
 * Tests RelayProtocol's frame parsing, its SessionTracker and its FragmentAssembler, then runs
 * BluetoothRelayServer under the shadow GATT server and advertiser named in @Config. In the server
 * flow, start advertises the primary UUID, and RelayBoardStandIn connects, subscribes and reads a
 * config that carries a non-zero session id. The server becomes ready only after the board's ping,
 * which also stores the board in BondCache and queues an ack that echoes the session and revision.
 * Device reports then reach the listener as PacketFrames, version and health frames fill
 * getDeviceInfo and getHealthReport, and a disconnect clears readiness. The last test reaches the
 * same flow from the settings page of MainActivity.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Relay board: the frame and session rules of RelayProtocol, and the GATT server advertising,
 * handshaking with the board stand-in and reading its version and health frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RelayBoardStandIn.ShadowRelayGattServer.class, RelayBoardStandIn.ShadowRelayAdvertiser.class})
public class RelayBoardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Builds a 13-byte frame of one type byte followed by three uint32 fields: session, revision
    // and counter. For example, header(4, 7, 2, 1) is type 4, session 7, revision 2, counter 1.
    private static byte[] header(int type, long session, long revision, long counter) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        RelayProtocol.writeUint32(out, session);
        RelayProtocol.writeUint32(out, revision);
        RelayProtocol.writeUint32(out, counter);
        return out.toByteArray();
    }

    @Test public void framesAreCheckedByTypeAndLength() {
        assertNotNull(RelayProtocol.parseFrame(header(4, 7, 2, 1)));
        // Twelve zero bytes are refused.
        assertNull(RelayProtocol.parseFrame(new byte[12]));
        // A type-3 frame is 20 bytes: the 13 header bytes, six zero bytes that parse as the
        // address 00:00:00:00:00:00, and a last byte. parseFrame refuses the frame when that last
        // byte is 2 and accepts it when it is 1.
        byte[] three = new byte[20];
        System.arraycopy(header(3, 7, 2, 1), 0, three, 0, 13);
        three[19] = 2;
        assertNull(RelayProtocol.parseFrame(three));
        three[19] = 1;
        assertEquals("00:00:00:00:00:00", RelayProtocol.parseFrame(three).address);
    }

    @Test public void sessionNeedsPingFirstAndRefusesReplays() {
        RelayProtocol.SessionTracker guard = new RelayProtocol.SessionTracker();
        // Arms the tracker for session 7 and revision 2. The frames below then run as follows:
        // type 3 before any type 4 is refused; type 4 with counter 2 is accepted; the same counter
        // again is refused as a replay; session 8 is refused; type 3 with counter 3 passes once
        // the tracker is armed.
        guard.reset(7, 2);
        assertFalse(guard.verifyAndArm(RelayProtocol.parseFrame(headerWithMac(3, 7, 2, 1))));
        assertTrue(guard.verifyAndArm(RelayProtocol.parseFrame(header(4, 7, 2, 2))));
        assertFalse(guard.verifyAndArm(RelayProtocol.parseFrame(header(4, 7, 2, 2))));
        assertFalse(guard.verifyAndArm(RelayProtocol.parseFrame(header(4, 8, 2, 3))));
        assertTrue(guard.verifyAndArm(RelayProtocol.parseFrame(headerWithMac(3, 7, 2, 3))));
    }

    @Test public void chunksMustArriveInOrder() {
        RelayProtocol.FragmentAssembler assembler = new RelayProtocol.FragmentAssembler();
        // The first chunk (payload 1, 2) is held, so reassemble returns null. The next chunk
        // carries 1 in its third and fourth bytes and completes the message with payload 3, giving
        // 3 bytes in all. A chunk whose second byte is 6, continuing a sequence that never began,
        // throws IllegalArgumentException.
        assertNull(assembler.reassemble(new byte[]{(byte) 0xA1, 5, 0, 0, 1, 2}, 0));
        byte[] whole = assembler.reassemble(new byte[]{(byte) 0xA1, 5, 1, 1, 3}, 10);
        assertEquals(3, whole.length);
        try {
            assembler.reassemble(new byte[]{(byte) 0xA1, 6, 1, 1, 3}, 20);
            throw new AssertionError("out-of-order chunk accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test public void serverAdvertisesHandshakesAndReadsHealth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<String> states = new ArrayList<>();
        List<RelayProtocol.PacketFrame> packets = new ArrayList<>();
        BluetoothRelayServer server = new BluetoothRelayServer(app, new Handler(Looper.getMainLooper()),
                new DeviceRepository(app), new BluetoothRelayServer.RelayListener() {
                    @Override public void logStatus(String line) { }
                    @Override public void onStateChanged(String state) { states.add(state); }
                    @Override public void forgetDevice(String key) { }
                    @Override public void enqueuePacket(RelayProtocol.PacketFrame packet) { packets.add(packet); }
                    @Override public void reset() { }
                });
        server.start();
        idle();
        // Right after start, the server reports that the service is open and waiting for the
        // board.
        assertEquals("吉联服务已开启，等待吉联", server.getState());
        assertTrue(RelayBoardStandIn.advertisedData().getServiceUuids()
                .contains(ParcelUuid.fromString(RelayProtocol.UUID_PRIMARY)));

        RelayBoardStandIn board = new RelayBoardStandIn("D0:AA:BB:CC:DD:01");
        board.connectAndSubscribe();
        idle();
        // The board reads a config carrying a non-zero session id, but the server stays not ready
        // until the ping is processed.
        board.readDownlink();
        assertNotNull(board.lastConfig());
        assertTrue(board.sessionId() != 0);
        assertFalse(server.isReady());

        board.ping();
        idle();
        assertTrue(server.isReady());
        assertEquals("吉联已连接", server.getState());
        // After the ping, the board's address is stored in BondCache.
        assertEquals("D0:AA:BB:CC:DD:01", new BondCache(app).getBoard());
        board.readDownlink();
        // In the latest ack, the session sits at byte 1 and the revision at byte 5, the same
        // layout as header(): one type byte followed by uint32 fields.
        byte[] ack = board.acks().get(board.acks().size() - 1);
        assertEquals(board.sessionId(), RelayProtocol.readUint32(ack, 1));
        assertEquals(board.revision(), RelayProtocol.readUint32(ack, 5));

        // A device report written by the board is handed to enqueuePacket with the reported
        // address.
        board.reportDevice("11:22:33:44:55:66", true);
        idle();
        assertEquals("11:22:33:44:55:66", packets.get(packets.size() - 1).address);

        board.writeVersion(2, 4, 1);
        // 3725 s is 62 min 5 s, so the report reads "1 小时 2 分钟", and -61 becomes the rssi shown in
        // describeConnection.
        board.writeHealth(3725, -61, 2, 5);
        idle();
        assertEquals("2.4.1", server.getDeviceInfo().getVersion());
        // Version and health frames leave the stored board address unchanged.
        assertEquals("D0:AA:BB:CC:DD:01", new BondCache(app).getBoard());
        HealthReport health = server.getHealthReport();
        assertEquals(-61, health.rssi);
        assertTrue(health.formatReport(health.capturedAt, true).contains("1 小时 2 分钟"));
        assertEquals("车机信号 -61 dBm · 正在转发", health.describeConnection(true));

        // The disconnect must clear readiness before stop is called.
        board.disconnect();
        idle();
        assertFalse(server.isReady());
        server.stop();
    }

    /** A board that writes its HELLO with response gets the response its write waits for. */
    @Test public void aHelloWrittenWithResponseIsAnswered() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothRelayServer server = new BluetoothRelayServer(app, new Handler(Looper.getMainLooper()),
                new DeviceRepository(app), new BluetoothRelayServer.RelayListener() {
                    @Override public void logStatus(String line) { }
                    @Override public void onStateChanged(String state) { }
                    @Override public void forgetDevice(String key) { }
                    @Override public void enqueuePacket(RelayProtocol.PacketFrame packet) { }
                    @Override public void reset() { }
                });
        server.start();
        idle();
        // The shadow keeps the last GATT server opened, which here is the one opened by
        // server.start.
        RelayBoardStandIn.ShadowRelayGattServer gatt = RelayBoardStandIn.ShadowRelayGattServer.last;
        BluetoothDevice board = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:AA:BB:CC:DD:01");
        gatt.getGattServerCallback().onConnectionStateChange(board, 0, BluetoothProfile.STATE_CONNECTED);
        // Calls the server callback directly with request id 7, no prepared write, responseNeeded
        // true, offset 0 and a single byte. Exactly one response must be recorded.
        gatt.getGattServerCallback().onCharacteristicWriteRequest(board, 7,
                RelayBoardStandIn.service().getCharacteristic(RelayBoardStandIn.INPUT), false, true, 0, new byte[]{(byte) 0xB0});
        idle();
        assertEquals(1, gatt.getResponses().size());
        server.stop();
    }

    /**
     * From the start: settings, the 吉联 card and its connect button start the service's relay; the
     * board joins, and the page shows the version and the signal of its health frame.
     */
    @Test @Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
    public void diagnosticsPageConnectsTheBoardAndShowsItsHealth() throws Exception {
        // Scan, connect, advertise and fine-location permissions are granted before launch, so the
        // relay can start from the button without permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        idle();
        activity.findViewById(R.id.settings_category_devices).performClick();
        activity.findViewById(R.id.settings_relay).performClick();
        idle();
        // The relay page opens as a dialog, and its texts are read from the dialog's decor view.
        View page = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        Start.collectTexts(page, texts);
        assertTrue(texts.contains("启用吉联并连接"));
        Views.click(page, "启用吉联并连接");
        // idleAll is used instead of idle because part of the relay work runs on a looper other
        // than the main one.
        idleAll();

        RelayBoardStandIn board = new RelayBoardStandIn("D0:AA:BB:CC:DD:01");
        board.connectAndSubscribe();
        idleAll();
        board.readDownlink();
        board.ping();
        idleAll();
        board.writeVersion(2, 4, 1);
        board.writeHealth(3725, -61, 2, 5);
        idleAll();
        // Moves the main clock forward one second, so tasks posted with a delay up to then also
        // run before the texts are read again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        texts.clear();
        Start.collectTexts(page, texts);
        assertTrue(texts.toString(), texts.contains("车机信号 -61 dBm"));
        assertTrue(texts.toString(), String.join("\n", texts).contains("固件版本：2.4.1"));
    }

    /** The relay's worker thread (ConnectionWatcher) and the main looper, each run until idle. */
    private static void idleAll() {
        // Two rounds over all loopers, so work that one looper posts to another during the first
        // round still runs before the test goes on.
        for (int round = 0; round < 2; round++) for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    // The same 20-byte layout that framesAreCheckedByTypeAndLength accepts: 13 header bytes, then
    // zeros, then a last byte of 1.
    private static byte[] headerWithMac(int type, long session, long revision, long counter) {
        byte[] frame = new byte[20];
        System.arraycopy(header(type, session, revision, counter), 0, frame, 0, 13);
        frame[19] = 1;
        return frame;
    }

    private static void idle() {
        // Runs only the main looper. The server tests need nothing else because their Handler is
        // on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
