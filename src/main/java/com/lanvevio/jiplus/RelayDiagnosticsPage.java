/*
 * Runs a full-page dialog where the user can turn on a Bluetooth relay, grant the Bluetooth
 * permissions it needs, switch back to direct connection, and capture and upload connection logs.
 * buildView creates every view and the dialog, registers a receiver for upload messages, and
 * starts a poll on the main thread that runs every 500 ms. Each poll tick calls tryStartRelay,
 * which finishes a pending connect once RelayHost returns a service, and then refreshUi, which
 * rebuilds all texts and visibilities from BondCache, DeviceRepository, permission state and the
 * service's status text. The fields pendingAction, awaitingPermission and awaitingLogService carry
 * one connect request across a permission prompt and across service startup. Dismissing the dialog
 * clears those fields and unregisters the receiver; onResume and onPause start and stop the poll
 * with the activity.
 */
package com.lanvevio.jiplus;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Every view field stays null until buildView runs, which is why refreshUi and showError check for
 * null before they touch a view.
 */
final class RelayDiagnosticsPage {
    /**
     * The request code sent with requestPermissions. onPermissionResult takes no arguments, so
     * matching this code to the result it belongs to is left to the caller.
     */
    static final int PERMISSION_REQUEST_CODE = 4712;

    private final MainActivity activity;
    private final DeviceRepository peripheral;
    /**
     * Created and owned by this page. It holds the relay-enabled flag and the stored board
     * address, and it is written directly when no service is available.
     */
    private final BondCache relayManager;
    private final RelayHost relayHost;
    /**
     * Bound to the main looper, so pollTask and every view update it makes run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only between a successful buildView and the dismiss callback, so isDialogShowing
     * gates connecting and polling.
     */
    private AlertDialog dialog;
    private TextView statusTitle;
    private TextView statusDesc;
    private TextView flowHint;
    private TextView relayHint;
    private TextView errorText;
    private TextView connectButton;
    private TextView switchButton;
    private TextView disconnectButton;
    private TextView openBluetoothSettingsButton;
    private LinearLayout disconnectedPanel;
    private LinearLayout connectedBanner;
    private TextView pairHint;
    private TextView dialogHint;
    private TextView deviceInfoText;
    private TextView signalText;
    private TextView signalDetailText;
    private TextView detailToggleButton;
    private TextView logStatusText;
    private TextView startLogButton;
    private TextView uploadLogButton;
    private TextView stepsTitle;
    private TextView stepsText;
    // -1: nothing pending, 0: connect, 1: connect and search for a new receiver
    private int pendingAction = -1;
    /**
     * An elapsedRealtime value in milliseconds. tryStartRelay stops waiting for the service after
     * this time, which startConnect sets to 10 s after the attempt begins.
     */
    private long startDeadline;
    /**
     * True from the moment a permission request is sent until onPermissionResult handles it. While
     * it is set, tryStartRelay does nothing and both the connect and start-log buttons are
     * disabled.
     */
    private boolean awaitingPermission;
    /**
     * Set when a diagnosis is requested before the service exists, so that tryStartRelay calls
     * reportDiagnostics once, as soon as the service appears.
     */
    private boolean awaitingLogService;
    private boolean detailVisible;
    /**
     * Reset to null in buildView so that the first refresh of a new dialog is not taken as a
     * connection drop.
     */
    private Boolean prevConnected;
    /**
     * Cleared by onPause so that a pollTask already running does not post itself again.
     */
    private boolean polling = true;
    /**
     * The connected state last applied to dialogHint. A null value forces the style to be applied
     * on the first refresh.
     */
    private Boolean lastConnectedState;

    /**
     * Supplied by the owner of this page. getService may return null, and every caller in this
     * class checks for null and treats it as "service not ready".
     */
    interface RelayHost {
        KnobService getService();

        void beginScan();

        void releaseRelay();

        void prepareRelay();
    }

    RelayDiagnosticsPage(MainActivity activity, DeviceRepository peripheral, RelayHost relayHost) {
        this.activity = activity;
        this.peripheral = peripheral;
        this.relayHost = relayHost;
        relayManager = new BondCache(activity);
    }

