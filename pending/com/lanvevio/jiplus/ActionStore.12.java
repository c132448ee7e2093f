package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.json.JSONObject;

final class ActionStore {
    interface ResultCallback {
        void accept(ConditionSpec spec);
    }
    private static final int MAX_STEPS = 16;

    private static final int CONN_RUN = 0;
    private static final int CONN_EDITOR = 1;

    private static final int BRANCH_MENU_EDIT = 0;

    private static final int BRANCH_MENU_DELETE = 4;
    final Activity activity;
    final KnobService knobService;
    private final ControlBindingStore store;
    private final AutomationStore ruleStore;
    private LinearLayout rootLayout;
    private String searchText = "";
    private final Map<String, CardModel> actionCache = new HashMap<>();
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private final Set<String> seenKeys = new HashSet<>();
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, TextView> valueViews;

    private final Map<String, TextView> labelViews2;
    private final Set<String> expandedIds;

    private final Map<String, Runnable> pendingActions = new HashMap<>();
    private SelectorSettings dialogHost;
    private PanelStack dialogManager;
    private DialogWrapper activeDialog;
    private boolean editing;
    private String pendingKey;
    private FlowEditorView anchorView;
    private Consumer<String> resultConsumer;

    private void offerLightPresets(AutomationStore.Rule rule, Runnable refresh) {
        List<ControlBindingStore.Binding> lightPresets = SidandeLightManager.filterRules(store);
        // With no light presets, only the explanation is shown and nothing is added to the rule.
        if (lightPresets.isEmpty()) {
            showUnsupportedMessage(
                    "还没有灯光预设",
                    "当前车型还没有可用的灯光预设。\n\n"
                            + "请先完成动作编辑并保存场景草稿，再到“斯丹德 · 流光 190”的灯光控制页调整灯光，进入“配置旋钮、按键与自动执行”，选择“保存当前灯光为预设”。\n\n"
                            + "保存预设后，回到当前场景添加这个动作。");
            return;
        }
        String[] labels = new String[lightPresets.size()];
        String[] summaries = new String[lightPresets.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = lightPresets.get(index).label;
            summaries[index] = LightState.describeCommand(lightPresets.get(index).code);
        }
        showListDialogWithSummaries(
                "选择灯光预设",
                "只加入当前动作步骤，不改变按键绑定，不立即执行",
                labels,
                summaries,
                (dialog, which) -> addFunctionToScene(rule, lightPresets, refresh, dialog, which));
    }

    /**
     * This is a static forwarder with raw collection types, passed straight to
     * updateSelectionViews.
     */
    public static void dispatchSelectionUpdate(
            ActionStore owner,
            TextView countView,
            Set selected,
            TextView toggleView,
            List items,
            Map itemMap,
            String keyword) {
        owner.updateSelectionViews(countView, selected, toggleView, items, itemMap, keyword);
    }

    private void confirmBulkDelete(
            Set<String> selectedIds,
            String keyword,
            DialogWrapper[] selfBox) {
        // An empty selection shows a hint and never opens the confirmation.
        if (selectedIds.isEmpty()) {
            showToast("请先选择要删除的自动执行");
            return;
        }
        showConfirm(
                "批量删除 " + selectedIds.size() + " 条自动执行",
                "删除后无法恢复",
                "相关设备按键引用将不再运行；其他未选中规则不受影响。",
                "确认删除",
                true,
                () -> deleteSelectedRules(keyword, selectedIds, selfBox));
    }

    private void addBranchRow(
            LinearLayout parent,
            AutomationStore.Branch branch,
            Runnable refresh) {
        if (branch == null) {
            return;
        }
        addTile(
                parent,
                "分支名称 · 点击修改",
                branch.name,
                () -> showRenameBranch(branch, refresh));
    }

    private static void appendAndRun2(
            List<String> list,
            Runnable refresh,
            String value) {
        list.add(value);
        refresh.run();
    }

    private void showReminderTips(EditText target) {
        String[] values = {
                "请注意安全",
                "记得带好随身物品",
                "休息一下再出发",
                "充电完成，请及时移车"
        };
        showListDialog(
                "常用提醒",
                "点一下使用",
                values,
                (dialog, which) -> fillSafetyTip(target, dialog, which));
    }

