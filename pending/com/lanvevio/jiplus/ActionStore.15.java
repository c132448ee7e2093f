package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.json.JSONException;

final class ActionStore {
    final Activity activity;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, GestureConfig> actionCache = new HashMap<>();
    private final Set<String> seenKeys = new HashSet<>();
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    private final AutomationStore ruleStore;
    private final AutomationHistory logExporter;
    private final FunctionCatalog functionCatalog;
    private final Map<String, TextView> valueViews;
    private final Map<String, TextView> hintViews;
    final KnobService knobService;
    private BooleanSupplier enabledCheck;
    private ChipPanel dialogManager;
    private LogAdapter adapter;
    private FlowEditorView anchorView;
    private DeviceRepository dialogHost;
    private String carModel;
    private boolean locked;
    private boolean dirty;
    private String currentEntryId;
    private boolean dirty2;
    private boolean expanded;
    private String searchText = "";
    private Consumer<String> logSink;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;


    interface RuleConsumer {
        void accept(AutomationStore.Rule rule) throws Exception;
    }

    interface TriggerCallback {
        void onPicked(AutomationStore.PropertyRef propertyRef);
    }

    private interface TextCallback {
        void onText(String str);
    }

    private static final class ActionEntry {
        final ChipKind kind;
        final String label;

        ActionEntry(String label2, ChipKind kind2) {
            this.label = label2;
            this.kind = kind2;
        }
    }

    private static final class ConditionSpec {
        final String operator;
        final String label;
        final String value;
        final String kind;

        ConditionSpec(String kind2, String value2, String operator2, String label2) {
            this.kind = kind2;
            this.value = value2;
            this.operator = operator2;
            this.label = label2;
        }
    }

