/*
 * Runs the EVA firmware and custom-expression screen. It builds two cards of buttons: one checks,
 * downloads and installs official firmware, the other turns a picked GIF into a replacement
 * expression pack and installs it. Every button goes through runIfIdle. Slow work goes through
 * runInBackground, which allows one task at a time through the busy flag and runs it under
 * EvaFirmwareUtils.lock. The result comes back on the UI thread only while the dialog is still
 * valid. Before each step that acts on the robot, the code queries the robot's version again and
 * stops if it differs from the version the step was prepared for.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevio.jiplus.EmojiPackager.EmojiEntry;
import com.lanvevio.jiplus.EvaFirmwareUtils.FirmwareEntry;
import com.lanvevio.jiplus.EvaSceneManager.SceneConfig;
import com.lanvevio.jiplus.FirmwareCatalog.FirmwareFile;
import com.lanvevio.jiplus.FirmwareCatalog.FirmwareRelease;
import com.lanvevio.jiplus.FirmwareCatalog.VehicleVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class EvaUpgradeDialog {
    /**
     * Work handed to runInBackground; any exception it throws becomes the message of the failure
     * dialog.
     */
    private interface Task<T> {
        T run() throws Exception;
    }

    /**
     * Result of prepareBasePack: the base expression pack and the expressions parsed from it. The
     * list order is the order of the choice dialog's labels.
     */
    private static final class ExpressionPlan {
        final FirmwareEntry pack;
        final List<EmojiEntry> expressions;

        ExpressionPlan(FirmwareEntry pack, List<EmojiEntry> expressions) {
            this.pack = pack;
            this.expressions = expressions;
        }
    }

    private final MainActivity activity;
    /**
     * Kept as one instance so that onDialogDismissed removes the same listener object that
     * buildContent added.
     */
    private final Runnable refreshCallback = this::refreshStatus;
    private final EvaManager robot;
    /**
     * Captured at construction; isDialogValid compares it with the current car model, so late
     * results are dropped if the model has changed.
     */
    private final String deviceId;
    private AlertDialog dialog;
    private LinearLayout contentLayout;
    private TextView statusText;
    private ExecutorService executor;
    /**
     * True from the start of runInBackground until deliverResult or onTaskFailed runs on the UI
     * thread. While set, new tasks and button actions are refused.
     */
    private boolean busy;
    /**
     * Set by a successful check and cleared when a new check starts; downloadAndUpgrade refuses to
     * run without it.
     */
    private FirmwareRelease pendingFirmware;
    /**
     * Local copy of the picked GIF, made by EmojiPackager.createThumbnail. It must be set before
     * an expression slot can be chosen.
     */
    private File gifFile;
    /**
     * Last built custom pack. A newly loaded GIF clears it, so an older build cannot be installed
     * after the picture has changed.
     */
    private FirmwareEntry builtPack;

    EvaUpgradeDialog(MainActivity activity) {
        this.activity = activity;
        robot = EvaManager.getInstance(activity);
        deviceId = CarModels.getCurrent().id;
    }

    /**
     * Must run before any other method, because most of them write to statusText.
     */
    void buildContent() {
        contentLayout = ViewFactory.createColumn(activity);
        statusText = ViewFactory.createBodyText(activity, robot.otaManager.getStatusText());
        contentLayout.addView(statusText);
        // At 1100dp and wider the two cards sit side by side; narrower screens stack them.
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 1100;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = ViewFactory.dpToPx(activity, 18);
        contentLayout.addView(row, rowParams);
        LinearLayout firmware = createSection("官方固件", "连接并配对 EVA 后，即可检查更新。吉+自动安排升级顺序，无需填写参数。");
        LinearLayout diy = createSection("表情 DIY", "选择动图与要替换的表情，画面方向、大小和格式自动适配，其余表情保留。");
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. In wide mode width 0 with weight 1 gives
        // each card half the row.
        row.addView(firmware, new LinearLayout.LayoutParams(wide ? 0 : -1, -2, wide ? 1f : 0f));
        LinearLayout.LayoutParams diyParams = new LinearLayout.LayoutParams(wide ? 0 : -1, -2, wide ? 1f : 0f);
        if (wide) diyParams.leftMargin = ViewFactory.dpToPx(activity, 18);
        else diyParams.topMargin = ViewFactory.dpToPx(activity, 18);
        row.addView(diy, diyParams);
        addActionButton(firmware, "检查官方固件", false, this::checkOfficialFirmware);
        firmware.addView(ViewFactory.createSecondaryText(activity, "联网检查已适配的官方固件，直接在吉+下载和升级，无需安装极+。新包核验通过后进入在线目录。"));
        addActionButton(firmware, "升级 EVA", true, this::downloadAndUpgrade);
        addActionButton(firmware, "核对升级结果", false, this::verifyUpgrade);
        addActionButton(diy, "选择 GIF 动图", false, this::openGifPicker);
        addActionButton(diy, "选择要替换的表情", false, this::chooseReplacementSlot);
        diy.addView(ViewFactory.createSecondaryText(activity, "支持 512×512 以内、6 秒以内、2 MB 以内的 GIF。"));
        addActionButton(diy, "应用到 EVA", true, this::applyExpressionToRobot);
        diy.addView(ViewFactory.createSecondaryText(activity, "自定义表情会生成更高一版资源，官方同版或更低版本不能覆盖。当前自制包尚未实机验证，校验失败时停止，不会强制重刷。"));
        dialog = ViewFactory.showAlert(activity, "EVA 升级与 DIY", "实体机器人", contentLayout, "完成", "返回", EvaUpgradeDialog::keepDialogOpen);
        // If no dialog is shown, the listener is never registered and isDialogValid stays false,
        // so every button does nothing.
        if (dialog == null) return;
        dialog.findViewById(R.id.full_page_cancel).setVisibility(View.GONE);
        dialog.setOnDismissListener(this::onDialogDismissed);
        // Added only once the dialog exists; the dismiss listener removes it.
        robot.otaManager.addListener(refreshCallback);
    }

    /**
     * Daemon worker thread with a fixed name, created by each runInBackground executor.
     */
    private static Thread newWorkerThread(Runnable action) {
        Thread thread = new Thread(action, "eva-firmware-files");
        thread.setDaemon(true);
        return thread;
    }

    private static void noOp() {}

    private static boolean keepDialogOpen() {
        return true;
    }

    private void onDialogDismissed(DialogInterface dismissedDialog) {
        robot.otaManager.removeListener(refreshCallback);
        // shutdownNow interrupts the worker. A task still waiting for the lock then sees the
        // interrupt in runTask and skips its work.
        if (executor != null) executor.shutdownNow();
    }

    private LinearLayout createSection(String title, String desc) {
        LinearLayout section = ViewFactory.createColumn(activity);
        int padding = ViewFactory.dpToPx(activity, 22);
        section.setPadding(padding, padding, padding, padding);
        // Masks uiMode to choose the night or day card background.
        boolean night = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        section.setBackground(DrawableFactory.createCardDrawable(activity, ViewFactory.dpToPx(activity, 24), night));
        section.addView(ViewFactory.createDialogTitle(activity, title));
        section.addView(ViewFactory.createSecondaryText(activity, desc));
        return section;
    }

    private void addActionButton(LinearLayout section, String label, boolean primary, Runnable action) {
        View button = ViewFactory.createButton(activity, label, primary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewFactory.dpToPx(activity, 14);
        section.addView(button, params);
        button.setOnClickListener(view -> runIfIdle(action, view));
    }

    /**
     * Refuses actions while a local task runs or an OTA session is active; this is the only entry
     * point for the card buttons.
     */
    private void runIfIdle(Runnable action, View view) {
        if (!isDialogValid()) return;
        if (busy || robot.otaManager.isActive()) {
            Toast.makeText(activity, "正在处理，请等待完成", Toast.LENGTH_SHORT).show();
            return;
        }
        action.run();
    }

    private boolean isDialogValid() {
        // False once the dialog is closed, the activity is ending, or the selected car model is no
        // longer the one this dialog was built for.
        return dialog != null && dialog.isShowing() && !activity.isDestroyed()
                && !activity.isFinishing() && deviceId.equals(CarModels.getCurrent().id);
    }

    /**
     * Called by the OTA listener and right after an upgrade starts. It keeps the screen on only
     * while an OTA session is active.
     */
    private void refreshStatus() {
        if (statusText != null) statusText.setText(robot.otaManager.getStatusText());
        if (dialog == null || dialog.getWindow() == null) return;
        if (robot.otaManager.isActive()) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void checkOfficialFirmware() {
        // The version is read on the UI thread, and a failure shows its own error.
        VehicleVersion version = readConnectedInfo();
        if (version == null) return;
        // Cleared first, so a failed check leaves no stale release to download.
        pendingFirmware = null;
        runInBackground(() -> loadFirmwareCatalog(version), release -> showUpgradeSummary(version, release));
    }

    private void downloadAndUpgrade() {
        FirmwareRelease release = pendingFirmware;
        if (release == null) {
            showError("请先检查官方固件", "连接 EVA 后，点击“检查官方固件”获取适配版本。");
            return;
        }
        // Stops if the robot now reports a different version than the one the release was checked
        // against.
        if (!verifyRobotMatches(release.vehicle)) return;
        List<FirmwareFile> files = release.newerFiles();
        if (files.isEmpty()) {
            showError("暂无可升级版本", "当前没有更高且匹配的官方固件，无需重复升级。");
            return;
        }
        StringBuilder message = new StringBuilder();
        long size = 0L;
        for (FirmwareFile file : files) {
            message.append(file.describe()).append('\n');
            size += file.size;
        }
        // Rounds the byte total up to whole MB: 1,048,577 bytes gives (1,048,577 + 1,048,575) /
        // 1,048,576 = 2 MB, and 0 bytes gives 0.
        message.append("需下载约 ").append((size + 1_048_575L) / 1_048_576L)
                .append(" MB。请停车操作并保持 EVA 和车机供电、网络连接。下载校验后开始升级；已发出的安装不能撤回。");
        ViewFactory.showConfirmDialog(activity, "升级 EVA", "下载并安装官方固件", message.toString(), "下载并升级", false,
                () -> startFirmwareDownload(release, files));
    }

    /**
     * Any exception from firmwareQuery counts as not connected: an error is shown and null is
     * returned.
     */
    private VehicleVersion readConnectedInfo() {
        try {
            return robot.firmwareQuery();
        } catch (Exception e) {
            showError("请先连接 EVA", "请返回 EVA 页面连接并配对，吉+会自动匹配固件。");
            return null;
        }
    }

    private void showUpgradeSummary(VehicleVersion vehicle, FirmwareRelease release) {
        if (!verifyRobotMatches(vehicle)) return;
        // Stored even when nothing is newer; downloadAndUpgrade then reports that there is nothing
        // to upgrade.
        pendingFirmware = release;
        StringBuilder text = new StringBuilder(release.newerFiles().isEmpty() ? "当前已是在线目录中匹配的版本" : "发现可用的官方固件");
        for (FirmwareFile file : release.files) text.append('\n').append(file.describe());
        text.append("\n机器人当前：程序 ").append(vehicle.fota).append("，表情 ").append(vehicle.sota)
                .append("\n点击升级 EVA 后下载，检查本身不下载固件。");
        statusText.setText(text);
    }

    private FirmwareRelease loadFirmwareCatalog(VehicleVersion version) throws Exception {
        return FirmwareCatalog.fetchCatalog(activity, version);
    }

    private void startFirmwareDownload(FirmwareRelease release, List<FirmwareFile> files) {
        // Checked again because the confirm dialog may be answered after the robot or the screen
        // has changed.
        if (!isDialogValid() || !verifyRobotMatches(release.vehicle)) return;
        runInBackground(() -> downloadFirmware(release, files), packs -> onFirmwareDownloaded(release, packs));
    }

    private void onFirmwareDownloaded(FirmwareRelease release, List<FirmwareEntry> packs) {
        // The robot is queried once more after the download; if it no longer matches, the
        // downloaded packs are not installed.
        if (verifyRobotMatches(release.vehicle)) {
            robot.otaManager.startUpgrade(packs);
            refreshCallback.run();
        }
    }

    private List<FirmwareEntry> downloadFirmware(FirmwareRelease release, List<FirmwareFile> files) throws Exception {
        // Runs on the worker thread. The catalog is fetched again and must equal the one the user
        // confirmed before anything is downloaded.
        FirmwareRelease latest = FirmwareCatalog.fetchCatalog(activity, release.vehicle);
        if (!isSameFirmwareList(release, latest)) throw new IOException("在线固件已更新，请重新检查后升级");
        return FirmwareCatalog.downloadFiles(activity, release, files, this::postProgress);
    }

    /**
     * Compares release id, file count and, position by position, module, version, sha256 and size.
     * The same files in a different order count as different.
     */
    private static boolean isSameFirmwareList(FirmwareRelease left, FirmwareRelease right) {
        if (!left.id.equals(right.id) || left.files.size() != right.files.size()) return false;
        for (int i = 0; i < left.files.size(); i++) {
            FirmwareFile a = left.files.get(i);
            FirmwareFile b = right.files.get(i);
            if (!a.module.equals(b.module) || !a.version.equals(b.version)
                    || !a.sha256.equals(b.sha256) || a.size != b.size) return false;
        }
        return true;
    }

    /**
     * A failed query and a version mismatch are treated the same way: an error dialog is shown and
     * false is returned.
     */
    private boolean verifyRobotMatches(VehicleVersion expected) {
        try {
            if (expected.matches(robot.firmwareQuery())) return true;
        } catch (Exception ignored) {
        }
        showError("请重新检查固件", "机器人连接或版本已改变，本次操作已停止。");
        return false;
    }

    /**
     * Called from the worker thread during downloads, so the text update is posted to the UI
     * thread.
     */
    private void postProgress(String message) {
        activity.runOnUiThread(() -> setProgressText(message));
    }

    private void setProgressText(String message) {
        // Ignored once busy is cleared, so late progress cannot overwrite the final result text.
        if (isDialogValid() && busy) statusText.setText(message);
    }

    private void chooseReplacementSlot() {
        if (gifFile == null) {
            ViewFactory.showConfirmDialog(activity, "请先选择 GIF 动图", "还没有选择新动图", "先选择想上传的 GIF，再选择要替换的机器人表情。", "选择 GIF", false,
                    this::startGifPick);
            return;
        }
        VehicleVersion version = readConnectedInfo();
        if (version == null) return;
        // The base pack must carry exactly the robot's current expression version.
        String target = version.sota;
        File dir = EvaFirmwareUtils.getUpgradeDir(activity);
        runInBackground(() -> prepareBasePack(dir, target, version), plan -> chooseExpression(version, dir, plan));
    }

    private void startGifPick() {
        if (isDialogValid()) openGifPicker();
    }

    // Base pack lookup order: saved custom pack, local official firmware, then an online download.
    private ExpressionPlan prepareBasePack(File dir, String target, VehicleVersion version) throws Exception {
        // A saved draft whose second header field, the version, equals the target becomes the
        // custom pack; a draft for any other version is left in place.
        File draft = new File(dir, "sota-draft.arc");
        File pack = new File(dir, "sota-custom.arc");
        if (draft.isFile() && EvaFirmwareUtils.readFirmwareHeader(draft)[1].equals(target))
            EvaFirmwareUtils.renameOrThrow(draft, pack);
        FirmwareEntry base = null;
        if (pack.isFile()) {
            String[] header = EvaFirmwareUtils.readFirmwareHeader(pack);
            if (header[1].equals(target)) base = new FirmwareEntry("sota", header[1], pack, true);
        }
        if (base == null) {
            // If several official entries match, the last one wins.
            for (FirmwareEntry entry : EvaFirmwareUtils.loadOfficialFirmware(activity)) {
                if (entry.kind.equals("sota") && entry.version.equals(target)) base = entry;
            }
        }
        if (base == null) {
            // Network fallback: only sota files with the target version are downloaded, and the
            // last one downloaded is kept.
            FirmwareRelease release = FirmwareCatalog.fetchCatalog(activity, version);
            for (FirmwareFile file : release.files) {
                if (file.module.equals("sota") && file.version.equals(target))
                    base = FirmwareCatalog.downloadFiles(activity, release, Collections.singletonList(file), this::postProgress).get(0);
            }
        }
        if (base == null) throw new IOException("暂未提供当前版本的表情底包，请先检查官方固件并完成升级后再制作");
        // Expressions are parsed from whichever base was found, so the slot list always matches
        // that pack.
        return new ExpressionPlan(base, EmojiPackager.parseEmojiList(base.file));
    }

    /**
     * The pack argument carries the upgrade directory from chooseReplacementSlot and is passed on
     * unchanged as buildReplacementPack's last argument.
     */
    private void chooseExpression(VehicleVersion version, File pack, ExpressionPlan plan) {
        if (!verifyRobotMatches(version)) return;
        // Label i describes expression i, so the index chosen in the dialog maps straight back
        // into plan.expressions.
        String[] labels = new String[plan.expressions.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = describeExpression(plan.expressions.get(i));
        ViewFactory.showChoiceDialog(activity, "选择要替换的表情", "只替换这一项，其余表情保留", labels,
                (dialogInterface, i) -> onExpressionPicked(plan, pack, version, dialogInterface, i));
    }

    private void onExpressionPicked(ExpressionPlan plan, File pack, VehicleVersion version,
                                    DialogInterface dialogInterface, int which) {
        if (!isDialogValid()) return;
        EmojiEntry target = plan.expressions.get(which);
        runInBackground(() -> buildExpression(plan, target, pack), built -> showBuildResult(version, target, built));
    }

    /**
     * Reads the gifFile field on the worker thread and keeps the base pack's version argument.
     */
    private FirmwareEntry buildExpression(ExpressionPlan plan, EmojiEntry target, File pack) throws Exception {
        FirmwareEntry base = plan.pack;
        return EmojiPackager.buildReplacementPack(base.file, gifFile, target, base.version, pack);
    }

    private void showBuildResult(VehicleVersion version, EmojiEntry target, FirmwareEntry built) {
        // Tags the build with the robot's model and current expression version; it is stored, not
        // sent.
        built.label = version.model;
        built.note = version.sota;
        builtPack = built;
        statusText.setText("已制作：" + describeExpression(target) + "\n" + built.describe() + "，尚未发送到 EVA");
    }

    private void applyExpressionToRobot() {
        FirmwareEntry pack = builtPack;
        if (pack == null) {
            showError("请先完成表情制作", "先选择 GIF 动图，再选择要替换的表情。");
            return;
        }
        // confirmInstall still checks that the built pack's version is higher than the robot's
        // current expression version.
        confirmInstall(Collections.singletonList(pack));
    }

    private String describeExpression(EmojiEntry target) {
        // Uses the label of the first scene whose resolved code equals the emoji id; otherwise
        // falls back to the id and name.
        for (SceneConfig scene : robot.catalog.scenes) if (robot.catalog.resolveSceneCode(scene) == target.emojiId) return scene.label;
        return "表情 " + target.emojiId + " · " + target.emojiName;
    }

    private void openGifPicker() {
        activity.pickGif(this::loadGifFromUri);
    }

    private void loadGifFromUri(Uri uri) {
        // On success the new GIF replaces the old one and any earlier build is dropped before the
        // preview opens.
        runInBackground(() -> copyGifFromUri(uri), file -> {
            gifFile = file;
            builtPack = null;
            showGifPreview();
        });
    }

    private File copyGifFromUri(Uri uri) throws Exception {
        return EmojiPackager.createThumbnail(activity, uri);
    }

    /**
     * Opens a second dialog that only shows the GIF; the robot is not touched.
     */
    private void showGifPreview() {
        LinearLayout content = ViewFactory.createColumn(activity);
        OrbView preview = new OrbView(activity);
        preview.setCustomFile(gifFile);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 260), ViewFactory.dpToPx(activity, 220));
        params.gravity = Gravity.CENTER;
        content.addView(preview, params);
        content.addView(ViewFactory.createSecondaryText(activity, "动图已选择，接下来选择要替换的机器人表情。"));
        ViewFactory.showAlert(activity, "DIY 动图预览", "仅预览，不操作机器人", content, "完成", "返回",
                EvaUpgradeDialog::keepDialogOpen);
        statusText.setText("GIF 已就绪，请选择要替换的表情");
    }

    private void verifyUpgrade() {
        if (!robot.isConnected()) {
            statusText.setText("请先重新连接 EVA");
            return;
        }
        // Reached only through runIfIdle, so no OTA session is active here. The OTA state is reset
        // before the robot info is read again.
        robot.otaManager.cancelUpgrade();
        robot.refreshRobotInfo();
    }

    private void confirmInstall(List<FirmwareEntry> packs) {
        if (!robot.isConnected()) {
            statusText.setText("请返回 EVA 页面先连接并配对机器人");
            return;
        }
        if (packs.isEmpty()) {
            statusText.setText("请先检查官方固件");
            return;
        }
        // Keeps only packs strictly newer than the robot's matching fota or sota version. A pack
        // at 1.2 against a robot at 1.2 compares as 0 and is dropped.
        List<FirmwareEntry> candidates = new ArrayList<>();
        try {
            for (FirmwareEntry pack : packs) {
                String target = pack.kind.equals("fota") ? robot.getFotaVersion() : robot.getSotaVersion();
                if (EvaFirmwareUtils.compareVersions(pack.version, target) > 0) candidates.add(pack);
            }
        } catch (Exception ignored) {
            statusText.setText("当前版本尚未识别，请重新读取机器人状态");
            return;
        }
        if (candidates.isEmpty()) {
            statusText.setText("当前没有更高版本可升级");
            return;
        }
        StringBuilder message = new StringBuilder();
        for (FirmwareEntry pack : candidates) message.append(pack.describe()).append('\n');
        message.append("请在停车时操作，保持 EVA 和车机供电及网络连接。开始后不能撤回已发出的安装。");
        // The subtitle depends on whether the first candidate is imported.
        ViewFactory.showConfirmDialog(activity, "升级 EVA", candidates.get(0).imported ? "应用自定义表情" : "安装官方固件", message.toString(), "开始升级", false,
                () -> installPacks(candidates));
    }

    private void installPacks(List<FirmwareEntry> candidates) {
        // The dialog may have closed while the confirm dialog was open.
        if (!isDialogValid()) return;
        robot.otaManager.startUpgrade(candidates);
        refreshCallback.run();
    }

    private void showError(String title, String message) {
        // Writes the message to the status text as well as to the dialog, so it stays visible
        // afterwards.
        statusText.setText(message);
        ViewFactory.showConfirmDialog(activity, title, "EVA 升级与 DIY", message, "知道了", false,
                EvaUpgradeDialog::noOp);
    }

    private <T> void runInBackground(Task<T> task, Consumer<T> onSuccess) {
        // A second request while busy is dropped without notice.
        if (busy) return;
        busy = true;
        statusText.setText("正在处理，请稍候…");
        // A new single-thread executor is created for each task. shutdown lets the thread end
        // after this one task, and the field keeps the latest executor for shutdownNow on dismiss.
        executor = Executors.newSingleThreadExecutor(EvaUpgradeDialog::newWorkerThread);
        executor.execute(() -> runTask(task, onSuccess));
        executor.shutdown();
    }

    private <T> void runTask(Task<T> task, Consumer<T> onSuccess) {
        try {
            T result;
            // Serialises firmware file work with any other holder of EvaFirmwareUtils.lock. The
            // interrupt check runs after the lock is acquired.
            synchronized (EvaFirmwareUtils.lock) {
                if (Thread.currentThread().isInterrupted()) return;
                result = task.run();
            }
            // Only the result crosses back to the UI thread; onSuccess never runs on the worker.
            activity.runOnUiThread(() -> deliverResult(onSuccess, result));
        } catch (Exception e) {
            String message = e.getMessage();
            activity.runOnUiThread(() -> onTaskFailed(message));
        }
    }

    private <T> void deliverResult(Consumer<T> onSuccess, T result) {
        // busy is cleared even when the dialog is gone, and onSuccess runs only while it is still
        // valid.
        busy = false;
        if (isDialogValid()) onSuccess.accept(result);
    }

    private void onTaskFailed(String message) {
        busy = false;
        // An exception without a message falls back to a generic retry text.
        if (isDialogValid()) showError("未能完成", message == null ? "处理失败，请重试" : message);
    }
}
