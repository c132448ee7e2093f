package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.click;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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

import example.cloud.CloudStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** EVA robot: the panel from the home stage up to the licence gate, scan and Wi-Fi provisioning over BLE, the commands EvaProtocol builds, answered by the robot stand-in; the link's refusals; firmware from the catalogue, checked and served. */
@RunWith(RobolectricTestRunner.class)
public class EvaRobotTest {
    /**
     * The Robolectric application each test uses for permissions, cloud pointing and building
     * provisioners.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Only this test needs the landscape home layout and the car-service shadow, because it
     * launches MainActivity and opens the EVA panel from the home stage.
     */
    @Test @Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
    public void thePanelFromTheHomeStageConnectsOnlyWithALicenceAndChecksFirmwareOnlyWhenConnected() throws Exception {
        MainActivity main = (MainActivity) Start.launch();
        // Bluetooth and location permissions are granted first so the panel reaches its licence
        // check; the test sets up no licence, so 连接 EVA must show 请先完成吉+授权.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        find(main.getWindow().getDecorView(), "EVA 机器人，连接与表情").performClick();
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(panel, "连接 EVA");
        assertTrue(find(panel, "请先完成吉+授权").isShown());
        // The firmware check is reached through the settings sub-dialog; with nothing connected,
        // 检查官方固件 must answer 请先连接 EVA in the newest dialog.
        click(panel, "连接与设置");
        click(panel, "固件升级与表情 DIY");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "检查官方固件");
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请先连接 EVA").isShown());
    }

    @Test public void expressionHeadTurnAndNodReachTheRobot() throws Exception {
        try (EvaRobotStandIn robot = new EvaRobotStandIn("EVA123", "1.5.0", "0.0.14")) {
            BlockingQueue<String> answers = new LinkedBlockingQueue<>();
            OkHttpClient client = new OkHttpClient();
            WebSocket socket = client.newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + robot.port() + "/evarobot").build(),
                    new WebSocketListener() {
                        @Override public void onMessage(WebSocket webSocket, String text) { answers.add(text); }
                    });
            // Messages with msgIds 1 to 4 are sent back to back; the loop below reads exactly four
            // answers in whatever order they arrive and takes the getInfo payload by msgId 4.
            socket.send(EvaProtocol.buildMessage(1, "display", "playEmoji", EvaProtocol.buildEmojiCommand(85, 1, true)).toString());
            socket.send(EvaProtocol.buildMessage(2, "motor", "setAngle", EvaProtocol.buildTurnCommand(120, 2)).toString());
            socket.send(EvaProtocol.buildMessage(3, "motor", "setPitch", EvaProtocol.buildPitchCommand(new int[]{8, 14, 4, 8}, 2, 300, 1)).toString());
            socket.send(EvaProtocol.buildMessage(4, "device", "getInfo", EvaProtocol.jsonOf("sn", "EVA123")).toString());
            JSONObject info = null;
            for (int i = 0; i < 4; i++) {
                // poll waits up to five seconds and gives null on timeout, so a missing answer
                // makes the test fail instead of waiting forever.
                JSONObject answer = new JSONObject(answers.poll(5, TimeUnit.SECONDS));
                // An empty describeResult means the robot reported success for that message.
                assertEquals("", EvaProtocol.describeResult(answer));
                if (answer.getLong("msgId") == 4) info = EvaProtocol.getPayload(answer);
            }
            assertEquals(85, robot.emojiId);
            assertEquals(120, info.getInt("angle"));
            assertEquals(8, info.getInt("pitch"));
            assertEquals("0.0.14", info.getString("sotaVersion"));
            // An unknown motor method must come back as an error whose description contains 404.
            socket.send(EvaProtocol.buildMessage(5, "motor", "fly", new JSONObject()).toString());
            assertTrue(EvaProtocol.describeResult(new JSONObject(answers.poll(5, TimeUnit.SECONDS))).contains("404"));
            socket.close(1000, "");
            client.dispatcher().executorService().shutdown();
        }
    }

    @Test public void commandRangesAreCheckedBeforeSending() {
        // Each call passes one out-of-range value (turn 181, pitch 21, emoji id 0) and must throw
        // IllegalArgumentException; fail() runs if one is accepted.
        try { EvaProtocol.buildTurnCommand(181, 2); fail(); } catch (IllegalArgumentException expected) { }
        try { EvaProtocol.buildPitchCommand(new int[]{21}, 2, 0, 1); fail(); } catch (IllegalArgumentException expected) { }
        try { EvaProtocol.buildEmojiCommand(0, 1, false); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void theLinkRefusesLoopbackAndMissingClientKeys() {
        // Loopback is refused as a robot address, while a private LAN address becomes a wss URL on
        // the given port with the /evarobot path.
        try { EvaProtocol.buildWebSocketUrl("127.0.0.1", 443); fail(); } catch (IllegalArgumentException expected) { }
        assertEquals("wss://192.168.43.20:443/evarobot", EvaProtocol.buildWebSocketUrl("192.168.43.20", 443));
        try {
            // Creating the robot client must throw because no client key is available; any
            // exception type is accepted.
            EvaHttpClientFactory.createClient(context, "192.168.43.20", false);
            fail("no client key assets are shipped");
        } catch (Exception expected) {
        }
    }

    @Test public void firmwareFromTheCatalogueIsDownloadedCheckedAndServed() throws Exception {
        // The archive's real SHA-256 goes into the catalogue and names the served file, sha plus
        // .arc, so the download check passes.
        byte[] fota = fotaArchive("1.6.0");
        String sha = EvaFirmwareUtils.toHex(MessageDigest.getInstance("SHA-256").digest(fota));
        // The robot reports fota 1.5.0 and sota 0.0.14, the same pair as the release's from entry,
        // and the release's one file is 1.6.0, which newerFiles must return.
        FirmwareCatalog.VehicleVersion robot = new FirmwareCatalog.VehicleVersion("EVA123", "lynk-08", "ZEEKR", "1.5.0", "0.0.14");
        try (CloudStandIn cloud = new CloudStandIn()) {
            cloud.point(context);
            cloud.putEvaFirmware(catalogue(sha, fota.length), sha + ".arc", fota);
            FirmwareCatalog.FirmwareRelease release = FirmwareCatalog.fetchCatalog(context, robot);
            List<EvaFirmwareUtils.FirmwareEntry> packs = FirmwareCatalog.downloadFiles(context, release, release.newerFiles(), message -> { });
            assertEquals("fota", packs.get(0).kind);
            assertEquals("1.6.0", packs.get(0).version);
            // FirmwareServer hands the checked file to the robot at a one-time path.
            long[] progress = {0};
            // progress is a one-element array so the lambda can store the value the server
            // reports.
            FirmwareServer server = new FirmwareServer(packs.get(0).file, "127.0.0.1", value -> progress[0] = value);
            try {
                // startOn binds to loopback and returns the full download URL; its path contains
                // .arc, which the 404 check below relies on.
                String url = server.startOn(InetAddress.getByName("127.0.0.1"));
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                assertEquals(200, connection.getResponseCode());
                try (InputStream input = connection.getInputStream()) { assertTrue(Arrays.equals(fota, input.readAllBytes())); }
                // Changing the file name by one character must give 404, so only the exact path
                // handed out is served.
                assertEquals(404, ((HttpURLConnection) new URL(url.replace(".arc", "x.arc")).openConnection()).getResponseCode());
            } finally {
                server.close();
            }
            // A file that does not match the catalogue's SHA-256 is deleted and refused.
            String wrong = sha.substring(1) + "0";
            // Dropping the first hex digit and appending 0 keeps the string 64 characters long,
            // but it no longer equals the archive's digest.
            cloud.putEvaFirmware(catalogue(wrong, fota.length), wrong + ".arc", fota);
            FirmwareCatalog.FirmwareRelease bad = FirmwareCatalog.fetchCatalog(context, robot);
            try {
                // With the mismatched hash, downloadFiles must throw IOException carrying the
                // retry message shown to the user.
                FirmwareCatalog.downloadFiles(context, bad, bad.newerFiles(), message -> { });
                fail("hash mismatch");
            } catch (IOException expected) {
                assertEquals("固件下载不完整或校验失败，请重新下载", expected.getMessage());
            }
        }
    }

    /**
     * Builds schema-1 catalogue JSON: one ZEEKR release from fota 1.5.0 and sota 0.0.14 to a
     * single fota file 1.6.0, with the sha256 and size the download is checked against.
     */
    private static JSONObject catalogue(String sha256, int size) throws Exception {
        return new JSONObject().put("schema", 1).put("releases", new JSONArray().put(new JSONObject()
                .put("id", "eva-1-6-0").put("family", "ZEEKR")
                .put("from", new JSONArray().put(new JSONObject().put("fota", "1.5.0").put("sota", "0.0.14")))
                .put("files", new JSONArray().put(new JSONObject().put("module", "fota").put("version", "1.6.0")
                        .put("sha256", sha256).put("size", size)))));
    }

    /** The smallest program firmware the robot takes: one kernel partition with an empty body. */
    private static byte[] fotaArchive(String version) {
        // Little-endian, 336 bytes: the header text, a short 1 at byte 20, the buffer's own size
        // 336 at byte 32, and at byte 64 the int 80, the offset where the partition name is
        // written.
        ByteBuffer file = ByteBuffer.allocate(336).order(ByteOrder.LITTLE_ENDIAN);
        file.put("ARCHIVE-FILES".getBytes(StandardCharsets.US_ASCII)).putShort(20, (short) 1).putLong(32, 336);
        file.putInt(64, 80).putInt(68, 256);
        file.position(80);
        file.put("ESP.PTB2.KERNEL".getBytes(StandardCharsets.US_ASCII));
        file.position(112);
        // The version string at byte 112 is 1.6.0 in the firmware test, the same version the
        // catalogue lists.
        file.put(version.getBytes(StandardCharsets.US_ASCII));
        file.putLong(160, 0xffff).putLong(168, 256);
        // array() returns the whole backing array; bytes never written stay zero because allocate
        // zero-fills.
        return file.array();
    }

    @Test public void scenesLoadFromTheRawCatalog() throws Exception {
        // The manager comes from getInstance, and WELCOME_DRIVER must resolve to both its label
        // and its category.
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
        // The callback stores the device list and error for the checks after the looper runs.
        provisioner.startScan("", (devices, e) -> { found.addAll(devices); error[0] = e; });
        BluetoothDevice far = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(far).setName("ZEEKR_ROBOT_01");
        BluetoothDevice near = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02");
        shadowOf(near).setName("GEELY_ROBOT_02");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:03");
        shadowOf(other).setName("Headset");
        // Each registered scan callback gets the same three results; Headset is strongest at -30
        // yet must be dropped, and near at -45 must come before far at -70.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(0, new ScanResult(far, null, -70, 0L));
            callback.onScanResult(0, new ScanResult(near, null, -45, 0L));
            callback.onScanResult(0, new ScanResult(other, null, -30, 0L));
        }
        // The results are checked only after the main looper has run nine simulated seconds of
        // delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("", error[0]);
        assertEquals(2, found.size());
        assertEquals("GEELY_ROBOT_02", found.get(0).name);
        // brand() must give GEELY for the name GEELY_ROBOT_02.
        assertEquals("GEELY", found.get(0).brand());
    }

    /** Wi-Fi setup over BLE with this robot: the provisioner's result as serial, address and error. */
    private String[] provision(EvaBleRobotStandIn robot) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        BleWifiProvisioner provisioner = new BleWifiProvisioner(context, new Handler(Looper.getMainLooper()));
        // Holds serial, address and error in that order; entries stay null if the callback has not
        // run by return.
        String[] result = new String[3];
        provisioner.connect(new BleWifiProvisioner.BleDevice(device, "ZEEKR_ROBOT_01", -50), "JiPlus-AP", "secret123",
                (sn, ip, error) -> { result[0] = sn; result[1] = ip; result[2] = error; });
        robot.attach(shadowOf(device).getBluetoothGatts().get(0));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test public void wifiProvisioningOverBle() throws Exception {
        EvaBleRobotStandIn robot = new EvaBleRobotStandIn("EVA123", "192.168.43.20");
        String[] result = provision(robot);
        assertEquals("JiPlus-AP", robot.credentials.getString("ssid"));
        assertEquals("", result[2]);
        assertEquals("EVA123", result[0]);
        assertEquals("192.168.43.20", result[1]);
    }

    @Test public void provisioningRefusesAPublicAddressFromTheRobot() throws Exception {
        String[] result = provision(new EvaBleRobotStandIn("EVA123", "192.100.64.20"));
        assertEquals("EVA 网络信息不完整", result[2]);
        assertEquals("", result[1]);
    }
}
