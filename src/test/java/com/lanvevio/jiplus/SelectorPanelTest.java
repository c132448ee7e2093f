package com.lanvevio.jiplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The selector's own parts: the overlay layout preview's 取消, and the selector's value panel,
 * its style from the settings and the current value on each row's second line; in arc and ring
 * style the selected row in the lit sector; a function's status on its first showing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class SelectorPanelTest {
    private static final String KNOB = "AA:BB:CC:DD:EE:31";

    private MainActivity activity;
    private KnobService service;

    /** The start, with a stand-in knob added from the add-device page as a user does. */
    private void startWithKnob() throws Exception {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        activity = Start.launchAndAddKnob();
        service = (KnobService) Start.SERVICES.get(KnobService.class.getName()).get();
    }

    @After public void leaveTheCar() {
        CarModels.applyCurrent(null, false);
    }

    /** The overlay window (not a dialog) added through this context's window manager that shows this text. */
    private static View overlay(Context context, String text) {
        List<View> added = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View root : added) if (Views.find(root, text) != null) return root;
        return null;
    }

    @Test public void cancelPutsTheMovedOverlayLayoutBack() throws Exception {
        startWithKnob();
        // Behind dispatchCommand's licence check: the layout preview opens, with openAdjustment's
        // card (完成调整, 取消, 水平居中, 垂直居中) beside it.
        Method preview = KnobService.class.getDeclaredMethod("showOverlayLayout", String.class,
                PickerKinds.PanelMode.class, String.class, int.class);
        preview.setAccessible(true);
        preview.invoke(service, KNOB, PickerKinds.PanelMode.AUTO, null, 3);
        Method card = ThemeApplier.class.getDeclaredMethod("showAdjustCard", Activity.class, String.class,
                KnobService.class, Runnable.class);
        card.setAccessible(true);
        card.invoke(null, activity, "完成调整", service, (Runnable) () -> { });
        ShadowLooper.idleMainLooper();
        float[] before = service.getSensorValues("bar");
        assertNotNull(before);
        // 垂直居中 moves the bar and saves it at once; 取消 then puts it back where it was.
        View adjustCard = overlay(activity, "完成调整");
        Views.click(adjustCard, "垂直居中");
        assertNotEquals(before[3], service.getSensorValues("bar")[3], 0f);
        Views.click(adjustCard, "取消");
        assertArrayEquals(before, service.getSensorValues("bar"), 0f);
        assertEquals("已垂直居中（相对安全区）", ShadowToast.getTextOfLatestToast());
    }

    @Test public void restoreDefaultInThePositionEditorPutsTheMovedBarBack() throws Exception {
        startWithKnob();
        // The full-screen position editor (a target screen's 调整位置), its preview opened behind
        // dispatchCommand's licence check.
        Method editor = ThemeApplier.class.getDeclaredMethod("startPositionEditor", Activity.class,
                DeviceRepository.class, KnobService.class, String.class, PickerKinds.PanelMode.class, String.class);
        editor.setAccessible(true);
        editor.invoke(null, activity, new DeviceRepository(activity), service, KNOB, PickerKinds.PanelMode.AUTO, null);
        Method preview = KnobService.class.getDeclaredMethod("showOverlayLayout", String.class,
                PickerKinds.PanelMode.class, String.class, int.class);
        preview.setAccessible(true);
        preview.invoke(service, KNOB, PickerKinds.PanelMode.AUTO, null, 3);
        ShadowLooper.idleMainLooper();
        float[] before = service.getSensorValues("bar");
        assertNotNull(before);
        // The editor's drag step moves the bar and saves it; 恢复当前默认 puts it back at its default.
        service.canStartMode("bar", 6000, 6000, 5000, 5000, true);
        assertNotEquals(before[2], service.getSensorValues("bar")[2], 0f);
        Views.click(activity, "恢复当前默认");
        assertArrayEquals(before, service.getSensorValues("bar"), 0f);
        assertEquals("已恢复默认位置和大小", ShadowToast.getTextOfLatestToast());
    }

    @Test public void selectorShowsValueAndLevelInItsPanelInTheChosenStyleWithRowValues() throws Exception {
        startWithKnob();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        FunctionCatalog.Binding temp = slider("空调温度", "HVAC_TEMP", 358614275, 1, "0.5", "16", "32");
        FunctionCatalog.Binding fan = slider("空调风量", "HVAC_FAN", 356517120, 5, "1", "0", "9");
        // The selector style the settings chose.
        new DeviceRepository(activity).setSelectorStyle(DeviceRepository.LAYOUT_RING);
        Field field = KnobService.class.getDeclaredField("session");
        field.setAccessible(true);
        FloatingSelector selector = (FloatingSelector) field.get(service);
        // Behind the licence check of the knob's input: a rotation shows the function wheel, and its
        // adjusting step (handleTouchEvent's @adjust) locks it to the temperature.
        selector.showFunctionWheel(Arrays.asList(temp, fan), temp.id, temp);
        Method adjust = KnobService.class.getDeclaredMethod("adjustLockedBinding", FunctionCatalog.Binding.class, int.class);
        adjust.setAccessible(true);
        adjust.invoke(service, temp, 1);
        ShadowLooper.idleMainLooper();
        View panel = overlay(activity.getApplicationContext(), "按键操作后显示当前状态");
        assertNotNull(panel);
        Views.await("the value in the panel", () -> Views.find(panel, "当前值：22") != null);
        assertEquals(0.375, level(selector), 0.01);
        // Each row has its function's value on its second line.
        Views.await("the rows' values", () -> rowValue(selector, 0).equals("22") && rowValue(selector, 1).equals("3"));
        assertNotNull(Views.find(selector.overlayView, RingGaugeView.class));
        assertNull(Views.find(selector.overlayView, FloatingSelector.DialView.class));
        // A step up shows the value expected and its level.
        selector.applyDelta(1);
        ShadowLooper.idleMainLooper();
        assertNotNull(Views.find(panel, "当前值：22.5"));
        assertEquals(0.406, level(selector), 0.01);
    }

    /** 功能中心 → ＋ 添加功能 → 点选车控 → 空调 → the property → 添加为功能: the function the picker added. */
    private FunctionCatalog.Binding addHvacFunction(String label) {
        List<String> before = Arrays.asList(activity.functionStore.ids());
        activity.findViewById(R.id.stage_action_functions).performClick();
        ShadowLooper.idleMainLooper();
        Views.click(activity, "＋ 添加功能");
        Views.click(activity, "点选车控");
        Views.click(activity, "空调");
        Views.await("the HVAC rows", () -> Views.find(activity, label) != null);
        Views.click(activity, label);
        Views.await("the detail", () -> Views.find(activity, "添加为功能") != null);
        Views.click(activity, "添加为功能");
        for (FunctionCatalog.Binding binding : activity.functionStore.visibleBindings()) {
            if (!before.contains(binding.id)) return binding;
        }
        throw new AssertionError("not added: " + label);
    }

    /** The knob service's selector. */
    private FloatingSelector selector() throws Exception {
        Field field = KnobService.class.getDeclaredField("session");
        field.setAccessible(true);
        return (FloatingSelector) field.get(service);
    }

    /** 设置 → 维护 → 配置备份 → 导入配置文件: the file 导出配置文件 writes, with this selector style. */
    private void importSelectorStyle(String style) throws Exception {
        JSONObject config = new JSONObject(ConfigIo.toConfigJson(activity.settings, activity.functionStore));
        File file = new File(activity.getCacheDir(), "style.json");
        java.nio.file.Files.write(file.toPath(), config.put("selectorStyle", style).toString().getBytes("UTF-8"));
        activity.showPage("settings");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_maintenance).performClick();
        activity.findViewById(R.id.settings_configuration_backup).performClick();
        ShadowLooper.idleMainLooper();
        Views.click(activity, "导入配置文件");
        Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Views.await("配置已导入", () -> Views.find(activity, "配置已导入") != null);
        Views.click(activity, "知道了");
    }

    @Test public void inArcAndRingStyleTheSelectedRowTurnsIntoTheLitSector() throws Exception {
        startWithKnob();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        List<FunctionCatalog.Binding> functions = Arrays.asList(addHvacFunction("空调风量"),
                addHvacFunction("空调温度"), addHvacFunction("空调电源"));
        FloatingSelector selector = selector();
        Method key = KnobService.class.getDeclaredMethod("handleLockedKey", String.class, int.class, int.class);
        key.setAccessible(true);
        for (String style : new String[] {DeviceRepository.ARC_LAYOUT, DeviceRepository.LAYOUT_RING}) {
            importSelectorStyle(style);
            // Behind the licence check of the knob's input (dispatchDirectControl): the wheel as a
            // turn shows it (handleTouchEvent), then two turns, which locked browsing steps.
            selector.showFunctionWheel(functions, functions.get(0).id, functions.get(0));
            for (int turn = 0; turn < 2; turn++) {
                key.invoke(service, KNOB, ModelCodeChecker.KEY_ROTATE_CW, 1);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            // The selected row's centre lies within the lit 90° sector (canvas angles, clockwise from 3 o'clock).
            assertEquals(functions.get(2), selector.getSelectedBinding());
            View row = selector.dialOrbit.getChildAt(2);
            float half = selector.dialOrbit.getWidth() / 2f;
            double angle = Math.toDegrees(Math.atan2(row.getTranslationY() + row.getHeight() / 2f - half,
                    row.getTranslationX() + row.getWidth() / 2f - half));
            float start = RingGaugeView.startAngle(DeviceRepository.ARC_LAYOUT.equals(style), RingGaugeView.SWEEP_DEGREES);
            assertEquals(style, start + RingGaugeView.SWEEP_DEGREES / 2, (angle + 360) % 360, RingGaugeView.SWEEP_DEGREES / 2);
        }
    }

    @Test public void aFunctionShownTheFirstTimeReadsItsStatus() throws Exception {
        activity = (MainActivity) Start.launch();
        service = (KnobService) Start.SERVICES.get(KnobService.class.getName()).get();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        FunctionCatalog.Binding fan = addHvacFunction("空调风量");
        // Behind sendCommandEntry's licence check: the function on the selector's dial.
        FloatingSelector selector = selector();
        selector.showDialBinding(fan);
        Views.await("the status line", () -> selector.statusText.getText().toString().equals("3"));
    }

    private FunctionCatalog.Binding slider(String title, String action, int property, int area, String step,
                                           String min, String max) {
        FunctionCatalog.Binding binding = new FunctionCatalog.Binding(activity.functionStore.newFunctionId(), title,
                action, property, area, "AUTO", "", step, FunctionCatalog.TYPE_SLIDER, min, max);
        binding.vehicleProfileId = CarModels.getCurrent().id;
        // Listed in the selector (a recommended catalogue function is).
        binding.showInSelector = true;
        activity.functionStore.saveBinding(binding);
        return binding;
    }

    private static String rowValue(FloatingSelector selector, int row) {
        if (selector.dialOrbit.getChildCount() <= row) return "";
        View line = ((ViewGroup) selector.dialOrbit.getChildAt(row)).getChildAt(1);
        return line.getVisibility() == View.VISIBLE ? ((TextView) line).getText().toString() : "";
    }

    /** The panel's level bar: how far its fill reaches along the track. */
    private static double level(FloatingSelector selector) throws Exception {
        Field track = PickerKinds.class.getDeclaredField("progressTrack");
        Field fill = PickerKinds.class.getDeclaredField("thumbView");
        track.setAccessible(true);
        fill.setAccessible(true);
        ShadowLooper.idleMainLooper();
        return ((View) fill.get(selector.panel)).getLayoutParams().width
                / (double) ((View) track.get(selector.panel)).getWidth();
    }
}
