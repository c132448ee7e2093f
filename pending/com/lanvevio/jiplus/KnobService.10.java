package com.lanvevio.jiplus;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;
import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccValue;
import com.valrivex.evcc.evccapi.EvccVariableWriteRequest;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KnobService extends Service {
    public static final String ACTION_UPDATE = "com.lanvevio.jiplus.UPDATE";
    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";
    public static final String EVCC_RESULT_ACTION = "com.lanvevio.jiplus.EVCC_RESULT";
    public static final String ACTION_EVCC_EVENT = "com.lanvevio.jiplus.EVCC_EVENT";

    private static final String UNIVERSAL_ADDRESS = "02:45:56:43:43:01";
    private static final long DUPLICATE_WINDOW_MS = 35L;
    private static final int MAX_RETRY_COUNT = 200;
    private static final int DEFAULT_CAPACITY = 80;

    Toast toast;
    private boolean awaitingResume;
    private FloatingSelector activeController;
    private boolean carConnected;
    private long actionSequence;
    private PendingRequest currentRequest;
    private Runnable pendingRunnable;
    String lastFeatureKey;
    private SelectorSettings settings;
    private long lastScanStartAt;
    ControlBindingStore functionCatalog;
    private long lastScanStopAt;
    private long lastPacketAt;
    CarFeatureClient carFeatures;
    private FloatingSelector session;
    private long lastStatusAt;
    private boolean running;
    private boolean foregroundStarted;
    private KnobEventSource eventSource;
    private boolean paused;
    private boolean scanActive;
    private boolean destroyed;
    CarBridge carBridge;
    private long configVersion;
    AudioRouter audioRouter;
    long sessionId;
    private int reconnectAttempts;
    private PeripheralProtocolStore bindKeyStore;
    private KnobKeyServerBinder linkManager;
    private boolean receiverRegistered;
    private ScanPolicy.Config scanConfig;
    private ScanCallback scanCallback;

    private final Map<String, MenuNavigator> actionStates = new HashMap<>();

    private final InputState commandQueue = new InputState();

    private final IBinder binder = new LocalBinder();

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private long[] deviceIds = new long[0];
    private String desiredDeviceId = "";
    private final Runnable gameplayTimeoutTask = new Runnable() {
        @Override
        public void run() {
            KnobService.this.abortGameplay("\u73a9\u6cd5\u51c6\u5907\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    };
    private final EventTracker eventTracker = new EventTracker();
    private final ModeFlags.Suppressor eventDispatcher = new ModeFlags.Suppressor();
    private String statusText = "\u672a\u542f\u7528";

    private final Map<String, String> deviceNames = new LinkedHashMap<>();
    private final Map<String, DeviceInfo> devices;
    private final Map<String, KnobProfile> profiles;
    private final Map<DeviceKey, String> keyLabels;
    private final Set<String> activeKeys2;
    private final ReconnectPolicy reconnectPolicy;
    private final Runnable scanRestartTask;
    private final BroadcastReceiver stateReceiver;
    private String lastDeviceName;
    private final BondRegistry bondRegistry;
    private String lastAddress;
    private String lastError;
    private final Runnable statusRefreshTask;
    private final TriggerManager actionDispatcher;
    private final Map<String, String> deviceLabels;
    private final Map<String, Long> lastSeenTimes;
    final Runnable clearMessageTask;

    public static final class DeviceInfo {
        public boolean connected;
        public String address;
        public String name;
        public String label;
        public int rssi;
        public long lastSeen;
        public long firstSeen;
        public BluetoothDevice device;
        public String description = "";
        public String note = "";
        public String status = "";
        public int slot = -1;
        public String firmware = "";
        public int battery = -2;
    }

    private static final class PendingAction {

        ControlBindingStore.Binding button;
        ActionContext session;
        FloatingSelector controller;

        long startedAt;

        String key;

        Runnable cancelTask;
        Runnable timeoutTask;

        String label = "";
        String detail = "";
    }

    static final class PendingRequest {

        Runnable timeoutTask;

        Runnable completionTask;

        boolean cancelled;

        String status = "";

        final ControlBindingStore.Binding action;
        final String mac;
        final String actionId;

        final long timestamp;

        String detail;

        PendingRequest(ControlBindingStore.Binding action, String mac,
                       String actionId, long timestamp, String detail) {
            this.action = action;
            this.mac = mac;
            this.actionId = actionId;
            this.timestamp = timestamp;
            // A null detail is stored as an empty string, so readers never see null here.
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * Frame types handled here: 4 is dropped, 1 is an advertisement, 3 a GATT connect/disconnect
     * change, 2 GATT data. Advertisements are routed before the per-device checks below, so they
     * never need the device to be active, navigable or GATT-enhanced.
     */
    private void handleRelayEvent(BlePacketUtil.PacketFrame e) {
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
            if (activeKeys2.contains(e.address)) {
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
                activeKeys2.add(e.address);
            } else {
                activeKeys2.remove(e.address);
                if (carFeatures != null) {
                    carFeatures.speakWithText(e.address + "|");
                }
                deviceLabels.remove(e.address);
                if (e.address.equals(bondRegistry.getPendingId())) {
                    restoreGesture("\u65cb\u94ae\u5df2\u65ad\u5f00");
                }
            }
            updateStatus("\u5409\u8054\u5df2\u8fde\u63a5 \u00b7 "
                    + activeKeys2.size() + " \u53f0 GATT \u5916\u8bbe");
            return;
        }
        // Data frames are accepted only from addresses that reported a GATT connect first; a
        // disconnect removes the address and stops its data.
        if (e.type != 2
                || !activeKeys2.contains(e.address)) return;
        RemoteCodec.AdvFrame frame = RemoteCodec.parseGattFrame(e.payload);
        if (frame == null) return;
        DeviceInfo latest = devices.get(e.address);
        // The first data frame from an address creates its DeviceInfo from the stored profile.
        // lastSeen is refreshed before every packet is handled.
        if (latest == null) {
            latest = new DeviceInfo();
            latest.address = e.address;
            SelectorSettings.DeviceProfile profile = settings.findProfile(latest.address);
            latest.name = profile.name;
            latest.label = profile.kind;
            devices.put(e.address, latest);
        }
        latest.lastSeen = System.currentTimeMillis();
        handleGattPacket(e.address, latest, frame, e.payload, e.flags);
    }

    private void notifyStatusChanged(String message) {
        if (carBridge != null) carBridge.resetAutomation(message);
        EvaManager.getInstance(this).stopSession();
    }

    /**
     * Stale requests stop here. Two paths are armed: a 2000 ms main-thread fallback that runs the
     * command, and a finishPendingCommand queued through runOnEvcc.
     */
    private void scheduleLongPress(PendingRequest request) {
        if (!isPendingCurrent(request)) return;
        request.completionTask = () -> runPendingCommand(request);
        mainHandler.postDelayed(request.completionTask, 2000L);
        carFeatures.runOnEvcc(() -> finishPendingCommand(request));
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
     * overlay and the selector, while a press that replaces a live request keeps them. The timeout
     * then runs scheduleLongPress, which adds another 2000 ms, so a short binding reaches
     * runPendingCommand after 700 + 2000 = 2700 ms and a long-press binding after 1750 + 2000 =
     * 3750 ms.
     */
    private void armPendingPress(PendingRequest request, ControlBindingStore.Binding button) {
        if (destroyed) return;
        if (currentRequest == null || currentRequest.cancelled) {
            if (toast != null) toast.cancel();
            ReminderOverlay.dismissFeedback();
            if (session != null) session.closeSelector();
        }
        // The previous entry must be cancelled before currentRequest is replaced, or its timers
        // would still fire against the new request.
        cancelPendingEntry();
        currentRequest = request;
        mainHandler.removeCallbacks(clearMessageTask);
        lastFeatureKey = null;
        request.timeoutTask = () -> scheduleLongPress(request);
        mainHandler.postDelayed(request.timeoutTask,
                ControlBindingStore.isLongPress(button) ? 1750L : 700L);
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

    private void handleAppButton(ControlBindingStore.Binding binding, CommandResults.CommandResult command) {
        // Only bindings selected for the car are dispatched; the mute flag comes from the command
        // result.
        if (!destroyed && EvccPropertyHelper.isSelectedForCar(binding)) {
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
    private void triggerAutomation(RuleStore.Rule rule, long actionTime, boolean forcedChange,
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

    private void handleAppAction(ControlBindingStore.Binding binding, String command) {
        if (!destroyed && EvccPropertyHelper.isSelectedForCar(binding))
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
        if (session != null && !session.isActive()) return;
        long actionTime = session == null ? 0 : ++actionSequence;
        if (RuleStore.isAutomationTag(commandName)) {
            try {
                // isAutomationTag must guarantee at least 11 characters, the prefix stripped here;
                // a shorter name would throw and fall into the catch below.
                RuleStore.Rule rule = new RuleStore(this).findRule(commandName.substring(11));
                if (rule == null) {
                    logAndBroadcast("\u81ea\u52a8\u6267\u884c\u5df2\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u7ed1\u5b9a");
                    if (session != null && session.autoRun) {
                        reportStatus(session, "\u672a\u6267\u884c\uff1a\u81ea\u52a8\u6267\u884c\u5df2\u5220\u9664");
                    }
                } else startDeviceRun(rule, "\u8bbe\u5907\u6309\u952e", session,
                        reason -> reportAutoFailure(session, reason));
            } catch (Exception e) {
                logAndBroadcast("\u81ea\u52a8\u6267\u884c\u914d\u7f6e\u8bfb\u53d6\u5931\u8d25\uff0c\u539f\u914d\u7f6e\u5df2\u4fdd\u7559");
                if (session != null && session.autoRun) {
                    reportStatus(session, "\u672a\u6267\u884c\uff1a\u81ea\u52a8\u6267\u884c\u914d\u7f6e\u8bfb\u53d6\u5931\u8d25");
                }
            }
            return;
        }
        ControlBindingStore.Binding resolvedLocalAction = functionCatalog.findBinding(commandName);
        if (resolvedLocalAction != null && AudioFunctions.isStopAction(resolvedLocalAction.key)) {
            if ("audio_stop_all".equals(resolvedLocalAction.key)) stopAllAudio();
            else refreshAll();
            return;
        }

        if (SelectorSettings.isSceneId(commandName)) {
            createSession(keyCode, slot, longPress, session).runSceneAsync(
                    SelectorSettings.extractModelSuffix(commandName),
                    false, new SceneRunner.ResultCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // 场景结果无需回报
                        }
                    });
            return;
        }
        if (ControlBindingStore.isCombo(commandName)) {
            // Depths 0 to 7 run; a combo nested an eighth time is refused.
            if (nestedDepth >= 8) {
                logAndBroadcast("\u7ec4\u5408\u5d4c\u5957\u8d85\u8fc7 8 \u5c42\uff0c\u5df2\u505c\u6b62");
                return;
            }
            ControlBindingStore.Combo combo = functionCatalog.findCombo(
                    ControlBindingStore.comboIdOf(commandName));
            if (combo == null || combo.steps.isEmpty()) {
                logAndBroadcast("\u7ec4\u5408\u4e0d\u5b58\u5728\u6216\u4e3a\u7a7a: "
                        + ControlBindingStore.comboIdOf(commandName));
                return;
            }
            // The whole combo command is handed on as a single step, and the sequence runner
            // expands it.
            createSession(keyCode, slot, longPress, session)
                    .runSequence(Collections.singletonList(
                            new SelectorSettings.ActionDelay(commandName)));
            return;
        }
        // Without EVCC, only special targets and cabin features get past this point.
        if (!isSpecialTarget(commandName) && !isEvccReady()) {
            if (carFeatures == null || !carFeatures.isCabinFeature(functionCatalog.findBinding(commandName))) {
                logAndBroadcast("\u8be5\u52a8\u4f5c\u9700\u8981 EVCC \u8fde\u63a5\u4e0e\u6388\u6743\uff0c\u672c\u6b21\u672a\u6267\u884c");
                return;
            }
        }

        // 变量动作格式为 name=value
        if (SelectorSettings.isVariableId(commandName)) {
            String body = SelectorSettings.extractDeviceId(commandName);
            // The limit 2 keeps any later '=' in the value: "a=b=c" gives name "a" and value
            // "b=c", which then fails parseDouble and is caught below.
            String[] parts = body.split("=", 2);
            if (parts.length != 2 || parts[0].trim().isEmpty()) {
                logAndBroadcast("\u53d8\u91cf\u52a8\u4f5c\u683c\u5f0f\u9519\u8bef: " + body);
                return;
            }
            try {
                EvccValue value = EvccValue.ofDouble(Double.parseDouble(parts[1].trim()));
                carFeatures.writeVariable(new EvccVariableWriteRequest(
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

        if (SelectorSettings.isMappedAction(commandName)) {
            ControlBindingStore.Binding resolved = functionCatalog.findBinding(commandName);
            if (resolved != null && plan != null) {
                resolved = KeyPlans.applyKeyAction(plan, resolved);
            }
            if (resolved == null) {
                logAndBroadcast("\u6620\u5c04\u5931\u8d25: \u529f\u80fd\u4e0d\u5b58\u5728 "
                        + SelectorSettings.stripPrefixIfValid(commandName));
                return;
            }
            if ("property".equals(resolved.type) && !resolved.writable) {
                logAndBroadcast("\u8df3\u8fc7\u53ea\u8bfb EVCC \u5c5e\u6027\uff1a" + resolved.label);
                return;
            }
            logAndBroadcast("\u6620\u5c04 " + RemoteCodec.keyName(keyCode)
                    + " \u2192 \u529f\u80fd " + resolved.label);
            // Automatic handling needs all of these: a session, autoRun, a rotation key and an
            // adjustable binding.
            boolean automatic = session != null
                    && session.autoRun
                    && RemoteCodec.isRotationKey(keyCode) && ControlBindingStore.isAdjustable(resolved);
            if (automatic && settings.isAdjustmentBarEnabled()) {
                this.session.recordMappedSelection(resolved, session.sourceId, slot);
            }
            PendingRequest pending = automatic
                    ? createPendingEntry(resolved, session.sourceId,
                    settings.isAdjustmentBarEnabled() ? this.session.keyLabelFor(resolved) : "") : null;
            // A special key triggered by a non-rotation key always gets step 0; all other cases
            // get a resolved step.
            int effectiveSlot = !StateStepper.isSpecialKey(resolved.key)
                    || RemoteCodec.isRotationKey(keyCode)
                    ? KeyStepUtils.resolveStep(resolved, slot, RemoteCodec.isRotationKey(keyCode))
                    : 0;
            String sourceId = session == null ? this.session.getSessionKey() : session.sourceId;
            String sourceLabel = session == null ? "" : session.getSourceLabel();
            // 带选项或数值标签的功能需要等待回执
            if (session != null && session.autoRun
                    && ("options".equals(ControlBindingStore.getCategoryKind(resolved))
                    || !KeyValueList.labelOf(resolved).trim().isEmpty())
                    && (resolved.arg == null || resolved.arg.trim().isEmpty())
                    && (resolved.slot != 0 || ControlBindingStore.findDefaultScene(resolved.key) != null)) {
                KnobCallback callback = new KnobCallback(this, session, automatic,
                        pending, resolved, keyCode, actionTime);
                // A rotation sends the resolved step, while a press sends the raw slot.
                if (RemoteCodec.isRotationKey(keyCode)) {
                    carFeatures.dispatchWithCallback(resolved, effectiveSlot, sourceId,
                            sourceLabel, callback);
                    return;
                }
                carFeatures.dispatchFeature(resolved, slot, sourceId, sourceLabel, callback);
                return;
            }
            if (automatic) {
                carFeatures.dispatchWithCallback(resolved, effectiveSlot, sourceId,
                        sourceLabel, new KnobCallbackAdapter(this, pending));
            } else if (RemoteCodec.isRotationKey(keyCode)) {
                carFeatures.fallbackWrite(resolved, effectiveSlot, sourceId, sourceLabel);
            } else {
                carFeatures.dispatchFeature(resolved, effectiveSlot, sourceId, sourceLabel, null);
            }
            // Only non-automatic session actions are tracked here. System, playback, voice, local
            // ADB and Eva actions are never tracked.
            if (session != null && !automatic
                    && !SystemActions.isSystemAction(resolved.key)
                    && !PlaybackUri.isKnown(resolved.key)
                    && !SayVoiceController.hasActionPrefix(resolved.key)
                    && !AdbCommands.isLocalAdbCommand(resolved.key)
                    && !EvaActions.isEvaAction(resolved.key)) {
                startAction(resolved, session, keyCode, actionTime, describeControl(
                        resolved, effectiveSlot, ""), false);
            }
            return;
        }

        if (ActionDispatcher.isKnownAction(commandName)) {
            showStatusText(commandName);
            return;
        }
        if (ActionKeys.isEvccActionKey(commandName)) {
            logAndBroadcast("\u6620\u5c04 " + RemoteCodec.keyName(keyCode) + " \u2192 EVCC \u52a8\u4f5c "
                    + ActionKeys.evccActionName(commandName));
            carFeatures.startEvccAction(ActionKeys.evccActionName(commandName));
            if (session != null) reportStatus(session, formatCommandLabel(commandName, slot));
            return;
        }

        if ("SELECTOR".equals(commandName)) {
            if (session == null) {
                if (settings.isSelectorEnabledFor(this.session.getSessionKey())) onUnlocked();
                return;
            }
            if (!settings.isSelectorEnabledFor(session.sourceId)) return;
            this.session.select(session.sourceId);
            refreshOptionAvailability();
            if (settings.isSelectorEnabledFor(this.session.getSessionKey())) onUnlocked();
            return;
        }

        String action = commandName;
        // 长按旋转时按方向把成对的加减命令换成反向命令
        if (longPress && RemoteCodec.isRotationKey(keyCode)) {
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
        logAndBroadcast("\u6620\u5c04 " + RemoteCodec.keyName(keyCode)
                + " \u2192 " + SelectorSettings.describeCommand(action));
        // As with mapped actions, a special key sends step 0 unless a rotation key triggered it.
        carFeatures.executeActionNow(action, !StateStepper.isSpecialKey(action)
                || RemoteCodec.isRotationKey(keyCode) ? slot : 0,
                        session == null ? this.session.getSessionKey() : session.sourceId);
        if (session != null && !"NONE".equals(action) && !SystemActions.isSystemAction(action)
                && !PlaybackUri.isKnown(action)) {
            startAction(new ControlBindingStore.Binding(
                            "@button:" + action,
                            SelectorSettings.describeCommand(action), action, 0, 0, "AUTO"),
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
        ControlBindingStore.Binding binding = action != null && !action.isEmpty()
                ? functionCatalog.findBindingByKey(action) : null;
        if (action != null && !action.isEmpty()
                && (binding == null || !EvccPropertyHelper.isSelectedForCar(binding))) return;
        dispatchFunction(binding, "app", "", reason, false, true, false, false);
    }

    /**
     * The selector is dismissed only if the session is still active, no newer action was sequenced
     * after actionTime, and this selector is still the active, showing one.
     */
    private void finishSelectorIfCurrent(ActionContext session, long actionTime,
                                         FloatingSelector selector) {
        if (session.isActive() && actionTime == actionSequence && activeController == selector
                && selector.isShowing()) selector.dismissSelector();
    }

    /**
     * Every listed address must match its expected device id under the current configVersion;
     * addresses beyond deviceIds are checked against -1. The universal address also needs a
     * connected link manager. An empty list never counts as ready.
     */
    private boolean isReadyToRun() {
        if (!PermissionUtil.isLicensed(this)) return false;
        if (destroyed || settings == null) return false;
        if (!desiredDeviceId.equals(CarSession.getCurrent().id)) return false;
        List<String> macs = gameSession.getActions();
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
                session.isShowing(), carConnected, RemoteCodec.isRotationKey(keyCode))) {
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
                : "\u529f\u80fd\u9009\u62e9\u5668\u5df2\u7531 " + RemoteCodec.keyName(keyCode)
                + " \u5524\u9192" + buildStatusSuffix());
    }
}
