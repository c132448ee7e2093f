/*
 * Gates non-public builds: this screen stays up until the install is allowed, then opens
 * MainActivity with clear-top and single-top flags and finishes. It shows the install id and the
 * current check status, and it can start a network check through OwnerCheck. While resumed, a poll
 * refreshes the status every 300 ms as long as a check is in flight. Recovery buttons still reach
 * some areas of MainActivity by passing a target extra.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Owner 未授权时的独立许可页。 */
public final class OwnerAccessActivity extends Activity {

    /**
     * openMainWithTarget sets this key on the intent to MainActivity, with one of the four target
     * values below as its value.
     */
    static final String EXTRA_OWNER_RESTRICTED_TARGET = "ownerRestrictedTarget";
    static final String TARGET_SETTINGS = "settings";
    static final String TARGET_BACKUP = "backup";
    static final String TARGET_UPDATE = "update";
    static final String TARGET_DIAGNOSTICS = "diagnostics";

    /**
     * Bound to the main looper, so the poll runs on the UI thread and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OwnerCheck gate;
    private TextView statusView;
    private TextView retryButton;
    private float fontScale;
    /**
     * Set only after onResume finishes its checks and cleared in onPause, so a poll that is still
     * queued does nothing while the activity is not in front.
     */
    private boolean resumed;

    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            if (!resumed || isFinishing()) return;
            if (OwnerCheck.isAccessAllowed(OwnerAccessActivity.this)) {
                startActivity(new Intent(OwnerAccessActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return;
            }
            refreshState();
            // The poll reschedules itself only while a check is running; once the check ends it
            // stops, and onVerifyResult handles the result.
            if (gate.isRequesting()) handler.postDelayed(this, 300L);
        }
    };

    @Override protected void attachBaseContext(Context base) {
        // The scale is captured before the base context is attached, and onResume compares it with
        // the current scale.
        fontScale = InterfaceScale.getScale(base);
        Configuration configuration = InterfaceScale.getScaledConfiguration(base);
        if (configuration != null) applyOverrideConfiguration(configuration);
        super.attachBaseContext(base);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColors.applyTheme(this);
        gate = OwnerCheck.getInstance(this);
        buildContent();
        // Starts a check only on first creation and not after a recreate, posted so it runs once
        // the view exists.
        if (savedInstanceState == null) retryButton.post(this::retryCheck);
    }

