/*
 * Runs the first-use flow as a four-stage wizard, driven by the integer step: pick a car model,
 * detect the vehicle and its VIN through EVCC, activate a licence, then check overlay and
 * Bluetooth permissions and hand off to MainActivity. renderStep throws away and rebuilds the
 * whole view tree for the current step. updateStatus refreshes texts and enabled states from
 * LicenseManager and the bound KnobService, and is called after almost every action. While the
 * activity is resumed, a task on the main-thread handler polls the VIN and the licence every 2.5
 * s. Phone activation runs as a chain: requestPhoneQr, then onPhoneQrReady, then
 * scheduleAutoSubmit, then submitPhoneActivation, then onPhoneActivationResult, with the session
 * fields shared across the chain and saved in the instance-state bundle.
 */
package com.lanvevio.jiplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class ActivationActivity extends Activity {
    /**
     * Starting delay before the automatic claim of a phone session; retryDelayMs is reset to this
     * whenever a new session is created or the session is cleared.
     */
    private static final long INITIAL_RETRY_MS = 30_000L;
    /**
     * Upper bound for the "phone not yet submitted" backoff, and the delay used after an
     * unclassified claim error.
     */
    private static final long LONG_RETRY_MS = 60_000L;
    /**
     * After a failed QR-session request, requestPhoneQr does nothing until this much
     * elapsedRealtime has passed, unless refreshQr clears the cooldown.
     */
    private static final long COOLDOWN_MS = 60_000L;
    // -1 选择车型，0 识别车辆，1 激活，2 开始使用
    private int step;
    /**
     * Shared instance from LicenseManager.getInstance; it owns the VIN, the licence state and the
     * busy flag that gates nearly every action here.
     */
    private LicenseManager licenseManager;
    private OwnerCommunityInvitation screenKeeper;
    /**
     * Stays null until onServiceConnected and becomes null again on disconnect, so every use
     * checks for null first.
     */
    private KnobService service;
    private boolean serviceBound;
    /**
     * True only between onResume and onPause; refreshTask and scheduleAutoSubmit check it so that
     * no polling or claiming happens in the background.
     */
    private boolean resumed;
    /**
     * Set when EVCC settings were opened successfully; releaseEvccPending consumes it once, on
     * resume or on service connect, to trigger a single reconnectEvcc.
     */
    private boolean pendingEvcc;
    private boolean vinHelpOpen;
    /**
     * Density captured in attachBaseContext; onResume compares it with the current value to decide
     * whether to recreate.
     */
    private float density;
    /**
     * Tracks whether this screen asked the service for a preview, so hideOverlayPreview only stops
     * sessions that it started.
     */
    private boolean overlayPreviewActive;
    private DeviceRepository carConfig;
    private LinearLayout contentLayout;
    private QrCodeView qrView;
    private EditText codeInput;
    private EditText vinInput;
    private TextView headingView;
    private TextView statusTitleView;
    private TextView statusView;
    private TextView primaryButton;
    private TextView overlayStatusView;
    private TextView qrHintView;
    private TextView phoneDoneButton;
    private TextView refreshQrButton;
    private TextView vinHelpLink;
    private LinearLayout vinHelpLayout;
    private LinearLayout vinConfirmLayout;
    private LinearLayout vehicleList;
    private TextView vehicleStatusView;
    private TextView messageView;
    private TextView verifyVinButton;
    private TextView vinConfirmText;
    /**
     * Step-2 action buttons, enabled or disabled together by updateStatus according to whether the
     * licence is active.
     */
    private final List<TextView> menuButtons = new ArrayList<>();
    private AlertDialog dialog;
    /**
     * Keeps the typed VIN across re-renders and recreation, because renderStep discards vinInput
     * and showVinStep creates a fresh field from this text.
     */
    private String vinDraft = "";
    /**
     * VIN accepted by verifyVin and waiting for the user to confirm it. It is cleared on any edit,
     * on "返回修改" and on every render, so confirmVin never binds text the user has not just checked.
     */
    private String normalizedVin = "";
    /**
     * VIN that the current phone session was created for; a mismatch with the current VIN
     * invalidates the session.
     */
    private String phoneVin = "";
    private String phoneSession = "";
    private String phoneActivateUrl = "";
    /**
     * Expiry in seconds since the epoch, compared against System.currentTimeMillis() / 1000.
     */
    private long phoneExpiresAt;
    private boolean qrRequesting;
    private boolean phoneActivating;
    private boolean vehicleSyncing;
    /**
     * An elapsedRealtime deadline, so changes to the wall clock do not shorten or extend the
     * cooldown.
     */
    private long qrCooldownUntil;
    /**
     * Current delay for the next automatic claim. It grows by 15 s per "not yet submitted" reply,
     * for example 30 000, then 45 000, then 60 000 capped.
     */
    private long retryDelayMs = INITIAL_RETRY_MS;
    /**
     * Bound to the main looper, so the refresh and auto-submit tasks run on the UI thread and can
     * touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Releasing a pending EVCC reconnect here covers the case where the user came back
            // from EVCC before the binding finished.
            service = ((KnobService.LocalBinder) binder).getService();
            releaseEvccPending();
            updateStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            updateStatus();
        }
    };

    /**
     * Polls while resumed: probe the VIN, refresh the licence, on step 1 make sure a QR session
     * exists, and redraw. It then reposts itself after 2.5 s and stops once resumed is false;
     * onPause also removes it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!resumed) return;
            licenseManager.probeVin(service);
            licenseManager.refreshLicense();
            if (step == 1) {
                requestPhoneQr();
            }
            updateStatus();
            handler.postDelayed(this, 2_500L);
        }
    };

    /**
     * Claims the phone session automatically when the timer fires. If a claim or another licence
     * request is in flight, it retries 10 s later instead of overlapping.
     */
    private final Runnable autoSubmitTask = new Runnable() {
        @Override
        public void run() {
            if (!resumed || step != 1 || phoneSession.isEmpty() || licenseManager.hasLicense()) {
                return;
            }
            if (phoneActivating || licenseManager.isBusy()) {
                scheduleAutoSubmit(10_000L);
                return;
            }
            submitPhoneActivation(false);
        }
    };

    static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, ActivationActivity.class));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Density and the scaled configuration have to be set before super.attachBaseContext,
        // because applyOverrideConfiguration is only allowed before the base context is attached.
        density = InterfaceScale.getDensityDpi(base);
        Configuration config = InterfaceScale.getScaledConfiguration(base);
        if (config != null) applyOverrideConfiguration(config);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenKeeper = new OwnerCommunityInvitation(this);
        carConfig = new DeviceRepository(this);
        // Picks the active car model from the stored profile, falling back on the device build
        // identifiers, before orientation and theme are applied.
        CarModels.selectModel(carConfig.getVehicleProfileId(), carConfig.isVehicleProfileConfirmed(),
                carConfig.getVehicleTitle(), carConfig.getVehicleMake(), carConfig.getVehicleModel(),
                Build.MODEL, Build.DEVICE, Build.FINGERPRINT);
        CarScreenConfig.applyOrientation(this, carConfig);
        ThemeColors.applyTheme(this);
        licenseManager = LicenseManager.getInstance(this);
        // Unconfirmed model gives -1; a confirmed model with a licence gives 2; otherwise 0.
        step = carConfig.isVehicleProfileConfirmed()
                ? licenseManager.hasLicense() ? 2 : 0 : -1;
        // A restored step overrides the computed one, but the two checks below still pull it back
        // if the model is no longer confirmed or the licence has gone.
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("step", step);
            pendingEvcc = savedInstanceState.getBoolean("pendingEvcc");
            phoneSession = savedInstanceState.getString("phoneSession", "");
            phoneActivateUrl = savedInstanceState.getString("phoneActivateUrl", "");
            phoneExpiresAt = savedInstanceState.getLong("phoneExpiresAt", 0L);
            phoneVin = savedInstanceState.getString("phoneVin", "");
            vinHelpOpen = savedInstanceState.getBoolean("vinHelpOpen", false);
            vinDraft = savedInstanceState.getString("vinDraft", "");
        }
        if (!carConfig.isVehicleProfileConfirmed()) {
            step = -1;
        }
        // Step 2 without a licence falls back to vehicle detection, so the function centre cannot
        // be reached unlicensed after a restore.
        if (step == 2 && !licenseManager.hasLicense()) {
            step = 0;
        }
        EventRecorder.onRequest(this, "activation");
        // The return value is kept so that onDestroy unbinds only if binding actually started.
        serviceBound = bindService(new Intent(this, KnobService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        renderStep();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("step", step);
        outState.putBoolean("pendingEvcc", pendingEvcc);
        outState.putString("phoneSession", phoneSession);
        outState.putString("phoneActivateUrl", phoneActivateUrl);
        outState.putLong("phoneExpiresAt", phoneExpiresAt);
        outState.putString("phoneVin", phoneVin);
        outState.putBoolean("vinHelpOpen", vinHelpOpen);
        // Reads the live field when it exists, so text typed since the last render is saved.
        outState.putString("vinDraft", vinInput == null ? vinDraft : vinInput.getText().toString());
    }

    @Override
    public void onBackPressed() {
        // Back walks the wizard backwards from step 1 to 0, and from 0 to -1 while unlicensed.
        // Otherwise it finishes only when licensed and onboarding is complete, and sends the task
        // to the background instead of closing.
        if (step == 1) {
            step = 0;
            renderStep();
        } else if (step == 0 && !licenseManager.hasLicense()) {
            step = -1;
            renderStep();
        } else if (licenseManager.isActive() && isOnboardingComplete(this)) finish();
        else moveTaskToBack(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A changed interface scale means the override configuration from attachBaseContext is
        // stale, so the activity is rebuilt and the rest of resume is skipped.
        if (Float.compare(density, InterfaceScale.getDensityDpi(this)) != 0) {
            recreate();
            return;
        }
        resumed = true;
        screenKeeper.start(step == 2);
        releaseEvccPending();
        handler.post(refreshTask);
        licenseManager.refreshLicense();
        // scheduleAutoSubmit returns without posting unless the screen is on step 1 with a live
        // phone session.
        scheduleAutoSubmit(retryDelayMs);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 45 is the one openSettingsIntent uses for ACTION_CREATE_DOCUMENT, so the
        // returned Uri is the target file for the exported logs.
        if (requestCode == 45 && resultCode == RESULT_OK && data != null && data.getData() != null
                && service != null) {
            // One-element array used as an out parameter: the service can fill lines[0] with a
            // message; if it stays null, success text is shown.
            String[] lines = new String[1];
            service.exportLogs(data.getData(), () -> postExportResult(lines), lines);
        }
    }

    private void postExportResult(String[] lines) {
        // The export callback may arrive off the UI thread, so the text update is posted through
        // runOnUiThread.
        runOnUiThread(() -> showExportResult(lines));
    }

    private void showExportResult(String[] lines) {
        if (!isDestroyed()) messageView.setText(lines[0] == null ? "日志已导出" : lines[0]);
    }

    private void loadThemeRights() {
        // Purchases are restored only once the licence is active; the result is shown through
        // showThemeResult.
        if (!licenseManager.isActive()) return;
        EntitlementManager.getInstance(this).restorePurchases(result -> showThemeResult(result));
    }

    @Override
    public void onPause() {
        resumed = false;
        screenKeeper.stop();
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(autoSubmitTask);
        // The overlay preview is stopped when the screen leaves the foreground, so it does not
        // stay on top of other apps.
        hideOverlayPreview();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (dialog != null) dialog.dismiss();
        // Null removes every pending callback and message, including refreshTask and
        // autoSubmitTask.
        handler.removeCallbacksAndMessages(null);
        if (serviceBound) unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Rebuilds the screen for the current step from scratch. The step-specific view fields are
     * nulled first so that updateStatus and the click handlers skip views that belonged to the
     * previous step, and the VIN text is saved into vinDraft before its field is dropped.
     */
    private void renderStep() {
        hideOverlayPreview();
        if (vinInput != null) {
            vinDraft = vinInput.getText().toString();
        }
        vinInput = null;
        vinHelpLayout = null;
        vinHelpLink = null;
        verifyVinButton = null;
        vinConfirmLayout = null;
        vehicleList = null;
        vehicleStatusView = null;
        primaryButton = null;
        overlayStatusView = null;
        normalizedVin = "";
        menuButtons.clear();
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        LinearLayout root = ViewFactory.createColumn(this);
        // Side padding is 40 dp in portrait and 64 dp in landscape; top and bottom stay at 40 dp.
        root.setPadding(dp(portrait ? 40 : 64), dp(40), dp(portrait ? 40 : 64), dp(40));
        root.setBackgroundColor(getResources().getColor(R.color.bg));
        scrollView.addView(root);
        setContentView(scrollView);
        root.addView(ViewFactory.createSecondaryText(this, "吉+  /  首次使用"));
        headingView = ViewFactory.createDialogTitle(this,
                step < 0 ? "先选择这台车"
                        : step == 0 ? "连接并识别车辆"
                        : step == 1 ? "激活这辆车的吉+" : "准备开始使用");
        headingView.setTextSize(38);
        addWithMargin(root, headingView, 20);
        addWithMargin(root, ViewFactory.createSecondaryText(this,
                "1  选择车型  →  2  EVCC 与 VIN  →  3  卡密激活  →  4  悬浮窗  →  5  功能中心"), 12);
        statusTitleView = ViewFactory.createDialogTitle(this, "");
        addWithMargin(root, statusTitleView, 30);
        statusView = ViewFactory.createBodyText(this, "");
        addWithMargin(root, statusView, 12);
        addButton(root, "复制售后核对信息", false, this::copyAfterSalesInfo);
        contentLayout = ViewFactory.createColumn(this);
        addWithMargin(root, contentLayout, 24);
        messageView = ViewFactory.createBodyText(this, "");
        messageView.setTextColor(ThemeColors.getAccentColor(this));
        addWithMargin(root, messageView, 12);
        // Each step fills contentLayout. Step 0 also resets any phone session, so a QR made for an
        // earlier VIN is not reused after the user goes back.
        if (step < 0) {
            showVehicleStep();
        } else if (step == 0) {
            resetPhoneSession();
            addWithMargin(contentLayout, ViewFactory.createBodyText(this,
                    "点击下方按钮前往 EVCC 开放 API 授权页，为吉+ 勾齐全部 14 项并保存，再返回这里。若末尾三项看不到，请先在 EVCC 设置中调小界面缩放。激活后还要到第三方应用管家允许吉+ 悬浮窗，两类权限互不代替。"),
                    0);
            LinearLayout evccRow = ViewFactory.createRow(this);
            addWithMargin(contentLayout, evccRow, 24);
            addButton(evccRow, "前往 EVCC 授权", true, this::openEvccSettings);
            addButton(evccRow, "重新检测", false, this::recheckDevice);
            primaryButton = addButton(evccRow, "继续激活", true, this::continueActivation);
            addButton(contentLayout, "更换车型", false, this::resetVehicleSelection);
            addWithMargin(contentLayout, ViewFactory.createSecondaryText(this,
                    "优先自动获取 VIN；获取不到时，按下方指引检查 EVCC 或手动填写。暂时读不到不会清除已有授权。"),
                    24);
            showVinStep();
        } else if (step == 1) {
            showPhoneStep();
        } else {
            showAuthorizedStep();
        }
        // Added after the step content, so the purchase button appears at the bottom of every
        // step.
        addButton(contentLayout, "扫码购买授权", false, this::scanToBuy);
        LinearLayout footer = ViewFactory.createRow(this);
        addWithMargin(root, footer, 32);
        addButton(footer, "复制安装标识", false, this::copyInstallId);
        addButton(footer, "暂时退出", false, this::sendToBack);
        // Runs once the views exist so that the status texts and button states match the current
        // licence and VIN straight away.
        updateStatus();
    }

    private void showVehicleStep() {
        LinearLayout root = contentLayout;
        TextView description = ViewFactory.createBodyText(this,
                "请选择正在安装吉+的这台车。选对车型后，界面方向、显示适配和功能中心目录才会对应本车。");
        addWithMargin(root, description, 0);

        // An empty model list means nothing is cached yet, so the text says a sync is in progress.
        vehicleStatusView = ViewFactory.createSecondaryText(this,
                CarModels.MODELS.length == 0 ? "正在同步云端车型…"
                        : "请选择车型；列表同时检查云端更新");
        addWithMargin(root, vehicleStatusView, 16);

        vehicleList = ViewFactory.createColumn(this);
        addWithMargin(root, vehicleList, 12);
        populateVehicleList();

        addButton(root, "重新同步车型", false, this::syncVehicles);
        // Each time the vehicle step is shown, a cloud sync starts; syncVehicles ignores the call
        // if one is already running.
        syncVehicles();
    }

    private void showPhoneStep() {
        LinearLayout root = contentLayout;

        addWithMargin(root, ViewFactory.createDialogTitle(this, "方式一 · 手机扫码输码"), 0);

        TextView phoneHint = ViewFactory.createBodyText(this,
                "用手机扫描下方二维码，在手机粘贴卡密；完成后点「我已在手机完成」，或稍等自动领取。");
        addWithMargin(root, phoneHint, 8);

        qrView = new QrCodeView(ThemeColors.themedContext(this));
        qrView.setContentDescription("手机输码激活二维码");
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(320), dp(320));
        qrParams.topMargin = dp(12);
        root.addView(qrView, qrParams);
        // Restores the QR code from a saved URL after recreation. If the content cannot be
        // encoded, the session is dropped so that requestPhoneQr will make a new one.
        if (!phoneActivateUrl.isEmpty()) {
            try { qrView.setContent(phoneActivateUrl); } catch (Exception ignored) {
                phoneSession = "";
                phoneActivateUrl = "";
                phoneExpiresAt = 0L;
            }
        }

        qrHintView = ViewFactory.createSecondaryText(this,
                phoneSession.isEmpty() ? "识别车辆后自动生成二维码"
                        : "用手机扫码输码 · 二维码继续有效");
        addWithMargin(root, qrHintView, 12);

        LinearLayout qrButtons = ViewFactory.createRow(this);
        addWithMargin(root, qrButtons, 8);
        refreshQrButton = addButton(qrButtons, "刷新二维码", false, this::refreshQr);
        phoneDoneButton = addButton(qrButtons, "我已在手机完成", true, this::confirmPhoneDone);

        addWithMargin(root, ViewFactory.createDialogTitle(this, "方式二 · 车机直接输入"), 20);

        codeInput = ViewFactory.createTextField(this, "粘贴完整卡密 · JL 开头");
        codeInput.setTextSize(28);
        codeInput.setMinimumHeight(dp(88));
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (Build.VERSION.SDK_INT >= 26) {
            codeInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        addWithMargin(root, codeInput, 8);

        LinearLayout input = ViewFactory.createRow(this);
        addWithMargin(root, input, 20);
        addButton(input, "粘贴卡密", false, this::pasteCode);
        primaryButton = addButton(input, "激活 / 恢复授权", true, this::submitCode);
        addButton(input, "返回车辆识别", false, this::backToVehicleSelect);

        TextView note = ViewFactory.createSecondaryText(this,
                "一码一车 · 试用码核销后 3 天，长期码长期有效\n" +
                "下载安装不自动试用。同车重装可输入原码恢复，试用期限不重置。试用到期可输入长期码升级。");
        addWithMargin(root, note, 24);

        // Requests a QR session (or keeps a valid one) and arms the automatic claim as soon as the
        // phone step is shown.
        requestPhoneQr();
        scheduleAutoSubmit(retryDelayMs);
    }

    /**
     * Removes any pending claim first so that at most one is queued, and never waits less than 10
     * s; for example, a delay of 5 000 becomes 10 000.
     */
    private void scheduleAutoSubmit(long delay) {
        handler.removeCallbacks(autoSubmitTask);
        if (!resumed || step != 1 || phoneSession.isEmpty() || phoneActivating) return;
        handler.postDelayed(autoSubmitTask, Math.max(10_000L, delay));
    }

    private void showVinStep() {
        vinHelpLink = addButton(contentLayout, "获取不到 VIN？查看指引",
                false, this::toggleVinHelp);
        vinHelpLayout = ViewFactory.createColumn(this);
        addWithMargin(contentLayout, vinHelpLayout, 12);

        addWithMargin(vinHelpLayout, ViewFactory.createDialogTitle(this, "先检查 EVCC，再填写车架号"), 0);
        addWithMargin(vinHelpLayout, ViewFactory.createBodyText(this,
                "1  打开 EVCC 设置，先允许吉+ 访问开放 API，再检查本车 VIN 实际来源对应的接口开关。不同车型可能使用 VHAL、APVP、AIDL、CAPI 或 AdaptAPI，请按本车型资料和 EVCC 属性来源开启，根据实际情况打开。银河 L6／L7（车机系统 2.3.1）的 VIN 来自 AIDL。"),
                12);
        addButton(vinHelpLayout, "前往 EVCC 设置", true, this::openEvccSettings);
        addButton(vinHelpLayout, "已检查，重新自动获取", false, this::recheckVin);

        // True only for the two profile ids whose VIN attribute location is given in the help
        // text; those two get the specific instructions and the copy button.
        boolean lynk = "geely-galaxy-l6-2024"
                .equals(carConfig.getVehicleProfileId())
                || "geely-galaxy-l7"
                .equals(carConfig.getVehicleProfileId());
        addWithMargin(vinHelpLayout, ViewFactory.createBodyText(this,
                lynk
                        ? "2  如果仍读不到，可从 EVCC 属性页复制完整 VIN。\n"
                        + "银河 L6／L7（车机系统 2.3.1）：属性 → AIDL，搜索 561023692（0x21708ACC），找到 "
                        + "pavinvinnum，把 Value 复制回来。"
                        : "2  如果 EVCC 属性页里有明确标为 VIN／车架号，且 Value 是完整 17 位车架号，"
                        + "可以复制回来。当前车型没有已确认的专属属性 ID，不要套用其他车型的 ID。"),
                20);
        if (lynk) {
            addButton(vinHelpLayout, "复制 L6／L7 属性 ID", false, this::copyVinAttributeId);
        }
        addWithMargin(vinHelpLayout, ViewFactory.createBodyText(this,
                "3  EVCC 也没有有效值时，请按本车车身 VIN 标识／铭牌填写完整的"
                        + " 17 位车架号。Value 为空或为 0"
                        + " 时不要照填。请停车后操作，并逐位核对。"),
                20);

        vinInput = ViewFactory.createTextField(this, "粘贴或填写本车 17 位 VIN");
        vinInput.setContentDescription("本车 VIN 输入框");
        vinInput.setTextSize(28);
        vinInput.setMinimumHeight(dp(88));
        vinInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (Build.VERSION.SDK_INT >= 26) {
            vinInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        vinInput.setText(vinDraft);
        addWithMargin(vinHelpLayout, vinInput, 16);

        addButton(vinHelpLayout, "粘贴 VIN", false, this::pasteVin);
        verifyVinButton = addButton(vinHelpLayout,
                "核对填写的 VIN", true, this::verifyVin);

        vinConfirmLayout = ViewFactory.createColumn(this);
        addWithMargin(vinHelpLayout, vinConfirmLayout, 12);
        vinConfirmText = ViewFactory.createBodyText(this, "");
        vinConfirmText.setTextSize(26);
        addWithMargin(vinConfirmLayout, vinConfirmText, 0);
        addButton(vinConfirmLayout, "确认是本车 VIN，继续激活",
                true, this::confirmVin);
        addButton(vinConfirmLayout, "返回修改", false, this::editVin);
        vinConfirmLayout.setVisibility(View.GONE);
        // Any edit invalidates an earlier verification and hides the confirmation panel, so the
        // user must verify again before confirming.
        vinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                normalizedVin = "";
                vinConfirmLayout.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Phone-session state is cleared on entry because activation is finished on this step.
     */
    private void showAuthorizedStep() {
        resetPhoneSession();
        CarModels.CarModel selected = CarModels.getCurrent();
        addWithMargin(contentLayout,
                ViewFactory.createDialogTitle(this, "已选择 · " + selected.name), 0);
        addWithMargin(contentLayout,
                ViewFactory.createBodyText(this,
                        "进入后，功能中心和云端目录会默认使用这台车；不会自动添加、删除或覆盖已有功能。"),
                8);

        addWithMargin(contentLayout,
                ViewFactory.createDialogTitle(this, "确认吉+ 悬浮窗能显示"), 24);
        addWithMargin(contentLayout,
                ViewFactory.createBodyText(this,
                        "请在车机的第三方应用管家中找到「吉+」→「权限管理」，将「悬浮窗」或「显示在其他应用上层」设为允许。若车机也提供系统悬浮窗设置，请一并确认。返回吉+ 后重新检测，再点预览并亲眼确认悬浮层出现。EVCC 授权不能代替悬浮窗权限。"),
                8);
        overlayStatusView = ViewFactory.createSecondaryText(this, "");
        addWithMargin(contentLayout, overlayStatusView, 12);
        LinearLayout permission = ViewFactory.createRow(this);
        addWithMargin(contentLayout, permission, 8);
        addButton(permission, "打开系统悬浮窗设置",
                false, this::openOverlaySettings);
        addButton(permission, "重新检测悬浮窗", false, this::recheckOverlay);
        LinearLayout overlayPreview = ViewFactory.createRow(this);
        addWithMargin(contentLayout, overlayPreview, 8);
        addButton(overlayPreview, "预览悬浮层", true,
                this::previewOverlay);
        addButton(overlayPreview, "关闭预览", false,
                this::hideOverlayPreview);
        LinearLayout bluetoothPermission = ViewFactory.createRow(this);
        addWithMargin(contentLayout, bluetoothPermission, 20);
        addButton(bluetoothPermission, "蓝牙扫描权限", false,
                this::requestBluetoothPermission);
        addButton(bluetoothPermission, "联网检查授权", false,
                this::checkNetworkPermission);
        addWithMargin(contentLayout, ViewFactory.createBodyText(this,
                "下一步：进入本车功能中心，按需同步或添加；也可以先添加旋钮或按钮。\n支持旋转和单击的旋钮可使用菜单选择：转动选择，单击进入，调节后单击返回。"),
                28);
        LinearLayout row = ViewFactory.createRow(this);
        addWithMargin(contentLayout, row, 24);
        primaryButton = addButton(row, "进入功能中心", true, this::openFunctionCenter);
        menuButtons.add(primaryButton);
        menuButtons.add(addButton(row, "添加设备", false, this::addDevice));
        menuButtons.add(addButton(row, "浏览推荐功能", false, this::browseRecommended));
        menuButtons.add(addButton(contentLayout, "更换车型", false, this::changeVehicle));
        addWithMargin(contentLayout, ViewFactory.createSecondaryText(this,
                "按实际功能开启所需权限；这些按钮不会自动绑定设备或添加功能。"), 20);

        addButton(contentLayout, "输入长期码 / 使用其他卡密", false, this::enterLongTermCode);
    }

    private TextView addButton(LinearLayout parent, String label, boolean primary,
                               Runnable runnable) {
        TextView button = ViewFactory.createButton(this, label, primary);
        button.setTextSize(24);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(76));
        // Inside a horizontal row, width 0 with weight 1 splits the row equally among the buttons;
        // in a column, a button takes the full width.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                parent.getOrientation() == LinearLayout.HORIZONTAL ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                dp(80),
                parent.getOrientation() == LinearLayout.HORIZONTAL ? 1f : 0f);
        params.setMargins(0, dp(8), dp(16), 0);
        parent.addView(button, params);
        button.setOnClickListener(ignored -> runnable.run());
        return button;
    }

    private void onVehicleClicked(CarModels.CarModel profile, View view) {
        activateVehicle(profile);
    }

    /**
     * The flag stops overlapping network syncs; it is cleared in onVehicleListSynced.
     */
    private void syncVehicles() {
        if (vehicleSyncing) return;
        vehicleSyncing = true;
        if (vehicleStatusView != null) vehicleStatusView.setText("正在同步云端车型…");
        new Thread(this::syncVehicleList, "jiplus-onboarding-vehicles").start();
    }

    /**
     * Runs on a worker thread. message starts as the failure text and becomes null only after both
     * fetch and save succeed, so any exception leaves the failure text.
     */
    private void syncVehicleList() {
        String message = "车型同步失败，请检查网络后重试；已缓存车型仍可选择";
        try {
            Context application = getApplicationContext();
            VehicleCatalogCache.saveVehicles(application,
                    VehicleCatalogCache.fetchVehicleDirectory(application));
            message = null;
        } catch (Exception ignored) {}
        String result = message;
        runOnUiThread(() -> onVehicleListSynced(result));
    }

    private void onVehicleListSynced(String result) {
        vehicleSyncing = false;
        // The flag is cleared first so that a later sync can start. The list is not redrawn if the
        // user has already moved past step -1 or the activity is finishing.
        if (isFinishing() || step >= 0) return;
        if (vehicleStatusView != null) {
            vehicleStatusView.setText(result == null ? "车型已同步，请选择本车" : result + "");
        }
        populateVehicleList();
    }

    private void populateVehicleList() {
        if (vehicleList == null) return;
        vehicleList.removeAllViews();
        // Works on a copy of the model array so that the loop uses one fixed snapshot.
        CarModels.CarModel[] profiles = CarModels.MODELS.clone();
        if (profiles.length == 0) {
            addWithMargin(vehicleList, ViewFactory.createBodyText(this,
                    "尚无可选车型。首次使用需要联网同步车型，断网时只能使用此前已同步的缓存。"), 0);
            return;
        }
        for (CarModels.CarModel profile : profiles) {
            LinearLayout item = ViewFactory.createColumn(this);
            item.setPadding(dp(24), dp(18), dp(24), dp(18));
            // The card of the stored, confirmed model gets the chip background; every other card
            // uses the plain card background.
            if (carConfig.isVehicleProfileConfirmed()
                    && profile.id.equals(carConfig.getVehicleProfileId())) {
                item.setBackground(ThemeColors.createChipBackground(this, 16));
            } else {
                item.setBackgroundResource(R.drawable.bg_card_inner);
            }
            TextView name = ViewFactory.createDialogTitle(this, profile.name);
            name.setTextSize(28);
            item.addView(name);
            TextView orientation = ViewFactory.createSecondaryText(this,
                    CarScreenConfig.isGalaxyL6OrL7(profile.id)
                            ? "竖屏车型 · 激活后使用本车功能中心"
                            : "按本车屏幕方向 · 激活后使用本车功能中心");
            LinearLayout.LayoutParams nameParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = dp(6);
            item.addView(orientation, nameParams);
            item.setClickable(true);
            item.setFocusable(true);
            item.setContentDescription("选择车型 " + profile.name);
            item.setOnClickListener(v -> onVehicleClicked(profile, v));
            LinearLayout.LayoutParams cardParams =
                    new LinearLayout.LayoutParams(-1, dp(104));
            cardParams.bottomMargin = dp(12);
            vehicleList.addView(item, cardParams);
        }
    }

    /**
     * Does nothing while a licence request is busy. A false result from clearManualVin is also
     * treated as a request in progress, and the model is then left unchanged.
     */
    private void activateVehicle(CarModels.CarModel profile) {
        if (profile == null || licenseManager.isBusy()) return;
        if (!licenseManager.clearManualVin()) {
            messageView.setText("正在处理授权请求，请稍候");
            return;
        }
        carConfig.setVehicleProfile(profile.id, true);
        CarModels.applyCurrent(profile, true);
        // A licence that already exists skips detection and activation and goes straight to step
        // 2.
        step = licenseManager.hasLicense() ? 2 : 0;
        // The model's catalogue is fetched and saved on a worker thread; failures are ignored, so
        // selection does not wait for the network.
        new Thread(() -> saveCatalog(profile.id), "jiplus-onboarding-catalog").start();
        // Orientation is applied before the re-render so that the new layout is built for the
        // chosen car's screen direction.
        CarScreenConfig.applyOrientation(this, carConfig);
        renderStep();
    }

    /**
     * Converts dp to pixels for this context's density, which may be overridden in
     * attachBaseContext.
     */
    private int dp(int value) {
        return ViewFactory.dpToPx(this, value);
    }

    /**
     * Drops any manually entered VIN and phone session, then asks EVCC to reconnect and probes the
     * VIN again; it stops early if a licence request blocks clearing the manual VIN.
     */
    private void recheckVin() {
        if (!licenseManager.clearManualVin()) {
            messageView.setText("正在处理授权请求，请稍候");
            return;
        }
        resetPhoneSession();
        if (service != null) service.reconnectEvcc();
        licenseManager.probeVin(service);
        updateStatus();
    }

    /**
     * Returns every phone-activation field to its empty state: no session, no cooldown, no request
     * or claim in flight, and the retry delay back at 30 s.
     */
    private void resetPhoneSession() {
        handler.removeCallbacks(autoSubmitTask);
        phoneSession = "";
        phoneActivateUrl = "";
        phoneExpiresAt = 0L;
        phoneVin = "";
        if (qrView != null) qrView.setVisibility(View.GONE);
        qrRequesting = false;
        phoneActivating = false;
        qrCooldownUntil = 0L;
        retryDelayMs = INITIAL_RETRY_MS;
    }

    private void toggleVinHelp() {
        vinHelpOpen = !vinHelpOpen;
        updateStatus();
    }

    /**
     * normalizeVin returns an empty string for input it does not accept, and that case shows the
     * format hint instead of the confirmation panel.
     */
    private void verifyVin() {
        normalizedVin = VinChecker.normalizeVin(vinInput.getText().toString());
        if (normalizedVin.isEmpty()) {
            messageView.setText("请输入完整的 17 位 VIN（不含 I、O、Q），"
                    + "不要粘贴整行属性或空值、0");
            return;
        }
        vinConfirmText.setText(normalizedVin
                + "\n请逐位核对，确认这是本车 VIN。手动填写不代表自动验证成功，"
                + "激活后不能直接修改授权绑定。");
        vinConfirmLayout.setVisibility(View.VISIBLE);
    }

    /**
     * setManualVin returns an error string, or null on success; only on success does the flow move
     * to activation, starting with a fresh phone session.
     */
    private void confirmVin() {
        if (normalizedVin.isEmpty()) return;
        String error = licenseManager.setManualVin(normalizedVin);
        if (error != null) {
            messageView.setText(error);
            return;
        }
        resetPhoneSession();
        step = 1;
        renderStep();
    }

    private void editVin() {
        normalizedVin = "";
        vinConfirmLayout.setVisibility(View.GONE);
    }

    /**
     * pendingEvcc is set only when EVCC actually opened, so a reconnect happens when the user
     * returns.
     */
    private void openEvccSettings() {
        EvccAuthOpener.OpenResult result = EvccAuthOpener.openEvccSettings(this);
        if (result == EvccAuthOpener.OpenResult.OPENED) {
            pendingEvcc = true;
            messageView.setText("已打开 EVCC 开放 API 设置。请为吉+ 勾齐全部 14 项并保存；"
                    + "若末尾三项看不到，先在 EVCC 设置中调小界面缩放。返回后会重新检测。");
        } else if (result == EvccAuthOpener.OpenResult.NOT_INSTALLED) {
            messageView.setText("尚未安装 EVCC，请先自行安装。");
        } else if (result == EvccAuthOpener.OpenResult.DISABLED) {
            messageView.setText("EVCC 已停用，请先启用。");
        } else {
            messageView.setText("当前 EVCC 无法通过官方入口打开设置，请手动打开 EVCC → 设置，检查授权和接口开关后返回。");
        }
    }

    /**
     * Clears the flag before reconnecting so that the reconnect runs only once per trip to EVCC
     * settings.
     */
    private void releaseEvccPending() {
        if (service != null && pendingEvcc) {
            pendingEvcc = false;
            service.reconnectEvcc();
        }
    }

    /**
     * Previews only with an active licence and a connected service. A false result from
     * checkSessionEmpty is treated as a failed preview, and getPreviewError supplies the reason if
     * there is one.
     */
    private void previewOverlay() {
        if (!licenseManager.isActive()) {
            messageView.setText("请先完成吉+ 本体授权，再预览悬浮层。");
            return;
        }
        if (service == null) {
            messageView.setText("后台服务尚未就绪，请稍后重试预览。");
            return;
        }
        if (!service.checkSessionEmpty()) {
            String reason = service.getPreviewError();
            messageView.setText((reason == null || reason.isEmpty()
                    ? "悬浮层未能显示，请检查第三方应用管家中的吉+ 悬浮窗权限。"
                    : "预览未成功：" + reason
                    + "。请检查第三方应用管家中的吉+ 悬浮窗权限。"));
            return;
        }
        overlayPreviewActive = true;
        messageView.setText("已请求显示悬浮层。请亲眼确认车机屏幕上出现预览；若没有，请检查第三方应用管家中的吉+ 悬浮窗权限，随后关闭预览并重试。");
    }

    private void hideOverlayPreview() {
        if (overlayPreviewActive && service != null) service.stopAllSessions();
        overlayPreviewActive = false;
    }

    /**
     * Any existing preview is stopped before leaving for settings. If no activity handles the
     * overlay-permission intent, the exception turns into instructions for the app manager.
     */
    private void openOverlaySettings() {
        hideOverlayPreview();
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {
            messageView.setText("车机未提供系统悬浮窗设置页，请到第三方应用管家 → 吉+ → 权限管理中允许悬浮窗。对于应用管家的入口，请从车机桌面手动打开。");
        }
    }

    /**
     * Create-document intents go through startActivityForResult with code 45 so that
     * onActivityResult receives the chosen Uri; other intents are just started.
     */
    private void openSettingsIntent(Intent intent) {
        try {
            if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
                startActivityForResult(intent, 45);
            } else {
                startActivity(intent);
            }
        } catch (Exception ignored) {
            messageView.setText("系统未提供此设置页，请在应用权限中设置。");
        }
    }

    /**
     * Reports what Settings.canDrawOverlays says right now; the message still asks for a preview,
     * since permission alone does not prove that the overlay shows.
     */
    private void recheckOverlay() {
        updateStatus();
        messageView.setText(Settings.canDrawOverlays(this)
                ? "系统已允许悬浮窗；请再点预览，确认实际显示。"
                : "系统仍未检测到悬浮窗权限，请检查第三方应用管家中的吉+ 权限。");
    }

    /**
     * Calls startExchange with a null code, which here serves as the network licence check; a null
     * result means success.
     */
    private void checkNetworkPermission() {
        licenseManager.startExchange(null, result -> {
            if (isDestroyed()) return;
            messageView.setText(result == null ? "已完成联网检查" : result);
            updateStatus();
        });
    }

    private void requestBluetoothPermission() {
        // Only ACCESS_FINE_LOCATION is requested; the "蓝牙扫描" line in updateStatus checks that same
        // permission on the next refresh.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 44);
    }

    /**
     * Each of these three methods passes a different target string to MainActivity through
     * finishOnboarding.
     */
    private void openFunctionCenter() {
        finishOnboarding("library");
    }

    private void addDevice() {
        finishOnboarding("device");
    }

    private void browseRecommended() {
        finishOnboarding("functions");
    }

    /**
     * Unlike resetVehicleSelection, this keeps any manual VIN and does not check the busy flag.
     */
    private void changeVehicle() {
        step = -1;
        renderStep();
    }

    /**
     * Clears the manual VIN before going back, so a VIN typed for one model is not carried over to
     * another; it does nothing while a request is busy.
     */
    private void resetVehicleSelection() {
        if (licenseManager.isBusy()) return;
        licenseManager.clearManualVin();
        step = -1;
        renderStep();
    }

    /**
     * Goes back to step 0 so the user can detect the vehicle again and enter a different code
     * through the phone step.
     */
    private void enterLongTermCode() {
        step = 0;
        renderStep();
    }

    private void copyVinAttributeId() {
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(
                ClipData.newPlainText("L6/L7 VIN 属性 ID", "561023692"));
        messageView.setText("已复制属性 ID，请到 EVCC → 属性 → AIDL 搜索");
    }

    private void scanToBuy() {
        // A new unlock dialog is created only when none is showing, so repeated taps do not stack
        // dialogs.
        if (dialog == null || !dialog.isShowing()) dialog = OverlayDialogs.createUnlockDialog(this);
    }

    private void copyInstallId() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("安装标识", AppInfo.getInstallId(this)));
        messageView.setText("已复制安装标识，可提供给发卡人排查。");
    }

    /**
     * The check code is the keyId from the stored installation key file. Any failure, such as a
     * missing file or field, adds the "not yet generated" line instead, so the copy still works.
     */
    private void copyAfterSalesInfo() {
        String info = "吉+ 安装：" + AppInfo.getInstallId(this);
        try {
            info += "\n核对码：" + InstallKeyManager.readJsonFile(
                    this, "installation-key.json").getString("keyId");
        } catch (Exception ignored) {
            info += "\n核对码尚未生成（联网校验后再试）";
        }
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(
                    ClipData.newPlainText("吉+ 售后核对", info));
        }
        Toast.makeText(this, "已复制，仅在联系售后核查时提供", Toast.LENGTH_SHORT).show();
    }

    private void recheckDevice() {
        if (service != null) service.reconnectEvcc();
        licenseManager.probeVin(service);
        updateStatus();
    }

    /**
     * Moves to activation only when a VIN is available, matching the enabled rule that
     * updateStatus sets on this button.
     */
    private void continueActivation() {
        if (!licenseManager.getCurrentVin().isEmpty()) {
            step = 1;
            renderStep();
        }
    }

    /**
     * A null result from startExchange means success: the code field is cleared, theme rights are
     * restored and the flow jumps to step 2. A non-null result is shown as the error and the step
     * stays the same.
     */
    private void submitCode() {
        messageView.setText("正在验证卡密，请稍候…");
        licenseManager.startExchange(codeInput.getText().toString(), result -> {
            if (isFinishing() || isDestroyed()) return;
            if (result != null) {
                messageView.setText(result);
                updateStatus();
                return;
            }
            codeInput.setText("");
            resetPhoneSession();
            loadThemeRights();
            step = 2;
            renderStep();
            messageView.setText(licenseManager.isActive()
                    ? "激活成功，授权已保存在本机。正在恢复本车主题权益。"
                    : licenseManager.getStatusMessage());
        });
        updateStatus();
    }

    /**
     * Runs on a worker thread started from activateVehicle; sync or save failures are ignored,
     * leaving the catalogue as it was.
     */
    private void saveCatalog(String profileId) {
        try {
            Context applicationContext = getApplicationContext();
            CloudCatalog.saveCatalog(applicationContext, profileId,
                    CloudCatalog.syncCatalog(applicationContext, profileId, ""));
        } catch (Exception ignored) {}
    }

    /**
     * Takes only the first clipboard item and converts it to text; an empty clipboard leaves the
     * field unchanged.
     */
    private void pasteVin() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
            vinInput.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(this));
        }
    }

    private void pasteCode() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
            codeInput.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(this));
        }
    }

    /**
     * Refused while a claim or licence request is running. Otherwise it clears the session and the
     * cooldown so that requestPhoneQr cannot return early and creates a new QR.
     */
    private void refreshQr() {
        if (phoneActivating || licenseManager.isBusy()) {
            qrHintView.setText("正在处理，请稍候…");
            return;
        }
        phoneSession = "";
        phoneActivateUrl = "";
        phoneExpiresAt = 0L;
        qrRequesting = false;
        qrCooldownUntil = 0L;
        handler.removeCallbacks(autoSubmitTask);
        requestPhoneQr();
        updateStatus();
    }

    private void confirmPhoneDone() {
        submitPhoneActivation(true);
    }

    /**
     * Creates a phone session only on step 1 with a QR view, no request or claim in flight, and a
     * known VIN. The current session is kept when it belongs to the same VIN and has more than 60
     * s left: with now = 1 000, expiresAt = 1 090 is kept, while 1 050 is replaced.
     */
    private void requestPhoneQr() {
        if (step != 1 || qrView == null || qrRequesting || phoneActivating
                || licenseManager.isBusy()) return;
        String vin = licenseManager.getCurrentVin();
        if (vin.isEmpty()) {
            if (qrHintView != null) qrHintView.setText("识别车辆后自动生成二维码");
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        if (!phoneSession.isEmpty()
                && phoneVin.equals(vin)
                && phoneExpiresAt > now + 60) return;
        if (SystemClock.elapsedRealtime() < qrCooldownUntil) return;

        phoneSession = "";
        phoneActivateUrl = "";
        phoneExpiresAt = 0L;
        qrRequesting = true;
        if (qrHintView != null) qrHintView.setText("正在生成手机激活二维码…");
        updateStatus();
        // The VIN captured here is compared in onPhoneQrReady so that a session made for a VIN
        // that has since changed is thrown away.
        licenseManager.startPhoneSession((error, session, activateUrl, expiresAt) ->
                onPhoneQrReady(vin, error, session, activateUrl, expiresAt));
    }

    private void onPhoneQrReady(String vin, String error, String session,
                                String activateUrl, long expiresAt) {
        // qrRequesting is cleared before the early returns so a later request is never blocked by
        // a callback that was ignored.
        qrRequesting = false;
        if (isFinishing() || isDestroyed() || step != 1) return;
        if (!vin.equals(licenseManager.getCurrentVin())) {
            resetPhoneSession();
            messageView.setText("车辆信息已变化，请返回车辆识别并核对 VIN");
            updateStatus();
            return;
        }
        if (error != null) {
            // An error starts the 60 s cooldown, so the 2.5 s refresh loop does not keep
            // requesting sessions.
            qrCooldownUntil = SystemClock.elapsedRealtime() + COOLDOWN_MS;
            if (qrHintView != null) qrHintView.setText(error);
            messageView.setText(error);
            updateStatus();
            return;
        }

        phoneSession = session;
        phoneActivateUrl = activateUrl;
        phoneExpiresAt = expiresAt;
        phoneVin = vin;
        qrCooldownUntil = 0L;
        retryDelayMs = INITIAL_RETRY_MS;
        try {
            qrView.setContent(activateUrl);
            qrView.setVisibility(View.VISIBLE);
        } catch (Exception exception) {
            qrHintView.setText("二维码内容过长，请刷新或改用车机输入");
            return;
        }
        // Remaining minutes rounded down, but never below 1: 540 s left shows 9 and 30 s left
        // shows 1.
        long minutes = Math.max(1L, (expiresAt - System.currentTimeMillis() / 1000L) / 60L);
        qrHintView.setText("用手机扫码输码 · 约 " + minutes + " 分钟内有效");
        scheduleAutoSubmit(retryDelayMs);
        updateStatus();
    }

    /**
     * Runs only on step 1 with no claim in flight. If the VIN has changed, the session is dropped;
     * if there is no session, one is requested; if another request is busy, it retries after 10 s;
     * otherwise it claims the session.
     */
    private void submitPhoneActivation(boolean manual) {
        if (step != 1 || phoneActivating) return;
        if (!phoneSession.isEmpty() && !phoneVin.equals(licenseManager.getCurrentVin())) {
            resetPhoneSession();
            messageView.setText("车辆信息已变化，请返回核对后重新生成二维码");
            updateStatus();
            return;
        }
        if (phoneSession.isEmpty()) {
            if (qrHintView != null) qrHintView.setText("请先生成手机激活二维码");
            requestPhoneQr();
            return;
        }
        if (licenseManager.isBusy()) {
            if (qrHintView != null) qrHintView.setText("正在处理其他授权请求，请稍候…");
            scheduleAutoSubmit(10_000L);
            return;
        }
        // The pending automatic claim is removed before claiming, so a manual tap and the timer
        // cannot both start a claim.
        handler.removeCallbacks(autoSubmitTask);
        phoneActivating = true;
        if (qrHintView != null) {
            qrHintView.setText(manual
                    ? "已收到点击，正在领取手机激活结果…"
                    : "正在自动检查手机提交结果…");
        }
        updateStatus();
        licenseManager.startPhoneClaim(phoneSession,
                result -> onPhoneActivationResult(manual, result));
    }

    /**
     * Sorts errors by substrings of the server message. "Not yet submitted" adds 15 s to the delay
     * up to 60 s. "Too frequent" waits 5 minutes. "Expired" drops the session and asks for a new
     * QR. Any other error waits 60 s.
     */
    private void onPhoneActivationResult(boolean manual, String error) {
        phoneActivating = false;
        if (isFinishing() || isDestroyed() || step != 1) return;
        if (error == null) {
            resetPhoneSession();
            loadThemeRights();
            step = 2;
            renderStep();
            messageView.setText(licenseManager.isActive()
                    ? "手机输码已生效，授权已保存在本机。正在恢复本车主题权益。"
                    : licenseManager.getStatusMessage());
            return;
        }
        if (error.contains("尚未完成") || error.contains("手机尚未")) {
            qrHintView.setText(manual
                    ? "手机还没有提交成功。请先确认手机显示「卡密已接受」，再点一次。"
                    : "等待手机提交卡密…二维码仍有效。");
            retryDelayMs = Math.min(LONG_RETRY_MS, retryDelayMs + 15_000L);
        } else if (error.contains("过于频繁") || error.contains("频繁")) {
            qrHintView.setText("领取请求过于频繁，已暂停自动检查。请稍后再点「我已在手机完成」。");
            retryDelayMs = 5 * 60_000L;
        } else if (error.contains("过期")) {
            qrHintView.setText(error);
            phoneSession = "";
            phoneActivateUrl = "";
            phoneExpiresAt = 0L;
            qrCooldownUntil = 0L;
            requestPhoneQr();
        } else {
            qrHintView.setText(error);
            retryDelayMs = LONG_RETRY_MS;
        }
        // Re-arms the automatic claim only while a session remains; after the expired branch,
        // onPhoneQrReady arms it once the new session arrives.
        if (!phoneSession.isEmpty()) scheduleAutoSubmit(retryDelayMs);
        updateStatus();
    }

    private void backToVehicleSelect() {
        step = 0;
        renderStep();
    }

    private void sendToBack() {
        moveTaskToBack(true);
    }

    /**
     * Adds the child at full width and content height, with the top margin converted from dp.
     */
    private void addWithMargin(LinearLayout parent, View child, int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(margin);
        parent.addView(child, params);
    }

    /**
     * Needs an active licence. commit() writes synchronously and returns whether it succeeded, so
     * MainActivity is only opened after the completion flag that isOnboardingComplete reads has
     * been saved.
     */
    private void finishOnboarding(String target) {
        if (!licenseManager.isActive()) {
            messageView.setText(licenseManager.getStatusMessage());
            return;
        }
        if (!getSharedPreferences("license_onboarding", MODE_PRIVATE)
                .edit().putBoolean("complete", true).commit()) {
            messageView.setText("保存失败，请重试");
            return;
        }
        hideOverlayPreview();
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new one; the target tells it which section to open.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("onboardingTarget", target));
        finish();
    }

    /**
     * The window-focus update runs even before any view exists; everything else needs the views
     * created by renderStep.
     */
    private void updateStatus() {
        screenKeeper.updateWindowFocus(step == 2);
        if (statusTitleView == null) return;

        if (step < 0) {
            CarModels.CarModel selected = CarModels.getCurrent();
            statusTitleView.setText("请选择本车车型");
            statusView.setText("选择后会立即采用对应的横屏／竖屏方向，"
                    + "并在激活后默认进入该车型的功能中心。\n"
                    + "这一步只选择车型，不会执行车控或自动添加功能。"
                    + (carConfig.isVehicleProfileConfirmed()
                    ? "\n当前已选：" + selected.name : ""));
            return;
        }

        statusTitleView.setText(licenseManager.getStatusMessage());
        String detectedVin = licenseManager.getCurrentVin();
        // Shows "connecting" until the service is bound, "connected" once its command executor is
        // ready, and otherwise a label built from the service's last status and last action.
        String source = service == null ? "后台连接中"
                : service.isCommandExecutorReady() ? "已连接"
                : new EvccStatusStyle(service.getLastStatus(), service.getLastAction()).label;
        // substring(13) gives the tail of the VIN, which is the last four characters for a
        // 17-character VIN. The VIN status message is repeated when no VIN is known, unless it is
        // the plain EVCC auto-read label.
        StringBuilder message = new StringBuilder()
                .append("EVCC：").append(source).append("\n")
                .append(detectedVin.isEmpty()
                        ? "车辆识别：暂未取得可用于激活的 VIN"
                        : "车辆 VIN 尾号 " + detectedVin.substring(13)
                        + " · " + licenseManager.getVinStatusMessage())
                .append(detectedVin.isEmpty()
                        && !"EVCC 自动读取".equals(licenseManager.getVinStatusMessage())
                        ? "\n" + licenseManager.getVinStatusMessage() : "");
        if (licenseManager.hasLicense()) {
            message.append("  ·  授权车辆尾号 ")
                    .append(licenseManager.getVinTail());
        }
        if (licenseManager.hasLicense()
                && "manual".equals(licenseManager.getVinSource())) {
            message.append("（手动填写 · 未自动验证）");
        }
        if (step == 2) {
            boolean overlay = Settings.canDrawOverlays(this);
            boolean bluetooth = checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            message.append("\n悬浮窗：")
                    .append(overlay ? "已允许" : "未允许")
                    .append("  ·  蓝牙扫描：")
                    .append(bluetooth ? "已允许" : "未允许");
        }
        statusView.setText(message.toString());
        // On step 2 the primary button needs an active licence; on the other steps it needs a
        // detected VIN; it is disabled while a request is busy and dimmed to 45% when disabled.
        if (primaryButton != null) {
            primaryButton.setEnabled(!licenseManager.isBusy()
                    && (step == 2
                    ? licenseManager.isActive() : !detectedVin.isEmpty()));
            primaryButton.setAlpha(primaryButton.isEnabled() ? 1f : 0.45f);
        }
        if (step == 1) {
            // A session made for a different VIN is dropped unless a claim is running, so a QR
            // code is never claimed for a vehicle it was not made for.
            if (!phoneSession.isEmpty()
                    && !phoneVin.equals(detectedVin)
                    && !phoneActivating) {
                resetPhoneSession();
                if (qrHintView != null) {
                    qrHintView.setText("VIN 已变化或失效，请返回核对");
                }
            }
            boolean phoneEnabled = !phoneSession.isEmpty()
                    && !qrRequesting
                    && !phoneActivating
                    && !licenseManager.isBusy();
            if (phoneDoneButton != null) {
                phoneDoneButton.setText(phoneActivating
                        ? "正在领取手机授权…" : "我已在手机完成");
                phoneDoneButton.setEnabled(phoneEnabled);
                phoneDoneButton.setAlpha(phoneEnabled ? 1f : 0.45f);
            }
            if (refreshQrButton != null) {
                boolean refreshEnabled = !qrRequesting
                        && !phoneActivating
                        && !licenseManager.isBusy();
                refreshQrButton.setEnabled(refreshEnabled);
                refreshQrButton.setAlpha(refreshEnabled ? 1f : 0.45f);
            }
        }
        if (step == 0 && vinHelpLink != null) {
            // The manual VIN help is offered only while EVCC has not given an automatic VIN, and
            // its panel opens only after the user asked for it.
            boolean manualEntryOpen = licenseManager.getAutoVin()
                    .isEmpty();
            vinHelpLink.setVisibility(manualEntryOpen
                    ? View.VISIBLE : View.GONE);
            vinHelpLayout.setVisibility(vinHelpOpen && manualEntryOpen
                    ? View.VISIBLE : View.GONE);
            verifyVinButton.setEnabled(licenseManager.canEditVin());
            verifyVinButton.setAlpha(verifyVinButton.isEnabled() ? 1f : 0.45f);
        }
        // Called on every refresh while on step 1; requestPhoneQr's own guards and cooldown keep
        // this from sending duplicate requests.
        if (step == 1 && !detectedVin.isEmpty()) requestPhoneQr();
        if (step == 2) {
            headingView.setText(licenseManager.isActive()
                    ? "准备开始使用" : "查看与恢复授权");
            if (overlayStatusView != null) {
                overlayStatusView.setText(Settings.canDrawOverlays(this)
                        ? "系统悬浮窗权限：已允许。请用预览确认车机屏幕上实际显示。"
                        : "系统悬浮窗权限：未允许。请到第三方应用管家授权后返回重检。");
            }
            // A preview is stopped as soon as the licence stops being active.
            if (!licenseManager.isActive()) hideOverlayPreview();
            for (TextView button : menuButtons) {
                button.setEnabled(!licenseManager.isBusy()
                        && licenseManager.isActive());
                button.setAlpha(button.isEnabled() ? 1f : 0.45f);
            }
        }
    }

    /**
     * Null means the restore succeeded; otherwise the error text is appended to the hint about
     * restoring it later from the theme section.
     */
    private void showThemeResult(String result) {
        if (isFinishing() || isDestroyed() || messageView == null) return;
        messageView.setText(result == null
                ? "本体授权已生效，并已完成本车主题权益恢复。"
                : "本体授权已生效；主题权益可稍后到顶栏「主题」，点击「恢复权益」。"
                + result);
    }

    /**
     * True only after finishOnboarding has committed the flag; onBackPressed uses it to decide
     * between finishing and moving to the background.
     */
    static boolean isOnboardingComplete(Context context) {
        return context.getSharedPreferences("license_onboarding", MODE_PRIVATE)
                .getBoolean("complete", false);
    }
}
