/*
 * Each test runs MainActivity under Robolectric and checks the effect on the far side rather than
 * the screen alone. It reads the arguments that tool scripts under AdbdStandIn logged, the intent
 * the installer received, or the display a Presentation sits on. Cards are built by clicking the
 * real editor, and their EditTexts are found by layout order. Saved cards are then run through
 * runBehindTheGate, which skips the licence check that stops every trial in the UI. The adbd and
 * cloud fields stay null unless a test starts them, and the @After hook closes whichever were
 * started.
 */
package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.await;
import static com.lanvevio.jiplus.Views.click;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Presentation;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.adbd.AdbdStandIn;

import example.cloud.CloudStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the start: ADB command cards written, edited, saved and tried (their commands then run
 * against the adbd stand-in as the runner sends them behind its licence check), the wake guard's
 * switch, an update installed by the installer and by ADB, the settings category kept over a
 * recreate, and the cluster card on a second display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class AdbCardsAndUpdateTest {
    /**
     * Each test gets its own root; adbd folders, the shared bin directory and all log files live
     * under it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private AdbdStandIn adbd;
    private CloudStandIn cloud;

    /**
     * Most tests start neither server, so the null checks let teardown pass for them too.
     */
    @After public void stop() throws Exception {
        if (adbd != null) adbd.close();
        if (cloud != null) cloud.close();
    }

    /** A tool of the head unit on the stand-in's PATH: it appends its arguments to log and prints out. */
    private File tool(String name, File log, String out) throws Exception {
        // All tools share one bin directory, so a second tool is added beside the first; mkdirs
        // does nothing when the directory exists.
        File bin = new File(folder.getRoot(), "bin");
        bin.mkdirs();
        File script = new File(bin, name);
        // The script logs only its arguments, not its own name: run as "am broadcast --user 0 X",
        // it appends "broadcast --user 0 X" to the log and prints out.
        Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" >> " + log + "\necho " + out + "\n")
                .getBytes(StandardCharsets.UTF_8));
        script.setExecutable(true);
        // adbd must already be started, since the directory is handed to it here; calling tool
        // before that throws a NullPointerException.
        adbd.setBinDir(bin);
        return log;
    }

    /**
     * Gathers EditTexts depth-first in child order, so index 0 is the first field laid out; the
     * card tests take the name at 0 and the command or action at 1.
     */
    static List<EditText> fields(View root) {
        List<EditText> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        // The ViewGroup check sits in the loop condition, so a plain view stops the loop before
        // any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The newest showing window that has a view with this text. */
    static View windowWith(Activity activity, String text) {
        // Returns the first root from Views.windows that holds the text; the AssertionError makes
        // a missing dialog fail the test and name the text it wanted.
        for (View root : Views.windows(activity)) if (find(root, text) != null) return root;
        throw new AssertionError("no window with " + text);
    }

    private FunctionCatalog.Binding cardNamed(String title) {
        // A new FunctionCatalog on each call reads the bindings as saved now, so edits made
        // through the UI show up. It returns the first exact title match, or null when none
        // matches.
        for (FunctionCatalog.Binding b : new FunctionCatalog(app).visibleBindings()) if (title.equals(b.title)) return b;
        return null;
    }

    /** The card's command as CarTaskRunner's ADB path sends it once the licence check has passed. */
    static ShellExecutor.ExecResult runBehindTheGate(android.content.Context app, FunctionCatalog.Binding card) throws Exception {
        // Rebuilds the card from its stored command and options JSON, the same pair the editor
        // saved.
        AdbPair spec = new AdbPair(card.adbCommand, card.adbOptions);
        // Android gives each user a range of 100000 uids, so uid 1010123 yields user 10 and any
        // uid below 100000 yields user 0.
        int user = android.os.Process.myUid() / 100000;
        // connectLocal reads the key with loadExisting, so it must already exist; the calling test
        // made it with loadOrCreate and authorised it. The session closes once the run returns.
        try (AdbSession session = new AdbSession(app, true, key -> "")) {
            session.connectLocal(AdbKeyStore.loadExisting(app), 8000);
            // The executor lambda turns the session's shell output into an ExecResult; the empty
            // last argument is the callback runAsRoot calls once root is confirmed, which nothing
            // here needs.
            return ShellExecutor.runAsRoot(spec.toShellCommand(user), user,
                    (command, longRun) -> {
                        AdbClient.ShellOutput out = session.executeWithTimeout(command, longRun);
                        return new ShellExecutor.ExecResult(out.exitCode, out.output, out.truncated);
                    }, () -> { });
        }
    }

    @Test public void adbShellAndBroadcastCardsAreWrittenEditedSavedAndTried() throws Exception {
        // The head unit's adbd, its port saved and the app's key allowed, as 连接本机 ADB leaves them.
        adbd = new AdbdStandIn(AdbdStandIn.Mode.PLAIN, folder.newFolder());
        AdbPrefs.saveAdbPort(app, adbd.port());
        adbd.authorize(AdbKeyStore.loadOrCreate(app).publicKeyLine);
        // The am script's log is what proves, at the end, which broadcast action was really sent.
        File amLog = tool("am", new File(folder.getRoot(), "am.log"), "Broadcast completed");
        MainActivity activity = (MainActivity) Start.launch();
        // The car model is set before the functions stage opens, and idling the looper lets the
        // posted UI work finish.
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        activity.findViewById(R.id.stage_action_functions).performClick();
        ShadowLooper.idleMainLooper();

        // A shell card: 添加功能 → 新增 ADB 指令卡片, named and written, tried, saved.
        click(activity, "＋ 添加功能");
        click(activity, "新增 ADB 指令卡片");
        assertNotNull(find(activity, "新增 ADB 指令卡片"));
        // Fields are read from the editor window only, so EditTexts in other windows cannot shift
        // the indexes.
        List<EditText> form = fields(windowWith(activity, "保存卡片"));
        form.get(0).setText("问候");
        form.get(1).setText("echo shell-card");
        click(activity, "试运行");
        // The trial stops at the runner's licence check (no licence verifies).
        assertNotNull(find(activity, "吉+ 授权未就绪，指令未执行"));
        // The refusal comes in its own dialog, which is dismissed before the card is saved.
        ShadowDialog.getLatestDialog().dismiss();
        click(activity, "保存卡片");
        FunctionCatalog.Binding shell = cardNamed("问候");
        // A saved shell card binds to the local ADB action and keeps the command text unchanged.
        assertEquals(AdbCommands.LOCAL_ADB_KEY, shell.action);
        assertEquals("echo shell-card", shell.adbCommand);

        // A broadcast card: its kind is chosen, the action written.
        click(activity, "＋ 添加功能");
        click(activity, "新增 ADB 指令卡片");
        // Clicking the kind label opens the kind choice; choosing broadcast makes the second field
        // the action name.
        click(activity, "调用类型：Shell 指令");
        click(activity, "发送广播");
        form = fields(windowWith(activity, "保存卡片"));
        form.get(0).setText("通知");
        form.get(1).setText("com.example.PING");
        click(activity, "保存卡片");
        FunctionCatalog.Binding broadcast = cardNamed("通知");
        assertEquals("com.example.PING", broadcast.adbCommand);
        // The stored options decode back to kind "broadcast", so the choice was written into
        // adbOptions and not only shown.
        assertEquals("broadcast", new AdbPair(broadcast.adbCommand, broadcast.adbOptions).kind);

        // 编辑 from the card's menu opens the editor on the stored command; the change is saved.
        activity.showPage("functions");
        click(activity, "通知");
        click(activity, "编辑");
        View editor = windowWith(activity, "编辑 ADB 指令卡片");
        // The editor reopens on the saved kind and shows the stored action in the second field.
        assertNotNull(find(editor, "调用类型：发送广播"));
        form = fields(editor);
        assertEquals("com.example.PING", form.get(1).getText().toString());
        form.get(1).setText("com.example.PONG");
        // A trial of the edited card also stops at the licence check.
        click(activity, "试运行");
        assertNotNull(find(activity, "吉+ 授权未就绪，指令未执行"));
        ShadowDialog.getLatestDialog().dismiss();
        click(activity, "保存");
        // Saving keeps the title and replaces the action, so cardNamed still finds the card.
        assertEquals("com.example.PONG", cardNamed("通知").adbCommand);

        // Behind the gate the saved cards run on the head unit's adbd.
        ShellExecutor.ExecResult out = runBehindTheGate(app, cardNamed("问候"));
        assertEquals(0, out.exitCode);
        assertEquals("shell-card\n", out.output);
        assertEquals(0, runBehindTheGate(app, cardNamed("通知")).exitCode);
        String am = new String(Files.readAllBytes(amLog.toPath()), StandardCharsets.UTF_8);
        // The log line starts with the subcommand because the script drops its own name. Finding
        // the PONG action proves the edited card was sent, not its first version.
        assertTrue(am, am.startsWith("broadcast --user ") && am.contains("action=com.example.PONG"));
    }

    @Test public void wakeGuardSwitchesOnAndOff() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        // This control leads to the settings page with the ADB configuration entry; idling lets
        // that page settle.
        activity.findViewById(R.id.settings_lights_background).performClick();
        ShadowLooper.idleMainLooper();
        click(activity, "独立 ADB 配置");
        // The status and the hint are joined because find must match the whole text of a single
        // view.
        String hint = "\n\n连接本机 127.0.0.1 的 ADB 端口后，本机原生状态和指令卡片即可使用。";
        String off = "休眠唤醒增强（127.0.0.1:5555）：关闭，原开机自启保持原设置";
        assertNotNull(find(activity, off + hint));
        click(activity, "开启休眠唤醒增强");
        assertTrue(AdbPrefs.isEnabled(app));
        // Turning the guard on stores the enabled flag and a 32-character lowercase hex token.
        assertTrue(AdbPrefs.getToken(app).matches("[a-f0-9]{32}"));
        // The dialog comes back with the guard on and its switch turned the other way.
        View on = windowWith(activity, "关闭休眠唤醒增强");
        assertNull(find(on, off + hint));
        // The click goes to the view in that window, so it acts on the reshown dialog.
        click(on, "关闭休眠唤醒增强");
        assertFalse(AdbPrefs.isEnabled(app));
        // Turning it off clears the flag, and the dialog shows the off status again.
        assertNotNull(find(windowWith(activity, "开启休眠唤醒增强"), off + hint));
    }

    /** Checks for the published update from the settings page, downloads it and reaches the install choice. */
    private void downloadFromSettings(MainActivity activity) {
        // Checking and downloading finish later, so each step waits for its text to appear before
        // the next click.
        click(activity.findViewById(R.id.row_update));
        await("the offer", () -> find(activity, "下载") != null);
        click(activity, "下载");
        await("the install choice", () -> find(activity, "本机 ADB 覆盖安装") != null);
    }

    @Test public void updateIsInstalledByTheInstallerAndByAdb() throws Exception {
        // pointedCloud supplies the cloud server that the update check below reads from.
        cloud = CloudMaintenanceTest.pointedCloud(app);
        // The published bytes are kept so the file pushed by the ADB install can be compared with
        // them byte for byte.
        byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        // The release goes on the "stable" channel, named 3.0.0, with the app's own version code.
        cloud.publish("stable", AppInfo.getVersionCode(app), "3.0.0", "新功能", "jiplus-3.0.0.apk", apk, null);
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        activity.findViewById(R.id.settings_category_maintenance).performClick();

        downloadFromSettings(activity);
        assertNotNull(find(activity, "系统安装器"));
        // Clearing first means the peek can only see an activity started by the installer click.
        shadowOf(app).clearNextStartedActivities();
        click(activity, "系统安装器");
        await("the installer", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        // The installer gets the download through the app's content provider URI, not as a file
        // path.
        assertEquals("content://com.lanvevio.jiplus.apkprovider/update.apk",
                shadowOf(app).getNextStartedActivity().getData().toString());

        // This adbd's folder is named "adbd" because the pushed-file check below builds its path
        // from that name.
        adbd = new AdbdStandIn(AdbdStandIn.Mode.TLS, folder.newFolder("adbd"));
        adbd.authorize(AdbKeyStore.loadOrCreate(app).publicKeyLine);
        AdbPrefs.saveAdbPort(app, adbd.port());
        // The pm script logs its arguments and answers Success.
        File pmLog = tool("pm", new File(folder.getRoot(), "pm.log"), "Success");
        // The download is run again to reach the install choice for the ADB route.
        downloadFromSettings(activity);
        click(activity, "本机 ADB 覆盖安装");
        // A non-empty pm log shows that pm was called through ADB.
        await("the ADB install", () -> pmLog.length() > 0);
        String pm = new String(Files.readAllBytes(pmLog.toPath()), StandardCharsets.UTF_8);
        assertTrue(pm, pm.startsWith("install -r --user "));
        // Takes the last word of the logged line without quotes: a line ending in "/p/u.apk" in
        // quotes gives /p/u.apk.
        String pushed = pm.trim().substring(pm.trim().lastIndexOf(' ') + 1).replace("\"", "");
        // The pushed file is read under the adbd folder at its device path; equal bytes show the
        // whole APK arrived unchanged.
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(new File(folder.getRoot(), "adbd" + pushed).toPath())));
        await("the installed state", () -> find(activity, "ADB 已完成覆盖安装，请重新打开吉+。") != null);
    }

    @Test public void settingsPageComesBackOnItsCategoryAfterARecreate() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        activity.findViewById(R.id.settings_category_maintenance).performClick();
        // A one-element array lets the anonymous callback record the new instance.
        MainActivity[] created = {null};
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // recreate builds a new MainActivity, and only its creation is recorded; the other
            // callbacks are empty.
            @Override public void onActivityCreated(Activity a, Bundle state) { if (a instanceof MainActivity) created[0] = (MainActivity) a; }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        activity.recreate();
        ShadowLooper.idleMainLooper();
        MainActivity again = created[0];
        // A non-null value that differs from the old activity shows a real recreate took place.
        assertTrue(again != null && again != activity);
        // This call names only the page, so the selected category must come from saved state.
        again.showPage("settings");
        ShadowLooper.idleMainLooper();
        // The maintenance category is still selected, and only its group is visible.
        assertTrue(again.findViewById(R.id.settings_category_maintenance).isSelected());
        assertEquals(View.VISIBLE, again.findViewById(R.id.settings_group_maintenance).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.settings_group_common).getVisibility());
    }

    @Test public void clusterCardShowsOnTheChosenSecondDisplay() throws Exception {
        // addDisplay returns the id of the new display.
        int cluster = ShadowDisplayManager.addDisplay("w1920dp-h720dp");
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        activity.findViewById(R.id.settings_selector_display).performClick();
        ShadowLooper.idleMainLooper();
        DisplayHelper.DisplayInfo[] displays = DisplayHelper.listDisplayInfos(activity, 0);
        int row = 0;
        while (displays[row].displayId != cluster) row++;
        click(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(row));
        // The choice is stored, and DeviceRepository reads it back.
        assertEquals(cluster, new DeviceRepository(activity).getSelectorDisplayId());

        Presentation card = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // If several Presentations are showing, the last one in the list of shown dialogs is
            // kept.
            if (dialog instanceof Presentation && dialog.isShowing()) card = (Presentation) dialog;
        }
        assertNotNull(card);
        // The card sits on the chosen display, not the main one.
        assertEquals(cluster, card.getDisplay().getDisplayId());
        assertNotNull(find(card.getWindow().getDecorView(), "吉+仪表卡片，长按中间移动，边缘拉宽拉高"));
        // The scaled copy on the centre screen; closing it takes the card away.
        assertNotNull(find(activity, "仪表预览"));
        // Closing from the preview on the main screen also dismisses the Presentation.
        click(activity, "关闭");
        assertFalse(card.isShowing());
    }
}
