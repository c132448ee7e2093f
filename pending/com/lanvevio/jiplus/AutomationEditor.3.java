package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.lanvevio.jiplus.AutomationStore.ExtraCondition;
import com.lanvevio.jiplus.AutomationStore.PropertyRef;
import com.lanvevio.jiplus.AutomationStore.Rule;
import com.lanvevio.jiplus.PropertyCatalog.Binding;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class AutomationEditor {

    private ListView listView;
    private LogAdapter adapter;
    private boolean editing;
    private int selectedIndex;
    private TextView statusView;
    private boolean refreshPending;
    private Consumer<String> messageSink;
    private DialogWrapper activeDialog;
    private LinearLayout rootLayout;
    private final Map<String, KeyedItem> itemsByKey = new HashMap<>();
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private final Set<String> handledKeys = new HashSet<>();
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    private Map<String, ItemCache.Entry> cacheEntries = new HashMap<>();
    private boolean firstShow = true;
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private final Map<String, TextView> valueViews;
    private final Map<String, TextView> labelViews;
    private final Map<String, TextView> hintViews;
    private String logFilter;
    private boolean autoScroll;
    final Activity activity;
    private final PropertyCatalog propertyCatalog;
    private final AutomationStore automationStore;

    /**
     * Immutable carrier for the four strings a condition picker returns.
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
        TextStyler.applyTextSize(badge, R.dimen.car_text_card_title);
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
            TextStyler.applyTextSize(title, R.dimen.car_text_body);
            TextStyler.applyTextSize(hint, R.dimen.car_text_secondary);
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
            return describeConditionTree(rule.conditionTree)
                    + (rule.fromTime.isEmpty() ? "" : " · 时间在 " + rule.fromTime + "～"
                    + rule.untilTime);
        }
        List<ExtraCondition> conditions = rule.ownConditions();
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
    private int compareMatch(Binding a, String b) {
        // A null binding or null name counts as an empty name. The query must not be null, since
        // String.contains(null) throws.
        String aName = a == null || a.name == null ? "" : a.name;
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
                    (dialog, which) -> setTextFromList(target, values, dialog, which));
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
        EvalSpec spec = rule.toEvalSpec();
        if (spec.isVehicleState()) {
            if (rule.target != null) {
                showTriggerEditor(rule, refresh);
            } else {
                String title = "changed".equals(rule.type)
                        ? "车辆状态变化" : "车辆状态满足条件";
                buildCarStatusPanel(title, definition ->
                        applyStateCondition(rule, refresh, definition));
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
                    () -> pickPresetTime(hours, minutes));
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
        showStepDialog("触发 · 什么时候", daily ? "每天指定时间" : "固定间隔", inputs,
                "下一步", "取消", () -> applyTimeInput(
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
        TextStyler.applyTextSize(number, R.dimen.car_text_secondary);
        row.addView(number, new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 40), ViewFactory.dpToPx(activity, 40)));
        TextView text = new TextView(ViewFactory.themedContext(activity));
        text.setText(value);
        text.setTypeface(null, Typeface.BOLD);
        text.setTextColor(activity.getResources()
                .getColor(secondary ? R.color.auto_else : R.color.auto_then));
        TextStyler.applyTextSize(text, R.dimen.car_text_body);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewFactory.dpToPx(activity, 8);
        row.addView(text, params);
        return row;
    }

    private String describeRule(ExtraCondition condition) {
        String value = DisplayValueFormatter.formatValue(condition.target,
                condition.value, condition.label);
        return PropertyHelper.describeField(condition.target)
                + describeComparison(condition.operator, condition.value, condition.value2,
                value, condition.target.displayUnit)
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
                this::showDesktopHint);
    }

    private void queryRecordsStrict(PropertyRef target, String carId, String query,
            ResultCallback callback) {
        showExpectedStateDialog(target, carId, query, true, callback);
    }

    interface ResultCallback {
        void accept(ConditionSpec spec);
    }

    interface TriggerCallback {
        void accept(PropertyRef definition);
    }

    interface RuleConsumer {
        void apply(Rule rule) throws Exception;
    }

    private static final class IndexHolder {
        final int index;

        IndexHolder(int index) {
            this.index = index;
        }
    }
}
