package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Drives the scene list and editor sheets. Open sheets are tracked in sheetStack, at most one run
 * sheet is kept per scene id in runSheets, and pickerEntries lives only as long as pickerSheet is
 * open.
 */
final class ActionStore {
    private TextView headerView;
    private boolean controllableOnly;
    private SheetHost sheetHost;
    private Sheet pickerSheet;
    private DragFrame dragFrame;
    private Consumer<String> textCallback;
    private SceneConsumer draftConsumer;
    private Sheet editorSheet;
    private LinearLayout listLayout;
    private final Map<String, PickerEntry> pickerEntries = new HashMap<>();
    private final Map<String, Sheet> runSheets = new HashMap<>();
    private final Deque<Sheet> sheetStack = new ArrayDeque<>();
    private String filterText = "";
    private final Map<String, TextView> statusLabels;
    private final Map<String, TextView> detailLabels;
    private final Map<String, String> runMessages;
    private String selectedKey;
    private final Runnable refreshTask;
    final Activity activity;
    final KnobService knobService;
    private final PropertyCatalog catalog;
    private final SceneStore sceneStore;

    interface ConditionCallback {
        void onCondition(ConditionChoice choice);
    }

    interface PropertyCallback {
        void onProperty(SceneStore.Property property);
    }

    interface SceneConsumer {
        void accept(SceneStore.Scene scene) throws Exception;
    }

    private enum Section {
        WHEN,
        LOGIC,
        BRANCH,
        THEN,
        ELSE,
        SETTINGS
    }

    private static final class SummaryPart {
        final String text;
        final PartKind kind;

        SummaryPart(String text, PartKind kind) {
            this.text = text;
            this.kind = kind;
        }
    }

    private enum PartKind {
        MODE,
        JOIN,
        ITEM,
        THEN,
        ELSE
    }

    private static final class ConditionChoice {
        final String operator;
        final String value;
        final String value2;
        final String label;

        ConditionChoice(String operator, String value, String value2, String label) {
            this.operator = operator;
            this.value = value;
            this.value2 = value2;
            this.label = label;
        }
    }

    private static final class StepIndex {
        final int index;

        StepIndex(int index) {
            this.index = index;
        }
    }

    /**
     * A `which` of 0 delivers a null choice, with no condition asked. Any other choice opens the
     * condition dialog.
     */
    private void onChangeModeChosen(SceneStore.Scene scene, SceneStore.Property property, Runnable onDone,
            DialogInterface dialog, int which) {
        Consumer<ConditionChoice> consumer = choice -> applyChangeCondition(scene, property, onDone, choice);
        if (which == 0) {
            ChoiceRelay.deliver(consumer, null);
        } else {
            // reuse the scene's current change filter as the starting point
            boolean hasFilter = scene.changeFilter;
            askCondition(property, "\u7c73\u5bb6\u53d8\u5316\u540e\u6ee1\u8db3\u4ec0\u4e48\u6761\u4ef6",
                    hasFilter ? scene.changeOperator : "eq",
                    hasFilter ? scene.changeValue : "", hasFilter ? scene.changeValue2 : "", false,
                    choice -> ChoiceRelay.deliver(consumer, choice));
        }
    }

