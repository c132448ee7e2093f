/*
 * Runs the automation rules of the currently selected car. It reloads them from AutomationStore
 * whenever the stored rules or a master switch change, and routes each enabled rule to one place:
 * one of two ConditionRuleMatcher instances (status_eq rules go to the second), the playback,
 * device-state or geofence helper, or an A → B sequence window. Property events, BLE key adverts
 * and device inputs arrive through onPropertyChanged, scanBleRules and noteInput, become emit
 * calls and end in host.runRule. A self-reposting refreshTask reacts to car, login, connection and
 * authorization changes, ticks the matchers and polls status_eq properties. The counters
 * generation, triggerGeneration and automationGeneration are bumped on resets so that late
 * callbacks carrying an older value are dropped.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.EvccSessionInfo;
import com.valrivex.evcc.evccapi.EvccSourceState;
import com.valrivex.evcc.evccapi.EvccValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;

/**
 * Implements ConditionRuleMatcher.RuleHost, so both matchers call back into emit, setStatus,
 * isActive, query, tryClaim and now on this engine.
 */
final class RuleEngine implements ConditionRuleMatcher.RuleHost {
    /**
     * The owner the engine reports to: log receives status lines, runRule executes a matched rule
     * tagged with the generation current at emit time, isAuthorized and isLimitedModeAllowed
     * decide which rules may run, and findBinding is handed to StepValidator by isAllowedRule.
     */
    interface RuleHost {
        void log(String status);

        void runRule(AutomationStore.Rule rule, long generation);

        FunctionCatalog.Binding findBinding(String binding);

        boolean isLimitedModeAllowed();

        boolean isAuthorized();
    }

    /**
     * Receives the ActionChain results and status, plus a "matched:" string holding the list of
     * indexes of branches whose conditions passed, for example "matched:[0, 2]".
     */
    interface MatchCallback {
        void onMatch(List<String> results, String status, String matched);
    }

    private final Context context;
    private final Handler handler;
    private final CarFeatureController evccClient;
    private final RuleHost host;
    private final DelayCodec actionSender;
    private final AutomationStore ruleSource;
    private final ConditionRuleMatcher primaryWatcher;
    private final ConditionRuleMatcher secondaryWatcher;
    private final PlaybackSessionController timedRules;
    private final DeviceStatePoller deviceRules;
    private final GeofenceTrigger mediaRules;
    /**
     * Hold-duration condition state, keyed by property key; updated from property events and from
     * the first read after a subscription is confirmed.
     */
    private final PropertyChangeTracker factStore = new PropertyChangeTracker();
    /**
     * Per-key change records used by checkThrottle when a condition has no hold time.
     */
    private final ChangeTracker timerStore = new ChangeTracker();
    /**
     * Ids of rules whose JSON did not change across the last reload; setStatus suppresses
     * baseline-style messages for them until a status of another kind arrives, so a reload does
     * not relog them.
     */
    private final Set<String> quietRules = new HashSet<>();
    /**
     * Keys of properties used by hold or changed_within conditions; only these feed timerStore and
     * factStore.
     */
    private final Set<String> watchedKeys = new HashSet<>();
    /**
     * Last "state/sourceGeneration" string per data source, used to ignore repeated source
     * notifications.
     */
    private final Map<String, String> sourceStates = new HashMap<>();
    /**
     * Targets of status_eq rules; polled by pollWatchedProperties and fed to secondaryWatcher by
     * applyPropertyResult.
     */
    private final Map<String, AutomationStore.PropertyRef> subscriptions = new LinkedHashMap<>();
    /**
     * Last status per rule id; statuses of sequence parts are stored under the group id.
     */
    private final Map<String, String> statusTexts = new HashMap<>();
    /**
     * Per-key sequence number taken from changeSequence on each relevant event; asynchronous reads
     * copy this map first and discard results for any key whose stamp moved meanwhile.
     */
    private final Map<String, Long> changeStamps = new HashMap<>();
    /**
     * Only the A and B part rules produced from sequence rules, keyed by part id.
     */
    private final Map<String, AutomationStore.Rule> rules = new LinkedHashMap<>();
    /**
     * Maps each part id to the id of the sequence rule it came from.
     */
    private final Map<String, String> ruleGroupIds = new HashMap<>();
    /**
     * One window state per sequence rule id.
     */
    private final Map<String, SequenceAutomation.WindowState> conditionStates = new HashMap<>();
    /**
     * Bitmask per sequence rule id, 1 for A seen and 2 for B seen, filled by emit and consumed by
     * flushPendingTriggers; insertion order keeps groups in the order they were first triggered.
     */
    private final Map<String, Integer> pendingTriggers = new LinkedHashMap<>();
    /**
     * Input label text recorded while a window is pending; buildConditionText resets the window if
     * the label later differs.
     */
    private final Map<String, String> lastConditionValues = new HashMap<>();
    /**
     * Source generation last seen per key; a change resets the windows of sequence parts targeting
     * that key.
     */
    private final Map<String, Long> lastSourceGenerations = new HashMap<>();
    /**
     * Every stored rule, including disabled ones and rules of other cars; status lookups and
     * isActive read from here.
     */
    private final Map<String, AutomationStore.Rule> allRules = new LinkedHashMap<>();
    private final Map<String, String> propertyStatusTexts = new HashMap<>();
    /**
     * Whether the last condition check for a rule reached a definite answer, as opposed to failing
     * to read.
     */
    private final Map<String, Boolean> ruleOutcomes = new HashMap<>();
    /**
     * Every property to subscribe under the "automation" selector set; query only answers keys
     * found here.
     */
    private final Map<String, AutomationStore.PropertyRef> watchedProperties =
            new LinkedHashMap<>();
    /**
     * Deduplicates decoded BLE key events per address and model using the advert frame counter.
     */
    private final KeyEventDebouncer evalCache = new KeyEventDebouncer();
    /**
     * Last trigger time per BLE rule, used for cooldown.
     */
    private final Map<String, Long> lastTriggerTimes = new HashMap<>();
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly and shutdown must
     * unregister this same instance.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            (preferences, key) -> onPrefsChanged(preferences, key);
    /**
     * Periodic driver posted by reloadRules when there is anything to watch; it reposts itself
     * every second until removed by reloadRules or shutdown, or until disposed.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (disposed) return;
            // When the selected car changed, reloadRules rebuilds all state and reposts this task
            // itself if needed, so returning here avoids running two loops.
            if (!currentCarKey.equals(CarModels.getCurrent().id)) {
                reloadRules();
                return;
            }
            // A different login session invalidates remembered device state; the new session id is
            // stored before resetting so the check passes on the next tick.
            if (!DeviceSession.getInstance(context).isCurrentSession(loginToken)) {
                loginToken = DeviceSession.getInstance(context).sessionId();
                resetAutomation(
                        "米家登录已改变，重新记住当前状态");
            }
            boolean fullAccess = evccClient.hasFullPropertyAccess();
            if (!automationSubscribed && evccClient.isChannelReady()) {
                subscribeAutomationProperties();
            }
            // The channel counts as connected when the session is connected or full property
            // access is available.
            boolean connectedNow = evccClient.isSessionConnected()
                    || fullAccess;
            // Acts only on a transition. Losing the connection bumps automationGeneration so an
            // outstanding subscription result is ignored, then resets; in both directions the
            // properties are subscribed again.
            if (connectedNow != connected) {
                connected = connectedNow;
                if (!connected) {
                    automationGeneration++;
                    automationSubscribed = false;
                    defaultStatusText = "等待属性通道恢复";
                    resetAutomation(defaultStatusText);
                }
                subscribeAutomationProperties();
            }
            boolean nowAuthorized = host.isAuthorized();
            // Any change of authorization resets all automation; subscriptions are renewed only
            // when authorization returns.
            if (nowAuthorized != authorized) {
                authorized = nowAuthorized;
                resetAutomation(nowAuthorized
                        ? "恢复运行，等待新基线"
                        : "暂停：授权未就绪或正在玩法中");
                if (nowAuthorized) subscribeAutomationProperties();
            }
            // For each sequence rule, the window is cleared when the rule is no longer active;
            // buildConditionText also clears it when a bound input is unavailable or its label
            // changed while pending.
            for (Map.Entry<String, SequenceAutomation.WindowState> entry :
                    conditionStates.entrySet()) {
                AutomationStore.Rule group =
                        allRules.get(entry.getKey());
                if (!isActive(
                        group.ruleId)) {
                    entry.getValue().reset();
                }
                buildConditionText(
                        group, entry.getValue());
                if (entry.getValue().isPending()
                        && !entry.getValue().isExpired(
                                now(), group.sequence.windowMs)) {
                    setStatus(
                            group.ruleId,
                            "等待超时，重新等待事件 A");
                }
            }
            // Both matchers get the date as "yyyy-MM-dd" and time as "HH:mm" formatted with
            // Locale.ROOT, so digits do not depend on the device locale.
            Date today = new Date();
            primaryWatcher.tick(
                    new SimpleDateFormat(
                            "yyyy-MM-dd",
                            Locale.ROOT).format(today),
                    new SimpleDateFormat("HH:mm",
                            Locale.ROOT).format(today));
            secondaryWatcher.tick(
                    new SimpleDateFormat(
                            "yyyy-MM-dd",
                            Locale.ROOT).format(today),
                    new SimpleDateFormat("HH:mm",
                            Locale.ROOT).format(today));
            // Poll status_eq targets, then let the playback, device-state and geofence helpers do
            // their own periodic work.
            pollWatchedProperties();
            timedRules.refresh();
            deviceRules.poll();
            mediaRules.evaluateLocations();
            // Without authorization, boot restore is attempted only in limited mode and only if at
            // least one loaded rule passes isAllowedRule; with authorization it is always
            // attempted. restoreEligibleRules applies its own boot-token and time checks.
            if (!nowAuthorized) {
                if (host.isLimitedModeAllowed()
                        && allRules.values().stream().anyMatch(this::checkAllowed)) {
                    restoreEligibleRules();
                }
            } else restoreEligibleRules();
            handler.postDelayed(this, 1000);
        }

        // Wrapper so the stream above can use a method reference inside the anonymous class.
        private boolean checkAllowed(
                AutomationStore.Rule rule) {
            return isAllowedRule(rule);
        }
    };
    private boolean disposed;
    private boolean connected;
    private boolean authorized;
    private boolean automationSubscribed;
    /**
     * Token of the latest subscription request; subscription results and their follow-up reads
     * carrying an older token are ignored.
     */
    private long automationGeneration;
    private String defaultStatusText = "等待属性订阅确认";
    /**
     * Bumped on reload, resets, source changes and shutdown; passed to host.runRule and compared
     * by isCurrentGeneration so runs started earlier stop.
     */
    private long generation;
    /**
     * Bumped with generation on reload, resets and source changes; isGenerationCurrent checks it
     * for own triggers.
     */
    private long triggerGeneration;
    /**
     * Login session id that device-state rules were baselined against.
     */
    private int loginToken;
    private long nextPollTime;
    /**
     * Identifies the poll in flight; anything that increments it makes that poll's response and
     * timeout do nothing.
     */
    private long pollSequence;
    private long changeSequence;
    private boolean pollPending;
    private Runnable pollTask;
    /**
     * Counter bumped per incoming batch of events and passed to WindowState.evaluate.
     */
    private long evalCount;
    private String currentCarKey = "";
    /**
     * When not empty, getRuleStatusText returns it for every rule.
     */
    private String loadError = "";