    private static final class ActionEntry {
        final String label;
        final ChipKind kind;
        ActionEntry(String label, ChipKind kind) { this.label = label; this.kind = kind; }
    }

    /**
     * Dividing a whole number of milliseconds by 1000 always ends in at most three decimals, so
     * the exact divide never throws. For example, 1500 gives "1.5" and 20000 gives "20";
     * toPlainString keeps stripTrailingZeros from producing "2E+1".
     */
    private static String formatSeconds(long milliseconds) {
        return new BigDecimal(milliseconds)
                .divide(new BigDecimal(1000))
                .stripTrailingZeros()
                .toPlainString();
    }

    private void importRuleFromJson() {
        // Imported rules are bound to the current vehicle, so import stops without a valid
        // selection.
        if (!CarSession.isValidId(CarSession.getCurrent().vehicleId)) {
            showToast("请先选择车型；导入规则必须绑定当前车型");
            return;
        }
        LinearLayout panel = ViewFactory.createColumn(activity);
        panel.addView(ViewFactory.createBodyText(activity,
                "可粘贴车友发来的吉+自动执行分享 JSON，也可粘贴 EVCC 导出的 JSON。吉+先翻译预览，不会直接运行。"));
        EditText input = ViewFactory.createTextField(activity, "长按粘贴 EVCC JSON / 吉+分享 JSON");
        input.setSingleLine(false);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setMinLines(9);
        input.setMaxLines(16);
        input.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setPadding(
                ViewFactory.dpToPx(activity, 20),
                ViewFactory.dpToPx(activity, 18),
                ViewFactory.dpToPx(activity, 20),
                ViewFactory.dpToPx(activity, 18));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewFactory.dpToPx(activity, 360));
        inputParams.topMargin = ViewFactory.dpToPx(activity, 18);
        panel.addView(input, inputParams);
        addTile(
                panel,
                "粘贴剪贴板内容",
                "只在你点这里时读取剪贴板",
                () -> pasteJsonFromClipboard(input));
        TextView result = ViewFactory.createBodyText(activity, "");
        panel.addView(result);
        TextView verifyHint = ViewFactory.createSecondaryText(activity, "");
        verifyHint.setVisibility(View.GONE);
        TextView verifyControl = ViewFactory.createButton(activity, "查看校验信息", false);
        verifyControl.setVisibility(View.GONE);
        verifyControl.setOnClickListener(
                view -> toggleVerifyInfo(verifyHint, verifyControl, view));
        panel.addView(verifyControl);
        panel.addView(verifyHint);
        // A minimum length of 1 keeps the preview action from running on an empty field.
        InputValidator.addLengthCheck(
                panel,
                input,
                1,
                Integer.MAX_VALUE,
                "请先粘贴完整的规则 JSON");
        showDialogTracked(
                "粘贴规则 JSON",
                CarSession.getCurrent().displayName + " · 支持吉+离线分享与 EVCC 3.1.6",
                panel,
                "自动识别并预览",
                "返回",
                () -> validateRulesPaste(input, result, verifyHint, verifyControl));
    }

    private void onSwitchChanged(String eventName, CompoundButton button, boolean checked) {
        ToastSettings.setToastEnabled(activity, eventName, checked);
    }

    private static final class IndexHolder { final int index; IndexHolder(int i) { index = i; } }

    private static final class ConditionSpec {
        final String kind;
        final String value;
        final String operator;
        final String label;
        ConditionSpec(String kind, String value, String operator, String label) {
            this.kind = kind;
            this.value = value;
            this.operator = operator;
            this.label = label;
        }
    }

    private void switchStepEditor(
            AutomationStore.Rule parent,
            EditText input,
            DialogWrapper[] board,
            EntryAction action) {
        // While panels are open, unsaved node edits need confirmation first; this call returns and
        // confirmEdit continues later. Panels without changes are dismissed before switching.
        if (isRunning() && dialogManager.hasPanels()) {
            if (dialogManager.hasUnsavedChanges()) {
                ViewFactory.showConfirmDialog(
                        activity,
                        "切换编辑节点？",
                        "当前节点有未完成修改",
                        "放弃本次节点修改后切换；已完成的画布草稿会保留。",
                        "放弃修改并切换",
                        false,
                        () -> confirmEdit(parent, input, board, action));
                return;
            }
            dialogManager.dismissAll();
        }
        try {
            // The edit is applied to the result of cloneNode, not to parent itself. Any exception,
            // including from the action callback, ends up as a toast with its message.
            AutomationStore.Rule target = cloneNode(parent);
            target.name = input.getText().toString().trim();
            if (isRunning()) {
                dialogManager.setStateSupplier(() -> describeOrInvalid(target));
            }
            action.onAction(target, () -> applyIfActive(board, target));
        } catch (Exception error) {
            showToast(error.getMessage());
        }
    }

    private void pickFromActivity(
            AutomationStore.Rule parent,
            Runnable refresh) {
        MainActivity main = ViewFactory.asMainActivity(activity);
        if (main == null) {
            return;
        }
        MijiaDevicePicker.openForPick(main, store, selected -> {
            attachTriggerAndRun(parent, refresh, selected);
        });
    }

    private void chooseFunctionAction(
            AutomationStore.Rule rule,
            ControlBindingStore.Binding binding,
            Runnable refresh) {
        // Codes outside both direct and simple sets need extra handling. Volume codes get a choice
        // between the original function and a fixed volume. A binding with a non-blank fixedValue
        // is added as is. A binding whose option source yields no values is also added as is.
        // Otherwise the user picks a value.
        if (!DirectActionCodes.contains(binding.code) && !SimpleActionCodes.contains(binding.code)) {
            if (MediaVolumeCodes.contains(binding.code)) {
                showListDialog(
                        "媒体音量动作",
                        "可保留原功能，也可以设为指定音量",
                        new String[]{"使用原功能：" + binding.label, "设为固定媒体音量"},
                        (dialog, which) -> onVolumeActionChoice(rule, binding, refresh, dialog, which));
                return;
            }
            String fixedValue = binding.fixedValue;
            String trimmed = fixedValue == null ? "" : fixedValue.trim();
            String source = OptionList.sourceOf(binding);
            if (!trimmed.isEmpty()) {
                rule.actions.add("fn:" + binding.id);
                refresh.run();
                return;
            }
            List<String> values = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            OptionList options = OptionList.parse(source);
            values.addAll(Arrays.asList(options.values));
            labels.addAll(Arrays.asList(options.labels));
            if (values.isEmpty()) {
                rule.actions.add("fn:" + binding.id);
                refresh.run();
                return;
            }
            showListDialog(
                    "自动执行时设为什么",
                    FunctionLabels.nameOf(binding) + "会直接设为选定值，不会每次切换到下一个选项。",
                    labels.toArray(new String[0]),
                    (dialog, which) -> onFunctionValueChoice(rule, binding, values, refresh, dialog, which));
            return;
        }
        rule.actions.add("fn:" + binding.id);
        refresh.run();
    }

    private AutomationStore.Rule findActionFromJson(JSONObject payload) throws Exception {
        String vehicleId = payload.optString("vehicle");
        String ruleId = payload.optString("id");
        // The payload's vehicle must equal the current vehicle. The rule must also still belong to
        // that vehicle, so a rule moved or deleted since the record was written is rejected.
        if (!CarSession.getCurrent().vehicleId.equals(vehicleId)) {
            throw new IllegalStateException("车型已切换，请返回当前车型的执行日志");
        }
        // An empty or absent id is treated the same as a rule that no longer exists.
        AutomationStore.Rule current = ruleId.isEmpty() ? null : ruleStore.findRule(ruleId);
        if (current == null || !vehicleId.equals(current.vehicle)) {
            throw new IllegalStateException("对应自动化已删除或不可用，执行记录仍保留");
        }
        return current;
    }

    private void applyToStep(
            String itemId,
            String path,
            AutomationStore.Rule parent,
            Runnable refresh) {
        addStepConnection(parent, itemId, path, refresh);
    }

    private void bindTextWatcher(LinearLayout parent, EditText input, String prompt) {
        // The cursor goes to the end of any prefilled text. Running update once here makes the
        // label match that text before the first edit.
        input.setSelection(input.length());
        input.setSelectAllOnFocus(true);
        TextView result = ViewFactory.createBodyText(activity, "");
        parent.addView(result);
        Runnable update = () -> updateHoldLabel(input, result, prompt);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { update.run(); }
            @Override public void afterTextChanged(Editable edit) {}
        });
        update.run();
    }

    private void bindConditionField(
            DialogWrapper dialog,
            AutomationStore.Rule parent,
            EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButtons(dialog, parent, input);
            }
            @Override public void afterTextChanged(Editable edit) {}
        });
        // The initial call sets the save buttons for the prefilled text; the watcher only fires on
        // later changes.
        updateSaveButtons(dialog, parent, input);
    }

    private void onBranchMenuChoice(
            AutomationStore.Rule parent,
            int index,
            Runnable[] refreshBox,
            AutomationStore.Branch branch,
            DialogInterface dialog,
            int which) {
        // Menu positions are 0 edit, 1 duplicate, 2 move up, 3 move down and 4 delete. Only edit
        // returns early. The full-list check on duplicate also returns, so it does not refresh.
        int order = which;
        if (order == BRANCH_MENU_EDIT) {
            showBranchEditor(parent, index, refreshBox[0]);
            return;
        } else if (order == 1) {
            if (parent.branches.size() >= MAX_STEPS) {
                showToast("最多 16 个分支");
                return;
            }
            try {
                // The duplicate is rebuilt from the branch's JSON rather than reusing the object.
                // The name is cut to 96 characters before the suffix is appended, and the copy is
                // inserted directly after its source.
                AutomationStore.Branch copy = AutomationStore.Branch.parse(branch.toJson());
                String name = copy.name.length() > 96
                        ? copy.name.substring(0, 96)
                        : copy.name;
                copy.name = name + "（副本）";
                parent.branches.add(index + 1, copy);
            } catch (Exception error) {
                // A failed copy shows the error and still reaches the refresh below, because order
                // 1 is not the delete choice.
                showToast(error.getMessage());
            }
        }
        if (order == 2) {
            BranchUtils.swapItems(parent.branches, index, index - 1);
        }
        if (order == 3) {
            BranchUtils.swapItems(parent.branches, index, index + 1);
        }
        // Delete refreshes only after the user confirms. Every other choice refreshes immediately.
        if (order == BRANCH_MENU_DELETE) {
            showConfirm(
                    "删除这个分支？",
                    branch.name,
                    "保存整条规则后才会生效。",
                    "删除",
                    true,
                    () -> removeQueuedItem(parent, index, refreshBox));
        } else {
            refreshBox[0].run();
        }
    }

    private void onPathMenuChoice(
            AutomationStore.Rule parent,
            String path,
            boolean append,
            Runnable refresh,
            String anchorStep,
            DialogInterface dialog,
            int which) {
        int order = which;
        // MAX_STEPS caps both the steps on one path and the branches of a rule. The toast texts
        // state the same limit as a literal 16.
        if (order == CONN_RUN) {
            List<String> steps = ConditionLookup.stepsOf(parent, path);
            if (steps.size() >= MAX_STEPS) {
                showToast("这条路径已有 16 个动作，请先移除不需要的动作。");
                return;
            }
            // Without append, the new action goes straight onto the path. With append, it is first
            // collected in a separate list and then placed after anchorStep by insertStepAfter.
            if (!append) {
                addActionToList(parent, "action", steps, refresh);
                return;
            }
            List<String> before = new ArrayList<>();
            addActionToList(
                    parent,
                    "action",
                    before,
                    () -> insertStepAfter(steps, anchorStep, before, path, refresh));
        } else if (order == CONN_EDITOR) {
            if (append) {
                List<String> choices = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                // Only steps on the same path that ActionStepLinker accepts as a link from
                // anchorStep are offered. The labels are numbered from 1.
                for (int idx = 0;
                     idx < ConditionLookup.stepsOf(parent, path).size();
                     idx++) {
                    String step = ActionStepLinker.stepId(path, idx);
                    if (ActionStepLinker.linkError(parent, anchorStep, step).isEmpty()) {
                        choices.add(step);
                        labels.add(
                                (idx + 1)
                                        + " · "
                                        + describeAction(
                                        (String) ConditionLookup.stepsOf(parent, path).get(idx)));
                    }
                }
                if (choices.isEmpty()) {
                    showConnectError(
                            "当前没有可调整的其他动作。相邻步骤已经连接；可添加新动作。");
                    return;
                }
                showListDialog(
                        "选择下一步",
                        "同一路径可前后调整；只改变步骤顺序，不产生循环；确认前预览完整顺序",
                        labels.toArray(new String[0]),
                        (pickDialog, pickIndex) -> onPickItem(
                                parent,
                                anchorStep,
                                choices,
                                refresh,
                                pickDialog,
                                pickIndex));
                return;
            }
            if (ConditionLookup.stepsOf(parent, path).isEmpty()) {
                showToast("这条路径尚未添加动作，请先添加新动作。其他路径的动作不会移入这里。");
                return;
            }
            // Set.add returns false when the path is already expanded, so this toggles the
            // expanded state.
            if (!expandedIds.add(path)) {
                expandedIds.remove(path);
            }
            refresh.run();
            View anchor = anchorView;
            if (anchor != null) {
                // Posting defers persistName until the view's message queue has run, after the
                // refresh has been applied.
                anchor.post(() -> persistName(path));
            }
        } else {
            int branchIndex = ConditionLookup.branchIndexOf(path);
            if (branchIndex >= 0) {
                // A branch path starting with "branch-else:" opens the else side of that branch.
                // Any other path picks the rule-level entry, and only the literal "else" selects
                // its else side.
                openBranch(parent, branchIndex, false, path.startsWith("branch-else:"), refresh);
            } else {
                confirmEntry(parent, "else".equals(path), refresh);
            }
        }
    }

    private static boolean isSupported() {
        return true;
    }

    private void connectSteps(
            AutomationStore.Rule rule,
            String fromStep,
            String toStep,
            String message,
            Runnable refresh) {
        try {
            ActionStepLinker.link(rule, fromStep, toStep);
            showHint(message);
            refresh.run();
        } catch (IllegalArgumentException error) {
            showConnectError(error.getMessage());
        }
    }

    interface RuleConsumer {
        void apply(AutomationStore.Rule rule) throws Exception;
    }

    private static void notifyRule(
            ResultCallback callback,
            AutomationStore.ExtraCondition condition) {
        // The spec's kind slot takes condition.operator, and its operator slot takes value2.
        callback.accept(new ConditionSpec(
                condition.operator,
                condition.value,
                condition.value2,
                condition.label));
    }

    // Reads the delay in seconds (up to three decimals) and hands on a copy of the condition with it.
    private static boolean applyDelayInput(
            EditText input,
            AutomationStore.ExtraCondition condition,
            Consumer consumer,
            TextView error) {
        try {
            // The text is scaled to milliseconds with exact arithmetic, so more than three
            // decimals makes longValueExact throw. For example, "1.5" gives 1500 ms, while
            // "1.2345" gives 1234.5 and lands in the catch. Empty or non-numeric text also fails
            // here, and every failure shows the same range hint.
            long delayMilliseconds = new BigDecimal(input.getText().toString().trim())
                    .multiply(new BigDecimal(1000))
                    .longValueExact();
            AutomationStore.ExtraCondition updated = new AutomationStore.ExtraCondition(
                    condition.target,
                    condition.operator,
                    condition.value,
                    condition.value2,
                    condition.label,
                    delayMilliseconds);
            updated.validate();
            ConditionCallbacks.deliver(consumer, updated);
            return true;
        } catch (Exception exception) {
            error.setText("请输入 0～3600 秒，最多三位小数");
            return false;
        }
    }

    private void applyStepValue(
            AutomationStore.Rule parent,
            AutomationStore.PropertyRef propertyRef,
            boolean append,
            String value) {
        parent.value = value;
        parent.valueLabel = displayValue(propertyRef, value);
        // Append goes through the quick scenario editor, with removeRule as the other callback.
        // Otherwise "app-home" is added as an action and the rule is committed at once.
        if (append) {
            editScenarioQuick(parent, () -> removeRule(parent));
        } else {
            parent.actions.add("app-home");
            commitRule(parent);
        }
    }

    private interface EntryAction {
        void onAction(AutomationStore.Rule rule, Runnable refresh);
    }

    private void chooseRunCondition(
            AutomationStore.Rule parent,
            String label,
            boolean append,
            AutomationStore.PropertyRef propertyRef) {
        // The target is set before the value prompt. It stays set even if the user never picks a
        // value.
        parent.target = propertyRef;
        AutomationStore.Rule target = parent;
        askPropertyValue(
                propertyRef,
                "什么时候执行？请选择“" + label + "”对应的值",
                parent.value,
                value -> applyStepValue(target, propertyRef, append, value));
    }

}
