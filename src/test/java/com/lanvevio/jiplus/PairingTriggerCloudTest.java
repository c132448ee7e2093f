package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;

import example.cloud.CloudStandIn;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the start: Mi buttons paired from the Mijia account, a manual scene's
 * 更换触发方式, and the cloud categories and plans kept in the menu library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class PairingTriggerCloudTest {
    private static final String KNOB = "AA:BB:CC:DD:EE:53";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private CloudStandIn cloud;

    @After public void stop() {
        if (cloud != null) cloud.close();
        CarModels.applyCurrent(null, false);
    }

    private void click(String text) {
        Views.click(activity, text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** 添加设备 → 米家按钮 → 从米家账号添加 (QR login first, once) → the named button from the account. */
    private void pickFromAccount(MijiaCloudStandIn mijia, String name) throws Exception {
        activity.addDevice();
        click("米家按钮");
        click("从米家账号添加");
        if (!DeviceSession.getInstance(app).hasSession()) {
            Views.await(activity, "等待手机米家确认…");
            mijia.scan();
        }
        // The account's row in the list (the home stage lists the account's devices too).
        Views.clickable(Views.await(activity, name + "，我的家 · 车内，点击配对")).performClick();
        Views.await(activity, "请按一下这颗按钮");
    }

    /** Two Mi buttons of the account pair with their own keys, a wrong key is refused, 配置按键功能 opens the button's page. */
    @Test public void twoMiButtonsFromTheAccountPairWithTheirOwnKeys() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String[][] buttons = {{"AA:BB:CC:DD:EE:51", "201", "书房按钮", "00112233445566778899aabbccddeeff"},
                {"AA:BB:CC:DD:EE:52", "202", "车门按钮", "ffeeddccbbaa99887766554433221100"}};
        MijiaCloudStandIn mijia = new MijiaCloudStandIn();
        try {
            for (String[] b : buttons) {
                mijia.addDevice(new JSONObject().put("did", b[1]).put("name", b[2]).put("model", "090615.remote.btsw1")
                        .put("mac", b[0]).put("isOnline", true).put("beaconkey", b[3]), "车内");
            }
            app.getSharedPreferences("startx_store", 0).edit().putString("mijia_url", mijia.url()).commit();
            activity = (MainActivity) Start.launch();
            KnobService service = activity.knobService;
            for (int i = 0; i < 2; i++) {
                String mac = buttons[i][0];
                KnobBleStandIn button = new KnobBleStandIn(mac, "Mi Button", 90);
                pickFromAccount(mijia, buttons[i][2]);
                if (i == 1) {
                    // A press sealed with the other button's key does not pass the key from the account.
                    button.pressMiButton(DeviceNameFormatter.hexToBytes(buttons[0][3]), 0);
                    Views.await(activity, "米家返回的配对信息未通过按钮验证。若按钮重置过，请先在手机米家重新添加，再重试配对");
                    click("重试配对");
                    Views.await(activity, "请按一下这颗按钮");
                }
                button.pressMiButton(DeviceNameFormatter.hexToBytes(buttons[i][3]), 0);
                Views.await(activity, "配对成功");
                click("配置按键功能");
                // The button's own page, as 管理设备 → the button opens it.
                assertNotNull(find(activity, activity.getDeviceLabel(mac)));
                assertNotNull(find(activity, "组合动作与按键动作"));
                click("关闭");
                // Its stored key decodes its next press.
                button.pressMiButton(DeviceNameFormatter.hexToBytes(buttons[i][3]), 1);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                assertTrue(service.getStatusMessage(mac), service.getStatusMessage(mac).startsWith("已解析按键"));
            }
        } finally {
            DeviceSession.getInstance(app).logout();
            mijia.stop();
        }
    }

    /** A manual scene's device-trigger page → 更换触发方式: the other trigger types, and 定点时间 saved. */
    @Test public void aManualScenesTriggerChangeOffersTheOtherTypesAndSavesATimedOne() throws Exception {
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        activity.showPage("automation");
        ShadowLooper.idleMainLooper();
        click("＋ 新建场景");
        click("流程画布");
        click("点击选择什么时候开始");
        click("设备按键");
        assertNotNull(find(activity, "选择触发设备"));
        click("更换触发方式");
        for (String type : new String[]{"周期定时", "定点时间", "车辆状态", "开机触发"}) assertNotNull(type, find(activity, type));
        click("定点时间");
        ((EditText) find(activity, "08")).setText("07");
        ((EditText) find(activity, "00")).setText("30");
        click("下一步");
        click("●  添加下一步");
        click("回桌面");
        click("保存并暂停");
        AutomationStore.Rule rule = new AutomationStore(activity).loadRules().get(0);
        assertEquals("daily", rule.type);
        assertEquals("07:30", rule.time);
    }

    /**
     * The Lynk 08 with a cloud catalog whose menu schema gives two categories, 座椅舒适 (主驾按摩)
     * and 灯光氛围 (阅读灯), synced through 广场 → 选择车型; then 选择车型 → 车型分类与功能 → each
     * category → 添加 / 更新此分类 → 确认更新.
     */
    private void addTwoCloudCategories() throws Exception {
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        cloud = CloudMaintenanceTest.pointedCloud(app);
        JSONArray categories = new JSONArray()
                .put(new JSONObject().put("id", "seat").put("name", "座椅舒适").put("vehicleId", "lynk-08").put("revision", 3)
                        .put("recipeKeys", new JSONArray().put("cloud:massage")))
                .put(new JSONObject().put("id", "light").put("name", "灯光氛围").put("vehicleId", "lynk-08").put("revision", 2)
                        .put("recipeKeys", new JSONArray().put("cloud:reading")));
        cloud.putCatalog("lynk-08", "", PlazaFunctionsRunTest.catalog(5, List.of("座椅", "灯光"),
                PlazaFunctionsRunTest.property("cloud:massage", "主驾按摩", 356517140, 1, "direct").put("writeValue", "1"),
                PlazaFunctionsRunTest.property("cloud:reading", "阅读灯", 356517141, 1, "direct").put("writeValue", "1"))
                .put("menuSchema", 1).put("menuCategories", categories));
        PlazaFunctionsRunTest.reselectVersion(activity);
        for (String category : new String[]{"座椅舒适", "灯光氛围"}) {
            click("车型分类与功能（与云端比对）");
            click(category);
            click("添加 / 更新此分类");
            click("确认更新");
        }
    }

    /** An added cloud category reads 已添加 with its local revision; left without functions it is still a local category. */
    @Test public void anAddedCloudCategoryReadsAddedAndStaysListedWithoutItsFunctions() throws Exception {
        activity = (MainActivity) Start.launch();
        addTwoCloudCategories();
        click("车型分类与功能（与云端比对）");
        assertNotNull(find(activity, "1 项功能 · 已添加 · 本地第 3 版 · 目录第 3 版"));
        click("取消");
        click("关闭");
        // 功能中心 → 管理 主驾按摩 → 删除功能: 座椅舒适 has no function left.
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        click("管理 主驾按摩");
        click("删除功能");
        click("删除");
        activity.showPage("plaza");
        ShadowLooper.idleMainLooper();
        click("选择车型");
        click("管理本地分类");
        assertNotNull(find(Views.windows(activity).get(0), "座椅舒适"));
    }

    /** 导入方案 in a knob's menu editor (设备展台 look) lists the car's two plans; the chosen one fills the knob's menu. */
    @Test public void importPlanListsTheCarsTwoPlansAndFillsTheKnobMenu() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        activity = Start.launchAndAddKnob();
        addTwoCloudCategories();
        // 设置 → 显示 → 首页外观 → 设备展台.
        activity.showPage("settings");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_display).performClick();
        activity.findViewById(R.id.settings_stage_shell).performClick();
        ShadowLooper.idleMainLooper();
        click("设备展台");
        EntryKeyTest.openKeyActions(activity, KNOB, "菜单选择");
        click("选择菜单功能");
        click("导入方案");
        android.view.View plans = Views.windows(activity).get(0);
        assertNotNull(find(plans, "座椅舒适"));
        Views.click(plans, "灯光氛围");
        click("保存方案");
        String reading = null;
        for (FunctionCatalog.Binding b : activity.functionStore.allBindings()) if ("阅读灯".equals(b.title)) reading = b.id;
        assertEquals(List.of(reading), activity.settings.getSelectorFunctions(KNOB));
    }
}
