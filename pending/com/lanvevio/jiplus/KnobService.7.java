package com.lanvevio.jiplus;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import com.valrivex.evcc.evccapi.EvccOperationResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KnobService extends Service {
    public static final String ACTION_BATTERY = "com.lanvevio.jiplus.BATTERY";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";
    private static final int MAX_LOG_ENTRIES = 200;
    private int lastBattery;
    private long lastScanTime;
    private DeviceRepository settings;
    FunctionCatalog functionCatalog;
    private long lastScanTime2;
    private int reconnectCount;
    CommandExecutor commandExecutor;
    private KnobController session;
    private ButtonController cardPanel;
    private long lastEventTime;
    private boolean remoteUninstallInFlight;
    private boolean started;
    private boolean scanning;
    private long lastAckTime;
    private boolean connecting;
    private long legacyUninstallDeadline;
    private BleScanner bleScanner;
    private boolean overlayShown;
    RuleEngine carBridge;
    private long lastBatteryTime;
    private long lastStatusTime;
    private PeripheralProtocolStore bindKeyStore;
    private StatusTracker statusTracker;
    private ScanCallback scanCallback;
    private final Map<String, ActionState> actionStates = new HashMap<>();
    private final PressTracker pressTracker = new PressTracker();
    private final IBinder binder = new LocalBinder();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long[] pressTimes = new long[0];
    private String lastStatus = "";
    private final Map<String, String> deviceNames = new LinkedHashMap<>();
    private final Map<String, DeviceInfo> devices;
    private final Map<String, Integer> batteryLevels;
    private String activeCardKey;
    private int retryCount;
    private String activeMac;

    static final class PendingRequest {
        final FunctionCatalog.FunctionEntry action;
        final String mac;
        final String actionId;
        final long timestamp;
        boolean cancelled;
        Runnable timeoutTask;
        Runnable completionTask;
        String status = "";
        String detail;

        PendingRequest(FunctionCatalog.FunctionEntry entry, String mac, String actionId, long timestamp, String detail) {
            this.action = entry;
            this.mac = mac;
            this.actionId = actionId;
            this.timestamp = timestamp;
            // A null detail is stored as "", so readers never see null.
            this.detail = detail == null ? "" : detail;
        }
    }

    private void requestLegacyUninstall() {
        if (commandExecutor == null || connecting || !WrapperLegacy.isStartXInstalled(this) ||
                !LicenseManager.getInstance(this).isLegacyStartxEnforced()) return;
        long now = SystemClock.elapsedRealtime();
        if (now < legacyUninstallDeadline) return;
        // The flag and a provisional one-minute deadline are set before the asynchronous request,
        // so calls made while it is pending return early at the checks above.
        connecting = true;
        legacyUninstallDeadline = now + 60_000L;
        logAndBroadcast("\u5df2\u6536\u5230\u7b7e\u540d\u7684\u65e7 StartX \u5378\u8f7d\u5904\u7f6e\uff0c\u6b63\u5728\u8bf7\u6c42 EVCC \u79fb\u9664\u65e7\u7248");
        commandExecutor.subscribeStatus(new EvccClient2.ShellCallback() {
            @Override public void onResult(EvccOperationResult result, String detail) {
                connecting = false;
                // A request counts as accepted only with no error detail and a successful result;
                // a null result counts as refused.
                boolean accepted = detail == null && result != null && result.isSuccess();
                // Wait five minutes after an accepted request, one minute after a refused one.
                legacyUninstallDeadline = SystemClock.elapsedRealtime() + (accepted ? 300_000L : 60_000L);
                logAndBroadcast(accepted
                        ? "EVCC \u5df2\u63a5\u6536\u65e7 StartX \u5378\u8f7d\u8bf7\u6c42\uff1b\u5409+ \u5c06\u5728\u65e7\u7248\u79fb\u9664\u540e\u6062\u590d"
                        : "EVCC \u6682\u672a\u63a5\u6536\u65e7 StartX \u5378\u8f7d\u8bf7\u6c42\uff1a" + (detail == null ? "\u8bf7\u6c42\u88ab\u62d2\u7edd" : detail));
            }
        });
    }

    /**
     * An empty label means the key has nothing to show: a binding not selected for the car, a
     * non-direct property, a disabled or repeating scene, or an empty group.
     */
    private String resolveLabel(String rawKey) {
        if (DeviceRepository.isVehicleId(rawKey)) {
            FunctionCatalog.FunctionEntry action = functionCatalog.findBinding(rawKey);
            if (action == null || !FunctionFilter.isSelectedForCar(action)) return "";
            if ("property".equals(action.source) && !action.direct) {
                return "";
            }
            return LabelFormatter.functionLabel(action);
        }
        if (DeviceRepository.isSceneId(rawKey)) {
            String sceneKey = DeviceRepository.extractModelSuffix(rawKey);
            DeviceRepository.ComboRecord combo = settings.findScene(sceneKey);
            return combo == null || !combo.enabled || combo.repeat ? "" : combo.label;
        }
        if (FunctionCatalog.isGroupKey(rawKey)) {
            String groupId = FunctionCatalog.groupIdOf(rawKey);
            FunctionCatalog.ActionGroup group = functionCatalog.findGroup(groupId);
            return group == null || group.actions.isEmpty() ? "" : group.name;
        }
        if (RuleStore.isAutomationTag(rawKey)) {
            try {
                // The first 11 characters of the key are dropped before the lookup; any error
                // while reading rules gives an empty label.
                RuleStore.Rule rule = new RuleStore(this).findRule(rawKey.substring(11));
                return rule == null ? "" : rule.name;
            } catch (Exception ignored) {
                return "";
            }
        }
        return functionCatalog.labelFor(rawKey);
    }

    private void dispatchDirect(String macAddress, String mac, byte[] advData, int rssi, BluetoothDevice device) {
        handleAdvertisement(macAddress, mac, advData, rssi, device, "direct");
    }

    private void postDeferred(ActionContext context, boolean targetState,
                              PendingRequest pendingRequest, FunctionCatalog.FunctionEntry action,
                              int result, long sendTime,
                              String deviceKey, String macAddress) {
        // Posting to the main handler makes finishPendingAction run on the main thread whatever
        // thread calls this.
        mainHandler.post(() -> finishPendingAction(
                context, targetState, pendingRequest, deviceKey, macAddress, action, result, sendTime));
    }

    private void runOperation(RuleStore.Rule rule, String mac, String detail) {
        // The status is set before the history entry is recorded.
        carBridge.setStatus(rule.ruleId, detail);
        new AutomationHistory(this).recordRule(rule, mac, detail);
    }

    private boolean handleKeyEvent(String macAddress, ActionConfig config, String mac,
                                  int results, int key, boolean source) {
        boolean single = "click".equals(mac);
        boolean rotary = RemoteCodec.isRotationKey(results);
        // Only single clicks and rotation keys drive the menu; every other event still returns
        // true.
        if (!single && !rotary) return true;

        String resolvedKey = DeviceRepository.normalizeKey(macAddress);
        boolean sameDevice = resolvedKey.equals(session.currentKeyId()) && session.isShowing();
        ActionState menuState = actionStates.get(resolvedKey);
        // Menu state is created lazily, one per normalized key, and kept for the service's
        // lifetime.
        if (menuState == null) {
            menuState = new ActionState();
            actionStates.put(resolvedKey, menuState);
        }
        boolean wrap = settings.isOverlayListWrap(resolvedKey);
        menuState.wrapAround = wrap;
        boolean persistCursor = settings.isOverlayRemember(resolvedKey);
        String previousMenu = menuState.category;
        String previousAction = menuState.selectedItem;
        int previousMode = menuState.mode;
        // Mode 2 is saved as mode 1, so a restored menu comes back in mode 1.
        if (previousMode == 2) {
            previousMode = 1;
        }
        // The refresh runs after the previous cursor is captured, so a restore can bring back the
        // old category and item.
        boolean modeChanged = menuState.refreshFor(settings, functionCatalog, resolvedKey, config.getMode());
        // Another device's key with no remembered cursor starts the menu again from the
        // categories.
        boolean resetMenu = !sameDevice && !persistCursor;
        if (resetMenu) {
            menuState.resetToCategories();
        } else if (!sameDevice && persistCursor) {
            if (restoreMenuMemory(menuState, resolvedKey, previousMenu, previousAction, previousMode)) {
                // A successful restore puts back the previous mode, so it does not count as a mode
                // change.
                modeChanged = false;
            }
        }

        // Without an explicit step, key 54 turns backwards and other rotation keys forwards.
        int direction = 0;
        if (rotary) {
            direction = key != 0 ? key : (results == 54 ? -1 : 1);
        }

        boolean cardsEnabled = settings.getOverlayCards3d(resolvedKey) && CardThemeCheck.isEntitled(this, settings, resolvedKey);
        int action;
        if (cardsEnabled) {
            boolean menuDirty = modeChanged || resetMenu;
            action = menuState.dispatchWheel(
                    single, direction, sameDevice, menuDirty,
                    settings.getBrowseDirection(resolvedKey, true),
                    settings.getBrowseDirection(resolvedKey, false)
            );
        } else {
            action = menuState.dispatchInput(single, direction, sameDevice, modeChanged || resetMenu);
        }
        // The cursor is saved only when a mode other than 0 has a non-empty selected item.
        if (persistCursor && menuState.mode != 0 && menuState.selectedItem != null && menuState.selectedItem.length() > 0) {
            settings.setMenuCursor(resolvedKey, menuState.category, menuState.selectedItem, menuState.mode);
        }
        applyDeviceState(resolvedKey);

        FunctionCatalog.FunctionEntry selectedAction = menuState.currentItem();
        // Auto-lock applies only to a rotation that triggered nothing, in mode 1, on a rotary
        // entry, with dwell auto-lock enabled for this key.
        boolean autoLockDwell = rotary && action == 0
                && menuState.mode == 1
                && selectedAction != null
                && FunctionCatalog.isRotaryEntry(selectedAction)
                && settings.isDwellAutoLock(resolvedKey);

        long overlayDurationMs = settings.getSelectorDuration();
        if (autoLockDwell) {
            long lockMs = Debouncer.toMillis(settings.getDwellAutoLockSeconds(resolvedKey));
            // The overlay must outlive the auto-lock, so it is stretched to the lock time plus 250
            // ms. For example, with a 2000 ms selector duration and a 3000 ms lock, it stays up
            // 3250 ms.
            overlayDurationMs = Math.max(overlayDurationMs, lockMs + 250L);
        }
        session.applyMenuState(menuState, overlayDurationMs);
        // Action 1 adjusts the selected rotary entry and action 2 runs it; any other value hides
        // the menu.
        if (action == 1 && selectedAction != null) {
            adjustRotary(selectedAction, direction);
        } else if (action == 2 && selectedAction != null) {
            cancelAutoLock();
            runActionNested("fn:" + selectedAction.id, results, 0, false, 0, new ActionContext(resolvedKey));
        } else {
            session.setMenuVisible(false);
            if (autoLockDwell) {
                scheduleAutoLock(resolvedKey, menuState, selectedAction, source);
            } else if (single || rotary) {
                cancelAutoLock();
            }
        }
        return true;
    }

    private void sendCommand(String mac, String resolvedKey, String actionKey, boolean applyVolume, boolean focusOverlay, boolean expectState) {
        // Without applyVolume, an empty string is passed in place of the action key.
        dispatchRotation(mac, resolvedKey, actionKey, applyVolume ? actionKey : "", focusOverlay, expectState);
    }

    private void validateAutomation(
            RuleStore.Rule rule,
            boolean dryRun,
            MessageCallback callback
    ) {
        // Checks run in a fixed order; the first failure sends a single message and stops
        // validation.
        if (carBridge == null || !LicenseManager.isLicensed(this)) {
            callback.onMessage("\u8bf7\u5148\u5b8c\u6210\u5409+\u6388\u6743\u5e76\u542f\u52a8\u670d\u52a1");
            return;
        }
        if (!CarSession.isValidId(CarSession.getCurrent().id)) {
            callback.onMessage("\u8bf7\u5148\u9009\u62e9\u8f66\u578b");
            return;
        }
        if (!rule.vehicle.equals(CarSession.getCurrent().id)) {
            callback.onMessage("\u8fd9\u6761\u81ea\u52a8\u6267\u884c\u4e0d\u5c5e\u4e8e\u5f53\u524d\u8f66\u578b\uff0c\u8bf7\u5207\u56de\u521b\u5efa\u65f6\u9009\u62e9\u7684\u8f66\u578b");
            return;
        }
        if ("boot".equals(rule.type) && Build.VERSION.SDK_INT < 24) {
            callback.onMessage("\u6b64\u7cfb\u7edf\u672a\u63d0\u4f9b\u53ef\u9a8c\u8bc1\u7684\u5f00\u673a\u7f16\u53f7");
            return;
        }
        // A dry run skips the pairing-key, location, sequence-target and listen-permission checks.
        if (!dryRun && "ble".equals(rule.type) && bindKeyStore.getKey(rule.bleAddress) == null) {
            callback.onMessage("\u6309\u952e\u3001\u8bbe\u5907\u5730\u5740\u548c\u5206\u652f\u5df2\u5bfc\u5165\uff1b\u539f JSON \u672a\u5305\u542b\u7c73\u5bb6\u914d\u5bf9\u5bc6\u94a5\uff0c\u8bf7\u5728\u8bbe\u5907\u9875\u8fde\u63a5\u8be5\u6309\u952e\u540e\u5f00\u542f\uff0c\u65e0\u9700\u91cd\u586b\u89c4\u5219");
            return;
        }
        boolean needsLocationAccess = !dryRun && (GeoRules.isGeoEvent(rule)
                || rule.allConditions().stream().anyMatch(item -> isNameResolved(item)));
        if (needsLocationAccess
                && !LocationTracker.getInstance(this).isBackgroundAllowed()) {
            callback.onMessage("\u8bf7\u5728\u5730\u70b9\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u5409+\u7cbe\u786e\u4f4d\u7f6e\uff0c\u5e76\u5c06\u4f4d\u7f6e\u6743\u9650\u8bbe\u4e3a\u59cb\u7ec8\u5141\u8bb8");
            return;
        }
        String branchError = BranchTextResolver.resolveCondition(rule, this::describeBlockReason);
        if (!branchError.isEmpty()) { callback.onMessage(branchError); return; }
        List<RuleStore.Rule> directionTargets = new ArrayList<>();
        // Targets are collected only for a real run: a sequence expands into its pair, otherwise
        // the rule itself is used if it has a target.
        if (!dryRun) {
            SequenceAutomation pair = rule.sequence;
            if (pair != null) directionTargets.addAll(pair.buildPair(rule.ruleId));
            else if (rule.target != null) directionTargets.add(rule);
        }
        for (RuleStore.Rule target : directionTargets) {
            if (target.sequenceInput == null) continue;
            String error = target.sequenceInput.validationError(settings, rule.vehicle);
            if (!error.isEmpty()) { callback.onMessage(error); return; }
        }
        for (RuleStore.Rule target : directionTargets) {
            if ("ble".equals(target.type)
                    && bindKeyStore.getKey(target.bleAddress) == null) {
                callback.onMessage("\u8bf7\u5148\u5728\u8bbe\u5907\u9875\u8fde\u63a5\u987a\u5e8f\u4e8b\u4ef6\u4f7f\u7528\u7684\u6309\u952e");
                return;
            }
        }
        if (!dryRun) {
            SequenceAutomation pair = rule.sequence;
            if (pair != null && pair.hasTargetRef() && (!carBridge.hasPermission("property.read")
                    || !carBridge.hasPermission("property.listen"))) {
                callback.onMessage("\u8bf7\u5148\u8fde\u63a5 EVCC \u5e76\u6388\u4e88\u987a\u5e8f\u4e8b\u4ef6\u7684\u5c5e\u6027\u8bfb\u53d6\uff0f\u76d1\u542c\u6743\u9650");
                return;
            }
        }
        // With no targets and no conditions, nothing needs checking, and an empty message is sent.
        if (directionTargets.isEmpty() && rule.allConditions().isEmpty()) { callback.onMessage(""); return; }
        // Validation stops here if any condition is not blocked, or, on a real run, if the target
        // cannot be read, or if a target outside the delay, playback, MIoT and geo kinds lacks
        // listen permission.
        if (rule.allConditions().stream().anyMatch(item -> isNotBlocked(item))
                || !dryRun && rule.target != null && !carBridge.isPropertyReadable(rule.target)
                || !dryRun && (rule.target != null && !DelayCodec.isDelayProperty(rule.target)
                && !JiListenPlaybackState.isPlaybackProperty(rule.target) && !MiotPropertySupport.isMiotProperty(rule.target)
                && !GeoRules.isGeoProperty(rule.target)
                && !carBridge.hasPermission("property.listen"))) {
            callback.onMessage(dryRun ? "\u8bf7\u5148\u8fde\u63a5 EVCC \u5e76\u5141\u8bb8\u8bfb\u53d6\u8f66\u8f86\u72b6\u6001\uff0c\u624d\u80fd\u68c0\u67e5\u6267\u884c\u6761\u4ef6"
                    : "\u8bf7\u5148\u8fde\u63a5 EVCC \u5e76\u6388\u4e88\u5c5e\u6027\u8bfb\u53d6\uff0f\u76d1\u542c\u6743\u9650");
            return;
        }
        if (rule.allConditions().stream().anyMatch(item -> isChangeWithinWindow(item))
                && !carBridge.hasPermission("property.listen")) {
            callback.onMessage("\u5c5e\u6027\u53d8\u5316\u6216\u6301\u7eed\u6761\u4ef6\u9700\u8981 EVCC \u5c5e\u6027\u76d1\u542c\u6743\u9650");
            return;
        }
        ConditionChecker.ValueSource verdict = (item, record) -> validateRecord(item, record);
        List<RuleStore.Condition> checkTargets = new ArrayList<>();
        // Target properties come first, then condition properties, in the same order
        // validateConditions receives them.
        for (RuleStore.Rule target : directionTargets) if (target.target != null) checkTargets.add(target.target);
        for (RuleStore.ConditionItem item : rule.allConditions()) checkTargets.add(item.target);
        carBridge.startRuleActions(rule, checkTargets, (records, error) ->
                validateConditions(checkTargets, callback, directionTargets, rule, verdict, records, error));
    }

    private void checkRemoteUninstall() {
        if (commandExecutor == null || remoteUninstallInFlight
                || !LicenseManager.getInstance(this).isSelfUninstallDue()) return;
        LicenseManager.getInstance(this).enforceUninstallIfDue();
        String target = LicenseManager.getInstance(this).getEnforcementId();
        // The reset runs only when the enforcement id differs from the stored one; storing it
        // afterwards keeps the reset and receipt to once per id.
        if (!target.isEmpty() && !target.equals(activeMac)) {
            resetTimers();
            clearPending();
            if (carBridge != null) carBridge.resetAutomation("\u4e3b\u6388\u6743\u5df2\u4f5c\u5e9f");
            if (session != null) session.reset();
            activeMac = target;
            EnforcementReceiptStore.getInstance(this).recordStage(
                    target, "disabled", "", "", "");
        }
        long now = SystemClock.elapsedRealtime();
        if (now < lastAckTime) return;
        // The in-flight flag and a one-minute deadline are set before the asynchronous call, so
        // repeated checks during the request send nothing.
        remoteUninstallInFlight = true;
        lastAckTime = now + 60_000L;
        logAndBroadcast("\u5df2\u6536\u5230\u7b7e\u540d\u7684\u8fdc\u7a0b\u5378\u8f7d\u5904\u7f6e\uff0c\u6b63\u5728\u8bf7\u6c42 EVCC \u5378\u8f7d\u5409+");
        commandExecutor.subscribeEvents(new EvccClient2.ShellCallback() {
            @Override
            public void onResult(EvccOperationResult result, String detail) {
                remoteUninstallInFlight = false;
                // Unlike the legacy request, acceptance here also requires that no operation in
                // the result failed.
                boolean accepted = detail == null && result != null && result.isSuccess()
                        && result.failedCount == 0;
                // Wait five minutes after an accepted request, one minute after a refused one.
                lastAckTime = SystemClock.elapsedRealtime() + (accepted ? 300_000L : 60_000L);
                logAndBroadcast(accepted ? "EVCC \u5df2\u63a5\u6536\u5409+\u81ea\u5378\u8f7d\u8bf7\u6c42"
                        : "EVCC \u6682\u672a\u63a5\u6536\u5409+\u81ea\u5378\u8f7d\u8bf7\u6c42\uff1a" + (detail == null ? "\u8bf7\u6c42\u88ab\u62d2\u7edd" : detail));
            }
        });
    }

    public interface MessageCallback {
        void onMessage(String result);
    }
}
