package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.lanvevio.jiplus.RuleStore.Rule;
import com.lanvevio.jiplus.TileGrid.DragState;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Builds the automation editor UI: the scene summary card, the condition check, the device-trigger
 * editor, the vehicle-status picker, and the drop target for drag-to-delete.
 */
final class AutomationEditor {
    private final Activity activity;
    private final FunctionCatalog store;
    private final RuleStore ruleStore;
    private final KnobService knobService;
    private LinearLayout rootLayout;
    private Runnable onClose;
    private BooleanSupplier enabledCheck;
    private boolean ready;
    private Consumer<String> logSink;
    private DialogWrapper currentDialog;
    private long editVersion;
    private RuleConsumer pendingGesture;
    private DialogWrapper activeDialog;
    private final Map<String, CardModel> actionCache = new HashMap<>();
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    private final Set<String> seenKeys = new HashSet<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    private final Deque<DialogWrapper> dialogStack = new ArrayDeque<>();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, TextView> labelViews2;
    private boolean showDialog;

    interface TriggerCallback {

        void accept(RuleStore.Condition condition);
    }

    private interface TextCallback {

        void onText(String text);
    }

    /**
     * Holds the four strings that applyLabels copies into a rule.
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


    /**
     * Local state for branch-reorder drags. Its type keeps them apart from the DragState used by
     * tile drags.
     */
    private static final class IndexHolder {
        final int index;

        IndexHolder(int index) {
            this.index = index;
        }
    }

