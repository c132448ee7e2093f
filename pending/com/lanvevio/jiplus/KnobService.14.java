package com.lanvevio.jiplus;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valrivex.evcc.evccapi.EvccActionRequest;
import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.EvccSourceState;
import com.valrivex.evcc.evccapi.EvccValue;
import com.valrivex.evcc.evccapi.EvccVariableRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class KnobService extends Service {
    private static volatile KnobService instance;

    public static final String ACTION_BATTERY = "com.lanvevio.jiplus.BATTERY";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";

    private static final long sessionTimeoutMillis = 20_000L;
    private static final long debounceMillis = 220L;
    private static final int MAX_RETRY_COUNT = 200;

    private boolean collectionDone;
    private DeviceRepository settings;
    private VariableCache variableCache;
    CommandExecutor commandExecutor;
    private LightController lightController;
    private boolean started;
    private boolean active;
    private long lastProfileSwitchAt;
    private BleController gattClient;
    private FloatingWindow floatingWindow;
    private long lastRuleScanAt;
    private boolean destroyed;
    RuleEngine carBridge;
    private long configVersion;
    private long lastPairingScanAt;
    private long pairingScanUntil;
    LogSink audioRouter;
    private long lastAutomationGaugeAt;
    long sessionId;
    private int retryCount;
    private long commandCounter;
    private boolean delayPending;
    private boolean awaitingResume;
    private ScanCallback scanCallback;
    private final Map<String, ActionState> actionStates = new HashMap<>();
    private final InputState commandQueue = new InputState();
    private final IBinder binder = new LocalBinder();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A separate handler on the main looper, so cancelDelayedTasks can clear it without touching
     * mainHandler.
     */
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private long[] deviceIds = new long[0];
    private String gameVehicleId = "";
    // 玩法准备超时后结束会话。
    private final Runnable timeoutTask = () -> removeTask("\u73a9\u6cd5\u51c6\u5907\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
    private final GameInput.KeyTracker knobTracker = new GameInput.KeyTracker();
    private String statusText = "\u672a\u542f\u7528";
    private final Map<String, String> deviceNames = new LinkedHashMap<>();
    private String connectedMac;
    private final Map<AutomationSession, String> deviceLabels2;
    private final DeviceWatcher deviceWatcher;
    private final Runnable rescanTask;
    private final BroadcastReceiver screenReceiver;
    private final KnobEventListener knobEventListener;
    private String gameEndReason;
    private final Map<String, Long> lastSeenByDevice;
    private final KnobStateStore knobStateStore;
    private final ListenerRegistry actionDispatcher;
    private final BindingStore bindingStore;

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
    void sendRequest(String key, BooleanSupplier gate, EvccClient2.WriteCallback callback) {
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
    private Runnable startDeviceRun(RuleStore.Rule script, String buttonType,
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
        RuleStore.Rule copy;
        try {
            // The rule is copied through a JSON round trip, so later edits to the stored rule do
            // not change this run. If the copy cannot be parsed, the run is refused.
            copy = RuleStore.Rule.parseRule(script.toJson());
        } catch (Exception e) {
            callback.onMessage("\u914d\u7f6e\u4e0d\u5b8c\u6574\uff0c\u8bf7\u5148\u9009\u597d\u8981\u505a\u7684\u4e8b");
            return () -> noOpConfigTask();
        }
        long localSession = sessionId;
        boolean[] completed = {false};
        // Every message to the caller goes through this wrapper, which shares one completed flag.
        MessageCallback once = message -> invokeOnce(completed, callback, message);
        ListenerRegistry.TriggerTask task = actionDispatcher.trigger(
                copy.ruleId, copy.executionPolicy,
                new KnobBooleanCondition(this, localSession, copy,
                        generation, context), message -> onTriggerMessage(copy, buttonType, once, message));
        // A null task means the dispatcher refused this trigger, and nothing was started.
        if (task == null) {
            once.onMessage("\u672a\u8fd0\u884c\uff1a\u672c\u6761\u6b63\u5728\u8fd0\u884c\u6216\u5f53\u524d\u72b6\u6001\u5df2\u6539\u53d8");
            return () -> noOpBusyTask();
        }
        // Validation runs only after the task is registered. The returned handle stops that task
        // whatever the validation outcome.
        validateAutomation(copy, true, message -> onAutomationValidated(task, copy, buttonType, once, context, generation, message));
        return () -> markStopped(task);
    }

    public static void runPendingTask(KnobService service, PendingRequest request, String error, String logMessage) {
        service.retryRequest(request, error, logMessage);
    }

    private void runAutomation(RuleStore.Rule root, long expectedGeneration,
                               boolean allowEdited, String buttonType, ActionContext context,
                               ListenerRegistry.TriggerTask task) {
        // If the task cannot be started, the method returns without touching status or history.
        if (!task.tryStart()) return;
        long localSession = sessionId;
        Map<String, RuleStore.Rule> library = new HashMap<>();
        try {
            // Referenced rules are collected into the library. The set passed in tracks rules
            // already being expanded.
            expandRuleReferences(root, library, new HashSet<>());
        } catch (Exception e) {
            // On an expansion failure the task is released first, so the rule is not left marked
            // as running. The failure is then written to status, history and the report.
            task.release();
            carBridge.setStatus(root.ruleId, "\u672a\u8fd0\u884c\uff1a" + e.getMessage());
            new AutomationHistory(this).recordRun(root, buttonType, "\u672a\u8fd0\u884c\uff1a" + e.getMessage());
            reportIfResult(root, "\u672a\u8fd0\u884c\uff1a" + e.getMessage());
            return;
        }
        Map voices = new HashMap<>();
        for (RuleStore.Rule item : library.values()) {
            voices.put(item.ruleId, BroadcastConfig.loadSceneVoice(settings, item.vehicle, item.ruleId));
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
        Callbacks.BooleanCondition[] gateHolder = {null};
        Callbacks.StringConsumer finish = new KnobUpdateCallback(this, sceneDone, task, root, buttonType, allowEdited, context, defaults, voices, localSession, library);
        // The finish callback is attached to the task before the scene starts.
        task.callback = finish;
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
    private static void notifyPropertyList(EvccClient2.PropertyListener callback,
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

    public String startSingleKnobGame(String mac, WakeController.Mode mode, boolean confirmed) {
        return startGame(new String[]{mac}, mode, confirmed);
    }

    public void setFloatingWindowEnabled(boolean enabled) {
        FloatingWindow window = floatingWindow;
        if (window != null) {
            window.setEnabled(enabled);
        }
    }

    public boolean isCommandExecutorReady() {
        CommandExecutor executor = commandExecutor;
        return executor != null && executor.isReady();
    }

    /**
     * Without a license the call is silently ignored. Pending delayed tasks are cancelled before
     * the command is built.
     */
    public void setLightMode(int mode) {
        if (!PermissionUtil.isLicensed(this)) {
            return;
        }
        cancelDelayedTasks();
        DeviceRepository repository = settings;
        byte[] command = ModelCodeChecker.buildLightModeCommand(repository.getModelCode(repository.getCurrentMac()), mode);
        // A null command means the current model's protocol has no light-mode command. It is
        // logged, not sent.
        if (command == null) {
            logAndBroadcast("\u5f53\u524d\u8bbe\u5907\u534f\u8bae\u672a\u5b9a\u4e49\u706f\u5149\u6a21\u5f0f\u6307\u4ee4");
        } else {
            gattClient.write(command);
        }
    }

    /**
     * Returns "" on success and a user-facing message otherwise. Every check on the selected knobs
     * runs before any session state changes.
     */
    public String startGame(String[] macs, WakeController.Mode mode, boolean confirmed) {
        if (!PermissionUtil.isLicensed(this)) {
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
                String mac = DeviceRepository.normalizeMac(macs[i]);
                if (mac.length() != 0 && !selected.contains(mac)) {
                    DeviceRepository repository = settings;
                    DeviceRepository.BoundDevice device;
                    if (repository == null) {
                        device = null;
                    } else {
                        device = repository.findBoundDevice(mac);
                    }
                    // One unbound, disabled or non-knob entry rejects the whole call, not just
                    // that entry.
                    if (destroyed || commandExecutor == null || device == null || !settings.isEnabled(mac)) {
                        return "\u8bf7\u5148\u9009\u62e9\u5e76\u542f\u7528\u5df2\u7ed1\u5b9a\u65cb\u94ae";
                    }
                    if (!"knob".equals(device.type)) {
                        return "\u73a9\u6cd5\u4ec5\u652f\u6301\u65cb\u94ae";
                    }
                    selected.add(mac);
                }
            }
            // One or two distinct knobs are accepted. For example, three addresses that normalize
            // to two distinct ones still pass.
            if (!selected.isEmpty() && selected.size() <= 2) {
                if (!wakeController.begin(selected.toArray(new String[0]), mode)) {
                    return "\u5df2\u6709\u73a9\u6cd5\u4f1a\u8bdd\u6216\u73a9\u6cd5\u672a\u5c31\u7eea";
                }
                // The previous session and all sessions are cleared only after begin succeeds, so
                // a refused begin leaves the running state intact.
                endActiveSession();
                clearAllSessions();
                // Binding ids follow the order of the selected list.
                deviceIds = new long[selected.size()];
                for (int i = 0; i < selected.size(); i++) {
                    deviceIds[i] = settings.getBindingId(selected.get(i));
                    knobTracker.register(selected.get(i));
                }
                // Config version and vehicle id are saved here so the idle callback can detect a
                // change of target.
                configVersion = settings.getConfigVersion();
                gameVehicleId = VehicleContext.current().id;
                awaitingResume = false;
                gameEndReason = "";
                LightController lights = lightController;
                if (lights != null) {
                    lights.pause();
                }
                cancelDelayedTasks();
                long sessionToken = wakeController.getSessionId();
                // If the executor does not go idle within 4000 ms, the timeout task ends the
                // session.
                mainHandler.postDelayed(timeoutTask, 4000L);
                mainHandler.post(refreshTask);
                // Exclusive mode is entered before waiting for idle.
                commandExecutor.beginExclusive();
                // 已提交的动作完成后再接管旋钮，期间会话或目标变化则放弃。
                commandExecutor.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        // A callback left over from an earlier session fails the session id check
                        // and does nothing.
                        if (wakeController.isActive() && wakeController.getSessionId() == sessionToken) {
                            if (!isGameTargetUnchanged()) {
                                removeTask("\u8bbe\u5907\u6216\u8f66\u578b\u5df2\u6539\u53d8");
                                return;
                            }
                            // The timeout is cancelled only when the session is actually
                            // activated.
                            mainHandler.removeCallbacks(timeoutTask);
                            wakeController.activate();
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
        CommandExecutor executor = commandExecutor;
        if (executor == null) {
            sendEvccResultBroadcast("action", "", "EVCC \u670d\u52a1\u672a\u5c31\u7eea");
            return;
        }
        // Each action gets a fresh random request id. Null arguments are sent as "{}".
        executor.performAction(new EvccActionRequest(UUID.randomUUID().toString(), actionId,
                argsJson == null ? "{}" : argsJson, confirmed), new EvccClient2.ActionCallback() {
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
        CommandExecutor executor = commandExecutor;
        if (executor == null) {
            broadcastDetail("EVCC \u670d\u52a1\u672a\u5c31\u7eea", "{}");
            return;
        }
        executor.queryProperties(String.valueOf(propertyId), true, new EvccClient2.PropertyListener() {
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
        CommandExecutor executor = commandExecutor;
        if (executor != null) {
            executor.refresh();
        }
    }

    public void requestSourceStates() {
        CommandExecutor executor = commandExecutor;
        if (executor == null) {
            sendSourcesBroadcast("EVCC \u670d\u52a1\u672a\u5c31\u7eea", "[]");
            return;
        }
        executor.querySourceStates(new EvccClient2.SourceStatesCallback() {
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
        LightController lights = lightController;
        return lights != null && lights.isShowing();
    }

    public void requestVariables() {
        CommandExecutor executor = commandExecutor;
        if (executor == null) {
            broadcastVariables("EVCC \u670d\u52a1\u672a\u5c31\u7eea", "[]");
            return;
        }
        executor.queryVariables(new EvccClient2.VariablesCallback() {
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
                variableCache.update(array);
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
            pushGameState(wakeController.getState());
        }
    }

    VehicleSnapshot getVehicleSnapshot() {
        CommandExecutor executor = commandExecutor;
        return executor == null ? null : executor.getSnapshot();
    }

    public void loadVehicleProfiles() {
        // Profiles are read off the main thread. When an exception has no message, its string form
        // is broadcast instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    broadcastVehicleProfiles(SystemInfo.readVehicleProfiles(KnobService.this), "");
                } catch (Exception e) {
                    broadcastVehicleProfiles("", e.getMessage() == null ? String.valueOf(e) : e.getMessage());
                }
            }
        }, "startx-vehicle-profiles").start();
    }

    public boolean playLightEffect(String mac, int effect, int color, int brightness, int speed, boolean loop) {
        if (PermissionUtil.isLicensed(this)) {
            LightController lights = lightController;
            if (lights != null && lights.showEffect(mac, effect, color, brightness, speed, loop)) {
                return true;
            }
        }
        return false;
    }

    public void subscribeProperties(List<EvccPropertySelector> selectors) {
        CommandExecutor executor = commandExecutor;
        if (executor == null) {
            sendEvccResultBroadcast("subscribe.properties", "", "EVCC \u670d\u52a1\u672a\u5c31\u7eea");
            return;
        }
        executor.subscribeProperties(selectors, new EvccClient2.WriteCallback() {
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
        cancelPendingActions();
        endActiveSession();
        LightController lights = lightController;
        if (lights != null && mac.equals(lights.getActiveDevice())) {
            lightController.stop();
        }
        if (mac.equals(connectedMac)) {
            closeTransport();
        }
        String vehicleId = VehicleContext.current().id;
        DeviceRepository repository = settings;
        // 清掉该设备在当前车型下保存的按键绑定。
        for (String key : BindingKeys.collect(ConfigLoader.load(repository, mac, repository.getVehicle(mac))).keySet()) {
            bindingStore.put(BindingKeys.storageKey(mac, vehicleId, key), "");
        }
        CommandExecutor executor = commandExecutor;
        if (executor != null) {
            // Executor entries for this device are keyed with the address followed by "|".
            executor.removeByPrefix(mac + "|");
        }
        RuleEngine engine = carBridge;
        if (engine != null) {
            engine.forgetDevice(mac);
        }
    }

    public float[] getLightColor(String mac) {
        LightController lights = lightController;
        return lights == null ? null : lights.getColorState(mac);
    }

    void submitPropertyCommand(PropertyCommands.Command command, EvccClient2.SubmitCallback callback) {
        CommandExecutor executor = commandExecutor;
        if (executor == null) {
            callback.onResult(null,
                    "\u5409+\u540e\u53f0\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u542f\u52a8\u670d\u52a1\u540e\u91cd\u8bd5");
            return;
        }
        executor.submit(command.toRequest(), (record, error) -> onPropertySubmitted(command, callback, record, error));
    }

    public void subscribeVariables(List<String> names) {
        CommandExecutor executor = commandExecutor;
        if (executor == null) {
            sendEvccResultBroadcast("subscribe.variables", "", "EVCC \u670d\u52a1\u672a\u5c31\u7eea");
            return;
        }
        executor.subscribeVariables(names, new EvccClient2.WriteCallback() {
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
            refreshScanState();
            return;
        }
        DeviceRepository repository = settings;
        if (repository != null && repository.isPairingActive() && !destroyed) {
            // Opens a 90-second pairing scan window and clears the last scan time.
            pairingScanUntil = System.currentTimeMillis() + 90000L;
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
        String id = SystemInfo.getDeviceId(this);
        // Keeps the last 8 characters, for example "0123456789ab" becomes "456789ab". Shorter ids
        // are returned whole.
        return id.length() > 8 ? id.substring(id.length() - 8) : id;
    }

    static final class PendingRequest {
        final FunctionCatalog.FunctionEntry action;
        final String mac;
        final String actionId;
        final long timestamp;
        String detail;
        String status = "";
        boolean cancelled;
        Runnable completionTask;
        Runnable timeoutTask;

        PendingRequest(FunctionCatalog.FunctionEntry action, String mac,
                       String actionId, long timestamp, String detail) {
            this.action = action;
            this.mac = mac;
            this.actionId = actionId;
            this.timestamp = timestamp;
            // A null detail is stored as "".
            this.detail = detail == null ? "" : detail;
        }
    }

    public interface MessageCallback {
        void onMessage(String message);
    }
}