    private void adjustColumnWidths(LinearLayout col, TextView label, TextView value, TextView chevron, TextView[] cells, View slot) {
        int freeWidth = (col.getWidth() - col.getPaddingLeft()) - col.getPaddingRight();
        // Wide layouts need at least 980 dp of free width inside the padding. Narrower ones use
        // the smaller widths.
        boolean sharedRow = freeWidth >= UiKit.dp(this.activity, 980);
        label.getLayoutParams().width = UiKit.dp(this.activity, sharedRow ? 220 : 168);
        value.getLayoutParams().width = UiKit.dp(this.activity, 140);
        Activity activity2 = this.activity;
        chevron.getLayoutParams().width = sharedRow ? UiKit.dp(activity2, 180) : UiKit.dp(activity2, 150);
        // cells[0] and slot are optional and may be null.
        if (cells[0] != null) {
            cells[0].getLayoutParams().width = sharedRow ? UiKit.dp(this.activity, 160) : UiKit.dp(this.activity, 140);
        }
        if (slot != null) {
            slot.getLayoutParams().width = sharedRow ? UiKit.dp(this.activity, 180) : UiKit.dp(this.activity, 160);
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
        rule.target = RangeTrigger.createTarget();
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
        rule.valueLabel = RangeTrigger.LABELS[index];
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
        if (keyCode == KeyEvent.KEYCODE_BACK && panel.isOpen()) {
            int action = event.getAction();
            boolean consumed = true;
            // Key-down is always consumed. On key-up, returning false when navigateBack() finds
            // nothing to step back to lets the default back handling run.
            if (action != KeyEvent.ACTION_UP || panel.navigateBack()) {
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
        if (SayVoiceController.isLegacyTalkAction(name)) {
            return "旧版喊话已移除";
        }
        if (SayVoiceController.hasActionPrefix(name)) {
            return truncateLabel(SayVoiceController.describeAction(name));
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
                LinearLayout col = UiKit.column(this.activity);
                DialogWrapper[] top = new DialogWrapper[1];
                LinearLayout list = UiKit.column(this.activity);
                // The filter only appears for eight or more entries.
                if (labels.length >= 8) {
                    TextView filter = UiKit.input(this.activity, "筛选本次结果：名称 / 来源 / 区域");
                    col.addView(filter, UiKit.rowParams(this.activity, true));
                    filter.addTextChangedListener(new TextWatcher() {

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String keyword = s.toString().trim().toLowerCase(Locale.ROOT);
                            // Child index i is the tile for labels[i], because list only ever
                            // receives the tiles added below, in label order. A visibility of 0 is
                            // VISIBLE and 8 is GONE. An empty keyword matches every row.
                            for (int index = 0; index < list.getChildCount(); index++) {
                                list.getChildAt(index).setVisibility((labels[index] + " " + (subtitles != null && index < subtitles.length ? subtitles[index] : "")).toLowerCase(Locale.ROOT).contains(keyword) ? 0 : 8);
                            }
                        }

                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
                col.addView(list);
                for (int index = 0; index < labels.length; index++) {
                    String label2 = labels[index];
                    // subtitles may be null or shorter than labels, and missing entries count as
                    // "".
                    String subtitle2 = subtitles != null && index < subtitles.length ? subtitles[index] : "";
                    final int pick = index;
                    addTile(list, label2, subtitle2, () -> confirmClick(chosen, top, pick));
                }
                // top[0] is filled only after the tiles exist. The click lambdas read it when
                // clicked, not when they are created.
                top[0] = showDialogTracked(title, message, col, null, "返回", null);
                return;
            }
            return;
        }
        String str = title;
        String str2 = message;
        if (isRunning()) {
            this.dialogManager.showChoiceList(str, str2, labels, subtitles, chosen);
        } else {
            UiKit.showList(this.activity, str, str2, labels, subtitles, chosen);
        }
    }

    private void showDelayDialog(long initial, TextCallback receive) {
        LinearLayout col = UiKit.column(this.activity);
        EditText delay = UiKit.input(this.activity, "延时秒数，例如 90 或 1.5");
        // 8194 is the numeric class combined with the decimal flag, so the keyboard accepts
        // fractional seconds.
        delay.setInputType(8194);
        delay.setText(DelayValues.formatSeconds(initial));
        col.addView(delay);
        col.addView(UiKit.hint(this.activity, "1 分钟 = 60 秒，最长 1 小时。停止场景后不再执行后续步骤；深度休眠时暂停计时，吉+重启后不续跑。"));
        FormValidator.attachSubmitGuard(col, () -> validateInputError(delay));
        showDialog2("设置延时", "请填写 1～3600 秒（最长 1 小时），最多三位小数", col, "完成", "取消", () -> sendWaitInput(receive, delay));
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

    private static void addExtraCondition(ConditionGroup group2, AutomationStore.PropertyRef selected, Runnable afterSave, ConditionSpec spec) {
        group2.children.add(ConditionGroup.ofCondition(new AutomationStore.ExtraCondition(selected, spec.kind, spec.value, spec.operator, spec.label)));
        afterSave.run();
    }

    private void onActionChosen(TextCallback choose, DialogInterface dialog, int which) {
        String token;
        // The indexes must follow the menu order. 0 is play, 1 is pause, 2 is the favorites
        // playlist, 3 picks an app, 4 is play mode, 5 is effect, 6 is the playlist picker, 7 is
        // scene_restore, 8 is fade_stop, and anything above 8 is end_current.
        if (which == 6) {
            MainActivity activity2 = UiKit.mainActivity(this.activity);
            // If there is no MainActivity the choice is dropped silently.
            if (activity2 != null) {
                JilistenMenu.showPlaylistPicker(activity2, (name, url) -> requestScenePlaylist(choose, name, url));
                return;
            }
            return;
        }
        if (which >= 7) {
            emitJsonPayload(which == 7 ? "scene_restore" : which == 8 ? "fade_stop" : "end_current", "", "", choose);
        } else if (which == 3) {
            pickAppForCallback(choose);
        } else if (which == 4) {
            showSimpleList("设置吉听播放模式", "重复运行仍保持所选模式", AutomationSpec.MODE_LABELS, (mode, index) -> chooseModeOption(choose, mode, index));
        } else if (which == 5) {
            showSimpleList("选择吉听音效", "沿用吉听的内置音效；不开始播放，也不更改输出位置", AutomationSpec.EFFECT_LABELS, (mode, index) -> chooseEffectOption(choose, mode, index));
        } else {
            if (which == 0) {
                token = "play";
            } else if (which != 1) {
                token = "playlist";
            } else {
                token = "pause";
            }
            emitJsonPayload(token, which == 2 ? "special:favorites" : "", which == 2 ? "我喜欢的" : "", choose);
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
        if (!panel.navigateBack()) {
            exitEditor();
        }
    }

    private void onPresetChosen(FunctionCatalog.Binding binding, DialogInterface dialog, int which) {
        // The preset is checked against the current model before either branch uses it.
        if (!PresetCheck.matchesCurrentModel(binding)) {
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
        dismissPopups();
        AutomationStore.Rule rule = new AutomationStore.Rule();
        rule.vehicle = CarModels.getCurrent().id;
        rule.type = type;
        rule.name = name;
        configureNewRule(rule, () -> openCreatedRule(openAfter, rule));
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
        List<String> targets = ConditionLookup.groupIds(rule);
        // The source group is left out, so a step cannot be moved into its own group. labels[i]
        // describes targets.get(i), for example "name（3 步）".
        targets.remove(groupId);
        int size = targets.size();
        String[] labels = new String[size];
        for (int i = 0; i < size; i++) {
            labels[i] = ConditionLookup.labelOf(rule, targets.get(i)) + "（" + ConditionLookup.stepsOf(rule, targets.get(i)).size()
                    + " 步）";
        }
        showSimpleList("移动到其他执行组",
                "原动作和参数一起移动；目标组的执行条件将决定它何时运行",
                labels, (dialog, which) -> showInsertPositionDialog(targets, rule, groupId, index, afterSave, dialog, which));
    }

    private void editGesture(AutomationStore.Rule rule, Runnable afterSave) {
        GestureConfig config = gestureConfigFor(rule).resolve(this.activity, rule);
        // Live preview is only wired up in dirty2 mode, and only for the rule that is the current
        // entry. Otherwise previews and restores do nothing.
        Consumer<String> preview = this.dirty2 && rule.ruleId.equals(this.currentEntryId) ? this.logSink : null;
        // The config is serialized before editing so onRestore can send back exactly the starting
        // state.
        String original = config.serialize();
        Consumer<String> previewSink = preview;
        new GestureEditor(this.activity, this.knobService, new GestureEditor.Host() {
            @Override
            public void confirm(String title, String message, String detail, String action, Runnable onConfirm) {
                ActionStore.this.showConfirm(title, message, detail, action, false, onConfirm);
            }

            @Override
            public void onPreview(GestureConfig updated) {
                Consumer<String> sink = previewSink;
                if (sink != null) {
                    ConsumerHelper.deliver(sink, updated.serialize());
                }
            }

            @Override
            public DialogWrapper showDialog(String title, String message, View view, String positive, String negative, MainActivity.OnConfirm onConfirm) {
                return ActionStore.this.showDialog2(title, message, view, positive, negative, onConfirm);
            }

            @Override
            public String describeTarget(String target) {
                return "@existing".equals(target) ? "原手势直达功能" : ActionStore.this.describeAction(target);
            }

            @Override
            public void onRestore() {
                Consumer<String> sink = previewSink;
                if (sink != null) {
                    ConsumerHelper.deliver(sink, original);
                }
            }
        }, config, "manual".equals(rule.type), () -> resetGesture(rule, config, afterSave)).show(updated -> saveGesture(rule, afterSave, updated));
    }

    private void addFunctionIfAllowed(AutomationStore.Rule rule, Runnable afterSave, FunctionCatalog.Binding binding) {
        if ("outside_talk_hold".equals(binding.key)) {
            // The hold-to-talk function needs separate press and release events, so it cannot be
            // added as a single step.
            showToast("请选择点按喊话或开始喊话，按住说话需要设备按下和松开");
            return;
        }
        addFunctionStep(rule, binding, afterSave);
    }

    private void addFunctionToGroup(AutomationStore.Rule rule, List<String> groupIds, FunctionCatalog.Binding binding, DialogInterface dialog, int which) {
        // The car model may have changed while the picker was open, so the rule is checked again
        // before it is modified.
        if (!rule.vehicle.equals(CarModels.getCurrent().id)) {
            showToast("车型已改变，请重新选择");
            return;
        }
        List<String> steps = ConditionLookup.stepsOf(rule, groupIds.get(which));
        // Each execution group holds at most 16 steps, and adding the 17th is refused.
        if (steps.size() >= 16) {
            showToast("这条路径最多安排 16 件事，请先整理步骤");
            return;
        }
        steps.add("fn:" + binding.id);
        openRuleEditor(rule);
    }

    private void pickExtraCondition(ConditionGroup group2, Runnable afterSave, AutomationStore.PropertyRef selected) {
        showConditionPicker(selected, "选择需要满足的条件", "eq", "", "", false,
                spec -> addExtraCondition(group2, selected, afterSave, spec));
    }

    private static void emitPayload(TextCallback receive, AutomationStore.Rule rule, String raw) {
        try {
            receive.onText(new ActionPayload(rule.vehicle, ActionPayload.parse(raw)).encode());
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
        // The menu indexes are 0 edit, 1 rename (the fall-through at the end), 2 copy, 3 delete, 4
        // details and 5 export.
        if (which == 5) {
            RuleExport.show(this.activity, rule);
            return;
        }
        if (which == 4) {
            ViewGroup column = UiKit.column(this.activity);
            column.addView(UiKit.text(this.activity, describeItem(rule)));
            column.addView(UiKit.text(this.activity, describeKnobState(rule.ruleId)));
            showDialog2("场景详情", rule.name, column, null, "关闭", null);
            return;
        }
        if (which == 0) {
            editRule(rule);
            return;
        }
        if (which == 3) {
            showConfirm("删除自动执行", rule.name,
                    "绑定到它的按键将不再运行这条规则。",
                    "删除", true, () -> deleteRule(rule));
            return;
        }
        if (which == 2) {
            AutomationStore.Rule copy = copyRule(rule);
            // The copy gets a new id so saving it does not replace the original. It starts
            // disabled with no last run until it is switched on.
            copy.ruleId = UUID.randomUUID().toString();
            copy.lastRunMs = 0L;
            copy.enabled = false;
            copy.name = rule.name + "（副本）";
            openRuleEditor(copy);
            return;
        }
        ViewGroup column = UiKit.column(this.activity);
        EditText nameInput = UiKit.input(this.activity, "起个好记的名字");
        nameInput.setText(rule.name);
        column.addView(nameInput);
        FormValidator.requireLength(column, nameInput, 1, Integer.MAX_VALUE, "请填写场景名称");
        showDialog2("重命名", "只修改名称", column, "保存", "取消",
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
        callback.onPicked(property);
    }

    private void editStepAt(int index, AutomationStore.Rule rule, Runnable afterSave) {
        editStep(rule, index, afterSave);
    }

    private static void runIfActive(DialogWrapper[] top, Runnable action) {
        // top[0] must already be set. The action is skipped once that dialog is no longer active.
        if (top[0].isActive()) {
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

    private void openPresetEditor(String key, PresetStore.Preset preset) {
        new PresetEditor(preset).show();
    }
}
