/*
 * Runs location-based rules. It registers with the LocationTracker host only while location is
 * enabled, the callback is connected and background location is allowed. Each fresh fix is fed
 * through a GeoRules.GeoTrigger state kept per rule id, and status text and firings are reported
 * through the callback. setTargets replaces the rule list, resets the states and re-evaluates.
 * stop is one-way: afterwards evaluateLocations returns at once.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GeofenceTrigger {
    private final LocationTracker host;
    private final DeviceStatePoller.Callback notifier;
    /**
     * Per-rule trigger state keyed by ruleId. Entries are created lazily in evaluateLocations and
     * pruned to the current targets.
     */
    private final Map<String, GeoRules.GeoTrigger> states =
            new HashMap<>();
    private final List<AutomationStore.Rule> targets = new ArrayList<>();
    private boolean locationEnabled;
    /**
     * Once stop sets this flag, nothing clears it.
     */
    private boolean stopped;

    GeofenceTrigger(
            LocationTracker locationHost,
            DeviceStatePoller.Callback callback) {
        host = locationHost;
        notifier = callback;
    }

    void stop() {
        stopped = true;
        host.removeOwner(this);
        targets.clear();
        states.clear();
    }

    /**
     * Copies the caller's list, so later changes to that list do not affect the targets.
     */
    void setTargets(List<AutomationStore.Rule> rules, boolean enabled) {
        targets.clear();
        targets.addAll(rules);
        locationEnabled = enabled;
        pruneStates();
        evaluateLocations();
    }

    /**
     * Resets every state, not only the removed ones, so any change of targets or a pause restarts
     * the baseline for all rules. It then drops states whose rule id is no longer targeted.
     */
    void pruneStates() {
        for (GeoRules.GeoTrigger state : states.values()) {
            state.reset();
        }
        Set<String> expectedIds = currentVehicleIds();
        states.keySet().retainAll(expectedIds);
    }

    void evaluateLocations() {
        if (stopped) return;
        // If location is disabled or the callback reports it is not connected, this unregisters,
        // resets the states and posts a paused status for each rule.
        if (!locationEnabled || !notifier.isConnected()) {
            host.removeOwner(this);
            pruneStates();
            for (AutomationStore.Rule rule : targets) {
                notifier.sendStatus(rule.ruleId, "定位触发已暂停");
            }
            return;
        }
        // Same teardown when background location is not allowed, but with a status asking for
        // precise, always-allowed location.
        if (!host.isBackgroundAllowed()) {
            host.removeOwner(this);
            pruneStates();
            for (AutomationStore.Rule rule : targets) {
                notifier.sendStatus(rule.ruleId,
                        "定位触发等待位置权限：请允许精确位置和始终允许");
            }
            return;
        }
        // Registers as an owner on every evaluation that gets this far, before reading the fix.
        host.addOwner(this);
        GeoRules.GeoTarget location = host.getFreshFix();
        long now = GeoRules.now();
        for (AutomationStore.Rule rule : targets) {
            GeoRules.GeoTrigger state =
                    states.computeIfAbsent(rule.ruleId, ignored -> createState(ignored));
            // Without a fresh fix the rule's state is reset, so its baseline must be built again
            // from later fixes.
            if (location == null) {
                state.reset();
                notifier.sendStatus(rule.ruleId, host.describeStatus());
                continue;
            }
            // Any exception, such as rule.value not parsing as a double, resets the state and
            // reports an invalid place configuration.
            try {
                double distance = location.distanceTo(rule.target);
                double accuracy = location.radiusMeters;
                long fixTime = location.timeMs;
                double radius = Double.parseDouble(rule.value);
                // Only the type "geo-enter" is an enter rule; every other type is passed to
                // onSample as an exit rule.
                boolean enterRule = "geo-enter".equals(rule.type);
                boolean fired = state.onSample(
                        distance,
                        accuracy,
                        fixTime,
                        now,
                        radius,
                        enterRule,
                        rule.cooldownMs
                );
                // Status text: a null lastState means waiting for two fixes to set a baseline; a
                // non-null pendingState means confirming a crossing; otherwise it reports inside
                // or outside.
                notifier.sendStatus(
                        rule.ruleId,
                        GeoRules.getPlaceName(rule.target)
                                + " · " + (state.lastState == null
                                ? "等待两次定位建立基线"
                                : state.pendingState != null ? "正在确认越界"
                                : state.lastState ? "区域内" : "区域外")
                );
                // onDeviceReset is the firing signal and is called only when onSample returned
                // true.
                if (fired) notifier.onDeviceReset(rule.ruleId);
            } catch (Exception rejected) {
                state.reset();
                notifier.sendStatus(rule.ruleId, "地点配置无效，请重新设置");
            }
        }
    }

    private Set<String> currentVehicleIds() {
        Set<String> ids = new HashSet<>();
        for (AutomationStore.Rule rule : targets) ids.add(rule.ruleId);
        return ids;
    }

    private static GeoRules.GeoTrigger createState(
            String ignored) {
        return new GeoRules.GeoTrigger();
    }
}