    /**
     * A negative branchIndex means a new branch is being added. The draft is a one-element array
     * so that the tile actions always see the current draft, even after it is replaced.
     */
    private void renderBranchEditor(LinearLayout layout, int branchIndex, SceneStore.Scene[] draft,
            Runnable[] rerender, SceneStore.Scene scene) {
        layout.removeAllViews();
        String conditionTitle = branchIndex < 0 ? "\u6dfb\u52a0\u5206\u652f\u6761\u4ef6" : "\u5206\u652f\u6761\u4ef6";
        String conditionSummary = branchIndex < 0 && draft[0].conditions().isEmpty()
                && draft[0].extraConditions.isEmpty()
                ? "\u70b9\u51fb\u8bbe\u7f6e\u5224\u65ad\u6761\u4ef6\uff1b\u7559\u7a7a\u8868\u793a\u603b\u662f\u6ee1\u8db3"
                : describeConditions(draft[0]);
        addTile(layout, conditionTitle, conditionSummary, () -> editBranchConditions(draft, rerender));
        addTile(layout, branchIndex < 0 ? "\u6dfb\u52a0\u5206\u652f\u52a8\u4f5c" : "\u5206\u652f\u52a8\u4f5c",
                summarizeActions(draft[0].actions,
                        "\u70b9\u51fb\u6dfb\u52a0\u6ee1\u8db3\u6761\u4ef6\u540e\u6267\u884c\u7684\u52a8\u4f5c"),
                () -> editBranchActions(draft, rerender));
        addTile(layout, "\u4e0d\u6ee1\u8db3\u65f6\u6267\u884c",
                summarizeActions(draft[0].elseActions, "\u4e0d\u8bbe\u7f6e\u5219\u4ec0\u4e48\u4e5f\u4e0d\u505a"),
                () -> editBranchElseActions(draft, rerender));
        // This hint appears only when the first branch is being added to a scene that has none
        // yet.
        if (branchIndex < 0 && scene.branches.isEmpty()) {
            layout.addView(UiKit.hint(activity,
                    "\u539f\u6ee1\u8db3\u52a8\u4f5c\u5df2\u5e26\u5165\u672c\u5206\u652f\uff1b\u539f\u4e0d\u6ee1\u8db3\u52a8\u4f5c\u5c06\u5728\u5206\u652f\u4e0d\u6ee1\u8db3\u65f6\u6267\u884c\u3002\u5916\u5c42\u6267\u884c\u6761\u4ef6\u4fdd\u7559\uff1b\u8bfb\u53d6\u5931\u8d25\u4ecd\u505c\u6b62\u3002\u4fdd\u5b58\u573a\u666f\u540e\u751f\u6548\u3002"));
        }
        layout.addView(UiKit.footnote(activity,
                "\u6ca1\u6709\u6761\u4ef6\u8868\u793a\u76f4\u63a5\u6ee1\u8db3\uff1b\u53d6\u6d88\u4f1a\u653e\u5f03\u672c\u5206\u652f\u6b64\u6b21\u4fee\u6539\u3002"));
    }

    private void onOpenScene(SceneStore.Scene scene, Runnable onDone) {
        openScene(scene, onDone);
    }

    /**
     * The list is reopened only when scenes remain. On failure the message is stored in error[0]
     * before onError runs, so the handler can read it.
     */
    private void deleteScene(SceneStore.Scene scene, Sheet[] sheet, String[] error, Runnable onError) {
        try {
            sceneStore.delete(scene.id);
            sheet[0].dismiss();
            if (!sceneStore.list().isEmpty()) {
                showSceneList();
            }
        } catch (Exception e) {
            error[0] = e.getMessage();
            onError.run();
        }
    }

    /**
     * Returns the drop label, or null when the drop is refused. The same checks run for the hover
     * preview and the final drop, so a label is shown only for a move that ActionMover accepts.
     */
    private String describeDrop(ReorderList list, SceneStore.Scene scene, String section, Runnable onMoved,
            ReorderList.DragState state, String target, boolean commit) {
        // A list from an earlier render is no longer attached, so drags that belong to it are
        // ignored.
        if (state.list == list && list.isAttachedToWindow()) {
            String targetSection = DropTargets.section(target);
            if (!ActionSections.contains(scene, targetSection)) {
                return null;
            }
            // The row tag is the shared int[] position that renderActionSteps sets on each row.
            int fromIndex = ((int[]) state.item.getTag())[0];
            int requestedIndex = DropTargets.index(target);
            // a negative index means "append to the end of the target section"
            int toIndex = requestedIndex < 0 ? ActionSections.steps(scene, targetSection).size() : requestedIndex;
            if (!ActionMover.problems(scene, section, fromIndex, targetSection, toIndex).isEmpty()) {
                return null;
            }
            // The label counts steps from 1. For example, appending to a section with 3 steps
            // gives toIndex 3, shown as step 4.
            String label = "\u79fb\u81f3 " + ActionSections.title(scene, targetSection) + " \u00b7 \u7b2c "
                    + (toIndex + 1) + " \u6b65";
            if (commit) {
                // The move is posted rather than run here, so it happens after the current drag
                // event has been handled.
                dragFrame.post(() -> performMove(scene, section, fromIndex, targetSection, toIndex, onMoved));
            }
            return label;
        }
        return null;
    }

