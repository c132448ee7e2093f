package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class ActionStore {
    interface TriggerCallback {
        void accept(RuleStore.Condition cond);
    }
    interface ResultCallback {
        void accept(ConditionSpec spec);
    }
    final Activity activity;
    private final CarStore store;
    private final RuleStore ruleStore;

    private GestureBinding pendingGesture;

    private CanvasView canvas;

    private EditView anchorView;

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
    private void setPresenceValue(RuleStore.Rule rule, String cond, RuleStore.Condition e) {
        // The watched property is set before the value prompt opens, regardless of what the prompt
        // later returns.
        rule.watchedProperty = e;
        askPropertyValue(e, "什么时候执行？请选择“有人”对应的值", rule.presenceValue, q -> applyEditedValue(rule, e, cond, q));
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
    private void pickStateFor(RuleStore.Rule rule, Runnable cond) { ActionStore opCtx = this; pickVehicleState(cond2 -> opCtx.pickStateCondition(rule, cond, cond2));
    }

    private void pickThresholdFor(RuleStore.Rule rule, Runnable[] cond) {
        ActionStore opCtx = this;
        pickVehicleState(cond2 -> opCtx.runAfterSelection(rule, cond, cond2));
    }

    private static void notifyCondition(ResultCallback callback, RuleStore.ConditionItem item) {
        callback.accept(new ConditionSpec(item.comparison, item.value, item.maxValue, item.label));
    }

    private void pickStateCondition(RuleStore.Rule rule, Runnable cond, RuleStore.Condition e) {
        // A "changed" rule gets the new property and its from and to values cleared; other rule
        // types go through the condition editor with "eq" preset.
        if ("changed".equals(rule.type)) { rule.watchedProperty = e; rule.fromValue = ""; rule.toValue = ""; editChangeRule(rule, cond); }
        else buildConditionEditor(e, "车辆状态达到什么条件", "eq", "", "", false, choice -> applyDraft(rule, e, cond, choice));
    }

    private void askConditionMode(RuleStore.Rule rule, Runnable done) {
        ActionStore opCtx = this;
        showListDialog("执行条件 · 是否满足",
                "触发后还需满足这些条件才执行动作；读不到值不等于条件不满足",
                new String[]{"不需要，直接执行", "只在某个车辆状态下"},
                new String[]{"触发后直接进入动作", "先核对车辆状态再执行"},
                (dialog, which) -> opCtx.onConditionModeChosen(rule, done, dialog, which));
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
    private void runAfterSelection(RuleStore.Rule rule, Runnable[] cond, RuleStore.Condition e) { askThreshold(e, "5", choice -> addConditionItem(rule, e, cond, choice)); }

    private static void onPropertyItemPicked(DialogWrapper[] dialogManager, String key, TriggerCallback callback, List conditions, DialogInterface dialog, int which) {
        // The choice is applied only while the picker is still open and the current vehicle is
        // still the one the list was loaded for; otherwise the tap does nothing.
        if (dialogManager[0].isShowing() && key.equals(CarSession.getCurrent().vehicleId)) {
            dialogManager[0].dismiss();
            callback.accept((RuleStore.Condition) conditions.get(which));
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
            if (dialog != null && dialog.isShowing() && vehicleId.equals(CarSession.getCurrent().vehicleId)) {
                if (error != null) {
                    status.setText("查询失败，请确认 EVCC 已连接并授权。\n" + error);
                    return;
                }
                List<RuleStore.Condition> properties = new ArrayList<>();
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
                            RuleStore.Condition property = PropertyParser.fromRecord(record);
                            if (!seen.add(property.source + "/" + property.id + "/" + property.area)) {
                                continue;
                            }
                            // A non-empty custom name saved for this vehicle replaces the parsed
                            // name before the title is built.
                            String customName = new PropertyNameStore(activity).customNameFor(vehicleId, property);
                            if (!customName.isEmpty()) {
                                property.name = customName;
                            }
                            properties.add(property);
                            titles.add(PropertyHelper.describeField(property));
                            details.add("标识：" + property.key + " · ID：" + property.id + "\n来源："
                                    + property.source + " · 区域：" + property.area + "（" + record.descriptor.areaName
                                    + "） · 类型：" + property.valueType);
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
    private void bindTriggerHandler(CanvasView board, RuleStore.Rule rule, EditText search, DialogWrapper[] dialogManager) { board.selectNode("trigger"); if (pendingGesture != null) showToast("触发手势在设备操作页选择；这里配置执行内容"); else switchStepEditor(rule, search, dialogManager, (r, done) -> { ActionStore opCtx = this; opCtx.showTriggerMenu(r, done); }); }
    /**
     * Any exception while serializing, not only JSON errors, collapses to "invalid".
     */
    private static String describeOrInvalid(RuleStore.Rule rule) { try { return rule.toJson().toString(); } catch (Exception e) { return "invalid"; } }
    private void addStateChangeAction(RuleStore.Rule rule, RuleStore.Condition cond) {
        // The rule gets a single spoken action naming the field and is committed right away.
        rule.watchedProperty = cond;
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
        setupDragAdd(view, "trigger");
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
        dismissCurrentDialog();
        RuleStore.Rule rule = new RuleStore.Rule();
        rule.vehicle = CarSession.getCurrent().vehicleId;
        rule.name = "车辆状态变化提醒";
        rule.type = "changed";
        ActionStore opCtx = this;
        searchProperty("", "搜索本车状态名称或粘贴属性 ID；首次读取和断连恢复不算一次变化。",
                e -> opCtx.addStateChangeAction(rule, e));
    }

    private String buildRuleSummary(RuleStore.Rule rule) {
        StringBuilder summary = new StringBuilder("当 ");
        // While a gesture binding is pending, the trigger line shows the search text instead of
        // the rule description.
        summary.append(pendingGesture == null ? describeRule(rule) : searchText).append("\n");
        List<RuleStore.ConditionItem> items = rule.ownConditions();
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
                summary.append(describeConditionItem(items.get(i)));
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
        for (RuleStore.ActionSlot branch : rule.branches) {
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
            summary.append(rule.runAllBranches ? "\n按顺序执行所有满足的分支" : "\n按顺序判断，只执行首个满足的分支");
        }
        if ("ble".equals(rule.type)) {
            summary.append("\n按键参数已带入；自动复用本机已连接设备的配对信息");
        }
        if (!rule.importSource.isEmpty()) {
            summary.append("\n来源：").append(rule.importSource).append(" 导入 · 默认暂停");
        }
        return summary.toString();
    }

    private void showSceneReference(RuleStore.Rule rule, View anchor) {
        // Bindings are reloaded before the lookup so the shown reference count is current.
        refreshBindings();

        ViewGroup details = ViewFactory.createColumn(activity);
        BindingSummary.Bindings usage = BindingSummary.findOrEmpty(bindings, rule.ruleId);
        details.addView(ViewFactory.createBodyText(activity, usage.toDisplayText()));
        details.addView(ViewFactory.createSecondaryText(activity,
                "按物理按键去重；同一个按键的不同手势、配置套分别计为绑定。包含保留的绑定，启停状态不改变引用数量。"));
        showDialog("场景引用", rule.name, details, null, "关闭", null);
    }

    private void refreshEditorIfShowing(DialogWrapper[] dialogs, RuleStore.Rule rule) {
        // A finishing or destroyed activity, or a closed editor, skips the refresh entirely.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            DialogWrapper dialog = dialogs[0];
            if (dialog != null && dialog.isShowing()) {
                // Rules are reloaded before the editor is rebuilt so it shows the stored state.
                reloadRules();
                showRuleEditor(rule, dialogs[0]);
            }
        }
    }

    /**
     * Immutable carrier passing the comparison, values and label from a condition item to a
     * ResultCallback.
     */
    private static final class ConditionSpec {
        final String comparison;
        final String value;
        final String maxValue;
        final String label;

        ConditionSpec(String comparison, String value, String maxValue, String label) {
            this.comparison = comparison; this.value = value; this.maxValue = maxValue; this.label = label;
        }
    }
}
