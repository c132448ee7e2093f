package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

// Pickers and summaries used to edit rules and branches, and the preview of imported shared rules.
final class ActionStore {
    private TextView statusText;
    private boolean busy;
    private EditorCanvas anchorView;
    private Consumer<String> resultListener;
    private boolean expanded;
    private DialogWrapper dialogHost;
    private RuleEditorState editorState;
    private String searchQuery = "";
    private final Map<String, NodeEntry> nodeEntries = new HashMap<>();
    private final Map<String, TextView> labelViews;
    private String pendingRuleId;
    final Activity activity;
    final KnobService knobService;
    private final FunctionCatalog functionCatalog;
    private final RuleStore ruleStore;

    /**
     * Branches take precedence over actions in the summary. With no branches and three actions it
     * reads as the first action's text plus " 等3步".
     */
    private String describeItem(RuleStore.Rule rule) {
        String action = rule.branches.isEmpty()
                ? (rule.actions.isEmpty() ? "尚未选择动作" : describeAction(rule.actions.get(0)))
                : rule.branches.size() + " 个条件分支";
        if (rule.branches.isEmpty() && rule.actions.size() > 1) action += " 等" + rule.actions.size() + "步";
        return describeRule(rule) + " → " + action;
    }

    private interface TextCallback { void onText(String text); }

    private void showDelayPicker(final TextCallback callback) {
        // Index 0 is the custom-duration entry, so the fixed durations start at index 1.
        showListDialog("延时", "到时再执行下一步；也可自行填写时长", new String[] {
                        "自定义时长", "1 秒", "2 秒", "3 秒", "5 秒", "10 秒", "30 秒",
                        "1 分钟", "5 分钟", "15 分钟", "30 分钟"},
                (dialog, which) -> onDelayChosen(callback, dialog, which));
    }

    private void showHoldDurationDialog(final RuleStore.Rule rule, final Runnable after) {
        LinearLayout layout = ViewFactory.createColumn(activity);
        layout.addView(ViewFactory.createBodyText(activity,
                "条件连续满足指定时长才触发。期间不满足、读值不可用或连接中断，会取消本次计时；重新满足后从头计时。"));
        layout.addView(ViewFactory.createSecondaryText(activity,
                "同一段持续满足只触发一次；需要先不满足、再满足才开始下一次。"));
        layout.addView(ViewFactory.createBodyText(activity, "持续时间（秒，0～3600）"));
        EditText seconds = ViewFactory.createTextField(activity, "例如 30；0 表示立即触发");
        seconds.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        seconds.setText(formatSeconds(rule.holdMs));
        layout.addView(seconds);
        bindTextWatcher(layout, seconds, "才自动触发");
        final TextView error = ViewFactory.createSecondaryText(activity, "");
        layout.addView(error);
        // The bounds are in thousandths of a second, so 3600 s is 3,600,000 and three decimals is
        // the finest step, e.g. 1.5 s is 1500. The input type has no sign flag, so negative values
        // cannot be typed.
        InputValidator.addDecimalRangeCheck(layout, seconds, 0L, 3_600_000L,
                "请输入 0～3600 秒，最多三位小数");
        showDialog2("状态持续满足", "与动作里的“延时”不同", layout, "完成", "取消",
                () -> parseDelaySeconds(seconds, rule, after, error));
    }

    private static final class ActionEntry {
        final String label;
        final ChipKind kind;

        ActionEntry(String label, ChipKind kind) { this.label = label; this.kind = kind; }
    }

    private void showMusicActions(final RuleStore.Rule rule, final TextCallback callback) {
        final String vehicle = rule.vehicle;
        // The vehicle is captured when the dialog opens, and each chosen action passes through
        // ensureSameModel with it before reaching the callback.
        final TextCallback sameModel =
                text -> ensureSameModel(vehicle, callback, text);
        showListDialog("吉听音乐",
                "只配置这一步，不立即播放；播放、暂停和播放模式均按指定状态执行",
                new String[] {
                        "继续播放", "暂停播放", "播放我喜欢的", "播放指定歌单",
                        "设置播放模式", "选择音效", "临时播放指定歌单", "恢复原来的音乐",
                        "柔和结束（三秒）", "这首播完暂停"}, (dialog, which) -> onActionChosen(sameModel, dialog, which));
    }

    private void onPresetChosen(FunctionCatalog.FunctionEntry entry, List<RuleStore.Rule> presets,
                                DialogInterface dialog, int which) {
        // The vehicle model may change while the list is open, so the entry is checked again
        // before anything is added.
        if (!ModelGuard.matchesCurrent(entry)) {
            showToast("车型已改变，请重新选择");
            return;
        }
        choosePresetPath(cloneNode(presets.get(which)), entry);
    }

