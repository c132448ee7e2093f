package com.lanvevio.jiplus;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KnobService extends Service {
    private static final long SCAN_INTERVAL_MS = 5000L;
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";
    public static final String ACTION_EVCC_SOURCES = "com.lanvevio.jiplus.EVCC_SOURCES";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";
    private DeviceRepository settings;
    private PeripheralProtocolStore bindKeyStore;
    private ButtonController session;
    RuleEngine carBridge;
    ControlBindingStore functionCatalog;
    private long lastScanTime;
    private boolean destroyed;
    private long lastEventTime;
    private int lastRobot;

    private long commandCounter;
    private boolean brightnessPending;
    private byte[] lastRgb;
    private ScanCallback scanCallback;
    private BleGattManager gattClient;
    private final InputState commandQueue = new InputState();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MiEventFilter actionQueue = new MiEventFilter();
    private final Map<String, String> deviceNames = new LinkedHashMap<>();
    private final Map<String, DeviceInfo> devices;
    private final Map<String, Integer> attemptCounts;
    private final BroadcastDeduplicator broadcastDeduplicator;

    private void handleAdvertisement(String mac, String name, byte[] bytes, int rssi,
                                     BluetoothDevice device, String algorithm) {
        if (settings == null || !settings.isEnabled() || destroyed) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, null, "service_not_listening");
            return;
        }
        BleSwitchCodec.AdvFrame rotaryFrame =
                BleSwitchCodec.parseAdvertisement(bytes, mac);
        // Pairing takes precedence over every other route, so a frame used for pairing never
        // reaches rules or dispatch.
        if (rotaryFrame != null && acquireCachedValue(rotaryFrame, mac)) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, null, "mi_pairing_consumed");
            return;
        }
        // Rules see every rotary frame not used for pairing, including ones the decrypt step below
        // then consumes.
        if (rotaryFrame != null && carBridge != null) {
            carBridge.scanBleRules(rotaryFrame, mac);
        }
        if (rotaryFrame != null && tryDecryptMiAdvertisement(rotaryFrame, mac, bytes, rssi)) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, null, "mi_protocol_consumed");
            return;
        }
        DeviceRepository.Profile profile = settings.findProfile(mac);
        // The profile name is used only for classification. info.name below still comes from the
        // advertised name or a default.
        String displayName = name != null && !name.isEmpty()
                ? name : (profile == null ? null : profile.name);
        boolean nameKnob = RemoteCodec.isKnobName(displayName);
        boolean nameSticker = RemoteCodec.isButtonName(displayName);
        RemoteCodec.AdvFrame switchFrame = RemoteCodec.parseAdvertisement(bytes);
        RemoteCodec.KeyFrame stickerFrame = RemoteCodec.parseKeyFrame(displayName, bytes);
        RemoteCodec.MiServiceData miFrame = RemoteCodec.findServiceData(bytes);
        boolean knob = nameKnob
                || (switchFrame != null && profile != null && "knob".equals(profile.kind));
        boolean sticker = nameSticker
                || (stickerFrame != null && profile != null && "sticker".equals(profile.kind));
        boolean mi = RemoteCodec.isSupportedDevice(name, miFrame)
                || (miFrame != null && profile != null && "mi".equals(profile.kind));
        if (!knob && !sticker && !mi && profile != null) {
            knob = "knob".equals(profile.kind) && switchFrame != null;
            sticker = "sticker".equals(profile.kind) && stickerFrame != null;
            mi = "mi".equals(profile.kind) && miFrame != null;
        }
        if (!knob && !sticker && !mi) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame, "unrecognized_or_incomplete");
            return;
        }
        // Only advertisements that were recognized refresh lastEventTime.
        lastEventTime = System.currentTimeMillis();
        DeviceInfo info = devices.get(mac);
        if (info == null) {
            info = new DeviceInfo();
            info.address = mac;
            devices.put(mac, info);
            logAndBroadcast("发现候选 " + (name == null ? "?" : name) + " " + mac + " rssi=" + rssi);
        }
        info.name = name != null
                ? name : (mi ? "Mi Button" : (knob ? "ZEEKR_knob" : "LKbutton"));
        String modelCode = BleSwitchCodec.modelFromDeviceType(
                RemoteCodec.resolveDeviceName(name, miFrame));
        // An empty model code keeps the earlier label.
        if (!modelCode.isEmpty()) info.label = modelCode;
        if (rotaryFrame != null && !MijiaPairing.formatMac(rotaryFrame.model).isEmpty()) {
            info.description = MijiaPairing.formatMac(rotaryFrame.model);
        }
        info.connected = BleSwitchCodec.isSupportedModel(info.label)
                || (miFrame != null && miFrame.pairingMode);
        info.kind = mi ? "mi" : (knob ? "knob" : "sticker");
        info.rssi = rssi;
        // Refreshed on every recognized advertisement, so it holds the latest sighting, not the
        // first.
        info.firstSeen = System.currentTimeMillis();
        info.device = device;
        // Later assignments win, so a Mi value overrides knob and sticker slots. If no frame
        // carries a slot, the previous value is kept.
        if (knob && !mi && switchFrame != null && switchFrame.extra1 >= 0) info.slot = switchFrame.extra1;
        if (sticker && !mi && stickerFrame != null && stickerFrame.data >= 0) info.slot = stickerFrame.data;
        if (miFrame != null && miFrame.value >= 0) info.slot = miFrame.value;
        // Only the current device pushes battery, and only on change. slot starts at -1 and
        // battery at -2, so the first non-negative slot always triggers an update.
        if (info.slot >= 0 && mac.equals(settings.getCurrentMac())
                && info.slot != info.battery) {
            info.battery = info.slot;
            lastRobot = info.slot;
            settings.setBattery(info.slot);
            if (mac.equals(session.getDisplayedMac())) session.showBattery(info.slot);
            Intent battery = new Intent("com.lanvevio.jiplus.BATTERY");
            battery.setPackage(getPackageName());
            battery.putExtra("battery", info.slot);
            sendBroadcast(battery);
        }
        if (knob && !mi && switchFrame != null) {
            info.status = RemoteCodec.formatVersion(
                    switchFrame.extra2, switchFrame.extra3, switchFrame.extra4);
        }
        long now = System.currentTimeMillis();
        // Candidate broadcasts are limited to one per 500 ms per device. lastSeen starts at 0, so
        // the first one always passes.
        if (now - info.lastSeen >= 500L) {
            info.lastSeen = now;
            Intent candidate = new Intent("com.lanvevio.jiplus.CANDIDATE");
            candidate.setPackage(getPackageName());
            candidate.putExtra("mac", mac);
            candidate.putExtra("name", info.name);
            candidate.putExtra("kind", info.kind);
            candidate.putExtra("rssi", info.rssi);
            candidate.putExtra("battery", info.slot);
            sendBroadcast(candidate);
        }
        // Disabled devices are still tracked and broadcast as candidates; only their actions are
        // suppressed.
        if (profile != null && !settings.isDeviceEnabled(mac)) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame, "device_disabled");
            return;
        }
        if (profile != null && knob && !mi && settings.isKnobNavigable(mac)) {
            commandQueue.setStartedAt(mac, SystemClock.elapsedRealtime());
        }
        if (knob && !mi && profile != null) {
            onDeviceDetected(device, switchFrame);
        }
        if (knob && !mi && switchFrame != null) {
            // Reported before the checks below, so a frame that is then dropped still shows as
            // routed.
            sendStickerPacket(algorithm, mac, name, bytes, rssi, null, "routed_as_knob");
            if (!updateLastValue(mac, switchFrame.rawType)) return;
            // Device code 0x33 arriving by advertisement is dropped, as the log line states.
            if (switchFrame.deviceCode == 0x33 && "adv".equals(switchFrame.source)) {
                logAndBroadcast("广播长按按下忽略(协议规定广播侧不可靠)");
                return;
            }
            dispatchFrame(mac, info, switchFrame, bytes, rssi);
        } else if (sticker && !mi && stickerFrame != null) {
            int stickerKey = RemoteCodec.toKeyCode(stickerFrame);
            if (stickerKey >= 0) {
                // Duplicates are reported with their own reason before returning, so they stay
                // visible in the packet log.
                boolean acceptEvent = broadcastDeduplicator.shouldSend(
                        mac, stickerFrame, SystemClock.elapsedRealtime());
                sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame,
                        acceptEvent ? "input_ready" : "duplicate_continuous_broadcast");
                if (!acceptEvent) return;
                // Sticker keys are rewritten as an AdvFrame so that dispatchFrame handles every
                // device kind the same way.
                RemoteCodec.AdvFrame syntheticFrame = new RemoteCodec.AdvFrame();
                syntheticFrame.deviceCode = stickerKey;
                syntheticFrame.rawType = stickerFrame.param;
                syntheticFrame.extra5 = 1;
                syntheticFrame.extra1 = stickerFrame.data;
                syntheticFrame.source = "adv-sticker";
                dispatchFrame(mac, info, syntheticFrame, bytes, rssi);
            } else if (stickerFrame.isType3) {
                sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame, "pairing_advertisement");
                logAndBroadcast("灵动贴长按配对帧，未触发车控动作");
            } else if (stickerFrame.keyCode == 3 || stickerFrame.keyCode == 4) {
                sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame, "long_press_pairing_only");
                logAndBroadcast("灵动贴长按仅用于配对，未触发车控动作");
            }
        } else if (mi && miFrame != null) {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, null, "routed_as_mi");
            // Without a slot, an encrypted Mi advertisement cannot be used until a protocol and
            // BindKey are configured. The message is logged once per device.
            if (miFrame.pairingMode && miFrame.slot < 0) {
                logDeviceOnce(mac, "米家加密广播：请在外设适配中配置协议和 BindKey");
                return;
            }
            if (miFrame.slot >= 0) {
                deviceNames.put(mac, "已收到按钮操作："
                        + RemoteCodec.keyName(RemoteCodec.toClickCode(miFrame.slot)));
                Integer seqObj = attemptCounts.get(mac);
                // The Mi frame's status works as a per-device sequence: an advertisement repeating
                // the last status seen for this mac is dropped. The status text above is still
                // refreshed first.
                if (seqObj != null && seqObj == miFrame.status) return;
                attemptCounts.put(mac, miFrame.status);
                RemoteCodec.AdvFrame syntheticFrame = new RemoteCodec.AdvFrame();
                syntheticFrame.deviceCode = RemoteCodec.toClickCode(miFrame.slot);
                syntheticFrame.rawType = miFrame.status;
                syntheticFrame.extra5 = 1;
                syntheticFrame.extra1 = miFrame.value;
                syntheticFrame.source = "adv-mi";
                dispatchFrame(mac, info, syntheticFrame, bytes, rssi);
            }
        } else {
            sendStickerPacket(algorithm, mac, name, bytes, rssi, stickerFrame, "unrecognized_or_incomplete");
        }
    }

    private void deliverPendingWithKey(PendingRequest pending, String automation, String automationName) {
        postRequest(pending, automation, automationName);
    }

    private void tryAutoBind(String mac, long registrationVersion,
                             long schemeVersion, String automation,
                             String key, String fileName) {
        // Any change to license, device activity, either revision or the current car model since
        // this was scheduled cancels it silently.
        if (destroyed || !LicenseManager.isLicensed(this) || !settings.isEnabled()
                || !settings.isActiveDevice(mac)
                || !settings.matchesDeviceRevision(mac, registrationVersion)
                || settings.getEnabledRevision() != schemeVersion
                || !automation.equals(CarModels.getCurrent().key)) return;
        ControlConfig state = settings.getDeviceOperation(mac);
        KeyPlans.KeyConfig config = state.activeButtonTemplate();
        // The stored plan must still be multi-plan and match both the key id and the selected file
        // name.
        if (!state.valid || config == null || !config.hasMultiplePlans()
                || !config.id.equals(key) || !config.selected.equals(fileName)) return;
        String profileName = config.layout;
        // The layout must still match the scheme detected from the current actions. A mismatch
        // means the mapping changed.
        if (!profileName.equals(KeyPlans.detectScheme(
                ButtonActions.resolveActions(settings, mac,
                        settings.resolveBrand(mac))))) return;
        // A plan-specific action takes priority over the local function lookup.
        String f = config.selectedPlan().actionFor(config.selfSwitch);
        if (f != null) {
            runMappedAction(mac, config.selectedPlan(), f, config.selfSwitch, 0x31);
            return;
        }
        String action = KeySchemeManager.resolveLocalFunction(settings, mac, config);
        if (action.isEmpty()) return;
        ActionContext context = new ActionContext(mac, config.selfSwitch);
        // "@existing" runs the saved scenes for the self switch instead of a single action.
        if ("@existing".equals(action)) {
            runMenuChain(settings.findScenes(config.selfSwitch, mac), 0, 0x31, 0, context);
            return;
        }
        runActionNested(action, 0x31, 0, false, 0, context);
    }

    private void handleTouchEvent(String mac, KnobConfig navigation, String direction, int action, int value) {
        // With doubleReturn, a double gesture in any mode returns to locked browsing.
        if (navigation.doubleReturn && "double".equals(direction)) {
            navigation.mode = "locked";
            settings.setKnobNav(mac, navigation);
            onDeviceRemoved(mac);
            session.setSelectorDuration(settings.getSelectorDuration());
            session.showToast("已回到锁定浏览", true);
            return;
        }
        if ("gesture".equals(navigation.mode)) {
            session.dismissSelector();
            String gestureAction = navigation.gestureAction(direction);
            ActionContext context = new ActionContext(mac, "", true);
            if (gestureAction.startsWith("fn:")) {
                ControlBindingStore.Binding function = functionCatalog.findByAction(gestureAction);
                if (function == null || !EvccPropertyHelper.isSelectedForCar(function)) return;
                runActionNested(gestureAction, action, value, false, 0, context);
            } else if (gestureAction.startsWith("scene:")) {
                // "scene:" prefix is followed by the flow rule id
                DeviceRepository.FlowRule scene = null;
                for (DeviceRepository.FlowRule rule : settings.getFlowRules()) {
                    // 6 is the length of "scene:".
                    if (rule.id.equals(gestureAction.substring(6))) {
                        scene = rule;
                        break;
                    }
                }
                if (scene == null) return;
                runMenuChain(Collections.singletonList(scene), 0, action, value, context);
                if (scene.announce && !scene.silent) {
                    showHint(mac, direction, scene.name, false);
                }
            }
            return;
        }
        boolean knobClick = RemoteCodec.isRotationKey(action);
        // Outside gesture mode only rotations and clicks are handled.
        if (!knobClick && !"click".equals(direction)) return;
        List<ControlBindingStore.Binding> functions = new ArrayList<>();
        List<String> selectedKeys = new ArrayList<>();
        for (String key : navigation.group) {
            ControlBindingStore.Binding function =
                    functionCatalog.findById(key);
            if (function != null && EvccPropertyHelper.isSelectedForCar(function)) {
                functions.add(function);
                selectedKeys.add(key);
            }
        }
        int cycleIndex = KnobConfig.cyclicIndex(selectedKeys,
                settings.getKnobCycleCurrent(mac), !knobClick);
        if (cycleIndex >= 0) {
            ControlBindingStore.Binding function = functions.get(cycleIndex);
            settings.setKnobCycleCurrent(mac, function.id);
            List<ControlBindingStore.Binding> window = new ArrayList<>();
            // The wheel window is previous, current and next, wrapping around. For 5 functions at
            // index 0 that is 4, 0, 1. With 2 functions only current and next are shown, and with
            // 1 only current.
            if (functions.size() > 2) {
                window.add(functions.get((cycleIndex + functions.size() - 1)
                        % functions.size()));
            }
            window.add(function);
            if (functions.size() > 1) {
                window.add(functions.get((cycleIndex + 1) % functions.size()));
            }
            ControlBindingStore.Binding rotationTarget = navigation.musicLock
                    ? createMediaVolumeControl() : function;
            session.showFunctionWheel(window, function.id, rotationTarget);
            // A click ends any rotary adjusting state.
            if (!knobClick) session.setAdjusting(false);
            if (knobClick && navigation.musicLock) {
                adjustRotary(rotationTarget, value);
                return;
            }
            if (knobClick && !navigation.musicLock) {
                String mapped = ActionCodes.resolveDirectionAction(function, direction);
                if ("@adjust".equals(mapped)) adjustRotary(function, value);
                else if (!"NONE".equals(mapped)) runActionNested(mapped, action, value, false, 0, new ActionContext(mac));
            }
        }
        // Reached with music lock only when no selectable function exists, because the branch
        // above returns. Rotation then still adjusts media volume.
        if (knobClick && navigation.musicLock) {
            ControlBindingStore.Binding volume = createMediaVolumeControl();
            session.showFunctionWheel(
                    Collections.singletonList(volume), volume.id, volume);
            adjustRotary(volume, value);
        }
    }

    private void dispatchFunction(ControlBindingStore.Binding binding, String mac, String name,
                                  String status, boolean air, boolean show, boolean fail, boolean sendIfDisconnected) {
        String value = formatValue(binding, status, air, show);
        dispatchRotation(mac, name, status, value, fail, sendIfDisconnected);
    }

    private boolean restoreNativeLighting(String mac) {
        // Brightness and RGB state are reset before the capability check, so they are cleared even
        // when this returns false.
        commandCounter++;
        brightnessPending = false;
        lastRgb = null;
        resetTimers();
        if (RemoteCodec.buildCmdType6IfCapable(settings.getDeviceNameOf(mac), false) == null
                || !settings.hasCapabilityFlags(mac)) {
            logAndBroadcast("当前设备协议未定义关闭自定义 RGB 指令");
            return false;
        }
        // Sending needs the GATT client to already be bound to this mac, compared by normalized
        // key.
        boolean sent = gattClient != null
                && DeviceRepository.normalizeKey(mac).equals(gattClient.getAddress())
                && gattClient.sendStoredCode();
        logAndBroadcast(sent ? "灯效：已关闭自定义 RGB，恢复设备原生灯效"
                : "灯效恢复失败：GATT 未就绪，请重新验证");
        return sent;
    }

    private boolean tryDecryptMiAdvertisement(BleSwitchCodec.AdvFrame frame, String adapterMac,
                                              byte[] rawData, int rssi) {
        if (bindKeyStore == null) return false;
        for (DeviceRepository.Profile saved : settings.loadProfiles()) {
            String selectedModel = bindKeyStore.getPreset(saved.mac);
            if (!BleSwitchCodec.isSupportedModel(selectedModel)
                    || !frame.matchesMac(adapterMac, saved.mac)) continue;
            // An inactive device still consumes the frame, so it is neither decoded nor
            // dispatched.
            if (!settings.isActiveDevice(saved.mac)) return true;
            lastEventTime = System.currentTimeMillis();
            String actualModel = BleSwitchCodec.modelForCode(frame.productId);
            String verifiedModel =
                    BleSwitchCodec.modelForProductId(frame.productId, selectedModel);
            BleSwitchCodec.DecodeResult decrypted =
                    BleSwitchCodec.decodeFrame(
                            frame, adapterMac, verifiedModel, bindKeyStore.getKey(saved.mac));
            BleSwitchCodec.KeyEvent2 event = decrypted.event;
            if (event == null) {
                if (decrypted.status == BleSwitchCodec.ParseStatus.AUTH_FAILED) {
                    deviceNames.put(saved.mac,
                            "本次广播未通过密钥校验：请核对本设备的 MAC 和 BindKey");
                    logDeviceOnce(saved.mac,
                            "米家广播未通过密钥校验，请核对本设备的 MAC 和 BindKey");
                } else if (decrypted.status == BleSwitchCodec.ParseStatus.INVALID_FRAME) {
                    logDeviceOnce(saved.mac, "收到暂不支持的米家广播格式，继续等待按键");
                } else if (decrypted.status == BleSwitchCodec.ParseStatus.AUTHENTICATED
                        && !getStatusMessage(saved.mac).startsWith("已解析按键")) {
                    deviceNames.put(saved.mac, "本设备密钥验证通过，等待支持的按键操作");
                }
                return true;
            }
            // When the verified product id points to another model, the preset is switched and the
            // binding revision bumped. Per-device filter and sequence state is cleared so old
            // counters don't suppress the first event under the new model.
            if (!actualModel.isEmpty() && bindKeyStore.trySetPreset(saved.mac, actualModel)) {
                settings.bumpBindingRevision2(saved.mac);
                actionQueue.clearKey(saved.mac);
                attemptCounts.remove(saved.mac);
                onDeviceRemoved(saved.mac);
                logAndBroadcast("已按验证通过的型号识别为" + ModelCatalog.getModelName(actualModel)
                        + "，原按键绑定保留 mac=" + saved.mac);
            }
            deviceNames.put(saved.mac, event.key > 0
                    ? "已解析按键：" + BleSwitchCodec.eventDescription(
                    BleSwitchCodec.eventName(event.key, event.action))
                    : "已收到旋转数值，等待完整旋转事件");
            if (event.alternate) logDeviceOnce(saved.mac, "米家组合旋转方向待实物核对，仅等待后续数值帧");
            // The filter decides by frame counter and time; a null result means the event is not
            // dispatched.
            BleSwitchCodec.KeyEvent2 effectiveEvent = actionQueue.acceptKeyEvent(
                    saved.mac, frame.frameCounter(), event,
                    bindKeyStore.isAngleEnabled(saved.mac), SystemClock.elapsedRealtime());
            if (effectiveEvent == null) return true;
            DeviceInfo status = devices.get(saved.mac);
            if (status == null) {
                String address;
                status = new DeviceInfo();
                status.address = (address = saved.mac);
                devices.put(address, status);
            }
            status.name = actualModel.isEmpty()
                    ? saved.name : ModelCatalog.getModelName(actualModel);
            status.label = verifiedModel;
            status.connected = true;
            status.kind = "mi";
            status.rssi = rssi;
            status.firstSeen = System.currentTimeMillis();
            RemoteCodec.AdvFrame decoded = new RemoteCodec.AdvFrame();
            decoded.deviceCode = effectiveEvent.action;
            decoded.slot = effectiveEvent.key;
            decoded.rawType = frame.flags;
            // Only the magnitude is forwarded; the action code carries the event type.
            decoded.extra5 = Math.abs(effectiveEvent.value);
            decoded.source = "adv-mi-encrypted";
            dispatchFrame(saved.mac, status, decoded, rawData, rssi);
            return true;
        }
        return false;
    }

    private void scheduleDeviceUpdate(String action, String mac) {
        mainHandler.post(() -> handleAppCommand(action, mac));
    }

    private void completePendingQuietly(PendingRequest pending) {
        completePending(pending, "");
    }

    private String getScreenStatusText() {
        String status = session == null ? "" : session.getScreenStatus();
        // A null or empty screen status falls back to a fixed message.
        return status == null || status.length() == 0 ? "无法显示到所选屏幕" : status;
    }

    static final class PendingRequest {
        final ControlBindingStore.Binding action; final String mac, actionId; final long timestamp; String status = "", detail;
        Runnable completionTask, timeoutTask; boolean cancelled;
        PendingRequest(ControlBindingStore.Binding action, String mac, String actionId, long timestamp, String detail) {
            // A null detail is stored as an empty string.
            this.action = action; this.mac = mac; this.actionId = actionId; this.timestamp = timestamp; this.detail = detail == null ? "" : detail;
        }
    }

    public static final class DeviceInfo {
        public String address, name, label = "", description = "", note = "", kind;
        // battery: -2 until a level has been reported
        public boolean connected; public int rssi, slot = -1, battery = -2;
        public long firstSeen, lastSeen;
        public String status = ""; public BluetoothDevice device;
    }

}
