package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Builds and shows the rule editor pages and their step and value pickers. All methods build views
 * on the given activity, so they run on its UI thread.
 */
final class ActionStore {
    private static final String OPERATION_NOT_EQUAL = "neq";
    private static final String SCENE_TITLE = "场景名称";
    private static final String FLOW_CANVAS = "流程画布";
    private static final String LOGIC_ANY = "或";
    private static final String LOGIC_ALL = "且";
    private static final String LOGIC_EMPTY = "且／或";
    private static final String BRANCH_DEFAULT = "分支";
    private static final String ADD_BRANCH_HINT = "＋ 添加分支条件";
    private static final String BRANCH_ACTION = "按不同条件执行不同动作";
    private static final String THEN_ACTION = "动作";
    private static final String NEXT_STEP_HINT = "＋ 添加下一步";
    private static final String ELSE_ACTION = "不满足时执行（可选）";
    private static final String ELSE_EMPTY_HINT = "不设置则什么也不做";
    private static final String SETTINGS_TITLE = "设置";
    private static final String RUN_SETTINGS = "运行设置";
    private static final String TRIGGER_DEVICE_BUTTON = "设备按键";
    private static final String SAVE_LABEL = "保存场景";

    /**
     * Set to 0 at the start of each list-mode editor rebuild, before the slots are added.
     */
    private int slotIndex;
    private boolean dirty;
    private boolean pendingReload;
    private String searchText;
    private PageDialog currentDialog;
    // Bumped on every editor rebuild so late results of an earlier edit can be recognised
    private long editGeneration;
    private Consumer<String> logSink;
    private RuleConsumer pendingGesture;
    private PageDialog listDialog;
    private TextView statusView;
    private String gestureLabel = "";
    private final Map<String, CardModel> actionCache = new HashMap<>();
    private final Map<String, PageDialog> openDialogs = new HashMap<>();
    private final Set<String> autoNamedRules = new HashSet<>();
    private final Map<String, TextView> valueViews = new HashMap<>();
    private boolean active = true;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    private final Map<String, TextView> statusViews;
    private final Map<String, TextView> detailViews;
    private String carKey;
    private boolean loading;
    private String carModel;
    private final Runnable refreshTask;
    private boolean useCanvas;
    final Activity activity;
    final KnobService knobService;
    private final FunctionCatalog store;
    private final RuleStore ruleStore;
    private final ValueReader valueReader;

    interface ResultCallback {
        void accept(ConditionSpec result);
    }

    interface RuleConsumer {
        void apply(RuleStore.Rule rule) throws Exception;
    }

    private interface TextViewCallback {
        void accept(TextView view);
    }

    private enum Slot {
        WHEN,
        LOGIC,
        BRANCH,
        THEN,
        ELSE,
        SETTINGS
    }

    private static final class ConditionSpec {
        final String kind;
        final String value;
        final String label;
        final String operator;

        ConditionSpec(String kind, String value, String operator, String label) {
            this.kind = kind;
            this.value = value;
            this.operator = operator;
            this.label = label;
        }
    }

    private static final class IndexHolder {
        final int index;

        IndexHolder(int index) {
            this.index = index;
        }
    }

