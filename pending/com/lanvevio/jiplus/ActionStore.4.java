package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvevio.jiplus.RuleStore.Condition;
import com.lanvevio.jiplus.RuleStore.ExtraCondition;
import com.lanvevio.jiplus.RuleStore.GroupInfo;
import com.lanvevio.jiplus.RuleStore.Rule;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;

final class ActionStore {

    interface RuleConsumer {
        void apply(Rule rule) throws Exception;
    }

    interface ResultCallback {
        void accept(ConditionSpec spec);
    }

    private enum NodeKind {WHEN, LOGIC, BRANCH, THEN, ELSE, SETTINGS}

    private static final class IndexHolder {
        final int index;

        IndexHolder(int number) {
            this.index = number;
        }
    }

    private static final class ConditionSpec {
        final String kind, value, upperValue, label;

        ConditionSpec(String kind, String value, String upperValue, String label) {
            this.kind = kind;
            this.value = value;
            this.upperValue = upperValue;
            this.label = label;
        }
    }

    private interface ViewCallback {
        void apply(TextView view);
    }

    final Activity activity;
    private ChipPanel dialogManager;
    final KnobService knobService;
    private final FunctionCatalog store;
    private final RuleStore ruleStore;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout container;
    private Consumer<String> logSink;
    private LogAdapter adapter;
    private RuleConsumer pendingGesture;
    private EditorSession editorSession;
    private String logFilter = "";
    private String pendingKey;
    private String lastMessage;
    private int pageIndex;
    private final Map<String, Runnable> pendingActions = new HashMap<>();
    private final Map<String, CardModel> actionCache = new HashMap<>();
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private final Map<String, TextView> labelViews = new HashMap<>();
    private final Map<String, TextView> valueViews;
    private final Map<String, TextView> updatedAtViews;
    private final Map<String, TextView> detailViews;
    private String savedScrollKey;
    private boolean running;
    private String statusSnapshot = "";
    private boolean dialogChecking;
    private String lastVehicle;
    private LinearLayout rootLayout;
    private ListView listView;
    private ScrollView scrollView;
    private TextView statusView;
    private TextView statusView3;
    private DialogWrapper activeDialog;
    private boolean listening = true;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    private static boolean validateNumberRange(EditText minInput, EditText maxInput, String[] operatorHolder,
                                               TextView errorView, Condition source, ResultCallback callback) {
        String minText = minInput.getText().toString().trim();
        String maxText = maxInput.getText().toString().trim();
        try {
            BigDecimal minVal = new BigDecimal(minText);
            // The maximum is parsed only for "between". For other operators, whatever is in the
            // maximum field is ignored.
            if ("between".equals(operatorHolder[0]) && minVal.compareTo(new BigDecimal(maxText)) > 0) {
                errorView.setText("最小值不能大于最大值");
                return false;
            }
        } catch (Exception e) {
            // A minimum or maximum that BigDecimal cannot parse, including an empty field, ends up
            // here.
            errorView.setText("between".equals(operatorHolder[0]) ? "请填写两个有效数字" : "请填写一个有效数字");
            return false;
        }
        String unit = source.displayUnit.isEmpty() ? "" : " " + source.displayUnit;
        // For a between of 20 and 30 with unit "km", this gives "20 km～30 km". With an empty unit
        // it is "20～30".
        String label = "between".equals(operatorHolder[0]) ? minText + unit + "～" + maxText + unit : minText + unit;
        // Only these conditions get the extra check, and the exception message is shown to the
        // user as is.
        if (EnergyCheck.isMiotConfig(source)) {
            try {
                ExtraCondition extra = new ExtraCondition(source, operatorHolder[0],
                        minText, "between".equals(operatorHolder[0]) ? maxText : "", label);
                EnergyCheck.validateCondition(extra);
            } catch (Exception e) {
                errorView.setText(e.getMessage());
                return false;
            }
        }
        // The flag is cleared before the callback runs, so the callback already sees the updated
        // source.
        source.nativeStatus = false;
        // upperValue is non-empty only for "between".
        callback.accept(new ConditionSpec(operatorHolder[0], minText,
                "between".equals(operatorHolder[0]) ? maxText : "", label));
        return true;
    }

