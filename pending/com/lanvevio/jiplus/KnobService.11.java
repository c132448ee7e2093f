package com.lanvevio.jiplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class KnobService extends Service {

    public static final String ACTION_GATT_STATE = "com.lanvevio.jiplus.GATT_STATE";
    public static final String ACTION_UPDATE = "com.lanvevio.jiplus.UPDATE";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";
    public static final String ACTION_EVCC_EVENT = "com.lanvevio.jiplus.EVCC_EVENT";
    public static final String ACTION_VEHICLE_PROFILES = "com.lanvevio.jiplus.VEHICLE_PROFILES";

    private static final int MAX_RETRY_COUNT = 200;

    private boolean autoLock;

    Toast toast;

    private FloatingSelector activeController;

    private long actionSequence;

    private PendingAction flowController;

    String lastFeatureKey;

    private boolean autoRunEnabled;

    private long lastPollTime;

    private SelectorSettings settings;
    ControlBindingStore functionCatalog;
    CarFeatureController carFeatureController;

    private boolean menuOpen;

    private FloatingSelector session;

    private PlaybackRelay scanner;
    private RelayStore bondCache;

    private boolean started;

    private BleGattManager gattClient;
    private LogUploader bleCallbacks;
    private BleScanner statusTracker;

    private boolean paused;
    private boolean destroyed;

    RuleEngine carBridge;

    long sessionId;

    private KnobIdentity.PairingRecord connectCallback;

    private final Map<String, ActionState> actionStates = new HashMap<>();

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final RelayTracker relayTracker = new RelayTracker();

    private final Map<ButtonKey, String> buttonLabels;

    private final TraceSession controlQueue;

    private String lastEvccError;

    final Runnable clearMessageTask;

    private final Map<String, ActionState> activeStates;

    private String currentMenuKey;
    private String pendingDetail;
    private String lastDeviceId;

    /**
     * With requireRunningEntry false, this only needs the service to be live, the screen on, the
     * settings enabled, fine location and a licence. With true, it also needs background location,
     * Bluetooth auto recovery switched on, no ready GATT client, autoLock off, and at least one
     * enabled profile that passes the address checks below.
     */
    private boolean canAutoRelay(boolean requireRunningEntry) {
        if (destroyed || paused || !isScreenOn() || settings == null || !settings.isEnabled()) {
            return false;
        }
        if (requireRunningEntry ? !LocationPermissions.hasBackgroundLocation(this)
                : !LocationPermissions.hasFineLocation(this)) {
            return false;
        }
        if (!LicenseManager.isLicensed(this)) {
            return false;
        }
        if (!requireRunningEntry) {
            return true;
        }
        if (!settings.isBluetoothAutoRecovery()
                || (gattClient != null && gattClient.isReady()) || autoLock) {
            return false;
        }
        for (SelectorSettings.DeviceInfo device : settings.loadProfiles()) {
            // A profile whose address is this fixed value, or one DeviceAddresses excludes, never
            // counts toward auto relay.
            if (settings.isDeviceEnabled(device.mac) && !"02:45:56:43:43:01".equals(device.mac)
                    && !DeviceAddresses.isExcluded(device.mac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every tag is logged and broadcast, including null. The tag is kept as lastEvccError only
     * when it mentions evcc (case-insensitive, matched with Locale.US) and contains one of the
     * three failure keywords.
     */
    final void logAndBroadcast(String tag) {
        Log.i("JiPlus", tag);
        if (tag != null && tag.toLowerCase(Locale.US).contains("evcc")
                && (tag.contains("失败") || tag.contains("异常") || tag.contains("拒绝"))) {
            lastEvccError = tag;
        }
        LogUploader callback = bleCallbacks;
        if (callback != null) callback.log(tag);
        Intent log = new Intent("com.lanvevio.jiplus.LOG");
        // Setting the package keeps this log broadcast inside the app.
        log.setPackage(getPackageName());
        log.putExtra("msg", tag);
        sendBroadcast(log);
    }

    private void dispatchMappedActions(List<SelectorSettings.ActionDelay> actions, int keyCode, int durationMs) {
        dispatchActions(actions, keyCode, durationMs, false);
    }

    private boolean isFilterRejected(AutomationStore.PropertyRef filter) {
        return carBridge.isPropertyReadable(filter) ? false : true;
    }

    private void postApplyResult(ActionContext session, long generation, FloatingSelector ui) {
        mainHandler.post(() -> finishSelectorIfCurrent(session, generation, ui));
    }

    private void postThemeExpiryNotice(String triggerTag) {
        mainHandler.post(() -> {
            showThemeExpiry(triggerTag);
        });
    }

    private void dispatchActions(List<SelectorSettings.ActionDelay> actions, int keyCode, int durationMs, boolean immediate) {
        if (actions == null || actions.isEmpty()) {
            logAndBroadcast("映射 " + ModelCodeChecker.keyName(keyCode) + " → 无动作");
            return;
        }
        sendActions(actions, keyCode, durationMs, immediate, null);
    }

    /**
     * The single-element array is the completion flag shared with finishReadWithState. Whichever
     * runs first sets it, so the callback fires exactly once.
     */
    private static void failOnceOnTimeout(boolean[] done, ResultCallback callback) {
        if (!done[0]) {
            done[0] = true;
            callback.onMessage(null, "条件读取超时，请检查网络和状态来源后重试");
        }
    }

    /**
     * In "control" display mode, a press whose token is no longer actionSequence has been
     * superseded by a newer press and is dropped. The floating bar is only tried for non-rotation
     * keys on auto-relay devices, before release, with a usable binding selected for this car and
     * the screen on.
     */
    private void applyButtonPress(ActionContext controller, long actionToken,
                                  int keyCode, boolean afterRelease,
                                  ControlBindingStore.Binding mapping, String retryKey,
                                  String featureKey) {
        if (!controller.isValid()) return;
        if ("control".equals(settings.getOperationDisplayMode())
                && actionToken != actionSequence) return;

        boolean shown = false;
        boolean rotation = ModelCodeChecker.isRotationKey(keyCode);
        boolean requestedBarUi = !rotation
                && controller.autoRelay && !afterRelease
                && settings.isOperationToastEnabled()
                && "control".equals(settings.getOperationDisplayMode())
                && ControlBindingStore.isUsable(mapping) && FunctionFilter.isSelectedForCar(mapping)
                && isScreenOn();
        if (requestedBarUi) {
            if (activeController == null) {
                activeController = new FloatingSelector(this, functionCatalog, null, true);
                activeController.attachController(carFeatureController);
                FloatingSelector createdUi = activeController;
                // The dismiss callback captures this instance, so it still refers to it if
                // activeController is replaced later.
                activeController.setOnDismiss(() -> postFeatureClosed(createdUi));
            }
            try {
                activeController.showFunction(mapping, controller.mac, 0);
                // The bar counts as shown only if it is showing this exact binding object
                // (reference equality) for this device's address.
                shown = activeController.isShowing()
                        && activeController.getCurrentBinding() == mapping
                        && controller.mac.equals(activeController.getCurrentKey());
            } catch (RuntimeException error) {
                logAndBroadcast("按键调节条未显示："
                        + error.getClass().getSimpleName());
            }
            if (shown) {
                // Pending messages, the toast and feedback overlays are cleared so they don't
                // stack on top of the bar.
                mainHandler.removeCallbacks(clearMessageTask);
                lastFeatureKey = null;
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                ReminderOverlay.dismissFeedback();
                FloatingSelector activeUi = activeController;
                // A retry key hands the press to startPending and returns, so dispatchFunction
                // below is skipped for this press.
                if (retryKey != null) {
                    startPending(mapping, controller, actionToken, activeUi, retryKey);
                    return;
                }
                carFeatureController.runOnEvcc(() ->
                        postApplyResult(controller, actionToken, activeUi));
            } else {
                endActiveSession();
            }
        } else if (activeController != null && actionToken == actionSequence) {
            endActiveSession();
        }
        // The last argument is true only when the bar was not shown.
        dispatchFunction(mapping, controller.mac,
                controller.deviceName, featureKey, false, true, true, !shown);
    }

    /**
     * stateName joins the key, current car session key, rule set id, template and listcode. Each
     * combination keeps its own ActionState across calls. Full menu takes every available binding.
     * Image menu takes only known FunctionCenter actions or LINGSHI_MARK, then adds extra items
     * for installed helper apps.
     */
    private void buildMenuState(String key, KnobPlanRegistry.PlanSetConfig ruleSet, KnobPlanRegistry.Plan template, String listcode, boolean open) {
        String stateName = key + "|" + CarSession.getCurrent().key + "|" + ruleSet.id + "|" + template.template + "|" + listcode;
        List<ControlBindingStore.Binding> actions = new ArrayList<>();
        if ("@knob-template:full-menu".equals(listcode) || "@knob-template:image-menu".equals(listcode)) {
            for (ControlBindingStore.Binding row : functionCatalog.allBindings()) {
                if (!ButtonActionCatalog.isAvailable(row)) continue;
                if (!"@knob-template:full-menu".equals(listcode)
                        && !FunctionCenter.isKnownAction(row.action)
                        && !"LINGSHI_MARK".equals(row.action)) continue;
                actions.add(row);
            }
            if ("@knob-template:image-menu".equals(listcode)) {
                Set<String> present = new HashSet<>();
                for (ControlBindingStore.Binding item : actions) present.add(item.action);
                boolean surEnabled = false;
                try {
                    // getApplicationInfo throws when the package is absent; that case is treated
                    // as not enabled.
                    surEnabled = getPackageManager().getApplicationInfo("com.sunslin.surcamx", 0).enabled;
                } catch (Exception ignored) {
                }
                boolean evcamEnabled = false;
                try {
                    evcamEnabled = getPackageManager().getApplicationInfo("com.yuan.evcam", 0).enabled;
                } catch (Exception ignored) {
                }
                if (surEnabled) {
                    for (FunctionCenter.Command command : FunctionCenter.Command.values()) {
                        // START and STOP are never added, and an action already present is not
                        // added twice.
                        if (command == FunctionCenter.Command.START
                                || command == FunctionCenter.Command.STOP
                                || present.contains(command.actionName)) continue;
                        actions.add(FunctionCenter.createControlItem(
                                "@template-image:" + command.actionName, command));
                    }
                }
                if (evcamEnabled && !present.contains("LINGSHI_MARK")) {
                    actions.add(EvcamMarker.buildMarkRule("@template-image:mark"));
                }
            }
        } else {
            // Other templates follow template.order; slots whose binding is unavailable are
            // skipped, not left as gaps.
            for (String slot : template.order) {
                ControlBindingStore.Binding row = functionCatalog.findByKey(template.slotAction(slot));
                if (ButtonActionCatalog.isAvailable(row)) actions.add(row);
            }
        }
        // One group named after the template. LinkedHashMap keeps insertion order for the menu.
        LinkedHashMap<String, List<ControlBindingStore.Binding>> grouped = new LinkedHashMap<>();
        grouped.put(template.templateOf().name, actions);
        ActionState state = activeStates.get(stateName);
        if (state == null) {
            state = new ActionState();
            activeStates.put(stateName, state);
        }
        state.wrapAround = settings.isOverlayListWrap(key);
        state.applyMenuData(grouped,
                settings.getCombinedRevision(key), CarSession.getCurrent().key, false);

        currentMenuKey = key;
        pendingDetail = stateName;
        lastDeviceId = ruleSet.id + "/" + ruleSet.selected;
        menuOpen = open;

    }

    private Notification buildNotification(String text) {


        // Channels exist only on API 26+. Creating the same channel id again does not replace an
        // existing one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel =
                    new NotificationChannel("startx", "吉+", NotificationManager.IMPORTANCE_LOW);

            NotificationManager mgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (mgr != null) {
                mgr.createNotificationChannel(channel);
            }
        }

        PendingIntent pi = PendingIntent.getActivity(
                this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Request code 2026 keeps this service PendingIntent distinct from the content intent
        // using request code 0.
        Intent panicIntent = new Intent(this, KnobService.class)
                .setAction("com.lanvevio.jiplus.STOP_AUDIO");

        PendingIntent panicPi = PendingIntent.getService(
                this, 2026, panicIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, "startx");

        } else {
            builder = new Notification.Builder(this);
        }

        builder.addAction(
                android.R.drawable.ic_media_pause,
                "立即停止所有音频",
                panicPi);

        return builder
                .setContentTitle("吉+")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    /**
     * Returns early without deleting while bleCallbacks is null, so the crash file survives until
     * it can be logged. The length check runs before each append, so the text can go past 4500 by
     * one line. The file is deleted only after a successful log.
     */
    private void showLastCrashLog() {
        File old = new File(getFilesDir(), "last_crash.txt");
        if (!old.exists() || bleCallbacks == null) return;
        StringBuilder sb = new StringBuilder("上次吉+ 崩溃：\n");
        try {
            BufferedReader r = new BufferedReader(new FileReader(old));
            String ln;
            // stops once roughly 4500 characters have been collected
            while ((ln = r.readLine()) != null && sb.length() < 4500) {
                sb.append(ln).append('\n');
            }
            r.close();
            bleCallbacks.log(sb.toString());
            old.delete();
        } catch (Throwable ignored) {
        }
    }

    private void sendActions(List<SelectorSettings.ActionDelay> actions, int keyCode, int durationMs, boolean immediate, ActionContext callback) {
        if (actions == null) return;
        createSession(keyCode, durationMs, immediate, callback).runSequence(actions);
    }

    private boolean isFilterIgnored(AutomationStore.PropertyRef filter) {
        return carBridge.isPropertyReadable(filter)
                ? false : true;
    }

    /**
     * The label is dropped if the service is destroyed, a newer poll has started, the session
     * generation changed or the car session key changed since the task was queued.
     */
    private void updateIfSessionMatches(long taskSequence, long expectedGeneration,
                                        String triggerTag, String label) {
        if (destroyed || taskSequence != lastPollTime
                || expectedGeneration != sessionId
                || !triggerTag.equals(CarSession.getCurrent().key)) return;
        if (!settings.isVoiceAnnounce() || session == null) return;
        session.updateLabel(label);
    }

    /**
     * Keyed by the normalized address, so differently formatted addresses share one state. Wrap
     * and contents are refreshed on every call, not only on creation.
     */
    private ActionState getOrCreateRelayState(String mac, ActionConfig button) {
        String key = SelectorSettings.normalizeKey(mac);
        ActionState state = actionStates.get(key);
        if (state == null) {
            state = new ActionState();
            actionStates.put(key, state);
        }
        state.wrapAround = settings.isOverlayListWrap(key);
        state.refreshFor(settings, functionCatalog, key,
                button.isMenuCategorized());
        return state;
    }

    private void logSnapshot() {
        // When no runtime info is available, bonded cache info is reported instead and cached=true
        // marks that.
        BoardVersion current = getRuntimeInfo();
        BoardVersion cached = current;
        boolean cachedOnly = false;
        if (cached == null && bondCache != null) {
            cached = bondCache.getDeviceInfo();
            cachedOnly = cached != null;
        }
        controlQueue.record("snapshot state=" + getVehicleStatusText()
                + " connected=" + isRuntimeRunning()
                + " relayEnabled=" + isKeepAliveActive()
                + " listening=" + settings.isEnabled()
                + " screenOn=" + isScreenOn()
                + " bound=" + (bondCache != null
                && !bondCache.getBoard().isEmpty())
                + " board=" + (cached == null
                ? "unknown" : cached.getBoardName())
                + " firmware=" + (cached == null
                ? "unknown" : cached.getVersion())
                + " cached=" + cachedOnly);
        try {
            BluetoothManager manager = (BluetoothManager)
                    getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null
                    ? null : manager.getAdapter();
            controlQueue.record("capability adapter=" + (adapter != null)
                    + " enabled=" + (adapter != null && adapter.isEnabled())
                    + " advertiser=" + (adapter != null
                    && adapter.getBluetoothLeAdvertiser() != null)
                    + " multipleAdvertisement=" + (adapter != null
                    && adapter.isMultipleAdvertisementSupported()));
        } catch (Exception error) {
            controlQueue.record("capability error="
                    + error.getClass().getSimpleName());
        }
        // API 31+ checks the three Bluetooth runtime permissions; older versions only need fine
        // location for BLE.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[]{
                "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN"}
                : new String[]{
                "android.permission.ACCESS_FINE_LOCATION"};
        for (String permission : permissions) {
            controlQueue.record("permission=" + permission + " granted="
                    + (checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED));
        }
    }

    /**
     * True only when the service is licensed and EVCC is ready, cruise restore rules exist and at
     * least one bound device is connected.
     */
    private boolean hasPendingRelayItems() {
        if (destroyed || carFeatureController == null || carBridge == null
                || !LicenseManager.isLicensed(this) || !isEvccReady()
                || gameSession.isActive()) {
            return false;
        }
        SidandeLightManager network = carFeatureController
                .getNetworkService();
        if (network.getCruiseRestoreRules().isEmpty()) return false;
        for (String mac : network.getBoundDevices()) {
            if (network.isConnected(mac)) return true;
        }
        return false;
    }

    /**
     * Android ORs scan filters. Each one is built in its own try, so one rejected entry doesn't
     * drop the rest.
     */
    private List<ScanFilter> buildScanFilters() {
        List<ScanFilter> f = new ArrayList<>();

        String[] extraNames = new String[]{
                "ZEEKR_knob", "ZEEKknob", "LYNK_knob", "LYNKknob", "LKbutton",
                "ZEEKbutton", "ZEEKR_button"
                , "Mi Button", "xiaomi.remote.o635yz", "lumi.remote.mcn001",
                "giot.remote.v58kwm", "090615.remote.btsw1", "de1.remote.wjwx8"
        };
        for (int i = 0; i < extraNames.length; i++) {
            try {
                f.add(new ScanFilter.Builder().setDeviceName(extraNames[i]).build());
            } catch (Throwable ignored) {
            }
        }

        try {
            // An empty data array matches any advertisement carrying service data for this UUID.
            f.add(new ScanFilter.Builder()
                    .setServiceData(
                            ParcelUuid.fromString("0000fe95-0000-1000-8000-00805f9b34fb"),
                            new byte[]{})
                    .build());
        } catch (Throwable ignored) {
        }

        if (connectCallback != null) addScanFilter(f, connectCallback.mac);
        if (settings != null) {
            addScanFilter(f, settings.getCurrentMac());
            try {
                List<SelectorSettings.DeviceInfo> devices = settings.loadProfiles();
                if (devices != null) {
                    for (int i = 0; i < devices.size(); i++) {
                        SelectorSettings.DeviceInfo device = devices.get(i);
                        if (device != null) addScanFilter(f, device.mac);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // An empty filter list would let the scan report every device, so one name filter is
        // always kept.
        if (f.isEmpty()) {
            try {
                f.add(new ScanFilter.Builder().setDeviceName("ZEEKR_knob").build());
            } catch (Throwable ignored) {
            }
        }
        return f;
    }

    /**
     * When not in direct mode, or the service is disabled or destroyed, results go on only while
     * controlQueue is active. Non-direct results are forwarded as relay packets instead of handled
     * directly.
     */
    private void onScanResult2(ScanResult result) {
        boolean directMode = BlePacketUtil.nand(isKeepAliveActive(), scanner != null && scanner.isActive());
        if (!directMode
                || settings == null || !settings.isEnabled() || destroyed) {
            if (!controlQueue.isActive()) return;
        }
        if (result == null || result.getDevice() == null) return;
        BluetoothDevice d = result.getDevice();
        // A null address becomes "" and addresses are upper-cased for comparison.
        String mac = d.getAddress() == null ? "" : d.getAddress().toUpperCase();
        String name = result.getScanRecord() != null
                ? result.getScanRecord().getDeviceName() : null;
        // The advertised name is preferred; the device's cached name is only a fallback.
        if (name == null) name = d.getName();
        byte[] record = result.getScanRecord() == null
                ? null : result.getScanRecord().getBytes();
        if (!directMode) {
            sendStickerPacket("direct", mac, name, record, result.getRssi(), null,
                    "relay_transport_active");
            return;
        }
        dispatchDirect(mac, name, record, result.getRssi(), d);
    }

    /**
     * Runs at most once, sharing done[0] with the timeout, and cancels the pending timeout.
     * Generation, car, licence and filter readability are checked again because any can change
     * while values are read. A value count that differs from the snapshot means no action runs.
     * The time is passed as HH:mm, e.g. "07:05".
     */
    private void finishReadWithState(boolean[] done, Runnable timeoutTask,
                                     long taskSequence, AutomationStore.Rule rule,
                                     List<AutomationStore.PropertyRef> ruleSnapshot, ResultCallback callback,
                                     List values, String error) {
        if (done[0]) return;
        done[0] = true;
        mainHandler.removeCallbacks(timeoutTask);
        if (destroyed || carBridge == null
                || taskSequence != carBridge.getTriggerGeneration()
                || !rule.vehicle.equals(CarSession.getCurrent().key)
                || !LicenseManager.isLicensed(this)
                || ruleSnapshot.stream().anyMatch(this::isFilterIgnored)) {
            callback.onMessage(null,
                    "连接、车型或配置已改变，请重新检查");
            return;
        }
        if (error != null || values == null || values.size() != ruleSnapshot.size()) {
            callback.onMessage(null,
                    "未读到完整条件状态，请重试；本次未执行任何动作");
            return;
        }
        callback.onMessage(ConditionRun.evaluateWithValues(rule,
                new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date()),
                values, carBridge::evaluateTrigger), "");
    }

    private void scheduleMessage(String mac, boolean auxiliary, String text,
                                 boolean successTone) {
        // Messages for a device that is not the current session are ignored.
        if (destroyed || !mac.equals(
                CarSession.getCurrent().key)) return;
        mainHandler.removeCallbacks(clearMessageTask);
        // Auxiliary text is held in lastFeatureKey and handled by clearMessageTask after 450 ms.
        // Each new message cancels the one still pending.
        if (auxiliary) {
            lastFeatureKey = text;
            autoRunEnabled = successTone;
            mainHandler.postDelayed(clearMessageTask, 450);
        } else {
            lastFeatureKey = null;
            showToast(text, successTone);
        }
    }

    /**
     * A pending action stays current only while it is still the flow controller, its session is
     * valid, no newer press started, and the same bar still shows the same binding.
     */
    private boolean isPendingCurrent(PendingAction pending) {
        return !destroyed && flowController == pending
                && pending.session.isValid()
                && pending.startedAt == actionSequence
                && activeController == pending.controller
                && pending.controller.isShowing()
                && pending.controller.getCurrentBinding() == pending.button;
    }

    private void refreshRelay(boolean last) {
        runScanCycle(last, false);
    }

    private String formatLongKey(String button) {
        // "long" is appended after the generated key, so long-press keys differ from the plain
        // key.
        return SceneConfigCodec.makeKey(button, CarSession.getCurrent().key,
                SceneConfigCodec.buttonGroup("long")) + "long";
    }

    private void showLockedMessage(String mac) {
        showToast("已锁定：" + mac, true);
    }

    /**
     * The vehicle theme stays empty unless the drive model overlay is on, and the card theme stays
     * empty unless 3D cards are on. A configured product id overrides both derived ids. Runtime
     * errors are logged, not thrown.
     */
    private void showThemeExpiry(String publishedVersion) {
        if (destroyed) return;
        try {
            EntitlementManager install = EntitlementManager.getInstance(this);
            String card = settings.getOverlayThemeProduct(publishedVersion);
            String vehicle = !settings.isOverlayDriveModel(publishedVersion) ? ""
                    : card.isEmpty() ? EntitlementManager.themeIdForCar(
                    settings.getDriveModelSkin(publishedVersion)) : card;
            if (!settings.getOverlayCards3d(publishedVersion)) {
                card = "";
            } else if (card.isEmpty()) {
                card = EntitlementManager.themeIdForCard(
                        settings.getDriveSkin(publishedVersion));
            }
            String message = install.buildExpiryNotice(vehicle, card);
            if (message.isEmpty()) return;
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            logAndBroadcast("主题试用到期提示：" + message);
        } catch (RuntimeException error) {
            logAndBroadcast("主题到期提示暂未显示："
                    + error.getClass().getSimpleName());
        }
    }

    private String resolveButtonLabel(String mac, int keyCode, int gestureKind) {
        // Key code 51 is labelled the same as 52.
        int code = keyCode == 51 ? 52 : keyCode;
        if (gestureKind > 0) return BleSwitchCodec.eventName(gestureKind, code);
        List<String> configured = ButtonActions.resolveActions(settings, mac,
                settings.resolveBrand(mac));
        // When "sticker" is the only configured action, only code 49 gets a label; all others get
        // "".
        if (configured.size() == 1 && configured.contains("sticker")) {
            return code == 49 ? "sticker" : "";
        }
        String label = settings.getKeyGesture(code, false);
        return label != null ? label : "";
    }

    interface ResultCallback {
        void onMessage(ConditionRun value, String error);
    }

    /**
     * Holder for one retried press; isPendingCurrent checks it against the live service state
     * before it is used.
     */
    private static final class PendingAction {
        ControlBindingStore.Binding button;
        ActionContext session;
        FloatingSelector controller;
        long startedAt;
        String retryKey;
        Runnable onSuccess;
        Runnable cancelTask;
        String detail = "";
        String label = "";
    }
}
