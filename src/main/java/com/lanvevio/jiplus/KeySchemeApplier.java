/*
 * Builds, checks and saves button-scheme plans for one device, using a ButtonActionCatalog created
 * in the constructor. The constructor fixes schemeId and the detected layout in defaultAction,
 * then adds extra action entries. getAvailableActions filters catalog matches for one key, and
 * buildScheme auto-fills a plan from those lists. validateAndApply re-checks device support, the
 * switch settings and every plan against current state before saving through engine.saveScheme.
 * Checks report problems as message strings, with an empty string meaning no problem.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class KeySchemeApplier {
    final ButtonActionCatalog engine;
    final DeviceRepository device;
    final String deviceId;
    final String schemeId;
    final String defaultAction;

    KeySchemeApplier(Context c, DeviceRepository d, FunctionCatalog store, CarControl evcc, String device) {
        engine = new ButtonActionCatalog(c, d, store, evcc, device);
        this.device = d;
        deviceId = device;
        schemeId = engine.carModel;
        // Detected once here; getSupportError re-detects from the device's current actions to
        // catch changes made since.
        defaultAction = KeyPlans.detectScheme(engine.supportedKeys);
        engine.addActionEntry("静音开关", "MUTE");
        if (engine.isAppEnabled(SignatureVerifier.getTargetPackageName())) {
            engine.addActionEntry("吉听收藏当前歌曲", "jilisten:favorite");
        }
    }

    String getSupportError() {
        // Engine consistency is checked first; an empty defaultAction then always fails, returning
        // the changed-operations message.
        String engineError = engine.checkConsistency();
        if (!engineError.isEmpty()) {
            return engineError;
        }
        if (!defaultAction.isEmpty() && defaultAction.equals(KeyPlans.detectScheme(
                ButtonActions.resolveActions(device, deviceId, device.resolveBrand(deviceId))))) {
            return "";
        }
        return "设备支持的操作已改变，请重新打开方案";
    }

    /**
     * key must be one that KeyPlans.actions maps and whose scheme KeyPlans.functions maps. Items
     * are dropped if their id is a menu template or if KeyPlans.isApplicable rejects their preview
     * config.
     */
    List<ButtonActionCatalog.MenuItem> getAvailableActions(String key) {
        KeyPlans.KeyAction ka = KeyPlans.actions.get(key);
        SchemeSet.KnobFunction fn = KeyPlans.functions.get(ka.scheme);
        SchemeSet.KnobFunction requested = new SchemeSet.KnobFunction(fn.key, fn.label, false, fn.binding);
        List<ButtonActionCatalog.MenuItem> out = new ArrayList<>();
        for (ButtonActionCatalog.MenuItem item : engine.sortedMatches(requested)) {
            if (!SchemeSet.isMenuTemplate(item.id)
                    && KeyPlans.isApplicable(ka, getPreviewConfig(item))) {
                out.add(item);
            }
        }
        return out;
    }

    KeyPlans.KeyPlan buildScheme(KeyPlans.ShortcutPreset preset) {
        KeyPlans.KeyPlan out = new KeyPlans.KeyPlan(preset.id, defaultAction);
        // Slot keys come from the fresh KeyPlan built for the preset and layout.
        for (String key : out.slots.keySet()) {
            KeyPlans.KeyAction ka = KeyPlans.actions.get(key);
            SchemeSet.KnobFunction fn = KeyPlans.functions.get(ka.scheme);
            List<ButtonActionCatalog.MenuItem> all = new ArrayList<>();
            List<ButtonActionCatalog.MenuItem> nativeItems = new ArrayList<>();
            for (ButtonActionCatalog.MenuItem item : getAvailableActions(key)) {
                if (!engine.isApplicable(fn, item)) {
                    continue;
                }
                FunctionCatalog.Binding control = item.functionBinding;
                // Items whose binding has a non-zero buttonDirection and a non-blank target are
                // never auto-selected.
                if (control != null && control.buttonDirection != 0
                        && control.target != null && control.target.trim().length() > 0) {
                    continue;
                }
                all.add(item);
                if (item.functionBinding != null) {
                    nativeItems.add(item);
                }
            }
            // Exactly one item with a functionBinding wins; otherwise a lone item is chosen only
            // if none has a binding. Example: two bound items give a blank slot; no bound item and
            // one other item selects that one; one bound item and three others selects the bound
            // one.
            ButtonActionCatalog.MenuItem selected = nativeItems.size() == 1
                    ? nativeItems.get(0)
                    : (nativeItems.isEmpty() && all.size() == 1 ? all.get(0) : null);
            out.slots.put(key, selected == null ? "" : selected.id);
        }
        // A duplicate backup image slot is silently blanked here, unlike validateAndApply, which
        // rejects it.
        if (out.slots.containsKey("image_other")
                && out.slotOf("image_other").equals(out.slotOf("image"))) {
            out.slots.put("image_other", "");
        }
        return out;
    }

    /**
     * Falls back from the item's own binding, to one built from its catalog entry, to an "APP"
     * binding made from its label and actionKey.
     */
    FunctionCatalog.Binding getPreviewConfig(ButtonActionCatalog.MenuItem item) {
        FunctionCatalog.Binding config = item.functionBinding;
        if (config != null) {
            return config;
        }
        CatalogUtil.ListEntry entry = item.catalogEntry;
        if (entry != null) {
            return CarControl.toControl(entry.info, "preview", false, "");
        }
        return new FunctionCatalog.Binding("preview", item.label,
                item.actionKey, 0, 0, "APP");
    }

    String validateAndApply(List<KeyPlans.KeyPlan> plans, String selectedScheme,
                            String selfSwitch, String switchMac, String switchGesture) {
        String supportError = getSupportError();
        if (!supportError.isEmpty()) {
            return supportError;
        }
        // With fewer than two plans, all three switch settings are dropped and neither checked nor
        // saved.
        if (plans.size() < 2) {
            selfSwitch = "";
            switchMac = "";
            switchGesture = "";
        }
        if (!selfSwitch.isEmpty()) {
            String conflict = KeyPlans.conflictMessage(device, deviceId, selfSwitch, deviceId);
            if (!conflict.isEmpty()) {
                return conflict;
            }
        }
        if (!switchMac.isEmpty()) {
            // switchMac must be another known device whose resolved actions include switchGesture,
            // and the gesture must not be left, right or any rotate; anything else gets the
            // device-changed message.
            if (!switchMac.equals(deviceId) && device.hasDevice(switchMac)
                    && ButtonActions.resolveActions(device, switchMac, device.resolveBrand(switchMac)).contains(switchGesture)
                    && !switchGesture.equals("left") && !switchGesture.equals("right")
                    && !switchGesture.endsWith("rotate")) {
                String conflict = RuleDraftManager.conflictMessageWithKey(device,
                        device.getDeviceOperation(switchMac), switchMac, schemeId,
                        switchGesture, device.getTemporaryMenuWake(switchMac), deviceId);
                if (!conflict.isEmpty()) {
                    return conflict + "，请另选操作";
                }
            } else {
                return "切套设备已变化，请重新选择操作";
            }
        }
        try {
            // Maps each catalog entry's info.key to its entry key, for resolveFunctionKey.
            Map<String, String> activeBindingKeys = new HashMap<>();
            for (CatalogUtil.ListEntry entry : CatalogUtil.listEntries(engine.catalogStore)) {
                activeBindingKeys.put(entry.info.key, entry.key);
            }
            KeyPlans.KeyConfig validated = new KeyPlans.KeyConfig();
            validated.layout = defaultAction;
            validated.selected = selectedScheme;
            validated.selfSwitch = selfSwitch;
            validated.switchMac = switchMac;
            validated.switchGesture = switchGesture;
            ArrayList<FunctionCatalog.Binding> blankFunctions = new ArrayList<>();
            HashMap<String, String> resolvedBindingKeys = new HashMap<>();
            for (KeyPlans.KeyPlan plan : plans) {
                if (!defaultAction.equals(plan.layout)) {
                    return "方案与当前设备不符，请重新选择";
                }
                // Each plan is rebuilt from its template and must have exactly the fresh slot set.
                // Non-empty slot ids are re-checked and replaced by resolved function keys, while
                // empty slots keep the fresh plan's value.
                KeyPlans.KeyPlan scheme = new KeyPlans.KeyPlan(plan.template, defaultAction);
                if (!scheme.slots.keySet().equals(plan.slots.keySet())) {
                    return "方案操作不完整，请重新预览";
                }
                for (Map.Entry<String, String> slot : plan.slots.entrySet()) {
                    String actionId = slot.getValue();
                    if (actionId.isEmpty()) {
                        continue;
                    }
                    ButtonActionCatalog.MenuItem action = engine.findById(actionId);
                    if (action == null || !getAvailableActions(slot.getKey()).contains(action)) {
                        return "所选功能已不可用或不支持此操作，请重新匹配";
                    }
                    scheme.slots.put(slot.getKey(), engine.resolveFunctionKey(
                            actionId, activeBindingKeys, blankFunctions, resolvedBindingKeys));
                }
                // A blank backup image is allowed here; only a non-empty duplicate of the main
                // image is rejected.
                if (scheme.slots.containsKey("image_other") && !scheme.slotOf("image_other").isEmpty()
                        && scheme.slotOf("image_other").equals(scheme.slotOf("image"))) {
                    return "常用与备用影像相同，请另选备用应用或留空";
                }
                validated.plans.add(scheme);
            }
            // The prior config is kept nested with its own "previous" entry removed, so history
            // stays one level deep.
            KeyPlans.KeyConfig previousScheme = device.getDeviceOperation(deviceId).buttonTemplate(schemeId);
            if (previousScheme != null) {
                validated.previous = previousScheme.toJson();
                validated.previous.remove("previous");
            }
            // A parse round-trip used only as a check; its result is discarded, and a throw
            // becomes the message returned below.
            KeyPlans.KeyConfig.parse(validated.toJson());
            ActionConfig patch = new ActionConfig(engine.vehicleType);
            patch.putButtonTemplate(schemeId, validated);
            return engine.saveScheme(patch, blankFunctions);
        } catch (Exception e) {
            return "按键方案未应用：" + e.getMessage();
        }
    }
}
