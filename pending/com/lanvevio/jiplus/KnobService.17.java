package com.lanvevio.jiplus;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccShellRequest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;

public class KnobService extends Service {
    public static final String ACTION_BATTERY = "com.lanvevio.jiplus.BATTERY";
    private static final int MAX_RETRY_COUNT = 200;
    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";

    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";

    private final IBinder binder = new LocalBinder();
    private BleGattManager gattClient;
    private SelectorSettings settings;
    TtsPlayer audioRouter;
    private FloatingSelector session;
    private FloatingSelector activeController;
    private PlaybackRelay scanner;
    private boolean carConnected;
    ControlBindingStore functionCatalog;
    RuleEngine carBridge;
    private LogUploader bleCallbacks;
    private RelayStore bondCache;
    private BooleanSupplier busyCheck;
    private OtaUpdater floatingWindow;
    private boolean started;
    private boolean active;
    private boolean destroyed;
    private String deferReason;
    private ItemCache dumpWriter;
    private volatile boolean dumping;
    SidandeLightManager featureController;
    private final SidandeLightMonitor serviceGuard;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastProfileSwitchAt;
    private long[] timestamps = new long[0];
    private boolean autoLock;
    private int retryCount2;
    private MijiaPairing.PairingSession connectCallback;
    private final Runnable connectTimeout;
    private final Map<String, DeviceInfo> devices;
    private String activeCardKey;
    private final RelayDiagnostics controlQueue;
    private String pendingMac;
    private Runnable disconnectTask;
    private final ActionDispatcher actionDispatcher;

    public static final class DeviceInfo {
        public String address;
        public String name;
        public String kind;
        public String status;
        public int rssi;
        public String description;
        public long firstSeen;
        public long lastSeen;
        public boolean connected;
        public String note;
        public int slot;
        public String name2;
        public int battery;
        public BluetoothDevice device;
        public DeviceInfo() {
            // Fields are set to empty strings here so code such as getVisibleDevices can call
            // description.isEmpty() without a null check.
            this.note = "";
            this.status = "";
            this.slot = -1;
            this.name2 = "";
            this.description = "";
            this.battery = -2;
        }
    }


    public interface MessageCallback {
        void onMessage(String message);
    }

    public boolean dispatchCommand(String command, SelectorOverlay.PanelMode panelMode, String action, int i) {
        if (!LicenseManager.isLicensed(this)) {
            return false;
        } else if (session != null && DisplayHelper.findDisplayById(this, settings.getSelectorDisplayId())!=null && session.isReady()) {
            session.sendInput(command, panelMode, action, i);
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

    void runAutomatic(Rule bindEntry, long triggerId) {
        runAutomation(bindEntry, triggerId, false, "自动触发", null);
    }

    /**
     * Returns true only when licensed, the selector is ready and no pending text is left after the
     * commit.
     */
    public boolean checkSessionEmpty() {
        boolean z = false;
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
                z = true;
            }
        }
        return z;
    }

    public Map<String, DeviceInfo> getVisibleDevices() {
        // LinkedHashMap keeps the order in which devices iterates.
        Map<String, DeviceInfo> hashMap = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (DeviceInfo d : devices.values()) {
            // A device counts as known by its address or, when the description is not empty, by
            // its description.
            if (DebounceWindow.isWithinWindow(settings.hasDevice(d.address) || !d.description.isEmpty() && settings.hasDevice(d.description), d.firstSeen, now)) {
                hashMap.put(d.address, d);
            }
        }
        return hashMap;
    }

    public void cancelUpdate() {
        if (floatingWindow != null) {
            floatingWindow.retryDownload();
        }
    }
    public int getCounterValue() {
        return bleCallbacks == null ? 0 : bleCallbacks.queueSize();
    }
    public void refreshState2() {
        onThemeChanged();
    }

