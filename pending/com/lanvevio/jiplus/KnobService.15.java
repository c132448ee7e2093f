package com.lanvevio.jiplus;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

public class KnobService extends Service {
    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String ACTION_EVCC_VARIABLES = "com.lanvevio.jiplus.EVCC_VARIABLES";
    public static final String ACTION_VEHICLE_PROFILES = "com.lanvevio.jiplus.VEHICLE_PROFILES";

    private static final long DUPLICATE_WINDOW_MS = 35L;
    private static final int MAX_RETRY_COUNT = 200;
    private static final int CONNECT_TIMEOUT_MS = 350000;

    private BooleanSupplier pairingCondition;
    private boolean autoLock;
    private int pairedEventCode;
    private int pairedEventType;
    private boolean connecting;
    private LightSession auxSession;
    private long pairedVerifyUntil;
    private boolean sessionVerified;
    private EC settings;
    MenuModel menuModel;
    private StateMonitor stateMonitor;
    private StatsRecorder statsRecorder;
    private int reconnectAttempts;
    EvccCommandExecutor commandExecutor;
    private LightSession session;
    private SyncWorker syncWorker;
    private long lastUploadTime;
    private ScanTracker scanner;
    private DeviceFilter deviceFilter;
    private boolean started;
    private boolean foreground;
    private KnobGattClient gattClient;
    private LogCollector logCollector;
    private TaskRunner taskRunner;
    private BluetoothLeScanner leScanner;
    private long lastActionAt;
    private boolean paused;
    private boolean scanActive;
    private boolean destroyed;
    private long scanRestartAt;
    private long fastScanUntil;
    private long lastDeviceSeenAt;
    private int pressCount;
    private MiDeviceRegistry miRegistry;
    private long rgbPreviewGeneration;
    private boolean powerOnPending;
    private KnobConnection gattClient2;
    private byte[] pendingRgbCommand;
    private MiPairing.Candidate pendingPairing;
    private final Map<String, KeyDecoder> keyDecoders = new HashMap<>();
    private final CommandQueue commandQueue = new CommandQueue();
    private final ScanDecider wakeStateMachine = new ScanDecider();
    private final IBinder binder = new LocalBinder();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private long[] timestamps = new long[0];
    private final KeyTracker keyTracker = new KeyTracker();
    private final EventBuffer.Queue eventQueue = new EventBuffer.Queue();
    private String statusText = "\u672a\u542f\u7528";
    private final Map<String, String> deviceNames = new LinkedHashMap<>();
    private String pairedMac;
    private final Map<String, DeviceInfo> discoveredDevices;
    private final Map<String, Integer> failureCounts;
    private final Set<String> knownMacs;
    private final ControlSession controlQueue;
    private final Runnable diagnosticsTask;
    private final Runnable idleTask;
    private final BroadcastReceiver bluetoothReceiver;
    private final ScanCallbackHandler scanCallbackHandler;
    private final ActiveDeviceTracker activeDeviceTracker;
    private final EventRouter eventRouter;
    private String lastReason;

    /**
     * Mutable holder for one discovered device. Most string fields default to an empty string;
     * address, name and kind start as null.
     */
    public static final class DeviceInfo {

        public String status = "";
        public String label = "";

        public String address;
        public String name;
        public String kind;
        public String description = "";

        public String note = "";
        public boolean connected;
        public int battery = -2;
        public int rssi;
        public int slot = -1;
        public long firstSeen;
        public long lastSeen;
        public BluetoothDevice device;
    }

    void runWhen(String address, BooleanSupplier action,
                 DeviceSession.Callback<String> callback) {
        this.commandExecutor.runAfterPermission(address, action, callback);
    }

