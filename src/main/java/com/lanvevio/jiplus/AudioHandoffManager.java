/*
 * Coordinates a temporary audio handoff with another app over an AutomationSession. It asks for
 * the peer's state, acquires its audio output, and keeps that claim alive with renewals until the
 * output is released again. All state changes run on the main-looper handler: public entry points
 * post their work there, and stop() reposts itself when called from another thread. After a
 * release that stopped playback and may be resumed, the instance becomes the static activeInstance
 * and shows a notification and optionally an overlay with a countdown. From there it either sends
 * a resume with the peer's token or tears down on screen-off, timeout or a newer handoff.
 */
package com.lanvevio.jiplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.UUID;
import java.util.function.BooleanSupplier;

final class AudioHandoffManager {
    /**
     * RESUME_WINDOW_MS is both the renewal period and the auto-resume countdown; RESUME_TIMEOUT_MS
     * is how stale the last renewal may be before isResumeWindowOpen reports false;
     * CLEANUP_DELAY_MS bounds how long the resume prompt can stay up.
     */
    private static final long RESUME_WINDOW_MS = 5000L;
    private static final long RESUME_TIMEOUT_MS = 12000L;
    private static final long CLEANUP_DELAY_MS = 60000L;

    /**
     * At most one manager owns the resume prompt at a time; beginHandoff takes the slot after
     * stopping the previous owner, and resumeIfToken reaches the owner without holding a
     * reference.
     */
    private static AudioHandoffManager activeInstance;
    private final Context context;
    private final BooleanSupplier primarySupplier;
    private final BooleanSupplier secondarySupplier;
    private final String currentPackage;
    private final HandoffListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AutomationSession session;
    /**
     * finished is terminal, handoffEnded marks that a release has begun, and audioReleased means
     * the peer has handed over its output, so renewals are due; nearly every callback checks the
     * first two and ignores late replies.
     */
    private boolean finished;
    private boolean audioReleased;
    private boolean wasPlaying;
    private boolean fallback;
    private boolean supportsResume;
    private boolean resuming;
    /**
     * awaitingResume and lastRenewTime are volatile, so isResumeWindowOpen and getLastRenewTime
     * see current values on any thread.
     */
    private volatile boolean awaitingResume;
    private boolean receiverRegistered;
    /**
     * resumeToken comes from the peer's release reply and is sent back on resume; handoffToken is
     * a fresh UUID per handoff that resumeIfToken matches against.
     */
    private String resumeToken = "";
    private String handoffToken = "";
    private boolean notificationShown;
    private long deadline;
    private boolean handoffEnded;
    private volatile boolean stopping;
    private boolean renewPending;
    private volatile long lastRenewTime;
    private ReleaseCallback callback;
    private View overlayView;
    private WindowManager windowManager;

    AudioHandoffManager(Context context, BooleanSupplier activeSupplier, HandoffListener listener) {
        // One supplier then serves both the start and renewal checks and the resume check in
        // isResumeAllowed.
        this(context, activeSupplier, activeSupplier, listener);
    }

    AudioHandoffManager(Context context, BooleanSupplier primarySupplier, BooleanSupplier secondarySupplier, HandoffListener listener) {
        this.context = context.getApplicationContext();
        this.primarySupplier = primarySupplier;
        this.secondarySupplier = secondarySupplier;
        this.listener = listener;
        // The profile id is captured once here; isResumeAllowed refuses to resume if it has
        // changed since.
        this.currentPackage = new DeviceRepository(this.context).getVehicleProfileId();
    }

    void initialize() {
        // Posted so session setup runs on the main looper, the same thread as the handler timers
        // and the checks in every callback.
        handler.post(() -> startSession());
    }