    /**
     * Removing the callback before posting keeps at most one pollTask queued. The post happens
     * only when the dialog is showing, because buildView calls onResume itself once the dialog
     * exists.
     */
    void onResume() {
        polling = true;
        mainHandler.removeCallbacks(pollTask);
        if (isDialogShowing()) {
            mainHandler.post(pollTask);
        }
    }

    void onPause() {
        polling = false;
        mainHandler.removeCallbacks(pollTask);
    }

    /**
     * Polling stops first. Dismissing the dialog then fires onDialogDismissed, which resets the
     * pending flags and unregisters the upload receiver.
     */
    void dismiss() {
        onPause();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Returns at once when a dialog is already showing, so a second call creates no duplicate
     * views and registers no second receiver. detailVisible and prevConnected are reset so each
     * new dialog starts collapsed and without a remembered connection state.
     */
    void buildView() {
        if (isDialogShowing()) {
            return;
        }
        detailVisible = false;
        prevConnected = null;
        LinearLayout layout = ViewFactory.createColumn(activity);
        connectedBanner = buildConnectedBanner();
        addWithTopMargin(layout, connectedBanner, 0);

        disconnectedPanel = ViewFactory.createColumn(activity);
        disconnectedPanel.setBackgroundResource(R.drawable.bg_card_inner);
        int panelPad = ViewFactory.dpToPx(activity, 24);
        disconnectedPanel.setPadding(panelPad, panelPad, panelPad, panelPad);
        statusTitle = ViewFactory.createDialogTitle(activity, "");
        statusTitle.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusDesc = ViewFactory.createBodyText(activity, "");
        flowHint = ViewFactory.createBodyText(activity, "");
        relayHint = ViewFactory.createSecondaryText(activity, "");
        addWithTopMargin(disconnectedPanel, statusTitle, 0);
        addWithTopMargin(disconnectedPanel, statusDesc, 12);
        addWithTopMargin(disconnectedPanel, flowHint, 20);
        addWithTopMargin(disconnectedPanel, relayHint, 12);
        addWithTopMargin(layout, disconnectedPanel, 0);

        errorText = ViewFactory.createBodyText(activity, "");
        errorText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        errorText.setVisibility(View.GONE);
        addWithTopMargin(layout, errorText, 12);

        // This label is only the initial text; refreshUi replaces it according to whether the
        // relay is enabled.
        connectButton = ViewFactory.createButton(activity, "启用吉联并连接", true);
        addWithTopMargin(layout, connectButton, 12);
        connectButton.setOnClickListener(view -> onConnectClick(view));

        LinearLayout actionRow = ViewFactory.createRow(activity);
        switchButton = ViewFactory.createButton(activity, "更换吉联", false);
        disconnectButton = ViewFactory.createButton(activity, "切回车机直连", false);
        actionRow.addView(switchButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        rightParams.leftMargin = ViewFactory.dpToPx(activity, 16);
        actionRow.addView(disconnectButton, rightParams);
        addWithTopMargin(layout, actionRow, 12);
        styleOutlineButton(switchButton);
        styleOutlineButton(disconnectButton);
        switchButton.setOnClickListener(view -> onSwitchClick(view));
        disconnectButton.setOnClickListener(view -> onDirectClick(view));

        openBluetoothSettingsButton = ViewFactory.createButton(activity, "打开车机蓝牙设置", false);
        addWithTopMargin(layout, openBluetoothSettingsButton, 12);
        styleOutlineButton(openBluetoothSettingsButton);
        openBluetoothSettingsButton.setOnClickListener(view -> openBluetoothSettings(view));

        LinearLayout legendRow = buildLegend();
        addWithTopMargin(layout, legendRow, 18);

        stepsTitle = ViewFactory.createDialogTitle(activity, "连接只需三步");
        addWithTopMargin(layout, stepsTitle, 28);
        stepsText = ViewFactory.createBodyText(activity,
                "1  给吉联通电，放在车机附近。\n"
                        + "2  点击上方连接按钮，等待显示“吉联已连接”。\n"
                        + "3  已绑定的旋钮和按键可以继续使用；新的请到「我的设备」里添加。");
        addWithTopMargin(layout, stepsText, 12);

        pairHint = ViewFactory.createSecondaryText(activity, "无需在系统蓝牙页面手动配对。");
        addWithTopMargin(layout, pairHint, 12);
        addWithTopMargin(layout, ViewFactory.createDialogTitle(activity, "设备信息"), 16);
        deviceInfoText = ViewFactory.createBodyText(activity, "");
        addWithTopMargin(layout, deviceInfoText, 12);
        addWithTopMargin(layout, ViewFactory.createDialogTitle(activity, "连接健康"), 16);
        signalText = ViewFactory.createBodyText(activity, "");
        addWithTopMargin(layout, signalText, 12);
        addWithTopMargin(layout, ViewFactory.createDialogTitle(activity, "连接有问题"), 16);
        TextView problemHint = ViewFactory.createSecondaryText(activity,
                "按键无反应、重复执行或反复断开时，先点“开始连接排查”，再操作设备。记录两分钟后上传，包含灵动贴输入记录和近期应用日志。");
        addWithTopMargin(layout, problemHint, 8);
        detailToggleButton = ViewFactory.createBodyText(activity, "查看详细记录");
        detailToggleButton.setTextColor(ThemeColors.getAccentColor(activity));
        detailToggleButton.setMinHeight(ViewFactory.dpToPx(activity, 56));
        detailToggleButton.setGravity(Gravity.CENTER_VERTICAL);
        detailToggleButton.setOnClickListener(view -> toggleDetailLog(view));
        addWithTopMargin(layout, detailToggleButton, 8);
        signalDetailText = ViewFactory.createSecondaryText(activity, "");
        addWithTopMargin(layout, signalDetailText, 8);
        View copyButton = ViewFactory.createButton(activity, "复制连接诊断", false);
        addWithTopMargin(layout, copyButton, 12);
        copyButton.setOnClickListener(view -> copyDiagnostics(view));
        logStatusText = ViewFactory.createBodyText(activity, "");
        addWithTopMargin(layout, logStatusText, 12);
        startLogButton = ViewFactory.createButton(activity, "开始连接排查", false);
        addWithTopMargin(layout, startLogButton, 12);
        startLogButton.setOnClickListener(view -> startDiagnosis(view));
        uploadLogButton = ViewFactory.createButton(activity, "上传连接日志", false);
        addWithTopMargin(layout, uploadLogButton, 12);
        uploadLogButton.setOnClickListener(view -> uploadLog(view));

        // If no dialog could be shown, the method returns before the receiver is registered and
        // before polling starts. The views built above stay assigned, but nothing refreshes them.
        dialog = ViewFactory.showAlert(activity, "吉联",
                "蓝牙中转器 · 连接旋钮、按键与吉+", layout, null, "返回", null);
        if (dialog == null) {
            return;
        }
        dialogHint = ViewFactory.createSecondaryText(activity, "");
        lastConnectedState = null;
        // The hint is placed in the back button's FrameLayout parent, centred vertically at the
        // end edge, so it sits in the page header rather than in the scrolling content.
        View backButton = dialog.findViewById(R.id.full_page_back);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.END);
        ((FrameLayout) backButton.getParent()).addView(dialogHint, hintParams);
        dialog.setOnDismissListener(d -> onDialogDismissed(d));
        // Registered here and unregistered in onDialogDismissed, so each registration lasts
        // exactly one dialog. On API 33 and above the receiver is not exported, so only broadcasts
        // from this app reach it.
        IntentFilter uploads = new IntentFilter(KnobService.ACTION_LOG_UPLOAD);
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(uploadReceiver, uploads, Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(uploadReceiver, uploads);
        // The first refresh fills every label before onResume starts the 500 ms poll.
        refreshUi();
        onResume();
    }

    private void onConnectClick(View v) {
        startConnect(false);
    }

    /**
     * Asks for confirmation first. On confirm, retryConnect calls startConnect(true), and that
     * makes tryStartRelay advertise even when a board address is already stored.
     */
    private void onSwitchClick(View v) {
        ViewFactory.showConfirmDialog(activity,
                "更换吉联",
                "现有旋钮和功能绑定会保留",
                "将断开当前吉联并重新寻找接收器。请只给要连接的吉联通电。",
                "开始更换",
                false,
                () -> retryConnect());
    }

    /**
     * Clearing pendingAction and awaitingPermission first stops the next poll from re-enabling the
     * relay through tryStartRelay.
     */
    private void onDirectClick(View v) {
        pendingAction = -1;
        awaitingPermission = false;
        // The setting goes through the service when it runs, otherwise straight to BondCache,
        // so the choice sticks either way.
        if (relayHost.getService() != null) {
            relayHost.getService().setBondEnabled(false);
        } else {
            relayManager.setEnabled(false);
        }
        // prepareRelay runs after the enabled flag is cleared, so it sees the relay as disabled.
        relayHost.prepareRelay();
        showError("已切回车机直连，原有设备和功能绑定已保留。");
        refreshUi();
    }

    private void toggleDetailLog(View v) {
        detailVisible = !detailVisible;
        refreshUi();
    }

    /**
     * The clip joins the device info, the status title and the detail log with newlines. The
     * detail text is included even while it is collapsed, because only its visibility changes.
     */
    private void copyDiagnostics(View v) {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("吉联连接诊断",
                    deviceInfoText.getText() + "\n" + statusTitle.getText() + "\n" + signalDetailText.getText()));
            showError("连接诊断已复制。");
        }
    }

