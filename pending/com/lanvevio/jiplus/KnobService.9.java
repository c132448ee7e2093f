package com.lanvevio.jiplus;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class KnobService extends Service {
    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    private static final long DUPLICATE_WINDOW_MS = 35L;
    private static final int DEFAULT_LIMIT = 200;
    /**
     * 18 * 60 * 1000 = 1 080 000 ms.
     */
    private static final long IDLE_TIMEOUT_MS = 18L * 60L * 1000L;
    private boolean wakePending;
    private long connectToken;
    private boolean functionLocked;
    private SelectorSettings settings;
    private long eventCount;
    ControlBindingStore functionCatalog;
    private long lastActivityTime;
    private int lastRssi;
    CarFeatureController commandExecutor;
    private FloatingSelector session;
    private MusicCardOverlay cardPanel;
    private BleController gattClient;
    private boolean dispatchPaused;
    RuleEngine carBridge;
    private DelayedAction retryScheduler;
    private int stateCounter;
    private PeripheralProtocolStore bindKeyStore;
    private boolean autoLock;
    private ScanCallback scanCallback;
    private final Map<String, DeviceInfo> devices;
    private final Map<String, Long> deviceLastSeen;
    private final Map<String, Long> lastSeenByMac;
    private String activeCardKey;
    private final Map<String, QuietStateMonitor> activeSessions;
    private final Set<String> collectionDone;
    private final GattConnectionGuard appStateController;
    private String evccError;
    private final GestureSession bondRegistry;
    private final Map<String, String> deviceLabels;
    private final Map<String, Long> lastSeenTimes;

    public static final class DeviceInfo {
        public String mac;
        public String name;
        public String kind;
        public String label = "";
        public String description = "";
        public BluetoothDevice device;
        public int rssi;
        public long firstSeen;
        public long lastSeen;
        public boolean connected;
        public String note = "";
        public int slot = -1;
        public int battery = -2;
        public String status = "";
    }

    static final class PendingRequest {
        final ControlBindingStore.Binding action;
        final String mac;
        final String actionId;
        final long timestamp;
        String detail;
        String status = "";
        boolean cancelled;
        Runnable completionTask;
        Runnable timeoutTask;

        PendingRequest(ControlBindingStore.Binding action, String mac, String actionId, long timestamp, String detail) {
            this.action = action;
            this.mac = mac;
            this.actionId = actionId;
            this.timestamp = timestamp;
            // detail is never null.
            this.detail = detail == null ? "" : detail;
        }
    }

    /** User-readable reason why an action cannot run now; empty when it can. */
    final String describeBlockReason(String action) {
        ControlBindingStore.Binding entry = findAction(action);
        // A saved EVA binding is checked before raw keys. A raw EVA key without a binding is
        // rejected below.
        if (entry != null && EvaActions.isEvaAction(entry.key)) {
            if (!EvccPropertyHelper.isSelectedForCar(entry) || !BindingAvailability.isUsable(this, entry)) {
                return "EVA 功能不属于当前车型或已停用";
            }
            if (AutomationStore.isFixedSlot(action)) return "EVA 动作请使用原功能";
            return EvaActions.checkAvailability(this, entry.key);
        }
        if (EvaActions.isEvaAction(action)) return "请从功能中心选择已保存的 EVA 动作";
        if (AdbCommands.isLocalAdbCommand(action)) return "请从功能中心选择已保存的 ADB 指令卡片";
        if (AutomationStore.isFixedSlot(action)) {
            entry = findAction(action);
            if (entry != null && AdbCommands.isLocalAdbCommand(entry.key)) return "ADB 指令卡片请使用原功能";
        }
        if (BroadcastPolicy.isBackgroundAction(action)) return "Say 开始喊话和喊话开关请使用按键或功能中心，暂不支持自动执行";
        if (BroadcastPolicy.isLegacyTalkAction(action)) return "旧版 Say 喊话方式已移除，请在 Say 功能中重新添加“Say 开始喊话”和“Say 停止喊话”，再重新绑定。";
        // app-close is matched before the generic prefixes. Without an executor, only the
        // not-ready text is returned.
        if (action != null && action.startsWith("app-close:")) return commandExecutor != null ? commandExecutor.getCacheKey(action) : "吉+后台尚未就绪";
        if (BroadcastPolicy.hasActionPrefix(action)) return BroadcastPolicy.checkAvailability(this, action);
        if (SelectorSettings.isDeviceActionKey(action)) {
            entry = findAction(action);
            if (entry != null && AdbCommands.isLocalAdbCommand(entry.key)) {
                if (!EvccPropertyHelper.isSelectedForCar(entry) || !BindingAvailability.isUsable(this, entry))
                    return "所选功能不属于当前车型或已停用";
                // The constructor is used as a validator, and its IllegalArgumentException message
                // is shown as is.
                try { new CommandSpec(entry.adbCommand,
                        entry.adbArguments); }
                catch (IllegalArgumentException e) { return e.getMessage(); }
                return commandExecutor != null ? AdbCommandManager.getInstance(this).validateCommand(entry.commandId) : "吉+后台尚未就绪";
            }
            if (entry != null && BroadcastPolicy.isBackgroundAction(entry.key)) return "Say 开始喊话和喊话开关请使用按键或功能中心，暂不支持自动执行";
            if (entry != null && BroadcastPolicy.isLegacyTalkAction(entry.key)) return "旧版 Say 喊话方式已移除，请在 Say 功能中重新添加“Say 开始喊话”和“Say 停止喊话”，再重新绑定。";
            if (entry != null && BroadcastPolicy.hasActionPrefix(entry.key)) return !EvccPropertyHelper.isSelectedForCar(entry) || !BindingAvailability.isUsable(this, entry) ? "所选功能不属于当前车型或已停用" : BroadcastPolicy.checkAvailability(this, entry.key);
        }
        if (AutomationSpec.hasAutomationPrefix(action)) return AutomationLauncher.checkAvailability(this, action);
        if (PlaybackUri.isKnown(action)) return "吉听互联请使用按键或音乐卡片";
        if ((!isEvccReady() && !canHandleCommand(action))) return "该动作需要 EVCC 连接与授权";
        if (VolumeAdjustRequest.isMediaVolumeAction(action)) {
            try {
                String reason = commandExecutor.getNqClient().checkVolumeTarget(VolumeAdjustRequest.parse(action).stream);
                // A null reason means the volume target is usable.
                return reason != null ? reason : "";
            }
            catch (Exception e) { return "媒体音量配置无效"; }
        }
        if (DelayCodec.isDelayAction(action)) return "";
        if (RepeatStep.isRepeatStep(action)) {
            try { RepeatStep.parse(action);
                return ""; }
            catch (Exception e) { return e.getMessage(); }
        }
        if (AutomationPropertyAction.isPropertyAction(action)) {
            try {
                AutomationPropertyAction parsed = AutomationPropertyAction.parse(action);
                // Property actions must come from the current car model.
                if (!parsed.modelId.equals(CarModels.getCurrent().id)) return "这项车辆动作不属于当前车型";
                // Precedence makes this (no executor) || (no property.write && selector not
                // ready). Either case blocks the step; a ready selector alone is enough without
                // write permission.
                return commandExecutor == null || !carBridge.hasPermission("property.write")
                        && !commandExecutor.isEvccSelectorReady(parsed.property.propertyId())
                        ? "车辆属性写入通道未就绪" : "";
            } catch (Exception e) { return "车辆动作配置无效，请重新导入"; }
        }
        if (AutomationActions.isSupportedAction(action)) return AutomationActions.closeApp(this, action);
        if (action.startsWith("automation-wait:")) return "";
        if (AutomationStore.isAutomationTag(action)) {
            try { AutomationStore.Rule referenced = new AutomationStore(this).findRule(action.substring(11));
                return referenced == null ? "引用的自动执行已删除，请重新选择" : (!referenced.modelId.equals(CarModels.getCurrent().id) ? "引用的自动执行不属于当前车型" : ""); }
            catch (Exception e) { return "自动执行读取失败，原配置已保留"; }
        }
        // Remaining device and fixed-slot actions are resolved to their binding. The action then
        // becomes the binding key, so the app checks below apply to it.
        if (SelectorSettings.isDeviceActionKey(action) || AutomationStore.isFixedSlot(action)) {
            entry = findAction(action);
            if (entry == null) return "所选功能已删除，请重新选择";
            // Hold-to-talk needs a real press and release, so automation cannot run it.
            if ("outside_talk_hold".equals(entry.key)) return "按住说话需真实按下/松开，自动执行请选择点按喊话或开始喊话";
            // Only IllegalArgumentException carries a user message; any other failure gets the
            // generic text.
            if (AutomationStore.isFixedSlot(action)) {
                try {
                    OptionMatcher.validateValue(entry,
                            AutomationStore.parseFixedSlot(action).value);
                } catch (IllegalArgumentException exception) {
                    return exception.getMessage();
                } catch (Exception ignored) {
                    return "功能「" + entry.name + "」的目标值配置无法读取，请重新选择这一步";
                }
            }
            if (!EvccPropertyHelper.isSelectedForCar(entry) || !BindingAvailability.isUsable(this, entry)) return "所选功能不属于当前车型或已被标记停用";
            // Bindings that write properties need write permission unless they are cabin features.
            if ((entry.category != 0 || ControlBindingStore.getEntry(entry.key) != null)
                    && !carBridge.hasPermission("property.write")
                    && !commandExecutor.isCabinFeature(entry)) return "等待车辆属性写入通道就绪";
            if (EvccPropertyHelper.hasExplicitSource(entry) && !entry.writeConfirmed) return "所选属性未确认可写";
            // Media volume bindings are judged again by their key through the checks above.
            if (VolumeAdjustRequest.isMediaVolumeAction(entry.key)) return describeBlockReason(entry.key);
            if (PlaybackUri.isKnown(entry.key)) return "吉听互联请使用按键或音乐卡片";
            action = entry.key;
        }
        if ("app-home".equals(action) || CapabilityStore.isAppKey(action) || action.startsWith("app-toggle:")) {
            // Launching apps from the background needs overlay permission on Android 10+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) return "自动打开应用需要悬浮窗授权，请到设置中手动允许";
            // The app-toggle: prefix is stripped before resolving. app-home needs no launch
            // intent.
            if (!"app-home".equals(action) && ActionDispatcher.resolveLaunchIntent(this, action.startsWith("app-toggle:") ? action.substring("app-toggle:".length()) : action) == null) return "所选应用未安装、已停用或无桌面入口";
        }
        return "";
    }

    private void dispatchDirectControl(String mac, int it, int desc, boolean scbrPeerMismatch) {
        SelectorSettings.DeviceEntry deviceEntry;
        // Unlicensed input is dropped silently.
        if (!PermissionUtil.isLicensed(this)) {
            return;
        }
        // A device profile's kind overrides the global kind.
        String directKind = (deviceEntry = settings.findProfile(mac)) == null
                ? settings.getKind() : deviceEntry.kind;

        if ("knob".equals(directKind)) {
            String brand = deviceEntry == null ? settings.getBrand() : deviceEntry.brand;
            // A changed device or car model ends the running gesture session.
            if (bondRegistry.isActive() && !bondRegistry.isPending(mac, CarModels.getCurrent().id, settings.getCombinedRevision(mac))) {
                resetSelection();
                dismissSelector("已切换设备或车型");
            }
            session.setState(directKind, brand, settings.getDisplayName(mac), settings.computeDeviceKey(mac));
            // Selection and availability refresh run only when the device changes, not on every
            // event.
            if (!SelectorSettings.normalizeKey(mac).equals(session.getSelectedKey())) {
                session.select(mac);
                refreshOptionAvailability();
            }
            DeviceInfo panelEntry = devices.get(mac);
            // Without a panel slot, the current device shows getPageSize() as its index, and
            // others show -1.
            int displaySlot = (panelEntry != null && panelEntry.slot >= 0)
                    ? panelEntry.slot : (mac.equals(settings.getCurrentMac()) ? getPageSize() : -1);
            session.setIndex(displaySlot);
            functionLocked = settings.isFunctionLocked(mac);
            dispatchKnobInput(mac, it, desc);
            return;
        }

        String currentGesture = settings.getKeyGesture(it, scbrPeerMismatch);
        boolean useAltScope = !"knob".equals(directKind) && settings.isLegacyControlMode(mac);
        List<SelectorSettings.FlowRule> list;
        if (useAltScope) {
            list = settings.findScenes2(currentGesture, mac, settings.getActiveFunction(mac));
        } else {
            list = settings.findScenes(currentGesture, mac);
        }
        // With alternate scope, the sticker fallback is also filtered by the active function.
        if (list.isEmpty() && "sticker".equals(directKind)) {
            // Stickers fall back to their generic scenes.
            if (!useAltScope) {
                list = settings.findScenes("sticker", mac);
            } else {
                list = settings.filterScenes("sticker", mac,
                        settings.getActiveFunction(mac));
            }
        }
        if (list.isEmpty()) {
            logAndBroadcast("直接控制：未配置 "
                    + SelectorSettings.getActionLabel(currentGesture));
            return;
        }
        runMenuChain(list, 0, it, desc,
                new ActionContext(mac));
    }

    private void applyRefreshTimeout(boolean postpone, boolean ownLock, boolean navigation) {
        // Seconds become milliseconds; for example, 30 becomes 30000.
        retryScheduler.scheduleInternal(postpone, ownLock, navigation, commandExecutor.getNetworkService().getRefreshTimeoutSeconds() * 1000L);
    }
    /**
     * Stale requests are ignored.
     */
    private void handlePendingCurrent(PendingRequest expected) { if (isPendingCurrent(expected)) { handleOptionsRequest(expected, true); } }

    final ControlBindingStore.Binding findAction(String action) {
        try {
            if (AutomationStore.isFixedSlot(action)) {
                // A fixed slot is looked up only by binding id. If parsing fails, the result is
                // null with no fallback to a key lookup.
                return functionCatalog.findById(AutomationStore.parseFixedSlot(action).bindingId);
            }
        } catch (Exception e) {
            return null;
        }
        return functionCatalog.findByKey(action);
    }

    /** Handles one decoded input frame; event 51 is a long press, 52 a release. */
    private void handleButtonEvent(String mac, DeviceInfo info, RemoteCodec.AdvFrame adv,
                                   byte[] scanRecord, int scbrPeerMismatch) {
        // A release for a mac in collectionDone ends its quiet hold. It clears the flag, closes
        // the monitor and records the release time, and the release is not dispatched.
        if (adv.deviceCode == 52 && collectionDone.remove(mac)) {
            QuietStateMonitor onDomRemove = activeSessions.remove(mac);
            if (onDomRemove != null) onDomRemove.close();
            lastSeenTimes.put(mac, SystemClock.elapsedRealtime());
            return;
        }
        // A release for a mac with a stored code finishes that pending action and is consumed.
        if (adv.deviceCode == 52 && deviceLabels.containsKey(mac)) {
            String evccCode = deviceLabels.remove(mac);
            lastSeenTimes.put(mac, SystemClock.elapsedRealtime());
            if (commandExecutor != null) commandExecutor.finishPendingAction(evccCode);
            return;
        }
        Long previousSeen = lastSeenTimes.get(mac);
        // A release within 1 s of a recorded time is ignored. For example, recorded at 10 000 and
        // released at 10 800 gives 800 < 1000, so it is dropped.
        if ((adv.deviceCode == 52 && previousSeen != null && SystemClock.elapsedRealtime() - previousSeen < 1_000L)) return;
        boolean gattEstablishing = (adv.deviceCode == 52
                && gattClient != null && settings != null
                && isAdvertisingMatch(mac, adv.source, gattClient.isReady(), gattClient.getAddress(), settings.isGattEnhanced(mac), settings.matchesDeviceRevision(gattClient.getAddress(), connectToken)));
        // A release that GATT does not own but that the throttle flags clears the matching held
        // state. It then stops after the gesture session has seen it.
        boolean onMacChanged = !gattEstablishing && (adv.deviceCode == 52
                && appStateController.isThrottled(mac, SystemClock.elapsedRealtime()));
        if (onMacChanged && mac.equals(evccError)) { autoLock = false; evccError = ""; }
        // The license and enable checks come after the release bookkeeping above, so open holds
        // are still closed when dispatch is off.
        if (!PermissionUtil.isLicensed(this)) { forwardAdvSticker(mac, adv, "license_unavailable"); return; }
        if (SimulatedDevices.isSimulatedId(mac) && !SimulatedDevices.isEmulator()) return;
        if (settings == null || !settings.isEnabled() || !settings.isDeviceEnabled(mac) || dispatchPaused) { forwardAdvSticker(mac, adv, "service_or_device_disabled"); return; }
        // A ready or waking GATT link whose revision no longer matches connectToken is rebuilt
        // before this frame is judged.
        if (gattClient != null && (gattClient.isReady() || wakePending) && !settings.matchesDeviceRevision(gattClient.getAddress(), connectToken)) {
            reconnectGatt();
        }
        // When GATT serves this device, it handles the input and the advertisement is only
        // reported.
        if ((gattClient != null && isAdvertisingMatch(mac, adv.source, gattClient.isReady(), gattClient.getAddress(), settings.isGattEnhanced(mac), settings.matchesDeviceRevision(gattClient.getAddress(), connectToken)))) { forwardAdvSticker(mac, adv, "gatt_takes_priority"); return; }
        int device = (RemoteCodec.rotationDelta(adv));
        // The same frame may arrive from several sources within a short window.
        String family = mac + "/" + adv.source + "/" + adv.deviceCode
                + "/" + adv.rawType + "/" + adv.extra5 + "/" + adv.slot;
        long now = System.currentTimeMillis();
        Long last = deviceLastSeen.get(family);
        // The key includes source and rawType, so only identical frames from the same source
        // collapse. For example, last at 1000 ms and now at 1030 ms is dropped, while 1035 ms
        // passes. Only standard devices are deduplicated.
        if (isStandardDevice(adv) && last != null && now - last < DUPLICATE_WINDOW_MS) {
            forwardAdvSticker(mac, adv, "dispatch_duplicate");
            return;
        }
        // Dropped frames do not refresh the time, so the 35 ms window is measured from the last
        // accepted frame.
        deviceLastSeen.put(family, now);
        // Rotation keys and the binder-universal source are never treated as button repeats.
        boolean buttonRepeat = isStandardDevice(adv)
                && !"binder-universal".equals(adv.source)
                && !RemoteCodec.isRotationKey(adv.deviceCode);
        if (buttonRepeat) {
            String exactPress = mac + "/" + adv.source + "/" + adv.slot + "/" + adv.deviceCode;
            Long prevSeen = lastSeenByMac.get(exactPress);
            // This key omits rawType, so a repeat of the same button on the same slot and source
            // within 220 ms is dropped even with a new sequence. For example, presses at 0 ms and
            // 150 ms dispatch once.
            if (prevSeen != null && now - prevSeen < 220L) {
                forwardAdvSticker(mac, adv, "button_repeat");
                return;
            }
            lastSeenByMac.put(exactPress, now);
        }
        eventCount += 1L;
        lastActivityTime = System.currentTimeMillis();
        lastRssi = scbrPeerMismatch;
        if (gattClient != null && mac.equals(gattClient.getAddress())) markActivity();

        info.note = (adv.slot > 0 ? "按键 " + adv.slot + " · " : "")
                + RemoteCodec.keyName(adv.deviceCode)
                + (RemoteCodec.isRotationKey(adv.deviceCode) ? " " + device + "格" : "");
        boolean bound = settings.hasDevice(mac);
        // Reporting happens before the bound check, so unbound devices are still visible to
        // listeners.
        forwardAdvSticker(mac, adv, bound ? "bound_input_dispatched" : "unbound_no_action");
        logAndBroadcast(String.format(Locale.US, "旋钮事件 mac=%s kind=%s event=%d label=%s steps=%d seq=%d bat=%d acc=%d src=%s rssi=%d paired=%s raw=%s",
                mac, info.kind, adv.deviceCode, RemoteCodec.keyName(adv.deviceCode), device, adv.rawType, adv.extra1, adv.extra5, adv.source, scbrPeerMismatch, bound, RemoteCodec.toHexString(scanRecord)));
        logAndBroadcast(String.format(Locale.US, "%s %s seq=%d bat=%d acc=%d src=%s rssi=%d %s",
                info.name, info.note, adv.rawType, adv.extra1, adv.extra5, adv.source, scbrPeerMismatch, bound ? "PAIRED" : "UNBOUND"));

        // The broadcast is limited to this package and is sent for unbound devices too.
        Intent intentAction = new Intent("com.lanvevio.jiplus.EVENT");
        intentAction.setPackage(getPackageName());
        intentAction.putExtra("mac", mac);
        intentAction.putExtra("name", info.name);
        intentAction.putExtra("event", adv.deviceCode);
        intentAction.putExtra("button", adv.slot);
        intentAction.putExtra("label", info.note);
        intentAction.putExtra("steps", device);
        intentAction.putExtra("battery", adv.extra1);
        intentAction.putExtra("src", adv.source);
        intentAction.putExtra("raw", RemoteCodec.toHexString(scanRecord));
        sendBroadcast(intentAction);
        if (!bound) return;
        // Simulated devices are not counted in usage stats.
        if (!SimulatedDevices.isSimulatedId(mac)) {
            UsageStats.get(this).recordEvent();
        }
        if (!settings.isEnabled()) return;
        SelectorSettings.DeviceEntry profile = settings.findProfile(mac);
        boolean knobGatt = profile != null && "knob".equals(profile.kind) && adv.slot == 0;
        if ((gameSession.isActive() && !isReadyToRun())) removeTask("\u8bbe\u5907\u6216\u8f66\u578b\u5df2\u6539\u53d8");
        // The order of consumers matters: gesture session, throttled release, device key, gesture,
        // music card, then press dispatch. The first that takes the input ends handling.
        if (gameSession.handleInput(SelectorSettings.normalizeKey(mac), knobGatt, adv.deviceCode, device)) return;
        if (onMacChanged) return;
        if (handleDeviceKey(mac, adv.deviceCode, adv.slot)) return;
        if (tryHandleGesture(mac, adv.deviceCode, device)) return;
        // An open music card takes input from its own device and closes for any other.
        if ((cardPanel != null && cardPanel.isShowing())) {
            if (SelectorSettings.normalizeKey(mac).equals(activeCardKey)) { cardPanel.onKey(adv.deviceCode, device); return; }
            closeTransport();
        }

        int resolvedCode = adv.deviceCode;
        if (resolvedCode == 51) {
            List<String> syncWakeTouched = (ButtonActions.resolveActions(
                    settings, mac, bindKeyStore.getPreset(mac)));
            // A pending menu session, or a long-press wake over multi-press actions with a long
            // gesture, takes the long press. The long press only continues when it is set to fire
            // on press down.
            if (bondRegistry.isPending(mac, CarModels.getCurrent().id, settings.getCombinedRevision(mac)) || ("long".equals(settings.getTemporaryMenuWake(mac))
                    && ButtonActions.isMultiPress(syncWakeTouched)
                    && GestureSession.hasGesture("long", syncWakeTouched))) {
                logAndBroadcast("\u957f\u6309\u5df2\u7531\u4e34\u65f6\u83dc\u5355\u4f1a\u8bdd\u63a5\u7ba1");
                if (!settings.isLongPressOnDown(mac)) return;
            } else {
                if (adv.slot == 0 && handleQuietHold(mac, adv.source)) return;
                if (handleOutsideTalkHold(mac, adv.source)) return;
            }
            // The hold marked here is cleared by the next release from the same mac, or by a
            // throttled release.
            autoLock = true;
            evccError = mac;
            logAndBroadcast("\u8fdb\u5165\u6309\u4f4f\u72b6\u6001");
            // If the guard refuses, the hold stays marked but nothing runs. The later release then
            // goes through the normal path.
            if (!appStateController.tryBeginGatt(mac, adv.source, settings.isLongPressOnDown(mac))) return;
            // Removing the entry means the 1 s release guard above no longer applies to this mac
            // until a later release records a time again.
            lastSeenTimes.remove(mac);
            logAndBroadcast("\u957f\u6309\u6210\u7acb\u65f6\u89e6\u53d1\uff1b\u672c\u6b21\u91ca\u653e\u4e0d\u91cd\u590d\u6267\u884c");
            // The long press runs now as if released; the real release is then skipped.
            resolvedCode = 52;
        }
        if (adv.deviceCode == 52 && mac.equals(evccError)) {
            autoLock = false;
            evccError = "";
        }
        boolean handledByQuiet = handleInput(mac, adv.slot > 0 ? BleSwitchCodec.eventName(adv.slot, resolvedCode)
                : settings.getKeyGesture(resolvedCode, "mi".equals(info.kind)), resolvedCode, device);
        if (handledByQuiet) return;
        // Slotted switches run only their scenes and never fall through to direct control.
        if (adv.slot > 0) {
            String event = BleSwitchCodec.eventName(adv.slot, resolvedCode);
            List<SelectorSettings.FlowRule> scenes = (settings.findScenes(event, mac));
            if (scenes.isEmpty()) logAndBroadcast("\u7c73\u5bb6\uff1a\u672a\u914d\u7f6e " + SelectorSettings.getActionLabel(event));
            else runMenuChain(scenes, 0, resolvedCode, device,
                    new ActionContext(mac));
            return;
        }
        // resolvedCode is passed so that an early-fired long press runs as a release.
        dispatchDirectControl(mac, resolvedCode, device, "mi".equals(info.kind));
    }
}