    private void editActionAt(String section, int index, SceneStore.Scene scene, Runnable onDone) {
        // The same list instance is passed on, so replaceAction writes into the scene's own
        // section.
        List steps = ActionSections.steps(scene, section);
        editAction(scene, (String) steps.get(index), action -> replaceAction(steps, index, onDone, action));
    }

    private void editConditionsAfterName(SceneStore.Scene scene, EditText nameField, Sheet[] sheet) {
        commitNameThen(scene, nameField, sheet, (saved, onDone) -> editConditions(saved, onDone));
    }

    private void updateExpectedValue(EditText valueField, String[] operator, SceneStore.Property property,
            boolean stateOnly, List options, String[] chosenLabel, List optionLabels, TextView status,
            List chips) {
        String value = valueField.getText().toString().trim();
        boolean valid = false;
        try {
            SceneStore.checkValue(operator[0], value, "");
            // These are the same checks as confirmExpectedValue, so the chips and status text
            // agree with what Done will accept.
            if (EvccChecks.applies(property)) {
                EvccChecks.validate(new SceneStore.Condition(property, operator[0], value, "", ""));
            }
            valid = true;
        } catch (Exception e) {
            // an invalid value leaves nothing selected
        }
        // For a non-empty value, every failed check shows this same last message.
        String problem = value.isEmpty()
                ? stateOnly ? "\u8bf7\u5148\u9009\u62e9\u9884\u671f\u72b6\u6001"
                : "\u8bf7\u9009\u62e9\u9884\u671f\u72b6\u6001\u6216\u586b\u5199\u9884\u671f\u503c"
                : "\u9884\u671f\u503c\u6700\u591a 256 \u4e2a\u5b57\u7b26";
        // Only an exact match with an option selects a chip. A typed value that matches no option
        // leaves chosenLabel empty.
        int selected = options.indexOf(value);
        chosenLabel[0] = selected >= 0
                ? ((String) optionLabels.get(selected)).replace("\u5f53\u524d\u72b6\u6001\uff1a", "") : "";
        status.setText(valid
                ? new StringBuilder().append("\u5df2\u9009\u62e9\uff1a")
                .append(!chosenLabel[0].isEmpty() ? chosenLabel[0] : value)
                .append("\uff1b\u70b9\u51fb\u5b8c\u6210\u786e\u8ba4").toString() : problem);
        for (int index = 0; index < chips.size(); index++) {
            TextView chip = (TextView) chips.get(index);
            // A chip is highlighted only when the value is valid and it is the matching option.
            boolean chosen = valid && index == selected;
            chip.setSelected(chosen);
            chip.setBackgroundResource(chosen ? R.drawable.bg_automation_chip_selected
                    : R.drawable.bg_automation_card);
            chip.setTextColor(UiKit.themed(activity).getResources()
                    .getColor(chosen ? R.color.white : R.color.text));
        }
    }

    private void addPasteIdTile(LinearLayout layout, EditText idField) {
        addTile(layout, "\u7c98\u8d34\u5c5e\u6027 ID",
                "\u652f\u6301 EVCC \u590d\u5236\u7684\u5341\u8fdb\u5236\u6216\u5341\u516d\u8fdb\u5236 ID",
                () -> pasteId(idField));
    }

