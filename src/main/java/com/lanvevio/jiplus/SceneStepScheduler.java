/*
 * Plays a sound when a feature result moves to a new option, after rereading the feature to
 * confirm that option. A generation number acts as a token: createCallback and invalidate each
 * bump it, and every delayed step on the main-thread handler checks its captured token, so a later
 * call retires all earlier chains. A chain runs onResult, an 800 ms wait, a bridge read, playback,
 * then a 250 ms loop that updates volume while the sound plays.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

final class SceneStepScheduler {
    private final Context context;
    private final CarFeatureController bridge;
    private final SoundEffectPlayer executor;
    private final DriveSoundChecker settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicLong generation = new AtomicLong();
    /**
     * Preference key of the option whose sound is pending or playing; empty means none.
     */
    private volatile String lastValue = "";
    private volatile long activeToken;
    /**
     * Nothing here resets stopped, so after stop() canRun fails for every chain, including ones
     * created later.
     */
    private volatile boolean stopped;

    SceneStepScheduler(Context context, CarFeatureController bridge) {
        this.context = context;
        this.bridge = bridge;
        executor = new SoundEffectPlayer(context);
        settings = new DriveSoundChecker(context);
    }

    void stop() {
        stopped = true;
        invalidate();
    }

    /**
     * True only when sound is audible, the entry is a drive mode, a key is pending under the
     * current generation, and currentValue maps to an option whose preference key equals that key.
     */
    boolean matchesLastValue(FunctionCatalog.Binding entry, String currentValue) {
        if (!settings.isAudible() || !DriveSoundChecker.isDriveMode(entry)
                || currentValue == null || lastValue.isEmpty()) {
            return false;
        }
        if (activeToken != generation.get()) return false;
        KeyValueList options = DriveSoundChecker.modeOptions(entry);
        int index = options.indexOfValue(currentValue);
        return index >= 0 && lastValue.equals(
                new DriveSoundChecker(context).preferenceKey(entry, options.keys[index]));
    }

    /**
     * Bumping the generation retires every queued step at once; the handler purge and player stop
     * are posted so they run on the main thread.
     */
    void invalidate() {
        generation.incrementAndGet();
        lastValue = "";
        mainHandler.post(this::cancelPending);
    }

    EvccClient.RuleResultListener createCallback(FunctionCatalog.Binding entry,
                                            EvccClient.VolumeRequestSource source,
                                            EvccClient.KnobListener delegate) {
        // Each new callback starts a fresh generation and, through the posted finishIfCurrent,
        // stops what the previous one was playing unless another callback arrives first.
        final long token = generation.incrementAndGet();
        lastValue = "";
        final String carId = CarModels.getCurrent().id;
        mainHandler.post(() -> finishIfCurrent(token));
        return new EvccClient.RuleResultListener() {
            @Override public void onReport(String path, String value) { if (delegate != null) delegate.onReport(path, value); }

            @Override public void onResult(String path, String value) {
                if (delegate != null) delegate.onResult(path, value);
                KeyValueList options = DriveSoundChecker.modeOptions(entry);
                // The first argument is looked up as the previous option and the second as the new
                // one; unknown, unchanged, stale or muted results play nothing.
                int current = options.indexOfValue(path);
                int next = options.indexOfValue(value);
                if (current < 0 || next < 0 || current == next
                        || token != generation.get() || !settings.isAudible()) return;
                DriveSoundChecker resolver = new DriveSoundChecker(context);
                resolver.migrateLegacyDefaults(new FunctionCatalog(context).allBindings());
                DriveSoundChecker.SoundItem sound = resolver.resolveSound(
                        entry, options.keys[next], options.values[next]);
                if (resolver.getAudioFile(sound) == null) return;
                // The key is recorded before the 800 ms wait, so matchesLastValue can already
                // match this option during the wait.
                lastValue = resolver.preferenceKey(entry, options.keys[next]);
                activeToken = token;
                mainHandler.postDelayed(() -> requestInfo(token, carId, entry, source, options, next), 800);
            }

            private void requestInfo(long token, String carId, FunctionCatalog.Binding entry,
                                     EvccClient.VolumeRequestSource source, KeyValueList options, int expectedIndex) {
                if (!canRun(token, carId, entry, source)) { clearIfCurrent(token); return; }
                // The read result is reposted to the main handler so processResult runs on the
                // main thread.
                bridge.readFeatureValue(entry, true, (value, error) -> mainHandler.post(() ->
                        processResult(token, carId, entry, source, error, value, options, expectedIndex)));
            }

            private void processResult(long token, String carId, FunctionCatalog.Binding entry,
                                       EvccClient.VolumeRequestSource source, String error, String mode,
                                       KeyValueList options, int expectedIndex) {
                if (!canRun(token, carId, entry, source) || (error != null && !error.isEmpty())) {
                    clearIfCurrent(token);
                    return;
                }
                try {
                    // Playback happens only if the reported mode is still the expected option; any
                    // other value clears the pending key.
                    if (options.indexOfValue(mode) != expectedIndex) {
                        clearIfCurrent(token);
                        return;
                    }
                    DriveSoundChecker resolver = new DriveSoundChecker(context);
                    DriveSoundChecker.SoundItem sound =
                            resolver.resolveSound(entry, options.keys[expectedIndex],
                                    options.values[expectedIndex]);
                    if (sound == null || resolver.getAudioFile(sound) == null) {
                        clearIfCurrent(token);
                        return;
                    }
                    // The player's completion callback clears the pending key, and the 250 ms loop
                    // starts alongside the sound.
                    executor.playForDriving(resolver.getAudioFile(sound), settings.getVolume(), null,
                            ignored -> clearIfCurrent(token));
                    scheduleNextStep(token, carId, entry, source);
                } catch (Exception ignored) { clearIfCurrent(token); }
            }
        };
    }

    private void scheduleNextStep(long token, String carId, FunctionCatalog.Binding entry,
                                  EvccClient.VolumeRequestSource source) {
        mainHandler.postDelayed(() -> runStep(token, carId, entry, source), 250);
    }

    private void runStep(long token, String carId, FunctionCatalog.Binding entry,
                         EvccClient.VolumeRequestSource source) {
        if (token != generation.get()) return;
        // If conditions lapse or isAudioInUse reports true, the chain clears its key and stops the
        // player; once playback ends, no further step is scheduled.
        if (!canRun(token, carId, entry, source) || executor.isAudioInUse()) {
            clearIfCurrent(token); executor.stop(); return;
        }
        if (executor.isPlaying()) {
            executor.setVolume(settings.getVolume());
            scheduleNextStep(token, carId, entry, source);
        }
    }

    private boolean canRun(long token, String carId, FunctionCatalog.Binding entry,
                           EvccClient.VolumeRequestSource source) {
        return !stopped && token == generation.get() && settings.isAudible()
                && carId.equals(CarModels.getCurrent().id)
                && LicenseManager.isLicensed(context)
                && FunctionFilter.isSelectedForCar(entry)
                && CloudCatalog.isUsable(context, entry)
                && source.isValid();
    }

    private void cancelPending() {
        // Passing null removes every callback and message posted through this private handler,
        // covering pending steps of every generation.
        mainHandler.removeCallbacksAndMessages(null);
        executor.stop();
    }

    private void clearIfCurrent(long token) {
        // A stale chain must not wipe a key recorded by a newer one.
        if (token == generation.get()) lastValue = "";
    }

    private void finishIfCurrent(long token) {
        if (token == generation.get()) executor.stop();
    }
}
