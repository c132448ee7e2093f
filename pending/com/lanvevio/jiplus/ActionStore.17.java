package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;

final class ActionStore {

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 规则 ID 到最近一次运行状态文字。 */
    private final Map<String, String> cachedStates;

    private final Map<String, TextView> labelViews2;

    private final ControlBindingStore store;

    private final AutomationStore ruleStore;

    private final Map<String, SceneBinding> actionCache = new HashMap<>();

    /** 为 true 时属性列表的说明改用完整属性描述。 */
    private boolean dirty;

    private Map<String, BindingSummary.Bindings> bindings = new HashMap<>();

    final KnobService knobService;

    final Activity activity;

    private String currentEntryId;

    private String pendingKey;

    private DialogWrapper activeDialog;

    private PanelStack dialogManager;

    private Consumer<String> logSink;

    interface ResultCallback { void accept(ConditionSpec spec); }
    interface TriggerCallback { void accept(AutomationStore.PropertyRef propertyRef); }
    private interface TextCallback { void accept(String value); }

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

    private static final class IndexHolder {
        final int index;
        IndexHolder(int index) { this.index = index; }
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
        if (!canShowQueryResult()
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
                (chooser, which) -> onRecordSelected(usable, dialogHolder, callback, chooser, which));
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
        saveSceneEdits(rule, refresh);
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
            else reason = describeReadFailure(failureReason, records);
            buildPropertyMappingEditor("EVCC导入/" + selectedName + "/" + canonicalId, expectedVehicleId, status, dialog, callback, reason, records);
        } else if (usable.size() == 1) {
            callback.accept(toPropertyCondition(usable.get(0)));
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
        List<DraftStore.Draft> drafts = new DraftStore(activity).loadDrafts(CarModels.getCurrent().id);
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
                (chooser, which) -> onDraftChosen(drafts, chooser, which));
    }

    private void showScenePicker(ControlBindingStore.Binding press) {
        // Any failure while loading the rules becomes a toast, not a crash.
        try {
            List<AutomationStore.Rule> rules = ruleStore.loadOrderedRules(CarModels.getCurrent().id);
            if (rules.isEmpty()) {
                showToast("还没有场景，请选择新建场景");
                return;
            }
            String[] names = new String[rules.size()];
            for (int i = 0; i < names.length; i++) names[i] = rules.get(i).name;
            showOptionsList("选择要添加的场景", "保留原有步骤；只修改草稿，确认保存后才生效", names,
                    (picker, which) -> onVehiclePicked(press, rules, picker, which));
        } catch (Exception exception) {
            showToast("场景暂不可读，请稍后重试");
        }
    }

    private void askMediaVolume(AutomationStore.Rule rule, String current, TextCallback callback) {
        showLimitedTextDialog("媒体音量设为",
                "填写本车音量整数；需先在媒体音量设置选择音量组", current,
                value -> emitJsonPayload(callback, rule, value));
    }

    /** 添加动作菜单的选择；序号 2 之后的项目整体前移一位。 */
    private void onActionChosen(AutomationStore.Rule rule, Runnable andThen, DialogInterface dialog, int which) {
        // Indices 16, 15, 14 and 2 are handled on the raw menu position, before the shift below.
        if (which == 16) {
            showOptionsList("Say 播报 / 音频编号",
                    "适配 8295 平台的领克及部分银河，具体以实车为准。Say 后台喊话请在功能中心添加开始／停止，仅供手动使用。",
                    SayVoiceController.actionTypeNames(), (chooser, choice) -> chooseRepeatMode(rule, andThen, chooser, choice));
            return;
        }
        if (which == 15) {
            showMusicActions(rule, value -> appendLabelAndRun(rule, andThen, value));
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
        if (which == 0) editScenarioQuick(rule, andThen);
        else if (which == 1) addBlankAction(rule, andThen);
        else if (which == 2) { rule.actions.add("app-home"); andThen.run(); }
        else if (which == 3) showDelayPicker(value -> appendStep(rule, andThen, value));
        else if (which == 4) chooseAutoRunRule(rule, andThen);
        else if (which == 5) {
            MainActivity self = ViewFactory.asMainActivity(activity);
            if (self != null) self.showAudioOptions(picked -> addStepChecked(rule, andThen, picked));
        }
        else if (which == 8) showCloseAppDialog(rule, andThen, true);
        else if (which == 9) offerLightPresets(rule, andThen);
        else if (which == 10) createDialogHost().editAction(rule, null, value -> addNameToRule(rule, andThen, value));
        else if (which == 11) createDialogHost().editRepeat(rule, null, value -> appendStepEntry(rule, andThen, value));
        else if (which == 12) pickRuleTarget(rule, andThen);
        else {
            // After the shift this branch receives 6 and 7, which are raw positions 7 and 8. Only
            // 6 produces a spoken reminder and every other value produces a notice.
            showReminderDialog(rule, which == 6 ? "automation-say:" : "automation-notice:", andThen);
        }
    }

    private void onChangeModeChosen(AutomationStore.Rule rule, Runnable refresh, DialogInterface dialog, int which) {
        // Position 0 selects "changed". Any other position selects "equals".
        resetStepState(rule, which == 0 ? "changed" : "equals", refresh);
    }

    private void onPropertyPicked(ConditionGroup root, Runnable refresh, AutomationStore.PropertyRef property) {
        showAttributeChangeEditor(property, "5", spec -> addConditionRow(root, property, refresh, spec));
    }

    private static void runOnTap(Runnable callback, View ignored) { callback.run(); }

    /** 替换规则中指定位置的步骤，写回后刷新。 */
    private static void replaceStep(AutomationStore.Rule rule, int index, Runnable[] refreshHolder, AutomationStore.Step step) {
        List<AutomationStore.Step> steps = rule.getSteps();
        // The index must lie within the rule's current steps. refreshHolder[0] must already be set
        // before this runs.
        steps.set(index, step);
        RuleSteps.write(rule, steps);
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
        holder[0] = showDialog2("执行详情",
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
            renameProperty(dialog, toPropertyCondition(records.get(0)), callback);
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
                (chooser, which) -> applyRecordChoice(dialog, records, callback, chooser, which));
    }
}
