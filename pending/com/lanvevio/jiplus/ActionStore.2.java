package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccValue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the automation rule editor's dialogs and popups and the import of shared rules. It keeps
 * a stack of open dialogs so back navigation can close them from the top down.
 */
final class ActionStore {
    private ScrollView scrollView;
    private boolean dirty;
    private int scrollOffset;
    private PopupController popup;
    private DialogWrapper baseDialog;
    private EditorView editorView;
    private Consumer<String> pickResultListener;
    private DialogWrapper activeDialog;
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private final Set<String> expandedKeys = new HashSet<>();
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    private String rulesSignature = "";
    private final Map<String, Runnable> refreshers = new HashMap<>();
    private final Map<String, String> errorsByRuleId;
    private String focusedRuleId;
    final Activity activity;
    final KnobService knobService;
    private final FunctionCenter functionCenter;
    private final AutomationStore automationStore;

    interface PropertyCallback {
        void onProperty(AutomationStore.PropertyRef property);
    }

    private interface TextCallback {
        void onText(String text);
    }

    private enum Section {
        WHEN,
        LOGIC,
        BRANCH,
        THEN,
        ELSE,
        SETTINGS
    }

    private static final class Token {
        final String text;
        final TokenKind kind;

        Token(String text, TokenKind kind) {
            this.text = text;
            this.kind = kind;
        }
    }

    private enum TokenKind {
        MODE,
        JOIN,
        ITEM,
        THEN,
        ELSE
    }

    private static final class ConditionInput {
        final String operator;
        final String value;
        final String value2;
        final String label;

        ConditionInput(String operator, String value, String value2, String label) {
            this.operator = operator;
            this.value = value;
            this.value2 = value2;
            this.label = label;
        }
    }

    private void showGroupMenu(String ruleId, AutomationStore.Group group) {
        showMenu(group.name, "\u81ea\u52a8\u5316\u7ec4\u53ea\u8d1f\u8d23\u6574\u7406\u5361\u7247",
                new String[]{"\u91cd\u547d\u540d\u81ea\u52a8\u5316\u7ec4", "\u53d6\u6d88\u8fd9\u4e2a\u5206\u7ec4"},
                (dialog, which) -> onGroupMenuClick(group, ruleId, dialog, which));
    }

    /** Rebuilds the change signature of the stored rules and refreshes the rule's view. */
    private void onRulesChanged(AutomationStore.Rule rule) {
        // The signature changes whenever the stored rules, the current vehicle, its state or the
        // drafts change.
        String vehicleId = CarSession.getCurrent().vehicleId;
        rulesSignature = automationStore.prefs.getString("rules", "[]") + vehicleId
                + automationStore.stateOf(vehicleId) + new DraftStore(activity).signature();
        // A rule with no registered refresher is skipped without error.
        Runnable refresher = refreshers.get(rule.id);
        if (refresher != null) {
            refresher.run();
        }
    }