    /**
     * Lookup uses the normalized MAC; an unknown device gets a fixed prompt instead of null.
     */
    public String getStatusMessage(String mac) {
        String text = this.deviceNames.get(EC.normalizeKey(mac));
        if (text == null) return "\u5f85\u6838\u5bf9\uff1a\u8bf7\u64cd\u4f5c\u8bbe\u5907\uff0c\u67e5\u770b\u662f\u5426\u6536\u5230\u5bf9\u5e94\u6309\u952e";
        return text;
    }

    void sendCommandBatch(List<RuleStore.Condition> reads,
                          EvccClient2.QueryCallback callback) {
        // Both the executor and the license are required; otherwise the callback gets null values
        // and a reason.
        boolean ready = this.commandExecutor != null
                && PermissionUtil.isLicensed(this);
        if (!ready) {
            callback.onResult(null, "\u670d\u52a1\u672a\u5c31\u7eea\u6216\u5409+\u5c1a\u672a\u6fc0\u6d3b");
            return;
        }
        // The car id is captured before the asynchronous read, so the result is tied to the car
        // that was current at request time.
        String carId = CarSession.getCurrent().carId;
        this.commandExecutor.readGroupedProperties(reads, true, (values, err) ->
                runDeferred(carId, callback, values, err));
    }

    public void setRgbPreviewTarget(String mac) {
        this.rgbPreview.setTarget(mac);
    }

    public boolean applyLightSettings(String name, int intensity, int channel, boolean apply) {
        if (!PermissionUtil.isLicensed(this) || this.session == null) return false;
        return this.session.applySetting(name, intensity, channel, apply);
    }

