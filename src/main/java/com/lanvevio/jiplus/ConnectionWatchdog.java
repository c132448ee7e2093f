/*
 * Polls a live talk once a second on the worker thread. It ends quietly once its generation is
 * stale or the controller has stopped, and fails the talk when the handoff connection is gone or
 * its resume window has closed. Otherwise it reposts itself.
 */
package com.lanvevio.jiplus;

class ConnectionWatchdog implements Runnable {
    @Override
    public void run() {
        if (owner.controller.generation != generation || owner.controller.stopped) {
            return;
        }
        if (owner.controller.connection == null || !owner.controller.connection.isResumeWindowOpen()) {
            owner.controller.failAndReport(callback, "吉听连接未保持，喊话已停止");
            return;
        }
        owner.controller.workHandler.postDelayed(this, 1000L);
    }

    final TalkStartCallback owner;
    final int generation;
    final PlaybackController.TalkListener callback;

    ConnectionWatchdog(TalkStartCallback owner, int generation, PlaybackController.TalkListener callback) {
        this.owner = owner; this.generation = generation; this.callback = callback;
    }
}
