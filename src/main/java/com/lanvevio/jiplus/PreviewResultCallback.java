/*
 * Receives the result of a cabin-audio test play started by CabinAudioPanel and updates that
 * dialog. Every method checks the shared active flag, so nothing changes after the dialog closes.
 * onDone and onError re-enable the preview and channel controls. onDone also asks whether the
 * sound was heard and writes the answer into the confirmed flag that the panel's save check reads.
 */
package com.lanvevio.jiplus;

import android.widget.TextView;

class PreviewResultCallback implements OutsideAudioController.PlaybackCallback {
    final CabinAudioPanel panel;
    final boolean[] active;
    final TextView statusText;
    final TextView previewButton;
    final TextView channelText;
    final AudioFunctions.ChannelSetting settings;
    final boolean[] confirmed;

    /**
     * Only the first option confirms; any other answer leaves saving blocked.
     */
    private static void onConfirmChoice(boolean[] active, boolean[] confirmed, TextView statusText, android.content.DialogInterface dialog, int which) {
        if (!active[0]) return;
        confirmed[0] = which == 0;
        statusText.setText(which == 0 ? "已确认；保存后按设定音量播放" : "请更换通道或检查车机原生音量后重试");
    }

    @Override
    public void onDone() {
        if (!active[0]) return;
        previewButton.setEnabled(true);
        channelText.setEnabled(true);
        ViewFactory.showChoiceDialog(panel.activity, "确认试听结果", "本次使用：" + CabinAudioPanel.channelLabel(settings.usage), new String[]{"听到了，已确认实际出声位置", "没有声音 / 需要换通道"}, (dialog, which) -> onConfirmChoice(active, confirmed, statusText, dialog, which));
    }

    @Override
    public void onStarted() {
        if (active[0]) statusText.setText("试听中 · 请确认实际出声位置");
    }

    @Override
    public void onError(String message) {
        if (active[0]) {
            statusText.setText(message);
            previewButton.setEnabled(true);
            channelText.setEnabled(true);
        }
    }

    PreviewResultCallback(CabinAudioPanel panel, boolean[] active, TextView statusText, TextView previewButton, TextView channelText, AudioFunctions.ChannelSetting settings, boolean[] confirmed) {
        this.panel = panel;
        this.active = active;
        this.statusText = statusText;
        this.previewButton = previewButton;
        this.channelText = channelText;
        this.settings = settings;
        this.confirmed = confirmed;
    }
}
