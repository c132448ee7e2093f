/*
 * Runs a chain of dialogs that compare the current vehicle's cloud menu categories with the local
 * function library, then apply what the user picks. showVehicleCategories lists the entries from
 * CarHeaderUpdater.loadMenu. A pick leads to an option list, then either a per-feature chooser or
 * a confirmation, and finally applyCategoryChange saves the entry and moves devices into the
 * category. manageLocalCategories (deleting local categories) and offerNewFeatures (adding only
 * missing cloud features) are separate entry points. No state is kept between dialogs: every
 * argument is threaded through the callbacks, and each step reports exceptions as toasts instead
 * of rethrowing them.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static steps; each dialog callback receives the catalog, repository, control and reload
 * Runnable it needs to continue the chain.
 */
final class CloudSync {

    /**
     * Builds parallel name and subtitle arrays with one slot per menu entry, so a list index maps
     * straight back to the same entry in menu.
     */
    static void showVehicleCategories(
            Activity activity,
            FunctionCatalog catalog,
            DeviceRepository devices,
            CarControl control,
            Runnable reload) {
        try {
            JSONArray menu = CarHeaderUpdater.loadMenu(activity);
            // An empty menu shows a hint and opens no dialog.
            if (menu.length() == 0) {
                toast(activity, "此车型暂未发布菜单分类，请稍后同步云端目录。");
                return;
            }
            String[] names = new String[menu.length()];
            String[] subtitles = new String[names.length];
            // The local library is parsed once and reused to match every menu entry.
            JSONArray local = new JSONArray(catalog.menuLibrary());
            for (int index = 0; index < menu.length(); index++) {
                JSONObject item = menu.getJSONObject(index);
                // A null match means no local entry corresponds to this cloud entry, and the
                // subtitle shows it as not yet added.
                JSONObject current = CarHeaderUpdater.findMatchingEntry(local, item);
                names[index] = item.getString("name");
                // For example, an entry with 3 recipe keys, local revision 2 and catalog revision
                // 5 gives "3 项功能 · 已添加 · 本地第 2 版 · 目录第 5 版"; optLong yields 0 when the local entry
                // has no revision.
                subtitles[index] = item.getJSONArray("recipeKeys").length()
                        + " 项功能 · "
                        + (current == null
                        ? "尚未添加"
                        : "已添加 · 本地第 " + current.optLong("revision") + " 版")
                        + " · 目录第 " + item.getLong("revision") + " 版";
            }
            // The callback captures the same menu array the names were built from, so which
            // indexes the chosen entry directly.
            ViewFactory.showListDialog(
                    activity,
                    "车型分类与功能",
                    CarModels.getCurrent().displayName
                            + " · 选择分类查看差异；返回即保留本地",
                    names,
                    subtitles,
                    (dialog, which) -> onCategoryChosen(
                            activity,
                            catalog,
                            devices,
                            control,
                            menu,
                            reload,
                            dialog,
                            which));
        } catch (Exception failure) {
            // Any failure, including a menu entry missing name, recipeKeys or revision, ends here
            // as a toast.
            toast(activity, failure.getMessage());
        }
    }

    /**
     * Turns the clicked index back into its menu entry; the try is needed because getJSONObject
     * throws a checked JSONException inside a callback.
     */
    private static void onCategoryChosen(
            Activity activity,
            FunctionCatalog catalog,
            DeviceRepository devices,
            CarControl control,
            JSONArray menu,
            Runnable reload,
            DialogInterface dialog,
            int selected) {
        try {
            showCategoryOptions(
                    activity,
                    catalog,
                    devices,
                    control,
                    menu.getJSONObject(selected),
                    reload);
        } catch (Exception failure) {
            toast(activity, failure.getMessage());
        }
    }

    /**
     * Shows the change summary and four actions whose positions are read by onCategoryAction: 0
     * keep, 1 add or update, 2 save a copy, 3 choose single features.
     */
    private static void showCategoryOptions(
            Activity activity,
            FunctionCatalog catalog,
            DeviceRepository devices,
            CarControl control,
            JSONObject item,
            Runnable reload) throws Exception {
        String difference = CarHeaderUpdater.describeChanges(catalog, control, item);
        ViewFactory.showListDialog(
                activity,
                item.getString("name"),
                difference,
                new String[] {
                        "保留本地",
                        "添加 / 更新此分类",
                        "另存一份分类",
                        "逐项选择功能"
                },
                new String[] {
                        "不改已有分类与功能",
                        "更新控制配方，保留原功能 ID、外观和设备分配；新增项需自行勾选",
                        "保留原分类；新副本不分配到设备",
                        "只处理你选中的单个功能"
                },
                (dialog, selected) -> onCategoryAction(
                        activity,
                        catalog,
                        devices,
                        control,
                        item,
                        reload,
                        dialog,
                        selected));
    }

