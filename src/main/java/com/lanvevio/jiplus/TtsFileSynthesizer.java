/*
 * Runs one text-to-speech file job at a time: startSynthesis cancels any previous job, creates a
 * WAV and an output temp file, and asks the listener to synthesize into the WAV. With
 * playWhenReady a WaitForFileTask polls the WAV until it settles, then stopJob queues a
 * SynthesisTask that converts it, followed by an OnSynthesisDoneRunnable that calls onFileReady.
 * The job field is the shared state; the completion callbacks compare their own job against it and
 * give up once it has been replaced or cancelled.
 */
package com.lanvevio.jiplus;

import java.io.File;
import java.io.IOException;

final class TtsFileSynthesizer {
    /**
     * With these defaults the watcher gets roughly a dozen size readings, 120 ms apart, before
     * timing out.
     */
    static final long DEFAULT_TIMEOUT_MS = 1400;
    static final long DEFAULT_POLL_MS = 120;

    private final File cacheDir;
    final TaskExecutor executor;
    final SynthesisListener listener;
    final long timeoutMs;
    final long pollMs;
    /**
     * Current job, or null when idle; cancelCurrentJob clears it, which turns callbacks for the
     * old job stale.
     */
    SynthesisJob job;

    TtsFileSynthesizer(File cacheDir, TaskExecutor executor, SynthesisListener listener) {
        this(cacheDir, executor, listener, DEFAULT_TIMEOUT_MS, DEFAULT_POLL_MS);
    }

    TtsFileSynthesizer(File cacheDir, TaskExecutor executor, SynthesisListener listener,
                       long timeoutMs, long pollMs) {
        this.cacheDir = cacheDir;
        this.executor = executor;
        this.listener = listener;
        this.timeoutMs = timeoutMs;
        this.pollMs = pollMs;
    }

    void startSynthesis(String text, String utteranceId) {
        startSynthesis(text, utteranceId, false);
    }

    void startSynthesis(String text, String utteranceId, boolean playWhenReady) {
        cancelCurrentJob();
        File wavFile = null;
        try {
            wavFile = File.createTempFile("startx-voice-", ".wav", cacheDir);
            File mp3File = File.createTempFile("startx-voice-", ".wav", cacheDir);
            SynthesisJob currentJob = new SynthesisJob(utteranceId, wavFile, mp3File);
            // Set before synthesis is requested so that a failure below cleans up both files
            // through fail and cancelCurrentJob.
            job = currentJob;
            if (!listener.synthesizeToFile(text, wavFile, utteranceId)) {
                throw new IOException("TTS synthesis rejected");
            }
            if (playWhenReady) {
                scheduleWatch(currentJob, utteranceId);
            }
        } catch (Exception ttsError) {
            // Deleted directly because, if creating the second temp file fails, no job holds the
            // WAV yet.
            if (wavFile != null) {
                wavFile.delete();
            }
            fail(utteranceId, ttsError);
        }
    }

    void setLowQuality(String utteranceId, boolean lowQuality) {
        // Ignored once stopped, so the flag cannot change after conversion has been queued.
        if (!isCurrent(utteranceId) || job.stopped) {
            return;
        }
        job.lowQuality = lowQuality;
    }

    void stopJob(String utteranceId) {
        if (!isCurrent(utteranceId) || job.stopped) {
            return;
        }
        SynthesisJob currentJob = job;
        // Marking stopped first makes repeated calls a no-op and ends the WaitForFileTask loop.
        currentJob.stopped = true;
        try {
            executor.runOnMainThread(new SynthesisTask(this, currentJob));
        } catch (Exception error) {
            fail(utteranceId, error);
        }
    }

    void cancelCurrentJob() {
        SynthesisJob stale = job;
        // Cleared first so callbacks racing with this see the job as stale; the volatile cancelled
        // flag then reaches tasks already running.
        job = null;
        if (stale == null) {
            return;
        }
        stale.cancelled = true;
        listener.onRelease();
        listener.onReset();
        stale.deleteFiles();
    }

    void finishIfCurrent(String utteranceId) {
        // Only a finished job is torn down here, which also deletes its output file, and the
        // listener is told it was cancelled.
        if (isCurrent(utteranceId) && job.finished) {
            cancelCurrentJob();
            listener.onCancelled(utteranceId);
        }
    }

    void failIfCurrent(String utteranceId, Exception error) {
        if (isCurrent(utteranceId)) {
            fail(utteranceId, error);
        }
    }

    boolean isCurrent(String utteranceId) {
        // Read once into a local so the null check and the comparison see the same job.
        SynthesisJob currentJob = job;
        return currentJob != null && currentJob.utteranceId.equals(utteranceId);
    }

    private void scheduleWatch(SynthesisJob currentJob, String utteranceId) {
        executor.runOnMainThread(new WaitForFileTask(this, currentJob, utteranceId));
    }

    final void fail(String utteranceId, Exception error) {
        // Cancels before notifying, so the listener gets onError then onCancelled with no job
        // current.
        cancelCurrentJob();
        listener.onError(utteranceId, error);
        listener.onCancelled(utteranceId);
    }

    interface TaskExecutor {
        void runOnMainThread(Runnable task);

        void runInBackground(Runnable task);
    }

    interface SynthesisListener {
        boolean synthesizeToFile(String text, File wavFile, String utteranceId) throws Exception;

        void onFileReady(File audioFile, String utteranceId) throws Exception;

        void onTimedOut(String utteranceId);

        void onError(String utteranceId, Exception error);

        void onCancelled(String utteranceId);

        void onRelease();

        void onReset();
    }

    static final class SynthesisJob {
        final String utteranceId;
        final File wavFile;
        final File outFile;
        /**
         * Volatile because the flags are written and read by tasks run through the executor.
         */
        volatile boolean cancelled;
        volatile boolean stopped;
        volatile boolean finished;
        volatile boolean lowQuality;

        SynthesisJob(String utteranceId, File wavFile, File outFile) {
            this.utteranceId = utteranceId;
            this.wavFile = wavFile;
            this.outFile = outFile;
        }

        void deleteFiles() {
            wavFile.delete();
            outFile.delete();
        }
    }
}
