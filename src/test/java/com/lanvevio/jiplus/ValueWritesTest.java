package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.await;
import static com.lanvevio.jiplus.Views.click;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valrivex.evcc.evccapi.EvccValue;

import example.cloud.CloudStandIn;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The values a function writes, from the start: a plaza slider moves by its step inside its range,
 * a plaza switch and a vehicle-form function step through their 档位, and the service log names a
 * write's unit, not its kind. Runs stop at the licence gate (no licence verifies); each write here
 * is what the feature controller sends once that check has passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class ValueWritesTest {
    private static final int BRIGHTNESS = 289476420;
    private static final int SEAT_HEAT = 356517131;

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    private MainActivity activity;

    @After public void stop() {
        if (cloud != null) cloud.close();
        CarModels.applyCurrent(null, false);
    }

    /** The start, on a Lynk 08 chosen on the activation page. */
    private void start() throws Exception {
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
    }

    /** The start with the cloud's catalog of two functions and the car's two properties they write. */
    private void startWithCatalog() throws Exception {
        cloud = CloudMaintenanceTest.pointedCloud(app);
        JSONObject slider = PlazaFunctionsRunTest.property("cloud:ambient", "氛围灯亮度", BRIGHTNESS, 0, "slider")
                .put("minValue", "15").put("maxValue", "45").put("step", "5");
        JSONObject gears = PlazaFunctionsRunTest.property("cloud:seat-heat", "座椅加热", SEAT_HEAT, 0, "options").put("mapping", "0=关;1=低;2=中;3=高");
        cloud.putCatalog("lynk-08", "", PlazaFunctionsRunTest.catalog(50, List.of("灯光", "座椅"), slider, gears).put("systemVersion", "车机 1.0"));
        start();
        Start.evcc.putProperty(BRIGHTNESS, 0, "AMBIENT_LIGHT_BRIGHTNESS", "INT32", "RW", EvccValue.ofLong(25));
        Start.evcc.putProperty(SEAT_HEAT, 0, "SeatHeatLvl", "INT32", "RW", EvccValue.ofLong(0), "0", "1", "2", "3");
    }

    /** 广场 → 刷新云端目录 (once), then the function's card → 旋钮适用 → 添加到功能中心. */
    private FunctionCatalog.Binding addFromPlaza(String name) throws Exception {
        activity.showPage("plaza");
        ShadowLooper.idleMainLooper();
        if (CloudCatalog.loadCachedCatalog(app, "lynk-08") == null) {
            click(activity, "刷新云端目录");
            await("the catalog", () -> CloudCatalog.loadCachedCatalog(app, "lynk-08") != null && find(activity, name) != null);
        }
        PlazaFunctionsRunTest.addCard(activity, name, PlazaFunctionsRunTest.KNOB_USE);
        for (FunctionCatalog.Binding b : activity.functionStore.visibleBindings()) if (name.equals(b.title)) return b;
        throw new AssertionError("not added: " + name);
    }

    /**
     * What CarFeatureController.executeFeature writes for a car-property function with this step
     * count once its licence check has passed: the kind it names the property (featureKindFor),
     * the function's step, range, adjustment mode and mapping, on the service's EVCC client; the
     * written value as the stand-in then holds it.
     */
    private long writeBehindTheGate(FunctionCatalog.Binding function, int mode) throws Exception {
        EvccClient evcc = activity.knobService.commandExecutor.getEvccClient();
        await("EVCC session", evcc::isReady);
        Method kindFor = CarFeatureController.class.getDeclaredMethod("featureKindFor", String.class, int.class);
        kindFor.setAccessible(true);
        String kind = (String) kindFor.invoke(null, function.action, function.propertyId);
        AtomicReference<String> done = new AtomicReference<>();
        assertTrue(evcc.writeActionWithResult(function, kind, mode, function.writeValue, FunctionCatalog.stepValue(function),
                FunctionCatalog.minValue(function), FunctionCatalog.maxValue(function), FunctionCatalog.adjustmentMode(function),
                function.unit, KeyValueList.mappingOf(function), (status, error) -> done.set(error == null ? status : error)));
        await("the write", () -> done.get() != null);
        return Start.evcc.valueOf(function.propertyId, function.areaId).longValue;
    }

    /** The plaza slider (15–45, step 5, at 25) moves by its step with each knob turn and stops at 45. */
    @Test public void aPlazaSliderMovesByItsStepAndStopsAtItsMax() throws Exception {
        startWithCatalog();
        FunctionCatalog.Binding brightness = addFromPlaza("氛围灯亮度");
        List<Long> values = new ArrayList<>();
        for (int turn = 0; turn < 5; turn++) values.add(writeBehindTheGate(brightness, 1));
        assertEquals(List.of(30L, 35L, 40L, 45L, 45L), values);
    }

    /** The plaza switch with four 档位 steps through them and wraps. */
    @Test public void aPlazaSwitchStepsItsFourGears() throws Exception {
        startWithCatalog();
        FunctionCatalog.Binding seat = addFromPlaza("座椅加热");
        List<Long> values = new ArrayList<>();
        for (int click = 0; click < 4; click++) values.add(writeBehindTheGate(seat, 0));
        assertEquals(List.of(1L, 2L, 3L, 0L), values);
    }

    /** 点选车控 → 座椅 → the seat property → 添加为功能, its 档位映射 0=关闭;5=温热;10=炽热 saved; a run and two knob clicks step 0 → 5 → 10 → 0. */
    @Test public void aVehicleFormFunctionStepsItsGears() throws Exception {
        start();
        Start.evcc.putProperty(SEAT_HEAT, 0, "SeatHeatLvl", "INT32", "RW", EvccValue.ofLong(0), "0", "5", "10");
        activity.findViewById(R.id.stage_action_functions).performClick();
        ShadowLooper.idleMainLooper();
        click(activity, "＋ 添加功能");
        click(activity, "点选车控");
        click(activity, "座椅");
        await("the seat row", () -> find(activity, "SeatHeatLvl") != null);
        click(activity, "SeatHeatLvl");
        await("detail", () -> find(activity, "添加为功能") != null);
        click(activity, "添加为功能");
        View form = find(activity, "档位映射").getRootView();
        String[][] gears = {{"0", "关闭"}, {"5", "温热"}, {"10", "炽热"}};
        for (int i = 0; i < gears.length; i++) click(activity, "＋ 添加档位");
        List<EditText> values = withHint(form, "写入值", new ArrayList<>());
        List<EditText> names = withHint(form, "档位名称", new ArrayList<>());
        for (int i = 0; i < gears.length; i++) {
            values.get(i).setText(gears[i][0]);
            names.get(i).setText(gears[i][1]);
        }
        click(activity, "保存");
        FunctionCatalog.Binding seat = null;
        for (FunctionCatalog.Binding b : activity.functionStore.visibleBindings()) if (b.propertyId == SEAT_HEAT) seat = b;
        assertEquals("0=关闭;5=温热;10=炽热", seat.mapping);
        assertEquals(List.of(5L, 10L, 0L), List.of(writeBehindTheGate(seat, 0), writeBehindTheGate(seat, 1), writeBehindTheGate(seat, 1)));
    }

    /** 查看运行日志 shows the HVAC temperature and fog writes (as executeAction's branches send them behind the check) without their kind. */
    @Test public void theRunLogNamesNoKind() throws Exception {
        activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_maintenance).performClick();
        activity.findViewById(R.id.settings_toggle_logs).performClick();
        EvccClient evcc = activity.knobService.commandExecutor.getEvccClient();
        await("EVCC session", evcc::isReady);
        assertTrue(evcc.adjustProperty(358614275, 1, "空调温度", "temperature", 1, "", 0.5, 16.0, 32.0));
        assertTrue(evcc.toggleProperty(289410578, 0, "雾灯", "toggle", 0));
        TextView log = activity.findViewById(R.id.page_log);
        await("the writes in the log", () -> log.getText().toString().contains("雾灯 → 1"));
        String text = log.getText().toString();
        assertTrue(text, text.contains("空调温度 → 22.5\n") && text.contains("雾灯 → 1\n"));
    }

    /** The visible text fields with this hint, in layout order. */
    private static List<EditText> withHint(View view, String hint, List<EditText> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) out.add((EditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            withHint(((ViewGroup) view).getChildAt(i), hint, out);
        }
        return out;
    }
}
