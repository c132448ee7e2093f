package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class AutomationEditor {
    private boolean editorOpen;
    private int selectedIndex;
    private TextView titleView;
    private boolean suppressSave;
    private boolean showHidden;
    private boolean reordering;
    private String selectedKey;
    private ChipPanel dialogManager;
    private DialogWrapper currentDialog;
    private long editVersion;
    private FlowEditorView anchorView;
    private Consumer<String> logSink;
    private AutomationPanel dialogBuilder;
    private GestureSink pendingGesture;
    private boolean expanded;
    private boolean openTriggerOnShow;
    private DialogWrapper activeDialog;
    private EditorOverlay overlay;
    private TextView statusView;
    private LinearLayout listContainer;
    private String filterText = "";
    private final Map<String, NodeInfo> nodeInfos = new HashMap<>();
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private final Set<String> selectedIds = new HashSet<>();
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    private String searchQuery = "";
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private Map<String, EntityRegistry.Entry> entityCache = new HashMap<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private final Map<String, TextView> labelViews;
    private boolean loaded;
    private String lastPackage;
    private String lastMessage;
    private final Runnable refreshTask;
    private String currentEntryId;
    private FlowEditorView.Viewport draftState;
    private final Set<String> expandedIds;
    final Activity activity;
    final KnobService service;
    private final KnobController controller;
    private final AutomationStore store;
    private final ExecutionLog executionLog;

    /**
     * One edit applied to a rule; `onSaved` is the callback passed along for after the edit is
     * saved.
     */
    private interface RuleEditStep {
        void apply(AutomationStore.Rule rule, Runnable onSaved);
    }

    interface GestureSink {
        void accept(AutomationStore.Rule rule) throws Exception;
    }

    private interface TextViewCallback {
        void apply(TextView view);
    }

    private static final class LabeledChoice {
        final String label;
        final Choice choice;

        LabeledChoice(String label, Choice choice) {
            this.label = label;
            this.choice = choice;
        }
    }

    private static final class StringQuad {
        final String first;
        final String second;
        final String third;
        final String fourth;

        StringQuad(String first, String second, String third, String fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }

    /**
     * Rebuilds the whole canvas page for a rule. If `existing` is still showing, its body is
     * replaced in place; otherwise a new page dialog is opened. The previous panel and chip
     * manager are torn down first, so each rebuild owns exactly one of each.
     */
    private void openEditor(final AutomationStore.Rule rule, DialogWrapper existing) {
        if (dialogBuilder != null) {
            dialogBuilder.dispose();
            dialogBuilder = null;
        }
        if (dialogManager != null) {
            dialogManager.dismissAll();
            dialogManager = null;
        }
        editVersion++;
        // `currentEntryId` must be non-null before the first call, or this throws. Viewport,
        // expanded ids and the expanded flag reset only when a different rule is opened, so
        // reopening the same rule keeps its pan, zoom and expanded branches.
        if (!currentEntryId.equals(rule.ruleId)) {
            currentEntryId = rule.ruleId;
            draftState = new FlowEditorView.Viewport();
            expandedIds.clear();
            expanded = false;
        }
        final boolean landscapeEditor = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout root = ViewFactory.createColumn(this.activity);
        // One-element holder so the lambdas built below can read the dialog assigned later in this
        // method. A captured local must be effectively final.
        final DialogWrapper[] currentDialogRef = new DialogWrapper[]{existing};
        int pad = ViewFactory.dpToPx(this.activity, 26);
        final EditText search = ViewFactory.createTextField(this.activity, "场景名称");
        search.setText(rule.name);
        search.setSingleLine(true);
        search.setSelectAllOnFocus(true);
        search.setBackgroundColor(Color.TRANSPARENT);
        TextStyler.applyTextSize(search, R.dimen.car_text_card_title);
        search.setTypeface(null, Typeface.BOLD);
        search.setGravity(Gravity.CENTER);
        TextView typeLabel = createClickableText("卡片视图", () -> commitName(rule, search));
        TextView status = newSecondaryText("", R.dimen.car_text_secondary);
        status.setTextColor(colorOf(R.color.danger));
        status.setVisibility(View.GONE);
        // Status hides itself whenever its text is emptied and shows when it gets text, so callers
        // only set text.
        status.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                status.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        LinearLayout main = new LinearLayout(this.activity);
        main.setOrientation(LinearLayout.HORIZONTAL);
        // Height 0 with weight 1 lets the canvas row take all remaining height. The status line
        // added afterwards sits below it.
        root.addView(main, new LinearLayout.LayoutParams(-1, 0, 1f));
        dialogBuilder = new AutomationPanel(this.activity,
                CarModels.getCurrent().id);
        AutomationPanel nodeDrawer = dialogBuilder;
        main.addView(nodeDrawer.root, new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 260), -1));
        main.addView(nodeDrawer.resizeHandle, new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 44), -1));
        FrameLayout workspace = new FrameLayout(this.activity);
        main.addView(workspace, new LinearLayout.LayoutParams(0, -1, 1f));
        final FlowEditorView board = new FlowEditorView(
                ViewFactory.themedContext(this.activity), draftState);
        anchorView = board;
        workspace.addView(board, new FrameLayout.LayoutParams(-1, -1));
        nodeDrawer.bind(main, board);
        FrameLayout chipHost = nodeDrawer.overlay;
        Runnable addTriggerAction = new ShareCodeRunnable(this, board, rule, search, currentDialogRef);
        nodeDrawer.addSectionHeader("触发 · 什么时候", -13664001);
        nodeDrawer.addNodeItem("触发", "touch",
                -13664001, addTriggerAction, v -> bindTriggerView(v));
        nodeDrawer.addSectionHeader("执行条件 · 是否满足", -16733532);
        // The four arrays are parallel and must keep the same length and order; the loop bounds on
        // `nodeTypes.length`. Example: index 2 is "动作" / "action" / "play" / -13060281.
        String[] nodeTitles = new String[]{"执行条件", "分支条件", "动作", "延时", "播报", "灯光预设", "车辆属性（EVCC）", "设置变量 / 状态",
                "重复执行", "吉听音乐"};
        String[] nodeTypes = new String[]{"condition", "branch", "action", "wait", "speak", "preset", "property", "variable",
                "repeat", "jilisten"};
        String[] nodeTones = new String[]{"logic", "logic", "play", "clock", "speaker", "play", "car", "logic",
                "clock", "play"};
        int[] nodeColors = new int[]{-16733532, -16733532, -13060281, -8365093, -13060281, -13060281,
                -13060281, -8365093, -8365093, -13060281};
        for (int nodeIndex = 0; nodeIndex < nodeTypes.length; nodeIndex++) {
            // The first two entries are condition nodes. The action section header goes in just
            // before index 2.
            if (nodeIndex == 2) {
                nodeDrawer.addSectionHeader("动作 · 做什么", -13060281);
            }
            // Copied to a local so each lambda captures this iteration's type.
            String nodeType = nodeTypes[nodeIndex];
            nodeDrawer.addNodeItem(nodeTitles[nodeIndex], nodeTones[nodeIndex], nodeColors[nodeIndex],
                    () -> editConditionGroup(board, nodeType, rule, search, currentDialogRef), v -> showHint(nodeType, v));
        }
        nodeDrawer.addTextAction("变量与状态", () -> startEditing(rule, search, currentDialogRef));
        nodeDrawer.addTextAction("运行设置", new EditorApplyTask(this, board, rule,
                search, currentDialogRef));
        board.dropValidator = (type, index, movedSelected) -> applyWithValidation(rule, board, search, currentDialogRef,
                type, index, movedSelected);
        TextView hint = newSecondaryText(
                "manual".equals(rule.type) ? "手动或设备按键触发" : describeRule(rule), R.dimen.car_text_secondary);
        hint.setTextColor(colorOf(R.color.text_secondary));
        FrameLayout.LayoutParams hintParam = new FrameLayout.LayoutParams(-2, ViewFactory.dpToPx(this.activity, 48),
                Gravity.TOP | Gravity.START);
        hintParam.leftMargin = pad;
        hintParam.topMargin = ViewFactory.dpToPx(this.activity, 8);
        workspace.addView(hint, hintParam);
        int hintColor = colorOf(R.color.text_secondary);
        // Empty while a gesture is pending, so the trigger card does not show the stored trigger.
        String feedback = pendingGesture == null ? triggerOf(rule).summary() : "";
        LinearLayout summary = ViewFactory.createColumn(this.activity);
        logSink = new ViewBindingConsumer(this, rule, summary, -13664001, board);
        ConsumerHelper.acceptValue(logSink, feedback);
        board.addCard("trigger", "触发", summary, "", -13664001, addTriggerAction);
        board.addCard("conditions", "执行条件 · " + (rule.conditionTreeOrDefault().anyMatch ? "任一满足（或）" : "全部满足（且）"),
                buildOptionsView(rule),
                "点击修改条件", -16733532, () -> editTextAction(rule, search, currentDialogRef));
        // Branch mode needs at least one branch and `finalActions` off. The then-card then acts as
        // the fallback when no branch matches, shown in the else colour -39325.
        boolean branchMode = !rule.branches.isEmpty() && !rule.finalActions;
        String stepsHint = ConditionLookup.cardTitle(rule, "then");
        View then = buildStepView("then", rule.actions, branchMode,
                branchMode ? "以上分支均不满足时" : "按顺序执行动作");
        int thenColor = branchMode ? -39325 : -13060281;
        Runnable conditionAddAction = () -> editTextCondition(rule, search, currentDialogRef);
        Runnable conditionEditAction = () -> saveWithRunner(rule, search, currentDialogRef);
        board.buildCard("then", stepsHint, then,
                "＋ 添加下一步", thenColor,
                conditionAddAction, conditionEditAction);
        board.buildCard("else", ConditionLookup.cardTitle(rule, "else"),
                buildStepView("else", rule.elseActions, true, "执行条件不满足时"),
                "＋ 添加下一步",
                -39325, () -> openStepEditor(rule, search, currentDialogRef),
                () -> editActionTarget(rule, search, currentDialogRef));
        board.addCard("unknown", "停止本次执行", CardViews.createInfoRow(
                ViewFactory.themedContext(this.activity),
                "stop", hintColor,
                "停止本次执行", "查看不可读原因", 40), "", hintColor, () -> showScenario(rule));
        board.addLink("trigger", "conditions", "", -13664001,
                0.5f, false);
        // With branches present, the "满足" link points at the branch cards instead of the
        // then-card.
        String flowTarget = rule.branches.isEmpty() ? "then" : "branches";
        board.addLink("conditions", flowTarget, "满足", -13060281,
                0.3f, false);
        board.addLink("conditions", "else", "不满足", -39325,
                0.76f, false);
        board.addLink("conditions", "unknown", "无法判断", hintColor,
                0.5f, true);
        board.addAddStepButton("then", () -> addEditedAction(rule, search, currentDialogRef));
        board.addAddStepButton("else", () -> attachTextEditor(rule, search, currentDialogRef));
        // Branch cards exist only when the rule has branches. Every host callback goes through
        // `switchStepEditor`, so edits act on the rule it supplies.
        if (!rule.branches.isEmpty()) {
            BranchCardBuilder branchCardFactory = new BranchCardBuilder(
                    ViewFactory.themedContext(this.activity), board, new BranchCardBuilder.BranchHost() {
                public String formatStep(String key) {
                    return AutomationEditor.this.describeAction(key);
                }

                public boolean isExpanded(String sceneId) {
                    return AutomationEditor.this.expandedIds.contains(sceneId);
                }

                public void setBranchEnabled(int branchIndex) {
                    AutomationEditor.this.switchStepEditor(rule, search, currentDialogRef,
                            (bound, onSaved) -> editBranchPlain(branchIndex, bound, onSaved));
                }

                public void openActions(String branchId) {
                    AutomationEditor.this.switchStepEditor(rule, search, currentDialogRef,
                            (bound, onSaved) -> connectStep(branchId, bound, onSaved));
                }

                public String describeCondition(AutomationStore.ConditionItem item) {
                    return AutomationEditor.this.describeCondition(item);
                }

                public void editBranch(int branchIndex, boolean atManageRoot) {
                    AutomationEditor.this.switchStepEditor(rule, search, currentDialogRef,
                            (bound, onSaved) -> editBranchWith(branchIndex, atManageRoot, bound, onSaved));
                }

                public void manageBranches() {
                    AutomationEditor.this.switchStepEditor(rule, search, currentDialogRef,
                            AutomationEditor.this::showManageBranches);
                }

                private void editBranchPlain(int branchIndex, AutomationStore.Rule bound, Runnable onSaved) {
                    AutomationEditor.this.openBranch(bound, branchIndex, false, true, onSaved);
                }

                private void connectStep(String success, AutomationStore.Rule bound, Runnable onSaved) {
                    AutomationEditor.this.addStepConnection(bound, success, null, onSaved);
                }

                private void editBranchWith(int branchIndex, boolean atManageRoot, AutomationStore.Rule bound, Runnable onSaved) {
                    AutomationEditor.this.editBranch(bound, branchIndex, atManageRoot, onSaved);
                }
            });
            branchCardFactory.buildBranches(rule);
        }
        buildStepRows(rule, board, search, currentDialogRef);
        board.onDragCancelled = () -> showFinishEditHint();
        board.linkListener = (type, index) -> showRuleText(rule, type, index);
        board.linkValidator = (flowType, movedType, movedSelected) -> validateInput(rule, search, currentDialogRef,
                flowType, movedType, movedSelected);
        LinearLayout zoomTools = ViewFactory.createRow(this.activity);
        zoomTools.setGravity(Gravity.CENTER_VERTICAL);
        int tp = ViewFactory.dpToPx(this.activity, 8);
        zoomTools.setPadding(tp, tp, tp, tp);
        zoomTools.setElevation(ViewFactory.dpToPx(this.activity, 2));
        zoomTools.setBackground(
                FlowEditorView.createRoundedBackground(colorOf(R.color.surface),
                        colorOf(R.color.line),
                        ViewFactory.dpToPx(this.activity, 16)));
        TextView zoomLabel = newSecondaryText("100%", R.dimen.car_text_secondary);
        zoomLabel.setGravity(Gravity.CENTER);
        board.onTransformChanged = () -> updateVolumeText(board, zoomLabel);
        zoomTools.addView(createClickableText("−", () -> setAlphaDim(board)),
                new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 64), ViewFactory.dpToPx(this.activity, 64)));
        zoomTools.addView(zoomLabel, new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 76), -2));
        zoomTools.addView(createClickableText("＋", () -> enlargeText(board)),
                new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 64), ViewFactory.dpToPx(this.activity, 64)));
        zoomTools.addView(createClickableText("原字号", board::resetZoom),
                new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 120),
                        ViewFactory.dpToPx(this.activity, 64)));
        TextView tool3 = createClickableText("显示全部",
                board::fitContent);
        LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 144),
                ViewFactory.dpToPx(this.activity, 64));
        labelParam.leftMargin = ViewFactory.dpToPx(this.activity, 18);
        zoomTools.addView(tool3, labelParam);
        zoomTools.addView(createClickableText("自动整理", board::clearPositions),
                new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.activity, 144),
                        ViewFactory.dpToPx(this.activity, 64)));
        HorizontalScrollView toolScroll = new HorizontalScrollView(this.activity);
        toolScroll.setContentDescription("画布缩放工具");
        toolScroll.setHorizontalScrollBarEnabled(true);
        toolScroll.setFillViewport(false);
        toolScroll.addView(zoomTools, new FrameLayout.LayoutParams(-2, -2));
        FrameLayout.LayoutParams zoomParam = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.END);
        zoomParam.leftMargin = pad;
        zoomParam.rightMargin = pad;
        zoomParam.bottomMargin = ViewFactory.dpToPx(this.activity, 18);
        workspace.addView(toolScroll, zoomParam);
        // The gesture hint overlay is added only in landscape. Its visibility follows workspace
        // layout changes relative to the zoom tools.
        if (landscapeEditor) {
            TextView hintText = newSecondaryText("拖动画布 · 双指缩放 · 长按移动节点", R.dimen.car_text_secondary);
            hintText.setTextColor(hintColor);
            FrameLayout.LayoutParams hintLayout = new FrameLayout.LayoutParams(-2,
                    ViewFactory.dpToPx(this.activity, 52), Gravity.BOTTOM | Gravity.START);
            hintLayout.leftMargin = pad;
            hintLayout.bottomMargin = ViewFactory.dpToPx(this.activity, 18);
            workspace.addView(hintText, hintLayout);
            workspace.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight,
                                                 oldBottom) -> updateLabelVisibility(hintText, workspace, zoomTools, pad, view,
                    left,
                    top,
                    right,
                    bottom,
                    oldLeft,
                    oldTop,
                    oldRight,
                    oldBottom));
        }
        root.addView(status);
        // Confirm label priority: pending gesture first, then manual rules, then all other rule
        // types.
        String actionHint = this.pendingGesture != null ? "加入这个手势" : ("manual".equals(rule.type) ? "保存场景" : "保存并暂停");
        // Reuse path: only the body and the confirm handler change. The handler closes over
        // `existing` rather than the holder.
        if (existing != null && existing.isShowing()) {
            LinearLayout bodyHost = (LinearLayout) existing.findViewById(R.id.full_page_body);
            bodyHost.removeAllViews();
            bodyHost.addView(root, new LinearLayout.LayoutParams(-1, -1));
            TextView confirm = (TextView) existing.findViewById(R.id.full_page_ok);
            confirm.setText(actionHint);
            confirm.setOnClickListener(v -> onConfirmClick(rule, search, status, existing, v));
        } else {
            MainActivity.ConfirmCallback showAction = () -> validateFromChoices(rule, search, status, currentDialogRef);
            DialogWrapper dlg = showDialogTracked("吉+ · 流程画布", "点击节点编辑 · 拖动空白平移 · 双指缩放", root,
                    actionHint, "返回", showAction);
            currentDialogRef[0] = dlg;
            if (dlg != null) {
                // Swap the page's scroll container for a plain body so the canvas fills the page
                ScrollView dialogRoot = (ScrollView) dlg.findViewById(R.id.full_page_scroll);
                LinearLayout dialogBody = (LinearLayout) dialogRoot.getParent();
                int rootIndex = dialogBody.indexOfChild(dialogRoot);
                ViewGroup.LayoutParams rootParams = dialogRoot.getLayoutParams();
                ((ViewGroup) root.getParent()).removeView(root);
                dialogBody.removeView(dialogRoot);
                LinearLayout content = ViewFactory.createColumn(this.activity);
                // The reuse path in `openEditor` looks up this id to swap the body in place.
                // Without it, the next rebuild of a showing page fails its lookup.
                content.setId(R.id.full_page_body);
                content.addView(root, new LinearLayout.LayoutParams(-1, -1));
                // Inserted at the scroll view's old index with its old layout params, so the body
                // keeps its place between the header and the actions row.
                dialogBody.addView(content, rootIndex, rootParams);
            }
        }
        // If no dialog could be shown, none of the page wiring below runs and `currentDialog`
        // becomes null.
        DialogWrapper showing = currentDialogRef[0];
        currentDialog = showing;
        if (showing != null) {
            LinearLayout dialogActions = (LinearLayout) showing.findViewById(R.id.full_page_actions);
            TextView cancelButton = (TextView) currentDialogRef[0].findViewById(R.id.full_page_cancel);
            TextView confirmButton = (TextView) currentDialogRef[0].findViewById(R.id.full_page_ok);
            // Re-adds only cancel and confirm, in that order, dropping anything else the page put
            // in the actions row.
            dialogActions.removeAllViews();
            dialogActions.addView(cancelButton);
            dialogActions.addView(confirmButton);
            styleEditButtons(currentDialogRef[0], rule, search, status, new boolean[]{false});
            buildFlowPage(currentDialogRef[0], rule, search, typeLabel, status, landscapeEditor);
            bindConditionField(currentDialogRef[0], rule, search);
            LinearLayout actions = (LinearLayout) currentDialogRef[0].findViewById(R.id.full_page_actions);
            View pageAction = currentDialogRef[0].findViewById(R.id.full_page_root);
            View pageContent = (View) currentDialogRef[0].findViewById(R.id.full_page_back).getParent();
            Runnable orientationUpdate = () -> updateLayoutVisibility(pageAction,
                    pageContent, actions, nodeDrawer);
            android.view.View.OnLayoutChangeListener orientationListener = (view, left, top, right, bottom, oldLeft,
                                                                            oldTop, oldRight,
                                                                            oldBottom) -> runIgnoringArgs(orientationUpdate,
                    view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            pageAction.addOnLayoutChangeListener(orientationListener);
            dialogManager = new ChipPanel(this.activity, chipHost, () -> {
                board.requestLayout();
            }, new RuleDialogCallback(this, nodeDrawer, currentDialogRef, actions, typeLabel, rule, search, orientationUpdate));
            dialogManager.setActivePanel(currentDialogRef[0]);
            ChipPanel chipManager = dialogManager;
            currentDialogRef[0].setOnKeyListener((dialog, keyCode, event) -> onBackKey(chipManager, dialog, keyCode, event));
            ((TextView) currentDialogRef[0].findViewById(R.id.full_page_back)).setOnClickListener(
                    v -> onBackClick(chipManager, v));
            // Cleanup is tied to the root leaving the window. This covers both closing the page
            // and a rebuild clearing the body, which detaches the old root.
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    pageAction.removeOnLayoutChangeListener(orientationListener);
                    nodeDrawer.dispose();
                    chipManager.dismissAll();
                }
            });
            // One-shot flag, cleared before posting so a later rebuild does not open the trigger
            // editor again. It is posted so it runs after the page is laid out, and only if the
            // dialog is still showing.
            if (openTriggerOnShow) {
                openTriggerOnShow = false;
                root.post(() -> runIfShowing(currentDialogRef, addTriggerAction));
            }
        }
    }

    /**
     * Returns the application label for the resolved package name. If the lookup throws, the
     * resolved name itself is returned.
     */
    private String appLabel(String packageRef) {
        String label = PackageNames.resolve(packageRef);
        try {
            label = activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(label, 0))
                    .toString();
        } catch (Exception e) {
            // Not installed or not visible: fall back to the package name
        }
        return label;
    }

    /**
     * Exports only the current car model's log. "clipboard" is the value of
     * `Context.CLIPBOARD_SERVICE`.
     */
    private void copyExecutionLog() {
        String log = new ExecutionLog(activity).export(CarModels.getCurrent().id);
        ((ClipboardManager) activity.getSystemService("clipboard"))
                .setPrimaryClip(ClipData.newPlainText("自动执行日志", log));
        showToast("当前车型执行日志已复制");
    }

    private TextView newSecondaryText(String text, int sizeRes) {
        TextView view = ViewFactory.createText(activity, text);
        TextStyler.applyTextSize(view, sizeRes);
        return view;
    }

    /**
     * Raw types: every element must be an `AutomationStore.Rule`, or the loop throws
     * `ClassCastException`. Ids already in the set are left as is. `runnable` runs once, after all
     * ids are added.
     */
    private static void markRulesAndRun(List list, Set set, Runnable runnable, View view) {
        for (AutomationStore.Rule rule : (List<AutomationStore.Rule>) list) {
            set.add(rule.ruleId);
        }
        runnable.run();
    }
}
