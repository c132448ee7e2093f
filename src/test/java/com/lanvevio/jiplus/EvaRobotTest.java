package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** EVA robot: scan and Wi-Fi provisioning over BLE, the commands EvaProtocol builds, answered by the robot stand-in; the link's refusals; the firmware server. */
@RunWith(RobolectricTestRunner.class)
public class EvaRobotTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test public void expressionHeadTurnAndNodReachTheRobot() throws Exception {
        try (EvaRobotStandIn robot = new EvaRobotStandIn("EVA123", "1.5.0", "0.0.14")) {
            BlockingQueue<String> answers = new LinkedBlockingQueue<>();
            OkHttpClient client = new OkHttpClient();
            WebSocket socket = client.newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + robot.port() + "/evarobot").build(),
                    new WebSocketListener() {
                        @Override public void onMessage(WebSocket webSocket, String text) { answers.add(text); }
                    });
            socket.send(EvaProtocol.buildMessage(1, "display", "playEmoji", EvaProtocol.buildEmojiCommand(85, 1, true)).toString());
            socket.send(EvaProtocol.buildMessage(2, "motor", "setAngle", EvaProtocol.buildTurnCommand(120, 2)).toString());
            socket.send(EvaProtocol.buildMessage(3, "motor", "setPitch", EvaProtocol.buildPitchCommand(new int[]{8, 14, 4, 8}, 2, 300, 1)).toString());
            socket.send(EvaProtocol.buildMessage(4, "device", "getInfo", EvaProtocol.jsonOf("sn", "EVA123")).toString());
            JSONObject info = null;
            for (int i = 0; i < 4; i++) {
                JSONObject answer = new JSONObject(answers.poll(5, TimeUnit.SECONDS));
                assertEquals("", EvaProtocol.describeResult(answer));
                if (answer.getLong("msgId") == 4) info = EvaProtocol.getPayload(answer);
            }
            assertEquals(85, robot.emojiId);
            assertEquals(120, info.getInt("angle"));
            assertEquals(8, info.getInt("pitch"));
            assertEquals("0.0.14", info.getString("sotaVersion"));
            socket.send(EvaProtocol.buildMessage(5, "motor", "fly", new JSONObject()).toString());
            assertTrue(EvaProtocol.describeResult(new JSONObject(answers.poll(5, TimeUnit.SECONDS))).contains("404"));
            socket.close(1000, "");
            client.dispatcher().executorService().shutdown();
        }
    }

    @Test public void commandRangesAreCheckedBeforeSending() {
        try { EvaProtocol.buildTurnCommand(181, 2); fail(); } catch (IllegalArgumentException expected) { }
        try { EvaProtocol.buildPitchCommand(new int[]{21}, 2, 0, 1); fail(); } catch (IllegalArgumentException expected) { }
        try { EvaProtocol.buildEmojiCommand(0, 1, false); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void theLinkRefusesLoopbackAndMissingClientKeys() {
        try { EvaProtocol.buildWebSocketUrl("127.0.0.1", 443); fail(); } catch (IllegalArgumentException expected) { }
        assertEquals("wss://192.168.43.20:443/evarobot", EvaProtocol.buildWebSocketUrl("192.168.43.20", 443));
        try {
            EvaHttpClientFactory.createClient(context, "192.168.43.20", false);
            fail("no client key assets are shipped");
        } catch (Exception expected) {
        }
    }

    @Test public void firmwareServerServesTheFileWithItsHash() throws Exception {
        File file = File.createTempFile("fota", ".arc");
        byte[] data = new byte[4096];
        Arrays.fill(data, (byte) 7);
        Files.write(file.toPath(), data);
        long[] progress = {0};
        FirmwareServer server = new FirmwareServer(file, "127.0.0.1", value -> progress[0] = value);
        try {
            String url = server.startOn(InetAddress.getByName("127.0.0.1"));
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, connection.getResponseCode());
            byte[] body;
            try (InputStream input = connection.getInputStream()) { body = input.readAllBytes(); }
            assertTrue(Arrays.equals(data, body));
            assertEquals(EvaFirmwareUtils.sha256File(file), EvaFirmwareUtils.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(body)));
            HttpURLConnection wrong = (HttpURLConnection) new URL(url.replace(".arc", "x.arc")).openConnection();
            assertEquals(404, wrong.getResponseCode());
        } finally {
            server.close();
            file.delete();
        }
    }

    @Test public void scenesLoadFromTheRawCatalog() throws Exception {
        EvaSceneManager scenes = EvaSceneManager.getInstance(context);
        assertEquals("主驾欢迎", scenes.findScene("WELCOME_DRIVER").label);
        assertEquals("车辆互动", scenes.findScene("WELCOME_DRIVER").category);
    }

    @Test public void scanFindsRobotsStrongestFirst() {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BleWifiProvisioner provisioner = new BleWifiProvisioner(context, new Handler(Looper.getMainLooper()));
        List<BleWifiProvisioner.BleDevice> found = new ArrayList<>();
        String[] error = {null};
        provisioner.startScan("", (devices, e) -> { found.addAll(devices); error[0] = e; });
        BluetoothDevice far = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(far).setName("ZEEKR_ROBOT_01");
        BluetoothDevice near = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02");
        shadowOf(near).setName("GEELY_ROBOT_02");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:03");
        shadowOf(other).setName("Headset");
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(0, new ScanResult(far, null, -70, 0L));
            callback.onScanResult(0, new ScanResult(near, null, -45, 0L));
            callback.onScanResult(0, new ScanResult(other, null, -30, 0L));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("", error[0]);
        assertEquals(2, found.size());
        assertEquals("GEELY_ROBOT_02", found.get(0).name);
        assertEquals("GEELY", found.get(0).brand());
    }

    @Test public void wifiProvisioningOverBle() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        BleWifiProvisioner provisioner = new BleWifiProvisioner(context, new Handler(Looper.getMainLooper()));
        String[] result = new String[3];
        provisioner.connect(new BleWifiProvisioner.BleDevice(device, "ZEEKR_ROBOT_01", -50), "JiPlus-AP", "secret123",
                (sn, ip, error) -> { result[0] = sn; result[1] = ip; result[2] = error; });
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        EvaBleRobotStandIn robot = new EvaBleRobotStandIn("EVA123", "192.168.43.20");
        robot.attach(gatt);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("JiPlus-AP", robot.credentials.getString("ssid"));
        assertEquals("", result[2]);
        assertEquals("EVA123", result[0]);
        assertEquals("192.168.43.20", result[1]);
    }
}
