/*
 * Watches an external assistant-status content provider and turns changes between status snapshots
 * into voice-scene callbacks on the settings object. start registers a ContentObserver whose
 * notifications call requestRefresh; each refresh queries the provider on a single daemon worker
 * thread and posts the Bundle back to the handler, where results from before a stop are dropped by
 * comparing a generation counter. applyStatus blanks out sources that are not fresh, compares the
 * previous snapshot with the new one through EvaZoneManager, and schedules pollTask to clear the
 * status if an active state gets no update for 10 s. stop is terminal: stopped is never reset, so
 * a stopped monitor cannot start again.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.lanvevio.jiplus.scene.AssistantEvaWakeMapping;
import com.lanvevio.jiplus.scene.AssistantSnapshot;
import com.lanvevio.jiplus.scene.EvaZoneManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class AssistantStatusMonitor {
    private static final Uri STATUS_URI = Uri.parse("content://com.thirdparty.carai.status/assistant");
    /**
     * Core size 0 and max 1 with an unbounded queue give at most one worker thread, which exits
     * after 5 s idle; because the field is static, queries from every monitor instance run one at
     * a time on it.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), AssistantStatusMonitor::newStatusThread);

    private final Context context;
    private final Handler handler;
    private final EvaManager settings;
    /**
     * Posted after an active status; if no newer status cancels it within 10 s, it clears the
     * status and ends the voice scene.
     */
    private final Runnable pollTask;

    private ContentObserver observer;
    private boolean stopped;
    /**
     * refreshPending lets only one query be in flight at a time; generation is incremented by stop
     * so a query started earlier is ignored when it returns.
     */
    private boolean refreshPending;
    private int generation;
    private AssistantSnapshot status = AssistantSnapshot.Companion.empty();
    /**
     * False means there is no previous snapshot to compare with, so the first fresh status only
     * sets the baseline and fires no scene.
     */
    private boolean hasStatus;

    AssistantStatusMonitor(Context context, Handler handler, EvaManager settings) {
        pollTask = () -> clearStatus();
        this.context = context;
        this.handler = handler;
        this.settings = settings;
    }

    void start() {
        // Skips registration if stopped, already registered, not connected, or the "voice" option
        // is off (it defaults to true).
        if (stopped || observer != null || !settings.isConnected() || !settings.currentSettings().getOption("voice", true))
            return;
        try {
            // No provider resolves for the authority, so there is nothing to observe.
            if (context.getPackageManager().resolveContentProvider(STATUS_URI.getAuthority(), 0) == null)
                return;
            observer = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    requestRefresh();
                }
            };
            // notifyForDescendants is true so changes on child URIs also trigger a refresh; the
            // following requestRefresh loads the current state without waiting for a change.
            context.getContentResolver().registerContentObserver(STATUS_URI, true, observer);
            requestRefresh();
        } catch (Exception error) {
            // Any failure while registering leaves the monitor permanently stopped.
            stop();
        }
    }

    void stop() {
        if (stopped) return;
        stopped = true;
        generation++;
        handler.removeCallbacks(pollTask);
        if (observer != null) {
            try {
                context.getContentResolver().unregisterContentObserver(observer);
            } catch (Exception ignored) {
            }
        }
        observer = null;
        // Unlike clearStatus, stop does not call settings.onVoiceEnded; it only resets the
        // snapshot and the zone manager.
        status = AssistantSnapshot.Companion.empty();
        EvaZoneManager.INSTANCE.reset();
    }

    private void requestRefresh() {
        // Change notifications that arrive while a query is in flight are dropped, not queued;
        // refreshPending is cleared only in onStatusLoaded.
        if (stopped || refreshPending || !settings.isConnected()) return;
        refreshPending = true;
        final int queryGeneration = generation;
        EXECUTOR.execute(() -> loadAndDispatch(queryGeneration));
    }

    private void loadAndDispatch(final int queryGeneration) {
        // Runs on the worker thread; the result is handed back to the handler so the monitor's
        // state is updated on the handler's thread.
        final Bundle bundle = queryStatus();
        handler.post(() -> onStatusLoaded(queryGeneration, bundle));
    }

    private void onStatusLoaded(int queryGeneration, Bundle bundle) {
        // A result belonging to an older generation, or arriving after stop, is discarded.
        if (stopped || queryGeneration != generation) return;
        refreshPending = false;
        if (!settings.isConnected()) return;
        applyStatus(bundle);
    }

    /**
     * Reads the first cursor row into a Bundle: string columns up to 8192 chars, integer flags as
     * booleans (non-zero is true) and the two timestamps as longs; absent columns are skipped. If
     * the query throws, returns null or has no rows, it falls back to the provider's "getStatus"
     * call, and returns null if that also throws.
     */
    private Bundle queryStatus() {
        try (Cursor cursor = context.getContentResolver().query(STATUS_URI, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Bundle result = new Bundle();
                for (String key : new String[] {"oem_state", "oem_label", "oem_message", "oem_query",
                        "carai_state", "carai_label", "carai_message", "carai_query", "json"}) {
                    int column = cursor.getColumnIndex(key);
                    if (column >= 0) {
                        String value = cursor.getString(column);
                        // Null or oversized strings are left out rather than truncated.
                        if (value != null && value.length() <= 8192) result.putString(key, value);
                    }
                }
                for (String key : new String[] {"oem_fresh", "carai_fresh", "bridge_running", "engine_bound",
                        "gui_running", "gui_ready"}) {
                    int column = cursor.getColumnIndex(key);
                    if (column >= 0) result.putBoolean(key, cursor.getInt(column) != 0);
                }
                for (String key : new String[] {"oem_updated_at_wall", "carai_updated_at_wall"}) {
                    int column = cursor.getColumnIndex(key);
                    if (column >= 0) result.putLong(key, cursor.getLong(column));
                }
                return result;
            }
        } catch (Exception ignored) {
        }
        try {
            return context.getContentResolver().call(STATUS_URI, "getStatus", null, null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Thread newStatusThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "eva-assistant");
        // Daemon, so the idle worker never keeps the runtime alive.
        thread.setDaemon(true);
        return thread;
    }
    private void applyStatus(Bundle bundle) {
        // A null bundle means neither the cursor nor the call produced a status.
        if (bundle == null) {
            clearStatus();
            return;
        }
        // A new status cancels the pending inactivity clear; it is posted again below only if the
        // new snapshot is still active.
        handler.removeCallbacks(pollTask);
        // Works on a copy so the Bundle returned by the provider is not modified.
        Bundle safeBundle = new Bundle(bundle);
        long now = System.currentTimeMillis();
        boolean hasFresh = false;
        for (String source : new String[] {"oem", "carai"}) {
            if (isFresh(safeBundle, source, now)) {
                hasFresh = true;
                continue;
            }
            // A stale source has its label, message and query blanked, its state set to "unknown"
            // and fresh set to false, so stale text never reaches the snapshot.
            for (String field : new String[] {"label", "message", "query"}) safeBundle.putString(source + "_" + field, "");
            safeBundle.putString(source + "_state", "unknown");
            safeBundle.putBoolean(source + "_fresh", false);
        }
        // The json field goes with the oem source and is dropped whenever that source is stale.
        if (!isFresh(safeBundle, "oem", now)) safeBundle.remove("json");
        // If neither source is fresh, the whole status is cleared instead of building a snapshot.
        if (!hasFresh) {
            clearStatus();
            return;
        }
        AssistantSnapshot nextStatus = AssistantSnapshot.Companion.fromBundle(safeBundle, "com.thirdparty.carai");
        if (hasStatus) {
            EvaZoneManager manager = EvaZoneManager.INSTANCE;
            // resolveOriginalVoice is tried first and resolveVoiceInput is the fallback; settings
            // is notified only when one of them returns a mapping, with the scene type's enum name
            // and the target angle.
            AssistantEvaWakeMapping mapping = manager.resolveOriginalVoice(status, nextStatus);
            if (mapping == null) mapping = manager.resolveVoiceInput(status, nextStatus);
            if (mapping != null) settings.onVoiceScene(mapping.getSceneType().name(), mapping.getTargetAngle());
        }
        status = nextStatus;
        hasStatus = true;
        // Example: an active status applied at t=0 is cleared by pollTask at t=10 s unless another
        // status is applied before then.
        if (nextStatus.hasActiveState()) handler.postDelayed(pollTask, 10000L);
    }

    private void clearStatus() {
        // Once stopped this does nothing, so onVoiceEnded is never sent after stop.
        if (stopped) return;
        status = AssistantSnapshot.Companion.empty();
        hasStatus = false;
        settings.onVoiceEnded();
        EvaZoneManager.INSTANCE.reset();
    }

    // A source counts as fresh when flagged so and updated within the last 10 s (1 s clock skew allowed).
    static boolean isFresh(Bundle bundle, String source, long now) {
        // Example with now=100000: writtenAt=95000 is fresh (5000 ≤ 10000), writtenAt=100800 is
        // fresh (at most 1 s ahead), and a missing timestamp reads as 0 and is never fresh.
        long writtenAt = bundle.getLong(source + "_updated_at_wall");
        return bundle.getBoolean(source + "_fresh") && writtenAt > 0 && writtenAt <= now + 1000L && now - writtenAt <= 10000L;
    }
}
