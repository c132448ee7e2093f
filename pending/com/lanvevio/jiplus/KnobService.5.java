package com.lanvevio.jiplus;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class KnobService extends Service {
    public static final String ACTION_BATTERY = "com.lanvevio.jiplus.BATTERY";
    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";

    private static final int MAX_RETRY_COUNT = 200;

    /**
     * 18 × 60 × 1000 = 1,080,000 ms.
     */
    private static final long IDLE_TIMEOUT_MS = 18 * 60 * 1000L;

    private BooleanSupplier pairingCheck;
    private boolean gattActive;
    private long gattDeviceRevision;
    private int cacheSerial;
    private int cachedSequence;
    private long cacheExpiresAt;
    private SelectorSettings settings;
    private CompanionOverlay companionOverlay;
    VehicleBridge vehicleBridge;
    private AdjustPanel adjustPanel;
    private long lastSceneAt;
    private long gattReadyCount;
    private long disconnectCount;
    private long lastGattReadyAt;
    private RelayReceiver relayReceiver;
    private boolean started;
    private boolean active;
    private BleGattManager gattClient;
    private PlaybackRelay audioRecorder;
    private boolean paused;
    private boolean scanActive;
    private boolean destroyed;
    KnobEventListener eventListener;
    private long scanStartTime;
    private long lastIdleMillis;
    PresetPlayer presetPlayer;
    private long idleSince;
    private boolean notificationShown;
    private boolean notificationsReady;
    private MijiaPairing.PairingSession pairingSession;
    private ScanCallback scanCallback;
    private final GattFailureTracker gattFailureTracker = new GattFailureTracker();
    private final IBinder binder = new LocalBinder();
    /**
     * Scan-failure handling and posted actions run on this main-looper handler.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long[] deviceIds = new long[0];
    private String cachedAddress;
    private final Map<String, DeviceInfo> devices;
    private String adjustingAddress;
    private final Set<String> pendingAddresses;
    private final ScanScheduler scanScheduler;
    private long lastDeviceSeenAt;
    private final Runnable scanRetryTask;
    private final DeviceFeatureFlags featureFlags;
    private final PendingOperation pendingOperation;
    private final ReconnectBackoff reconnectBackoff;
    /**
     * Volatile, so a write from one thread is visible to reads on other threads.
     */
    private volatile String activeAddress;
    private Runnable gattRetryTask;
    private final Map<String, String> deviceLabels;
    private final SwitchDebouncer switchDebouncer;

    /**
     * String fields start as "" rather than null.
     */
    public static final class DeviceInfo {
        public boolean connected;
        public String address;
        public String name;
        public String kind;
        public int rssi;
        public long lastSeen;
        public long firstSeen;
        public BluetoothDevice device;
        public String status = "";
        public String label = "";
        public String description = "";
        public int slot = -1;
        public String note = "";
        public int battery = -2;
    }

    public interface ResultCallback {
        void onResult(String error);
    }

    static final class PendingRequest {
        final ControlCatalog.Binding action;
        final String mac;
        final String actionId;
        final long timestamp;
        String detail;
        String status = "";
        boolean cancelled;
        Runnable timeoutTask;
        Runnable completionTask;

        PendingRequest(ControlCatalog.Binding action, String mac, String actionId, long timestamp, String detail) {
            this.action = action;
            this.mac = mac;
            this.actionId = actionId;
            this.timestamp = timestamp;
            // A null detail is stored as "", so readers never see null here.
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * A null binding clears a stale lock. A binding that cannot be adjusted is skipped and leaves
     * the lock as it is.
     */
    private void adjustLockedBinding(ControlCatalog.Binding binding, int delta) {
        if (binding == null) {
            setAdjustLocked(false);
            logAndBroadcast("\u65cb\u8f6c\u8c03\u8282\u53d6\u6d88\uff1a\u5f53\u524d\u529f\u80fd\u4e0d\u5728\u60ac\u6d6e\u5c42\u529f\u80fd\u5e93\u4e2d\uff0c\u5df2\u89e3\u9664\u65e0\u6548\u9501\u5b9a");
            return;
        }
        if (!ControlCatalog.isAdjustable(binding)) {
            logAndBroadcast("\u8df3\u8fc7\u65cb\u8f6c\u8c03\u8282\uff1a" + binding.name + " \u662f\u5355\u6b21\u52a8\u4f5c");
            return;
        }
        // The panel is re-locked only when it is hidden or unlocked, so an existing lock on this
        // binding is kept.
        if (!adjustPanel.isShowing() || !adjustPanel.isLocked()) {
            adjustPanel.lockTo(binding);
        }
        // A zero delta is treated as one step forward.
        if (delta == 0) {
            delta = 1;
        }
        // Option controls step through their list and send the chosen value
        if ("options".equals(adjustPanel.getMode())) {
            String label = adjustPanel.stepOption(delta);
            String value = adjustPanel.getSelectedValue();
            logAndBroadcast("\u9009\u62e9 " + binding.name + " \u2192 " + label + " (" + value + ") propertyId=" + binding.propertyId);
            // An empty selected value changes the displayed option but sends nothing to the
            // vehicle.
            if (value != null && value.length() > 0) {
                PendingRequest request = createPendingRequest(binding, adjustPanel.getAddress(), label);
                vehicleBridge.setOption(binding, value, new OptionSetCallback(this, request));
                adjustPanel.scheduleAutoHide();
            }
            return;
        }
        // The function list is refreshed before the delta is applied, so the preview uses the
        // current settings.
        adjustPanel.setFunctions(settings.getPanelFunctions());
        logAndBroadcast("\u8c03\u8282\u5df2\u9501\u5b9a\u529f\u80fd " + binding.name + " \u0394=" + delta + " \u00d7 " + binding.step);
        adjustPanel.applyDelta(delta);
        PendingRequest request = createPendingRequest(binding, adjustPanel.getAddress(), adjustPanel.previewValue(binding));
        vehicleBridge.adjustBy(binding, delta, new AdjustCallback(this, request));
        adjustPanel.scheduleAutoHide();
    }

    /**
     * Connects only when the service is enabled, running, unpaused, not recovering, the screen is
     * on and the license is valid. The revision and generation captured here let every callback
     * below ignore a connection that has since been replaced.
     */
    private void connectGatt(BluetoothDevice device, boolean verify) {
        if (isRelayMode()) {
            logAndBroadcast("\u4e2d\u8f6c\u6a21\u5f0f\u7531\u63a5\u6536\u5668\u7ba1\u7406 GATT\uff1b\u706f\u6548\u8bbe\u7f6e\u8bf7\u5207\u56de\u76f4\u63a5\u8fde\u63a5");
            return;
        }
        SelectorSettings current = settings;
        if (current != null && current.isEnabled() && !destroyed && !paused && !recovery.isInProgress() && isScreenOn() && LicenseManager.isValid(this)) {
            String address = SelectorSettings.normalizeAddress(device == null ? "" : device.getAddress());
            SelectorSettings.DeviceProfile profile = settings.findDevice(address);
            if (profile != null && settings.isDeviceEnabled(address) && settings.usesGatt(address)) {
                long revision = settings.getRevision(address);
                long generation = settings.getGeneration();
                // A verify request bypasses shouldConnectGatt, so it reconnects even when a
                // connection already exists.
                if (!verify && !shouldConnectGatt(settings, address, revision, gattClient.isConnected(), gattActive)) {
                    return;
                }
                // Sticker devices return before any connection state is touched, so gattActive and
                // the retry task are left unchanged.
                if ("sticker".equals(profile.kind)) {
                    logAndBroadcast("\u7075\u52a8\u8d34\u4e0d\u5efa\u7acb GATT \u8fde\u63a5\uff0c\u7ee7\u7eed\u4f7f\u7528 BLE \u5e7f\u64ad\u76d1\u542c");
                    return;
                }
                prepareGattConnection(address);
                // Removing the pending retry before marking the connection active keeps a queued
                // retry from starting a second connection.
                mainHandler.removeCallbacks(gattRetryTask);
                // This must be set before connect, because the callbacks compare against it.
                gattDeviceRevision = revision;
                gattActive = true;
                onGattConnecting();
                if (verify) {
                    startVerifyTimeout();
                }
                // This attempt token ties the later recordSuccess, recordFailure or cancelAttempt
                // to this connection attempt and not to an older one.
                long attempt = this.gattFailureTracker.beginAttempt(address, SystemClock.elapsedRealtime());
                // Each callback first checks that this address is still the connected one and that
                // gattDeviceRevision still equals this call's revision. A later connectGatt
                // overwrites gattDeviceRevision, which silences the callbacks of earlier
                // connections.
                gattClient.connect(device, verify, new BleGattManager.Callback() {
                    @Override
                    public void onLog(String message) {
                        KnobService.this.logAndBroadcast(message);
                    }

                    @Override
                    public void onInfo(String key, String value) {
                        KnobService.this.logAndBroadcast("GATT info " + key + "=" + value);
                        // && binds tighter than ||, so either condition alone is enough: key
                        // "text" with a non-null value that contains "psn=" or starts with "CCK".
                        if ("text".equals(key) && value != null && value.contains("psn=")
                                || "text".equals(key) && value != null && value.startsWith("CCK")) {
                            KnobService.this.settings.saveDeviceText(value);
                        }
                    }

                    @Override
                    public void onData(KnobProtocol.FrameType type, byte[] data) {
                        // Ignore data from a stale connection
                        if (address.equals(KnobService.this.gattClient.getConnectedAddress()) && KnobService.this.gattDeviceRevision == revision) {
                            // If the device is no longer current (settings disabled, generation
                            // changed or revision stale), the connection is closed. If only
                            // shouldAcceptGattData refuses, the frame is dropped but the
                            // connection stays open.
                            if (!KnobService.this.destroyed && KnobService.isDeviceCurrent(KnobService.this.settings, address, revision, generation)) {
                                if (KnobService.shouldAcceptGattData(address, KnobService.this.gattClient.getConnectedAddress(), KnobService.this.gattClient.isConnected(),
                                        KnobService.this.settings.isGattConfirmed(address), KnobService.this.settings.isRevisionCurrent(address, revision))) {
                                    DeviceInfo info = KnobService.this.devices.get(address);
                                    // The entry is created lazily from the profile captured at
                                    // connect time, the first time data arrives.
                                    if (info == null) {
                                        info = new DeviceInfo();
                                        info.address = address;
                                        SelectorSettings.DeviceProfile deviceProfile = profile;
                                        info.name = deviceProfile.name;
                                        info.kind = deviceProfile.kind;
                                        KnobService.this.devices.put(info.address, info);
                                    }
                                    KnobService.this.handleGattFrame(info.address, info, type, data, 0);
                                    return;
                                }
                                return;
                            }
                            KnobService.this.closeGatt();
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        // Disconnect teardown clears per-device state, adjust sessions, pending
                        // operations, labels and any remote session that uses this knob. Every
                        // disconnect counts as a backoff failure, including a normal one.
                        if (address.equals(KnobService.this.gattClient.getConnectedAddress()) && KnobService.this.gattDeviceRevision == revision) {
                            if (KnobService.this.eventListener != null) {
                                KnobService.this.eventListener.clearStates(address);
                            }
                            KnobService.this.featureFlags.clear(address);
                            if (address.equals(KnobService.this.adjustingAddress)) {
                                KnobService.this.endAdjustSession();
                            }
                            KnobService.this.hideAdjustPanel();
                            if (address.equals(KnobService.this.pendingOperation.getAddress())) {
                                KnobService.this.failPendingOperation("\u8bbe\u5907\u5df2\u65ad\u5f00");
                            }
                            if (KnobService.this.vehicleBridge != null) {
                                KnobService.this.vehicleBridge.onKnobDisconnected();
                            }
                            KnobService.this.deviceLabels.remove(address);
                            if (KnobService.this.remoteSession.usesDevice(address)) {
                                KnobService.this.stopRemoteSession("\u65cb\u94ae\u8fde\u63a5\u5df2\u65ad\u5f00");
                            }
                            KnobService.this.gattActive = false;
                            KnobService.this.onGattStateChanged();
                            KnobService.this.notificationsReady = false;
                            KnobService.this.onGattDisconnected();
                            KnobService.this.disconnectCount++;
                            KnobService.this.reconnectBackoff.recordFailure(address, SystemClock.elapsedRealtime());
                            KnobService.this.logAndBroadcast("GATT \u65ad\u5f00, \u56de\u5230\u5e7f\u64ad");
                            KnobService.this.updateStatus("\u626b\u63cf\u4e2d(\u5e7f\u64ad)");
                        }
                    }

                    @Override
                    public void onVerified(boolean success, String message) {
                        if (address.equals(KnobService.this.gattClient.getConnectedAddress()) && KnobService.this.gattDeviceRevision == revision) {
                            if (!KnobService.this.destroyed && KnobService.isDeviceCurrent(KnobService.this.settings, address, revision, generation)) {
                                // gattActive means a connection attempt is still pending, so it is
                                // cleared on any verification result, success or failure.
                                KnobService.this.gattActive = false;
                                KnobService.this.onGattStateChanged();
                                if (!success) {
                                    KnobService.this.reconnectBackoff.recordFailure(address, SystemClock.elapsedRealtime());
                                    KnobService.this.updateStatus("GATT \u5931\u8d25, \u56de\u5e7f\u64ad");
                                    KnobService.this.logAndBroadcast("GATT \u9a8c\u8bc1\u5931\u8d25: " + message);
                                    KnobService.this.onGattVerifyFailed(address, attempt, message);
                                    return;
                                }
                                // The device is checked again because settings may change between
                                // the two checks. On a non-verify connection, success counts only
                                // once the device is already GATT-confirmed; otherwise the code
                                // falls through to closeGatt without recording success.
                                if (!KnobService.this.destroyed && KnobService.isDeviceCurrent(KnobService.this.settings, address, revision, generation)
                                        && (verify || KnobService.this.settings.isGattConfirmed(address))) {
                                    KnobService.this.gattReadyCount++;
                                    KnobService.this.reconnectBackoff.reset(address);
                                    KnobService.this.gattFailureTracker.recordSuccess(address, attempt);
                                    KnobService.this.recovery.onScanActivity();
                                    KnobService.this.lastGattReadyAt = System.currentTimeMillis();
                                    KnobService.this.settings.setGattReady(true);
                                    KnobService.this.logAndBroadcast("GATT READY \u00b7 \u901a\u77e5\u8ba2\u9605\u5df2\u786e\u8ba4");
                                    KnobService service = KnobService.this;
                                    service.updateStatus(service.scanActive ? "\u626b\u63cf\u4e2d" : "\u76d1\u542c\u4e2d");
                                    // Only normal connections set an idle timeout; verify
                                    // connections never call setIdleTimeout.
                                    if (!verify) {
                                        KnobService.this.gattClient.setIdleTimeout(60);
                                    } else {
                                        KnobService.this.logAndBroadcast("GATT \u9a8c\u8bc1\u6210\u529f: " + message);
                                    }
                                    KnobService.this.onGattReady();
                                    return;
                                }
                            } else {
                                // A device that is no longer current cancels the attempt rather
                                // than counting it as a success or failure, and the link is then
                                // closed.
                                KnobService.this.gattFailureTracker.cancelAttempt(address);
                            }
                            KnobService.this.closeGatt();
                            return;
                        }
                    }
                });
            }
        }
    }

    /**
     * Preset keys return the preset description and skip the value formatting below.
     */
    final String describeAdjustment(ControlCatalog.Binding binding, int delta, String value) {
        if (binding != null && PresetRegistry.isPresetKey(binding.key) && presetRegistry() != null) {
            return "\u5df2\u8bbe\uff1a" + presetRegistry().describe(binding.key);
        }
        String label = LabelFormatter.describe(binding);
        // A blank value falls back to binding.value. A known option is shown by its label, and any
        // other value is formatted as is.
        if (value == null || value.trim().isEmpty()) {
            value = binding.value;
        }
        if (value != null && !value.trim().isEmpty()) {
            String trimmed = value.trim();
            OptionList options = OptionList.parse(OptionList.rawOptions(binding));
            int index = options.indexOf(trimmed);
            return label + " \u2192 " + (index >= 0 ? options.labels[index] : LabelFormatter.formatValue(trimmed));
        }
        if ("options".equals(ControlCatalog.controlType(binding))) {
            return label + " \u00b7 \u5f53\u524d\u6863\u4f4d\u5f85\u786e\u8ba4";
        }
        if (!ControlCatalog.isNumericControl(binding.key) && !"slider".equals(ControlCatalog.controlType(binding))) {
            return label;
        }
        // A zero delta uses the resolved default step. Example: delta -3 with step 0.5 gives -1.5,
        // shown as "-1.5"; delta 2 with step 0.10 gives 0.2, shown as "+0.2" after trailing zeros
        // are stripped.
        double amount = (delta == 0 ? DeltaResolver.resolve(binding, 1, false) : delta) * ControlCatalog.stepSize(binding);
        return label + " \u8c03\u8282 " + new StringBuilder().append(amount >= 0.0 ? "+" : "")
                .append(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString()).toString();
    }

    /**
     * An empty address skips the revision check. The scene stops if the car model or generation
     * changes, the screen turns off, or a remote session starts.
     */
    private boolean canContinueScene(long generation, String carKey, String address, long revision) {
        return !destroyed && LicenseManager.isValid(this) && isScreenOn() && settings.getGeneration() == generation && !remoteSession.isRunning()
                && carKey.equals(CarModels.getCurrent().key)
                && (address.isEmpty() || settings.isRevisionCurrent(address, revision));
    }

    /**
     * This does nothing unless the run is still running and not finished. An empty error means
     * success, and the callback then receives "".
     */
    private void finishSceneRun(ActionRunner.Run run, UserScenes.Scene scene, String source, ResultCallback callback,
                                ActionContext context, long startTime, String error) {
        if (run.isRunning() && !run.finished) {
            if (!error.isEmpty()) {
                run.cancel();
                eventListener.onActionResult(scene.id, "\u672a\u8fd0\u884c\uff1a" + error);
                new ActionHistoryWriter(this).record(scene, source, "\u672a\u8fd0\u884c\uff1a" + error);
                showSceneResultIfEnabled(scene, "\u672a\u8fd0\u884c\uff1a" + error);
                callback.onResult(error);
                return;
            }
            if (context != null && context.reportResult) {
                publishResult(context.address, context.gesture, scene.name,
                        "default".equals(ResultDisplay.modeFor(settings, scene.carKey, scene.id)) ? scene.name : "", true, true);
            }
            completeAction(scene, startTime, true, source, context, run);
            callback.onResult("");
        }
    }

    /**
     * Only verification failures reach this tracker, so a normal disconnect does not add to the
     * failure count. Recovery starts by itself only when auto recovery is enabled; otherwise just
     * the status is updated.
     */
    private void onGattVerifyFailed(String address, long attempt, String message) {
        boolean shouldRecover = gattFailureTracker.recordFailure(address, attempt, message, SystemClock.elapsedRealtime());
        int failures = gattFailureTracker.failureCount(address);
        if (failures > 0) {
            logAndBroadcast("GATT \u5f02\u5e38\u63e1\u624b\u7d2f\u8ba1=" + failures + "\uff0c\u666e\u901a\u65ad\u8fde\u4e0d\u8ba1\u5165");
        }
        if (shouldRecover) {
            logAndBroadcast("GATT \u8fde\u7eed\u5f02\u5e38\u7b26\u5408\u6062\u590d\u6761\u4ef6\uff0c\u81ea\u52a8\u6062\u590d="
                    + settings.isAutoRecoveryEnabled());
            if (settings.isAutoRecoveryEnabled()) {
                logAndBroadcast("GATT \u6062\u590d\u8bf7\u6c42\uff1a" + recovery.requestRecovery(true));
            } else {
                updateStatus("\u65cb\u94ae\u8fde\u7eed\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u70b9\u84dd\u7259\u6062\u590d");
            }
        }
    }

    /**
     * Always returns true, so the gesture is treated as consumed even when nothing runs.
     */
    private boolean handleDirectGesture(String address, SelectionSettings store, List<String> gestures, String gesture, int arg1, int arg2) {
        String carKey = CarModels.getCurrent().key;
        String groupId = SceneConfigCodec.buttonGroup(gesture);
        SceneConfigCodec.GestureScene scene = store.getDirectSetScene(carKey, groupId);
        String target = store.resolveTarget(gesture);
        String noSet = "";
        if (scene != null) {
            // A multi-set scene whose switch gesture is not among the known gestures is rejected
            // outright.
            if (scene.hasMultipleSets() && !gestures.contains(scene.switchGesture)) {
                logAndBroadcast("\u914d\u7f6e\u5957\u5207\u6362\u624b\u52bf\u4e0d\u518d\u53d7\u652f\u6301\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e");
                return true;
            }
            String activeSetId = settings.getActiveSetId(address, carKey, groupId, scene);
            // The switch gesture moves to the next action set instead of running an action
            if (scene.hasMultipleSets() && gesture.equals(scene.switchGesture)) {
                String pressKey = SceneConfigCodec.makeKey(address, carKey, groupId);
                // The debounce key is per address, car and button group, so rapid repeats of the
                // switch gesture advance the set only once.
                if (!switchDebouncer.tryAcquire(pressKey, SystemClock.uptimeMillis())) {
                    return true;
                }
                SceneConfigCodec.ActionSet nextSet = scene.nextSet(activeSetId);
                // If saving the new set fails, the previous set stays active and nothing is
                // cleared.
                if (!settings.selectSet(address, carKey, groupId, scene, nextSet.setId)) {
                    logAndBroadcast("\u5207\u6362\u4fdd\u5b58\u5931\u8d25\uff0c\u4ecd\u4f7f\u7528\u539f\u914d\u7f6e");
                    return true;
                }
                KnobEventListener listener = eventListener;
                if (listener != null) {
                    listener.clearStates(address);
                }
                // After a switch, listener states and vehicle operations pending under the old set
                // are cleared so they do not carry into the new set.
                switchDebouncer.put(pressKey, "");
                vehicleBridge.clearPending(pressKey);
                String message = SceneConfigCodec.label(groupId) + " \u00b7 \u5df2\u5207\u6362\u5230" + nextSet.name;
                logAndBroadcast(message);
                showHistoryHint(address, gesture, message);
                return true;
            }
            target = scene.findSet(activeSetId).getTarget(gesture);
            logAndBroadcast(SceneConfigCodec.label(groupId) + " \u00b7 " + scene.findSet(activeSetId).name + " \u00b7 " + SelectorSettings.gestureLabel(gesture));
        }
        KnobEventListener listener = eventListener;
        if (listener != null) {
            listener.onTrigger(address, gesture, false, scene != null ? settings.getActiveSetId(address, carKey, groupId, scene) : noSet);
        }
        ActionContext context = new ActionContext(address, gesture, true);
        // "@existing" runs the device's ordinary bindings. Only bindings marked announce and not
        // silent appear in the hint.
        if ("@existing".equals(target)) {
            List<SelectorSettings.BoundAction> bound = settings.findBindings(gesture, address);
            if (!bound.isEmpty()) {
                List<String> names = new ArrayList<>();
                for (SelectorSettings.BoundAction boundAction : bound) {
                    if (boundAction.announce && !boundAction.silent) {
                        names.add(boundAction.name);
                    }
                }
                if (!names.isEmpty()) {
                    showHint(address, gesture, TextUtils.join("\u3001", names), false);
                }
                runBindings(bound, 0, arg1, arg2, context);
            }
        } else if (!target.isEmpty()) {
            runTarget(target, arg1, arg2, false, 0, context);
            if (SelectorSettings.isDirectTarget(target) || ControlCatalog.isControlTarget(target)) {
                String description = describeTarget(target);
                if (!description.isEmpty()) {
                    showHint(address, gesture, description, false);
                }
            }
        }
        return true;
    }

    /**
     * The action runs later on the main looper, not on the calling thread.
     */
    private void postExecuteAction(ControlCatalog.Binding binding, ActionContext context, int delta, long startTime,
                                   String detail, boolean confirmed, String label) {
        KnobService service = this;
        mainHandler.post(() -> service.executeAction(context, startTime, delta, confirmed, binding, label, detail));
    }

    /**
     * A null store always counts as not current.
     */
    static boolean isDeviceCurrent(SelectorSettings store, String address, long revision, long generation) {
        return store != null && store.isEnabled() && store.getGeneration() == generation && store.isRevisionCurrent(address, revision);
    }

    final void showSceneResult(UserScenes.Scene scene, String text) {
        if (scene != null && !destroyed && scene.carKey.equals(CarModels.getCurrent().key)) {
            publishResult("app", "", text, resolveResultText(scene, text), false, false);
        }
    }

    /**
     * The cache accepts a frame only before cacheExpiresAt and only when serial, address and
     * sequence all match. Otherwise the pairing session decides.
     */
    private boolean isFrameVerified(KnobPacket.Frame frame, String address) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // A recently verified frame from the same device is accepted without asking again
        if (elapsedRealtime < cacheExpiresAt && cacheSerial == frame.serial && frame.matches(address, cachedAddress) && frame.sequence() == cachedSequence) {
            return true;
        }
        MijiaPairing.PairingSession session = pairingSession;
        if (session == null) {
            return false;
        }
        if (!destroyed && settings.isEnabled()) {
            BooleanSupplier supplier = pairingCheck;
            if (supplier != null && BoolUtils.evaluate(supplier)) {
                return session.verify(frame, address, elapsedRealtime);
            }
        }
        // The session is released when the service is destroyed or disabled, or when the pairing
        // check is missing or false, so later frames fail until a new session exists.
        releasePairing(session);
        return false;
    }

    /**
     * With no binding, text is cleared unless keepEmpty is set. Silent controls never show their
     * value, even when withValue is true.
     */
    final String formatResult(ControlCatalog.Binding binding, String text, boolean withValue, boolean keepEmpty) {
        if (binding == null) {
            if (!keepEmpty) {
                text = "";
            }
        } else {
            text = ResultDisplay.forKey(settings, ResultDisplay.keyFor(binding), binding.id)
                    .format(text, withValue && !SilentControls.contains(binding.key), keepEmpty);
        }
        return text;
    }

    private void runCommandNow(String command) {
        runCommand(command, true);
    }

    private static void stopOnSessionEnd(ActionRunner.Run run) {
        run.stop("\u5df2\u505c\u6b62\uff1aEVA \u4f1a\u8bdd\u7ed3\u675f");
    }

    /**
     * The panel is hidden and unlocked before the function list is repopulated, so rotation
     * selects a function again.
     */
    private void unlockAdjust() {
        hideAdjustPanel();
        setAdjustLocked(false);
        adjustPanel.unlock();
        adjustPanel.setFunctions(settings.getPanelFunctions());
        adjustPanel.showMessage("\u5df2\u89e3\u9501\uff0c\u53ef\u65cb\u8f6c\u9009\u62e9\u529f\u80fd", true);
        logAndBroadcast("\u5df2\u89e3\u9501\uff0c\u65cb\u8f6c\u9009\u62e9\u5176\u4ed6\u529f\u80fd");
    }

    /**
     * Every other key code is mapped through the settings' gesture table.
     */
    private boolean handleTemplateKey(String address, int keyCode) {
        // Key code 51 is handled as the long-press gesture
        return applyLinkedTemplate(address, keyCode, keyCode == 51 ? "long" : settings.gestureForKey(keyCode, false));
    }

    private void reportError(ActionContext context, String message) {
        publishError(context == null ? "app" : context.address, context == null ? "" : context.gesture, message, true, context != null);
    }

    private void showSceneResultIfEnabled(UserScenes.Scene scene, String text) {
        if ("result".equals(ResultDisplay.modeFor(settings, scene.carKey, scene.id))) {
            showSceneResult(scene, text);
        }
    }

    /**
     * Results are tied to the generation in force when the callback was created. A settings
     * change, or replacing this.scanCallback, turns the old callback into a no-op.
     */
    private ScanCallback createScanCallback(long generation) {
        return new ScanCallback() {
            // Only the active callback of the current settings generation may deliver results
            private boolean isCurrent() {
                // In relay mode, direct scan results are ignored while the relay receiver is
                // connected.
                return KnobService.this.scanCallback == this
                        && (!KnobService.this.isRelayMode() || KnobService.this.relayReceiver == null || !KnobService.this.relayReceiver.isConnected())
                        && KnobService.this.settings != null && KnobService.this.settings.isEnabled() && KnobService.this.settings.getGeneration() == generation
                        && !KnobService.this.destroyed;
            }

            @Override
            public void onBatchScanResults(List<ScanResult> list) {
                if (isCurrent() && list != null) {
                    if (!list.isEmpty()) {
                        KnobService.this.recovery.onScanActivity();
                    }
                    for (ScanResult result : list) {
                        KnobService.this.handleScanResult(result);
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                ScanCallback callback = this;
                // The failure is handled on the main thread and checked again there, because the
                // callback may have been replaced after it was posted.
                KnobService.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (KnobService.this.scanCallback == callback && isCurrent()) {
                            KnobService.this.logAndBroadcast("\u626b\u63cf\u5931\u8d25 code=" + errorCode);
                            KnobService.this.stopScanning();
                            long retryDelay = KnobService.this.recovery.onScanFailed(errorCode);
                            KnobService service;
                            String status;
                            // A negative delay from recovery means no automatic retry. The task is
                            // removed before it is posted so that only one retry is ever queued.
                            if (retryDelay >= 0L && !KnobService.this.paused && KnobService.this.isScreenOn()) {
                                KnobService.this.mainHandler.removeCallbacks(KnobService.this.scanRetryTask);
                                KnobService.this.mainHandler.postDelayed(KnobService.this.scanRetryTask, retryDelay);
                                service = KnobService.this;
                                status = "\u626b\u63cf\u5f02\u5e38\uff0c\u7a0d\u540e\u91cd\u8bd5";
                            } else {
                                // While a recovery is running, the current status is left as it
                                // is.
                                if (KnobService.this.recovery.isInProgress()) {
                                    return;
                                }
                                service = KnobService.this;
                                status = "\u626b\u63cf\u5f02\u5e38\uff0c\u8bf7\u70b9\u84dd\u7259\u6062\u590d";
                            }
                            service.updateStatus(status);
                        }
                    }
                });
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (!isCurrent()) {
                    return;
                }
                KnobService.this.recovery.onScanActivity();
                KnobService.this.handleScanResult(result);
            }
        };
    }

    private void clearAdjustingAddress() {
        adjustingAddress = "";
    }

    /**
     * Only a list of exactly one record yields a record; an empty or longer list delivers null
     * along with the error.
     */
    private static void deliverEvccRecord(EvccClient.PropertyCallback callback, List list, String error) {
        callback.onResult(list != null && list.size() == 1 ? (EvccPropertyRecord) list.get(0) : null, error);
    }

    private void applyTemplateRuleDirect(String address, TemplateLink.Rule rule) {
        applyTemplateRule(address, rule, "", 0L);
    }

    /**
     * Returns false when this device is not template-linked or when no other device's active rule
     * targets this address and gesture. Once a rule matches, it returns true even if the rule is
     * then skipped, so the key is consumed.
     */
    private boolean applyLinkedTemplate(String address, int keyCode, String gesture) {
        if (!settings.isTemplateLinked(address)) {
            return false;
        }
        for (SelectorSettings.DeviceProfile profile : settings.getDevices()) {
            if (!profile.address.equals(address) && settings.isTemplateLinked(profile.address)) {
                TemplateLink.Rule rule = settings.getTemplateLink(profile.address).rule();
                if (rule != null && rule.isActive() && address.equals(rule.targetAddress) && gesture.equals(rule.gesture)) {
                    SelectorSettings current = settings;
                    if (!TemplateGestures.supported(current, address, current.templateOf(address)).contains(gesture)) {
                        return true;
                    }
                    // The long-press key needs template-switch support and the feature flag, which
                    // defaults to enabled when it is unset.
                    if (keyCode == 51 && (!settings.supportsTemplateSwitch(address) || !featureFlags.isEnabled(address, "template-switch", true))) {
                        return true;
                    }
                    applyTemplateRule(profile.address, rule, address, settings.getRevision(address));
                    return true;
                }
            }
        }
        return false;
    }

    private void showHistoryHint(String address, String gesture, String text) {
        showHint(address, gesture, text, true);
    }

    /**
     * A new binding is built on each call.
     */
    private ControlCatalog.Binding mediaVolumeBinding() {
        return new ControlCatalog.Binding("@cycle-media-volume", "\u5a92\u4f53\u97f3\u91cf", "VOLUME", 0, 0, "MEDIA");
    }
}
