package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.lanvevio.jiplus.AutomationStore.Branch;
import com.lanvevio.jiplus.AutomationStore.ExtraCondition;
import com.lanvevio.jiplus.AutomationStore.FixedSlot;
import com.lanvevio.jiplus.AutomationStore.GroupInfo;
import com.lanvevio.jiplus.AutomationStore.PropertyRef;
import com.lanvevio.jiplus.AutomationStore.Rule;
import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccValue;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ActionStore {

    interface TriggerCallback {
        void accept(AutomationStore.PropertyRef ref);
    }
    interface ResultCallback {
        void accept(ConditionSpec spec);
    }
    final Activity activity;
    private final FunctionCatalog store;
    private final AutomationStore ruleStore;
    private RuleConsumer pendingGesture;

    private CanvasView canvas;
    private CanvasView anchorView;

    private boolean editing;

    /**
     * Label plus the kind that selects a chip's colours and padding in createChipView.
     */
    private static final class ActionEntry {
        final ChipKind kind;
        final String label;
        ActionEntry(String label, ChipKind kind) { this.label = label; this.kind = kind; }
    }

    private enum ChipKind {
        MODE,
        JOIN,
        ITEM,
        THEN,
        ELSE
    }

    private String searchText = "";

    private Consumer<String> logCallback;
    final KnobService knobService;
    private void setPresenceValue(AutomationStore.Rule rule, String cond, AutomationStore.PropertyRef e) {
        // The watched property is set before the value prompt opens, regardless of what the prompt
        // later returns.
        rule.target = e;
        askPropertyValue(e, "什么时候执行？请选择“有人”对应的值", rule.value, q -> applyEditedValue(rule, e, cond, q));
    }
    /**
     * Always returns true; the mapping editor is given a new, unattached TextView.
     */
    private boolean onMappingClick(String[] keys, int i, String[] values, DialogWrapper[] dialogs, TriggerCallback callback, View b) { buildPropertyMappingEditor(keys[i], values[i], new TextView(activity), dialogs[0], callback, "修改本车型的属性映射", null); return true; }
    private static void toggleVerifyInfo(TextView infoText, TextView verifyButton, View v) {
        // Only VISIBLE counts as showing, so an INVISIBLE panel is switched to VISIBLE like a GONE
        // one.
        boolean showing = infoText.getVisibility() == View.VISIBLE;
        infoText.setVisibility(showing ? View.GONE : View.VISIBLE);
        verifyButton.setText(showing ? "查看校验信息" : "收起校验信息");
    }

    private Map<String, BindingSummary.Bindings> bindings = new HashMap<>();

    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private void pickStateFor(AutomationStore.Rule rule, Runnable cond) { ActionStore opCtx = this; pickVehicleState(cond2 -> opCtx.pickStateCondition(rule, cond, cond2));
    }

    private void pickThresholdFor(AutomationStore.Rule rule, Runnable[] cond) {
        ActionStore opCtx = this;
        pickVehicleState(cond2 -> opCtx.runAfterSelection(rule, cond, cond2));
    }

    private static void notifyCondition(ResultCallback callback, AutomationStore.ExtraCondition item) {
        callback.accept(new ConditionSpec(item.operator, item.value, item.value2, item.label));
    }

    private void pickStateCondition(AutomationStore.Rule rule, Runnable cond, AutomationStore.PropertyRef e) {
        // A "changed" rule gets the new property and its from and to values cleared; other rule
        // types go through the condition editor with "eq" preset.
        if ("changed".equals(rule.type)) { rule.target = e; rule.fromValue = ""; rule.toValue = ""; editChangeCondition(rule, cond); }
        else buildConditionEditor(e, "车辆状态达到什么条件", "eq", "", "", false, choice -> applyDraft(rule, e, cond, choice));
    }

    private void askConditionMode(AutomationStore.Rule rule, Runnable done) {
        ActionStore opCtx = this;
        showListDialog("执行条件 · 是否满足",
                "触发后还需满足这些条件才执行动作；读不到值不等于条件不满足",
                new String[]{"不需要，直接执行", "只在某个车辆状态下"},
                new String[]{"触发后直接进入动作", "先核对车辆状态再执行"},
                (dialog, which) -> opCtx.onResetClicked(rule, done, dialog, which));
    }

    private String getPackageVersion(String packageName) {
        // Any failure, including a package that is not installed, yields "未获取" instead of an
        // exception.
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            // Version name followed by code in parentheses, e.g. "2.1 (210)".
            return packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (Exception e) {
            return "未获取";
        }
    }

    private void pasteJsonFromClipboard(EditText editor) {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        // A missing clipboard service, no clip, or a clip with no items all end in the
        // empty-clipboard toast.
        ClipData data = manager == null ? null : manager.getPrimaryClip();
        CharSequence text = data == null || data.getItemCount() == 0 ? null
                : data.getItemAt(0).coerceToText(activity);
        if (text == null || text.toString().trim().isEmpty()) { showToast("剪贴板里没有可粘贴的 JSON"); return; }
        editor.setText(text);
        editor.setSelection(editor.length());
    }

    /**
     * The threshold prompt starts from "5".
     */
    private void runAfterSelection(AutomationStore.Rule rule, Runnable[] cond, AutomationStore.PropertyRef e) { showAttributeChangeEditor(e, "5", choice -> addConditionFromInput(e, rule, cond, choice)); }

    private static void onPropertyItemPicked(DialogWrapper[] dialogManager, String key, TriggerCallback callback, List conditions, DialogInterface dialog, int which) {
        // The choice is applied only while the picker is still open and the current vehicle is
        // still the one the list was loaded for; otherwise the tap does nothing.
        if (dialogManager[0].isShowing() && key.equals(CarModels.getCurrent().id)) {
            dialogManager[0].dismiss();
            callback.accept((AutomationStore.PropertyRef) conditions.get(which));
        }
    }

    // Fills the property picker once the query for the given vehicle returns; skipped if the dialog
    // was closed or the current vehicle changed in the meantime.
    private void onPropertiesLoaded(boolean[] loading, DialogWrapper[] dialogs, String vehicleId, TextView status,
                                    TriggerCallback callback, List records, String error) {
        // Cleared before the activity and dialog checks, so the loading flag drops even when the
        // result is thrown away.
        loading[0] = false;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            DialogWrapper dialog = dialogs[0];
            if (dialog != null && dialog.isShowing() && vehicleId.equals(CarModels.getCurrent().id)) {
                if (error != null) {
                    status.setText("查询失败，请确认 EVCC 已连接并授权。\n" + error);
                    return;
                }
                List<AutomationStore.PropertyRef> properties = new ArrayList<>();
                List<String> titles = new ArrayList<>();
                List<String> details = new ArrayList<>();
                // Records are deduplicated on source, id and area together; two records that
                // differ only in area both stay in the list.
                Set<String> seen = new HashSet<>();
                String lastError = "";
                if (records != null) {
                    for (EvccPropertyRecord record : (List<EvccPropertyRecord>) records) {
                        // A record the parser rejects is skipped instead of failing the whole
                        // list; only the last rejection message is kept for the status line.
                        try {
                            AutomationStore.PropertyRef property = toPropertyRef(record);
                            if (!seen.add(property.source + "/" + property.id + "/" + property.area)) {
                                continue;
                            }
                            // A non-empty custom name saved for this vehicle replaces the parsed
                            // name before the title is built.
                            String customName = new PropertyOverrideStore(activity).loadDisplayName(vehicleId, property);
                            if (!customName.isEmpty()) {
                                property.name = customName;
                            }
                            properties.add(property);
                            titles.add(PropertyHelper.describeField(property));
                            details.add("标识：" + property.name + " · ID：" + property.id + "\n来源："
                                    + property.source + " · 区域：" + property.area + "（" + record.descriptor.areaName
                                    + "） · 类型：" + property.dataType);
                        } catch (IllegalArgumentException e) {
                            lastError = e.getMessage();
                        }
                    }
                }
                // Records present but none usable means the parser rejected them, and the last
                // parser message is shown; no records at all asks the user to check the ID, name
                // and model.
                if (properties.isEmpty()) {
                    status.setText(records != null && !records.isEmpty()
                            ? "没有可设置的属性：" + lastError
                            : "本车未找到此属性，请核对 ID、名称和车型。");
                    return;
                }
                status.setText("找到 " + properties.size()
                        + " 项可写属性；只读或不支持的项目不参与选择。");
                showListDialog("选择要设置的车辆属性",
                        "同名属性请核对来源、区域和类型",
                        titles.toArray(new String[0]), details.toArray(new String[0]),
                        (di, which) -> onPropertyItemPicked(dialogs, vehicleId, callback, properties, di, which));
            }
        }
    }

    /**
     * While a gesture binding is pending, tapping the trigger node only shows a hint and opens no
     * editor.
     */
    private void bindTriggerHandler(CanvasView board, AutomationStore.Rule rule, EditText search, DialogWrapper[] dialogManager) { board.selectNode("trigger"); if (pendingGesture != null) showToast("触发手势在设备操作页选择；这里配置执行内容"); else switchStepEditor(rule, search, dialogManager, (r, done) -> { ActionStore opCtx = this; opCtx.showTriggerMenu(r, done); }); }
    /**
     * Any exception while serializing, not only JSON errors, collapses to "invalid".
     */
    private static String describeOrInvalid(AutomationStore.Rule rule) { try { return rule.toJson().toString(); } catch (Exception e) { return "invalid"; } }
    private void addStateChangeAction(AutomationStore.Rule rule, AutomationStore.PropertyRef cond) {
        // The rule gets a single spoken action naming the field and is committed right away.
        rule.target = cond;
        rule.actions.add("automation-say:" + PropertyHelper.describeField(cond) + "发生变化");
        commitRule(rule);
    }

    private TextView createChipView(ActionEntry entry) {
        TextView chip = new TextView(ViewFactory.themedContext(activity));
        chip.setText(entry.label);
        chip.setTypeface(null, Typeface.BOLD);
        MenuRowStyler.applyTextSize(chip, R.dimen.car_text_body);
        chip.setGravity(Gravity.CENTER);
        // Join chips get 12dp of horizontal padding; every other kind gets 14dp.
        int hPad = ViewFactory.dpToPx(activity, entry.kind == ChipKind.JOIN ? 12 : 14);
        int vPad = ViewFactory.dpToPx(activity, 8);
        chip.setPadding(hPad, vPad, hPad, vPad);
        switch (entry.kind) {
            case MODE:
                chip.setBackgroundResource(R.drawable.bg_auto_chip_mode);
                chip.setTextColor(activity.getResources().getColor(R.color.white));
                break;
            case JOIN:
                chip.setBackgroundResource(R.drawable.bg_auto_chip_join);
                chip.setTextColor(activity.getResources().getColor(R.color.auto_settings));
                break;
            case THEN:
                chip.setBackgroundResource(R.drawable.bg_auto_chip_then);
                chip.setTextColor(activity.getResources().getColor(R.color.auto_then));
                break;
            case ELSE:
                chip.setBackgroundResource(R.drawable.bg_auto_chip_else);
                chip.setTextColor(activity.getResources().getColor(R.color.auto_else));
                break;
            // ITEM and any kind without its own case share the plain item style.
            case ITEM:
            default:
                chip.setBackgroundResource(R.drawable.bg_auto_chip_item);
                chip.setTextColor(activity.getResources().getColor(R.color.text));
                break;
        }
        return chip;
    }

    private void bindTriggerView(View view) {
        makeDraggable(view, "trigger");
    }

    private void addSectionWithOptions(LinearLayout parent, String title, String[] actions, String[] descriptions,
                                       int[] padding, int[] flags, DialogWrapper[] dialogs, TriggerCallback triggerCallback) {
        TextView header = ViewFactory.createSecondaryText(activity, title);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ViewFactory.dpToPx(activity, 24);
        parent.addView(header, lp);
        buildActionGrid(parent, actions, descriptions, padding, flags, dialogs, triggerCallback);
    }

    private void createStateChangeRule() {
        // Closes the open dialog first; the new rule is bound to whichever vehicle is current at
        // this moment.
        dismissActiveDialog();
        AutomationStore.Rule rule = new AutomationStore.Rule();
        rule.vehicle = CarModels.getCurrent().id;
        rule.name = "车辆状态变化提醒";
        rule.type = "changed";
        ActionStore opCtx = this;
        pickVehicleStatus("", "搜索本车状态名称或粘贴属性 ID；首次读取和断连恢复不算一次变化。",
                e -> opCtx.addStateChangeAction(rule, e));
    }

    private String buildRuleSummary(AutomationStore.Rule rule) {
        StringBuilder summary = new StringBuilder("当 ");
        // While a gesture binding is pending, the trigger line shows the search text instead of
        // the rule description.
        summary.append(pendingGesture == null ? describeRule(rule) : searchText).append("\n");
        List<AutomationStore.ExtraCondition> items = rule.mainConditions();
        // A rule with no own conditions and no time window is described as satisfied as soon as it
        // triggers.
        if (items.isEmpty() && rule.fromTime.isEmpty()) {
            summary.append("执行条件：未设置，触发后直接满足");
        } else if (rule.conditionTree == null) {
            summary.append(rule.anyCondition ? "或者 " : "并且 ");
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    summary.append(rule.anyCondition ? " 或 " : " 且 ");
                }
                summary.append(describeExtraCondition(items.get(i)));
            }
            // The time window is always joined with 且, even when the items are joined with 或.
            if (!rule.fromTime.isEmpty()) {
                if (!items.isEmpty()) {
                    summary.append(" 且 ");
                }
                summary.append("时间在 ").append(rule.fromTime).append("～").append(rule.untilTime);
            }
        } else {
            // With a condition tree, describeCondition supplies the whole text and anyCondition is
            // not consulted here.
            summary.append("并且 ").append(describeCondition(rule));
        }
        for (AutomationStore.Branch branch : rule.branches) {
            summary.append("\n分支「").append(branch.name).append("」 ").append(describeBranch(branch));
        }
        // No branches means plain actions on match; finalActions means they run after branch
        // evaluation; otherwise they run only when no branch matches.
        summary.append(rule.branches.isEmpty() ? "\n满足时执行 " : rule.finalActions ? "\n分支判断后均执行 " : "\n以上分支均不满足时 ");
        if (rule.actions.isEmpty()) {
            // Empty actions read "尚未选择" without branches but "不执行动作" with them.
            summary.append(rule.branches.isEmpty() ? "尚未选择" : "不执行动作");
        } else {
            for (int i = 0; i < rule.actions.size(); i++) {
                if (i > 0) {
                    summary.append(" → ");
                }
                summary.append(describeAction(rule.actions.get(i)));
            }
        }
        if (!rule.elseActions.isEmpty()) {
            summary.append("\n执行条件不满足时 ");
            for (int i = 0; i < rule.elseActions.size(); i++) {
                if (i > 0) {
                    summary.append(" → ");
                }
                summary.append(describeAction(rule.elseActions.get(i)));
            }
        }
        if (!rule.branches.isEmpty()) {
            summary.append(rule.allBranches ? "\n按顺序执行所有满足的分支" : "\n按顺序判断，只执行首个满足的分支");
        }
        if ("ble".equals(rule.type)) {
            summary.append("\n按键参数已带入；自动复用本机已连接设备的配对信息");
        }
        if (!rule.importSource.isEmpty()) {
            summary.append("\n来源：").append(rule.importSource).append(" 导入 · 默认暂停");
        }
        return summary.toString();
    }

    private void showSceneReference(AutomationStore.Rule rule, View anchor) {
        // Bindings are reloaded before the lookup so the shown reference count is current.
        refreshBindings();

        ViewGroup details = ViewFactory.createColumn(activity);
        BindingSummary.Bindings usage = BindingSummary.findOrEmpty(bindings, rule.ruleId);
        details.addView(ViewFactory.createBodyText(activity, usage.toDisplayText()));
        details.addView(ViewFactory.createSecondaryText(activity,
                "按物理按键去重；同一个按键的不同手势、配置套分别计为绑定。包含保留的绑定，启停状态不改变引用数量。"));
        showDialog("场景引用", rule.name, details, null, "关闭", null);
    }

    private void refreshEditorIfShowing(DialogWrapper[] dialogs, AutomationStore.Rule rule) {
        // A finishing or destroyed activity, or a closed editor, skips the refresh entirely.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            DialogWrapper dialog = dialogs[0];
            if (dialog != null && dialog.isShowing()) {
                // Rules are reloaded before the editor is rebuilt so it shows the stored state.
                rebuildPage();
                showEditor(rule, dialogs[0]);
            }
        }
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

    private ScrollView scrollView;

    /** 为 true 时属性列表的说明改用完整属性描述。 */
    private boolean dirty;
    private int scrollOffset;
    private PopupController popup;
    private DialogWrapper baseDialog;
    private View editorView;
    private Consumer<String> pickResultListener;
    // The dialog currently on top of the stack.
    private DialogWrapper activeDialog;
    private final Set<String> expandedKeys = new HashSet<>();
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    private String rulesSignature = "";
    private final Map<String, Runnable> refreshers = new HashMap<>();
    private final Map<String, String> errorsByRuleId = new HashMap<>();
    private String focusedRuleId;
    private final FunctionCenter functionCenter;
    private final AutomationStore automationStore;

    interface PropertyCallback {
        void onProperty(AutomationStore.PropertyRef property);
    }

    private interface TextCallback{void onText(String text);}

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

    private void showGroupMenu(String ruleId, AutomationStore.GroupInfo group) {
        showListDialog(group.name, "\u81ea\u52a8\u5316\u7ec4\u53ea\u8d1f\u8d23\u6574\u7406\u5361\u7247",
                new String[]{"\u91cd\u547d\u540d\u81ea\u52a8\u5316\u7ec4", "\u53d6\u6d88\u8fd9\u4e2a\u5206\u7ec4"},
                (dialog, which) -> onGroupMenuClick(group, ruleId, dialog, which));
    }

    /** Rebuilds the change signature of the stored rules and refreshes the rule's view. */
    private void onRulesChanged(AutomationStore.Rule rule) {
        // The signature changes whenever the stored rules, the current vehicle, its state or the
        // drafts change.
        String vehicleId = CarModels.getCurrent().id;
        rulesSignature = automationStore.prefs.getString("rules", "[]") + vehicleId
                + automationStore.describeOrder(vehicleId) + new AutomationRuleStore(activity).getGeneration();
        // A rule with no registered refresher is skipped without error.
        Runnable refresher = refreshers.get(rule.ruleId);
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
        property.id = descriptor.canonicalId;
        property.area = descriptor.areaId;
        property.name = descriptor.name;
        property.extraValues.addAll(descriptor.enumOptions);
        String description = record.descriptor.description;
        // Only Chinese descriptions are shown to the user
        if (description != null && description.matches(".*[\\u4e00-\\u9fff].*")) {
            // The description is cut to the first 80 UTF-16 chars, so a 100-char description keeps
            // 80.
            property.displayName = description.length() > 80 ? description.substring(0, 80) : description;
        }
        ValueFormat.Spec spec = ValueFormat.specOf(record);
        boolean hasSpec = spec.isPresent();
        String displayValue = "";
        property.extraText = hasSpec ? spec.pattern : "";
        property.currentValue = formatPropertyValue(record);
        property.dataType = record.descriptor.dataType;
        property.descriptorType = true;
        // Unit and pattern come from the live display value only for numeric properties without
        // enum options. If the record has no value, they are derived from an empty string.
        if (spec.isPresent() && PropertyMatcher.isNumericType(property.dataType) && property.extraValues.isEmpty()) {
            EvccValue value = record.value;
            if (value != null) {
                displayValue = value.displayValue;
            }
            String pattern = ValueFormat.patternOf(displayValue);
            String unit = ValueFormat.unitOf(displayValue);
            // Without a unit in the spec, the pattern stays the one taken from the spec.
            if (ValueFormat.hasUnit(spec)) {
                property.compareDisplay = true;
                property.displayUnit = unit;
                property.extraText = pattern;
            }
        }
        // This runs last, so a non-empty per-vehicle override replaces any description set above.
        String overrideDescription = new PropertyOverrideStore(activity)
                .loadDisplayName(CarModels.getCurrent().id, property);
        if (!overrideDescription.isEmpty()) {
            property.displayName = overrideDescription;
        }
        return property;
    }

    private void onPropertyVerified(String key, String fallbackDescription, EvccPropertyRecord record,
            PropertyOverrideStore overrideStore, TextView statusView, DialogWrapper parentDialog,
            TriggerCallback callback, DialogWrapper verifyDialog) {
        // The result is dropped if the UI is gone or the verify dialog was closed before
        // verification returned.
        if (isUiAlive() && verifyDialog != null && verifyDialog.isShowing()) {
            AutomationStore.PropertyRef property = toPropertyRef(record);
            if (property.displayName.isEmpty()) {
                property.displayName = fallbackDescription;
            }
            if (!overrideStore.saveOverride(CarModels.getCurrent().id, key, property)) {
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
            statusView.setText("\u5f53\u524d " + formatPropertyValue(record) + " \u00b7 \u5df2\u8865\u5f55\u672c\u8f66\u5c5e\u6027 ID");
            renameProperty(parentDialog, property, callback);
        }
    }

    /**
     * Without a condition tree, a MODE token is added only for more than one condition, with a
     * JOIN token between items. For example, two conditions plus a time window give MODE, ITEM,
     * JOIN, ITEM, JOIN, ITEM.
     */
    private List<ActionEntry> buildConditionTokens(AutomationStore.Rule rule) {
        List<ActionEntry> tokens = new ArrayList<>();
        BranchRule tree = rule.conditionTree;
        if (tree != null) {
            collectSummaryParts(tokens, tree);
        } else {
            List<AutomationStore.ExtraCondition> conditions = rule.mainConditions();
            // An empty list means there is nothing to show, and buildConditionView then shows a
            // hint instead. A time window with no conditions still falls through and produces a
            // single ITEM.
            if (conditions.isEmpty() && rule.fromTime.isEmpty()) {
                return tokens;
            }
            if (conditions.size() > 1) {
                tokens.add(new ActionEntry(rule.anyCondition ? "\u4efb\u4e00\u6ee1\u8db3" : "\u5168\u90e8\u6ee1\u8db3",
                        ChipKind.MODE));
            }
            for (int i = 0; i < conditions.size(); i++) {
                if (i > 0) {
                    tokens.add(new ActionEntry(rule.anyCondition ? "\u6216" : "\u4e14", ChipKind.JOIN));
                }
                tokens.add(new ActionEntry(describeExtraCondition(conditions.get(i)), ChipKind.ITEM));
            }
        }
        // The time window is joined with the same fixed token whatever anyCondition is. No join is
        // added when it is the only token.
        if (!rule.fromTime.isEmpty()) {
            if (!tokens.isEmpty()) {
                tokens.add(new ActionEntry("\u4e14", ChipKind.JOIN));
            }
            tokens.add(new ActionEntry(rule.fromTime + "\uff5e" + rule.untilTime, ChipKind.ITEM));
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
        clearDialogs();
    }

    /**
     * The error is cleared both locally and in the service when the service exists, so the status
     * view shows the plain status again.
     */
    private void clearRuleError(AutomationStore.Rule rule, TextView statusView, TextView errorView, View anchor) {
        errorsByRuleId.remove(rule.ruleId);
        KnobService service = knobService;
        if (service != null) {
            service.stopRule(rule.ruleId);
        }
        statusView.setText(describeKnobState(rule.ruleId).replace("\n", " \u00b7 "));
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
            BroadcastPolicy.buildActionValue(prefix, InputValidator.getTrimmedText(input));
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
        knobService.checkRuleConditions(rule,
                (result, rawState) -> showPreviewRoute(loaded, dialogs, startedAt, rule, preview, result, rawState));
    }

    private void askHoldCondition(AutomationStore.Rule rule, Runnable[] handles, AutomationStore.PropertyRef property) {
        buildConditionEditor(property, "\u6301\u7eed\u6ee1\u8db3\u4ec0\u4e48\u6761\u4ef6", "eq", "", "", false,
                input -> addConditionFromInput(property, rule, handles, input));
    }

    private void afterActionPicked(AutomationStore.Rule rule) {
        openRuleEditor(rule);
    }

    private void onHintClick(String text, View view) {
        makeDraggable(view, text);
    }

    private void onDraftOptionClick(AutomationRuleStore.RuleEntry draft, DialogInterface dialog, int which) {
        // Index 0 resumes the draft. Any other option asks for confirmation before deleting.
        if (which == 0) {
            resumeDraft(draft);
        } else {
            showConfirm("\u5220\u9664\u8349\u7a3f", draft.rule.name,
                    "\u5df2\u4fdd\u5b58\u7684\u573a\u666f\u548c\u8bbe\u5907\u7ed1\u5b9a\u4e0d\u4f1a\u5220\u9664\u3002",
                    "\u5220\u9664\u8349\u7a3f", true, () -> deleteDraftRule(draft));
        }
    }

    private String describeFunction(FunctionCatalog.Binding function, String value) {
        KeyValueList labels = KeyValueList.parse(KeyValueList.labelOf(function)); int index = labels.indexOfValue(value); return index < 0 ? value : labels.values[index];
    }

    private void importSharedRule(AutomationShareCodec.ParsedShare payload) {
        String vehicleId = CarModels.getCurrent().id;
        RuleTreeParser.buildSharedRule(payload, vehicleId, new RuleTreeParser.ActionVisitor() {
            private static void addCondition(RuleTreeParser.ComparisonSink sink, AutomationStore.PropertyRef property,
                    JSONObject condition, ConditionSpec input) {
                sink.onComparisonReady(new AutomationStore.ExtraCondition(property, input.kind, input.value, input.operator,
                        input.label, condition.optLong("holdMs")));
            }

            private void askSharedCondition(JSONObject target, JSONObject condition,
                    RuleTreeParser.ComparisonSink sink, AutomationStore.PropertyRef property) {
                ActionStore.this.buildConditionEditor(property, "\u6309\u672c\u8f66\u6838\u5bf9 \u00b7 " + target.optString("name"),
                        condition.optString("operator"), condition.optString("value"), condition.optString("value2"),
                        false, input -> addCondition(sink, property, condition, input));
            }

            private static void applyTriggerCondition(AutomationStore.Rule rule, Runnable next, ConditionSpec input) {
                rule.operator = input.kind;
                rule.value = input.value;
                rule.value2 = input.operator;
                rule.conditionValueLabel = input.label;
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
                    ActionStore.this.buildConditionEditor(property, "\u89e6\u53d1 \u00b7 \u6309\u672c\u8f66\u6838\u5bf9\u89e6\u53d1\u6761\u4ef6",
                            rule.operator, rule.value, rule.value2, false,
                            input -> applyTriggerCondition(rule, next, input));
                }
            }

            @Override
            public void handleTarget(JSONObject shared, AutomationStore.Rule rule, Runnable next) {
                JSONObject target = shared.optJSONObject("target");
                // A shared trigger without a target skips straight to the next step.
                if (target == null) {
                    next.run();
                    return;
                }
                ActionStore.this.importFromEvcc("\u5409+\u79bb\u7ebf\u5206\u4eab", "\u5bfc\u5165\u89e6\u53d1\u72b6\u6001",
                        target.optLong("id"), property -> applyTriggerProperty(rule, next, property));
            }

            @Override
            public void handleComparison(JSONObject condition, RuleTreeParser.ComparisonSink sink) {
                JSONObject target = condition.optJSONObject("target");
                ActionStore.this.importFromEvcc("\u5409+\u79bb\u7ebf\u5206\u4eab",
                        "\u6267\u884c\u6761\u4ef6 \u00b7 " + target.optString("name"), target.optLong("id"),
                        property -> askSharedCondition(target, condition, sink, property));
            }

            @Override
            public void handleActions(JSONArray actions, List<String> list, Runnable next) {
                ActionStore.this.importSharedActions(actions, list, 0, next);
            }
        }, rule -> importShare(vehicleId, rule));
    }

    private void askPropertyValue(AutomationStore.PropertyRef property, String title, String value,
            TextCallback callback) {
        buildConditionEditor(property, title, "eq", value, "", true, input -> deliverValue(callback, input));
    }

    private void pickAction(AutomationStore.Rule rule, Runnable next) {
        showListDialog("\u52a8\u4f5c \u00b7 \u505a\u4ec0\u4e48",
                "\u5b9e\u9645\u4f1a\u6267\u884c\u7684\u6b65\u9aa4\uff1b\u914d\u7f6e\u53c2\u6570\u4e0d\u4f1a\u7acb\u5373\u63a7\u5236\u8f66\u8f86\uff0c\u53ef\u6309\u987a\u5e8f\u518d\u505a\u51e0\u4ef6\u4e8b",
                new String[]{"\u6253\u5f00\u5df2\u5b89\u88c5\u5e94\u7528",
                "\u6267\u884c\u529f\u80fd\u4e2d\u5fc3\u7684\u529f\u80fd", "\u7c73\u5bb6\u8bbe\u5907",
                "\u56de\u684c\u9762", "\u5ef6\u65f6", "\u8fd0\u884c\u53e6\u4e00\u6761\u81ea\u52a8\u6267\u884c",
                "\u521b\u5efa\u97f3\u9891\u529f\u80fd", "\u64ad\u62a5\u4e00\u53e5\u8bdd", "\u53d1\u9001\u63d0\u9192",
                "\u5173\u95ed\u5e94\u7528", "\u4f7f\u7528\u706f\u5149\u9884\u8bbe",
                "\u8bbe\u7f6e\u53d8\u91cf / \u81ea\u5b9a\u4e49\u72b6\u6001", "\u91cd\u590d\u6267\u884c",
                "\u8bbe\u7f6e\u8f66\u8f86\u5c5e\u6027\uff08EVCC\uff09", "\u5a92\u4f53\u97f3\u91cf\u8bbe\u4e3a",
                "\u5409\u542c\u97f3\u4e50", "Say \u64ad\u62a5 / \u558a\u8bdd"}, null,
                (dialog, which) -> onActionChosen(rule, next, dialog, which));
    }

    private View buildConditionView(AutomationStore.Rule rule) {
        List<ActionEntry> tokens = buildConditionTokens(rule);
        if (tokens.isEmpty()) {
            return ViewFactory.createSecondaryText(activity, "\u4e0d\u9700\u8981\uff0c\u89e6\u53d1\u540e\u76f4\u63a5\u6267\u884c");
        }
        return createConditionGroup(tokens);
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
        DialogWrapper dialog = showDialog(title, message, content, positive, negative, (MainActivity.Condition) wrapped);
        if (dialog != null) {
            dialogStack.addLast(dialog);
            dialog.addDismissListener(di -> onSheetDismissed(dialog, di));
        }
        return dialog;
    }

    private void openCopy(AutomationStore.Rule rule) {
        openRuleEditor(copyRule(rule));
    }

    private void refreshConditionForm(String[] operator, TextView valueLabel, AutomationStore.PropertyRef property,
            EditText valueInput, TextView maxLabel, EditText maxInput, TextView previewView, Runnable onChanged) {
        // The max field is shown only for between. When the range is invalid, the preview shows
        // the error instead of the sentence, but onChanged still runs.
        boolean between = "between".equals(operator[0]);
        valueLabel.setText((between ? "\u6700\u5c0f\u503c\uff08\u5305\u542b\uff09" : "\u9884\u671f\u503c")
                + (property.displayUnit.isEmpty() ? "" : "\uff08" + property.displayUnit + "\uff09"));
        valueInput.setHint(between ? "\u586b\u5199\u6700\u5c0f\u503c" : "\u586b\u5199\u9884\u671f\u503c");
        maxLabel.setText("\u6700\u5927\u503c\uff08\u5305\u542b\uff09"
                + (!property.displayUnit.isEmpty() ? "\uff08" + property.displayUnit + "\uff09" : ""));
        maxInput.setHint("\u586b\u5199\u6700\u5927\u503c");
        maxLabel.setVisibility(between ? View.VISIBLE : View.GONE);
        maxInput.setVisibility(between ? View.VISIBLE : View.GONE);
        String error = InputValidator.validateNumericInput(InputValidator.getTrimmedText(valueInput), InputValidator.getTrimmedText(maxInput), between);
        previewView.setText(error.isEmpty()
                ? "\u5982\u679c " + PropertyHelper.describeField(property)
                + describeCondition(operator[0], valueInput.getText().toString().trim(),
                        maxInput.getText().toString().trim(), "", property.displayUnit)
                + "\uff0c\u5c31\u6267\u884c\u4e0b\u4e00\u6b65" : error);
        onChanged.run();
    }

    private static void submitFunction(TextCallback callback, FunctionCatalog.Binding function) {
        callback.onText("fn:" + function.id);
    }

    /**
     * On failure the error is shown on the input and false is returned. The callback runs only
     * with a successfully encoded value.
     */
    private static boolean trySubmitActionValue(TextCallback callback, String prefix, EditText input) {
        try {
            callback.onText(BroadcastPolicy.buildActionValue(prefix, InputValidator.getTrimmedText(input)));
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
        pickVehicleState(property -> askHoldCondition(rule, handles, property));
    }

    private void editRulePart(boolean trigger, AutomationStore.Rule rule) {
        if (trigger) {
            editTrigger(rule, () -> editRulePart(false, rule));
        } else {
            pickAction(rule, () -> afterActionPicked(rule));
        }
    }

    private void openTriggerEditor(AutomationStore.Rule rule, Runnable next) {
        showTriggerEditor(rule, next);
    }

    private void onDraftClick(List drafts, DialogInterface dialog, int which) {
        AutomationRuleStore.RuleEntry draft = (AutomationRuleStore.RuleEntry) drafts.get(which);
        showListDialog(draft.rule.name, "\u5220\u9664\u8349\u7a3f\u4e0d\u5f71\u54cd\u5df2\u4fdd\u5b58\u7684\u573a\u666f",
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
            Runnable next = () -> continueLoadAt(actions, list, index, done);
            if ("variable".equals(kind)) {
                list.add("automation-variable:" + value);
            } else if ("repeat".equals(kind)) {
                JSONObject repeat = new JSONObject(value);
                RepeatStep repeatAction = new RepeatStep();
                repeatAction.count = repeat.getInt("count");
                repeatAction.intervalMs = repeat.getLong("intervalMs");
                // Nested actions are imported into the repeat's own list starting from index 0.
                // The repeat is added to the outer list only after all nested actions complete.
                importSharedActions(repeat.getJSONArray("actions"), repeatAction.steps, 0,
                        () -> addRepeatStep(repeatAction, list, next));
                return;
            } else if ("jilisten".equals(kind)) {
                AutomationAction.parse(value);
                list.add(value);
            } else if ("jilistenPlaylist".equals(kind)) {
                pickAppForCallback(playlist -> addAndRun2(list, next, playlist));
                return;
            } else if ("mediaVolume".equals(kind)) {
                AutomationStore.Rule rule = new AutomationStore.Rule();
                rule.vehicle = CarModels.getCurrent().id;
                askMediaVolume(rule, value, volume -> addAndRun2(list, next, volume));
                return;
            } else if ("wait".equals(kind)) {
                list.add("automation-wait:" + value);
            } else if ("routedSpeech".equals(kind)) {
                // The prefixed code is validated before it is added, so an invalid speech payload
                // throws and stops the import.
                SpeechCodec.decode("automation-speech-v1:" + value);
                list.add("automation-speech-v1:" + value);
            } else if (!BroadcastPolicy.fromActionName(kind).isEmpty()) {
                list.add(BroadcastPolicy.buildActionValue(BroadcastPolicy.fromActionName(kind), value));
            } else if ("speak".equals(kind)) {
                list.add("automation-say:" + value);
            } else if ("notice".equals(kind)) {
                list.add("automation-notice:" + value);
            } else if ("vehicleProperty".equals(kind)) {
                JSONObject shared = new JSONObject(value);
                String vehicleId = CarModels.getCurrent().id;
                showAttributeQuery(String.valueOf(shared.getLong("id")),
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
                showFeaturePicker(rule, label, false, () -> appendAll(list, rule, next));
                return;
            } else if ("openApp".equals(kind) || "closeApp".equals(kind)) {
                AutomationStore.Rule rule = new AutomationStore.Rule();
                showCloseAppDialog(rule, () -> appendAll(list, rule, next), "closeApp".equals(kind));
                return;
            } else if ("automation".equals(kind)) {
                AutomationStore.Rule rule = new AutomationStore.Rule();
                rule.vehicle = CarModels.getCurrent().id;
                pickAutomationToRun(rule, () -> appendAll(list, rule, next));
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
    private ChipPanel dialogManager;

    private Consumer<String> messageConsumer;

    private DeviceRepository selectorSettings;

    private LinearLayout rootLayout;

    private String carModel;

    private final Map<String, Object> cardStates = new HashMap<>();

    private final Set<String> pendingIds = new HashSet<>();

    private final Set<String> expandedIds = new HashSet<>();

    private final Map<String, TextView> stateViews = new HashMap<>();

    private final Map<String, TextView> detailViews = new HashMap<>();
    private final Map<String, String> cachedStates = new HashMap<>();
    private boolean autoScroll = true;

    private String lastMessage;
    // Shown at the top while an item is dragged over the delete area.
    private TextView deleteDropZone;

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
        EditText input = ViewFactory.createTextField(activity, "写一句想提醒自己的话");
        layout.addView(input, ViewFactory.createItemParams(activity, true));
        addTile(layout, "选择常用提醒", "可以直接使用，也可以改几个字",
                () -> showReminderTips(input));
        InputValidator.addLengthCheck(layout, input, 1, 200, "请填写 1～200 个字的内容");
        showStyledDialog(prefix.equals("automation-say:") ? "播报一句话" : "发送提醒",
                "最多 200 个字", layout, "完成", "取消",
                () -> addTextEntry(input, rule, prefix, onDone));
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
    private DialogWrapper showStyledDialog(String title, String message, View body,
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
        return showDialog(title, message, body, positive, negative, onPositive == null ? null : (MainActivity.DialogAction) onPositive::check);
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
                    submitFunction(callback, binding));
        }
    }

    private static final class IndexHolder {
        final int index;

        IndexHolder(int index) {
            this.index = index;
        }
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
    private boolean refreshAndSkip(AutomationShareCodec.ParsedShare share) {
        importSharedRule(share);
        return false;
    }

    private void startEditing(AutomationStore.Rule copy, EditText stepIds, DialogWrapper[] holder) {
        switchStepEditor(copy, stepIds, holder, new EntryAction() {
                @Override
                public void onAction(AutomationStore.Rule target, Runnable onDone) {
                    createVariableEditor().showVariables(target, onDone);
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
            commitRule(BranchUtils.copyState(imported));
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * The current dialog is closed first so the list does not stack on it. On any failure only a
     * toast is shown, because this method reads rules and writes nothing.
     */
    private void showRuleList() {
        dismissActiveDialog();
        try {
            CarModels.CarModel state = CarModels.getCurrent();
            List<AutomationStore.Rule> scenes = ruleStore.loadOrderedRules(state.id);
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
            showListDialog("我的自动执行", "选择规则查看状态或调整", names, statuses,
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
        if (deleteDropZone != null && deleteDropZone.getParent() instanceof ViewGroup) {
            ((ViewGroup) deleteDropZone.getParent()).removeView(deleteDropZone);
        }
        deleteDropZone = null;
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
                onRulesChanged(rule);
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
                onRulesChanged(rule);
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
        if (BroadcastPolicy.isLegacyTalkAction(wire)) {
            return "旧版喊话已移除，请重新设置";
        }
        if (SpeechCodec.isSpeechPayload(wire)) {
            return "播报“" + SpeechCodec.getText(wire) + "”";
        }
        if (AutomationAction.hasAutomationPrefix(wire)) {
            return AutomationAction.toDisplayText(wire);
        }
        if (MediaVolumeAction.isMediaVolumeAction(wire)) {
            return MediaVolumeAction.describe(wire);
        }
        if (DelayCodec.isVariableRef(wire)) {
            return DelayCodec.describeStep(wire);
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
            return DelayValues.formatDelay(DelayValues.parseDelayMillis(wire.substring(16)));
        }
        if (AutomationStore.isAutomationTag(wire)) {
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
                FunctionCatalog.Binding binding = store.findBinding(slot.id);
                return binding == null ? "原功能已删除，请重新选择"
                        : VehicleLabels.functionLabel(binding) + "设为" + describeFunction(binding, slot.value);
            }
        } catch (Exception e) {
            return "固定档位已损坏，请重新选择";
        }
        // Fallback chain: a bound function, then a function action whose binding is gone, then the
        // home action, and finally an app label.
        FunctionCatalog.Binding binding = store.bindingForDevice(wire);
        return binding != null ? VehicleLabels.functionLabel(binding)
                : DeviceRepository.isFunctionAction(wire)
                ? "原功能已删除，请重新选择"
                : "app-home".equals(wire)
                ? "回桌面" : "打开 " + appLabel(wire);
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

    private static void fillPreset(EditText input, Preset preset) {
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
                showRunSettings(target, onDone);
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
                onRuleMenuChosen(rule, dialog, which));
    }

    /**
     * Only expanded owners get step cards. Else branches, and "then" when branches exist without
     * finalActions, are drawn red; everything else is green.
     */
    private void buildStepRows(AutomationStore.Rule rule, CanvasView preview,
                               EditText stepIds, DialogWrapper[] importer) {
        for (String ownerId : BranchNodes.allPaths(rule)) {
            if (!expandedIds.contains(ownerId)) {
                continue;
            }
            List<String> actions = BranchNodes.resolveActions(rule, ownerId);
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
                String stepId = RuleText.stepId(ownerId, i);
                View content = buildStepSummary(
                        Collections.singletonList(actions.get(i)), highlighted,
                        "第 " + (i + 1) + " 步 · " + BranchNodes.describePath(rule, ownerId));
                // Copy of i for the lambda, since the loop variable is not effectively final.
                int index = i;
                preview.addCard(stepId, "动作 · " + (i + 1), content, "点击修改这一步",
                        color, () -> editActionAfterName(rule, stepIds, importer, ownerId, index));
                preview.addLink(previousId, stepId, "下一步", color, 0.5f, false);
                previousId = stepId;
                preview.addAddStepButton(previousId, () -> addNamedAction(rule, stepIds, importer, stepId));
            }
        }
    }

    // Static entry point that forwards an option click to the instance handler.
    public static void selectOptionFrom(ActionStore owner, String[] selected, String value,
                                        TextView[] views, String[] options, View view) {
        owner.updateChoiceButtons(selected, value, views, options, view);
    }

    private interface ViewCallback { void apply(TextView view); }

    interface RuleConsumer {
        void apply(AutomationStore.Rule rule) throws Exception;
    }
    private interface EntryAction { void onAction(AutomationStore.Rule rule, Runnable done); }

    private enum NodeKind {
        WHEN,
        LOGIC,
        BRANCH,
        THEN,
        ELSE,
        SETTINGS
    }

    private LinearLayout container;

    private Consumer<String> logSink;
    private LogAdapter adapter;
    private CanvasView.Viewport editorSession;
    private String logFilter = "all";
    private String pendingKey;
    private int pageIndex;

    private final Map<String, Runnable> pendingActions = new HashMap<>();
    private final Map<String, CardModel> actionCache = new HashMap<>();
    private final Map<String, TextView> labelViews = new HashMap<>();
    private final Map<String, TextView> updatedAtViews = new HashMap<>();
    private String savedScrollKey;
    private boolean running;
    private boolean dialogChecking;
    private String lastVehicle;

    private ListView listView;
    private TextView statusView;
    private boolean listening = true;

    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    private static boolean validateNumberRange(EditText minInput, EditText maxInput, String[] operatorHolder,
                                               TextView errorView, PropertyRef source, ResultCallback callback) {
        String minText = minInput.getText().toString().trim();
        String maxText = maxInput.getText().toString().trim();
        try {
            BigDecimal minVal = new BigDecimal(minText);
            // The maximum is parsed only for "between". For other operators, whatever is in the
            // maximum field is ignored.
            if ("between".equals(operatorHolder[0]) && minVal.compareTo(new BigDecimal(maxText)) > 0) {
                errorView.setText("最小值不能大于最大值");
                return false;
            }
        } catch (Exception e) {
            // A minimum or maximum that BigDecimal cannot parse, including an empty field, ends up
            // here.
            errorView.setText("between".equals(operatorHolder[0]) ? "请填写两个有效数字" : "请填写一个有效数字");
            return false;
        }
        String unit = source.displayUnit.isEmpty() ? "" : " " + source.displayUnit;
        // For a between of 20 and 30 with unit "km", this gives "20 km～30 km". With an empty unit
        // it is "20～30".
        String label = "between".equals(operatorHolder[0]) ? minText + unit + "～" + maxText + unit : minText + unit;
        // Only these conditions get the extra check, and the exception message is shown to the
        // user as is.
        if (EnergyCheck.isMiotConfig(source)) {
            try {
                ExtraCondition extra = new ExtraCondition(source, operatorHolder[0],
                        minText, "between".equals(operatorHolder[0]) ? maxText : "", label);
                EnergyCheck.validateCondition(extra);
            } catch (Exception e) {
                errorView.setText(e.getMessage());
                return false;
            }
        }
        // The flag is cleared before the callback runs, so the callback already sees the updated
        // source.
        source.nativeStatus = false;
        // upperValue is non-empty only for "between".
        callback.accept(new ConditionSpec(operatorHolder[0], minText,
                "between".equals(operatorHolder[0]) ? maxText : "", label));
        return true;
    }

    // Returns an empty string when the input is accepted, otherwise the validation message.
    private static String validateEntryInput(FunctionCatalog.Binding entry, EditText input) {
        try {
            OptionMatcher.validateValue(entry, InputValidator.getTrimmedText(input));
            return "";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    private void bindTrigger(Rule rule, int typeIndex, Runnable onComplete, PropertyRef source) {
        rule.target = source;
        // Type 0 opens the change editor, and every other type opens the condition editor with
        // "eq" as the starting operator.
        if (typeIndex == 0) {
            editChangeCondition(rule, onComplete);
            return;
        }
        buildConditionEditor(source, "事件达到什么条件", "eq", "", "", false,
                spec -> applyConditionValues(rule, onComplete, spec));
    }

    private void addBootAction() {
        createRule("boot", "开机打开音乐", true);
    }

    private void pickEndTimeThen(Rule rule, Runnable[] onComplete, String who) {
        // With no end time stored, the picker starts at 18:00.
        String initial = rule.untilTime.isEmpty() ? "18:00" : rule.untilTime;
        showTimePicker("到几点结束", initial, time -> applyTimeRange(who, rule, onComplete, time));
    }

    private void confirmShareAttribute(JSONObject attribute, String prefsKey, List array, Runnable onComplete, PropertyRef source) {
        // The display name is set before the picker opens, so the picker shows the shared
        // attribute's name, prefilled with its value.
        source.displayName = attribute.optString("displayName");
        openConditionPicker(source, "核对分享的车辆属性动作", "eq", attribute.optString("value"), "", "", true,
                spec -> addPropertyStep(prefsKey, source, array, onComplete, spec));
    }

    private boolean applyWithValidation(Rule rule, CanvasView canvasView, EditText nameInput,
                                        DialogWrapper[] dialogRef, String who, String branch, boolean allowNative) {
        // While dragging is active and panels are open, the branch is reported as not applicable
        // and is not checked.
        if (isRunning() && dialogManager.hasPanels()) return false;
        String branchText = RuleText.pathOf(branch);
        boolean valid = BranchNodes.isAllowedChild(rule, who, branchText);
        // The editor switches to the branch only when it can be applied and native editing is
        // allowed. The validity result is returned either way.
        if (valid && allowNative) {
            canvasView.selectNode(branchText);
            switchStepEditor(rule, nameInput, dialogRef,
                    (hostRule, parent) -> editRule(who, branchText, hostRule, parent));
        }
        return valid;
    }

    private void showEvccStatus() {
        EvccAuthOpener.OpenResult result = EvccAuthOpener.launchEvcc(activity);
        showToast(result == EvccAuthOpener.OpenResult.OPENED
                ? "已打开 EVCC。请进入“属性”页搜索并复制属性 ID，再返回吉+；当前草稿和输入会保留。"
                : result == EvccAuthOpener.OpenResult.NOT_INSTALLED ? "未安装 EVCC"
                : result == EvccAuthOpener.OpenResult.DISABLED ? "EVCC 已停用，请先到系统设置启用"
                : "无法打开 EVCC 主界面，请手动打开 EVCC 后进入“属性”页");
    }

    private void runWithoutAction(Rule rule, Runnable onComplete, String rowId) {
        openActionEditor(rule, onComplete, rowId, null);
    }

    private void rebuildPage() {
        if (container == null) return;
        labelViews.clear();
        listening = true;
        refreshBindings();
        // The scroll offset is read here, before scrollView is cleared below, so that
        // restoreScroll can return to it after the rebuild.
        if (scrollView != null) pageIndex = scrollView.getScrollY();
        detachOverlay();
        container.removeAllViews();
        pendingActions.clear();
        labelViews.clear();
        updatedAtViews.clear();
        rootLayout = null;
        listView = null;
        adapter = null;
        statusView = null;
        detailViews.clear();
        scrollView = null;
        String vehicleId = CarModels.getCurrent().id;
        // This snapshot joins the stored rules JSON, the vehicle id, the rule order and the draft
        // generation. A change in any one of them gives a different string.
        rulesSnapshot = ruleStore.prefs.getString("rules", "[]") + vehicleId
                + ruleStore.describeOrder(vehicleId) + new AutomationRuleStore(activity).getGeneration();
        lastVehicle = "";

        ViewGroup outer = ViewFactory.createColumn(activity);
        container.addView(outer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = ViewFactory.createRow(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(ViewFactory.createDialogTitle(activity, "自动执行"),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Switch unifiedToast = ViewFactory.createSwitch(activity, "动作执行提示", ToastSettings.isToastEnabled(activity, vehicleId));
        MenuRowStyler.applyTextSize(unifiedToast, R.dimen.car_text_body);
        unifiedToast.setContentDescription("显示自动化动作执行提示；关闭不影响主动添加的提醒、播报和错误提示");
        unifiedToast.setOnCheckedChangeListener((compound, isChecked) -> onSwitchChanged(vehicleId, compound, isChecked));
        header.addView(unifiedToast);
        outer.addView(header);
        outer.addView(ViewFactory.createSecondaryText(activity,
                "新建场景后，在画布中选择点击、设备按键、车辆状态或时间触发；长按场景卡片可排序或拖到顶部删除。"));
        deleteDropZone = ViewFactory.createButton(activity, "删除 · 拖到这里松手", false);
        deleteDropZone.setBackgroundResource(R.drawable.bg_automation_delete_drop);
        deleteDropZone.setTextColor(activity.getResources().getColor(R.color.white));
        deleteDropZone.setGravity(Gravity.CENTER);
        deleteDropZone.setVisibility(View.GONE);
        // When the page sits in a FrameLayout, the delete target is laid over the top of the page
        // with a raised elevation, so cards dragged onto it stay visible. Otherwise it is appended
        // to container.
        ViewParent pageChild = container.getParent();
        if (pageChild instanceof FrameLayout) {
            FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 88), Gravity.TOP);
            deleteParams.topMargin = ViewFactory.dpToPx(activity, 8);
            ((FrameLayout) pageChild).addView(deleteDropZone, deleteParams);
            deleteDropZone.setElevation(ViewFactory.dpToPx(activity, 30));
        } else {
            container.addView(deleteDropZone, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 88)));
        }
        attachDropListener(deleteDropZone);

        LinearLayout row = new LinearLayout(activity);
        outer.addView(row, ViewFactory.createItemParams(activity, false));
        addActionButton(row, "＋ 新建场景", true, this::createScene);
        addActionButton(row, "粘贴 EVCC JSON", false, this::importRuleFromJson);
        // On screens at least 1000dp wide, all four buttons share one row. Narrower screens get a
        // second row for the last two.
        boolean wideText = activity.getResources().getConfiguration().screenWidthDp >= 1000;
        LinearLayout secondRow = wideText ? row : new LinearLayout(activity);
        if (!wideText) outer.addView(secondRow, ViewFactory.createItemParams(activity, false));
        addActionButton(secondRow, "常用方案", false, this::openSceneMenu);
        addActionButton(secondRow, "批量整理", false, this::showGroupManager);

        // Without a valid vehicle id, the page stops after the header and buttons. No drafts,
        // scenes or log are built.
        if (!CarModels.isValidId(CarModels.getCurrent().id)) {
            container.addView(ViewFactory.createBodyText(activity, "请先在功能中心中选择车型。"));
            return;
        }

        List pendingIds = new AutomationRuleStore(activity).listRulesForVehicle(vehicleId);
        // The draft notice appears only when the current vehicle has at least one draft, and its
        // label shows how many.
        if (!pendingIds.isEmpty()) {
            TextView notice = ViewFactory.createButton(activity,
                    "继续编辑草稿（" + pendingIds.size() + "）  ›", true);
            MenuRowStyler.applyTextSize(notice, R.dimen.car_text_body);
            notice.setGravity(Gravity.CENTER);
            notice.setOnClickListener(v -> showSceneDrafts());
            LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 76));
            noticeParams.topMargin = ViewFactory.dpToPx(activity, 12);
            outer.addView(notice, noticeParams);
        }

        try {
            List<Rule> rules = ruleStore.loadOrderedRules(vehicleId);
            // Before the first layout pass, container reports height 0. In that case the height is
            // estimated as the screen height minus 156dp.
            int availableHeight = container.getHeight() > 0 ? container.getHeight()
                    : ViewFactory.dpToPx(activity, activity.getResources().getConfiguration().screenHeightDp - 156);
            // The two-column layout needs all three conditions: landscape, at least 1400dp wide,
            // and at least 650dp of height. Otherwise the list and log are stacked in one scroll
            // view.
            boolean splitLayout = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && activity.getResources().getConfiguration().screenWidthDp >= 1400
                    && availableHeight >= ViewFactory.dpToPx(activity, 650);
            LinearLayout split = new LinearLayout(activity);
            split.setOrientation(splitLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            // A height of 0 with weight 1 makes the split area fill whatever height is left in
            // container after the header.
            LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            splitParams.topMargin = ViewFactory.dpToPx(activity, 10);
            container.addView(split, splitParams);
            LinearLayout listHost = ViewFactory.createColumn(activity);
            LinearLayout logHost = ViewFactory.createColumn(activity);
            if (splitLayout) {
                ScrollView listScroll = new ScrollView(activity);
                listScroll.setFillViewport(true);
                listScroll.addView(listHost, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The list and log share the width 3:2, so at 1500dp the list takes 900dp and the
                // log 600dp, minus the log's left margin.
                split.addView(listScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                LinearLayout.LayoutParams logParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f);
                logParams.leftMargin = ViewFactory.dpToPx(activity, 22);
                split.addView(logHost, logParams);
                scrollView = listScroll;
            } else {
                ScrollView singleScroll = new ScrollView(activity);
                singleScroll.setFillViewport(true);
                ViewGroup singleContent = ViewFactory.createColumn(activity);
                // A view can have only one parent, so outer has to leave container before it moves
                // into the scrolling content. In this layout the header scrolls together with the
                // scene list.
                container.removeView(outer);
                singleContent.addView(outer, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                singleContent.addView(listHost, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams logParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                logParams.topMargin = ViewFactory.dpToPx(activity, 26);
                singleContent.addView(logHost, logParams);
                singleScroll.addView(singleContent, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                split.addView(singleScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                scrollView = singleScroll;
            }
            // With no scenes, starter suggestions depend on the vehicle id, and unknown vehicles
            // get the music row.
            if (rules.isEmpty()) {
                listHost.addView(ViewFactory.createDialogTitle(activity, "从一件小事开始"));
                listHost.addView(ViewFactory.createBodyText(activity,
                        "先选一个现成方案，例如开机打开音乐。保存后可先运行一次，再决定是否开启。"));
                if ("geely-galaxy-e5-2024".equals(vehicleId)) {
                    buildQuickActions(listHost);
                } else if ("lynk-08".equals(vehicleId)) {
                    addMediaAutomationItems(listHost);
                } else {
                    addMusicRow(listHost);
                }
            } else {
                LinearLayout titleRow = ViewFactory.createRow(activity);
                titleRow.setGravity(Gravity.CENTER_VERTICAL);
                titleRow.addView(ViewFactory.createDialogTitle(activity, "我的场景"),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                boolean enabled = ruleStore.isMasterEnabled(vehicleId);
                CompoundButton master = ViewFactory.createSwitch(activity, "总开关", enabled);
                MenuRowStyler.applyTextSize(master, R.dimen.car_text_body);
                master.setOnCheckedChangeListener((compound, isChecked) -> setFlagSafely(vehicleId, compound, isChecked));
                titleRow.addView(master, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                listHost.addView(titleRow);
                listHost.addView(ViewFactory.createSecondaryText(activity, enabled
                        ? "长按组名排序，长按卡片拖入分组范围即可加入；拖到“未分组”可移出，靠近列表上下边缘可滚动。总开关只暂停自动触发。"
                        : "总开关已关 · 不会自动执行；运行一次和设备按键仍可用。各条开启／暂停状态已保留。"));
                // The search text is kept only for the vehicle it was typed for. Switching
                // vehicles clears it.
                if (!vehicleId.equals(lastMessage)) {
                    pendingKey = "";
                    lastMessage = vehicleId;
                }
                new AutomationGroupView(activity, listHost, ruleStore, vehicleId, rules, pendingKey,
                        new AutomationGroupView.Listener() {
                            @Override
                            public void refresh() {
                                rebuildPage();
                            }

                            @Override
                            public void showError(String message) {
                                showToast(message);
                            }

                            @Override
                            public void bindItem(BoundDeviceRow host, Rule rule) {
                                addRuleCard(host, rule);
                            }

                            @Override
                            public void setDragging(boolean value) {
                                running = value;
                            }

                            @Override
                            public void clearItems() {
                                pendingActions.clear();
                                labelViews.clear();
                                updatedAtViews.clear();
                            }

                            @Override
                            public BoundDeviceRow createGrid(List<String> ruleIds, boolean dragging) {
                                // Each grid is created for the current vehicle with the given rule
                                // ids, and its cells are at least 600 wide.
                                BoundDeviceRow grid = createSceneCardInternal(vehicleId, 2, ruleIds);
                                grid.setMinCellWidth(600);
                                grid.setDragEnabled(dragging);
                                return grid;
                            }

                            @Override
                            public void onQueryChanged(String value) {
                                pendingKey = value;
                                // A new search jumps the list back to the top.
                                if (scrollView != null) scrollView.scrollTo(0, 0);
                            }

                            @Override
                            public void openGroupEditor(GroupInfo group) {
                                showGroupMenu(vehicleId, group);
                            }
                        });
            }
            buildLogPanel(logHost, splitLayout);
            restoreScroll();
        } catch (Exception ignored) {
            container.addView(ViewFactory.createBodyText(activity, "暂时读不到规则，原配置已保留。请到设置查看诊断记录。"));
        }
    }

    private String truncateLabel(String text) {
        String value = text == null ? "" : text.trim();
        // Text longer than 14 characters keeps its first 13 and gets an ellipsis, 14 characters in
        // all. Null becomes an empty string.
        return value.length() > 14 ? value.substring(0, 13) + "…" : value;
    }

    private String describeSteps(List<String> steps, String fallback) {
        // An empty step list returns the fallback unchanged.
        if (steps.isEmpty()) return fallback;
        StringBuilder b = new StringBuilder();
        // At most three steps are described. Five steps give "A → B → C 等 5 步".
        for (int i = 0; i < steps.size() && i < 3; i++) {
            if (i > 0) b.append(" → ");
            b.append(describeAction(steps.get(i)));
        }
        if (steps.size() > 3) b.append(" 等 ").append(steps.size()).append(" 步");
        return b.toString();
    }

    private void styleEditButtons(DialogWrapper dialog, Rule rule, EditText nameInput, TextView statusView, boolean[] dirty) {
        TextView titleBack = dialog.findViewById(R.id.full_page_back);
        if (titleBack != null) titleBack.setText("‹  取消编辑");
        LinearLayout action = dialog.findViewById(R.id.full_page_actions);
        TextView cancel = dialog.findViewById(R.id.full_page_cancel);
        TextView add = dialog.findViewById(R.id.full_page_ok);
        // If the page layout lacks any of these views, the dialog keeps its default buttons.
        if (action == null || cancel == null || add == null) return;
        while (action.getChildCount() > 2) action.removeViewAt(2);
        // While a gesture is pending, the dialog offers only a back button, with no run or save.
        if (pendingGesture != null) {
            cancel.setText("返回");
            cancel.setOnClickListener(this::onDoneClick);
            return;
        }
        // The cancel slot is reused as a "run once" button.
        cancel.setText("运行一次");
        cancel.setOnClickListener(v -> { applySceneName(rule, nameInput, statusView, v); runSceneNow(rule, statusView); });
        cancel.setBackgroundResource(R.drawable.bg_btn_ghost);
        cancel.setTextColor(activity.getResources().getColor(R.color.text));
        add.setBackgroundResource(R.drawable.bg_auto_btn_secondary);
        DialogUtils.setActionColor(add, false);
        cancel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height), 1f));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(
                0, ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height), 1f);
        addParams.leftMargin = ViewFactory.dpToPx(activity, 16);
        add.setLayoutParams(addParams);
        // Manual rules have no trigger to enable, so they get no "save and enable" button.
        if ("manual".equals(rule.type)) return;
        TextView save = ViewFactory.createButton(activity, "保存并开启", true);
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                0, ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height), 1f);
        saveParams.leftMargin = ViewFactory.dpToPx(activity, 16);
        action.addView(save, saveParams);
        save.setOnClickListener(v -> saveWithNameCheck(dirty, rule, nameInput, statusView, save, dialog, v));
    }
    private int selectedIndex;
    private boolean busy;
    private TextView emptyView;
    private DeviceRepository dialogHost;
    private LinearLayout contentLayout;
    private String gestureLabel = "";

    private final Set<String> seenKeys = new HashSet<>();
    private String rulesSnapshot = "";

    private final Map<String, TextView> labelViews2 = new HashMap<>();
    private boolean dirty2;

    private void showGearPicker(String name, String label, boolean run) {
        dismissActiveDialog();
        Rule rule = new Rule();
        // The new trigger rule is bound to the current vehicle with type "equals" before the
        // status query.
        rule.vehicle = CarModels.getCurrent().id;
        rule.type = "equals";
        rule.name = name;
        pickVehicleStatus("\u5f53\u524d\u6863\u4f4d", "\u67e5\u8be2\u540e\u9009\u62e9\u672c\u8f66\u7684\u6863\u4f4d\u72b6\u6001\u3002\u4f18\u5148\u70b9\u76ee\u5f55\u91cc\u7684“" + label + "”中文值；目录没有中文时，只在安全停车并踩住刹车的情况下挂到目标挡，再使用当前值。", condition -> chooseRunCondition(rule, label, run, condition));
    }

    private void queueEdit(PropertyRef condition, String first, String second, ResultCallback callback) {
        showAdbSetupPrompt(() -> queryRecordsStrict(condition, first, second, callback));
    }

    /**
     * Maps spec fields onto the rule as follows: kind goes to conditionOperator, operator goes to
     * conditionValue2, then the continuation runs.
     */
    private static void applyConditionDraft(Rule rule, PropertyRef condition, Runnable runnable, ConditionSpec spec) {
        rule.condition = condition;
        rule.conditionOperator = spec.kind;
        rule.conditionValue = spec.value;
        rule.conditionValue2 = spec.operator;
        rule.conditionValueLabel = spec.label;
        runnable.run();
    }

    private boolean validateTargetInput(EditText text, FunctionCatalog.Binding entry, TextCallback callback, FixedSlot slot, String originalValue, String fallback) {
        String input = text.getText().toString().trim();
        // Empty input and input over 256 characters both end at the toast and return false. A
        // validation error is instead shown on the field itself.
        if (!input.isEmpty() && input.length() <= 256) {
            try {
                String value = OptionMatcher.validateValue(entry, input);
                // When no slot exists and the text is unchanged from the original, the caller gets
                // the fallback unchanged instead of a rebuilt fixed slot.
                callback.onText(slot != null || !input.equals(originalValue) ? AutomationStore.buildFixedSlot(entry.id, value) : fallback);
                return true;
            } catch (IllegalArgumentException e) { text.setError(e.getMessage()); return false; }
        }
        showToast("请填写有效目标值");
        return false;
    }

    private void onEditChoice(Rule existing, Rule rule, Rule scene, Runnable runnable, DialogInterface dialog, int which) {
        if (existing != null && which == 0) {
            if (rule.sequenceInput != null) showInputSelector(scene, rule, runnable);
            else if ("ble".equals(rule.type)) showEventEditor(rule, runnable);
            else if ("changed".equals(rule.type)) editChangeCondition(rule, runnable);
            else openConditionPicker(rule.target, "修改事件条件", rule.operator, rule.value, rule.value2, rule.valueLabel, false, spec -> copyRuleFields(rule, runnable, spec));
            return;
        }
        // With an existing rule the list has an extra first entry, "modify current". Decrementing
        // maps the rest onto the new-rule indices: 0 is state change, 1 is reaching a condition, 2
        // is device key. Example: which 3 becomes 2.
        if (existing != null) which--;
        if (which == 2) showInputSelector(scene, rule, runnable);
        else {
            int choice = which;
            // Switching the trigger kind clears every field of the old trigger before a new state
            // is picked, so no hold, cooldown or from/to values carry over.
            rule.sequenceInput = null;
            rule.type = choice == 0 ? "changed" : "equals";
            rule.target = null;
            rule.holdMs = 0;
            rule.cooldownMs = 0;
            rule.compareChangedValue = false;
            rule.fromValue = "";
            rule.toValue = "";
            pickVehicleState(c -> bindTrigger(rule, choice, runnable, c));
        }
    }

    private void addPassengerVentilation() {
        createEqualityCheck("主驾有人自动通风", "主驾占用", "主驾座椅通风");
    }

    private void onTimeChoice(Rule rule, Runnable[] runnables, DialogInterface dialog, int which) {
        Runnable runnable;
        if (which == 0) {
            rule.fromTime = "";
            rule.untilTime = "";
            runnable = runnables[0];
        } else if (which >= 3) {
            String current = rule.fromTime.isEmpty() ? "08:00" : rule.fromTime;
            showTimePicker("从几点开始", current, start -> pickEndTimeThen(rule, runnables, start));
            return;
        } else {
            // The night preset runs 18:00 to 06:00, so the window crosses midnight.
            rule.fromTime = which == 1 ? "06:00" : "18:00";
            rule.untilTime = which == 1 ? "18:00" : "06:00";
            runnable = runnables[0];
        }
        runnable.run();
    }

    private static void addAllActions(List list, Rule rule, Runnable runnable) {
        list.addAll(rule.actions);
        runnable.run();
    }

    private void renderTriggerCard(Rule rule, LinearLayout layout, int iconColor, View panel, String deviceSummary) {
        // An empty type counts as manual. It is "unset" only when no device summary is bound
        // either.
        boolean manual = "manual".equals(rule.type) || rule.type.isEmpty();
        boolean unset = rule.type.isEmpty() && deviceSummary.isEmpty();
        layout.removeAllViews();
        layout.addView(CardViews.createInfoRow(ViewFactory.themedContext(activity), "touch", iconColor,
                pendingGesture != null ? gestureLabel
                : unset ? "选择触发方式"
                : manual ? deviceSummary.isEmpty() ? "手动或设备按键" : deviceSummary : describeRule(rule),
                unset ? "点击选择什么时候开始"
                : manual ? "点击选择设备和手势"
                : deviceSummary.isEmpty() ? "点击修改触发方式"
                : "设备触发：\n" + deviceSummary, 52));
        panel.requestLayout();
    }

    private static String validatePropertyId(EditText text, EditText englishText) {
        String input = InputValidator.getTrimmedText(text);
        // An empty result means valid. An empty property ID passes when an English identifier is
        // filled in.
        if (input.isEmpty()) return InputValidator.getTrimmedText(englishText).isEmpty() ? "请填写属性 ID 或英文标识" : "";
        try { PropertyHelper.parseAttributeId(input); return ""; }
        catch (Exception e) { return "请填写有效的属性 ID"; }
    }

    private void openActionEditor(Rule rule, Runnable runnable, String title, Branch slot) {
        if (rule.conditionTree != null) { showConditionEditor(rule, runnable, title, slot); return; }
        DialogWrapper[] dialogs = new DialogWrapper[1];
        PopupUpdater holder = new PopupUpdater();
        LinearLayout layout = ViewFactory.createColumn(activity);
        Runnable[] runnables = new Runnable[1];
        // The builder is stored in an array so it can re-run itself to refresh the list after
        // edits.
        runnables[0] = () -> buildConditionList(layout, holder, rule, slot, runnables, dialogs, runnable, title);
        runnables[0].run();
        dialogs[0] = showStyledDialog(title,
                "满足后进入对应动作路径；不需要的条件可以移除",
                layout, "完成", "取消", () -> runAndReturnTrue(runnable));
        // The dialog is attached after the first build, because the builder runs before the dialog
        // exists.
        holder.current = dialogs[0];
    }

    private BoundDeviceRow createSceneCard(String vehicle, int columns) { return createSceneCardInternal(vehicle, columns, null); }

    private void updateSaveButtons(DialogWrapper dialog, Rule rule, EditText text) {
        LinearLayout layout = dialog.findViewById(R.id.full_page_actions);
        if (layout == null) return;
        String message = "";
        // Checks run in order and only the first failing message is kept. The final parse uses the
        // name from the field, not the rule's stored name.
        if (text.getText().toString().trim().isEmpty()) message = "请先填写场景名称";
        else if (rule.type.isEmpty()) message = "请先选择触发方式";
        else if (rule.toMatcherRule().isStateRule() && rule.target == null) message = "请先选择触发用的车辆状态";
        else if (rule.actions.isEmpty() && rule.branches.isEmpty()) message = "请先添加要执行的动作";
        else try { Rule.parseRule(rule.toJson().put("name", text.getText().toString().trim())); }
        catch (Exception e) { message = e.getMessage() == null ? "请补全场景配置" : e.getMessage(); }
        boolean complete = message.isEmpty();
        boolean running = isRunning();
        // Saving is blocked only while running with panels open. In that case the hint is hidden
        // as well.
        boolean blocked = running && dialogManager.hasPanels();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            TextView button = (TextView) child;
            boolean matchesSave = "保存并开启".contentEquals(button.getText());
            if (button.getId() == R.id.full_page_ok || matchesSave) {
                button.setEnabled(complete && !blocked);
                button.setAlpha(complete && !blocked ? 1f : 0.45f);
                // The accent style applies only to "保存并开启", manual rules or a pending gesture.
                // Other complete buttons stay enabled but use the ghost background.
                boolean enabledStyle = matchesSave || "manual".equals(rule.type) || pendingGesture != null;
                button.setBackgroundResource(complete && enabledStyle ? ThemeColors.getButtonBackground(button.getContext()) : R.drawable.bg_btn_ghost);
                button.setTextColor(complete && enabledStyle ? ThemeColors.getOnAccentColor(button.getContext()) : button.getResources().getColor(R.color.text_secondary));
            }
        }
        if (layout.getParent() instanceof LinearLayout) {
            LinearLayout parent = (LinearLayout) layout.getParent();
            TextView hint = (TextView) parent.findViewWithTag("scene_readiness_hint");
            // The hint is created once, found again by its tag, and inserted just above the action
            // buttons.
            if (hint == null) {
                hint = ViewFactory.createSecondaryText(activity, "");
                hint.setTag("scene_readiness_hint");
                hint.setPadding(ViewFactory.dpToPx(activity, 26), 0, ViewFactory.dpToPx(activity, 26), 0);
                parent.addView(hint, parent.indexOfChild(layout), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The draft suffix appears only for an incomplete, edited scene with no pending
            // gesture.
            hint.setText(message + (complete || pendingGesture != null || !dirty2 ? "" : "；也可以先保存草稿"));
            hint.setVisibility(complete || blocked ? View.GONE : View.VISIBLE);
        }
    }

    public static void delegateUi(ActionStore owner, DeviceEventBinding binding, DeviceRepository device, Rule rule, Rule draft, DialogWrapper[] dialogs, DialogWrapper[] dialogsAlt, Runnable runnable) { owner.applyDeviceInput(binding, device, rule, draft, dialogs, dialogsAlt, runnable); }

    private void scheduleAction(Rule rule, boolean branch, Runnable runnable) {
        if (!branch) { pickAction(rule, runnable); return; }
        // The else branch holds at most 16 actions. Reaching the cap shows a toast and opens
        // nothing.
        if (rule.elseActions.size() >= 16) { showToast("不满足时执行最多安排 16 件事"); return; }
        // Picking runs on a copy with its actions cleared, so only the newly picked actions reach
        // commitElseActions.
        Rule copy = cloneNode(rule);
        copy.actions.clear();
        pickAction(copy, () -> appendAll(rule.elseActions, copy, runnable));
    }

    private void showStateTriggerPicker(Rule rule, PropertyRef condition, Runnable runnable) {
        showListDialog("米家状态怎样变化时触发", "约每 15 秒读取云端，发现变化后约 2 秒复核；两次新值一致才触发，不是实时推送，短暂变化可能漏过。首次开启、重新登录或断网恢复只记住当前状态。吉+控制此设备后抑制 60 秒；频繁触发会暂停 5 分钟。", new String[]{"任意状态变化", "变化后满足条件"}, (dialog, which) -> onChangeModeChosen(rule, condition, runnable, dialog, which));
    }

    private void addMusicRow(LinearLayout layout) {
        addTile(layout, "开机打开音乐", "选一个已安装的音乐 App；完整重启后打开", () -> toggleBootMusic());
    }

    private static void noop() {}

    private void applyCondition(Rule rule, Runnable runnable, PropertyRef condition) {
        buildConditionEditor(condition, "只在什么条件下执行", rule.conditionOperator, rule.conditionValue, rule.conditionValue2, false, spec -> applyConditionDraft(rule, condition, runnable, spec));
    }

    private static void firstActionName(Rule rule, TextCallback callback) {
        // Does nothing when the rule has no actions.
        if (!rule.actions.isEmpty()) callback.onText(rule.actions.get(0));
    }

    private void showEventPicker(Rule rule, Rule other, boolean flag, SequenceAutomation seq, EditText text, Runnable[] runnables) {
        // Edits go to a clone, or to a fresh rule, so a cancelled picker leaves the original
        // untouched. The vehicle is always taken from the owning scene.
        Rule target = rule == null ? new Rule() : cloneNode(rule);
        target.vehicle = other.vehicle;
        Runnable runnable = () -> assignSlot(flag, seq, target, text, runnables);
        showListDialog("选择事件", "车辆首次读值只建立基线；按键事件不替换原绑定", rule == null ? new String[]{"车辆状态变化", "车辆状态达到条件", "设备按键"} : new String[]{"修改当前事件", "更换为车辆状态变化", "更换为车辆状态达到条件", "更换为设备按键"}, (dialog, which) -> onEditChoice(rule, target, other, runnable, dialog, which));
    }

    private void addMassageRow() {
        createEqualityCheck("主驾有人自动按摩", "主驾占用", "主驾座椅按摩");
    }

    private void pickRunTimeWindow(Rule rule, Runnable[] runnables) {
        showListDialog("什么时间可以执行", "按车机时间判断，可跨过午夜", new String[]{"全天", "白天 06:00～18:00", "夜间 18:00～06:00", "自己选时间"}, (dialog, which) -> onTimeChoice(rule, runnables, dialog, which));
    }

    private static void appendActions(List list, Rule rule, Runnable runnable) {
        list.addAll(rule.actions);
        runnable.run();
    }

    private void editTextAction(Rule rule, EditText text, DialogWrapper[] dialogs) {
        switchStepEditor(rule, text, dialogs, (e, runnable) -> editExecCondition(e, runnable));
    }

    private void onProfileChosen(String overrideKey, String slotLabel, List list, PropertyOverrideStore overrideStore, TextView parentStatusView, DialogWrapper parentDialog, TriggerCallback callback, DialogWrapper[] dialogs, DialogInterface di, int index) {
        onPropertyVerified(overrideKey, slotLabel, (EvccPropertyRecord) list.get(index), overrideStore, parentStatusView, parentDialog, callback, dialogs[0]);
    }

    private void showMoreTemplates() {
        dismissActiveDialog();
        showListDialog("更多简单方案", "这些方案仍会在保存后保持暂停", new String[]{"每天打开应用", "开机后打开其他应用", "每隔一段时间执行", "车辆状态变化时执行", "车辆状态达到指定条件时执行"}, (dialog, which) -> onTriggerTypeChosen(dialog, which));
    }

    private BoundDeviceRow createSceneCardInternal(String vehicle, int columns, List<String> order) {
        String[] orderHolder = new String[]{ruleStore.describeOrder(vehicle)};
        return new BoundDeviceRow(ViewFactory.themedContext(activity), columns, new BoundDeviceRow.SortCallback() {
            @Override public void setDragActive(boolean active) {
                busy = active;
                if (active) {
                    // Snapshots the stored order at the start of each drag; saveOrder compares
                    // against this value.
                    orderHolder[0] = ruleStore.describeOrder(vehicle);
                    showDeleteRegion();
                } else hideEmptyHint();
            }
            @Override public void showError(String message) { showToast(message); }
            // Refuses the save if the current vehicle changed or the stored order differs from the
            // snapshot taken when the drag started, so a reorder made on stale data is never
            // written.
            @Override public void saveOrder(List<String> list) throws Exception {
                List<String> ordered = list;
                if (!vehicle.equals(CarModels.getCurrent().id)
                        || !orderHolder[0].equals(ruleStore.describeOrder(vehicle)))
                    throw new IllegalStateException("场景列表已改变，请重新排序");
                // With a filtered view, the dragged list must hold exactly the visible ids, in any
                // order. Anything else means the list changed underneath.
                if (order != null) {
                    if (list.size() != order.size() || !new HashSet<>(list).equals(new HashSet<>(order)))
                        throw new IllegalStateException("场景列表已改变，请重新排序");
                    List<String> merged = new ArrayList<>();
                    Iterator<String> visible = list.iterator();
                    Set<String> visibleIds = new HashSet<>(order);
                    // Walks the full stored order and fills each visible slot with the next id
                    // from the dragged list, so hidden rules keep their positions. Example: stored
                    // A,B,C,D with B and D visible, dragged D,B, saves A,D,C,B.
                    for (Rule rule : ruleStore.loadOrderedRules(vehicle))
                        merged.add(visibleIds.contains(rule.ruleId) ? visible.next() : rule.ruleId);
                    ordered = merged;
                }
                ruleStore.saveOrder(vehicle, ordered);
                // Only a filtered save refreshes rulesSnapshot, combining the raw rules, the
                // vehicle, the new order and the generation.
                if (order != null) {
                    rulesSnapshot = ruleStore.prefs.getString("rules", "[]") + vehicle
                            + ruleStore.describeOrder(vehicle) + new AutomationRuleStore(activity).getGeneration();
                }
            }
        });
    }
    private String carKey = "";
    private final Map<String, TextView> hintViews = new HashMap<>();
    private TextView statusView2;

    private interface InputStep {
        void onAction(AutomationStore.Rule rule, Runnable done);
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
        showStyledDialog(s1, "\u786e\u8ba4\u540e\u624d\u4f1a\u66f4\u6539\u5f53\u524d\u8349\u7a3f", group, s4, "\u53d6\u6d88",
                () -> runAndReturnTrue(runnable));
    }

    private GeoFenceEditor createDialogFactory() {
        ActionStore self = this;
        return new GeoFenceEditor(this.activity, (s1, s2, view, s3, s4, callback) -> self.showDialog(s1, s2, view, s3, s4, (MainActivity.DialogAction) callback::check));
    }

    private void confirmClear(AutomationStore.Rule rule) {
        createVariableEditor().showVariables(rule, () -> noop());
    }

    private void onResetClicked(AutomationStore.Rule rule, Runnable runnable, DialogInterface dialog, int which) {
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
            pickVehicleState(condition -> self.applyCondition(rule, runnable, condition));
        }
    }

    private boolean applyKeyWindowInput(EditText keyText, EditText windowText, AutomationStore.Rule rule, Spinner spinner, Runnable runnable) {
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

    private void buildSequenceEvents(LinearLayout layout, SequenceAutomation sequence, AutomationStore.Rule rule, EditText text, Runnable[] runnables) {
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
            AutomationStore.Rule target = isFirst ? sequence.first : sequence.second;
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

    private void buildConditionList(LinearLayout layout, PopupUpdater timer, AutomationStore.Rule rule, AutomationStore.Branch slot, Runnable[] runnables, DialogWrapper[] dialogs, Runnable runnable, String s1) {
        layout.removeAllViews();
        timer.refresh(layout, rule.mainConditions().size());
        addBranchRow(layout, slot, runnables[0]);
        layout.addView(ViewFactory.createBodyText(this.activity,
                rule.mainConditions().isEmpty() ? "\u672a\u8bbe\u7f6e\u72b6\u6001\u6761\u4ef6"
                        : rule.anyCondition ? "\u4e0b\u9762\u4efb\u4e00\u6761\u4ef6\u6ee1\u8db3\u5373\u53ef"
                        : "\u4e0b\u9762\u5168\u90e8\u6761\u4ef6\u90fd\u8981\u6ee1\u8db3"));
        // The match-mode tile appears only when there is more than one condition to combine.
        if (rule.mainConditions().size() > 1) {
            String s2 = rule.anyCondition ? "\u4efb\u4e00\u6ee1\u8db3\uff08\u6216\uff09"
                    : "\u5168\u90e8\u6ee1\u8db3\uff08\u4e14\uff09";
            ActionStore self = this;
            addTile(layout, "\u8fd9\u4e9b\u6761\u4ef6\u5982\u4f55\u5224\u65ad", s2, () -> self.showMatchModeDialog(rule, runnables));
        }
        layout.addView(ViewFactory.createDialogTitle(this.activity, "\u5df2\u6dfb\u52a0\u7684\u6761\u4ef6"));
        List<AutomationStore.ExtraCondition> items = rule.mainConditions();
        int next;
        for (int i = 0; i < items.size(); i = next) {
            AutomationStore.ExtraCondition item = items.get(i);
            next = i + 1;
            ActionStore self = this;
            int position = i;
            // Cards are numbered from 1.
            addActionCard(layout, String.valueOf(next), describeExtraCondition(item),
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
                    () -> self.pickThresholdFor(rule, runnables));
        }
        if (items.size() < 8) {
            ActionStore self = this;
            addTile(layout, "\u6dfb\u52a0\u6301\u7eed\u6ee1\u8db3\u6761\u4ef6", "\u4f8b\u5982\u5149\u7167\u4f4e\u4e8e\u8bbe\u5b9a\u503c\uff0c\u5e76\u5df2\u6301\u7eed 30 \u79d2",
                    () -> self.pickHoldProperty(rule, runnables));
        }
        ActionStore self = this;
        addTile(layout, "\u6309\u7ec4\u7ec4\u5408\u6761\u4ef6", "\u7ec4\u5408\u201c\u5168\u90e8\u6ee1\u8db3\u201d\u548c\u201c\u4efb\u4e00\u6ee1\u8db3\u201d\uff0c\u4fdd\u7559\u5df2\u6709\u6761\u4ef6",
                () -> self.confirmThenDismiss(rule, dialogs, runnable, s1, slot));
        // An empty fromTime means no time window, i.e. the whole day.
        addTile(layout, "\u53ea\u5728\u67d0\u4e2a\u65f6\u95f4\u6bb5", rule.fromTime.isEmpty() ? "\u5168\u5929\u90fd\u53ef\u4ee5"
                : rule.fromTime + " \u81f3 " + rule.untilTime, () -> self.pickRunTimeWindow(rule, runnables));
    }

    private static void appendAll(List list, AutomationStore.Rule rule, Runnable runnable) {
        list.addAll(rule.actions);
        runnable.run();
    }

    private void reloadRule(AutomationStore.Rule rule, Runnable runnable) {
        applyScene(rule, false, runnable);
    }

    // Handles the EVCC lookup result; stale results (dialog closed, car or input changed) are dropped.
    private void queryPropertyAndChoose(boolean[] flags, DialogWrapper[] dialogs, String carId, String key,
                                        EditText keyText, String name, EditText nameText, TextView view, Consumer consumer,
                                        long canonicalId, String overrideKey, String slotLabel, PropertyOverrideStore overrideStore, TextView parentStatusView,
                                        DialogWrapper parentDialog, TriggerCallback callback, List list, String error) {
        int i = 0;
        // Clear the in-flight flag first, so every result (even a dropped one) lets
        // validatePropertyInput send a new request.
        flags[0] = false;
        // Drop the result if editing is off or the activity is finishing or destroyed, so no views
        // or dialogs are touched after teardown.
        if (canEdit() && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            DialogWrapper verifyDialog = dialogs[0];
            // A result is stale if its dialog was closed or the current vehicle changed since the
            // request; such results are ignored without any message.
            if (verifyDialog != null && verifyDialog.isShowing() && carId.equals(CarModels.getCurrent().id)) {
                if (key.equals(keyText.getText().toString().trim()) && name.equals(nameText.getText().toString().trim())) {
                    // A non-null error is an error text from the read; it is reported as-is and no
                    // matching is attempted.
                    if (error != null) {
                        ConsumerHelper.acceptValue(consumer, buildReport(carId, key, name, error, list));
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
                                        (name.isEmpty() || name.equalsIgnoreCase(record.descriptor.name))) {
                                    matched.add(record);
                                }
                            }
                        }
                    }
                    List filtered = filterRecords(matched);
                    // An empty match list and an empty filtered list get different messages; the
                    // second still shows the matched records.
                    if (matched.isEmpty()) {
                        ConsumerHelper.acceptValue(consumer, buildReport(carId, key, name,
                                "EVCC \u672a\u8fd4\u56de\u5339\u914d\u5c5e\u6027\u3002\u8bf7\u6838\u5bf9 ID\u3001\u82f1\u6587\u6807\u8bc6\u3001\u5f53\u524d\u8f66\u578b\u548c\u6388\u6743\u3002", list));
                        return;
                    }
                    if (filtered.isEmpty()) {
                        ConsumerHelper.acceptValue(consumer, buildReport(carId, key, name,
                                "\u5f53\u524d\u503c\u4e0d\u53ef\u8bfb\uff0c\u53ef\u4fdd\u7559 ID \u540e\u7a0d\u540e\u91cd\u8bd5\uff1b\u9a8c\u8bc1\u6210\u529f\u540e\u624d\u80fd\u9009\u62e9\u3002", matched));
                        return;
                    }
                    // One usable record is bound directly; only several records need the region
                    // choice dialog.
                    if (filtered.size() == 1) {
                        onPropertyVerified(overrideKey, slotLabel, (EvccPropertyRecord) filtered.get(0), overrideStore, parentStatusView,
                                parentDialog, callback, dialogs[0]);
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
                            (di, choice) -> self.onProfileChosen(overrideKey, slotLabel, filtered, overrideStore, parentStatusView,
                                    parentDialog, callback, dialogs, di, choice));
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

    private void pickRuleTarget(AutomationStore.Rule rule, Runnable runnable) {
        ActionStore self = this;
        showAttributeQuery("", condition -> self.showVehicleAttributes(rule, runnable, condition));
    }

    private void confirmMoveStep(AutomationStore.Rule rule, String fromSection, int fromIndex, String toSection, int toIndex, Runnable runnable) {
        String error = ActionMover.validate(rule, fromSection, fromIndex, toSection, toIndex);
        // MoveValidator returns an empty string when the move is allowed, otherwise a message to
        // show.
        if (!error.isEmpty()) {
            showToast(error);
            return;
        }
        ActionStore self = this;
        // The target step is shown 1-based (toIndex + 1).
        showConfirm("\u79fb\u52a8\u8fd9\u4e00\u6b65\uff1f", this.describeAction((String) BranchNodes.resolveActions(rule, fromSection).get(fromIndex)),
                "\u4ece\uff1a" + BranchNodes.describePath(rule, fromSection) + "\n\u79fb\u81f3\uff1a" +
                        BranchNodes.describePath(rule, toSection) + " \u00b7 \u7b2c " + (toIndex + 1) + " \u6b65\n\u539f\u53c2\u6570\u4fdd\u7559\uff0c\u6267\u884c\u6761\u4ef6\u6539\u4e3a\u76ee\u6807\u7ec4\u7684\u6761\u4ef6\u3002\u4fdd\u5b58\u573a\u666f\u540e\u751f\u6548\u3002",
                "\u786e\u8ba4\u79fb\u52a8", false, () -> self.moveAction(rule, fromSection, fromIndex, toSection, toIndex, runnable));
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
            views[i].setText(new StringBuilder().append(values[i].equals(s1) ? "\u2713 " : "").append(TriggerManager.describeRestartMode(values[i])).toString());
            views[i].setBackgroundResource(values[i].equals(s1) ? ThemeColors.getButtonBackground(ViewFactory.themedContext(this.activity)) : R.drawable.bg_btn_ghost);
            DialogUtils.setActionColor(views[i], values[i].equals(s1));
            DialogUtils.refreshActionColor(views[i], false);
        }
    }

    private static void runOnClick(Runnable runnable, View view) {
        runnable.run();
    }

    private static void selectRuleEntry(AutomationStore.Rule[] rules, AutomationStore.Rule rule, Runnable[] runnables) {
        rules[0] = rule;
        runnables[0].run();
    }

    private boolean applyDelayInput(SequenceAutomation sequence, EditText text, AutomationStore.Rule rule, Runnable runnable) {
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

    private void refreshRuleStatus(AutomationStore.Rule rule, TextView view) {
        runSceneNow(rule, view);
    }

    private static boolean runAndReturnTrue(Runnable runnable) {
        runnable.run();
        return true;
    }

    private void continueLoadAt(JSONArray array, List list, int index, Runnable runnable) {
        importSharedActions(array, list, index + 1, runnable);
    }

    private void editTextCondition(AutomationStore.Rule rule, EditText text, DialogWrapper[] dialogs) {
        ActionStore self = this;
        switchStepEditor(rule, text, dialogs, (r, runnable) -> self.reloadRule(r, runnable));
    }

    private boolean validatePropertyInput(Consumer consumer, String carId,
                                          EditText keyText, EditText nameText, TextView view, boolean[] flags, long[] ids,
                                          String[] names, View copyButton, DialogWrapper[] dialogs, String overrideKey,
                                          String slotLabel, PropertyOverrideStore overrideStore, TextView parentStatusView,
                                          DialogWrapper parentDialog, TriggerCallback callback) {
        // Without knobService no request is sent; the raw field texts go into the report.
        if (this.knobService == null) {
            ConsumerHelper.acceptValue(consumer, buildReport(carId,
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
                id = PropertyHelper.parseAttributeId(key);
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
        copyButton.setEnabled(false);
        view.setText("\u6b63\u5728\u5411 EVCC \u9a8c\u8bc1\u5c5e\u6027\u63cf\u8ff0\u548c\u5f53\u524d\u503c\u2026");
        // A positive ID takes precedence over the name when both are filled in.
        this.knobService.requestProperties(id > 0L ? String.valueOf(id) : name,
                (records, error) -> queryPropertyAndChoose(flags, dialogs, carId, key, keyText, name, nameText,
                        view, consumer, id, overrideKey, slotLabel, overrideStore, parentStatusView, parentDialog, callback, records, error));
        // Every path returns false; the outcome arrives later through PropertyReadCallback.
        return false;
    }

    private void showTemplateMenu() {
        ActionStore self = this;
        showListDialog("\u5409\u542c\u97f3\u4e50\u573a\u666f\u6a21\u677f",
                "\u53ea\u521b\u5efa\u8349\u7a3f\uff0c\u786e\u8ba4\u540e\u4fdd\u5b58\uff1b\u6b4c\u5355\u4f7f\u7528\u672c\u673a\u9009\u62e9\uff0c\u8f66\u8f86\u6761\u4ef6\u53ef\u5728\u753b\u5e03\u53e6\u52a0",
                new String[] {"\u5f00\u673a\u64ad\u653e\u6240\u9009\u6b4c\u5355", "\u4e34\u65f6\u8f7b\u97f3\u4e50\u4e00\u5206\u949f\u540e\u6062\u590d",
                        "\u97f3\u4e50\u67d4\u548c\u7ed3\u675f", "\u6b4c\u5355\u81ea\u7136\u64ad\u5b8c\u63d0\u9192"},
                (di, which) -> self.createRuleFromPreset(di, which));
    }
    /**
     * Upper bound in milliseconds for a rule's hold time (3,600,000 ms is one hour).
     */
    private static final int ACTION_DELAY_MAX_MS = 3_600_000;
    private Consumer<String> messageListener;
    private KnobService runner;
    private final Map<String, AutomationRuleStore.RuleEntry> drafts = new HashMap<>();
    private final Set<String> selectedIds = new HashSet<>();
    private String activeRuleId = "";
    private final Map<String, Runnable> cardRefreshers = new HashMap<>();
    private final Map<String, TextView> historyLabels = new HashMap<>();
    private Map<String, String> runHistory = new HashMap<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            this::onPreferenceChanged;
    private final Map<String, TextView> statusLabels = new HashMap<>();
    private final Map<String, TextView> stopButtons = new HashMap<>();
    private final FunctionCatalog keyBindings;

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
        showStyledDialog(title, "匹配条件", body,
                "下一步", "取消", () -> ActionStore.this.submitText(input, onValue));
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
            boolean enabled = new PropertyOverrideStore(activity).loadOverride(CarModels.getCurrent().id, names[i]) != null;
            String hint = enabled ? "点击读取 · 长按修改属性" : "未配置 · 点击填写属性";
            // The lambda needs an effectively final copy of the loop index.
            int index = i;
            View card = createChoiceCard(keys[i], hint,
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
            boolean rowAccented = RepeatStep.isRepeatStep(stored) || DelayCodec.isVariableRef(stored);
            int glyphColor = rowAccented ? -8365093 : color;
            Context context = ViewFactory.themedContext(activity);
            // Checks run in this order, so a repeat step gets the clock icon even if another test
            // would also match.
            String icon = RepeatStep.isRepeatStep(stored)
                    ? "clock"
                    : DelayCodec.isVariableRef(stored)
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
            long parsedHoldMs = instant ? 0L : rule.toMatcherRule().isStateRule()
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
            String encoded = repeat.toJson();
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
        List<String> actions = BranchNodes.resolveActions(rule, branch);
        // A branch counts as "else" either by its exact name or by the "branch-else:" prefix.
        boolean elseBranch = "else".equals(branch) || branch.startsWith("branch-else:");
        LinearLayout body = ViewFactory.createColumn(activity);
        TextView info = ViewFactory.createBodyText(activity, "长按卡片可调整组内顺序。"
                + (rule.branches.isEmpty() && rule.elseActions.isEmpty() ? ""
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
        (rebuild[0] = () -> renderActionSteps(list, actions, addButton, rule, branch, rebuild, onDone)).run();
        // Filled once the dialog exists. The add handler reads it later, and it stays null if
        // showDialogTracked returned null.
        DialogWrapper[] dialogRef = {null};
        addButton.setOnClickListener(v -> addAction(actions, rule, dialogRef, rebuild, v));
        DialogWrapper dialog = showDialog("then".equals(branch) ? "动作 · 执行顺序"
                : BranchNodes.describePath(rule, branch) + " · 动作顺序",
                elseBranch
                ? "只有条件可靠读到且明确不满足时才执行"
                : "大卡片从上到下依次执行 · 长按拖动排序",
                body, "完成", "取消", () -> runThenTrue(onDone));
        dialogRef[0] = dialog;
        if (dialog != null) {
            TextView cancel = dialog.findViewById(R.id.full_page_cancel);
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
            editExecCondition(rule, () -> deleteWithConfirm(rule));
            return;
        }
        editTrigger(rule, () -> deleteWithConfirm(rule));
    }

    /** Label for a raw property value: a listed option, yes/no for booleans, or the value itself. */
    private String describeValue(AutomationStore.PropertyRef property, String value) {
        // Options are "value=label" or "value:label", with '=' taking precedence. Example: option
        // "1=开" with value "1" yields the label for "开".
        for (String option : property.extraValues) {
            String trimmed = option.trim();
            int separator = trimmed.indexOf('=');
            if (separator < 0) {
                separator = trimmed.indexOf(':');
            }
            // separator > 0 skips options with an empty key or no separator at all.
            if (separator > 0 && trimmed.substring(0, separator).trim().equals(value)) {
                return DisplayValueFormatter.formatValue(property, value, trimmed.substring(separator + 1).trim());
            }
        }
        if ("BOOLEAN".equals(AutomationPropertyAction.normalizeDataType(property.dataType))) {
            // Booleans accept "true"/"false" in any case, or "1"/"0".
            if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
                return "是";
            }
            if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
                return "否";
            }
        }
        // A value that matches no option falls back to the preset label, or is shown as is.
        return value.equals(property.currentValue) && !property.currentLabel.isEmpty() ? property.currentLabel : value;
    }

    /** Builds the card of one rule with its status, history and action buttons. */
    private void addRuleCard(BoundDeviceRow sorter, AutomationStore.Rule rule) {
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
        MenuRowStyler.applyTextSize(title, R.dimen.car_text_card_title);
        title.setMinWidth(0);
        header.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The status pill is highlighted only for enabled rules from a supported source that are
        // not manual.
        TextView statusButton = ViewFactory.createButton(activity, describeStatus(rule),
                rule.enabled && ruleStore.isMasterEnabled(rule.vehicle) && !"manual".equals(rule.type));
        // The pill is display only; keeping it unclickable and unfocusable lets taps reach the
        // card.
        statusButton.setClickable(false);
        statusButton.setFocusable(false);
        MenuRowStyler.applyTextSize(statusButton, R.dimen.car_text_secondary);
        statusButton.setMinHeight(ViewFactory.dpToPx(activity, 36));
        statusButton.setMinWidth(0);
        statusButton.setPadding(ViewFactory.dpToPx(activity, 8), 0, ViewFactory.dpToPx(activity, 8), 0);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = ViewFactory.dpToPx(activity, 8);
        header.addView(statusButton, statusParams);
        card.addView(header);

        TextView historyText = ViewFactory.createSecondaryText(activity,
                "上次：" + localizeStatus(logExporter.getMessageById(rule.ruleId)));
        MenuRowStyler.applyTextSize(historyText, R.dimen.car_text_secondary);
        historyText.setMinHeight(ViewFactory.dpToPx(activity, 36));
        historyText.setTextColor(ThemeColors.getAccentColor(activity));
        historyText.setOnClickListener(v -> showSceneReference(rule, v));
        card.addView(historyText);
        // The label is stored by rule id, so rebuilding a card replaces the earlier entry.
        historyLabels.put(rule.ruleId, historyText);

        TextView summaryText = ViewFactory.createBodyText(activity, describeItem(rule));
        MenuRowStyler.applyTextSize(summaryText, R.dimen.car_text_body);
        summaryText.setPadding(0, ViewFactory.dpToPx(activity, 6), 0, 0);
        card.addView(summaryText);

        TextView stateText = ViewFactory.createSecondaryText(activity,
                describeKnobState(rule.ruleId).replace("\n", " · "));
        MenuRowStyler.applyTextSize(stateText, R.dimen.car_text_secondary);
        stateText.setPadding(0, ViewFactory.dpToPx(activity, 2), 0, 0);
        card.addView(stateText);
        statusLabels.put(rule.ruleId, stateText);

        ViewGroup buttons = new com.lanvevio.jiplus.FlowLayout(ViewFactory.themedContext(activity));
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = ViewFactory.dpToPx(activity, 10);
        card.addView(buttons, buttonsParams);

        View runOnce = createChip("运行一次", true);
        runOnce.setOnClickListener(v -> onRuleRefresh(rule, stateText, v));
        buttons.addView(runOnce);
        // Manual rules show their own paused flag; the others show whether they are enabled.
        TextView enabledButton = createChip(
                ("manual".equals(rule.type) ? rule.devicePaused : !rule.enabled) ? "开启" : "暂停", false);
        enabledButton.setOnClickListener(v -> onConditionClick(rule, stateText, v));
        buttons.addView(enabledButton);
        TextView stopButton = createChip("停止本次", false);
        stopButton.setContentDescription("停止本次执行：" + rule.name);
        stopButton.setOnClickListener(v -> clearRuleError(rule, stateText, stopButton, v));
        KnobService service = knobService;
        // The stop chip appears only while the service reports this rule as running; with no
        // service it stays hidden.
        stopButton.setVisibility(service == null || !service.isRuleRunning(rule.ruleId) ? View.GONE : View.VISIBLE);
        buttons.addView(stopButton);
        // Stored by rule id so later state changes can show or hide this chip.
        stopButtons.put(rule.ruleId, stopButton);
        buttons.addView(createActionButton("修改", () -> onEditRule(rule)));
        buttons.addView(createActionButton("更多", () -> onMoreClicked(rule)));

        // One refresher per rule id; a rebuilt card overwrites the previous refresher.
        cardRefreshers.put(rule.ruleId, () -> bindRuleViews(enabledButton, rule, statusButton, stateText));
        // Each child is bound with the card as its item, so the card can be dragged from its
        // header, title, summary or state line as well as its body.
        sorter.bindDragSource(card, card, rule.name);
        sorter.bindDragSource(title, card, rule.name);
        sorter.bindDragSource(summaryText, card, rule.name);
        sorter.bindDragSource(stateText, card, rule.name);
        sorter.bindDragSource(header, card, rule.name);
    }

    private boolean active = true;

private void createRuleFromPreset(DialogInterface dialog, int which) {
        dismissActiveDialog();
        AutomationStore.Rule rule = new AutomationStore.Rule();
        rule.vehicle = CarModels.getCurrent().id;
        rule.enabled = false;
        rule.type = which == 0 ? "boot" : "manual";
        // Preset index 0 to 3 picks the name here; index 0 becomes a boot rule and the others
        // start as manual, which index 3 then overrides.
        rule.name = new String[]{"开机播放吉听歌单", "临时轻音乐一分钟", "音乐柔和结束", "歌单自然播完提醒"}[which];
        if (which < 2) {
            MainActivity mainActivity = ViewFactory.asMainActivity(activity);
            if (mainActivity == null) return;

            // Presets 0 and 1 finish only after a playlist is picked, so nothing is committed on
            // this path; without a MainActivity the preset is silently dropped.
            AppPicker.showPlaylistPicker(mainActivity, (label, value) -> addPlaylistTemplate(rule, which, label, value));
            return;
        }
        if (which == 2) {
            try {
                rule.actions.add(new AutomationAction("fade_stop", "", "").toConfigString());
            } catch (Exception exception) { return; }
        } else {
            rule.type = "changed";
            rule.target = JiListenPlaybackState.createDescriptor();
            rule.compareChangedValue = true;
            rule.value = "2";
            rule.valueLabel = JiListenPlaybackState.STATE_LABELS[2];
            rule.operator = "eq";
            // 30000 ms is 30 s, the lowest cooldown the run settings accept for event-style
            // triggers such as this playback-state rule.
            rule.cooldownMs = 30000;
            // "ignore" is the only overlap policy offered for event-style triggers, so the preset
            // matches what the editor would allow.
            rule.executionPolicy = "ignore";
            rule.actions.add("automation-say:歌单已经播完了");
        }
        commitRule(rule);
    }

    /**
     * Adds the value before running the callback, so the callback already sees it in the list.
     */
    private static void addAndRun2(List list, Runnable runnable, String value) {
        list.add(value);
        runnable.run();
    }

    private void saveRuleThen(AutomationStore.Rule rule, Runnable runnable) {
        applyScene(rule, true, runnable);
    }

    /**
     * The clicked view is ignored; the callback runs after the first choice is set to "eq".
     */
    private static void selectEqualsAndRun(String[] choices, Runnable runnable, View view) {
        choices[0] = "eq";
        runnable.run();
    }

    /**
     * Only negate matters here: true opens the "else" branch and false the "then" branch, and the
     * flag argument is ignored.
     */
    private void runBranch(AutomationStore.Rule rule, boolean negate, Runnable runnable, boolean flag) {
        showActionOrder(rule, negate ? "else" : "then", runnable);
    }

private void commitRule(AutomationStore.Rule rule) {
        // The editor receives the result of cloneNode and no existing entry, so presets always
        // open as a new rule.
        showEditor(cloneNode(rule), null);
    }

    private String describeRule(AutomationStore.Rule rule) {
        // The order of these checks matters: geofence, Ji Listen and Mi Home rules also carry a
        // type (preset 3 uses "changed"), so they must be caught before the generic type checks
        // below.
        if (rule.sequence != null) {
            // Sequence rules describe both halves recursively; an unset half shows a placeholder
            // instead of failing.
            return "先「" + (rule.sequence.first == null ? "未设置 A" : describeRule(rule.sequence.first)) + "」，"
                    + formatSeconds(rule.sequence.windowMs) + " 秒内再「"
                    + (rule.sequence.second == null ? "未设置 B" : describeRule(rule.sequence.second)) + "」";
        }
        if (GeoRules.isGeoEvent(rule)) {
            return ("geo-enter".equals(rule.type) ? "进入" : "离开")
                    + "“" + GeoRules.getPlaceName(rule.target) + "”周围 " + rule.value + " 米区域（两次定位确认）";
        }
        if (JiListenPlaybackState.isOwnTrigger(rule)) {
            return "吉听 · " + rule.valueLabel;
        }
        if (DeviceStatePoller.isDeviceReadable(rule)) {
            return "米家 · " + PropertyHelper.describeField(rule.target) + "变化"
                    + (rule.compareChangedValue ? "，变化后" + describeCondition(rule.operator, rule.value, rule.value2,
                    DisplayValueFormatter.formatValue(rule.target, rule.value, rule.valueLabel), rule.target.displayUnit) : "")
                    + "（定期读取，两次确认）";
        }
        if (rule.sequenceInput != null) {
            return rule.sequenceInput.labelWithSetting(new DeviceRepository(activity), rule.vehicle);
        }
        if ("ble".equals(rule.type)) {
            // bleButton 0 means any key, and bleClicks -1 means long press; any value other than
            // -1 or 2 is shown as a single click.
            return (rule.bleName.isEmpty() ? rule.bleAddress : rule.bleName)
                    + " · " + (rule.bleButton == 0 ? "任意键" : rule.bleButton + " 号键")
                    + " · " + (rule.bleClicks == -1 ? "长按" : rule.bleClicks == 2 ? "双击" : "单击");
        }
        if (rule.type == null || rule.type.isEmpty()) return "＋ 点一下选择触发方式";
        if ("manual".equals(rule.type)) return "手动点击或设备按键触发（不会自动运行）";
        if ("daily".equals(rule.type)) return "每天 " + rule.time;
        if ("interval".equals(rule.type)) return "每隔 " + formatSeconds(rule.intervalMs) + " 秒";
        if ("boot".equals(rule.type)) return "车机完整开机后";
        // Every type not handled above is treated as a vehicle-state rule: "equals" shows the
        // condition, and anything else is described as a change.
        StringBuilder result = new StringBuilder();
        result.append(rule.target == null ? "未选车辆状态" : PropertyHelper.describeField(rule.target));
        result.append("equals".equals(rule.type)
                ? describeCondition(rule.operator, rule.value, rule.value2,
                DisplayValueFormatter.formatValue(rule.target, rule.value, rule.valueLabel),
                rule.target == null ? "" : rule.target.displayUnit)
                : "发生变化" + (rule.compareChangedValue
                ? "，变化后" + describeCondition(rule.operator, rule.value, rule.value2,
                DisplayValueFormatter.formatValue(rule.target, rule.value, rule.valueLabel),
                rule.target == null ? "" : rule.target.displayUnit) : "")
                + (rule.fromValue.isEmpty() ? "" : "，原值为 " + rule.fromValue)
                + (rule.toValue.isEmpty() ? "" : "，变为 " + rule.toValue));
        result.append(rule.holdMs > 0 ? "，持续满足 " + formatSeconds(rule.holdMs) + " 秒" : "");
        return result.toString();
    }

    private void showRunSettings(AutomationStore.Rule rule, Runnable runnable) {
        // Mi Home, geofence and Ji Listen triggers fire on discrete events: no hold time, only "ignore" overlap
        final boolean continuous = DeviceStatePoller.isDeviceReadable(rule)
                || GeoRules.isGeoEvent(rule)
                || JiListenPlaybackState.isOwnTrigger(rule);

        LinearLayout layout = ViewFactory.createColumn(activity);
        EditText holdInput = ViewFactory.createTextField(activity, "保持秒数");
        EditText cooldownInput = ViewFactory.createTextField(activity, "冷却秒数");

        addTile(layout, "变量与自定义状态", "创建中文名称，再用于条件和动作", () -> confirmClear(rule));
        layout.addView(ViewFactory.createDialogTitle(activity, "同一条场景还没结束，又触发时"));

        final String[] selected = {rule.executionPolicy};
        // Holds one view per option so OptionClickListener can restyle every button when one is
        // chosen.
        final TextView[] views = new TextView[continuous ? 1 : 2];
        final String[] options = continuous ? new String[]{"ignore"}
                : new String[]{"ignore", "restart"};
        for (int i = 0; i < options.length; i++) {
            final String option = options[i];
            layout.addView(views[i] = ViewFactory.createButton(activity,
                    TriggerManager.describeRestartMode(option),
                    option.equals(selected[0])), ViewFactory.createItemParams(activity, false));
            views[i].setOnClickListener(new OptionClickListener(this,
                    selected, option, views, options));
        }
        layout.addView(ViewFactory.createSecondaryText(activity, "适用于手动、设备按键和自动触发。停止会取消等待及后续步骤，"
                + "已发给设备的动作不会撤回；不会关闭这条场景，下次仍可触发。引用的场景跟随本次执行一起停止。"));

        // Milliseconds are shown as plain seconds, for example 1500 gives "1.5" and 30000 gives
        // "30"; toPlainString keeps stripTrailingZeros from producing "3E+1".
        holdInput.setText(new java.math.BigDecimal(rule.holdMs).divide(new java.math.BigDecimal(1000)).stripTrailingZeros().toPlainString());
        cooldownInput.setText(new java.math.BigDecimal(rule.cooldownMs).divide(new java.math.BigDecimal(1000)).stripTrailingZeros().toPlainString());

        // The hold field is shown only when the trigger supports holding and is not event-style;
        // the range check further down uses the same condition, so hidden fields are never
        // validated.
        if (rule.toMatcherRule().isStateRule() && !continuous) {
            layout.addView(ViewFactory.createBodyText(activity, "状态持续满足（秒，0～3600；中断后重新计时）"));
            layout.addView(holdInput);
            bindTextWatcher(layout, holdInput, "才自动触发");
        }

        // Manual rules have no cooldown, since cooldown only limits automatic triggering.
        if (!"manual".equals(rule.type)) {
            layout.addView(ViewFactory.createBodyText(activity,
                    continuous ? "多少秒内不重复（30～86400）" : "多少秒内不重复（0～86400）"));
            layout.addView(cooldownInput);
            layout.addView(ViewFactory.createSecondaryText(activity,
                    continuous
                    ? (JiListenPlaybackState.isOwnTrigger(rule)
                    ? "首次连接只建立基线；冷却期间不补执行，音乐动作引起的重复变化也受间隔限制。"
                    : GeoRules.isGeoEvent(rule) ? "每次有效越界仅触发一次；冷却期间不补执行。"
                    : "约每 15 秒读取云端，发现变化后约 2 秒复核；两次新值一致才触发，不是实时推送，短暂变化可能漏过。首次开启、重新登录或断网恢复只记住当前状态。吉+控制此设备后抑制 60 秒；频繁触发会暂停 5 分钟。")
                    : "支持小数秒，0 表示不等待；冷却仅影响自动触发，冷却内不重启，也不补执行错过的任务。"));
        }

        Switch onEveryChange = ViewFactory.createSwitch(activity,
                "条件持续满足时，每次值变化都可触发", rule.onEveryChange);
        // The switch is created for every rule and handed to applyTimeInput, but only "equals"
        // rules can see and change it.
        if ("equals".equals(rule.type)) {
            layout.addView(onEveryChange);
        }
        TextView hintView = ViewFactory.createSecondaryText(activity, "");
        layout.addView(hintView);

        if (rule.toMatcherRule().isStateRule() && !continuous) {
            // Limits are in milliseconds, so 3600000 is 3600 s.
            InputValidator.addDecimalRangeCheck(layout, holdInput, 0, 3600000, "持续满足请填 0～3600 秒，最多三位小数");
        }
        if (!"manual".equals(rule.type)) {
            // Event-style triggers require at least 30000 ms (30 s); other triggers may use 0.
            InputValidator.addDecimalRangeCheck(layout, cooldownInput, continuous ? 30000 : 0, 86400000,
                    continuous ? "米家不重复间隔请填 30～86400 秒" : "不重复间隔请填 0～86400 秒，最多三位小数");
        }

        final EditText hold = holdInput;
        final EditText cooldown = cooldownInput;
        final boolean continuousFinal = continuous;
        showStyledDialog("运行设置", "先完成设置，再保存场景", layout, "完成", "取消",
                () -> applyTimeInput(continuousFinal, rule, hold, cooldown, onEveryChange, selected, runnable, hintView));
    }

    private void showConnectError(String message) {
        showStyledDialog("无法连接", "原有动作、条件和连线均已保留",
                ViewFactory.createBodyText(activity, message), null, "知道了", null);
    }

    private void addConditionTree(LinearLayout layout, BranchRule branch, int depth) {
        if (branch.condition != null) {
            // A leaf draws a single card and stops; the icon is "logic" for logic items, "park"
            // when the target name contains 驻车, and "car" otherwise, including a null target.
            String title = describeExtraCondition(branch.condition).replace("等于 ", " = ");
            String iconKey = branch.condition.property == null ? "" : branch.condition.property.name;
            View row = CardViews.createInfoRow(ViewFactory.themedContext(activity),
                    DelayCodec.isLocalRef(branch.condition.property) ? "logic"
                            : iconKey.contains("驻车") ? "park" : "car",
                    colorOf(R.color.text_secondary), title, "", 36);
            int pad = ViewFactory.dpToPx(activity, 16);
            row.setPadding(pad, pad, pad, pad);
            row.setMinimumHeight(ViewFactory.dpToPx(activity, 74));
            row.setBackground(CanvasView.createRoundedBackground(CardViews.chooseCardColor(ViewFactory.themedContext(activity)), colorOf(R.color.line), ViewFactory.dpToPx(activity, 13)));
            layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        // A group with no children draws nothing, not even its title.
        if (branch.children.isEmpty()) return;
        LinearLayout group = ViewFactory.createColumn(activity);
        // The top level gets no padding, frame or and/or title, so only nested groups appear as
        // boxes.
        int pad = depth == 0 ? 0 : ViewFactory.dpToPx(activity, 12);
        group.setPadding(pad, pad, pad, pad);
        if (depth > 0) {
            group.setBackground(CanvasView.createRoundedBackground(CardViews.chooseCardColor(ViewFactory.themedContext(activity)), colorOf(R.color.line), ViewFactory.dpToPx(activity, 10)));
            TextView title = newSecondaryText(branch.orLogic
                    ? "任一满足（或）" : "全部满足（且）",
                    R.dimen.car_text_secondary);
            title.setTypeface(null, Typeface.BOLD);
            group.addView(title);
        }
        for (int i = 0; i < branch.children.size(); i++) {
            // A gate label goes between neighbouring children, never before the first one.
            if (i > 0) {
                TextView gate = newSecondaryText(branch.orLogic ? "或" : "且",
                        R.dimen.car_text_secondary);
                gate.setGravity(Gravity.CENTER);
                gate.setTypeface(null, Typeface.BOLD);
                gate.setTextColor(colorOf(R.color.text_secondary));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewFactory.dpToPx(activity, 64), ViewFactory.dpToPx(activity, 32));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = params.bottomMargin = ViewFactory.dpToPx(activity, 12);
                gate.setBackground(CanvasView.createRoundedBackground(colorOf(R.color.card_inner), 0, ViewFactory.dpToPx(activity, 18)));
                group.addView(gate, params);
            }
            addConditionTree(group, branch.children.get(i), depth + 1);
        }
        layout.addView(group, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void updateSelectionViews(TextView countView, Set selected, TextView summaryView, List rules,
                                      Map rowViews, String group) {
        countView.setText("已选择 " + selected.size() + " 条");
        String summary;
        if (selected.isEmpty()) {
            summary = "还没有选中任何规则";
        } else {
            StringBuilder names = new StringBuilder("已选：");
            int shown = 0;
            // Names follow the order of rules, not the order of selection; selected ids missing
            // from rules still count in the total but are never named.
            for (Object object : rules) {
                AutomationStore.Rule rule = (AutomationStore.Rule) object;
                if (selected.contains(rule.ruleId)) {
                    if (shown++ > 0) names.append("、");
                    names.append(rule.name);
                    // At most 8 names are listed; with 10 selected the text ends with 8 names
                    // followed by " 等 10 条".
                    if (shown >= 8) {
                        if (selected.size() - shown > 0) names.append(" 等 ").append(selected.size()).append(" 条");
                        break;
                    }
                }
            }
            summary = names.toString();
        }
        summaryView.setText(summary);
        for (Object object : rules) {
            AutomationStore.Rule rule = (AutomationStore.Rule) object;
            TextView row = (TextView) rowViews.get(rule.ruleId);
            // Rules without a row view are skipped.
            if (row == null) continue;
            boolean isSelected = selected.contains(rule.ruleId);
            AutomationStore.GroupInfo assignedGroup = ruleStore.loadGroupInfo(group, rule.ruleId);
            row.setText(rule.name + " · " + (assignedGroup == null ? "未分组" : assignedGroup.name)
                    + "\n" + describeItem(rule));
            DialogUtils.setActionColor(row, isSelected);
            row.setSelected(isSelected);
            row.setBackgroundResource(isSelected
                    ? ThemeColors.getButtonBackground(activity) : R.drawable.bg_btn_ghost);
            row.setTextColor(isSelected ? ThemeColors.getOnAccentColor(activity)
                    : activity.getResources().getColor(R.color.text));
        }
    }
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
    private boolean pendingReload;
    private DialogWrapper currentDialog;
    // Bumped on every editor rebuild so late results of an earlier edit can be recognised
    private long editGeneration;
    private DialogWrapper listDialog;
    private final Map<String, DialogWrapper> openDialogs = new HashMap<>();
    private final Set<String> autoNamedRules = new HashSet<>();
    private final Map<String, TextView> statusViews = new HashMap<>();
    private boolean loading;
    private final Runnable refreshTask;
    private boolean useCanvas;
    private final KnobService valueReader;

    private interface TextViewCallback {
        void apply(TextView view);
    }

    private enum Slot {
        WHEN,
        LOGIC,
        BRANCH,
        THEN,
        ELSE,
        SETTINGS
    }

    /**
     * Save handler that first has the background service check the rule name. busy[0] is shared
     * with the editor page so a second tap during a pending check does nothing. Whitespace-only
     * names count as empty.
     */
    private void saveWithNameCheck(boolean[] busy, AutomationStore.Rule rule, EditText nameInput, TextView errorView,
            TextView statusText, DialogWrapper dialog, View clicked) {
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
        knobService.requestLogs(rule, result -> onRuleChecked(busy, statusText, dialog, generation, name,
                nameInput, errorView, rule, result));
    }

    /**
     * Ends the check started by saveWithNameCheck. A result for a rebuilt editor, a closed dialog
     * or a changed name is dropped; a non-empty result is the reason shown. Otherwise the rule is
     * saved enabled.
     */
    private void onRuleChecked(boolean[] busy, TextView statusText, DialogWrapper dialog, long generation, String name,
            EditText nameInput, TextView errorView, AutomationStore.Rule rule, String result) {
        busy[0] = false;
        statusText.setText("\u4fdd\u5b58\u5e76\u5f00\u542f");
        if (generation != editGeneration || dialog == null || !dialog.isShowing()
                || !name.equals(nameInput.getText().toString().trim())) {
            return;
        }
        if (!result.isEmpty()) {
            errorView.setText(result);
            return;
        }
        try {
            rule.enabled = true;
            getOrCreateHelper(rule).save(activity, rule);
            onRulesChanged(rule);
            clearDialogs();
            rebuildPage();
            showToast("\u5df2\u4fdd\u5b58\u5e76\u5f00\u542f");
        } catch (Exception e) {
            rule.enabled = false;
            errorView.setText(e.getMessage() == null ? "\u914d\u7f6e\u8fd8\u6ca1\u586b\u5b8c\u6574" : e.getMessage());
        }
    }

    /**
     * The holder arrays let lambdas made before the values exist see them later. callback[0] must
     * already be set, or this throws.
     */
    private static void assignAndRun(AutomationStore.Rule[] target, AutomationStore.Rule value, Runnable[] callback) {
        target[0] = value;
        callback[0].run();
    }

    private void editStep(AutomationStore.Rule rule, Runnable onDone) {
        pickAction(rule, onDone);
    }

    private void closeAndShowDetail(DialogWrapper[] dialogs, AutomationStore.Rule rule) {
        DialogWrapper dialog = dialogs[0];
        if (dialog != null) {
            dialog.dismiss();
        }
        showRuleCard(rule);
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
    private void addPropertyStep(String modelKey, AutomationStore.PropertyRef property, List list, Runnable onAdded,
            ConditionSpec spec) {
        if (!modelKey.equals(CarModels.getCurrent().id)) {
            showToast("\u8f66\u578b\u5df2\u5207\u6362\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165");
            return;
        }
        try {
            // Validated before it is added, so a step that fails the check never reaches the list.
            String step = new AutomationPropertyAction(property, modelKey, spec.value, spec.label).toJson();
            AutomationPropertyAction.parse(step);
            list.add(step);
            onAdded.run();
        } catch (Exception error) {
            showToast(error.getMessage());
        }
    }

    private void editTriggerSection(AutomationStore.Rule rule, EditText nameInput, DialogWrapper[] dialogs) {
        confirmEdit(rule, nameInput, dialogs, (target, onDone) -> editTrigger(target, onDone));
    }

    private static void selectNotEqual(String[] op, Runnable callback, View key) {
        op[0] = OPERATION_NOT_EQUAL;
        callback.run();
    }

    /**
     * Adds one step of the given kind. Any kind that is not listed falls through to the action
     * menu.
     */
    private void addStep(AutomationStore.Rule rule, String kind, List<String> steps, Runnable onAdded) {
        // At most 16 steps per path. The 17th is refused with a toast.
        if (steps.size() >= 16) {
            showToast("\u8fd9\u6761\u8def\u5f84\u6700\u591a\u5b89\u6392 16 \u4ef6\u4e8b");
            return;
        }
        AutomationStore.Rule draft = cloneNode(rule);
        draft.vehicle = rule.vehicle;
        // The draft shares this list, not a copy, so pickers given the draft can add to the same
        // steps.
        draft.actions = steps;
        if ("variable".equals(kind)) {
            createVariableEditor().editAction(rule, null, step -> addAndRun2(steps, onAdded, step));
        } else if ("repeat".equals(kind)) {
            createVariableEditor().editRepeat(rule, null, step -> addAndRun2(steps, onAdded, step));
        } else if ("speak".equals(kind)) {
            showReminderEditor(draft, "automation-say:", onAdded);
        } else if ("jilisten".equals(kind)) {
            showMusicActions(draft, step -> addAndRun2(steps, onAdded, step));
        } else if ("preset".equals(kind)) {
            offerLightPresets(draft, onAdded);
        } else if ("property".equals(kind)) {
            pickRuleTarget(draft, onAdded);
        } else if ("wait".equals(kind)) {
            showDelayPicker(step -> addAndRun2(steps, onAdded, step));
        } else {
            pickAction(draft, onAdded);
        }
    }

    /**
     * Canvas mode hands off completely and does not increment editGeneration.
     */
    private void showEditor(AutomationStore.Rule rule, DialogWrapper existing) {
        if (useCanvas) {
            openEditor(rule, existing);
            return;
        }
        // Each rebuild gets a new generation, so a name check started before it can be recognised
        // when its result arrives.
        editGeneration += 1L;
        // A new rule that still carries one of the generic template names gets a descriptive one, once
        if (rule.revision == 0L && !rule.actions.isEmpty() && autoNamedRules.add(rule.ruleId)
                && Arrays.asList(new String[]{"\u6bcf\u5929\u6253\u5f00\u5e94\u7528",
                "\u5f00\u673a\u540e\u6253\u5f00\u5e94\u7528", "\u95f4\u9694\u6267\u884c",
                "\u5c5e\u6027\u53d8\u5316\u65f6\u6267\u884c", "\u5c5e\u6027\u7b49\u4e8e\u65f6\u6267\u884c",
                "\u8f66\u8f86\u72b6\u6001\u8fbe\u5230\u6761\u4ef6\u65f6\u6267\u884c",
                "\u6211\u7684\u81ea\u52a8\u6267\u884c", "\u6211\u7684\u573a\u666f"}).contains(rule.name)) {
            // Runs at most once per ruleId. The id is added to the set before the name test, so a
            // rule first shown with a custom name is never renamed later.
            rule.name = describeRule(rule) + " \u00b7 " + describeAction(rule.actions.get(0));
        }
        ViewGroup content = ViewFactory.createColumn(activity);
        content.addView(ViewFactory.createSecondaryText(activity, SCENE_TITLE));
        EditText nameInput = ViewFactory.createTextField(activity, "\u8d77\u4e2a\u4e00\u773c\u80fd\u770b\u61c2\u7684\u540d\u5b57");
        nameInput.setText(rule.name);
        content.addView(nameInput, ViewFactory.createItemParams(activity, true));
        content.addView(createClickableText(FLOW_CANVAS, () -> openFlowCanvas(rule, nameInput)));
        // 2 is Configuration.ORIENTATION_LANDSCAPE: the slots and the script card go side by side
        // instead of stacked.
        boolean landscape = activity.getResources().getConfiguration().orientation == 2;
        LinearLayout columns = new LinearLayout(activity);
        columns.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout slots = ViewFactory.createColumn(activity);
        cardCount = 0;
        // One-element holder so slot actions created now can reach the dialog that is only
        // assigned further down.
        DialogWrapper[] dialogs = new DialogWrapper[1];
        dialogs[0] = null;
        TextView errorView = ViewFactory.createDialogTitle(activity, "");
        String triggerTitle;
        String triggerDetail;
        Runnable triggerAction;
        // While a device-button gesture is pending, the trigger slot picks the gesture. For a rule
        // that is not manual, its own trigger is still described.
        if (pendingGesture != null) {
            triggerTitle = TRIGGER_DEVICE_BUTTON;
            triggerDetail = gestureLabel + (!"manual".equals(rule.type)
                    ? "\n\u5171\u7528\u89c4\u5219\u539f\u89e6\u53d1\u4fdd\u7559\uff1a" + describeRule(rule) : "");
            triggerAction = () -> showToast("触发手势在设备操作页选择；这里配置执行内容");
        } else {
            triggerTitle = "\u89e6\u53d1 \u00b7 \u4ec0\u4e48\u65f6\u5019";
            triggerDetail = describeRule(rule) + (!getOrCreateHelper(rule).describe().isEmpty()
                    ? "\n" + getOrCreateHelper(rule).describe() : "");
            triggerAction = () -> editTriggerText(rule, nameInput, dialogs);
        }
        addSceneCard(slots, NodeKind.WHEN, "\u89e6\u53d1", triggerTitle, triggerDetail, null, triggerAction);
        // A combination overrides the any/all label. With zero or one condition the neutral label
        // is shown, because anyMatch only matters with two or more.
        String logic = rule.conditionTree != null ? "\u7ec4\u5408"
                : rule.mainConditions().size() > 1 ? rule.anyCondition ? LOGIC_ANY : LOGIC_ALL : LOGIC_EMPTY;
        addSceneCard(slots, NodeKind.LOGIC, logic, "\u6267\u884c\u6761\u4ef6", null, buildConditionView(rule),
                () -> editTextAction(rule, nameInput, dialogs));
        for (int index = 0; index < rule.branches.size(); index++) {
            AutomationStore.Branch branch = rule.branches.get(index);
            int position = index;
            addSceneCard(slots, NodeKind.BRANCH, BRANCH_DEFAULT + " " + (index + 1), branch.name, describeBranch(branch), null,
                    () -> switchStepEditor(rule, nameInput, dialogs, (target, done) -> editBranch(target, position, done)));
        }
        addSceneCard(slots, NodeKind.BRANCH, BRANCH_DEFAULT,
                rule.branches.isEmpty() ? ADD_BRANCH_HINT : "\u7ba1\u7406\u5206\u652f",
                rule.branches.isEmpty() ? BRANCH_ACTION
                : (rule.allBranches ? "\u6240\u6709\u6ee1\u8db3\u7684\u5206\u652f\u6309\u987a\u5e8f\u6267\u884c"
                : "\u53ea\u6267\u884c\u9996\u4e2a\u6ee1\u8db3\u7684\u5206\u652f")
                + " \u00b7 \u6dfb\u52a0\u3001\u6392\u5e8f\u3001\u590d\u5236\u548c\u5220\u9664", null,
                () -> saveEditedText(rule, nameInput, dialogs));
        String thenMode = rule.branches.isEmpty() ? "\u6309\u987a\u5e8f\u505a\u8fd9\u4e9b\u4e8b"
                : rule.finalActions ? "\u5206\u652f\u7ed3\u675f\u540e\u90fd\u6267\u884c"
                : "\u4ee5\u4e0a\u5206\u652f\u5747\u4e0d\u6ee1\u8db3\u65f6\u6267\u884c";
        // Else steps are numbered after the then steps
        int elseStart = Math.max(1, rule.actions.size() + 1);
        addSceneCard(slots, NodeKind.THEN, THEN_ACTION, rule.actions.size() + " 件事" + " \u00b7 " + thenMode, null,
                buildStepList(rule.actions, NEXT_STEP_HINT, false, 1),
                () -> switchStepEditor(rule, nameInput, dialogs, this::addThenAction));
        addSceneCard(slots, NodeKind.ELSE, THEN_ACTION, ELSE_ACTION, null,
                buildStepList(rule.elseActions, ELSE_EMPTY_HINT, true, elseStart),
                () -> switchStepEditor(rule, nameInput, dialogs, this::addElseAction));
        addSceneCard(slots, NodeKind.SETTINGS, SETTINGS_TITLE, RUN_SETTINGS,
                "\u91cd\u590d\u89e6\u53d1\uff1a" + TriggerManager.describeRestartMode(rule.executionPolicy), null,
                () -> switchStepEditor(rule, nameInput, dialogs, this::showRunSettings));
        LinearLayout scriptCard = buildScriptCard(rule);
        LinearLayout.LayoutParams sideParams;
        if (landscape) {
            // Landscape splits the width 2:1 between slots and script card.
            columns.addView(slots, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0F));
            sideParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
            sideParams.leftMargin = ViewFactory.dpToPx(activity, 24);
        } else {
            columns.addView(slots, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            sideParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sideParams.topMargin = ViewFactory.dpToPx(activity, 20);
        }
        columns.addView(scriptCard, sideParams);
        LinearLayout.LayoutParams columnsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        columnsParams.topMargin = ViewFactory.dpToPx(activity, 20);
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
        if (existing != null && existing.isShowing() && existing.findViewById(R.id.full_page_body) != null) {
            dialogs[0] = existing;
            LinearLayout body = existing.findViewById(R.id.full_page_body);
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
            body.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView okButton = existing.findViewById(R.id.full_page_ok);
            okButton.setText(pendingGesture != null ? "\u52a0\u5165\u8fd9\u4e2a\u624b\u52bf" : saveLabel);
            okButton.setOnClickListener(clicked -> onConfirmClick(rule, nameInput, errorView, existing, clicked));
            if (target != null) {
                // Posted so the scroll is restored after the new content has been laid out. Set
                // right away, it would be clamped to the old height.
                target.post(() -> scrollSafely(target, scrollY));
            }
        } else {
            if (existing != null) existing.dismiss(); // a form dialog without a page body is replaced, not refilled
            RuleConsumer gesture = pendingGesture;
            dialogs[0] = showDialog(gesture != null ? "\u914d\u7f6e\u6309\u952e\u89c4\u5219"
                    : rule.revision == 0L ? "\u521b\u5efa\u81ea\u52a8\u6267\u884c" : "\u7f16\u8f91\u81ea\u52a8\u6267\u884c",
                    gesture != null ? gestureLabel + " \u00b7 \u70b9\u54ea\u4e00\u680f\u6539\u54ea\u4e00\u680f"
                    : "\u89e6\u53d1\uff0f\u6267\u884c\u6761\u4ef6\uff0f\u52a8\u4f5c \u00b7 \u70b9\u54ea\u4e00\u680f\u6539\u54ea\u4e00\u680f",
                    content, pendingGesture != null ? "\u52a0\u5165\u8fd9\u4e2a\u624b\u52bf" : saveLabel, "\u8fd4\u56de",
                    () -> saveScene(rule, nameInput, errorView, dialogs[0]));
        }
        // May be null if no page was shown. Handlers are only attached to a real dialog.
        DialogWrapper shown = dialogs[0];
        currentDialog = shown;
        if (shown != null) {
            styleEditButtons(shown, rule, nameInput, errorView, busy);
            updateSaveButtons(dialogs[0], rule, nameInput);
        }
    }

    /**
     * Lets the user pick a target value for a property. Numeric properties without preset states
     * get a raw number field. All others get state chips, with the text field kept in sync.
     */
    private void showValuePicker(AutomationStore.PropertyRef property, String title, String currentValue, String currentLabel,
            ResultCallback callback) {
        DialogWrapper[] dialogs = {null};
        ResultCallback onChosen = spec -> dismissAndDeliver(dialogs, callback, spec);
        boolean rawInput = PropertyMatcher.isNumericType(property.dataType) && property.extraValues.isEmpty();
        ViewGroup content = ViewFactory.createColumn(activity);
        content.addView(ViewFactory.createDialogTitle(activity, PropertyHelper.describeField(property)));
        content.addView(ViewFactory.createSecondaryText(activity,
                "\u8bbe\u4e3a \u00b7 \u7c7b\u578b\uff1a" + property.dataType
                + (property.displayUnit.isEmpty() ? "" : " \u00b7 " + property.displayUnit)
                + " \u00b7 \u4fee\u6539\u53c2\u6570\u4e0d\u4f1a\u6267\u884c\u8f66\u8f86\u52a8\u4f5c"));
        TextView label = ViewFactory.createDialogTitle(activity, "\u8bbe\u4e3a");
        MenuRowStyler.applyTextSize(label, R.dimen.car_text_card_title);
        label.setContentDescription("\u8bbe\u4e3a");
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = ViewFactory.dpToPx(activity, 12);
        content.addView(label, labelParams);
        EditText valueInput = ViewFactory.createTextField(activity,
                rawInput ? "\u586b\u5199\u8981\u8bbe\u7f6e\u7684\u539f\u59cb\u503c"
                : "\u9009\u62e9\u4e0a\u65b9\u72b6\u6001\u6216\u624b\u52a8\u586b\u5199");
        if (currentValue != null) {
            valueInput.setText(currentValue);
        }
        if (rawInput) {
            // signed number, with decimals for DOUBLE values
            valueInput.setInputType(("DOUBLE".equals(AutomationPropertyAction.normalizeDataType(property.dataType)) ? 8192 : 0) | 0x1002);
        }
        TextView valueCaption = ViewFactory.createSecondaryText(activity,
                "\u76ee\u6807\u503c\uff08\u539f\u59cb\u503c\uff09"
                + (property.displayUnit.isEmpty() ? "" : "\uff08" + property.displayUnit + "\uff09"));
        LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        captionParams.topMargin = ViewFactory.dpToPx(activity, 16);
        content.addView(valueCaption, captionParams);
        content.addView(valueInput, ViewFactory.createItemParams(activity, true));
        // Holder shared by the chip updater and the confirm action, which both read or change the
        // chosen label.
        String[] selectedLabel = {""};
        if (!rawInput) {
            List<String> labels = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // options are "key=label" or "key:label"; purely numeric labels are not offered as states
            for (String option : property.extraValues) {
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
                    labels.add(DisplayValueFormatter.formatValue(property, key, text));
                }
            }
            // Boolean properties always offer true and false, unless the options already supplied
            // those keys.
            if (DisplayValueFormatter.isBooleanParam(property)) {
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
            if (DisplayValueFormatter.isBooleanParam(property)) {
                valueInput.setVisibility(View.GONE);
            }
            List<TextView> chips = new ArrayList<>();
            Runnable updateChips = () -> updateChipSelection(valueInput, keys, selectedLabel, labels, chips);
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
            content.addView(ViewFactory.createDialogTitle(activity, "\u9009\u62e9\u76ee\u6807\u72b6\u6001"),
                    new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(activity, 48)));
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
                    row = ViewFactory.createRow(activity);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowParams.topMargin = ViewFactory.dpToPx(activity, 10);
                    content.addView(row, rowParams);
                }
                TextView chip = ViewFactory.createButton(activity, labels.get(index), false);
                chip.setBackgroundResource(R.drawable.bg_automation_card);
                chip.setGravity(Gravity.CENTER);
                // Width 0 with weight 1 makes the chips in a row equal width. Only chips after the
                // first get a left gap.
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 78), 1.0F);
                if (column > 0) {
                    chipParams.leftMargin = ViewFactory.dpToPx(activity, 10);
                }
                row.addView(chip, chipParams);
                chips.add(chip);
                int position = index;
                chip.setOnClickListener(clicked -> fillFromList(valueInput, keys, position, clicked));
            }
            // Run once after the chips exist, so the current value shows as selected on first
            // display.
            updateChips.run();
        }
        TextView errorView = ViewFactory.createSecondaryText(activity, "");
        content.addView(errorView);
        content.post(() -> onValueLayout(valueInput, property));
        dialogs[0] = showDialog(title,
                "\u8bbe\u7f6e\u76ee\u6807\u503c \u00b7 \u4e0d\u4f1a\u7acb\u5373\u6267\u884c\u8f66\u8f86\u52a8\u4f5c",
                content, "\u5b8c\u6210", "\u53d6\u6d88",
                () -> validateAndApply(valueInput, property, selectedLabel, currentLabel, currentValue, onChosen, errorView));
        // Current values load only when the service exists. Results arrive through the dialogs
        // holder, which is assigned by then.
        if (knobService != null) {
            ValuesCallback onValues = (values, source) -> onValuesLoaded(dialogs, property, values, source);
            knobService.loadPropertyValues(String.valueOf(property.id), onValues);
        }
    }
    private TextView headerView;
    private boolean controllableOnly;
    private SheetHost sheetHost;
    private DialogWrapper pickerSheet;
    private DragFrame dragFrame;
    private Consumer<String> textCallback;
    private SceneConsumer draftConsumer;
    private DialogWrapper editorSheet;
    private LinearLayout listLayout;
    private final Map<String, EvccPropertyRecord> pickerEntries = new HashMap<>();
    private final Map<String, DialogWrapper> runSheets = new HashMap<>();
    private String filterText = "";
    private final Map<String, TextView> detailLabels = new HashMap<>();
    private final Map<String, String> runMessages = new HashMap<>();
    private String selectedKey;
    private final FunctionCatalog catalog;
    private final AutomationStore sceneStore;

    interface ConditionCallback { void onCondition(ConditionSpec spec); }

    interface SceneConsumer {
        void accept(AutomationStore.Rule scene) throws Exception;
    }

    private static final class SummaryPart {
        final String text;
        final PartKind kind;

        SummaryPart(String text, PartKind kind) {
            this.text = text;
            this.kind = kind;
        }
    }

    private enum PartKind {
        MODE,
        JOIN,
        ITEM,
        THEN,
        ELSE
    }


    private static final class StepIndex {
        final int index;

        StepIndex(int index) {
            this.index = index;
        }
    }

    /**
     * A `which` of 0 delivers a null choice, with no condition asked. Any other choice opens the
     * condition dialog.
     */
    private void onChangeModeChosen(AutomationStore.Rule scene, AutomationStore.PropertyRef property, Runnable onDone,
            DialogInterface dialog, int which) {
        Consumer<ConditionSpec> consumer = choice -> applyConfig(scene, property, onDone, choice);
        if (which == 0) {
            consumer.accept(null);
        } else {
            // reuse the scene's current change filter as the starting point
            boolean hasFilter = scene.compareChangedValue;
            buildConditionEditor(property, "\u7c73\u5bb6\u53d8\u5316\u540e\u6ee1\u8db3\u4ec0\u4e48\u6761\u4ef6",
                    hasFilter ? scene.operator : "eq",
                    hasFilter ? scene.value : "", hasFilter ? scene.value2 : "", false,
                    choice -> consumer.accept(choice));
        }
    }

    /**
     * A negative branchIndex means a new branch is being added. The draft is a one-element array
     * so that the tile actions always see the current draft, even after it is replaced.
     */
    private void renderBranchEditor(LinearLayout layout, int branchIndex, AutomationStore.Rule[] draft,
            Runnable[] rerender, AutomationStore.Rule scene) {
        layout.removeAllViews();
        String conditionTitle = branchIndex < 0 ? "\u6dfb\u52a0\u5206\u652f\u6761\u4ef6" : "\u5206\u652f\u6761\u4ef6";
        String conditionSummary = branchIndex < 0 && draft[0].mainConditions().isEmpty()
                && draft[0].extraConditions.isEmpty()
                ? "\u70b9\u51fb\u8bbe\u7f6e\u5224\u65ad\u6761\u4ef6\uff1b\u7559\u7a7a\u8868\u793a\u603b\u662f\u6ee1\u8db3"
                : describeCondition(draft[0]);
        addTile(layout, conditionTitle, conditionSummary, () -> showBranchDialog(draft, rerender));
        addTile(layout, branchIndex < 0 ? "\u6dfb\u52a0\u5206\u652f\u52a8\u4f5c" : "\u5206\u652f\u52a8\u4f5c",
                describeSteps(draft[0].actions,
                        "\u70b9\u51fb\u6dfb\u52a0\u6ee1\u8db3\u6761\u4ef6\u540e\u6267\u884c\u7684\u52a8\u4f5c"),
                () -> pickAction(draft[0], "then", null, rerender[0]));
        addTile(layout, "\u4e0d\u6ee1\u8db3\u65f6\u6267\u884c",
                describeSteps(draft[0].elseActions, "\u4e0d\u8bbe\u7f6e\u5219\u4ec0\u4e48\u4e5f\u4e0d\u505a"),
                () -> pickAction(draft[0], "else", null, rerender[0]));
        // This hint appears only when the first branch is being added to a scene that has none
        // yet.
        if (branchIndex < 0 && scene.branches.isEmpty()) {
            layout.addView(ViewFactory.createSecondaryText(activity,
                    "\u539f\u6ee1\u8db3\u52a8\u4f5c\u5df2\u5e26\u5165\u672c\u5206\u652f\uff1b\u539f\u4e0d\u6ee1\u8db3\u52a8\u4f5c\u5c06\u5728\u5206\u652f\u4e0d\u6ee1\u8db3\u65f6\u6267\u884c\u3002\u5916\u5c42\u6267\u884c\u6761\u4ef6\u4fdd\u7559\uff1b\u8bfb\u53d6\u5931\u8d25\u4ecd\u505c\u6b62\u3002\u4fdd\u5b58\u573a\u666f\u540e\u751f\u6548\u3002"));
        }
        layout.addView(ViewFactory.createSecondaryText(activity,
                "\u6ca1\u6709\u6761\u4ef6\u8868\u793a\u76f4\u63a5\u6ee1\u8db3\uff1b\u53d6\u6d88\u4f1a\u653e\u5f03\u672c\u5206\u652f\u6b64\u6b21\u4fee\u6539\u3002"));
    }

    private void onOpenScene(AutomationStore.Rule scene, Runnable onDone) {
        showRuleEditor(scene, false, onDone, false);
    }

    /**
     * The list is reopened only when scenes remain. On failure the message is stored in error[0]
     * before onError runs, so the handler can read it.
     */
    private void deleteScene(AutomationStore.Rule scene, DialogWrapper[] sheet, String[] error, Runnable onError) {
        try {
            sceneStore.removeRules(Collections.singleton(scene.ruleId));
            sheet[0].dismiss();
            if (!sceneStore.loadOrderedRules(scene.vehicle).isEmpty()) {
                showRuleList();
            }
        } catch (Exception e) {
            error[0] = e.getMessage();
            onError.run();
        }
    }

    /**
     * Returns the drop label, or null when the drop is refused. The same checks run for the hover
     * preview and the final drop, so a label is shown only for a move that ActionMover accepts.
     */
    private String describeDrop(BoundDeviceRow list, AutomationStore.Rule scene, String section, Runnable onMoved,
            BoundDeviceRow.DragState state, String target, boolean commit) {
        // A list from an earlier render is no longer attached, so drags that belong to it are
        // ignored.
        if (state.grid == list && list.isAttachedToWindow()) {
            String targetSection = RuleText.pathOf(target);
            if (!BranchNodes.canResolve(scene, targetSection)) {
                return null;
            }
            // The row tag is the shared int[] position that renderActionSteps sets on each row.
            int fromIndex = ((int[]) state.view.getTag())[0];
            int requestedIndex = RuleText.stepIndex(target);
            // a negative index means "append to the end of the target section"
            int toIndex = requestedIndex < 0 ? BranchNodes.resolveActions(scene, targetSection).size() : requestedIndex;
            if (!ActionMover.validate(scene, section, fromIndex, targetSection, toIndex).isEmpty()) {
                return null;
            }
            // The label counts steps from 1. For example, appending to a section with 3 steps
            // gives toIndex 3, shown as step 4.
            String label = "\u79fb\u81f3 " + BranchNodes.describePath(scene, targetSection) + " \u00b7 \u7b2c "
                    + (toIndex + 1) + " \u6b65";
            if (commit) {
                // The move is posted rather than run here, so it happens after the current drag
                // event has been handled.
                dragFrame.post(() -> moveAction(scene, section, fromIndex, targetSection, toIndex, onMoved));
            }
            return label;
        }
        return null;
    }

    private void editActionAt(String section, int index, AutomationStore.Rule scene, Runnable onDone) {
        // The same list instance is passed on, so replaceAction writes into the scene's own
        // section.
        List steps = BranchNodes.resolveActions(scene, section);
        editStep(scene, (String) steps.get(index), action -> replaceItem(steps, index, onDone, action));
    }

    private void editConditionsAfterName(AutomationStore.Rule scene, EditText nameField, DialogWrapper[] sheet) {
        confirmEdit(scene, nameField, sheet, (saved, onDone) -> editExecCondition(saved, onDone));
    }

    private void updateExpectedValue(EditText valueField, String[] operator, AutomationStore.PropertyRef property,
            boolean stateOnly, List options, String[] chosenLabel, List optionLabels, TextView status,
            List chips) {
        String value = valueField.getText().toString().trim();
        boolean valid = false;
        try {
            AutomationStore.validateCondition(operator[0], value, "");
            // These are the same checks as confirmExpectedValue, so the chips and status text
            // agree with what Done will accept.
            if (EnergyCheck.isMiotConfig(property)) {
                EnergyCheck.validateCondition(new AutomationStore.ExtraCondition(property, operator[0], value, "", ""));
            }
            valid = true;
        } catch (Exception e) {
            // an invalid value leaves nothing selected
        }
        // For a non-empty value, every failed check shows this same last message.
        String problem = value.isEmpty()
                ? stateOnly ? "\u8bf7\u5148\u9009\u62e9\u9884\u671f\u72b6\u6001"
                : "\u8bf7\u9009\u62e9\u9884\u671f\u72b6\u6001\u6216\u586b\u5199\u9884\u671f\u503c"
                : "\u9884\u671f\u503c\u6700\u591a 256 \u4e2a\u5b57\u7b26";
        // Only an exact match with an option selects a chip. A typed value that matches no option
        // leaves chosenLabel empty.
        int selected = options.indexOf(value);
        chosenLabel[0] = selected >= 0
                ? ((String) optionLabels.get(selected)).replace("\u5f53\u524d\u72b6\u6001\uff1a", "") : "";
        status.setText(valid
                ? new StringBuilder().append("\u5df2\u9009\u62e9\uff1a")
                .append(!chosenLabel[0].isEmpty() ? chosenLabel[0] : value)
                .append("\uff1b\u70b9\u51fb\u5b8c\u6210\u786e\u8ba4").toString() : problem);
        for (int index = 0; index < chips.size(); index++) {
            TextView chip = (TextView) chips.get(index);
            // A chip is highlighted only when the value is valid and it is the matching option.
            boolean chosen = valid && index == selected;
            chip.setSelected(chosen);
            chip.setBackgroundResource(chosen ? R.drawable.bg_automation_chip_selected
                    : R.drawable.bg_automation_card);
            chip.setTextColor(ViewFactory.themedContext(activity).getResources()
                    .getColor(chosen ? R.color.white : R.color.text));
        }
    }

    private void addPasteIdTile(LinearLayout layout, EditText idField) {
        addTile(layout, "\u7c98\u8d34\u5c5e\u6027 ID",
                "\u652f\u6301 EVCC \u590d\u5236\u7684\u5341\u8fdb\u5236\u6216\u5341\u516d\u8fdb\u5236 ID",
                () -> pasteAttributeId(idField));
    }

    private View addTile(LinearLayout layout, String title, String subtitle, Runnable action) {
        View tile = ViewFactory.addMenuRow(activity, layout, R.drawable.bg_tile_blue, IconResolver.resolveIconRes(title), title,
                subtitle, clicked -> runOnTap(action, clicked));
        MenuRowStyler.applyStyleRecursive(tile);
        return tile;
    }

    public static void showConditionSection(ActionStore store, DragFrame frame, AutomationStore.Rule scene,
            EditText nameField, DialogWrapper[] sheet) {
        store.openConditionSection(frame, scene, nameField, sheet);
    }

    /**
     * A leaf adds one ITEM part. A group adds a MODE part and then its children with a JOIN part
     * between each pair, recursing into nested groups. For example, three leaf children give MODE,
     * item, JOIN, item, JOIN, item. An empty group adds a single placeholder ITEM.
     */
    private void collectSummaryParts(List<ActionEntry> parts, BranchRule node) {
        AutomationStore.ExtraCondition item = node.condition;
        ActionEntry part;
        if (item != null) {
            part = new ActionEntry(describeExtraCondition(item), ChipKind.ITEM);
        } else {
            if (!node.children.isEmpty()) {
                parts.add(new ActionEntry(node.orLogic ? "\u4efb\u4e00\u6ee1\u8db3" : "\u5168\u90e8\u6ee1\u8db3",
                        ChipKind.MODE));
                for (int index = 0; index < node.children.size(); index++) {
                    if (index > 0) {
                        parts.add(new ActionEntry(node.orLogic ? "\u6216" : "\u4e14", ChipKind.JOIN));
                    }
                    collectSummaryParts(parts, node.children.get(index));
                }
                return;
            }
            part = new ActionEntry("\u672a\u8bbe\u7f6e\u72b6\u6001\u6761\u4ef6", ChipKind.ITEM);
        }
        parts.add(part);
    }

    private void createScene() {
        // Open sheets are closed before the vehicle model check, so even a refused attempt leaves
        // none of them open.
        clearDialogs();
        if (!CarModels.isValidId(CarModels.getCurrent().id)) {
            showToast("\u8bf7\u5148\u9009\u62e9\u8f66\u578b\uff0c\u518d\u65b0\u5efa\u573a\u666f");
            return;
        }
        AutomationStore.Rule scene = new AutomationStore.Rule();
        scene.vehicle = CarModels.getCurrent().id;
        scene.type = "";
        scene.name = "\u6211\u7684\u573a\u666f";
        openRuleEditor(scene);
    }

    private TextView createClickableText(String label, Runnable action) {
        TextView view = ViewFactory.createButton(activity, label, false);
        MenuRowStyler.applyTextSize(view, R.dimen.car_text_body);
        view.setOnClickListener(clicked -> runOnClick(action, clicked));
        return view;
    }

    private static void clearAndRun(Set set, Runnable action, View view) {
        set.clear();
        action.run();
    }

    private static boolean runAndConsume(Runnable action) {
        action.run();
        return true;
    }

    private boolean saveBranch(EditText nameField, AutomationStore.Rule[] draft, int branchIndex, AutomationStore.Rule scene,
            Runnable onSaved) {
        String name = nameField.getText().toString().trim();
        String message;
        // The name must be 1 to 100 characters after trimming.
        if (!name.isEmpty() && name.length() <= 100) {
            try {
                AutomationStore.Branch branch = BranchUtils.snapshotBranch(name, draft[0]);
                // A negative branchIndex appends a new branch. Otherwise the branch at that index
                // is replaced.
                if (branchIndex < 0) {
                    BranchUtils.addBranch(scene, branch);
                } else {
                    scene.branches.set(branchIndex, branch);
                }
                onSaved.run();
                return true;
            } catch (Exception e) {
                message = e.getMessage();
            }
        } else {
            message = "\u5206\u652f\u540d\u79f0\u8bf7\u586b\u5199 1\uff5e100 \u4e2a\u5b57";
        }
        showToast(message);
        return false;
    }

    private boolean isReadyAnd(MainActivity.Gate gate) {
        // The gate is checked only when the vehicle is ready.
        return isVehicleReady() && gate.check();
    }

    private void confirmDeleteScene(AutomationStore.Rule scene, DialogWrapper[] sheet, String[] error, Runnable onError) {
        showConfirm("\u5220\u9664\u81ea\u52a8\u6267\u884c", scene.name,
                "\u5220\u9664\u540e\u4e0d\u518d\u81ea\u52a8\u6267\u884c\u3002",
                "\u5220\u9664", true, () -> deleteScene(scene, sheet, error, onError));
    }

    private void renderActionSteps(LinearLayout layout, List steps, TextView status, AutomationStore.Rule scene,
            String section, Runnable[] rerender, Runnable onChanged) {
        layout.removeAllViews();
        // This is a snapshot of the order before any drag, handed to the reorder callback along
        // with the live list.
        ArrayList original = new ArrayList<>(steps);
        List rows = new ArrayList<>();
        BoundDeviceRow reorderList = new BoundDeviceRow(ViewFactory.themedContext(activity), 1,
                new StepReorderListener(this, status, original, steps, rows));
        reorderList.setContentDescription("\u52a8\u4f5c\u6b65\u9aa4\u6392\u5e8f");
        layout.addView(reorderList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int index = 0; index < steps.size(); index++) {
            // The position array is shared between the row tag and the row's actions, so the index
            // can be updated without rebuilding the row.
            int[] position = {index};
            View row = buildStepCard(scene, section, steps, position, rerender[0], onChanged);
            row.setTag(position);
            row.setMinimumHeight(ViewFactory.dpToPx(activity, 116));
            rows.add(row);
            reorderList.addItem(row, String.valueOf(index));
            // Both the whole row and its third child act as drag handles for the same row.
            reorderList.bindDragSource(row, row, describeAction((String) steps.get(index)));
            reorderList.bindDragSource(((LinearLayout) row).getChildAt(2), row, describeAction((String) steps.get(index)));
        }
        DragFrame frame = dragFrame;
        // Locked scenes get no drop handler. Each render replaces the handler left by the previous
        // one.
        if (frame != null && !locked) {
            frame.dropHandler = (state, target, commit) ->
                    describeDrop(reorderList, scene, section, onChanged, state, target, commit);
        }
        // The step count footnote and the empty hint are mutually exclusive.
        if (!steps.isEmpty()) {
            layout.addView(ViewFactory.createSecondaryText(activity,
                    "\u5df2\u6dfb\u52a0 \u00b7 \u5171 " + steps.size()
                    + " \u4e2a\u52a8\u4f5c\uff08\u5f85\u4fdd\u5b58\uff09"));
        }
        if (steps.isEmpty()) {
            TextView emptyHint = ViewFactory.createSecondaryText(activity,
                    "\u8fd9\u91cc\u8fd8\u6ca1\u6709\u52a8\u4f5c\uff1b\u53ef\u6dfb\u52a0\u6b65\u9aa4\uff0c\u4e5f\u53ef\u6309\u672c\u680f\u8bf4\u660e\u7559\u7a7a\u3002");
            emptyHint.setGravity(Gravity.CENTER);
            layout.addView(emptyHint, new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(activity, 108)));
        }
    }

    private void editActionAfterName(AutomationStore.Rule scene, EditText nameField, DialogWrapper[] sheet, String section,
            int index) {
        confirmEdit(scene, nameField, sheet, (saved, onDone) -> editActionAt(section, index, saved, onDone));
    }

    private void onSceneSelected(AutomationStore.Rule scene) {
        showRuleCard(scene);
    }

    private static void fillFromList(EditText field, List values, int index, View view) {
        field.setText((CharSequence) values.get(index));
    }

    private void runSceneNow(AutomationStore.Rule scene, TextView status) {
        // The previous run message is cleared before anything else, even when the service is not
        // available and the run never starts.
        runMessages.remove(scene.ruleId);
        if (knobService == null) {
            status.setText("\u540e\u53f0\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            return;
        }
        status.setText("\u6b63\u5728\u68c0\u67e5\u5e76\u8fd0\u884c\u2026");
        knobService.runManual(scene, result -> updateRunStatus(scene, status, result));
    }

    public static void showActionSection(ActionStore store, DragFrame frame, AutomationStore.Rule scene,
            EditText nameField, DialogWrapper[] sheet) {
        store.openActionSection(frame, scene, nameField, sheet);
    }

    private void renameProperty(DialogWrapper parent, AutomationStore.PropertyRef property, TriggerCallback callback) {
        if (!isVehicleReady()) {
            return;
        }
        String model = CarModels.getCurrent().id;
        LinearLayout layout = ViewFactory.createColumn(activity);
        EditText nameField = addNameField(layout, property);
        showDialog("\u5c5e\u6027\u4e2d\u6587\u540d\u79f0",
                "\u53ea\u6539\u53d8\u663e\u793a\u540d\u79f0\uff0c\u4e0d\u6539\u53d8\u5c5e\u6027\u548c\u5224\u65ad\u503c",
                layout, "\u7ee7\u7eed", "\u53d6\u6d88", () -> applyPropertyName(model, property, nameField, callback));
    }

    private void addBranch(AutomationStore.Rule scene, Runnable onDone, String title) {
        openActionEditor(scene, onDone, title, null);
    }

    private boolean applyBatchOrganize(String model, Set selection, EditText input, DialogWrapper[] sheet) {
        try {
            // The vehicle model is checked again because it may have changed while the sheet was
            // open. A mismatch organizes nothing and keeps the sheet open.
            if (!model.equals(CarModels.getCurrent().id)) {
                throw new IllegalStateException("\u8f66\u578b\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6279\u91cf\u6574\u7406");
            }
            sceneStore.createGroup(model, selection, input.getText().toString());
            DialogWrapper shown = sheet[0];
            if (shown != null) {
                shown.dismiss();
            }
            rebuildPage();
            return true;
        } catch (Exception e) {
            showToast(e.getMessage());
            return false;
        }
    }

    private void moveAction(AutomationStore.Rule scene, String fromSection, int fromIndex, String toSection, int toIndex,
            Runnable onMoved) {
        try {
            // Only IllegalArgumentException becomes a toast. Other exceptions propagate to the
            // caller.
            ActionMover.move(scene, fromSection, fromIndex, toSection, toIndex);
            markSectionChanged(fromSection);
            // For a move within one section, the same section is marked twice.
            markSectionChanged(toSection);
            onMoved.run();
        } catch (IllegalArgumentException e) {
            showToast(e.getMessage());
        }
    }

    private static void rebuildBranch(AutomationStore.Rule scene, int index, AutomationStore.Branch branch,
            AutomationStore.Rule draft, Runnable onDone) {
        // The branch keeps its existing name and is rebuilt from the draft.
        scene.branches.set(index, BranchUtils.snapshotBranch(branch.name, draft));
        onDone.run();
    }

    private void onSheetDismissed(DialogWrapper sheet, DialogInterface dialog) {
        dialogStack.remove(sheet);
        // The picker's entries are dropped together with its sheet.
        if (sheet == pickerSheet) {
            pickerEntries.clear();
            pickerSheet = null;
        }
    }

    private void onRunSheetDismissed(Handler handler, Runnable poll, AutomationStore.Rule scene, DialogWrapper[] sheet,
            DialogInterface dialog) {
        handler.removeCallbacks(poll);
        // The entry is removed only if it still maps to this sheet, so a newer run sheet for the
        // same scene keeps its place.
        if (runSheets.get(scene.ruleId) == sheet[0]) {
            runSheets.remove(scene.ruleId);
        }
    }

    private void returnToSheet(DialogWrapper[] sheet, Runnable[] rerender) {
        DialogWrapper target = sheet[0];
        if (target != null && target.isShowing()) {
            if (hasSheetHost()) {
                sheetHost.restore(sheet[0]);
            }
            // close every sheet opened on top of this one
            List<DialogWrapper> open = new ArrayList<>(dialogStack);
            int position = open.indexOf(sheet[0]);
            if (position >= 0) {
                for (int index = open.size() - 1; index > position; index--) {
                    open.get(index).dismiss();
                }
            }
            rerender[0].run();
        }
    }

    private void addActionTo(String section, AutomationStore.Rule scene, Runnable onDone) {
        pickAction(scene, section, null, onDone);
    }

    private void addThenAction(AutomationStore.Rule scene, Runnable onDone) {
        pickAction(scene, "then", null, onDone);
    }

    private static boolean confirmExpectedValue(EditText valueField, String[] operator, AutomationStore.PropertyRef property,
            Runnable onInvalid, ResultCallback callback, String[] chosenLabel) {
        String value = valueField.getText().toString().trim();
        try {
            AutomationStore.validateCondition(operator[0], value, "");
            if (EnergyCheck.isMiotConfig(property)) {
                EnergyCheck.validateCondition(new AutomationStore.ExtraCondition(property, operator[0], value, "", ""));
            }
        } catch (Exception e) {
            onInvalid.run();
            return false;
        }
        // The edited flag is reset before the callback receives the choice.
        property.nativeStatus = false;
        callback.accept(new ConditionSpec(operator[0], value, "",
                chosenLabel[0].isEmpty() ? DisplayValueFormatter.formatValue(property, value, "") : chosenLabel[0]));
        return true;
    }

    private void editTriggerDefault(AutomationStore.Rule scene, Runnable onDone) {
        editTrigger(scene, onDone);
    }

    private boolean saveScene(AutomationStore.Rule scene, EditText nameField, TextView status, DialogWrapper sheet) {
        try {
            // The trimmed name is written to the scene even when it is empty and the save is
            // refused.
            if ((scene.name = nameField.getText().toString().trim()).isEmpty()) {
                status.setText("\u8bf7\u7ed9\u8fd9\u6761\u573a\u666f\u8d77\u4e00\u4e2a\u540d\u5b57");
                return false;
            }
            // In draft mode the serialized scene is verified and handed to the consumer. The scene
            // is not persisted and its enabled flag is left unchanged.
            if (pendingGesture != null) {
                AutomationStore.Rule.parseRule(scene.toJson());
                pendingGesture.apply(scene);
                clearDialogs();
                showToast("\u5df2\u52a0\u5165\u914d\u7f6e\u8349\u7a3f\uff0c\u8bf7\u5728\u8bbe\u5907\u64cd\u4f5c\u9875\u4fdd\u5b58");
                return true;
            }
            // A scene saved here is always stored disabled.
            scene.enabled = false;
            getOrCreateHelper(scene).save(activity, scene);
            onRulesChanged(scene);
            clearDialogs();
            rebuildPage();
            showToast("manual".equals(scene.type) ? "\u573a\u666f\u5df2\u4fdd\u5b58"
                    : "\u5df2\u4fdd\u5b58\u5e76\u4fdd\u6301\u6682\u505c");
            return true;
        } catch (Exception e) {
            // An exception without a message gets a fixed fallback text.
            status.setText(e.getMessage() == null ? "\u914d\u7f6e\u8fd8\u6ca1\u586b\u5b8c\u6574" : e.getMessage());
            return false;
        }
    }

    private List<EvccPropertyRecord> filterRecords(List<EvccPropertyRecord> records) {
        List<EvccPropertyRecord> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // A null list yields an empty result.
        if (records != null) {
            for (EvccPropertyRecord record : records) {
                boolean writable = record != null && record.descriptor != null && AutomationPropertyAction.isWritable(record.descriptor.access);
                boolean readable = record != null && record.descriptor != null && VehiclePropertyManager.isReadable(record.descriptor.access);
                // keep each source/property/area combination only once
                if (record != null && record.descriptor != null
                        && (writable || !controllableOnly && readable)
                        && seen.add(record.resolvedSource + "/" + record.descriptor.canonicalId + "/"
                        + record.descriptor.areaId)) {
                    result.add(record);
                }
            }
        }
        return result;
    }
    private boolean editMode;
    private boolean restoring;
    private boolean panelOpened;
    private CardModel sceneEditor;
    private String activeTab = "";
    private String pendingRuleId;
    private boolean panelActive;
    private final KnobService knobBridge;

    /**
     * Works on a clone, so the dialog only changes the draft. The source rule is updated only when
     * "完成" runs copyGroupInto, and "取消" leaves it untouched.
     */
    private void showConditionEditor(AutomationStore.Rule source, Runnable refresh, String title, AutomationStore.Branch slot) {
        AutomationStore.Rule working = cloneNode(source);
        BranchRule group = working.toBranchRule()
            .normalize();
        PopupUpdater dialog = new PopupUpdater();
        LinearLayout root = ViewFactory.createColumn(activity);
        // One-element holder so the render lambda can pass itself on to renderGroupSection and
        // re-render after each edit.
        Runnable[] update = {null};
        update[0] = () -> renderGroupSection(root, dialog, group, slot, update, working);
        update[0].run();
        dialog.current = createCardWithAction(title + " · 条件组", "逐组配置，保存前只修改草稿",
            root, "完成", "取消", () -> copyGroupInto(group, source, working, refresh));
    }

    private void applyGroupChoice(List<AutomationStore.GroupInfo> groups, String carType, Set<String> sources,
                                  DialogWrapper[] dialog, DialogInterface ignored, int which) {
        // The indexes follow showGroupDialog's option list. Indexes below groups.size() are
        // existing groups, and the one extra index at the end is "新建自动化组".
        if (which < groups.size()) {
            try {
                // The car session can change while the dialog is open. Re-checking it stops rules
                // from being moved under a different car type.
                if (!carType.equals(CarModels.getCurrent().id)) {
                    throw new IllegalStateException("车型已改变，请重新打开批量整理");
                }
                ruleStore.moveToGroup(carType, sources,
                    groups.get(which).id);
                if (dialog[0] != null) dialog[0].dismiss();
                rebuildPage();
            } catch (Exception e) {
                showToast(e.getMessage());
            }
            return;
        }
        // A new group needs at least two selected rules, so a single rule never forms a group on
        // its own.
        if (sources.size() < 2) {
            showToast("至少选择 2 条自动执行才能新建分组");
            return;
        }
        ViewGroup form = ViewFactory.createColumn(activity);
        EditText input = ViewFactory.createTextField(activity, "例如：上班通勤");
        input.setText("我的自动化组");
        form.addView(input);
        InputValidator.addLengthCheck(form, input, 1, 30, "请填写 1～30 个字的自动化组名称");
        showStyledDialog("新建自动化组", "只整理卡片，不会把动作串在一起",
            form, "完成组合", "取消",
            () -> applyBatchOrganize(carType, sources, input, dialog));
    }

    private void removeRule(String sourceRuleId) {
        try {
            ruleStore.removeRule(sourceRuleId);
            rebuildPage();
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * The spec's fields are spread across the rule: kind goes to operator, value to value,
     * operator to value2 and label to valueLabel. The trimmed name becomes fromValue and toValue
     * is cleared, because compareChangedValue is now set.
     */
    private static void applyCondition(AutomationStore.Rule working, EditText name, Runnable refresh,
                                       ConditionSpec condition) {
        working.compareChangedValue = true;
        working.operator = condition.kind;
        working.value = condition.value;
        working.value2 = condition.operator;
        working.valueLabel = condition.label;
        working.fromValue = name.getText().toString()
            .trim();
        working.toValue = "";
        refresh.run();
    }

    private void addBootTrigger() {
        createRule("boot", "开机打开音乐", true);
    }

    private static void chooseBranchMode(AutomationStore.Rule working, Runnable[] refresh,
                                         DialogInterface ignored, int choice) {
        // Choice 1 is "执行所有满足的分支" in showBranchOptions' list. Any other index selects
        // first-match-only.
        working.allBranches = choice == 1;
        refresh[0].run();
    }

    private void addAction(List branch, AutomationStore.Rule working, DialogWrapper[] picker,
                           Runnable[] refresh, View v) {
        // A branch holds at most 16 entries. At 16 the add is refused rather than trimmed.
        if (branch.size() >= 16) {
            showToast("最多安排 16 件事");
            return;
        }
        addStep(working, "action", branch,
            () -> returnToSheet(picker, refresh));
    }

    private void addNamedAction(AutomationStore.Rule working, EditText name, DialogWrapper[] selector,
                                String sourceRuleId) {
        switchStepEditor(working, name, selector, (chain, refresh) -> pickAction(chain, RuleText.pathOf(sourceRuleId), null, refresh));
    }

    private void addEditedAction(AutomationStore.Rule working, EditText name, DialogWrapper[] selector) {
        switchStepEditor(working, name, selector, (chain, refresh) -> addThenAction(chain, refresh));
    }

    private void resetRule(AutomationStore.Rule working) {
        commitRule(working);
    }

    /**
     * Lists launcher apps, one entry per package. With enableAction set, only apps that the close
     * step accepts stay in the list.
     */
    private void showCloseAppDialog(AutomationStore.Rule rule, Runnable refresh, boolean enableAction) {
        PackageManager packages = activity.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = packages.queryIntentActivities(launcher, 0);
        List<ResolveInfo> apps = new ArrayList<>();
        Set<String> distinctPackages = new HashSet<>();
        for (ResolveInfo app : activities) {
            ActivityInfo info = app.activityInfo;
            if (info != null && info.enabled && info.exported
                && info.applicationInfo.enabled && distinctPackages.add(info.packageName)) {
                apps.add(app);
            }
        }
        if (enableAction) {
            // Drop apps that cannot be closed by the automation step
            Iterator<ResolveInfo> iterator = apps.iterator();
            while (iterator.hasNext()) {
                ResolveInfo app = iterator.next();
                String unsupportedReason = AutomationActions.closeApp(activity,
                    "app-close:" + app.activityInfo.packageName);
                // A non-empty reason from closeApp marks the app as unsupported for the close
                // step.
                if (!unsupportedReason.isEmpty()) iterator.remove();
            }
        }
        // Sorting happens before names are built, so names[i] and apps.get(i) stay aligned. The
        // `which` index in addAppChoice depends on that.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(activity.getPackageManager()));
        String[] names = new String[apps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = apps.get(i).loadLabel(activity.getPackageManager()).toString();
        }
        // This is checked after filtering, so a device whose apps are all rejected by closeApp
        // gets the explanatory message instead of an empty list.
        if (apps.isEmpty()) {
            if (enableAction) {
                showActionPlaceholder("没有可关闭的普通应用",
                    "未找到可关闭的已安装普通应用。\n\n桌面、系统应用、EVCC 和吉+不能在这里关闭。\n\n可以返回选择其他动作，已添加的步骤会保留。");
            } else {
                showToast("未找到可打开的已安装应用");
            }
            return;
        }
        showListDialog(enableAction ? "选择要关闭的应用" : "选择已安装 App",
            enableAction ? "仅加入步骤，不立即关闭。请先到“设置 → 灯效与后台 → 独立 ADB 配置”完成连接与调试授权。运行时后台静默关闭，保留应用数据。桌面、系统应用、EVCC 和吉+不可选。" : "仅选择，不立即打开",
            names,
            (dialog, which) -> addAppChoice(apps, rule, enableAction, refresh, dialog, which));
    }

    private void runNow(AutomationStore.Rule working) throws Exception {
        getOrCreateHelper(working).save(activity, working);
    }

    public static void dispatchPanelLayoutChange(ActionStore store, boolean enabled, FrameLayout frame, TextView title,
            TextView subtitle, LinearLayout body, View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        store.onHeaderLayoutChange(enabled, frame, title, subtitle, body, view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom);
    }

    private void showGroupManager() {
        String carType = CarModels.getCurrent().id;
        List<AutomationStore.Rule> rules;
        try {
            rules = ruleStore.loadOrderedRules(carType);
        } catch (Exception e) {
            showToast("规则读取失败，原配置已保留：" + e.getMessage());
            return;
        }
        if (rules.isEmpty()) {
            showToast("当前车型还没有可整理的自动执行");
            return;
        }

        ViewGroup form = ViewFactory.createColumn(activity);
        form.addView(ViewFactory.createBodyText(activity, "长按卡片拖动排序，其他卡片会让位；拖到屏幕边缘可滚动。点选卡片多选后，可分组或删除。选中会变蓝；卡片显示所属分组，上方列出已选名称。分组只整理卡片，不改变每条规则原来的触发、动作和启停状态。"));

        // Insertion order is kept, so the selection follows the order in which cards were tapped.
        Set<String> selectedIds = new LinkedHashSet<>();
        TextView selectedTitle = ViewFactory.createDialogTitle(activity, "已选择 0 条");
        form.addView(selectedTitle);
        TextView selectedNames = ViewFactory.createSecondaryText(activity, "还没有选中任何规则");
        form.addView(selectedNames);

        LinearLayout selectionActions = new LinearLayout(activity);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = ViewFactory.dpToPx(activity, 10);
        form.addView(selectionActions, actionsParams);
        // Real click handlers are attached below once the refresh runnable exists
        addActionButton(selectionActions, "全选", false, () -> noop());
        addActionButton(selectionActions, "清空选择", false, () -> noop());

        Map<String, TextView> rows = new LinkedHashMap<>();
        Runnable refresh = () -> updateSelectionViews(selectedTitle, selectedIds, selectedNames, rules, rows, carType);

        BoundDeviceRow grid = createSceneCard(carType, 2);
        grid.setMinCellWidth(480);
        for (AutomationStore.Rule rule : rules) {
            TextView row = ViewFactory.createButton(activity, rule.name + "\n" + describeItem(rule), false);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            MenuRowStyler.applyTextSize(row, com.lanvevio.jiplus.R.dimen.car_text_body);
            row.setMinHeight(ViewFactory.dpToPx(activity, 116));
            row.setPadding(ViewFactory.dpToPx(activity, 18), ViewFactory.dpToPx(activity, 16),
                ViewFactory.dpToPx(activity, 18), ViewFactory.dpToPx(activity, 16));
            row.setTypeface(null, Typeface.BOLD);
            row.setOnClickListener(v -> toggleSelection(selectedIds, rule, refresh, v));
            grid.addItem(row, rule.ruleId);
            grid.bindDragSource(row, row, rule.name);
            rows.put(rule.ruleId, row);
        }
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridParams.topMargin = ViewFactory.dpToPx(activity, 12);
        form.addView(grid, gridParams);
        // Renders the initial "0 selected" state before the real listeners replace the placeholder
        // buttons.
        refresh.run();
        ((TextView) selectionActions.getChildAt(0)).setOnClickListener(v -> markRulesAndRun(rules, selectedIds, refresh, v));
        ((TextView) selectionActions.getChildAt(1)).setOnClickListener(v -> clearAndRun(selectedIds, refresh, v));

        com.lanvevio.jiplus.FlowLayout actions = new com.lanvevio.jiplus.FlowLayout(ViewFactory.themedContext(activity));
        LinearLayout.LayoutParams actionFlowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionFlowParams.topMargin = ViewFactory.dpToPx(activity, 16);
        form.addView(actions, actionFlowParams);
        // Holder is filled only after showDialogTracked returns. The action buttons read dialog[0]
        // when clicked, and at that point it is set, or still null if no dialog was created.
        DialogWrapper[] dialog = {null};
        addActionButton(actions, "分组", true, () -> showGroupDialog(selectedIds, rules, carType, dialog));
        addActionButton(actions, "取消所选分组", false, () -> confirmRemoveFromGroup(selectedIds, carType, dialog));
        addActionButton(actions, "批量删除", false, () -> confirmBulkDelete(selectedIds, carType, dialog));

        dialog[0] = showDialog("批量整理", CarModels.getCurrent().name + " · 整卡多选", form,
            "完成", "返回", () -> true);
        if (dialog[0] != null) {
            // Move the action row into the dialog's fixed footer
            form.removeView(actions);
            LinearLayout footer = dialog[0].findViewById(com.lanvevio.jiplus.R.id.full_page_actions);
            footer.removeAllViews();
            // WRAP_CONTENT lets the footer size itself to the moved action row.
            footer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            footer.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * One CardModel per ruleId for the life of this store. A later call with a different Rule
     * object for the same id returns the helper built from the first one.
     */
    private CardModel getOrCreateHelper(AutomationStore.Rule rule) {
        CardModel existing = actionCache.get(rule.ruleId);
        if (existing != null) return existing;
        CardModel helper = new CardModel(activity, rule);
        actionCache.put(rule.ruleId, helper);
        return helper;
    }

    private boolean isUiAlive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private boolean isRunning() {
        return panelActive && dialogManager != null && dialogManager.isActivePanelShowing();
    }

    private void showGroupDialog(Set<String> sources, List<AutomationStore.Rule> rules,
                                 String carType, DialogWrapper[] batchDialog) {
        if (sources.isEmpty()) {
            showToast("请先选择自动执行");
            return;
        }
        List<AutomationStore.GroupInfo> existing = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Groups of the selected rules come first, then the remaining groups
        for (int pass = 0; pass < 2; pass++) {
            for (AutomationStore.Rule rule : rules) {
                if (pass == 0 && !sources.contains(rule.ruleId)) continue;
                AutomationStore.GroupInfo group = ruleStore.loadGroupInfo(carType, rule.ruleId);
                if (group != null && seen.add(group.id)) existing.add(group);
            }
        }
        String[] options = new String[existing.size() + 1];
        for (int i = 0; i < existing.size(); i++) {
            options[i] = "加入已有组 · " + existing.get(i).name;
        }
        options[existing.size()] = "新建自动化组";
        showListDialog("分组", "加入已有组会保留该组其他规则；仅调整整理方式",
            options, (dialog, which) -> applyGroupChoice(existing, carType, sources, batchDialog, dialog, which));
    }

    /**
     * Always returns true. When powering, display comparison is switched off and the unit cleared,
     * so only the native status is compared.
     */
    private static boolean setStatusCondition(AutomationStore.PropertyRef item, boolean powering,
                                              ResultCallback callback, String label, String extra) {
        item.nativeStatus = powering;
        if (powering) {
            item.compareDisplay = false;
            item.displayUnit = "";
        }
        callback.accept(new ConditionSpec("status_eq", label, "", extra));
        return true;
    }

    private void editValue(AutomationStore.Rule working, EditText name, Runnable refresh) {
        openConditionPicker(working.target, "变化后的值",
            working.operator,
            working.compareChangedValue ? working.value : working.toValue,
            working.value2, working.valueLabel, false,
            condition -> applyCondition(working, name, refresh, condition));
    }

    private void openGearD() {
        showGearPicker("挂 D 挡打开 360", "D 挡", true);
    }

    private void showBranchOptions(AutomationStore.Rule working, Runnable[] refresh) {
        showListDialog("分支执行方式", "先完成分支判断，再按顺序执行；读取失败不走默认动作",
            new String[]{"只执行首个满足的分支", "执行所有满足的分支"},
            (dialog, which) -> chooseBranchMode(working, refresh, dialog, which));
    }

    /**
     * Adapts a Runnable to callers that expect a boolean "handled" result.
     */
    private static boolean runThenTrue(Runnable action) {
        action.run();
        return true;
    }

    private void showNotice(String tabFrontId) {
        selectTab(tabFrontId);
    }

    private void addElseAction(AutomationStore.Rule working, Runnable refresh) {
        addStepConnection(working, "else", null, refresh);
    }

    /**
     * Each call appends another say action, so repeated calls add duplicate speech steps.
     */
    private void setSayCondition(AutomationStore.Rule working, AutomationStore.PropertyRef item,
                                 String speech, ConditionSpec condition) {
        working.target = item;
        working.operator = condition.kind;
        working.value = condition.value;
        working.value2 = condition.operator;
        working.valueLabel = condition.label;
        working.actions.add("automation-say:" + speech);
        showHoldDurationDialog(working, () -> resetRule(working));
    }

    private void addBlankAction(AutomationStore.Rule working, Runnable refresh) {
        showFeaturePicker(working, "", false, refresh);
    }

    private TextView createActionButton(String text, Runnable action) {
        TextView button = createButton(text, action);
        MenuRowStyler.applyTextSize(button, com.lanvevio.jiplus.R.dimen.car_text_body);
        button.setMinHeight(ViewFactory.dpToPx(activity, 56));
        button.setMinWidth(ViewFactory.dpToPx(activity, 72));
        button.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 10),
            ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 10));
        return button;
    }

    public static void dispatchConditionFields(ActionStore store, String[] options, TextView label,
            AutomationStore.PropertyRef item, EditText input, TextView unitView, EditText input2, TextView hint,
            Runnable refresh) {
        store.refreshConditionForm(options, label, item, input, unitView, input2, hint, refresh);
    }

    /**
     * Both panel flags are set before committing, and a clone is committed so the caller's rule is
     * not shared.
     */
    private void commitInPanel(AutomationStore.Rule rule) {
        panelOpened = true;
        panelActive = true;
        commitRule(cloneNode(rule));
    }

    private void dismissActiveDialog() {
        // The field is cleared before dismissing, so anything triggered by the dismissal sees no
        // active dialog and the same dialog is dismissed at most once.
        DialogWrapper current = activeDialog;
        activeDialog = null;
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
    }

    // True for boolean properties or when an alias maps to a non-numeric value
    private boolean hasTextValue(AutomationStore.PropertyRef item) {
        if ("BOOLEAN".equals(AutomationPropertyAction.normalizeDataType(item.dataType))) {
            return true;
        }
        // For each alias, the part after '=' is used, or after ':' if there is no '='. A separator
        // at index 0 is ignored. For example, "on=开" gives "开" and returns true, while "1=3.5" is
        // numeric and is skipped. Forms like ".5" or "1e3" do not match the pattern and count as
        // text.
        for (String candidate : item.extraValues) {
            int equals = candidate.indexOf('=');
            if (equals < 0) {
                equals = candidate.indexOf(':');
            }
            if (equals > 0) {
                String value = candidate.substring(equals + 1).trim();
                if (!value.isEmpty() && !value.matches("[-+]?\\d+(?:\\.\\d+)?")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void batchDelete(String carType, Set<String> sources, DialogWrapper[] batchDialog) {
        try {
            // Same car-type guard as applyGroupChoice, so a session change while the dialog is
            // open aborts with a message.
            if (!carType.equals(CarModels.getCurrent().id)) {
                throw new IllegalStateException("车型已改变，请重新打开批量整理");
            }
            ruleStore.moveToGroup(carType, sources, null);
            if (batchDialog[0] != null) batchDialog[0].dismiss();
            rebuildPage();
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    private void insertStepAfter(List timeline, String stepIndex, List steps,
                                 String insertedId, Runnable refresh) {
        // The steps are inserted right after the referenced step. If stepIndex resolves to 2, they
        // are inserted at position 3.
        timeline.addAll(RuleText.stepIndex(stepIndex) + 1, steps);
        removeActionStepEntries(insertedId);
        refresh.run();
    }

    /**
     * Returns the condition to a plain "eq" with empty values and stops comparing against the
     * changed value.
     */
    private static void resetCondition(AutomationStore.Rule working, Runnable refresh) {
        working.compareChangedValue = false;
        working.value = "";
        working.value2 = "";
        working.operator = "eq";
        working.valueLabel = "";
        refresh.run();
    }

    private void openGearR() {
        showGearPicker("挂 R 挡打开 360", "R 挡", true);
    }
    private static final int MAX_STEPS = 16;

    private static final int CONN_RUN = 0;
    private static final int CONN_EDITOR = 1;

    private static final int BRANCH_MENU_EDIT = 0;

    private static final int BRANCH_MENU_DELETE = 4;
    private Consumer<String> resultConsumer;

    private void offerLightPresets(AutomationStore.Rule rule, Runnable refresh) {
        List<FunctionCatalog.Binding> lightPresets = AccountStore.filterRules(store);
        // With no light presets, only the explanation is shown and nothing is added to the rule.
        if (lightPresets.isEmpty()) {
            showActionPlaceholder(
                    "还没有灯光预设",
                    "当前车型还没有可用的灯光预设。\n\n"
                            + "请先完成动作编辑并保存场景草稿，再到“斯丹德 · 流光 190”的灯光控制页调整灯光，进入“配置旋钮、按键与自动执行”，选择“保存当前灯光为预设”。\n\n"
                            + "保存预设后，回到当前场景添加这个动作。");
            return;
        }
        String[] labels = new String[lightPresets.size()];
        String[] summaries = new String[lightPresets.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = lightPresets.get(index).title;
            summaries[index] = DeviceRepository.describeCommand(lightPresets.get(index).action);
        }
        showListDialog(
                "选择灯光预设",
                "只加入当前动作步骤，不改变按键绑定，不立即执行",
                labels,
                summaries,
                (dialog, which) -> addFunctionToScene(rule, lightPresets, refresh, dialog, which));
    }

    /**
     * This is a static forwarder with raw collection types, passed straight to
     * updateSelectionViews.
     */
    public static void dispatchSelectionUpdate(
            ActionStore owner,
            TextView countView,
            Set selected,
            TextView toggleView,
            List items,
            Map itemMap,
            String keyword) {
        owner.updateSelectionViews(countView, selected, toggleView, items, itemMap, keyword);
    }

    private void confirmBulkDelete(
            Set<String> selectedIds,
            String keyword,
            DialogWrapper[] selfBox) {
        // An empty selection shows a hint and never opens the confirmation.
        if (selectedIds.isEmpty()) {
            showToast("请先选择要删除的自动执行");
            return;
        }
        showConfirm(
                "批量删除 " + selectedIds.size() + " 条自动执行",
                "删除后无法恢复",
                "相关设备按键引用将不再运行；其他未选中规则不受影响。",
                "确认删除",
                true,
                () -> deleteSelectedRules(keyword, selectedIds, selfBox));
    }

    private void addBranchRow(
            LinearLayout parent,
            AutomationStore.Branch branch,
            Runnable refresh) {
        if (branch == null) {
            return;
        }
        addTile(
                parent,
                "分支名称 · 点击修改",
                branch.name,
                () -> showRenameBranch(branch, refresh));
    }

    private static void appendAndRun2(
            List<String> list,
            Runnable refresh,
            String value) {
        list.add(value);
        refresh.run();
    }

    private void showReminderTips(EditText target) {
        String[] values = {
                "请注意安全",
                "记得带好随身物品",
                "休息一下再出发",
                "充电完成，请及时移车"
        };
        showListDialog(
                "常用提醒",
                "点一下使用",
                values,
                (dialog, which) -> applyTemplateText(target, dialog, which));
    }

    /**
     * Dividing a whole number of milliseconds by 1000 always ends in at most three decimals, so
     * the exact divide never throws. For example, 1500 gives "1.5" and 20000 gives "20";
     * toPlainString keeps stripTrailingZeros from producing "2E+1".
     */
    private static String formatSeconds(long milliseconds) {
        return new BigDecimal(milliseconds)
                .divide(new BigDecimal(1000))
                .stripTrailingZeros()
                .toPlainString();
    }

    private void importRuleFromJson() {
        // Imported rules are bound to the current vehicle, so import stops without a valid
        // selection.
        if (!CarModels.isValidId(CarModels.getCurrent().id)) {
            showToast("请先选择车型；导入规则必须绑定当前车型");
            return;
        }
        LinearLayout panel = ViewFactory.createColumn(activity);
        panel.addView(ViewFactory.createBodyText(activity,
                "可粘贴车友发来的吉+自动执行分享 JSON，也可粘贴 EVCC 导出的 JSON。吉+先翻译预览，不会直接运行。"));
        EditText input = ViewFactory.createTextField(activity, "长按粘贴 EVCC JSON / 吉+分享 JSON");
        input.setSingleLine(false);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setMinLines(9);
        input.setMaxLines(16);
        input.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setPadding(
                ViewFactory.dpToPx(activity, 20),
                ViewFactory.dpToPx(activity, 18),
                ViewFactory.dpToPx(activity, 20),
                ViewFactory.dpToPx(activity, 18));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewFactory.dpToPx(activity, 360));
        inputParams.topMargin = ViewFactory.dpToPx(activity, 18);
        panel.addView(input, inputParams);
        addTile(
                panel,
                "粘贴剪贴板内容",
                "只在你点这里时读取剪贴板",
                () -> pasteJsonFromClipboard(input));
        TextView result = ViewFactory.createBodyText(activity, "");
        panel.addView(result);
        TextView verifyHint = ViewFactory.createSecondaryText(activity, "");
        verifyHint.setVisibility(View.GONE);
        TextView verifyControl = ViewFactory.createButton(activity, "查看校验信息", false);
        verifyControl.setVisibility(View.GONE);
        verifyControl.setOnClickListener(
                view -> toggleVerifyInfo(verifyHint, verifyControl, view));
        panel.addView(verifyControl);
        panel.addView(verifyHint);
        // A minimum length of 1 keeps the preview action from running on an empty field.
        InputValidator.addLengthCheck(
                panel,
                input,
                1,
                Integer.MAX_VALUE,
                "请先粘贴完整的规则 JSON");
        showDialog(
                "粘贴规则 JSON",
                CarModels.getCurrent().displayName + " · 支持吉+离线分享与 EVCC 3.1.6",
                panel,
                "自动识别并预览",
                "返回",
                () -> validateRulesPaste(input, result, verifyHint, verifyControl));
    }

    private void onSwitchChanged(String eventName, CompoundButton button, boolean checked) {
        ToastSettings.setToastEnabled(activity, eventName, checked);
    }

    private void switchStepEditor(
            AutomationStore.Rule parent,
            EditText input,
            DialogWrapper[] board,
            EntryAction action) {
        // While panels are open, unsaved node edits need confirmation first; this call returns and
        // confirmEdit continues later. Panels without changes are dismissed before switching.
        if (isRunning() && dialogManager.hasPanels()) {
            if (dialogManager.hasUnsavedChanges()) {
                ViewFactory.showConfirmDialog(
                        activity,
                        "切换编辑节点？",
                        "当前节点有未完成修改",
                        "放弃本次节点修改后切换；已完成的画布草稿会保留。",
                        "放弃修改并切换",
                        false,
                        () -> confirmEdit(parent, input, board, action));
                return;
            }
            dialogManager.dismissAll();
        }
        try {
            // The edit is applied to the result of cloneNode, not to parent itself. Any exception,
            // including from the action callback, ends up as a toast with its message.
            AutomationStore.Rule target = cloneNode(parent);
            target.name = input.getText().toString().trim();
            if (isRunning()) {
                dialogManager.setStateSupplier(() -> describeOrInvalid(target));
            }
            action.onAction(target, () -> refreshEditorIfShowing(board, target));
        } catch (Exception error) {
            showToast(error.getMessage());
        }
    }

    private void pickFromActivity(
            AutomationStore.Rule parent,
            Runnable refresh) {
        MainActivity main = ViewFactory.asMainActivity(activity);
        if (main == null) {
            return;
        }
        MijiaDevicePicker.openForPick(main, store, selected -> {
            attachTriggerAndRun(parent, refresh, selected);
        });
    }

    private void chooseFunctionAction(
            AutomationStore.Rule rule,
            FunctionCatalog.Binding binding,
            Runnable refresh) {
        // Codes outside both direct and simple sets need extra handling. Volume codes get a choice
        // between the original function and a fixed volume. A binding with a non-blank fixedValue
        // is added as is. A binding whose option source yields no values is also added as is.
        // Otherwise the user picks a value.
        if (FunctionCatalog.isSliderOrOptions(binding) || MediaVolumeChecker.isVolumeKey(binding.action)) {
            if (MediaVolumeChecker.isVolumeKey(binding.action)) {
                showListDialog(
                        "媒体音量动作",
                        "可保留原功能，也可以设为指定音量",
                        new String[]{"使用原功能：" + binding.title, "设为固定媒体音量"},
                        (dialog, which) -> handleFunctionChoice(rule, binding, refresh, dialog, which));
                return;
            }
            String fixedValue = binding.writeValue;
            String trimmed = fixedValue == null ? "" : fixedValue.trim();
            String source = KeyValueList.labelOf(binding);
            if (!trimmed.isEmpty()) {
                rule.actions.add("fn:" + binding.id);
                refresh.run();
                return;
            }
            List<String> values = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            KeyValueList options = KeyValueList.parse(source);
            values.addAll(Arrays.asList(options.keys));
            labels.addAll(Arrays.asList(options.values));
            if (values.isEmpty()) {
                rule.actions.add("fn:" + binding.id);
                refresh.run();
                return;
            }
            showListDialog(
                    "自动执行时设为什么",
                    VehicleLabels.functionLabel(binding) + "会直接设为选定值，不会每次切换到下一个选项。",
                    labels.toArray(new String[0]),
                    (dialog, which) -> addSelectedOption(rule, binding, values, refresh, dialog, which));
            return;
        }
        rule.actions.add("fn:" + binding.id);
        refresh.run();
    }

    private AutomationStore.Rule findActionFromJson(JSONObject payload) throws Exception {
        String vehicleId = payload.optString("vehicle");
        String ruleId = payload.optString("id");
        // The payload's vehicle must equal the current vehicle. The rule must also still belong to
        // that vehicle, so a rule moved or deleted since the record was written is rejected.
        if (!CarModels.getCurrent().id.equals(vehicleId)) {
            throw new IllegalStateException("车型已切换，请返回当前车型的执行日志");
        }
        // An empty or absent id is treated the same as a rule that no longer exists.
        AutomationStore.Rule current = ruleId.isEmpty() ? null : ruleStore.findRule(ruleId);
        if (current == null || !vehicleId.equals(current.vehicle)) {
            throw new IllegalStateException("对应自动化已删除或不可用，执行记录仍保留");
        }
        return current;
    }

    private void applyToStep(
            String itemId,
            String path,
            AutomationStore.Rule parent,
            Runnable refresh) {
        addStepConnection(parent, itemId, path, refresh);
    }

    private void bindTextWatcher(LinearLayout parent, EditText input, String prompt) {
        // The cursor goes to the end of any prefilled text. Running update once here makes the
        // label match that text before the first edit.
        input.setSelection(input.length());
        input.setSelectAllOnFocus(true);
        TextView result = ViewFactory.createBodyText(activity, "");
        parent.addView(result);
        Runnable update = () -> updateHoldLabel(input, result, prompt);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { update.run(); }
            @Override public void afterTextChanged(Editable edit) {}
        });
        update.run();
    }

    private void bindConditionField(
            DialogWrapper dialog,
            AutomationStore.Rule parent,
            EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButtons(dialog, parent, input);
            }
            @Override public void afterTextChanged(Editable edit) {}
        });
        // The initial call sets the save buttons for the prefilled text; the watcher only fires on
        // later changes.
        updateSaveButtons(dialog, parent, input);
    }

    private void onBranchMenuChoice(
            AutomationStore.Rule parent,
            int index,
            Runnable[] refreshBox,
            AutomationStore.Branch branch,
            DialogInterface dialog,
            int which) {
        // Menu positions are 0 edit, 1 duplicate, 2 move up, 3 move down and 4 delete. Only edit
        // returns early. The full-list check on duplicate also returns, so it does not refresh.
        int order = which;
        if (order == BRANCH_MENU_EDIT) {
            editBranch(parent, index, refreshBox[0]);
            return;
        } else if (order == 1) {
            if (parent.branches.size() >= MAX_STEPS) {
                showToast("最多 16 个分支");
                return;
            }
            try {
                // The duplicate is rebuilt from the branch's JSON rather than reusing the object.
                // The name is cut to 96 characters before the suffix is appended, and the copy is
                // inserted directly after its source.
                AutomationStore.Branch copy = AutomationStore.Branch.parse(branch.toJson());
                String name = copy.name.length() > 96
                        ? copy.name.substring(0, 96)
                        : copy.name;
                copy.name = name + "（副本）";
                parent.branches.add(index + 1, copy);
            } catch (Exception error) {
                // A failed copy shows the error and still reaches the refresh below, because order
                // 1 is not the delete choice.
                showToast(error.getMessage());
            }
        }
        if (order == 2) {
            BranchUtils.swapItems(parent.branches, index, index - 1);
        }
        if (order == 3) {
            BranchUtils.swapItems(parent.branches, index, index + 1);
        }
        // Delete refreshes only after the user confirms. Every other choice refreshes immediately.
        if (order == BRANCH_MENU_DELETE) {
            showConfirm(
                    "删除这个分支？",
                    branch.name,
                    "保存整条规则后才会生效。",
                    "删除",
                    true,
                    () -> removeBranchAt(parent, index, refreshBox));
        } else {
            refreshBox[0].run();
        }
    }

    private void onPathMenuChoice(
            AutomationStore.Rule parent,
            String path,
            boolean append,
            Runnable refresh,
            String anchorStep,
            DialogInterface dialog,
            int which) {
        int order = which;
        // MAX_STEPS caps both the steps on one path and the branches of a rule. The toast texts
        // state the same limit as a literal 16.
        if (order == CONN_RUN) {
            List<String> steps = BranchNodes.resolveActions(parent, path);
            if (steps.size() >= MAX_STEPS) {
                showToast("这条路径已有 16 个动作，请先移除不需要的动作。");
                return;
            }
            // Without append, the new action goes straight onto the path. With append, it is first
            // collected in a separate list and then placed after anchorStep by insertStepAfter.
            if (!append) {
                addStep(parent, "action", steps, refresh);
                return;
            }
            List<String> before = new ArrayList<>();
            addStep(
                    parent,
                    "action",
                    before,
                    () -> insertStepAfter(steps, anchorStep, before, path, refresh));
        } else if (order == CONN_EDITOR) {
            if (append) {
                List<String> choices = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                // Only steps on the same path that RuleText accepts as a link from
                // anchorStep are offered. The labels are numbered from 1.
                for (int idx = 0;
                     idx < BranchNodes.resolveActions(parent, path).size();
                     idx++) {
                    String step = RuleText.stepId(path, idx);
                    if (RuleText.linkError(parent, anchorStep, step).isEmpty()) {
                        choices.add(step);
                        labels.add(
                                (idx + 1)
                                        + " · "
                                        + describeAction(
                                        (String) BranchNodes.resolveActions(parent, path).get(idx)));
                    }
                }
                if (choices.isEmpty()) {
                    showConnectError(
                            "当前没有可调整的其他动作。相邻步骤已经连接；可添加新动作。");
                    return;
                }
                showListDialog(
                        "选择下一步",
                        "同一路径可前后调整；只改变步骤顺序，不产生循环；确认前预览完整顺序",
                        labels.toArray(new String[0]),
                        (pickDialog, pickIndex) -> onListItemPicked(
                                parent,
                                anchorStep,
                                choices,
                                refresh,
                                pickDialog,
                                pickIndex));
                return;
            }
            if (BranchNodes.resolveActions(parent, path).isEmpty()) {
                showToast("这条路径尚未添加动作，请先添加新动作。其他路径的动作不会移入这里。");
                return;
            }
            // Set.add returns false when the path is already expanded, so this toggles the
            // expanded state.
            if (!expandedIds.add(path)) {
                expandedIds.remove(path);
            }
            refresh.run();
            View anchor = anchorView;
            if (anchor != null) {
                // Posting defers persistName until the view's message queue has run, after the
                // refresh has been applied.
                anchor.post(() -> persistName(path));
            }
        } else {
            int branchIndex = BranchNodes.branchIndex(path);
            if (branchIndex >= 0) {
                // A branch path starting with "branch-else:" opens the else side of that branch.
                // Any other path picks the rule-level entry, and only the literal "else" selects
                // its else side.
                openBranch(parent, branchIndex, false, path.startsWith("branch-else:"), refresh);
            } else {
                runBranch(parent, "else".equals(path), refresh, false);
            }
        }
    }

    private static boolean isSupported() {
        return true;
    }

    private void connectSteps(
            AutomationStore.Rule rule,
            String fromStep,
            String toStep,
            String message,
            Runnable refresh) {
        try {
            RuleText.moveStep(rule, fromStep, toStep);
            showToast(message);
            refresh.run();
        } catch (IllegalArgumentException error) {
            showConnectError(error.getMessage());
        }
    }

    private static void notifyRule(
            ResultCallback callback,
            AutomationStore.ExtraCondition condition) {
        // The spec's kind slot takes condition.operator, and its operator slot takes value2.
        callback.accept(new ConditionSpec(
                condition.operator,
                condition.value,
                condition.value2,
                condition.label));
    }

    // Reads the delay in seconds (up to three decimals) and hands on a copy of the condition with it.
    private static boolean applyDelayInput(
            EditText input,
            AutomationStore.ExtraCondition condition,
            Consumer consumer,
            TextView error) {
        try {
            // The text is scaled to milliseconds with exact arithmetic, so more than three
            // decimals makes longValueExact throw. For example, "1.5" gives 1500 ms, while
            // "1.2345" gives 1234.5 and lands in the catch. Empty or non-numeric text also fails
            // here, and every failure shows the same range hint.
            long delayMilliseconds = new BigDecimal(input.getText().toString().trim())
                    .multiply(new BigDecimal(1000))
                    .longValueExact();
            AutomationStore.ExtraCondition updated = new AutomationStore.ExtraCondition(
                    condition.property,
                    condition.operator,
                    condition.value,
                    condition.value2,
                    condition.label,
                    delayMilliseconds);
            updated.validate();
            consumer.accept(updated);
            return true;
        } catch (Exception exception) {
            error.setText("请输入 0～3600 秒，最多三位小数");
            return false;
        }
    }

    private void applyStepValue(
            AutomationStore.Rule parent,
            AutomationStore.PropertyRef propertyRef,
            boolean append,
            String value) {
        parent.value = value;
        parent.valueLabel = describeValue(propertyRef, value);
        // Append first picks the app to open and commits the rule once its step is added.
        // Otherwise "app-home" is added as an action and the rule is committed at once.
        if (append) {
            editScenarioQuick(parent, () -> removeRule(parent));
        } else {
            parent.actions.add("app-home");
            commitRule(parent);
        }
    }

    private void chooseRunCondition(
            AutomationStore.Rule parent,
            String label,
            boolean append,
            AutomationStore.PropertyRef propertyRef) {
        // The target is set before the value prompt. It stays set even if the user never picks a
        // value.
        parent.target = propertyRef;
        AutomationStore.Rule target = parent;
        askPropertyValue(
                propertyRef,
                "什么时候执行？请选择“" + label + "”对应的值",
                parent.value,
                value -> applyStepValue(target, propertyRef, append, value));
    }
    private boolean pendingApply;
    private final KnobService automationExecutor;

    private void chooseGroupLogic(BranchRule node, Runnable onDone) {
        showListDialog("这一组如何判断","只改变本组；下面的子组保留自己的判断方式",
                new String[]{"全部满足（且）","任一满足（或）"},
                (d,which)->setChoice(node,onDone,d,which));
    }

    private void cacheCard(AutomationStore.Rule rule, CardModel card, Runnable onDone) {
        actionCache.put(rule.ruleId,card);
        onDone.run();
    }

    private static boolean onImeDone(DialogWrapper dialog,TextView view,int actionId,KeyEvent event) {
        // Other editor actions return false so they keep their default handling. Done acts as a
        // click on the form's OK button, if one exists.
        if(actionId!=EditorInfo.IME_ACTION_DONE)return false;
        View okButton=dialog.findViewById(R.id.form_ok); return okButton!=null&&okButton.performClick();
    }

    private void addBranch(AutomationStore.Rule rule, Runnable[] render) {
        // At most 16 branches are allowed. -1 below tells editBranch to create a new branch.
        if (rule.branches.size()>=16) {
            showToast("最多 16 个分支");
            return;
        }
        editBranch(rule,-1,render[0]);
    }

    private static void addAppChoice(List apps,AutomationStore.Rule rule,boolean close,Runnable onDone,DialogInterface dialog,int which) {
        ResolveInfo app=(ResolveInfo)apps.get(which);
        ActivityInfo info=app.activityInfo;
        // A close action stores only the package. A launch action stores the package and the
        // activity.
        rule.actions.add(close?"app-close:"+info.packageName:CapabilityStore.buildAppKey(info.packageName,info.name));
        onDone.run();
    }

    private void openRuleEditorFor(AutomationStore.Rule rule) {
        openRuleEditor(rule);
    }

    private static void applyLargeScale(CanvasView target) {
        target.zoomBy(1.25F);
    }

    private void setTriggerProperty(AutomationStore.Rule rule,Runnable onDone,AutomationStore.PropertyRef property) {
        rule.target=property;
        // Only the "equals" type asks for a comparison. Other types finish once the property is
        // set.
        if ("equals".equals(rule.type)) {
            buildConditionEditor(property,"车辆状态达到什么条件",rule.operator,rule.value,rule.value2,false,
                    spec->applyLabels(rule,onDone,spec));
        } else {
            onDone.run();
        }
    }

    private void pickVehicleStatus(String title, String text, TriggerCallback onPicked) {
        String model=CarModels.getCurrent().id;
        // This snapshot holds only the dialogs open before the search dialog, which
        // dismissOthersThen keeps.
        Set<DialogWrapper> keep=new HashSet<>(dialogStack);
        TriggerCallback f=p->onPropertyPicked(keep,onPicked,p);
        LinearLayout l=ViewFactory.createColumn(activity);
        EditText s=ViewFactory.createTextField(activity,"例如空调、座椅");
        s.setText(title==null?"":title); l.addView(ViewFactory.createBodyText(activity,text)); l.addView(s,ViewFactory.createItemParams(activity,true)); addPasteIdTile(l,s);
        EvccLauncher.createRow(activity,l);
        TextView h=ViewFactory.createBodyText(activity,"需要 EVCC 允许吉+读取车辆状态；只显示本次确实读到的项目。");
        l.addView(h); addTile(l,"去 EVCC 授权","在开放 API 页面允许吉+读取目录、读取属性和监听属性，返回后重新查询",()->openEvccAuthorization());
        // Arrays let the query callback change these values. pref[0] stays null until
        // showDialogTracked returns.
        boolean[] done={false};DialogWrapper[] pref={null};
        pref[0]=showDialog("搜索本车状态",CarModels.getCurrent().displayName+" · EVCC 实时目录",l,"查询","返回",()->queryPropertyByName(h,s,done,model,pref,f));
    }

    private void selectTab(String tab) {
        logFilter=tab;
        for (Map.Entry<String,TextView> e:hintViews.entrySet()) {
            boolean sel=e.getKey().equals(tab);
            // Only the selected tab gets accent styling. The others fall back to the ghost
            // background and the normal text colour.
            e.getValue().setBackgroundResource(sel?ThemeColors.getButtonBackground(ViewFactory.themedContext(activity)):R.drawable.bg_btn_ghost);
            e.getValue().setTextColor(sel?ThemeColors.getOnAccentColor(ViewFactory.themedContext(activity)):ViewFactory.themedContext(activity).getResources().getColor(R.color.text));
        }
        refreshLog(true);
    }

    private String conditionText(AutomationStore.PropertyRef condition) {
        return conditionText(condition);
    }

    // Renders the evaluation result of a condition tree; cursor[0] walks the records in leaf order.
    private void renderEvaluation(LinearLayout layout, BranchRule node, List<EvccPropertyRecord> records, int[] cursor, int depth, ConditionEvaluator.RecordEvaluator context) {
        // Warn is kept for a result of -1 (unknown); only 1 and 0 change the colour.
        int color=R.color.warn;
        if (node.condition!=null) {
            // Each leaf takes the next record and advances the cursor, so records must be in the
            // same leaf order as the tree.
            EvccPropertyRecord record=records.get(cursor[0]++);
            int result=ConditionEvaluator.evaluateWithFallback(node.condition,record,context);
            String detail;
            if (result==-1) {
                detail=ConditionEvaluator.describeFailure(node.condition,record);
            } else {
                detail="当前值："+formatPropertyValue(record);
            }
            // Long explanations are cut to 180 characters plus an ellipsis.
            if (detail.length()>180) {
                detail=detail.substring(0,180)+"…";
            }
            LinearLayout card=ViewFactory.createColumn(activity);
            card.setBackgroundResource(R.drawable.bg_card_inner);
            int pad=ViewFactory.dpToPx(activity,14);
            card.setPadding(pad,pad,pad,pad);
            TextView title=ViewFactory.createBodyText(activity,ConditionRun.describeState(result)+" · "+describeExtraCondition(node.condition));
            Resources resources=activity.getResources();
            if (result==1) {
                color=R.color.ok;
            } else if (result==0) {
                color=R.color.danger;
            }
            title.setTextColor(resources.getColor(color));
            card.addView(title);
            card.addView(ViewFactory.createSecondaryText(activity,detail));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin=ViewFactory.dpToPx(activity,depth*14);
            params.topMargin=ViewFactory.dpToPx(activity,8);
            params.bottomMargin=ViewFactory.dpToPx(activity,8);
            layout.addView(card,params);
            return;
        }
        // A group reads its leaves' records without moving the cursor; the child recursion below
        // moves it. For example, with the cursor at 2 and 3 leaves, the group evaluates
        // subList(2,5), and the children then take records 2, 3 and 4.
        int size=node.getConditions().size();
        int start=cursor[0];
        int result=ConditionEvaluator.evaluateWithEvaluator(node,records.subList(start,size+start),context);
        TextView title=ViewFactory.createBodyText(activity,
                indent(depth)+(node.orLogic?"任一满足":"全部满足")+"："+ConditionRun.describeState(result));
        Resources resources=activity.getResources();
        if (result==1) {
            color=R.color.ok;
        } else if (result==0) {
            color=R.color.danger;
        }
        title.setTextColor(resources.getColor(color));
        layout.addView(title);
        for (BranchRule child:node.children) {
            renderEvaluation(layout,child,records,cursor,depth+1,context);
        }
    }

    private static boolean applyBranchName(EditText input,AutomationStore.Branch branch,Runnable onDone) {
        String name=input.getText().toString().trim();
        // The trimmed name must be 1 to 100 characters. The return value reports whether it was
        // accepted.
        if(!name.isEmpty()&&name.length()<=100){branch.name=name;onDone.run();return true;}
        input.setError("请填写 1～100 个字");
        return false;
    }

    private static void setGroupCondition(BranchRule node, Runnable onDone, AutomationStore.ExtraCondition condition) {
        node.condition=condition;
        onDone.run();
    }

    private void cacheCardAfterSave(AutomationStore.Rule rule, CardModel card, Runnable onDone) {
        saveRuleThen(rule,()->cacheCard(rule,card,onDone));
    }

    private void showSceneNameDialog(EditText name,AutomationStore.Rule rule,TextView titleView,View view) {
        LinearLayout layout=ViewFactory.createColumn(activity);
        EditText s=ViewFactory.createTextField(activity,"场景名称"); s.setText(name.getText());
        s.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_DONE);
        s.setSelection(s.length());layout.addView(s,ViewFactory.createItemParams(activity,true));
        InputValidator.addLengthCheck(layout,s,1,Integer.MAX_VALUE,"请填写场景名称");
        // A new or unsaved rule, or one opened for a device gesture, saves its name with the scene.
        // Otherwise the name is saved at once.
        String hint=pendingGesture!=null||rule.revision<=0L ? "起一个一眼能看懂的名字，随新场景或设备配置保存":"完成后立即保存名称，其他编辑仍需保存场景";
        DialogWrapper d=showStyledDialog("场景名称",hint,layout,"完成","取消",()->saveSceneName(s,rule,name,titleView));
        if(d!=null){SoftInputFocuser.attach(d,s); s.setOnEditorActionListener((t,a,e)->onImeDone(d,t,a,e));}
    }

    private void renderBranches(LinearLayout layout, AutomationStore.Rule rule, Runnable[] render) {
        layout.removeAllViews();
        String mode=rule.allBranches?"执行所有满足的分支":"只执行首个满足的分支";
        addTile(layout,"分支执行方式",mode,()->showBranchOptions(rule,render));
        addTile(layout,"主动作的用途",
                rule.finalActions?"分支结束后统一执行":"所有分支均不满足时执行",()->chooseUsageMode(rule,render));
        for (int i=0;i<rule.branches.size();i++) {
            AutomationStore.Branch branch=rule.branches.get(i);
            View tile=ViewFactory.inflateMenuRow(activity,R.drawable.bg_tile_blue,R.drawable.ic_click,
                    (i+1)+" · "+branch.name,describeBranch(branch));
            layout.addView(tile,ViewFactory.createItemParams(activity,false));
            int index=i;
            tile.setOnClickListener(v->showBranchOptions(branch,rule,index,render,v));
            // Long press starts a drag. Each tile's drop listener receives its own index as the
            // reorder target.
            tile.setOnLongClickListener(v->startBranchDrag(index,v));
            tile.setOnDragListener((v,event)->handleReorderDrop(rule,index,render,v,event));
        }
        addTile(layout,"＋ 添加分支条件","每个分支可配置多个条件和动作",()->addBranch(rule,render));
    }

    private boolean onRuleLongPress(AutomationStore.Rule rule, Runnable onDone) {
        showMoreActions(rule);
        return true;
    }

    private void openRuleEditorChecked(AutomationStore.Rule rule) {
        runAfterCheck(rule,()->openRuleEditorFor(rule));
    }

    // Hides the hint when the container is too narrow to show it beside the content.
    private static void updateHintVisibility(TextView hint, FrameLayout container, LinearLayout content, int gap, View v, int left, int top,
            int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // For example, a 600 px container, 400 px content, a 150 px hint and a 10 px gap give 580
        // < 600, so the hint shows. INVISIBLE keeps the hint's space in the layout.
        hint.setVisibility(container.getWidth()>content.getWidth()+hint.getMeasuredWidth()+gap*3?View.VISIBLE:View.INVISIBLE);
    }

    private static void setTimeFromChoice(EditText hourField,EditText minuteField,DialogInterface dialog,int which){
        // which indexes this fixed list, so it must be 0..6. Each entry must be "HH:MM": "07:00" sets
        // "07" and "00".
        final String time=(new String[]{"06:00","07:00","08:00","09:00","12:00","18:00","20:00"})[which];
        hourField.setText(time.substring(0,2)); minuteField.setText(time.substring(3));
    }

    private void pickAutomationToRun(AutomationStore.Rule rule, Runnable onDone) {
        try {
            List<AutomationStore.Rule> others=new ArrayList<>();
            for (AutomationStore.Rule other:ruleStore.loadOrderedRules(rule.vehicle)) {
                // The current rule is left out so it cannot be chosen to run itself.
                if (!other.ruleId.equals(rule.ruleId)) {
                    others.add(other);
                }
            }
            if (others.isEmpty()) {
                showToast("还没有其他自动执行，先保存另一条再来选择");
                return;
            }
            int size=others.size();
            // names[i] matches others.get(i), which is the index addRunAutomation receives as
            // which.
            String[] names=new String[size];
            for (int i=0;i<size;i++) {
                names[i]=others.get(i).name;
            }
            showListDialog("选择自动执行",
                    "运行它的动作，仍会检查它的执行条件；无需等待它的时间或状态触发",
                    names,(d,which)->addAutomationReference(rule,others,onDone,d,which));
        } catch (Exception e) {
            showToast("暂时读不到规则，请稍后重试");
        }
    }

    private void showShareDialog(AutomationStore.Rule rule) {
        try {
            String payload=AutomationShareCodec.buildShare(rule,store,ruleStore,k->describeAction(k));
            LinearLayout layout=ViewFactory.createColumn(activity); layout.addView(ViewFactory.createBodyText(activity,"二维码和“复制 JSON”包含同一份完整规则。用手机识别车机二维码并复制 JSON，再传到另一台车机粘贴导入。全程不上传吉+服务器。"));
            // encodeText runs first, so a payload too large for one QR code throws before any view
            // is added. The side is the screen height minus 260 dp, clamped to the range 260–560
            // dp. For example, 1080 px at density 1 gives min(560, 820) = 560, and 480 px gives
            // max(260, 220) = 260.
            try{QrCodeEncoder.encodeText(payload); QrCodeView qr=new QrCodeView(ViewFactory.themedContext(activity)); qr.setContent(payload); qr.setContentDescription(rule.name+"自动执行分享二维码"); int available=activity.getResources().getDisplayMetrics().heightPixels-ViewFactory.dpToPx(activity,260); int size=Math.max(ViewFactory.dpToPx(activity,260),Math.min(ViewFactory.dpToPx(activity,560),available)); LinearLayout.LayoutParams qp=new LinearLayout.LayoutParams(size,size); qp.gravity=Gravity.CENTER_HORIZONTAL;qp.topMargin=ViewFactory.dpToPx(activity,14);layout.addView(qr,qp);}catch(IllegalArgumentException tooLarge){layout.addView(ViewFactory.createBodyText(activity,"规则较大，无法放入单张二维码。请使用下方“复制 JSON”分享，完整条件和分支都会保留。"));}
            layout.addView(ViewFactory.createSecondaryText(activity,"不包含本地规则 ID、开启状态、运行记录、排序分组、车辆 VIN、安装标识、授权或 EVCC 凭据。接收后会生成新 ID，并保持暂停。"));
            ScrollView scroll=new ScrollView(ViewFactory.themedContext(activity));scroll.addView(layout);
            showStyledDialog("分享自动执行 · "+rule.name,"二维码 / JSON · 完全离线",scroll,"复制 JSON","关闭",()->copyJson(payload));
        } catch(Exception e){ showToast("暂时无法分享："+(e.getMessage()==null?"规则内容无效":e.getMessage())); }
    }

    public static void refreshSummary(ActionStore actionStore,TextView name,AutomationStore.Rule rule,TextView status,TextView summary){
        actionStore.bindRuleViews(name,rule,status,summary);
    }

    private TextView createSecondaryText(String text){TextView view=ViewFactory.createSecondaryText(activity,text);view.setTextColor(activity.getResources().getColor(R.color.text_secondary));return view;}

    private void editBranch(AutomationStore.Rule rule, int index, Runnable onDone) {
        AutomationStore.Branch branch;
        if (index<0) {
            branch=BranchUtils.createDraft(rule);
        } else {
            branch=rule.branches.get(index);
        }
        // The rule is held in a one-element array so the editor callbacks can replace it.
        AutomationStore.Rule[] workingCopy={BranchUtils.restoreBranch(rule,branch)};
        LinearLayout form=ViewFactory.createColumn(activity);
        EditText nameField=ViewFactory.createTextField(activity,"分支名称");
        // An unnamed branch is given the next position as its default name. With 3 branches this
        // is "条件分支 4", even when an existing unnamed branch is edited.
        nameField.setText(branch.name.isEmpty()?"条件分支 "+(rule.branches.size()+1):branch.name);
        form.addView(nameField);
        LinearLayout editor=ViewFactory.createColumn(activity);
        form.addView(editor);
        Runnable[] render={null};
        (render[0]=()->renderBranchEditor(editor,index,workingCopy,render,rule)).run();
        InputValidator.addLengthCheck(form,nameField,1,100,"分支名称请填写 1～100 个字");
        showDialog(index<0?"添加分支":"编辑分支","原条件、动作与顺序已带入",form,"完成","取消",
                ()->saveBranch(nameField,workingCopy,index,rule,onDone));
    }

    private void saveVoiceAction(String prefix, String action, String keyword, TextCallback cb) {
        try {
            // The keyword is cut to 160 characters. Parsing the built string checks it before the
            // callback receives it; a failure only shows a toast.
            String cfg=new AutomationAction(prefix,action,keyword.length()>160?keyword.substring(0,160):keyword).toConfigString();
            AutomationAction.parse(cfg);
            cb.onText(cfg);
        } catch(Exception e){ showToast("无法保存吉听动作，请重新选择"); }
    }

    private void showRenameBranch(AutomationStore.Branch branch,Runnable onDone) {
        LinearLayout l=ViewFactory.createColumn(activity); EditText s=ViewFactory.createTextField(activity,"分支名称");
        s.setText(branch.name);l.addView(s); InputValidator.addLengthCheck(l,s,1,100,"请填写 1～100 个字的分支名称");
        showStyledDialog("重命名分支","只改名称，保存场景后生效",l,"完成","取消",()->applyBranchName(s,branch,onDone));
    }

    private void confirmResetCanvas(AutomationStore.Rule rule,
                                    EditText text, DialogWrapper dialog) {
        // Nothing is cleared until the user confirms, and only the unsaved edit is reset.
        showConfirm("重置当前画布？", "清除触发设置、执行条件和动作",
                "只清除当前未保存编辑，保留场景名称、变量定义和已有设备绑定。点击保存后才替换原场景；返回主页可放弃。",
                "重置画布", true,
                () -> cloneRuleForEdit(rule, text, dialog));
    }

    private void onGroupMenuClick(
            AutomationStore.GroupInfo info, String key,
            DialogInterface dialog, int which) {
        // Item 1 removes the group while keeping its rules; any other item opens the rename form.
        if (which == 1) {
            showConfirm("取消自动化组", info.name,
                    "组内每条规则都会保留，触发和动作不变。",
                    "取消分组", false,
                    () -> saveScenePayload(key, info));
        } else {
            ViewGroup box = ViewFactory.createColumn(activity);
            EditText field = ViewFactory.createTextField(activity, "自动化组名称");
            field.setText(info.name);
            box.addView(field);
            // Group names must be 1 to 30 characters, the same limit shown in the message.
            InputValidator.addLengthCheck(box, field, 1, 30,
                    "请填写 1～30 个字的自动化组名称");
            showStyledDialog("重命名自动化组", "组内规则保持不变", box,
                    "保存", "取消",
                    () -> updateRuleText(key, info, field));
        }
    }

    private void addFunctionToScene(
            AutomationStore.Rule rule, List functions,
            Runnable runnable, DialogInterface dialog, int which) {
        // The rule belongs to the vehicle that was active when it was opened. If the session
        // vehicle has changed, nothing is added and the refresh callback is not run.
        if (!rule.vehicle.equals(CarModels.getCurrent().id)) {
            showToast("车型已改变，请重新打开场景");
            return;
        }
        // Function steps are stored as "fn:" followed by the binding id.
        rule.actions.add("fn:" + ((FunctionCatalog.Binding) functions.get(which)).id);
        runnable.run();
    }

    private void saveSceneName(AutomationStore.Rule rule, EditText field) {
        rule.name = field.getText().toString().trim();
        // The dirty flag is set before the dialogs close and the rule is committed.
        dirty2 = true;
        dismissDialogs(true);
        commitRule(rule);
    }

    // Layout-change callback that ignores the bounds and just reruns the given action.
    private static void runIgnoringArgs(Runnable callback, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        callback.run();
    }

    private static void applyIntervalChoice(EditText field, DialogInterface dialog, int which) {
        // Values are in seconds and must keep the same order as the labels in pickIntervalDialog;
        // for example, index 1 ("5 分钟") gives "300".
        field.setText(new String[]{"60","300","900","1800","3600"}[which]);
    }

    private String describeConditionTree(JSONObject node) {
        if ("condition".equals(node.optString("kind"))) {
            return describeCondition(node.optJSONObject("condition"));
        }
        List<String> parts = new ArrayList<>();
        JSONArray children = node.optJSONArray("children");
        // Nested groups are rendered recursively in parentheses; for example, an OR node with two
        // leaves gives "（A 或 B）". A group with no children gives "未设置状态条件" instead.
        for (int i = 0; i < children.length(); i++) {
            parts.add(describeConditionTree(children.optJSONObject(i)));
        }
        return parts.isEmpty() ? "未设置状态条件"
                : "（" + TextUtils.join("OR".equals(node.optString("logic"))
                        ? " 或 " : " 且 ", parts) + "）";
    }

    private void showListDialog(
            String title, String subtitle, String[] items,
            DialogInterface.OnClickListener listener
    ) {
        showListDialog(title, subtitle, items, null, listener);
    }

    private void openConditionPicker(
            AutomationStore.PropertyRef condition, String source,
            String operator, String firstF, String secondF,
            String vehicleKey, boolean includeLiteral,
            ResultCallback callback
    ) {
        // Geo, JiListen and Miot targets are checked before the operator, so a changed_within on
        // one of them still goes to its own editor. includeLiteral only matters once all earlier
        // checks have failed.
        if (GeoRules.isGeoProperty(condition)) {
            createDialogFactory().showDistanceDialog(condition, operator, firstF, secondF,
                    result -> emitDraft(callback, result));
            return;
        }
        if (JiListenPlaybackState.isOwnProperty(condition)) {
            buildConditionEditor(condition, source, operator, firstF, secondF,
                    false, callback);
            return;
        }
        if (EnergyCheck.isMiotConfig(condition)) {
            buildConditionEditor(condition, source, operator, firstF, secondF,
                    false, callback);
            return;
        }
        if ("changed_within".equals(operator)) {
            showAttributeChangeEditor(condition, firstF, callback);
        } else if (DelayCodec.isLocalRef(condition)) {
            createVariableEditor().showConditionEditor(condition, operator, firstF,
                    secondF, result -> notifyRule(callback, result));
        } else if (includeLiteral) {
            showValuePicker(condition, source, firstF, vehicleKey, callback);
        } else {
            buildConditionEditor(condition, source, operator, firstF, secondF,
                    false, callback);
        }
    }

    private static void addNamedItemAndRun(
            AutomationStore.Rule rule, Runnable callback, String name
    ) {
        rule.actions.add(name);
        callback.run();
    }

    private void insertAtPosition(
            AutomationStore.Rule rule, String groupId, int direction,
            String token, Runnable runnable, DialogInterface dialog,
            int index
    ) {
        confirmMoveStep(rule, groupId, direction, token, index, runnable);
    }

    private void onConditionMenuClick(
            BranchRule group, Runnable onChange,
            AutomationStore.Rule rule, BranchRule parent,
            int index, String help, int diff,
            DialogInterface dialog, int option) {
        // Options follow the menu order in showConditionMenu. Only up, down and "wrap in new
        // group" (2, 3, 5) fall through to onChange; every other branch returns early and leaves
        // the refresh to its dialog or callback.
        if (option == 7) {
            showStateHoldEditor(group.condition, c -> setGroupCondition(group, onChange, c));
            return;
        } else if (option < 2) {
            AutomationStore.ExtraCondition current = group.condition;
            TriggerCallback callback = c -> editCondition(current, group, onChange, c);
            if (option == 0) {
                callback.accept(BranchUtils.copyEntry(current.property));
            } else {
                pickStateSource(rule, callback);
            }
            return;
        } else if (option == 2 || option == 3) {
            // "Up" swaps with the previous sibling and "down" with the next one.
            BranchUtils.swapItems(parent.children, index, option == 2 ? index - 1 : index + 1);
        } else if (option == 4) {
            List<BranchRule> targets = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < parent.children.size(); i++) {
                // Only children without a leaf condition are groups and can be move targets.
                // Labels use the original sibling position, so help "2" with a group at index 3
                // reads "条件组 2.4".
                if (parent.children.get(i).condition == null) {
                    targets.add(parent.children.get(i));
                    names.add("条件组 " + help + "." + (i + 1));
                }
            }
            if (targets.isEmpty()) {
                showToast("请先添加子条件组，或选择“放进新条件组”");
                return;
            }
            showListDialog("移入哪个条件组", "该条件会从当前位置移动到所选组",
                    names.toArray(new String[0]),
                    (pick, choice) -> moveItemToGroup(parent, group, targets,
                            onChange, pick, choice));
            return;
        } else if (option == 5) {
            // diff is the current nesting depth. Wrapping adds one level, so from depth 3 upward
            // the wrap is refused.
            if (diff >= 3) {
                showToast("条件组最多 3 层");
                return;
            }
            // The new group takes the condition's own slot, so the wrapped condition keeps its
            // position among its siblings.
            BranchRule child = new BranchRule();
            child.children.add(group);
            parent.children.set(index, child);
        } else if (option == 6) {
            showConfirm("移除这个条件？", describeRule(group.condition),
                    "仅修改草稿，保存整条规则后生效。", "移除", true,
                    () -> removeNode(parent, group, onChange));
            return;
        }
        onChange.run();
    }

    private void chooseModeOption(TextCallback callback, DialogInterface dialog, int which) {
        // which indexes MODE_KEYS directly, so the shown list must use the same order.
        saveVoiceAction("mode", AutomationAction.MODE_KEYS[which], "", callback);
    }

    private void saveDraftScene(
            AutomationStore.Rule rule, EditText field,
            TextView hint
    ) {
        rule.name = field.getText().toString().trim();
        // The name is trimmed first, so a name made only of spaces is rejected and the dialog
        // stays open with the hint.
        if (rule.name.isEmpty()) {
            hint.setText("请给这条场景起一个名字");
            return;
        }
        // If saving fails, the dialog stays open so the draft is not lost.
        if (!new AutomationRuleStore(activity).saveRuleWithBindings(rule,
                "review", getOrCreateHelper(rule))) {
            hint.setText("草稿未保存，请检查空间或删除不需要的草稿后重试");
            return;
        }
        clearDialogs();
        rebuildPage();
        showToast("草稿已保存，可从“继续编辑草稿”再次打开");
    }

    private void openSceneFromList(List scenes, DialogInterface dialog, int which) {
        showRuleCard((AutomationStore.Rule) scenes.get(which));
    }

    private void attachTriggerAndRun(
            AutomationStore.Rule rule, Runnable onDone,
            AutomationStore.PropertyRef selected
    ) {
        showStateTriggerPicker(rule, selected, onDone);
    }

    private void showTriggerHint() {
        showToast("触发手势在设备操作页选择；这里配置执行内容");
    }

    private void applyFullPageState(
            DialogBuilder panel, DialogWrapper[] wrapper,
            LinearLayout content, TextView tabBar,
            AutomationStore.Rule rule, EditText nameField,
            Runnable onResume, boolean editing
    ) {
        panel.setEditorMode(editing);
        // wrapper[0] must already hold the full-page dialog before this runs.
        TextView back = wrapper[0].findViewById(R.id.full_page_back);
        back.setText(editing ? "‹ 返回上一步" : "‹ 返回主页");
        back.setContentDescription(editing ? "返回上一级设置" : "返回自动化主页");
        // While a sub-editor is open, the canvas rows are disabled and dimmed to 45% so they
        // cannot be edited underneath it.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            child.setEnabled(!editing);
            child.setAlpha(editing ? 0.45f : 1f);
        }
        tabBar.setEnabled(!editing);
        if (statusView2 != null) statusView2.setEnabled(!editing);
        updateCanvasDescription(editing);
        // Save buttons are refreshed only on return to the canvas, when the rule may have changed.
        if (!editing) updateSaveButtons(wrapper[0], rule, nameField);
        onResume.run();
    }

    private void pickIntervalDialog(EditText field) {
        showListDialog("选择间隔", "选择后仍需保存并开启",
                new String[]{"1 分钟", "5 分钟", "15 分钟", "30 分钟", "1 小时"},
                (dialog, which) -> applyIntervalChoice(field, dialog, which));
    }

    private void showAttributeQuery(String preset, TriggerCallback callback) {
        // The vehicle id is captured when the dialog opens, so the query uses that vehicle even if
        // the session changes meanwhile.
        String vehicleKey = CarModels.getCurrent().id;
        LinearLayout box = ViewFactory.createColumn(activity);
        EditText field = ViewFactory.createTextField(activity, "输入属性 ID、中文名称或英文标识");
        field.setText(preset);
        box.addView(field, ViewFactory.createItemParams(activity, true));
        addPasteIdTile(box, field);
        EvccLauncher.createRow(activity, box);
        TextView hint = ViewFactory.createBodyText(activity,
                "查询本车 EVCC 属性，选择可写项目后设置目标值；不会立即执行。");
        box.addView(hint);
        // One-element arrays let the query lambda see the dialog and the picked flag, which are
        // only set after the lambda is created.
        DialogWrapper[] holder = {null};
        boolean[] picked = {false};
        // Only a minimum of one character is enforced; there is no upper length limit.
        InputValidator.addLengthCheck(box, field, 1, Integer.MAX_VALUE,
                "请先输入属性 ID 或名称");
        holder[0] = showDialog("设置车辆属性（EVCC）",
                CarModels.getCurrent().name + " · 不需要先添加功能卡片", box, "查询", "取消",
                () -> queryCarAttributes(hint, field, vehicleKey, picked, holder, callback));
    }

    private String describeTrigger(JSONObject trigger) {
        String type = trigger.optString("type");
        // A sequence trigger describes both of its sub-triggers recursively, with windowMs shown
        // as seconds between them.
        if ("sequence-v1".equals(type)) {
            return describeTrigger(trigger.optJSONObject("first")) + " 后 "
                    + formatSeconds(trigger.optLong("windowMs")) + " 秒内 "
                    + describeTrigger(trigger.optJSONObject("second")) + "，再判断执行条件";
        }
        JSONObject target = trigger.optJSONObject("target");
        // Any type not listed falls through to the target name. "changed" reads as a change, and
        // every other type reads as reaching the condition; a missing target shows "车辆状态".
        return "manual".equals(type) ? "手动点击或设备按键触发（不会自动运行）"
                : "boot".equals(type) ? "车机完整开机后"
                : "daily".equals(type) ? "每天指定时间"
                : "interval".equals(type) ? "每隔一段时间"
                : (target != null ? target.optString("name", "车辆状态")
                        : "车辆状态") + ("changed".equals(type) ? "发生变化" : "达到分享的条件");
    }

    private void showFilteredList(
            String title, String subtitle, String[] items, boolean hideAnchors,
            DialogInterface.OnClickListener listener
    ) {
        if (!hideAnchors) {
            showListDialog(title, subtitle, items, listener);
            return;
        }
        // Entries 5 and 12 are left out; positions maps each shown row back to its original index.
        List<String> shown = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (i != 5 && i != 12) {
                shown.add(items[i]);
                positions.add(i);
            }
        }
        showListDialog(title, subtitle, shown.toArray(new String[0]),
                (dialog, which) -> forwardMappedClick(listener, positions, dialog, which));
    }

    private void showStateHoldEditor(AutomationStore.ExtraCondition condition, Consumer<AutomationStore.ExtraCondition> onSave) {
        if (GeoRules.isGeoProperty(condition.property)) {
            showToast("距离条件使用当前有效定位，不支持持续满足");
            return;
        }
        if (JiListenPlaybackState.isOwnProperty(condition.property)) {
            showToast("吉听状态只判断当前值，暂不支持持续满足");
            return;
        }
        if (EnergyCheck.isMiotConfig(condition.property)) {
            showToast("米家状态只在本次判断时读取，暂不支持持续满足");
            return;
        }
        // Hold time only applies to plain value comparisons. Delay-coded targets and the
        // changed_within and status_eq operators are rejected before any editor is built.
        if (DelayCodec.isLocalRef(condition.property)
                || "changed_within".equals(condition.operator)
                || "status_eq".equals(condition.operator)) {
            showToast("持续满足用于车辆属性值；请先选择等于、大小或区间条件");
            return;
        }
        LinearLayout box = ViewFactory.createColumn(activity);
        box.addView(ViewFactory.createBodyText(activity, describeRule(condition)));
        box.addView(ViewFactory.createSecondaryText(activity,
                "保存场景后开始记录。场景触发时，只有已经连续满足足够时间才通过；本条件不等待，也不会自行触发。中途不满足、不可读、断连或修改场景后重新计时。"));
        EditText field = ViewFactory.createTextField(activity, "持续秒数，0 表示不限制时长");
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setText(formatSeconds(condition.holdMs));
        box.addView(field);
        bindTextWatcher(box, field, "才允许执行");
        TextView hint = ViewFactory.createSecondaryText(activity, "");
        box.addView(hint);
        // The limits match the message when counted in milliseconds: 3600 s × 1000 = 3 600 000,
        // and three decimals give millisecond steps.
        InputValidator.addDecimalRangeCheck(box, field, 0L, 3_600_000L,
                "请输入 0～3600 秒，最多三位小数");
        showStyledDialog("执行条件 · 状态持续满足", "连续满足 0～3600 秒", box, "完成", "取消",
                () -> applyDelayInput(field, condition, onSave, hint));
    }

    private void addActionToScene(
            AutomationStore.Rule rule, Runnable runnable,
            FunctionCatalog.Binding function
    ) {
        // This is the same vehicle guard as addFunctionToScene; a mismatch leaves rule.actions
        // untouched.
        if (!rule.vehicle.equals(CarModels.getCurrent().id)) {
            showToast("车型已改变，请重新添加动作");
            return;
        }
        rule.actions.add("fn:" + function.id);
        runnable.run();
    }

    private void showInsertPositionDialog(
            List<String> functions, AutomationStore.Rule rule, String groupId,
            int direction, Runnable runnable, DialogInterface dialog, int index
    ) {
        String token = functions.get(index);
        List<String> sequence = BranchNodes.resolveActions(rule, token);
        String reason = ActionMover.validate(rule, groupId, direction,
                token, sequence.size());
        // An empty reason means the move is allowed.
        if (!reason.isEmpty()) {
            showToast(reason);
            return;
        }
        // There is one slot before each existing step plus one for the end; three steps give four
        // choices, the last being "第 4 步".
        String[] choices = new String[sequence.size() + 1];
        for (int i = 0; i < sequence.size(); i++) {
            choices[i] = "放在第 " + (i + 1) + " 步前 · "
                    + describeAction(sequence.get(i));
        }
        choices[sequence.size()] = "放在末尾 · 第 " + (sequence.size() + 1) + " 步";
        showListDialog("放到哪个位置", BranchNodes.describePath(rule, token), choices,
                (pick, position) -> insertAtPosition(rule, groupId, direction,
                        token, runnable, pick, position));
    }

    private void showConditionMenu(
            BranchRule group, Runnable onChange,
            AutomationStore.Rule rule, BranchRule parent,
            int index, String help, int diff
    ) {
        showListDialog("管理条件", describeRule(group.condition),
                new String[]{"修改条件", "更换状态来源", "上移", "下移", "移入同级条件组",
                        "放进新条件组", "移除", "状态持续满足"},
                (dialog, which) -> onConditionMenuClick(group, onChange, rule, parent,
                        index, help, diff, dialog, which));
    }

    private void chooseEffectOption(TextCallback callback, DialogInterface dialog, int which) {
        // which indexes EFFECT_KEYS directly, so the shown list must use the same order.
        saveVoiceAction("effect", AutomationAction.EFFECT_KEYS[which], "", callback);
    }
    private final AutomationHistory logExporter;
    private final FunctionCatalog functionCatalog;
    private BooleanSupplier enabledCheck;
    private boolean locked;
    private String currentEntryId = "";
    private boolean expanded;

    private void adjustColumnWidths(LinearLayout col, TextView label, TextView value, TextView chevron, TextView[] cells, View slot) {
        int freeWidth = (col.getWidth() - col.getPaddingLeft()) - col.getPaddingRight();
        // Wide layouts need at least 980 dp of free width inside the padding. Narrower ones use
        // the smaller widths.
        boolean sharedRow = freeWidth >= ViewFactory.dpToPx(this.activity, 980);
        label.getLayoutParams().width = ViewFactory.dpToPx(this.activity, sharedRow ? 220 : 168);
        value.getLayoutParams().width = ViewFactory.dpToPx(this.activity, 140);
        chevron.getLayoutParams().width = sharedRow ? ViewFactory.dpToPx(this.activity, 180) : ViewFactory.dpToPx(this.activity, 150);
        // cells[0] and slot are optional and may be null.
        if (cells[0] != null) {
            cells[0].getLayoutParams().width = sharedRow ? ViewFactory.dpToPx(this.activity, 160) : ViewFactory.dpToPx(this.activity, 140);
        }
        if (slot != null) {
            slot.getLayoutParams().width = sharedRow ? ViewFactory.dpToPx(this.activity, 180) : ViewFactory.dpToPx(this.activity, 160);
        }
        // Layout params were changed in place, so a new layout pass is needed for the widths to
        // take effect.
        col.requestLayout();
    }

    private void deleteRule(AutomationStore.Rule rule) {
        try {
            this.ruleStore.removeRule(rule.ruleId);
            rebuildPage();
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    // Turns the rule into a "changed" trigger on the range signal chosen by index.
    private static void applyRangeTrigger(AutomationStore.Rule rule, Runnable afterSave, DialogInterface d, int index) {
        // Every field used by other trigger kinds is cleared, so no stale sequence, BLE or from/to
        // value remains on the rule.
        rule.sequence = null;
        rule.type = "changed";
        rule.target = JiListenPlaybackState.createDescriptor();
        rule.holdMs = 0L;
        rule.fromValue = "";
        rule.toValue = "";
        rule.onEveryChange = false;
        rule.compareChangedValue = true;
        rule.operator = "eq";
        // The chosen index is stored as a decimal string and compared for equality. The matching
        // label is taken from the same index.
        rule.value = "" + index;
        rule.value2 = "";
        rule.valueLabel = JiListenPlaybackState.STATE_LABELS[index];
        rule.executionPolicy = "ignore";
        // The cooldown is raised to at least 30 s but never lowered, so 10000 becomes 30000 while
        // 60000 stays 60000.
        rule.cooldownMs = Math.max(30000L, rule.cooldownMs);
        rule.bleAddress = "";
        rule.bleName = "";
        rule.blePreset = "";
        afterSave.run();
    }

    private void editRuleText(AutomationStore.Rule rule, EditText text, DialogWrapper[] top) {
        switchStepEditor(rule, text, top, this::editExecCondition);
    }

    // Swallows the back key while the panel is open; on release it steps back inside the panel if it can.
    private static boolean onPanelBackKey(ChipPanel panel, DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && panel.isActivePanelShowing()) {
            int action = event.getAction();
            boolean consumed = true;
            // Key-down is always consumed. On key-up, returning false when navigateBack() finds
            // nothing to step back to lets the default back handling run.
            if (action != KeyEvent.ACTION_UP || panel.dismissTop()) {
                return consumed;
            }
        }
        return false;
    }

    private static boolean applySchedule(boolean byTime, EditText hourInput, EditText minuteInput, AutomationStore.Rule rule,
            EditText secondsInput, Runnable afterSave, TextView errorView) {
        try {
            if (byTime) {
                int hour = Integer.parseInt(hourInput.getText().toString().trim());
                int minute = Integer.parseInt(minuteInput.getText().toString().trim());
                if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                    throw new Exception();
                }
                // Locale.ROOT keeps ASCII digits whatever the device locale is, so 9 and 35 are
                // stored as "09:35".
                rule.time = String.format(Locale.ROOT, "%02d:%02d", Integer.valueOf(hour), Integer.valueOf(minute));
            } else {
                // longValueExact throws when the seconds carry more than three decimals, because a
                // fraction would remain after multiplying by 1000, so "1.5" gives 1500 ms but
                // "1.2345" is rejected. Empty or non-numeric text fails too, and any failure lands
                // in the catch below.
                long intervalMs = new BigDecimal(secondsInput.getText().toString().trim()).multiply(new BigDecimal(1000))
                        .longValueExact();
                // The accepted range is 60 to 86400 seconds, which is 60000 to 86400000 ms.
                if (intervalMs < 60000L || intervalMs > 86400000L) {
                    throw new Exception();
                }
                rule.intervalMs = intervalMs;
            }
            // afterSave runs only after the value passes validation. On failure the rule may still
            // hold its previous time or interval.
            afterSave.run();
            return true;
        } catch (Exception e) {
            errorView.setText(byTime
                    ? "小时请填 0～23，分钟请填 0～59，例如 9 时 35 分。"
                    : "请输入 60～86400 秒，最多三位小数。");
            return false;
        }
    }

    private boolean canEdit() {
        // A non-dirty store can always edit. A dirty one also needs to be unlocked, to match the
        // current car model and to pass enabledCheck, and it expects carModel to be non-null.
        return !this.dirty || (!this.locked && this.carModel.equals(CarModels.getCurrent().id) && BoolUtils.evaluate(this.enabledCheck));
    }

    private String describeEvent(String name) {
        // These checks run in order and the first match wins. Anything not matched falls back to
        // describeAction.
        if (name.startsWith("automation-notice:")) {
            return truncateLabel("提醒·" + AutomationActions.extractPayload(name));
        }
        if (BroadcastPolicy.isLegacyTalkAction(name)) {
            return "旧版喊话已移除";
        }
        if (BroadcastPolicy.hasActionPrefix(name)) {
            return truncateLabel(BroadcastPolicy.describeAction(name));
        }
        if (AutomationActions.isSayAction(name)) {
            return truncateLabel("播报·" + AutomationActions.extractPayload(name));
        }
        return truncateLabel(describeAction(name));
    }

    private void showListDialog(String title, String message, String[] labels, String[] subtitles, DialogInterface.OnClickListener chosen) {
        // In dirty mode, if editing is not allowed, nothing is shown and the chosen listener never
        // fires.
        if (this.dirty) {
            if (canEdit()) {
                LinearLayout col = ViewFactory.createColumn(this.activity);
                DialogWrapper[] top = new DialogWrapper[1];
                LinearLayout list = ViewFactory.createColumn(this.activity);
                // The filter only appears for eight or more entries.
                if (labels.length >= 8) {
                    TextView filter = ViewFactory.createTextField(this.activity, "筛选本次结果：名称 / 来源 / 区域");
                    col.addView(filter, ViewFactory.createItemParams(this.activity, true));
                    filter.addTextChangedListener(new TextWatcher() {

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String keyword = s.toString().trim().toLowerCase(Locale.ROOT);
                            // Child index i is the tile for labels[i], because list only ever
                            // receives the tiles added below, in label order. A visibility of 0 is
                            // VISIBLE and 8 is GONE. An empty keyword matches every row.
                            for (int index = 0; index < list.getChildCount(); index++) {
                                list.getChildAt(index).setVisibility((labels[index] + " " + (subtitles != null && index < subtitles.length ? subtitles[index] : "")).toLowerCase(Locale.ROOT).contains(keyword) ? View.VISIBLE : View.GONE);
                            }
                        }

                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
                col.addView(list);
                for (int index = 0; index < labels.length; index++) {
                    String label = labels[index];
                    // subtitles may be null or shorter than labels, and missing entries count as
                    // "".
                    String subtitle = subtitles != null && index < subtitles.length ? subtitles[index] : "";
                    final int pick = index;
                    addTile(list, label, subtitle, () -> clickAndDismiss(chosen, top, pick));
                }
                // top[0] is filled only after the tiles exist. The click lambdas read it when
                // clicked, not when they are created.
                top[0] = showDialog(title, message, col, null, "返回", null);
                return;
            }
            return;
        }
        if (isRunning()) {
            this.dialogManager.showChoiceList(title, message, labels, subtitles, chosen);
        } else {
            ViewFactory.showListDialog(this.activity, title, message, labels, subtitles, chosen);
        }
    }

    private void showDelayDialog(long initial, TextCallback receive) {
        LinearLayout col = ViewFactory.createColumn(this.activity);
        EditText delay = ViewFactory.createTextField(this.activity, "延时秒数，例如 90 或 1.5");
        // 8194 is the numeric class combined with the decimal flag, so the keyboard accepts
        // fractional seconds.
        delay.setInputType(8194);
        delay.setText(DelayValues.formatSeconds(initial));
        col.addView(delay);
        col.addView(ViewFactory.createSecondaryText(this.activity, "1 分钟 = 60 秒，最长 1 小时。停止场景后不再执行后续步骤；深度休眠时暂停计时，吉+重启后不续跑。"));
        InputValidator.addCheck(col, () -> validateInputError(delay));
        showStyledDialog("设置延时", "请填写 1～3600 秒（最长 1 小时），最多三位小数", col, "完成", "取消", () -> sendWaitInput(receive, delay));
    }

    private static void appendAction(AutomationStore.Rule rule, Runnable afterSave, String action) {
        rule.actions.add(action);
        afterSave.run();
    }

    // Index 0 opens the custom delay dialog; the other indexes map to fixed delays.
    private void onDelayChosen(TextCallback receive, DialogInterface dialog, int which) {
        // which must be 0 to 10. For example, which 1 is 1 s, which 4 is 5 s and which 10 is 30
        // min, so which 4 emits "automation-wait:5000".
        if (which == 0) {
            showDelayDialog(1000L, receive);
        } else {
            receive.onText("automation-wait:" + (new long[]{1000L, 2000L, 3000L, 5000L, 10000L, 30000L, 60000L, 300000L,
                    900000L, 1800000L})[which - 1]);
        }
    }

    private static void addExtraCondition(BranchRule group, AutomationStore.PropertyRef selected, Runnable afterSave, ConditionSpec spec) {
        group.children.add(BranchRule.ofCondition(new AutomationStore.ExtraCondition(selected, spec.kind, spec.value, spec.operator, spec.label)));
        afterSave.run();
    }

    private void onActionChosen(TextCallback choose, DialogInterface dialog, int which) {
        String token;
        // The indexes must follow the menu order. 0 is play, 1 is pause, 2 is the favorites
        // playlist, 3 picks an app, 4 is play mode, 5 is effect, 6 is the playlist picker, 7 is
        // scene_restore, 8 is fade_stop, and anything above 8 is end_current.
        if (which == 6) {
            MainActivity mainActivity = ViewFactory.asMainActivity(this.activity);
            // If there is no MainActivity the choice is dropped silently.
            if (mainActivity != null) {
                AppPicker.showPlaylistPicker(mainActivity, (name, url) -> requestScenePlaylist(choose, name, url));
                return;
            }
            return;
        }
        if (which >= 7) {
            saveVoiceAction(which == 7 ? "scene_restore" : which == 8 ? "fade_stop" : "end_current", "", "", choose);
        } else if (which == 3) {
            pickAppForCallback(choose);
        } else if (which == 4) {
            showListDialog("设置吉听播放模式", "重复运行仍保持所选模式", AutomationAction.MODE_LABELS, (mode, index) -> chooseModeOption(choose, mode, index));
        } else if (which == 5) {
            showListDialog("选择吉听音效", "沿用吉听的内置音效；不开始播放，也不更改输出位置", AutomationAction.EFFECT_LABELS, (mode, index) -> chooseEffectOption(choose, mode, index));
        } else {
            if (which == 0) {
                token = "play";
            } else if (which != 1) {
                token = "playlist";
            } else {
                token = "pause";
            }
            saveVoiceAction(token, which == 2 ? "special:favorites" : "", which == 2 ? "我喜欢的" : "", choose);
        }
    }

    // Runs the callback only when the view's width has changed.
    private static void onWidthChange(Runnable runnable, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft) {
            runnable.run();
        }
    }

    private boolean renameRule(EditText name, AutomationStore.Rule rule) {
        try {
            String newName = name.getText().toString().trim();
            // A blank name is rejected without saving.
            if (newName.isEmpty()) {
                return false;
            }
            rule.name = newName;
            this.ruleStore.saveRule(rule);
            rebuildPage();
            return true;
        } catch (Exception e) {
            // Store failures are shown as a toast and reported as not saved.
            showToast(e.getMessage());
            return false;
        }
    }

    private void showNamePicker(TriggerCallback callback) {
        pickVehicleStatus("", "可输入 EVCC 中看到的名称或属性 ID。", callback);
    }

    private void editTriggerText(AutomationStore.Rule rule, EditText text, DialogWrapper[] top) {
        switchStepEditor(rule, text, top, this::showTriggerMenu);
    }

    private void onBackClicked(ChipPanel panel, View view) {
        if (!panel.dismissTop()) {
            clearDialogs();
        }
    }

    private void onPresetChosen(FunctionCatalog.Binding binding, DialogInterface dialog, int which) {
        // The preset is checked against the current model before either branch uses it.
        if (!FunctionFilter.matchesCurrentModel(binding)) {
            showToast("车型已改变，请重新选择预设");
            return;
        }
        if (which == 0) {
            AutomationStore.Rule rule = new AutomationStore.Rule();
            rule.vehicle = CarModels.getCurrent().id;
            // An empty type leaves the trigger for the editor to fill in. The rule starts with the
            // preset's function as its only step.
            rule.type = "";
            rule.name = binding.title;
            rule.actions.add("fn:" + binding.id);
            openRuleEditor(rule);
        } else {
            showScenePicker(binding);
        }
    }

    private void createRule(String type, String name, boolean openAfter) {
        clearDialogs();
        AutomationStore.Rule rule = new AutomationStore.Rule();
        rule.vehicle = CarModels.getCurrent().id;
        rule.type = type;
        rule.name = name;
        editRulePart(true, rule);
    }

    private String shortStatus(String status) {
        if (status == null) {
            return "";
        }
        // The status words are removed and the result is capped at six characters. null gives "".
        String trimmed = status.replace("车辆已", "").replace("正在", "").replace("测试", "").trim();
        return trimmed.length() > 6 ? trimmed.substring(0, 6) : trimmed;
    }

    private void moveStepToGroup(AutomationStore.Rule rule, String groupId, int index, Runnable afterSave) {
        List<String> targets = BranchNodes.allPaths(rule);
        // The source group is left out, so a step cannot be moved into its own group. labels[i]
        // describes targets.get(i), for example "name（3 步）".
        targets.remove(groupId);
        int size = targets.size();
        String[] labels = new String[size];
        for (int i = 0; i < size; i++) {
            labels[i] = BranchNodes.describePath(rule, targets.get(i)) + "（" + BranchNodes.resolveActions(rule, targets.get(i)).size()
                    + " 步）";
        }
        showListDialog("移动到其他执行组",
                "原动作和参数一起移动；目标组的执行条件将决定它何时运行",
                labels, (dialog, which) -> showInsertPositionDialog(targets, rule, groupId, index, afterSave, dialog, which));
    }

    private void editGesture(AutomationStore.Rule rule, Runnable afterSave) {
        CardModel config = getOrCreateHelper(rule).reloadFor(this.activity, rule);
        // Live preview is only wired up in dirty2 mode, and only for the rule that is the current
        // entry. Otherwise previews and restores do nothing.
        Consumer<String> preview = this.dirty2 && rule.ruleId.equals(this.currentEntryId) ? this.logSink : null;
        // The config is serialized before editing so onRestore can send back exactly the starting
        // state.
        String original = config.toJson().toString();
        Consumer<String> previewSink = preview;
        new GestureUi(this.activity, this.knobService, new GestureUi.BindingUi() {
            @Override
            public void showConfirm(String title, String message, String detail, String action, Runnable onConfirm) {
                ActionStore.this.showConfirm(title, message, detail, action, false, onConfirm);
            }

            @Override
            public void saveBindings(CardModel updated) {
                Consumer<String> sink = previewSink;
                if (sink != null) {
                    ConsumerHelper.acceptValue(sink, updated.toJson().toString());
                }
            }

            @Override
            public DialogWrapper createDialog(String title, String message, View view, String positive, String negative, MainActivity.Condition onConfirm) {
                return ActionStore.this.showDialog(title, message, view, positive, negative, onConfirm);
            }

            @Override
            public String describeScene(String target) {
                return "@existing".equals(target) ? "原手势直达功能" : ActionStore.this.describeAction(target);
            }

            @Override
            public void refreshUi() {
                Consumer<String> sink = previewSink;
                if (sink != null) {
                    ConsumerHelper.acceptValue(sink, original);
                }
            }
        }, config, "manual".equals(rule.type), () -> resetGesture(rule, config, afterSave)).openTriggerPicker(updated -> saveGesture(rule, afterSave, updated));
    }
    // Members that callers in the pieces use and no piece declared (rules-A).
    interface PopupController { void close(); }
    /** Runs a dialog's action only while the page is still alive; otherwise the dialog stays as it is. */
    private boolean runDialogAction(MainActivity.DialogAction action) { return isUiAlive() && action.check(); }
    private void openRuleEditor(AutomationStore.Rule rule) { commitInPanel(rule); }
    /** A disabled, unsaved copy under a new id, so saving it never replaces the original. */
    private AutomationStore.Rule copyRule(AutomationStore.Rule rule) { AutomationStore.Rule copy = cloneNode(rule); copy.ruleId = UUID.randomUUID().toString(); copy.revision = 0L; copy.enabled = false; copy.name = rule.name + "（副本）"; return copy; }
    /** How a display text splits into number and unit: "22.5 °C" has the pattern "# °C" and the unit "°C". */
    private static final class ValueFormat {
        static final class Spec { final String pattern; Spec(String pattern) { this.pattern = pattern; } boolean isPresent() { return !pattern.isEmpty(); } }
        static Spec specOf(EvccPropertyRecord record) { return new Spec(record == null || record.value == null ? "" : patternOf(record.value.displayValue)); }
        static String patternOf(String display) { String number = ConditionRuleMatcher.extractNumber(display); return number == null ? "" : display.replace(",", "").replaceFirst(java.util.regex.Pattern.quote(number), "#").trim(); }
        static String unitOf(String display) { return ConditionRuleMatcher.extractTrailingText(display); }
        static boolean hasUnit(Spec spec) { return !unitOf("0" + spec.pattern.replace("#", "")).isEmpty(); }
    }
    /** Reopens a saved draft in the editor; it stays stored until the scene is saved or the draft deleted. */
    private void resumeDraft(AutomationRuleStore.RuleEntry draft) { openRuleEditor(draft.rule); }
    /** Switches the editor to the flow canvas for this rule, keeping the name typed so far. */
    private void openFlowCanvas(AutomationStore.Rule rule, EditText nameInput) { rule.name = nameInput.getText().toString().trim(); useCanvas = true; openEditor(rule, currentDialog); }
    /** The side card of the slot editor: the whole rule read as one sentence. */
    private LinearLayout buildScriptCard(AutomationStore.Rule rule) {
        LinearLayout card = ViewFactory.createColumn(activity);
        card.setBackgroundResource(R.drawable.bg_card);
        int padding = ViewFactory.dpToPx(activity, 18);
        card.setPadding(padding, padding, padding, padding);
        card.addView(ViewFactory.createBodyText(activity, buildRuleSummary(rule)));
        return card;
    }
    /** Hides the delete drop target that showDeleteRegion put up once the drag ends. */
    private void hideEmptyHint() { if (deleteDropZone != null) deleteDropZone.setVisibility(View.GONE); }
    /** Saves the Chinese name typed for a verified property and hands the property on; refused once the model changed. */
    private boolean applyPropertyName(String model, AutomationStore.PropertyRef property, EditText nameField, TriggerCallback callback) {
        if (!model.equals(CarModels.getCurrent().id)) { showToast("车型已改变，请重新选择属性"); return false; }
        property.displayName = nameField.getText().toString().trim();
        new PropertyOverrideStore(activity).saveDisplayName(model, property, property.displayName);
        callback.accept(property);
        return true;
    }
    /** The page is alive and a valid car model is chosen; otherwise says what is missing. */
    private boolean isVehicleReady() { if (!isUiAlive()) return false; if (CarModels.isValidId(CarModels.getCurrent().id)) return true; showToast("请先在功能中心中选择车型。"); return false; }
    /** Keeps a section whose steps just changed expanded, so the moved step stays in view. */
    private void markSectionChanged(String section) { expandedIds.add(section); }
    /** Moves one step within or between the action paths of a scene; validate gives "" when the move is allowed. */
    private static final class ActionMover {
        static String validate(AutomationStore.Rule rule, String fromPath, int fromIndex, String toPath, int toIndex) {
            if (!BranchNodes.canResolve(rule, fromPath) || !BranchNodes.canResolve(rule, toPath)) return "路径已不存在，请重新打开场景";
            List<String> from = BranchNodes.resolveActions(rule, fromPath), to = BranchNodes.resolveActions(rule, toPath);
            if (fromIndex < 0 || fromIndex >= from.size()) return "这一步已不存在，请重新打开场景";
            boolean same = fromPath.equals(toPath);
            if (toIndex < 0 || toIndex > (same ? from.size() - 1 : to.size())) return "目标位置无效";
            if (same && fromIndex == toIndex) return "这一步已在这个位置";
            if (!same && to.size() >= 16) return "这条路径最多安排 16 件事";
            return "";
        }
        static void move(AutomationStore.Rule rule, String fromPath, int fromIndex, String toPath, int toIndex) {
            String error = validate(rule, fromPath, fromIndex, toPath, toIndex);
            if (!error.isEmpty()) throw new IllegalArgumentException(error);
            String step = BranchNodes.resolveActions(rule, fromPath).remove(fromIndex);
            BranchNodes.resolveActions(rule, toPath).add(toIndex, step);
        }
    }
    /** A landscape screen too narrow for four state chips in a row. */
    private boolean isCompactScreen() { return activity.getResources().getConfiguration().screenWidthDp < 960; }
    private void chooseUsageMode(AutomationStore.Rule rule, Runnable[] refresh) {
        showListDialog("主动作的用途", "", new String[]{"所有分支均不满足时执行", "分支结束后统一执行"},
                (dialog, which) -> setMainActionMode(rule, refresh, dialog, which));
    }
    /** Runs next only while the page is alive and the rule still belongs to the current car model. */
    private void runAfterCheck(AutomationStore.Rule rule, Runnable next) {
        if (!isVehicleReady()) return;
        if (!rule.vehicle.equals(CarModels.getCurrent().id)) { showToast("车型已改变，请重新打开场景"); return; }
        next.run();
    }
    /** Adds to one action path of the scene: a step of the given kind, or else one picked from the action menu. */
    private void pickAction(AutomationStore.Rule scene, String section, String kind, Runnable onDone) {
        List<String> steps = BranchNodes.resolveActions(scene, section);
        if (kind != null) { addStep(scene, kind, steps, onDone); return; }
        AutomationStore.Rule draft = cloneNode(scene);
        draft.actions = steps;
        pickAction(draft, onDone);
    }
    /** The scene sheet's frame; while a step card is dragged over it, dropHandler names where the step would go (null: refused). */
    private static final class DragFrame extends FrameLayout {
        interface DropHandler { String describe(BoundDeviceRow.DragState state, String target, boolean commit); }
        DropHandler dropHandler;
        DragFrame(Context context) { super(context); }
    }
    /** Host of the stacked scene sheets; restore brings a sheet back to the front. */
    interface SheetHost { void restore(DialogWrapper sheet); }
    private boolean hasSheetHost() { return sheetHost != null; }
    /** Once the value page is laid out, a visible value field takes the focus with the cursor after the current value. */
    private void onValueLayout(EditText valueInput, AutomationStore.PropertyRef property) {
        if (valueInput.getVisibility() != View.VISIBLE || !valueInput.isAttachedToWindow()) return;
        valueInput.requestFocus();
        valueInput.setSelection(valueInput.length());
    }
    /** Keeps the edited device bindings as this scene's binding draft; they are written when the scene is saved. */
    private void saveGesture(AutomationStore.Rule rule, Runnable afterSave, CardModel updated) {
        actionCache.put(rule.ruleId, updated);
        afterSave.run();
    }
    /** "Change trigger" in the device picker: the bindings draft stays, and the trigger type picker opens instead. */
    private void resetGesture(AutomationStore.Rule rule, CardModel config, Runnable afterSave) {
        actionCache.put(rule.ruleId, config);
        showTriggerTypePicker(rule, afterSave);
    }
    // (end of rules-A members)

    private static final class Preset {
        String text;
    }

    /** Edits the preset's text in place; an empty entry keeps the old text. */
    private final class PresetEditor {
        private final Preset preset;

        PresetEditor(Preset preset) {
            this.preset = preset;
        }

        void show() {
            EditText input = new EditText(activity);
            fillPreset(input, preset);
            new android.app.AlertDialog.Builder(activity).setView(input).setNegativeButton("取消", null)
                    .setPositiveButton("保存", (dialog, which) -> {
                        String value = input.getText().toString().trim();
                        if (!value.isEmpty()) preset.text = value;
                    }).show();
        }
    }

    private static final class RuleEditor {
        static final class Result {
            AutomationStore.Rule rule;
            CardModel snapshot;
            String next;
        }
    }

    private static final class RuleDraft {
        /** Saves the draft with its device bindings; throws when the draft store refuses it. */
        static AutomationRuleStore.RuleEntry create(Context context, AutomationStore.Rule rule, CardModel snapshot)
                throws Exception {
            if (!new AutomationRuleStore(context).saveRuleWithBindings(rule, "editor", snapshot)) {
                throw new Exception("草稿保存失败");
            }
            return new AutomationRuleStore.RuleEntry(rule, "editor", snapshot == null ? null : snapshot.toJson());
        }
    }

    interface ValuesCallback {
        void onValues(List<String> values, String source);
    }

    private void openConditionSection(DragFrame frame, AutomationStore.Rule scene, EditText nameField, DialogWrapper[] sheet) {
        dragFrame = frame;
        editConditionsAfterName(scene, nameField, sheet);
    }

    private void openActionSection(DragFrame frame, AutomationStore.Rule scene, EditText nameField, DialogWrapper[] sheet) {
        dragFrame = frame;
        saveWithRunner(scene, nameField, sheet);
    }

    /** Runs a step move; a rejected link shows its reason instead. */
    private void applyLinkResult(Runnable move) {
        try {
            move.run();
        } catch (IllegalArgumentException error) {
            showConnectError(error.getMessage());
        }
    }

    /** Orders the feature picker: exact name matches of the source first, then containing ones. */
    private int compareEntries(String source, FunctionCatalog.Binding first, FunctionCatalog.Binding second) {
        return Integer.compare(compareMatch(first, source), compareMatch(second, source));
    }

    private void applyChosenFunction(AutomationStore.Rule rule, List<FunctionCatalog.Binding> list, Runnable afterSelect,
                                     DialogInterface dialog, int which) {
        if (which >= 0 && which < list.size()) chooseFunctionAction(rule, list.get(which), afterSelect);
    }

    /** Picks an installed app for the scene to open; onPicked runs once its step is added. */
    private void editScenarioQuick(AutomationStore.Rule rule, Runnable onPicked) {
        showCloseAppDialog(rule, onPicked, false);
    }

    /** The live values of the property, shown under the target value while the dialog is open. */
    private void onValuesLoaded(DialogWrapper[] dialogs, AutomationStore.PropertyRef property, List<String> values, String source) {
        if (dialogs[0] == null || values == null || values.isEmpty()) return;
        showToast(property.displayName + " 当前：" + android.text.TextUtils.join("、", values));
    }

    private void addFunctionIfAllowed(AutomationStore.Rule rule, Runnable afterSave, FunctionCatalog.Binding binding) {
        if ("outside_talk_hold".equals(binding.action)) {
            // The hold-to-talk function needs separate press and release events, so it cannot be
            // added as a single step.
            showToast("请选择点按喊话或开始喊话，按住说话需要设备按下和松开");
            return;
        }
        chooseFunctionAction(rule, binding, afterSave);
    }

    private void addFunctionToGroup(AutomationStore.Rule rule, List<String> groupIds, FunctionCatalog.Binding binding, DialogInterface dialog, int which) {
        // The car model may have changed while the picker was open, so the rule is checked again
        // before it is modified.
        if (!rule.vehicle.equals(CarModels.getCurrent().id)) {
            showToast("车型已改变，请重新选择");
            return;
        }
        List<String> steps = BranchNodes.resolveActions(rule, groupIds.get(which));
        // Each execution group holds at most 16 steps, and adding the 17th is refused.
        if (steps.size() >= 16) {
            showToast("这条路径最多安排 16 件事，请先整理步骤");
            return;
        }
        steps.add("fn:" + binding.id);
        openRuleEditor(rule);
    }

    private void pickExtraCondition(BranchRule group, Runnable afterSave, AutomationStore.PropertyRef selected) {
        buildConditionEditor(selected, "选择需要满足的条件", "eq", "", "", false,
                spec -> addExtraCondition(group, selected, afterSave, spec));
    }

    private static void emitPayload(TextCallback receive, AutomationStore.Rule rule, String raw) {
        try {
            receive.onText(new MediaVolumeAction(rule.vehicle, MediaVolumeAction.parseVolume(raw)).toActionString());
        } catch (JSONException e) {
            // The JSON error is rethrown unchecked with only its message, so the TextCallback
            // signature stays free of checked exceptions.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private void expandEditor(Runnable[] relayout, View view) {
        this.expanded = true;
        // relayout[0] must be assigned before this listener can fire.
        relayout[0].run();
        View anchor = this.anchorView;
        if (anchor != null) {
            anchor.requestLayout();
        }
    }

    private void onRuleMenuChosen(AutomationStore.Rule rule, DialogInterface dialog, int which) {
        // The menu indexes are 0 share, 1 rename (the fall-through at the end), 2 copy, 3 delete, 4
        // details and 5 prompts and announcements.
        if (which == 0) {
            showShareDialog(rule);
            return;
        }
        if (which == 4) {
            ViewGroup column = ViewFactory.createColumn(this.activity);
            column.addView(ViewFactory.createBodyText(this.activity, describeItem(rule)));
            column.addView(ViewFactory.createBodyText(this.activity, describeKnobState(rule.ruleId)));
            showStyledDialog("场景详情", rule.name, column, null, "关闭", null);
            return;
        }
        if (which == 5) {
            VehicleSearchHelper.showSceneSettings(this.activity, rule);
            return;
        }
        if (which == 3) {
            showConfirm("删除自动执行", rule.name,
                    "绑定到它的按键将不再运行这条规则。",
                    "删除", true, () -> deleteRule(rule));
            return;
        }
        if (which == 2) {
            AutomationStore.Rule copy = cloneNode(rule);
            // The copy gets a new id so saving it does not replace the original. It starts
            // disabled with no last run until it is switched on.
            copy.ruleId = UUID.randomUUID().toString();
            copy.revision = 0L;
            copy.enabled = false;
            copy.name = rule.name + "（副本）";
            openRuleEditor(copy);
            return;
        }
        ViewGroup column = ViewFactory.createColumn(this.activity);
        EditText nameInput = ViewFactory.createTextField(this.activity, "起个好记的名字");
        nameInput.setText(rule.name);
        column.addView(nameInput);
        InputValidator.addLengthCheck(column, nameInput, 1, Integer.MAX_VALUE, "请填写场景名称");
        showStyledDialog("重命名", "只修改名称", column, "保存", "取消",
                () -> renameRule(nameInput, rule));
    }

    // Closes every open dialog except the ones to keep, then hands over the picked property.
    private void onPropertyPicked(Set<DialogWrapper> keep, TriggerCallback callback, AutomationStore.PropertyRef property) {
        // A snapshot of dialogStack is iterated, so the loop is unaffected if dismissing a dialog
        // changes the stack.
        for (DialogWrapper dialog : new ArrayList<>(this.dialogStack)) {
            if (!keep.contains(dialog)) {
                dialog.dismiss();
            }
        }
        callback.accept(property);
    }

    private void editStepAt(int index, AutomationStore.Rule rule, Runnable afterSave) {
        editBranch(rule, index, afterSave);
    }

    private static void runIfActive(DialogWrapper[] top, Runnable action) {
        // top[0] must already be set. The action is skipped once that dialog is no longer active.
        if (top[0].isShowing()) {
            action.run();
        }
    }

    private boolean submitText(EditText input, TextCallback receive) {
        String value = input.getText().toString().trim();
        // The length limit of 256 applies after trimming. Returning false signals rejection and
        // does not call receive.
        if (value.length() > 256) {
            showToast("值过长");
            return false;
        }
        receive.onText(value);
        return true;
    }

    private void openPresetEditor(String key, Preset preset) {
        new PresetEditor(preset).show();
    }
    private TextView statusText;
    private Consumer<String> resultListener;
    private CanvasView.Viewport editorState;
    private String searchQuery = "";
    private final Map<String, View> nodeEntries = new HashMap<>();

    /**
     * Branches take precedence over actions in the summary. With no branches and three actions it
     * reads as the first action's text plus " 等3步".
     */
    private String describeItem(AutomationStore.Rule rule) {
        String action = rule.branches.isEmpty()
                ? (rule.actions.isEmpty() ? "尚未选择动作" : describeAction(rule.actions.get(0)))
                : rule.branches.size() + " 个条件分支";
        if (rule.branches.isEmpty() && rule.actions.size() > 1) action += " 等" + rule.actions.size() + "步";
        return describeRule(rule) + " → " + action;
    }

    private void showDelayPicker(final TextCallback callback) {
        // Index 0 is the custom-duration entry, so the fixed durations start at index 1.
        showListDialog("延时", "到时再执行下一步；也可自行填写时长", new String[] {
                        "自定义时长", "1 秒", "2 秒", "3 秒", "5 秒", "10 秒", "30 秒",
                        "1 分钟", "5 分钟", "15 分钟", "30 分钟"},
                (dialog, which) -> onDelayChosen(callback, dialog, which));
    }

    private void showHoldDurationDialog(final AutomationStore.Rule rule, final Runnable after) {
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
        showStyledDialog("状态持续满足", "与动作里的“延时”不同", layout, "完成", "取消",
                () -> parseDelaySeconds(seconds, rule, after, error));
    }

    private void showMusicActions(final AutomationStore.Rule rule, final TextCallback callback) {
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

    private void onPresetChosen(FunctionCatalog.Binding entry, List<AutomationStore.Rule> presets,
                                DialogInterface dialog, int which) {
        // The vehicle model may change while the list is open, so the entry is checked again
        // before anything is added.
        if (!FunctionFilter.matchesCurrentModel(entry)) {
            showToast("车型已改变，请重新选择");
            return;
        }
        choosePresetPath(cloneNode(presets.get(which)), entry);
    }

    private void choosePresetPath(AutomationStore.Rule rule, FunctionCatalog.Binding entry) {
        List<String> paths = BranchNodes.allPaths(rule);
        // Labels are built in the same order as paths, so the chosen index maps straight back to a
        // path.
        List<String> labels = new ArrayList<>();
        for (String path : paths) {
            labels.add(BranchNodes.describePath(rule, path));
        }
        showListDialog("把预设加入哪条路径",
                "追加到所选路径末尾，可在画布继续调整",
                labels.toArray(new String[0]), (dialog, which) -> addFunctionToGroup(rule, paths, entry, dialog, which));
    }

    private void showConditionPicker(final BranchRule group, final AutomationStore.Rule rule,
                                     final BranchRule target, final Runnable refresh) {
        // The cap is checked on the group before the state source is picked, so a full group never
        // opens the picker.
        if (group.getConditions().size() >= 8) {
            showToast("每组执行条件最多 8 个状态条件");
            return;
        }
        pickStateSource(rule,
                c -> pickExtraCondition(target, refresh, c));
    }

    private static void addConditionRow(BranchRule target,
                                        AutomationStore.PropertyRef c, Runnable refresh, ConditionSpec spec) {
        target.children.add(BranchRule.ofCondition(
                new AutomationStore.ExtraCondition(c, spec.kind, spec.value, spec.operator, spec.label)));
        refresh.run();
    }

    private void showTriggerPicker(AutomationStore.Rule rule, Runnable refresh) {
        showStateTriggerPicker(rule, BranchUtils.copyEntry(rule.target), refresh);
    }

    private void renderConditionSummary(LinearLayout box, AutomationStore.Rule rule, Runnable[] refresh) {
        box.removeAllViews();
        BranchRule tree = rule.toBranchRule();
        int total = countConditions(tree);
        // Emptiness uses the rule's own conditions and time window, not the tree count, so a rule
        // with only a time window still gets a summary.
        boolean empty = rule.mainConditions().isEmpty() && rule.fromTime.isEmpty();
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
            collapsed.setOnClickListener(view -> expandEditor(refresh, view));
            box.addView(collapsed);
        }
    }

    private void showMatchModeDialog(final AutomationStore.Rule rule, final Runnable[] refresh) {
        showListDialog("如何判断", "按你的需要选择", new String[] {
                        "全部满足（且）", "任一满足（或）"},
                (dialog, which) -> setMatchMode(rule, refresh, dialog, which));
    }

    private void showImportPreview(AutomationShareCodec.ParsedShare share) {
        JSONObject json = share.rule;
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
        card.addView(ViewFactory.createDialogTitle(activity, share.getName()));
        card.addView(ViewFactory.createSecondaryText(activity,
                "重复触发：" + TriggerManager.describeRestartMode(settings.optString("executionPolicy", "ignore"))));
        card.addView(ViewFactory.createSecondaryText(activity,
                "触发 · " + describeTrigger(trigger) + "\n执行条件 · " + describeConditions(json)));
        JSONArray branches = json.optJSONArray("branches");
        // Set when any branch carries conditions or actions that must be re-matched on this car.
        boolean branchNeedsMatching = false;
        if (branches != null && branches.length() > 0) {
            // "allBranches" true runs every matching branch in order; false stops at the first
            // matching branch.
            card.addView(ViewFactory.createDialogTitle(activity,
                    json.optBoolean("allBranches")
                    ? "所有满足的分支按顺序执行"
                    : "只执行首个满足的分支"));
            for (int b = 0; b < branches.length(); b++) {
                JSONObject branch = branches.optJSONObject(b);
                JSONArray branchActions = branch.optJSONArray("actions");
                card.addView(ViewFactory.createDialogTitle(activity,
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
            card.addView(ViewFactory.createDialogTitle(activity,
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
            card.addView(ViewFactory.createDialogTitle(activity, "变量与状态 · 从初始值开始"));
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
        showDialog("吉+规则导入预览",
                CarModels.getCurrent().name + " · 触发／执行条件／动作", content,
                "按本车匹配并继续", "返回", () -> refreshAndSkip(share));
    }

    /**
     * The slot can still be null if no dialog was stored yet. The dismiss is skipped then, but the
     * action still runs.
     */
    private static void dismissAndRun3(DialogWrapper[] dialog, Runnable action) {
        if (dialog[0] != null) dialog[0].dismiss();
        action.run();
    }

    private void chooseStepAction(AutomationStore.Rule rule, EditText field,
                                  DialogWrapper[] dialog, int which) {
        switchStepEditor(rule, field,
                dialog, (r, refresh) -> editStepAt(which, r, refresh));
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

    private static void setMatchMode(AutomationStore.Rule rule, Runnable[] refresh, android.content.DialogInterface d, int which) {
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
                                        AutomationStore.PropertyRef condition, boolean matrix,
                                        List ids, String[] matrixLabels,
                                        List matrixIds, TextView status,
                                        List matrixState) {
        store.updateExpectedValue(target, labels, condition, matrix, ids, matrixLabels, matrixIds, status, matrixState);
    }

    /**
     * Unlike onRecordPicked, this routes the chosen record through renameProperty before the
     * callback gets it.
     */
    private void onRecordChoice(List<EvccPropertyRecord> records, DialogWrapper[] input,
                                TriggerCallback callback,
                                android.content.DialogInterface d, int which) {
        EvccPropertyRecord record = records.get(which);
        renameProperty(input[0], toPropertyRef(record), callback::accept);
    }

    private void onRecordPicked(TriggerCallback callback, List<EvccPropertyRecord> records,
                                DialogInterface dialog, int which) {
        callback.accept(toPropertyRef(records.get(which)));
    }

    private void onRecordSelected(DialogWrapper source, List<EvccPropertyRecord> records,
                                  TriggerCallback callback, DialogInterface dialog, int which) {
        renameProperty(source, toPropertyRef(records.get(which)), callback::accept);
    }

    /**
     * Steps are appended to the end of the rule's actions, and the refresh runs after the list has
     * changed.
     */
    private static void appendStepEntry(AutomationStore.Rule rule, Runnable refresh, String step) {
        rule.actions.add(step); refresh.run();
    }

    private static void appendActionStep(AutomationStore.Rule rule, Runnable refresh, String step) {
        rule.actions.add(step); refresh.run();
    }

    private static final class ConditionTriggerHolder {
    }

    /**
     * 实时查询返回后，只在查询框仍打开时显示结果并列出可读属性。
     */
    private void showPropertyChoices(boolean[] querying, String expectedVehicleId, DialogWrapper[] dialogHolder, TextView status, TriggerCallback callback, List<EvccPropertyRecord> records, String failureReason) {
        // The flag is cleared before the checks below, so a result that arrives after the dialog
        // closed or the vehicle changed still lets the next query start.
        querying[0] = false;
        // The result is dropped if the current vehicle is no longer the one queried, the activity
        // is going away, or the query dialog is closed.
        if (!isUiAlive()
                || !expectedVehicleId.equals(CarModels.getCurrent().id)
                || activity.isFinishing()
                || activity.isDestroyed()
                || dialogHolder[0] == null
                || !dialogHolder[0].isShowing()) {
            return;
        }
        // A failure takes precedence over any records passed with it.
        if (failureReason != null) {
            status.setText("暂时无法完成实时读取。请先确认 EVCC 已启动并授权，再点查询。\n具体原因：" + failureReason);
            return;
        }
        List<EvccPropertyRecord> usable = filterRecords(records);
        // An empty catalogue means the name matched nothing, while records with no usable entries
        // mean the items were found but their values could not be read. Each case gets its own
        // message.
        if (records == null || records.isEmpty()) {
            status.setText("本车没有找到这个状态。可以换个中文名称再查，或选择其他方案。");
            return;
        }
        if (usable.isEmpty()) {
            status.setText("EVCC 实时目录已找到 " + records.size() + " 项，但当前值都未成功读取。请稍后重试，或检查对应数据源是否已连接。");
            return;
        }
        // For example, 3 usable out of 5 records reads "3 项可选，另有 2 项当前不可读。".
        status.setText("实时读取成功：" + usable.size() + " 项可选"
                + (usable.size() < records.size() ? "，另有 " + (records.size() - usable.size()) + " 项当前不可读。" : "。"));
        String[] names = new String[usable.size()];
        String[] hints = new String[usable.size()];
        for (int i = 0; i < usable.size(); i++) {
            EvccPropertyRecord record = usable.get(i);
            names[i] = record.descriptor.name;
            // The area name is appended only when it is non-empty, so items with the same name in
            // different areas can be told apart.
            hints[i] = dirty
                    ? describeProperty(record)
                    : "当前：" + formatPropertyValue(record) + (record.descriptor.areaName == null || record.descriptor.areaName.isEmpty() ? "" : " · " + record.descriptor.areaName);
        }
        showListDialog("选择本车属性", "选要观察的状态；同名项目请核对区域。取消后可换词查询。", names, hints,
                (chooser, which) -> onRecordSelected(dialogHolder[0], usable, callback, chooser, which));
    }

    private void saveEditedText(AutomationStore.Rule rule, EditText editor, DialogWrapper[] dialogHolder) {
        switchStepEditor(rule, editor, dialogHolder, (created, refresh) -> showManageBranches(created, refresh));
    }

    private void updateRunStatus(AutomationStore.Rule rule, TextView label, String text) {
        if (activity.isDestroyed()) return;
        // Empty text is not cached, so the last real state for this rule is kept while the label
        // shows the default wording.
        if (!text.isEmpty()) cachedStates.put(rule.ruleId, text);
        label.setText(text.isEmpty() ? "已开始运行；条件不满足时会跳过" : text);
    }

    private void commitScene(AutomationStore.Rule rule, Runnable refresh) {
        saveRuleThen(rule, refresh);
    }

    /** 按 canonicalId 在当前车型的实时目录里重新匹配导入的属性。 */
    private void loadPropertyByCanonicalId(long canonicalId, String selectedName, String expectedVehicleId, TextView status, DialogWrapper dialog, TriggerCallback callback, List<EvccPropertyRecord> records, String failureReason) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        List<EvccPropertyRecord> matches = new ArrayList<>();
        if (records != null) {
            for (EvccPropertyRecord item : records) {
                // Null records and null descriptors are skipped. Only exact canonicalId matches
                // count.
                if (item != null && item.descriptor != null && item.descriptor.canonicalId == canonicalId) matches.add(item);
            }
        }
        List<EvccPropertyRecord> usable = filterRecords(matches);
        // With no failure, the reason tells "no such property in this model" apart from "found but
        // unreadable". Either way the user is sent to the manual mapping editor, keyed by
        // "EVCC导入/<name>/<id>".
        if (failureReason != null || usable.isEmpty()) {
            String reason;
            if (failureReason == null) reason = matches.isEmpty() ? "当前车型目录未找到匹配属性" : "找到属性但当前值不可读";
            else reason = failureReason(failureReason, records);
            buildPropertyMappingEditor("EVCC导入/" + selectedName + "/" + canonicalId, expectedVehicleId, status, dialog, callback, reason, records);
        } else if (usable.size() == 1) {
            callback.accept(toPropertyRef(usable.get(0)));
        } else {
            String[] values = new String[usable.size()];
            String[] details = new String[usable.size()];
            for (int i = 0; i < usable.size(); i++) {
                values[i] = usable.get(i).descriptor.name;
                details[i] = describeProperty(usable.get(i));
            }
            showListDialog("选择导入属性区域", "已按当前车型重新读取", values, details, (chooser, which) -> onRecordPicked(callback, usable, chooser, which));
        }
    }

    /** 步骤之间的虚线分隔。 */
    private View buildDashedDivider() {
        FrameLayout holder = new FrameLayout(ViewFactory.themedContext(activity));
        View line = new View(ViewFactory.themedContext(activity));
        line.setBackgroundResource(R.drawable.bg_auto_preview_dash);
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 2));
        lineParams.gravity = Gravity.CENTER_VERTICAL;
        lineParams.topMargin = ViewFactory.dpToPx(activity, 18);
        holder.addView(line, lineParams);
        return holder;
    }

    /** 列出当前车型的场景草稿；没有草稿时交给 onDraftsEmpty。 */
    private void showSceneDrafts() {
        // Drafts are loaded only for the current vehicle model.
        List<AutomationRuleStore.RuleEntry> drafts = new AutomationRuleStore(activity).listRulesForVehicle(CarModels.getCurrent().id);
        if (drafts.isEmpty()) {
            onDraftsEmpty();
            return;
        }
        String[] names = new String[drafts.size()];
        String[] hints = new String[drafts.size()];
        for (int i = 0; i < drafts.size(); i++) {
            names[i] = drafts.get(i).rule.name;
            hints[i] = "已保存草稿 · 不会运行";
        }
        showListDialog("场景草稿", "选择一条继续编辑或删除", names, hints,
                (chooser, which) -> onDraftClick(drafts, chooser, which));
    }

    private void showScenePicker(FunctionCatalog.Binding press) {
        // Any failure while loading the rules becomes a toast, not a crash.
        try {
            List<AutomationStore.Rule> rules = ruleStore.loadOrderedRules(CarModels.getCurrent().id);
            if (rules.isEmpty()) {
                showToast("还没有场景，请选择新建场景");
                return;
            }
            String[] names = new String[rules.size()];
            for (int i = 0; i < names.length; i++) names[i] = rules.get(i).name;
            showListDialog("选择要添加的场景", "保留原有步骤；只修改草稿，确认保存后才生效", names,
                    (picker, which) -> onPresetChosen(press, rules, picker, which));
        } catch (Exception exception) {
            showToast("场景暂不可读，请稍后重试");
        }
    }

    private void askMediaVolume(AutomationStore.Rule rule, String current, TextCallback callback) {
        showLimitedTextDialog("媒体音量设为",
                "填写本车音量整数；需先在媒体音量设置选择音量组", current,
                value -> emitPayload(callback, rule, value));
    }

    /** 添加动作菜单的选择；序号 2 之后的项目整体前移一位。 */
    private void onActionChosen(AutomationStore.Rule rule, Runnable andThen, DialogInterface dialog, int which) {
        // Indices 16, 15, 14 and 2 are handled on the raw menu position, before the shift below.
        if (which == 16) {
            showListDialog("Say 播报 / 音频编号",
                    "适配 8295 平台的领克及部分银河，具体以实车为准。Say 后台喊话请在功能中心添加开始／停止，仅供手动使用。",
                    BroadcastPolicy.actionTypeNames(), (chooser, choice) -> chooseRepeatMode(rule, andThen, chooser, choice));
            return;
        }
        if (which == 15) {
            showMusicActions(rule, value -> appendAction(rule, andThen, value));
            return;
        }
        if (which == 14) {
            askMediaVolume(rule, "", value -> addNamedItemAndRun(rule, andThen, value));
            return;
        }
        if (which == 2) {
            MainActivity self = ViewFactory.asMainActivity(activity);
            if (self != null) self.showPicker(picked -> addActionToScene(rule, andThen, picked));
            return;
        }
        // Raw positions above 2 are shifted down one. For example, raw 3 becomes 2 (app-home), raw
        // 4 becomes 3 (delay), and raw 13 becomes 12 (rule target).
        if (which > 2) which--;
        if (which == 0) showCloseAppDialog(rule, andThen, false);
        else if (which == 1) addBlankAction(rule, andThen);
        else if (which == 2) { rule.actions.add("app-home"); andThen.run(); }
        else if (which == 3) showDelayPicker(value -> appendActionStep(rule, andThen, value));
        else if (which == 4) pickAutomationToRun(rule, andThen);
        else if (which == 5) {
            MainActivity self = ViewFactory.asMainActivity(activity);
            if (self != null) self.showAudioOptions(picked -> addFunctionIfAllowed(rule, andThen, picked));
        }
        else if (which == 8) showCloseAppDialog(rule, andThen, true);
        else if (which == 9) offerLightPresets(rule, andThen);
        else if (which == 10) createVariableEditor().editAction(rule, null, value -> appendAction(rule, andThen, value));
        else if (which == 11) createVariableEditor().editRepeat(rule, null, value -> appendStepEntry(rule, andThen, value));
        else if (which == 12) pickRuleTarget(rule, andThen);
        else {
            // After the shift this branch receives 6 and 7, which are raw positions 7 and 8. Only
            // 6 produces a spoken reminder and every other value produces a notice.
            showReminderEditor(rule, which == 6 ? "automation-say:" : "automation-notice:", andThen);
        }
    }

    private void onChangeModeChosen(AutomationStore.Rule rule, Runnable refresh, DialogInterface dialog, int which) {
        // Position 0 selects "changed". Any other position selects "equals".
        resetStepState(rule, which == 0 ? "changed" : "equals", refresh);
    }

    private void onPropertyPicked(BranchRule root, Runnable refresh, AutomationStore.PropertyRef property) {
        showAttributeChangeEditor(property, "5", spec -> addConditionRow(root, property, refresh, spec));
    }

    private static void runOnTap(Runnable callback, View ignored) { callback.run(); }

    /** 替换规则中指定位置的步骤，写回后刷新。 */
    private static void replaceStep(AutomationStore.Rule rule, int index, Runnable[] refreshHolder, AutomationStore.ExtraCondition step) {
        List<AutomationStore.ExtraCondition> steps = rule.mainConditions();
        // The index must lie within the rule's current steps. refreshHolder[0] must already be set
        // before this runs.
        steps.set(index, step);
        BranchUtils.applySteps(rule, steps);
        refreshHolder[0].run();
    }

    private boolean queryPropertyByName(TextView status, EditText input, boolean[] querying, String expectedVehicleId, DialogWrapper[] dialogHolder, TriggerCallback callback) {
        // Checks that fail here return before the busy flag is set, so a missing service or a
        // blank name never blocks later queries.
        if (knobService == null) {
            status.setText("吉+后台还没有准备好，请稍后再点查询。");
            return false;
        }
        String selectedName = input.getText().toString().trim();
        if (selectedName.isEmpty()) {
            status.setText("先输入一个名称，例如空调，再点查询。");
            return false;
        }
        // Only one request runs at a time. The flag is cleared in showPropertyChoices when the
        // reply arrives.
        if (querying[0]) return false;
        querying[0] = true;
        status.setText("正在读取，请稍候…");
        knobService.requestProperties(selectedName, (records, failure) -> showPropertyChoices(querying, expectedVehicleId, dialogHolder, status, callback, records, failure));
        // Returns false on every path.
        return false;
    }

    private void disableScene(AutomationStore.Rule rule, Runnable refresh) {
        applyScene(rule, false, refresh);
    }

    private static void runOnTapNoArgs(Runnable callback, View ignored) { callback.run(); }

    private static void dismissAndDeliver3(DialogWrapper[] dialogHolder, ResultCallback callback, ConditionSpec spec) {
        DialogWrapper current = dialogHolder[0];
        // The dialog is dismissed before the callback runs, and an empty holder is tolerated.
        if (current != null) current.dismiss();
        callback.accept(spec);
    }

    /**
     * 步骤标题：序号圆圈、图标、标题和说明。
     */
    private View buildStepHeader(int step, int iconRes, String title, String description) {
        LinearLayout section = ViewFactory.createColumn(activity);
        section.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout badgeHolder = new FrameLayout(ViewFactory.themedContext(activity));
        TextView badge = new TextView(ViewFactory.themedContext(activity));
        badge.setText(String.valueOf(step));
        badge.setTypeface(null, Typeface.BOLD);
        badge.setTextColor(activity.getResources().getColor(R.color.white));
        badge.setGravity(Gravity.CENTER);
        badge.setBackgroundResource(R.drawable.bg_auto_step_circle);
        MenuRowStyler.applyTextSize(badge, R.dimen.car_text_secondary);
        badgeHolder.addView(badge, new FrameLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 40),
                ViewFactory.dpToPx(activity, 40),
                Gravity.CENTER));
        section.addView(badgeHolder, new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 36), ViewFactory.dpToPx(activity, 36)));

        ImageView icon = new ImageView(ViewFactory.themedContext(activity));
        icon.setImageResource(iconRes);
        icon.setColorFilter(activity.getResources().getColor(R.color.auto_when), PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 40), ViewFactory.dpToPx(activity, 40));
        iconParams.topMargin = ViewFactory.dpToPx(activity, 8);
        section.addView(icon, iconParams);

        TextView name = ViewFactory.createDialogTitle(activity, title);
        name.setGravity(Gravity.CENTER);
        MenuRowStyler.applyTextSize(name, R.dimen.car_text_secondary);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = ViewFactory.dpToPx(activity, 6);
        section.addView(name, nameParams);

        TextView settings = ViewFactory.createSecondaryText(activity, description);
        settings.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        settingsParams.topMargin = ViewFactory.dpToPx(activity, 4);
        section.addView(settings, settingsParams);
        return section;
    }

    private void showExecutionDetail(JSONObject entry) {
        if (entry == null) return;
        LinearLayout detail = ViewFactory.createColumn(activity);
        detail.addView(ViewFactory.createBodyText(activity, AutomationHistory.normalizeMessage(entry)));
        // A missing "at" field reads as 0 and formats as the epoch. The pattern gives text such as
        // "03-07 14:05:09".
        String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(entry.optLong("at")));
        detail.addView(ViewFactory.createSecondaryText(activity, time + " · " + entry.optString("origin")));
        DialogWrapper[] holder = new DialogWrapper[]{null};
        try {
            // If the rule cannot be resolved from the entry, the exception message is shown in
            // place of the edit tile.
            AutomationStore.Rule current = findActionFromJson(entry);
            String oldName = entry.optString("name");
            if (!current.name.equals(oldName)) {
                detail.addView(ViewFactory.createSecondaryText(activity, "当前名称：" + current.name));
            }
            // The tile reads holder when it is tapped, not when it is built. By then holder has
            // been filled with the dialog created below.
            addTile(detail, "编辑此自动化", "打开当前规则；这条历史执行记录会保留", () -> importRuleJson(entry, holder));
        } catch (Exception exception) {
            detail.addView(ViewFactory.createSecondaryText(activity, exception.getMessage()));
        }
        holder[0] = showStyledDialog("执行详情",
                (AutomationHistory.isSuccess(entry) ? "成功 · " : "失败 · ") + entry.optString("name"),
                detail, null, "关闭", null);
    }

    /**
     * 只有一项时直接选用；多项时列出供用户核对区域。
     */
    private void chooseProperty(String query, List<EvccPropertyRecord> records, DialogWrapper dialog, TriggerCallback callback) {
        // A single record is applied directly without showing a list. Several records are listed
        // with their current value or their full description, depending on dirty.
        if (records.size() == 1) {
            renameProperty(dialog, toPropertyRef(records.get(0)), callback::accept);
            return;
        }
        String[] names = new String[records.size()];
        String[] descriptions = new String[records.size()];
        for (int i = 0; i < records.size(); i++) {
            EvccPropertyRecord item = records.get(i);
            names[i] = item.descriptor.name;
            descriptions[i] = dirty
                    ? describeProperty(item)
                    : "当前：" + formatPropertyValue(item) + (item.descriptor.areaName == null || item.descriptor.areaName.isEmpty() ? "" : " · " + item.descriptor.areaName);
        }
        showListDialog("选择“" + query + "”", "本车实时目录找到多项；同名项目请核对区域", names, descriptions,
                (chooser, which) -> onRecordSelected(dialog, records, callback, chooser, which));
    }
    private void showSayDialog(String action, String current, TextCallback callback) {
        String hint = BroadcastPolicy.actionHint(action);
        ViewGroup body = ViewFactory.createColumn(activity);
        String title;
        String subtitle;
        MainActivity.ActionCallback confirm;
        if (BroadcastPolicy.isSimpleAction(action)) {
            EditText text = ViewFactory.createTextField(activity, hint); text.setText(current); body.addView(text);
            InputValidator.addCheck(body, () -> validateActionValue(action, text));
            // Simple actions get an editable, validated field. The others only show the hint and
            // confirm.
            title = "Say " + BroadcastPolicy.actionLabel(action); subtitle = hint + " · 适配 8295 平台的领克及部分银河，具体以实车为准";
            confirm = () -> trySubmitActionValue(callback, action, text);
        } else { body.addView(ViewFactory.createBodyText(activity, hint)); title = "Say " + BroadcastPolicy.actionLabel(action); subtitle = "适配 8295 平台的领克及部分银河，具体以实车为准"; confirm = () -> deliverText(callback, action); }
        showStyledDialog(title, subtitle, body, "完成", "取消", confirm);
    }
    private void showStepMenu(int[] index, List steps, AutomationStore.Rule rule, LinearLayout container, Runnable redraw, String tag, Runnable returnBack, View v) {
        // The index is read once, and the callback uses this captured value even if index[0]
        // changes later.
        int i = index[0];
        String label = "调整第 " + (i + 1) + " 步", action = describeAction((String) steps.get(i));
        // Skipped rules lack the sixth option, so index 5 only exists for rules that are not
        // skipped.
        String[] options = rule.extraFlag ? new String[]{"修改这一步的参数", "更换这一步", "上移一步", "下移一步", "移除这一步"} : new String[]{"修改这一步的参数", "更换这一步", "上移一步", "下移一步", "移除这一步", "移动到其他执行组"};
        ActionStore self = this;
        showListDialog(label, action, options, (dialog, which) -> self.handleListItemAction(rule, steps, i, container, redraw, tag, returnBack, dialog, which));
    }
    /**
     * Deletes history only for the current vehicle and clears carKey before the log refresh.
     */
    private void resetToDefault(AutomationHistory store) { store.deleteByVehicle(CarModels.getCurrent().id); carKey = ""; refreshLog(true); }
    private static void removeNode(BranchRule group, BranchRule child, Runnable rebuild) { group.children.remove(child); rebuild.run(); }
    private void editTriggerCondition(AutomationStore.Rule rule, Runnable back) {
        if ("changed".equals(rule.type)) { editChangeCondition(rule, back); return; }
        AutomationStore.PropertyRef trigger = BranchUtils.copyEntry(rule.target);
        openConditionPicker(trigger, "修改触发条件", rule.operator, rule.value, rule.value2, rule.valueLabel, false,
            spec -> applyTriggerFields(rule, trigger, back, spec));
    }
    private void pickTimeWindow(AutomationStore.Rule rule, Runnable[] refresh) {
        showListDialog("什么时间可以执行", "时间窗口与整个条件组合同时满足", new String[]{"全天", "白天 06:00～18:00", "夜间 18:00～06:00", "自己选时间"}, (dialog, which) -> pickTimeRange(rule, refresh, dialog, which));
    }
    private void showConditionMenu(AutomationStore.ExtraCondition condition, AutomationStore.Rule rule, int index, Runnable[] item) {
        showListDialog("修改条件", PropertyHelper.describeField(condition.property), new String[]{"修改条件", "更换状态来源", "状态持续满足", "移除这个条件"},
            (dialog, which) -> handleConditionAction(condition, rule, index, item, dialog, which));
    }

    private static void notifyResult(TriggerCallback callback, DelayCodec.SharedVariable variable) { callback.accept(variable.toCondition()); }
    private void bindSaveCallback(AutomationStore.Rule rule, EditText nameInput, DialogWrapper[] dialogHolder) { switchStepEditor(rule, nameInput, dialogHolder, (selected, back) -> showRunSettings(selected, back)); }

    private static void addSelectedOption(AutomationStore.Rule rule, FunctionCatalog.Binding displayEntry, List options, Runnable redraw, android.content.DialogInterface dialog, int which) {
        rule.actions.add(AutomationStore.buildFixedSlot(displayEntry.id, (String) options.get(which))); redraw.run();
    }

    private boolean validateAndApply(EditText input, AutomationStore.PropertyRef condition, String[] preset, String defaultLabel, String selectedValue, ResultCallback callback, TextView status) {
        // toEvccValue is called only to check that the text converts to the condition's data type;
        // its result is discarded. On failure the message goes to the status line and false is
        // returned. Label order: a non-empty preset wins, then the default label if the value is
        // still the selected one, else the display form. With default "开" and selected "1", typing
        // "1" keeps "开" and typing "2" shows the display value.
        String value = input.getText().toString().trim(); try { AutomationPropertyAction.toEvccValue(value, condition.dataType); String label = !preset[0].isEmpty() ? preset[0] : defaultLabel.isEmpty() || !value.equals(selectedValue) ? describeValue(condition, value) : defaultLabel; condition.nativeStatus = false; callback.accept(new ConditionSpec("eq", value, "", label)); return true; } catch (Exception e) { status.setText(e.getMessage()); }
        return false;
    }
    private String describeProperty(EvccPropertyRecord item) {
        // A missing record or descriptor yields a fixed message. A non-empty resolved source is
        // shown in place of the descriptor's source. The unit is the trailing text of the display
        // value and is omitted when empty.
        if (item == null || item.descriptor == null) return "EVCC 未返回属性描述"; String source = item.resolvedSource != null && !item.resolvedSource.isEmpty() ? item.resolvedSource : item.descriptor.source; String unit = item.value == null ? "" : ConditionRuleMatcher.extractTrailingText(item.value.displayValue);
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

    private void showDurationDialog(AutomationStore.Rule rule, Runnable back) {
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
        InputValidator.addDecimalRangeCheck(body, delay, 1000L, 3_600_000L, "请填写 1～3600 秒");
        showStyledDialog("顺序触发 · 先 A 后 B", "完成后仍需保存场景", body, "完成", "取消", () -> applyDelayInput(draft, delay, rule, back));
    }
    private static void appendActions(AutomationStore.Rule rule, AutomationStore.Rule selected, Runnable redraw) { rule.elseActions.addAll(selected.actions); redraw.run(); }
    private static boolean hasPrefix(String prefix, String value) { return value.startsWith(prefix); }

    private void handleNodeMenu(BranchRule parent, BranchRule child, Runnable redraw, DialogInterface dialog, int which) {
        int index = parent.children.indexOf(child);
        // Option 0 swaps with the previous child and option 1 with the next one, matching the
        // order in showGroupMenu. The index is taken before either confirm dialog, so the later
        // callbacks act on the position the child held when the menu was chosen.
        if (which < 2) { BranchUtils.swapItems(parent.children, index, index + (which == 0 ? -1 : 1)); redraw.run(); }
        if (which == 2) showConfirm("展开到父组？", "组内条件将按父组方式判断", "这可能改变组合含义，请核对组合结果。", "展开", false, () -> replaceGroup(parent, index, child, redraw));
        if (which == 3) showConfirm("删除整个条件组？", "同时移除组内所有条件", "仅修改草稿，保存整条规则后生效。", "删除", true, () -> removeNode(parent, child, redraw));
    }

    private void openHoldDurationEditor(AutomationStore.Rule rule, Runnable back) { showHoldDurationDialog(rule, back); }

    private void renderGroupSection(LinearLayout root, PopupUpdater summary, BranchRule group, AutomationStore.Branch actionSlot, Runnable[] back, AutomationStore.Rule draft) {
        root.removeAllViews(); summary.refresh(root, group.getConditions().size()); addBranchRow(root, actionSlot, back[0]); root.addView(ViewFactory.createBodyText(activity, "同组可选择全部满足或任一满足，组与组也按父组的方式判断。最多 3 层、8 个状态条件。")); addConditionGroup(draft, root, group, group, null, 1, "1", back[0]); root.addView(ViewFactory.createDialogTitle(activity, "组合结果")); root.addView(ViewFactory.createBodyText(activity, describeCondition(group)));
        String timeText = draft.fromTime.isEmpty() ? "全天都可以" : draft.fromTime + " 至 " + draft.untilTime; ActionStore self = this; addTile(root, "只在某个时间段", timeText, () -> self.pickTimeWindow(draft, back));
    }

    private static void applyConditionResult(AutomationStore.Rule rule, AutomationStore.PropertyRef selected, Runnable[] back, ConditionSpec spec) {
        // The first condition fills the rule's own condition fields and later ones go to
        // extraConditions. The spec's operator field is stored as the second value in both cases.
        if (rule.condition == null) { rule.condition = selected; rule.conditionOperator = spec.kind; rule.conditionValue = spec.value; rule.conditionValue2 = spec.operator; rule.conditionValueLabel = spec.label; }
        else rule.extraConditions.add(new AutomationStore.ExtraCondition(selected, spec.kind, spec.value, spec.operator, spec.label)); back[0].run();
    }

    private void chooseSource(TriggerCallback callback, AutomationStore.Rule rule, android.content.DialogInterface dialog, int which) {
        // These indexes must follow the order of the source menu that calls this method. Any other
        // value falls through to the device picker, which opens only when the activity is a
        // MainActivity.
        if (which == 4) { callback.accept(JiListenPlaybackState.createDescriptor()); return; }
        if (which == 0) { pickVehicleState(callback); return; }
        if (which == 1) { createVariableEditor().pickVariable(rule, variable -> notifyResult(callback, variable)); return; }
        if (which == 3) { createDialogFactory().showPointEditor(null, callback::accept); return; }
        MainActivity main = ViewFactory.asMainActivity(activity); if (main != null) MijiaDevicePicker.openForPick(main, store, callback::accept);
    }

    private void onConfirmClick(AutomationStore.Rule rule, EditText input, TextView status, DialogWrapper dialog, View view) { if (saveScene(rule, input, status, dialog)) dialog.dismiss(); }

    /**
     * Posting to the decor view runs showAdbSetup after the current UI work. The method returns
     * true even when main is null.
     */
    private static boolean refreshActivity(MainActivity main) { if (main != null) main.getWindow().getDecorView().post(main::showAdbSetup); return true; }

    // While the dialog is still open, copy the enum options of the first record matching the selected property.
    private static void loadEnumOptions(DialogWrapper[] dialogHolder, AutomationStore.PropertyRef selected, List records, String source) {
        DialogWrapper dialog = dialogHolder[0]; if (dialog == null || !dialog.isShowing() || records == null) return;
        // A record matches only when id and area are equal and the selected source equals both the
        // resolved source and the descriptor source. The aliases are replaced, not merged, so a
        // match without enum options leaves them empty. Only the first match is used.
        for (Object value : records) { EvccPropertyRecord item = (EvccPropertyRecord) value; if (item.descriptor != null && selected.id == item.descriptor.canonicalId && selected.area == item.descriptor.areaId && selected.source.equals(item.resolvedSource) && selected.source.equals(item.descriptor.source)) { selected.extraValues.clear(); if (item.descriptor.enumOptions != null) selected.extraValues.addAll(item.descriptor.enumOptions); return; } }
    }
    private String failureReason(String reason, List<EvccPropertyRecord> items) { return reason == null || reason.isEmpty() ? "未收到具体失败原因" : reason; }

    private int badgeColor(NodeKind kind) {
        switch (kind) { case WHEN: return activity.getResources().getColor(R.color.auto_when); case LOGIC: return activity.getResources().getColor(R.color.auto_logic); case BRANCH: return activity.getResources().getColor(R.color.auto_branch); case THEN: return activity.getResources().getColor(R.color.auto_then); case ELSE: return activity.getResources().getColor(R.color.auto_else); default: return activity.getResources().getColor(R.color.auto_settings); }
    }
    private void createEqualityCheck(String atom, String title, String value) { dismissActiveDialog(); AutomationStore.Rule rule = new AutomationStore.Rule(); rule.vehicle = CarModels.getCurrent().id; rule.type = "equals"; rule.name = atom; ActionStore self = this; pickVehicleStatus(title, "直接点查询，再选择对应座位的占用状态。", condition -> self.setPresenceValue(rule, value, condition)); }
    private void showLimitedTextDialog(String title, String clue, String current, TextCallback callback) {
        ViewGroup body = ViewFactory.createColumn(activity); EditText input = ViewFactory.createTextField(activity, clue); input.setText(current); body.addView(input); TextView status = ViewFactory.createSecondaryText(activity, ""); body.addView(status); InputValidator.addLengthCheck(body, input, 1, 200, "请填写 1～200 个字"); showStyledDialog(title, clue, body, "完成", "取消", () -> submitText(callback, input, status));
    }

    /**
     * The action is serialized and parsed back before it is added, so an action that cannot be
     * read back never reaches the rule. A vehicle switch since the rule was opened blocks the add.
     */
    private void addGeneratedAction(AutomationStore.Rule rule, AutomationStore.PropertyRef selected, Runnable back, ConditionSpec spec) { if (!rule.vehicle.equals(CarModels.getCurrent().id)) { showToast("车型已切换，请返回当前车型重新添加动作"); return; } try { String action = new AutomationPropertyAction(selected, rule.vehicle, spec.value, spec.label).toJson(); AutomationPropertyAction.parse(action); rule.actions.add(action); back.run(); } catch (Exception e) { showToast(e.getMessage()); } }
    private static boolean matchesPrefix(String prefix, String value) { return value.startsWith(prefix); }
    private void showGroupMenu(String label, BranchRule parent, BranchRule child, Runnable redraw) {
        ActionStore self = this; showListDialog("整理条件组", label, new String[]{"上移", "下移", "展开到父组", "删除整个组"}, (dialog, which) -> self.handleNodeMenu(parent, child, redraw, dialog, which));
    }
    private boolean saveName(AutomationStore.Rule rule, EditText input, Runnable back) { rule.target.displayName = input.getText().toString().trim(); new PropertyOverrideStore(activity).saveDisplayName(rule.vehicle, rule.target, rule.target.displayName); back.run(); return true; }

    private boolean copyGroupInto(BranchRule root, AutomationStore.Rule target, AutomationStore.Rule source, Runnable back) {
        // validateExecutable runs first, so an invalid tree throws before the target is touched.
        // Existing steps are then cleared and an empty root stores no tree at all. On failure
        // false is returned with a toast.
        try { root.validateExecutable(); BranchUtils.applySteps(target, Collections.emptyList()); target.conditionTree = root.children.isEmpty() ? null : root.normalize(); target.anyCondition = root.orLogic; target.fromTime = source.fromTime; target.untilTime = source.untilTime; back.run(); return true; }
        catch (Exception e) { showToast(e.getMessage()); return false; }
    }

    private void chooseCondition(AutomationStore.Rule rule, Runnable[] back, AutomationStore.PropertyRef selected) {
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
    private Runnable onClose;

    /**
     * Locale.ROOT keeps the digits and fields locale-independent, and Z appends the numeric offset
     * such as "+0800".
     */
    private String buildReport(String car, String appInfo, String evccInfo, String detail, List<EvccPropertyRecord> records) {
        return "\u8f66\u578b\uff1a" + car +
               "\n\u5409+\uff1a" + getPackageVersion(activity.getPackageName()) +
               "\nEVCC\uff1a" + getPackageVersion("com.valrivex.evcc") +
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
        TextView chip = ViewFactory.createButton(activity, text, bold);
        MenuRowStyler.applyTextSize(chip, R.dimen.car_text_body);
        chip.setMinHeight(ViewFactory.dpToPx(activity, 56));
        chip.setMinWidth(ViewFactory.dpToPx(activity, 88));
        chip.setPadding(
                ViewFactory.dpToPx(activity, 16),
                ViewFactory.dpToPx(activity, 10),
                ViewFactory.dpToPx(activity, 16),
                ViewFactory.dpToPx(activity, 10));
        return chip;
    }

    private interface IndexCallback {
        void accept(TextView view);
    }

    /**
     * "manual" and an empty trigger type open their own pickers. Otherwise triggerType must be
     * non-null, or isEmpty throws.
     */
    private void showTriggerMenu(AutomationStore.Rule rule, Runnable updateCard) {
        if ("manual".equals(rule.type)) {
            editGesture(rule, updateCard);
            return;
        }
        if (rule.type.isEmpty()) {
            showTriggerTypePicker(rule, updateCard);
            return;
        }
        LinearLayout box = ViewFactory.createColumn(activity);
        box.addView(ViewFactory.createBodyText(activity, describeRule(rule)));
        DialogWrapper[] dialog = new DialogWrapper[1];
        Runnable after = () -> dismissAndRun(dialog, updateCard);
        addTile(box, "\u4fee\u6539\u5f53\u524d\u89e6\u53d1\u53c2\u6570", "\u4fdd\u7559\u5df2\u6709\u89e6\u53d1\u7c7b\u578b\u4e0e\u5c5e\u6027", () -> startEntry(rule, after));
        // Only "equals" triggers offer the hold duration; a holdSeconds of 0 shows a hint in place
        // of a value.
        if ("equals".equals(rule.type)) {
            addTile(box, "\u72b6\u6001\u6301\u7eed\u6ee1\u8db3",
                    rule.holdMs == 0 ? "\u53ef\u8bbe\u7f6e\uff1a\u8fde\u7eed\u6ee1\u8db3\u591a\u5c11\u79d2\u624d\u89e6\u53d1" : formatSeconds(rule.holdMs) + " \u79d2\uff1b\u4e2d\u65ad\u540e\u91cd\u65b0\u8ba1\u65f6",
                    () -> showHoldDurationDialog(rule, after));
        }
        addTile(box, "\u66f4\u6362\u89e6\u53d1\u65b9\u5f0f", "\u6539\u4e3a\u65f6\u95f4\u3001\u8f66\u8f86\u72b6\u6001\u3001\u7c73\u5bb6\u53d8\u5316\u3001\u5730\u70b9\u533a\u57df\u3001\u5f00\u673a\u6216\u624b\u52a8", () -> applyAction(rule, after));
        addTile(box, "\u7ba1\u7406\u8bbe\u5907\u7ed1\u5b9a", getOrCreateHelper(rule).describe().isEmpty() ? "\u4e3a\u8fd9\u6761\u573a\u666f\u53e6\u5916\u9009\u62e9\u8bbe\u5907\u548c\u624b\u52bf" : getOrCreateHelper(rule).describe(), () -> editGesture(rule, after));
        // Assigned last, so the tile callbacks that dismiss through after see the live dialog.
        dialog[0] = showStyledDialog("\u89e6\u53d1 \u00b7 \u4ec0\u4e48\u65f6\u5019", "\u5df2\u5e26\u5165\u539f\u6765\u7684\u89e6\u53d1\u8bbe\u7f6e", box, null, "\u53d6\u6d88", null);
    }

    private void showVehicleAttributes(AutomationStore.Rule rule, Runnable updateCard, AutomationStore.PropertyRef costCheck) {
        openConditionPicker(costCheck, "\u8bbe\u7f6e\u8f66\u8f86\u5c5e\u6027\uff08EVCC\uff09", "eq", "", "", "", true,
                (ResultCallback) condition -> addGeneratedAction(rule, costCheck, updateCard, condition));
    }

    private void redrawRule(AutomationStore.Rule rule) {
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

    private void showRenameDialog(AutomationStore.Rule rule, Runnable updateCard) {
        LinearLayout form = ViewFactory.createColumn(activity);
        EditText name = addEnglishNameFields(form, rule.name);
        showStyledDialog("\u4fee\u6539\u4e2d\u6587\u540d\u79f0", "\u82f1\u6587\u6807\u8bc6\u548c\u5c5e\u6027 ID \u4fdd\u6301\u4e0d\u53d8", form, "\u5b8c\u6210", "\u53d6\u6d88", () -> saveName(rule, name, updateCard));
    }

    private void notifyActivity() {
        MainActivity main = ViewFactory.asMainActivity(activity);
        if (main != null) {
            main.checkEvcc();
        }
    }

    private void showAttributePicker(AutomationStore.Rule rule, Runnable[] updateCard) {
        pickStateSource(rule, property -> chooseCondition(rule, updateCard, property));
    }

    private void applyVehicleSelection(Consumer<AutomationStore.PropertyRef> onSelected, AutomationStore.PropertyRef condition) {
        // Selections are ignored when editing is not allowed; otherwise the value is delivered
        // before dispose runs.
        if (!canEdit()) {
            return;
        }
        ConsumerHelper.acceptValue(onSelected, condition);
        dispose();
    }

    private boolean validateCondition(AutomationStore.Rule rule, EditText stateEdit, TextView usage, DialogWrapper[] dialog) {
        return saveScene(rule, stateEdit, usage, dialog[0]);
    }

    private void showLightLowAlert() {
        addCarEqualsCondition("\u5149\u7167\u6301\u7eed\u504f\u4f4e\u63d0\u9192", "\u5149\u7167", "lt", 30, "\u5149\u7167\u5df2\u6301\u7eed\u504f\u4f4e");
    }

    /**
     * Without a mapping for this car, or without a service, the missing-value dialog opens at
     * once. Otherwise the value is requested by property id and handled in the callback.
     */
    private void readLiveValue(String key, String label, TextView usage, DialogWrapper dialog, TriggerCallback whenProp) {
        String car = CarModels.getCurrent().id;
        PropertyOverrideStore overrides = new PropertyOverrideStore(activity);
        AutomationStore.PropertyRef property = overrides.loadOverride(car, key);
        if (property == null) {
            buildPropertyMappingEditor(key, label, usage, dialog, whenProp, "\u5c1a\u672a\u914d\u7f6e\u672c\u8f66\u578b\u7684\u5c5e\u6027\u6620\u5c04", null);
            return;
        }

        if (knobService == null) {
            usage.setText("\u8bfb\u53d6\u5931\u8d25 \u00b7 \u7f16\u8f91\u5c5e\u6027 ID");
            buildPropertyMappingEditor(key, label, usage, dialog, whenProp, "EVCC \u672a\u8fde\u63a5", null);
            return;
        }
        usage.setText("\u6b63\u5728\u8bfb\u53d6\u672c\u8f66\u5b9e\u65f6\u503c\u2026");
        knobService.requestProperties(String.valueOf(property.id),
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
        if (snapshot != null && snapshot.statusValid && "UNAVAILABLE".equals(snapshot.status)) {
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
            AutomationStore.PropertyRef prop,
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
            values.add("\u5f53\u524d\u72b6\u6001\uff1a" + DisplayValueFormatter.formatValue(prop, prop.currentValue, prop.currentLabel));
            keys.add(prop.currentValue);
        }
        for (String option : prop.extraValues) {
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
                values.add(DisplayValueFormatter.formatValue(prop, value, visible));
            }
        }
        // Boolean properties always get yes/no entries, unless the options already supplied those
        // keys.
        if (DisplayValueFormatter.isBooleanParam(prop)) {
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
        LinearLayout page = ViewFactory.createColumn(activity);
        LinearLayout status = ViewFactory.createColumn(activity);
        status.setBackgroundResource(R.drawable.bg_automation_info);
        int pad = ViewFactory.dpToPx(activity, 20);
        status.setPadding(pad, pad, pad, pad);
        status.addView(ViewFactory.createSecondaryText(activity, JiListenPlaybackState.isOwnProperty(prop) ? "\u5409\u542c\u5f53\u524d\u72b6\u6001 \u00b7 \u6267\u884c\u65f6\u91cd\u65b0\u8bfb\u53d6" : EnergyCheck.isMiotConfig(prop) ? "\u7c73\u5bb6\u672c\u6b21\u8bfb\u53d6 \u00b7 \u6267\u884c\u65f6\u91cd\u65b0\u5224\u65ad" : "\u672c\u8f66 EVCC \u521a\u521a\u8bfb\u5230"));
        status.addView(ViewFactory.createBodyText(activity, prop.currentValue.isEmpty()
                ? (EnergyCheck.isMiotConfig(prop) ? "\u672a\u8bfb\u53d6 \u00b7 \u6267\u884c\u65f6\u91cd\u65b0\u5224\u65ad" : "\u8bf7\u9009\u62e9\u72b6\u6001")
                : DisplayValueFormatter.formatValue(prop, prop.currentValue, prop.currentLabel)));
        page.addView(status);
        if (!compareAdvanced) {
            TextView equals = ViewFactory.createButton(activity, "\u7b49\u4e8e", true);
            TextView notEquals = ViewFactory.createButton(activity, "\u4e0d\u7b49\u4e8e", false);
            Runnable styles = () -> updateCompareChips(selectedOp, equals, notEquals);
            equals.setOnClickListener(v -> selectEqualsAndRun(selectedOp, styles, v));
            notEquals.setOnClickListener(v -> selectNotEqual(selectedOp, styles, v));
            ViewGroup buttons = ViewFactory.createRow(activity);
            buttons.addView(equals, new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 64), 1));
            LinearLayout.LayoutParams notEqualsLayout = new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 64), 1);
            notEqualsLayout.leftMargin = ViewFactory.dpToPx(activity, 10);
            buttons.addView(notEquals, notEqualsLayout);
            LinearLayout.LayoutParams buttonsLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonsLayout.topMargin = ViewFactory.dpToPx(activity, 16);
            page.addView(buttons, buttonsLayout);
            styles.run();
        }
        page.addView(ViewFactory.createBodyText(activity, "\u9009\u62e9\u9884\u671f\u72b6\u6001"), new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(activity, 48)));
        // 2 is Configuration.ORIENTATION_LANDSCAPE.
        int wide = activity.getResources().getConfiguration().orientation == 2 ? 1 : 0;
        EditText exact = ViewFactory.createTextField(activity, "\u9884\u671f\u503c\uff1a\u9009\u62e9\u4e0a\u65b9\u72b6\u6001\u6216\u624b\u52a8\u586b\u5199");
        // A prefilled value is shown, except when usage is "status_eq".
        if (a2 != null && !"status_eq".equals(usage)) {
            exact.setText(a2);
        }
        boolean booleanParam = DisplayValueFormatter.isBooleanParam(prop);
        TextView summary = ViewFactory.createBodyText(activity, "");
        InputValidator.addCheck(page, () -> validateExpectedValue(exact, booleanParam));
        List<TextView> cells = new ArrayList<>();
        String[] selectedValue = {""};
        Runnable refresh = new StatusSelectionRefresher(this, exact, selectedOp, prop, booleanParam, keys, selectedValue, values, summary, cells);
        exact.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                refresh.run();
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        page.addView(summary);
        page.addView(exact, ViewFactory.createItemParams(activity, true));
        // For these property kinds the input is hidden but still holds the chosen key, since
        // option clicks fill it and confirmation reads it.
        if (booleanParam || JiListenPlaybackState.isOwnProperty(prop) || EnergyCheck.isMiotConfig(prop)) {
            exact.setVisibility(View.GONE);
        }
        // Landscape gives 4 columns (1 while isRunning() is true) and portrait gives 2. With 4
        // columns, 6 options fill rows of 4 and 2.
        int columns = wide != 0 ? (isRunning() ? 1 : 4) : 2;
        ViewGroup row = null;
        for (int index = 0; index < values.size(); index++) {
            // A new row starts at index 0, so row is never null when the first option is added.
            if (index % columns == 0) {
                row = ViewFactory.createRow(activity);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.topMargin = ViewFactory.dpToPx(activity, 10);
                page.addView(row, layout);
            }
            TextView option = ViewFactory.createButton(activity, values.get(index), false);
            option.setBackgroundResource(R.drawable.bg_automation_card);
            option.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 78), 1);
            if (index % columns > 0) {
                layout.leftMargin = ViewFactory.dpToPx(activity, 10);
            }
            row.addView(option, layout);
            cells.add(option);
            int selected = index;
            option.setOnClickListener(v -> fillFromList(exact, keys, selected, v));
        }
        addPropertyChecks(page, prop, compareAdvanced, finish);
        dialog[0] = showDialog(title,
                CarModels.getCurrent().name + " \u00b7 " + PropertyHelper.describeField(prop) + " \u00b7 \u72b6\u6001\u6761\u4ef6",
                page, "\u5b8c\u6210", "\u8fd4\u56de",
                () -> confirmExpectedValue(exact, selectedOp, prop, refresh, finish, selectedValue));
        // Runs once after the dialog is built, so the summary and cell highlights match the
        // prefilled text before any edit.
        refresh.run();
    }

    void showGroupPreset(FunctionCatalog.Binding p) {
        if (!CarModels.isValidId(CarModels.getCurrent().id) || !AccountStore.isSupportedAction(p.action)) {
            showToast("\u8bf7\u5148\u9009\u62e9\u9884\u8bbe\u6240\u5c5e\u8f66\u578b");
            return;
        }
        showListDialog("\u706f\u5149\u9884\u8bbe\u7528\u4e8e\u81ea\u52a8\u6267\u884c", p.title + " \u00b7 \u8fdb\u5165\u753b\u5e03\u540e\u786e\u8ba4\u4fdd\u5b58\uff0c\u4e0d\u4f1a\u7acb\u5373\u6267\u884c",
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
        if (deleteDropZone != null) {
            deleteDropZone.setVisibility(View.GONE);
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
        hintViews.clear();
        rootLayout = null;
        listView = null;
        statusView = null;
        adapter = null;
        scrollView = null;
        // After this, attach is a no-op until showIn supplies a page again.
        pageIndex = 0;
    }

    void startEditing(AutomationStore.Rule rule, String title, RuleConsumer callback) {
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
    void beginVehicleAdd(BooleanSupplier p, Consumer<AutomationStore.PropertyRef> resultCallback, Runnable onComplete) {
        dirty = true;
        carModel = CarModels.getCurrent().id;
        enabledCheck = p;
        onClose = onComplete;
        buildCarStatusPanel("\u6dfb\u52a0\u8f66\u8f86\u4fe1\u606f",
                revision -> applyVehicleSelection(resultCallback, revision));
        DialogWrapper top = dialogStack.peekLast();
        if (top != null) {
            top.addDismissListener(this::onDismiss);
        }
    }
    private final Set<String> expandedRuleIds = new HashSet<>();
    private final Map<String, String> ruleStates = new HashMap<>();
    private boolean autoRefresh = true;
    private CanvasView.Viewport draftState = new CanvasView.Viewport();
    private boolean closed;

    // Polls once a second while the page is shown and keeps its views in sync.
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            // Returning here without reposting ends the once-a-second loop, so polling stops for
            // good once editing ends or the page has no container. Something else has to post this
            // runnable again.
            if (!editing || container == null) {
                return;
            }
            // This also ends the loop, so nothing touches views after the activity starts
            // finishing or is destroyed.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            String carId = CarModels.getCurrent().id;
            // Everything the page is built from; any change means the page must be rebuilt.
            String nextSnapshot = ruleStore.prefs.getString("rules", "[]") + carId
                    + ruleStore.describeOrder(carId)
                    + new AutomationRuleStore(activity).getGeneration();
            // The page is never rebuilt while busy. A snapshot change seen then is picked up on a
            // later tick, because rulesSnapshot is only compared, never reset, here.
            if (!busy && !nextSnapshot.equals(rulesSnapshot)) {
                rebuildPage();
            }
            // Bindings refresh only when the page is active and idle. The value and label updates
            // below still run every tick.
            if (active && !busy) {
                refreshBindings();
            }
            // Knob states may span several lines; each newline becomes " · " so the state fits on
            // one line.
            for (Map.Entry<String, TextView> entry : statusLabels.entrySet()) {
                setTextIfChanged(entry.getValue(), describeKnobState(entry.getKey()).replace("\n", " · "));
            }
            for (Map.Entry<String, TextView> entry : stopButtons.entrySet()) {
                // A null knobService hides every stop chip, the same as a missing plugin.
                entry.getValue().setVisibility(knobService != null
                        && knobService.isRuleRunning(entry.getKey()) ? View.VISIBLE : View.GONE);
            }
            refreshLog(false);
            // The tick reschedules itself only after every check above has passed.
            mainHandler.postDelayed(this, 1000);
        }
    };

    void openSceneMenu() {
        CarModels.CarModel car = CarModels.getCurrent();
        // A scene needs a known car model first; otherwise only a message is shown and no dialog
        // opens.
        if (!CarModels.isValidId(car.id)) {
            showToast("\u8bf7\u5148\u9009\u62e9\u8f66\u578b\uff0c\u518d\u65b0\u5efa\u573a\u666f");
            return;
        }
        // Only one dialog is kept on screen, so the current one is dismissed before the menu is
        // built.
        dismissActiveDialog();
        LinearLayout column = ViewFactory.createColumn(activity);
        // These models come with their own ready-made presets.
        boolean presetModel = "lynk-08".equals(car.id) || "geely-galaxy-e5-2024".equals(car.id);
        column.addView(ViewFactory.createBodyText(activity,
                presetModel
                ? "\u7b2c\u4e00\u6b21\u7528\u76f4\u63a5\u9009\u4e00\u4e2a\u5e38\u7528\u65b9\u6848\uff1a\u786e\u8ba4\u8f66\u8f86\u72b6\u6001\u548c\u52a8\u4f5c\uff0c\u4fdd\u5b58\u540e\u518d\u70b9\u5f00\u542f\u3002\u770b\u4e0d\u5230\u5c5e\u6027\u65f6\u6309\u9875\u9762\u63d0\u793a\u53bb EVCC \u6388\u6743\uff0c\u65e0\u9700\u914d\u7f6e\u65cb\u94ae\u3002"
                : "\u5f53\u524d\u8f66\u578b\u53ef\u4ee5\u4f7f\u7528\u901a\u7528\u81ea\u52a8\u6267\u884c\u3002\u8f66\u8f86\u72b6\u6001\u5fc5\u987b\u4ece\u672c\u8f66 EVCC \u5b9e\u65f6\u67e5\u8be2\uff0c\u4fdd\u5b58\u540e\u518d\u70b9\u5f00\u542f\uff1b\u4e0d\u4f1a\u5957\u7528\u5176\u4ed6\u8f66\u578b\u7684\u5c5e\u6027\u6216\u6863\u4f4d\u3002"));
        // These ids must match the presetModel check above so the intro text agrees with the
        // presets that are added.
        if ("geely-galaxy-e5-2024".equals(car.id)) {
            buildQuickActions(column);
        } else if ("lynk-08".equals(car.id)) {
            addMediaAutomationItems(column);
        } else {
            addMusicRow(column);
        }
        addTile(column, "\u5409\u542c\u97f3\u4e50\u573a\u666f\u6a21\u677f",
                "\u5f00\u673a\u542c\u6b4c\u3001\u4e34\u65f6\u8f7b\u97f3\u4e50\u3001\u67d4\u548c\u7ed3\u675f\u3001\u64ad\u5b8c\u63d0\u9192\uff1b\u6dfb\u52a0\u540e\u9ed8\u8ba4\u6682\u505c",
                this::showTemplateMenu);
        column.addView(ViewFactory.createDialogTitle(activity, "\u72b6\u6001\u4e0e\u63d0\u9192"));
        addTile(column, "\u5149\u7167\u6301\u7eed\u504f\u4f4e\u63d0\u9192",
                "\u9009\u672c\u8f66\u5149\u7167\u5c5e\u6027\u4e0e\u9608\u503c\uff0c\u8fde\u7eed\u6ee1\u8db3\u4e00\u6bb5\u65f6\u95f4\u624d\u63d0\u9192\uff1b\u4e2d\u9014\u53d8\u4eae\u5219\u91cd\u65b0\u8ba1\u65f6",
                this::showLightLowAlert);
        addTile(column, "\u5145\u7535\u72b6\u6001\u6301\u7eed\u786e\u8ba4",
                "\u9009\u672c\u8f66\u5145\u7535\u72b6\u6001\u4e0e\u76ee\u6807\u503c\uff0c\u6301\u7eed\u6ee1\u8db3\u540e\u64ad\u62a5\uff1b\u4e0d\u5957\u7528\u5176\u4ed6\u8f66\u578b\u7684\u72b6\u6001\u503c",
                this::addChargeStatusRule);
        addTile(column, "\u8f66\u8f86\u72b6\u6001\u53d8\u5316\u63d0\u9192",
                "\u9009\u62e9\u8981\u89c2\u5bdf\u7684\u672c\u8f66\u5c5e\u6027\uff0c\u53d8\u5316\u65f6\u63d0\u9192\uff1b\u53ef\u5728\u753b\u5e03\u589e\u52a0\u6bd4\u8f83\u503c\u4e0e\u6267\u884c\u6761\u4ef6",
                this::createStateChangeRule);
        addTile(column, "\u6211\u7684\u81ea\u52a8\u6267\u884c",
                "\u67e5\u770b\u72b6\u6001\u3001\u5f00\u542f\u3001\u6682\u505c\u3001\u7f16\u8f91\u6216\u5220\u9664",
                this::showRuleList);
        addTile(column, "\u66f4\u591a\u7b80\u5355\u65b9\u6848",
                "\u5b9a\u65f6\u3001\u95f4\u9694\u6216\u5176\u4ed6\u8f66\u8f86\u72b6\u6001", this::showMoreTemplates);
        addTile(column, "\u65b0\u5efa\u573a\u666f",
                "\u89e6\u53d1 \u00b7 \u4ec0\u4e48\u65f6\u5019 \u2192 \u6267\u884c\u6761\u4ef6 \u00b7 \u662f\u5426\u6ee1\u8db3 \u2192 \u52a8\u4f5c \u00b7 \u505a\u4ec0\u4e48",
                this::createScene);
        DialogWrapper dialog = showDialog("\u5e38\u7528\u65b9\u6848", car.name + " \u00b7 \u6dfb\u52a0\u540e\u9ed8\u8ba4\u6682\u505c", column,
                null, "\u5173\u95ed", null);
        // activeDialog is overwritten even when showDialog returns null.
        activeDialog = dialog;
        if (dialog != null) {
            dialog.setDismissListener(this::forgetDialog);
        }
    }

    void dispose() {
        // Does nothing unless the page is dirty, and runs at most once because closed is set
        // first.
        if (closed || !dirty) {
            return;
        }
        closed = true;
        // Passing null drops every pending message, including the refresh loop and any delayed
        // work on mainHandler.
        mainHandler.removeCallbacksAndMessages(null);
        clearDialogs();
        Runnable callback = onClose;
        // onClose is cleared before it runs, so a dispose call made from inside the callback
        // cannot run it a second time.
        onClose = null;
        if (callback != null) {
            callback.run();
        }
    }

    ActionStore(Activity activity, KnobService knobService, FunctionCatalog store) {
        this.activity = activity;
        this.knobService = knobService;
        this.store = store;
        this.ruleStore = new AutomationStore(activity);
        this.automationStore = ruleStore;
        this.sceneStore = ruleStore;
        this.functionCatalog = store;
        this.controlStore = store;
        this.service = knobService;
        this.logExporter = new AutomationHistory(activity);
        this.executionLog = logExporter;
        this.propertyCatalog = store;
        this.prefListener = preferenceListener;
        this.prefsListener = preferenceListener;
        this.refreshTask = refresh;
        this.refreshRunnable = refresh;
        this.functionCenter = new FunctionCenter(activity);
        this.keyBindings = store;
        this.catalog = store;
        this.valueReader = knobService;
        this.knobBridge = knobService;
        this.automationExecutor = knobService;
    }

    interface RuleAction {
        void run(AutomationStore.Rule rule) throws Exception;
    }

    private final class LogAdapter extends BaseAdapter {
        final List<JSONObject> entries = new ArrayList<>();
        final SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);

        @Override public JSONObject getItem(int position) {
            // Positions past the list give null. With an empty log, position 0 is the placeholder
            // row.
            return position < entries.size() ? entries.get(position) : null;
        }

        int indexOfJson(String json) {
            // An empty string never matches, because itemString reports a missing or null entry as
            // "".
            if (json.isEmpty()) {
                return -1;
            }
            for (int i = 0; i < entries.size(); i++) {
                if (json.equals(itemString(i))) {
                    return i;
                }
            }
            return -1;
        }

        String itemString(int position) {
            JSONObject entry = getItem(position);
            return entry == null ? "" : entry.toString();
        }

        @Override public long getItemId(int position) {
            // Ids are positions, so they are not stable when entries shift.
            return position;
        }

        @Override public boolean isEnabled(int position) {
            // Only the placeholder row is disabled, so it cannot be tapped.
            return getItem(position) != null;
        }

        @Override public boolean areAllItemsEnabled() {
            // This must stay false because the placeholder row is disabled.
            return false;
        }

        // At least one row, so an empty log still shows its placeholder text.
        @Override public int getCount() {
            return Math.max(1, entries.size());
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            TextView[] views;
            if (convertView == null) {
                row = ViewFactory.createColumn(activity);
                row.setPadding(0, ViewFactory.dpToPx(activity, 10), 0, 0);
                LinearLayout inner = ViewFactory.createColumn(activity);
                inner.setBackgroundResource(R.drawable.bg_automation_info);
                int pad = ViewFactory.dpToPx(activity, 14);
                inner.setPadding(pad, pad, pad, pad);
                row.addView(inner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Views are, in order, the status title, the time and origin, and the message
                // body.
                views = new TextView[]{
                        ViewFactory.createSecondaryText(activity, ""),
                        ViewFactory.createSecondaryText(activity, ""),
                        ViewFactory.createBodyText(activity, ""),
                };
                views[0].setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                for (TextView view : views) {
                    inner.addView(view);
                }
                // The tag carries the three text views, so a recycled row skips the lookup. Any
                // convertView passed in must be a row built here.
                row.setTag(views);
            } else {
                row = (LinearLayout) convertView;
                views = (TextView[]) row.getTag();
            }
            JSONObject entry = getItem(position);
            boolean empty = entry == null;
            // The placeholder shows only the body text, so the title and time views are hidden and
            // must be shown again when the row is reused.
            views[0].setVisibility(empty ? View.GONE : View.VISIBLE);
            views[1].setVisibility(empty ? View.GONE : View.VISIBLE);
            if (empty) {
                setTextIfChanged(views[2], "all".equals(logFilter)
                        ? "还没有执行日志。运行一条规则后会实时显示在这里。"
                        : "当前筛选下没有日志。");
            } else {
                boolean ok = AutomationHistory.isSuccess(entry);
                setTextIfChanged(views[0], (ok ? "成功 · " : "失败 · ") + entry.optString("name"));
                views[0].setTextColor(activity.getResources().getColor(ok ? R.color.ok : R.color.danger));
                // "at" is read as epoch milliseconds, as Date(long) expects. A missing value gives
                // 0, which formats as the epoch in the device time zone.
                setTextIfChanged(views[1], fmt.format(new Date(entry.optLong("at"))) + " · " + entry.optString("origin"));
                setTextIfChanged(views[2], AutomationHistory.normalizeMessage(entry));
            }
            return row;
        }
    }
    private LogAdapter listAdapter;
    private int selectedPosition;
    private boolean modified;
    private boolean resumed;
    private boolean listReady;
    private CanvasView.Viewport pageModel;
    private TextView titleView;
    private LinearLayout listContainer;
    private final Map<String, String> entryStates = new HashMap<>();
    private Map<String, ConditionRuleMatcher.PropertySnapshot> cachedValues = new HashMap<>();
    private boolean firstShow = true;
    private String currentKey;
    private boolean saving;
    private String editingId;
    private String editingName;
    private final Runnable refreshRunnable;
    private ImportSession importDecoder;

    private final class ImportSession {
        /**
         * Captured once, so isActive can tell when the current car has changed since the import
         * began.
         */
        final String profileId = CarModels.getCurrent().id;
        final AutomationRuleConverter.ImportBatch importSource;
        final LinearLayout contentLayout = ViewFactory.createColumn(activity);
        DialogWrapper dialog;
        final List<AutomationRuleConverter.ConvertedRule> rules =
                new ArrayList<>();
        final Set<AutomationRuleConverter.ConvertedRule> selectedRules = new HashSet<>();
        boolean importing;
        boolean cancelled;
        final Map<String, EvccPropertyRecord> propertyRecords = new HashMap<>();
        final Map<String, String> ruleErrors = new HashMap<>();

        ImportSession(AutomationRuleConverter.ImportBatch source) {
            this.importSource = source;
            // One null slot per source rule keeps indexes aligned with importSource.rules. Null
            // means not yet processed, and refreshView and processFrom rely on that.
            for (int index = 0; index < source.rules.size(); index++) rules.add(null);
        }

        void checkExisting() {
            dialog = showDialog("导入 EVCC 自动执行", CarModels.getCurrent().displayName
                    + " · 自动识别原配置", contentLayout, null, "返回", null);
            importing = true;
            refreshView();
            // Posted so the dialog and the first "checking" view appear before the first request
            // starts.
            mainHandler.post(this::processFromStart);
        }

        void refreshView() {
            contentLayout.removeAllViews();
            int convertedCount = 0;
            for (AutomationRuleConverter.ConvertedRule rule : rules) {
                // Counts rules that are complete and not yet added; this is the number the add
                // tile offers.
                if (rule != null && rule.isConvertible()
                        && !selectedRules.contains(rule)) convertedCount++;
            }
            contentLayout.addView(ViewFactory.createDialogTitle(activity, importing
                    ? "正在自动核对本车配置…" : "已自动转换 " + convertedCount + " 条"));
            contentLayout.addView(ViewFactory.createBodyText(activity, "原来的属性、区域、条件数值和动作会自动带入，无需重新填写。"
                    + "添加后先暂停，你开启后才会运行。"));
            // The add tile can show while checks are still running, but flushPending ignores taps
            // until importing is false.
            if (convertedCount > 0) addTile(contentLayout, "添加 " + convertedCount
                    + " 条到我的自动执行", importing ? "正在完成其余规则的检查" : "已核对完成；添加后保留完整配置并暂停",
                    this::flushPending);

            // Retry and open-app tiles appear only after the whole pass has finished, and only if
            // some rule can still be completed.
            if (!importing) {
                boolean hasFailedRules = false;
                for (AutomationRuleConverter.ConvertedRule item : rules) {
                    if (item != null && !item.isConvertible() && !item.hasUnsupported()) hasFailedRules = true;
                }
                if (hasFailedRules) {
                    addTile(contentLayout, "连接后重试未完成的规则",
                            "已成功转换的规则保留，不用再次粘贴或填写", this::retryFailedRules);
                    addTile(contentLayout, "打开 EVCC", "检查是否运行，并在开放 API 页面允许吉+使用相关权限，返回后点重试",
                            this::openEvccApp);
                }
            }
            for (int index = 0; index < rules.size(); index++) {
                AutomationRuleConverter.ConvertedRule converted = rules.get(index);
                AutomationRuleConverter.ConvertedRule source = importSource.rules.get(index);
                LinearLayout card = ViewFactory.createColumn(activity);
                card.setBackgroundResource(R.drawable.bg_card);
                int padding = ViewFactory.dpToPx(activity, 20);
                card.setPadding(padding, padding, padding, padding);
                card.addView(ViewFactory.createDialogTitle(activity, source.name));
                if (converted == null) {
                    card.addView(ViewFactory.createBodyText(activity, "正在识别并核对本车…"));
                } else if (converted.isConvertible()) {
                    card.addView(ViewFactory.createBodyText(activity, buildRuleSummary(converted.draft)));
                    card.addView(ViewFactory.createSecondaryText(activity, selectedRules.contains(converted)
                            ? "已添加到我的自动执行" : "配置已完整带入"));
                } else {
                    card.addView(ViewFactory.createBodyText(activity, converted.hasUnsupported()
                            ? "暂时无法完整转换这条规则"
                            : "尚未完成本车核对，原配置已保留"));
                    for (AutomationRuleConverter.ImportIssue issue : converted.issues) {
                        if (issue.level != AutomationRuleConverter.ImportLevel.CONVERTIBLE) {
                            card.addView(ViewFactory.createBodyText(activity,
                                    issue.title + "：" + issue.detail));
                        }
                    }
                    card.addView(ViewFactory.createSecondaryText(activity, converted.hasUnsupported()
                            ? "这条不会添加，也不会省略其中的条件或动作。" : "恢复连接或权限后点上方重试，无需重填。"));
                }
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cardParams.topMargin = ViewFactory.dpToPx(activity, 16);
                contentLayout.addView(card, cardParams);
            }
            addTile(contentLayout, "查看导入详情", "来源格式与核对信息", this::showImportDetails);
        }

        private void retryFailedRules() {
            if (!isActive() || importing) return;
            // Clearing both caches forces every property to be read again. Only rules that are
            // incomplete but not unsupported are reset to null; converted and unsupported rules
            // keep their results.
            propertyRecords.clear();
            ruleErrors.clear();
            for (int index = 0; index < rules.size(); index++) {
                if (rules.get(index) != null && !rules.get(index).isConvertible()
                        && !rules.get(index).hasUnsupported()) rules.set(index, null);
            }
            importing = true;
            refreshView();
            processFrom(0);
        }

        private void openEvccApp() {
            MainActivity main = ViewFactory.asMainActivity(activity);
            if (main != null) main.checkEvcc();
        }

        private void processFromStart() { processFrom(0); }

        void queryProperties(int ruleIndex, int actionIndex) {
            if (!isActive()) return;
            AutomationRuleConverter.ConvertedRule converted = rules.get(ruleIndex);
            // All actions checked: the rule is finished and the chain moves to the next rule.
            if (actionIndex >= converted.draft.collectActions().size()) {
                finishRule(ruleIndex);
                return;
            }
            String actionId = (String) converted.draft.collectActions().get(actionIndex);
            // Non-property actions need no check and are skipped. Posting keeps long runs of them
            // off the stack.
            if (!AutomationPropertyAction.isPropertyAction(actionId)) {
                mainHandler.post(() -> resumeQueryAt(ruleIndex, actionIndex));
                return;
            }
            // Without the service nothing can be checked, so the rule is finished with a
            // NEEDS_INPUT issue instead of waiting for a timeout.
            if (knobService == null) {
                converted.issues.add(new AutomationRuleConverter.ImportIssue("车辆动作",
                        "WRITE", "核对未完成", AutomationRuleConverter.ImportLevel.NEEDS_INPUT,
                        "吉+后台尚未就绪"));
                finishRule(ruleIndex);
                return;
            }
            // The timeout and the reply both check and set this flag, so whichever arrives first
            // ends the step and the later one returns without effect. The timeout is 15_000 ms,
            // that is 15 s.
            boolean[] settled = {false};
            Runnable timeout = () -> onActionTimeout(settled, converted, ruleIndex);
            mainHandler.postDelayed(timeout, 15_000L);
            knobService.sendRequest(actionId, this::isActive,
                    (result, error) -> onActionResult(settled, timeout, converted, actionIndex, ruleIndex,
                            result, error));
        }

        private void resumeQueryAt(int ruleIndex, int actionIndex) {
            queryProperties(ruleIndex, actionIndex + 1);
        }

        private void onActionTimeout(boolean[] settled, AutomationRuleConverter.ConvertedRule converted,
                int ruleIndex) {
            if (settled[0] || !isActive()) return;
            settled[0] = true;
            converted.issues.add(new AutomationRuleConverter.ImportIssue("车辆动作",
                    "WRITE", "核对未完成", AutomationRuleConverter.ImportLevel.NEEDS_INPUT,
                    "EVCC 数值检查超时，请连接后重试"));
            finishRule(ruleIndex);
        }

        private void onActionResult(boolean[] settled, Runnable timeout,
                AutomationRuleConverter.ConvertedRule converted, int actionIndex, int ruleIndex,
                EvccOperationResult result, String error) {
            if (settled[0] || !isActive()) return;
            settled[0] = true;
            mainHandler.removeCallbacks(timeout);
            // A missing result, a reported failure or any failed item adds an issue, but the
            // remaining actions are still checked.
            if (error != null || result == null || !result.isSuccess()
                    || result.failedCount > 0) {
                converted.issues.add(new AutomationRuleConverter.ImportIssue("动作 "
                        + (actionIndex + 1), "WRITE", "核对未完成",
                        AutomationRuleConverter.ImportLevel.NEEDS_INPUT,
                        error == null ? "EVCC 暂未接受原规则的写入数值，请检查权限和车型后重试" : error));
            }
            queryProperties(ruleIndex, actionIndex + 1);
        }

        void addRules(List<AutomationStore.Rule> rules, int strategy) {
            // Adding is refused while checks are running, so no half-checked rule is stored.
            if (!isActive() || importing) return;
            try {
                int count = ruleStore.importRules(rules, strategy);
                boolean allFinished = true;
                for (AutomationRuleConverter.ConvertedRule converted : this.rules) {
                    // Rules just stored are marked as added, so refreshView stops counting them
                    // and checkExistingRules will not offer them again.
                    if (converted != null && rules.contains(converted.draft)) selectedRules.add(converted);
                    if (converted == null || !converted.isConvertible()) allFinished = false;
                }
                // The dialog closes only when every slot is complete. Setting cancelled first
                // makes isActive false for any callback still pending.
                if (allFinished) {
                    cancelled = true;
                    dialog.dismiss();
                } else {
                    refreshView();
                }
                rebuildPage();
                showToast("已添加 " + count + " 条完整自动执行，当前暂停；核对后可开启。"
                        + (allFinished ? "" : "未完成的规则仍保留在此页。"));
            } catch (Exception exception) {
                showToast("未添加，原规则已保留：" + exception.getMessage());
            }
        }

        private void flushPending() { if (!importing) checkExistingRules(); }

        void processItem(int ruleIndex, int actionIndex) {
            if (!isActive()) return;
            List<AutomationRuleConverter.PropertyKey> deviceKeys =
                    importSource.rules.get(ruleIndex).properties;
            if (actionIndex >= deviceKeys.size()) { convertRule(ruleIndex); return; }
            AutomationRuleConverter.PropertyKey key = deviceKeys.get(actionIndex);
            // Property reads are cached per cacheKey across all rules, so a key shared by several
            // rules is read once. A recorded error also counts as done and is not retried until
            // retryFailedRules clears both maps.
            if (propertyRecords.containsKey(key.cacheKey())
                    || ruleErrors.containsKey(key.cacheKey())) {
                mainHandler.post(() -> continueAfterDelay(ruleIndex, actionIndex));
                return;
            }
            // Without the service every key gets the same error, and the rule still reaches
            // convertRule, which reports that error.
            if (knobService == null) {
                ruleErrors.put(key.cacheKey(), "吉+后台尚未就绪，请启动服务后重试");
                processItem(ruleIndex, actionIndex + 1);
                return;
            }
            // Same one-shot guard as in queryProperties: a late reply after the 15 s timeout, or a
            // timeout after the reply, must not advance processItem a second time.
            boolean[] settled = new boolean[] { false };
            Runnable timeout = () -> onPropertyTimeout(settled, key, ruleIndex, actionIndex);
            mainHandler.postDelayed(timeout, 15_000L);
            knobService.readRecord(key, (record, error) -> onPropertyResult(settled, timeout, key,
                    ruleIndex, actionIndex, record, error));
        }

        private void onPropertyTimeout(boolean[] settled, AutomationRuleConverter.PropertyKey key,
                int ruleIndex, int actionIndex) {
            if (settled[0] || !isActive()) return;
            settled[0] = true;
            ruleErrors.put(key.cacheKey(), "EVCC 响应超时，请检查连接后重试");
            processItem(ruleIndex, actionIndex + 1);
        }

        private void onPropertyResult(boolean[] settled, Runnable timeout,
                AutomationRuleConverter.PropertyKey key, int ruleIndex, int actionIndex,
                EvccPropertyRecord record, String error) {
            if (settled[0] || !isActive()) return;
            settled[0] = true;
            mainHandler.removeCallbacks(timeout);
            if (error == null && record != null) {
                propertyRecords.put(key.cacheKey(), record);
            } else {
                ruleErrors.put(key.cacheKey(), "EVCC 核对未完成："
                        + (error == null ? "没有返回属性" : error) + "；请检查连接、权限和当前车型后重试");
            }
            processItem(ruleIndex, actionIndex + 1);
        }

        /**
         * Every async step checks this first. Dismissing the dialog, finishing the activity or
         * switching to another car profile stops the chain with no further writes to this session.
         */
        boolean isActive() {
            return !cancelled && !activity.isFinishing() && !activity.isDestroyed()
                    && dialog != null && dialog.isShowing() && profileId.equals(CarModels.getCurrent().id);
        }

        void processFrom(int ruleIndex) {
            if (!isActive()) return;
            // Past the last rule the pass is done; clearing importing enables adding and retry.
            if (ruleIndex >= rules.size()) { importing = false; refreshView(); return; }
            // Rules already filled in, for example those kept by a retry, are skipped. The next
            // step is posted instead of called directly, so the stack does not grow across many
            // skipped rules.
            if (rules.get(ruleIndex) != null) { mainHandler.post(() -> continueAfterRule(ruleIndex)); return; }
            AutomationRuleConverter.ConvertedRule source = importSource.rules.get(ruleIndex);
            // Unsupported source rules are shown as they are, with no property reads.
            if (source.hasUnsupported()) {
                rules.set(ruleIndex, source);
                refreshView();
                mainHandler.post(() -> continueAfterCheck(ruleIndex));
                return;
            }
            processItem(ruleIndex, 0);
        }
        void checkExistingRules() {
            if (!isActive() || importing) return;
            try {
                List<AutomationStore.Rule> selected = new ArrayList<>();
                int existing = 0;
                Iterator<AutomationRuleConverter.ConvertedRule> iterator = rules.iterator();
                while (iterator.hasNext()) {
                    AutomationRuleConverter.ConvertedRule converted = iterator.next();
                    if (converted == null || !converted.isConvertible()
                            || selectedRules.contains(converted)) continue;
                    selected.add(converted.draft);
                    // The stored list is reloaded for each candidate. A rule counts as existing
                    // when an EVCC-imported rule carries the same importRuleId.
                    for (AutomationStore.Rule current : ruleStore.loadOrderedRules(profileId)) {
                        if ("EVCC".equals(current.importSource)
                                && converted.id.equals(current.importRuleId)) {
                            existing++;
                            break;
                        }
                    }
                }
                // Nothing complete and not yet added: return without a message.
                if (selected.isEmpty()) return;
                if (existing == 0) {
                    // With no duplicates, strategy 2 is used, the same value as the third dialog
                    // option.
                    addRules(selected, 2);
                } else {
                    showListDialog("发现 " + existing + " 条已经导入的规则",
                            "更新会保留原规则位置，并将规则暂停",
                            new String[] { "更新这些规则", "另存为新规则", "跳过已有规则" },
                            (dialogInterface, which) -> applyChoice(selected, dialogInterface, which));
                }
            } catch (Exception exception) {
                showToast("未添加：" + exception.getMessage());
            }
        }
        private void continueAfterRule(int ruleIndex) {
            processFrom(ruleIndex + 1);
        }
        private void continueAfterDelay(int ruleIndex, int actionIndex) {
            processItem(ruleIndex, actionIndex + 1);
        }
        private void continueAfterCheck(int ruleIndex) {
            processFrom(ruleIndex + 1);
        }
        private void continueAfterFailure(int ruleIndex) {
            processFrom(ruleIndex + 1);
        }
        void convertRule(int ruleIndex) {
            if (!isActive()) return;
            try {
                AutomationRuleConverter.ConvertedRule converted = AutomationRuleConverter.reconvertRule(
                        importSource.rules.get(ruleIndex), profileId, importSource.digest,
                        new AutomationRuleConverter.PropertyResolver() {
                            @Override public EvccPropertyRecord resolve(
                                    AutomationRuleConverter.PropertyKey key) throws Exception {
                                // Every key of this rule was visited by processItem before
                                // convertRule runs, so each key is in one of the two maps. A
                                // cached error becomes a conversion failure for this rule.
                                if (ruleErrors.containsKey(key.cacheKey())) {
                                    throw new AutomationRuleConverter.RuleConversionException(
                                            ruleErrors.get(key.cacheKey()));
                                }
                                return propertyRecords.get(key.cacheKey());
                            }
                            @Override public String resolveAppName(String packageName)
                                    throws Exception {
                                Intent intent = activity.getPackageManager()
                                        .getLaunchIntentForPackage(packageName);
                                ResolveInfo resolve = intent == null ? null
                                        : activity.getPackageManager().resolveActivity(intent, 0);
                                // The launch intent must resolve to an activity inside the same
                                // package; otherwise the app counts as not installed.
                                if (resolve == null || resolve.activityInfo == null
                                        || !packageName.equals(resolve.activityInfo.packageName)) {
                                    throw new AutomationRuleConverter.RuleConversionException(
                                            "原规则指定的应用尚未安装或没有可用入口，安装后重试");
                                }
                                return CapabilityStore.buildAppKey(packageName,
                                        resolve.activityInfo.name);
                            }
                        });
                rules.set(ruleIndex, converted);
                // Only a fully converted rule goes on to the per-action check; an incomplete one
                // is shown and the chain moves on.
                if (converted.isConvertible()) queryProperties(ruleIndex, 0);
                else finishRule(ruleIndex);
            } catch (Exception exception) {
                AutomationRuleConverter.ConvertedRule failed = importSource.rules.get(ruleIndex);
                failed.issues.add(new AutomationRuleConverter.ImportIssue("规则", "INVALID", "转换未完成",
                        AutomationRuleConverter.ImportLevel.UNSUPPORTED, exception.getMessage()));
                rules.set(ruleIndex, failed);
                finishRule(ruleIndex);
            }
        }
        private void applyChoice(List selected, DialogInterface dialogInterface,
                int which) {
            // Maps the option index to a strategy: 0 updates, 1 saves as new, 2 skips existing
            // rules.
            addRules(selected, new int[] { 0, 1, 2 }[which]);
        }
        /**
         * Redraws first so the card shows its result, then continues with the next rule on a later
         * loop turn.
         */
        void finishRule(int ruleIndex) {
            refreshView();
            mainHandler.post(() -> continueAfterFailure(ruleIndex));
        }
        private static void doNothing() { }
        private void showImportDetails() {
            showConfirm("导入详情", importSource.sourceLabel, "SHA-256：" + importSource.digest
                    + "\n只读取属性并检查参数，导入期间不会执行车辆动作。", "知道了", false, () -> doNothing());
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
    private boolean closing;
    private BooleanSupplier backHandler;
    private Runnable pendingAction;
    private DialogWrapper secondaryDialog;
    private long lastClickTime;
    private DialogBuilder dialogBuilder;
    private TextView feedbackView;
    private boolean feedbackVisible;
    private boolean dialogShown;
    private DialogWrapper mainDialog;
    private LinearLayout stepList;
    private String currentPage = "";
    private final Map<String, CardModel> sceneBindings = new HashMap<>();
    private final Set<String> pendingTokens = new HashSet<>();
    private String lastFeedback = "";
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> scheduledTasks = new HashMap<>();
    private boolean firstLoad = true;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private final Map<String, TextView> liveValueViews = new HashMap<>();
    private final Map<String, TextView> sensorViews = new HashMap<>();
    private String selectedName;
    private boolean selectionLocked;
    private String filterType;
    private String draftName;
    final KnobService service;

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
            TextView cancelButton = dialog.findViewById(R.id.full_page_cancel);
            if (cancelButton != null) {
                cancelButton.setText(confirmText);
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
        rule.valueLabel = describeValue(editedProperty, newValue);
        showFeaturePicker(rule, title, true, () -> reloadRule(rule));
    }

    private void confirmEdit(AutomationStore.Rule rule,
                             EditText editedUserId,
                             DialogWrapper[] dialog,
                             EntryAction consumer) {
        // The chip panel is hidden before the editor switches, so it does not stay over the next
        // page.
        dialogManager.dismissAll();
        switchStepEditor(rule, editedUserId, dialog, consumer);
    }

    private static void applyDraft(AutomationStore.Rule rule,
                                   AutomationStore.PropertyRef property,
                                   Runnable runnable,
                                   ConditionSpec draft) {
        // Replaces every condition field at once, so any field left null in the draft also clears
        // the old one. The runnable must not be null.
        rule.target = property;
        rule.operator = draft.kind;
        rule.value = draft.value;
        rule.value2 = draft.operator;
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
        List<AutomationStore.ExtraCondition> conditions = rule.mainConditions();
        conditions.add(new AutomationStore.ExtraCondition(property, spec.kind, spec.value, spec.operator, spec.label));
        BranchUtils.applySteps(rule, conditions);
        value[0].run();
    }

    private void onDismiss(DialogInterface value) {
        dispose();
    }

    private void commitName(AutomationStore.Rule rule, EditText value) {
        // The name is trimmed and may end up empty. The canvas flag is cleared before the dialogs
        // close, so the rule reopens in the card view.
        rule.name = value.getText().toString().trim();
        useCanvas = false;
        dismissDialogs(true);
        commitRule(rule);
    }

    private void addChargeStatusRule() {
        addCarEqualsCondition("充电状态持续确认", "充电状态", "eq", 10, "充电状态已持续满足");
    }

    private void addMediaAutomationItems(LinearLayout layout) {
        addTile(layout, "开机打开音乐", "选一个已安装的音乐 App；完整重启后打开",
                () -> addBootAction());
        addTile(layout, "主驾有人自动通风", "选择“主驾占用”为有人，再选通风档位",
                () -> addPassengerVentilation());
        addTile(layout, "主驾有人自动按摩", "选择“主驾占用”为有人，再选择开启",
                () -> addMassageRow());
        addTile(layout, "副驾有人自动通风", "选择“副驾占用”为有人，再选通风档位",
                () -> addPassengerTips());
    }

    private EditText addNameField(LinearLayout layout, AutomationStore.PropertyRef property) {
        layout.addView(ViewFactory.createSecondaryText(activity,
                "英文标识：" + property.name + "\n属性 ID：" + property.id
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
        if ("manual".equals(rule.type)) {
            return rule.devicePaused ? "设备触发已暂停" : "手动 / 设备触发";
        }
        if (!rule.enabled) {
            return "已暂停";
        }
        if (!ruleStore.isMasterEnabled(rule.vehicle)) {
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
                                      String value, String maxValue, boolean single, ResultCallback callback) {
        if (GeoRules.isGeoProperty(property)) {
            createDialogFactory().showDistanceDialog(property, operator, value, maxValue,
                    condition -> notifyCondition(callback, condition));
            return;
        }

        if ("changed_within".equals(operator)) {
            showAttributeChangeEditor(property, value, callback);
            return;
        }

        if (DelayCodec.isLocalRef(property)) {
            createVariableEditor().showConditionEditor(property, operator, value, maxValue,
                    condition -> deliverCondition(callback, condition));
            return;
        }

        // Holds the page opened below so that submitting can close it first.
        final DialogWrapper[] conditionForm = new DialogWrapper[1];
        ViewGroup tableRow = null;
        // Called only after the page is shown, by which time conditionForm[0] holds it.
        final ResultCallback submit = spec -> dismissAndDeliver(conditionForm, callback, spec);
        // single limits the form to "equals". Any saved operator that is not in the list, such as
        // "status_eq", starts as "eq".
        if (PropertyMatcher.isNumericType(property.dataType) && !hasTextValue(property)) {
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
                    : EnergyCheck.isMiotConfig(property)
                    ? "米家本次读取 · 执行时重新判断"
                    : "本车 EVCC 刚刚读到"));
            // When no current value has been read, the heading says the condition is rechecked
            // when the rule runs instead of showing a blank.
            TextView a = ViewFactory.createDialogTitle(activity, property.currentValue.isEmpty()
                    ? "保存的条件 · 执行时重新读取"
                    : property.currentLabel.isEmpty() ? property.currentValue : property.currentLabel);
            MenuRowStyler.applyTextSize(a, R.dimen.car_text_card_title);
            info.addView(a);
            info.addView(ViewFactory
                    .createSecondaryText(activity, JiListenPlaybackState.isOwnProperty(property)
                            ? "连接中断或状态不可读时，不执行不满足分支"
                            : EnergyCheck.isMiotConfig(property)
                            ? "仅本次云端读值，离线或读取失败不会进入不满足路径"
                            : property.compareDisplay ? "已使用 EVCC 换算后的显示值，保存后仍实时读取"
                            : "使用 EVCC 实时原始数值，保存后仍实时读取"));
            content.addView(info);
            TextView x = ViewFactory.createBodyText(activity, "怎么判断");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = ViewFactory.dpToPx(activity, 18);
            content.addView(x, params);
            List<TextView> entity = new ArrayList<>();
            // Orientation 2 is landscape, where all chips share one row. In portrait there are two
            // per row, so the seven operators take four rows: 2, 2, 2 and 1.
            int perRow = activity.getResources().getConfiguration().orientation == 2
                    ? operators.length : Math.min(2, operators.length);
            Runnable updateButtons = () -> updateChipSelection(entity, operators, selected);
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

            String label = property.displayUnit.isEmpty()
                    ? "" : "（" + property.displayUnit + "）";
            TextView bodyText = ViewFactory.createSecondaryText(activity, "手动输入预期值" + label);
            TextView summary = ViewFactory.createSecondaryText(activity, "区间最大值"
                    + (property.displayUnit.isEmpty() ? "" : "（" + property.displayUnit + "）"));
            TextView secondaryInfo = ViewFactory.createBodyText(activity, "");
            secondaryInfo.setBackgroundResource(R.drawable.bg_automation_info);
            secondaryInfo.setPadding(margin, ViewFactory.dpToPx(activity, 14), margin, ViewFactory.dpToPx(activity, 14));
            // Recomputes the hints, the range field and the chip states from the selected operator
            // and the typed text. It runs once below to set the starting state.
            Runnable updateChips = new BoundRunnable(this, selected, bodyText, property, field, summary,
                    endPoint, secondaryInfo, updateButtons);
            for (int index = 0; index < operators.length; index++) {
                int column = index % perRow;
                // Index 0 always starts a row, so tableRow is set before the first addView.
                if (column == 0) {
                    tableRow = ViewFactory.createRow(activity);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
                rowChip.setOnClickListener(clickView -> selectAndRun(selected, operators, option, updateChips, clickView));
            }

            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
            InputValidator.watchTextChanges(content, () -> rangeValue(field, endPoint, selected));
            // The wrapper is stored only after the page exists. On submit, the input is checked
            // and errors go to errorView before the callback runs.
            conditionForm[0] = showDialog(title,
                    EnergyCheck.isMiotConfig(property) ? "米家设备状态 · 执行时重新读取"
                    : CarModels.getCurrent().name + " · 本车 EVCC 实时值", content,
                    "使用这个条件", "重新选择",
                    () -> validateNumberRange(field, endPoint, selected, errorView, property, submit));
            return;
        }
        showStatusCondition(property, title, operator, value, single, callback);
    }

    private void showActionPlaceholder(String title, String message) {
        // Opens a notice page with just a back button, for actions that have no editor yet.
        ViewGroup layout = ViewFactory.createColumn(activity);
        layout.addView(ViewFactory.createBodyText(activity, message));
        showDialog(title, "当前操作尚未添加", layout, null, "返回", null);
    }
    private long editVersion;

    private void showRuleCard(AutomationStore.Rule rule) {
        // Only one status card per rule. An older card for the same ruleId is closed before the
        // new one is built.
        DialogWrapper existing = dialogsByKey.remove(rule.ruleId);
        if (existing != null) existing.dismiss();
        LinearLayout container = ViewFactory.createColumn(activity);
        container.addView(ViewFactory.createBodyText(activity, buildRuleSummary(rule)));
        TextView status = ViewFactory.createBodyText(activity, "");
        container.addView(status);
        addTile(container, "运行一次", "暂停时也能运行；仍会检查执行条件",
                () -> refreshRuleStatus(rule, status));
        container.addView(ViewFactory.createBodyText(activity, "manual".equals(rule.type)
                ? "这条规则只在你点击运行或按设备按键时执行，不会自行启动。"
                : rule.toMatcherRule().isStateRule()
                ? "开启时先记住当前状态，不会立即执行；之后出现新变化才判断。"
                : "开启后请保持吉+后台运行。可以离开此页面，自动执行会继续。"));
        // One-element arrays let the tile callbacks and the refresh task share mutable state and
        // see the dialog assigned later.
        final boolean[] running = {false};
        final String[] texts = {""};
        final DialogWrapper[] holder = {null};
        final View[] anchors = {null};
        Runnable refresh = new ViewUpdateTask(this, status, texts, rule, anchors, running);
        if (!"manual".equals(rule.type)) {
            anchors[0] = addTile(container, rule.enabled ? "暂停" : "开启", "",
                    new ActionRunnable(this, running, texts, rule, refresh, holder));
        } else {
            addTile(container, "绑定设备", "在流程画布中选择设备和按键手势",
                    () -> closeAndShowDetail(holder, rule));
        }
        addTile(container, "授权与连接帮助", "无法开启或读不到车辆状态时，查看处理方法",
                () -> showPermissionHelp());
        addTile(container, "刷新状态", "此页会自动更新；详细记录在「设置 → 统一日志」", refresh);
        addTile(container, "编辑规则", "进入全屏场景编辑；保存修改后会暂停",
                () -> dismissAndRemove(holder, rule));
        addTile(container, "删除规则", "只删除这条自动执行，原功能和设备会保留",
                () -> confirmDeleteScene(rule, holder, texts, refresh));
        // The dialog is created only after all tiles exist. Callbacks read holder[0] when clicked,
        // not when built.
        holder[0] = showStyledDialog(rule.name, "自动执行状态 · 无需留在此页", container, null, "关闭", null);
        dialogsByKey.put(rule.ruleId, holder[0]);
        refresh.run();
        // Refresh the status every second while the card is showing
        Handler cardHandler = new Handler(Looper.getMainLooper());
        // This polls once a second. It stops rescheduling itself as soon as the card is no longer
        // showing, so a closed card leaves no repeating work behind.
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                DialogWrapper open = holder[0];
                if (open == null || !open.isShowing()) return;
                refresh.run();
                cardHandler.postDelayed(this, 1000L);
            }
        };
        cardHandler.postDelayed(tick, 1000L);
        // The dismiss handler receives the handler and the tick so it can cancel the pending
        // callback.
        if (holder[0] != null) holder[0].setDismissListener(di ->
                onRunSheetDismissed(cardHandler, tick, rule, holder, di));
    }

    private void refreshBindings() {
        try {
            // The repository is created lazily on first use and reused afterwards.
            if (dialogHost == null) dialogHost = new DeviceRepository(activity);
            bindings = BindingSummary.buildBindingMap(
                    dialogHost, ruleStore.loadOrderedRules(CarModels.getCurrent().id),
                    CarModels.getCurrent().id);
            active = false;
            for (Map.Entry<String, TextView> entry : labelViews.entrySet()) {
                BindingSummary.Bindings binding = BindingSummary.findOrEmpty(bindings, entry.getKey());
                setTextIfChanged(entry.getValue(), binding.toSummary());
            }
        } catch (Exception ex) {
            // On any failure every bound label shows the same placeholder instead of partial
            // results.
            for (TextView view : labelViews.values()) {
                setTextIfChanged(view, "绑定信息暂时无法读取");
            }
        }
    }

    private DialogWrapper showDialog(String title, String message, View customView,
                                     String positiveLabel, String negativeLabel, MainActivity.Condition confirmAction) {
        MenuRowStyler.applyStyleRecursive(customView);
        // Inside the panel stack when isRunning() is true, and otherwise a standalone alert
        // wrapped to the same type.
        return isRunning()
                ? dialogManager.createPanel(title, message, customView, positiveLabel, negativeLabel, confirmAction, true)
                : DialogWrapper.wrap(ViewFactory.showAlert(activity, title, message, customView, positiveLabel, negativeLabel, confirmAction));
    }

    public static void forwardChipSelection(ActionStore automationEditor, EditText input, List options, String[] colorIds, List keywordFilters, List keywords) {
        automationEditor.updateChipSelection(input, options, colorIds, keywordFilters, keywords);
    }

    private void addNewConditionSection(LinearLayout rootLayout) {
        View separator = new View(activity);
        separator.setBackgroundColor(ViewFactory.themedContext(activity).getResources().getColor(R.color.line));
        LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(activity, 2));
        sepParams.topMargin = ViewFactory.dpToPx(activity, 22);
        sepParams.bottomMargin = ViewFactory.dpToPx(activity, 16);
        rootLayout.addView(separator, sepParams);
        rootLayout.addView(ViewFactory.createDialogTitle(activity, "新增条件"));
        rootLayout.addView(ViewFactory.createSecondaryText(activity, "选择下面的添加方式；上方卡片是已经配置的条件"));
    }

    private void clearDialogs() {
        dismissDialogs(false);
    }

    private void onRuleRefresh(AutomationStore.Rule rule, TextView status, View anchor) {
        runSceneNow(rule, status);
    }

    private static void deliverCondition(ResultCallback callback, AutomationStore.ExtraCondition result) {
        callback.accept(new ConditionSpec(result.operator, result.value, result.value2, result.label));
    }

    private void buildAndSave(AutomationStore.PropertyRef type, AutomationPropertyAction existing, TextCallback callback, ConditionSpec value) {
        try {
            // The JSON is parsed back before it is handed on, so the callback only ever receives
            // text that parses. Any failure becomes a toast and the callback is skipped.
            String text = new AutomationPropertyAction(type, existing.vehicleName, value.value, value.label).toJson();
            AutomationPropertyAction.parse(text);
            callback.onText(text);
        } catch (Exception ex) {
            showToast(ex.getMessage());
        }
    }

    private static boolean submitChangedWithin(EditText input, ResultCallback callback, TextView error) {
        try {
            String minutes = input.getText().toString().trim();
            // The validator reports a bad value by throwing. Its message is shown inline and false
            // is returned.
            AutomationStore.validateCondition("changed_within", minutes, "");
            callback.accept(new ConditionSpec("changed_within", minutes, "", ""));
            return true;
        } catch (Exception ex) {
            error.setText(ex.getMessage());
            return false;
        }
    }

    private boolean validateRulesPaste(EditText input, TextView error, TextView warning, TextView help) {
        String value = input.getText().toString().trim();
        if (value.isEmpty()) {
            error.setText("请先粘贴完整的规则 JSON");
            return false;
        }
        try {
            // Share text opens an import preview. Anything else is parsed as UTF-8 JSON rules.
            // Both paths return true only when parsing did not throw.
            if (AutomationShareCodec.isShareText(value)) {
                showImportPreview(AutomationShareCodec.parse(value));
                return true;
            }
            showRuleDialog("剪贴板内容", AutomationRuleConverter.parseImport(
                    value.getBytes(StandardCharsets.UTF_8)));
            return true;
        } catch (Exception ex) {
            ImportErrorMessages.ImportKind kind = ImportErrorMessages.ImportKind.RULES;
            error.setText(ImportErrorMessages.errorMessage(kind, ex));
            warning.setText(ImportErrorMessages.categoryMessage(kind, ex));
            // The hint text is filled in but left hidden. Only the help link is shown.
            warning.setVisibility(View.GONE);
            help.setText("查看校验信息");
            help.setVisibility(View.VISIBLE);
            return false;
        }
    }

    private static void appendConditionAndSave(AutomationStore.Rule rule, Runnable[] refresh, AutomationStore.ExtraCondition item) {
        // The rule is updated through BranchUtils.applySteps with the extended list. refresh is
        // read through the array at call time.
        List<AutomationStore.ExtraCondition> next = rule.mainConditions();
        next.add(item);
        BranchUtils.applySteps(rule, next);
        refresh[0].run();
    }

    private boolean queryCarAttributes(TextView message, EditText input, String previousVehicle, boolean[] busy, DialogWrapper[] dialog, TriggerCallback callback) {
        if (knobService == null) {
            message.setText("吉+后台尚未准备好，请稍后重试");
            return false;
        }
        String property = input.getText().toString().trim();
        if (property.isEmpty()) {
            message.setText("请先输入属性 ID 或名称");
            return false;
        }
        // Refuse if the current car model differs from the one this was started for
        if (!previousVehicle.equals(CarModels.getCurrent().id)) {
            message.setText("车型已切换，请返回后重新添加");
            return false;
        }
        if (busy[0]) return false;
        busy[0] = true;
        message.setText("正在查询本车属性…");
        // The result arrives asynchronously. busy[0] is set first, so a second tap while a query
        // is pending returns early.
        knobService.queryCategory(property, (records, error) ->
                onPropertiesLoaded(busy, dialog, previousVehicle, message, callback, records, error));
        // Always false. Any outcome is delivered through the query callback rather than this
        // return value.
        return false;
    }

    private void openAddChoice(String mode, AutomationStore.Rule rule, Runnable refresh) {
        handleAddChoice(rule, mode, null, refresh);
    }

    private void forgetDialog(DialogInterface dialog) {
        // Cleared only when the dismissed dialog is the tracked one, so closing an older dialog
        // does not drop a newer reference.
        if (activeDialog == dialog) {
            activeDialog = null;
        }
    }

    private void showManageBranches(AutomationStore.Rule rule, Runnable refresh) {
        LinearLayout container = ViewFactory.createColumn(activity);
        Runnable[] render = new Runnable[1];
        // The array lets the render lambda refer to itself, so the branch editor can redraw after
        // each change.
        render[0] = () -> renderBranches(container, rule, render);
        render[0].run();
        createCardWithAction("管理分支", "从上到下判断；长按拖动排序", container, "完成", "取消", () -> runAndReturnTrue(refresh));
    }

    private void refreshLog(boolean reset) {
        if (adapter == null || statusView == null) return;
        AutomationHistory.EntrySnapshot snapshot = logExporter.getSnapshot();
        String currentVehicle = CarModels.getCurrent().id;
        String key = snapshot.json + "/" + currentVehicle + "/" + logFilter;
        // The key joins the history JSON, the current car model and the filter, so the list is
        // rebuilt only when one of them changes or reset is true.
        if (!reset && key.equals(carKey)) return;
        carKey = key;
        // The first visible item and its pixel offset are captured before the adapter is refilled,
        // so the view can return to the same entry after new rows are inserted.
        int offset = listView.getFirstVisiblePosition();
        int top = listView.getChildCount() == 0 ? 0 : listView.getChildAt(0).getTop();
        String location = adapter.itemString(offset);
        JSONArray filtered = snapshot.filterByResult(currentVehicle, logFilter);
        adapter.entries.clear();
        // Walks the filtered array backwards, so the adapter holds it in reverse order.
        for (int i = filtered.length() - 1; i >= 0; i--) {
            adapter.entries.add(filtered.optJSONObject(i));
        }
        setTextIfChanged(statusView, "执行日志 (" + snapshot.countForVehicle(currentVehicle) + ')');
        adapter.notifyDataSetChanged();
        if (autoScroll) {
            scrollListToTop();
        } else {
            int targetIndex = adapter.indexOfJson(location);
            // If the remembered entry is gone, the old position is clamped into range. Offset 12
            // with 5 entries gives 4, and an empty list gives 0.
            listView.setSelectionFromTop(
                    targetIndex < 0 ?
                    Math.min(offset, Math.max(0, adapter.entries.size() - 1)) : targetIndex,
                    top);
        }
    }

    private void addCarEqualsCondition(String title, String message, String message3, int i, String message2) {
        dismissActiveDialog();
        AutomationStore.Rule conditionRule = new AutomationStore.Rule();
        conditionRule.vehicle = CarModels.getCurrent().id;
        conditionRule.type = "equals";
        conditionRule.name = title;
        // The hold time is given in seconds and stored in milliseconds, so 5 becomes 5000.
        conditionRule.holdMs = i * 1000L;
        pickVehicleStatus(message, "选择本车实际可读属性，再填写目标值和持续时间。不会自动运行。",
                f -> showHoldConditionDialog(message3, conditionRule, message2, f));
    }

    public static void forwardBindRowState(ActionStore automationEditor, TextView status, String[] texts, AutomationStore.Rule rule, View[] anchors, boolean[] running) {
        automationEditor.updateMenuState(status, texts, rule, anchors, running);
    }

    private void addActionCard(LinearLayout container, String iconText,
                               String title, String summary, Runnable action) {
        LinearLayout card = ViewFactory.createRow(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_automation_card);
        int piece = ViewFactory.dpToPx(activity, 18);
        card.setPadding(piece, piece, piece, piece);
        card.setMinimumHeight(ViewFactory.dpToPx(activity, 116));
        // The icon ignores clicks and focus so that taps anywhere on the card reach the card's
        // listener.
        TextView icon = ViewFactory.createButton(activity, iconText, true);
        icon.setClickable(false);
        icon.setFocusable(false);
        MenuRowStyler.applyTextSize(icon, R.dimen.car_text_card_title);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 64), ViewFactory.dpToPx(activity, 64));
        card.addView(icon, iconParams);
        LinearLayout textLayout = ViewFactory.createColumn(activity);
        TextView nameView = ViewFactory.createDialogTitle(activity, title);
        TextView subtitleView = ViewFactory.createSecondaryText(activity, summary);
        MenuRowStyler.applyTextSize(nameView, R.dimen.car_text_body);
        MenuRowStyler.applyTextSize(subtitleView, R.dimen.car_text_secondary);
        textLayout.addView(nameView);
        textLayout.addView(subtitleView);
        // Width 0 with weight 1 lets the text column take whatever space remains beside the fixed
        // 64 dp icon.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1f);
        textParams.leftMargin = ViewFactory.dpToPx(activity, 18);
        card.addView(textLayout, textParams);
        card.setFocusable(true);
        card.setOnClickListener(v -> runOnClick(action, v));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = ViewFactory.dpToPx(activity, 12);
        container.addView(card, cardParams);
    }

    private void dismissDialogs(boolean preserveTempValues) {
        // Cached action cards survive only when the caller asks to keep temporary values.
        if (!preserveTempValues) actionCache.clear();
        if (dialogManager != null) {
            dialogManager.dismissAll();
            dialogManager = null;
        }
        currentDialog = null;
        // The stack is copied and cleared before any dismiss call, so dismiss listeners that touch
        // dialogStack cannot disturb this loop. Dialogs close from the last copied entry back to
        // the first.
        List<DialogWrapper> snapshot = new ArrayList<>(dialogStack);
        dialogStack.clear();
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            DialogWrapper dialog = snapshot.get(i);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private void onConditionClick(AutomationStore.Rule rule, TextView status, View anchor) {
        toggleRule(rule, status);
    }

    private static void dismissAndDeliver(DialogWrapper[] dialogHolder, ResultCallback callback, ConditionSpec spec) {
        DialogWrapper dialog = dialogHolder[0];
        if (dialog != null) {
            dialog.dismiss();
        }
        callback.accept(spec);
    }

    private static boolean submitSayText(EditText input, TextView error, TextCallback callback, Spinner pitchSpinner, String displayText) {
        String spoken = input.getText().toString().trim();
        // The limit applies to the trimmed text and must be 1 to 200 characters.
        if (spoken.isEmpty() || spoken.length() > 200) {
            error.setText("请填写 1～200 个字");
            return false;
        }
        // Spinner position 0 encodes through SpeechCodec. Any other position sends the raw text
        // behind the "automation-say:" prefix.
        String encoded = pitchSpinner.getSelectedItemPosition() == 0
                ? SpeechCodec.encode(spoken, SpeechCodec.getUsage(displayText))
                : "automation-say:" + spoken;
        callback.onText(encoded);
        return true;
    }

    private static boolean deliverText(TextCallback callback, String value) {
        callback.onText(value);
        return true;
    }

    private void showPreviewRoute(final boolean[] editGuard, final DialogWrapper[] dialogHost,
                                  final long editGeneration, final AutomationStore.Rule rule,
                                  final LinearLayout container, final ConditionRun trace,
                                  final String defaultSummary) {
        editGuard[0] = false;
        // Ignore results for a closed dialog, an outdated request or another car model
        if (activity.isDestroyed() || dialogHost[0] == null || !dialogHost[0].isShowing()
                || editGeneration != editVersion
                || !rule.vehicle.equals(CarModels.getCurrent().id)) return;
        container.removeAllViews();
        container.addView(ViewFactory.createSecondaryText(activity,
                "仅检查此刻的执行条件和分支，假设触发已发生；不运行任何动作，不验证触发时机、冷却、动作权限或被引用规则。"));
        TextView summary;
        if (trace == null) {
            summary = ViewFactory.createBodyText(activity, defaultSummary);
        } else {
            container.addView(ViewFactory.createDialogTitle(activity, "预计路径 · " + trace.contextKey));
            container.addView(ViewFactory.createBodyText(activity, trace.summary));
            container.addView(ViewFactory.createSecondaryText(activity, trace.messages.isEmpty()
                    ? "该路径没有动作"
                    : "该路径的动作（未执行）：" + describeSteps(trace.messages, "没有动作")));
            for (int index = 0; index < trace.branchStates.size(); index++) {
                // Index 0 is the rule's own execution condition; index i above 0 maps to
                // branches.get(i - 1). branchStates, recordGroups and branches must therefore stay
                // aligned, with one extra leading entry for the root.
                AutomationStore.Rule node = index == 0 ? trace.rootNode
                        : trace.rootNode.branches.get(index - 1).toRule(trace.rootNode.ruleId);
                container.addView(ViewFactory.createDialogTitle(activity,
                        (index == 0 ? "执行条件" : "分支 " + index + " · " + trace.rootNode.branches.get(index - 1).name)
                                + "：" + ConditionRun.describeState(trace.branchStates.get(index).intValue())));
                if (!node.fromTime.isEmpty()) {
                    container.addView(ViewFactory.createBodyText(activity, "时间窗口 "
                            + node.fromTime + "～" + node.untilTime + "："
                            + (AutomationStore.isInTimeRange(
                            trace.contextKey, node.fromTime, node.untilTime) ? "满足" : "不满足")));
                }
                // A fresh counter array per node, so numbering inside each condition tree starts
                // from zero.
                renderEvaluation(container, node.toBranchRule(),
                        trace.recordGroups.get(index), new int[]{0}, 0,
                        trace.valueProvider);
            }
            summary = ViewFactory.createSecondaryText(activity,
                    "其他分支的读值也会列出供核对；最终以以上预计路径为准。车辆状态可能随后变化，实际运行时会重新读取。");
        }
        container.addView(summary);
    }

    private void addConditionFromInput(AutomationStore.PropertyRef type, AutomationStore.Rule rule, Runnable[] refresh, ConditionSpec value) {
        showStateHoldEditor(new AutomationStore.ExtraCondition(type, value.kind, value.value, value.operator, value.label),
                item -> appendConditionAndSave(rule, refresh, item));
    }

    private void reloadRule(AutomationStore.Rule rule) {
        commitRule(rule);
    }

    private void editConditionGroup(final CanvasView flow, String target,
            final AutomationStore.Rule rule, final EditText input, final DialogWrapper[] dialogHolder) {
        flow.selectNode("condition".equals(target) ? "conditions"
                : "branch".equals(target) ? "branches" : null);
        switchStepEditor(rule, input, dialogHolder, (next, rerun) ->
                openAddChoice(target, next, rerun));
    }

    private void deleteDraftRule(AutomationRuleStore.RuleEntry entry) {
        AutomationRuleStore drafts = new AutomationRuleStore(activity);
        if (!drafts.removeRule(entry.rule.vehicle, entry.rule.ruleId)) {
            showToast("草稿未删除，请重试");
        }
        // The page is rebuilt even when removal fails, so the list reflects what the store
        // actually holds.
        rebuildPage();
    }
    private boolean refreshPending;
    private Consumer<String> messageSink;
    private final Map<String, View> itemsByKey = new HashMap<>();
    private final Set<String> handledKeys = new HashSet<>();
    private Map<String, ConditionRuleMatcher.PropertySnapshot> cacheEntries = new HashMap<>();
    private final FunctionCatalog propertyCatalog;

    private View buildStepCard(Rule rule, String flow, List<String> actions, int[] index,
            Runnable changed, Runnable cleanup) {
        // The index is read once here; the badge, title, hint and handle description use this
        // snapshot, while the array itself goes to the click menu, which reads the live value.
        int actionIndex = index[0];
        LinearLayout card = ViewFactory.createRow(activity);
        card.setBackgroundResource(R.drawable.bg_automation_card);
        int pad = ViewFactory.dpToPx(activity, 18);
        card.setPadding(pad, pad, pad, pad);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setClickable(true);
        card.setFocusable(true);

        TextView badge = ViewFactory.createButton(activity, String.valueOf(actionIndex + 1), true);
        // The badge is a button view, so it is made non-clickable and non-focusable to let taps
        // and focus reach the card.
        badge.setClickable(false);
        badge.setFocusable(false);
        MenuRowStyler.applyTextSize(badge, R.dimen.car_text_card_title);
        card.addView(badge, new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 72), ViewFactory.dpToPx(activity, 72)));

        LinearLayout texts = ViewFactory.createColumn(activity);
        TextView title = ViewFactory.createDialogTitle(activity,
                describeAction(actions.get(actionIndex)));
        TextView hint = ViewFactory.createSecondaryText(activity,
                "第 " + (actionIndex + 1) + " 步 · 长按拖动排序，点一下也可调整");
        // While isRunning() holds, the title and hint use smaller sizes and the drag handle
        // shrinks from 64dp to 36dp wide.
        if (isRunning()) {
            MenuRowStyler.applyTextSize(title, R.dimen.car_text_body);
            MenuRowStyler.applyTextSize(hint, R.dimen.car_text_secondary);
        }
        texts.addView(title);
        texts.addView(hint);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = ViewFactory.dpToPx(activity, 18);
        card.addView(texts, textParams);

        TextView handle = ViewFactory.createDialogTitle(activity, "≡");
        handle.setGravity(Gravity.CENTER);
        handle.setContentDescription("长按拖动第 " + (actionIndex + 1) + " 步");
        card.addView(handle, new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(activity, isRunning() ? 36 : 64),
                ViewFactory.dpToPx(activity, 64)));
        card.setOnClickListener(clicked -> showStepMenu(index, actions, rule, card,
                changed, flow, cleanup, clicked));
        return card;
    }

    private String describeCondition(Rule rule) {
        // A condition tree takes precedence: ownConditions() and anyCondition are then ignored,
        // and only the time window is appended.
        if (rule.conditionTree != null) {
            return describeCondition(rule.conditionTree)
                    + (rule.fromTime.isEmpty() ? "" : " · 时间在 " + rule.fromTime + "～"
                    + rule.untilTime);
        }
        List<ExtraCondition> conditions = rule.mainConditions();
        if (conditions.isEmpty() && rule.fromTime.isEmpty()) {
            return "不需要，触发后直接执行";
        }
        // Example: two conditions, anyCondition false, time 08:00 to 10:00 gives "每一项都满足 · 2 个状态条件
        // · 08:00～10:00". With a single condition the prefix is "已设置".
        StringBuilder text = new StringBuilder(conditions.size() > 1
                ? (rule.anyCondition ? "任意一项满足" : "每一项都满足") : "已设置");
        if (!conditions.isEmpty()) {
            text.append(" · ").append(conditions.size()).append(" 个状态条件");
        }
        if (!rule.fromTime.isEmpty()) {
            text.append(" · ").append(rule.fromTime).append("～").append(rule.untilTime);
        }
        return text.toString();
    }

    // 0 for an exact name match, 1 when the name contains the query, 2 otherwise
    private int compareMatch(FunctionCatalog.Binding a, String b) {
        // A null binding or null name counts as an empty name. The query must not be null, since
        // String.contains(null) throws.
        String aName = a == null || a.title == null ? "" : a.title;
        if (aName.equals(b)) return 0;
        return aName.contains(b) ? 1 : 2;
    }

    private void queryRecords(PropertyRef target, String carId, String query,
            ResultCallback callback) {
        // Differs from queryRecordsStrict only in passing false as the strict flag.
        showExpectedStateDialog(target, carId, query, false, callback);
    }

    private static String rangeValue(EditText first, EditText second, String[] operators) {
        // The third argument is true only when the first operator is "between", so operators must
        // hold at least one element.
        return InputValidator.validateNumericInput(
                InputValidator.getTrimmedText(first),
                InputValidator.getTrimmedText(second),
                "between".equals(operators[0]));
    }

    private void pickTargetValue(String room, EditText target) {
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        KeyValueList parsed = KeyValueList.parse(room);
        // Keys are the stored values and values are the shown labels. The dialog's position
        // indexes values, so both arrays must line up one to one.
        values.addAll(Arrays.asList(parsed.keys));
        labels.addAll(Arrays.asList(parsed.values));
        // Nothing is shown when the list parses to no keys.
        if (!values.isEmpty()) {
            showListDialog("目标值", "当前：" + target.getText(), labels.toArray(new String[0]),
                    (dialog, which) -> fillFromList(target, values, dialog, which));
        }
    }

    private static void applyConditionValues(Rule rule, Runnable done, ConditionSpec spec) {
        // Fields map by position, not by name: kind is stored as operator and operator as value2.
        // done runs only after all four are set.
        rule.operator = spec.kind;
        rule.value = spec.value;
        rule.value2 = spec.operator;
        rule.valueLabel = spec.label;
        done.run();
    }

    private void refreshProperties(DialogWrapper dialog, String carId, TextView status,
            String query, String area, TriggerCallback callback,
            PropertyRef target, PropertyOverrideStore overrides,
            List<EvccPropertyRecord> records, String error) {
        // A result arriving after the dialog closed, the activity began finishing, or the current
        // car changed is dropped without touching any view. carId must not be null.
        if (!canEdit() || activity.isFinishing() || activity.isDestroyed()
                || dialog == null || !dialog.isShowing()
                || !carId.equals(CarModels.getCurrent().id)) {
            return;
        }
        if (error != null) {
            status.setText("读取失败 · 编辑属性 ID");
            buildPropertyMappingEditor(query, area, status, dialog, callback,
                    failureReason(error, records), records);
            return;
        }
        // The list returned by filterRecords is pruned in place, so it must support
        // Iterator.remove.
        List<EvccPropertyRecord> matches = filterRecords(records);
        if (target != null) {
            Iterator<EvccPropertyRecord> iterator = matches.iterator();
            while (iterator.hasNext()) {
                if (!overrides.matchesRecord(target, iterator.next())) {
                    iterator.remove();
                }
            }
        }
        // The full, unfiltered records are passed on. A non-empty raw list whose entries were all
        // filtered out reads as "value unreadable" rather than "not found".
        if (matches.isEmpty()) {
            status.setText("读取失败 · 编辑属性 ID");
            buildPropertyMappingEditor(query, area, status, dialog, callback,
                    records != null && !records.isEmpty()
                            ? "找到属性但当前值不可读" : "当前车型目录未找到匹配属性", records);
            return;
        }
        // Only the first remaining match's value is shown before the choice list opens.
        status.setText("当前 " + formatPropertyValue(matches.get(0)) + " · 本车可用");
        chooseProperty(area, matches, dialog, callback);
    }

    private void applyTimeRange(String first, Rule rule, Runnable[] closed, String second) {
        // Equal start and end are rejected and closed[0] is not run, so the picker stays open.
        // closed[0] must be set before this can run.
        if (first.equals(second)) {
            showToast("开始和结束不能相同，全天请选“全天”");
            return;
        }
        rule.fromTime = first;
        rule.untilTime = second;
        closed[0].run();
    }

    private void importShare(String driver, Rule rule) {
        // The share is bound to the car it was opened for; switching cars aborts the import.
        if (!driver.equals(CarModels.getCurrent().id)) {
            showToast("车型已改变，请重新导入分享");
            return;
        }
        try {
            // Serializing and reparsing the rule acts as a check and the parsed copy is discarded.
            // Dialogs close and the rule is committed only if that succeeds. A failure inside
            // commitRule is also reported as a toast, after the dialogs have already closed.
            Rule.parseRule(rule.toJson());
            clearDialogs();
            commitRule(rule);
        } catch (Exception e) {
            showToast("这条分享无法继续导入：" + e.getMessage());
        }
    }

    private void editRule(String driver, String title, Rule rule, Runnable applied) {
        handleAddChoice(rule, driver, title, applied);
    }

    private static void setChoice(String[] selected, TextView status, View done,
            String value) {
        // Choosing any value enables done; selected is a one-element holder the caller reads
        // afterwards.
        selected[0] = value;
        status.setText(value);
        done.setEnabled(true);
    }

    private void editExecCondition(Rule rule, Runnable done) {
        runWithoutAction(rule, done, "执行条件");
    }

    private void buildLogPanel(LinearLayout root, boolean fillHeight) {
        rootLayout = root;
        root.removeAllViews();
        // hintViews is refilled below with one entry per filter button, so stale entries from a
        // previous build must go.
        hintViews.clear();
        LinearLayout panel = ViewFactory.createColumn(activity);
        panel.setBackgroundResource(R.drawable.bg_card);
        int pad = ViewFactory.dpToPx(activity, 20);
        panel.setPadding(pad, pad, pad, pad);
        root.addView(panel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                fillHeight ? ViewGroup.LayoutParams.MATCH_PARENT
                        : ViewGroup.LayoutParams.WRAP_CONTENT));
        statusView = ViewFactory.createDialogTitle(activity, "执行日志");
        panel.addView(statusView);
        panel.addView(ViewFactory.createSecondaryText(activity,
                "实时显示当前车型的运行结果，点击记录可查看详情或编辑对应自动化。"));
        LinearLayout filters = new LinearLayout(activity);
        panel.addView(filters, ViewFactory.createItemParams(activity, false));
        String[] values = {"all", "success", "failure"};
        String[] labels = {"全部", "成功", "失败"};
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            addActionButton(filters, labels[i], value.equals(logFilter),
                    () -> showNotice(value));
            // Assumes addActionButton appends exactly one TextView as the last child; the keys are
            // "all", "success" and "failure".
            hintViews.put(value, (TextView) filters.getChildAt(filters.getChildCount() - 1));
        }
        addActionButton(filters, "清空", false, this::clearExecutionLog);
        LinearLayout tools = new LinearLayout(activity);
        panel.addView(tools, ViewFactory.createItemParams(activity, false));
        addActionButton(tools, "自动滚动：" + (autoScroll ? "开" : "关"), false,
                () -> toggleAutoScroll(tools));
        addActionButton(tools, "复制当前日志", false, this::copyExecutionLog);
        listView = new ListView(activity);
        listView.setDivider(null);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setOnTouchListener((view, event) ->
                keepParentFromIntercept(view, event));
        adapter = new LogAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onItemSelected(parent, view, position, id));
        // With fillHeight the list takes the remaining height through weight 1. Otherwise it gets
        // a fixed 430dp.
        LinearLayout.LayoutParams params = fillHeight
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewFactory.dpToPx(activity, 430));
        params.topMargin = ViewFactory.dpToPx(activity, 12);
        panel.addView(listView, params);
        // Runs after the adapter is attached so the first load has a list to fill.
        refreshLog(true);
    }

    private void editTrigger(Rule rule, Runnable refresh) {
        // Order matters: geofence, then sequence, then vehicle state, then boot and manual, which
        // need no input. Any other type that is not "daily" is edited as a fixed interval.
        if (GeoRules.isGeoEvent(rule)) {
            createDialogFactory().editGeoFenceTrigger(rule, refresh);
            return;
        }
        if (rule.sequence != null) {
            showDurationDialog(rule, refresh);
            return;
        }
        ConditionRuleMatcher.Rule spec = rule.toMatcherRule();
        if (spec.isStateRule()) {
            if (rule.target != null) {
                showTriggerEditor(rule, refresh);
            } else {
                String title = "changed".equals(rule.type)
                        ? "车辆状态变化" : "车辆状态满足条件";
                buildCarStatusPanel(title, definition ->
                        setTriggerProperty(rule, refresh, definition));
            }
            return;
        }
        if ("boot".equals(rule.type) || "manual".equals(rule.type)) {
            refresh.run();
            return;
        }
        boolean daily = "daily".equals(rule.type);
        LinearLayout inputs = ViewFactory.createColumn(activity);
        // Exactly one input set exists: hours and minutes for daily, seconds otherwise. The other
        // stays null and is still passed to the apply step.
        EditText hours = daily ? ViewFactory.createTextField(activity, "0～23") : null;
        EditText minutes = daily ? ViewFactory.createTextField(activity, "0～59") : null;
        EditText seconds = daily ? null : ViewFactory.createTextField(activity, "输入秒数（60～86400）");
        if (daily) {
            inputs.addView(ViewFactory.createBodyText(activity,
                    "分别填写小时和分钟，不用输入冒号（24 小时制）"));
            hours.setInputType(InputType.TYPE_CLASS_NUMBER);
            minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
            // rule.time must be in "HH:MM" form. For "07:30" this gives "07" and "30"; a shorter
            // string throws.
            hours.setText(rule.time.substring(0, 2));
            minutes.setText(rule.time.substring(3));
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout hourColumn = ViewFactory.createColumn(activity);
            LinearLayout minuteColumn = ViewFactory.createColumn(activity);
            hourColumn.addView(ViewFactory.createBodyText(activity, "小时（0～23）"));
            hourColumn.addView(hours, ViewFactory.createItemParams(activity, true));
            minuteColumn.addView(ViewFactory.createBodyText(activity, "分钟（0～59）"));
            minuteColumn.addView(minutes, ViewFactory.createItemParams(activity, true));
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            right.leftMargin = ViewFactory.dpToPx(activity, 16);
            row.addView(hourColumn, left);
            row.addView(minuteColumn, right);
            inputs.addView(row);
            addTile(inputs, "选择常用时间", "点选后还可以调整小时、分钟",
                    () -> pickCommonTime(hours, minutes));
        } else {
            inputs.addView(ViewFactory.createBodyText(activity,
                    "每隔多少秒执行一次（60～86400 秒，支持小数）"));
            seconds.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // intervalMs is stored in milliseconds and shown as seconds.
            seconds.setText(formatSeconds(rule.intervalMs));
            inputs.addView(seconds, ViewFactory.createItemParams(activity, true));
        }
        addTile(inputs,
                daily ? "点选小时和分钟" : "选择常用间隔",
                daily ? "滑动选择，不用输入"
                        : "1 分钟、5 分钟、15 分钟、30 分钟或 1 小时",
                daily ? () -> pickDailyTime(rule, hours, minutes)
                        : () -> pickIntervalDialog(seconds));
        inputs.addView(ViewFactory.createBodyText(activity, daily
                ? "使用车机当前时间，每天一次。吉+后台没有运行时不会执行，错过后不会补执行。"
                : "开启后开始计时；吉+后台重新运行后会重新计时，不补执行之前错过的任务。"));
        TextView error = ViewFactory.createBodyText(activity, "");
        inputs.addView(error);
        if (daily) {
            InputValidator.addIntRangeCheck(inputs, hours, 0, 23, "小时请填写 0～23");
            InputValidator.addIntRangeCheck(inputs, minutes, 0, 59, "分钟请填写 0～59");
        } else {
            // The bounds are in milliseconds: 60 to 86400 seconds becomes 60000 to 86400000. Three
            // decimals keep whole milliseconds, so 1.5 s is 1500 ms.
            InputValidator.addDecimalRangeCheck(inputs, seconds, 60000L, 86400000L,
                    "请输入 60～86400 秒，最多三位小数");
        }
        // Input is applied and checked only when "下一步" is pressed; the error view reports
        // failures.
        showDialog("触发 · 什么时候", daily ? "每天指定时间" : "固定间隔", inputs,
                "下一步", "取消", () -> applySchedule(
                        daily, hours, minutes, rule, seconds, refresh, error));
    }

    private View buildStepBadge(int position, String value, boolean secondary) {
        LinearLayout row = ViewFactory.createRow(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView number = new TextView(ViewFactory.themedContext(activity));
        number.setText(String.valueOf(position));
        number.setTypeface(null, Typeface.BOLD);
        number.setTextColor(activity.getResources().getColor(R.color.white));
        number.setGravity(Gravity.CENTER);
        number.setBackgroundResource(secondary ? R.drawable.bg_auto_step_else
                : R.drawable.bg_auto_step_then);
        MenuRowStyler.applyTextSize(number, R.dimen.car_text_secondary);
        row.addView(number, new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 40), ViewFactory.dpToPx(activity, 40)));
        TextView text = new TextView(ViewFactory.themedContext(activity));
        text.setText(value);
        text.setTypeface(null, Typeface.BOLD);
        text.setTextColor(activity.getResources()
                .getColor(secondary ? R.color.auto_else : R.color.auto_then));
        MenuRowStyler.applyTextSize(text, R.dimen.car_text_body);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewFactory.dpToPx(activity, 8);
        row.addView(text, params);
        return row;
    }

    private String describeRule(ExtraCondition condition) {
        String value = DisplayValueFormatter.formatValue(condition.property,
                condition.value, condition.label);
        return PropertyHelper.describeField(condition.property)
                + describeCondition(condition.operator, condition.value, condition.value2,
                value, condition.property.displayUnit)
                + (condition.holdMs > 0 ? "，持续满足 " + formatSeconds(condition.holdMs) + " 秒" : "");
    }

    private void buildQuickActions(LinearLayout root) {
        addTile(root, "开机打开音乐", "选一个已安装的音乐 App；完整重启后打开",
                this::addBootTrigger);
        addTile(root, "挂 D 挡打开 360", "选择本车 D 挡状态，再选已安装的全景影像 App",
                this::openGearD);
        addTile(root, "挂 R 挡打开 360", "选择本车 R 挡状态，再选已安装的全景影像 App",
                this::openGearR);
        addTile(root, "挂 P 挡回桌面", "选择本车 P 挡状态；触发后返回车机桌面",
                this::addParkPreset);
    }

    private void queryRecordsStrict(PropertyRef target, String carId, String query,
            ResultCallback callback) {
        showExpectedStateDialog(target, carId, query, true, callback);
    }
    private static final int ADVANCED_FLOW_SUMMARY_WIDTH_PORTRAIT_DP = 300;
    private static final int ADVANCED_FLOW_SUMMARY_WIDTH_LANDSCAPE_DP = 400;
    private static final int ADVANCED_FLOW_ACTION_WIDTH_DP = 140;

    private LinearLayout rootView;
    private boolean pending;

    private TextView flowTitleView;
    private DeviceRepository dialogPage;
    private DialogWrapper dialog;
    private TextView futureLabel;
    private final Map<String, CardModel> tabs = new HashMap<>();
    private final Map<String, TextView> tabLabels = new HashMap<>();
    private final Map<String, TextView> tabValues = new HashMap<>();
    private final Set<String> openSections = new HashSet<>();
    private final FunctionCatalog controlStore;

    /**
     * Shows the expected state as a confirmation dialog. Only the "完成" action calls
     * setStatusCondition, passing the state chosen by the caller.
     */
    private void showExpectedStateDialog(AutomationStore.PropertyRef valid, String id, String description,
                                         boolean state, ResultCallback signal) {
        ViewGroup content = ViewFactory.createColumn(activity);
        content.addView(ViewFactory.createDialogTitle(activity, "预期状态：" + description));
        showDialog("确认属性状态", PropertyHelper.describeField(valid), content, "完成", "返回", () ->
                setStatusCondition(valid, state, signal, id, description));
    }

    /**
     * Rebuilds the toolbar and action bar of a full-page dialog. It reuses the existing back,
     * check, save and run views instead of inflating new ones.
     */
    private void buildFlowPage(DialogWrapper layout, AutomationStore.Rule footer, EditText deviceEntry,
                               TextView labelMessage, TextView prevId, boolean dolphin) {
        TextView backButton = layout.findViewById(R.id.full_page_back);
        // The toolbar is taken from the back button's parent before it is cleared. removeAllViews
        // detaches the button, so it can be re-added below.
        FrameLayout toolbar = (FrameLayout) backButton.getParent();
        toolbar.getLayoutParams().height = ViewFactory.dpToPx(activity, 102);
        toolbar.removeAllViews();
        toolbar.setPadding(ViewFactory.dpToPx(activity, 26), 0, ViewFactory.dpToPx(activity, 26), 0);
        backButton.setText("‹ 返回主页");
        backButton.setContentDescription("返回自动化主页，未保存修改不生效");
        MenuRowStyler.applyTextSize(backButton, R.dimen.car_text_body);
        backButton.setBackgroundResource(R.drawable.bg_btn_ghost);
        toolbar.addView(backButton, new FrameLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 220),
                ViewFactory.dpToPx(activity, 60), Gravity.START | Gravity.CENTER_VERTICAL));
        LinearLayout summary = ViewFactory.createColumn(activity);
        summary.setGravity(Gravity.CENTER);
        TextView sceneName = newSecondaryText(footer.name, R.dimen.car_text_card_title);
        flowTitleView = sceneName;
        sceneName.setGravity(Gravity.CENTER);
        sceneName.setTypeface(null, Typeface.BOLD);
        sceneName.setSingleLine(true);
        sceneName.setEllipsize(TextUtils.TruncateAt.END);
        ActionStore editor = this;
        sceneName.setOnClickListener(v -> editor.showSceneNameDialog(deviceEntry, footer, sceneName, v));
        summary.addView(sceneName, new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(activity, 48)));
        TextView subtitle = newSecondaryText("流程画布", R.dimen.car_text_secondary);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTextColor(colorOf(R.color.text_secondary));
        summary.addView(subtitle);
        // The title block is 400dp wide when dolphin is set and 300dp otherwise.
        toolbar.addView(summary, new FrameLayout.LayoutParams(
                ViewFactory.dpToPx(activity, dolphin
                        ? ADVANCED_FLOW_SUMMARY_WIDTH_LANDSCAPE_DP : ADVANCED_FLOW_SUMMARY_WIDTH_PORTRAIT_DP),
                -2, Gravity.CENTER));
        toolbar.addView(labelMessage, new FrameLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 138),
                ViewFactory.dpToPx(activity, 52), Gravity.END | Gravity.CENTER_VERTICAL));
        summary.addOnLayoutChangeListener(
                new TitleCenteringListener(this, dolphin, toolbar, backButton, labelMessage, summary));
        LinearLayout actions = layout.findViewById(R.id.full_page_actions);
        TextView check = layout.findViewById(R.id.full_page_cancel);
        TextView save = layout.findViewById(R.id.full_page_ok);
        // The optional third child of the old action row is kept as the run button. It must be
        // read before removeAllViews empties the row.
        View run = actions.getChildCount() > 2 ? actions.getChildAt(2) : null;
        actions.removeAllViews();
        // The old action row is swapped for a FlowLayout at the same index in the parent. This
        // lets the buttons wrap onto more rows.
        LinearLayout bar = new com.lanvevio.jiplus.FlowLayout(ViewFactory.themedContext(activity));
        LinearLayout linearLayout = bar;
        // The same id is reused, so later lookups of full_page_actions find the new bar.
        linearLayout.setId(R.id.full_page_actions);
        ViewGroup actionHost = (ViewGroup) actions.getParent();
        int actionIndex = actionHost.indexOfChild(actions);
        ViewGroup.LayoutParams barParams = actions.getLayoutParams();
        // WRAP_CONTENT lets the bar grow in height when the buttons wrap.
        barParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        actionHost.removeView(actions);
        actionHost.addView(linearLayout, actionIndex, barParams);
        linearLayout.setPadding(ViewFactory.dpToPx(activity, 26), ViewFactory.dpToPx(activity, 12),
                ViewFactory.dpToPx(activity, 26), ViewFactory.dpToPx(activity, 12));
        check.setText("检查条件\n不执行动作");
        check.setContentDescription("检查条件，不执行动作");
        MenuRowStyler.applyTextSize(check, R.dimen.car_text_body);
        check.setOnClickListener(v -> editor.refreshRule(footer, v));
        bar.addView(check, new LinearLayout.LayoutParams(-2, ViewFactory.dpToPx(activity, 72)));
        TextView sync = createClickableText("重置画布", () -> editor.confirmResetCanvas(footer, deviceEntry, layout));
        LinearLayout.LayoutParams reset = new LinearLayout.LayoutParams(-2, ViewFactory.dpToPx(activity, 72));
        reset.leftMargin = ViewFactory.dpToPx(activity, 12);
        bar.addView(sync, reset);
        // This is a one-slot holder, so the layout lambda sees the draft button, or null in
        // gesture mode.
        TextView[] holder = {null};
        // The draft button exists only when the page is not picking a gesture action.
        if (pendingGesture == null) {
            TextView button = createClickableText("保存草稿", () -> editor.saveDraftScene(footer, deviceEntry, prevId));
            button.setBackground(CanvasView.createRoundedBackground(
                    colorOf(R.color.surface), colorOf(R.color.line), ViewFactory.dpToPx(activity, 13)));
            button.setTextColor(colorOf(R.color.text));
            LinearLayout.LayoutParams draft = new LinearLayout.LayoutParams(-2, ViewFactory.dpToPx(activity, 72));
            draft.leftMargin = ViewFactory.dpToPx(activity, 12);
            bar.addView(button, draft);
            holder[0] = button;
        }
        // The label depends on mode: gesture mode first, then "manual" rules, then every other
        // rule type.
        save.setText(pendingGesture != null ? "加入这个手势" : "manual".equals(footer.type) ? "保存场景" : "保存并暂停");
        MenuRowStyler.applyTextSize(save, R.dimen.car_text_body);
        // Save gets the blue primary fill only when there is no run button. Otherwise save uses
        // the plain surface colour.
        boolean white = run == null;
        save.setBackground(CanvasView.createRoundedBackground(
                white ? 0xFF2F80FF : colorOf(R.color.surface), colorOf(R.color.line), ViewFactory.dpToPx(activity, 13)));
        DialogUtils.setActionColor(save, white);
        LinearLayout.LayoutParams ok = new LinearLayout.LayoutParams(-2, ViewFactory.dpToPx(activity, 72));
        ok.leftMargin = ViewFactory.dpToPx(activity, 12);
        bar.addView(save, ok);
        if (run != null) {
            MenuRowStyler.applyTextSize((TextView) run, R.dimen.car_text_body);
            LinearLayout.LayoutParams main = new LinearLayout.LayoutParams(-2, ViewFactory.dpToPx(activity, 72));
            main.leftMargin = ViewFactory.dpToPx(activity, 12);
            bar.addView(run, main);
        }
        View fixedRun = run;
        Runnable updateButtons = () -> editor.adjustColumnWidths(linearLayout, check, sync, save, holder, fixedRun);
        // The buttons are re-laid out on every size change of the bar. The post below covers the
        // first pass.
        linearLayout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeftx, oldTopx, oldRightx, oldBottomx) ->
                onWidthChange(updateButtons, view, left, top, right, bottom, oldLeftx, oldTopx, oldRightx,
                        oldBottomx));
        linearLayout.post(updateButtons);
        // Every TextView child gets the same minimum size of 140dp by 72dp and at most two lines.
        // This includes the run button when it is a TextView.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            if (linearLayout.getChildAt(i) instanceof TextView) {
                TextView view = (TextView) linearLayout.getChildAt(i);
                MenuRowStyler.applyTextSize(view, R.dimen.car_text_body);
                view.setMinWidth(ViewFactory.dpToPx(activity, ADVANCED_FLOW_ACTION_WIDTH_DP));
                view.setGravity(Gravity.CENTER);
                view.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 8),
                        ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 8));
                view.setMaxLines(2);
                view.setMinHeight(ViewFactory.dpToPx(activity, 72));
            }
        }
    }

    private static void emptyAction() {}

    private void applySceneName(AutomationStore.Rule rule, EditText nameInput, TextView titleView, View clicked) {
        rule.name = nameInput.getText().toString().trim();
        refreshTitle(rule, titleView);
    }

    /**
     * Both arrays are single-slot holders. actions[0] must already be set when this runs.
     */
    private static void replaceAndRun(AutomationStore.Rule[] holder, AutomationStore.Rule rule, Runnable[] actions) {
        holder[0] = rule;
        actions[0].run();
    }

    /**
     * Callback for the asynchronous enable check. checking is cleared first, so the toggle accepts
     * taps again even if the page has closed.
     */
    private void onEnableChecked(boolean[] checking, DialogWrapper[] pages, String[] message, Runnable refresh,
                                 AutomationStore.Rule rule, String missing) {
        checking[0] = false;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            DialogWrapper page = pages[0];
            if (page != null && page.isShowing()) {
                // A non-empty missing list blocks enabling. The rule keeps its configuration and
                // stays disabled.
                if (!missing.isEmpty()) {
                    message[0] = "尚未开启：" + missing
                            + "\n处理后再点「开启」，原配置会保留。";
                    refresh.run();
                    return;
                }
                try {
                    rule.enabled = true;
                    ruleStore.saveRule(rule);
                } catch (Exception e) {
                    // If the save fails, the in-memory flag is rolled back so it matches the
                    // stored rule.
                    rule.enabled = false;
                    message[0] = e.getMessage();
                }
                refresh.run();
            }
        }
    }

    // Appends a playlist action (kind 0) or a timed scene playlist with restore (kind 1).
    private void addPlaylistTemplate(AutomationStore.Rule rule, int kind, String source, String title) {
        // Rules for any model other than the current car are left unchanged without a message.
        if (!rule.vehicle.equals(CarModels.getCurrent().id)) {
            return;
        }
        try {
            // With kind 0 the list gets a 5000 ms wait, then the playlist. With kind 1 it gets the
            // scene playlist, a 60000 ms wait, then a restore. Any other kind adds only the scene
            // playlist. Titles are cut to 160 characters.
            if (kind == 0) {
                rule.actions.add("automation-wait:5000");
            }
            rule.actions.add(new AutomationAction(kind == 0 ? "playlist" : "scene_playlist", source,
                    title.length() > 160 ? title.substring(0, 160) : title).toConfigString());
            if (kind == 1) {
                rule.actions.add("automation-wait:60000");
                rule.actions.add(new AutomationAction("scene_restore", "", "").toConfigString());
            }
            redrawRule(rule);
        } catch (Exception e) {
            showToast("模板未能生成，请重试");
        }
    }

    private static void addAndRun(List<String> controlsList, Runnable action, String controlKey) {
        controlsList.add(controlKey);
        action.run();
    }

    private void chooseTrigger(AutomationStore.Rule rule, EditText nameInput, DialogWrapper[] pages) {
        ActionStore editor = this;
        switchStepEditor(rule, nameInput, pages, (entry, next) -> editor.editTrigger(entry, next));
    }

    private void updateCompareChips(String[] operator, TextView equalChip, TextView notEqualChip) {
        // Every operator other than "neq" highlights the equal chip.
        boolean notEqual = "neq".equals(operator[0]);
        equalChip.setBackgroundResource(notEqual ? R.drawable.bg_automation_chip
                : R.drawable.bg_automation_chip_selected);
        equalChip.setTextColor(ViewFactory.themedContext(activity).getResources()
                .getColor(notEqual ? R.color.text : R.color.white));
        notEqualChip.setBackgroundResource(!notEqual ? R.drawable.bg_automation_chip
                : R.drawable.bg_automation_chip_selected);
        notEqualChip.setTextColor(ViewFactory.themedContext(activity).getResources()
                .getColor(!notEqual ? R.color.text : R.color.white));
    }

    private void openRuleEditor(AutomationStore.Rule rule, boolean isNew, Runnable onDone) {
        // The final flag is true for new rules and for existing rules that already have
        // conditions.
        showRuleEditor(rule, isNew, onDone, isNew || !rule.mainConditions().isEmpty());
    }

    /**
     * The canvas flag picks the flow canvas over the plain form. onDone runs once when the page
     * is disposed; a new rule is opened as it is, an existing one on a copy.
     */
    private void showRuleEditor(AutomationStore.Rule rule, boolean isNew, Runnable onDone, boolean canvas) {
        useCanvas = canvas;
        onClose = onDone;
        showEditor(isNew ? rule : cloneNode(rule), null);
    }

    private void onDraftsEmpty() {
        showToast("当前车型还没有场景草稿");
    }

    private void refreshTitle(AutomationStore.Rule rule, TextView titleView) {
        titleView.setText(rule.name.isEmpty() ? SCENE_TITLE : rule.name);
    }

    // The log list shows the newest entry first, so the top is the latest run.
    private void scrollListToTop() {
        if (listView != null) listView.setSelection(0);
    }

    // The source only labels where the rules came from; the import session checks and imports them.
    private void showRuleDialog(String source, AutomationRuleConverter.ImportBatch batch) {
        new ImportSession(batch).checkExisting();
    }

    // The title already starts with the number; the number is kept for accessibility.
    private void addNumberedRow(LinearLayout layout, String number, String title, String subtitle, Runnable action) {
        addTile(layout, title, subtitle, action).setContentDescription(number + " " + title);
    }

    // The card's edit action opens that path's steps in order, on the switched copy.
    private void saveWithRunner(AutomationStore.Rule rule, EditText search, DialogWrapper[] dialogs) {
        switchStepEditor(rule, search, dialogs, (target, done) -> showActionOrder(target, "then", done));
    }

    private void editActionTarget(AutomationStore.Rule rule, EditText search, DialogWrapper[] dialogs) {
        switchStepEditor(rule, search, dialogs, (target, done) -> showActionOrder(target, "else", done));
    }

    // The rule keeps its time or vehicle trigger and takes an app to open instead.
    private boolean confirmRuleAction(AutomationStore.Rule rule, Runnable afterSelect) {
        showCloseAppDialog(rule, afterSelect, false);
        return true;
    }

    // The label is preferred, as the shortcut tile shows it.
    private static void fillCurrentValue(EditText field, AutomationStore.PropertyRef property) {
        field.setText(property.currentLabel.isEmpty() ? property.currentValue : property.currentLabel);
    }

    private void addSeparator(LinearLayout layout) {
        View line = new View(activity);
        line.setBackgroundColor(colorOf(R.color.line));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(activity, 1));
        params.topMargin = ViewFactory.dpToPx(activity, 8);
        params.bottomMargin = ViewFactory.dpToPx(activity, 8);
        layout.addView(line, params);
    }

    // A link dropped where it cannot connect: the reason comes from the same check a drop uses.
    private void showRuleText(AutomationStore.Rule rule, String sourceId, String targetId) {
        showConnectError(targetId == null ? "请把连线拖到要连接的步骤上" : RuleText.linkError(rule, sourceId, targetId));
    }

    private static void enlargeText(CanvasView view) {
        view.zoomBy(1.25f);
    }

    private EditText addEnglishNameFields(LinearLayout form, String name) {
        EditText field = ViewFactory.createTextField(activity, "中文名称");
        field.setText(name);
        form.addView(field);
        return field;
    }

    /**
     * The chosen playback state becomes a "changed" trigger on JiListen, with the 30 s cooldown
     * and "ignore" overlap that event-style triggers allow.
     */
    private void resetRule(AutomationStore.Rule rule, Runnable done, DialogInterface dialog, int which) {
        rule.type = "changed";
        rule.target = JiListenPlaybackState.createDescriptor();
        rule.compareChangedValue = true;
        rule.value = String.valueOf(which);
        rule.valueLabel = JiListenPlaybackState.STATE_LABELS[which];
        rule.operator = "eq";
        rule.cooldownMs = Math.max(rule.cooldownMs, 30000);
        rule.executionPolicy = "ignore";
        done.run();
    }

    /**
     * Closes every dialog opened after the one that contains host. When isRunning() is true, the
     * panel stack does this instead of the queue.
     */
    private void dismissDialogsAbove(View host) {
        if (isRunning()) {
            dialogManager.dismissPanelsContaining(host);
            return;
        }
        // Iteration runs over snapshots, so dismiss calls cannot disturb the loop over
        // dialogStack. Dismissal goes from the top down to just above the match. Nothing is closed
        // if host is in no stacked dialog.
        for (DialogWrapper candidate : new ArrayList<>(dialogStack)) {
            View dialogView = candidate.findViewById(R.id.full_page_body);
            for (ViewParent parent = host.getParent(); parent != null; parent = parent.getParent()) {
                if (parent == dialogView) {
                    List<DialogWrapper> current = new ArrayList<>(dialogStack);
                    int index = current.indexOf(candidate);
                    for (int k = current.size() - 1; k > index; k--) {
                        current.get(k).dismiss();
                    }
                    return;
                }
            }
        }
    }

    private void importFromEvcc(String control, String caption, long id,
                                TriggerCallback handler) {
        TextView base = ViewFactory.createSecondaryText(activity, "");
        // The topmost dialog is captured now, so the asynchronous result is tied to the page that
        // made the request.
        DialogWrapper owner = dialogStack.peekLast();
        KnobService service = knobService;
        // With no service, the result is shown at once with a not-connected message and no
        // properties.
        if (service == null) {
            buildPropertyMappingEditor("EVCC导入/" + control + "/" + id, caption, base, owner, handler,
                    "EVCC 未连接", null);
            return;
        }
        ActionStore editor = this;
        service.requestProperties(String.valueOf(id), (schema, pairs) ->
                editor.loadPropertyByCanonicalId(id, control, caption, base, owner, handler, schema, pairs));
    }

    private void addPropertyChecks(LinearLayout target, AutomationStore.PropertyRef ref,
                                   boolean condition, ResultCallback callback) {
        // Own playback properties and Miot configs get no availability options. Neither do
        // condition-mode callers.
        if (JiListenPlaybackState.isOwnProperty(ref) || EnergyCheck.isMiotConfig(ref)) {
            return;
        }
        if (condition) {
            return;
        }
        target.addView(ViewFactory.createBodyText(activity, "或判断属性是否可用"));
        target.addView(ViewFactory.createSecondaryText(activity,
                "只有车辆明确返回的可用状态才参与判断；断连、权限不足和读取失败不会满足条件。"));
        String[] states = {"AVAILABLE", "UNAVAILABLE"};
        for (String status : states) {
            String title = "AVAILABLE".equals(status) ? "属性可用" : "属性不可用";
            ActionStore editor = this;
            addTile(target, title, "按 EVCC 返回的属性状态判断",
                    () -> editor.queryRecords(ref, status, title, callback));
        }
        // The local-read variants are offered only for VHAL-sourced properties.
        if (!"VHAL".equals(ref.source)) {
            return;
        }
        states = new String[]{"AVAILABLE", "UNAVAILABLE"};
        for (String status : states) {
            String title = ("AVAILABLE".equals(status) ? "属性可用" : "属性不可用") + "（本机读取）";
            addTile(target, title, "用于 EVCC 未传递原生状态的车型；需先完成独立 ADB 配置",
                    new LocalAvailabilityAction(this, ref, status, title, callback));
        }
    }

    private void addStepConnection(AutomationStore.Rule source, String target, String stepId, Runnable stepNext) {
        String path = RuleText.pathOf(target);
        // A null stepId opens the menu for the next step. Otherwise the link is validated and
        // previewed before it is applied.
        if (stepId == null) {
            boolean output = RuleText.isStepValid(source, target);
            String counter = BranchNodes.describePath(source, path);
            String[] options = {output ? "在这一步后添加新动作" : "添加新动作并自动连线",
                    output ? "选择已有动作作为下一步"
                            : openSections.contains(path) ? "收起步骤连线" : "展开步骤连线",
                    "调整这条路径的步骤"};
            ActionStore parent = this;
            showListDialog("添加下一步", counter, options,
                    (di, which) -> parent.onPathMenuChoice(source, path, output, stepNext, target, di, which));
            return;
        }
        String message = RuleText.linkError(source, target, stepId);
        // An empty linkError result means the link is allowed.
        if (!message.isEmpty()) {
            showConnectError(message);
            return;
        }
        List<String> plan = RuleText.reorderedSteps(source, target, stepId);
        StringBuilder order = new StringBuilder("连接后按以下顺序执行：");
        int number = 0;
        // Numbering starts at 1. A three-step plan lists "1 · ", "2 · " and "3 · ".
        while (number < plan.size()) {
            order.append("\n").append(++number).append(" · ").append(describeAction(plan.get(number - 1)));
        }
        order.append("\n所有动作均保留，其他步骤相对顺序不变；条件和其他路径不变。保存场景后生效。");
        ActionStore parent = this;
        showConfirm("确认执行顺序", BranchNodes.describePath(source, path), order.toString(),
                "确认连线", false, () -> parent.connectSteps(source, target, stepId, path, stepNext));
    }

    private int colorOf(int colorRes) {
        return activity.getResources().getColor(colorRes);
    }

    private static void emptyCallback() {}

    private void onSaveAndEnableChecked(boolean[] checking, TextView button, DialogWrapper page, long version,
                                        String savedName, EditText nameInput, TextView statusView,
                                        AutomationStore.Rule rule, String problem) {
        // The button resets whether or not the result is still relevant.
        checking[0] = false;
        button.setText("保存并开启");
        // Results from an older edit session or a closed page are ignored.
        if (page.isShowing() && !activity.isDestroyed() && version == editVersion) {
            // The check was run against savedName. A name edited since then needs another save.
            if (!savedName.equals(nameInput.getText().toString().trim())) {
                statusView.setText("名称已改变，请重新保存");
                return;
            }
            if (!problem.isEmpty()) {
                statusView.setText(problem);
                return;
            }
            try {
                rule.enabled = true;
                runNow(rule);
                new AutomationRuleStore(activity).removeRule(rule.vehicle, rule.ruleId);
                rebuildPage();
                notifyActivity();
                // When the master switch is off, the rule is saved as enabled but the toast warns
                // that it will not run automatically.
                showToast(ruleStore.isMasterEnabled(rule.vehicle)
                        ? DeviceStatePoller.isDeviceReadable(rule)
                        ? "此条已开启，正在建立米家初始状态；读值失败会自动重试"
                        : "此条已开启"
                        : "此条已开启；总开关仍关闭，不会自动运行");
            } catch (Exception e) {
                // On failure the rule is left disabled. A null exception message falls back to a
                // generic prompt.
                rule.enabled = false;
                statusView.setText(e.getMessage() == null ? "配置还没填完整" : e.getMessage());
            }
        }
    }

    /**
     * The editor works on a copy. holder[0] is replaced only inside the completion callback.
     */
    private void editCopy(AutomationStore.Rule[] holder, Runnable[] actions) {
        AutomationStore.Rule copy = cloneNode(holder[0]);
        showRuleEditor(copy, false, () -> replaceAndRun(holder, copy, actions), true);
    }

    private void startEntry(AutomationStore.Rule entry, Runnable nextCallback) {
        // Only "ble" entries use the event editor. Every other type uses the action editor.
        if ("ble".equals(entry.type)) {
            showEventEditor(entry, nextCallback);
        } else {
            editTriggerDefault(entry, nextCallback);
        }
    }

    private void toggleRuleEnabled(boolean[] checking, String[] message, AutomationStore.Rule rule, Runnable refresh,
                                   DialogWrapper[] pages) {
        // Taps are ignored while an enable check is still pending.
        if (checking[0]) {
            return;
        }
        message[0] = "";
        // Disabling saves at once and needs no check. A failed save restores the enabled flag.
        if (rule.enabled) {
            try {
                rule.enabled = false;
                ruleStore.saveRule(rule);
            } catch (Exception e) {
                rule.enabled = true;
                message[0] = e.getMessage();
            }
            refresh.run();
            return;
        }
        if (knobService == null) {
            message[0] = "吉+后台还没有准备好，请稍后再试。";
            refresh.run();
            return;
        }
        // checking is set and the view refreshed before the request, so the pending state is
        // visible while the check runs.
        checking[0] = true;
        refresh.run();
        ActionStore editor = this;
        knobService.requestLogs(rule,
                missing -> editor.onEnableChecked(checking, pages, message, refresh, rule, missing));
    }

    private VariableEditor createVariableEditor() {
        return new VariableEditor(activity, new VariableEditor.Callbacks() {
            @Override
            public void showError(String message) {
                ActionStore.this.showToast(message);
            }

            @Override
            public void showInfo(String title, String message) {
                ActionStore.this.showActionPlaceholder(title, message);
            }

            @Override
            public void showPanel(String title, String message, View body,
                                   MainActivity.Condition callback) {
                ActionStore.this.showDialog(title, message, body, "完成", "取消", callback);
            }

            @Override
            public void runScenario(AutomationStore.Rule rule, Runnable callback) {
                ActionStore.this.runBranch(rule, false, callback, true);
            }

            @Override
            public void showChoices(String title, String message, String[] options, IntConsumer callback) {
                ActionStore.this.showListDialog(title, message, options,
                        (dialog, which) -> callback.accept(which));
            }

            @Override
            public void addActionRow(LinearLayout row, String label, String value, Runnable action) {
                ActionStore.this.addTile(row, label, value, action);
            }
        });
    }

    private AutomationStore.Rule cloneNode(AutomationStore.Rule rule) {
        try {
            // A JSON round trip yields a separate copy, so edits to it leave the source rule
            // untouched; parse failures are rethrown unchecked.
            return AutomationStore.Rule.parseVersionedRule(rule.toJson());
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    private View buildOptionsView(AutomationStore.Rule source) {
        LinearLayout root = ViewFactory.createColumn(activity);
        Runnable[] rebuild = new Runnable[1];
        // The array lets the lambda pass itself on, so the summary can redraw itself after each
        // change.
        rebuild[0] = () -> renderConditionSummary(root, source, rebuild);
        rebuild[0].run();
        return root;
    }

    private static void toggleSelection(Set<String> selected, AutomationStore.Rule rule, Runnable afterChange, View view) {
        if (selected.contains(rule.ruleId)) {
            selected.remove(rule.ruleId);
        } else {
            selected.add(rule.ruleId);
        }
        afterChange.run();
    }

    private void processFirst(AutomationStore.Rule[] holder, Runnable[] rebuild) {
        // Edits go to a copy, and holder[0] is left as is until the completion callback runs.
        AutomationStore.Rule working = cloneNode(holder[0]);
        runBranch(working, true,
                () -> assignAndRun(holder, working, rebuild), true);
    }

    // Turns the rule into a plain "changed" trigger on the target, optionally comparing the new value.
    private static void applyConfig(AutomationStore.Rule rule, AutomationStore.PropertyRef target,
                                    Runnable next, ConditionSpec condition) {
        // Read before the fields below are overwritten, so it reflects the rule as it was
        // configured.
        boolean structured = DeviceStatePoller.isDeviceReadable(rule);
        rule.type = "changed";
        rule.target = target;
        rule.holdMs = 0;
        rule.fromValue = rule.toValue = "";
        rule.onEveryChange = false;
        rule.bleAddress = rule.bleName = rule.blePreset = "";
        rule.executionPolicy = "ignore";
        // Structured rules keep their own cooldown and others get 60000 ms, then both are floored
        // at 30000 ms: a structured rule with 5000 ms becomes 30000, one with 90000 stays 90000,
        // and any other rule becomes 60000.
        rule.cooldownMs = Math.max(structured ? rule.cooldownMs : 60000L, 30000L);
        // A null condition means every change fires, with operator reset to "eq" and an empty
        // value.
        rule.compareChangedValue = condition != null;
        rule.operator = condition == null ? "eq" : condition.kind;
        rule.value = condition == null ? "" : condition.value;
        rule.value2 = condition == null ? "" : condition.operator;
        rule.valueLabel = condition == null ? "" : condition.label;
        next.run();
    }

    private void dismissAndRemove(DialogWrapper[] dialog, AutomationStore.Rule node) {
        try {
            // The dialog is closed before committing; any failure, including a parse error, ends
            // as a toast.
            if (dialog[0] != null) dialog[0].dismiss();
            commitRule(AutomationStore.Rule.parseRule(node.toJson()));
        } catch (Exception error) {
            showToast(error.getMessage());
        }
    }

    private void applyAction(AutomationStore.Rule node, Runnable afterChange) {
        showTriggerTypePicker(node, afterChange);
    }

    private void applyOption(AutomationStore.Rule rule, String sourcePath, int sourceIndex,
                              String targetPath, int targetIndex, Runnable afterChange) {
        confirmMoveStep(rule, sourcePath, sourceIndex, targetPath, targetIndex, afterChange);
    }

    private static void replaceItem(List<String> items, int index, Runnable afterChange, String value) {
        items.set(index, value);
        afterChange.run();
    }

    private void applyChange(AutomationStore.Rule node, Runnable afterChange) {
        scheduleAction(node, true, afterChange);
    }

    // Returns an error message for the expected value field, or "" when it is valid.
    private static String validateExpectedValue(EditText input, boolean stateOnly) {
        // The length limit is checked on the trimmed text; blank input gets a message that depends
        // on whether only a state may be chosen.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return stateOnly ? "请先选择预期状态" : "请选择预期状态或填写预期值";
        }
        return text.length() > 256 ? "预期值最多 256 个字符" : "";
    }

    private void handleAddChoice(AutomationStore.Rule rule, String path, String mode, Runnable afterChange) {
        if ("trigger".equals(path)) {
            // While a gesture is pending, the trigger is picked on the device operation page
            // instead of this menu.
            if (pendingGesture != null) {
                showToast("触发手势在设备操作页选择");
                return;
            }
            showTriggerMenu(rule, afterChange);
        } else if ("branch".equals(path)) {
            // At most 16 branches; adding stops at the limit with a toast.
            if (rule.branches.size() >= 16) {
                showToast("最多 16 个分支");
            } else {
                editBranch(rule, -1, afterChange);
            }
        } else if ("condition".equals(path)) {
            int branchIndex = BranchNodes.branchIndex(mode);
            if (branchIndex >= 0) {
                editBranch(rule, branchIndex, true, afterChange);
            } else if ("conditions".equals(mode) || rule.branches.isEmpty()) {
                editExecCondition(rule, afterChange);
            } else {
                List<String> options = new ArrayList<>();
                // Option 0 is the execution condition and option i + 1 is branch i.
                options.add("执行条件 · 影响所有分支");
                for (int i = 0; i < rule.branches.size(); i++) {
                    options.add("分支 " + (i + 1) + " · " + rule.branches.get(i).name);
                }
                showListDialog("条件加在哪里", "执行条件与分支条件分别判断",
                        options.toArray(new String[0]), (dialog, index) ->
                                handleMoveChoice(rule, afterChange, dialog, index));
            }
        } else {
            String owner = BranchNodes.normalizePath(mode);
            if (BranchNodes.canResolve(rule, owner)) {
                addStep(rule, path, BranchNodes.resolveActions(rule, owner), afterChange);
            } else {
                List<String> ownerPaths = BranchNodes.allPaths(rule);
                if ("branches".equals(mode)) {
                    // Drops the first two paths for "branches" mode; subList throws if fewer than
                    // two paths exist.
                    ownerPaths = ownerPaths.subList(2, ownerPaths.size());
                }
                // Copied so the callback holds its own list rather than a view of ownerPaths.
                List<String> choices = new ArrayList<>(ownerPaths);
                String[] labels = new String[choices.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = BranchNodes.describePath(rule, choices.get(i));
                }
                showListDialog("添加到哪条路径", "点选或拖到目标节点，配置完成后自动连线", labels,
                        (dialog, index) -> onListItemPicked(rule, path, choices, afterChange, dialog, index));
            }
        }
    }
    private boolean editorOpen;
    private boolean suppressSave;
    private boolean showHidden;
    private boolean reordering;
    private boolean openTriggerOnShow;
    private FrameLayout overlay;
    private final Map<String, View> nodeInfos = new HashMap<>();
    private Map<String, FunctionCatalog.Binding> entityCache = new HashMap<>();
    private boolean loaded;
    private String lastPackage;
    private KnobController controller;
    private final AutomationHistory executionLog;

    /**
     * One edit applied to a rule; `onSaved` is the callback passed along for after the edit is
     * saved.
     */
    private interface RuleEditStep {
        void apply(AutomationStore.Rule rule, Runnable onSaved);
    }

    interface GestureSink {
        void accept(AutomationStore.Rule rule) throws Exception;
    }

    private static final class LabeledChoice {
        final String label;
        final ChipKind choice;

        LabeledChoice(String label, ChipKind choice) {
            this.label = label;
            this.choice = choice;
        }
    }

    private static final class StringQuad {
        final String first;
        final String second;
        final String third;
        final String fourth;

        StringQuad(String first, String second, String third, String fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }

    /**
     * Rebuilds the whole canvas page for a rule. If `existing` is still showing, its body is
     * replaced in place; otherwise a new page dialog is opened. The previous panel and chip
     * manager are torn down first, so each rebuild owns exactly one of each.
     */
    private void openEditor(final AutomationStore.Rule rule, DialogWrapper existing) {
        if (dialogBuilder != null) {
            dialogBuilder.dispose();
            dialogBuilder = null;
        }
        if (dialogManager != null) {
            dialogManager.dismissAll();
            dialogManager = null;
        }
        editVersion++;
        // `currentEntryId` must be non-null before the first call, or this throws. Viewport,
        // expanded ids and the expanded flag reset only when a different rule is opened, so
        // reopening the same rule keeps its pan, zoom and expanded branches.
        if (!currentEntryId.equals(rule.ruleId)) {
            currentEntryId = rule.ruleId;
            draftState = new CanvasView.Viewport();
            expandedIds.clear();
            expanded = false;
        }
        final boolean landscapeEditor = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout root = ViewFactory.createColumn(this.activity);
        // One-element holder so the lambdas built below can read the dialog assigned later in this
        // method. A captured local must be effectively final.
        final DialogWrapper[] currentDialogRef = new DialogWrapper[]{existing};
        int pad = ViewFactory.dpToPx(this.activity, 26);
        final EditText search = ViewFactory.createTextField(this.activity, "场景名称");
        search.setText(rule.name);
        search.setSingleLine(true);
        search.setSelectAllOnFocus(true);
        search.setBackgroundColor(Color.TRANSPARENT);
        MenuRowStyler.applyTextSize(search, R.dimen.car_text_card_title);
        search.setTypeface(null, Typeface.BOLD);
        search.setGravity(Gravity.CENTER);
        TextView typeLabel = createClickableText("卡片视图", () -> commitName(rule, search));
        TextView status = newSecondaryText("", R.dimen.car_text_secondary);
        status.setTextColor(colorOf(R.color.danger));
        status.setVisibility(View.GONE);
        // Status hides itself whenever its text is emptied and shows when it gets text, so callers
        // only set text.
        status.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                status.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        LinearLayout main = new LinearLayout(this.activity);
        main.setOrientation(LinearLayout.HORIZONTAL);
        // Height 0 with weight 1 lets the canvas row take all remaining height. The status line
        // added afterwards sits below it.
        root.addView(main, new LinearLayout.LayoutParams(-1, 0, 1f));
        dialogBuilder = new DialogBuilder(this.activity,
                CarModels.getCurrent().id);
        DialogBuilder nodeDrawer = dialogBuilder;
        main.addView(nodeDrawer.root, new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 260), -1));
        main.addView(nodeDrawer.resizeHandle, new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 44), -1));
        FrameLayout workspace = new FrameLayout(this.activity);
        main.addView(workspace, new LinearLayout.LayoutParams(0, -1, 1f));
        final CanvasView board = new CanvasView(
                ViewFactory.themedContext(this.activity), draftState);
        anchorView = board;
        workspace.addView(board, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nodeDrawer.bind(main, board);
        FrameLayout chipHost = nodeDrawer.overlay;
        Runnable addTriggerAction = new ShareCodeRunnable(this, board, rule, search, currentDialogRef);
        nodeDrawer.addSectionHeader("触发 · 什么时候", -13664001);
        nodeDrawer.addNodeItem("触发", "touch",
                -13664001, addTriggerAction, v -> bindTriggerView(v));
        nodeDrawer.addSectionHeader("执行条件 · 是否满足", -16733532);
        // The four arrays are parallel and must keep the same length and order; the loop bounds on
        // `nodeTypes.length`. Example: index 2 is "动作" / "action" / "play" / -13060281.
        String[] nodeTitles = new String[]{"执行条件", "分支条件", "动作", "延时", "播报", "灯光预设", "车辆属性（EVCC）", "设置变量 / 状态",
                "重复执行", "吉听音乐"};
        String[] nodeTypes = new String[]{"condition", "branch", "action", "wait", "speak", "preset", "property", "variable",
                "repeat", "jilisten"};
        String[] nodeTones = new String[]{"logic", "logic", "play", "clock", "speaker", "play", "car", "logic",
                "clock", "play"};
        int[] nodeColors = new int[]{-16733532, -16733532, -13060281, -8365093, -13060281, -13060281,
                -13060281, -8365093, -8365093, -13060281};
        for (int nodeIndex = 0; nodeIndex < nodeTypes.length; nodeIndex++) {
            // The first two entries are condition nodes. The action section header goes in just
            // before index 2.
            if (nodeIndex == 2) {
                nodeDrawer.addSectionHeader("动作 · 做什么", -13060281);
            }
            // Copied to a local so each lambda captures this iteration's type.
            String nodeType = nodeTypes[nodeIndex];
            nodeDrawer.addNodeItem(nodeTitles[nodeIndex], nodeTones[nodeIndex], nodeColors[nodeIndex],
                    () -> editConditionGroup(board, nodeType, rule, search, currentDialogRef), v -> onHintClick(nodeType, v));
        }
        nodeDrawer.addTextAction("变量与状态", () -> startEditing(rule, search, currentDialogRef));
        nodeDrawer.addTextAction("运行设置", new EditorApplyTask(this, board, rule,
                search, currentDialogRef));
        board.dropValidator = (type, index, movedSelected) -> applyWithValidation(rule, board, search, currentDialogRef,
                type, index, movedSelected);
        TextView hint = newSecondaryText(
                "manual".equals(rule.type) ? "手动或设备按键触发" : describeRule(rule), R.dimen.car_text_secondary);
        hint.setTextColor(colorOf(R.color.text_secondary));
        FrameLayout.LayoutParams hintParam = new FrameLayout.LayoutParams(-2, ViewFactory.dpToPx(this.activity, 48),
                Gravity.TOP | Gravity.START);
        hintParam.leftMargin = pad;
        hintParam.topMargin = ViewFactory.dpToPx(this.activity, 8);
        workspace.addView(hint, hintParam);
        int hintColor = colorOf(R.color.text_secondary);
        // Empty while a gesture is pending, so the trigger card does not show the stored trigger.
        String feedback = pendingGesture == null ? getOrCreateHelper(rule).describe() : "";
        LinearLayout summary = ViewFactory.createColumn(this.activity);
        logSink = new ViewBindingConsumer(this, rule, summary, -13664001, board);
        ConsumerHelper.acceptValue(logSink, feedback);
        board.addCard("trigger", "触发", summary, "", -13664001, addTriggerAction);
        board.addCard("conditions", "执行条件 · " + (rule.toBranchRule().orLogic ? "任一满足（或）" : "全部满足（且）"),
                buildOptionsView(rule),
                "点击修改条件", -16733532, () -> editTextAction(rule, search, currentDialogRef));
        // Branch mode needs at least one branch and `finalActions` off. The then-card then acts as
        // the fallback when no branch matches, shown in the else colour -39325.
        boolean branchMode = !rule.branches.isEmpty() && !rule.finalActions;
        String stepsHint = BranchNodes.describePath(rule, "then");
        View then = buildStepView("then", rule.actions, branchMode,
                branchMode ? "以上分支均不满足时" : "按顺序执行动作");
        int thenColor = branchMode ? -39325 : -13060281;
        Runnable conditionAddAction = () -> editTextCondition(rule, search, currentDialogRef);
        Runnable conditionEditAction = () -> saveWithRunner(rule, search, currentDialogRef);
        board.buildCard("then", stepsHint, then,
                "＋ 添加下一步", thenColor,
                conditionAddAction, conditionEditAction);
        board.buildCard("else", BranchNodes.describePath(rule, "else"),
                buildStepView("else", rule.elseActions, true, "执行条件不满足时"),
                "＋ 添加下一步",
                -39325, () -> attachTextEditor(rule, search, currentDialogRef),
                () -> editActionTarget(rule, search, currentDialogRef));
        board.addCard("unknown", "停止本次执行", CardViews.createInfoRow(
                ViewFactory.themedContext(this.activity),
                "stop", hintColor,
                "停止本次执行", "查看不可读原因", 40), "", hintColor, () -> showConditionCheck(rule));
        board.addLink("trigger", "conditions", "", -13664001,
                0.5f, false);
        // With branches present, the "满足" link points at the branch cards instead of the
        // then-card.
        String flowTarget = rule.branches.isEmpty() ? "then" : "branches";
        board.addLink("conditions", flowTarget, "满足", -13060281,
                0.3f, false);
        board.addLink("conditions", "else", "不满足", -39325,
                0.76f, false);
        board.addLink("conditions", "unknown", "无法判断", hintColor,
                0.5f, true);
        board.addAddStepButton("then", () -> addEditedAction(rule, search, currentDialogRef));
        board.addAddStepButton("else", () -> attachTextEditor(rule, search, currentDialogRef));
        // Branch cards exist only when the rule has branches. Every host callback goes through
        // `switchStepEditor`, so edits act on the rule it supplies.
        if (!rule.branches.isEmpty()) {
            BranchCardBuilder branchCardFactory = new BranchCardBuilder(
                    ViewFactory.themedContext(this.activity), board, new BranchCardBuilder.BranchHost() {
                public String formatStep(String key) {
                    return ActionStore.this.describeAction(key);
                }

                public boolean isExpanded(String sceneId) {
                    return ActionStore.this.expandedIds.contains(sceneId);
                }

                public void setBranchEnabled(int branchIndex) {
                    ActionStore.this.switchStepEditor(rule, search, currentDialogRef,
                            (bound, onSaved) -> editBranchPlain(branchIndex, bound, onSaved));
                }

                public void openActions(String branchId) {
                    ActionStore.this.switchStepEditor(rule, search, currentDialogRef,
                            (bound, onSaved) -> connectStep(branchId, bound, onSaved));
                }

                public String describeCondition(AutomationStore.ExtraCondition item) {
                    return ActionStore.this.describeExtraCondition(item);
                }

                public void editBranch(int branchIndex, boolean atManageRoot) {
                    ActionStore.this.switchStepEditor(rule, search, currentDialogRef,
                            (bound, onSaved) -> editBranchWith(branchIndex, atManageRoot, bound, onSaved));
                }

                public void manageBranches() {
                    ActionStore.this.switchStepEditor(rule, search, currentDialogRef,
                            ActionStore.this::showManageBranches);
                }

                private void editBranchPlain(int branchIndex, AutomationStore.Rule bound, Runnable onSaved) {
                    ActionStore.this.openBranch(bound, branchIndex, false, true, onSaved);
                }

                private void connectStep(String success, AutomationStore.Rule bound, Runnable onSaved) {
                    ActionStore.this.addStepConnection(bound, success, null, onSaved);
                }

                private void editBranchWith(int branchIndex, boolean atManageRoot, AutomationStore.Rule bound, Runnable onSaved) {
                    ActionStore.this.editBranch(bound, branchIndex, atManageRoot, onSaved);
                }
            });
            branchCardFactory.buildBranches(rule);
        }
        buildStepRows(rule, board, search, currentDialogRef);
        board.onDragCancelled = () -> showFinishEditHint();
        board.linkListener = (type, index) -> showRuleText(rule, type, index);
        board.linkValidator = (flowType, movedType, movedSelected) -> validateInput(rule, search, currentDialogRef,
                flowType, movedType, movedSelected);
        LinearLayout zoomTools = ViewFactory.createRow(this.activity);
        zoomTools.setGravity(Gravity.CENTER_VERTICAL);
        int tp = ViewFactory.dpToPx(this.activity, 8);
        zoomTools.setPadding(tp, tp, tp, tp);
        zoomTools.setElevation(ViewFactory.dpToPx(this.activity, 2));
        zoomTools.setBackground(
                CanvasView.createRoundedBackground(colorOf(R.color.surface),
                        colorOf(R.color.line),
                        ViewFactory.dpToPx(this.activity, 16)));
        TextView zoomLabel = newSecondaryText("100%", R.dimen.car_text_secondary);
        zoomLabel.setGravity(Gravity.CENTER);
        board.onTransformChanged = () -> updateVolumeText(board, zoomLabel);
        zoomTools.addView(createClickableText("−", () -> setAlphaDim(board)),
                new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 64), ViewFactory.dpToPx(this.activity, 64)));
        zoomTools.addView(zoomLabel, new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 76), -2));
        zoomTools.addView(createClickableText("＋", () -> enlargeText(board)),
                new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 64), ViewFactory.dpToPx(this.activity, 64)));
        zoomTools.addView(createClickableText("原字号", board::resetZoom),
                new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 120),
                        ViewFactory.dpToPx(this.activity, 64)));
        TextView fitButton = createClickableText("显示全部",
                board::fitContent);
        LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 144),
                ViewFactory.dpToPx(this.activity, 64));
        labelParam.leftMargin = ViewFactory.dpToPx(this.activity, 18);
        zoomTools.addView(fitButton, labelParam);
        zoomTools.addView(createClickableText("自动整理", board::clearPositions),
                new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 144),
                        ViewFactory.dpToPx(this.activity, 64)));
        HorizontalScrollView toolScroll = new HorizontalScrollView(this.activity);
        toolScroll.setContentDescription("画布缩放工具");
        toolScroll.setHorizontalScrollBarEnabled(true);
        toolScroll.setFillViewport(false);
        toolScroll.addView(zoomTools, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams zoomParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        zoomParam.leftMargin = pad;
        zoomParam.rightMargin = pad;
        zoomParam.bottomMargin = ViewFactory.dpToPx(this.activity, 18);
        workspace.addView(toolScroll, zoomParam);
        // The gesture hint overlay is added only in landscape. Its visibility follows workspace
        // layout changes relative to the zoom tools.
        if (landscapeEditor) {
            TextView hintText = newSecondaryText("拖动画布 · 双指缩放 · 长按移动节点", R.dimen.car_text_secondary);
            hintText.setTextColor(hintColor);
            FrameLayout.LayoutParams hintLayout = new FrameLayout.LayoutParams(-2,
                    ViewFactory.dpToPx(this.activity, 52), Gravity.BOTTOM | Gravity.START);
            hintLayout.leftMargin = pad;
            hintLayout.bottomMargin = ViewFactory.dpToPx(this.activity, 18);
            workspace.addView(hintText, hintLayout);
            workspace.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight,
                                                 oldBottom) -> updateHintVisibility(hintText, workspace, zoomTools, pad, view,
                    left,
                    top,
                    right,
                    bottom,
                    oldLeft,
                    oldTop,
                    oldRight,
                    oldBottom));
        }
        root.addView(status);
        // Confirm label priority: pending gesture first, then manual rules, then all other rule
        // types.
        String actionHint = this.pendingGesture != null ? "加入这个手势" : ("manual".equals(rule.type) ? "保存场景" : "保存并暂停");
        // Reuse path: only the body and the confirm handler change. The handler closes over
        // `existing` rather than the holder.
        if (existing != null && existing.isShowing()) {
            LinearLayout bodyHost = existing.findViewById(R.id.full_page_body);
            bodyHost.removeAllViews();
            bodyHost.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView confirm = existing.findViewById(R.id.full_page_ok);
            confirm.setText(actionHint);
            confirm.setOnClickListener(v -> onConfirmClick(rule, search, status, existing, v));
        } else {
            MainActivity.ConfirmCallback showAction = () -> validateFromChoices(rule, search, status, currentDialogRef);
            DialogWrapper dlg = showDialog("吉+ · 流程画布", "点击节点编辑 · 拖动空白平移 · 双指缩放", root,
                    actionHint, "返回", showAction);
            currentDialogRef[0] = dlg;
            if (dlg != null) {
                // Swap the page's scroll container for a plain body so the canvas fills the page
                ScrollView dialogRoot = dlg.findViewById(R.id.full_page_scroll);
                LinearLayout dialogBody = (LinearLayout) dialogRoot.getParent();
                int rootIndex = dialogBody.indexOfChild(dialogRoot);
                ViewGroup.LayoutParams rootParams = dialogRoot.getLayoutParams();
                ((ViewGroup) root.getParent()).removeView(root);
                dialogBody.removeView(dialogRoot);
                LinearLayout content = ViewFactory.createColumn(this.activity);
                // The reuse path in `openEditor` looks up this id to swap the body in place.
                // Without it, the next rebuild of a showing page fails its lookup.
                content.setId(R.id.full_page_body);
                content.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Inserted at the scroll view's old index with its old layout params, so the body
                // keeps its place between the header and the actions row.
                dialogBody.addView(content, rootIndex, rootParams);
            }
        }
        // If no dialog could be shown, none of the page wiring below runs and `currentDialog`
        // becomes null.
        DialogWrapper showing = currentDialogRef[0];
        currentDialog = showing;
        if (showing != null) {
            LinearLayout dialogActions = showing.findViewById(R.id.full_page_actions);
            TextView cancelButton = currentDialogRef[0].findViewById(R.id.full_page_cancel);
            TextView confirmButton = currentDialogRef[0].findViewById(R.id.full_page_ok);
            // Re-adds only cancel and confirm, in that order, dropping anything else the page put
            // in the actions row.
            dialogActions.removeAllViews();
            dialogActions.addView(cancelButton);
            dialogActions.addView(confirmButton);
            styleEditButtons(currentDialogRef[0], rule, search, status, new boolean[]{false});
            buildFlowPage(currentDialogRef[0], rule, search, typeLabel, status, landscapeEditor);
            bindConditionField(currentDialogRef[0], rule, search);
            LinearLayout actions = currentDialogRef[0].findViewById(R.id.full_page_actions);
            View pageAction = currentDialogRef[0].findViewById(R.id.full_page_root);
            View pageContent = (View) currentDialogRef[0].findViewById(R.id.full_page_back).getParent();
            Runnable orientationUpdate = () -> updateCompactMode(pageAction,
                    pageContent, actions, nodeDrawer);
            android.view.View.OnLayoutChangeListener orientationListener = (view, left, top, right, bottom, oldLeft,
                                                                            oldTop, oldRight,
                                                                            oldBottom) -> runIgnoringArgs(orientationUpdate,
                    view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            pageAction.addOnLayoutChangeListener(orientationListener);
            dialogManager = new ChipPanel(this.activity, chipHost, () -> {
                board.requestLayout();
            }, new RuleDialogCallback(this, nodeDrawer, currentDialogRef, actions, typeLabel, rule, search, orientationUpdate));
            dialogManager.setActivePanel(currentDialogRef[0]);
            ChipPanel chipManager = dialogManager;
            currentDialogRef[0].setOnKeyListener((dialog, keyCode, event) -> onPanelBackKey(chipManager, dialog, keyCode, event));
            ((TextView) currentDialogRef[0].findViewById(R.id.full_page_back)).setOnClickListener(
                    v -> onBackClicked(chipManager, v));
            // Cleanup is tied to the root leaving the window. This covers both closing the page
            // and a rebuild clearing the body, which detaches the old root.
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    pageAction.removeOnLayoutChangeListener(orientationListener);
                    nodeDrawer.dispose();
                    chipManager.dismissAll();
                }
            });
            // One-shot flag, cleared before posting so a later rebuild does not open the trigger
            // editor again. It is posted so it runs after the page is laid out, and only if the
            // dialog is still showing.
            if (openTriggerOnShow) {
                openTriggerOnShow = false;
                root.post(() -> runIfActive(currentDialogRef, addTriggerAction));
            }
        }
    }

    /**
     * Returns the application label for the resolved package name. If the lookup throws, the
     * resolved name itself is returned.
     */
    private String appLabel(String packageRef) {
        String label = CapabilityStore.appName(packageRef);
        try {
            label = activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(label, 0))
                    .toString();
        } catch (Exception e) {
            // Not installed or not visible: fall back to the package name
        }
        return label;
    }

    /**
     * Exports only the current car model's log. "clipboard" is the value of
     * `Context.CLIPBOARD_SERVICE`.
     */
    private void copyExecutionLog() {
        String log = new AutomationHistory(activity).formatHistory(CarModels.getCurrent().id);
        ((ClipboardManager) activity.getSystemService("clipboard"))
                .setPrimaryClip(ClipData.newPlainText("自动执行日志", log));
        showToast("当前车型执行日志已复制");
    }

    private TextView newSecondaryText(String text, int sizeRes) {
        TextView view = ViewFactory.createBodyText(activity, text);
        MenuRowStyler.applyTextSize(view, sizeRes);
        return view;
    }

    /**
     * Raw types: every element must be an `AutomationStore.Rule`, or the loop throws
     * `ClassCastException`. Ids already in the set are left as is. `runnable` runs once, after all
     * ids are added.
     */
    private static void markRulesAndRun(List list, Set set, Runnable runnable, View view) {
        for (AutomationStore.Rule rule : (List<AutomationStore.Rule>) list) {
            set.add(rule.ruleId);
        }
        runnable.run();
    }
    private FunctionCatalog actionCatalog;
    private boolean reloading;

    interface RuleTask {
        void run(AutomationStore.Rule rule) throws Exception;
    }

    private void showBranchOptions(AutomationStore.Branch branch, AutomationStore.Rule scene, int index, Runnable[] refreshList, View anchor) {
        showListDialog("管理分支", branch.name, new String[]{"编辑这个分支", "复制这个分支", "上移", "下移", "删除这个分支"}, (d, choice) -> onBranchMenuChoice(scene, index, refreshList, branch, d, choice));
    }

    private void handleMoveChoice(AutomationStore.Rule scene, Runnable refreshList, DialogInterface d, int choice) {
        // Choice 0 is the execution condition; the remaining choices map to branches shifted down
        // by one, so choice 3 edits branch 2.
        if (choice == 0) editExecCondition(scene, refreshList);
        else editBranch(scene, choice - 1, true, refreshList);
    }

    private void onRefreshClick(View v) { rebuildPage(); }

    private boolean validateInput(AutomationStore.Rule node, EditText expr, DialogWrapper[] holder, String key, String prefill, boolean useOriginalCard) {
        // While editing with another panel open, validation is refused so two editors never change
        // the same rule at once.
        if (canEdit() && dialogManager.hasPanels()) return false;
        // With no prefill, only the lookup of the key's path decides; otherwise the link is valid
        // when linkError returns an empty message.
        if (prefill == null) return BranchNodes.canResolve(node, RuleText.pathOf(key));
        boolean valid = RuleText.linkError(node, key, prefill).isEmpty();
        if (valid && useOriginalCard) switchStepEditor(node, expr, holder, (run, after) -> applyToStep(key, prefill, run, after));
        return valid;
    }

    private boolean addTextEntry(EditText input, AutomationStore.Rule target, String action, Runnable refresh) {
        String value = input.getText().toString().trim();
        // Input is trimmed first, so text of only spaces counts as empty; the accepted text is
        // appended directly after the action prefix.
        if (value.isEmpty() || value.length() > 200) { showToast("请填写 1～200 个字"); return false; }
        target.actions.add(action + value);
        refresh.run();
        return true;
    }

    private void showListenTriggerDialog(AutomationStore.Rule root, Runnable done) {
        showListDialog("吉听何时触发", "首次连接只记住当前状态；至少 30 秒内不重复，运行中忽略重复触发", JiListenPlaybackState.STATE_LABELS, (d, which) -> resetRule(root, done, d, which));
    }

    private void showAdbSetupPrompt(Runnable openMain) {
        if (VehicleStatusReader.isAdbReady(activity)) { openMain.run(); return; }
        MainActivity main = ViewFactory.asMainActivity(activity);
        LinearLayout body = ViewFactory.createColumn(activity);
        body.addView(ViewFactory.createBodyText(activity, "本机原生状态需要先完成吉+的独立 ADB 配置。入口：设置 → 灯效与后台 → 独立 ADB 配置。现有条件和未保存的输入会保留。"));
        body.addView(ViewFactory.createSecondaryText(activity, "配置需要已开启开机自启和休眠唤醒增强；这里不会自动开启。完成配置后返回此页，再选择“本机原生状态”。"));
        showDialog("本机状态读取未配置", "当前仍保留原读取方式", body, main == null ? null : "前往配置", "返回", () -> refreshActivity(main));
    }

    public static void openBranchEditor(ActionStore editor, AutomationStore.PropertyRef group, String leafKey, String displayName, ResultCallback onDone) {
        editor.queueEdit(group, leafKey, displayName, onDone);
    }

    public static boolean handleSelection(ActionStore editor, String[] parts, int index, String[] groups, DialogWrapper[] holder, TriggerCallback trigger, View value) {
        return editor.onMappingClick(parts, index, groups, holder, trigger, value);
    }

    private String describeBranch(AutomationStore.Branch branch) {
        StringBuilder text = new StringBuilder();
        BranchRule expression = branch.conditionTree;
        if (expression != null) text.append(describeCondition(expression));
        // When a condition tree is present it alone describes the branch, and the flat condition
        // list is skipped.
        for (AutomationStore.ExtraCondition c : branch.conditionTree == null ? branch.conditions : Collections.<AutomationStore.ExtraCondition>emptyList()) {
            // The joiner follows branch.any: " 或 " when any condition may match, " 且 " when all
            // must.
            if (text.length() > 0) text.append(branch.anyCondition ? " 或 " : " 且 ");
            text.append(PropertyHelper.describeField(c.property)).append(describeCondition(c.operator, c.value, c.value2, c.label, c.property.displayUnit));
        }
        if (!branch.fromTime.isEmpty()) text.append(" 时间在 ").append(branch.fromTime).append("～").append(branch.untilTime);
        // A branch with no conditions and no time window reads as always satisfied.
        if (text.length() == 0) text.append("直接满足");
        // The not-satisfied part is appended only when elseActions has entries.
        return text + " → " + describeSteps(branch.actions, "不执行动作") + (branch.elseActions.isEmpty() ? "" : "；不满足时 → " + describeSteps(branch.elseActions, "不执行动作"));
    }

    private void editStep(AutomationStore.Rule node, String key, TextCallback reflect) {
        if (BroadcastPolicy.isLegacyTalkAction(key)) { showToast("旧版 Say 喊话方式已移除，请在 Say 功能中重新添加“Say 开始喊话”和“Say 停止喊话”，再重新绑定。"); return; }
        if (AutomationAction.hasAutomationPrefix(key)) { showMusicActions(node, reflect); return; }
        if (MediaVolumeAction.isMediaVolumeAction(key)) { try { askMediaVolume(node, String.valueOf(MediaVolumeAction.parse(key).volume), reflect); } catch (Exception error) { showToast(error.getMessage()); } return; }
        if (DelayCodec.isVariableRef(key)) { createVariableEditor().editAction(node, key, reflect::onText); return; }
        if (RepeatStep.isRepeatStep(key)) { createVariableEditor().editRepeat(node, key, reflect::onText); return; }
        try {
            if (AutomationPropertyAction.isPropertyAction(key)) {
                AutomationPropertyAction old = AutomationPropertyAction.parse(key);
                AutomationStore.PropertyRef currentRoot = BranchUtils.copyEntry(old.target);
                openConditionPicker(currentRoot, "设置车辆属性（EVCC）", "eq", old.value, "", old.label, true,
                        expression -> buildAndSave(currentRoot, old, reflect, expression));
                return;
            }
            if (key.startsWith("automation-wait:")) {
                // "automation-wait:" is 16 characters, so substring(16) keeps only the delay text
                // after the prefix; "automation-wait:90" yields "90".
                long delayMillis = DelayValues.parseDelayMillis(key.substring(16));
                showDelayDialog(delayMillis, reflect);
                return;
            }
            if (BroadcastPolicy.hasActionPrefix(key)) { showSayDialog(BroadcastPolicy.prefixOf(key), AutomationActions.extractPayload(key), reflect); return; }
            if (SpeechCodec.isSpeechPayload(key)) {
                LinearLayout body = ViewFactory.createColumn(activity);
                EditText text = ViewFactory.createTextField(activity, "填写播报内容");
                String current = SpeechCodec.getText(key);
                text.setText(current);
                body.addView(text);
                Spinner stream = new Spinner(ViewFactory.themedContext(activity));
                stream.setAdapter(new ArrayAdapter(ViewFactory.themedContext(activity), android.R.layout.simple_spinner_dropdown_item, new String[]{"保留 EVCC 原播报通道（" + SpeechCodec.getUsage(key) + "）", "改用吉+当前播报通道"}));
                body.addView(stream, ViewFactory.createItemParams(activity, true));
                body.addView(ViewFactory.createSecondaryText(activity, "默认保留导入通道。若本车提示通道不可用，可主动选择吉+当前通道；不会自动改换。"));
                TextView check = ViewFactory.createSecondaryText(activity, "");
                body.addView(check);
                InputValidator.addLengthCheck(body, text, 1, 200, "请填写 1～200 个字的播报内容");
                showDialog("修改播报内容", "1～200 个字", body, "完成", "取消", () -> submitSayText(text, check, reflect, stream, key));
                return;
            }
            if (AutomationActions.isSayAction(key) || key.startsWith("automation-notice:")) {
                String prefix = AutomationActions.isSayAction(key) ? "automation-say:" : "automation-notice:";
                showLimitedTextDialog(prefix.equals("automation-say:") ? "修改播报内容" : "修改提醒内容", "1～200 个字", AutomationActions.extractPayload(key), text -> submitPrefixed(reflect, prefix, text));
                return;
            }
            if (AutomationStore.isFixedSlot(key) || DeviceRepository.isFunctionAction(key)) {
                // A fixed slot is resolved by its stored id, and a plain device key by its action
                // string.
                AutomationStore.FixedSlot fixed = AutomationStore.isFixedSlot(key) ? AutomationStore.parseFixedSlot(key) : null;
                FunctionCatalog.Binding binding = fixed == null ? store.bindingForDevice(key) : store.findBinding(fixed.id);
                if (binding == null) { showToast("原功能已删除，请使用“更换这一步”"); return; }
                if (MeshDeviceModel.hasMijiaPrefix(binding.action)) {
                    showListDialog("修改米家步骤", "只替换当前场景的这一步，不修改原功能或其他绑定",
                        new String[]{"更换设备或操作"}, (d, which) -> pickFromActivity(reflect, d, which));
                    return;
                }
                String selector = KeyValueList.labelOf(binding);
                // A fixed slot keeps its own value; otherwise the binding default is used, with
                // null read as "".
                String currentValue = fixed == null ? (binding.writeValue == null ? "" : binding.writeValue) : fixed.value;
                // Without a fixed slot, a value or a selector there is nothing step-specific to
                // edit.
                if (fixed == null && currentValue.isEmpty() && (selector == null || selector.isEmpty())) { showToast("此功能没有独立的步骤参数；可更换此步骤，或在功能中心中修改功能本身"); return; }
                LinearLayout custom = ViewFactory.createColumn(activity);
                EditText text = ViewFactory.createTextField(activity, "目标值");
                text.setText(currentValue);
                custom.addView(ViewFactory.createBodyText(activity, VehicleLabels.functionLabel(binding)));
                custom.addView(text);
                if (selector != null && !selector.isEmpty()) addTile(custom, "选择目标值", "只修改这条自动化，不改功能中心的原功能", () -> pickTargetValue(selector, text));
                InputValidator.addLengthCheck(custom, text, 1, 256, "请选择或填写目标值（最多 256 个字符）");
                InputValidator.addCheck(custom, () -> validateEntryInput(binding, text));
                showDialog("修改功能目标值", "只作用于这一步", custom, "完成", "取消", () -> validateTargetInput(text, binding, reflect, fixed, currentValue, key));
                return;
            }
            // The picker works on a copy with no actions, and applyResult reads the result back
            // from that copy.
            AutomationStore.Rule before = cloneNode(node);
            before.actions.clear();
            Runnable applyResult = () -> firstActionName(before, reflect);
            if (AutomationStore.isAutomationTag(key)) { pickAutomationToRun(before, applyResult); return; }
            if (key.startsWith("app-close:")) { showCloseAppDialog(before, applyResult, true); return; }
            // These keys carry no parameter, so only replacing the step applies.
            if ("app-home".equals(key) || "media-mute-on".equals(key) || "media-mute-off".equals(key)) { showToast("这一步没有可修改参数；可使用“更换这一步”"); return; }
            showCloseAppDialog(before, applyResult, false);
        } catch (Exception error) { showToast("无法修改此步骤：" + error.getMessage()); }
    }

    /**
     * Four spaces per level; level 2 gives eight spaces, and zero or a negative level gives "".
     */
    private static String indent(int level) { StringBuilder value = new StringBuilder(); for (int index = 0; index < level; index++) value.append("    "); return value.toString(); }

    private boolean startItemDrag(String itemId, View card) {
        // Returning true while a panel is open marks the long press handled, so no drag starts.
        if (canEdit() && dialogManager.hasPanels()) {
            showToast("请先完成或取消当前编辑");
            return true;
        }
        ClipData clipData = ClipData.newPlainText("吉+画布节点", itemId);
        CanvasView.ItemDragPayload dragPayload = new CanvasView.ItemDragPayload(itemId);
        // startDragAndDrop exists only from API 24; older releases fall back to startDrag with the
        // same clip, shadow and local-state payload.
        return Build.VERSION.SDK_INT >= 24
                ? card.startDragAndDrop(clipData, new View.DragShadowBuilder(card), dragPayload, 0)
                : card.startDrag(clipData, new View.DragShadowBuilder(card), dragPayload, 0);
    }

    private boolean applyTextInput(String entryId, AutomationStore.PropertyRef entry, EditText input, TriggerCallback onUpdated) {
        // Input is dropped if the page has closed or the current vehicle changed since the dialog
        // opened.
        if (!isUiAlive() || !entryId.equals(CarModels.getCurrent().id)) return false;
        entry.displayName = input.getText().toString().trim();
        new PropertyOverrideStore(activity).saveDisplayName(entryId, entry, entry.displayName);
        onUpdated.accept(entry);
        return true;
    }

    /**
     * Returns "" when the text parses as a delay, otherwise the parser's message.
     */
    private static String validateInputError(EditText input) {
        try {
            DelayValues.parseDelaySeconds(input.getText().toString().trim());
            return "";
        } catch (IllegalArgumentException error) {
            return error.getMessage();
        }
    }

    private void toggleBootMusic() {
        createRule("boot", "开机打开音乐", true);
    }

    private static boolean startBranchDrag(int index, View card) {
        ClipData clipData = ClipData.newPlainText("分支", String.valueOf(index));
        // The branch index travels twice: as clip text for other receivers, and boxed in
        // IndexHolder as local state for drops inside this app.
        return Build.VERSION.SDK_INT >= 24
                ? card.startDragAndDrop(clipData, new View.DragShadowBuilder(card), new IndexHolder(index), 0)
                : card.startDrag(clipData, new View.DragShadowBuilder(card), new IndexHolder(index), 0);
    }

    private void onListItemPicked(AutomationStore.Rule scene, String key, List paths, Runnable refreshList, DialogInterface d, int which) {
        addStep(scene, key, BranchNodes.resolveActions(scene, (String) paths.get(which)), refreshList);
    }

    private void setFlagSafely(String id, CompoundButton switchView, boolean wantedEnabled) {
        // An unchanged value returns early, so no save or reload happens; the revert below calls
        // setChecked with the stored value and would stop here.
        if (wantedEnabled == ruleStore.isMasterEnabled(id)) return;
        // If saving fails, the switch is put back to the stored state so the UI never shows a
        // value that was not saved.
        try { ruleStore.setMasterEnabled(id, wantedEnabled); rebuildPage(); }
        catch (Exception error) { switchView.setChecked(ruleStore.isMasterEnabled(id)); showToast(error.getMessage()); }
    }

    private static void updateVolumeText(CanvasView viewport, TextView label) {
        // Math.round on a float gives an int; a scale of 1.25f shows "125%".
        String percentage = Math.round(viewport.viewport.scale * 100f) + "%";
        // Only update the label when the text changes.
        if (!percentage.contentEquals(label.getText())) {
            label.setText(percentage);
        }
    }

    private void applyTextValue(AutomationStore.Rule node, TextView valueView, String success) {
        // Results that arrive after the activity is destroyed, the page is torn down, or the
        // vehicle is switched are ignored.
        if (activity.isDestroyed() || container == null || !node.vehicle.equals(CarModels.getCurrent().id)) return;
        // An empty message means the check passed: the rule is enabled and saved, and it is
        // disabled again if saving throws. A non-empty message is cached per rule and shown.
        if (success.isEmpty()) {
            try { node.enabled = true; ruleStore.saveRule(node); onRulesChanged(node); }
            catch (Exception error) { node.enabled = false; valueView.setText(error.getMessage()); }
        } else { cachedStates.put(node.ruleId, success); valueView.setText(success); }
    }

    private void pickVehicleState(TriggerCallback onDone) {
        buildCarStatusPanel("选择车辆状态", onDone);
    }

    private void resetStepState(AutomationStore.Rule node, String state, Runnable done) {
        node.sequence = null;
        // lastState is always cleared. The trigger fields are reset to their defaults only when
        // the trigger type changes, or when the rule uses its own listen trigger or a readable
        // device state; otherwise an edit of the same type keeps the old fields.
        if (!state.equals(node.type) || JiListenPlaybackState.isOwnTrigger(node) || DeviceStatePoller.isDeviceReadable(node)) {
            node.type = state;
            node.bleAddress = "";
            node.valueLabel = "";
            node.blePreset = "";
            node.target = null;
            node.fromValue = "";
            node.toValue = "";
            node.onEveryChange = false;
            node.compareChangedValue = false;
            node.operator = "eq";
            node.value = "";
            node.value2 = "";
            node.bleName = "";
            node.holdMs = 0L;
        }
        editTrigger(node, done);
    }

    public static void saveAutomationStep(ActionStore editor, boolean[] flags, DialogWrapper[] dialogs, String carId, String key, EditText keyText, String name, EditText nameText, TextView view, Consumer consumer, long canonicalId, String overrideKey, String slotLabel, PropertyOverrideStore overrideStore, TextView parentStatusView, DialogWrapper parentDialog, TriggerCallback callback, List list, String error) {
        editor.queryPropertyAndChoose(flags, dialogs, carId, key, keyText, name, nameText, view, consumer, canonicalId, overrideKey, slotLabel, overrideStore, parentStatusView, parentDialog, callback, list, error);
    }
    private boolean ready;
    private boolean showDialog;

    private LinearLayout buildSceneCard(Rule rule) {
        LinearLayout card = ViewFactory.createColumn(activity);
        card.setBackgroundResource(R.drawable.bg_auto_scene_card);
        int pad = ViewFactory.dpToPx(activity, 24);
        card.setPadding(pad, pad, pad, pad);

        LinearLayout headerRow = ViewFactory.createRow(activity);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView headerIcon = new ImageView(ViewFactory.themedContext(activity));
        headerIcon.setImageResource(R.drawable.ic_equalizer);
        headerIcon.setColorFilter(activity.getResources().getColor(R.color.auto_when), PorterDuff.Mode.SRC_IN);
        headerRow.addView(headerIcon, new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 40), ViewFactory.dpToPx(activity, 40)));
        TextView headerTitle = ViewFactory.createDialogTitle(activity, "这条场景会这样运行");
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = ViewFactory.dpToPx(activity, 10);
        headerRow.addView(headerTitle, titleParams);
        card.addView(headerRow);

        LinearLayout.LayoutParams treeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        treeParams.topMargin = ViewFactory.dpToPx(activity, 20);
        card.addView(buildBranchSection(rule), treeParams);

        LinearLayout.LayoutParams inspectParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inspectParams.topMargin = ViewFactory.dpToPx(activity, 20);
        card.addView(buildInspectRow(rule), inspectParams);

        LinearLayout hintRow = ViewFactory.createRow(activity);
        hintRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView hintIcon = new ImageView(ViewFactory.themedContext(activity));
        hintIcon.setImageResource(R.drawable.ic_brightness);
        hintIcon.setColorFilter(activity.getResources().getColor(R.color.auto_branch), PorterDuff.Mode.SRC_IN);
        hintRow.addView(hintIcon, new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 22), ViewFactory.dpToPx(activity, 22)));
        TextView hintText = ViewFactory.createSecondaryText(activity, "小贴士：点击左侧任一栏可修改对应步骤的条件或动作。");
        LinearLayout.LayoutParams hintTextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        hintTextParams.leftMargin = ViewFactory.dpToPx(activity, 8);
        hintRow.addView(hintText, hintTextParams);
        LinearLayout.LayoutParams hintRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintRowParams.topMargin = ViewFactory.dpToPx(activity, 16);
        card.addView(hintRow, hintRowParams);

        String bindingSummary = BindingSummary.getBindingText(activity, rule);
        // The binding block appears only when the rule has at least one binding.
        if (!bindingSummary.isEmpty()) {
            card.addView(ViewFactory.createSecondaryText(activity, "当前引用：\n" + bindingSummary + "\n修改共用规则会影响这些引用。"));
        }
        // Manual scenes never show the master-switch warning. Other scenes show it only while the
        // master switch for their vehicle is off.
        if (!"manual".equals(rule.type) && !ruleStore.isMasterEnabled(rule.vehicle)) {
            card.addView(ViewFactory.createBodyText(activity, "总开关当前关闭。保存并开启后，仍需在列表开启总开关才会自动运行。"));
        }
        if (!rule.importSource.isEmpty()) {
            card.addView(ViewFactory.createSecondaryText(activity, "来源：" + rule.importSource + " 导入 · 条件与动作均可修改"));
        }
        return card;
    }

    private void applyScene(Rule rule, boolean enable, Runnable refresh) {
        runBranch(rule, enable, refresh, false);
    }

    private void showConditionCheck(Rule rule) {
        if (knobService == null) {
            showToast("后台还没有准备好，请稍后重试");
            return;
        }
        // The check runs on a clone, so reading live values never changes the rule being edited.
        // editVersion is captured when the dialog opens and passed to every load, including
        // retries.
        Rule clone = cloneNode(rule);
        long revision = editVersion;
        LinearLayout contentView = ViewFactory.createColumn(activity);
        // These one-element arrays let the retry lambda and the dialog share state that is set
        // after the lambda is built.
        DialogWrapper[] currentDialog = new DialogWrapper[1];
        boolean[] waiting = new boolean[1];
        ActionStore editor = this;
        Runnable retry = () -> editor.loadPreview(waiting, contentView, clone, currentDialog, revision);
        // The dialog is assigned before the first retry.run(), so the first load already sees it
        // in currentDialog[0].
        currentDialog[0] = createCardWithAction("检查条件（不执行动作）", "读取当前值，核对组合与分支", contentView, "重新检查", "返回", () -> runAndKeepOpen(retry));
        retry.run();
    }

    private void finishDrag(BoundDeviceRow.DragState state) {
        confirmDeleteRule(state.label, state.key);
    }

    private static void setChoice(BranchRule group, Runnable action, DialogInterface dialog, int choiceIndex) {
        // Choice index 1 sets orLogic; any other index clears it.
        group.orLogic = choiceIndex == 1;
        action.run();
    }

    private static boolean sendWaitInput(TextCallback callback, EditText input) {
        try {
            // The stored text is "automation-wait:" followed by the parsed seconds. A parse
            // failure is shown on the field, and false reports that the input was rejected.
            callback.onText("automation-wait:" + DelayValues.parseDelaySeconds(input.getText().toString().trim()));
            return true;
        } catch (IllegalArgumentException e) {
            input.setError(e.getMessage());
            return false;
        }
    }

    private boolean saveSceneName(EditText nameField, Rule rule, EditText nameInput, TextView titleView) {
        String newName = nameField.getText().toString().trim();
        if (newName.isEmpty()) {
            nameField.setError("请填写场景名称");
            return false;
        }
        try {
            // The rename is written to the store only when no gesture is pending and the rule
            // already has a positive revision. The new revision returned by renameScene replaces
            // the old one. If the store throws, the error goes on the field and no local state
            // changes.
            if (pendingGesture == null && rule.revision > 0) {
                rule.revision = ruleStore.renameScene(rule.ruleId, rule.vehicle, rule.revision, newName);
            }
        } catch (Exception e) {
            nameField.setError(e.getMessage());
            return false;
        }
        // Local fields are updated only after the store accepted the name, or when nothing needed
        // storing.
        nameInput.setText(newName);
        rule.name = newName;
        titleView.setText(newName);
        // The page is rebuilt only when the rename was written to the store.
        if (pendingGesture == null && rule.revision > 0) {
            rebuildPage();
        }
        return true;
    }

    /**
     * Handles drag events for reordering branches. Any drag whose local state is not an
     * IndexHolder gets false, which leaves tile drags from TileGrid to the delete target. For
     * reorder drags it returns true for every event, not only the drop, so this view keeps getting
     * events for that drag.
     */
    private static boolean handleReorderDrop(Rule rule, int index, Runnable[] rebuildRef, View dragView, DragEvent event) {
        if (!(event.getLocalState() instanceof IndexHolder)) {
            return false;
        }
        if (event.getAction() == DragEvent.ACTION_DROP) {
            // Move the dragged branch to the drop target's position
            int fromIndex = ((IndexHolder) event.getLocalState()).index;
            // A fromIndex outside the current branch list is ignored, and no rebuild happens.
            if (fromIndex >= 0 && fromIndex < rule.branches.size()) {
                // The branch is removed before it is inserted, so index is a position in the
                // shortened list. For example, with [A, B, C], dragging index 0 onto index 2 gives
                // [B, C] and then [B, C, A]. index must be in 0..size after the removal, or add
                // throws.
                AutomationStore.Branch slot = rule.branches.remove(fromIndex);
                rule.branches.add(index, slot);
                rebuildRef[0].run();
            }
        }
        return true;
    }

    private void pasteAttributeId(EditText target) {
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboardManager == null ? null : clipboardManager.getPrimaryClip();
        // A missing clipboard service, a null clip and an empty clip all produce the same field
        // error.
        if (clip == null || clip.getItemCount() == 0) {
            target.setError("剪贴板没有属性 ID");
            return;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(activity);
        try {
            // Null clipboard text is parsed as "". Zero and negative IDs go through the same error
            // path as text that cannot be parsed.
            int value = FunctionFilter.parseInt32(text == null ? "" : text.toString());
            if (value <= 0) {
                throw new NumberFormatException();
            }
            target.setText(String.valueOf(value));
            target.setSelection(target.length());
        } catch (NumberFormatException e) {
            target.setError("请在 EVCC 复制有效属性 ID，支持十进制或十六进制");
        }
    }

    private static void scrollSafely(ScrollView scrollView, int top) {
        // Scrolling is skipped when the view is detached, for example when a posted scroll arrives
        // after the dialog has closed.
        if (scrollView.isAttachedToWindow()) {
            scrollView.scrollTo(0, top);
        }
    }

    private static void setAlphaDim(CanvasView view) {
        view.zoomBy(0.8f);
    }

    private static void applyLabels(Rule rule, Runnable dismiss, ConditionSpec spec) {
        // spec.kind goes into rule.operator and spec.operator into rule.value2. The field names do
        // not line up, so keep this mapping when changing either class.
        rule.operator = spec.kind;
        rule.value = spec.value;
        rule.value2 = spec.operator;
        rule.valueLabel = spec.label;
        dismiss.run();
    }

    private void buildCarStatusPanel(String emptyMsg, TriggerCallback callback) {
        LinearLayout contentView = ViewFactory.createColumn(activity);
        TextView title = ViewFactory.createSecondaryText(activity, emptyMsg);
        title.setTextColor(ThemeColors.getAccentColor(activity));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        contentView.addView(title);
        TextView subtitle = ViewFactory.createDialogTitle(activity, "常用车辆状态");
        MenuRowStyler.applyTextSize(subtitle, R.dimen.car_text_card_title);
        contentView.addView(subtitle);
        contentView.addView(ViewFactory.createSecondaryText(activity, "先填写本车的 EVCC 属性 ID 或英文标识，验证后记住映射；不同车型分别保存。"));
        LinearLayout hint = ViewFactory.createRow(activity);
        hint.setBackgroundResource(R.drawable.bg_automation_info);
        int pad = ViewFactory.dpToPx(activity, 18);
        hint.setPadding(pad, pad, pad, pad);
        TextView icon = ViewFactory.createBodyText(activity, "●  按车型配置 · 使用前核对实时值");
        icon.setTextColor(ThemeColors.getAccentColor(activity));
        hint.addView(icon);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = ViewFactory.dpToPx(activity, 20);
        contentView.addView(hint, hintParams);
        // This slot starts empty and is filled once the whole dialog is shown. Option handlers
        // read it only later, when a tile is tapped.
        DialogWrapper[] currentDialog = new DialogWrapper[1];
        // In each section the four arrays are parallel: index i of each one describes the same
        // tile. They must all have the same length.
        addSectionWithOptions(contentView, "车辆状态", new String[]{"充电状态", "车辆速度", "车辆挡位", "车辆启动"}, new String[]{"充电状态", "车辆速度", "当前档位", "车辆启动"}, new int[]{R.drawable.ic_charging, R.drawable.ic_drive, R.drawable.ic_energy, R.drawable.ic_power}, new int[]{R.drawable.bg_icon_well_green, R.drawable.bg_icon_well_blue, R.drawable.bg_icon_well_blue, R.drawable.bg_icon_well_purple}, currentDialog, callback);
        addSectionWithOptions(contentView, "续航里程", new String[]{"车辆油量", "车辆电量"}, new String[]{"剩余油量", "剩余电量"}, new int[]{R.drawable.ic_fuel, R.drawable.ic_battery}, new int[]{R.drawable.bg_icon_well_blue, R.drawable.bg_icon_well_green}, currentDialog, callback);
        addSectionWithOptions(contentView, "天气环境", new String[]{"车外温度", "车内温度"}, new String[]{"车外温度", "车内温度"}, new int[]{R.drawable.ic_temperature, R.drawable.ic_temperature}, new int[]{R.drawable.bg_icon_well_orange, R.drawable.bg_icon_well_orange}, currentDialog, callback);
        addSectionWithOptions(contentView, "更多常用状态", new String[]{"车门", "空调", "主驾有人", "副驾有人"}, new String[]{"车门", "空调", "主驾占用", "副驾占用"}, new int[]{R.drawable.ic_door, R.drawable.ic_ac, R.drawable.ic_seat, R.drawable.ic_seat}, new int[]{R.drawable.bg_icon_well_orange, R.drawable.bg_icon_well_green, R.drawable.bg_icon_well_purple, R.drawable.bg_icon_well_purple}, currentDialog, callback);
        ActionStore editor = this;
        addTile(contentView, "其他车辆状态", "输入中文、英文或属性 ID；仍只使用本车实时目录", () -> editor.showNamePicker(callback));
        String dialogTitle = emptyMsg;
        String dialogSubtitle = CarModels.getCurrent().name + " · 当前车型";
        currentDialog[0] = showDialog(dialogTitle, dialogSubtitle, contentView, null, "返回", null);
    }

    private static void setTextIfChanged(TextView view, String newValue) {
        // Skipping setText when the text is unchanged avoids firing text watchers and resetting
        // the selection for no reason.
        if (!newValue.contentEquals(view.getText())) {
            view.setText(newValue);
        }
    }

    private void addActionButton(LinearLayout parent, String label, boolean primary, Runnable action) {
        TextView button = ViewFactory.createButton(activity, label, primary);
        MenuRowStyler.applyTextSize(button, R.dimen.car_text_body);
        button.setMinHeight(ViewFactory.dpToPx(activity, 72));
        button.setPadding(
                ViewFactory.dpToPx(activity, 18),
                ViewFactory.dpToPx(activity, 12),
                ViewFactory.dpToPx(activity, 18),
                ViewFactory.dpToPx(activity, 12)
        );
        // Zero width with weight 1 makes every action button in the row share the width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height),
                1
        );
        params.setMargins(0, 0, ViewFactory.dpToPx(activity, 10), 0);
        parent.addView(button, params);
        button.setOnClickListener(view -> runOnClick(action, view));
    }

    private void showEventEditor(Rule rule, Runnable onDelete) {
        LinearLayout contentView = ViewFactory.createColumn(activity);
        contentView.addView(ViewFactory.createBodyText(activity,
                (rule.bleName.isEmpty() ? rule.bleAddress : rule.bleName) + " · " + rule.bleAddress));
        EditText buttonField = ViewFactory.createTextField(activity, "按键号（0 表示任意键）");
        EditText windowField = ViewFactory.createTextField(activity, "事件窗口（毫秒）");
        buttonField.setText(String.valueOf(rule.bleButton));
        windowField.setText(String.valueOf(rule.bleWindowMs));
        contentView.addView(ViewFactory.createSecondaryText(activity, "按键号 0～8"));
        contentView.addView(buttonField);
        Spinner clickField = new Spinner(ViewFactory.themedContext(activity));
        clickField.setAdapter(new ArrayAdapter<>(ViewFactory.themedContext(activity), android.R.layout.simple_spinner_dropdown_item, new String[]{"单击", "双击", "长按"}));
        // -1 means long press, 2 means double click, anything else single click
        clickField.setSelection(rule.bleClicks == -1 ? 2 : (rule.bleClicks == 2 ? 1 : 0));
        contentView.addView(clickField);
        contentView.addView(ViewFactory.createSecondaryText(activity, "事件窗口 500～10000 毫秒"));
        contentView.addView(windowField);
        // These ranges must match the hint texts above: buttons 0 to 8, and a window of 500 to
        // 10000 ms.
        InputValidator.addIntRangeCheck(contentView, buttonField, 0, 8, "按键号请填写 0～8");
        InputValidator.addIntRangeCheck(contentView, windowField, 500, 10000, "事件窗口请填写 500～10000 毫秒");
        ActionStore editor = this;
        showStyledDialog("修改设备触发参数", "保留原设备地址和配对信息；更换绑定可从\u201c我的设备\u201d进入", contentView, "完成", "取消", () -> editor.applyKeyWindowInput(buttonField, windowField, rule, clickField, onDelete));
    }

    private View buildInspectRow(Rule rule) {
        LinearLayout row = ViewFactory.createRow(activity);
        row.setBackgroundResource(R.drawable.bg_auto_inspect);
        int pad = ViewFactory.dpToPx(activity, 16);
        row.setPadding(pad, pad, pad, pad);
        row.setClickable(true);
        row.setFocusable(true);

        ImageView icon = new ImageView(ViewFactory.themedContext(activity));
        icon.setImageResource(R.drawable.ic_info);
        icon.setColorFilter(activity.getResources().getColor(R.color.auto_when), PorterDuff.Mode.SRC_IN);
        row.addView(icon, new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 40), ViewFactory.dpToPx(activity, 40)));

        LinearLayout textColumn = ViewFactory.createColumn(activity);
        textColumn.addView(ViewFactory.createDialogTitle(activity, "检查条件（不执行动作）"));
        textColumn.addView(ViewFactory.createSecondaryText(activity, "只读取当前状态，查看预计执行路径；不会执行动作"));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = ViewFactory.dpToPx(activity, 14);
        row.addView(textColumn, textParams);

        TextView arrow = ViewFactory.createDialogTitle(activity, "›");
        arrow.setTextColor(activity.getResources().getColor(R.color.auto_when));
        row.addView(arrow, new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 36), ViewGroup.LayoutParams.MATCH_PARENT));
        ActionStore editor = this;
        row.setOnClickListener(view -> editor.onEditClicked(rule, view));
        return row;
    }

    // Drop target for dragging a tile out to delete it; ignored while cross-grid dragging is on
    private boolean onDragEvent(View view, DragEvent event) {
        if (!(event.getLocalState() instanceof BoundDeviceRow.DragState)) {
            return false;
        }
        BoundDeviceRow.DragState state = (BoundDeviceRow.DragState) event.getLocalState();
        // While cross-grid dragging is on, this returns false even for ACTION_DRAG_STARTED.
        // Android then sends this view no further events for that drag, so the delete region stays
        // hidden.
        if (state.grid.crossDragEnabled) {
            return false;
        }
        switch (event.getAction()) {
            // Returning true here is what signs this view up for the LOCATION, ENTERED, DROP and
            // ENDED events that follow.
            case DragEvent.ACTION_DRAG_STARTED:
                showDeleteRegion();
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                view.setScaleX(1.015f);
                view.setScaleY(1.08f);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                view.setScaleX(1f);
                view.setScaleY(1f);
                return true;
            case DragEvent.ACTION_DROP:
                view.setScaleX(1f);
                view.setScaleY(1f);
                ActionStore editor = this;
                // The delete confirmation is posted rather than run inline, so it opens after the
                // drop callback has returned. Deletion is never immediate; finishDrag only asks
                // for confirmation.
                mainHandler.post(() -> editor.finishDrag(state));
                return true;
            // Scale is reset here as well as on DROP and EXITED, because a drag can end without
            // ever dropping on this view.
            case DragEvent.ACTION_DRAG_ENDED:
                view.setScaleX(1f);
                view.setScaleY(1f);
                hideHint();
                return true;
            default:
                return false;
        }
    }
    /**
     * A condition tree, when present, wins over the flat "conditions" list.
     */
    private String describeConditions(JSONObject rule) {
        JSONObject tree = rule.optJSONObject("conditionTree");
        if (tree != null) return describeConditionTree(tree);
        JSONArray array = rule.optJSONArray("conditions");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) values.add(describeCondition(array.optJSONObject(i)));
        if (values.isEmpty()) return "未设置状态条件";
        // Only the exact value "OR" joins with "or". Any other or missing logic joins with "and".
        return TextUtils.join("OR".equals(rule.optString("conditionLogic")) ? " 或 " : " 且 ", values);
    }

    private String describeCondition(JSONObject condition) {
        return condition.optJSONObject("target").optString("name")
                + describeCondition(condition.optString("operator"),
                condition.optString("value"), condition.optString("value2"),
                condition.optString("label"), "")
                + (condition.optLong("holdMs") > 0L
                ? "，持续满足 " + formatSeconds(condition.optLong("holdMs")) + " 秒" : "");
    }

    /**
     * Builds a short chip text for a condition. A non-empty label is preferred over the raw value.
     */
    private String describeExtraCondition(AutomationStore.ExtraCondition condition) {
        String shown = condition.label != null && !condition.label.isEmpty() ? condition.label : condition.value;
        // Switch-like values are shown as a short on/off word
        if ("开启".equals(shown) || "开".equals(shown) || "true".equalsIgnoreCase(shown) || "1".equals(shown)) {
            shown = "开";
        } else if ("关闭".equals(shown) || "关".equals(shown) || "false".equalsIgnoreCase(shown) || "0".equals(shown)) {
            shown = "关";
        }
        String name = truncateLabel(PropertyHelper.describeField(condition.property));
        // Any value other than "UNAVAILABLE" is shown as available.
        if ("status_eq".equals(condition.operator)) {
            return name + "·" + ("UNAVAILABLE".equals(condition.value) ? "不可用" : "可用");
        }
        // Equality text is returned whole and never truncated.
        if ("eq".equals(condition.operator)) return name + "=" + shown;
        String text = name + describeCondition(condition.operator, condition.value, condition.value2, shown,
                condition.property.displayUnit);
        // Texts over 14 characters are cut to 13 plus an ellipsis, so a 20-character text shows as
        // 14 characters.
        return text.length() > 14 ? text.substring(0, 13) + "…" : text;
    }

    private void bindGroup(AutomationStore.Rule group, Runnable refresh, CardModel selection) {
        actionCache.put(group.ruleId, selection);
        refresh.run();
    }

    private void onHeaderLayoutChange(boolean wide, FrameLayout container, TextView backButton, TextView actionButton,
                                      LinearLayout centerColumn, View changed, int left, int top, int right,
                                      int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (wide) {
            container.getWidth();
            ViewFactory.dpToPx(activity, 1100);
        }
        int backWidth = ViewFactory.dpToPx(activity, 220);
        int actionWidth = ViewFactory.dpToPx(activity, 150);
        // The centre column gets the room left between the two side buttons, at most 400dp
        int centerWidth = Math.min(ViewFactory.dpToPx(activity, 400),
                Math.max(1, container.getWidth() - container.getPaddingLeft() - container.getPaddingRight()
                        - Math.max(backWidth, actionWidth) * 2 - ViewFactory.dpToPx(activity, 16)));
        backButton.setText(isRunning() && dialogManager.hasPanels() ? "‹ 返回上一步" : "‹ 返回主页");
        MenuRowStyler.applyTextSize(backButton, R.dimen.car_text_body);
        // Widths are only written when they differ. This method runs from a layout-change
        // callback, and requesting layout every time would add needless layout passes.
        if (backButton.getLayoutParams().width != backWidth) {
            backButton.getLayoutParams().width = backWidth;
            backButton.requestLayout();
        }
        if (actionButton.getLayoutParams().width != actionWidth) {
            actionButton.getLayoutParams().width = actionWidth;
            actionButton.requestLayout();
        }
        if (centerColumn.getLayoutParams().width != centerWidth) {
            centerColumn.getLayoutParams().width = centerWidth;
            centerColumn.requestLayout();
        }
    }

    private void confirmAndDismiss(AutomationStore.Rule group, EditText nameField, TextView error,
                                   DialogWrapper dialog, View ignored) {
        if (saveScene(group, nameField, error, dialog)) dialog.dismiss();
    }

    private void removeRule(AutomationStore.Rule group) { commitRule(group); }

    private void showInputSelector(AutomationStore.Rule group, AutomationStore.Rule rule, Runnable refresh) {
        DeviceRepository settings = new DeviceRepository(activity);
        CardModel selected = new CardModel(activity, group);
        LinearLayout content = ViewFactory.createColumn(activity);
        // A one-element array lets the gesture tiles reach the dialog, which only exists once
        // showStyledDialog returns below.
        DialogWrapper[] dialog = {null};
        content.addView(ViewFactory.createBodyText(activity, "选择本机设备与手势。原来的功能绑定继续执行；菜单导航、唤醒及配置套切换手势不参与顺序判断。设备事件随配置备份保留，不支持跨车分享。"));
        for (DeviceRepository.DeviceInfo device : settings.loadProfiles()) {
            List<String> actions = ButtonActions.resolveActions(settings, device.mac,
                    settings.resolveBrand(device.mac));
            // Devices with no resolvable actions get no tile.
            if (actions.isEmpty()) continue;
            addTile(content, settings.getDisplayName(device.mac), "选择按键或旋钮手势",
                    new DeferredRunnable(this, actions, selected, device, settings, group, rule, dialog, refresh));
        }
        // The hint appears only when no device profiles exist at all. It does not appear when
        // profiles exist but none have actions.
        if (settings.loadProfiles().isEmpty()) content.addView(ViewFactory.createBodyText(activity, "请先在我的设备添加按键或旋钮。"));
        dialog[0] = showStyledDialog("选择顺序事件设备", "完成后仍需保存场景", content, null, "返回", null);
    }

    private static void addLabelAndRun(AutomationStore.Rule group, Runnable refresh, String value) {
        group.actions.add(value);
        refresh.run();
    }

    /**
     * True when any action, including those nested inside repeat blocks, has one of the listed
     * kinds. Nesting is followed by recursion.
     */
    private boolean containsComplexAction(JSONArray actions) {
        for (int i = 0; i < actions.length(); i++) {
            String kind = actions.optJSONObject(i).optString("kind");
            if ("repeat".equals(kind)) {
                // A repeat's value is itself JSON holding an "actions" array. If it cannot be
                // parsed, the repeat counts as complex.
                try { JSONObject nested = new JSONObject(actions.optJSONObject(i).optString("value"));
                    if (containsComplexAction(nested.getJSONArray("actions"))) return true;
                } catch (Exception ignored) { return true; }
            }
            if (Arrays.asList("function", "openApp", "closeApp", "automation",
                    "vehicleProperty",
                    "jilistenPlaylist").contains(kind)) return true;
        }
        return false;
    }

    /**
     * Status comes first from a live plugin, then from the cached state, then from the service. If
     * the service is missing, a not-ready text is shown.
     */
    private String describeKnobState(String displayName) {
        String status;
        if (knobService != null && knobService.isRuleRunning(displayName)) status = knobService.getTaskStatus(displayName);
        else if (cachedStates.containsKey(displayName)) status = cachedStates.get(displayName);
        else status = knobService == null ? "后台尚未就绪" : localizeStatus(knobService.getTaskStatus(displayName));
        return status + "\n上次：" + localizeStatus(logExporter.getSnapshot().getMessage(displayName));
    }

    /**
     * Parses seconds as a decimal and stores milliseconds, for example "1.5" becomes 1500.
     * longValueExact throws when more than three decimals are given ("1.2345" gives 1234.5), so
     * that input lands in the error branch. Empty or non-numeric text does the same.
     */
    private static boolean parseDelaySeconds(EditText input, AutomationStore.Rule condition, Runnable refresh, TextView error) {
        try {
            long milliseconds = new BigDecimal(input.getText().toString().trim())
                    .multiply(new BigDecimal(1000)).longValueExact();
            // Allowed range is 0 to 3,600,000 ms, which is one hour. Anything outside it is
            // rejected with the same message.
            if (milliseconds < 0 || milliseconds > 3_600_000) throw new Exception();
            condition.holdMs = milliseconds;
            // A positive hold time turns off per-change firing. Zero leaves the flag as it was.
            if (milliseconds > 0) condition.onEveryChange = false;
            refresh.run();
            return true;
        } catch (Exception ignored) {
            error.setText("请输入 0～3600 秒，最多三位小数");
            return false;
        }
    }

    private void editBranch(AutomationStore.Rule group, int index, boolean actions, Runnable refresh) {
        openBranch(group, index, actions, false, refresh);
    }

    private void openBranch(AutomationStore.Rule group, int index, boolean actions, boolean elsePage, Runnable refresh) {
        AutomationStore.Branch branch = group.branches.get(index);
        AutomationStore.Rule branchRule = BranchUtils.restoreBranch(group, branch);
        // Writes the edited branch copy back into the group at the same index when saved.
        Runnable save = () -> rebuildBranch(group, index, branch, branchRule, refresh);
        if (actions) openActionEditor(branchRule, save, "分支条件", branch);
        else showActionOrder(group, (elsePage ? "branch-else:" : "branch-actions:") + index, refresh);
    }

    private void editCondition(AutomationStore.ExtraCondition existing, BranchRule target,
                               Runnable refresh, AutomationStore.PropertyRef trigger) {
        openConditionPicker(trigger, "修改条件", existing.operator, existing.value, existing.value2,
                existing.label, false, selected -> saveCondition(target, trigger, existing, refresh, selected));
    }

    private static void saveCondition(BranchRule branch, AutomationStore.PropertyRef trigger,
                                      AutomationStore.ExtraCondition original, Runnable refresh,
                                      ConditionSpec selected) {
        // Change-window and availability checks, and delay, playback, Mi Home and location
        // properties, get no hold time. Every other condition keeps the hold time of the condition
        // it replaces.
        AutomationStore.ExtraCondition updated = new AutomationStore.ExtraCondition(trigger, selected.kind,
                selected.value, selected.operator, selected.label,
                "changed_within".equals(selected.kind)
                        || "status_eq".equals(selected.kind)
                        || DelayCodec.isLocalRef(trigger)
                        || JiListenPlaybackState.isOwnProperty(trigger)
                        || EnergyCheck.isMiotConfig(trigger)
                        || GeoRules.isGeoProperty(trigger)
                        ? 0L : original.holdMs);
        branch.condition = updated;
        refresh.run();
    }

    private View createConditionGroup(List<ActionEntry> actions) {
        FlowLayout row = new FlowLayout(ViewFactory.themedContext(activity), ViewFactory.dpToPx(activity, 8),
                ViewFactory.dpToPx(activity, 8));
        for (ActionEntry step : actions) row.addView(createChipView(step));
        return row;
    }

    private void refreshRule(AutomationStore.Rule group, View chip) { showConditionCheck(group); }

    private void saveScenePayload(String successMessage, AutomationStore.GroupInfo failureMessage) {
        // The page is rebuilt only when the store call succeeds. Failures show the exception
        // message as a toast.
        try { ruleStore.removeFromGroup(successMessage, failureMessage.id); rebuildPage(); }
        catch (Exception e) { showToast(e.getMessage()); }
    }

    private void applyChosenCondition(AutomationStore.Rule rule, List sceneGroups,
                                      Runnable refresh, DialogInterface item, int index) {
        // The index refers to the list of bindings passed in, which must hold
        // FunctionCatalog.Binding items.
        chooseFunctionAction(rule, (FunctionCatalog.Binding) sceneGroups.get(index), refresh);
    }

    private void deleteRuleAndRefresh(AutomationStore.Rule rule) {
        pickAction(rule, () -> removeRule(rule));
    }

    private void pickCommonTime(EditText hour, EditText minute) {
        showListDialog("选择常用时间", "使用车机当前时区",
                new String[]{"06:00", "07:00", "08:00", "09:00", "12:00", "18:00", "20:00"},
                (value, index) -> setTimeFromChoice(hour, minute, value, index));
    }

    private void pickDailyTime(AutomationStore.Rule rule, EditText hour, EditText minute) {
        showTimePicker("每天几点", rule.time, value -> splitTimeIntoFields(hour, minute, value));
    }

    private void showTimePicker(String title, String time, TextCallback callback) {
        ViewGroup content = ViewFactory.createColumn(activity);
        ViewGroup row = new LinearLayout(activity);
        NumberPicker hour = new NumberPicker(ViewFactory.themedContext(activity));
        NumberPicker minute = new NumberPicker(ViewFactory.themedContext(activity));
        hour.setMinValue(0);
        hour.setMaxValue(23);
        minute.setMinValue(0);
        minute.setMaxValue(59);
        // The time must be in "HH:mm" form. The first two characters are the hour and everything
        // after the colon is the minute.
        hour.setValue(Integer.parseInt(time.substring(0, 2)));
        minute.setValue(Integer.parseInt(time.substring(3)));
        // Blocking descendant focus keeps the pickers' inner text fields from taking focus and
        // opening the keyboard. Values change by scrolling only.
        hour.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        minute.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        hour.setContentDescription("小时");
        minute.setContentDescription("分钟");
        row.addView(hour, new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 230), 1.0F));
        row.addView(ViewFactory.createBodyText(activity, "时"));
        row.addView(minute, new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 230), 1.0F));
        row.addView(ViewFactory.createBodyText(activity, "分"));
        content.addView(row);
        showStyledDialog(title, "上下滑动选择时间（24 小时制）", content,
                "完成", "取消", () -> formatTimeValue(callback, hour, minute));
    }

    private void requestScenePlaylist(TextCallback value, String playlist, String type) {
        saveVoiceAction("scene_playlist", playlist, type, value);
    }

    private void deleteWithConfirm(AutomationStore.Rule rule) {
        askConditionMode(rule, () -> deleteRuleAndRefresh(rule));
    }

    private void chooseRepeatMode(AutomationStore.Rule group, Runnable refresh,
                                  DialogInterface ignored, int option) {
        // Option 1 starts prefilled with "1". Other options start empty.
        showSayDialog(BroadcastPolicy.prefixAt(option), option == 1 ? "1" : "",
                text -> appendNoteAndRun(group, refresh, text));
    }

    private static void appendNoteAndRun(AutomationStore.Rule group, Runnable refresh, String phrase) {
        group.actions.add(phrase);
        refresh.run();
    }

    private static void forwardMappedClick(DialogInterface.OnClickListener listener, List positions,
                                           DialogInterface dialog, int index) {
        // Maps the index in the shown list back to the stored position it stands for.
        listener.onClick(dialog, (Integer) positions.get(index));
    }

    /**
     * Moves a child group: it is removed from its current parent and appended to the chosen group,
     * in that order.
     */
    private static void moveItemToGroup(BranchRule source, BranchRule target, List branches,
                                        Runnable done, DialogInterface item, int index) {
        source.children.remove(target);
        ((BranchRule) branches.get(index)).children.add(target);
        done.run();
    }

    private boolean updateRuleText(String failureMessage, AutomationStore.GroupInfo rule, EditText source) {
        // Returns true only when the rename succeeded and the page was rebuilt.
        try { ruleStore.renameGroup(failureMessage, rule.id, source.getText().toString()); rebuildPage(); return true; }
        catch (Exception e) { showToast(e.getMessage()); return false; }
    }

    private int compareByOrder(String source, FunctionCatalog.Binding first, FunctionCatalog.Binding index) {
        // Sorts bindings ascending by their match score against the source.
        return Integer.compare(compareMatch(first, source), compareMatch(index, source));
    }

    private void requestPlaylist(String holder, TextCallback value, String playlist, String type) {
        // The playlist is only saved while the current car model still matches the one it was
        // picked for.
        if (holder.equals(CarModels.getCurrent().id)) saveVoiceAction("playlist", playlist, type, value);
    }

    private void ensureSameModel(String modelCode, TextCallback success, String song) {
        // Drops the choice with a notice if the car model changed since the picker opened.
        if (!modelCode.equals(CarModels.getCurrent().id)) { showToast("车型已改变，请重新选择吉听动作"); return; }
        success.onText(song);
    }

    /**
     * Starts a fresh rule that keeps id, vehicle, revision, variables and pause state, with the
     * new name. The type is reset to empty and no actions or conditions are carried over.
     */
    private void cloneRuleForEdit(AutomationStore.Rule index, EditText name, DialogWrapper dialog) {
        AutomationStore.Rule updated = new AutomationStore.Rule();
        updated.ruleId = index.ruleId;
        updated.name = name.getText().toString();
        updated.vehicle = index.vehicle;
        updated.revision = index.revision;
        updated.type = "";
        // The variable list is copied so edits to the draft do not change the source rule's list.
        updated.variables = new ArrayList<>(index.variables);
        updated.devicePaused = index.devicePaused;
        // Viewport and expansion state are reset so the editor opens from a clean layout.
        draftState = new CanvasView.Viewport();
        expandedIds.clear();
        expanded = false;
        openEditor(updated, dialog);
    }

    private boolean validateFromChoices(AutomationStore.Rule rule, EditText source, TextView error,
                                        DialogWrapper[] view) {
        return saveScene(rule, source, error, view[0]);
    }

    private void updateCompactMode(View container, View header, LinearLayout footer, DialogBuilder listener) {
        ChipPanel stack = dialogManager;
        // Hide the header and footer on short screens while a sub panel is open
        boolean compact = stack != null && stack.hasPanels() && container.getHeight() > 0
                && container.getHeight() < ViewFactory.dpToPx(activity, 560);
        header.setVisibility(compact ? View.GONE : View.VISIBLE);
        footer.setVisibility(compact ? View.GONE : View.VISIBLE);
        listener.setBottomInset(compact);
    }

    private void pickStateSource(AutomationStore.Rule label, TriggerCallback value) {
        showListDialog("选择状态来源", "选择本次执行时需要判断的状态",
                new String[]{"车辆状态 · EVCC 属性", "本场景变量 / 自定义状态", "米家设备状态", "地点距离", "吉听播放状态"},
                (ignored, option) -> chooseSource(value, label, ignored, option));
    }

    private void editChangeCondition(AutomationStore.Rule rule, Runnable refresh) {
        LinearLayout content = ViewFactory.createColumn(activity);
        content.addView(ViewFactory.createBodyText(activity,
                PropertyHelper.describeField(rule.target) + " · 使用原始值；留空表示不限"));
        EditText before = ViewFactory.createTextField(activity, "变化前的值（可留空）");
        EditText after = ViewFactory.createTextField(activity, "变化后的值（可留空）");
        before.setText(rule.fromValue);
        after.setText(rule.toValue);
        content.addView(before);
        content.addView(after);
        String summary;
        if (!rule.compareChangedValue) {
            summary = "可选：不等于、大小比较或介于某个范围";
        } else {
            summary = describeCondition(rule.operator, rule.value, rule.value2,
                    DisplayValueFormatter.formatValue(rule.target, rule.value, rule.valueLabel), rule.target.displayUnit);
        }
        addTile(content, "变化后再比较", summary, () -> editValue(rule, before, refresh));
        if (rule.compareChangedValue) {
            addTile(content, "移除变化后的比较条件", "保留属性和原始值变化筛选", () -> resetCondition(rule, refresh));
        }
        Switch everyChange = ViewFactory.createSwitch(activity, "每次符合变化都触发", rule.onEveryChange);
        content.addView(everyChange);
        content.addView(ViewFactory.createSecondaryText(activity,
                "保留导入规则的逐次变化标记；变化前后值仍按原始值判断，执行受保持时间与冷却限制。"));
        // Both change values are limited to 0–256 characters.
        InputValidator.addLengthCheck(content, before, 0, 256, "变化前的值最多 256 个字符");
        InputValidator.addLengthCheck(content, after, 0, 256, "变化后的值最多 256 个字符");
        showStyledDialog("修改状态变化条件", "原来的前后值与触发方式已带入", content,
                "完成", "取消", () -> saveValues(before, after, rule, everyChange, refresh));
    }

    private void clickAndDismiss(DialogInterface.OnClickListener listener, DialogWrapper[] dialog, int which) {
        // Does nothing, and leaves the dialog open, when editing is not allowed.
        if (!canEdit()) return;
        listener.onClick(dialog[0], which);
        dialog[0].dismiss();
    }

    private static void detachChild(BranchRule parent, BranchRule child, Runnable refresh) {
        parent.children.remove(child);
        refresh.run();
    }

    /**
     * Expects "HH:mm", the same form the time picker produces.
     */
    private static void splitTimeIntoFields(EditText hour, EditText minute, String value) {
        hour.setText(value.substring(0, 2));
        minute.setText(value.substring(3));
    }

    private void showDeviceStateTrigger(AutomationStore.Rule rule, Runnable refresh) {
        LinearLayout layout = ViewFactory.createColumn(activity);
        layout.addView(ViewFactory.createBodyText(activity, describeRule(rule)));
        layout.addView(ViewFactory.createSecondaryText(activity,
                "\u7ea6\u6bcf 15 \u79d2\u8bfb\u53d6\u4e91\u7aef\uff0c\u53d1\u73b0\u53d8\u5316\u540e\u7ea6 2 \u79d2\u590d\u6838\uff1b\u4e24\u6b21\u65b0\u503c\u4e00\u81f4\u624d\u89e6\u53d1\uff0c\u4e0d\u662f\u5b9e\u65f6\u63a8\u9001\uff0c\u77ed\u6682\u53d8\u5316\u53ef\u80fd\u6f0f\u8fc7\u3002\u9996\u6b21\u5f00\u542f\u3001\u91cd\u65b0\u767b\u5f55\u6216\u65ad\u7f51\u6062\u590d\u53ea\u8bb0\u4f4f\u5f53\u524d\u72b6\u6001\u3002\u5409+\u63a7\u5236\u6b64\u8bbe\u5907\u540e\u6291\u5236 60 \u79d2\uff1b\u9891\u7e41\u89e6\u53d1\u4f1a\u6682\u505c 5 \u5206\u949f\u3002"));
        // Filled once the dialog is shown. The tile actions run later and close the dialog through
        // this holder.
        DialogWrapper[] holder = {null};
        Runnable afterEdit = () -> dismissAndRun(holder, refresh);
        addTile(layout, "\u4fee\u6539\u53d8\u5316\u6761\u4ef6", "\u4fdd\u7559\u7c73\u5bb6\u8bbe\u5907\u548c\u72b6\u6001",
                () -> editChangeCondition(rule, afterEdit));
        addTile(layout, "\u66f4\u6362\u7c73\u5bb6\u8bbe\u5907\u72b6\u6001", PropertyHelper.describeField(rule.target),
                () -> pickFromActivity(rule, afterEdit));
        addTile(layout, "\u8fd0\u884c\u8bbe\u7f6e",
                "\u8fd0\u884c\u4e2d\u5ffd\u7565\u91cd\u590d\u89e6\u53d1\uff1b\u4e0d\u91cd\u590d\u95f4\u9694\u81f3\u5c11 30 \u79d2",
                () -> applyRunSettings(rule, afterEdit));
        holder[0] = showStyledDialog("\u7c73\u5bb6\u8bbe\u5907\u72b6\u6001\u53d8\u5316",
                "\u6cbf\u7528\u573a\u666f\u7684\u6761\u4ef6\u3001\u5206\u652f\u4e0e\u52a8\u4f5c", layout, null,
                "\u8fd4\u56de", null);
    }

    private void showInputDialog(AutomationStore.Rule rule, EditText target, DialogWrapper[] holder) {
        switchStepEditor(rule, target, holder, (stepRule, refresh) -> showInputSelector(stepRule, stepRule, refresh));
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
            showListenTriggerDialog(rule, refresh);
            return;
        }
        if (which == 8) {
            createDialogFactory().editGeoFenceTrigger(rule, refresh);
            return;
        }
        if (which == 7) {
            showDurationDialog(rule, refresh);
            return;
        }
        if (which == 6) {
            // The source is cleared first, so the source trigger editor always opens without a
            // previous source.
            rule.target = null;
            pickFromActivity(rule, refresh);
            return;
        }
        if (which == 5) {
            // Manual mode is filled in only when no mode is set, so an existing mode on the rule
            // is kept.
            if (rule.type.isEmpty()) {
                rule.type = "manual";
            }
            editGesture(rule, refresh);
            return;
        }
        if (which == 0) {
            showListDialog("\u8f66\u8f86\u72b6\u6001\u89e6\u53d1",
                    "\u53d8\u5316\u65f6\u89e6\u53d1\u548c\u6301\u7eed\u6ee1\u8db3\u89e6\u53d1\u4fdd\u7559\u5404\u81ea\u7684\u5224\u65ad\u65b9\u5f0f",
                    new String[]{"\u8f66\u8f86\u72b6\u6001\u53d8\u5316",
                    "\u8f66\u8f86\u72b6\u6001\u6ee1\u8db3\u6761\u4ef6"},
                    new String[]{"\u5c5e\u6027\u524d\u540e\u503c\u53d8\u5316\u65f6\u89e6\u53d1\uff0c\u53ef\u9650\u5236\u53d8\u5316\u524d\u540e\u503c",
                    "\u8fbe\u5230\u9884\u671f\u503c\u6216\u8303\u56f4\u65f6\u89e6\u53d1\uff0c\u53ef\u8bbe\u7f6e\u6301\u7eed\u6ee1\u8db3\u65f6\u95f4"},
                    (chosenDialog, chosen) -> onChangeModeChosen(rule, refresh, chosenDialog, chosen));
            return;
        }
        // Only positions 1 to 4 reach this lookup, because 0 and 5 to 9 return earlier. For
        // example, 2 selects "daily" and 4 selects "manual". The empty first entry only keeps the
        // array aligned with the positions.
        resetStepState(rule, (new String[]{"", "interval", "daily", "boot", "manual"})[which], refresh);
    }

    private void pickPropertyFor(BranchRule target, Runnable refresh) {
        pickVehicleState(ref -> onPropertyPicked(target, refresh, ref));
    }

    private void setRange(String start, AutomationStore.Rule rule, Runnable[] refresh, String end) {
        // Equal start and end are rejected with a toast, leaving the rule unchanged and skipping
        // the refresh.
        if (start.equals(end)) {
            showToast("\u5f00\u59cb\u548c\u7ed3\u675f\u4e0d\u80fd\u76f8\u540c");
            return;
        }
        rule.fromTime = start;
        rule.untilTime = end;
        refresh[0].run();
    }

    private static void replaceCondition(AutomationStore.Rule rule, int index, AutomationStore.PropertyRef ref,
                                         AutomationStore.ExtraCondition previous, Runnable[] refresh, ConditionSpec spec) {
        List<AutomationStore.ExtraCondition> conditions = rule.mainConditions();
        String kind = spec.kind;
        // The previous hold time is kept only for conditions on properties that can stay in a state
        AutomationStore.ExtraCondition updated = new AutomationStore.ExtraCondition(ref, kind, spec.value, spec.operator, spec.label,
                !"changed_within".equals(kind) && !"status_eq".equals(spec.kind) && !JiListenPlaybackState.isOwnProperty(ref)
                && !EnergyCheck.isMiotConfig(ref) && !GeoRules.isGeoProperty(ref)
                && DelayCodec.hasRemoteRefs(Collections.singletonList(ref)) ? previous.holdMs : 0L);
        // The updated list is written back through ConditionWriter, and the refresh runs only
        // after the write.
        conditions.set(index, updated);
        BranchUtils.applySteps(rule, conditions);
        refresh[0].run();
    }

    private static void addAutomationReference(AutomationStore.Rule rule, List list, Runnable refresh,
                                               DialogInterface dialog, int which) {
        // The reference is "automation:" plus the id of the rule at the chosen position. It is
        // appended without checking for an existing entry.
        rule.actions.add("automation:" + ((AutomationStore.Rule) list.get(which)).ruleId);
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
            TextView modeText = ViewFactory.createSecondaryText(activity, rule.allBranches
                    ? "\u6309\u987a\u5e8f\u6267\u884c\u6240\u6709\u6ee1\u8db3\u7684\u5206\u652f"
                    : "\u6309\u987a\u5e8f\u5224\u65ad\uff0c\u53ea\u6267\u884c\u9996\u4e2a\u6ee1\u8db3\u7684\u5206\u652f");
            LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            modeParams.topMargin = ViewFactory.dpToPx(activity, 12);
            branchLayout.addView(modeText, modeParams);
        }

        return branchLayout;
    }

    private void applyRunSettings(AutomationStore.Rule rule, Runnable refresh) {
        showRunSettings(rule, refresh);
    }

    /**
     * Builds the dialog that maps a slot to a property ID and/or name for the current car. The ID
     * and name drafts persist in PropertyOverrideStore while typing.
     */
    private void buildPropertyMappingEditor(String vehicleId, String slotLabel, TextView parentView,
                                            DialogWrapper parentDialog, TriggerCallback refresh,
                                            String currentStatus, List<EvccPropertyRecord> records) {
        LinearLayout layout = ViewFactory.createColumn(activity);
        PropertyOverrideStore cache = new PropertyOverrideStore(activity);
        String carId = CarModels.getCurrent().id;
        layout.addView(ViewFactory.createDialogTitle(activity, "\u914d\u7f6e\u201c" + slotLabel + "\u201d"));
        layout.addView(ViewFactory.createBodyText(activity, currentStatus
                + "\n\u586b\u5199\u5c5e\u6027 ID \u6216\u82f1\u6587\u6807\u8bc6\uff0c\u81f3\u5c11\u586b\u4e00\u9879\uff1b\u4e24\u9879\u90fd\u586b\u65f6\u9700\u5339\u914d\u540c\u4e00\u5c5e\u6027\u3002"));

        layout.addView(ViewFactory.createSecondaryText(activity, "\u672c\u8f66\u5c5e\u6027 ID"));
        EditText idInput = ViewFactory.createTextField(activity, "\u5341\u8fdb\u5236\u6216 0x \u5341\u516d\u8fdb\u5236 ID\uff0c\u53ef\u7559\u7a7a");
        String savedField = cache.loadPending(CarModels.getCurrent().id, vehicleId);
        AutomationStore.PropertyRef savedRule = cache.loadOverride(CarModels.getCurrent().id, vehicleId);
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
            if (PropertyHelper.parseAttributeId(savedField) != savedRule.id) nameInput.setText("");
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
            setCopyText.accept(buildReport(carId, idInput.getText().toString(), nameInput.getText().toString(), currentStatus, records));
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
        InputValidator.addCheck(layout, () -> validatePropertyId(idInput, nameInput));
        // The holder is filled only after showStyledDialog returns, so callbacks must read it when they
        // run, not when they are created.
        dialogHolder[0] = showStyledDialog("\u7f16\u8f91\u672c\u8f66\u5c5e\u6027 ID", CarModels.getCurrent().displayName + " \u00b7 " + slotLabel, layout,
                "\u4fdd\u5b58\u5e76\u91cd\u65b0\u8bfb\u53d6", "\u53d6\u6d88", () -> validatePropertyInput(setCopyText, carId, idInput, nameInput, status, manualTouched, pendingHoldMs, copyText, copyButton, dialogHolder, vehicleId, slotLabel, cache, parentView, parentDialog, refresh));
    }

    private void showTriggerTypePicker(AutomationStore.Rule rule, Runnable after) {
        LinearLayout content = ViewFactory.createColumn(activity);
        content.addView(ViewFactory.createSecondaryText(activity,
                "选择何时启动判断；配置参数不会执行车辆动作。"));
        // titles, icons and descs are parallel arrays. Entry i of each describes the same menu
        // row.
        String[] titles = {"车辆状态", "周期定时", "定点时间", "开机触发", "手动触发", "设备按键", "米家状态", "顺序事件", "地点区域", "吉听状态"};
        int[] icons = {
                R.drawable.ic_car,
                R.drawable.ic_trigger_interval,
                R.drawable.ic_trigger_clock,
                R.drawable.ic_power,
                R.drawable.ic_play,
                R.drawable.ic_trigger_button,
                R.drawable.ic_home,
                R.drawable.ic_trigger_sequence,
                R.drawable.ic_map,
                R.drawable.ic_music
        };
        String[] descs = {
                "属性变化或达到条件时开始判断",
                "按固定间隔重复判断",
                "每天到点判断一次",
                "车机开机后判断",
                "点运行或设备手势时判断",
                "选择设备和手势后判断",
                "米家云端状态确认变化后判断",
                "A 后限定秒数内发生 B，再检查执行条件",
                "根据车机定位判断到家、离家等区域变化",
                "播放、暂停、自然播完或失败时开始判断",
        };
        DialogInterface.OnClickListener choose = (d, which) ->
                onTriggerTypeChosen(rule, after, d, which);
        // The loop bound of 10 must match the lengths of titles, icons and descs. The position is
        // passed on as "which", so reordering one array without the others changes which trigger
        // type a row selects.
        for (int i = 0; i < 10; i++) {
            final int which = i;
            View row = ViewFactory.addMenuRow(
                    activity, content,
                    R.drawable.bg_tile_blue, icons[i],
                    titles[i], descs[i],
                    v -> dispatchClick(choose, which, v));
            MenuRowStyler.applyStyleRecursive(row);
        }
        DialogWrapper dialog = showDialog("触发 · 什么时候",
                "选择何时启动判断；设备绑定会保留。",
                content, null, "返回", null);
        // showDialogTracked can return null, and then there is no footer to extend.
        if (dialog == null) return;
        LinearLayout footer = dialog.findViewById(R.id.full_page_actions);
        TextView evcc = ViewFactory.createButton(activity, "EVCC 连接与授权", false);
        MenuRowStyler.applyTextSize(evcc, R.dimen.car_text_body);
        evcc.setOnClickListener(v -> openAuthorizationPage(v));
        // Index 0 puts the EVCC button before the existing footer actions. Width 0 with weight 1
        // makes it share the footer width with the other weighted buttons.
        footer.addView(evcc, 0, new LinearLayout.LayoutParams(
                0, ViewFactory.dpToPx(activity, 64), 1));
    }

    /**
     * Routing order matters: a rule owned by the JiListen trigger is handled first, then rules
     * whose device state is readable. Only the rest get the vehicle-state menu below.
     */
    private void showTriggerEditor(AutomationStore.Rule rule, Runnable after) {
        if (JiListenPlaybackState.isOwnTrigger(rule)) {
            showListenTriggerDialog(rule, after);
            return;
        }
        if (DeviceStatePoller.isDeviceReadable(rule)) {
            showDeviceStateTrigger(rule, after);
            return;
        }
        LinearLayout content = ViewFactory.createColumn(activity);
        TextView summary = ViewFactory.createBodyText(activity, describeRule(rule));
        content.addView(summary);
        // The array lets the tile callbacks reach the dialog, which is only assigned at the end of
        // this method. dismissAndRun4 tolerates it still being null.
        DialogWrapper[] holder = new DialogWrapper[1];
        Runnable closeThenAfter = () -> dismissAndRun4(holder, after);
        boolean stateHoldTrigger = "equals".equals(rule.type);
        addTile(content, "修改触发条件", "保持属性编号、区域、来源与读取方式",
                () -> editTriggerCondition(rule, closeThenAfter));
        // The hold-duration tile is offered only for "equals" triggers. A holdMs of 0 reads as
        // "fire immediately".
        if (stateHoldTrigger) {
            addTile(content, "状态持续满足",
                    rule.holdMs == 0 ? "满足后立即触发" : formatSeconds(rule.holdMs) + " 秒；中断后重新计时",
                    () -> openHoldDurationEditor(rule, closeThenAfter));
        }
        addTile(content, "修改中文名称", PropertyHelper.describeField(rule.target),
                () -> showRenameDialog(rule, closeThenAfter));
        addTile(content, "更换车辆属性", PropertyHelper.describeField(rule.target),
                () -> pickStateFor(rule, closeThenAfter));
        holder[0] = showStyledDialog(
                "车辆状态触发",
                "修改当前条件或更换属性", content,
                null, "取消", null);
    }

    private void replaceItem(AutomationStore.Rule item, int index, List<String> list,
                             LinearLayout container, Runnable rebuild) {
        // The picker may add nothing, and the list may have shrunk meanwhile. Only the first
        // picked action is used.
        if (!item.actions.isEmpty() && index < list.size()) {
            list.set(index, item.actions.get(0));
            // Dialogs stacked above the container are closed before the list is rebuilt.
            dismissDialogsAbove(container);
            rebuild.run();
        }
    }

    private static void dispatchClick(DialogInterface.OnClickListener listener, int which, View menuRow) {
        // The DialogInterface argument is always null here and the menu row is not used, so the
        // listener must rely on "which" alone.
        listener.onClick(null, which);
    }

    private void addConditionGroup(BranchRule root, Runnable after) {
        // At most 8 groups are allowed under one root. The ninth add is refused with a toast.
        if (root.children.size() >= 8) {
            showToast("请先整理已有条件组");
            return;
        }
        root.children.add(new BranchRule());
        after.run();
    }

    private static void dismissAndRun4(DialogWrapper[] holder, Runnable after) {
        if (holder[0] != null) {
            holder[0].dismiss();
        }
        after.run();
    }

    private void pickEndTime(AutomationStore.Rule rule, Runnable[] rulePtr, String from) {
        String until = rule.untilTime.isEmpty() ? "18:00" : rule.untilTime;
        showTimePicker("到几点结束", until, v -> applyTimeRange(from, rule, rulePtr, v));
    }

    private void editCondition(AutomationStore.ExtraCondition aItem,
                               AutomationStore.Rule bNode, int index, Runnable[] after,
                               AutomationStore.PropertyRef item) {
        openConditionPicker(item, "修改条件", aItem.operator, aItem.value,
                aItem.value2, aItem.label, false, values -> {
                    replaceCondition(bNode, index, item, aItem, after, values);
                });
    }

    private void applyDeviceInput(DeviceEventBinding binding,
                                  DeviceRepository deviceRepository,
                                  AutomationStore.Rule aNode, AutomationStore.Rule rule,
                                  DialogWrapper[] keepOpen, DialogWrapper[] confirmDialog,
                                  Runnable onComplete) {
        // An empty string means the binding is valid. Any other text is shown to the user and the
        // rule is left unchanged.
        String issue = binding.validationError(deviceRepository, aNode.vehicle);
        if (!issue.isEmpty()) {
            showToast(issue);
            return;
        }
        // Switching to device input clears every field of the previous trigger type, so no stale
        // target, shortcut, listen event, hold or cooldown stays on the rule.
        rule.type = "device-input-v1";
        rule.sequenceInput = binding;
        rule.target = null;
        rule.fromValue = "";
        rule.toValue = "";
        rule.onEveryChange = false;
        rule.holdMs = 0;
        rule.cooldownMs = 0;
        rule.compareChangedValue = false;
        // Both dialogs close before onComplete runs, so any refresh it triggers happens with the
        // pickers gone.
        if (keepOpen[0] != null) keepOpen[0].dismiss();
        if (confirmDialog[0] != null) confirmDialog[0].dismiss();
        onComplete.run();
    }

    private void updateTrigger(AutomationStore.Rule rule, Runnable after) {
        applyScene(rule, true, after);
    }

    private static void appendStep(AutomationStore.Rule rule, Runnable after, String v) {
        rule.actions.add(v);
        after.run();
    }

    private static void fillTextFromList(EditText targetView, List<String> info, int which, View ignored) {
        targetView.setText(info.get(which));
    }

    private void openEvccAuthorization() {
        MainActivity main = ViewFactory.asMainActivity(activity);
        if (main != null) {
            main.checkEvcc();
            return;
        }
        EvccAuthOpener.OpenResult result = EvccAuthOpener.launchEvcc(activity);
        if (result != EvccAuthOpener.OpenResult.OPENED) {
            showToast("无法打开 EVCC 授权页，请手动进入 EVCC 开放 API 设置");
        }
    }

    private void showDeleteRegion() {
        if (deleteDropZone != null) {
            deleteDropZone.setVisibility(View.VISIBLE);
            deleteDropZone.announceForAccessibility("顶部已显示删除区域");
        }
    }

    private void clearExecutionLog() {
        AutomationHistory store = new AutomationHistory(activity);
        String currentModel = CarModels.getCurrent().id;
        int count = store.countEntries(currentModel, "all");
        if (count == 0) {
            showToast("当前车型还没有可清空的执行日志");
            return;
        }

        showConfirm("清空执行日志", "共 " + count + " 条",
                "只清空当前车型的自动执行日志，不删除任何规则。", "清空", true,
                () -> resetToDefault(store));
    }

    private void showAttributeChangeEditor(AutomationStore.PropertyRef item, String existing,
                                           ResultCallback callback) {
        ViewGroup content = ViewFactory.createColumn(activity);
        content.addView(ViewFactory.createBodyText(activity,
                PropertyHelper.describeField(item)));
        content.addView(ViewFactory.createSecondaryText(activity,
                "触发场景时，检查此属性最近是否发生变化。首次读值、断线重连不算变化；记录不足时不会走不满足分支。此条件本身不会启动场景。"));
        content.addView(ViewFactory.createBodyText(activity, "最近多少秒内（1～3600）"));
        EditText input = ViewFactory.createTextField(activity, "例如 5");
        input.setText(existing.isEmpty() ? "5" : existing);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        content.addView(input);

        TextView message = ViewFactory.createSecondaryText(activity, "");
        content.addView(message);
        // Accepts whole seconds from 1 to 3600. The field is prefilled with 5 when there is no
        // existing value.
        InputValidator.addIntRangeCheck(content, input, 1, 3600, "请输入 1～3600 的整数秒数");
        showStyledDialog("属性最近发生变化", "保存场景后开始监听", content, "完成", "取消", () ->
                submitChangedWithin(input, callback, message));
    }

    private void handleListItemAction(AutomationStore.Rule step, List<String> list, int index,
                                      LinearLayout container, Runnable rebuild,
                                      String title, Runnable after,
                                      DialogInterface d, int which) {
        // Menu positions: 0 edit, 1 replace, 2 move up, 3 move down, 4 delete, 5 move to another
        // group. Only 2 to 4 fall through to the rebuild below.
        if (which == 0) {
            editStep(step, list.get(index),
                    value -> replaceListItem(list, index, container, rebuild, value));
            return;
        }
        if (which == 1) {
            try {
                // The clone keeps the skipped flag but starts with no actions. This way
                // replaceItem sees only what the picker adds. Any failure is reported as a toast
                // instead of propagating.
                AutomationStore.Rule view = cloneNode(step);
                view.devicePaused = step.devicePaused;
                view.actions.clear();
                pickAction(view,
                        () -> replaceItem(view, index, list, container, rebuild));
            } catch (Exception e) {
                showToast("暂时无法更换这一步：" + e.getMessage());
            }
            return;
        }
        if (which == 5) {
            moveStepToGroup(step, title, index, after);
            return;
        }
        if (which == 2) moveItem(list, index, index - 1);
        else if (which == 3) moveItem(list, index, index + 1);
        else if (which == 4) list.remove(index);
        rebuild.run();
    }

    private void openAuthorizationPage(View anchor) {
        MainActivity main = ViewFactory.asMainActivity(activity);
        if (main != null) main.checkEvcc();
    }

    private static void replaceGroup(BranchRule group, int index, BranchRule other, Runnable after) {
        // Splices the other group's children in place of the child at index, keeping their order.
        // For example, [A, B, C] with index 1 and other [X, Y] becomes [A, X, Y, C].
        group.children.remove(index);
        group.children.addAll(index, other.children);
        after.run();
    }

    private static void applyTriggerFields(AutomationStore.Rule rule,
                                           AutomationStore.PropertyRef item, Runnable after,
                                           ConditionSpec spec) {
        rule.target = item;
        // The spec's fields land under different names: kind goes to operator, operator goes to
        // value2, and value and label keep their names.
        rule.operator = spec.kind;
        rule.value = spec.value;
        rule.value2 = spec.operator;
        rule.valueLabel = spec.label;
        after.run();
    }

    private void pickTimeRange(AutomationStore.Rule rule, Runnable[] rulePtr,
                               DialogInterface ignored, int timeAction) {
        // timeAction 0 clears the window. 1 means 06:00 to 18:00. 2 means 18:00 to 06:00, where
        // the end is earlier than the start. 3 and above open pickers, starting from 08:00 and
        // 18:00 when unset.
        if (timeAction == 0) {
            rule.fromTime = "";
            rule.untilTime = "";
            rulePtr[0].run();
            return;
        }
        if (timeAction >= 3) {
            String from = rule.fromTime.isEmpty() ? "08:00" : rule.fromTime;
            showTimePicker("从几点开始", from, v -> pickEndTime(rule, rulePtr, v));
            return;
        }
        rule.fromTime = timeAction == 1 ? "06:00" : "18:00";
        rule.untilTime = timeAction == 1 ? "18:00" : "06:00";
        rulePtr[0].run();
    }

    private void handleConditionAction(AutomationStore.ExtraCondition item, AutomationStore.Rule rule, int index, Runnable[] rulePtr,
                                       DialogInterface d, int which) {
        // Positions: 0 edits the current target, 1 picks a new state source, 2 edits the hold
        // time, 3 removes the condition.
        if (which == 2) {
            showStateHoldEditor(item, updated -> replaceStep(rule, index, rulePtr, updated));
            return;
        }
        if (which == 3) {
            List<AutomationStore.ExtraCondition> items = rule.mainConditions();
            // The list from ownConditions is edited and then written back through applySteps. The
            // removal reaches the rule only through that write-back.
            items.remove(index);
            BranchUtils.applySteps(rule, items);
            rulePtr[0].run();
            return;
        }
        TriggerCallback apply = updated -> editCondition(item, rule, index, rulePtr, updated);
        if (which == 0) apply.accept(BranchUtils.copyEntry(item.property));
        else pickStateSource(rule, apply);
    }

    private void showSequenceOptions(List<String> gestures, CardModel store,
                                     DeviceRepository.DeviceInfo device,
                                     DeviceRepository repository,
                                     AutomationStore.Rule sourceRule, AutomationStore.Rule rule,
                                     DialogWrapper[] holder, Runnable after) {
        LinearLayout content = ViewFactory.createColumn(activity);
        DialogWrapper[] optionHolder = new DialogWrapper[1];
        // One tile is added per gesture entry. A binding that fails validation is still listed,
        // with its problem text as the subtitle.
        for (int i = 0; i < gestures.size(); i++) {
            String action = gestures.get(i);
            for (CardModel.GestureEntry entry : store.gesturesFor(device.mac, action)) {
                DeviceEventBinding binding = new DeviceEventBinding();
                binding.mac = device.mac;
                binding.name = repository.getDisplayName(device.mac);
                binding.gesture = action;
                binding.setId = entry.option;
                binding.menu = entry.menuShortcut;
                String issue = binding.validationError(repository, sourceRule.vehicle);
                addTile(content,
                        DeviceRepository.getActionLabel(action)
                                + (entry.detail.isEmpty() ? "" : " · " + entry.detail),
                        issue.isEmpty() ? "只在所选设备与配置套生效；保留原绑定" : issue,
                        new UpgradeRunnable(this, binding, repository, sourceRule, rule,
                                optionHolder, holder, after));
            }
        }
        // optionHolder is filled only after all tiles exist. The UpgradeRunnables read it when
        // tapped, to close this dialog.
        optionHolder[0] = showStyledDialog("选择顺序事件手势",
                repository.getDisplayName(device.mac), content, null, "返回", null);
    }

    private void switchToSceneStep(AutomationStore.Rule rule, EditText text, DialogWrapper[] dialogs) {
        switchStepEditor(rule, text, dialogs, (step, done) -> updateTrigger(step, done));
    }

    private void handleFunctionChoice(AutomationStore.Rule aNode,
                                      FunctionCatalog.Binding entry, Runnable onComplete,
                                      DialogInterface d, int which) {
        if (which == 0) {
            // A catalog function is stored as an action string with the "fn:" prefix. Any other
            // choice first asks for a media volume.
            aNode.actions.add("fn:" + entry.id);
            onComplete.run();
            return;
        }
        askMediaVolume(aNode, "", v -> appendStep(aNode, onComplete, v));
    }

    private static String validateValue(EditText editor,
                                         AutomationStore.PropertyRef condition) {
        String value = InputValidator.getTrimmedText(editor);
        // Returns "" when the value is valid, otherwise the message to show. The converted value
        // is discarded: the conversion only serves as a check.
        if (value.isEmpty()) {
            return "请选择或填写目标值";
        }
        try {
            AutomationPropertyAction.toEvccValue(value, condition.dataType);
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private View createChoiceCard(String title, String subtitle, int iconRes, int backgroundRes,
                                  ViewCallback callback) {
        LinearLayout card = ViewFactory.createRow(activity);
        card.setBackgroundResource(R.drawable.bg_automation_card);
        int pad = ViewFactory.dpToPx(activity, 18);
        card.setPadding(pad, pad, pad, pad);
        // 16 is Gravity.CENTER_VERTICAL. The color filter -1 is opaque white, and typeface style 1
        // below is bold.
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setClickable(true);
        card.setFocusable(true);
        FrameLayout iconFrame = new FrameLayout(ViewFactory.themedContext(activity));
        iconFrame.setBackgroundResource(backgroundRes);
        ImageView icon = new ImageView(ViewFactory.themedContext(activity));
        icon.setImageResource(iconRes);
        icon.setColorFilter(-1);
        icon.setPadding(ViewFactory.dpToPx(activity, 15), ViewFactory.dpToPx(activity, 15),
                ViewFactory.dpToPx(activity, 15), ViewFactory.dpToPx(activity, 15));
        iconFrame.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        card.addView(iconFrame, new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 62), ViewFactory.dpToPx(activity, 62)));
        ViewGroup texts = ViewFactory.createColumn(activity);
        // Width 0 with weight 1 lets the text column take the width left after the 62 dp icon.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
        params.leftMargin = ViewFactory.dpToPx(activity, 16);
        card.addView(texts, params);
        TextView titleView = ViewFactory.createBodyText(activity, title);
        titleView.setTypeface(null, 1);
        texts.addView(titleView);
        TextView subtitleView = ViewFactory.createSecondaryText(activity, subtitle);
        texts.addView(subtitleView);
        card.setOnClickListener(v -> applyCallback(callback, subtitleView, v));
        return card;
    }

    private View createNodeBadge(NodeKind kind, String label) {
        LinearLayout badge = ViewFactory.createColumn(activity);
        // 17 is Gravity.CENTER.
        badge.setGravity(Gravity.CENTER);
        badge.setBackgroundResource(badgeResource(kind));
        badge.setClickable(false);
        badge.setFocusable(false);
        ImageView icon = new ImageView(ViewFactory.themedContext(activity));
        icon.setImageResource(iconForKind(kind));
        icon.setColorFilter(activity.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        badge.addView(icon, new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 40), ViewFactory.dpToPx(activity, 40)));
        TextView text = new TextView(ViewFactory.themedContext(activity));
        text.setText(label);
        text.setTypeface(null, 1);
        text.setTextColor(activity.getResources().getColor(R.color.white));
        text.setGravity(Gravity.CENTER);
        MenuRowStyler.applyTextSize(text, R.dimen.car_text_secondary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewFactory.dpToPx(activity, 4);
        badge.addView(text, params);
        return badge;
    }

    /**
     * Static entry point that only forwards to refreshTriggerRow on the given editor.
     */
    public static void addStepRow(ActionStore self,
                                  AutomationStore.Rule node, LinearLayout list, int index,
                                  CanvasView canvas, String key) {
        self.renderTriggerCard(node, list, index, canvas, key);
    }

    private void removeActionStepEntries(String stepId) {
        // The trailing slash keeps "action-step/1/" distinct from "action-step/12/". Entries and
        // keys are both pruned so the two stay consistent.
        String prefix = "action-step/" + stepId + "/";
        draftState.positions.keySet().removeIf(key -> matchesPrefix(prefix, key));
        draftState.movedIds.removeIf(key -> matchesPrefix(prefix, key));
    }

    /** Lays children out left to right, wrapping to a new line when the width runs out. */
    private static final class FlowLayout extends android.view.ViewGroup {
        private final int hSpacing;
        private final int vSpacing;
        FlowLayout(android.content.Context c, int hSpacing, int vSpacing) {
            super(c); this.hSpacing = hSpacing; this.vSpacing = vSpacing;
        }
        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            int width = MeasureSpec.getSize(wSpec);
            int lineW = 0, lineH = 0, totalH = 0;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View ch = getChildAt(i);
                measureChild(ch, wSpec, hSpec);
                int cw = ch.getMeasuredWidth(), ch2 = ch.getMeasuredHeight();
                // Wrap only when the line already holds a child, so a child wider than the row
                // gets its own line instead of leaving an empty one. lineW includes the spacing
                // after each child, so that gap counts toward the limit.
                if (lineW > 0 && lineW + cw > width) { totalH += lineH + vSpacing; lineW = 0; lineH = 0; }
                lineW += cw + hSpacing;
                lineH = Math.max(lineH, ch2);
            }
            // Add the last line's height, which the loop never adds itself; with no children only
            // padding remains.
            totalH += (count > 0 ? lineH : 0);
            totalH += getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width > 0 ? width : lineW, View.resolveSize(totalH, hSpec));
        }
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int right = r - l, x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View ch = getChildAt(i);
                int cw = ch.getMeasuredWidth(), ch2 = ch.getMeasuredHeight();
                // The x > left-padding test keeps the first child of a line from wrapping, even
                // when it overflows.
                if (x > getPaddingLeft() && x + cw > right - getPaddingRight()) {
                    x = getPaddingLeft(); y += lineH + vSpacing; lineH = 0;
                }
                ch.layout(x, y, x + cw, y + ch2);
                x += cw + hSpacing;
                lineH = Math.max(lineH, ch2);
            }
        }
    }

    private final class PopupUpdater {
        int count;
        final java.util.Set<DialogWrapper> snapshot;
        DialogWrapper current;

        /**
         * Dialogs open now are kept; refresh() closes any opened later.
         */
        PopupUpdater() {
            snapshot = new HashSet<>(dialogStack);
        }

        void refresh(LinearLayout body, int totalConditions) {
            DialogWrapper d = current;
            if (d != null && d.isShowing()) {
                if (isRunning()) {
                    dialogManager.dismissAbove(current);
                }
                // Dismiss any dialogs that weren't open when this updater was created.
                for (DialogWrapper other : new ArrayList<>(dialogStack)) {
                    if (other != current && !snapshot.contains(other)) {
                        other.dismiss();
                    }
                }
                int prev = count;
                // Compare with the count from the last refresh, e.g. 2 then 3 reads as added, 3
                // then 3 as updated.
                String action = totalConditions > prev ? "已添加" : (totalConditions < prev ? "已移除" : "已更新");
                TextView status = ViewFactory.createBodyText(activity, action + " · 共 " + totalConditions + " 个条件（待保存）");
                status.setTextColor(ThemeColors.getAccentColor(activity));
                body.addView(status);
                // Posted so the scroll runs after the new status view is added.
                body.post(() -> scrollParentToTop(body));
            }
            // Updated even when no dialog is showing, so the next comparison uses the latest
            // total.
            count = totalConditions;
        }

        private static void scrollParentToTop(LinearLayout body) {
            android.view.ViewParent parent = body.getParent();
            // Stops at the first ScrollView ancestor; the loop ends when the parent chain leaves
            // the view tree.
            while (parent instanceof android.view.View) {
                if (parent instanceof ScrollView) {
                    ((ScrollView) parent).smoothScrollTo(0, 0);
                    break;
                }
                parent = parent.getParent();
            }
        }
    }
    private int cardCount;
    private CanvasView.Viewport editSession;
    private Consumer<String> textConsumer;
    private TextView hintView;

    // Choice 1 runs the main action after the branches; choice 0 only when no branch matches.
    private static void setMainActionMode(AutomationStore.Rule rule, Runnable[] refresh, DialogInterface dialog, int which) {
        rule.finalActions = which == 1;
        // refresh is a one-slot holder. refresh[0] must be set before the dialog reports a choice.
        refresh[0].run();
    }

    private static void appendAndRun(List list, Runnable callback, String value) {
        // The value is added before the callback runs, so the callback sees the updated list.
        list.add(value);
        callback.run();
    }

    private void toggleAutoScroll(LinearLayout layout) {
        // XOR with true flips the flag.
        autoScroll ^= true;
        ((TextView) layout.getChildAt(0))
                .setText(new StringBuilder().append("\u81ea\u52a8\u6eda\u52a8\uff1a").append(autoScroll ? "\u5f00" : "\u5173")
                .toString());
        // Turning auto-scroll off leaves the current scroll position as it is.
        if (autoScroll) {
            scrollLogToEnd();
        }
    }

    private void attachTextEditor(AutomationStore.Rule rule, EditText text, DialogWrapper[] dialogHolder) {
        switchStepEditor(rule, text, dialogHolder, (editedRule, onDone) -> addElseAction(editedRule, onDone));
    }

    private void showHoldConditionDialog(String currentValue, AutomationStore.Rule rule, String key, AutomationStore.PropertyRef slot) {
        openConditionPicker(slot, "\u8bbe\u7f6e\u6301\u7eed\u6ee1\u8db3\u7684\u6761\u4ef6", currentValue, "", "", "", false,
                spec -> setSayCondition(rule, slot, key, spec));
    }

    private void showFeaturePicker(AutomationStore.Rule rule, String source, boolean autoPick, Runnable afterSelect) {
        List<FunctionCatalog.Binding> list = new ArrayList<>();
        for (FunctionCatalog.Binding entry : store.visibleBindings()) {
            // Feature entries under the key "outside_talk_hold" and known playback URIs are never
            // offered. Entries in the "property" category are offered only once they are ready.
            if (!"outside_talk_hold".equals(entry.action) && !PlaybackUri.isKnown(entry.action)
                    && (!"property".equals(entry.capabilityCategory) || entry.capabilityWritable)) {
                list.add(entry);
            }
        }
        // An empty list never reaches the list dialog. Instead, a content dialog offers the
        // alternative that confirmRuleAction applies.
        if (list.isEmpty()) {
            ViewGroup group = ViewFactory.createColumn(activity);
            group.addView(ViewFactory.createBodyText(activity,
                    "\u8fd8\u6ca1\u6709\u53ef\u6267\u884c\u7684\u529f\u80fd\u3002\u4f60\u53ef\u4ee5\u5148\u7528\u6253\u5f00\u5e94\u7528\u5b8c\u6210\u8fd9\u6761\u89c4\u5219\uff1b\u4ee5\u540e\u5728\u529f\u80fd\u4e2d\u5fc3\u4e2d\u6dfb\u52a0\u5e76\u6d4b\u8bd5\u597d\u529f\u80fd\uff0c\u518d\u56de\u6765\u9009\u62e9\u3002"));
            showDialog("\u6682\u65e0\u53ef\u9009\u529f\u80fd",
                    "\u5df2\u7ecf\u9009\u62e9\u7684\u65f6\u95f4\u6216\u8f66\u8f86\u72b6\u6001\u4f1a\u4fdd\u7559", group,
                    "\u6539\u4e3a\u6253\u5f00\u5e94\u7528", "\u8fd4\u56de", () -> confirmRuleAction(rule, afterSelect));
            return;
        }
        // The list is reordered only when a source is given. Otherwise it keeps the catalog order.
        if (source != null && !source.isEmpty()) {
            Collections.sort(list, (first, second) -> compareEntries(source, first, second));
        }
        // A single best match is applied directly without showing the list.
        if (autoPick && !list.isEmpty() && compareMatch(list.get(0), source) == 0) {
            chooseFunctionAction(rule, list.get(0), afterSelect);
            return;
        }
        int size = list.size();
        String[] labels = new String[size];
        String[] subtitles = new String[list.size()];
        for (int i = 0; i < size; i++) {
            labels[i] = VehicleLabels.functionLabel(list.get(i));
            // Entries whose match result is 0 get the first subtitle, and all others get the
            // second.
            subtitles[i] = compareMatch(list.get(i), source) == 0 ? "\u63a8\u8350\u7528\u4e8e\u8fd9\u4e2a\u65b9\u6848"
                    : "\u4e0d\u4f1a\u6539\u53d8\u8bbe\u5907\u7ed1\u5b9a";
        }
        showListDialog("\u4ece\u529f\u80fd\u4e2d\u5fc3\u9009\u62e9",
                "\u9009\u62e9\u540e\u53ef\u786e\u8ba4\u5177\u4f53\u76ee\u6807\u503c", labels, subtitles,
                (dialog, which) -> applyChosenFunction(rule, list, afterSelect, dialog, which));
    }

    private void addSceneCard(LinearLayout layout, NodeKind kind, String iconText, String title, String subtitle, View content, Runnable onClick) {
        // The connector is added before every card except the first, so connectors only ever sit
        // between cards. cardCount also sets the first card's top margin, so it has to be zero
        // whenever the layout starts empty.
        if (cardCount > 0) {
            addDotIndicator(layout);
        }
        cardCount++;
        LinearLayout card = new LinearLayout(activity);
        // Orientation 0 is horizontal and gravity 16 is center_vertical. Together they lay out
        // badge, text column and arrow in one row.
        card.setOrientation(0);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(com.lanvevio.jiplus.R.drawable.bg_auto_scene_card);
        int padding = ViewFactory.dpToPx(activity, 18);
        card.setPadding(padding, padding, padding, padding);
        card.setClickable(true);
        card.setFocusable(true);
        card.setMinimumHeight(ViewFactory.dpToPx(activity, 108));
        card.addView(createNodeBadge(kind, iconText), new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 108), ViewFactory.dpToPx(activity, 96)));
        ViewGroup group = ViewFactory.createColumn(activity);
        group.addView(ViewFactory.createDialogTitle(activity, title));
        // When content is given it replaces the subtitle, and the subtitle is ignored.
        if (content != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = ViewFactory.dpToPx(activity, 8);
            group.addView(content, params);
        } else if (subtitle != null && !subtitle.isEmpty()) {
            group.addView(ViewFactory.createSecondaryText(activity, subtitle));
        }
        // Width 0 with weight 1.0 gives the text column all the space left between the fixed-width
        // badge and the 44dp arrow.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
        params.leftMargin = ViewFactory.dpToPx(activity, 18);
        card.addView(group, params);
        TextView arrow = ViewFactory.createDialogTitle(activity, "\u203a");
        arrow.setGravity(Gravity.CENTER);
        arrow.setTextColor(activity.getResources().getColor(com.lanvevio.jiplus.R.color.text_secondary));
        card.addView(arrow, new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 44), -1));
        card.setOnClickListener(clicked -> runOnClick(onClick, clicked));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the first card gets the 4dp top margin. Later cards rely on the connector for
        // spacing.
        cardParams.topMargin = cardCount == 1 ? ViewFactory.dpToPx(activity, 4) : 0;
        layout.addView(card, cardParams);
    }

    private void makeDraggable(View view, String key) {
        view.setContentDescription("\u957f\u6309\u62d6\u5165\u753b\u5e03\uff0c\u6216\u70b9\u9009\u6dfb\u52a0");
        // The drag starts on a long press, so a normal tap is left free for the click listener.
        view.setOnLongClickListener(pressed -> startItemDrag(key, pressed));
    }

    private void updateCanvasDescription(boolean editing) {
        View canvas = anchorView;
        if (canvas != null) {
            // The description follows the editing parameter, not the field of the same name.
            canvas.setContentDescription(editing
                    ? "\u6d41\u7a0b\u753b\u5e03\uff0c\u65c1\u8fb9\u6b63\u5728\u7f16\u8f91\u8282\u70b9\uff1b\u53ef\u7ee7\u7eed\u5e73\u79fb\u7f29\u653e"
                    : "\u6d41\u7a0b\u753b\u5e03\uff0c\u53ef\u70b9\u9009\u6216\u62d6\u5165\u8282\u70b9");
        }
    }

    private void showPermissionHelp() {
        LinearLayout layout = ViewFactory.createColumn(activity);
        layout.addView(ViewFactory.createBodyText(activity,
                "\u8f66\u8f86\u72b6\u6001\u8bfb\u4e0d\u5230\uff1a\u5148\u542f\u52a8 EVCC\uff0c\u5728\u5b83\u7684\u5f00\u653e API \u9875\u9762\u9009\u62e9\u5409+\uff0c\u5141\u8bb8\u8bfb\u53d6\u76ee\u5f55\u3001\u8bfb\u53d6\u5c5e\u6027\u3001\u76d1\u542c\u5c5e\u6027\uff0c\u4fdd\u5b58\u540e\u8fd4\u56de\u3002\u6253\u5f00\u9875\u9762\u5e76\u4e0d\u7b49\u4e8e\u5b8c\u6210\u6388\u6743\u3002"));
        addTile(layout, "\u53bb EVCC \u6388\u6743", "\u8fd4\u56de\u5409+\u540e\u4f1a\u91cd\u65b0\u68c0\u6d4b\u8fde\u63a5",
                () -> openEvccAuthorization());
        layout.addView(ViewFactory.createBodyText(activity,
                "\u81ea\u52a8\u6253\u5f00\u5e94\u7528\u88ab\u62e6\u4f4f\uff1a\u8bf7\u5728\u7cfb\u7edf\u4e2d\u5141\u8bb8\u5409+\u663e\u793a\u60ac\u6d6e\u7a97\uff0c\u7136\u540e\u8fd4\u56de\u8fd9\u6761\u89c4\u5219\uff0c\u91cd\u65b0\u70b9\u5f00\u542f\u3002"));
        addTile(layout, "\u53bb\u5141\u8bb8\u60ac\u6d6e\u7a97",
                "\u53ea\u6253\u5f00\u7cfb\u7edf\u8bbe\u7f6e\uff0c\u7531\u4f60\u624b\u52a8\u5141\u8bb8", () -> openOverlayPermission());
        layout.addView(ViewFactory.createBodyText(activity,
                "\u4ecd\u4e0d\u80fd\u6267\u884c\uff1a\u56de\u5230\u89c4\u5219\u770b\u5177\u4f53\u539f\u56e0\uff1b\u6ca1\u6709\u5339\u914d\u53d8\u5316\u3001\u6761\u4ef6\u4e0d\u6ee1\u8db3\u6216\u5409+\u540e\u53f0\u672a\u8fd0\u884c\u65f6\uff0c\u4e0d\u4f1a\u6267\u884c\u3002\u672a\u77e5\u5c5e\u6027\u4e0d\u8981\u731c\u6570\u503c\u3002"));
        showDialog("\u6388\u6743\u4e0e\u8fde\u63a5\u5e2e\u52a9", "\u5904\u7406\u540e\u56de\u5230\u89c4\u5219\u70b9\u5f00\u542f",
                layout, null, "\u8fd4\u56de\u89c4\u5219", null);
    }

    private void confirmRemoveFromGroup(Set set, String carKey, DialogWrapper[] dialogHolder) {
        // With an empty selection, only a toast is shown and no confirmation dialog opens.
        if (set.isEmpty()) {
            showToast("\u8bf7\u5148\u9009\u62e9\u81ea\u52a8\u6267\u884c");
            return;
        }
        showConfirm("\u5c06\u6240\u9009\u89c4\u5219\u79fb\u51fa\u5206\u7ec4\uff1f",
                "\u4fdd\u7559\u89c4\u5219\u548c\u542f\u505c\u72b6\u6001",
                "\u4ec5\u79fb\u51fa\u6240\u9009\u89c4\u5219\uff1b\u539f\u7ec4\u4e0d\u8db3\u4e24\u6761\u65f6\u81ea\u52a8\u89e3\u6563\uff0c\u5269\u4f59\u89c4\u5219\u4e5f\u4f1a\u4fdd\u7559\u3002",
                "\u79fb\u51fa\u5206\u7ec4", false, () -> batchDelete(carKey, set, dialogHolder));
    }

    // The chosen value becomes a fixed-value step of the function with this id.
    private static void applySelectedValue(AutomationStore.Rule rule, String key, String value, Runnable onChanged) {
        rule.actions.add(AutomationStore.buildFixedSlot(key, value));
        onChanged.run();
    }

    private void onValueChosen(AutomationStore.Rule rule, String key, List list, Runnable onChanged, DialogInterface dialog, int which) {
        // which indexes list directly, so list must hold Strings in the same order as the choices
        // shown.
        applySelectedValue(rule, key, (String) list.get(which), onChanged);
    }

    private boolean saveValues(EditText firstInput, EditText secondInput, AutomationStore.Rule rule, Switch toggle, Runnable onSaved) {
        String first = firstInput.getText().toString().trim();
        String second = secondInput.getText().toString().trim();
        // Both values are checked after trimming, and each may be at most 256 characters. If
        // either is too long, nothing on the rule changes and false is returned.
        if (first.length() <= 256 && second.length() <= 256) {
            rule.fromValue = first;
            rule.toValue = second;
            // The switch state is saved only together with the two texts.
            rule.onEveryChange = toggle.isChecked();
            onSaved.run();
            return true;
        }
        showToast("\u503c\u4e0d\u80fd\u8d85\u8fc7 256 \u4e2a\u5b57\u7b26");
        return false;
    }

    private void addParkPreset() {
        showGearPicker("\u6302 P \u6321\u56de\u684c\u9762", "P \u6321", false);
    }

    private void chooseMainActionMode(AutomationStore.Rule rule, Runnable[] refresh) {
        showListDialog("\u4e3b\u52a8\u4f5c\u7684\u7528\u9014",
                "\u5207\u6362\u7528\u9014\u4f1a\u4fdd\u7559\u539f\u52a8\u4f5c\u5217\u8868\uff0c\u8bf7\u6838\u5bf9\u573a\u666f\u6458\u8981",
                new String[]{"\u6240\u6709\u5206\u652f\u5747\u4e0d\u6ee1\u8db3\u65f6\u6267\u884c",
                "\u5206\u652f\u7ed3\u675f\u540e\u7edf\u4e00\u6267\u884c"}, (dialog, which) -> setMainActionMode(rule, refresh, dialog, which));
    }

    private static void addAndRefresh(List list, Runnable callback, String value) {
        list.add(value);
        callback.run();
    }

    // Keeps the parent from stealing touches while the view is being dragged.
    private static boolean keepParentFromIntercept(View view, MotionEvent event) {
        // Masked action 0 is ACTION_DOWN. From the first touch on, the parent is asked not to
        // intercept, so a scrolling parent cannot take over the drag.
        if (event.getActionMasked() == 0) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Release on ACTION_UP (1) and also on ACTION_CANCEL (3). Without the cancel case, an
        // aborted gesture would leave the parent unable to intercept later touches.
        if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    private void showFinishEditHint() {
        showToast("\u8bf7\u5148\u5b8c\u6210\u6216\u53d6\u6d88\u5de6\u4fa7\u7f16\u8f91\uff0c\u518d\u62d6\u52a8\u8fde\u7ebf");
    }

    private static void deliverValue(TextCallback callback, ConditionSpec spec) {
        // Only the value is passed on. kind, operator and label are dropped.
        callback.onText(spec.value);
    }

    private void pickAppForCallback(TextCallback callback) {
        MainActivity mainActivity = ViewFactory.asMainActivity(activity);
        if (mainActivity == null) {
            return;
        }
        // The car key is read when the picker opens, so requestPlaylist receives the car that was
        // current at that moment.
        String carKey = CarModels.getCurrent().id;
        AppPicker.showPlaylistPicker(mainActivity, (name, packageName) -> requestPlaylist(carKey, callback, name, packageName));
    }

    private void scrollLogToEnd() {
        ListView view = listView;
        if (view != null) {
            // Posting defers the scroll until after the view's pending layout. The local copy
            // keeps the lambda from seeing a later change to listView.
            view.post(() -> scrollToBottom(view));
        }
    }

    public static void applyCheckedOptions(ActionStore controller, boolean[] checked, String[] labels, AutomationStore.Rule rule, Runnable onChanged, DialogWrapper[] dialogHolder) {
        controller.toggleRuleEnabled(checked, labels, rule, onChanged, dialogHolder);
    }

    public static void applyRuleList(ActionStore controller, List list, CardModel card, DeviceRepository.DeviceInfo device, DeviceRepository repository, AutomationStore.Rule rule, AutomationStore.Rule parentRule, DialogWrapper[] dialogHolder, Runnable onChanged) {
        controller.showSequenceOptions(list, card, device, repository, rule, parentRule, dialogHolder, onChanged);
    }

    private void attachDropListener(View view) {
        view.setOnDragListener((target, event) -> onDragEvent(target, event));
    }

    private void addConditionGroup(AutomationStore.Rule rule, LinearLayout layout, BranchRule root, BranchRule group, BranchRule parentGroup, int depth, String path, Runnable onChanged) {
        LinearLayout card = ViewFactory.createColumn(activity);
        card.setBackgroundResource(com.lanvevio.jiplus.R.drawable.bg_card_inner);
        int padding = ViewFactory.dpToPx(activity, 14);
        card.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewFactory.dpToPx(activity, 12);
        layout.addView(card, params);
        String title = "\u6761\u4ef6\u7ec4 " + path;
        String logic = group.orLogic ? "\u4efb\u4e00\u6ee1\u8db3\uff08\u6216\uff09" : "\u5168\u90e8\u6ee1\u8db3\uff08\u4e14\uff09";
        addTile(card, title, logic, () -> chooseGroupLogic(group, onChanged));
        for (int i = 0; i < group.children.size(); i++) {
            BranchRule child = group.children.get(i);
            if (child.condition == null) {
                // A node without a condition is a nested group.
                addConditionGroup(rule, card, root, child, group, depth + 1, path + "." + (i + 1), onChanged);
            } else {
                int number = i + 1;
                // This copy of the loop index is effectively final, which lets the menu lambda
                // capture the row's position.
                int index = i;
                addNumberedRow(card, String.valueOf(number), number + " \u00b7 " + describeRule(child.condition),
                        "\u4fee\u6539\u3001\u79fb\u52a8\u6216\u79fb\u9664\u8fd9\u4e2a\u6761\u4ef6",
                        () -> showConditionMenu(child, onChanged, rule, group, index, path, depth));
            }
        }
        addSeparator(card);
        addTile(card, "\uff0b \u6dfb\u52a0\u6761\u4ef6\u5230\u7ec4 " + path,
                "\u9009\u62e9\u8f66\u8f86\u3001\u7c73\u5bb6\u6216\u672c\u573a\u666f\u72b6\u6001",
                () -> showConditionPicker(root, rule, group, onChanged));
        // The limit of 8 counts change conditions across the whole root tree, not just this group.
        // Once the tree holds 8, the add tile disappears from every group.
        if (root.changeConditions().size() < 8) {
            addTile(card, "\uff0b \u6dfb\u52a0\u5c5e\u6027\u53d8\u5316\u6761\u4ef6\u5230\u7ec4 " + path,
                    "\u68c0\u67e5\u6700\u8fd1\u4e00\u6bb5\u65f6\u95f4\u5185\u662f\u5426\u53d1\u751f\u53d8\u5316",
                    () -> pickPropertyFor(group, onChanged));
        }
        // Sub-group tiles appear only at depths 0 to 2, so a newly added sub-group sits at depth 3
        // at most.
        if (depth < 3) {
            addTile(card, "\uff0b \u6dfb\u52a0\u5b50\u6761\u4ef6\u7ec4\u5230 " + path,
                    "\u5b50\u7ec4\u53ef\u72ec\u7acb\u9009\u62e9\u5168\u90e8\u6ee1\u8db3\u6216\u4efb\u4e00\u6ee1\u8db3",
                    () -> addConditionGroup(group, onChanged));
        }
        // Only the root group is drawn with a null parent. It gets no move or delete menu, so the
        // root cannot be removed.
        if (parentGroup != null) {
            addTile(card, "\u6574\u7406\u6761\u4ef6\u7ec4 " + path,
                    "\u79fb\u52a8\u3001\u5c55\u5f00\u6216\u5220\u9664\u8fd9\u4e00\u7ec4",
                    () -> showGroupMenu(path, parentGroup, group, onChanged));
        }
    }

    private void hideHint() {
        View hint = hintView;
        if (hint != null) {
            // Visibility 8 is View.GONE, so the hint also stops taking layout space.
            hint.setVisibility(View.GONE);
        }
    }

    private void deleteSelectedRules(String expectedCar, Set ruleIds, DialogWrapper[] dialogHolder) {
        try {
            // The car session may have changed while the batch dialog was open. Deleting then
            // would remove rule ids chosen under a different car, so the call aborts with a
            // message.
            if (!expectedCar.equals(CarModels.getCurrent().id)) {
                throw new IllegalStateException("\u8f66\u578b\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6279\u91cf\u6574\u7406");
            }
            int count = ruleStore.removeRules(ruleIds);
            // The dialog is dismissed before rebuildPage, so the rebuilt page is not left under
            // the stale selection dialog.
            DialogWrapper dialog = dialogHolder[0];
            if (dialog != null) {
                dialog.dismiss();
            }
            rebuildPage();
            showToast("\u5df2\u5220\u9664 " + count + " \u6761\u81ea\u52a8\u6267\u884c");
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    private void persistName(String key) {
        // The connection mode is synced against the step at index 0 for this key.
        anchorView.fitToNodes(key, RuleText.stepId(key, 0));
    }

    private static void emitDraft(ResultCallback callback, AutomationStore.ExtraCondition condition) {
        // The rule condition's four fields are copied into a ConditionSpec, and the callback only
        // sees that spec.
        callback.accept(new ConditionSpec(condition.operator, condition.value, condition.value2, condition.label));
    }

    private void onEditRule(AutomationStore.Rule rule) {
        openRuleEditorChecked(rule);
    }

    private static void removeBranchAt(AutomationStore.Rule rule, int index, Runnable[] refresh) {
        // index must be a valid branch position, or remove throws. The refresh runs only after a
        // successful removal.
        rule.branches.remove(index);
        refresh[0].run();
    }

    private static void appendToListAndRun(List list, Runnable callback, String value) {
        list.add(value);
        callback.run();
    }

    private void onItemSelected(AdapterView parent, View view, int position, long id) {
        showExecutionDetail(adapter.getItem(position));
    }

    private void connectSteps(AutomationStore.Rule rule, String from, String to) {
        applyLinkResult(() -> RuleText.moveStep(rule, from, to));
    }

    private static void applyTemplateText(EditText text, DialogInterface dialog, int which) {
        // which must be 0 to 3, matching the four template texts.
        text.setText((new String[]{"\u8bf7\u6ce8\u610f\u5b89\u5168", "\u8bb0\u5f97\u5e26\u597d\u968f\u8eab\u7269\u54c1",
                "\u4f11\u606f\u4e00\u4e0b\u518d\u51fa\u53d1",
                "\u5145\u7535\u5b8c\u6210\uff0c\u8bf7\u53ca\u65f6\u79fb\u8f66"})[which]);
    }

    // Re-checks the typed state value and restyles the chips; see bindEditorFields.
    private static final class StatusSelectionRefresher implements Runnable {
        private final ActionStore owner; private final EditText input; private final String[] operator; private final AutomationStore.PropertyRef property;
        private final boolean stateOnly; private final List<String> keys; private final String[] chosen; private final List<String> labels; private final TextView status; private final List<TextView> chips;
        StatusSelectionRefresher(ActionStore owner, EditText input, String[] operator, AutomationStore.PropertyRef property, boolean stateOnly,
                List<String> keys, String[] chosen, List<String> labels, TextView status, List<TextView> chips) {
            this.owner = owner; this.input = input; this.operator = operator; this.property = property; this.stateOnly = stateOnly;
            this.keys = keys; this.chosen = chosen; this.labels = labels; this.status = status; this.chips = chips;
        }
        @Override public void run() { bindEditorFields(owner, input, operator, property, stateOnly, keys, chosen, labels, status, chips); }
    }

    // Keeps the editor title centred between the header buttons as their sizes change.
    private static final class TitleCenteringListener implements View.OnLayoutChangeListener {
        private final ActionStore owner; private final boolean wide; private final FrameLayout toolbar; private final TextView back, action; private final LinearLayout center;
        TitleCenteringListener(ActionStore owner, boolean wide, FrameLayout toolbar, TextView back, TextView action, LinearLayout center) {
            this.owner = owner; this.wide = wide; this.toolbar = toolbar; this.back = back; this.action = action; this.center = center;
        }
        @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            dispatchPanelLayoutChange(owner, wide, toolbar, back, action, center, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }

    // The local (ADB) availability read: the ADB setup is checked before the strict query.
    private static final class LocalAvailabilityAction implements Runnable {
        private final ActionStore owner; private final AutomationStore.PropertyRef property; private final String status, title; private final ResultCallback callback;
        LocalAvailabilityAction(ActionStore owner, AutomationStore.PropertyRef property, String status, String title, ResultCallback callback) {
            this.owner = owner; this.property = property; this.status = status; this.title = title; this.callback = callback;
        }
        @Override public void run() { openBranchEditor(owner, property, status, title, callback); }
    }

    // Static entry points for the listener and runnable classes that hold an ActionStore.
    public static void confirmAndBind(ActionStore owner, CanvasView board, AutomationStore.Rule rule, EditText search, DialogWrapper[] dialogs) {
        owner.bindTriggerHandler(board, rule, search, dialogs);
    }

    public static void confirmAndCheck(ActionStore owner, CanvasView board, AutomationStore.Rule rule, EditText search, DialogWrapper[] dialogs) {
        owner.startStepEdit(board, rule, search, dialogs);
    }

    public static void delegateMk(ActionStore owner, DialogBuilder drawer, DialogWrapper[] dialogs, LinearLayout actions, TextView typeLabel,
                                  AutomationStore.Rule rule, EditText search, Runnable onChanged, boolean visible) {
        owner.applyFullPageState(drawer, dialogs, actions, typeLabel, rule, search, onChanged, visible);
    }

    public static void forwardToPg(ActionStore owner, TextView status, String[] texts, AutomationStore.Rule rule, View[] anchors, boolean[] running) {
        owner.updateMenuState(status, texts, rule, anchors, running);
    }

    public static void refreshOptions(ActionStore owner, String[] labels, String modeKey, TextView[] views, String[] values, View view) {
        owner.updateChoiceButtons(labels, modeKey, views, values, view);
    }

    public static void updateDialogFields(ActionStore owner, String[] args, TextView titleView, AutomationStore.PropertyRef property, EditText input,
                                          TextView label, EditText input2, TextView label2, Runnable onDone) {
        owner.refreshConditionForm(args, titleView, property, input, label, input2, label2, onDone);
    }
}
