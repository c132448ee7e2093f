/*
 * Runs a two-step dialog flow that picks recommended functions from the current car model's
 * catalog and adds them to the function store. showRecommendDialog filters the catalog through
 * recommendedItems and preselects entries. It keeps one mutable selected list that row clicks and
 * the select-all button change. Confirming opens showConfirmDialog, which offers a category menu
 * and input-mode panel only for entries not yet in the store. Its confirm runs commitFeatures,
 * which creates bindings and, for a known device, calls saveSelection to rewrite that device's
 * remembered checks and menu visibility. afterDismiss is posted only after a successful commit.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 从车型推荐目录勾选并批量添加。
 */
final class RecommendDialogs {

    static boolean saveSelection(CarControl catalog, FunctionCatalog store, DeviceRepository settings,
            String keyId, List<CatalogUtil.ListEntry> selected, List<FunctionCatalog.Binding> added) {
        List<String> checked = new ArrayList<>();
        for (CatalogUtil.ListEntry entry : selected) {
            checked.add(entry.info.key);
        }
        // The checked keys are stored first; if that save fails the method returns false before
        // any menu visibility is touched.
        if (!settings.saveRecommendChecked(keyId, checked)) {
            return false;
        }

        List<FunctionCatalog.Binding> menuOrder = store.allBindings();
        // LinkedHashSet keeps first-seen order and drops an id that arrives twice, for example
        // once from added and again from selected.
        Set<String> enabledKeys = new LinkedHashSet<>();
        for (FunctionCatalog.Binding binding : settings.getEnabledFunctions(keyId, store.allBindings())) {
            enabledKeys.add(binding.id);
        }
        Set<String> recommendedKeys = new LinkedHashSet<>();
        for (CatalogUtil.ListEntry recommended : recommendedItems(catalog)) {
            FunctionCatalog.Binding existing = CatalogUtil.findExistingEntry(catalog, store, recommended);
            if (existing != null) {
                recommendedKeys.add(existing.id);
            }
        }
        // Every recommended id is cleared before the selection is applied, so unchecking a
        // recommended item disables it while ids outside the recommended list stay as they were.
        // Example: enabled {a, b}, recommended existing {b, c}, selection resolves to c, result
        // {a, c}.
        for (String key : recommendedKeys) {
            enabledKeys.remove(key);
        }
        for (FunctionCatalog.Binding binding : added) {
            if (binding != null) {
                enabledKeys.add(binding.id);
            }
        }
        // Selected entries that resolve to a store binding are enabled too, so an entry that was
        // already added and kept its old configuration still ends up visible.
        for (CatalogUtil.ListEntry item : selected) {
            FunctionCatalog.Binding existing = CatalogUtil.findExistingEntry(catalog, store, item);
            if (existing != null) {
                enabledKeys.add(existing.id);
            }
        }
        // The full binding list is passed as the menu order; the method's result is that save's
        // result.
        return settings.saveMenuVisibility(keyId, menuOrder, new ArrayList<>(enabledKeys));
    }