    private View addTile(LinearLayout layout, String title, String subtitle, Runnable action) {
        View tile = UiKit.tile(activity, layout, R.drawable.bg_tile_blue, TileIcons.forTitle(title), title,
                subtitle, clicked -> onTileClicked(action, clicked));
        ViewStyles.applyPress(tile);
        return tile;
    }

    public static void showConditionSection(ActionStore store, DragFrame frame, SceneStore.Scene scene,
            EditText nameField, Sheet[] sheet) {
        store.openConditionSection(frame, scene, nameField, sheet);
    }

    /**
     * A leaf adds one ITEM part. A group adds a MODE part and then its children with a JOIN part
     * between each pair, recursing into nested groups. For example, three leaf children give MODE,
     * item, JOIN, item, JOIN, item. An empty group adds a single placeholder ITEM.
     */
    private void collectSummaryParts(List<SummaryPart> parts, ConditionNode node) {
        SceneStore.Condition item = node.item;
        SummaryPart part;
        if (item != null) {
            part = new SummaryPart(describeCondition(item), PartKind.ITEM);
        } else {
            if (!node.children.isEmpty()) {
                parts.add(new SummaryPart(node.anyOf ? "\u4efb\u4e00\u6ee1\u8db3" : "\u5168\u90e8\u6ee1\u8db3",
                        PartKind.MODE));
                for (int index = 0; index < node.children.size(); index++) {
                    if (index > 0) {
                        parts.add(new SummaryPart(node.anyOf ? "\u6216" : "\u4e14", PartKind.JOIN));
                    }
                    collectSummaryParts(parts, node.children.get(index));
                }
                return;
            }
            part = new SummaryPart("\u672a\u8bbe\u7f6e\u72b6\u6001\u6761\u4ef6", PartKind.ITEM);
        }
        parts.add(part);
    }

    private void createScene() {
        // Open sheets are closed before the vehicle model check, so even a refused attempt leaves
        // none of them open.
        dismissAll();
        if (!VehicleProfiles.isSupported(VehicleProfiles.current().model)) {
            toast("\u8bf7\u5148\u9009\u62e9\u8f66\u578b\uff0c\u518d\u65b0\u5efa\u573a\u666f");
            return;
        }
        SceneStore.Scene scene = new SceneStore.Scene();
        scene.model = VehicleProfiles.current().model;
        scene.trigger = "";
        scene.name = "\u6211\u7684\u573a\u666f";
        openEditor(scene);
    }

    private TextView createClickableText(String label, Runnable action) {
        TextView view = UiKit.text(activity, label, false);
        ViewStyles.applyTextSize(view, R.dimen.car_text_body);
        view.setOnClickListener(clicked -> onTextClicked(action, clicked));
        return view;
    }

    private static void clearAndRun(Set set, Runnable action, View view) {
        set.clear();
        action.run();
    }

    private static boolean runAndConsume(Runnable action) {
        action.run();
        return true;
    }

    private boolean saveBranch(EditText nameField, SceneStore.Scene[] draft, int branchIndex, SceneStore.Scene scene,
            Runnable onSaved) {
        String name = nameField.getText().toString().trim();
        String message;
        // The name must be 1 to 100 characters after trimming.
        if (!name.isEmpty() && name.length() <= 100) {
            try {
                SceneStore.Branch branch = Branches.create(name, draft[0]);
                // A negative branchIndex appends a new branch. Otherwise the branch at that index
                // is replaced.
                if (branchIndex < 0) {
                    Branches.append(scene, branch);
                } else {
                    scene.branches.set(branchIndex, branch);
                }
                onSaved.run();
                return true;
            } catch (Exception e) {
                message = e.getMessage();
            }
        } else {
            message = "\u5206\u652f\u540d\u79f0\u8bf7\u586b\u5199 1\uff5e100 \u4e2a\u5b57";
        }
        toast(message);
        return false;
    }

