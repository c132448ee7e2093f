package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Devices, knobs and scenes from the start: binding a function to a knob gesture, menu shortcuts,
 * app cards, the Ulanzi chooser, scenes on the 功能中心 page, the cabin-audio menu, the lamp's
 * colour wheel and a device's trigger settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class ScenesAndBindingsTest {
    private static final String KNOB = "AA:BB:CC:DD:EE:17";
    private MainActivity activity;

    /** The start, with a stand-in knob added from the add-device page as a user does. */
    private void startWithKnob() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        activity = Start.launchAndAddKnob();
        // The car chosen on the activation page.
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        assertTrue(activity.settings.hasDevice(KNOB));
    }

    @After public void forgetTheCar() {
        CarModels.applyCurrent(null, false);
    }

    /** A function of this car in the library. */
    static FunctionCatalog.Binding addFunction(MainActivity activity, String title, String action) {
        FunctionCatalog.Binding binding = new FunctionCatalog.Binding(activity.functionStore.newFunctionId(), title, action, 0, 0, "APP");
        binding.vehicleProfileId = CarModels.getCurrent().id;
        activity.functionStore.saveBinding(binding);
        return binding;
    }

    /** Clicks the view with this text in the newest dialog that has one; choice lists close once the page they hand on to has drawn. */
    private void click(String text) {
        Views.click(activity, text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** 功能中心 → the function → 绑定到设备 → 绑定到设备操作 → the knob: the function's bind page. */
    private void openBindPage(FunctionCatalog.Binding function) {
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        click(activity.getItemName(function));
        click("绑定到设备");
        click("绑定到设备操作");
        click(activity.getDeviceLabel(KNOB));
    }

    /** A knob's double click bound to a function is read back; a page open while the knob's settings change refuses its save. */
    @Test public void aKnobDoubleClickIsBoundToAFunctionAndAChangeMeanwhileRefusesTheSave() throws Exception {
        startWithKnob();
        FunctionCatalog.Binding home = addFunction(activity, "回桌面", "app-home");
        openBindPage(home);
        click("双击");
        click("保存绑定");
        assertEquals("已绑定：双击 → 回桌面", ShadowToast.getTextOfLatestToast());
        openBindPage(home);
        View doubleClick = Views.clickable(find(activity, "双击"));
        assertNotNull("read back", find(doubleClick, "当前：回桌面"));
        click("长按");
        // Meanwhile the knob's navigation is saved elsewhere.
        activity.settings.setKnobNav(KNOB, activity.settings.getKnobNav(KNOB));
        click("保存绑定");
        assertEquals("车型或设备配置已改变，请重新打开绑定页面", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.settings.getDeviceOperation(KNOB).menuShortcut(CarModels.getCurrent().id, "long"));
    }

    /** 我的设备 → the knob → 按键动作 → 双击快捷功能 → 从功能中心选择: the shortcut names the chosen function. */
    @Test public void aMenuShortcutNamesItsFunction() throws Exception {
        startWithKnob();
        FunctionCatalog.Binding home = addFunction(activity, "回桌面", "app-home");
        activity.showPage("devices");
        ShadowLooper.idleMainLooper();
        click(activity.getDeviceLabel(KNOB));
        click("组合动作与按键动作");
        click("按键动作");
        click("双击快捷功能");
        click("从功能中心选择");
        click("回桌面");
        assertNotNull(find(Views.clickable(find(activity, "双击快捷功能")), "回桌面"));
        click("保存");
        assertEquals("fn:" + home.id, activity.settings.getDeviceOperation(KNOB).menuShortcut(CarModels.getCurrent().id, "double"));
    }

    /** The start on a Lynk 08, then 广场 → 应用卡片 → 回桌面 → 按键适用 → 添加到功能库. */
    private void startWithAHomeCard() throws Exception {
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        activity.showPage("plaza");
        ShadowLooper.idleMainLooper();
        click("应用卡片  ·  打开 App / 回桌面 / 打开或退回");
        click("回桌面");
        click("按键适用 · 可直接绑定单击、双击或长按");
        click("添加到功能库");
    }

    /** 广场 → 应用卡片: a home card and an installed app's card keep their own names in the library. */
    @Test public void twoAppCardsKeepTheirOwnNames() throws Exception {
        android.content.ComponentName maps = new android.content.ComponentName("com.example.maps", "com.example.maps.Main");
        android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        android.content.pm.ActivityInfo info = packages.addActivityIfNotPresent(maps);
        info.exported = true;
        info.nonLocalizedLabel = "地图";
        packages.addIntentFilterForActivity(maps, launcher);
        startWithAHomeCard();
        click("打开已安装 App");
        click("地图");
        click("按键适用 · 可直接绑定单击、双击或长按");
        click("添加到功能库");
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        View library = activity.getWindow().getDecorView();
        assertNotNull(find(library, "回桌面"));
        assertNotNull(find(library, "打开 · 地图"));
    }

    /** 添加设备 → 优篮子 D100H 旋钮 → 搜索: the stand-in dial is listed (the chooser scans with no filters). */
    @Test public void theUlanziChooserListsTheStandInDial() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = (MainActivity) Start.launch();
        activity.addDevice();
        ShadowLooper.idleMainLooper();
        click("优篮子 D100H 旋钮");
        click("搜索 Ulanzi 蓝牙");
        new KnobBleStandIn("C0:DE:00:00:17:01", "Ulanzi Dial", 80).click();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(activity, "Ulanzi Dial · 17:01  连接添加"));
    }

    /** 功能中心 → ＋ 添加场景 → 安静片刻: the scene is saved, trial-run and bound to a knob gesture. */
    @Test public void aSceneFromTheTemplateIsTrialRunAndBoundToAKnobGesture() throws Exception {
        startWithKnob();
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        click("＋ 添加场景");
        click("安静片刻");
        click("添加到功能库");
        // The new scene opens in the scene editor; saved, it is listed as a card of the page.
        click("保存");
        DeviceRepository.FlowRule scene = activity.settings.loadScenes().get(0);
        assertEquals("安静片刻", scene.label);
        assertNotNull(find(activity, "未启用 · 1 步动作 · [媒体静音]"));
        click("试运行");
        assertNotNull(find(activity, "「安静片刻」"));
        // 执行 hands the scene to the knob service's trial run, which waits behind the licence
        // check (no licence verifies).
        click("执行");
        assertEquals(null, find(activity, "「安静片刻」"));
        click("绑定手势");
        click(activity.getDeviceLabel(KNOB));
        click("长按");
        // The gesture's combo opens in the scene editor with the scene as its step.
        assertNotNull(find(activity, "长按：安静片刻"));
        click("保存");
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        assertNotNull(find(activity, activity.getDeviceLabel(KNOB) + " · 长按：安静片刻（绑定未启用）"));
    }

    /** 广场 → 应用卡片 → 回桌面 into the library; 功能中心 → ＋ 添加场景 → 安静片刻 (its built-in 媒体静音) → ＋ 添加功能步骤 → 回桌面: the scene editor on both steps. */
    private void openSceneWithABuiltInAndAFunctionStep() throws Exception {
        startWithAHomeCard();
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        click("＋ 添加场景");
        click("安静片刻");
        click("添加到功能库");
        click("＋ 添加功能步骤");
        click("回桌面");
    }

    /** A built-in step and a function step are worded alike in the scene editor and on the scene card. */
    @Test public void aScenesStepsAreWordedAlikeInTheEditorAndOnTheCard() throws Exception {
        openSceneWithABuiltInAndAFunctionStep();
        assertNotNull(find(activity, "2 步：媒体静音 → 回桌面"));
        click("保存");
        assertNotNull(find(activity, "未启用 · 2 步动作 · [媒体静音] → [回桌面]"));
    }

    /** A 1.5 s wait before the second step, set in the scene editor: behind the licence gate the steps run in order, the second 1.5 s after the first. */
    @Test public void aSceneStepRunsAfterTheWaitSetInTheEditor() throws Exception {
        openSceneWithABuiltInAndAFunctionStep();
        click("最后一步前等待");
        find(Views.windows(activity).get(0), android.widget.EditText.class).setText("1.5");
        click("确定");
        assertNotNull(find(activity, "2 步：媒体静音 → 回桌面 等待 1.5 秒"));
        click("保存");
        Views.await("EVCC session", activity.knobService.commandExecutor.getEvccClient()::isReady);
        java.util.List<String> log = new java.util.ArrayList<>();
        activity.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(android.content.Context context, android.content.Intent intent) {
                log.add(android.os.SystemClock.uptimeMillis() + " " + intent.getStringExtra("msg"));
            }
        }, new android.content.IntentFilter("com.lanvevio.jiplus.LOG"));
        // Behind the gate: the saved steps as trialRunScene runs them once its check passed, on the
        // service's own runner host with its run check (isRunning, bound to the licence) passed.
        java.lang.reflect.Method build = KnobService.class.getDeclaredMethod("buildSession", int.class, int.class, boolean.class,
                KnobService.ActionContext.class, boolean.class);
        build.setAccessible(true);
        SceneRunner.SceneHost host = ((SceneRunner) build.invoke(activity.knobService, 49, 0, false, null, true)).host;
        SceneRunner.SceneHost passed = (SceneRunner.SceneHost) java.lang.reflect.Proxy.newProxyInstance(SceneRunner.SceneHost.class.getClassLoader(),
                new Class<?>[]{SceneRunner.SceneHost.class}, (proxy, method, args) -> method.getName().equals("isRunning") ? true : method.invoke(host, args));
        long start = android.os.SystemClock.uptimeMillis();
        new SceneRunner(passed, new java.util.HashMap<>(), "preview")
                .runSteps(host.buildSceneSteps(activity.settings.loadScenes().get(0).trigger, false), 0, new java.util.ArrayList<>(), () -> { });
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The function step goes on into the feature controller, which checks the licence again.
        assertEquals(java.util.Arrays.asList(start + " 动作序列 第 1/2 步提交", start + " 媒体静音 · 媒体流状态已确认",
                (start + 1500) + " 动作序列 第 2/2 步提交", (start + 1500) + " 映射 单击 → 功能 回桌面",
                (start + 1500) + " 吉+ 未激活或车辆与授权不一致，本次操作未执行"), log);
    }

    /** 功能中心 → ⋮ of a saved cabin-audio function → 车内音频设置: its audio menu, and its editor from there. */
    @Test public void aSavedCabinAudioFunctionOpensItsAudioMenu() throws Exception {
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        // As the cabin-audio editor saves it: the imported file, the play function and the link.
        java.io.File source = new java.io.File(activity.getCacheDir(), "chime.wav");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(source)) { out.write(new byte[2000]); }
        ActionNames audio = new ActionNames(activity);
        ActionNames.AudioEntry entry = audio.importAudio(android.net.Uri.fromFile(source));
        FunctionCatalog.Binding chime = addFunction(activity, "车内：提示音", AudioFunctions.CABIN_PLAY_KEY);
        audio.updateItem(chime.id, entry.id, 80);
        click("功能中心");
        click("管理 " + activity.getItemName(chime));
        click("车内音频设置");
        assertNotNull(find(activity, "替换音频文件"));
        assertNotNull(find(activity, "立即播放"));
        click("名称、通道、音量和循环");
        assertNotNull(find(activity, "车内播放音频"));
        assertEquals("车内：提示音", find(Views.windows(activity).get(0), android.widget.EditText.class).getText().toString());
    }

    /** 添加设备 → 斯丹德流光 190 → the notice → the lamp's colour tab: the colour wheel sets hue and saturation. */
    @Test public void theLampsColourWheelIsReached() throws Exception {
        activity = (MainActivity) Start.launch();
        activity.addDevice();
        ShadowLooper.idleMainLooper();
        click("斯丹德流光 190");
        android.app.Dialog notice = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) notice.findViewById(R.id.sidande_notice_consent)).setChecked(true);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        notice.findViewById(R.id.form_ok).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog lamp = ShadowDialog.getLatestDialog();
        lamp.findViewById(R.id.sidande_tab_color).performClick();
        ShadowLooper.idleMainLooper();
        RgbWheelView wheel = lamp.findViewById(R.id.sidande_color_wheel);
        // A touch right of the centre near the rim: hue 90°, clockwise from red at the top.
        float x = wheel.getWidth() * 0.95f, y = wheel.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        assertNotNull(find(lamp.getWindow().getDecorView(), "色彩  90°"));
        // On release the colour goes to the paired lamps; none is paired yet.
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("请先在管理灯具中配对流光 190", ShadowToast.getTextOfLatestToast());
    }

    /** 我的设备 → the knob: its long-press trigger timing is set; a manual scene's trigger lists the knob's gestures. */
    @Test public void aDevicesTriggerSettingsAndBindingsAreReached() throws Exception {
        startWithKnob();
        activity.showPage("devices");
        ShadowLooper.idleMainLooper();
        click(activity.getDeviceLabel(KNOB));
        click("长按释放后触发（默认）");
        click("长按成立时触发");
        click("保存");
        assertTrue(activity.settings.isLongPressOnDown(KNOB));
        assertNotNull(find(activity, "长按成立时触发"));
        activity.showPage("automation");
        ShadowLooper.idleMainLooper();
        click("＋ 新建场景");
        click("流程画布");
        click("点击选择什么时候开始");
        click("设备按键");
        // The scene's device triggers (TriggerBindingPage): the knob and its gestures.
        assertNotNull(find(activity, "选择触发设备"));
        click(activity.getDeviceLabel(KNOB));
        click("双击");
        assertNotNull(find(activity, "已选设备手势（1）"));
    }
}
