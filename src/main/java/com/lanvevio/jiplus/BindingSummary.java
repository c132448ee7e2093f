/*
 * Collects, for every automation rule of one vehicle, the places that reference it: device button
 * actions, direct-set gestures, menu shortcuts, stop targets, other rules, BLE triggers and
 * sequence inputs. buildBindingMap first creates an empty Bindings for each rule of the vehicle.
 * It then walks every stored device profile and every rule, and records a reference only when a
 * target string has the "automation:" prefix and names one of those rules. Bindings keeps direct
 * button bindings apart from other references and renders them either as multi-line text or as a
 * count summary. getBindingText runs the whole build for a single rule and turns any failure into
 * a fixed message.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 将多映射及其他规则依赖整理为可读的绑定信息。 */
final class BindingSummary {

    /**
     * References to one rule; map keys collapse repeated references, and the linked collections
     * keep insertion order for display.
     */
    static final class Bindings {
        /**
         * Distinct "normalized mac/button group" pairs, so several actions on the same button
         * group of one device count once in toSummary.
         */
        final Set<String> devices = new LinkedHashSet<>();
        final Map<String, String> directBindings = new LinkedHashMap<>();
        final Map<String, String> otherBindings = new LinkedHashMap<>();

        // 左右及旋转动作只计入其他引用，不算作按键绑定
        void add(String mac, String action, String key, String label) {
            Map<String, String> target;
            // Actions equal to "left" or "right", or ending in "rotate", are filed as other
            // references and add nothing to devices.
            if (!"left".equals(action) && !"right".equals(action) && !action.endsWith("rotate")) {
                // Actions with the "mi_" prefix are grouped by their button group; every other
                // action falls into one "device" group for that mac.
                String group = action.startsWith("mi_") ? ActionUtil.buttonGroup(action) : "device";
                devices.add(DeviceRepository.normalizeKey(mac) + "/" + group);
                target = directBindings;
            } else {
                target = otherBindings;
            }
            // A repeated key overwrites the earlier label, so the same reference is never counted
            // twice.
            target.put(key, label);
        }

        String toDisplayText() {
            // Direct bindings are listed before other references, each group in insertion order.
            List<String> lines = new ArrayList<>(directBindings.values());
            lines.addAll(otherBindings.values());
            StringBuilder builder = new StringBuilder();
            for (String line : lines) {
                if (builder.length() > 0) builder.append("\n");
                builder.append(line);
            }
            return builder.length() == 0 ? "暂未绑定设备按键" : builder.toString();
        }

        /**
         * Example: two device groups, three direct bindings and no other references give "被 2
         * 个按键使用 · 3 处绑定" with no trailing part.
         */
        String toSummary() {
            return "被 " + devices.size() + " 个按键使用 · " +
                    directBindings.size() + " 处绑定" +
                    (otherBindings.isEmpty() ? "" : " · 其他引用 " + otherBindings.size() + " 处");
        }
    }

    static String getBindingText(Context context, AutomationStore.Rule rule) {
        try {
            // Builds the map for every rule of the rule's vehicle, then picks out this rule.
            Map<String, Bindings> bindings = buildBindingMap(
                    new DeviceRepository(context), new AutomationStore(context).loadOrderedRules(rule.vehicle), rule.vehicle);
            Bindings value = findOrEmpty(bindings, rule.ruleId);
            // Returns an empty string when nothing references the rule, so the placeholder text of
            // toDisplayText is not reached from here.
            return value.directBindings.isEmpty() && value.otherBindings.isEmpty()
                    ? "" : value.toDisplayText();
        } catch (Exception ignored) { return "绑定信息暂时无法读取"; }
    }

    /**
     * The fresh Bindings for a missing id is not put into the map, so anything added to it is
     * discarded.
     */
    static Bindings findOrEmpty(Map<String, Bindings> bindings, String ruleId) {
        Bindings value = bindings.get(ruleId);
        return value == null ? new Bindings() : value;
    }

    /**
     * Only "automation:<ruleId>" strings resolve; for example "automation:abc" looks up "abc".
     * Null, other prefixes and ids with no entry in the map give null, so the reference is
     * skipped.
     */
    private static Bindings findByAutomation(Map<String, Bindings> bindings, String value) {
        return value == null || !value.startsWith("automation:")
                ? null : bindings.get(value.substring("automation:".length()));
    }