    /**
     * When the service exists, diagnostics are reported right away, and a false result stops the
     * method before any connect starts. When the service is missing, the flag stays set and
     * tryStartRelay reports diagnostics later. startConnect may still clear the flag if Bluetooth
     * turns out to be off.
     */
    private void startDiagnosis(View v) {
        awaitingLogService = true;
        if (relayHost.getService() != null) {
            awaitingLogService = false;
            if (!relayHost.getService().reportDiagnostics()) {
                showError("日志服务暂未就绪，请稍后再开始排查。");
                return;
            }
        }
        startConnect(false);
        refreshUi();
    }

    /**
     * Requires a running service. It records a disconnect reason and then starts the upload
     * through the activity; progress and results come back through uploadReceiver.
     */
    private void uploadLog(View v) {
        if (relayHost.getService() == null) {
            showError("监听服务暂未就绪，请稍后重试。");
            return;
        }
        relayHost.getService().setAutoDisconnect("用户结束并准备上传");
        activity.upload();
        refreshUi();
    }

    /**
     * Ignored unless this page asked for permissions while its dialog is open. The connect mode is
     * read from pendingAction before startConnect overwrites it. For example, a confirmed switch
     * sets pendingAction to 1, permissions are then granted, and the call becomes
     * startConnect(true) again.
     */
    void onPermissionResult() {
        if (!isDialogShowing() || !awaitingPermission) {
            return;
        }
        boolean restore = pendingAction == 1;
        awaitingPermission = false;
        if (missingPermissions().length == 0) {
            startConnect(restore);
        } else {
            pendingAction = -1;
            showError("缺少必要权限，暂时无法连接吉联。可再次点击连接按钮授权。");
            refreshUi();
        }
    }

