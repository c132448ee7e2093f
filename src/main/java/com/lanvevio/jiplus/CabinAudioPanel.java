/*
 * Builds and runs the edit dialogs for two kinds of knob functions: in-cabin audio playback and
 * live outside talk. Each flow first passes ensureCarSelected, then opens a dialog whose save step
 * succeeds only after a test listen has been confirmed. For cabin audio that proof is a shared
 * confirmed flag set by PreviewResultCallback; for outside talk it is the routeKey stored in the
 * settings. Dialog state lives in one-element arrays captured by lambdas, and clearing active on
 * dismiss makes late callbacks do nothing. Saving checks the car model id captured when the dialog
 * opened, builds or updates a Binding, and writes the settings and the binding. It then makes sure
 * a matching stop entry exists and hands the binding to the activity.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

// 车内音频与车外实时喊话功能的编辑面板：通道、音量、循环、试听确认与保存。
final class CabinAudioPanel {
    /**
     * Package-visible so PreviewResultCallback can open its confirmation dialog on this activity.
     */
    final MainActivity activity;
    /**
     * May be null; ensureCarSelected and the stop-all handlers check for that before using it.
     */
    private final KnobService knobService;
    private final FunctionCatalog audioStore;
    /**
     * Passed to finishPresetSwap each time a saved or stop binding is played.
     */
    private final MainActivity.ItemCallback playbackSink;

    /**
     * The button calls the service directly, without creating a stop binding, so it works before
     * anything is saved.
     */
    private void addStopAllRow(LinearLayout content) {
        View stop = ViewFactory.createButton(activity, "立即停止所有音频", true);
        content.addView(stop);
        stop.setOnClickListener(view -> onStopAllClicked(view));
    }

    private void showEditDialog(FunctionCatalog.Binding entry, ActionNames.AudioEntry audio) {
        // 记下打开时的车型，保存时车型已变化则拒绝写入。
        final String ownerCarId = CarModels.getCurrent().id;
        // A new entry starts from a default ChannelSetting; an existing one reloads the settings
        // saved under its binding id.
        AudioFunctions.ChannelSetting settings = entry == null ? new AudioFunctions.ChannelSetting() : AudioFunctions.loadSettings(activity, entry.id);
        LinearLayout content = ViewFactory.createColumn(activity);
        EditText name = ViewFactory.createTextField(activity, "功能名称");
        name.setText(entry == null ? "车内：" + audio.displayName : entry.title);
        content.addView(name);
        TextView channelButton = ViewFactory.createButton(activity, channelLabel(settings.usage), false);
        content.addView(channelButton);
        // Starts true only when editing the binding this same audio entry is already linked to. A
        // new function or a replaced file must be previewed before save.
        boolean[] channelConfirmed = {entry != null && entry.id.equals(audio.functionId)};
        channelButton.setOnClickListener(clicked -> pickChannel(settings, channelButton, channelConfirmed, clicked));
        // The stored volume goes through VolumeMath.clampPercent before it seeds a 0–200 slider.
        SeekBar volume = addVolumeSlider(content, "播放音量", VolumeMath.clampPercent(settings.volume), 200);
        Switch loop = ViewFactory.createSwitch(activity, "循环播放（最长 10 分钟）", settings.loop);
        content.addView(loop);
        content.addView(ViewFactory.createSecondaryText(activity, "声音偏小时可调到 100% 以上，最高 200%。导航可能走头枕，请以本车试听为准。"));
        TextView safeTip = ViewFactory.createSecondaryText(activity, "先用 20% 试听 3.5 秒，确认声音实际从哪里出来");
        content.addView(safeTip);
        TextView preview = ViewFactory.createButton(activity, "20% 低音量试听", false);
        content.addView(preview);
        addStopAllRow(content);
        // One-element arrays let the lambdas and callbacks below change these values. saved tells
        // the dismiss handler whether to keep the audio entry; active tells preview callbacks
        // whether the dialog is still open.
        boolean[] saved = {false};
        boolean[] active = {true};
        InputValidator.addLengthCheck(content, name, 1, Integer.MAX_VALUE, "请填写功能名称");
        // The check passes on an empty string and otherwise shows the returned hint.
        InputValidator.addCheck(content, () -> playbackHint(channelConfirmed));
        // Save receives the car id captured above, so a model change made while the dialog was
        // open is caught.
        Dialog dialog = ViewFactory.showDialog(activity, "车内播放音频", audio.displayName, content, "保存功能", "取消", () -> saveLocalEntry(ownerCarId, name, channelConfirmed, settings, volume, loop, entry, audio, saved));
        preview.setOnClickListener(clicked -> startPreview(channelConfirmed, preview, channelButton, safeTip, audio, settings, active, clicked));
        // Dismissal runs after both save and cancel, so it is the one place where preview playback
        // is stopped.
        dialog.setOnDismissListener(ignored -> onEditDismissed(active, saved, audio, ignored));
    }

    /**
     * Linear search over the parallel arrays categoryIds and categoryLabels. A usage not found in
     * the list, such as an unset default, yields the "choose a channel" prompt.
     */
    static String channelLabel(int usage) {
        for (int i = 0; i < AudioFunctions.categoryIds.length; i++) {
            if (usage == AudioFunctions.categoryIds[i]) return AudioFunctions.categoryLabels[i];
        }
        return "请选择通道";
    }

    /**
     * Labels are built in route order, so the picked index maps straight back into routes.
     */
    private void showPlayModePicker(FunctionCatalog.Binding entry, List<AudioRouteManager.AudioRoute> routes) {
        String[] labels = new String[routes.size()];
        for (int i = 0; i < routes.size(); i++) labels[i] = AudioRouteManager.describeOutput(routes.get(i));
        ViewFactory.showChoiceDialog(activity, "选择车外喊话方式", CarModels.getCurrent().name + " · 请选择本车播放方式", labels, (dialog, which) -> onPlayModePicked(entry, routes, dialog, which));
    }

    /**
     * Returns null while no car model is user-chosen. Otherwise it returns the first binding
     * already carrying this action, or creates and adds one, so repeated saves do not add
     * duplicate stop functions.
     */
    private FunctionCatalog.Binding findOrCreateStopEntry(String action, String name) {
        if (!CarModels.isUserChosen()) return null;
        for (FunctionCatalog.Binding binding : audioStore.allBindings())
            if (action.equals(binding.action)) return binding;
        FunctionCatalog.Binding entry = buildEntry(null, name, action);
        audioStore.add(entry);
        return entry;
    }

    /**
     * Ensures a generic stop-all binding exists before the entry is handed to the activity.
     */
    private void playEntry(FunctionCatalog.Binding entry) {
        findOrCreateStopEntry("audio_stop_all", "停止所有音频");
        activity.finishPresetSwap(entry, playbackSink);
    }

    private void onStopAllClicked(View clicked) {
        if (knobService != null) knobService.stopAllAudio();
    }

    private void reopenEditor(FunctionCatalog.Binding target, ActionNames.AudioEntry picked) {
        showEditDialog(target, picked);
    }

    private void reopenEditorAfterRoute(FunctionCatalog.Binding target, ActionNames.AudioEntry picked) {
        showEditDialog(target, picked);
    }

    /**
     * Indexes follow the four-item menu: 0 edits, 1 picks a replacement file and reopens the
     * editor with it, 2 runs the function through the service as "fn:" plus its id with value 1,
     * and anything else stops all audio.
     */
    private void onLocalOptionSelected(FunctionCatalog.Binding target, ActionNames.AudioEntry current, android.content.DialogInterface dialog, int which) {
        if (which == 0) showEditDialog(target, current);
        else if (which == 1) activity.setConfigCallback(picked -> reopenEditorAfterRoute(target, picked));
        else if (which == 2) knobService.runAction("fn:" + target.id, 1);
        else knobService.stopAllAudio();
    }

    private void reopenOutsideEditor(FunctionCatalog.Binding target, ActionNames.AudioEntry picked) {
        showEditDialog(target, picked);
    }

    private void onOutsideOptionSelected(FunctionCatalog.Binding target, ActionNames.AudioEntry current, android.content.DialogInterface dialog, int which) {
        if (which == 0) showEditDialog(target, current);
        else if (which == 1) activity.setConfigCallback(picked -> reopenOutsideEditor(target, picked));
        else if (which == 2) knobService.runAction("fn:" + target.id, 1);
        else knobService.stopAllAudio();
    }

    /**
     * Clearing active first makes any pending preview callback ignore its result. An audio entry
     * with an empty functionId was picked for this dialog and never linked, so it is deleted
     * unless the dialog saved.
     */
    private void onEditDismissed(boolean[] active, boolean[] saved, ActionNames.AudioEntry audio, android.content.DialogInterface dialog) {
        active[0] = false;
        knobService.stopAllAudio();
        if (!saved[0] && audio.functionId.isEmpty()) new ActionNames(activity).removeById(audio.id);
    }

    /**
     * which indexes categoryIds because the picker listed categoryLabels in the same order. Any
     * channel change voids the earlier confirmation.
     */
    private static void onChannelPicked(AudioFunctions.ChannelSetting settings, TextView channel, boolean[] channelConfirmed, android.content.DialogInterface dialog, int which) {
        settings.usage = AudioFunctions.categoryIds[which];
        channel.setText(channelLabel(settings.usage));
        channelConfirmed[0] = false;
    }

    private void pickChannel(AudioFunctions.ChannelSetting settings, TextView channel, boolean[] channelConfirmed, View clicked) {
        ViewFactory.showChoiceDialog(activity, "选择原生通道", "导航只可能走头枕，实际出声位置需本车试听", AudioFunctions.categoryLabels, (dialog, which) -> onChannelPicked(settings, channel, channelConfirmed, dialog, which));
    }

    private static String playbackHint(boolean[] channelConfirmed) {
        return channelConfirmed[0] ? "" : "请先试听并确认出声位置";
    }

    /**
     * Checks run in order: the car model is unchanged, the trimmed name is non-empty, and a
     * preview was confirmed. Any failure returns false without writing.
     */
    private boolean saveLocalEntry(String ownerCarId, EditText name, boolean[] channelConfirmed, AudioFunctions.ChannelSetting settings, SeekBar volume, Switch loop, FunctionCatalog.Binding entry, ActionNames.AudioEntry audio, boolean[] saved) {
        if (!ownerCarId.equals(CarModels.getCurrent().id)) {
            showToast("车型已变化，请重新添加");
            return false;
        }
        if (name.getText().toString().trim().isEmpty()) {
            name.setError("请填写名称");
            return false;
        }
        if (!channelConfirmed[0]) {
            showToast("请先试听并确认出声位置");
            return false;
        }
        // Slider and switch values are copied into settings only here, at save time.
        settings.volume = volume.getProgress();
        settings.loop = loop.isChecked();
        FunctionCatalog.Binding target = buildEntry(entry, name.getText().toString().trim(), "cabin_audio_play");
        ActionNames store = new ActionNames(activity);
        // Looks up the audio previously linked to this binding before relinking, so a replaced
        // file can be removed afterwards.
        ActionNames.AudioEntry old = entry == null ? null : store.findByFunctionId(entry.id);
        store.updateItem(target.id, audio.id, settings.volume);
        AudioFunctions.saveSettings(activity, target.id, settings);
        persistEntry(target, entry);
        // The old audio entry is removed only when the user picked a different file; re-saving
        // with the same file keeps it.
        if (old != null && !old.id.equals(audio.id)) store.removeById(old.id);
        // Set before playEntry so the dismiss handler that follows keeps the linked audio entry.
        saved[0] = true;
        playEntry(target);
        return true;
    }

    /**
     * Confirmation is reset, and the preview and channel buttons stay disabled until
     * PreviewResultCallback re-enables them, so the channel cannot change mid-preview. The audio
     * id and current settings go to the service, and the result arrives through the callback.
     */
    private void startPreview(boolean[] channelConfirmed, TextView preview, TextView channel, TextView status, ActionNames.AudioEntry audio, AudioFunctions.ChannelSetting settings, boolean[] active, View clicked) {
        channelConfirmed[0] = false;
        preview.setEnabled(false);
        channel.setEnabled(false);
        status.setText("正在准备试听…");
        knobService.sendEvccRequest(audio.id, settings, new PreviewResultCallback(this, active, status, preview, channel, settings, channelConfirmed));
    }

    /**
     * routes is the list the picker labels were built from, so which selects the matching route.
     */
    private void onPlayModePicked(FunctionCatalog.Binding entry, List routes, android.content.DialogInterface dialog, int which) {
        startOutsideTalk(entry, (AudioRouteManager.AudioRoute) routes.get(which));
    }

    private void retryOutsideTalk(FunctionCatalog.Binding entry, AudioRouteManager.AudioRoute route) {
        startOutsideTalk(entry, route);
    }

    /**
     * After the permission flow, startOutsideTalk runs again and rechecks the permission itself.
     */
    private void requestMicThenStart(FunctionCatalog.Binding entry, AudioRouteManager.AudioRoute route) {
        activity.requestAudioPermission(() -> retryOutsideTalk(entry, route));
    }

    /**
     * speakMode holds an index shared by modeLabels and the actionKeys used at save.
     */
    private static void onSpeakModeChanged(int[] speakMode, TextView modeButton, String[] modeLabels, android.content.DialogInterface dialog, int which) {
        speakMode[0] = which;
        modeButton.setText(modeLabels[which]);
    }

    private void pickSpeakMode(String[] modeLabels, int[] speakMode, TextView modeButton, View clicked) {
        ViewFactory.showChoiceDialog(activity, "喊话操作方式", "按住说话需绑定 GATT 旋钮的长按直达；广播、贴片、米家离散长按不支持松开", modeLabels, (dialog, which) -> onSpeakModeChanged(speakMode, modeButton, modeLabels, dialog, which));
    }

    /**
     * which follows the "30 / 60 / 120 秒" labels in pickTimeout, so index 1 stores 60 seconds.
     */
    private static void onTimeoutPicked(AudioFunctions.ChannelSetting settings, TextView timeoutButton, android.content.DialogInterface dialog, int which) {
        int[] timeouts = {30, 60, 120};
        settings.seconds = timeouts[which];
        timeoutButton.setText("超时自动停止：" + settings.seconds + " 秒");
    }

    private void pickTimeout(AudioFunctions.ChannelSetting settings, TextView timeoutButton, View clicked) {
        String[] seconds = {"30 秒", "60 秒", "120 秒"};
        ViewFactory.showChoiceDialog(activity, "最长喊话时间", "到时必须重新开始", seconds, (dialog, which) -> onTimeoutPicked(settings, timeoutButton, dialog, which));
    }

    /**
     * Passes only when the stored routeKey resolves to a route.
     */
    private String checkPreviewHint(AudioFunctions.ChannelSetting settings) {
        return AudioFunctions.findRouteByKey(activity, settings) != null ? "" : "请先完成本车型的喊话试听确认";
    }

    /**
     * Same car and name checks as the cabin save, but confirmation means settings.routeKey
     * resolves to a route. It also ensures a dedicated outside stop binding exists.
     */
    private boolean saveOutsideEntry(String ownerCarId, EditText name, AudioFunctions.ChannelSetting settings, SeekBar micInput, SeekBar speakerOutput, FunctionCatalog.Binding entry, String[] actionKeys, int[] speakMode) {
        if (!ownerCarId.equals(CarModels.getCurrent().id)) {
            showToast("车型已变化，请重新添加");
            return false;
        }
        if (name.getText().toString().trim().isEmpty()) {
            name.setError("请填写名称");
            return false;
        }
        if (AudioFunctions.findRouteByKey(activity, settings) == null) {
            showToast("请先完成本车型／版本的喊话试听确认");
            return false;
        }
        settings.input = micInput.getProgress();
        settings.volume = speakerOutput.getProgress();
        // The action comes from the chosen mode, e.g. mode 2 saves "outside_talk_hold".
        FunctionCatalog.Binding target = buildEntry(entry, name.getText().toString().trim(), actionKeys[speakMode[0]]);
        AudioFunctions.saveSettings(activity, target.id, settings);
        persistEntry(target, entry);
        findOrCreateStopEntry("outside_audio_stop", "停止所有车外音频");
        playEntry(target);
        return true;
    }

    private void reselectPlayMode(AlertDialog dialog, FunctionCatalog.Binding entry, View clicked) {
        // 先关闭当前设置页，再重新选择播放方式。
        dialog.dismiss();
        showPlayModePicker(entry, listRoutes());
    }

    /**
     * The mic level is taken from the slider before the test. routeKey is cleared so an earlier
     * confirmation cannot outlive a new test; only the "heard only outside" answer sets it again.
     */
    private void onPreviewRequested(AudioFunctions.ChannelSetting settings, SeekBar micInput, TextView preview, AudioRouteManager.AudioRoute route, TextView status, boolean[] active, View clicked) {
        settings.input = micInput.getProgress();
        settings.routeKey = "";
        preview.setEnabled(false);
        runOutsidePreview(settings, route, status, preview, active);
    }

    private void onOutsideDismissed(boolean[] active, android.content.DialogInterface dialog) {
        active[0] = false;
        knobService.stopAllAudio();
    }

    /**
     * Routes that use usesSay are dropped by listRoutes and never offered.
     */
    private static boolean isRouteHidden(AudioRouteManager.AudioRoute route) {
        return route.usesSay;
    }

    /**
     * Requires both the background service and a user-chosen car model, with a toast for whichever
     * is missing.
     */
    private boolean ensureCarSelected() {
        if (knobService == null) {
            showToast("后台服务尚未就绪，请稍后重试");
            return false;
        }
        if (CarModels.isUserChosen()) return true;
        showToast("请先选择当前车型");
        return false;
    }

    /**
     * Reuses and mutates an existing binding, or creates one with a fresh id and source "LOCAL".
     * Title, action, car profile, system version and verification status are refreshed on every
     * save. Category, icon and the writable flag are set only for new bindings, so those edits
     * survive. Stop actions get "local-stop" and a pause icon.
     */
    private FunctionCatalog.Binding buildEntry(FunctionCatalog.Binding existing, String name, String action) {
        FunctionCatalog.Binding target = existing == null
                ? new FunctionCatalog.Binding(audioStore.newFunctionId(), name, action, 0, 0, "LOCAL")
                : existing;
        target.title = name;
        target.action = action;
        target.vehicleProfileId = CarModels.getCurrent().id;
        target.vehicleSystemVersion = AudioRouteManager.readSystemVersion(activity, target.vehicleProfileId);
        target.verificationStatus = AudioFunctions.isStopAction(action) ? "local-stop" : "owner-listening-verified";
        if (existing == null) {
            target.menuCategory = "媒体";
            target.icon = AudioFunctions.isStopAction(action) ? "pause" : "play";
            target.capabilityWritable = true;
        }
        target.userEdited = true;
        return target;
    }

    /**
     * A binding that did not exist before is added; an edited one is saved in place.
     */
    private void persistEntry(FunctionCatalog.Binding entry, FunctionCatalog.Binding old) {
        if (old == null) audioStore.add(entry);
        else audioStore.saveBinding(entry);
    }

    private SeekBar addVolumeSlider(LinearLayout parent, String title, int value, int max) {
        // Values above 100 are marked as boosted, e.g. 150 shows "…：150%（增强）". The listener below
        // keeps the label in step with the slider.
        TextView label = ViewFactory.createSecondaryText(activity, title + "：" + value + "%" + (value > 100 ? "（增强）" : ""));
        parent.addView(label);
        SeekBar bar = new SeekBar(ThemeColors.themedContext(activity));
        ViewFactory.styleSeekBar(bar);
        bar.setMax(max);
        bar.setProgress(value);
        parent.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 64)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUserSource) {
                label.setText(title + "：" + progress + "%" + (progress > 100 ? "（增强）" : ""));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        return bar;
    }

    private void startOutsideTalk(FunctionCatalog.Binding entry, AudioRouteManager.AudioRoute route) {
        // The route is rechecked because the model or system version can change after the route
        // list was built.
        if (!AudioRouteManager.isRouteAvailable(activity, route)) {
            showToast("车型或版本已变化，请重新打开喊话设置");
            return;
        }
        // Without RECORD_AUDIO, a consent dialog leads to requestMicThenStart, which re-enters
        // this method once permission is handled.
        if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ViewFactory.showConfirmDialog(activity, "允许车机麦克风", "实时喊话", "只在你启动喊话期间采集，声音实时传到车外，不保存或上传录音。允许后继续设置。", "允许麦克风", false, () -> requestMicThenStart(entry, route));
            return;
        }
        final String ownerCarId = CarModels.getCurrent().id;
        AudioFunctions.ChannelSetting settings = entry == null ? new AudioFunctions.ChannelSetting() : AudioFunctions.loadSettings(activity, entry.id);
        // New outside-talk functions start at 20% output volume.
        if (entry == null) settings.volume = 20;
        // A routeKey stored for a different route is cleared, so saving requires a fresh test on
        // this route.
        if (!route.key().equals(settings.routeKey)) settings.routeKey = "";
        LinearLayout content = ViewFactory.createColumn(activity);
        content.addView(ViewFactory.createSecondaryText(activity, AudioRouteManager.describeRoute(route)));
        if (route.usesSay) content.addView(ViewFactory.createSecondaryText(activity, AudioRouteManager.getSetupHint()));
        EditText name = ViewFactory.createTextField(activity, "功能名称");
        name.setText(entry == null ? "车外实时喊话" : entry.title);
        content.addView(name);
        String[] actionKeys = {"outside_talk_toggle", "outside_talk_start", "outside_talk_hold"};
        String[] modeLabels = {"点一次开始，再点一次停止", "只开始（可另绑停止车外音频）", "按住说话，松开停止"};
        // Restores the mode from the saved action: "outside_talk_start" gives 1,
        // "outside_talk_hold" gives 2, and anything else, including a new entry, gives toggle mode
        // 0.
        int[] speakMode = {entry != null && "outside_talk_start".equals(entry.action) ? 1 : entry != null && "outside_talk_hold".equals(entry.action) ? 2 : 0};
        TextView modeButton = ViewFactory.createButton(activity, modeLabels[speakMode[0]], false);
        content.addView(modeButton);
        modeButton.setOnClickListener(clicked -> pickSpeakMode(modeLabels, speakMode, modeButton, clicked));
        SeekBar micInput = addVolumeSlider(content, "麦克风输入音量", settings.input, 300);
        SeekBar speakerOutput = addVolumeSlider(content, "车外输出音量", settings.volume, 300);
        content.addView(ViewFactory.createSecondaryText(activity, "声音偏小时可调到 100% 以上；输入与输出合计最高增强至 3 倍。"));
        TextView timeout = ViewFactory.createButton(activity, "超时自动停止：" + settings.seconds + " 秒", false);
        content.addView(timeout);
        timeout.setOnClickListener(clicked -> pickTimeout(settings, timeout, clicked));
        content.addView(ViewFactory.createSecondaryText(activity, "防啸叫保护始终开启：支持时使用回声消除／降噪，持续强音或疑似啸叫立即停止。不能保证消除实车啸叫，请先关闭车窗并低音量试听。与车外文件播放互斥。"));
        content.addView(ViewFactory.createSecondaryText(activity, "重启后首次请在吉+里启动一次。Android 11 若限制后台麦克风会拒绝或停止，请回到 App 重试；不绕过系统权限。"));
        // The status line depends on whether the stored routeKey still resolves to a confirmed
        // route.
        TextView status = ViewFactory.createSecondaryText(activity, AudioFunctions.findRouteByKey(activity, settings) != null ? "已有本车试听记录；可重新试听" : AudioRouteManager.describeOutput(route) + "，请以 20% 音量确认只在车外出声");
        content.addView(status);
        TextView preview = ViewFactory.createButton(activity, "20% 试听并确认只在车外", false);
        content.addView(preview);
        addStopAllRow(content);
        boolean[] active = {true};
        InputValidator.addLengthCheck(content, name, 1, Integer.MAX_VALUE, "请填写功能名称");
        InputValidator.addCheck(content, () -> checkPreviewHint(settings));
        // The dialog is created before the change button so that button's handler can dismiss it.
        AlertDialog dialog = ViewFactory.showDialog(activity, "车外实时喊话", "开始前请确认车外环境", content, "保存功能", "取消", () -> saveOutsideEntry(ownerCarId, name, settings, micInput, speakerOutput, entry, actionKeys, speakMode));
        // The button to switch play modes appears only when more than one visible route exists.
        if (listRoutes().size() > 1) {
            View change = ViewFactory.createButton(activity, "重新选择播放方式（" + AudioRouteManager.describeOutput(route) + "）", false);
            content.addView(change);
            change.setOnClickListener(clicked -> reselectPlayMode(dialog, entry, clicked));
        }
        preview.setOnClickListener(clicked -> onPreviewRequested(settings, micInput, preview, route, status, active, clicked));
        dialog.setOnDismissListener(ignored -> onOutsideDismissed(active, ignored));
    }

    /**
     * If the route became unavailable, the preview button is re-enabled and nothing is sent. Every
     * callback method checks active, so results arriving after dismissal are dropped.
     */
    private void runOutsidePreview(AudioFunctions.ChannelSetting settings, AudioRouteManager.AudioRoute route, TextView status, TextView preview, boolean[] active) {
        if (!AudioRouteManager.isRouteAvailable(activity, route)) {
            status.setText("车型或版本已变化，请重新打开喊话设置");
            preview.setEnabled(true);
            return;
        }
        status.setText(AudioRouteManager.describeOutput(route) + " · 准备 20% 试听，请说一句话…");
        knobService.requestEvccData(settings, route, new OutsideAudioController.PlaybackCallback() {
            // 完成回调只表示麦克风已释放，出声位置仍需用户确认。
            @Override
            public void onStarted() {
                if (active[0]) status.setText("正在试听 · 请确认只在车外出声");
            }
            @Override
            public void onDone() {
                if (!active[0]) return;
                preview.setEnabled(true);
                ViewFactory.showChoiceDialog(activity, "车外喊话试听结果", AudioRouteManager.describeRoute(route) + " · 麦克风已释放", new String[]{"只在车外听到", "没有声音，停止使用", "车内也响 / 啸叫，停止使用"}, (dialog, which) -> confirmRoute(active, route, settings, status, dialog, which));
            }
            // Availability is rechecked because the user may answer after the car model changed.
            // Only choice 0 stores the route key; either failure answer clears it and stops all
            // audio.
            private void confirmRoute(boolean[] active, AudioRouteManager.AudioRoute route, AudioFunctions.ChannelSetting settings, TextView status, android.content.DialogInterface dialog, int which) {
                if (!active[0]) return;
                if (!AudioRouteManager.isRouteAvailable(activity, route)) {
                    settings.routeKey = "";
                    status.setText("车型或版本已变化，请重新打开喊话设置");
                    return;
                }
                if (which == 0) { settings.routeKey = route.key(); status.setText("已确认本车喊话路由，可保存"); }
                else { settings.routeKey = ""; knobService.stopAllAudio(); status.setText("本车未通过出声确认，暂不可用，后续待研究"); }
            }
            @Override
            public void onError(String error) {
                if (!active[0]) return;
                status.setText(error);
                preview.setEnabled(true);
            }
        });
    }

    private List<AudioRouteManager.AudioRoute> listRoutes() {
        // Filtering runs on an ArrayList copy, leaving the list returned by buildRoutesWithSay
        // unchanged.
        List<AudioRouteManager.AudioRoute> routes = new ArrayList<>(AudioRouteManager.buildRoutesWithSay(activity));
        routes.removeIf(route -> isRouteHidden(route));
        return routes;
    }

    private void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    CabinAudioPanel(MainActivity activity, KnobService knobService, FunctionCatalog audioStore, MainActivity.ItemCallback playbackSink) {
        this.activity = activity;
        this.knobService = knobService;
        this.audioStore = audioStore;
        this.playbackSink = playbackSink;
    }

    // 已有功能的车内音频操作菜单；尚未关联音频时先选择音频文件。
    void showCabinAudioOptions(FunctionCatalog.Binding entry) {
        if (!ensureCarSelected()) return;
        // The linked audio is looked up through the binding id; a null entry or an unlinked
        // binding leads to the file picker below.
        ActionNames.AudioEntry audio = entry == null ? null : new ActionNames(activity).findByFunctionId(entry.id);
        if (audio == null) {
            activity.setConfigCallback(picked -> reopenEditor(entry, picked));
            return;
        }
        // When the activity cannot be used for the icon dialog, a plain choice dialog is shown
        // with the same four options and the same index mapping.
        MainActivity ui = ViewFactory.asMainActivity(activity);
        if (ui != null) {
            ui.showChoiceDialogWithIcons("车内音频设置", entry.title, new String[]{"名称、通道、音量和循环", "替换音频文件", "立即播放", "立即停止所有音频"}, new String[]{"调整通道、音量与循环", "从车机或 U 盘重新选择", "按已保存设置播放", "释放播放与喊话"}, new int[]{R.drawable.ic_fn_edit, R.drawable.ic_music, R.drawable.ic_play, R.drawable.ic_pause}, (dialog, which) -> onLocalOptionSelected(entry, audio, dialog, which));
        } else {
            ViewFactory.showChoiceDialog(activity, "车内音频设置", entry.title, new String[]{"名称、通道、音量和循环", "替换音频文件", "立即播放", "立即停止所有音频"}, (dialog, which) -> onOutsideOptionSelected(entry, audio, dialog, which));
        }
    }

    // 无法编辑时丢弃刚选择的音频。
    void addCabinAudio(ActionNames.AudioEntry audio) {
        // A null entry makes the editor create a new binding on save.
        if (ensureCarSelected()) showEditDialog(null, audio);
        else new ActionNames(activity).removeById(audio.id);
    }

    void openMicSettings() {
        if (ensureCarSelected()) SayDialogs.setBackgroundEnabled(activity, audioStore, true);
    }

    /**
     * Stops audio directly first. When no car model is chosen, findOrCreateStopEntry returns null
     * and only that direct stop happens.
     */
    void stopAllAudio() {
        if (knobService != null) knobService.stopAllAudio();
        FunctionCatalog.Binding stopAll = findOrCreateStopEntry("audio_stop_all", "停止所有音频");
        if (stopAll != null) playEntry(stopAll);
    }

    /**
     * The order is car check, then visible routes. With none, a warning is shown. A saved route
     * that still resolves opens its settings directly; a single route skips the picker.
     */
    void onOutsideTalkClicked(FunctionCatalog.Binding entry) {
        if (!ensureCarSelected()) return;
        List<AudioRouteManager.AudioRoute> routes = listRoutes();
        if (routes.isEmpty()) {
            activity.showMessage("本车型暂不支持", AudioRouteManager.getUnsupportedNote(), MainActivity.MessageLevel.WARNING);
            return;
        }
        AudioRouteManager.AudioRoute current = entry == null ? null : AudioFunctions.findRouteByKey(activity, AudioFunctions.loadSettings(activity, entry.id));
        if (current != null) {
            startOutsideTalk(entry, current);
            return;
        }
        if (routes.size() == 1) {
            startOutsideTalk(entry, routes.get(0));
            return;
        }
        showPlayModePicker(entry, routes);
    }

}