    static Map<String, Bindings> buildBindingMap(
            DeviceRepository repository, List<AutomationStore.Rule> rules, String vehicle) throws JSONException {
        Map<String, Bindings> result = new LinkedHashMap<>();
        for (AutomationStore.Rule item : rules) {
            // Seeding only this vehicle's rules means references to other vehicles' rules find no
            // target and are dropped.
            if (vehicle.equals(item.vehicle)) result.put(item.ruleId, new Bindings());
        }
        for (DeviceRepository.DeviceInfo device : repository.loadProfiles()) {
            ActionConfig config = repository.getDeviceOperation(device.mac);
            String deviceName = repository.getDisplayName(device.mac);
            for (String action : ButtonActions.resolveActions(repository, device.mac, repository.resolveBrand(device.mac))) {
                // When the action's button group has a direct-set scene for this vehicle, each
                // set's target is checked; otherwise the device's plain target for the action is
                // used.
                ActionUtil.GestureScene directSet = config.directSet(vehicle, ActionUtil.buttonGroup(action));
                if (directSet == null) {
                    Bindings target = findByAutomation(result, config.target(action));
                    // The key includes mac and action, so the same action on two devices gives two
                    // entries.
                    if (target != null) target.add(device.mac, action,
                            device.mac + "/direct/" + action, deviceName + " · 直达 · " + DeviceRepository.getActionLabel(action));
                } else {
                    for (ActionUtil.ActionSet set : directSet.sets) {
                        Bindings target = findByAutomation(result, set.getTarget(action));
                        if (target != null) target.add(device.mac, action,
                                device.mac + "/" + directSet.sceneId + "/" + set.setId + "/" + action,
                                deviceName + " · " + set.name + " · " + DeviceRepository.getActionLabel(action));
                    }
                }
                // Menu shortcuts are checked for every action, whether or not a direct set exists.
                Bindings menuTarget = findByAutomation(result, config.menuShortcut(vehicle, action));
                if (menuTarget != null) menuTarget.add(device.mac, action,
                        device.mac + "/menu/" + action, deviceName + " · 菜单快捷 · " + DeviceRepository.getActionLabel(action));
            }
            // Stop targets are written straight into otherBindings, bypassing add, so they never
            // count toward devices or direct bindings.
            for (String setName : config.directSetKeys(vehicle)) {
                ActionUtil.GestureScene directSet = config.directSet(vehicle, setName);
                if (directSet == null) continue;
                Bindings stopTarget = findByAutomation(result, directSet.stopTarget);
                if (stopTarget != null) stopTarget.otherBindings.put(device.mac + "/stop/" + setName,
                        deviceName + " · 中断后动作");
            }
        }
        for (AutomationStore.Rule item : rules) {
            if (!vehicle.equals(item.vehicle)) continue;
            // The key depends only on the referring rule, so a rule that lists the same target
            // several times is recorded once.
            for (String targetId : item.collectActions()) {
                Bindings target = findByAutomation(result, targetId);
                if (target != null) target.otherBindings.put("rule/" + item.ruleId, "自动执行 · " + item.name);
            }
            // The BLE label uses the device name and falls back to the address when the name is
            // empty.
            if ("ble".equals(item.type) && !item.bleAddress.isEmpty()) {
                findOrEmpty(result, item.ruleId).otherBindings.put("ble", (item.bleName.isEmpty()
                        ? item.bleAddress : item.bleName) + " · 蓝牙事件触发");
            }
            if (item.sequence != null) {
                // Both the first and the second step are checked; entries are keyed by input mac
                // and gesture, so an identical input on both steps is recorded once.
                for (AutomationStore.Rule step : Arrays.asList(item.sequence.first, item.sequence.second)) {
                    if (step.sequenceInput != null) {
                        findOrEmpty(result, item.ruleId).otherBindings.put("sequence/" +
                                step.sequenceInput.mac + "/" + step.sequenceInput.gesture,
                                "顺序事件 · " + step.sequenceInput.toJson());
                    }
                }
            }
        }
        return result;
    }
}