    private void startSession() {
        if (finished || handoffEnded || !BoolUtils.evaluate(primarySupplier)) {
            return;
        }
        // An earlier manager still holding the resume prompt is stopped before a new session
        // starts.
        stopActive();
        try {
            // If the target package is not installed, the fallback is reported at once and no
            // session is created.
            context.getPackageManager().getApplicationInfo(SignatureVerifier.getTargetPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            fallback = true;
            listener.onFallback();
            return;
        }
        // The session checks isStillValid and routes every state bundle to handleStateBundle; the
        // "state" reply is handled by onAudioAcquired.
        session = new AutomationSession(context, () -> isStillValid(),
                state -> {
                    handleStateBundle(state);
                });
        session.send("state", null, (data, error) -> onAudioAcquired(data, error));
    }

    private void handleStateBundle(Bundle state) {
        // A bundle without "version" counts as a lost connection: after a release it just stops,
        // before one it reports an error.
        if (!state.containsKey("version") && handoffEnded) {
            stop();
            return;
        }
        if (!state.containsKey("version") && !finished && !handoffEnded) {
            reportError("吉听连接已断开，喊话已停止");
        }
        // While the output is held, a switch to bluetooth or the peer no longer marking the
        // handoff active is treated as an error.
        if (audioReleased && !handoffEnded && state.containsKey("version")) {
            boolean bluetooth = state.getBoolean("bluetooth");
            boolean handoff = state.getBoolean("audio_handoff_active");
            if (bluetooth || !handoff) {
                reportError("吉听播放状态已变化，喊话已停止");
            }
        }
        // During the resume prompt, the peer playing or requesting playback on its own ends the
        // prompt, as does a protocol-2 peer withdrawing resume availability.
        if (handoffEnded && !resuming && activeInstance == this) {
            if (state.getBoolean("playing") || state.getBoolean("requested")) {
                stop();
            }
        }
        if (handoffEnded && !resuming && activeInstance == this && supportsResume
                && state.containsKey("audio_resume_available")
                && !state.getBoolean("audio_resume_available")) {
            stop();
        }
    }

    private void onAudioAcquired(Bundle data, String error) {
        if (finished || handoffEnded) {
            return;
        }
        if (!BoolUtils.evaluate(primarySupplier)) {
            stop();
            return;
        }
        // This handles the reply to "state". A coordination_version of 1 proceeds with
        // supportsResume false, so onAudioReleased will not demand "resume_available"; 2 or more
        // enables those checks.
        boolean coordinated = data != null && data.getInt("coordination_version") >= 1;
        if (error != null || data == null || !coordinated) {
            reportError(error == null ? "请同时更新吉+与吉听，再使用喊话联动" : error);
            return;
        }
        supportsResume = data.getInt("coordination_version") >= 2;
        // The time is taken before sending, so the first renewal delay counts from the request,
        // not from the reply.
        long requestedAt = SystemClock.elapsedRealtime();
        session.send("audio_acquire", null, (releaseData, releaseError) -> {
            onOutputReleased(requestedAt, releaseData, releaseError);
        });
    }

    private void onOutputReleased(long requestedAt, Bundle data, String error) {
        if (finished || handoffEnded) {
            return;
        }
        if (error != null || data == null || !data.getBoolean("output_released")) {
            reportError(error == null ? "吉听尚未释放音频，喊话未启动" : error);
            return;
        }
        lastRenewTime = requestedAt;
        audioReleased = true;
        awaitingResume = true;
        wasPlaying = data.getBoolean("was_playing");
        resumeToken = data.getString("resume_token", "");
        // If the supplier turned false while waiting, the just-obtained output is given back with
        // release(false), which ends without a resume prompt.
        if (!BoolUtils.evaluate(primarySupplier)) {
            release(false);
            return;
        }
        fallback = true;
        // Example: a reply 300 ms after the request gives a first renewal in 4700 ms.
        handler.postDelayed(renewRunnable, renewDelay());
        listener.onFallback();
    }

    void requestStop() {
        if (stopping) return;
        // Set only once; after this, renewRunnable skips the primarySupplier check, so renewals
        // keep going until release instead of raising an error.
        stopping = true;
        handler.post(() -> scheduleRenew());
    }

    // Runs the renewal right away so the stop request is sent to the other side.
    private void scheduleRenew() {
        if (audioReleased && !handoffEnded && !finished) {
            // Dropping the scheduled renewal keeps it from running twice; if a renewal request is
            // already in flight, renewRunnable returns early.
            handler.removeCallbacks(renewRunnable);
            handler.post(renewRunnable);
        }
    }

    void stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> stop());
            return;
        }
        // Teardown is idempotent.
        if (finished) return;
        finished = true;
        // Clears every pending renewal, countdown tick and the cleanup timer.
        handler.removeCallbacksAndMessages(null);
        // A ReleaseCallback still waiting gets the cancellation text; one already notified was
        // cleared by notifyCallback.
        notifyCallback("联动已取消，请重试");
        // Clears the static slot only if this manager owns it, so stopping an old manager never
        // detaches a newer one.
        if (activeInstance == this) {
            activeInstance = null;
        }
        hideOverlay();
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(screenOffReceiver);
            } catch (Exception ignored) {
            }
            receiverRegistered = false;
        }
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * stopPlayback decides whether a resume prompt may follow the release.
     */
    void release(boolean stopPlayback) {
        releaseWithCallback(stopPlayback, null);
    }

    void releaseWithCallback(boolean stopPlayback, ReleaseCallback callback) {
        handler.post(() -> releaseHandoff(callback, stopPlayback));
    }

    boolean isResumeWindowOpen() {
        // Example: last renewal at 10000 ms and now 21000 ms gives 11000 < 12000, so the window is
        // open; at 22000 ms it is closed. The window is always open when no output is held.
        return !awaitingResume || SystemClock.elapsedRealtime() - lastRenewTime < RESUME_TIMEOUT_MS;
    }

    long getLastRenewTime() {
        return lastRenewTime;
    }

    private void releaseHandoff(ReleaseCallback callback, boolean stopPlayback) {
        // A second release, or one after stop, fails its callback immediately.
        if (finished || handoffEnded) {
            if (callback != null) callback.onFailure("联动已结束，请重试");
            return;
        }
        this.callback = callback;
        // handoffEnded is set before the release is sent, so renewals, state-bundle errors and any
        // late acquire reply are ignored from here on.
        handoffEnded = true;
        handler.removeCallbacks(renewRunnable);
        // If the output was never obtained, there is nothing to give back: the callback gets null
        // and the manager stops.
        if (!audioReleased || session == null) {
            notifyCallback(null);
            stop();
            return;
        }
        session.send("audio_release", null, (data, error) -> {
            onAudioReleased(stopPlayback, data, error);
        });
    }

    private void onAudioReleased(boolean stopPlayback, Bundle data, String error) {
        if (finished) return;
        audioReleased = false;
        awaitingResume = false;
        // The callback hears the release result before the prompt decision; error is null on
        // success.
        notifyCallback(error);
        // A prompt needs all of these: no error, playback stop requested, the peer was playing at
        // acquisition, a resume token, isResumeAllowed, and, for protocol 2+, "resume_available"
        // in the reply; otherwise the manager stops.
        if (error != null || !stopPlayback || !wasPlaying || resumeToken.isEmpty() || !isResumeAllowed()
                || (supportsResume && (data == null || !data.getBoolean("resume_available")))) {
            stop();
            return;
        }
        beginHandoff();
    }

    private void beginHandoff() {
        // The previous owner's notification and overlay go away before this one reuses id 2027 and
        // the static slot.
        stopActive();
        activeInstance = this;
        notificationShown = true;
        handoffToken = UUID.randomUUID().toString();
        Intent resumeIntent = new Intent(context, KnobService.class)
                .setAction("com.lanvevio.jiplus.RESUME_JILISTEN")
                .putExtra("handoff", handoffToken);
        // Request code 2027 plus FLAG_UPDATE_CURRENT makes the newest handoffToken replace the
        // extras of an older pending intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 2027, resumeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                notificationManager.createNotificationChannel(NotificationChannels.createChannel(
                        "jiplus_audio", "音频与实时喊话", NotificationManager.IMPORTANCE_LOW));
            }
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                builder = NotificationChannels.newBuilder(context, "jiplus_audio");
            } else {
                builder = new Notification.Builder(context);
            }
            Notification notification = builder
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("喊话已停止")
                    .setContentText("吉听保持暂停，点此继续播放")
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .addAction(android.R.drawable.ic_media_play, "继续吉听", pendingIntent)
                    .build();
            notificationManager.notify(2027, notification);
        }
        // The overlay needs the draw-over-apps permission; if adding it throws, overlayView stays
        // null, only the notification remains, and no countdown starts.
        if (Settings.canDrawOverlays(context)) {
            try {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                ContinueDialogView dialog = new ContinueDialogView(context,
                        () -> resume(),
                        () -> stop());
                windowManager.addView(dialog, dialog.buildLayoutParams(windowManager));
                overlayView = dialog;
            } catch (Exception ignored) {
            }
        }
        try {
            context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            receiverRegistered = true;
        } catch (Exception ignored) {
        }
        // Auto-resume runs only with an overlay shown, the screen-off receiver registered, a
        // protocol-2 peer and the auto-resume setting on.
        if (overlayView != null && receiverRegistered && supportsResume
                && new DeviceRepository(context).isJilistenAutoResume()) {
            overlayView.post(() -> startCountdown());
        }
        // The prompt is removed after 60 s even if nobody answers it.
        handler.postDelayed(() -> stop(), CLEANUP_DELAY_MS);
    }

    static void resumeIfToken(String token) {
        AudioHandoffManager manager = activeInstance;
        // Example: tapping a notification from an earlier handoff carries that handoff's UUID,
        // which no longer matches, so nothing happens.
        if (manager != null && manager.handoffToken.equals(token)) {
            manager.resume();
        }
    }

    static void stopActive() {
        AudioHandoffManager manager = activeInstance;
        if (manager != null) manager.stop();
    }

    private void startCountdown() {
        if (finished || resuming || overlayView == null) return;
        // Example: started at 100000 ms, the deadline is 105000 ms.
        deadline = SystemClock.elapsedRealtime() + RESUME_WINDOW_MS;
        countdownRunnable.run();
    }

    private void resume() {
        if (finished || activeInstance != this || resuming) return;
        // Set first, so repeated taps or a countdown tick cannot send a second resume.
        resuming = true;
        hideOverlay();
        // Conditions are re-checked at the moment of resume, since the prompt may have been open
        // for a while.
        if (!isResumeAllowed()) {
            stop();
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("resume_token", resumeToken);
        // Any reply ends the manager; an error text is shown as a toast.
        session.send("audio_resume", extras, (data, error) -> {
            onResumeDone(data, error);
        });
    }

    private void onResumeDone(Bundle data, String error) {
        if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }
        stop();
    }

    private boolean isResumeAllowed() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is treated as interactive.
        return BoolUtils.evaluate(secondarySupplier)
                && currentPackage.equals(new DeviceRepository(context).getVehicleProfileId())
                && (powerManager == null || powerManager.isInteractive());
    }

    private void hideOverlay() {
        if (overlayView != null) {
            try {
                windowManager.removeViewImmediate(overlayView);
            } catch (Exception ignored) {
            }
            overlayView = null;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled only if this manager posted it, because id 2027 is shared
        // between handoffs.
        if (notificationShown && notificationManager != null) {
            notificationManager.cancel(2027);
        }
        notificationShown = false;
    }

    private void reportError(String error) {
        // Errors are silent once a release has begun or after stop; reporting does not stop
        // anything itself.
        if (finished || handoffEnded) return;
        listener.onError(error);
    }

    private void notifyCallback(String error) {
        // The callback is taken and cleared before it is called, so it fires at most once.
        ReleaseCallback current = callback;
        callback = null;
        if (current != null) current.onFailure(error);
    }

    private boolean isStillValid() {
        // Once resuming, the session stays valid only while isResumeAllowed still holds.
        return !finished && (!resuming || isResumeAllowed());
    }

    private final Runnable renewRunnable = new Runnable() {
        @Override
        public void run() {
            // renewPending keeps renewal requests from overlapping.
            if (finished || handoffEnded || !audioReleased || renewPending) return;
            if (!stopping && !BoolUtils.evaluate(primarySupplier)) {
                reportError("喊话状态已变化，已停止");
                return;
            }
            long requestedAt = SystemClock.elapsedRealtime();
            renewPending = true;
            session.send("coordination_renew", null, (data, error) -> onRenewResult(requestedAt, data, error));
        }

        private void onRenewResult(long requestedAt, Bundle data, String error) {
            renewPending = false;
            if (finished || handoffEnded) return;
            // After an error no further renewal is scheduled.
            if (error != null) {
                reportError("吉听连接未保持，喊话已停止");
                return;
            }
            lastRenewTime = requestedAt;
            // Example: a request at 20000 ms answered at 20400 ms gives the next renewal in 4600
            // ms.
            handler.postDelayed(this, renewDelay());
        }
    };

    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (finished || resuming || activeInstance != AudioHandoffManager.this) return;
            if (!isResumeAllowed() || !new DeviceRepository(context).isJilistenAutoResume()) {
                stop();
                return;
            }
            long remaining = deadline - SystemClock.elapsedRealtime();
            // Running more than 2 s past the deadline gives up instead of resuming late.
            if (remaining < -2000L) {
                stop();
                return;
            }
            if (remaining <= 0L) {
                resume();
                return;
            }
            if (overlayView instanceof ContinueDialogView && overlayView.isAttachedToWindow()) {
                ((ContinueDialogView) overlayView).showCountdown((int) ((remaining + 999L) / 1000L));
                handler.postDelayed(this, Math.min(1000L, remaining));
                return;
            }
            // If the overlay is gone or detached, the countdown cannot be shown, so the prompt
            // ends.
            stop();
        }
    };

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Any screen-off ends the prompt.
            stop();
        }
    };

    // Time left until the next renewal, measured from the last confirmed one.
    private long renewDelay() {
        // Clamped at zero: with the last renewal at 10000 ms and now at 16000 ms, the delay is 0
        // and the renewal runs at once.
        return Math.max(0L, RESUME_WINDOW_MS - (SystemClock.elapsedRealtime() - lastRenewTime));
    }

    /**
     * onFailure gets null when the release succeeded, otherwise the peer's error or a cancellation
     * text.
     */
    interface ReleaseCallback {
        void onFailure(String message);
    }

    /**
     * onFallback fires when the target package is missing or once the output has been released;
     * onError covers failures before a release begins.
     */
    interface HandoffListener {
        void onFallback();

        void onError(String message);
    }
}