    /**
     * Save handler that first has the background service check the rule name. busy[0] is shared
     * with the editor page so a second tap during a pending check does nothing. Whitespace-only
     * names count as empty.
     */
    private void saveWithNameCheck(boolean[] busy, RuleStore.Rule rule, EditText nameInput, TextView errorView,
            TextView statusText, PageDialog dialog, View clicked) {
        if (busy[0]) {
            return;
        }
        // The trimmed name is written into the rule before any check, so it is kept even when this
        // method returns early.
        if ((rule.name = nameInput.getText().toString().trim()).isEmpty()) {
            errorView.setText("\u8bf7\u7ed9\u8fd9\u6761\u573a\u666f\u8d77\u4e00\u4e2a\u540d\u5b57");
            return;
        }
        if (knobService == null) {
            // Without the service no name check can run, so saving stops here and busy stays
            // false.
            errorView.setText("\u540e\u53f0\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            return;
        }
        // Captured so onRuleChecked can compare it with editGeneration, which every later
        // list-mode rebuild increments.
        long generation = editGeneration;
        String name = rule.name;
        busy[0] = true;
        statusText.setText("\u6b63\u5728\u68c0\u67e5\u2026");
        knobService.checkRuleName(rule, result -> onRuleChecked(busy, statusText, dialog, generation, name,
                nameInput, errorView, rule, result));
    }

    /**
     * The holder arrays let lambdas made before the values exist see them later. callback[0] must
     * already be set, or this throws.
     */
    private static void assignAndRun(RuleStore.Rule[] target, RuleStore.Rule value, Runnable[] callback) {
        target[0] = value;
        callback[0].run();
    }

    private void editStep(RuleStore.Rule rule, Runnable onDone) {
        openStepEditor(rule, onDone);
    }

    private void closeAndShowDetail(PageDialog[] dialogs, RuleStore.Rule rule) {
        PageDialog dialog = dialogs[0];
        if (dialog != null) {
            dialog.dismiss();
        }
        showRuleDetail(rule);
    }

    /**
     * A null key also sets the flag, as does any device_operation* or device_alias* key or
     * device_profiles. Nothing here sets active back to false.
     */
    private void onPreferenceChanged(SharedPreferences preferences, String key) {
        if (key == null || key.startsWith("device_operation") || key.equals("device_profiles")
                || key.startsWith("device_alias")) {
            active = true;
        }
    }

    /**
     * Adds a property step only if the car model has not changed since the picker opened. If build
     * or check throws, the message is toasted and the list stays unchanged.
     */
    private void addPropertyStep(String modelKey, RuleStore.Property property, List list, Runnable onAdded,
            ConditionSpec spec) {
        if (!modelKey.equals(CarSession.getCurrent().modelKey)) {
            toast("\u8f66\u578b\u5df2\u5207\u6362\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165");
            return;
        }
        try {
            // Validated before it is added, so a step that fails the check never reaches the list.
            String step = new PropertyAction(property, modelKey, spec.value, spec.label).build();
            PropertyAction.check(step);
            list.add(step);
            onAdded.run();
        } catch (Exception error) {
            toast(error.getMessage());
        }
    }

    private void editTriggerSection(RuleStore.Rule rule, EditText nameInput, PageDialog[] dialogs) {
        editRuleSection(rule, nameInput, dialogs, (target, onDone) -> pickTrigger(target, onDone));
    }

    private static void selectNotEqual(String[] op, Runnable callback, View key) {
        op[0] = OPERATION_NOT_EQUAL;
        callback.run();
    }

    /**
     * Adds one step of the given kind. Any kind that is not listed falls through to the function
     * picker.
     */
    private void addStep(RuleStore.Rule rule, String kind, List<String> steps, Runnable onAdded) {
        // At most 16 steps per path. The 17th is refused with a toast.
        if (steps.size() >= 16) {
            toast("\u8fd9\u6761\u8def\u5f84\u6700\u591a\u5b89\u6392 16 \u4ef6\u4e8b");
            return;
        }
        RuleStore.Rule draft = draftFor(rule);
        draft.scope = rule.scope;
        // The draft shares this list, not a copy, so pickers given the draft can add to the same
        // steps.
        draft.thenActions = steps;
        if ("variable".equals(kind)) {
            stepPicker().pickVariable(rule, null, step -> addVariableStep(steps, onAdded, step));
        } else if ("repeat".equals(kind)) {
            stepPicker().pickRepeat(rule, null, step -> addRepeatStep(steps, onAdded, step));
        } else if ("speak".equals(kind)) {
            pickSpeechStep(draft, "automation-say:", onAdded);
        } else if ("jilisten".equals(kind)) {
            pickListenStep(draft, step -> addListenStep(steps, onAdded, step));
        } else if ("preset".equals(kind)) {
            pickPresetStep(draft, onAdded);
        } else if ("property".equals(kind)) {
            pickPropertyStep(draft, onAdded);
        } else if ("wait".equals(kind)) {
            pickWaitDuration(step -> addWaitStep(steps, onAdded, step));
        } else {
            pickFunctionStep(draft, onAdded);
        }
    }

    /**
     * Canvas mode hands off completely and does not increment editGeneration.
     */
    private void showEditor(RuleStore.Rule rule, PageDialog existing) {
        if (useCanvas) {
            showCanvasEditor(rule, existing);
            return;
        }
        // Each rebuild gets a new generation, so a name check started before it can be recognised
        // when its result arrives.
        editGeneration += 1L;
        // A new rule that still carries one of the generic template names gets a descriptive one, once
        if (rule.id == 0L && !rule.thenActions.isEmpty() && autoNamedRules.add(rule.ruleId)
                && Arrays.asList(new String[]{"\u6bcf\u5929\u6253\u5f00\u5e94\u7528",
                "\u5f00\u673a\u540e\u6253\u5f00\u5e94\u7528", "\u95f4\u9694\u6267\u884c",
                "\u5c5e\u6027\u53d8\u5316\u65f6\u6267\u884c", "\u5c5e\u6027\u7b49\u4e8e\u65f6\u6267\u884c",
                "\u8f66\u8f86\u72b6\u6001\u8fbe\u5230\u6761\u4ef6\u65f6\u6267\u884c",
                "\u6211\u7684\u81ea\u52a8\u6267\u884c", "\u6211\u7684\u573a\u666f"}).contains(rule.name)) {
            // Runs at most once per ruleId. The id is added to the set before the name test, so a
            // rule first shown with a custom name is never renamed later.
            rule.name = describeRule(rule) + " \u00b7 " + describeStep(rule.thenActions.get(0));
        }
        ViewGroup content = UiKit.column(activity);
        content.addView(UiKit.caption(activity, SCENE_TITLE));
        EditText nameInput = UiKit.input(activity, "\u8d77\u4e2a\u4e00\u773c\u80fd\u770b\u61c2\u7684\u540d\u5b57");
        nameInput.setText(rule.name);
        content.addView(nameInput, UiKit.inputParams(activity, true));
        content.addView(createClickableText(FLOW_CANVAS, () -> openFlowCanvas(rule, nameInput)));
        // 2 is Configuration.ORIENTATION_LANDSCAPE: the slots and the script card go side by side
        // instead of stacked.
        boolean landscape = activity.getResources().getConfiguration().orientation == 2;
        LinearLayout columns = new LinearLayout(activity);
        columns.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout slots = UiKit.column(activity);
        slotIndex = 0;
        // One-element holder so slot actions created now can reach the dialog that is only
        // assigned further down.
        PageDialog[] dialogs = new PageDialog[1];
        dialogs[0] = null;
        TextView errorView = UiKit.heading(activity, "");
        String triggerTitle;
        String triggerDetail;
        Runnable triggerAction;
        // While a device-button gesture is pending, the trigger slot picks the gesture. For a rule
        // that is not manual, its own trigger is still described.
        if (pendingGesture != null) {
            triggerTitle = TRIGGER_DEVICE_BUTTON;
            triggerDetail = gestureLabel + (!"manual".equals(rule.type)
                    ? "\n\u5171\u7528\u89c4\u5219\u539f\u89e6\u53d1\u4fdd\u7559\uff1a" + describeRule(rule) : "");
            triggerAction = () -> pickGestureTrigger();
        } else {
            triggerTitle = "\u89e6\u53d1 \u00b7 \u4ec0\u4e48\u65f6\u5019";
            triggerDetail = describeRule(rule) + (!getOrCreateHelper(rule).detailText().isEmpty()
                    ? "\n" + getOrCreateHelper(rule).detailText() : "");
            triggerAction = () -> editTrigger(rule, nameInput, dialogs);
        }
        addSlot(slots, Slot.WHEN, "\u89e6\u53d1", triggerTitle, triggerDetail, null, triggerAction);
        // A combination overrides the any/all label. With zero or one condition the neutral label
        // is shown, because anyMatch only matters with two or more.
        String logic = rule.combination != null ? "\u7ec4\u5408"
                : rule.conditions().size() > 1 ? rule.anyMatch ? LOGIC_ANY : LOGIC_ALL : LOGIC_EMPTY;
        addSlot(slots, Slot.LOGIC, logic, "\u6267\u884c\u6761\u4ef6", null, buildConditionSummary(rule),
                () -> editConditions(rule, nameInput, dialogs));
        for (int index = 0; index < rule.branches.size(); index++) {
            RuleStore.Branch branch = rule.branches.get(index);
            int position = index;
            addSlot(slots, Slot.BRANCH, BRANCH_DEFAULT + " " + (index + 1), branch.name, describeBranch(branch), null,
                    () -> editBranch(rule, nameInput, dialogs, position));
        }
        addSlot(slots, Slot.BRANCH, BRANCH_DEFAULT,
                rule.branches.isEmpty() ? ADD_BRANCH_HINT : "\u7ba1\u7406\u5206\u652f",
                rule.branches.isEmpty() ? BRANCH_ACTION
                : (rule.runAllBranches ? "\u6240\u6709\u6ee1\u8db3\u7684\u5206\u652f\u6309\u987a\u5e8f\u6267\u884c"
                : "\u53ea\u6267\u884c\u9996\u4e2a\u6ee1\u8db3\u7684\u5206\u652f")
                + " \u00b7 \u6dfb\u52a0\u3001\u6392\u5e8f\u3001\u590d\u5236\u548c\u5220\u9664", null,
                () -> manageBranches(rule, nameInput, dialogs));
        String thenMode = rule.branches.isEmpty() ? "\u6309\u987a\u5e8f\u505a\u8fd9\u4e9b\u4e8b"
                : rule.runAfterBranches ? "\u5206\u652f\u7ed3\u675f\u540e\u90fd\u6267\u884c"
                : "\u4ee5\u4e0a\u5206\u652f\u5747\u4e0d\u6ee1\u8db3\u65f6\u6267\u884c";
        // Else steps are numbered after the then steps
        int elseStart = Math.max(1, rule.thenActions.size() + 1);
        addSlot(slots, Slot.THEN, THEN_ACTION, FlowText.summary(rule, "then") + " \u00b7 " + thenMode, null,
                buildStepList(rule.thenActions, NEXT_STEP_HINT, false, 1),
                () -> editThenActions(rule, nameInput, dialogs));
        addSlot(slots, Slot.ELSE, THEN_ACTION, ELSE_ACTION, null,
                buildStepList(rule.elseActions, ELSE_EMPTY_HINT, true, elseStart),
                () -> editElseActions(rule, nameInput, dialogs));
        addSlot(slots, Slot.SETTINGS, SETTINGS_TITLE, RUN_SETTINGS,
                "\u91cd\u590d\u89e6\u53d1\uff1a" + RepeatModes.label(rule.repeatMode), null,
                () -> editSettings(rule, nameInput, dialogs));
        LinearLayout scriptCard = buildScriptCard(rule);
        LinearLayout.LayoutParams sideParams;
        if (landscape) {
            // Landscape splits the width 2:1 between slots and script card. -1 is MATCH_PARENT and
            // -2 is WRAP_CONTENT.
            columns.addView(slots, new LinearLayout.LayoutParams(0, -2, 2.0F));
            sideParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            sideParams.leftMargin = UiKit.dp(activity, 24);
        } else {
            columns.addView(slots, new LinearLayout.LayoutParams(-1, -2));
            sideParams = new LinearLayout.LayoutParams(-1, -2);
            sideParams.topMargin = UiKit.dp(activity, 20);
        }
        columns.addView(scriptCard, sideParams);
        LinearLayout.LayoutParams columnsParams = new LinearLayout.LayoutParams(-1, -2);
        columnsParams.topMargin = UiKit.dp(activity, 20);
        content.addView(columns, columnsParams);
        content.addView(errorView);
        boolean[] busy = {false};
        String saveLabel;
        if ("manual".equals(rule.type)) {
            saveLabel = SAVE_LABEL;
        } else {
            saveLabel = "\u4fdd\u5b58\u5e76\u6682\u505c";
        }
        // An open page is reused. Its body is swapped in place and the user's scroll position in
        // the enclosing ScrollView is kept.
        if (existing != null && existing.isOpen()) {
            dialogs[0] = existing;
            LinearLayout body = (LinearLayout) existing.findView(R.id.full_page_body);
            ScrollView scroller = null;
            // The ScrollView can sit several levels above the body. The walk stops at the first
            // one, or when parents are no longer Views.
            for (ViewParent parent = body.getParent(); parent instanceof View; parent = parent.getParent()) {
                if (parent instanceof ScrollView) {
                    scroller = (ScrollView) parent;
                    break;
                }
            }
            ScrollView target = scroller;
            int scrollY = target == null ? 0 : target.getScrollY();
            body.removeAllViews();
            body.addView(content, new LinearLayout.LayoutParams(-1, -2));
            TextView okButton = (TextView) existing.findView(R.id.full_page_ok);
            okButton.setText(pendingGesture != null ? "\u52a0\u5165\u8fd9\u4e2a\u624b\u52bf" : saveLabel);
            okButton.setOnClickListener(clicked -> onSaveClicked(rule, nameInput, errorView, existing, clicked));
            if (target != null) {
                // Posted so the scroll is restored after the new content has been laid out. Set
                // right away, it would be clamped to the old height.
                target.post(() -> restoreScroll(target, scrollY));
            }
        } else {
            RuleConsumer gesture = pendingGesture;
            dialogs[0] = showFullPage(gesture != null ? "\u914d\u7f6e\u6309\u952e\u89c4\u5219"
                    : rule.id == 0L ? "\u521b\u5efa\u81ea\u52a8\u6267\u884c" : "\u7f16\u8f91\u81ea\u52a8\u6267\u884c",
                    gesture != null ? gestureLabel + " \u00b7 \u70b9\u54ea\u4e00\u680f\u6539\u54ea\u4e00\u680f"
                    : "\u89e6\u53d1\uff0f\u6267\u884c\u6761\u4ef6\uff0f\u52a8\u4f5c \u00b7 \u70b9\u54ea\u4e00\u680f\u6539\u54ea\u4e00\u680f",
                    content, pendingGesture != null ? "\u52a0\u5165\u8fd9\u4e2a\u624b\u52bf" : saveLabel, "\u8fd4\u56de",
                    () -> onDialogSave(rule, nameInput, errorView, dialogs));
        }
        // May be null if no page was shown. Handlers are only attached to a real dialog.
        PageDialog shown = dialogs[0];
        currentDialog = shown;
        if (shown != null) {
            attachEditorHandlers(shown, rule, nameInput, errorView, busy);
            trackChanges(dialogs[0], rule, nameInput);
        }
    }

    /**
     * Lets the user pick a target value for a property. Numeric properties without preset states
     * get a raw number field. All others get state chips, with the text field kept in sync.
     */
    private void showValuePicker(RuleStore.Property property, String title, String currentValue, String currentLabel,
            ResultCallback callback) {
        PageDialog[] dialogs = {null};
        ResultCallback onChosen = spec -> onSpecChosen(dialogs, callback, spec);
        boolean rawInput = PropertyTypes.isNumeric(property.dataType) && !hasPresetStates(property);
        ViewGroup content = UiKit.column(activity);
        content.addView(UiKit.heading(activity, PropertyLabels.title(property)));
        content.addView(UiKit.caption(activity,
                "\u8bbe\u4e3a \u00b7 \u7c7b\u578b\uff1a" + property.dataType
                + (property.unit.isEmpty() ? "" : " \u00b7 " + property.unit)
                + " \u00b7 \u4fee\u6539\u53c2\u6570\u4e0d\u4f1a\u6267\u884c\u8f66\u8f86\u52a8\u4f5c"));
        TextView label = UiKit.cardTitle(activity, "\u8bbe\u4e3a");
        TextSizes.apply(label, R.dimen.car_text_card_title);
        label.setContentDescription("\u8bbe\u4e3a");
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        labelParams.topMargin = UiKit.dp(activity, 12);
        content.addView(label, labelParams);
        EditText valueInput = UiKit.input(activity,
                rawInput ? "\u586b\u5199\u8981\u8bbe\u7f6e\u7684\u539f\u59cb\u503c"
                : "\u9009\u62e9\u4e0a\u65b9\u72b6\u6001\u6216\u624b\u52a8\u586b\u5199");
        if (currentValue != null) {
            valueInput.setText(currentValue);
        }
        if (rawInput) {
            // signed number, with decimals for DOUBLE values
            valueInput.setInputType(("DOUBLE".equals(PropertyAction.numberKind(property.dataType)) ? 8192 : 0) | 0x1002);
        }
        TextView valueCaption = UiKit.caption(activity,
                "\u76ee\u6807\u503c\uff08\u539f\u59cb\u503c\uff09"
                + (property.unit.isEmpty() ? "" : "\uff08" + property.unit + "\uff09"));
        LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(-1, -2);
        captionParams.topMargin = UiKit.dp(activity, 16);
        content.addView(valueCaption, captionParams);
        content.addView(valueInput, UiKit.inputParams(activity, true));
        // Holder shared by the chip updater and the confirm action, which both read or change the
        // chosen label.
        String[] selectedLabel = {currentLabel == null ? "" : currentLabel};
        if (!rawInput) {
            List<String> labels = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // options are "key=label" or "key:label"; purely numeric labels are not offered as states
            for (String option : property.options) {
                String entry = option.trim();
                int split = entry.indexOf('=');
                if (split < 0) {
                    split = entry.indexOf(':');
                }
                if (split <= 0) {
                    continue;
                }
                String key = entry.substring(0, split).trim();
                String text = entry.substring(split + 1).trim();
                if (!text.isEmpty() && !text.matches("[-+]?\\d+(?:\\.\\d+)?") && seen.add(key)) {
                    keys.add(key);
                    labels.add(StateLabels.label(property, key, text));
                }
            }
            // Boolean properties always offer true and false, unless the options already supplied
            // those keys.
            if (StateLabels.isBoolean(property)) {
                if (seen.add("true")) {
                    labels.add("\u662f");
                    keys.add("true");
                }
                if (seen.add("false")) {
                    labels.add("\u5426");
                    keys.add("false");
                }
            }
            // Booleans are chosen only through chips. The hidden field still holds the value.
            if (StateLabels.isBoolean(property)) {
                valueInput.setVisibility(View.GONE);
            }
            List<TextView> chips = new ArrayList<>();
            Runnable updateChips = new StateChipUpdater(this, valueInput, keys, selectedLabel, labels, chips);
            valueInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {}

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    updateChips.run();
                }
            });
            content.addView(UiKit.heading(activity, "\u9009\u62e9\u76ee\u6807\u72b6\u6001"),
                    new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 48)));
            // Landscape fits 4 chips per row, or 1 on a compact screen. Portrait fits 2. For
            // example, 5 states in portrait give rows of 2, 2 and 1.
            int perRow;
            if (activity.getResources().getConfiguration().orientation == 2) {
                if (isCompactScreen()) {
                    perRow = 1;
                } else {
                    perRow = 4;
                }
            } else {
                perRow = 2;
            }
            ViewGroup row = null;
            for (int index = 0; index < labels.size(); index++) {
                // Index 0 always has column 0, so row is set before its first use.
                int column = index % perRow;
                if (column == 0) {
                    row = UiKit.row(activity);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                    rowParams.topMargin = UiKit.dp(activity, 10);
                    content.addView(row, rowParams);
                }
                TextView chip = UiKit.chip(activity, labels.get(index), false);
                chip.setBackgroundResource(R.drawable.bg_automation_card);
                chip.setGravity(17);
                // Width 0 with weight 1 makes the chips in a row equal width. Only chips after the
                // first get a left gap.
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, UiKit.dp(activity, 78), 1.0F);
                if (column > 0) {
                    chipParams.leftMargin = UiKit.dp(activity, 10);
                }
                row.addView(chip, chipParams);
                chips.add(chip);
                int position = index;
                chip.setOnClickListener(clicked -> selectState(valueInput, keys, position, clicked));
            }
            // Run once after the chips exist, so the current value shows as selected on first
            // display.
            updateChips.run();
        }
        TextView errorView = UiKit.caption(activity, "");
        content.addView(errorView);
        ViewHooks.whenShown(content, () -> onValueLayout(valueInput, property));
        dialogs[0] = showFullPage(title,
                "\u8bbe\u7f6e\u76ee\u6807\u503c \u00b7 \u4e0d\u4f1a\u7acb\u5373\u6267\u884c\u8f66\u8f86\u52a8\u4f5c",
                content, "\u5b8c\u6210", "\u53d6\u6d88",
                () -> confirmValue(valueInput, property, selectedLabel, currentLabel, currentValue, onChosen, errorView));
        // Current values load only when the service exists. Results arrive through the dialogs
        // holder, which is assigned by then.
        if (knobService != null) {
            KnobClient.ValuesCallback onValues = (values, source) -> onValuesLoaded(dialogs, property, values, source);
            knobService.loadPropertyValues(String.valueOf(property.propertyId), onValues);
        }
    }
}
