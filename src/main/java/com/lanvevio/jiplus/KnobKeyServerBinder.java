/*
 * Binds to the system key-server service, registers for knob key events and turns them into frames
 * for a listener, reconnecting after failures. Each bind attempt is a ServiceSession, and the
 * session field points at the current one; callbacks compare against it so that stale sessions do
 * nothing. onServiceConnected queues a RegisterTask on the single-thread executor, whose
 * RegisterResultTask is posted back to the main handler to mark the session registered. Each
 * success schedules another registration 5 s later. A failure, a disconnect or a 10 s registration
 * timeout tears the session down and retries after 5 s while the binder is enabled.
 */
package com.lanvevio.jiplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.alnovia.auto.keyserver.export.IKeyServerCallBack;
import com.alnovia.auto.keyserver.export.IKeyServerInterface;
import com.alnovia.auto.keyserver.export.model.EventConfigBean;
import com.alnovia.auto.keyserver.export.model.EventResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class KnobKeyServerBinder {

    private static final String KEYSERVER_PACKAGE = "com.alnovia.auto.keyserver";
    /**
     * Public descriptors of the built-in knob for other code; this class does not read them
     * itself.
     */
    public static final String DEVICE_NAME = "银河 E5 / 星耀 8 原厂万能旋钮";
    public static final String DEVICE_MAC_ADDRESS = "02:45:56:43:43:01";

    public interface KeyEventListener {
        void onKeyEvent(ModelCodeChecker.AdvFrame packet);

        void onStatus(String message);
    }

    final KeyEventListener callback;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final TapGestureTracker keyTranslator = new TapGestureTracker();
    /**
     * Posted 5 s after a failure. It rechecks the state because the binder may have been disabled,
     * destroyed or reconnected in the meantime.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!enabled || destroyed || session != null) {
                return;
            }
            connect();
        }
    };

    private boolean enabled;
    private boolean destroyed;
    /**
     * Increments once for each delivered frame and is written into rawType as a running sequence
     * number. It is never reset.
     */
    private int eventCounter;
    /**
     * The current session, or null. It is package-private so that RegisterResultTask can test
     * whether its session is still current.
     */
    ServiceSession session;

    public KnobKeyServerBinder(Context context, KeyEventListener listener) {
        this.context = context;
        this.callback = listener;
    }

    /**
     * Only checks that the service component resolves; nothing is bound.
     */
    public static boolean isServiceAvailable(Context context) {
        boolean ready = false;
        try {
            ready = context.getPackageManager()
                    .resolveService(buildServiceIntent(), 0) != null;
        } catch (Exception ignored) {
        }
        return ready;
    }

    /**
     * Does nothing after destroy. Disabling tears down the session and cancels a pending retry.
     * Enabling connects only when no session exists.
     */
    public void setEnabled(boolean value) {
        if (destroyed) {
            return;
        }
        enabled = value;
        if (!enabled) {
            disconnect();
            mainHandler.removeCallbacks(reconnectRunnable);
            return;
        }
        if (session == null) {
            connect();
        }
    }

    /**
     * True only after a registration call has returned without error, not merely after binding.
     */
    public boolean isConnected() {
        return !destroyed && enabled && session != null && session.registered;
    }

    /**
     * The flags are set first so that callbacks already in flight see the destroyed state.
     * shutdown comes after disconnect so that the queued unregister task still runs.
     */
    public void destroy() {
        enabled = false;
        destroyed = true;
        mainHandler.removeCallbacks(reconnectRunnable);
        disconnect();
        executor.shutdown();
    }

    private void connect() {
        if (!enabled || destroyed || session != null) {
            return;
        }
        ServiceSession next = new ServiceSession();
        // The session is stored before binding so that handleFailure below, and later callbacks,
        // recognize it as current.
        session = next;
        callback.onStatus("万能旋钮：连接系统服务中");
        try {
            next.bound = context.bindService(
                    buildServiceIntent(), next, Context.BIND_AUTO_CREATE);
            if (!next.bound) {
                handleFailure(next, "系统服务不可用");
                return;
            }
            // Registration must succeed within 10 s, or registerTimeout fails the session.
            mainHandler.postDelayed(next.registerTimeout, 10000L);
        } catch (Exception exception) {
            handleFailure(next, exception.getClass().getSimpleName());
        }
    }

    /**
     * Reports for any session other than the current one are ignored, so a late failure from an
     * old binding cannot drop a newer one.
     */
    final void handleFailure(ServiceSession current, String reason) {
        if (session != current) {
            return;
        }
        callback.onStatus("万能旋钮：" + reason);
        disconnect();
        if (enabled && !destroyed) {
            mainHandler.removeCallbacks(reconnectRunnable);
            mainHandler.postDelayed(reconnectRunnable, 5000L);
        }
    }

    /**
     * The session is cleared first so that callbacks arriving during teardown find themselves
     * stale. The remote unregister call runs on the executor, while unbinding happens right here.
     */
    private void disconnect() {
        ServiceSession current = session;
        session = null;
        keyTranslator.reset();
        if (current == null) {
            return;
        }
        mainHandler.removeCallbacks(current.immediateRegister);
        mainHandler.removeCallbacks(current.delayedRegister);
        mainHandler.removeCallbacks(current.registerTimeout);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (current.service != null) {
                        current.service.unRegisterKnobKeyEvent(
                                current.config, current.eventCallback);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        if (current.bound) {
            try {
                context.unbindService(current);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The registering flag stops overlapping register calls on the executor; RegisterResultTask
     * clears it again.
     */
    private void registerKeys(ServiceSession current) {
        if (current.registering || current.service == null) {
            return;
        }
        current.registering = true;
        executor.execute(new RegisterTask(this, current));
    }

    private static Intent buildServiceIntent() {
        return new Intent("android.intent.action.keyserver_request_event")
                .setComponent(new ComponentName(
                        KEYSERVER_PACKAGE,
                        KEYSERVER_PACKAGE + ".service.FlymeAutoKeyService"));
    }

    /**
     * Holds one bind attempt and its registration state. Its callbacks and runnables are tied to
     * this instance, so each can check whether it is still current.
     */
    final class ServiceSession implements ServiceConnection {
        final EventConfigBean config = new EventConfigBean();
        boolean bound;
        boolean registered;
        boolean registering;
        IKeyServerInterface service;

        final IKeyServerCallBack eventCallback = new IKeyServerCallBack.Stub() {
            @Override
            public void onEvent(EventResponse response) {
                if (response == null) {
                    return;
                }
                final int keycode = response.keycode;
                final int action = response.action;
                final int step = response.step;
                // Arrives on a binder thread, so only the event fields are copied here. Checks and
                // dispatch run on the main handler.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (session != ServiceSession.this
                                || !outer().enabled
                                || destroyed) {
                            return;
                        }
                        // Key 262 held down: re-register after a delay unless it is released first.
                        if (keycode == 262 && action == 0) {
                            mainHandler.removeCallbacks(delayedRegister);
                            mainHandler.postDelayed(
                                    delayedRegister,
                                    1450L);
                        } else if (keycode == 262 && action == 1) {
                            mainHandler.removeCallbacks(delayedRegister);
                        }
                        // Only non-null frames from the tracker are numbered and delivered.
                        ModelCodeChecker.AdvFrame packet = keyTranslator.handleEvent(
                                keycode, action, step,
                                SystemClock.elapsedRealtime());
                        if (packet != null) {
                            packet.rawType = ++eventCounter;
                            callback.onKeyEvent(packet);
                        }
                    }
                });
            }
        };

        /**
         * Removes any pending periodic registration so that only this one runs.
         */
        final Runnable delayedRegister = new Runnable() {
            @Override
            public void run() {
                if (session == ServiceSession.this && outer().enabled) {
                    mainHandler.removeCallbacks(immediateRegister);
                    registerKeys(ServiceSession.this);
                }
            }
        };

        /**
         * Posted at connect and cancelled when registration succeeds or the session is torn down.
         */
        final Runnable registerTimeout = new Runnable() {
            @Override
            public void run() {
                if (session == ServiceSession.this && !registered) {
                    handleFailure(ServiceSession.this, "注册超时");
                }
            }
        };

        /**
         * Posted 5 s after each successful registration, so registration repeats about every 5 s
         * for as long as the session lasts.
         */
        final Runnable immediateRegister = new Runnable() {
            @Override
            public void run() {
                if (session == ServiceSession.this && outer().enabled) {
                    registerKeys(ServiceSession.this);
                }
            }
        };

        ServiceSession() {
            config.type = 1;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A connection delivered to a session that is no longer current is ignored.
            if (session != this) {
                return;
            }
            service = IKeyServerInterface.Stub.asInterface(binder);
            registerKeys(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handleFailure(this, "系统服务断开");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            handleFailure(this, "绑定失效");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            handleFailure(this, "系统拒绝绑定");
        }

        KnobKeyServerBinder outer() {
            return KnobKeyServerBinder.this;
        }
    }
}
