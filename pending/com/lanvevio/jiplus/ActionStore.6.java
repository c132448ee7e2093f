package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;

final class ActionStore {
    private final Map<String, CardModel> actionCache = new HashMap<>();
    final Activity activity;
    private String carKey;
    private final Map<String, TextView> hintViews;
    private final Set<String> expandedIds;
    private final RuleStore ruleStore;
    private final FunctionCatalog store;
    private ScrollView scrollView;
    private int pageIndex;
    private TextView statusView;
    private boolean busy;
    private TextView statusView2;
    private String logFilter;
    final KnobService knobService;

    private interface InputStep {
        void onAction(RuleStore.Rule rule, Runnable runnable);
    }

    interface TriggerCallback {
        void accept(RuleStore.Condition condition);
    }

    private void addDotIndicator(LinearLayout layout) {
        ViewGroup group = new FrameLayout(ViewFactory.themedContext(this.activity));
        View line = new View(ViewFactory.themedContext(this.activity));
        line.setBackgroundColor(this.activity.getResources().getColor(R.color.auto_connector));
        FrameLayout.LayoutParams lineParams =
                new FrameLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 3), ViewFactory.dpToPx(this.activity, 24));
        // Gravity value 17 is CENTER (CENTER_VERTICAL 16 | CENTER_HORIZONTAL 1), so the 3x24 dp
        // line and the 8 dp dot sit on top of each other, centred.
        lineParams.gravity = 17;
        group.addView(line, lineParams);
        View dot = new View(ViewFactory.themedContext(this.activity));
        dot.setBackgroundResource(R.drawable.bg_auto_connector_dot);
        FrameLayout.LayoutParams dotParams =
                new FrameLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 8), ViewFactory.dpToPx(this.activity, 8));
        dotParams.gravity = 17;
        group.addView(dot, dotParams);
        LinearLayout.LayoutParams rowParams =
                new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 108), ViewFactory.dpToPx(this.activity, 24));
        rowParams.leftMargin = ViewFactory.dpToPx(this.activity, 18);
        layout.addView(group, rowParams);
    }

    private void showConfirm(String s1, String s2, String s3, String s4, boolean flag, Runnable runnable) {
        // If isRunning() is false, the shared ViewFactory confirm dialog is used instead of the
        // tracked one below.
        if (!isRunning()) {
            ViewFactory.showConfirmDialog(this.activity, s1, s2, s3, s4, flag, runnable);
            return;
        }
        ViewGroup group = ViewFactory.createColumn(this.activity);
        // A null title is shown as an empty string.
        group.addView(ViewFactory.createDialogTitle(this.activity, s2 == null ? "" : s2));
        group.addView(ViewFactory.createBodyText(this.activity, s3));
        showDialog2(s1, "\u786e\u8ba4\u540e\u624d\u4f1a\u66f4\u6539\u5f53\u524d\u8349\u7a3f", group, s4, "\u53d6\u6d88",
                () -> runReturningTrue(runnable));
    }

    private ConditionPicker createDialogFactory() {
        ActionStore self = this;
        return new ConditionPicker(this.activity, (s1, s2, view, s3, s4, callback) -> self.showDialogTracked(s1, s2, view, s3, s4, callback));
    }

    private void confirmClear(RuleStore.Rule rule) {
        createDialogHost().open(rule, () -> noop());
    }

    private void onResetClicked(RuleStore.Rule rule, Runnable runnable, DialogInterface dialog, int which) {
        // Choice 0 clears every condition, the time window and the match mode. Any other choice
        // opens the condition picker.
        if (which == 0) {
            rule.condition = null;
            rule.extraConditions.clear();
            rule.fromTime = "";
            rule.untilTime = "";
            rule.anyCondition = false;
            runnable.run();
        } else {
            ActionStore self = this;
            pickCondition(condition -> self.applyCondition(rule, runnable, condition));
        }
    }

    private boolean applyKeyWindowInput(EditText keyText, EditText windowText, RuleStore.Rule rule, Spinner spinner, Runnable runnable) {
        try {
            int key = Integer.parseInt(keyText.getText().toString().trim());
            long window = Long.parseLong(windowText.getText().toString().trim());
            // Accepted ranges are key 0..8 and window 500..10000 ms, both inclusive. Empty or
            // non-numeric text also lands in the catch below.
            if (key < 0 || key > 8 || window < 500L || window > 10000L) {
                throw new IllegalArgumentException();
            }
            rule.bleButton = key;
            rule.bleWindowMs = window;
            // Spinner positions map 0 to 1, 1 to 2 and 2 to -1; any other position throws and is
            // caught below.
            rule.bleClicks = (new int[] {1, 2, -1})[spinner.getSelectedItemPosition()];
            runnable.run();
            return true;
        } catch (Exception e) {
            showToast("\u8bf7\u6838\u5bf9\u6309\u952e\u53f7\u548c\u4e8b\u4ef6\u7a97\u53e3\u8303\u56f4");
            return false;
        }
    }

    private void buildSequenceEvents(LinearLayout layout, SequenceAutomation sequence, RuleStore.Rule rule, EditText text, Runnable[] runnables) {
        // removeAllViews also detaches text from this layout, so it can be added again at the end
        // without a parent conflict.
        layout.removeAllViews();
        layout.addView(ViewFactory.createBodyText(this.activity,
                "\u5148\u51fa\u73b0 A\uff0c\u518d\u5728\u9650\u5b9a\u65f6\u95f4\u5185\u51fa\u73b0 B\uff0c\u624d\u68c0\u67e5\u6267\u884c\u6761\u4ef6\u3002A\u3001B \u76f8\u540c\u65f6\u9700\u4e24\u6b21\u72ec\u7acb\u4e8b\u4ef6\uff1b\u7b2c\u4e8c\u6b21\u4f18\u5148\u5b8c\u6210 B\uff0c\u5176\u4f59 A \u518d\u6b21\u51fa\u73b0\u91cd\u65b0\u8ba1\u65f6\u3002\u65ad\u8fde\u3001\u6682\u505c\u6216\u91cd\u542f\u4f1a\u6e05\u9664\u7b49\u5f85\u3002"));
        // Index 0 builds event A from sequence.first, index 1 event B from sequence.second.
        for (int index = 0; index < 2; index++) {
            boolean isFirst;
            if (index == 0) {
                isFirst = true;
            } else {
                isFirst = false;
            }
            RuleStore.Rule target = isFirst ? sequence.first : sequence.second;
            String label = isFirst ? "\u4e8b\u4ef6 A" : "\u4e8b\u4ef6 B";
            String summary = target == null ? "\u9009\u62e9\u8f66\u8f86\u72b6\u6001\u6216\u8bbe\u5907\u6309\u952e" : describeRule(target);
            ActionStore self = this;
            // Copied into an effectively final local so the lambda can capture it.
            boolean firstFlag = isFirst;
            addTile(layout, label, summary, () -> self.showEventPicker(target, rule, firstFlag, sequence, text, runnables));
        }
        layout.addView(ViewFactory.createBodyText(this.activity, "A \u4e4b\u540e\u591a\u5c11\u79d2\u5185\u53d1\u751f B"));
        layout.addView(text);
    }

    private void addPassengerTips() {
        createEqualityCheck("\u526f\u9a7e\u6709\u4eba\u81ea\u52a8\u901a\u98ce", "\u526f\u9a7e\u5360\u7528",
                "\u526f\u9a7e\u5ea7\u6905\u901a\u98ce");
    }

    private void buildConditionList(LinearLayout layout, timer timer, RuleStore.Rule rule, RuleStore.ActionSlot slot, Runnable[] runnables, DialogWrapper[] dialogs, Runnable runnable, String s1) {
        layout.removeAllViews();
        timer.render(layout, rule.ownConditions().size());
        addBranchRow(layout, slot, runnables[0]);
        layout.addView(ViewFactory.createBodyText(this.activity,
                rule.ownConditions().isEmpty() ? "\u672a\u8bbe\u7f6e\u72b6\u6001\u6761\u4ef6"
                        : rule.anyCondition ? "\u4e0b\u9762\u4efb\u4e00\u6761\u4ef6\u6ee1\u8db3\u5373\u53ef"
                        : "\u4e0b\u9762\u5168\u90e8\u6761\u4ef6\u90fd\u8981\u6ee1\u8db3"));
        // The match-mode tile appears only when there is more than one condition to combine.
        if (rule.ownConditions().size() > 1) {
            String s2 = rule.anyCondition ? "\u4efb\u4e00\u6ee1\u8db3\uff08\u6216\uff09"
                    : "\u5168\u90e8\u6ee1\u8db3\uff08\u4e14\uff09";
            ActionStore self = this;
            addTile(layout, "\u8fd9\u4e9b\u6761\u4ef6\u5982\u4f55\u5224\u65ad", s2, () -> self.showMatchModeDialog(rule, runnables));
        }
        layout.addView(ViewFactory.createDialogTitle(this.activity, "\u5df2\u6dfb\u52a0\u7684\u6761\u4ef6"));
        List<RuleStore.ConditionItem> items = rule.ownConditions();
        int next;
        for (int i = 0; i < items.size(); i = next) {
            RuleStore.ConditionItem item = items.get(i);
            next = i + 1;
            ActionStore self = this;
            int position = i;
            // Cards are numbered from 1.
            addActionCard(layout, String.valueOf(next), describeCondition(item),
                    "\u70b9\u4e00\u4e0b\u4fee\u6539\u6761\u4ef6\uff1b\u4e5f\u53ef\u66f4\u6362\u5c5e\u6027\u6216\u79fb\u9664",
                    () -> self.showConditionMenu(item, rule, position, runnables));
        }
        this.addNewConditionSection(layout);
        // At most 8 own conditions; the three add tiles disappear once the cap is reached. The
        // grouping and time tiles always show.
        if (items.size() < 8) {
            ActionStore self = this;
            addTile(layout, "\u6dfb\u52a0\u6761\u4ef6", "\u8f66\u8f86\u72b6\u6001\u3001\u7c73\u5bb6\u8bbe\u5907\u72b6\u6001\u3001\u5730\u70b9\u8ddd\u79bb\u6216\u53d8\u91cf",
                    () -> self.showAttributePicker(rule, runnables));
        }
        if (items.size() < 8) {
            ActionStore self = this;
            addTile(layout, "\u6dfb\u52a0\u5c5e\u6027\u53d8\u5316\u6761\u4ef6", "\u4f8b\u5982\uff1a\u6700\u8fd1 5 \u79d2\u5185\uff0c\u67d0\u4e2a\u5c5e\u6027\u503c\u53d1\u751f\u53d8\u5316",
                    () -> self.pickRunnablesFor(rule, runnables));
        }
        if (items.size() < 8) {
            ActionStore self = this;
            addTile(layout, "\u6dfb\u52a0\u6301\u7eed\u6ee1\u8db3\u6761\u4ef6", "\u4f8b\u5982\u5149\u7167\u4f4e\u4e8e\u8bbe\u5b9a\u503c\uff0c\u5e76\u5df2\u6301\u7eed 30 \u79d2",
                    () -> self.chooseProperty(rule, runnables));
        }
        ActionStore self = this;
        addTile(layout, "\u6309\u7ec4\u7ec4\u5408\u6761\u4ef6", "\u7ec4\u5408\u201c\u5168\u90e8\u6ee1\u8db3\u201d\u548c\u201c\u4efb\u4e00\u6ee1\u8db3\u201d\uff0c\u4fdd\u7559\u5df2\u6709\u6761\u4ef6",
                () -> self.confirmThenDismiss(rule, dialogs, runnable, s1, slot));
        // An empty fromTime means no time window, i.e. the whole day.
        addTile(layout, "\u53ea\u5728\u67d0\u4e2a\u65f6\u95f4\u6bb5", rule.fromTime.isEmpty() ? "\u5168\u5929\u90fd\u53ef\u4ee5"
                : rule.fromTime + " \u81f3 " + rule.untilTime, () -> self.showTimePicker(rule, runnables));
    }

    private static void appendAll(List list, RuleStore.Rule rule, Runnable runnable) {
        list.addAll(rule.actions);
        runnable.run();
    }

    private void reloadRule(RuleStore.Rule rule, Runnable runnable) {
        applyScene(rule, false, runnable);
    }

    // Handles the EVCC lookup result; stale results (dialog closed, car or input changed) are dropped.
    private void queryPropertyAndChoose(boolean[] flags, DialogWrapper[] dialogs, String s1, String s2,
                                        EditText keyText, String s3, EditText nameText, TextView view, Consumer consumer,
                                        long canonicalId, String s4, String s5, EvccPropertyStore store1, TextView view2,
                                        DialogWrapper dialog1, TriggerCallback callback1, List list, String s6) {
        int i = 0;
        // Clear the in-flight flag first, so every result (even a dropped one) lets
        // validatePropertyInput send a new request.
        flags[0] = false;
        // Drop the result if editing is off or the activity is finishing or destroyed, so no views
        // or dialogs are touched after teardown.
        if (canEdit() && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            DialogWrapper dialog2 = dialogs[0];
            // A result is stale if its dialog was closed or the current vehicle changed since the
            // request; such results are ignored without any message.
            if (dialog2 != null && dialog2.isShowing() && s1.equals(CarSession.getCurrent().vehicleId)) {
                if (s2.equals(keyText.getText().toString().trim()) && s3.equals(nameText.getText().toString().trim())) {
                    // A non-null s6 is an error text from the read; it is reported as-is and no
                    // matching is attempted.
                    if (s6 != null) {
                        ConsumerHelper.acceptValue(consumer, buildReport(s1, s2, s3, s6, list));
                        return;
                    }
                    List<EvccPropertyRecord> matched = new ArrayList<>();
                    if (list != null) {
                        for (EvccPropertyRecord record : (List<EvccPropertyRecord>) list) {
                            if (record != null) {
                                EvccPropertyDescriptor descriptor = record.descriptor;
                                // A canonicalId of 0 accepts any ID, and an empty name accepts any
                                // name; names compare ignoring case.
                                if (descriptor != null && (canonicalId == 0L || descriptor.canonicalId == canonicalId) &&
                                        (s3.isEmpty() || s3.equalsIgnoreCase(record.descriptor.name))) {
                                    matched.add(record);
                                }
                            }
                        }
                    }
                    List filtered = filterRecords(matched);
                    // An empty match list and an empty filtered list get different messages; the
                    // second still shows the matched records.
                    if (matched.isEmpty()) {
                        ConsumerHelper.acceptValue(consumer, buildReport(s1, s2, s3,
                                "EVCC \u672a\u8fd4\u56de\u5339\u914d\u5c5e\u6027\u3002\u8bf7\u6838\u5bf9 ID\u3001\u82f1\u6587\u6807\u8bc6\u3001\u5f53\u524d\u8f66\u578b\u548c\u6388\u6743\u3002", list));
                        return;
                    }
                    if (filtered.isEmpty()) {
                        ConsumerHelper.acceptValue(consumer, buildReport(s1, s2, s3,
                                "\u5f53\u524d\u503c\u4e0d\u53ef\u8bfb\uff0c\u53ef\u4fdd\u7559 ID \u540e\u7a0d\u540e\u91cd\u8bd5\uff1b\u9a8c\u8bc1\u6210\u529f\u540e\u624d\u80fd\u9009\u62e9\u3002", matched));
                        return;
                    }
                    // One usable record is bound directly; only several records need the region
                    // choice dialog.
                    if (filtered.size() == 1) {
                        confirmPropertyBind(s4, s5, (EvccPropertyRecord) filtered.get(0), store1, view2,
                                dialog1, callback1, dialogs[0]);
                        return;
                    }
                    int size = filtered.size();
                    // names and labels are parallel arrays, so index i in both refers to
                    // filtered.get(i).
                    String[] names = new String[size];
                    String[] labels = new String[filtered.size()];
                    for (; i < size; i++) {
                        names[i] = ((EvccPropertyRecord) filtered.get(i)).descriptor.name;
                        labels[i] = describeProperty((EvccPropertyRecord) filtered.get(i));
                    }
                    ActionStore self = this;
                    showListDialog("\u9009\u62e9\u672c\u8f66\u5c5e\u6027\u533a\u57df",
                            "\u540c\u4e00\u5c5e\u6027 ID \u8fd4\u56de\u591a\u9879\uff0c\u8bf7\u6838\u5bf9\u533a\u57df", names, labels,
                            (di, choice) -> self.onProfileChosen(s4, s5, filtered, store1, view2,
                                    dialog1, callback1, dialogs, di, choice));
                    return;
                }
                view.setText("\u8f93\u5165\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u9a8c\u8bc1");
            }
        }
    }

    static boolean moveItem(List<String> list, int from, int to) {
        if (list != null && from >= 0 && from < list.size() && to >= 0 && to < list.size() &&
                from != to) {
            // The insert index applies to the list after removal, and the size is back to the
            // original, so any valid to works. Example: [a, b, c], from 0, to 2 gives [b, c, a].
            list.add(to, list.remove(from));
            return true;
        }
        // Null list, out-of-range indexes or from == to leave the list untouched.
        return false;
    }

    private void restoreScroll() {
        // Copy the fields now so the posted call uses these values even if they change before it
        // runs.
        ScrollView view = this.scrollView;
        int page = this.pageIndex;
        if (view != null && page > 0) {
            // Posting defers the scroll until after the pending layout pass. Page 0 needs no
            // scroll.
            view.post(() -> scrollSafely(view, page));
        }
    }

    private void pickRuleTarget(RuleStore.Rule rule, Runnable runnable) {
        ActionStore self = this;
        showAttributeQuery("", condition -> self.showVehicleAttributes(rule, runnable, condition));
    }

    private void confirmMoveStep(RuleStore.Rule rule, String s1, int i1, String s2, int i2, Runnable runnable) {
        String error = MoveValidator.validate(rule, s1, i1, s2, i2);
        // MoveValidator returns an empty string when the move is allowed, otherwise a message to
        // show.
        if (!error.isEmpty()) {
            showToast(error);
            return;
        }
        ActionStore self = this;
        // The target step is shown 1-based (i2 + 1).
        showConfirm("\u79fb\u52a8\u8fd9\u4e00\u6b65\uff1f", this.describeAction((String) BranchNodes.steps(rule, s1).get(i1)),
                "\u4ece\uff1a" + BranchNodes.label(rule, s1) + "\n\u79fb\u81f3\uff1a" +
                        BranchNodes.label(rule, s2) + " \u00b7 \u7b2c " + (i2 + 1) + " \u6b65\n\u539f\u53c2\u6570\u4fdd\u7559\uff0c\u6267\u884c\u6761\u4ef6\u6539\u4e3a\u76ee\u6807\u7ec4\u7684\u6761\u4ef6\u3002\u4fdd\u5b58\u573a\u666f\u540e\u751f\u6548\u3002",
                "\u786e\u8ba4\u79fb\u52a8", false, () -> self.moveActionStep(rule, s1, i1, s2, i2, runnable));
    }

    private View buildStepView(String s1, List<String> list, boolean flag, String s2) {
        if (!this.expandedIds.contains(s1)) {
            return buildStepSummary(list, flag, s2);
        }
        return newSecondaryText("\u5171 " + list.size() + " \u6b65 \u00b7 \u5df2\u5c55\u5f00\u72ec\u7acb\u52a8\u4f5c\u8282\u70b9\n\u6cbf\u8fde\u7ebf\u987a\u5e8f\u6267\u884c\uff0c\u70b9\u51fb\u4e0b\u65b9\u53ef\u6dfb\u52a0\u6216\u6536\u8d77\u6b65\u9aa4\u3002", R.dimen.car_text_body);
    }

    private void updateChoiceButtons(String[] selected, String s1, TextView[] views, String[] values, View view) {
        selected[0] = s1;
        // views and values are parallel; values must be at least as long as views. The entry equal
        // to s1 gets the check mark and the filled background.
        for (int i = 0; i < views.length; i++) {
            views[i].setText(new StringBuilder().append(values[i].equals(s1) ? "\u2713 " : "").append(ListenerRegistry.describeRestartMode(values[i])).toString());
            views[i].setBackgroundResource(values[i].equals(s1) ? ThemeColors.getButtonBackground(ViewFactory.themedContext(this.activity)) : R.drawable.bg_btn_ghost);
            DialogUtils.setActionColor(views[i], values[i].equals(s1));
            DialogUtils.refreshActionColor(views[i], false);
        }
    }

    private static void runOnClick(Runnable runnable, View view) {
        runnable.run();
    }

    private static void selectRuleEntry(RuleStore.Rule[] rules, RuleStore.Rule rule, Runnable[] runnables) {
        rules[0] = rule;
        runnables[0].run();
    }

    private boolean applyDelayInput(SequenceAutomation sequence, EditText text, RuleStore.Rule rule, Runnable runnable) {
        try {
            // Seconds become milliseconds exactly, e.g. "1.5" gives 1500. "1.0005" leaves a
            // fractional millisecond, so longValueExact throws.
            sequence.windowMs = new BigDecimal(text.getText()
                    .toString().trim()).multiply(new BigDecimal(1000)).longValueExact();
            // Validation runs before any rule field is written, so a rejected input leaves the
            // rule unchanged.
            sequence.validate();
            rule.sequence = sequence;
            // Switching the rule to a sequence trigger resets the single-property trigger fields
            // to their defaults.
            rule.type = "sequence-v1";
            rule.target = null;
            rule.fromValue = "";
            rule.toValue = "";
            rule.compareChangedValue = false;
            rule.holdMs = 0L;
            rule.onEveryChange = false;
            rule.operator = "eq";
            runnable.run();
            return true;
        } catch (Exception e) {
            // The toast shows the exception's own message, which may be null.
            showToast(e.getMessage());
            return false;
        }
    }

    private void refreshRuleStatus(RuleStore.Rule rule, TextView view) {
        runScenarioNow(rule, view);
    }

    private static boolean runAndReturnTrue(Runnable runnable) {
        runnable.run();
        return true;
    }

    private void continueLoadAt(JSONArray array, List list, int index, Runnable runnable) {
        parseActions(array, list, index + 1, runnable);
    }

    private void editTextCondition(RuleStore.Rule rule, EditText text, DialogWrapper[] dialogs) {
        ActionStore self = this;
        switchStepEditor(rule, text, dialogs, (r, runnable) -> self.reloadRule(r, runnable));
    }

    private boolean validatePropertyInput(Consumer consumer, String s1,
                                          EditText keyText, EditText nameText, TextView view, boolean[] flags, long[] ids,
                                          String[] names, View view1, DialogWrapper[] dialogs, String s2,
                                          String s3, EvccPropertyStore store1, TextView view2,
                                          DialogWrapper dialog1, TriggerCallback callback1) {
        // Without knobService no request is sent; the raw field texts go into the report.
        if (this.knobService == null) {
            ConsumerHelper.acceptValue(consumer, buildReport(s1,
                    keyText.getText().toString(), nameText.getText().toString(),
                    "\u5409+\u540e\u53f0\u5c1a\u672a\u5c31\u7eea\uff0c\u5c1a\u672a\u53d1\u8d77 EVCC \u8bfb\u53d6", null));
            return false;
        }
        String key = keyText.getText().toString().trim();
        String name = nameText.getText().toString().trim();
        long id;
        // An empty ID field gives id 0, meaning lookup by name; a bad ID or two empty fields ends
        // in the same hint.
        try {
            if (!key.isEmpty()) {
                id = IdParser.parseAttributeId(key);
            } else {
                id = 0L;
            }
            if (key.isEmpty() && name.isEmpty()) {
                throw new Exception();
            }
        } catch (Exception e) {
            view.setText("\u8bf7\u586b\u5199\u6709\u6548\u7684\u5c5e\u6027 ID \u6216\u82f1\u6587\u6807\u8bc6");
            return false;
        }
        // Only one request may be in flight; flags[0] is cleared again when the result is handled.
        if (flags[0]) {
            return false;
        }
        flags[0] = true;
        // ids[0] counts requests sent, and names[0] is reset before each one.
        ids[0] += 1L;
        names[0] = "";
        view1.setEnabled(false);
        view.setText("\u6b63\u5728\u5411 EVCC \u9a8c\u8bc1\u5c5e\u6027\u63cf\u8ff0\u548c\u5f53\u524d\u503c\u2026");
        // A positive ID takes precedence over the name when both are filled in.
        this.knobService.requestProperties(id > 0L ? String.valueOf(id) : name,
                new PropertyReadCallback(this, flags, dialogs, s1, key, keyText, name, nameText,
                        view, consumer, id, s2, s3, store1, view2, dialog1, callback1));
        // Every path returns false; the outcome arrives later through PropertyReadCallback.
        return false;
    }

    private void showTemplateMenu() {
        ActionStore self = this;
        showChoiceDialog("\u5409\u542c\u97f3\u4e50\u573a\u666f\u6a21\u677f",
                "\u53ea\u521b\u5efa\u8349\u7a3f\uff0c\u786e\u8ba4\u540e\u4fdd\u5b58\uff1b\u6b4c\u5355\u4f7f\u7528\u672c\u673a\u9009\u62e9\uff0c\u8f66\u8f86\u6761\u4ef6\u53ef\u5728\u753b\u5e03\u53e6\u52a0",
                new String[] {"\u5f00\u673a\u64ad\u653e\u6240\u9009\u6b4c\u5355", "\u4e34\u65f6\u8f7b\u97f3\u4e50\u4e00\u5206\u949f\u540e\u6062\u590d",
                        "\u97f3\u4e50\u67d4\u548c\u7ed3\u675f", "\u6b4c\u5355\u81ea\u7136\u64ad\u5b8c\u63d0\u9192"},
                (di, which) -> self.createRuleFromPreset(di, which));
    }

}
