package com.lanvevio.jiplus;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import com.valrivex.evcc.evccapi.EvccActionRequest;
import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccShellRequest;
import com.valrivex.evcc.evccapi.EvccShellResult;
import com.valrivex.evcc.evccapi.EvccSourceState;
import com.valrivex.evcc.evccapi.EvccValue;
import com.valrivex.evcc.evccapi.EvccVariableRecord;
import com.valrivex.evcc.evccapi.EvccVariableWriteRequest;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class KnobService extends Service {
    private static final long DEBOUNCE_MS = 700L;
    private static final long SETTLE_DELAY_MS = 2000L;
    private static volatile KnobService instance;

    public static final String STOP_AUDIO_ACTION = "com.lanvevio.jiplus.STOP_AUDIO";
    public static final String RESUME_JILISTEN_ACTION = "com.lanvevio.jiplus.RESUME_JILISTEN";

    public static final String LOG_ACTION = "com.lanvevio.jiplus.LOG";
    public static final String EVENT_ACTION = "com.lanvevio.jiplus.EVENT";
    public static final String CANDIDATE_ACTION = "com.lanvevio.jiplus.CANDIDATE";
    public static final String STATUS_ACTION = "com.lanvevio.jiplus.STATUS";
    public static final String ACTION_GATT_STATE = "com.lanvevio.jiplus.GATT_STATE";
    public static final String ACTION_BATTERY = "com.lanvevio.jiplus.BATTERY";
    public static final String ACTION_UPDATE = "com.lanvevio.jiplus.UPDATE";

    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";

    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_PICKER = "com.lanvevio.jiplus.EVCC_PICKER";
    public static final String ACTION_EVCC_DUMP = "com.lanvevio.jiplus.EVCC_DUMP";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";
    public static final String ACTION_EVCC_VARIABLES = "com.lanvevio.jiplus.EVCC_VARIABLES";
    public static final String ACTION_EVCC_SOURCES = "com.lanvevio.jiplus.EVCC_SOURCES";
    public static final String EVCC_RESULT_ACTION = "com.lanvevio.jiplus.EVCC_RESULT";
    public static final String ACTION_EVCC_EVENT = "com.lanvevio.jiplus.EVCC_EVENT";
    public static final String ACTION_VEHICLE_PROFILES = "com.lanvevio.jiplus.VEHICLE_PROFILES";

    private static final long sessionTimeoutMillis = 20000L;
    private static final long PRESS_DELAY_MS = 500L;
    private static final long DUPLICATE_WINDOW_MS = 35L;
    private static final long debounceMillis = 220L;
    private static final int DIRECTORY_LIMIT = 200;
    private static final int CONNECT_TIMEOUT_MS = 350_000;
    private static final int BATCH_LIMIT = 40;
    private static final int LARGE_BATCH_LIMIT = 80;
    private static final long SCAN_INTERVAL_MS = 5L * 1000L;
    private static final long RETRY_DELAY_MS = 20L * 1000L;
    private static final long CANDIDATE_WINDOW_MS = 60_000L;
    /**
     * 18 × 60 × 1000 = 1,080,000 ms.
     */
    private static final long IDLE_TIMEOUT_MS = 18 * 60 * 1000L;

    private static final class PendingAction {
        FunctionCatalog.Binding button;
        ActionContext session;
        FloatingSelector controller;
        long startedAt;
        String label;
        Runnable onSuccess;
        Runnable cancelTask;
        String key = "", detail = "";
    }

    static final class PendingRequest {
        final FunctionCatalog.Binding action;
        final String mac;
        final String actionId;
        final long timestamp;
        String detail;
        String status = "";
        boolean cancelled;
        Runnable timeoutTask;
        Runnable completionTask;

        PendingRequest(FunctionCatalog.Binding action, String mac, String actionId, long timestamp, String detail) {
            this.action = action;
            this.mac = mac;
            this.actionId = actionId;
            this.timestamp = timestamp;
            // A null detail is stored as "", so readers never need a null check.
            this.detail = detail == null ? "" : detail;
        }
    }

    public static final class DeviceInfo {
        public String name, address, kind;
        public int rssi, slot = -1, battery = -2;
        public boolean connected;
        public String status = "";
        public long firstSeen, lastSeen;
        public BluetoothDevice device;
        public String label = "", description = "", note = "";
    }

    /**
     * Returns this service object to clients that bind in the same process.
     */
    public class LocalBinder extends Binder { KnobService getService() { return KnobService.this; } }

    private BooleanSupplier busyCheck;
    private boolean scanActive;
    private Boolean lastGattConnected;
    private long lastConnectAt;
    private int lastBattery = -1;
    Toast toast;
    private int retryCount;
    private boolean connecting;
    private long lastAckTime;
    private boolean menuOpen;
    private long selectorOpenedAt;
    private Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            return;
        }
    };
    private String currentMenuKey = "";
    private boolean awaitingResume;
    private long lastActionTime;
    private long lastRequestAt;
    private DeviceRepository settings;
    private long lastScanStartAt;
    FunctionCatalog functionCatalog;
    private long lastScanStopAt;
    private long lastWakeAt;
    private ShortcutSheet cardPanel;
    private int scanAttempts;
    private volatile boolean carConnected;
    private boolean batteryRefreshPending;
    private KnobKeyServerBinder linkManager;
    private long lastEventAt;
    private long lastCandidateAt;
    private long lastStatusAt;
    private long lastBatteryAt;
    private long lastUpdateCheckAt;
    private CompanionOverlay statusTracker;
    private LogUploader bleCallbacks;
    private boolean batteryRetryCompletion;
    private boolean started;
    private boolean foreground;
    private long lastLightAt;
    private boolean lightPending;
    private long lastHeartbeatAt;
    private boolean screenOn;
    private boolean notificationShown;
    private BluetoothLeScanner leScanner;
    private SwitchStateMonitor linkMonitor;
    private long lastReconnectAt;
    private boolean paused;
    private boolean receiversRegistered;
    private boolean destroyed;
    private long lastKeyAt;
    private long lastDisconnectAt;
    private long lastCommandAt;
    private long lastGattEventAt;
    long lastInputAt;
    private long lastNotifyAt;
    private long lastWriteAt;
    private int gattState;
    private long lastToastAt;
    private boolean lightEnabled;
    private KnobController knobConnection;
    private byte[] lastPacket;
    private boolean rgbSupported;
    private boolean gattReady;
    private boolean wakePending;
    private int lastSlot;
    private int lastKeyCode;
    private ScanCallback scanCallback;
    private final ReconnectGuard commandQueue = new ReconnectGuard();
    private final ScanDecider wakeStateMachine = new ScanDecider();
    private final IBinder binder = new LocalBinder();
    /**
     * Both handlers run on the main looper. removeCallbacks only cancels posts made through the
     * same handler.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private final BluetoothRecoveryController recoveryController = new BluetoothRecoveryController(new BluetoothRecoveryController.BluetoothHost() {
        // elapsedRealtime is monotonic and counts deep sleep, so delays are unaffected by
        // wall-clock changes.
        @Override public long currentTimeMillis() { return SystemClock.elapsedRealtime(); }
        @Override public void cancelCallback(Runnable task) { mainHandler.removeCallbacks(task); }
        @Override public boolean enableBluetooth() {
            return BluetoothAdapter.getDefaultAdapter().enable();
        }
        @Override public void postDelayed(Runnable task, long delayMs) { mainHandler.postDelayed(task, delayMs); }
        @Override public void notifyResult(boolean success, String message) {
            logAndBroadcast("\u84dd\u7259\u6062\u590d\uff1a" + message);
            updateStatus(message);
            showToast(message);
            // Reconnection is tried only while the service is alive, not paused, the screen is on,
            // the feature is enabled and the adapter is on. The 800 ms delay lets the adapter
            // settle after recovery.
            if (!destroyed && !paused && isScreenOn() && settings != null && settings.isEnabled()) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null && adapter.isEnabled()) {
                    if (knobConnection != null) knobConnection.onWake();
                    mainHandler.postDelayed(reconnectTask, 800L);
                }
            }
        }
        @Override public int getBluetoothState() {
            // -1 is returned when there is no adapter or the query throws.
            int state = -1;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) state = adapter.getState();
            } catch (RuntimeException ignored) {}
            return state;
        }
        @Override public void disableBluetooth() {
            stopScanning();
        }
        @Override public boolean requestDisable() {
            return BluetoothAdapter.getDefaultAdapter().disable();
        }
        @Override public boolean hasPermission(boolean enable) {
            return canAutoRelay(enable);
        }
    });
    private final BluetoothRecoveryController recovery = recoveryController;
    private long[] deviceIds = new long[0];
    private String currentDevice = "";
    private final GameSession wakeController = new GameSession(new GameSession.Host() {
        @Override public void postDelayed(Runnable runnable, long delay) { mainHandler.postDelayed(runnable, delay); }
        @Override public long uptime() { return SystemClock.elapsedRealtime(); }
        @Override public void flushInput() { exitGameMode(); }
        @Override public void cancel(Runnable runnable) { mainHandler.removeCallbacks(runnable); }
        @Override public void releaseKey(String key) { restoreNativeLighting(key); }
    });
    private final Runnable timeoutTask = new Runnable() {
        @Override public void run() { removeTask("\u73a9\u6cd5\u51c6\u5907\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"); }
    };
    private final Runnable stateCheckTask = new Runnable() {
        // This polls every 250 ms while the wake controller is active. It stops itself when
        // inactive and removes the task once the ready conditions no longer hold.
        @Override public void run() {
            if (!wakeController.isActive()) return;
            if (!isReadyToRun()) {
                removeTask("\u8bbe\u5907\u3001\u8f66\u578b\u6216\u76d1\u542c\u72b6\u6001\u5df2\u6539\u53d8");
                return;
            }
            mainHandler.postDelayed(this, 250L);
        }
    };
    private final KeyEventDebouncer actionQueue = new KeyEventDebouncer();
    private final ModeFlags.SuppressedKeys eventDispatcher = new ModeFlags.SuppressedKeys();
    private String statusTitle = "\u672a\u542f\u7528";
    private final Map<String, Long> deviceTimestamps = new LinkedHashMap<>();
    private final Map<String, String> deviceNames = new LinkedHashMap<>();
    private Runnable delayedTask = new Runnable() {
        @Override
        public void run() {
            return;
        }
    };
    private String lastDeviceId;
    private final Map<String, DeviceInfo> devices = new LinkedHashMap<>();
    private final Map<String, Integer> attemptCounts = new LinkedHashMap<>();
    private BondCache bondCache;
    private final Map<String, Long> lastSeenTimes = new HashMap<>();
    private final Map<String, Long> expiryByMac = new LinkedHashMap<>();
    private final Map<String, Long> deviceLastSeen = new LinkedHashMap<>();
    private String activeMac = "";
    private final Set<String> activeKeys = new HashSet<>();
    private final Set<String> pendingKeys = new HashSet<>();
    private final RangeUtil autoLockTimer = new RangeUtil();

    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            onBluetoothWake("adapter_or_screen", false);
        }
    };
    private final Runnable retryTask = () -> { if (KnobService.this.otaUpdater != null) KnobService.this.otaUpdater.checkUpdate(false); };
    private long lastRetryAt;

    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };
    private final Runnable connectTimeout = () -> releaseSession(KnobService.this.connectCallback);
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            lastSeenTime = 0L;
            onThemeChanged();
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
                WakeRetry.reset();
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
                if (commandExecutor != null) {
                    commandExecutor.resume();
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

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                // 蓝牙打开后延迟尝试恢复。
                if (recovery.isRecovering()){
                return;
        }
                recovery.resetCounters();
                // The 800 ms delay gives the adapter time to settle after STATE_ON before the wake
                // path scans.
                mainHandler.postDelayed(scanRunnable, 800L);
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                // The controller is put to sleep on both TURNING_OFF and OFF, including internal
                // toggles. Only an external switch-off suspends recovery.
                if (knobConnection != null){
                    knobConnection.onSleep();
                }
                if (!recovery.isRecovering()) {
                    recovery.abortRecovery("蓝牙被外部关闭，等待车主或系统开启");
                    refreshDisplay();
                    updateStatus("蓝牙未打开");
                }
            }
        }
    };
    private volatile String lastStatusText = "尚未连接";
    private final Map<String, Long> keyTimers = new HashMap<>();
    private String lastEvent;
    private MijiaPairing.PairingSession connectCallback;
    private String lastMac;
    private String lastName;
    private volatile String pendingStatus;
    private String pendingDetail = "";
    private int reconnectAttempts;
    private Runnable pendingToastTask;
    private String lastHint;
    private String lastAction = "";
    final Runnable clearMessageTask = () -> flushPendingStatus();
    private final Runnable pauseResumeTask = this::resumeIfPaused;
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
    private final Map<String, String> deviceLabels = new LinkedHashMap<>();
    private final Map<String, Long> lastLightTimes = new HashMap<>();

    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            runScanCycle(false, false);
        }
    };
    private final Map<String, MenuNavigator> activeStates = new HashMap<>();
    private String selectedSource;
    private String selectedQuery;
    private String selectedArea;
    private Runnable heartbeatRunnable;

    private void runMappedAction(
                String sourceTag, KeyPlans.KeyPlan plan, String slotName, String detail, int pressType) {
        // The key must not be null. Whether it is empty decides which hint is shown: no function
        // matched, or the matched function changed or cannot take this step.
        String key = plan.slotOf(slotName);
        FunctionCatalog.Binding info = functionCatalog.findBinding(key);
        KeyPlans.KeyAction step = KeyPlans.actions.get(slotName);
        if (info == null || step == null || !KeyPlans.isApplicable(step, info)) {
            showHint(sourceTag, detail,
                    key.isEmpty() ? "此操作未匹配功能，请在按键推荐方案中选择" : "所选功能已改变或不支持此操作，请重新匹配", false);
            return;
        }
        executeAction(key, pressType, step.step, false, 0, new ActionContext(sourceTag, detail), step);
    }

    // 只保留可实时读取的属性，再批量读取其当前值
    private void sendPropertySelection(EvccClient.PropertyListener listener, List<EvccPropertyRecord> directory, String message) {
        // An upstream error is passed on unchanged with the directory as given. No read is tried.
        if (message != null) {
            listener.onResult(directory, message);
            return;
        }
        // A null or empty directory counts as success with an empty list and a null message.
        if (directory == null || directory.isEmpty()) {
            listener.onResult(new ArrayList<>(), null);
            return;
        }
        // The key source/id/area merges duplicate records. The LinkedHashMap keeps the order in
        // which each key was first seen. For source "a", id 12 and area 0 the key is "a/12/0".
        Map<String, EvccPropertySelector> selectors = new LinkedHashMap<>();
        for (EvccPropertyRecord record : directory) {
            // Records with no descriptor or a canonicalId of 0 or less cannot be read live, so
            // they are dropped.
            if (record == null || record.descriptor == null || record.descriptor.canonicalId <= 0) continue;
            // Only records whose status is AVAILABLE or OK are read. Any other status, including
            // null, is skipped.
            if (!"AVAILABLE".equals(record.status) && !"OK".equals(record.status)) continue;
            // A null or blank resolvedSource falls back to the descriptor's own source.
            String source = record.resolvedSource == null || record.resolvedSource.trim().isEmpty() ? record.descriptor.source : record.resolvedSource;
            selectors.put(source + "/" + record.descriptor.canonicalId + "/" + record.descriptor.areaId,
                    new EvccPropertySelector(record.descriptor.canonicalId, source, record.descriptor.areaId));
        }
        // The original directory is still passed back with the message, so the caller can show the
        // status of each record.
        if (selectors.isEmpty()) {
            listener.onResult(directory, "目录返回了记录，但没有可用于实时读取的属性；请查看各项请求状态与 EVCC 说明");
            return;
        }
        // The count is taken before the asynchronous read. The callback therefore reports how many
        // merged selectors were requested, not how many raw records came in.
        int requestedCount = selectors.size();
        commandExecutor.readSelectors(new ArrayList<>(selectors.values()), true,
                (values, readFailure) -> notifyPropertyList(listener, requestedCount, values, readFailure));
    }

    private void logIfLicensed(String message) {
        // When unlicensed, nothing is formatted or broadcast.
        if (!LicenseManager.isLicensed(this)) {
            return;
        }
        logAndBroadcast(message);
    }

    private void runEvccDiagnostic(String search, boolean deepDump, boolean details, int limit) {
        queryEvccDirectory(search, deepDump, details, limit, true);
    }

    private void broadcastDirectoryResult(String error, String itemsJson) {
        broadcastDirectory(error, itemsJson, false);
    }

    private void releaseLinkMonitor() {
        SwitchStateMonitor monitor = linkMonitor;
        if (monitor == null) {
            return;
        }
        // Anything thrown by release is swallowed. The field is cleared either way, so a second
        // call does nothing.
        try {
            monitor.release();
        } catch (Throwable ignored) {
        }
        linkMonitor = null;
    }

    // 依次执行组合步骤，每步按其延迟投递到主线程
    private void scheduleSteps(List<DeviceRepository.ActionDelay> steps, int index,
                               int step, int count, boolean wasLongPress, int nestedLevel, ActionContext context) {
        // Each call schedules only one step, and the next step is scheduled only after this one
        // has run. Delays therefore add up: delays 100, 0 and 200 ms run the steps at about 100,
        // 100 and 300 ms. Null steps are skipped straight away without a post.
        if (context != null && !context.isValid()) return;
        if (steps == null || index >= steps.size()) return;
        DeviceRepository.ActionDelay item = steps.get(index);
        if (item == null) {
            scheduleSteps(steps, index + 1, step, count, wasLongPress, nestedLevel, context);
            return;
        }
        // The generation is read again each time a step is scheduled. So the check below compares
        // against the generation when the previous step ran, not when the combo began. When a
        // context is present, only its isActive check stops the chain.
        long generation = wakeController.getGeneration();
        Runnable runStep = new Runnable() {
            @Override public void run() {
                // 无会话时，若唤醒代次已变则放弃后续步骤
                if (context == null && !wakeController.isStillCurrent(true, generation)) return;
                runActionNested(item.action, step, count, wasLongPress, nestedLevel, context);
                scheduleSteps(steps, index + 1, step, count, wasLongPress, nestedLevel, context);
            }
        };
        if (item.delayMs > 0) mainHandler.postDelayed(runStep, item.delayMs);
        else mainHandler.post(runStep);
    }

    private void deliverIfVehicleMatches(String requestedModel, EvccClient.PropertyListener listener,
                                          List<EvccPropertyRecord> values, String message) {
        // requestedModel must not be null. A model change or a lost license returns null values,
        // so stale results are never handed over.
        if (!requestedModel.equals(CarModels.getCurrent().id) || !LicenseManager.isLicensed(this)) {
            listener.onResult(null, "\u8f66\u578b\u6216\u6388\u6743\u5df2\u6539\u53d8");
            return;
        }
        listener.onResult(values, message);
    }

    private void queryEvccDirectory(String search, boolean deepDump, boolean details, int limit, boolean fullDiagnostic) {
        if (commandExecutor == null) {
            broadcastDirectoryResult("EVCC 服务未就绪", null);
            return;
        }
        logAndBroadcast((fullDiagnostic ? "EVCC 诊断开始" : "EVCC 点选目录")
                + "：属性目录 query=\"" + (search == null ? "" : search) + "\" includeValues=" + deepDump
                + " mode=" + (details ? "LIVE_FULL_SCAN" : "DIRECTORY"));
        commandExecutor.listLiveDirectory(search, deepDump, details, limit, new EvccClient.PropertyListener() {
            @Override public void onResult(List<EvccPropertyRecord> values, String message) {
                JSONArray output = new JSONArray();
                int count = 0;
                // Results count as limited when there are 200 or more. A list of exactly 200 is
                // flagged, because it may have been cut off at the limit.
                boolean limited = values != null && values.size() >= DIRECTORY_LIMIT;
                if (values != null) for (EvccPropertyRecord record : values) {
                    EvccPropertyDescriptor descriptor = record == null ? null : record.descriptor;
                    if (descriptor == null) continue;
                    // The count goes up before the JSON is built. An entry whose put throws is
                    // still counted but is left out of the output.
                    count++;
                    try {
                        JSONObject entry = new JSONObject()
                                .put("id", descriptor.canonicalId)
                                .put("name", descriptor.name)
                                .put("nativeId", descriptor.nativeId)
                                .put("hexId", descriptor.hexId)
                                .put("description", descriptor.description)
                                .put("source", descriptor.source)
                                .put("areaId", descriptor.areaId)
                                .put("areaName", descriptor.areaName)
                                .put("areaType", descriptor.areaType)
                                .put("dataType", descriptor.dataType)
                                .put("access", descriptor.access)
                                .put("changeMode", descriptor.changeMode)
                                .put("group", descriptor.group)
                                .put("userNote", descriptor.userNote);
                        JSONArray enums = new JSONArray();
                        if (descriptor.enumOptions != null) for (String item : descriptor.enumOptions) enums.put(item);
                        entry.put("enumOptions", enums);
                        if (record.value != null) {
                            // displayValue is preferred over rawValue. When record.value is null,
                            // the "value" key is left out.
                            String shown = record.value.displayValue != null ? record.value.displayValue : record.value.rawValue;
                            entry.put("value", shown);
                        }
                        output.put(entry);
                        if (fullDiagnostic) logAndBroadcast("EVCC 原始属性 " + entry.toString());
                    } catch (Exception ignored) {
                    }
                }
                // The stored properties are replaced by this result even when the message reports
                // an error.
                connector.setProperties(output);
                logAndBroadcast("EVCC 诊断结束：属性目录 count=" + count
                        + (message == null || message.isEmpty() ? " status=OK" : " error=" + message));
                sendJsonArrayChunked(message, output, limited);
            }
        });
    }

    private void broadcastDirectory(String error, String itemsJson, boolean truncated) {
        Intent intent = new Intent(ACTION_EVCC_DIRECTORY);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra("error", error == null ? "" : error);
        intent.putExtra("items", itemsJson == null ? "[]" : itemsJson);
        intent.putExtra("truncated", truncated);
        // If sendBroadcast throws, for example because the payload is too large, a second
        // broadcast with empty items and a fixed error is sent. That fallback does not set the
        // truncated extra. If it also fails, the error is swallowed.
        try {
            sendBroadcast(intent);
        } catch (Throwable throwable) {
            logAndBroadcast("EVCC 属性目录结果过大，已阻止广播崩溃: " + throwable.getClass().getSimpleName());
            Intent truncatedIntent = new Intent(ACTION_EVCC_DIRECTORY);
            truncatedIntent.setPackage(getPackageName());
            truncatedIntent.putExtra("error", "属性目录结果过大，请输入属性名称或 ID 搜索");
            truncatedIntent.putExtra("items", "[]");
            try {
                sendBroadcast(truncatedIntent);
            } catch (Throwable ignored) {
            }
        }
    }

    private static int clampByte(int value) {
        // The value is clamped to 0..255: -5 gives 0 and 300 gives 255.
        return Math.max(0, Math.min(255, value));
    }

    private boolean isSupportedTarget(String target) {
        if (PlaybackUri.isKnown(target) || ReadyChecker.isEvaAction(target)) return true;
        // Targets are first checked as they are. A catalog key is then checked the same way after
        // lookup. With no catalog, only the direct checks apply.
        FunctionCatalog.Binding entry = functionCatalog == null ? null : functionCatalog.findBinding(target);
        return entry != null && (PlaybackUri.isKnown(entry.action)
                || BroadcastPolicy.hasActionPrefix(entry.action)
                || AdbCommands.isLocalAdbCommand(entry.action)
                || ReadyChecker.isEvaAction(entry.action));
    }

    private void runPendingAction(PendingAction pending) {
        postPending(pending);
    }

    /**
     * This always logs and returns false.
     */
    private boolean supportsRgbLight() {
        logAndBroadcast("\u5f53\u524d\u8bbe\u5907\u534f\u8bae\u672a\u5b9a\u4e49 RGB \u706f\u5149\u63a7\u5236");
        return false;
    }

    public static void dispatchToService(String action, boolean longPress) {
        // The instance is read again on the main thread. A post queued before the service was
        // destroyed or replaced is then dropped instead of reaching a stale service. This does
        // nothing when no instance exists.
        KnobService svc = instance;
        if (svc == null) return;
        svc.mainHandler.post(new Runnable() {
            @Override public void run() {
                KnobService current = instance;
                if (current == svc && !svc.destroyed) {
                    svc.onBluetoothWake(action, longPress);
                }
            }
        });
    }

    private void broadcastDirectoryChunk(String error, JSONArray page, int offset, boolean append, boolean truncated) {
        Intent intent = new Intent(ACTION_EVCC_DIRECTORY);
        intent.setPackage(getPackageName());
        intent.putExtra("error", error == null ? "" : error);
        intent.putExtra("items", page == null ? "[]" : page.toString());
        intent.putExtra("append", append);
        // chunkIndex carries the offset the caller passed in.
        intent.putExtra("chunkIndex", offset);
        intent.putExtra("truncated", truncated);
        // A failed chunk is only logged. Nothing is re-sent, so a receiver building the list may
        // miss that chunk.
        try {
            sendBroadcast(intent);
        } catch (Throwable throwable) {
            logAndBroadcast("EVCC 属性目录分段广播失败: " + throwable.getClass().getSimpleName());
        }
    }

    private static void removeKeysWithPrefix(Map<String, Long> timestamps, String prefix) {
        // The "/" is added so that prefix "ab" removes "ab/x" but keeps "abc/x" and the bare key
        // "ab".
        String marker = prefix + "/";
        Iterator<String> iterator = timestamps.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Keys are removed through the iterator, so the map is not changed behind the loop,
            // which would throw ConcurrentModificationException.
            if (key.startsWith(marker)) iterator.remove();
        }
    }

    private void triggerEnterEvent() {
        FunctionCatalog.Binding info = session.selectedEntry();
        // Nothing is done when no entry is selected. Only scenes bound to "enter" for the current
        // scope and the selected entry id run.
        if (info == null) return;
        List<DeviceRepository.FlowRule> scenes = settings.findScenes("enter", session.currentScope(), info.id);
        if (!scenes.isEmpty()) executeItems(scenes, 0, 49, 0);
    }

    // 输入已确定且与原功能名一致时立即提交，否则延迟后再确认
    private void scheduleUpdate(PendingAction pending, String currentKey, String raw) {
        // An entry that is no longer the current pending one is ignored. A null key is stored as
        // "" and a null raw is treated as "".
        if (!isPendingCurrent(pending)) return;
        pending.key = currentKey == null ? "" : currentKey;
        if (raw == null) raw = "";
        pending.detail = raw;
        if (raw.isEmpty() && !pending.key.trim().isEmpty()
                && (pending.label.isEmpty() || StatusTextFormatter.formatValue(pending.button, pending.label)
                        .equals(StatusTextFormatter.formatValue(pending.button, pending.key)))) {
            postPending(pending);
        } else {
            Runnable task = pending.onSuccess = () -> runPendingAction(pending);
            mainHandler.postDelayed(task, 350L);
        }
    }

    /**
     * This always logs and returns false.
     */
    private boolean canWriteLight() {
        logAndBroadcast("\u706f\u6548\u5199\u5165\u5931\u8d25\uff1aGATT \u672a\u5c31\u7eea\uff0c\u8bf7\u91cd\u65b0\u9a8c\u8bc1");
        return false;
    }

	private static final long DEFAULT_DELAY_MS = 500L;

	private static final long SHORT_DELAY_MS = 35L;

	private static final int DEFAULT_LIMIT = 200;

	private boolean autoLock;

	private RotaryPickerOverlay activeSession;

	CarFeatureController commandExecutor;

	private FloatingSelector session;

	private long lastIdleMillis;

	private long accumulatedMillis;

	private long gattReadyAt;

	private boolean idleChecking;

	private BleController gattClient;

	RuleEngine carBridge;

	private long lastProfileSwitchAt;

	private long idleSince;

	private int simulatedSequence;

	private boolean collectionDone;

	/** 推送给 UI 层的状态字符串 */
	private String statusText = "未启用";

	private String activeCardKey;

	private final Map<String, Timer> activeSessions = new HashMap<>();

	private final Map<AutomationSession, String> pendingLinks = new HashMap<>();

	private final Set<String> relayGattMacs = new HashSet<>();

	private long idleBaselineStart;

    private final GattConnectionGuard appStateController = new GattConnectionGuard();

	private String evccError;

	private String pendingMac;
    private final ActionPolicy bondRegistry = new ActionPolicy();
    private final RetryBackoffTracker broadcastTracker = new RetryBackoffTracker();

	private String lastAddress;

	/**
	 * Splits the array into chunks and sends them in order; non-object entries are skipped and a
	 * null array sends "[]". Every chunk after the first is flagged as a continuation.
	 */
	private void sendJsonArrayChunked(String key, JSONArray array, boolean flag) {
		if (array == null) {
			broadcastDirectory(key, "[]", flag);
			return;
		}
		JSONArray chunk = new JSONArray();
		int chunkIndex = 0;
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null) {
				chunk.put(object);
				// 单批序列化长度达到上限时，先发出之前攒下的部分
				if (chunk.toString().length() >= 350000) {
					chunk.remove(chunk.length() - 1);
					broadcastDirectoryChunk(key, chunk, chunkIndex, chunkIndex > 0, flag);
					chunkIndex++;
					chunk = new JSONArray();
					chunk.put(object);
				}
			}
		}
		// The trailing chunk is always sent, even when empty, so an array with no objects still
		// produces one chunk at index 0.
		broadcastDirectoryChunk(key, chunk, chunkIndex, chunkIndex > 0, flag);
	}

	/**
	 * 退出玩法：撤销玩法相关的延迟任务并清空玩法状态
	 */
	/** Ends the running knob game, if any, with the reason shown to the player. */
	public void endGame(String reason) { removeTask(reason); }

    /** Reads the named vehicle properties live (a filtered listing of up to 100 records). */
    public void requestProperties(String idOrName, EvccClient.PropertyListener listener) {
        if (commandExecutor == null) {
            listener.onResult(null, "后台尚未就绪");
            return;
        }
        commandExecutor.listLiveDirectory(idOrName, false, true, 100, listener);
    }

    /**
     * The checks a rule must pass before it is saved or switched on: its variables, geofence,
     * playback and device-change triggers. The callback gets "" when it passes, else the reason.
     */
    /** The current values of one property, read live, as display texts. */
    void loadPropertyValues(String id, ActionStore.ValuesCallback callback) {
        requestProperties(id, (records, error) -> {
            java.util.List<String> values = new java.util.ArrayList<>();
            if (records != null) {
                for (com.valrivex.evcc.evccapi.EvccPropertyRecord record : records) {
                    if (record.value != null) values.add(record.value.displayValue);
                }
            }
            callback.onValues(values, error);
        });
    }

    public void requestLogs(AutomationStore.Rule rule, java.util.function.Consumer<String> callback) {
        String error = "";
        try {
            DelayCodec.validateRule(rule);
            GeoRules.validateTrigger(rule);
            JiListenPlaybackState.validateTrigger(rule);
            DeviceStatePoller.validateChangeTrigger(rule);
        } catch (org.json.JSONException e) {
            error = e.getMessage() == null ? "规则无效" : e.getMessage();
        }
        String result = error;
        mainHandler.post(() -> callback.accept(result));
    }

    /** Stops the current run of this rule, if one is running; its status shows the stop. */
    public void stopRule(String ruleId) {
        actionDispatcher.stop(ruleId);
    }

    /** Reads one property record for the automation importer; the callback runs on the main thread. */
    public void readRecord(AutomationRuleConverter.PropertyKey key, EvccClient.PropertyRecordListener callback) {
        commandExecutor.readProperty(key.toSelector(), callback);
    }

	private void removeTask(String reason) {
		wakeController.abort(reason);
	}

	private void exitGameMode() {
		mainHandler.removeCallbacks(timeoutTask);
		mainHandler.removeCallbacks(stateCheckTask);
		collectionDone = false;
		evccError = "";
		String summary = "玩法已退出，已清理玩法任务及声音";
		logAndBroadcast(summary);
	}

	/**
	 * 清理指定 MAC 上的所有状态（mac 为 null 时清理全部）
	 */
	private void clearSessionsFor(String mac) {
		RotaryPickerOverlay s = activeSession;
		// A null mac clears every device.
		if (s != null && (mac == null || mac.equals(s.title))) {
			dismissRotaryPicker();
		}
		if (mac == null || mac.equals(currentMenuKey)) {
			currentMenuKey = "";
			pendingDetail   = "";
			lastDeviceId      = "";
			menuOpen        = false;
		}
		if (mac == null) {
			activeStates.clear();
		} else {
			Iterator<String> it = activeStates.keySet().iterator();
			while (it.hasNext()) {
				// Keys are built as "mac|...". Matching on the separator keeps one MAC from
				// removing keys of another MAC that merely shares its prefix.
				if (it.next().startsWith(mac + "|")) it.remove();
			}
		}
	}

	private void dispatchRequest(String uri, String title) {
		dispatchFunction(uri, title, null);
	}

	private boolean isScreenOn() {
		try {
			PowerManager pm = (PowerManager) getSystemService("power");
			// A missing PowerManager, or any failure, counts as screen on, so callers are not
			// blocked.
			return pm != null ? pm.isInteractive() : true;
		} catch (Throwable ignored) {
			return true;
		}
	}

	/**
	 * 投递到主线程执行
	 */
	private void postPickerAction(final PendingAction action, final String text, final String key) {
		mainHandler.post(() -> scheduleUpdate(action, text, key));
	}

	/**
	 * 锁定功能选择器当前选中的功能。
	 *
	 * @param force {@code true} 表示手动选中，{@code false} 表示停留后自动锁定
	 */
	private void lockSelectedFunction(boolean force) {
		FunctionCatalog.Binding entry = session.getSelectedBinding();
		if (entry == null) {
			logAndBroadcast("功能选择器没有可执行的功能");
			session.showEmptyState(settings.getSelectorDuration());
			return;
		}
		// 手动选中已知功能时直接执行
		if (force && PlaybackUri.isKnown(entry.action)) {
			commandExecutor.executeFeatureOnPriority(entry, 0, session.getCurrentId());
			return;
		}
		String label = VehicleLabels.functionLabel(entry);
		setSelectorVisible(true);
		session.selectBinding(entry);
		postSelectorUpdate(entry, "已锁定，" + label, false, true, true);
		mainHandler.post(() -> showLockedMessage(label));
		settings.setSelectorActiveFunctionFor(session.getCurrentId(), entry.id);
		String logText = (force ? "已选中 " : "停留 " + (settings.getDwellAutoLockSeconds(session.getCurrentId())) + " 秒，已自动锁定：")
				+ entry.title;
		logAndBroadcast(logText);
		if (force) {
			triggerEnterEvent();
		}
	}

	/**
	 * 清理中转会话已改变的设备所对应的会话与任务
	 */
	private void removeStaleSessions() {
		// Keys are iterated over a copy because entries are removed inside the loop.
		for (String key : new ArrayList<>(activeSessions.keySet())) {
			if (isRelaySessionChanged(key)) {
				Timer timer = activeSessions.remove(key);
				activeKeys.remove(key);
				timer.close();
			}
		}
		if (isRelaySessionChanged(activeCardKey)) {
			closeTransport();
		}
		for (AutomationSession link : new ArrayList<>(pendingLinks.keySet())) {
			String key = pendingLinks.get(link);
			if (isRelaySessionChanged(key)) {
				pendingLinks.remove(link);
				link.close();
			}
		}
		actionQueue.clearAll();
		if (isRelaySessionChanged(evccError)) {
			collectionDone = false;
			evccError = "";
		}
		if (session != null && isRelaySessionChanged(session.getCurrentId())) {
			cancelAutoLock();
		}
		if (isRelaySessionChanged(bondRegistry.getPendingId())) {
			restoreGesture("中转会话已改变");
		}
		// removeTask runs at most once, however many actions match.
		for (String mac : wakeController.getActions()) {
			if (isRelaySessionChanged(mac)) {
				removeTask("中转会话已改变");
				break;
			}
		}
		for (String key : new ArrayList<>(deviceLabels.keySet())) {
			if (isRelaySessionChanged(key)) {
				String label = deviceLabels.remove(key);
				if (commandExecutor != null) commandExecutor.speakWithText(label);
			}
		}
		// The profile loop needs both the executor and the settings.
		if (commandExecutor == null || settings == null) return;
		for (DeviceRepository.DeviceInfo entry : settings.loadProfiles()) {
			if (isRelaySessionChanged(entry.mac)) commandExecutor.speakWithText(entry.mac + "|");
		}
	}

	private void sendEvccEventBroadcast(String eventJson) {
		Intent i = new Intent(ACTION_EVCC_EVENT);
		i.setPackage(getPackageName());
		i.putExtra("item", eventJson == null ? "{}" : eventJson);
		sendBroadcast(i);
	}

	private void dispatchFunction(String uri, String active, FunctionCatalog.Binding origin) {
		if (!LicenseManager.isLicensed(this) || destroyed || !isScreenOn()) return;
		String boundKey = CarModels.getCurrent().id;
		String key = DeviceRepository.normalizeKey(
				(active == null || active.isEmpty()) ? settings.getCurrentMac() : active);
		long deviceRevision = settings.getCombinedRevision(key);
		long revision = settings.getEnabledRevision();
		// Revisions and keys are captured at dispatch time so later callbacks can tell whether the
		// session has changed since.
		BooleanSupplier valid = () -> canContinueScene(revision, boundKey, key, deviceRevision);

		if ("jilisten:quiet_hold".equals(uri)) {
			showToast("请将按住暂时小声绑定到旋钮长按，并开启增强连接；其他按键可用开关暂时小声", true);
			return;
		}
		if ("jilisten:quiet_toggle".equals(uri)) {
			// The toggle closes an open session. A session that is already closed is discarded and
			// replaced by a new one.
			Timer existing = activeSessions.remove(key);
			if (existing != null && existing.isOpen()) {
				existing.close();
				return;
			}
			Timer timer = new Timer(this, valid, k -> releaseDevice(k));
			activeSessions.put(key, timer);
			timer.start();
			return;
		}
		if ("jilisten:card".equals(uri) || "jilisten:bookmarks".equals(uri)) {
			closeTransport();
			cancelAutoLock();
			restoreGesture("打开吉听音乐卡片");
			session.clearSelection();
			activeCardKey = key;
			cardPanel = new ShortcutSheet(this, key, valid, () -> { cardPanel = null; activeCardKey = ""; });
			// If the card cannot be shown, the transport opened for it is closed again.
			if (!cardPanel.show7()) {
				closeTransport();
				showToast("无法显示音乐卡片，请允许吉+显示悬浮窗", true);
				return;
			}
			if ("jilisten:bookmarks".equals(uri)) cardPanel.showBookmarks();
			return;
		}
		// At most 8 link requests are in flight at once.
		if (pendingLinks.size() >= 8) {
			showToast("吉听正在处理，请稍后再试", false);
			return;
		}
		AutomationSession client = new AutomationSession(this, valid, null);
		pendingLinks.put(client, key);
		client.send(PlaybackUri.typeOf(uri), PlaybackUri.bundleFor(uri),
				(result, msg) -> onLinkFinished(client, valid, origin, result, msg));
	}

	/**
	 * 判断请求发起时的会话状态是否仍然有效
	 */
	private boolean isRequestCurrent(String key, String carKey, long revision, String buttonKey) {
		return !destroyed && LicenseManager.isLicensed(this)
				&& carKey.equals(CarModels.getCurrent().id)
				&& settings.isEnabled()
				&& settings.matchesDeviceRevision(key, revision)
				&& buttonKey.equals(buildButtonKey(key));
	}

	private void retryPending(PendingRequest s) {
		if (isRequestCurrent(s)) {
			handleOptionsRequest(s, false);
		}
	}

	/**
	 * 盒子被扫到时的回调：过滤屏幕状态、按压状态再延迟连线。
	 */
	private void onDeviceDetected(BluetoothDevice device, ModelCodeChecker.AdvFrame rec) {
		if (isKeepAliveActive()) return;
		if (device == null || paused || recovery.isRecovering() || !isScreenOn()) return;
		if (!LicenseManager.isLicensed(this)) return;
		String key = DeviceRepository.normalizeKey(device.getAddress());
		long resumePoint = settings.getCombinedRevision(key);
		long revision = settings.getEnabledRevision();
		if (!isSessionMatching(settings, key, resumePoint, gattClient.isReady(), autoLock)) return;
		if (!broadcastTracker.isRetryAllowed(key, SystemClock.elapsedRealtime())) return;

		boolean pressEvent = rec != null && ModelCodeChecker.isRotationKey(rec.deviceCode);

		// 旋转按键事件：记录时间
		if (pressEvent) lastActionTime = SystemClock.elapsedRealtime();
		// A plain sighting of a device that already has a connect pending is dropped, so repeated
		// scan results do not keep pushing the connect back. A rotation key event re-arms it.
		if (!pressEvent && key.equals(pendingMac)) return;
		// 距最近一次旋转按键事件不足 450ms 时延后连线
		long minDelay = Math.max(0L, 450L - (SystemClock.elapsedRealtime() - lastActionTime));

		// Only one delayed connect is ever pending, and a newer sighting replaces the older one.
		mainHandler.removeCallbacks(delayedTask);
		pendingMac = key;
		delayedTask = new Runnable() {
			@Override
			public void run() {
				// This is cleared first, so a run that bails out below does not block the next
				// sighting of the same device.
				pendingMac = "";
				// The checks are repeated because settings, the GATT state or the retry window may
				// have changed during the delay.
				if (!isConnectionCurrent(settings, key, resumePoint, revision)) return;
				if (destroyed) return;
				if (!isSessionMatching(settings, key, resumePoint, gattClient.isReady(), autoLock)) return;
				if (!broadcastTracker.isRetryAllowed(key, SystemClock.elapsedRealtime())) return;
				connectGatt(device, false);
			}
		};
		mainHandler.postDelayed(delayedTask, minDelay);
	}

	private void collectEvccItems(String group, String[] categories, int index, JSONArray out, HashSet<String> seen) {
		// Categories are queried one after another, each for up to 40 records. Collection stops
		// once 80 items are gathered, and exactly one picker result is broadcast per run.
		if (index >= categories.length || out.length() >= 80) {
			sendPickerResult(group, out, "");
			return;
		}
		boolean last = index == categories.length - 1;
		commandExecutor.listLiveDirectory(categories[index], false, false, 40, new EvccClient.QueryCallback() {
			@Override
			public void onResult(List<EvccPropertyRecord> records, String error) {
				if (records != null) {
					for (int i = 0; i < records.size() && out.length() < 80; i++) {
						EvccPropertyRecord record = records.get(i);
						EvccPropertyDescriptor d = record == null ? null : record.descriptor;
						if (d == null || !CarFeatureUtils.isReadable(d.access)) continue;
						JSONObject one = descriptorToJson(d);
						if (one == null || CarFeatureUtils.hasTimeoutOrChecksumError(one)) continue;
						// Outside the "搜索" group, an item must classify into the requested
						// category.
						if (!"搜索".equals(group) && CarFeatureUtils.isCategory(group)
								&& !group.equals(CarFeatureUtils.classifyCategory(one))) continue;
						// Items are deduplicated across categories by id plus areaId.
						String key = one.optLong("id") + ":" + one.optInt("areaId");
						if (!seen.contains(key)) {
							seen.add(key);
							out.put(one);
						}
					}
				}
				// An error is reported only when the last category is reached with nothing
				// collected at all. Errors from earlier categories are dropped.
				if (last && out.length() == 0 && error != null && error.length() > 0) {
					sendPickerResult(group, out, error);
				} else {
					collectEvccItems(group, categories, index + 1, out, seen);
				}
			}
		});
	}

	/**
	 * 重置（清理所有窗口与会话）
	 */
	private void resetSessions() {
		relayGattMacs.clear();
		removeStaleSessions();
	}

	private void sendPickerResult(String group, JSONArray items, String error) {
		Intent i = new Intent("com.lanvevio.jiplus.EVCC_PICKER");
		i.setPackage(getPackageName());
		i.putExtra("category", group == null ? "" : group);
		i.putExtra("items", items == null ? "[]" : items.toString());
		i.putExtra("error", error == null ? "" : error);
		try {
			sendBroadcast(i);
		} catch (Throwable t) {
			logAndBroadcast("EVCC 点选结果广播失败: " + t.getClass().getSimpleName());
		}
	}

	private void stopScanning() {
		mainHandler.removeCallbacks(disconnectTask);
		ScanCallback cb = scanCallback;
		// The field is cleared before stopping, so a repeated call does not stop the same callback
		// twice. "扫描已停" is logged only if a scan was active.
		scanCallback = null;
		if (leScanner != null && cb != null) {
			try {
				leScanner.stopScan(cb);
			} catch (Exception ignored) {
			}
		}
		if (scanActive) {
			logAndBroadcast("扫描已停");
		}
		scanActive = false;
		leScanner = null;
	}

	private void onDisconnected() {
		if (gattClient != null && carBridge != null) {
			carBridge.clearStatesFor(gattClient.getAddress());
		}
		if (gattClient != null) appStateController.markDisconnected(gattClient.getAddress());
		if (gattClient != null && bondRegistry.getPendingId().equals(DeviceRepository.normalizeKey(gattClient.getAddress()))) {
			cancelAutoLock();
			restoreGesture("设备已断开");
		}
		if (commandExecutor != null) commandExecutor.stopSpeak();
		if (gattClient != null && wakeController.isBoundAction(gattClient.getAddress())) {
			removeTask("旋钮连接已断开");
		}
		resetTimers();
		mainHandler.removeCallbacks(reconnectTask);
		gattClient.reset();
		autoLock = false;
		collectionDone = false;
		flushPausedTime();
		resumeIfPaused();
		broadcastGattState();
	}

	private void handleMenuCommand(String connectionKey, String rawUri, int kind, int rotation, String titleText) {
		if ("@knob-template:full-menu".equals(rawUri) || "@knob-template:image-menu".equals(rawUri)) {
			SchemeSet.PlanSetConfig planSet = settings.getDeviceOperation(connectionKey).activeKnobTemplate();
			if (planSet == null) return;
			buildMenuState(connectionKey, planSet, planSet.selectedPlan(), rawUri, true);
			applyDeviceState(connectionKey);
			session.setActiveState(activeStates.get(pendingDetail));
			return;
		}
		if ("@knob-template:talk-menu".equals(rawUri)) {
			showOutsideCallMenu(connectionKey);
			return;
		}
		FunctionCatalog.Binding entry = functionCatalog.findBinding(rawUri);
		if (entry == null || !ButtonActionCatalog.isAvailable(entry)) {
			showHint(connectionKey, titleText, "所选功能已不可用，请重新匹配", false);
			return;
		}
		if (ModelCodeChecker.isRotationKey(kind) && !FunctionCatalog.supportsRotation(entry)) {
			logAndBroadcast("方案旋转操作不支持此功能，未执行");
			return;
		}
		int step;
		// Non-rotation keys always run with step 0.
		if (!ModelCodeChecker.isRotationKey(kind)) {
			step = 0;
		} else if (rotation != 0) {
			step = rotation;
		} else {
			// This is a rotation key with no rotation count. Key code 54 steps -1 and any other
			// rotation key steps +1.
			step = kind == 54 ? -1 : 1;
		}
		runActionNested(rawUri, kind, step, false, 0, new ActionContext(connectionKey, titleText));
	}

	private String resolveTitle(String value) {
		if (SchemeSet.isMenuTemplate(value)) {
			return SchemeSet.menuTemplateLabel(value);
		}
		FunctionCatalog.Binding entry = functionCatalog.findBinding(value);
		return entry == null ? DeviceRepository.describeCommand(value) : entry.title;
	}

	private void tryApplyText(PendingRequest s, String error, String value, boolean wantOptions, boolean rawText) {
		if (!isRequestCurrent(s)) return;
		// An error or a null value counts as empty, which always completes the request.
		if (error != null || value == null) {
			value = "";
		}
		// && binds tighter than ||. The request completes at once unless options or raw text are
		// wanted, the value is non-blank, a detail exists, no status is set and the formatted
		// value still equals nothing in detail. Otherwise it polls again after 350 ms until the
		// value differs from the detail or the request stops being current.
		if (!wantOptions && !rawText || value.trim().isEmpty() || s.detail.isEmpty() || !s.status.isEmpty()
				|| s.detail.equals(StatusTextFormatter.formatValue(s.action, value))) {
			completePending(s, value);
			return;
		}
		mainHandler.postDelayed(() -> retryPending(s), 350L);
	}

	private void sendEvccResultBroadcast(String operation, String status, String message) {
		String msg = "EVCC " + operation + " status=" + status
				+ ((message == null || message.length() == 0) ? "" : " " + message);
		logAndBroadcast(msg);
		android.content.Intent intent = new android.content.Intent("com.lanvevio.jiplus.EVCC_RESULT");
		intent.setPackage(getPackageName());
		intent.putExtra("operation", operation);
		intent.putExtra("status", status == null ? "" : status);
		intent.putExtra("message", message == null ? "" : message);
		sendBroadcast(intent);
	}

	private void flushPausedTime() {
		if (gattReadyAt > 0) {
			// Wall-clock time since the GATT became ready is added to the total. max(0) keeps a
			// clock set backwards from subtracting time, and resetting to 0 makes a second flush
			// add nothing.
			accumulatedMillis += Math.max(0, System.currentTimeMillis() - gattReadyAt);
			gattReadyAt = 0;
		}
	}

	private void executeItems(java.util.List<DeviceRepository.FlowRule> knobCombos, int position, int operation, int value) {
		runMenuChain(knobCombos, position, operation, value,
				new ActionContext(session.getCurrentId()));
	}

	private void postTextUpdate(PendingRequest s, boolean wantOptions, boolean rawText, String value, String error) {
		mainHandler.post(() -> tryApplyText(s, error, value, wantOptions, rawText));
	}

	private void refreshDisplay() {
		tearDownConnection(true);
	}

	private void sendSourcesBroadcast(String error, String items) {
		android.content.Intent i = new android.content.Intent("com.lanvevio.jiplus.EVCC_SOURCES");
		i.setPackage(getPackageName());
		i.putExtra("error", error == null ? "" : error);
		i.putExtra("items", items == null ? "[]" : items);
		sendBroadcast(i);
	}

	private void clearAllSessions() {
		for (Timer timer : activeSessions.values()) timer.close();
		activeSessions.clear();
		activeKeys.clear();
		closeTransport();
		for (AutomationSession link : new ArrayList<>(pendingLinks.keySet())) {
			link.close();
		}
		pendingLinks.clear();
	}

	private void runMenuChain(java.util.List<DeviceRepository.FlowRule> steps, int index, int mode, int keyCode, ActionContext context) {
		if (!context.isValid() || steps == null || index >= steps.size()) return;
		DeviceRepository.FlowRule step = steps.get(index);
		// A step counts as rotary when its target is "rotate" or ends with "_rotate".
		boolean rotary = "rotate".equals(step.target) || !TextUtils.isEmpty(step.target) && step.target.endsWith("_rotate");
		SceneRunner timer = createSession(mode, keyCode, rotary, context);
		timer.runSceneAsync(step.trigger, false, new SceneRunner.ResultCallback() {
			@Override public void onResult(boolean rendered) {
				// Steps run in order. A "first" step that rendered ends the chain, and any other
				// result moves on.
				if (!rendered || !"first".equals(step.mode)) {
					runMenuChain(steps, index + 1, mode, keyCode, context);
				}
			}
		});
	}

	private String buildButtonKey(String mac) {
		KeyPlans.KeyConfig button = settings.getDeviceOperation(mac).activeButtonTemplate();
		if (button != null) {
			// A button binding takes precedence over a plan set. With neither, the key is empty.
			// isRequestCurrent compares this key to detect a configuration change.
			return "button/" + button.id + "/" + button.selected;
		}
		SchemeSet.PlanSetConfig knob = settings.getDeviceOperation(mac).activeKnobTemplate();
		return knob == null ? "" : knob.id + "/" + knob.selected;
	}

	private boolean tryHandleRotation(AutomationStore.Rule rule, long generation) {
		return hasPendingRelayItems() && carBridge.isCurrentGeneration(rule.ruleId, generation);
	}

	private void logDeviceOnce(String key, String message) {
		long now = SystemClock.elapsedRealtime();
		Long last = deviceTimestamps.get(key);
		// Logs each key at most once per 10 seconds. When more than 128 keys are held the whole
		// map is cleared, which bounds its size but lets those keys log again early.
		if (last != null && now - last < 10000L) return;
		if (deviceTimestamps.size() > 128) deviceTimestamps.clear();
		deviceTimestamps.put(key, now);
		logAndBroadcast(message + " mac=" + key);
	}
    public static final String ACTION_EVCC_RESULT = "com.lanvevio.jiplus.EVCC_RESULT";
    private static final long TICK_INTERVAL_MS = 35L;
    private static final int MAX_ENTRIES = 200;
    private static final int MAX_PAYLOAD_SIZE = 350000;
    private static final long LONG_TIMEOUT_MS = 1080000L;
    private PendingRequest currentRequest;
    private long lastEventTime;
    private boolean running;
    private boolean initialized;
    private boolean relayEnabled;
    private boolean lastThemeDark;
    private long lastSeenTime;
    private boolean screenOff;
    private long startTime;
    private long lastUpdateTime;
    private String lastKey = "";
    private final FunctionHistory.Recorder functionHistory = new FunctionHistory.Recorder();
    private final Map<String, String> labelCache = new LinkedHashMap<>();
    private String lastStatus = "";
    private String activeAddress = "";
    private String lastDetail = "";

    /**
     * stopService also puts the bridge to sleep, cancels auto-lock, restores the gesture, stops
     * speech, clears device labels and resets collection. Without it, only stale sessions are
     * removed. Both paths clear the command queue and the reconnect, delayed and disconnect
     * callbacks before the timers and scanner are reset.
     */
    private void tearDownConnection(boolean stopService) {
        if (stopService && knobConnection != null) {
            knobConnection.onSleep();
        }
        if (scanner != null) {
            scanner.stopSession();
        }
        if (stopService) {
            cancelAutoLock();
            restoreGesture("蓝牙已断开");
        }
        commandQueue.clear();
        mainHandler.removeCallbacks(reconnectTask);
        mainHandler.removeCallbacks(delayedTask);
        mainHandler.removeCallbacks(disconnectTask);
        pendingMac = "";
        awaitingResume = false;
        if (stopService) {
            removeTask("蓝牙连接已暂停");
            if (commandExecutor != null) {
                commandExecutor.stopSpeak();
                if (settings != null) {
                    for (DeviceRepository.DeviceInfo rule : settings.loadProfiles()) {
                        // Profiles with this exact address, and simulated ids, get no speech call.
                        if (!"02:45:56:43:43:01".equals(rule.mac) && !SimulatedDevices.isSimulatedId(rule.mac)) {
                            commandExecutor.speakWithText(rule.mac + "|");
                        }
                    }
                }
            }
            deviceLabels.clear();
            collectionDone = false;
        } else {
            removeStaleSessions();
        }
        resetTimers();
        stopScanning();
        if (gattClient != null) {
            gattClient.reset();
        }
        autoLock = false;
        flushPausedTime();
        broadcastGattState();
    }

    private void broadcastState(String state, String deviceName) {
        // A null state is published as "disconnected". lastAction is cleared on "connected", left
        // alone while "connecting" and set to the message for any other state.
        lastStatus = state == null ? "disconnected" : state;
        activeAddress = deviceName == null ? "" : deviceName;
        if ("connected".equals(lastStatus)) {
            lastAction = "";
            dumpEvccAttributes();
        } else if (!"connecting".equals(lastStatus)) {
            lastAction = activeAddress;
        }
        Intent i = new Intent(ACTION_EVCC_STATUS);
        i.setPackage(getPackageName());
        i.putExtra("state", lastStatus);
        i.putExtra("message", activeAddress);
        sendBroadcast(i);
    }

    public static void forwardActionResult(KnobService service, ActionContext context, boolean handled,
                                           PendingRequest request, FunctionCatalog.Binding entry,
                                           int step, long time, String value, String detail) {
        service.finishPendingAction(context, handled, request, value, detail, entry, step, time);
    }

    private void closeTransport() {
        if (cardPanel != null) {
            cardPanel.close();
        }
        cardPanel = null;
        activeCardKey = "";
    }

    private void applyRequest(PendingRequest request, String fallback, String detail) {
        postRequest(request, fallback, detail);
    }

    private void reportLightResult(DelayedAction.BooleanCallback callback, AutomationStore.Rule rule,
                                   long requestGeneration, boolean matched) {
        // The generation is captured before evaluation starts. If it has moved on by the time the
        // result arrives, or no relay items remain, the result is false even when the rule
        // matched.
        callback.onResult(matched && hasPendingRelayItems() &&
                carBridge.isCurrentGeneration(rule.ruleId, requestGeneration));
    }

    private void restoreMenuSelection(String helpKey) {
        MenuNavigator state = activeStates.get(currentMenuKey);
        if (state == null || !helpKey.equals(pendingDetail) ||
                !buildButtonKey(helpKey).equals(lastDeviceId)) {
            return;
        }
        applyDeviceState(helpKey);
        session.restoreSelection(state);
    }

    private void broadcastVariables(String error, String jsonArray) {
        Intent i = new Intent("com.lanvevio.jiplus.EVCC_VARIABLES");
        i.setPackage(getPackageName());
        i.putExtra("error", error == null ? "" : error);
        // Null items are sent as an empty JSON array.
        i.putExtra("items", jsonArray == null ? "[]" : jsonArray);
        sendBroadcast(i);
    }

    static boolean isAdvertisingMatch(String actualMac, String vehicle, boolean simulated,
                                      String expectedMac, boolean auto, boolean manual) {
        return "adv".equals(vehicle) &&
            isSameCode(actualMac, expectedMac, simulated, auto, manual);
    }

    private void dismissRotaryPicker() {
        if (activeSession != null) {
            activeSession.dismiss();
            activeSession = null;
        }
    }

    private void retryRequest(PendingRequest request, String fallback, String detail) {
        postRequest(request, fallback, detail);
    }

    private void notifyUnlocked(String action) {
        showToast("已解锁：" + action + "，可旋转浏览", true);
    }

    private void startPendingAction(PendingAction action) {
        // An action that is no longer current is dropped before any read starts.
        if (!isPendingCurrent(action)) {
            return;
        }
        commandExecutor.readFeatureValue(action.button, true,
                (value, detail) -> postPickerAction(action, value, detail));
    }

    private boolean tryRestoreMenu(MenuNavigator state, String helpKey) {
        if (state == null) {
            return false;
        }
        int level = state.mode;
        // A saved level of 2 is restored as level 1.
        if (level == 2) {
            level = 1;
        }
        return restoreMenuMemory(state, helpKey, state.category, state.selectedItem, level);
    }

    private void notifyLogUpload(String message, boolean ok) {
        // Progress is 100 on success and -1 on failure.
        broadcastLogUpload(message, ok, ok ? 100 : -1);
    }

    /**
     * Unlike tearDownConnection, this also cancels idleRunnable, aborts recovery and marks the
     * screen as off.
     */
    private void handleScreenOff(String reason) {
        clearSessionsFor(null);
        endActiveSession();
        if (knobConnection != null) {
            knobConnection.onSleep();
        }
        cancelPendingEntry();
        if (session != null) {
            session.clearAll();
        }
        AudioHandoffManager.stopActive();
        if (scanner != null) {
            scanner.stopSession();
        }
        cancelAutoLock();
        restoreGesture("灭屏或车辆休眠");
        screenOff = true;
        commandQueue.clear();
        recoveryController.abortRecovery(reason);
        mainHandler.removeCallbacks(reconnectTask);
        mainHandler.removeCallbacks(idleRunnable);
        mainHandler.removeCallbacks(delayedTask);
        pendingMac = "";
        removeTask("屏幕关闭或车辆休眠");
        if (commandExecutor != null) {
            commandExecutor.stopSpeak();
        }
    }

    private void expandRuleReferences(AutomationStore.Rule rule, Map<String, AutomationStore.Rule> visited,
                                      Set<String> active) throws Exception {
        // Rejects reference cycles and chains deeper than eight rules
        if (active.size() >= 8 || !active.add(rule.ruleId)) {
            throw new Exception("这些规则互相调用，请移除重复引用");
        }
        // A rule already in visited is not checked or expanded a second time, but it still goes
        // through the cycle and depth check above.
        if (!visited.containsKey(rule.ruleId)) {
            if (!rule.vehicle.equals(CarModels.getCurrent().id)) {
                throw new Exception("引用规则的车型不一致");
            }
            visited.put(rule.ruleId, rule);
            List<String> references = rule.collectActions();
            String blocked = BranchTextResolver.resolveCondition(rule, KnobService.this::describeBlockReason);
            if (!blocked.isEmpty()) {
                throw new Exception("场景「" + rule.name + "」：" + blocked);
            }
            for (String reference : references) {
                if (!AutomationStore.isAutomationTag(reference)) continue;
                // The referenced rule id follows the 11-character tag prefix
                AutomationStore.Rule child = new AutomationStore(KnobService.this)
                        .findRule(reference.substring(11));
                if (child == null) throw new Exception("引用规则已删除");
                expandRuleReferences(child, visited, active);
            }
        }
        // The id leaves the active chain only after its children are expanded, so two rules that
        // both reference one shared rule pass, while a rule that reaches itself again through its
        // own children is rejected.
        active.remove(rule.ruleId);
    }

    private void sendToMenu(String helpKey) {
        if (!destroyed && settings.isVoiceAnnounce()) {
            session.announce(helpKey);
        }
    }

    private static void stopIfIdle(KnobService service) {
        // Only the live, undestroyed instance pauses the player, so a late call for an old
        // instance has no effect.
        if (instance == service && !service.destroyed) {
            service.refreshThemeState();
        }
    }

    private void onFunctionSelectorChanged(int position) {
        // Position 0 is treated as position 1.
        FunctionCatalog.Binding button = session.selectFunction(position == 0 ? 1 : position);
        if (button != null) {
            functionHistory.record(session.currentKey());
        }

        String key = session.currentKey();
        // When dwell auto-lock is on for the key, the timeout is computed; otherwise the
        // configured selector duration is used.
        long delay = settings.isDwellAutoLock(key) ? computeDelay(key) : settings.getSelectorDuration();
        session.setDwellTimeout(delay);
        scheduleDelayedCheck(key, button);
        logAndBroadcast("功能选择器切换 → " + (button == null ? "没有可用功能" : button.title));
    }

    private void handleOptionsRequest(PendingRequest request, boolean delayed) {
        // Write-only functions have nothing to read, so they complete at once with an empty value.
        if (isWriteOnly(request.action.action)) {
            completePending(request, "");
            return;
        }
        // Functions of the "options" type are read through readFeatureValue. Every other type is
        // read from the car or from EVCC.
        boolean appLaunch = "options".equals(FunctionCatalog.controlType(request.action));
        CarFeatureController.ResponseCallback callback =
                (value, detail) -> postTextUpdate(request, delayed, appLaunch, value, detail);
        if (appLaunch) {
            commandExecutor.readFeatureValue(request.action, true, callback);
        } else {
            commandExecutor.readFeatureFromCarOrEvcc(request.action, callback);
        }
    }

    private boolean restoreMenuMemory(MenuNavigator state, String helpKey, String defaultCategory,
                                      String defaultOption, int defaultIndex) {
        // Remembered values take precedence over the defaults. If the remembered selection is
        // empty or cannot be selected, the default option is tried next, and false means neither
        // was applied.
        if (state == null || settings == null || !settings.isRememberEnabled(helpKey)) return false;
        state.exitRotation();
        JSONObject remembered = settings.getDeviceConfig(helpKey);
        String category = remembered.optString("category", defaultCategory == null ? "" : defaultCategory);
        String position = remembered.optString("selected", defaultOption == null ? "" : defaultOption);
        int level = remembered.optInt("level", defaultIndex);
        if (position != null && position.length() > 0 &&
                state.selectItem(category, position, level)) {
            FunctionCatalog.Binding restored = state.currentItem();
            logAndBroadcast("菜单记忆唤醒 · " + (restored == null
                    ? (state.mode == 0 ? state.category : "无选中")
                    : restored.title));
            return true;
        }
        if (defaultOption != null && defaultOption.length() > 0 &&
                state.selectItem(defaultCategory, defaultOption, defaultIndex)) {
            FunctionCatalog.Binding restored = state.currentItem();
            logAndBroadcast("菜单记忆唤醒 · " + (restored == null ? "无选中" : restored.title));
            return true;
        }
        return false;
    }

    private void broadcastLogUpload(String message, boolean success, int progress) {
        Intent intent = new Intent("com.lanvevio.jiplus.LOG_UPLOAD");
        intent.setPackage(getPackageName());
        intent.putExtra("msg", message);
        intent.putExtra("ok", success);
        intent.putExtra("progress", progress);
        intent.putExtra("done", true);
        sendBroadcast(intent);
    }

    private void handleSchemeSwitch(String pressedKey, KeyPlans.KeyConfig button, String hint) {
        // On a failed save, the device is not forgotten and the hint reports that the old plan
        // stays.
        if (!settings.selectKeyOption(pressedKey, CarModels.getCurrent().id,
                button.id, button.nextPlan().template)) {
            showHint(pressedKey, hint, "方案切换未保存，继续使用原方案", false);
            return;
        }
        // The device is forgotten only after the new plan has been saved.
        forgetDevice(pressedKey);
        recordMessage(pressedKey, hint, "已切换到：" + button.nextPlan().preset().title);
    }

    public static void forwardRequestResult(KnobService service, PendingRequest request, String value,
                                            String detail) {
        service.postRequest(request, value, detail);
    }

    private void collectLaunchApps(PackageManager packageManager,
                                   LinkedHashMap<String, JSONObject> target,
                                   String launchCategory) {
        try {
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(launchCategory);
            List<ResolveInfo> activities = packageManager.queryIntentActivities(query, 0);
            if (activities == null) {
                return;
            }
            for (int index = 0; index < activities.size(); index++) {
                ResolveInfo activity = activities.get(index);
                // Only the first activity for each package is kept, and packages already present
                // in target from an earlier category are skipped.
                if (activity == null ||
                        activity.activityInfo == null ||
                        activity.activityInfo.packageName == null ||
                        target.containsKey(activity.activityInfo.packageName)) {
                    continue;
                }
                CharSequence label = activity.loadLabel(packageManager);
                String packageName = activity.activityInfo.packageName;
                putAppEntry(target, packageName, activity.activityInfo.name,
                        label == null ? packageName : label.toString());
            }
        } catch (Throwable ignored) {
        }
    }

    private String resolveLabel(String pressedKey, int step) {
        if (DeviceRepository.isFunctionAction(pressedKey)) {
            FunctionCatalog.Binding custom = functionCatalog.bindingForDevice(pressedKey);
            if (custom != null) {
                return describeAdjustment(custom, ButtonDirectionCodec.resolveStep(custom, step, false), "");
            }
        }
        return formatCommandLabel(pressedKey, step);
    }

    private void dispatchPending(PendingAction action) {
        postPending(action);
    }

    private static void noOpHook() {
    }

    private boolean canHandleCommand(String command) {
        if (command == null || commandExecutor == null) {
            return false;
        }
        // These command forms are accepted as they are, without a catalog lookup.
        if ("NONE".equals(command) || command.startsWith("automation-wait:") || RepeatStep.isRepeatStep(command) || AutomationStore.isAutomationTag(command)) {
            return true;
        }
        if (AutomationPropertyAction.isPropertyAction(command)) {
            // A property action counts only when its vehicle matches the current model and its
            // selector is ready. A parse failure makes it unavailable instead of throwing.
            try {
                AutomationPropertyAction action = AutomationPropertyAction.parse(command);
                return action.vehicleName.equals(CarModels.getCurrent().id) &&
                    commandExecutor.isEvccSelectorReadable(action.target.toSelector());
            } catch (Exception ignored) {
                return false;
            }
        }
        FunctionCatalog.Binding action = findAction(command);
        return commandExecutor.isCabinFeature(action);
    }

    private void refreshOptionAvailability() {
        // The field is true only when settings and session both exist and the current function is
        // locked.
        carConnected = settings != null && session != null &&
                settings.isFunctionLocked(session.currentKey());
        if (carConnected) {
            session.applyLock();
        }
    }

    private void broadcastVehicleProfiles(String json, String error) {
        Intent intent = new Intent("com.lanvevio.jiplus.VEHICLE_PROFILES");
        intent.setPackage(getPackageName());
        intent.putExtra("profiles", json == null ? "" : json);
        intent.putExtra("error", error == null ? "" : error);
        sendBroadcast(intent);
    }

    private void onThemeChanged() {
        EntitlementManager manager = EntitlementManager.getInstance(this);
        boolean darkUnlocked = manager.isProductActive("theme3d_base");
        String themeState = ThemePackageManager.getInstance(this).getStateSignature() +
                manager.buildStateSignature();
        // relayEnabled is false until the first call finishes, so the first call only records the
        // license and theme state and never rebuilds the session.
        boolean themeChanged = relayEnabled && (darkUnlocked != lastThemeDark ||
                !themeState.equals(lastDetail));
        if (themeChanged && session != null) {
            endActiveSession();
            boolean selectorOpen = session.isShowing() &&
                    session.isSelectorMode();
            // The key is read before rebuild() so that the notice is for the knob whose selector was
            // open before the rebuild.
            String functionKey = selectorOpen ? session.currentKey() : "";
            session.rebuild();
            if (selectorOpen) {
                postThemeExpiryNotice(functionKey);
            }
        }
        lastDetail = themeState;
        relayEnabled = true;
        lastThemeDark = darkUnlocked;
        long trialRemaining = manager.trialRemainingMillis();
        long now = SystemClock.elapsedRealtime();
        if (trialRemaining > 0) {
            long expiresAt = now + trialRemaining;
            // Reschedules only when the computed expiry moves by more than one second. For
            // example, 60000 ms remaining at time 1000 gives 61000; a later call at 1500 with
            // 59400 remaining gives 60900, a 100 ms drift, so the posted task is kept.
            if (lastSeenTime == 0 || Math.abs(lastSeenTime - expiresAt) > 1000) {
                mainHandler.removeCallbacks(stopScanTask);
                lastSeenTime = expiresAt;
                // The task is delayed 50 ms past the trial's end so that it runs after expiry
                // rather than just before it.
                mainHandler.postDelayed(stopScanTask,
                        Math.max(50L, trialRemaining + 50L));
            }
        } else if (lastSeenTime != 0) {
            mainHandler.removeCallbacks(stopScanTask);
            lastSeenTime = 0;
        }
    }

    private String formatCommandLabel(String key, int orientation) {
        String base = resolveLabel(key);
        boolean volume = FunctionCatalog.isVolumeLike(key) ||
            "VOLUME_UP".equals(key) || "VOLUME_DOWN".equals(key);
        // A suffix is added only for adjustable or volume keys with a nonzero step: 3 gives " 调节
        // +3" and -2 gives " 调节 -2".
        if (!volume || orientation == 0) return base;
        return base + " 调节 " + (orientation > 0 ? "+" : "") + orientation;
    }

    /**
     * Both sides parsed as numbers gives a numeric comparison, so "20" gte "20.0" is true. If
     * either side fails to parse, including null, the fallback is case-insensitive text equality:
     * neq inverts it and every other operator, even gt, is treated as equality.
     */
    private static boolean compareValues(String left, String operator, String right) {
        try {
            double leftNumber = Double.parseDouble(left);
            double rightNumber = Double.parseDouble(right);
            if ("gt".equals(operator)) return leftNumber > rightNumber;
            if ("gte".equals(operator))
                return leftNumber >= rightNumber;
            if ("lt".equals(operator)) return leftNumber < rightNumber;
            if ("lte".equals(operator))
                return leftNumber <= rightNumber;
            return "neq".equals(operator)
                    ? leftNumber != rightNumber
                    : leftNumber == rightNumber;
        } catch (Throwable ignored) {
            boolean same = String.valueOf(left).equalsIgnoreCase(String.valueOf(right));
            return "neq".equals(operator) ? !same : same;
        }
    }

    /**
     * A request is acted on only while it is still the same object as currentRequest, is not
     * cancelled, belongs to the current car model and matches the device's stored revision. A
     * result for a superseded request is dropped.
     */
    private boolean isRequestCurrent(PendingRequest request) {
        return !destroyed && currentRequest == request && !request.cancelled &&
                request.actionId.equals(CarModels.getCurrent().id) &&
                settings.matchesDeviceRevision(request.mac, request.timestamp);
    }

    private void runPending(PendingAction action) {
        startPendingAction(action);
    }

    private static void noOpTask() {
    }

    private SceneRunner createSession(int mode, int keyCode, boolean scene, ActionContext optimistic) {
        return buildSession(mode, keyCode, scene, optimistic, false);
    }

    private void restoreNavigationLight(DelayedAction.BooleanCallback callback) {
        if (!hasPendingRelayItems()) { callback.onResult(false); return; }
        long requestGeneration = carBridge.getGeneration();
        try {
            // Only the first rule that is enabled, still current for this generation and has
            // exactly one action equal to SIDANDE_BLUE_FULL is evaluated. The method returns at
            // once, and the callback fires later from reportLightResult.
            for (AutomationStore.Rule candidate : new AutomationStore(this).loadRules()) {
                if (!commandExecutor.getLightController().getCruiseRestoreRules().contains(candidate.ruleId)
                        || !carBridge.isCurrentGeneration(candidate.ruleId, requestGeneration)
                        || candidate.actions.size() != 1) {
                    continue;
                }
                FunctionCatalog.Binding action = findAction(candidate.actions.get(0));
                if (action == null || !"SIDANDE_BLUE_FULL".equals(action.action)) continue;
                carBridge.evaluateEqualsRule(candidate,
                        () -> tryHandleRotation(candidate, requestGeneration),
                        matched -> reportLightResult(callback, candidate, requestGeneration, matched));
                return;
            }
        } catch (Exception ignored) {
            logAndBroadcast("巡航蓝灯恢复：规则暂不可用");
        }
        callback.onResult(false);
    }

    private void resumeIfPaused() {
        if (!awaitingResume) {
            return;
        }
        // The flag is cleared before the paused check, so one resume request starts at most one
        // scan. While paused, the request is simply consumed.
        awaitingResume = false;
        if (!paused) {
            startScan();
        }
    }

    private void showToast(String message) {
        // Null or empty messages show no toast.
        if (message == null || message.length() == 0) {
            return;
        }
        // The toast is always shown from the main looper, and any failure to show it is ignored.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private void stopAndDisconnect() {
        cancelAutoLock();
        lockSelectedFunction(true);
    }

    private void postPending(final PendingAction pending) {
        if (!isPendingCurrent(pending)) {
            return;
        }
        // An error hides any confirmed value, so after a failure the selector shows the loading
        // hint rather than a stale confirmation.
        String snapshot = pending.detail.isEmpty() ? pending.key : "";
        boolean loading = snapshot.trim().isEmpty();
        pending.controller.showResult(pending.button, snapshot, loading ? "已提交，当前档位待确认" : "");
        String currentLine = ActionLabelFormatter.formatStatusLabel(VehicleLabels.functionLabel(pending.button),
                KeyValueList.mappingOf(pending.button), snapshot, loading ? "已提交，当前档位待确认" : "");
        // Expected and snapshot are compared by their display labels, not their raw values. Two
        // raw values that map to the same label count as a match.
        if (!snapshot.isEmpty()
            && !pending.label.isEmpty()
            && !StatusTextFormatter.formatValue(pending.button, pending.label).equals(StatusTextFormatter.formatValue(pending.button, snapshot))) {
            currentLine = "当前：" + VehicleLabels.functionLabel(pending.button) + " " + StatusTextFormatter.formatValue(pending.button, snapshot) + "（切换尚未确认）";
        }
        // Earlier pending callbacks are cancelled before the final update is posted, so a timeout
        // cannot overwrite this result.
        cancelPendingCallbacks();
        // Confirmation needs a non-empty snapshot. An empty expected value accepts any snapshot.
        boolean confirmed = !snapshot.isEmpty()
            && (pending.label.isEmpty()
            || StatusTextFormatter.formatValue(pending.button, pending.label)
            .equals(StatusTextFormatter.formatValue(pending.button, snapshot)));
        postSelectorUpdate(pending.button, currentLine, confirmed, true, true);
    }

    private static void noOpCallback() {
    }
    private static final int MAX_RETRY_COUNT = 200;

    private long configVersion;
    long sessionId;
    private boolean dualFlag;
    private boolean active;
    private String deferReason = "未启动";
    private PeripheralProtocolStore bindKeyStore;
    private FloatingSelector activeController;
    private final FeatureFlags featureFlags = new FeatureFlags();
    private final Map<String, Long> lastSeenByDevice = new HashMap<>();
    private Runnable pendingRunnable;
    private PendingAction flowController;
    private long lastActivityMillis;
    LogSink audioRouter;

    public interface MessageCallback {
        void onMessage(String message);
    }

    private SceneRunner buildSession(final int keyCode, final int trigger, final boolean forwardAfter, final ActionContext context, final boolean fromRemote) {
        final long sessionStamp = wakeController.getGeneration();
        final long generation = sessionId;
        final String cardKey = CarModels.getCurrent().id;
        return new SceneRunner(new SceneRunner.SceneHost() {
            @Override
            public void logMessage(String message) {
                logAndBroadcast(message);
            }

            @Override
            public long currentTime() {
                return SystemClock.uptimeMillis();
            }

            @Override
            public void showToast(String message) {
                KnobService.this.showToast(message, false);
            }

            @Override
            public void setSceneStack(List<String> stack) {
            }

            @Override
            public boolean canEvaluate(String sceneId) {
                return true;
            }

            @Override
            public boolean isRepeatEnabled() {
                return true;
            }

            @Override
            public void executeAction(String sceneId, String actionKey, SceneRunner.ResultCallback callback) {
                // A repeat goes on while the scene it belongs to still meets its conditions.
                DeviceRepository.FlowRule scene = sceneId.isEmpty() ? null : settings.findScene(sceneId);
                if (scene == null) callback.onResult(true);
                else executeScene(scene, callback);
            }

            @Override
            public void performAction(String sceneId, String actionKey, Runnable onComplete) {
                runAction(actionKey);
                onComplete.run();
            }

            @Override
            public void scheduleAction(String actionKey, Runnable callback) {
                performAction("", actionKey, callback);
            }

            @Override
            public void applySceneResult(String sceneId, boolean inCondition) {
            }

            @Override
            public void postDelayed(Runnable task, long delayMs) {
                mainHandler.postDelayed(task, delayMs);
            }

            @Override
            public List<DeviceRepository.ActionDelay> getSequenceSteps(String groupId) {
                FunctionCatalog.Combo group = functionCatalog.findCombo(groupId);
                return group == null ? null : group.steps;
            }

            @Override
            public List<DeviceRepository.ActionDelay> buildSceneSteps(String sceneCode, boolean elseBranch) {
                return elseBranch ? settings.getElseActions(sceneCode) : settings.getFlowActions(sceneCode);
            }

            @Override
            public DeviceRepository.FlowRule findScene(String sceneCode) {
                return settings.findScene(sceneCode);
            }

            @Override
            public boolean isSceneRunnable(DeviceRepository.FlowRule rule) {
                // An empty cardId or mac on the rule acts as a wildcard. With no context
                // (preview), the mac is not checked at all.
                return (rule.extraA.length() == 0 || cardKey.equals(rule.extraA))
                    && (context == null || rule.value.length() == 0 || context.address.equals(rule.value));
            }

            @Override
            public boolean isRunning() {
                // The runner stays live only while nothing it captured has changed: the sessionId
                // generation, the card id, the destroyed flag, and either the preview stamp or the
                // action context. Any bump of sessionId cancels every runner built before it.
                return generation == sessionId && isReadyForInput()
                    && !destroyed
                    && cardKey.equals(CarModels.getCurrent().id)
                    && (context == null
                    ? wakeController.isStillCurrent(true, sessionStamp)
                    : context.isValid());
            }

            void runAction(String actionId) {
                final String sceneCode = actionId;
                runActionNested(sceneCode, keyCode, trigger, forwardAfter, 0, context);
                // The action is also forwarded to the app only for remote input with no context,
                // and only when it is not NONE, an automation, a special action, or a custom
                // binding handled by AiktvA8Helper.
                if (fromRemote && context == null
                    && !"NONE".equals(sceneCode)
                    && !AutomationStore.isAutomationTag(sceneCode)
                    && !StateStepper.isSpecialKey(sceneCode)
                    && (!DeviceRepository.isFunctionAction(sceneCode)
                    || !AiktvA8Helper.isA8Action(functionCatalog.findBinding(sceneCode)))) {
                    dispatchFunction(functionCatalog.findBinding(sceneCode), "app", "", resolveLabel(sceneCode, trigger), false, true, false, true);
                }
            }

            @Override
            public void executeScene(DeviceRepository.FlowRule rule, SceneRunner.ResultCallback cb) {
                runStepChain(rule.trigger, settings.getFlowConditions(rule.trigger), 0, context, new CarFeatureController.BoolResultCallback() {
                    @Override
                    public void onResult(boolean ok, String message) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The flow result may arrive after the scene was superseded.
                                // isActive is re-checked on the main thread so a stale flow
                                // neither logs nor calls back.
                                if (!isRunning()) {
                                    return;
                                }
                                if (message.length() > 0) {
                                    logAndBroadcast(message);
                                }
                                cb.onResult(ok);
                            }
                        });
                    }
                });
            }
        }, lastSeenByDevice, context == null ? "preview" : context.address);
    }

    private void forwardAdvSticker(String mac, ModelCodeChecker.AdvFrame packet, String path) {
        if ("adv-sticker".equals(packet.source)) {
            controlQueue.recordOp(mac, packet.deviceCode, path);
        }
    }

    private static String firstNonDefault(List<String> members, Map<String, String> modes) {
        for (String member : members) {
            // A member missing from modes counts as "default". An empty string means every member
            // is default.
            if (!"default".equals(modes.getOrDefault(member, "default"))) {
                return member;
            }
        }
        return "";
    }

    /**
     * The boolean array lets several callbacks share one flag, so only the first message is
     * delivered.
     */
    private static void invokeOnce(boolean[] handled, MessageCallback callback, String message) {
        if (!handled[0]) {
            handled[0] = true;
            callback.onMessage(message);
        }
    }

    private void postRequest(PendingRequest request, String mac, String address) {
        mainHandler.post(() -> applyRequestResult(request, mac, address));
    }

    private void sendStickerPacket(String mac, String address, String raw, byte[] fallbackPayload, int rssi, ModelCodeChecker.KeyFrame frame, String scene) {
        if (!controlQueue.isActive()) {
            return;
        }
        DeviceRepository.DeviceInfo settingsDevice = settings == null ? null : settings.findProfile(address);
        DeviceInfo runtimeDevice = devices.get(address);
        // Packets are recorded only when the frame, the raw text, the stored profile or the
        // runtime device marks them as a sticker.
        if (frame == null
            && (settingsDevice == null || !"sticker".equals(settingsDevice.kind))
            && (runtimeDevice == null || !"sticker".equals(runtimeDevice.kind))) {
            return;
        }
        controlQueue.recordPacket(mac, address, raw, settingsDevice == null ? null : settingsDevice.name, fallbackPayload, rssi, frame, scene);
    }

    public static void handleRequest(KnobService client, PendingRequest request, String mac, String action) {
        client.applyRequest(request, mac, action);
    }

    private void addScanFilter(List<ScanFilter> filters, String address) {
        if (address == null) return;
        String clean = address.trim().toUpperCase(Locale.US);
        // 17 characters is the colon-separated form "AA:BB:CC:DD:EE:FF". ScanFilter.Builder
        // rejects lower-case or malformed addresses with IllegalArgumentException, which is why
        // the address is upper-cased first and a bad address of the right length is simply
        // skipped.
        if (clean.length() != 17) return;
        // The duplicate check compares the upper-cased form, so the same address given in
        // different case adds only one filter.
        for (int index = 0; index < filters.size(); index++) {
            if (clean.equals(filters.get(index).getDeviceAddress())) {
                return;
            }
        }
        try {
            filters.add(new ScanFilter.Builder().setDeviceAddress(clean).build());
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void completeExecution(boolean[] completed, TriggerManager.TriggerTask result, AutomationStore.Rule rule, String sceneCode, boolean forwardAfter, ActionContext context, Supplier<String> nextCode, Map<String, String> replies, long generation, Map<String, AutomationStore.Rule> scenesByCode, String raw) {
        String message = raw;
        // completed is a one-element array shared between callbacks. Only the first caller records
        // the result, and later calls return without effect.
        if (completed[0]) {
            return;
        }
        completed[0] = true;
        result.release();
        carBridge.setStatus(rule.ruleId, raw);
        new AutomationHistory(this).addEntry(rule, sceneCode, raw);
        boolean current = !destroyed && rule.vehicle.equals(CarModels.getCurrent().id);
        // Only a current rule reports failure, and only when it was forwarded or its context asks
        // for failures. A failure is recognised by one of the fixed result prefixes below.
        boolean failed = current && (forwardAfter || context != null && context.strict)
            && (raw.startsWith("未运行") || raw.startsWith("未执行") || raw.startsWith("已停止")
            || raw.startsWith("失败") || raw.startsWith("车辆动作未完成"));
        // nextCode is read even when the rule is no longer current. Its reply mode then selects
        // nothing, because reply stays empty.
        String next = nextCode.get();
        String replyMode = replies.getOrDefault(next, "default");
        String reply = "";
        if (current && generation == sessionId) {
            // Mode "result" always replies with the formatted result. Mode "default" replies only
            // on failure. Any other mode sends an empty reply.
            if ("result".equals(replyMode)) {
                reply = formatSceneMessage(scenesByCode.get(next), raw);
            } else if ("default".equals(replyMode) && failed) {
                reply = raw;
            }
        }
        postCombinedFeedback(context == null ? "app" : context.address,
            context == null ? "" : context.variant, raw, reply,
            context != null, failed);
    }

    private boolean isReadyToExecute(long generation, AutomationStore.Rule rule, long startedAt, ActionContext context) {
        return generation == sessionId && carBridge != null
            && carBridge.isGenerationCurrent(rule, startedAt, true)
            && (context == null || context.isValid());
    }

    private void markActivity() {
        lastActivityMillis = System.currentTimeMillis();
        scheduleIdleDisconnect();
    }

    private void sendToBridge(String message) {
        LogUploader callback = bleCallbacks;
        if (callback != null) {
            callback.log(message);
        }
    }

    private void updateStatus(String text) {
        // A paused runtime always reports the paused text, whatever status was requested.
        if (settings != null && !settings.isEnabled()) {
            text = "外设已暂停";
        }
        broadcastGattState();
        deferReason = text;
        Intent intent = new Intent("com.lanvevio.jiplus.STATUS");
        intent.setPackage(getPackageName());
        intent.putExtra("status", text);
        sendBroadcast(intent);
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                // Notification id 1 is reused, so each status replaces the previous one. A notify
                // failure does not undo the broadcast that was already sent.
                manager.notify(1, buildNotification(text));
            }
        } catch (Exception ignored) {
        }
    }

    private void restoreGesture(String reason) {
        String generation = bondRegistry.getPendingId();
        // The active mac is read before clearing. Nothing happens unless clear reports that
        // something was cleared.
        if (!bondRegistry.complete(null)) {
            return;
        }
        cancelAutoLock();
        if (session != null && generation.equals(session.ownerMac())
            && session.isTempMenu() && session.isShowing()) {
            session.exitTempMenu();
        }
        if (reason != null && !reason.isEmpty()) {
            logAndBroadcast(reason + "，已恢复手势直达");
        }
    }

    private static boolean checkStillValid(boolean[] handled, boolean[] called, TriggerManager.TriggerTask result, Callbacks.StringConsumer callback, String[] reason) {
        // The task counts as still valid only when it is unhandled, not yet called, and still
        // running. Once it stops, the callback fires once with either the stored reason or the
        // generic stopped text.
        boolean active = !handled[0] && !called[0] && result.isActive();
        if (!active && !handled[0]) {
            callback.accept(called[0] ? reason[0] : "已停止：配置、设备或运行状态已改变");
        }
        return active;
    }

    private void deliverResult(AutomationStore.Rule rule, String sceneCode, MessageCallback callback, String detail) {
        carBridge.setStatus(rule.ruleId, detail);
        new AutomationHistory(this).addEntry(rule, sceneCode, detail);
        reportIfResult(rule, detail);
        callback.onMessage(detail);
    }

    private boolean handleDeviceKey(String mac, int action, int keyEvent) {
        // A return of true means the key was consumed. A return of false lets the caller treat it
        // as unhandled. Input while not ready, paused or disabled is swallowed.
        if (!isReadyForInput() || !settings.isEnabled() || !settings.isDeviceEnabled(mac)) {
            return true;
        }
        String label = resolveButtonLabel(mac, action, keyEvent);
        List<String> available = ButtonActions.resolveActions(settings, mac, bindKeyStore.getPreset(mac));
        if (!available.contains(label)) {
            return settings.getDeviceOperation(mac).activeButtonTemplate() != null;
        }
        // A switch configured on another enabled device that targets this mac and gesture takes
        // precedence over this device's own mapping.
        for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
            if (device.mac.equals(mac) || !settings.isDeviceEnabled(device.mac)) {
                continue;
            }
            ActionConfig candidate = settings.getDeviceOperation(device.mac);
            KeyPlans.KeyConfig candidateConfig = candidate.activeButtonTemplate();
            if (!candidate.valid || candidateConfig == null
                || !candidateConfig.hasMultiplePlans() || !mac.equals(candidateConfig.switchMac)
                || !label.equals(candidateConfig.switchGesture)) {
                continue;
            }
            // Action 51 is a template press. It is dropped unless the device supports templates
            // and the relevant feature flag is on.
            if (action == 51 && (!settings.isLongPressOnDown(mac)
                || !featureFlags.isEnabled(mac,
                "button-template-switch", true))) {
                return true;
            }
            handleSchemeSwitch(device.mac, candidateConfig, label);
            return true;
        }
        if (keyEvent > 0 && trySwitchSibling(mac, action, label)) {
            return true;
        }
        ActionConfig config = settings.getDeviceOperation(mac);
        KeyPlans.KeyConfig localConfig = config.activeButtonTemplate();
        if (!config.valid || localConfig == null) {
            return false;
        }
        String currentScheme = KeyPlans.detectScheme(ButtonActions.resolveActions(settings, mac, bindKeyStore.getPreset(mac)));
        // The stored scheme must match the device's current gesture set, otherwise mapped actions
        // could land on the wrong keys.
        if (!localConfig.layout.equals(currentScheme)) {
            showHint(mac, label, "设备操作已改变，请重新匹配按键方案", false);
            return true;
        }
        if (action == 51
            && (!settings.isLongPressOnDown(mac)
            || !featureFlags.isEnabled(mac,
            "button-template", true))) {
            return true;
        }
        if (localConfig.hasMultiplePlans() && !localConfig.selfSwitch.isEmpty()
            && label.equals(localConfig.selfSwitch)) {
            handleSchemeSwitch(mac, localConfig, label);
            return true;
        }
        String actionId = localConfig.selectedPlan().actionFor(label);
        if (actionId == null) {
            return false;
        }
        if (carBridge != null) {
            carBridge.noteInput(mac, label, false, localConfig.selectedPlan().template);
        }
        // A template press (51) runs as action 52. All other actions pass through unchanged.
        runMappedAction(mac, localConfig.selectedPlan(), actionId, label, action == 51 ? 52 : action);
        return true;
    }

    static boolean isSameCode(String configUid, String eventUid, boolean enabled, boolean strict, boolean paired) {
        // All three flags must be set, and a config code that normalizes to empty never matches.
        String expected = DeviceRepository.normalizeKey(configUid);
        return strict && enabled && paired && expected.length() > 0
            && expected.equals(DeviceRepository.normalizeKey(eventUid));
    }

    private void reapplyAction(int direction) {
        adjustLockedBinding(session.currentBinding(), direction);
    }

    private void startPending(FunctionCatalog.Binding action, ActionContext context, long createdElapsedMs, FloatingSelector creator, String optimistic) {
        cancelPendingCallbacks();
        if (session != null) {
            session.cancelPending();
        }
        PendingAction pending = new PendingAction();
        pending.button = action;
        pending.session = context;
        pending.startedAt = createdElapsedMs;
        pending.controller = creator;
        pending.label = optimistic == null ? "" : optimistic;
        flowController = pending;
        pending.cancelTask = () -> dispatchPending(pending);
        // The pending switch times out after 2000 ms unless the EVCC query settles it first.
        // Starting a new one replaces flowController, and the earlier one is cancelled above.
        mainHandler.postDelayed(pending.cancelTask, 2000L);
        commandExecutor.runOnEvcc(() -> runPending(pending));
    }

    private static void notifyDone(Callbacks.StringConsumer callback, String[] message, boolean ignored) {
        // An empty message falls back to the generic finished text.
        callback.accept(message[0].isEmpty() ? "本次执行已结束" : message[0]);
    }

    // Intentionally empty callback.
    private static void doNothing() { }

    private void sendCabinCommand(String raw) {
        if (settings != null && settings.isEnabled()) {
            onBluetoothWake("cabin:" + raw, true);
        }
    }

    private boolean handleInput(String mac, String action, int keyEvent, int modeCode) {
        if (!isReadyForInput()) {
            return true;
        }
        // A press ends any active controller session. A non-press schedules onCancelPending for
        // this mac instead.
        if (ModelCodeChecker.isPressEvent(keyEvent) && activeController != null) {
            endActiveSession();
        }
        if (!ModelCodeChecker.isPressEvent(keyEvent)) {
            mainHandler.post(() -> cancelRequestFor(mac));
        }
        // While the selector is busy, or locked by the same device, input is swallowed.
        if (session != null && session.isShowing()) {
            if (session.isBusy()) return true;
            if (session.isDeviceLocked() && mac.equals(session.ownerMac())) return true;
        }
        ActionConfig config = settings.getDeviceOperation(mac);
        if (!config.valid) {
            restoreGesture("操作方式读取失败");
            logAndBroadcast("操作方式读取失败，本次输入未执行");
            return true;
        }
        if (!settings.isDeviceEnabled(mac)) return true;

        List<String> available = ButtonActions.resolveActions(settings, mac, bindKeyStore.getPreset(mac));
        if ("click".equals(action) && ("menu".equals(config.mode) || !config.hasContent())) {
            postThemeExpiryNotice(mac);
        }
        // An open temp menu is honoured only when it is visible, in menu mode and owned by this
        // mac. In any other state the gesture mode is restored and the input falls through.
        if (bondRegistry.isPending(mac, CarModels.getCurrent().id, settings.getCombinedRevision(mac))) {
            if (session.isShowing() && session.isTempMenu()
                && session.isMenuMode() && mac.equals(session.ownerMac())) {
                if (available.contains(action)
                    && ("click".equals(action) || ModelCodeChecker.isPressEvent(keyEvent))) {
                    handleKeyEvent(mac, config, action, keyEvent, modeCode, true);
                }
                return true;
            }
            restoreGesture("临时菜单不可见");
        }
        if (!available.contains(action)) return true;

        String expected = settings.getTemporaryMenuWake(mac);
        // The wake gesture works only if the protocol supports menus and the gesture. Otherwise a
        // hint is logged and handling continues as though no gesture were set.
        if (!expected.isEmpty()) {
            if (ButtonActions.isMultiPress(available)
                && ActionPolicy.hasGesture(expected, available)) {
                if (ActionPolicy.matchesGesture(expected, action)) {
                    showTempMenu(mac, config);
                    return true;
                }
                if (cancelFollowUps(mac, action)) return true;
                return handleDirectGesture(mac, config, available, action, keyEvent, modeCode);
            }
            logAndBroadcast("临时菜单唤醒手势已不受当前设备协议支持，请重新设置");
        }
        if (cancelFollowUps(mac, action)) return true;
        // With no bindings, the input is noted and returned as unhandled.
        if (!config.hasContent()) {
            if (carBridge != null) carBridge.noteInput(mac, action, false, "");
            return false;
        }
        if ("direct".equals(config.mode)) {
            return handleDirectGesture(mac, config, available, action, keyEvent, modeCode);
        }
        if ("menu".equals(config.mode) && ButtonActions.isMultiPress(available)) {
            if ("double".equals(action) || "long".equals(action)) {
                if (carBridge != null) carBridge.noteInput(mac, action, true, "");
                String actionId = config.menuShortcut(CarModels.getCurrent().id, action);
                if (!actionId.isEmpty()) {
                    FunctionCatalog.Binding resolved = functionCatalog.findBinding(actionId);
                    // A hold-to-talk binding cannot run from a discrete long press, so it is only
                    // reported.
                    if (resolved != null && "outside_talk_hold".equals(resolved.action)) {
                        logAndBroadcast("按住说话需要已连接 GATT 的真实按下和松开，本次离散长按未启动");
                    } else {
                        logAndBroadcast("菜单快捷 · " + DeviceRepository.getActionLabel(action));
                        runActionNested(actionId, keyEvent, 0, false, 0, new ActionContext(mac, action));
                    }
                }
                return true;
            }
            return handleKeyEvent(mac, config, action, keyEvent, modeCode, false);
        }
        // Modes other than direct or menu, and menu mode without menu support, swallow the input.
        return true;
    }

    private void postCommit(FunctionCatalog.Binding expectedAction, ActionContext expectedContext, int action, long requestedAt, String attemptId, boolean transactional) {
        postCommit(expectedAction, expectedContext, action, requestedAt, attemptId, transactional, null);
    }

    /** Shows a finished action's result text, unless a newer press or a changed context made it stale. */
    private void postCommit(FunctionCatalog.Binding expectedAction, ActionContext expectedContext, int action, long requestedAt,
                            String text, boolean failed, String value) {
        mainHandler.post(() -> {
            if (!expectedContext.isValid() || requestedAt != actionSequence) return;
            if (session != null) session.showResult(expectedAction, value == null ? "" : value, text);
            showHint(expectedContext.address, expectedContext.variant, text, false);
            if (failed) logAndBroadcast("\u52a8\u4f5c\u672a\u5b8c\u6210\uff1a" + text);
        });
    }

    private DeviceInfo getDefaultDevice() {
        // The built-in knob entry is created on first use and stored, so later calls return the
        // same instance.
        DeviceInfo defaultDevice = devices.get("02:45:56:43:43:01");
        if (defaultDevice != null) {
            return defaultDevice;
        }
        DeviceInfo created = new DeviceInfo();
        created.address = "02:45:56:43:43:01";
        created.name = "银河 E5 / 星耀 8 原厂万能旋钮";
        created.kind = "knob";
        devices.put("02:45:56:43:43:01", created);
        return created;
    }

    // 254 is never recorded; a negative value always counts as a change.
    private boolean updateLastValue(String mac, int value) {
        // Values stored in attemptCounts are the last accepted value for each mac. A repeat of
        // that value reports no change. A negative value is never stored, so the sequence 40, -1,
        // 40 returns true, true, false.
        if (value == 254) {
            return false;
        }
        if (value < 0) {
            return true;
        }
        Integer lastValue = attemptCounts.get(mac);
        if (lastValue != null && lastValue.intValue() == value) {
            return false;
        }
        attemptCounts.put(mac, Integer.valueOf(value));
        return true;
    }

    private boolean gattActive;
    private long gattDeviceRevision;
    private int cacheSerial;
    private int cachedSequence;
    private long cacheExpiresAt;


    private long lastSceneAt;
    private long gattReadyCount;
    private long disconnectCount;
    private long lastGattReadyAt;


    private long scanStartTime;
    private boolean notificationsReady;

    private String cachedAddress;
    private String adjustingAddress;
    private final Set<String> pendingAddresses = new HashSet<>();
    private long lastDeviceSeenAt;
    private final Runnable scanRetryTask = this::startScan;

    private Runnable gattRetryTask;

    public interface ResultCallback {
        void onResult(String error);
    }

    /**
     * A null binding clears a stale lock. A binding that cannot be adjusted is skipped and leaves
     * the lock as it is.
     */
    private void adjustLockedBinding(FunctionCatalog.Binding binding, int delta) {
        if (binding == null) {
            setAdjustLocked(false);
            logAndBroadcast("\u65cb\u8f6c\u8c03\u8282\u53d6\u6d88\uff1a\u5f53\u524d\u529f\u80fd\u4e0d\u5728\u60ac\u6d6e\u5c42\u529f\u80fd\u5e93\u4e2d\uff0c\u5df2\u89e3\u9664\u65e0\u6548\u9501\u5b9a");
            return;
        }
        if (!FunctionCatalog.supportsRotation(binding)) {
            logAndBroadcast("\u8df3\u8fc7\u65cb\u8f6c\u8c03\u8282\uff1a" + binding.title + " \u662f\u5355\u6b21\u52a8\u4f5c");
            return;
        }
        // The panel is re-locked only when it is hidden or not locked to this binding, so an
        // existing lock on this binding is kept.
        boolean relock = !session.isPanelActive() || !session.isLockedTo(binding);
        if (relock) {
            session.lockTo(binding);
        }
        // A zero delta is treated as one step forward.
        if (delta == 0) {
            delta = 1;
        }
        // Option controls step through their list and send the chosen value
        if ("options".equals(session.getMode())) {
            // The turn that locks a switch before any value was read (轮换调节 shows it with this
            // turn) steps from the value read from the car.
            if (relock && session.getSelectedValue().isEmpty()) {
                int step = delta;
                commandExecutor.readFeatureValue(binding, true, (value, error) -> mainHandler.post(() -> {
                    if (binding != session.currentBinding()) return;
                    session.updateFunctionState(binding, value);
                    stepLockedOption(binding, step);
                }));
            } else {
                stepLockedOption(binding, delta);
            }
            return;
        }
        // The function list is refreshed before the delta is applied, so the preview uses the
        // current settings.
        session.setFunctions(FunctionCatalog.selectableBindings(functionCatalog.visibleBindings()));
        logAndBroadcast("\u8c03\u8282\u5df2\u9501\u5b9a\u529f\u80fd " + binding.title + " \u0394=" + delta + " \u00d7 " + binding.step);
        session.applyDelta(delta);
        PendingRequest request = createPendingEntry(binding, session.getAddress(), session.previewValue(binding));
        commandExecutor.runWithResult(binding, delta, new KnobCallbackAdapter(this, request));
        session.scheduleAutoHide();
    }

    /** Steps the locked switch through its options and sends the one chosen. */
    private void stepLockedOption(FunctionCatalog.Binding binding, int delta) {
        String label = session.stepOption(delta);
        String value = session.getSelectedValue();
        logAndBroadcast("\u9009\u62e9 " + binding.title + " \u2192 " + label + " (" + value + ") propertyId=" + binding.propertyId);
        // An empty selected value changes the displayed option but sends nothing to the
        // vehicle.
        if (value != null && value.length() > 0) {
            PendingRequest request = createPendingEntry(binding, session.getAddress(), label);
            commandExecutor.writeOptionWithResult(binding, value, new KnobCallbackAdapter(this, request));
            session.scheduleAutoHide();
        }
    }

    /**
     * Connects only when the service is enabled, running, unpaused, not recovering, the screen is
     * on and the license is valid. The revision and generation captured here let every callback
     * below ignore a connection that has since been replaced.
     */
    private void connectGatt(BluetoothDevice device, boolean verify) {
        if (isKeepAliveActive()) {
            logAndBroadcast("\u4e2d\u8f6c\u6a21\u5f0f\u7531\u63a5\u6536\u5668\u7ba1\u7406 GATT\uff1b\u706f\u6548\u8bbe\u7f6e\u8bf7\u5207\u56de\u76f4\u63a5\u8fde\u63a5");
            return;
        }
        DeviceRepository current = settings;
        if (current != null && current.isEnabled() && !destroyed && !paused && !recovery.isRecovering() && isScreenOn() && LicenseManager.isLicensed(this)) {
            String address = DeviceRepository.normalizeKey(device == null ? "" : device.getAddress());
            DeviceRepository.DeviceInfo profile = settings.findProfile(address);
            if (profile != null && settings.isDeviceEnabled(address) && settings.isGattEnhanced(address)) {
                long revision = settings.getCombinedRevision(address);
                long generation = settings.getEnabledRevision();
                // A verify request bypasses shouldConnectGatt, so it reconnects even when a
                // connection already exists.
                if (!verify && !isSessionMatching(settings, address, revision, gattClient.isConnected(), gattActive)) {
                    return;
                }
                // Sticker devices return before any connection state is touched, so gattActive and
                // the retry task are left unchanged.
                if ("sticker".equals(profile.kind)) {
                    logAndBroadcast("\u7075\u52a8\u8d34\u4e0d\u5efa\u7acb GATT \u8fde\u63a5\uff0c\u7ee7\u7eed\u4f7f\u7528 BLE \u5e7f\u64ad\u76d1\u542c");
                    return;
                }
                pauseScanForHandshake();
                // Removing the pending retry before marking the connection active keeps a queued
                // retry from starting a second connection.
                mainHandler.removeCallbacks(gattRetryTask);
                // This must be set before connect, because the callbacks compare against it.
                gattDeviceRevision = revision;
                gattActive = true;
                broadcastGattState();
                // This attempt token ties the later recordSuccess, recordFailure or cancelAttempt
                // to this connection attempt and not to an older one.
                long attempt = this.commandQueue.beginAttempt(address, SystemClock.elapsedRealtime());
                // Each callback first checks that this address is still the connected one and that
                // gattDeviceRevision still equals this call's revision. A later connectGatt
                // overwrites gattDeviceRevision, which silences the callbacks of earlier
                // connections.
                gattClient.connectDevice(device, verify, new BleController.GattListener() {
                    @Override
                    public void onLog(String message) {
                        KnobService.this.logAndBroadcast(message);
                    }

                    @Override
                    public void onInfo(String key, String value) {
                        KnobService.this.logAndBroadcast("GATT info " + key + "=" + value);
                        // && binds tighter than ||, so either condition alone is enough: key
                        // "text" with a non-null value that contains "psn=" or starts with "CCK".
                        if ("text".equals(key) && value != null && value.contains("psn=")
                                || "text".equals(key) && value != null && value.startsWith("CCK")) {
                            KnobService.this.settings.setPsn(value);
                        }
                    }

                    @Override
                    public void onPacket(ModelCodeChecker.AdvFrame type, byte[] data) {
                        // Ignore data from a stale connection
                        if (address.equals(KnobService.this.gattClient.getConnectedAddress()) && KnobService.this.gattDeviceRevision == revision) {
                            // If the device is no longer current (settings disabled, generation
                            // changed or revision stale), the connection is closed. If only
                            // shouldAcceptGattData refuses, the frame is dropped but the
                            // connection stays open.
                            if (!KnobService.this.destroyed && KnobService.isDeviceCurrent(KnobService.this.settings, address, revision, generation)) {
                                if (KnobService.shouldAcceptGattData(address, KnobService.this.gattClient.getConnectedAddress(), KnobService.this.gattClient.isConnected(),
                                        KnobService.this.settings.isGattConfirmed(address), KnobService.this.settings.matchesDeviceRevision(address, revision))) {
                                    DeviceInfo info = KnobService.this.devices.get(address);
                                    // The entry is created lazily from the profile captured at
                                    // connect time, the first time data arrives.
                                    if (info == null) {
                                        info = new DeviceInfo();
                                        info.address = address;
                                        DeviceRepository.DeviceInfo deviceProfile = profile;
                                        info.name = deviceProfile.name;
                                        info.kind = deviceProfile.kind;
                                        KnobService.this.devices.put(info.address, info);
                                    }
                                    KnobService.this.handleButtonEvent(info.address, info, type, data, 0);
                                    return;
                                }
                                return;
                            }
                            KnobService.this.gattClient.reset();
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        // Disconnect teardown clears per-device state, adjust sessions, pending
                        // operations, labels and any remote session that uses this knob. Every
                        // disconnect counts as a backoff failure, including a normal one.
                        if (address.equals(KnobService.this.gattClient.getConnectedAddress()) && KnobService.this.gattDeviceRevision == revision) {
                            if (KnobService.this.carBridge != null) {
                                KnobService.this.carBridge.clearStatesFor(address);
                            }
                            KnobService.this.featureFlags.clear(address);
                            if (address.equals(KnobService.this.adjustingAddress)) {
                                KnobService.this.clearAdjustingAddress();
                            }
                            KnobService.this.hideAdjustPanel();
                            if (address.equals(KnobService.this.gattClient.getAddress())) {
                                KnobService.this.cancelPendingEntry();
                            }
                            if (KnobService.this.commandExecutor != null) {
                                KnobService.this.commandExecutor.stopSpeak();
                            }
                            KnobService.this.deviceLabels.remove(address);
                            if (KnobService.this.wakeController.isBoundAction(address)) {
                                KnobService.this.removeTask("\u65cb\u94ae\u8fde\u63a5\u5df2\u65ad\u5f00");
                            }
                            KnobService.this.gattActive = false;
                            KnobService.this.broadcastGattState();
                            KnobService.this.notificationsReady = false;
                            KnobService.this.onDisconnected();
                            KnobService.this.disconnectCount++;
                            KnobService.this.broadcastTracker.recordFailure(address, SystemClock.elapsedRealtime());
                            KnobService.this.logAndBroadcast("GATT \u65ad\u5f00, \u56de\u5230\u5e7f\u64ad");
                            KnobService.this.updateStatus("\u626b\u63cf\u4e2d(\u5e7f\u64ad)");
                        }
                    }

                    @Override
                    public void onReady(boolean success, String message) {
                        if (address.equals(KnobService.this.gattClient.getConnectedAddress()) && KnobService.this.gattDeviceRevision == revision) {
                            if (!KnobService.this.destroyed && KnobService.isDeviceCurrent(KnobService.this.settings, address, revision, generation)) {
                                // gattActive means a connection attempt is still pending, so it is
                                // cleared on any verification result, success or failure.
                                KnobService.this.gattActive = false;
                                KnobService.this.broadcastGattState();
                                if (!success) {
                                    KnobService.this.broadcastTracker.recordFailure(address, SystemClock.elapsedRealtime());
                                    KnobService.this.updateStatus("GATT \u5931\u8d25, \u56de\u5e7f\u64ad");
                                    KnobService.this.logAndBroadcast("GATT \u9a8c\u8bc1\u5931\u8d25: " + message);
                                    KnobService.this.onGattVerifyFailed(address, attempt, message);
                                    return;
                                }
                                // The device is checked again because settings may change between
                                // the two checks. On a non-verify connection, success counts only
                                // once the device is already GATT-confirmed; otherwise the code
                                // falls through to closeGatt without recording success.
                                if (!KnobService.this.destroyed && KnobService.isDeviceCurrent(KnobService.this.settings, address, revision, generation)
                                        && (verify || KnobService.this.settings.isGattConfirmed(address))) {
                                    KnobService.this.gattReadyCount++;
                                    KnobService.this.broadcastTracker.clearFailures(address);
                                    KnobService.this.commandQueue.arm(address, attempt);
                                    KnobService.this.recovery.resetCounters();
                                    KnobService.this.lastGattReadyAt = System.currentTimeMillis();
                                    KnobService.this.settings.setGattOk(true);
                                    KnobService.this.logAndBroadcast("GATT READY \u00b7 \u901a\u77e5\u8ba2\u9605\u5df2\u786e\u8ba4");
                                    KnobService service = KnobService.this;
                                    service.updateStatus(service.scanActive ? "\u626b\u63cf\u4e2d" : "\u76d1\u542c\u4e2d");
                                    // Only normal connections set an idle timeout; verify
                                    // connections never call setIdleTimeout.
                                    if (!verify) {
                                        KnobService.this.markActivity();
                                    } else {
                                        KnobService.this.logAndBroadcast("GATT \u9a8c\u8bc1\u6210\u529f: " + message);
                                    }
                                    KnobService.this.resumeIfPaused();
                                    return;
                                }
                            } else {
                                // A device that is no longer current cancels the attempt rather
                                // than counting it as a success or failure, and the link is then
                                // closed.
                                KnobService.this.commandQueue.forget(address);
                            }
                            KnobService.this.gattClient.reset();
                            return;
                        }
                    }
                });
            }
        }
    }

    /**
     * Preset keys return the preset description and skip the value formatting below.
     */
    final String describeAdjustment(FunctionCatalog.Binding binding, int delta, String value) {
        if (binding != null && AccountStore.isSupportedAction(binding.action) && getServiceState() != null) {
            return "\u5df2\u8bbe\uff1a" + AccountStore.actionLabel(binding.action);
        }
        String label = VehicleLabels.functionLabel(binding);
        // A blank value falls back to binding.value. A known option is shown by its label, and any
        // other value is formatted as is.
        if (value == null || value.trim().isEmpty()) {
            value = binding.writeValue;
        }
        if (value != null && !value.trim().isEmpty()) {
            String trimmed = value.trim();
            KeyValueList options = KeyValueList.parse(binding.mapping);
            int index = options.indexOfValue(trimmed);
            return label + " \u2192 " + (index >= 0 ? options.values[index] : VehicleLabels.translateValue(trimmed));
        }
        if ("options".equals(FunctionCatalog.controlType(binding))) {
            return label + " \u00b7 \u5f53\u524d\u6863\u4f4d\u5f85\u786e\u8ba4";
        }
        if (!FunctionCatalog.isVolumeLike(binding.action) && !"slider".equals(FunctionCatalog.controlType(binding))) {
            return label;
        }
        // A zero delta uses the resolved default step. Example: delta -3 with step 0.5 gives -1.5,
        // shown as "-1.5"; delta 2 with step 0.10 gives 0.2, shown as "+0.2" after trailing zeros
        // are stripped.
        double amount = (delta == 0 ? ButtonDirectionCodec.resolveStep(binding, 1, false) : delta) * FunctionCatalog.stepValue(binding);
        return label + " \u8c03\u8282 " + new StringBuilder().append(amount >= 0.0 ? "+" : "")
                .append(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString()).toString();
    }

    /**
     * An empty address skips the revision check. The scene stops if the car model or generation
     * changes, the screen turns off, or a remote session starts.
     */
    private boolean canContinueScene(long generation, String carKey, String address, long revision) {
        return !destroyed && LicenseManager.isLicensed(this) && isScreenOn() && settings.getEnabledRevision() == generation && !wakeController.isActive()
                && carKey.equals(CarModels.getCurrent().id)
                && (address.isEmpty() || settings.matchesDeviceRevision(address, revision));
    }

    /**
     * This does nothing unless the run is still running and not finished. An empty error means
     * success, and the callback then receives "".
     */
    private void finishSceneRun(TriggerManager.TriggerTask run, AutomationStore.Rule scene, String source, ResultCallback callback,
                                ActionContext context, long startTime, String error) {
        if (run.isActive()) {
            if (!error.isEmpty()) {
                run.release();
                carBridge.setStatus(scene.ruleId, "\u672a\u8fd0\u884c\uff1a" + error);
                new AutomationHistory(this).addEntry(scene, source, "\u672a\u8fd0\u884c\uff1a" + error);
                showSceneResultIfEnabled(scene, "\u672a\u8fd0\u884c\uff1a" + error);
                callback.onResult(error);
                return;
            }
            if (context != null && context.strict) {
                postCombinedFeedback(context.address, context.variant, scene.name,
                        "default".equals(SpeechPrefs.loadSceneVoice(settings, scene.vehicle, scene.ruleId)) ? scene.name : "", true, true);
            }
            completeAction(scene, startTime, true, source, context, run);
            callback.onResult("");
        }
    }

    /**
     * Only verification failures reach this tracker, so a normal disconnect does not add to the
     * failure count. Recovery starts by itself only when auto recovery is enabled; otherwise just
     * the status is updated.
     */
    private void onGattVerifyFailed(String address, long attempt, String message) {
        boolean shouldRecover = commandQueue.shouldReconnect(address, attempt, message, SystemClock.elapsedRealtime());
        int failures = commandQueue.failureCount(address);
        if (failures > 0) {
            logAndBroadcast("GATT \u5f02\u5e38\u63e1\u624b\u7d2f\u8ba1=" + failures + "\uff0c\u666e\u901a\u65ad\u8fde\u4e0d\u8ba1\u5165");
        }
        if (shouldRecover) {
            logAndBroadcast("GATT \u8fde\u7eed\u5f02\u5e38\u7b26\u5408\u6062\u590d\u6761\u4ef6\uff0c\u81ea\u52a8\u6062\u590d="
                    + settings.isBluetoothAutoRecovery());
            if (settings.isBluetoothAutoRecovery()) {
                logAndBroadcast("GATT \u6062\u590d\u8bf7\u6c42\uff1a" + recovery.requestRecovery(true));
            } else {
                updateStatus("\u65cb\u94ae\u8fde\u7eed\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u70b9\u84dd\u7259\u6062\u590d");
            }
        }
    }

    /**
     * Always returns true, so the gesture is treated as consumed even when nothing runs.
     */
    private boolean handleDirectGesture(String address, ActionConfig store, List<String> gestures, String gesture, int arg1, int arg2) {
        String carKey = CarModels.getCurrent().id;
        String groupId = ActionUtil.buttonGroup(gesture);
        ActionUtil.GestureScene scene = store.directSet(carKey, groupId);
        String target = store.target(gesture);
        String noSet = "";
        if (scene != null) {
            // A multi-set scene whose switch gesture is not among the known gestures is rejected
            // outright.
            if (scene.hasMultipleSets() && !gestures.contains(scene.switchGesture)) {
                logAndBroadcast("\u914d\u7f6e\u5957\u5207\u6362\u624b\u52bf\u4e0d\u518d\u53d7\u652f\u6301\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e");
                return true;
            }
            String activeSetId = settings.getDirectSetSelected(address, carKey, groupId, scene);
            // The switch gesture moves to the next action set instead of running an action
            if (scene.hasMultipleSets() && gesture.equals(scene.switchGesture)) {
                String pressKey = ActionUtil.makeKey(address, carKey, groupId);
                // The debounce key is per address, car and button group, so rapid repeats of the
                // switch gesture advance the set only once.
                if (!hitCounter.tryAcquire(pressKey, SystemClock.uptimeMillis())) {
                    return true;
                }
                ActionUtil.ActionSet nextSet = scene.nextSet(activeSetId);
                // If saving the new set fails, the previous set stays active and nothing is
                // cleared.
                if (!settings.setDirectSetSelected(address, carKey, groupId, scene, nextSet.setId)) {
                    logAndBroadcast("\u5207\u6362\u4fdd\u5b58\u5931\u8d25\uff0c\u4ecd\u4f7f\u7528\u539f\u914d\u7f6e");
                    return true;
                }
                RuleEngine listener = carBridge;
                if (listener != null) {
                    listener.clearStatesFor(address);
                }
                // After a switch, listener states and vehicle operations pending under the old set
                // are cleared so they do not carry into the new set.
                hitCounter.increment(pressKey, "");
                commandExecutor.speakWithText(pressKey);
                String message = ActionUtil.label(groupId) + " \u00b7 \u5df2\u5207\u6362\u5230" + nextSet.name;
                logAndBroadcast(message);
                showHistoryHint(address, gesture, message);
                return true;
            }
            target = scene.findSet(activeSetId).getTarget(gesture);
            logAndBroadcast(ActionUtil.label(groupId) + " \u00b7 " + scene.findSet(activeSetId).name + " \u00b7 " + DeviceRepository.getActionLabel(gesture));
        }
        RuleEngine listener = carBridge;
        if (listener != null) {
            listener.noteInput(address, gesture, false, scene != null ? settings.getDirectSetSelected(address, carKey, groupId, scene) : noSet);
        }
        ActionContext context = new ActionContext(address, gesture, true);
        // "@existing" runs the device's ordinary bindings. Only bindings marked announce and not
        // silent appear in the hint.
        if ("@existing".equals(target)) {
            List<DeviceRepository.FlowRule> bound = settings.findScenes(gesture, address);
            if (!bound.isEmpty()) {
                List<String> names = new ArrayList<>();
                for (DeviceRepository.FlowRule boundAction : bound) {
                    if (SpeechPrefs.ON.equals(SpeechPrefs.loadSceneVoice(settings, boundAction.extraA, boundAction.trigger))) {
                        names.add(boundAction.label);
                    }
                }
                if (!names.isEmpty()) {
                    showHint(address, gesture, TextUtils.join("\u3001", names), false);
                }
                runMenuChain(bound, 0, arg1, arg2, context);
            }
        } else if (!target.isEmpty()) {
            runActionNested(target, arg1, arg2, false, 0, context);
            if (DeviceRepository.isKnownFunction(target) || DeviceRepository.isFunctionAction(target)) {
                String description = functionCatalog.labelFor(target);
                if (!description.isEmpty()) {
                    showHint(address, gesture, description, false);
                }
            }
        }
        return true;
    }

    /**
     * The action runs later on the main looper, not on the calling thread.
     */
    private void postExecuteAction(FunctionCatalog.Binding binding, ActionContext context, int delta, long startTime,
                                   String detail, boolean confirmed, String label) {
        KnobService service = this;
        mainHandler.post(() -> service.applyButtonPress(context, startTime, delta, confirmed, binding, label, detail));
    }

    /**
     * A null store always counts as not current.
     */
    static boolean isDeviceCurrent(DeviceRepository store, String address, long revision, long generation) {
        return store != null && store.isEnabled() && store.getEnabledRevision() == generation && store.matchesDeviceRevision(address, revision);
    }

    final void showSceneResult(AutomationStore.Rule scene, String text) {
        announceResult(scene, text);
    }

    /**
     * The cache accepts a frame only before cacheExpiresAt and only when serial, address and
     * sequence all match. Otherwise the pairing session decides.
     */
    private boolean isFrameVerified(DeviceNameFormatter.AdvFrame frame, String address) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // A recently verified frame from the same device is accepted without asking again
        if (elapsedRealtime < cacheExpiresAt && cacheSerial == frame.productId && frame.matchesMac(address, cachedAddress) && frame.frameCounter() == cachedSequence) {
            return true;
        }
        MijiaPairing.PairingSession session = connectCallback;
        if (session == null) {
            return false;
        }
        if (!destroyed && settings.isEnabled()) {
            BooleanSupplier supplier = busyCheck;
            if (supplier != null && BoolUtils.evaluate(supplier)) {
                return session.verify(frame, address, elapsedRealtime);
            }
        }
        // The session is released when the service is destroyed or disabled, or when the pairing
        // check is missing or false, so later frames fail until a new session exists.
        releaseSession(session);
        return false;
    }

    /**
     * With no binding, text is cleared unless keepEmpty is set. Silent controls never show their
     * value, even when withValue is true.
     */
    final String formatResult(FunctionCatalog.Binding binding, String text, boolean withValue, boolean keepEmpty) {
        if (binding == null) {
            if (!keepEmpty) {
                text = "";
            }
        } else {
            text = SpeechPrefs.readCard(settings, SpeechPrefs.resolveKey(binding), binding.id)
                    .pickUtterance(text, withValue && !isWriteOnly(binding.action), keepEmpty);
        }
        return text;
    }

    private void runCommandNow(String command) {
        runActionNested(command, 49, 0, false, 0, null);
    }

    private static void stopOnSessionEnd(TriggerManager.TriggerTask run) {
        run.stop("\u5df2\u505c\u6b62\uff1aEVA \u4f1a\u8bdd\u7ed3\u675f");
    }

    /**
     * The panel is hidden and unlocked before the function list is repopulated, so rotation
     * selects a function again.
     */
    private void unlockAdjust() {
        hideAdjustPanel();
        setAdjustLocked(false);
        session.unlock();
        session.setFunctions(FunctionCatalog.selectableBindings(functionCatalog.visibleBindings()));
        session.showMessage("\u5df2\u89e3\u9501\uff0c\u53ef\u65cb\u8f6c\u9009\u62e9\u529f\u80fd", true);
        logAndBroadcast("\u5df2\u89e3\u9501\uff0c\u65cb\u8f6c\u9009\u62e9\u5176\u4ed6\u529f\u80fd");
    }

    /**
     * Every other key code is mapped through the settings' gesture table.
     */
    private boolean handleTemplateKey(String address, int keyCode) {
        // Key code 51 is handled as the long-press gesture
        return applyLinkedTemplate(address, keyCode, keyCode == 51 ? "long" : settings.getKeyGesture(keyCode, false));
    }

    private void reportError(ActionContext context, String message) {
        reportStatus(context == null ? "app" : context.address, context == null ? "" : context.variant, message, true, context != null);
    }

    private void showSceneResultIfEnabled(AutomationStore.Rule scene, String text) {
        reportIfResult(scene, text);
    }

    /**
     * Results are tied to the generation in force when the callback was created. A settings
     * change, or replacing this.scanCallback, turns the old callback into a no-op.
     */
    private ScanCallback createScanCallback(long generation) {
        return new ScanCallback() {
            // Only the active callback of the current settings generation may deliver results
            private boolean isCurrent() {
                // In relay mode, direct scan results are ignored while the relay receiver is
                // connected.
                return KnobService.this.scanCallback == this
                        && (!KnobService.this.isKeepAliveActive() || KnobService.this.scanner == null || !KnobService.this.scanner.isActive())
                        && KnobService.this.settings != null && KnobService.this.settings.isEnabled() && KnobService.this.settings.getEnabledRevision() == generation
                        && !KnobService.this.destroyed;
            }

            @Override
            public void onBatchScanResults(List<ScanResult> list) {
                if (isCurrent() && list != null) {
                    if (!list.isEmpty()) {
                        KnobService.this.recovery.resetCounters();
                    }
                    for (ScanResult result : list) {
                        KnobService.this.onScanResult2(result);
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                ScanCallback callback = this;
                // The failure is handled on the main thread and checked again there, because the
                // callback may have been replaced after it was posted.
                KnobService.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (KnobService.this.scanCallback == callback && isCurrent()) {
                            KnobService.this.logAndBroadcast("\u626b\u63cf\u5931\u8d25 code=" + errorCode);
                            KnobService.this.stopScanning();
                            long retryDelay = KnobService.this.recovery.computeRetryDelay(errorCode);
                            KnobService service;
                            String status;
                            // A negative delay from recovery means no automatic retry. The task is
                            // removed before it is posted so that only one retry is ever queued.
                            if (retryDelay >= 0L && !KnobService.this.paused && KnobService.this.isScreenOn()) {
                                KnobService.this.mainHandler.removeCallbacks(KnobService.this.scanRetryTask);
                                KnobService.this.mainHandler.postDelayed(KnobService.this.scanRetryTask, retryDelay);
                                service = KnobService.this;
                                status = "\u626b\u63cf\u5f02\u5e38\uff0c\u7a0d\u540e\u91cd\u8bd5";
                            } else {
                                // While a recovery is running, the current status is left as it
                                // is.
                                if (KnobService.this.recovery.isRecovering()) {
                                    return;
                                }
                                service = KnobService.this;
                                status = "\u626b\u63cf\u5f02\u5e38\uff0c\u8bf7\u70b9\u84dd\u7259\u6062\u590d";
                            }
                            service.updateStatus(status);
                        }
                    }
                });
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (!isCurrent()) {
                    return;
                }
                KnobService.this.recovery.resetCounters();
                KnobService.this.onScanResult2(result);
            }
        };
    }

    private void clearAdjustingAddress() {
        adjustingAddress = "";
    }

    /**
     * Only a list of exactly one record yields a record; an empty or longer list delivers null
     * along with the error.
     */
    private static void deliverEvccRecord(EvccClient.PropertyRecordListener callback, List list, String error) {
        callback.onResult(list != null && list.size() == 1 ? (EvccPropertyRecord) list.get(0) : null, error);
    }

    private void applyTemplateRuleDirect(String address, SchemeSet.PlanSetConfig rule) {
        showSchemePicker(address, rule, "", 0L);
    }

    /**
     * Returns false when this device is not template-linked or when no other device's active rule
     * targets this address and gesture. Once a rule matches, it returns true even if the rule is
     * then skipped, so the key is consumed.
     */
    private boolean applyLinkedTemplate(String address, int keyCode, String gesture) {
        if (!settings.isDeviceEnabled(address)) {
            return false;
        }
        for (DeviceRepository.DeviceInfo profile : settings.loadProfiles()) {
            if (!profile.mac.equals(address) && settings.isDeviceEnabled(profile.mac)) {
                SchemeSet.PlanSetConfig rule = settings.getDeviceOperation(profile.mac).activeKnobTemplate();
                if (rule != null && rule.enabled && address.equals(rule.switchMac) && gesture.equals(rule.switchGesture)) {
                    if (!ButtonActions.resolveActions(settings, address, bindKeyStore.getPreset(address)).contains(gesture)) {
                        return true;
                    }
                    // The long-press key needs template-switch support and the feature flag, which
                    // defaults to enabled when it is unset.
                    if (keyCode == 51 && (!settings.isLongPressOnDown(address) || !featureFlags.isEnabled(address, "template-switch", true))) {
                        return true;
                    }
                    showSchemePicker(profile.mac, rule, address, settings.getCombinedRevision(address));
                    return true;
                }
            }
        }
        return false;
    }

    private void showHistoryHint(String address, String gesture, String text) {
        showHint(address, gesture, text, true);
    }

    /**
     * A new binding is built on each call.
     */
    private FunctionCatalog.Binding mediaVolumeBinding() {
        return new FunctionCatalog.Binding("@cycle-media-volume", "\u5a92\u4f53\u97f3\u91cf", "VOLUME", 0, 0, "MEDIA");
    }
    private FloatingSelector auxSelector;
    private boolean overlayPinned;
    private long sessionVersion;
    private boolean menuLoopActive;
    long operationVersion;
    private KeyValueList modeCatalog;
    private boolean exclusiveActive;
    private final Map<String, String> buttonStates = new HashMap<>();
    private final Map<String, Long> lastSeenByMac = new LinkedHashMap<>();
    private final Map<String, Long> scopedTimestamps = new HashMap<>();

    private String exclusiveMac;
    private final Map<String, Long> knownRevisions = new HashMap<>();
    private final HitCounter hitCounter = new HitCounter();
    private String menuBindingKey;

    private void onLinkFinished(AutomationSession client, BooleanSupplier isCurrent, FunctionCatalog.Binding function,
            Bundle result, String message) {
        // The client is released before the staleness check, so a stale link is still closed.
        pendingLinks.remove(client);
        client.close();
        if (!isCurrent.getAsBoolean()) {
            return;
        }
        // A null message falls back to the result's "message" entry, with a fixed default.
        String text = message == null ? result.getString("message", "\u5df2\u5b8c\u6210") : message;
        logAndBroadcast("\u5409\u542c\uff1a" + text);
        showToast(text, true);
        dispatchFunction(function, "app", "", text, false, true, false, false);
    }

    private void onPropertyRecordLoaded(boolean cached, int scope, EvccClient.PropertyRecordListener callback,
            EvccPropertyRecord record, String error) {
        // A fresh, error-free lookup with a descriptor triggers a second fetch by canonical id.
        // Cached or failed results are delivered as they are.
        if (error == null && !cached) {
            if (record != null && record.descriptor != null) {
                EvccPropertySelector selector = new EvccPropertySelector(record.descriptor.canonicalId,
                        record.resolvedSource, scope);
                commandExecutor.readSelectors(Collections.singletonList(selector), true,
                        (list, message) -> deliverEvccRecord(callback, list, message));
                return;
            }
            // A fresh lookup without a descriptor delivers a null record with a not-found message.
            callback.onResult(null, "\u672c\u8f66\u672a\u627e\u5230\u8fd9\u9879\u5c5e\u6027");
            return;
        }
        callback.onResult(record, error);
    }

    private void showSchemePicker(String mac, SchemeSet.PlanSetConfig planSet, String token, long tokenRevision) {
        // Other pickers, auto-lock, the aux selector and overlays are all cleared before the
        // picker opens.
        dismissRotaryPicker();
        cancelAutoLock();
        dismissAuxSelector();
        dismissOverlays();
        String vin = CarModels.getCurrent().id;
        String buttonKey = buildButtonKey(mac);
        long revision = settings.getCombinedRevision(mac);
        List<String> titles = new ArrayList<>();
        int selectedIndex = 0;
        // selectedIndex stays 0 when no plan id matches currentId.
        for (int i = 0; i < planSet.plans.size(); i++) {
            SchemeSet.Plan plan = planSet.plans.get(i);
            titles.add(plan.templateOf().title + (plan.template.equals(planSet.selected) ? " \u00b7 \u5f53\u524d" : ""));
            if (plan.template.equals(planSet.selected)) {
                selectedIndex = i;
            }
        }
        String longFunction = planSet.selectedPlan().functionFor("long");
        // The shortcut entry sits after the plans. With 3 plans it is position 3.
        if (!longFunction.isEmpty()) {
            titles.add("\u672c\u5957\u5feb\u6377\uff1a" + functionCatalog.labelFor(longFunction));
        }
        FloatingSelector selector = session;
        if (selector != null) {
            selector.hide();
        }
        // The picker stays valid only while the VIN, revision, button key and token captured here
        // still match.
        RotaryPickerOverlay picker = new RotaryPickerOverlay(this, mac, true,
                () -> isCombinedMatch(mac, vin, revision, buttonKey, token, tokenRevision),
                position -> applySchemeStep(planSet, mac, longFunction, vin, position),
                () -> restoreMenuSelection(mac));
        activeSession = picker;
        if (!picker.show("\u9009\u62e9\u65cb\u94ae\u65b9\u6848", titles, selectedIndex)) {
            showHint(mac, "long",
                    "\u65e0\u6cd5\u663e\u793a\u65b9\u6848\u9009\u62e9\uff0c\u8bf7\u68c0\u67e5\u5409+\u60ac\u6d6e\u7a97\u6743\u9650",
                    false);
        }
    }

    // 设备配置版本变化时，清理该设备的全部缓存状态
    private void pruneChangedDevices() {
        for (DeviceRepository.DeviceInfo entry : settings.loadProfiles()) {
            String mac = entry.mac;
            long revision = settings.getCombinedRevision(mac);
            // put always stores the current revision, so the next pass compares against this one
            // even when the device is purged below.
            Long previous = knownRevisions.put(mac, revision);
            // && binds tighter than ||, so a device is kept only when settings report it up to
            // date and it is either new or its revision is unchanged. A new device that is not up
            // to date is purged.
            if (previous != null && previous.longValue() == revision && settings.matchesDeviceRevision(mac, revision)
                    || previous == null && settings.matchesDeviceRevision(mac, revision)) {
                continue;
            }
            FloatingSelector aux = auxSelector;
            if (aux != null && mac.equals(aux.currentMac())) {
                dismissAuxSelector();
            }
            actionQueue.clearKey(mac);
            RuleEngine engine = carBridge;
            if (engine != null) {
                engine.clearStatesFor(mac);
            }
            CarFeatureController controller = commandExecutor;
            if (controller != null) {
                controller.speakWithText(mac + "|");
            }
            commandQueue.forget(mac);
            attemptCounts.remove(mac);
            buttonStates.remove(mac);
            // Entries whose keys start with the address are dropped, so per-button keys derived
            // from it go too.
            removeKeysWithPrefix(lastSeenByMac, mac);
            removeKeysWithPrefix(expiryByMac, mac);
            // These keys carry the address as a suffix after "/", unlike the prefix-keyed maps
            // above. Removing through the iterator avoids a ConcurrentModificationException.
            Iterator<String> iterator = scopedTimestamps.keySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().endsWith("/" + mac)) {
                    iterator.remove();
                }
            }
            eventDispatcher.unsuppress(mac);
            forgetDevice(mac);
            // Exclusive mode held by this device is released and its address reset to "" rather
            // than null.
            if (mac.equals(exclusiveMac)) {
                exclusiveActive = false;
                exclusiveMac = "";
            }
            FloatingSelector bound = activeController;
            if (bound != null && mac.equals(bound.currentMac())) {
                endActiveSession();
            }
            // The pin is cleared both in memory and in stored settings, so a reload does not
            // re-pin the selector to a device whose configuration changed.
            FloatingSelector selector = session;
            if (selector != null && mac.equals(selector.currentMac())) {
                overlayPinned = false;
                settings.setSelectorFunctionLocked(mac, false);
                session.hide();
                session.setCurrentMac("");
            }
        }
    }

    private void handleLockedKey(String mac, int keyCode, int direction) {
        String button = settings.getKeyGesture(keyCode, false);
        ButtonSpec lockState = settings.getKnobNav(mac);
        if (!ButtonSpec.MODE_LOCKED.equals(lockState.mode)) {
            handleTouchEvent(mac, lockState, button, keyCode, direction);
            return;
        }
        // The menu is reset before routing, so every locked key starts from a fresh menu.
        session.resetMenu();
        int route = KeyRouting.route(button, settings.getWakeGesture(mac), settings.getSelectorReturnGesture(mac), session.isAttached(),
                session.isMinimized(), overlayPinned);
        List<DeviceRepository.FlowRule> rules;
        String message;
        ActionContext context;
        // Route 6 runs the locked rules. With none configured, it logs and stops.
        if (route == 6) {
            rules = settings.findScenes(button, mac);
            if (rules.isEmpty()) {
                message = "\u672a\u9009\u4e2d\u529f\u80fd\uff0c\u672a\u914d\u7f6e " + DeviceRepository.getActionLabel(button);
                logAndBroadcast(message);
                return;
            }
            context = new ActionContext(mac);
        } else {
            // Route 1 only restores or wakes the overlay. This input never runs a function.
            if (route == 1) {
                if (session.isMinimized() && session.selectedFunction() != null) {
                    FloatingSelector selector = session;
                    selector.showFunction(selector.selectedFunction());
                } else {
                    session.open(settings.getSelectorDuration());
                }
                message = "\u5524\u9192\u60ac\u6d6e\u5c42\uff0c\u672c\u6b21\u8f93\u5165\u4e0d\u6267\u884c\u529f\u80fd\u52a8\u4f5c";
                logAndBroadcast(message);
                return;
            }
            if (route == 2) {
                wakeSelector(keyCode);
                return;
            }
            if (route == 3) {
                onFunctionSelectorChanged(session.selectedPosition() + direction);
                return;
            }
            if (route == 4) {
                setSelectorVisible(false); session.hideSelector();
                return;
            }
            if (route != 5) {
                return;
            }
            // Route 5 expects a selected function; its id is read without a null check.
            FunctionCatalog.Binding selected = session.selectedFunction();
            rules = settings.findScenes(button, mac, selected.id);
            if (!session.isAttached()) {
                session.showFunction(selected);
            }
            // Without rules, the built-in action applies: "@adjust" adjusts the current value and
            // "NONE" does nothing.
            if (rules.isEmpty()) {
                String action = ActionCodes.resolveDirectionAction(selected, button);
                if ("@adjust".equals(action)) {
                    reapplyAction(direction);
                    return;
                }
                if (!"NONE".equals(action)) {
                    runActionNested(action, keyCode, direction, false, 0, new ActionContext(mac));
                    return;
                }
                return;
            }
            context = new ActionContext(mac);
        }
        // Routes 5 and 6 with rules both run the chain from index 0.
        runMenuChain(rules, 0, keyCode, direction, context);
    }

    final void postCombinedFeedback(String mac, String button, String message, String artwork, boolean forced,
            boolean announce) {
        String vin = CarModels.getCurrent().id;
        // Versions and VIN are captured now, so deferred work can tell whether the session changed
        // before it runs.
        long version = lastPollTime;
        long operation = operationVersion;
        boolean rotation;
        // A null button counts as non-rotation, because equals on null is false and endsWith is
        // guarded.
        if (!"rotate".equals(button) && !"left".equals(button) && !"right".equals(button)
                && (button == null || !button.endsWith("_rotate"))) {
            rotation = false;
        } else {
            rotation = true;
        }
        if (!artwork.isEmpty() && settings.isOperationHintsEnabled(mac)) {
            FloatingSelector selector = session;
            if (selector != null) {
                // Rotation shows artwork at once. Other buttons defer it through the main handler
                // behind the version check.
                if (rotation) {
                    selector.showArtwork(artwork, false);
                } else {
                    mainHandler.post(() -> updateIfSessionMatches(version, operation, vin, artwork));
                }
            }
        }
        if (!announce) {
            return;
        }
        mainHandler.post(() -> scheduleMessage(vin, rotation, message, forced));
    }

    private void reportAutoRunSkipped(ActionContext context, String reason) {
        // An empty reason reports nothing.
        if (!reason.isEmpty()) {
            logAndBroadcast("\u81ea\u52a8\u6267\u884c\u672a\u8fd0\u884c\uff1a" + reason);
            if (context != null && context.strict) {
                reportError(context, "\u672a\u6267\u884c\uff1a" + reason);
            }
        }
    }

    private void cancelRequestFor(String mac) {
        PendingRequest request = currentRequest;
        // Only a request belonging to this device is cancelled.
        if (request != null && mac.equals(request.mac)) {
            cancelPendingEntry();
        }
    }

    private void showOutsideCallMenu(String mac) {
        dismissRotaryPicker();
        String vin = CarModels.getCurrent().id;
        String buttonKey = buildButtonKey(mac);
        long revision = settings.getCombinedRevision(mac);
        List<String> choices = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (FunctionCatalog.Binding function : functionCatalog.allBindings()) {
            // Hold-type talk functions are left out of this menu.
            if (ButtonActionCatalog.isAvailable(function) && AudioFunctions.isOutsideTalkAction(function.action)
                    && !"outside_talk_hold".equals(function.action)) {
                choices.add("fn:" + function.id);
                titles.add(function.title
                        + ("outside_talk_toggle".equals(function.action) ? " \u00b7 \u5f00\u59cb\uff0f\u505c\u6b62"
                        : " \u00b7 \u5f00\u59cb"));
            }
        }
        // The stop entry is added to both lists with an empty choice, so positions stay aligned.
        titles.add("\u505c\u6b62\u672c\u65cb\u94ae\u7684\u8f66\u5916\u558a\u8bdd");
        choices.add("");
        RotaryPickerOverlay picker = new RotaryPickerOverlay(this, mac, false,
                () -> isRequestCurrent(mac, vin, revision, buttonKey),
                position -> applyListChoice(choices, mac, position), null);
        activeSession = picker;
        if (!picker.show("\u8f66\u5916\u558a\u8bdd\u63a7\u5236", titles, 0)) {
            showHint(mac, "long",
                    "\u65e0\u6cd5\u663e\u793a\u558a\u8bdd\u63a7\u5236\uff0c\u8bf7\u68c0\u67e5\u60ac\u6d6e\u7a97\u6743\u9650",
                    false);
        }
    }

    private boolean tryHandleGesture(String mac, int keyCode, int direction) {
        if (trySwitchSibling(mac, keyCode, settings.getKeyGesture(keyCode, false))) {
            return true;
        }
        ActionConfig config = settings.getDeviceOperation(mac);
        SchemeSet.PlanSetConfig planSet = config.activeKnobTemplate();
        RotaryPickerOverlay picker = activeSession;
        // A picker opened for another device is closed before this key is handled.
        if (picker != null && picker.isShowing() && !mac.equals(activeSession.title)) {
            dismissRotaryPicker();
        }
        RotaryPickerOverlay current = activeSession;
        // A picker for this device closes and swallows the key when schemes are off or there is no
        // plan set.
        if (current != null && current.isShowing() && mac.equals(activeSession.title)
                && planSet == null) {
            dismissRotaryPicker();
            return true;
        }
        if (planSet != null) {
            // Returning true consumes the key while the scheme is not ready, so it never falls
            // through to other handling.
            if (!settings.isKnobNavigable(mac)) {
                return true;
            }
            List<String> buttons = ButtonActions.resolveActions(settings, mac, bindKeyStore.getPreset(mac));
            // Scheme handling needs a layout with click, left and right. Other layouts log a
            // mismatch and still consume the key.
            if (buttons.contains("click") && buttons.contains("left") && buttons.contains("right")) {
                // 51 is remapped to 52 only when templates are enabled both in settings and in the
                // toggles. Otherwise the key is swallowed.
                if (keyCode == 51) {
                    if (!settings.isLongPressOnDown(mac) || !featureFlags.isEnabled(mac, "template", true)) {
                        return true;
                    }
                    keyCode = 52;
                }
                String button = settings.getKeyGesture(keyCode, false);
                if (!buttons.contains(button)) {
                    return true;
                }
                RotaryPickerOverlay open = activeSession;
                if (open != null && open.isShowing()) {
                    if (mac.equals(activeSession.title)) {
                        // While this device's picker is open, 52 starts a switch only if the plan
                        // set supports it and the picker is not editing. Every other key goes to
                        // the picker.
                        if (planSet.hasMultiplePlans() && keyCode == 52) {
                            showSchemePicker(mac, planSet, "", 0L);
                        } else {
                            activeSession.handleKey(keyCode, direction);
                        }
                        return true;
                    }
                    dismissRotaryPicker();
                }
                if (planSet.hasMultiplePlans() && keyCode == 52) {
                    showSchemePicker(mac, planSet, "", 0L);
                    return true;
                }
                ShortcutSheet panel = cardPanel;
                // Returning false leaves the key to the caller while this device's card panel is
                // showing.
                if (panel != null && panel.isShown() && mac.equals(activeCardKey)) {
                    return false;
                }
                // A menu owned by another device is hidden and both menu keys are cleared before
                // this device takes over.
                if (!currentMenuKey.isEmpty() && !mac.equals(currentMenuKey)) {
                    FloatingSelector selector = session;
                    if (selector != null) {
                        selector.hide();
                    }
                    currentMenuKey = "";
                    pendingDetail = "";
                }
                SchemeSet.Plan plan = planSet.selectedPlan();
                // The loop counts as active only when the flag, menu key, button binding and
                // selector device all match this device and the selector is showing.
                boolean inLoop = menuLoopActive && mac.equals(currentMenuKey)
                        && buildButtonKey(mac).equals(menuBindingKey) && mac.equals(session.currentMac())
                        && session.isShowing();
                // Plans without a menu dispatch the button's function directly and record the
                // gesture with the plan id.
                if (!plan.templateOf().custom && !inLoop) {
                    RuleEngine engine = carBridge;
                    if (engine != null) {
                        engine.noteInput(mac, button, false, plan.template);
                    }
                    String function = plan.functionFor(button);
                    if (function.isEmpty()) {
                        showHint(mac, button,
                                "\u6b64\u64cd\u4f5c\u672a\u5339\u914d\u529f\u80fd\uff0c\u8bf7\u5728\u63a8\u8350\u65b9\u6848\u4e2d\u9009\u62e9",
                                false);
                        return true;
                    }
                    handleMenuCommand(mac, function, keyCode, direction, button);
                    return true;
                }
                // A long press in menu mode only runs the plan's long function, if any, and never
                // navigates.
                if ("long".equals(button)) {
                    if (!plan.functionFor(button).isEmpty()) {
                        handleMenuCommand(mac, plan.functionFor(button), keyCode, direction, button);
                    }
                    return true;
                }
                // The scheme is applied only on entering the loop, so later keys keep the current
                // navigator state.
                if (!inLoop) {
                    buildMenuState(mac, planSet, plan, plan.template, false);
                }
                handleLocalNav(mac, keyCode, direction);
                return true;
            }
            logAndBroadcast("\u63a8\u8350\u65b9\u6848\u4e0e\u5f53\u524d\u8bbe\u5907\u64cd\u4f5c\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e");
            return true;
        }
        return false;
    }

    private void showHint(String mac, String button, String message, boolean dumpMode) {
        // Notification is suppressed when the address is "app".
        reportStatus(mac, button, message, dumpMode, !"app".equals(mac));
    }

    /**
     * Only channel 0 qualifies, and the listed GATT and advertising transports are excluded. A
     * null transport counts as standard.
     */
    static boolean isStandardDevice(ModelCodeChecker.AdvFrame packet) {
        return packet.slot == 0 && !"ulanzi-gatt".equals(packet.source) && !"gatt".equals(packet.source)
                && !"gatt-sticker".equals(packet.source) && !"adv".equals(packet.source)
                && !"adv-sticker".equals(packet.source) && !"adv-mi".equals(packet.source);
    }

    private void applyDeviceState(String mac) {
        DeviceRepository.DeviceInfo entry = settings.findProfile(mac);
        session.setCurrentMac(mac);
        if (entry != null) {
            session.setDeviceInfo(entry.name, entry.kind, settings.getDeviceIcon(mac), DeviceRepository.getDeviceTypeName(entry.kind, entry.brand, entry.deviceId));
        }
        DeviceInfo info = devices.get(mac);
        // An unknown device gets level -1, the same as the DeviceInfo default.
        session.setLevel(info == null ? -1 : info.battery);
    }

    private void completePending(PendingRequest request, String value) {
        // A false result means the request was already handled, so it is never finished twice.
        if (request.cancelled) {
            return;
        }
        if (currentRequest == request) currentRequest = null;
        request.cancelled = true;
        // The timeout is removed so it cannot fire after completion.
        Runnable timeout = request.timeoutTask;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
        }
        // Preset text is used only with no error and an available service state. Otherwise the
        // status is formatted from value, expected and error.
        String text = AccountStore.isSupportedAction(request.action.action) && request.status.isEmpty()
                && getServiceState() != null
                ? "\u5df2\u8bbe\uff1a" + AccountStore.actionLabel(request.action.action)
                : StatusTextFormatter.buildStatusText(request.action, value, request.detail, request.status);
        if (session != null && !isWriteOnly(request.action.action)) {
            session.showResult(request.action, value,
                    value != null && !value.trim().isEmpty() ? "" : "\u72b6\u6001\u672a\u786e\u8ba4");
        }
        showToast(text, true);
        CarFeatureController controller;
        // A restore is tried only without error, and the menu state is rebuilt only if nothing was
        // restored.
        boolean restored = request.status.isEmpty() && (controller = commandExecutor) != null
                && controller.checkPlugin(request.action, value);
        // Confirmation needs a non-blank value, no error, a non-empty expectation and an exact
        // match.
        boolean confirmed = value != null && !value.trim().isEmpty() && request.status.isEmpty()
                && !request.detail.isEmpty() && request.detail.equals(StatusTextFormatter.formatValue(request.action, value));
        if (!restored) {
            postSelectorUpdate(request.action, text, confirmed, true, true);
        }
    }

    private void finishPendingAction(ActionContext context, boolean success, PendingRequest request, String value,
            String error, FunctionCatalog.Binding function, int keyCode, long commitId) {
        String payload = value;
        // Results for a context that is no longer valid are dropped.
        if (!context.isValid()) {
            return;
        }
        // On success the pending mark is cleared only when there is no error and the ids match.
        if (success) {
            postRequest(request, value, error);
            if (error == null || error.isEmpty()) {
                FunctionCatalog.Binding pending = session.pendingFunction();
                if (pending != null && function.id.equals(pending.id)) {
                    session.clearPending();
                }
            }
            return;
        }
        // A non-empty error marks the commit as failed, except for the one fixed message compared
        // here. A null value becomes "".
        postCommit(function, context, keyCode, commitId,
                ActionLabelFormatter.formatStatusLabel(VehicleLabels.functionLabel(function),
                        KeyValueList.mappingOf(function), value, error),
                error != null && !error.isEmpty()
                && !"\u5df2\u63d0\u4ea4\uff0c\u5f53\u524d\u6863\u4f4d\u5f85\u786e\u8ba4".equals(error),
                value == null ? "" : payload);
        if (error == null || error.isEmpty()) {
            FunctionCatalog.Binding pending = session.pendingFunction();
            if (pending != null && function.id.equals(pending.id)) {
                session.clearPending();
            }
        }
    }

    private boolean isCurrentPending(long operation, AutomationStore.Rule entry, long stamp, boolean strict,
            ActionContext context) {
        // All must hold: same operation version, an engine that still considers the entry current,
        // and a null or valid context.
        if (operation == operationVersion) {
            RuleEngine engine = carBridge;
            if (engine != null && engine.isGenerationCurrent(entry, stamp, strict) && (context == null || context.isValid())) {
                return true;
            }
        }
        return false;
    }

    private void showTempMenu(String mac, ActionConfig config) {
        RuleEngine engine = carBridge;
        // The engine is reset first, so no half-recorded gesture carries into the menu.
        if (engine != null) {
            engine.clearStatesFor(mac);
        }
        cancelAutoLock();
        if (!session.prepareMenu()) {
            logAndBroadcast("\u4e34\u65f6\u83dc\u5355\u663e\u793a\u5931\u8d25\uff1a" + getScreenStatusText());
            restoreGesture("\u83dc\u5355\u663e\u793a\u5931\u8d25");
            return;
        }
        // Each gesture of the device's current mode gets its hit entry set to "" under the current
        // VIN.
        Iterator<String> iterator = ActionUtil.groupByButton(ButtonActions.resolveActions(settings, mac, settings.resolveBrand(mac)))
                .keySet().iterator();
        while (iterator.hasNext()) {
            String gesture = iterator.next();
            hitCounter.increment(ActionUtil.makeKey(mac, CarModels.getCurrent().id, gesture), "");
        }
        String key = DeviceRepository.normalizeKey(mac);
        MenuNavigator navigator = getOrCreateRelayState(mac, config);
        // A menu that cannot be restored starts from a reset navigator.
        if (!tryRestoreMenu(navigator, key)) {
            navigator.resetToCategories();
        }
        applyDeviceState(key);
        session.showMenu(navigator);
        // The temporary menu is marked only once the selector is attached, ready and showing.
        // Otherwise the menu resets and gestures are restored.
        if (session.isAttached() && session.isReady() && session.isShowing()) {
            bondRegistry.begin(key, CarModels.getCurrent().id, settings.getCombinedRevision(key));
            session.setEditing(false);
            FunctionCatalog.Binding selected = navigator.currentItem();
            logAndBroadcast("\u5df2\u4e34\u65f6\u8fdb\u5165\u5b8c\u6574\u83dc\u5355"
                    + (selected != null ? " \u00b7 " + selected.title : "")
                    + "\uff1b\u9000\u51fa\u540e\u6062\u590d\u624b\u52bf\u76f4\u8fbe");
            return;
        }
        logAndBroadcast("\u4e34\u65f6\u83dc\u5355\u663e\u793a\u5931\u8d25\uff1a" + getScreenStatusText());
        session.resetMenu();
        restoreGesture("\u83dc\u5355\u663e\u793a\u5931\u8d25");
    }

    private void handleLocalNav(String mac, int keyCode, int direction) {
        // Nothing happens until a navigator exists for the current menu state key.
        MenuNavigator navigator = activeStates.get(pendingDetail);
        if (navigator == null) {
            return;
        }
        boolean showing = mac.equals(session.currentMac()) && session.isShowing();
        // 50 goes back one level from level 2 while showing. Otherwise it hides the selector and
        // ends the menu loop.
        if (keyCode == 50) {
            if (showing && navigator.mode == 2) {
                navigator.resetToCategories();
                session.showMenu(navigator);
            } else {
                session.hide();
                menuLoopActive = false;
            }
            cancelAutoLock();
            return;
        }
        // 只处理旋转与 49 键
        if (!ModelCodeChecker.isRotationKey(keyCode) && keyCode != 49) {
            return;
        }
        applyDeviceState(mac);
        // When the menu is hidden, the first key only backs out and redraws; it does not move the
        // selection.
        if (!showing) {
            navigator.resetToCategories();
            session.showMenu(navigator);
            return;
        }
        // 旋转未带方向时由键码推断：54 为负向
        if (ModelCodeChecker.isRotationKey(keyCode)) {
            if (direction == 0) {
                if (keyCode == 54) {
                    direction = -1;
                } else {
                    direction = 1;
                }
            }
        } else {
            // Key 49 is passed with direction 0, so move treats it as a press rather than a step.
            direction = 0;
        }
        int result = navigator.dispatchInput(keyCode == 49, direction, true, false);
        FunctionCatalog.Binding selected = navigator.currentItem();
        session.showMenu(navigator);
        // A result of 1 adjusts the selection and 2 runs it. Template image entries run their type
        // string, other entries run "fn:" plus their id.
        if (result == 1 && selected != null) {
            adjustLockedBinding(selected, direction);
        } else if (result == 2 && selected != null) {
            runActionNested(selected.id.startsWith("@template-image:") ? selected.action : "fn:" + selected.id, keyCode, 0,
                    false, 0, new ActionContext(mac, "click"));
        } else {
            session.setEditing(false);
            // Auto-lock is scheduled only for a rotation on level 1 over an adjustable function
            // with auto-lock enabled. Any other outcome cancels it.
            if (ModelCodeChecker.isRotationKey(keyCode) && navigator.mode == 1 && selected != null
                    && FunctionCatalog.supportsRotation(selected) && settings.isDwellAutoLock(mac)) {
                scheduleAutoLock(mac, navigator, selected, false);
            } else {
                cancelAutoLock();
            }
        }
    }

    private void reportStatus(String mac, String button, String message, boolean dumpMode, boolean notify) {
        sendCommand(mac, button, message, dumpMode, notify, true);
    }
    private static final int MAX_LOG_ENTRIES = 200;
    private long lastScanTime;
    private long lastScanTime2;
    private int reconnectCount;
    private boolean remoteUninstallInFlight;
    private boolean scanning;
    private long legacyUninstallDeadline;
    private boolean overlayShown;
    private long lastBatteryTime;
    private long lastStatusTime;
    private long[] pressTimes = new long[0];
    private final Map<String, Integer> batteryLevels = new HashMap<>();

    private void requestLegacyUninstall() {
        if (commandExecutor == null || connecting || !LegacyStartXDetector.isStartXInstalled(this) ||
                !LicenseManager.getInstance(this).isLegacyStartxEnforced()) return;
        long now = SystemClock.elapsedRealtime();
        if (now < legacyUninstallDeadline) return;
        // The flag and a provisional one-minute deadline are set before the asynchronous request,
        // so calls made while it is pending return early at the checks above.
        connecting = true;
        legacyUninstallDeadline = now + 60_000L;
        logAndBroadcast("\u5df2\u6536\u5230\u7b7e\u540d\u7684\u65e7 StartX \u5378\u8f7d\u5904\u7f6e\uff0c\u6b63\u5728\u8bf7\u6c42 EVCC \u79fb\u9664\u65e7\u7248");
        commandExecutor.subscribeStatus(new EvccClient.ShellCallback() {
            @Override public void onResult(EvccOperationResult result, String detail) {
                connecting = false;
                // A request counts as accepted only with no error detail and a successful result;
                // a null result counts as refused.
                boolean accepted = detail == null && result != null && result.isSuccess();
                // Wait five minutes after an accepted request, one minute after a refused one.
                legacyUninstallDeadline = SystemClock.elapsedRealtime() + (accepted ? 300_000L : 60_000L);
                logAndBroadcast(accepted
                        ? "EVCC \u5df2\u63a5\u6536\u65e7 StartX \u5378\u8f7d\u8bf7\u6c42\uff1b\u5409+ \u5c06\u5728\u65e7\u7248\u79fb\u9664\u540e\u6062\u590d"
                        : "EVCC \u6682\u672a\u63a5\u6536\u65e7 StartX \u5378\u8f7d\u8bf7\u6c42\uff1a" + (detail == null ? "\u8bf7\u6c42\u88ab\u62d2\u7edd" : detail));
            }
        });
    }

    /**
     * An empty label means the key has nothing to show: a binding not selected for the car, a
     * non-direct property, a disabled or repeating scene, or an empty group.
     */
    private String resolveLabel(String rawKey) {
        if (DeviceRepository.isFunctionAction(rawKey)) {
            FunctionCatalog.Binding action = functionCatalog.findBinding(rawKey);
            if (action == null || !FunctionFilter.isSelectedForCar(action)) return "";
            if ("property".equals(action.source) && !FunctionCatalog.TYPE_DIRECT.equals(FunctionCatalog.controlType(action))) {
                return "";
            }
            return VehicleLabels.functionLabel(action);
        }
        if (DeviceRepository.isSceneId(rawKey)) {
            String sceneKey = DeviceRepository.extractModelSuffix(rawKey);
            DeviceRepository.FlowRule combo = settings.findScene(sceneKey);
            return combo == null || !combo.enabled || combo.repeat ? "" : combo.label;
        }
        if (FunctionCatalog.isComboKey(rawKey)) {
            String groupId = FunctionCatalog.comboIdOf(rawKey);
            FunctionCatalog.Combo group = functionCatalog.findCombo(groupId);
            return group == null || group.steps.isEmpty() ? "" : group.title;
        }
        if (AutomationStore.isAutomationTag(rawKey)) {
            try {
                // The first 11 characters of the key are dropped before the lookup; any error
                // while reading rules gives an empty label.
                AutomationStore.Rule rule = new AutomationStore(this).findRule(rawKey.substring(11));
                return rule == null ? "" : rule.name;
            } catch (Exception ignored) {
                return "";
            }
        }
        return functionCatalog.labelFor(rawKey);
    }

    private void dispatchDirect(String macAddress, String mac, byte[] advData, int rssi, BluetoothDevice device) {
        handleAdvertisement(macAddress, mac, advData, rssi, device, "direct");
    }

    private void postDeferred(ActionContext context, boolean targetState,
                              PendingRequest currentRequest, FunctionCatalog.Binding action,
                              int result, long sendTime,
                              String deviceKey, String macAddress) {
        // Posting to the main handler makes finishPendingAction run on the main thread whatever
        // thread calls this.
        mainHandler.post(() -> finishPendingAction(
                context, targetState, currentRequest, deviceKey, macAddress, action, result, sendTime));
    }

    private void runOperation(AutomationStore.Rule rule, String mac, String detail) {
        // The status is set before the history entry is recorded.
        carBridge.setStatus(rule.ruleId, detail);
        new AutomationHistory(this).addEntry(rule, mac, detail);
    }

    private boolean handleKeyEvent(String macAddress, ActionConfig config, String mac,
                                  int results, int key, boolean source) {
        boolean single = "click".equals(mac);
        boolean rotary = ModelCodeChecker.isRotationKey(results);
        // Only single clicks and rotation keys drive the menu; every other event still returns
        // true.
        if (!single && !rotary) return true;

        String resolvedKey = DeviceRepository.normalizeKey(macAddress);
        boolean sameDevice = resolvedKey.equals(session.currentKeyId()) && session.isShowing();
        MenuNavigator menuState = activeStates.get(resolvedKey);
        // Menu state is created lazily, one per normalized key, and kept for the service's
        // lifetime.
        if (menuState == null) {
            menuState = new MenuNavigator();
            activeStates.put(resolvedKey, menuState);
        }
        boolean wrap = settings.isListWrapEnabled(resolvedKey);
        menuState.wrapAround = wrap;
        boolean persistCursor = settings.isRememberEnabled(resolvedKey);
        String previousMenu = menuState.category;
        String previousAction = menuState.selectedItem;
        int previousMode = menuState.mode;
        // Mode 2 is saved as mode 1, so a restored menu comes back in mode 1.
        if (previousMode == 2) {
            previousMode = 1;
        }
        // The refresh runs after the previous cursor is captured, so a restore can bring back the
        // old category and item.
        boolean modeChanged = menuState.refreshFor(settings, functionCatalog, resolvedKey, config.isMenuCategorized());
        // A menu rebuilt on a new revision leaves rotation, so the selector's lock goes with it.
        if (modeChanged) session.unlock();
        // Another device's key with no remembered cursor starts the menu again from the
        // categories.
        boolean resetMenu = !sameDevice && !persistCursor;
        if (resetMenu) {
            menuState.resetToCategories();
        } else if (!sameDevice && persistCursor) {
            if (restoreMenuMemory(menuState, resolvedKey, previousMenu, previousAction, previousMode)) {
                // A successful restore puts back the previous mode, so it does not count as a mode
                // change.
                modeChanged = false;
            }
        }

        // Without an explicit step, key 54 turns backwards and other rotation keys forwards.
        int direction = 0;
        if (rotary) {
            direction = key != 0 ? key : (results == 54 ? -1 : 1);
        }

        boolean cardsEnabled = settings.isMenuOverlayCards3d(resolvedKey) && ThemePackageManager.isEntitled(this, settings, resolvedKey);
        int action;
        if (cardsEnabled) {
            boolean menuDirty = modeChanged || resetMenu;
            action = menuState.dispatchWheel(
                    single, direction, sameDevice, menuDirty,
                    settings.getMenuCardBrowseStep(resolvedKey, true),
                    settings.getMenuCardBrowseStep(resolvedKey, false)
            );
        } else {
            action = menuState.dispatchInput(single, direction, sameDevice, modeChanged || resetMenu);
        }
        // The cursor is saved only when a mode other than 0 has a non-empty selected item.
        if (persistCursor && menuState.mode != 0 && menuState.selectedItem != null && menuState.selectedItem.length() > 0) {
            settings.saveMenuCursor(resolvedKey, menuState.category, menuState.selectedItem, menuState.mode);
        }
        applyDeviceState(resolvedKey);

        FunctionCatalog.Binding selectedAction = menuState.currentItem();
        // Auto-lock applies only to a rotation that triggered nothing, in mode 1, on a rotary
        // entry, with dwell auto-lock enabled for this key.
        boolean autoLockDwell = rotary && action == 0
                && menuState.mode == 1
                && selectedAction != null
                && FunctionCatalog.supportsRotation(selectedAction)
                && settings.isDwellAutoLock(resolvedKey);

        long overlayDurationMs = settings.getSelectorDuration();
        if (autoLockDwell) {
            long lockMs = settings.getDwellAutoLockSeconds(resolvedKey) * 1000L;
            // The overlay must outlive the auto-lock, so it is stretched to the lock time plus 250
            // ms. For example, with a 2000 ms selector duration and a 3000 ms lock, it stays up
            // 3250 ms.
            overlayDurationMs = Math.max(overlayDurationMs, lockMs + 250L);
        }
        session.applyMenuState(menuState, overlayDurationMs);
        // Action 1 adjusts the selected rotary entry and action 2 runs it; any other value hides
        // the menu.
        if (action == 1 && selectedAction != null) {
            adjustLockedBinding(selectedAction, direction);
        } else if (action == 2 && selectedAction != null) {
            cancelAutoLock();
            runActionNested("fn:" + selectedAction.id, results, 0, false, 0, new ActionContext(resolvedKey));
        } else {
            session.setMenuVisible(false);
            // A click in 旋转调节 releases the function its turns adjusted.
            if (single && session.isLocked()) unlockAction();
            if (autoLockDwell) {
                scheduleAutoLock(resolvedKey, menuState, selectedAction, source);
            } else if (single || rotary) {
                cancelAutoLock();
            }
        }
        return true;
    }

    private void sendCommand(String mac, String resolvedKey, String actionKey, boolean applyVolume, boolean focusOverlay, boolean expectState) {
        // Without applyVolume, an empty string is passed in place of the action key.
        postCombinedFeedback(mac, resolvedKey, actionKey, applyVolume ? actionKey : "", focusOverlay, expectState);
    }

    private void validateAutomation(
            AutomationStore.Rule rule,
            boolean dryRun,
            MessageCallback callback
    ) {
        // Checks run in a fixed order; the first failure sends a single message and stops
        // validation.
        if (carBridge == null || !LicenseManager.isLicensed(this)) {
            callback.onMessage("\u8bf7\u5148\u5b8c\u6210\u5409+\u6388\u6743\u5e76\u542f\u52a8\u670d\u52a1");
            return;
        }
        if (!CarModels.isValidId(CarModels.getCurrent().id)) {
            callback.onMessage("\u8bf7\u5148\u9009\u62e9\u8f66\u578b");
            return;
        }
        if (!rule.vehicle.equals(CarModels.getCurrent().id)) {
            callback.onMessage("\u8fd9\u6761\u81ea\u52a8\u6267\u884c\u4e0d\u5c5e\u4e8e\u5f53\u524d\u8f66\u578b\uff0c\u8bf7\u5207\u56de\u521b\u5efa\u65f6\u9009\u62e9\u7684\u8f66\u578b");
            return;
        }
        if ("boot".equals(rule.type) && Build.VERSION.SDK_INT < 24) {
            callback.onMessage("\u6b64\u7cfb\u7edf\u672a\u63d0\u4f9b\u53ef\u9a8c\u8bc1\u7684\u5f00\u673a\u7f16\u53f7");
            return;
        }
        // A dry run skips the pairing-key, location, sequence-target and listen-permission checks.
        if (!dryRun && "ble".equals(rule.type) && bindKeyStore.getKey(rule.bleAddress) == null) {
            callback.onMessage("\u6309\u952e\u3001\u8bbe\u5907\u5730\u5740\u548c\u5206\u652f\u5df2\u5bfc\u5165\uff1b\u539f JSON \u672a\u5305\u542b\u7c73\u5bb6\u914d\u5bf9\u5bc6\u94a5\uff0c\u8bf7\u5728\u8bbe\u5907\u9875\u8fde\u63a5\u8be5\u6309\u952e\u540e\u5f00\u542f\uff0c\u65e0\u9700\u91cd\u586b\u89c4\u5219");
            return;
        }
        boolean needsLocationAccess = !dryRun && (GeoRules.isGeoEvent(rule)
                || rule.allConditions().stream().anyMatch(item -> isNameResolved(item)));
        if (needsLocationAccess
                && !LocationTracker.getInstance(this).isBackgroundAllowed()) {
            callback.onMessage("\u8bf7\u5728\u5730\u70b9\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u5409+\u7cbe\u786e\u4f4d\u7f6e\uff0c\u5e76\u5c06\u4f4d\u7f6e\u6743\u9650\u8bbe\u4e3a\u59cb\u7ec8\u5141\u8bb8");
            return;
        }
        String branchError = BranchTextResolver.resolveCondition(rule, this::describeBlockReason);
        if (!branchError.isEmpty()) { callback.onMessage(branchError); return; }
        List<AutomationStore.Rule> directionTargets = new ArrayList<>();
        // Targets are collected only for a real run: a sequence expands into its pair, otherwise
        // the rule itself is used if it has a target.
        if (!dryRun) {
            SequenceAutomation pair = rule.sequence;
            if (pair != null) directionTargets.addAll(pair.buildPair(rule.ruleId));
            else if (rule.target != null) directionTargets.add(rule);
        }
        for (AutomationStore.Rule target : directionTargets) {
            if (target.sequenceInput == null) continue;
            String error = target.sequenceInput.validationError(settings, rule.vehicle);
            if (!error.isEmpty()) { callback.onMessage(error); return; }
        }
        for (AutomationStore.Rule target : directionTargets) {
            if ("ble".equals(target.type)
                    && bindKeyStore.getKey(target.bleAddress) == null) {
                callback.onMessage("\u8bf7\u5148\u5728\u8bbe\u5907\u9875\u8fde\u63a5\u987a\u5e8f\u4e8b\u4ef6\u4f7f\u7528\u7684\u6309\u952e");
                return;
            }
        }
        if (!dryRun) {
            SequenceAutomation pair = rule.sequence;
            if (pair != null && pair.hasTargetRef() && (!carBridge.hasPermission("property.read")
                    || !carBridge.hasPermission("property.listen"))) {
                callback.onMessage("\u8bf7\u5148\u8fde\u63a5 EVCC \u5e76\u6388\u4e88\u987a\u5e8f\u4e8b\u4ef6\u7684\u5c5e\u6027\u8bfb\u53d6\uff0f\u76d1\u542c\u6743\u9650");
                return;
            }
        }
        // With no targets and no conditions, nothing needs checking, and an empty message is sent.
        if (directionTargets.isEmpty() && rule.allConditions().isEmpty()) { callback.onMessage(""); return; }
        // Validation stops here if any condition is not blocked, or, on a real run, if the target
        // cannot be read, or if a target outside the delay, playback, MIoT and geo kinds lacks
        // listen permission.
        if (rule.allConditions().stream().anyMatch(item -> isNotBlocked(item))
                || !dryRun && rule.target != null && !carBridge.isPropertyReadable(rule.target)
                || !dryRun && (rule.target != null && !DelayCodec.isLocalRef(rule.target)
                && !JiListenPlaybackState.isOwnProperty(rule.target) && !EnergyCheck.isMiotConfig(rule.target)
                && !GeoRules.isGeoProperty(rule.target)
                && !carBridge.hasPermission("property.listen"))) {
            callback.onMessage(dryRun ? "\u8bf7\u5148\u8fde\u63a5 EVCC \u5e76\u5141\u8bb8\u8bfb\u53d6\u8f66\u8f86\u72b6\u6001\uff0c\u624d\u80fd\u68c0\u67e5\u6267\u884c\u6761\u4ef6"
                    : "\u8bf7\u5148\u8fde\u63a5 EVCC \u5e76\u6388\u4e88\u5c5e\u6027\u8bfb\u53d6\uff0f\u76d1\u542c\u6743\u9650");
            return;
        }
        if (rule.allConditions().stream().anyMatch(item -> isChangeWithinWindow(item))
                && !carBridge.hasPermission("property.listen")) {
            callback.onMessage("\u5c5e\u6027\u53d8\u5316\u6216\u6301\u7eed\u6761\u4ef6\u9700\u8981 EVCC \u5c5e\u6027\u76d1\u542c\u6743\u9650");
            return;
        }
        ConditionEvaluator.RecordEvaluator verdict = (item, record) -> validateRecord(item, record);
        List<AutomationStore.PropertyRef> checkTargets = new ArrayList<>();
        // Target properties come first, then condition properties, in the same order
        // validateConditions receives them.
        for (AutomationStore.Rule target : directionTargets) if (target.target != null) checkTargets.add(target.target);
        for (AutomationStore.ExtraCondition item : rule.allConditions()) checkTargets.add(item.property);
        carBridge.startRuleActions(rule, checkTargets, (records, error) ->
                validateConditions(checkTargets, callback, directionTargets, rule, verdict, records, error));
    }

    private void checkRemoteUninstall() {
        if (commandExecutor == null || remoteUninstallInFlight
                || !LicenseManager.getInstance(this).isSelfUninstallDue()) return;
        LicenseManager.getInstance(this).enforceUninstallIfDue();
        String target = LicenseManager.getInstance(this).getEnforcementId();
        // The reset runs only when the enforcement id differs from the stored one; storing it
        // afterwards keeps the reset and receipt to once per id.
        if (!target.isEmpty() && !target.equals(activeMac)) {
            resetTimers();
            cancelPendingEntry();
            if (carBridge != null) carBridge.resetAutomation("\u4e3b\u6388\u6743\u5df2\u4f5c\u5e9f");
            if (session != null) session.reset();
            activeMac = target;
            EnforcementReceiptStore.getInstance(this).recordStage(
                    target, "disabled", "", "", "");
        }
        long now = SystemClock.elapsedRealtime();
        if (now < lastAckTime) return;
        // The in-flight flag and a one-minute deadline are set before the asynchronous call, so
        // repeated checks during the request send nothing.
        remoteUninstallInFlight = true;
        lastAckTime = now + 60_000L;
        logAndBroadcast("\u5df2\u6536\u5230\u7b7e\u540d\u7684\u8fdc\u7a0b\u5378\u8f7d\u5904\u7f6e\uff0c\u6b63\u5728\u8bf7\u6c42 EVCC \u5378\u8f7d\u5409+");
        commandExecutor.subscribeEvents(new EvccClient.ShellCallback() {
            @Override
            public void onResult(EvccOperationResult result, String detail) {
                remoteUninstallInFlight = false;
                // Unlike the legacy request, acceptance here also requires that no operation in
                // the result failed.
                boolean accepted = detail == null && result != null && result.isSuccess()
                        && result.failedCount == 0;
                // Wait five minutes after an accepted request, one minute after a refused one.
                lastAckTime = SystemClock.elapsedRealtime() + (accepted ? 300_000L : 60_000L);
                logAndBroadcast(accepted ? "EVCC \u5df2\u63a5\u6536\u5409+\u81ea\u5378\u8f7d\u8bf7\u6c42"
                        : "EVCC \u6682\u672a\u63a5\u6536\u5409+\u81ea\u5378\u8f7d\u8bf7\u6c42\uff1a" + (detail == null ? "\u8bf7\u6c42\u88ab\u62d2\u7edd" : detail));
            }
        });
    }
    private int lastRobot;

    private long commandCounter;
    private boolean brightnessPending;
    private byte[] lastRgb;
    private final ThrottleCache broadcastDeduplicator = new ThrottleCache();

    private void handleAdvertisement(String mac, String name, byte[] bytes, int rssi,
                                     BluetoothDevice device, String algorithm) {
        if (settings == null || !settings.isEnabled() || destroyed) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, null, "service_not_listening");
            return;
        }
        DeviceNameFormatter.AdvFrame rotaryFrame =
                DeviceNameFormatter.parseAdvertisement(bytes, mac);
        // Pairing takes precedence over every other route, so a frame used for pairing never
        // reaches rules or dispatch.
        if (rotaryFrame != null && isFrameVerified(rotaryFrame, mac)) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, null, "mi_pairing_consumed");
            return;
        }
        // Rules see every rotary frame not used for pairing, including ones the decrypt step below
        // then consumes.
        if (rotaryFrame != null && carBridge != null) {
            carBridge.scanBleRules(rotaryFrame, mac);
        }
        if (rotaryFrame != null && tryDecryptMiAdvertisement(rotaryFrame, mac, bytes, rssi)) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, null, "mi_protocol_consumed");
            return;
        }
        DeviceRepository.DeviceInfo profile = settings.findProfile(mac);
        // The profile name is used only for classification. info.name below still comes from the
        // advertised name or a default.
        String displayName = name != null && !name.isEmpty()
                ? name : (profile == null ? null : profile.name);
        boolean nameKnob = ModelCodeChecker.isKnobName(displayName);
        boolean nameSticker = ModelCodeChecker.isButtonName(displayName);
        ModelCodeChecker.AdvFrame switchFrame = ModelCodeChecker.parseAdvertisement(bytes);
        ModelCodeChecker.KeyFrame stickerFrame = ModelCodeChecker.parseKeyFrame(displayName, bytes);
        ModelCodeChecker.MiServiceData miFrame = ModelCodeChecker.findServiceData(bytes);
        boolean knob = nameKnob
                || (switchFrame != null && profile != null && "knob".equals(profile.kind));
        boolean sticker = nameSticker
                || (stickerFrame != null && profile != null && "sticker".equals(profile.kind));
        boolean mi = ModelCodeChecker.isSupportedDevice(name, miFrame)
                || (miFrame != null && profile != null && "mi".equals(profile.kind));
        if (!knob && !sticker && !mi && profile != null) {
            knob = "knob".equals(profile.kind) && switchFrame != null;
            sticker = "sticker".equals(profile.kind) && stickerFrame != null;
            mi = "mi".equals(profile.kind) && miFrame != null;
        }
        if (!knob && !sticker && !mi) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame, "unrecognized_or_incomplete");
            return;
        }
        // Only advertisements that were recognized refresh lastEventTime.
        lastEventTime = System.currentTimeMillis();
        DeviceInfo info = devices.get(mac);
        if (info == null) {
            info = new DeviceInfo();
            info.address = mac;
            devices.put(mac, info);
            logAndBroadcast("发现候选 " + (name == null ? "?" : name) + " " + mac + " rssi=" + rssi);
        }
        info.name = name != null
                ? name : (mi ? "Mi Button" : (knob ? "ZEEKR_knob" : "LKbutton"));
        String modelCode = DeviceNameFormatter.modelFromDeviceType(
                ModelCodeChecker.resolveDeviceName(name, miFrame));
        // An empty model code keeps the earlier label.
        if (!modelCode.isEmpty()) info.label = modelCode;
        if (rotaryFrame != null && !MijiaPairing.formatMac(rotaryFrame.macAddress).isEmpty()) {
            info.description = MijiaPairing.formatMac(rotaryFrame.macAddress);
        }
        info.connected = DeviceNameFormatter.isSupportedModel(info.label)
                || (miFrame != null && miFrame.pairingMode);
        info.kind = mi ? "mi" : (knob ? "knob" : "sticker");
        info.rssi = rssi;
        // Refreshed on every recognized advertisement, so it holds the latest sighting, not the
        // first.
        info.firstSeen = System.currentTimeMillis();
        info.device = device;
        // Later assignments win, so a Mi value overrides knob and sticker slots. If no frame
        // carries a slot, the previous value is kept.
        if (knob && !mi && switchFrame != null && switchFrame.extra1 >= 0) info.slot = switchFrame.extra1;
        if (sticker && !mi && stickerFrame != null && stickerFrame.data >= 0) info.slot = stickerFrame.data;
        if (miFrame != null && miFrame.value >= 0) info.slot = miFrame.value;
        // Only the current device pushes battery, and only on change. slot starts at -1 and
        // battery at -2, so the first non-negative slot always triggers an update.
        if (info.slot >= 0 && mac.equals(settings.getCurrentMac())
                && info.slot != info.battery) {
            info.battery = info.slot;
            lastRobot = info.slot;
            settings.setBatteryLevel(info.slot);
            if (mac.equals(session.getDisplayedMac())) session.showBattery(info.slot);
            Intent battery = new Intent("com.lanvevio.jiplus.BATTERY");
            battery.setPackage(getPackageName());
            battery.putExtra("battery", info.slot);
            sendBroadcast(battery);
        }
        if (knob && !mi && switchFrame != null) {
            info.status = ModelCodeChecker.formatVersion(
                    switchFrame.extra2, switchFrame.extra3, switchFrame.extra4);
        }
        long now = System.currentTimeMillis();
        // Candidate broadcasts are limited to one per 500 ms per device. lastSeen starts at 0, so
        // the first one always passes.
        if (now - info.lastSeen >= 500L) {
            info.lastSeen = now;
            Intent candidate = new Intent("com.lanvevio.jiplus.CANDIDATE");
            candidate.setPackage(getPackageName());
            candidate.putExtra("mac", mac);
            candidate.putExtra("name", info.name);
            candidate.putExtra("kind", info.kind);
            candidate.putExtra("rssi", info.rssi);
            candidate.putExtra("battery", info.slot);
            sendBroadcast(candidate);
        }
        // Disabled devices are still tracked and broadcast as candidates; only their actions are
        // suppressed.
        if (profile != null && !settings.isDeviceEnabled(mac)) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame, "device_disabled");
            return;
        }
        if (profile != null && knob && !mi && settings.isKnobNavigable(mac)) {
            commandQueue.setStartedAt(mac, SystemClock.elapsedRealtime());
        }
        if (knob && !mi && profile != null) {
            onDeviceDetected(device, switchFrame);
        }
        if (knob && !mi && switchFrame != null) {
            // Reported before the checks below, so a frame that is then dropped still shows as
            // routed.
            sendStickerPacket(algorithm, mac, name, bytes, rssi, null, "routed_as_knob");
            if (!updateLastValue(mac, switchFrame.rawType)) return;
            // Device code 0x33 arriving by advertisement is dropped, as the log line states.
            if (switchFrame.deviceCode == 0x33 && "adv".equals(switchFrame.source)) {
                logAndBroadcast("广播长按按下忽略(协议规定广播侧不可靠)");
                return;
            }
            handleButtonEvent(mac, info, switchFrame, bytes, rssi);
        } else if (sticker && !mi && stickerFrame != null) {
            int stickerKey = ModelCodeChecker.toKeyCode(stickerFrame);
            if (stickerKey >= 0) {
                // Duplicates are reported with their own reason before returning, so they stay
                // visible in the packet log.
                boolean acceptEvent = broadcastDeduplicator.shouldSend(
                        mac, stickerFrame, SystemClock.elapsedRealtime());
                sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame,
                        acceptEvent ? "input_ready" : "duplicate_continuous_broadcast");
                if (!acceptEvent) return;
                // Sticker keys are rewritten as an AdvFrame so that dispatchFrame handles every
                // device kind the same way.
                ModelCodeChecker.AdvFrame syntheticFrame = new ModelCodeChecker.AdvFrame();
                syntheticFrame.deviceCode = stickerKey;
                syntheticFrame.rawType = stickerFrame.param;
                syntheticFrame.extra5 = 1;
                syntheticFrame.extra1 = stickerFrame.data;
                syntheticFrame.source = "adv-sticker";
                handleButtonEvent(mac, info, syntheticFrame, bytes, rssi);
            } else if (stickerFrame.isType3) {
                sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame, "pairing_advertisement");
                logAndBroadcast("灵动贴长按配对帧，未触发车控动作");
            } else if (stickerFrame.keyCode == 3 || stickerFrame.keyCode == 4) {
                sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame, "long_press_pairing_only");
                logAndBroadcast("灵动贴长按仅用于配对，未触发车控动作");
            }
        } else if (mi && miFrame != null) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, null, "routed_as_mi");
            // Without a slot, an encrypted Mi advertisement cannot be used until a protocol and
            // BindKey are configured. The message is logged once per device.
            if (miFrame.pairingMode && miFrame.slot < 0) {
                logDeviceOnce(mac, "米家加密广播：请在外设适配中配置协议和 BindKey");
                return;
            }
            if (miFrame.slot >= 0) {
                deviceNames.put(mac, "已收到按钮操作："
                        + ModelCodeChecker.keyName(ModelCodeChecker.toClickCode(miFrame.slot)));
                Integer seqObj = attemptCounts.get(mac);
                // The Mi frame's status works as a per-device sequence: an advertisement repeating
                // the last status seen for this mac is dropped. The status text above is still
                // refreshed first.
                if (seqObj != null && seqObj == miFrame.status) return;
                attemptCounts.put(mac, miFrame.status);
                ModelCodeChecker.AdvFrame syntheticFrame = new ModelCodeChecker.AdvFrame();
                syntheticFrame.deviceCode = ModelCodeChecker.toClickCode(miFrame.slot);
                syntheticFrame.rawType = miFrame.status;
                syntheticFrame.extra5 = 1;
                syntheticFrame.extra1 = miFrame.value;
                syntheticFrame.source = "adv-mi";
                handleButtonEvent(mac, info, syntheticFrame, bytes, rssi);
            }
        } else {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame, "unrecognized_or_incomplete");
        }
    }

    private void deliverPendingWithKey(PendingRequest pending, String automation, String automationName) {
        postRequest(pending, automation, automationName);
    }

    private void tryAutoBind(String mac, long registrationVersion,
                             long schemeVersion, String automation,
                             String key, String fileName) {
        // Any change to license, device activity, either revision or the current car model since
        // this was scheduled cancels it silently.
        if (destroyed || !LicenseManager.isLicensed(this) || !settings.isEnabled()
                || !settings.isActiveDevice(mac)
                || !settings.matchesDeviceRevision(mac, registrationVersion)
                || settings.getEnabledRevision() != schemeVersion
                || !automation.equals(CarModels.getCurrent().id)) return;
        ActionConfig state = settings.getDeviceOperation(mac);
        KeyPlans.KeyConfig config = state.activeButtonTemplate();
        // The stored plan must still be multi-plan and match both the key id and the selected file
        // name.
        if (!state.valid || config == null || !config.hasMultiplePlans()
                || !config.id.equals(key) || !config.selected.equals(fileName)) return;
        String profileName = config.layout;
        // The layout must still match the scheme detected from the current actions. A mismatch
        // means the mapping changed.
        if (!profileName.equals(KeyPlans.detectScheme(
                ButtonActions.resolveActions(settings, mac,
                        settings.resolveBrand(mac))))) return;
        // A plan-specific action takes priority over the local function lookup.
        String f = config.selectedPlan().actionFor(config.selfSwitch);
        if (f != null) {
            runMappedAction(mac, config.selectedPlan(), f, config.selfSwitch, 0x31);
            return;
        }
        String action = KeySchemeManager.resolveLocalFunction(settings, mac, config);
        if (action.isEmpty()) return;
        ActionContext context = new ActionContext(mac, config.selfSwitch);
        // "@existing" runs the saved scenes for the self switch instead of a single action.
        if ("@existing".equals(action)) {
            runMenuChain(settings.findScenes(config.selfSwitch, mac), 0, 0x31, 0, context);
            return;
        }
        runActionNested(action, 0x31, 0, false, 0, context);
    }

    private void handleTouchEvent(String mac, ButtonSpec navigation, String direction, int action, int value) {
        // With doubleReturn, a double gesture in any mode returns to locked browsing.
        if (navigation.doubleReturn && "double".equals(direction)) {
            navigation.mode = "locked";
            settings.setKnobNav(mac, navigation);
            onDeviceRemoved(mac);
            session.setSelectorDuration(settings.getSelectorDuration());
            session.showToast("已回到锁定浏览", true);
            return;
        }
        if ("gesture".equals(navigation.mode)) {
            session.dismissSelector();
            String gestureAction = navigation.bindingFor(direction);
            ActionContext context = new ActionContext(mac, "", true);
            if (gestureAction.startsWith("fn:")) {
                FunctionCatalog.Binding function = functionCatalog.bindingForDevice(gestureAction);
                if (function == null || !FunctionFilter.isSelectedForCar(function)) return;
                runActionNested(gestureAction, action, value, false, 0, context);
            } else if (gestureAction.startsWith("scene:")) {
                // "scene:" prefix is followed by the flow rule id
                DeviceRepository.FlowRule scene = null;
                for (DeviceRepository.FlowRule rule : settings.loadScenes()) {
                    // 6 is the length of "scene:".
                    if (rule.trigger.equals(gestureAction.substring(6))) {
                        scene = rule;
                        break;
                    }
                }
                if (scene == null) return;
                runMenuChain(Collections.singletonList(scene), 0, action, value, context);
                if (SpeechPrefs.ON.equals(SpeechPrefs.loadSceneVoice(settings, scene.extraA, scene.trigger))) {
                    showHint(mac, direction, scene.label, false);
                }
            }
            return;
        }
        boolean knobClick = ModelCodeChecker.isRotationKey(action);
        // Outside gesture mode only rotations and clicks are handled.
        if (!knobClick && !"click".equals(direction)) return;
        List<FunctionCatalog.Binding> functions = new ArrayList<>();
        List<String> selectedKeys = new ArrayList<>();
        for (String key : navigation.group) {
            FunctionCatalog.Binding function =
                    functionCatalog.findBinding(key);
            if (function != null && FunctionFilter.isSelectedForCar(function)) {
                functions.add(function);
                selectedKeys.add(key);
            }
        }
        int cycleIndex = ButtonSpec.cyclicIndex(selectedKeys,
                settings.getKnobCycleCurrent(mac), !knobClick);
        if (cycleIndex >= 0) {
            FunctionCatalog.Binding function = functions.get(cycleIndex);
            settings.setKnobCycleCurrent(mac, function.id);
            List<FunctionCatalog.Binding> window = new ArrayList<>();
            // The wheel window is previous, current and next, wrapping around. For 5 functions at
            // index 0 that is 4, 0, 1. With 2 functions only current and next are shown, and with
            // 1 only current.
            if (functions.size() > 2) {
                window.add(functions.get((cycleIndex + functions.size() - 1)
                        % functions.size()));
            }
            window.add(function);
            if (functions.size() > 1) {
                window.add(functions.get((cycleIndex + 1) % functions.size()));
            }
            FunctionCatalog.Binding rotationTarget = navigation.musicLock
                    ? createMediaVolumeControl() : function;
            session.showFunctionWheel(window, function.id, rotationTarget);
            // A click ends any rotary adjusting state.
            if (!knobClick) session.setAdjusting(false);
            if (knobClick && navigation.musicLock) {
                adjustLockedBinding(rotationTarget, value);
                return;
            }
            if (knobClick && !navigation.musicLock) {
                String mapped = ActionCodes.resolveDirectionAction(function, direction);
                if ("@adjust".equals(mapped)) adjustLockedBinding(function, value);
                else if (!"NONE".equals(mapped)) runActionNested(mapped, action, value, false, 0, new ActionContext(mac));
            }
        }
        // Reached with music lock only when no selectable function exists, because the branch
        // above returns. Rotation then still adjusts media volume.
        if (knobClick && navigation.musicLock) {
            FunctionCatalog.Binding volume = createMediaVolumeControl();
            session.showFunctionWheel(
                    Collections.singletonList(volume), volume.id, volume);
            adjustLockedBinding(volume, value);
        }
    }

    private void dispatchFunction(FunctionCatalog.Binding binding, String mac, String name,
                                  String status, boolean air, boolean show, boolean fail, boolean sendIfDisconnected) {
        String value = formatResult(binding, status, air, show);
        postCombinedFeedback(mac, name, status, value, fail, sendIfDisconnected);
    }

    private boolean restoreNativeLighting(String mac) {
        // Brightness and RGB state are reset before the capability check, so they are cleared even
        // when this returns false.
        commandCounter++;
        brightnessPending = false;
        lastRgb = null;
        resetTimers();
        if (ModelCodeChecker.buildCmdType6IfCapable(settings.getDeviceNameOf(mac), false) == null
                || !settings.hasCapabilityFlags(mac)) {
            logAndBroadcast("当前设备协议未定义关闭自定义 RGB 指令");
            return false;
        }
        // Sending needs the GATT client to already be bound to this mac, compared by normalized
        // key.
        boolean sent = gattClient != null
                && DeviceRepository.normalizeKey(mac).equals(gattClient.getAddress())
                && gattClient.sendStoredCode();
        logAndBroadcast(sent ? "灯效：已关闭自定义 RGB，恢复设备原生灯效"
                : "灯效恢复失败：GATT 未就绪，请重新验证");
        return sent;
    }

    private boolean tryDecryptMiAdvertisement(DeviceNameFormatter.AdvFrame frame, String adapterMac,
                                              byte[] rawData, int rssi) {
        if (bindKeyStore == null) return false;
        for (DeviceRepository.DeviceInfo saved : settings.loadProfiles()) {
            String selectedModel = bindKeyStore.getPreset(saved.mac);
            if (!DeviceNameFormatter.isSupportedModel(selectedModel)
                    || !frame.matchesMac(adapterMac, saved.mac)) continue;
            // An inactive device still consumes the frame, so it is neither decoded nor
            // dispatched.
            if (!settings.isActiveDevice(saved.mac)) return true;
            lastEventTime = System.currentTimeMillis();
            String actualModel = DeviceNameFormatter.modelForCode(frame.productId);
            String verifiedModel =
                    DeviceNameFormatter.modelForProductId(frame.productId, selectedModel);
            DeviceNameFormatter.DecodeResult decrypted =
                    DeviceNameFormatter.decodeFrame(
                            frame, adapterMac, verifiedModel, bindKeyStore.getKey(saved.mac));
            DeviceNameFormatter.KeyEvent2 event = decrypted.event;
            if (event == null) {
                if (decrypted.status == DeviceNameFormatter.ParseStatus.AUTH_FAILED) {
                    deviceNames.put(saved.mac,
                            "本次广播未通过密钥校验：请核对本设备的 MAC 和 BindKey");
                    logDeviceOnce(saved.mac,
                            "米家广播未通过密钥校验，请核对本设备的 MAC 和 BindKey");
                } else if (decrypted.status == DeviceNameFormatter.ParseStatus.INVALID_FRAME) {
                    logDeviceOnce(saved.mac, "收到暂不支持的米家广播格式，继续等待按键");
                } else if (decrypted.status == DeviceNameFormatter.ParseStatus.AUTHENTICATED
                        && !getStatusMessage(saved.mac).startsWith("已解析按键")) {
                    deviceNames.put(saved.mac, "本设备密钥验证通过，等待支持的按键操作");
                }
                return true;
            }
            // When the verified product id points to another model, the preset is switched and the
            // binding revision bumped. Per-device filter and sequence state is cleared so old
            // counters don't suppress the first event under the new model.
            if (!actualModel.isEmpty() && bindKeyStore.trySetPreset(saved.mac, actualModel)) {
                settings.bumpBindingRevision2(saved.mac);
                actionQueue.clearKey(saved.mac);
                attemptCounts.remove(saved.mac);
                onDeviceRemoved(saved.mac);
                logAndBroadcast("已按验证通过的型号识别为" + DeviceModels.getModelName(actualModel)
                        + "，原按键绑定保留 mac=" + saved.mac);
            }
            deviceNames.put(saved.mac, event.button > 0
                    ? "已解析按键：" + DeviceNameFormatter.eventDescription(
                    DeviceNameFormatter.eventName(event.button, event.action))
                    : "已收到旋转数值，等待完整旋转事件");
            if (event.pressedRotation) logDeviceOnce(saved.mac, "米家组合旋转方向待实物核对，仅等待后续数值帧");
            // The filter decides by frame counter and time; a null result means the event is not
            // dispatched.
            DeviceNameFormatter.KeyEvent2 effectiveEvent = actionQueue.acceptKeyEvent(
                    saved.mac, frame.frameCounter(), event,
                    bindKeyStore.isAngleEnabled(saved.mac), SystemClock.elapsedRealtime());
            if (effectiveEvent == null) return true;
            DeviceInfo status = devices.get(saved.mac);
            if (status == null) {
                String address;
                status = new DeviceInfo();
                status.address = (address = saved.mac);
                devices.put(address, status);
            }
            status.name = actualModel.isEmpty()
                    ? saved.name : DeviceModels.getModelName(actualModel);
            status.label = verifiedModel;
            status.connected = true;
            status.kind = "mi";
            status.rssi = rssi;
            status.firstSeen = System.currentTimeMillis();
            ModelCodeChecker.AdvFrame decoded = new ModelCodeChecker.AdvFrame();
            decoded.deviceCode = effectiveEvent.action;
            decoded.slot = effectiveEvent.button;
            decoded.rawType = frame.serviceData == null || frame.serviceData.length == 0 ? 0 : frame.serviceData[0] & 0xFF;
            // Only the magnitude is forwarded; the action code carries the event type.
            decoded.extra5 = Math.abs(effectiveEvent.rotation);
            decoded.source = "adv-mi-encrypted";
            handleButtonEvent(saved.mac, status, decoded, rawData, rssi);
            return true;
        }
        return false;
    }

    private void scheduleDeviceUpdate(String action, String mac) {
        mainHandler.post(() -> handleAppCommand(action, mac));
    }

    private void completePendingQuietly(PendingRequest pending) {
        completePending(pending, "");
    }

    private String getScreenStatusText() {
        String status = session == null ? "" : session.getScreenStatus();
        // A null or empty screen status falls back to a fixed message.
        return status == null || status.length() == 0 ? "无法显示到所选屏幕" : status;
    }
    private boolean functionLocked;
    private long eventCount;
    private long lastActivityTime;
    private int lastRssi;
    private boolean dispatchPaused;
    private DelayedAction retryScheduler;
    private int stateCounter;

    /** User-readable reason why an action cannot run now; empty when it can. */
    final String describeBlockReason(String action) {
        FunctionCatalog.Binding entry = findAction(action);
        // A saved EVA binding is checked before raw keys. A raw EVA key without a binding is
        // rejected below.
        if (entry != null && ReadyChecker.isEvaAction(entry.action)) {
            if (!FunctionFilter.isSelectedForCar(entry) || entry.catalogWithdrawn) {
                return "EVA 功能不属于当前车型或已停用";
            }
            if (AutomationStore.isFixedSlot(action)) return "EVA 动作请使用原功能";
            return ReadyChecker.checkAvailability(this, entry.action);
        }
        if (ReadyChecker.isEvaAction(action)) return "请从功能中心选择已保存的 EVA 动作";
        if (AdbCommands.isLocalAdbCommand(action)) return "请从功能中心选择已保存的 ADB 指令卡片";
        if (AutomationStore.isFixedSlot(action)) {
            entry = findAction(action);
            if (entry != null && AdbCommands.isLocalAdbCommand(entry.action)) return "ADB 指令卡片请使用原功能";
        }
        if (BroadcastPolicy.isBackgroundAction(action)) return "Say 开始喊话和喊话开关请使用按键或功能中心，暂不支持自动执行";
        if (BroadcastPolicy.isLegacyTalkAction(action)) return "旧版 Say 喊话方式已移除，请在 Say 功能中重新添加“Say 开始喊话”和“Say 停止喊话”，再重新绑定。";
        // app-close is matched before the generic prefixes. Without an executor, only the
        // not-ready text is returned.
        if (action != null && action.startsWith("app-close:")) return commandExecutor != null ? AppCloser.checkTarget(this, action) : "吉+后台尚未就绪";
        if (BroadcastPolicy.hasActionPrefix(action)) return BroadcastPolicy.checkAvailability(this, action);
        if (DeviceRepository.isFunctionAction(action)) {
            entry = findAction(action);
            if (entry != null && AdbCommands.isLocalAdbCommand(entry.action)) {
                if (!FunctionFilter.isSelectedForCar(entry) || entry.catalogWithdrawn)
                    return "所选功能不属于当前车型或已停用";
                // The constructor is used as a validator, and its IllegalArgumentException message
                // is shown as is.
                try { new AdbPair(entry.adbCommand,
                        entry.adbOptions); }
                catch (IllegalArgumentException e) { return e.getMessage(); }
                return commandExecutor != null ? CarTaskRunner.getInstance(this).validateCommand(entry.vehicleProfileId) : "吉+后台尚未就绪";
            }
            if (entry != null && BroadcastPolicy.isBackgroundAction(entry.action)) return "Say 开始喊话和喊话开关请使用按键或功能中心，暂不支持自动执行";
            if (entry != null && BroadcastPolicy.isLegacyTalkAction(entry.action)) return "旧版 Say 喊话方式已移除，请在 Say 功能中重新添加“Say 开始喊话”和“Say 停止喊话”，再重新绑定。";
            if (entry != null && BroadcastPolicy.hasActionPrefix(entry.action)) return !FunctionFilter.isSelectedForCar(entry) || entry.catalogWithdrawn ? "所选功能不属于当前车型或已停用" : BroadcastPolicy.checkAvailability(this, entry.action);
        }
        if (AutomationAction.hasAutomationPrefix(action)) return AutomationLauncher.checkAvailability(this, action);
        if (PlaybackUri.isKnown(action)) return "吉听互联请使用按键或音乐卡片";
        if ((!isCommandExecutorReady() && !canHandleCommand(action))) return "该动作需要 EVCC 连接与授权";
        if (MediaVolumeAction.isMediaVolumeAction(action)) {
            try {
                String reason = commandExecutor.getClient().checkMode(MediaVolumeAction.parse(action).vehicle);
                // A null reason means the volume target is usable.
                return reason != null ? reason : "";
            }
            catch (Exception e) { return "媒体音量配置无效"; }
        }
        if (DelayCodec.isVariableRef(action)) return "";
        if (RepeatStep.isRepeatStep(action)) {
            try { RepeatStep.parse(action);
                return ""; }
            catch (Exception e) { return e.getMessage(); }
        }
        if (AutomationPropertyAction.isPropertyAction(action)) {
            try {
                AutomationPropertyAction parsed = AutomationPropertyAction.parse(action);
                // Property actions must come from the current car model.
                if (!parsed.vehicleName.equals(CarModels.getCurrent().id)) return "这项车辆动作不属于当前车型";
                // Precedence makes this (no executor) || (no property.write && selector not
                // ready). Either case blocks the step; a ready selector alone is enough without
                // write permission.
                return commandExecutor == null || !carBridge.hasPermission("property.write")
                        && !commandExecutor.isEvccSelectorReadable(parsed.target.toSelector())
                        ? "车辆属性写入通道未就绪" : "";
            } catch (Exception e) { return "车辆动作配置无效，请重新导入"; }
        }
        if (AutomationActions.isSupportedAction(action)) return AutomationActions.closeApp(this, action);
        if (action.startsWith("automation-wait:")) return "";
        if (AutomationStore.isAutomationTag(action)) {
            try { AutomationStore.Rule referenced = new AutomationStore(this).findRule(action.substring(11));
                return referenced == null ? "引用的自动执行已删除，请重新选择" : (!referenced.vehicle.equals(CarModels.getCurrent().id) ? "引用的自动执行不属于当前车型" : ""); }
            catch (Exception e) { return "自动执行读取失败，原配置已保留"; }
        }
        // Remaining device and fixed-slot actions are resolved to their binding. The action then
        // becomes the binding key, so the app checks below apply to it.
        if (DeviceRepository.isFunctionAction(action) || AutomationStore.isFixedSlot(action)) {
            entry = findAction(action);
            if (entry == null) return "所选功能已删除，请重新选择";
            // Hold-to-talk needs a real press and release, so automation cannot run it.
            if ("outside_talk_hold".equals(entry.action)) return "按住说话需真实按下/松开，自动执行请选择点按喊话或开始喊话";
            // Only IllegalArgumentException carries a user message; any other failure gets the
            // generic text.
            if (AutomationStore.isFixedSlot(action)) {
                try {
                    OptionMatcher.validateValue(entry,
                            AutomationStore.parseFixedSlot(action).value);
                } catch (IllegalArgumentException exception) {
                    return exception.getMessage();
                } catch (Exception ignored) {
                    return "功能「" + entry.title + "」的目标值配置无法读取，请重新选择这一步";
                }
            }
            if (!FunctionFilter.isSelectedForCar(entry) || entry.catalogWithdrawn) return "所选功能不属于当前车型或已被标记停用";
            // Bindings that write properties need write permission unless they are cabin features.
            if (entry.propertyId != 0
                    && !carBridge.hasPermission("property.write")
                    && !commandExecutor.isCabinFeature(entry)) return "等待车辆属性写入通道就绪";
            if (FunctionFilter.isEvccProperty(entry) && !entry.capabilityWritable) return "所选属性未确认可写";
            // Media volume bindings are judged again by their key through the checks above.
            if (MediaVolumeAction.isMediaVolumeAction(entry.action)) return describeBlockReason(entry.action);
            if (PlaybackUri.isKnown(entry.action)) return "吉听互联请使用按键或音乐卡片";
            action = entry.action;
        }
        if ("app-home".equals(action) || CapabilityStore.isAppKey(action) || action.startsWith("app-toggle:")) {
            // Launching apps from the background needs overlay permission on Android 10+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) return "自动打开应用需要悬浮窗授权，请到设置中手动允许";
            // The app-toggle: prefix is stripped before resolving. app-home needs no launch
            // intent.
            if (!"app-home".equals(action) && ActionDispatcher.resolveLaunchIntent(this, action.startsWith("app-toggle:") ? action.substring("app-toggle:".length()) : action) == null) return "所选应用未安装、已停用或无桌面入口";
        }
        return "";
    }

    private void dispatchDirectControl(String mac, int it, int desc, boolean scbrPeerMismatch) {
        DeviceRepository.DeviceInfo deviceEntry;
        // Unlicensed input is dropped silently.
        if (!LicenseManager.isLicensed(this)) {
            return;
        }
        // A device profile's kind overrides the global kind.
        String directKind = (deviceEntry = settings.findProfile(mac)) == null
                ? settings.getKind() : deviceEntry.kind;

        if ("knob".equals(directKind)) {
            String brand = deviceEntry == null ? settings.getBrand() : deviceEntry.brand;
            // A changed device or car model ends the running gesture session.
            if (bondRegistry.hasPending() && !bondRegistry.isPending(mac, CarModels.getCurrent().id, settings.getCombinedRevision(mac))) {
                restoreGesture("已切换设备或车型");
            }
            session.setState(directKind, brand, settings.getDisplayName(mac), settings.computeDeviceKey(mac));
            // Selection and availability refresh run only when the device changes, not on every
            // event.
            if (!DeviceRepository.normalizeKey(mac).equals(session.getSelectedKey())) {
                session.select(mac);
                refreshOptionAvailability();
            }
            DeviceInfo panelEntry = devices.get(mac);
            // Without a panel slot, the current device shows getPageSize() as its index, and
            // others show -1.
            int displaySlot = (panelEntry != null && panelEntry.slot >= 0)
                    ? panelEntry.slot : (mac.equals(settings.getCurrentMac()) ? getPageSize() : -1);
            session.setIndex(displaySlot);
            functionLocked = settings.isFunctionLocked(mac);
            handleLockedKey(mac, it, desc);
            return;
        }

        String currentGesture = settings.getKeyGesture(it, scbrPeerMismatch);
        boolean useAltScope = !"knob".equals(directKind) && settings.isLegacyControlMode(mac);
        List<DeviceRepository.FlowRule> list;
        if (useAltScope) {
            list = settings.findScenes(currentGesture, mac, settings.getActiveFunction(mac));
        } else {
            list = settings.findScenes(currentGesture, mac);
        }
        // With alternate scope, the sticker fallback is also filtered by the active function.
        if (list.isEmpty() && "sticker".equals(directKind)) {
            // Stickers fall back to their generic scenes.
            if (!useAltScope) {
                list = settings.findScenes("sticker", mac);
            } else {
                list = settings.findScenes("sticker", mac,
                        settings.getActiveFunction(mac));
            }
        }
        if (list.isEmpty()) {
            logAndBroadcast("直接控制：未配置 "
                    + DeviceRepository.getActionLabel(currentGesture));
            return;
        }
        runMenuChain(list, 0, it, desc,
                new ActionContext(mac));
    }

    private void applyRefreshTimeout(boolean postpone, boolean ownLock, boolean navigation) {
        // Seconds become milliseconds; for example, 30 becomes 30000.
        retryScheduler.scheduleInternal(postpone, ownLock, navigation, commandExecutor.getLightController().getCruiseRestoreSeconds() * 1000L);
    }
    /**
     * Stale requests are ignored.
     */
    private void handlePendingCurrent(PendingRequest expected) { if (isRequestCurrent(expected)) { handleOptionsRequest(expected, true); } }

    /** Stops the light effect: the dual-colour alternation and every frame still queued on delayHandler. */
    private void resetTimers() { dualPending = false; cancelDelayedTasks(); }

    /** The selector keys most recently switched to, newest last (at most 20). */
    static final class FunctionHistory {
        static final class Recorder {
            private final java.util.ArrayDeque<String> keys = new java.util.ArrayDeque<>();

            void record(String key) {
                keys.remove(key);
                keys.addLast(key);
                if (keys.size() > 20) keys.removeFirst();
            }
        }
    }

    /** Actions outside the vehicle's properties (music, voice broadcasts, ADB, EVA) have no value to read back. */
    private static boolean isWriteOnly(String action) {
        return PlaybackUri.isKnown(action) || BroadcastPolicy.hasActionPrefix(action)
                || AdbCommands.isLocalAdbCommand(action) || ReadyChecker.isEvaAction(action);
    }

    /** Drops the menu states held for the device, so its next input starts from its saved configuration. */
    private void forgetDevice(String mac) {
        activeStates.keySet().removeIf(key -> key.equals(mac) || key.startsWith(mac + "|"));
    }

    /** A mirror of handleSchemeSwitch's message: the switch result shown for the device and gesture. */
    private void recordMessage(String mac, String button, String message) {
        showHint(mac, button, message, false);
    }

    /**
     * Per-device switches for the template features ("template", "template-switch",
     * "button-template"...). A flag that was never turned off counts as its default; a device's
     * flags are forgotten when it disconnects.
     */
    static final class FeatureFlags {
        private final Map<String, Map<String, Boolean>> flags = new HashMap<>();

        synchronized boolean isEnabled(String mac, String flag, boolean fallback) {
            Map<String, Boolean> byDevice = flags.get(mac);
            Boolean value = byDevice == null ? null : byDevice.get(flag);
            return value == null ? fallback : value;
        }

        synchronized void clear(String mac) { flags.remove(mac); }
    }

    /** While locked, a rotation adjusts the selector's current function instead of choosing another. */
    private void setAdjustLocked(boolean locked) { functionLocked = locked; }

    private void hideAdjustPanel() { if (session != null) session.setAdjusting(false); }

    /** A GATT frame counts only from the connected device while the link is up, confirmed and current. */
    static boolean shouldAcceptGattData(String address, String connectedAddress, boolean connected,
                                        boolean confirmed, boolean current) {
        return connected && confirmed && current && address.equals(connectedAddress);
    }

    private void dismissAuxSelector() {
        FloatingSelector aux = auxSelector;
        auxSelector = null;
        if (aux != null) aux.dismiss();
    }

    /**
     * A knob's plan set may name another device and gesture as its switch; that gesture then opens
     * the knob's plan picker, which stays valid only while the switch device is unchanged.
     */
    private boolean trySwitchSibling(String mac, int keyCode, String gesture) {
        for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
            if (device.mac.equals(mac) || !settings.isDeviceEnabled(device.mac)) continue;
            SchemeSet.PlanSetConfig planSet = settings.getDeviceOperation(device.mac).activeKnobTemplate();
            if (planSet == null || !planSet.hasMultiplePlans() || !mac.equals(planSet.switchMac)
                    || !planSet.switchGesture.equals(gesture)) continue;
            showSchemePicker(device.mac, planSet, mac, settings.getCombinedRevision(mac));
            return true;
        }
        return false;
    }

    /** The music-lock rotation target: the car's media volume, one notch per detent. */
    private FunctionCatalog.Binding createMediaVolumeControl() {
        return new FunctionCatalog.Binding("media_volume", "\u5a92\u4f53\u97f3\u91cf", "VOLUME", 0, 0, "AUTO");
    }

    /** A scene run that finished: the run is released, then status, history and (voice "result") the result. */
    private void completeAction(AutomationStore.Rule scene, long startTime, boolean success, String source,
                                ActionContext context, TriggerManager.TriggerTask run) {
        String text = success ? "\u672c\u6b21\u6267\u884c\u5df2\u7ed3\u675f" : "\u672a\u8fd0\u884c";
        run.release();
        carBridge.setStatus(scene.ruleId, text);
        new AutomationHistory(this).addEntry(scene, source, text);
        showSceneResultIfEnabled(scene, text);
    }

    /**
     * Where a key goes in locked browsing: 1 restores the overlay, 2 opens the selector, 3 steps
     * it, 4 closes it, 5 runs the selected function's binding, 6 runs the key's own rules.
     */
    static final class KeyRouting {
        static int route(String button, String wakeGesture, String returnGesture, boolean attached,
                         boolean minimized, boolean pinned) {
            boolean wake = !wakeGesture.isEmpty() && wakeGesture.equals(button);
            if (attached && minimized) return wake || pinned ? 1 : 6;
            if (!attached) return wake ? 2 : 6;
            if ("rotate".equals(button) || "left".equals(button) || "right".equals(button)) return 3;
            if (!returnGesture.isEmpty() && returnGesture.equals(button)) return 4;
            return 5;
        }
    }

    /** Input and scenes run only while licensed, initialised and alive. */
    private boolean isReadyForInput() { return LicenseManager.isLicensed(this) && started && !destroyed; }

    /** A delayed connect still holds when the feature, its revision and the device's revision are unchanged. */
    static boolean isConnectionCurrent(DeviceRepository store, String key, long deviceRevision, long revision) {
        return store != null && store.isEnabled() && store.getEnabledRevision() == revision
                && store.matchesDeviceRevision(key, deviceRevision);
    }

    /** True for a key (an address or "address|...") of a relay knob whose GATT link through the relay is gone. */
    private boolean isRelaySessionChanged(String key) {
        if (key == null || key.isEmpty() || scanner == null || settings == null) return false;
        int bar = key.indexOf('|');
        String mac = bar < 0 ? key : key.substring(0, bar);
        return settings.isGattEnhanced(mac) && !relayGattMacs.contains(mac)
                && (gattClient == null || !mac.equals(gattClient.getAddress()));
    }


    final FunctionCatalog.Binding findAction(String action) {
        try {
            if (AutomationStore.isFixedSlot(action)) {
                // A fixed slot is looked up only by binding id. If parsing fails, the result is
                // null with no fallback to a key lookup.
                return functionCatalog.findBinding(AutomationStore.parseFixedSlot(action).id);
            }
        } catch (Exception e) {
            return null;
        }
        return functionCatalog.bindingForDevice(action);
    }

    /** Shows a message on the device and button the action context came from. */
    private void reportStatus(ActionContext context, String message) { showHint(context.address, context.variant, message, false); }

    /** Runs an app-level (ActionDispatcher) action and shows its result text. */
    private void showStatusText(String action) {
        String result = ActionDispatcher.performAction(this, action);
        logAndBroadcast(result);
        showToast(result, true);
    }

    /** An empty validation message starts the run under its task; any other message stops the task with it. */
    private void onAutomationValidated(TriggerManager.TriggerTask task, AutomationStore.Rule rule, String buttonType,
                                       MessageCallback callback, ActionContext context, long generation, String message) {
        if (message.isEmpty()) runAutomation(rule, generation, false, buttonType, context, task);
        else task.stop("\u672a\u8fd0\u884c\uff1a" + message);
    }

    /**
     * Runs a scan cycle now when immediate, otherwise after delayMs. force reopens the scan (and
     * resets GATT); screenOff lets the cycle revive scanning after a screen-off gap.
     */
    private void reconnectDelayed(String reason, boolean force, boolean immediate, int delayMs, boolean screenOff) {
        if (!reason.isEmpty()) logAndBroadcast("\u91cd\u8fde\uff1a" + reason);
        if (immediate) runScanCycle(force, screenOff);
        else mainHandler.postDelayed(() -> runScanCycle(force, screenOff), delayMs);
    }

    /** Targets that run without EVCC: the selector, app-level actions and local (playback, Say, ADB, EVA) functions. */
    private boolean isSpecialTarget(String target) {
        if ("SELECTOR".equals(target) || ActionDispatcher.isKnownAction(target)) return true;
        FunctionCatalog.Binding binding = functionCatalog.findBinding(target);
        return binding != null && (PlaybackUri.isKnown(binding.action) || BroadcastPolicy.hasActionPrefix(binding.action)
                || AdbCommands.isLocalAdbCommand(binding.action) || ReadyChecker.isEvaAction(binding.action));
    }

    /** The function key a device's long press runs, as LongPressLabels resolves it from the device's mode, menu wake, gestures and direct set. */
    private String longPressTarget(String mac, ActionConfig config) {
        String carKey = CarModels.getCurrent().id, group = ActionUtil.buttonGroup("long");
        ActionUtil.GestureScene scene = config.directSet(carKey, group);
        return LongPressLabels.resolveLongPressLabel(config, carKey, settings.getTemporaryMenuWake(mac),
                ButtonActions.resolveActions(settings, mac, bindKeyStore.getPreset(mac)), scene,
                scene == null ? "" : settings.getDirectSetSelected(mac, carKey, group, scene));
    }

    /** A picker captured for a device stays valid while the car, the device's revision and its button key are unchanged. */
    private boolean canSkipRequest(String mac, String carId, long revision, String buttonKey) {
        return !destroyed && carId.equals(CarModels.getCurrent().id) && settings.matchesDeviceRevision(mac, revision)
                && buttonKey.equals(buildButtonKey(mac));
    }

    /** Tells listeners the device list changed; the status line counts the bound devices. */
    private void publishDeviceList() {
        if (settings != null) updateStatus("\u5df2\u7ed1\u5b9a " + settings.loadProfiles().size() + " \u53f0\u8bbe\u5907");
    }

    /** Hands a grouped read to the caller only while the car it was requested for is still current. */
    private void runDeferred(String carId, EvccClient.QueryCallback callback, List<EvccPropertyRecord> values, String error) {
        if (carId.equals(CarModels.getCurrent().id)) callback.onResult(values, error);
        else callback.onResult(null, "\u8f66\u578b\u5df2\u5207\u6362");
    }

    /** Reloads the automation rules after they were edited or imported. */
    public void applyRules() {
        if (carBridge != null) carBridge.reloadRules();
    }

    /** Switches the keep-alive relay (the BondCache flag that isKeepAliveActive reads). */
    public void setBondEnabled(boolean enabled) {
        if (bondCache != null) bondCache.setEnabled(enabled);
    }

    /** The relay's connection watcher is running. */
    public boolean isRelayRuntimeRunning() {
        return scanner != null && scanner.isActive();
    }

    public boolean isScanning() {
        return scanActive;
    }

    /** Stops the outside (speaker) audio and talk; cabin playback keeps running. */
    void refreshAll() {
        if (commandExecutor != null) commandExecutor.stopOutsideAudio();
    }

    /** Speaks a finished rule's result, framed with its name, while the rule belongs to this car. */
    void announceResult(AutomationStore.Rule rule, String text) {
        if (rule != null && !destroyed && rule.vehicle.equals(CarModels.getCurrent().id)) {
            postCombinedFeedback("app", "", text, formatSceneMessage(rule, text), false, false);
        }
    }

    /** Announces the result only for a rule whose scene voice is set to "result". */
    private void reportIfResult(AutomationStore.Rule rule, String text) {
        if ("result".equals(SpeechPrefs.loadSceneVoice(settings, rule.vehicle, rule.ruleId))) announceResult(rule, text);
    }

    /** Handles one decoded input frame; event 51 is a long press, 52 a release. */
    private void handleButtonEvent(String mac, DeviceInfo info, ModelCodeChecker.AdvFrame adv,
                                   byte[] scanRecord, int scbrPeerMismatch) {
        // A release for a mac in collectionDone ends its quiet hold. It clears the flag, closes
        // the monitor and records the release time, and the release is not dispatched.
        if (adv.deviceCode == 52 && activeKeys.remove(mac)) {
            Timer onDomRemove = activeSessions.remove(mac);
            if (onDomRemove != null) onDomRemove.close();
            lastSeenTimes.put(mac, SystemClock.elapsedRealtime());
            return;
        }
        // A release for a mac with a stored code finishes that pending action and is consumed.
        if (adv.deviceCode == 52 && deviceLabels.containsKey(mac)) {
            String evccCode = deviceLabels.remove(mac);
            lastSeenTimes.put(mac, SystemClock.elapsedRealtime());
            if (commandExecutor != null) commandExecutor.speakWithText(evccCode);
            return;
        }
        Long previousSeen = lastSeenTimes.get(mac);
        // A release within 1 s of a recorded time is ignored. For example, recorded at 10 000 and
        // released at 10 800 gives 800 < 1000, so it is dropped.
        if ((adv.deviceCode == 52 && previousSeen != null && SystemClock.elapsedRealtime() - previousSeen < 1_000L)) return;
        boolean gattEstablishing = (adv.deviceCode == 52
                && gattClient != null && settings != null
                && isAdvertisingMatch(mac, adv.source, gattClient.isReady(), gattClient.getAddress(), settings.isGattEnhanced(mac), settings.matchesDeviceRevision(gattClient.getAddress(), gattDeviceRevision)));
        // A release that GATT does not own but that the broadcastDeduplicator flags clears the matching held
        // state. It then stops after the gesture session has seen it.
        boolean onMacChanged = !gattEstablishing && (adv.deviceCode == 52
                && appStateController.isThrottled(mac, SystemClock.elapsedRealtime()));
        if (onMacChanged && mac.equals(evccError)) { autoLock = false; evccError = ""; }
        // The license and enable checks come after the release bookkeeping above, so open holds
        // are still closed when dispatch is off.
        if (!LicenseManager.isLicensed(this)) { forwardAdvSticker(mac, adv, "license_unavailable"); return; }
        if (SimulatedDevices.isSimulatedId(mac) && !SimulatedDevices.isEmulator()) return;
        if (settings == null || !settings.isEnabled() || !settings.isDeviceEnabled(mac) || dispatchPaused) { forwardAdvSticker(mac, adv, "service_or_device_disabled"); return; }
        // A ready or waking GATT link whose revision no longer matches gattDeviceRevision is rebuilt
        // before this frame is judged.
        if (gattClient != null && (gattClient.isReady() || wakePending) && !settings.matchesDeviceRevision(gattClient.getAddress(), gattDeviceRevision)) {
            reconnectWith("", true, true);
        }
        // When GATT serves this device, it handles the input and the advertisement is only
        // reported.
        if ((gattClient != null && isAdvertisingMatch(mac, adv.source, gattClient.isReady(), gattClient.getAddress(), settings.isGattEnhanced(mac), settings.matchesDeviceRevision(gattClient.getAddress(), gattDeviceRevision)))) { forwardAdvSticker(mac, adv, "gatt_takes_priority"); return; }
        int device = (ModelCodeChecker.rotationDelta(adv));
        // The same frame may arrive from several sources within a short window.
        String family = mac + "/" + adv.source + "/" + adv.deviceCode
                + "/" + adv.rawType + "/" + adv.extra5 + "/" + adv.slot;
        long now = System.currentTimeMillis();
        Long last = deviceLastSeen.get(family);
        // The key includes source and rawType, so only identical frames from the same source
        // collapse. For example, last at 1000 ms and now at 1030 ms is dropped, while 1035 ms
        // passes. Only standard devices are deduplicated.
        if (isStandardDevice(adv) && last != null && now - last < DUPLICATE_WINDOW_MS) {
            forwardAdvSticker(mac, adv, "dispatch_duplicate");
            return;
        }
        // Dropped frames do not refresh the time, so the 35 ms window is measured from the last
        // accepted frame.
        deviceLastSeen.put(family, now);
        // Rotation keys and the binder-universal source are never treated as button repeats.
        boolean buttonRepeat = isStandardDevice(adv)
                && !"binder-universal".equals(adv.source)
                && !ModelCodeChecker.isRotationKey(adv.deviceCode);
        if (buttonRepeat) {
            String exactPress = mac + "/" + adv.source + "/" + adv.slot + "/" + adv.deviceCode;
            Long prevSeen = lastSeenByMac.get(exactPress);
            // This key omits rawType, so a repeat of the same button on the same slot and source
            // within 220 ms is dropped even with a new sequence. For example, presses at 0 ms and
            // 150 ms dispatch once.
            if (prevSeen != null && now - prevSeen < 220L) {
                forwardAdvSticker(mac, adv, "button_repeat");
                return;
            }
            lastSeenByMac.put(exactPress, now);
        }
        eventCount += 1L;
        lastActivityTime = System.currentTimeMillis();
        lastRssi = scbrPeerMismatch;
        if (gattClient != null && mac.equals(gattClient.getAddress())) markActivity();

        info.note = (adv.slot > 0 ? "按键 " + adv.slot + " · " : "")
                + ModelCodeChecker.keyName(adv.deviceCode)
                + (ModelCodeChecker.isRotationKey(adv.deviceCode) ? " " + device + "格" : "");
        boolean bound = settings.hasDevice(mac);
        // Reporting happens before the bound check, so unbound devices are still visible to
        // listeners.
        forwardAdvSticker(mac, adv, bound ? "bound_input_dispatched" : "unbound_no_action");
        logAndBroadcast(String.format(Locale.US, "旋钮事件 mac=%s kind=%s event=%d label=%s steps=%d seq=%d bat=%d acc=%d src=%s rssi=%d paired=%s raw=%s",
                mac, info.kind, adv.deviceCode, ModelCodeChecker.keyName(adv.deviceCode), device, adv.rawType, adv.extra1, adv.extra5, adv.source, scbrPeerMismatch, bound, ModelCodeChecker.toHexString(scanRecord)));
        logAndBroadcast(String.format(Locale.US, "%s %s seq=%d bat=%d acc=%d src=%s rssi=%d %s",
                info.name, info.note, adv.rawType, adv.extra1, adv.extra5, adv.source, scbrPeerMismatch, bound ? "PAIRED" : "UNBOUND"));

        // The broadcast is limited to this package and is sent for unbound devices too.
        Intent intentAction = new Intent("com.lanvevio.jiplus.EVENT");
        intentAction.setPackage(getPackageName());
        intentAction.putExtra("mac", mac);
        intentAction.putExtra("name", info.name);
        intentAction.putExtra("event", adv.deviceCode);
        intentAction.putExtra("button", adv.slot);
        intentAction.putExtra("label", info.note);
        intentAction.putExtra("steps", device);
        intentAction.putExtra("battery", adv.extra1);
        intentAction.putExtra("src", adv.source);
        intentAction.putExtra("raw", ModelCodeChecker.toHexString(scanRecord));
        sendBroadcast(intentAction);
        if (!bound) return;
        // Simulated devices are not counted in usage stats.
        if (!SimulatedDevices.isSimulatedId(mac)) {
            UsageTracker.getInstance(this).recordUsageToday();
        }
        if (!settings.isEnabled()) return;
        DeviceRepository.DeviceInfo profile = settings.findProfile(mac);
        boolean knobGatt = profile != null && "knob".equals(profile.kind) && adv.slot == 0;
        if ((wakeController.isActive() && !isReadyToRun())) removeTask("\u8bbe\u5907\u6216\u8f66\u578b\u5df2\u6539\u53d8");
        // The order of consumers matters: gesture session, throttled release, device key, gesture,
        // music card, then press dispatch. The first that takes the input ends handling.
        if (wakeController.handleInput(DeviceRepository.normalizeKey(mac), knobGatt, adv.deviceCode, device)) return;
        if (onMacChanged) return;
        if (handleDeviceKey(mac, adv.deviceCode, adv.slot)) return;
        if (tryHandleGesture(mac, adv.deviceCode, device)) return;
        // An open music card takes input from its own device and closes for any other.
        if ((cardPanel != null && cardPanel.isShown())) {
            if (DeviceRepository.normalizeKey(mac).equals(activeCardKey)) { cardPanel.onKey(adv.deviceCode, device); return; }
            closeTransport();
        }

        int resolvedCode = adv.deviceCode;
        if (resolvedCode == 51) {
            List<String> syncWakeTouched = (ButtonActions.resolveActions(
                    settings, mac, bindKeyStore.getPreset(mac)));
            // A pending menu session, or a long-press wake over multi-press actions with a long
            // gesture, takes the long press. The long press only continues when it is set to fire
            // on press down.
            if (bondRegistry.isPending(mac, CarModels.getCurrent().id, settings.getCombinedRevision(mac)) || ("long".equals(settings.getTemporaryMenuWake(mac))
                    && ButtonActions.isMultiPress(syncWakeTouched)
                    && ActionPolicy.hasGesture("long", syncWakeTouched))) {
                logAndBroadcast("\u957f\u6309\u5df2\u7531\u4e34\u65f6\u83dc\u5355\u4f1a\u8bdd\u63a5\u7ba1");
                if (!settings.isLongPressOnDown(mac)) return;
            } else {
                if (adv.slot == 0 && handleQuietHold(mac, adv.source)) return;
                if (handleOutsideTalkHold(mac, adv.source)) return;
            }
            // The hold marked here is cleared by the next release from the same mac, or by a
            // throttled release.
            autoLock = true;
            evccError = mac;
            logAndBroadcast("\u8fdb\u5165\u6309\u4f4f\u72b6\u6001");
            // If the guard refuses, the hold stays marked but nothing runs. The later release then
            // goes through the normal path.
            if (!appStateController.tryBeginGatt(mac, adv.source, settings.isLongPressOnDown(mac))) return;
            // Removing the entry means the 1 s release guard above no longer applies to this mac
            // until a later release records a time again.
            lastSeenTimes.remove(mac);
            logAndBroadcast("\u957f\u6309\u6210\u7acb\u65f6\u89e6\u53d1\uff1b\u672c\u6b21\u91ca\u653e\u4e0d\u91cd\u590d\u6267\u884c");
            // The long press runs now as if released; the real release is then skipped.
            resolvedCode = 52;
        }
        if (adv.deviceCode == 52 && mac.equals(evccError)) {
            autoLock = false;
            evccError = "";
        }
        boolean handledByQuiet = handleInput(mac, adv.slot > 0 ? DeviceNameFormatter.eventName(adv.slot, resolvedCode)
                : settings.getKeyGesture(resolvedCode, "mi".equals(info.kind)), resolvedCode, device);
        if (handledByQuiet) return;
        // Slotted switches run only their scenes and never fall through to direct control.
        if (adv.slot > 0) {
            String event = DeviceNameFormatter.eventName(adv.slot, resolvedCode);
            List<DeviceRepository.FlowRule> scenes = (settings.findScenes(event, mac));
            if (scenes.isEmpty()) logAndBroadcast("\u7c73\u5bb6\uff1a\u672a\u914d\u7f6e " + DeviceRepository.getActionLabel(event));
            else runMenuChain(scenes, 0, resolvedCode, device,
                    new ActionContext(mac));
            return;
        }
        // resolvedCode is passed so that an early-fired long press runs as a release.
        dispatchDirectControl(mac, resolvedCode, device, "mi".equals(info.kind));
    }

    private static final String UNIVERSAL_ADDRESS = "02:45:56:43:43:01";
    private static final int DEFAULT_CAPACITY = 80;
    private long actionSequence;
    String lastFeatureKey;
    private long lastPacketAt;
    private boolean foregroundStarted;
    private boolean receiverRegistered;
    private String desiredDeviceId = "";
    private final Runnable gameplayTimeoutTask = new Runnable() {
        @Override
        public void run() {
            KnobService.this.removeTask("\u73a9\u6cd5\u51c6\u5907\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    };
    private final Map<String, DeviceRepository.DeviceInfo> profiles = new HashMap<>();
    private Runnable scanRestartTask;
    private BroadcastReceiver stateReceiver;
    private String lastDeviceName;
    private String lastError;
    private Runnable statusRefreshTask;
    private final TriggerManager actionDispatcher = new TriggerManager(new TriggerManager.Scheduler() {
        @Override public void postDelayed(Runnable action, long delayMs) { mainHandler.postDelayed(action, delayMs); }
        @Override public void post(Runnable action) { mainHandler.post(action); }
    });

    /**
     * Frame types handled here: 4 is dropped, 1 is an advertisement, 3 a GATT connect/disconnect
     * change, 2 GATT data. Advertisements are routed before the per-device checks below, so they
     * never need the device to be active, navigable or GATT-enhanced.
     */
    private void handleRelayEvent(RelayProtocol.PacketFrame e) {
        if (!isKeepAliveActive() || settings == null || !settings.isEnabled()
                || destroyed || paused || !isScreenOn()) {
            // While not listening, only advertisements are forwarded, with a reason tag; every
            // other frame type is dropped silently.
            if (e.type == 1) {
                sendStickerPacket("relay", e.address, e.text,
                        e.payload, e.flags, null, "relay_not_listening_or_screen_off");
            }
            return;
        }
        if (e.type == 4) return;
        if (e.type == 1) {
            // 已建立 GATT 的设备不再按广播处理
            if (relayGattMacs.contains(e.address)) {
                sendStickerPacket("relay", e.address, e.text,
                        e.payload, e.flags, null, "relay_gatt_takes_priority");
            } else {
                // An empty text is passed on as null.
                handleAdvertisement(e.address, e.text.isEmpty() ? null : e.text,
                        e.payload, e.flags, null, "relay");
            }
            return;
        }
        if (!settings.isActiveDevice(e.address)
                || !settings.isKnobNavigable(e.address)
                || !settings.isGattEnhanced(e.address)) {
            return;
        }
        // This reads payload[0], so a state frame must carry at least one byte.
        if (e.type == 3) {
            // payload[0] == 1 表示 GATT 已连接，否则为断开
            if (e.payload[0] == 1) {
                relayGattMacs.add(e.address);
            } else {
                relayGattMacs.remove(e.address);
                if (commandExecutor != null) {
                    commandExecutor.speakWithText(e.address + "|");
                }
                deviceLabels.remove(e.address);
                if (e.address.equals(bondRegistry.getPendingId())) {
                    restoreGesture("\u65cb\u94ae\u5df2\u65ad\u5f00");
                }
            }
            updateStatus("\u5409\u8054\u5df2\u8fde\u63a5 \u00b7 "
                    + relayGattMacs.size() + " \u53f0 GATT \u5916\u8bbe");
            return;
        }
        // Data frames are accepted only from addresses that reported a GATT connect first; a
        // disconnect removes the address and stops its data.
        if (e.type != 2
                || !relayGattMacs.contains(e.address)) return;
        ModelCodeChecker.AdvFrame frame = ModelCodeChecker.parseGattFrame(e.payload);
        if (frame == null) return;
        DeviceInfo latest = devices.get(e.address);
        // The first data frame from an address creates its DeviceInfo from the stored profile.
        // lastSeen is refreshed before every packet is handled.
        if (latest == null) {
            latest = new DeviceInfo();
            latest.address = e.address;
            DeviceRepository.DeviceInfo profile = settings.findProfile(latest.address);
            latest.name = profile.name;
            latest.label = profile.kind;
            devices.put(e.address, latest);
        }
        latest.lastSeen = System.currentTimeMillis();
        handleButtonEvent(e.address, latest, frame, e.payload, e.flags);
    }

    private void notifyStatusChanged(String message) {
        if (carBridge != null) carBridge.resetAutomation(message);
        EvaManager.getInstance(this).stop();
    }

    /**
     * Stale requests stop here. Two paths are armed: a 2000 ms main-thread fallback that runs the
     * command, and a finishPendingCommand queued through runOnEvcc.
     */
    private void scheduleLongPress(PendingRequest request) {
        if (!isRequestCurrent(request)) return;
        request.completionTask = () -> retryPending(request);
        mainHandler.postDelayed(request.completionTask, 2000L);
        commandExecutor.runOnEvcc(() -> handlePendingCurrent(request));
    }

    /**
     * When critical is true and operation toasts are disabled, nothing is shown. Any earlier toast
     * is always cancelled first.
     */
    private void showToast(String message, boolean critical) {
        if (critical && !settings.isOperationToastEnabled()) return;
        if (toast != null) toast.cancel();
        toast = null;
        // In system_toast mode the overlay is dismissed and a plain Toast is used. Otherwise the
        // overlay is preferred when it can show, and any result other than the expected
        // confirmation is logged. A Toast is the fallback when the overlay cannot show.
        if ("system_toast".equals(settings.getOperationDisplayMode())) {
            ReminderOverlay.dismissFeedback();
        } else if (ReminderOverlay.canShow(this)) {
            String result = ReminderOverlay.showFeedback(this, message);
            if (!"\u63d0\u9192\u5df2\u663e\u793a".equals(result)) logAndBroadcast(result);
            return;
        }
        toast = Toast.makeText(getApplicationContext(), message,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    private void runAction(String commandName, int keyCode, int slot) {
        runActionWithFlag(commandName, keyCode, slot, false);
    }

    private void playSound(String text) {
        audioRouter.speakNow(text);
    }

    /**
     * A fresh press sequence (no current request, or a cancelled one) first clears the toast, the
     * overlay and the selector (unless it shows this press's function, executeAction's adjustment
     * bar), while a press that replaces a live request keeps them. The timeout
     * then runs scheduleLongPress, which adds another 2000 ms, so a short binding reaches
     * runPendingCommand after 700 + 2000 = 2700 ms and a long-press binding after 1750 + 2000 =
     * 3750 ms.
     */
    private void armPendingPress(PendingRequest request, FunctionCatalog.Binding button) {
        if (destroyed) return;
        if (currentRequest == null || currentRequest.cancelled) {
            if (toast != null) toast.cancel();
            ReminderOverlay.dismissFeedback();
            if (session != null && session.currentBinding() != button) session.closeSelector();
        }
        // The previous entry must be cancelled before currentRequest is replaced, or its timers
        // would still fire against the new request.
        cancelPendingEntry();
        currentRequest = request;
        mainHandler.removeCallbacks(clearMessageTask);
        lastFeatureKey = null;
        request.timeoutTask = () -> scheduleLongPress(request);
        mainHandler.postDelayed(request.timeoutTask,
                isLongPress(button) ? 1750L : 700L);
    }

    /** A momentary binding (held on the car side) settles later, so its value is read back after the long wait. */
    private static boolean isLongPress(FunctionCatalog.Binding binding) {
        return binding != null && binding.momentary;
    }

    /**
     * awaitingResume makes repeat calls no-ops. The flag is set even when no scan was running.
     */
    private void pauseScanForHandshake() {
        if (awaitingResume) return;
        awaitingResume = true;

        if (scanActive) {
            stopScanning();
            logAndBroadcast("GATT \u63e1\u624b\u671f\u95f4\u6682\u505c\u626b\u63cf");
        }
    }

    private void runActionWithFlag(String commandName, int keyCode, int slot,
                                   boolean longPress) {
        runActionNested(commandName, keyCode, slot, longPress, 0, null);
    }

    private void handleAppButton(FunctionCatalog.Binding binding, CarTaskRunner.CommandResult command) {
        // Only bindings selected for the car are dispatched; the mute flag comes from the command
        // result.
        if (!destroyed && FunctionFilter.isSelectedForCar(binding)) {
            dispatchFunction(binding, "app", "", command.message, SpeechPrefs.isMuted(command),
                    false, false, false);
        }
    }

    /**
     * A close is ignored if another controller has become active since, or if this one is showing
     * again.
     */
    private void onFeatureClosed(FloatingSelector feature) {
        if (activeController == feature && !feature.isShowing()) {
            endActiveSession();
        }
    }

    /**
     * The predicate captures sessionId at trigger time, so a task outliving the current service
     * session can see the change. A null task means the trigger was refused and nothing runs.
     */
    private void triggerAutomation(AutomationStore.Rule rule, long actionTime, boolean forcedChange,
                                   String eventKey, ActionContext context) {
        long serviceSession = sessionId;
        TriggerManager.TriggerTask task =
                actionDispatcher.trigger(rule.ruleId, rule.executionPolicy,
                () -> isCurrentPending(serviceSession, rule, actionTime, forcedChange, context),
                reason -> runOperation(rule, eventKey, reason));
        if (task == null) {
            carBridge.setStatus(rule.ruleId,
                    "\u672a\u8fd0\u884c\uff1a\u672c\u6761\u6b63\u5728\u8fd0\u884c\u6216\u5f53\u524d\u72b6\u6001\u5df2\u6539\u53d8");
            return;
        }
        runAutomation(rule, actionTime, forcedChange, eventKey, context, task);
    }

    private void runActionNested(String commandName, int keyCode, int slot, boolean longPress,
                                 int nestedDepth, ActionContext session) {
        executeAction(commandName, keyCode, slot, longPress, nestedDepth, session, null);
    }

    private void handleAppAction(FunctionCatalog.Binding binding, String command) {
        if (!destroyed && FunctionFilter.isSelectedForCar(binding))
            dispatchFunction(binding, "app", "", command, false, false, false, false);
    }

    private void postFeatureClosed(FloatingSelector feature) {
        // The check is posted so that it runs after the current main-thread work has finished.
        mainHandler.post(() -> onFeatureClosed(feature));
    }

    /**
     * cancelAutoLock and the carConnected update happen even when settings or session are missing.
     * Hiding also suppresses events for the session key.
     */
    private void setSelectorVisible(boolean visible) {
        cancelAutoLock();
        carConnected = visible;
        if (settings == null || session == null) return;
        settings.setSelectorFunctionLocked(session.getSessionKey(), visible);
        if (!visible) eventDispatcher.suppress(session.getSessionKey());
    }

    private void updateWheelReceiver() {
        if (linkManager == null || bindKeyStore == null) return;
        linkManager.setEnabled(settings.isEnabled() && bindKeyStore.isUniversal()
                && settings.isActiveDevice(UNIVERSAL_ADDRESS));
        // The status text changes only when the universal device is inactive or the store is not
        // universal; a globally disabled setting alone leaves it unchanged.
        if (!settings.isActiveDevice(UNIVERSAL_ADDRESS) || !bindKeyStore.isUniversal()) {
            statusText = "\u4e07\u80fd\u65cb\u94ae\uff1a\u5df2\u505c\u6b62\u63a5\u6536";
        }
    }

    private boolean isBluetoothOn() {
        try {
            // Any RuntimeException counts as off, for example a SecurityException when the
            // permission is not granted.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null
                    && adapter.getState() == BluetoothAdapter.STATE_ON;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The result never drops below the selector duration. For example, if the dwell converts to
     * 3000 ms, the result is 3250 ms, but with a 5000 ms selector duration it is 5000 ms.
     */
    private long computeDelay(String key) {
        return Math.max(settings.getSelectorDuration(),
                RangeUtil.toDelayMillis(settings.getDwellAutoLockSeconds(key)) + 250L);
    }

    /**
     * Order matters: automation tags, stop actions, scenes and combos are all handled before the
     * EVCC readiness gate, so they still run without EVCC. actionTime is 0 without a session;
     * otherwise it takes a new actionSequence value that later checks compare against.
     */
    private void executeAction(String commandName, int keyCode, int slot, boolean longPress,
                               int nestedDepth, ActionContext session, KeyPlans.KeyAction plan) {
        if (session != null && !session.isValid()) return;
        long actionTime = session == null ? 0 : ++actionSequence;
        if (AutomationStore.isAutomationTag(commandName)) {
            try {
                // isAutomationTag must guarantee at least 11 characters, the prefix stripped here;
                // a shorter name would throw and fall into the catch below.
                AutomationStore.Rule rule = new AutomationStore(this).findRule(commandName.substring(11));
                if (rule == null) {
                    logAndBroadcast("\u81ea\u52a8\u6267\u884c\u5df2\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u7ed1\u5b9a");
                    if (session != null && session.strict) {
                        reportStatus(session, "\u672a\u6267\u884c\uff1a\u81ea\u52a8\u6267\u884c\u5df2\u5220\u9664");
                    }
                } else startDeviceRun(rule, "\u8bbe\u5907\u6309\u952e", session,
                        reason -> reportAutoRunSkipped(session, reason));
            } catch (Exception e) {
                logAndBroadcast("\u81ea\u52a8\u6267\u884c\u914d\u7f6e\u8bfb\u53d6\u5931\u8d25\uff0c\u539f\u914d\u7f6e\u5df2\u4fdd\u7559");
                if (session != null && session.strict) {
                    reportStatus(session, "\u672a\u6267\u884c\uff1a\u81ea\u52a8\u6267\u884c\u914d\u7f6e\u8bfb\u53d6\u5931\u8d25");
                }
            }
            return;
        }
        FunctionCatalog.Binding resolvedLocalAction = functionCatalog.findBinding(commandName);
        if (resolvedLocalAction != null && AudioFunctions.isStopAction(resolvedLocalAction.action)) {
            if ("audio_stop_all".equals(resolvedLocalAction.action)) stopAllAudio();
            else refreshAll();
            return;
        }

        if (DeviceRepository.isSceneId(commandName)) {
            createSession(keyCode, slot, longPress, session).runSceneAsync(
                    DeviceRepository.extractModelSuffix(commandName),
                    false, new SceneRunner.ResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // 场景结果无需回报
                        }
                    });
            return;
        }
        if (FunctionCatalog.isComboKey(commandName)) {
            // Depths 0 to 7 run; a combo nested an eighth time is refused.
            if (nestedDepth >= 8) {
                logAndBroadcast("\u7ec4\u5408\u5d4c\u5957\u8d85\u8fc7 8 \u5c42\uff0c\u5df2\u505c\u6b62");
                return;
            }
            FunctionCatalog.Combo combo = functionCatalog.findCombo(
                    FunctionCatalog.comboIdOf(commandName));
            if (combo == null || combo.steps.isEmpty()) {
                logAndBroadcast("\u7ec4\u5408\u4e0d\u5b58\u5728\u6216\u4e3a\u7a7a: "
                        + FunctionCatalog.comboIdOf(commandName));
                return;
            }
            // The whole combo command is handed on as a single step, and the sequence runner
            // expands it.
            createSession(keyCode, slot, longPress, session)
                    .runSequence(Collections.singletonList(
                            new DeviceRepository.ActionDelay(commandName)));
            return;
        }
        // Without EVCC, only special targets and cabin features get past this point.
        if (!isSpecialTarget(commandName) && !isCommandExecutorReady()) {
            if (commandExecutor == null || !commandExecutor.isCabinFeature(functionCatalog.findBinding(commandName))) {
                logAndBroadcast("\u8be5\u52a8\u4f5c\u9700\u8981 EVCC \u8fde\u63a5\u4e0e\u6388\u6743\uff0c\u672c\u6b21\u672a\u6267\u884c");
                return;
            }
        }

        // 变量动作格式为 name=value
        if (DeviceRepository.isVariableId(commandName)) {
            String body = DeviceRepository.extractDeviceId(commandName);
            // The limit 2 keeps any later '=' in the value: "a=b=c" gives name "a" and value
            // "b=c", which then fails parseDouble and is caught below.
            String[] parts = body.split("=", 2);
            if (parts.length != 2 || parts[0].trim().isEmpty()) {
                logAndBroadcast("\u53d8\u91cf\u52a8\u4f5c\u683c\u5f0f\u9519\u8bef: " + body);
                return;
            }
            try {
                EvccValue value = EvccValue.ofDouble(Double.parseDouble(parts[1].trim()));
                commandExecutor.writeVariable(new EvccVariableWriteRequest(
                        "gesture-" + System.currentTimeMillis(), parts[0].trim(), value, false),
                        new EvccClient.WriteCallback() {
                            @Override
                            public void onResult(EvccOperationResult result, String error) {
                                logAndBroadcast("\u53d8\u91cf\u5199\u5165 "
                                        + (error == null ? "\u6210\u529f" : "\u5931\u8d25")
                                        + "\uff1a" + (error != null ? error
                                        : result == null ? "" : result.message));
                            }
                        });
                // The status shows the requested value right away; the write result only reaches
                // the log through the callback.
                if (session != null) {
                    reportStatus(session, "\u53d8\u91cf " + parts[0].trim()
                            + " \u2192 " + parts[1].trim());
                }
            } catch (Throwable e) {
                logAndBroadcast("\u53d8\u91cf\u503c\u65e0\u6548: " + body);
            }
            return;
        }

        if (DeviceRepository.isFunctionAction(commandName)) {
            FunctionCatalog.Binding resolved = functionCatalog.findBinding(commandName);
            if (resolved != null && plan != null) {
                resolved = KeyPlans.applyKeyAction(plan, resolved);
            }
            if (resolved == null) {
                logAndBroadcast("\u6620\u5c04\u5931\u8d25: \u529f\u80fd\u4e0d\u5b58\u5728 "
                        + DeviceRepository.stripPrefixIfValid(commandName));
                return;
            }
            if ("property".equals(resolved.capabilityType) && !resolved.capabilityWritable) {
                logAndBroadcast("\u8df3\u8fc7\u53ea\u8bfb EVCC \u5c5e\u6027\uff1a" + resolved.title);
                return;
            }
            logAndBroadcast("\u6620\u5c04 " + ModelCodeChecker.keyName(keyCode)
                    + " \u2192 \u529f\u80fd " + resolved.title);
            // Automatic handling needs all of these: a session, autoRun, a rotation key and an
            // adjustable binding.
            boolean automatic = session != null
                    && session.strict
                    && ModelCodeChecker.isRotationKey(keyCode) && FunctionCatalog.supportsRotation(resolved);
            if (automatic && settings.isAdjustmentBarEnabled()) {
                this.session.showFunction(resolved, session.address, slot);
            }
            PendingRequest pending = automatic
                    ? createPendingEntry(resolved, session.address,
                    settings.isAdjustmentBarEnabled() ? this.session.keyLabelFor(resolved) : "") : null;
            // A special key triggered by a non-rotation key always gets step 0; all other cases
            // get a resolved step.
            int effectiveSlot = !StateStepper.isSpecialKey(resolved.action)
                    || ModelCodeChecker.isRotationKey(keyCode)
                    ? ButtonDirectionCodec.resolveStep(resolved, slot, ModelCodeChecker.isRotationKey(keyCode))
                    : 0;
            String sourceId = session == null ? this.session.getSessionKey() : session.address;
            String sourceLabel = session == null ? "" : session.displayName;
            // 带选项或数值标签的功能需要等待回执
            if (session != null && session.strict
                    && ("options".equals(FunctionCatalog.controlType(resolved))
                    || !KeyValueList.labelOf(resolved).trim().isEmpty())
                    && (resolved.writeValue == null || resolved.writeValue.trim().isEmpty())
                    && (resolved.propertyId != 0 || FunctionCatalog.idPairForKey(resolved.action) != null)) {
                KnobCallback callback = new KnobCallback(this, session, automatic,
                        pending, resolved, keyCode, actionTime);
                // A rotation sends the resolved step, while a press sends the raw slot.
                if (ModelCodeChecker.isRotationKey(keyCode)) {
                    commandExecutor.dispatchFeature(resolved, effectiveSlot, sourceId,
                            sourceLabel, callback);
                    return;
                }
                commandExecutor.dispatchFeature(resolved, slot, sourceId, sourceLabel, callback);
                return;
            }
            if (automatic) {
                commandExecutor.dispatchFeature(resolved, effectiveSlot, sourceId,
                        sourceLabel, new KnobCallbackAdapter(this, pending));
            } else if (ModelCodeChecker.isRotationKey(keyCode)) {
                commandExecutor.runManual(resolved, effectiveSlot, sourceId, sourceLabel);
            } else {
                commandExecutor.dispatchFeature(resolved, effectiveSlot, sourceId, sourceLabel, null);
            }
            // Only non-automatic session actions are tracked here. System, playback, voice, local
            // ADB and Eva actions are never tracked.
            if (session != null && !automatic
                    && !ActionDispatcher.isKnownAction(resolved.action)
                    && !PlaybackUri.isKnown(resolved.action)
                    && !BroadcastPolicy.hasActionPrefix(resolved.action)
                    && !AdbCommands.isLocalAdbCommand(resolved.action)
                    && !ReadyChecker.isEvaAction(resolved.action)) {
                postCommit(resolved, session, keyCode, actionTime, describeAdjustment(
                        resolved, effectiveSlot, ""), false);
            }
            return;
        }

        if (ActionDispatcher.isKnownAction(commandName)) {
            showStatusText(commandName);
            return;
        }
        if (CapabilityStore.isEvccActionKey(commandName)) {
            logAndBroadcast("\u6620\u5c04 " + ModelCodeChecker.keyName(keyCode) + " \u2192 EVCC \u52a8\u4f5c "
                    + CapabilityStore.evccActionName(commandName));
            commandExecutor.startEvccAction(CapabilityStore.evccActionName(commandName));
            if (session != null) reportStatus(session, formatCommandLabel(commandName, slot));
            return;
        }

        if ("SELECTOR".equals(commandName)) {
            if (session == null) {
                if (settings.isSelectorEnabledFor(this.session.getSessionKey())) wakeSelector(keyCode);
                return;
            }
            if (!settings.isSelectorEnabledFor(session.address)) return;
            this.session.select(session.address);
            refreshOptionAvailability();
            if (settings.isSelectorEnabledFor(this.session.getSessionKey())) wakeSelector(keyCode);
            return;
        }

        String action = commandName;
        // 长按旋转时按方向把成对的加减命令换成反向命令
        if (longPress && ModelCodeChecker.isRotationKey(keyCode)) {
            if ("VOLUME_UP".equals(commandName) && slot < 0) {
                action = "VOLUME_DOWN";
            } else if ("VOLUME_DOWN".equals(commandName) && slot > 0) {
                action = "VOLUME_UP";
            } else if ("HVAC_TEMP_UP".equals(commandName) && slot < 0) {
                action = "HVAC_TEMP_DOWN";
            } else if ("HVAC_TEMP_DOWN".equals(commandName) && slot > 0) {
                action = "HVAC_TEMP_UP";
            } else if ("HVAC_FAN_UP".equals(commandName) && slot < 0) {
                action = "HVAC_FAN_DOWN";
            } else if ("HVAC_FAN_DOWN".equals(commandName) && slot > 0) {
                action = "HVAC_FAN_UP";
            }
        }
        logAndBroadcast("\u6620\u5c04 " + ModelCodeChecker.keyName(keyCode)
                + " \u2192 " + DeviceRepository.describeCommand(action));
        // As with mapped actions, a special key sends step 0 unless a rotation key triggered it.
        commandExecutor.executeActionNow(action, !StateStepper.isSpecialKey(action)
                || ModelCodeChecker.isRotationKey(keyCode) ? slot : 0,
                        session == null ? this.session.getSessionKey() : session.address);
        if (session != null && !"NONE".equals(action) && !ActionDispatcher.isKnownAction(action)
                && !PlaybackUri.isKnown(action)) {
            postCommit(new FunctionCatalog.Binding(
                            "@button:" + action,
                            DeviceRepository.describeCommand(action), action, 0, 0, "AUTO"),
                    session, keyCode, actionTime,
                    formatCommandLabel(action, slot), false);
        }
    }

    /**
     * A null or empty action dispatches with no binding. A non-empty action must resolve to a
     * binding selected for the car, or nothing happens.
     */
    private void handleAppCommand(String action, String reason) {
        if (destroyed) return;
        FunctionCatalog.Binding binding = action != null && !action.isEmpty()
                ? functionCatalog.bindingForDevice(action) : null;
        if (action != null && !action.isEmpty()
                && (binding == null || !FunctionFilter.isSelectedForCar(binding))) return;
        dispatchFunction(binding, "app", "", reason, false, true, false, false);
    }

    /**
     * The selector is dismissed only if the session is still active, no newer action was sequenced
     * after actionTime, and this selector is still the active, showing one.
     */
    private void finishSelectorIfCurrent(ActionContext session, long actionTime,
                                         FloatingSelector selector) {
        if (session.isValid() && actionTime == actionSequence && activeController == selector
                && selector.isShowing()) selector.dismissSelector();
    }

    /**
     * Every listed address must match its expected device id under the current configVersion;
     * addresses beyond deviceIds are checked against -1. The universal address also needs a
     * connected link manager. An empty list never counts as ready.
     */
    private boolean isReadyToRun() {
        if (!LicenseManager.isLicensed(this)) return false;
        if (destroyed || settings == null) return false;
        if (!desiredDeviceId.equals(CarModels.getCurrent().id)) return false;
        List<String> macs = wakeController.getActions();
        if (macs.isEmpty()) return false;
        for (int i = 0; i < macs.size(); i++) {
            String mac = macs.get(i);
            long expectedDeviceId = i < deviceIds.length ? deviceIds[i] : -1L;
            if (!isConnectionCurrent(settings, mac, expectedDeviceId, configVersion)) return false;
            if (UNIVERSAL_ADDRESS.equals(mac)
                    && (linkManager == null || !linkManager.isConnected())) {
                return false;
            }
        }
        return true;
    }

    /**
     * hasFeature is read before the selector may be hidden below. Any deferred message is logged
     * ahead of the wake message.
     */
    private void wakeSelector(int keyCode) {
        if (!session.isWindowReady()) {
            logAndBroadcast("\u529f\u80fd\u9009\u62e9\u5668\u5524\u9192\u5931\u8d25\uff1a" + getScreenStatusText());
            return;
        }
        boolean hasFeature = session.getCurrentFeature() != null;
        if (ModeFlags.isSecondaryCase(settings.isSelectorAutoConfirm(session.getSessionKey()),
                session.isShowing(), carConnected, ModelCodeChecker.isRotationKey(keyCode))) {
            setSelectorVisible(false);
            session.hideSelector();
        }
        if (carConnected && hasFeature) {
            session.applySelection(session.getCurrentFeature());
        } else {
            session.setAutoDismissMillis(settings.getSelectorDuration());
        }
        String deferred = session.takeStatusMessage();
        if (deferred != null && !deferred.isEmpty()) logAndBroadcast(deferred);
        logAndBroadcast(!hasFeature
                ? "\u529f\u80fd\u9009\u62e9\u5668\u672a\u663e\u793a\uff1a\u529f\u80fd\u5e93\u4e3a\u7a7a\uff0c\u8bf7\u5728\u9996\u9875\u529f\u80fd\u5e93\u65b0\u589e\u5e76\u663e\u793a\u6761\u76ee"
                : "\u529f\u80fd\u9009\u62e9\u5668\u5df2\u7531 " + ModelCodeChecker.keyName(keyCode)
                + " \u5524\u9192" + buildStatusSuffix());
    }

    private boolean autoRunEnabled;

    private long lastPollTime;

    private ConnectionWatcher scanner;

    private final DiagLog controlQueue = new DiagLog(System::currentTimeMillis, this::logAndBroadcast);

    private String lastEvccError;

    /**
     * With requireRunningEntry false, this only needs the service to be live, the screen on, the
     * settings enabled, fine location and a licence. With true, it also needs background location,
     * Bluetooth auto recovery switched on, no ready GATT client, autoLock off, and at least one
     * enabled profile that passes the address checks below.
     */
    private boolean canAutoRelay(boolean requireRunningEntry) {
        if (destroyed || paused || !isScreenOn() || settings == null || !settings.isEnabled()) {
            return false;
        }
        if (requireRunningEntry ? !LocationPermissions.hasBackgroundLocation(this)
                : !LocationPermissions.hasFineLocation(this)) {
            return false;
        }
        if (!LicenseManager.isLicensed(this)) {
            return false;
        }
        if (!requireRunningEntry) {
            return true;
        }
        if (!settings.isBluetoothAutoRecovery()
                || (gattClient != null && gattClient.isReady()) || autoLock) {
            return false;
        }
        for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
            // A profile whose address is this fixed value, or one DeviceAddresses excludes, never
            // counts toward auto relay.
            if (settings.isDeviceEnabled(device.mac) && !"02:45:56:43:43:01".equals(device.mac)
                    && !SimulatedDevices.isSimulatedId(device.mac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every tag is logged and broadcast, including null. The tag is kept as lastEvccError only
     * when it mentions evcc (case-insensitive, matched with Locale.US) and contains one of the
     * three failure keywords.
     */
    final void logAndBroadcast(String tag) {
        Log.i("JiPlus", tag);
        if (tag != null && tag.toLowerCase(Locale.US).contains("evcc")
                && (tag.contains("失败") || tag.contains("异常") || tag.contains("拒绝"))) {
            lastEvccError = tag;
        }
        LogUploader callback = bleCallbacks;
        if (callback != null) callback.log(tag);
        Intent log = new Intent("com.lanvevio.jiplus.LOG");
        // Setting the package keeps this log broadcast inside the app.
        log.setPackage(getPackageName());
        log.putExtra("msg", tag);
        sendBroadcast(log);
    }

    private void dispatchMappedActions(List<DeviceRepository.ActionDelay> actions, int keyCode, int durationMs) {
        dispatchActions(actions, keyCode, durationMs, false);
    }

    private boolean isFilterRejected(AutomationStore.PropertyRef filter) {
        return carBridge.isPropertyReadable(filter) ? false : true;
    }

    private void postApplyResult(ActionContext session, long generation, FloatingSelector ui) {
        mainHandler.post(() -> finishSelectorIfCurrent(session, generation, ui));
    }

    private void postThemeExpiryNotice(String triggerTag) {
        mainHandler.post(() -> {
            showThemeExpiry(triggerTag);
        });
    }

    private void dispatchActions(List<DeviceRepository.ActionDelay> actions, int keyCode, int durationMs, boolean immediate) {
        if (actions == null || actions.isEmpty()) {
            logAndBroadcast("映射 " + ModelCodeChecker.keyName(keyCode) + " → 无动作");
            return;
        }
        sendActions(actions, keyCode, durationMs, immediate, null);
    }

    /**
     * The single-element array is the completion flag shared with finishReadWithState. Whichever
     * runs first sets it, so the callback fires exactly once.
     */
    private static void failOnceOnTimeout(boolean[] done, RuleCheckCallback callback) {
        if (!done[0]) {
            done[0] = true;
            callback.onResult(null, "条件读取超时，请检查网络和状态来源后重试");
        }
    }

    /**
     * In "control" display mode, a press whose token is no longer actionSequence has been
     * superseded by a newer press and is dropped. The floating bar is only tried for non-rotation
     * keys on auto-relay devices, before release, with a usable binding selected for this car and
     * the screen on.
     */
    private void applyButtonPress(ActionContext controller, long actionToken,
                                  int keyCode, boolean afterRelease,
                                  FunctionCatalog.Binding mapping, String retryKey,
                                  String featureKey) {
        if (!controller.isValid()) return;
        if ("control".equals(settings.getOperationDisplayMode())
                && actionToken != actionSequence) return;

        boolean shown = false;
        boolean rotation = ModelCodeChecker.isRotationKey(keyCode);
        boolean requestedBarUi = !rotation
                && controller.strict && !afterRelease
                && settings.isOperationToastEnabled()
                && "control".equals(settings.getOperationDisplayMode())
                && CloudCatalog.isUsable(this, mapping) && FunctionFilter.isSelectedForCar(mapping)
                && isScreenOn();
        if (requestedBarUi) {
            if (activeController == null) {
                activeController = new FloatingSelector(this, functionCatalog, null, true);
                activeController.attachController(commandExecutor);
                FloatingSelector createdUi = activeController;
                // The dismiss callback captures this instance, so it still refers to it if
                // activeController is replaced later.
                activeController.setOnDismiss(() -> postFeatureClosed(createdUi));
            }
            try {
                activeController.showFunction(mapping, controller.address, 0);
                // The bar counts as shown only if it is showing this exact binding object
                // (reference equality) for this device's address.
                shown = activeController.isShowing()
                        && activeController.getCurrentBinding() == mapping
                        && controller.address.equals(activeController.getCurrentKey());
            } catch (RuntimeException error) {
                logAndBroadcast("按键调节条未显示："
                        + error.getClass().getSimpleName());
            }
            if (shown) {
                // Pending messages, the toast and feedback overlays are cleared so they don't
                // stack on top of the bar.
                mainHandler.removeCallbacks(clearMessageTask);
                lastFeatureKey = null;
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                ReminderOverlay.dismissFeedback();
                FloatingSelector activeUi = activeController;
                // A retry key hands the press to startPending and returns, so dispatchFunction
                // below is skipped for this press.
                if (retryKey != null) {
                    startPending(mapping, controller, actionToken, activeUi, retryKey);
                    return;
                }
                commandExecutor.runOnEvcc(() ->
                        postApplyResult(controller, actionToken, activeUi));
            } else {
                endActiveSession();
            }
        } else if (activeController != null && actionToken == actionSequence) {
            endActiveSession();
        }
        // The last argument is true only when the bar was not shown.
        dispatchFunction(mapping, controller.address,
                controller.displayName, featureKey, false, true, true, !shown);
    }

    /**
     * stateName joins the key, current car session key, rule set id, template and listcode. Each
     * combination keeps its own MenuNavigator across calls. Full menu takes every available binding.
     * Image menu takes only known FunctionCenter actions or LINGSHI_MARK, then adds extra items
     * for installed helper apps.
     */
    private void buildMenuState(String key, SchemeSet.PlanSetConfig ruleSet, SchemeSet.Plan template, String listcode, boolean open) {
        String stateName = key + "|" + CarModels.getCurrent().id + "|" + ruleSet.id + "|" + template.template + "|" + listcode;
        List<FunctionCatalog.Binding> actions = new ArrayList<>();
        if ("@knob-template:full-menu".equals(listcode) || "@knob-template:image-menu".equals(listcode)) {
            for (FunctionCatalog.Binding row : functionCatalog.allBindings()) {
                if (!ButtonActionCatalog.isAvailable(row)) continue;
                if (!"@knob-template:full-menu".equals(listcode)
                        && !FunctionCenter.isKnownAction(row.action)
                        && !"LINGSHI_MARK".equals(row.action)) continue;
                actions.add(row);
            }
            if ("@knob-template:image-menu".equals(listcode)) {
                Set<String> present = new HashSet<>();
                for (FunctionCatalog.Binding item : actions) present.add(item.action);
                boolean surEnabled = false;
                try {
                    // getApplicationInfo throws when the package is absent; that case is treated
                    // as not enabled.
                    surEnabled = getPackageManager().getApplicationInfo("com.sunslin.surcamx", 0).enabled;
                } catch (Exception ignored) {
                }
                boolean evcamEnabled = false;
                try {
                    evcamEnabled = getPackageManager().getApplicationInfo("com.yuan.evcam", 0).enabled;
                } catch (Exception ignored) {
                }
                if (surEnabled) {
                    for (FunctionCenter.Command command : FunctionCenter.Command.values()) {
                        // START and STOP are never added, and an action already present is not
                        // added twice.
                        if (command == FunctionCenter.Command.START
                                || command == FunctionCenter.Command.STOP
                                || present.contains(command.actionName)) continue;
                        actions.add(FunctionCenter.createControlItem(
                                "@template-image:" + command.actionName, command));
                    }
                }
                if (evcamEnabled && !present.contains("LINGSHI_MARK")) {
                    actions.add(EvcamMarker.buildMarkRule("@template-image:mark"));
                }
            }
        } else {
            // Other templates follow template.order; slots whose binding is unavailable are
            // skipped, not left as gaps.
            for (String slot : template.order) {
                FunctionCatalog.Binding row = functionCatalog.bindingForDevice(template.slotAction(slot));
                if (ButtonActionCatalog.isAvailable(row)) actions.add(row);
            }
        }
        // One group named after the template. LinkedHashMap keeps insertion order for the menu.
        LinkedHashMap<String, List<FunctionCatalog.Binding>> grouped = new LinkedHashMap<>();
        grouped.put(template.templateOf().title, actions);
        MenuNavigator state = activeStates.get(stateName);
        if (state == null) {
            state = new MenuNavigator();
            activeStates.put(stateName, state);
        }
        state.wrapAround = settings.isListWrapEnabled(key);
        state.applyMenuData(grouped,
                settings.getCombinedRevision(key), CarModels.getCurrent().id, false);

        currentMenuKey = key;
        pendingDetail = stateName;
        lastDeviceId = ruleSet.id + "/" + ruleSet.selected;
        menuOpen = open;

    }

    private Notification buildNotification(String text) {


        // Channels exist only on API 26+. Creating the same channel id again does not replace an
        // existing one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel =
                    new NotificationChannel("startx", "吉+", NotificationManager.IMPORTANCE_LOW);

            NotificationManager mgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (mgr != null) {
                mgr.createNotificationChannel(channel);
            }
        }

        PendingIntent pi = PendingIntent.getActivity(
                this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Request code 2026 keeps this service PendingIntent distinct from the content intent
        // using request code 0.
        Intent panicIntent = new Intent(this, KnobService.class)
                .setAction("com.lanvevio.jiplus.STOP_AUDIO");

        PendingIntent panicPi = PendingIntent.getService(
                this, 2026, panicIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, "startx");

        } else {
            builder = new Notification.Builder(this);
        }

        builder.addAction(
                android.R.drawable.ic_media_pause,
                "立即停止所有音频",
                panicPi);

        return builder
                .setContentTitle("吉+")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    /**
     * Returns early without deleting while bleCallbacks is null, so the crash file survives until
     * it can be logged. The length check runs before each append, so the text can go past 4500 by
     * one line. The file is deleted only after a successful log.
     */
    private void showLastCrashLog() {
        File old = new File(getFilesDir(), "last_crash.txt");
        if (!old.exists() || bleCallbacks == null) return;
        StringBuilder sb = new StringBuilder("上次吉+ 崩溃：\n");
        try {
            BufferedReader r = new BufferedReader(new FileReader(old));
            String ln;
            // stops once roughly 4500 characters have been collected
            while ((ln = r.readLine()) != null && sb.length() < 4500) {
                sb.append(ln).append('\n');
            }
            r.close();
            bleCallbacks.log(sb.toString());
            old.delete();
        } catch (Throwable ignored) {
        }
    }

    private void sendActions(List<DeviceRepository.ActionDelay> actions, int keyCode, int durationMs, boolean immediate, ActionContext callback) {
        if (actions == null) return;
        createSession(keyCode, durationMs, immediate, callback).runSequence(actions);
    }

    private boolean isFilterIgnored(AutomationStore.PropertyRef filter) {
        return carBridge.isPropertyReadable(filter)
                ? false : true;
    }

    /**
     * The label is dropped if the service is destroyed, a newer poll has started, the session
     * generation changed or the car session key changed since the task was queued.
     */
    private void updateIfSessionMatches(long taskSequence, long expectedGeneration,
                                        String triggerTag, String label) {
        if (destroyed || taskSequence != lastPollTime
                || expectedGeneration != sessionId
                || !triggerTag.equals(CarModels.getCurrent().id)) return;
        if (!settings.isVoiceAnnounce() || session == null) return;
        session.updateLabel(label);
    }

    /**
     * Keyed by the normalized address, so differently formatted addresses share one state. Wrap
     * and contents are refreshed on every call, not only on creation.
     */
    private MenuNavigator getOrCreateRelayState(String mac, ActionConfig button) {
        String key = DeviceRepository.normalizeKey(mac);
        MenuNavigator state = activeStates.get(key);
        if (state == null) {
            state = new MenuNavigator();
            activeStates.put(key, state);
        }
        state.wrapAround = settings.isListWrapEnabled(key);
        state.refreshFor(settings, functionCatalog, key,
                button.isMenuCategorized());
        return state;
    }

    private void logSnapshot() {
        // When no runtime info is available, bonded cache info is reported instead and cached=true
        // marks that.
        BoardVersion current = getRuntimeInfo();
        BoardVersion cached = current;
        boolean cachedOnly = false;
        if (cached == null && bondCache != null) {
            cached = bondCache.getDeviceInfo();
            cachedOnly = cached != null;
        }
        controlQueue.recordEvent("snapshot state=" + getVehicleStatusText()
                + " connected=" + isRuntimeRunning()
                + " relayEnabled=" + isKeepAliveActive()
                + " listening=" + settings.isEnabled()
                + " screenOn=" + isScreenOn()
                + " bound=" + (bondCache != null
                && !bondCache.getBoard().isEmpty())
                + " board=" + (cached == null
                ? "unknown" : cached.getBoardName())
                + " firmware=" + (cached == null
                ? "unknown" : cached.getVersion())
                + " cached=" + cachedOnly);
        try {
            BluetoothManager manager = (BluetoothManager)
                    getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null
                    ? null : manager.getAdapter();
            controlQueue.recordEvent("capability adapter=" + (adapter != null)
                    + " enabled=" + (adapter != null && adapter.isEnabled())
                    + " advertiser=" + (adapter != null
                    && adapter.getBluetoothLeAdvertiser() != null)
                    + " multipleAdvertisement=" + (adapter != null
                    && adapter.isMultipleAdvertisementSupported()));
        } catch (Exception error) {
            controlQueue.recordEvent("capability error="
                    + error.getClass().getSimpleName());
        }
        // API 31+ checks the three Bluetooth runtime permissions; older versions only need fine
        // location for BLE.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[]{
                "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN"}
                : new String[]{
                "android.permission.ACCESS_FINE_LOCATION"};
        for (String permission : permissions) {
            controlQueue.recordEvent("permission=" + permission + " granted="
                    + (checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED));
        }
    }

    /**
     * True only when the service is licensed and EVCC is ready, cruise restore rules exist and at
     * least one bound device is connected.
     */
    private boolean hasPendingRelayItems() {
        if (destroyed || commandExecutor == null || carBridge == null
                || !LicenseManager.isLicensed(this) || !isCommandExecutorReady()
                || wakeController.isActive()) {
            return false;
        }
        AccountStore network = commandExecutor.getLightController();
        if (network.getCruiseRestoreRules().isEmpty()) return false;
        for (String mac : network.getBoundDevices()) {
            if (network.isConnected(mac)) return true;
        }
        return false;
    }

    /**
     * Android ORs scan filters. Each one is built in its own try, so one rejected entry doesn't
     * drop the rest.
     */
    private List<ScanFilter> buildScanFilters() {
        List<ScanFilter> f = new ArrayList<>();

        String[] extraNames = new String[]{
                "ZEEKR_knob", "ZEEKknob", "LYNK_knob", "LYNKknob", "LKbutton",
                "ZEEKbutton", "ZEEKR_button"
                , "Mi Button", "xiaomi.remote.o635yz", "lumi.remote.mcn001",
                "giot.remote.v58kwm", "090615.remote.btsw1", "de1.remote.wjwx8"
        };
        for (int i = 0; i < extraNames.length; i++) {
            try {
                f.add(new ScanFilter.Builder().setDeviceName(extraNames[i]).build());
            } catch (Throwable ignored) {
            }
        }

        try {
            // An empty data array matches any advertisement carrying service data for this UUID.
            f.add(new ScanFilter.Builder()
                    .setServiceData(
                            ParcelUuid.fromString("0000fe95-0000-1000-8000-00805f9b34fb"),
                            new byte[]{})
                    .build());
        } catch (Throwable ignored) {
        }

        if (connectCallback != null) addScanFilter(f, connectCallback.mac);
        if (settings != null) {
            addScanFilter(f, settings.getCurrentMac());
            try {
                List<DeviceRepository.DeviceInfo> devices = settings.loadProfiles();
                if (devices != null) {
                    for (int i = 0; i < devices.size(); i++) {
                        DeviceRepository.DeviceInfo device = devices.get(i);
                        if (device != null) addScanFilter(f, device.mac);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // An empty filter list would let the scan report every device, so one name filter is
        // always kept.
        if (f.isEmpty()) {
            try {
                f.add(new ScanFilter.Builder().setDeviceName("ZEEKR_knob").build());
            } catch (Throwable ignored) {
            }
        }
        return f;
    }

    /**
     * When not in direct mode, or the service is disabled or destroyed, results go on only while
     * controlQueue is active. Non-direct results are forwarded as relay packets instead of handled
     * directly.
     */
    private void onScanResult2(ScanResult result) {
        boolean directMode = RelayProtocol.nand(isKeepAliveActive(), scanner != null && scanner.isActive());
        if (!directMode
                || settings == null || !settings.isEnabled() || destroyed) {
            if (!controlQueue.isActive()) return;
        }
        if (result == null || result.getDevice() == null) return;
        BluetoothDevice d = result.getDevice();
        // A null address becomes "" and addresses are upper-cased for comparison.
        String mac = d.getAddress() == null ? "" : d.getAddress().toUpperCase();
        String name = result.getScanRecord() != null
                ? result.getScanRecord().getDeviceName() : null;
        // The advertised name is preferred; the device's cached name is only a fallback.
        if (name == null) name = d.getName();
        byte[] record = result.getScanRecord() == null
                ? null : result.getScanRecord().getBytes();
        if (!directMode) {
            sendStickerPacket("direct", mac, name, record, result.getRssi(), null,
                    "relay_transport_active");
            return;
        }
        dispatchDirect(mac, name, record, result.getRssi(), d);
    }

    /**
     * Runs at most once, sharing done[0] with the timeout, and cancels the pending timeout.
     * Generation, car, licence and filter readability are checked again because any can change
     * while values are read. A value count that differs from the snapshot means no action runs.
     * The time is passed as HH:mm, e.g. "07:05".
     */
    private void finishReadWithState(boolean[] done, Runnable timeoutTask,
                                     long taskSequence, AutomationStore.Rule rule,
                                     List<AutomationStore.PropertyRef> ruleSnapshot, RuleCheckCallback callback,
                                     List values, String error) {
        if (done[0]) return;
        done[0] = true;
        mainHandler.removeCallbacks(timeoutTask);
        if (destroyed || carBridge == null
                || taskSequence != carBridge.getTriggerGeneration()
                || !rule.vehicle.equals(CarModels.getCurrent().id)
                || !LicenseManager.isLicensed(this)
                || ruleSnapshot.stream().anyMatch(this::isFilterIgnored)) {
            callback.onResult(null,
                    "连接、车型或配置已改变，请重新检查");
            return;
        }
        if (error != null || values == null || values.size() != ruleSnapshot.size()) {
            callback.onResult(null,
                    "未读到完整条件状态，请重试；本次未执行任何动作");
            return;
        }
        callback.onResult(ConditionRun.evaluateWithValues(rule,
                new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date()),
                values, carBridge::evaluateConditionRecord), "");
    }

    private void scheduleMessage(String mac, boolean auxiliary, String text,
                                 boolean successTone) {
        // Messages for a device that is not the current session are ignored.
        if (destroyed || !mac.equals(
                CarModels.getCurrent().id)) return;
        mainHandler.removeCallbacks(clearMessageTask);
        // Auxiliary text is held in lastFeatureKey and handled by clearMessageTask after 450 ms.
        // Each new message cancels the one still pending.
        if (auxiliary) {
            lastFeatureKey = text;
            autoRunEnabled = successTone;
            mainHandler.postDelayed(clearMessageTask, 450);
        } else {
            lastFeatureKey = null;
            showToast(text, successTone);
        }
    }

    /**
     * A pending action stays current only while it is still the flow controller, its session is
     * valid, no newer press started, and the same bar still shows the same binding.
     */
    private boolean isPendingCurrent(PendingAction pending) {
        return !destroyed && flowController == pending
                && pending.session.isValid()
                && pending.startedAt == actionSequence
                && activeController == pending.controller
                && pending.controller.isShowing()
                && pending.controller.getCurrentBinding() == pending.button;
    }

    private void refreshRelay(boolean last) {
        runScanCycle(last, false);
    }

    private String formatLongKey(String button) {
        // "long" is appended after the generated key, so long-press keys differ from the plain
        // key.
        return ActionUtil.makeKey(button, CarModels.getCurrent().id,
                ActionUtil.buttonGroup("long")) + "long";
    }

    private void showLockedMessage(String mac) {
        showToast("已锁定：" + mac, true);
    }

    /**
     * The vehicle theme stays empty unless the drive model overlay is on, and the card theme stays
     * empty unless 3D cards are on. A configured product id overrides both derived ids. Runtime
     * errors are logged, not thrown.
     */
    private void showThemeExpiry(String publishedVersion) {
        if (destroyed) return;
        try {
            EntitlementManager install = EntitlementManager.getInstance(this);
            String card = settings.getOverlayThemeProduct(publishedVersion);
            String vehicle = !settings.isOverlayDriveModel(publishedVersion) ? ""
                    : card.isEmpty() ? EntitlementManager.themeIdForCar(
                    settings.getDriveSkin(publishedVersion)) : card;
            if (!settings.isMenuOverlayCards3d(publishedVersion)) {
                card = "";
            } else if (card.isEmpty()) {
                card = EntitlementManager.themeIdForCard(
                        settings.getDriveSkin(publishedVersion));
            }
            String message = install.buildExpiryNotice(vehicle, card);
            if (message.isEmpty()) return;
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            logAndBroadcast("主题试用到期提示：" + message);
        } catch (RuntimeException error) {
            logAndBroadcast("主题到期提示暂未显示："
                    + error.getClass().getSimpleName());
        }
    }

    private String resolveButtonLabel(String mac, int keyCode, int gestureKind) {
        // Key code 51 is labelled the same as 52.
        int code = keyCode == 51 ? 52 : keyCode;
        if (gestureKind > 0) return DeviceNameFormatter.eventName(gestureKind, code);
        List<String> configured = ButtonActions.resolveActions(settings, mac,
                settings.resolveBrand(mac));
        // When "sticker" is the only configured action, only code 49 gets a label; all others get
        // "".
        if (configured.size() == 1 && configured.contains("sticker")) {
            return code == 49 ? "sticker" : "";
        }
        String label = settings.getKeyGesture(code, false);
        return label != null ? label : "";
    }
    private int primaryCount;
    private int secondaryCount;
    private DumpWriter dumpWriter;
    private volatile boolean stopRequested;
    private CapabilityStore connector;
    private CabinWatcher helper;
    private long lastActionTime2;
    private int errorCount;
    private final Map<String, String> valueCache = new LinkedHashMap<>();
    private long lastRefreshAt;
    private volatile String latestStatus;
    private String lastLabel;

    private void runScanCycle(boolean onResume, boolean screenOff) {
        // In keep-alive mode a forced restart happens on resume, or once the current scan is at
        // least IDLE_TIMEOUT_MS old. It is limited to one every 20 seconds through
        // lastActionTime2. startScan runs either way, so scanning resumes after the stop.
        if (isKeepAliveActive()) { startScanner(); if (scanActive && (onResume || (lastProfileSwitchAt > 0 && System.currentTimeMillis() - lastProfileSwitchAt >= IDLE_TIMEOUT_MS)) && System.currentTimeMillis() - lastActionTime2 >= 20000L) { lastActionTime2 = System.currentTimeMillis(); stopScanning(); } startScan(); return; }
        if (settings == null || !settings.isEnabled()) return;
        if (destroyed || paused) return;
        if (!isScreenOn()) return;
        if (recovery.isRecovering()) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) { updateStatus("无蓝牙"); return; }
        if (!adapter.isEnabled()) { updateStatus("蓝牙未打开"); return; }
        // While autoLock is set, the GATT handshake is in progress. Rescanning is skipped entirely
        // so the handshake is not torn down.
        if (autoLock) {
            if (onResume) logAndBroadcast("GATT 握手中，跳过强制重扫");
            return;
        }

        long now = System.currentTimeMillis();
        // A scan running for at least IDLE_TIMEOUT_MS is treated as a resume, so it is renewed
        // through the forced-rescan path below.
        boolean scanningContinuously = scanActive && lastProfileSwitchAt > 0 && (now - lastProfileSwitchAt) >= IDLE_TIMEOUT_MS;
        if (scanningContinuously) {
            logAndBroadcast("扫描续期 age=" + (now - lastProfileSwitchAt) / 1000 + "s");
            onResume = true;
        }

        // 灭屏超过 5 秒后亮屏：按强制重扫处理，并推迟下一次延后检查
        boolean skipReset = onResume;
        boolean didWakeFromOffScreen = false;
        if (screenOff && settings != null && settings.hasCurrentDevice()) {
            // The off-screen gap is measured from lastAckTime, falling back to the persisted
            // screen-off time. If neither is set, the gap is 0 and no revival happens.
            long lastAck = lastAckTime > 0 ? lastAckTime : settings.getLastScreenOffAt();
            long offGap = lastAck > 0 ? (now - lastAck) : 0;
            if (offGap >= 5000 && isScreenOn()) {
                logAndBroadcast("灭屏后复活扫描 offAgo=" + offGap / 1000 + "s scanning=" + scanActive);
                // Math.max only ever pushes lastDeviceSeenAt later, to at least 60 seconds from
                // now. It never pulls an earlier-set later value back.
                lastDeviceSeenAt = Math.max(lastDeviceSeenAt, now + 60000L);
                didWakeFromOffScreen = true;
                skipReset = true;
            }
        }

        // A forced rescan within 20 seconds of the previous one is downgraded to making sure a
        // scan is running. Repeated resume or wake events therefore cannot reset GATT over and
        // over.
        if (skipReset && now - lastActionTime2 < 20000) {
            if (!scanActive) startScan();
            return;
        }

        // Forced rescan. The screen-off markers are cleared first so the same screen-off period
        // cannot trigger a second revival. reconnectTask is removed before it is re-posted, so
        // only one reconnect is pending, and it runs 400 ms after the stop.
        if (skipReset) {
            if (didWakeFromOffScreen) {
                lastAckTime = 0;
                try { settings.setLastScreenOffAt(0); } catch (Throwable ignored) {}
            }
            lastActionTime2 = now;
            try { gattClient.reset(); } catch (Throwable ignored) {}
            autoLock = false;
            collectionDone = false;
            stopScanning();
            mainHandler.removeCallbacks(reconnectTask);
            mainHandler.postDelayed(reconnectTask, 400);
            updateStatus("扫描中");
            return;
        }
        if (!scanActive) startScan();
        // If startScan could not start a scan, the status shows deferReason instead of "scanning".
        updateStatus(scanActive ? "扫描中" : deferReason);
    }

    private void applyPendingState() { releaseSession(connectCallback); }

    /**
     * A request captured with this revision, mac and car counts as ready only while all of these
     * still match the live state and GATT is ready on the same address.
     */
    private boolean isDeviceReady(long profileRevision, String mac, long combinedRevision, String carId) {
        if (destroyed || !LicenseManager.isLicensed(this) || !isScreenOn()) return false;
        if (!settings.isEnabled()) return false;
        if (settings.getEnabledRevision() != profileRevision) return false;
        if (!settings.matchesDeviceRevision(mac, combinedRevision)) return false;
        if (!carId.equals(CarModels.getCurrent().id)) return false;
        if (wakeController.isActive()) return false;
        if (gattClient == null || !gattClient.isReady() || !mac.equals(gattClient.getAddress())) return false;
        return true;
    }

    static boolean isSessionMatching(DeviceRepository settings,
                                            String mac, long expectedCombinedRevision,
                                            boolean wakeActive, boolean handshakeBlocked) {
        // The mac is normalised once, and every later check uses that form.
        String target = DeviceRepository.normalizeKey(mac);
        if (!settings.isEnabled()) return false;
        if (!settings.matchesDeviceRevision(target, expectedCombinedRevision)) return false;
        if (!target.equals(settings.getCurrentMac())) return false;
        if (!settings.isKnobNavigable(target)) return false;
        if (!settings.isGattEnhanced(target)) return false;
        if (wakeActive) return false;
        if (handshakeBlocked) return false;
        return true;
    }

    private void onCollectionFinished() { scheduleTimeout("两分钟采集完成"); }

    private void setStatusSticky(String msg) { showToast(msg, true); }

    private String formatSceneMessage(AutomationStore.Rule rule, String message) {
        return "场景「" + rule.name + "」：" + message;
    }

    private void endActiveSession() {
        // actionSequence is bumped before anything else, so callbacks tied to the old sequence can
        // tell they are stale.
        actionSequence++;
        cancelPendingCallbacks();
        FloatingSelector oldController = activeController;
        // The field is cleared and the callback detached before dismiss, so dismissal cannot
        // re-enter this session.
        activeController = null;
        if (oldController != null) {
            oldController.setCallback(null);
            oldController.dismiss();
            oldController.destroy();
        }
    }

    private void startScanner() {
        if (!isKeepAliveActive()) return;
        if (settings == null || !settings.isEnabled() || destroyed || paused) return;
        if (recovery.isRecovering()) return;
        if (!isScreenOn()) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return;
        // The relay and its callback are created once. Every later call only refreshes it.
        if (scanner == null) scanner = new ConnectionWatcher(this, mainHandler, settings, new ConnectionWatcher.RelayCallback() {
            @Override
            public void onStaleInputSkipped() {
                removeStaleSessions();
                logAndBroadcast("中转跳过过期输入，已释放临时按住状态");
            }

            @Override
            public void onEvent(String event) { controlQueue.recordEvent(event); }

            @Override
            public void onStateChanged(String status) {
                updateStatus(status);
                logAndBroadcast(status);
                // On a state change in keep-alive mode, an active relay stops scanning. Otherwise
                // a reconnect is queued.
                if (isKeepAliveActive() && settings.isEnabled() && !destroyed && !paused && !recovery.isRecovering()) {
                    if (scanner != null && scanner.isActive()) stopScanning();
                    else mainHandler.post(reconnectTask);
                }
            }

            @Override
            public void onDeviceForgotten(String mac) {
                // The transport is closed only when the forgotten device is the active card. Its
                // name is spoken only if a label was stored.
                if (mac.equals(activeCardKey)) closeTransport();
                removeStaleSessions();
                if (mac.equals(bondRegistry.getPendingId())) restoreGesture("设备操作已改变");
                String removedName = deviceLabels.remove(mac);
                if (removedName != null && commandExecutor != null) commandExecutor.speakWithText(removedName);
            }

            @Override
            public void onPacket(RelayProtocol.PacketFrame packet) { handleRelayEvent(packet); }

            @Override
            public void reset() { resetSessions(); }
        });
        scanner.refresh();
    }

    private void disableLight() { restoreNativeLighting(settings.getCurrentMac()); }

    private void recheckSession(DeviceSession deviceContext, int session, MessageCallback callback, AutomationStore.Rule rule) {
        if (destroyed || !deviceContext.isCurrentSession(session)) { callback.onMessage("米家登录或运行状态已改变，请重试"); return; }
        validateAutomation(rule, false, callback);
    }

    private void broadcastGattState() {
        boolean connected = isLinked();
        // lastGattConnected starts null, so the first call always broadcasts. After that, only
        // changes are broadcast, and only to this app's package.
        if (lastGattConnected != null && lastGattConnected == connected) return;
        lastGattConnected = connected;
        Intent intent = new Intent("com.lanvevio.jiplus.GATT_STATE");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private PendingRequest createPendingEntry(FunctionCatalog.Binding action, String mac,
                                               String detail) {
        // The car key and combined revision are snapshotted here, so later checks can reject the
        // request if either changes. Arming is posted, so it runs after this method returns.
        PendingRequest pending = new PendingRequest(action, mac, CarModels.getCurrent().id,
                settings.getCombinedRevision(mac), detail);
        mainHandler.post(() -> armPendingPress(pending, action));
        return pending;
    }

    private static JSONObject descriptorToJson(EvccPropertyDescriptor descriptor) {
        try {
            JSONObject item = new JSONObject()
                    .put("id", descriptor.canonicalId).put("name", descriptor.name == null ? "" : descriptor.name)
                    .put("nativeId", descriptor.nativeId == null ? "" : descriptor.nativeId)
                    .put("hexId", descriptor.hexId == null ? "" : descriptor.hexId)
                    .put("description", descriptor.description == null ? "" : descriptor.description)
                    .put("source", descriptor.source == null ? "" : descriptor.source).put("areaId", descriptor.areaId)
                    .put("areaName", descriptor.areaName == null ? "" : descriptor.areaName)
                    .put("dataType", descriptor.dataType == null ? "" : descriptor.dataType)
                    .put("access", descriptor.access == null ? "" : descriptor.access);
            JSONArray enums = new JSONArray();
            // At most 40 enum options are written. Null text fields become "". Any exception
            // yields null, which callers must handle.
            if (descriptor.enumOptions != null)
                for (int i = 0, size = Math.min(descriptor.enumOptions.size(), 40); i < size; i++)
                    enums.put(descriptor.enumOptions.get(i));
            return item.put("enumOptions", enums);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void cancelPendingCallbacks() {
        // The field is cleared before callbacks are removed, so a re-entrant call sees nothing
        // pending. cancelPendingEntry follows the same order.
        PendingAction pending = flowController;
        flowController = null;
        if (pending == null) return;
        if (pending.onSuccess != null) mainHandler.removeCallbacks(pending.onSuccess);
        if (pending.cancelTask != null) mainHandler.removeCallbacks(pending.cancelTask);
    }

    private void handleMenuRequest(String trigger) {
        ActionConfig operation = settings.getDeviceOperation(trigger);
        // The menu mode is applied only to a valid operation with no content yet whose resolved
        // actions are multi-press.
        if (!operation.valid || operation.hasContent()) return;
        if (!ButtonActions.isMultiPress(ButtonActions.resolveActions(settings, trigger, bindKeyStore.getPreset(trigger))))
            return;
        operation.mode = "menu";
        CarHeaderUpdater.prepareMenuLibrary(this, settings, functionCatalog, new CarControl(this));
        settings.saveBinding(trigger, operation);
        settings.saveMenuVisibility(trigger, functionCatalog.allBindings(),
                CarHeaderUpdater.collectEnabledKeys(functionCatalog));
    }

    private void flushPendingStatus() {
        // This is one-shot: the key is cleared before showing, so each pending status appears at
        // most once.
        String pending = lastFeatureKey;
        lastFeatureKey = null;
        if (destroyed || pending == null) return;
        showToast(pending, autoRunEnabled);
    }

    private void deferUntilSession(DeviceSession deviceContext, int session, MessageCallback callback, AutomationStore.Rule rule, String message) {
        // Messages mentioning 米家 that are not about account, login, spec or config are treated as
        // transient. They are retried after 1 second if the session is still current. All other
        // messages go straight to the callback.
        if (destroyed || !deviceContext.isCurrentSession(session) || !deviceContext.hasSession() || !message.contains("米家") || message.contains("账号") || message.contains("登录") || message.contains("规格") || message.contains("配置")) {
            callback.onMessage(message);
            return;
        }
        mainHandler.postDelayed(() -> recheckSession(deviceContext, session, callback, rule), 1000);
    }

    // 先发模式帧，120ms 后再发 RGB 颜色帧
    private boolean sendLedColor(int color) {
        String device = settings.getCurrentMac();
        String model = settings.getDeviceNameOf(device);
        byte[] commandFive = ModelCodeChecker.buildCmdType6IfCapable(model, true);
        // The RGB bytes come from the low 24 bits. 0xFF8800 gives r=255, g=136, b=0, and the alpha
        // byte is ignored.
        byte[] colorFrame = ModelCodeChecker.buildCmdType5IfCapable(model,
                (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
        if (commandFive == null || colorFrame == null) return false;
        // The return value reflects only whether the mode frame was sent. The colour frame goes
        // out later on delayHandler.
        if (!gattClient.send(commandFive)) return false;
        delayHandler.postDelayed(new Runnable() { @Override public void run() { gattClient.send(colorFrame); } }, 120);
        return true;
    }

    private boolean isValidDeviceAddress(String mac) {
        return RelayProtocol.isMac(mac)
                && !"02:45:56:43:43:01".equals(mac) && !SimulatedDevices.isSimulatedId(mac);
    }

    /** 旋钮空闲 20 秒后断开 GATT 加速连接，改为等待广播唤醒。 */
    private void scheduleIdleDisconnect() {
        mainHandler.removeCallbacks(disconnectTask);
        String mac = gattClient.getAddress();
        if (!settings.isGattEnhanced(mac) || !settings.isAutoDisconnect(mac) || !gattClient.isReady()) return;
        // The delay counts from the last activity. Activity 5 s ago gives 15 s, and anything older
        // than 20 s is clamped to 1 ms.
        long delay = 20000L - (System.currentTimeMillis() - lastActivityMillis);
        disconnectTask = new Runnable() {
            @Override public void run() {
                // The mac captured at scheduling is compared again, so a device that has since
                // been swapped in is never disconnected by this task.
                if (!mac.equals(gattClient.getAddress()) || !settings.isGattEnhanced(mac)
                        || !settings.isAutoDisconnect(mac) || !gattClient.isReady()) return;
                // Activity since scheduling re-arms the timer instead of disconnecting.
                if (System.currentTimeMillis() - lastActivityMillis < 20000L) { scheduleIdleDisconnect(); return; }
                gattClient.reset();
                autoLock = false;
                logAndBroadcast("旋钮空闲 20 秒，已断开 GATT 加速连接，等待广播唤醒");
                updateStatus("扫描中(广播)");
            }
        };
        mainHandler.postDelayed(disconnectTask, Math.max(1L, delay));
    }

    /**
     * Nothing is spoken unless voice announce is on, a session exists, and the formatted message
     * is non-empty.
     */
    private void postSelectorUpdate(FunctionCatalog.Binding action, String valueKey, boolean showValue, boolean showUnit, boolean force) { if (!settings.isVoiceAnnounce() || session == null) return; String message = formatResult(action, valueKey, showValue, showUnit); if (!message.isEmpty()) session.speak(message, force); }

    private void cancelAutoLock() { if (pendingRunnable != null) mainHandler.removeCallbacks(pendingRunnable); pendingRunnable = null; autoLockTimer.reset(); }

    private void applyRequestResult(PendingRequest pending, String result, String status) {
        if (!isRequestCurrent(pending)) return;
        session.showResult(pending.action, result, status);
        // The "submitted, gear pending confirmation" placeholder is not stored, so the last
        // confirmed status is kept. A blank result leaves detail unchanged.
        if (status != null && !status.isEmpty() && !"已提交，当前档位待确认".equals(status)) pending.status = status;
        if (result != null && !result.trim().isEmpty()) pending.detail = StatusTextFormatter.formatValue(pending.action, result);
    }

    private static boolean isNameResolved(AutomationStore.ExtraCondition condition) {
        return GeoRules.isGeoProperty(condition.property);
    }

    private void putAppEntry(LinkedHashMap<String, JSONObject> result, String packageName, String activity, String label) {
        // The first entry for a package wins. The label falls back to the package name when empty.
        if (packageName == null || packageName.length() == 0 || result.containsKey(packageName)) return;
        try { result.put(packageName, new JSONObject().put("packageName", packageName).put("activityName", activity == null ? "" : activity).put("label", label == null || label.length() == 0 ? packageName : label)); } catch (Throwable ignored) {}
    }

    private boolean isReadyToConnect() {
        if (!isKeepAliveActive() || scanner == null || scanner.isActive()
                || recovery.isRecovering() || !canAutoRelay(false) || !isBluetoothOn()) return false;
        return true;
    }

    private void scheduleAutoLock(String mac, MenuNavigator menu, FunctionCatalog.Binding action, boolean requiresBondGate) {
        cancelAutoLock();
        if (action == null || !settings.isDwellAutoLock(mac) || !FunctionCatalog.supportsRotation(action)
                || !session.isShowing() || !session.isExpanded() || !mac.equals(session.getDeviceMac())) return;
        // The token binds this dwell to one mac and action id. isSame rejects it if the menu has
        // moved to another item since.
        RangeUtil.Token token = autoLockTimer.begin(mac, action.id, true);
        pendingRunnable = new Runnable() { @Override public void run() {
            pendingRunnable = null;
            boolean allowed = !requiresBondGate || bondRegistry.isPending(mac, CarModels.getCurrent().id, settings.getCombinedRevision(mac));
            FunctionCatalog.Binding current = menu.currentItem();
            // Everything is re-checked when the timer fires, because the session, menu position or
            // settings may have changed during the dwell. tryEnterRotation sits last, so it is
            // only attempted once all other checks pass. Any failure resets autoLockTimer.
            if (!allowed || !settings.isDwellAutoLock(mac) || !session.isShowing() || !session.isExpanded()
                    || !mac.equals(session.getDeviceMac()) || current == null
                    || !autoLockTimer.isSame(token, mac, current.id, true) || !menu.tryEnterRotation()) {
                autoLockTimer.reset();
                return;
            }
            session.lockMenu(menu);
            postSelectorUpdate(current, "已自动锁定，" + current.title, false, true, true);
            logAndBroadcast("停留 " + settings.getDwellAutoLockSeconds(mac) + " 秒，已自动锁定：" + current.title);
        }};
        mainHandler.postDelayed(pendingRunnable, RangeUtil.toDelayMillis(settings.getDwellAutoLockSeconds(mac)));
    }

    private void ensureHelperStarted() {
        if (helper != null) return;
        helper = new CabinWatcher(this, mainHandler, new CabinWatcher.CabinListener() {
            @Override public void onCabinEvent(String event) {
                sendCabinCommand(event);
            }
        });
        helper.start();
    }

    private void cancelPendingEntry() {
        PendingRequest pending = currentRequest;
        currentRequest = null;
        if (pending == null) return;
        if (pending.timeoutTask != null) mainHandler.removeCallbacks(pending.timeoutTask);
        if (pending.completionTask != null) mainHandler.removeCallbacks(pending.completionTask);
    }

    private void runStepChain(String device, List<DeviceRepository.FlowCondition> route, int stepIndex, ActionContext context, CarFeatureController.BoolResultCallback callback) {
        // A stale context ends the chain silently and callback is never invoked. Callers must not
        // wait on it.
        if (context != null && !context.isValid()) return; // 设备切换 → 该停
        if (stepIndex >= route.size()) { callback.onResult(true, ""); return; }
        // Each step either recurses directly or continues from an async callback, so steps run
        // strictly in order and stop at the first failure. Unrecognised conditions pass through.
        DeviceRepository.FlowCondition step = route.get(stepIndex);
        if ("evcc".equals(step.condition)) {
            if (!commandExecutor.isAllPermissionsGranted()) { callback.onResult(false, "EVCC 未连接"); return; }
            runStepChain(device, route, stepIndex + 1, context, callback);
        } else if ("selector_item".equals(step.condition)) {
            // With no context, the selector key comes from the live session. An empty expected
            // subject never matches, and a match may be on either id or label.
            String targetKey = context == null ? session.getSelectorKey() : context.address;
            FunctionCatalog.Binding currentAction = functionCatalog.findBinding(targetKey);
            String expected = step.subject == null ? "" : step.subject.trim();
            boolean seq = currentAction != null && expected.length() > 0
                    && (expected.equals(currentAction.id) || expected.equals(currentAction.title));
            String detail = "选择器当前=" + (currentAction != null ? currentAction.title : "")
                    + "(" + targetKey + ") 期望=" + step.subject;
            if (!seq) { callback.onResult(false, detail); return; }
            runStepChain(device, route, stepIndex + 1, context, callback);
        } else if ("property".equals(step.condition)) {
            commandExecutor.checkProperty(step.minLevel, step.maxLevel, step.comparator, step.value,
                    new CarFeatureController.BoolResultCallback() {
                        @Override public void onResult(boolean pass, String detail) {
                            if (!pass) { callback.onResult(false, detail); return; }
                            runStepChain(device, route, stepIndex + 1, context, callback);
                        }
                    });
        } else if ("variable".equals(step.condition)) {
            commandExecutor.readVariable(step.category, new CarFeatureController.ResponseCallback() {
                @Override public void accept(String value, String error) {
                    if (error != null) { callback.onResult(false, error); return; }
                    if (!KnobService.compareValues(value, step.comparator, step.value)) { callback.onResult(false, "变量条件不满足：" + step.category); return; }
                    runStepChain(device, route, stepIndex + 1, context, callback);
                }
            });
        } else {
            runStepChain(device, route, stepIndex + 1, context, callback);
        }
    }

    private boolean isCombinedMatch(String mac, String carId,
                                    long profileRevision, String detail, String expectedDetail, long expectedProfileRevision) {
        // An empty expectedDetail skips the second revision check.
        return canSkipRequest(mac, carId, profileRevision, detail) && (expectedDetail.isEmpty()
                || settings.matchesDeviceRevision(expectedDetail, expectedProfileRevision));
    }

    private boolean isNotBlocked(AutomationStore.ExtraCondition condition) {
        return !carBridge.isPropertyReadable(condition.property);
    }

    private void rescheduleIdleTimer() {
        mainHandler.removeCallbacks(idleRunnable);
        if (!scanActive || lastProfileSwitchAt <= 0) return;
        // The timer fires when the scan reaches IDLE_TIMEOUT_MS of age. A scan started 1070 s
        // earlier leaves 10 s. Overdue scans wait at least 1 second rather than firing at once.
        long left = lastProfileSwitchAt + IDLE_TIMEOUT_MS - System.currentTimeMillis();
        if (left < 1000) left = 1000;
        mainHandler.postDelayed(idleRunnable, left);
    }
    private boolean holdCancelled;
    private Runnable holdCheckTask;
    String pendingHint;
    private boolean hintScheduled;
    FunctionCatalog catalog;
    private long pairingDeadline;
    private long lastScreenOffAt;
    private boolean scanPending;
    private final Set<String> handledKeys = new HashSet<>();
    private final Runnable diagnosticsTask = () -> onCollectionFinished();
    private String delayedMac;
    private final RangeUtil holdTimer = new RangeUtil();
    Runnable hintTask;

    /**
     * Returns true when the long press is consumed as an outside-talk hold. It only does so over a
     * ready GATT link to this same knob while EVCC is ready.
     */
    private boolean handleOutsideTalkHold(String mac, String source) {
        if (!isCommandExecutorReady()) {
            return false;
        }
        if ("gatt".equals(source)) {
            BleController gattClient = this.gattClient;
            if (gattClient != null && gattClient.isReady() && mac.equals(this.gattClient.getAddress()) && settings.isKnobNavigable(mac)) {
                // 已被其他设备的 direct 长按绑定到本按键时不处理
                for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
                    if (!settings.isDeviceEnabled(device.mac)) {
                        continue;
                    }
                    ActionConfig config = settings.getDeviceOperation(device.mac);
                    if (config.valid && "direct".equals(config.mode)) {
                        for (String actionKey : config.directSetKeys(CarModels.getCurrent().id)) {
                            ActionUtil.GestureScene binding = config.directSet(CarModels.getCurrent().id, actionKey);
                            if (binding != null && mac.equals(binding.stopMac) && "long".equals(binding.stopGesture)) {
                                return false;
                            }
                        }
                    }
                }
                ActionConfig config = settings.getDeviceOperation(mac);
                if (config.valid && ("direct".equals(config.mode) || "menu".equals(config.mode))) {
                    FunctionCatalog.Binding entry = functionCatalog.bindingForDevice(longPressTarget(mac, config));
                    if (entry != null && "outside_talk_hold".equals(entry.action)) {
                        // A hold already tracked for this mac is not started again. The press
                        // still counts as handled.
                        if (!deviceLabels.containsKey(mac)) {
                            String label = formatLongKey(mac);
                            deviceLabels.put(mac, label);
                            commandExecutor.notifyTalkStart(entry, label);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Steps through scheme.plans by index. Once index passes the end, it falls back to the
     * ordinary long-press menu command.
     */
    private void applySchemeStep(SchemeSet.PlanSetConfig scheme, String displayKey, String mac, String key, int index) {
        if (index >= scheme.plans.size()) {
            handleMenuCommand(displayKey, mac, 49, 0, "long");
            return;
        }
        SchemeSet.Plan item = scheme.plans.get(index);
        // Choosing the template that is already selected only restores the menu and saves nothing.
        if (item.template.equals(scheme.selected)) {
            restoreMenuSelection(displayKey);
            return;
        }
        boolean saved = settings.selectKnobOption(displayKey, key, scheme.id, item.template);
        // If the save fails, return before any state is cleared, so the old scheme keeps its rule
        // states and pending work.
        if (!saved) {
            logAndBroadcast("方案切换未保存，继续使用原方案");
            return;
        }
        // After a successful switch, old runtime state for this device is dropped in order: rule
        // states, stored values per button group, pending commands, then active action states.
        RuleEngine carBridge = this.carBridge;
        if (carBridge != null) carBridge.clearStatesFor(displayKey);
        for (String buttonGroup : ActionUtil.groupByButton(ButtonActions.resolveActions(settings, displayKey, settings.resolveBrand(displayKey))).keySet()) {
            hitCounter.increment(ActionUtil.makeKey(displayKey, key, buttonGroup), "");
        }
        // The trailing "|" limits the match to keys of this device, not other keys that merely
        // begin with the same text.
        commandExecutor.speakWithText(displayKey + "|");
        for (Map.Entry<String, MenuNavigator> entry : activeStates.entrySet()) {
            if (entry.getKey().startsWith(displayKey + "|")) entry.getValue().exitRotation();
        }
        currentMenuKey = ""; pendingDetail = ""; menuOpen = false;
        recordMessage(displayKey, "long", "已切换到：" + item.templateOf().title);
    }

    /**
     * True for the changed_within operator or for any positive holdMs.
     */
    private static boolean isChangeWithinWindow(AutomationStore.ExtraCondition c) {
        return "changed_within".equals(c.operator) || c.holdMs > 0L;
    }

    /**
     * Any auto-lock is cancelled first. A new check is only queued when hold-delay is on and an
     * unlocked session is active for this mac.
     */
    private void scheduleDelayedCheck(String mac, FunctionCatalog.Binding entry) {
        cancelAutoLock();
        if (entry != null && settings.isDwellAutoLock(mac) && session.isActive() && !session.isLocked() && mac.equals(session.getMac())) {
            RangeUtil.Token snapshot = holdTimer.begin(mac, entry.id, false);
            Runnable task = holdCheckTask = new Runnable() {
                @Override
                public void run() {
                    KnobService.this.holdCheckTask = null;
                    FunctionCatalog.Binding current = KnobService.this.session.getCurrentEntry();
                    // The session can change during the delay, so every condition is checked
                    // again. The snapshot also has to match the entry selected now. If anything
                    // changed, the timer is reset and nothing is applied.
                    if (KnobService.this.settings.isDwellAutoLock(mac) && !KnobService.this.holdCancelled && KnobService.this.session.isActive()
                            && !KnobService.this.session.isLocked() && mac.equals(KnobService.this.session.getMac()) && current != null
                            && KnobService.this.holdTimer.isSame(snapshot, mac, current.id, false)) {
                        KnobService.this.session.applySelection(current);
                        return;
                    }
                    KnobService.this.holdTimer.reset();
                }
            };
            mainHandler.postDelayed(task, RangeUtil.toDelayMillis(settings.getDwellAutoLockSeconds(mac)));
        }
    }

    /**
     * Unlike the outside-talk path, there is no direct/menu mode check here. handled turns true as
     * soon as the resolved action is quiet_hold, including the early return below.
     */
    private boolean handleQuietHold(String mac, String source) {
        boolean isGatt = "gatt".equals(source);
        boolean handled = false;
        if (isGatt) {
            BleController gattClient = this.gattClient;
            if (gattClient != null && gattClient.isReady() && mac.equals(this.gattClient.getAddress()) && settings.isKnobNavigable(mac)) {
                // 已被其他设备的 direct 长按绑定到本按键时不处理
                for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
                    if (!settings.isDeviceEnabled(device.mac)) {
                        continue;
                    }
                    ActionConfig config = settings.getDeviceOperation(device.mac);
                    if (config.valid && "direct".equals(config.mode)) {
                        for (String actionKey : config.directSetKeys(CarModels.getCurrent().id)) {
                            ActionUtil.GestureScene binding = config.directSet(CarModels.getCurrent().id, actionKey);
                            if (binding != null && mac.equals(binding.stopMac) && "long".equals(binding.stopGesture)) {
                                return false;
                            }
                        }
                    }
                }
                ActionConfig config = settings.getDeviceOperation(mac);
                FunctionCatalog.Binding entry = functionCatalog.bindingForDevice(longPressTarget(mac, config));
                if (entry != null && "jilisten:quiet_hold".equals(entry.action)) {
                    boolean tracked = activeKeys.contains(mac);
                    handled = true;
                    // A monitor that is still running for this mac is left alone, so repeated long
                    // presses do not restart it.
                    if (tracked && activeSessions.get(mac) != null && activeSessions.get(mac).isOpen()) {
                        return true;
                    }
                    activeKeys.remove(mac);
                    String profileId = CarModels.getCurrent().id;
                    // Revision, press time and profile are captured at this press. The monitor's
                    // readiness check therefore compares against this press and not a later one.
                    long pressedAt = settings.getCombinedRevision(mac);
                    long revision = settings.getEnabledRevision();
                    // Any earlier monitor is closed before the new one is registered, so one mac
                    // never has two monitors.
                    Timer previous = activeSessions.remove(mac);
                    if (previous != null) {
                        previous.close();
                    }
                    Timer monitor = new Timer(this,
                            () -> isDeviceReady(revision, mac, pressedAt, profileId),
                            text -> setStatusSticky(text));
                    activeKeys.add(mac);
                    activeSessions.put(mac, monitor);
                    monitor.start();
                }
            }
        }
        return handled;
    }

    private void restoreMenuFor(String mac) {
        restoreMenuSelection(mac);
    }

    /**
     * Returns 0 on a match and -1 otherwise.
     */
    private static int validateRecord(AutomationStore.ExtraCondition cond, EvccPropertyRecord rec) {
        return ConditionEvaluator.matchesRecord(cond, rec) ? 0 : -1;
    }

    /**
     * Screen state is checked now and again one second later. The request is only sent if both
     * checks allow recovery. A missing PowerManager counts as screen on.
     */
    private void scheduleScreenOffCheck() {
        final Context context = getApplicationContext();
        if (!StartDecider.canRecover(EventRecorder.isAutoStartEnabled(context),
                isScreenOn(), isServiceReady())) return;
        // 延迟 1 秒后再次检查亮屏状态
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (StartDecider.canRecover(EventRecorder.isAutoStartEnabled(context),
                        pm == null || pm.isInteractive(), isServiceReady())) {
                    EventRecorder.onRequest(context, "service_destroyed_screen_on");
                }
            }
        }, 1000);
    }

    public static boolean checkCondition(KnobService s, long deviceId, AutomationStore.Rule rule, long cursor, ActionContext ctx) {
        return s.isReadyToExecute(deviceId, rule, cursor, ctx);
    }

    private boolean checkTrigger(String mac, String key, long timestamp, String detail) {
        return canSkipRequest(mac, key, timestamp, detail);
    }

    /**
     * Checks the property records read back for a rule before saving. The records list is consumed
     * strictly in order. First comes one record per condition item that has a target. Then come
     * the rule's own conditions, followed by each branch's conditions in branch order. A size
     * mismatch with items, or a non-null error, reports once and stops.
     */
    private static void validateConditions(List items, MessageCallback callback, List conditionItems, AutomationStore.Rule rule, ConditionEvaluator.RecordEvaluator source, List records, String error) {
        if (error != null || records == null || records.size() != items.size()) {
            callback.onMessage(error == null ? "属性未返回完整结果" : error);
            return;
        }

        int recordsIndex = 0;
        String message = null;
        // Items with a null target take no record, so recordsIndex only advances for items that
        // have a target.
        Iterator<?> iterator = conditionItems.iterator();
        while (iterator.hasNext()) {
            AutomationStore.Rule item = (AutomationStore.Rule) iterator.next();
            AutomationStore.PropertyRef target = item.target;
            if (target == null) {
                continue;
            }

            EvccPropertyRecord record = (EvccPropertyRecord) records.get(recordsIndex++);
            if (GeoRules.isGeoProperty(target) && (record == null || record.value == null)) {
                message = "等待有效定位，请开启车机定位并允许吉+始终访问位置；也可先仅保存";
                break;
            }

            if (EnergyCheck.isMiotConfig(target) && !EnergyCheck.isRecordFresh(target, record)) {
                message = "米家触发状态未读到，请检查登录和设备在线状态后重试";
                break;
            }

            ConditionRuleMatcher.PropertySnapshot state = RuleEngine.toPropertyState(record);
            // The record must come from the same place the condition points at. For example,
            // source "evcc", canonicalId "speed" and areaId "0" must give propertyKey
            // "evcc/speed/0". status_eq needs a status in the snapshot, and every other operator
            // needs a value.
            if (record == null
                    || record.descriptor == null
                    || state == null
                    || ("status_eq".equals(item.operator) ? !state.statusValid : !state.valid)
                    || !target.key().equals(record.resolvedSource + "/" + record.descriptor.canonicalId + "/" + record.descriptor.areaId)) {
                message = "触发属性当前不可用或来源不一致，请核对 EVCC 与本车固件";
                break;
            }

            // The type and unit precheck only runs for equality matching or when the changed value
            // itself is compared.
            if ("equals".equals(item.type) || item.compareChangedValue) {
                if (!ConditionRuleMatcher.passesPrecheck(state, item.operator, target.compareDisplay, target.displayUnit)) {
                    message = "触发属性的类型或换算单位已变化，请重新选择车辆状态";
                    break;
                }
            }
        }

        // Index 0 of checkItems is the rule itself, and branch N sits at index N. So the message
        // reads "分支 1" for the first branch.
        if (message == null) {
            List<AutomationStore.Rule> checkItems = new ArrayList<>();
            checkItems.add(rule);
            for (AutomationStore.Branch branch : rule.branches) {
                checkItems.add(branch.toRule(rule.ruleId));
            }

            for (int itemIndex = 0; itemIndex < checkItems.size(); itemIndex++) {
                AutomationStore.Rule currentRule = checkItems.get(itemIndex);
                List<AutomationStore.ExtraCondition> conditions = currentRule.mainConditions();
                List<EvccPropertyRecord> beatRecord = new ArrayList<>();
                int satisfiedCount = 0;

                String conditionMessage = "";
                // Every condition takes its record even after a failure, so the shared
                // recordsIndex stays aligned for the following branches. Only the first failure
                // text is kept.
                for (AutomationStore.ExtraCondition cond : conditions) {
                    EvccPropertyRecord record = (EvccPropertyRecord) records.get(recordsIndex++);
                    beatRecord.add(record);
                    if (ConditionEvaluator.evaluateWithFallback(cond, record, source) == -1) {
                        if (conditionMessage.isEmpty()) {
                            conditionMessage = ConditionEvaluator.describeFailure(cond, record);
                        }
                    } else {
                        satisfiedCount++;
                    }
                }

                // With a condition tree, only the tree result counts. Without one, an empty
                // condition list never produces a message. In any-mode the check fails only when
                // no condition passed. Otherwise it fails when any condition did not pass.
                boolean satisfied = currentRule.conditionTree != null
                        ? ConditionEvaluator.evaluateWithEvaluator(currentRule.toBranchRule(), beatRecord, source) == -1
                        : !conditions.isEmpty()
                        && (currentRule.anyCondition ? satisfiedCount == 0 : satisfiedCount != conditions.size());
                if (satisfied) {
                    String branchName = itemIndex == 0 ? "执行条件：" : "分支 " + itemIndex + "：";
                    message = branchName + conditionMessage;
                    break;
                }
            }
        }

        // An empty string tells the callback that every check passed.
        callback.onMessage(message == null ? "" : message);
    }

    private void unlockAction() {
        // The name is resolved before unlocking, because the posted notification runs later.
        cancelPendingEntry();
        FunctionCatalog.Binding feature = session.getCurrentEntry();
        String name = feature == null ? "当前功能" : VehicleLabels.functionLabel(feature);
        if (feature != null && "options".equals(session.getMode())) {
            String params = session.getSelectedValue();
            logAndBroadcast("确认 " + feature.title + " → " + session.getSelectedLabel());
            // In options mode a non-empty value is applied as an option. With no value, a control
            // applies value 0. Otherwise the feature is only unlocked.
            if (params.length() > 0) {
                commandExecutor.applyOption(feature, params);
                dispatchFunction(feature, session.getMac(), "", name + " → " + session.getSelectedLabel(), false, true, true, true);
            } else if (session.hasControl()) {
                commandExecutor.applyControl(feature, 0);
                dispatchFunction(feature, session.getMac(), "", describeAdjustment(feature, 0, ""), false, true, true, true);
            } else {
                logAndBroadcast("未选择有效选项，仅解锁 " + feature.title);
            }
        }

        setSelectorVisible(false);
        session.unlock();
        mainHandler.post(() -> notifyUnlocked(name));
        postSelectorUpdate(feature, "已解锁，" + name, false, true, true);
        logAndBroadcast("已释放 " + (feature != null ? feature.title : "当前功能") + "，旋转恢复浏览");
    }

    /**
     * An empty normalized mac never matches. delayedMac is cleared only after its task has been
     * removed.
     */
    private void cancelDelayedFor(String mac) {
        String normalized = DeviceRepository.normalizeKey(mac);
        if (normalized.length() != 0 && normalized.equals(delayedMac)) {
            mainHandler.removeCallbacks(delayedTask);
            delayedMac = "";
        }
    }

    /**
     * An empty entry only clears this mac's pending commands. Any other entry runs as a long-press
     * menu command.
     */
    private void applyListChoice(List list, String mac, int index) {
        if (((String) list.get(index)).isEmpty()) {
            commandExecutor.speakWithText(mac + "|");
        } else {
            handleMenuCommand(mac, (String) list.get(index), 49, 0, "long");
        }
    }

    /**
     * Empty on the main display. Otherwise it returns " · " followed by the display description.
     */
    private String buildStatusSuffix() {
        int displayId = settings.getSelectorDisplayId();
        return DisplayHelper.isMainDisplayId(displayId) ? "" : " · " + DisplayHelper.describeDisplayId(this, displayId);
    }

    /**
     * Guard order matters here. If the keep-alive link is active, the Scanner is not touched. A
     * real BLE scan only starts when the keep-alive path did not become active and no scan is
     * already running.
     */
    private void startScan() {
        if (settings == null || !settings.isEnabled()) return;
        if (destroyed || paused || recovery.isRecovering() || !isScreenOn()) return;
        // KeepAlive 连好了直接出来，不扫也不碰 Scanner
        if (isKeepAliveActive()) {
            startScanner();
            if (scanner != null && scanner.isActive()) return;
        }
        if (scanActive) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) { logAndBroadcast("蓝牙未打开"); updateStatus("蓝牙未打开"); return; }
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) { logAndBroadcast("没有 BLE Scanner"); return; }
        // Before pairingDeadline the scan uses low latency, and after it the balanced mode. A
        // report delay of 0 delivers each result as it arrives.
        boolean pairing = System.currentTimeMillis() < pairingDeadline;
        ScanSettings s = new ScanSettings.Builder()
                .setScanMode(pairing ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED)
                .setReportDelay(0).build();
        List<ScanFilter> filters = buildScanFilters();
        try {
            logAndBroadcast("扫描授权：" + LocationPermissions.bluetoothScanStatus(this));
            // 保存 callback 引用，停用时用同一个对象 stopScan
            scanCallback = createScanCallback(settings.getEnabledRevision());
            leScanner.startScan(filters, s, scanCallback);
            scanActive = true; lastProfileSwitchAt = System.currentTimeMillis();
            // The saved screen-off time is cleared only when the screen is on at scan start. A
            // failure to persist it does not abort the scan.
            if (isScreenOn()) {
                lastScreenOffAt = 0;
                try { settings.setLastScreenOffAt(0); } catch (Throwable ignored) {}
            }
            logAndBroadcast((pairing ? "开始低延迟扫描（配对）ZEEKR_knob / LKbutton" : "开始平衡扫描 ZEEKR_knob / LKbutton") + " 过滤=" + filters.size());
            updateStatus(isKeepAliveActive() ? "吉联未连接 · 直接接收广播" : "扫描中");
            rescheduleIdleTimer();
            connectGatt();
        } catch (SecurityException e) { scanActive = false; logAndBroadcast("扫描被拒: " + e.getMessage() + "（需要定位权限）"); updateStatus("缺权限"); }
        catch (Exception e) { scanActive = false; logAndBroadcast("扫描失败: " + e); }
    }

    private void notifySession() {
        if (session != null) session.savePairedDevice();
    }

    /**
     * Uses the instance present at call time and waits 700 ms, the same as DEBOUNCE_MS. Nothing
     * happens when no instance exists.
     */
    static void postLaterRefresh() {
        KnobService service = instance;
        if (service != null) {
            service.mainHandler.postDelayed(() -> stopIfIdle(service), 700L);
        }
    }

    public static void runDeferred(KnobService s, boolean[] flags, TriggerManager.TriggerTask pushedForCheck, AutomationStore.Rule rule, String mac, boolean needRecord, ActionContext ctx, Supplier props, Map records, long deviceId, Map snaps, String error) {
        s.completeExecution(flags, pushedForCheck, rule, mac, needRecord, ctx, props, records, deviceId, snaps, error);
    }

    /**
     * Cancels every enabled binding aimed at this mac with this press type, on devices in direct
     * mode or with a temporary menu. More than one binding can be cancelled in one call. Returns
     * whether any was.
     */
    private boolean cancelFollowUps(String mac, String pressType) {
        String profileId = CarModels.getCurrent().id;
        boolean cancelled = false;
        for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
            if (!settings.isDeviceEnabled(device.mac)) {
                continue;
            }
            ActionConfig config = settings.getDeviceOperation(device.mac);
            if (config.valid && ("direct".equals(config.mode) || !settings.getTemporaryMenuWake(device.mac).isEmpty())) {
                for (String actionKey : config.directSetKeys(profileId)) {
                    ActionUtil.GestureScene binding = config.directSet(profileId, actionKey);
                    if (binding != null && mac.equals(binding.stopMac) && pressType.equals(binding.stopGesture)) {
                        String key = ActionUtil.makeKey(device.mac, profileId, actionKey);
                        // The suffix is written first and then cancelled under key + suffix. Both
                        // use the same combined key.
                        hitCounter.increment(key, "");
                        commandExecutor.speakWithText(key);
                        logAndBroadcast("已取消后续动作，并请求停止本按键车外音频："
                                + settings.getDisplayName(device.mac) + " · " + ActionUtil.label(actionKey));
                        recordMessage(mac, pressType, "已中断 " + ActionUtil.label(actionKey) + " 的所选操作");
                        cancelled = true;
                    }
                }
            }
        }
        return cancelled;
    }

    private void dismissOverlays() {
        endActiveSession();
        // The hint is removed only while one is scheduled. The toast and floating hints are
        // dismissed regardless.
        if (hintScheduled) {
            mainHandler.removeCallbacks(hintTask);
            pendingHint = null;
        }
        Toast toast = this.toast;
        if (toast != null) {
            toast.cancel();
        }
        ReminderOverlay.dismissFeedback();
    }
    private JSONArray variableCache = new JSONArray();
    private AccountStore lightController;
    private long lastRuleScanAt;
    private long lastPairingScanAt;
    private long pairingScanUntil;
    private long lastAutomationGaugeAt;
    private boolean delayPending;
    private String gameVehicleId = "";
    private String connectedMac;
    private final Runnable rescanTask = () -> startScan();
    private BroadcastReceiver screenReceiver;
    private String gameEndReason;

    private void connectGatt() {
        // Proceeds only when RelayProtocol.not reports true for the keep-alive state.
        if (!RelayProtocol.not(isKeepAliveActive())) return;
        if (settings == null || gattClient == null || destroyed || !settings.isKnobNavigable(settings.getCurrentMac()))
            return;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter or Bluetooth switched off is skipped without any log.
            if (adapter == null || !adapter.isEnabled()) return;
            // 准备 GATT 连接并准备后续指令。
            onDeviceDetected(adapter.getRemoteDevice(settings.getCurrentMac()), null);
        } catch (Exception e) {
            // Errors while preparing the connection, including an invalid stored address, are
            // logged here and not rethrown.
            logAndBroadcast("GATT \u8fde\u63a5\u51c6\u5907\u5931\u8d25: " + e.getMessage());
        }
    }

    /** 广播 EVCC 详情响应。 */
    private void broadcastDetail(String error, String detailJson) {
        // The broadcast is limited to this app's package. A null error or detail is sent as "" or
        // "{}", so receivers always get strings.
        Intent intent = new Intent(ACTION_EVCC_DETAIL);
        intent.setPackage(getPackageName());
        intent.putExtra("error", error == null ? "" : error);
        intent.putExtra("detail", detailJson == null ? "{}" : detailJson);
        sendBroadcast(intent);
    }

    /**
     * The callback receives an error whenever the executor is missing or the request throws,
     * including a key that fails to parse.
     */
    void sendRequest(String key, BooleanSupplier gate, EvccClient.WriteCallback callback) {
        if (commandExecutor == null) {
            callback.onResult(null, "\u5409+\u540e\u53f0\u5c1a\u672a\u5c31\u7eea");
            return;
        }
        try {
            commandExecutor.requestPermission(
                    AutomationPropertyAction.parse(key), true, gate, callback);
        } catch (Exception e) {
            callback.onResult(null, e.getMessage());
        }
    }

    /**
     * Returns a stop handle for the run. Every early exit returns a no-op Runnable, so callers can
     * always invoke the result without a null check.
     */
    private Runnable startDeviceRun(AutomationStore.Rule script, String buttonType,
                                    ActionContext context,
                                    MessageCallback callback) {
        //第一处关卡负责过滤当前执行步骤。
        if (context != null && script.devicePaused) {
            callback.onMessage("\u573a\u666f\u8bbe\u5907\u89e6\u53d1\u5df2\u6682\u505c\uff0c\u53ef\u5728\u81ea\u52a8\u6267\u884c\u9875\u5f00\u542f");
            return () -> noOpHook();
        }
        RuleEngine localCarBridge = carBridge;
        if (localCarBridge == null) {
            callback.onMessage("\u540e\u53f0\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            return () -> noOpTask();
        }
        // The trigger generation is read before the copy and handed to the condition, so a run can
        // be checked against the generation it started under.
        long generation = localCarBridge.getTriggerGeneration();
        AutomationStore.Rule copy;
        try {
            // The rule is copied through a JSON round trip, so later edits to the stored rule do
            // not change this run. If the copy cannot be parsed, the run is refused.
            copy = AutomationStore.Rule.parseRule(script.toJson());
        } catch (Exception e) {
            callback.onMessage("\u914d\u7f6e\u4e0d\u5b8c\u6574\uff0c\u8bf7\u5148\u9009\u597d\u8981\u505a\u7684\u4e8b");
            return () -> noOpTask();
        }
        long localSession = sessionId;
        boolean[] completed = {false};
        // Every message to the caller goes through this wrapper, which shares one completed flag.
        MessageCallback once = message -> invokeOnce(completed, callback, message);
        TriggerManager.TriggerTask task = actionDispatcher.trigger(
                copy.ruleId, copy.executionPolicy,
                new KnobBooleanCondition(this, localSession, copy,
                        generation, context), message -> deliverResult(copy, buttonType, once, message));
        // A null task means the dispatcher refused this trigger, and nothing was started.
        if (task == null) {
            once.onMessage("\u672a\u8fd0\u884c\uff1a\u672c\u6761\u6b63\u5728\u8fd0\u884c\u6216\u5f53\u524d\u72b6\u6001\u5df2\u6539\u53d8");
            return () -> noOpTask();
        }
        // Validation runs only after the task is registered. The returned handle stops that task
        // whatever the validation outcome.
        validateAutomation(copy, true, message -> onAutomationValidated(task, copy, buttonType, once, context, generation, message));
        return () -> task.stop("已停止：用户停止本次执行");
    }

    public static void runPendingTask(KnobService service, PendingRequest request, String error, String logMessage) {
        service.retryRequest(request, error, logMessage);
    }

    private void runAutomation(AutomationStore.Rule root, long expectedGeneration,
                               boolean allowEdited, String buttonType, ActionContext context,
                               TriggerManager.TriggerTask task) {
        // If the task cannot be started, the method returns without touching status or history.
        if (!task.tryStart()) return;
        long localSession = sessionId;
        Map<String, AutomationStore.Rule> library = new HashMap<>();
        try {
            // Referenced rules are collected into the library. The set passed in tracks rules
            // already being expanded.
            expandRuleReferences(root, library, new HashSet<>());
        } catch (Exception e) {
            // On an expansion failure the task is released first, so the rule is not left marked
            // as running. The failure is then written to status, history and the report.
            task.release();
            carBridge.setStatus(root.ruleId, "\u672a\u8fd0\u884c\uff1a" + e.getMessage());
            new AutomationHistory(this).addEntry(root, buttonType, "\u672a\u8fd0\u884c\uff1a" + e.getMessage());
            reportIfResult(root, "\u672a\u8fd0\u884c\uff1a" + e.getMessage());
            return;
        }
        Map voices = new HashMap<>();
        for (AutomationStore.Rule item : library.values()) {
            voices.put(item.ruleId, SpeechPrefs.loadSceneVoice(settings, item.vehicle, item.ruleId));
        }
        List<String> visited = new ArrayList<>();
        // The root is recorded first, so default voice lookup starts from the root rule.
        visited.add(root.ruleId);
        Supplier defaults = () -> firstNonDefault(visited, voices);
        Map branchChoices = new HashMap<>();
        Map branchResults = new HashMap<>();
        // These one-element arrays are mutable holders shared between lambdas and the callback
        // objects created below.
        boolean[] sceneDone = {false};
        boolean[] commandAvailable = {false};
        String[] errorHolder = {""};
        int[] currentIndex = {0};
        Callbacks.BoolSupplier[] gateHolder = {null};
        Callbacks.StringConsumer finish = new KnobUpdateCallback(this, sceneDone, task, root, buttonType, allowEdited, context, defaults, voices, localSession, library);
        // The finish callback is attached to the task before the scene starts.
        task.onStop = finish;
        // The gate is filled after finish exists because it refers to finish. The command handler
        // reads it through the holder.
        gateHolder[0] = () -> checkStillValid(sceneDone, commandAvailable, task, finish, errorHolder);
        new SceneRunner(new KnobCommandHandler(this, library, branchChoices, root, gateHolder, allowEdited, context,
                defaults, localSession, voices, errorHolder, visited, branchResults, commandAvailable, finish, task, currentIndex),
                new HashMap<>(), "automation")
                .runSceneAsync(root.ruleId, false, message -> notifyDone(finish, errorHolder, message));
    }

    /**
     * The volatile field is read once, so the null check and the destroyed check use the same
     * instance.
     */
    public static boolean isServiceReady() {
        KnobService instance = KnobService.instance;
        return instance != null && !instance.destroyed;
    }

    // 目录读取完成后，按实时值读取结果补充提示。
    private static void notifyPropertyList(EvccClient.PropertyListener callback,
                                           int propertyId,
                                           List<EvccPropertyRecord> snapshot,
                                           String propertyError) {
        // A read error takes precedence. A null or empty list becomes an empty list with an
        // explanatory error. Otherwise the records pass through with no error.
        String error = propertyError;
        List<EvccPropertyRecord> records = snapshot;
        if (error != null) {
            error = "\u76ee\u5f55\u5df2\u627e\u5230 " + propertyId + " \u9879\uff0c\u5b9e\u65f6\u8bfb\u53d6\u5931\u8d25\uff1a" + error;
        } else if (records == null || records.isEmpty()) {
            records = new ArrayList<>();
            error = "\u76ee\u5f55\u5df2\u627e\u5230 " + propertyId + " \u9879\uff0c\u4f46 EVCC \u672a\u8fd4\u56de\u5b9e\u65f6\u503c";
        }
        callback.onResult(records, error);
    }

    public boolean isSessionActive() {
        return wakeController.isActive();
    }

    public boolean isRuleRunning(String ruleId) {
        return actionDispatcher.isRunning(ruleId);
    }

    public String startSingleKnobGame(String mac, GameSession.Callback mode, boolean confirmed) {
        return startGame(new String[]{mac}, mode, confirmed);
    }

    public void setFloatingWindowEnabled(boolean enabled) {
        CompanionOverlay.setEnabled(this, enabled);
    }

    public boolean isCommandExecutorReady() {
        CarFeatureController executor = commandExecutor;
        return executor != null && executor.isReady();
    }

    /**
     * Without a license the call is silently ignored. Pending delayed tasks are cancelled before
     * the command is built.
     */
    public void setLightMode(int mode) {
        if (!LicenseManager.isLicensed(this)) {
            return;
        }
        cancelDelayedTasks();
        DeviceRepository repository = settings;
        byte[] command = ModelCodeChecker.buildCmdType1IfCapable(repository.getDeviceNameOf(repository.getCurrentMac()), mode);
        // A null command means the current model's protocol has no light-mode command. It is
        // logged, not sent.
        if (command == null) {
            logAndBroadcast("\u5f53\u524d\u8bbe\u5907\u534f\u8bae\u672a\u5b9a\u4e49\u706f\u5149\u6a21\u5f0f\u6307\u4ee4");
        } else {
            gattClient.send(command);
        }
    }

    /**
     * Returns "" on success and a user-facing message otherwise. Every check on the selected knobs
     * runs before any session state changes.
     */
    public String startGame(String[] macs, GameSession.Callback mode, boolean confirmed) {
        if (!LicenseManager.isLicensed(this)) {
            return "\u8bf7\u5148\u6fc0\u6d3b\u5409+";
        }
        if (!confirmed) {
            return "\u8bf7\u5148\u9605\u8bfb\u73a9\u6cd5\u63d0\u9192\u5e76\u786e\u8ba4\u8fdb\u5165";
        }
        // Must be called on the main thread. Other threads get a message instead of a session.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return "\u8bf7\u901a\u8fc7\u4e3b\u7ebf\u7a0b\u670d\u52a1\u5165\u53e3\u6253\u5f00\u73a9\u6cd5";
        }
        if (macs != null && macs.length != 0) {
            List<String> selected = new ArrayList<>();
            for (int i = 0; i < macs.length; i++) {
                // Addresses are normalized, entries that come out empty are skipped, and
                // duplicates are collapsed.
                String mac = DeviceRepository.normalizeKey(macs[i]);
                if (mac.length() != 0 && !selected.contains(mac)) {
                    DeviceRepository repository = settings;
                    DeviceRepository.DeviceInfo device;
                    if (repository == null) {
                        device = null;
                    } else {
                        device = repository.findProfile(mac);
                    }
                    // One unbound, disabled or non-knob entry rejects the whole call, not just
                    // that entry.
                    if (destroyed || commandExecutor == null || device == null || !settings.isDeviceEnabled(mac)) {
                        return "\u8bf7\u5148\u9009\u62e9\u5e76\u542f\u7528\u5df2\u7ed1\u5b9a\u65cb\u94ae";
                    }
                    if (!"knob".equals(device.kind)) {
                        return "\u73a9\u6cd5\u4ec5\u652f\u6301\u65cb\u94ae";
                    }
                    selected.add(mac);
                }
            }
            // One or two distinct knobs are accepted. For example, three addresses that normalize
            // to two distinct ones still pass.
            if (!selected.isEmpty() && selected.size() <= 2) {
                if (!wakeController.start(selected.toArray(new String[0]), mode)) {
                    return "\u5df2\u6709\u73a9\u6cd5\u4f1a\u8bdd\u6216\u73a9\u6cd5\u672a\u5c31\u7eea";
                }
                // The previous session and all sessions are cleared only after begin succeeds, so
                // a refused begin leaves the running state intact.
                endActiveSession();
                clearAllSessions();
                // Binding ids follow the order of the selected list.
                deviceIds = new long[selected.size()];
                for (int i = 0; i < selected.size(); i++) {
                    deviceIds[i] = settings.getCombinedRevision(selected.get(i));
                }
                // Config version and vehicle id are saved here so the idle callback can detect a
                // change of target.
                configVersion = settings.getEnabledRevision();
                desiredDeviceId = CarModels.getCurrent().id;
                awaitingResume = false;
                gameEndReason = "";
                AccountStore lights = lightController;
                if (lights != null) {
                    lights.pause();
                }
                cancelDelayedTasks();
                long sessionToken = wakeController.getGeneration();
                // If the executor does not go idle within 4000 ms, the timeout task ends the
                // session.
                mainHandler.postDelayed(timeoutTask, 4000L);
                mainHandler.post(this::refreshGameState);
                // Exclusive mode is entered before waiting for idle.
                // 已提交的动作完成后再接管旋钮，期间会话或目标变化则放弃。
                commandExecutor.runOnEvcc(new Runnable() {
                    @Override
                    public void run() {
                        // A callback left over from an earlier session fails the session id check
                        // and does nothing.
                        if (wakeController.isActive() && wakeController.getGeneration() == sessionToken) {
                            if (!isReadyToRun()) {
                                removeTask("\u8bbe\u5907\u6216\u8f66\u578b\u5df2\u6539\u53d8");
                                return;
                            }
                            // The timeout is cancelled only when the session is actually
                            // activated.
                            mainHandler.removeCallbacks(timeoutTask);
                            wakeController.startCallback();
                        }
                    }
                });
                logAndBroadcast("\u8f66\u4e3b\u5df2\u786e\u8ba4\u73a9\u6cd5\u63d0\u9192\uff0c\u7b49\u5f85\u5df2\u63d0\u4ea4\u52a8\u4f5c\u5b8c\u6210\u540e\u63a5\u7ba1\u65cb\u94ae");
                return "";
            }
            return "\u8bf7\u9009\u62e9\u4e00\u53f0\u6216\u4e24\u53f0\u65cb\u94ae";
        }
        return "\u8bf7\u5148\u9009\u62e9\u5e76\u542f\u7528\u4e00\u53f0\u5df2\u7ed1\u5b9a\u65cb\u94ae";
    }

    /**
     * Clears everything posted on delayHandler only. Work posted on mainHandler, such as the game
     * timeout, is untouched.
     */
    public void cancelDelayedTasks() {
        delayPending = false;
        delayHandler.removeCallbacksAndMessages(null);
    }

    public void performEvccAction(String actionId, String argsJson, boolean confirmed) {
        CarFeatureController executor = commandExecutor;
        if (executor == null) {
            sendEvccResultBroadcast("action", "", "EVCC \u670d\u52a1\u672a\u5c31\u7eea");
            return;
        }
        // Each action gets a fresh random request id. Null arguments are sent as "{}".
        executor.performAction(new EvccActionRequest(UUID.randomUUID().toString(), actionId,
                argsJson == null ? "{}" : argsJson, confirmed), new EvccClient.ActionCallback() {
            @Override
            public void onResult(EvccOperationResult result, String error) {
                // The result message is reported only when there is no error and a result exists.
                // Otherwise the error is reported.
                sendEvccResultBroadcast("action", result == null ? "" : result.status,
                        error == null && result != null ? result.message : error);
            }
        });
    }

    public void requestPropertyDetail(int propertyId, int areaId) {
        CarFeatureController executor = commandExecutor;
        if (executor == null) {
            broadcastDetail("EVCC \u670d\u52a1\u672a\u5c31\u7eea", "{}");
            return;
        }
        executor.queryProperties(String.valueOf(propertyId), true, new EvccClient.PropertyListener() {
            @Override
            public void onResult(List<EvccPropertyRecord> records, String error) {
                JSONObject detail = new JSONObject();
                try {
                    detail.put("propertyId", propertyId).put("areaId", areaId);
                    if (error != null && error.length() > 0) {
                        broadcastDetail(error, detail.toString());
                        return;
                    }
                    // Selection rule: a record with a matching canonicalId wins when areaId is 0
                    // or the areas match. Otherwise the first non-null record with a descriptor is
                    // used, even if its id differs. Example: records for ids 5 and 7 (area 2),
                    // with a request for 7 in area 3, return the id-5 record.
                    EvccPropertyRecord found = null;
                    if (records != null) {
                        for (EvccPropertyRecord candidate : records) {
                            if (candidate != null) {
                                EvccPropertyDescriptor descriptor = candidate.descriptor;
                                if (descriptor == null) {
                                    continue;
                                }
                                if (descriptor.canonicalId == propertyId) {
                                    if (areaId == 0 || descriptor.areaId == areaId) {
                                        found = candidate;
                                        break;
                                    }
                                }
                                if (found == null) {
                                    found = candidate;
                                }
                            }
                        }
                    }
                    if (found == null) {
                        broadcastDetail("\u672a\u627e\u5230\u8be5\u5c5e\u6027", detail.toString());
                        return;
                    }
                    EvccPropertyDescriptor descriptor = found.descriptor;
                    if (descriptor == null) {
                        broadcastDetail("\u672a\u627e\u5230\u8be5\u5c5e\u6027", detail.toString());
                        return;
                    }
                    detail.put("name", descriptor.name).put("description", descriptor.description)
                            .put("source", descriptor.source).put("group", descriptor.group)
                            .put("areaType", descriptor.areaType).put("areaName", descriptor.areaName)
                            .put("dataType", descriptor.dataType).put("access", descriptor.access)
                            .put("changeMode", descriptor.changeMode).put("userNote", descriptor.userNote);
                    JSONArray options = new JSONArray();
                    List<String> enumOptions = descriptor.enumOptions;
                    if (enumOptions != null) {
                        for (String option : enumOptions) {
                            options.put(option);
                        }
                    }
                    detail.put("enumOptions", options);
                    EvccValue value = found.value;
                    if (value != null) {
                        String displayValue = value.displayValue;
                        // The display value is preferred, with the raw value used when display is
                        // null.
                        detail.put("value", displayValue == null ? value.rawValue : displayValue);
                    }
                } catch (Throwable ignored) {
                }
                broadcastDetail("", detail.toString());
            }
        });
    }

    public void refreshEvcc() {
        CarFeatureController executor = commandExecutor;
        if (executor != null) {
            executor.refresh();
        }
    }

    public void requestSourceStates() {
        CarFeatureController executor = commandExecutor;
        if (executor == null) {
            sendSourcesBroadcast("EVCC \u670d\u52a1\u672a\u5c31\u7eea", "[]");
            return;
        }
        executor.querySourceStates(new EvccClient.SourceStatesCallback() {
            @Override
            public void onResult(List<EvccSourceState> states, String error) {
                JSONArray array = new JSONArray();
                if (states != null) {
                    for (EvccSourceState state : states) {
                        if (state == null) {
                            continue;
                        }
                        // A record that fails to serialize is dropped. The rest are still
                        // broadcast.
                        try {
                            array.put(new JSONObject().put("source", state.source).put("state", state.state)
                                    .put("message", state.message).put("generation", state.sourceGeneration)
                                    .put("updatedAt", state.updatedAt));
                        } catch (Exception ignored) {
                        }
                    }
                }
                sendSourcesBroadcast(error, array.toString());
            }
        });
    }

    public boolean isLightEffectRunning() {
        AccountStore lights = lightController;
        return lights != null && lights.isShowing();
    }

    public void requestVariables() {
        CarFeatureController executor = commandExecutor;
        if (executor == null) {
            broadcastVariables("EVCC \u670d\u52a1\u672a\u5c31\u7eea", "[]");
            return;
        }
        executor.queryVariables(new EvccClient.VariablesCallback() {
            @Override
            public void onResult(List<EvccVariableRecord> records, String error) {
                JSONArray array = new JSONArray();
                if (records != null) {
                    for (EvccVariableRecord record : records) {
                        if (record == null) {
                            continue;
                        }
                        try {
                            JSONObject object = new JSONObject().put("name", record.name).put("status", record.status)
                                    .put("message", record.message).put("mutable", record.mutable)
                                    .put("updatedAt", record.updatedAt);
                            EvccValue value = record.value;
                            array.put(object.put("value", value == null ? "" : value.displayValue));
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The cache receives the same array that is broadcast, including the empty one
                // sent on error.
                variableCache = array;
                broadcastVariables(error, array.toString());
            }
        });
    }

    public void cancelScan() {
        stopScanning();
    }

    public void refreshGameState() {
        // The counter advances even when no game is running.
        commandCounter += 1L;
        if (wakeController.isRunning()) {
            pushGameState(wakeController.getActions());
        }
    }

    /** Reports the running game and the knobs it holds in the service log. */
    private void pushGameState(List<String> knobs) {
        logAndBroadcast("\u73a9\u6cd5\u8fdb\u884c\u4e2d\uff0c\u5df2\u63a5\u7ba1\u65cb\u94ae\uff1a" + String.join(", ", knobs));
    }

    public void loadVehicleProfiles() {
        // Profiles are read off the main thread. When an exception has no message, its string form
        // is broadcast instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    broadcastVehicleProfiles(AppInfo.fetchVehicleProfiles(KnobService.this), "");
                } catch (Exception e) {
                    broadcastVehicleProfiles("", e.getMessage() == null ? String.valueOf(e) : e.getMessage());
                }
            }
        }, "startx-vehicle-profiles").start();
    }

    public boolean playLightEffect(String mac, int effect, int color, int brightness, int speed, boolean loop) {
        if (LicenseManager.isLicensed(this)) {
            AccountStore lights = lightController;
            if (lights != null && lights.showEffect(mac, effect, color, brightness, speed, loop)) {
                return true;
            }
        }
        return false;
    }

    public void subscribeProperties(List<EvccPropertySelector> selectors) {
        CarFeatureController executor = commandExecutor;
        if (executor == null) {
            sendEvccResultBroadcast("subscribe.properties", "", "EVCC \u670d\u52a1\u672a\u5c31\u7eea");
            return;
        }
        executor.subscribeProperties(selectors, new EvccClient.WriteCallback() {
            @Override
            public void onResult(EvccOperationResult result, String error) {
                sendEvccResultBroadcast("subscribe.properties", result == null ? "" : result.status,
                        error == null && result != null ? result.message : error);
            }
        });
    }

    void unbindDevice(String mac) {
        // Sessions, pending actions, lights and transport tied to this device are stopped before
        // its stored bindings are cleared.
        clearSessionsFor(mac);
        cancelPendingEntry();
        endActiveSession();
        AccountStore lights = lightController;
        if (lights != null && mac.equals(lights.getActiveDevice())) {
            lightController.stop();
        }
        if (mac.equals(connectedMac)) {
            closeTransport();
        }
        String vehicleId = CarModels.getCurrent().id;
        DeviceRepository repository = settings;
        // 清掉该设备在当前车型下保存的按键绑定。
        for (String key : ActionUtil.groupByButton(ButtonActions.resolveActions(repository, mac, repository.resolveBrand(mac))).keySet()) {
            hitCounter.increment(ActionUtil.makeKey(mac, vehicleId, key), "");
        }
        CarFeatureController executor = commandExecutor;
        if (executor != null) {
            // Executor entries for this device are keyed with the address followed by "|".
            executor.speakWithText(mac + "|");
        }
        RuleEngine engine = carBridge;
        if (engine != null) {
            engine.clearStatesFor(mac);
        }
    }

    public float[] getLightColor(String mac) {
        AccountStore lights = lightController;
        return lights == null ? null : lights.getColorState(mac);
    }

    public void subscribeVariables(List<String> names) {
        CarFeatureController executor = commandExecutor;
        if (executor == null) {
            sendEvccResultBroadcast("subscribe.variables", "", "EVCC \u670d\u52a1\u672a\u5c31\u7eea");
            return;
        }
        executor.subscribeVariables(names, new EvccClient.WriteCallback() {
            @Override
            public void onResult(EvccOperationResult result, String error) {
                sendEvccResultBroadcast("subscribe.variables", result == null ? "" : result.status,
                        error == null && result != null ? result.message : error);
            }
        });
    }

    public void requestPairingRescan() {
        if (isKeepAliveActive()) {
            startScanner();
            publishDeviceList();
            return;
        }
        DeviceRepository repository = settings;
        if (repository != null && repository.isEnabled() && !destroyed) {
            // Opens a 90-second pairing scan window and clears the last scan time.
            pairingDeadline = System.currentTimeMillis() + 90000L;
            lastPairingScanAt = 0L;
            // Any queued rescan is removed first, so only one is pending. The scan restarts 350 ms
            // after stopping.
            mainHandler.removeCallbacks(rescanTask);
            stopScanning();
            mainHandler.postDelayed(rescanTask, 350L);
            logAndBroadcast("\u914d\u5bf9\u626b\u63cf\uff1a\u5df2\u8bf7\u6c42\u4f4e\u5ef6\u8fdf\u91cd\u626b");
            updateStatus("\u626b\u63cf\u4e2d");
            return;
        }
        updateStatus("\u5916\u8bbe\u5df2\u6682\u505c");
    }

    public String getShortDeviceId() {
        String id = AppInfo.getInstallId(this);
        // Keeps the last 8 characters, for example "0123456789ab" becomes "456789ab". Shorter ids
        // are returned whole.
        return id.length() > 8 ? id.substring(id.length() - 8) : id;
    }

    private BooleanSupplier pairingCondition;
    private int pairedEventCode;
    private int pairedEventType;
    private FloatingSelector auxSession;
    private long pairedVerifyUntil;
    private boolean sessionVerified;
    private StatsRecorder statsRecorder;

    /** Usage statistics over a range, as queryStats hands them out. */
    interface StatsRecorder {
        JSONObject query(int rangeStart, int rangeEnd);
    }
    private long lastUploadTime;
    private DeviceFilter deviceFilter;
    private long lastActionAt;
    private long scanRestartAt;
    private long fastScanUntil;
    private int pressCount;
    private long rgbPreviewGeneration;
    private final RgbPreview rgbPreview = new RgbPreview();
    private boolean powerOnPending;
    private byte[] pendingRgbCommand;
    private long[] timestamps = new long[0];
    private String pairedMac;
    private final Map<String, DeviceInfo> discoveredDevices = new HashMap<>();
    private final Map<String, Integer> failureCounts = new HashMap<>();
    private final Set<String> knownMacs = new HashSet<>();
    private final Runnable idleTask = idleRunnable;
    private String lastReason;

    void runWhen(String address, BooleanSupplier action,
                 DeviceSession.Callback<String> callback) {
        this.commandExecutor.runAfterPermission(address, action, callback);
    }

    /**
     * Lookup uses the normalized MAC; an unknown device gets a fixed prompt instead of null.
     */
    public String getStatusMessage(String mac) {
        String text = this.deviceNames.get(DeviceRepository.normalizeKey(mac));
        if (text == null) return "\u5f85\u6838\u5bf9\uff1a\u8bf7\u64cd\u4f5c\u8bbe\u5907\uff0c\u67e5\u770b\u662f\u5426\u6536\u5230\u5bf9\u5e94\u6309\u952e";
        return text;
    }

    void sendCommandBatch(List<AutomationStore.PropertyRef> reads,
                          EvccClient.QueryCallback callback) {
        // Both the executor and the license are required; otherwise the callback gets null values
        // and a reason.
        boolean ready = this.commandExecutor != null
                && LicenseManager.isLicensed(this);
        if (!ready) {
            callback.onResult(null, "\u670d\u52a1\u672a\u5c31\u7eea\u6216\u5409+\u5c1a\u672a\u6fc0\u6d3b");
            return;
        }
        // The car id is captured before the asynchronous read, so the result is tied to the car
        // that was current at request time.
        String carId = CarModels.getCurrent().id;
        this.commandExecutor.readGroupedProperties(reads, true, (values, err) ->
                runDeferred(carId, callback, values, err));
    }

    public void setRgbPreviewTarget(String mac) {
        this.rgbPreview.setTarget(mac);
    }

    public boolean applyLightSettings(String name, int intensity, int channel, boolean apply) {
        if (!LicenseManager.isLicensed(this) || this.session == null) return false;
        // The layout editor moves a preview panel: name is "bar" or "panel", the two numbers are
        // its x and y in basis points, and apply saves the position.
        return this.overlayLayout != null && this.overlayLayout.moveTo(name, intensity, channel, apply);
    }

    /**
     * onDone runs exactly once on every path: not ready, collection error, write failure and
     * success. errorOut is a one-slot out parameter; only index 0 is written, and only when the
     * array is non-null and non-empty.
     */
    public void exportLogs(Uri target, Runnable onDone, String[] errorOut) {
        LogUploader collector = this.bleCallbacks;
        if (collector == null || target == null) {
            if (errorOut != null && errorOut.length > 0) {
                errorOut[0] = "\u65e5\u5fd7\u670d\u52a1\u672a\u5c31\u7eea";
            }
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        collector.exportHistory(new LogUploader.ExportListener() {
            @Override
            public void onExported(String content, String error) {
                // A non-empty error takes precedence, and the content is then not written at all.
                if (error != null && error.length() > 0) {
                    if (errorOut != null && errorOut.length > 0) {
                        errorOut[0] = error;
                    }
                } else {
                    try {
                        OutputStream stream = KnobService.this.getContentResolver().openOutputStream(target);
                        if (stream == null) {
                            throw new IOException("\u65e0\u6cd5\u6253\u5f00\u5bfc\u51fa\u6587\u4ef6");
                        }
                        OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
                        // Null content produces an empty file instead of failing.
                        writer.write(content == null ? "" : content);
                        // close flushes the writer's buffered UTF-8 output; without it the file
                        // can stay empty.
                        writer.close();
                    } catch (Throwable e) {
                        if (errorOut != null && errorOut.length > 0) {
                            // getMessage may be null, which yields text such as "IOException
                            // null".
                            errorOut[0] = e.getClass().getSimpleName() + " " + e.getMessage();
                        }
                    }
                }
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    public boolean isInRange(long time) {
        // When the service is not ready, this short-circuits and the scanner is never consulted.
        return isReadyToRun() && this.scanner.isAvailable(time);
    }

    public void queryEvccStatus(CarFeatureController.TextCallback callback) {
        CarFeatureController executor = this.commandExecutor;
        if (executor == null) {
            callback.onResult("", "\u540e\u53f0\u5c1a\u672a\u5c31\u7eea");
            return;
        }
        executor.queryStatus(callback);
    }

    public void setAutoRecoveryEnabled(boolean enabled) {
        this.settings.setBluetoothAutoRecovery(enabled);
        // Turning auto-recovery off also drops any queued commands.
        if (!enabled) {
            this.recoveryController.abortRecovery("\u81ea\u52a8\u6062\u590d\u5df2\u5173\u95ed");
            this.commandQueue.clear();
        }
    }

    void confirmMiPairing(MijiaPairing.PairingSession candidate) {
        // Returns normally only after a successful pairing. The candidate must be the same object
        // as connectCallback, not just an equal one, and the service must be alive and enabled. Any
        // failed check, including the pairing condition, falls through to the "cancelled"
        // exception at the end.
        if (candidate != null && candidate == this.connectCallback && !this.destroyed
                && this.settings.isEnabled()) {
            BooleanSupplier condition = this.busyCheck;
            if (condition != null && condition.getAsBoolean()) {
                // A MAC that is already configured is rejected before anything is saved.
                if (this.settings.hasDevice(candidate.mac)) {
                    throw new IllegalStateException("\u6b64\u8bbe\u5907\u5df2\u6dfb\u52a0\uff0c\u8bf7\u8fd4\u56de\u8bbe\u5907\u5217\u8868");
                }
                // The pairing key depends on the elapsedRealtime value at confirmation time.
                String key = candidate.getKeyHex(SystemClock.elapsedRealtime());
                saveMiDevice(candidate.mac, candidate.model, key, false);
                // saveMiDevice has already stored its "saved, not verified" text, so this put must
                // come after it to overwrite that text.
                this.deviceNames.put(candidate.mac,
                        "\u5df2\u6536\u5230\u5e76\u9a8c\u8bc1\u6309\u94ae\u64cd\u4f5c\uff0c\u914d\u5bf9\u6210\u529f");
                this.pairedMac = candidate.mac;
                this.pairedEventCode = candidate.getRemoteId();
                this.pairedEventType = candidate.getRemoteCount();
                // The verification window ends 5000ms from now. It uses the monotonic clock, so
                // wall-clock changes do not shorten or extend it.
                this.pairedVerifyUntil = SystemClock.elapsedRealtime() + 5000L;
                releaseSession(candidate);
                return;
            }
        }
        throw new IllegalStateException("\u7c73\u5bb6\u914d\u5bf9\u5df2\u53d6\u6d88\uff0c\u8bf7\u91cd\u8bd5");
    }

    /**
     * Returns null while no stats recorder exists.
     */
    public JSONObject queryStats(int rangeStart, int rangeEnd) {
        StatsRecorder recorder = this.statsRecorder;
        if (recorder == null) {
            return null;
        }
        return recorder.query(rangeStart, rangeEnd);
    }

    public String getCurrentDeviceMac() {
        // Returns the normalized address of the linked client, or an empty string, never null.
        if (isLinked()) {
            BleController client = this.gattClient;
            if (client != null && client.getAddress() != null) {
                return DeviceRepository.normalizeKey(this.gattClient.getAddress());
            }
        }
        return "";
    }

    public void reconnectEvcc() {
        CarFeatureController executor = this.commandExecutor;
        if (executor != null) {
            executor.reconnect();
        } else {
            // Without an executor, an "unavailable" state is published instead of reconnecting.
            broadcastState("unavailable", "EVCC \u8fde\u63a5\u670d\u52a1\u5c1a\u672a\u5c31\u7eea");
        }
    }

    public void setDeviceFlag(String mac, boolean value) {
        DeviceRepository current = this.settings;
        // With no settings loaded this is a no-op and sends no change notification.
        if (current == null) {
            return;
        }
        current.setDeviceEnabled(mac, value);
        publishDeviceList();
    }

    EvccClient getEvccClient() {
        CarFeatureController executor = this.commandExecutor;
        return executor == null ? null : executor.getEvccClient();
    }

    public void saveMiDevice(String mac, String preset, String key, boolean verified) {
        String normalized = DeviceRepository.normalizeKey(mac);
        // The MAC is normalized before validation. An invalid MAC throws before the registry or
        // settings are touched.
        if (!BluetoothAdapter.checkBluetoothAddress(normalized)) {
            throw new IllegalArgumentException("MAC");
        }
        this.bindKeyStore.saveDevice(normalized, preset, key, verified);
        this.settings.saveDeviceProfile(normalized, DeviceModels.getModelName(preset), "mi", "", "mi");
        // In single-device mode the saved device also becomes the primary device.
        if (!this.settings.isMultiDevice()) {
            this.settings.saveDeviceRecord(normalized, DeviceModels.getModelName(preset), "mi", "", "mi");
        }
        // Only a label that equals a preset label is cleared. Custom labels are kept.
        if (DeviceModels.isKnownModel(this.settings.getDeviceAlias(normalized))) {
            this.settings.setDeviceAlias(normalized, "");
        }
        // Resetting state, key tracking and failure counts ensures events from the previous
        // configuration do not count toward the new one.
        if (this.settings.isGattConfirmed(normalized)) this.settings.setGattOk(false);
        this.lastSeenTimes.remove(normalized);
        this.failureCounts.remove(normalized);
        this.deviceNames.put(normalized,
                "\u914d\u7f6e\u5df2\u4fdd\u5b58\uff0c\u5c1a\u672a\u9a8c\u8bc1\uff1a\u8bf7\u6309\u4e00\u4e0b\u5b9e\u9645\u6309\u952e");
        onDeviceConfigChanged(normalized);
        logAndBroadcast("\u7c73\u5bb6\u534f\u8bae\u5df2\u4fdd\u5b58 mac=" + normalized + " preset=" + preset
                + "\uff0c\u7b49\u5f85\u89e3\u5bc6\u4e8b\u4ef6\u9a8c\u8bc1");
        publishDeviceList();
    }

    public void refreshSession() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // This runs later on the main looper, so destruction is checked again
                        // here.
                        if (destroyed || session == null) {
                            return;
                        }
                        endActiveSession();
                        if (session.isShowing() && session.isPendingReady() && !session.isLocked()) {
                            String mac = session.getCurrentKey();
                            ActionConfig config = settings.getDeviceOperation(mac);
                            SchemeSet.PlanSetConfig plan = config.activeKnobTemplate();
                            boolean valid = config.valid;
                            MenuNavigator state;
                            FloatingSelector selector;
                            if (valid && plan != null) {
                                boolean sameMenu;
                                // sameMenu means the menu for this same device is already open, so
                                // the current label is kept instead of the plan name.
                                if (mac.equals(currentMenuKey) && menuOpen) {
                                    sameMenu = true;
                                } else {
                                    sameMenu = false;
                                }
                                // A disabled plan hides the selector unless its menu is already
                                // open.
                                if (!plan.enabled && !sameMenu) {
                                    session.reset();
                                } else {
                                    String label;
                                    if (sameMenu) {
                                        // The char code 124 is '|', so this takes the text after
                                        // the last '|'. With no '|', lastIndexOf gives -1 and the
                                        // whole string is used.
                                        label = pendingDetail.substring(pendingDetail.lastIndexOf(124) + 1);
                                    } else {
                                        label = plan.selectedPlan().templateOf().title;
                                    }
                                    buildMenuState(mac, plan, plan.selectedPlan(), label, sameMenu);
                                    // buildMenuState must have stored a state under pendingDetail,
                                    // or this lookup returns null.
                                    state = activeStates.get(pendingDetail);
                                    state.exitRotation();
                                    selector = session;
                                    selector.applyState(state);
                                }
                            } else if (valid && "menu".equals(config.mode)) {
                                selector = session;
                                state = getOrCreateRelayState(mac, config);
                                selector.applyState(state);
                            } else {
                                session.hide();
                            }
                        } else {
                            session.hide();
                        }
                        // While the car is connected, a selector that is not interactive is also
                        // made invisible.
                        if (carConnected && !session.isInteractive()) {
                            setSelectorVisible(false);
                        }
                    }
                }
        );
    }

    void resumeEvcc() {
        CarFeatureController executor = this.commandExecutor;
        if (executor != null) {
            executor.resume();
        }
    }

    public void setFilterEnabled(boolean enabled) {
        if (this.deviceFilter == null) {
            return;
        }
        // Scanning is stopped before the filter changes, and the list is then pruned and
        // republished.
        stopScanning();
        this.deviceFilter.setEnabled(enabled);
        // drop devices hidden by the new filter setting
        Iterator<String> iterator = this.discoveredDevices.keySet().iterator();
        while (iterator.hasNext()) {
            if (isFilteredOut(iterator.next())) {
                // Removing through the iterator is the only way to drop entries while walking
                // keySet without a ConcurrentModificationException.
                iterator.remove();
            }
        }
        pruneChangedDevices();
        publishDeviceList();
    }

    /** A discovered device the enabled filter does not accept is left out of the list. */
    private boolean isFilteredOut(String mac) {
        DeviceInfo info = this.discoveredDevices.get(mac);
        return this.deviceFilter != null && info != null && !this.deviceFilter.accepts(info.name);
    }

    /** Scan list filter: while enabled only names the knob protocol knows (knobs and buttons) pass. */
    static final class DeviceFilter {
        private boolean enabled;

        void setEnabled(boolean enabled) { this.enabled = enabled; }

        boolean accepts(String name) { return !enabled || ModelCodeChecker.isKnownRemote(name); }
    }

    public void usePlainBroadcast(String mac) {
        String normalized = DeviceRepository.normalizeKey(mac);
        DeviceRepository.DeviceInfo entry = this.settings.findProfile(normalized);
        // Ignored unless the device exists and uses the "mi" protocol.
        if (entry != null && "mi".equals(entry.brand)) {
            this.bindKeyStore.removeDevice(normalized);
            if (DeviceModels.isKnownModel(this.settings.getDeviceAlias(normalized))) {
                this.settings.setDeviceAlias(normalized, "");
            }
            if (this.settings.isGattConfirmed(normalized)) this.settings.setGattOk(false);
            this.lastSeenTimes.remove(normalized);
            this.failureCounts.remove(normalized);
            this.deviceNames.put(normalized,
                    "\u666e\u901a\u5e7f\u64ad\u914d\u7f6e\u5df2\u4fdd\u5b58\uff0c\u5c1a\u672a\u9a8c\u8bc1\uff1a\u8bf7\u6309\u4e00\u4e0b\u6309\u94ae");
            onDeviceConfigChanged(normalized);
            publishDeviceList();
        }
    }

    public void scheduleTimeout(String note) {
        this.mainHandler.removeCallbacks(this.diagnosticsTask);
        // The two-minute collection ends here; its id stays for the upload.
        if (this.controlQueue.isActive()) {
            this.controlQueue.end(note);
        }
    }

    public void sendRgbColor(int red, int green, int blue) {
        if (!LicenseManager.isLicensed(this)) return;
        resetTimers();
        DeviceRepository current = this.settings;
        String protocol = current.getDeviceNameOf(current.getCurrentMac());
        byte[] powerOn = ModelCodeChecker.buildCmdType6IfCapable(protocol, true);
        byte[] rgb = ModelCodeChecker.buildCmdType5IfCapable(protocol,
                clampByte(red), clampByte(green), clampByte(blue));
        // Protocols without RGB commands return null, and then nothing is written.
        if (powerOn == null || rgb == null) {
            logAndBroadcast("\u5f53\u524d\u8bbe\u5907\u534f\u8bae\u672a\u5b9a\u4e49 RGB \u706f\u5149\u63a7\u5236");
            return;
        }
        // power on first, then send the target color
        if (!this.gattClient.send(powerOn)) return;
        this.delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The client field is read when the task runs, 150ms after the power-on write.
                KnobService.this.gattClient.send(rgb);
            }
        }, 150L);
    }

    KnobController getKnobConnection() {
        return this.knobConnection;
    }

    /**
     * Returns an empty string on success and also when the device already exists; any non-empty
     * result is an error message.
     */
    public String addEmulatedDevice(String mac) {
        if (!SimulatedDevices.isEmulator()) {
            return "\u4ec5\u5728 Android \u6a21\u62df\u5668\u4e2d\u4f7f\u7528";
        }
        SimulatedDevices.DeviceModel profile = SimulatedDevices.findDevice(mac);
        if (profile == null) {
            return "\u672a\u77e5\u6a21\u62df\u8bbe\u5907";
        }
        if (this.settings.hasDevice(mac)) {
            return "";
        }
        this.settings.saveDeviceProfile(mac, profile.displayName, profile.category, "\u6a21\u62df\u8bbe\u5907", profile.brand);
        this.settings.setDeviceAlias(mac, "\u6a21\u62df \u00b7 " + profile.displayName);
        this.settings.setDeviceEnabled(mac, true);
        if (!this.settings.isMultiDevice()) {
            this.settings.saveDeviceRecord(mac, profile.displayName, profile.category, "\u6a21\u62df\u8bbe\u5907", profile.brand);
        }
        ActionConfig operationMode = this.settings.getDeviceOperation(mac);
        // An operation mode is chosen only if none is set, so an existing choice is kept.
        if (!operationMode.hasContent()) {
            operationMode.mode = ButtonActions.isMultiPress(profile.listGestures()) ? "menu" : "direct";
            if (!this.settings.saveBinding(mac, operationMode)) {
                return "\u64cd\u4f5c\u65b9\u5f0f\u4fdd\u5b58\u5931\u8d25";
            }
            if ("menu".equals(operationMode.mode)) {
                // A menu is built and saved only for menu mode, after the mode itself saved
                // successfully.
                CarHeaderUpdater.prepareMenuLibrary(this, this.settings, this.functionCatalog, new CarControl(this));
                this.settings.saveMenuVisibility(mac, this.functionCatalog.allBindings(),
                        CarHeaderUpdater.collectEnabledKeys(this.functionCatalog));
            }
        }
        logAndBroadcast("\u5df2\u6dfb\u52a0\u6a21\u62df\u8bbe\u5907\uff1a" + profile.displayName);
        return "";
    }

    String adjustLight(String setting, int value) {
        if (LicenseManager.isLicensed(this) && isCommandExecutorReady()) {
            CarFeatureController executor = this.commandExecutor;
            if (executor != null) {
                AccountStore light = executor.getLightController();
                String result;
                String summary;
                if ("brightness".equals(setting)) {
                    result = light.setBrightness(value);
                    summary = "\u4eae\u5ea6 \u2192 " + light.getBrightness() + "%";
                } else if ("temperature".equals(setting)) {
                    result = light.setTemperature(value);
                    summary = "\u8272\u6e29 \u2192 " + light.getTemperature() + " K";
                } else if ("hue".equals(setting)) {
                    result = light.setHue(value);
                    summary = "\u8272\u5f69 \u2192 " + light.getHue() + "\u00b0";
                } else if ("saturation".equals(setting)) {
                    result = light.setSaturation(value);
                    summary = "\u9971\u548c\u5ea6 \u2192 " + light.getSaturation() + "%";
                } else if ("effect".equals(setting)) {
                    result = light.setEffect(value);
                    summary = "\u6548\u679c \u2192 " + EffectCatalog.nameOf(light.getEffect());
                } else {
                    // An unknown setting returns before anything is sent to the light.
                    return "\u672a\u77e5\u706f\u5149\u8bbe\u7f6e";
                }
                // only a command that was actually sent gets the summary
                if (!result.startsWith("\u5df2\u5411")) {
                    return result;
                }
                String message = "\u6d41\u5149 190 " + summary;
                if (this.settings.isOperationToastEnabled() && this.session != null) {
                    // Feedback is posted to the main looper, so it runs after this method returns.
                    this.mainHandler.post(() -> showToast(message, true));
                }
                return message;
            }
        }
        return "\u5409+ \u6388\u6743\u6216 EVCC \u6743\u9650\u5c1a\u672a\u5c31\u7eea";
    }

    public void onForeground() {
        DeviceRepository current = this.settings;
        if (current != null && current.isEnabled() && this.settings.isMultiDevice()) {
            // While paused, a foreground event takes the full Bluetooth wake path instead of just
            // requesting a rescan.
            if (this.paused) {
                onBluetoothWake("foreground", false);
                return;
            }
            this.fastScanUntil = Math.max(this.fastScanUntil, System.currentTimeMillis() + 60000L);
            // Zeroing the restart time makes the next cycle restart scanning immediately.
            this.scanRestartAt = 0L;
            runScanCycle(true, false);
            logAndBroadcast("\u524d\u53f0\u5524\u9192\uff1a\u5df2\u8bf7\u6c42\u4f4e\u5ef6\u8fdf\u91cd\u626b");
        }
    }

    void onBluetoothWake(String reason, boolean userWake) {
        if (!ensureBusinessInit(reason)) return;
        // The EVCC refresh happens before the wake guards, so it runs even when the service turns
        // out to be inactive or disabled.
        if (this.commandExecutor != null && LicenseManager.isLicensed(this)) {
            this.commandExecutor.refresh();
            if (!this.commandExecutor.isConnected()) {
                this.commandExecutor.reconnect();
            }
        }
        clearWakeGuards();
        if (!started || destroyed || this.recoveryController.isRecovering()) return;
        DeviceRepository current = this.settings;
        if (current == null || !current.isEnabled() || this.destroyed) {
            return;
        }
        if (this.paused) {
            this.paused = false;
            logAndBroadcast("\u84dd\u7259\u5524\u9192\uff1a\u8f66\u673a\u5df2\u4eae\u5c4f\uff0c\u6062\u590d\u5916\u8bbe\u8fde\u63a5 reason=" + reason);
        }
        KnobController connection = this.knobConnection;
        if (connection != null) connection.onWake();
        this.scanRestartAt = 0L;
        // A pending reconnect takes priority: the scan decision is skipped completely.
        if (awaitingResume) {
            resumeIfPaused();
            publishDeviceList();
            return;
        }
        // Uses the later of the in-memory and persisted last-seen times. A value of 0 means never
        // seen, and then only userWake makes a supplemental reconnect due.
        long lastSeen = Math.max(this.lastDeviceSeenAt, this.lastActivityMillis);
        // a reconnect is due when the device has been quiet for 5s or the user asked for it
        boolean supplementDue = this.settings.isMultiDevice()
                && ((lastSeen > 0L && System.currentTimeMillis() - lastSeen >= 5000L && started && !destroyed)
                        || userWake);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean adapterReady = adapter != null && adapter.isEnabled();
        if (!adapterReady) {
            logAndBroadcast("\u5524\u9192\u7b49\u5f85\u84dd\u7259\u5c31\u7eea reason=" + reason);
        }
        ScanDecider.ScanAction state = this.wakeStateMachine.decide(
                true, this.autoLock || this.connecting,
                this.scanActive && this.leScanner != null,
                supplementDue, adapterReady, SystemClock.elapsedRealtime());
        // NONE ends the wake with nothing logged and the scan window left as it is.
        if (state == ScanDecider.ScanAction.NONE) return;
        logAndBroadcast("\u5524\u9192\u6062\u590d reason=" + reason + " state=" + state);
        // Math.max keeps any longer fast-scan window already running. It only extends the window
        // to at least 60s from now.
        this.fastScanUntil = Math.max(this.fastScanUntil, System.currentTimeMillis() + 60000L);
        // A full scan reopen happens only for REOPEN_SCAN; other actions run the cycle without
        // reopening.
        runScanCycle(state == ScanDecider.ScanAction.REOPEN_SCAN, supplementDue);
    }

    /** A wake reconnects afresh: reconnect streaks and retry backoff from before the sleep no longer hold. */
    private void clearWakeGuards() {
        this.commandQueue.clear();
        DeviceRepository current = this.settings;
        if (current == null) return;
        for (DeviceRepository.DeviceInfo device : current.loadProfiles()) {
            this.broadcastTracker.clearFailures(device.mac);
        }
    }

    public void setFactoryKnobEnabled(boolean enabled) {
        this.bindKeyStore.setUniversal(enabled);
        if (enabled) {
            DeviceInfo info = getDefaultDevice();
            // Defaults are applied only when the knob is first added, so later user changes
            // survive re-enabling. Disabling only updates the registry and leaves the device entry
            // in place.
            boolean isNew = !this.settings.hasDevice(info.address);
            this.settings.saveDeviceProfile(info.address, info.name, info.kind, "", "geely");
            if (!this.settings.isMultiDevice()) {
                this.settings.saveDeviceRecord(info.address, info.name, info.kind, "", "geely");
            }
            if (isNew) {
                handleMenuRequest(info.address);
                this.settings.setDeviceAlias(info.address, "\u94f6\u6cb3 E5 / \u661f\u8000 8 \u539f\u5382\u4e07\u80fd\u65cb\u94ae");
                this.settings.setControlMode(info.address, "functions");
                this.settings.setSelectorEnabled(info.address, true);
                this.settings.setWakeGestureFor(info.address, "click");
            }
        }
        // The key-server bridge runs only while the factory knob is enabled.
        updateWheelReceiver();
        // The scan window restarts whether the knob was enabled or disabled.
        this.scanRestartAt = 0L;
    }

    public void reconnectLastDevice() {
        connectGatt();
    }

    /**
     * Does nothing unless licensed, the preview is active, the link is ready, and the target
     * supports RGB and is the connected device.
     */
    public void previewRgbColor(int color, Runnable runnable) {
        if (!LicenseManager.isLicensed(this)) {
            return;
        }
        if (this.rgbPreview.isActive() && isLinked()) {
            String mac = this.rgbPreview.getTarget();
            // The generation is captured now so both delayed tasks can tell whether a newer
            // preview has started since.
            long generation = this.rgbPreviewGeneration;
            if (ModelCodeChecker.supportsFullFeatures(this.settings.getDeviceNameOf(mac))) {
                BleController client = this.gattClient;
                if (client != null && mac.equals(client.getAddress())) {
                    String protocol = this.settings.getDeviceNameOf(mac);
                    byte[] powerOn = ModelCodeChecker.buildCmdType6IfCapable(protocol, true);
                    // The ARGB int is unpacked into 8-bit channels, so 0x336699 gives red 51,
                    // green 102, blue 153. The field is updated on every call, even while a
                    // power-on is still pending.
                    byte[] rgb = this.pendingRgbCommand = ModelCodeChecker.buildCmdType5IfCapable(protocol,
                            color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
                    if (powerOn != null && rgb != null) {
                        // power on once; the latest pending color follows after 150ms
                        if (!this.powerOnPending) {
                            if (!this.gattClient.send(powerOn)) {
                                return;
                            }
                            this.powerOnPending = true;
                            this.rgbPreview.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A newer preview bumps rgbPreviewGeneration, so a write
                                    // posted for an older preview is dropped here.
                                    if (generation != KnobService.this.rgbPreviewGeneration) {
                                        return;
                                    }
                                    KnobService.this.powerOnPending = false;
                                    // pendingRgbCommand is read when this runs, not when it was
                                    // posted. Colors that arrive within the 150ms window overwrite
                                    // it, and only the latest one is written.
                                    if (mac.equals(KnobService.this.gattClient.getAddress())
                                            && KnobService.this.pendingRgbCommand != null) {
                                        KnobService.this.gattClient.send(KnobService.this.pendingRgbCommand);
                                    }
                                }
                            }, 150L);
                        }
                        // The completion callback fires 420ms later, and only if no newer preview
                        // started. On every early return above it never runs.
                        this.rgbPreview.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == KnobService.this.rgbPreviewGeneration) {
                                    runnable.run();
                                }
                            }
                        }, 420L);
                    }
                }
            }
        }
    }

    /**
     * The device a colour picker previews on. A new target starts a new preview generation, so
     * writes still posted for the previous one are dropped; an empty target ends the preview.
     */
    private final class RgbPreview {
        private String target = "";

        void setTarget(String mac) {
            target = mac == null ? "" : mac.trim();
            rgbPreviewGeneration++;
            powerOnPending = false;
            pendingRgbCommand = null;
        }

        boolean isActive() { return target.length() > 0; }

        String getTarget() { return target; }

        void postDelayed(Runnable task, long delayMs) { delayHandler.postDelayed(task, delayMs); }
    }

    public String getRecoveryReport() {
        return this.recoveryController.getStatusMessage();
    }

    public String getRecoveryReportIfCurrent(long stateToken) {
        // A stale token returns a fixed notice instead of a report built for an outdated state.
        if (!isStateCurrent(stateToken)) {
            return "\u5409\u8054\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u65e0\u9700\u6309\u65e7\u63d0\u793a\u6062\u590d";
        }
        return getRecoveryReport();
    }

    public String getStatusText() {
        return this.statusText;
    }

    /** Ends the running diagnostics collection with the note given (the relay page does so before its upload). */
    public void setAutoDisconnect(String note) {
        this.mainHandler.removeCallbacks(this.diagnosticsTask);
        if (this.controlQueue.isActive()) this.controlQueue.end(note);
    }

    /** Bought or expired rights change the themes the selector may show. */
    public void onEntitlementsChanged() {
        onThemeChanged();
    }

    /** Why the overlay preview did not start (the selector's pending text), or "". */
    public String getPreviewError() {
        return this.session == null ? "" : this.session.getPendingText();
    }

    /** The selector's bar and value panel as placed windows, shown in edit mode while a preview runs. */
    private PickerKinds overlayLayout;

    /** Shows the overlay panels for the device in edit mode, so the theme pages can place them. */
    private void showOverlayLayout(String key, PickerKinds.PanelMode mode, String target, int flags) {
        if (this.overlayLayout == null) {
            this.overlayLayout = new PickerKinds(this, this.settings, new PickerKinds.OverlayCallback() {
                @Override
                public void onDraggingChanged(boolean dragging) {
                }

                @Override
                public void onBoundsReported(int left, int top, int right, int bottom) {
                }
            });
        }
        List<FunctionCatalog.Binding> items = FunctionCatalog.selectableBindings(this.functionCatalog.visibleBindings());
        try {
            this.overlayLayout.apply(key, items, 0, "--", items.isEmpty() ? null : items.get(0), true, flags, mode, target);
            // The geometry from before the preview, which 取消 puts back (isFlowActive).
            this.overlayLayout.startPreview();
        } catch (RuntimeException e) {
            // Without the overlay permission or display the panels stay hidden and the editor reports the preview as ended.
            logAndBroadcast("悬浮窗预览未显示: " + e.getMessage());
        }
    }

    /** Screen size, then x, y, width and height of the shown "bar" or "panel", margin and limits; null when not shown. */
    public float[] getSensorValues(String key) {
        return this.overlayLayout == null ? null : this.overlayLayout.getLayoutMetrics(key);
    }

    /** Sizes and places a shown preview panel (all in basis points); save stores the result. */
    public boolean canStartMode(String key, int widthBp, int heightBp, int xBp, int yBp, boolean save) {
        return this.overlayLayout != null && this.overlayLayout.setBounds(key, widthBp, heightBp, xBp, yBp, save);
    }

    /** Clears the stored place and size of the shown preview panels and puts them back at their defaults. */
    public boolean resetPreviewPositions() {
        return this.overlayLayout != null && this.overlayLayout.resetPositions();
    }

    /** Centres the shown preview panels horizontally and/or vertically and saves them. */
    public boolean isCenteredIn(boolean horizontal, boolean vertical) {
        return this.overlayLayout != null && this.overlayLayout.centerPanels(horizontal, vertical);
    }

    /** A state token is the settings revision a caller saw; any device or enable change makes it stale. */
    private boolean isStateCurrent(long stateToken) {
        return this.settings != null && this.settings.getEnabledRevision() == stateToken;
    }

    public void refreshEvccVariables() {
        CarFeatureController executor = this.commandExecutor;
        if (executor != null) {
            requestVariables();
        }
    }

    public void cancelIdleStop() {
        this.mainHandler.removeCallbacks(this.idleTask);
        if (!this.destroyed) {
            startForegroundMode();
        }
    }

    public long getLastUploadTime() {
        return this.lastUploadTime;
    }

    /**
     * Drops every cached and verified state for the device, so it must be verified again by a real
     * key press.
     */
    public void onDeviceConfigChanged(String mac) {
        clearSessionsFor(DeviceRepository.normalizeKey(mac));
        KnobController connection = this.knobConnection;
        if (connection != null) {
            connection.removeDevice(mac);
        }
        refreshOptionAvailability();
        String normalized = DeviceRepository.normalizeKey(mac);
        FloatingSelector aux = this.auxSession;
        if (aux != null && normalized.equals(aux.getDeviceMac())) {
            aux.reset();
        }
        if (wakeController.isBoundAction(normalized)) {
            removeTask("\u8bbe\u5907\u914d\u7f6e\u5df2\u6539\u53d8");
        }
        CarFeatureController executor = this.commandExecutor;
        if (executor != null) {
            // Executor cache keys for a device start with the normalized MAC followed by "|".
            executor.speakWithText(normalized + "|");
        }
        this.lastSeenTimes.remove(normalized);
        this.deviceNames.remove(normalized);
        this.actionQueue.clearKey(normalized);
        FloatingSelector current = this.session;
        if (current != null && normalized.equals(current.getDeviceMac())) {
            this.sessionVerified = false;
            this.session.reset();
            // Clearing the target before setting it again forces a target change even though the
            // MAC is the same.
            this.session.setTarget("");
            this.session.setTarget(normalized);
        }
    }

    private long runningSinceMillis;

    private boolean dualPending;

    private int colorA;

    private int colorB;

    public void uploadLog(String message) {
        // The device id is read once, so every progress and result message shows the same id.
        String deviceId = getShortDeviceId();
        LogUploader uploader = bleCallbacks;
        // No uploader yet, so the failure is reported with progress -1.
        if (uploader == null) {
            broadcastLogUpload("日志服务未就绪 · 设备标识 " + deviceId, false, -1);
            return;
        }
        uploader.uploadAsync(
                message,
                new LogUploader.ProgressListener() {
                    @Override
                    public void onProgress(int done, int total, int percent) {
                        Intent intent = new Intent(ACTION_LOG_UPLOAD);
                        intent.setPackage(getPackageName());
                        intent.putExtra("msg", "正在上传 " + done + "/" + total + " 条（" + percent + "%）");
                        intent.putExtra("ok", true);
                        intent.putExtra("progress", percent);
                        intent.putExtra("done", false);
                        sendBroadcast(intent);
                    }
                },
                new LogUploader.ResultListener() {
                    @Override
                    public void onFinished(int confirmed, String error, String digest) {
                        // A null or empty error means success. With 0 confirmed entries, the log
                        // is reported as already synced.
                        if (error == null || error.length() <= 0) {
                            if (confirmed == 0) {
                                broadcastLogUpload("日志已同步 · 设备标识 " + deviceId, true, 100);
                                return;
                            }
                            // The report digest is appended only when non-empty.
                            String digestLine = digest == null || digest.length() == 0 ? "" : " · 报告 " + digest;
                            broadcastLogUpload("日志上传成功，共 " + confirmed + " 条" + digestLine + "（按车型/车辆保存）· 设备标识 " + deviceId, true, 100);
                            return;
                        }
                        broadcastLogUpload("日志上传失败: " + error + " · 设备标识 " + deviceId, false, -1);
                    }
                }
        );
    }

    void notifyStatus(String message) {
        logAndBroadcast(message);
    }

    public long getElapsedMillis() {
        // runningSinceMillis of 0 means the timer is not running. Math.max keeps a backward clock
        // step from subtracting time. For example, 5000 ms accumulated plus 2000 ms running gives
        // 7000.
        long elapsed = runningSinceMillis == 0L ? 0L : System.currentTimeMillis() - runningSinceMillis;
        return accumulatedMillis + Math.max(0L, elapsed);
    }

    boolean checkPermissions() {
        return StorageUnlockCheck.isUserUnlocked(this);
    }

    /**
     * Returns false without touching the light when unlicensed. Once licensed, a missing
     * capability or frame returns supportsRgbLight(), and a failed colour write returns
     * canWriteLight(), so true here does not prove the effect was applied.
     */
    public boolean applyLightEffect(String mode, int color1, int color2) {
        if (!LicenseManager.isLicensed(this)) {
            return false;
        }
        resetTimers();
        DeviceRepository repo = settings;
        // A device with no stored capability flags gets no frames at all.
        if (!repo.hasCapabilityFlags(repo.getCurrentMac())) {
            return supportsRgbLight();
        }
        String status;
        // Breath asks for frame type 2, while dual and solid both use type 3. A null frame means
        // the device name is not capable of that type.
        if ("breath".equals(mode)) {
            byte[] frame = ModelCodeChecker.buildCmdType1IfCapable(repo.getDeviceNameOf(repo.getCurrentMac()), 2);
            if (frame == null) {
                return supportsRgbLight();
            }
            // The base colour is written first and the mode frame follows 180 ms later on the main
            // looper, so the frame arrives after the colour. If the colour write fails, nothing is
            // scheduled.
            if (!sendLedColor(color1)) {
                return canWriteLight();
            }
            delayHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            gattClient.send(frame);
                        }
                    },
                    180L
            );
            status = "灯效：呼吸渐变";
        } else if ("dual".equals(mode)) {
            // colorA and colorB are stored before any write, because lightTask reads them later to
            // switch in the second colour.
            colorA = color1;
            colorB = color2;
            dualFlag = false;
            byte[] frame = ModelCodeChecker.buildCmdType1IfCapable(repo.getDeviceNameOf(repo.getCurrentMac()), 3);
            if (frame == null) {
                return supportsRgbLight();
            }
            if (!sendLedColor(color1)) {
                return canWriteLight();
            }
            // Set only after the first colour write succeeded. The frame goes out 160 ms later and
            // lightTask at 750 ms, so the alternation starts after the mode frame.
            dualPending = true;
            delayHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            gattClient.send(frame);
                        }
                    },
                    160L
            );
            // The second color is switched in later by lightTask.
            delayHandler.postDelayed(lightTask, 750L);
            status = "灯效：双色交替";
        } else {
            byte[] frame = ModelCodeChecker.buildCmdType1IfCapable(repo.getDeviceNameOf(repo.getCurrentMac()), 3);
            if (frame == null) {
                return supportsRgbLight();
            }
            if (!sendLedColor(color1)) {
                return canWriteLight();
            }
            delayHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            gattClient.send(frame);
                        }
                    },
                    180L
            );
            status = "灯效：纯色模式";
        }
        logAndBroadcast(status);
        return true;
    }

    /**
     * Unbinds one device but keeps its configuration and automation rules. An unknown key returns
     * without side effects.
     */
    public void removeDevice(String mac) {
        String normalized = DeviceRepository.normalizeKey(mac);
        if (!settings.hasDevice(normalized)) {
            return;
        }
        // The active session for this device is ended before its queues and caches are cleared
        // below.
        FloatingSelector activeSel = activeController;
        if (activeSel != null && normalized.equals(activeSel.getCurrentKey())) {
            endActiveSession();
        }
        CarFeatureController feature = commandExecutor;
        if (feature != null) {
            feature.speakWithText(normalized + "|");
        }
        KnobController manager = knobConnection;
        if (manager != null) {
            manager.removeDevice(normalized);
        }
        // Bumping the binding revision makes isLinked() reject a link opened under the previous
        // revision.
        settings.bumpBindingRevision(normalized);
        commandQueue.forget(normalized);
        PeripheralProtocolStore store = bindKeyStore;
        if (store != null) {
            store.removeDevice(normalized);
            // Removing this one fixed address also turns off the universal flag in the protocol
            // store.
            if ("02:45:56:43:43:01".equals(normalized)) {
                bindKeyStore.setUniversal(false);
            }
        }
        actionQueue.clearKey(normalized);
        attemptCounts.remove(normalized);
        broadcastDeduplicator.invalidate(normalized);
        // Clears every entry whose key starts with the normalized MAC, not only the exact key.
        removeKeysWithPrefix(deviceLastSeen, normalized);
        removeKeysWithPrefix(lastSeenByMac, normalized);
        updateWheelReceiver();
        cancelDelayedFor(normalized);
        BleController gatt = gattClient;
        // The GATT link is torn down only when it belongs to the removed device. autoLock is
        // lifted and paused time flushed after the reset.
        if (gatt != null && normalized.equals(gatt.getAddress())) {
            mainHandler.removeCallbacks(disconnectTask);
            resetTimers();
            gattClient.reset();
            autoLock = false;
            flushPausedTime();
            resumeIfPaused();
        }
        FloatingSelector sessionSel = session;
        // If the selector showed this device, it is rebound to the current MAC rather than left
        // empty.
        if (sessionSel != null && normalized.equals(sessionSel.getCurrentKey())) {
            carConnected = false;
            session.reset();
            session.bindMac(settings.getCurrentMac());
            refreshOptionAvailability();
        }
        settings.saveDevicesExcept(normalized);
        logAndBroadcast("已删除设备并解除绑定 " + normalized + "，保留配置和自动化规则");
        // Counts the profiles that remain after removal.
        updateStatus("已绑定 " + settings.loadProfiles().size() + " 台设备");
    }

    public long getStartTime() {
        return disconnectCount;
    }

    void releaseDevice(String mac) {
        String normalized = DeviceRepository.normalizeKey(mac);
        FloatingSelector sel = session;
        if (sel != null && normalized.equals(sel.getCurrentKey())) {
            cancelAutoLock();
            // The selector is reset only when its pending state is ready and it is not locked, so
            // a locked selector survives release.
            if (session.isPendingReady() && !session.isLocked()) {
                session.reset();
            }
        }
        activeStates.remove(normalized);
        clearSessionsFor(normalized);
    }

    /**
     * True only when the service is alive, not auto-locked, the GATT link is ready, listening is
     * enabled, and gattDeviceRevision still matches the stored revision for that address.
     */
    public boolean isLinked() {
        if (destroyed || autoLock) {
            return false;
        }
        BleController gatt = gattClient;
        if (gatt == null || !gatt.isReady()) {
            return false;
        }
        if (settings == null || !settings.isEnabled()) {
            return false;
        }
        return settings.matchesDeviceRevision(gattClient.getAddress(), gattDeviceRevision);
    }

    void tickUp() {
        // The counter is bumped on the calling thread, and only the notification is posted to the
        // main looper.
        lastPollTime += 1L;
        mainHandler.post(() -> notifySession());
    }

    public void applyGattMode(String mac) {
        String normalized = DeviceRepository.normalizeKey(mac);
        // An empty key, for example from a blank MAC, does nothing.
        if (normalized.length() == 0) {
            return;
        }
        // Enhanced mode needs both GATT support and the per-device enhance setting.
        boolean enhanced = settings.isKnobNavigable(normalized) && settings.isGattEnhanced(normalized);
        if (!enhanced) {
            cancelDelayedFor(normalized);
        }
        if (enhanced) {
            connectGatt();
        }
        BleController gatt = gattClient;
        // Only the current link is closed or re-armed, and only when it belongs to this device.
        // When enhancement is off, traffic falls back to advertising scans.
        if (gatt != null && normalized.equals(gatt.getAddress())) {
            if (!enhanced) {
                gatt.reset();
                logAndBroadcast("已关闭 " + normalized + " 的 GATT 加速通道，继续使用广播");
                updateStatus("扫描中(广播)");
            } else {
                scheduleIdleDisconnect();
            }
        }
    }

    public boolean isSelectedConnected() {
        return restoreNativeLighting(settings.getCurrentMac());
    }

    void postStatusUpdate() {
        mainHandler.post(() -> dismissOverlays());
    }

    public void onDeviceChanged(String mac) {
        if (gattClient != null && DeviceRepository.normalizeKey(mac).equals(gattClient.getAddress())) {
            scheduleIdleDisconnect();
        }
    }

    public void verifyGatt(String mac) {
        Map<String, DeviceInfo> map = devices;
        String kind = "";
        // Scan results are keyed by upper-case MAC, and a null MAC looks up "".
        DeviceInfo info = map.get(mac == null ? "" : mac.toUpperCase());
        DeviceRepository.DeviceInfo entry = settings.findProfile(mac);
        // The kind from a live scan wins over the stored profile.
        if (info != null) {
            kind = info.kind;
        } else if (entry != null) {
            kind = entry.kind;
        }
        // Sticker devices use advertisements only, so no GATT check is made.
        if ("sticker".equals(kind)) {
            logAndBroadcast("灵动贴日常按键使用广播，长按后直接在扫描列表绑定，无需 GATT 验证");
            return;
        }
        BluetoothDevice device;
        if (info != null) {
            device = info.device;
        } else {
            device = null;
        }
        // When the device was not seen in a scan, a device object is built from the MAC through
        // the default adapter.
        if (device == null) {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter != null && mac != null) {
                device = defaultAdapter.getRemoteDevice(mac);
            }
        }
        if (device == null) {
            logAndBroadcast("GATT 验证失败: 无设备对象");
            return;
        }
        logAndBroadcast("GATT 验证 bond=" + device.getBondState() + " mac=" + mac);
        connectGatt(device, true);
    }

    String getExecutorStatus() {
        CarFeatureController feature = commandExecutor;
        return feature == null ? "后台服务尚未就绪" : feature.getSayStatus();
    }

    public void stopSessionA() {
        FloatingSelector sel = session;
        if (sel != null) {
            sel.close();
        }
        if (overlayLayout != null) {
            overlayLayout.reset();
        }
    }

    public void runAction(String action, int steps) {
        // Stop actions are handled before the license check, so background stop, Say stop and
        // audio stop still work unlicensed.
        FunctionCatalog catalog = functionCatalog;
        if (catalog != null) {
            FunctionCatalog.Binding binding = catalog.findBinding(action);
            if (binding != null && BroadcastPolicy.isBackgroundStop(binding.action)) {
                String text = BroadcastPolicy.dispatchAction(this, binding.action);
                logAndBroadcast(text);
                dispatchFunction(binding, "app", "", text, false, true, false, true);
                return;
            }
        }
        if (catalog != null) {
            FunctionCatalog.Binding binding = catalog.findBinding(action);
            if (binding != null && BroadcastPolicy.isLegacyTalkAction(binding.action)) {
                // Of the legacy talk actions, only "say-stop-talk:" still works. The others only
                // tell the user to rebind.
                if ("say-stop-talk:".equals(binding.action)) {
                    stopAllAudio();
                } else {
                    logAndBroadcast("旧版 Say 喊话方式已移除，请在 Say 功能中重新添加“Say 开始喊话”和“Say 停止喊话”，再重新绑定。");
                    recordMessage("app", "", "旧版 Say 喊话方式已移除，请在 Say 功能中重新添加“Say 开始喊话”和“Say 停止喊话”，再重新绑定。");
                }
                return;
            }
            if (binding != null && AudioFunctions.isStopAction(binding.action)) {
                if ("audio_stop_all".equals(binding.action)) {
                    stopAllAudio();
                } else {
                    refreshAll();
                }
                return;
            }
        }
        if (!LicenseManager.isLicensed(this)) {
            return;
        }
        // When the action is not a supported target and EVCC is not ready, only cabin features may
        // still run.
        if (!isSupportedTarget(action) && !isCommandExecutorReady()) {
            CarFeatureController feature = commandExecutor;
            if (feature == null) {
                logAndBroadcast("试运行失败：EVCC 状态不可用，请为吉+开启全部权限后重试");
                return;
            }
            FunctionCatalog lookup = functionCatalog;
            if (lookup == null || !feature.isCabinFeature(lookup.findBinding(action))) {
                logAndBroadcast("试运行失败：EVCC 状态不可用，请为吉+开启全部权限后重试");
                return;
            }
        }
        if (wakeController.isActive()) {
            logAndBroadcast("请先退出玩法再试运行");
            return;
        }
        if (commandExecutor == null) {
            logAndBroadcast("试运行失败: 执行器尚未就绪");
            return;
        }
        String key;
        if (action == null) {
            key = "";
        } else {
            key = action.trim();
        }
        // Only system, function, dispatcher-known or EVCC action keys are run. Anything else,
        // including a null action, is logged as unknown.
        if (DeviceRepository.isKnownFunction(key) || DeviceRepository.isFunctionAction(key) || ActionDispatcher.isKnownAction(key) || CapabilityStore.isEvccActionKey(key)) {
            UsageTracker.getInstance(this).recordUsageToday();
            // Steps are clamped to -20..20, so 35 becomes 20 and -50 becomes -20, and the change
            // is logged.
            int max = Math.max(-20, Math.min(20, steps));
            if (max != steps) {
                logAndBroadcast("试运行步数已限制为 " + max + "（请求 " + steps + "）");
            }
            if (ActionDispatcher.isKnownAction(key)) {
                showStatusText(key);
            } else {
                String label;
                if (CapabilityStore.isEvccActionKey(key)) {
                    logAndBroadcast("试运行 EVCC 动作 " + CapabilityStore.evccActionName(key));
                    commandExecutor.startEvccAction(CapabilityStore.evccActionName(key));
                    label = formatCommandLabel(key, max);
                } else {
                    if (DeviceRepository.isFunctionAction(key)) {
                        FunctionCatalog.Binding binding = functionCatalog.findBinding(key);
                        if (binding == null) {
                            logAndBroadcast("试运行失败: 功能不存在 " + DeviceRepository.stripPrefixIfValid(key));
                            return;
                        }
                        logAndBroadcast("试运行功能 " + binding.title + " steps=" + max);
                        // The resolved step is used only for the description. The dispatch itself
                        // gets the clamped value.
                        int resolved = ButtonDirectionCodec.resolveStep(binding, max, false);
                        // Repeatable bindings are dispatched step by step, and the others have
                        // their option written once, silently.
                        if (ButtonDirectionCodec.canStepRepeat(binding, false)) {
                            commandExecutor.dispatchFeature(binding, max, "", "|", null);
                        } else {
                            commandExecutor.applyControl(binding, max);
                        }
                        // Special, playback, Say, local ADB and EVA actions record no message
                        // here.
                        if (!StateStepper.isSpecialKey(binding.action) && !PlaybackUri.isKnown(binding.action) && !BroadcastPolicy.hasActionPrefix(binding.action) && !AdbCommands.isLocalAdbCommand(binding.action) && !ReadyChecker.isEvaAction(binding.action)) {
                            dispatchFunction(binding, "app", "", describeAdjustment(binding, resolved, ""), false, true, false, true);
                        }
                        return;
                    }
                    if ("SELECTOR".equals(key)) {
                        session.open(settings.getSelectorDuration());
                        logAndBroadcast("试运行 功能选择器 → 展开");
                        return;
                    }
                    logAndBroadcast("试运行 " + DeviceRepository.describeCommand(key) + " steps=" + max);
                    commandExecutor.executeActionWithDefault(key, max);
                    // Playback URIs record no message.
                    if (PlaybackUri.isKnown(key)) {
                        return;
                    }
                    label = formatCommandLabel(key, max);
                }
                recordMessage("app", "", label);
            }
        } else {
            logAndBroadcast("试运行失败: 未知动作 " + key);
        }
    }

    public boolean startAuto(String mac) {
        return runActionWith(mac, PickerKinds.PanelMode.AUTO, null);
    }

    public void toggleState() {
        DeviceRepository repo = settings;
        repo.setGattEnhance(repo.getCurrentMac(), false);
        applyGattMode(settings.getCurrentMac());
    }

    public void ensureAdvertising() {
        if (!isKeepAliveActive()) {
            setBondEnabled(true);
        }
        startScanner();
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // The battery session starts only when listening is enabled, the service is alive and not
        // paused or recovering, the screen is on and Bluetooth is on.
        if (scanner != null && settings.isEnabled() && !destroyed && !paused && !recovery.isRecovering() && isScreenOn() && defaultAdapter != null && defaultAdapter.isEnabled()) {
            scanner.startSession();
        }
    }

    public void stopSessionB() {
        FloatingSelector sel = session;
        if (sel != null) {
            sel.closeAll();
        }
    }

    public void runActions(List<String> actions, int steps) {
        // Each action runs on its own with the same step count. A failure in one does not stop the
        // rest.
        if (actions != null && !actions.isEmpty()) {
            for (String action : actions) {
                runAction(action, steps);
            }
            return;
        }
        logAndBroadcast("试运行失败: 动作列表为空");
    }

    public boolean runActionWith(String action, PickerKinds.PanelMode mode, String label) {
        return dispatchCommand(action, mode, label, 3);
    }

    public long getLastScanTime() {
        return lastScanTime;
    }

    public void onPowerChanged() {
        if (settings == null || destroyed) {
            return;
        }
        EvaManager.getInstance(this).onEnvironmentChanged();
        if (scanner != null && !settings.isEnabled()) {
            scanner.stop();
        }
        if (wakeController.isActive() && !isReadyToRun()) {
            removeTask("外设监听状态已改变");
        }
        updateWheelReceiver();
        removeStaleSessions();
        if (knobConnection != null) {
            for (DeviceRepository.DeviceInfo entry : settings.loadProfiles()) {
                knobConnection.onConditionChanged(entry.mac);
            }
        }
        long revision = settings.getEnabledRevision();
        int changed;
        // A change is any difference from the last enabled revision seen. On the first call
        // sessionVersion is still 0, so any non-zero revision counts as changed.
        if (sessionVersion != revision) {
            changed = 1;
        } else {
            changed = 0;
        }
        sessionVersion = revision;
        // Disabling or a revision change tears everything down. Sessions and recovery are stopped
        // first, then queues, callbacks, scanning, the GATT link and the caches.
        if (!settings.isEnabled() || changed != 0) {
            endActiveSession();
            clearAllSessions();
            recovery.abortRecovery("外设监听状态已改变");
            commandQueue.clear();
            CarFeatureController feature = commandExecutor;
            if (feature != null) {
                feature.stopSpeak();
            }
            if (commandExecutor != null) {
                for (DeviceRepository.DeviceInfo entry : settings.loadProfiles()) {
                    commandExecutor.speakWithText(entry.mac + "|");
                }
            }
            actionQueue.clearAll();
            mainHandler.removeCallbacks(reconnectTask);
            mainHandler.removeCallbacks(delayedTask);
            mainHandler.removeCallbacks(disconnectTask);
            pendingMac = "";
            lastDeviceSeenAt = 0L;
            active = false;
            stopScanning();
            resetTimers();
            BleController gatt = gattClient;
            if (gatt != null) {
                gatt.reset();
            }
            autoLock = false;
            flushPausedTime();
            collectionDone = false;
            attemptCounts.clear();
            broadcastDeduplicator.clear();
            deviceLastSeen.clear();
            lastSeenByMac.clear();
            expiryByMac.clear();
            FloatingSelector sel = session;
            if (sel != null) {
                sel.reset();
            }
        }
        // When disabled, the method returns after teardown, so no scan or GATT connect starts.
        if (!settings.isEnabled()) {
            updateStatus("外设已暂停");
            return;
        }
        if (changed != 0) {
            // Idle tracking restarts only after an actual revision change.
            lastIdleMillis = 0L;
            refreshOptionAvailability();
            refreshAll();
        }
        if (isKeepAliveActive()) {
            startScanner();
        }
        connectGatt();
        broadcastGattState();
    }

    public void runActionArray(String[] actions, int steps) {
        List<String> list = new ArrayList<>();
        // A null array becomes an empty list, which runActions reports as failure. Null elements
        // are passed through and run as unknown actions.
        if (actions != null) {
            for (String action : actions) {
                list.add(action);
            }
        }
        runActions(list, steps);
    }
    private volatile boolean dumping;

    public boolean dispatchCommand(String command, PickerKinds.PanelMode panelMode, String action, int i) {
        if (!LicenseManager.isLicensed(this)) {
            return false;
        } else if (session != null && DisplayHelper.findDisplayById(this, settings.getSelectorDisplayId())!=null && session.isReady()) {
            session.sendInput(command, panelMode, action, i);
            showOverlayLayout(command, panelMode, action, i);
            return session.isShowing();
        } else {
            return false;
        }
    }

    public String getTaskStatus(String id) {
        // A running action takes priority over the rule status; a null carBridge means the
        // background is not ready.
        return actionDispatcher.isRunning(id) ? "正在运行，可停止本次执行" : (carBridge == null ? "后台尚未就绪" : carBridge.getRuleStatusText(id));
    }

    public void cancelSession() {
        if (session != null) {
            session.hideAll();
        }
    }

    void runAutomatic(AutomationStore.Rule bindEntry, long triggerId) {
        triggerAutomation(bindEntry, triggerId, false, "自动触发", null);
    }

    /**
     * Returns true only when licensed, the selector is ready and no pending text is left after the
     * commit.
     */
    public boolean checkSessionEmpty() {
        boolean empty = false;
        if (!LicenseManager.isLicensed(this)) {
            return false;
        }
        if (session != null && session.isReady()) {
            session.setDisplayId(settings.getCurrentMac());
            carConnected = false;
            session.setIdentity(settings.getKind(), settings.getBrand(), settings.getDisplayName(settings.getCurrentMac()), settings.computeDeviceKey(settings.getCurrentMac()));
            session.setBattery(settings.getBattery());
            session.commitState();
            String pendingText = session.getPendingText();
            if (pendingText == null || pendingText.length() == 0) {
                empty = true;
            }
        }
        return empty;
    }

    public Map<String, DeviceInfo> getVisibleDevices() {
        // LinkedHashMap keeps the order in which devices iterates.
        Map<String, DeviceInfo> hashMap = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (DeviceInfo d : devices.values()) {
            // A device counts as known by its address or, when the description is not empty, by
            // its description.
            if (DebounceWindow.isInDebounceWindow(settings.hasDevice(d.address) || !d.description.isEmpty() && settings.hasDevice(d.description), d.firstSeen, now)) {
                hashMap.put(d.address, d);
            }
        }
        return hashMap;
    }

    public void cancelUpdate() {
        if (otaUpdater != null) {
            otaUpdater.retryDownload();
        }
    }
    public int getCounterValue() {
        return bleCallbacks == null ? 0 : bleCallbacks.queueSize();
    }
    public void refreshThemeState() {
        onThemeChanged();
    }

    public boolean sendCommandEntry(FunctionCatalog.Binding binding) {
        if (!LicenseManager.isLicensed(this)) {
            return false;
        }
        if (session != null && session.isReady() && binding != null) {
            session.setDisplayId(settings.getCurrentMac());
            carConnected = true;
            session.setIdentity(settings.getKind(), settings.getBrand(), settings.getDisplayName(settings.getCurrentMac()), settings.computeDeviceKey(settings.getCurrentMac()));
            session.setBattery(settings.getBattery());
            if ("bar".equals(FunctionCatalog.displayStyle(binding))) {
                session.showBarBinding(binding);
            } else {
                session.showDialBinding(binding);
            }
            return true;
        }
        return false;
    }
    /**
     * Throws IllegalStateException when the service is off or the address is already saved;
     * callers have to show the message.
     */
    MijiaPairing.PairingSession startPairing(String mac, String action, String displayName, BooleanSupplier supplier) {
        if (destroyed || settings == null || !settings.isEnabled()) {
            throw new IllegalStateException("请先开启吉+服务后重试");
        }
        String normalized = MijiaPairing.formatMac(mac);
        if (settings.hasDevice(normalized)) {
            throw new IllegalStateException("此设备已添加，请返回设备列表");
        }
        // Any earlier pairing session is released before a new one replaces it, so only one is
        // pending at a time.
        releaseSession(connectCallback);
        connectCallback = new MijiaPairing.PairingSession(normalized, action, displayName, SystemClock.elapsedRealtime());
        busyCheck = supplier;
        // The pairing times out after 60000 ms, which is 60 seconds, through connectTimeout.
        mainHandler.postDelayed(connectTimeout, 60000L);
        runScanCycle(true, false);
        return connectCallback;
    }

    /** The user's update check (检查更新) on the service's updater, the one that also checks on its own. */
    public void checkUpdate(boolean fromUser) {
        if (otaUpdater != null) otaUpdater.checkUpdate(fromUser);
    }

    public void requestUpdate(String apkUrl, String url, String formals, String sha256) {
        logAndBroadcast("收到更新下载请求 version=" + formals + " apk=" + apkUrl);
        if (otaUpdater != null) {
            otaUpdater.downloadUpdate(apkUrl, url, formals, sha256);
            return;
        }
        // When no updater exists, a package-scoped error broadcast tells the UI that the update
        // cannot start.
        Intent fallback = new Intent("com.lanvevio.jiplus.UPDATE");
        fallback.setPackage(getPackageName());
        fallback.putExtra("state", "error");
        fallback.putExtra("msg", "更新服务未就绪");
        fallback.putExtra("fromUser", true);
        sendBroadcast(fallback);
    }

    public void runManual(AutomationStore.Rule bindEntry, MessageCallback resultList) {
        startDeviceRun(bindEntry, "手动运行", null, resultList);
    }
    public boolean sendCommandById(String commandId) {
        FunctionCatalog.Binding binding = functionCatalog == null ? null : functionCatalog.findBinding(commandId == null ? "" : commandId);
        return sendCommandEntry(binding);
    }

    public void registerDevice(String stableId) {
        DeviceInfo deviceInfo = devices.get(stableId == null ? "" : stableId.toUpperCase());
        if (deviceInfo == null) {
            logAndBroadcast("登记失败: 没有这个候选 " + stableId);
            return;
        }
        // Captured before saveDeviceProfile so it reflects whether the address was known before
        // this call.
        final boolean isFirst = !settings.hasDevice(deviceInfo.address);
        String socketName = DeviceRepository.resolveBrand(deviceInfo.name, deviceInfo.kind);
        settings.saveDeviceProfile(deviceInfo.address, deviceInfo.name, deviceInfo.kind, deviceInfo.status, socketName);
        // The current device record is only filled when none exists; otherwise the current
        // selection is kept.
        if (!settings.hasCurrentDevice()) {
            settings.saveDeviceRecord(deviceInfo.address, deviceInfo.name, deviceInfo.kind, deviceInfo.status, socketName);
        }
        if (isFirst) {
            handleMenuRequest(deviceInfo.address);
        }
        logAndBroadcast("已登记设备 " + settings.getDisplayName(deviceInfo.address) + " " + deviceInfo.address);
        connectGatt();
    }

    void scheduleStatusUpdate(final String address, final String name, final String action) {
        // These values are read now, before the post, so tryAutoBind gets the state as it was at
        // scheduling time rather than when it runs.
        final long stamp = settings.getCombinedRevision(address);
        final long revision = settings.getEnabledRevision();
        final String currentModelKey = CarModels.getCurrent().id;
        mainHandler.post(() -> tryAutoBind(address, stamp, revision, currentModelKey, name, action));
    }
    public void postGameDelayed(Runnable r, long delayed) {
        wakeController.postDelayed(r, delayed);
    }
    public boolean isRuntimeRunning() {
        return scanner != null && scanner.isActive();
    }

    Runnable runEva(AutomationStore.Rule rule, MessageCallback callback) {
        return startDeviceRun(rule, "EVA 请求", null, callback);
    }
    public String getRecoveryStatus() {
        return recoveryController.getStatusMessage();
    }
    public void resumeSession() {
        if (session != null) {
            session.resumeFlow();
        }
    }
    public BoardVersion getRuntimeInfo() {
        return scanner == null ? null : scanner.getState();
    }
    public void runShellCommand(String command) {
        if (commandExecutor == null) {
            sendEvccResultBroadcast("shell", "", "EVCC 服务未就绪");
            return;
        }
        commandExecutor.runShell(new EvccShellRequest(UUID.randomUUID().toString(), command, 10000L, false), new EvccClient.ShellCallback() {
            @Override
            public void onResult(EvccOperationResult result, String output) {
                // When output is null the result message is broadcast instead; a null result gives
                // an empty status.
                sendEvccResultBroadcast("shell", result == null ? "" : result.status, output == null && result != null ? result.message : output);
            }
        });
    }
    AccountStore getServiceState() {
        return commandExecutor == null ? null : commandExecutor.getLightController();
    }
    public void trialRunScene(String sceneId) {
        if (!LicenseManager.isLicensed(this)) {
            return;
        }
        // Either the EVCC channel or the native channel is enough to run a scene.
        if (!isCommandExecutorReady() && !NativeChannelManager.isNativeAvailable(this)) {
            logAndBroadcast("场景未运行：车辆属性通道未就绪");
        } else if (wakeController.isActive()) {
            logAndBroadcast("请先退出玩法再试运行场景");
        } else {
            if ((settings == null ? null : settings.findScene(sceneId)) == null) {
                logAndBroadcast("试运行失败: 场景不存在 " + sceneId);
                return;
            }
            buildSession(49, 0, false, null, true).runSceneAsync(sceneId, true, new SceneRunner.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    // The same message is logged whatever success is, so the user has to check the
                    // result by hand.
                    logAndBroadcast("场景试运行提交完毕，请核对实际效果");
                }
            });
        }
    }
    void requestSnapshot(Consumer<String> consumer) {
        if (commandExecutor == null) {
            ConsumerHelper.acceptValue(consumer, "吉+后台正在启动，请稍后重试");
        } else {
            commandExecutor.subscribeCarCheck(consumer);
        }
    }
    void sendEvccRequest(String text, AudioFunctions.ChannelSetting setting, OutsideAudioController.PlaybackCallback callback) {
        if (commandExecutor == null) {
            callback.onError("后台服务尚未就绪");
        } else {
            commandExecutor.playSource(text, setting, callback);
        }
    }
    public boolean isDiagnosticsEnabled() {
        return controlQueue.isActive();
    }
    public void saveDeviceAuto(String stableId) {
        saveDevice(stableId, "auto");
    }
    public String executeGesture(String stableId, String actionId) {
        return simulateDevice(stableId, actionId, 1);
    }
    public void requestEvccUpdate(String text, AudioRouteManager.AudioRoute route, OutsideAudioController.PlaybackCallback callback) {
        if (commandExecutor == null) {
            // The callback may be null here and is then skipped.
            if (callback != null) {
                callback.onError("后台服务尚未就绪");
            }
        } else {
            commandExecutor.playClip(text, route, callback);
        }
    }
    public String getLastRelayId() {
        String relayId = controlQueue.getSessionId();
        // When the diagnostics queue has no session id, the last id saved in the private
        // "relay_diagnostics" preferences is returned.
        return relayId.isEmpty() ? getSharedPreferences("relay_diagnostics", Context.MODE_PRIVATE).getString("last_id", "") : relayId;
    }
    public void saveDevice(String stableId, String bindingId) {
        // Candidates are keyed by upper-case address, so the lookup is case-insensitive; a null id
        // is looked up as an empty key.
        DeviceInfo item = devices.get(stableId == null ? "" : stableId.toUpperCase());
        if (item == null) {
            logAndBroadcast("保存失败: 没有这个候选 " + stableId);
            return;
        }
        final boolean isFirst = !settings.hasDevice(item.address);
        String socketName = DeviceRepository.resolveBrand(item.name, item.kind);
        // Read before the profile is saved; an existing icon is never overwritten by bindingId.
        boolean aura = settings.hasDeviceIcon(item.address);
        settings.saveDeviceProfile(item.address, item.name, item.kind, item.status, socketName);
        // A knob becomes the current device when none is set or when the current one is not a
        // knob, so knobs take priority over other kinds.
        if (!settings.hasCurrentDevice() || !"knob".equals(settings.getKind()) && "knob".equals(item.kind)) {
            settings.saveDeviceRecord(item.address, item.name, item.kind, item.status, socketName);
        }
        if (!aura) {
            settings.setDeviceIcon(item.address, bindingId);
        }
        if (isFirst) {
            handleMenuRequest(item.address);
        }
        logAndBroadcast("已添加设备 " + settings.getDisplayName(item.address) + " " + item.address);
        updateStatus("已绑定 " + settings.loadProfiles().size() + " 台设备");
        runScanCycle(true, false);
        connectGatt();
    }
    public String simulateDevice(String mac, String slotName, int maxCount) {
        // Gestures are only simulated on an emulator, for saved and active simulated devices; an
        // empty string means success.
        if (!SimulatedDevices.isEmulator()) {
            return "仅在 Android 模拟器中使用";
        }
        SimulatedDevices.DeviceModel model = SimulatedDevices.findDevice(mac);
        if (model == null || !settings.hasDevice(mac)) {
            return "请先添加模拟设备";
        }
        if (!settings.isActiveDevice(mac)) {
            return "请先开启外设总开关和这台设备";
        }
        if (model.listGestures().contains(slotName)) {
            String kind = slotName;
            int battery = maxCount;
            DeviceInfo d = new DeviceInfo();
            d.address = mac;
            d.name = model.displayName;
            d.kind = model.category;
            d.note = DeviceRepository.getActionLabel(kind);
            // Replaces any candidate entry for this address with the simulated one.
            devices.put(mac, d);
            // The counter is incremented before use, so each simulated frame carries a new
            // sequence value; maxCount is passed as the battery value.
            handleButtonEvent(mac, d, SimulatedDevices.buildGestureEvent(model, kind, ++simulatedSequence, battery), null, 0);
            return "";
        }
        return "此设备不支持该手势";
    }
    void refreshSelector() {
        if (session != null) {
            session.refresh();
        }
    }
    void requestEvccData(AudioFunctions.ChannelSetting setting, AudioRouteManager.AudioRoute route, OutsideAudioController.PlaybackCallback callback) {
        if (commandExecutor == null || !LicenseManager.isLicensed(this)) {
            callback.onError("服务未就绪或吉+尚未激活");
        } else {
            commandExecutor.playSourceClip(setting, route, callback);
        }
    }
    public long getDiagnosticsCount() {
        return controlQueue.getRemainingSeconds();
    }
    public void retryUpdate() {
        if (otaUpdater != null) {
            otaUpdater.stageManualInstallAsync();
        }
    }
    public boolean sendModeCommand(int mode) {
        if (!LicenseManager.isLicensed(this)) {
            return false;
        }
        if (session != null && session.isReady()) {
            session.setDisplayId(settings.getCurrentMac());
            carConnected = false;
            session.setIdentity(settings.getKind(), settings.getBrand(), settings.getDisplayName(settings.getCurrentMac()), settings.computeDeviceKey(settings.getCurrentMac()));
            session.setBattery(settings.getBattery());
            // A visible selector is dismissed before the new mode is applied; a hidden one is
            // committed first, and pending text cancels the switch.
            if (!session.isShowing()) {
                session.commitState();
                String pendingText = session.getPendingText();
                if (pendingText != null && pendingText.length() > 0) {
                    return false;
                }
            } else {
                session.dismiss();
            }
            // Mode 0 is sent as mode 1.
            session.setMode(mode == 0 ? 1 : mode, false);
            session.apply();
            return true;
        }
        return false;
    }
    public void dumpEvccAttributes() {
        if (!dumping && commandExecutor != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (dumpWriter != null) {
                        dumpWriter.ensureLoaded();
                    }
                    // A fresh cached dump is reported right away instead of reading all properties again
                    if (dumpWriter != null && dumpWriter.isFresh()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent r = new Intent("com.lanvevio.jiplus.EVCC_DUMP");
                                r.setPackage(getPackageName());
                                r.putExtra("count", getEvccCode());
                                r.putExtra("path", getEvccStatus());
                                r.putExtra("error", "");
                                // Any failure to send is ignored so the main thread task always
                                // finishes.
                                try {
                                    sendBroadcast(r);
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                        return;
                    }
                    if (dumping) {
                        return;
                    }
                    // Set only after the fresh-cache path has returned, so a cached report never
                    // blocks a later real dump.
                    dumping = true;
                    logAndBroadcast("EVCC 全量属性开始写入 Download/JiPlus/evcc_aidl.json");
                    commandExecutor.subscribeRecords(new EvccClient.DirectoryListener() {
                        @Override
                        public void onDirectory(final JSONArray rows, final String error) {
                            try {
                                if (rows != null && rows.length() > 0 && dumpWriter != null) {
                                    dumpWriter.setItems(rows);
                                }
                            } catch (Throwable t) {
                                logAndBroadcast("EVCC 全量属性落盘失败: " + t.getClass().getSimpleName());
                            }
                            // Cleared whether or not setItems threw, so a failed save does not
                            // block the next dump.
                            dumping = false;
                            // A null row list counts as zero, for example when the read failed and
                            // only an error came back.
                            final int count = rows == null ? 0 : rows.length();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String saveError = dumpWriter == null ? "" : dumpWriter.getError();
                                    logAndBroadcast("EVCC 全量属性结束 count=" + count + (error == null || error.length() == 0 ? " file=" + getEvccStatus() : " error=" + error) + (saveError.length() == 0 ? "" : " save=" + saveError));
                                    Intent r = new Intent("com.lanvevio.jiplus.EVCC_DUMP");
                                    r.setPackage(getPackageName());
                                    r.putExtra("count", count);
                                    r.putExtra("path", getEvccStatus());
                                    // An error from the read takes priority; the save error is
                                    // reported only when the read itself succeeded.
                                    r.putExtra("error", error == null || error.length() == 0 ? saveError : error);
                                    try {
                                        sendBroadcast(r);
                                    } catch (Throwable ignored) {
                                    }
                                }
                            });
                        }
                    });
                }
            }, "evcc-aidl-dump").start();
        }
    }
    public void stopAllSessions() {
        // The flag is read again on the worker thread because another dump may have started
        // between the outer check and this point; the flag is volatile so this thread sees that
        // change.
        if (session != null) {
            session.refresh();
            if (session.isPlaying()) {
                session.stopPlayback();
            }
        }
        refreshOptionAvailability();
    }
    public String getSelectorState() {
        return session == null ? "后台选择器未就绪" : session.getStatusText();
    }
    public HealthReport getRuntimeMonitor() {
        return scanner == null ? null : scanner.getItem();
    }
    public void onDeviceDisconnected() {
        // Auto-lock and the gesture state are reset before the license check, so they are cleared
        // even when unlicensed.
        cancelAutoLock();
        restoreGesture("设备已断开");
        if (!LicenseManager.isLicensed(this)) {
            return;
        }
        // The address is read before gattClient.reset() further down.
        if (gattClient.getAddress() != null && wakeController.isBoundAction(gattClient.getAddress())) {
            removeTask("旋钮连接已断开");
        }
        resetTimers();
        cancelDelayedFor(pendingMac);
        gattClient.reset();
        autoLock = false;
        mainHandler.removeCallbacks(disconnectTask);
        resumeIfPaused();
        logAndBroadcast("已断开 GATT 加速连接，旋钮继续使用低功耗广播");
        updateStatus("扫描中(广播)");
    }
    public void onDeviceRemoved(String address) {
        // Each cleanup step only runs on an emulator and only for the session bound to the removed
        // address.
        if (SimulatedDevices.isEmulator() && activeController != null && address.equals(activeController.getBoundId())) {
            endActiveSession();
        }
        if (SimulatedDevices.isEmulator() && SimulatedDevices.findDevice(address) != null && address.equals(activeCardKey)) {
            closeTransport();
        }
        if (SimulatedDevices.isEmulator() && SimulatedDevices.findDevice(address) != null && session != null && address.equals(session.getBoundId())) {
            session.refresh();
        }
    }
    public boolean isKeepAliveActive() {
        return bondCache != null && bondCache.isEnabled();
    }
    /**
     * Returns true only once initialize() has completed, false while init is deferred, already
     * running or the service is destroyed.
     */
    boolean ensureBusinessInit(String reason) {
        // The active flag stops initialize() from starting this method again while it is still
        // running.
        if (destroyed || active) {
            return false;
        }
        if (started) {
            return true;
        }
        if (!checkPermissions()) {
            // Recorded so the deferred init can be explained later; nothing is initialized on this
            // path.
            deferReason = "等待车机用户解锁";
            Log.i("StartXKeepAlive", "Defer business init until user unlock: " + reason);
            return false;
        }
        // The finally block clears active even if initialize() throws; started stays false then,
        // so a later call can try again.
        active=true;
        try {
            initialize();
            started = true;
            Log.i("StartXKeepAlive", "Business init complete: " + reason);
            return true;
        } finally {
            active=false;
        }
    }
    boolean startForegroundMode() {
        try {
            startForeground(1, buildNotification("吉+ 后台监听中"));
            return true;
        } catch (Throwable t) {
            Log.e("JiPlus", "前台服务初始化失败", t);
            // If the service cannot go to the foreground it stops itself and the caller gets
            // false.
            stopSelf();
            return false;
        }
    }
    private static final int DIAGNOSTIC_LIMIT = 200;
    /**
     * 1,080,000 ms is 18 minutes.
     */
    private static final long LONG_CHECK_INTERVAL_MS = 1080000L;
    private Boolean lastBtOn;
    private Runnable deferredTask;
    private long lastCheckTime;
    private long lastInputTime;
    private boolean manualQueriesEnabled;
    private UpdateManager otaUpdater;
    private int pendingCount;
    private long[] activeIds = new long[0];
    private String currentTitle;
    private final Map<String, Long> pendingNotificationRestores = new HashMap<>();
    private String startPrompt;
    private volatile String lastSource;
    private String evccStatus;

    interface RuleCheckCallback {
        void onResult(ConditionRun result, String message);
    }

    void initialize() {
        settings = new DeviceRepository(this);
        CarModels.selectModel(settings.getVehicleProfileId(), settings.isVehicleProfileConfirmed(),
                settings.getVehicleTitle(), settings.getVehicleMake(), settings.getVehicleModel(),
                Build.MODEL, Build.DEVICE, Build.FINGERPRINT);
        // 优先使用持久化的时间戳
        long initVehicleTime = settings.getLastScreenOffAt();
        // Only a positive persisted timestamp replaces lastAckTime. Zero or a negative value keeps
        // the field's current value.
        if (initVehicleTime > 0) {
            lastAckTime = initVehicleTime;
        }

        functionCatalog = new FunctionCatalog(this);
        // A catalog refresh failure of any kind, Error included, is swallowed, so initialization
        // goes on with the catalog as loaded.
        try {
            new CarControl(this).refreshCatalog(functionCatalog);
        } catch (Throwable e) {
        }
        connector = new CapabilityStore(this);
        dumpWriter = new DumpWriter(this);
        // 索引加载放到后台线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (dumpWriter != null) dumpWriter.ensureLoaded();
            }
        }, "evcc-aidl-load").start();
        session = new FloatingSelector(this, functionCatalog, new StickerLog.LogSink() {
            @Override
            public void write(String message) {
                logAndBroadcast(message);
            }
        });
        commandExecutor = new CarFeatureController(this, new CarFeatureController.StatusListener() {
            @Override
            public void accept(String message) {
                logAndBroadcast(message);
            }
        }, new CarFeatureController.ResultListener() {
            // 跟踪吉+连接状态，从 connected 掉线时重置自动化
            private boolean connected;

            private void updateConnection(String status, String message) {
                // A drop is only a change away from "connected". Going from connected to
                // "disconnected" counts; staying disconnected does not, so repeated non-connected
                // reports never reset automation twice.
                boolean dropped = connected && !"connected".equals(status);
                connected = "connected".equals(status);
                EvaManager.getInstance(KnobService.this).onEnvironmentChanged();
                if (connected) {
                    checkRemoteUninstall();
                    requestLegacyUninstall();
                } else if (dropped) {
                    // A drop resets automation only while no EVCC session is active. With a
                    // session, the rule engine's own readiness check still holds.
                    if (carBridge != null && !commandExecutor.hasEvccSession()) carBridge.resetAutomation(message);
                }
            }

            @Override
            public void accept(String status, String message) {
                broadcastState(status, message);
                // onResult may arrive on any thread. The broadcast goes out at once, but the
                // connection flag is changed only through the main handler, so its updates run in
                // arrival order.
                mainHandler.post(() -> updateConnection(status, message));
            }
        });
        commandExecutor.setMediaListener((key, message) -> dispatchRequest(key, message));
        commandExecutor.setFeatureCallback((category, feature, value) -> dispatchFunction(category, feature, value));
        commandExecutor.setAdbResultListener((category, message) -> handleAppButton(category, message));
        commandExecutor.setMessageListener((status, message) -> handleAppAction(status, message));
        commandExecutor.setAudioListener((category, value) -> scheduleDeviceUpdate(category, value));
        lightController = commandExecutor.getLightController();
        carBridge = new RuleEngine(this, mainHandler, commandExecutor, new RuleEngine.RuleHost() {
            @Override
            public void log(String message) {
                logAndBroadcast(message);
            }

            @Override
            public boolean isAuthorized() {
                // Rules run only when licensed, the service is not destroyed, wakeController is
                // inactive, and either EVCC is ready or an executor session exists.
                return LicenseManager.isLicensed(KnobService.this)
                        && (isCommandExecutorReady() || commandExecutor.hasEvccSession())
                        && !destroyed
                        && !wakeController.isActive();
            }

            @Override
            public void runRule(AutomationStore.Rule rule, long generation) {
                runAutomatic(rule, generation);
            }

            @Override
            public FunctionCatalog.Binding findBinding(String key) {
                return functionCatalog.findBinding(key);
            }

            @Override
            public boolean isLimitedModeAllowed() {
                // Unlike isReadyToRun, this does not require EVCC readiness.
                return LicenseManager.isLicensed(KnobService.this) && !destroyed && !wakeController.isActive();
            }
        });
        audioRouter = new LogSink(this, message -> logAndBroadcast(message));
        retryScheduler = new DelayedAction(new DelayedAction.Host() {
            @Override
            public void postDelayed(Runnable action, long delay) {
                mainHandler.postDelayed(action, delay);
            }

            @Override
            public boolean canRun() {
                return hasPendingRelayItems();
            }

            @Override
            public void removeCallback(Runnable action) {
                mainHandler.removeCallbacks(action);
            }

            @Override
            public void commit() {
                commandExecutor.executeActionWithDefault("SIDANDE_BLUE_FULL", 1);
            }

            @Override
            public void requestConfirm(DelayedAction.BooleanCallback callback) {
                restoreNavigationLight(callback);
            }

            @Override
            public long currentVersion() {
                // -1 stands for "no rule engine", so a scheduler comparing versions can tell it
                // apart from any generation the engine reports.
                return carBridge == null ? -1L : carBridge.getGeneration();
            }
        });
        commandExecutor.getLightController().setStateListener((physical, destroy, capabilities) ->
                applyRefreshTimeout(physical, destroy, capabilities));
        commandExecutor.subscribeChanges(state -> logAndBroadcast(state));

        // 属性事件：转发给规则引擎，并广播给本地 App
        commandExecutor.subscribeOutput(new EvccClient.PropertyEventListener() {
            @Override
            public void onPropertyEvent(EvccPropertyRecord record, long sequence, String eventType) {
                if (carBridge != null) carBridge.onPropertyChanged(record, eventType);
                EvaManager.getInstance(KnobService.this).onVehicleProperty(record, eventType);
                JSONObject message = new JSONObject();
                // A failed put is swallowed, and whatever fields were set still get broadcast. A
                // null record or descriptor yields empty strings and zero ids, not a skipped
                // event.
                try {
                    EvccPropertyDescriptor descriptor = record == null ? null : record.descriptor;
                    message.put("kind", "property")
                            .put("sequence", sequence)
                            .put("eventType", eventType)
                            .put("status", record == null ? "" : record.status)
                            .put("source", record == null ? "" : record.resolvedSource)
                            .put("propertyId", descriptor == null ? 0L : descriptor.canonicalId)
                            .put("areaId", descriptor == null ? 0 : descriptor.areaId)
                            .put("value", record == null || record.value == null ? "" : record.value.displayValue);
                } catch (Exception ignored) {
                }
                sendEvccEventBroadcast(message.toString());
            }
        });
        commandExecutor.subscribeEvent(new EvccClient.VariableEventListener() {
            @Override
            public void onVariableEvent(EvccVariableRecord record, long sequence, String eventType) {
                JSONObject message = new JSONObject();
                try {
                    message.put("kind", "variable")
                            .put("sequence", sequence)
                            .put("eventType", eventType)
                            .put("name", record == null ? "" : record.name)
                            .put("status", record == null ? "" : record.status)
                            .put("value", record == null || record.value == null ? "" : record.value.displayValue);
                } catch (Exception ignored) {
                }
                sendEvccEventBroadcast(message.toString());
            }
        });
        commandExecutor.subscribeHandler(new EvccClient.SourceStateListener() {
            @Override
            public void onSourceStateChanged(EvccSourceState state, long sequence) {
                if (carBridge != null) carBridge.onSourceStateChanged(state);
                EvaManager.getInstance(KnobService.this).onSettingsChanged();
                JSONObject message = new JSONObject();
                try {
                    message.put("kind", "source")
                            .put("sequence", sequence)
                            .put("source", state == null ? "" : state.source)
                            .put("state", state == null ? "" : state.state)
                            .put("generation", state == null ? 0L : state.sourceGeneration);
                } catch (Exception ignored) {
                }
                sendEvccEventBroadcast(message.toString());
            }
        });
        commandExecutor.subscribeFlag(new EvccClient.ShellCompletionListener() {
            @Override
            public void onShellCompleted(EvccShellResult result) {
                // A null result still sends a broadcast, with an empty status and a fallback text.
                sendEvccResultBroadcast("shell", result == null ? "" : result.status,
                        result == null ? "EVCC 未返回诊断结果" : "exit=" + result.exitCode + " duration=" + result.durationMs + "ms");
            }
        });
        session.bindExecutor(commandExecutor);
        session.setMac(settings.getCurrentMac());
        refreshOptionAvailability();
        // 悬浮层超时：满足条件时自动确认当前选项
        session.setExitCallback(new FloatingSelector.ExitCallback() {
            @Override
            public void onExit() {
                // Exit is ignored once the service is disabled, destroyed or waking, so a late
                // overlay timeout cannot confirm anything.
                if (settings == null || !settings.isEnabled() || destroyed || wakeController.isActive())
                    return;
                String activeLauncher = session.getSelectedKey();
                if (!settings.isActiveDevice(activeLauncher)) return;
                if (settings.getDeviceOperation(activeLauncher).valid && !settings.isFunctionLocked(activeLauncher)) {
                    String mode = settings.getKnobNav(activeLauncher).mode;
                    // Auto-confirm needs locked navigation mode, the auto-confirm setting and the
                    // selector enabled for this key. The timer also gets the current overlay
                    // visibility state.
                    if ("locked".equals(mode) && settings.isSelectorAutoConfirm(activeLauncher) && settings.isSelectorEnabledFor(activeLauncher)
                            && session.isShowing() && session.isEdgeVisible() && session.getFocusView() != null) {
                        // The active function is saved before the overlay hides, and the enter
                        // event fires last, so the handler sees the confirmed selection.
                        settings.setSelectorActiveFunctionFor(activeLauncher, session.getActiveFunction());
                        setSelectorVisible(true);
                        session.hideSelector();
                        logAndBroadcast("悬浮层超时，已自动确认：" + session.getTitle());
                        triggerEnterEvent();
                    }
                }
            }
        });
        // 菜单隐藏时保存菜单光标
        session.setHideListener(new FloatingSelector.HideListener() {
            @Override
            public void onHide() {
                cancelAutoLock();
                // A null session gives an empty key, which skips the state lookup.
                String launcher = session == null ? "" : DeviceRepository.normalizeKey(session.getSelectedKey());
                MenuNavigator state = launcher.isEmpty() ? null : activeStates.get(launcher);
                // The cursor is saved only when remembering is on for this key, the navigator mode
                // is non-zero and an item is selected. It is written after exitRotation, so the
                // stored values are those left after rotation ends.
                if (state != null && settings != null && settings.isRememberEnabled(launcher) && state.mode != 0) {
                    String item = state.selectedItem;
                    if (item != null && item.length() > 0) {
                        state.exitRotation();
                        settings.saveMenuCursor(launcher, state.category, state.selectedItem, state.mode);
                    }
                }
                // Preferences are flushed on every hide, whether or not a cursor was stored.
                if (settings != null) settings.flushPreferences();
                restoreGesture("菜单已退出");
            }
        });
        bondCache = new BondCache(this);
        gattClient = new BleController(this);
        bleCallbacks = new LogUploader(this);
        UsageTracker.getInstance(this).onVisibilityChanged(true);
        EvaManager.getInstance(this).start(commandExecutor, message -> playSound(message));
        VehicleTools.attachServices(this, commandExecutor);
        statusTracker = new CompanionOverlay(this);
        showLastCrashLog();
        otaUpdater = new UpdateManager(this, new UpdateManager.LogSink() {
            @Override
            public void log(String message) {
                logAndBroadcast(message);
            }
        });
        // A failed registration is ignored, and the service runs without that receiver.
        try {
            registerReceiver(bluetoothReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        } catch (Throwable ignored) {
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_USER_UNLOCKED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(receiver, filter);
        } catch (Throwable ignored) {
        }
        KeepAliveReceiver.register(this);
        CrashReportSetup.cancelKeepAlive(this);
        ensureHelperStarted();
        bindKeyStore = new PeripheralProtocolStore(this);
        knobConnection = new KnobController(this, settings, new KnobController.ConnectionListener() {
            @Override
            public void onUpdated() {
                Intent intent = new Intent(ACTION_GATT_STATE);
                // setPackage limits this broadcast to components of this app.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            @Override
            public void onLog(String message) {
                logAndBroadcast(message);
            }

            @Override
            public void onInput(String mac, ModelCodeChecker.AdvFrame packet) {
                // Input from an unseen address creates a knob entry with default fields. lastSeen
                // is refreshed on every packet.
                DeviceInfo cached = devices.get(mac);
                if (cached == null) {
                    cached = new DeviceInfo();
                    cached.address = mac;
                    cached.name = "Ulanzi Dial";
                    cached.kind = "knob";
                    devices.put(mac, cached);
                }
                cached.lastSeen = System.currentTimeMillis();
                handleButtonEvent(mac, cached, packet, null, 0);
            }
        });
        linkManager = new KnobKeyServerBinder(this, new KnobKeyServerBinder.KeyEventListener() {
            @Override
            public void onKeyEvent(ModelCodeChecker.AdvFrame packet) {
                // Key-server events have no address of their own and are always registered against
                // the default device.
                DeviceInfo cached = getDefaultDevice();
                handleButtonEvent(cached.address, cached, packet, null, 0);
            }

            @Override
            public void onStatus(String message) {
                statusText = message;
                logAndBroadcast(message);
            }
        });
        onPowerChanged();
        logAndBroadcast("boot v" + AppInfo.getVersionName(this) + " code=" + AppInfo.getVersionCode(this) + " " + AppInfo.getDeviceInfo());
        if (ColorPicker.isAutomatic(this)) {
            // The retry task starts at 12 s and profile loading at 14 s, so profiles load after
            // the first retry has been scheduled.
            mainHandler.postDelayed(retryTask, 12000L);
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadVehicleProfiles();
            }
        }, 14_000L);
    }

    /** 检查规则条件：校验配置后读取所需车辆状态，超时或读取完成后回调。 */
    void checkRuleConditions(AutomationStore.Rule rule, RuleCheckCallback callback) {
        String error;
        if (!destroyed && commandExecutor != null && carBridge != null && LicenseManager.isLicensed(this)) {
            AutomationStore.Rule copy;
            try {
                // Validation and the later reads use the parsed copy, not the rule object passed
                // in.
                copy = AutomationStore.Rule.parseRule(rule.toJson());
                // If either bound is set, both must pass isValidTime and must differ. Equal bounds
                // are rejected, and a rule with both bounds empty skips this check.
                if ((!copy.fromTime.isEmpty() || !copy.untilTime.isEmpty())
                        && (!AutomationStore.isValidTime(copy.fromTime) || !AutomationStore.isValidTime(copy.untilTime)
                        || copy.fromTime.equals(copy.untilTime))) {
                    throw new IllegalArgumentException("时间范围无效");
                }
            } catch (Exception e) {
                error = "请先完成条件配置：" + e.getMessage();
                // Every failure reports a null result with a message through the callback. A
                // config error returns here, before any token is taken or timeout posted.
                callback.onResult(null, error);
                return;
            }
            if (!copy.vehicle.equals(CarModels.getCurrent().id)) {
                error = "请切回这条规则所属车型";
            } else {
                List<AutomationStore.PropertyRef> signals = new ArrayList<>();
                for (AutomationStore.ExtraCondition condition : copy.allConditions()) {
                    signals.add(condition.property);
                }
                // One unavailable signal blocks the whole check, and the code falls through to the
                // "channel not ready" message.
                if (!signals.stream().anyMatch(signal -> isFilterRejected(signal))) {
                    long token = carBridge.getTriggerGeneration();
                    // A one-element array lets the timeout lambda and the result lambda share one
                    // mutable flag, so whichever runs second can see that the other already ran.
                    boolean[] done = {false};
                    Runnable timeout = () -> failOnceOnTimeout(done, callback);
                    // 需要慢速读取的信号给更长的超时
                    mainHandler.postDelayed(timeout, signals.stream().anyMatch(EnergyCheck::isMiotConfig) ? 17000L : 8000L);
                    EvccClient.PropertyListener listener = (records, message) ->
                            finishReadWithState(done, timeout, token, copy, signals, callback, records, message);
                    // With no conditions, the listener is called synchronously with an empty list.
                    // It still goes through onCheckResult, so the posted timeout is handled on the
                    // same path as a real read.
                    if (signals.isEmpty()) {
                        listener.onResult(Collections.emptyList(), null);
                    } else {
                        carBridge.startRuleActions(copy, signals, listener);
                    }
                    return;
                }
                error = "车辆状态读取通道未就绪，暂时无法检查";
            }
        } else {
            error = "请先完成吉+授权并启动服务";
        }
        callback.onResult(null, error);
    }

    public void queryCategoryForSelection(String category, EvccClient.PropertyListener listener) {
        if (commandExecutor == null) {
            listener.onResult(null, "后台尚未就绪");
            return;
        }
        // The listing is capped at 100 entries, and the result goes through sendPropertySelection,
        // not straight to the caller.
        commandExecutor.listLiveDirectory(category, false, false, 100,
                (list, message) -> sendPropertySelection(listener, list, message));
    }

    public boolean isWithinWindow(long key) {
        return isReadyToConnect() && scanner.isSeekable(key);
    }

    /** 取消 of the layout preview: puts its panels back where they were when it opened; false when that could not be saved. */
    public boolean isFlowActive() {
        return overlayLayout != null && overlayLayout.restoreSnapshot();
    }

    public String getEvccStatus() {
        return dumpWriter == null ? "" : dumpWriter.getSourcePath();
    }

    public void dispatchCommand(FunctionCatalog.Binding activation, boolean restore, EvccClient.PropertyRecordListener listener) {
        if (commandExecutor == null) {
            listener.onResult(null, "后台服务未就绪");
            return;
        }
        commandExecutor.readPropertyRecord(activation, restore, listener);
    }

    public void queryCategory(String category, EvccClient.PropertyListener listener) {
        if (commandExecutor == null) {
            listener.onResult(null, "后台尚未就绪");
            return;
        }
        // Same 100-entry listing as queryCategoryForSelection, but the listener receives the raw
        // result.
        commandExecutor.listLiveDirectory(category, false, false, 100, listener);
    }

    public long getSessionRemaining() {
        return isReadyToConnect() ? scanner.getPosition() : 0L;
    }

    void releaseCurrentLock() {
        releaseSession(connectCallback);
    }

    public boolean isEvccRunning() {
        return dumpWriter != null && dumpWriter.hasEnoughItems();
    }

    public void hideOverlay() {
        if (otaUpdater != null) otaUpdater.openInstallerDefault();
    }

    public void showNotice(String message, boolean info) {
        String text = message != null ? message.trim() : "";
        // An empty or blank message maps to code 9, anything else to 200. The untrimmed message is
        // passed on.
        int code = text.isEmpty() ? 9 : 200;
        runEvccDiagnostic(message, info, false, code);
    }

    public String getVehicleStatusText() {
        return scanner == null ? "吉联未启动" : scanner.getSessionName();
    }

    /** 上报当前诊断信息（版本/机型/系统），成功时记录 ID 并安排后续任务。 */
    public boolean reportDiagnostics() {
        if (bleCallbacks == null || destroyed) return false;
        // If begin refuses, the result tells whether a session is already running, so a duplicate
        // report counts as success while one is active.
        if (!controlQueue.begin("app=" + AppInfo.getVersionName(this) + " code=" + AppInfo.getVersionCode(this) + " vehicle=" + settings.getVehicleProfileId() + " " + "manufacturer=" + Build.MANUFACTURER + " model=" + Build.MODEL + " android=" + Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT + " build=" + Build.DISPLAY)) {
            return controlQueue.isActive();
        }
        getSharedPreferences("relay_diagnostics", MODE_PRIVATE).edit().putString("last_id", controlQueue.getSessionId()).apply();
        // The pending diagnostics task is removed before reposting, so only one 120 s follow-up is
        // ever queued.
        mainHandler.removeCallbacks(diagnosticsTask);
        mainHandler.postDelayed(diagnosticsTask, 120_000L);
        logSnapshot();
        return true;
    }

    void releaseSession(MijiaPairing.PairingSession callback) {
        // Only the current pairing session is closed. A stale callback is ignored, so it cannot
        // clear the busy check or the timeout of a newer session.
        if (callback != null && callback == connectCallback) {
            callback.close();
            connectCallback = null;
            busyCheck = null;
            mainHandler.removeCallbacks(connectTimeout);
        }
    }

    public int getEvccCode() {
        return dumpWriter == null ? 0 : dumpWriter.itemCount();
    }

    public void updateOverlayText(String title, String summary) {
        if (otaUpdater != null) otaUpdater.openInstaller(title, summary);
    }

    /** 点选分类入口：有本地索引时直接查询，否则按关键词逐个拉取。 */
    public void handleCategoryTap(String category, String title) {
        // Once the local index has enough items, it answers directly with at most 80 items, and no
        // EVCC query is made.
        if (dumpWriter != null && dumpWriter.hasEnoughItems()) {
            JSONArray items = dumpWriter.queryItems(category, title, 80);
            sendPickerResult(category, items, "");
            return;
        }
        if (commandExecutor == null) {
            sendPickerResult(category, new JSONArray(), "EVCC 服务未就绪");
            return;
        }
        // The attribute dump starts before the keyword query, so the next tap can use the local
        // index once it fills.
        dumpEvccAttributes();
        // A blank or null title falls back to the category's keyword list. Otherwise the trimmed
        // title is the only keyword.
        String[] keywords = title == null || title.trim().length() == 0 ? CarFeatureUtils.getCategoryKeywords(category) : new String[]{title.trim()};
        if (keywords.length == 0) {
            // No keywords gives an empty result. The message says a sync is running only while the
            // dump is in progress.
            sendPickerResult(category, new JSONArray(), dumping ? "正在同步本车 EVCC 属性…" : "");
            return;
        }
        logAndBroadcast("EVCC 点选分类 category=" + category
                + " term=" + keywords[0] + (keywords.length > 1 ? " +" + (keywords.length - 1) : ""));
        // The scan starts at keyword index 0 with an empty result array and an empty set.
        collectEvccItems(category, keywords, 0, new JSONArray(), new HashSet<>());
    }

    public String getCurrentTitle() {
        // Never returns null: a missing session or title gives an empty string.
        return session == null ? "" : (session.getTitle() != null ? session.getTitle() : "");
    }

    public void refreshDevices() {
        startScan();
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public void showOverlay() {
        if (otaUpdater != null) otaUpdater.installViaAdb();
    }

    public int getPageSize() {
        // A negative lastBattery means no value has been reported yet, so the stored setting is
        // used.
        return lastBattery < 0 ? settings.getBattery() : lastBattery;
    }

    public void logIgnoredFullScan() {
        logAndBroadcast("EVCC 点选忽略全量目录拉取（改为按分类分页）");
    }

    public void dismissOverlay() {
        if (otaUpdater != null) otaUpdater.resumeOnStart();
    }

    /**
     * This is the service's own map, so changes made by callers show up in the device list.
     */
    public Map<String, DeviceInfo> getDeviceMap() {
        return devices;
    }

    public String getLastSource() {
        return lastSource;
    }
    String a11yKeyword;
    private long connectedAt;
    private long wakeHoldUntil;
    private long lastRecoveryAt;
    long audioGeneration;
    private boolean lightToggle;
    private final Runnable idleCheck = idleRunnable;
    private String lastScanReason = "";
    private String currentProfile = "";
    private final Map<String, PairingState> pairingStates = new HashMap<>();
    private final Set<String> reportedAddresses = new HashSet<>();
    /**
     * The actionQueue uses elapsedRealtime, so wall-clock changes do not shift its windows.
     */
    private long lastStamp = -1L;
    private String lastEvccTarget = "";
    private final Map<String, Long> lastNotifyTimes = new LinkedHashMap<>();
    private final Runnable startupCheck = new Runnable() {
        @Override
        public void run() {
            // The check reposts itself every 10 s and keeps running while the user is still
            // locked. It ends only when onDestroy removes it or when it runs after destroyed is
            // set.
            if (destroyed) return;
            if (StorageUnlockCheck.isUserUnlocked(KnobService.this)) {
                LicenseManager.getInstance(KnobService.this).probeVin(KnobService.this);
                LicenseManager.getInstance(KnobService.this).refreshLicense();
                EnforcementReceiptStore.getInstance(KnobService.this).scheduleSync();
                EntitlementManager.getInstance(KnobService.this).refreshIfDue();
                onThemeChanged();
                if (!LicenseManager.isLicensed(KnobService.this)) {
                    endActiveSession();
                    resetTimers();
                    if (commandExecutor != null) commandExecutor.stopAllAudio();
                    if (!LicenseManager.getInstance(KnobService.this).isActive()) {
                        checkRemoteUninstall();
                    }
                }
                requestLegacyUninstall();
            }
            mainHandler.postDelayed(this, 10_000L);
        }
    };
    private String cachedPage = "";

    /** Launchable apps as a JSON array, sorted by label in Chinese collation order. */
    public String getLauncherAppsJson() {
        PackageManager packageManager = getPackageManager();
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        // Launcher categories are collected first, so their entries win. The installed-app scan
        // below only adds packages not already in the map.
        collectLaunchApps(packageManager, map, "android.intent.category.LAUNCHER");
        collectLaunchApps(packageManager, map, "android.intent.category.CAR_LAUNCHER");
        collectLaunchApps(packageManager, map, "com.alnovia.auto.intent.category.LAUNCHER");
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
                            putAppEntry(map, info.packageName, launchIntent.getComponent().getClassName(),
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
        FloatingSelector picker = this.session;
        // The picker is read once into a local, so a concurrent release cannot null it between the
        // check and the call.
        return picker == null ? "选择器未启动" : picker.getScreenStatus();
    }

    public String getDeferReason() {
        return deferReason;
    }

    public boolean openPicker(boolean silent, boolean force) {
        FloatingSelector picker = this.session;
        // Unless forced, the selector opens only where it is enabled for its device.
        if (picker == null || (!force && !settings.isSelectorEnabledFor(picker.getSessionKey()))) return false;
        picker.open(settings.getSelectorDuration());
        return picker.isShowing();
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
        FloatingSelector picker = this.session;
        return picker != null && picker.isShowing();
    }

    public void stopAllAudio() {
        // Bumping the generation before stopping anything invalidates every outstanding
        // ActionContext, so callbacks still in flight drop their results.
        audioGeneration += 1L;
        logAndBroadcast("已停止所有音频");
        FloatingSelector picker = this.session;
        if (picker != null) {
            picker.stopPlayback();
        }
        CarFeatureController features = commandExecutor;
        if (features != null) {
            features.stopAllAudio();
            features.stopCabinAudio();
        }
    }

    void stopSpeaking() {
        CarFeatureController features = commandExecutor;
        if (features != null) {
            features.stopSpeak();
        }
    }

    public int getEventCount() {
        return (int) eventCount;
    }

    public void reconnectWith(String reason, boolean force, boolean immediate) {
        // Every public reconnect entry point funnels here with the same fixed 200 and a true final
        // flag.
        reconnectDelayed(reason, force, immediate, 200, true);
    }

    public boolean hasListener(String key) {
        return actionDispatcher.isRunning(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (session != null) session.rebuild();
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
        ReminderOverlay.dismissCurrent();
        if (overlayLayout != null) {
            overlayLayout.close();
        }
        AudioHandoffManager.stopActive();
        LogUploader writer = bleCallbacks;
        if (writer != null) {
            writer.shutdown();
            bleCallbacks = null;
        }
        endActiveSession();
        KnobController controller = knobConnection;
        if (controller != null) {
            controller.close();
        }
        clearAllSessions();
        removeTask("服务结束");
        mainHandler.removeCallbacks(startupCheck);
        mainHandler.removeCallbacks(stopScanTask);
        lastSeenTime = 0L;
        dismissOverlays();
        updateStatus("服务已停止");
        logAndBroadcast("服务已停止");
        resetTimers();
        // Set after most of the teardown, but any startupCheck or guard that runs later sees it
        // and stops.
        destroyed = true;
        mainHandler.removeCallbacks(clearMessageTask);
        a11yKeyword = null;
        Toast current = toast;
        if (current != null) {
            current.cancel();
        }
        recovery.abortRecovery("服务已停止");
        actionDispatcher.cancelAll();
        RuleEngine bridge = carBridge;
        if (bridge != null) {
            bridge.shutdown();
        }
        LogSink player = audioRouter;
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
        CrashReportSetup.cancelKeepAlive(this);
        CabinWatcher helper = this.helper;
        if (helper != null) {
            helper.stop();
        }
        logAndBroadcast("服务销毁 — 仅亮屏且自启开启时尝试恢复");
        stopScanning();
        if (scanner != null) scanner.stop();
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
        mainHandler.removeCallbacks(rescanTask);
        mainHandler.removeCallbacks(disconnectTask);
        FloatingSelector picker = this.session;
        if (picker != null) {
            picker.dismiss();
            picker.destroy();
        }
        DeviceRepository repository = settings;
        if (repository != null) {
            repository.flushPreferences();
        }
        CarFeatureController features = commandExecutor;
        if (features != null) {
            features.shutdown();
        }
        if (linkManager != null) linkManager.destroy();
        CompanionOverlay overlay = statusTracker;
        if (overlay != null) {
            overlay.close();
        }
        LogSink engine = audioRouter;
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
            AudioHandoffManager.resumeIfToken(intent.getStringExtra("handoff"));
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
            ensureHelperStarted();
            onBluetoothWake(reason, false);
        }
        // Whether the system recreates the service after it is killed is decided per call by
        // RestartPolicy.
        return EventRecorder.isAutoStartEnabled(this) ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopAllAudio();
        dismissOverlays();
        updateStatus("应用已退出");
        logAndBroadcast("onTaskRemoved — 监听服务继续运行，不重复拉起");
        super.onTaskRemoved(rootIntent);
    }

    /** Snapshot of the state an action was started in; {@link #isValid()} tells whether it still holds. */
    final class ActionContext {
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

        ActionContext(String rawAddress) {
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
            return generation == audioGeneration && LicenseManager.isLicensed(KnobService.this) && !destroyed
                    && wakeController.isStillCurrent(isKnob, stateVersion) && profileId.equals(CarModels.getCurrent().id)
                    && binding.equals(settings.getDeviceControlMode(address))
                    && (scopeKey.isEmpty() || hitCounter.matchesCounts(scopeKey, variant, scopeStamp, variantStamp))
                    && KnobService.isDeviceCurrent(settings, address, deviceVersion, globalVersion);
        }

        ActionContext(String rawAddress, String variant) {
            this(rawAddress, variant, true);
        }

        /**
         * The constructor normalizes the address first, so every later lookup and the stored
         * binding use the same form as bindingFor and the repository.
         */
        ActionContext(String rawAddress, String variant, boolean strict) {
            address = DeviceRepository.normalizeKey(rawAddress);
            profileId = CarModels.getCurrent().id;
            this.variant = variant;
            this.strict = strict;
            binding = settings.getDeviceControlMode(address);
            scopeKey = variant.isEmpty() ? "" : ActionUtil.makeKey(address, profileId, ActionUtil.buttonGroup(variant));
            scopeStamp = hitCounter.count(scopeKey);
            variantStamp = hitCounter.count(scopeKey + variant);
            stateVersion = wakeController.getGeneration();
            DeviceRepository.DeviceInfo entry = settings.findProfile(address);
            isKnob = entry != null && "knob".equals(entry.kind);
            deviceVersion = settings.getCombinedRevision(address);
            globalVersion = settings.getGeneration();
            // When the address is the picker's active device, the picker's name takes precedence
            // over the stored display name.
            displayName = session != null && address.equals(session.currentMac()) ? session.deviceName : settings.getDisplayName(address);
        }
    }

    interface ActionCallback {
        void onAction(KeyPlans.KeyAction action, String detail);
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
