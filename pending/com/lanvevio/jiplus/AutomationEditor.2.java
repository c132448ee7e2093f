package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;

final class AutomationEditor {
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

    interface TriggerCallback {
        void onCondition(AutomationStore.Condition condition);
    }

    interface RuleAction {
        void run(AutomationStore.Rule rule) throws Exception;
    }

    private interface TextCallback {
        void onText(String text);
    }

    private final Map<String, CardModel> actionCache = new HashMap<>();
    private TextView statusView;
    private Map<String, BindingSummary.Bindings> bindings = new HashMap<>();
    private PanelStack dialogManager;
    private DialogWrapper currentDialog;
    private long editVersion;
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    private final Map<String, TextView> labelViews = new HashMap<>();
    private final Map<String, TextView> valueViews;
    private ListView listView;
    private LogAdapter adapter;
    private String logFilter;
    private String carKey;
    private boolean autoScroll;
    private Consumer<String> logSink;
    private DeviceRepository dialogHost;
    private DialogWrapper activeDialog;
    private boolean active = true;
    final Activity activity;
    final KnobService knobService;
    private final ControlBindingStore store;
    private final AutomationStore ruleStore;
    private final AutomationHistory logExporter;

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
                : rule.toEvalSpec().rememberState()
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
                    () -> closeAndSave(holder, rule));
        }
        addTile(container, "授权与连接帮助", "无法开启或读不到车辆状态时，查看处理方法",
                () -> showPermissionHelp());
        addTile(container, "刷新状态", "此页会自动更新；详细记录在「设置 → 统一日志」", refresh);
        addTile(container, "编辑规则", "进入全屏场景编辑；保存修改后会暂停",
                () -> dismissAndRemove(holder, rule));
        addTile(container, "删除规则", "只删除这条自动执行，原功能和设备会保留",
                () -> confirmDeleteAutomation(rule, holder, texts, refresh));
        // The dialog is created only after all tiles exist. Callbacks read holder[0] when clicked,
        // not when built.
        holder[0] = showDialog2(rule.name, "自动执行状态 · 无需留在此页", container, null, "关闭", null);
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
                onDialogCancelled(cardHandler, tick, rule, holder, di));
    }

    private void refreshBindings() {
        try {
            // The repository is created lazily on first use and reused afterwards.
            if (dialogHost == null) dialogHost = new DeviceRepository(activity);
            bindings = BindingSummary.buildBindingMap(
                    dialogHost, ruleStore.loadOrderedRules(CarModels.getCurrent().vehicle),
                    CarModels.getCurrent().vehicle);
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

    interface ResultCallback {
        void accept(ConditionSpec spec);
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

    public static void forwardChipSelection(AutomationEditor automationEditor, EditText input, List options, String[] colorIds, List keywordFilters, List keywords) {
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
        runScenarioNow(rule, status);
    }

    private static void deliverCondition(ResultCallback callback, AutomationStore.ExtraCondition result) {
        callback.accept(new ConditionSpec(result.operator, result.value, result.value2, result.label));
    }

    private void buildAndSave(AutomationStore.Condition type, AutomationPropertyAction existing, TextCallback callback, ConditionSpec value) {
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
            error.setText(ImportErrorMessages.describe(kind, ex));
            warning.setText(ImportErrorMessages.hint(kind, ex));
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
        List<AutomationStore.ExtraCondition> next = rule.ownConditions();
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
        if (!previousVehicle.equals(CarModels.getCurrent().vehicle)) {
            message.setText("车型已切换，请返回后重新添加");
            return false;
        }
        if (busy[0]) return false;
        busy[0] = true;
        message.setText("正在查询本车属性…");
        // The result arrives asynchronously. busy[0] is set first, so a second tap while a query
        // is pending returns early.
        knobService.queryCategory(property, (records, error) ->
                showPropertyQueryResult(busy, dialog, previousVehicle, message, callback, records, error));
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
        render[0] = () -> renderBranchEditor(container, rule, render);
        render[0].run();
        createCardWithAction("管理分支", "从上到下判断；长按拖动排序", container, "完成", "取消", () -> runThenTrue2(refresh));
    }

    private void refreshLog(boolean reset) {
        if (adapter == null || statusView == null) return;
        AutomationHistory.EntrySnapshot snapshot = logExporter.getSnapshot();
        String currentVehicle = CarModels.getCurrent().vehicle;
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
        dismissCurrentDialog();
        AutomationStore.Rule conditionRule = new AutomationStore.Rule();
        conditionRule.vehicle = CarModels.getCurrent().vehicle;
        conditionRule.type = "equals";
        conditionRule.name = title;
        // The hold time is given in seconds and stored in milliseconds, so 5 becomes 5000.
        conditionRule.holdMs = i * 1000L;
        pickVehicleStatus(message, "选择本车实际可读属性，再填写目标值和持续时间。不会自动运行。",
                f -> showHoldConditionDialog(message3, conditionRule, message2, f));
    }

    public static void forwardBindRowState(AutomationEditor automationEditor, TextView status, String[] texts, AutomationStore.Rule rule, View[] anchors, boolean[] running) {
        automationEditor.bindRowState(status, texts, rule, anchors, running);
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
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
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
                || !rule.vehicle.equals(CarModels.getCurrent().vehicle)) return;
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
                        (index == 0 ? "执行条件" : "分支 " + index + " · " + trace.rootNode.branches.get(index - 1).label)
                                + "：" + ConditionRun.describeState(trace.branchStates.get(index).intValue())));
                if (!node.fromTime.isEmpty()) {
                    container.addView(ViewFactory.createBodyText(activity, "时间窗口 "
                            + node.fromTime + "～" + node.untilTime + "："
                            + (AutomationStore.inCyclicRange(
                            trace.contextKey, node.fromTime, node.untilTime) ? "满足" : "不满足")));
                }
                // A fresh counter array per node, so numbering inside each condition tree starts
                // from zero.
                renderConditionTree(container, node.conditionTreeOrDefault(),
                        trace.recordGroups.get(index), new int[]{0}, 0,
                        trace.valueProvider);
            }
            summary = ViewFactory.createSecondaryText(activity,
                    "其他分支的读值也会列出供核对；最终以以上预计路径为准。车辆状态可能随后变化，实际运行时会重新读取。");
        }
        container.addView(summary);
    }

    private void addConditionFromInput(AutomationStore.Condition type, AutomationStore.Rule rule, Runnable[] refresh, ConditionSpec value) {
        showStateHoldEditor(new AutomationStore.ExtraCondition(type, value.kind, value.value, value.operator, value.label),
                item -> appendConditionAndSave(rule, refresh, item));
    }

    private void reloadRule(AutomationStore.Rule rule) {
        commitRule(rule);
    }

    private void editConditionGroup(final FlowEditorView flow, String target,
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
}