    private AutomationStore.PropertyRef toPropertyRef(EvccPropertyRecord record) {
        AutomationStore.PropertyRef property = new AutomationStore.PropertyRef();
        String resolvedSource = record.resolvedSource;
        // A non-empty resolved source wins. A null or empty one falls back to the descriptor's
        // source.
        property.source = resolvedSource != null && !resolvedSource.isEmpty()
                ? record.resolvedSource : record.descriptor.source;
        EvccPropertyDescriptor descriptor = record.descriptor;
        property.canonicalId = descriptor.canonicalId;
        property.areaId = descriptor.areaId;
        property.name = descriptor.name;
        property.options.addAll(descriptor.enumOptions);
        String description = record.descriptor.description;
        // Only Chinese descriptions are shown to the user
        if (description != null && description.matches(".*[\\u4e00-\\u9fff].*")) {
            // The description is cut to the first 80 UTF-16 chars, so a 100-char description keeps
            // 80.
            property.description = description.length() > 80 ? description.substring(0, 80) : description;
        }
        ValueFormat.Spec spec = EvccFormats.specOf(record);
        boolean hasSpec = spec.isPresent();
        String displayValue = "";
        property.pattern = hasSpec ? spec.pattern : "";
        property.currentValue = formatCurrentValue(record);
        property.dataType = record.descriptor.dataType;
        property.fromEvcc = true;
        // Unit and pattern come from the live display value only for numeric properties without
        // enum options. If the record has no value, they are derived from an empty string.
        if (spec.isPresent() && DataTypes.isNumeric(property.dataType) && property.options.isEmpty()) {
            EvccValue value = record.value;
            if (value != null) {
                displayValue = value.displayValue;
            }
            String pattern = ValueFormat.patternOf(displayValue);
            String unit = ValueFormat.unitOf(displayValue);
            // Without a unit in the spec, the pattern stays the one taken from the spec.
            if (ValueFormat.hasUnit(spec)) {
                property.hasUnit = true;
                property.unit = unit;
                property.pattern = pattern;
            }
        }
        // This runs last, so a non-empty per-vehicle override replaces any description set above.
        String overrideDescription = new PropertyOverrideStore(activity)
                .descriptionFor(CarSession.getCurrent().vehicleId, property);
        if (!overrideDescription.isEmpty()) {
            property.description = overrideDescription;
        }
        return property;
    }

    private void onPropertyVerified(String key, String fallbackDescription, EvccPropertyRecord record,
            PropertyOverrideStore overrideStore, TextView statusView, DialogWrapper parentDialog,
            PropertyCallback callback, DialogWrapper verifyDialog) {
        // The result is dropped if the UI is gone or the verify dialog was closed before
        // verification returned.
        if (isUiAlive() && verifyDialog != null && verifyDialog.isShowing()) {
            AutomationStore.PropertyRef property = toPropertyRef(record);
            if (property.description.isEmpty()) {
                property.description = fallbackDescription;
            }
            if (!overrideStore.save(CarSession.getCurrent().vehicleId, key, property)) {
                showToast("\u5c5e\u6027\u5df2\u9a8c\u8bc1\uff0c\u4f46\u672c\u8f66\u8865\u5f55\u4fdd\u5b58\u5931\u8d25\uff1b\u8bf7\u68c0\u67e5\u5b58\u50a8\u7a7a\u95f4\u540e\u91cd\u8bd5");
                // When saving fails, the verify dialog stays open and the property is not applied,
                // so the user can retry.
                return;
            }
            // This is checked again because the dialog may have closed while the property was
            // being saved.
            if (verifyDialog.isShowing()) {
                verifyDialog.dismiss();
            }
            statusView.setText("\u5f53\u524d " + formatCurrentValue(record) + " \u00b7 \u5df2\u8865\u5f55\u672c\u8f66\u5c5e\u6027 ID");
            applyPickedProperty(parentDialog, property, callback);
        }
    }

    /**
     * Without a condition tree, a MODE token is added only for more than one condition, with a
     * JOIN token between items. For example, two conditions plus a time window give MODE, ITEM,
     * JOIN, ITEM, JOIN, ITEM.
     */
    private List<Token> buildConditionTokens(AutomationStore.Rule rule) {
        List<Token> tokens = new ArrayList<>();
        BranchRule tree = rule.conditionTree;
        if (tree != null) {
            appendTreeTokens(tokens, tree);
        } else {
            List<AutomationStore.ConditionItem> conditions = rule.ownConditions();
            // An empty list means there is nothing to show, and buildConditionView then shows a
            // hint instead. A time window with no conditions still falls through and produces a
            // single ITEM.
            if (conditions.isEmpty() && rule.fromTime.isEmpty()) {
                return tokens;
            }
            if (conditions.size() > 1) {
                tokens.add(new Token(rule.anyCondition ? "\u4efb\u4e00\u6ee1\u8db3" : "\u5168\u90e8\u6ee1\u8db3",
                        TokenKind.MODE));
            }
            for (int i = 0; i < conditions.size(); i++) {
                if (i > 0) {
                    tokens.add(new Token(rule.anyCondition ? "\u6216" : "\u4e14", TokenKind.JOIN));
                }
                tokens.add(new Token(describeCondition(conditions.get(i)), TokenKind.ITEM));
            }
        }
        // The time window is joined with the same fixed token whatever anyCondition is. No join is
        // added when it is the only token.
        if (!rule.fromTime.isEmpty()) {
            if (!tokens.isEmpty()) {
                tokens.add(new Token("\u4e14", TokenKind.JOIN));
            }
            tokens.add(new Token(rule.fromTime + "\uff5e" + rule.untilHhmm, TokenKind.ITEM));
        }
        return tokens;
    }

