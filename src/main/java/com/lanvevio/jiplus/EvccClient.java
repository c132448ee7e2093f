/*
 * Keeps one session open with a bound vehicle-API service and routes the app's reads, writes,
 * subscriptions, shell requests and fog strobing through it. bindOrOpen runs on the main thread
 * and either binds, opens a session on an already bound binder, or rereads the grants of the open
 * session. openSession runs on the worker: it checks the major version, installs the session,
 * restores subscriptions, then drains runWhenReady work on the main thread. Session fields guarded
 * by lock (session, sessionToken, sessionGeneration, eventSequence, closed) let late callbacks,
 * read tokens, volume snapshots and shell waiters tell whether their session is still current.
 * onBinderDied and release both bump the generation and wake waiting shell requests.
 */
package com.lanvevio.jiplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.valrivex.evcc.evccapi.EvccActionRequest;
import com.valrivex.evcc.evccapi.EvccApiContract;
import com.valrivex.evcc.evccapi.EvccApiInfo;
import com.valrivex.evcc.evccapi.EvccCapability;
import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccPageRequest;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyPage;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.EvccSessionInfo;
import com.valrivex.evcc.evccapi.EvccShellRequest;
import com.valrivex.evcc.evccapi.EvccShellResult;
import com.valrivex.evcc.evccapi.EvccSourceState;
import com.valrivex.evcc.evccapi.EvccValue;
import com.valrivex.evcc.evccapi.EvccVariableRecord;
import com.valrivex.evcc.evccapi.EvccVariableWriteRequest;
import com.valrivex.evcc.evccapi.EvccVolumeApi;
import com.valrivex.evcc.evccapi.EvccWriteRequest;
import com.valrivex.evcc.evccapi.IEvccApi;
import com.valrivex.evcc.evccapi.IEvccApiSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client of the EVCC app's bound API service (com.valrivex.evcc, action
 * com.valrivex.evcc.evccapi.BIND). It binds the service, opens one session with a SessionCallback,
 * and runs every session call on its worker thread. Results come back on the main thread. A
 * replaced or closed session invalidates read tokens, volume snapshots and pending events.
 */
final class EvccClient implements FogIntervalCodec.FlasherHost {

    interface DiagnosticLog { void log(String message); }

    /**
     * error carries the status text for every state except connected and connecting, for which it
     * is empty.
     */
    interface StatusListener { void onStatus(String status, String error); }

    interface CapabilityListener {
        /**
         * Called on the main thread after a session opens, with a copy of the capability list;
         * work queued by runWhenReady runs right after it.
         */
        void onReady(EvccApiInfo info, EvccSessionInfo session, List<EvccCapability> capabilities);
    }

    /**
     * Receives on the main thread each message passed to logStateMessage, such as a session-ready
     * note or a disconnect reason.
     */
    interface StateChangeLog { void onStateChanged(String state); }

    /** Whether the binding that started an operation still holds; it also gates volume requests. */
    interface Availability extends VolumeRequestSource {
        boolean isAvailable();

        /**
         * A volume request source counts as active exactly while the binding is available, and
         * isValid inherits the same answer through its default.
         */
        @Override
        default boolean isActive() { return isAvailable(); }
    }

    /** Result of a named operation: a status text and an error (null or empty on success). */
    interface KnobListener {
        void onResult(String status, String error);
        default void onReport(String status, String error) {}
    }

    interface RuleResultListener extends KnobListener {
        default void onFailure(String ruleId, String status) {}
    }

    /** Asked before and after a volume request; false cancels it. */
    interface VolumeRequestSource {
        boolean isActive();
        /**
         * isValid defaults to isActive, so a source that has one answer gives it for both checks.
         */
        default boolean isValid() { return isActive(); }
    }

    interface PropertyListener { void onResult(List<EvccPropertyRecord> records, String error); }

    interface QueryCallback extends PropertyListener {}

    interface PropertyBatchListener {
        /**
         * The token lets the caller check later whether the session that answered is still current
         * before acting on the records.
         */
        void onResult(List<EvccPropertyRecord> records, String error, ReadToken token);
    }

    interface PropertyRecordListener { void onResult(EvccPropertyRecord record, String error); }

    interface PropertyResultListener { void onResult(ReadResult result, String error); }

    interface WriteCallback { void onResult(EvccOperationResult result, String error); }

    interface SubmitCallback extends WriteCallback {}

    interface BatchWriteCallback { void onResult(List<EvccOperationResult> results, String error); }

    interface ActionCallback { void onResult(EvccOperationResult result, String error); }

    interface ShellCallback { void onResult(EvccOperationResult result, String error); }

    interface ShellListener { void onShellCompleted(EvccShellResult result); }

    interface ShellCompletionListener extends ShellListener {}

    interface PropertyEventListener { void onPropertyEvent(EvccPropertyRecord record, long sequence, String name); }

    interface VariableEventListener { void onVariableEvent(EvccVariableRecord record, long sequence, String name); }

    interface SourceStateListener { void onSourceStateChanged(EvccSourceState state, long sequence); }

    interface VariableRecordListener { void onResult(EvccVariableRecord record, String error); }

    interface VariablesCallback { void onResult(List<EvccVariableRecord> records, String error); }

    interface SourceStatesCallback { void onResult(List<EvccSourceState> states, String error); }

    /**
     * rows are built by toRows: one JSON object per record that has a descriptor.
     */
    interface DirectoryListener { void onDirectory(JSONArray rows, String error); }

    /** A check that throws to stop a waiting shell request. */
    interface Guard { void check() throws Exception; }

    /**
     * An operation run against the session that call picks on the worker; any exception it throws
     * becomes the delivered error text.
     */
    private interface SessionCall<T> { T call(IEvccApiSession session) throws Exception; }

    /**
     * Gets either a value with a null error or a null value with an error string; deliver always
     * posts it to the main thread.
     */
    private interface Delivery<T> { void deliver(T value, String error); }

    /** A property read; cached is true when EVCC was not asked to refresh from the car. */
    static final class ReadResult {
        final EvccPropertyRecord record;
        final boolean cached;

        ReadResult(EvccPropertyRecord record, boolean cached) {
            this.record = record;
            this.cached = cached;
        }
    }

    @SuppressWarnings("serial")
    static final class EvccException extends Exception {
        /**
         * True for a failed submit call, rate limiting or no session, and false for missing
         * permission, a changed session or a timeout, so callers can tell whether resending may
         * help.
         */
        final boolean retryable;
        final String output;

        EvccException(String message, boolean retryable, String output) {
            super(message);
            this.retryable = retryable;
            // Never null, so callers can show the output without checking.
            this.output = output == null ? "" : output;
        }
    }

    /** Subscriptions restored on every new session. Events are dropped while paused. */
    static final class Subscriptions {
        /**
         * Guarded by synchronizing on this Subscriptions object; subscribe and readConfigs replace
         * the contents and restoreSubscriptions copies them.
         */
        final List<EvccPropertySelector> properties = new ArrayList<>();
        final List<String> variables = new ArrayList<>();
        /**
         * Set by restoreSubscriptions while it replaces subscriptions on a new session, and
         * cleared by it and by resume.
         */
        private volatile boolean paused;

        boolean isPaused() { return paused; }
    }

    /** Valid while the session that answered the read is still the current one. */
    final class ReadToken {
        private final long generation;

        /**
         * The generation is taken when the read is queued, not when it runs on the worker, so a
         * session change in between makes the token invalid even if the read ran on the new
         * session.
         */
        ReadToken() {
            synchronized (lock) {
                generation = sessionGeneration;
            }
        }

