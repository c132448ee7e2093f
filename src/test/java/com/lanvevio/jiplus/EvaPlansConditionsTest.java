package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.await;
import static com.lanvevio.jiplus.Views.click;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.car.CarStandIn;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvevio.jiplus.eva.ai.ConversationController;
import com.valrivex.evcc.evccapi.EvccValue;

import example.cloud.CloudStandIn;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the start: EVA's lamp commands checked against the car's gear,
 * knob plans with their own menu, and a condition that cannot be judged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = CarStandIn.class)
public class EvaPlansConditionsTest {
    private static final int HAZARD = 289410579, HEADLIGHTS = 289410576, CURRENT_GEAR = 0x11400401;
    private static final int MASSAGE = 356517140, DEFROST = 320865540, BATTERY = 291504905, FOG = 289410578;
    private static final String KNOB = "AA:BB:CC:DD:EE:38";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    private MainActivity activity;
    private final List<JSONObject> published = new ArrayList<>();

    @After public void stop() {
        if (cloud != null) cloud.close();
        CarModels.applyCurrent(null, false);
        CarStandIn.clearProperties();
    }

    /** 广场 → 选择车型: the car's cloud catalog with these items, each added to 功能中心 from its card. */
    private void addPlazaFunctions(List<String> categories, JSONObject... items) throws Exception {
        cloud = CloudMaintenanceTest.pointedCloud(app);
        cloud.putCatalog("lynk-08", "", PlazaFunctionsRunTest.catalog(5, categories, items));
        PlazaFunctionsRunTest.reselectVersion(activity);
        for (JSONObject item : items) {
            PlazaFunctionsRunTest.addCard(activity, item.getString("name"), PlazaFunctionsRunTest.KEY_USE);
            click(activity, "关闭");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    private JSONObject last() { return published.get(published.size() - 1); }

    private JSONObject awaitState(String state) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (!published.isEmpty() && state.equals(last().optString("state"))) return last();
            Thread.sleep(20);
        }
        throw new AssertionError("no " + state + ": " + last());
    }

    /** Item 1: 打开双闪 and 打开示廓灯, confirmed in P, are sent and write the lamps; in D they are refused with their text. */
    @Test public void lampCommandsRunInParkAndAreRefusedInDrive() throws Exception {
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        Start.evcc.putProperty(HEADLIGHTS, 0, "HEADLIGHTS_SWITCH", "INT32", "RW", EvccValue.ofLong(0));
        addPlazaFunctions(List.of("灯光", "灯光"),
                PlazaFunctionsRunTest.property("cloud:hazard", "双闪", HAZARD, 0, "options").put("mapping", "0=关闭;1=开启"),
                PlazaFunctionsRunTest.property("cloud:headlights", "大灯模式", HEADLIGHTS, 0, "options")
                        .put("mapping", "0=关闭;1=示廓灯;2=近光灯;3=自动"));
        // 首页 → EVA 机器人 → 和 EVA 聊聊.
        find(activity.getWindow().getDecorView(), "EVA 机器人，连接与表情").performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "和 EVA 聊聊 · 桌面副驾");
        EvaCompanionActivity companion = Robolectric.buildActivity(EvaCompanionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Behind the companion's licence gate: its own port members, with the availability check passed.
        List<JSONObject> requests = new ArrayList<>();
        List<String> refusals = new ArrayList<>();
        ConversationController controller = EvaAssistantTest.behindTheGate(companion, requests,
                result -> refusals.add(result.optString("text")), published);
        EvccClient evcc = activity.knobService.commandExecutor.getEvccClient();
        await("EVCC session", evcc::isReady);
        String[][] commands = {{"打开双闪", "hazard_on"}, {"打开示廓灯", "headlight_position"}};
        int[] lamps = {HAZARD, HEADLIGHTS};
        for (int i = 0; i < commands.length; i++) {
            String text = commands[i][0], command = commands[i][1];
            // In D (gear 8 on the car service): refused with its text, nothing sent.
            CarStandIn.setProperty(CURRENT_GEAR, 0, 8);
            controller.submitText(text, 0);
            JSONObject proposal = awaitState("proposal");
            controller.resolveTask(proposal.getString("task_id"), proposal.getString("decision_token"), true);
            JSONObject refused = awaitState("failed");
            assertTrue(refused.getString("answer"), refused.getString("answer").endsWith("未确认车辆处于P挡，车外灯光未执行。"));
            assertEquals("未确认车辆处于P挡，车外灯光未执行。", refused.getJSONArray("steps").getJSONObject(0).getString("desc"));
            assertTrue(requests.isEmpty());
            // In P (gear 4): the confirmed command goes to the car tools, which stop at their licence check.
            CarStandIn.setProperty(CURRENT_GEAR, 0, 4);
            controller.submitText(text, 0);
            proposal = awaitState("proposal");
            controller.resolveTask(proposal.getString("task_id"), proposal.getString("decision_token"), true);
            awaitState("failed");
            assertEquals("sent in P", 1, requests.size());
            JSONObject sent = requests.remove(0);
            assertEquals(command, sent.getString("command"));
            assertEquals(proposal.getString("decision_token"), sent.getString("confirmation"));
            assertEquals(Collections.singletonList("请先开启吉+并完成授权。"), refusals);
            refusals.clear();
            // Behind that check: the lamp the command matches (hazard 1, 大灯模式 1), written on EVCC.
            FunctionCatalog.Binding lamp = VehicleTools.matchVehicleCommand(activity.functionStore.allBindings(), command, Integer.MIN_VALUE);
            assertEquals(lamps[i], lamp.propertyId);
            assertTrue(evcc.writeAction(lamp, "toggle", 1, lamp.writeValue, FunctionCatalog.stepValue(lamp), null, null, "step",
                    lamp.unit, KeyValueList.mappingOf(lamp)));
            await(text + " written", () -> Start.evcc.valueOf(lamp.propertyId, 0).longValue == 1L);
        }
        controller.close();
    }

