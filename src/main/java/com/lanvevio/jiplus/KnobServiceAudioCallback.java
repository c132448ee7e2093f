/*
 * Forwards the result of stopping outside audio into KnobCommandHandler's shared arrays.
 * Completion writes a status message and runs onStopped, and an error sets failed[0] and logs.
 * Both are ignored once finished[0] is true or the handler is inactive; finished is a one-element
 * array shared by reference, so its owner can flip it after this callback exists.
 */
package com.lanvevio.jiplus;

class KnobServiceAudioCallback implements PlaybackController.TalkListener, OutsideAudioController.PlaybackCallback {
    final KnobCommandHandler commandHandler;
    final boolean[] finished;
    final Runnable onStopped;

    /** 车外音频停止后记录状态并继续后续流程。 */
    @Override
    public void onDone() {
        // Late callbacks after the command finished must not overwrite its message or rerun
        // onStopped.
        if (finished[0] || !commandHandler.isActive()) {
            return;
        }
        commandHandler.lastMessage[0] = "车外音频已停止";
        onStopped.run();
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onError(String message) {
        if (finished[0] || !commandHandler.isActive()) {
            return;
        }
        commandHandler.failed[0] = true;
        commandHandler.logMessage("停止车外音频未完成：" + message);
    }

    KnobServiceAudioCallback(KnobCommandHandler commandHandler, boolean[] finished, Runnable onStopped) {
        this.commandHandler = commandHandler;
        this.finished = finished;
        this.onStopped = onStopped;
    }
}
