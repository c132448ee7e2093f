package com.lanvevio.jiplus;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Editor for automation rules and their flow pages. knobService can be null; every use of it here
 * is guarded.
 */
final class AutomationEditor {
    private static final int ADVANCED_FLOW_SUMMARY_WIDTH_PORTRAIT_DP = 300;
    private static final int ADVANCED_FLOW_SUMMARY_WIDTH_LANDSCAPE_DP = 400;
    private static final int ADVANCED_FLOW_ACTION_WIDTH_DP = 140;
    final Activity activity;
    private final AutomationStore store;
    final KnobService knobService;

    private LinearLayout rootView;
    private boolean pending;
    private long editVersion;

    private TextView flowTitleView;
    private PanelStack dialogs;
    private DeviceRepository dialogPage;
    private DialogWrapper dialog;
    private TextView futureLabel;
    private String searchQuery = "";
    private final Map<String, SceneBinding> tabs = new HashMap<>();
    private final Deque<DialogWrapper> dialogQueue = new ArrayDeque<>();
    private final Map<String, TextView> tabLabels;
    private final Map<String, TextView> tabValues;
    private final Set<String> openSections;
    private RuleConsumer gestureAction;
    private final ControlBindingStore controlStore;

    private interface EntryAction {
        void call(AutomationStore.Rule rule, Runnable next);
    }

    interface ResultCallback {
        void accept(Condition condition);
    }

    interface TriggerCallback {
        void accept(AutomationStore.PropertyRef ref);
    }

    interface RuleConsumer {
        void accept(AutomationStore.Rule rule) throws Exception;
    }

    private interface ViewCallback {
        void run(TextView view);
    }

    private static final class IndexHolder {
        final int value;

        IndexHolder(int value) {
            this.value = value;
        }
    }

    /**
     * Shows the expected state as a confirmation dialog. Only the "完成" action calls
     * setStatusCondition, passing the state chosen by the caller.
     */
    private void showExpectedStateDialog(AutomationStore.PropertyRef valid, String id, String description,
                                         boolean state, ResultCallback signal) {
        ViewGroup content = ViewFactory.createColumn(activity);
        content.addView(ViewFactory.createDialogTitle(activity, "预期状态：" + description));
        showContentDialog("确认属性状态", PropertyHelper.describeField(valid), content, "完成", "返回", () ->
                setStatusCondition(valid, state, signal, id, description));
    }

