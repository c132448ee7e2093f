/*
 * Routes media volume commands through one of two paths, chosen per car model by the stored value
 * under "media_volume.<model>": the legacy VolumeNotifier, or an EVCC volume group reached through
 * VolumeGroupController. EVCC reads, relative adjustments and absolute sets run on one dedicated
 * worker thread, and every result is posted back to the main looper for status text, toasts and
 * callbacks. Each request captures a VolumeSession snapshot of the car model, generation, stored
 * mode and provider session, so late results can be dropped once anything changes. Concurrent
 * writes are capped through a shared counter, reads are batched behind a cooldown, and release()
 * must be called to drain the queues and stop the worker.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.valrivex.evcc.evccapi.EvccVolumeAdjustRequest;
import com.valrivex.evcc.evccapi.EvccVolumeGroupState;
import com.valrivex.evcc.evccapi.EvccVolumeGroupsResult;
import com.valrivex.evcc.evccapi.EvccVolumeSetRequest;
import com.valrivex.evcc.evccapi.EvccVolumeWriteResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

final class MediaVolumeService {

    interface StatusListener {
        void onStatus(String message);
    }

    interface GroupsCallback {
        void onGroups(GroupsSnapshot snapshot, String errorMessage);
    }

    static final class GroupsSnapshot {
        final VolumeSession session;
        final List<EvccVolumeGroupState> groups;

        GroupsSnapshot(VolumeSession session, List<EvccVolumeGroupState> groups) {
            this.session = session;
            this.groups = groups;
        }
    }

    /**
     * Snapshot of the context a request was issued in. It checks that snapshot again before
     * trusting any result, and it forwards each EVCC call to the provider session captured at
     * construction.
     */
    private final class VolumeSession implements VolumeGroupController.VolumeBackend {
        final EvccClient.VolumeRequestSource source;
        final long openedAt;
        final String carModel;
        final String storedMode;
        final EvccClient.CarSessionProvider carProvider;

        VolumeSession(EvccClient.VolumeRequestSource source) {
            this.source = source;
            this.openedAt = CarModels.getGeneration();
            this.carModel = CarModels.getCurrent().id;
            this.storedMode = readStoredMode(carModel);
            this.carProvider = hostProvider.snapshotVolumeSession();
        }

        @Override
        public boolean isStillCurrent() {
            // Fails once the service is closed, the generation or model changes, the model's
            // stored mode changes, the provider session dies, or a non-null source goes inactive.
            // Because selectGroup stores a fresh UUID, selecting the same group again still
            // invalidates older sessions.
            return !closed
                    && openedAt == CarModels.getGeneration()
                    && carModel.equals(CarModels.getCurrent().id)
                    && storedMode.equals(readStoredMode(carModel))
                    && carProvider.isLive()
                    && (source == null || source.isActive());
        }

        @Override
        public EvccVolumeGroupsResult fetchGroupList() throws Exception {
            return carProvider.createVolumeApi().query();
        }

        @Override
        public String pendingError(boolean requireLicence) {
            // The licence is checked before provider permission; callers treat any non-null return
            // as a blocking error.
            if (requireLicence && !LicenseManager.isLicensed(context)) {
                return "吉+ 授权不可用";
            }
            return carProvider.checkVolumePermission(requireLicence);
        }

        @Override
        public String getSessionId() {
            // Identity used by toVolumeIndex to match the controller's cached group. The UUID
            // inside storedMode makes it change on every group selection.
            return carModel + "|" + openedAt + "|" + storedMode + "|"
                    + carProvider.getSessionId();
        }

        @Override
        public EvccVolumeGroupState fetchGroup(int groupId) throws Exception {
            return carProvider.createVolumeApi().read(groupId);
        }

        @Override
        public EvccVolumeWriteResult adjust2(EvccVolumeAdjustRequest request) throws Exception {
            return carProvider.createVolumeApi().adjust(request);
        }

        @Override
        public EvccVolumeWriteResult setVolumeRequest(EvccVolumeSetRequest request) throws Exception {
            return carProvider.createVolumeApi().set(request);
        }
    }

    private final class PendingVolumeRead {
        /**
         * Created when the read is constructed, on the calling thread, with no source, so only
         * model, mode, generation and provider changes make it stale.
         */
        final VolumeSession request = new VolumeSession(null);
        final CarFeatureController.ReadCallback callback;

        PendingVolumeRead(CarFeatureController.ReadCallback callback) {
            this.callback = callback;
        }
    }

    private final Context context;
    private final StatusListener listener;
    private final EvccClient hostProvider;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread workerThread = new HandlerThread("jiplus-volume");
    private final Handler workerHandler;
    private final VolumeGroupController client = new VolumeGroupController(SystemClock::elapsedRealtime);
    /**
     * Number of write operations posted but not yet finished. Every terminal path of a write
     * decrements it exactly once.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * Read requests waiting for the next drain. They are only touched on the worker thread,
     * through enqueueRead, drainTask and shutdown.
     */
    private final List<PendingVolumeRead> pendingReads = new ArrayList<>();
    /**
     * Absolute volume operations waiting on a delayed pass. Touched only on the worker thread.
     */
    private final List<Runnable> pendingAdjusts = new ArrayList<>();
    private final Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            // Iterating backwards lets remove(index) drop stale reads without skipping the element
            // that shifts into the freed slot.
            for (int index = pendingReads.size() - 1; index >= 0; index--) {
                if (!pendingReads.get(index).request.isStillCurrent()) {
                    notifyPendingReads(pendingReads.remove(index), "", "车型、配置或 EVCC 会话已变化");
                }
            }
            if (pendingReads.isEmpty()) return;
            // Waits for the controller's read cooldown and also 550 ms after the latest write.
            // Example: lastOpTime 10000, now 10200 and no cooldown give wait = 350, so the drain
            // re-posts itself.
            long wait = Math.max(client.remainingReadCooldown(),
                    lastOpTime + 550L - SystemClock.elapsedRealtime());
            if (wait > 0) {
                workerHandler.postDelayed(this, wait);
                return;
            }
            // A single fetch, using the oldest read's session, answers the whole batch;
            // replyPendingRead then checks each read's own session again.
            PendingVolumeRead first = pendingReads.get(0);
            String value = "";
            String error;
            try {
                EvccVolumeGroupState state = client.fetchGroup(first.request,
                        parseGroupId(first.request.storedMode));
                value = String.valueOf(state.current);
                notifyStatus("媒体音量 EVCC：组 " + state.groupId
                        + "，回读 " + state.current
                        + "，范围 " + state.min + "～" + state.max);
                error = null;
            } catch (Exception e) {
                error = errorMessage(e);
            }
            // Copies the batch before clearing, so reads enqueued after this point start a new
            // drain.
            List<PendingVolumeRead> batch = new ArrayList<>(pendingReads);
            pendingReads.clear();
            for (PendingVolumeRead read : batch) notifyPendingReads(read, value, error);
        }
    };
    /**
     * Written on caller threads and read by the worker in drainTask, hence volatile. The initial
     * -1000 keeps the 550 ms gap from delaying the first read.
     */
    private volatile long lastOpTime = -1000L;
    /**
     * Main-thread only; -5000 lets the first error toast show immediately.
     */
    private long lastToastTime = -5000L;
    private VolumeNotifier volumeNotifier;
    private volatile boolean closed;

    MediaVolumeService(Context context, StatusListener listener, EvccClient hostProvider) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.hostProvider = hostProvider;
        prefs = this.context.getSharedPreferences("settings_ui", Context.MODE_PRIVATE);
        // The thread must be started before its looper can be handed to the worker Handler.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    void setVolume(FunctionCatalog.Binding entry, int targetVolume, EvccClient.VolumeRequestSource source,
                   EvccClient.KnobListener callback) {
        if (closed) {
            deliverResult(callback, "媒体音量服务已关闭");
            return;
        }
        // A zero target is raised to 1. In EVCC mode this value is sent as a delta to
        // adjustVolume, not as an absolute level.
        int volume = targetVolume == 0 ? 1 : targetVolume;
        if (!isEvccMode()) {
            // The legacy path runs synchronously on the caller's thread and only calls the
            // notifier when the source is absent or still active.
            String message = (source == null || source.isActive()) && getVolumeNotifier().adjustVolume(volume)
                    ? null : "媒体音量调整失败";
            deliverResult(callback, message);
            return;
        }
        VolumeSession session = new VolumeSession(source);
        int groupId = parseGroupId(session.storedMode);
        long generation = client.getSessionVersion();
        // lastOpTime is updated before the cap check, so even a rejected write pushes pending
        // reads back by 550 ms.
        long scheduledAt = lastOpTime = SystemClock.elapsedRealtime();
        // The counter is incremented first and rolled back on overflow, so the 33rd concurrent
        // write is refused without being queued.
        if (inFlight.incrementAndGet() > 32) {
            inFlight.decrementAndGet();
            deliverResult(callback, "音量操作太快，请稍后再操作");
            return;
        }
        workerHandler.post(() -> applyVolumeDelta(scheduledAt, session, groupId, volume, generation, callback));
    }

    String selectGroup(GroupsSnapshot snapshot, int index) {
        // The snapshot's session must still be current, so a group list fetched under another
        // model or stored mode cannot be applied.
        if (snapshot == null || index < 0 || index >= snapshot.groups.size()
                || !snapshot.session.isStillCurrent()) {
            return "车型、配置或 EVCC 会话已变化，请重新查询";
        }
        String error = snapshot.session.pendingError(true);
        if (error != null) return error;
        EvccVolumeGroupState state = snapshot.groups.get(index);
        if (!VolumeGroupController.isGroupUsable(state, state.groupId)) {
            return "该音量组当前不可用，请重新查询";
        }
        // Stored as "evcc:<groupId>:<uuid>", which parseGroupId reads back. commit() writes
        // synchronously, so failure can be reported at once.
        String stored = "evcc:" + state.groupId + ":" + UUID.randomUUID();
        return prefs.edit().putString("media_volume." + snapshot.session.carModel, stored).commit()
                ? null : "保存失败，请重试";
    }

    void release() {
        closed = true;
        if (volumeNotifier != null) volumeNotifier.disconnect();
        workerHandler.post(this::shutdown);
    }

    String checkMode(String carModel) {
        if (closed) return "媒体音量服务已关闭";
        if (!carModel.equals(CarModels.getCurrent().id)) return "媒体音量动作不属于当前车型";
        // Both a "legacy" value and an "evcc:" value whose id cannot be parsed (giving -1) count
        // as having no group selected.
        if (!isEvccMode() || getStoredGroupId() < 0) return "请先在媒体音量设置中明确选择本车 EVCC 音量组";
        return new VolumeSession(null).pendingError(true);
    }

    int toVolumeIndex(Double state) {
        VolumeGroupController.CachedGroup cached = client.getCachedGroup();
        if (state == null || cached == null
                || !new VolumeSession(null).getSessionId().equals(cached.sessionId)
                || !hostProvider.isConnected()) {
            return -1;
        }
        EvccVolumeGroupState group = cached.group;
        // Maps state linearly onto 0 to 1000, clamped. Example: min 0, max 39 and state 20 give
        // 20/39 ≈ 0.5128, which rounds to 513. A state above max gives 1000, and max == min gives
        // 0.
        int value = group.max == group.min ? 0
                : (int) Math.round(Math.max(0, Math.min(1, (state - group.min)
                / ((double) group.max - group.min))) * 1000);
        return value;
    }

    void fetchVolumeGroups(GroupsCallback callback) {
        if (closed) {
            mainHandler.post(() -> callback.onGroups(null, "媒体音量服务已关闭，请重新打开设置"));
            return;
        }
        // The session is taken on the caller thread before the fetch and checked again on the main
        // thread after it, so a change during the query yields an error and no snapshot.
        VolumeSession session = new VolumeSession(null);
        workerHandler.post(() -> {
            try {
                EvccVolumeGroupsResult result = client.fetchGroups(session);
                mainHandler.post(() -> {
                    boolean current = session.isStillCurrent();
                    callback.onGroups(current ? new GroupsSnapshot(session, result.groups) : null,
                            current ? null : "车型或 EVCC 会话已变化，请重新查询");
                });
            } catch (Exception e) {
                mainHandler.post(() -> callback.onGroups(null, errorMessage(e)));
            }
        });
    }

    void readVolume(boolean system, CarFeatureController.ReadCallback callback) {
        if (callback == null) return;
        if (closed) {
            callback.onResult("", "媒体音量服务已关闭");
            return;
        }
        if (!isEvccMode()) {
            // system selects getVolume(); otherwise the first element of getVolumeRange() is
            // reported. A null value is turned into an error.
            Integer value = system ? getVolumeNotifier().getVolume()
                    : getVolumeNotifier().getVolumeRange()[0];
            callback.onResult(value == null ? "" : String.valueOf(value), value == null ? "媒体音量暂不可读" : null);
            return;
        }
        PendingVolumeRead read = new PendingVolumeRead(callback);
        workerHandler.post(() -> enqueueRead(read));
    }

    void refresh() {
        if (volumeNotifier != null) volumeNotifier.reset();
        // Cache invalidation is posted to the worker so it is ordered after controller calls
        // already queued there.
        workerHandler.post(client::invalidate);
    }

    int getStoredGroupId() {
        return parseGroupId(readStoredMode(CarModels.getCurrent().id));
    }

    void applyVolumeAdjust(MediaVolumeAction request, EvccClient.VolumeRequestSource source,
                           EvccClient.KnobListener callback) {
        String error = checkMode(request.vehicle);
        if (error != null) {
            deliverResult(callback, error);
            return;
        }
        VolumeSession session = new VolumeSession(source);
        int groupId = parseGroupId(session.storedMode);
        long started = SystemClock.elapsedRealtime();
        long generation = client.getSessionVersion();
        lastOpTime = started;
        if (inFlight.incrementAndGet() > 32) {
            inFlight.decrementAndGet();
            deliverResult(callback, "音量操作太快，请稍后再操作");
            return;
        }
        // Stateful task that first sends the absolute set, then reads the group back until the
        // value matches. It re-posts itself through retryLater and ends by delivering exactly one
        // result.
        workerHandler.post(new Runnable() {
            boolean sent;
            int attempts;

            @Override
            public void run() {
                // Removed up front so a retry never appears twice in pendingAdjusts, and so
                // shutdown can run it once to deliver its cancellation.
                pendingAdjusts.remove(this);
                // Shutdown also reaches this branch, because closed makes the session stale. 5000
                // ms after the call the operation is abandoned even mid-retry.
                if (!session.isStillCurrent()
                        || SystemClock.elapsedRealtime() - started > 5000L) {
                    inFlight.decrementAndGet();
                    deliverResult(callback, "音量操作已取消或超时，结果尚未确认");
                    return;
                }
                long wait = client.remainingReadCooldown();
                // Cooldown waits re-run the task without using up a read-back attempt.
                if (wait > 0L) {
                    retryLater(this, wait);
                    return;
                }
                try {
                    if (!sent) {
                        client.setVolume(session, groupId, request.volume, generation);
                        sent = true;
                        retryLater(this, 550L);
                        return;
                    }
                    // attempts only grows on a mismatch, so at most three read-backs occur, 550 ms
                    // apart, before reporting that the target was not reached.
                    EvccVolumeGroupState state = client.fetchGroup(session, groupId);
                    if (state.current == request.volume) {
                        notifyStatus("媒体音量已读回确认：" + request.volume);
                        inFlight.decrementAndGet();
                        deliverResult(callback, null);
                    } else if (++attempts < 3) {
                        retryLater(this, 550L);
                    } else {
                        inFlight.decrementAndGet();
                        deliverResult(callback, "音量已提交，但实际值未达到目标，请检查本车状态");
                    }
                } catch (Exception e) {
                    inFlight.decrementAndGet();
                    deliverResult(callback, errorMessage(e));
                }
            }
        });
    }

    String describeMode() {
        return isEvccMode() ? "EVCC 音量组 " + getStoredGroupId() : "旧版媒体音量方式";
    }

    String switchToLegacy(String carModel) {
        if (!carModel.equals(CarModels.getCurrent().id)) return "车型已切换，请重新打开媒体音量设置";
        return prefs.edit().putString("media_volume." + carModel, "legacy").commit()
                ? null : "保存失败，请重试";
    }

    boolean isEvccMode() {
        return !"legacy".equals(readStoredMode(CarModels.getCurrent().id));
    }

    void runOnWorker(Runnable task) {
        // Hopping through the worker first means the task runs on the main thread only after
        // everything already queued on the worker.
        workerHandler.post(() -> postToMain(task));
    }

    private void postToMain(Runnable task) {
        mainHandler.post(task);
    }

    private void retryLater(Runnable task, long delay) {
        // Recorded so shutdown can run delayed retries immediately instead of leaving their
        // callbacks unanswered.
        pendingAdjusts.add(task);
        workerHandler.postDelayed(task, delay);
    }

    private static int parseGroupId(String stored) {
        // "evcc:7:<uuid>" gives 7. "legacy" gives -1, and so do "evcc:" (no second field) and a
        // null value, because those exceptions are caught.
        try { return stored.startsWith("evcc:") ? Integer.parseInt(stored.split(":")[1]) : -1; }
        catch (RuntimeException ignore) { return -1; }
    }

    private void applyVolumeDelta(long scheduledAt, VolumeSession session, int groupId,
                                  int delta, long generation, EvccClient.KnobListener callback) {
        String message;
        try {
            // Time spent in the worker queue; after more than one second the delta is dropped
            // rather than applied late.
            long queued = SystemClock.elapsedRealtime() - scheduledAt;
            if (queued > 1000L) {
                throw new VolumeGroupController.VolumeException("音量操作等待过久，已取消，请重新操作");
            }
            client.adjustVolume(session, groupId, delta, generation);
            message = null;
            notifyStatus("媒体音量 EVCC：组 " + groupId
                    + "，增减 " + delta + " 已下发，当前值待回读");
        } catch (Exception e) {
            message = errorMessage(e);
        } finally {
            // Runs even when the exception is thrown, keeping the inFlight cap accurate.
            inFlight.decrementAndGet();
        }
        deliverResult(callback, message);
    }

    private void deliverResult(EvccClient.KnobListener callback, String message) {
        mainHandler.post(() -> showResult(message, callback));
    }

    private void showResult(String message, EvccClient.KnobListener callback) {
        if (message != null) {
            notifyStatus(message);
            long now = SystemClock.elapsedRealtime();
            // Status always receives the message, but toasts are limited to one per 2500 ms and
            // suppressed after release.
            if (!closed && now - lastToastTime >= 2500L) {
                lastToastTime = now;
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
        // Write callbacks never receive a value, only the error message or null.
        if (callback != null) callback.onResult("", message);
    }

    private void enqueueRead(PendingVolumeRead read) {
        // Queue capped at 64 reads; the extra read is answered with a busy error.
        if (pendingReads.size() >= 64) {
            notifyPendingReads(read, "", "音量读取较频繁，请稍后重试");
            return;
        }
        pendingReads.add(read);
        // A drain is started only when the queue goes from empty to one; a non-empty queue already
        // has a drain running or posted.
        if (pendingReads.size() == 1) drainTask.run();
    }

    private void notifyPendingReads(PendingVolumeRead read, String value, String error) {
        mainHandler.post(() -> replyPendingRead(read, value, error));
    }

    private static void replyPendingRead(PendingVolumeRead read, String value, String error) {
        // The session is checked again on the main thread, so a change after the worker fetched
        // still blanks the value.
        read.callback.onResult(read.request.isStillCurrent() ? value : "",
                read.request.isStillCurrent() ? error : "车型、配置或 EVCC 会话已变化");
    }

    private VolumeNotifier getVolumeNotifier() {
        if (volumeNotifier == null)
            volumeNotifier = new VolumeNotifier(context, MediaVolumeService.this::notifyStatus);
        return volumeNotifier;
    }

    private void notifyStatus(String message) {
        if (listener != null) listener.onStatus(message);
    }

    private static String errorMessage(Exception e) {
        // VolumeException messages are user-facing text and are shown as they are; any other
        // failure is reported as unconfirmed.
        return e instanceof VolumeGroupController.VolumeException
                ? e.getMessage()
                : "EVCC 音量连接中断或返回异常，结果尚未确认；请重新读取后再操作";
    }

    private String readStoredMode(String carModel) {
        // A model with nothing stored is treated as legacy mode.
        return prefs.getString("media_volume." + carModel, "legacy");
    }

    private void shutdown() {
        // Answers every queued read and every waiting absolute volume operation, then drops all
        // pending and delayed worker tasks and quits the thread.
        for (PendingVolumeRead read : pendingReads) {
            notifyPendingReads(read, "", "媒体音量服务已关闭");
        }
        pendingReads.clear();
        for (Runnable task : new ArrayList<>(pendingAdjusts)) task.run();
        pendingAdjusts.clear();
        workerHandler.removeCallbacksAndMessages(null);
        workerThread.quitSafely();
    }
}
