/*
 * Drives five data and settings flows of the launched app through their visible text, then checks
 * the result in storage rather than on screen: scene drafts in AutomationRuleStore, feedback,
 * relay and theme flags in DeviceRepository, an imported share in FunctionCatalog, and the theme
 * import's answer as a toast. Each test launches the app first and keeps the activity in one field
 * that the await and click helpers read. System document pickers are never shown: the test takes
 * the started picker intent and answers it with receiveResult, so the activity's own result
 * handling reads or writes the given file.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the start: the data and settings parts that nothing reached before. The automation page's
 * draft notice lists the scene drafts and deletes one; the 操作反馈 card switches the operation
 * hints and the rotation adjustment bar; the 吉联 page's connect turns peripheral listening on; a
 * friend's share link that opens the app shows its import preview and adds the function.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class ReachedDataTest {

    /**
     * Set by each test from Start.launch before either helper runs; both helpers pass it to Views.
     */
    private Activity activity;

    /**
     * Looks for a view showing exactly this text in the activity's windows through Views.await;
     * tests wrap it in assertNotNull to prove a message or title appeared.
     */
    private View await(String text) throws Exception {
        return Views.await(activity, text);
    }

    /**
     * Goes through Views.clickShown, so only a view that helper counts as shown is clicked.
     */
    private void click(String text) throws Exception {
        Views.clickShown(activity, text);
    }

    /**
     * One draft is saved from a new scene's flow canvas, found again through the notice whose
     * label carries the draft count, and deleted through the confirm dialog; afterwards the
     * vehicle has no drafts and the notice is gone.
     */
    @Test public void draftNoticeListsTheSceneDraftsAndDeletesOne() throws Exception {
        activity = Start.launch();
        // The car is chosen before the page opens, because drafts are stored and listed per
        // vehicle id (listRulesForVehicle with the current car's id).
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        ((MainActivity) activity).showPage("automation");
        ShadowLooper.idleMainLooper();
        click("＋ 新建场景");
        click("流程画布");
        click("保存草稿");
        // A store of its own over the app's data shows what 保存草稿 persisted, apart from anything
        // the page shows.
        AutomationRuleStore drafts = new AutomationRuleStore(activity);
        assertEquals(1, drafts.listRulesForVehicle(CarModels.getCurrent().id).size());
        // The draft's generated name is read back because the draft list shows drafts by that
        // name; clicking it selects the one to delete.
        String name = drafts.listRulesForVehicle(CarModels.getCurrent().id).get(0).rule.name;

        // The count in the label, （1）, matches the single draft; the same label must be absent
        // once the draft is deleted.
        click("继续编辑草稿（1）  ›");
        assertNotNull(await("场景草稿"));
        click(name);
        click("删除草稿");
        assertNotNull(await("已保存的场景和设备绑定不会删除。"));
        // The confirm dialog is taken as the first of the activity's windows, and its
        // R.id.confirm_ok button is clicked directly.
        Views.click(Views.windows(activity).get(0).findViewById(R.id.confirm_ok));
        // Lets the deletion and the page's redraw run before storage and the notice are checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(drafts.listRulesForVehicle(CarModels.getCurrent().id).isEmpty());
        assertNull(Views.find(activity, "继续编辑草稿（1）  ›"));
    }

    /**
     * Both flags start on; every time the card is reopened its toggle labels show the current
     * state, so after 关闭操作提示 it offers 开启操作提示, and after 关闭旋转调节条 it offers 开启旋转调节条.
     */
    @Test public void operationFeedbackCardSwitchesHintsAndTheAdjustmentBar() throws Exception {
        activity = Start.launch();
        ((MainActivity) activity).showPage("settings");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_devices).performClick();
        DeviceRepository settings = new DeviceRepository(activity);
        // Confirms the defaults first, so each later assertFalse shows a change made by a click.
        assertTrue(settings.isOperationToastEnabled() && settings.isAdjustmentBarEnabled());

        activity.findViewById(R.id.settings_operation_feedback).performClick();
        ShadowLooper.idleMainLooper();
        click("关闭操作提示");
        assertFalse(settings.isOperationToastEnabled());
        activity.findViewById(R.id.settings_operation_feedback).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(await("开启操作提示"));
        click("关闭旋转调节条");
        assertFalse(settings.isAdjustmentBarEnabled());
        // The display mode stays one choice away.
        activity.findViewById(R.id.settings_operation_feedback).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(await("开启旋转调节条"));
        click("显示方式");
        click("系统 Toast");
        // Choosing 系统 Toast is stored as the mode value "system_toast".
        assertEquals("system_toast", settings.getOperationDisplayMode());
    }

    /** Peripheral listening left off (外设已暂停): the 吉联 page's connect turns it on again. */
    @Test @Config(qualifiers = "w1280dp-h720dp-land", shadows = {android.car.CarStandIn.class,
            RelayBoardStandIn.ShadowRelayGattServer.class, RelayBoardStandIn.ShadowRelayAdvertiser.class})
    public void relayConnectTurnsPeripheralListeningOn() throws Exception {
        // The Bluetooth permissions are granted before launch, together with the GATT server and
        // advertiser shadows, so the relay's connect path can run under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Listening is switched off before launch so the app starts in the paused state the 吉联
        // dialog offers to undo.
        new DeviceRepository(RuntimeEnvironment.getApplication()).setEnabled(false);
        activity = Start.launch();
        ((MainActivity) activity).showPage("settings");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_devices).performClick();
        activity.findViewById(R.id.settings_relay).performClick();
        ShadowLooper.idleMainLooper();
        // Opening the relay sheet alone leaves listening off; only the dialog's button turns it
        // on.
        assertFalse(new DeviceRepository(activity).isEnabled());
        // The button is looked up in the decor view of the latest dialog, where the relay offer is
        // shown.
        Views.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "启用吉联并连接");
        assertTrue(new DeviceRepository(activity).isEnabled());
    }

    /**
     * A share link built from a friend's function for the current car is handed to the running
     * activity by onNewIntent, as a second launch of it would be; a preview titled with the
     * function's name must appear, and confirming it adds the function to the library.
     */
    @Test public void shareLinkOpensTheImportPreviewAndAddsTheFunction() throws Exception {
        activity = Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        FunctionCatalog.Binding function = RuleShareTest.friendFunction();
        String link = ShareChecker.toShareLink(ShareChecker.buildShareText(function, CarModels.getCurrent(), ""));
        // Parsing the link into an ACTION_VIEW intent makes the manifest's link filters decide
        // which activity receives it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The host resolves the link to the launcher activity, which is already running.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        ((MainActivity) activity).onNewIntent(view);
        ShadowLooper.idleMainLooper();
        assertNotNull(await("导入预览 · 音量加"));
        click("确认新增");
        // The imported function is expected to be the first binding of a freshly read catalog.
        assertEquals("音量加", new FunctionCatalog(activity).allBindings().get(0).title);

        // A link whose payload is cut off says so instead of a preview.
        ((MainActivity) activity).onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jiplus://share/v1/SX1.broken")));
        ShadowLooper.idleMainLooper();
        assertNotNull(await("二维码内容无法读取"));
    }

    /** 我的主题 → 导入主题包 → the system file list: the picked document is read and checked as a package. */
    @Test public void themeImportTakesAPackageFromTheSystemFileList() throws Exception {
        ThemeStoreTest.resetInstance(EntitlementManager.class);
        ThemeStoreTest.resetInstance(ThemePackageManager.class);
        try (example.entitlements.EntitlementStandIn server = new example.entitlements.EntitlementStandIn()) {
            server.point(RuntimeEnvironment.getApplication());
            activity = Start.launch();
            ((MainActivity) activity).showPage("theme");
            ShadowLooper.idleMainLooper();
            click("我的主题");
            click("导入主题包");
            click("从系统文件列表选择");
            // Only the picker request is taken; no file browser runs, and the result is delivered
            // by hand below.
            Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());

            // A valid zip holding only a text file, so the import gets past reading the document
            // and fails its package check.
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
                zip.putNextEntry(new java.util.zip.ZipEntry("readme.txt"));
                zip.write("hello".getBytes(java.nio.charset.StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            // The shadow content resolver serves the zip's bytes for this URI, as a downloads
            // document provider would.
            Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/42");
            shadowOf(activity.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(bytes.toByteArray()));
            shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(picked));
            // The import answers later, so the test waits for any toast before checking its text.
            Views.await("the import's result", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
            assertEquals("主题包无法导入：这不是吉+主题包", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    /** 配置备份 → 导出配置文件 / 导入配置文件: the settings and functions go to a picked document and come back. */
    @Test public void backupCardExportsAndImportsTheConfigurationFile() throws Exception {
        activity = Start.launch();
        DeviceRepository settings = new DeviceRepository(activity);
        // Gold marks the exported file; the later switch to pink makes restoring it visible.
        settings.setTheme("gold");
        ((MainActivity) activity).showPage("settings");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_maintenance).performClick();
        activity.findViewById(R.id.settings_configuration_backup).performClick();
        ShadowLooper.idleMainLooper();
        click("导出配置文件");
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // A cache-dir file stands in for the document the user would pick, given as a file URI.
        java.io.File file = new java.io.File(activity.getCacheDir(), "jiplus-config.json");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertNotNull(await("配置已导出"));
        // The written file must be JSON with the "StartX-config" format marker and the current
        // theme.
        org.json.JSONObject written = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("StartX-config", written.getString("format"));
        assertEquals("gold", written.getString("theme"));

        settings.setTheme("pink");
        activity.findViewById(R.id.settings_configuration_backup).performClick();
        ShadowLooper.idleMainLooper();
        click("导入配置文件");
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertNotNull(await("配置已导入"));
        assertEquals("gold", settings.getTheme());

        // Any other JSON changes nothing and says why.
        java.nio.file.Files.write(file.toPath(), "{\"theme\":\"pink\"}".getBytes("UTF-8"));
        activity.findViewById(R.id.settings_configuration_backup).performClick();
        ShadowLooper.idleMainLooper();
        click("导入配置文件");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        assertNotNull(await("不是吉+配置文件"));
        assertEquals("gold", settings.getTheme());
    }
}
