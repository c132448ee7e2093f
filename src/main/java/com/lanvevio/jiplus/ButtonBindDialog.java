/*
 * Lets the user choose which gesture of one device triggers a given catalog function, then saves
 * that binding. open() sends the user to the scheme pickers while a button or knob template is
 * active. Otherwise the constructor takes a snapshot of the device configuration, revision,
 * temporary menu wake and action list, and builds one gesture scene per button group. Mode, action
 * and set choices change only draft state and redraw the whole list through rebuildOptions().
 * Saving checks the snapshot again, writes the binding into a JSON copy of the draft, checks for
 * conflicts and commits with the revision and JSON taken at open time.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ButtonBindDialog {
    private final Activity activity;
    private final DeviceRepository bindingStore;
    private final FunctionCatalog keyStore;
    private final String deviceId;
    private final FunctionCatalog.Binding keyFunction;
    private final Runnable onSaved;
    private final String currentCarType;
    private final long keyIdValue;
    /**
     * Changed in place by the constructor's seeding and by mode choices, while originalSet keeps
     * its JSON from before those edits for the mode-change test and the commit.
     */
    private final ActionConfig draftConfig;
    private final String originalSet;
    private final String currentSet;
    private final List<String> availableActions;
    /**
     * Both maps are keyed by button group. presetMap holds the scene to edit, and
     * selectedPresetNames holds the setId of the set that a save will change.
     */
    private final Map<String, ActionUtil.GestureScene> presetMap = new LinkedHashMap<>();
    private final Map<String, String> selectedPresetNames = new LinkedHashMap<>();
    private AlertDialog dialog;
    private LinearLayout itemContainer;
    private String selectedAction = "";

    static void open(Activity activity, DeviceRepository bindings, FunctionCatalog keyStore,
                     String deviceId, FunctionCatalog.Binding keyFunction, Runnable onSaved) {
        // Template checks come first, so the per-gesture editor never opens for a device whose
        // bindings a scheme controls.
        if (bindings.getDeviceOperation(deviceId).activeButtonTemplate() != null) {
            Toast.makeText(activity, "这台设备正在使用按键推荐方案，请在方案预览中修改对应操作", Toast.LENGTH_LONG).show();
            KeySchemeManager.showSchemes(activity, bindings, keyStore, new CarControl(activity), deviceId, onSaved);
            return;
        }
        if (bindings.getDeviceOperation(deviceId).activeKnobTemplate() != null) {
            Toast.makeText(activity, "这台旋钮正在使用推荐方案，请在方案预览中修改对应操作", Toast.LENGTH_LONG).show();
            RotaryPresetPicker.openRotaryDialog(activity, bindings, keyStore, new CarControl(activity), deviceId, onSaved);
            return;
        }
        new ButtonBindDialog(activity, bindings, keyStore, deviceId, keyFunction, onSaved).showDialog();
    }

    private ButtonBindDialog(Activity activity, DeviceRepository bindingStore, FunctionCatalog keyStore,
                             String deviceId, FunctionCatalog.Binding keyFunction, Runnable onSaved) {
        this.activity = activity;
        this.bindingStore = bindingStore;
        this.keyStore = keyStore;
        this.deviceId = deviceId;
        this.keyFunction = keyFunction;
        this.onSaved = onSaved;
        currentCarType = CarModels.getCurrent().id;
        // keyIdValue, originalSet, currentSet and availableActions are snapshots that
        // validateBinding compares against fresh repository reads before any save.
        keyIdValue = bindingStore.getCombinedRevision(deviceId);
        draftConfig = bindingStore.getDeviceOperation(deviceId);
        originalSet = draftConfig.toJson();
        currentSet = bindingStore.getTemporaryMenuWake(deviceId);
        availableActions = ButtonActions.resolveActions(bindingStore, deviceId, new PeripheralProtocolStore(activity).getPreset(deviceId));
        ButtonSpec knobConfig = bindingStore.getKnobNav(deviceId);

        // Seed empty configurations with the bindings the device already has
        for (String action : availableActions) {
            // Seeding happens only when the draft has no content at all; the targets.has check
            // then skips actions already seeded earlier in this loop, such as a second action of
            // the same button group.
            if (draftConfig.hasContent() || draftConfig.targets.has(action)) {
                continue;
            }
            if ("gesture".equals(knobConfig.mode)) {
                draftConfig.putTarget(action, knobConfig.bindingFor(action));
            } else if (bindingStore.hasCustomKind(deviceId) && !bindingStore.findScenes(action, deviceId).isEmpty()) {
                // "@existing" marks an action that already has scenes under a custom kind;
                // describeAction shows it as an existing gesture action instead of a function
                // label.
                draftConfig.putTarget(action, "@existing");
            }
        }

        // Devices without multi-press actions have no menu mode, so the draft is forced to direct.
        // That forced change then counts as a mode change in confirmSave.
        if (!ButtonActions.isMultiPress(availableActions)) {
            draftConfig.mode = "direct";
        }

        for (Map.Entry<String, List<String>> group : ActionUtil.groupByButton(availableActions).entrySet()) {
            ActionUtil.GestureScene directSet = draftConfig.directSet(currentCarType, group.getKey());
            if (directSet == null) {
                // With no stored direct set for this car type and group, a scene is built from the
                // draft's current targets.
                directSet = ActionUtil.buildMapping(draftConfig, group.getValue());
            }
            presetMap.put(group.getKey(), directSet);
            // The stored selection is passed through findSet, and the setId of the set it returns
            // is kept.
            selectedPresetNames.put(group.getKey(), directSet.findSet(bindingStore.getDirectSetSelected(deviceId, currentCarType, group.getKey(), directSet)).setId);
        }
    }

    private void showDialog() {
        // An unreadable configuration stops here before any view is built, so nothing can be saved
        // over the original binding.
        if (!draftConfig.valid) {
            showToast("设备配置读取失败，已保留原绑定");
            return;
        }
        itemContainer = ViewFactory.createColumn(activity);
        ScrollView scrollView = new ScrollView(ViewFactory.themedContext(activity));
        scrollView.addView(itemContainer);
        rebuildOptions();
        // emptyHint returns a message only while no action is selected, which keeps the prompt
        // tied to selectedAction.
        InputValidator.addCheck(scrollView, this::emptyHint);
        dialog = PageModeViews.showFullPageDialog(activity, "绑定“" + currentLabel() + "”", bindingStore.getDisplayName(deviceId),
                scrollView, "保存绑定", "取消", this::onCancel);
    }

    private void rebuildOptions() {
        // The list is rebuilt from scratch every time, so tiles, hints and highlight state always
        // come from the current draft, mode, set and selection.
        itemContainer.removeAllViews();
        itemContainer.addView(ViewFactory.createBodyText(activity, "要绑定的功能：" + currentLabel()));
        itemContainer.addView(ViewFactory.createSecondaryText(activity, "选择下面的操作，再点“保存绑定”。无需再次选择功能，也不会立即执行。"));

        // The mode choice is offered only for multi-press devices without a temporary menu wake,
        // because a wake forces custom mode through isCustomMode().
        if (ButtonActions.isMultiPress(availableActions) && currentSet.isEmpty()) {
            itemContainer.addView(ViewFactory.createDialogTitle(activity, "设备操作方式"));
            addModeOption("菜单选择", "单击和旋转继续操作菜单，可绑定双击、长按快捷功能", "menu");
            addModeOption("手势直达", "单击、长按或旋转直接执行绑定的功能", "direct");
        }

        // With an empty draft and no wake, nothing can be resolved yet, so only the mode options
        // stay visible.
        if (!draftConfig.hasContent() && currentSet.isEmpty()) {
            itemContainer.addView(ViewFactory.createSecondaryText(activity, "请先选择设备操作方式；原配置在保存前保持不变。"));
            return;
        }

        if (!currentSet.isEmpty()) {
            itemContainer.addView(ViewFactory.createSecondaryText(activity, "临时菜单唤醒手势保留；菜单打开时由菜单接管操作。"));
        }

        itemContainer.addView(ViewFactory.createDialogTitle(activity, "选择触发操作"));
        for (Map.Entry<String, List<String>> group : ActionUtil.groupByButton(availableActions).entrySet()) {
            ActionUtil.GestureScene preset = presetMap.get(group.getKey());
            // The set chooser row appears only in custom mode, because menu shortcuts are stored
            // per car type and not per set.
            if (isCustomMode() && preset.hasMultipleSets()) {
                ViewFactory.addMenuRow(activity, itemContainer, R.drawable.bg_tile_blue, R.drawable.ic_layers,
                        ActionUtil.label(group.getKey()) + " · 配置套",
                        preset.findSet(selectedPresetNames.get(group.getKey())).name + "（仅修改这一套）",
                        view -> choosePresetSet(preset, group, view));
            }

            for (String action : group.getValue()) {
                // In menu mode only actions that pass ActionConfig.isNumericType get a tile; the
                // rest are skipped.
                if (!isCustomMode() && !ActionConfig.isNumericType(action)) {
                    continue;
                }

                // Hint order: a rejection message wins, then the current binding, and the
                // pending-selection text overrides both for the selected row.
                String hint = checkActionAllowed(action);
                if (hint.isEmpty()) {
                    hint = "当前：" + describeAction(resolveAction(action));
                }
                if (selectedAction.equals(action)) {
                    hint = "已选择：" + DeviceRepository.getActionLabel(action) + " → " + currentLabel() + "（待保存）";
                }
                View row = PageModeViews.createMenuTile(activity, R.drawable.bg_tile_blue,
                        IconResolver.getGestureIconRes(action.replaceFirst("^mi_[1-9]_", "")),
                        DeviceRepository.getActionLabel(action), hint);
                PageModeViews.decorateMenuRow(activity, row, selectedAction.equals(action));
                itemContainer.addView(row, PageModeViews.buildRowLayoutParams(activity, false));
                row.setOnClickListener(v -> onActionSelected(action, v));
            }
        }
        itemContainer.addView(ViewFactory.createSecondaryText(activity, "多步骤自动化和设备完整设置，可到“我的设备”中配置。"));
        // During the first build the dialog does not exist yet, so the refresh is posted only on
        // later rebuilds.
        if (dialog != null) {
            itemContainer.post(this::refreshDialog);
        }
    }

    private void addModeOption(String title, String summary, String mode) {
        View row = PageModeViews.createMenuTile(activity, R.drawable.bg_tile_blue, R.drawable.ic_click, title, summary);
        PageModeViews.decorateMenuRow(activity, row, mode.equals(draftConfig.mode));
        itemContainer.addView(row, PageModeViews.buildRowLayoutParams(activity, false));
        row.setOnClickListener(v -> onModeSelected(mode, v));
    }

    private void onModeSelected(String mode, View view) {
        draftConfig.mode = mode;
        // A mode change alters which actions are listed and where their targets live, so the
        // earlier selection is cleared.
        selectedAction = "";
        rebuildOptions();
    }

    private void onActionSelected(String action, View view) {
        String rejection = checkActionAllowed(action);
        if (!rejection.isEmpty()) {
            showToast(rejection);
            return;
        }
        selectedAction = action;
        rebuildOptions();
    }

    private void choosePresetSet(ActionUtil.GestureScene preset, Map.Entry<String, List<String>> group, View anchor) {
        String[] names = new String[preset.sets.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = preset.sets.get(i).name;
        }
        PageModeViews.showSelectionDialog(activity, "选择要绑定的配置套", "其他配置套保持不变", names, (dialog, which) -> {
            selectedPresetNames.put(group.getKey(), preset.sets.get(which).setId);
            // The selection is cleared because the current binding shown for each action now comes
            // from the new set.
            selectedAction = "";
            rebuildOptions();
        });
    }

    private void refreshDialog() {
        ViewFactory.registerDialog(activity, dialog);
    }

    private String emptyHint() {
        return selectedAction.isEmpty() ? "请选择单击、长按等触发操作" : "";
    }

    private String resolveAction(String action) {
        // Custom mode reads the target from the selected set of the action's button group; menu
        // mode reads the car-type menu shortcut. Either may be empty, which shows as unbound.
        if (isCustomMode()) {
            return findPreset(action).getTarget(action);
        }
        return draftConfig.menuShortcut(currentCarType, action);
    }

    private String describeAction(String action) {
        if (action.isEmpty()) {
            return "未绑定";
        }
        if ("@existing".equals(action)) {
            return "已有手势动作";
        }
        if (AutomationStore.isAutomationTag(action)) {
            try {
                AutomationStore automations = new AutomationStore(activity);
                // The rule id is the part after the first 11 characters. A missing rule gets the
                // deleted-automation label, and any failure while loading gets the plain one.
                AutomationStore.Rule rule = automations.findRule(action.substring(11));
                return rule == null ? "原自动化（已删除）" : "场景“" + rule.name + "”";
            } catch (Exception e) {
                return "原自动化";
            }
        }
        return keyStore.labelFor(action);
    }

    private void confirmSave() {
        if (!validateBinding()) {
            return;
        }
        String originalAction = resolveAction(selectedAction);
        String targetAction = "fn:" + keyFunction.id;
        boolean modeChanged = !draftConfig.mode.equals(new ActionConfig(originalSet).mode);
        // Precedence is (existing binding that differs) or modeChanged. For example, original
        // "fn:7" with target "fn:7" and an unchanged mode skips confirmation and saves directly.
        if (!originalAction.isEmpty() && !targetAction.equals(originalAction) || modeChanged) {
            StringBuilder body = new StringBuilder();
            if (!originalAction.isEmpty()) {
                body.append("原绑定：").append(describeAction(originalAction)).append('\n');
            }
            body.append("新绑定：").append(currentLabel());
            if (modeChanged) {
                body.append("\n设备操作方式将设为“").append(draftConfig.currentSchemeLabel()).append("”；其他已存绑定保留。");
            } else {
                body.append("\n仅替换所选操作，其他按键和配置套保持不变。");
            }
            ViewFactory.showConfirmDialog(activity, "确认保存绑定", bindingStore.getDisplayName(deviceId) + " · " + DeviceRepository.getActionLabel(selectedAction), body.toString(), "保存绑定", false, this::saveBinding);
            return;
        }
        saveBinding();
    }

    private boolean onCancel() {
        // Runs the same confirm-and-save flow as the save button and always returns false.
        confirmSave();
        return false;
    }

    private void saveBinding() {
        // Validation runs again because the confirm dialog may stay open while the repository or
        // car model changes.
        if (!validateBinding()) {
            return;
        }
        // A JSON copy means draftConfig stays as the user left it when a conflict or commit
        // failure stops the save.
        ActionConfig newConfig = new ActionConfig(draftConfig.toJson());
        if (isCustomMode()) {
            ActionUtil.GestureScene currentPreset = presetMap.get(ActionUtil.buttonGroup(selectedAction));
            ActionUtil.GestureScene newPreset;
            try {
                // The scene is cloned through JSON so that presetMap keeps its entry unchanged if
                // this save is rejected later.
                newPreset = ActionUtil.GestureScene.fromJson(currentPreset.toJson());
            } catch (Exception e) {
                showToast("配置套读取失败，未修改绑定");
                return;
            }
            // Only the chosen set of the selected action's group gets the new target; the other
            // sets are written back unchanged.
            newPreset.findSet(selectedPresetNames.get(ActionUtil.buttonGroup(selectedAction))).putTarget(selectedAction, "fn:" + keyFunction.id);
            newConfig.putDirectSet(currentCarType, ActionUtil.buttonGroup(selectedAction), newPreset);
        } else {
            newConfig.putMenuShortcut(currentCarType, selectedAction, "fn:" + keyFunction.id);
        }

        String conflict;
        if (isCustomMode()) {
            // Custom mode checks switch conflicts against the whole action list and the wake
            // gesture; menu mode checks shortcut conflicts only.
            conflict = GestureBindingDialog.checkSwitchConflict(activity, bindingStore, newConfig, deviceId, currentCarType, availableActions, currentSet);
        } else {
            conflict = ShortcutBinder.findConflictMessage(bindingStore, newConfig, deviceId, currentCarType);
        }
        if (!conflict.isEmpty()) {
            showToast(conflict);
            return;
        }
        Map<String, ActionConfig> saveConfigs = new LinkedHashMap<>();
        saveConfigs.put(deviceId, newConfig);
        Map<String, Long> saveIds = new LinkedHashMap<>();
        saveIds.put(deviceId, keyIdValue);
        Map<String, String> savePatterns = new LinkedHashMap<>();
        savePatterns.put(deviceId, originalSet);
        // The revision and original JSON from the constructor go in with the new config; a false
        // result leaves the old binding in place and the dialog open.
        if (!bindingStore.commitDeviceOperations(saveConfigs, saveIds, savePatterns)) {
            showToast("保存失败或配置已改变，原绑定未被覆盖");
            return;
        }
        // The dialog closes before onSaved runs, so the callback can refresh the screen
        // underneath.
        dialog.dismiss();
        if (onSaved != null) {
            onSaved.run();
        }
        showToast("已绑定：" + DeviceRepository.getActionLabel(selectedAction) + " → " + currentLabel());
    }

    private boolean isCustomMode() {
        // A temporary menu wake forces direct-set editing even when the draft mode is menu.
        return !currentSet.isEmpty() || "direct".equals(draftConfig.mode);
    }

    private ActionUtil.ActionSet findPreset(String action) {
        String group = ActionUtil.buttonGroup(action);
        ActionUtil.GestureScene preset = presetMap.get(group);
        return preset.findSet(selectedPresetNames.get(group));
    }

    private String currentLabel() {
        return VehicleLabels.functionLabel(keyFunction);
    }

    private boolean validateBinding() {
        if (!currentCarType.equals(CarModels.getCurrent().id)
                || !bindingStore.hasDevice(deviceId)
                || keyIdValue != bindingStore.getCombinedRevision(deviceId)
                || !originalSet.equals(bindingStore.getDeviceOperation(deviceId).toJson())
                || !currentSet.equals(bindingStore.getTemporaryMenuWake(deviceId))
                || !availableActions.equals(ButtonActions.resolveActions(bindingStore, deviceId, new PeripheralProtocolStore(activity).getPreset(deviceId)))) {
            showToast("车型或设备配置已改变，请重新打开绑定页面");
            return false;
        }

        FunctionCatalog.Binding binding = null;
        // The catalog is reloaded and the last entry with the same id wins. The function must
        // still exist, be selected for this car and keep the same action.
        for (FunctionCatalog.Binding keyFunction : new FunctionCatalog(activity).allBindings()) {
            if (this.keyFunction.id.equals(keyFunction.id)) {
                binding = keyFunction;
            }
        }
        if (binding == null || !FunctionFilter.isSelectedForCar(binding) || !this.keyFunction.action.equals(binding.action)) {
            showToast("这个功能已改变或不属于当前车型，请重新选择");
            return false;
        }

        if (selectedAction.isEmpty()) {
            showToast("请选择单击、长按等触发操作");
            return false;
        }

        String rejection = checkActionAllowed(selectedAction);
        if (!rejection.isEmpty()) {
            showToast(rejection);
            return false;
        }
        return true;
    }

    private String checkActionAllowed(String action) {
        // The hold-to-talk function is accepted only on "long" of a navigable knob; every other
        // pair goes to the shared conflict rules.
        if ("outside_talk_hold".equals(keyFunction.action) && (!"long".equals(action) || !bindingStore.isKnobNavigable(deviceId))) {
            return "按住说话仅支持 GATT 旋钮长按";
        }
        return RuleDraftManager.conflictMessage(bindingStore, draftConfig, deviceId, currentCarType, action, currentSet);
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
