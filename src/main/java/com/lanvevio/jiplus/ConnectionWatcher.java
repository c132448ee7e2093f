/*
 * Runs a BluetoothRelayServer on its own HandlerThread and forwards its events to a RelayCallback
 * through the main handler. Each session change bumps generation on the caller's thread and posts
 * a worker task that copies that token into activeToken. Events for state, forgotten devices,
 * resets and packets capture activeToken and are dropped on the main thread once generation has
 * moved on. Packets are filtered further: pendingCount caps queued deliveries at 48 and restarts
 * the engine beyond that, resetCount voids packets queued before a reset, and settings revisions
 * captured at enqueue time must still match at delivery. release stops the session and then quits
 * the worker thread.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class ConnectionWatcher {
    private final BluetoothRelayServer engine;
    private final Handler mainHandler;
    private final HandlerThread workerThread;
    private final Handler workerHandler;
    /**
     * Counts packet deliveries posted to the main handler that have not run yet; deliverPacket
     * decrements it on every run, including dropped packets.
     */
    private final AtomicInteger pendingCount = new AtomicInteger();
    /**
     * Keeps at most one finishFlush pending on the main handler; finishFlush clears it.
     */
    private final AtomicBoolean flushScheduled = new AtomicBoolean();
    /**
     * Incremented by every session change; callbacks carrying any other token are ignored.
     */
    private volatile long generation;
    /**
     * Bumped by queue overflow and by engine resets, so packets queued before the bump fail the
     * reset check when they run.
     */
    private volatile long resetCount;
    private boolean enabled;
    private boolean released;
    /**
     * Written only on the worker thread by applyResume, applyPause and applyStop, so engine events
     * are tagged with the session the engine is currently running for.
     */
    private long activeToken;

    ConnectionWatcher(Context context, Handler mainHandler, DeviceRepository settings,
                      RelayCallback callback) {
        this(context, mainHandler, settings, callback, new HandlerThread("jiplus-relay"));
    }

    private ConnectionWatcher(Context context, Handler mainHandler, DeviceRepository settings,
                              RelayCallback callback, HandlerThread relayThread) {
        this.mainHandler = mainHandler;
        workerThread = relayThread;
        // The thread is started before getLooper, which returns a looper only for a running
        // thread.
        workerThread.start();
        workerHandler = new Handler(relayThread.getLooper());
        settings.loadProfiles();
        engine = new BluetoothRelayServer(context, workerHandler, settings,
                new BluetoothRelayServer.RelayListener() {
            @Override
            public void logStatus(String message) {
                // Status text goes to the callback directly on the calling thread, with no
                // main-thread hop and no token check.
                callback.onEvent(message);
            }

            @Override
            public void onStateChanged(String state) {
                long token = activeToken;
                mainHandler.post(() -> deliverStatus(token, callback, state));
            }

            @Override
            public void forgetDevice(String address) {
                long token = activeToken;
                mainHandler.post(() -> reportError(token, callback, address));
            }

            @Override
            public void enqueuePacket(RelayProtocol.PacketFrame packet) {
                // Type 4 packets are never queued or delivered.
                if (packet.type == 4) return;
                long token = activeToken;
                long reset = resetCount;
                long queuedAt = SystemClock.elapsedRealtime();
                // These settings revisions and the profile id are captured now and compared again
                // in deliverPacket, so a packet is dropped if settings changed while it waited.
                long enabledRevision = settings.getEnabledRevision();
                long combinedRevision = settings.getCombinedRevision(packet.address);
                String profileId = settings.getVehicleProfileId();
                // Idle is true for non-type-1 packets and for type-1 packets from a known device;
                // it decides whether a stale drop reports onStaleInputSkipped.
                boolean idle = packet.type != 1 || settings.hasDevice(packet.address);
                Handler target = mainHandler;
                Runnable action;
                // Too many packets waiting on the main thread: drop them and restart the relay
                if (pendingCount.incrementAndGet() > 48) {
                    // Example: with 48 deliveries queued, the 49th raises the count to 49, is
                    // undone back to 48, and bumps resetCount so the queued 48 are dropped when
                    // they run; one flush notice is scheduled and an engine restart is posted to
                    // the worker thread.
                    pendingCount.decrementAndGet();
                    resetCount++;
                    scheduleFlush(token);
                    target = workerHandler;
                    action = () -> resetEngine(token);
                } else action = () -> deliverPacket(token, reset, packet, combinedRevision, settings,
                        enabledRevision, profileId, queuedAt, idle, callback);
                target.post(action);
            }

            @Override
            public void reset() {
                long token = activeToken;
                // Bumping resetCount first makes packets already queued from before the reset fail
                // at delivery.
                resetCount++;
                mainHandler.post(() -> deliverReset(token, callback));
            }

            private void scheduleFlush(long token) {
                // The compareAndSet collapses repeated overflows into one notice until finishFlush
                // runs.
                if (!flushScheduled.compareAndSet(false, true)) return;
                mainHandler.post(() -> finishFlush(token, callback));
            }

            private void resetEngine(long token) {
                // The restart is skipped if a session change happened after the overflow, since
                // that change already drives the engine.
                if (token != generation) return;
                engine.stop();
                engine.start();
            }

            private void deliverStatus(long token, RelayCallback callback, String status) {
                if (token == generation) callback.onStateChanged(status);
            }

            private void deliverReset(long token, RelayCallback callback) {
                if (token == generation) callback.reset();
            }

            private void reportError(long token, RelayCallback callback, String address) {
                if (token == generation) callback.onDeviceForgotten(address);
            }

            private void finishFlush(long token, RelayCallback callback) {
                // The flag is cleared before the token check, so a later overflow can schedule a
                // notice even when this one is stale.
                flushScheduled.set(false);
                if (token == generation) callback.onStaleInputSkipped();
            }

            private void deliverPacket(long token, long reset, RelayProtocol.PacketFrame packet, long combinedRevision,
                                       DeviceRepository settings, long enabledRevision, String profileId,
                                       long queuedAt, boolean idle, RelayCallback callback) {
                // The decrement comes before any early return, so dropped packets also free a
                // queue slot.
                pendingCount.decrementAndGet();
                // Because && binds tighter than ||, only the combined-revision check is waived for
                // type 3; a session change, reset, enabled-revision change or profile change drops
                // every type.
                if (token != generation || reset != resetCount
                        || packet.type != 3
                        && combinedRevision != settings.getCombinedRevision(packet.address)
                        || enabledRevision != settings.getEnabledRevision() || !profileId.equals(settings.getVehicleProfileId()))
                    return;
                // Type 3 is always delivered. Other packets are delivered only if they waited 250
                // ms or less; a staler one only triggers onStaleInputSkipped, and only when idle.
                if (packet.type == 3
                        || SystemClock.elapsedRealtime() - queuedAt <= 250L) callback.onPacket(packet);
                else if (idle) callback.onStaleInputSkipped();
            }
        });
    }

    void startIfIdle() {
        // Does nothing while already enabled, so repeated refresh calls start the engine once.
        if (released || enabled) return;
        enabled = true;
        long token = ++generation;
        workerHandler.post(() -> applyPause(token));
    }

    /**
     * Called on every relay check once the watcher exists; it starts the engine only when the
     * watcher is not enabled yet.
     */
    void refresh() {
        startIfIdle();
    }

    void startSession() {
        if (released) return;
        // Unlike startIfIdle, this runs even when already enabled and always posts a pair request.
        enabled = true;
        long token = ++generation;
        workerHandler.post(() -> applyResume(token));
    }

    void stopSession() {
        if (released) return;
        enabled = false;
        // Bumping generation here makes main-thread events still queued from the ending session
        // get dropped.
        long token = ++generation;
        workerHandler.post(() -> applyStop(token));
    }

    /** Stops the relay when its setting is turned off; startSession brings it back. */
    void stop() {
        stopSession();
    }

    void release() {
        if (released) return;
        // stopSession must run before released is set, since it returns early once released;
        // quitWorker is posted after applyStop, so the engine stop runs before the looper quits.
        stopSession();
        released = true;
        workerHandler.post(this::quitWorker);
    }

    boolean isAvailable(long token) {
        return enabled && !released && engine.progress.isArmed(token);
    }

    boolean isSeekable(long token) {
        return enabled && !released && engine.progress.tryFire(token);
    }

    long getPosition() {
        // Reports 0 while disabled or released instead of asking the engine.
        return enabled && !released ? engine.progress.currentValue() : 0L;
    }

    boolean isActive() {
        return enabled && engine.isReady();
    }

    String getSessionName() {
        return engine.getState();
    }

    BoardVersion getState() {
        // Returns null while the watcher is disabled.
        return enabled ? engine.getDeviceInfo() : null;
    }

    HealthReport getItem() {
        return enabled ? engine.getHealthReport() : null;
    }

    private void applyResume(long token) {
        activeToken = token;
        engine.pair();
    }

    private void applyPause(long token) {
        activeToken = token;
        engine.start();
    }

    private void applyStop(long token) {
        activeToken = token;
        engine.stop();
    }

    private void quitWorker() {
        workerThread.quitSafely();
    }

    /** What the service hears from the relay, on the main thread and only for the current session. */
    interface RelayCallback {
        void onEvent(String event);

        void onStateChanged(String state);

        void onDeviceForgotten(String address);

        void onPacket(RelayProtocol.PacketFrame packet);

        void reset();

        /** Stale input was dropped (queue overflow or a packet older than 250 ms). */
        void onStaleInputSkipped();
    }
}
