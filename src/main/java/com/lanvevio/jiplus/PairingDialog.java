/*
 * Runs a dialog that pairs a button for the current car model and posts its polling to the main
 * looper. show first makes sure a login session exists. startPairing then requests signed pairing
 * data through DeviceSession.signAndDeliver, and onPairingResult opens a KnobService pairing
 * session with the returned key. pollPairing checks that session every 250 ms until it is
 * verified, fails or passes its deadline. An attempt counter, the session id and the model id
 * captured at construction decide whether late callbacks and polls still apply.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class PairingDialog {
    private final MainActivity activity;
    private final FunctionCatalog store;
    private final KnobService service;
    private final String deviceKey;
    private final String modelKey;
    private final String authToken;
    private final String signKey;
    private final Runnable onSuccess;
    private final Runnable onCancel;
    private final DeviceSession helper;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private TextView statusText;
    private TextView hintText;
    private TextView retryButton;
    private TextView logoutButton;
    private TextView configButton;
    private ProgressBar progressBar;
    private MijiaPairing.PairingSession pairingSession;
    /**
     * Snapshot of the selected model id at construction; any later change of selection aborts the
     * flow.
     */
    private final String modelId;
    /**
     * Login session id captured when an attempt starts; isSessionValid fails once the helper
     * reports a different current session.
     */
    private int pairingKeyIndex;
    /**
     * Bumped by each start, dismissal, failure and success, so callbacks and checks carrying an
     * older value are ignored.
     */
    private int attemptId;
    /**
     * Elapsed-realtime limit: 60 s for fetching pairing data, later replaced by the service
     * session's expiry.
     */
    private long deadline;
    /**
     * True from a started attempt until its outcome; it blocks overlapping starts and lets polls
     * stop.
     */
    private boolean waiting;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            pollPairing();
        }
    };

    PairingDialog(
        MainActivity activity,
        FunctionCatalog store,
        KnobService service,
        String deviceKey,
        String modelKey,
        Runnable onSuccess,
        Runnable onCancel
    ) {
        this(activity, store, service, deviceKey, modelKey, "", "", onSuccess, onCancel);
    }

    PairingDialog(
        MainActivity activity,
        FunctionCatalog store,
        KnobService service,
        String deviceKey,
        String modelKey,
        String authToken,
        String signKey,
        Runnable onSuccess,
        Runnable onCancel
    ) {
        this.activity = activity;
        this.store = store;
        this.service = service;
        this.deviceKey = deviceKey;
        this.modelKey = modelKey;
        this.authToken = authToken;
        this.signKey = signKey;
        this.onSuccess = onSuccess;
        this.onCancel = onCancel;
        this.helper = DeviceSession.getInstance(activity);
        this.modelId = CarModels.getCurrent().id;
    }

    void show() {
        if (activity.isFinishing() || activity.isDestroyed()
                || !modelId.equals(CarModels.getCurrent().id)) return;
        if (!helper.hasSession()) {
            // 尚无米家会话时先进入登录流程。
            MijiaDevicePicker.openForRun(activity, store, this::show);
            return;
        }
        final ViewGroup content = ViewFactory.createColumn(activity);
        statusText = ViewFactory.createBodyText(activity, "正在匹配你的米家按钮…");
        content.addView(statusText);
        hintText = ViewFactory.createSecondaryText(activity, "按钮需已添加到当前米家账号。请将按钮放在车机或吉联附近。");
        content.addView(hintText);
        progressBar = new ProgressBar(activity);
        content.addView(progressBar);
        retryButton = ViewFactory.createButton(activity, "重试配对", true);
        retryButton.setOnClickListener(this::onRetryClick);
        content.addView(retryButton);
        logoutButton = ViewFactory.createButton(activity, "重新登录米家", false);
        logoutButton.setOnClickListener(this::onLogoutClick);
        content.addView(logoutButton);
        configButton = ViewFactory.createButton(activity, "配置按键功能", true);
        configButton.setOnClickListener(this::onConfigClick);
        content.addView(configButton);
        final ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(content);
        dialog = ViewFactory.showDialog(
            activity,
            "配对米家按钮",
            DeviceModels.getModelName(modelKey),
            scrollView,
            null,
            "关闭",
            null
        );
        // The dismiss listener is attached before pairing starts, so closing the dialog at any
        // point stops polling and releases the session.
        if (dialog == null) return;
        dialog.setOnDismissListener(this::onDismissed);
        startPairing();
    }

    private void onRetryClick(View view) {
        startPairing();
    }

    private void onLogoutClick(View view) {
        // Dismissing runs the onDismissed cleanup first; show then re-checks the session and
        // routes to login if it is gone.
        helper.logout();
        dialog.dismiss();
        show();
    }

    private void onConfigClick(View view) {
        dialog.dismiss();
        // The dismissal also triggers onDismissed before onCancel runs.
        onCancel.run();
    }

    private void onDismissed(DialogInterface dialog) {
        // Bumping the attempt makes any in-flight signAndDeliver result and pending poll stale.
        attemptId++;
        waiting = false;
        handler.removeCallbacks(pollTask);
        service.releaseSession(pairingSession);
        pairingSession = null;
    }

    private void startPairing() {
        // A second start is refused while one is running; a retry first needs a failure or
        // dismissal to clear waiting.
        if (!isActive() || waiting) return;
        if (!helper.hasSession()) {
            // 无会话时关闭对话框并重新进入登录流程。
            dialog.dismiss();
            show();
            return;
        }
        if (!modelId.equals(CarModels.getCurrent().id)) {
            showFailure("车型已改变，请返回设备列表重新配对");
            return;
        }
        // Any earlier service session is released before the new attempt, so only one is held at a
        // time.
        service.releaseSession(pairingSession);
        pairingSession = null;
        // The attempt number is captured for the two callbacks: the predicate lets signAndDeliver
        // check that this attempt is still current, and the result callback drops stale results.
        final int attempt = ++attemptId;
        pairingKeyIndex = helper.sessionId();
        deadline = SystemClock.elapsedRealtime() + 60_000L;
        waiting = true;
        retryButton.setVisibility(View.GONE);
        logoutButton.setVisibility(View.GONE);
        configButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("正在匹配你的米家按钮…");
        hintText.setText("正在自动获取配对信息，请稍候。");
        handler.removeCallbacks(pollTask);
        // Polling starts now, before pairing data arrives, so the 60 s fetch deadline is enforced
        // while pairingSession is still null.
        handler.postDelayed(pollTask, 250L);
        helper.signAndDeliver(
            deviceKey,
            modelKey,
            authToken,
            signKey,
            () -> isCurrentAttempt(attempt),
            (bleKey, error) -> onPairingResult(attempt, bleKey, error)
        );
    }

    private boolean isCurrentAttempt(int attempt) {
        return isActive() && activity.isAlive() && attempt == attemptId
                && modelId.equals(CarModels.getCurrent().id);
    }

    private void onPairingResult(final int attempt, String bleKey, String error) {
        // Checks run in order: a stale attempt is dropped silently, a changed login or model
        // fails, then a reported error fails, and only then is the service session started.
        if (!isActive() || attempt != attemptId) return;
        if (!isSessionValid()) {
            showFailure("米家登录或车型已改变，请重新配对");
            return;
        }
        if (error != null) {
            showFailure(error);
            return;
        }
        try {
            pairingSession = service.startPairing(
                deviceKey,
                modelKey,
                bleKey,
                () -> isSessionValid()
            );
            // The session's expiry replaces the fetch deadline and is compared with
            // SystemClock.elapsedRealtime readings in pollPairing, so it needs that time base.
            deadline = pairingSession.expiresAt;
            statusText.setText("请按一下这颗按钮");
            hintText.setText("配对信息已获取，收到按钮操作后会自动完成绑定。");
        } catch (Exception startError) {
            showFailure(DeviceSession.errorMessage(startError));
        }
    }

    private void pollPairing() {
        if (!isActive() || !waiting) return;
        if (!isSessionValid()) {
            showFailure("米家配对状态已改变或页面已离开，请重新配对");
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        // The timeout text depends on the stage: no session yet means the pairing data never
        // arrived.
        if (now >= deadline) {
            showFailure(pairingSession == null
                ? "米家连接等待超时，请检查网络后重试"
                : "设备验证超时，请靠近车机或吉联后重新配对");
            return;
        }
        if (pairingSession != null) {
            switch (pairingSession.currentState(now)) {
                // On verification the pairing is confirmed, the attempt is bumped, and polling
                // ends by returning without a repost. If confirm throws, a failure is shown
                // instead.
                case VERIFIED:
                try {
                    service.confirmMiPairing(pairingSession);
                    pairingSession = null;
                    waiting = false;
                    attemptId++;
                    onSuccess.run();
                    progressBar.setVisibility(View.GONE);
                    configButton.setVisibility(View.VISIBLE);
                    statusText.setText("配对成功");
                    hintText.setText("已收到并验证按钮操作，现在可以配置按键功能。");
                } catch (Exception error) {
                    showFailure(DeviceSession.errorMessage(error));
                }
                return;
                case WRONG_KEY:
                showFailure("米家返回的配对信息未通过按钮验证。"
                        + "若按钮重置过，请先在手机米家重新添加，再重试配对");
                return;
                case CANCELLED:
                case EXPIRED:
                showFailure("设备配对已结束，请重试");
                return;
                default:
                // Rounds up to whole seconds: 1500 ms left shows 2, and 1000 ms shows 1.
                final long remaining = (deadline - now + 999L) / 1000L;
                hintText.setText("收到按钮操作后自动完成绑定 · 剩余 " + remaining + " 秒");
                break;
            }
        }
        handler.postDelayed(pollTask, 250L);
    }

    private boolean isSessionValid() {
        return isActive() && activity.isAlive()
                && helper.isCurrentSession(pairingKeyIndex)
                && modelId.equals(CarModels.getCurrent().id);
    }

    /**
     * Cleanup runs even when the dialog is no longer showing; only the view updates are skipped
     * then.
     */
    private void showFailure(String message) {
        attemptId++;
        waiting = false;
        handler.removeCallbacks(pollTask);
        service.releaseSession(pairingSession);
        pairingSession = null;
        if (!isActive()) return;
        statusText.setText("暂未完成配对");
        hintText.setText(message);
        progressBar.setVisibility(View.GONE);
        configButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.VISIBLE);
        ViewFactory.registerDialog(activity, dialog);
    }

    private boolean isActive() {
        return dialog != null && dialog.isShowing()
                && !activity.isFinishing() && !activity.isDestroyed();
    }
}
