package com.lanvevio.jiplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * Functions that are not car properties (app cards, the plaza's built-ins, the media volume card,
 * lamp presets, Mijia actions), built as the app builds them, are not refused as unwritable EVCC
 * properties: from a scene, a rule and a knob key each reaches the licence gate, and behind it its
 * result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class NonPropertyFunctionsTest {
    /** The feature controller's licence refusal, where every function run stops from the start. */
    private static final String GATE = "吉+ 未激活或车辆与授权不一致，本次操作未执行";
    private static final String KNOB = "AA:BB:CC:DD:EE:51";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();
    private MainActivity activity;
    private KnobService service;

    @After public void forgetTheCar() {
        CarModels.applyCurrent(null, false);
    }

    /** The activity (the start, or the start with a knob added), lynk-08 chosen, the service's log heard. */
    private void start(MainActivity started) {
        activity = started;
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        service = (KnobService) Start.SERVICES.get(KnobService.class.getName()).get();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { log.add(i.getStringExtra("msg")); }
        }, new IntentFilter(KnobService.LOG_ACTION));
    }

    private void click(String text) {
        Views.click(activity, text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** 自动执行 → ＋ 新建场景 → 流程画布: at boot, these functions of 功能中心 in turn, 保存并开启. */
    private AutomationStore.Rule saveBootRule(String... functions) throws Exception {
        activity.showPage("automation");
        ShadowLooper.idleMainLooper();
        click("＋ 新建场景");
        click("流程画布");
        click("点击选择什么时候开始");
        click("开机触发");
        for (String function : functions) {
            Views.click(activity, "●  添加下一步", 0);
            click("执行功能中心的功能");
            click(function);
        }
        click("保存并开启");
        return new AutomationStore(activity).loadRules().get(0);
    }

    /** The car boots with the rule engine behind its licence check (RuleMatcherTest.passGate). */
    private void bootBehindTheGate() throws Exception {
        RuleMatcherTest.passGate(service);
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, 3);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    /** An action as a scene's runner and a knob's menu shortcut hand it on once their licence checks passed. */
    private void runBehindTheInputGate(String action) throws Exception {
        Method nested = KnobService.class.getDeclaredMethod("runActionNested", String.class, int.class, int.class,
                boolean.class, int.class, KnobService.ActionContext.class);
        nested.setAccessible(true);
        nested.invoke(service, action, 52, 0, false, 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A private step of the feature controller, as its run calls it behind the licence check. */
    private void controllerStep(String name, Class<?> type, Object argument) throws Exception {
        Method step = CarFeatureController.class.getDeclaredMethod(name, type);
        step.setAccessible(true);
        step.invoke(service.commandExecutor, argument);
        ShadowLooper.idleMainLooper();
    }

    /** 广场 → 应用卡片 → 打开已安装 App → 地图: the card, as a step of a 功能中心 scene and of a boot rule, opens the app. */
    @Test public void anAppCardOpensItsAppFromASceneAndFromARule() throws Exception {
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        android.content.pm.ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        info.exported = true;
        info.nonLocalizedLabel = "地图";
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, launcher);
        // The overlay grant that an automation's app step asks for.
        ShadowSettings.setCanDrawOverlays(true);
        start((MainActivity) Start.launch());
        activity.showPage("plaza");
        ShadowLooper.idleMainLooper();
        click("应用卡片  ·  打开 App / 回桌面 / 打开或退回");
        click("打开已安装 App");
        click("地图");
        click("按键适用 · 可直接绑定单击、双击或长按");
        click("添加到功能库");
        FunctionCatalog.Binding card = activity.functionStore.allBindings().get(0);
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        click("＋ 添加场景");
        click("安静片刻");
        click("添加到功能库");
        click("＋ 添加功能步骤");
        click("打开 · 地图");
        click("保存");
        AutomationStore.Rule rule = saveBootRule("打开 · 地图");

        // The scene's steps (its runner waits behind the licence check) reach the controller with the card.
        for (DeviceRepository.ActionDelay step : activity.settings.getFlowActions(activity.settings.loadScenes().get(0).trigger)) {
            runBehindTheInputGate(step.action);
        }
        assertTrue(log.toString(), log.get(log.size() - 2).endsWith("→ 功能 打开 · 地图"));
        assertEquals(GATE, log.get(log.size() - 1));
        // The rule passes its check (the card is no unwritable car property) and hands its step to the controller.
        log.clear();
        bootBehindTheGate();
        assertEquals("动作已提交；实际效果请核对设备", service.getTaskStatus(rule.ruleId));
        assertTrue(log.contains(GATE));
        // Behind the controller's check the card's action opens the app.
        ActionDispatcher.performAction(service, card.action);
        assertEquals(maps, shadowOf(app).getNextStartedActivity().getComponent());
    }

    /**
     * 广场's 下一曲 and 灵视一键标记 from the cloud catalog and 设置 → 媒体音量's 媒体音量设为 9 card, the steps
     * of a boot rule: each passes the rule's check, the card stops at its own licence check; behind
     * the gates the media key and the mark are sent and the chosen volume group is set to 9.
     */
    @Test public void thePlazasNextAndMarkAndTheVolumeCardReachTheirResults() throws Exception {
        example.cloud.CloudStandIn cloud = CloudMaintenanceTest.pointedCloud(app);
        try {
            cloud.putCatalog("lynk-08", "", PlazaFunctionsRunTest.catalog(1, List.of("媒体", "媒体"),
                    PlazaFunctionsRunTest.builtIn("cloud:next", "下一曲", "NEXT"), PlazaFunctionsRunTest.builtIn("cloud:mark", "灵视一键标记", "LINGSHI_MARK")));
            DashcamAndKtvTest.install(app, EvcamMarker.EVCAM_PACKAGE, "1.0", 1);
            start((MainActivity) Start.launch());
            activity.showPage("plaza");
            ShadowLooper.idleMainLooper();
            click("刷新云端目录");
            Views.await("the synced catalog", () -> Views.find(activity, "添加云端新功能") != null);
            click("取消");
            for (String name : new String[]{"下一曲", "灵视一键标记"}) PlazaFunctionsRunTest.addCard(activity, name, PlazaFunctionsRunTest.KEY_USE);
            activity.showPage("settings");
            ShadowLooper.idleMainLooper();
            activity.findViewById(R.id.settings_media_volume).performClick();
            ShadowLooper.idleMainLooper();
            click("新增固定媒体音量功能卡");
            Views.find(Views.windows(activity).get(0), EditText.class).setText("9");
            click("保存");
            click("查询并选择 EVCC 音量组");
            Views.await("the groups", () -> Views.find(activity, "音量组 3") != null);
            click("音量组 3");
            click("已确认，用于媒体");
            // Choosing the group stops at the licence gate; behind it the choice is stored as selectGroup stores it.
            assertNotNull(Views.find(activity, "吉+ 授权不可用"));
            app.getSharedPreferences("settings_ui", Context.MODE_PRIVATE).edit()
                    .putString("media_volume." + CarModels.getCurrent().id, "evcc:3:run").commit();
            ShadowDialog.getLatestDialog().dismiss();
            AutomationStore.Rule rule = saveBootRule("下一曲", "灵视一键标记", "媒体音量设为 9");

            // Every step passes the rule's writability check; the volume card's own licence check refuses the run.
            bootBehindTheGate();
            assertEquals("未运行：场景「我的场景」：满足时执行 · 第 3 步：吉+ 授权不可用", service.getTaskStatus(rule.ruleId));
            // Behind the gates: the controller's media key and mark, and the volume set on the chosen group.
            controllerStep("pulseMediaKey", int.class, KeyEvent.KEYCODE_MEDIA_NEXT);
            assertTrue(log.contains("媒体键 " + KeyEvent.KEYCODE_MEDIA_NEXT));
            controllerStep("showLingshiMark", boolean.class, true);
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> EvcamMarker.MARK_ACTION.equals(i.getAction())
                    && EvcamMarker.EVCAM_PACKAGE.equals(i.getPackage())));
            VolumeGroupController volume = new VolumeGroupController(android.os.SystemClock::elapsedRealtime);
            volume.setVolume(EvccClientTest.backendOf(service.commandExecutor.getEvccClient().snapshotVolumeSession()),
                    service.commandExecutor.getClient().getStoredGroupId(), 9, volume.getSessionVersion());
            assertEquals(9, Start.evcc.volumeOf(3));
        } finally {
            cloud.close();
        }
    }

    /** 功能中心 → the function → 绑定到设备 → 绑定到设备操作 → the knob → the gesture → 保存绑定. */
    private void bindToTheKnob(FunctionCatalog.Binding function, String gesture) {
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        click(activity.getItemName(function));
        click("绑定到设备");
        click("绑定到设备操作");
        click(activity.getDeviceLabel(KNOB));
        click(gesture);
        click("保存绑定");
    }

    /**
     * A 流光 preset (斯丹德流光 190 → 保存当前灯光为预设) on the knob's double click and a Mijia action
     * (台灯 → 加入功能中心) on its long press: each key reaches the controller with its function, and
     * behind the controller's check the lamp takes the preset and the Mijia lamp is switched on.
     */
    @Test public void aLampPresetAndAMijiaActionOnKnobKeysReachTheirDevices() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        start(Start.launchAndAddKnob());
        SidandeLampStandIn lamp = SidandeLightTest.pairLamp(activity, "C0:11:22:33:44:77");
        SidandeLightTest.saveLampPreset(activity, "阅读灯");
        ShadowDialog.getLatestDialog().dismiss();
        FunctionCatalog.Binding preset = activity.functionStore.allBindings().get(0);
        MijiaCloudStandIn cloud = new MijiaCloudStandIn();
        try {
            DeviceManagementTest.addLamp(cloud);
            DeviceManagementTest.logInFromHome(activity, cloud);
            activity.showPage("home");
            ShadowLooper.idleMainLooper();
            Views.click(Views.find(activity.getWindow().getDecorView(), "台灯"));
            Views.await("the property read", () -> Views.find(activity, "状态已刷新 · 调节后点应用") != null);
            click("加入功能中心");
            click("开启");
            FunctionCatalog.Binding mijia = activity.functionStore.allBindings().get(1);
            bindToTheKnob(preset, "双击");
            bindToTheKnob(mijia, "长按");

            ActionConfig keys = activity.settings.getDeviceOperation(KNOB);
            for (String[] key : new String[][]{{"double", "阅读灯"}, {"long", "台灯 · 打开 · 灯光"}}) {
                log.clear();
                runBehindTheInputGate(keys.menuShortcut(CarModels.getCurrent().id, key[0]));
                assertTrue(log.toString(), log.get(0).endsWith("→ 功能 " + key[1]));
                assertEquals(GATE, log.get(1));
            }
            // Behind the controller's check: the preset on the lamp, the action on the Mijia lamp.
            assertNull(lamp.state());
            service.getServiceState().applyAction(preset.action, 0);
            ShadowLooper.idleMainLooper();
            assertArrayEquals(new int[]{1, 100, 5600, 0, 100, 0}, lamp.state());
            String[] result = new String[2];
            DeviceSession.getInstance(app).controlAsync(mijia.action, () -> true, (value, error) -> {
                result[0] = value;
                result[1] = String.valueOf(error);
            });
            Views.await("the Mijia write", () -> result[1] != null);
            assertEquals("已确认设备状态", result[0]);
            assertEquals(true, cloud.properties.get("101/2/1"));
        } finally {
            DeviceSession.getInstance(app).logout();
            cloud.stop();
        }
    }
}
