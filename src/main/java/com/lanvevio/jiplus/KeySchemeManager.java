/*
 * Drives the dialogs through which a user picks, previews, combines, applies, switches and rolls
 * back recommended key schemes for one device under the current car model. Entry goes through open
 * or showSchemes, and both reach ensureReady, which builds the KeySchemeApplier planner that every
 * later step reads. A preview session keeps its state in the slots, selectedIndex, selectedKey,
 * localShortcut and otherDevice fields; showPreview resets them, user edits change them, and
 * refreshView redraws contentLayout from them. Confirming passes that state to
 * planner.validateAndApply; the saved-scheme actions (switch, restore, pause) write through
 * DeviceRepository and then rebuild the menu.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class KeySchemeManager {
    private final Activity activity;
    private final DeviceRepository store;
    private final FunctionCatalog catalog;
    private final CarControl platform;
    private final String deviceId;
    private final Runnable onApplied;
    /**
     * Both dialog fields are kept so that a successful apply or save can dismiss the preview and
     * the scheme menu underneath it together.
     */
    private AlertDialog mainDialog;
    private AlertDialog previewDialog;
    /**
     * Null until ensureReady succeeds; every method that reads it runs only after that check has
     * passed.
     */
    private KeySchemeApplier planner;
    private LinearLayout contentLayout;
    /**
     * Plans in combination order; the index into this list is also the tab index and the switching
     * cycle order shown to the user.
     */
    private List<KeyPlans.KeyPlan> slots;
    private int selectedIndex;
    /**
     * Template id of the plan used on first use; it starts as the first plan's id or the preset
     * id, and chooseFirstUse changes it.
     */
    private String selectedKey;
    /**
     * Gesture on this device that cycles to the next plan; empty means switching is done elsewhere
     * and the gesture keeps its daily function.
     */
    private String localShortcut = "";
    /**
     * Empty in both fields means no second device switches plans; the two are set and cleared
     * together.
     */
    private String otherDeviceId = "";
    private String otherDeviceKey = "";

    /**
     * The action string picks the flow: "combine" opens multi-selection, and any other value is
     * looked up as a preset id; an unknown id opens nothing and shows no message.
     */
    static void open(Activity activity, DeviceRepository store, FunctionCatalog catalog,
            CarControl platform, String deviceId, String action, Runnable onApplied) {
        KeySchemeManager manager = new KeySchemeManager(activity, store, catalog, platform, deviceId, onApplied);
        if (!manager.ensureReady()) return;
        // An empty default action means the device has no supported layout to map onto, so no
        // preview is built.
        if (manager.planner.defaultAction.isEmpty()) {
            manager.toast("请按这台设备实际支持的操作使用原配置");
        } else if ("combine".equals(action)) {
            manager.showCombineDialog();
        } else {
            KeyPlans.ShortcutPreset preset = KeyPlans.findPreset(action);
            if (preset != null) manager.showPreview(Collections.singletonList(
                    manager.planner.buildScheme(preset)), preset.id);
        }
    }

    /**
     * Unlike open, this does not check readiness itself; showSchemeMenu runs ensureReady before it
     * reads the planner.
     */
    static void showSchemes(Activity activity, DeviceRepository store, FunctionCatalog catalog,
            CarControl platform, String deviceId, Runnable onApplied) {
        new KeySchemeManager(activity, store, catalog, platform, deviceId, onApplied).showSchemeMenu();
    }

    private KeySchemeManager(Activity activity, DeviceRepository store, FunctionCatalog catalog,
            CarControl platform, String deviceId, Runnable onApplied) {
        this.activity = activity;
        this.store = store;
        this.catalog = catalog;
        this.platform = platform;
        this.deviceId = deviceId;
        this.onApplied = onApplied;
    }

    private void showSchemeMenu() {
        if (!ensureReady()) return;
        // The saved config is looked up by the planner's scheme id, so the menu is built after
        // ensureReady and only reflects the config stored under that id.
        KeyPlans.KeyConfig saved = store.getDeviceOperation(deviceId).buttonTemplate(planner.schemeId);
        if (planner.defaultAction.isEmpty() && saved == null) {
            toast("请按这台设备实际支持的操作使用原配置");
            return;
        }
        LinearLayout layout = ViewFactory.createColumn(activity);
        if (saved != null) {
            layout.addView(ViewFactory.createBodyText(activity,
                    (saved.enabled ? "正在使用：" : "已保存：") + saved.selectedPlan().preset().title
                            + " · " + saved.plans.size() + " 套"));
            // A saved scheme is editable only while its layout still equals what the device now
            // supports; otherwise only restore and pause stay offered.
            boolean supported = saved.layout.equals(planner.defaultAction);
            if (!supported) layout.addView(ViewFactory.createSecondaryText(activity,
                    "设备支持的操作已改变，可恢复原操作，或为当前设备重新选择方案。"));
            if (supported) addRow(layout, "编辑已保存方案", "调整匹配、组合顺序和切换操作",
                    () -> loadSavedScheme(saved));
            // The switch row and the per-set shortcut row make sense only for an active
            // combination of more than one plan.
            if (supported && saved.enabled && saved.hasMultiplePlans()) {
                addRow(layout, "切换当前方案", saved.selectedPlan().preset().title
                        + " · 只切换操作分配", () -> switchOnlyKeys(saved));
                // An empty result means no local switch gesture is set, so the shortcut row is
                // hidden.
                String local = resolveLocalFunction(store, deviceId, saved);
                if (!local.isEmpty()) addRow(layout, "本套快捷",
                        describeFunction(local) + " · 原切套手势的功能",
                        () -> openDeviceSettings(saved));
            }
            addRow(layout, "恢复应用前的操作", "恢复本车型、这台设备的上一份操作配置",
                    () -> confirmRestore(saved));
            if (saved.enabled) addRow(layout, "使用原操作配置", "暂停推荐方案，保留已保存的方案",
                    () -> useOriginalOperations(saved));
        }
        // With no supported layout, the menu stops after the rows for the saved scheme and offers
        // no new presets.
        if (planner.defaultAction.isEmpty()) {
            mainDialog = createDialog("按键推荐方案", store.getDisplayName(deviceId)
                    + " · 恢复原操作", layout, "", "返回", null);
            return;
        }
        layout.addView(ViewFactory.createBodyText(activity,
                "第一次用，先选一套。预览每个按键的功能，再一次应用。"));
        layout.addView(ViewFactory.createSecondaryText(activity,
                KeyPlans.schemeLabel(planner.defaultAction)
                        + " · 只分配这台设备支持的操作"));
        for (KeyPlans.ShortcutPreset preset : KeyPlans.presets) {
            addRow(layout, preset.title, preset.summary, () -> applySingleFunction(preset));
        }
        addRow(layout, "组合多套", "选择 2～8 套 · 调整顺序、记住当前方案",
                () -> showCombineDialog());
        mainDialog = createDialog("按键推荐方案", CarModels.getCurrent().name + " · "
                + store.getDisplayName(deviceId), layout, "", "返回", null);
    }

    private void applySingleFunction(KeyPlans.ShortcutPreset preset) {
        showPreview(Collections.singletonList(planner.buildScheme(preset)), preset.id);
    }

    private void showCombineDialog() {
        LinearLayout layout = ViewFactory.createColumn(activity);
        // Shared by the row click handlers, the validator and the next-step callback; its order is
        // click order, and the first entry becomes the initial plan.
        List<KeyPlans.ShortcutPreset> selected = new ArrayList<>();
        layout.addView(ViewFactory.createBodyText(activity,
                "eight".equals(planner.defaultAction)
                        ? "八个按键一起换方案。默认长按第 8 键切换下一套，单击第 8 键继续执行功能。"
                        : "默认从吉+页面或另一台设备切套，保留日常手势。也可在预览中选择本机切套。"));
        for (KeyPlans.ShortcutPreset preset : KeyPlans.presets) {
            View row = PageModeViews.addTileItem(activity, layout, R.drawable.bg_tile_blue,
                    R.drawable.ic_layers, preset.title, preset.summary, null);
            ViewFactory.setMenuRowSelected(row, false);
            // Each row toggles its own preset and repaints its own selected state.
            row.setOnClickListener(view -> toggleSelection(selected, preset, row, view));
        }
        InputValidator.addCheck(layout, () -> validateSelection(selected));
        createDialog("组合多套", "应用和切换本身不执行车控", layout, "下一步：预览匹配",
                "取消", () -> previewSelection(selected));
    }

    /**
     * A second click on a row removes its preset, so the list holds no duplicates; re-adding moves
     * the preset to the end of the order.
     */
    private static void toggleSelection(List<KeyPlans.ShortcutPreset> selected,
            KeyPlans.ShortcutPreset preset, View row, View view) {
        if (selected.contains(preset)) {
            selected.remove(preset);
        } else {
            selected.add(preset);
        }
        ViewFactory.setMenuRowSelected(row, selected.contains(preset));
    }

    private static String validateSelection(List<KeyPlans.ShortcutPreset> selected) {
        // Returns an empty string when the selection is acceptable; a non-empty message is what
        // the check shows.
        return selected.size() < 2 ? "请选择至少两套方案" : "";
    }

    /**
     * Refuses fewer than two presets without building any plan. Plans are built in selection
     * order, and the first one's template becomes selectedKey.
     */
    private boolean previewSelection(List<KeyPlans.ShortcutPreset> selected) {
        if (selected.size() < 2) return false;
        List<KeyPlans.KeyPlan> plans = new ArrayList<>();
        for (KeyPlans.ShortcutPreset preset : selected) {
            plans.add(planner.buildScheme(preset));
        }
        showPreview(plans, plans.get(0).template);
        return true;
    }

    private void showPreview(List<KeyPlans.KeyPlan> planList, String keyId) {
        // A support error is checked before any preview state is touched, so an earlier preview's
        // fields stay as they were.
        if (!planner.getSupportError().isEmpty()) {
            toast(planner.getSupportError());
            return;
        }
        // Copied so that reordering in the preview does not change the caller's list.
        slots = new ArrayList<>(planList);
        selectedKey = keyId;
        selectedIndex = 0;
        otherDeviceId = "";
        otherDeviceKey = "";
        // A local switch gesture is preset only for combinations on an eight-key layout; a single
        // plan never needs one, and other layouts default to switching from elsewhere.
        localShortcut = slots.size() > 1 && "eight".equals(planner.defaultAction)
                ? KeyPlans.longPressKey(planner.defaultAction) : "";
        contentLayout = ViewFactory.createColumn(activity);
        refreshView();
        // The positive callback is confirmApply, which opens a second confirmation and does not
        // apply anything by itself.
        previewDialog = createDialog("预览并应用按键方案", CarModels.getCurrent().name + " · "
                + store.getDisplayName(deviceId), contentLayout, "查看应用变更", "取消",
                () -> confirmApply());
    }

    private void refreshView() {
        // Rebuilt from scratch on every change, so every edit handler only updates fields and then
        // calls this.
        contentLayout.removeAllViews();
        // Clamps after a slot list shrinks; slots must be non-empty, or the index goes to -1 and
        // the get below fails.
        selectedIndex = Math.min(selectedIndex, slots.size() - 1);
        // Tabs, ordering, first-use and switching controls only appear for combinations of two or
        // more plans.
        if (slots.size() > 1) {
            List<ActionUtil.ActionSet> tabs = new ArrayList<>();
            for (KeyPlans.KeyPlan plan : slots) {
                ActionUtil.ActionSet tab = new ActionUtil.ActionSet(
                        plan.preset().title);
                // The tab carries the plan's template id so the strip can tell the plans apart.
                tab.setId = plan.template;
                tabs.add(tab);
            }
            contentLayout.addView(new DraggableTabStrip(activity, tabs, selectedIndex, 0,
                    new DraggableTabStrip.TabListener() {
                @Override
                public void onMove(int from, int to) {
                    moveSlotTo(from, to);
                }

                @Override
                public void onSelect(int index) {
                    selectedIndex = index;
                    refreshView();
                }
            }));
            addRow(contentLayout, "调整组合顺序", "长按上方标签拖动，也可上移／下移",
                    () -> chooseSlotToMove());
            // findPreset must resolve selectedKey to a preset here, which holds while selectedKey
            // comes from a plan template or preset id.
            addRow(contentLayout, "首次使用", KeyPlans.findPreset(selectedKey).title
                    + " · 随后记住上次选择", () -> chooseFirstUse());
            addRow(contentLayout, "本机切套", localShortcut.isEmpty() ? "从吉+或另一台设备切换"
                    : DeviceRepository.getActionLabel(localShortcut) + "切换下一套",
                    () -> showLocalSwitch());
            addRow(contentLayout, "另一台设备的切套按键",
                    otherDeviceId.isEmpty() ? "可选 · 不占用这台设备的日常手势"
                            : store.getDisplayName(otherDeviceId) + " · "
                            + DeviceRepository.getActionLabel(otherDeviceKey),
                    () -> showOtherDeviceChooser());
            contentLayout.addView(ViewFactory.createSecondaryText(activity,
                    "切套按组合顺序循环，只改变按键分配。被切套占用的原功能可从方案页的“本套快捷”使用。"));
        }
        // The body below describes only the plan of the active tab.
        KeyPlans.KeyPlan plan = slots.get(selectedIndex);
        contentLayout.addView(ViewFactory.createBodyText(activity,
                plan.preset().title + " · " + KeyPlans.schemeLabel(planner.defaultAction)));
        if ("eight".equals(planner.defaultAction)) {
            ImageView image = new ImageView(activity);
            image.setImageResource(store.computeDeviceKey(deviceId));
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            contentLayout.addView(image, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 120)));
            contentLayout.addView(ViewFactory.createSecondaryText(activity,
                    "按键 1～8 沿用这台设备的编号。下方逐键显示单击功能；双击、长按沿用应用前的配置，切套手势除外。"));
        }
        // Rows follow the preset's mapping of device keys to abstract actions for the current
        // layout; each row shows the function the plan currently assigns to that action.
        for (Map.Entry<String, String> entry : plan.preset().buildMappings(
                planner.defaultAction).entrySet()) {
            String key = entry.getKey();
            String action = entry.getValue();
            String keyLabel = DeviceRepository.getActionLabel(key);
            // The key taken by local switching is relabelled, because its original function moves
            // to the per-set shortcut.
            if (slots.size() > 1 && key.equals(localShortcut)) {
                keyLabel = "本套快捷（原" + keyLabel + "功能）";
            }
            // The planner resolves the action to a function id, which supplies the row's title and
            // description; an unmatched action gives an empty id.
            String firstKey = plan.slotOf(action);
            addRow(contentLayout, keyLabel + " · " + KeyPlans.actions.get(action).label,
                    planner.engine.labelFor(firstKey) + "\n" + planner.engine.describe(firstKey),
                    () -> editFunction(plan, action));
        }
        contentLayout.addView(ViewFactory.createSecondaryText(activity,
                "未匹配项留空，可点选已有功能或本车目录配方。温度步长、范围与档位沿用所选功能。匹配成功仍需本车实际验证。"));
    }

    /**
     * Picking writes straight into the plan's slot map, so the change appears on redraw and is
     * only saved when the scheme is applied.
     */
    private void showFunctionPicker(KeyPlans.KeyPlan plan, String action) {
        showSlotPicker(activity, KeyPlans.actions.get(action).label,
                "已有功能保留原参数；加减和切档只提供支持相应操作的功能", planner.getAvailableActions(action),
                id -> {
                    plan.slots.put(action, id);
                    refreshView();
                });
    }

    /** A plan slot's choice: leave it empty, or one of the candidate functions; onPick gets its id ("" for empty). */
    static void showSlotPicker(Activity activity, String title, String hint, List<ButtonActionCatalog.MenuItem> items,
                               java.util.function.Consumer<String> onPick) {
        // One extra entry is reserved at index 0 for leaving the slot empty.
        String[] labels = new String[items.size() + 1];
        String[] descriptions = new String[labels.length];
        labels[0] = "不使用此项";
        descriptions[0] = "留空，不执行其他功能";
        for (int i = 0; i < items.size(); i++) {
            labels[i + 1] = items.get(i).label;
            descriptions[i + 1] = items.get(i).description;
        }
        ViewFactory.showListDialog(activity, title, hint, labels, descriptions,
                (dialog, which) -> {
                    // Choice 0 is the prepended "不使用此项" entry, so catalog items are offset by one.
                    // An empty string clears the mapping for this slot.
                    onPick.accept(which == 0 ? "" : items.get(which - 1).id);
                });
    }

    private void editFunction(KeyPlans.KeyPlan plan, String action) {
        showFunctionPicker(plan, action);
    }

    /**
     * The selected plan is tracked by object rather than by index. Example: slots [A,B,C] with A
     * selected; moving 0 to 2 gives [B,C,A] and selectedIndex becomes 2.
     */
    private void moveSlotTo(int from, int to) {
        KeyPlans.KeyPlan selected = slots.get(selectedIndex);
        slots.add(to, slots.remove(from));
        selectedIndex = slots.indexOf(selected);
        refreshView();
    }

    /**
     * The labels come from slotNames, so the index picked in the first dialog is a direct index
     * into slots.
     */
    private void chooseSlotToMove() {
        String[] labels = slotNames();
        PageModeViews.showSelectionDialog(activity, "选择要移动的方案",
                "只修改预览，应用前不保存", labels, (dialog, which) ->
                        PageModeViews.showSelectionDialog(activity, labels[which], "选择移动方向",
                        new String[]{"上移", "下移"}, (direction, value) ->
                                moveSlot(which, direction, value)));
    }

    private void moveSlot(int index, DialogInterface direction, int value) {
        // Choice 0 is up (minus one) and any other choice is down, clamped to the list bounds.
        // Example: moving the first of three slots up gives target -1, clamped to 0, so the order
        // stays the same.
        int target = index + (value == 0 ? -1 : 1);
        moveSlotTo(index, Math.max(0, Math.min(slots.size() - 1, target)));
    }

    private void chooseFirstUse() {
        PageModeViews.showSelectionDialog(activity, "首次使用哪套",
                "之后按本车型、这台设备记住当前选择", slotNames(),
                (dialog, which) -> {
                    // Stores the plan's template id rather than its index, so reordering later
                    // does not change which plan starts first.
                    selectedKey = slots.get(which).template;
                    refreshView();
                });
    }

    private void showLocalSwitch() {
        // An empty long-press key means the layout has no gesture besides click, so local
        // switching cannot be offered.
        String key = KeyPlans.longPressKey(planner.defaultAction);
        if (key.isEmpty()) {
            toast("此设备只有单击，请从吉+页面或另一台设备切套");
            return;
        }
        PageModeViews.showSelectionDialog(activity, "选择本机切套方式", "占用的原功能保留到“本套快捷”",
                new String[]{"从吉+或另一台设备切换",
                        DeviceRepository.getActionLabel(key) + "切换下一套"},
                (dialog, which) -> setLocalShortcut(key, dialog, which));
    }

    private void setLocalShortcut(String key, DialogInterface dialog, int which) {
        // Option 0 turns local switching off; option 1 reserves the long-press key.
        localShortcut = which == 0 ? "" : key;
        refreshView();
    }

    private void showOtherDeviceChooser() {
        // Parallel lists with a sentinel at index 0 (empty MAC), so the dialog index maps to both;
        // the current device is left out because it cannot switch itself from elsewhere.
        List<String> macs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        macs.add("");
        names.add("不使用另一台设备");
        for (DeviceRepository.DeviceInfo device : store.loadProfiles()) {
            if (!device.mac.equals(deviceId)) {
                macs.add(device.mac);
                names.add(store.getDisplayName(device.mac));
            }
        }
        PageModeViews.showSelectionDialog(activity, "选择切套设备",
                "每触发一次切换下一套，原操作在组合暂停后恢复",
                names.toArray(new String[0]), (dialog, which) -> chooseOtherDeviceKey(
                        macs, dialog, which));
    }

    private void chooseOtherDeviceKey(List<String> macs, DialogInterface dialog, int which) {
        // The sentinel clears both fields so they never disagree.
        if (which == 0) {
            otherDeviceId = "";
            otherDeviceKey = "";
            refreshView();
            return;
        }
        String targetMac = macs.get(which);
        List<String> actions = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String action : ButtonActions.resolveActions(store, targetMac,
                store.resolveBrand(targetMac))) {
            // Left, right and rotate actions are left out as switch gestures; only the rest are
            // offered.
            if (action.equals("left") || action.equals("right")
                    || action.endsWith("rotate")) continue;
            actions.add(action);
            labels.add(DeviceRepository.getActionLabel(action));
        }
        PageModeViews.showSelectionDialog(activity, "选择切套操作", "预览应用时将显示所占用的操作",
                labels.toArray(new String[0]), (envDialog, innerWhich) -> {
                    otherDeviceId = targetMac;
                    otherDeviceKey = actions.get(innerWhich);
                    refreshView();
                });
    }

    private void showConfirmApply() {
        String error = planner.getSupportError();
        if (!error.isEmpty()) {
            toast(error);
            return;
        }
        StringBuilder message = new StringBuilder(
                "将接管当前车型、这台设备的推荐操作；原有配置保留，可恢复。\n");
        // Counts non-empty slot values per plan. Example: five slots with two left empty report 3
        // matched, 2 empty. A plan with zero matches stops the whole confirmation.
        for (KeyPlans.KeyPlan plan : slots) {
            int matched = 0;
            for (String key : plan.slots.values()) {
                if (!key.isEmpty()) matched++;
            }
            if (matched == 0) {
                toast(plan.preset().title + "尚无可用功能，请先匹配或改选方案");
                return;
            }
            message.append('\n').append(plan.preset().title).append("：匹配 ")
                    .append(matched).append(" 项，留空 ")
                    .append(plan.slots.size() - matched).append(" 项");
        }
        // Switch details are described only for combinations, matching where refreshView shows
        // those controls.
        if (slots.size() > 1 && !localShortcut.isEmpty()) {
            message.append("\n\n").append(DeviceRepository.getActionLabel(localShortcut))
                    .append("将用于切换整套方案，原功能保留在“本套快捷”。");
            if ("eight".equals(planner.defaultAction)) {
                // Shows what the long-press did before applying, resolved through the same order
                // as resolveKeyFunction.
                message.append("\n应用前第 8 键长按：").append(describeFunction(
                        resolveKeyFunction(store, deviceId, localShortcut)));
            }
        }
        if (slots.size() > 1 && !otherDeviceId.isEmpty()) {
            message.append("\n另一设备：").append(store.getDisplayName(otherDeviceId))
                    .append(" · ").append(DeviceRepository.getActionLabel(otherDeviceKey))
                    .append("。组合启用期间此操作只切套，原绑定暂停。");
        }
        message.append("\n\n已有功能参数不改写；新增配方确认后才加入。应用和切套本身不执行车控。");
        ViewFactory.showConfirmDialog(activity, "确认应用按键方案", store.getDisplayName(deviceId),
                message.toString(), "确认应用", false, () -> applyScheme());
    }

    /**
     * Always returns false to the dialog callback; applying happens only from the confirmation
     * dialog's action.
     */
    private boolean confirmApply() {
        showConfirmApply();
        return false;
    }

    private void applyScheme() {
        // The planner both validates and saves; an empty string means success, and on failure both
        // dialogs stay open so the user can edit.
        String error = planner.validateAndApply(slots, selectedKey, localShortcut,
                otherDeviceId, otherDeviceKey);
        if (!error.isEmpty()) {
            toast(error);
            return;
        }
        if (previewDialog != null) previewDialog.dismiss();
        if (mainDialog != null) mainDialog.dismiss();
        runCallback();
        toast("按键方案已应用");
    }

    private void switchOnlyKeys(KeyPlans.KeyConfig config) {
        PageModeViews.showSelectionDialog(activity, "切换当前方案", "只切换操作分配，不执行功能",
                slotNamesOf(config), (dialog, which) -> switchDeviceKey(config, dialog, which));
    }

    private void switchDeviceKey(KeyPlans.KeyConfig config, DialogInterface dialog, int which) {
        // Stores the chosen plan's template as the selection without rebuilding the scheme; a
        // false result leaves everything unchanged.
        if (!store.selectKeyOption(deviceId, planner.schemeId, config.id,
                config.plans.get(which).template)) {
            toast("切换失败，请重新打开");
            return;
        }
        // Inside MainActivity the knob setting is reapplied in place of the generic callback, so
        // exactly one of the two runs.
        if (activity instanceof MainActivity) ((MainActivity) activity)
                .applyKnobSetting(deviceId);
        else runCallback();
        // The menu is dismissed and rebuilt so its labels show the newly selected plan.
        mainDialog.dismiss();
        showSchemeMenu();
    }

    private void loadSavedScheme(KeyPlans.KeyConfig saved) {
        if (!planner.getSupportError().isEmpty()) {
            toast(planner.getSupportError());
            return;
        }
        try {
            // The saved config is serialized and parsed again, so preview edits work on the parsed
            // copy until apply saves them.
            KeyPlans.KeyConfig copy = KeyPlans.KeyConfig.parse(saved.toJson());
            showPreview(copy.plans, copy.selected);
            // showPreview has just reset the switch fields, so the saved values are restored after
            // it and the view redrawn once more.
            localShortcut = copy.selfSwitch;
            otherDeviceId = copy.switchMac;
            otherDeviceKey = copy.switchGesture;
            refreshView();
        } catch (Exception failure) {
            toast("方案读取失败，原配置保持");
        }
    }

    private void openDeviceSettings(KeyPlans.KeyConfig saved) {
        // Outside MainActivity, with no support error, nothing happens.
        if (!planner.getSupportError().isEmpty()) {
            toast(planner.getSupportError());
        } else if (activity instanceof MainActivity) {
            ((MainActivity) activity).pushSettings(deviceId, saved.id, saved.selected);
        }
    }

    private void confirmRestore(KeyPlans.KeyConfig saved) {
        ViewFactory.showConfirmDialog(activity, "恢复应用前的操作？",
                store.getDisplayName(deviceId), "只恢复当前车型、这台设备的操作，新增功能卡片保留。",
                "恢复操作", false, () -> restorePrevious(saved));
    }

    private void restorePrevious(KeyPlans.KeyConfig saved) {
        // A non-empty consistency message from the engine blocks the write and is shown as is.
        if (!planner.engine.checkConsistency().isEmpty()) {
            toast(planner.engine.checkConsistency());
            return;
        }
        try {
            ActionConfig config = store.getDeviceOperation(deviceId);
            // A missing previous snapshot stores a null template for this scheme id; parsing a
            // snapshot that cannot be read goes to the catch below and saves nothing.
            config.putButtonTemplate(planner.schemeId, saved.previous == null ? null
                    : KeyPlans.KeyConfig.parse(saved.previous));
            if (!store.saveBinding(deviceId, config)) {
                toast("恢复失败，当前方案保持");
                return;
            }
            // Done only after a successful save, so a failed restore leaves the menu open.
            mainDialog.dismiss();
            runCallback();
            showSchemeMenu();
        } catch (Exception failure) {
            toast("上一份操作不可读，当前方案保持");
        }
    }

    private void useOriginalOperations(KeyPlans.KeyConfig saved) {
        if (!planner.engine.checkConsistency().isEmpty()) {
            toast(planner.engine.checkConsistency());
            return;
        }
        ActionConfig config = store.getDeviceOperation(deviceId);
        // The saved object is changed in place before saving; its plans are kept and only its
        // enabled flag is cleared.
        saved.enabled = false;
        config.putButtonTemplate(planner.schemeId, saved);
        if (!store.saveBinding(deviceId, config)) {
            toast("未能保存，当前方案保持");
            return;
        }
        runCallback();
        mainDialog.dismiss();
        // Opens the default menu settings directly after saving, passing the caller's callback on.
        TemporaryMenuDialog.showDefaultMenuSettings(activity, store, catalog, deviceId, onApplied);
    }

    /**
     * Turns a stored target into display text: empty means unbound, the scene marker has its own
     * text, a catalog binding shows its title, and anything else is described as a raw command.
     */
    private String describeFunction(String targetJson) {
        if (targetJson.isEmpty()) return "未绑定功能";
        if ("@existing".equals(targetJson)) return "应用前的场景操作";
        FunctionCatalog.Binding template = catalog.findBinding(targetJson);
        return template == null ? DeviceRepository.describeCommand(targetJson) : template.title;
    }

    // "@existing" marks a key that already triggers scenes on this device.
    static String resolveKeyFunction(DeviceRepository store, String deviceId, String key) {
        ActionConfig config = store.getDeviceOperation(deviceId);
        ActionUtil.GestureScene existing = config.directSet(CarModels.getCurrent().id,
                ActionUtil.buttonGroup(key));
        if (existing != null) {
            if (existing.hasMultipleSets() && key.equals(existing.switchGesture)) return "";
            // The set used is the one stored as selected for this device, car model and button
            // group.
            return existing.findSet(store.getDirectSetSelected(deviceId,
                    CarModels.getCurrent().id, ActionUtil.buttonGroup(key), existing))
                    .getTarget(key);
        }
        String own = config.target(key);
        if (!own.isEmpty()) return own;
        return store.findScenes(key, deviceId).isEmpty() ? store.getKnobNav(deviceId).bindingFor(key)
                : "@existing";
    }

    /**
     * If the active plan maps the switch gesture to an action, that action's assigned function is
     * returned; otherwise the gesture's pre-scheme function is returned.
     */
    static String resolveLocalFunction(DeviceRepository store, String deviceId,
            KeyPlans.KeyConfig saved) {
        if (saved.selfSwitch.isEmpty()) return "";
        String action = saved.selectedPlan().actionFor(saved.selfSwitch);
        return action == null ? resolveKeyFunction(store, deviceId, saved.selfSwitch)
                : saved.selectedPlan().slotOf(action);
    }

    private boolean ensureReady() {
        // Both a known device and a valid stored operation config are required before any planner
        // is built.
        if (!store.hasDevice(deviceId) || !store.getDeviceOperation(deviceId).valid) {
            toast("设备配置暂不可读，原操作已保留");
            return false;
        }
        // The car model must be chosen by the user, because plans and saved configs are scoped to
        // it.
        if (!CarModels.isUserChosen()) {
            toast("请先选择并确认当前车型，再匹配推荐方案");
            return false;
        }
        // A fresh planner is built on each successful check, so a reopened menu reads current
        // device data.
        planner = new KeySchemeApplier(activity, store, catalog, platform, deviceId);
        return true;
    }

    private AlertDialog createDialog(String title, String subtitle, LinearLayout layout,
            String negative, String cancel, MainActivity.ActionCallback positive) {
        // Wrapped in a scroll view so long plan lists and multi-line rows stay reachable.
        ScrollView scroll = new ScrollView(ViewFactory.themedContext(activity));
        scroll.addView(layout);
        return PageModeViews.showFullPageDialog(activity, title, subtitle,
                scroll, negative, cancel, positive);
    }

    private void addRow(LinearLayout parent, String title, String hint, Runnable action) {
        // Tile height is switched to wrap content with an 84dp minimum, and title and hint may
        // wrap to 3 and 5 lines, so long function descriptions are shown in full rather than cut
        // off.
        View row = PageModeViews.addTileItem(activity, parent, R.drawable.bg_tile_blue,
                R.drawable.ic_layers, title, hint, view -> action.run());
        ViewGroup.LayoutParams params = row.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        row.setLayoutParams(params);
        row.setMinimumHeight(ViewFactory.dpToPx(activity, 84));
        TextView titleView = row.findViewById(R.id.fn_menu_row_title);
        TextView hintView = row.findViewById(R.id.fn_menu_row_hint);
        // The layout lookups are null-checked so a tile without these views is still usable.
        if (titleView != null) {
            titleView.setMaxLines(3);
            titleView.setEllipsize(null);
        }
        if (hintView != null) {
            hintView.setMaxLines(5);
            hintView.setEllipsize(null);
        }
    }

    private void runCallback() {
        // The callback is optional; a null one is skipped.
        if (onApplied != null) onApplied.run();
    }

    /**
     * Order matches slots, so a dialog's chosen index can be used directly as a slot index.
     */
    private String[] slotNames() {
        String[] names = new String[slots.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = slots.get(i).preset().title;
        }
        return names;
    }

    /**
     * Same as slotNames but for a saved config, whose plan order is what switchDeviceKey indexes.
     */
    private String[] slotNamesOf(KeyPlans.KeyConfig config) {
        String[] names = new String[config.plans.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = config.plans.get(i).preset().title;
        }
        return names;
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