    private static void showConfirmDialog(Activity activity, CarControl catalog,
            FunctionCatalog store, DeviceRepository settings, String keyId, boolean hasKey,
            List<CatalogUtil.ListEntry> selected, String modelId, Runnable afterDismiss) {
        ViewGroup box = ViewFactory.createColumn(activity);
        box.addView(ViewFactory.createBodyText(activity,
                hasKey ? "已按车型目录预选分类，需要时可修改。确认后写入功能库，并更新这台设备的菜单勾选。"
                        : "已按车型目录预选分类，需要时可修改。添加后，再为设备勾选要用的功能。"));

        // Entries already in the store get no menu or panel, so they are absent from both maps;
        // commitFeatures relies on that membership to decide what to configure.
        Map<CatalogUtil.ListEntry, ActionDialogs> categoryMenus = new LinkedHashMap<>();
        Map<CatalogUtil.ListEntry, BindingOptionsPanel> optionPanels = new LinkedHashMap<>();
        for (CatalogUtil.ListEntry item : selected) {
            FunctionCatalog.Binding existing = CatalogUtil.findExistingEntry(catalog, store, item);
            box.addView(ViewFactory.createBodyText(activity, item.info.name));
            if (existing != null) {
                box.addView(ViewFactory.createSecondaryText(activity,
                        "已添加 · " + CategoryResolver.displayName(existing, new DeviceRepository(activity)) + " · 保留原配置"));
                continue;
            }
            // The menu starts on the category guessed by categoryOf and can be changed before
            // confirming.
            ActionDialogs categoryMenu = new ActionDialogs(activity, store, categoryOf(item));
            categoryMenus.put(item, categoryMenu);
            box.addView(categoryMenu.row, ViewFactory.createItemParams(activity, false));
            BindingOptionsPanel optionsPanel = new BindingOptionsPanel(activity, item.info.inputModes);
            optionPanels.put(item, optionsPanel);
            box.addView(optionsPanel.container, ViewFactory.createItemParams(activity, false));
        }

        ScrollView scroll = new ScrollView(ThemeColors.themedContext(activity));
        scroll.addView(box);
        // Nothing is written until confirm; the confirm callback is commitFeatures, whose boolean
        // is handed back to the dialog helper.
        ViewFactory.showDialog(activity, "确认功能分类", "确认前不会添加任何功能",
                scroll, "确认添加", "取消", () -> commitFeatures(optionPanels, selected, catalog, store,
                        modelId, categoryMenus, activity, hasKey, settings, keyId, afterDismiss));
    }

    /** 预选分类；逻辑委托 ActionDialogs */
    static String categoryOf(CatalogUtil.ListEntry entry) {
        // A null entry gets the fallback category without calling the guesser.
        if (entry == null) {
            return "其他";
        }
        return ActionDialogs.guessCategory(entry.info.name, entry.info.builtinAction, entry.info.category);
    }

    private static Set<String> preselectedNames(CarControl catalog, FunctionCatalog store,
            DeviceRepository settings, String keyId, boolean hasKey, List<CatalogUtil.ListEntry> remaining) {
        Set<String> preselected = new LinkedHashSet<>();
        // Without a known device there is nothing to remember, so no entry is preselected.
        if (!hasKey) {
            return preselected;
        }
        // Checks stored earlier for this device take priority and are used as they are, without
        // looking at the store.
        if (settings.isRecommendChecked(keyId)) {
            preselected.addAll(settings.getRecommendChecked(keyId));
            return preselected;
        }
        List<FunctionCatalog.Binding> enabledBindings = store.allBindings();
        // With no stored checks, an entry is preselected only if it is already in the store and
        // enabled on this device. The set holds entry keys, which is what showRecommendDialog
        // compares against.
        for (CatalogUtil.ListEntry item : remaining) {
            FunctionCatalog.Binding existing = CatalogUtil.findExistingEntry(catalog, store, item);
            if (existing != null && settings.isFunctionEnabled(keyId, enabledBindings, existing.id)) {
                preselected.add(item.info.key);
            }
        }
        return preselected;
    }

