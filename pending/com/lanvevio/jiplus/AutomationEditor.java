package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Builds the automation editor pages and condition pickers. */
final class AutomationEditor {
    private interface EntryAction { void onAction(AutomationStore.Rule rule, Runnable done); }

    interface ConditionCallback { void onCondition(ConditionSpec spec); }
    interface TriggerCallback { void onProperty(AutomationStore.PropertyRef property); }
    interface RuleConsumer { void accept(AutomationStore.Rule rule) throws Exception; }

    private static final class ConditionSpec {
        final String operator;
        final String value;
        final String maxValue;
        final String label;
        ConditionSpec(String operator, String value, String maxValue, String label) {
            this.operator = operator;
            this.value = value;
            this.maxValue = maxValue;
            this.label = label;
        }
    }

    private static final class IntHolder {
        final int value;
        IntHolder(int value) { this.value = value; }
    }

    private static final String CLOUD_TRIGGER_NOTE = "约每 15 秒读取云端，发现变化后约 2 秒复核；两次新值一致才触发，不是实时推送，短暂变化可能漏过。首次开启、重新登录或断网恢复只记住当前状态。吉+控制此设备后抑制 60 秒；频繁触发会暂停 5 分钟。";
    private ListView logListView;
    private LogAdapter logAdapter;
    private ScrollView logScrollView;
    private boolean logAutoScroll;
    private int logFirstVisible;
    private int logScrollY;
    private TextView logStatusView;
    private boolean testRunning;
    private boolean saving;
    private boolean closing;
    private String pendingRuleId;
    private BooleanSupplier backHandler;
    private Runnable pendingAction;
    private ChipPanel chipPanel;
    private DialogWrapper secondaryDialog;
    private long lastClickTime;
    private CanvasView canvasView;
    private Consumer<String> resultConsumer;
    private DialogBuilder dialogBuilder;
    private RuleConsumer pendingGesture;
    private TextView feedbackView;
    private boolean feedbackVisible;
    private boolean dialogShown;
    private DialogWrapper mainDialog;
    private LinearLayout container;
    private DeviceRepository dialogHost;
    private TextView titleView;
    private LinearLayout stepList;
    private String currentPage = "";
    private final Map<String, SceneBinding> sceneBindings = new HashMap<>();
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private final Set<String> pendingTokens = new HashSet<>();
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    private String lastFeedback = "";
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> scheduledTasks = new HashMap<>();
    private final Map<String, TextView> valueViews = new HashMap<>();
    private Map<String, BindingSummary.Bindings> bindings = new HashMap<>();
    private boolean firstLoad = true;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private final Map<String, TextView> statusViews;
    private final Map<String, TextView> liveValueViews;
    private final Map<String, String> cachedStates;
    private final Map<String, TextView> sensorViews;
    private String selectedKey;
    private String selectedName;
    private boolean selectionLocked;
    private String filterText;
    private String filterType;
    private final Runnable refreshTask;
    private boolean nameDirty;
    private String draftName;
    private CanvasView.Viewport draftState;
    private final Set<String> expandedKeys;
    final Activity activity;
    final KnobService service;
    private final FunctionCatalog store;
    private final AutomationStore ruleStore;
    private final AutomationHistory logExporter;

    /**
     * Builds the readable text for a saved condition. Unit and label are only used by the
     * comparison operators, and an unknown operator falls back to the "equals" wording.
     */
    private String describeCondition(String operator, String value, String maxValue, String label, String unit) {
        // Reads only the value, as a number of seconds. The label and unit are ignored.
        if ("changed_within".equals(operator)) {
            return "最近 " + value + " 秒内发生过变化";
        }
        // Any value other than "UNAVAILABLE" is shown as available, including null or empty.
        if ("status_eq".equals(operator)) {
            return "的属性状态为“" + ("UNAVAILABLE".equals(value) ? "不可用" : "可用") + "”";
        }
        // With a value of "20" and a unit of "km", a missing label becomes "20 km".
        String suffix = unit != null && !unit.isEmpty() ? " " + unit : "";
        if (label == null || label.isEmpty()) {
            label = value + suffix;
        }
        if ("contains".equals(operator)) {
            return "包含 " + label;
        }
        if ("not_contains".equals(operator)) {
            return "不包含 " + label;
        }
        if ("neq".equals(operator)) {
            return "不等于 " + label;
        }
        if ("lt".equals(operator)) {
            return "低于 " + label;
        }
        if ("lte".equals(operator)) {
            return "不高于 " + label;
        }
        if ("gt".equals(operator)) {
            return "高于 " + label;
        }
        if ("gte".equals(operator)) {
            return "不低于 " + label;
        }
        // Uses the unit on both ends and ignores the label. For example, 10, 20 and "%" give "在 10
        // %～20 % 之间".
        if ("between".equals(operator)) {
            return "在 " + value + suffix + "～" + maxValue + suffix + " 之间";
        }
        return "等于 " + label;
    }

