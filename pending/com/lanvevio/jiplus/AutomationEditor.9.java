package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class AutomationEditor {
    interface TriggerCallback {
        void accept(AutomationStore.PropertyRef value);
    }

    private interface TextCallback {
        void onText(String value);
    }

    private interface InputStep {
        void onAction(AutomationStore.Rule rule, Runnable done);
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

    private static final class IndexHolder {
        final int index;

        IndexHolder(int index) {
            this.index = index;
        }
    }

    private static final class ActionEntry {
        final String label;
        final ChipKind kind;
        ActionEntry(String label, ChipKind kind) {
            this.label = label;
            this.kind = kind;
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
        String name = shortenTitle(PropertyLabels.nameOf(condition.target));
        // Any value other than "UNAVAILABLE" is shown as available.
        if ("status_eq".equals(condition.operator)) {
            return name + "·" + ("UNAVAILABLE".equals(condition.value) ? "不可用" : "可用");
        }
        // Equality text is returned whole and never truncated.
        if ("eq".equals(condition.operator)) return name + "=" + shown;
        String text = name + describeCondition(condition.operator, condition.value, condition.value2, shown,
                condition.target.displayUnit);
        // Texts over 14 characters are cut to 13 plus an ellipsis, so a 20-character text shows as
        // 14 characters.
        return text.length() > 14 ? text.substring(0, 13) + "…" : text;
    }

    private void bindGroup(AutomationStore.Rule group, Runnable refresh, SceneBinding selection) {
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
        backButton.setText(isInSubPage() && dialogManager.canGoBack() ? "‹ 返回上一步" : "‹ 返回主页");
        TextSizes.apply(backButton, R.dimen.car_text_body);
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

    private static boolean runAndReturnTrue(Runnable action) {
        action.run();
        return true;
    }

    private void confirmAndDismiss(AutomationStore.Rule group, EditText nameField, TextView error,
                                   DialogWrapper dialog, View ignored) {
        if (saveScenarioName(group, nameField, error, dialog)) dialog.dismiss();
    }

    private void removeRule(AutomationStore.Rule group) { removeRule2(group); }

    private void showInputSelector(AutomationStore.Rule group, AutomationStore.Rule rule, Runnable refresh) {
        SelectorSettings settings = new SelectorSettings(activity);
        SceneBinding selected = new SceneBinding(activity, group);
        LinearLayout content = ViewFactory.createColumn(activity);
        // A one-element array lets the gesture tiles reach the dialog, which only exists once
        // showDialog2 returns below.
        DialogWrapper[] dialog = {null};
        content.addView(ViewFactory.createBodyText(activity, "选择本机设备与手势。原来的功能绑定继续执行；菜单导航、唤醒及配置套切换手势不参与顺序判断。设备事件随配置备份保留，不支持跨车分享。"));
        for (SelectorSettings.DeviceInfo device : settings.loadProfiles()) {
            List<String> actions = ButtonActions.resolveActions(settings, device.mac,
                    settings.resolveBrand(device.mac));
            // Devices with no resolvable actions get no tile.
            if (actions.isEmpty()) continue;
            addTile(content, settings.getDisplayName(device.mac), "选择按键或旋钮手势",
                    new GestureChoiceAction(this, actions, selected, device, settings, group, rule, dialog, refresh));
        }
        // The hint appears only when no device profiles exist at all. It does not appear when
        // profiles exist but none have actions.
        if (settings.loadProfiles().isEmpty()) content.addView(ViewFactory.createBodyText(activity, "请先在我的设备添加按键或旋钮。"));
        dialog[0] = showDialog2("选择顺序事件设备", "完成后仍需保存场景", content, null, "返回", null);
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
        if (knobService != null && knobService.hasPlugin(displayName)) status = knobService.getTaskStatus(displayName);
        else if (cachedStates.containsKey(displayName)) status = cachedStates.get(displayName);
        else status = knobService == null ? "后台尚未就绪" : localizeStatus(knobService.getTaskStatus(displayName));
        return status + "\n上次：" + localizeStatus(logExporter.getSnapshot().lastStatus(displayName));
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
        Runnable save = () -> replaceConditionAt(group, index, branch, branchRule, refresh);
        if (actions) openActionEditor(branchRule, save, "分支条件", branch);
        else showBranchPanel(group, (elsePage ? "branch-else:" : "branch-actions:") + index, refresh);
    }

    private static void runOnClick(Runnable action, View ignored) {
        action.run();
    }

    private void editCondition(AutomationStore.ExtraCondition existing, ConditionGroup target,
                               Runnable refresh, AutomationStore.PropertyRef trigger) {
        openConditionPicker(trigger, "修改条件", existing.operator, existing.value, existing.value2,
                existing.label, false, selected -> saveCondition(target, trigger, existing, refresh, selected));
    }

    private static void saveCondition(ConditionGroup branch, AutomationStore.PropertyRef trigger,
                                      AutomationStore.ExtraCondition original, Runnable refresh,
                                      ConditionSpec selected) {
        // Change-window and availability checks, and delay, playback, Mi Home and location
        // properties, get no hold time. Every other condition keeps the hold time of the condition
        // it replaces.
        AutomationStore.ExtraCondition updated = new AutomationStore.ExtraCondition(trigger, selected.kind,
                selected.value, selected.operator, selected.label,
                "changed_within".equals(selected.kind)
                        || "status_eq".equals(selected.kind)
                        || DelayCodec.isDelayProperty(trigger)
                        || JiListenPlaybackState.isPlaybackProperty(trigger)
                        || MiotPropertySupport.isMiotProperty(trigger)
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
        // ControlBindingStore.Binding items.
        configureActionOptions(rule, (ControlBindingStore.Binding) sceneGroups.get(index), refresh);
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
        NumberPicker hour = new NumberPicker(PickerThemes.wrap(activity));
        NumberPicker minute = new NumberPicker(PickerThemes.wrap(activity));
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
        showDialog2(title, "上下滑动选择时间（24 小时制）", content,
                "完成", "取消", () -> formatTimeValue(callback, hour, minute));
    }

    private void requestScenePlaylist(TextCallback value, String playlist, String type) {
        saveVoiceAction("scene_playlist", playlist, type, value);
    }

    private void deleteWithConfirm(AutomationStore.Rule rule) {
        showConditionDialog(rule, () -> deleteRuleAndRefresh(rule));
    }

    private void chooseRepeatMode(AutomationStore.Rule group, Runnable refresh,
                                  DialogInterface ignored, int option) {
        // Option 1 starts prefilled with "1". Other options start empty.
        showTextInput(SayVoiceController.prefixAt(option), option == 1 ? "1" : "",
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
    private static void moveItemToGroup(ConditionGroup source, ConditionGroup target, List branches,
                                        Runnable done, DialogInterface item, int index) {
        source.children.remove(target);
        ((ConditionGroup) branches.get(index)).children.add(target);
        done.run();
    }

    private boolean updateRuleText(String failureMessage, AutomationStore.GroupInfo rule, EditText source) {
        // Returns true only when the rename succeeded and the page was rebuilt.
        try { ruleStore.renameGroup(failureMessage, rule.id, source.getText().toString()); rebuildPage(); return true; }
        catch (Exception e) { showToast(e.getMessage()); return false; }
    }

    private int compareByOrder(String source, ControlBindingStore.Binding first, ControlBindingStore.Binding index) {
        // Sorts bindings ascending by their match score against the source.
        return Integer.compare(compareMatch(first, source), compareMatch(index, source));
    }

    private void requestPlaylist(String holder, TextCallback value, String playlist, String type) {
        // The playlist is only saved while the current car model still matches the one it was
        // picked for.
        if (holder.equals(CarModels.getCurrent().code)) saveVoiceAction("playlist", playlist, type, value);
    }

    private void ensureSameModel(String modelCode, TextCallback success, String song) {
        // Drops the choice with a notice if the car model changed since the picker opened.
        if (!modelCode.equals(CarModels.getCurrent().code)) { showToast("车型已改变，请重新选择吉听动作"); return; }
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
        draftState = new FlowEditorView.Viewport();
        expandedIds.clear();
        expanded = false;
        showRuleEditor(updated, dialog);
    }

    private boolean validateFromChoices(AutomationStore.Rule rule, EditText source, TextView error,
                                        DialogWrapper[] view) {
        return saveScenarioName(rule, source, error, view[0]);
    }

    private void updateCompactMode(View container, View header, LinearLayout footer, CompactModeListener listener) {
        PanelStack stack = dialogManager;
        // Hide the header and footer on short screens while a sub panel is open
        boolean compact = stack != null && stack.canGoBack() && container.getHeight() > 0
                && container.getHeight() < ViewFactory.dpToPx(activity, 560);
        header.setVisibility(compact ? View.GONE : View.VISIBLE);
        footer.setVisibility(compact ? View.GONE : View.VISIBLE);
        listener.setCompact(compact);
    }

    private void pickStateSource(AutomationStore.Rule label, TriggerCallback value) {
        showListDialog("选择状态来源", "选择本次执行时需要判断的状态",
                new String[]{"车辆状态 · EVCC 属性", "本场景变量 / 自定义状态", "米家设备状态", "地点距离", "吉听播放状态"},
                (ignored, option) -> chooseSource(value, label, ignored, option));
    }

    private void editChangeCondition(AutomationStore.Rule rule, Runnable refresh) {
        LinearLayout content = ViewFactory.createColumn(activity);
        content.addView(ViewFactory.createBodyText(activity,
                PropertyLabels.nameOf(rule.target) + " · 使用原始值；留空表示不限"));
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
                    ValueLabels.labelFor(rule.target, rule.value, rule.valueLabel), rule.target.displayUnit);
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
        InputLimits.attachLength(content, before, 0, 256, "变化前的值最多 256 个字符");
        InputLimits.attachLength(content, after, 0, 256, "变化后的值最多 256 个字符");
        showDialog2("修改状态变化条件", "原来的前后值与触发方式已带入", content,
                "完成", "取消", () -> saveChangeCondition(before, after, rule, everyChange, refresh));
    }

    private void clickAndDismiss(DialogInterface.OnClickListener listener, DialogWrapper[] dialog, int which) {
        // Does nothing, and leaves the dialog open, when editing is not allowed.
        if (!canEdit()) return;
        listener.onClick(dialog[0], which);
        dialog[0].dismiss();
    }

    private static void detachChild(ConditionGroup parent, ConditionGroup child, Runnable refresh) {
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

    private FlowEditorView.Viewport draftState;

    private final Map<String, SceneBinding> actionCache = new HashMap<>();
    private final Map<String, TextView> labelViews2;
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private final Set<String> expandedIds;
    private final Set<String> seenKeys = new HashSet<>();
    private final Map<String, String> cachedStates;
    private final Map<String, Runnable> pendingActions = new HashMap<>();
    final Activity activity;
    final KnobService knobService;
    private final ControlBindingStore store;
    private final AutomationStore ruleStore;
    private final AutomationHistory logExporter;
    private LinearLayout rootLayout;
    private ScrollView scrollView;
    private FlowEditorView anchorView;
    private ListView listView;
    private LogAdapter adapter;
    private boolean expanded;
    private boolean editing;
    private DialogWrapper activeDialog;
    private SelectorSettings dialogHost;
    private PanelStack dialogManager;
    private Consumer<String> logSink;
}
