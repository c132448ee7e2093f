/*
 * Once the watched WAV file has settled, stops the job through stopJob, but only while it is still
 * current and uncancelled.
 */
package com.lanvevio.jiplus;

class OnFileStableRunnable implements Runnable { final WaitForFileTask task; OnFileStableRunnable(WaitForFileTask task) { this.task = task; }
    @Override public void run() { if (task.job == task.synthesizer.job && !task.job.cancelled) task.synthesizer.stopJob(task.utteranceId); } }