    /**
     * Dispatches on the option index from showCategoryOptions.
     */
    private static void onCategoryAction(
            Activity activity,
            FunctionCatalog catalog,
            DeviceRepository devices,
            CarControl control,
            JSONObject item,
            Runnable reload,
            DialogInterface dialog,
            int selected) {
        // Keep local: nothing is changed.
        if (selected == 0) return;
        if (selected == 3) {
            chooseFeaturesToSync(
                    activity,
                    catalog,
                    devices,
                    control,
                    item,
                    reload);
            return;
        }
        // Only indexes 1 and 2 remain here; copyOnly is true just for 2.
        confirmAddOrUpdate(
                activity,
                catalog,
                devices,
                control,
                item,
                selected == 2,
                reload);
    }

    /**
     * Labels each recipe key with the name of its ControlItem from buildRecipeMap, falling back to
     * the raw key when the map has no entry, so the list keeps one row per key in key order.
     */
    private static void chooseFeaturesToSync(
            Activity activity,
            FunctionCatalog catalog,
            DeviceRepository devices,
            CarControl control,
            JSONObject category,
            Runnable reload) {
        try {
            JSONArray keys = category.getJSONArray("recipeKeys");
            String[] names = new String[keys.length()];
            Map<String, CarControl.ControlItem> index =
                    CarHeaderUpdater.buildRecipeMap(control);
            for (int i = 0; i < names.length; i++) {
                CarControl.ControlItem detail =
                        index.get(keys.getString(i));
                names[i] = detail == null ? keys.getString(i) : detail.name;
            }
            ViewFactory.showChoiceDialog(
                    activity,
                    "选择要同步的功能",
                    "只更新所选功能，其余本地内容保留",
                    names,
                    (dialog, selected) -> onFeatureChosen(
                            category,
                            keys,
                            activity,
                            names,
                            catalog,
                            control,
                            devices,
                            reload,
                            dialog,
                            selected));
        } catch (Exception failure) {
            toast(activity, failure.getMessage());
        }
    }

    /**
     * Narrows the category to the single chosen recipe key and offers keep, update or copy for
     * just that feature.
     */
    private static void onFeatureChosen(
            JSONObject category,
            JSONArray recipeKeys,
            Activity activity,
            String[] names,
            FunctionCatalog catalog,
            CarControl control,
            DeviceRepository devices,
            Runnable reload,
            DialogInterface dialog,
            int selected) {
        try {
            // Deep-copies the category by reparsing its text so the shared category object stays
            // untouched for later picks; for keys [a, b, c] and selected 1 the copy has recipeKeys
            // [b] and partial true.
            JSONObject partial = new JSONObject(category.toString())
                    .put("partial", true)
                    .put("recipeKeys", new JSONArray()
                            .put(recipeKeys.getString(selected)));
            // Three options read by onImportChoice: 0 keep, 1 add or update, 2 save a copy.
            ViewFactory.showChoiceDialog(
                    activity,
                    names[selected],
                    CarHeaderUpdater.describeChanges(
                            catalog,
                            control,
                            partial),
                    new String[] {"保留本地", "添加 / 更新这个功能", "另存一份"},
                    (innerDialog, innerSelected) -> onImportChoice(
                            activity,
                            catalog,
                            devices,
                            control,
                            partial,
                            reload,
                            innerDialog,
                            innerSelected));
        } catch (Exception failure) {
            toast(activity, failure.getMessage());
        }
    }

    /**
     * Maps the feature-level choice onto the same confirmation used for whole categories.
     */
    private static void onImportChoice(
            Activity activity,
            FunctionCatalog catalog,
            DeviceRepository devices,
            CarControl control,
            JSONObject item,
            Runnable reload,
            DialogInterface dialog,
            int selected) {
        // Index 0 (keep local) does nothing; 2 selects copy mode.
        if (selected > 0) {
            confirmAddOrUpdate(
                    activity,
                    catalog,
                    devices,
                    control,
                    item,
                    selected == 2,
                    reload);
        }
    }

