package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActionStore {
    interface ResultCallback {
        void accept(ConditionSpec spec);
    }

    interface TriggerCallback {
        void accept(AutomationStore.Condition condition);
    }

    interface RuleConsumer {
        void apply(AutomationStore.Rule rule) throws Exception;
    }

    final Activity activity;
    private final AutomationStore ruleStore;
    final KnobService knobService;
    private String searchText = "";
    private final Map<String, SceneBinding> actionCache = new HashMap<>();
    private final Set<String> seenKeys = new HashSet<>();
    private final Map<String, TextView> valueViews;
    private TextView statusView2;
    private boolean dirty2;
    private SelectorSettings dialogHost;
    private final ControlBindingStore store;

    private interface TextCallback {
        void onText(String text);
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
            FormValidator.addLengthCheck(box, field, 1, 30,
                    "请填写 1～30 个字的自动化组名称");
            showDialog2("重命名自动化组", "组内规则保持不变", box,
                    "保存", "取消",
                    () -> updateRuleText(key, info, field));
        }
    }

    private void addFunctionToScene(
            AutomationStore.Rule rule, List functions,
            Runnable runnable, DialogInterface dialog, int which) {
        // The rule belongs to the vehicle that was active when it was opened. If the session
        // vehicle has changed, nothing is added and the refresh callback is not run.
        if (!rule.vehicle.equals(CarSession.getCurrent().id)) {
            showToast("车型已改变，请重新打开场景");
            return;
        }
        // Function steps are stored as "fn:" followed by the binding id.
        rule.actions.add("fn:" + ((ControlBindingStore.Binding) functions.get(which)).id);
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
        openListDialog(title, subtitle, items, null, listener);
    }

    private void openConditionPicker(
            AutomationStore.Condition condition, String source,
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
        if (MiotPropertySupport.isMiotConfig(condition)) {
            buildConditionEditor(condition, source, operator, firstF, secondF,
                    false, callback);
            return;
        }
        if ("changed_within".equals(operator)) {
            showAttributeChangeEditor(condition, firstF, callback);
        } else if (DelayCodec.handles(condition)) {
            createDialogHost().showConditionEditor(condition, operator, firstF,
                    secondF, result -> notifyRule(callback, result));
        } else if (includeLiteral) {
            showSetValueDialog(condition, source, firstF, vehicleKey, callback);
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
            ConditionGroup group, Runnable onChange,
            AutomationStore.Rule rule, ConditionGroup parent,
            int index, String help, int diff,
            DialogInterface dialog, int option) {
        // Options follow the menu order in showConditionMenu. Only up, down and "wrap in new
        // group" (2, 3, 5) fall through to onChange; every other branch returns early and leaves
        // the refresh to its dialog or callback.
        if (option == 7) {
            showStateHoldEditor(group.condition, c -> setLeafCondition(group, onChange, c));
            return;
        } else if (option < 2) {
            AutomationStore.ExtraCondition current = group.condition;
            TriggerCallback callback = c -> editCondition(current, group, onChange, c);
            if (option == 0) {
                callback.accept(BranchUtils.copyEntry(current.target));
            } else {
                pickStateSource(rule, callback);
            }
            return;
        } else if (option == 2 || option == 3) {
            // "Up" swaps with the previous sibling and "down" with the next one.
            BranchUtils.swapItems(parent.children, index, option == 2 ? index - 1 : index + 1);
        } else if (option == 4) {
            List<ConditionGroup> targets = new ArrayList<>();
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
            ConditionGroup child = new ConditionGroup();
            child.children.add(group);
            parent.children.set(index, child);
        } else if (option == 6) {
            showConfirm("移除这个条件？", describeRule(group.condition),
                    "仅修改草稿，保存整条规则后生效。", "移除", true,
                    () -> removeFromGroup(parent, group, onChange));
            return;
        }
        onChange.run();
    }

    private void chooseModeOption(TextCallback callback, DialogInterface dialog, int which) {
        // which indexes MODE_KEYS directly, so the shown list must use the same order.
        saveVoiceAction("mode", AutomationSpec.MODE_KEYS[which], "", callback);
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
            AutomationStore.Condition selected
    ) {
        showStateTriggerPicker(rule, selected, onDone);
    }

    private void showTriggerHint() {
        showToast("触发手势在设备操作页选择；这里配置执行内容");
    }

    private void applyFullPageState(
            AutomationPanel panel, DialogWrapper[] wrapper,
            LinearLayout content, TextView tabBar,
            AutomationStore.Rule rule, EditText nameField,
            Runnable onResume, boolean editing
    ) {
        panel.setEditorMode(editing);
        // wrapper[0] must already hold the full-page dialog before this runs.
        TextView back = (TextView) wrapper[0].findViewById(R.id.full_page_back);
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
        String vehicleKey = CarSession.getCurrent().id;
        LinearLayout box = ViewFactory.createColumn(activity);
        EditText field = ViewFactory.createTextField(activity, "输入属性 ID、中文名称或英文标识");
        field.setText(preset);
        box.addView(field, ViewFactory.createItemParams(activity, true));
        addPasteIdRow(box, field);
        EvccLauncher.attach(activity, box);
        TextView hint = ViewFactory.createBodyText(activity,
                "查询本车 EVCC 属性，选择可写项目后设置目标值；不会立即执行。");
        box.addView(hint);
        // One-element arrays let the query lambda see the dialog and the picked flag, which are
        // only set after the lambda is created.
        DialogWrapper[] holder = {null};
        boolean[] picked = {false};
        // Only a minimum of one character is enforced; there is no upper length limit.
        FormValidator.addLengthCheck(box, field, 1, Integer.MAX_VALUE,
                "请先输入属性 ID 或名称");
        holder[0] = showDialogTracked("设置车辆属性（EVCC）",
                CarSession.getCurrent().name + " · 不需要先添加功能卡片", box, "查询", "取消",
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
                (dialog, which) -> dispatchChoice(listener, positions, dialog, which));
    }

    private void showStateHoldEditor(AutomationStore.ExtraCondition condition, Consumer<AutomationStore.ExtraCondition> onSave) {
        if (GeoRules.isGeoProperty(condition.target)) {
            showToast("距离条件使用当前有效定位，不支持持续满足");
            return;
        }
        if (JiListenPlaybackState.isOwnProperty(condition.target)) {
            showToast("吉听状态只判断当前值，暂不支持持续满足");
            return;
        }
        if (MiotPropertySupport.isMiotConfig(condition.target)) {
            showToast("米家状态只在本次判断时读取，暂不支持持续满足");
            return;
        }
        // Hold time only applies to plain value comparisons. Delay-coded targets and the
        // changed_within and status_eq operators are rejected before any editor is built.
        if (DelayCodec.handles(condition.target)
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
        FormValidator.addDecimalRangeCheck(box, field, 0L, 3_600_000L,
                "请输入 0～3600 秒，最多三位小数");
        showDialog2("执行条件 · 状态持续满足", "连续满足 0～3600 秒", box, "完成", "取消",
                () -> parseDelaySeconds(field, condition, onSave, hint));
    }

    private void addActionToScene(
            AutomationStore.Rule rule, Runnable runnable,
            ControlBindingStore.Binding function
    ) {
        // This is the same vehicle guard as addFunctionToScene; a mismatch leaves rule.actions
        // untouched.
        if (!rule.vehicle.equals(CarSession.getCurrent().id)) {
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
        List<String> sequence = ConditionLookup.stepsOf(rule, token);
        String reason = MoveValidator.validate(rule, groupId, direction,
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
        showListDialog("放到哪个位置", ConditionLookup.describeContainer(rule, token), choices,
                (pick, position) -> insertAtPosition(rule, groupId, direction,
                        token, runnable, pick, position));
    }

    private void showConditionMenu(
            ConditionGroup group, Runnable onChange,
            AutomationStore.Rule rule, ConditionGroup parent,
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
        saveVoiceAction("effect", AutomationSpec.EFFECT_KEYS[which], "", callback);
    }
}