    /** A knob key as KnobService.handleInput hands it on once its licence check passed. */
    private void key(int code, int direction) throws Exception {
        Method handle = KnobService.class.getDeclaredMethod("tryHandleGesture", String.class, int.class, int.class);
        handle.setAccessible(true);
        assertTrue((Boolean) handle.invoke(activity.knobService, KNOB, code, direction));
        ShadowLooper.idleMainLooper();
    }

    /** Item 2: 旋钮推荐方案 → 座椅舒适 and 冬季暖舱: a click opens the plan's menu, a turn reaches its next slot, whose function runs. */
    @Test public void knobPlansWithTheirOwnMenuOpenItAndRunTheirSlots() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        activity = Start.launchAndAddKnob();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        int[] ids = {MASSAGE, MASSAGE + 1, DEFROST, DEFROST + 1};
        for (int id : ids) Start.evcc.putProperty(id, 1, "P" + id, "INT32", "RW", EvccValue.ofLong(0));
        addPlazaFunctions(List.of("座椅", "座椅", "空调", "空调"),
                PlazaFunctionsRunTest.property("cloud:massage", "主驾按摩", ids[0], 1, "direct").put("writeValue", "1"),
                PlazaFunctionsRunTest.property("cloud:pass-massage", "副驾按摩", ids[1], 1, "direct").put("writeValue", "1"),
                PlazaFunctionsRunTest.property("cloud:defog", "前挡除雾", ids[2], 1, "direct").put("writeValue", "1"),
                PlazaFunctionsRunTest.property("cloud:rear-defog", "后窗加热除雾", ids[3], 1, "direct").put("writeValue", "1"));
        FloatingSelector selector = EntryKeyTest.selector(activity);
        EvccClient evcc = activity.knobService.commandExecutor.getEvccClient();
        await("EVCC session", evcc::isReady);
        String[][] plans = {{"座椅舒适", "主驾按摩", "副驾按摩"}, {"冬季暖舱", "前挡除雾", "后窗加热除雾"}};
        for (String[] plan : plans) {
            activity.showPresetPicker(true, null);
            click(activity, activity.getDeviceLabel(KNOB));
            click(activity, plan[0]);
            click(activity, "确认应用");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            key(ModelCodeChecker.KEY_SINGLE_CLICK, 0);
            assertTrue(plan[0] + " menu shown", selector.isShowing());
            assertEquals(plan[1], selector.currentBinding().title);
            key(ModelCodeChecker.KEY_ROTATE_CW, 1);
            assertEquals(plan[2], selector.currentBinding().title);
            // The click runs the slot behind the press's own licence check; past it, its write on EVCC.
            key(ModelCodeChecker.KEY_SINGLE_CLICK, 0);
            FunctionCatalog.Binding slot = selector.currentBinding();
            assertEquals(plan[2], slot.title);
            assertTrue(evcc.writeAction(slot, "toggle", 1, slot.writeValue, FunctionCatalog.stepValue(slot), null, null, "step",
                    slot.unit, KeyValueList.mappingOf(slot)));
            await(plan[2] + " written", () -> Start.evcc.valueOf(slot.propertyId, 1).longValue == 1L);
        }
    }

    /** The field shown in the newest window, filled in. */
    private void type(String text) {
        ArrayDeque<View> views = new ArrayDeque<>(Collections.singletonList(Views.windows(activity).get(0)));
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof EditText && view.isShown()) { ((EditText) view).setText(text); return; }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
        }
        throw new AssertionError("no field for " + text);
    }

    /** On the step picker: 设置车辆属性（EVCC） → this property, found by name, set to 1. */
    private void setPropertyStep(String name) {
        click(activity, "设置车辆属性（EVCC）");
        type(name);
        click(activity, "查询");
        click(activity, name);
        type("1");
        click(activity, "完成");
    }

    /** Item 5: a rule whose condition (车辆电量高于 50) the car reports unavailable runs neither its then nor its else steps. */
    @Test public void anUnreadableConditionRunsNeitherPath() throws Exception {
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        Start.evcc.putProperty(BATTERY, 0, "EV_BATTERY_LEVEL", "FLOAT", "R", EvccValue.ofDouble(60));
        // 自动执行 → 新建场景 → 流程画布: 车辆电量高于 50; when met FOG_LIGHTS_SWITCH 设为 1, else HAZARD_LIGHTS_SWITCH 设为 1.
        activity.showPage("automation");
        ShadowLooper.idleMainLooper();
        for (String text : new String[]{"＋ 新建场景", "流程画布", "执行条件", "添加条件", "车辆状态 · EVCC 属性", "车辆电量"}) click(activity, text);
        type(String.valueOf(BATTERY));
        click(activity, "保存并重新读取");
        click(activity, "继续");
        click(activity, "高于");
        type("50");
        click(activity, "使用这个条件");
        click(activity, "完成");
        click(activity, "点击选择什么时候开始");
        click(activity, "开机触发");
        click(activity, "●  添加下一步");
        setPropertyStep("FOG_LIGHTS_SWITCH");
        click(activity, "●  添加下一步", 1);
        click(activity, "添加新动作并自动连线");
        setPropertyStep("HAZARD_LIGHTS_SWITCH");
        click(activity, "保存并开启");
        AutomationStore.Rule rule = new AutomationStore(app).loadRules().get(0);
        // The car reports its electric level unavailable; behind the licence gate the rule runs.
        Start.evcc.report(BATTERY, 0, new EvccValue("FLOAT", null, null, null, null, "", "", false, "UNAVAILABLE", System.currentTimeMillis()));
        KnobService service = activity.knobService;
        RuleMatcherTest.passGate(service);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        service.runAutomatic(rule, service.carBridge.getGeneration());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Neither the else step nor the then step is written; the run stops on the unreadable state.
        assertEquals(0L, (long) Start.evcc.valueOf(HAZARD, 0).longValue);
        assertEquals(0L, (long) Start.evcc.valueOf(FOG, 0).longValue);
        assertEquals("未运行：未执行：条件“EV_BATTERY_LEVEL”：当前状态不可读，请到 EVCC 核对这项属性",
                new AutomationHistory(app).getMessageById(rule.ruleId));
    }
}
