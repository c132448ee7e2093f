package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.await;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.valrivex.evcc.evccapi.EvccValue;

import example.cloud.CloudStandIn;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Plaza functions from the start: a car's cloud catalog picked through 广场 → 选择车型, its two RW
 * car properties added to 功能中心, then run with 立即执行, bound to a knob key and offered in the
 * 旋钮推荐方案 preview; the plaza's 立即测试 and 立即测试标记. Every run stops at the licence gate from
 * the start; the tests drive what runs once the check has passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class PlazaFunctionsRunTest {
    private static final int MASSAGE = 356517140, PASS_MASSAGE = 356517141;
    private static final String KNOB = "AA:BB:CC:DD:EE:31";
    /** A plaza card's use, chosen before 添加到功能中心: bound to key gestures, or to a knob's menu and turns. */
    static final String KEY_USE = "按键适用 · 可直接绑定单击、双击或长按", KNOB_USE = "旋钮适用 · 适合菜单选择、档位或旋转调节";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    private MainActivity activity;

    @After public void stop() {
        if (cloud != null) cloud.close();
        CarModels.applyCurrent(null, false);
    }

    private void click(String text) {
        click(activity, text);
    }

    /** Clicks the view with this text and lets a second of looper time pass (lists close once the next page has drawn). */
    private static void click(MainActivity activity, String text) {
        Views.click(activity, text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A cloud catalog item: a car property (VHAL, Int32, RW) of this area and control mode. */
    static JSONObject property(String key, String name, int propertyId, int areaId, String controlMode) throws Exception {
        return new JSONObject().put("key", key).put("name", name).put("source", "VHAL").put("dataType", "Int32")
                .put("access", "RW").put("propertyId", propertyId).put("areaId", areaId).put("catalogRevision", 1)
                .put("controlMode", controlMode);
    }

    /** A cloud catalog item: a built-in action of the Lynk 08. */
    static JSONObject builtIn(String key, String name, String action) throws Exception {
        return new JSONObject().put("key", key).put("name", name).put("builtinAction", action).put("vehicleProfileId", "lynk-08")
                .put("propertyId", 0).put("areaId", 0).put("catalogRevision", 1).put("controlMode", "direct");
    }

    /** The Lynk 08's complete cloud catalog of this revision: these items, each listed under its category, in order. */
    static JSONObject catalog(int revision, List<String> categories, JSONObject... items) throws Exception {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < items.length; i++) {
            entries.put(new JSONObject().put("key", items[i].getString("key")).put("name", items[i].getString("name"))
                    .put("category", categories.get(i)).put("order", i + 1));
        }
        return new JSONObject().put("schema", 1).put("cloudOnlySchema", 1).put("vehicleId", "lynk-08").put("revision", revision)
                .put("items", new JSONArray(List.of(items))).put("catalogAuthoritySchema", 1).put("catalogComplete", true)
                .put("catalogEntries", entries);
    }

    /** 广场 → 选择车型 → 重新选择车机版本: the current car's cloud catalog is fetched and kept. */
    static void reselectVersion(MainActivity activity) {
        activity.showPage("plaza");
        ShadowLooper.idleMainLooper();
        click(activity, "选择车型");
        click(activity, "重新选择车机版本");
        await("the catalog", () -> CloudCatalog.loadCachedCatalog(activity.getApplication(), "lynk-08") != null);
        ShadowLooper.idleMainLooper();
    }

    /** On 广场: the function's card → its use (KEY_USE or KNOB_USE) → 添加到功能中心. */
    static void addCard(MainActivity activity, String name, String use) {
        click(activity, name);
        click(activity, use);
        click(activity, "添加到功能中心");
    }

    /** 广场 → 选择车型 → 重新选择车机版本: the current car's cloud catalog, with these items (all 座椅), is fetched and kept. */
    private void pickCatalog(JSONObject... items) throws Exception {
        cloud = CloudMaintenanceTest.pointedCloud(app);
        cloud.putCatalog("lynk-08", "", catalog(5, Collections.nCopies(items.length, "座椅"), items));
        reselectVersion(activity);
    }

    /** The two RW car properties of the catalog, each added from its plaza card (添加到功能中心). */
    private List<FunctionCatalog.Binding> addPlazaPair() throws Exception {
        Start.evcc.putProperty(MASSAGE, 1, "SEAT_MASSAGE", "INT32", "RW", EvccValue.ofLong(0));
        Start.evcc.putProperty(PASS_MASSAGE, 1, "PASS_SEAT_MASSAGE", "INT32", "RW", EvccValue.ofLong(0));
        pickCatalog(property("cloud:massage", "主驾按摩", MASSAGE, 1, "direct").put("writeValue", "1"),
                property("cloud:pass-massage", "副驾按摩", PASS_MASSAGE, 1, "direct").put("writeValue", "1"));
        List<FunctionCatalog.Binding> added = new ArrayList<>();
        for (String name : new String[]{"主驾按摩", "副驾按摩"}) {
            addCard(activity, name, KEY_USE);
            assertNotNull(find(activity, "已添加到功能中心。接下来可自行选择设备并设置操作。其他已保存功能保持原样。"));
            click("关闭");
            for (FunctionCatalog.Binding b : activity.functionStore.allBindings()) if (name.equals(b.title)) added.add(b);
        }
        assertEquals(2, added.size());
        return added;
    }

    /** The start with a stand-in knob added from the add-device page, and the car chosen. */
    private void startWithKnob() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        activity = Start.launchAndAddKnob();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
    }

    /** What the knob service logged (logAndBroadcast), in order. */
    static List<String> serviceLog() {
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JiPlus")) log.add(item.msg);
        return log;
    }

    /**
     * Behind the licence gates (KnobService.runAction's, then CarFeatureController.executeFeature's):
     * the checks executeFeature makes next, then its EVCC write of a fixed-value car property.
     */
    private void writeBehindTheGate(FunctionCatalog.Binding f) {
        assertTrue(CloudCatalog.isUsable(activity, f) && FunctionFilter.belongsToCurrentModel(f));
        assertFalse("该属性未确认可写", FunctionFilter.isEvccProperty(f) && !f.capabilityWritable);
        assertTrue(activity.knobService.commandExecutor.getEvccClient().writeAction(f, "toggle", 1, f.writeValue,
                FunctionCatalog.stepValue(f), null, null, "step", f.unit, KeyValueList.mappingOf(f)));
    }

    /** 功能中心 → ⋮ → 立即执行 on each plaza function: refused at the gate from the start, written behind it. */
    @Test public void bothPlazaFunctionsRunNowFromTheirMenu() throws Exception {
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        List<FunctionCatalog.Binding> added = addPlazaPair();
        await("EVCC session", activity.knobService.commandExecutor.getEvccClient()::isReady);
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        for (FunctionCatalog.Binding f : added) {
            click("管理 " + activity.getItemName(f));
            click("立即执行");
            assertEquals(0L, (long) Start.evcc.valueOf(f.propertyId, 1).longValue);
            writeBehindTheGate(f);
            await(f.title + " written", () -> Start.evcc.valueOf(f.propertyId, 1).longValue == 1L);
        }
    }

    /** A plaza function bound to the knob's double click (menu mode) is dispatched past the read-only check. */
    @Test public void aPlazaFunctionBoundToAKnobKeyIsDispatched() throws Exception {
        startWithKnob();
        FunctionCatalog.Binding massage = addPlazaPair().get(0);
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        click("管理 主驾按摩");
        click("绑定到设备");
        click("绑定到设备操作");
        click(activity.getDeviceLabel(KNOB));
        click("双击");
        click("保存绑定");
        assertEquals("已绑定：双击 → 主驾按摩", ShadowToast.getTextOfLatestToast());
        // Knob input is handled only behind the licence check (handleInput): a menu-mode double click
        // goes to its shortcut as handleInput hands it on once the check has passed.
        String shortcut = activity.settings.getDeviceOperation(KNOB).menuShortcut(CarModels.getCurrent().id, "double");
        assertEquals("fn:" + massage.id, shortcut);
        KnobService service = activity.knobService;
        Method run = KnobService.class.getDeclaredMethod("runActionNested", String.class, int.class, int.class,
                boolean.class, int.class, KnobService.ActionContext.class);
        run.setAccessible(true);
        // (Without the press's ActionContext, whose isValid checks the licence again.)
        run.invoke(service, shortcut, ModelCodeChecker.KEY_DOUBLE_CLICK, 0, false, 0, null);
        ShadowLooper.idleMainLooper();
        List<String> log = serviceLog();
        assertTrue(log.toString(), log.contains("映射 双击 → 功能 主驾按摩"));
        // The feature controller's own licence check stops the write from the start.
        assertTrue(log.toString(), log.contains("吉+ 未激活或车辆与授权不一致，本次操作未执行"));
    }

    /** 旋钮推荐方案 → 座椅舒适: both plaza functions in the library fill their slots in the preview. */
    @Test public void bothPlazaFunctionsAreOfferedInTheKnobSchemePreview() throws Exception {
        startWithKnob();
        addPlazaPair();
        activity.showPresetPicker(true, null);
        click(activity.getDeviceLabel(KNOB));
        click("座椅舒适");
        assertNotNull(find(activity, "方案预览"));
        assertNotNull(find(activity, "主驾按摩 · 主驾按摩"));
        assertNotNull(find(activity, "副驾按摩 · 副驾按摩"));
    }

    /** 立即测试 (盯盯车标记录像) and 立即测试标记 (灵视一键标记): stopped at the gate, sent behind it. */
    @Test public void thePlazaTestButtonsSendTheirCommandAndMark() throws Exception {
        DashcamAndKtvTest.install(app, FunctionCenter.TARGET_PACKAGE, "1.4.0", 2);
        DashcamAndKtvTest.install(app, EvcamMarker.EVCAM_PACKAGE, "1.0", 1);
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        pickCatalog(builtIn("cloud:surcam-mark", "盯盯车标记录像", "SURCAM_MARK"), builtIn("cloud:lingshi", "灵视一键标记", "LINGSHI_MARK"));
        click("盯盯车标记录像");
        click("立即测试");
        click("关闭");
        click("灵视一键标记");
        click("立即测试标记");
        // From the start both stop at the licence gate: nothing is broadcast to either app.
        assertEquals("[]", sentToTheApps().toString());
        // Behind the gate: what CarFeatureController.executeAction runs for each once its checks passed.
        CarFeatureController car = activity.knobService.commandExecutor;
        Method surCam = CarFeatureController.class.getDeclaredMethod("sendSurCamCommand", String.class);
        surCam.setAccessible(true);
        surCam.invoke(car, "SURCAM_MARK");
        Method mark = CarFeatureController.class.getDeclaredMethod("showLingshiMark");
        mark.setAccessible(true);
        mark.invoke(car);
        assertEquals("[" + FunctionCenter.Command.MARK.actionUri + ", " + EvcamMarker.MARK_ACTION + "]", sentToTheApps().toString());
    }

    /** The broadcasts sent to SurCamX and evcam, in order. */
    private List<String> sentToTheApps() {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (FunctionCenter.TARGET_PACKAGE.equals(i.getPackage()) || EvcamMarker.EVCAM_PACKAGE.equals(i.getPackage())) sent.add(i.getAction());
        }
        return sent;
    }
}
