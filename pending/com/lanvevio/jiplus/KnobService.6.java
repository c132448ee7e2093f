package com.lanvevio.jiplus;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class KnobService extends Service {
    public static final String ACTION_LOG_UPLOAD = "com.lanvevio.jiplus.LOG_UPLOAD";
    public static final String ACTION_EVCC_DIRECTORY = "com.lanvevio.jiplus.EVCC_DIRECTORY";
    public static final String ACTION_EVCC_DETAIL = "com.lanvevio.jiplus.EVCC_DETAIL";
    public static final String ACTION_EVCC_STATUS = "com.lanvevio.jiplus.EVCC_STATUS";
    public static final String ACTION_EVCC_RESULT = "com.lanvevio.jiplus.EVCC_RESULT";
    private static final long DUPLICATE_WINDOW_MS = 35L;
    private FloatingSelector auxSelector;
    private boolean overlayPinned;
    private PendingRequest currentRequest;
    private long sessionVersion;
    private SelectorSettings settings;
    private RotaryPickerOverlay activeSession;
    FunctionCatalog functionCatalog;
    CarFeatureController featureController;
    private boolean menuLoopActive;
    private FloatingSelector session;
    private CardPanel cardPanel;
    private boolean started;
    private boolean active;
    private BoundController boundController;
    RuleEngine carBridge;
    GestureAccess gestures;
    long operationVersion;
    private int retryCount;
    private ModeCatalog modeCatalog;
    private boolean exclusiveActive;
    private ScanCallback scanCallback;
    private final KeyEventDebouncer keyDebouncer = new KeyEventDebouncer();
    private final IBinder binder = new LocalBinder();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ReconnectGuard commandQueue = new ReconnectGuard();
    private final ModeFlags.SuppressedKeys suppressedKeys = new ModeFlags.SuppressedKeys();
    private final Map<String, DeviceInfo> devices;
    private final Map<String, Integer> attemptCounts;
    private final ButtonStateCache buttonStates;
    private final Map<String, Long> lastSeenByMac;
    private final Map<String, Long> expiryByMac;
    private final Map<String, Long> scopedTimestamps;
    private String activeCardKey;
    private final Map<JiplusLinkClient, String> linkLabels;
    private final FeatureToggles featureToggles;
    private String exclusiveMac;
    private final Map<String, Long> knownRevisions;
    private final ActionPolicy actionPolicy;
    private final HitCounter hitCounter;
    private final Map<String, MenuNavigator> menuStates;
    private String currentMenuKey;
    private String menuStateKey;
    private String menuBindingKey;

    public static final class DeviceInfo {
        public boolean connected;
        public String address;
        public String firmware;
        public String hardware;
        public int keyCode;
        public long firstSeen;
        public long lastSeen;
        public BluetoothDevice device;
        public String name = "";
        public String type = "";
        public String source = "";
        public int level = -1;
        public String protocol = "";
        public int rssi = -2;
    }

    static final class PendingRequest {
        Runnable retry;
        Runnable timeout;
        boolean finished;
        String error = "";
        final FunctionCatalog.BuiltInFunction function;
        final String mac;
        final String featureId;
        final long revision;
        String expected;

        PendingRequest(FunctionCatalog.BuiltInFunction function, String mac, String featureId, long revision,
                String expected) {
            this.function = function;
            this.mac = mac;
            this.featureId = featureId;
            this.revision = revision;
            // expected is normalised to "", so isEmpty and equals later never see null.
            this.expected = expected == null ? "" : expected;
        }
    }

    private void onLinkFinished(JiplusLinkClient client, BooleanSupplier isCurrent, FunctionCatalog.BuiltInFunction function,
            Bundle result, String message) {
        // The client is released before the staleness check, so a stale link is still closed.
        linkLabels.remove(client);
        client.close();
        if (!Guards.check(isCurrent)) {
            return;
        }
        // A null message falls back to the result's "message" entry, with a fixed default.
        String text = message == null ? result.getString("message", "\u5df2\u5b8c\u6210") : message;
        logAndBroadcast("\u5409\u542c\uff1a" + text);
        showToast(text, true);
        publishFunctionResult(function, "app", "", text, false, true, false, false);
    }

    private void onPropertyRecordLoaded(PropertyRequests.Query query, PropertyLookup.Callback callback,
            EvccPropertyRecord record, String error) {
        // A fresh, error-free lookup with a descriptor triggers a second fetch by canonical id.
        // Cached or failed results are delivered as they are.
        if (error == null && !query.cached) {
            if (record != null && record.descriptor != null) {
                EvccPropertySelector selector = new EvccPropertySelector(record.descriptor.canonicalId,
                        record.resolvedSource, query.scope);
                featureController.fetchProperties(Collections.singletonList(selector), true,
                        (list, message) -> deliverPropertyRecords(callback, list, message));
                return;
            }
            // A fresh lookup without a descriptor delivers a null record with a not-found message.
            callback.deliver(null, "\u672c\u8f66\u672a\u627e\u5230\u8fd9\u9879\u5c5e\u6027");
            return;
        }
        callback.deliver(record, error);
    }

    private void showSchemePicker(String mac, PlanCatalog.PlanSet planSet, String token, long tokenRevision) {
        // Other pickers, auto-lock, the aux selector and overlays are all cleared before the
        // picker opens.
        closePicker();
        cancelAutoLock();
        dismissAuxSelector();
        clearOverlays();
        String vin = CarModels.current().vin;
        String buttonKey = buildButtonKey(mac);
        long revision = settings.revision(mac);
        List<String> titles = new ArrayList<>();
        int selectedIndex = 0;
        // selectedIndex stays 0 when no plan id matches currentId.
        for (int i = 0; i < planSet.plans.size(); i++) {
            PlanCatalog.Plan plan = planSet.plans.get(i);
            titles.add(plan.info().title + (plan.id.equals(planSet.currentId) ? " \u00b7 \u5f53\u524d" : ""));
            if (plan.id.equals(planSet.currentId)) {
                selectedIndex = i;
            }
        }
        String longFunction = planSet.current().functionFor("long");
        // The shortcut entry sits after the plans. With 3 plans it is position 3.
        if (!longFunction.isEmpty()) {
            titles.add("\u672c\u5957\u5feb\u6377\uff1a" + describeFunction(longFunction));
        }
        FloatingSelector selector = session;
        if (selector != null) {
            selector.hide();
        }
        // The picker stays valid only while the VIN, revision, button key and token captured here
        // still match.
        RotaryPickerOverlay picker = new RotaryPickerOverlay(this, mac, true,
                () -> isCombinedMatch(mac, vin, revision, buttonKey, token, tokenRevision),
                position -> onSchemePicked(planSet, mac, longFunction, vin, position),
                () -> resetKey(mac));
        activeSession = picker;
        if (!picker.show("\u9009\u62e9\u65cb\u94ae\u65b9\u6848", titles, selectedIndex)) {
            showHint(mac, "long",
                    "\u65e0\u6cd5\u663e\u793a\u65b9\u6848\u9009\u62e9\uff0c\u8bf7\u68c0\u67e5\u5409+\u60ac\u6d6e\u7a97\u6743\u9650",
                    false);
        }
    }

    // 设备配置版本变化时，清理该设备的全部缓存状态
    private void pruneChangedDevices() {
        for (SelectorSettings.DeviceEntry entry : settings.deviceList()) {
            String mac = entry.address;
            long revision = settings.revision(mac);
            // put always stores the current revision, so the next pass compares against this one
            // even when the device is purged below.
            Long previous = knownRevisions.put(mac, revision);
            // && binds tighter than ||, so a device is kept only when settings report it up to
            // date and it is either new or its revision is unchanged. A new device that is not up
            // to date is purged.
            if (previous != null && previous.longValue() == revision && settings.isUpToDate(mac)
                    || previous == null && settings.isUpToDate(mac)) {
                continue;
            }
            FloatingSelector aux = auxSelector;
            if (aux != null && mac.equals(aux.currentMac())) {
                dismissAuxSelector();
            }
            keyDebouncer.forget(mac);
            RuleEngine engine = carBridge;
            if (engine != null) {
                engine.reset(mac);
            }
            CarFeatureController controller = featureController;
            if (controller != null) {
                controller.invalidate(mac + "|");
            }
            commandQueue.clear(mac);
            attemptCounts.remove(mac);
            buttonStates.remove(mac);
            // Entries whose keys start with the address are dropped, so per-button keys derived
            // from it go too.
            removeKeysWithPrefix(lastSeenByMac, mac);
            removeKeysWithPrefix(expiryByMac, mac);
            // These keys carry the address as a suffix after "/", unlike the prefix-keyed maps
            // above. Removing through the iterator avoids a ConcurrentModificationException.
            Iterator<String> iterator = scopedTimestamps.keySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().endsWith("/" + mac)) {
                    iterator.remove();
                }
            }
            suppressedKeys.clear(mac);
            forgetDevice(mac);
            // Exclusive mode held by this device is released and its address reset to "" rather
            // than null.
            if (mac.equals(exclusiveMac)) {
                exclusiveActive = false;
                exclusiveMac = "";
            }
            BoundController bound = boundController;
            if (bound != null && mac.equals(bound.mac())) {
                releaseBoundController();
            }
            // The pin is cleared both in memory and in stored settings, so a reload does not
            // re-pin the selector to a device whose configuration changed.
            FloatingSelector selector = session;
            if (selector != null && mac.equals(selector.currentMac())) {
                overlayPinned = false;
                settings.setPinned(mac, false);
                session.hide();
                session.setCurrentMac("");
            }
        }
    }

    private void handleLockedKey(String mac, int keyCode, int direction) {
        String button = settings.buttonName(keyCode, false);
        LockState lockState = settings.lockState(mac);
        if (!"locked".equals(lockState.state)) {
            handleUnlockedKey(mac, lockState, button, keyCode, direction);
            return;
        }
        // The menu is reset before routing, so every locked key starts from a fresh menu.
        session.resetMenu();
        int route = KeyRouting.route(button, settings.lockMode(mac), settings.lockTarget(mac), session.isAttached(),
                session.isMinimized(), overlayPinned);
        List<SelectorSettings.FlowRule> rules;
        String message;
        ActionContext context;
        // Route 6 runs the locked rules. With none configured, it logs and stops.
        if (route == 6) {
            rules = settings.lockedRules(button, mac);
            if (rules.isEmpty()) {
                message = "\u672a\u9009\u4e2d\u529f\u80fd\uff0c\u672a\u914d\u7f6e " + SelectorSettings.describeButton(button);
                logAndBroadcast(message);
                return;
            }
            context = new ActionContext(mac);
        } else {
            // Route 1 only restores or wakes the overlay. This input never runs a function.
            if (route == 1) {
                if (session.isMinimized() && session.selectedFunction() != null) {
                    FloatingSelector selector = session;
                    selector.showFunction(selector.selectedFunction());
                } else {
                    session.wake(settings.wakeTarget());
                }
                message = "\u5524\u9192\u60ac\u6d6e\u5c42\uff0c\u672c\u6b21\u8f93\u5165\u4e0d\u6267\u884c\u529f\u80fd\u52a8\u4f5c";
                logAndBroadcast(message);
                return;
            }
            if (route == 2) {
                openSelector();
                return;
            }
            if (route == 3) {
                stepSelection(direction);
                return;
            }
            if (route == 4) {
                closeSelector();
                return;
            }
            if (route != 5) {
                return;
            }
            // Route 5 expects a selected function; its id is read without a null check.
            FunctionCatalog.BuiltInFunction selected = session.selectedFunction();
            rules = settings.functionRules(button, mac, selected.id);
            if (!session.isAttached()) {
                session.showFunction(selected);
            }
            // Without rules, the built-in action applies: "@adjust" adjusts the current value and
            // "NONE" does nothing.
            if (rules.isEmpty()) {
                String action = KeyRouting.actionFor(selected, button);
                if ("@adjust".equals(action)) {
                    adjustCurrent(direction);
                    return;
                }
                if (!"NONE".equals(action)) {
                    runActionNested(action, keyCode, direction, false, 0, new ActionContext(mac));
                    return;
                }
                return;
            }
            context = new ActionContext(mac);
        }
        // Routes 5 and 6 with rules both run the chain from index 0.
        runMenuChain(rules, 0, keyCode, direction, context);
    }

    final void postCombinedFeedback(String mac, String button, String message, String artwork, boolean forced,
            boolean announce) {
        String vin = CarModels.current().vin;
        // Versions and VIN are captured now, so deferred work can tell whether the session changed
        // before it runs.
        long version = sessionVersion;
        long operation = operationVersion;
        boolean rotation;
        // A null button counts as non-rotation, because equals on null is false and endsWith is
        // guarded.
        if (!"rotate".equals(button) && !"left".equals(button) && !"right".equals(button)
                && (button == null || !button.endsWith("_rotate"))) {
            rotation = false;
        } else {
            rotation = true;
        }
        if (!artwork.isEmpty() && settings.artworkEnabled()) {
            FloatingSelector selector = session;
            if (selector != null) {
                // Rotation shows artwork at once. Other buttons defer it through the main handler
                // behind the version check.
                if (rotation) {
                    selector.showArtwork(artwork, false);
                } else {
                    mainHandler.post(() -> updateIfSessionMatches(version, operation, vin, artwork));
                }
            }
        }
        if (!announce) {
            return;
        }
        mainHandler.post(() -> announceCombined(vin, rotation, message, forced));
    }

    private void reportAutoRunSkipped(ActionContext context, String reason) {
        // An empty reason reports nothing.
        if (!reason.isEmpty()) {
            logAndBroadcast("\u81ea\u52a8\u6267\u884c\u672a\u8fd0\u884c\uff1a" + reason);
            if (context != null && context.tracked) {
                updateAutoRunStatus(context, "\u672a\u6267\u884c\uff1a" + reason);
            }
        }
    }

    private void cancelRequestFor(String mac) {
        PendingRequest request = currentRequest;
        // Only a request belonging to this device is cancelled.
        if (request != null && mac.equals(request.mac)) {
            cancelCurrentRequest();
        }
    }

    private void showOutsideCallMenu(String mac) {
        closePicker();
        String vin = CarModels.current().vin;
        String buttonKey = buildButtonKey(mac);
        long revision = settings.revision(mac);
        List<String> choices = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (FunctionCatalog.BuiltInFunction function : functionCatalog.functions()) {
            // Hold-type talk functions are left out of this menu.
            if (OutsideTalk.isAvailable(function) && AudioFunctions.isTalkType(function.type)
                    && !"outside_talk_hold".equals(function.type)) {
                choices.add("fn:" + function.id);
                titles.add(function.title
                        + ("outside_talk_toggle".equals(function.type) ? " \u00b7 \u5f00\u59cb\uff0f\u505c\u6b62"
                        : " \u00b7 \u5f00\u59cb"));
            }
        }
        // The stop entry is added to both lists with an empty choice, so positions stay aligned.
        titles.add("\u505c\u6b62\u672c\u65cb\u94ae\u7684\u8f66\u5916\u558a\u8bdd");
        choices.add("");
        RotaryPickerOverlay picker = new RotaryPickerOverlay(this, mac, false,
                () -> matchTrigger(mac, vin, revision, buttonKey),
                position -> applyListItem(choices, mac, position), null);
        activeSession = picker;
        if (!picker.show("\u8f66\u5916\u558a\u8bdd\u63a7\u5236", titles, 0)) {
            showHint(mac, "long",
                    "\u65e0\u6cd5\u663e\u793a\u558a\u8bdd\u63a7\u5236\uff0c\u8bf7\u68c0\u67e5\u60ac\u6d6e\u7a97\u6743\u9650",
                    false);
        }
    }

    private boolean tryHandleGesture(String mac, int keyCode, int direction) {
        if (trySwitchCurrent(mac, keyCode)) {
            return true;
        }
        ControlConfig config = settings.controlConfig(mac);
        PlanCatalog.PlanSet planSet = config.planSet();
        RotaryPickerOverlay picker = activeSession;
        // A picker opened for another device is closed before this key is handled.
        if (picker != null && picker.isShowing() && !mac.equals(activeSession.mac)) {
            closePicker();
        }
        RotaryPickerOverlay current = activeSession;
        // A picker for this device closes and swallows the key when schemes are off or there is no
        // plan set.
        if (current != null && current.isShowing() && mac.equals(activeSession.mac)
                && (!config.schemeEnabled || planSet == null)) {
            closePicker();
            return true;
        }
        if (config.schemeEnabled && planSet != null) {
            // Returning true consumes the key while the scheme is not ready, so it never falls
            // through to other handling.
            if (!settings.isSchemeReady(mac)) {
                return true;
            }
            List<String> buttons = ButtonLayouts.buttons(settings, mac, settings.layoutFor(mac));
            // Scheme handling needs a layout with click, left and right. Other layouts log a
            // mismatch and still consume the key.
            if (buttons.contains("click") && buttons.contains("left") && buttons.contains("right")) {
                // 51 is remapped to 52 only when templates are enabled both in settings and in the
                // toggles. Otherwise the key is swallowed.
                if (keyCode == 51) {
                    if (!settings.isTemplateEnabled(mac) || !featureToggles.isEnabled(mac, "template", true)) {
                        return true;
                    }
                    keyCode = 52;
                }
                String button = settings.buttonName(keyCode, false);
                if (!buttons.contains(button)) {
                    return true;
                }
                RotaryPickerOverlay open = activeSession;
                if (open != null && open.isShowing()) {
                    if (mac.equals(activeSession.mac)) {
                        // While this device's picker is open, 52 starts a switch only if the plan
                        // set supports it and the picker is not editing. Every other key goes to
                        // the picker.
                        if (planSet.supportsSwitch() && !activeSession.editing && keyCode == 52) {
                            startSwitch(mac, planSet);
                        } else {
                            activeSession.onKey(keyCode, direction);
                        }
                        return true;
                    }
                    closePicker();
                }
                if (planSet.supportsSwitch() && keyCode == 52) {
                    startSwitch(mac, planSet);
                    return true;
                }
                CardPanel panel = cardPanel;
                // Returning false leaves the key to the caller while this device's card panel is
                // showing.
                if (panel != null && panel.isShowing() && mac.equals(activeCardKey)) {
                    return false;
                }
                // A menu owned by another device is hidden and both menu keys are cleared before
                // this device takes over.
                if (!currentMenuKey.isEmpty() && !mac.equals(currentMenuKey)) {
                    FloatingSelector selector = session;
                    if (selector != null) {
                        selector.hide();
                    }
                    currentMenuKey = "";
                    menuStateKey = "";
                }
                PlanCatalog.Plan plan = planSet.current();
                // The loop counts as active only when the flag, menu key, button binding and
                // selector device all match this device and the selector is showing.
                boolean inLoop = menuLoopActive && mac.equals(currentMenuKey)
                        && buildButtonKey(mac).equals(menuBindingKey) && mac.equals(session.currentMac())
                        && session.isShowing();
                // Plans without a menu dispatch the button's function directly and record the
                // gesture with the plan id.
                if (!plan.info().menu && !inLoop) {
                    RuleEngine engine = carBridge;
                    if (engine != null) {
                        engine.recordGesture(mac, button, false, plan.id);
                    }
                    String function = plan.functionFor(button);
                    if (function.isEmpty()) {
                        showHint(mac, button,
                                "\u6b64\u64cd\u4f5c\u672a\u5339\u914d\u529f\u80fd\uff0c\u8bf7\u5728\u63a8\u8350\u65b9\u6848\u4e2d\u9009\u62e9",
                                false);
                        return true;
                    }
                    handleMenuCommand(mac, function, keyCode, direction, button);
                    return true;
                }
                // A long press in menu mode only runs the plan's long function, if any, and never
                // navigates.
                if ("long".equals(button)) {
                    if (!plan.functionFor(button).isEmpty()) {
                        handleMenuCommand(mac, plan.functionFor(button), keyCode, direction, button);
                    }
                    return true;
                }
                // The scheme is applied only on entering the loop, so later keys keep the current
                // navigator state.
                if (!inLoop) {
                    applyScheme(mac, planSet, plan, plan.id, false);
                }
                handleLocalNav(mac, keyCode, direction);
                return true;
            }
            logAndBroadcast("\u63a8\u8350\u65b9\u6848\u4e0e\u5f53\u524d\u8bbe\u5907\u64cd\u4f5c\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u914d\u7f6e");
            return true;
        }
        return false;
    }

    private void showHint(String mac, String button, String message, boolean dumpMode) {
        // Notification is suppressed when the address is "app".
        reportStatus(mac, button, message, dumpMode, !"app".equals(mac));
    }

    /**
     * Only channel 0 qualifies, and the listed GATT and advertising transports are excluded. A
     * null transport counts as standard.
     */
    static boolean isStandardDevice(KeyCodes.Packet packet) {
        return packet.channel == 0 && !"ulanzi-gatt".equals(packet.transport) && !"gatt".equals(packet.transport)
                && !"gatt-sticker".equals(packet.transport) && !"adv".equals(packet.transport)
                && !"adv-sticker".equals(packet.transport) && !"adv-mi".equals(packet.transport);
    }

    private void applyDeviceState(String mac) {
        SelectorSettings.DeviceEntry entry = settings.device(mac);
        session.setCurrentMac(mac);
        if (entry != null) {
            session.setDeviceInfo(entry.title, entry.kind, settings.iconFor(mac), settings.subtitleFor(mac));
        }
        DeviceInfo info = devices.get(mac);
        // An unknown device gets level -1, the same as the DeviceInfo default.
        session.setLevel(info == null ? -1 : info.level);
    }

    private void completePending(PendingRequest request, String value) {
        // A false result means the request was already handled, so it is never finished twice.
        if (!cleanupRequest(request)) {
            return;
        }
        request.finished = true;
        // The timeout is removed so it cannot fire after completion.
        Runnable timeout = request.timeout;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
        }
        // Preset text is used only with no error and an available service state. Otherwise the
        // status is formatted from value, expected and error.
        String text = VehicleService.isPresetType(request.function.type) && request.error.isEmpty()
                && getServiceState() != null
                ? "\u5df2\u8bbe\uff1a" + getServiceState().describe(request.function.type)
                : StatusText.format(request.function, value, request.expected, request.error);
        if (session != null && !FunctionKinds.isSilent(request.function)) {
            session.updateFunctionState(request.function, value,
                    value != null && !value.trim().isEmpty() ? "" : "\u72b6\u6001\u672a\u786e\u8ba4");
        }
        showToast(text, true);
        CarFeatureController controller;
        // A restore is tried only without error, and the menu state is rebuilt only if nothing was
        // restored.
        boolean restored = request.error.isEmpty() && (controller = featureController) != null
                && controller.tryRestore(request.function, value);
        // Confirmation needs a non-blank value, no error, a non-empty expectation and an exact
        // match.
        boolean confirmed = value != null && !value.trim().isEmpty() && request.error.isEmpty()
                && !request.expected.isEmpty() && request.expected.equals(StatusText.expected(request.function, value));
        if (!restored) {
            buildMenuStateRequest(request.function, text, confirmed, true, true);
        }
    }

    private void finishPendingAction(ActionContext context, boolean success, PendingRequest request, String value,
            String error, FunctionCatalog.BuiltInFunction function, int keyCode, long commitId) {
        String payload = value;
        // Results for a context that is no longer valid are dropped.
        if (!context.isValid()) {
            return;
        }
        // On success the pending mark is cleared only when there is no error and the ids match.
        if (success) {
            postRequest(request, value, error);
            if (error == null || error.isEmpty()) {
                FunctionCatalog.BuiltInFunction pending = session.pendingFunction();
                if (pending != null && function.id.equals(pending.id)) {
                    session.clearPending();
                }
            }
            return;
        }
        // A non-empty error marks the commit as failed, except for the one fixed message compared
        // here. A null value becomes "".
        postCommit(function, context, keyCode, commitId,
                ResultText.format(FunctionTitles.title(function), FunctionStates.state(function), value, error),
                error != null && !error.isEmpty()
                && !"\u5df2\u63d0\u4ea4\uff0c\u5f53\u524d\u6863\u4f4d\u5f85\u786e\u8ba4".equals(error),
                value == null ? "" : payload);
        if (error == null || error.isEmpty()) {
            FunctionCatalog.BuiltInFunction pending = session.pendingFunction();
            if (pending != null && function.id.equals(pending.id)) {
                session.clearPending();
            }
        }
    }

    private boolean isCurrentPending(long operation, GestureRules.Entry entry, long stamp, boolean strict,
            ActionContext context) {
        // All must hold: same operation version, an engine that still considers the entry current,
        // and a null or valid context.
        if (operation == operationVersion) {
            RuleEngine engine = carBridge;
            if (engine != null && engine.isCurrent(entry, stamp, strict) && (context == null || context.isValid())) {
                return true;
            }
        }
        return false;
    }

    private void showTempMenu(String mac, ControlConfig config) {
        RuleEngine engine = carBridge;
        // The engine is reset first, so no half-recorded gesture carries into the menu.
        if (engine != null) {
            engine.reset(mac);
        }
        cancelAutoLock();
        if (!session.prepareMenu()) {
            logAndBroadcast("\u4e34\u65f6\u83dc\u5355\u663e\u793a\u5931\u8d25\uff1a" + getScreenStatusText());
            restoreGesture("\u83dc\u5355\u663e\u793a\u5931\u8d25");
            return;
        }
        // Each gesture of the device's current mode gets its hit entry set to "" under the current
        // VIN.
        Iterator<String> iterator = GestureKeys.toMap(ButtonLayouts.buttons(settings, mac, modeCatalog.modeFor(mac)))
                .keySet().iterator();
        while (iterator.hasNext()) {
            String gesture = iterator.next();
            hitCounter.put(GestureKeys.key(mac, CarModels.current().vin, gesture), "");
        }
        String key = SelectorSettings.deviceKey(mac);
        MenuNavigator navigator = getOrCreateRelayState(mac, config);
        // A menu that cannot be restored starts from a reset navigator.
        if (!tryRestoreMenu(navigator, key)) {
            navigator.reset();
        }
        applyDeviceState(key);
        session.showMenu(navigator);
        // The temporary menu is marked only once the selector is attached, ready and showing.
        // Otherwise the menu resets and gestures are restored.
        if (session.isAttached() && session.isReady() && session.isShowing()) {
            actionPolicy.markTemporaryMenu(key, CarModels.current().vin, settings.revision(key));
            session.setEditing(false);
            FunctionCatalog.BuiltInFunction selected = navigator.selected();
            logAndBroadcast("\u5df2\u4e34\u65f6\u8fdb\u5165\u5b8c\u6574\u83dc\u5355"
                    + (selected != null ? " \u00b7 " + selected.title : "")
                    + "\uff1b\u9000\u51fa\u540e\u6062\u590d\u624b\u52bf\u76f4\u8fbe");
            return;
        }
        logAndBroadcast("\u4e34\u65f6\u83dc\u5355\u663e\u793a\u5931\u8d25\uff1a" + getScreenStatusText());
        session.resetMenu();
        restoreGesture("\u83dc\u5355\u663e\u793a\u5931\u8d25");
    }

    private void handleLocalNav(String mac, int keyCode, int direction) {
        // Nothing happens until a navigator exists for the current menu state key.
        MenuNavigator navigator = menuStates.get(menuStateKey);
        if (navigator == null) {
            return;
        }
        boolean showing = mac.equals(session.currentMac()) && session.isShowing();
        // 50 goes back one level from level 2 while showing. Otherwise it hides the selector and
        // ends the menu loop.
        if (keyCode == 50) {
            if (showing && navigator.level == 2) {
                navigator.back();
                session.showMenu(navigator);
            } else {
                session.hide();
                menuLoopActive = false;
            }
            cancelAutoLock();
            return;
        }
        // 只处理旋转与 49 键
        if (!KeyCodes.isRotation(keyCode) && keyCode != 49) {
            return;
        }
        applyDeviceState(mac);
        // When the menu is hidden, the first key only backs out and redraws; it does not move the
        // selection.
        if (!showing) {
            navigator.back();
            session.showMenu(navigator);
            return;
        }
        // 旋转未带方向时由键码推断：54 为负向
        if (KeyCodes.isRotation(keyCode)) {
            if (direction == 0) {
                if (keyCode == 54) {
                    direction = -1;
                } else {
                    direction = 1;
                }
            }
        } else {
            // Key 49 is passed with direction 0, so move treats it as a press rather than a step.
            direction = 0;
        }
        int result = navigator.move(keyCode == 49, direction, true, false);
        FunctionCatalog.BuiltInFunction selected = navigator.selected();
        session.showMenu(navigator);
        // A result of 1 adjusts the selection and 2 runs it. Template image entries run their type
        // string, other entries run "fn:" plus their id.
        if (result == 1 && selected != null) {
            adjustRotary(selected, direction);
        } else if (result == 2 && selected != null) {
            runActionNested(selected.id.startsWith("@template-image:") ? selected.type : "fn:" + selected.id, keyCode, 0,
                    false, 0, new ActionContext(mac, "click"));
        } else {
            session.setEditing(false);
            // Auto-lock is scheduled only for a rotation on level 1 over an adjustable function
            // with auto-lock enabled. Any other outcome cancels it.
            if (KeyCodes.isRotation(keyCode) && navigator.level == 1 && selected != null
                    && FunctionCatalog.isAdjustable(selected) && settings.autoLockEnabled(mac)) {
                scheduleAutoLock(mac, navigator, selected, false);
            } else {
                cancelAutoLock();
            }
        }
    }

    private void reportStatus(String mac, String button, String message, boolean dumpMode, boolean notify) {
        reportStatusFull(mac, button, message, dumpMode, notify, true);
    }
}
