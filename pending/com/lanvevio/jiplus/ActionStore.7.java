package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class ActionStore {
    /**
     * Upper bound in milliseconds for a rule's hold time (3,600,000 ms is one hour).
     */
    private static final int ACTION_DELAY_MAX_MS = 3_600_000;

    private boolean dirty;
    private Consumer<String> messageListener;
    private DialogWrapper activeDialog;
    private AutomationRunner runner;
    private LinearLayout rootLayout;
    private String searchText = "";
    private final Map<String, RuleDraft> drafts = new HashMap<>();
    private final Set<String> selectedIds = new HashSet<>();
    private String activeRuleId = "";
    private final Map<String, Runnable> cardRefreshers = new HashMap<>();
    private final Map<String, TextView> historyLabels = new HashMap<>();
    private Map<String, RunHistory.Entry> runHistory = new HashMap<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private final Map<String, TextView> statusLabels;
    private final Map<String, TextView> stopButtons;
    final Activity activity;
    final KnobService knobService;
    private final KeyBindings keyBindings;
    private final AutomationStore ruleStore;

    interface ResultCallback {
        void accept(ConditionSpec spec);
    }

    interface TriggerCallback {
        void onPicked(AutomationStore.Property property);
    }

    interface RuleConsumer {
        void accept(AutomationStore.Rule rule) throws Exception;
    }

    private interface TextCallback {
        void onText(String value);
    }

    private enum NodeKind {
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

        final String operator;

        final String label;

        ConditionSpec(String kind, String value, String operator, String label) {
            this.kind = kind;
            this.value = value;
            this.operator = operator;
            this.label = label;
        }
    }

    private static final class IntValue {
        final int value;

        IntValue(int value) {
            this.value = value;
        }
    }

    /** Asks for a property's raw value to match and hands it to {@code onValue}. */
    private void showMatchDialog(String title, String initialValue, TextCallback onValue) {
        LinearLayout body = ViewFactory.createColumn(activity);
        EditText input = ViewFactory.createTextField(activity, "填写属性原始值");
        input.setText(initialValue);
        body.addView(input, ViewFactory.createItemParams(activity, true));
        body.addView(ViewFactory.createBodyText(activity, "使用属性列表显示的原始值，不按中文名称猜值。数值 1 与 1.0 视为相等。"));
        InputValidator.addLengthCheck(body, input, 0, 256, "匹配值最多 256 个字符；留空表示不限");
        showDialog2(title, "匹配条件", body,
                "下一步", "取消", () -> ActionStore.this.checkTextValue(input, onValue));
    }

    /** Lays out the property cards in rows: two per row, one or four per row in landscape. */
    private void buildActionGrid(LinearLayout body, String[] keys, String[] names, int[] icons, int[] tints,
            DialogWrapper[] pickerDialog, TriggerCallback onPicked) {
        // Landscape uses one column while running and four otherwise; portrait always uses two.
        int columns = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? (isRunning() ? 1 : 4) : 2;
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            // A new row starts at every multiple of columns. Because i == 0 always starts one, row
            // is set before the first addView below.
            if (i % columns == 0) {
                row = ViewFactory.createRow(activity);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = ViewFactory.dpToPx(activity, 12);
                body.addView(row, rowParams);
            }
            // Whether a card counts as configured depends on a stored override for names[i] under
            // the current vehicle, not on keys[i].
            boolean enabled = new EvccPropertyStore(activity).loadOverride(CarSession.getCurrent().vehicleId, names[i]) != null;
            String hint = enabled ? "点击读取 · 长按修改属性" : "未配置 · 点击填写属性";
            // The lambda needs an effectively final copy of the loop index.
            int index = i;
            View card = createCard(keys[i], hint,
                    icons[i], tints[i], (v) -> bindCondition(names, index, keys, pickerDialog, onPicked, v));
            card.setOnLongClickListener(new LongClickBinding(this, names, i, keys, pickerDialog, onPicked));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0,
                    isRunning() ? LinearLayout.LayoutParams.WRAP_CONTENT : ViewFactory.dpToPx(activity, 132), 1f);
            // Only cards after the first in a row get a left gap, so the row's first card sits
            // flush with the edge.
            if (i % columns > 0) cardParams.leftMargin = ViewFactory.dpToPx(activity, 12);
            row.addView(card, cardParams);
        }
        // Pad the last row with empty cells so its cards keep the same width.
        int leftover = keys.length % columns;
        if (leftover != 0 && row != null) {
            for (int i = leftover; i < columns; i++) {
                View placeholder = new View(activity);
                LinearLayout.LayoutParams ph = new LinearLayout.LayoutParams(0, 1, 1f);
                ph.leftMargin = ViewFactory.dpToPx(activity, 12);
                row.addView(placeholder, ph);
            }
        }
    }

    /** Deletes the rule only after a confirmation. */
    private void confirmDeleteRule(String ruleId, String name) {
        showConfirm("删除自动执行", name, "绑定到它的按键将不再运行这条规则。", "删除", true, () -> removeRule(ruleId));
    }

    /** Summarises the first two actions of a group, with a hint to open the full list when there are more. */
    private View buildStepSummary(List<String> actions, boolean accented, String extraNote) {
        LinearLayout body = ViewFactory.createColumn(activity);
        int color = accented ? -39325 : -13060281;
        if (actions.isEmpty()) {
            body.addView(newSecondaryText("尚未添加动作", R.dimen.car_text_card_title));
        }
        // At most the first two actions are drawn; longer lists get the ellipsis and step count
        // added below.
        for (int i = 0; i < Math.min(2, actions.size()); i++) {
            String stored = actions.get(i);
            String rendered = describeAction(stored);
            // Curly quotes are swapped for corner brackets before the text is shown.
            rendered = rendered.replace("“", "「").replace("”", "」");
            // Step numbers appear only when the group holds more than one action.
            if (actions.size() > 1) {
                rendered = (i + 1) + " · " + rendered;
            }
            // extraNote belongs to the first row only; a repeat step replaces it with its own
            // detail.
            String text = i == 0 ? extraNote : "";
            if (RepeatStep.isRepeatStep(stored)) {
                try {
                    RepeatStep repeat = RepeatStep.parse(stored);
                    StringBuilder detail = new StringBuilder("每一轮：");
                    // Up to three inner steps are listed. Example: 5 steps show 1 to 3 followed by
                    // "其余 2 步".
                    for (int j = 0; j < Math.min(3, repeat.steps.size()); j++) {
                        detail.append("\n")
                                .append(j + 1).append(" · ")
                                .append(describeAction(repeat.steps.get(j)));
                    }
                    if (repeat.steps.size() > 3) {
                        detail.append("\n其余 ")
                                .append(repeat.steps.size() - 3)
                                .append(" 步 · 点击查看");
                    }
                    detail.append("\n重复结束后继续下一步");
                    text = detail.toString();
                } catch (Exception ignored) {
                }
            }
            // Repeat blocks and logic steps keep their own accent colour.
            boolean rowAccented = RepeatStep.isRepeatStep(stored) || DelayCodec.isLogicStep(stored);
            int glyphColor = rowAccented ? -8365093 : color;
            Context context = ViewFactory.themedContext(activity);
            // Checks run in this order, so a repeat step gets the clock icon even if another test
            // would also match.
            String icon = RepeatStep.isRepeatStep(stored)
                    ? "clock"
                    : DelayCodec.isLogicStep(stored)
                    ? "logic"
                    : AutomationActions.isSayAction(stored)
                    ? "speaker"
                    : stored.startsWith("automation-wait:")
                    ? "clock"
                    : "play";
            View row = CardViews.createInfoRow(context, icon, glyphColor, rendered, text, 44);
            if (RepeatStep.isRepeatStep(stored)) {
                int padding = ViewFactory.dpToPx(activity, 12);
                row.setPadding(padding, padding, padding, padding);
                row.setBackground(CanvasView.createRoundedBackground(
                        CardViews.chooseCardColor(ViewFactory.themedContext(activity)), -8365093,
                        ViewFactory.dpToPx(activity, 12)));
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) rowParams.topMargin = ViewFactory.dpToPx(activity, 14);
            body.addView(row, rowParams);
        }
        if (actions.size() > 2) {
            ImageView ellipsis = CardViews.createIconView(ViewFactory.themedContext(activity), "more", color, 40);
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                    ViewFactory.dpToPx(activity, 40),
                    ViewFactory.dpToPx(activity, 28));
            ep.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(ellipsis, ep);
            body.addView(newSecondaryText("共 " + actions.size() + " 步 · 点此查看完整顺序", R.dimen.car_text_secondary));
        }
        return body;
    }

    /** Reads and validates the hold and cooldown seconds, returning whether the dialog may close. */
    private static boolean applyTimeInput(boolean instant, AutomationStore.Rule rule, EditText holdInput,
            EditText cooldownInput, Switch onTransitionSwitch, String[] selectedPolicy, Runnable onApplied,
            TextView errorView) {
        try {
            // Seconds are parsed exactly and scaled to milliseconds; longValueExact throws on any
            // fraction left over, so "1.5" gives 1500 but "1.2345" gives 1234.5 and is rejected,
            // which is the "at most three decimals" rule in the error text. Instant rules force
            // hold to 0, and rules whose spec needs no hold keep their stored holdMs untouched.
            long parsedHoldMs = instant ? 0L : rule.toEvalSpec().needsHold()
                    ? new BigDecimal(holdInput.getText().toString().trim()).multiply(new BigDecimal(1000))
                    .longValueExact()
                    : rule.holdMs;
            long parsedSilenceMs = new BigDecimal(cooldownInput.getText().toString().trim())
                    .multiply(new BigDecimal(1000)).longValueExact();
            // Accepted ranges: hold 0 to 3,600,000 ms (one hour); cooldown at least 30,000 ms (30
            // s) for instant rules or 0 otherwise, and at most 86,400,000 ms (24 h). Empty or
            // non-numeric input fails in the BigDecimal constructor and takes the same error path.
            if (parsedHoldMs < 0 || parsedHoldMs > ACTION_DELAY_MAX_MS
                    || parsedSilenceMs < (instant ? 30000 : 0)
                    || parsedSilenceMs > 86400000L) {
                throw new IllegalArgumentException();
            }
            // The rule is written only after every check passes, so rejected input leaves it
            // exactly as it was.
            rule.holdMs = parsedHoldMs;
            rule.cooldownMs = parsedSilenceMs;
            // The every-change switch is read only for "equals" rules; for other types the flag
            // keeps its previous value.
            if ("equals".equals(rule.type)) rule.onEveryChange = onTransitionSwitch.isChecked();
            rule.executionPolicy = selectedPolicy[0];
            onApplied.run();
            return true;
        } catch (Exception error) {
            errorView.setText("请填写范围内的秒数，最多三位小数");
            return false;
        }
    }

    private void onDoneClick(View view) {
        clearDialogs();
    }

    /** Edits a copy of the branch's condition, then applies it to the branch. */
    private void showBranchDialog(AutomationStore.Rule[] providerRef, Runnable[] onChanged) {
        // The dialog edits a copy, so cancelling leaves the branch's rule unchanged.
        AutomationStore.Rule draft = cloneNode(providerRef[0]);
        runWithoutAction(draft, () -> selectRuleEntry(providerRef, draft, onChanged), "分支条件");
    }

    /** Hands the trimmed input to the callback; on error shows the message and keeps the dialog open. */
    private static boolean submitText(TextCallback onValue, EditText input, TextView errorView) {
        try {
            onValue.onText(input.getText().toString().trim());
            return true;
        } catch (Exception error) {
            errorView.setText(error.getMessage());
            return false;
        }
    }

    /** Refreshes the state line and the start/pause row of the rule menu. */
    private void updateMenuState(TextView stateView, String[] overrideText, AutomationStore.Rule rule,
            View[] toggleRow, boolean[] checking) {
        // A non-empty override text wins over the computed state. overrideText[0] must not be
        // null.
        stateView.setText(!overrideText[0].isEmpty() ? overrideText[0] : describeKnobState(rule.ruleId));
        View row = toggleRow[0];
        if (row != null) {
            ((TextView) row.findViewById(R.id.fn_menu_row_title))
                    .setText(checking[0] ? "正在检查…" : rule.enabled ? "暂停" : "开启");
            ((TextView) toggleRow[0].findViewById(R.id.fn_menu_row_hint))
                    .setText(rule.enabled
                    ? "停止后续自动执行，配置会保留"
                    : "点这里开始；会先检查必要授权");
        }
    }

    /** Creates a rule of the trigger type picked from the list. */
    private void onTriggerTypeChosen(DialogInterface dialog, int which) {
        // which is the position in the trigger list, so this order must match that list. Any index
        // from 4 up creates an "equals" rule.
        if (which == 0) {
            createRule("daily", "每天打开应用", true);
        } else if (which == 1) {
            createRule("boot", "开机后打开应用", true);
        } else if (which == 2) {
            createRule("interval", "间隔执行", false);
        } else if (which == 3) {
            createRule("changed", "属性变化时执行", false);
        } else {
            createRule("equals", "车辆状态达到条件时执行", false);
        }
    }

    /** Adds a repeat block after checking that its encoded form parses back. */
    private void addRepeatStep(RepeatStep repeat, List<String> actions, Runnable onAdded) {
        try {
            // Encoding and parsing again ensures only blocks that round-trip are stored. On
            // failure nothing is added and onAdded is not run.
            String encoded = repeat.encode();
            RepeatStep.parse(encoded);
            actions.add(encoded);
            onAdded.run();
        } catch (Exception error) {
            showToast(error.getMessage());
        }
    }

    private void scheduleDeferred(AutomationStore.Rule rule, Runnable onDone) {
        scheduleAction(rule, false, onDone);
    }

    /** Closes the open picker and hands the chosen condition on. */
    private static void dismissAndDeliver2(DialogWrapper[] refs, ResultCallback onPicked, ConditionSpec spec) {
        // The holder can still be empty if the picker has not been stored yet, in which case
        // delivery happens without a dismiss.
        DialogWrapper dialog = refs[0];
        if (dialog != null) dialog.dismiss();
        onPicked.accept(spec);
    }

    /** Shows the actions of one branch in order, with a button to add the next step. */
    private void showActionOrder(AutomationStore.Rule rule, String branch, Runnable onDone) {
        List<String> actions = RuleBranches.actionsOf(rule, branch);
        // A branch counts as "else" either by its exact name or by the "branch-else:" prefix.
        boolean elseBranch = "else".equals(branch) || branch.startsWith("branch-else:");
        LinearLayout body = ViewFactory.createColumn(activity);
        TextView info = ViewFactory.createBodyText(activity, "长按卡片可调整组内顺序。"
                + (rule.singleGroup ? ""
                : "拖到画布里的其他执行组可移动；点卡片也可选择“移动到其他执行组”。移到动作卡片时插在它前面，移到组卡片时放在末尾。"));
        info.setBackgroundResource(R.drawable.bg_automation_info);
        int padding = ViewFactory.dpToPx(activity, 18);
        info.setPadding(padding, padding, padding, padding);
        body.addView(info);
        TextView addButton = ViewFactory.createButton(activity, "＋ 添加下一步", true);
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 76));
        addParams.topMargin = ViewFactory.dpToPx(activity, 18);
        body.addView(addButton, addParams);
        LinearLayout list = ViewFactory.createColumn(activity);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listParams.topMargin = ViewFactory.dpToPx(activity, 8);
        body.addView(list, listParams);
        // The rebuild callback refers to itself, so it is kept in a one-element holder.
        Runnable[] rebuild = {null};
        (rebuild[0] = () -> buildActionSorter(list, actions, addButton, rule, branch, rebuild, onDone)).run();
        // Filled once the dialog exists. The add handler reads it later, and it stays null if
        // showDialogTracked returned null.
        DialogWrapper[] dialogRef = {null};
        addButton.setOnClickListener(v -> addAction(actions, rule, dialogRef, rebuild, v));
        DialogWrapper dialog = showDialogTracked("then".equals(branch) ? "动作 · 执行顺序"
                : RuleBranches.titleOf(rule, branch) + " · 动作顺序",
                elseBranch
                ? "只有条件可靠读到且明确不满足时才执行"
                : "大卡片从上到下依次执行 · 长按拖动排序",
                body, "完成", "取消", () -> runThenTrue(onDone));
        dialogRef[0] = dialog;
        if (dialog != null) {
            TextView cancel = (TextView) dialog.findView(R.id.full_page_cancel);
            if (cancel != null) {
                cancel.setText("取消");
            }
        }
    }

    /** Stores the edited draft and moves on to the step the editor asked for. */
    private void onEditorResult(RuleEditor.Result result) {
        AutomationStore.Rule rule = result.rule;
        try {
            // The draft must be stored before moving on. If RuleDraft.create fails, the toast is
            // shown and no next step opens.
            drafts.put(rule.ruleId, RuleDraft.create(activity, rule, result.snapshot));
        } catch (Exception error) {
            showToast(error.getMessage());
            return;
        }
        // "review" commits and "condition" opens the condition dialog; any other value, including
        // null, goes to the trigger editor.
        if ("review".equals(result.next)) {
            commitRule(rule);
            return;
        }
        if ("condition".equals(result.next)) {
            showConditionDialog(rule, () -> deleteRuleWithConfirm(rule));
            return;
        }
        editTrigger(rule, () -> deleteWithConfirm(rule));
    }

    /** Label for a raw property value: a listed option, yes/no for booleans, or the value itself. */
    private String describeValue(AutomationStore.Property property, String value) {
        // Options are "value=label" or "value:label", with '=' taking precedence. Example: option
        // "1=开" with value "1" yields the label for "开".
        for (String option : property.options) {
            String trimmed = option.trim();
            int separator = trimmed.indexOf('=');
            if (separator < 0) {
                separator = trimmed.indexOf(':');
            }
            // separator > 0 skips options with an empty key or no separator at all.
            if (separator > 0 && trimmed.substring(0, separator).trim().equals(value)) {
                return ValueLabels.format(property, value, trimmed.substring(separator + 1).trim());
            }
        }
        if ("BOOLEAN".equals(ValueTypes.typeName(property.valueType))) {
            // Booleans accept "true"/"false" in any case, or "1"/"0".
            if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
                return "是";
            }
            if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
                return "否";
            }
        }
        // A value that matches no option falls back to the preset label, or is shown as is.
        return value.equals(property.presetValue) ? property.presetLabel : value;
    }

    /** Builds the card of one rule with its status, history and action buttons. */
    private void addRuleCard(CardSorter sorter, AutomationStore.Rule rule) {
        LinearLayout card = ViewFactory.createColumn(activity);
        card.setBackgroundResource(R.drawable.bg_card);
        int padding = ViewFactory.dpToPx(activity, 20);
        card.setPadding(padding, ViewFactory.dpToPx(activity, 18), padding, ViewFactory.dpToPx(activity, 18));
        card.setClickable(true);
        card.setFocusable(true);
        sorter.addItem(card, rule.ruleId);

        LinearLayout header = ViewFactory.createRow(activity);
        header.setGravity(Gravity.TOP);
        header.setOrientation(LinearLayout.VERTICAL);
        TextView title = ViewFactory.createDialogTitle(activity, rule.name);
        TextStyler.applyTextSize(title, R.dimen.car_text_card_title);
        title.setMinWidth(0);
        header.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The status pill is highlighted only for enabled rules from a supported source that are
        // not manual.
        TextView statusButton = ViewFactory.createButton(activity, describeStatus(rule),
                rule.enabled && ruleStore.isSupported(rule.source) && !"manual".equals(rule.type));
        // The pill is display only; keeping it unclickable and unfocusable lets taps reach the
        // card.
        statusButton.setClickable(false);
        statusButton.setFocusable(false);
        TextStyler.applyTextSize(statusButton, R.dimen.car_text_secondary);
        statusButton.setMinHeight(ViewFactory.dpToPx(activity, 36));
        statusButton.setMinWidth(0);
        statusButton.setPadding(ViewFactory.dpToPx(activity, 8), 0, ViewFactory.dpToPx(activity, 8), 0);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = ViewFactory.dpToPx(activity, 8);
        header.addView(statusButton, statusParams);
        card.addView(header);

        TextView historyText = ViewFactory.createSecondaryText(activity,
                RunHistory.entryFor(runHistory, rule.ruleId).summary());
        TextStyler.applyTextSize(historyText, R.dimen.car_text_secondary);
        historyText.setMinHeight(ViewFactory.dpToPx(activity, 36));
        historyText.setTextColor(ThemeColors.accent(activity));
        historyText.setOnClickListener(v -> showSceneReference(rule, v));
        card.addView(historyText);
        // The label is stored by rule id, so rebuilding a card replaces the earlier entry.
        historyLabels.put(rule.ruleId, historyText);

        TextView summaryText = ViewFactory.createBodyText(activity, describeItem(rule));
        TextStyler.applyTextSize(summaryText, R.dimen.car_text_body);
        summaryText.setPadding(0, ViewFactory.dpToPx(activity, 6), 0, 0);
        card.addView(summaryText);

        TextView stateText = ViewFactory.createSecondaryText(activity,
                describeKnobState(rule.ruleId).replace("\n", " · "));
        TextStyler.applyTextSize(stateText, R.dimen.car_text_secondary);
        stateText.setPadding(0, ViewFactory.dpToPx(activity, 2), 0, 0);
        card.addView(stateText);
        statusLabels.put(rule.ruleId, stateText);

        ViewGroup buttons = new WrappingRow(ViewFactory.themedContext(activity));
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = ViewFactory.dpToPx(activity, 10);
        card.addView(buttons, buttonsParams);

        View runOnce = createChip("运行一次", true);
        runOnce.setOnClickListener(v -> onRuleRefresh(rule, stateText, v));
        buttons.addView(runOnce);
        // Manual rules show their own paused flag; the others show whether they are enabled.
        TextView enabledButton = createChip(
                ("manual".equals(rule.type) ? rule.paused : !rule.enabled) ? "开启" : "暂停", false);
        enabledButton.setOnClickListener(v -> onConditionClick(rule, stateText, v));
        buttons.addView(enabledButton);
        TextView stopButton = createChip("停止本次", false);
        stopButton.setContentDescription("停止本次执行：" + rule.name);
        stopButton.setOnClickListener(v -> clearSummary(rule, stateText, stopButton, v));
        KnobService service = knobService;
        // The stop chip appears only while the service reports this rule as running; with no
        // service it stays hidden.
        stopButton.setVisibility(service == null || !service.isRuleRunning(rule.ruleId) ? View.GONE : View.VISIBLE);
        buttons.addView(stopButton);
        // Stored by rule id so later state changes can show or hide this chip.
        stopButtons.put(rule.ruleId, stopButton);
        buttons.addView(createActionButton("修改", () -> removeCardFor(rule)));
        buttons.addView(createActionButton("更多", () -> onMoreClicked(rule)));

        // One refresher per rule id; a rebuilt card overwrites the previous refresher.
        cardRefreshers.put(rule.ruleId, new CardRefresher(this, enabledButton, rule, statusButton, stateText));
        // Each child is bound with the card as its item, so the card can be dragged from its
        // header, title, summary or state line as well as its body.
        sorter.bindDragSource(card, card, rule.name);
        sorter.bindDragSource(title, card, rule.name);
        sorter.bindDragSource(summaryText, card, rule.name);
        sorter.bindDragSource(stateText, card, rule.name);
        sorter.bindDragSource(header, card, rule.name);
    }
}