    private LinearLayout buildSceneCard(Rule rule) {
        LinearLayout card = ViewFactory.createColumn(activity);
        card.setBackgroundResource(R.drawable.bg_auto_scene_card);
        int pad = ViewFactory.dpToPx(activity, 24);
        card.setPadding(pad, pad, pad, pad);

        LinearLayout headerRow = ViewFactory.createRow(activity);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView headerIcon = new ImageView(ViewFactory.themedContext(activity));
        headerIcon.setImageResource(R.drawable.ic_equalizer);
        headerIcon.setColorFilter(activity.getResources().getColor(R.color.auto_when), PorterDuff.Mode.SRC_IN);
        headerRow.addView(headerIcon, new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 40), ViewFactory.dpToPx(activity, 40)));
        TextView headerTitle = ViewFactory.createDialogTitle(activity, "这条场景会这样运行");
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = ViewFactory.dpToPx(activity, 10);
        headerRow.addView(headerTitle, titleParams);
        card.addView(headerRow);

        LinearLayout.LayoutParams treeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        treeParams.topMargin = ViewFactory.dpToPx(activity, 20);
        card.addView(buildBranchSection(rule), treeParams);

        LinearLayout.LayoutParams inspectParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inspectParams.topMargin = ViewFactory.dpToPx(activity, 20);
        card.addView(buildInspectRow(rule), inspectParams);

        LinearLayout hintRow = ViewFactory.createRow(activity);
        hintRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView hintIcon = new ImageView(ViewFactory.themedContext(activity));
        hintIcon.setImageResource(R.drawable.ic_brightness);
        hintIcon.setColorFilter(activity.getResources().getColor(R.color.auto_branch), PorterDuff.Mode.SRC_IN);
        hintRow.addView(hintIcon, new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 22), ViewFactory.dpToPx(activity, 22)));
        TextView hintText = ViewFactory.createSecondaryText(activity, "小贴士：点击左侧任一栏可修改对应步骤的条件或动作。");
        LinearLayout.LayoutParams hintTextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        hintTextParams.leftMargin = ViewFactory.dpToPx(activity, 8);
        hintRow.addView(hintText, hintTextParams);
        LinearLayout.LayoutParams hintRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintRowParams.topMargin = ViewFactory.dpToPx(activity, 16);
        card.addView(hintRow, hintRowParams);

        String bindingSummary = BindingSummary.getBindingText(activity, rule);
        // The binding block appears only when the rule has at least one binding.
        if (!bindingSummary.isEmpty()) {
            card.addView(ViewFactory.createSecondaryText(activity, "当前引用：\n" + bindingSummary + "\n修改共用规则会影响这些引用。"));
        }
        // Manual scenes never show the master-switch warning. Other scenes show it only while the
        // master switch for their vehicle is off.
        if (!"manual".equals(rule.type) && !ruleStore.isMasterEnabled(rule.vehicle)) {
            card.addView(ViewFactory.createBodyText(activity, "总开关当前关闭。保存并开启后，仍需在列表开启总开关才会自动运行。"));
        }
        if (!rule.importSource.isEmpty()) {
            card.addView(ViewFactory.createSecondaryText(activity, "来源：" + rule.importSource + " 导入 · 条件与动作均可修改"));
        }
        return card;
    }

    private void applyScene(Rule rule, boolean enable, Runnable refresh) {
        confirmEntry(rule, enable, refresh);
    }

    private void showConditionCheck(Rule rule) {
        if (knobService == null) {
            showToast("后台还没有准备好，请稍后重试");
            return;
        }
        // The check runs on a clone, so reading live values never changes the rule being edited.
        // editVersion is captured when the dialog opens and passed to every load, including
        // retries.
        Rule clone = cloneNode(rule);
        long revision = editVersion;
        LinearLayout contentView = ViewFactory.createColumn(activity);
        // These one-element arrays let the retry lambda and the dialog share state that is set
        // after the lambda is built.
        DialogWrapper[] currentDialog = new DialogWrapper[1];
        boolean[] waiting = new boolean[1];
        AutomationEditor editor = this;
        Runnable retry = () -> editor.loadVehicleState(waiting, contentView, clone, currentDialog, revision);
        // The dialog is assigned before the first retry.run(), so the first load already sees it
        // in currentDialog[0].
        currentDialog[0] = createCardWithAction("检查条件（不执行动作）", "读取当前值，核对组合与分支", contentView, "重新检查", "返回", () -> runAndDismiss(retry));
        retry.run();
    }

    private void finishDrag(DragState state) {
        confirmDeleteRule(state.label, state.key);
    }

    private static void setChoice(ConditionGroup group, Runnable action, DialogInterface dialog, int choiceIndex) {
        // Choice index 1 sets orLogic; any other index clears it.
        group.orLogic = choiceIndex == 1;
        action.run();
    }

    private static boolean sendWaitInput(TextCallback callback, EditText input) {
        try {
            // The stored text is "automation-wait:" followed by the parsed seconds. A parse
            // failure is shown on the field, and false reports that the input was rejected.
            callback.onText("automation-wait:" + DelayValues.parseDelaySeconds(input.getText().toString().trim()));
            return true;
        } catch (IllegalArgumentException e) {
            input.setError(e.getMessage());
            return false;
        }
    }

    private boolean saveSceneName(EditText nameField, Rule rule, EditText nameInput, TextView titleView) {
        String newName = nameField.getText().toString().trim();
        if (newName.isEmpty()) {
            nameField.setError("请填写场景名称");
            return false;
        }
        try {
            // The rename is written to the store only when no gesture is pending and the rule
            // already has a positive revision. The new revision returned by renameScene replaces
            // the old one. If the store throws, the error goes on the field and no local state
            // changes.
            if (pendingGesture == null && rule.revision > 0) {
                rule.revision = ruleStore.renameScene(rule.ruleId, rule.vehicle, rule.revision, newName);
            }
        } catch (Exception e) {
            nameField.setError(e.getMessage());
            return false;
        }
        // Local fields are updated only after the store accepted the name, or when nothing needed
        // storing.
        nameInput.setText(newName);
        rule.name = newName;
        titleView.setText(newName);
        // The page is rebuilt only when the rename was written to the store.
        if (pendingGesture == null && rule.revision > 0) {
            rebuildPage();
        }
        return true;
    }

    /**
     * Handles drag events for reordering branches. Any drag whose local state is not an
     * IndexHolder gets false, which leaves tile drags from TileGrid to the delete target. For
     * reorder drags it returns true for every event, not only the drop, so this view keeps getting
     * events for that drag.
     */
    private static boolean handleReorderDrop(Rule rule, int index, Runnable[] rebuildRef, View dragView, DragEvent event) {
        if (!(event.getLocalState() instanceof IndexHolder)) {
            return false;
        }
        if (event.getAction() == DragEvent.ACTION_DROP) {
            // Move the dragged branch to the drop target's position
            int fromIndex = ((IndexHolder) event.getLocalState()).index;
            // A fromIndex outside the current branch list is ignored, and no rebuild happens.
            if (fromIndex >= 0 && fromIndex < rule.branches.size()) {
                // The branch is removed before it is inserted, so index is a position in the
                // shortened list. For example, with [A, B, C], dragging index 0 onto index 2 gives
                // [B, C] and then [B, C, A]. index must be in 0..size after the removal, or add
                // throws.
                RuleStore.ActionSlot slot = rule.branches.remove(fromIndex);
                rule.branches.add(index, slot);
                rebuildRef[0].run();
            }
        }
        return true;
    }

    private void pasteAttributeId(EditText target) {
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboardManager == null ? null : clipboardManager.getPrimaryClip();
        // A missing clipboard service, a null clip and an empty clip all produce the same field
        // error.
        if (clip == null || clip.getItemCount() == 0) {
            target.setError("剪贴板没有属性 ID");
            return;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(activity);
        try {
            // Null clipboard text is parsed as "". Zero and negative IDs go through the same error
            // path as text that cannot be parsed.
            int value = EvccPropertyHelper.parseInt32(text == null ? "" : text.toString());
            if (value <= 0) {
                throw new NumberFormatException();
            }
            target.setText(String.valueOf(value));
            target.setSelection(target.length());
        } catch (NumberFormatException e) {
            target.setError("请在 EVCC 复制有效属性 ID，支持十进制或十六进制");
        }
    }

    private static void scrollSafely(ScrollView scrollView, int top) {
        // Scrolling is skipped when the view is detached, for example when a posted scroll arrives
        // after the dialog has closed.
        if (scrollView.isAttachedToWindow()) {
            scrollView.scrollTo(0, top);
        }
    }

    private static void setAlphaDim(FlowEditorView view) {
        view.zoomBy(0.8f);
    }

    private static void applyLabels(Rule rule, Runnable dismiss, ConditionSpec spec) {
        // spec.kind goes into rule.operator and spec.operator into rule.value2. The field names do
        // not line up, so keep this mapping when changing either class.
        rule.operator = spec.kind;
        rule.value = spec.value;
        rule.value2 = spec.operator;
        rule.valueLabel = spec.label;
        dismiss.run();
    }

    private void buildCarStatusPanel(String emptyMsg, TriggerCallback callback) {
        LinearLayout contentView = ViewFactory.createColumn(activity);
        TextView title = ViewFactory.createSecondaryText(activity, emptyMsg);
        title.setTextColor(ThemeUi.getAccentColor(activity));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        contentView.addView(title);
        TextView subtitle = ViewFactory.createDialogTitle(activity, "常用车辆状态");
        MenuRowStyler.applyTextSize(subtitle, R.dimen.car_text_card_title);
        contentView.addView(subtitle);
        contentView.addView(ViewFactory.createSecondaryText(activity, "先填写本车的 EVCC 属性 ID 或英文标识，验证后记住映射；不同车型分别保存。"));
        LinearLayout hint = ViewFactory.createRow(activity);
        hint.setBackgroundResource(R.drawable.bg_automation_info);
        int pad = ViewFactory.dpToPx(activity, 18);
        hint.setPadding(pad, pad, pad, pad);
        TextView icon = ViewFactory.createBodyText(activity, "●  按车型配置 · 使用前核对实时值");
        icon.setTextColor(ThemeUi.getAccentColor(activity));
        hint.addView(icon);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = ViewFactory.dpToPx(activity, 20);
        contentView.addView(hint, hintParams);
        // This slot starts empty and is filled once the whole dialog is shown. Option handlers
        // read it only later, when a tile is tapped.
        DialogWrapper[] currentDialog = new DialogWrapper[1];
        // In each section the four arrays are parallel: index i of each one describes the same
        // tile. They must all have the same length.
        addSectionWithOptions(contentView, "车辆状态", new String[]{"充电状态", "车辆速度", "车辆挡位", "车辆启动"}, new String[]{"充电状态", "车辆速度", "当前档位", "车辆启动"}, new int[]{R.drawable.ic_charging, R.drawable.ic_drive, R.drawable.ic_energy, R.drawable.ic_power}, new int[]{R.drawable.bg_icon_well_green, R.drawable.bg_icon_well_blue, R.drawable.bg_icon_well_blue, R.drawable.bg_icon_well_purple}, currentDialog, callback);
        addSectionWithOptions(contentView, "续航里程", new String[]{"车辆油量", "车辆电量"}, new String[]{"剩余油量", "剩余电量"}, new int[]{R.drawable.ic_fuel, R.drawable.ic_battery}, new int[]{R.drawable.bg_icon_well_blue, R.drawable.bg_icon_well_green}, currentDialog, callback);
        addSectionWithOptions(contentView, "天气环境", new String[]{"车外温度", "车内温度"}, new String[]{"车外温度", "车内温度"}, new int[]{R.drawable.ic_temperature, R.drawable.ic_temperature}, new int[]{R.drawable.bg_icon_well_orange, R.drawable.bg_icon_well_orange}, currentDialog, callback);
        addSectionWithOptions(contentView, "更多常用状态", new String[]{"车门", "空调", "主驾有人", "副驾有人"}, new String[]{"车门", "空调", "主驾占用", "副驾占用"}, new int[]{R.drawable.ic_door, R.drawable.ic_ac, R.drawable.ic_seat, R.drawable.ic_seat}, new int[]{R.drawable.bg_icon_well_orange, R.drawable.bg_icon_well_green, R.drawable.bg_icon_well_purple, R.drawable.bg_icon_well_purple}, currentDialog, callback);
        AutomationEditor editor = this;
        addTile(contentView, "其他车辆状态", "输入中文、英文或属性 ID；仍只使用本车实时目录", () -> editor.showNamePicker(callback));
        String dialogTitle = emptyMsg;
        String dialogSubtitle = CarSession.getCurrent().modelName + " · 当前车型";
        currentDialog[0] = showDialogTracked(dialogTitle, dialogSubtitle, contentView, null, "返回", null);
    }

    private static void setTextIfChanged(TextView view, String newValue) {
        // Skipping setText when the text is unchanged avoids firing text watchers and resetting
        // the selection for no reason.
        if (!newValue.contentEquals(view.getText())) {
            view.setText(newValue);
        }
    }

    private void addActionButton(LinearLayout parent, String label, boolean primary, Runnable action) {
        TextView button = ViewFactory.createButton(activity, label, primary);
        MenuRowStyler.applyTextSize(button, R.dimen.car_text_body);
        button.setMinHeight(ViewFactory.dpToPx(activity, 72));
        button.setPadding(
                ViewFactory.dpToPx(activity, 18),
                ViewFactory.dpToPx(activity, 12),
                ViewFactory.dpToPx(activity, 18),
                ViewFactory.dpToPx(activity, 12)
        );
        // Zero width with weight 1 makes every action button in the row share the width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewFactory.getDimenPixelSize(activity, R.dimen.car_btn_height),
                1
        );
        params.setMargins(0, 0, ViewFactory.dpToPx(activity, 10), 0);
        parent.addView(button, params);
        button.setOnClickListener(view -> runOnClick2(action, view));
    }

    private void showEventEditor(Rule rule, Runnable onDelete) {
        LinearLayout contentView = ViewFactory.createColumn(activity);
        contentView.addView(ViewFactory.createBodyText(activity,
                (rule.bleName.isEmpty() ? rule.bleAddress : rule.bleName) + " · " + rule.bleAddress));
        EditText buttonField = ViewFactory.createTextField(activity, "按键号（0 表示任意键）");
        EditText windowField = ViewFactory.createTextField(activity, "事件窗口（毫秒）");
        buttonField.setText(String.valueOf(rule.bleButton));
        windowField.setText(String.valueOf(rule.bleWindowMs));
        contentView.addView(ViewFactory.createSecondaryText(activity, "按键号 0～8"));
        contentView.addView(buttonField);
        Spinner clickField = new Spinner(ViewFactory.themedContext(activity));
        clickField.setAdapter(new ArrayAdapter<>(ViewFactory.themedContext(activity), android.R.layout.simple_spinner_dropdown_item, new String[]{"单击", "双击", "长按"}));
        // -1 means long press, 2 means double click, anything else single click
        clickField.setSelection(rule.bleClicks == -1 ? 2 : (rule.bleClicks == 2 ? 1 : 0));
        contentView.addView(clickField);
        contentView.addView(ViewFactory.createSecondaryText(activity, "事件窗口 500～10000 毫秒"));
        contentView.addView(windowField);
        // These ranges must match the hint texts above: buttons 0 to 8, and a window of 500 to
        // 10000 ms.
        FormValidator.addIntRangeCheck(contentView, buttonField, 0, 8, "按键号请填写 0～8");
        FormValidator.addIntRangeCheck(contentView, windowField, 500, 10000, "事件窗口请填写 500～10000 毫秒");
        AutomationEditor editor = this;
        showDialog2("修改设备触发参数", "保留原设备地址和配对信息；更换绑定可从\u201c我的设备\u201d进入", contentView, "完成", "取消", () -> editor.applyKeyWindowInput(buttonField, windowField, rule, clickField, onDelete));
    }

    private View buildInspectRow(Rule rule) {
        LinearLayout row = ViewFactory.createRow(activity);
        row.setBackgroundResource(R.drawable.bg_auto_inspect);
        int pad = ViewFactory.dpToPx(activity, 16);
        row.setPadding(pad, pad, pad, pad);
        row.setClickable(true);
        row.setFocusable(true);

        ImageView icon = new ImageView(ViewFactory.themedContext(activity));
        icon.setImageResource(R.drawable.ic_info);
        icon.setColorFilter(activity.getResources().getColor(R.color.auto_when), PorterDuff.Mode.SRC_IN);
        row.addView(icon, new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 40), ViewFactory.dpToPx(activity, 40)));

        LinearLayout textColumn = ViewFactory.createColumn(activity);
        textColumn.addView(ViewFactory.createDialogTitle(activity, "检查条件（不执行动作）"));
        textColumn.addView(ViewFactory.createSecondaryText(activity, "只读取当前状态，查看预计执行路径；不会执行动作"));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = ViewFactory.dpToPx(activity, 14);
        row.addView(textColumn, textParams);

        TextView arrow = ViewFactory.createDialogTitle(activity, "›");
        arrow.setTextColor(activity.getResources().getColor(R.color.auto_when));
        row.addView(arrow, new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 36), ViewGroup.LayoutParams.MATCH_PARENT));
        AutomationEditor editor = this;
        row.setOnClickListener(view -> editor.onEditClicked(rule, view));
        return row;
    }

    // Drop target for dragging a tile out to delete it; ignored while cross-grid dragging is on
    private boolean onDragEvent(View view, DragEvent event) {
        if (!(event.getLocalState() instanceof DragState)) {
            return false;
        }
        DragState state = (DragState) event.getLocalState();
        // While cross-grid dragging is on, this returns false even for ACTION_DRAG_STARTED.
        // Android then sends this view no further events for that drag, so the delete region stays
        // hidden.
        if (state.grid.crossDragEnabled) {
            return false;
        }
        switch (event.getAction()) {
            // Returning true here is what signs this view up for the LOCATION, ENTERED, DROP and
            // ENDED events that follow.
            case DragEvent.ACTION_DRAG_STARTED:
                showDeleteRegion();
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                view.setScaleX(1.015f);
                view.setScaleY(1.08f);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                view.setScaleX(1f);
                view.setScaleY(1f);
                return true;
            case DragEvent.ACTION_DROP:
                view.setScaleX(1f);
                view.setScaleY(1f);
                AutomationEditor editor = this;
                // The delete confirmation is posted rather than run inline, so it opens after the
                // drop callback has returned. Deletion is never immediate; finishDrag only asks
                // for confirmation.
                mainHandler.post(() -> editor.finishDrag(state));
                return true;
            // Scale is reset here as well as on DROP and EXITED, because a drag can end without
            // ever dropping on this view.
            case DragEvent.ACTION_DRAG_ENDED:
                view.setScaleX(1f);
                view.setScaleY(1f);
                hideEmptyHint();
                return true;
            default:
                return false;
        }
    }

}
