/*
 * Converts a stopped job's WAV file into its output file using the job's low-quality flag, always
 * deleting the WAV afterwards, then posts OnSynthesisDoneRunnable with any failure through
 * runInBackground; a job cancelled before starting returns without that callback.
 */
package com.lanvevio.jiplus;

class SynthesisTask implements Runnable {
    final TtsFileSynthesizer synthesizer; final TtsFileSynthesizer.SynthesisJob job;
    SynthesisTask(TtsFileSynthesizer synthesizer, TtsFileSynthesizer.SynthesisJob job) { this.synthesizer = synthesizer; this.job = job; }
    @Override public void run() { Exception failure = null; try { if (job.cancelled) return; WavPcmConverter.convertPadded(job.wavFile, job.outFile, job.lowQuality); }
        catch (Exception error) { failure = error; }
        finally { job.wavFile.delete(); if (job.cancelled) job.deleteFiles(); }
        synthesizer.executor.runInBackground(new OnSynthesisDoneRunnable(this, failure)); }
}