        boolean isValid() {
            synchronized (lock) {
                return !closed && session != null && generation == sessionGeneration;
            }
        }
    }

    /** The session as it was when a volume operation began. */
    final class CarSessionProvider {
        private final IEvccApiSession captured;
        private final EvccApiInfo info;
        private final EvccSessionInfo sessionInfo;
        private final long generation;

        /**
         * Session, API info, session info and generation are taken together under lock so they all
         * describe the same session.
         */
        CarSessionProvider() {
            synchronized (lock) {
                captured = session;
                info = apiInfo;
                sessionInfo = EvccClient.this.sessionInfo;
                generation = sessionGeneration;
            }
        }

        boolean isLive() {
            synchronized (lock) {
                // Fails once the session is dropped, replaced or the client released, because each
                // of those changes session and bumps sessionGeneration.
                return captured != null && !closed && session == captured && sessionGeneration == generation;
            }
        }

        String getSessionId() {
            // The generation suffix keeps ids apart across reconnects; for example session id abc
            // at generation 3 gives abc#3, and missing session info gives #3.
            return (sessionInfo == null ? "" : sessionInfo.sessionId) + "#" + generation;
        }

        /** Null when the session may read (and, for a write, control) volume groups. */
        String checkVolumePermission(boolean write) {
            if (!isLive()) return VolumeGroupController.errorMessageFor("SESSION_CLOSED");
            // Missing session info counts as no grants; a read needs volume.read, and a write
            // needs volume.control as well.
            List<String> granted = sessionInfo == null ? null : sessionInfo.grantedPermissions;
            if (granted == null || !granted.contains("volume.read")
                    || write && !granted.contains("volume.control")) {
                return VolumeGroupController.errorMessageFor("PERMISSION_DENIED");
            }
            return null;
        }

        /**
         * Builds the volume API on the captured session binder with the API version seen at open;
         * an IllegalArgumentException from its constructor is reported as unsupported.
         */
        EvccVolumeApi createVolumeApi() throws Exception {
            if (!isLive()) {
                throw new VolumeGroupController.VolumeException(VolumeGroupController.errorMessageFor("SESSION_CLOSED"));
            }
            try {
                return new EvccVolumeApi(captured.asBinder(), info.apiMajor, info.apiMinor);
            } catch (IllegalArgumentException unsupported) {
                throw new VolumeGroupController.VolumeException(VolumeGroupController.errorMessageFor("UNSUPPORTED"));
            }
        }
    }

    /** A shell request waiting for its onShellCompleted. */
    private static final class ShellWaiter {
        /**
         * Written by onShellResult under this waiter's monitor; stays null when failShellWaiters
         * only wakes the waiter.
         */
        EvccShellResult result;
    }

    /** One shell conversation for CarTaskRunner; closing it cancels what still runs. */
    final class EvccSession implements AutoCloseable {
        /**
         * Fixed when the conversation opens; it never moves to a later session, and a wait fails
         * once this is no longer the current one.
         */
        private final IEvccApiSession captured;
        private final String owner;
        /**
         * Id of the request in flight, read by close to cancel it; a normal result clears it, but
         * an exception leaves it set so close still cancels.
         */
        private String runningId;

        EvccSession(IEvccApiSession captured, String owner) {
            this.captured = captured;
            this.owner = owner;
        }

        /**
         * Submits the command and waits for its result. The guard runs every 100 ms; its exception
         * cancels the request. A replaced session or the timeout ends the wait with an error.
         */
        EvccShellResult executeShellAndWait(String command, boolean includeRawOutput, Guard guard,
                                            Consumer<String> progress) throws Exception {
            // Owner plus a random UUID keeps concurrent requests from colliding in shellWaiters,
            // e.g. owner task gives task- followed by the UUID.
            String requestId = owner + "-" + UUID.randomUUID();
            ShellWaiter waiter = new ShellWaiter();
            // The waiter is registered before submitting, so a result that arrives before
            // executeShell returns still finds it.
            synchronized (shellWaiters) {
                shellWaiters.put(requestId, waiter);
            }
            runningId = requestId;
            try {
                EvccOperationResult submitted;
                try {
                    submitted = captured.executeShell(new EvccShellRequest(requestId, command,
                            SHELL_TIMEOUT_MS, includeRawOutput));
                } catch (Exception e) {
                    throw new EvccException(errorMessage(e), true, "");
                }
                // A null reply or a failed status ends the call; only RATE_LIMITED is marked
                // retryable.
                if (submitted == null || !submitted.isSuccess()) {
                    throw new EvccException(submitted == null ? "EVCC 未响应 Shell 请求"
                            : shellErrorMessage(submitted.status), submitted != null
                            && "RATE_LIMITED".equals(submitted.status), "");
                }
                if (progress != null) progress.accept("EVCC 已接收指令，等待执行结果…");
                // The local deadline is the request timeout plus five seconds, giving the service
                // time to report its own TIMEOUT first; 60000 plus 5000 waits up to 65 s.
                long deadline = SystemClock.elapsedRealtime() + SHELL_TIMEOUT_MS + 5000L;
                synchronized (waiter) {
                    // Guard, session and deadline are checked at least every 100 ms; a notify from
                    // failShellWaiters wakes the loop early so the session check ends it at once.
                    while (waiter.result == null) {
                        if (guard != null) guard.check();
                        if (!isCurrentSession(captured)) {
                            throw new EvccException("EVCC 会话已变化，执行结果未确认", false, "");
                        }
                        if (SystemClock.elapsedRealtime() > deadline) {
                            throw new EvccException(shellErrorMessage("TIMEOUT"), false, "");
                        }
                        // wait releases the monitor so onShellResult can store the result and
                        // notify.
                        waiter.wait(100L);
                    }
                    runningId = null;
                    return waiter.result;
                }
            } finally {
                // Removal runs on every exit, so a late result for this id finds no waiter and
                // onShellResult returns false.
                synchronized (shellWaiters) {
                    shellWaiters.remove(requestId);
                }
            }
        }

