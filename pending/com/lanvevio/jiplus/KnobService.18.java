package com.lanvevio.jiplus;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccShellResult;
import com.valrivex.evcc.evccapi.EvccSourceState;
import com.valrivex.evcc.evccapi.EvccVariableRecord;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class KnobService extends Service {


    public static final String ACTION_GATT_STATE = "com.lanvevio.jiplus.GATT_STATE";
    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";
    public static final String ACTION_EVCC_DUMP = "com.lanvevio.jiplus.EVCC_DUMP";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";
    public static final String EVCC_RESULT_ACTION = "com.lanvevio.jiplus.EVCC_RESULT";
    public static final String ACTION_EVCC_EVENT = "com.lanvevio.jiplus.EVCC_EVENT";
    private static final long DEBOUNCE_MS = 500L;
    private static final int DIAGNOSTIC_LIMIT = 200;
    /**
     * 20,000 ms is 20 seconds.
     */
    private static final long RETRY_DELAY_MS = 20_000;
    /**
     * 1,080,000 ms is 18 minutes.
     */
    private static final long LONG_CHECK_INTERVAL_MS = 1080000L;

    private BooleanSupplier busyCheck;
    private Boolean lastBtOn;
    private int retryCount;
    private long lastEventTime;
    private PendingTask pendingTask;
    private Runnable deferredTask;
    private boolean active;
    private SelectorSettings settings;
    private long lastCheckTime;
    ControlBindingStore functionCatalog;
    private CapabilityStore connector;
    private long lastInputTime;
    private ItemCache dumpWriter;
    private volatile boolean dumping;
    CarFeatureController commandExecutor;
    private FloatingSelector session;
    private PlaybackRelay scanner;
    private RelayStore bondCache;
    private boolean started;
    private boolean manualQueriesEnabled;
    private BleGattManager gattClient;
    private boolean scanning;
    private LogUploader bleCallbacks;
    private OtaUpdater otaUpdater;
    private boolean screenOn;
    private CompanionOverlay statusTracker;
    private boolean connecting;
    private boolean destroyed;
    RuleEngine carBridge;
    private DelayedAction retryScheduler;
    private long cacheExpiresAt;
    TtsPlayer audioRouter;
    private long lastAckTime;
    private int pendingCount;
    private PeripheralProtocolStore bindKeyStore;
    private KnobKeyServerBinder linkManager;
    private UlanziConnectionManager gattClient2;
    private MijiaPairing.PairingSession connectCallback;
    private final Map<String, MenuNavigator> actionStates = new HashMap<>();
    private final BondingLoop bondManager = new BondingLoop();
    private final IBinder binder = new LocalBinder();

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long[] activeIds = new long[0];
    private String activeMac = "";
    /**
     * Posting this runnable ends pending preparation with a timeout message.
     */
    private final Runnable timeoutTask = () -> removeTask("玩法准备超时，请稍后重试");
    private final ItemFlowGuard favListCache = new ItemFlowGuard();
    private final OverlayConfirm.ConfirmTimer confirmTimer = new OverlayConfirm.ConfirmTimer();
    private String statusText = "未启用";
    private final Map<String, Long> deviceTimestamps = new LinkedHashMap<>();
    private final Map<String, String> deviceLabels = new LinkedHashMap<>();
    private final Runnable connectTimeout;
    private String currentTitle;
    private final Map<String, DeviceInfo> devices;
    private final KeyEventDebouncer eventWindow;
    private final Map<String, Long> pendingNotificationRestores;
    private final Set<String> activeKeys;
    private final DiagnosticSession controlQueue;
    private final Runnable diagnosticsTask;
    private final Runnable retryTask;
    private final BroadcastReceiver bluetoothReceiver;
    private final BroadcastReceiver receiver;
    private final BindFlags bindFlags;
    private String startPrompt;
    private final StatusNotifier statusNotifier;
    private volatile String lastStatus;
    private volatile String lastSource;
    private int lastBattery;
    private String evccStatus;
    private String evccError;

    public static final class DeviceInfo {
        public boolean connected;
        public String address;
        public String name;
        public String kind;
        public int rssi;
        public long lastSeen;
        public long firstSeen;
        public BluetoothDevice device;
        public String label = "";
        public String description = "";
        public String note = "";
        public int slot = -1;
        public String status = "";
        public int battery = -2;
    }

    /**
     * Binder for clients in the same process. getService hands out this service instance directly.
     */
    public class LocalBinder extends Binder {
        KnobService getService() {
            return KnobService.this;
        }
    }

    interface RuleCheckCallback {
        void onResult(RuleCheckResult result, String message);
    }

    void initialize() {
        settings = new SelectorSettings(this);
        CarSession.applySession(settings.getVehicleProfileId(), settings.isVehicleProfileConfirmed(),
                settings.getVehicleTitle(), settings.getVehicleMake(), settings.getVehicleModel(),
                Build.MODEL, Build.DEVICE, Build.FINGERPRINT);
        // 优先使用持久化的时间戳
        long initVehicleTime = settings.getLastScreenOffAt();
        // Only a positive persisted timestamp replaces lastAckTime. Zero or a negative value keeps
        // the field's current value.
        if (initVehicleTime > 0) {
            lastAckTime = initVehicleTime;
        }

        functionCatalog = new ControlBindingStore(this);
        // A catalog refresh failure of any kind, Error included, is swallowed, so initialization
        // goes on with the catalog as loaded.
        try {
            new CarControl(this).refreshCatalog(functionCatalog);
        } catch (Throwable e) {
        }
        connector = new CapabilityStore(this);
        dumpWriter = new ItemCache(this);
        // 索引加载放到后台线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (dumpWriter != null) dumpWriter.ensureLoaded();
            }
        }, "evcc-aidl-load").start();
        session = new FloatingSelector(this, functionCatalog, new TtsPlayer.LogSink() {
            @Override
            public void write(String message) {
                logAndBroadcast(message);
            }
        });
        commandExecutor = new CarFeatureController(this, new CarFeatureController.StatusListener() {
            @Override
            public void onStatus(String message) {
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
                EvaManager.getInstance(KnobService.this).onLinkChanged();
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
            public void onResult(String status, String message) {
                broadcastState(status, message);
                // onResult may arrive on any thread. The broadcast goes out at once, but the
                // connection flag is changed only through the main handler, so its updates run in
                // arrival order.
                mainHandler.post(() -> updateConnection(status, message));
            }
        });
        commandExecutor.setMediaListener((key, message) -> dispatchRequest(key, message));
        commandExecutor.setFeatureCallback((category, feature, value) -> dispatchFunction(category, feature, value));
        commandExecutor.setResultListener((category, message) -> handleAppButton(category, message));
        commandExecutor.setErrorListener((status, message) -> handleAppAction(status, message));
        commandExecutor.setAudioListener((category, value) -> scheduleDeviceUpdate(category, value));
        carBridge = new RuleEngine(this, mainHandler, commandExecutor, new RuleEngine.RuleHost() {
            @Override
            public void emit(String message) {
                logAndBroadcast(message);
            }

            @Override
            public boolean isReadyToRun() {
                // Rules run only when licensed, the service is not destroyed, wakeController is
                // inactive, and either EVCC is ready or an executor session exists.
                return PermissionUtil.isLicensed(KnobService.this)
                        && (isEvccReady() || commandExecutor.hasEvccSession())
                        && !destroyed
                        && !wakeController.isActive();
            }

            @Override
            public void runRule(Automation.Rule rule, long generation) {
                runAutomatic(rule, generation);
            }

            @Override
            public ControlBindingStore.Binding findEntry(String key) {
                return functionCatalog.findEntry(key);
            }

            @Override
            public boolean isAutomationAllowed() {
                // Unlike isReadyToRun, this does not require EVCC readiness.
                return PermissionUtil.isLicensed(KnobService.this) && !destroyed && !wakeController.isActive();
            }
        });
        audioRouter = new TtsPlayer(this, message -> logAndBroadcast(message));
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
        commandExecutor.getNetworkService().setChangeListener((physical, destroy, capabilities) ->
                applyRefreshTimeout(physical, destroy, capabilities));
        commandExecutor.subscribeChanges(state -> onExecutorState(state));

        // 属性事件：转发给规则引擎，并广播给本地 App
        commandExecutor.subscribeOutput(new EvccConnection.PropertyEventListener() {
            @Override
            public void onPropertyEvent(EvccPropertyRecord record, long sequence, String eventType) {
                if (carBridge != null) carBridge.onPropertyChanged(record, eventType);
                EvaManager.getInstance(KnobService.this).forwardRecord(record, eventType);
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
        commandExecutor.subscribeEvent(new EvccConnection.VariableEventListener() {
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
        commandExecutor.subscribeHandler(new EvccConnection.SourceStateListener() {
            @Override
            public void onSourceStateChanged(EvccSourceState state, long sequence) {
                if (carBridge != null) carBridge.onSourceStateChanged(state);
                EvaManager.getInstance(KnobService.this).onSourceChanged();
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
        commandExecutor.subscribeFlag(new EvccConnection.ShellCompletionListener() {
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
                if (settings.getDeviceOperation(activeLauncher).enabled && !settings.getDeviceOperation(activeLauncher).isLocked()) {
                    String mode = settings.getKnobNav(activeLauncher).mode;
                    // Auto-confirm needs locked navigation mode, the auto-confirm setting and the
                    // selector enabled for this key. The timer also gets the current overlay
                    // visibility state.
                    if (confirmTimer.isActive(activeLauncher, "locked".equals(mode) && settings.isSelectorAutoConfirm(activeLauncher) && settings.isSelectorEnabledFor(activeLauncher), session.isShowing(), session.isEdgeVisible(), session.getFocusView() != null)) {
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
                String launcher = session == null ? "" : SelectorSettings.normalizeKey(session.getSelectedKey());
                MenuNavigator state = launcher.isEmpty() ? null : actionStates.get(launcher);
                // The cursor is saved only when remembering is on for this key, the navigator mode
                // is non-zero and an item is selected. It is written after exitRotation, so the
                // stored values are those left after rotation ends.
                if (state != null && settings != null && settings.isOverlayRemember(launcher) && state.mode != 0) {
                    String item = state.selectedItem;
                    if (item != null && item.length() > 0) {
                        state.exitRotation();
                        settings.setMenuCursor(launcher, state.category, state.selectedItem, state.mode);
                    }
                }
                // Preferences are flushed on every hide, whether or not a cursor was stored.
                if (settings != null) settings.flushPreferences();
                restoreGesture("菜单已退出");
            }
        });
        bondCache = new RelayStore(this);
        gattClient = new BleGattManager(this);
        bleCallbacks = new LogUploader(this);
        AppStartupTasks.getInstance(this).onVisibilityChanged(true);
        EvaManager.getInstance(this).start(commandExecutor, message -> onEvaMessage(message));
        VehicleTools.attachServices(this, commandExecutor);
        statusTracker = new CompanionOverlay(this);
        showLastCrashLog();
        otaUpdater = new OtaUpdater(this, new OtaUpdater.LogSink() {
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
        KeepAliveManager.cancelKeepAlive(this);
        ensureHelperStarted();
        bindKeyStore = new PeripheralProtocolStore(this);
        gattClient2 = new UlanziConnectionManager(this, settings, new UlanziConnectionManager.ConnectionListener() {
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
            public void onInput(String mac, ModelCodeChecker.Packet packet) {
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
                registerDevice(mac, cached, packet, null, 0);
            }
        });
        linkManager = new KnobKeyServerBinder(this, new KnobKeyServerBinder.KeyEventListener() {
            @Override
            public void onKeyEvent(ModelCodeChecker.Packet packet) {
                // Key-server events have no address of their own and are always registered against
                // the default device.
                DeviceInfo cached = getDefaultDevice();
                registerDevice(cached.address, cached, packet, null, 0);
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
    void checkRuleConditions(Automation.Rule rule, RuleCheckCallback callback) {
        String error;
        if (!destroyed && commandExecutor != null && carBridge != null && PermissionUtil.isLicensed(this)) {
            Automation.Rule copy;
            try {
                // Validation and the later reads use the value from RuleCodec.copy, not the rule
                // object passed in.
                copy = RuleCodec.copy(rule);
                copy.trigger().validate();
                for (Automation.Action action : copy.actions) {
                    action.validate();
                }
                // If either bound is set, both must pass isValidTime and must differ. Equal bounds
                // are rejected, and a rule with both bounds empty skips this check.
                if ((!copy.startTime.isEmpty() || !copy.endTime.isEmpty())
                        && (!Automation.isValidTime(copy.startTime) || !Automation.isValidTime(copy.endTime)
                        || copy.startTime.equals(copy.endTime))) {
                    throw new IllegalArgumentException("时间范围无效");
                }
            } catch (Exception e) {
                error = "请先完成条件配置：" + e.getMessage();
                // Every failure reports a null result with a message through the callback. A
                // config error returns here, before any token is taken or timeout posted.
                callback.onResult(null, error);
                return;
            }
            if (!copy.vehicleId.equals(CarSession.current().id)) {
                error = "请切回这条规则所属车型";
            } else {
                List<Automation.Signal> signals = new ArrayList<>();
                for (Automation.Condition condition : copy.conditions()) {
                    signals.add(condition.signal);
                }
                // One unavailable signal blocks the whole check, and the code falls through to the
                // "channel not ready" message.
                if (!signals.stream().anyMatch(signal -> isSignalUnavailable(signal))) {
                    long token = carBridge.nextCheckToken();
                    // A one-element array lets the timeout lambda and the result lambda share one
                    // mutable flag, so whichever runs second can see that the other already ran.
                    boolean[] done = {false};
                    Runnable timeout = () -> onCheckTimeout(done, callback);
                    // 需要慢速读取的信号给更长的超时
                    mainHandler.postDelayed(timeout, signals.stream().anyMatch(SignalTypes::isSlowRead) ? 17000L : 8000L);
                    EvccConnection.PropertyListener listener = (records, message) ->
                            onCheckResult(done, timeout, token, copy, signals, callback, records, message);
                    // With no conditions, the listener is called synchronously with an empty list.
                    // It still goes through onCheckResult, so the posted timeout is handled on the
                    // same path as a real read.
                    if (signals.isEmpty()) {
                        listener.onResult(Collections.emptyList(), null);
                    } else {
                        carBridge.readConditionValues(copy, signals, listener);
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

    public void queryCategoryForSelection(String category, EvccConnection.PropertyListener listener) {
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

    /** 悬浮层当前是否处于展示态。 */
    public boolean isFlowActive() {
        return session != null && session.isDisplaying();
    }

    public String getEvccStatus() {
        return dumpWriter == null ? "" : dumpWriter.getSourcePath();
    }

    public void dispatchCommand(ControlBindingStore.Binding activation, boolean restore, EvccConnection.PropertyRecordListener listener) {
        if (commandExecutor == null) {
            listener.onResult(null, "后台服务未就绪");
            return;
        }
        commandExecutor.readPropertyRecord(activation, restore, listener);
    }

    public void queryCategory(String category, EvccConnection.PropertyListener listener) {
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
        startEvccDiagnostic(message, info, false, code);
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

}