    public boolean sendCommandEntry(ControlBindingStore.Binding binding) {
        if (!LicenseManager.isLicensed(this)) {
            return false;
        }
        if (session != null && session.isReady() && binding != null) {
            session.setDisplayId(settings.getCurrentMac());
            carConnected = true;
            session.setIdentity(settings.getKind(), settings.getBrand(), settings.getDisplayName(settings.getCurrentMac()), settings.computeDeviceKey(settings.getCurrentMac()));
            session.setBattery(settings.getBattery());
            if ("bar".equals(ControlBindingStore.getBindingKind(binding))) {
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
        rescanDevices();
        return connectCallback;
    }

    public void requestUpdate(String apkUrl, String url, String formals, String sha256) {
        logAndBroadcast("收到更新下载请求 version=" + formals + " apk=" + apkUrl);
        if (floatingWindow != null) {
            floatingWindow.downloadUpdate(apkUrl, url, formals, sha256);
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

    public void runManual(Rule bindEntry, MessageCallback resultList) {
        startDeviceRun(bindEntry, "手动运行", null, resultList);
    }
    public boolean sendCommandById(String commandId) {
        ControlBindingStore.Binding binding = functionCatalog == null ? null : functionCatalog.findBinding(commandId == null ? "" : commandId);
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
        String socketName = SelectorSettings.buildSocketName(deviceInfo.name, deviceInfo.kind);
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
        final long stamp = settings.getDeviceStamp(address);
        final long revision = settings.getEnabledRevision();
        final String currentModelKey = CarSession.getCurrent().modelKey;
        mainHandler.post(() -> tryAutoBind(address, stamp, revision, currentModelKey, name, action));
    }
    public void postDelayed2(Runnable r, long delayed) {
        gameSession.postDelayed(r, delayed);
    }
    public boolean isRuntimeRunning() {
        return scanner != null && scanner.isActive();
    }

    Runnable runEva(Rule rule, MessageCallback callback) {
        return startDeviceRun(rule, "EVA 请求", null, callback);
    }
    public String getDeviceId() {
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
        if (featureController == null) {
            sendEvccResultBroadcast("shell", "", "EVCC 服务未就绪");
            return;
        }
        featureController.runShell(new EvccShellRequest(UUID.randomUUID().toString(), command, 10000L, false), new EvccClient2.ShellCallback() {
            @Override
            public void onResult(EvccOperationResult result, String output) {
                // When output is null the result message is broadcast instead; a null result gives
                // an empty status.
                sendEvccResultBroadcast("shell", result == null ? "" : result.status, output == null && result != null ? result.message : output);
            }
        });
    }
    NetworkService getServiceState() {
        return featureController == null ? null : featureController.getNetworkService();
    }
    public void trialRunScene(String sceneId) {
        if (!LicenseManager.isLicensed(this)) {
            return;
        }
        // Either the EVCC channel or the native channel is enough to run a scene.
        if (!isEvccReady() && !NativeChannelManager.isNativeAvailable(this)) {
            logAndBroadcast("场景未运行：车辆属性通道未就绪");
        } else if (gameSession.isActive()) {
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
        if (featureController == null) {
            ConsumerHelper.acceptValue(consumer, "吉+后台正在启动，请稍后重试");
        } else {
            featureController.subscribeCarCheck(consumer);
        }
    }
    void sendEvccRequest(String text, AudioFunctions.ChannelSetting setting, OutsideAudioController.PlaybackCallback callback) {
        if (featureController == null) {
            callback.onError("后台服务尚未就绪");
        } else {
            featureController.handleSpeech(text, setting, callback);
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
        if (featureController == null) {
            // The callback may be null here and is then skipped.
            if (callback != null) {
                callback.onError("后台服务尚未就绪");
            }
        } else {
            featureController.speakAndWait(text, route, callback);
        }
    }
    public String getLastRelayId() {
        String relayId = controlQueue.getSessionId();
        // When the diagnostics queue has no session id, the last id saved in the private
        // "relay_diagnostics" preferences is returned.
        return relayId.isEmpty() ? getSharedPreferences("relay_diagnostics", 0).getString("last_id", "") : relayId;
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
        String socketName = SelectorSettings.buildSocketName(item.name, item.kind);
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
        rescanDevices();
        connectGatt();
    }
    public String simulateDevice(String mac, String slotName, int maxCount) {
        // Gestures are only simulated on an emulator, for saved and active simulated devices; an
        // empty string means success.
        if (!SimulatedDevices.isEmulator()) {
            return "仅在 Android 模拟器中使用";
        }
        SimulatedDevices.Device model = SimulatedDevices.findDevice(mac);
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
            d.note = SelectorSettings.getActionLabel(kind);
            // Replaces any candidate entry for this address with the simulated one.
            devices.put(mac, d);
            // The counter is incremented before use, so each simulated frame carries a new
            // sequence value; maxCount is passed as the battery value.
            sendSimulatedFrame(mac, d, SimulatedDevices.buildGestureEvent(model, kind, ++retryCount2, battery), null, 0);
            return "";
        }
        return "此设备不支持该手势";
    }
    void refreshSession2() {
        if (session != null) {
            session.refresh();
        }
    }
    void requestEvccData(AudioFunctions.ChannelSetting setting, AudioRouteManager.AudioRoute route, OutsideAudioController.PlaybackCallback callback) {
        if (featureController == null || !LicenseManager.isLicensed(this)) {
            callback.onError("服务未就绪或吉+尚未激活");
        } else {
            featureController.readPropertiesViaEvcc(setting, route, callback);
        }
    }
    public long getDiagnosticsCount() {
        return controlQueue.getRemainingSeconds();
    }
    public void retryUpdate() {
        if (floatingWindow != null) {
            floatingWindow.stageManualInstallAsync();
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
        if (!dumping && featureController != null) {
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
                    featureController.subscribeRecords(new EvccClient2.DirectoryListener() {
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
    public DiagnosticRecord getRuntimeMonitor() {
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
        if (gattClient.getAddress() != null && gameSession.isBoundAction(gattClient.getAddress())) {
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
}