    // Returns an empty string when the input is accepted, otherwise the validation message.
    private static String validateEntryInput(FunctionCatalog.Entry entry, EditText input) {
        try {
            EntryValidator.validate(entry, InputFields.valueOf(input));
            return "";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    private void bindTrigger(Rule rule, int typeIndex, Runnable onComplete, Condition source) {
        rule.target = source;
        // Type 0 opens the change editor, and every other type opens the condition editor with
        // "eq" as the starting operator.
        if (typeIndex == 0) {
            editChangeRule(rule, onComplete);
            return;
        }
        buildConditionEditor(source, "事件达到什么条件", "eq", "", "", false,
                spec -> applyConditionValues(rule, onComplete, spec));
    }

    private void addBootAction() {
        createRule("boot", "开机打开音乐", true);
    }

    private void pickEndTimeThen(Rule rule, Runnable[] onComplete, String who) {
        // With no end time stored, the picker starts at 18:00.
        String initial = rule.untilTime.isEmpty() ? "18:00" : rule.untilTime;
        showTimePicker("到几点结束", initial, time -> applyTimeRange(who, rule, onComplete, time));
    }

    private void confirmShareAttribute(JSONObject attribute, String prefsKey, List array, Runnable onComplete, Condition source) {
        // The display name is set before the picker opens, so the picker shows the shared
        // attribute's name, prefilled with its value.
        source.displayName = attribute.optString("displayName");
        openConditionPicker(source, "核对分享的车辆属性动作", "eq", attribute.optString("value"), "", "", true,
                spec -> addImportedItem(prefsKey, source, array, onComplete, spec));
    }

    private boolean applyWithValidation(Rule rule, CanvasView canvasView, EditText nameInput,
                                        DialogWrapper[] dialogRef, String who, String branch, boolean allowNative) {
        // While dragging is active and panels are open, the branch is reported as not applicable
        // and is not checked.
        if (isRunning() && dialogManager.hasPanels()) return false;
        String branchText = RuleText.pathOf(branch);
        boolean valid = ConditionLookup.canApply(rule, who, branchText);
        // The editor switches to the branch only when it can be applied and native editing is
        // allowed. The validity result is returned either way.
        if (valid && allowNative) {
            canvasView.selectNode(branchText);
            switchStepEditor(rule, nameInput, dialogRef,
                    (hostRule, parent) -> editRule(who, branchText, hostRule, parent));
        }
        return valid;
    }

    private void showEvccStatus() {
        TextUtil.OpenResult result = TextUtil.launchEvcc(activity);
        showToast(result == TextUtil.OpenResult.OPENED
                ? "已打开 EVCC。请进入“属性”页搜索并复制属性 ID，再返回吉+；当前草稿和输入会保留。"
                : result == TextUtil.OpenResult.NOT_INSTALLED ? "未安装 EVCC"
                : result == TextUtil.OpenResult.DISABLED ? "EVCC 已停用，请先到系统设置启用"
                : "无法打开 EVCC 主界面，请手动打开 EVCC 后进入“属性”页");
    }

    private void runWithoutAction(Rule rule, Runnable onComplete, String rowId) {
        openActionEditor(rule, onComplete, rowId, null);
    }

    private void rebuildPage() {
        if (container == null) return;
        labelViews.clear();
        listening = true;
        refreshBindings();
        // The scroll offset is read here, before scrollView is cleared below, so that
        // restoreScroll can return to it after the rebuild.
        if (scrollView != null) pageIndex = scrollView.getScrollY();
        detachOverlay();
        container.removeAllViews();
        pendingActions.clear();
        labelViews.clear();
        valueViews.clear();
        updatedAtViews.clear();
        rootLayout = null;
        listView = null;
        adapter = null;
        statusView = null;
        detailViews.clear();
        scrollView = null;
        String vehicleId = CarSession.getCurrent().id;
        // This snapshot joins the stored rules JSON, the vehicle id, the rule order and the draft
        // generation. A change in any one of them gives a different string.
        statusSnapshot = ruleStore.prefs.getString("rules", "[]") + vehicleId
                + ruleStore.describeOrder(vehicleId) + new AutomationRuleStore(activity).getGeneration();
        lastVehicle = "";

        ViewGroup outer = ViewFactory.createColumn(activity);
        container.addView(outer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = ViewFactory.createRow(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(ViewFactory.createDialogTitle(activity, "自动执行"),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Switch unifiedToast = ViewFactory.createSwitch(activity, "动作执行提示", ToastSettings.isToastEnabled(activity, vehicleId));
        TextStyler.applyTextSize(unifiedToast, R.dimen.car_text_body);
        unifiedToast.setContentDescription("显示自动化动作执行提示；关闭不影响主动添加的提醒、播报和错误提示");
        unifiedToast.setOnCheckedChangeListener((compound, isChecked) -> onSwitchChanged(vehicleId, compound, isChecked));
        header.addView(unifiedToast);
        outer.addView(header);
        outer.addView(ViewFactory.createSecondaryText(activity,
                "新建场景后，在画布中选择点击、设备按键、车辆状态或时间触发；长按场景卡片可排序或拖到顶部删除。"));
        statusView3 = ViewFactory.createButton(activity, "删除 · 拖到这里松手", false);
        statusView3.setBackgroundResource(R.drawable.bg_automation_delete_drop);
        statusView3.setTextColor(activity.getResources().getColor(R.color.white));
        statusView3.setGravity(Gravity.CENTER);
        statusView3.setVisibility(View.GONE);
        // When the page sits in a FrameLayout, the delete target is laid over the top of the page
        // with a raised elevation, so cards dragged onto it stay visible. Otherwise it is appended
        // to container.
        ViewParent pageChild = container.getParent();
        if (pageChild instanceof FrameLayout) {
            FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 88), Gravity.TOP);
            deleteParams.topMargin = ViewFactory.dpToPx(activity, 8);
            ((FrameLayout) pageChild).addView(statusView3, deleteParams);
            statusView3.setElevation(ViewFactory.dpToPx(activity, 30));
        } else {
            container.addView(statusView3, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 88)));
        }
        setupDropTarget(statusView3);

        LinearLayout row = new LinearLayout(activity);
        outer.addView(row, ViewFactory.createItemParams(activity, false));
        addActionButton(row, "＋ 新建场景", true, this::createScenario);
        addActionButton(row, "粘贴 EVCC JSON", false, this::importRuleFromJson);
        // On screens at least 1000dp wide, all four buttons share one row. Narrower screens get a
        // second row for the last two.
        boolean wideText = activity.getResources().getConfiguration().screenWidthDp >= 1000;
        LinearLayout secondRow = wideText ? row : new LinearLayout(activity);
        if (!wideText) outer.addView(secondRow, ViewFactory.createItemParams(activity, false));
        addActionButton(secondRow, "常用方案", false, this::showSceneSetup);
        addActionButton(secondRow, "批量整理", false, this::showGroupManager);

        // Without a valid vehicle id, the page stops after the header and buttons. No drafts,
        // scenes or log are built.
        if (!CarSession.isValidId(CarSession.getCurrent().id)) {
            container.addView(ViewFactory.createBodyText(activity, "请先在功能中心中选择车型。"));
            return;
        }

        List pendingIds = new AutomationRuleStore(activity).listRulesForVehicle(vehicleId);
        // The draft notice appears only when the current vehicle has at least one draft, and its
        // label shows how many.
        if (!pendingIds.isEmpty()) {
            TextView notice = ViewFactory.createButton(activity,
                    "继续编辑草稿（" + pendingIds.size() + "）  ›", true);
            TextStyler.applyTextSize(notice, R.dimen.car_text_body);
            notice.setGravity(Gravity.CENTER);
            notice.setOnClickListener(this::onRefreshClick);
            LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 76));
            noticeParams.topMargin = ViewFactory.dpToPx(activity, 12);
            outer.addView(notice, noticeParams);
        }

