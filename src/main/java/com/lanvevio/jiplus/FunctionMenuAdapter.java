/*
 * List adapter for a function-picking menu whose rows mix String headers with
 * FunctionCatalog.Binding entries and which tracks the selected function ids. Data is loaded once,
 * lazily, by ensureLoaded when items, the selection or visibility is first touched. getCount
 * reports no rows until setVisible(true). Tapping an entry toggles its id in selectedKeys and
 * updates that row's checked look in place, and getSelectedKeys hands out a copy of the set.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FunctionMenuAdapter extends BaseAdapter {
    private final Activity activity;
    private final DeviceRepository resolver;
    private final FunctionCatalog store;
    private final String vehicleType;
    private final List<FunctionCatalog.Binding> items = new ArrayList<>();
    /**
     * Unique ids in insertion order; initially filled from the functions already enabled for the
     * vehicle.
     */
    private final Set<String> selectedKeys = new LinkedHashSet<>();
    /**
     * String rows are group headers or the empty-state message; all other rows are Binding
     * entries.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * loaded makes ensureLoaded run once; visible gates getCount.
     */
    private boolean loaded, visible;

    FunctionMenuAdapter(Activity activity, DeviceRepository resolver, FunctionCatalog store, String vehicleType) {
        this.activity = activity; this.resolver = resolver; this.store = store; this.vehicleType = vehicleType;
    }

    List<FunctionCatalog.Binding> getItems() { ensureLoaded(); return items; }

    void setSelectedKeys(List<String> keys) {
        // Loading first stops a later lazy load from adding the enabled defaults on top of the
        // selection set here.
        ensureLoaded();
        selectedKeys.clear();
        // A null list just clears the selection; keys are trimmed and blank ones skipped, so " a "
        // is stored as "a".
        if (keys != null) for (String key : keys) {
            if (key != null && key.trim().length() > 0) selectedKeys.add(key.trim());
        }
        notifyDataSetChanged();
    }

    List<String> getSelectedKeys() { ensureLoaded(); return new ArrayList<>(selectedKeys); }

    void setVisible(boolean value) {
        // Unchanged visibility returns early without refreshing the list.
        if (visible == value) return;
        if (value) ensureLoaded();
        visible = value;
        notifyDataSetChanged();
    }

    private void ensureLoaded() {
        if (loaded) return;
        List<FunctionCatalog.Binding> known = store.allBindings();
        // items keeps only bindings for the current car, while the enabled defaults are looked up
        // against the full catalog.
        for (FunctionCatalog.Binding item : known) if (FunctionFilter.matchesCurrentCar(item)) items.add(item);
        for (FunctionCatalog.Binding item : resolver.getEnabledFunctions(vehicleType, known)) selectedKeys.add(item.id);
        // 每个分组标题只在其下有可显示的功能时加入
        for (Map.Entry<String, List<FunctionCatalog.Binding>> group : CategoryResolver.groupByName(items, resolver).entrySet()) {
            boolean hasItems = false;
            for (FunctionCatalog.Binding item : group.getValue()) {
                // Rows also require isSelectedForCar, so an entry can be in items yet have no row.
                if (!FunctionFilter.isSelectedForCar(item)) continue;
                if (!hasItems) { rows.add(group.getKey()); hasItems = true; }
                rows.add(item);
            }
        }
        // The empty-state message is a String row, so it renders as a non-clickable header.
        if (rows.isEmpty()) rows.add("暂无功能，请在我的设备中添加推荐功能，或到广场选择。");
        loaded = true;
    }

    private void toggleSelection(FunctionCatalog.Binding item, View row, View ignored) {
        // remove returns false when the id was absent, in which case it is added; this toggles the
        // selection.
        if (!selectedKeys.remove(item.id)) selectedKeys.add(item.id);
        ViewFactory.setMenuRowSelected(row, selectedKeys.contains(item.id));
    }

    @Override public int getCount() { return visible ? rows.size() : 0; }
    @Override public Object getItem(int position) { return rows.get(position); }
    @Override public long getItemId(int position) { return position; }
    /**
     * Only Binding rows (type 1) are clickable.
     */
    @Override public boolean isEnabled(int position) { return getItemViewType(position) == 1; }
    @Override public boolean areAllItemsEnabled() { return false; }
    @Override public int getViewTypeCount() { return 2; }
    @Override public int getItemViewType(int position) { return getItem(position) instanceof String ? 0 : 1; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            // View type 0 recycles only header views, so convertView can be reused as a TextView.
            TextView header = convertView == null ? ViewFactory.createDialogTitle(activity, "") : (TextView) convertView;
            header.setText((String) getItem(position));
            return header;
        }

        ViewGroup row;
        View titleRow;
        if (convertView == null) {
            row = ViewFactory.createColumn(activity);
            titleRow = ViewFactory.inflateMenuRow(activity, R.drawable.bg_tile_blue,
                    R.drawable.ic_check, "", "仅在这台设备的菜单中显示");
            row.addView(titleRow, ViewFactory.createItemParams(activity, false));
        } else {
            // A recycled entry row is the column built in the other branch, whose first child is
            // the menu row.
            row = (LinearLayout) convertView;
            titleRow = row.getChildAt(0);
        }

        FunctionCatalog.Binding item = (FunctionCatalog.Binding) getItem(position);
        ((TextView) titleRow.findViewById(R.id.fn_menu_row_title))
                .setText(VehicleLabels.functionLabel(item));
        ViewFactory.setMenuRowSelected(titleRow, selectedKeys.contains(item.id));
        // The listener is reset on every bind so a recycled row toggles the item it currently
        // shows.
        titleRow.setOnClickListener(clicked -> toggleSelection(item, titleRow, clicked));
        return row;
    }
}