    /**
     * Setting dialog to null makes isDialogShowing false, so any pollTask tick that is already
     * queued returns without posting itself again. The reset flags let a later buildView start
     * without stale requests.
     */
    private void onDialogDismissed(DialogInterface d) {
        mainHandler.removeCallbacks(pollTask);
        pendingAction = -1;
        awaitingPermission = false;
        awaitingLogService = false;
        dialog = null;
        activity.unregisterReceiver(uploadReceiver);
    }

    /** The log upload's progress and result (KnobService.uploadLog), shown on the status line while the page is open. */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringExtra returns null when the extra is missing, and String.valueOf then shows
            // the text "null".
            showError(String.valueOf(intent.getStringExtra("msg")));
        }
    };

    /**
     * startActivity throws when no activity handles the Bluetooth settings intent; in that case
     * the user gets a text instruction instead.
     */
    private void openBluetoothSettings(View v) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        } catch (Exception e) {
            showError("请从车机设置中打开蓝牙，再返回此页连接吉联。");
        }
    }

    /**
     * Builds four coloured dots with labels. Only the last dot is hollow, so the white one gets an
     * outline stroke.
     */
    private LinearLayout buildLegend() {
        LinearLayout row = ViewFactory.createRow(activity);
        addLegendItem(row, R.color.accent, "等待", false);
        addLegendItem(row, R.color.warn, "广播", false);
        addLegendItem(row, R.color.ok, "直连", false);
        addLegendItem(row, R.color.white, "已转发", true);
        return row;
    }

    private void addLegendItem(LinearLayout row, int colorId, String text, boolean hollow) {
        Context context = ThemeColors.themedContext(activity);
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        View dot = new View(context);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(context.getResources().getColor(colorId));
        if (hollow) {
            // Math.max keeps the stroke at least 1 px even where 1 dp rounds down to 0.
            dotBg.setStroke(Math.max(1, ViewFactory.dpToPx(activity, 1)),
                    context.getResources().getColor(R.color.line));
        }
        dot.setBackground(dotBg);
        int dotSize = ViewFactory.dpToPx(activity, 16);
        item.addView(dot, new LinearLayout.LayoutParams(dotSize, dotSize));
        TextView label = ViewFactory.createSecondaryText(context, text);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = ViewFactory.dpToPx(activity, 8);
        item.addView(label, labelParams);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.rightMargin = ViewFactory.dpToPx(activity, 28);
        row.addView(item, itemParams);
    }

    private void retryConnect() {
        startConnect(true);
    }

    /**
     * The request is recorded in pendingAction first (1 to switch, 0 to connect). If permissions
     * are missing, the method waits for onPermissionResult. If Bluetooth is off, the request is
     * dropped. Otherwise scanning begins and tryStartRelay is called once at once, and the poll
     * retries it until the deadline.
     */
    private void startConnect(boolean switchSource) {
        if (!isDialogShowing()) {
            return;
        }
        pendingAction = switchSource ? 1 : 0;
        String[] missing = missingPermissions();
        if (missing.length > 0) {
            awaitingPermission = true;
            showError("请允许蓝牙相关权限，允许后会在本页继续连接。");
            activity.requestPermissions(missing, PERMISSION_REQUEST_CODE);
        } else {
            awaitingPermission = false;
            if (!isBluetoothEnabled()) {
                pendingAction = -1;
                awaitingLogService = false;
                showError("车机蓝牙尚未打开。打开蓝牙后返回此页，再点连接。");
            } else {
                relayHost.beginScan();
                // With 500 ms polling this allows about 20 attempts. For example, starting at
                // 50000 gives a deadline of 60000, so a tick at 60500 that still has no service
                // gives up.
                startDeadline = SystemClock.elapsedRealtime() + 10000;
                showError("正在启动吉联连接，请留在此页查看结果…");
                tryStartRelay();
            }
        }
        refreshUi();
    }

    /**
     * Any exception while reading the adapter counts as Bluetooth off, and so does a missing
     * manager or adapter.
     */
    private boolean isBluetoothEnabled() {
        try {
            BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Does nothing when no request is pending or a permission prompt is open. pendingAction is
     * cleared before the work starts, so the next poll cannot repeat it, and a failure to report
     * diagnostics abandons the connect without enabling the relay.
     */
    private void tryStartRelay() {
        if (pendingAction < 0 || awaitingPermission) {
            return;
        }
        KnobService service = relayHost.getService();
        if (service == null) {
            if (SystemClock.elapsedRealtime() > startDeadline) {
                pendingAction = -1;
                awaitingLogService = false;
                showError("监听服务暂未就绪，请点击连接按钮重试。");
            }
            return;
        }
        boolean switchSource = pendingAction == 1;
        pendingAction = -1;
        if (awaitingLogService) {
            awaitingLogService = false;
            if (!service.reportDiagnostics()) {
                showError("日志服务暂未就绪，请稍后再开始排查。");
                return;
            }
        }
        service.setBondEnabled(true);
        service.onPowerChanged();
        // A first connect with no stored board advertises. A plain reconnect with a stored board
        // skips advertising, while a switch advertises either way.
        if (switchSource || relayManager.getBoard().isEmpty()) {
            service.ensureAdvertising();
        }
        relayHost.prepareRelay();
        showError("已启用吉联，正在连接。连接成功后，本页会自动更新。");
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Counts as connected only when the relay is enabled in BondCache, a service exists and that
     * service reports its relay runtime running.
     */
    private boolean isRelayConnected() {
        return relayManager.isEnabled()
                && relayHost.getService() != null
                && relayHost.getService().isRelayRuntimeRunning();
    }

    /**
     * Called on every poll tick and after each user action. The title is picked by the first
     * matching case in this order: permission wait, pending start, disabled, missing permissions,
     * Bluetooth off, peripheral listening off, connected, and then substrings of the service's
     * status text, with "searching" as the fallback.
     */
    private void refreshUi() {
        if (statusTitle == null) {
            return;
        }
        boolean enabled = relayManager.isEnabled();
        boolean connected = isRelayConnected();
        boolean hasPermission = missingPermissions().length == 0;
        KnobService currentService = relayHost.getService();
        // An empty status string when there is no service makes every substring test below fail,
        // so the chain falls through to the default searching title.
        String serviceStatus = currentService == null ? "" : currentService.getVehicleStatusText();
        String title;
        String description;
        if (awaitingPermission) {
            title = "等待蓝牙授权";
            description = "在权限提示中允许访问，之后自动继续连接。";
        } else if (pendingAction >= 0) {
            title = "正在启动连接";
            description = "正在准备监听服务，请稍候。";
        } else if (!enabled) {
            title = "尚未启用吉联";
            description = "给吉联通电后点击下方按钮。启用成功、等待连接和连接结果都会显示在这里。";
        } else if (!hasPermission) {
            title = "需要蓝牙权限";
            description = "点击连接按钮允许权限，原有设备绑定不会改变。";
        } else if (!isBluetoothEnabled()) {
            title = "请打开车机蓝牙";
            description = "打开蓝牙后吉联会自动重连，也可返回此页手动重试。";
        } else if (!peripheral.isEnabled()) {
            title = "外设监听已关闭";
            description = "点击连接按钮会同时开启外设监听。";
        } else if (connected) {
            title = "吉联已连接";
            description = "蓝牙接收已由吉联转发。";
        } else if (serviceStatus.contains("不兼容") || serviceStatus.contains("超时")
                || serviceStatus.contains("不匹配")) {
            title = "吉联连接未完成";
            description = "请使用下方“连接有问题”，记录重连过程并反馈。";
        } else if (serviceStatus.contains("正在确认")) {
            title = "正在确认吉联连接";
            description = "已找到接收器，正在完成连接。请稍候…";
        } else if (serviceStatus.contains("等待绑定")) {
            title = "暂未找到吉联";
            description = "本次连接窗口已结束。确认吉联已通电并靠近车机，点击“重新连接吉联”再试。";
        } else if (serviceStatus.contains("失败") || serviceStatus.contains("不支持")
                || serviceStatus.contains("不可用")) {
            title = "吉联暂时未连上";
            description = "请确认吉联已通电并在车机附近。首次连接有两分钟窗口，可在下方重新连接。";
        } else {
            title = "正在寻找吉联";
            description = "请确认吉联已通电并在车机附近。首次连接有两分钟窗口，可在下方重新连接。";
        }
        // Text is set only when it differs, so the 500 ms poll does not cause relayouts or
        // live-region updates when nothing has changed.
        if (!title.contentEquals(statusTitle.getText())) {
            statusTitle.setText(title);
        }
        if (!description.contentEquals(statusDesc.getText())) {
            statusDesc.setText(description);
        }
        // The colour is resolved from the themed context on every refresh but applied only when it
        // differs from the colour in use.
        int primaryTextColor = ThemeColors.themedContext(activity).getResources()
                .getColor(R.color.text);
        if (statusTitle.getCurrentTextColor() != primaryTextColor) {
            statusTitle.setTextColor(primaryTextColor);
        }
        setTextIfChanged(flowHint, connected ? "" :
                "旋钮 / 按键  →  车机蓝牙  →  吉+");
        flowHint.setVisibility(connected ? View.GONE : View.VISIBLE);
        relayHint.setVisibility(connected ? View.GONE : View.VISIBLE);
        int setupVisibility = connected ? View.GONE : View.VISIBLE;
        stepsTitle.setVisibility(setupVisibility);
        stepsText.setVisibility(setupVisibility);
        pairHint.setVisibility(setupVisibility);
        // Open the detail log automatically when the relay has just dropped
        if (prevConnected != null && prevConnected && !connected) {
            detailVisible = true;
        }
        // The value is stored after the drop check so that the next refresh compares against this
        // one.
        prevConnected = connected;

        String hint;
        if (!enabled) {
            hint = "当前使用车机直连。";
        } else if (connected) {
            hint = "当前由吉联接收输入；车机直接扫描已停止。";
        } else {
            hint = "吉联尚未连接；外设监听开启且广播可用时，由车机直接接收。";
        }
        // The raw service status is added only while the relay is enabled but not connected, which
        // is the case where it explains the wait.
        if (enabled && !connected && !serviceStatus.isEmpty()) {
            hint += "\n连接状态：" + serviceStatus;
        }
        // While connected, the board info comes live from the service. Otherwise the info stored
        // in BondCache is shown with a note that it is from the last connection.
        BoardVersion displayInfo = connected && relayHost.getService() != null
                ? relayHost.getService().getRuntimeInfo() : relayManager.getDeviceInfo();
        String deviceText;
        if (displayInfo == null) {
            deviceText = relayManager.getBoard().isEmpty()
                    ? "连接吉联后自动显示板型和固件版本。"
                    : "设备未上报板型和版本；旧固件仍可正常连接，升级固件后可显示。";
        } else {
            deviceText = "设备型号：" + displayInfo.getBoardName()
                    + "\n固件版本：" + displayInfo.getVersion()
                    + (connected ? "" : "\n以上为上次连接记录，当前未连接。");
        }
        // The stored address is added whenever one exists, whether or not the relay is connected.
        if (!relayManager.getBoard().isEmpty()) {
            deviceText += "\n设备地址：" + relayManager.getBoard();
        }
        setTextIfChanged(deviceInfoText, deviceText);
        HealthReport monitor = relayHost.getService() == null ? null
                : relayHost.getService().getRuntimeMonitor();
        long nowElapsed = SystemClock.elapsedRealtime();
        // 127 means the signal strength could not be read
        setTextIfChanged(signalText, monitor == null
                ? (connected ? "信号尚未上报" : "当前未连接")
                : (connected ? (monitor.rssi == 127 ? "车机信号暂不可读"
                : "车机信号 " + monitor.rssi + " dBm")
                : monitor.describeConnection(false)));
        // The detail report is rebuilt on every refresh even when it is collapsed, so expanding it
        // shows current data at once.
        setTextIfChanged(signalDetailText, monitor == null
                ? (connected ? "尚无详细记录。旧固件可正常连接，0.2.5 起支持信号和重连信息。"
                : "连接吉联后，这里显示信号、重连次数和原因码。")
                : monitor.formatReport(nowElapsed, connected));
        signalDetailText.setVisibility(detailVisible ? View.VISIBLE : View.GONE);
        setTextIfChanged(detailToggleButton, detailVisible ? "收起详细记录" : "查看详细记录");
        // dialogHint is restyled only when the connected state changes, or on the first refresh
        // after buildView.
        if (lastConnectedState == null || lastConnectedState != connected) {
            RelayStatusStyler.applyStatus(dialogHint, connected);
            lastConnectedState = connected;
        }
        setTextIfChanged(relayHint, hint);
        setTextIfChanged(connectButton, enabled ? "重新连接吉联" : "启用吉联并连接");
        connectButton.setVisibility(connected ? View.GONE : View.VISIBLE);
        disconnectedPanel.setVisibility(connected ? View.GONE : View.VISIBLE);
        connectedBanner.setVisibility(connected ? View.VISIBLE : View.GONE);
        // Disabling the button while a request is pending or a permission prompt is open stops a
        // second click from overwriting pendingAction; alpha 0.55 dims it.
        connectButton.setEnabled(pendingAction < 0 && !awaitingPermission);
        connectButton.setAlpha(connectButton.isEnabled() ? 1f : 0.55f);
        // Switching only makes sense when a board is stored and the relay is enabled.
        switchButton.setVisibility(enabled && !relayManager.getBoard().isEmpty()
                ? View.VISIBLE : View.GONE);
        disconnectButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // The settings shortcut appears only once permissions are granted and Bluetooth is still
        // off, which matches the "open Bluetooth" title case.
        openBluetoothSettingsButton.setVisibility(hasPermission && !isBluetoothEnabled()
                ? View.VISIBLE : View.GONE);

        KnobService logService = relayHost.getService();
        boolean logging = logService != null && logService.isDiagnosticsEnabled();
        // A non-empty id marks a finished capture. That id enables the upload button and is shown
        // as the reference for the capture.
        String readyLog = logService == null ? "" : logService.getLastRelayId();
        setTextIfChanged(logStatusText, logging
                ? "正在记录连接和灵动贴输入，剩余 "
                + logService.getDiagnosticsCount()
                + " 秒。请现在操作设备，问题出现后结束并上传。"
                : (readyLog.isEmpty()
                ? "尚未开始排查。无需连接电脑；请在停车时操作。"
                : "采集已结束，可上传已记录的日志。排查编号："
                + readyLog));
        // The log status is visible while logging, or while the details are expanded.
        logStatusText.setVisibility(logging || detailVisible ? View.VISIBLE : View.GONE);
        setTextIfChanged(startLogButton, logging ? "正在采集连接日志…"
                : (readyLog.isEmpty() ? "开始连接排查" : "重新采集连接日志"));
        startLogButton.setEnabled(!logging && pendingAction < 0 && !awaitingPermission);
        startLogButton.setAlpha(startLogButton.isEnabled() ? 1f : 0.55f);
        setTextIfChanged(uploadLogButton, logging ? "结束并上传连接日志" : "上传连接日志");
        uploadLogButton.setEnabled(logService != null && !readyLog.isEmpty());

        // Once connected, any leftover progress or error line, such as the one set by
        // tryStartRelay, is cleared.
        if (connected && errorText.getText().length() > 0) {
            showError("");
        }
    }

    /**
     * contentEquals compares the characters of the current CharSequence, so a styled text with the
     * same characters counts as unchanged.
     */
    private void setTextIfChanged(TextView view, String value) {
        if (!value.contentEquals(view.getText())) {
            view.setText(value);
        }
    }

    /**
     * On API 31 and above the three Bluetooth runtime permissions are checked; earlier versions
     * check fine location. The result is empty when all are granted, and callers test its length.
     */
    private String[] missingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        String[] required = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String name : required) {
            if (activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                missing.add(name);
            }
        }
        return missing.toArray(new String[0]);
    }

    /**
     * Also used for progress and success messages. An empty message hides the line, and nothing
     * happens before buildView has created errorText.
     */
    private void showError(String message) {
        if (errorText != null) {
            errorText.setText(message);
            errorText.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Built once per dialog; refreshUi only switches its visibility against disconnectedPanel.
     */
    private LinearLayout buildConnectedBanner() {
        Context context = ThemeColors.themedContext(activity);
        int connectedTextColor = context.getResources().getColor(R.color.relay_connected_text);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = ViewFactory.dpToPx(activity, 28);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(context.getResources().getColor(R.color.relay_connected_bg));
        bg.setCornerRadius(ViewFactory.dpToPx(activity, 28));
        box.setBackground(bg);
        LinearLayout row = ViewFactory.createRow(activity);
        View dot = new View(context);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(connectedTextColor);
        dot.setBackground(dotBg);
        int d = ViewFactory.dpToPx(activity, 18);
        row.addView(dot, new LinearLayout.LayoutParams(d, d));
        TextView title = ViewFactory.createDialogTitle(context, "吉联已连接");
        title.setTextColor(connectedTextColor);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = ViewFactory.dpToPx(activity, 14);
        row.addView(title, titleParams);
        box.addView(row);
        TextView sub = ViewFactory.createBodyText(context, "蓝牙接收已由吉联转发");
        sub.setTextColor(connectedTextColor);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subParams.topMargin = ViewFactory.dpToPx(activity, 10);
        // The subtitle's indent is the dot width plus the title margin, 18 dp + 14 dp = 32 dp, so
        // it lines up under the title text.
        subParams.leftMargin = d + ViewFactory.dpToPx(activity, 14);
        box.addView(sub, subParams);
        return box;
    }

    private void styleOutlineButton(TextView button) {
        Context context = ThemeColors.themedContext(activity);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(context.getResources().getColor(R.color.card));
        bg.setStroke(ViewFactory.dpToPx(activity, 2),
                context.getResources().getColor(R.color.text_secondary));
        bg.setCornerRadius(ViewFactory.dpToPx(activity, 14));
        button.setBackground(bg);
        button.setTextColor(context.getResources().getColor(R.color.text));
    }

    /**
     * Every child gets full width, with the top margin converted from dp to px on each call.
     */
    private void addWithTopMargin(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewFactory.dpToPx(activity, topDp);
        parent.addView(child, params);
    }

    // Polls the service every 500 ms while the page is shown
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Stops for good once the dialog is gone or polling has been paused. tryStartRelay
            // runs before refreshUi so that the labels show a connect started on this same tick.
            if (!isDialogShowing() || !polling) {
                return;
            }
            tryStartRelay();
            refreshUi();
            mainHandler.postDelayed(this, 500);
        }
    };
}
