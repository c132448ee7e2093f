/*
 * Builds and runs the media-volume settings dialog for the car model that is current when the
 * checker is created. buildContent reads the volume service once, lays out the status card and
 * action buttons, and shows the dialog. Each action first calls checkAvailable, then calls the
 * service asynchronously and writes progress or results into statusMessage, and refreshViews
 * renders that message. Async callbacks and saves are ignored once the dialog closes or the car
 * generation or model changes. Picking a group goes through a list dialog, then a confirmation,
 * then selectGroup.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivex.evcc.evccapi.EvccVolumeGroupState;

final class MediaVolumeChecker {
    private final MainActivity activity;
    /**
     * The generation and model id are captured once here. checkAvailable and isSessionValid
     * compare them with CarModels to detect a car switch.
     */
    private final long sessionId = CarModels.getGeneration();
    private final String carModel = CarModels.getCurrent().id;
    /**
     * Shown in the dialog subtitle so the user can see which car model the settings are saved for.
     */
    private final String carDisplayName = CarModels.getCurrent().displayName;
    /**
     * Stays null until buildContent runs; isSessionValid treats null as closed.
     */
    private AlertDialog dialog;
    private MediaVolumeService volumeService;
    private TextView titleView, statusView, messageView, queryButton, legacyButton;
    /**
     * An empty or null message hides messageView entirely.
     */
    private String statusMessage = "";

    MediaVolumeChecker(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Must run before any action, because it assigns every view and volumeService. The service is
     * read only here, so if it is null the user has to reopen the page, as the toast in
     * checkAvailable says.
     */
    void buildContent() {
        KnobService service = activity.getService();
        volumeService = service == null || service.commandExecutor == null ? null : service.commandExecutor.getClient();
        LinearLayout root = ViewFactory.createColumn(activity);
        LinearLayout current = ViewFactory.createColumn(activity);
        current.setBackgroundResource(R.drawable.bg_card_inner);
        int cardPadding = ViewFactory.dpToPx(activity, 22);
        current.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        titleView = ViewFactory.createSecondaryText(activity, "当前方式");
        statusView = ViewFactory.createDialogTitle(activity, "");
        // Lets screen readers announce changes to the mode text without interrupting other speech.
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        messageView = ViewFactory.createBodyText(activity, "");
        messageView.setVisibility(View.GONE);
        current.addView(titleView);
        addRowWithMargin(current, statusView, 8);
        addRowWithMargin(current, messageView, 10);
        root.addView(current);
        addRowWithMargin(root, ViewFactory.createSecondaryText(activity,
                "用于当前车型的媒体音量、音量加减和音乐锁定；原有旋钮、按键绑定不用重配。"), 16);
        queryButton = ViewFactory.createButton(activity, "查询并选择 EVCC 音量组", true);
        addRowWithMargin(root, queryButton, 18);
        queryButton.setOnClickListener(view -> onQueryClick(view));
        addActionRow(root, "前往 EVCC 授权", activity::checkEvcc);
        addActionRow(root, "读取当前媒体音量", this::readCurrentMedia);
        addActionRow(root, "新增固定媒体音量功能卡", this::showFixedVolumeDialog);
        // The returned button is kept so refreshViews can enable it, dim it and relabel it to
        // match the current mode.
        legacyButton = addActionRow(root, "使用旧版媒体音量方式", this::switchToLegacy);
        addRowWithMargin(root, ViewFactory.createDialogTitle(activity, "如何确认正确的音量组"), 28);
        addRowWithMargin(root, ViewFactory.createBodyText(activity,
                "1  播放音乐\n2  用原车音量键调节几下\n3  再点上方查询，看哪一组跟着变\n4  确认后保存；不会改变当前音量"), 12);
        addRowWithMargin(root, ViewFactory.createSecondaryText(activity,
                "需要 EVCC 3.2.17 或更新版本，并为吉+开启「音量读取」「音量控制」。音量组编号没有统一含义。"), 12);
        dialog = ViewFactory.showAlert(activity, "媒体音量", carDisplayName + " · 按车型保存", root, null,
                "返回", null);
        refreshViews();
    }

    private TextView addActionRow(LinearLayout root, String text, Runnable action) {
        TextView button = ViewFactory.createButton(activity, text, false);
        root.addView(button, ViewFactory.createItemParams(activity, false));
        button.setOnClickListener(view -> runClick(action, view));
        return button;
    }

    private void addRowWithMargin(LinearLayout root, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewFactory.dpToPx(activity, topDp);
        root.addView(view, params);
    }

    /**
     * Adapts a Runnable to a click listener; the clicked view is not used.
     */
    private static void runClick(Runnable action, View ignored) { action.run(); }

    private void refreshViews() {
        boolean hasService = volumeService != null;
        boolean evcc = hasService && volumeService.isEvccMode();
        // When the service is missing the status line says so, and evcc is false, so the legacy
        // button is disabled and shows the already-legacy label.
        statusView.setText(hasService ? volumeService.describeMode() : "服务尚未连接");
        statusView.setTypeface(null, Typeface.BOLD);
        if (statusMessage == null || statusMessage.isEmpty()) messageView.setVisibility(View.GONE);
        else { messageView.setText(statusMessage); messageView.setVisibility(View.VISIBLE); }
        if (legacyButton != null) {
            legacyButton.setEnabled(hasService && evcc);
            // Alpha 0.45 makes the disabled button look inactive, since the background alone may
            // not show that.
            legacyButton.setAlpha(hasService && evcc ? 1f : 0.45f);
            legacyButton.setText(evcc ? "使用旧版媒体音量方式" : "当前已是旧版方式");
        }
    }

    private void readCurrentMedia() {
        if (!checkAvailable()) return;
        statusMessage = "正在读取当前媒体音量…";
        refreshViews();
        volumeService.readVolume(true, (name, error) -> onCurrentLoaded(name, error));
    }

    private void onQueryClick(View ignored) { queryGroups(); }

    private void queryGroups() {
        if (!checkAvailable()) return;
        // Disabled to prevent overlapping fetches. It is re-enabled only in onGroupsLoaded for a
        // valid session; after a car switch the dialog has to be reopened.
        queryButton.setEnabled(false);
        statusMessage = "正在读取本车的音量组…";
        refreshViews();
        volumeService.fetchVolumeGroups((snapshot, error) -> onGroupsLoaded(snapshot, error));
    }

    private void onCurrentLoaded(String name, String error) {
        // Results that arrive after the dialog closed or the car changed are dropped, so they
        // cannot be shown for the wrong car.
        if (!isSessionValid()) return;
        statusMessage = error == null ? "当前媒体音量：" + name : error;
        refreshViews();
    }

    private void onGroupsLoaded(MediaVolumeService.GroupsSnapshot snapshot, String error) {
        if (!isSessionValid()) return;
        queryButton.setEnabled(true);
        if (error != null) {
            statusMessage = error;
            refreshViews();
            return;
        }
        // When error is null the snapshot is assumed to be non-null.
        if (snapshot.groups.isEmpty()) {
            statusMessage = "本车当前没有可用音量组，请检查 EVCC 后重试";
            refreshViews();
            return;
        }
        int count = snapshot.groups.size();
        String[] titles = new String[count];
        String[] details = new String[count];
        for (int i = 0; i < count; i++) {
            EvccVolumeGroupState group = snapshot.groups.get(i);
            titles[i] = "音量组 " + group.groupId;
            // Unusable groups are still listed, with a hint instead of values, so list indexes
            // stay aligned with snapshot.groups.
            if (VolumeGroupController.isGroupUsable(group, group.groupId)) {
                details[i] = "当前 " + group.current + " · 范围 " + group.min + "～" + group.max;
            } else {
                details[i] = "当前不可用，请检查 EVCC 后重新查询";
            }
        }
        statusMessage = "已读到 " + snapshot.groups.size() + " 个音量组，请选择媒体对应组";
        refreshViews();
        ViewFactory.showListDialog(activity, "选择本车媒体音量组",
                "播放音乐并用原车音量键调节后再次查询，核对媒体对应组号",
                titles, details, (dialogInterface, which) -> confirmGroup(titles, snapshot, dialogInterface, which));
    }

    private void confirmGroup(String[] titles, MediaVolumeService.GroupsSnapshot snapshot,
                              DialogInterface ignored, int which) {
        ViewFactory.showConfirmDialog(activity, "确认媒体音量组", titles[which],
                "请确认该组在本车上控制媒体音量。保存后，吉+的媒体音量功能将统一使用此组。保存不会改变当前音量。",
                "已确认，用于媒体", false, () -> saveGroup(snapshot, which, titles));
    }

    private void saveGroup(MediaVolumeService.GroupsSnapshot snapshot, int which, String[] titles) {
        // Checked again because the confirmation can be accepted after the car has switched or the
        // dialog has closed.
        if (!isSessionValid()) return;
        // selectGroup returns null on success or an error text, which then becomes the status
        // line.
        String error = volumeService.selectGroup(snapshot, which);
        statusMessage = error == null ? "已保存：" + titles[which] : error;
        refreshViews();
    }

    private void switchToLegacy() {
        if (!checkAvailable()) return;
        String error = volumeService.switchToLegacy(carModel);
        // A failure is shown as a toast and leaves the status line unchanged.
        if (error != null) showToast(error);
        else {
            statusMessage = "已切回旧版媒体音量方式";
            refreshViews();
        }
    }

    private void showFixedVolumeDialog() {
        if (!checkAvailable()) return;
        LinearLayout content = ViewFactory.createColumn(activity);
        EditText volume = ViewFactory.createTextField(activity, "目标音量，例如 3");
        volume.setInputType(InputType.TYPE_CLASS_NUMBER);
        content.addView(volume);
        ViewFactory.showDialog(activity, "固定媒体音量", "保存功能卡，不会立即调整音量；执行时使用本车型已选音量组",
                content, "保存", "取消", () -> saveFixedVolume(volume));
    }

    /**
     * Returns true when the card is saved; on any exception it puts the message on the input field
     * and returns false.
     */
    private boolean saveFixedVolume(EditText volume) {
        try {
            // Only the model id is compared here, not the generation as checkAvailable does.
            if (!carModel.equals(CarModels.getCurrent().id)) {
                throw new IllegalArgumentException("车型已切换，请重新打开");
            }
            MediaVolumeAction request =
                    new MediaVolumeAction(carModel, MediaVolumeAction.parseVolume(volume.getText().toString()));
            FunctionCatalog catalog = new FunctionCatalog(activity);
            FunctionCatalog.Binding entry = new FunctionCatalog.Binding(
                    catalog.newFunctionId(),
                    "媒体音量设为 " + request.volume,
                    request.toActionString(), 0, 0, "LOCAL");
            // Ties the card to this car model, so running it uses the group saved for that model.
            entry.vehicleProfileId = carModel;
            entry.controlMode = "direct";
            catalog.add(entry);
            showToast("已添加，可在自动执行或设备按键中选择");
            return true;
        } catch (Exception exception) {
            volume.setError(exception.getMessage());
            return false;
        }
    }

    private boolean checkAvailable() {
        // The car-switch check runs before the service check, so a switched car always gets the
        // reopen message.
        if (sessionId != CarModels.getGeneration()
                || !carModel.equals(CarModels.getCurrent().id)) {
            showToast("车型已切换，请重新打开媒体音量设置"); return false;
        }
        if (volumeService == null) {
            showToast("媒体音量服务尚未连接，请稍后重新打开此页"); return false;
        }
        return true;
    }

    /** Async results are only applied while this dialog is open and the car model is unchanged. */
    private boolean isSessionValid() {
        return dialog != null && dialog.isShowing()
                && sessionId == CarModels.getGeneration()
                && carModel.equals(CarModels.getCurrent().id);
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    static boolean isVolumeKey(String action) {
        // Exact, case-sensitive match on the three action names; null returns false.
        return "VOLUME".equals(action) || "VOLUME_UP".equals(action)
                || "VOLUME_DOWN".equals(action);
    }
}
