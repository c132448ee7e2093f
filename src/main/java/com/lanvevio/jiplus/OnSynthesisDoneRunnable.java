/*
 * Delivers a conversion result: a superseded or cancelled job just has its files deleted;
 * otherwise an error fails the job, and success marks it finished and hands the output file to
 * onFileReady, failing the job if that throws.
 */
package com.lanvevio.jiplus;

class OnSynthesisDoneRunnable implements Runnable { final SynthesisTask task; final Exception error;
    OnSynthesisDoneRunnable(SynthesisTask task, Exception error) { this.task = task; this.error = error; }
    @Override public void run() { if (task.job != task.synthesizer.job || task.job.cancelled) { task.job.deleteFiles(); return; }
        if (error != null) task.synthesizer.fail(task.job.utteranceId, error);
        else try { task.job.finished = true; task.synthesizer.listener.onFileReady(task.job.outFile, task.job.utteranceId); } catch (Exception ready) { task.synthesizer.fail(task.job.utteranceId, ready); } } }
