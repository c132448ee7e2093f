package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class AutomationController {
    private ListView listView;
    private ExecutionAdapter adapter;
    private int cardCount;
    private boolean editing;
    private EditSession editSession;
    private CanvasView canvasView;
    private Consumer<String> textConsumer;
    private DialogWrapper activeDialog;
    private TextView hintView;
    private String searchText = "";
    /**
     * Caches are keyed by string, so a repeated key replaces the earlier entry.
     */
    private final Map<String, CardModel> actionCache = new HashMap<>();
    private final Map<String, DialogWrapper> dialogsByKey = new HashMap<>();
    /**
     * Bound to the main looper, so work posted here runs on the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean autoScroll;
    final Activity activity;
    final KnobService service;
    private final FunctionCatalog store;
    private final RuleStore ruleStore;

    interface ResultCallback {
        void accept(ConditionSpec value);
    }

    private interface TextCallback {
        void onText(String value);
    }

    private interface ViewCallback {
        void apply(TextView view);
    }

    private enum NodeKind {
        WHEN,
        LOGIC,
        BRANCH,
        THEN,
        ELSE,
        SETTINGS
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
     * A condition as handed to picker callbacks, with kind, value, operator and display label.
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

    // Choice 1 runs the main action after the branches; choice 0 only when no branch matches.
    private static void setMainActionMode(RuleStore.Rule rule, Runnable[] refresh, DialogInterface dialog, int which) {
        rule.runMainAfterBranches = which == 1;
        // refresh is a one-slot holder. refresh[0] must be set before the dialog reports a choice.
        refresh[0].run();
    }

    private static void appendAndRun(List list, Runnable callback, String value) {
        // The value is added before the callback runs, so the callback sees the updated list.
        list.add(value);
        callback.run();
    }

    private void toggleAutoScroll(LinearLayout layout) {
        // XOR with true flips the flag.
        autoScroll ^= true;
        ((TextView) layout.getChildAt(0))
                .setText(new StringBuilder().append("\u81ea\u52a8\u6eda\u52a8\uff1a").append(autoScroll ? "\u5f00" : "\u5173")
                .toString());
        // Turning auto-scroll off leaves the current scroll position as it is.
        if (autoScroll) {
            scrollLogToEnd();
        }
    }

    private void attachTextEditor(RuleStore.Rule rule, EditText text, DialogWrapper[] dialogHolder) {
        switchStepEditor(rule, text, dialogHolder, (editedRule, onDone) -> applyRuleEdit(editedRule, onDone));
    }

    private void showHoldConditionDialog(String currentValue, RuleStore.Rule rule, String key, RuleStore.ConditionSlot slot) {
        openConditionPicker(slot, "\u8bbe\u7f6e\u6301\u7eed\u6ee1\u8db3\u7684\u6761\u4ef6", currentValue, "", "", "", false,
                spec -> applyHoldCondition(rule, slot, key, spec));
    }

    private void showFeaturePicker(RuleStore.Rule rule, String source, boolean autoPick, Runnable afterSelect) {
        List<FunctionCatalog.Entry> list = new ArrayList<>();
        for (FunctionCatalog.Entry entry : store.getEntries()) {
            // Feature entries under the key "outside_talk_hold" and known playback URIs are never
            // offered. Entries in the "property" category are offered only once they are ready.
            if (!"outside_talk_hold".equals(entry.key) && !PlaybackUri.isKnown(entry.key)
                    && (!"property".equals(entry.category) || entry.ready)) {
                list.add(entry);
            }
        }
        // An empty list never reaches the list dialog. Instead, a content dialog offers the
        // alternative that confirmRuleAction applies.
        if (list.isEmpty()) {
            ViewGroup group = ViewFactory.createColumn(activity);
            group.addView(ViewFactory.createBodyText(activity,
                    "\u8fd8\u6ca1\u6709\u53ef\u6267\u884c\u7684\u529f\u80fd\u3002\u4f60\u53ef\u4ee5\u5148\u7528\u6253\u5f00\u5e94\u7528\u5b8c\u6210\u8fd9\u6761\u89c4\u5219\uff1b\u4ee5\u540e\u5728\u529f\u80fd\u4e2d\u5fc3\u4e2d\u6dfb\u52a0\u5e76\u6d4b\u8bd5\u597d\u529f\u80fd\uff0c\u518d\u56de\u6765\u9009\u62e9\u3002"));
            showContentDialog("\u6682\u65e0\u53ef\u9009\u529f\u80fd",
                    "\u5df2\u7ecf\u9009\u62e9\u7684\u65f6\u95f4\u6216\u8f66\u8f86\u72b6\u6001\u4f1a\u4fdd\u7559", group,
                    "\u6539\u4e3a\u6253\u5f00\u5e94\u7528", "\u8fd4\u56de", () -> confirmRuleAction(rule, afterSelect));
            return;
        }
        // The list is reordered only when a source is given. Otherwise it keeps the catalog order.
        if (source != null && !source.isEmpty()) {
            Collections.sort(list, (first, second) -> compareEntries(source, first, second));
        }
        // A single best match is applied directly without showing the list.
        if (autoPick && !list.isEmpty() && compareMatch(list.get(0), source) == 0) {
            configureActionOptions(rule, list.get(0), afterSelect);
            return;
        }
        int size = list.size();
        String[] labels = new String[size];
        String[] subtitles = new String[list.size()];
        for (int i = 0; i < size; i++) {
            labels[i] = list.get(i).label;
            // Entries whose match result is 0 get the first subtitle, and all others get the
            // second.
            subtitles[i] = compareMatch(list.get(i), source) == 0 ? "\u63a8\u8350\u7528\u4e8e\u8fd9\u4e2a\u65b9\u6848"
                    : "\u4e0d\u4f1a\u6539\u53d8\u8bbe\u5907\u7ed1\u5b9a";
        }
        showListDialog("\u4ece\u529f\u80fd\u4e2d\u5fc3\u9009\u62e9",
                "\u9009\u62e9\u540e\u53ef\u786e\u8ba4\u5177\u4f53\u76ee\u6807\u503c", labels, subtitles,
                (dialog, which) -> applyChosenFunction(rule, list, afterSelect, dialog, which));
    }

    private void addSceneCard(LinearLayout layout, NodeKind kind, String iconText, String title, String subtitle, View content, Runnable onClick) {
        // The connector is added before every card except the first, so connectors only ever sit
        // between cards. cardCount also sets the first card's top margin, so it has to be zero
        // whenever the layout starts empty.
        if (cardCount > 0) {
            addConnector(layout);
        }
        cardCount++;
        LinearLayout card = new LinearLayout(activity);
        // Orientation 0 is horizontal and gravity 16 is center_vertical. Together they lay out
        // badge, text column and arrow in one row.
        card.setOrientation(0);
        card.setGravity(16);
        card.setBackgroundResource(com.lanvevio.jiplus.R.drawable.bg_auto_scene_card);
        int padding = ViewFactory.dpToPx(activity, 18);
        card.setPadding(padding, padding, padding, padding);
        card.setClickable(true);
        card.setFocusable(true);
        card.setMinimumHeight(ViewFactory.dpToPx(activity, 108));
        card.addView(createBadge(kind, iconText), new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 108), ViewFactory.dpToPx(activity, 96)));
        ViewGroup group = ViewFactory.createColumn(activity);
        group.addView(ViewFactory.createPropertyTitle(activity, title));
        // When content is given it replaces the subtitle, and the subtitle is ignored.
        if (content != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = ViewFactory.dpToPx(activity, 8);
            group.addView(content, params);
        } else if (subtitle != null && !subtitle.isEmpty()) {
            group.addView(ViewFactory.createCaption(activity, subtitle));
        }
        // Width 0 with weight 1.0 gives the text column all the space left between the fixed-width
        // badge and the 44dp arrow.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
        params.leftMargin = ViewFactory.dpToPx(activity, 18);
        card.addView(group, params);
        TextView arrow = ViewFactory.createPropertyTitle(activity, "\u203a");
        arrow.setGravity(17);
        arrow.setTextColor(activity.getResources().getColor(com.lanvevio.jiplus.R.color.text_secondary));
        card.addView(arrow, new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 44), -1));
        card.setOnClickListener(clicked -> execNoArgCallback(onClick, clicked));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        // Only the first card gets the 4dp top margin. Later cards rely on the connector for
        // spacing.
        cardParams.topMargin = cardCount == 1 ? ViewFactory.dpToPx(activity, 4) : 0;
        layout.addView(card, cardParams);
    }

    private void makeDraggable(View view, String key) {
        view.setContentDescription("\u957f\u6309\u62d6\u5165\u753b\u5e03\uff0c\u6216\u70b9\u9009\u6dfb\u52a0");
        // The drag starts on a long press, so a normal tap is left free for the click listener.
        view.setOnLongClickListener(pressed -> startDrag(key, pressed));
    }

    private void updateCanvasDescription(boolean editing) {
        View canvas = canvasView;
        if (canvas != null) {
            // The description follows the editing parameter, not the field of the same name.
            canvas.setContentDescription(editing
                    ? "\u6d41\u7a0b\u753b\u5e03\uff0c\u65c1\u8fb9\u6b63\u5728\u7f16\u8f91\u8282\u70b9\uff1b\u53ef\u7ee7\u7eed\u5e73\u79fb\u7f29\u653e"
                    : "\u6d41\u7a0b\u753b\u5e03\uff0c\u53ef\u70b9\u9009\u6216\u62d6\u5165\u8282\u70b9");
        }
    }

    private void showPermissionHelp() {
        LinearLayout layout = ViewFactory.createColumn(activity);
        layout.addView(ViewFactory.createBodyText(activity,
                "\u8f66\u8f86\u72b6\u6001\u8bfb\u4e0d\u5230\uff1a\u5148\u542f\u52a8 EVCC\uff0c\u5728\u5b83\u7684\u5f00\u653e API \u9875\u9762\u9009\u62e9\u5409+\uff0c\u5141\u8bb8\u8bfb\u53d6\u76ee\u5f55\u3001\u8bfb\u53d6\u5c5e\u6027\u3001\u76d1\u542c\u5c5e\u6027\uff0c\u4fdd\u5b58\u540e\u8fd4\u56de\u3002\u6253\u5f00\u9875\u9762\u5e76\u4e0d\u7b49\u4e8e\u5b8c\u6210\u6388\u6743\u3002"));
        addTile(layout, "\u53bb EVCC \u6388\u6743", "\u8fd4\u56de\u5409+\u540e\u4f1a\u91cd\u65b0\u68c0\u6d4b\u8fde\u63a5",
                () -> openEvccAuthorization());
        layout.addView(ViewFactory.createBodyText(activity,
                "\u81ea\u52a8\u6253\u5f00\u5e94\u7528\u88ab\u62e6\u4f4f\uff1a\u8bf7\u5728\u7cfb\u7edf\u4e2d\u5141\u8bb8\u5409+\u663e\u793a\u60ac\u6d6e\u7a97\uff0c\u7136\u540e\u8fd4\u56de\u8fd9\u6761\u89c4\u5219\uff0c\u91cd\u65b0\u70b9\u5f00\u542f\u3002"));
        addTile(layout, "\u53bb\u5141\u8bb8\u60ac\u6d6e\u7a97",
                "\u53ea\u6253\u5f00\u7cfb\u7edf\u8bbe\u7f6e\uff0c\u7531\u4f60\u624b\u52a8\u5141\u8bb8", () -> openOverlayPermission());
        layout.addView(ViewFactory.createBodyText(activity,
                "\u4ecd\u4e0d\u80fd\u6267\u884c\uff1a\u56de\u5230\u89c4\u5219\u770b\u5177\u4f53\u539f\u56e0\uff1b\u6ca1\u6709\u5339\u914d\u53d8\u5316\u3001\u6761\u4ef6\u4e0d\u6ee1\u8db3\u6216\u5409+\u540e\u53f0\u672a\u8fd0\u884c\u65f6\uff0c\u4e0d\u4f1a\u6267\u884c\u3002\u672a\u77e5\u5c5e\u6027\u4e0d\u8981\u731c\u6570\u503c\u3002"));
        showContentDialog("\u6388\u6743\u4e0e\u8fde\u63a5\u5e2e\u52a9", "\u5904\u7406\u540e\u56de\u5230\u89c4\u5219\u70b9\u5f00\u542f",
                layout, null, "\u8fd4\u56de\u89c4\u5219", null);
    }

    private void confirmRemoveFromGroup(Set set, String carKey, DialogWrapper[] dialogHolder) {
        // With an empty selection, only a toast is shown and no confirmation dialog opens.
        if (set.isEmpty()) {
            showToast("\u8bf7\u5148\u9009\u62e9\u81ea\u52a8\u6267\u884c");
            return;
        }
        showConfirm("\u5c06\u6240\u9009\u89c4\u5219\u79fb\u51fa\u5206\u7ec4\uff1f",
                "\u4fdd\u7559\u89c4\u5219\u548c\u542f\u505c\u72b6\u6001",
                "\u4ec5\u79fb\u51fa\u6240\u9009\u89c4\u5219\uff1b\u539f\u7ec4\u4e0d\u8db3\u4e24\u6761\u65f6\u81ea\u52a8\u89e3\u6563\uff0c\u5269\u4f59\u89c4\u5219\u4e5f\u4f1a\u4fdd\u7559\u3002",
                "\u79fb\u51fa\u5206\u7ec4", false, () -> removeFromGroup(carKey, set, dialogHolder));
    }

    private void onValueChosen(RuleStore.Rule rule, String key, List list, Runnable onChanged, DialogInterface dialog, int which) {
        // which indexes list directly, so list must hold Strings in the same order as the choices
        // shown.
        applySelectedValue(rule, key, (String) list.get(which), onChanged);
    }

    private boolean saveValues(EditText firstInput, EditText secondInput, RuleStore.Rule rule, Switch toggle, Runnable onSaved) {
        String first = firstInput.getText().toString().trim();
        String second = secondInput.getText().toString().trim();
        // Both values are checked after trimming, and each may be at most 256 characters. If
        // either is too long, nothing on the rule changes and false is returned.
        if (first.length() <= 256 && second.length() <= 256) {
            rule.primaryText = first;
            rule.secondaryText = second;
            // The switch state is saved only together with the two texts.
            rule.switchChecked = toggle.isChecked();
            onSaved.run();
            return true;
        }
        showToast("\u503c\u4e0d\u80fd\u8d85\u8fc7 256 \u4e2a\u5b57\u7b26");
        return false;
    }

    private void addParkPreset() {
        applyPreset("\u6302 P \u6321\u56de\u684c\u9762", "P \u6321", false);
    }

    private void chooseMainActionMode(RuleStore.Rule rule, Runnable[] refresh) {
        showChoiceDialog("\u4e3b\u52a8\u4f5c\u7684\u7528\u9014",
                "\u5207\u6362\u7528\u9014\u4f1a\u4fdd\u7559\u539f\u52a8\u4f5c\u5217\u8868\uff0c\u8bf7\u6838\u5bf9\u573a\u666f\u6458\u8981",
                new String[]{"\u6240\u6709\u5206\u652f\u5747\u4e0d\u6ee1\u8db3\u65f6\u6267\u884c",
                "\u5206\u652f\u7ed3\u675f\u540e\u7edf\u4e00\u6267\u884c"}, (dialog, which) -> setMainActionMode(rule, refresh, dialog, which));
    }

    private static void addAndRefresh(List list, Runnable callback, String value) {
        list.add(value);
        callback.run();
    }

    // Keeps the parent from stealing touches while the view is being dragged.
    private static boolean keepParentFromIntercept(View view, MotionEvent event) {
        // Masked action 0 is ACTION_DOWN. From the first touch on, the parent is asked not to
        // intercept, so a scrolling parent cannot take over the drag.
        if (event.getActionMasked() == 0) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Release on ACTION_UP (1) and also on ACTION_CANCEL (3). Without the cancel case, an
        // aborted gesture would leave the parent unable to intercept later touches.
        if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    private void showFinishEditHint() {
        showToast("\u8bf7\u5148\u5b8c\u6210\u6216\u53d6\u6d88\u5de6\u4fa7\u7f16\u8f91\uff0c\u518d\u62d6\u52a8\u8fde\u7ebf");
    }

    private static void deliverValue(TextCallback callback, ConditionSpec spec) {
        // Only the value is passed on. kind, operator and label are dropped.
        callback.onText(spec.value);
    }

    private void pickAppForCallback(TextCallback callback) {
        MainActivity mainActivity = ViewFactory.asMainActivity(activity);
        if (mainActivity == null) {
            return;
        }
        // The car key is read when the picker opens, so requestPlaylist receives the car that was
        // current at that moment.
        String carKey = CarSession.getCurrent().key;
        AppPicker.showPlaylistPicker(mainActivity, (name, packageName) -> requestPlaylist(carKey, callback, name, packageName));
    }

    private void scrollLogToEnd() {
        ListView view = listView;
        if (view != null) {
            // Posting defers the scroll until after the view's pending layout. The local copy
            // keeps the lambda from seeing a later change to listView.
            view.post(() -> scrollToBottom(view));
        }
    }

    public static void applyCheckedOptions(AutomationController controller, boolean[] checked, String[] labels, RuleStore.Rule rule, Runnable onChanged, DialogWrapper[] dialogHolder) {
        controller.toggleEntryEnabled(checked, labels, rule, onChanged, dialogHolder);
    }

    public static void applyRuleList(AutomationController controller, List list, CardModel card, DeviceRepository.DeviceEntry device, DeviceRepository repository, RuleStore.Rule rule, RuleStore.Rule parentRule, DialogWrapper[] dialogHolder, Runnable onChanged) {
        controller.showOrderEventPicker(list, card, device, repository, rule, parentRule, dialogHolder, onChanged);
    }

    private void attachDropListener(View view) {
        view.setOnDragListener((target, event) -> onCanvasDrag(target, event));
    }

    private void addConditionGroup(RuleStore.Rule rule, LinearLayout layout, ConditionNode root, ConditionNode group, ConditionNode parentGroup, int depth, String path, Runnable onChanged) {
        LinearLayout card = ViewFactory.createColumn(activity);
        card.setBackgroundResource(com.lanvevio.jiplus.R.drawable.bg_card_inner);
        int padding = ViewFactory.dpToPx(activity, 14);
        card.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = ViewFactory.dpToPx(activity, 12);
        layout.addView(card, params);
        String title = "\u6761\u4ef6\u7ec4 " + path;
        String logic = group.anyMatch ? "\u4efb\u4e00\u6ee1\u8db3\uff08\u6216\uff09" : "\u5168\u90e8\u6ee1\u8db3\uff08\u4e14\uff09";
        addTile(card, title, logic, () -> toggleGroupLogic(group, onChanged));
        for (int i = 0; i < group.children.size(); i++) {
            ConditionNode child = group.children.get(i);
            if (child.condition == null) {
                // A node without a condition is a nested group.
                addConditionGroup(rule, card, root, child, group, depth + 1, path + "." + (i + 1), onChanged);
            } else {
                int number = i + 1;
                // This copy of the loop index is effectively final, which lets the menu lambda
                // capture the row's position.
                int index = i;
                addNumberedRow(card, String.valueOf(number), number + " \u00b7 " + describeRule(child.condition),
                        "\u4fee\u6539\u3001\u79fb\u52a8\u6216\u79fb\u9664\u8fd9\u4e2a\u6761\u4ef6",
                        () -> showConditionMenu(child, onChanged, rule, group, index, path, depth));
            }
        }
        addSeparator(card);
        addTile(card, "\uff0b \u6dfb\u52a0\u6761\u4ef6\u5230\u7ec4 " + path,
                "\u9009\u62e9\u8f66\u8f86\u3001\u7c73\u5bb6\u6216\u672c\u573a\u666f\u72b6\u6001",
                () -> addConditionToGroup(root, rule, group, onChanged));
        // The limit of 8 counts change conditions across the whole root tree, not just this group.
        // Once the tree holds 8, the add tile disappears from every group.
        if (root.changeConditions().size() < 8) {
            addTile(card, "\uff0b \u6dfb\u52a0\u5c5e\u6027\u53d8\u5316\u6761\u4ef6\u5230\u7ec4 " + path,
                    "\u68c0\u67e5\u6700\u8fd1\u4e00\u6bb5\u65f6\u95f4\u5185\u662f\u5426\u53d1\u751f\u53d8\u5316",
                    () -> addChangeCondition(group, onChanged));
        }
        // Sub-group tiles appear only at depths 0 to 2, so a newly added sub-group sits at depth 3
        // at most.
        if (depth < 3) {
            addTile(card, "\uff0b \u6dfb\u52a0\u5b50\u6761\u4ef6\u7ec4\u5230 " + path,
                    "\u5b50\u7ec4\u53ef\u72ec\u7acb\u9009\u62e9\u5168\u90e8\u6ee1\u8db3\u6216\u4efb\u4e00\u6ee1\u8db3",
                    () -> addSubGroup(group, onChanged));
        }
        // Only the root group is drawn with a null parent. It gets no move or delete menu, so the
        // root cannot be removed.
        if (parentGroup != null) {
            addTile(card, "\u6574\u7406\u6761\u4ef6\u7ec4 " + path,
                    "\u79fb\u52a8\u3001\u5c55\u5f00\u6216\u5220\u9664\u8fd9\u4e00\u7ec4",
                    () -> showGroupMenu(path, parentGroup, group, onChanged));
        }
    }

    private void hideHint() {
        View hint = hintView;
        if (hint != null) {
            // Visibility 8 is View.GONE, so the hint also stops taking layout space.
            hint.setVisibility(8);
        }
    }

    private void deleteSelectedRules(String expectedCar, Set ruleIds, DialogWrapper[] dialogHolder) {
        try {
            // The car session may have changed while the batch dialog was open. Deleting then
            // would remove rule ids chosen under a different car, so the call aborts with a
            // message.
            if (!expectedCar.equals(CarSession.getCurrent().key)) {
                throw new IllegalStateException("\u8f66\u578b\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6279\u91cf\u6574\u7406");
            }
            int count = ruleStore.removeRules(ruleIds);
            // The dialog is dismissed before rebuildPage, so the rebuilt page is not left under
            // the stale selection dialog.
            DialogWrapper dialog = dialogHolder[0];
            if (dialog != null) {
                dialog.dismiss();
            }
            rebuildPage();
            showToast("\u5df2\u5220\u9664 " + count + " \u6761\u81ea\u52a8\u6267\u884c");
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    private void persistName(String key) {
        // The connection mode is synced against the step at index 0 for this key.
        canvasView.syncConnectionMode(key, RuleText.stepId(key, 0));
    }

    private static void emitDraft(ResultCallback callback, RuleStore.Condition condition) {
        // The rule condition's four fields are copied into a ConditionSpec, and the callback only
        // sees that spec.
        callback.accept(new ConditionSpec(condition.kind, condition.value, condition.operator, condition.label));
    }

    private void onEditRule(RuleStore.Rule rule) {
        editRule(rule);
    }

    private static void removeBranchAt(RuleStore.Rule rule, int index, Runnable[] refresh) {
        // index must be a valid branch position, or remove throws. The refresh runs only after a
        // successful removal.
        rule.branches.remove(index);
        refresh[0].run();
    }

    private static void appendToListAndRun(List list, Runnable callback, String value) {
        list.add(value);
        callback.run();
    }

    private void onItemSelected(AdapterView parent, View view, int position, long id) {
        showExecutionDetail(adapter.getItem(position));
    }

    private void connectSteps(RuleStore.Rule rule, String from, String to) {
        applyLinkResult(RuleText.linkSteps(rule, from, to));
    }

    private static void applyTemplateText(EditText text, DialogInterface dialog, int which) {
        // which must be 0 to 3, matching the four template texts.
        text.setText((new String[]{"\u8bf7\u6ce8\u610f\u5b89\u5168", "\u8bb0\u5f97\u5e26\u597d\u968f\u8eab\u7269\u54c1",
                "\u4f11\u606f\u4e00\u4e0b\u518d\u51fa\u53d1",
                "\u5145\u7535\u5b8c\u6210\uff0c\u8bf7\u53ca\u65f6\u79fb\u8f66"})[which]);
    }
}
