/*
 * Builds and saves the per-device operation-mode dialog. If the device already has a button
 * template, a knob template, or a given binding entry, showMenuSettings hands off to the matching
 * dialog and returns. Otherwise it builds a header column (mode tiles, wake-gesture tiles,
 * auto-lock controls), a ListView backed by FunctionMenuAdapter, and a footer of per-button rows.
 * Listeners share state through one-element arrays and the ActionConfig, and MenuRefreshTask
 * re-syncs the views after each change. The Save condition checks that nothing went stale before
 * it syncs rules and writes through DeviceRepository, and it rolls the rules back if the write
 * fails.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TemporaryMenuDialog {

    /**
     * Runs from the show listener, after the AlertDialog has created its content views.
     */
    private static void onDialogShow(Activity activity, AlertDialog dialog, DialogInterface dialogInterface) {
        DialogUtils.styleDialog(activity, dialog);
    }

    /**
     * Lists the existing direct bindings that the chosen wake gesture would take over and asks for
     * confirmation before committing. Confirming stores the key and the binding signature, then
     * runs onDone. Cancelling leaves both holders unchanged.
     */
    private static void confirmWakeConflict(DeviceRepository repository, FunctionCatalog functionCatalog, ActionConfig actionConfig, String key, String scene, String menuKey, List<String> actions, String[] selectedMenuKeyHolder, String[] signatureHolder, Runnable onDone, Activity activity, View view) {
        List<String> entries = GestureBindingEntries.buildEntries(repository, functionCatalog, actionConfig, key, scene, menuKey, actions);
        // The stored signature is the joined entry list. Save rebuilds and compares it, so
        // bindings that change after this confirmation block the save.
        Runnable runnable = () -> storeSelectionAndRun(selectedMenuKeyHolder, menuKey, signatureHolder, entries, onDone);
        // An empty key is the "off" tile. That choice, or a gesture with no overlapping bindings,
        // commits without asking.
        if (menuKey.isEmpty() || entries.isEmpty()) {
            runnable.run();
            return;
        }
        StringBuilder message = new StringBuilder(activity.getString(R.string.temporary_menu_wake_conflict_body));
        for (String entry : entries) {
            message.append("\n• ").append(entry);
        }
        // A MainActivity shows its own alert, and the message view is then aligned to the start so
        // the bullets line up. Every branch here returns, so the fallback builder below is used
        // only for other activities.
        if (activity instanceof MainActivity) {
            Dialog alertDialog = ((MainActivity) activity).showAlertDialog(activity.getString(R.string.temporary_menu_wake_conflict_title), null, message.toString(), "设为唤醒", "取消", false, 0, runnable);
            if (alertDialog != null) {
                TextView messageView = alertDialog.findViewById(R.id.confirm_message);
                if (messageView != null) {
                    // The bullet list reads from the start edge instead of centred.
                    messageView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    return;
                }
                return;
            }
            return;
        }
        // The negative button has no listener, so it only dismisses the dialog and the selection
        // stays as it was.
        AlertDialog confirmDialog = new AlertDialog.Builder(ThemeColors.themedContext(activity)).setTitle(R.string.temporary_menu_wake_conflict_title).setMessage(message.toString()).setNegativeButton("取消", null).setPositiveButton("设为唤醒", (dialog, which) -> runOnConfirm(runnable, dialog, which)).create();
        confirmDialog.setOnShowListener(dialogInterface -> onDialogShow(activity, confirmDialog, dialogInterface));
        confirmDialog.show();
    }

    /**
     * Shows the pending delay held in values[0]. It is persisted only on a successful save.
     */
    private static void updateLockDelayText(TextView textView, int[] values) {
        textView.setText("自动锁定等待时间：" + values[0] + " 秒");
    }

    /**
     * RangeUtil.clampSeconds keeps the value in its allowed range. The callback then redraws the
     * label from the array.
     */
    private static void decrementLockDelay(int[] values, Runnable callback, View view) {
        values[0] = RangeUtil.clampSeconds(values[0] + (-1));
        callback.run();
    }

    /**
     * The edited ActionConfig, the holder arrays and the views built here are all captured by
     * listeners. Nothing is persisted until the Save condition succeeds.
     */
    static void showMenuSettings(Activity activity, DeviceRepository repository, FunctionCatalog functionCatalog, String key, FunctionCatalog.Binding entry, Runnable callback) {
        // Routing order: an active button template first, then an active knob template, then an
        // explicit binding entry. Each opens its own dialog and returns.
        if (repository.getDeviceOperation(key).activeButtonTemplate() != null) {
            KeySchemeManager.showSchemes(activity, repository, functionCatalog, new CarControl(activity), key, callback);
            return;
        } else if (repository.getDeviceOperation(key).activeKnobTemplate() != null) {
            RotaryPresetPicker.openRotaryDialog(activity, repository, functionCatalog, new CarControl(activity), key, callback);
            return;
        } else if (entry != null) {
            ButtonBindDialog.open(activity, repository, functionCatalog, key, entry, callback);
            return;
        }
        ActionConfig config = repository.getDeviceOperation(key);
        // If the config could not be read, a toast is shown and no dialog is built.
        if (!config.valid) {
            Toast.makeText(activity, "操作方式配置读取失败，已保留原文件", Toast.LENGTH_LONG).show();
            return;
        }
        // This action list, the scene and the revision are snapshots. Save recomputes all three
        // and refuses to save if any of them differs.
        List<String> actions = ButtonActions.resolveActions(repository, key, new PeripheralProtocolStore(activity).getPreset(key));
        boolean isMultiPress = ButtonActions.isMultiPress(actions);
        String scene = CarModels.getCurrent().id;
        long initialVersion = repository.getCombinedRevision(key);
        RuleDraftManager ruleDraftManager = new RuleDraftManager();
        // Only multi-press devices load a stored wake key. Other devices start with "", meaning no
        // temporary menu.
        String[] selectedMenuKeyHolder = {isMultiPress ? repository.getTemporaryMenuWake(key) : ""};
        LinearLayout root = ViewFactory.createColumn(activity);
        LinearLayout bottomSection = ViewFactory.createColumn(activity);
        LinearLayout footerSection = ViewFactory.createColumn(activity);
        LinearLayout shortcutSection = ViewFactory.createColumn(activity);
        ListView listView = new ListView(ThemeColors.themedContext(activity));
        // Tracks whether footerSection is attached as a list footer. It is separate from
        // sectionBuilt, which tracks whether the menu section has been built.
        boolean[] footerVisibleHolder = {false};
        TextView summaryText = ViewFactory.createSecondaryText(activity, config.currentSchemeLabel());
        root.addView(summaryText);
        View[] modeRowsHolder = new View[2];
        // Filled only after showFullPageDialog returns, so lambdas that read it before then see
        // null.
        AlertDialog[] dialogHolder = new AlertDialog[1];
        // Both recommendation tiles open a sub-dialog whose completion closes this dialog and then
        // runs the caller's callback.
        if (!KeyPlans.detectScheme(actions).isEmpty()) {
            PageModeViews.addTileItem(activity, root, R.drawable.bg_tile_blue, R.drawable.ic_layers, "按键推荐方案", "八套一键匹配 · 单套或组合多套", (view) -> openRecommendedPlan(activity, repository, functionCatalog, key, dialogHolder, callback, view));
        }
        if (isMultiPress) {
            PageModeViews.addTileItem(activity, root, R.drawable.bg_tile_blue, R.drawable.ic_layers, "旋钮推荐方案", "十一套一键匹配 · 单套或组合多套", (view) -> openButtonRecommendation(activity, repository, functionCatalog, key, dialogHolder, callback, view));
        }
        Runnable[] refreshMenuSection = new Runnable[1];
        Runnable[] menuTipRefresher = new Runnable[1];
        FunctionMenuAdapter functionMenuAdapter = new FunctionMenuAdapter(activity, repository, functionCatalog, key);
        // Created before the mode tiles because their listeners call it. footerSection is passed
        // as the per-button footer.
        MenuRefreshTask menuRefreshTask = new MenuRefreshTask(modeRowsHolder, activity, config, summaryText, selectedMenuKeyHolder, bottomSection, footerVisibleHolder, listView, footerSection, shortcutSection, refreshMenuSection, menuTipRefresher, dialogHolder, root);
        if (isMultiPress) {
            // The menu row exists only for multi-press devices. A tap writes the mode straight
            // into config and re-syncs.
            modeRowsHolder[0] = PageModeViews.addTileItem(activity, root, R.drawable.bg_tile_blue, R.drawable.ic_layers, "菜单选择", "转动选功能，单击进入", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    config.mode = "menu";
                    menuRefreshTask.run();
                }
            });
        }
        modeRowsHolder[1] = PageModeViews.addTileItem(activity, root, R.drawable.bg_tile_blue, R.drawable.ic_click, "手势直达", "为设备支持的手势绑定动作", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                config.mode = "direct";
                menuRefreshTask.run();
            }
        });
        // Direct mode is forced for these devices further down, so only the direct tile is
        // meaningful for them.
        if (!config.hasContent() && isMultiPress) {
            root.addView(ViewFactory.createSecondaryText(activity, "原操作仍在运行。选择并保存后切换，原导航和绑定保留。"));
        }
        if (!isMultiPress) {
            root.addView(ViewFactory.createSecondaryText(activity, "为下面的按键设置功能，完成后保存。"));
        }
        LinearLayout wakeSection = ViewFactory.createColumn(activity);
        root.addView(wakeSection);
        // The wake section exists for every device but shows only for
        // multi-press ones.
        wakeSection.setVisibility(isMultiPress ? View.VISIBLE : View.GONE);
        wakeSection.addView(ViewFactory.createDialogTitle(activity, activity.getString(R.string.temporary_menu_wake_title)));
        wakeSection.addView(ViewFactory.createSecondaryText(activity, activity.getString(R.string.temporary_menu_wake_hint)));
        // Seeded from the initially loaded wake key, so saving without touching the wake tiles
        // passes the signature check.
        String[] signatureHolder = {GestureBindingEntries.joinLines(GestureBindingEntries.buildEntries(repository, functionCatalog, config, key, scene, selectedMenuKeyHolder[0], actions))};
        TextView hintTextView = ViewFactory.createSecondaryText(activity, "");
        LinearLayout wakeButtonRow = ViewFactory.createColumn(activity);
        wakeSection.addView(wakeButtonRow);
        wakeSection.addView(hintTextView);
        List<String> gestureKeys = ActionPolicy.buildGestureList(actions);
        ArrayList<View> gestureViews = new ArrayList<>();
        // Installed as menuTipRefresher[0], so every MenuRefreshTask run re-highlights the tile
        // matching the selected key and rewrites the hint for the off or set state.
        Runnable gestureLabelUpdater = menuTipRefresher[0] = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < gestureViews.size(); i++) {
                    View row = gestureViews.get(i);
                    PageModeViews.decorateCompactRow(activity, row, (i == 0 ? "" : gestureKeys.get(i - 1)).equals(selectedMenuKeyHolder[0]));
                }
                String currentSchemeLabel = config.currentSchemeLabel();
                hintTextView.setText(selectedMenuKeyHolder[0].isEmpty() ? "未设置临时菜单 · 当前按“" + currentSchemeLabel + "”运行" : "平时：手势直达 · " + DeviceRepository.getActionLabel(selectedMenuKeyHolder[0]) + "：打开菜单 · 菜单关闭后：恢复手势直达");
            }
        };
        // Index 0 is the off entry with key "", and index i>0 maps to gestureKeys[i-1]. For
        // example, gestureKeys [a, b] gives labels [off, label(a), label(b)], and tile 2 carries
        // key b.
        String[] keyLabels = new String[gestureKeys.size() + 1];
        keyLabels[0] = "关闭";
        for (int i = 0; i < gestureKeys.size(); i++) {
            keyLabels[i + 1] = DeviceRepository.getActionLabel(gestureKeys.get(i));
        }
        for (int i = 0; i < keyLabels.length; i++) {
            String gestureKey = i == 0 ? "" : gestureKeys.get(i - 1);
            View wakeTile = PageModeViews.createMenuTile(activity, R.drawable.bg_tile_blue, R.drawable.ic_click, keyLabels[i], gestureKey.isEmpty() ? "完全按已选操作方式运行" : "仅用于唤醒完整菜单");
            gestureViews.add(wakeTile);
            wakeButtonRow.addView(wakeTile, PageModeViews.buildRowLayoutParams(activity, false));
            // Each tile's listener gets its own key plus the shared holders and the refresh task.
            wakeTile.setOnClickListener(new ActionClickListener(repository, functionCatalog, config, key, scene, gestureKey, actions, selectedMenuKeyHolder, signatureHolder, menuRefreshTask, activity));
        }
        // Highlights the loaded selection before the dialog is shown.
        gestureLabelUpdater.run();
        if (!GestureBindingEntries.hasEntries(repository, config, key, scene, actions)) {
            wakeSection.addView(ViewFactory.createSecondaryText(activity, activity.getString(R.string.temporary_menu_wake_no_direct)));
        }
        wakeSection.addView(ViewFactory.createDialogTitle(activity, activity.getString(R.string.dwell_auto_lock_title)));
        Switch autoLockSwitch = ViewFactory.createCardSwitch(activity, activity.getString(R.string.dwell_auto_lock_title), repository.isDwellAutoLock(key));
        wakeSection.addView(autoLockSwitch);
        wakeSection.addView(ViewFactory.createSecondaryText(activity, activity.getString(R.string.dwell_auto_lock_hint)));
        // The buttons mutate this one-element array in place. The value and the switch state are
        // written to the repository only after the binding is saved.
        int[] lockDelaySeconds = {repository.getDwellAutoLockSeconds(key)};
        LinearLayout delayControlRow = new LinearLayout(ThemeColors.themedContext(activity));
        delayControlRow.setGravity(Gravity.CENTER_VERTICAL);
        View decrementButton = ViewFactory.createButton(activity, "−", false);
        TextView delayValueText = ViewFactory.createBodyText(activity, "");
        delayValueText.setGravity(Gravity.CENTER);
        View incrementButton = ViewFactory.createButton(activity, "+", false);
        Runnable delayRefreshTask = () -> updateLockDelayText(delayValueText, lockDelaySeconds);
        decrementButton.setOnClickListener(view -> decrementLockDelay(lockDelaySeconds, delayRefreshTask, view));
        incrementButton.setOnClickListener(view -> incrementLockDelay(lockDelaySeconds, delayRefreshTask, view));
        // Zero width with weights 0.22/0.56/0.22 splits the row among the three views. -2 is
        // WRAP_CONTENT height.
        delayControlRow.addView(decrementButton, new LinearLayout.LayoutParams(0, -2, 0.22f));
        delayControlRow.addView(delayValueText, new LinearLayout.LayoutParams(0, -2, 0.56f));
        delayControlRow.addView(incrementButton, new LinearLayout.LayoutParams(0, -2, 0.22f));
        wakeSection.addView(delayControlRow);
        delayRefreshTask.run();
        // Added after the wake section so the menu settings appear below it.
        root.addView(bottomSection);
        boolean[] sectionBuilt = {false};
        // shortcutSection is passed in the temporaryMenuGroup parameter, so the shortcut rows
        // built there land in the group that MenuRefreshTask hides while a wake key is set.
        refreshMenuSection[0] = () -> refreshMenuSection(config, selectedMenuKeyHolder, activity, functionMenuAdapter, sectionBuilt, bottomSection, shortcutSection, actions, repository, functionCatalog, ruleDraftManager, key, scene);
        // Fill in targets for actions that the configuration does not cover yet
        ButtonSpec knobNav = repository.getKnobNav(key);
        // This fill happens only while config has no content. A gesture-mode knob navigation
        // copies its binding. Otherwise the target becomes "@existing" only when the device has a
        // custom kind and scenes exist for the action; if not, the action is skipped.
        for (String action : actions) {
            if (!config.hasContent() && !config.targets.has(action)) {
                String target;
                if ("gesture".equals(knobNav.mode)) {
                    target = knobNav.bindingFor(action);
                } else {
                    if (!repository.hasCustomKind(key) || repository.findScenes(action, key).isEmpty()) {
                        continue;
                    }
                    target = "@existing";
                }
                config.putTarget(action, target);
            }
        }
        // Without multi-press only direct mode exists. This must run before the first
        // MenuRefreshTask call so the footer and visibility use it.
        if (!isMultiPress) {
            config.mode = "direct";
        }
        // Retired keys are direct-set keys no longer in the supported list. For example, keys
        // [device, x, y] with supported [x] give [device, y], labelled with the fixed
        // single-button text and label(y).
        if (repository.findProfile(key) != null && "mi".equals(repository.findProfile(key).kind)) {
            footerSection.addView(ViewFactory.createSecondaryText(activity, "设备类型：" + DeviceModels.getModelName(repository.resolveBrand(key)) + "\n" + DeviceModels.getKeyDescription(repository.resolveBrand(key))));
            List<String> retired = new ArrayList<>(config.directSetKeys(scene));
            retired.removeAll(ButtonActions.filterSupported(config, scene, actions));
            if (!retired.isEmpty()) {
                StringBuilder retiredLabels = new StringBuilder();
                for (String targetValue : retired) {
                    if (retiredLabels.length() > 0) {
                        retiredLabels.append("、");
                    }
                    retiredLabels.append("device".equals(targetValue) ? "单按钮" : ActionUtil.label(targetValue));
                }
                footerSection.addView(ViewFactory.createSecondaryText(activity, "旧类型配置已保留：" + retiredLabels + "。当前停用，切回对应类型后可恢复。"));
            }
        }
        // Devices matched by DeviceConstants.isUlanziName get a fixed key-position guide and
        // localized key and gesture names.
        if (DeviceConstants.isUlanziName(key)) {
            footerSection.addView(ViewFactory.createDialogTitle(activity, "优篮子 D100H · 按键位置"));
            footerSection.addView(ViewFactory.createSecondaryText(activity, "正面朝向自己：顶部 1、2、3；左侧上 4、下 5；右侧上 6、下 7。\n七键长按超过 0.6 秒，松手后触发一次。中央仅支持按一下和双向旋转。"));
        }
        footerSection.addView(ViewFactory.createSecondaryText(activity, "选择下面的按键设置功能；仅显示当前设备支持的操作。"));
        // One footer row per button from ActionUtil.groupByButton. The row's refresher is handed
        // to GestureBindingDialog so it can redraw the hint after edits.
        for (Map.Entry<String, List<String>> buttonEntry : ActionUtil.groupByButton(actions).entrySet()) {
            String buttonName = buttonEntry.getKey();
            View buttonRow = PageModeViews.createMenuTile(activity, R.drawable.bg_tile_blue, R.drawable.ic_click, DeviceConstants.isUlanziName(key) ? DeviceConstants.localizeKey(buttonName) : ActionUtil.label(buttonName), "");
            Runnable rowRefresher = new Runnable() {
                @Override
                public void run() {
                    ActionUtil.GestureScene gestureScene = config.directSet(scene, buttonName);
                    TextView textView = buttonRow.findViewById(R.id.fn_menu_row_hint);
                    StringBuilder gestureLabels = new StringBuilder();
                    for (String gesture : buttonEntry.getValue()) {
                        if (gestureLabels.length() > 0) {
                            gestureLabels.append(" / ");
                        }
                        // Each gesture label drops a leading "<button label> · ", so the row shows
                        // only the gesture part.
                        gestureLabels.append((DeviceConstants.isUlanziName(key) ? DeviceConstants.localizeAction(gesture) : DeviceRepository.getActionLabel(gesture)).replace(ActionUtil.label(buttonName) + " · ", ""));
                    }
                    // With no gesture scene the hint reads "1 套". With three sets it reads "3 套"
                    // plus the labels, and when more than one set exists it adds the current set's
                    // name using the repository's stored index.
                    textView.setText(new StringBuilder().append(gestureScene == null ? "1 套" : gestureScene.sets.size() + " 套")
                            .append(" · ").append((Object) gestureLabels)
                            .append(gestureScene != null && gestureScene.hasMultipleSets() ? "\n当前：" + gestureScene.sets.get(repository.getCurrentSetIndex(key, scene, buttonName, gestureScene)).name : "")
                            .toString());
                    textView.setVisibility(View.VISIBLE);
                }
            };
            rowRefresher.run();
            footerSection.addView(buttonRow, PageModeViews.buildRowLayoutParams(activity, false));
            buttonRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GestureBindingDialog.show9(activity, repository, functionCatalog, config, ruleDraftManager, selectedMenuKeyHolder, key, scene, buttonName, buttonEntry.getValue(), rowRefresher);
                }
            });
        }
        // No dividers, a transparent cache hint and a transparent selector make the list rows look
        // like plain dialog content.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setSelector(new ColorDrawable(0));
        // The header is added as non-selectable. The footer is added and removed later by
        // MenuRefreshTask.
        listView.addHeaderView(root, null, false);
        listView.setAdapter(functionMenuAdapter);
        // The first sync runs while dialogHolder[0] is still null, so it posts no registration.
        menuRefreshTask.run();
        // Registers a check that reports a message until a mode is chosen. An empty string means
        // valid.
        InputValidator.addCheck(listView, () -> getOperationModeError(config));
        // The condition returns true only after a successful save. Every failure path shows a
        // toast and returns false.
        dialogHolder[0] = PageModeViews.showFullPageDialog(activity, repository.getDisplayName(key) + " · 操作方式", "每台设备独立设置", listView, "保存", "取消", new MainActivity.Condition() {
            @Override
            public boolean check() {
                Toast toast;
                if (!("menu".equals(config.mode) || "direct".equals(config.mode))) {
                    toast = Toast.makeText(activity, "请先选择操作方式", Toast.LENGTH_SHORT);
                } else if (!scene.equals(CarModels.getCurrent().id) || initialVersion != repository.getCombinedRevision(key) || !actions.equals(ButtonActions.resolveActions(repository, key, new PeripheralProtocolStore(activity).getPreset(key)))) {
                    toast = Toast.makeText(activity, "车型或设备已改变，请重新打开设置", Toast.LENGTH_LONG);
                } else {
                    boolean menuMode = "menu".equals(config.mode);
                    // Menu items are submitted when menu mode is active or a temporary menu is
                    // set; otherwise null is passed for both lists.
                    boolean submitMenuItems = menuMode || !selectedMenuKeyHolder[0].isEmpty();
                    // Shortcut conflicts are checked only in menu mode.
                    String conflictMessage = menuMode ? ShortcutBinder.findConflictMessage(repository, config, key, scene) : "";
                    if (!conflictMessage.isEmpty()) {
                        toast = Toast.makeText(activity, conflictMessage, Toast.LENGTH_LONG);
                    } else {
                        conflictMessage = GestureBindingDialog.checkSwitchConflict(activity, repository, config, key, scene, actions, selectedMenuKeyHolder[0]);
                        // A switch conflict is ignored only in menu mode with no wake key. Direct
                        // mode, or menu mode with a key, blocks the save.
                        if (!conflictMessage.isEmpty() && (!menuMode || !selectedMenuKeyHolder[0].isEmpty())) {
                            toast = Toast.makeText(activity, conflictMessage, Toast.LENGTH_LONG);
                        } else if (!ActionPolicy.hasGesture(selectedMenuKeyHolder[0], actions)) {
                            toast = Toast.makeText(activity, "当前设备协议不再支持所选唤醒手势，请重新选择", Toast.LENGTH_LONG);
                        } else if (!GestureBindingEntries.joinLines(GestureBindingEntries.buildEntries(repository, functionCatalog, config, key, scene, selectedMenuKeyHolder[0], actions)).equals(signatureHolder[0])) {
                            toast = Toast.makeText(activity, "唤醒手势的绑定已改变，请重新点选并确认冲突", Toast.LENGTH_LONG);
                        } else {
                            List<String> syncedRules;
                            // Rules are synced before the binding is saved. An exception aborts
                            // with its message, and a failed save rolls back the synced rules so
                            // the two stores don't diverge.
                            try {
                                syncedRules = ruleDraftManager.syncRules(activity, config);
                            } catch (Exception e) {
                                Toast.makeText(activity, "按键规则保存失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                                return false;
                            }
                            if (repository.saveGestureBinding(key, config, submitMenuItems ? functionMenuAdapter.getItems() : null, submitMenuItems ? functionMenuAdapter.getSelectedKeys() : null, selectedMenuKeyHolder[0])) {
                                repository.setDwellAutoLockSeconds(key, lockDelaySeconds[0]);
                                repository.setDwellAutoLock(key, autoLockSwitch.isChecked());
                                // Warns when a wake key is set but no direct bindings exist for it
                                // to sit beside.
                                if (!selectedMenuKeyHolder[0].isEmpty() && !GestureBindingEntries.hasEntries(repository, config, key, scene, actions)) {
                                    Toast.makeText(activity, R.string.temporary_menu_wake_no_direct, Toast.LENGTH_LONG).show();
                                }
                                callback.run();
                                return true;
                            }
                            ruleDraftManager.rollbackRules(activity, syncedRules);
                            toast = Toast.makeText(activity, "保存失败，已保留原配置", Toast.LENGTH_LONG);
                        }
                    }
                }
                toast.show();
                return false;
            }
        });
    }

    /**
     * A null entry skips the binding-entry route, so only the template checks can hand off before
     * the full dialog is built.
     */
    static void showDefaultMenuSettings(Activity activity, DeviceRepository repository, FunctionCatalog functionCatalog, String key, Runnable callback) {
        showMenuSettings(activity, repository, functionCatalog, key, null, callback);
    }

    /**
     * Exposes the private wake-conflict confirmation with the same arguments.
     */
    public static void openWakeConflict(DeviceRepository repository, FunctionCatalog functionCatalog, ActionConfig actionConfig, String key, String scene, String menuKey, List<String> actions, String[] selectedMenuKeyHolder, String[] signatureHolder, Runnable onDone, Activity activity, View view) {
        confirmWakeConflict(repository, functionCatalog, actionConfig, key, scene, menuKey, actions, selectedMenuKeyHolder, signatureHolder, onDone, activity, view);
    }

    /**
     * Closes this settings dialog if it has been shown, then runs the callback. Either may be
     * null.
     */
    private static void dismissAndRun(AlertDialog[] alertDialogArr, Runnable runnable) {
        Dialog dialog = alertDialogArr[0];
        if (dialog != null) {
            dialog.dismiss();
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Runs after the scheme dialog completes, closing this dialog before the caller's callback.
     */
    private static void openRecommendedPlan(Activity activity, DeviceRepository repository, FunctionCatalog functionCatalog, String key, AlertDialog[] alertDialogArr, Runnable onDone, View view) {
        KeySchemeManager.showSchemes(activity, repository, functionCatalog, new CarControl(activity), key, () -> dismissAndRun(alertDialogArr, onDone));
    }

    private static void incrementLockDelay(int[] values, Runnable callback, View view) {
        values[0] = RangeUtil.clampSeconds(values[0] + 1);
        callback.run();
    }

    /**
     * Writes the flag straight into the config being edited. It is persisted with that config on
     * save.
     */
    private static void setCategoryBrowse(ActionConfig actionConfig, CompoundButton compoundButton, boolean categorized) {
        actionConfig.setMenuCategorized(categorized);
    }

    private static void openMenuItemPicker(Activity activity, DeviceRepository repository, FunctionCatalog functionCatalog, String key, FunctionMenuAdapter functionMenuAdapter, View view) {
        DialogHelper.open(activity, repository, functionCatalog, key, functionMenuAdapter, null);
    }

    /**
     * menuMode is true for menu mode or any wake key, matching MenuRefreshTask's visibility rule
     * for bottomSection. The adapter list shows only outside page mode. The section is built once,
     * guarded by sectionBuilt. Later calls only change the adapter's visibility, and the views
     * stay in place while MenuRefreshTask hides their container.
     */
    private static void refreshMenuSection(ActionConfig actionConfig, String[] selectedMenuKeyHolder, Activity activity, FunctionMenuAdapter functionMenuAdapter, boolean[] sectionBuilt, LinearLayout bottomSection, LinearLayout temporaryMenuGroup, List<String> actions, DeviceRepository repository, FunctionCatalog functionCatalog, RuleDraftManager ruleDraftManager, String key, String scene) {
        boolean menuMode = "menu".equals(actionConfig.mode) || !selectedMenuKeyHolder[0].isEmpty();
        boolean pageMode = (activity instanceof MainActivity) && ((MainActivity) activity).hasFeature();
        functionMenuAdapter.setVisible(menuMode && !pageMode);
        if (menuMode && !sectionBuilt[0]) {
            sectionBuilt[0] = true;
            Switch categorySwitch = ViewFactory.createCardSwitch(activity, "按分类浏览", actionConfig.isMenuCategorized());
            bottomSection.addView(categorySwitch);
            categorySwitch.setOnCheckedChangeListener((compoundButton, checked) -> setCategoryBrowse(actionConfig, compoundButton, checked));
            bottomSection.addView(ViewFactory.createSecondaryText(activity, "默认开启。关闭后直接显示这台旋钮已勾选的全部功能，原分类仍保留。"));
            bottomSection.addView(ViewFactory.createSecondaryText(activity, "设置临时菜单后，平时其他手势走直达；临时菜单打开时只由菜单接管。菜单快捷绑定会保留，关闭临时菜单后恢复使用。"));
            bottomSection.addView(temporaryMenuGroup);
            temporaryMenuGroup.addView(ViewFactory.createDialogTitle(activity, "菜单快捷手势"));
            temporaryMenuGroup.addView(ViewFactory.createSecondaryText(activity, "普通菜单下双击和长按可直接执行功能；菜单显示或隐藏时都有效。单击与旋转继续操作菜单。"));
            // Only numeric-type actions get a shortcut row.
            for (String menuKey : actions) {
                if (ActionConfig.isNumericType(menuKey)) {
                    ShortcutBinder.addShortcutRow(activity, temporaryMenuGroup, repository, functionCatalog, actionConfig, ruleDraftManager, selectedMenuKeyHolder, key, scene, menuKey);
                }
            }
            // Page mode uses a picker tile instead of the inline list, so the heading for that
            // list is skipped.
            if (pageMode) {
                View pickerTile = PageModeViews.createMenuTile(activity, R.drawable.bg_tile_blue, R.drawable.ic_layers, "选择菜单功能", "按当前界面风格勾选");
                pickerTile.setOnClickListener((view) -> openMenuItemPicker(activity, repository, functionCatalog, key, functionMenuAdapter, view));
                bottomSection.addView(pickerTile, PageModeViews.buildRowLayoutParams(activity, false));
                return;
            }
            bottomSection.addView(ViewFactory.createBodyText(activity, "这台设备的菜单功能"));
        }
    }

    private static String getOperationModeError(ActionConfig actionConfig) {
        return ("menu".equals(actionConfig.mode) || "direct".equals(actionConfig.mode)) ? "" : "请先选择操作方式";
    }

    /**
     * Same steps as dismissAndRun, used as the completion of the rotary preset picker.
     */
    private static void dismissDialogThenRun(AlertDialog[] alertDialogArr, Runnable runnable) {
        Dialog dialog = alertDialogArr[0];
        if (dialog != null) {
            dialog.dismiss();
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    private static void openButtonRecommendation(Activity activity, DeviceRepository repository, FunctionCatalog functionCatalog, String key, AlertDialog[] alertDialogArr, Runnable onDone, View view) {
        RotaryPresetPicker.openRotaryDialog(activity, repository, functionCatalog, new CarControl(activity), key, () -> dismissDialogThenRun(alertDialogArr, onDone));
    }

    /**
     * The key and signature are stored before onDone runs, so the refresh it triggers sees the new
     * selection.
     */
    private static void storeSelectionAndRun(String[] selectedMenuKeyHolder, String menuKey, String[] signatureHolder, List<String> entries, Runnable onDone) {
        selectedMenuKeyHolder[0] = menuKey;
        signatureHolder[0] = GestureBindingEntries.joinLines(entries);
        onDone.run();
    }

    private static void runOnConfirm(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
    }
}