        @Override
        public void close() {
            // Only a request still recorded as running is cancelled; errors from cancel are
            // ignored, as the session may already be gone.
            String id = runningId;
            runningId = null;
            if (id == null) return;
            try {
                captured.cancel(id);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sent to the service as the shell timeout and used as the base of the local wait deadline.
     */
    private static final long SHELL_TIMEOUT_MS = 60000L;
    /**
     * Delay before the bindOrOpen that onBinderDied schedules.
     */
    private static final long RECONNECT_DELAY_MS = 5000L;
    /**
     * Byte cap applied by truncateUtf8.
     */
    private static final int SHELL_OUTPUT_LIMIT = 64 * 1024;
    private static final String LEGACY_STARTX_PACKAGE = "com.valrivex.startx";

    final Context context;
    /**
     * Every listener callback and delivery in this class is posted through this handler.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Handler workHandler;
    /**
     * Guards session, sessionToken, sessionInfo, apiInfo, capabilityList, sessionGeneration,
     * eventSequence and closed so readers see one consistent session.
     */
    final Object lock = new Object();
    final Subscriptions subscriptionManager = new Subscriptions();
    /**
     * Started in the constructor; release quits it after closing the old session on it.
     */
    private final HandlerThread workThread = new HandlerThread("jiplus-evcc");
    private final DiagnosticLog diagnosticLog;
    private final StatusListener statusListener;
    /**
     * Request id to waiter for executeShellAndWait calls, guarded by synchronizing on the map
     * itself.
     */
    private final Map<String, ShellWaiter> shellWaiters = new HashMap<>();
    /**
     * Work queued by runWhenReady while no session is open, run on the main thread after the next
     * session opens.
     */
    private final List<Runnable> readyQueue = new ArrayList<>();

    /**
     * Set on a refused bind, a null session or a SecurityException; while set, call and
     * openShellSession refuse the session and onBinderDied does not reconnect. Cleared by resume
     * and by a successful open.
     */
    volatile boolean permissionDenied;
    /** The sequence number the next event must carry. */
    long eventSequence = 1L;
    /**
     * Null when no session is open; set only in openSession and cleared by onBinderDied and
     * release.
     */
    IEvccApiSession session;
    /**
     * Set once by release and never cleared.
     */
    boolean closed;
    volatile PropertyEventListener propertyEventListener;
    volatile VariableEventListener variableEventListener;
    volatile SourceStateListener sourceStateListener;
    volatile ShellListener shellCompletionListener;

    private volatile CapabilityListener capabilityListener;
    private volatile StateChangeLog stateChangeListener;
    /**
     * Binder from the last connection, kept so bindOrOpen can open a new session without binding
     * again.
     */
    private IBinder serviceBinder;
    /** The token binder given to the current SessionCallback. */
    private IBinder sessionToken;
    private EvccApiInfo apiInfo;
    /**
     * readGrants replaces it, so grant checks follow the service's current settings.
     */
    private EvccSessionInfo sessionInfo;
    private List<EvccCapability> capabilityList = Collections.emptyList();
    /**
     * Bumped on each open, drop and release; ReadToken and CarSessionProvider compare against it.
     */
    private long sessionGeneration;
    /**
     * Read and written only on the main thread: set after bindService succeeds, cleared by
     * release.
     */
    private boolean bound;
    private volatile String status = "EVCC 未连接";

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Opening a session makes blocking binder calls, so it is handed to the worker.
            workHandler.post(() -> openSession(binder));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The current token is passed so onBinderDied drops the session tied to it; with no
            // token nothing happens.
            IBinder token;
            synchronized (lock) {
                token = sessionToken;
            }
            onBinderDied(token, "EVCC 服务已断开");
        }
    };

    /**
     * Linked to the service binder in openSession; like the disconnect callback, it targets
     * whichever session token is current when death is reported.
     */
    private final IBinder.DeathRecipient deathRecipient = () -> {
        IBinder token;
        synchronized (lock) {
            token = sessionToken;
        }
        onBinderDied(token, "EVCC 服务已退出");
    };

