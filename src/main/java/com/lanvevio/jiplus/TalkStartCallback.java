/*
 * Handles the handoff outcome for one talk request. Both events are posted to the controller's
 * worker and ignored once the captured generation is stale. An error stops and reports. The
 * fallback event starts the talk after re-checking licence, route and the handoff's resume window,
 * either as a Say microphone stream or as a LiveTalkEngine behind the external amplifier. It then
 * starts a ConnectionWatchdog and, for the engine path only, a timer that ends the talk.
 */
package com.lanvevio.jiplus;

import com.lanvevio.jiplus.AudioRouteManager.AudioRoute;
import com.lanvevio.jiplus.AudioFunctions.ChannelSetting;

class TalkStartCallback implements AudioHandoffManager.HandoffListener {
    @Override
    public void onError(String message) {
        controller.workHandler.post(() -> deliverError(generation, callback, message));
    }

    @Override
    public void onFallback() {
        controller.workHandler.post(() -> tryStartTalk(generation, device, setting, brief, callback));
    }

    final PlaybackController controller;
    final int generation;
    final AudioRoute device;
    final ChannelSetting setting;
    final boolean brief;
    final PlaybackController.TalkListener callback;

    TalkStartCallback(PlaybackController controller, int generation, AudioRoute device, ChannelSetting setting, boolean brief, PlaybackController.TalkListener callback) {
        this.controller = controller; this.generation = generation; this.device = device;
        this.setting = setting; this.brief = brief; this.callback = callback;
    }

    private void deliverError(int gen, PlaybackController.TalkListener cb, String message) {
        if (controller.generation == gen) {
            controller.failAndReport(cb, message);
        }
    }

    private void tryStartTalk(int current, AudioRoute device, ChannelSetting setting, boolean voiceAlert, PlaybackController.TalkListener callback) {
        if (controller.generation != current || controller.stopped) {
            return;
        }
        try {
            if (!LicenseManager.isLicensed(controller.context) || !AudioRouteManager.isRouteAvailable(controller.context, device)) {
                throw new IllegalStateException("车型或授权状态已变化，喊话未启动");
            }
            if (!controller.connection.isResumeWindowOpen()) {
                throw new IllegalStateException("吉听连接未保持，喊话未启动");
            }
            // Previews (brief) use 20 % and a 3.5 s limit; otherwise the saved volume and
            // setting.seconds apply, e.g. 30 s → 30,000 ms.
            final int percent = voiceAlert ? 20 : setting.volume;
            long releaseTimeoutMs;
            if (device.usesSay) {
                float say = VolumeMath.combinedGain(setting.input, percent);
                releaseTimeoutMs = voiceAlert ? 3500L : setting.seconds * 1000L;
                // A null file makes Say carry the microphone; Say receives the time limit itself,
                // so no stop timer is scheduled for it below.
                controller.startSayStream(null, say, releaseTimeoutMs, callback, current, true);
            } else {
                // Stored on the controller before the amplifier check, so a failure below still
                // lets stopPlayback stop the engine.
                controller.cabinTalk = new LiveTalkEngine(controller.context, controller.buildAttributes(device.channel), percent);
                releaseTimeoutMs = voiceAlert ? 3500L : setting.seconds * 1000L;
                if (!controller.checkVehicleReady(device)) {
                    throw new IllegalStateException("车外功放未就绪，已阻止喊话");
                }
                // The resume window is checked again just before capture starts, after the
                // amplifier was enabled.
                if (!controller.connection.isResumeWindowOpen()) {
                    throw new IllegalStateException("吉听连接已超时，喊话未启动");
                }
                controller.cabinTalk.start(setting.input, new TalkSessionCallback(this, current, callback));
            }
            // The watchdog fails the talk as soon as the handoff's resume window closes.
            controller.workHandler.postDelayed(new ConnectionWatchdog(this, current, callback), 1000L);
            if (!device.usesSay) {
                controller.workHandler.postDelayed(() -> deliverRelease(current, callback), releaseTimeoutMs);
            }
        } catch (Exception e) {
            controller.failAndReport(callback, "喊话未启动：" + PlaybackController.rootMessage(e));
        }
    }

    private void deliverRelease(int current, PlaybackController.TalkListener callback) {
        if (controller.generation == current) {
            controller.stopPlayback(false, callback);
        }
    }
}
