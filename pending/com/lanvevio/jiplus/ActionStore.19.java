package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class ActionStore {
    private final Map<String, BindingHelper> actionCache = new HashMap<>();
    private final Set<String> seenKeys = new HashSet<>();
    private String carModel;
    final KnobService knobService;
    final Activity activity;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout container;
    private boolean active = true;
    private LogAdapter adapter;
    private ListView listView;
    private boolean editing;
    private DeviceRepository dialogHost;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    private final Runnable refreshTask;
    private final EvccProperties ruleStore;
    private int pageIndex;
    private final Map<String, TextView> labelViews = new HashMap<>();
    private LinearLayout rootLayout;
    private final Map<String, TextView> valueViews;
    private TextView statusView;
    private final Map<String, TextView> labelViews2;
    private TextView statusView3;
    private ScrollView scrollView;
    private final FunctionCatalog store;
    private DialogWrapper activeDialog;
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    private final Map<String, Runnable> pendingActions = new HashMap<>();
    private RuleConsumer pendingGesture;
    private String searchText = "";
    private boolean dirty;
    private boolean refreshing;
    private final Map<String, TextView> hintViews;
    private BooleanSupplier enabledCheck;
    private Runnable onClose;

    private enum NodeKind {
        WHEN,
        LOGIC,
        BRANCH,
        THEN,
        ELSE,
        SETTINGS
    }

    /**
     * Locale.ROOT keeps the digits and fields locale-independent, and Z appends the numeric offset
     * such as "+0800".
     */
    private String buildReport(String car, String appInfo, String evccInfo, String detail, List<EvccPropertyRecord> records) {
        return "\u8f66\u578b\uff1a" + car +
               "\n\u5409+\uff1a" + getAppVersion(activity.getPackageName()) +
               "\nEVCC\uff1a" + getAppVersion("com.valrivex.evcc") +
               "\n\u53cd\u9988\u65f6\u95f4\uff1a" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date()) +
               "\n" + EvccPropertyReports.buildReport(appInfo, evccInfo, detail, records);
    }

    /**
     * WHEN has no own case and uses the default icon.
     */
    private int iconForKind(NodeKind kind) {
        switch (kind) {
            case LOGIC:
                return R.drawable.ic_layers;
            case BRANCH:
                return R.drawable.ic_auto_branch;
            case THEN:
                return R.drawable.ic_play;
            case ELSE:
                return R.drawable.ic_warning;
            case SETTINGS:
                return R.drawable.ic_setting;
            default:
                return R.drawable.ic_click;
        }
    }

    private TextView createChip(String text, boolean bold) {
        TextView chip = ViewFactory.optionButton(activity, text, bold);
        TextStyler.applyTextSize(chip, R.dimen.car_text_body);
        chip.setMinHeight(ViewFactory.dp(activity, 56));
        chip.setMinWidth(ViewFactory.dp(activity, 88));
        chip.setPadding(
                ViewFactory.dp(activity, 16),
                ViewFactory.dp(activity, 10),
                ViewFactory.dp(activity, 16),
                ViewFactory.dp(activity, 10));
        return chip;
    }

    private interface IndexCallback {
        void accept(TextView view);
    }

    interface TriggerCallback {
        void accept(EvccProperties.PropertyRef property);
    }

    interface ResultCallback {
        void accept(ConditionSpec condition);
    }

    interface RuleConsumer {
        void apply(EvccProperties.Rule rule) throws Exception;
    }

    private static final class IndexHolder {
        final int index;
        IndexHolder(int idx) {
            this.index = idx;
        }
    }

    /**
     * "manual" and an empty trigger type open their own pickers. Otherwise triggerType must be
     * non-null, or isEmpty throws.
     */
    private void showTriggerMenu(EvccProperties.Rule rule, Runnable updateCard) {
        if ("manual".equals(rule.triggerType)) {
            showActionPicker(rule, updateCard);
            return;
        }
        if (rule.triggerType.isEmpty()) {
            showTriggerTypePicker(rule, updateCard);
            return;
        }
        LinearLayout box = ViewFactory.verticalLayout(activity);
        box.addView(ViewFactory.label(activity, describeRule(rule)));
        DialogWrapper[] dialog = new DialogWrapper[1];
        Runnable after = () -> dismissAndRun2(dialog, updateCard);
        addTile(box, "\u4fee\u6539\u5f53\u524d\u89e6\u53d1\u53c2\u6570", "\u4fdd\u7559\u5df2\u6709\u89e6\u53d1\u7c7b\u578b\u4e0e\u5c5e\u6027", () -> startEntry(rule, after));
        // Only "equals" triggers offer the hold duration; a holdSeconds of 0 shows a hint in place
        // of a value.
        if ("equals".equals(rule.triggerType)) {
            addTile(box, "\u72b6\u6001\u6301\u7eed\u6ee1\u8db3",
                    rule.holdSeconds == 0 ? "\u53ef\u8bbe\u7f6e\uff1a\u8fde\u7eed\u6ee1\u8db3\u591a\u5c11\u79d2\u624d\u89e6\u53d1" : formatSeconds(rule.holdSeconds) + " \u79d2\uff1b\u4e2d\u65ad\u540e\u91cd\u65b0\u8ba1\u65f6",
                    () -> persistThen(rule, after));
        }
        addTile(box, "\u66f4\u6362\u89e6\u53d1\u65b9\u5f0f", "\u6539\u4e3a\u65f6\u95f4\u3001\u8f66\u8f86\u72b6\u6001\u3001\u7c73\u5bb6\u53d8\u5316\u3001\u5730\u70b9\u533a\u57df\u3001\u5f00\u673a\u6216\u624b\u52a8", () -> applyAction(rule, after));
        addTile(box, "\u7ba1\u7406\u8bbe\u5907\u7ed1\u5b9a", getOrCreateHelper(rule).summary().isEmpty() ? "\u4e3a\u8fd9\u6761\u573a\u666f\u53e6\u5916\u9009\u62e9\u8bbe\u5907\u548c\u624b\u52bf" : getOrCreateHelper(rule).summary(), () -> editScenario(rule, after));
        // Assigned last, so the tile callbacks that dismiss through after see the live dialog.
        dialog[0] = showDialog2("\u89e6\u53d1 \u00b7 \u4ec0\u4e48\u65f6\u5019", "\u5df2\u5e26\u5165\u539f\u6765\u7684\u89e6\u53d1\u8bbe\u7f6e", box, null, "\u53d6\u6d88", null);
    }

    private void showVehicleAttributes(EvccProperties.Rule rule, Runnable updateCard, EvccProperties.PropertyRef costCheck) {
        showDialogTracked(costCheck, "\u8bbe\u7f6e\u8f66\u8f86\u5c5e\u6027\uff08EVCC\uff09", "eq", "", "", "", true,
                (ResultCallback) condition -> addGeneratedAction(rule, costCheck, updateCard, condition));
    }

    private void redrawRule(EvccProperties.Rule rule) {
        commitRule(rule);
    }

    /**
     * "10.0" becomes "10" through stripTrailingZeros plus toPlainString; toString alone would give
     * "1E+1". Zero means no hold time. Empty or non-numeric text falls to the catch and shows the
     * prompt.
     */
    private static void updateHoldLabel(EditText edit, TextView label, String jiplus) {
        try {
            BigDecimal value = new BigDecimal(edit.getText().toString().trim());
            label.setText(value.signum() == 0 ? "\u5f53\u524d\u8bbe\u7f6e\uff1a\u4e0d\u8981\u6c42\u6301\u7eed\u65f6\u95f4"
                    : "\u5f53\u524d\u8bbe\u7f6e\uff1a\u8fde\u7eed\u6ee1\u8db3 " + value.stripTrailingZeros().toPlainString() + " \u79d2\uff0c" + jiplus);
        } catch (Exception ex) {
            label.setText("\u8bf7\u586b\u5199\u6301\u7eed\u65f6\u95f4\uff08\u79d2\uff09");
        }
    }

    private void showRenameDialog(EvccProperties.Rule rule, Runnable updateCard) {
        LinearLayout form = ViewFactory.verticalLayout(activity);
        EditText name = addEnglishNameFields(form, rule.displayName);
        showDialog2("\u4fee\u6539\u4e2d\u6587\u540d\u79f0", "\u82f1\u6587\u6807\u8bc6\u548c\u5c5e\u6027 ID \u4fdd\u6301\u4e0d\u53d8", form, "\u5b8c\u6210", "\u53d6\u6d88", () -> saveName(rule, name, updateCard));
    }

    private void notifyActivity() {
        MainActivity main = ViewFactory.asMainActivity(activity);
        if (main != null) {
            main.checkEvcc();
        }
    }

    private void showAttributePicker(EvccProperties.Rule rule, Runnable[] updateCard) {
        pickStateSource(rule, property -> chooseCondition(rule, updateCard, property));
    }

    private void applyVehicleSelection(Consumer<EvccProperties.PropertyRef> onSelected, EvccProperties.PropertyRef condition) {
        // Selections are ignored when editing is not allowed; otherwise the value is delivered
        // before dispose runs.
        if (!canEdit()) {
            return;
        }
        ConsumerHelper.acceptValue(onSelected, condition);
        dispose();
    }

    private boolean validateCondition(EvccProperties.Rule rule, EditText stateEdit, TextView usage, DialogWrapper[] dialog) {
        return saveScenarioName(rule, stateEdit, usage, dialog[0]);
    }

    private void showLightLowAlert() {
        addCarEqualsCondition("\u5149\u7167\u6301\u7eed\u504f\u4f4e\u63d0\u9192", "\u5149\u7167", "lt", 30, "\u5149\u7167\u5df2\u6301\u7eed\u504f\u4f4e");
    }

    /**
     * Without a mapping for this car, or without a service, the missing-value dialog opens at
     * once. Otherwise the value is requested by property id and handled in the callback.
     */
    private void readLiveValue(String key, String label, TextView usage, DialogWrapper dialog, TriggerCallback whenProp) {
        String car = CarSession.current().carId;
        PropertyOverrideStore overrides = new PropertyOverrideStore(activity);
        EvccProperties.PropertyRef property = overrides.find(car, key);
        if (property == null) {
            showDialog2Missing(key, label, usage, dialog, whenProp, "\u5c1a\u672a\u914d\u7f6e\u672c\u8f66\u578b\u7684\u5c5e\u6027\u6620\u5c04", null);
            return;
        }

        if (knobService == null) {
            usage.setText("\u8bfb\u53d6\u5931\u8d25 \u00b7 \u7f16\u8f91\u5c5e\u6027 ID");
            showDialog2Missing(key, label, usage, dialog, whenProp, "EVCC \u672a\u8fde\u63a5", null);
            return;
        }
        usage.setText("\u6b63\u5728\u8bfb\u53d6\u672c\u8f66\u5b9e\u65f6\u503c\u2026");
        knobService.requestProperties(String.valueOf(property.propertyId),
                (records, error) -> refreshProperties(dialog, car, usage, key, label, whenProp, property, overrides, records, error));
    }

    /**
     * Returns the first of these that applies: a fixed text when the status is UNAVAILABLE, the
     * record's display value when it is non-empty and differs from the raw value, an enum option
     * label, or the raw value. A null snapshot makes the raw value "", so only a display value or
     * a blank-key option could match.
     */
    static String formatPropertyValue(EvccPropertyRecord record) {
        ConditionRuleMatcher.PropertySnapshot snapshot = RuleEngine.toPropertyState(record);
        String name = snapshot == null ? "" : snapshot.value;
        String displayValue = record.value == null ? "" : record.value.displayValue;
        if (snapshot != null && snapshot.hasStatus && "UNAVAILABLE".equals(snapshot.status)) {
            return "\u5c5e\u6027\u4e0d\u53ef\u7528";
        }
        if (displayValue != null && !displayValue.isEmpty() && !displayValue.equals(name)) {
            return displayValue;
        }
        // Enum options are written as "key=label" or "key:label".
        for (String option : record.descriptor.enumOptions) {
            // '=' is tried before ':', so "1=a:b" splits at '=' and yields "a:b". Requiring index
            // > 0 skips options whose key is empty; for example, option "2 = Open" with raw value
            // "2" returns "Open".
            int index = option.indexOf('=');
            if (index < 0) {
                index = option.indexOf(':');
            }
            if (index > 0 && option.substring(0, index).trim().equals(name)) {
                return option.substring(index + 1).trim();
            }
        }
        return name;
    }

    private void showStatusCondition(
            EvccProperties.PropertyRef prop,
            String title,
            String usage,
            String a2,
            boolean compareAdvanced,
            ResultCallback callback
    ) {
        // The one-slot array lets the finish lambda reach the dialog, which is only assigned once
        // showStackedDialog returns.
        DialogWrapper[] dialog = new DialogWrapper[1];
        ResultCallback finish = condition -> dismissAndDeliver2(dialog, callback, condition);
        // values and keys are parallel lists: the label at index i selects the key at index i.
        // seen keeps each key at most once, so the current state, enum options and true/false
        // never duplicate.
        List<String> values = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The current state goes first only when its label is not a plain number such as "12" or
        // "-3.5", because a bare number gives the user no readable state name.
        if (!prop.currentValue.isEmpty() && !prop.currentLabel.isEmpty()
                && !prop.currentLabel.matches("[-+]?\\d+(?:\\.\\d+)?")
                && seen.add(prop.currentValue)) {
            values.add("\u5f53\u524d\u72b6\u6001\uff1a" + DisplayValueFormatter.format(prop, prop.currentValue, prop.currentLabel));
            keys.add(prop.currentValue);
        }
        for (String option : prop.options) {
            String text = option.trim();
            int index = text.indexOf('=');
            if (index < 0) {
                index = text.indexOf(':');
            }
            // Entries with no separator or an empty key are skipped; entries whose label is purely
            // numeric are dropped for the same reason as the current state.
            if (index <= 0) {
                continue;
            }
            String value = text.substring(0, index).trim();
            String visible = text.substring(index + 1).trim();
            if (!visible.isEmpty() && !visible.matches("[-+]?\\d+(?:\\.\\d+)?") && seen.add(value)) {
                keys.add(value);
                values.add(DisplayValueFormatter.format(prop, value, visible));
            }
        }
        // Boolean properties always get yes/no entries, unless the options already supplied those
        // keys.
        if (DisplayValueFormatter.isBoolean(prop)) {
            if (seen.add("true")) {
                values.add("\u662f");
                keys.add("true");
            }
            if (seen.add("false")) {
                values.add("\u5426");
                keys.add("false");
            }
        }
        // Starts as "neq" only in the simple mode with usage "neq"; the advanced mode always
        // starts at "eq".
        String[] selectedOp = {compareAdvanced || !"neq".equals(usage) ? "eq" : "neq"};
        LinearLayout page = ViewFactory.verticalLayout(activity);
        LinearLayout status = ViewFactory.verticalLayout(activity);
        status.setBackgroundResource(R.drawable.bg_automation_info);
        int pad = ViewFactory.dp(activity, 20);
        status.setPadding(pad, pad, pad, pad);
        status.addView(ViewFactory.caption(activity, JiListenPlaybackState.isOwnProperty(prop) ? "\u5409\u542c\u5f53\u524d\u72b6\u6001 \u00b7 \u6267\u884c\u65f6\u91cd\u65b0\u8bfb\u53d6" : MiHomeProperties.isMiHomeProperty(prop) ? "\u7c73\u5bb6\u672c\u6b21\u8bfb\u53d6 \u00b7 \u6267\u884c\u65f6\u91cd\u65b0\u5224\u65ad" : "\u672c\u8f66 EVCC \u521a\u521a\u8bfb\u5230"));
        status.addView(ViewFactory.valueLabel(activity, prop.currentValue.isEmpty()
                ? (MiHomeProperties.isMiHomeProperty(prop) ? "\u672a\u8bfb\u53d6 \u00b7 \u6267\u884c\u65f6\u91cd\u65b0\u5224\u65ad" : "\u8bf7\u9009\u62e9\u72b6\u6001")
                : DisplayValueFormatter.format(prop, prop.currentValue, prop.currentLabel)));
        page.addView(status);
        if (!compareAdvanced) {
            TextView equals = ViewFactory.optionButton(activity, "\u7b49\u4e8e", true);
            TextView notEquals = ViewFactory.optionButton(activity, "\u4e0d\u7b49\u4e8e", false);
            Runnable styles = () -> updateChipStyles(selectedOp, equals, notEquals);
            equals.setOnClickListener(v -> selectEqualsAndRun(selectedOp, styles, v));
            notEquals.setOnClickListener(v -> selectNotEqual(selectedOp, styles, v));
            ViewGroup buttons = ViewFactory.horizontalLayout(activity);
            buttons.addView(equals, new LinearLayout.LayoutParams(0, ViewFactory.dp(activity, 64), 1));
            LinearLayout.LayoutParams notEqualsLayout = new LinearLayout.LayoutParams(0, ViewFactory.dp(activity, 64), 1);
            notEqualsLayout.leftMargin = ViewFactory.dp(activity, 10);
            buttons.addView(notEquals, notEqualsLayout);
            LinearLayout.LayoutParams buttonsLayout = new LinearLayout.LayoutParams(-1, -2);
            buttonsLayout.topMargin = ViewFactory.dp(activity, 16);
            page.addView(buttons, buttonsLayout);
            styles.run();
        }
        page.addView(ViewFactory.label(activity, "\u9009\u62e9\u9884\u671f\u72b6\u6001"), new LinearLayout.LayoutParams(-1, ViewFactory.dp(activity, 48)));
        // 2 is Configuration.ORIENTATION_LANDSCAPE.
        int wide = activity.getResources().getConfiguration().orientation == 2 ? 1 : 0;
        EditText exact = ViewFactory.input(activity, "\u9884\u671f\u503c\uff1a\u9009\u62e9\u4e0a\u65b9\u72b6\u6001\u6216\u624b\u52a8\u586b\u5199");
        // A prefilled value is shown, except when usage is "status_eq".
        if (a2 != null && !"status_eq".equals(usage)) {
            exact.setText(a2);
        }
        boolean bool2 = DisplayValueFormatter.isBoolean(prop);
        TextView summary = ViewFactory.label(activity, "");
        InputValidator.setValidator(page, () -> validateExpectedValue(exact, bool2));
        List<TextView> cells = new ArrayList<>();
        String[] selectedValue = {""};
        Runnable refresh = new StatusSelectionRefresher(this, exact, selectedOp, prop, bool2, keys, selectedValue, values, summary, cells);
        exact.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                refresh.run();
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        page.addView(summary);
        page.addView(exact, ViewFactory.inputParams(activity, true));
        // For these property kinds the input is hidden but still holds the chosen key, since
        // option clicks fill it and confirmation reads it.
        if (bool2 || JiListenPlaybackState.isOwnProperty(prop) || MiHomeProperties.isMiHomeProperty(prop)) {
            exact.setVisibility(View.GONE);
        }
        // Landscape gives 4 columns (1 while isRunning() is true) and portrait gives 2. With 4
        // columns, 6 options fill rows of 4 and 2.
        int columns = wide != 0 ? (isRunning() ? 1 : 4) : 2;
        ViewGroup row = null;
        for (int index = 0; index < values.size(); index++) {
            // A new row starts at index 0, so row is never null when the first option is added.
            if (index % columns == 0) {
                row = ViewFactory.horizontalLayout(activity);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
                layout.topMargin = ViewFactory.dp(activity, 10);
                page.addView(row, layout);
            }
            TextView option = ViewFactory.optionButton(activity, values.get(index), false);
            option.setBackgroundResource(R.drawable.bg_automation_card);
            option.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewFactory.dp(activity, 78), 1);
            if (index % columns > 0) {
                layout.leftMargin = ViewFactory.dp(activity, 10);
            }
            row.addView(option, layout);
            cells.add(option);
            int selected = index;
            option.setOnClickListener(v -> fillTextFromList(exact, keys, selected, v));
        }
        addPropertyChecks(page, prop, compareAdvanced, finish);
        dialog[0] = showStackedDialog(title,
                CarSession.current().carName + " \u00b7 " + RuleStore.title(prop) + " \u00b7 \u72b6\u6001\u6761\u4ef6",
                page, "\u5b8c\u6210", "\u8fd4\u56de",
                () -> confirmStatusCondition(exact, selectedOp, prop, refresh, finish, selectedValue));
        // Runs once after the dialog is built, so the summary and cell highlights match the
        // prefilled text before any edit.
        refresh.run();
    }

    void showGroupPreset(FunctionCatalog.FunctionEntry p) {
        if (!CarSession.isValidId(CarSession.current().carId) || !PresetSupport.supportsAutomation(p)) {
            showToast("\u8bf7\u5148\u9009\u62e9\u9884\u8bbe\u6240\u5c5e\u8f66\u578b");
            return;
        }
        showListDialog("\u706f\u5149\u9884\u8bbe\u7528\u4e8e\u81ea\u52a8\u6267\u884c", p.name + " \u00b7 \u8fdb\u5165\u753b\u5e03\u540e\u786e\u8ba4\u4fdd\u5b58\uff0c\u4e0d\u4f1a\u7acb\u5373\u6267\u884c",
                new String[]{"\u65b0\u5efa\u573a\u666f", "\u6dfb\u52a0\u5230\u5df2\u6709\u573a\u666f"},
                (DialogInterface.OnClickListener) (d, i) -> onPresetChosen(p, d, i));
    }

    boolean isBoundTo(KnobService s) {
        return knobService == s;
    }

    /**
     * Does nothing until showIn has set a container.
     */
    void attach() {
        if (container == null) {
            return;
        }
        editing = true;
        if (dialogHost == null) {
            dialogHost = new DeviceRepository(activity);
        }
        dialogHost.setPreferenceListener(prefListener, true);
        active = true;
        // The pending refresh is removed before running it directly, so repeated attach calls
        // never leave two queued refreshes.
        mainHandler.removeCallbacks(refreshTask);
        refreshTask.run();
    }

    /**
     * Unregisters the same listener that attach registered and cancels any queued refresh.
     * dialogHost is kept for reuse on the next attach.
     */
    void detach() {
        editing = false;
        if (dialogHost != null) {
            dialogHost.setPreferenceListener(prefListener, false);
        }
        mainHandler.removeCallbacks(refreshTask);
        if (statusView3 != null) {
            statusView3.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters: resetState nulls the container, so it must run before the new page is
     * stored, and attach needs the container set.
     */
    void showIn(LinearLayout page) {
        resetState();
        container = page;
        rebuildPage();
        attach();
    }

    void resetState() {
        // The listener and refresh are stopped before the views they update are cleared.
        detach();
        detachOverlay();
        if (container != null) {
            container.removeAllViews();
        }
        container = null;
        pendingActions.clear();
        labelViews.clear();
        labelViews2.clear();
        valueViews.clear();
        hintViews.clear();
        rootLayout = null;
        listView = null;
        statusView = null;
        adapter = null;
        scrollView = null;
        // After this, attach is a no-op until showIn supplies a page again.
        pageIndex = 0;
    }

    void startEditing(EvccProperties.Rule rule, String title, RuleConsumer callback) {
        pendingGesture = callback;
        searchText = title;
        // Edits work on cloneNode's result; the callback stored in pendingGesture receives the
        // outcome.
        commitRule(cloneNode(rule));
    }

    /**
     * Records the current car id and the callbacks before building the panel. Only the topmost
     * stacked dialog, if any, gets the dismiss listener.
     */
    void beginVehicleAdd(BooleanSupplier p, Consumer<EvccProperties.PropertyRef> resultCallback, Runnable onComplete) {
        refreshing = true;
        carModel = CarSession.current().carId;
        enabledCheck = p;
        onClose = onComplete;
        buildCarStatusPanel("\u6dfb\u52a0\u8f66\u8f86\u4fe1\u606f",
                revision -> applyVehicleSelection(resultCallback, revision));
        DialogWrapper top = dialogStack.peekFirst();
        if (top != null) {
            top.addDismissListener(this::onDismiss);
        }
    }
}
