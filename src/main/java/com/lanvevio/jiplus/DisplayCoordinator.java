/*
 * updateDisplays is the single entry point. It reads ids from the supplier and stops everything
 * when none are visible. Otherwise it registers a screen on/off receiver and, while the screen is
 * interactive, opens a session that asks for state and then sends display_yield or periodic
 * coordination_renew messages. Each session and reply carries the generation current at send time,
 * and release increments it, so stale replies are ignored. A send error, a registration failure or
 * an unsupported reply sets fellBack. That stops requests until the id set changes or stop runs.
 */
package com.lanvevio.jiplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Tracks which displays show the watched views. While the screen is interactive it keeps a
 * AutomationSession session that asks for those displays and renews the request every 5 s. State is
 * touched only on the main looper.
 */
final class DisplayCoordinator implements AutoCloseable {
    private static final int[] EMPTY_IDS = new int[0];
    private static final long DELAY_MS = 5000;

    private final Context context;
    private final Supplier<int[]> displayIdsSupplier;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean closed;
    private int[] appliedIds = EMPTY_IDS;
    /**
     * Ids acknowledged by the last display_yield reply; when they differ from appliedIds,
     * checkAndRenew yields again.
     */
    private int[] pendingIds = EMPTY_IDS;
    private boolean awaitingReply;
    private int generation;
    private boolean supportsCoordination;
    private boolean checkScheduled;
    /**
     * Suppresses new sessions after the peer failed or lacked coordination; cleared when the id
     * set changes or on stop.
     */
    private boolean fellBack;
    private boolean receiverRegistered;
    /**
     * Latched by the SCREEN_OFF broadcast, so isScreenInteractive returns false without asking
     * PowerManager until SCREEN_ON arrives.
     */
    private boolean screenOff;
    private AutomationSession session;

    DisplayCoordinator(Context context, Supplier<int[]> displayIdsSupplier) {
        this.context = context.getApplicationContext();
        this.displayIdsSupplier = displayIdsSupplier;
    }

    /**
     * Skips null, detached, hidden or invisible-window views and views without a valid display.
     * For example, two views on display 0 and one on display 2 give {0, 2}.
     */
    static int[] collectDisplayIds(View... views) {
        int[] result = new int[views.length];
        int count = 0;
        for (View view : views) {
            if (view == null || !view.isAttachedToWindow()
                    || !view.isShown()
                    || view.getWindowVisibility() != View.VISIBLE) continue;
            Display display = view.getDisplay();
            if (display == null || !display.isValid()) continue;
            result[count] = display.getDisplayId();
            count++;
        }
        return normalizeIds(Arrays.copyOf(result, count));
    }