    /**
     * Rebuilds the toolbar and action bar of a full-page dialog. It reuses the existing back,
     * check, save and run views instead of inflating new ones.
     */
    private void buildFlowPage(DialogWrapper layout, AutomationStore.Rule footer, EditText deviceEntry,
                               TextView labelMessage, TextView prevId, boolean dolphin) {
        TextView backButton = (TextView) layout.findView(R.id.full_page_back);
        // The toolbar is taken from the back button's parent before it is cleared. removeAllViews
        // detaches the button, so it can be re-added below.
        FrameLayout toolbar = (FrameLayout) backButton.getParent();
        toolbar.getLayoutParams().height = ViewFactory.dpToPx(activity, 102);
        toolbar.removeAllViews();
        toolbar.setPadding(ViewFactory.dpToPx(activity, 26), 0, ViewFactory.dpToPx(activity, 26), 0);
        backButton.setText("‹ 返回主页");
        backButton.setContentDescription("返回自动化主页，未保存修改不生效");
        MenuRowStyler.applyTextSize(backButton, R.dimen.car_text_body);
        backButton.setBackgroundResource(R.drawable.bg_btn_ghost);
        toolbar.addView(backButton, new FrameLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 220),
                ViewFactory.dpToPx(activity, 60), Gravity.START | Gravity.CENTER_VERTICAL));
        LinearLayout summary = ViewFactory.createColumn(activity);
        summary.setGravity(Gravity.CENTER);
        TextView sceneName = newSecondaryText(footer.name, R.dimen.car_text_card_title);
        flowTitleView = sceneName;
        sceneName.setGravity(Gravity.CENTER);
        sceneName.setTypeface(null, Typeface.BOLD);
        sceneName.setSingleLine(true);
        sceneName.setEllipsize(TextUtils.TruncateAt.END);
        AutomationEditor editor = this;
        sceneName.setOnClickListener(v -> editor.showSceneNameDialog(deviceEntry, footer, sceneName, v));
        summary.addView(sceneName, new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(activity, 48)));
        TextView subtitle = newSecondaryText("流程画布", R.dimen.car_text_secondary);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTextColor(colorOf(R.color.text_secondary));
        summary.addView(subtitle);
        // The title block is 400dp wide when dolphin is set and 300dp otherwise.
        toolbar.addView(summary, new FrameLayout.LayoutParams(
                ViewFactory.dpToPx(activity, dolphin
                        ? ADVANCED_FLOW_SUMMARY_WIDTH_LANDSCAPE_DP : ADVANCED_FLOW_SUMMARY_WIDTH_PORTRAIT_DP),
                -2, Gravity.CENTER));
        toolbar.addView(labelMessage, new FrameLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 138),
                ViewFactory.dpToPx(activity, 52), Gravity.END | Gravity.CENTER_VERTICAL));
        summary.addOnLayoutChangeListener(
                new TitleCenteringListener(this, dolphin, toolbar, backButton, labelMessage, summary));
        LinearLayout actions = (LinearLayout) layout.findView(R.id.full_page_actions);
        TextView check = (TextView) layout.findView(R.id.full_page_cancel);
        TextView save = (TextView) layout.findView(R.id.full_page_ok);
        // The optional third child of the old action row is kept as the run button. It must be
        // read before removeAllViews empties the row.
        View run = actions.getChildCount() > 2 ? actions.getChildAt(2) : null;
        actions.removeAllViews();
        // The old action row is swapped for a FlowLayout at the same index in the parent. This
        // lets the buttons wrap onto more rows.
        LinearLayout bar = new FlowLayout(ViewFactory.themedContext(activity));
        LinearLayout linearLayout = bar;
        // The same id is reused, so later lookups of full_page_actions find the new bar.
        linearLayout.setId(R.id.full_page_actions);
        ViewGroup actionHost = (ViewGroup) actions.getParent();
        int actionIndex = actionHost.indexOfChild(actions);
        ViewGroup.LayoutParams barParams = actions.getLayoutParams();
        // -2 is wrap_content, so the bar grows in height when the buttons wrap.
        barParams.height = -2;
        actionHost.removeView(actions);
        actionHost.addView(linearLayout, actionIndex, barParams);
        linearLayout.setPadding(ViewFactory.dpToPx(activity, 26), ViewFactory.dpToPx(activity, 12),
                ViewFactory.dpToPx(activity, 26), ViewFactory.dpToPx(activity, 12));
        check.setText("检查条件\n不执行动作");
        check.setContentDescription("检查条件，不执行动作");
        MenuRowStyler.applyTextSize(check, R.dimen.car_text_body);
        check.setOnClickListener(v -> editor.refreshRule(footer, v));
        bar.addView(check, new LinearLayout.LayoutParams(-2, ViewFactory.dpToPx(activity, 72)));
        TextView sync = createClickableText("重置画布", () -> editor.confirmResetCanvas(footer, deviceEntry, layout));
        LinearLayout.LayoutParams reset = new LinearLayout.LayoutParams(-2, ViewFactory.dpToPx(activity, 72));
        reset.leftMargin = ViewFactory.dpToPx(activity, 12);
        bar.addView(sync, reset);
        // This is a one-slot holder, so the layout lambda sees the draft button, or null in
        // gesture mode.
        TextView[] holder = {null};
        // The draft button exists only when the page is not picking a gesture action.
        if (gestureAction == null) {
            TextView button = createClickableText("保存草稿", () -> editor.saveDraft(footer, deviceEntry, prevId));
            button.setBackground(FlowEditorView.createRoundedBackground(
                    colorOf(R.color.surface), colorOf(R.color.line), ViewFactory.dpToPx(activity, 13)));
            button.setTextColor(colorOf(R.color.text));
            LinearLayout.LayoutParams draft = new LinearLayout.LayoutParams(-2, ViewFactory.dpToPx(activity, 72));
            draft.leftMargin = ViewFactory.dpToPx(activity, 12);
            bar.addView(button, draft);
            holder[0] = button;
        }
        // The label depends on mode: gesture mode first, then "manual" rules, then every other
        // rule type.
        save.setText(gestureAction != null ? "加入这个手势" : "manual".equals(footer.type) ? "保存场景" : "保存并暂停");
        MenuRowStyler.applyTextSize(save, R.dimen.car_text_body);
        // Save gets the blue primary fill only when there is no run button. Otherwise save uses
        // the plain surface colour.
        boolean white = run == null;
        save.setBackground(FlowEditorView.createRoundedBackground(
                white ? 0xFF2F80FF : colorOf(R.color.surface), colorOf(R.color.line), ViewFactory.dpToPx(activity, 13)));
        DialogStyler.setActionColor(save, white);
        LinearLayout.LayoutParams ok = new LinearLayout.LayoutParams(-2, ViewFactory.dpToPx(activity, 72));
        ok.leftMargin = ViewFactory.dpToPx(activity, 12);
        bar.addView(save, ok);
        if (run != null) {
            MenuRowStyler.applyTextSize((TextView) run, R.dimen.car_text_body);
            LinearLayout.LayoutParams main = new LinearLayout.LayoutParams(-2, ViewFactory.dpToPx(activity, 72));
            main.leftMargin = ViewFactory.dpToPx(activity, 12);
            bar.addView(run, main);
        }
        View fixedRun = run;
        Runnable updateButtons = () -> editor.layoutActionButtons(linearLayout, check, sync, save, holder, fixedRun);
        // The buttons are re-laid out on every size change of the bar. The post below covers the
        // first pass.
        linearLayout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeftx, oldTopx, oldRightx, oldBottomx) ->
                onActionBarLayoutChange(updateButtons, view, left, top, right, bottom, oldLeftx, oldTopx, oldRightx,
                        oldBottomx));
        linearLayout.post(updateButtons);
        // Every TextView child gets the same minimum size of 140dp by 72dp and at most two lines.
        // This includes the run button when it is a TextView.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            if (linearLayout.getChildAt(i) instanceof TextView) {
                TextView view = (TextView) linearLayout.getChildAt(i);
                MenuRowStyler.applyTextSize(view, R.dimen.car_text_body);
                view.setMinWidth(ViewFactory.dpToPx(activity, ADVANCED_FLOW_ACTION_WIDTH_DP));
                view.setGravity(Gravity.CENTER);
                view.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 8),
                        ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 8));
                view.setMaxLines(2);
                view.setMinHeight(ViewFactory.dpToPx(activity, 72));
            }
        }
    }

    private static void emptyAction() {}

    private void applySceneName(AutomationStore.Rule rule, EditText nameInput, TextView titleView, View clicked) {
        rule.name = nameInput.getText().toString().trim();
        refreshTitle(rule, titleView);
    }

    /**
     * Both arrays are single-slot holders. actions[0] must already be set when this runs.
     */
    private static void replaceAndRun(AutomationStore.Rule[] holder, AutomationStore.Rule rule, Runnable[] actions) {
        holder[0] = rule;
        actions[0].run();
    }

    private static void dismissAndRun(DialogWrapper[] pages, Runnable action) {
        DialogWrapper page = pages[0];
        if (page != null) {
            page.dismiss();
        }
        action.run();
    }

    /**
     * Callback for the asynchronous enable check. checking is cleared first, so the toggle accepts
     * taps again even if the page has closed.
     */
    private void onEnableChecked(boolean[] checking, DialogWrapper[] pages, String[] message, Runnable refresh,
                                 AutomationStore.Rule rule, String missing) {
        checking[0] = false;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            DialogWrapper page = pages[0];
            if (page != null && page.isOpen()) {
                // A non-empty missing list blocks enabling. The rule keeps its configuration and
                // stays disabled.
                if (!missing.isEmpty()) {
                    message[0] = "尚未开启：" + missing
                            + "\n处理后再点「开启」，原配置会保留。";
                    refresh.run();
                    return;
                }
                try {
                    rule.enabled = true;
                    store.saveRule(rule);
                } catch (Exception e) {
                    // If the save fails, the in-memory flag is rolled back so it matches the
                    // stored rule.
                    rule.enabled = false;
                    message[0] = e.getMessage();
                }
                refresh.run();
            }
        }
    }

    // Appends a playlist action (kind 0) or a timed scene playlist with restore (kind 1).
    private void addPlaylistTemplate(AutomationStore.Rule rule, int kind, String source, String title) {
        // Rules for any model other than the current car are left unchanged without a message.
        if (!rule.vehicle.equals(CarModels.getCurrent().id)) {
            return;
        }
        try {
            // With kind 0 the list gets a 5000 ms wait, then the playlist. With kind 1 it gets the
            // scene playlist, a 60000 ms wait, then a restore. Any other kind adds only the scene
            // playlist. Titles are cut to 160 characters.
            if (kind == 0) {
                rule.actions.add("automation-wait:5000");
            }
            rule.actions.add(new ActionSpec(kind == 0 ? "playlist" : "scene_playlist", source,
                    title.length() > 160 ? title.substring(0, 160) : title).encode());
            if (kind == 1) {
                rule.actions.add("automation-wait:60000");
                rule.actions.add(new ActionSpec("scene_restore", "", "").encode());
            }
            persistRule(rule);
        } catch (Exception e) {
            showToast("模板未能生成，请重试");
        }
    }

    private static void addAndRun(List<String> controlsList, Runnable action, String controlKey) {
        controlsList.add(controlKey);
        action.run();
    }

    private void chooseTrigger(AutomationStore.Rule rule, EditText nameInput, DialogWrapper[] pages) {
        AutomationEditor editor = this;
        chooseEntry(rule, nameInput, pages, (entry, next) -> editor.editTrigger(entry, next));
    }

    private void updateCompareChips(String[] operator, TextView equalChip, TextView notEqualChip) {
        // Every operator other than "neq" highlights the equal chip.
        boolean notEqual = "neq".equals(operator[0]);
        equalChip.setBackgroundResource(notEqual ? R.drawable.bg_automation_chip
                : R.drawable.bg_automation_chip_selected);
        equalChip.setTextColor(ViewFactory.themedContext(activity).getResources()
                .getColor(notEqual ? R.color.text : R.color.white));
        notEqualChip.setBackgroundResource(!notEqual ? R.drawable.bg_automation_chip
                : R.drawable.bg_automation_chip_selected);
        notEqualChip.setTextColor(ViewFactory.themedContext(activity).getResources()
                .getColor(!notEqual ? R.color.text : R.color.white));
    }

    private void openRuleEditor(AutomationStore.Rule rule, boolean isNew, Runnable onDone) {
        // The final flag is true for new rules and for existing rules that already have
        // conditions.
        showRuleEditor(rule, isNew, onDone, isNew || !rule.conditions.isEmpty());
    }

    /**
     * Closes every dialog opened after the one that contains host. When isRunning() is true, the
     * panel stack does this instead of the queue.
     */
    private void dismissDialogsAbove(View host) {
        if (isRunning()) {
            dialogs.closeAbove(host);
            return;
        }
        // Iteration runs over snapshots, so dismiss calls cannot disturb the loop over
        // dialogQueue. Dismissal goes from the top down to just above the match. Nothing is closed
        // if host is in no queued dialog.
        for (DialogWrapper candidate : new ArrayList<>(dialogQueue)) {
            View dialogView = candidate.findView(R.id.full_page_body);
            for (ViewParent parent = host.getParent(); parent != null; parent = parent.getParent()) {
                if (parent == dialogView) {
                    List<DialogWrapper> current = new ArrayList<>(dialogQueue);
                    int index = current.indexOf(candidate);
                    for (int k = current.size() - 1; k > index; k--) {
                        current.get(k).dismiss();
                    }
                    return;
                }
            }
        }
    }

    private void importFromEvcc(String control, String caption, long id,
                                TriggerCallback handler) {
        TextView base = ViewFactory.createSecondaryText(activity, "");
        // The topmost dialog is captured now, so the asynchronous result is tied to the page that
        // made the request.
        DialogWrapper owner = dialogQueue.peekLast();
        KnobService service = knobService;
        // With no service, the result is shown at once with a not-connected message and no
        // properties.
        if (service == null) {
            showEvccImportResult("EVCC导入/" + control + "/" + id, caption, base, owner, handler,
                    "EVCC 未连接", null);
            return;
        }
        AutomationEditor editor = this;
        service.requestProperties(String.valueOf(id), (schema, pairs) ->
                editor.onEvccPropertiesLoaded(id, control, caption, base, owner, handler, schema, pairs));
    }

    private void addPropertyChecks(LinearLayout target, AutomationStore.PropertyRef ref,
                                   boolean condition, ResultCallback callback) {
        // Own playback properties and Miot configs get no availability options. Neither do
        // condition-mode callers.
        if (JiListenPlaybackState.isOwnProperty(ref) || MiotPropertySupport.isMiotConfig(ref)) {
            return;
        }
        if (condition) {
            return;
        }
        target.addView(ViewFactory.createBodyText(activity, "或判断属性是否可用"));
        target.addView(ViewFactory.createSecondaryText(activity,
                "只有车辆明确返回的可用状态才参与判断；断连、权限不足和读取失败不会满足条件。"));
        String[] states = {"AVAILABLE", "UNAVAILABLE"};
        for (String status : states) {
            String title = "AVAILABLE".equals(status) ? "属性可用" : "属性不可用";
            AutomationEditor editor = this;
            addOptionRow(target, title, "按 EVCC 返回的属性状态判断",
                    () -> editor.queryRecords(ref, status, title, callback));
        }
        // The local-read variants are offered only for VHAL-sourced properties.
        if (!"VHAL".equals(ref.source)) {
            return;
        }
        states = new String[]{"AVAILABLE", "UNAVAILABLE"};
        for (String status : states) {
            String title = ("AVAILABLE".equals(status) ? "属性可用" : "属性不可用") + "（本机读取）";
            addOptionRow(target, title, "用于 EVCC 未传递原生状态的车型；需先完成独立 ADB 配置",
                    new LocalAvailabilityAction(this, ref, status, title, callback));
        }
    }

    private void addStepConnection(AutomationStore.Rule source, String target, String stepId, Runnable stepNext) {
        String path = ActionStepLinker.pathOf(target);
        // A null stepId opens the menu for the next step. Otherwise the link is validated and
        // previewed before it is applied.
        if (stepId == null) {
            boolean output = ActionStepLinker.isStepValid(source, target);
            String counter = ConditionLookup.describe(source, path);
            String[] options = {output ? "在这一步后添加新动作" : "添加新动作并自动连线",
                    output ? "选择已有动作作为下一步"
                            : openSections.contains(path) ? "收起步骤连线" : "展开步骤连线",
                    "调整这条路径的步骤"};
            AutomationEditor parent = this;
            showChoiceDialog("添加下一步", counter, options,
                    (di, which) -> parent.onNextStepChosen(source, path, output, stepNext, target, di, which));
            return;
        }
        String message = ActionStepLinker.linkError(source, target, stepId);
        // An empty linkError result means the link is allowed.
        if (!message.isEmpty()) {
            showConnectError(message);
            return;
        }
        List<String> plan = ActionStepLinker.reorderedSteps(source, target, stepId);
        StringBuilder order = new StringBuilder("连接后按以下顺序执行：");
        int number = 0;
        // Numbering starts at 1. A three-step plan lists "1 · ", "2 · " and "3 · ".
        while (number < plan.size()) {
            order.append("\n").append(++number).append(" · ").append(describeAction(plan.get(number - 1)));
        }
        order.append("\n所有动作均保留，其他步骤相对顺序不变；条件和其他路径不变。保存场景后生效。");
        AutomationEditor parent = this;
        showConfirm("确认执行顺序", ConditionLookup.describe(source, path), order.toString(),
                "确认连线", false, () -> parent.applyAndFinish(source, target, stepId, path, stepNext));
    }

    private int colorOf(int colorRes) {
        return activity.getResources().getColor(colorRes);
    }

    private static void emptyCallback() {}

    private void onSaveAndEnableChecked(boolean[] checking, TextView button, DialogWrapper page, long version,
                                        String savedName, EditText nameInput, TextView statusView,
                                        AutomationStore.Rule rule, String problem) {
        // The button resets whether or not the result is still relevant.
        checking[0] = false;
        button.setText("保存并开启");
        // Results from an older edit session or a closed page are ignored.
        if (page.isOpen() && !activity.isDestroyed() && version == editVersion) {
            // The check was run against savedName. A name edited since then needs another save.
            if (!savedName.equals(nameInput.getText().toString().trim())) {
                statusView.setText("名称已改变，请重新保存");
                return;
            }
            if (!problem.isEmpty()) {
                statusView.setText(problem);
                return;
            }
            try {
                rule.enabled = true;
                saveAndApply(rule);
                new RuleUsageStore(activity).markEdited(rule.vehicle, rule.ruleId);
                refreshRuleList();
                refreshStatusBar();
                // When the master switch is off, the rule is saved as enabled but the toast warns
                // that it will not run automatically.
                showToast(store.isMasterSwitchOn(rule.vehicle)
                        ? MiHomeRules.needsInitialState(rule)
                        ? "此条已开启，正在建立米家初始状态；读值失败会自动重试"
                        : "此条已开启"
                        : "此条已开启；总开关仍关闭，不会自动运行");
            } catch (Exception e) {
                // On failure the rule is left disabled. A null exception message falls back to a
                // generic prompt.
                rule.enabled = false;
                statusView.setText(e.getMessage() == null ? "配置还没填完整" : e.getMessage());
            }
        }
    }

    /**
     * The editor works on a copy. holder[0] is replaced only inside the completion callback.
     */
    private void editCopy(AutomationStore.Rule[] holder, Runnable[] actions) {
        AutomationStore.Rule copy = copyRule(holder[0]);
        showRuleEditor(copy, false, () -> replaceAndRun(holder, copy, actions), true);
    }

    private void startEntry(AutomationStore.Rule entry, Runnable nextCallback) {
        // Only "ble" entries use the event editor. Every other type uses the action editor.
        if ("ble".equals(entry.type)) {
            showEventEditor(entry, nextCallback);
        } else {
            showActionEditor(entry, nextCallback);
        }
    }

    private void toggleRuleEnabled(boolean[] checking, String[] message, AutomationStore.Rule rule, Runnable refresh,
                                   DialogWrapper[] pages) {
        // Taps are ignored while an enable check is still pending.
        if (checking[0]) {
            return;
        }
        message[0] = "";
        // Disabling saves at once and needs no check. A failed save restores the enabled flag.
        if (rule.enabled) {
            try {
                rule.enabled = false;
                store.saveRule(rule);
            } catch (Exception e) {
                rule.enabled = true;
                message[0] = e.getMessage();
            }
            refresh.run();
            return;
        }
        if (knobService == null) {
            message[0] = "吉+后台还没有准备好，请稍后再试。";
            refresh.run();
            return;
        }
        // checking is set and the view refreshed before the request, so the pending state is
        // visible while the check runs.
        checking[0] = true;
        refresh.run();
        AutomationEditor editor = this;
        knobService.checkEnableRequirements(rule,
                missing -> editor.onEnableChecked(checking, pages, message, refresh, rule, missing));
    }
}
