/*
 * Builds a searchable list of automation rules grouped by group. The constructor sorts rules into
 * buckets in first-seen order and adds a search field, a summary line and expand/collapse-all
 * buttons. rebuild() then redraws the list whenever the query or the collapse state changes.
 * Groups are items of an outer sortable BoundDeviceRow that can be reordered by dragging, and rule
 * cards go into per-group grids created by the listener. Group sections and a remove-from-group
 * zone act as drop targets for moving a rule. Collapsed group ids persist in SharedPreferences
 * under a key for each groupKey. Store changes go through listener.refresh(), because the buckets
 * are computed once.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class AutomationGroupView {
    /**
     * Callbacks supplied by the host screen: grid and card creation, the dragging flag, full
     * refresh, errors, the group editor and query changes.
     */
    interface Listener {
        BoundDeviceRow createGrid(List<String> ids, boolean interactive);

        void bindItem(BoundDeviceRow grid, AutomationStore.Rule item);

        void clearItems();

        void setDragging(boolean dragging);

        void refresh();

        void showError(String message);

        void openGroupEditor(AutomationStore.GroupInfo group);

        void onQueryChanged(String query);
    }

    private final Activity activity;
    private final AutomationStore repository;
    private final String groupKey;
    private final Listener listener;
    private final SharedPreferences prefs;
    private final String prefsKey;
    private final LinearLayout listContainer;
    private final TextView summaryView;
    /**
     * Loaded from preferences and written back whole on every change.
     */
    private final Set<String> collapsedIds;
    /**
     * Inner rule grids from the last rebuild; onDrag ignores drags from any other grid.
     */
    private final Set<BoundDeviceRow> dropTargets = new HashSet<>();
    /**
     * Filled once by the constructor, so later store changes only appear after listener.refresh().
     */
    private final List<GroupBucket> groups = new ArrayList<>();
    /**
     * Enabled only while the query is blank.
     */
    private final List<TextView> bulkButtons = new ArrayList<>();
    private String query;
    /**
     * Set after a successful group reorder; the refresh waits until the drag ends so the grid is
     * not replaced mid-drag.
     */
    private boolean pendingSort;

    private int dp(int value) {
        return ViewFactory.dpToPx(activity, value);
    }

    private TextView makeButton(String text, Runnable action) {
        TextView button = ViewFactory.createButton(activity, text, false);
        MenuRowStyler.applyTextSize(button, R.dimen.car_text_body);
        button.setMinHeight(dp(64));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void saveCollapsed() {
        // A fresh copy is written on each save.
        prefs.edit().putStringSet(prefsKey, new HashSet<>(collapsedIds)).apply();
    }

    private void setAllCollapsed(boolean collapsed) {
        // Does nothing if the current car model no longer matches groupKey. Only named groups are
        // affected.
        if (!groupKey.equals(CarModels.getCurrent().id)) {
            return;
        }
        for (GroupBucket bucket : groups) {
            if (bucket.group != null) {
                if (collapsed) {
                    collapsedIds.add(bucket.group.id);
                } else {
                    collapsedIds.remove(bucket.group.id);
                }
            }
        }
        saveCollapsed();
        rebuild();
    }

    private void toggleCollapsed(GroupBucket bucket) {
        if (!groupKey.equals(CarModels.getCurrent().id)) {
            return;
        }
        // add() returns false when the id is already present, so this toggles.
        if (!collapsedIds.add(bucket.group.id)) {
            collapsedIds.remove(bucket.group.id);
        }
        saveCollapsed();
        rebuild();
    }

    private void manageGroup(GroupBucket bucket) {
        listener.openGroupEditor(bucket.group);
    }

    /**
     * Handles drag events for one drop target. orderSnapshot and moved are one-element arrays
     * owned by that target, so its state survives between events.
     */
    private boolean onDrag(
            String[] orderSnapshot,
            boolean[] moved,
            Drawable normalBackground,
            String targetGroupId,
            View view,
            DragEvent event
    ) {
        if (!(event.getLocalState() instanceof BoundDeviceRow.DragState)) {
            return false;
        }

        BoundDeviceRow.DragState drag = (BoundDeviceRow.DragState) event.getLocalState();
        // Accepts only rule drags from this view's inner grids; the group-order grid has
        // crossDragEnabled set, so its drags are rejected.
        if (drag.grid.crossDragEnabled || !dropTargets.contains(drag.grid)) {
            return false;
        }

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Remember the order so a drop can detect changes made meanwhile.
                orderSnapshot[0] = repository.describeOrder(groupKey);
                moved[0] = false;
                return true;

            case DragEvent.ACTION_DRAG_ENTERED:
                view.setBackground(ThemeColors.createChipBackground(view.getContext(), 12));
                return true;

            case DragEvent.ACTION_DRAG_EXITED:
                view.setBackground(normalBackground);
                return true;

            case DragEvent.ACTION_DROP:
                try {
                    // The drop is refused if the car model changed or the store order differs from
                    // the snapshot taken at drag start; the message shows through showError.
                    if (!groupKey.equals(CarModels.getCurrent().id)
                            || !orderSnapshot[0].equals(repository.describeOrder(groupKey))) {
                        throw new IllegalStateException("分组列表已改变，请重新拖动");
                    }
                    AutomationStore.GroupInfo current = repository.loadGroupInfo(groupKey, drag.label);
                    // Dropping onto the rule's current group does nothing; a null target means
                    // ungrouped, so an ungrouped rule dropped on the removal zone is a no-op.
                    if (Objects.equals(current == null ? null : current.id, targetGroupId)) {
                        return true;
                    }
                    repository.moveToGroup(groupKey, Collections.singletonList(drag.label), targetGroupId);
                    moved[0] = true;
                    view.announceForAccessibility(targetGroupId == null ? "已移出分组" : "已加入分组");
                    return true;
                } catch (Exception error) {
                    listener.showError(error.getMessage());
                    return true;
                }

            // The refresh is posted only when the drag ends, after the background is restored.
            case DragEvent.ACTION_DRAG_ENDED:
                view.setBackground(normalBackground);
                if (moved[0]) {
                    moved[0] = false;
                    view.post(listener::refresh);
                }
                return true;

            default:
                break;
        }
        // Other actions, such as location updates, are accepted without effect.
        return true;
    }

    private void setupDropTarget(View view, String targetGroupId) {
        // Each target gets its own arrays, because the lambda can only capture effectively final
        // references.
        final String[] orderSnapshot = {""};
        final boolean[] moved = {false};
        // Captured once so highlighting can be undone on exit and end.
        Drawable normalBackground = view.getBackground();
        view.setOnDragListener((targetView, event) -> onDrag(
                orderSnapshot,
                moved,
                normalBackground,
                targetGroupId,
                targetView,
                event
        ));
    }

    /**
     * Tears down all views, drop targets and the listener's item bindings, then recreates them
     * from groups, query and collapsedIds.
     */
    private void rebuild() {
        listContainer.removeAllViews();
        dropTargets.clear();
        listener.clearItems();

        // A query of " Home " becomes "home" and matches rule or group names case-insensitively.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (TextView button : bulkButtons) {
            button.setEnabled(needle.isEmpty());
        }
        // The removal zone exists only while not searching.
        if (needle.isEmpty()) {
            View targetHint = makeButton("拖到这里移出分组", AutomationGroupView::noop);
            targetHint.setClickable(false);
            targetHint.setContentDescription("移出分组投放区");
            targetHint.setBackgroundResource(R.drawable.bg_card_inner);
            listContainer.addView(targetHint, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            setupDropTarget(targetHint, null);
        }

        // Taken now and again at drag start; saveOrder refuses to write if the store order changed
        // in between.
        final String[] orderSnapshot = {repository.describeOrder(groupKey)};
        BoundDeviceRow groupGrid = new BoundDeviceRow(
                ViewFactory.themedContext(activity),
                1,
                new BoundDeviceRow.SortCallback() {
                    @Override
                    public void setDragActive(boolean active) {
                        listener.setDragging(active);
                        // The snapshot is refreshed as a drag begins; when the drag ends after a
                        // saved reorder, one refresh is posted.
                        if (active) {
                            orderSnapshot[0] = repository.describeOrder(groupKey);
                        } else if (pendingSort) {
                            pendingSort = false;
                            listContainer.post(listener::refresh);
                        }
                    }

                    @Override
                    public void saveOrder(List<String> itemIds) throws Exception {
                        if (!groupKey.equals(CarModels.getCurrent().id)
                                || !orderSnapshot[0].equals(repository.describeOrder(groupKey))) {
                            throw new IllegalStateException("分组列表已改变，请重新排序");
                        }
                        // Stored at once, but the view rebuild waits for setDragActive(false).
                        repository.reorderGroups(groupKey, itemIds);
                        pendingSort = true;
                    }

                    @Override
                    public void showError(String message) {
                        listener.showError(message);
                    }
                });
        // Marks this grid so onDrag rejects its drags as rule drops.
        groupGrid.crossDragEnabled = true;
        groupGrid.setDragEnabled(needle.isEmpty());
        groupGrid.setContentDescription("自动化分组排序");
        listContainer.addView(groupGrid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        int totalItems = 0;
        int visibleItems = 0;
        for (GroupBucket bucket : groups) {
            // totalItems counts every rule, visibleItems only matches. With 12 rules and 2
            // matches, the summary reads found 2 / 12.
            totalItems += bucket.items.size();
            List<AutomationStore.Rule> items = new ArrayList<>();
            for (AutomationStore.Rule item : bucket.items) {
                String label = item.name;
                String groupName = bucket.group == null ? "" : bucket.group.name;
                if (needle.isEmpty()
                        || label.toLowerCase(Locale.ROOT).contains(needle)
                        || groupName.toLowerCase(Locale.ROOT).contains(needle)) {
                    items.add(item);
                }
            }
            visibleItems += items.size();
            if (items.isEmpty()) {
                continue;
            }

            // Collapse is ignored while searching, so matches stay visible.
            boolean collapsed = needle.isEmpty()
                    && bucket.group != null
                    && collapsedIds.contains(bucket.group.id);
            LinearLayout section = ViewFactory.createColumn(activity);
            // The ungrouped bucket is keyed by an empty id in the outer grid.
            groupGrid.addItem(section, bucket.group == null ? "" : bucket.group.id);
            if (bucket.group != null) {
                section.setBackgroundResource(R.drawable.bg_card_inner);
                section.setPadding(dp(10), dp(6), dp(10), dp(10));

                LinearLayout header = ViewFactory.createRow(activity);
                header.setGravity(Gravity.CENTER_VERTICAL);
                section.addView(header, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                // The arrow appears only without a query, and the count is the group's total, not
                // the filtered number.
                TextView title = makeButton(
                        (needle.isEmpty() ? (collapsed ? "▸ " : "▾ ") : "") + bucket.group.name
                                + "（" + bucket.items.size() + "）",
                        () -> toggleCollapsed(bucket));
                title.setClickable(needle.isEmpty());
                title.setFocusable(needle.isEmpty());
                title.setContentDescription((collapsed ? "展开分组：" : "收起分组：") + bucket.group.name);
                title.setGravity(Gravity.CENTER_VERTICAL);
                MenuRowStyler.applyTextSize(title, R.dimen.car_text_card_title);
                header.addView(title, new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                ));
                // The title is the drag handle for reordering groups.
                groupGrid.bindDragSource(title, section, bucket.group.name);
                if (needle.isEmpty()) {
                    setupDropTarget(section, bucket.group.id);
                }

                View manageButton = makeButton("管理", () -> manageGroup(bucket));
                manageButton.setContentDescription("管理分组：" + bucket.group.name);
                header.addView(manageButton, new LinearLayout.LayoutParams(
                        dp(96),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                // A collapsed group shows a count of active rules and skips its grid, so it has no
                // cards. Manual rules count when not devicePaused, and other rules count when
                // enabled.
                if (collapsed) {
                    int enabled = 0;
                    for (AutomationStore.Rule item : bucket.items) {
                        if ("manual".equals(item.type) ? !item.devicePaused : item.enabled) {
                            enabled++;
                        }
                    }
                    TextView hidden = ViewFactory.createSecondaryText(
                            activity,
                            enabled + " 条未暂停 · 收起不影响运行"
                    );
                    MenuRowStyler.applyTextSize(hidden, R.dimen.car_text_secondary);
                    hidden.setPadding(dp(8), 0, 0, dp(6));
                    section.addView(hidden);
                    continue;
                }
            } else if (groups.size() > 1) {
                TextView header = ViewFactory.createSecondaryText(
                        activity,
                        "未分组（" + bucket.items.size() + "）"
                );
                header.setPadding(dp(4), dp(6), 0, dp(10));
                section.addView(header);
                if (needle.isEmpty()) {
                    setupDropTarget(section, null);
                }
            }

            List<String> ids = new ArrayList<>();
            for (AutomationStore.Rule item : items) {
                ids.add(item.ruleId);
            }
            // The grid is interactive only without a query and is registered so onDrag accepts its
            // drags.
            BoundDeviceRow grid = listener.createGrid(ids, needle.isEmpty());
            dropTargets.add(grid);
            section.addView(grid, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            for (AutomationStore.Rule item : items) {
                listener.bindItem(grid, item);
            }
        }

        summaryView.setText(needle.isEmpty()
                ? "共 " + totalItems + " 条 · 长按卡片排序，长按组名调整组顺序"
                : "找到 " + visibleItems + " / " + totalItems + " 条 · 清除搜索后可排序");
        // Also shown when there are no rules at all.
        if (visibleItems == 0) {
            listContainer.addView(ViewFactory.createBodyText(activity, "没有匹配的场景，试试其他名称或清除搜索。"));
        }
    }

    private static void noop() {
    }

    private static void clearText(EditText field) {
        field.setText("");
    }

    private static final class GroupBucket {
        final AutomationStore.GroupInfo group;
        final List<AutomationStore.Rule> items = new ArrayList<>();

        GroupBucket(AutomationStore.GroupInfo group) {
            this.group = group;
        }
    }

    AutomationGroupView(
            Activity activity,
            LinearLayout root,
            AutomationStore repository,
            String groupKey,
            List<AutomationStore.Rule> rules,
            String query,
            Listener listener
    ) {
        this.activity = activity;
        this.repository = repository;
        this.groupKey = groupKey;
        this.query = query;
        this.listener = listener;
        prefs = activity.getSharedPreferences("settings_ui", Context.MODE_PRIVATE);
        // Collapse state is kept separately for each groupKey.
        prefsKey = "automation_collapsed/" + groupKey;
        collapsedIds = new HashSet<>(
                prefs.getStringSet(prefsKey, Collections.emptySet())
        );
        // LinkedHashMap keeps groups in the order their first rule appears; ungrouped rules share
        // one bucket with a null group.
        Map<String, GroupBucket> buckets = new LinkedHashMap<>();
        for (AutomationStore.Rule rule : rules) {
            // One store lookup per rule.
            AutomationStore.GroupInfo group = repository.loadGroupInfo(groupKey, rule.ruleId);
            String key = group == null ? "" : group.id;
            GroupBucket bucket = buckets.get(key);
            if (bucket == null) {
                bucket = new GroupBucket(group);
                buckets.put(key, bucket);
            }
            bucket.items.add(rule);
        }
        groups.addAll(buckets.values());

        LinearLayout searchRow = ViewFactory.createRow(activity);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(searchRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        EditText search = ViewFactory.createTextField(activity, "搜索场景或分组名称");
        search.setSingleLine(true);
        search.setText(query);
        MenuRowStyler.applyTextSize(search, R.dimen.car_text_body);
        searchRow.addView(search, new LinearLayout.LayoutParams(
                0,
                dp(72),
                1f
        ));

        // Emptying the field fires the watcher, which rebuilds with a blank query.
        TextView clearButton = makeButton("清除", () -> clearText(search));
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                dp(80),
                dp(72)
        );
        clearParams.leftMargin = dp(8);
        searchRow.addView(clearButton, clearParams);

        LinearLayout summaryRow = ViewFactory.createRow(activity);
        summaryRow.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(summaryRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        summaryView = ViewFactory.createSecondaryText(activity, "");
        MenuRowStyler.applyTextSize(summaryView, R.dimen.car_text_secondary);
        summaryRow.setOrientation(LinearLayout.VERTICAL);
        summaryRow.addView(summaryView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        summaryView.setGravity(Gravity.CENTER_VERTICAL);

        boolean hasNamedGroup = false;
        for (GroupBucket bucket : groups) {
            if (bucket.group != null) {
                hasNamedGroup = true;
                break;
            }
        }
        // Bulk buttons exist only when at least one named group is present.
        if (hasNamedGroup) {
            bulkButtons.add(makeButton("展开全部", this::expandAll));
            bulkButtons.add(makeButton("收起全部", this::collapseAll));

            FlowLayout bulkButtonRow = new FlowLayout(ViewFactory.themedContext(activity));
            for (TextView button : bulkButtons) {
                bulkButtonRow.addView(button);
            }
            summaryRow.addView(bulkButtonRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        listContainer = ViewFactory.createColumn(activity);
        root.addView(listContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence source, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence source, int start, int before, int count) {
                // Each keystroke updates query, notifies the host and rebuilds the whole list.
                AutomationGroupView.this.query = source.toString();
                listener.onQueryChanged(source.toString());
                rebuild();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Draws the initial list once the container exists.
        rebuild();
    }

    private void expandAll() {
        setAllCollapsed(false);
    }

    private void collapseAll() {
        setAllCollapsed(true);
    }
}
