package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.json.JSONObject;

final class ActionStore {
    final Activity activity;
    final KnobService knobService;
    private final ControlBindingStore store;
    private final AutomationStore ruleStore;

    private boolean dirty;

    private DialogManager dialogManager;

    private Consumer<String> messageConsumer;

    private SelectorSettings selectorSettings;

    private LinearLayout rootLayout;

    private String searchText = "";

    private String carModel;

    private final Map<String, CardState> cardStates = new HashMap<>();

    private final Set<String> pendingIds = new HashSet<>();

    private final Set<String> expandedIds;

    private final Map<String, TextView> stateViews;

    private final Map<String, TextView> detailViews;

    private final Map<String, String> cachedStates;

    private static final class ConditionSpec {
        final String kind, value, operator, label;
        ConditionSpec(String kind, String value, String operator, String label) {
            this.kind = kind;
            this.value = value;
            this.operator = operator;
            this.label = label;
        }
    }

    private boolean autoScroll;

    private String lastMessage;

    private TextView statusView3;

    /**
     * Handler bound to the main looper for UI updates from background callbacks.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The prefix chooses the title: "automation-say:" means speech, anything else a reminder. Text
     * must be 1–200 characters.
     */
    private void showReminderEditor(AutomationStore.Rule rule, String prefix, Runnable onDone) {
        LinearLayout layout = ViewFactory.createColumn(activity);
        EditText input = ViewFactory.createInput(activity, "写一句想提醒自己的话");
        layout.addView(input, ViewFactory.createInputParams(activity, true));
        addActionRow(layout, "选择常用提醒", "可以直接使用，也可以改几个字",
                () -> pickCommonReminder(input));
        InputLimits.attachLengthCheck(layout, input, 1, 200, "请填写 1～200 个字的内容");
        showDialog2(prefix.equals("automation-say:") ? "播报一句话" : "发送提醒",
                "最多 200 个字", layout, "完成", "取消",
                () -> applyReminderText(input, rule, prefix, onDone));
    }

