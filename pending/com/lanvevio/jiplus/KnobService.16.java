package com.lanvevio.jiplus;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KnobService extends Service {
    public static final String ACTION_BATTERY = "com.lanvevio.jiplus.BATTERY";
    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";
    public static final String ACTION_EVCC_SOURCES = "com.lanvevio.jiplus.EVCC_SOURCES";
    public static final String ACTION_EVCC_EVENT = "com.lanvevio.jiplus.EVCC_EVENT";

    private static final long DUPLICATE_WINDOW_MS  = 35L;
    private static final int  MAX_RETRY_COUNT      = 200;
    /**
     * 18 × 60 × 1000 = 1,080,000 ms.
     */
    private static final long IDLE_TIMEOUT_MS      = 18L * 60L * 1000L;

    CarFeatureController carFeature;
    ControlBindingStore functionCatalog;

    private final Map<String, ActionState> actionStates = new HashMap<>();
    private final InputState commandQueue = new InputState();
    private final Map<String, DeviceInfo> devices;

    private final Map<String, Integer> attemptCounts;
    private final ThrottleCache broadcastDeduplicator;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler delayHandler = new Handler(Looper.getMainLooper());

    private long[] deviceIds = new long[0];
    private final LockGate actionQueue = new LockGate();
    private final Map<String, Long> deviceLastSeen;
    private final Map<String, Long> lastSeenByMac;
    private final Map<String, Long> expiryByMac;
    private final Set<String> activeKeys2;
    private long lastScanTime;
    private long lastSeenTime;
    private long connectToken;
    private long lastIdleMillis;
    private BleGattManager gattClient;
    private LogUploader bleCallbacks;

    private UlanziConnectionManager ulanziManager;
    private ItemCache itemCache;
    private PeripheralProtocolStore bindKeyStore;
    private MijiaPairing.PairingSession connectCallback;

    private boolean destroyed;
    private boolean started;
    private boolean awaitingResume;
    private boolean paused;
    private long lastPollTime;
    private long accumulatedMillis;
    private long runningSinceMillis;
    private long disconnectCount;
    private boolean active;
    private DeviceRepository settings;

    private final Runnable reconnectTask;
    private final Runnable lightTask;
    private Runnable delayedTask;
    private Runnable disconnectTask;
    private String pendingMac;

    private PlaybackRelay batteryMonitor;

    private FloatingSelector activeController;

    private final Map<String, ActionState> activeStates;
    private String currentMenuKey;
    private boolean menuOpen;
    private long lastDeviceSeenAt;
    private long lastActionTime2;
    private String activeMac;
    private String pendingDetail;
    private int retryCount2;
    private boolean autoLock;

    private boolean carConnected;
    private FloatingSelector session;

    public static final class DeviceInfo {
        public String address;
        public String name;
        public String kind;
        public int rssi;
        public long lastSeen;

        public BluetoothDevice device;

        public String label = "";
        public String description = "";

        public String note = "";
        public int slot = -1;

        public String status = "";

        public long firstSeen;

        public boolean connected;

        public int battery = -2;
    }

    private boolean dualPending;
    private boolean dualFlag;

    private boolean collectionDone;

    private int colorA;

    private int colorB;

    public interface MessageCallback {
        void onMessage(String message);
    }

    public void uploadLog(String message) {
        // The device id is read once, so every progress and result message shows the same id.
        String deviceId = getShortDeviceId();
        LogUploader uploader = bleCallbacks;
        // No uploader yet, so the failure is reported with progress -1.
        if (uploader == null) {
            broadcastLogUpload("日志服务未就绪 · 设备标识 " + deviceId, false, -1);
            return;
        }
        uploader.upload(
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
        return UserUnlockChecker.isUserUnlocked(this);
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
            DeviceRepository repo2 = settings;
            byte[] frame = RemoteCodec.buildCmdType1IfCapable(repo2.getDeviceNameOf(repo2.getCurrentMac()), 2);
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
            DeviceRepository repo2 = settings;
            byte[] frame = RemoteCodec.buildCmdType1IfCapable(repo2.getDeviceNameOf(repo2.getCurrentMac()), 3);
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
            DeviceRepository repo2 = settings;
            byte[] frame = RemoteCodec.buildCmdType1IfCapable(repo2.getDeviceNameOf(repo2.getCurrentMac()), 3);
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
        CarFeatureController feature = carFeature;
        if (feature != null) {
            feature.speakWithText(normalized + "|");
        }
        UlanziConnectionManager manager = ulanziManager;
        if (manager != null) {
            manager.forgetDevice(normalized);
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
        BleGattManager gatt = gattClient;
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
            cancelSelectorTimeout();
            // The selector is reset only when its pending state is ready and it is not locked, so
            // a locked selector survives release.
            if (session.isPendingReady() && !session.isLocked()) {
                session.reset();
            }
        }
        actionStates.remove(normalized);
        clearDeviceState(normalized);
    }

    /**
     * True only when the service is alive, not auto-locked, the GATT link is ready, listening is
     * enabled, and connectToken still matches the stored revision for that address.
     */
    public boolean isLinked() {
        if (destroyed || autoLock) {
            return false;
        }
        BleGattManager gatt = gattClient;
        if (gatt == null || !gatt.isReady()) {
            return false;
        }
        if (settings == null || !settings.isEnabled()) {
            return false;
        }
        return settings.matchesDeviceRevision(gattClient.getAddress(), connectToken);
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
                            DeviceOperation config = settings.getDeviceOperation(mac);
                            KnobTemplates.PlanSetConfig plan = config.activeKnobTemplate();
                            boolean valid = config.valid;
                            ActionState state;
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
                                if (!plan.selectedPlan().config().enabled && !sameMenu) {
                                    session.reset();
                                } else {
                                    String label;
                                    if (sameMenu) {
                                        // The char code 124 is '|', so this takes the text after
                                        // the last '|'. With no '|', lastIndexOf gives -1 and the
                                        // whole string is used.
                                        label = pendingDetail.substring(pendingDetail.lastIndexOf(124) + 1);
                                    } else {
                                        label = plan.selectedPlan().name;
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

    public void runWithCallback(Requests.Spec spec, MessageCallback callback) {
        SessionCounter counter = SessionCounter.getInstance(this);
        // The generation is read before the request starts, so the result is handled against the
        // generation that was current when it was issued.
        int generation = counter.currentGeneration();
        runRequest(spec, false, result -> onRequestResult(counter, generation, callback, spec, result));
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
        boolean enhanced = settings.supportsGatt(normalized) && settings.isGattEnhanced(normalized);
        if (!enhanced) {
            cancelDelayedFor(normalized);
        }
        if (enhanced) {
            connectGatt();
        }
        BleGattManager gatt = gattClient;
        // Only the current link is closed or re-armed, and only when it belongs to this device.
        // When enhancement is off, traffic falls back to advertising scans.
        if (gatt != null && normalized.equals(gatt.getAddress())) {
            if (!enhanced) {
                closeGattLink();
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
        mainHandler.post(() -> shutdownUi());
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
        DeviceRepository.DeviceEntry entry = settings.getProfile(mac);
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
        connectGattDevice(device, true);
    }

    String getExecutorStatus() {
        CarFeatureController feature = carFeature;
        return feature == null ? "后台服务尚未就绪" : feature.getSayStatus();
    }

    public void stopSessionA() {
        FloatingSelector sel = session;
        if (sel != null) {
            sel.close();
        }
    }

    public void runAction(String action, int steps) {
        // Stop actions are handled before the license check, so background stop, Say stop and
        // audio stop still work unlicensed.
        ControlBindingStore catalog = functionCatalog;
        if (catalog != null) {
            ControlBindingStore.Binding binding = catalog.getBinding(action);
            if (binding != null && SayVoiceController.isBackgroundStop(binding.action)) {
                String text = SayVoiceController.dispatchAction(this, binding.action);
                logAndBroadcast(text);
                dispatchFunction(binding, "app", "", text, false, true, false, true);
                return;
            }
        }
        ControlBindingStore catalog1 = functionCatalog;
        if (catalog1 != null) {
            ControlBindingStore.Binding binding = catalog1.getBinding(action);
            if (binding != null && SayVoiceController.isLegacyTalkAction(binding.action)) {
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
                    stopAudio();
                }
                return;
            }
        }
        if (!LicenseManager.isLicensed(this)) {
            return;
        }
        // When the action is not a supported target and EVCC is not ready, only cabin features may
        // still run.
        if (!isSupportedTarget(action) && !isEvccReady()) {
            CarFeatureController feature = carFeature;
            if (feature == null) {
                logAndBroadcast("试运行失败：EVCC 状态不可用，请为吉+开启全部权限后重试");
                return;
            }
            ControlBindingStore lookup = functionCatalog;
            if (lookup == null || !feature.isCabinFeature(lookup.getBinding(action))) {
                logAndBroadcast("试运行失败：EVCC 状态不可用，请为吉+开启全部权限后重试");
                return;
            }
        }
        if (wakeController.isActive()) {
            logAndBroadcast("请先退出玩法再试运行");
            return;
        }
        if (carFeature == null) {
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
        if (DeviceRepository.isSystemAction(key) || DeviceRepository.isFunctionAction(key) || ActionDispatcher.isKnownAction(key) || ActionKeys.isEvccActionKey(key)) {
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
                if (ActionKeys.isEvccActionKey(key)) {
                    logAndBroadcast("试运行 EVCC 动作 " + ActionKeys.evccActionName(key));
                    carFeature.startEvccAction(ActionKeys.evccActionName(key));
                    label = describeEvccAction(key);
                } else {
                    if (DeviceRepository.isFunctionAction(key)) {
                        ControlBindingStore.Binding binding = functionCatalog.getBinding(key);
                        if (binding == null) {
                            logAndBroadcast("试运行失败: 功能不存在 " + DeviceRepository.stripPrefixIfValid(key));
                            return;
                        }
                        logAndBroadcast("试运行功能 " + binding.label + " steps=" + max);
                        // The resolved step is used only for the description. The dispatch itself
                        // gets the clamped value.
                        int resolved = KeyStepUtils.resolveStep(binding, max, false);
                        // Repeatable bindings are dispatched step by step, and the others have
                        // their option written once, silently.
                        if (KeyStepUtils.canStepRepeat(binding, false)) {
                            carFeature.dispatchFeature(binding, max, "", "|", null);
                        } else {
                            carFeature.writeOptionSilently(binding, max);
                        }
                        // Special, playback, Say, local ADB and EVA actions record no message
                        // here.
                        if (!StateStepper.isSpecialKey(binding.action) && !PlaybackUri.isKnown(binding.action) && !SayVoiceController.hasActionPrefix(binding.action) && !AdbCommands.isLocalAdbCommand(binding.action) && !EvaActions.isEvaAction(binding.action)) {
                            dispatchFunction(binding, "app", "", describeControl(binding, resolved, ""), false, true, false, true);
                        }
                        return;
                    }
                    if ("SELECTOR".equals(key)) {
                        session.open(settings.getSelectorDuration());
                        logAndBroadcast("试运行 功能选择器 → 展开");
                        return;
                    }
                    logAndBroadcast("试运行 " + DeviceRepository.describeCommand(key) + " steps=" + max);
                    carFeature.executeActionWithDefault(key, max);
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
        return runActionWith(mac, SelectorOverlay.PanelMode.AUTO, null);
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
        if (batteryMonitor != null && settings.isEnabled() && !destroyed && !paused && !recovery.isRecovering() && isScreenOn() && defaultAdapter != null && defaultAdapter.isEnabled()) {
            batteryMonitor.startSession();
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

    public boolean runActionWith(String action, SelectorOverlay.PanelMode mode, String label) {
        return dispatchCommand(action, mode, label, 3);
    }

    public long getLastScanTime() {
        return lastScanTime;
    }

    public void onPowerChanged() {
        if (settings == null || destroyed) {
            return;
        }
        EvaManager.getInstance(this).onVehicleChanged();
        if (batteryMonitor != null && !settings.isEnabled()) {
            batteryMonitor.stop();
        }
        if (wakeController.isActive() && !isReadyToRun()) {
            removeTask("外设监听状态已改变");
        }
        updateWheelReceiver();
        cleanupRemovedDevices();
        if (ulanziManager != null) {
            for (DeviceRepository.DeviceEntry entry : settings.loadProfiles()) {
                ulanziManager.refreshDevice(entry.mac);
            }
        }
        long revision = settings.getEnabledRevision();
        int changed;
        // A change is any difference from the last enabled revision seen. On the first call
        // lastActionTime2 is still 0, so any non-zero revision counts as changed.
        if (lastActionTime2 != revision) {
            changed = 1;
        } else {
            changed = 0;
        }
        lastActionTime2 = revision;
        // Disabling or a revision change tears everything down. Sessions and recovery are stopped
        // first, then queues, callbacks, scanning, the GATT link and the caches.
        if (!settings.isEnabled() || changed != 0) {
            endActiveSession();
            resetSessionState();
            recovery.abortRecovery("外设监听状态已改变");
            commandQueue.clear();
            CarFeatureController feature = carFeature;
            if (feature != null) {
                feature.stopSpeakUi();
            }
            if (carFeature != null) {
                for (DeviceRepository.DeviceEntry entry : settings.loadProfiles()) {
                    carFeature.speakWithText(entry.mac + "|");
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
            BleGattManager gatt = gattClient;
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
}
