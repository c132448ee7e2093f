/*
 * Runs the lamp dialogs: a one-time notice must be accepted, and the acceptance is saved in shared
 * preferences, before either the pairing view or the control view opens. Both views inflate the
 * same layout and show or hide its sections. While a dialog is showing, the class listens for
 * changes in the service state, and each change re-runs refreshUi. refreshUi reads the bound and
 * connected devices, enables the controls, and then either rebuilds the device lists or loads
 * stored values into the bars. User input from bars, wheel and menus goes through ensurePaired
 * before it reaches the service. Closing a dialog removes the listener, cancels the queued refresh
 * and releases unpaired devices.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** 流光 190 灯具的对话框：使用须知、配对与灯光控制界面。 */
final class LightControlDialog implements AccountStore.ChangeListener {
    /**
     * Receives the bar's progress value once a drag has ended.
     */
    private interface IntCallback { void accept(int value); }

    private final MainActivity activity;
    private final KnobService service;
    /**
     * Service state; it is null when the service is null, so most paths check it before use.
     */
    private final AccountStore controller;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that removeCallbacks can cancel the one-second pairing refresh
     * that updatePairingFeedback queues.
     */
    private final Runnable refreshTask = this::updatePairingFeedback;
    private View rootView;
    private AlertDialog dialog;
    /**
     * Set by openPairing. After the notice it picks the pairing dialog over the control dialog,
     * and it lets onBoundSetChanged close the dialog once a new device is bound.
     */
    private boolean fromSettings;
    /**
     * Decides whether refreshUi rebuilds the device lists (true) or loads stored values into the
     * bars (false).
     */
    private boolean pairingView;
    /**
     * True while syncSeekBars writes stored values into the widgets, so the touch and drag
     * handlers do not send those values back to the lamp.
     */
    private boolean applyingState;
    /**
     * The bound addresses at the moment the pairing dialog opened, used later to detect a newly
     * added device.
     */
    private Set<String> boundSnapshot = Collections.emptySet();
    /**
     * Selected panel, where 1 is white, 2 is colour and 3 is effect, matching the panels in
     * selectTab.
     */
    private int currentTab = 1;

    LightControlDialog(MainActivity activity, KnobService service) {
        this.activity = activity;
        this.service = service;
        this.controller = service == null ? null : service.getServiceState();
    }

    /**
     * Until the accepted_v1 flag has been committed, the notice is shown in its first-use form;
     * after that the notice is skipped.
     */
    void startNoticeFlow() {
        if (!activity.getSharedPreferences("sidande_notice", Context.MODE_PRIVATE)
                .getBoolean("accepted_v1", false)) {
            showNoticeDialog(true);
        } else showPairingOrControl();
    }

    /**
     * Marks the flow as started from settings, so after the notice the pairing view opens instead
     * of the control view.
     */
    void openPairing() {
        fromSettings = true;
        startNoticeFlow();
    }

    private void showPairingOrControl() {
        if (fromSettings) showPairingDialog(); else showControlDialog();
    }