        try {
            List<Rule> rules = ruleStore.loadOrderedRules(vehicleId);
            // Before the first layout pass, container reports height 0. In that case the height is
            // estimated as the screen height minus 156dp.
            int availableHeight = container.getHeight() > 0 ? container.getHeight()
                    : ViewFactory.dpToPx(activity, activity.getResources().getConfiguration().screenHeightDp - 156);
            // The two-column layout needs all three conditions: landscape, at least 1400dp wide,
            // and at least 650dp of height. Otherwise the list and log are stacked in one scroll
            // view.
            boolean splitLayout = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && activity.getResources().getConfiguration().screenWidthDp >= 1400
                    && availableHeight >= ViewFactory.dpToPx(activity, 650);
            LinearLayout split = new LinearLayout(activity);
            split.setOrientation(splitLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            // A height of 0 with weight 1 makes the split area fill whatever height is left in
            // container after the header.
            LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            splitParams.topMargin = ViewFactory.dpToPx(activity, 10);
            container.addView(split, splitParams);
            LinearLayout listHost = ViewFactory.createColumn(activity);
            LinearLayout logHost = ViewFactory.createColumn(activity);
            if (splitLayout) {
                ScrollView listScroll = new ScrollView(activity);
                listScroll.setFillViewport(true);
                listScroll.addView(listHost, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The list and log share the width 3:2, so at 1500dp the list takes 900dp and the
                // log 600dp, minus the log's left margin.
                split.addView(listScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                LinearLayout.LayoutParams logParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f);
                logParams.leftMargin = ViewFactory.dpToPx(activity, 22);
                split.addView(logHost, logParams);
                scrollView = listScroll;
            } else {
                ScrollView singleScroll = new ScrollView(activity);
                singleScroll.setFillViewport(true);
                ViewGroup singleContent = ViewFactory.createColumn(activity);
                // A view can have only one parent, so outer has to leave container before it moves
                // into the scrolling content. In this layout the header scrolls together with the
                // scene list.
                container.removeView(outer);
                singleContent.addView(outer, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                singleContent.addView(listHost, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams logParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                logParams.topMargin = ViewFactory.dpToPx(activity, 26);
                singleContent.addView(logHost, logParams);
                singleScroll.addView(singleContent, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                split.addView(singleScroll, new LinearLayout.LayoutParams(-1, -1));
                scrollView = singleScroll;
            }
            // With no scenes, starter suggestions depend on the vehicle id, and unknown vehicles
            // get the music row.
            if (rules.isEmpty()) {
                listHost.addView(ViewFactory.createDialogTitle(activity, "从一件小事开始"));
                listHost.addView(ViewFactory.createBodyText(activity,
                        "先选一个现成方案，例如开机打开音乐。保存后可先运行一次，再决定是否开启。"));
                if ("geely-galaxy-e5-2024".equals(vehicleId)) {
                    buildQuickActions(listHost);
                } else if ("lynk-08".equals(vehicleId)) {
                    addMediaAutomationItems(listHost);
                } else {
                    addMusicRow(listHost);
                }
            } else {
                LinearLayout titleRow = ViewFactory.createRow(activity);
                titleRow.setGravity(Gravity.CENTER_VERTICAL);
                titleRow.addView(ViewFactory.createDialogTitle(activity, "我的场景"),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                boolean enabled = ruleStore.isMasterEnabled(vehicleId);
                CompoundButton master = ViewFactory.createSwitch(activity, "总开关", enabled);
                TextStyler.applyTextSize(master, R.dimen.car_text_body);
                master.setOnCheckedChangeListener((compound, isChecked) -> setFlagSafely(vehicleId, compound, isChecked));
                titleRow.addView(master, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                listHost.addView(titleRow);
                listHost.addView(ViewFactory.createSecondaryText(activity, enabled
                        ? "长按组名排序，长按卡片拖入分组范围即可加入；拖到“未分组”可移出，靠近列表上下边缘可滚动。总开关只暂停自动触发。"
                        : "总开关已关 · 不会自动执行；运行一次和设备按键仍可用。各条开启／暂停状态已保留。"));
                // The search text is kept only for the vehicle it was typed for. Switching
                // vehicles clears it.
                if (!vehicleId.equals(lastMessage)) {
                    pendingKey = "";
                    lastMessage = vehicleId;
                }
                new AutomationGroupView(activity, listHost, ruleStore, vehicleId, rules, pendingKey,
                        new AutomationGroupView.Listener() {
                            @Override
                            public void refresh() {
                                rebuildPage();
                            }

                            @Override
                            public void showError(String message) {
                                showToast(message);
                            }

                            @Override
                            public void bindItem(BoundDeviceRow host, Rule rule) {
                                buildRuleCard(host, rule);
                            }

                            @Override
                            public void setDragging(boolean value) {
                                running = value;
                            }

                            @Override
                            public void clearItems() {
                                pendingActions.clear();
                                labelViews.clear();
                                valueViews.clear();
                                updatedAtViews.clear();
                            }

                            @Override
                            public BoundDeviceRow createGrid(List<String> ruleIds, boolean dragging) {
                                // Each grid is created for the current vehicle with the given rule
                                // ids, and its cells are at least 600 wide.
                                BoundDeviceRow grid = createSceneCardInternal(vehicleId, 2, ruleIds);
                                grid.setMinCellWidth(600);
                                grid.setDragEnabled(dragging);
                                return grid;
                            }

                            @Override
                            public void onQueryChanged(String value) {
                                pendingKey = value;
                                // A new search jumps the list back to the top.
                                if (scrollView != null) scrollView.scrollTo(0, 0);
                            }

                            @Override
                            public void openGroupEditor(GroupInfo group) {
                                showGroupMenu(vehicleId, group);
                            }
                        });
            }
            buildLogPanel(logHost, splitLayout);
            restoreScroll();
        } catch (Exception ignored) {
            container.addView(ViewFactory.createBodyText(activity, "暂时读不到规则，原配置已保留。请到设置查看诊断记录。"));
        }
    }

    private String truncateLabel(String text) {
        String value = text == null ? "" : text.trim();
        // Text longer than 14 characters keeps its first 13 and gets an ellipsis, 14 characters in
        // all. Null becomes an empty string.
        return value.length() > 14 ? value.substring(0, 13) + "…" : value;
    }

    private String describeSteps(List<String> steps, String fallback) {
        // An empty step list returns the fallback unchanged.
        if (steps.isEmpty()) return fallback;
        StringBuilder b = new StringBuilder();
        // At most three steps are described. Five steps give "A → B → C 等 5 步".
        for (int i = 0; i < steps.size() && i < 3; i++) {
            if (i > 0) b.append(" → ");
            b.append(describeAction(steps.get(i)));
        }
        if (steps.size() > 3) b.append(" 等 ").append(steps.size()).append(" 步");
        return b.toString();
    }

    private void styleEditButtons(DialogWrapper dialog, Rule rule, EditText nameInput, TextView statusView, boolean[] dirty) {
        TextView titleBack = (TextView) dialog.findViewById(R.id.full_page_back);
        if (titleBack != null) titleBack.setText("‹  取消编辑");
        LinearLayout action = (LinearLayout) dialog.findViewById(R.id.full_page_actions);
        TextView cancel = (TextView) dialog.findViewById(R.id.full_page_cancel);
        TextView add = (TextView) dialog.findViewById(R.id.full_page_ok);
        // If the page layout lacks any of these views, the dialog keeps its default buttons.
        if (action == null || cancel == null || add == null) return;
        while (action.getChildCount() > 2) action.removeViewAt(2);
        // While a gesture is pending, the dialog offers only a back button, with no run or save.
        if (pendingGesture != null) {
            cancel.setText("返回");
            cancel.setOnClickListener(this::onDoneClick);
            return;
        }
        // The cancel slot is reused as a "run once" button.
        cancel.setText("运行一次");
        cancel.setOnClickListener(v -> applyNameEdit(rule, nameInput, statusView, v));
        cancel.setBackgroundResource(R.drawable.bg_btn_ghost);
        cancel.setTextColor(activity.getResources().getColor(R.color.text));
        add.setBackgroundResource(R.drawable.bg_auto_btn_secondary);
        DialogUtils.setActionColor(add, false);
        cancel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height), 1f));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(
                0, ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height), 1f);
        addParams.leftMargin = ViewFactory.dpToPx(activity, 16);
        add.setLayoutParams(addParams);
        // Manual rules have no trigger to enable, so they get no "save and enable" button.
        if ("manual".equals(rule.type)) return;
        TextView save = ViewFactory.createButton(activity, "保存并开启", true);
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                0, ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height), 1f);
        saveParams.leftMargin = ViewFactory.dpToPx(activity, 16);
        action.addView(save, saveParams);
        save.setOnClickListener(v -> validateName(dirty, rule, nameInput, statusView, save, dialog, v));
    }
}
