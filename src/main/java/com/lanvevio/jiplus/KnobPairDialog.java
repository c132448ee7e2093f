/*
 * show builds a scrolling column with a status line, a refresh button and a result area, then
 * starts reloadDevices. Each load gets a rising request id, and its result is used only if that id
 * is still the latest, the dialog is still showing and the Mijia session matches the one recorded
 * when the load began. Rows are made only for matching devices whose formatted MAC is not in the
 * repository. A tap resolves a model from the device type, the preferred model or a user choice,
 * then dismisses this dialog and opens PairingDialog.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

/**
 * Lists button and knob devices in the signed-in Mijia account that are not yet added, and hands
 * the chosen one to PairingDialog. The dialog is tied to the car key captured at construction, so
 * every callback does nothing once the current car changes.
 */
final class KnobPairDialog {
    private final MainActivity activity;
    private final FunctionCatalog catalog;
    private final DeviceRepository repository;
    private final KnobService knobService;
    private final String preferredModel;
    private final Runnable onDone;
    private final Consumer<String> onPaired;
    private final DeviceSession session;
    /**
     * Car id at construction; compared with the current car before any UI work or pairing.
     */
    private final String carKey;
    private AlertDialog dialog;
    private TextView statusText;
    private TextView refreshButton;
    private LinearLayout resultContainer;
    /**
     * Latest load id; bumped by each reload and by dismissal, so only the newest load's callback
     * passes the check in onDevicesLoaded.
     */
    private int requestCounter;
    /**
     * Session id recorded at the start of each load; results and pairing are refused once the
     * session no longer matches it.
     */
    private int sessionSnapshot;

    KnobPairDialog(MainActivity activity, FunctionCatalog catalog,
                   DeviceRepository repository, KnobService knobService,
                   String preferredModel, Runnable onDone,
                   Consumer<String> onPaired) {
        this.activity = activity;
        this.catalog = catalog;
        this.repository = repository;
        this.knobService = knobService;
        this.preferredModel = preferredModel;
        this.onDone = onDone;
        this.onPaired = onPaired;
        this.session = DeviceSession.getInstance(activity);
        this.carKey = CarModels.getCurrent().id;
    }

    /**
     * Every callback checks this: false before show creates the dialog, after dismissal, once the
     * activity is gone or after the current car changes.
     */
    private boolean isDialogActive() {
        return dialog != null && dialog.isShowing() && activity.isAlive()
                && carKey.equals(CarModels.getCurrent().id);
    }

    void show() {
        if (!activity.isAlive() || !carKey.equals(CarModels.getCurrent().id)) return;
        if (!session.hasSession()) {
            // 尚未登录：交给登录入口处理，回调时重新打开本对话框。
            MijiaDevicePicker.openForRun(activity, catalog, this::show);
            return;
        }
        LinearLayout root = ViewFactory.createColumn(activity);

        statusText = ViewFactory.createBodyText(activity, "");
        root.addView(statusText);

        refreshButton = ViewFactory.createButton(activity, "刷新设备", false);
        refreshButton.setOnClickListener(view -> reloadDevices());
        root.addView(refreshButton);

        resultContainer = ViewFactory.createColumn(activity);
        root.addView(resultContainer);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(root);

        // The subtitle names the preferred model when one was given, otherwise it shows a generic
        // prompt.
        dialog = ViewFactory.showDialog(activity, "从米家账号添加",
                preferredModel == null
                        ? "选择你的蓝牙按键或旋钮"
                        : DeviceModels.getModelName(preferredModel),
                scrollView, null, "关闭", null);
        // With no dialog, nothing is loaded and isDialogActive stays false, so later callbacks
        // return at once.
        if (dialog == null) {
            return;
        }
        // Advancing the counter on dismissal makes any load still in flight fail the request id
        // check.
        dialog.setOnDismissListener(d -> requestCounter++);
        reloadDevices();
    }

    private void reloadDevices() {
        if (!isDialogActive()) return;
        // Recorded before the request id so the result can be checked against the session that was
        // current when loading began.
        sessionSnapshot = session.sessionId();
        int requestId = ++requestCounter;
        statusText.setText("正在读取米家账号中的按键设备…");
        resultContainer.removeAllViews();
        // Refresh stays disabled until the latest request answers; a superseded answer returns
        // before re-enabling it.
        refreshButton.setEnabled(false);
        session.loadDevicesAsync((devices, error) ->
                onDevicesLoaded(requestId, devices, error));
    }