    private boolean isReadyAnd(MainActivity.Gate gate) {
        // The gate is checked only when the vehicle is ready.
        return isVehicleReady() && gate.check();
    }

    private void confirmDeleteScene(SceneStore.Scene scene, Sheet[] sheet, String[] error, Runnable onError) {
        confirm("\u5220\u9664\u81ea\u52a8\u6267\u884c", scene.name,
                "\u5220\u9664\u540e\u4e0d\u518d\u81ea\u52a8\u6267\u884c\u3002",
                "\u5220\u9664", true, () -> deleteScene(scene, sheet, error, onError));
    }

    private void renderActionSteps(LinearLayout layout, List steps, TextView status, SceneStore.Scene scene,
            String section, Runnable[] rerender, Runnable onChanged) {
        layout.removeAllViews();
        // This is a snapshot of the order before any drag, handed to the reorder callback along
        // with the live list.
        ArrayList original = new ArrayList<>(steps);
        List rows = new ArrayList<>();
        ReorderList reorderList = new ReorderList(UiKit.themed(activity), 1,
                new StepReorderCallback(this, status, original, steps, rows));
        reorderList.setContentDescription("\u52a8\u4f5c\u6b65\u9aa4\u6392\u5e8f");
        layout.addView(reorderList, new LinearLayout.LayoutParams(-1, -2));
        for (int index = 0; index < steps.size(); index++) {
            // The position array is shared between the row tag and the row's actions, so the index
            // can be updated without rebuilding the row.
            int[] position = {index};
            View row = createActionRow(scene, section, steps, position, rerender[0], onChanged);
            row.setTag(position);
            row.setMinimumHeight(UiKit.dp(activity, 116));
            rows.add(row);
            reorderList.addItem(row, String.valueOf(index));
            // Both the whole row and its third child act as drag handles for the same row.
            reorderList.addHandle(row, row, describeAction((String) steps.get(index)));
            reorderList.addHandle(((LinearLayout) row).getChildAt(2), row, describeAction((String) steps.get(index)));
        }
        DragFrame frame = dragFrame;
        // Locked scenes get no drop handler. Each render replaces the handler left by the previous
        // one.
        if (frame != null && !scene.locked) {
            frame.dropHandler = (state, target, commit) ->
                    describeDrop(reorderList, scene, section, onChanged, state, target, commit);
        }
        // The step count footnote and the empty hint are mutually exclusive.
        if (!steps.isEmpty()) {
            layout.addView(UiKit.footnote(activity,
                    "\u5df2\u6dfb\u52a0 \u00b7 \u5171 " + steps.size()
                    + " \u4e2a\u52a8\u4f5c\uff08\u5f85\u4fdd\u5b58\uff09"));
        }
        if (steps.isEmpty()) {
            TextView emptyHint = UiKit.hint(activity,
                    "\u8fd9\u91cc\u8fd8\u6ca1\u6709\u52a8\u4f5c\uff1b\u53ef\u6dfb\u52a0\u6b65\u9aa4\uff0c\u4e5f\u53ef\u6309\u672c\u680f\u8bf4\u660e\u7559\u7a7a\u3002");
            emptyHint.setGravity(17);
            layout.addView(emptyHint, new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 108)));
        }
    }

    private void editActionAfterName(SceneStore.Scene scene, EditText nameField, Sheet[] sheet, String section,
            int index) {
        commitNameThen(scene, nameField, sheet, (saved, onDone) -> editActionAt(section, index, saved, onDone));
    }

    private void onSceneSelected(SceneStore.Scene scene) {
        openSceneDetail(scene);
    }

    private static void fillFromList(EditText field, List values, int index, View view) {
        field.setText((CharSequence) values.get(index));
    }

    private void runSceneNow(SceneStore.Scene scene, TextView status) {
        // The previous run message is cleared before anything else, even when the service is not
        // available and the run never starts.
        runMessages.remove(scene.id);
        if (knobService == null) {
            status.setText("\u540e\u53f0\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            return;
        }
        status.setText("\u6b63\u5728\u68c0\u67e5\u5e76\u8fd0\u884c\u2026");
        knobService.runScene(scene, result -> onRunFinished(scene, status, result));
    }

    public static void showActionSection(ActionStore store, DragFrame frame, SceneStore.Scene scene,
            EditText nameField, Sheet[] sheet) {
        store.openActionSection(frame, scene, nameField, sheet);
    }

    private void renameProperty(Sheet parent, SceneStore.Property property, PropertyCallback callback) {
        if (!isVehicleReady()) {
            return;
        }
        String model = VehicleProfiles.current().model;
        LinearLayout layout = UiKit.column(activity);
        EditText nameField = addNameField(layout, property);
        showSheet("\u5c5e\u6027\u4e2d\u6587\u540d\u79f0",
                "\u53ea\u6539\u53d8\u663e\u793a\u540d\u79f0\uff0c\u4e0d\u6539\u53d8\u5c5e\u6027\u548c\u5224\u65ad\u503c",
                layout, "\u7ee7\u7eed", "\u53d6\u6d88", () -> applyPropertyName(model, property, nameField, callback));
    }

    private void addBranch(SceneStore.Scene scene, Runnable onDone, String title) {
        editBranch(scene, onDone, title, null);
    }

    private boolean applyBatchOrganize(String model, Set selection, EditText input, Sheet[] sheet) {
        try {
            // The vehicle model is checked again because it may have changed while the sheet was
            // open. A mismatch organizes nothing and keeps the sheet open.
            if (!model.equals(VehicleProfiles.current().model)) {
                throw new IllegalStateException("\u8f66\u578b\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6279\u91cf\u6574\u7406");
            }
            sceneStore.organize(model, selection, input.getText().toString());
            Sheet shown = sheet[0];
            if (shown != null) {
                shown.dismiss();
            }
            refreshList();
            return true;
        } catch (Exception e) {
            toast(e.getMessage());
            return false;
        }
    }

    private void moveAction(SceneStore.Scene scene, String fromSection, int fromIndex, String toSection, int toIndex,
            Runnable onMoved) {
        try {
            // Only IllegalArgumentException becomes a toast. Other exceptions propagate to the
            // caller.
            ActionMover.move(scene, fromSection, fromIndex, toSection, toIndex);
            markSectionChanged(fromSection);
            // For a move within one section, the same section is marked twice.
            markSectionChanged(toSection);
            onMoved.run();
        } catch (IllegalArgumentException e) {
            toast(e.getMessage());
        }
    }

    private static void rebuildBranch(SceneStore.Scene scene, int index, SceneStore.Branch branch,
            SceneStore.Scene draft, Runnable onDone) {
        // The branch keeps its existing name and is rebuilt from the draft.
        scene.branches.set(index, Branches.create(branch.name, draft));
        onDone.run();
    }

    private void onSheetDismissed(Sheet sheet, DialogInterface dialog) {
        sheetStack.remove(sheet);
        // The picker's entries are dropped together with its sheet.
        if (sheet == pickerSheet) {
            pickerEntries.clear();
            pickerSheet = null;
        }
    }

    private void onRunSheetDismissed(Handler handler, Runnable poll, SceneStore.Scene scene, Sheet[] sheet,
            DialogInterface dialog) {
        handler.removeCallbacks(poll);
        // The entry is removed only if it still maps to this sheet, so a newer run sheet for the
        // same scene keeps its place.
        if (runSheets.get(scene.id) == sheet[0]) {
            runSheets.remove(scene.id);
        }
    }

    private void returnToSheet(Sheet[] sheet, Runnable[] rerender) {
        Sheet target = sheet[0];
        if (target != null && target.isShowing()) {
            if (hasSheetHost()) {
                sheetHost.restore(sheet[0]);
            }
            // close every sheet opened on top of this one
            List<Sheet> open = new ArrayList<>(sheetStack);
            int position = open.indexOf(sheet[0]);
            if (position >= 0) {
                for (int index = open.size() - 1; index > position; index--) {
                    open.get(index).dismiss();
                }
            }
            rerender[0].run();
        }
    }

    private void addActionTo(String section, SceneStore.Scene scene, Runnable onDone) {
        pickAction(scene, section, null, onDone);
    }

    private void addThenAction(SceneStore.Scene scene, Runnable onDone) {
        pickAction(scene, "then", null, onDone);
    }

    private static boolean confirmExpectedValue(EditText valueField, String[] operator, SceneStore.Property property,
            Runnable onInvalid, ConditionCallback callback, String[] chosenLabel) {
        String value = valueField.getText().toString().trim();
        try {
            SceneStore.checkValue(operator[0], value, "");
            if (EvccChecks.applies(property)) {
                EvccChecks.validate(new SceneStore.Condition(property, operator[0], value, "", ""));
            }
        } catch (Exception e) {
            onInvalid.run();
            return false;
        }
        // The edited flag is reset before the callback receives the choice.
        property.edited = false;
        callback.onCondition(new ConditionChoice(operator[0], value, "",
                chosenLabel[0].isEmpty() ? ValueLabels.describe(property, value, "") : chosenLabel[0]));
        return true;
    }

    private void editTriggerDefault(SceneStore.Scene scene, Runnable onDone) {
        editTrigger(scene, onDone, false);
    }

    private boolean saveScene(SceneStore.Scene scene, EditText nameField, TextView status, Sheet sheet) {
        try {
            // The trimmed name is written to the scene even when it is empty and the save is
            // refused.
            if ((scene.name = nameField.getText().toString().trim()).isEmpty()) {
                status.setText("\u8bf7\u7ed9\u8fd9\u6761\u573a\u666f\u8d77\u4e00\u4e2a\u540d\u5b57");
                return false;
            }
            // In draft mode the serialized scene is verified and handed to the consumer. The scene
            // is not persisted and its enabled flag is left unchanged.
            if (draftConsumer != null) {
                SceneStore.Scene.verify(scene.serialize());
                draftConsumer.accept(scene);
                closeEditor();
                toast("\u5df2\u52a0\u5165\u914d\u7f6e\u8349\u7a3f\uff0c\u8bf7\u5728\u8bbe\u5907\u64cd\u4f5c\u9875\u4fdd\u5b58");
                return true;
            }
            // A scene saved here is always stored disabled.
            scene.enabled = false;
            persistScene(scene);
            new SceneSync(activity).onSaved(scene.model, scene.id);
            closeEditor();
            refreshList();
            toast("manual".equals(scene.trigger) ? "\u573a\u666f\u5df2\u4fdd\u5b58"
                    : "\u5df2\u4fdd\u5b58\u5e76\u4fdd\u6301\u6682\u505c");
            return true;
        } catch (Exception e) {
            // An exception without a message gets a fixed fallback text.
            status.setText(e.getMessage() == null ? "\u914d\u7f6e\u8fd8\u6ca1\u586b\u5b8c\u6574" : e.getMessage());
            return false;
        }
    }

    private List<EvccPropertyRecord> filterRecords(List<EvccPropertyRecord> records) {
        List<EvccPropertyRecord> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // A null list yields an empty result.
        if (records != null) {
            for (EvccPropertyRecord record : records) {
                PropertyModel.Info info = PropertyMapper.infoOf(record);
                // keep each source/property/area combination only once
                if (record != null && record.descriptor != null && info != null
                        && (info.isControllable() || !controllableOnly && info.readable)
                        && seen.add(record.resolvedSource + "/" + record.descriptor.canonicalId + "/"
                        + record.descriptor.areaId)) {
                    result.add(record);
                }
            }
        }
        return result;
    }
}
