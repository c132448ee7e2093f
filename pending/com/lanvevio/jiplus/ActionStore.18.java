package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class ActionStore {
    interface ResultCallback { void accept(ConditionSpec spec); }
    interface TriggerCallback { void accept(RuleStore.Condition trigger); }
    private interface TextCallback { void onText(String text); }
    private final Map<String, SceneBinding> actionCache = new HashMap<>();
    private final Set<String> seenKeys = new HashSet<>();
    private Map<String, BindingSummary.Bindings> bindings = new HashMap<>();
    private int pageIndex; private TextView statusView; private TextView statusView2;
    final Activity activity; private final ControlBindingStore store; final KnobService knobService;
    private final RuleStore ruleStore;
    private String carKey, logFilter;
    private String searchText = "";
    private Consumer<String> logSink;

    private enum NodeKind { WHEN, LOGIC, BRANCH, THEN, ELSE, SETTINGS }
    /**
     * kind holds the comparison (for example "eq"), and operator carries the second value passed
     * on to the rule.
     */
    private static final class ConditionSpec {
        final String kind, value, operator, label;
        ConditionSpec(String kind, String value, String operator, String label) {
            this.kind = kind; this.value = value; this.operator = operator; this.label = label;
        }
    }
    private void showSayDialog(String action, String current, TextCallback callback) {
        String hint = SayVoiceController.actionHint(action);
        ViewGroup body = ViewFactory.createColumn(activity);
        String title;
        String subtitle;
        MainActivity.Condition confirm;
        if (SayVoiceController.isSimpleAction(action)) {
            EditText text = ViewFactory.createTextField(activity, hint); text.setText(current); body.addView(text);
            FormValidator.addCustomCheck(body, () -> validateInput(action, text));
            // Simple actions get an editable, validated field. The others only show the hint and
            // confirm.
            title = "Say " + SayVoiceController.actionLabel(action); subtitle = hint + " · 适配 8295 平台的领克及部分银河，具体以实车为准";
            confirm = () -> submitInput(callback, action, text);
        } else { body.addView(ViewFactory.createBodyText(activity, hint)); title = "Say " + SayVoiceController.actionLabel(action); subtitle = "适配 8295 平台的领克及部分银河，具体以实车为准"; confirm = () -> deliverText(callback, action); }
        showDialog2(title, subtitle, body, "完成", "取消", confirm);
    }
    private void showStepMenu(int[] index, List steps, RuleStore.Rule rule, LinearLayout container, Runnable redraw, String tag, Runnable returnBack, View v) {
        // The index is read once, and the callback uses this captured value even if index[0]
        // changes later.
        int i = index[0];
        String label = "调整第 " + (i + 1) + " 步", action = describeAction((String) steps.get(i));
        // Skipped rules lack the sixth option, so index 5 only exists for rules that are not
        // skipped.
        String[] options = rule.skipped ? new String[]{"修改这一步的参数", "更换这一步", "上移一步", "下移一步", "移除这一步"} : new String[]{"修改这一步的参数", "更换这一步", "上移一步", "下移一步", "移除这一步", "移动到其他执行组"};
        ActionStore self = this;
        showListDialog(label, action, options, (dialog, which) -> self.handleStepAction(rule, steps, i, container, redraw, tag, returnBack, dialog, which));
    }
    /**
     * Deletes history only for the current vehicle and clears carKey before the log refresh.
     */
    private void resetToDefault(AutomationHistory store) { store.deleteByVehicle(CarModels.getCurrent().id); carKey = ""; refreshLog(true); }
    private static void removeNode(ConditionGroup group, ConditionGroup child, Runnable rebuild) { group.children.remove(child); rebuild.run(); }
    private void editTrigger2(RuleStore.Rule rule, Runnable back) {
        if ("changed".equals(rule.type)) { editChangeRule(rule, back); return; }
        RuleStore.Condition trigger = BranchUtils.copyEntry(rule.target);
        openConditionPicker(trigger, "修改触发条件", rule.operator, rule.value, rule.value2, rule.valueLabel, false,
            spec -> applyTriggerFields(rule, trigger, back, spec));
    }
    private void pickTimeWindow(RuleStore.Rule rule, Runnable[] refresh) {
        showListDialog("什么时间可以执行", "时间窗口与整个条件组合同时满足", new String[]{"全天", "白天 06:00～18:00", "夜间 18:00～06:00", "自己选时间"}, (dialog, which) -> pickTimeRange(rule, refresh, dialog, which));
    }
    private void showConditionMenu(RuleStore.ConditionItem condition, RuleStore.Rule rule, int index, Runnable[] item) {
        showListDialog("修改条件", IdParser.describeField(condition.condition), new String[]{"修改条件", "更换状态来源", "状态持续满足", "移除这个条件"},
            (dialog, which) -> handleConditionAction(condition, rule, index, item, dialog, which));
    }

    private static void notifyResult(TriggerCallback callback, AutomationVariables.Variable variable) { callback.accept(variable.toCondition()); }
    private void bindSaveCallback(RuleStore.Rule rule, EditText nameInput, DialogWrapper[] dialogHolder) { switchStepEditor(rule, nameInput, dialogHolder, (selected, back) -> showRuleEditor(selected, back)); }

    private static void addSelectedOption(RuleStore.Rule rule, ControlBindingStore.Binding displayEntry, List options, Runnable redraw, android.content.DialogInterface dialog, int which) {
        rule.actions.add(RuleStore.buildFixedSlot(displayEntry.key, (String) options.get(which))); redraw.run();
    }

    private boolean validateAndApply(EditText input, RuleStore.Condition condition, String[] preset, String defaultLabel, String selectedValue, ResultCallback callback, TextView status) {
        // toEvccValue is called only to check that the text converts to the condition's data type;
        // its result is discarded. On failure the message goes to the status line and false is
        // returned. Label order: a non-empty preset wins, then the default label if the value is
        // still the selected one, else the display form. With default "开" and selected "1", typing
        // "1" keeps "开" and typing "2" shows the display value.
        String value = input.getText().toString().trim(); try { AutomationPropertyAction.toEvccValue(value, condition.dataType); String label = !preset[0].isEmpty() ? preset[0] : defaultLabel.isEmpty() || !value.equals(selectedValue) ? displayValue(condition, value) : defaultLabel; condition.nativeStatus = false; callback.accept(new ConditionSpec("eq", value, "", label)); return true; } catch (Exception e) { status.setText(e.getMessage()); }
        return false;
    }
    private String describeProperty(EvccPropertyRecord item) {
        // A missing record or descriptor yields a fixed message. A non-empty resolved source is
        // shown in place of the descriptor's source. The unit is the trailing text of the display
        // value and is omitted when empty.
        if (item == null || item.descriptor == null) return "EVCC 未返回属性描述"; String source = item.resolvedSource != null && !item.resolvedSource.isEmpty() ? item.resolvedSource : item.descriptor.source; String unit = item.value == null ? "" : RuleEngine2.extractTrailingText(item.value.displayValue);
        return "名称：" + item.descriptor.name + " · 来源：" + source + " · ID：" + item.descriptor.canonicalId + " · 区域：" + item.descriptor.areaId
            + (item.descriptor.areaName == null || item.descriptor.areaName.isEmpty() ? "" : "（" + item.descriptor.areaName + "）")
            + "\n类型：" + item.descriptor.dataType + " · 读写：" + item.descriptor.access + " · 当前：" + formatPropertyValue(item)
            + (unit.isEmpty() ? "" : " · 单位：" + unit);
    }

    /**
     * SETTINGS and any later kind fall to the default badge.
     */
    private int badgeResource(NodeKind kind) {
        switch (kind) { case WHEN: return R.drawable.bg_auto_badge_when; case LOGIC: return R.drawable.bg_auto_badge_logic; case BRANCH: return R.drawable.bg_auto_badge_branch; case THEN: return R.drawable.bg_auto_badge_then; case ELSE: return R.drawable.bg_auto_badge_else; default: return R.drawable.bg_auto_badge_settings; }
    }

    private void showDurationDialog(RuleStore.Rule rule, Runnable back) {
        SequenceAutomation draft;
        // The draft is a JSON round-trip copy, so cancelling leaves rule.sequence unchanged. A
        // parse failure shows a toast and opens no dialog.
        try { draft = rule.sequence == null ? new SequenceAutomation() : SequenceAutomation.parse(rule.sequence.toJson()); }
        catch (Exception e) { showToast(e.getMessage()); return; }
        LinearLayout body = ViewFactory.createColumn(activity); EditText delay = ViewFactory.createTextField(activity, "1～3600 秒"); delay.setText(formatSeconds(draft.windowMs)); Runnable[] rebuild = {null};
        // The one-element array lets the rebuild lambda pass a reference to itself into the
        // builder so it can redraw again.
        rebuild[0] = () -> buildSequenceEvents(body, draft, rule, delay, rebuild); rebuild[0].run();
        // The bounds are in milliseconds: 1000 is 1 s and 3_600_000 is 3600 s, matching the hint.
        FormValidator.addDecimalRangeCheck(body, delay, 1000L, 3_600_000L, "请填写 1～3600 秒");
        showDialog2("顺序触发 · 先 A 后 B", "完成后仍需保存场景", body, "完成", "取消", () -> applyDelayInput(draft, delay, rule, back));
    }
    private static void appendActions(RuleStore.Rule rule, RuleStore.Rule selected, Runnable redraw) { rule.elseActions.addAll(selected.actions); redraw.run(); }
    private static boolean hasPrefix(String prefix, String value) { return value.startsWith(prefix); }

    private void handleNodeMenu(ConditionGroup parent, ConditionGroup child, Runnable redraw, DialogInterface dialog, int which) {
        int index = parent.children.indexOf(child);
        // Option 0 swaps with the previous child and option 1 with the next one, matching the
        // order in showGroupMenu. The index is taken before either confirm dialog, so the later
        // callbacks act on the position the child held when the menu was chosen.
        if (which < 2) { BranchUtils.swapItems(parent.children, index, index + (which == 0 ? -1 : 1)); redraw.run(); }
        if (which == 2) showConfirm("展开到父组？", "组内条件将按父组方式判断", "这可能改变组合含义，请核对组合结果。", "展开", false, () -> replaceGroup(parent, index, child, redraw));
        if (which == 3) showConfirm("删除整个条件组？", "同时移除组内所有条件", "仅修改草稿，保存整条规则后生效。", "删除", true, () -> removeNode(parent, child, redraw));
    }

    private void openEditor2(RuleStore.Rule rule, Runnable back) { showHoldDurationDialog(rule, back); }

    private void renderGroupSection(LinearLayout root, PopupUpdater summary, ConditionGroup group, RuleStore.ActionSlot actionSlot, Runnable[] back, RuleStore.Rule draft) {
        root.removeAllViews(); summary.refresh(root, group.getConditions().size()); addBranchRow(root, actionSlot, back[0]); root.addView(ViewFactory.createBodyText(activity, "同组可选择全部满足或任一满足，组与组也按父组的方式判断。最多 3 层、8 个状态条件。")); addConditionGroup(draft, root, group, group, null, 1, "1", back[0]); root.addView(ViewFactory.createDialogTitle(activity, "组合结果")); root.addView(ViewFactory.createBodyText(activity, describeCondition(group)));
        String timeText = draft.fromTime.isEmpty() ? "全天都可以" : draft.fromTime + " 至 " + draft.untilTime; ActionStore self = this; addTile(root, "只在某个时间段", timeText, () -> self.pickTimeWindow(draft, back));
    }

    private static void applyConditionResult(RuleStore.Rule rule, RuleStore.Condition selected, Runnable[] back, ConditionSpec spec) {
        // The first condition fills the rule's own condition fields and later ones go to
        // extraConditions. The spec's operator field is stored as the second value in both cases.
        if (rule.condition == null) { rule.condition = selected; rule.conditionOperator = spec.kind; rule.conditionValue = spec.value; rule.conditionValue2 = spec.operator; rule.conditionValueLabel = spec.label; }
        else rule.extraConditions.add(new RuleStore.ConditionItem(selected, spec.kind, spec.value, spec.operator, spec.label)); back[0].run();
    }

    private void chooseSource(TriggerCallback callback, RuleStore.Rule rule, android.content.DialogInterface dialog, int which) {
        // These indexes must follow the order of the source menu that calls this method. Any other
        // value falls through to the device picker, which opens only when the activity is a
        // MainActivity.
        if (which == 4) { callback.accept(JiListenPlaybackState.createDescriptor()); return; }
        if (which == 0) { pickVehicleState(callback); return; }
        if (which == 1) { createDialogHost().pickVariable(rule, variable -> notifyResult(callback, variable)); return; }
        if (which == 3) { createDialogFactory().showPointEditor(null, callback::accept); return; }
        MainActivity main = ViewFactory.asMainActivity(activity); if (main != null) MijiaDevicePicker.openForPick(main, store, callback::accept);
    }

    private void onConfirmClick(RuleStore.Rule rule, EditText input, TextView status, DialogWrapper dialog, View view) { if (saveScenarioName(rule, input, status, dialog)) dialog.dismiss(); }

    /**
     * Posting to the decor view runs showAdbSetup after the current UI work. The method returns
     * true even when main is null.
     */
    private static boolean refreshActivity(MainActivity main) { if (main != null) main.getWindow().getDecorView().post(main::showAdbSetup); return true; }

    // While the dialog is still open, copy the enum options of the first record matching the selected property.
    private static void loadEnumOptions(DialogWrapper[] dialogHolder, RuleStore.Condition selected, List records, String source) {
        DialogWrapper dialog = dialogHolder[0]; if (dialog == null || !dialog.isShowing() || records == null) return;
        // A record matches only when id and area are equal and the selected source equals both the
        // resolved source and the descriptor source. The aliases are replaced, not merged, so a
        // match without enum options leaves them empty. Only the first match is used.
        for (Object value : records) { EvccPropertyRecord item = (EvccPropertyRecord) value; if (item.descriptor != null && selected.id == item.descriptor.canonicalId && selected.area == item.descriptor.areaId && selected.source.equals(item.resolvedSource) && selected.source.equals(item.descriptor.source)) { selected.aliases.clear(); if (item.descriptor.enumOptions != null) selected.aliases.addAll(item.descriptor.enumOptions); return; } }
    }
    private String failureReason(String reason, List<EvccPropertyRecord> items) { return reason == null || reason.isEmpty() ? "未收到具体失败原因" : reason; }

    private int badgeColor(NodeKind kind) {
        switch (kind) { case WHEN: return activity.getResources().getColor(R.color.auto_when); case LOGIC: return activity.getResources().getColor(R.color.auto_logic); case BRANCH: return activity.getResources().getColor(R.color.auto_branch); case THEN: return activity.getResources().getColor(R.color.auto_then); case ELSE: return activity.getResources().getColor(R.color.auto_else); default: return activity.getResources().getColor(R.color.auto_settings); }
    }
    private void createEqualityCheck(String atom, String title, String value) { dismissCurrentDialog(); RuleStore.Rule rule = new RuleStore.Rule(); rule.vehicle = CarModels.getCurrent().id; rule.type = "equals"; rule.name = atom; ActionStore self = this; pickVehicleStatus(title, "直接点查询，再选择对应座位的占用状态。", condition -> self.setPresenceValue(rule, value, condition)); }
    private void showLimitedTextDialog(String title, String clue, String current, TextCallback callback) {
        ViewGroup body = ViewFactory.createColumn(activity); EditText input = ViewFactory.createTextField(activity, clue); input.setText(current); body.addView(input); TextView status = ViewFactory.createSecondaryText(activity, ""); body.addView(status); FormValidator.addLengthCheck(body, input, 1, 200, "请填写 1～200 个字"); showDialog2(title, clue, body, "完成", "取消", () -> submitText(callback, input, status));
    }

    /**
     * The action is serialized and parsed back before it is added, so an action that cannot be
     * read back never reaches the rule. A vehicle switch since the rule was opened blocks the add.
     */
    private void addGeneratedAction(RuleStore.Rule rule, RuleStore.Condition selected, Runnable back, ConditionSpec spec) { if (!rule.vehicle.equals(CarModels.getCurrent().id)) { showToast("车型已切换，请返回当前车型重新添加动作"); return; } try { String action = new AutomationPropertyAction(selected, rule.vehicle, spec.value, spec.label).toJson(); AutomationPropertyAction.parse(action); rule.actions.add(action); back.run(); } catch (Exception e) { showToast(e.getMessage()); } }
    private static boolean matchesPrefix(String prefix, String value) { return value.startsWith(prefix); }
    private void showGroupMenu(String label, ConditionGroup parent, ConditionGroup child, Runnable redraw) {
        ActionStore self = this; showListDialog("整理条件组", label, new String[]{"上移", "下移", "展开到父组", "删除整个组"}, (dialog, which) -> self.handleNodeMenu(parent, child, redraw, dialog, which));
    }
    private boolean saveName(RuleStore.Rule rule, EditText input, Runnable back) { rule.target.displayName = input.getText().toString().trim(); new EvccPropertyStore(activity).saveDisplayName(rule.vehicle, rule.target, rule.target.displayName); back.run(); return true; }

    private boolean copyGroupInto(ConditionGroup root, RuleStore.Rule target, RuleStore.Rule source, Runnable back) {
        // validateExecutable runs first, so an invalid tree throws before the target is touched.
        // Existing steps are then cleared and an empty root stores no tree at all. On failure
        // false is returned with a toast.
        try { root.validateExecutable(); BranchUtils.applySteps(target, Collections.emptyList()); target.conditionTree = root.children.isEmpty() ? null : root.normalize(); target.anyCondition = root.orLogic; target.fromTime = source.fromTime; target.untilTime = source.untilTime; back.run(); return true; }
        catch (Exception e) { showToast(e.getMessage()); return false; }
    }

    private void chooseCondition(RuleStore.Rule rule, Runnable[] back, RuleStore.Condition selected) {
        buildConditionEditor(selected, "选择需要满足的条件", "eq", "", "", false, spec -> applyConditionResult(rule, selected, back, spec));
    }
    /**
     * Locale.ROOT keeps ASCII digits. Hour 7 and minute 5 give "07:05".
     */
    private static boolean formatTimeValue(TextCallback callback, NumberPicker hourPicker, NumberPicker minutePicker) { callback.onText(String.format(Locale.ROOT, "%02d:%02d", hourPicker.getValue(), minutePicker.getValue())); return true; }
    private static void scrollToY(ScrollView scrollView, int y) { scrollView.scrollTo(0, y); }
    private boolean copyJson(String json) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); String message;
        if (clipboard == null) { message = "剪贴板暂不可用"; } else { clipboard.setPrimaryClip(ClipData.newPlainText("吉+ 自动执行分享 JSON", json)); message = "分享 JSON 已复制"; }
        // Both paths return false after the toast.
        showToast(message); return false;
    }
    /**
     * The 72 dp minimum height and 88 dp width keep the button a large touch target.
     */
    private TextView createButton(String text, Runnable callback) { TextView button = new TextView(ViewFactory.themedContext(activity)); button.setText(text); button.setTextColor(ThemeColors.getAccentColor(activity)); MenuRowStyler.applyTextSize(button, R.dimen.car_text_body); button.setTypeface(null, Typeface.BOLD); button.setMinHeight(ViewFactory.dpToPx(activity, 72)); button.setMinWidth(ViewFactory.dpToPx(activity, 88)); button.setGravity(Gravity.CENTER); button.setPadding(ViewFactory.dpToPx(activity, 16), ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 16), ViewFactory.dpToPx(activity, 12)); button.setOnClickListener(view -> runAndDiscard(callback, view)); return button; }
}
