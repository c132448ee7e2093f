package com.lanvevio.jiplus;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KnobService extends Service {
    public static final String ACTION_BATTERY = "com.lanvevio.jiplus.BATTERY";
    public static final String ACTION_UPDATE = "com.lanvevio.jiplus.UPDATE";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";
    public static final String ACTION_EVCC_RESULT = "com.lanvevio.jiplus.EVCC_RESULT";
    public static final String ACTION_EVCC_EVENT = "com.lanvevio.jiplus.EVCC_EVENT";

    private static final int MAX_RETRY_COUNT = 200;

    // 扫描持续这么久后续期重扫
    private static final long IDLE_TIMEOUT_MS = 1080000L;

    private boolean autoLock;
    private Boolean lastGattConnected;
    private int primaryCount;
    private int secondaryCount;
    private FloatingSelector activeController;
    private long actionSequence;
    private PendingAction flowController;
    private PendingRequest currentRequest;
    private Runnable pendingRunnable;
    String lastFeatureKey;
    private boolean autoRunEnabled;
    private DeviceRepository settings;
    ControlBindingStore functionCatalog;
    private DumpWriter dumpWriter;
    private CompanionOverlay statusTracker;
    private volatile boolean stopRequested;
    CommandExecutor commandExecutor;
    private FloatingSelector session;
    private long lastActivityMillis;
    private PlaybackRelay scanner;
    private boolean started;
    private boolean active;
    private GattClient gattClient;
    private ActionKeys connector;
    private TtsPlayer audioRouter;
    private CabinWatcher helper;
    private boolean paused;
    private boolean scanActive;
    private boolean destroyed;
    RuleEngine carBridge;
    private long lastActionTime2;
    private long lastDeviceSeenAt;
    ProfileSync profileSync;
    private long lastProfileSwitchAt;
    private long lastAckTime;
    private int errorCount;
    private PeripheralProtocolStore bindKeyStore;
    private LinkMonitor linkMonitor;
    private boolean collectionDone;
    private MijiaPairing.PairingSession connectCallback;
    private ScanCallback scanCallback;
    private final InputState commandQueue = new InputState();
    private final IBinder binder = new LocalBinder();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> valueCache = new LinkedHashMap<>();
    private String activeCardKey;
    private final TraceSession controlQueue;
    private long lastRefreshAt;
    private final Runnable reconnectTask;
    private final Runnable idleRunnable;
    private final BondRegistry bondRegistry;
    private final RangeUtil autoLockTimer;
    private String deferReason;
    private String activeMac;
    private volatile String latestStatus;
    private Runnable disconnectTask;
    private String lastLabel;
    private final Map<String, String> deviceLabels;

    public interface MessageCallback { void onMessage(String msg); }

    /**
     * A null detail is stored as "", and status starts empty.
     */
    static final class PendingRequest { final ControlBindingStore.Binding action; final String mac; final String carId; final long profileRevision; String detail; String status = ""; Runnable timeoutTask; Runnable completionTask; boolean cancelled; PendingRequest(ControlBindingStore.Binding action, String mac, String carId, long profileRevision, String detail) { this.action = action; this.mac = mac; this.carId = carId; this.profileRevision = profileRevision; this.detail = detail == null ? "" : detail; } }

    private static final class PendingAction {
        FloatingSelector controller;
        ActionContext session;
        Runnable onSuccess;
        Runnable cancelTask;
        String key = "";
        String label = "";
        String detail;
        ControlBindingStore.Binding button;
        long startedAt;
    }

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
        if (!carId.equals(CarModels.getCurrent().key)) return false;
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
        if (scanner == null) scanner = new PlaybackRelay(this, mainHandler, settings, new PlaybackRelay.RelayCallback() {
            @Override
            public void onStaleInputSkipped() {
                removeStaleSessions();
                logAndBroadcast("中转跳过过期输入，已释放临时按住状态");
            }

            @Override
            public void onEvent(String event) { controlQueue.record(event); }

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
                cleanupRemovedDevices();
                if (mac.equals(bondRegistry.getPendingId())) restoreGesture("设备操作已改变");
                String removedName = deviceLabels.remove(mac);
                if (removedName != null && commandExecutor != null) commandExecutor.speakWithText(removedName);
            }

            @Override
            public void onPacket(BlePacketUtil.PacketFrame packet) { handleRelayEvent(packet); }

            @Override
            public void reset() { resetSessions(); }
        });
        scanner.refresh();
    }

    private void disableLight() { setLightEnabled(false); }

    private void recheckSession(DeviceBridge deviceContext, int session, MessageCallback callback, AutomationStore.Rule rule) {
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

    private PendingRequest createPendingEntry(ControlBindingStore.Binding action, String mac,
                                               String detail) {
        // The car key and combined revision are snapshotted here, so later checks can reject the
        // request if either changes. Arming is posted, so it runs after this method returns.
        PendingRequest pending = new PendingRequest(action, mac, CarModels.getCurrent().key,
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
        ControlConfig operation = settings.getDeviceOperation(trigger);
        // The menu mode is applied only to a valid operation with no content yet whose resolved
        // actions are multi-press.
        if (!operation.valid || operation.hasContent()) return;
        if (!ButtonActions.isMultiPress(ButtonActions.resolveActions(settings, trigger, bindKeyStore.getPreset(trigger))))
            return;
        operation.mode = "menu";
        MenuSyncHelper.prepareMenuLibrary(this, settings, functionCatalog, new CarControl(this));
        settings.matchesTarget(trigger, operation);
        settings.saveMenuVisibility(trigger, functionCatalog.getMenuItems(),
                MenuSyncHelper.collectEnabledKeys(functionCatalog));
    }

    private void flushPendingStatus() {
        // This is one-shot: the key is cleared before showing, so each pending status appears at
        // most once.
        String pending = lastFeatureKey;
        lastFeatureKey = null;
        if (destroyed || pending == null) return;
        showToast(pending, autoRunEnabled);
    }

    private void deferUntilSession(DeviceBridge deviceContext, int session, MessageCallback callback, AutomationStore.Rule rule, String message) {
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
        return BlePacketUtil.isMac(mac)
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
    private void postSelectorUpdate(ControlBindingStore.Binding action, String valueKey, boolean showValue, boolean showUnit, boolean force) { if (!settings.isVoiceAnnounce() || session == null) return; String message = formatValue(action, valueKey, showValue, showUnit); if (!message.isEmpty()) session.speak(message, force); }

    private void cancelAutoLock() { if (pendingRunnable != null) mainHandler.removeCallbacks(pendingRunnable); pendingRunnable = null; autoLockTimer.reset(); }

    private void applyRequestResult(PendingRequest pending, String result, String status) {
        if (!isPendingCurrent(pending)) return;
        session.showResult(pending.action, result, status);
        // The "submitted, gear pending confirmation" placeholder is not stored, so the last
        // confirmed status is kept. A blank result leaves detail unchanged.
        if (status != null && !status.isEmpty() && !"已提交，当前档位待确认".equals(status)) pending.status = status;
        if (result != null && !result.trim().isEmpty()) pending.detail = StatusTextFormatter.formatValue(pending.action, result);
    }

    private static boolean isNameResolved(AutomationStore.ExtraCondition condition) {
        return GeoRules.isGeoProperty(condition.target);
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

    private void scheduleAutoLock(String mac, MenuNavigator menu, ControlBindingStore.Binding action, boolean requiresBondGate) {
        cancelAutoLock();
        if (action == null || !settings.isDwellAutoLock(mac) || !ControlBindingStore.supportsAutoLock(action)
                || !session.isShowing() || !session.isExpanded() || !mac.equals(session.getDeviceMac())) return;
        // The token binds this dwell to one mac and action id. isSame rejects it if the menu has
        // moved to another item since.
        RangeUtil.Token token = autoLockTimer.begin(mac, action.id, true);
        pendingRunnable = new Runnable() { @Override public void run() {
            pendingRunnable = null;
            boolean allowed = !requiresBondGate || bondRegistry.isPending(mac, CarModels.getCurrent().key, settings.getCombinedRevision(mac));
            ControlBindingStore.Binding current = menu.getCurrentBinding();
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
            postSelectorUpdate(current, "已自动锁定，" + current.label, false, true, true);
            logAndBroadcast("停留 " + settings.getDwellAutoLockSeconds(mac) + " 秒，已自动锁定：" + current.label);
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

    private void runStepChain(String device, List<DeviceRepository.ComboSlot> route, int stepIndex, ActionContext context, CommandExecutor.BoolResultCallback callback) {
        // A stale context ends the chain silently and callback is never invoked. Callers must not
        // wait on it.
        if (context != null && !context.isCurrent()) return; // 设备切换 → 该停
        if (stepIndex >= route.size()) { callback.onResult(true, ""); return; }
        // Each step either recurses directly or continues from an async callback, so steps run
        // strictly in order and stop at the first failure. Unrecognised conditions pass through.
        DeviceRepository.ComboSlot step = route.get(stepIndex);
        if ("evcc".equals(step.condition)) {
            if (!commandExecutor.isAllPermissionsGranted()) { callback.onResult(false, "EVCC 未连接"); return; }
            runStepChain(device, route, stepIndex + 1, context, callback);
        } else if ("selector_item".equals(step.condition)) {
            // With no context, the selector key comes from the live session. An empty expected
            // subject never matches, and a match may be on either id or label.
            String targetKey = context == null ? session.getSelectorKey() : context.selectorKey;
            ControlBindingStore.Binding currentAction = functionCatalog.getBinding(targetKey);
            String expected = step.subject == null ? "" : step.subject.trim();
            boolean seq = currentAction != null && expected.length() > 0
                    && (expected.equals(currentAction.id) || expected.equals(currentAction.label));
            String detail = "选择器当前=" + (currentAction != null ? currentAction.label : "")
                    + "(" + targetKey + ") 期望=" + step.subject;
            if (!seq) { callback.onResult(false, detail); return; }
            runStepChain(device, route, stepIndex + 1, context, callback);
        } else if ("property".equals(step.condition)) {
            commandExecutor.checkProperty(step.minLevel, step.maxLevel, step.comparator, step.value,
                    new CommandExecutor.BoolResultCallback() {
                        @Override public void onResult(boolean pass, String detail) {
                            if (!pass) { callback.onResult(false, detail); return; }
                            runStepChain(device, route, stepIndex + 1, context, callback);
                        }
                    });
        } else if ("variable".equals(step.condition)) {
            commandExecutor.readVariable(step.category, new CommandExecutor.ResponseCallback() {
                @Override public void onResponse(String value, String error) {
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
        return !carBridge.isPropertyReadable(condition.target);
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
}
