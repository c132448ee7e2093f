package com.lanvevio.jiplus;

import android.app.Service;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public class KnobService extends Service {
    private static final long SHORT_DELAY_MS = 700L;
    private static volatile KnobService instance;
    public static final String ACTION_UPDATE = "com.lanvevio.jiplus.UPDATE";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";
    public static final String ACTION_EVCC_RESULT = "com.lanvevio.jiplus.EVCC_RESULT";
    private static final long TICK_INTERVAL_MS = 35L;
    private static final int MAX_ENTRIES = 200;
    private static final int MAX_PAYLOAD_SIZE = 350000;
    private static final long LONG_TIMEOUT_MS = 1080000L;
    private boolean autoLock;
    private boolean awaitingResume;
    private boolean carConnected;
    private PendingRequest currentRequest;
    private DeviceRepository settings;
    private long lastEventTime;
    private ActiveSession activeSession;
    FunctionCatalog functionCatalog;
    CommandExecutor commandExecutor;
    private ButtonController session;
    private CardPanel cardPanel;
    private BatteryMonitor batteryMonitor;
    private boolean running;
    private boolean foreground;
    private GattClient gattClient;
    private boolean initialized;
    private boolean relayEnabled;
    private boolean lastThemeDark;
    private long lastSeenTime;
    private boolean screenOff;
    private boolean paused;
    private boolean destroyed;
    CarBridge carBridge;
    private long startTime;
    private long lastUpdateTime;
    private int retryCount;
    private GattBridge gattClient2;
    private boolean collectionDone;
    private BleScanner.Callback bleScanCallback;
    private ScanCallback scanCallback;
    private final Map<String, ActionState> menuStates = new HashMap<>();
    private final CommandQueue commandQueue = new CommandQueue();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String lastKey = "";
    private final FunctionHistory.Recorder functionHistory = new FunctionHistory.Recorder();
    private final Map<String, String> labelCache = new LinkedHashMap<>();
    private String activeCardKey;
    private final KeyMapper keyMapper;
    private final Runnable reconnectTask;
    private final Runnable idleRunnable;
    private String pendingMac;
    private final ButtonWatcher buttonWatcher;
    private String lastAction;
    private volatile String lastStatus;
    private volatile String activeAddress;
    private Runnable disconnectTask;
    private String lastDetail;
    private final Runnable stopScanTask;
    private final Map<String, String> deviceLabels;
    private final Map<String, ActionState> activeStates;
    private String pendingDetail;
    private String currentMenuKey;
    private String lastDeviceId;
    private Runnable delayedTask;

    /**
     * The service compares a request with currentRequest by identity. The detail field is never
     * null, and status starts out empty.
     */
    static final class PendingRequest {
        final FunctionCatalog.FunctionEntry action;
        final String mac;
        final String actionId;
        final long timestamp;
        String detail;
        String status = "";
        Runnable timeoutTask;
        Runnable completionTask;
        boolean cancelled;

        PendingRequest(FunctionCatalog.FunctionEntry action, String mac, String actionId,
                       long timestamp, String detail) {
            this.action = action;
            this.mac = mac;
            this.actionId = actionId;
            this.timestamp = timestamp;
            // A null detail is stored as an empty string.
            this.detail = detail == null ? "" : detail;
        }
    }

    private static final class PendingAction {
        String key;
        String detail = "";
        String label = "";
        Runnable cancelTask;
        FunctionCatalog.FunctionEntry button;
        ActionContext session;
        ButtonController controller;
        Runnable onSuccess;
        long startedAt;
    }

    /**
     * stopService also puts the bridge to sleep, cancels auto-lock, restores the gesture, stops
     * speech, clears device labels and resets collection. Without it, only stale sessions are
     * removed. Both paths clear the command queue and the reconnect, delayed and disconnect
     * callbacks before the timers and scanner are reset.
     */
    private void tearDownConnection(boolean stopService) {
        if (stopService && gattClient2 != null) {
            gattClient2.onSleep();
        }
        if (batteryMonitor != null) {
            batteryMonitor.stopSession();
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
                commandExecutor.stopSpeakUi();
                if (settings != null) {
                    for (DeviceRepository.DeviceEntry rule : settings.loadProfiles()) {
                        // Profiles with this exact address, and simulated ids, get no speech call.
                        if (!"02:45:56:43:43:01".equals(rule.mac) && !AddressUtils2.isSimulatedId(rule.mac)) {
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
                                           PendingRequest request, FunctionCatalog.FunctionEntry entry,
                                           int step, long time, String value, String detail) {
        service.handleActionResult(context, handled, request, entry, step, time, value, detail);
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

    private void reportLightResult(MotorController.BooleanCallback callback, RuleStore.Rule rule,
                                   long requestGeneration, boolean matched) {
        // The generation is captured before evaluation starts. If it has moved on by the time the
        // result arrives, or no relay items remain, the result is false even when the rule
        // matched.
        callback.onResult(matched && hasPendingRelayItems() &&
                carBridge.isGenerationCurrent(rule, requestGeneration, false));
    }

    private void restoreMenuSelection(String helpKey) {
        ActionState state = activeStates.get(currentMenuKey);
        if (state == null || !helpKey.equals(pendingDetail) ||
                !buildButtonKey(helpKey).equals(lastDeviceId)) {
            return;
        }
        prepareMenuRestore(helpKey);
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

    private void releaseSession2() {
        if (activeSession != null) {
            activeSession.dismiss();
            activeSession = null;
        }
    }

    private void retryRequest(PendingRequest request, String fallback, String detail) {
        postRequest(request, fallback, detail);
    }

    private void notifyUnlocked(String action) {
        showStatus("已解锁：" + action + "，可旋转浏览", true);
    }

    private void startPendingAction(PendingAction action) {
        // An action that is no longer current is dropped before any read starts.
        if (!isPendingCurrent(action)) {
            return;
        }
        commandExecutor.readFeatureValue(action.button, true,
                (value, detail) -> postPickerAction(action, value, detail));
    }

    private boolean tryRestoreMenu(ActionState state, String helpKey) {
        if (state == null) {
            return false;
        }
        int level = state.level;
        // A saved level of 2 is restored as level 1.
        if (level == 2) {
            level = 1;
        }
        return restoreMenuMemory(state, helpKey, state.category, state.selected, level);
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
        if (gattClient2 != null) {
            gattClient2.onSleep();
        }
        cancelPendingEntry();
        if (session != null) {
            session.clearAll();
        }
        AudioHandoffManager.stopActive();
        if (batteryMonitor != null) {
            batteryMonitor.stopSession();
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
            commandExecutor.stopSpeakUi();
        }
    }

    private void expandRuleReferences(RuleStore.Rule rule, Map<String, RuleStore.Rule> visited,
                                      Set<String> active) throws Exception {
        // Rejects reference cycles and chains deeper than eight rules
        if (active.size() >= 8 || !active.add(rule.id)) {
            throw new Exception("这些规则互相调用，请移除重复引用");
        }
        // A rule already in visited is not checked or expanded a second time, but it still goes
        // through the cycle and depth check above.
        if (!visited.containsKey(rule.id)) {
            if (!rule.vehicleModel.equals(CarSession.current().modelId)) {
                throw new Exception("引用规则的车型不一致");
            }
            visited.put(rule.id, rule);
            List<String> references = rule.getReferences();
            String blocked = BranchTextResolver.resolveCondition(rule, KnobService.this::describeBlockReason);
            if (!blocked.isEmpty()) {
                throw new Exception("场景「" + rule.name + "」：" + blocked);
            }
            for (String reference : references) {
                if (!RuleStore.isAutomationTag(reference)) continue;
                // The referenced rule id follows the 11-character tag prefix
                RuleStore.Rule child = new RuleStore(KnobService.this)
                        .findRule(reference.substring(11));
                if (child == null) throw new Exception("引用规则已删除");
                expandRuleReferences(child, visited, active);
            }
        }
        // The id leaves the active chain only after its children are expanded, so two rules that
        // both reference one shared rule pass, while a rule that reaches itself again through its
        // own children is rejected.
        active.remove(rule.id);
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
            service.pausePlayer();
        }
    }

    private void onFunctionSelectorChanged(int position) {
        // Position 0 is treated as position 1.
        FunctionCatalog.FunctionEntry button = session.selectFunction(position == 0 ? 1 : position);
        if (button != null) {
            functionHistory.record(session.currentKey());
        }

        String key = session.currentKey();
        // When dwell auto-lock is on for the key, the timeout is computed; otherwise the
        // configured selector duration is used.
        long delay = settings.isDwellAutoLock(key) ? computeDelay(key) : settings.getSelectorDuration();
        session.setDwellTimeout(delay);
        scheduleDelayedCheck(key, button);
        logAndBroadcast("功能选择器切换 → " + (button == null ? "没有可用功能" : button.label));
    }

    private void handleOptionsRequest(PendingRequest request, boolean delayed) {
        // Write-only functions have nothing to read, so they complete at once with an empty value.
        if (FunctionTraits.isWriteOnly(request.action.code)) {
            completePending(request, "");
            return;
        }
        // Functions of the "options" type are read through readFeatureValue. Every other type is
        // read from the car or from EVCC.
        boolean appLaunch = "options".equals(FunctionCatalog.controlType(request.action));
        CommandExecutor.ReadCallback callback =
                (value, detail) -> postTextUpdate(request, delayed, appLaunch, value, detail);
        if (appLaunch) {
            commandExecutor.readFeatureValue(request.action, true, callback);
        } else {
            commandExecutor.readFeatureFromCarOrEvcc(request.action, callback);
        }
    }

    private boolean restoreMenuMemory(ActionState state, String helpKey, String defaultCategory,
                                      String defaultOption, int defaultIndex) {
        // Remembered values take precedence over the defaults. If the remembered selection is
        // empty or cannot be selected, the default option is tried next, and false means neither
        // was applied.
        if (state == null || settings == null || !settings.isOverlayRemember(helpKey)) return false;
        state.exitRotation();
        JSONObject remembered = settings.getDeviceConfig(helpKey);
        String category = remembered.optString("category", defaultCategory == null ? "" : defaultCategory);
        String position = remembered.optString("selected", defaultOption == null ? "" : defaultOption);
        int level = remembered.optInt("level", defaultIndex);
        if (position != null && position.length() > 0 &&
                state.selectItem(category, position, level)) {
            FunctionCatalog.FunctionEntry restored = state.currentItem();
            logAndBroadcast("菜单记忆唤醒 · " + (restored == null
                    ? (state.level == 0 ? state.category : "无选中")
                    : restored.label));
            return true;
        }
        if (defaultOption != null && defaultOption.length() > 0 &&
                state.selectItem(defaultCategory, defaultOption, defaultIndex)) {
            FunctionCatalog.FunctionEntry restored = state.currentItem();
            logAndBroadcast("菜单记忆唤醒 · " + (restored == null ? "无选中" : restored.label));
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

    private void handleSchemeSwitch(String pressedKey, KeyPlans.ButtonTemplate button, String hint) {
        // On a failed save, the device is not forgotten and the hint reports that the old plan
        // stays.
        if (!settings.updateKnobOperation(pressedKey, CarSession.current().modelId,
                button.id, button.nextPlan().id)) {
            showHint(pressedKey, hint, "方案切换未保存，继续使用原方案", false);
            return;
        }
        // The device is forgotten only after the new plan has been saved.
        forgetDevice(pressedKey);
        recordMessage(pressedKey, hint, "已切换到：" + button.nextPlan().selectedPlan().label);
    }

    public static void forwardRequestResult(KnobService service, PendingRequest request, String value,
                                            String detail) {
        service.handleRequestResult(request, value, detail);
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
        if (DeviceRepository.isCustomKey(pressedKey)) {
            FunctionCatalog.FunctionEntry custom = functionCatalog.findCustom(pressedKey);
            if (custom != null) {
                return describeControl(custom, JilistenKeyStep.resolveStep(custom, step, false), "");
            }
        }
        return formatCommandLabel(pressedKey, step);
    }

    private void dispatchPending(PendingAction action) {
        processPendingAction(action);
    }

    private static void noOpHook() {
    }

    private boolean canHandleCommand(String command) {
        if (command == null || commandExecutor == null) {
            return false;
        }
        // These command forms are accepted as they are, without a catalog lookup.
        if ("NONE".equals(command) || command.startsWith("automation-wait:") || RepeatStep.isRepeatStep(command) || RuleStore.isAutomationTag(command)) {
            return true;
        }
        if (PropertyAction.isPropertyAction(command)) {
            // A property action counts only when its vehicle matches the current model and its
            // selector is ready. A parse failure makes it unavailable instead of throwing.
            try {
                PropertyAction action = PropertyAction.parse(command);
                return action.vehicleName.equals(CarSession.current().modelId) &&
                    commandExecutor.isEvccSelectorReady(action.target.getRemoteId());
            } catch (Exception ignored) {
                return false;
            }
        }
        FunctionCatalog.FunctionEntry action = findAction(command);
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
        LicenseManager manager = LicenseManager.getInstance(this);
        boolean darkUnlocked = manager.isProductActive("theme3d_base");
        String themeState = CardThemeCheck.getInstance(this).getStateSignature() +
                manager.buildStateSignature();
        // relayEnabled is false until the first call finishes, so the first call only records the
        // license and theme state and never rebuilds the session.
        boolean themeChanged = relayEnabled && (darkUnlocked != lastThemeDark ||
                !themeState.equals(lastDetail));
        if (themeChanged && session != null) {
            endActiveSession();
            boolean selectorOpen = session.isShowing() &&
                    session.isSelectorMode();
            // The key is read before rebuild() so that the notice names the function that was open
            // before the rebuild.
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
        boolean volume = FunctionCatalog.isAdjustable(key) ||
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
                request.actionId.equals(CarSession.current().modelId) &&
                settings.matchesDeviceRevision(request.mac, request.timestamp);
    }

    private void runPending(PendingAction action) {
        startPendingAction(action);
    }

    private static void noOpTask() {
    }

    private SessionHandle createSession(int mode, int keyCode, boolean scene, ActionContext optimistic) {
        return buildSession(mode, keyCode, scene, optimistic, false);
    }

    private void restoreNavigationLight(MotorController.BooleanCallback callback) {
        if (!hasPendingRelayItems()) { callback.onResult(false); return; }
        long requestGeneration = carBridge.getGeneration();
        try {
            // Only the first rule that is enabled, still current for this generation and has
            // exactly one action equal to SIDANDE_BLUE_FULL is evaluated. The method returns at
            // once, and the callback fires later from reportLightResult.
            for (RuleStore.Rule candidate : new RuleStore(this).loadRules()) {
                if (!commandExecutor.getNetworkService().enabledRuleIds().contains(candidate.id)
                        || !carBridge.isGenerationCurrent(candidate, requestGeneration, false)
                        || candidate.actions.size() != 1) {
                    continue;
                }
                FunctionCatalog.FunctionEntry action = findAction(candidate.actions.get(0));
                if (action == null || !"SIDANDE_BLUE_FULL".equals(action.code)) continue;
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

    private void postPending(PendingAction action) {
        mainHandler.post(() -> runPending(action));
    }

    private static void noOpCallback() {
    }
}
