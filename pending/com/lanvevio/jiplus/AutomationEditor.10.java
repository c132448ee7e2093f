package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class AutomationEditor {

    /**
     * Unlike Consumer, apply may throw checked exceptions, so callers must handle them.
     */
    interface RuleConsumer {
        void apply(AutomationStore.Rule rule) throws Exception;
    }

    final Activity activity;
    final KnobService knobService;
    private final FunctionCatalog store;
    private final AutomationStore ruleStore;
    private int pageIndex;

    private String searchText = "";
    private boolean editing;
    private boolean autoScroll;
    private ListView listView;

    private final Map<String, CardModel> actionCache = new HashMap<>();
    private final Set<String> seenKeys = new HashSet<>();
    private final Map<String, TextView> labelViews = new HashMap<>();
    private final Map<String, TextView> valueViews;

    private final Map<String, TextView> hintViews;
    private final Map<String, TextView> statusViews;
    private Consumer<String> logSink;

    private void showDeviceStateTrigger(AutomationStore.Rule rule, Runnable refresh) {
        LinearLayout layout = ViewFactory.createColumn(activity);
        layout.addView(ViewFactory.createBodyText(activity, describeRule(rule)));
        layout.addView(ViewFactory.createSecondaryText(activity,
                "\u7ea6\u6bcf 15 \u79d2\u8bfb\u53d6\u4e91\u7aef\uff0c\u53d1\u73b0\u53d8\u5316\u540e\u7ea6 2 \u79d2\u590d\u6838\uff1b\u4e24\u6b21\u65b0\u503c\u4e00\u81f4\u624d\u89e6\u53d1\uff0c\u4e0d\u662f\u5b9e\u65f6\u63a8\u9001\uff0c\u77ed\u6682\u53d8\u5316\u53ef\u80fd\u6f0f\u8fc7\u3002\u9996\u6b21\u5f00\u542f\u3001\u91cd\u65b0\u767b\u5f55\u6216\u65ad\u7f51\u6062\u590d\u53ea\u8bb0\u4f4f\u5f53\u524d\u72b6\u6001\u3002\u5409+\u63a7\u5236\u6b64\u8bbe\u5907\u540e\u6291\u5236 60 \u79d2\uff1b\u9891\u7e41\u89e6\u53d1\u4f1a\u6682\u505c 5 \u5206\u949f\u3002"));
        // Filled once the dialog is shown. The tile actions run later and close the dialog through
        // this holder.
        DialogWrapper[] holder = {null};
        Runnable afterEdit = () -> closeAndRefresh(holder, refresh);
        addTile(layout, "\u4fee\u6539\u53d8\u5316\u6761\u4ef6", "\u4fdd\u7559\u7c73\u5bb6\u8bbe\u5907\u548c\u72b6\u6001",
                () -> editChangeCondition(rule, afterEdit));
        addTile(layout, "\u66f4\u6362\u7c73\u5bb6\u8bbe\u5907\u72b6\u6001", IdParser.formatDeviceState(rule.deviceState),
                () -> editDeviceState(rule, afterEdit));
        addTile(layout, "\u8fd0\u884c\u8bbe\u7f6e",
                "\u8fd0\u884c\u4e2d\u5ffd\u7565\u91cd\u590d\u89e6\u53d1\uff1b\u4e0d\u91cd\u590d\u95f4\u9694\u81f3\u5c11 30 \u79d2",
                () -> applyRunSettings(rule, afterEdit));
        holder[0] = showDialog2("\u7c73\u5bb6\u8bbe\u5907\u72b6\u6001\u53d8\u5316",
                "\u6cbf\u7528\u573a\u666f\u7684\u6761\u4ef6\u3001\u5206\u652f\u4e0e\u52a8\u4f5c", layout, null,
                "\u8fd4\u56de", null);
    }

    private void showInputDialog(AutomationStore.Rule rule, EditText target, DialogWrapper[] holder) {
        switchStepEditor(rule, target, holder, (stepRule, refresh) -> onStepInputChosen(stepRule, refresh));
    }

    private void replaceListItem(List list, int index, LinearLayout layout, Runnable refresh, String text) {
        // The item is replaced before dialogs above the layout are dismissed. The refresh then
        // runs last, once the stacked dialogs are gone.
        list.set(index, text);
        dismissDialogsAbove(layout);
        refresh.run();
    }

    /**
     * Maps the chosen position of the trigger type dialog to an editor. Each special position
     * returns after opening its own dialog.
     */
    private void onTriggerTypeChosen(AutomationStore.Rule rule, Runnable refresh, DialogInterface dialog, int which) {
        if (which == 9) {
            showMoreTriggers(rule, refresh);
            return;
        }
        if (which == 8) {
            triggerEditors().editTrigger(rule, refresh);
            return;
        }
        if (which == 7) {
            showEventTrigger(rule, refresh);
            return;
        }
        if (which == 6) {
            // The source is cleared first, so the source trigger editor always opens without a
            // previous source.
            rule.triggerSource = null;
            showSourceTrigger(rule, refresh);
            return;
        }
        if (which == 5) {
            // Manual mode is filled in only when no mode is set, so an existing mode on the rule
            // is kept.
            if (rule.triggerMode.isEmpty()) {
                rule.triggerMode = "manual";
            }
            showManualTrigger(rule, refresh);
            return;
        }
        if (which == 0) {
            showOptionDialog("\u8f66\u8f86\u72b6\u6001\u89e6\u53d1",
                    "\u53d8\u5316\u65f6\u89e6\u53d1\u548c\u6301\u7eed\u6ee1\u8db3\u89e6\u53d1\u4fdd\u7559\u5404\u81ea\u7684\u5224\u65ad\u65b9\u5f0f",
                    new String[]{"\u8f66\u8f86\u72b6\u6001\u53d8\u5316",
                    "\u8f66\u8f86\u72b6\u6001\u6ee1\u8db3\u6761\u4ef6"},
                    new String[]{"\u5c5e\u6027\u524d\u540e\u503c\u53d8\u5316\u65f6\u89e6\u53d1\uff0c\u53ef\u9650\u5236\u53d8\u5316\u524d\u540e\u503c",
                    "\u8fbe\u5230\u9884\u671f\u503c\u6216\u8303\u56f4\u65f6\u89e6\u53d1\uff0c\u53ef\u8bbe\u7f6e\u6301\u7eed\u6ee1\u8db3\u65f6\u95f4"},
                    (chosenDialog, chosen) -> onVehicleTriggerChosen(rule, refresh, chosenDialog, chosen));
            return;
        }
        // Only positions 1 to 4 reach this lookup, because 0 and 5 to 9 return earlier. For
        // example, 2 selects "daily" and 4 selects "manual". The empty first entry only keeps the
        // array aligned with the positions.
        applyTriggerMode(rule, (new String[]{"", "interval", "daily", "boot", "manual"})[which], refresh);
    }

    private void pickPropertyFor(PropertyTarget target, Runnable refresh) {
        pickProperty(ref -> onPropertyPicked(target, refresh, ref));
    }

    private void setRange(String start, AutomationStore.Rule rule, Runnable[] refresh, String end) {
        // Equal start and end are rejected with a toast, leaving the rule unchanged and skipping
        // the refresh.
        if (start.equals(end)) {
            showToast("\u5f00\u59cb\u548c\u7ed3\u675f\u4e0d\u80fd\u76f8\u540c");
            return;
        }
        rule.rangeStart = start;
        rule.rangeEnd = end;
        refresh[0].run();
    }

    private static void replaceCondition(AutomationStore.Rule rule, int index, AutomationStore.PropertyRef ref,
                                         AutomationStore.Condition previous, Runnable[] refresh, ConditionSpec spec) {
        List<AutomationStore.Condition> conditions = rule.conditions();
        String kind = spec.kind;
        // The previous hold time is kept only for conditions on properties that can stay in a state
        AutomationStore.Condition updated = new AutomationStore.Condition(ref, kind, spec.value, spec.operator, spec.label,
                !"changed_within".equals(kind) && !"status_eq".equals(spec.kind) && !EventProperties.isEvent(ref)
                && !ButtonProperties.isButton(ref) && !AlarmProperties.isAlarm(ref)
                && !GestureProperties.isGesture(ref) ? previous.holdMs : 0L);
        // The updated list is written back through ConditionWriter, and the refresh runs only
        // after the write.
        conditions.set(index, updated);
        ConditionWriter.write(rule, conditions);
        refresh[0].run();
    }

    private static void addAutomationReference(AutomationStore.Rule rule, List list, Runnable refresh,
                                               DialogInterface dialog, int which) {
        // The reference is "automation:" plus the id of the rule at the chosen position. It is
        // appended without checking for an existing entry.
        rule.references.add("automation:" + ((AutomationStore.Rule) list.get(which)).id);
        refresh.run();
    }

    private void scrollToBottom(ListView view) {
        // Scrolls only while editing with auto scroll on, and only for the current list view. An
        // empty list is skipped because the last index would be -1.
        if (editing && autoScroll && view == listView && view.getCount() > 0) {
            view.setSelection(view.getCount() - 1);
        }
    }

    private void updateChipSelection(EditText target, List<String> labels, String[] selectedLabel, List<String> values, List<TextView> chips) {
        String current = target.getText().toString().trim();
        // labels and values are parallel lists. A trimmed text that matches no label gives -1,
        // which clears the selected value and deactivates every chip.
        int selected = labels.indexOf(current);
        selectedLabel[0] = selected < 0 ? "" : values.get(selected);
        for (int i = 0; i < chips.size(); i++) {
            TextView chip = chips.get(i);
            boolean active = i == selected;
            chip.setSelected(active);
            chip.setBackgroundResource(active
                    ? R.drawable.bg_automation_chip_selected
                    : R.drawable.bg_automation_card);
            chip.setTextColor(ViewFactory.themedContext(activity).getResources()
                    .getColor(active ? R.color.white : R.color.text));
        }
    }

    private static final class IndexHolder {
        final int index;

        IndexHolder(int index) {
            this.index = index;
        }
    }

    /**
     * Bundles the kind, value, operator and label used to rebuild a condition in replaceCondition.
     */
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

    private View buildBranchSection(AutomationStore.Rule rule) {
        LinearLayout branchLayout = ViewFactory.createColumn(activity);

        LinearLayout headerRow = ViewFactory.createRow(activity);
        headerRow.setGravity(Gravity.TOP);
        // A width of 0 with weight 1 splits the row evenly across the three step headers. -2 is
        // WRAP_CONTENT.
        headerRow.addView(buildStepHeader(1, R.drawable.ic_equalizer, "\u68c0\u67e5\u6761\u4ef6", "\u7cfb\u7edf\u5148\u5224\u65ad\u6267\u884c\u6761\u4ef6\u662f\u5426\u6ee1\u8db3"), new LinearLayout.LayoutParams(0, -2, 1.0f));
        // The dashed divider between headers is a fixed 18 dp wide and 3 dp high.
        headerRow.addView(buildDashedDivider(), new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 18), ViewFactory.dpToPx(activity, 3)));
        headerRow.addView(buildStepHeader(2, R.drawable.ic_auto_branch, "\u6761\u4ef6\u6ee1\u8db3\u65f6", "\u8fdb\u5165\u201c\u6ee1\u8db3\u65f6\u6267\u884c\u201d\u6216\u5224\u65ad\u5206\u652f\u6761\u4ef6"), new LinearLayout.LayoutParams(0, -2, 1.0f));
        headerRow.addView(buildDashedDivider(), new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 18), ViewFactory.dpToPx(activity, 3)));
        headerRow.addView(buildStepHeader(3, R.drawable.ic_shield, "\u6761\u4ef6\u4e0d\u6ee1\u8db3\u65f6", "\u8fdb\u5165\u201c\u4e0d\u6ee1\u8db3\u65f6\u6267\u884c\u201d\uff08\u5982\u679c\u6709\uff09"), new LinearLayout.LayoutParams(0, -2, 1.0f));
        branchLayout.addView(headerRow);

        // The branch mode line is shown only when the rule has branches. It reflects
        // runAllMatching.
        if (!rule.branches.isEmpty()) {
            TextView modeText = ViewFactory.createSecondaryText(activity, rule.runAllMatching
                    ? "\u6309\u987a\u5e8f\u6267\u884c\u6240\u6709\u6ee1\u8db3\u7684\u5206\u652f"
                    : "\u6309\u987a\u5e8f\u5224\u65ad\uff0c\u53ea\u6267\u884c\u9996\u4e2a\u6ee1\u8db3\u7684\u5206\u652f");
            LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(-1, -2);
            modeParams.topMargin = ViewFactory.dpToPx(activity, 12);
            branchLayout.addView(modeText, modeParams);
        }

        return branchLayout;
    }

    private void applyRunSettings(AutomationStore.Rule rule, Runnable refresh) {
        showRuleEditor(rule, refresh);
    }

    interface TriggerCallback {
        void accept(AutomationStore.PropertyRef ref);
    }

    /**
     * Builds the dialog that maps a slot to a property ID and/or name for the current car. The ID
     * and name drafts persist in EvccPropertyStore while typing.
     */
    private void buildPropertyMappingEditor(String vehicleId, String slotLabel, TextView parentView,
                                            DialogWrapper parentDialog, TriggerCallback refresh,
                                            String currentStatus, List<EvccPropertyRecord> records) {
        LinearLayout layout = ViewFactory.createColumn(activity);
        EvccPropertyStore cache = new EvccPropertyStore(activity);
        String carId = CarSession.getCurrent().key;
        layout.addView(ViewFactory.createDialogTitle(activity, "\u914d\u7f6e\u201c" + slotLabel + "\u201d"));
        layout.addView(ViewFactory.createBodyText(activity, currentStatus
                + "\n\u586b\u5199\u5c5e\u6027 ID \u6216\u82f1\u6587\u6807\u8bc6\uff0c\u81f3\u5c11\u586b\u4e00\u9879\uff1b\u4e24\u9879\u90fd\u586b\u65f6\u9700\u5339\u914d\u540c\u4e00\u5c5e\u6027\u3002"));

        layout.addView(ViewFactory.createSecondaryText(activity, "\u672c\u8f66\u5c5e\u6027 ID"));
        EditText idInput = ViewFactory.createTextField(activity, "\u5341\u8fdb\u5236\u6216 0x \u5341\u516d\u8fdb\u5236 ID\uff0c\u53ef\u7559\u7a7a");
        String savedField = cache.loadPending(CarSession.getCurrent().key, vehicleId);
        AutomationStore.PropertyRef savedRule = cache.loadOverride(CarSession.getCurrent().key, vehicleId);
        // A pending draft ID wins over the saved override's ID. The field stays empty only when
        // neither exists.
        idInput.setText(savedField.isEmpty() ? savedRule == null ? "" : String.valueOf(savedRule.id) : savedField);
        idInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        layout.addView(idInput, ViewFactory.createItemParams(activity, true));

        EditText nameInput = ViewFactory.createTextField(activity, "\u82f1\u6587\u6807\u8bc6\uff0c\u4f8b\u5982 CURRENT_GEAR");
        String savedName = cache.loadPending(carId, vehicleId + "/name");
        nameInput.setText(savedName.isEmpty() ? (savedRule == null ? "" : savedRule.name) : savedName);
        // The name is cleared when a pending draft ID parses to a different ID than the saved
        // override, or fails to parse. This keeps the name from describing a different property
        // than the ID.
        if (savedRule != null && !savedField.isEmpty()) try {
            if (IdParser.parseAttributeId(savedField) != savedRule.id) nameInput.setText("");
        } catch (Exception ignored) {
            nameInput.setText("");
        }
        layout.addView(ViewFactory.createBodyText(activity, "\u82f1\u6587\u6807\u8bc6\uff08\u53ef\u9009\uff09"));
        layout.addView(nameInput, ViewFactory.createItemParams(activity, true));
        // Every keystroke in the name field is stored as a pending draft under the vehicle ID plus
        // "/name".
        nameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence sequence, int start, int count, int offset) {}

            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                cache.savePending(carId, vehicleId + "/name", sequence.toString());
            }

            public void afterTextChanged(Editable editable) {}
        });
        TextView status = ViewFactory.createBodyText(activity,
                "\u586b\u5199\u540e\u4f1a\u5148\u8ba9 EVCC \u8fd4\u56de\u5e76\u786e\u8ba4\u540d\u79f0\u3001\u6765\u6e90\u3001\u533a\u57df\u3001\u7c7b\u578b\u3001\u8bfb\u5199\u80fd\u529b\u3001\u5f53\u524d\u503c\u548c\u5355\u4f4d\uff1b\u9a8c\u8bc1\u6210\u529f\u540e\u624d\u80fd\u9009\u62e9\u3002");
        layout.addView(status);
        String[] copyText = {""};
        View copyButton = addTile(layout, "\u590d\u5236\u8bfb\u53d6\u53cd\u9988", "\u590d\u5236\u672c\u6b21\u67e5\u8be2\u3001\u8f66\u578b\u3001\u7248\u672c\u53ca EVCC \u8fd4\u56de\u8be6\u60c5\uff0c\u65b9\u4fbf\u53cd\u9988\u6392\u67e5", () -> copyFeedback(copyText));
        // Copying stays disabled until setCopyText supplies report text.
        copyButton.setEnabled(false);
        Consumer<String> setCopyText = value -> setChoice(copyText, status, copyButton, value);
        // A report is built up front when records are given, or when the status is neither of the
        // two listed texts.
        if (records != null || !("\u5c1a\u672a\u914d\u7f6e\u672c\u8f66\u578b\u7684\u5c5e\u6027\u6620\u5c04".equals(currentStatus) || "\u4fee\u6539\u672c\u8f66\u578b\u7684\u5c5e\u6027\u6620\u5c04".equals(currentStatus)))
            Consumers.accept(setCopyText, buildReport(carId, idInput.getText().toString(), nameInput.getText().toString(), currentStatus, records));
        // Any edit to either field drops the report and disables copying, since the report no
        // longer matches the inputs.
        TextWatcher editedWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                copyText[0] = ""; copyButton.setEnabled(false); status.setText("\u8f93\u5165\u5df2\u6539\u53d8\uff0c\u8bf7\u4fdd\u5b58\u5e76\u91cd\u65b0\u8bfb\u53d6\u4ee5\u83b7\u53d6\u53cd\u9988\u3002");
            }
            public void afterTextChanged(Editable s) {}
        }; idInput.addTextChangedListener(editedWatcher); nameInput.addTextChangedListener(editedWatcher);

        addTile(layout, "\u524d\u5f80 EVCC \u5c5e\u6027", "EVCC 3.1.6 \u6ca1\u6709\u516c\u5f00\u5c5e\u6027\u9875\u76f4\u8fbe\u5165\u53e3\uff1b\u5c06\u6253\u5f00 EVCC\uff0c\u8bf7\u624b\u52a8\u8fdb\u5165\u201c\u5c5e\u6027\u201d\u9875\u641c\u7d22\u5e76\u590d\u5236 ID", this::showEvccStatus);
        // The authorization tile is offered only for the two listed status texts.
        if ("\u672a\u6388\u6743\u76ee\u5f55\u6216\u5c5e\u6027\u8bfb\u53d6".equals(currentStatus) || "EVCC \u672a\u8fde\u63a5".equals(currentStatus))
            addTile(layout, "\u524d\u5f80 EVCC \u5f00\u653e API \u6388\u6743", "\u5148\u5141\u8bb8\u76ee\u5f55\u3001\u5c5e\u6027\u8bfb\u53d6\u548c\u76d1\u542c\uff0c\u518d\u8fd4\u56de\u7ee7\u7eed", this::openEvccAuthorization);
        // Single-element arrays let the watcher, validation callback and lambdas share and update
        // the same values.
        boolean[] manualTouched = {false};
        DialogWrapper[] dialogHolder = {null};
        long[] pendingHoldMs = {0};
        TextWatcher watcher = new NameLookupWatcher(this, cache, carId, vehicleId, nameInput, pendingHoldMs, dialogHolder, idInput, status);
        idInput.addTextChangedListener(watcher);
        // Validation runs against both fields, since at least one must be filled and both must
        // match the same property when given.
        FormValidation.bind(layout, () -> validatePropertyId(idInput, nameInput));
        // The holder is filled only after showDialog2 returns, so callbacks must read it when they
        // run, not when they are created.
        dialogHolder[0] = showDialog2("\u7f16\u8f91\u672c\u8f66\u5c5e\u6027 ID", CarSession.getCurrent().displayName + " \u00b7 " + slotLabel, layout,
                "\u4fdd\u5b58\u5e76\u91cd\u65b0\u8bfb\u53d6", "\u53d6\u6d88", () -> validatePropertyInput(setCopyText, carId, idInput, nameInput, status, manualTouched, pendingHoldMs, copyText, copyButton, dialogHolder, vehicleId, slotLabel, cache, parentView, parentDialog, refresh));
    }
}