    /**
     * onDone runs exactly once on every path: not ready, collection error, write failure and
     * success. errorOut is a one-slot out parameter; only index 0 is written, and only when the
     * array is non-null and non-empty.
     */
    public void exportLogs(Uri target, Runnable onDone, String[] errorOut) {
        LogCollector collector = this.logCollector;
        if (collector == null || target == null) {
            if (errorOut != null && errorOut.length > 0) {
                errorOut[0] = "\u65e5\u5fd7\u670d\u52a1\u672a\u5c31\u7eea";
            }
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        collector.collect(new LogCollector.Callback() {
            @Override
            public void onResult(String content, String error) {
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
        return isReadyToRun() && this.scanner.isInRange(time);
    }

    public void queryEvccStatus(EvccCommandExecutor.TextCallback callback) {
        EvccCommandExecutor executor = this.commandExecutor;
        if (executor == null) {
            callback.onResult("", "\u540e\u53f0\u5c1a\u672a\u5c31\u7eea");
            return;
        }
        executor.queryStatus(callback);
    }

    public void setAutoRecoveryEnabled(boolean enabled) {
        this.settings.setAutoRecovery(enabled);
        // Turning auto-recovery off also drops any queued commands.
        if (!enabled) {
            this.recoveryController.report("\u81ea\u52a8\u6062\u590d\u5df2\u5173\u95ed");
            this.commandQueue.clear();
        }
    }

    void confirmMiPairing(MiPairing.Candidate candidate) {
        // Returns normally only after a successful pairing. The candidate must be the same object
        // as pendingPairing, not just an equal one, and the service must be alive and enabled. Any
        // failed check, including the pairing condition, falls through to the "cancelled"
        // exception at the end.
        if (candidate != null && candidate == this.pendingPairing && !this.destroyed
                && this.settings.isEnabled()) {
            BooleanSupplier condition = this.pairingCondition;
            if (condition != null && SafeSupplier.check(condition)) {
                // A MAC that is already configured is rejected before anything is saved.
                if (this.settings.hasDevice(candidate.mac)) {
                    throw new IllegalStateException("\u6b64\u8bbe\u5907\u5df2\u6dfb\u52a0\uff0c\u8bf7\u8fd4\u56de\u8bbe\u5907\u5217\u8868");
                }
                // The pairing key depends on the elapsedRealtime value at confirmation time.
                String key = candidate.pairingKey(SystemClock.elapsedRealtime());
                saveMiDevice(candidate.mac, candidate.preset, key, false);
                // saveMiDevice has already stored its "saved, not verified" text, so this put must
                // come after it to overwrite that text.
                this.deviceNames.put(candidate.mac,
                        "\u5df2\u6536\u5230\u5e76\u9a8c\u8bc1\u6309\u94ae\u64cd\u4f5c\uff0c\u914d\u5bf9\u6210\u529f");
                this.pairedMac = candidate.mac;
                this.pairedEventCode = candidate.eventCode();
                this.pairedEventType = candidate.eventType();
                // The verification window ends 5000ms from now. It uses the monotonic clock, so
                // wall-clock changes do not shorten or extend it.
                this.pairedVerifyUntil = SystemClock.elapsedRealtime() + 5000L;
                onPairingConfirmed(candidate);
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
            KnobGattClient client = this.gattClient;
            if (client != null && client.getAddress() != null) {
                return EC.normalizeKey(this.gattClient.getAddress());
            }
        }
        return "";
    }

    public void reconnectEvcc() {
        EvccCommandExecutor executor = this.commandExecutor;
        if (executor != null) {
            executor.reconnect();
        } else {
            // Without an executor, an "unavailable" state is published instead of reconnecting.
            publishEvccState("unavailable", "EVCC \u8fde\u63a5\u670d\u52a1\u5c1a\u672a\u5c31\u7eea");
        }
    }

    public void setDeviceFlag(String mac, boolean value) {
        EC current = this.settings;
        // With no settings loaded this is a no-op and sends no change notification.
        if (current == null) {
            return;
        }
        current.setDeviceFlag(mac, value);
        notifyDevicesChanged();
    }

    EvccClient2 getEvccClient() {
        EvccCommandExecutor executor = this.commandExecutor;
        return executor == null ? null : executor.getClient();
    }

    public void saveMiDevice(String mac, String preset, String key, boolean verified) {
        String normalized = EC.normalizeKey(mac);
        // The MAC is normalized before validation. An invalid MAC throws before the registry or
        // settings are touched.
        if (!BluetoothAdapter.checkBluetoothAddress(normalized)) {
            throw new IllegalArgumentException("MAC");
        }
        this.miRegistry.save(normalized, preset, key, verified);
        this.settings.addDevice(normalized, MiPresets.displayName(preset), "mi", "", "mi");
        // In single-device mode the saved device also becomes the primary device.
        if (!this.settings.isMultiDevice()) {
            this.settings.setPrimaryDevice(normalized, MiPresets.displayName(preset), "mi", "", "mi");
        }
        // Only a label that equals a preset label is cleared. Custom labels are kept.
        if (MiPresets.isPresetLabel(this.settings.getLabel(normalized))) {
            this.settings.setLabel(normalized, "");
        }
        // Resetting state, key tracking and failure counts ensures events from the previous
        // configuration do not count toward the new one.
        this.settings.resetDeviceState(normalized);
        this.keyTracker.forget(normalized);
        this.failureCounts.remove(normalized);
        this.deviceNames.put(normalized,
                "\u914d\u7f6e\u5df2\u4fdd\u5b58\uff0c\u5c1a\u672a\u9a8c\u8bc1\uff1a\u8bf7\u6309\u4e00\u4e0b\u5b9e\u9645\u6309\u952e");
        onDeviceConfigChanged(normalized);
        logAndBroadcast("\u7c73\u5bb6\u534f\u8bae\u5df2\u4fdd\u5b58 mac=" + normalized + " preset=" + preset
                + "\uff0c\u7b49\u5f85\u89e3\u5bc6\u4e8b\u4ef6\u9a8c\u8bc1");
        refreshUi();
    }

    public void refreshSession() {
        LightSession current = this.session;
        if (current != null) {
            current.refresh();
        }
    }

    void resumeEvcc() {
        EvccCommandExecutor executor = this.commandExecutor;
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
        setScanning(false);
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
        pruneDevices();
        publishDeviceList();
    }

    public void usePlainBroadcast(String mac) {
        String normalized = EC.normalizeKey(mac);
        EC.DeviceEntry entry = this.settings.getDevice(normalized);
        // Ignored unless the device exists and uses the "mi" protocol.
        if (entry != null && "mi".equals(entry.protocol)) {
            this.miRegistry.savePlainBroadcast(normalized);
            if (MiPresets.isPresetLabel(this.settings.getLabel(normalized))) {
                this.settings.setLabel(normalized, "");
            }
            this.settings.resetDeviceState(normalized);
            this.keyTracker.forget(normalized);
            this.failureCounts.remove(normalized);
            this.deviceNames.put(normalized,
                    "\u666e\u901a\u5e7f\u64ad\u914d\u7f6e\u5df2\u4fdd\u5b58\uff0c\u5c1a\u672a\u9a8c\u8bc1\uff1a\u8bf7\u6309\u4e00\u4e0b\u6309\u94ae");
            onDeviceConfigChanged(normalized);
            refreshUi();
        }
    }

    public void scheduleTimeout(String note) {
        this.mainHandler.removeCallbacks(this.diagnosticsTask);
        // Any active control run is stopped first, so only one runs at a time.
        if (this.controlQueue.isActive()) {
            stopControl();
        }
        this.controlQueue.start(note);
    }

    public void sendRgbColor(int red, int green, int blue) {
        if (!PermissionUtil.isLicensed(this)) return;
        resetTimers();
        EC current = this.settings;
        String protocol = current.getProtocol(current.getCurrentMac());
        byte[] powerOn = ModelCodeChecker.powerOnCommand(protocol, true);
        byte[] rgb = ModelCodeChecker.rgbCommand(protocol,
                clampByte(red), clampByte(green), clampByte(blue));
        // Protocols without RGB commands return null, and then nothing is written.
        if (powerOn == null || rgb == null) {
            logAndBroadcast("\u5f53\u524d\u8bbe\u5907\u534f\u8bae\u672a\u5b9a\u4e49 RGB \u706f\u5149\u63a7\u5236");
            return;
        }
        // power on first, then send the target color
        if (!this.gattClient.write(powerOn)) return;
        this.delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The client field is read when the task runs, 150ms after the power-on write.
                KnobService.this.gattClient.write(rgb);
            }
        }, 150L);
    }

    KnobConnection getKnobConnection() {
        return this.gattClient2;
    }

    /**
     * Returns an empty string on success and also when the device already exists; any non-empty
     * result is an error message.
     */
    public String addEmulatedDevice(String mac) {
        if (!EmulatorDevices.isEmulator()) {
            return "\u4ec5\u5728 Android \u6a21\u62df\u5668\u4e2d\u4f7f\u7528";
        }
        EmulatorDevices.Profile profile = EmulatorDevices.find(mac);
        if (profile == null) {
            return "\u672a\u77e5\u6a21\u62df\u8bbe\u5907";
        }
        if (this.settings.hasDevice(mac)) {
            return "";
        }
        this.settings.addDevice(mac, profile.name, profile.protocol, "\u6a21\u62df\u8bbe\u5907", profile.vendor);
        this.settings.setLabel(mac, "\u6a21\u62df \u00b7 " + profile.name);
        this.settings.setHidden(mac, false);
        if (!this.settings.isMultiDevice()) {
            this.settings.setPrimaryDevice(mac, profile.name, profile.protocol, "\u6a21\u62df\u8bbe\u5907", profile.vendor);
        }
        OperationMode operationMode = this.settings.getOperationMode(mac);
        // An operation mode is chosen only if none is set, so an existing choice is kept.
        if (!operationMode.isSet()) {
            operationMode.mode = ControlTypes.hasMenu(profile.controlType()) ? "menu" : "direct";
            if (!this.settings.saveOperationMode(mac, operationMode)) {
                return "\u64cd\u4f5c\u65b9\u5f0f\u4fdd\u5b58\u5931\u8d25";
            }
            if ("menu".equals(operationMode.mode)) {
                // A menu is built and saved only for menu mode, after the mode itself saved
                // successfully.
                MenuBuilder.build(this, this.settings, this.menuModel, new ServiceMenuHost(this));
                this.settings.saveMenu(mac, this.menuModel.getItems(), MenuBuilder.signature(this.menuModel));
            }
        }
        logAndBroadcast("\u5df2\u6dfb\u52a0\u6a21\u62df\u8bbe\u5907\uff1a" + profile.name);
        return "";
    }

    String adjustLight(String setting, int value) {
        if (PermissionUtil.isLicensed(this) && isEvccReady()) {
            EvccCommandExecutor executor = this.commandExecutor;
            if (executor != null) {
                LightController light = executor.getLightController();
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
                    summary = "\u6548\u679c \u2192 " + EffectNames.label(light.getEffect());
                } else {
                    // An unknown setting returns before anything is sent to the light.
                    return "\u672a\u77e5\u706f\u5149\u8bbe\u7f6e";
                }
                // only a command that was actually sent gets the summary
                if (!result.startsWith("\u5df2\u5411")) {
                    return result;
                }
                String message = "\u6d41\u5149 190 " + summary;
                if (this.settings.isFeedbackEnabled() && this.session != null) {
                    // Feedback is posted to the main looper, so it runs after this method returns.
                    this.mainHandler.post(() -> showFeedback(message));
                }
                return message;
            }
        }
        return "\u5409+ \u6388\u6743\u6216 EVCC \u6743\u9650\u5c1a\u672a\u5c31\u7eea";
    }

    public void onForeground() {
        EC current = this.settings;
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
        if (!shouldHandleWake(reason)) return;
        // The EVCC refresh happens before the wake guards, so it runs even when the service turns
        // out to be inactive or disabled.
        if (this.commandExecutor != null && QuietPrefs.isActive(this)) {
            this.commandExecutor.refresh();
            if (!this.commandExecutor.isConnected()) {
                this.commandExecutor.reconnect();
            }
        }
        clearWakeGuards();
        if (!isServiceActive() || this.recoveryController.isBusy()) return;
        EC current = this.settings;
        if (current == null || !current.isEnabled() || this.destroyed) {
            return;
        }
        if (this.paused) {
            this.paused = false;
            logAndBroadcast("\u84dd\u7259\u5524\u9192\uff1a\u8f66\u673a\u5df2\u4eae\u5c4f\uff0c\u6062\u590d\u5916\u8bbe\u8fde\u63a5 reason=" + reason);
        }
        KnobConnection connection = this.gattClient2;
        if (connection != null) connection.resume();
        restartScanWindow();
        // A pending reconnect takes priority: the scan decision is skipped completely.
        if (hasPendingReconnect()) {
            resumeReconnect();
            publishDeviceList();
            return;
        }
        // Uses the later of the in-memory and persisted last-seen times. A value of 0 means never
        // seen, and then only userWake makes a supplemental reconnect due.
        long lastSeen = Math.max(this.lastDeviceSeenAt, this.settings.getLastSeenAt());
        // a reconnect is due when the device has been quiet for 5s or the user asked for it
        boolean supplementDue = this.settings.isMultiDevice()
                && ((lastSeen > 0L && System.currentTimeMillis() - lastSeen >= 5000L && isServiceActive())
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

    public void setFactoryKnobEnabled(boolean enabled) {
        this.miRegistry.setFactoryKnobEnabled(enabled);
        if (enabled) {
            DeviceInfo info = factoryKnobInfo();
            // Defaults are applied only when the knob is first added, so later user changes
            // survive re-enabling. Disabling only updates the registry and leaves the device entry
            // in place.
            boolean isNew = !this.settings.hasDevice(info.address);
            this.settings.addDevice(info.address, info.name, info.kind, "", "geely");
            if (!this.settings.isMultiDevice()) {
                this.settings.setPrimaryDevice(info.address, info.name, info.kind, "", "geely");
            }
            if (isNew) {
                prepareNewDevice(info.address);
                this.settings.setLabel(info.address, "\u94f6\u6cb3 E5 / \u661f\u8000 8 \u539f\u5382\u4e07\u80fd\u65cb\u94ae");
                this.settings.setControlProfile(info.address, "functions");
                this.settings.setQuickAccess(info.address, true);
                this.settings.setTriggerMode(info.address, "click");
            }
        }
        // The scan window restarts whether the knob was enabled or disabled.
        restartScanWindow();
    }

    public void reconnectLastDevice() {
        connectDevice(this.settings.getCurrentMac());
    }

    /**
     * Does nothing unless licensed, the preview is active, the link is ready, and the target
     * supports RGB and is the connected device.
     */
    public void previewRgbColor(int color, Runnable runnable) {
        if (!PermissionUtil.isLicensed(this)) {
            return;
        }
        if (this.rgbPreview.isActive() && isLinkReady()) {
            String mac = this.rgbPreview.getTarget();
            // The generation is captured now so both delayed tasks can tell whether a newer
            // preview has started since.
            long generation = this.rgbPreviewGeneration;
            if (this.settings.supportsRgb(mac)) {
                KnobGattClient client = this.gattClient;
                if (client != null && mac.equals(client.getAddress())) {
                    String protocol = this.settings.getProtocol(mac);
                    byte[] powerOn = ModelCodeChecker.powerOnCommand(protocol, true);
                    // The ARGB int is unpacked into 8-bit channels, so 0x336699 gives red 51,
                    // green 102, blue 153. The field is updated on every call, even while a
                    // power-on is still pending.
                    byte[] rgb = this.pendingRgbCommand = ModelCodeChecker.rgbCommand(protocol,
                            color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
                    if (powerOn != null && rgb != null) {
                        // power on once; the latest pending color follows after 150ms
                        if (!this.powerOnPending) {
                            if (!this.gattClient.write(powerOn)) {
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
                                        KnobService.this.gattClient.write(KnobService.this.pendingRgbCommand);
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

    public String getRecoveryReport() {
        return this.recoveryController.buildReport(false);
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

    public void refreshEvccVariables() {
        EvccCommandExecutor executor = this.commandExecutor;
        if (executor != null) {
            executor.refreshVariables();
        }
    }

    public void cancelIdleStop() {
        this.mainHandler.removeCallbacks(this.idleTask);
        if (BackgroundPolicy.isAllowed(this)) {
            updateForeground(false);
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
        clearDeviceCache(EC.normalizeKey(mac));
        KnobConnection connection = this.gattClient2;
        if (connection != null) {
            connection.forget(mac);
        }
        refreshBindings();
        String normalized = EC.normalizeKey(mac);
        LightSession aux = this.auxSession;
        if (aux != null && normalized.equals(aux.getDeviceMac())) {
            restartAuxSession();
        }
        if (normalized.equals(this.activeDeviceTracker.getMac())) {
            resetActiveDevice("\u8bbe\u5907\u914d\u7f6e\u5df2\u6539\u53d8");
        }
        EvccCommandExecutor executor = this.commandExecutor;
        if (executor != null) {
            // Executor cache keys for a device start with the normalized MAC followed by "|".
            executor.clearCache(normalized + "|");
        }
        this.keyDecoders.remove(normalized);
        this.settings.setVerified(normalized, false);
        this.eventQueue.clear(normalized);
        LightSession current = this.session;
        if (current != null && normalized.equals(current.getDeviceMac())) {
            this.sessionVerified = false;
            this.session.reset();
            // Clearing the target before setting it again forces a target change even though the
            // MAC is the same.
            this.session.setTarget("");
            this.session.setTarget(normalized);
        }
    }
}