    /**
     * Both callbacks post through scheduleUpdate, which removes a queued update first, so bursts
     * of attach events collapse into one run.
     */
    void watchView(View view) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View ignored) {
                scheduleUpdate();
            }

            @Override
            public void onViewDetachedFromWindow(View ignored) {
                scheduleUpdate();
            }
        });
    }

    void updateDisplays() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            scheduleUpdate();
            return;
        }
        if (closed) return;
        int[] requested;
        try {
            requested = normalizeIds(displayIdsSupplier.get());
        } catch (RuntimeException exception) {
            requested = EMPTY_IDS;
        }
        if (requested.length == 0) {
            stop();
            return;
        }
        // A new id set gives coordination another try and drops the scheduled renew check.
        if (!Arrays.equals(requested, appliedIds)) {
            appliedIds = requested;
            fellBack = false;
            cancelRecheck();
        }
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            try {
                // Without the receiver, screen state can't be tracked, so coordination is
                // abandoned.
                context.registerReceiver(screenReceiver, filter);
                receiverRegistered = true;
            } catch (RuntimeException exception) {
                fallBack();
                return;
            }
        }
        // With the screen off, only the session is dropped; appliedIds and the receiver stay, so
        // SCREEN_ON can rebuild it.
        if (!isScreenInteractive()) {
            release();
            return;
        }
        if (fellBack) return;
        if (session == null) {
            // The pre-incremented generation ties the validity check and both callbacks to this
            // session alone.
            final int sessionGeneration = ++generation;
            session = new AutomationSession(context,
                    () -> isCurrentSession(sessionGeneration),
                    bundle -> onSessionUnsupported(sessionGeneration, bundle));
            session.send("state", null, (bundle, error) ->
                    onStateReply(sessionGeneration, bundle, error));
        } else {
            checkAndRenew();
        }
    }

    void stop() {
        handler.removeCallbacks(updateTask);
        release();
        appliedIds = EMPTY_IDS;
        fellBack = false;
        screenOff = false;
        if (receiverRegistered) {
            try { context.unregisterReceiver(screenReceiver); } catch (RuntimeException ignored) {}
            receiverRegistered = false;
        }
    }

    @Override
    public void close() {
        // Calls from other threads are posted. closed is set before stop, so queued updates and
        // late replies return early.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::close);
            return;
        }
        closed = true;
        stop();
    }

    private boolean isCurrentSession(int sessionGeneration) {
        return !closed && generation == sessionGeneration && appliedIds.length != 0 && isScreenInteractive();
    }

    private void onSessionUnsupported(int sessionGeneration, Bundle bundle) {
        // Falls back only for the current session and only when the bundle has no version key.
        if (generation == sessionGeneration && !bundle.containsKey("version")) fallBack();
    }

    private void onStateReply(int sessionGeneration, Bundle bundle, String error) {
        if (closed || generation != sessionGeneration) return;
        // An error, a missing bundle or a coordination_version below 1 all mean falling back.
        if (error != null || bundle == null
                || bundle.getInt("coordination_version") < 1) {
            fallBack();
            return;
        }
        supportsCoordination = true;
        checkAndRenew();
    }

    private void onCoordinationReply(int sessionGeneration, boolean renew,
                                     int[] requestedIds, Bundle ignored, String error) {
        if (generation != sessionGeneration || closed) return;
        awaitingReply = false;
        if (error != null) {
            fallBack();
            return;
        }
        // Only a yield reply records its ids as acknowledged. checkAndRenew then yields again for
        // newer ids or schedules the next recheck.
        if (!renew) pendingIds = requestedIds;
        checkAndRenew();
    }

    // Sorted, de-duplicated, non-negative display ids.
    private static int[] normalizeIds(int[] ids) {
        if (ids == null || ids.length == 0) return EMPTY_IDS;
        int[] normalized = ids.clone();
        Arrays.sort(normalized);
        int count = 0;
        for (int id : normalized) {
            // Example: {3, -1, 0, 3} sorts to {-1, 0, 3, 3}; -1 and the repeated 3 are skipped,
            // leaving {0, 3}.
            if (id < 0 || count != 0 && normalized[count - 1] == id) continue;
            normalized[count++] = id;
        }
        return Arrays.copyOf(normalized, count);
    }

    private void scheduleUpdate() {
        if (closed) return;
        handler.removeCallbacks(updateTask);
        handler.post(updateTask);
    }

    private void sendRequest(boolean renew) {
        final int sessionGeneration = generation;
        // The clone fixes the ids this reply acknowledges, even if appliedIds changes before the
        // reply arrives.
        final int[] requestedIds = appliedIds.clone();
        Bundle data = new Bundle();
        if (!renew) data.putIntArray("display_ids", requestedIds);
        awaitingReply = true;
        session.send(renew ? "coordination_renew" : "display_yield", data,
                (bundle, error) -> onCoordinationReply(sessionGeneration, renew, requestedIds, bundle, error));
    }

    private void checkAndRenew() {
        if (session == null || !supportsCoordination || awaitingReply || fellBack) return;
        if (!Arrays.equals(appliedIds, pendingIds)) {
            sendRequest(false);
        } else if (!checkScheduled) {
            checkScheduled = true;
            handler.postDelayed(recheckTask, DELAY_MS);
        }
    }

    /**
     * updateDisplays schedules another recheck through checkAndRenew. When ids are unchanged, that
     * recheck is cancelled and a renew is sent instead. The renew reply schedules the next
     * recheck, so a steady state renews about every DELAY_MS.
     */
    private void recheck() {
        checkScheduled = false;
        updateDisplays();
        if (session != null && supportsCoordination && !awaitingReply
                && Arrays.equals(appliedIds, pendingIds)) {
            cancelRecheck();
            sendRequest(true);
        }
    }

    /**
     * Bumping generation first makes callbacks of the closed session stale. Clearing pendingIds
     * forces the next session to yield again.
     */
    private void release() {
        generation++;
        cancelRecheck();
        AutomationSession previous = session;
        session = null;
        awaitingReply = false;
        supportsCoordination = false;
        pendingIds = EMPTY_IDS;
        if (previous != null) previous.close();
    }

    private void fallBack() {
        fellBack = true;
        release();
    }

    private void cancelRecheck() {
        handler.removeCallbacks(recheckTask);
        checkScheduled = false;
    }

    private boolean isScreenInteractive() {
        if (screenOff) return false;
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return manager == null || manager.isInteractive();
    }

    private final Runnable updateTask = this::updateDisplays;
    private final Runnable recheckTask = this::recheck;
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ignored, Intent intent) {
            // Screen off releases at once; screen on reruns updateDisplays to rebuild the session.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOff = true;
                release();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOff = false;
                updateDisplays();
            }
        }
    };
}
