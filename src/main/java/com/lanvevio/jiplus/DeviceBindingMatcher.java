/*
 * Decides whether any stored configuration still names a device, reading every binding source and
 * stopping at the first reference it finds. matchesAnyBinding walks each device profile's action
 * configuration: target maps, the current and previous key plans, the current and previous knob
 * plans, the double and long menu shortcuts, the direct gesture scenes and the knob navigation. It
 * then checks flow scenes, the automation rules passed in and the stored combos. Each action
 * string is compared through matchesDevice. An invalid device configuration or an unparsable
 * previous plan throws IllegalStateException instead of returning false.
 */
package com.lanvevio.jiplus;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Checks whether any stored control configuration still references a device. Unreadable data
 * throws instead of being reported as no match.
 */
final class DeviceBindingMatcher {
    /**
     * Matches when the action equals the command string built from the address. Failing that, a
     * fixed-slot action drops its first nine characters, is parsed as JSON, and matches when its
     * "id" equals the address. A parse error counts as no match rather than an error.
     */
    static boolean matchesDevice(String action, String mac) {
        String target = DeviceRepository.toFnCommand(mac);
        if (target.equals(action)) return true;
        if (!AutomationStore.isFixedSlot(action)) return false;
        try {
            JSONObject fixed = new JSONObject(action.substring(9));
            return mac.equals(fixed.optString("id"));
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Only the values are tested and the keys are ignored. A key that maps to something other than
     * a string is read through optString before it is compared.
     */
    private static boolean matchesAnyValue(JSONObject objects, String mac) {
        Iterator<String> keys = objects.keys();
        while (keys.hasNext()) {
            if (matchesDevice(objects.optString(keys.next()), mac)) return true;
        }
        return false;
    }

    static boolean matchesAnyBinding(DeviceRepository settings, FunctionCatalog store,
                                     List<AutomationStore.Rule> rules, FunctionCatalog.Binding binding) {
        String mac = binding.target;
        String key = binding.action;

        for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
            ActionConfig config = settings.getDeviceOperation(device.mac);
            // An unreadable configuration aborts the whole search, so the caller never mistakes it
            // for "no binding".
            if (!config.valid) throw new IllegalStateException("设备绑定暂时无法读取");
            if (matchesAnyValue(config.targets, mac)) return true;
            KeyPlans.KeyConfig plan = config.buttonTemplate(key);
            if (plan != null) {
                for (KeyPlans.KeyPlan current : plan.plans) {
                    for (String action : current.slots.values()) {
                        if (matchesDevice(action, mac)) return true;
                    }
                }
                JSONObject restore = plan.previous;
                // Errors inside this try come from parsing or walking the saved plan, because
                // matchesDevice catches its own errors. Such an error becomes a readable failure
                // rather than a silent miss.
                if (restore != null) try {
                    for (KeyPlans.KeyPlan current : KeyPlans.KeyConfig.parse(restore).plans) {
                        for (String action : current.slots.values()) {
                            if (matchesDevice(action, mac)) return true;
                        }
                    }
                } catch (Exception error) {
                    throw new IllegalStateException("上一份按键方案暂时无法读取");
                }
            }
            SchemeSet.PlanSetConfig knob = config.knobTemplate(key);
            if (knob != null) {
                for (SchemeSet.Plan current : knob.plans) {
                    for (String action : current.slots.values()) {
                        if (matchesDevice(action, mac)) return true;
                    }
                }
                JSONObject restore = knob.previous;
                if (restore != null) try {
                    for (SchemeSet.Plan current : SchemeSet.PlanSetConfig.parse(restore).plans) {
                        for (String action : current.slots.values()) {
                            if (matchesDevice(action, mac)) return true;
                        }
                    }
                } catch (Exception error) {
                    throw new IllegalStateException("上一份推荐方案暂时无法读取");
                }
            }
            // A key can hold a separate menu shortcut for a double press and for a long press, and
            // both are checked.
            for (String type : new String[]{"double", "long"}) {
                String shortcut = config.menuShortcut(key, type);
                if (matchesDevice(shortcut, mac)) return true;
            }
            for (String name : config.directSetKeys(key)) {
                ActionUtil.GestureScene scene = config.directSet(key, name);
                // A name without a scene is skipped, not treated as a failure.
                if (scene == null) continue;
                if (matchesDevice(scene.stopTarget, mac)) return true;
                for (ActionUtil.ActionSet set : scene.sets) {
                    if (matchesAnyValue(set.targets, mac)) return true;
                }
            }
            ButtonSpec knobNav = settings.getKnobNav(device.mac);
            // Group membership is tested on the raw address rather than through matchesDevice.
            if (knobNav.group.contains(mac)) return true;
            for (String action : knobNav.bindings) {
                if (matchesDevice(action, mac)) return true;
            }
        }

        for (DeviceRepository.FlowRule rule : settings.loadScenes()) {
            // A scene whose note is exactly the address counts as a reference, even before its
            // actions are read.
            if (mac.equals(rule.note)) return true;
            for (DeviceRepository.ActionDelay item : settings.getFlowActions(rule.trigger)) {
                if (matchesDevice(item.action, mac)) return true;
            }
            for (DeviceRepository.ActionDelay item : settings.getFlowActions(rule.trigger)) {
                if (matchesDevice(item.action, mac)) return true;
            }
        }
        // Each rule's actions are collected by the rule itself and tested one by one.
        for (AutomationStore.Rule rule : rules) {
            for (String action : rule.collectActions()) {
                if (matchesDevice(action, mac)) return true;
            }
        }
        for (FunctionCatalog.Combo combo : store.loadCombos()) {
            for (DeviceRepository.ActionDelay item : combo.steps) {
                if (matchesDevice(item.action, mac)) return true;
            }
        }
        // Reached only after every device, scene, rule and combo has been checked without a hit.
        return false;
    }
}