    private void choosePresetPath(RuleStore.Rule rule, FunctionCatalog.FunctionEntry entry) {
        List<String> paths = ActionPaths.list(rule);
        // Labels are built in the same order as paths, so the chosen index maps straight back to a
        // path.
        List<String> labels = new ArrayList<>();
        for (String path : paths) {
            labels.add(ActionPaths.describe(rule, path));
        }
        showListDialog("把预设加入哪条路径",
                "追加到所选路径末尾，可在画布继续调整",
                labels.toArray(new String[0]), (dialog, which) -> appendStep(rule, paths, entry, dialog, which));
    }

    private void showConditionPicker(final BranchRule group, final RuleStore.Rule rule,
                                     final BranchRule target, final Runnable refresh) {
        // The cap is checked on the group before the state source is picked, so a full group never
        // opens the picker.
        if (group.getConditions().size() >= 8) {
            showToast("每组执行条件最多 8 个状态条件");
            return;
        }
        pickStateSource(rule,
                c -> showConditionEditor(target, refresh, c));
    }

    private static void addConditionRow(BranchRule target,
                                        RuleStore.Condition c, Runnable refresh, ConditionSpec spec) {
        target.children.add(BranchRule.ofCondition(
                new RuleStore.ConditionItem(c, spec.kind, spec.value, spec.operator, spec.label)));
        refresh.run();
    }

    private void showTriggerPicker(RuleStore.Rule rule, Runnable refresh) {
        showStateTriggerPicker(rule, BranchUtils.copyEntry(rule.target), refresh);
    }

    private void renderConditionSummary(LinearLayout box, RuleStore.Rule rule, Runnable[] refresh) {
        box.removeAllViews();
        BranchRule tree = rule.conditionTreeOrDefault();
        int total = countConditions(tree);
        // Emptiness uses the rule's own conditions and time window, not the tree count, so a rule
        // with only a time window still gets a summary.
        boolean empty = rule.ownConditions().isEmpty() && rule.fromTime.isEmpty();
        if (empty) {
            box.addView(newSecondaryText("未设置状态条件", R.dimen.car_text_body));
        } else {
            String mode = (tree != null && tree.orLogic) ? "任一满足" : "全部满足";
            boolean grouped = hasNestedCondition(tree);
            // Up to two conditions always show in full. From three up, the full tree shows only
            // while expanded; otherwise a one-line count with an expand link shows instead.
            if (total < 3 || expanded) {
                addConditionTree(box, tree, 0);
                if (!rule.fromTime.isEmpty()) {
                    box.addView(newSecondaryText("且在 " + rule.fromTime + "～"
                                    + rule.untilTime,
                            R.dimen.car_text_secondary));
                }
                // The collapse link appears only at three or more, because below that there is no
                // collapsed form to return to.
                if (total >= 3) {
                    TextView collapse = newSecondaryText("收起条件 · "
                            + mode + " · 共 " + total + " 项", R.dimen.car_text_secondary);
                    collapse.setPadding(0, ViewFactory.dpToPx(activity, 10), 0, 0);
                    collapse.setOnClickListener(view -> collapseConditions(refresh, view));
                    box.addView(collapse);
                }
                return;
            }
            box.addView(newSecondaryText(mode + " · 共 " + total + " 项"
                    + (grouped ? "（含分组）" : ""), R.dimen.car_text_body));
            if (!rule.fromTime.isEmpty()) {
                box.addView(newSecondaryText("且在 " + rule.fromTime + "～"
                                + rule.untilTime,
                        R.dimen.car_text_secondary));
            }
            TextView collapsed = newSecondaryText("展开条件 · 点此查看全部", R.dimen.car_text_secondary);
            collapsed.setPadding(0, ViewFactory.dpToPx(activity, 10), 0, 0);
            collapsed.setOnClickListener(view -> runAndRelayout(refresh, view));
            box.addView(collapsed);
        }
    }

    private void showMatchModeDialog(final RuleStore.Rule rule, final Runnable[] refresh) {
        showListDialog("如何判断", "按你的需要选择", new String[] {
                        "全部满足（且）", "任一满足（或）"},
                (dialog, which) -> setMatchMode(rule, refresh, dialog, which));
    }