    private void onDevicesLoaded(int requestId, List<MeshDeviceModel.DeviceInfo> devices, String error) {
        if (!isDialogActive()) return;
        if (requestId != requestCounter) return;
        refreshButton.setEnabled(true);
        // A changed or lost login is reported ahead of any load error, and no rows are built.
        if (!session.isCurrentSession(sessionSnapshot) || !session.hasSession()) {
            statusText.setText("米家登录已改变，请关闭后重新添加");
            return;
        }
        if (error != null) {
            statusText.setText(error);
            return;
        }

        int continuableCount = 0;
        for (MeshDeviceModel.DeviceInfo deviceInfo : devices) {
            // The same formatted MAC is checked again and passed on in startPairing, so the
            // duplicate test here and there agree.
            String normalizedMac = MijiaPairing.formatMac(deviceInfo.mac);
            if (!MijiaPairing.isRemoteControlMatch(deviceInfo, preferredModel)
                    || repository.hasDevice(normalizedMac)) {
                continue;
            }
            continuableCount++;

            View row = ViewFactory.inflateMenuRow(activity, R.drawable.bg_tile_blue,
                    R.drawable.ic_click, deviceInfo.name,
                    deviceInfo.getSummary() + "\n" + deviceInfo.model + " · 点击配对");
            // Rows are made taller and the hint may wrap to three lines to fit the two-line
            // summary and model text.
            row.setMinimumHeight(ViewFactory.dpToPx(activity, 112));

            TextView metaView = row.findViewById(R.id.fn_menu_row_hint);
            metaView.setMaxLines(3);

            ImageView iconView = row.findViewById(R.id.fn_menu_icon);
            // Clearing the tint and the well background lets the device image show unaltered at 48
            // dp.
            iconView.clearColorFilter();
            row.findViewById(R.id.fn_menu_icon_well).setBackgroundColor(Color.TRANSPARENT);
            iconView.getLayoutParams().width = ViewFactory.dpToPx(activity, 48);
            iconView.getLayoutParams().height = ViewFactory.dpToPx(activity, 48);
            DeviceImages.setDeviceImage(iconView,
                    DeviceRepository.resolveDeviceIcon("mi", "lynk",
                            DeviceNameFormatter.modelFromDeviceType(deviceInfo.model),
                            deviceInfo.name));
            row.setContentDescription(deviceInfo.name + "，"
                    + deviceInfo.getSummary() + "，点击配对");
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = ViewFactory.dpToPx(activity, 10);
            resultContainer.addView(row, rowParams);
            row.setOnClickListener(clicked -> choosePairingTarget(deviceInfo));
        }

        // With zero usable rows the status shows how to add a device in the phone app; otherwise
        // it explains how to pick and verify one.
        String emptyHint = continuableCount == 0
                ? "没有找到未添加的按键。请先在手机米家添加，并确认使用同一账号；"
                + "已绑定设备请在“我的设备”查看。"
                : "选择实物对应的设备，再按一下按键完成验证。无需填写配对信息；"
                + "账号中显示离线的蓝牙按键也可尝试配对。";
        statusText.setText(emptyHint);

        ViewFactory.registerDialog(activity, dialog);
    }

    private void choosePairingTarget(MeshDeviceModel.DeviceInfo deviceInfo) {
        // Checked again at tap time because the login or the car may have changed after the rows
        // were built.
        if (!isDialogActive() || !session.isCurrentSession(sessionSnapshot)) {
            return;
        }
        // Model resolution order: the model derived from the device type, then the preferred
        // model, and only then a manual choice.
        String deviceModel = DeviceNameFormatter.modelFromDeviceType(deviceInfo.model);
        if (!deviceModel.isEmpty()) {
            startPairing(deviceInfo, deviceModel);
            return;
        }
        if (preferredModel != null) {
            startPairing(deviceInfo, preferredModel);
            return;
        }
        // Labels and ids are parallel arrays in the same order, and which indexes the id array,
        // e.g. which = 2 pairs as mijia_mesh_knob.
        ViewFactory.showChoiceDialog(activity, "选择按键类型",
                deviceInfo.name + "：请按实物选择，收到支持的按键操作后完成绑定。",
                new String[]{
                        DeviceModels.getModelName("mijia_mesh_generic"),
                        DeviceModels.getModelName("debroglie_wjwx8"),
                        DeviceModels.getModelName("mijia_mesh_knob")
                },
                (chooser, which) -> startPairing(deviceInfo, new String[]{
                        "mijia_mesh_generic", "debroglie_wjwx8", "mijia_mesh_knob"
                }[which]));
    }

    private void startPairing(MeshDeviceModel.DeviceInfo deviceInfo, String verifiedModel) {
        // A chosen model the device does not match is ignored with no message.
        if (!isDialogActive() || !session.isCurrentSession(sessionSnapshot)
                || !MijiaPairing.isRemoteControlMatch(deviceInfo, verifiedModel)) {
            return;
        }
        String mac = MijiaPairing.formatMac(deviceInfo.mac);
        // The device was added elsewhere after the list loaded, so the list is refreshed instead
        // of pairing it twice.
        if (repository.hasDevice(mac)) {
            reloadDevices();
            return;
        }
        // 关闭本对话框；onDismiss 只推进请求编号，使仍在进行的加载结果作废。
        dialog.dismiss();
        // PairingDialog gets onDone unchanged; on success it calls back with the formatted MAC,
        // which goes on to onPaired.
        new PairingDialog(activity, catalog, knobService, mac, verifiedModel,
                deviceInfo.model, deviceInfo.did, onDone, () -> notifyPaired(mac)).show();
    }

    private void notifyPaired(String mac) {
        ConsumerHelper.acceptValue(onPaired, mac);
    }

}
