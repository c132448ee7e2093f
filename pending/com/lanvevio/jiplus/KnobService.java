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
        FunctionCatalog.FunctionEntry button;
        ActionContext session;
        FloatingSelector controller;
        long startedAt;
        String label;
        Runnable onSuccess;
        Runnable cancelTask;
        String key = "", detail = "";
    }

    static final class PendingRequest {
        final FunctionCatalog.FunctionEntry action;
        final String mac;
        final String actionId;
        final long timestamp;
        String detail;
        String status = "";
        boolean cancelled;
        Runnable timeoutTask;
        Runnable completionTask;

        PendingRequest(FunctionCatalog.FunctionEntry action, String mac, String actionId, long timestamp, String detail) {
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
    private int lastBattery;
    Toast toast;
    private int retryCount;
    private boolean connecting;
    private FloatingSelector activeSelector;
    private long lastAckTime;
    private boolean menuOpen;
    private long selectorOpenedAt;
    private PendingAction pendingAction;
    private PendingRequest pendingRequest;
    private Runnable disconnectTask;
    String currentMenuKey;
    private boolean awaitingResume;
    private long lastActionTime;
    private long lastRequestAt;
    private DeviceRepository settings;
    private long lastScanStartAt;
    private FloatingWindow floatingWindow;
    FunctionCatalog functionCatalog;
    private long lastScanStopAt;
    private PropertyStore propertyStore;
    private long lastWakeAt;
    private ShortcutSheet cardPanel;
    private int scanAttempts;
    private volatile boolean carConnected;
    DumpWriter carFeatures;
    private boolean batteryRefreshPending;
    private FloatingSelector floatingSelector;
    private KnobKeyServerBinder linkManager;
    private long lastEventAt;
    private long lastCandidateAt;
    private long lastStatusAt;
    private long lastBatteryAt;
    private long lastUpdateCheckAt;
    private BleScanner statusTracker;
    private LogUploader bleCallbacks;
    private boolean batteryRetryCompletion;
    private boolean started;
    private boolean foreground;
    private long lastLightAt;
    private ActionKeys actionKeys;
    private boolean lightPending;
    private ConnectionWatcher broadcastRouter;
    private long lastHeartbeatAt;
    private GattConnectionGuard gattGuard;
    private boolean screenOn;
    private ForegroundNotifier notifier;
    private boolean notificationShown;
    private BluetoothLeScanner leScanner;
    private LinkMonitor linkMonitor;
    private long lastReconnectAt;
    private boolean paused;
    private boolean receiversRegistered;
    private boolean destroyed;
    UpdateManager updateManager;
    private long lastKeyAt;
    private long lastDisconnectAt;
    private Dispatcher dispatcher;
    private long lastCommandAt;
    ActionPolicy actionPolicy;
    private long lastGattEventAt;
    long lastInputAt;
    private long lastNotifyAt;
    private long lastWriteAt;
    private int gattState;
    private Debouncer keyDebouncer;
    private long lastToastAt;
    private ThrottleCache throttle;
    private boolean lightEnabled;
    private UlanziConnectionManager gattClient2;
    private byte[] lastPacket;
    private boolean rgbSupported;
    private boolean gattReady;
    private boolean wakePending;
    private int lastSlot;
    private int lastKeyCode;
    private BackoffPolicy.State backoffState;
    private ScanCallback scanCallback;
    private final Map<String, ActionState> actionStates = new HashMap<>();
    private final InputState commandQueue = new InputState();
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
                    if (gattClient2 != null) gattClient2.onWake();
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
        @Override public void refreshState() {
            refreshBluetoothState();
        }
        @Override public boolean requestDisable() {
            return BluetoothAdapter.getDefaultAdapter().disable();
        }
        @Override public boolean hasPermission(boolean enable) {
            return canAutoRelay(enable);
        }
    });
    private long[] deviceIds = new long[0];
    private String currentDevice = "";
    private final WakeController wakeController = new WakeController(new WakeController.Host() {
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
    private final LockGate actionQueue = new LockGate();
    private final ModeFlags.SuppressedKeys eventDispatcher = new ModeFlags.SuppressedKeys();
    private String statusTitle = "\u672a\u542f\u7528";
    private final Map<String, Long> deviceTimestamps = new LinkedHashMap<>();
    private final Map<String, String> deviceNames = new LinkedHashMap<>();
    private final Runnable delayedTask;
    private String lastDeviceId;
    private final Map<String, DeviceInfo> devices;
    private final Map<String, Integer> attemptCounts;
    private final BondCache bondCache;
    private final Map<String, Long> lastSeenTimes;
    private final Map<String, Long> expiryByMac;
    private final Map<String, Long> deviceLastSeen;
    private String activeMac;
    private final Map<String, KeyBinding> keyBindings;
    private final Set<String> activeKeys;
    private final Map<KeySlot, String> slotLabels;
    private final Set<String> pendingKeys;
    private final AutoLockTimer autoLockTimer;
    private final Runnable scanRunnable;
    private final Runnable retryTask;
    private long lastRetryAt;
    private final Runnable reconnectTask;
    private final Runnable connectTimeout;
    private final Runnable stopScanTask;
    private final BroadcastReceiver receiver;
    private final BroadcastReceiver bluetoothReceiver;
    private final StatusPublisher statusPublisher;
    private String lastStatusText;
    private final Map<String, Long> keyTimers;
    private String lastEvent;
    private final EventRouter eventRouter;
    private final ConnectCallback connectCallback;
    private final KeyFilter keyFilter;
    private String lastMac;
    private String lastName;
    private volatile String pendingStatus;
    private volatile String pendingDetail;
    private int reconnectAttempts;
    private Runnable pendingToastTask;
    private String lastHint;
    private String lastAction;
    private final Runnable clearMessageTask;
    private final Runnable pauseResumeTask;
    private final MediaBridge mediaBridge;
    private final Runnable lightTask;
    private final Map<String, String> deviceLabels;
    private final Map<String, Long> lastLightTimes;
    private final DataWriter dataWriter;
    final Runnable idleRunnable;
    private final Map<String, ActionState> activeStates;
    private String selectedSource;
    private String selectedQuery;
    private String selectedArea;
    private Runnable heartbeatRunnable;

    private void runMappedAction(
                String sourceTag, KeyPlans.KeyPlan plan, String slotName, String detail, int pressType) {
        // The key must not be null. Whether it is empty decides which hint is shown: no function
        // matched, or the matched function changed or cannot take this step.
        String key = plan.keyFor(slotName);
        FunctionCatalog.FunctionEntry info = functionCatalog.find(key);
        KeyPlans.KeyAction step = KeyPlans.actions.get(slotName);
        if (info == null || step == null || !KeyPlans.isApplicable(step, info)) {
            showHint(sourceTag, detail,
                    key.isEmpty() ? "此操作未匹配功能，请在按键推荐方案中选择" : "所选功能已改变或不支持此操作，请重新匹配", false);
            return;
        }
        executeAction(key, pressType, step.step, false, 0, new ActionContext(sourceTag, detail), step);
    }

    // 只保留可实时读取的属性，再批量读取其当前值
    private void sendPropertySelection(EvccConnection.PropertyListener listener, List<EvccPropertyRecord> directory, String message) {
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
        carFeatures.readSelectors(new ArrayList<>(selectors.values()), true,
                (values, readFailure) -> notifyPropertyList(listener, requestedCount, values, readFailure));
    }

    private void logIfLicensed(String message) {
        // When unlicensed, nothing is formatted or broadcast.
        if (!PermissionUtil.isLicensed(this)) {
            return;
        }
        logAndBroadcast(DiagnosticText.format(this, message));
    }

    private void runEvccDiagnostic(String search, boolean deepDump, boolean details, int limit) {
        queryEvccDirectory(search, deepDump, details, limit, true);
    }

    private void broadcastDirectoryResult(String error, String itemsJson) {
        broadcastDirectory(error, itemsJson, false);
    }

    private void releaseLinkMonitor() {
        LinkMonitor monitor = linkMonitor;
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
    private void scheduleSteps(List<DeviceRepository.ComboStep> steps, int index,
                               int step, int count, boolean wasLongPress, int nestedLevel, ActionContext context) {
        // Each call schedules only one step, and the next step is scheduled only after this one
        // has run. Delays therefore add up: delays 100, 0 and 200 ms run the steps at about 100,
        // 100 and 300 ms. Null steps are skipped straight away without a post.
        if (context != null && !context.isActive()) return;
        if (steps == null || index >= steps.size()) return;
        DeviceRepository.ComboStep item = steps.get(index);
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

    private void deliverIfVehicleMatches(String requestedModel, EvccConnection.PropertyListener listener,
                                          List<EvccPropertyRecord> values, String message) {
        // requestedModel must not be null. A model change or a lost license returns null values,
        // so stale results are never handed over.
        if (!requestedModel.equals(CarSession.getCurrent().modelKey) || !PermissionUtil.isLicensed(this)) {
            listener.onResult(null, "\u8f66\u578b\u6216\u6388\u6743\u5df2\u6539\u53d8");
            return;
        }
        listener.onResult(values, message);
    }

    private void queryEvccDirectory(String search, boolean deepDump, boolean details, int limit, boolean fullDiagnostic) {
        if (carFeatures == null) {
            broadcastDirectoryResult("EVCC 服务未就绪", null);
            return;
        }
        logAndBroadcast((fullDiagnostic ? "EVCC 诊断开始" : "EVCC 点选目录")
                + "：属性目录 query=\"" + (search == null ? "" : search) + "\" includeValues=" + deepDump
                + " mode=" + (details ? "LIVE_FULL_SCAN" : "DIRECTORY"));
        carFeatures.listLiveDirectory(search, deepDump, details, limit, new EvccConnection.PropertyListener() {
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
                propertyStore.setProperties(output);
                logAndBroadcast("EVCC 诊断结束：属性目录 count=" + count
                        + (message == null || message.isEmpty() ? " status=OK" : " error=" + message));
                sendItemsInChunks(message, output, limited);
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
        FunctionCatalog.FunctionEntry entry = functionCatalog == null ? null : functionCatalog.find(target);
        return entry != null && (PlaybackUri.isKnown(entry.key)
                || BroadcastPolicy.hasActionPrefix(entry.key)
                || AdbCommands.isLocalAdbCommand(entry.key)
                || ReadyChecker.isEvaAction(entry.key));
    }

    private void runPendingAction(PendingAction pending) {
        confirmPendingAction(pending);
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
        FunctionCatalog.FunctionEntry info = floatingSelector.selectedEntry();
        // Nothing is done when no entry is selected. Only scenes bound to "enter" for the current
        // scope and the selected entry id run.
        if (info == null) return;
        List<DeviceRepository.ComboRecord> scenes = settings.findScenes("enter", floatingSelector.currentScope(), info.id);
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
                && (pending.label.isEmpty() || ActionNames.displayName(pending.button, pending.label)
                        .equals(ActionNames.displayName(pending.button, pending.key)))) {
            submitPending(pending);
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

}
