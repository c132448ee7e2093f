package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.lanvevio.jiplus.RuleStore.ActionSlot;
import com.lanvevio.jiplus.RuleStore.Condition;
import com.lanvevio.jiplus.RuleStore.FixedSlot;
import com.lanvevio.jiplus.RuleStore.Rule;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class ActionStore {
    private ListView listView;
    private ScrollView scrollView;
    private boolean editing;
    private int selectedIndex;
    private TextView statusView;
    private boolean busy;
    private ChipPanel dialogManager;
    private Consumer<String> logSink;
    private ReservedStub pendingGesture;
    private TextView emptyView;
    private DialogWrapper activeDialog;
    private DeviceRepository dialogHost;
    private LinearLayout contentLayout;
    private String gestureLabel = "";
    private final Map<String, CardModel> actionCache = new HashMap<>();
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private final Set<String> seenKeys = new HashSet<>();
    private String rulesSnapshot = "";
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pendingActions = new HashMap<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    private final Map<String, TextView> labelViews2;
    private String searchText;
    private boolean autoScroll;
    private boolean dirty2;
    final Activity activity;
    final KnobService knobService;
    private final FunctionCatalog store;
    private final RuleStore ruleStore;

    interface ResultCallback { void accept(ConditionSpec spec); }
    interface TriggerCallback { void accept(Condition condition); }
    private interface TextCallback { void onText(String text); }

    /**
     * Result of a condition editor. The field names follow this class; see applyConditionDraft for
     * where each one is stored.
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

    private static final class IndexHolder { final int index; IndexHolder(int index) { this.index = index; } }

    private void showGearPicker(String name, String label, boolean run) {
        dismissCurrentDialog();
        Rule rule = new Rule();
        // The new trigger rule is bound to the current vehicle with type "equals" before the
        // status query.
        rule.vehicle = CarSession.getCurrent().id;
        rule.type = "equals";
        rule.name = name;
        pickVehicleStatus("\u5f53\u524d\u6863\u4f4d", "\u67e5\u8be2\u540e\u9009\u62e9\u672c\u8f66\u7684\u6863\u4f4d\u72b6\u6001\u3002\u4f18\u5148\u70b9\u76ee\u5f55\u91cc\u7684“" + label + "”中文值；目录没有中文时，只在安全停车并踩住刹车的情况下挂到目标挡，再使用当前值。", condition -> chooseRunCondition(rule, label, run, condition));
    }

    private void queueEdit(Condition condition, String first, String second, ResultCallback callback) {
        showAdbSetupPrompt(() -> queryRecordsStrict(condition, first, second, callback));
    }

    /**
     * Maps spec fields onto the rule as follows: kind goes to conditionOperator, operator goes to
     * conditionValue2, then the continuation runs.
     */
    private static void applyConditionDraft(Rule rule, Condition condition, Runnable runnable, ConditionSpec spec) {
        rule.condition = condition;
        rule.conditionOperator = spec.kind;
        rule.conditionValue = spec.value;
        rule.conditionValue2 = spec.operator;
        rule.conditionValueLabel = spec.label;
        runnable.run();
    }

    private boolean validateTargetInput(EditText text, FunctionCatalog.FunctionEntry entry, TextCallback callback, FixedSlot slot, String originalValue, String fallback) {
        String input = text.getText().toString().trim();
        // Empty input and input over 256 characters both end at the toast and return false. A
        // validation error is instead shown on the field itself.
        if (!input.isEmpty() && input.length() <= 256) {
            try {
                String value = OptionMatcher.validateValue(entry, input);
                // When no slot exists and the text is unchanged from the original, the caller gets
                // the fallback unchanged instead of a rebuilt fixed slot.
                callback.onText(slot != null || !input.equals(originalValue) ? RuleStore.buildFixedSlot(entry.id, value) : fallback);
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
            else if ("changed".equals(rule.type)) editChangeRule(rule, runnable);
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

    private void renderTriggerCard(Rule rule, LinearLayout layout, int iconColor, ScenePanel panel, String deviceSummary) {
        // An empty type counts as manual. It is "unset" only when no device summary is bound
        // either.
        boolean manual = "manual".equals(rule.type) || rule.type.isEmpty();
        boolean unset = rule.type.isEmpty() && deviceSummary.isEmpty();
        layout.removeAllViews();
        layout.addView(SettingRows.create(ViewFactory.themedContext(activity), "touch", iconColor,
                pendingGesture != null ? gestureLabel
                : unset ? "选择触发方式"
                : manual ? deviceSummary.isEmpty() ? "手动或设备按键" : deviceSummary : describeTrigger(rule),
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
        try { IdParser.parseAttributeId(input); return ""; }
        catch (Exception e) { return "请填写有效的属性 ID"; }
    }

    private void openActionEditor(Rule rule, Runnable runnable, String title, ActionSlot slot) {
        if (rule.conditionTree != null) { showConditionEditor(rule, runnable, title, slot); return; }
        DialogWrapper[] dialogs = new DialogWrapper[1];
        PanelHolder holder = new PanelHolder();
        LinearLayout layout = ViewFactory.createColumn(activity);
        Runnable[] runnables = new Runnable[1];
        // The builder is stored in an array so it can re-run itself to refresh the list after
        // edits.
        runnables[0] = () -> buildConditionList(layout, holder, rule, slot, runnables, dialogs, runnable, title);
        runnables[0].run();
        dialogs[0] = showDialog2(title,
                "满足后进入对应动作路径；不需要的条件可以移除",
                layout, "完成", "取消", () -> runAndReturnTrue(runnable));
        // The dialog is attached after the first build, because the builder runs before the dialog
        // exists.
        holder.dialog = dialogs[0];
    }

    private BoundDeviceRow createSceneCard(String vehicle, int columns) { return createSceneCardInternal(vehicle, columns, null); }

    private void updateSaveButtons(DialogWrapper dialog, Rule rule, EditText text) {
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.full_page_actions);
        if (layout == null) return;
        String message = "";
        // Checks run in order and only the first failing message is kept. The final parse uses the
        // name from the field, not the rule's stored name.
        if (text.getText().toString().trim().isEmpty()) message = "请先填写场景名称";
        else if (rule.type.isEmpty()) message = "请先选择触发方式";
        else if (rule.toEvalSpec().requiresTarget() && rule.target == null) message = "请先选择触发用的车辆状态";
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
                parent.addView(hint, parent.indexOfChild(layout), new LinearLayout.LayoutParams(-1, -2));
            }
            // The draft suffix appears only for an incomplete, edited scene with no pending
            // gesture.
            hint.setText(message + (complete || pendingGesture != null || !dirty2 ? "" : "；也可以先保存草稿"));
            hint.setVisibility(complete || blocked ? View.GONE : View.VISIBLE);
        }
    }

    public static void delegateUi(ActionStore owner, InputBinding binding, DeviceRepository device, Rule rule, Rule draft, DialogWrapper[] dialogs, DialogWrapper[] dialogsAlt, Runnable runnable) { owner.applyDeviceInput(binding, device, rule, draft, dialogs, dialogsAlt, runnable); }

    private void scheduleAction(Rule rule, boolean branch, Runnable runnable) {
        if (!branch) { pickAction(rule, runnable); return; }
        // The else branch holds at most 16 actions. Reaching the cap shows a toast and opens
        // nothing.
        if (rule.elseActions.size() >= 16) { showToast("不满足时执行最多安排 16 件事"); return; }
        // Picking runs on a copy with its actions cleared, so only the newly picked actions reach
        // commitElseActions.
        Rule copy = cloneNode(rule);
        copy.actions.clear();
        pickAction(copy, () -> commitElseActions(rule, copy, runnable));
    }

    private void showStateTriggerPicker(Rule rule, Condition condition, Runnable runnable) {
        showListDialog("米家状态怎样变化时触发", "约每 15 秒读取云端，发现变化后约 2 秒复核；两次新值一致才触发，不是实时推送，短暂变化可能漏过。首次开启、重新登录或断网恢复只记住当前状态。吉+控制此设备后抑制 60 秒；频繁触发会暂停 5 分钟。", new String[]{"任意状态变化", "变化后满足条件"}, (dialog, which) -> onDialogChoice(rule, condition, runnable, dialog, which));
    }

    private void addMusicRow(LinearLayout layout) {
        addTile(layout, "开机打开音乐", "选一个已安装的音乐 App；完整重启后打开", () -> toggleBootMusic());
    }

    private static void noop() {}

    private void applyCondition(Rule rule, Runnable runnable, Condition condition) {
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

    private void onProfileChosen(String profileId, String label, List list, EvccPropertyStore store, TextView view, DialogWrapper dialog, TriggerCallback callback, DialogWrapper[] dialogs, DialogInterface di, int index) {
        confirmPropertyBind(profileId, label, (EvccPropertyRecord) list.get(index), store, view, dialog, callback, dialogs[0]);
    }

    private void showMoreTemplates() {
        dismissCurrentDialog();
        showListDialog("更多简单方案", "这些方案仍会在保存后保持暂停", new String[]{"每天打开应用", "开机后打开其他应用", "每隔一段时间执行", "车辆状态变化时执行", "车辆状态达到指定条件时执行"}, (dialog, which) -> onScheduleChosen(dialog, which));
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
                if (!vehicle.equals(CarSession.getCurrent().id)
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
}