    private DialogWrapper createCardWithAction(String primaryAction, String secondaryAction,
                                               View view, String message, String confirmText,
                                               MainActivity.Condition cancelAction) {
        // The cancel button text is replaced with confirmText after the page is built, so the two
        // buttons can share the same wording.
        DialogWrapper dialog =
                showDialog(primaryAction, secondaryAction, view, message, confirmText, cancelAction);
        if (dialog != null) {
            TextView view1 = (TextView) dialog.findView(R.id.full_page_cancel);
            if (view1 != null) {
                view1.setText(confirmText);
            }
        }

        return dialog;
    }

    private void bindCondition(String[] keys, int index, String[] values,
                               DialogWrapper[] dialogs, TriggerCallback callback,
                               TextView view) {
        // Only the first dialog is passed on. The index must be valid for both keys and values.
        readLiveValue(keys[index], values[index], view, dialogs[0], callback);
    }

    private void applyEditedValue(AutomationStore.Rule rule, AutomationStore.PropertyRef editedProperty,
                                  String title, String newValue) {
        // The label is rebuilt from the new value so the text shown for the rule matches its
        // value.
        rule.value = newValue;
        rule.valueLabel = displayValue(editedProperty, newValue);
        showFeaturePicker(rule, title, true, () -> refreshSteps(rule));
    }

    private void confirmEdit(AutomationStore.Rule rule,
                             EditText editedUserId,
                             DialogWrapper[] dialog,
                             EntryAction consumer) {
        // The chip panel is hidden before the editor switches, so it does not stay over the next
        // page.
        chipPanel.hide();
        switchStepEditor(rule, editedUserId, dialog, consumer);
    }

    private static void applyDraft(AutomationStore.Rule rule,
                                   AutomationStore.PropertyRef property,
                                   Runnable runnable,
                                   ConditionSpec draft) {
        // Replaces every condition field at once, so any field left null in the draft also clears
        // the old one. The runnable must not be null.
        rule.property = property;
        rule.operator = draft.operator;
        rule.value = draft.value;
        rule.maxValue = draft.maxValue;
        rule.valueLabel = draft.label;
        runnable.run();
    }

    private void openOverlayPermission() {
        // startActivity throws if no settings screen handles this action. The toast then tells the
        // user to grant the overlay permission by hand.
        try {
            activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) {
            showToast("无法直接打开，请到系统设置的应用权限中允许吉+显示悬浮窗。");
        }
    }

    private static void buildCondition(AutomationStore.Rule rule,
                                       AutomationStore.PropertyRef property,
                                       Runnable[] value, ConditionSpec spec) {
        // The new condition is appended after the existing ones, and the rule's steps are then
        // rebuilt from the full list. value[0] must already be set.
        List<AutomationStore.ExtraCondition> conditions = rule.getConditions();
        conditions.add(new AutomationStore.ExtraCondition(property, spec.operator, spec.value, spec.maxValue, spec.label));
        BranchUtils.applySteps(rule, conditions);
        value[0].run();
    }

    private void onDismiss(DialogInterface value) {
        dispose();
    }

    private void commitName(AutomationStore.Rule rule, EditText value) {
        // The name is trimmed and may end up empty. The dirty flag is cleared before the dialogs
        // close, and the rule is saved after that.
        rule.name = value.getText().toString().trim();
        nameDirty = false;
        dismissDialogs(true);
        commitRule(rule);
    }

    private void addChargeStatusRule() {
        addCarEqualsCondition("充电状态持续确认", "充电状态", "eq", 10, "充电状态已持续满足");
    }

    private void addMediaAutomationItems(LinearLayout layout) {
        addTile(layout, "开机打开音乐", "选一个已安装的音乐 App；完整重启后打开",
                () -> addBootMusicRule());
        addTile(layout, "主驾有人自动通风", "选择“主驾占用”为有人，再选通风档位",
                () -> addDriverVentilationRule());
        addTile(layout, "主驾有人自动按摩", "选择“主驾占用”为有人，再选择开启",
                () -> addDriverMassageRule());
        addTile(layout, "副驾有人自动通风", "选择“副驾占用”为有人，再选通风档位",
                () -> addPassengerVentilationRule());
    }

    private EditText addNameField(LinearLayout layout, AutomationStore.PropertyRef property) {
        layout.addView(ViewFactory.createSecondaryText(activity,
                "英文标识：" + property.key + "\n属性 ID：" + property.propertyId
                + " · 区域：" + property.area));
        layout.addView(ViewFactory.createBodyText(activity, "中文名称（可选）"));
        EditText field = ViewFactory.createTextField(activity, "例如：后备箱开关状态");
        // Filters also apply to setText, so a display name longer than 80 characters is cut when
        // the field is filled.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        field.setText(property.displayName);
        layout.addView(field, ViewFactory.createItemParams(activity, true));
        return field;
    }

