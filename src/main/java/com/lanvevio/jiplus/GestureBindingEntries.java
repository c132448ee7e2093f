/*
 * Builds display lines that say what each gesture does for a device, plus the lines for gestures
 * on other devices that interrupt it. For each gesture that passes the op filter, entries come
 * from the direct-set scene when one exists (one entry per set) or from the plain target, followed
 * by the menu shortcut. All saved profiles are then scanned for scenes whose stop device is this
 * mac. A LinkedHashSet removes duplicate lines and keeps insertion order. joinLines turns the
 * result into one text block.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class GestureBindingEntries {

    static List<String> buildEntries(DeviceRepository repo, FunctionCatalog catalog, ActionConfig ownConfig,
                                     String mac, String model, String op, List<String> visible) {
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        List<String> effective = ActionPolicy.filterGestures(op, visible);
        for (String gesture : effective) {
            // Looks up the scene by the gesture's button group, so gestures in the same group
            // share one scene.
            ActionUtil.GestureScene ds = ownConfig.directSet(model, ActionUtil.buttonGroup(gesture));
            if (ds != null) {
                // The switch line is added only for the gesture that is the switch gesture, and
                // only when there are several sets.
                if (ds.hasMultipleSets() && gesture.equals(ds.switchGesture)) {
                    unique.add(DeviceRepository.getActionLabel(gesture) + "：切换配置套");
                }
                for (ActionUtil.ActionSet set : ds.sets) {
                    String target = set.getTarget(gesture);
                    // Set names prefix the entries only when there are several sets, so a
                    // single-set scene reads like a plain binding.
                    String suffix = ds.hasMultipleSets() ? set.name : "";
                    addEntry(unique, repo, catalog, mac, gesture, target, suffix);
                }
            } else {
                addEntry(unique, repo, catalog, mac, gesture, ownConfig.target(gesture), "");
            }
            String shortcut = ownConfig.menuShortcut(model, gesture);
            // addEntry drops a null or empty shortcut, so gestures without a shortcut add nothing
            // here.
            addEntry(unique, repo, catalog, mac, gesture, shortcut, "菜单快捷");
        }
        List<DeviceRepository.DeviceInfo> profiles = repo.loadProfiles();
        for (DeviceRepository.DeviceInfo entry : profiles) {
            // The device itself uses the passed ownConfig; other profiles are loaded from the
            // repository. Only the right-hand mac is normalized before comparing.
            ActionConfig other = entry.mac.equals(DeviceRepository.normalizeKey(mac))
                    ? ownConfig : repo.getDeviceOperation(entry.mac);
            if (!other.valid) {
                continue;
            }
            // Other devices count only in "direct" mode, while the device itself is checked in any
            // mode.
            if (!entry.mac.equals(DeviceRepository.normalizeKey(mac)) && !"direct".equals(other.mode)) {
                continue;
            }
            List<String> buttons = ButtonActions.resolveBindings(repo, entry.mac, other, model);
            for (String gesture : buttons) {
                ActionUtil.GestureScene set = other.directSet(model, gesture);
                // Both macs are normalized, so keys written in different forms still match.
                if (set != null
                        && DeviceRepository.normalizeKey(mac).equals(
                        DeviceRepository.normalizeKey(set.stopMac))
                        && ActionPolicy.matchesGesture(op, set.stopGesture)) {
                    unique.add(DeviceRepository.getActionLabel(set.stopGesture)
                            + "：中断「" + repo.getDisplayName(entry.mac) + " · "
                            + ActionUtil.label(gesture) + "」");
                }
            }
        }
        return new ArrayList<>(unique);
    }

    /**
     * Returns at the first switch gesture or non-empty target. It applies no op filter and skips
     * shortcuts and interrupt lines, so it checks fewer cases than buildEntries.
     */
    static boolean hasEntries(DeviceRepository repo, ActionConfig config, String mac, String model,
                              List<String> visible) {
        for (String gesture : visible) {
            ActionUtil.GestureScene ds = config.directSet(model, ActionUtil.buttonGroup(gesture));
            if (ds != null) {
                if (ds.hasMultipleSets() && !ds.switchGesture.isEmpty()) {
                    return true;
                }
                for (ActionUtil.ActionSet set : ds.sets) {
                    if (!set.getTarget(gesture).isEmpty()) {
                        return true;
                    }
                }
            } else if (!config.target(gesture).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static void addEntry(LinkedHashSet<String> output, DeviceRepository repo, FunctionCatalog catalog,
                                 String mac, String gesture, String target, String suffix) {
        if (target == null || target.isEmpty()) {
            return;
        }
        String text;
        if ("@existing".equals(target)) {
            List<DeviceRepository.FlowRule> scenes = repo.findScenes(gesture, mac);
            text = scenes.isEmpty() ? "已有场景绑定" : scenes.get(0).label;
        } else if (DeviceRepository.isSceneId(target)) {
            DeviceRepository.FlowRule combo = repo.findScene(DeviceRepository.extractModelSuffix(target));
            text = combo == null ? "已删除的场景" : combo.label;
        } else {
            FunctionCatalog.Binding function = catalog.findBinding(target);
            text = function == null ? catalog.labelFor(target) : VehicleLabels.functionLabel(function);
            // Hold-to-talk functions get a marker so they can be told apart from other functions
            // with the same label.
            if (function != null && "outside_talk_hold".equals(function.action)) {
                text += "（按住说话）";
            }
        }
        String prefix = suffix.isEmpty() ? "" : suffix + " · ";
        output.add(DeviceRepository.getActionLabel(gesture) + "：" + prefix + text);
    }

    /**
     * Every line, including the last, ends with '\n'; an empty list gives "".
     */
    static String joinLines(List<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append('\n');
        }
        return builder.toString();
    }
}