    @Override protected void onResume() {
        super.onResume();
        // Any exact change in the interface scale rebuilds the activity and skips the access
        // checks for this resume.
        if (Float.compare(fontScale, InterfaceScale.getScale(this)) != 0) {
            recreate();
            return;
        }
        resumed = true;
        ThemeColors.applyTheme(this);
        if (OwnerCheck.isAccessAllowed(this)) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }
        refreshState();
        // Removing before posting keeps a single poll queued even after repeated resumes.
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
    }

    @Override protected void onPause() {
        resumed = false;
        handler.removeCallbacks(pollRunnable);
        super.onPause();
    }

    /**
     * The status view and the retry button are assigned here, before the refreshState call at the
     * end, so later refreshes find them set.
     */
    private void buildContent() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        LinearLayout root = ViewFactory.createColumn(this);
        int padding = ViewFactory.dpToPx(this, 64);
        root.setPadding(padding, ViewFactory.dpToPx(this, 42),
                padding, ViewFactory.dpToPx(this, 42));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(getResources().getColor(R.color.bg));
        scrollView.addView(root);
        setContentView(scrollView);

        TextView kicker = ViewFactory.createSecondaryText(this, "吉+  /  Owner 内测");
        addRow(root, kicker, 0);
        TextView title = ViewFactory.createDialogTitle(this, "核对这台车的内测资格");
        title.setTextSize(38);
        addRow(root, title, 18);
        TextView body = ViewFactory.createBodyText(this,
                "这个安装包只供管理员加入白名单的安装标识使用。转发 APK 不会转发本机 Keystore 私钥或签名凭证，未在白名单的安装会停在这里。");
        addRow(root, body, 14);
        statusView = ViewFactory.createDialogTitle(this, "");
        statusView.setTextColor(ThemeColors.getAccentColor(this));
        addRow(root, statusView, 28);

        addRow(root, ViewFactory.createSecondaryText(this, "本机安装标识"), 20);
        TextView installIdView = ViewFactory.createBodyText(this, AppInfo.getInstallId(this));
        installIdView.setTextIsSelectable(true);
        addRow(root, installIdView, 8);

        LinearLayout checkRow = ViewFactory.createRow(this);
        addRow(root, checkRow, 22);
        // Only the retry button is kept, because refreshState disables it and changes its label
        // while a check is running.
        retryButton = addButton(checkRow, "重新联网核对", true, this::retryCheck);
        addButton(checkRow, "复制安装标识", false, this::copyIdentifier);

        addRow(root, ViewFactory.createSecondaryText(this,
                "管理员加白名单后无需重装，保持联网并点“重新联网核对”。资格只绑定当前版本和当前安装；不修改吉+主授权。"), 18);
        LinearLayout recovery = ViewFactory.createRow(this);
        addRow(root, recovery, 28);
        addButton(recovery, "设置与授权", false, this::openSettings);
        addButton(recovery, "配置备份与恢复", false, this::openBackup);
        addButton(recovery, "检查更新", false, this::openUpdate);
        LinearLayout diagnostics = ViewFactory.createRow(this);
        addRow(root, diagnostics, 12);
        addButton(diagnostics, "诊断面板", false, this::openDiagnostics);
        addButton(diagnostics, "紧急停止所有音频", false, this::stopAllAudio);
        refreshState();
    }

    private void retryCheck() {
        // Ignores taps while a check is in flight, so only one request runs at a time.
        if (gate.isRequesting()) return;
        gate.requestAccess(this::onVerifyResult);
        refreshState();
    }

    private void addRow(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewFactory.dpToPx(this, topDp);
        parent.addView(child, params);
    }

    private TextView addButton(LinearLayout parent, String label, boolean primary,
                               Runnable action) {
        TextView button = ViewFactory.createButton(this, label, primary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, getResources().getDimensionPixelSize(R.dimen.car_btn_height), 1);
        // Weight 1 with zero width gives the buttons equal widths, and only buttons after the
        // first get a left gap.
        if (parent.getChildCount() > 0) params.leftMargin = ViewFactory.dpToPx(this, 12);
        parent.addView(button, params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void copyIdentifier() {
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied, but the toast is still shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("吉+ Owner 安装标识", AppInfo.getInstallId(this)));
        }
        Toast.makeText(this, "安装标识已复制", Toast.LENGTH_SHORT).show();
    }

    private void openSettings() {
        openMainWithTarget(TARGET_SETTINGS);
    }

    private void openBackup() {
        openMainWithTarget(TARGET_BACKUP);
    }

    private void openUpdate() {
        openMainWithTarget(TARGET_UPDATE);
    }

    private void openDiagnostics() {
        openMainWithTarget(TARGET_DIAGNOSTICS);
    }

    private void stopAllAudio() {
        Intent intent = new Intent(this, KnobService.class)
                .setAction("com.lanvevio.jiplus.STOP_AUDIO");
        // Failures to start the service are swallowed, so the toast confirms only that a request
        // was made.
        try { startService(intent); } catch (Exception ignored) { }
        Toast.makeText(this, "已请求停止所有音频", Toast.LENGTH_SHORT).show();
    }

    /**
     * The result can arrive after the activity has closed, so it is dropped then. A null error
     * means the check finished without error.
     */
    private void onVerifyResult(String error) {
        if (isFinishing() || isDestroyed()) return;
        refreshState();
        if (error != null) return;
        if (OwnerCheck.isAccessAllowed(this)) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }
    }

    /**
     * Does nothing for public builds or when access is already allowed. A context that is not an
     * Activity needs NEW_TASK to start one.
     */
    static void launchIfNeeded(Context ctx) {
        if (!OwnerCheck.isNonPublicBuild(ctx)
                || OwnerCheck.isAccessAllowed(ctx)) return;
        Intent intent = new Intent(ctx, OwnerAccessActivity.class);
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    private void openMainWithTarget(String target) {
        startActivity(new Intent(this, MainActivity.class)
                .putExtra(EXTRA_OWNER_RESTRICTED_TARGET, target)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * The view fields are null before buildContent assigns them, hence the checks.
     */
    private void refreshState() {
        if (statusView != null) statusView.setText(gate.getStatus());
        if (retryButton != null) {
            retryButton.setEnabled(!gate.isRequesting());
            retryButton.setText(gate.isRequesting() ? "正在核对…" : "重新联网核对");
        }
    }
}
