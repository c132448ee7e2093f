/*
 * Builds a clickable menu-category row and the dialogs used to pick a category for a function. An
 * instance inflates the row with a title and icon for its current category. Clicking the row opens
 * showCategoryPicker, whose callback stores the new name and redraws the row.
 * showAddToCategoryDialog wraps such a row in a confirm dialog and reports the row's category on
 * confirmation. guessCategory and isUsableCategory are static helpers that keep a saved category
 * or derive one from keywords in a label and action key.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;

/**
 * 菜单分类选择行与分类选择弹窗辅助类。
 */
final class ActionDialogs {
    /**
     * The fixed categories, listed in this order ahead of any categories gathered from the
     * catalog.
     */
    static final String[] categoryNames = {
            "空调", "媒体", "座椅", "驾驶模式", "灯光", "车窗", "车辆", "车身", "显示", "应用操作", "系统", "其他"
    };
    final View row;
    /**
     * Holds the initial category until the picker callback replaces it; getCategoryName and
     * updateTitle read it.
     */
    private String categoryName;

    ActionDialogs(Activity activity, FunctionCatalog catalog, String initialCategory) {
        // Null or blank input falls back to "其他"; otherwise the trimmed value is kept, so "  灯光 "
        // becomes "灯光".
        categoryName = initialCategory == null || initialCategory.trim().isEmpty()
                ? "其他"
                : initialCategory.trim();
        row = ViewFactory.inflateMenuRow(activity, R.drawable.bg_tile_blue, IconResolver.getIconResForName(categoryName),
                "菜单分类：" + categoryName,
                "点击选择 · 决定这个功能在旋钮菜单中的位置");
        // categoryName is read when the row is clicked, so the picker marks the latest choice as
        // current rather than the initial one.
        row.setOnClickListener(ignored -> showCategoryPicker(activity, catalog, categoryName, category -> {
            categoryName = category;
            // Without this the row would keep showing the old title and icon after a new pick.
            updateTitle();
        }));
    }

    /**
     * Rejects null, blank, "推荐", "常用" and any name that CarFeatureUtils.isKnownProfile accepts.
     */
    static boolean isUsableCategory(String category) {
        if (category == null) return false;
        String clean = category.trim();
        return !clean.isEmpty() && !"推荐".equals(clean) && !"常用".equals(clean) && !CarFeatureUtils.isKnownProfile(clean);
    }

    /**
     * Keeps the existing category when it is usable; otherwise it checks keywords in a fixed order
     * and the first match wins, so a label containing both 座椅 and 空调 yields 座椅. Text that matches
     * nothing yields "其他".
     */
    static String guessCategory(String label, String actionKey, String existingCategory) {
        String category = existingCategory == null ? "" : existingCategory.trim();
        // "Sys" in any letter case is mapped to 系统 before the usability check, so it is kept
        // instead of guessed.
        if ("Sys".equalsIgnoreCase(category)) category = "系统";
        if (isUsableCategory(category)) return category;

        // Null parts become empty strings, so the contains checks below never run on null.
        String text = (label == null ? "" : label) + " " + (actionKey == null ? "" : actionKey);
        if (text.contains("座椅") || text.contains("按摩")) return "座椅";
        if (text.contains("空调") || text.contains("风量") || text.contains("风向")
                || text.contains("除霜") || text.contains("温度") || text.contains("HVAC")) return "空调";
        if (text.contains("驾驶模式") || text.contains("DRIVE_MODE")) return "驾驶模式";
        if (text.contains("音量") || text.contains("播放") || text.contains("暂停") || text.contains("一曲")
                || text.contains("静音") || text.contains("VOLUME") || text.contains("PLAY_PAUSE")
                || text.contains("NEXT") || text.contains("PREV")) return "媒体";
        if (text.contains("车窗") || text.contains("天窗") || text.contains("遮阳")) return "车窗";
        // Any action key that AccountStore.isSupportedAction accepts lands in 灯光 even without a
        // light keyword, but only after the earlier keyword checks have failed.
        if (AccountStore.isSupportedAction(actionKey)
                || text.contains("灯光") || text.contains("流光 190") || text.contains("氛围灯")
                || text.contains("大灯") || text.contains("雾灯") || text.contains("双闪") || text.contains("阅读灯")) return "灯光";
        if (text.contains("HUD") || text.contains("抬头显示")) return "显示";
        if (text.contains("车身") || text.contains("尾门") || text.contains("后备")
                || text.contains("车锁") || text.contains("后视")) return "车身";
        if (CapabilityStore.isAppKey(actionKey) || "app-home".equals(actionKey)
                || FunctionCenter.isKnownAction(actionKey)
                || "LINGSHI_MARK".equals(actionKey)) return "应用操作";
        return "其他";
    }

