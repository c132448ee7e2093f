package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.android.adbd.AdbdStandIn;

import example.cloud.CloudStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * What goes by an entry's key, from the start: the knob whose menu is showing and the menu's items
 * and the car key an ADB card's 提示与播报 is saved under. Knob
 * input and card runs stop at the licence gate from the start; the tests drive what runs once the
 * check has passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class EntryKeyTest {
    private static final String KNOB = "AA:BB:CC:DD:EE:41";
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

    private static void click(MainActivity activity, String text) {
        Views.click(activity, text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** 广场 → 选择车型 with a cloud catalog of two car properties in two categories, each added with 添加到功能中心. */
    private void addTwoPlazaFunctions() throws Exception {
        cloud = CloudMaintenanceTest.pointedCloud(app);
        cloud.putCatalog("lynk-08", "", PlazaFunctionsRunTest.catalog(5, List.of("座椅", "灯光"),
                PlazaFunctionsRunTest.property("cloud:massage", "主驾按摩", 356517140, 1, "direct").put("writeValue", "1"),
                PlazaFunctionsRunTest.property("cloud:reading", "阅读灯", 356517141, 1, "direct").put("writeValue", "1")));
        PlazaFunctionsRunTest.reselectVersion(activity);
        for (String name : new String[]{"主驾按摩", "阅读灯"}) {
            PlazaFunctionsRunTest.addCard(activity, name, PlazaFunctionsRunTest.KEY_USE);
            click("关闭");
        }
    }

    private void key(int code) throws Exception {
        key(activity, KNOB, code);
    }

    static void key(MainActivity activity, String knob, int code) throws Exception {
        key(activity, knob, code, () -> { });
    }

    /**
     * A knob key event as KnobService.handleInput hands a menu-mode knob's click or turn on once its
     * licence check passed (not while the selector shows busy or locked by this knob), then what
     * runs behind the second check of the write it made, before the main looper goes on.
     */
    static void key(MainActivity activity, String knob, int code, Runnable behindTheGate) throws Exception {
        FloatingSelector selector = selector(activity);
        if (selector.isShowing() && (selector.isBusy() || selector.isDeviceLocked() && knob.equals(selector.ownerMac()))) return;
        Method handle = KnobService.class.getDeclaredMethod("handleKeyEvent", String.class, ActionConfig.class, String.class,
                int.class, int.class, boolean.class);
        handle.setAccessible(true);
        handle.invoke(activity.knobService, knob, activity.settings.getDeviceOperation(knob),
                activity.settings.getKeyGesture(code, false), code, 0, false);
        behindTheGate.run();
        ShadowLooper.idleMainLooper();
    }

    /** The knob service's floating selector. */
    static FloatingSelector selector(MainActivity activity) throws Exception {
        Field session = KnobService.class.getDeclaredField("session");
        session.setAccessible(true);
        return (FloatingSelector) session.get(activity.knobService);
    }

    /** 我的设备 → the device → 组合动作与按键动作 → 按键动作 → this entry. */
    static void openKeyActions(MainActivity activity, String mac, String entry) {
        activity.showPage("devices");
        ShadowLooper.idleMainLooper();
        for (String text : new String[]{activity.getDeviceLabel(mac), "组合动作与按键动作", "按键动作", entry}) click(activity, text);
    }

    /** 按键动作 → 菜单选择, these functions ticked in its list (scrolled to its end), 保存. */
    static void setMenu(MainActivity activity, String knob, String... functions) {
        openKeyActions(activity, knob, "菜单选择");
        ListView list = find(Views.windows(activity).get(0), ListView.class);
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        for (String function : functions) click(activity, function);
        click(activity, "保存");
    }

    /** Turns and clicks move the knob's menu between categories; with 按分类浏览 off a turn reaches the second function. */
    @Test public void theKnobMenuMovesAndAOneListMenuReachesItsSecondFunction() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        activity = Start.launchAndAddKnob();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        addTwoPlazaFunctions();
        setMenu(activity, KNOB, "主驾按摩", "阅读灯");
        FloatingSelector selector = selector(activity);
        // A click opens the categories, a turn moves to 灯光, a click enters it.
        key(ModelCodeChecker.KEY_SINGLE_CLICK);
        key(ModelCodeChecker.KEY_ROTATE_CW);
        key(ModelCodeChecker.KEY_SINGLE_CLICK);
        assertEquals("灯光 · 转动选择，单击进入", selector.titleText.getText().toString());
        assertEquals("阅读灯", selector.currentBinding().title);
        // The knob's 停留锁定与分类 → 按分类浏览 off: one list, from its first function to its second.
        click("停留锁定关闭 · 按分类浏览");
        click("按分类浏览");
        click("保存");
        key(ModelCodeChecker.KEY_SINGLE_CLICK);
        assertEquals("主驾按摩", selector.currentBinding().title);
        key(ModelCodeChecker.KEY_ROTATE_CW);
        assertEquals("阅读灯", selector.currentBinding().title);
    }

    /** The first two text fields of the dialog showing this text, filled in. */
    private void fill(String window, String first, String second) {
        List<EditText> fields = AdbCardsAndUpdateTest.fields(AdbCardsAndUpdateTest.windowWith(activity, window));
        fields.get(0).setText(first);
        fields.get(1).setText(second);
    }

    /** Each of two ADB cards shows its own saved success text after its run and reads its settings back; a card without settings keeps the defaults. */
    @Test public void eachAdbCardShowsItsSavedSuccessTextAfterItsRun() throws Exception {
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        String[][] cards = {{"尾门音量检查", "echo tailgate-ok", "尾门音量正常", "尾门已检查"},
                {"空调滤芯提示", "echo filter-ok", "滤芯状态正常", "滤芯已检查"}, {"问候", "echo hi", "", ""}};
        try (AdbdStandIn adbd = new AdbdStandIn(AdbdStandIn.Mode.PLAIN, Files.createTempDirectory("adbd").toFile())) {
            AdbPrefs.saveAdbPort(activity, adbd.port());
            adbd.authorize(AdbKeyStore.loadOrCreate(activity).publicKeyLine);
            activity.showPage("functions");
            ShadowLooper.idleMainLooper();
            for (String[] card : cards) {
                click("＋ 添加功能");
                click("新增 ADB 指令卡片");
                fill("保存卡片", card[0], card[1]);
                click("保存卡片");
                if (card[2].isEmpty()) continue;
                // ⋮ → 提示与播报 → 开启普通播报 with its 短句, and a custom success text.
                click("管理 " + card[0]);
                click("提示与播报");
                click("普通播报：沿用现有（默认） ▾");
                click("开启普通播报");
                click("ADB 成功文字：沿用现有（默认） ▾");
                click("自定义成功短句");
                fill("提示与播报", card[2], card[3]);
                click("保存");
                assertEquals("提示与播报已保存", ShadowToast.getTextOfLatestToast());
            }
            Method result = CarFeatureController.class.getDeclaredMethod("notifyAdbResult", EvccClient.RuleResultListener.class,
                    FunctionCatalog.Binding.class, boolean.class, CarTaskRunner.CommandResult.class);
            result.setAccessible(true);
            for (String[] card : cards) {
                FunctionCatalog.Binding binding = null;
                for (FunctionCatalog.Binding b : activity.functionStore.allBindings()) if (card[0].equals(b.title)) binding = b;
                // Behind the gates: the card's command on the head unit's adbd, its result handed to the
                // callback CarFeatureController.runAdbCommand gives the runner.
                ShellExecutor.ExecResult out = AdbCardsAndUpdateTest.runBehindTheGate(activity, binding);
                assertEquals(0, out.exitCode);
                result.invoke(activity.knobService.commandExecutor, null, binding, false,
                        new CarTaskRunner.CommandResult("指令执行完成（退出码 0）", out.output, out.exitCode, out.truncated, true));
                ShadowLooper.idleMainLooper();
                assertEquals(card[3].isEmpty() ? "指令执行完成（退出码 0）" : card[3], ShadowToast.getTextOfLatestToast());
                // Its dialog reads its own settings back.
                click("管理 " + card[0]);
                click("提示与播报");
                String voice = card[2].isEmpty() ? "沿用现有（默认）" : "开启普通播报";
                assertNotNull(find(activity, "普通播报：" + voice + " ▾"));
                assertNotNull(find(activity, "ADB 成功文字：" + (card[3].isEmpty() ? "沿用现有（默认）" : "自定义成功短句") + " ▾"));
                List<EditText> prompt = AdbCardsAndUpdateTest.fields(AdbCardsAndUpdateTest.windowWith(activity, "提示与播报"));
                assertEquals(card[2], prompt.get(0).getText().toString());
                assertEquals(card[3], prompt.get(1).getText().toString());
                click("取消");
            }
        }
    }
}
