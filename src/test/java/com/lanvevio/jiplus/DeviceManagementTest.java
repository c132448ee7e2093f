package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Devices from the start: the factory knob and the steering key server, disabling and deleting a
 * knob from its card, the Mijia panel of the home stage (QR login, device list, a device's
 * properties), and a knob's advertised battery level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class DeviceManagementTest {

    /**
     * The factory knob, added from the devices page, starts the key-server bridge: the key server
     * stand-in's steering-key event is turned into a knob packet for the service, whose input
     * handling stops at the licence gate (no licence verifies), so no knob event is dispatched.
     */
    @Test public void theFactoryKnobTakesSteeringKeyEventsFromTheKeyServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.alnovia.auto.keyserver.KeyServerStandIn server = com.alnovia.auto.keyserver.KeyServerStandIn.install(app);
        MainActivity activity = (MainActivity) Start.launch();
        String name = "银河 E5 / 星耀 8 原厂万能旋钮";
        activity.showPage("devices");
        ShadowLooper.idleMainLooper();
        Views.click(activity.getWindow().getDecorView(), "添加设备，旋钮、按键和灯带");
        Views.click(activity, name);
        Views.await("the key server bridge", () -> server.registeredCount() == 1);
        assertNotNull(Views.find(activity.getWindow().getDecorView(), name));
        assertTrue(new DeviceRepository(app).hasDevice(KnobKeyServerBinder.DEVICE_MAC_ADDRESS));
        KnobService service = (KnobService) Start.SERVICES.get(KnobService.class.getName()).get();
        assertEquals("万能旋钮：已注册，等待实际按键验证", service.getStatusText());

        java.util.List<String> log = new java.util.ArrayList<>();
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(android.content.Context c, android.content.Intent i) { log.add(i.getStringExtra("msg")); }
        }, new android.content.IntentFilter(KnobService.LOG_ACTION));
        server.feed(261, 0, 1);
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field bridge = KnobService.class.getDeclaredField("linkManager");
        bridge.setAccessible(true);
        java.lang.reflect.Field packets = KnobKeyServerBinder.class.getDeclaredField("eventCounter");
        packets.setAccessible(true);
        assertEquals("one knob packet handed to the service", 1, ((Number) packets.get(bridge.get(service))).intValue());
        assertFalse("stopped at the licence gate", log.stream().anyMatch(m -> m.startsWith("旋钮事件")));
    }

    /**
     * On the emulator a simulated knob's card opens its test dialog: 停止此设备 disables it (its
     * card offers 启用此设备 next), 删除设备 removes it from the devices and the stage.
     */
    @Test public void aKnobIsDisabledAndDeletedFromItsCard() throws Exception {
        org.robolectric.shadows.ShadowBuild.setFingerprint("generic_x86_64/sdk_gphone_x86_64");
        org.robolectric.shadows.ShadowBuild.setModel("sdk_gphone_x86_64");
        org.robolectric.shadows.ShadowBuild.setHardware("ranchu");
        MainActivity activity = (MainActivity) Start.launch();
        KnobService service = (KnobService) Start.SERVICES.get(KnobService.class.getName()).get();
        // Simulated devices are added by the service (nothing in the app offers it yet).
        assertEquals("", service.addEmulatedDevice("SIM:LYNK"));
        activity.refreshDevices();
        ShadowLooper.idleMainLooper();
        DeviceRepository settings = new DeviceRepository(activity);
        String card = "模拟 · 领克 StartX 旋钮";
        Views.click(activity, card);
        Views.click(activity, "停止此设备");
        assertFalse(settings.isDeviceEnabled("SIM:LYNK"));
        Views.click(activity, card);
        assertNotNull(Views.find(activity, "启用此设备"));
        // A gesture sent to the stopped knob is refused by the service.
        Views.click(activity, "单击");
        assertNotNull(Views.find(activity, "请先开启外设总开关和这台设备"));
        Views.click(activity, "删除设备");
        assertFalse(settings.hasDevice("SIM:LYNK"));
        assertNull(Views.find(activity, card));
    }

    /** The knob bound in an earlier run: its advertised battery level is shown as it sent it. */
    @Test public void aKnobsAdvertisedBatteryLevelIsShown() throws Exception {
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String mac = "AA:BB:CC:DD:EE:09";
        DeviceRepository settings = new DeviceRepository(RuntimeEnvironment.getApplication());
        settings.saveDeviceProfile(mac, "ZEEKR_knob", "knob", "", "zeekr");
        settings.saveDeviceRecord(mac, "ZEEKR_knob", "knob", "", "zeekr");
        KnobBleStandIn knob = new KnobBleStandIn(mac, "ZEEKR_knob", 64);
        MainActivity activity = (MainActivity) Start.launch();
        knob.click();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("电量 64%", org.robolectric.shadows.ShadowToast.getTextOfLatestToast().trim());
        assertEquals(64, activity.indexOfDevice(mac));
        knob.notifyBattery(63);
        knob.click();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("电量 63%", org.robolectric.shadows.ShadowToast.getTextOfLatestToast().trim());
    }

    /** The Mijia cloud stand-in with one lamp (台灯 in 书房, switched off), pointed at by the settings. */
    static void addLamp(MijiaCloudStandIn cloud) throws Exception {
        String type = "urn:miot-spec-v2:device:light:0000A001:yeelink-lamp1:1";
        cloud.addSpec(new JSONObject().put("type", type).put("services", new JSONArray().put(new JSONObject()
                .put("iid", 2).put("type", "urn:miot-spec-v2:service:light:00007802:yeelink-lamp1:1").put("description", "Light")
                .put("properties", new JSONArray().put(new JSONObject().put("iid", 1)
                        .put("type", "urn:miot-spec-v2:property:on:00000006:yeelink-lamp1:1").put("description", "Switch Status")
                        .put("format", "bool").put("access", new JSONArray().put("read").put("write").put("notify")))))));
        cloud.addDevice(new JSONObject().put("did", "101").put("name", "台灯").put("model", "yeelink.light.lamp1")
                .put("spec_type", type).put("isOnline", true), "书房");
        cloud.properties.put("101/2/1", false);
        RuntimeEnvironment.getApplication().getSharedPreferences("startx_store", 0).edit().putString("mijia_url", cloud.url()).commit();
    }

    /** 首页 → 扫码登录米家, the QR code confirmed in the stand-in, and the device picker that follows closed (取消). */
    static void logInFromHome(MainActivity activity, MijiaCloudStandIn cloud) {
        activity.showPage("home");
        ShadowLooper.idleMainLooper();
        Views.click(activity, "扫码登录米家");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Views.await("the QR code", () -> Views.find(activity, "等待手机米家确认…") != null);
        cloud.scan();
        Views.await("the device picker", () -> Views.find(activity, "选择米家设备") != null);
        Views.click(activity, "取消");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Mijia: QR login from the home card, the account's devices on the home stage, a property read and saved as an action. */
    @Test public void mijiaLoginFromTheHomeCardListsDevicesAndReadsAndWritesAProperty() throws Exception {
        MijiaCloudStandIn cloud = new MijiaCloudStandIn();
        try {
            addLamp(cloud);
            MainActivity activity = (MainActivity) Start.launch();

            Views.click(activity, "扫码登录米家");
            Views.await("the QR code", () -> Views.find(activity, "等待手机米家确认…") != null);
            cloud.scan();
            Views.await("the device picker", () -> Views.find(activity, "选择米家设备") != null);
            Views.click(activity, "取消");
            activity.showPage("home");
            ShadowLooper.idleMainLooper();
            View row = Views.find(activity.getWindow().getDecorView(), "台灯");
            assertNotNull("the device row on the home stage", row);
            assertNotNull(Views.find(activity.getWindow().getDecorView(), "书房 · 灯光 · 在线"));
            Views.click(row);
            Views.await("the property read", () -> Views.find(activity, "状态已刷新 · 调节后点应用") != null);
            assertNotNull(Views.find(activity, "当前：关闭"));
            // 应用 runs through the licence check (LicencePathsTest).
            Views.click(activity, "加入功能中心");
            Views.click(activity, "开启");
            assertTrue("the action saved to the function centre",
                    activity.functionStore.allBindings().stream().anyMatch(b -> b.title.equals("台灯 · 打开 · 灯光")));
            // The plaza's 米家互联 card opens the same picker with no listener: a picked action joins the function centre too.
            activity.functionStore.removeBinding(activity.functionStore.allBindings().stream()
                    .filter(b -> b.title.equals("台灯 · 打开 · 灯光")).findFirst().get().id);
            activity.showPage("plaza");
            ShadowLooper.idleMainLooper();
            Views.click(activity, "手机扫码");
            Views.await("the device picker", () -> Views.find(activity, "选择米家设备") != null);
            Views.click(activity, "台灯");
            Views.await("the action list", () -> Views.find(activity, "选择要执行的操作") != null);
            Views.click(((android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(0));
            assertTrue(activity.functionStore.allBindings().stream().anyMatch(b -> b.title.startsWith("台灯 · ")));
        } finally {
            cloud.stop();
        }
    }
}
