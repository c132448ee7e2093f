package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.ScenesAndBindingsTest.addFunction;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The function library (功能中心) from the start: scenes made of function steps, lists that show a
 * save at once, the menus of ADB cards and functions, the Say talk functions, function shares and
 * sorting by long press.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class FunctionLibraryTest {
    private MainActivity activity;

    @After public void forgetTheCar() {
        CarModels.applyCurrent(null, false);
    }

    /** The start with the car chosen on the activation page, on 功能中心. */
    private void start() throws Exception {
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        showFunctions();
    }

    private void showFunctions() {
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view with this text in the newest dialog that has one, and lets the page draw. */
    private void click(String text) {
        Views.click(activity, text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void type(String text) {
        Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    /** ＋ 添加场景 → 自定义生活场景 with two function steps: both kept, in order, after reopening. */
    @Test public void aCustomSceneKeepsItsFunctionSteps() throws Exception {
        start();
        FunctionCatalog.Binding home = addFunction(activity, "回桌面", "app-home");
        FunctionCatalog.Binding mute = addFunction(activity, "静音", "media-mute-on");
        showFunctions();
        click("＋ 添加场景");
        click("自定义生活场景");
        type("副驾休息");
        click("添加空白场景对");
        click("＋ 添加功能步骤");
        click("回桌面");
        click("＋ 添加功能步骤");
        click("静音");
        assertNotNull(find(activity, "2 步：回桌面 → 静音"));
        click("保存");
        DeviceRepository.FlowRule scene = activity.settings.loadScenes().get(0);
        assertEquals("副驾休息", scene.label);
        java.util.List<DeviceRepository.ActionDelay> steps = activity.settings.getFlowActions(scene.trigger);
        assertEquals(2, steps.size());
        assertEquals("fn:" + home.id, steps.get(0).action);
        assertEquals("fn:" + mute.id, steps.get(1).action);
        // Reopened, the editor reads both steps back.
        showFunctions();
        Views.click(activity, "配置动作", 0);
        assertNotNull(find(activity, "2 步：回桌面 → 静音"));
    }

    /** The text fields of the newest showing window that has a view with this text, in layout order. */
    private java.util.List<EditText> fields(String text) {
        return AdbCardsAndUpdateTest.fields(AdbCardsAndUpdateTest.windowWith(activity, text));
    }

    /** On the default (classic) home: a new ADB card is listed at once, and a fog strobe's changed interval is what its card opens with. */
    @Test public void aNewAdbCardAndAnEditedFunctionShowAtOnce() throws Exception {
        start();
        FunctionCatalog.Binding fog = new FunctionCatalog.Binding(activity.functionStore.newFunctionId(), "雾灯爆闪", "FOG_STROBE", 289410578, 0, "AUTO");
        fog.vehicleProfileId = CarModels.getCurrent().id;
        activity.functionStore.saveBinding(fog);
        showFunctions();
        click("＋ 添加功能");
        click("新增 ADB 指令卡片");
        java.util.List<EditText> form = fields("保存卡片");
        form.get(0).setText("问候");
        form.get(1).setText("echo hi");
        click("保存卡片");
        assertNotNull(find(activity, "问候"));
        // The strobe's interval changed on its form: the card opens with the saved one.
        click(activity.getItemName(fog));
        for (int i = 0; i < 4; i++) click("慢一点");
        click("保存");
        Views.await("the form closed", () -> find(activity, "爆闪设置") == null);
        click(activity.getItemName(fog));
        assertNotNull(find(activity, "500 毫秒"));
    }

    /** An ADB card's ⋮ → 提示与播报 saves its success text; ⋮ → 执行结果 shows what the card's last run returned. */
    @Test public void anAdbCardsMenuSavesItsPromptAndShowsItsResult() throws Exception {
        start();
        // The head unit's adbd, its port saved and the app's key allowed, as 连接本机 ADB leaves them.
        try (com.android.adbd.AdbdStandIn adbd = new com.android.adbd.AdbdStandIn(com.android.adbd.AdbdStandIn.Mode.PLAIN,
                java.nio.file.Files.createTempDirectory("adbd").toFile())) {
            AdbPrefs.saveAdbPort(activity, adbd.port());
            adbd.authorize(AdbKeyStore.loadOrCreate(activity).publicKeyLine);
            // A card as the editor saves it.
            FunctionCatalog.Binding card = new FunctionCatalog.Binding(activity.functionStore.newFunctionId(), "问候", AdbCommands.LOCAL_ADB_KEY, 0, 0, "LOCAL");
            card.vehicleProfileId = CarModels.getCurrent().id;
            card.adbCommand = "echo shell-card";
            card.adbOptions = new AdbPair("echo shell-card", "").rawConfig;
            card.inputModes = "button";
            activity.functionStore.appendBinding(card);
            showFunctions();
            click("问候");
            click("提示与播报");
            click("ADB 成功文字：沿用现有（默认） ▾");
            click("自定义成功短句");
            fields("ADB 成功文字：自定义成功短句 ▾").get(1).setText("已问候");
            click("保存");
            assertEquals("已问候", SpeechPrefs.readCard(activity.settings, CarModels.getCurrent().id, card.id).text);

            // The card's command as the runner's ADB path sends it once the licence check has passed.
            AdbPair spec = new AdbPair(card.adbCommand, card.adbOptions);
            ShellExecutor.ExecResult out = AdbCardsAndUpdateTest.runBehindTheGate(activity, card);
            // The runner's task for the card (as KnobCommandHandler starts it) finishes with that run.
            CarTaskRunner runner = CarTaskRunner.getInstance(activity);
            Class<?> taskType = Class.forName(CarTaskRunner.class.getName() + "$CommandTask");
            java.lang.reflect.Constructor<?> make = taskType.getDeclaredConstructor(CarTaskRunner.class, String.class, String.class, AdbPair.class,
                    java.util.function.BooleanSupplier.class, CarTaskRunner.ResultCallback.class, boolean.class, EvccClient.class, java.util.function.Consumer.class);
            make.setAccessible(true);
            Object task = make.newInstance(runner, card.vehicleProfileId, card.id, spec, null, (CarTaskRunner.ResultCallback) result -> { }, false, null, null);
            java.lang.reflect.Field current = CarTaskRunner.class.getDeclaredField("currentTask");
            current.setAccessible(true);
            current.set(runner, task);
            java.lang.reflect.Method finish = taskType.getDeclaredMethod("finish", CarTaskRunner.CommandResult.class);
            finish.setAccessible(true);
            finish.invoke(task, new CarTaskRunner.CommandResult("指令执行完成（退出码 0）", out.output, out.exitCode, out.truncated, true));
        }
        click("问候");
        click("执行结果");
        assertNotNull(find(activity, "ADB 执行结果"));
        assertNotNull(find(activity, "指令执行完成（退出码 0）"));
        assertNotNull(find(activity, "shell-card"));
    }

    /** 功能中心 → ＋ 添加功能 → Say 后台喊话: its start and stop functions are added and listed; 立即执行 runs the stop. */
    @Test public void sayTalkStartAndStopAreAddedFromTheLibrary() throws Exception {
        start();
        click("＋ 添加功能");
        click("Say 后台喊话");
        assertNotNull(find(activity, "开始喊话"));
        assertNotNull(find(activity, "停止喊话"));
        java.util.List<String> actions = new java.util.ArrayList<>();
        for (FunctionCatalog.Binding b : activity.functionStore.visibleBindings()) actions.add(b.action);
        assertEquals(java.util.List.of(BroadcastPolicy.BACKGROUND_START_PREFIX, BroadcastPolicy.BACKGROUND_STOP_PREFIX), actions);
        // ⋮ → 立即执行 goes through the service's run-now path, which sends a stop even without a licence.
        click("管理 " + activity.getItemName(activity.functionStore.visibleBindings().get(1)));
        click("立即执行");
        java.util.List<String> log = new java.util.ArrayList<>();
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("JiPlus")) log.add(item.msg);
        // Without Say installed, the stop's own availability check answers.
        assertEquals("请安装支持广播控制的 Say，并打开 Say 完成授权", log.get(log.size() - 1));
    }

    /** ⋮ → 分享给车友 makes the function's share; its link, opened after the function was removed, imports it once. */
    @Test public void aSharedFunctionsLinkImportsItOnce() throws Exception {
        start();
        FunctionCatalog.Binding function = RuleShareTest.friendFunction();
        activity.functionStore.saveBinding(function);
        showFunctions();
        click("管理 音量加");
        click("分享给车友");
        assertNotNull(find(activity, "好友直传 · 音量加"));
        click("复制分享 JSON");
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String payload = new org.json.JSONObject(clipboard.getPrimaryClip().getItemAt(0).getText().toString()).getString("payload");
        ShadowDialog.getLatestDialog().dismiss();
        click("管理 音量加");
        click("删除功能");
        click("删除");
        assertEquals(0, activity.functionStore.allBindings().size());
        // The phone's link opens the app.
        android.content.Intent link = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(ShareChecker.toShareLink(payload)));
        activity.onNewIntent(link);
        ShadowLooper.idleMainLooper();
        click("确认新增");
        assertEquals(1, activity.functionStore.allBindings().size());
        assertEquals("VOLUME_UP", activity.functionStore.allBindings().get(0).action);
        // Opened again, the link finds the function it added.
        activity.onNewIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW, link.getData()));
        ShadowLooper.idleMainLooper();
        click("打开已有功能");
        assertEquals(1, activity.functionStore.allBindings().size());
    }

    /** A long press on a library card → 上移 moves it one place up; the list shows the new order. */
    @Test public void aLongPressSortsALibraryCard() throws Exception {
        start();
        addFunction(activity, "回桌面", "app-home");
        addFunction(activity, "静音", "media-mute-on");
        FunctionCatalog.Binding last = addFunction(activity, "解除静音", "media-mute-off");
        showFunctions();
        Views.clickable(find(activity, "解除静音")).performLongClick();
        ShadowLooper.idleMainLooper();
        click("上移");
        assertEquals(1, activity.functionStore.indexOf(last.id));
        java.util.List<String> texts = new java.util.ArrayList<>();
        Start.collectTexts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.indexOf("回桌面") < texts.indexOf("解除静音") && texts.indexOf("解除静音") < texts.indexOf("静音"));
    }

    /** ⋮ of a saved 车外实时喊话 function → 喊话设置: the talk editor opens on that function. */
    @Test public void anOutsideTalkFunctionOpensItsTalkSettings() throws Exception {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        start();
        FunctionCatalog.Binding talk = addFunction(activity, "车尾喊话", "outside_talk_hold");
        showFunctions();
        click("管理 " + activity.getItemName(talk));
        click("喊话设置");
        assertNotNull(find(activity, "车外实时喊话"));
        assertNotNull(find(activity, "按住说话，松开停止"));
        assertEquals("车尾喊话", fields("按住说话，松开停止").get(0).getText().toString());
    }
}
