package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.click;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Knob and device pages: a knob's GATT link read as linked and kept through 吉联's re-check after a
 * forced rescan, the Mijia QR login closed and opened again, the 连接增强 switch, the 外设总开关 in 我的设备, a Mi button entered by hand, the knob scheme
 * preview and the AIKTV card's device step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class KnobDevicePagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String KNOB = "AA:BB:CC:DD:EE:31";

    private MainActivity activity;
    private KnobService service;

    /** The start with an added knob, then its GATT link opened as connectGatt does once the licence check passed. */
    private KnobBleStandIn launchWithLinkedKnob() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        KnobBleStandIn knob = new KnobBleStandIn(KNOB, "ZEEKR_knob", 70);
        knob.click();
        activity = Start.launchAndAddKnob();
        service = (KnobService) Start.SERVICES.get(KnobService.class.getName()).get();
        DeviceRepository settings = new DeviceRepository(app);
        Field revision = KnobService.class.getDeclaredField("gattDeviceRevision");
        revision.setAccessible(true);
        revision.setLong(service, settings.getCombinedRevision(KNOB));
        LampPresetAndLongPressTest.openGattLink(service, knob);
        return knob;
    }

    /** A knob whose GATT link is up reads as linked: the link's revision is the one isLinked compares. */
    @Test public void aKnobWithItsGattLinkUpReadsAsLinked() throws Exception {
        launchWithLinkedKnob();
        assertTrue(service.isLinked());
    }

    /** 连接增强 on the knob's page: off for this knob closes its link; another knob keeps its own setting. */
    @Test public void theEnhancementSwitchIsStoredAndAppliedPerKnob() throws Exception {
        String other = "AA:BB:CC:DD:EE:32";
        new DeviceRepository(app).saveDeviceProfile(other, "书房旋钮", "knob", "", "");
        launchWithLinkedKnob();
        DeviceRepository settings = new DeviceRepository(app);
        assertTrue(settings.isGattEnhanced(KNOB));
        activity.showPage("home");
        ShadowLooper.idleMainLooper();
        click(activity.getWindow().getDecorView(), activity.getDeviceLabel(KNOB));
        click(activity, "连接增强");
        assertFalse(settings.isGattEnhanced(KNOB));
        assertFalse("the link is closed as applyGattMode does", service.isLinked());
        click(activity, "关闭");
        assertFalse(settings.isGattEnhanced(other));
        click(activity.getWindow().getDecorView(), activity.getDeviceLabel(other));
        click(activity, "连接增强");
        assertTrue(settings.isGattEnhanced(other));
        assertFalse(settings.isGattEnhanced(KNOB));
    }

    /**
     * With two knobs, the car's wake broadcast reopens the scan (the scan cycle's forced rescan, which
     * resets the link); once the link is up again, 吉联's connect re-checks the service with listening
     * unchanged, and the link stays.
     */
    @Test public void aRecheckAfterAForcedRescanKeepsTheLink() throws Exception {
        new DeviceRepository(app).saveDeviceProfile("AA:BB:CC:DD:EE:32", "书房旋钮", "knob", "", "");
        KnobBleStandIn knob = launchWithLinkedKnob();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        new KeepAliveReceiver().onReceive(app, new Intent("com.ecarx.intent.action.WAKEUP"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse("the forced rescan resets the link", service.isLinked());
        LampPresetAndLongPressTest.openGattLink(service, knob);
        assertTrue(service.isLinked());
        activity.showPage("settings");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_devices).performClick();
        activity.findViewById(R.id.settings_relay).performClick();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "启用吉联并连接");
        assertTrue(service.isLinked());
    }

    /** 扫码登录米家 closed while it waits, then opened again: the second login completes. */
    @Test public void aClosedQrLoginEndsAndASecondOneLogsIn() throws Exception {
        MijiaCloudStandIn cloud = new MijiaCloudStandIn();
        try {
            app.getSharedPreferences("startx_store", 0).edit().putString("mijia_url", cloud.url()).commit();
            activity = (MainActivity) Start.launch();
            click(activity, "扫码登录米家");
            Views.await("the first QR code", () -> find(activity, "等待手机米家确认…") != null);
            click(activity, "关闭");
            click(activity, "扫码登录米家");
            Views.await("the second QR code", () -> find(activity, "等待手机米家确认…") != null);
            cloud.scan();
            Views.await("the second login", () -> DeviceSession.getInstance(app).hasSession());
            Views.await("the QR dialog closed by its login", () -> find(activity, "等待手机米家确认…") == null);
        } finally {
            // The Mijia session is the process's one instance: logged out, so later tests start without it.
            DeviceSession.getInstance(app).logout();
            cloud.stop();
        }
    }

    /** 我的设备's 外设总开关: off, a knob's advertisement is not taken; on again, it is. */
    @Test public void thePeripheralSwitchTurnsListeningOffAndOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceRepository settings = new DeviceRepository(app);
        settings.saveDeviceProfile(KNOB, "ZEEKR_knob", "knob", "", "zeekr");
        settings.saveDeviceRecord(KNOB, "ZEEKR_knob", "knob", "", "zeekr");
        KnobBleStandIn knob = new KnobBleStandIn(KNOB, "ZEEKR_knob", 64);
        activity = (MainActivity) Start.launch();
        activity.showPage("devices");
        ShadowLooper.idleMainLooper();
        click(activity, "外设总开关");
        assertFalse(settings.isEnabled());
        ShadowToast.reset();
        knob.click();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(ShadowToast.getTextOfLatestToast());

        click(activity, "外设总开关");
        assertTrue(settings.isEnabled());
        knob.click();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("电量 64%", ShadowToast.getTextOfLatestToast().trim());
    }

    /** 添加设备 → 米家按钮 → 手动配置: model, MAC and BindKey saved; the button's sealed press is decoded. */
    @Test public void aMiButtonEnteredByHandHasItsSealedPressDecoded() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String mac = "AA:BB:CC:DD:EE:35";
        String bindKey = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
        activity = (MainActivity) Start.launch();
        service = (KnobService) Start.SERVICES.get(KnobService.class.getName()).get();
        activity.addDevice();
        click(activity, "米家按钮");
        click(activity, "手动配置");
        assertNotNull(find(activity, DeviceModels.getModelNotes("mijia_ble_btsw1")));
        click(activity, DeviceModels.getModelName("mijia_ble_btsw1"));
        java.util.List<EditText> fields = AdbCardsAndUpdateTest.fields(Views.windows(activity).get(0));
        fields.get(0).setText(mac);
        fields.get(1).setText(bindKey);
        click(activity, "保存");
        assertTrue(new DeviceRepository(app).hasDevice(mac));

        KnobBleStandIn button = new KnobBleStandIn(mac, "Mi Button", 90);
        button.pressMiButton(DeviceNameFormatter.hexToBytes(bindKey), 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(service.getStatusMessage(mac), service.getStatusMessage(mac).startsWith("已解析按键"));
    }

    /** 旋钮推荐方案: previewed first, one slot picked by hand (shown with its function), saved and read back from the device's plan. */
    @Test public void aKnobSchemeIsPreviewedChangedAndSaved() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        activity = Start.launchAndAddKnob();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        FunctionCatalog.Binding volume = new FunctionCatalog.Binding(activity.functionStore.newFunctionId(), "媒体音量", "VOLUME", 0, 0, "APP");
        volume.vehicleProfileId = CarModels.getCurrent().id;
        volume.controlMode = "slider";
        activity.functionStore.saveBinding(volume);
        activity.showPresetPicker(true, null);
        click(activity, activity.getDeviceLabel(KNOB));
        SchemeSet.PlanTemplate template = SchemeSet.templates.get(0);
        click(activity, template.title);
        assertNotNull("the preview", find(activity, "方案预览"));
        assertNull("nothing saved before the preview is confirmed", new DeviceRepository(app).getDeviceOperation(KNOB).activeKnobTemplate());
        String slot = template.functionKeys.get(0);
        ButtonActionCatalog engine = new ButtonActionCatalog(app, new DeviceRepository(app), activity.functionStore, activity.accountStore, KNOB);
        click(activity, SchemeSet.functionsByKey.get(slot).label + " · " + engine.labelFor(engine.suggestPlan(template).slots.get(slot)));
        click(activity, "媒体音量");
        assertNotNull(find(activity, SchemeSet.functionsByKey.get(slot).label + " · 媒体音量"));
        assertNotNull("the picked function on the slot", find(activity, engine.describe("fn:" + volume.id)));
        click(activity, "确认应用");
        SchemeSet.PlanSetConfig saved = new DeviceRepository(app).getDeviceOperation(KNOB).activeKnobTemplate();
        assertNotNull(saved);
        assertEquals(template.id, saved.plans.get(0).template);
        assertEquals("fn:" + volume.id, saved.plans.get(0).slots.get(slot));
    }

    /** AIKTV: 添加，下一步选设备 saves the card and opens the device choice; the card is bound to the knob. */
    @Test public void anAiktvCardIsSavedThenBoundToADevice() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        activity = Start.launchAndAddKnob();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        DashcamAndKtvTest.installAiktv(app, AiktvA8Helper.versionName, 0);
        activity.showPage("plaza");
        ShadowLooper.idleMainLooper();
        click(activity, "应用卡片  ·  打开 App / 回桌面 / 打开或退回");
        click(activity, "AIKTV 无麦K歌");
        click(activity, "打开 AIKTV 并开启无麦K歌，不操作 A8");
        click(activity, "添加，下一步选设备");
        assertNotNull("the device step", find(activity, "选择要绑定的设备"));
        click(activity, activity.getDeviceLabel(KNOB));
        click(activity, "长按");
        click(activity, "保存绑定");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已绑定：长按 → "));
    }
}