    /**
     * Collects names into an insertion-ordered set so that each name appears once: the fixed names
     * come first, then each binding's display name, then the current category. It then lays them
     * out three per row in a scrolling dialog, with a final button for typing a new name.
     */
    static void showCategoryPicker(Activity activity, FunctionCatalog catalog,
                                   String currentCategory, CategoryCallback callback) {
        LinkedHashSet<String> categories = new LinkedHashSet<>();
        for (String category : categoryNames) categories.add(category);
        DeviceRepository library = new DeviceRepository(activity);
        for (FunctionCatalog.Binding function : catalog.allBindings()) {
            categories.add(CategoryResolver.displayName(function, library));
        }
        if (currentCategory != null && !currentCategory.isEmpty()) categories.add(currentCategory);

        ViewGroup content = ViewFactory.createColumn(activity);
        // A one-element array lets the click lambdas reach the dialog, which is assigned only at
        // the end, after every button exists.
        AlertDialog[] picker = {null};
        ViewGroup currentRow = null;
        int index = 0;
        for (String category : categories) {
            // A new row starts at every third category; passing index == 0 marks the first item
            // for createItemParams.
            if (index % 3 == 0) {
                currentRow = ViewFactory.createRow(activity);
                content.addView(currentRow, ViewFactory.createItemParams(activity, index == 0));
            }
            TextView button = ViewFactory.createButton(activity,
                    category + (category.equals(currentCategory) ? " · 当前" : ""),
                    category.equals(currentCategory));
            button.setMaxLines(2);
            // A zero width with weight 1 gives each of the three cells an equal share of the row
            // width.
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 76), 1f);
            if (index % 3 != 0) cellParams.leftMargin = ViewFactory.dpToPx(activity, 12);
            currentRow.addView(button, cellParams);
            button.setOnClickListener(ignored -> {
                // Closes the picker first, then reports the chosen category.
                picker[0].dismiss();
                callback.onCategorySelected(category);
            });
            index++;
        }
        // Pad the last row so the cells keep equal widths
        while (index % 3 != 0) {
            // For example, 13 categories leave 13 % 3 = 1 button in the last row, so two spacers
            // are added to reach 15 cells.
            currentRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
            index++;
        }

        View newCategory = ViewFactory.createButton(activity, "新建分类…", false);
        content.addView(newCategory, ViewFactory.createItemParams(activity, false));
        newCategory.setOnClickListener(ignored -> {
            EditText input = ViewFactory.createTextField(activity, "输入分类名称，例如：日常驾驶");
            input.setSingleLine(true);
            // LengthFilter stops typing at 16 characters, but a name that is blank after trimming
            // is still rejected below, with a toast and a return value of false.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            InputValidator.addLengthCheck(input, input, 1, 16, "请输入分类名称（最多 16 个字）");
            ViewFactory.showDialog(activity, "新建菜单分类", "最多 16 个字", input, "使用此分类", "取消", () -> {
                String category = input.getText().toString().trim();
                if (category.isEmpty()) {
                    Toast.makeText(activity, "请输入分类名称", Toast.LENGTH_SHORT).show();
                    return false;
                }
                // A valid name closes the picker and is passed to the same callback as a preset
                // button.
                picker[0].dismiss();
                callback.onCategorySelected(category);
                return true;
            });
        });

        ScrollView scroll = new ScrollView(ThemeColors.themedContext(activity));
        scroll.addView(content);
        // There is no confirm button and no confirm action, so a choice is made only through the
        // category buttons or the new-category dialog.
        picker[0] = ViewFactory.showDialog(activity, "选择菜单分类", "点选常用分类，或使用已有分类、新建分类", scroll, null, "取消", null);
    }

    /**
     * 显示带菜单分类选择行的确认弹窗，确认后回调所选分类。
     */
    static void showAddToCategoryDialog(Activity activity, FunctionCatalog catalog,
                                        String functionLabel, String currentCategory,
                                        CategoryCallback callback) {
        // A fresh helper for each dialog, so the row and its category are not shared between
        // dialogs.
        ActionDialogs helper = new ActionDialogs(activity, catalog, currentCategory);
        ViewFactory.showDialog(activity, functionLabel, "选择菜单分类后确认添加",
                helper.row, "确认添加", "取消", () -> {
                    // Reads the helper's category at confirm time, so it reflects any pick made
                    // from the row before confirming.
                    callback.onCategorySelected(helper.getCategoryName());
                    return true;
                });
    }

    interface CategoryCallback {
        void onCategorySelected(String category);
    }

    String getCategoryName() {
        return categoryName;
    }

    /**
     * Finds the title and the icon by id; only the icon is null-checked, so the title view must be
     * present in the inflated row.
     */
    private void updateTitle() {
        ((TextView) row.findViewById(R.id.fn_menu_row_title)).setText("菜单分类：" + categoryName);
        ImageView iconView = row.findViewById(R.id.fn_menu_icon);
        if (iconView != null) iconView.setImageResource(IconResolver.getIconResForName(categoryName));
    }
}
