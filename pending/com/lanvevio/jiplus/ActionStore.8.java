package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ActionStore {
    final Activity activity;
    final KnobService knobService;

    private final FunctionCatalog store;

    private final RuleStore ruleStore;

    private DeviceRepository dialogHost;

    private LogAdapter adapter;


    private ScrollView scrollView;

    private final Map<String, CardModel> actionCache = new HashMap<>();

    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();

    private final Set<String> seenKeys = new HashSet<>();


    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();

    private Map<String, BindingSummary.Bindings> bindings = new HashMap<>();

    final Handler mainHandler = new Handler(Looper.getMainLooper());


    private boolean editing;

    private final Map<String, Runnable> pendingActions = new HashMap<>();

    private boolean active = true;

    private String searchText = "";

    private TextView statusView3;


    private String pendingKey;

    private final Map<String, TextView> valueViews;
    private final Map<String, TextView> labelViews2;

    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;






    interface RuleConsumer {
        void apply(RuleStore.Rule rule) throws Exception;
    }

    private interface ViewCallback {
        void apply(TextView view);
    }

    private static final class IndexHolder {
        final int index;

        IndexHolder(int index) {
            this.index = index;
        }
    }

private void createRuleFromPreset(DialogInterface dialog, int which) {
        dismissCurrentDialog();
        RuleStore.Rule rule = new RuleStore.Rule();
        rule.vehicle = CarSession.getCurrent().vehicle;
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

    private void saveRuleThen(RuleStore.Rule rule, Runnable runnable) {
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
    private void runBranch(RuleStore.Rule rule, boolean negate, Runnable runnable, boolean flag) {
        showBranchPanel(rule, negate ? "else" : "then", runnable);
    }

private void commitRule(RuleStore.Rule rule) {
        // The editor receives the result of cloneNode and no existing entry, so presets always
        // open as a new rule.
        showRuleEditor(cloneNode(rule), null);
    }

    private String describeRule(RuleStore.Rule rule) {
        // The order of these checks matters: geofence, Ji Listen and Mi Home rules also carry a
        // type (preset 3 uses "changed"), so they must be caught before the generic type checks
        // below.
        if (rule.sequence != null) {
            // Sequence rules describe both halves recursively; an unset half shows a placeholder
            // instead of failing.
            return "先「" + (rule.sequence.first == null ? "未设置 A" : describeRule(rule.sequence.first)) + "」，"
                    + formatSeconds(rule.sequence.delayMs) + " 秒内再「"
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
            return "米家 · " + IdParser.describeField(rule.target) + "变化"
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
        result.append(rule.target == null ? "未选车辆状态" : IdParser.describeField(rule.target));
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

    private void showRunSettings(RuleStore.Rule rule, Runnable runnable) {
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
                    ListenerRegistry.describeRestartMode(option),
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
        if (rule.toEvalSpec().supportsHold() && !continuous) {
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

        if (rule.toEvalSpec().supportsHold() && !continuous) {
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
        showDialog2("运行设置", "先完成设置，再保存场景", layout, "完成", "取消",
                () -> applyTimeInput(continuousFinal, rule, hold, cooldown, onEveryChange, selected, runnable, hintView));
    }

    private void showConnectError(String message) {
        showDialog2("无法连接", "原有动作、条件和连线均已保留",
                ViewFactory.createBodyText(activity, message), null, "知道了", null);
    }

    private void addConditionTree(LinearLayout layout, BranchRule branch, int depth) {
        if (branch.condition != null) {
            // A leaf draws a single card and stops; the icon is "logic" for logic items, "park"
            // when the target name contains 驻车, and "car" otherwise, including a null target.
            String title = describeConditionEntry(branch.condition).replace("等于 ", " = ");
            String iconKey = branch.condition.target == null ? "" : branch.condition.target.name;
            View row = CardViews.createInfoRow(ViewFactory.themedContext(activity),
                    DelayCodec.isLogicItem(branch.condition.target) ? "logic"
                            : iconKey.contains("驻车") ? "park" : "car",
                    colorOf(R.color.text_secondary), title, "", 36);
            int pad = ViewFactory.dpToPx(activity, 16);
            row.setPadding(pad, pad, pad, pad);
            row.setMinimumHeight(ViewFactory.dpToPx(activity, 74));
            row.setBackground(CanvasView.createRoundedBackground(CardViews.chooseCardColor(ViewFactory.themedContext(activity)), colorOf(R.color.line), ViewFactory.dpToPx(activity, 13)));
            layout.addView(row, new LinearLayout.LayoutParams(-1, -2));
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
        layout.addView(group, new LinearLayout.LayoutParams(-1, -2));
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
                RuleStore.Rule rule = (RuleStore.Rule) object;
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
            RuleStore.Rule rule = (RuleStore.Rule) object;
            TextView row = (TextView) rowViews.get(rule.ruleId);
            // Rules without a row view are skipped.
            if (row == null) continue;
            boolean isSelected = selected.contains(rule.ruleId);
            RuleStore.GroupInfo assignedGroup = ruleStore.loadGroupInfo(group, rule.ruleId);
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
}
