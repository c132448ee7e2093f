package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;

import com.valrivex.evcc.evccapi.EvccValue;

import example.cloud.CloudStandIn;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

/**
 * 按键推荐方案 on two Mi buttons added by hand (米家按钮 -> 手动配置), with three car functions of the
 * car's cloud catalogue added to 功能中心: plans saved, run from their keys, switched and restored, and
 * 本套快捷. Key presses reach KnobService.handleDeviceKey, whose first line is the input check
 * (isReadyForInput: the licence); the tests pass that one check, as RuleMatcherTest.passGate passes
 * the rule engine's, and every later check stays: a mapped key's run stops at its own context check
 * (the licence again), so the tests send the write that follows on the service's EVCC client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {android.car.CarStandIn.class, KeyPlansTest.InputCheckPassed.class})
public class KeyPlansTest {
    /** The knob service with its input check (isReadyForInput) passed. */
    @Implements(value = KnobService.class, isInAndroidSdk = false)
    public static class InputCheckPassed extends ShadowService {
        @Implementation protected boolean isReadyForInput() { return true; }
    }

    private static final String A = "AA:BB:CC:DD:EE:51", B = "AA:BB:CC:DD:EE:52";
    /** A Mi button's key codes; DeviceNameFormatter.eventName reads 52 as its long press. */
    private static final int CLICK = ModelCodeChecker.KEY_SINGLE_CLICK, DOUBLE = ModelCodeChecker.KEY_DOUBLE_CLICK, LONG = 52;
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    private MainActivity activity;

    @After public void stop() {
        if (cloud != null) cloud.close();
        CarModels.applyCurrent(null, false);
    }

    private void click(String text) {
        Views.click(activity, text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The start, the car chosen, button A (btsw1) and B (mcn001) added by hand, and 空调电源, 内循环, 前窗除雾 from the cloud catalogue. */
    private void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        addMiButton(A, "mijia_ble_btsw1", "0f1e2d3c4b5a69788796a5b4c3d2e1f0");
        addMiButton(B, "xiaomi_wireless_mcn001", "1f1e2d3c4b5a69788796a5b4c3d2e1f0");
        String[] names = {"空调电源", "内循环", "前窗除雾"};
        JSONObject[] items = new JSONObject[names.length];
        for (int i = 0; i < names.length; i++) {
            Start.evcc.putProperty(354419970 + i, 0, "HVAC_" + i, "INT32", "RW", EvccValue.ofLong(0));
            items[i] = PlazaFunctionsRunTest.property("cloud:hvac" + i, names[i], 354419970 + i, 0, "direct").put("writeValue", "1");
        }
        cloud = CloudMaintenanceTest.pointedCloud(app);
        cloud.putCatalog("lynk-08", "", PlazaFunctionsRunTest.catalog(5, Collections.nCopies(names.length, "空调"), items));
        PlazaFunctionsRunTest.reselectVersion(activity);
        for (String name : names) {
            PlazaFunctionsRunTest.addCard(activity, name, PlazaFunctionsRunTest.KEY_USE);
            click("关闭");
        }
    }

    /** 添加设备 -> 米家按钮 -> 手动配置 -> the model, its MAC and BindKey -> 保存. */
    private void addMiButton(String mac, String model, String bindKey) {
        activity.addDevice();
        ShadowLooper.idleMainLooper();
        click("米家按钮");
        click("手动配置");
        click(DeviceModels.getModelName(model));
        List<EditText> fields = AdbCardsAndUpdateTest.fields(Views.windows(activity).get(0));
        fields.get(0).setText(mac);
        fields.get(1).setText(bindKey);
        click("保存");
    }

    /** 我的设备 -> the button -> 组合动作与按键动作 -> 按键动作 -> 按键推荐方案. */
    private void openSchemes(String mac) {
        EntryKeyTest.openKeyActions(activity, mac, "按键推荐方案");
    }

    /** 组合多套 with these plans -> 下一步：预览匹配. */
    private void combine(String... plans) {
        click("组合多套");
        for (String plan : plans) click(plan);
        click("下一步：预览匹配");
    }

    /** 查看应用变更 -> 确认应用, which says the plan was applied. */
    private void apply() {
        click("查看应用变更");
        click("确认应用");
        assertEquals("按键方案已应用", ShadowToast.getTextOfLatestToast());
    }

    private KeyPlans.KeyConfig plans(String mac) {
        return activity.settings.getDeviceOperation(mac).activeButtonTemplate();
    }

    /** The button's press as the scan hands it on (handleDeviceKey: key code, button 1); true when taken. */
    private boolean press(String mac, int code) throws Exception {
        Method key = KnobService.class.getDeclaredMethod("handleDeviceKey", String.class, int.class, int.class);
        key.setAccessible(true);
        boolean taken = (boolean) key.invoke(activity.knobService, mac, code, 1);
        ShadowLooper.idleMainLooper();
        return taken;
    }

    /** The press is taken and runs the function its selected plan holds for the key; the plan is kept. */
    private void runs(String mac, int code, String title) throws Exception {
        String selected = plans(mac).selected;
        assertTrue(press(mac, code));
        assertEquals(selected, plans(mac).selected);
        written(plans(mac), DeviceNameFormatter.eventName(1, code), title);
    }

    /**
     * The selected plan's function for this key, and behind the run's licence checks (its context,
     * then CarFeatureController.executeFeature) the write that follows, sent on the service's EVCC client.
     */
    private void written(KeyPlans.KeyConfig config, String key, String title) {
        KeyPlans.KeyPlan plan = config.selectedPlan();
        FunctionCatalog.Binding f = activity.functionStore.findBinding(plan.slotOf(plan.actionFor(key)));
        assertEquals(title, f.title);
        Views.await("EVCC session", activity.knobService.commandExecutor.getEvccClient()::isReady);
        assertTrue(activity.knobService.commandExecutor.getEvccClient().writeAction(f, "toggle", 1, f.writeValue,
                FunctionCatalog.stepValue(f), null, null, "step", f.unit, KeyValueList.mappingOf(f)));
        Views.await(title + " written", () -> Start.evcc.valueOf(f.propertyId, 0).longValue == 1L);
    }

    /** The start, and A's plans 空调快捷 and 日常通勤 combined, with 长按 as A's own switch (本机切套). */
    private void startWithALongPressSwitch() throws Exception {
        start();
        openSchemes(A);
        combine("空调快捷", "日常通勤");
        click("本机切套");
        click(DeviceRepository.getActionLabel("mi_1_long") + "切换下一套");
    }

    private static List<String> templates(KeyPlans.KeyConfig config) {
        List<String> out = new ArrayList<>();
        for (KeyPlans.KeyPlan plan : config.plans) out.add(plan.template);
        return out;
    }

    /** A takes 空调快捷, B a 组合多套 of three first using 日常通勤; both run from their keys; 恢复应用前的操作 gives B its own keys back. */
    @Test public void twoButtonsTakeASingleAndACombinedPlanRunFromTheirKeysAndRestore() throws Exception {
        start();
        openSchemes(A);
        click("空调快捷");
        apply();
        openSchemes(B);
        combine("空调快捷", "日常通勤", "音乐随手控");
        click("首次使用");
        click("日常通勤");
        apply();
        assertEquals(List.of("ac"), templates(plans(A)));
        assertEquals(List.of("ac", "daily", "music"), templates(plans(B)));
        assertEquals("daily", plans(B).selected);
        runs(A, CLICK, "空调电源");
        runs(B, DOUBLE, "前窗除雾");

        openSchemes(B);
        click("恢复应用前的操作");
        click("恢复操作");
        assertNull(plans(B));
        assertNotNull("第一次用", Views.find(activity, "第一次用，先选一套。预览每个按键的功能，再一次应用。"));
        assertFalse("B's press goes to its own keys", press(B, DOUBLE));
        assertEquals(List.of("ac"), templates(plans(A)));
    }

    /** A's 长按 (本机切套) and B's 双击 cycle A's plans; A's own 双击 runs its function. */
    @Test public void theOwnLongPressAndTheOtherButtonsDoubleClickCycleThePlans() throws Exception {
        startWithALongPressSwitch();
        click("另一台设备的切套按键");
        click(activity.getDeviceLabel(B));
        click(DeviceRepository.getActionLabel("mi_1_double"));
        apply();
        assertEquals("ac", plans(A).selected);
        assertTrue(press(A, LONG));
        assertEquals("daily", plans(A).selected);
        assertTrue(press(B, DOUBLE));
        assertEquals("ac", plans(A).selected);
        runs(A, DOUBLE, "内循环");
    }

    /** 本套快捷 runs the function A's 长按 had before it became the switch (空调快捷's 前窗除雾). */
    @Test public void thePlansShortcutRunsTheFunctionTheSwitchGestureDisplaced() throws Exception {
        startWithALongPressSwitch();
        apply();
        openSchemes(A);
        assertNotNull(Views.find(activity, "前窗除雾 · 原切套手势的功能"));
        click("本套快捷");
        // The run (KnobService.scheduleStatusUpdate -> tryAutoBind) opens no second plan menu.
        int menus = 0;
        for (android.view.View window : Views.windows(activity)) {
            if (Views.find(window, "第一次用，先选一套。预览每个按键的功能，再一次应用。") != null) menus++;
        }
        assertEquals(1, menus);
        // tryAutoBind stops at its licence check; behind it, the selected plan's 长按 function runs.
        written(plans(A), plans(A).selfSwitch, "前窗除雾");
    }
}