    /**
     * True only when this branch is a group (no own condition) and a direct child is a non-empty
     * group. Null or leaf branches give false, and only one level is checked.
     */
    private boolean hasNestedCondition(BranchRule branch) {
        if (branch == null || branch.condition != null) {
            return false;
        }
        for (BranchRule child : branch.children) {
            if (child.condition == null && !child.children.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * While dirty, dialogs go through the tracked path. Otherwise the body is styled first, then
     * shown as an in-app panel when running or as a plain dialog if not.
     */
    private DialogWrapper showDialog2(String title, String message, View body,
                               String positive, String negative,
                               MainActivity.ActionCallback onPositive) {
        if (!dirty) {
            MenuRowStyler.applyStyleRecursive(body);
            if (isRunning()) {
                return dialogManager.createPanel(title, message, body, positive, negative,
                            onPositive, false);
                }
            return DialogWrapper.wrap(ViewFactory.showDialog(activity, title, message, body,
                        positive, negative, onPositive));
        }
        return showDialogTracked(title, message, body, positive, negative, onPositive);
    }

    private void onMoreClicked(AutomationStore.Rule rule) {
        showMoreActions(rule);
    }

    /**
     * index must be within options. The chosen value is stored before onChange runs so the
     * callback sees it.
     */
    private static void selectAndRun(String[] selected, String[] options, int index,
                                     Runnable onChange, View view) {
        selected[0] = options[index];
        onChange.run();
    }

    private void pickFromActivity(TextCallback callback,
                                   DialogInterface dialog, int which) {
        MainActivity mainActivity = ViewFactory.asMainActivity(activity);
        if (mainActivity != null) {
            mainActivity.showPicker(binding ->
                    emitFunctionKey(callback, binding));
        }
    }

    private static final class IndexHolder {
        final int index;
        IndexHolder(int index) { this.index = index; }
    }

    /**
     * dialogHolder[0] must be set before this runs. Dialogs above the editor are dismissed before
     * the holder's action runs.
     */
    private void assignSlot(boolean first, SequenceAutomation sequence,
                            AutomationStore.Rule selected, EditText addEditor,
                            Runnable[] dialogHolder) {
        if (first) {
            sequence.first = selected;
        } else {
            sequence.second = selected;
        }
        dismissDialogsAbove(addEditor);
        dialogHolder[0].run();
    }

    private void onEditClicked(AutomationStore.Rule rule, View card) {
        showConditionCheck(rule);
    }

    /**
     * onDone runs even when no dialog was recorded.
     */
    private static void dismissAndRun(DialogWrapper[] dialogs, Runnable onDone) {
        DialogWrapper dialog = dialogs[0];
        if (dialog != null) {
            dialog.dismiss();
        }
        onDone.run();
    }

    /**
     * Always returns false after importing triggers.
     */
    private boolean refreshAndSkip(ShareParser.ParsedShare share) {
        importTriggers(share);
        return false;
    }

    private void startEditing(AutomationStore.Rule copy, EditText stepIds, DialogWrapper[] holder) {
        switchStepEditor(copy, stepIds, holder, new EntryAction() {
                @Override
                public void onAction(AutomationStore.Rule target, Runnable onDone) {
                    openEditor(target, onDone);
                }
            });
    }

    /**
     * The importer dialog is closed only after parsing succeeds. On failure it stays open with the
     * error shown.
     */
    private void importRuleJson(JSONObject json, DialogWrapper[] importer) {
        try {
            AutomationStore.Rule imported = findActionFromJson(json);
            DialogWrapper ref = importer[0];
            if (ref != null) {
                ref.dismiss();
            }
            // The rule is committed as a copy of the parsed state.
            commitRule(RuleSaver.copyState(imported));
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * The current dialog is closed first so the list does not stack on it. On any failure only a
     * toast is shown, because this method reads rules and writes nothing.
     */
    private void showRuleList() {
        dismissCurrentDialog();
        try {
            CarSession state = CarSession.getCurrent();
            List<AutomationStore.Rule> scenes = ruleStore.loadOrderedRules(state.modelId);
            if (scenes.isEmpty()) {
                showToast("当前车型尚未添加自动执行，请先选择一个方案");
                return;
            }
            String[] names = new String[scenes.size()];
            String[] statuses = new String[scenes.size()];
            for (int i = 0; i < scenes.size(); i++) {
                AutomationStore.Rule scene = scenes.get(i);
                names[i] = scene.name;
                // Without the service every rule shows the not-ready text instead of a status.
                statuses[i] = knobService == null
                        ? "后台尚未就绪" : localizeStatus(knobService.getTaskStatus(scene.ruleId));
            }
            showStatusListDialog("我的自动执行", "选择规则查看状态或调整", names, statuses,
                    (dialog, which) -> openSceneFromList(scenes, dialog, which));
        } catch (Exception e) {
            showToast("规则读取失败，原配置已保留：" + e.getMessage());
        }
    }

    /**
     * The overlay is detached only when its parent is a ViewGroup, but the reference is always
     * cleared.
     */
    private void detachOverlay() {
        if (statusView3 != null && statusView3.getParent() instanceof ViewGroup) {
            ((ViewGroup) statusView3.getParent()).removeView(statusView3);
        }
        statusView3 = null;
    }

    /**
     * Manual rules flip devicePaused and other rules flip enabled. The cached state is dropped
     * first so the card is redrawn from the rule itself. If a save fails, the flag is flipped back
     * and the error is shown on the chip, so memory matches what was stored.
     */
    private void toggleRule(AutomationStore.Rule rule, TextView chip) {
        cachedStates.remove(rule.ruleId);
        if ("manual".equals(rule.type)) {
            try {
                rule.devicePaused = !rule.devicePaused;
                ruleStore.saveRule(rule);
                // Only pausing stops a running manual rule; resuming does not start it.
                if (rule.devicePaused && knobService != null) {
                    knobService.stopRule(rule.ruleId);
                }
                persistRules(rule);
            } catch (Exception e) {
                rule.devicePaused = !rule.devicePaused;
                chip.setText(e.getMessage());
            }
            return;
        }
        if (rule.enabled) {
            try {
                rule.enabled = false;
                ruleStore.saveRule(rule);
                persistRules(rule);
            } catch (Exception e) {
                rule.enabled = true;
                chip.setText(e.getMessage());
            }
        } else {
            if (knobService == null) {
                chip.setText("后台还没有准备好，请稍后重试");
                return;
            }
            chip.setText("正在检查…");
            knobService.requestLogs(rule, value -> applyTextValue(rule, chip, value));
        }
    }

    /**
     * Order matters: specific prefixes are tested before the generic fallbacks, so a wire string
     * matching several checks gets the first description. Unrecognized strings end up treated as
     * an app package name.
     */
    private String describeAction(String wire) {
        if (SpeechActions.isLegacyShout(wire)) {
            return "旧版喊话已移除，请重新设置";
        }
        if (SpeechActions.isSpeechAction(wire)) {
            return SpeechActions.describe(wire);
        }
        if (AutomationAction.hasAutomationPrefix(wire)) {
            return AutomationAction.toDisplayText(wire);
        }
        if (MediaVolumeAction.isMediaVolumeAction(wire)) {
            return MediaVolumeAction.describe(wire);
        }
        if (DelayAction.isDelayAction(wire)) {
            return DelayAction.describe(wire);
        }
        if (RepeatStep.isRepeatStep(wire)) {
            return RepeatStep.describe(wire);
        }
        if (AutomationPropertyAction.isPropertyAction(wire)) {
            try {
                return AutomationPropertyAction.parse(wire).describe();
            } catch (Exception e) {
                return "车辆动作配置无效";
            }
        }
        if (AutomationActions.isSayAction(wire)) {
            return "播报“" + AutomationActions.extractPayload(wire) + "”";
        }
        if (wire.startsWith("automation-notice:")) {
            return "提醒“" + AutomationActions.extractPayload(wire) + "”";
        }
        if (wire.startsWith("app-close:")) {
            String pkg = AutomationActions.extractPayload(wire);
            try {
                return "关闭 " + activity.getPackageManager().getApplicationLabel(
                        activity.getPackageManager().getApplicationInfo(pkg, 0));
            } catch (Exception e) {
                return "所选应用已删除";
            }
        }
        if (wire.startsWith("automation-wait:")) {
            // "automation-wait:" is 16 characters, so the substring is just the duration text.
            return WaitDurations.format(WaitDurations.parseMillis(wire.substring(16)));
        }
        if (AutomationStore.isRuleReference(wire)) {
            try {
                String id = wire.substring(11);
                AutomationStore.Rule quoted = ruleStore.findRule(id);
                return quoted == null ? "引用规则已删除" : "运行“" + quoted.name + "”";
            } catch (Exception e) {
                return "引用规则暂不可读";
            }
        }
        // A fixed slot whose data cannot be parsed or looked up is reported as damaged instead of
        // throwing.
        try {
            if (AutomationStore.isFixedSlot(wire)) {
                AutomationStore.FixedSlot slot = AutomationStore.parseFixedSlot(wire);
                ControlBindingStore.Binding binding = store.findBinding(slot.bindingId);
                return binding == null ? "原功能已删除，请重新选择"
                        : VehicleLabels.functionLabel(binding) + "设为" + describeFunction(binding, slot.value);
            }
        } catch (Exception e) {
            return "固定档位已损坏，请重新选择";
        }
        // Fallback chain: a bound function, then a function action whose binding is gone, then the
        // home action, and finally an app label.
        ControlBindingStore.Binding binding = store.findBindingByAction(wire);
        return binding != null ? VehicleLabels.functionLabel(binding)
                : SelectorSettings.isFunctionAction(wire)
                ? "原功能已删除，请重新选择"
                : "app-home".equals(wire)
                ? "回桌面" : "打开 " + getAppLabel(wire);
    }

    /**
     * Counts leaf conditions only, and empty groups add nothing. Example: a group holding [leaf,
     * group[leaf, leaf]] gives 3.
     */
    private int countConditions(BranchRule branch) {
        if (branch == null) {
            return 0;
        }
        if (branch.condition != null) {
            return 1;
        }
        int count = 0;
        for (BranchRule child : branch.children) {
            count += countConditions(child);
        }
        return count;
    }

    /**
     * Replacements run in sequence on the output of the previous ones, so new wording must not
     * contain a later source phrase. Null means no status has been reported yet.
     */
    private String localizeStatus(String status) {
        if (status == null) {
            return "等待状态";
        }
        // The regex hides the package name of an opened app.
        return status.replaceAll("已请求打开应用 [A-Za-z0-9_.]+", "已请求打开所选应用")
                .replace("已建立基线，等待变化", "已准备好，等待车辆状态变化")
                .replace("等待属性初始值", "正在读取车辆当前状态")
                .replace("等待属性订阅确认", "正在确认能否接收车辆状态变化")
                .replace("等待保持时间", "等待状态连续满足设定的秒数")
                .replace("保持复核未通过，等待新事件", "状态没有保持住，本次未执行；等待下一次变化")
                .replace("冷却中，本次不补发", "距离上次执行太近，本次跳过，不会补执行")
                .replace("检查条件", "正在检查你设置的条件")
                .replace("等待触发", "已开启，等待设定的时间或新变化");
    }

    /**
     * The button offers "开启" when the rule is currently off. For manual rules that means
     * devicePaused, for others !enabled.
     */
    private void bindRuleViews(TextView button, AutomationStore.Rule rule,
                                TextView status, TextView result) {
        button.setText(("manual".equals(rule.type) ? rule.devicePaused : !rule.enabled)
                ? "开启" : "暂停");
        status.setText(describeStatus(rule));
        // The chip is highlighted only when the rule is enabled, the vehicle's master switch is on
        // and the rule is not manual.
        status.setBackgroundResource(rule.enabled && ruleStore.isMasterEnabled(rule.vehicle) && !"manual".equals(rule.type)
                ? R.drawable.bg_automation_chip_selected : R.drawable.bg_automation_chip);
        status.setTextColor(activity.getResources().getColor(
                rule.enabled && ruleStore.isMasterEnabled(rule.vehicle) && !"manual".equals(rule.type)
                ? R.color.white : R.color.text));
        // Multi-line state is flattened to one line for the card.
        setTextIfChanged(result, describeKnobState(rule.ruleId).replace("\n", " · "));
    }

    private static void fillPreset(EditText input, AutomationStore.Preset preset) {
        input.setText(preset.text);
    }

    private static void fillFromList(EditText input, List items, DialogInterface dialog, int which) {
        input.setText((CharSequence) items.get(which));
    }

    /**
     * Recursive; branch must not be null. Example: an OR group of two leaves A and B gives "任一满足【A
     * 或 B】".
     */
    private String describeCondition(BranchRule branch) {
        if (branch.condition != null) {
            return describeRule(branch.condition);
        }
        if (branch.children.isEmpty()) {
            return "未设置状态条件";
        }
        StringBuilder text = new StringBuilder(branch.orLogic ? "任一满足【" : "全部满足【");
        for (int i = 0; i < branch.children.size(); i++) {
            if (i > 0) {
                text.append(branch.orLogic ? " 或 " : " 且 ");
            }
            text.append(describeCondition(branch.children.get(i)));
        }
        return text.append("】").toString();
    }

    /**
     * Shows at most four step badges, numbered from startIndex. Example: 6 actions give 4 badges
     * plus "等 6 步", which is the total, not the remainder.
     */
    private View buildStepList(List<String> actions, String title, boolean warning, int startIndex) {
        if (actions == null || actions.isEmpty()) {
            return createSecondaryText(title);
        }
        FlowLayout group = new FlowLayout(
                ViewFactory.themedContext(activity), ViewFactory.dpToPx(activity, 12),
                ViewFactory.dpToPx(activity, 8));
        for (int i = 0; i < actions.size() && i < 4; i++) {
            group.addView(buildStepBadge(startIndex + i, describeEvent(actions.get(i)), warning));
        }
        if (actions.size() > 4) {
            TextView more = ViewFactory.createSecondaryText(
                    activity, "等 " + actions.size() + " 步");
            more.setGravity(Gravity.CENTER_VERTICAL);
            group.addView(more);
        }
        return group;
    }

    private static void copyRuleFields(AutomationStore.Rule target,
                                        Runnable onSuccess, ConditionSpec spec) {
        target.operator = spec.kind;
        target.value = spec.value;
        target.value2 = spec.operator;
        target.valueLabel = spec.label;
        onSuccess.run();
    }

    private static void runAndDiscard(Runnable onSave, View button) {
        onSave.run();
    }

    private void confirmThenDismiss(AutomationStore.Rule copy, DialogWrapper[] refs,
                                     Runnable refresh, String name, AutomationStore.Branch parent) {
        showConditionEditor(copy, () -> dismissAndRun(refs, refresh), name, parent);
    }

    private static void applyCallback(ViewCallback callback, TextView value, View updated) {
        callback.apply(value);
    }

    private void startStepEdit(CanvasView preview, AutomationStore.Rule copy,
                               EditText stepIds, DialogWrapper[] importer) {
        preview.selectNode(null);
        switchStepEditor(copy, stepIds, importer, new EntryAction() {
            @Override
            public void onAction(AutomationStore.Rule target, Runnable onDone) {
                showRuleEditor(target, onDone);
            }
        });
    }

    /**
     * feedback[0] must not be null. Empty text means nothing has been read yet.
     */
    private void copyFeedback(String[] feedback) {
        String message;
        if (feedback[0].isEmpty()) {
            message = "请先读取属性，取得本次反馈";
        } else {
            android.content.ClipboardManager manager = (android.content.ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager == null) {
                message = "剪贴板暂不可用";
            } else {
                android.content.ClipData clip = android.content.ClipData.newPlainText(
                        "吉+ 属性读取反馈", feedback[0]);
                manager.setPrimaryClip(clip);
                message = "读取反馈已复制";
            }
        }
        showToast(message);
    }

    private void showMoreActions(AutomationStore.Rule rule) {
        String[] items = new String[]{
                "分享给车友", "重命名", "复制一份", "删除", "查看详情与运行状态",
                "提示与播报"};
        showListDialog(rule.name, "更多操作", items, (dialog, which) ->
                onRuleMenuClick(rule, dialog, which));
    }

    /**
     * Only expanded owners get step cards. Else branches, and "then" when branches exist without
     * finalActions, are drawn red; everything else is green.
     */
    private void buildStepRows(AutomationStore.Rule rule, CanvasView preview,
                               EditText stepIds, DialogWrapper[] importer) {
        for (String ownerId : BranchNodes.ownerIds(rule)) {
            if (!expandedIds.contains(ownerId)) {
                continue;
            }
            List<String> actions = BranchNodes.actions(rule, ownerId);
            boolean elseBranch = "else".equals(ownerId)
                    || ownerId.startsWith("branch-else:");
            boolean executed = "then".equals(ownerId) && !rule.branches.isEmpty()
                    && !rule.finalActions;
            boolean highlighted = elseBranch || executed;
            int color = highlighted ? Color.rgb(255, 102, 99) : Color.rgb(56, 183, 71);
            // Steps are chained from the owner node: owner → step 1 → step 2 …, each with its own
            // add button placed after it.
            String previousId = ownerId;
            for (int i = 0; i < actions.size(); i++) {
                String stepId = ActionStepLinker.stepId(ownerId, i);
                View content = buildStepSummary(
                        Collections.singletonList(actions.get(i)), highlighted,
                        "第 " + (i + 1) + " 步 · " + BranchNodes.title(rule, ownerId));
                // Copy of i for the lambda, since the loop variable is not effectively final.
                int index = i;
                preview.addCard(stepId, "动作 · " + (i + 1), content, "点击修改这一步",
                        color, () -> pickActionAt(rule, stepIds, importer, ownerId, index));
                preview.addLink(previousId, stepId, "下一步", color, 0.5f, false);
                previousId = stepId;
                preview.addAddStepButton(previousId, () -> addNamedAction(rule, stepIds, importer, stepId));
            }
        }
    }

    // Static entry point that forwards an option click to the instance handler.
    public static void selectOptionFrom(ActionStore owner, String[] selected, String value,
                                        TextView[] views, String[] options, View view) {
        owner.selectOption(selected, value, views, options, view);
    }

    private interface TextCallback {
        void onText(String value);
    }

    private interface ViewCallback {
        void apply(TextView value);
    }

    interface RuleConsumer {
        void apply(AutomationStore.Rule target) throws Exception;
    }

    private interface EntryAction {
        void onAction(AutomationStore.Rule rule, Runnable onDone);
    }
}