    /** Closes the popup and the dialogs stacked above the base dialog, or all dialogs without one. */
    private void handleBack() {
        PopupController currentPopup = popup;
        if (currentPopup != null) {
            currentPopup.close();
        }
        DialogWrapper base = baseDialog;
        if (base != null && base.isShowing()) {
            // This iterates over a snapshot, so the loop is unaffected if dismissing a dialog
            // changes dialogStack.
            List<DialogWrapper> dialogs = new ArrayList<>(dialogStack);
            // The loop walks from the newest dialog down and stops at the base. Dialogs below the
            // base are left alone.
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                DialogWrapper dialog = dialogs.get(i);
                if (dialog == baseDialog) {
                    break;
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            return;
        }
        dismissAllDialogs();
    }

    /**
     * The error is cleared both locally and in the service when the service exists, so the status
     * view shows the plain status again.
     */
    private void clearRuleError(AutomationStore.Rule rule, TextView statusView, TextView errorView, View anchor) {
        errorsByRuleId.remove(rule.id);
        KnobService service = knobService;
        if (service != null) {
            service.clearRuleError(rule.id);
        }
        statusView.setText(statusText(rule.id).replace("\n", " \u00b7 "));
        errorView.setVisibility(View.GONE);
    }

    /**
     * chips and values are parallel, and values needs at least chips.size() entries. selected[0]
     * holds the current value; if it is null, no chip is marked.
     */
    private void updateChipSelection(List chips, String[] values, String[] selected) {
        for (int i = 0; i < chips.size(); i++) {
            TextView chip = (TextView) chips.get(i);
            boolean isSelected = values[i].equals(selected[0]);
            chip.setBackgroundResource(isSelected ? R.drawable.bg_automation_chip_selected
                    : R.drawable.bg_automation_chip);
            chip.setTextColor(ViewFactory.themedContext(activity).getResources()
                    .getColor(isSelected ? R.color.white : R.color.text));
        }
    }

    /**
     * The length limit of 1 to 200 chars applies to the text alone, not the prefix. Out-of-range
     * text throws instead of calling the callback.
     */
    private static void submitPrefixed(TextCallback callback, String prefix, String text) {
        if (text.isEmpty() || text.length() > 200) {
            throw new IllegalArgumentException("\u8bf7\u586b\u5199 1\uff5e200 \u4e2a\u5b57");
        }
        callback.onText(prefix + text);
    }

    /**
     * The encode call is used only to validate. An empty string means valid; otherwise the
     * exception message is returned.
     */
    private static String validateActionValue(String prefix, EditText input) {
        try {
            ActionCodes.encode(prefix, Inputs.textOf(input));
            return "";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /**
     * loaded[0] is a one-element holder. It is set before the asynchronous verify so that repeated
     * calls while the load is in flight do not start a second one.
     */
    private void loadPreview(boolean[] loaded, LinearLayout preview, AutomationStore.Rule rule,
            DialogWrapper[] dialogs, long startedAt) {
        if (loaded[0]) {
            return;
        }
        loaded[0] = true;
        preview.removeAllViews();
        preview.addView(ViewFactory.createBodyText(activity, "\u6b63\u5728\u8bfb\u53d6\u5f53\u524d\u8f66\u8f86\u72b6\u6001\u2026"));
        knobService.verifyRule(rule,
                (result, rawState) -> onPreviewLoaded(loaded, dialogs, startedAt, rule, preview, result, rawState));
    }

    private void askHoldCondition(AutomationStore.Rule rule, Runnable[] handles, AutomationStore.PropertyRef property) {
        askCondition(property, "\u6301\u7eed\u6ee1\u8db3\u4ec0\u4e48\u6761\u4ef6", "eq", "", "", false,
                input -> onHoldConditionChosen(property, rule, handles, input));
    }

    private void afterActionPicked(AutomationStore.Rule rule) {
        openRule(rule);
    }

    private void onHintClick(String text, View view) {
        showHint(view, text);
    }

    private void onDraftOptionClick(DraftStore.Draft draft, DialogInterface dialog, int which) {
        // Index 0 resumes the draft. Any other option asks for confirmation before deleting.
        if (which == 0) {
            resumeDraft(draft);
        } else {
            showConfirm("\u5220\u9664\u8349\u7a3f", draft.rule.name,
                    "\u5df2\u4fdd\u5b58\u7684\u573a\u666f\u548c\u8bbe\u5907\u7ed1\u5b9a\u4e0d\u4f1a\u5220\u9664\u3002",
                    "\u5220\u9664\u8349\u7a3f", true, () -> deleteDraft(draft));
        }
    }

    private String describeFunction(FunctionCenter.Entry function, String value) {
        return FunctionFormatter.describe(function, value);
    }

    private void importSharedRule(ShareCodec.Payload payload) {
        String vehicleId = CarSession.getCurrent().vehicleId;
        ShareImporter.importRule(payload, vehicleId, new ShareImporter.Callback() {
            private static void addCondition(ShareImporter.ConditionSink sink, AutomationStore.PropertyRef property,
                    JSONObject condition, ConditionInput input) {
                sink.add(new AutomationStore.ConditionItem(property, input.operator, input.value, input.value2,
                        input.label, condition.optLong("holdMs")));
            }

            private void askSharedCondition(JSONObject target, JSONObject condition,
                    ShareImporter.ConditionSink sink, AutomationStore.PropertyRef property) {
                ActionStore.this.askCondition(property, "\u6309\u672c\u8f66\u6838\u5bf9 \u00b7 " + target.optString("name"),
                        condition.optString("operator"), condition.optString("value"), condition.optString("value2"),
                        false, input -> addCondition(sink, property, condition, input));
            }

            private static void applyTriggerCondition(AutomationStore.Rule rule, Runnable next, ConditionInput input) {
                rule.operator = input.operator;
                rule.value = input.value;
                rule.value2 = input.value2;
                rule.conditionLabel = input.label;
                next.run();
            }

            private void applyTriggerProperty(AutomationStore.Rule rule, Runnable next,
                    AutomationStore.PropertyRef property) {
                rule.target = property;
                // Only equals triggers and triggers comparing the changed value need a condition
                // re-checked for this vehicle. Others continue directly.
                if (!"equals".equals(rule.type) && !rule.compareChangedValue) {
                    next.run();
                } else {
                    ActionStore.this.askCondition(property, "\u89e6\u53d1 \u00b7 \u6309\u672c\u8f66\u6838\u5bf9\u89e6\u53d1\u6761\u4ef6",
                            rule.operator, rule.value, rule.value2, false,
                            input -> applyTriggerCondition(rule, next, input));
                }
            }

            @Override
            public void importTrigger(JSONObject shared, AutomationStore.Rule rule, Runnable next) {
                JSONObject target = shared.optJSONObject("target");
                // A shared trigger without a target skips straight to the next step.
                if (target == null) {
                    next.run();
                    return;
                }
                ActionStore.this.pickPropertyById("\u5409+\u79bb\u7ebf\u5206\u4eab", "\u5bfc\u5165\u89e6\u53d1\u72b6\u6001",
                        target.optLong("id"), property -> applyTriggerProperty(rule, next, property));
            }

            @Override
            public void importCondition(JSONObject condition, ShareImporter.ConditionSink sink) {
                JSONObject target = condition.optJSONObject("target");
                ActionStore.this.pickPropertyById("\u5409+\u79bb\u7ebf\u5206\u4eab",
                        "\u6267\u884c\u6761\u4ef6 \u00b7 " + target.optString("name"), target.optLong("id"),
                        property -> askSharedCondition(target, condition, sink, property));
            }

            @Override
            public void importActions(JSONArray actions, List<String> list, Runnable next) {
                ActionStore.this.importSharedActions(actions, list, 0, next);
            }
        }, rule -> onShareImported(vehicleId, rule));
    }

    private void askPropertyValue(AutomationStore.PropertyRef property, String title, String value,
            TextCallback callback) {
        askCondition(property, title, "eq", value, "", true, input -> emitConditionValue(callback, input));
    }

    private void pickAction(AutomationStore.Rule rule, Runnable next) {
        showChoices("\u52a8\u4f5c \u00b7 \u505a\u4ec0\u4e48",
                "\u5b9e\u9645\u4f1a\u6267\u884c\u7684\u6b65\u9aa4\uff1b\u914d\u7f6e\u53c2\u6570\u4e0d\u4f1a\u7acb\u5373\u63a7\u5236\u8f66\u8f86\uff0c\u53ef\u6309\u987a\u5e8f\u518d\u505a\u51e0\u4ef6\u4e8b",
                new String[]{"\u6253\u5f00\u5df2\u5b89\u88c5\u5e94\u7528",
                "\u6267\u884c\u529f\u80fd\u4e2d\u5fc3\u7684\u529f\u80fd", "\u7c73\u5bb6\u8bbe\u5907",
                "\u56de\u684c\u9762", "\u5ef6\u65f6", "\u8fd0\u884c\u53e6\u4e00\u6761\u81ea\u52a8\u6267\u884c",
                "\u521b\u5efa\u97f3\u9891\u529f\u80fd", "\u64ad\u62a5\u4e00\u53e5\u8bdd", "\u53d1\u9001\u63d0\u9192",
                "\u5173\u95ed\u5e94\u7528", "\u4f7f\u7528\u706f\u5149\u9884\u8bbe",
                "\u8bbe\u7f6e\u53d8\u91cf / \u81ea\u5b9a\u4e49\u72b6\u6001", "\u91cd\u590d\u6267\u884c",
                "\u8bbe\u7f6e\u8f66\u8f86\u5c5e\u6027\uff08EVCC\uff09", "\u5a92\u4f53\u97f3\u91cf\u8bbe\u4e3a",
                "\u5409\u542c\u97f3\u4e50", "Say \u64ad\u62a5 / \u558a\u8bdd"}, rule.actionType,
                (dialog, which) -> onActionTypePicked(rule, next, dialog, which));
    }

    private View buildConditionView(AutomationStore.Rule rule) {
        List<Token> tokens = buildConditionTokens(rule);
        if (tokens.isEmpty()) {
            return hintView("\u4e0d\u9700\u8981\uff0c\u89e6\u53d1\u540e\u76f4\u63a5\u6267\u884c");
        }
        return buildLogicView(tokens);
    }

    /**
     * This returns null when the UI is no longer alive, and callers must handle that. Every
     * created dialog is pushed onto dialogStack, which handleBack relies on.
     */
    private DialogWrapper showDialog(String title, String message, View content, String positive, String negative,
            MainActivity.DialogAction action) {
        if (!isUiAlive()) {
            return null;
        }
        MainActivity.DialogAction wrapped = null;
        if (action != null) {
            // The action is run through runDialogAction rather than directly.
            wrapped = () -> runDialogAction(action);
        }
        DialogWrapper dialog = createDialog(title, message, content, positive, negative, wrapped);
        if (dialog != null) {
            dialogStack.addLast(dialog);
            dialog.setOnDismissListener(di -> onDialogDismissed(dialog, di));
        }
        return dialog;
    }

    private void openCopy(AutomationStore.Rule rule) {
        openRule(copyRule(rule));
    }

    private void refreshConditionForm(String[] operator, TextView valueLabel, AutomationStore.PropertyRef property,
            EditText valueInput, TextView maxLabel, EditText maxInput, TextView previewView, Runnable onChanged) {
        // The max field is shown only for between. When the range is invalid, the preview shows
        // the error instead of the sentence, but onChanged still runs.
        boolean between = "between".equals(operator[0]);
        valueLabel.setText((between ? "\u6700\u5c0f\u503c\uff08\u5305\u542b\uff09" : "\u9884\u671f\u503c")
                + (property.unit.isEmpty() ? "" : "\uff08" + property.unit + "\uff09"));
        valueInput.setHint(between ? "\u586b\u5199\u6700\u5c0f\u503c" : "\u586b\u5199\u9884\u671f\u503c");
        maxLabel.setText("\u6700\u5927\u503c\uff08\u5305\u542b\uff09"
                + (!property.unit.isEmpty() ? "\uff08" + property.unit + "\uff09" : ""));
        maxInput.setHint("\u586b\u5199\u6700\u5927\u503c");
        maxLabel.setVisibility(between ? View.VISIBLE : View.GONE);
        maxInput.setVisibility(between ? View.VISIBLE : View.GONE);
        String error = Inputs.rangeError(Inputs.textOf(valueInput), Inputs.textOf(maxInput), between);
        previewView.setText(error.isEmpty()
                ? "\u5982\u679c " + ConditionTexts.subject(property)
                + formatCondition(operator[0], valueInput.getText().toString().trim(),
                        maxInput.getText().toString().trim(), "", property.unit)
                + "\uff0c\u5c31\u6267\u884c\u4e0b\u4e00\u6b65" : error);
        onChanged.run();
    }

    private static void submitFunction(TextCallback callback, FunctionCenter.Entry function) {
        callback.onText("fn:" + function.id);
    }

    /**
     * On failure the error is shown on the input and false is returned. The callback runs only
     * with a successfully encoded value.
     */
    private static boolean trySubmitActionValue(TextCallback callback, String prefix, EditText input) {
        try {
            callback.onText(ActionCodes.encode(prefix, Inputs.textOf(input)));
            return true;
        } catch (IllegalArgumentException e) {
            input.setError(e.getMessage());
            return false;
        }
    }

    /** Runs the action and keeps the dialog open. */
    private static boolean runAndKeepOpen(Runnable action) {
        action.run();
        return false;
    }

    private void pickHoldProperty(AutomationStore.Rule rule, Runnable[] handles) {
        pickProperty(property -> askHoldCondition(rule, handles, property));
    }

    private void editRulePart(boolean trigger, AutomationStore.Rule rule) {
        if (trigger) {
            pickTrigger(rule, () -> afterTriggerPicked(rule));
        } else {
            pickAction(rule, () -> afterActionPicked(rule));
        }
    }

    private void openTriggerEditor(AutomationStore.Rule rule, Runnable next) {
        triggerEditor().edit(rule, next);
    }

    private void onDraftClick(List drafts, DialogInterface dialog, int which) {
        DraftStore.Draft draft = (DraftStore.Draft) drafts.get(which);
        showMenu(draft.rule.name, "\u5220\u9664\u8349\u7a3f\u4e0d\u5f71\u54cd\u5df2\u4fdd\u5b58\u7684\u573a\u666f",
                new String[]{"\u7ee7\u7eed\u7f16\u8f91", "\u5220\u9664\u8349\u7a3f"},
                (menu, option) -> onDraftOptionClick(draft, menu, option));
    }

    final void showToast(String message) {
        // A null message is replaced with a generic text.
        Toast.makeText(activity, message == null ? "\u64cd\u4f5c\u672a\u5b8c\u6210" : message, Toast.LENGTH_LONG).show();
    }

    /** Converts the shared actions one by one into action codes, then runs {@code done}. */
    private void importSharedActions(JSONArray actions, List<String> list, int index, Runnable done) {
        if (index >= actions.length()) {
            done.run();
            return;
        }
        try {
            JSONObject action = actions.getJSONObject(index);
            String kind = action.getString("kind");
            String value = action.getString("value");
            String label = action.getString("label");
            Runnable next = () -> continueSharedActions(actions, list, index, done);
            if ("variable".equals(kind)) {
                list.add("automation-variable:" + value);
            } else if ("repeat".equals(kind)) {
                JSONObject repeat = new JSONObject(value);
                RepeatAction repeatAction = new RepeatAction();
                repeatAction.count = repeat.getInt("count");
                repeatAction.intervalMs = repeat.getLong("intervalMs");
                // Nested actions are imported into the repeat's own list starting from index 0.
                // The repeat is added to the outer list only after all nested actions complete.
                importSharedActions(repeat.getJSONArray("actions"), repeatAction.actions, 0,
                        () -> addSharedRepeatAction(repeatAction, list, next));
                return;
            } else if ("jilisten".equals(kind)) {
                JiListenActions.validate(value);
                list.add(value);
            } else if ("jilistenPlaylist".equals(kind)) {
                pickPlaylist(playlist -> addSharedPlaylistAction(list, next, playlist));
                return;
            } else if ("mediaVolume".equals(kind)) {
                AutomationStore.Rule rule = new AutomationStore.Rule();
                rule.vehicleId = CarSession.getCurrent().vehicleId;
                askMediaVolume(rule, value, volume -> addSharedVolumeAction(list, next, volume));
                return;
            } else if ("wait".equals(kind)) {
                list.add("automation-wait:" + value);
            } else if ("routedSpeech".equals(kind)) {
                // The prefixed code is validated before it is added, so an invalid speech payload
                // throws and stops the import.
                SpeechActions.validate("automation-speech-v1:" + value);
                list.add("automation-speech-v1:" + value);
            } else if (!ActionCodes.prefixFor(kind).isEmpty()) {
                list.add(ActionCodes.encode(ActionCodes.prefixFor(kind), value));
            } else if ("speak".equals(kind)) {
                list.add("automation-say:" + value);
            } else if ("notice".equals(kind)) {
                list.add("automation-notice:" + value);
            } else if ("vehicleProperty".equals(kind)) {
                JSONObject shared = new JSONObject(value);
                String vehicleId = CarSession.getCurrent().vehicleId;
                loadPropertyById(String.valueOf(shared.getLong("id")),
                        property -> confirmShareAttribute(shared, vehicleId, list, next, property));
                return;
            } else if ("home".equals(kind)) {
                list.add("app-home");
            } else if ("mute".equals(kind)) {
                list.add("media-mute-on");
            } else if ("unmute".equals(kind)) {
                list.add("media-mute-off");
            } else if ("function".equals(kind)) {
                AutomationStore.Rule rule = new AutomationStore.Rule();
                pickFunction(rule, label, false, () -> addSharedFunctionAction(list, rule, next));
                return;
            } else if ("openApp".equals(kind) || "closeApp".equals(kind)) {
                AutomationStore.Rule rule = new AutomationStore.Rule();
                pickApp(rule, () -> addSharedAppAction(list, rule, next), "closeApp".equals(kind));
                return;
            } else if ("automation".equals(kind)) {
                AutomationStore.Rule rule = new AutomationStore.Rule();
                rule.vehicleId = CarSession.getCurrent().vehicleId;
                pickAutomation(rule, () -> addSharedAutomationAction(list, rule, next));
                return;
            } else {
                showToast("\u52a8\u4f5c\u201c" + label
                        + "\u201d\u6682\u4e0d\u652f\u6301\uff0c\u672a\u4fdd\u5b58\u4e5f\u672a\u6267\u884c");
                return;
            }
            next.run();
        } catch (Exception e) {
            showToast("\u5206\u4eab\u52a8\u4f5c\u65e0\u6cd5\u8bfb\u53d6\uff1a" + e.getMessage());
        }
    }
}