    /**
     * Builds the helpers. Each helper callback routes a reset to emit and status text to
     * setStatus. The playback helper counts as connected in limited mode, while the device-state
     * and geofence helpers require full authorization; all three also require the current car and
     * its master switch.
     */
    RuleEngine(Context context, Handler handler,
            CarFeatureController evccClient, RuleHost host) {
        this.context = context;
        this.handler = handler;
        this.evccClient = evccClient;
        this.host = host;
        this.actionSender = new DelayCodec(context);
        ruleSource = new AutomationStore(context);
        primaryWatcher = new ConditionRuleMatcher(this);
        secondaryWatcher = new ConditionRuleMatcher(this);
        timedRules = new PlaybackSessionController(
                context, handler, new DeviceStatePoller.Callback() {
                    @Override public void onDeviceReset(String ruleId) {
                        RuleEngine.this.emit(ruleId);
                    }
                    @Override public boolean isConnected() {
                        return !disposed
                                && host.isLimitedModeAllowed()
                                && currentCarKey.equals(CarModels.getCurrent().id)
                                && ruleSource.isMasterEnabled(currentCarKey);
                    }
                    @Override public void sendStatus(String ruleId, String status) {
                        RuleEngine.this.setStatus(ruleId, status);
                    }
                });
        // Captured before the device-state poller is built, so isActive and isGenerationCurrent
        // compare against the session present at startup.
        loginToken = DeviceSession.getInstance(context).sessionId();
        deviceRules = new DeviceStatePoller(
                DeviceSession.getInstance(context), handler,
                new DeviceStatePoller.Callback() {
                    @Override public void onDeviceReset(String ruleId) {
                        RuleEngine.this.emit(ruleId);
                    }
                    @Override public boolean isConnected() {
                        return !disposed
                                && host.isAuthorized()
                                && currentCarKey.equals(CarModels.getCurrent().id)
                                && ruleSource.isMasterEnabled(currentCarKey);
                    }
                    @Override public void sendStatus(String ruleId, String status) {
                        RuleEngine.this.setStatus(ruleId, status);
                    }
                });
        mediaRules = new GeofenceTrigger(
                LocationTracker.getInstance(context),
                new DeviceStatePoller.Callback() {
                    @Override public void onDeviceReset(String ruleId) {
                        RuleEngine.this.emit(ruleId);
                    }
                    @Override public boolean isConnected() {
                        return !disposed
                                && host.isAuthorized()
                                && currentCarKey.equals(CarModels.getCurrent().id)
                                && ruleSource.isMasterEnabled(currentCarKey);
                    }
                    @Override public void sendStatus(String ruleId, String status) {
                        RuleEngine.this.setStatus(ruleId, status);
                    }
                });
        // Registered before the first reload so rule edits made from now on trigger reloadRules.
        ruleSource.prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        reloadRules();
    }

    long getTriggerGeneration() {
        return triggerGeneration;
    }

    // 属性读取／监听：完全访问的连接直接放行，否则要求会话已连接且授予了该权限。
    boolean hasPermission(String permission) {
        // Full property access grants read and listen directly; every other case needs a connected
        // session whose granted permissions contain the name. A null session returns false.
        if ("property.read".equals(permission)
                || "property.listen".equals(permission)) {
            if (evccClient.hasFullPropertyAccess()) return true;
        }
        EvccSessionInfo session =
                evccClient.getSessionInfo();
        if (!evccClient.isSessionConnected()) return false;
        return session != null
                && session.grantedPermissions
                .contains(permission);
    }

    /**
     * Entry point for property events; the id joins resolved source, canonical id and area id with
     * "/" and is the lookup key for every per-key map here.
     */
    void onPropertyChanged(
            EvccPropertyRecord property,
            String changeType) {
        if (disposed || property == null
                || property.descriptor == null) return;
        String id = property.resolvedSource + "/"
                + property.descriptor.canonicalId + "/"
                + property.descriptor.areaId;
        AutomationStore.PropertyRef ref =
                watchedProperties.get(id);
        // A watched key whose record no longer matches its reference loses all state: windows,
        // hold facts, change records and pending matcher work. The stamp is bumped so in-flight
        // reads are discarded, and no matcher sees this event.
        if (ref != null
                && !PropertyMatcher.matches(
                        ref, property)) {
            resetConditionsFor(id);
            factStore.resetByName(id);
            timerStore.remove(id);
            primaryWatcher.cancelPendingFor(id);
            secondaryWatcher.cancelPendingFor(id);
            changeStamps.put(
                    id, ++changeSequence);
            return;
        }
        // Bumping the stamp makes a pending initial read in reportSubscribedValues skip this key,
        // since the event is newer.
        if (watchedKeys.contains(id))
            changeStamps.put(id, ++changeSequence);
        ConditionRuleMatcher.PropertySnapshot state =
                toPropertyState(property);
        evalCount++;
        // A new source generation, for example 4 after 3, means earlier values no longer apply, so
        // windows of sequence parts on this key start over.
        if (state != null) {
            Long previousSource =
                    lastSourceGenerations
                            .put(id, state.version);
            if (previousSource == null
                    || previousSource != state.version) {
                resetConditionsFor(id);
            }
        }
        // For value or status changes, a sequence part targeting this key clears its group window
        // when the snapshot is missing, or when it is unconfirmed for status_eq parts and
        // unavailable for other parts. Any other change type clears those windows outright.
        if ("VALUE_CHANGED".equals(changeType)
                || "STATUS_CHANGED".equals(changeType)) {
            for (AutomationStore.Rule rule :
                    rules.values()) {
                if (rule.target != null
                        && rule.target.key()
                        .equals(id)
                        && (state == null
                        || ("status_eq".equals(rule.operator)
                        ? !state.valid
                        : !state.isAvailable()))) {
                    conditionStates.get(
                            ruleGroupIds.get(
                                    rule.ruleId))
                            .reset();
                }
            }
        } else {
            resetConditionsFor(id);
        }
        // Hold and change tracking is fed only when authorized, the channel is ready and both
        // permissions are granted. Before the subscription is confirmed the hold fact is reset
        // rather than updated, so no duration is counted from an unconfirmed value.
        if (watchedKeys.contains(id) && host.isAuthorized()
                && evccClient.isChannelReady()
                && hasPermission("property.read")
                && hasPermission("property.listen")) {
            timerStore.record(
                    id, state, changeType, now());
            if (automationSubscribed)
                factStore.updateByName(id, property, now());
            else factStore.resetByName(id);
        }
        // The primary matcher sees every event. Status_eq targets also get a fresh stamp, which
        // voids an overlapping poll result, and go to the secondary matcher.
        primaryWatcher.onSnapshot(id, state, changeType);
        if (subscriptions.containsKey(id)) {
            changeStamps.put(id, ++changeSequence);
            applyPropertyResult(id, state,
                    changeType, "事件");
        }
        // Flushing last lets A and B emitted while handling this one event be judged together.
        flushPendingTriggers();
    }