    private void showImportPreview(AutomationShareCodec.ParsedShare share) {
        JSONObject json = share.json;
        JSONObject trigger = json.optJSONObject("trigger");
        JSONObject settings = json.optJSONObject("settings");
        JSONArray conditions = json.optJSONArray("conditions");
        JSONArray actions = json.optJSONArray("actions");
        JSONArray elseActions = json.optJSONArray("elseActions");
        ViewGroup content = ViewFactory.createColumn(activity);
        content.addView(ViewFactory.createBodyText(activity,
                "来源：车友离线分享\n格式：吉+自动执行分享 v"
                + share.version
                + "\n导入会生成新的本地规则 ID，并保持暂停；不会沿用分享者的开启状态，也不会执行任何动作。"));
        LinearLayout card = ViewFactory.createColumn(activity);
        card.setBackgroundResource(R.drawable.bg_card);
        int padding = ViewFactory.dpToPx(activity, 20);
        card.setPadding(padding, padding, padding, padding);
        card.addView(ViewFactory.createHeading(activity, share.title()));
        card.addView(ViewFactory.createSecondaryText(activity,
                "重复触发：" + ExecutionPolicyText.describe(settings.optString("executionPolicy", "ignore"))));
        card.addView(ViewFactory.createSecondaryText(activity,
                "触发 · " + describeTrigger(trigger) + "\n执行条件 · " + describeConditions(json)));
        JSONArray branches = json.optJSONArray("branches");
        // Set when any branch carries conditions or actions that must be re-matched on this car.
        boolean branchNeedsMatching = false;
        if (branches != null && branches.length() > 0) {
            // "allBranches" true runs every matching branch in order; false stops at the first
            // matching branch.
            card.addView(ViewFactory.createHeading(activity,
                    json.optBoolean("allBranches")
                    ? "所有满足的分支按顺序执行"
                    : "只执行首个满足的分支"));
            for (int b = 0; b < branches.length(); b++) {
                JSONObject branch = branches.optJSONObject(b);
                JSONArray branchActions = branch.optJSONArray("actions");
                card.addView(ViewFactory.createHeading(activity,
                        "分支 " + (b + 1) + " · " + branch.optString("name")));
                card.addView(ViewFactory.createSecondaryText(activity, describeConditions(branch)
                        + (branch.optString("fromTime").isEmpty()
                        ? ""
                        : " · " + branch.optString("fromTime") + "～" + branch.optString("untilTime"))));
                for (int step = 0; step < branchActions.length(); step++) {
                    card.addView(ViewFactory.createBodyText(activity,
                            "步骤 " + (step + 1) + " · " + branchActions.optJSONObject(step).optString("label")));
                }
                JSONArray branchElse = branch.optJSONArray("elseActions");
                if (branchElse != null) {
                    for (int step = 0; step < branchElse.length(); step++) {
                        card.addView(ViewFactory.createBodyText(activity,
                                "不满足时执行 " + (step + 1) + " · "
                                + branchElse.optJSONObject(step).optString("label")));
                    }
                    // Else-actions are only checked when the branch has them; a branch without
                    // "elseActions" adds nothing here.
                    branchNeedsMatching |= containsComplexAction(branchElse);
                }
                // This is OR-ed across all branches, so one branch with a condition tree, a
                // non-empty condition list or a complex action marks the whole share for
                // re-matching.
                branchNeedsMatching |= branch.optJSONObject("conditionTree") != null
                        || branch.optJSONArray("conditions").length() > 0
                        || containsComplexAction(branchActions);
            }
            card.addView(ViewFactory.createHeading(activity,
                    json.optBoolean("finalActions")
                    ? "以下动作在分支结束后统一执行"
                    : "以下动作仅在分支均不满足时执行"));
        }
        // The same top-level "actions" mean different things. With branches they run after the
        // branches when "finalActions" is true, otherwise only when no branch matched. Without
        // branches they are the ordinary actions that run when the conditions hold.
        String actionLabel = branches != null && branches.length() != 0
                ? json.optBoolean("finalActions") ? "统一收尾" : "分支兜底"
                : "满足时执行";
        for (int step = 0; step < actions.length(); step++) {
            card.addView(ViewFactory.createBodyText(activity,
                    actionLabel + " " + (step + 1) + " · " + actions.optJSONObject(step).optString("label")));
        }
        for (int step = 0; step < elseActions.length(); step++) {
            card.addView(ViewFactory.createBodyText(activity,
                    "不满足时执行 " + (step + 1) + " · "
                    + elseActions.optJSONObject(step).optString("label")));
        }
        // A share needs re-matching on this car if it has a sequence trigger, a trigger target,
        // any condition list or tree, or any complex action at top level or in a branch. Only when
        // none apply does the card say the steps carry over as they are.
        boolean needsRematch = "sequence-v1".equals(trigger.optString("type")) || branchNeedsMatching
                || json.optJSONObject("conditionTree") != null || trigger.optJSONObject("target") != null
                || conditions.length() > 0 || containsComplexAction(actions) || containsComplexAction(elseActions);
        card.addView(ViewFactory.createSecondaryText(activity,
                needsRematch
                ? "需要用当前车型重新匹配车辆状态、功能或已安装应用；每一项都会明确让你确认。"
                : "这些步骤可安全带入；仍会进入中文场景画布供你最终核对。"));
        JSONArray variables = json.optJSONArray("variables");
        if (variables != null && variables.length() > 0) {
            card.addView(ViewFactory.createHeading(activity, "变量与状态 · 从初始值开始"));
            for (int v = 0; v < variables.length(); v++) {
                JSONObject variable = variables.optJSONObject(v);
                String initial = variable.optString("initial");
                String name = variable.optString("name");
                // For BOOLEAN variables only the exact string "true" shows as 是. Any other value,
                // including a missing one, shows as 否.
                if ("BOOLEAN".equals(variable.optString("type"))) {
                    initial = "true".equals(initial) ? "是" : "否";
                }
                card.addView(ViewFactory.createBodyText(activity, name + "：" + initial));
            }
        }
        content.addView(card);
        content.addView(ViewFactory.createBodyText(activity,
                "分享内容只包含重建规则所需字段；本地 ID、运行状态、日志、排序分组、VIN、安装标识、授权和凭据均不会进入导入结果。"));
        showDialogTracked("吉+规则导入预览",
                CarSession.getCurrent().name + " · 触发／执行条件／动作", content,
                "按本车匹配并继续", "返回", () -> refreshAndSkip(share));
    }

