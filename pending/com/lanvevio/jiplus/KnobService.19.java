package com.lanvevio.jiplus;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class KnobService extends Service {

    private static volatile KnobService instance;

    public static final String ACTION_GATT_STATE = "com.lanvevio.jiplus.GATT_STATE";
    public static final String ACTION_BATTERY = "com.lanvevio.jiplus.BATTERY";
    public static final String ACTION_UPDATE = "com.lanvevio.jiplus.UPDATE";
    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_PICKER = "com.lanvevio.jiplus.EVCC_PICKER";
    public static final String ACTION_EVCC_DUMP = "com.lanvevio.jiplus.EVCC_DUMP";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String EVCC_RESULT_ACTION = "com.lanvevio.jiplus.EVCC_RESULT";
    public static final String ACTION_EVCC_EVENT = "com.lanvevio.jiplus.EVCC_EVENT";
    private static final int MAX_RETRY_COUNT = 200;

    Toast toast;
    String a11yKeyword;
    private DeviceRepository settings;
    private long connectedAt;
    private ProfileWatcher profileWatcher;
    private long lastEventAt;
    private int eventCount;
    CarFeatureController carFeatures;
    private PickerController picker;
    private long lastWakeAt;
    private ResourceLifecycle wakeController;
    private boolean started;
    private boolean foregroundStarted;
    private EvccBridge evccBridge;
    private OverlayManager overlayManager;
    private VoiceEngine voiceEngine;
    private LogWriter logWriter;
    private long lastSeenTime;
    private boolean paused;
    private boolean destroyed;
    CarBridge carBridge;
    private AutomationScheduler automationScheduler;
    private long wakeHoldUntil;
    TtsPlayer audioRouter;
    private long lastRecoveryAt;
    long audioGeneration;
    private long lastAckTime;
    private int retryCount;
    private KeepAliveHelper keepAliveHelper;
    private KnobController gattClient2;
    private boolean dualPending;
    private boolean lightToggle;
    private int colorA;
    private int colorB;
    private SignalBus.Subscription subscription;
    private ScanCallback scanCallback;
    private final TraceBuffer traceBuffer = new TraceBuffer();
    private final IBinder binder = new LocalBinder();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private long[] deviceIds = new long[0];
    private final Map<String, String> deviceNames = new LinkedHashMap<>();
    private final Runnable idleCheck = () -> checkIdle();
    private String lastScanReason = "";
    private final Map<String, DeviceInfo> devices = new LinkedHashMap<>();
    private final Map<String, Integer> attemptCounts = new LinkedHashMap<>();
    private final ThrottleCache broadcastDeduplicator = new ThrottleCache();
    private final Map<String, Long> deviceLastSeen = new LinkedHashMap<>();
    private final Map<String, Long> lastSeenByMac = new LinkedHashMap<>();
    private final Map<String, Long> expiryByMac = new LinkedHashMap<>();
    private String currentProfile = "";
    private final Map<String, PairingState> pairingStates = new HashMap<>();
    private final Set<String> pendingAddresses = new HashSet<>();
    private final Map<AutomationSession, String> sessionLabels = new HashMap<>();
    private final Set<String> reportedAddresses = new HashSet<>();
    /**
     * The debouncer uses elapsedRealtime, so wall-clock changes do not shift its windows.
     */
    private final Debouncer debouncer = new Debouncer(SystemClock::elapsedRealtime, reason -> onDebounced(reason));
    private final Runnable diagnosticsTask = () -> onCollectionFinished();
    private final Runnable retryTask = () -> stopScanning2();
    private long lastStamp = -1L;

    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };

    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            onBluetoothWake("adapter_or_screen", false);
        }
    };

    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            runScanCycle(false, false);
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                // 蓝牙打开后延迟尝试恢复。
                if (recovery.isInternalToggle()){
                return;
        }
                recovery.onAdapterOn();
                // The 800 ms delay gives the adapter time to settle after STATE_ON before the wake
                // path scans.
                mainHandler.postDelayed(scanRunnable, 800L);
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                // The controller is put to sleep on both TURNING_OFF and OFF, including internal
                // toggles. Only an external switch-off suspends recovery.
                if (gattClient2 != null){
                    gattClient2.onSleep();
                }
                if (!recovery.isInternalToggle()) {
                    recovery.suspend("蓝牙被外部关闭，等待车主或系统开启");
                    refreshDisplay();
                    updateStatus("蓝牙未打开");
                }
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null){
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                mainHandler.removeCallbacks(scanRunnable);
                StartupRecoveryNotifier.reset();
                handleScreenOff("灭屏或车辆断电，停止蓝牙恢复");
                // The screen-off time is kept in memory even if persisting it throws.
                lastAckTime = System.currentTimeMillis();
                try {
                    settings.setLastScreenOffAt(lastAckTime);
                } catch (Throwable ignored) {
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action) || Intent.ACTION_USER_UNLOCKED.equals(action) || Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // USER_PRESENT and POWER_CONNECTED can arrive while the screen is still off, so
                // the paused flag follows the real screen state rather than the action.
                paused = !isScreenOn();
                if (carFeatures != null) {
                    carFeatures.stopSpeakTask();
                }
                // Only ever extends the hold to at least 60 s from now. It never shortens a longer
                // hold already in place.
                wakeHoldUntil = Math.max(wakeHoldUntil, System.currentTimeMillis() + 60000L);
                // Pending wakes are cleared first so repeated screen-on broadcasts do not stack.
                // The wake then runs twice, at 700 ms and 4500 ms, and the second one catches a
                // stack that was not ready for the first.
                mainHandler.removeCallbacks(scanRunnable);
                mainHandler.postDelayed(scanRunnable, 700L);
                mainHandler.postDelayed(scanRunnable, 4500L);
            }
        }
    };

    private final GattConnectionGuard appStateController = new GattConnectionGuard();
    private String lastEvccTarget = "";
    private final Map<String, Long> lastNotifyTimes = new LinkedHashMap<>();
    private String activeAddress = "";
    private final GestureSession bondRegistry = new GestureSession();
    private final RangeUtil autoLockTimer = new RangeUtil();
    private final RetryBackoffTracker broadcastTracker = new RetryBackoffTracker();
    private String deferReason = "未启动";
    private String lastAction = "";
    private volatile String lastStatus = "disconnected";
    private volatile String lastStatusText = "尚未连接";
    private int lastBattery = -1;
    private Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            return;
        }
    };
    private String activeMac = "";
    private String lastDetail = "";
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            lastSeenTime = 0L;
            onThemeChanged();
        }
    };
    private final Runnable startupCheck = new Runnable() {
        @Override
        public void run() {
            // The check reposts itself every 10 s and keeps running while the user is still
            // locked. It ends only when onDestroy removes it or when it runs after destroyed is
            // set.
            if (destroyed) return;
            if (UserUnlockChecker.isUserUnlocked(KnobService.this)) {
                PermissionUtil.getInstance(KnobService.this).probeVin(KnobService.this);
                PermissionUtil.getInstance(KnobService.this).refreshState();
                EnforcementReceiptStore.getInstance(KnobService.this).scheduleSync();
                LicenseManager.getInstance(KnobService.this).refreshIfDue();
                onThemeChanged();
                if (!PermissionUtil.isLicensed(KnobService.this)) {
                    endActiveSession();
                    resetTimers();
                    if (carFeatures != null) carFeatures.stopAllAudio();
                    if (!PermissionUtil.getInstance(KnobService.this).isActive()) {
                        checkRemoteUninstall();
                    }
                }
                requestLegacyUninstall();
            }
            mainHandler.postDelayed(this, 10_000L);
        }
    };
    private final ListenerRegistry actionDispatcher = new ListenerRegistry(new ListenerRegistry.Scheduler() {
        @Override
        public void postDelayed(Runnable r, long delayMs) {
            mainHandler.postDelayed(r, delayMs);
        }

        @Override
        public void cancel(Runnable r) {
            mainHandler.removeCallbacks(r);
        }
    });
    private final Runnable lightTask = new Runnable() {
        @Override
        public void run() {
            if (!dualPending) return;
            // The toggle flips before sending. Starting from false, the first tick sends colorB,
            // the next colorA, and so on every 750 ms on delayHandler.
            lightToggle = !lightToggle;
            // A failed send ends the effect, so it never keeps retrying without a connection.
            // Clearing dualPending also stops any copy of the task that is still queued.
            if (!sendLedColor(lightToggle ? colorB : colorA)) {
                dualPending = false;
                logAndBroadcast("\u53cc\u8272\u706f\u6548\u5df2\u505c\u6b62\uff1aGATT \u8fde\u63a5\u4e0d\u53ef\u7528");
                return;
            }
            delayHandler.postDelayed(this, 750L);
        }
    };
    private final Map<String, String> deviceLabels = new HashMap<>();
    private final Map<String, Long> lastSeenTimes = new HashMap<>();
    private final Dispatcher dataWriter = new Dispatcher();
    final Runnable clearMessageTask = () -> flushPendingStatus();
    private final Map<String, ActionState> activeStates = new HashMap<>();
    private String currentMenuKey = "";
    private String cachedPage = "";
    private String pendingDetail = "";
    private Runnable delayedTask = new Runnable() {
        @Override
        public void run() {
            return;
        }
    };

    /** Launchable apps as a JSON array, sorted by label in Chinese collation order. */
    public String getLauncherAppsJson() {
        PackageManager packageManager = getPackageManager();
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        // Launcher categories are collected first, so their entries win. The installed-app scan
        // below only adds packages not already in the map.
        collectLaunchers(packageManager, map, "android.intent.category.LAUNCHER");
        collectLaunchers(packageManager, map, "android.intent.category.CAR_LAUNCHER");
        collectLaunchers(packageManager, map, "com.alnovia.auto.intent.category.LAUNCHER");
        try {
            List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(0);
            if (installedApplications != null) {
                for (int i = 0; i < installedApplications.size(); i++) {
                    ApplicationInfo info = installedApplications.get(i);
                    if (info == null) continue;
                    String packageName = info.packageName;
                    // Disabled apps, apps with no package name and apps with no resolvable launch
                    // component are skipped.
                    if (packageName != null && packageName.length() != 0 && info.enabled
                            && !map.containsKey(info.packageName)) {
                        Intent launchIntent = packageManager.getLaunchIntentForPackage(info.packageName);
                        if (launchIntent != null && launchIntent.getComponent() != null) {
                            CharSequence label = info.loadLabel(packageManager);
                            putLauncherEntry(map, info.packageName, launchIntent.getComponent().getClassName(),
                                    label == null ? info.packageName : label.toString());
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        List<JSONObject> list = new ArrayList<>(map.values());
        // Chinese collation orders CJK labels by reading rather than by UTF-16 code unit. Entries
        // with no label compare as empty and sort first.
        Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                return collator.compare(o1.optString("label", ""), o2.optString("label", ""));
            }
        });
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            array.put(list.get(i));
        }
        return array.toString();
    }

    public String getLastAction() {
        return lastAction;
    }

    public void reconnect() {
        // Chains down to reconnectDelayed with an empty reason, no force, no immediate flag and a
        // fixed 200 passed as the delay argument.
        reconnectFor("", false);
    }

    public String getPickerStatus() {
        PickerController picker = this.picker;
        // The picker is read once into a local, so a concurrent release cannot null it between the
        // check and the call.
        return picker == null ? "选择器未启动" : picker.statusText();
    }

    public String getDeferReason() {
        return deferReason;
    }

    public boolean openPicker(boolean silent, boolean force) {
        PickerController picker = this.picker;
        return picker != null && picker.open(silent, force);
    }

    public long getConnectedAt() {
        return connectedAt;
    }

    public long getLastEventAt() {
        return lastEventAt;
    }

    public void reconnectFor(String reason, boolean force) {
        reconnectWith(reason, force, false);
    }

    public boolean isPickerShowing() {
        PickerController picker = this.picker;
        return picker != null && picker.isShowing();
    }

    public void stopAllAudio() {
        // Bumping the generation before stopping anything invalidates every outstanding
        // ActionGuard, so callbacks still in flight drop their results.
        audioGeneration += 1L;
        announceAudioStop("已停止所有音频");
        PickerController picker = this.picker;
        if (picker != null) {
            picker.stopAudio();
        }
        CarFeatureController features = carFeatures;
        if (features != null) {
            features.stopAllAudio();
        }
    }

    void stopSpeaking() {
        CarFeatureController features = carFeatures;
        if (features != null) {
            features.stopSpeakTask();
        }
    }

    public int getEventCount() {
        return eventCount;
    }

    public void reconnectWith(String reason, boolean force, boolean immediate) {
        // Every public reconnect entry point funnels here with the same fixed 200 and a true final
        // flag.
        reconnectDelayed(reason, force, immediate, 200, true);
    }

    public boolean hasListener(String key) {
        return actionDispatcher.isRegistered(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyConfiguration();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Posted before the foreground start so the periodic licence and state check runs even
        // when startForegroundMode() fails and onCreate returns early. The instance is also
        // published in that case.
        mainHandler.postDelayed(startupCheck, 3_000L);
        instance = this;
        if (!startForegroundMode()) return;
        ensureBusinessInit("onCreate");
    }

    @Override
    public void onDestroy() {
        OverlayWindow.getInstance(this).removeAll();
        MediaSessionBridge.release(this);
        LogWriter writer = logWriter;
        if (writer != null) {
            writer.close();
            logWriter = null;
        }
        updateActiveTarget(null);
        endActiveSession();
        KnobController controller = gattClient2;
        if (controller != null) {
            controller.close();
        }
        unsubscribe(subscription);
        SessionLog.flush();
        releaseResources();
        finishSession("服务结束");
        ResourceLifecycle lifecycle = wakeController;
        if (lifecycle != null) {
            lifecycle.stop();
        }
        mainHandler.removeCallbacks(startupCheck);
        mainHandler.removeCallbacks(stopScanTask);
        lastSeenTime = 0L;
        hideFloatingUi();
        updateServiceNotice("服务已停止");
        announceAudioStop("服务已停止");
        resetTimers();
        // Set after most of the teardown, but any startupCheck or guard that runs later sees it
        // and stops.
        destroyed = true;
        AutomationScheduler scheduler = automationScheduler;
        if (scheduler != null) {
            scheduler.cancel();
        }
        mainHandler.removeCallbacks(clearMessageTask);
        a11yKeyword = null;
        releaseWakeLock();
        Toast current = toast;
        if (current != null) {
            current.cancel();
        }
        recovery.suspend("服务已停止");
        actionDispatcher.clear();
        CarBridge bridge = carBridge;
        if (bridge != null) {
            bridge.release();
        }
        TtsPlayer player = audioRouter;
        if (player != null) {
            player.release();
        }
        // Only clears the static reference if it still points to this service, so a newer instance
        // created meanwhile is left in place.
        if (instance == this) {
            instance = null;
        }
        // If business init never started, only the common teardown above runs. Every pending
        // main-handler callback is dropped, and the receiver and watcher teardown below is
        // skipped.
        if (!started) {
            mainHandler.removeCallbacksAndMessages(null);
            super.onDestroy();
            return;
        }
        KeepAliveManager.getInstance(this).setEnabled(false);
        KeepAliveHelper helper = keepAliveHelper;
        if (helper != null) {
            helper.stop();
        }
        logAndBroadcast("服务销毁 — 仅亮屏且自启开启时尝试恢复");
        stopScanning();
        releaseWatchers();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so each unregister is guarded on its own.
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (Throwable ignored) {
        }
        try {
            unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
        mainHandler.removeCallbacks(idleRunnable);
        mainHandler.removeCallbacks(reconnectTask);
        stopReconnectLoop();
        mainHandler.removeCallbacks(disconnectTask);
        PickerController picker = this.picker;
        if (picker != null) {
            picker.dismiss();
            this.picker.release();
        }
        DeviceRepository repository = settings;
        if (repository != null) {
            repository.shutdown();
        }
        CarFeatureController features = carFeatures;
        if (features != null) {
            features.release();
        }
        EvccBridge evcc = evccBridge;
        if (evcc != null) {
            evcc.close();
        }
        releaseConnections();
        OverlayManager overlay = overlayManager;
        if (overlay != null) {
            overlay.hide();
        }
        VoiceEngine engine = voiceEngine;
        if (engine != null) {
            engine.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop-audio and handoff-resume commands are served without entering foreground mode or
        // business init, and never ask for a restart.
        if (intent != null && "com.lanvevio.jiplus.STOP_AUDIO".equals(intent.getAction())) {
            stopAllAudio();
            return START_NOT_STICKY;
        }
        if (intent != null && "com.lanvevio.jiplus.RESUME_JILISTEN".equals(intent.getAction())) {
            ListenHandoff.resume(intent.getStringExtra("handoff"));
            return START_NOT_STICKY;
        }
        if (!startForegroundMode()) {
            return START_NOT_STICKY;
        }
        String reason;
        // A null intent arrives when the system restarts a sticky service. The extra may also be
        // absent, in which case reason is null.
        if (intent == null) {
            reason = "service_start";
        } else {
            reason = intent.getStringExtra("wakeReason");
        }
        if (ensureBusinessInit(reason)) {
            startWatchers();
            onBluetoothWake(reason, false);
        }
        // Whether the system recreates the service after it is killed is decided per call by
        // RestartPolicy.
        return RestartPolicy.isSticky(this) ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopAllAudio();
        hideFloatingUi();
        updateServiceNotice("应用已退出");
        logAndBroadcast("onTaskRemoved — 监听服务继续运行，不重复拉起");
        super.onTaskRemoved(rootIntent);
    }

    /** Snapshot of the state an action was started in; {@link #isValid()} tells whether it still holds. */
    final class ActionGuard {
        /**
         * This initializer runs before any constructor body, so the guard captures the audio
         * generation current at creation; stopAllAudio() bumps it, which makes every guard built
         * earlier fail isValid().
         */
        final long generation = KnobService.this.audioGeneration;
        final String address;
        final String profileId;
        final String variant;
        final boolean strict;
        final String binding;
        final String scopeKey;
        final long scopeStamp;
        final long variantStamp;
        final long stateVersion;
        final boolean isKnob;
        final long deviceVersion;
        final long globalVersion;
        final String displayName;

        ActionGuard(String rawAddress) {
            this(rawAddress, "", true);
        }

        String key() {
            // With no variant the key is the normalized address plus a trailing "|", so
            // variant-less actions on one address share a key.
            return scopeKey.isEmpty() ? address + "|" : scopeKey + variant;
        }

        /**
         * Every snapshot taken at construction must still match: audio generation, licence,
         * service alive, mode version, active profile, address binding, scoped data stamps (only
         * when a variant was given) and device/global versions. Any single change makes the action
         * stale.
         */
        boolean isValid() {
            return generation == audioGeneration && PermissionUtil.isLicensed(KnobService.this) && !destroyed
                    && modeGate.isCurrent(isKnob, stateVersion) && profileId.equals(ProfileManager.current().id)
                    && binding.equals(bindingFor(address))
                    && (scopeKey.isEmpty() || dataWriter.isCurrent(scopeKey, variant, scopeStamp, variantStamp))
                    && KnobService.isDeviceCurrent(settings, address, deviceVersion, globalVersion);
        }

        ActionGuard(String rawAddress, String variant) {
            this(rawAddress, variant, true);
        }

        /**
         * The constructor normalizes the address first, so every later lookup and the stored
         * binding use the same form as bindingFor and the repository.
         */
        ActionGuard(String rawAddress, String variant, boolean strict) {
            address = DeviceRepository.normalizeAddress(rawAddress);
            profileId = ProfileManager.current().id;
            this.variant = variant;
            this.strict = strict;
            binding = bindingFor(address);
            scopeKey = variant.isEmpty() ? "" : ScopeKeys.build(address, profileId, ScopeKeys.normalize(variant));
            scopeStamp = dataWriter.stamp(scopeKey);
            variantStamp = dataWriter.stamp(scopeKey + variant);
            stateVersion = modeGate.version();
            DeviceRepository.DeviceEntry entry = settings.findDevice(address);
            isKnob = entry != null && "knob".equals(entry.kind);
            deviceVersion = settings.deviceVersion(address);
            globalVersion = settings.globalVersion();
            // When the address is the picker's active device, the picker's name takes precedence
            // over the stored display name.
            displayName = address.equals(picker.activeAddress()) ? picker.activeName() : settings.displayName(address);
        }
    }

    public static final class DeviceInfo {
        public boolean bound;
        public String label;
        public String description;
        public String kind;
        public int rssi;
        public long firstSeen;
        public long lastSeen;
        public BluetoothDevice device;
        public String address = "";
        public String name = "";
        public String model = "";
        public int slot = -1;
        public String source = "";
        public int batteryLevel = -2;
    }

    public class LocalBinder extends Binder {
        KnobService getService() {
            return KnobService.this;
        }
    }

    public interface MessageCallback {
        void onMessage(String text);
    }

    interface ActionCallback {
        void onAction(KnobAction action, String detail);
    }

    private static final class ActionContext {
        FunctionCatalog.FunctionEntry entry;
        ActionGuard guard;
        PickerController picker;
        long startedAt;
        String label;
        Runnable onDone;
        Runnable onTimeout;
        String status = "";
        String detail = "";
    }

    static final class PendingRequest {
        Runnable completionTask;
        Runnable timeoutTask;
        boolean cancelled;
        String status = "";
        final FunctionCatalog.FunctionEntry action;
        final String mac;
        final String actionId;
        final long timestamp;
        String detail;

        PendingRequest(FunctionCatalog.FunctionEntry action, String mac, String actionId, long timestamp, String detail) {
            this.action = action;
            this.mac = mac;
            this.actionId = actionId;
            this.timestamp = timestamp;
            // A null detail is stored as an empty string, so later code can read it without a null
            // check.
            this.detail = detail == null ? "" : detail;
        }
    }

    public static final class Adjustment {
        public final int target;
        public final int delta;
        public final int direction;
        public final String label;
        public final String detail;
        public final String source;

        public Adjustment(int target, int delta, String label, String detail, String source) {
            this.target = target;
            this.delta = delta;
            // The direction is the sign of delta: for example delta -5 gives -1, 0 gives 0 and 3
            // gives 1.
            direction = delta == 0 ? 0 : delta > 0 ? 1 : -1;
            // Null text fields become empty strings, so readers never need a null check.
            this.label = label == null ? "" : label;
            this.detail = detail == null ? "" : detail;
            this.source = source == null ? "" : source;
        }
    }
}