    private static boolean commitFeatures(Map<CatalogUtil.ListEntry, BindingOptionsPanel> optionPanels,
            List<CatalogUtil.ListEntry> selected, CarControl catalog, FunctionCatalog store,
            String modelId, Map<CatalogUtil.ListEntry, ActionDialogs> categoryMenus, Activity activity,
            boolean hasKey, DeviceRepository settings, String keyId, Runnable afterDismiss) {
        // Every panel must pass updateHint before anything is added; one failure returns false
        // with no binding created.
        for (BindingOptionsPanel optionsPanel : optionPanels.values()) {
            if (!optionsPanel.updateHint()) {
                return false;
            }
        }
        List<FunctionCatalog.Binding> addedBindings = new ArrayList<>();
        int processed = 0;
        try {
            for (CatalogUtil.ListEntry item : selected) {
                // Entries already in the store have no category menu, so an empty category name is
                // passed for them.
                String categoryName = "";
                if (categoryMenus.containsKey(item)) {
                    categoryName = categoryMenus.get(item).getCategoryName();
                }
                FunctionCatalog.Binding b = CatalogUtil.openEntryAt(
                        catalog, store, item, modelId, categoryName);
                // Input modes are set only for entries with a panel, which are the new ones, and
                // the binding is saved again to keep them.
                if (b != null && optionPanels.containsKey(item)) {
                    b.inputModes = optionPanels.get(item).currentSelection();
                    store.saveBinding(b);
                }
                if (b != null) {
                    addedBindings.add(b);
                }
                processed++;
            }
        } catch (Exception ex) {
            Toast.makeText(activity, "已处理 " + processed + " 项，其余未添加：" + ex.getMessage(),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        // A failed device save still returns true, because the bindings were already written; only
        // a warning is shown.
        if (hasKey && !saveSelection(catalog, store, settings, keyId, selected, addedBindings)) {
            Toast.makeText(activity, "功能已添加，但这台设备的菜单勾选保存失败，请在操作方式里再勾一次",
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, hasKey ? "已按这台设备更新推荐勾选" : "已添加所选功能，已有配置保持不变",
                    Toast.LENGTH_SHORT).show();
        }
        // afterDismiss is posted to the decor view rather than run directly, so it runs on a later
        // pass of the UI thread.
        activity.getWindow().getDecorView().post(afterDismiss);
        return true;
    }

    private static void updateSelectAllLabel(List<CatalogUtil.ListEntry> remaining,
            List<CatalogUtil.ListEntry> selected, TextView selectAllV) {
        // With no entries the button was never added, so its label is left alone.
        if (remaining.isEmpty()) {
            return;
        }
        // Comparing sizes is enough because selected only ever holds entries from remaining, each
        // at most once: toggles remove an entry that is present, and select-all clears first.
        boolean allSelected = selected.size() == remaining.size();
        selectAllV.setText(allSelected ? "取消全选" : "全选（" + remaining.size() + "）");
        selectAllV.setContentDescription(allSelected ? "取消全选推荐功能"
                : "全选 " + remaining.size() + " 项推荐功能");
    }

    private static void toggleSelection(List<CatalogUtil.ListEntry> selected, CatalogUtil.ListEntry item,
            View row, Runnable updateSelectAll, View view) {
        if (selected.contains(item)) {
            selected.remove(item);
        } else {
            selected.add(item);
        }
        ViewFactory.setMenuRowSelected(row, selected.contains(item));
        updateSelectAll.run();
    }

    private static void toggleSelectAll(List<CatalogUtil.ListEntry> selected,
            List<CatalogUtil.ListEntry> remaining, List<View> rows, Runnable updateSelectAll, View view) {
        // If any entry is unselected, all are selected; otherwise all are cleared. Example: 3 of 5
        // selected selects all 5, while 5 of 5 clears to none.
        boolean selectAll = selected.size() < remaining.size();
        selected.clear();
        if (selectAll) {
            selected.addAll(remaining);
        }
        for (int i = 0; i < rows.size(); i++) {
            ViewFactory.setMenuRowSelected(rows.get(i), selectAll);
        }
        updateSelectAll.run();
    }

    private static String emptySelectionHint(List<CatalogUtil.ListEntry> selected) {
        // An empty string means no hint, which lets the validation check pass.
        return selected.isEmpty() ? "请先勾选需要添加的功能" : "";
    }

    private static boolean proceedToConfirm(List<CatalogUtil.ListEntry> selected, Activity activity,
            CarControl catalog, FunctionCatalog store, DeviceRepository settings, String keyId,
            boolean hasKey, String modelId, Runnable afterDismiss) {
        // An empty selection stops here with a toast, and the confirm dialog is not opened.
        if (selected.isEmpty()) {
            Toast.makeText(activity, "请先勾选功能", Toast.LENGTH_SHORT).show();
            return false;
        }
        showConfirmDialog(activity, catalog, store, settings, keyId, hasKey, selected, modelId, afterDismiss);
        return true;
    }

    /** 推荐项：跳过未标为推荐的社区项，以及“媒体”以外的内置项 */
    static List<CatalogUtil.ListEntry> recommendedItems(CarControl catalog) {
        List<CatalogUtil.ListEntry> out = new ArrayList<>();
        for (CatalogUtil.ListEntry item : CatalogUtil.listEntries(catalog)) {
            // Community entries are kept only when marked recommended, and built-in entries only
            // when their system name is "媒体". Entries that are neither community nor built-in are
            // always kept.
            if ((item.isCommunity() && !item.info.recommended)
                    || (item.builtin && !"媒体".equals(item.getSystemName()))) {
                continue;
            }
            out.add(item);
        }
        return out;
    }

    static void showRecommendDialog(Activity activity, CarControl catalog, FunctionCatalog store,
            DeviceRepository settings, String keyId, Runnable afterDismiss) {
        // With no catalog nothing can be listed, so only a toast is shown.
        if (catalog == null) {
            Toast.makeText(activity, "车型目录尚未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        String modelId = CarModels.getCurrent().id;
        // A null key becomes empty, and an empty key, null settings or an unknown device all make
        // hasKey false.
        String key = keyId == null ? "" : DeviceRepository.normalizeKey(keyId);
        boolean hasKey = settings != null && key.length() > 0 && settings.hasDevice(key);
        List<CatalogUtil.ListEntry> remaining = recommendedItems(catalog);
        List<CatalogUtil.ListEntry> selected = new ArrayList<>();
        List<View> rows = new ArrayList<>();
        // Preselection is worked out once, before any row is built.
        Set<String> preselectedKeys = preselectedNames(catalog, store, settings, key, hasKey, remaining);

        ViewGroup box = ViewFactory.createColumn(activity);
        box.addView(ViewFactory.createBodyText(activity, hasKey
                ? "勾选或全选要给这台设备用的推荐功能。已勾项会按设备单独记住；确认后写入这台设备的菜单。"
                : "勾选或全选需要的功能，再确认添加。已有功能保持原参数；添加后单独选择设备与操作方式。"));

        TextView selectAllV = ViewFactory.createButton(activity, "全选", false);
        // The select-all button is added only when there is at least one entry.
        if (!remaining.isEmpty()) {
            LinearLayout.LayoutParams selectAllP = ViewFactory.createItemParams(activity, false);
            selectAllP.bottomMargin = ViewFactory.dpToPx(activity, 8);
            box.addView(selectAllV, selectAllP);
        }
        Runnable updateSelectAll = () -> updateSelectAllLabel(remaining, selected, selectAllV);

        for (CatalogUtil.ListEntry r : remaining) {
            FunctionCatalog.Binding existing = CatalogUtil.findExistingEntry(catalog, store, r);
            boolean exists = existing != null;
            boolean preselected = preselectedKeys.contains(r.info.key);
            // Preselected entries start in the selection, so confirming without touching a row
            // still adds them.
            if (preselected) {
                selected.add(r);
            }
            String sub = r.getSystemName() + " · " + r.getStatusText()
                    + (exists ? " · 已添加，保留原配置" : "")
                    + (hasKey && preselected ? " · 本机已选" : "");
            View row = ViewFactory.inflateMenuRow(activity, R.drawable.bg_tile_blue, R.drawable.ic_check,
                    r.info.name, sub);
            rows.add(row);
            box.addView(row, ViewFactory.createItemParams(activity, false));
            ViewFactory.setMenuRowSelected(row, preselected);
            row.setOnClickListener(v -> toggleSelection(selected, r, row, updateSelectAll, v));
        }

        selectAllV.setOnClickListener(v -> toggleSelectAll(selected, remaining, rows, updateSelectAll, v));
        // The label is set once here so that it reflects the preselection before any click.
        updateSelectAll.run();
        ScrollView scroll = new ScrollView(ThemeColors.themedContext(activity));
        scroll.addView(box);
        // The check reads selected each time it runs, so it follows later toggles.
        InputValidator.addCheck(scroll, () -> emptySelectionHint(selected));

        ViewFactory.showDialog(activity, "推荐功能 · " + CarModels.getCurrent().name,
                hasKey ? "按设备记住勾选 · " + settings.getDisplayName(key) : "功能来自已同步的本车型云端目录",
                scroll, "下一步：确认分类", "取消",
                () -> proceedToConfirm(selected, activity, catalog, store, settings, key, hasKey,
                        modelId, afterDismiss));
    }

    static void showRecommendDialogWithoutDevice(Activity activity, CarControl catalog,
            FunctionCatalog store, Runnable afterDismiss) {
        // Passing null settings and an empty key makes hasKey false, so nothing is preselected and
        // saveSelection is never called.
        showRecommendDialog(activity, catalog, store, null, "", afterDismiss);
    }
}