    private static class IndexHolder { final int index; IndexHolder(int index) { this.index = index; } }

    /**
     * The slot can still be null if no dialog was stored yet. The dismiss is skipped then, but the
     * action still runs.
     */
    private static void dismissAndRun3(DialogWrapper[] dialog, Runnable action) {
        if (dialog[0] != null) dialog[0].dismiss();
        action.run();
    }

    private void chooseStepAction(RuleStore.Rule rule, EditText field,
                                  DialogWrapper[] dialog, int which) {
        switchStepEditor(rule, field,
                dialog, (r, refresh) -> rerunAt(which, r, refresh));
    }

    /**
     * Clears the expanded flag before rerunning the refresh, so the summary redraws collapsed. The
     * canvas is then laid out again because the box height changes.
     */
    private void collapseConditions(Runnable[] refresh, View anchor) {
        expanded = false;
        refresh[0].run();
        if (anchorView != null) anchorView.requestLayout();
    }

    private static void setMatchMode(RuleStore.Rule rule, Runnable[] refresh, android.content.DialogInterface d, int which) {
        // Index 1 is "任一满足（或）" and index 0 is "全部满足（且）", matching the order of the list in
        // showMatchModeDialog.
        rule.anyCondition = which == 1;
        refresh[0].run();
    }

    private static void runOnClick3(Runnable refresh, View view) {
        refresh.run();
    }

    /**
     * A static entry point that forwards all arguments unchanged to applyStateInput on the given
     * store.
     */
    public static void bindEditorFields(ActionStore store, EditText target, String[] labels,
                                        RuleStore.Condition condition, boolean matrix,
                                        List ids, String[] matrixLabels,
                                        List matrixIds, TextView status,
                                        List matrixState) {
        store.applyStateInput(target, labels, condition, matrix, ids, matrixLabels, matrixIds, status, matrixState);
    }

    private static final class ConditionSpec {
        final String kind, operator, label;
        final String value;
        ConditionSpec(String kind, String value, String operator, String label) {
            this.kind = kind; this.value = value; this.operator = operator; this.label = label;
        }
    }

    interface TriggerCallback { void accept(RuleStore.Condition target); }

    /**
     * Unlike onRecordPicked, this routes the chosen record through renameProperty before the
     * callback gets it.
     */
    private void onRecordChoice(List<EvccPropertyRecord> records, DialogWrapper[] input,
                                TriggerCallback callback,
                                android.content.DialogInterface d, int which) {
        EvccPropertyRecord record = records.get(which);
        renameProperty(input[0], toPropertyCondition(record), callback);
    }

    private void onRecordPicked(TriggerCallback callback, List<EvccPropertyRecord> records,
                                DialogInterface dialog, int which) {
        callback.accept(toPropertyCondition(records.get(which)));
    }

    private void onRecordSelected(DialogWrapper source, List<EvccPropertyRecord> records,
                                  TriggerCallback callback, DialogInterface dialog, int which) {
        renameProperty(source, toPropertyCondition(records.get(which)), callback);
    }

    /**
     * Steps are appended to the end of the rule's actions, and the refresh runs after the list has
     * changed.
     */
    private static void appendStepEntry(RuleStore.Rule rule, Runnable refresh, String step) {
        rule.actions.add(step); refresh.run();
    }

    private static void appendActionStep(RuleStore.Rule rule, Runnable refresh, String step) {
        rule.actions.add(step); refresh.run();
    }

    private static final class ConditionTriggerHolder {
    }
}