    /**
     * The application context is kept so the client can outlive the caller's component; the worker
     * thread starts here and only release quits it.
     */
    EvccClient(Context context, DiagnosticLog diagnosticLog, StatusListener statusListener) {
        this.context = context.getApplicationContext();
        this.diagnosticLog = diagnosticLog;
        this.statusListener = statusListener;
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    // ---- connection ----

    void start() {
        connect();
    }

    /** Binds the service, or opens a new session on a bound service that has none; an open session's grants are read again. */
    void connect() {
        // Posted to the main thread because bound and bindService are handled only there.
        mainHandler.post(this::bindOrOpen);
    }

    void resume() {
        // Clearing the pause and permissionDenied first lets a client that was refused try to bind
        // or open again.
        subscriptionManager.paused = false;
        permissionDenied = false;
        connect();
    }

    private void bindOrOpen() {
        IBinder binder;
        IEvccApiSession open;
        synchronized (lock) {
            if (closed) return;
            open = session;
            binder = bound ? serviceBinder : null;
        }
        // With a session already open only its grants are reread, so a change made in the
        // service's settings takes effect without reopening.
        if (open != null) {
            workHandler.post(() -> readGrants(open));
            return;
        }
        // Bound with a known binder but no session, as after the session died: a new session opens
        // without binding again.
        if (binder != null) {
            workHandler.post(() -> openSession(binder));
            return;
        }
        // Bound but not yet connected: onServiceConnected will open the session, so a second bind
        // is avoided.
        if (bound) return;
        Intent intent = new Intent(EvccApiContract.ACTION_BIND).setPackage(EvccApiContract.EVCC_PACKAGE);
        boolean ok;
        try {
            ok = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A refused bind marks the client denied, which stops onBinderDied from reconnecting
            // until resume.
            permissionDenied = true;
            updateStatus("unauthorized", "EVCC 拒绝绑定：" + EvccAuthOpener.getAuthHint(context));
            return;
        }
        // False means no matching service could be bound; whether the package is installed picks
        // which message is shown.
        if (!ok) {
            updateStatus("unavailable", isEvccInstalled() ? "EVCC 开放 API 服务不可用，请升级 EVCC 后重试"
                    : "未安装 EVCC，请先安装并授权后重新执行指令");
            return;
        }
        // bound is set only on success, so a failed bind is retried by the next connect.
        bound = true;
        updateStatus("connecting", "正在连接 EVCC…");
    }

    /**
     * Looks the package up with no flags; NameNotFoundException means it is not installed.
     */
    private boolean isEvccInstalled() {
        try {
            context.getPackageManager().getApplicationInfo(EvccApiContract.EVCC_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Runs on the worker. Checks the API version, opens the session and restores subscriptions. */
    private void openSession(IBinder binder) {
        // A null binder gets the unavailable status and no session.
        if (binder == null) {
            updateStatus("unavailable", "EVCC 开放 API 服务不可用，请升级 EVCC 后重试");
            return;
        }
        // A fresh token for each attempt: onBinderDied, isCurrentBinder and checkEventSequence
        // ignore anything carrying an older token.
        IBinder token = new Binder();
        synchronized (lock) {
            // A session already open or a released client ends the attempt before any binder call.
            if (closed || session != null) return;
            serviceBinder = binder;
            sessionToken = token;
        }
        try {
            // A failure to link is ignored; the connection callback can still report a lost
            // service.
            binder.linkToDeath(deathRecipient, 0);
        } catch (RemoteException | RuntimeException ignored) {
        }
        IEvccApi api = IEvccApi.Stub.asInterface(binder);
        try {
            EvccApiInfo info = api.getApiInfo();
            // Only the major version must match; for example 3.1 and 3.4 both pass when API_MAJOR
            // is 3.
            if (info == null || info.apiMajor != EvccApiContract.API_MAJOR) {
                updateStatus("incompatible", "EVCC 接口版本不兼容（" + (info == null ? "?" : info.apiMajor + "." + info.apiMinor)
                        + "），请升级 EVCC 与吉+");
                return;
            }
            // The callback is bound to this attempt's token so its events and results can be
            // matched to this session.
            IEvccApiSession opened = api.openSession(context.getPackageName(), new SessionCallback(this, token));
            // A null session is treated as the service refusing this app.
            if (opened == null) {
                permissionDenied = true;
                updateStatus("unauthorized", "EVCC 未建立会话：" + EvccAuthOpener.getAuthHint(context));
                return;
            }
            EvccSessionInfo openedInfo;
            List<EvccCapability> caps;
            // If the follow-up calls fail, the opened session is closed before the exception
            // reaches the outer handler.
            try {
                openedInfo = opened.getSessionInfo();
                caps = opened.queryCapabilities();
            } catch (Exception e) {
                try {
                    opened.close();
                } catch (Exception ignored) {
                }
                throw e;
            }
            synchronized (lock) {
                // If onBinderDied or release cleared the token while the open calls ran, the new
                // session is closed instead of installed.
                if (closed || sessionToken != token) {
                    opened.close();
                    return;
                }
                session = opened;
                apiInfo = info;
                sessionInfo = openedInfo;
                capabilityList = caps == null ? Collections.emptyList() : new ArrayList<>(caps);
                // A new generation invalidates tokens and snapshots of the previous session, and
                // the event sequence restarts at 1.
                sessionGeneration++;
                eventSequence = 1L;
                permissionDenied = false;
            }
            restoreSubscriptions(opened);
            reportGrants(openedInfo);
            logStateMessage("EVCC 会话就绪 " + (openedInfo == null ? "" : openedInfo.sessionId));
            CapabilityListener listener = capabilityListener;
            // The capability copy is taken on the worker, right after installing, so the listener
            // sees the list as opened.
            List<EvccCapability> snapshot = capabilities();
            // The listener runs before queued work, both on the main thread.
            mainHandler.post(() -> {
                if (listener != null) listener.onReady(info, openedInfo, snapshot);
                drainReadyQueue();
            });
        } catch (SecurityException e) {
            permissionDenied = true;
            updateStatus("unauthorized", EvccAuthOpener.getAuthHint(context));
        } catch (Exception e) {
            // No session was installed yet, so onBinderDied finds none, clears the token and shows
            // the reason without scheduling a reconnect.
            onBinderDied(token, "EVCC 会话打开失败：" + errorMessage(e));
        }
    }

    /** Runs on the worker. Reads the open session's grants as EVCC holds them now (after EVCC's settings). */
    private void readGrants(IEvccApiSession open) {
        try {
            EvccSessionInfo info = open.getSessionInfo();
            synchronized (lock) {
                // If the session changed while the call ran, the stale grants are discarded.
                if (session != open) return;
                sessionInfo = info;
            }
            reportGrants(info);
        } catch (RemoteException | RuntimeException e) {
            logStateMessage("EVCC 授权读取失败：" + errorMessage(e));
        }
    }

    /** Connected with every grant; otherwise unavailable, naming the grants still missing. */
    private void reportGrants(EvccSessionInfo info) {
        // hasAllPermissions reads the stored sessionInfo; the info argument only names the grants
        // still missing.
        updateStatus(hasAllPermissions() ? "connected" : "unavailable", hasAllPermissions() ? "EVCC 已连接" : EvccPermissions.buildIncompleteMessage(
                info == null ? null : info.grantedPermissions, CarModels.getCurrent().id));
    }

    /** Drops the session the token belongs to; reconnects later unless closed or refused. */
    void onBinderDied(IBinder binder, String reason) {
        IEvccApiSession old;
        synchronized (lock) {
            // Reports for an older token, or none, are ignored, so a stale callback cannot drop a
            // newer session.
            if (binder == null || binder != sessionToken) return;
            old = session;
            session = null;
            sessionInfo = null;
            sessionToken = null;
            capabilityList = Collections.emptyList();
            sessionGeneration++;
        }
        // Waiting shell requests wake up and fail their current-session check.
        failShellWaiters();
        logStateMessage(reason);
        if (permissionDenied) {
            updateStatus("unauthorized", reason + "；" + EvccAuthOpener.getAuthHint(context));
            return;
        }
        updateStatus("disconnected", reason);
        // A reconnect is scheduled only when a session had been open; a failed first open does not
        // retry by itself.
        if (old != null && !closed) {
            mainHandler.postDelayed(this::bindOrOpen, RECONNECT_DELAY_MS);
        }
    }

    /**
     * A second call returns at the closed check.
     */
    void release() {
        IEvccApiSession old;
        synchronized (lock) {
            if (closed) return;
            closed = true;
            old = session;
            session = null;
            sessionToken = null;
            sessionGeneration++;
        }
        failShellWaiters();
        // The old session is closed on the worker after calls already queued there, and the thread
        // quits once its due work is done.
        workHandler.post(() -> {
            try {
                if (old != null) old.close();
            } catch (Exception ignored) {
            }
            workThread.quitSafely();
        });
        // Unbinding runs on the main thread, where bound is kept.
        mainHandler.post(() -> {
            if (bound) {
                bound = false;
                try {
                    context.unbindService(connection);
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    boolean isCurrentBinder(IBinder binder) {
        synchronized (lock) {
            return !closed && binder != null && binder == sessionToken;
        }
    }

    /**
     * Used by shell waits and the fog switch to notice a replaced or released session.
     */
    private boolean isCurrentSession(IEvccApiSession captured) {
        synchronized (lock) {
            return !closed && captured != null && captured == session;
        }
    }

    /** Accepts only the next expected event of the current session. */
    boolean checkEventSequence(IBinder binder, long sequence) {
        synchronized (lock) {
            // Events must arrive in order with no gaps: with eventSequence 5, sequence 5 is
            // accepted and 6 becomes expected, while 4, 6 or a repeated 5 are rejected.
            if (closed || binder == null || binder != sessionToken || sequence != eventSequence) return false;
            eventSequence = sequence + 1;
            return true;
        }
    }

    /** Runs on the worker. Events are held back while the subscriptions are replaced. */
    void restoreSubscriptions(IEvccApiSession target) {
        List<EvccPropertySelector> properties;
        List<String> variables;
        // Copied under the Subscriptions lock so subscribe can change the lists while the binder
        // calls run.
        synchronized (subscriptionManager) {
            properties = new ArrayList<>(subscriptionManager.properties);
            variables = new ArrayList<>(subscriptionManager.variables);
        }
        // paused is set around both replace calls so events from a half-replaced set are dropped;
        // finally clears it even when a call fails.
        subscriptionManager.paused = true;
        try {
            target.replaceSubscriptions(properties);
            target.replaceVariableSubscriptions(variables);
        } catch (Exception e) {
            logMessage("EVCC 订阅恢复失败：" + errorMessage(e));
        } finally {
            subscriptionManager.paused = false;
        }
    }

    /** True when a waiting shell request took the result. */
    boolean onShellResult(IBinder binder, EvccShellResult result) {
        // Results for another session's token, or with no waiting request, return false.
        if (result == null || !isCurrentBinder(binder)) return false;
        ShellWaiter waiter;
        synchronized (shellWaiters) {
            waiter = shellWaiters.get(result.requestId);
        }
        if (waiter == null) return false;
        synchronized (waiter) {
            waiter.result = result;
            waiter.notifyAll();
        }
        return true;
    }

    /**
     * Waiters are copied out first so the map lock is not held while taking each waiter's monitor;
     * a woken waiter finds no result and fails its session check.
     */
    private void failShellWaiters() {
        List<ShellWaiter> waiters;
        synchronized (shellWaiters) {
            waiters = new ArrayList<>(shellWaiters.values());
        }
        for (ShellWaiter waiter : waiters) {
            synchronized (waiter) {
                waiter.notifyAll();
            }
        }
    }

    @Override
    public void logMessage(String message) {
        if (diagnosticLog != null) diagnosticLog.log(message);
    }

    void logStateMessage(String message) {
        logMessage(message);
        StateChangeLog listener = stateChangeListener;
        if (listener != null) mainHandler.post(() -> listener.onStateChanged(message));
    }

    /** Publishes a state code (connected, connecting, unavailable, unauthorized, incompatible, disconnected) with its text. */
    private void updateStatus(String state, String text) {
        status = text;
        logMessage(text);
        // Only connected and connecting count as non-errors; updateStatus with disconnected hands
        // its reason to the listener as the error, while connecting passes an empty error.
        boolean error = !"connected".equals(state) && !"connecting".equals(state);
        if (statusListener != null) mainHandler.post(() -> statusListener.onStatus(state, error ? text : ""));
    }

    /**
     * DeadObjectException is tested before RemoteException, its superclass; an exception with
     * message x yields x, one without a message yields its simple class name.
     */
    String errorMessage(Throwable throwable) {
        if (throwable instanceof DeadObjectException) return "EVCC 服务已断开";
        if (throwable instanceof SecurityException) return "EVCC 拒绝访问：" + throwable.getMessage();
        if (throwable instanceof RemoteException) return "EVCC 调用失败";
        String message = throwable == null ? null : throwable.getMessage();
        return message == null || message.isEmpty()
                ? (throwable == null ? "未知错误" : throwable.getClass().getSimpleName()) : message;
    }

    // ---- state ----

    /** An open session that grants what the app needs (EvccPermissions); with fewer it is not ready. */
    boolean isReady() { return hasAllPermissions(); }

    /** An open, undenied session, whatever it grants. */
    boolean isConnected() {
        synchronized (lock) {
            return session != null && !closed && !permissionDenied;
        }
    }

    boolean hasSession() {
        synchronized (lock) {
            return session != null;
        }
    }

    EvccSessionInfo session() {
        synchronized (lock) {
            return sessionInfo;
        }
    }

    String presetName() {
        EvccSessionInfo info = session();
        return info == null || info.preset == null ? "" : info.preset;
    }

    String statusText() { return status; }

    /**
     * A copy, so callers can iterate while a new session swaps the list.
     */
    List<EvccCapability> capabilities() {
        synchronized (lock) {
            return new ArrayList<>(capabilityList);
        }
    }

    /**
     * Needs session info, an open undenied session, and every grant EvccPermissions requires for
     * the current car model.
     */
    boolean hasAllPermissions() {
        EvccSessionInfo info = session();
        return info != null && isConnected()
                && EvccPermissions.hasAllPermissions(info.grantedPermissions, CarModels.getCurrent().id);
    }

    /**
     * Reads the latest session info, which readGrants may have refreshed; null grants mean nothing
     * is granted.
     */
    private boolean isGranted(String permission) {
        EvccSessionInfo info = session();
        return info != null && info.grantedPermissions != null && info.grantedPermissions.contains(permission);
    }

    /** A selector needs an id or a name, and the session must grant property.read. */
    boolean canRead(EvccPropertySelector selector) {
        return selector != null && (selector.id != null || !selector.name.isEmpty())
                && isConnected() && isGranted("property.read");
    }

    /**
     * Only capabilities marked available count.
     */
    boolean hasCapability(String id) {
        for (EvccCapability capability : capabilities()) {
            if (capability != null && capability.available && capability.id.equals(id)) return true;
        }
        return false;
    }

    CarSessionProvider snapshotVolumeSession() { return new CarSessionProvider(); }

    void setCapabilityListener(CapabilityListener listener) { capabilityListener = listener; }

    void setStateChangeListener(StateChangeLog listener) { stateChangeListener = listener; }

    void setOutputListener(PropertyEventListener listener) { propertyEventListener = listener; }

    void setEventListener(VariableEventListener listener) { variableEventListener = listener; }

    void setHandlerListener(SourceStateListener listener) { sourceStateListener = listener; }

    void setFlagListener(ShellListener listener) { shellCompletionListener = listener; }

    /** Runs on the main thread once a session is open; connects when there is none. */
    void runWhenReady(Runnable operation) {
        // With a session the work is posted at once; otherwise it waits in readyQueue, a connect
        // is triggered, and it runs after the next successful open.
        if (isConnected()) {
            mainHandler.post(operation);
            return;
        }
        synchronized (readyQueue) {
            readyQueue.add(operation);
        }
        connect();
    }

    /**
     * The queue is swapped out under its lock and run outside it, so queued work can call
     * runWhenReady itself.
     */
    private void drainReadyQueue() {
        List<Runnable> queued;
        synchronized (readyQueue) {
            queued = new ArrayList<>(readyQueue);
            readyQueue.clear();
        }
        for (Runnable operation : queued) operation.run();
    }

    // ---- calls ----

    /** Runs op on the worker with the current session and delivers on the main thread. */
    private <T> void call(SessionCall<T> op, Delivery<T> delivery) {
        // The session is picked when the task runs on the worker, not when call is invoked, so
        // work queued across a reconnect uses the new session.
        workHandler.post(() -> {
            IEvccApiSession current;
            synchronized (lock) {
                current = closed || permissionDenied ? null : session;
            }
            if (current == null) {
                // permissionDenied picks between the authorization hint and the not-connected
                // text.
                deliver(delivery, null, permissionDenied ? EvccAuthOpener.getAuthHint(context) : "EVCC 尚未连接");
                return;
            }
            try {
                // Any exception from op, binder failures included, becomes a null value with an
                // errorMessage text.
                T value = op.call(current);
                deliver(delivery, value, null);
            } catch (Exception e) {
                deliver(delivery, null, errorMessage(e));
            }
        });
    }

    /**
     * A null delivery drops the result; subscribe and readConfigs pass null when no callback is
     * given.
     */
    private <T> void deliver(Delivery<T> delivery, T value, String error) {
        if (delivery != null) mainHandler.post(() -> delivery.deliver(value, error));
    }

    void readSelectors(List<EvccPropertySelector> selectors, boolean forceRefresh, PropertyListener callback) {
        call(s -> s.readProperties(new ArrayList<>(selectors), forceRefresh), callback::onResult);
    }

    void readSelectorsQuick(List<EvccPropertySelector> selectors, PropertyListener callback) {
        readSelectors(selectors, false, callback);
    }

    void readAll(List<EvccPropertySelector> selectors, PropertyListener callback) {
        readSelectors(selectors, true, callback);
    }

    /** A strict batch must answer each selector with exactly one record. */
    void readBatch(List<EvccPropertySelector> selectors, boolean strict, boolean live,
                   PropertyBatchListener callback) {
        // The token is taken before queueing; see ReadToken for what invalidates it.
        ReadToken token = new ReadToken();
        call(s -> {
            List<EvccPropertyRecord> rows = s.readProperties(new ArrayList<>(selectors), live);
            // With strict, a null reply or a count mismatch, such as three selectors answered by
            // two records, becomes an error with null records.
            if (strict && (rows == null || rows.size() != selectors.size())) {
                throw new IllegalStateException("EVCC 返回的属性数量与请求不一致");
            }
            return rows;
        }, (rows, error) -> callback.onResult(rows, error, token));
    }

    void readSelector(EvccPropertySelector selector, PropertyRecordListener callback) {
        call(s -> s.readProperty(selector, false), callback::onResult);
    }

    void readLive(EvccPropertySelector selector, boolean forceRefresh, PropertyRecordListener callback) {
        call(s -> s.readProperty(selector, forceRefresh), callback::onResult);
    }

    /**
     * The source is left to the service through AUTO.
     */
    void readProperty(int property, int area, PropertyRecordListener callback) {
        readSelector(new EvccPropertySelector(property, EvccApiContract.AUTO, area), callback);
    }

    void readFeature(EvccPropertySelector selector, boolean live, PropertyResultListener callback) {
        // cached is the negation of live: a read that did not force a refresh is marked cached.
        call(s -> new ReadResult(s.readProperty(selector, live), !live), callback::onResult);
    }

    void write(List<EvccWriteRequest> requests, BatchWriteCallback callback) {
        call(s -> s.writeProperties(new ArrayList<>(requests)), callback::onResult);
    }

    void writeVariable(EvccVariableWriteRequest request, WriteCallback callback) {
        call(s -> s.writeVariable(request), callback::onResult);
    }

    void readVariable(String name, VariableRecordListener callback) {
        call(s -> s.readVariable(name), callback::onResult);
    }

    /** Deletes a variable; the callback gets the service's operation result. */
    void readVariableValue(String name, WriteCallback callback) {
        call(s -> s.deleteVariable(name), callback::onResult);
    }

    /** Cancels a running operation (action or shell) by its request id. */
    void readState(String operationId, WriteCallback callback) {
        call(s -> s.cancel(operationId), callback::onResult);
    }

    void listVariables(VariablesCallback callback) {
        call(IEvccApiSession::queryVariables, callback::onResult);
    }

    void readSourceStates(SourceStatesCallback callback) {
        call(IEvccApiSession::querySourceStates, callback::onResult);
    }

    void runAction(EvccActionRequest request, ActionCallback callback) {
        call(s -> s.executeAction(request), callback::onResult);
    }

    /** Submits a shell request; its output arrives later through the shell listener. */
    void runShell(EvccShellRequest request, ShellCallback callback) {
        call(s -> s.executeShell(request), callback::onResult);
    }

    /** Replaces the property subscriptions; they are restored on every new session. */
    void subscribe(List<EvccPropertySelector> selectors, WriteCallback callback) {
        // The stored list is replaced before the call, so even if the call fails or no session is
        // open, the next session restores these selectors.
        synchronized (subscriptionManager) {
            subscriptionManager.properties.clear();
            subscriptionManager.properties.addAll(selectors);
        }
        call(s -> s.replaceSubscriptions(new ArrayList<>(selectors)), callback == null ? null : callback::onResult);
    }

    /** Replaces the variable subscriptions; they are restored on every new session. */
    void readConfigs(List<String> names, WriteCallback callback) {
        // As with properties, the stored names are replaced first so a failed call still leaves
        // them for the next session.
        synchronized (subscriptionManager) {
            subscriptionManager.variables.clear();
            subscriptionManager.variables.addAll(names);
        }
        call(s -> s.replaceVariableSubscriptions(new ArrayList<>(names)), callback == null ? null : callback::onResult);
    }

    /**
     * Pages through the property directory. query filters by text; allPages follows the next page
     * tokens; mode DIRECTORY lists descriptors, LIVE_FULL_SCAN also reads values; limit caps the
     * number of records.
     */
    void list(String query, boolean allPages, String mode, int limit, PropertyListener callback) {
        call(s -> listPages(s, query, allPages, mode, limit), callback::onResult);
    }

    private List<EvccPropertyRecord> listPages(IEvccApiSession s, String query, boolean allPages,
                                               String mode, int limit) throws Exception {
        List<EvccPropertyRecord> out = new ArrayList<>();
        String pageToken = "";
        // The snapshot token from each page is sent back with the next request, and the first
        // request sends an empty one.
        String snapshot = "";
        boolean values = "LIVE_FULL_SCAN".equals(mode);
        do {
            // Page size is limit clamped to 1..200; limit 50 asks for 50 per page,
            // Integer.MAX_VALUE for 200, and 0 or less for 1.
            EvccPropertyPage page = s.queryPropertyDirectory(new EvccPageRequest(UUID.randomUUID().toString(),
                    pageToken, EvccApiContract.AUTO, query == null ? "" : query,
                    Math.max(1, Math.min(200, limit)), values, mode, snapshot));
            if (page == null) throw new IllegalStateException("EVCC 未返回属性目录");
            // OK and AVAILABLE are both accepted; any other status throws with the page message,
            // or the status when there is none.
            if (!EvccApiContract.OK.equals(page.status) && !EvccApiContract.AVAILABLE.equals(page.status)) {
                throw new IllegalStateException(page.message == null || page.message.isEmpty()
                        ? "属性目录读取失败：" + page.status : page.message);
            }
            for (EvccPropertyRecord record : page.items) {
                // Stops once limit records are collected, even mid-page with more pages left;
                // limit 250 takes 200 from page one and 50 from page two.
                if (out.size() >= limit) return out;
                out.add(record);
            }
            // A null or empty next token ends the loop.
            pageToken = page.nextPageToken == null ? "" : page.nextPageToken;
            snapshot = page.snapshotToken == null ? "" : page.snapshotToken;
        } while (allPages && !pageToken.isEmpty());
        return out;
    }

    /** The whole directory as JSON rows, without values. */
    void queryDirectories(DirectoryListener callback) {
        // Integer.MAX_VALUE as limit reads every page at 200 records per request.
        call(s -> toRows(listPages(s, "", true, "DIRECTORY", Integer.MAX_VALUE)), callback::onDirectory);
    }

    /** The whole directory as JSON rows, each with its current value. */
    void readDescriptors(DirectoryListener callback) {
        call(s -> toRows(listPages(s, "", true, "LIVE_FULL_SCAN", Integer.MAX_VALUE)), callback::onDirectory);
    }

    private static JSONArray toRows(List<EvccPropertyRecord> records) throws Exception {
        JSONArray rows = new JSONArray();
        for (EvccPropertyRecord record : records) {
            // Records without a descriptor are skipped, so there can be fewer rows than records.
            if (record == null || record.descriptor == null) continue;
            EvccPropertyDescriptor d = record.descriptor;
            JSONObject row = new JSONObject()
                    .put("source", d.source).put("id", d.canonicalId).put("hexId", d.hexId)
                    .put("name", d.name).put("description", d.description).put("group", d.group)
                    .put("areaId", d.areaId).put("areaName", d.areaName).put("dataType", d.dataType)
                    .put("access", d.access).put("status", record.status);
            if (d.enumOptions != null) row.put("options", new JSONArray(d.enumOptions));
            // value and display are added only when the record has a value.
            if (record.value != null) row.put("value", record.value.rawValue).put("display", record.value.displayValue);
            rows.put(row);
        }
        return rows;
    }

    /**
     * Writes an automation property action: the property is read first (fresh when asked), the
     * record must still match the action, and the caller must still be active. A fresh request is
     * the import's check: its write is validateOnly, so the value is checked and not written.
     */
    void requestPermission(AutomationPropertyAction action, boolean fresh, BooleanSupplier active,
                           WriteCallback callback) {
        call(s -> {
            EvccPropertySelector selector = action.target.toSelector();
            // validationError gets the record read through the same session; a non-empty text
            // aborts before any write.
            String problem = action.validationError(s.readProperty(selector, fresh));
            if (!problem.isEmpty()) throw new IllegalStateException(problem);
            // active is checked after the read and just before the write, so a cancel during the
            // read stops the write.
            if (active != null && !active.getAsBoolean()) throw new IllegalStateException("操作已取消");
            return s.writeProperty(new EvccWriteRequest(UUID.randomUUID().toString(), selector,
                    action.toValue(), fresh));
        }, callback::onResult);
    }

    // ---- writes built from bindings ----

    boolean writeAction(FunctionCatalog.Binding feature, String kind, int mode, String fixedValue, double step,
                        Double min, Double max, String writeMode, String unit, String valueMode) {
        // Same write with no listener for the result.
        return writeActionWithResult(feature, kind, mode, fixedValue, step, min, max, writeMode, unit, valueMode, null);
    }

    /**
     * Returns false when no ready session with write permission exists, so the caller can fall
     * back. Otherwise the value is computed from the current one on the worker and written.
     */
    boolean writeActionWithResult(FunctionCatalog.Binding feature, String kind, int mode, String fixedValue,
                                  double step, Double min, Double max, String writeMode, String unit,
                                  String valueMode, RuleResultListener listener) {
        // An empty or missing source falls back to AUTO.
        EvccPropertySelector selector = new EvccPropertySelector(feature.propertyId,
                feature.source == null || feature.source.isEmpty() ? EvccApiContract.AUTO : feature.source,
                feature.areaId);
        // A slider moves by its step inside min..max even where its property is named a toggle.
        String writeKind = "toggle".equals(kind)
                && FunctionCatalog.TYPE_SLIDER.equals(FunctionCatalog.controlType(feature)) ? "analog" : kind;
        return submitWrite(selector, feature.title, writeKind, mode, fixedValue, step, min, max, writeMode,
                valueMode, unit, listener);
    }

    boolean adjustProperty(int property, int area, String name, String kind, int delta, String fixedValue,
                           double step, Double min, Double max) {
        // delta is the step count: with step 0.5 and delta -2 the value moves down by 1.0, clamped
        // to min..max.
        return submitWrite(new EvccPropertySelector(property, EvccApiContract.AUTO, area), name, kind,
                delta, fixedValue, step, min, max, "step", "", "", null);
    }

    boolean toggleProperty(int property, int area, String name, String kind, int mode) {
        // Plain toggle: step 1.0, no bounds, no fixed value.
        return submitWrite(new EvccPropertySelector(property, EvccApiContract.AUTO, area), name, kind,
                mode, "", 1.0, null, null, "step", "", "", null);
    }

    private boolean submitWrite(EvccPropertySelector selector, String name, String kind, int mode, String fixedValue,
                                double step, Double min, Double max, String writeMode, String valueMode,
                                String unit, RuleResultListener listener) {
        // Checked on the calling thread before queueing; false sends the caller to its fallback,
        // while true only means the write was queued.
        if (!isConnected() || !isGranted("property.write")) return false;
        // Without a name the selector id is used in messages.
        String label = name == null || name.isEmpty() ? String.valueOf(selector.id) : name;
        call(s -> {
            // The current value is always re-read with refresh, so the new value is computed from
            // the car's state rather than a cached one.
            EvccPropertyRecord current = s.readProperty(selector, true);
            EvccValue value = nextValue(current, kind, mode, fixedValue, step, min, max, writeMode, valueMode);
            EvccOperationResult result = s.writeProperty(new EvccWriteRequest(UUID.randomUUID().toString(),
                    selector, value, false));
            if (result == null) throw new IllegalStateException("EVCC 未响应写入");
            // A success status with failedCount above zero still counts as a failure.
            if (!result.isSuccess() || result.failedCount > 0) {
                throw new IllegalStateException(label + " 写入未完成：" + (result.message == null
                        || result.message.isEmpty() ? result.status : result.message));
            }
            // For label Fan, raw value 3 and unit level the text is Fan → 3 level.
            return label + " → " + value.rawValue + (unit == null || unit.isEmpty() ? "" : " " + unit);
        }, (text, error) -> {
            // Logged either way; the listener gets the text with a null error on success, or an
            // empty text with the error.
            logMessage(error == null ? text : error);
            if (listener != null) listener.onResult(error == null ? text : "", error);
        });
        return true;
    }

    /**
     * A fixed value is written as given; a mapping steps through its options; toggles flip; analog
     * values move by step * mode (0 counts as one step) and stay inside min..max.
     */
    static EvccValue nextValue(EvccPropertyRecord current, String kind, int mode, String fixedValue, double step,
                               Double min, Double max, String writeMode, String valueMode) {
        // The descriptor's dataType wins; the value's own type is the fallback when the descriptor
        // gives none.
        String type = current == null || current.descriptor == null ? "" : current.descriptor.dataType;
        EvccValue now = current == null ? null : current.value;
        if (type.isEmpty() && now != null) type = now.type == null ? "" : now.type;
        String fixed = fixedValue == null ? "" : fixedValue.trim();
        // A fixed value short-circuits everything else, toggles and unreadable current values
        // included.
        if (!fixed.isEmpty()) return typedValue(fixed, type);
        if ("mapping".equals(writeMode) && valueMode != null && !valueMode.trim().isEmpty()) {
            // The current value, as text from rawOf, and mode go to KeyValueList's nextValue; an
            // empty answer aborts the write.
            String next = KeyValueList.parse(valueMode).nextValue(now == null ? "" : String.valueOf(rawOf(now)), mode);
            if (next == null || next.isEmpty()) throw new IllegalArgumentException("映射中没有可写入的下一档");
            return typedValue(next, type);
        }
        // Without a fixed value or mapping a readable current value is required; with all four
        // fields null there is nothing to step from.
        if (now == null || now.rawValue == null && now.booleanValue == null && now.longValue == null
                && now.doubleValue == null) {
            throw new IllegalStateException("属性当前值不可读，未写入");
        }
        if ("toggle".equals(kind)) {
            // Booleans flip directly; numeric toggles write 0 when nonzero and 1 otherwise, so 2
            // becomes 0 and 0 becomes 1.
            if (now.booleanValue != null) return EvccValue.ofBoolean(!now.booleanValue);
            double number = numberOf(now);
            return typedValue(number != 0 ? "0" : "1", type);
        }
        // mode 0 counts as one step up; current 20 with step 0.5 and mode -4 gives 18, then min
        // and max clamp it.
        int steps = mode == 0 ? 1 : mode;
        double next = numberOf(now) + step * steps;
        if (min != null && next < min) next = min;
        if (max != null && next > max) next = max;
        String normalized = AutomationPropertyAction.normalizeDataType(type);
        // A double is written when the type normalizes to DOUBLE, or the current value is a double
        // and the type is not INT32 or LONG; otherwise the number is rounded, 21.5 to 22, and
        // typed as given, INT32 when none is known.
        if ("DOUBLE".equals(normalized) || now.doubleValue != null && !"INT32".equals(normalized)
                && !"LONG".equals(normalized)) {
            return EvccValue.ofDouble(next);
        }
        return typedValue(String.valueOf(Math.round(next)), type.isEmpty() ? "INT32" : type);
    }

    /**
     * Prefers boolean, then long, then double, then raw text, empty when that is null.
     */
    private static Object rawOf(EvccValue value) {
        if (value.booleanValue != null) return value.booleanValue;
        if (value.longValue != null) return value.longValue;
        if (value.doubleValue != null) return value.doubleValue;
        return value.rawValue == null ? "" : value.rawValue;
    }

    /**
     * Booleans count as 1 and 0; raw text is trimmed and parsed, and a non-number or missing text
     * becomes an IllegalStateException naming it.
     */
    private static double numberOf(EvccValue value) {
        if (value.doubleValue != null) return value.doubleValue;
        if (value.longValue != null) return value.longValue;
        if (value.booleanValue != null) return value.booleanValue ? 1 : 0;
        try {
            return Double.parseDouble(value.rawValue.trim());
        } catch (RuntimeException e) {
            throw new IllegalStateException("属性当前值不是数字：" + value.rawValue);
        }
    }

    /**
     * With no type known the text is tried as boolean, then long, then double: 7 gives a long, 7.5
     * a double, TRUE a boolean, and anything else throws NumberFormatException.
     */
    private static EvccValue typedValue(String text, String type) {
        if (type == null || type.isEmpty()) {
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return EvccValue.ofBoolean(Boolean.parseBoolean(text));
            }
            try {
                return EvccValue.ofLong(Long.parseLong(text));
            } catch (NumberFormatException notLong) {
                return EvccValue.ofDouble(Double.parseDouble(text));
            }
        }
        return AutomationPropertyAction.toEvccValue(text, type);
    }

    /** The fog strobe, run on the worker; a second tap of the binding stops it. */
    private final FogIntervalCodec fogStrobe = new FogIntervalCodec(this);
    /**
     * Set on the worker by strobeFog before the strobe starts, and read by acquireLight.
     */
    private EvccPropertySelector fogSelector;
    private Availability fogAvailability;

    /**
     * Strobes the fog lights at the binding's interval (FogIntervalCodec) until the next tap, which
     * writes back the value read before the first flip. It stops early when the binding's
     * availability ends (the feature controller's carries its readiness: licence, permissions,
     * same car) or the session changes.
     */
    void strobeFog(FunctionCatalog.Binding feature, Availability availability) {
        // Posting to the worker keeps these fields and the strobe on the same thread as the timers
        // from scheduleCallback.
        workHandler.post(() -> {
            fogSelector = new EvccPropertySelector(feature.propertyId, EvccApiContract.AUTO, feature.areaId);
            fogAvailability = availability;
            fogStrobe.startWithInterval(feature.fogStrobeIntervalMs);
        });
    }

    /** The fog light on the current session; its state is the value read now, as 0 or 1. */
    @Override
    public FogIntervalCodec.HeadlightSwitch acquireLight() throws Exception {
        // Read once, so the switch keeps the selector and availability current when it was
        // acquired.
        EvccPropertySelector selector = fogSelector;
        Availability availability = fogAvailability;
        IEvccApiSession current;
        synchronized (lock) {
            current = closed || permissionDenied ? null : session;
        }
        if (current == null) throw new IllegalStateException("EVCC 尚未连接");
        // Read with refresh from the car, on the session captured above.
        EvccPropertyRecord original = current.readProperty(selector, true);
        if (original == null || original.value == null) throw new IllegalStateException("雾灯状态不可读");
        double found = numberOf(original.value);
        // Only exactly 0 or 1 give a state; any other number, such as 2, gives -1.
        int state = found == 0 ? 0 : found == 1 ? 1 : -1;
        return new FogIntervalCodec.HeadlightSwitch() {
            @Override public boolean isAvailable() {
                // The switch stops being available when the session it read from is no longer
                // current or the binding's availability ends.
                return isCurrentSession(current) && (availability == null || availability.isAvailable());
            }

            @Override public void setLight(int type, boolean on) throws Exception {
                // type is passed as the fixed value, so nextValue only converts it to the first
                // record's type; type 1 writes 1 typed like the value first read.
                EvccOperationResult result = current.writeProperty(new EvccWriteRequest(UUID.randomUUID().toString(),
                        selector, nextValue(original, "toggle", 0, String.valueOf(type), 1.0, null, null, "step", ""), false));
                if (result == null || !result.isSuccess() || result.failedCount > 0) {
                    throw new IllegalStateException(result == null ? "EVCC 未响应写入" : result.status);
                }
            }

            @Override public int getState() { return state; }
        };
    }

    /**
     * Timers run on the worker, where the strobe was started.
     */
    @Override
    public void scheduleCallback(Runnable r, long delayMs) { workHandler.postDelayed(r, delayMs); }

    @Override
    public void cancelCallback(Runnable r) { workHandler.removeCallbacks(r); }

    // ---- shell ----

    /** Opens a shell conversation; it needs a ready session that grants shell.exec. */
    EvccSession openShellSession(String owner) throws EvccException {
        IEvccApiSession current;
        synchronized (lock) {
            current = closed || permissionDenied ? null : session;
        }
        // No session is retryable; a missing shell.exec grant is not.
        if (current == null) throw new EvccException("EVCC 尚未连接", true, "");
        if (!isGranted("shell.exec")) throw new EvccException(shellErrorMessage("PERMISSION_DENIED"), false, "");
        // An empty or missing owner becomes shell, the prefix of its request ids.
        return new EvccSession(current, owner == null || owner.isEmpty() ? "shell" : owner);
    }

    /**
     * Unknown statuses fall through to a generic message that carries the status text.
     */
    static String shellErrorMessage(String status) {
        if ("PERMISSION_DENIED".equals(status)) return "EVCC 未授予 Shell 执行权限，请在 EVCC 开放 API 中为吉+授权";
        if ("TIMEOUT".equals(status)) return "EVCC Shell 执行超时，结果未确认";
        if ("CANCELLED".equals(status)) return "EVCC Shell 已取消";
        if ("RATE_LIMITED".equals(status)) return "EVCC Shell 请求太频繁，请稍后重试";
        if ("UNSUPPORTED".equals(status)) return "当前 EVCC 不支持 Shell 执行";
        if ("SESSION_CLOSED".equals(status)) return "EVCC 会话已结束";
        return "EVCC Shell 执行失败（" + status + "）";
    }

    /** Keeps at most 64 KiB of UTF-8, cut at a character boundary. */
    static String truncateUtf8(String text) {
        if (text == null) return "";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= SHELL_OUTPUT_LIMIT) return text;
        // end starts at the cap and steps back over continuation bytes (10xxxxxx), so the cut
        // lands before the lead byte of a split character; a three-byte character spanning the cap
        // is dropped whole.
        int end = SHELL_OUTPUT_LIMIT;
        while (end > 0 && (bytes[end] & 0xC0) == 0x80) end--;
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    void notifyShellResult(ShellCallback callback, EvccOperationResult result, String failure) {
        if (callback != null) mainHandler.post(() -> callback.onResult(result, failure));
    }

    /**
     * reason is dereferenced, so it must not be null; a null evccStatus is stored as empty.
     */
    void reportInstallEvent(String commandId, String action, String event, String reason, String evccStatus) {
        logMessage("EVCC 处置 " + action + "：" + event + (reason.isEmpty() ? "" : " " + reason));
        EnforcementReceiptStore.getInstance(context).recordStage(commandId, event, action, reason,
                evccStatus == null ? "" : evccStatus);
    }

    /** Asks EVCC to remove the legacy StartX package, as the licence's enforcement says. */
    void subscribeStatus(ShellCallback callback) {
        // Refuses through the callback unless the licence enforcement is active; otherwise the
        // request goes through runShell like any other session call.
        if (!LicenseManager.getInstance(context).isLegacyStartxEnforced()) {
            notifyShellResult(callback, null, "旧版卸载处置未生效");
            return;
        }
        runShell(new EvccShellRequest("legacy-" + UUID.randomUUID(), "pm uninstall " + LEGACY_STARTX_PACKAGE,
                SHELL_TIMEOUT_MS, false), callback);
    }

    /** Asks EVCC to uninstall this app under a signed enforcement that is due. */
    void subscribeEvents(ShellCallback callback) {
        LicenseManager license = LicenseManager.getInstance(context);
        String expectedId = license.getEnforcementId();
        // Nothing is sent unless the enforcement is due and has an id.
        if (!license.isSelfUninstallDue() || expectedId.isEmpty()) {
            notifyShellResult(callback, null, "签名卸载处置请求已失效");
            return;
        }
        IEvccApiSession current;
        synchronized (lock) {
            // The session is captured on the calling thread and handed to the task as it is now.
            current = closed ? null : session;
        }
        if (current == null) {
            notifyShellResult(callback, null, "EVCC 尚未连接");
            return;
        }
        // The request id is built from the enforcement id, so the same enforcement always gives
        // the same request id.
        EvccShellRequest request = new EvccShellRequest("enforce-" + expectedId,
                "pm uninstall " + context.getPackageName(), SHELL_TIMEOUT_MS, false);
        workHandler.post(new ShellSubmitTask(this, expectedId, callback, current, "self_uninstall", request));
    }
}
