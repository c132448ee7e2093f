/*
 * Polls the job's WAV file until its size exceeds 44 bytes, stays the same across one poll
 * interval and passes WavPcmConverter.isValid, then posts OnFileStableRunnable; if the deadline
 * passes first it posts OnWaitTimeoutRunnable.
 */
package com.lanvevio.jiplus;

class WaitForFileTask implements Runnable {
    final TtsFileSynthesizer synthesizer;  final TtsFileSynthesizer.SynthesisJob job; final String utteranceId;
    WaitForFileTask(TtsFileSynthesizer synthesizer, TtsFileSynthesizer.SynthesisJob job, String utteranceId) { this.synthesizer = synthesizer; this.job = job; this.utteranceId = utteranceId; }
    @Override public void run() {
        long deadline = System.nanoTime() + synthesizer.timeoutMs * 1000000L;
        long lastSize = -1;
        while (!job.cancelled && !job.stopped && !job.finished && System.nanoTime() < deadline) {
            long size = job.wavFile.length();
            if (size > 44 && size == lastSize && WavPcmConverter.isValid(job.wavFile, job.lowQuality)) { synthesizer.executor.runInBackground(new OnFileStableRunnable(this)); return; }
            // lastSize is updated only after a full sleep, so the first reading never matches and
            // at least two readings pollMs apart are needed.
            try { Thread.sleep(synthesizer.pollMs); lastSize = size; }
            catch (InterruptedException interruption) { Thread.currentThread().interrupt(); return; }
        }
        if (!job.cancelled && !job.stopped && !job.finished) synthesizer.executor.runInBackground(new OnWaitTimeoutRunnable(this));
    }
}