    /**
     * Shows the diff plus a note on what the chosen mode keeps. The callback handed to
     * showConfirmDialog performs the change, and the boolean passed to it is the inverse of
     * copyOnly.
     */
    private static void confirmAddOrUpdate(
            Activity activity,
            FunctionCatalog catalog,
            DeviceRepository devices,
            CarControl control,
            JSONObject item,
            boolean copyOnly,
            Runnable reload) {
        try {
            ViewFactory.showConfirmDialog(
                    activity,
                    copyOnly ? "另存一份" : "确认添加 / 更新",
                    item.getString("name"),
                    CarHeaderUpdater.describeChanges(catalog, control, item)
                            + "\n"
                            + (copyOnly
                            ? "新副本使用独立 ID，不分配到设备。"
                            : "已有同来源功能的控制目标、名称、档位和范围会采用此版本，设备分配和外观保留。云端移除的旧功能仍保留。"),
                    copyOnly ? "另存一份" : "确认更新",
                    !copyOnly,
                    () -> applyCategoryChange(
                            catalog,
                            control,
                            item,
                            copyOnly,
                            devices,
                            reload,
                            activity));
        } catch (Exception failure) {
            toast(activity, failure.getMessage());
        }
    }

    /**
     * Saves the entry, then updates device categories for an in-place update.
     */
    private static void applyCategoryChange(
            FunctionCatalog catalog,
            CarControl control,
            JSONObject item,
            boolean copyOnly,
            DeviceRepository devices,
            Runnable reload,
            Activity activity) {
        try {
            CarHeaderUpdater.saveMenuEntry(
                    catalog,
                    control,
                    item,
                    copyOnly,
                    false);
            // The library is read again after saving because the device step needs the stored
            // entry's members map and name, not the cloud item.
            JSONArray records =
                    new JSONArray(catalog.menuLibrary());
            JSONObject current =
                    CarHeaderUpdater.findMatchingEntry(records, item);
            // Copies are skipped so a new copy is not assigned to devices, as its confirmation
            // text says; a missing stored entry also skips this step.
            if (!copyOnly && current != null) {
                JSONObject members = current.getJSONObject("members");
                Iterator<String> sources = members.keys();
                while (sources.hasNext()) {
                    String source = sources.next();
                    // A full update reassigns every member; a partial one only reassigns members
                    // whose source equals its single recipe key. For example, recipeKeys [b] with
                    // members {a, b} changes only b.
                    boolean changed = !item.optBoolean("partial");
                    JSONArray keys = item.getJSONArray("recipeKeys");
                    for (int index = 0; index < keys.length(); index++) {
                        if (source.equals(keys.optString(index))) {
                            changed = true;
                        }
                    }
                    if (changed) {
                        // The member's value is passed as the device-side identifier and the
                        // stored category name as the target.
                        devices.setMenuCategory(
                                members.getString(source),
                                current.getString("name"));
                    }
                }
            }
            // The caller refreshes before the confirmation toast appears.
            reload.run();
            toast(activity, copyOnly ? "已另存一份，可在设备中勾选" : "分类与功能已保存");
        } catch (Exception failure) {
            toast(activity, failure.getMessage());
        }
    }

    /**
     * Collects the names of local categories for the current vehicle and lets the user pick one to
     * delete.
     */
    static void manageLocalCategories(
            Activity activity,
            FunctionCatalog catalog,
            DeviceRepository devices,
            Runnable reload) {
        try {
            // Names come from grouping every binding and from non-deleted library entries of the
            // current vehicle; the LinkedHashSet drops duplicates and keeps first-seen order, so a
            // name found by both sources appears once, at its grouping position.
            Set<String> names = new LinkedHashSet<>(
                    CategoryResolver.groupByName(catalog.allBindings(), devices).keySet());
            JSONArray records = new JSONArray(catalog.menuLibrary());
            for (int index = 0; index < records.length(); index++) {
                JSONObject category = records.getJSONObject(index);
                if (!category.optBoolean("deleted")
                        && CarModels.getCurrent().id.equals(
                        category.optString("vehicleId"))) {
                    names.add(category.getString("name"));
                }
            }
            // Nothing to manage: show a hint instead of an empty dialog.
            if (names.isEmpty()) {
                toast(activity, "暂无本地分类");
                return;
            }
            // The options array is captured by the callback so the selected index resolves to the
            // same name.
            String[] options = names.toArray(new String[0]);
            ViewFactory.showChoiceDialog(
                    activity,
                    "管理已添加分类",
                    "这里只删除本地内容；删除后不会因升级或启动重新添加",
                    options,
                    (dialog, selected) -> showDeleteCategoryDialog(
                            options,
                            catalog,
                            devices,
                            activity,
                            reload,
                            dialog,
                            selected));
        } catch (Exception failure) {
            toast(activity, failure.getMessage());
        }
    }

