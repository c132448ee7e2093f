package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

// Builders for the trigger, condition and action-step dialogs of the automation editor.
final class AutomationEditor {
    final Activity activity;
    final KnobService knobService;
    private final FunctionCatalog store;
    private final RuleStore ruleStore;

    private boolean editing;
    private boolean refreshPending;
    private String pendingKey, logFilter;
    private String searchText = "";
    private TextView statusView;
    // Shown at the top while an item is dragged over the delete area.
    private TextView statusView3;
    // The dialog currently on top of the stack.
    private DialogWrapper activeDialog;
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    private DeviceRepository dialogHost;
    private Consumer<String> logSink;
    private final Map<String, SceneBinding> actionCache = new HashMap<>();
    private final Map<String, TextView> labelViews2;
    // In-flight form state, keyed by value path.
    private FlowEditorView.Viewport draftState;

    interface ResultCallback {
        void accept(ConditionSpec values);
    }

    interface TriggerCallback {
        void accept(RuleStore.Condition value);
    }

    private interface ViewCallback {
        void apply(TextView v);
    }

    private enum NodeKind {
        WHEN,
        LOGIC,
        BRANCH,
        THEN,
        ELSE,
        SETTINGS
    }

    /**
     * Values returned by the condition picker. applyTriggerFields copies them onto a rule under
     * different field names.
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

    private static final class IndexHolder {
        final int index;

        IndexHolder(int i) {
            index = i;
        }
    }

    private void showTriggerTypePicker(RuleStore.Rule rule, Runnable after) {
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
                onTriggerTypeSelected(rule, after, d, which);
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
            TextStyler.applyStyleRecursive(row);
        }
        DialogWrapper dialog = showDialogTracked("触发 · 什么时候",
                "选择何时启动判断；设备绑定会保留。",
                content, null, "返回", null);
        // showDialogTracked can return null, and then there is no footer to extend.
        if (dialog == null) return;
        LinearLayout footer = (LinearLayout) dialog.findViewById(R.id.full_page_actions);
        TextView evcc = ViewFactory.createButton(activity, "EVCC 连接与授权", false);
        TextStyler.applyTextSize(evcc, R.dimen.car_text_body);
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
    private void showTriggerEditor(RuleStore.Rule rule, Runnable after) {
        if (JiListenPlaybackState.isOwnTrigger(rule)) {
            showListenTriggerDialog(rule, after);
            return;
        }
        if (DeviceStatePoller.isDeviceReadable(rule)) {
            buildConditionPanel(rule, after);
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
                () -> editTrigger2(rule, closeThenAfter));
        // The hold-duration tile is offered only for "equals" triggers. A holdMs of 0 reads as
        // "fire immediately".
        if (stateHoldTrigger) {
            addTile(content, "状态持续满足",
                    rule.holdMs == 0 ? "满足后立即触发" : formatSeconds(rule.holdMs) + " 秒；中断后重新计时",
                    () -> openEditor2(rule, closeThenAfter));
        }
        addTile(content, "修改中文名称", PropertyHelper.describeField(rule.target),
                () -> showRenameDialog(rule, closeThenAfter));
        addTile(content, "更换车辆属性", PropertyHelper.describeField(rule.target),
                () -> pickStateFor(rule, closeThenAfter));
        holder[0] = showDialog2(
                "车辆状态触发",
                "修改当前条件或更换属性", content,
                null, "取消", null);
    }

    private void replaceItem(RuleStore.Rule item, int index, List<String> list,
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

    private void addConditionGroup(ConditionGroup root, Runnable after) {
        // At most 8 groups are allowed under one root. The ninth add is refused with a toast.
        if (root.children.size() >= 8) {
            showToast("请先整理已有条件组");
            return;
        }
        root.children.add(new ConditionGroup());
        after.run();
    }

    private static void dismissAndRun4(DialogWrapper[] holder, Runnable after) {
        if (holder[0] != null) {
            holder[0].dismiss();
        }
        after.run();
    }

    private void pickEndTime(RuleStore.Rule rule, Runnable[] rulePtr, String from) {
        String until = rule.untilTime.isEmpty() ? "18:00" : rule.untilTime;
        showTimePicker("到几点结束", until, v -> setTimeRange(from, rule, rulePtr, v));
    }

    private void editCondition(RuleStore.ConditionItem aItem,
                               RuleStore.Rule bNode, int index, Runnable[] after,
                               RuleStore.Condition item) {
        openConditionPicker(item, "修改条件", aItem.operator, aItem.value,
                aItem.value2, aItem.label, false, values -> {
                    replaceCondition(bNode, index, item, aItem, after, values);
                });
    }

    private void applyDeviceInput(DeviceEventBinding binding,
                                  DeviceRepository deviceRepository,
                                  RuleStore.Rule aNode, RuleStore.Rule rule,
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
        rule.shortcut = "";
        rule.listenEvent = "";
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

    private void updateTrigger(RuleStore.Rule rule, Runnable after) {
        applyScene(rule, true, after);
    }

    private static void appendStep2(RuleStore.Rule rule, Runnable after, String v) {
        rule.actions.add(v);
        after.run();
    }

    private static void fillTextFromList2(EditText targetView, List<String> info, int which, View ignored) {
        targetView.setText(info.get(which));
    }

    private void openEvccAuthorization() {
        MainActivity main = ViewFactory.asMainActivity(activity);
        if (main != null) {
            main.checkEvcc();
            return;
        }
        EvccAuthOpener.OpenResult result = EvccAuthOpener.openEvccSettings(activity);
        if (result != EvccAuthOpener.OpenResult.OPENED) {
            showToast("无法打开 EVCC 授权页，请手动进入 EVCC 开放 API 设置");
        }
    }

    private void showDeleteRegion() {
        if (statusView3 != null) {
            statusView3.setVisibility(View.VISIBLE);
            statusView3.announceForAccessibility("顶部已显示删除区域");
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

    private void showAttributeChangeEditor(RuleStore.Condition item, String existing,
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
        FormValidator.addIntRangeCheck(content, input, 1, 3600, "请输入 1～3600 的整数秒数");
        showDialog2("属性最近发生变化", "保存场景后开始监听", content, "完成", "取消", () ->
                submitChangedWithin(input, callback, message));
    }

    private void handleListItemAction(RuleStore.Rule step, List<String> list, int index,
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
                RuleStore.Rule view = cloneNode(step);
                view.skipped = step.skipped;
                view.actions.clear();
                pickAction(view,
                        () -> replaceItem(view, index, list, container, rebuild));
            } catch (Exception e) {
                showToast("暂时无法更换这一步：" + e.getMessage());
            }
            return;
        }
        if (which == 5) {
            showMoveGroupDialog(step, title, index, after);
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

    private static void replaceGroup(ConditionGroup group, int index, ConditionGroup other, Runnable after) {
        // Splices the other group's children in place of the child at index, keeping their order.
        // For example, [A, B, C] with index 1 and other [X, Y] becomes [A, X, Y, C].
        group.children.remove(index);
        group.children.addAll(index, other.children);
        after.run();
    }

    private static void applyTriggerFields(RuleStore.Rule rule,
                                           RuleStore.Condition item, Runnable after,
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

    private void pickTimeRange(RuleStore.Rule rule, Runnable[] rulePtr,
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

    private void handleConditionAction(RuleStore.ConditionItem item, RuleStore.Rule rule, int index, Runnable[] rulePtr,
                                       DialogInterface d, int which) {
        // Positions: 0 edits the current target, 1 picks a new state source, 2 edits the hold
        // time, 3 removes the condition.
        if (which == 2) {
            showStateHoldEditor(item, updated -> replaceStepAndRun(rule, index, rulePtr, updated));
            return;
        }
        if (which == 3) {
            List<RuleStore.ConditionItem> items = rule.ownConditions();
            // The list from ownConditions is edited and then written back through applySteps. The
            // removal reaches the rule only through that write-back.
            items.remove(index);
            BranchUtils.applySteps(rule, items);
            rulePtr[0].run();
            return;
        }
        TriggerCallback apply = updated -> editCondition(item, rule, index, rulePtr, updated);
        if (which == 0) apply.accept(BranchUtils.copyEntry(item.target));
        else pickStateSource(rule, apply);
    }

    private void showSequenceOptions(List<String> gestures, SceneBinding store,
                                     DeviceRepository.DeviceEntry device,
                                     DeviceRepository repository,
                                     RuleStore.Rule sourceRule, RuleStore.Rule rule,
                                     DialogWrapper[] holder, Runnable after) {
        LinearLayout content = ViewFactory.createColumn(activity);
        DialogWrapper[] optionHolder = new DialogWrapper[1];
        // One tile is added per gesture entry. A binding that fails validation is still listed,
        // with its problem text as the subtitle.
        for (int i = 0; i < gestures.size(); i++) {
            String action = gestures.get(i);
            for (SceneBinding.GestureEntry entry : store.gesturesFor(device.mac, action)) {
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
        optionHolder[0] = showDialog2("选择顺序事件手势",
                repository.getDisplayName(device.mac), content, null, "返回", null);
    }

    private void switchToSceneStep(RuleStore.Rule rule, EditText text, DialogWrapper[] dialogs) {
        switchStepEditor(rule, text, dialogs, (step, done) -> updateTrigger(step, done));
    }

    private void handleFunctionChoice(RuleStore.Rule aNode,
                                      FunctionCatalog.FunctionEntry entry, Runnable onComplete,
                                      DialogInterface d, int which) {
        if (which == 0) {
            // A catalog function is stored as an action string with the "fn:" prefix. Any other
            // choice first asks for a media volume.
            aNode.actions.add("fn:" + entry.id);
            onComplete.run();
            return;
        }
        askMediaVolume(aNode, "", v -> appendStep2(aNode, onComplete, v));
    }

    private static String validateValue(EditText editor,
                                         RuleStore.Condition condition) {
        String value = FormValidator.getTrimmedText(editor);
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
        card.setGravity(16);
        card.setClickable(true);
        card.setFocusable(true);
        FrameLayout iconFrame = new FrameLayout(ViewFactory.themedContext(activity));
        iconFrame.setBackgroundResource(backgroundRes);
        ImageView icon = new ImageView(ViewFactory.themedContext(activity));
        icon.setImageResource(iconRes);
        icon.setColorFilter(-1);
        icon.setPadding(ViewFactory.dpToPx(activity, 15), ViewFactory.dpToPx(activity, 15),
                ViewFactory.dpToPx(activity, 15), ViewFactory.dpToPx(activity, 15));
        iconFrame.addView(icon, new FrameLayout.LayoutParams(-1, -1));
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
        // 17 is Gravity.CENTER. The -2 sizes below are WRAP_CONTENT.
        badge.setGravity(17);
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
        text.setGravity(17);
        TextStyler.applyTextSize(text, R.dimen.car_text_secondary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.topMargin = ViewFactory.dpToPx(activity, 4);
        badge.addView(text, params);
        return badge;
    }

    /**
     * Static entry point that only forwards to refreshTriggerRow on the given editor.
     */
    public static void addStepRow(AutomationEditor self,
                                  RuleStore.Rule node, LinearLayout list, int index,
                                  FlowEditorView canvas, String key) {
        self.refreshTriggerRow(node, list, index, canvas, key);
    }

    private void removeActionStepEntries(String stepId) {
        // The trailing slash keeps "action-step/1/" distinct from "action-step/12/". Entries and
        // keys are both pruned so the two stay consistent.
        String prefix = "action-step/" + stepId + "/";
        draftState.entries.keySet().removeIf(key -> matchesPrefix(prefix, key));
        draftState.keys.removeIf(key -> startsWithPrefix(prefix, key));
    }
}
