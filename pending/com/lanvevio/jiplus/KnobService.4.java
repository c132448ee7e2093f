package com.lanvevio.jiplus;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class KnobService extends Service {
    public static final String ACTION_UPDATE = "com.lanvevio.jiplus.UPDATE";
    public static final String ACTION_BATTERY = "com.lanvevio.jiplus.BATTERY";
    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";
    public static final String ACTION_EVCC_SOURCES = "com.lanvevio.jiplus.EVCC_SOURCES";
    public static final String EVCC_RESULT_ACTION = "com.lanvevio.jiplus.EVCC_RESULT";
    public static final String ACTION_EVCC_EVENT = "com.lanvevio.jiplus.EVCC_EVENT";

    /**
     * 18 × 60 × 1000 = 1,080,000 ms of inactivity.
     */
    private static final long IDLE_TIMEOUT_MS = 18 * 60 * 1000L;
    private static final int MAX_RETRY_COUNT = 200;

    private final Map<String, DeviceInfo> devices;
    private final Map<String, MenuNavigator> actionStates = new HashMap<>();
    private final Map<String, Integer> attemptCounts;
    private final ReconnectGuard commandQueue = new ReconnectGuard();
    private final Set<String> activeKeys2;
    private final Map<String, Long> expiryByMac;
    private final Map<JiplusLinkClient, String> deviceLabels2;
    private final StickerRecorder stickerRecorder;
    private final KeyEventDebouncer actionQueue = new KeyEventDebouncer();
    private final IBinder binder = new LocalBinder();
    private long configVersion;
    long sessionId;
    private volatile String activeAddress;
    private boolean dualFlag;
    private boolean started;
    private boolean paused;
    private boolean destroyed;
    private String currentDevice = "";
    private String lastAction;
    private int retryCount2;
    private boolean active;
    private String deferReason;
    private LogUploader bleCallbacks;
    private PeripheralProtocolStore bindKeyStore;
    private KnobKeyServerBinder linkManager;
    private UlanziConnectionManager gattClient2;
    private SelectorSettings settings;
    private Boolean lastGattConnected;
    private FloatingSelector activeController;
    private final FeatureFlags featureFlags;
    private final GestureSession bondRegistry;
    private ScanCallback scanCallback;
    private final Map<String, Long> lastSeenByDevice;
    private Runnable pendingRunnable;
    private PendingAction flowController;
    private long lastActivityMillis;
    private final Runnable idleRunnable;
    private final Runnable timeoutTask = new Runnable() {
        public void run() {
            removeTask("玩法准备超时，请稍后重试");
        }
    };
    private long[] deviceIds = new long[0];
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private FloatingSelector session;
    ControlBindingStore functionCatalog;
    TtsPlayer audioRouter;
    private CompanionOverlay statusTracker;
    RuleEngine carBridge;
    CarFeatureController commandExecutor;

    public interface MessageCallback {
        void onMessage(String message);
    }

    public static final class DeviceInfo {
        public String address;
        public String name;
        public String type;
        public boolean connected;
        public String alias = "";
        public String vendor = "";
        public String status = "";
        public int rssi;
        public int battery = -1;
        public String firmware = "";
        public long lastSeenAt;
        public long connectedAt;
        public BluetoothDevice device;
        public int state = -2;
    }

    private static final class PendingAction {
        ControlBindingStore.Binding binding;
        ActionContext context;
        FloatingSelector selector;
        long createdAt;
        String expected;
        String confirmed = "";
        String error = "";
        Runnable followUpTask;
        Runnable timeoutTask;
    }

    static final class PendingRequest {
        final ControlBindingStore.Binding action;
        final String mac;
        final String actionId;
        final long timestamp;
        String detail;
        Runnable timeoutTask;
        Runnable completionTask;
        boolean cancelled;
        String status = "";

        PendingRequest(ControlBindingStore.Binding action, String mac, String actionId, long timestamp, String detail) {
            this.action = action;
            this.mac = mac;
            this.actionId = actionId;
            this.timestamp = timestamp;
            // A null detail is stored as an empty string, so readers need no null check.
            this.detail = detail == null ? "" : detail;
        }
    }

    private SceneRunner buildSession(final int code2, final int trigger, final boolean forwardAfter, final ActionContext context, final boolean fromRemote) {
        final long sessionStamp = gameSession.stamp();
        final long generation = sessionId;
        final String cardKey = CardContext.current().id;
        return new SceneRunner(new SceneRunner.SceneHost() {
            @Override
            public void showMessage(String message) {
                logAndBroadcast(message);
            }

            @Override
            public long now() {
                return SystemClock.uptimeMillis();
            }

            @Override
            public void postDelayed(Runnable task, long delayMs) {
                mainHandler.postDelayed(task, delayMs);
            }

            @Override
            public List<SelectorSettings.ComboStep> groupSteps(String groupId) {
                ControlBindingStore.Combo group = functionCatalog.findGroup(groupId);
                return group == null ? null : group.steps;
            }

            @Override
            public List<SelectorSettings.ComboStep> sceneSteps(String sceneCode, boolean input) {
                return input ? settings.getInputActions(sceneCode) : settings.getFlowActions(sceneCode);
            }

            @Override
            public SelectorSettings.FlowRule findFlow(String sceneCode) {
                return settings.findFlow(sceneCode);
            }

            @Override
            public boolean matches(SelectorSettings.FlowRule rule) {
                // An empty cardId or mac on the rule acts as a wildcard. With no context
                // (preview), the mac is not checked at all.
                return (rule.cardId.length() == 0 || cardKey.equals(rule.cardId))
                    && (context == null || rule.mac.length() == 0 || context.mac.equals(rule.mac));
            }

            @Override
            public boolean isActive() {
                // The runner stays live only while nothing it captured has changed: the sessionId
                // generation, the card id, the destroyed flag, and either the preview stamp or the
                // action context. Any bump of sessionId cancels every runner built before it.
                return generation == sessionId && ServiceState.isReady(KnobService.this)
                    && !destroyed
                    && cardKey.equals(CardContext.current().id)
                    && (context == null
                    ? gameSession.isStillCurrent(true, sessionStamp)
                    : context.isCurrent());
            }

            @Override
            public void runAction(String actionId) {
                final String sceneCode = actionId;
                runActionNested(sceneCode, code2, trigger, forwardAfter, 0, context);
                // The action is also forwarded to the app only for remote input with no context,
                // and only when it is not NONE, an automation, a special action, or a custom
                // binding handled by AiktvA8Helper.
                if (fromRemote && context == null
                    && !"NONE".equals(sceneCode)
                    && !Automations.isAutomationId(sceneCode)
                    && !SpecialActions.isSpecial(sceneCode)
                    && (!SelectorSettings.isCustomAction(sceneCode)
                    || !AiktvA8Helper.handlesBinding(functionCatalog.findBinding(sceneCode)))) {
                    dispatchFunction(functionCatalog.findBinding(sceneCode), "app", "", resolveLabel(sceneCode, trigger), false, true, false, true);
                }
            }

            @Override
            public void runFlow(SelectorSettings.FlowRule rule, SceneRunner.ResultCallback cb) {
                runStepChain(rule.id, settings.flowSteps(rule.id), 0, context, new CarFeatureController.BoolResultCallback() {
                    @Override
                    public void onResult(boolean ok, String message) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The flow result may arrive after the scene was superseded.
                                // isActive is re-checked on the main thread so a stale flow
                                // neither logs nor calls back.
                                if (!isActive()) {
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
        }, lastSeenByDevice, context == null ? "preview" : context.mac);
    }

    private void forwardAdvSticker(String mac, RemoteCodec.Packet packet, String path) {
        if ("adv-sticker".equals(packet.type)) {
            stickerRecorder.recordOp(mac, packet.payload, path);
        }
    }

    private void postPending(final PendingAction pending) {
        if (!isPendingCurrent(pending)) {
            return;
        }
        // An error hides any confirmed value, so after a failure the selector shows the loading
        // hint rather than a stale confirmation.
        String snapshot = pending.error.isEmpty() ? pending.confirmed : "";
        boolean loading = snapshot.trim().isEmpty();
        pending.selector.showState(pending.binding, snapshot, loading ? "已提交，当前档位待确认" : "");
        String currentLine = LabelFormatter.format(VehicleLabels.title(pending.binding), ModeCatalog.describe(pending.binding), snapshot, loading ? "已提交，当前档位待确认" : "");
        // Expected and snapshot are compared by their display labels, not their raw values. Two
        // raw values that map to the same label count as a match.
        if (!snapshot.isEmpty()
            && !pending.expected.isEmpty()
            && !StatusTextFormatter.valueLabel(pending.binding, pending.expected).equals(StatusTextFormatter.valueLabel(pending.binding, snapshot))) {
            currentLine = "当前：" + VehicleLabels.title(pending.binding) + " " + StatusTextFormatter.valueLabel(pending.binding, snapshot) + "（切换尚未确认）";
        }
        // Earlier pending callbacks are cancelled before the final update is posted, so a timeout
        // cannot overwrite this result.
        cancelPendingCallbacks();
        // Confirmation needs a non-empty snapshot. An empty expected value accepts any snapshot.
        boolean confirmed = !snapshot.isEmpty()
            && (pending.expected.isEmpty()
            || StatusTextFormatter.valueLabel(pending.binding, pending.expected)
            .equals(StatusTextFormatter.valueLabel(pending.binding, snapshot)));
        postSelectorUpdate(pending.binding, currentLine, confirmed, true, true);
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
        mainHandler.post(() -> processRequest(request, mac, address));
    }

    private void sendStickerPacket(String mac, String address, String raw, byte[] fallbackPayload, int rssi, RemoteCodec.Frame frame, String scene) {
        if (!stickerRecorder.isRecording()) {
            return;
        }
        SelectorSettings.DeviceInfo settingsDevice = settings == null ? null : settings.findProfile(address);
        DeviceInfo runtimeDevice = devices.get(address);
        // Packets are recorded only when the frame, the raw text, the stored profile or the
        // runtime device marks them as a sticker.
        if (!RemoteCodec.isStickerFrame(raw)
            && frame == null
            && (settingsDevice == null || !"sticker".equals(settingsDevice.type))
            && (runtimeDevice == null || !"sticker".equals(runtimeDevice.type))) {
            return;
        }
        stickerRecorder.recordPacket(mac, address, raw, settingsDevice == null ? null : settingsDevice.name, fallbackPayload, rssi, frame, scene);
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

    private void completeExecution(boolean[] completed, TaskRunner.TriggerTask result, Automations.Rule rule, String sceneCode, boolean forwardAfter, ActionContext context, Supplier<String> nextCode, Map<String, String> replies, long generation, Map<String, Automations.Rule> scenesByCode, String raw) {
        String message = raw;
        // completed is a one-element array shared between callbacks. Only the first caller records
        // the result, and later calls return without effect.
        if (completed[0]) {
            return;
        }
        completed[0] = true;
        result.finish();
        carBridge.setStatus(rule.ruleId, raw);
        new AutomationHistory(this).recordResult(rule, sceneCode, raw);
        boolean current = !destroyed && rule.cardId.equals(CardContext.current().id);
        // Only a current rule reports failure, and only when it was forwarded or its context asks
        // for failures. A failure is recognised by one of the fixed result prefixes below.
        boolean failed = current && (forwardAfter || context != null && context.reportFailures)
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
        dispatchRotation(context == null ? "app" : context.mac,
            context == null ? "" : context.trigger, raw, reply,
            context != null, failed);
    }

    private boolean isReadyToExecute(long generation, Automations.Rule rule, long startedAt, ActionContext context) {
        return generation == sessionId && carBridge != null
            && carBridge.canRun(rule, startedAt, true)
            && (context == null || context.isCurrent());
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
        if (settings != null && !settings.isRunning()) {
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
        String generation = bondRegistry.activeMac();
        // The active mac is read before clearing. Nothing happens unless clear reports that
        // something was cleared.
        if (!bondRegistry.clear(null)) {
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

    private static boolean checkStillValid(boolean[] handled, boolean[] called, TaskRunner.TriggerTask result, Replies.StringConsumer callback, String[] reason) {
        // The task counts as still valid only when it is unhandled, not yet called, and still
        // running. Once it stops, the callback fires once with either the stored reason or the
        // generic stopped text.
        boolean active = !handled[0] && !called[0] && result.isRunning();
        if (!active && !handled[0]) {
            callback.accept(called[0] ? reason[0] : "已停止：配置、设备或运行状态已改变");
        }
        return active;
    }

    private void deliverResult(Automations.Rule rule, String sceneCode, MessageCallback callback, String detail) {
        carBridge.setStatus(rule.ruleId, detail);
        new AutomationHistory(this).recordResult(rule, sceneCode, detail);
        reportResult(rule, detail);
        callback.onMessage(detail);
    }

    private boolean handleDeviceKey(String mac, int action, int keyEvent) {
        // A return of true means the key was consumed. A return of false lets the caller treat it
        // as unhandled. Input while not ready, paused or disabled is swallowed.
        if (!ServiceState.isReady(this) || !settings.isRunning() || !settings.isDeviceEnabled(mac)) {
            return true;
        }
        String label = resolveButtonLabel(mac, action, keyEvent);
        List<String> available = ButtonActions.available(settings, mac, settings.deviceProtocol(mac));
        if (!available.contains(label)) {
            return settings.controlConfig(mac).keyConfig() != null;
        }
        // A switch configured on another enabled device that targets this mac and gesture takes
        // precedence over this device's own mapping.
        for (SelectorSettings.DeviceInfo device : settings.listDevices()) {
            if (device.address.equals(mac) || !settings.isDeviceEnabled(device.address)) {
                continue;
            }
            ControlConfig candidate = settings.controlConfig(device.address);
            KeyPlans.KeyConfig candidateConfig = candidate.keyConfig();
            if (!candidate.loaded || candidateConfig == null
                || !candidateConfig.isSwitch() || !mac.equals(candidateConfig.targetMac)
                || !label.equals(candidateConfig.targetGesture)) {
                continue;
            }
            // Action 51 is a template press. It is dropped unless the device supports templates
            // and the relevant feature flag is on.
            if (action == 51 && (!settings.supportsTemplates(mac)
                || !featureFlags.isEnabled(mac,
                "button-template-switch", true))) {
                return true;
            }
            handleSchemeSwitch(device.address, candidateConfig, label);
            return true;
        }
        if (keyEvent > 0 && trySwitchSibling(mac, action, label)) {
            return true;
        }
        ControlConfig config = settings.controlConfig(mac);
        KeyPlans.KeyConfig localConfig = config.keyConfig();
        if (!config.loaded || localConfig == null) {
            return false;
        }
        String currentScheme = KeyPlans.schemeOf(ButtonActions.available(settings, mac, settings.deviceProtocol(mac)));
        // The stored scheme must match the device's current gesture set, otherwise mapped actions
        // could land on the wrong keys.
        if (!localConfig.scheme.equals(currentScheme)) {
            showHint(mac, label, "设备操作已改变，请重新匹配按键方案", false);
            return true;
        }
        if (action == 51
            && (!settings.supportsTemplates(mac)
            || !featureFlags.isEnabled(mac,
            "button-template", true))) {
            return true;
        }
        if (localConfig.isSwitch() && !localConfig.switchGesture.isEmpty()
            && label.equals(localConfig.switchGesture)) {
            handleSchemeSwitch(mac, localConfig, label);
            return true;
        }
        String actionId = localConfig.mapping().actionFor(label);
        if (actionId == null) {
            return false;
        }
        if (carBridge != null) {
            carBridge.noteInput(mac, label, false, localConfig.mapping().name);
        }
        // A template press (51) runs as action 52. All other actions pass through unchanged.
        runMappedAction(mac, localConfig.mapping(), actionId, label, action == 51 ? 52 : action);
        return true;
    }

    static boolean isSameCode(String configUid, String eventUid, boolean enabled, boolean strict, boolean paired) {
        // All three flags must be set, and a config code that normalizes to empty never matches.
        String expected = SelectorSettings.normalizeCode(configUid);
        return strict && enabled && paired && expected.length() > 0
            && expected.equals(SelectorSettings.normalizeCode(eventUid));
    }

    private void reapplyAction(int direction) {
        adjustRotary(session.currentBinding(), direction);
    }

    private void startPending(ControlBindingStore.Binding action, ActionContext context, long createdElapsedMs, FloatingSelector creator, String optimistic) {
        cancelPendingCallbacks();
        if (session != null) {
            session.cancelPending();
        }
        PendingAction pending = new PendingAction();
        pending.binding = action;
        pending.context = context;
        pending.createdAt = createdElapsedMs;
        pending.selector = creator;
        pending.expected = optimistic == null ? "" : optimistic;
        flowController = pending;
        pending.timeoutTask = () -> dispatchPending(pending);
        // The pending switch times out after 2000 ms unless the EVCC query settles it first.
        // Starting a new one replaces flowController, and the earlier one is cancelled above.
        mainHandler.postDelayed(pending.timeoutTask, 2000L);
        commandExecutor.runOnEvcc(() -> queryPending(pending));
    }

    private static void notifyDone(Replies.StringConsumer callback, String[] message, boolean ignored) {
        // An empty message falls back to the generic finished text.
        callback.accept(message[0].isEmpty() ? "本次执行已结束" : message[0]);
    }

    // Intentionally empty callback.
    private static void doNothing() { }

    private void sendCabinCommand(String raw) {
        if (settings != null && settings.isRunning()) {
            onBluetoothWake("cabin:" + raw, true);
        }
    }

    private boolean handleInput(String mac, String action, int keyEvent, int modeCode) {
        if (!ServiceState.isReady(this)) {
            return true;
        }
        // A press ends any active controller session. A non-press schedules onCancelPending for
        // this mac instead.
        if (RemoteCodec.isPressEvent(keyEvent) && activeController != null) {
            endActiveSession();
        }
        if (!RemoteCodec.isPressEvent(keyEvent)) {
            mainHandler.post(() -> onCancelPending(mac));
        }
        // While the selector is busy, or locked by the same device, input is swallowed.
        if (session != null && session.isShowing()) {
            if (session.isBusy()) return true;
            if (session.isDeviceLocked() && mac.equals(session.ownerMac())) return true;
        }
        ControlConfig config = settings.controlConfig(mac);
        if (!config.loaded) {
            restoreGesture("操作方式读取失败");
            logAndBroadcast("操作方式读取失败，本次输入未执行");
            return true;
        }
        // select is only called when a key config exists.
        if (config.keyConfig() != null) {
            config.select(CardContext.current().id, null);
        }
        if (!settings.isDeviceEnabled(mac)) return true;

        List<String> available = ButtonActions.available(settings, mac, bindKeyStore.protocolFor(mac));
        if ("click".equals(action) && ("menu".equals(config.mode) || !config.hasBindings())) {
            postThemeExpiryNotice(mac);
        }
        // An open temp menu is honoured only when it is visible, in menu mode and owned by this
        // mac. In any other state the gesture mode is restored and the input falls through.
        if (bondRegistry.isOpen(mac, CardContext.current().id, settings.tempMenuConfig(mac))) {
            if (session.isShowing() && session.isTempMenu()
                && session.isMenuMode() && mac.equals(session.ownerMac())) {
                if (available.contains(action)
                    && ("click".equals(action) || RemoteCodec.isPressEvent(keyEvent))) {
                    handleKeyEvent(mac, config, action, keyEvent, modeCode, true);
                }
                return true;
            }
            restoreGesture("临时菜单不可见");
        }
        if (!available.contains(action)) return true;

        String expected = settings.tempMenuGesture(mac);
        // The wake gesture works only if the protocol supports menus and the gesture. Otherwise a
        // hint is logged and handling continues as though no gesture were set.
        if (!expected.isEmpty()) {
            if (ButtonActions.supportsMenu(available)
                && GestureSession.isSupported(expected, available)) {
                if (GestureSession.matches(expected, action)) {
                    showTempMenu(mac, config);
                    return true;
                }
                if (cancelMatchingAction(mac, action)) return true;
                return applyGestureConfig(mac, config, available, action, keyEvent, modeCode);
            }
            logAndBroadcast("临时菜单唤醒手势已不受当前设备协议支持，请重新设置");
        }
        if (cancelMatchingAction(mac, action)) return true;
        // With no bindings, the input is noted and returned as unhandled.
        if (!config.hasBindings()) {
            if (carBridge != null) carBridge.noteInput(mac, action, false, "");
            return false;
        }
        if ("direct".equals(config.mode)) {
            return applyGestureConfig(mac, config, available, action, keyEvent, modeCode);
        }
        if ("menu".equals(config.mode) && ButtonActions.supportsMenu(available)) {
            if (ControlConfig.isShortcutGesture(action)) {
                if (carBridge != null) carBridge.noteInput(mac, action, true, "");
                String actionId = config.actionFor(CardContext.current().id, action);
                if (!actionId.isEmpty()) {
                    ControlBindingStore.Binding resolved = functionCatalog.findBinding(actionId);
                    // A hold-to-talk binding cannot run from a discrete long press, so it is only
                    // reported.
                    if (resolved != null && "outside_talk_hold".equals(resolved.kind)) {
                        logAndBroadcast("按住说话需要已连接 GATT 的真实按下和松开，本次离散长按未启动");
                    } else {
                        logAndBroadcast("菜单快捷 · " + SelectorSettings.gestureLabel(action));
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

    private void postCommit(ControlBindingStore.Binding expectedAction, ActionContext expectedContext, int action, long requestedAt, String attemptId, boolean transactional) {
        postCommit(expectedAction, expectedContext, action, requestedAt, attemptId, transactional, null);
    }

    private DeviceInfo getDefaultDevice() {
        // The built-in knob entry is created on first use and stored, so later calls return the
        // same instance.
        DeviceInfo defaultDevice = devices.get("02:45:56:43:43:01");
        if (defaultDevice != null) {
            return defaultDevice;
        }
        DeviceInfo defaultDevice2 = new DeviceInfo();
        defaultDevice2.address = "02:45:56:43:43:01";
        defaultDevice2.name = "银河 E5 / 星耀 8 原厂万能旋钮";
        defaultDevice2.type = "knob";
        devices.put("02:45:56:43:43:01", defaultDevice2);
        return defaultDevice2;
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

}
