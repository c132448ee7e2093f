/*
 * Reports onTimedOut for the waited-on utterance, but only while its job is still current and not
 * cancelled, stopped or finished.
 */
package com.lanvevio.jiplus;

class OnWaitTimeoutRunnable implements Runnable { final WaitForFileTask task; OnWaitTimeoutRunnable(WaitForFileTask task) { this.task = task; }
    @Override public void run() { if (task.job == task.synthesizer.job && !task.job.cancelled && !task.job.stopped && !task.job.finished) task.synthesizer.listener.onTimedOut(task.utteranceId); } }
