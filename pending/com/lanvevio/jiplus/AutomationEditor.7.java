package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class AutomationEditor {
    final Activity activity;
    private final AutomationStore ruleStore;
    private final ControlBindingStore store;
    final KnobService knobService;
    private LinearLayout rootLayout;
    private ActionCatalog actionCatalog;
    private LinearLayout container;
    private boolean editing;
    private boolean reloading;
    private ListView listView;
    private String searchText = "";
    private final Map<String, SceneBinding> actionCache = new HashMap<>();
    private final Set<String> seenKeys = new HashSet<>();
    private PanelStack dialogManager;
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    private final Map<String, Runnable> pendingActions = new HashMap<>();
    private final Map<String, TextView> labelViews = new HashMap<>();
    private final Map<String, TextView> valueViews;
    private final Map<String, TextView> hintViews;
    private final Map<String, String> cachedStates;
    private boolean dirty;
    private String pendingKey;
    private String currentEntryId;

    interface ResultCallback {
        void accept(ConditionSpec node);
    }

    interface TriggerCallback {
        void accept(AutomationStore.PropertyRef entry);
    }

    interface RuleTask {
        void run(AutomationStore.Rule rule) throws Exception;
    }

    private static final class IndexHolder { final int index; IndexHolder(int index) { this.index = index; } }

    private void showBranchOptions(AutomationStore.Branch branch, AutomationStore.Rule scene, int index, Runnable[] refreshList, View anchor) {
        showListDialog("管理分支", branch.name, new String[]{"编辑这个分支", "复制这个分支", "上移", "下移", "删除这个分支"}, (d, choice) -> onBranchMenuChoice(scene, index, refreshList, branch, d, choice));
    }

    private void handleMoveChoice(AutomationStore.Rule scene, Runnable refreshList, DialogInterface d, int choice) {
        // Choice 0 is the execution condition; the remaining choices map to branches shifted down
        // by one, so choice 3 edits branch 2.
        if (choice == 0) editExecCondition(scene, refreshList);
        else editBranch(scene, choice - 1, true, refreshList);
    }

    private void onRefreshClick(View v) { rebuildPage(); }

    private boolean validateInput(AutomationStore.Rule node, EditText expr, DialogWrapper[] holder, String key, String prefill, boolean useOriginalCard) {
        // While editing with another panel open, validation is refused so two editors never change
        // the same rule at once.
        if (canEdit() && dialogManager.hasPanels()) return false;
        // With no prefill, only the lookup of the key's path decides; otherwise the link is valid
        // when linkError returns an empty message.
        if (prefill == null) return ConditionLookup.isSatisfied(node, ActionStepLinker.pathOf(key));
        boolean valid = ActionStepLinker.linkError(node, key, prefill).isEmpty();
        if (valid && useOriginalCard) switchStepEditor(node, expr, holder, (run, after) -> applyToStep(key, prefill, run, after));
        return valid;
    }

    private boolean addTextEntry(EditText input, AutomationStore.Rule target, String action, Runnable refresh) {
        String value = input.getText().toString().trim();
        // Input is trimmed first, so text of only spaces counts as empty; the accepted text is
        // appended directly after the action prefix.
        if (value.isEmpty() || value.length() > 200) { showToast("请填写 1～200 个字"); return false; }
        target.actions.add(action + value);
        refresh.run();
        return true;
    }

    private void showListenTriggerDialog(AutomationStore.Rule root, Runnable done) {
        showListDialog("吉听何时触发", "首次连接只记住当前状态；至少 30 秒内不重复，运行中忽略重复触发", JiListenPlaybackState.STATE_LABELS, (d, which) -> resetRule(root, done, d, which));
    }

    private void showAdbSetupPrompt(Runnable openMain) {
        if (VehicleStatusReader.isAdbReady(activity)) { openMain.run(); return; }
        MainActivity main = ViewFactory.asMainActivity(activity);
        LinearLayout body = ViewFactory.createColumn(activity);
        body.addView(ViewFactory.createBodyText(activity, "本机原生状态需要先完成吉+的独立 ADB 配置。入口：设置 → 灯效与后台 → 独立 ADB 配置。现有条件和未保存的输入会保留。"));
        body.addView(ViewFactory.createSecondaryText(activity, "配置需要已开启开机自启和休眠唤醒增强；这里不会自动开启。完成配置后返回此页，再选择“本机原生状态”。"));
        showFormDialog("本机状态读取未配置", "当前仍保留原读取方式", body, main == null ? null : "前往配置", "返回", () -> refreshActivity(main));
    }

    public static void openBranchEditor(AutomationEditor editor, AutomationStore.PropertyRef group, String leafKey, String displayName, ResultCallback onDone) {
        editor.queueEdit(group, leafKey, displayName, onDone);
    }

    public static boolean handleSelection(AutomationEditor editor, String[] parts, int index, String[] groups, DialogWrapper[] holder, TriggerCallback trigger, View value) {
        return editor.onMappingClick(parts, index, groups, holder, trigger, value);
    }

    private String describeBranch(AutomationStore.Branch branch) {
        StringBuilder text = new StringBuilder();
        ConditionGroup expression = branch.conditionTree;
        if (expression != null) text.append(describeConditionGroup(expression));
        // When a condition tree is present it alone describes the branch, and the flat condition
        // list is skipped.
        for (AutomationStore.ExtraCondition c : branch.conditionTree == null ? branch.conditions : Collections.<AutomationStore.ExtraCondition>emptyList()) {
            // The joiner follows branch.any: " 或 " when any condition may match, " 且 " when all
            // must.
            if (text.length() > 0) text.append(branch.any ? " 或 " : " 且 ");
            text.append(PropertyHelper.describeField(c.target)).append(describeComparison(c.operator, c.value, c.value2, c.label, c.target.displayUnit));
        }
        if (!branch.fromTime.isEmpty()) text.append(" 时间在 ").append(branch.fromTime).append("～").append(branch.untilTime);
        // A branch with no conditions and no time window reads as always satisfied.
        if (text.length() == 0) text.append("直接满足");
        // The not-satisfied part is appended only when elseActions has entries.
        return text + " → " + describeSteps(branch.actions, "不执行动作") + (branch.elseActions.isEmpty() ? "" : "；不满足时 → " + describeSteps(branch.elseActions, "不执行动作"));
    }

    private void editStep(AutomationStore.Rule node, String key, TextCallback reflect) {
        if (SayVoiceController.isLegacyTalkAction(key)) { showToast("旧版 Say 喊话方式已移除，请在 Say 功能中重新添加“Say 开始喊话”和“Say 停止喊话”，再重新绑定。"); return; }
        if (AutomationAction.hasAutomationPrefix(key)) { showMusicActions(node, reflect); return; }
        if (MediaVolumeAction.isMediaVolumeAction(key)) { try { askMediaVolume(node, String.valueOf(MediaVolumeAction.parse(key).volume), reflect); } catch (Exception error) { showToast(error.getMessage()); } return; }
        if (DelayCodec.isDelayAction(key)) { createDialogHost().editAction(node, key, reflect::onText); return; }
        if (RepeatStep.isRepeatStep(key)) { createDialogHost().editRepeat(node, key, reflect::onText); return; }
        try {
            if (AutomationPropertyAction.isPropertyAction(key)) {
                AutomationPropertyAction old = AutomationPropertyAction.parse(key);
                AutomationStore.PropertyRef currentRoot = BranchUtils.copyEntry(old.target);
                openConditionPicker(currentRoot, "设置车辆属性（EVCC）", "eq", old.value, "", old.label, true,
                        expression -> buildAndSave(currentRoot, old, reflect, expression));
                return;
            }
            if (key.startsWith("automation-wait:")) {
                // "automation-wait:" is 16 characters, so substring(16) keeps only the delay text
                // after the prefix; "automation-wait:90" yields "90".
                long delayMillis = DelayValues.parseDelayMillis(key.substring(16));
                showDelayDialog(delayMillis, reflect);
                return;
            }
            if (SayVoiceController.hasActionPrefix(key)) { showSayDialog(SayVoiceController.prefixOf(key), SayVoiceController.payloadOf(key), reflect); return; }
            if (SpeechCodec.isSpeechPayload(key)) {
                LinearLayout body = ViewFactory.createColumn(activity);
                EditText text = ViewFactory.createTextField(activity, "填写播报内容");
                String current = SpeechCodec.getText(key);
                text.setText(current);
                body.addView(text);
                Spinner stream = new Spinner(ViewFactory.themedContext(activity));
                stream.setAdapter(new ArrayAdapter(ViewFactory.themedContext(activity), android.R.layout.simple_spinner_dropdown_item, new String[]{"保留 EVCC 原播报通道（" + SpeechCodec.getUsage(key) + "）", "改用吉+当前播报通道"}));
                body.addView(stream, ViewFactory.createItemParams(activity, true));
                body.addView(ViewFactory.createSecondaryText(activity, "默认保留导入通道。若本车提示通道不可用，可主动选择吉+当前通道；不会自动改换。"));
                TextView check = ViewFactory.createSecondaryText(activity, "");
                body.addView(check);
                InputChecks.addLengthCheck(body, text, 1, 200, "请填写 1～200 个字的播报内容");
                showFormDialog("修改播报内容", "1～200 个字", body, "完成", "取消", () -> submitSayText(text, check, reflect, stream, key));
                return;
            }
            if (SayTextAction.isSayAction(key) || key.startsWith("automation-notice:")) {
                String prefix = SayTextAction.isSayAction(key) ? "automation-say:" : "automation-notice:";
                showLimitedTextDialog(prefix.equals("automation-say:") ? "修改播报内容" : "修改提醒内容", "1～200 个字", SayTextAction.textOf(key), text -> submitTextInput(reflect, prefix, text));
                return;
            }
            if (AutomationStore.isFixedSlot(key) || ActionCatalog.isDeviceKey(key)) {
                // A fixed slot is resolved by its stored id, and a plain device key by its action
                // string.
                AutomationStore.FixedSlot fixed = AutomationStore.isFixedSlot(key) ? AutomationStore.parseFixedSlot(key) : null;
                ControlBindingStore.Binding binding = fixed == null ? store.findByAction(key) : store.findById(fixed.id);
                if (binding == null) { showToast("原功能已删除，请使用“更换这一步”"); return; }
                if (MijiaUtils.hasMijiaPrefix(binding.target)) {
                    showListDialog("修改米家步骤", "只替换当前场景的这一步，不修改原功能或其他绑定",
                        new String[]{"更换设备或操作"}, (d, which) -> pickFromActivity(reflect, d, which));
                    return;
                }
                String selector = KeyValueList.labelOf(binding);
                // A fixed slot keeps its own value; otherwise the binding default is used, with
                // null read as "".
                String currentValue = fixed == null ? (binding.defaultValue == null ? "" : binding.defaultValue) : fixed.value;
                // Without a fixed slot, a value or a selector there is nothing step-specific to
                // edit.
                if (fixed == null && currentValue.isEmpty() && (selector == null || selector.isEmpty())) { showToast("此功能没有独立的步骤参数；可更换此步骤，或在功能中心中修改功能本身"); return; }
                LinearLayout custom = ViewFactory.createColumn(activity);
                EditText text = ViewFactory.createTextField(activity, "目标值");
                text.setText(currentValue);
                custom.addView(ViewFactory.createBodyText(activity, VehicleLabels.functionLabel(binding)));
                custom.addView(text);
                if (selector != null && !selector.isEmpty()) addTile(custom, "选择目标值", "只修改这条自动化，不改功能中心的原功能", () -> pickTargetValue(selector, text));
                InputChecks.addLengthCheck(custom, text, 1, 256, "请选择或填写目标值（最多 256 个字符）");
                InputChecks.attachTextCheck(custom, () -> tryApplyText(binding, text));
                showFormDialog("修改功能目标值", "只作用于这一步", custom, "完成", "取消", () -> validateTargetInput(text, binding, reflect, fixed, currentValue, key));
                return;
            }
            // The picker works on a copy with no actions, and applyResult reads the result back
            // from that copy.
            AutomationStore.Rule before = cloneNode(node);
            before.actions.clear();
            Runnable applyResult = () -> firstActionName(before, reflect);
            if (AutomationStore.isAutomationTag(key)) { chooseAutoRunRule(before, applyResult); return; }
            if (key.startsWith("app-close:")) { showCloseAppDialog(before, applyResult, true); return; }
            // These keys carry no parameter, so only replacing the step applies.
            if ("app-home".equals(key) || "media-mute-on".equals(key) || "media-mute-off".equals(key)) { showToast("这一步没有可修改参数；可使用“更换这一步”"); return; }
            editScenarioQuick(before, applyResult);
        } catch (Exception error) { showToast("无法修改此步骤：" + error.getMessage()); }
    }

    /**
     * Four spaces per level; level 2 gives eight spaces, and zero or a negative level gives "".
     */
    private static String indent(int level) { StringBuilder value = new StringBuilder(); for (int index = 0; index < level; index++) value.append("    "); return value.toString(); }

    private boolean startItemDrag(String itemId, View card) {
        // Returning true while a panel is open marks the long press handled, so no drag starts.
        if (canEdit() && dialogManager.hasPanels()) {
            showToast("请先完成或取消当前编辑");
            return true;
        }
        ClipData clipData = ClipData.newPlainText("吉+画布节点", itemId);
        CanvasView.ItemDragPayload dragPayload = new CanvasView.ItemDragPayload(itemId);
        // startDragAndDrop exists only from API 24; older releases fall back to startDrag with the
        // same clip, shadow and local-state payload.
        return Build.VERSION.SDK_INT >= 24
                ? card.startDragAndDrop(clipData, new View.DragShadowBuilder(card), dragPayload, 0)
                : card.startDrag(clipData, new View.DragShadowBuilder(card), dragPayload, 0);
    }

    private boolean applyTextInput(String entryId, AutomationStore.PropertyRef entry, EditText input, TriggerCallback onUpdated) {
        // Input is dropped if the page has closed or the current vehicle changed since the dialog
        // opened.
        if (!isPageActive() || !entryId.equals(CarModels.getCurrent().key)) return false;
        entry.displayName = input.getText().toString().trim();
        new PropertyOverrideStore(activity).saveDisplayName(entryId, entry, entry.displayName);
        onUpdated.accept(entry);
        return true;
    }

    /**
     * Returns "" when the text parses as a delay, otherwise the parser's message.
     */
    private static String validateInputError(EditText input) {
        try {
            DelayValues.parseDelaySeconds(input.getText().toString().trim());
            return "";
        } catch (IllegalArgumentException error) {
            return error.getMessage();
        }
    }

    private void toggleBootMusic() {
        createRule("boot", "开机打开音乐", true);
    }

    private static boolean startBranchDrag(int index, View card) {
        ClipData clipData = ClipData.newPlainText("分支", String.valueOf(index));
        // The branch index travels twice: as clip text for other receivers, and boxed in
        // IndexHolder as local state for drops inside this app.
        return Build.VERSION.SDK_INT >= 24
                ? card.startDragAndDrop(clipData, new View.DragShadowBuilder(card), new IndexHolder(index), 0)
                : card.startDrag(clipData, new View.DragShadowBuilder(card), new IndexHolder(index), 0);
    }

    private void onListItemPicked(AutomationStore.Rule scene, String key, List paths, Runnable refreshList, DialogInterface d, int which) {
        addActionToList(scene, key, ConditionLookup.collectMatches(scene, (String) paths.get(which)), refreshList);
    }

    private void setFlagSafely(String id, CompoundButton switchView, boolean wantedEnabled) {
        // An unchanged value returns early, so no save or reload happens; the revert below calls
        // setChecked with the stored value and would stop here.
        if (wantedEnabled == ruleStore.isMasterEnabled(id)) return;
        // If saving fails, the switch is put back to the stored state so the UI never shows a
        // value that was not saved.
        try { ruleStore.setMasterEnabled(id, wantedEnabled); reloadRuleList(); }
        catch (Exception error) { switchView.setChecked(ruleStore.isMasterEnabled(id)); showToast(error.getMessage()); }
    }

    private static void updateVolumeText(CanvasView viewport, TextView label) {
        // Math.round on a float gives an int; a scale of 1.25f shows "125%".
        String percentage = Math.round(viewport.viewport.scale * 100f) + "%";
        // Only update the label when the text changes.
        if (!percentage.contentEquals(label.getText())) {
            label.setText(percentage);
        }
    }

    private void applyTextValue(AutomationStore.Rule node, TextView valueView, String success) {
        // Results that arrive after the activity is destroyed, the page is torn down, or the
        // vehicle is switched are ignored.
        if (activity.isDestroyed() || container == null || !node.vehicleId.equals(CarModels.getCurrent().key)) return;
        // An empty message means the check passed: the rule is enabled and saved, and it is
        // disabled again if saving throws. A non-empty message is cached per rule and shown.
        if (success.isEmpty()) {
            try { node.enabled = true; ruleStore.saveRule(node); persistRules(node); }
            catch (Exception error) { node.enabled = false; valueView.setText(error.getMessage()); }
        } else { cachedStates.put(node.ruleId, success); valueView.setText(success); }
    }

    private void pickVehicleState(TriggerCallback onDone) {
        buildCarStatusPanel("选择车辆状态", onDone);
    }

    private void resetStepState(AutomationStore.Rule node, String state, Runnable done) {
        node.lastState = null;
        // lastState is always cleared. The trigger fields are reset to their defaults only when
        // the trigger type changes, or when the rule uses its own listen trigger or a readable
        // device state; otherwise an edit of the same type keeps the old fields.
        if (!state.equals(node.triggerType) || JiListenPlaybackState.isOwnTrigger(node) || DeviceStatePoller.isDeviceReadable(node)) {
            node.triggerType = state;
            node.triggerKey = "";
            node.triggerLabel = "";
            node.triggerExtra = "";
            node.triggerCondition = null;
            node.propertyKey = "";
            node.propertyLabel = "";
            node.triggerFlag = false;
            node.triggerAltFlag = false;
            node.triggerOperator = "eq";
            node.triggerValue = "";
            node.triggerValueTo = "";
            node.triggerNote = "";
            node.triggerDuration = 0L;
        }
        editTrigger(node, done);
    }

    private interface TextCallback { void onText(String value); }

    public static void saveAutomationStep(AutomationEditor editor, boolean[] editing, DialogWrapper[] currentDialog, String triggerPath, String state, EditText root, String key, EditText preload, TextView tab, Consumer consumer, long debounce, String scenarioId, String oldLabel, PropertyOverrideStore overrides, TextView label, DialogWrapper dialog, TriggerCallback callback, List list, String vehicleId) {
        editor.queryPropertyAndChoose(editing, currentDialog, triggerPath, state, root, key, preload, tab, consumer, debounce, scenarioId, oldLabel, overrides, label, dialog, callback, list, vehicleId);
    }
}