    /**
     * Reads the condition properties through DelayCodec, which also handles local references; the
     * listener receives the records or a failure.
     */
    void startRuleActions(AutomationStore.Rule rule,
            List<AutomationStore.PropertyRef> conditions,
            EvccClient.PropertyListener
                    listener) {
        actionSender.readProperties(rule, conditions,
                evccClient, listener);
    }

    boolean isPropertyReadable(
            AutomationStore.PropertyRef property) {
        // Null is not readable. Local, own playback, config and geo properties need no EVCC
        // permission; other properties need the read permission or a per-selector canRead grant.
        return property != null
                && (DelayCodec.isLocalRef(property)
                || JiListenPlaybackState
                        .isOwnProperty(property)
                || EnergyCheck.isMiotConfig(property)
                || GeoRules.isGeoProperty(property)
                || hasPermission("property.read")
                || (!DelayCodec.isLocalRef(property)
                        && evccClient.canRead(
                                property.toSelector())));
    }

    int evaluateConditionRecord(AutomationStore.ExtraCondition condition,
            EvccPropertyRecord record) {
        // Returns -1, meaning unknown, unless the subscription is confirmed, the channel is ready,
        // authorization and both permissions are present, and the record identifies exactly the
        // condition's property.
        if (automationSubscribed && evccClient.isChannelReady()
                && host.isAuthorized()
                && hasPermission("property.listen")
                && hasPermission("property.read")
                && record != null
                && record.descriptor != null
                && condition.property.fullKey().equals(
                        record.resolvedSource + "/"
                                + record.descriptor.canonicalId + "/"
                                + record.descriptor.areaId)
                && PropertyMatcher.matches(condition.property, record)) {
            // Conditions with a hold time are answered by factStore from tracked durations.
            if (condition.holdMs > 0L) {
                return factStore.evaluate(condition, record, now());
            }
            // Otherwise the condition value is seconds: "30" becomes a 30000 ms window. A value
            // that does not parse throws and yields -1.
            try {
                return timerStore.checkThrottle(condition.property.key(),
                        toPropertyState(record),
                        1000L * Long.parseLong(condition.value), now());
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Snapshots the old status texts and the JSON of every old rule before anything is cleared;
     * they are used afterwards to keep statuses of unchanged rules.
     */
    void reloadRules() {
        Map<String, String> oldMessages =
                new HashMap<>(statusTexts);
        Map<String, String> oldFingerprints =
                new HashMap<>();
        for (AutomationStore.Rule oldRule :
                allRules.values()) {
            try {
                oldFingerprints.put(
                        oldRule.ruleId,
                        oldRule.toJson()
                                .toString());
            } catch (Exception ignored) {
            }
        }
        // After shutdown nothing is rebuilt and no task is posted.
        if (disposed) return;
        // Bumping both counters fails isCurrentGeneration and isGenerationCurrent for runs started
        // under the old rules.
        generation++;
        triggerGeneration++;
        // The refresh loop is stopped here and reposted at the end only when there is something to
        // watch.
        handler.removeCallbacks(refreshTask);
        pendingTriggers.clear();
        lastConditionValues.clear();
        allRules.clear();
        rules.clear();
        ruleGroupIds.clear();
        conditionStates.clear();
        lastSourceGenerations.clear();
        watchedProperties.clear();
        factStore.clear();
        timerStore.clearAll();
        watchedKeys.clear();
        ruleOutcomes.clear();
        evalCache.clearAll();
        lastTriggerTimes.clear();
        loadError = "";
        // Also orphans any poll in flight, so its response cannot touch the new maps.
        cancelPendingPoll();
        subscriptions.clear();
        propertyStatusTexts.clear();
        statusTexts.clear();
        changeStamps.clear();
        String carKey =
                CarModels.getCurrent().id;
        currentCarKey = carKey;
        boolean carMaster =
                ruleSource.isMasterEnabled(carKey);
        List<ConditionRuleMatcher.Rule> activeRules =
                new ArrayList<>();
        List<ConditionRuleMatcher.Rule> statusRules =
                new ArrayList<>();
        List<AutomationStore.Rule> timedRulesList =
                new ArrayList<>();
        List<AutomationStore.Rule> deviceRulesList =
                new ArrayList<>();
        List<AutomationStore.Rule> mediaRules =
                new ArrayList<>();
        boolean hasAlignmentTrigger = false;
        // Every stored rule enters allRules. Hold and changed_within conditions of the current car
        // are watched even when the rule is disabled or the master switch is off; routing below
        // skips such rules.
        try {
            for (AutomationStore.Rule sourceRule :
                    ruleSource.loadRules()) {
                allRules.put(sourceRule.ruleId,
                        sourceRule);
                if (sourceRule.vehicle.equals(currentCarKey)
                        && CarModels.isValidId(currentCarKey)) {
                    for (AutomationStore.ExtraCondition condition :
                            sourceRule.allConditions()) {
                        if (condition.holdMs > 0
                                || "changed_within".equals(
                                    condition.operator)) {
                            watchedProperties.put(
                                    condition.property.key(),
                                    condition.property);
                            watchedKeys.add(
                                    condition.property.key());
                            factStore.track(condition);
                        }
                    }
                }
                if (!carMaster || !sourceRule.enabled
                        || !CarModels.isValidId(currentCarKey)
                        || !sourceRule.vehicle.equals(
                                carKey)) continue;
                // Any geo condition marks the geofence helper as needed, even when the rule is
                // routed elsewhere.
                if (sourceRule.allConditions().stream()
                        .anyMatch(
                                condition ->
                                    GeoRules.isGeoProperty(condition.property))) {
                    hasAlignmentTrigger = true;
                }
                // Routing picks exactly one path in this order: own playback trigger, geo event,
                // sequence, device-readable, then the plain matchers.
                if (JiListenPlaybackState
                        .isOwnTrigger(sourceRule)) {
                    timedRulesList.add(sourceRule);
                } else if (GeoRules.isGeoEvent(
                        sourceRule)) {
                    mediaRules.add(sourceRule);
                    hasAlignmentTrigger = true;
                } else if (sourceRule.sequence != null) {
                    // A sequence rule becomes two part rules sharing one window; each part
                    // inherits the vehicle, is indexed by its part id and mapped back to the
                    // group.
                    conditionStates.put(
                            sourceRule.ruleId,
                            new SequenceAutomation.WindowState());
                    for (AutomationStore.Rule part :
                            sourceRule.sequence.buildPair(
                            sourceRule.ruleId)) {
                        part.vehicle =
                                sourceRule.vehicle;
                        rules.put(part.ruleId, part);
                        ruleGroupIds.put(
                                part.ruleId,
                                sourceRule.ruleId);
                        if (part.target != null) {
                            watchedProperties.put(
                                    part.target.key(),
                                    part.target);
                            // Status_eq parts go to the secondary matcher and are polled; other
                            // parts with a target go to the primary matcher.
                            if ("status_eq".equals(
                                    part.operator)) {
                                statusRules
                                        .add(part.toMatcherRule());
                                subscriptions.put(
                                        part.target.key(),
                                        part.target);
                            } else {
                                activeRules.add(
                                        part.toMatcherRule());
                            }
                        }
                    }
                } else if (DeviceStatePoller
                        .isDeviceReadable(
                                sourceRule)) {
                    deviceRulesList.add(sourceRule);
                } else {
                    // Plain equals rules with status_eq are polled and matched by the secondary
                    // matcher. Manual rules join neither matcher, but their target is still
                    // watched.
                    if ("equals".equals(sourceRule.type)
                            && "status_eq".equals(
                                sourceRule.operator)) {
                        statusRules
                                .add(sourceRule.toMatcherRule());
                        subscriptions.put(
                                sourceRule.target.key(),
                                sourceRule.target);
                    } else if (!"manual".equals(
                            sourceRule.type)) {
                        activeRules
                                .add(sourceRule.toMatcherRule());
                    }
                    if (sourceRule.target != null) {
                        watchedProperties.put(
                                sourceRule.target.key(),
                                sourceRule.target);
                    }
                }
            }
        } catch (Exception e) {
            loadError = "规则读取失败，未改写原配置";
            host.log(
                    loadError);
            pendingTriggers.clear();
            lastConditionValues.clear();
            allRules.clear();
            rules.clear();
            ruleGroupIds.clear();
            conditionStates.clear();
            lastSourceGenerations.clear();
            watchedProperties.clear();
            activeRules.clear();
            subscriptions.clear();
            statusRules.clear();
            timedRulesList.clear();
            deviceRulesList.clear();
            mediaRules.clear();
            hasAlignmentTrigger = false;
        }
        // Rules whose JSON equals their old fingerprint become quiet, so setStatus suppresses
        // their baseline messages.
        quietRules.clear();
        for (AutomationStore.Rule current :
                allRules.values()) {
            try {
                if (current.toJson()
                        .toString()
                        .equals(oldFingerprints.get(
                                current.ruleId))) {
                    quietRules.add(current.ruleId);
                }
            } catch (Exception ignored) {
            }
        }
        // Lists are pushed to every helper even when empty, so rules that were removed stop in the
        // helpers too.
        primaryWatcher.reload(activeRules);
        secondaryWatcher.reload(statusRules);
        timedRules.setItems(timedRulesList);
        deviceRules.setDevices(deviceRulesList);
        this.mediaRules.setTargets(mediaRules,
                hasAlignmentTrigger);
        // Unchanged rules get their previous status text back instead of starting from the
        // defaults.
        for (AutomationStore.Rule current :
                allRules.values()) {
            try {
                if (current.toJson()
                        .toString()
                        .equals(oldFingerprints.get(
                                current.ruleId))
                        && oldMessages.containsKey(
                                current.ruleId)) {
                    statusTexts.put(
                            current.ruleId,
                            oldMessages.get(
                                    current.ruleId));
                }
            } catch (Exception ignored) {
            }
        }
        // Subscribing sends the new watched set. Recording authorized and connected here makes
        // refreshTask react only to later changes.
        subscribeAutomationProperties();
        authorized = host.isAuthorized();
        connected = evccClient.isSessionConnected()
            || evccClient.hasFullPropertyAccess();
        // The loop runs only when some matcher list, watched key, sequence part or geofence needs
        // periodic work.
        if (!activeRules.isEmpty()
                || !statusRules.isEmpty()
                || !watchedKeys.isEmpty()
                || !deviceRulesList.isEmpty()
                || !timedRulesList.isEmpty()
                || !rules.isEmpty()
                || hasAlignmentTrigger) {
            handler.post(refreshTask);
        }
    }

    /**
     * Same as evaluateRuleWithCallback but drops the matched-branch string.
     */
    void evaluateRule(AutomationStore.Rule rule,
            Callbacks.BoolSupplier stillAuthorized,
            ActionChain.MessageCallback callback) {
        evaluateRuleWithCallback(rule,
                stillAuthorized,
                (results, status,
                        matched) ->
                        callback.onComplete(results,
                                status));
    }

    void evaluateRuleWithCallback(
            AutomationStore.Rule rule,
            Callbacks.BoolSupplier stillAuthorized,
            MatchCallback callback) {
        // ActionChain checks each branch through evaluateCondition; indexes collects the positions
        // of passing branches in rule.actions.
        List<Integer> indexes =
                new ArrayList<>();
        ActionChain.start(rule,
                (action, stepCallback) ->
                        evaluateCondition(
                                stillAuthorized,
                                rule,
                                indexes,
                                action,
                                stepCallback),
                (results, status) ->
                        callback.onMatch(
                                results,
                                status,
                                "matched:"
                                        + indexes));
    }

    private void evaluateCondition(
            Callbacks.BoolSupplier stillAuthorized,
            AutomationStore.Rule rule,
            List<Integer> indexes,
            AutomationStore.Branch action,
            ActionChain.ConfirmCallback callback) {
        // Once authorization lapses, every remaining branch is confirmed as failed without reading
        // anything.
        if (!stillAuthorized.getAsBoolean()) {
            callback.onConfirm(false, false);
            return;
        }
        // The branch becomes a standalone rule that inherits the parent's vehicle and variables,
        // so its conditions are read for the same car.
        AutomationStore.Rule step = action.toRule(rule.ruleId);
        step.vehicle = rule.vehicle;
        step.variables = rule.variables;
        checkConditions(step, stillAuthorized, passed -> {
            if (passed) {
                indexes.add(rule.actions.indexOf(action));
            }
            // The second flag is true only while still authorized and while a definite outcome is
            // recorded for the parent rule id.
            callback.onConfirm(passed,
                    stillAuthorized.getAsBoolean()
                            && isRuleOutcomeTrue(rule.ruleId));
        });
    }

    void onSourceStateChanged(
            EvccSourceState source) {
        if (source == null) return;
        // State and source generation are joined, so a new generation with the same state still
        // counts as a change.
        String value = source.state + "/"
                + source.sourceGeneration;
        // Map.put returns the previous value; an identical string means nothing changed.
        if (value.equals(sourceStates.put(
                source.source, value))) return;
        // Clears every window plus the hold and change records under "source/", and bumps both
        // counters so runs in progress lose their generation.
        resetAllConditions();
        factStore.resetByPrefix(source.source + "/");
        timerStore.removePrefix(source.source + "/");
        generation++;
        triggerGeneration++;
        ruleOutcomes.clear();
        primaryWatcher.invalidateByPrefix(source.source + "/",
                "数据源变化，等待新基线："
                        + source.state);
        secondaryWatcher.invalidateByPrefix(source.source + "/",
                "数据源变化，等待新基线："
                        + source.state);
        cancelPendingPoll();
        deviceRules.resetWithMessage(
                "车辆连接状态改变，重新记住米家状态");
    }

    /**
     * Checks run in a fixed order and the first that applies wins; a load error overrides
     * everything.
     */
    String getRuleStatusText(String ruleId) {
        if (!loadError.isEmpty()) return loadError;
        AutomationStore.Rule rule = allRules.get(ruleId);
        if (rule == null) return "规则不存在";
        if ("manual".equals(rule.type)) {
            return "仅手动或设备按键运行";
        }
        if (!rule.enabled) return "已暂停";
        // BLE rules cannot decode key events without a stored pairing key for their address.
        if ("ble".equals(rule.type)
                && new PeripheralProtocolStore(
                        context).getKey(
                                rule.bleAddress) == null) {
            return "按键设置已保留；请先在设备页连接这台米家按键（原 JSON 不含配对密钥）";
        }
        if (!rule.vehicle.equals(
                CarModels.getCurrent().id)) {
            return "暂停：当前车型不匹配";
        }
        if (!ruleSource.isMasterEnabled(
                CarModels.getCurrent().id)) {
            return "总开关已关 · 不会自动执行";
        }
        if (!isRuleEligible(rule)) {
            return "暂停：授权未就绪或正在玩法中";
        }
        if (JiListenPlaybackState.isOwnTrigger(
                rule)) {
            return statusTexts.getOrDefault(ruleId, "等待吉听播放状态");
        }
        if (DeviceStatePoller.isDeviceReadable(
                rule)) {
            return !DeviceSession.getInstance(context).hasSession()
                    ? "等待登录米家"
                    : statusTexts.getOrDefault(ruleId, "等待米家当前状态");
        }
        // Rules that listen to properties first need both permissions, then a confirmed
        // subscription and a ready channel; until then they show the default status text.
        if ((rule.toMatcherRule()
                .isStateRule()
                || (rule.sequence != null
                        && rule.sequence.hasTargetRef()))
                && (!hasPermission("property.read")
                || !hasPermission("property.listen"))) {
            return "等待 EVCC 连接与属性读取／监听授权";
        }
        if (rule.toMatcherRule().isStateRule()
                || (rule.sequence != null
                        && rule.sequence.hasTargetRef())) {
            if (!automationSubscribed
                    || !evccClient.isChannelReady()) {
                return defaultStatusText;
            }
        }
        // Falls back to the generic waiting text when no status was ever set.
        return statusTexts.containsKey(ruleId)
                ? statusTexts.get(ruleId)
                : "等待触发";
    }

    @Override
    public void emit(String ruleId) {
        // Sequence parts never run directly. Their id ending in "/A" sets bit 1, anything else
        // sets bit 2, so A and then B before a flush gives mask 3. Callers flush afterwards.
        String groupId = ruleGroupIds.get(ruleId);
        if (groupId != null) {
            int mask = pendingTriggers.getOrDefault(groupId, 0);
            pendingTriggers.put(groupId, mask
                    | (ruleId.endsWith("/A") ? 1 : 2));
            return;
        }
        // A standalone rule runs at once, with the current generation, when isActive allows it.
        AutomationStore.Rule rule = allRules.get(ruleId);
        if (rule != null && isActive(ruleId)) {
            host.runRule(rule, generation);
        }
    }

    @Override
    public void setStatus(String ruleId, String status) {
        // Part statuses are stored under the group id, and the routine "检查条件" message from parts
        // is dropped.
        if (ruleGroupIds.containsKey(ruleId)) {
            ruleId = ruleGroupIds.get(ruleId);
            if (status.equals("检查条件")) return;
        }
        // A quiet rule keeps suppressing these baseline-style messages; the first message of
        // another kind ends its quiet state.
        if (quietRules.contains(ruleId) && (status.equals("等待属性初始值")
                || status.equals("等待触发")
                || status.startsWith("已建立基线"))) return;
        quietRules.remove(ruleId);
        // Unchanged statuses are not logged again; the log uses the rule name when the id is
        // known.
        if (status.equals(statusTexts.put(ruleId, status))) return;
        host.log("自动执行 · "
                + (allRules.containsKey(ruleId)
                        ? allRules.get(ruleId).name : ruleId)
                + " · " + status);
    }

    // BLE 按键广播：匹配已启用的按键规则，按冷却时间去重后触发。
    void scanBleRules(
            DeviceNameFormatter.AdvFrame key,
            String address) {
        // One advert is decoded at most once per address and model, even when several rules share
        // the button.
        if (disposed || !host.isLimitedModeAllowed()) return;
        DeviceRepository
                settings =
                new DeviceRepository(context);
        PeripheralProtocolStore protocols =
                new PeripheralProtocolStore(context);
        Map<String,
                DeviceNameFormatter.KeyEvent2> copies =
                new HashMap<>();
        Set<String> evaluations = new HashSet<>();
        List<AutomationStore.Rule> candidates =
                new ArrayList<>(allRules.values());
        candidates.addAll(rules.values());
        evalCount++;
        for (AutomationStore.Rule rule :
                candidates) {
            // Skips anything that is not an active BLE rule for this advertiser's MAC, and any
            // rule whose device is known but disabled. Part rules from sequences are included as
            // candidates.
            if (!"ble".equals(rule.type)
                    || !isActive(rule.ruleId)
                    || !key.matchesMac(
                            address,
                            rule.bleAddress)
                    || (settings.hasDevice(rule.bleAddress)
                            && !settings.isDeviceEnabled(
                                    rule.bleAddress)))
                continue;
            // The product id and the rule's preset decide the model; the model is part of the
            // cache key, so two presets on one address decode separately.
            String effective =
                    DeviceNameFormatter.modelForProductId(
                            key.productId, rule.blePreset);
            String cacheKey =
                    rule.bleAddress + "/" + effective;
            // The first rule for a cache key decodes the frame, and evalCache accepts or rejects
            // it by frame counter; later rules reuse that result from copies.
            if (evaluations.add(cacheKey)) {
                copies.put(
                        cacheKey,
                        evalCache.acceptKeyEvent(
                                cacheKey,
                                key.frameCounter(),
                                DeviceNameFormatter.decodeEvent(
                                        key,
                                        address,
                                        effective,
                                        protocols.getKey(
                                                rule.bleAddress)),
                                false,
                                now()));
            }
            DeviceNameFormatter.KeyEvent2 matched =
                    copies.get(cacheKey);
            // A null result from evalCache means this frame produced no event to act on, so the
            // rule is skipped.
            if (matched == null) continue;
            if (!matchesWindow(
                    rule,
                    matched.button,
                    matched.action))
                continue;
            // Cooldown example: cooldownMs 2000, last trigger at 10000 and now 11500 gives a gap
            // of 1500, so the rule is skipped. Without a previous trigger it fires.
            Long lastTrigger =
                    lastTriggerTimes.get(
                            rule.ruleId);
            if (lastTrigger != null
                    && now() - lastTrigger
                            < rule.cooldownMs) continue;
            lastTriggerTimes.put(
                    rule.ruleId, now());
            emit(rule.ruleId);
        }
        // Collected A/B bits from this advert are judged together.
        flushPendingTriggers();
    }

    static boolean matchesWindow(
            AutomationStore.Rule rule,
            int keyCode, int action) {
        // A bleButton of 0 matches any key code. bleClicks -1 expects action 52, 2 expects 50, and
        // any other value expects 49.
        return (rule.bleButton == 0
                        || rule.bleButton
                            == keyCode)
                && action == (rule.bleClicks == -1
                        ? 52
                        : (rule.bleClicks == 2
                                ? 50 : 49));
    }

    @Override
    public boolean isActive(String ruleId) {
        // Part ids are resolved to their sequence rule, so both parts share one active state.
        String runnableId = ruleGroupIds.containsKey(ruleId)
                ? ruleGroupIds.get(ruleId) : ruleId;
        AutomationStore.Rule rule = allRules.get(runnableId);
        // Common gates: not disposed, eligible, enabled, the master switch on, a valid current
        // car, and the rule belonging to it.
        if (disposed || rule == null || !isRuleEligible(rule)
                || !rule.enabled
                || !ruleSource.isMasterEnabled(CarModels.getCurrent().id)
                || !CarModels.isValidId(CarModels.getCurrent().id)
                || !rule.vehicle.equals(CarModels.getCurrent().id)) {
            return false;
        }
        // Own playback triggers need nothing further. Device-state rules need the same login
        // session they were baselined under.
        if (JiListenPlaybackState.isOwnTrigger(rule)) return true;
        if (DeviceStatePoller.isDeviceReadable(rule)) {
            return DeviceSession.getInstance(context).hasSession()
                    && DeviceSession.getInstance(context).isCurrentSession(loginToken);
        }
        // Property-driven rules need a confirmed subscription, a ready channel and both
        // permissions.
        if (rule.toMatcherRule().isStateRule()
                || (rule.sequence != null
                        && rule.sequence.hasTargetRef())) {
            return automationSubscribed
                    && evccClient.isChannelReady()
                    && hasPermission("property.read")
                    && hasPermission("property.listen");
        }
        return true;
    }

    @Override
    public void query(String key,
            ConditionRuleMatcher.SnapshotListener listener) {
        // Only properties collected into watchedProperties can be queried; any other key gets null
        // at once.
        AutomationStore.PropertyRef property =
                watchedProperties.get(key);
        if (property == null) {
            listener.onResult(null);
            return;
        }
        readPropertyOnce(property, listener);
    }

    @Override
    public boolean tryClaim(String ruleId, String action) {
        return ruleSource.tryClaim(ruleId, action);
    }

    long getGeneration() { return generation; }

    /**
     * True only when no reload or reset happened since token was taken and the rule is still
     * active.
     */
    boolean isCurrentGeneration(String ruleId, long token) {
        return generation == token && isActive(ruleId);
    }

    void shutdown() {
        // Windows are cleared before disposal; bumping generation fails every pending
        // isCurrentGeneration check.
        resetAllConditions();
        disposed = true;
        generation++;
        handler.removeCallbacks(refreshTask);
        ruleSource.prefs
                .unregisterOnSharedPreferenceChangeListener(
                        prefsListener);
        // Reloading the matchers with empty lists drops their rules; the helpers are then stopped.
        primaryWatcher
                .reload(Collections.emptyList());
        secondaryWatcher
                .reload(Collections.emptyList());
        cancelPendingPoll();
        deviceRules.stop();
        mediaRules.stop();
        timedRules.destroy();
    }

    void checkConditions(AutomationStore.Rule rule,
            Callbacks.BoolSupplier stillAuthorized,
            SceneRunner.ResultCallback callback) {
        // The outcome starts as not definite and becomes TRUE only when the check reaches an
        // answer: outside the time range, no main conditions, or an evaluated result.
        ruleOutcomes.put(rule.ruleId, Boolean.FALSE);
        if (!AutomationStore.isInTimeRange(
                new SimpleDateFormat("HH:mm", Locale.ROOT)
                        .format(new Date()),
                rule.fromTime, rule.untilTime)) {
            ruleOutcomes.put(rule.ruleId, Boolean.TRUE);
            setStatus(rule.ruleId,
                    "不在所选时间段，本次未执行");
            callback.onResult(false);
            return;
        }
        List<AutomationStore.ExtraCondition> conditions =
                rule.mainConditions();
        if (conditions.isEmpty()) {
            ruleOutcomes.put(rule.ruleId, Boolean.TRUE);
            callback.onResult(true);
            return;
        }
        // If any condition property is unreadable, the check fails without reading and the outcome
        // stays not definite.
        if (conditions.stream().anyMatch(
                condition -> !isPropertyReadable(
                        condition.property))) {
            setStatus(rule.ruleId,
                    "未执行：车辆状态读取通道未就绪");
            callback.onResult(false);
            return;
        }
        List<AutomationStore.PropertyRef> properties =
                new ArrayList<>();
        for (AutomationStore.ExtraCondition condition :
                conditions) {
            properties.add(condition.property);
        }
        // Shared one-element flag so the timeout and the read callback see the same value;
        // whichever runs first wins and the other does nothing.
        boolean[] done = new boolean[]{false};
        Runnable timeout = () -> onConditionTimeout(
                done, stillAuthorized, rule, callback);
        // 含地理围栏条件时定位较慢，超时放宽。
        handler.postDelayed(timeout,
                conditions.stream().anyMatch(
                        condition -> GeoRules.isGeoProperty(
                                condition.property))
                        ? 17000L : 8000L);
        // Reads all condition properties in one request; the records come back in the same order
        // as the conditions.
        startRuleActions(rule, properties,
                (records, failure) -> onConditionRecords(
                        done, timeout, stillAuthorized,
                        callback, conditions, rule,
                        records, failure));
    }

    private void onConditionTimeout(boolean[] done,
            Callbacks.BoolSupplier stillAuthorized,
            AutomationStore.Rule rule,
            SceneRunner.ResultCallback callback) {
        // Loses to a read that already completed. When authorization has lapsed, the callback is
        // not invoked at all.
        if (done[0]) return;
        done[0] = true;
        if (stillAuthorized.getAsBoolean()) {
            setStatus(rule.ruleId,
                    "未执行：条件读取超时，请重试");
            callback.onResult(false);
        }
    }

    private void onConditionRecords(boolean[] done,
            Runnable timeout,
            Callbacks.BoolSupplier stillAuthorized,
            SceneRunner.ResultCallback callback,
            List<AutomationStore.ExtraCondition> conditions,
            AutomationStore.Rule rule,
            List<EvccPropertyRecord> records,
            String failure) {
        // Ignores a read that arrives after the timeout; otherwise cancels the timeout.
        if (done[0]) return;
        done[0] = true;
        handler.removeCallbacks(timeout);
        // Lapsed authorization fails silently, with no status text.
        if (!stillAuthorized.getAsBoolean()) {
            callback.onResult(false);
            return;
        }
        // Needs one record per condition; a failure or a short list counts as incomplete.
        if (failure == null && records != null
                && records.size() == conditions.size()) {
            int result = ConditionEvaluator.evaluateWithEvaluator(
                    rule.toBranchRule(), records,
                    this::evaluateConditionRecord);
            // Result 1 passes and any other definite value fails; -1 means a condition could not
            // be judged, and the first failing condition is described in the status.
            if (result != -1) {
                boolean passed = result == 1;
                ruleOutcomes.put(rule.ruleId, Boolean.TRUE);
                if (!passed) {
                    setStatus(rule.ruleId,
                            "条件未满足，本次未执行");
                }
                callback.onResult(passed);
                return;
            }
            setStatus(rule.ruleId, "未执行："
                    + ConditionEvaluator.describeFirstFailure(
                            conditions, records));
        } else {
            setStatus(rule.ruleId,
                    "未执行：暂时读不到完整条件状态");
        }
        callback.onResult(false);
    }

    void sendConfig(AutomationStore.Rule rule, String state)
            throws JSONException {
        // Writes the given state through DelayCodec for this rule; JSON errors are passed to the
        // caller.
        actionSender.writeValue(
                rule, state);
    }

    void retryRule(AutomationStore.Rule rule,
            SceneRunner.ResultCallback callback) {
        // The captured generation makes the check stop once a reload or reset happens.
        long token = generation;
        checkConditions(rule,
                () -> isCurrentGeneration(rule.ruleId, token),
                callback);
    }

    void evaluateEqualsRule(
            AutomationStore.Rule rule,
            Callbacks.BoolSupplier stillAuthorized,
            SceneRunner.ResultCallback callback) {
        // An equals rule with a target reads it once and compares it with the operator and values;
        // only on a match are its extra conditions checked.
        if ("equals".equals(rule.type)
                && rule.target != null) {
            readPropertyOnce(rule.target,
                    property ->
                            onEligibilityCheck(
                                    stillAuthorized,
                                    rule,
                                    callback,
                                    property));
            return;
        }
        // Without a target and without main conditions there is nothing to confirm, so the result
        // is false.
        if (rule.mainConditions().isEmpty()) {
            callback.onResult(false);
        } else {
            checkConditions(rule,
                    stillAuthorized, callback);
        }
    }

    void clearStatesFor(
            String sourceRuleId) {
        // Finds sequence parts whose bound input id equals sourceRuleId and clears their group's
        // window, recorded label and pending bits.
        for (AutomationStore.Rule rule :
                rules.values()) {
            if (rule.sequenceInput == null
                    || !rule.sequenceInput.mac
                            .equals(sourceRuleId))
                continue;
            String groupId =
                    ruleGroupIds.get(
                            rule.ruleId);
            conditionStates.get(groupId).reset();
            lastConditionValues.remove(groupId);
            pendingTriggers.remove(groupId);
        }
    }

    void noteInput(String profileId,
            String viewId, boolean first, String trigger) {
        // Ignored when there are no sequence parts or limited mode is not allowed.
        if (disposed || rules.isEmpty()
                || !host.isLimitedModeAllowed()) return;
        DeviceRepository settings =
                new DeviceRepository(context);
        evalCount++;
        for (AutomationStore.Rule rule :
                rules.values()) {
            DeviceEventBinding binding =
                    rule.sequenceInput;
            // A part fires only when id, gesture, menu flag and set id all match, the input is
            // available for this car and the part is active.
            if (binding == null
                    || !binding.mac
                            .equals(profileId)
                    || !binding.gesture
                            .equals(viewId)
                    || binding.menu != first
                    || !binding.setId
                            .equals(trigger)
                    || !binding.isAvailable(settings,
                            currentCarKey)
                    || !isActive(rule.ruleId))
                continue;
            // Several parts can fire for one input; flushing after the loop judges them together.
            emit(rule.ruleId);
        }
        flushPendingTriggers();
    }

    boolean isRuleOutcomeTrue(String id) {
        // Absent or FALSE both count as not definite.
        return Boolean.TRUE.equals(
                ruleOutcomes.get(id));
    }

    String getStatusTextOf(String id) {
        // Rules with no recorded status report that their run conditions are not met.
        return statusTexts.containsKey(id)
                ? statusTexts.get(id)
                : "未满足执行条件";
    }

    boolean isGenerationCurrent(
            AutomationStore.Rule rule, long captured,
            boolean ownTrigger) {
        // Own triggers compare triggerGeneration and need only limited mode. Other rules compare
        // generation and also need eligibility, a current device session when device-readable, and
        // isActive.
        long current = ownTrigger
                ? triggerGeneration : generation;
        return !disposed
                && current == captured
                && (ownTrigger ? host.isLimitedModeAllowed()
                        : isRuleEligible(rule))
                && rule.vehicle.equals(
                        CarModels.getCurrent().id)
                && (ownTrigger
                        || !DeviceStatePoller
                        .isDeviceReadable(rule)
                        || (DeviceSession.getInstance(context)
                                .isCurrentSession(loginToken)
                        && DeviceSession.getInstance(context)
                                .hasSession()))
                && CarModels.isValidId(rule.vehicle)
                && (ownTrigger
                        || isActive(rule.ruleId));
    }

    void resetAutomation(String reason) {
        // No-op after shutdown. Otherwise clears windows, quiet flags, outcomes and tracking,
        // bumps both counters, and tells every matcher and helper to rebaseline with the given
        // reason.
        if (disposed) return;
        resetAllConditions();
        quietRules.clear();
        generation++;
        triggerGeneration++;
        ruleOutcomes.clear();
        factStore.resetAll();
        timerStore.clearAll();
        primaryWatcher.invalidateAll(reason);
        secondaryWatcher.invalidateAll(reason);
        cancelPendingPoll();
        deviceRules.resetWithMessage(reason);
        mediaRules.pruneStates();
        timedRules.closeSession();
    }

    // 清空 A → B 规则的待处理事件、条件快照与数据源代数，并重置各自的等待窗口。
    private void resetAllConditions() {
        // Clearing these before the windows means no stale bits or labels survive into the next
        // evaluation.
        pendingTriggers.clear();
        lastConditionValues.clear();
        lastSourceGenerations.clear();
        for (SequenceAutomation.WindowState state :
                conditionStates.values()) {
            state.reset();
        }
    }

    private void resetConditionsFor(String key) {
        // Only sequence parts live in rules, so this clears the windows of groups with a part
        // targeting the key; a missing window is skipped.
        for (AutomationStore.Rule rule : rules.values()) {
            AutomationStore.PropertyRef property = rule.target;
            if (property != null && property.key().equals(key)) {
                SequenceAutomation.WindowState state =
                        conditionStates.get(ruleGroupIds.get(rule.ruleId));
                if (state != null) {
                    state.reset();
                }
            }
        }
    }

    private String buildConditionText(AutomationStore.Rule rule,
            SequenceAutomation.WindowState state) {
        // Joins the input labels of A and then B; a part without an input binding adds nothing.
        AutomationStore.Rule[] parts = new AutomationStore.Rule[2];
        SequenceAutomation sequence = rule.sequence;
        parts[0] = sequence.first;
        parts[1] = sequence.second;
        String text = "";
        DeviceRepository settings = null;
        for (AutomationStore.Rule part : Arrays.asList(parts)) {
            if (part.sequenceInput != null) {
                if (settings == null) {
                    settings = new DeviceRepository(context);
                }
                text = text + part.sequenceInput.labelWithSetting(settings, currentCarKey);
                // A bound input that is no longer available clears the window.
                if (!part.sequenceInput.isAvailable(settings, currentCarKey)) {
                    state.reset();
                }
            }
        }
        // A label that changed while the window was pending means the binding was edited, so the
        // window starts over.
        if (state.isPending() && !text.equals(lastConditionValues.get(rule.ruleId))) {
            state.reset();
        }
        return text;
    }

    private void flushPendingTriggers() {
        if (pendingTriggers.isEmpty()) {
            return;
        }
        // The pending map is copied and cleared first, so triggers emitted while handling a group
        // go into a fresh map instead of the one being iterated.
        Map<String, Integer> pending = new LinkedHashMap<>(pendingTriggers);
        pendingTriggers.clear();
        for (Map.Entry<String, Integer> entry : pending.entrySet()) {
            String key = entry.getKey();
            AutomationStore.Rule rule = allRules.get(key);
            // Groups that are no longer active are dropped with their bits.
            if (rule != null && isActive(key)) {
                SequenceAutomation.WindowState state = conditionStates.get(key);
                int mask = entry.getValue();
                String text = buildConditionText(rule, state);
                boolean sawA = (mask & 1) != 0;
                boolean sawB = (mask & 2) != 0;
                // The window decides from the A and B bits, the batch counter, the time, the
                // window length and the cooldown; on a match the group runs with the current
                // generation.
                if (state.evaluate(sawA, sawB, evalCount, now(),
                        rule.sequence.windowMs, rule.cooldownMs)) {
                    setStatus(key, "A → B 已匹配，开始检查条件");
                    host.runRule(rule, generation);
                } else {
                    // The window length is shown in seconds, for example 5000 ms gives "5.0".
                    setStatus(key, state.isExpired(now(), rule.sequence.windowMs)
                            ? "A 已发生，等待 B（" + rule.sequence.windowMs / 1000.0 + " 秒内）"
                            : "等待事件 A");
                }
                // The label is remembered only while pending, so buildConditionText can compare
                // against it later.
                if (state.isPending()) {
                    lastConditionValues.put(key, text);
                } else {
                    lastConditionValues.remove(key);
                }
            }
        }
    }

    private void applyPropertyResult(String key,
            ConditionRuleMatcher.PropertySnapshot state,
            String reason, String origin) {
        // Confirmed snapshots go to the secondary matcher; a missing or unconfirmed one clears
        // windows on the key and cancels the matcher's pending work.
        if (state != null && state.valid) {
            secondaryWatcher.onSnapshot(key, state, reason);
        } else {
            resetConditionsFor(key);
            secondaryWatcher.cancelPendingFor(key);
        }
        String summary;
        if (state == null) {
            summary = "无回执";
        } else {
            summary = state.status + " / 已确认=" + state.valid;
        }
        // A line is logged only when the status summary of the key changes.
        if (!summary.equals(propertyStatusTexts.put(key, summary))) {
            host.log("自动执行属性状态 · " + key + " · " + origin
                    + " / " + reason + " · " + summary);
        }
    }

    private void onPrefsChanged(SharedPreferences preferences, String key) {
        // Reloads on the "rules" key or any per-car "master_enabled/" key; a null key matches
        // neither check.
        if ("rules".equals(key)
                || key != null && key.startsWith("master_enabled/")) {
            reloadRules();
        }
    }

    static ConditionRuleMatcher.PropertySnapshot toPropertyState(
            EvccPropertyRecord property) {
        // No record or descriptor gives null, which callers treat as no receipt.
        if (property == null
                || property.descriptor == null) {
            return null;
        }
        EvccValue value =
                property.value;
        // The comparable text depends on the type: LONG, finite DOUBLE and BOOLEAN are turned into
        // strings, text-like types use stringValue, and any other type or a NaN or infinite double
        // leaves it null.
        String numeric = null;
        if (value != null) {
            if ("LONG".equals(value.type)
                    && value.longValue != null) {
                numeric = String
                        .valueOf(value.longValue);
            } else if ("DOUBLE".equals(value.type)
                    && value.doubleValue != null
                    && !value.doubleValue.isNaN()
                    && !value.doubleValue
                            .isInfinite()) {
                numeric = String
                        .valueOf(value.doubleValue);
            } else if ("BOOLEAN".equals(value.type)
                    && value.booleanValue != null) {
                numeric = String
                        .valueOf(value.booleanValue);
            } else if ("STATUS".equals(value.type)
                    || "STRING".equals(value.type)
                    || "JSON".equals(value.type)
                    || "BYTES_BASE64".equals(value.type)) {
                numeric = value.stringValue;
            }
        }
        // A successful read is "OK" or "AVAILABLE". Its reported status then comes from the value
        // ("UNAVAILABLE" when there is none); after a failed read the record status is passed on.
        boolean evccReadSucceeded =
                "OK".equals(property.status)
                || "AVAILABLE"
                        .equals(property.status);
        String upstreamStatus = evccReadSucceeded
                ? (value == null
                        ? "UNAVAILABLE"
                        : value.status)
                : property.status;
        // "OK" is normalised to "AVAILABLE" so the checks below see one spelling.
        if (evccReadSucceeded
                && "OK".equals(upstreamStatus)) {
            upstreamStatus = "AVAILABLE";
        }
        // AVAILABLE 需已初始化且有值；UNAVAILABLE 只要已初始化或观测过即算确认。
        boolean confirmed = evccReadSucceeded
                && value != null
                && (("AVAILABLE"
                                .equals(upstreamStatus)
                        && value.initialized
                        && numeric != null)
                || ("UNAVAILABLE"
                                .equals(upstreamStatus)
                        && (value.initialized
                                || value.observedAt > 0L)));
        // Example: an initialized LONG 42 with both statuses "OK" gives text "42", status
        // "AVAILABLE", available true and confirmed true. A failed read keeps its status and is
        // neither available nor confirmed.
        return new ConditionRuleMatcher.PropertySnapshot(numeric,
                value == null ? "" : value.displayValue,
                upstreamStatus,
                evccReadSucceeded && value != null
                        && value.initialized
                        && numeric != null,
                property.descriptor.sourceGeneration,
                confirmed);
    }

    @Override
    public long now() {
        // Monotonic milliseconds since boot, unaffected by wall-clock changes; every timestamp and
        // window in this engine uses it.
        return SystemClock.elapsedRealtime();
    }

    private boolean isRuleRunnable() {
        // Gate for polling and poll results: authorized, subscribed, channel ready, master on, car
        // unchanged and both permissions granted.
        return !disposed && host.isAuthorized() && automationSubscribed
                && evccClient.isChannelReady()
                && ruleSource.isMasterEnabled(currentCarKey)
                && currentCarKey.equals(
                        CarModels.getCurrent().id)
                && hasPermission("property.read")
                && hasPermission("property.listen");
    }

    private void requestWatchedRecords(long token) {
        // After a confirmed subscription, reads the current values of hold-condition properties of
        // this car once, so hold timing starts from the real state.
        if (!host.isAuthorized()) return;
        Map<String,
                AutomationStore.PropertyRef> watched =
                new LinkedHashMap<>();
        for (AutomationStore.Rule rule :
                allRules.values()) {
            if (!rule.vehicle.equals(currentCarKey)) continue;
            for (AutomationStore.ExtraCondition condition :
                    rule.allConditions()) {
                if (condition.holdMs > 0) {
                    watched.put(
                            condition.property.key(),
                            condition.property);
                }
            }
        }
        if (watched.isEmpty()) return;
        // Stamps are copied before the request so keys that change while it is in flight can be
        // detected afterwards.
        Map<String, Long> requestStamps =
                new HashMap<>(changeStamps);
        List<AutomationStore.PropertyRef> properties =
                new ArrayList<>(watched.values());
        evccClient.readGroupedProperties(properties,
                true,
                (records, failure) ->
                        reportSubscribedValues(
                                token,
                                properties,
                                requestStamps,
                                records,
                                failure));
    }

    private void reportSubscribedValues(long token,
            List<AutomationStore.PropertyRef> properties,
            Map<String, Long> requestStamps,
            List<EvccPropertyRecord> records,
            String status) {
        // Dropped if a newer subscription started, the subscription or channel dropped, or
        // authorization was lost.
        if (disposed || token != automationGeneration
                || !automationSubscribed
                || !evccClient.isChannelReady()
                || !host.isAuthorized()) return;
        for (int index = 0;
                index < properties.size(); index++) {
            String id = properties.get(index).key();
            // A key with an event after the request keeps the event's data. Otherwise records are
            // matched by index, and a failure or wrong count updates the key with null.
            if (!Objects.equals(
                    requestStamps.get(id),
                    changeStamps.get(id))) continue;
            factStore.updateByName(id,
                    status == null
                            && records != null
                            && records.size()
                                    == properties.size()
                            ? records
                                    .get(index)
                            : null, now());
        }
    }

    private void onSubscriptionResult(long token,
            EvccOperationResult result,
            String failure) {
        // Results from an older subscription request are ignored.
        if (disposed || token != automationGeneration) return;
        // Success needs no failure, no failed selectors and an "OK" or "AVAILABLE" status.
        boolean ok = failure == null
                && result != null
                && result.failedCount <= 0
                && ("OK".equals(result.status)
                || "AVAILABLE".equals(result.status));
        if (ok) {
            automationSubscribed = true;
            requestWatchedRecords(token);
            return;
        }
        // On failure, the failure text or a summary of the result becomes the default status and
        // all automation is reset.
        String status = failure != null ? failure
                : "属性订阅未成功："
                        + (result == null ? "无回执"
                                : result.status + " "
                                        + result.message);
        defaultStatusText = status;
        resetAutomation(status);
    }

    private void pollWatchedProperties() {
        // Polls only when there are status_eq targets, the engine is runnable, no poll is in
        // flight and at least 1000 ms have passed since the last poll was scheduled.
        if (subscriptions.isEmpty() || !isRuleRunnable()
                || pollPending || now() < nextPollTime) return;
        pollPending = true;
        nextPollTime = now() + 1000;
        // The sequence number identifies this poll; the fallback and the response each check and
        // bump it, so only the first of the two acts.
        final long sequence = ++pollSequence;
        final long token = generation;
        final Map<String, Long> requestStamps =
                new HashMap<>(changeStamps);
        final List<AutomationStore.PropertyRef> properties =
                new ArrayList<>(subscriptions.values());
        // Fallback after 5000 ms without a response: reports each unchanged key as timed out with
        // no snapshot, which clears its windows.
        final Runnable fallback =
                () -> {
                    if (disposed
                            || sequence != pollSequence) return;
                    pollSequence++;
                    pollPending = false;
                    pollTask = null;
                    nextPollTime = now() + 1000;
                    for (AutomationStore.PropertyRef property :
                            properties) {
                        if (!Objects.equals(
                                requestStamps.get(property.key()),
                                changeStamps.get(property.key()))) continue;
                        applyPropertyResult(property.key(), null,
                                "TIMEOUT", "定期复读");
                    }
                };
        pollTask = fallback;
        handler.postDelayed(fallback, 5_000);
        evccClient.readGroupedProperties(properties, true,
                (records, failure) -> {
                    // A response cancels the fallback; a response to a cancelled or superseded
                    // poll is ignored.
                    handler.removeCallbacks(fallback);
                    if (disposed || sequence != pollSequence) return;
                    pollSequence++;
                    pollPending = false;
                    pollTask = null;
                    // The poll slot is released first, so a result from a reset generation or a
                    // no-longer-runnable state is dropped while the next tick can still poll.
                    if (token != generation
                            || !isRuleRunnable()) return;
                    evalCount++;
                    for (int index = 0; index < properties.size(); index++) {
                        AutomationStore.PropertyRef property = properties.get(index);
                        if (!Objects.equals(requestStamps.get(property.key()),
                                changeStamps.get(property.key()))) continue;
                        // Records are matched to properties by index and used only when the whole
                        // list arrived.
                        EvccPropertyRecord record = failure == null
                                && records != null && records.size() == properties.size()
                                ? (EvccPropertyRecord) records.get(index) : null;
                        // A record that does not name the same property, or does not match its
                        // reference, counts as no snapshot.
                        ConditionRuleMatcher.PropertySnapshot state = record == null
                                || record.descriptor == null
                                || !property.fullKey().equals(
                                        record.resolvedSource
                                                + "/"
                                                + record.descriptor
                                                        .canonicalId
                                                + "/"
                                                + record.descriptor
                                                        .areaId)
                                || !PropertyMatcher.matches(
                                        property, record)
                                ? null
                                : toPropertyState(record);
                        // As with events, a new source generation resets the windows on that key
                        // first.
                        if (state != null) {
                            Long previousSource =
                                    lastSourceGenerations.put(
                                            property.key(),
                                            state.version);
                            if (previousSource == null
                                    || previousSource != state.version) {
                                resetConditionsFor(property.key());
                            }
                        }
                        // The origin text tells a local VHAL re-read apart from a remote one in
                        // the log.
                        applyPropertyResult(property.key(), state,
                                "VALUE_CHANGED",
                                DelayCodec.isLocalRef(property)
                                        ? "本机 VHAL 复读"
                                        : "定期复读");
                    }
                    // Bits emitted by the secondary matcher during this poll are judged together.
                    flushPendingTriggers();
                });
    }

    private void cancelPendingPoll() {
        // Bumping the sequence orphans the in-flight poll; nextPollTime 0 lets the next tick poll
        // at once.
        pollSequence++;
        pollPending = false;
        nextPollTime = 0;
        if (pollTask != null) {
            handler.removeCallbacks(pollTask);
            pollTask = null;
        }
    }

    private void readPropertyOnce(
            AutomationStore.PropertyRef property,
            ConditionRuleMatcher.SnapshotListener callback) {
        // Without read permission the listener gets null immediately.
        if (!hasPermission("property.read")) {
            callback.onResult(null);
            return;
        }
        evccClient.readGroupedProperties(
                Collections.singletonList(property), true,
                (records, failure) -> {
                    // Exactly one record is expected; it must name and match the requested
                    // property, otherwise null is returned.
                    EvccPropertyRecord record =
                            failure == null
                            && records != null
                            && records.size() == 1
                            ? (EvccPropertyRecord) records.get(0) : null;
                    if (record != null
                            && record.descriptor != null
                            && property.fullKey().equals(
                                    record.resolvedSource
                                            + "/"
                                            + record.descriptor
                                                    .canonicalId
                                            + "/"
                                            + record.descriptor
                                                    .areaId)
                            && PropertyMatcher.matches(
                                    property, record)) {
                        callback.onResult(toPropertyState(record));
                        return;
                    }
                    callback.onResult(null);
                });
    }

    private void onEligibilityCheck(
            Callbacks.BoolSupplier stillAuthorized,
            AutomationStore.Rule rule,
            SceneRunner.ResultCallback callback,
            ConditionRuleMatcher.PropertySnapshot state) {
        // The target snapshot is compared using the rule's operator, one or two values and its
        // display settings; only on a match are the other conditions checked.
        if (stillAuthorized.getAsBoolean()
                && ConditionRuleMatcher.evaluate(state,
                        rule.operator,
                        rule.value,
                        rule.value2,
                        rule.target.compareDisplay,
                        rule.target.displayUnit)) {
            checkConditions(rule,
                    stillAuthorized, callback);
            return;
        }
        callback.onResult(false);
    }

    private boolean isRuleEligible(
            AutomationStore.Rule rule) {
        // Full authorization makes every rule eligible; otherwise limited mode is required and
        // StepValidator must accept the rule's steps.
        return host.isAuthorized()
                || (host.isLimitedModeAllowed()
                && isAllowedRule(rule));
    }

    private boolean isAllowedRule(AutomationStore.Rule rule) {
        return StepValidator.canRunSteps(rule, host::findBinding);
    }

    private void subscribeAutomationProperties() {
        // The new token invalidates every earlier subscription result, and until one arrives the
        // engine counts as unsubscribed.
        long token =
                ++automationGeneration;
        automationSubscribed = false;
        defaultStatusText = "等待属性订阅确认";
        List<EvccPropertySelector> selectors =
                new ArrayList<>();
        for (AutomationStore.PropertyRef property :
                watchedProperties.values()) {
            selectors.add(property.toSelector());
        }
        // All watched properties are registered under the "automation" name; the result goes to
        // onSubscriptionResult with this token.
        evccClient.registerSelectors(
                "automation",
                selectors,
                (result, failure) ->
                        onSubscriptionResult(
                                token,
                                result,
                                failure));
    }

    private void restoreEligibleRules() {
        SharedPreferences preferences =
                BootAutomationState
                        .getPrefs(context);
        long attemptedAt =
                preferences.getLong("at",
                        -1L);
        long now = now();
        String token =
                preferences.getString(
                        "token", "");
        // A record from another boot is consumed by removing "at", so it cannot be replayed.
        if (!token.isEmpty()
                && !token.equals(BootAutomationState
                        .getBootCount(context))) {
            preferences.edit()
                    .remove("at")
                    .commit();
            return;
        }
        // Restores only within 120000 ms of the recorded attempt: at 50000 and now 160000 gives
        // 110000, which proceeds, while now 180000 is skipped. A clock earlier than the attempt,
        // or a missing time or token, also skips.
        if (attemptedAt < 0
                || now < attemptedAt
                || now - attemptedAt
                        > 120_000L
                || token.isEmpty()) return;
        Set<String> suspended =
                preferences.getStringSet(
                        "eligible",
                        Collections.emptySet());
        Set<String> restored =
                new HashSet<>();
        boolean ownAuthority =
                host.isAuthorized();
        for (AutomationStore.Rule rule :
                allRules.values()) {
            // Entries are "ruleId/revision", so a rule edited since then, with a new revision, is
            // not restored.
            if (!suspended.contains(
                    rule.ruleId + "/"
                            + rule.revision)) continue;
            if (ownAuthority
                    || isAllowedRule(rule)) {
                restored.add(rule.ruleId);
            }
        }
        // 自有授权下须先把 "at" 写盘成功才能恢复，避免重复恢复。
        if (ownAuthority
                && !preferences.edit()
                        .remove("at")
                        .commit()) {
            return;
        }
        // Hands the matched rule ids and the boot token to the primary matcher.
        primaryWatcher.triggerBootFor(token, restored);
    }
}
