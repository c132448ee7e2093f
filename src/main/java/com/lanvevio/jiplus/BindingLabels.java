package com.lanvevio.jiplus;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Builds the label rows shown for a device's control bindings. Labels are user-facing Chinese
 * text.
 */
final class BindingLabels {

    /**
     * Turns a stored binding value into a display label. The checks run in a fixed order. Binding
     * and combo tags need a non-null store; without one they fall through to describeCommand.
     */
    static String describeAction(Context context, FunctionCatalog store, String value) {
        if (value == null || value.isEmpty()) {
            return "未设置";
        }
        if (value.startsWith("scene:")) {
            return value.substring("scene:".length());
        }
        if ("@existing".equals(value)) {
            return "原手势";
        }
        if (AutomationStore.isAutomationTag(value)) {
            // Any failure while looking up the rule falls back to the generic automation label
            // instead of propagating.
            try {
                String id = value.substring(11);
                AutomationStore.Rule rule = new AutomationStore(context).findRule(id);
                if (rule != null && rule.name != null && !rule.name.isEmpty()) {
                    return rule.name;
                }
            } catch (Exception ignored) {
            }
            return "自动执行";
        }
        if (store != null && DeviceRepository.isFunctionAction(value)) {
            FunctionCatalog.Binding binding = store.findBinding(value);
            // A tag whose binding is gone shows a "deleted" label, never the raw tag.
            return binding == null ? "功能已删除" : VehicleLabels.functionLabel(binding);
        }
        if (store != null && FunctionCatalog.isComboKey(value)) {
            FunctionCatalog.Combo combo = store.findCombo(
                    FunctionCatalog.comboIdOf(value)
            );
            return combo == null || combo.title == null || combo.title.isEmpty()
                    ? "组合已删除"
                    : combo.title;
        }
        // If describeCommand returns nothing or echoes the raw value back, the generic "set" label
        // is shown so raw values never reach the UI.
        String label = DeviceRepository.describeCommand(value);
        return label == null || label.isEmpty() || label.equals(value) ? "已设置" : label;
    }

    /**
     * 仅取用户给场景写的名字；无名或与默认显示名相同时返回""。
     */
    private static String findAliasFor(DeviceRepository settings, String deviceKey,
                                        String functionKey) {
        // Only the first matching scene's name is considered.
        java.util.List<DeviceRepository.FlowRule> matches = settings
                .findScenes(functionKey, deviceKey);
        if (matches == null || matches.isEmpty()
                || matches.get(0).label == null) {
            return "";
        }
        String alias = matches.get(0).label.trim();
        // 存进去的名就是默认显示名 → 视为无名
        return alias.isEmpty()
                || alias.equals(describeKey(functionKey)) ? "" : alias;
    }