    private String describeStatus(AutomationStore.Rule rule) {
        // Manual rules are checked first, so their status ignores the enabled and group flags. A
        // disabled rule reports as paused even when its group switch is also off.
        if ("manual".equals(rule.triggerType)) {
            return rule.deviceTriggerPaused ? "设备触发已暂停" : "手动 / 设备触发";
        }
        if (!rule.enabled) {
            return "已暂停";
        }
        if (!ruleStore.isGroupEnabled(rule.group)) {
            return "总开关已关";
        }
        return "已开启";
    }

    /**
     * The order of these checks matters. Picker-supported properties take their own editor even
     * for "changed_within". Delay-coded properties come next. Numeric values without a text
     * mapping get the operator form, and everything else uses the status editor.
     */
    private void buildConditionEditor(AutomationStore.PropertyRef property, String title, String operator,
                                      String value, String maxValue, boolean single, ConditionCallback callback) {
        if (PickerPropertySupport.supports(property)) {
            createDialogFactory().show(property, operator, value, maxValue,
                    condition -> notifyCondition(callback, condition));
            return;
        }

        if ("changed_within".equals(operator)) {
            showAttributeChangeEditor(property, value, callback);
            return;
        }

        if (DelayCodec.supports(property)) {
            createDialogHost().show(property, operator, value, maxValue,
                    condition -> deliverCondition(callback, condition));
            return;
        }

        // Holds the page opened below so that submitting can close it first.
        final DialogWrapper[] conditionForm = new DialogWrapper[1];
        ViewGroup tableRow = null;
        // Called only after the page is shown, by which time conditionForm[0] holds it.
        final ConditionCallback submit = spec -> dismissAndDeliver(conditionForm, callback, spec);
        // single limits the form to "equals". Any saved operator that is not in the list, such as
        // "status_eq", starts as "eq".
        if (PropertyMatcher.isNumeric(property.valueType) && !hasTextValue(property)) {
            String[] operators = single ? new String[]{"eq"}
                    : new String[]{"lt", "lte", "gt", "gte", "between", "eq", "neq"};
            String[] labels = single ? new String[]{"等于"}
                    : new String[]{"低于", "不高于", "高于", "不低于", "介于", "等于", "不等于"};
            String[] selected = {Arrays.asList(operators).contains(operator) ? operator : "eq"};
            LinearLayout content = ViewFactory.createColumn(activity);
            LinearLayout info = ViewFactory.createColumn(activity);
            info.setBackgroundResource(R.drawable.bg_automation_info);
            int margin = ViewFactory.dpToPx(activity, 20);
            info.setPadding(margin, margin, margin, margin);
            info.addView(ViewFactory.createSecondaryText(activity,
                    JiListenPlaybackState.isOwnProperty(property) ? "吉听当前状态 · 执行时重新读取"
                    : MiotPropertySupport.isMiotConfig(property)
                    ? "米家本次读取 · 执行时重新判断"
                    : "本车 EVCC 刚刚读到"));
            // When no current value has been read, the heading says the condition is rechecked
            // when the rule runs instead of showing a blank.
            TextView a = ViewFactory.createDialogTitle(activity, property.currentValue.isEmpty()
                    ? "保存的条件 · 执行时重新读取"
                    : property.currentLabel.isEmpty() ? property.currentValue : property.currentLabel);
            TextStyler.applyTextSize(a, R.dimen.car_text_card_title);
            info.addView(a);
            info.addView(ViewFactory
                    .createSecondaryText(activity, JiListenPlaybackState.isOwnProperty(property)
                            ? "连接中断或状态不可读时，不执行不满足分支"
                            : MiotPropertySupport.isMiotConfig(property)
                            ? "仅本次云端读值，离线或读取失败不会进入不满足路径"
                            : property.converted ? "已使用 EVCC 换算后的显示值，保存后仍实时读取"
                            : "使用 EVCC 实时原始数值，保存后仍实时读取"));
            content.addView(info);
            TextView x = ViewFactory.createBodyText(activity, "怎么判断");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = ViewFactory.dpToPx(activity, 18);
            content.addView(x, params);
            List<TextView> entity = new ArrayList<>();
            // Orientation 2 is landscape, where all chips share one row. In portrait there are two
            // per row, so the seven operators take four rows: 2, 2, 2 and 1.
            int perRow = activity.getResources().getConfiguration().orientation == 2
                    ? operators.length : Math.min(2, operators.length);
            Runnable updateButtons = () -> updateOperatorButtons(entity, operators, selected);
            EditText field = ViewFactory.createTextField(activity, "输入预期值");
            EditText endPoint = ViewFactory.createTextField(activity, "输入区间最大值");
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            endPoint.setInputType(field.getInputType());
            // For "status_eq" the value is an availability token rather than a number, so it is
            // not copied into the numeric field.
            if (value != null && !value.isEmpty() && !"status_eq".equals(operator)) {
                field.setText(value);
            }

            // The maximum is filled whenever it exists, even for operators other than "between".
            // OperatorFormUpdater decides whether it is shown.
            if (maxValue != null) {
                endPoint.setText(maxValue);
            }

            String label = property.unit.isEmpty()
                    ? "" : "（" + property.unit + "）";
            TextView bodyText = ViewFactory.createSecondaryText(activity, "手动输入预期值" + label);
            TextView summary = ViewFactory.createSecondaryText(activity, "区间最大值"
                    + (property.unit.isEmpty() ? "" : "（" + property.unit + "）"));
            TextView secondaryInfo = ViewFactory.createBodyText(activity, "");
            secondaryInfo.setBackgroundResource(R.drawable.bg_automation_info);
            secondaryInfo.setPadding(margin, ViewFactory.dpToPx(activity, 14), margin, ViewFactory.dpToPx(activity, 14));
            // Recomputes the hints, the range field and the chip states from the selected operator
            // and the typed text. It runs once below to set the starting state.
            Runnable updateChips = new OperatorFormUpdater(this, selected, bodyText, property, field, summary,
                    endPoint, secondaryInfo, updateButtons);
            for (int index = 0; index < operators.length; index++) {
                int column = index % perRow;
                // Index 0 always starts a row, so tableRow is set before the first addView.
                if (column == 0) {
                    tableRow = ViewFactory.createRow(activity);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                    rowParams.topMargin = ViewFactory.dpToPx(activity, 10);
                    content.addView(tableRow, rowParams);
                }
                TextView rowChip = ViewFactory.createButton(activity, labels[index], false);
                rowChip.setMinHeight(ViewFactory.dpToPx(activity, 64));
                // A width of 0 with weight 1 gives every chip in a row an equal share of the
                // width.
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 64), 1.0F);
                if (column > 0) {
                    chipParams.leftMargin = ViewFactory.dpToPx(activity, 10);
                }
                tableRow.addView(rowChip, chipParams);
                entity.add(rowChip);
                // The loop index is copied so each listener keeps its own position.
                int option = index;
                rowChip.setOnClickListener(clickView -> selectOperator(selected, operators, option, updateChips, clickView));
            }

            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
            hintParams.topMargin = ViewFactory.dpToPx(activity, 16);
            content.addView(bodyText, hintParams);
            content.addView(field, ViewFactory.createItemParams(activity, true));
            content.addView(summary, hintParams);
            content.addView(endPoint, ViewFactory.createItemParams(activity, true));
            // The shortcut is only offered when a value has been read, and it shows the label in
            // preference to the raw value.
            if (!property.currentValue.isEmpty()) {
                addTile(content, "使用当前值",
                        property.currentLabel.isEmpty() ? property.currentValue : property.currentLabel,
                        () -> fillCurrentValue(field, property));
            }
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, -2);
            infoParams.topMargin = ViewFactory.dpToPx(activity, 16);
            content.addView(secondaryInfo, infoParams);
            // Either field changing refreshes the form, so the range hint follows every keystroke.
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {}

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    updateChips.run();
                }
            };
            field.addTextChangedListener(watcher);
            endPoint.addTextChangedListener(watcher);
            updateChips.run();
            addPropertyChecks(content, property, single, submit);
            TextView errorView = ViewFactory.createSecondaryText(activity, "");
            content.addView(errorView);
            // Revalidates the range text on every edit inside the form.
            InputValidator.watchTextChanges(content, () -> describeRangeInput(field, endPoint, selected));
            // The wrapper is stored only after the page exists. On submit, the input is checked
            // and errors go to errorView before the callback runs.
            conditionForm[0] = showConditionPage(title,
                    MiotPropertySupport.isMiotConfig(property) ? "米家设备状态 · 执行时重新读取"
                    : VehicleInfo.current().name + " · 本车 EVCC 实时值", content,
                    "使用这个条件", "重新选择",
                    () -> submitCondition(field, endPoint, selected, errorView, property, submit));
            return;
        }
        showStatusCondition(property, title, operator, value, single, callback);
    }

    private void showActionPlaceholder(String title, String message) {
        // Opens a notice page with just a back button, for actions that have no editor yet.
        ViewGroup layout = ViewFactory.createColumn(activity);
        layout.addView(ViewFactory.createBodyText(activity, message));
        showNoticePage(title, "当前操作尚未添加", layout, null, "返回", null);
    }
}
