package com.lanvevio.jiplus;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class KnobService extends Service {

    private static final long DEBOUNCE_MS = 700L;
    private static volatile KnobService instance;
    public static final String ACTION_BATTERY          = "com.lanvevio.jiplus.BATTERY";
    public static final String ACTION_LOG_UPLOAD       = "com.lanvevio.jiplus.LOG_UPLOAD";
    public static final String ACTION_EVCC_DIRECTORY   = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_DUMP        = "com.lanvevio.jiplus.EVCC_DUMP";
    public static final String ACTION_EVCC_STATUS      = "com.lanvevio.jiplus.EVCC_STATUS";
    public static final String ACTION_EVCC_SOURCES     = "com.lanvevio.jiplus.EVCC_SOURCES";
    public static final String ACTION_EVCC_EVENT       = "com.lanvevio.jiplus.EVCC_EVENT";
    Toast toast;
    private int retryCount;
    private boolean holdCancelled;
    private Runnable holdCheckTask;
    String pendingHint;
    private boolean hintScheduled;
    private DeviceRepository settings;
    FunctionCatalog catalog;
    private MenuController menuController;
    CommandExecutor commandExecutor;
    private boolean menuOpen;
    private SelectorSession session;
    private KeepAliveClient scanner;
    private boolean started;
    private boolean running;
    private GattClient gattClient;
    private StatusNotifier notifier;
    private BluetoothLeScanner leScanner;
    private boolean paused;
    private boolean scanActive;
    private boolean destroyed;
    RuleEngine carBridge;
    private long lastAckTime;
    private long pairingDeadline;
    PlaybackBridge playback;
    private long lastProfileSwitchAt;
    private long lastScreenOffAt;
    private BrandCache brandCache;
    private boolean scanPending;
    private ScanCallback scanCallback;
    private final Map<String, ActionState> pendingStates = new HashMap<>();
    private final EventLog eventLog = new EventLog();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long[] deviceIds = new long[0];
    private final Map<String, String> deviceLabels = new LinkedHashMap<>();
    private final Map<String, QuietHoldMonitor> quietHoldMonitors;
    private final Set<String> quietHoldMacs;
    private final Map<ListenerKey, String> listenerLabels;
    private final Set<String> handledKeys;
    private final Runnable clearMessageTask;
    private final Runnable diagnosticsTask;
    private long lastIdleMillis;
    private final BroadcastReceiver receiver;
    private String delayedMac;
    private final HoldTimer holdTimer;
    private final Map<String, String> outsideTalkKeys;
    private final Dispatcher dataWriter;
    final Runnable hintTask;
    private final Map<String, ActionState> activeStates;
    private String currentMenuKey;
    private String pendingDetail;
    private Runnable delayedTask;

    public static final class DeviceInfo {
        public boolean paired;
        public String manufacturer;
        public String model;
        public String firmware;
        public int rssi;
        public long firstSeenAt;
        public long lastSeenAt;
        public BluetoothDevice device;
        public String name = "";
        public String address = "";
        public String serial = "";
        /**
         * battery starts at -1 and connectionState at -2 until assigned. The string fields start
         * empty, not null.
         */
        public int battery = -1;
        public String source = "";
        public int connectionState = -2;
    }

    public class LocalBinder extends Binder {
        KnobService getService() {
            return KnobService.this;
        }
    }

    public interface MessageCallback {
        void onMessage(String message);
    }

    static final class PendingRequest {
        Runnable timeoutTask;
        Runnable completionTask;
        boolean cancelled;
        String status = "";
        final FunctionCatalog.FunctionEntry action;
        final String mac;
        final String actionId;
        final long timestamp;
        String detail;

        PendingRequest(FunctionCatalog.FunctionEntry action, String mac, String key, long timestamp, String detail) {
            this.action = action;
            this.mac = mac;
            this.actionId = key;
            this.timestamp = timestamp;
            // A null detail is stored as an empty string.
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * Returns true when the long press is consumed as an outside-talk hold. It only does so over a
     * ready GATT link to this same knob while EVCC is ready.
     */
    private boolean handleOutsideTalkHold(String mac, String source) {
        if (!isEvccReady()) {
            return false;
        }
        if ("gatt".equals(source)) {
            GattClient gattClient = this.gattClient;
            if (gattClient != null && gattClient.isReady() && mac.equals(this.gattClient.getAddress()) && settings.isKnobBound(mac)) {
                // 已被其他设备的 direct 长按绑定到本按键时不处理
                for (DeviceRepository.DeviceEntry device : settings.getDevices()) {
                    if (!settings.isDeviceEnabled(device.mac)) {
                        continue;
                    }
                    KeyConfig config = settings.getKeyConfig(device.mac);
                    if (config.enabled && "direct".equals(config.mode)) {
                        for (String actionKey : ButtonActions.listActions(settings, device.mac, config, CarSession.current().profileId)) {
                            ActionUtil.Binding binding = config.getBinding(CarSession.current().profileId, actionKey);
                            if (binding != null && mac.equals(binding.targetMac) && "long".equals(binding.pressType)) {
                                return false;
                            }
                        }
                    }
                }
                KeyConfig config = settings.getKeyConfig(mac);
                if (config.enabled && ("direct".equals(config.mode) || "menu".equals(config.mode))) {
                    ActionUtil.Binding binding = config.getBinding(CarSession.current().profileId, ActionUtil.keyFor("long"));
                    String functionKey = ActionKeyResolver.resolve(config, CarSession.current().profileId, settings.getTemporaryMenu(mac),
                            ButtonActions.resolveActions(settings, mac, brandCache.lookup(mac)), binding,
                            binding == null ? "" : settings.describeBinding(mac, CarSession.current().profileId, ActionUtil.keyFor("long"), binding));
                    FunctionCatalog.FunctionEntry entry = catalog.findByKey(functionKey);
                    if (entry != null && "outside_talk_hold".equals(entry.action)) {
                        // A hold already tracked for this mac is not started again. The press
                        // still counts as handled.
                        if (!outsideTalkKeys.containsKey(mac)) {
                            String label = formatLongKey(mac);
                            outsideTalkKeys.put(mac, label);
                            commandExecutor.startHold(entry, label);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Steps through scheme.plans by index. Once index passes the end, it falls back to the
     * ordinary long-press menu command.
     */
    private void applySchemeStep(TemplateStore.KnobTemplate scheme, String displayKey, String mac, String key, int index) {
        if (index >= scheme.plans.size()) {
            handleMenuCommand(displayKey, mac, 49, 0, "long");
            return;
        }
        TemplateStore.MenuItems item = scheme.plans.get(index);
        // Choosing the template that is already selected only restores the menu and saves nothing.
        if (item.template.equals(scheme.selected)) {
            restoreMenuSelection(displayKey);
            return;
        }
        boolean saved = settings.updateDeviceOperationKey(displayKey, key, scheme.id, item.template);
        // If the save fails, return before any state is cleared, so the old scheme keeps its rule
        // states and pending work.
        if (!saved) {
            logAndBroadcast("方案切换未保存，继续使用原方案");
            return;
        }
        // After a successful switch, old runtime state for this device is dropped in order: rule
        // states, stored values per button group, pending commands, then active action states.
        RuleEngine carBridge = this.carBridge;
        if (carBridge != null) carBridge.clearStatesFor(displayKey);
        for (String buttonGroup : ActionUtil.groupByButton(ButtonActions.resolveActions(settings, displayKey, settings.resolveBrand(displayKey))).keySet()) {
            dataWriter.write(ActionUtil.makeKey(displayKey, key, buttonGroup), "");
        }
        // The trailing "|" limits the match to keys of this device, not other keys that merely
        // begin with the same text.
        commandExecutor.clearPending(displayKey + "|");
        for (Map.Entry<String, ActionState> entry : activeStates.entrySet()) {
            if (entry.getKey().startsWith(displayKey + "|")) entry.getValue().cancel();
        }
        currentMenuKey = ""; pendingDetail = ""; menuOpen = false;
        recordMessage(displayKey, "long", "已切换到：" + item.templateOf().name);
    }

    /**
     * True for the changed_within operator or for any positive holdMs.
     */
    private static boolean isChangeWithinWindow(RuleStore.ConditionItem c) {
        return "changed_within".equals(c.operator) || c.holdMs > 0L;
    }

    /**
     * Any auto-lock is cancelled first. A new check is only queued when hold-delay is on and an
     * unlocked session is active for this mac.
     */
    private void scheduleDelayedCheck(String mac, FunctionCatalog.FunctionEntry entry) {
        cancelAutoLock();
        if (entry != null && settings.isHoldDelayEnabled(mac) && session.isActive() && !session.isLocked() && mac.equals(session.getMac())) {
            HoldTimer.Snapshot snapshot = holdTimer.capture(mac, entry.id, false);
            Runnable task = holdCheckTask = new Runnable() {
                @Override
                public void run() {
                    KnobService.this.holdCheckTask = null;
                    FunctionCatalog.FunctionEntry current = KnobService.this.session.getCurrentEntry();
                    // The session can change during the delay, so every condition is checked
                    // again. The snapshot also has to match the entry selected now. If anything
                    // changed, the timer is reset and nothing is applied.
                    if (KnobService.this.settings.isHoldDelayEnabled(mac) && !KnobService.this.holdCancelled && KnobService.this.session.isActive()
                            && !KnobService.this.session.isLocked() && mac.equals(KnobService.this.session.getMac()) && current != null
                            && KnobService.this.holdTimer.matches(snapshot, mac, current.id, false)) {
                        KnobService.this.applySelection(false);
                        return;
                    }
                    KnobService.this.holdTimer.reset();
                }
            };
            mainHandler.postDelayed(task, HoldTimer.delayFor(settings.getHoldDelayLevel(mac)));
        }
    }

    /**
     * Unlike the outside-talk path, there is no direct/menu mode check here. handled turns true as
     * soon as the resolved action is quiet_hold, including the early return below.
     */
    private boolean handleQuietHold(String mac, String source) {
        boolean isGatt = "gatt".equals(source);
        boolean handled = false;
        if (isGatt) {
            GattClient gattClient = this.gattClient;
            if (gattClient != null && gattClient.isReady() && mac.equals(this.gattClient.getAddress()) && settings.isKnobBound(mac)) {
                // 已被其他设备的 direct 长按绑定到本按键时不处理
                for (DeviceRepository.DeviceEntry device : settings.getDevices()) {
                    if (!settings.isDeviceEnabled(device.mac)) {
                        continue;
                    }
                    KeyConfig config = settings.getKeyConfig(device.mac);
                    if (config.enabled && "direct".equals(config.mode)) {
                        for (String actionKey : ButtonActions.listActions(settings, device.mac, config, CarSession.current().profileId)) {
                            ActionUtil.Binding binding = config.getBinding(CarSession.current().profileId, actionKey);
                            if (binding != null && mac.equals(binding.targetMac) && "long".equals(binding.pressType)) {
                                return false;
                            }
                        }
                    }
                }
                KeyConfig config = settings.getKeyConfig(mac);
                ActionUtil.Binding binding = config.getBinding(CarSession.current().profileId, ActionUtil.keyFor("long"));
                String functionKey = ActionKeyResolver.resolve(config, CarSession.current().profileId, settings.getTemporaryMenu(mac),
                        ButtonActions.resolveActions(settings, mac, brandCache.lookup(mac)), binding,
                        binding == null ? "" : settings.describeBinding(mac, CarSession.current().profileId, ActionUtil.keyFor("long"), binding));
                FunctionCatalog.FunctionEntry entry = catalog.findByKey(functionKey);
                if (entry != null && "jilisten:quiet_hold".equals(entry.action)) {
                    boolean tracked = quietHoldMacs.contains(mac);
                    handled = true;
                    // A monitor that is still running for this mac is left alone, so repeated long
                    // presses do not restart it.
                    if (tracked && quietHoldMonitors.get(mac) != null && quietHoldMonitors.get(mac).isRunning()) {
                        return true;
                    }
                    quietHoldMacs.remove(mac);
                    String profileId = CarSession.current().profileId;
                    // Revision, press time and profile are captured at this press. The monitor's
                    // readiness check therefore compares against this press and not a later one.
                    long pressedAt = settings.getLastPressAt(mac);
                    long revision = settings.getEnabledRevision();
                    // Any earlier monitor is closed before the new one is registered, so one mac
                    // never has two monitors.
                    QuietHoldMonitor previous = quietHoldMonitors.remove(mac);
                    if (previous != null) {
                        previous.close();
                    }
                    QuietHoldMonitor monitor = new QuietHoldMonitor(this,
                            () -> isDeviceReady(revision, mac, pressedAt, profileId),
                            text -> setStatusSticky(text));
                    quietHoldMacs.add(mac);
                    quietHoldMonitors.put(mac, monitor);
                    monitor.start();
                }
            }
        }
        return handled;
    }

    private void restoreMenuFor(String mac) {
        restoreMenuSelection(mac);
    }

    /**
     * Returns 0 on a match and -1 otherwise.
     */
    private static int validateRecord(RuleStore.ConditionItem cond, EvccPropertyRecord rec) {
        return ConditionChecker.matchesRecord(cond, rec) ? 0 : -1;
    }

    /**
     * Screen state is checked now and again one second later. The request is only sent if both
     * checks allow recovery. A missing PowerManager counts as screen on.
     */
    private void scheduleScreenOffCheck() {
        final Context context = getApplicationContext();
        if (!ConditionHelper.canRecover(EventRecorder.isAutoStartEnabled(context),
                isScreenOn(), isServiceReady())) return;
        // 延迟 1 秒后再次检查亮屏状态
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (ConditionHelper.canRecover(EventRecorder.isAutoStartEnabled(context),
                        pm == null || pm.isInteractive(), isServiceReady())) {
                    EventRecorder.onRequest(context, "service_destroyed_screen_on");
                }
            }
        }, 1000);
    }

    public static boolean checkCondition(KnobService s, long deviceId, RuleStore.Rule rule, long cursor, ActionContext ctx) {
        return s.isReadyToExecute(deviceId, rule, cursor, ctx);
    }

    private boolean checkTrigger(String mac, String key, long timestamp, String detail) {
        return matchTrigger(mac, key, timestamp, detail);
    }

    /**
     * Checks the property records read back for a rule before saving. The records list is consumed
     * strictly in order. First comes one record per condition item that has a target. Then come
     * the rule's own conditions, followed by each branch's conditions in branch order. A size
     * mismatch with items, or a non-null error, reports once and stops.
     */
    private static void validateConditions(List items, MessageCallback callback, List conditionItems, RuleStore.Rule rule, ConditionChecker.ValueSource source, List records, String error) {
        if (error != null || records == null || records.size() != items.size()) {
            callback.onMessage(error == null ? "属性未返回完整结果" : error);
            return;
        }

        int recordsIndex = 0;
        String message = null;
        // Items with a null target take no record, so recordsIndex only advances for items that
        // have a target.
        Iterator<?> iterator = conditionItems.iterator();
        while (iterator.hasNext()) {
            RuleStore.Rule item = (RuleStore.Rule) iterator.next();
            RuleStore.Condition target = item.target;
            if (target == null) {
                continue;
            }

            EvccPropertyRecord record = (EvccPropertyRecord) records.get(recordsIndex++);
            if (EnergyCheck.isGeoProperty(target) && (record == null || record.value == null)) {
                message = "等待有效定位，请开启车机定位并允许吉+始终访问位置；也可先仅保存";
                break;
            }

            if (MiotTrigger.isMiotConfig(target) && !MiotTrigger.isRecordFresh(target, record)) {
                message = "米家触发状态未读到，请检查登录和设备在线状态后重试";
                break;
            }

            ConditionRuleMatcher.PropertySnapshot state = RuleEngine.toPropertyState(record);
            // The record must come from the same place the condition points at. For example,
            // source "evcc", canonicalId "speed" and areaId "0" must give propertyKey
            // "evcc/speed/0". status_eq needs a status in the snapshot, and every other operator
            // needs a value.
            if (record == null
                    || record.descriptor == null
                    || state == null
                    || ("status_eq".equals(item.operator) ? !state.hasStatus : !state.hasValue())
                    || !target.propertyKey().equals(record.resolvedSource + "/" + record.descriptor.canonicalId + "/" + record.descriptor.areaId)) {
                message = "触发属性当前不可用或来源不一致，请核对 EVCC 与本车固件";
                break;
            }

            // The type and unit precheck only runs for equality matching or when the changed value
            // itself is compared.
            if ("equals".equals(item.matchMode) || item.compareChangedValue) {
                if (!ConditionRuleMatcher.passesPrecheck(state, item.operator, target.compareDisplay, target.displayUnit)) {
                    message = "触发属性的类型或换算单位已变化，请重新选择车辆状态";
                    break;
                }
            }
        }

        // Index 0 of checkItems is the rule itself, and branch N sits at index N. So the message
        // reads "分支 1" for the first branch.
        if (message == null) {
            List<RuleStore.Rule> checkItems = new ArrayList<>();
            checkItems.add(rule);
            for (RuleStore.ActionSlot branch : rule.branches) {
                checkItems.add(branch.toRule(rule.ruleId));
            }

            for (int itemIndex = 0; itemIndex < checkItems.size(); itemIndex++) {
                RuleStore.Rule currentRule = checkItems.get(itemIndex);
                List<RuleStore.ConditionItem> conditions = currentRule.ownConditions();
                List<EvccPropertyRecord> beatRecord = new ArrayList<>();
                int satisfiedCount = 0;

                String conditionMessage = "";
                // Every condition takes its record even after a failure, so the shared
                // recordsIndex stays aligned for the following branches. Only the first failure
                // text is kept.
                for (RuleStore.ConditionItem cond : conditions) {
                    EvccPropertyRecord record = (EvccPropertyRecord) records.get(recordsIndex++);
                    beatRecord.add(record);
                    if (ConditionChecker.evaluateWithFallback(cond, record, source) == -1) {
                        if (conditionMessage.isEmpty()) {
                            conditionMessage = ConditionChecker.describeFailure(cond, record);
                        }
                    } else {
                        satisfiedCount++;
                    }
                }

                // With a condition tree, only the tree result counts. Without one, an empty
                // condition list never produces a message. In any-mode the check fails only when
                // no condition passed. Otherwise it fails when any condition did not pass.
                boolean satisfied = currentRule.conditionTree != null
                        ? ConditionChecker.evaluateWithEvaluator(currentRule.conditionTreeOrDefault(), beatRecord, source) == -1
                        : !conditions.isEmpty()
                        && (currentRule.anyCondition ? satisfiedCount == 0 : satisfiedCount != conditions.size());
                if (satisfied) {
                    String branchName = itemIndex == 0 ? "执行条件：" : "分支 " + itemIndex + "：";
                    message = branchName + conditionMessage;
                    break;
                }
            }
        }

        // An empty string tells the callback that every check passed.
        callback.onMessage(message == null ? "" : message);
    }

    private void unlockAction() {
        // The name is resolved before unlocking, because the posted notification runs later.
        cancelPendingEntry();
        FunctionCatalog.FunctionEntry feature = session.getCurrentEntry();
        String name = feature == null ? "当前功能" : LabelFormatter.resolveName(feature.labelOverride, feature.labelAlias, "", feature.name);
        if (feature != null && "options".equals(session.getMode())) {
            String params = session.getSelectedValue();
            logAndBroadcast("确认 " + feature.name + " → " + session.getSelectedLabel());
            // In options mode a non-empty value is applied as an option. With no value, a control
            // applies value 0. Otherwise the feature is only unlocked.
            if (params.length() > 0) {
                commandExecutor.applyOption(feature, params);
                dispatchFunction(feature, session.getMac(), "", name + " → " + session.getSelectedLabel(), false, true, true, true);
            } else if (session.hasControl()) {
                commandExecutor.applyControl(feature, 0);
                dispatchFunction(feature, session.getMac(), "", describeControl(feature, 0, ""), false, true, true, true);
            } else {
                logAndBroadcast("未选择有效选项，仅解锁 " + feature.name);
            }
        }

        setSelectorVisible(false);
        session.unlock();
        mainHandler.post(() -> notifyUnlocked(name));
        postSelectorUpdate(feature, "已解锁，" + name, false, true, true);
        logAndBroadcast("已释放 " + (feature != null ? feature.name : "当前功能") + "，旋转恢复浏览");
    }

    /**
     * An empty normalized mac never matches. delayedMac is cleared only after its task has been
     * removed.
     */
    private void cancelDelayedFor(String mac) {
        String normalized = DeviceRepository.normalizeMac(mac);
        if (normalized.length() != 0 && normalized.equals(delayedMac)) {
            mainHandler.removeCallbacks(delayedTask);
            delayedMac = "";
        }
    }

    /**
     * An empty entry only clears this mac's pending commands. Any other entry runs as a long-press
     * menu command.
     */
    private void applyListChoice(List list, String mac, int index) {
        if (((String) list.get(index)).isEmpty()) {
            commandExecutor.clearPending(mac + "|");
        } else {
            handleMenuCommand(mac, (String) list.get(index), 49, 0, "long");
        }
    }

    /**
     * Empty on the main display. Otherwise it returns " · " followed by the display description.
     */
    private String buildStatusSuffix() {
        int displayId = settings.getSelectorDisplayId();
        return NetworkInfo2.isMainDisplayId(displayId) ? "" : " · " + NetworkInfo2.describeDisplayId(this, displayId);
    }

    /**
     * Guard order matters here. If the keep-alive link is active, the Scanner is not touched. A
     * real BLE scan only starts when the keep-alive path did not become active and no scan is
     * already running.
     */
    private void startScan() {
        if (settings == null || !settings.isScanEnabled()) return;
        if (destroyed || paused || k.isRecovering() || !isScreenOn()) return;
        // KeepAlive 连好了直接出来，不扫也不碰 Scanner
        if (isKeepAliveActive()) {
            startScanner();
            if (scanner != null && scanner.isActive()) return;
        }
        if (scanActive) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) { logAndBroadcast("蓝牙未打开"); updateStatus("蓝牙未打开"); return; }
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) { logAndBroadcast("没有 BLE Scanner"); return; }
        // Before pairingDeadline the scan uses low latency, and after it the balanced mode. A
        // report delay of 0 delivers each result as it arrives.
        boolean pairing = System.currentTimeMillis() < pairingDeadline;
        ScanSettings s = new ScanSettings.Builder()
                .setScanMode(pairing ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED)
                .setReportDelay(0).build();
        List<ScanFilter> filters = buildScanFilters();
        try {
            logAndBroadcast("扫描授权：" + PermissionHelper.bluetoothScanStatus(this));
            // 保存 callback 引用，停用时用同一个对象 stopScan
            scanCallback = createScanCallback(settings.getEnabledRevision());
            leScanner.startScan(filters, s, scanCallback);
            scanActive = true; lastProfileSwitchAt = System.currentTimeMillis();
            // The saved screen-off time is cleared only when the screen is on at scan start. A
            // failure to persist it does not abort the scan.
            if (isScreenOn()) {
                lastScreenOffAt = 0;
                try { settings.setLastScreenOffAt(0); } catch (Throwable ignored) {}
            }
            logAndBroadcast((pairing ? "开始低延迟扫描（配对）ZEEKR_knob / LKbutton" : "开始平衡扫描 ZEEKR_knob / LKbutton") + " 过滤=" + filters.size());
            updateStatus(isKeepAliveActive() ? "吉联未连接 · 直接接收广播" : "扫描中");
            rescheduleIdleTimer();
            connectGatt();
        } catch (SecurityException e) { scanActive = false; logAndBroadcast("扫描被拒: " + e.getMessage() + "（需要定位权限）"); updateStatus("缺权限"); }
        catch (Exception e) { scanActive = false; logAndBroadcast("扫描失败: " + e); }
    }

    private void notifySession() {
        if (session != null) session.savePairedDevice();
    }

    /**
     * Uses the instance present at call time and waits 700 ms, the same as DEBOUNCE_MS. Nothing
     * happens when no instance exists.
     */
    static void postLaterRefresh() {
        KnobService service = instance;
        if (service != null) {
            service.mainHandler.postDelayed(() -> stopIfIdle(service), 700L);
        }
    }

    public static void runDeferred(KnobService s, boolean[] flags, ListenerRegistry.CleanupRegistry pushedForCheck, RuleStore.Rule rule, String mac, boolean needRecord, ActionContext ctx, Supplier props, Map records, long deviceId, Map snaps, String error) {
        s.completeExecution(flags, pushedForCheck, rule, mac, needRecord, ctx, props, records, deviceId, snaps, error);
    }

    /**
     * Cancels every enabled binding aimed at this mac with this press type, on devices in direct
     * mode or with a temporary menu. More than one binding can be cancelled in one call. Returns
     * whether any was.
     */
    private boolean cancelFollowUps(String mac, String pressType) {
        String profileId = CarSession.current().profileId;
        boolean cancelled = false;
        for (DeviceRepository.DeviceEntry device : settings.getDevices()) {
            if (!settings.isDeviceEnabled(device.mac)) {
                continue;
            }
            KeyConfig config = settings.getKeyConfig(device.mac);
            if (config.enabled && ("direct".equals(config.mode) || !settings.getTemporaryMenu(device.mac).isEmpty())) {
                for (String actionKey : ButtonActions.listActions(settings, device.mac, config, profileId)) {
                    ActionUtil.Binding binding = config.getBinding(profileId, actionKey);
                    if (binding != null && mac.equals(binding.targetMac) && pressType.equals(binding.pressType)) {
                        String key = ActionUtil.makeKey(device.mac, profileId, actionKey);
                        // The suffix is written first and then cancelled under key + suffix. Both
                        // use the same combined key.
                        dataWriter.write(key, binding.suffix);
                        commandExecutor.cancelByKey(key + binding.suffix);
                        logAndBroadcast("已取消后续动作，并请求停止本按键车外音频："
                                + settings.getDisplayName(device.mac) + " · " + ActionUtil.labelOf(actionKey));
                        recordMessage(mac, pressType, "已中断 " + ActionUtil.labelOf(actionKey) + " 的所选操作");
                        cancelled = true;
                    }
                }
            }
        }
        return cancelled;
    }

    private void dismissOverlays() {
        endActiveSession();
        // The hint is removed only while one is scheduled. The toast and floating hints are
        // dismissed regardless.
        if (hintScheduled) {
            mainHandler.removeCallbacks(hintTask);
            pendingHint = null;
        }
        Toast toast = this.toast;
        if (toast != null) {
            toast.cancel();
        }
        FloatingHint.dismissAll();
    }
}