    /**
     * Reads the middle part of "mi_<n>_<gesture>" keys as the sort rank, e.g. "mi_3_click" gives
     * 3. Other keys and non-numeric middles rank as 0.
     */
    private static int parseKeyIndex(String key) {
        if (key != null && key.startsWith("mi_")) {
            int last = key.lastIndexOf('_');
            // last > 3 needs at least one character between "mi_" and the final underscore, so
            // "mi__click" is not split.
            if (last > 3) {
                try {
                    return Integer.parseInt(key.substring(3, last));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return 0;
    }

    /**
     * "mi_3_click" becomes "按键3 " plus the label of "click". The middle part is shown as it
     * stands, not parsed.
     */
    static String describeKey(String key) {
        if ("sticker".equals(key)) {
            return "单击";
        }
        if (key != null && key.startsWith("mi_")) {
            int last = key.lastIndexOf('_');
            if (last > 3) {
                return "按键" + key.substring(3, last) + " "
                        + DeviceRepository.getActionLabel(key.substring(last + 1));
            }
        }
        return DeviceRepository.getActionLabel(key);
    }

    /**
     * Gesture suffix of a "mi_" key ("mi_3_long" gives "long"). Other keys come back unchanged,
     * and null gives "".
     */
    private static String stripKeyPrefix(String key) {
        if (key != null && key.startsWith("mi_")) {
            int last = key.lastIndexOf('_');
            if (last > 3) {
                return key.substring(last + 1);
            }
        }
        return key == null ? "" : key;
    }

    /**
     * Menu mode without a wake key lists menu shortcuts and enabled bindings. Otherwise direct
     * gestures are collected, unset basic gestures are added, and all are sorted and labelled. The
     * returned list is never empty.
     */
    static BindingResult buildBindingRows(
            Context context,
            DeviceRepository settings,
            FunctionCatalog store,
            String deviceKey
    ) {
        ActionConfig operation = settings.getDeviceOperation(deviceKey);
        // A missing, invalid or empty config gives a single placeholder row.
        if (operation == null || !operation.valid || !operation.hasContent()) {
            return singleRow("操作", "尚未设置");
        }
        String modelKey = CarModels.getCurrent().id;
        List<String> resolvedKeys = ButtonActions.resolveActions(
                settings,
                deviceKey,
                settings.resolveBrand(deviceKey)
        );
        String menuWakeKey = settings.getTemporaryMenuWake(deviceKey);
        List<BindingRow> rows = new ArrayList<>();
        if ("menu".equals(operation.mode)
                && (menuWakeKey == null || menuWakeKey.isEmpty())) {
            rows.add(new BindingRow("菜单", "转动选择"));
            for (String actionKey : resolvedKeys) {
                // Only numeric action keys can carry a menu shortcut. Keys without a shortcut get
                // no row.
                if (!ActionConfig.isNumericType(actionKey)) {
                    continue;
                }
                String shortcutKey = operation.menuShortcut(modelKey, actionKey);
                if (shortcutKey == null || shortcutKey.isEmpty()) {
                    continue;
                }
                rows.add(new BindingRow(
                        describeKey(actionKey),
                        describeAction(context, store, shortcutKey)
                ));
            }
            if (store != null) {
                for (FunctionCatalog.Binding binding : settings.getEnabledFunctions(
                        deviceKey,
                        store.allBindings()
                )) {
                    if (binding != null) {
                        // Enabled bindings appear with an empty title under the menu rows.
                        rows.add(new BindingRow("", VehicleLabels.functionLabel(binding)));
                    }
                }
            }
        } else {
            List<SortableCandidate> candidates = new ArrayList<>();
            Map<String, java.util.List<String>> groupedKeys =
                    ActionUtil.groupByButton(resolvedKeys);
            for (Map.Entry<String, java.util.List<String>> entry : groupedKeys.entrySet()) {
                ActionUtil.GestureScene directSet = operation.directSet(
                        modelKey,
                        entry.getKey()
                );
                // The switch gesture only applies when the button has more than one gesture set.
                String switchGesture = directSet == null || !directSet.hasMultipleSets()
                        ? ""
                        : directSet.switchGesture;
                ActionUtil.ActionSet selectedSet = directSet == null
                        ? null
                        : directSet.findSet(settings.getDirectSetSelected(
                        deviceKey,
                        modelKey,
                        entry.getKey(),
                        directSet
                ));
                for (String gesture : entry.getValue()) {
                    // Direction and rotation keys are skipped unless one of them is the menu wake
                    // key.
                    if (isDirectionKey(gesture)
                            && !gesture.equals(menuWakeKey)) {
                        continue;
                    }
                    // The switch gesture comes first, then the selected set's target, or the
                    // operation's own target when no set is selected. The wake key overrides all
                    // of these.
                    String target = gesture.equals(switchGesture)
                            ? "@switch"
                            : selectedSet == null
                            ? operation.target(gesture)
                            : selectedSet.getTarget(gesture);
                    if (gesture.equals(menuWakeKey)) {
                        target = "@wake";
                    }
                    // An empty or "@existing" target is replaced by the user-named scene, if there
                    // is one, so named scenes still get a row.
                    if (!"@wake".equals(target)
                            && !"@switch".equals(target)
                            && (target == null || target.isEmpty()
                            || "@existing".equals(target))) {
                        String alias = findAliasFor(settings, deviceKey,
                                gesture);
                        if (!alias.isEmpty()) {
                            target = "scene:" + alias;
                        }
                    }
                    // With still no target the gesture is left out here. The unset pass below may
                    // add it back for basic gestures.
                    if (target == null || target.isEmpty()
                            || "@existing".equals(target)) {
                        continue;
                    }
                    candidates.add(new SortableCandidate(
                            parseKeyIndex(gesture),
                            gestureOrder(gesture),
                            gesture,
                            target
                    ));
                }
            }
            // Keys that already have a row, so the pass below does not add them twice.
            HashSet<String> coveredKeys = new HashSet<>();
            for (SortableCandidate candidate : candidates) {
                coveredKeys.add(candidate.key);
            }
            // Only plain click, double and long keys without a row get an "@unset" row. "mi_"
            // keys, direction keys and other gestures are left out.
            for (String actionKey : resolvedKeys) {
                if (actionKey == null
                        || actionKey.startsWith("mi_")
                        || isDirectionKey(actionKey)
                        || coveredKeys.contains(actionKey)
                        || gestureOrder(actionKey) > 2) {
                    continue;
                }
                candidates.add(new SortableCandidate(
                        parseKeyIndex(actionKey),
                        gestureOrder(actionKey),
                        actionKey,
                        "@unset"
                ));
            }
            // Sorts by key index, then by gesture order (click 0, double 1, long 2, other 5). The
            // sort is stable, so equal pairs keep insertion order.
            Collections.sort(candidates, new Comparator<SortableCandidate>() {
                @Override
                public int compare(SortableCandidate left, SortableCandidate right) {
                    int rankDiff = left.rank - right.rank;
                    return rankDiff != 0 ? rankDiff : left.order - right.order;
                }
            });
            for (SortableCandidate candidate : candidates) {
                String value;
                if ("@wake".equals(candidate.action)) {
                    value = "打开菜单";
                } else if ("@switch".equals(candidate.action)) {
                    value = "切换配置";
                } else if ("@unset".equals(candidate.action)) {
                    value = "未设置";
                } else {
                    value = describeAction(context, store, candidate.action);
                }
                rows.add(new BindingRow(describeKey(candidate.key), value));
            }
        }
        // Fallback row so the result is never empty.
        if (rows.isEmpty()) {
            rows.add(new BindingRow("手势", "尚未绑定"));
        }
        return wrapRows(rows);
    }

    /**
     * "sticker" counts as a click.
     */
    private static int gestureOrder(String key) {
        String suffix = stripKeyPrefix(key);
        if ("click".equals(suffix)
                || "sticker".equals(key)) {
            return 0;
        }
        if ("double".equals(suffix)) {
            return 1;
        }
        if ("long".equals(suffix)) {
            return 2;
        }
        return 5;
    }

    /**
     * A null key gives false.
     */
    private static boolean isDirectionKey(String key) {
        return "left".equals(key)
                || "right".equals(key)
                || "rotate".equals(key)
                || key != null && key.endsWith("_rotate");
    }

    private static BindingResult singleRow(String title, String value) {
        List<BindingRow> rows = new ArrayList<>();
        rows.add(new BindingRow(title, value));
        return new BindingResult(rows, 0);
    }

    private static BindingResult wrapRows(List<BindingRow> rows) {
        // Mode is always 0 from this class.
        return new BindingResult(rows, 0);
    }

    static final class BindingRow {
        final String title;
        final String value;

        BindingRow(String title, String value) {
            this.title = title;
            this.value = value;
        }
    }

    static final class BindingResult {
        final List<BindingRow> rows;
        final int mode;

        BindingResult(List<BindingRow> rows, int mode) {
            this.rows = rows;
            this.mode = mode;
        }
    }

    /**
     * rank is the parsed key index; order is the gesture order.
     */
    private static final class SortableCandidate {
        final int rank;
        final int order;
        final String key;
        final String action;

        SortableCandidate(int rank, int order, String key, String action) {
            this.rank = rank;
            this.order = order;
            this.key = key;
            this.action = action;
        }
    }
}