    /**
     * With firstUse the notice has a consent checkbox and a confirm button locked by a six-second
     * countdown, and confirming saves the flag and opens the next dialog. Without firstUse it is
     * read-only and has only a close button.
     */
    private void showNoticeDialog(boolean firstUse) {
        View content = activity.getLayoutInflater().inflate(R.layout.sidande_light_notice, null);
        CheckBox consent = content.findViewById(R.id.sidande_notice_consent);
        consent.setChecked(false);
        View consentRow = content.findViewById(R.id.sidande_notice_consent_row);
        consentRow.setVisibility(firstUse ? View.VISIBLE : View.GONE);
        consentRow.setOnClickListener(v -> consent.setChecked(!consent.isChecked()));
        // A one-element array lets the lambdas read the deadline set further down. Long.MAX_VALUE
        // keeps confirm blocked until the countdown is armed.
        long[] readyAt = {Long.MAX_VALUE};
        AlertDialog notice = ViewFactory.showDialog(activity, "灯效使用须知与免责声明",
                null, content,
                firstUse ? "我知道了，进入配置（6秒）" : null,
                firstUse ? "暂不使用" : "关闭",
                firstUse ? () -> {
                    // The callback returns false if time remains, consent is unchecked or the save
                    // fails, and returns true only after the flag is stored.
                    if (SystemClock.elapsedRealtime() < readyAt[0]) return false;
                    if (!consent.isChecked()) { toast("请先阅读并勾选使用须知"); return false; }
                    // commit() returns whether the write succeeded, so a failed save keeps the
                    // user on the notice.
                    if (!activity.getSharedPreferences("sidande_notice", Context.MODE_PRIVATE)
                            .edit().putBoolean("accepted_v1", true).commit()) {
                        toast("确认未保存，请重试");
                        return false;
                    }
                    // Posting the call delays the next dialog until this click callback has
                    // returned.
                    new Handler(Looper.getMainLooper()).post(this::showPairingOrControl);
                    return true;
                } : null);
        // showDialog can return null, and in that case no styling or countdown is set up.
        if (notice == null) return;
        View titleView = notice.findViewById(R.id.form_title);
        // The card is the parent of the title view; the title is hidden and the card is tagged
        // with a width of 1080 dp.
        View card = (View) titleView.getParent();
        titleView.setVisibility(View.GONE);
        card.setTag(R.id.car_form_width, ViewFactory.dpToPx(activity, 1080));
        ViewFactory.registerDialog(activity, notice);
        if (firstUse) {
            // Only the first-use notice becomes the tracked dialog.
            dialog = notice;
            TextView ok = notice.findViewById(R.id.form_ok);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) ok.getLayoutParams();
            p.weight = 2;
            ok.setLayoutParams(p);
            // Arms the deadline; until this line, readyAt still blocks confirm.
            readyAt[0] = SystemClock.elapsedRealtime() + 6_000;
            Handler h = new Handler(Looper.getMainLooper());
            // 倒计时结束且已勾选后才允许确认
            Runnable tick = new Runnable() {
                @Override public void run() {
                    if (!notice.isShowing()) return;
                    // Whole seconds, rounded up. For example, 5,001 ms left gives (5001+999)/1000
                    // = 6, 1 ms gives 1, and a passed deadline gives 0.
                    long remained = Math.max(0,
                            (readyAt[0] - SystemClock.elapsedRealtime() + 999) / 1000);
                    boolean ready = remained == 0 && consent.isChecked();
                    ok.setText(remained > 0
                            ? "我知道了，进入配置（" + remained + "秒）" : "我知道了，进入配置");
                    ok.setEnabled(ready);
                    ok.setAlpha(ready ? 1f : .45f);
                    // Reposts every 200 ms only while time remains. Once the count reaches zero,
                    // only consent changes update the button.
                    if (remained > 0) h.postDelayed(this, 200);
                }
            };
            // Cancelling before running immediately updates the button at once and avoids two tick
            // loops running side by side.
            consent.setOnCheckedChangeListener((b, c) -> { h.removeCallbacks(tick); tick.run(); });
            // Clears every callback on h when the notice closes, which ends the tick loop.
            notice.setOnDismissListener(d -> h.removeCallbacksAndMessages(null));
            tick.run();
        }
    }

    /**
     * Shows only the pairing section and hides the bound rows and the back button. It takes a
     * bound-set snapshot and registers for updates before the first refresh.
     */
    private void showPairingDialog() {
        rootView = activity.getLayoutInflater().inflate(R.layout.sidande_light_content, null);
        bindClickListeners();
        pairingView = true;
        boundSnapshot = controller == null
                ? Collections.emptySet() : controller.getBoundDevices();
        rootView.findViewById(R.id.sidande_control_root).setVisibility(View.GONE);
        rootView.findViewById(R.id.sidande_pairing_root).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.sidande_bound_rows).setVisibility(View.GONE);
        rootView.findViewById(R.id.sidande_back_control).setVisibility(View.GONE);
        dialog = ViewFactory.showDialog(activity, "斯丹德流光 190 配置",
                "选择灯具并配对，成功后自动加入我的设备", rootView, null, "取消", null);
        if (dialog == null) return;
        // Dismissal cleanup must run so the listener and the queued refresh do not outlive the
        // dialog.
        dialog.setOnDismissListener(d -> onPairingDismissed());
        if (controller != null) controller.addChangeListener(this);
        refreshUi();
    }

    /**
     * Wires every control in the shared layout, so it must run after rootView is inflated. Both
     * dialogs call it.
     */
    private void bindClickListeners() {
        // Retries the connection using the lamp name that the current pairing flow holds.
        findText(R.id.sidande_pairing_retry).setOnClickListener(v -> {
            if (controller != null) controller.connectDevice(
                    controller.getConnectionFlow().lampName);
        });
        findText(R.id.sidande_disclaimer_link).setOnClickListener(v -> showNoticeDialog(false));
        findText(R.id.sidande_choose_effect)
                .setText("选择光效（共 " + EffectCatalog.NAMES.length + " 种）  ›");
        findText(R.id.sidande_manage).setOnClickListener(v -> setPairingMode(true));
        findText(R.id.sidande_back_control).setOnClickListener(v -> setPairingMode(false));
        findText(R.id.sidande_scan).setOnClickListener(v -> {
            if (controller == null) {
                toast("请先开启外设监听，再扫描流光 190");
                return;
            }
            controller.startPairing();
            refreshUi();
        });
        // Power goes through runAction, unlike the bars, which go through sendCommand.
        findText(R.id.sidande_power).setOnClickListener(v -> {
            if (!ensurePaired()) return;
            service.runAction("SIDANDE_POWER", 0);
        });
        findText(R.id.sidande_tab_white).setOnClickListener(v -> selectTab(1));
        findText(R.id.sidande_tab_color).setOnClickListener(v -> selectTab(2));
        findText(R.id.sidande_tab_effect).setOnClickListener(v -> selectTab(3));
        bindSeekBar(R.id.sidande_brightness, R.id.sidande_brightness_label, "亮度", "%",
                v -> sendCommand("brightness", v));
        // Progress is stored in 100 K steps from 2500 K. For example, progress 31 sends 2500 +
        // 3100 = 5600.
        bindSeekBar(R.id.sidande_temperature, R.id.sidande_temperature_label, "色温", " K",
                v -> sendCommand("temperature", 2500 + v * 100));
        bindSeekBar(R.id.sidande_hue, R.id.sidande_hue_label, "色彩", "°",
                v -> sendCommand("hue", v));
        bindSeekBar(R.id.sidande_saturation, R.id.sidande_saturation_label, "饱和度", "%",
                v -> sendCommand("saturation", v));
        // The colour wheel moves the hue and saturation bars; as with the bars, the lamp gets the
        // colour once the finger lifts.
        RgbWheelView wheel = rootView.findViewById(R.id.sidande_color_wheel);
        // Only touches by the user update the bars, so setColor from syncSeekBars does not loop
        // back into them.
        wheel.setListener((color, fromUser) -> {
            if (!fromUser) return;
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Hue is rounded and wrapped, so 359.6° becomes 360 and then 0. Saturation goes from
            // 0–1 to 0–100.
            seekBar(R.id.sidande_hue).setProgress(Math.round(hsv[0]) % 360);
            seekBar(R.id.sidande_saturation).setProgress(Math.round(hsv[1] * 100));
            findText(R.id.sidande_hue_label).setText("色彩  " + seekBar(R.id.sidande_hue).getProgress() + "°");
            findText(R.id.sidande_saturation_label).setText("饱和度  " + seekBar(R.id.sidande_saturation).getProgress() + "%");
        });
        // Returns false so the wheel still handles the touch itself. On finger-up it sends hue and
        // then saturation as the bars show them.
        wheel.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP && !applyingState && ensurePaired()) {
                sendCommand("hue", seekBar(R.id.sidande_hue).getProgress());
                sendCommand("saturation", seekBar(R.id.sidande_saturation).getProgress());
            }
            return false;
        });
        findText(R.id.sidande_choose_effect).setOnClickListener(v -> {
            if (!ensurePaired()) return;
            String[] names = EffectCatalog.NAMES;
            ViewFactory.showChoiceDialog(activity, "选择光效",
                    "共 " + names.length + " 种，选中后发送给已连接的灯", names,
                    (d, which) -> sendCommand("effect",
                            EffectCatalog.idAt(which)));
        });
        findText(R.id.sidande_add_function).setOnClickListener(v -> {
            // Adding to the function centre needs at least one bound lamp.
            if (controller == null || controller.getBoundDevices().isEmpty()) {
                toast("先配对流光 190，再添加到功能中心");
                return;
            }
            ViewFactory.showChoiceDialog(activity, "配置旋钮、按键与自动执行",
                    "预设可用于自动执行，也可绑定旋钮或按键；保存不会立即执行",
                    new String[]{"把常用灯光调节加入旋钮菜单", "单独添加旋钮调节功能", "添加按键快捷动作",
                            "保存当前灯光为预设", "驾驶辅助激活时亮蓝灯",
                            "手动调灯后恢复巡航蓝灯", "把可用光效添加到功能中心",
                            "按键直达指定光效", "使用已保存的灯光预设"},
                    this::onMoreMenuChoice);
        });
    }

    /**
     * Opens the control section. The start tab comes from the stored mode, clamped to 1–3, so mode
     * 0 gives 1 and mode 5 gives 3.
     */
    private void showControlDialog() {
        rootView = activity.getLayoutInflater().inflate(R.layout.sidande_light_content, null);
        currentTab = controller == null ? 1
                : Math.max(1, Math.min(3, controller.getMode()));
        bindClickListeners();
        dialog = ViewFactory.showAlert(activity, "斯丹德流光 190", "灯光控制与配对", rootView, null, "我的设备", null);
        if (dialog == null) return;
        // Posted so the colours are applied after the dialog is up; applyHeroColors checks again
        // that it is still showing.
        rootView.post(this::applyHeroColors);
        dialog.setOnDismissListener(d -> onControlDismissed());
        if (controller != null) controller.addChangeListener(this);
        refreshUi();
    }

    private void applyHeroColors() {
        if (dialog == null || !dialog.isShowing()) return;
        findText(R.id.sidande_hero_title).setTextColor(0xFFF1F8FF);
        findText(R.id.sidande_hero_status).setTextColor(0xFFF1F8FF);
        findText(R.id.sidande_hero_hint).setTextColor(0xFFB5CFDE);
        findText(R.id.sidande_manage).setTextColor(0xFF8CEAF7);
    }

    /**
     * Without a controller, the bound set comes from stored addresses and the connected count
     * stays 0. The header then shows connected over total, and the three-way hint covers no lamps,
     * none connected, and some connected.
     */
    private void refreshUi() {
        if (rootView == null) return;
        Set<String> bound = controller == null
                ? AccountStore.getBoundAddresses(activity)
                : controller.getBoundDevices();
        int connected = 0;
        if (controller != null) for (String a : bound) if (controller.isConnected(a)) connected++;
        findText(R.id.sidande_hero_status).setText(bound.isEmpty()
                ? "尚未配对" : "已连接 " + connected + " / " + bound.size() + " 盏");
        findText(R.id.sidande_hero_hint).setText(bound.isEmpty()
                ? "先配对灯具，再开始控制" : "已连接的灯同步调整");
        findText(R.id.sidande_pairing_status).setText(controller == null
                ? "外设监听未启动，请先在我的设备中开启外设"
                : controller.describeSummary());
        // Controls are enabled only with a live controller and at least one bound lamp; otherwise
        // they are dimmed.
        boolean controllable = controller != null && !bound.isEmpty();
        int[] controls = {R.id.sidande_power, R.id.sidande_brightness, R.id.sidande_temperature,
                R.id.sidande_hue, R.id.sidande_saturation, R.id.sidande_choose_effect,
                R.id.sidande_add_function};
        for (int id : controls) {
            View v = rootView.findViewById(id);
            v.setEnabled(controllable);
            v.setAlpha(controllable ? 1f : .55f);
        }
        findText(R.id.sidande_control_hint).setText(bound.isEmpty()
                ? "请先配对灯具。页面数值为本地设置，不代表灯具实时状态。"
                : connected == 0
                ? "灯具未连接：更改设置只会保存在本机，重连后请再操作一次。"
                : "已连接的灯共用设置；页面数值为本地设置，不代表灯具实时回读。");
        updatePairingFeedback();
        // Only one section is refreshed, depending on which view is active.
        if (pairingView) renderDeviceLists(bound); else syncSeekBars();
    }

    /**
     * Removing the pending task first keeps at most one refresh queued. While the flow is busy,
     * the detail text is re-rendered once per second with the elapsed time.
     */
    private void updatePairingFeedback() {
        mainHandler.removeCallbacks(refreshTask);
        if (rootView == null || dialog == null || !dialog.isShowing()) return;
        PairingState flow = controller == null ? null : controller.getConnectionFlow();
        // Feedback replaces the plain status only in the pairing view, and only once the flow has
        // left IDLE.
        boolean show = pairingView && flow != null
                && flow.state != PairingState.Status.IDLE;
        rootView.findViewById(R.id.sidande_pairing_feedback).setVisibility(
                show ? View.VISIBLE : View.GONE);
        findText(R.id.sidande_pairing_status).setVisibility(
                show ? View.GONE : View.VISIBLE);
        boolean busy = show && flow.isBusy();
        findText(R.id.sidande_scan).setEnabled(!busy);
        findText(R.id.sidande_scan).setAlpha(busy ? .45f : 1f);
        // The scan button is updated even when the feedback is hidden, so it is not left disabled.
        if (!show) return;
        boolean failed = flow.state == PairingState.Status.FAILED;
        rootView.findViewById(R.id.sidande_pairing_progress).setVisibility(
                busy ? View.VISIBLE : View.GONE);
        findText(R.id.sidande_pairing_title).setText(flow.stateLabel());
        findText(R.id.sidande_pairing_title).setTextColor(activity.getResources().getColor(
                failed ? R.color.danger : R.color.text));
        findText(R.id.sidande_pairing_detail).setText(
                flow.describeStatus(SystemClock.elapsedRealtime()));
        findText(R.id.sidande_pairing_retry).setVisibility(failed ? View.VISIBLE : View.GONE);
        if (busy) mainHandler.postDelayed(refreshTask, 1_000);
    }

    /**
     * Without a controller the defaults are brightness 100, 5600 K, hue 0 and saturation 100. The
     * finally block clears applyingState even if a widget call throws.
     */
    private void syncSeekBars() {
        applyingState = true;
        try {
            int brightness = controller == null ? 100 : controller.getBrightness();
            int temperature = controller == null ? 5600 : controller.getTemperature();
            int hue = controller == null ? 0 : controller.getHue();
            int saturation = controller == null ? 100 : controller.getSaturation();
            seekBar(R.id.sidande_brightness).setProgress(brightness);
            // Integer division truncates, so 5650 K sets progress 31 while the label still reads
            // 5650.
            seekBar(R.id.sidande_temperature).setProgress((temperature - 2500) / 100);
            seekBar(R.id.sidande_hue).setProgress(hue);
            seekBar(R.id.sidande_saturation).setProgress(saturation);
            ((RgbWheelView) rootView.findViewById(R.id.sidande_color_wheel))
                    .setColor(Color.HSVToColor(new float[]{hue, saturation / 100f, 1f}));
            findText(R.id.sidande_brightness_label).setText("亮度  " + brightness + "%");
            findText(R.id.sidande_temperature_label).setText("色温  " + temperature + " K");
            findText(R.id.sidande_hue_label).setText("色彩  " + hue + "°");
            findText(R.id.sidande_saturation_label).setText("饱和度  " + saturation + "%");
            // The power label offers turning on only when the stored brightness is 0.
            findText(R.id.sidande_power).setText(brightness == 0 ? "打开灯光" : "关闭灯光");
            int effectId = controller == null ? 0 : controller.getEffect();
            findText(R.id.sidande_effect_name).setText(
                    "当前设置  " + EffectCatalog.nameOf(effectId));
            selectTab(currentTab);
        } finally {
            applyingState = false;
        }
    }

    /**
     * Switches between the pairing and control sections inside the same dialog, then refreshes the
     * one now shown.
     */
    private void setPairingMode(boolean enabled) {
        pairingView = enabled;
        rootView.findViewById(R.id.sidande_control_root).setVisibility(
                enabled ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.sidande_pairing_root).setVisibility(
                enabled ? View.VISIBLE : View.GONE);
        refreshUi();
    }

    /**
     * Rebuilds both lists from scratch on each refresh. Bound lamps are sorted by address and
     * candidates by name plus address, and candidates already bound are skipped.
     */
    private void renderDeviceLists(Set<String> bound) {
        LinearLayout boundRows = rootView.findViewById(R.id.sidande_bound_rows);
        LinearLayout candidateRows = rootView.findViewById(R.id.sidande_candidate_rows);
        boundRows.removeAllViews();
        candidateRows.removeAllViews();
        if (bound.isEmpty()) addHint(boundRows, "还没有绑定的流光 190 灯具");
        List<String> addresses = new ArrayList<>(bound);
        Collections.sort(addresses);
        for (String address : addresses) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(20), dp(8), dp(12), dp(8));
            row.setBackgroundResource(R.drawable.bg_card_inner);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rp.topMargin = dp(10);
            boundRows.addView(row, rp);
            TextView name = new TextView(activity);
            name.setText(AccountStore.loadDeviceName(activity, address)
                    + " · " + address + (controller != null && controller.isConnected(address)
                    ? "  ·  已连接" : "  ·  未连接"));
            name.setTextSize(20);
            name.setTextColor(activity.getResources().getColor(R.color.text));
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView config = ViewFactory.createButton(activity, "配置", false);
            config.setPadding(dp(18), 0, dp(18), 0);
            row.addView(config, new LinearLayout.LayoutParams(-2, dp(64)));
            // The config dialog calls refreshUi back when it finishes.
            config.setOnClickListener(v -> DeviceActions.showConfigDialog(
                    activity, service, address, this::refreshUi));
        }
        if (controller == null) return;
        List<AccountStore.ScannedDevice> found = new ArrayList<>(controller.getScannedDevices());
        Collections.sort(found, (x, y) ->
                (x.name + x.address).compareTo(y.name + y.address));
        for (AccountStore.ScannedDevice item : found) {
            if (bound.contains(item.address)) continue;
            TextView pair = ViewFactory.createButton(activity,
                    "配对  " + item.name + "  ·  " + item.address, false);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.topMargin = dp(10);
            candidateRows.addView(pair, p);
            // While the flow is busy, pair buttons are dimmed and disabled so a second connection
            // cannot start.
            pair.setEnabled(!controller.getConnectionFlow().isBusy());
            pair.setAlpha(controller.getConnectionFlow().isBusy() ? .45f : 1f);
            // Connecting waits for the user to confirm the model in a dialog.
            pair.setOnClickListener(v -> ViewFactory.showConfirmDialog(activity,
                    "确认灯具型号", item.name,
                    "请核对铭牌为流光 190 / B190S LINK。连接后会校验灯具协议。\n" + item.address,
                    "确认配对", false, () -> controller.connectDevice(item.address)));
        }
    }

    /**
     * The label follows the drag live only for user moves, and the callback fires once when the
     * finger lifts. Temperature labels convert progress to kelvin.
     */
    private void bindSeekBar(int seekId, int labelId, String label, String unit,
                             IntCallback callback) {
        SeekBar seekBar = seekBar(seekId);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (fromUser) findText(labelId).setText(label + "  "
                        + (seekId == R.id.sidande_temperature ? 2500 + progress * 100 : progress) + unit);
            }

            @Override public void onStartTrackingTouch(SeekBar s) { }

            @Override public void onStopTrackingTouch(SeekBar s) {
                // Skipped while syncSeekBars is applying values, and when no lamp is paired.
                if (!applyingState && ensurePaired()) callback.accept(s.getProgress());
            }
        });
    }

    /**
     * The toast shows whatever text adjustLight returns.
     */
    private void sendCommand(String param, int value) {
        if (!ensurePaired()) return;
        toast(service.adjustLight(param, value));
    }

    /**
     * Returns false and shows a toast when the controller or service is null, or when no lamp is
     * bound.
     */
    private boolean ensurePaired() {
        if (controller == null || controller.getBoundDevices().isEmpty() || service == null) {
            toast("请先在管理灯具中配对流光 190");
            return false;
        }
        return true;
    }

    /**
     * Shows the panel for mode 1–3 and highlights the matching tab; any other value hides all
     * panels and highlights none.
     */
    private void selectTab(int mode) {
        currentTab = mode;
        rootView.findViewById(R.id.sidande_white_panel).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.sidande_color_panel).setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.sidande_effect_panel).setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
        int[] ids = {R.id.sidande_tab_white, R.id.sidande_tab_color, R.id.sidande_tab_effect};
        for (int i = 0; i < ids.length; i++) {
            TextView tab = findText(ids[i]);
            boolean on = i + 1 == mode;
            tab.setBackgroundResource(on ? R.drawable.bg_card : 0);
            tab.setTextColor(on ? ThemeColors.getAccentColor(activity) : activity.getResources().getColor(R.color.text_secondary));
            tab.setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            tab.setSelected(on);
        }
    }

    private SeekBar seekBar(int id) { return rootView.findViewById(id); }

    private TextView findText(int id) { return rootView.findViewById(id); }

    private void addHint(LinearLayout container, String text) {
        TextView hint = new TextView(activity);
        hint.setText(text);
        hint.setTextSize(20);
        hint.setTextColor(activity.getResources().getColor(R.color.text_secondary));
        hint.setPadding(0, dp(12), 0, dp(12));
        container.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * containsAll returns false only when a bound address is missing from the snapshot, which
     * means a lamp was added; dismissing then runs the pairing cleanup. A change that only removes
     * lamps just refreshes.
     */
    private void onBoundSetChanged() {
        if (fromSettings && controller != null
                && !boundSnapshot.containsAll(controller.getBoundDevices())) {
            dialog.dismiss();
            toast("斯丹德流光 190 已添加到我的设备");
        } else refreshUi();
    }

    /**
     * Updates may arrive off the main thread, so the handling is moved to the UI thread, and it is
     * ignored when no dialog is showing.
     */
    @Override public void onUpdate() {
        if (dialog != null && dialog.isShowing()) activity.runOnUiThread(this::onBoundSetChanged);
    }

    /**
     * A null hue clears all compound drawables. Otherwise it draws a 22 dp fully saturated dot; at
     * density 2 that is 44 px, with a padding of max(6, 14) = 14.
     */
    static void applyColorDot(TextView tv, Double hue) {
        if (tv == null) return;
        if (hue == null) {
            tv.setCompoundDrawables(null, null, null, null);
            return;
        }
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.HSVToColor(new float[]{hue.floatValue(), 1f, 1f}));
        int size = Math.round(22 * tv.getResources().getDisplayMetrics().density);
        dot.setSize(size, size);
        // setCompoundDrawables uses the drawable's bounds as given, so they must be set here.
        dot.setBounds(0, 0, size, size);
        dot.setStroke(1, 0xFFEEEEEE);
        tv.setCompoundDrawables(dot, null, null, null);
        tv.setCompoundDrawablePadding(Math.max(6, size / 3));
    }

    private void toast(String text) {
        android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_LONG).show();
    }

    private int dp(int value) { return ViewFactory.dpToPx(activity, value); }

    /**
     * Indices follow the menu built in bindClickListeners; index 7 falls through to the final
     * else.
     */
    private void onMoreMenuChoice(DialogInterface d, int which) {
        if (which == 0) {
            activity.showKnobBinding();
        } else if (which == 1) {
            showButtonChoice("旋钮调节", new String[]{
                    "SIDANDE_BRIGHTNESS",
                    "SIDANDE_TEMPERATURE",
                    "SIDANDE_COLOR",
                    "SIDANDE_SATURATION",
                    "SIDANDE_EFFECT"});
        } else if (which == 2) {
            showButtonChoice("按键快捷动作", new String[]{
                    "SIDANDE_POWER", "SIDANDE_ON",
                    "SIDANDE_OFF", "SIDANDE_BRIGHTER",
                    "SIDANDE_DIMMER", "SIDANDE_NEXT_COLOR",
                    "SIDANDE_NEXT_EFFECT",
                    "SIDANDE_BLUE_FULL"});
        } else if (which == 3) {
            // A preset is saved only when the current state's effect is not disabled.
            if (EffectSettings.isEffectDisabled(controller.currentStateText())) {
                toast("该灯效已停用，请重新选择");
            } else activity.showSavePresetDialog(controller.currentStateText());
        } else if (which == 4) {
            new ScheduleRunner(activity, service).startLinking();
        } else if (which == 5) showAutoRestoreDialog();
        else if (which == 6) activity.addAllEffects();
        else if (which == 8) activity.showPresetPicker();
        else ViewFactory.showChoiceDialog(activity, "选择按一下就执行的光效",
                "选好后选择设备与手势；每次直接进入此光效，关灯时会恢复上次亮度",
                EffectCatalog.NAMES, (dd, w) -> activity.applyEffect(
                        EffectSettings.effectSetCommand(EffectCatalog.idAt(w))));
    }

    /**
     * The second item opens the wait-time choices. The first item lists matching blue-light rules,
     * where choice 0 saves an empty rule id.
     */
    private void showAutoRestoreDialog() {
        ViewFactory.showChoiceDialog(activity, "手动调灯后恢复巡航蓝灯",
                "连续调节从最后一次操作计时；只有所选规则已开启且条件仍满足才恢复",
                new String[]{"选择对应的蓝灯自动执行", "等待时间：" + controller.getCruiseRestoreSeconds() + " 秒"},
                (d, which) -> {
                    if (which == 1) {
                        // Wait-time choices in seconds; the chosen index selects from this same
                        // array.
                        final int[] values = {1, 3, 5, 10, 15, 30, 60};
                        String[] labels = new String[values.length];
                        for (int i = 0; i < labels.length; i++) labels[i] = values[i] + " 秒";
                        ViewFactory.showChoiceDialog(activity, "恢复等待时间",
                                "修改后从下一次手动调节生效", labels, (dd, idx) -> {
                                    controller.setCruiseRestoreSeconds(values[idx]);
                                    toast("已保存等待时间");
                                });
                        return;
                    }
                    try {
                        List<AutomationStore.Rule> target = new ArrayList<>();
                        List<String> names = new ArrayList<>();
                        names.add("不自动恢复");
                        FunctionCatalog bindings = new FunctionCatalog(activity);
                        // 只列出当前车型下、单一动作为蓝灯常亮的规则
                        for (AutomationStore.Rule rule : new AutomationStore(activity).loadRules()) {
                            // Besides the vehicle and single-action checks, a rule must have type
                            // "equals" or carry extra conditions.
                            if (!CarModels.getCurrent().id.equals(rule.vehicle)
                                    || !("equals".equals(rule.type) || !rule.extraConditions.isEmpty())
                                    || rule.actions.size() != 1) continue;
                            FunctionCatalog.Binding action = bindings.findBinding(rule.actions.get(0));
                            if (action == null || !"SIDANDE_BLUE_FULL".equals(action.action)) continue;
                            target.add(rule);
                            names.add(rule.name + (rule.enabled ? "" : "（已暂停）"));
                        }
                        ViewFactory.showChoiceDialog(activity, "选择蓝灯自动执行",
                                "恢复前会重新读取这条规则的条件；暂停规则不会恢复蓝灯",
                                names.toArray(new String[0]), (dd, i) -> {
                                    // Position 0 is the no-restore entry, so position i maps to
                                    // target entry i−1.
                                    controller.setCruiseRestoreRule(i == 0 ? "" : target.get(i - 1).ruleId);
                                    toast("已保存恢复规则");
                                });
                    } catch (Exception ignored) {
                        toast("自动执行暂不可读，请稍后再试");
                    }
                });
    }

    /**
     * The action id at the chosen position, not its label, is passed to applyEffect.
     */
    private void showButtonChoice(String title, String[] actions) {
        String[] labels = new String[actions.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = AccountStore.actionLabel(actions[i]);
        }
        ViewFactory.showChoiceDialog(activity, title, "添加到功能中心后，选择设备和手势",
                labels, (d, i) -> activity.applyEffect(actions[i]));
    }

    /**
     * Stops the polling, unregisters and releases unpaired lamps before the main screen refreshes
     * its device summary.
     */
    private void onControlDismissed() {
        mainHandler.removeCallbacks(refreshTask);
        if (controller != null) {
            controller.removeChangeListener(this);
            controller.releaseUnpaired();
        }
        activity.refreshDeviceSummary();
    }

    /**
     * Runs the same cleanup as the control dialog.
     */
    private void onPairingDismissed() {
        mainHandler.removeCallbacks(refreshTask);
        if (controller != null) {
            controller.removeChangeListener(this);
            controller.releaseUnpaired();
        }
        activity.refreshDeviceSummary();
    }

}
