/*
 * Records the stages one enforcement command goes through and uploads each unacknowledged stage to
 * the license server, marking it acknowledged when the server answers ok. State is one JSON object
 * guarded by the instance lock and rewritten to an atomic file after every change.
 * onCommandReceived must come first, because recordStage drops any command id other than the
 * current one. Uploads run on one background thread, throttled to one per minute by scheduleSync,
 * forced by requestSync, or run before a submit callback.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class EnforcementReceiptStore {
    private static EnforcementReceiptStore instance;

    private final Context context;
    private final AtomicFile stateFile;
    /**
     * One thread runs every upload pass, so two passes from this store never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private JSONObject state = new JSONObject();
    /**
     * elapsedRealtime value before which scheduleSync does nothing; zero lets the next call start
     * a pass.
     */
    private long nextSyncAt;
    private boolean syncing;
    /**
     * Set when requestSync arrives during a running pass, so another pass follows it at once.
     */
    private boolean syncPending;

    static synchronized EnforcementReceiptStore getInstance(Context context) {
        if (instance == null) instance = new EnforcementReceiptStore(context.getApplicationContext());
        return instance;
    }

    synchronized void onCommandReceived(String commandId, String licenseId) {
        // Only 64 lowercase hex characters are accepted; anything else is dropped silently.
        if (commandId == null || !commandId.matches("[a-f0-9]{64}")) return;
        try {
            // A different command id throws away all earlier events, acknowledged or not, while
            // the same id keeps them, so repeated calls change nothing.
            if (!commandId.equals(state.optString("commandId"))) {
                state = new JSONObject()
                    .put("commandId", commandId)
                    .put("licenseId", licenseId)
                    .put("sequence", 0)
                    .put("events", new JSONObject());
            }
            recordStage(commandId, "received", "", "", "");
        }
        catch (Exception ignored) {}
    }

    // Runs the callback exactly once: after the flush finishes or after 2.5 s, whichever comes first.
    void submit(String commandId, String attemptId, Runnable runnable) {
        // An empty id runs the callback at once on the calling thread and records nothing.
        if (commandId == null || commandId.isEmpty()) runnable.run();
        else {
            recordStage(commandId, "evcc_submit_started", attemptId, "", "");
            Handler handler = new Handler(Looper.getMainLooper());
            AtomicBoolean fired = new AtomicBoolean();
            // The callback is queued twice, by the timer and after the flush, and the shared flag
            // lets only the first one run it.
            Runnable once = () -> runOnce(fired, runnable);
            handler.postDelayed(once, 2500L);
            // The flush may wait behind a running pass on the single thread, so the 2.5 s timer
            // caps the caller's wait.
            executor.execute(() -> flushThenPost(handler, once));
        }
    }

    private static void runOnce(AtomicBoolean fired, Runnable runnable) {
        if (fired.compareAndSet(false, true)) runnable.run();
    }

    private void flushThenPost(Handler handler, Runnable once) {
        // The post sits in finally so the callback is still queued when the flush throws or stops
        // early.
        try { sendUnackedEvents(); }
        finally { handler.post(once); }
    }

    synchronized void recordStage(String commandId, String stage, String attemptId, String code, String evccStatus) {
        if (commandId == null || commandId.isEmpty() || !commandId.equals(state.optString("commandId"))) return;
        if (!stage.matches("received|disabled|evcc_submit_started|evcc_submitted|evcc_failed")) return;
        try {
            JSONObject events = state.getJSONObject("events");
            JSONObject existing = events.optJSONObject(stage);
            // received and disabled keep their first entry; the evcc stages are replaced on each
            // call, and the new entry has no ack flag, so it is sent again.
            if (existing != null && (stage.equals("received") || stage.equals("disabled"))) return;
            // For example, a stored sequence of 2 gives this event 3, and 3 is written back, so
            // numbers rise within one command.
            long sequence = state.optLong("sequence") + 1;
            // evccStatus is kept only if it is up to 48 characters of A-Z, 0-9 or underscore,
            // otherwise an empty string is stored.
            events.put(stage, new JSONObject()
                .put("commandId", commandId)
                .put("licenseId", state.getString("licenseId"))
                .put("stage", stage)
                .put("sequence", sequence)
                .put("attemptId", attemptId)
                .put("failureCode", code)
                .put("evccStatus", evccStatus != null && evccStatus.matches("[A-Z0-9_]{0,48}") ? evccStatus : ""));
            state.put("sequence", sequence);
            saveState();
        } catch (Exception ignored) {}
    }

    void requestSync() {
        synchronized (this) {
            if (syncing) {
                syncPending = true;
                return;
            }
            // Clearing the throttle lets the scheduleSync call below start a pass right away.
            nextSyncAt = 0L;
        }
        scheduleSync();
    }

    void scheduleSync() {
        synchronized (this) {
            // If a pass started at 100000 ms, nextSyncAt is 160000, so a call at 130000 returns
            // without work.
            if (syncing || SystemClock.elapsedRealtime() < nextSyncAt) return;
            syncing = true;
            nextSyncAt = SystemClock.elapsedRealtime() + 60000L;
        }
        executor.execute(this::flushAndReschedule);
    }

    private void flushAndReschedule() {
        try {
            sendUnackedEvents();
        }
        finally {
            boolean sync;
            synchronized (this) {
                syncing = false;
                sync = syncPending;
                syncPending = false;
                // A pending request skips the one-minute wait.
                if (sync) nextSyncAt = 0L;
            }
            if (sync) scheduleSync();
        }
    }

    private void sendUnackedEvents() {
        ArrayList<JSONObject> unacked = new ArrayList<>();
        synchronized (this) {
            JSONObject events = state.optJSONObject("events");
            if (events == null) return;
            Iterator<String> keys = events.keys();
            while (keys.hasNext()) {
                JSONObject event = events.optJSONObject(keys.next());
                if (event != null && !event.optBoolean("ack")) {
                    try {
                        // Copies are taken under the lock so the network calls below run without
                        // holding it.
                        unacked.add(new JSONObject(event.toString()));
                    }
                    catch (Exception ignored) {}
                }
            }
        }
        // Sending in sequence order lets the server see stages as they were recorded.
        unacked.sort(Comparator.comparingLong(EnforcementReceiptStore::getSequence));
        for (JSONObject event : unacked) {
            try {
                JSONObject credential = LicenseManager.getInstance(context).getCredentialPair();
                // With no credential, or one for another license, the pass ends and the rest stay
                // unacknowledged for a later pass.
                if (credential == null || !credential.getString("licenseId").equals(event.getString("licenseId"))) return;
                JSONObject payload = new JSONObject(event.toString())
                    .put("installId", AppInfo.getInstallId(context))
                    .put("credential", credential.getString("credential"));
                // A failed post ends the pass, so later events are never acknowledged ahead of an
                // earlier one.
                if (!LicenseApi.postLicense(context, "enforcement-receipt", payload).optBoolean("ok")) return;
                synchronized (this) {
                    // The command was replaced during the post, so there is nothing left to mark.
                    if (!event.getString("commandId").equals(state.optString("commandId"))) continue;
                    JSONObject stored = state.getJSONObject("events").optJSONObject(event.getString("stage"));
                    // If the stage was rewritten during the post, its sequence differs and the
                    // newer entry stays unacknowledged.
                    if (stored != null && stored.optLong("sequence") == event.optLong("sequence")) {
                        stored.put("ack", true);
                        saveState();
                    }
                }
            } catch (Exception ignored) {
                return;
            }
        }
    }

    private static long getSequence(JSONObject event) {
        return event.optLong("sequence");
    }

    private void saveState() {
        FileOutputStream output = null;
        try {
            output = stateFile.startWrite();
            output.write(state.toString().getBytes(StandardCharsets.UTF_8));
            stateFile.finishWrite(output);
        } catch (Exception ignored) {
            // failWrite drops the partial write and keeps the previous file contents.
            if (output != null) stateFile.failWrite(output);
        }
    }

    private EnforcementReceiptStore(Context context) {
        this.context = context;
        this.stateFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "enforcement-receipts.json"));
        // When the file is missing or unreadable, the store starts from an empty object.
        try { state = new JSONObject(new String(LicenseManager.readLimited(stateFile.openRead()), StandardCharsets.UTF_8)); }
        catch (Exception ignored) {}
    }
}