    /**
     * Counts the bindings whose display name is the chosen category and offers delete modes for
     * it.
     */
    private static void showDeleteCategoryDialog(
            String[] names,
            FunctionCatalog catalog,
            DeviceRepository devices,
            Activity activity,
            Runnable reload,
            DialogInterface dialog,
            int selected) {
        String category = names[selected];
        int count = 0;
        for (FunctionCatalog.Binding entry : catalog.allBindings()) {
            if (category.equals(CategoryResolver.displayName(entry, devices))) {
                count++;
            }
        }
        // The catch-all 其他 category gets a single option, delete with its functions, because other
        // categories are emptied into it.
        boolean other = "其他".equals(category);
        // A separate copy is needed because count changes in the loop and the callback needs an
        // effectively final value.
        int total = count;
        ViewFactory.showChoiceDialog(
                activity,
                "删除「" + category + "」",
                count + " 项功能。"
                        + (other ? "其他用于未归类功能，清空后自动消失。"
                        : "云端分类不受影响。"),
                other
                        ? new String[] {"删除分类和其中功能"}
                        : new String[] {
                        "只删分类，功能移到其他",
                        "删除分类和其中功能"},
                (innerDialog, innerSelected) -> confirmDeleteCategory(
                        other,
                        activity,
                        category,
                        total,
                        catalog,
                        devices,
                        reload,
                        innerDialog,
                        innerSelected));
    }

    /**
     * Normalizes the picked index into a delete mode and asks for confirmation with a
     * mode-specific warning.
     */
    private static void confirmDeleteCategory(
            boolean other,
            Activity activity,
            String category,
            int count,
            FunctionCatalog catalog,
            DeviceRepository devices,
            Runnable reload,
            DialogInterface dialog,
            int selected) {
        // 「其他」只有一个选项：连同功能一起删除
        int mode = other ? 1 : selected;
        // Mode 0 says the functions and their device assignments move to 其他; mode 1 warns that
        // device actions using them stop working.
        ViewFactory.showConfirmDialog(
                activity,
                "确认删除本地分类",
                category,
                mode == 0
                        ? "保留这 " + count + " 项功能及原设备分配，移到「其他」。"
                        : "删除这 " + count + " 项本地功能，引用它们的设备操作将失效。"
                        + "其他分类与云端资料保留。",
                "删除",
                true,
                () -> deleteLocalCategory(
                        catalog,
                        devices,
                        category,
                        mode,
                        reload,
                        activity));
    }

    /**
     * Mode 1 also removes the category's functions; mode 0 passes false and keeps them.
     */
    private static void deleteLocalCategory(
            FunctionCatalog catalog,
            DeviceRepository devices,
            String category,
            int mode,
            Runnable reload,
            Activity activity) {
        try {
            CarHeaderUpdater.removeFromCategory(
                    catalog,
                    devices,
                    category,
                    mode == 1);
            reload.run();
            toast(activity, "已删除本地分类");
        } catch (Exception failure) {
            toast(activity, failure.getMessage());
        }
    }

    /**
     * The vehicle id is taken when the dialog opens so addCloudFeatures can tell whether the model
     * changed before the user confirmed.
     */
    static void offerNewFeatures(
            Activity activity,
            FunctionCatalog catalog,
            DeviceRepository devices,
            CarControl control,
            Runnable reload) {
        String vehicleId = CarModels.getCurrent().id;
        ViewFactory.showConfirmDialog(
                activity,
                "添加云端新功能",
                CarModels.getCurrent().displayName,
                "只添加本地还没有的功能，已有功能、分类和设备绑定保持原样；已删除的项目不会自动加回来。",
                "添加新功能",
                false,
                () -> addCloudFeatures(
                        vehicleId,
                        catalog,
                        control,
                        activity,
                        reload));
    }

    /**
     * Estimates how many features were added by comparing binding counts before and after
     * syncMenu.
     */
    private static void addCloudFeatures(
            String vehicleId,
            FunctionCatalog catalog,
            CarControl control,
            Activity activity,
            Runnable reload) {
        // 车型在确认期间已切换时不做任何处理
        if (!vehicleId.equals(CarModels.getCurrent().id)) return;
        try {
            int previous = catalog.allBindings().size();
            CarHeaderUpdater.syncMenu(
                    catalog,
                    control,
                    CarHeaderUpdater.loadMenu(activity));
            // For example, 10 bindings before and 13 after gives "已添加 3 项新功能"; zero or a negative
            // difference shows the no-new-features message.
            int added = catalog.allBindings().size() - previous;
            reload.run();
            toast(
                    activity,
                    added > 0
                            ? "已添加 " + added + " 项新功能"
                            : "没有需要添加的新功能");
        } catch (Exception failure) {
            // The prefix tells the user the add step did not finish; bindings written before the
            // failure are not rolled back here.
            toast(activity, "添加未完成：" + failure.getMessage());
        }
    }

    /**
     * Shows a long toast; every error path in this class uses it with the exception message.
     */
    private static void toast(Activity activity, String message) {
        Toast.makeText(
                        activity,
                        message,
                        Toast.LENGTH_LONG)
                .show();
    }
}
