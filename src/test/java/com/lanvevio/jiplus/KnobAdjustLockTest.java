package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.PlazaFunctionsRunTest.serviceLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrivex.evcc.evccapi.EvccValue;

import example.cloud.CloudStandIn;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * From the start: three plaza functions (副驾风量 with four 档位, two sliders) added to a
 * knob's menu; the knob's 旋转调节 and its lock, the switch's first step, and the menu naming what is
 * selected. Knob input and car writes stop at the licence gates from the start; the tests hand the
 * knob's keys on as handleInput does once its check passed, and send the write that follows the
 * second check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class KnobAdjustLockTest {
    private static final String KNOB = "AA:BB:CC:DD:EE:35";
    private static final int FAN = 356517150, GLOW = 356517151, TEMP = 356517152;
    private static final int CLICK = ModelCodeChecker.KEY_SINGLE_CLICK, TURN = ModelCodeChecker.KEY_ROTATE_CW;
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    private MainActivity activity;
    private FloatingSelector selector;

    @After public void stop() {
        if (cloud != null) cloud.close();
        CarModels.applyCurrent(null, false);
    }

    private void click(String text) {
        Views.click(activity, text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * The start with a knob added and the car chosen; 广场 → 选择车型 with 副驾风量 (0–3, at 中风) and
     * 副驾温度 (16–32, at 22) under 空调 and 星环氛围亮度 (0–45 by 5, at 25) under 灯光, each added for
     * knobs; all three in the knob's 菜单选择.
     */
    private void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        activity = Start.launchAndAddKnob();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        Start.evcc.putProperty(FAN, 1, "HVAC_FAN_SPEED", "INT32", "RW", EvccValue.ofLong(2));
        Start.evcc.putProperty(GLOW, 1, "AMBIENT_BRIGHTNESS", "INT32", "RW", EvccValue.ofLong(25));
        Start.evcc.putProperty(TEMP, 4, "HVAC_TEMP", "INT32", "RW", EvccValue.ofLong(22));
        cloud = CloudMaintenanceTest.pointedCloud(app);
        cloud.putCatalog("lynk-08", "", PlazaFunctionsRunTest.catalog(5, List.of("空调", "灯光", "空调"),
                PlazaFunctionsRunTest.property("cloud:fan", "副驾风量", FAN, 1, "options").put("mapping", "0=关闭;1=微风;2=中风;3=强风"),
                PlazaFunctionsRunTest.property("cloud:glow", "星环氛围亮度", GLOW, 1, "slider")
                        .put("minValue", "0").put("maxValue", "45").put("step", "5"),
                PlazaFunctionsRunTest.property("cloud:temp", "副驾温度", TEMP, 4, "slider")
                        .put("minValue", "16").put("maxValue", "32").put("step", "1")));
        PlazaFunctionsRunTest.reselectVersion(activity);
        for (String name : new String[]{"副驾风量", "星环氛围亮度", "副驾温度"}) {
            PlazaFunctionsRunTest.addCard(activity, name, PlazaFunctionsRunTest.KNOB_USE);
            click("关闭");
        }
        EntryKeyTest.setMenu(activity, KNOB, "副驾风量", "星环氛围亮度", "副驾温度");
        selector = EntryKeyTest.selector(activity);
    }

    private void keys(int... codes) throws Exception {
        for (int code : codes) EntryKeyTest.key(activity, KNOB, code);
    }

    /** A turn, with the car write that follows the licence gate for what it adjusted (waited for). */
    private void turn() throws Exception {
        int before = serviceLog().size();
        AtomicBoolean written = new AtomicBoolean(true);
        EntryKeyTest.key(activity, KNOB, TURN, () -> {
            FunctionCatalog.Binding f = selector.currentBinding();
            List<String> log = serviceLog();
            for (String line : log.subList(before, log.size())) {
                if (line.startsWith("调节已锁定功能 " + f.title) || line.startsWith("选择 " + f.title)) writeBehindTheGate(f, written);
            }
        });
        Views.await("the write", written::get);
    }

    /**
     * What CarFeatureController.executeFeature writes once its licence check has passed: the option
     * the selector chose as a fixed value, or one step of a slider within its range.
     */
    private void writeBehindTheGate(FunctionCatalog.Binding f, AtomicBoolean written) {
        String option = selector.getSelectedValue();
        boolean slider = option.isEmpty();
        written.set(false);
        assertTrue(activity.knobService.commandExecutor.getEvccClient().writeActionWithResult(f, "toggle", slider ? 1 : 0, option,
                FunctionCatalog.stepValue(f), slider ? FunctionCatalog.minValue(f) : null, slider ? FunctionCatalog.maxValue(f) : null,
                slider ? FunctionCatalog.adjustmentMode(f) : "step", f.unit, KeyValueList.mappingOf(f), (status, error) -> written.set(true)));
    }

    private static long car(int property, int area) {
        return Start.evcc.valueOf(property, area).longValue;
    }

    /** Waits for the value panel to show this. */
    private void panelShows(String text) {
        Views.await(text, () -> text.equals(panel()));
    }

    /** The value panel beside the card: its function's name and its 当前值 line; "" when none shows. */
    private String panel() {
        List<View> added = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View root : added) {
            String value = valueLine(root);
            if (value == null) continue;
            List<String> texts = new ArrayList<>();
            Start.collectTexts(root, texts);
            return texts.get(0) + " " + value;
        }
        return "";
    }

    private static String valueLine(View view) {
        CharSequence line = view.getContentDescription();
        if (view.isShown() && line != null && line.toString().startsWith("当前值：")) return line.toString();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = valueLine(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The row the card's dial marks as selected. */
    private String selected() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        for (int i = 0; i < selector.dialOrbit.getChildCount(); i++) {
            View row = selector.dialOrbit.getChildAt(i);
            if (row.getScaleX() > 1f) return ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
        }
        return "";
    }

    /** 灯光 → 星环氛围亮度 → 旋转调节: five turns, each on the panel; the car stops at its max. */
    @Test public void fiveTurnsInRotationAdjustTheNumericFunction() throws Exception {
        start();
        keys(CLICK, TURN, CLICK, CLICK);
        assertEquals("旋转调节 · 单击返回", selector.titleText.getText().toString());
        for (long value : new long[]{30, 35, 40, 45, 45}) {
            turn();
            assertEquals(value, car(GLOW, 1));
            panelShows("星环氛围亮度 当前值：" + value);
        }
        assertEquals("已锁定：星环氛围亮度", ShadowToast.getTextOfLatestToast());
        assertEquals(5, serviceLog().stream().filter(line -> line.startsWith("调节已锁定功能 星环氛围亮度")).count());
    }

    /** A click in 旋转调节 releases the function; the next turn browses; the card then hides on its timer. */
    @Test public void aClickReleasesTheLockAndTheCardHidesOnItsTimer() throws Exception {
        start();
        keys(CLICK, TURN, CLICK, CLICK);
        turn();
        keys(CLICK);
        List<String> log = serviceLog();
        assertEquals("已释放 星环氛围亮度，旋转恢复浏览", log.get(log.size() - 1));
        keys(TURN);
        assertEquals("灯光 · 转动选择，单击进入", selector.titleText.getText().toString());
        assertEquals("返回分类", selected());
        ShadowLooper.idleMainLooper(activity.settings.getSelectorDuration() + 500L, TimeUnit.MILLISECONDS);
        assertFalse(selector.isShowing());
    }

    /** 空调 → 副驾风量 at 中风 → 旋转调节: the turns write 强风, then 关闭; the click confirms 关闭. */
    @Test public void theSwitchStepsFromItsValueReadFromTheCar() throws Exception {
        start();
        keys(CLICK, CLICK, CLICK);
        turn();
        assertEquals(3L, car(FAN, 1));
        turn();
        assertEquals(0L, car(FAN, 1));
        keys(CLICK);
        assertTrue(serviceLog().contains("确认 副驾风量 → 关闭"));
    }

    /** 停留自动锁定 on: resting on 副驾温度 locks it, and the following turns adjust it. */
    @Test public void aDwellAutoLockTakesTheFollowingTurns() throws Exception {
        start();
        click("停留锁定关闭 · 按分类浏览");
        click("停留自动锁定");
        click("保存");
        keys(CLICK, CLICK, TURN);
        ShadowLooper.idleMainLooper(activity.settings.getDwellAutoLockSeconds(KNOB) * 1000L + 100L, TimeUnit.MILLISECONDS);
        assertEquals("旋转调节 · 单击返回", selector.titleText.getText().toString());
        turn();
        turn();
        assertEquals(24L, car(TEMP, 4));
        assertEquals("副驾温度", selector.titleText.getText().toString());
        panelShows("副驾温度 当前值：24");
    }

    /** 轮换调节 with 副驾温度 and 星环氛围亮度: after a click, the turns adjust the second under its own name. */
    @Test public void aSecondFunctionIsAdjustedUnderItsOwnName() throws Exception {
        start();
        click("锁定浏览 · 单击锁定／解锁，旋转浏览或调节");
        click("轮换调节");
        click("副驾温度");
        click("星环氛围亮度");
        click("保存");
        // Behind dispatchDirectControl's licence check: the knob's keys in its 轮换调节.
        Method key = KnobService.class.getDeclaredMethod("handleLockedKey", String.class, int.class, int.class);
        key.setAccessible(true);
        for (int code : new int[]{TURN, CLICK, TURN}) {
            key.invoke(activity.knobService, KNOB, code, code == TURN ? 1 : 0);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(serviceLog().contains("已锁定：星环氛围亮度"));
        panelShows("星环氛围亮度 当前值：25");
    }

    /** Each browse turn marks the category, then (inside it) the function, now selected. */
    @Test public void eachBrowseTurnNamesWhatIsSelected() throws Exception {
        start();
        keys(CLICK);
        assertEquals("选择分类 · 单击进入", selector.titleText.getText().toString());
        keys(TURN);
        assertEquals("灯光", selected());
        keys(TURN, CLICK, TURN);
        assertEquals("空调 · 转动选择，单击进入", selector.titleText.getText().toString());
        assertEquals("副驾温度", selected());
    }

    /**
     * A turn in 轮换调节 as dispatchDirectControl hands it on behind its licence check (the selector
     * serving the knob, then handleLockedKey), with the switch's write behind the second gate and
     * the read-back of the value chosen (armPendingPress's timer).
     */
    private void cycleTurn() throws Exception {
        int before = serviceLog().size();
        Method key = KnobService.class.getDeclaredMethod("handleLockedKey", String.class, int.class, int.class);
        key.setAccessible(true);
        selector.select(KNOB);
        key.invoke(activity.knobService, KNOB, TURN, 1);
        // The turn that shows the switch steps once its value is read.
        Views.await("the step", () -> serviceLog().subList(before, serviceLog().size()).stream().anyMatch(line -> line.startsWith("选择 副驾风量")));
        AtomicBoolean written = new AtomicBoolean(true);
        writeBehindTheGate(selector.currentBinding(), written);
        Views.await("the write", written::get);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
    }

    /** 轮换调节 with 副驾风量 at 中风: turns go to 强风, then 关闭, on the panel; after 底板透明度 changes a turn shows it again. */
    @Test public void theSwitchInRotationStepsOnThePanelAndShowsAgainAfterTheAlpha() throws Exception {
        start();
        click("锁定浏览 · 单击锁定／解锁，旋转浏览或调节");
        click("轮换调节");
        click("副驾风量");
        click("保存");
        cycleTurn();
        assertEquals(3L, car(FAN, 1));
        panelShows("副驾风量 当前值：强风");
        cycleTurn();
        assertEquals(0L, car(FAN, 1));
        panelShows("副驾风量 当前值：关闭");
        // 设置 → 悬浮菜单位置 → 底板透明度 one step up.
        Views.click(activity.findViewById(R.id.stage_action_settings));
        Views.click(activity.findViewById(R.id.settings_overlay));
        Views.find(Views.windows(activity).get(0), SeekBar.class).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("", panel());
        cycleTurn();
        assertEquals(1L, car(FAN, 1));
        panelShows("副驾风量 当前值：微风");
    }

    /** 按键动作 → 手势直达 → 这台设备: 左旋 and 右旋 on this function, 完成配置, 保存. */
    private void bindTurns(String function) {
        EntryKeyTest.openKeyActions(activity, KNOB, "手势直达");
        ListView list = Views.find(Views.windows(activity).get(0), ListView.class);
        Views.click(list.getAdapter().getView(list.getCount() - 1, null, list), "这台设备");
        for (String gesture : new String[]{"左旋", "右旋"}) {
            click(gesture);
            click("从功能中心选择");
            click(function);
        }
        click("完成配置");
        click("保存");
    }

    /**
     * A 手势直达 turn as handleInput hands it to handleDirectGesture once its licence check passed;
     * it stops at the press's ActionContext, whose isValid checks the licence again. Behind that
     * check executeAction, with 开启旋转调节条 on, shows the turn's function and arms its pending
     * request; executeFeature's write behind its own check (one step or option in the turn's
     * direction) answers the request's callback.
     */
    private void directTurn(int code) throws Exception {
        KnobService service = activity.knobService;
        String gesture = activity.settings.getKeyGesture(code, false);
        int direction = code == TURN ? 1 : -1;
        ActionConfig keys = activity.settings.getDeviceOperation(KNOB);
        Method handle = KnobService.class.getDeclaredMethod("handleDirectGesture", String.class, ActionConfig.class,
                List.class, String.class, int.class, int.class);
        handle.setAccessible(true);
        handle.invoke(service, KNOB, keys, List.of(gesture), gesture, code, direction);
        FunctionCatalog.Binding f = activity.functionStore.findBinding(
                keys.directSet(CarModels.getCurrent().id, ActionUtil.buttonGroup(gesture)).findSet("").getTarget(gesture));
        selector.showFunction(f, KNOB, direction);
        Method entry = KnobService.class.getDeclaredMethod("createPendingEntry", FunctionCatalog.Binding.class, String.class, String.class);
        entry.setAccessible(true);
        KnobCallbackAdapter callback = new KnobCallbackAdapter(service, (KnobService.PendingRequest) entry.invoke(service, f, KNOB, selector.keyLabelFor(f)));
        AtomicBoolean written = new AtomicBoolean();
        assertTrue(service.commandExecutor.getEvccClient().writeActionWithResult(f, "toggle", direction, "", FunctionCatalog.stepValue(f),
                FunctionCatalog.minValue(f), FunctionCatalog.maxValue(f), FunctionCatalog.adjustmentMode(f), f.unit, KeyValueList.mappingOf(f),
                (status, error) -> {
                    callback.onResult(status, error);
                    written.set(true);
                }));
        Views.await("the write", written::get);
    }

    /** 手势直达 with 左旋/右旋 on the slider, then on the switch; each turn shows the function and its new value. */
    @Test public void directTurnsShowTheFunctionAndItsNewValue() throws Exception {
        start();
        bindTurns("星环氛围亮度");
        directTurn(TURN);
        assertEquals(30L, car(GLOW, 1));
        panelShows("星环氛围亮度 当前值：30");
        directTurn(ModelCodeChecker.KEY_ROTATE_CCW);
        directTurn(ModelCodeChecker.KEY_ROTATE_CCW);
        assertEquals(20L, car(GLOW, 1));
        panelShows("星环氛围亮度 当前值：20");
        bindTurns("副驾风量");
        directTurn(TURN);
        assertEquals(3L, car(FAN, 1));
        panelShows("副驾风量 当前值：强风");
        directTurn(TURN);
        assertEquals(0L, car(FAN, 1));
        panelShows("副驾风量 当前值：关闭");
    }

    /** 手势直达 with 双击 as the 临时菜单's wake: the menu takes a click, a turn and a click, adjusts 副驾温度, and closing it restores 手势直达. */
    @Test public void theTemporaryMenuTakesTheKeysUntilItCloses() throws Exception {
        start();
        EntryKeyTest.openKeyActions(activity, KNOB, "手势直达");
        click("双击");
        click("保存");
        // Behind handleInput's check: 双击 opens the menu, which takes each key while it shows in menu mode.
        Method wake = KnobService.class.getDeclaredMethod("showTempMenu", String.class, ActionConfig.class);
        wake.setAccessible(true);
        wake.invoke(activity.knobService, KNOB, activity.settings.getDeviceOperation(KNOB));
        assertEquals("空调", selected());
        for (int code : new int[]{CLICK, TURN, CLICK}) {
            assertTrue(selector.isShowing() && selector.isTempMenu() && selector.isMenuMode());
            keys(code);
        }
        assertEquals("旋转调节 · 单击返回", selector.titleText.getText().toString());
        assertTrue(selector.isTempMenu() && selector.isMenuMode());
        turn();
        assertEquals(23L, car(TEMP, 4));
        keys(CLICK);
        ShadowLooper.idleMainLooper(activity.settings.getSelectorDuration() + 500L, TimeUnit.MILLISECONDS);
        List<String> log = serviceLog();
        assertTrue(log.contains("已临时进入完整菜单；退出后恢复手势直达"));
        assertEquals("菜单已退出，已恢复手势直达", log.get(log.size() - 1));
        // Its exit ends menu mode, so 手势直达's next card shows no menu rows.
        assertFalse(selector.isMenuMode());
    }

    /** A dwell lock, then 轮换调节 and back to 锁定浏览: the menu browses, locks by dwell again and hides once released. */
    @Test public void aModeChangeReleasesTheDwellLock() throws Exception {
        start();
        click("停留锁定关闭 · 按分类浏览");
        click("停留自动锁定");
        click("保存");
        long dwell = activity.settings.getDwellAutoLockSeconds(KNOB) * 1000L + 100L;
        keys(CLICK, CLICK, TURN);
        ShadowLooper.idleMainLooper(dwell, TimeUnit.MILLISECONDS);
        turn();
        click("锁定浏览 · 单击锁定／解锁，旋转浏览或调节");
        click("轮换调节");
        click("保存");
        click("轮换调节 · 单击切换，旋转调当前项");
        click("锁定浏览");
        click("保存");
        keys(TURN);
        long shown = activity.settings.getSelectorDuration() + 500L;
        ShadowLooper.idleMainLooper(shown, TimeUnit.MILLISECONDS);
        assertFalse(selector.isShowing());
        keys(CLICK, TURN);
        assertEquals("灯光", selected());
        keys(TURN, CLICK, TURN);
        ShadowLooper.idleMainLooper(dwell, TimeUnit.MILLISECONDS);
        assertEquals("旋转调节 · 单击返回", selector.titleText.getText().toString());
        turn();
        assertEquals(24L, car(TEMP, 4));
        keys(CLICK);
        List<String> log = serviceLog();
        assertEquals("已释放 副驾温度，旋转恢复浏览", log.get(log.size() - 1));
        ShadowLooper.idleMainLooper(shown, TimeUnit.MILLISECONDS);
        assertFalse(selector.isShowing());
    }
}
