package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class ActionStore {
    private boolean editMode;
    private boolean restoring;
    private ChipPanel dialogManager;
    private Consumer<String> messageListener;
    private TextView statusView;
    private boolean panelOpened;
    private DialogWrapper activeDialog;
    private SceneEditor sceneEditor;
    private LinearLayout rootLayout;
    private String searchText = "";
    private final Map<String, CardModel> actionCache = new HashMap<>();
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private final Set<String> seenKeys = new HashSet<>();
    private String activeTab = "";
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pendingActions = new HashMap<>();
    private final Map<String, TextView> labelViews = new HashMap<>();
    private final Map<String, TextView> valueViews;
    private final Map<String, TextView> detailViews;
    private String pendingRuleId;
    private boolean panelActive;
    final Activity activity;
    final KnobService knobService;
    private final KnobBridge knobBridge;
    private final RuleStore ruleStore;

    interface ResultCallback {
        void accept(ConditionSpec spec);
    }

    interface RuleConsumer {
        void apply(RuleStore.Rule rule) throws Exception;
    }

    private enum NodeKind {
        WHEN,
        LOGIC,
        BRANCH,
        THEN,
        ELSE,
        SETTINGS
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

    /**
     * Works on a clone, so the dialog only changes the draft. The source rule is updated only when
     * "完成" runs copyGroupInto, and "取消" leaves it untouched.
     */
    private void showConditionEditor(RuleStore.Rule source, Runnable refresh, String title, RuleStore.ActionSlot slot) {
        RuleStore.Rule working = cloneNode(source);
        ConditionGroup group = working.conditionTreeOrDefault()
            .normalize();
        PopupUpdater dialog = new PopupUpdater();
        LinearLayout root = ViewFactory.createColumn(activity);
        // One-element holder so the render lambda can pass itself on to renderGroupSection and
        // re-render after each edit.
        Runnable[] update = {null};
        update[0] = () -> renderGroupSection(root, dialog, group, slot, update, working);
        update[0].run();
        dialog.current = createCardWithAction(title + " · 条件组", "逐组配置，保存前只修改草稿",
            root, "完成", "取消", () -> copyGroupInto(group, source, working, refresh));
    }

    private void applyGroupChoice(List<RuleStore.GroupInfo> groups, String carType, Set<String> sources,
                                  DialogWrapper[] dialog, DialogInterface ignored, int which) {
        // The indexes follow showGroupDialog's option list. Indexes below groups.size() are
        // existing groups, and the one extra index at the end is "新建自动化组".
        if (which < groups.size()) {
            try {
                // The car session can change while the dialog is open. Re-checking it stops rules
                // from being moved under a different car type.
                if (!carType.equals(CarSession.getCurrent().id)) {
                    throw new IllegalStateException("车型已改变，请重新打开批量整理");
                }
                ruleStore.moveToGroup(carType, sources,
                    groups.get(which).id);
                if (dialog[0] != null) dialog[0].dismiss();
                rebuildPage();
            } catch (Exception e) {
                showToast(e.getMessage());
            }
            return;
        }
        // A new group needs at least two selected rules, so a single rule never forms a group on
        // its own.
        if (sources.size() < 2) {
            showToast("至少选择 2 条自动执行才能新建分组");
            return;
        }
        ViewGroup form = ViewFactory.createColumn(activity);
        EditText input = ViewFactory.createTextField(activity, "例如：上班通勤");
        input.setText("我的自动化组");
        form.addView(input);
        InputValidator.addLengthCheck(form, input, 1, 30, "请填写 1～30 个字的自动化组名称");
        showDialog2("新建自动化组", "只整理卡片，不会把动作串在一起",
            form, "完成组合", "取消",
            () -> applyBatchMode(carType, sources, input, dialog));
    }

    private void removeRule(String sourceRuleId) {
        try {
            ruleStore.removeRule(sourceRuleId);
            rebuildPage();
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * The spec's fields are spread across the rule: kind goes to operator, value to value,
     * operator to value2 and label to valueLabel. The trimmed name becomes fromValue and toValue
     * is cleared, because compareChangedValue is now set.
     */
    private static void applyCondition(RuleStore.Rule working, EditText name, Runnable refresh,
                                       ConditionSpec condition) {
        working.compareChangedValue = true;
        working.operator = condition.kind;
        working.value = condition.value;
        working.value2 = condition.operator;
        working.valueLabel = condition.label;
        working.fromValue = name.getText().toString()
            .trim();
        working.toValue = "";
        refresh.run();
    }

    private void addBootTrigger() {
        createRule("boot", "开机打开音乐", true);
    }

    private static void chooseBranchMode(RuleStore.Rule working, Runnable[] refresh,
                                         DialogInterface ignored, int choice) {
        // Choice 1 is "执行所有满足的分支" in showBranchOptions' list. Any other index selects
        // first-match-only.
        working.runAllMatches = choice == 1;
        refresh[0].run();
    }

    private void addAction(List branch, RuleStore.Rule working, DialogWrapper[] picker,
                           Runnable[] refresh, View v) {
        // A branch holds at most 16 entries. At 16 the add is refused rather than trimmed.
        if (branch.size() >= 16) {
            showToast("最多安排 16 件事");
            return;
        }
        addActionToList(working, "action", branch,
            () -> dismissAbove(picker, refresh));
    }

    private void addNamedAction(RuleStore.Rule working, EditText name, DialogWrapper[] selector,
                                String sourceRuleId) {
        switchStepEditor(working, name, selector, (chain, refresh) -> editStepNamed(sourceRuleId, chain, refresh));
    }

    private void addEditedAction(RuleStore.Rule working, EditText name, DialogWrapper[] selector) {
        switchStepEditor(working, name, selector, (chain, refresh) -> editThenStep(chain, refresh));
    }

    private void resetRule(RuleStore.Rule working) {
        commitRule(working);
    }

    /**
     * Lists launcher apps, one entry per package. With enableAction set, only apps that the close
     * step accepts stay in the list.
     */
    private void showCloseAppDialog(RuleStore.Rule rule, Runnable refresh, boolean enableAction) {
        PackageManager packages = activity.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = packages.queryIntentActivities(launcher, 0);
        List<ResolveInfo> apps = new ArrayList<>();
        Set<String> distinctPackages = new HashSet<>();
        for (ResolveInfo app : activities) {
            ActivityInfo info = app.activityInfo;
            if (info != null && info.enabled && info.exported
                && info.applicationInfo.enabled && distinctPackages.add(info.packageName)) {
                apps.add(app);
            }
        }
        if (enableAction) {
            // Drop apps that cannot be closed by the automation step
            Iterator<ResolveInfo> iterator = apps.iterator();
            while (iterator.hasNext()) {
                ResolveInfo app = iterator.next();
                String unsupportedReason = AutomationActions.closeApp(activity,
                    "app-close:" + app.activityInfo.packageName);
                // A non-empty reason from closeApp marks the app as unsupported for the close
                // step.
                if (!unsupportedReason.isEmpty()) iterator.remove();
            }
        }
        // Sorting happens before names are built, so names[i] and apps.get(i) stay aligned. The
        // `which` index in addAppChoice depends on that.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(activity.getPackageManager()));
        String[] names = new String[apps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = apps.get(i).loadLabel(activity.getPackageManager()).toString();
        }
        // This is checked after filtering, so a device whose apps are all rejected by closeApp
        // gets the explanatory message instead of an empty list.
        if (apps.isEmpty()) {
            if (enableAction) {
                showUnsupportedMessage("没有可关闭的普通应用",
                    "未找到可关闭的已安装普通应用。\n\n桌面、系统应用、EVCC 和吉+不能在这里关闭。\n\n可以返回选择其他动作，已添加的步骤会保留。");
            } else {
                showToast("未找到可打开的已安装应用");
            }
            return;
        }
        showListDialog(enableAction ? "选择要关闭的应用" : "选择已安装 App",
            enableAction ? "仅加入步骤，不立即关闭。请先到“设置 → 灯效与后台 → 独立 ADB 配置”完成连接与调试授权。运行时后台静默关闭，保留应用数据。桌面、系统应用、EVCC 和吉+不可选。" : "仅选择，不立即打开",
            names,
            (dialog, which) -> addAppChoice(apps, rule, enableAction, refresh, dialog, which));
    }

    private void runNow(RuleStore.Rule working) throws Exception {
        getOrCreateHelper(working).save(activity, working);
    }

    public static void dispatchPanelLayoutChange(ActionStore store, boolean enabled, FrameLayout frame, TextView title,
            TextView subtitle, LinearLayout body, View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        store.onPanelLayoutChange(enabled, frame, title, subtitle, body, view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom);
    }

    private void showGroupManager() {
        String carType = CarSession.getCurrent().id;
        List<RuleStore.Rule> rules;
        try {
            rules = ruleStore.loadOrderedRules(carType);
        } catch (Exception e) {
            showToast("规则读取失败，原配置已保留：" + e.getMessage());
            return;
        }
        if (rules.isEmpty()) {
            showToast("当前车型还没有可整理的自动执行");
            return;
        }

        ViewGroup form = ViewFactory.createColumn(activity);
        form.addView(ViewFactory.createBodyText(activity, "长按卡片拖动排序，其他卡片会让位；拖到屏幕边缘可滚动。点选卡片多选后，可分组或删除。选中会变蓝；卡片显示所属分组，上方列出已选名称。分组只整理卡片，不改变每条规则原来的触发、动作和启停状态。"));

        // Insertion order is kept, so the selection follows the order in which cards were tapped.
        Set<String> selectedIds = new LinkedHashSet<>();
        TextView selectedTitle = ViewFactory.createDialogTitle(activity, "已选择 0 条");
        form.addView(selectedTitle);
        TextView selectedNames = ViewFactory.createSecondaryText(activity, "还没有选中任何规则");
        form.addView(selectedNames);

        LinearLayout selectionActions = new LinearLayout(activity);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
        actionsParams.topMargin = ViewFactory.dpToPx(activity, 10);
        form.addView(selectionActions, actionsParams);
        // Real click handlers are attached below once the refresh runnable exists
        addActionButton(selectionActions, "全选", false, () -> noopSelectAll());
        addActionButton(selectionActions, "清空选择", false, () -> noopClearSelection());

        Map<String, TextView> rows = new LinkedHashMap<>();
        Runnable refresh = new SelectionUpdater(this, selectedTitle, selectedIds, selectedNames, rules, rows, carType);

        BoundDeviceRow grid = createSceneCard(carType, 2);
        grid.setMinCellWidth(480);
        for (RuleStore.Rule rule : rules) {
            TextView row = ViewFactory.createButton(activity, rule.name + "\n" + describeItem(rule), false);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            TextStyler.applyTextSize(row, com.lanvevio.jiplus.R.dimen.car_text_body);
            row.setMinHeight(ViewFactory.dpToPx(activity, 116));
            row.setPadding(ViewFactory.dpToPx(activity, 18), ViewFactory.dpToPx(activity, 16),
                ViewFactory.dpToPx(activity, 18), ViewFactory.dpToPx(activity, 16));
            row.setTypeface(null, Typeface.BOLD);
            row.setOnClickListener(v -> toggleSelection(selectedIds, rule, refresh, v));
            grid.addItem(row, rule.ruleId);
            grid.bindDragSource(row, row, rule.name);
            rows.put(rule.ruleId, row);
        }
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, -2);
        gridParams.topMargin = ViewFactory.dpToPx(activity, 12);
        form.addView(grid, gridParams);
        // Renders the initial "0 selected" state before the real listeners replace the placeholder
        // buttons.
        refresh.run();
        ((TextView) selectionActions.getChildAt(0)).setOnClickListener(v -> selectAll(rules, selectedIds, refresh, v));
        ((TextView) selectionActions.getChildAt(1)).setOnClickListener(v -> clearSelection(selectedIds, refresh, v));

        FlowLayout actions = new FlowLayout(ViewFactory.themedContext(activity));
        LinearLayout.LayoutParams actionFlowParams = new LinearLayout.LayoutParams(-1, -2);
        actionFlowParams.topMargin = ViewFactory.dpToPx(activity, 16);
        form.addView(actions, actionFlowParams);
        // Holder is filled only after showDialogTracked returns. The action buttons read dialog[0]
        // when clicked, and at that point it is set, or still null if no dialog was created.
        DialogWrapper[] dialog = {null};
        addActionButton(actions, "分组", true, () -> showGroupDialog(selectedIds, rules, carType, dialog));
        addActionButton(actions, "取消所选分组", false, () -> confirmRemoveFromGroup(selectedIds, carType, dialog));
        addActionButton(actions, "批量删除", false, () -> confirmBulkDelete(selectedIds, carType, dialog));

        dialog[0] = showDialogTracked("批量整理", CarSession.getCurrent().name + " · 整卡多选", form,
            "完成", "返回", () -> confirmClose());
        if (dialog[0] != null) {
            // Move the action row into the dialog's fixed footer
            form.removeView(actions);
            LinearLayout footer = (LinearLayout) dialog[0].findViewById(com.lanvevio.jiplus.R.id.full_page_actions);
            footer.removeAllViews();
            // -2 is WRAP_CONTENT, so the footer sizes itself to the moved action row.
            footer.getLayoutParams().height = -2;
            footer.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * One CardModel per ruleId for the life of this store. A later call with a different Rule
     * object for the same id returns the helper built from the first one.
     */
    private CardModel getOrCreateHelper(RuleStore.Rule rule) {
        CardModel existing = actionCache.get(rule.ruleId);
        if (existing != null) return existing;
        CardModel helper = new CardModel(activity, rule);
        actionCache.put(rule.ruleId, helper);
        return helper;
    }

    private boolean isRunning() {
        return panelActive && dialogManager != null && dialogManager.isActivePanelShowing();
    }

    private void showGroupDialog(Set<String> sources, List<RuleStore.Rule> rules,
                                 String carType, DialogWrapper[] batchDialog) {
        if (sources.isEmpty()) {
            showToast("请先选择自动执行");
            return;
        }
        List<RuleStore.GroupInfo> existing = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Groups of the selected rules come first, then the remaining groups
        for (int pass = 0; pass < 2; pass++) {
            for (RuleStore.Rule rule : rules) {
                if (pass == 0 && !sources.contains(rule.ruleId)) continue;
                RuleStore.GroupInfo group = ruleStore.loadGroupInfo(carType, rule.ruleId);
                if (group != null && seen.add(group.id)) existing.add(group);
            }
        }
        String[] options = new String[existing.size() + 1];
        for (int i = 0; i < existing.size(); i++) {
            options[i] = "加入已有组 · " + existing.get(i).name;
        }
        options[existing.size()] = "新建自动化组";
        showListDialog("分组", "加入已有组会保留该组其他规则；仅调整整理方式",
            options, (dialog, which) -> applyGroupChoice(existing, carType, sources, batchDialog, dialog, which));
    }

    /**
     * Always returns true. When powering, display comparison is switched off and the unit cleared,
     * so only the native status is compared.
     */
    private static boolean setStatusCondition(RuleStore.Condition item, boolean powering,
                                              ResultCallback callback, String label, String extra) {
        item.nativeStatus = powering;
        if (powering) {
            item.compareDisplay = false;
            item.displayUnit = "";
        }
        callback.accept(new ConditionSpec("status_eq", label, "", extra));
        return true;
    }

    private void editValue(RuleStore.Rule working, EditText name, Runnable refresh) {
        openConditionPicker(working.target, "变化后的值",
            working.operator,
            working.compareChangedValue ? working.value : working.toValue,
            working.value2, working.valueLabel, false,
            condition -> applyCondition(working, name, refresh, condition));
    }

    private void openGearD() {
        showGearPicker("挂 D 挡打开 360", "D 挡", true);
    }

    private void showBranchOptions(RuleStore.Rule working, Runnable[] refresh) {
        showListDialog("分支执行方式", "先完成分支判断，再按顺序执行；读取失败不走默认动作",
            new String[]{"只执行首个满足的分支", "执行所有满足的分支"},
            (dialog, which) -> chooseBranchMode(working, refresh, dialog, which));
    }

    /**
     * Adapts a Runnable to callers that expect a boolean "handled" result.
     */
    private static boolean runThenTrue(Runnable action) {
        action.run();
        return true;
    }

    private void showNotice(String tabFrontId) {
        selectTab(tabFrontId);
    }

    private void addElseAction(RuleStore.Rule working, Runnable refresh) {
        addStepConnection(working, "else", null, refresh);
    }

    /**
     * Each call appends another say action, so repeated calls add duplicate speech steps.
     */
    private void setSayCondition(RuleStore.Rule working, RuleStore.Condition item,
                                 String speech, ConditionSpec condition) {
        working.target = item;
        working.operator = condition.kind;
        working.value = condition.value;
        working.value2 = condition.operator;
        working.valueLabel = condition.label;
        working.actions.add("automation-say:" + speech);
        showHoldDurationDialog(working, () -> resetRule(working));
    }

    private void addBlankAction(RuleStore.Rule working, Runnable refresh) {
        showFeaturePicker(working, "", false, refresh);
    }

    private TextView createActionButton(String text, Runnable action) {
        TextView button = createButton(text, action);
        TextStyler.applyTextSize(button, com.lanvevio.jiplus.R.dimen.car_text_body);
        button.setMinHeight(ViewFactory.dpToPx(activity, 56));
        button.setMinWidth(ViewFactory.dpToPx(activity, 72));
        button.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 10),
            ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 10));
        return button;
    }

    public static void dispatchConditionFields(ActionStore store, String[] options, TextView label,
            RuleStore.Condition item, EditText input, TextView unitView, EditText input2, TextView hint,
            Runnable refresh) {
        store.updateConditionFields(options, label, item, input, unitView, input2, hint, refresh);
    }

    /**
     * Both panel flags are set before committing, and a clone is committed so the caller's rule is
     * not shared.
     */
    private void commitInPanel(RuleStore.Rule rule) {
        panelOpened = true;
        panelActive = true;
        commitRule(cloneNode(rule));
    }

    private void dismissActiveDialog() {
        // The field is cleared before dismissing, so anything triggered by the dismissal sees no
        // active dialog and the same dialog is dismissed at most once.
        DialogWrapper current = activeDialog;
        activeDialog = null;
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
    }

    // True for boolean properties or when an alias maps to a non-numeric value
    private boolean hasTextValue(RuleStore.Condition item) {
        if ("BOOLEAN".equals(AutomationPropertyAction.normalizeDataType(item.dataType))) {
            return true;
        }
        // For each alias, the part after '=' is used, or after ':' if there is no '='. A separator
        // at index 0 is ignored. For example, "on=开" gives "开" and returns true, while "1=3.5" is
        // numeric and is skipped. Forms like ".5" or "1e3" do not match the pattern and count as
        // text.
        for (String candidate : item.aliases) {
            int equals = candidate.indexOf('=');
            if (equals < 0) {
                equals = candidate.indexOf(':');
            }
            if (equals > 0) {
                String value = candidate.substring(equals + 1).trim();
                if (!value.isEmpty() && !value.matches("[-+]?\\d+(?:\\.\\d+)?")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void batchDelete(String carType, Set<String> sources, DialogWrapper[] batchDialog) {
        try {
            // Same car-type guard as applyGroupChoice, so a session change while the dialog is
            // open aborts with a message.
            if (!carType.equals(CarSession.getCurrent().id)) {
                throw new IllegalStateException("车型已改变，请重新打开批量整理");
            }
            ruleStore.moveToGroup(carType, sources, null);
            if (batchDialog[0] != null) batchDialog[0].dismiss();
            rebuildPage();
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    private void insertStepAfter(List timeline, String stepIndex, List steps,
                                 String insertedId, Runnable refresh) {
        // The steps are inserted right after the referenced step. If stepIndex resolves to 2, they
        // are inserted at position 3.
        timeline.addAll(ActionStepLinker.stepIndex(stepIndex) + 1, steps);
        removeActionStepEntries(insertedId);
        refresh.run();
    }

    /**
     * Returns the condition to a plain "eq" with empty values and stops comparing against the
     * changed value.
     */
    private static void resetCondition(RuleStore.Rule working, Runnable refresh) {
        working.compareChangedValue = false;
        working.value = "";
        working.value2 = "";
        working.operator = "eq";
        working.valueLabel = "";
        refresh.run();
    }

    private void openGearR() {
        showGearPicker("挂 R 挡打开 360", "R 挡", true);
    }

}
