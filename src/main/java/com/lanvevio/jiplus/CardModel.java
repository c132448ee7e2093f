/*
 * Keeps an editable draft of device gesture bindings for one vehicle and one automation rule, with
 * one entry per device MAC. loadBinding takes a snapshot of a device from DeviceRepository the
 * first time it is touched: the config JSON, its revision, the wake value and the preset.
 * applyGesture, listGestures, gesturesFor and currentValue then read and edit the working copy of
 * that snapshot. toJson and fromJson let the draft survive a reload. save runs validate, stores
 * the rule, then commits only the changed devices, and puts the earlier rule back if that commit
 * fails or throws.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class CardModel {
    /**
     * before is the config JSON taken when the device was first loaded and after is the working
     * copy. revision, wake and preset are snapshot values that validate compares against the store
     * to catch changes made elsewhere.
     */
    private static final class DeviceBinding {
        String before;
        ActionConfig after;
        long revision;
        String wake, preset;

        /**
         * Compares serialized JSON, so a config that was edited and then returned to an identical
         * JSON counts as unchanged and is skipped by validate and save.
         */
        boolean isChanged() {
            return !before.equals(after.toJson());
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("before", before).put("after", after.toJson())
                    .put("revision", revision).put("wake", wake).put("preset", preset);
        }
    }

    /**
     * One place where a gesture can point at the rule: a menu shortcut, a plain target (option
     * empty), or one action set of a direct scene (option holds the setId). direct asks for the
     * device to be switched to direct mode when a rule is assigned.
     */
    static final class GestureEntry {
        final String device, gesture, option, detail;
        final boolean menuShortcut, direct;
        boolean inactive;

        /**
         * Builds "name · action" and appends either the menu-shortcut tag or the set detail, then
         * the inactive suffix. Detail is empty unless the scene has more than one set.
         */
        String format(DeviceRepository store) {
            return store.getDisplayName(device) + " · " + DeviceRepository.getActionLabel(gesture)
                    + (menuShortcut ? " · 菜单快捷" : detail.isEmpty() ? "" : " · " + detail)
                    + (inactive ? "（当前模式未启用）" : "");
        }

        GestureEntry(String dev, String act, String opt, String det, boolean menu,
                     boolean direct) {
            device = dev;
            gesture = act;
            option = opt;
            detail = det;
            menuShortcut = menu;
            this.direct = direct;
        }
    }

    final String vehicle, rule;
    private final DeviceRepository store;
    /**
     * Keyed by MAC, in the order devices were first loaded, which is also the order toJson writes
     * them and save commits them.
     */
    private final LinkedHashMap<String, DeviceBinding> bindings = new LinkedHashMap<>();

    CardModel(Context context, AutomationStore.Rule source) {
        store = new DeviceRepository(context);
        vehicle = source.vehicle;
        rule = source.ruleId;
    }

    /**
     * A null object gives an empty draft. Any problem raises a JSONException that is rethrown as
     * IllegalArgumentException: a vehicle or rule that differs from source, a missing key, or a
     * before or after config that is not valid.
     */
    static CardModel fromJson(Context context, AutomationStore.Rule source, JSONObject object) {
        CardModel model = new CardModel(context, source);
        if (object == null) return model;
        try {
            if (!source.vehicle.equals(object.getString("vehicle"))
                    || !source.ruleId.equals(object.getString("rule")))
                throw new JSONException("绑定草稿不属于此场景");
            JSONObject devices = object.getJSONObject("devices");
            for (Iterator<String> it = devices.keys(); it.hasNext(); ) {
                String mac = it.next();
                JSONObject item = devices.getJSONObject(mac);
                DeviceBinding binding = new DeviceBinding();
                binding.before = item.getString("before");
                binding.after = new ActionConfig(item.getString("after"));
                binding.revision = item.getLong("revision");
                binding.wake = item.getString("wake");
                binding.preset = item.getString("preset");
                if (!binding.after.valid
                        || !new ActionConfig(binding.before).valid)
                    throw new JSONException("设备绑定草稿不可读");
                model.bindings.put(mac, binding);
            }
            return model;
        } catch (JSONException e) {
            throw new IllegalArgumentException("设备绑定草稿不可读，请重新选择设备", e);
        }
    }

    /**
     * Only the first call for a MAC reads the store; later calls return the same object, so edits
     * to after accumulate and the snapshot is never refreshed. before is copied from
     * after.toJson(), so a new binding starts out unchanged.
     */
    private DeviceBinding loadBinding(String mac) {
        DeviceBinding binding = bindings.get(mac);
        if (binding != null) return binding;
        binding = new DeviceBinding();
        binding.after = store.getDeviceOperation(mac);
        binding.before = binding.after.toJson();
        binding.revision = store.getCombinedRevision(mac);
        binding.wake = store.getTemporaryMenuWake(mac);
        binding.preset = store.resolveBrand(mac);
        bindings.put(mac, binding);
        return binding;
    }

    /**
     * An empty hostRule clears a slot. A conflict only blocks assigning a non-empty rule, so
     * clearing always gets past the check.
     */
    void applyGesture(GestureEntry source, String hostRule) {
        String conflict = checkError(source);
        if (!conflict.isEmpty() && !hostRule.isEmpty())
            throw new IllegalArgumentException(conflict);
        DeviceBinding binding = loadBinding(source.device);
        ActionConfig config = binding.after;
        if (source.menuShortcut) {
            config.putMenuShortcut(vehicle, source.gesture, hostRule);
        } else {
            // Direct mode is forced only when assigning; clearing leaves the mode as it is.
            if (!hostRule.isEmpty() && source.direct) config.mode = "direct";
            String button = ActionUtil.buttonGroup(source.gesture);
            ActionUtil.GestureScene scene = config.directSet(vehicle, button);
            // When the button group has no direct scene yet, a fresh one is built from the
            // device's resolved actions for that button.
            if (scene == null) scene = ActionUtil.buildMapping(config,
                    ActionUtil.groupByButton(ButtonActions.resolveActions(
                            store, source.device, binding.preset)).get(button));
            ActionUtil.ActionSet target = null;
            // An empty option takes the first set; otherwise the setId must match, and a set that
            // no longer exists throws.
            for (ActionUtil.ActionSet set : scene.sets)
                if (source.option.isEmpty() || set.setId.equals(source.option)) {
                    target = set;
                    break;
                }
            if (target == null) throw new IllegalArgumentException("配置套已改变，请重新选择");
            target.putTarget(source.gesture, hostRule);
            // Writing the scene back is what stores a freshly built scene; without this the new
            // mapping would be lost.
            config.putDirectSet(vehicle, button, scene);
        }
    }

    /**
     * Visits every stored profile, which loads a binding for each one, and collects every slot
     * whose value is "automation:" plus the rule. A device counts as active when its mode is
     * "direct" or its wake is non-empty.
     */
    List<GestureEntry> listGestures() {
        List<GestureEntry> result = new ArrayList<>();
        String hostRule = "automation:" + rule;
        for (DeviceRepository.DeviceInfo device : store.loadProfiles()) {
            DeviceBinding binding = loadBinding(device.mac);
            boolean active = "direct".equals(binding.after.mode)
                    || !binding.wake.isEmpty();
            for (String gesture : ButtonActions.resolveActions(
                    store, device.mac, binding.preset)) {
                ActionUtil.GestureScene scene = binding.after.directSet(vehicle,
                        ActionUtil.buttonGroup(gesture));
                if (scene == null) {
                    if (hostRule.equals(binding.after.target(gesture))) {
                        GestureEntry entry = new GestureEntry(device.mac, gesture,
                                "", "", false, !active);
                        entry.inactive = !active;
                        result.add(entry);
                    }
                } else for (ActionUtil.ActionSet set : scene.sets)
                    if (hostRule.equals(set.getTarget(gesture))) {
                        GestureEntry entry = new GestureEntry(device.mac, gesture,
                                set.setId, scene.hasMultipleSets() ? set.name : "",
                                false, !active);
                        entry.inactive = !active;
                        result.add(entry);
                    }
                if (hostRule.equals(binding.after.menuShortcut(vehicle, gesture))) {
                    GestureEntry entry = new GestureEntry(device.mac, gesture,
                            "", "", true, false);
                    // A menu shortcut is live only on a non-active device in "menu" mode. For
                    // example, mode "menu" with wake "" gives active false, so the shortcut is
                    // live while plain and direct entries are marked inactive.
                    entry.inactive = active || !"menu".equals(binding.after.mode);
                    result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Passes an empty hostRule to every listed slot, which removes this rule everywhere. It then
     * copies back each device's original mode unless that mode was "direct", undoing modes that
     * were forced earlier.
     */
    void applyAll() {
        for (GestureEntry entry : listGestures())
            applyGesture(entry, "");
        for (DeviceBinding binding : bindings.values())
            if (!"direct".equals(new ActionConfig(binding.before).mode))
                binding.after.mode = new ActionConfig(binding.before).mode;
    }

    /**
     * Round-trips through JSON into a new model built with the given context; fromJson throws if
     * source belongs to another vehicle or rule.
     */
    CardModel reloadFor(Context context, AutomationStore.Rule source) {
        return fromJson(context, source, toJson());
    }

    JSONObject toJson() {
        try {
            JSONObject devices = new JSONObject();
            for (Map.Entry<String, DeviceBinding> entry : bindings.entrySet())
                devices.put(entry.getKey(), entry.getValue().toJson());
            return new JSONObject().put("vehicle", vehicle).put("rule", rule)
                    .put("devices", devices);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns "" when there is no problem. The checks run in order: an unreadable config, an
     * unsupported gesture, then a conflict check. The conflict check runs on a copy so that
     * forcing direct mode does not touch the draft.
     */
    String checkError(GestureEntry entry) {
        DeviceBinding binding = loadBinding(entry.device);
        if (!binding.after.valid) return "设备配置不可读，请先修复设备配置";
        if (!ButtonActions.resolveActions(
                store, entry.device, binding.preset).contains(entry.gesture))
            return "设备不支持此手势";
        ActionConfig config = new ActionConfig(binding.after.toJson());
        if (entry.direct) config.mode = "direct";
        return RuleDraftManager.conflictMessage(store, config, entry.device, vehicle,
                entry.gesture, binding.wake);
    }

    /**
     * The vehicle must still be the current one. Only changed bindings are checked. The device
     * must still exist, and its revision, config JSON, wake and preset must all still match the
     * snapshot. Then every slot that now points at this rule must pass checkError.
     */
    void validate() {
        if (!vehicle.equals(CarModels.getCurrent().id))
            throw new IllegalArgumentException("车型已切换，请重新打开场景");
        for (Map.Entry<String, DeviceBinding> entry : bindings.entrySet()) {
            DeviceBinding binding = entry.getValue();
            if (!binding.isChanged()) continue;
            String mac = entry.getKey();
            if (!store.hasDevice(mac) || binding.revision
                    != store.getCombinedRevision(mac)
                    || !binding.before.equals(store.getDeviceOperation(mac).toJson())
                    || !binding.wake.equals(store.getTemporaryMenuWake(mac))
                    || !binding.preset.equals(store.resolveBrand(mac)))
                throw new IllegalArgumentException("设备配置已改变，请重新打开场景后绑定："
                        + store.getDisplayName(mac));
            for (String action : ButtonActions.resolveActions(
                    store, mac, binding.preset))
                for (GestureEntry gesture : gesturesFor(mac, action))
                    if (("automation:" + rule).equals(currentValue(gesture)))
                        if (!checkError(gesture).isEmpty())
                            throw new IllegalArgumentException(checkError(gesture));
        }
    }

    /**
     * Holds the AutomationStore class lock across validation and both writes, so other code
     * locking on that class cannot interleave with them.
     */
    void save(Context context, AutomationStore.Rule source) throws JSONException {
        synchronized (AutomationStore.class) {
            validate();
            if (!rule.equals(source.ruleId) || !vehicle.equals(source.vehicle))
                throw new JSONException("绑定草稿与场景不匹配");
            AutomationStore automation = new AutomationStore(context);
            AutomationStore.Rule before = automation.findRule(source.ruleId);
            // Kept so that source.revision can be set back if the device commit fails after
            // saveRule.
            long previous = source.revision;
            Map<String, ActionConfig> changed = new LinkedHashMap<>();
            Map<String, Long> revisions = new LinkedHashMap<>();
            Map<String, String> previousOps = new LinkedHashMap<>();
            // The change set, expected revisions and previous configs cover only the bindings
            // whose JSON differs from the snapshot.
            for (Map.Entry<String, DeviceBinding> entry : bindings.entrySet())
                if (entry.getValue().isChanged()) {
                    changed.put(entry.getKey(), entry.getValue().after);
                    revisions.put(entry.getKey(), entry.getValue().revision);
                    previousOps.put(entry.getKey(), entry.getValue().before);
                }
            // The rule is written first; both failure paths below restore the rule found before
            // this save.
            automation.saveRule(source);
            boolean saved;
            try {
                saved = store.commitDeviceOperations(changed, revisions, previousOps);
            } catch (RuntimeException e) {
                automation.restoreRule(source.ruleId, source.revision, before);
                source.revision = previous;
                throw e;
            }
            if (!saved) {
                automation.restoreRule(source.ruleId, source.revision, before);
                source.revision = previous;
                throw new JSONException("设备绑定保存失败，原场景已恢复，请重新打开后重试");
            }
        }
    }

    /**
     * Builds the candidate slots for one gesture. On a non-active device in "menu" mode a
     * numeric-type gesture gets a single menu-shortcut entry. Otherwise it gets one entry per set
     * of the direct scene, or one plain entry when there is no scene.
     */
    List<GestureEntry> gesturesFor(String mac, String gesture) {
        DeviceBinding binding = loadBinding(mac);
        boolean active = "direct".equals(binding.after.mode)
                || !binding.wake.isEmpty();
        boolean menuOnly = !active && "menu".equals(binding.after.mode)
                && ActionConfig.isNumericType(gesture);
        boolean inactive = !active && !menuOnly;
        List<GestureEntry> result = new ArrayList<>();
        ActionUtil.GestureScene scene = menuOnly ? null
                : binding.after.directSet(vehicle, ActionUtil.buttonGroup(gesture));
        if (scene == null) result.add(new GestureEntry(mac, gesture,
                "", "", menuOnly, inactive));
        else for (ActionUtil.ActionSet set : scene.sets)
            result.add(new GestureEntry(mac, gesture, set.setId,
                    scene.hasMultipleSets() ? set.name : "", false, inactive));
        return result;
    }

    /**
     * Shows at most the first two entries, one per line. For example, five entries give two lines
     * plus "共 5 个设备手势".
     */
    String describe() {
        List<GestureEntry> all = listGestures();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(2, all.size()); i++) {
            if (i > 0) text.append('\n');
            text.append(all.get(i).format(store));
        }
        if (all.size() > 2) text.append("\n共 ").append(all.size()).append(" 个设备手势");
        return text.toString();
    }

    /**
     * Reads what the slot holds now in the working copy, and returns "" when the entry's set is no
     * longer in the scene.
     */
    String currentValue(GestureEntry entry) {
        ActionConfig config = loadBinding(entry.device).after;
        if (entry.menuShortcut) return config.menuShortcut(vehicle, entry.gesture);
        ActionUtil.GestureScene scene = config.directSet(vehicle,
                ActionUtil.buttonGroup(entry.gesture));
        if (scene == null) return config.target(entry.gesture);
        for (ActionUtil.ActionSet set : scene.sets)
            if (set.setId.equals(entry.option)) return set.getTarget(entry.gesture);
        return "";
    }
}
