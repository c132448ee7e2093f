package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rule editor from the start: a new daily rule's time before its name, the branch
 * mode on the reopened canvas, a changed step value on its card, Mijia steps saved to 功能中心,
 * gesture rules kept as drafts until the device page saves, the car-state trigger card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class RuleEditorJoinsTest {
    private static final String KNOB = "AA:BB:CC:DD:EE:17";
    private MainActivity activity;

    private void openAutomation() throws Exception {
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        activity.showPage("automation");
        ShadowLooper.idleMainLooper();
    }

    @After public void forgetTheCar() {
        CarModels.applyCurrent(null, false);
    }

    /** Clicks the view with this text in the newest window that has one; choice lists close once the page they hand on to has drawn. */
    private void click(String text) {
        Views.click(activity, text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Types into the newest window's first field. */
    private void type(String text) {
        Views.find(Views.windows(activity).get(0), EditText.class).setText(text);
    }

    /** The EVCC search page: the property by its name. */
    private void queryProperty(String name) {
        type(name);
        click("查询");
        click(name);
    }

    /** 常用方案 → 更多简单方案 → 每天打开应用 at 20:00, then at 18:00: each rule is named with its own time. */
    @Test public void twoDailyRulesCarryTheirOwnTimesInTheirNames() throws Exception {
        openAutomation();
        for (String hour : new String[]{"20", "18"}) {
            click("常用方案");
            click("更多简单方案");
            click("每天打开应用");
            View hours = Views.find(activity, "08");
            assertNotNull("the time is asked before the step", hours);
            ((EditText) hours).setText(hour);
            click("下一步");
            click("回桌面");
            click("保存并暂停");
        }
        Set<String> names = new HashSet<>();
        for (AutomationStore.Rule rule : new AutomationStore(activity).loadRules()) names.add(rule.name);
        assertEquals(Set.of("每天 20:00 · 回桌面", "每天 18:00 · 回桌面"), names);
    }

    /** A branch set to 执行所有满足的分支 and saved: the reopened canvas words the branches so. */
    @Test public void aSavedAllBranchesModeReadsSoOnTheReopenedCanvas() throws Exception {
        openAutomation();
        click("＋ 新建场景");
        click("流程画布");
        Views.click(activity, "●  添加下一步", 0);
        click("回桌面");
        click("分支条件");
        click("完成");
        click("只执行首个满足的分支");
        click("分支执行方式");
        click("执行所有满足的分支");
        click("完成");
        click("点击选择什么时候开始");
        click("开机触发");
        click("保存并暂停");
        assertTrue(new AutomationStore(activity).loadRules().get(0).allBranches);
        click("修改");
        click("流程画布");
        assertNotNull(Views.find(activity, "执行所有满足的分支"));
        assertNotNull(Views.find(activity, "从上往下判断，执行每条满足的分支"));
    }

    /** A fan-speed step set to 4, then 修改这一步的参数 to 6: its card shows 6. */
    @Test public void aStepsNewValueShowsOnItsCard() throws Exception {
        openAutomation();
        click("常用方案");
        click("更多简单方案");
        click("开机后打开其他应用");
        click("设置车辆属性（EVCC）");
        queryProperty("HVAC_FAN_SPEED");
        type("4");
        click("完成");
        click("流程画布");
        click("按顺序执行动作");
        click("HVAC_FAN_SPEED设为4");
        click("修改这一步的参数");
        type("6");
        click("完成");
        assertNotNull(Views.find(activity, "HVAC_FAN_SPEED设为6"));
    }

    /** 米家设备 in the step lists: the device, then its switch-on action. */
    private void pickLampOn(String lamp) throws Exception {
        Views.await("the device picker", () -> Views.find(activity, "选择米家设备") != null);
        click(lamp);
        Views.await("the action list", () -> Views.find(activity, "选择要执行的操作") != null);
        click("打开 · 灯光");
    }

    /** Two Mijia lamps as steps, the second through 更换设备或操作: the run reaches the Mijia write, and behind its licence check both lamps are switched on. */
    @Test public void twoMijiaStepsRunAndWriteTheCloud() throws Exception {
        MijiaCloudStandIn cloud = new MijiaCloudStandIn();
        try {
            DeviceManagementTest.addLamp(cloud);
            cloud.addDevice(new JSONObject(cloud.devices.get("101").toString()).put("did", "102").put("name", "落地灯"), "客厅");
            cloud.properties.put("102/2/1", false);
            openAutomation();
            DeviceManagementTest.logInFromHome(activity, cloud);
            activity.showPage("automation");
            ShadowLooper.idleMainLooper();
            click("常用方案");
            click("更多简单方案");
            click("开机后打开其他应用");
            click("米家设备");
            pickLampOn("台灯");
            click("流程画布");
            Views.click(activity, "●  添加下一步", 0);
            click("米家设备");
            pickLampOn("台灯");
            click("按顺序执行动作");
            Views.click(activity, "台灯 · 打开 · 灯光", 1);
            click("修改这一步的参数");
            click("更换设备或操作");
            pickLampOn("落地灯");
            click("完成");
            click("保存并开启");

            AutomationStore.Rule rule = new AutomationStore(activity).loadRules().get(0);
            KnobService service = activity.knobService;
            RuleMatcherTest.passGate(service);
            service.runAutomatic(rule, service.carBridge.getGeneration());
            // The steps' functions are found; the Mijia write's own licence check refuses (no licence verifies).
            Views.await("the run", () -> "米家动作未完成：操作已取消或运行条件已改变".equals(service.getTaskStatus(rule.ruleId)));
            // Behind that check: each step's function written through the Mijia session.
            for (String step : rule.actions) {
                String[] result = new String[2];
                DeviceSession.getInstance(activity).controlAsync(activity.functionStore.findBinding(step).action, () -> true,
                        (value, error) -> {
                            result[0] = value;
                            result[1] = String.valueOf(error);
                        });
                Views.await("the Mijia write", () -> result[1] != null);
                assertEquals("已确认设备状态", result[0]);
            }
            assertEquals(true, cloud.properties.get("101/2/1"));
            assertEquals(true, cloud.properties.get("102/2/1"));
        } finally {
            DeviceSession.getInstance(RuntimeEnvironment.getApplication()).logout();
            cloud.stop();
        }
    }

    /** A saved rule on the knob's double click: 修改共用规则 left with 取消 on the device page keeps it; 复制后只用于当前操作 saved there binds the copy. */
    @Test public void aGestureCopyIsBoundOnlyWhenTheDevicePageSaves() throws Exception {
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        activity = Start.launchAndAddKnob();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        activity.showPage("automation");
        ShadowLooper.idleMainLooper();
        click("常用方案");
        click("更多简单方案");
        click("开机后打开其他应用");
        click("回桌面");
        click("保存并暂停");
        AutomationStore store = new AutomationStore(activity);
        AutomationStore.Rule shared = store.loadRules().get(0);
        EntryKeyTest.openKeyActions(activity, KNOB, "双击快捷功能");
        click("已有自动执行");
        click(shared.name);
        click("保存");

        EntryKeyTest.openKeyActions(activity, KNOB, "双击快捷功能");
        click("编辑已绑定的自动化");
        click("修改共用规则");
        ((EditText) Views.find(activity, shared.name)).setText("改过的共用规则");
        click("加入这个手势");
        click("取消");
        assertEquals(shared.name, store.findRule(shared.ruleId).name);
        assertEquals(1, store.loadRules().size());

        EntryKeyTest.openKeyActions(activity, KNOB, "双击快捷功能");
        click("编辑已绑定的自动化");
        click("复制后只用于当前操作");
        click("加入这个手势");
        click("保存");
        String bound = activity.settings.getDeviceOperation(KNOB).menuShortcut(CarModels.getCurrent().id, "double");
        assertEquals(shared.name + "（副本）", store.findRule(bound.substring("automation:".length())).name);
        assertEquals(shared.name, store.findRule(shared.ruleId).name);
    }

    /** 常用方案 → 车辆状态变化提醒 on the fan speed: the canvas's trigger card names the state and is not worded as a device trigger. */
    @Test public void aCarStateTriggerCardNamesTheState() throws Exception {
        openAutomation();
        click("常用方案");
        click("车辆状态变化提醒");
        queryProperty("HVAC_FAN_SPEED");
        click("继续");
        click("流程画布");
        View hint = Views.find(activity, "点击修改触发方式");
        assertNotNull("the trigger card's hint", hint);
        assertNotNull(Views.find((View) hint.getParent(), "HVAC_FAN_SPEED发生变化"));
    }
}
