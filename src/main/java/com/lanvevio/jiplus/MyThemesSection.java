/*
 * Builds one column inside the given parent: an import button, then one card per user package from
 * ThemePackageManager, with buttons chosen by whether that package is unlocked. Nothing is drawn
 * until attachTo creates the column. After that, every import, restore and remove ends in refresh,
 * which throws away all rows and rebuilds them from the manager. Background threads hand their
 * results back through a main-looper Handler, so toasts and view changes happen on the main
 * thread.
 */
package com.lanvevio.jiplus;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The imported theme packages on the theme page's "mine" tab. Each row shows the package and its
 * rights: an unlocked package applies to the selected knobs, a locked one offers activation by
 * card code, phone entry and restoring its grant. Imports and grant exchanges run off the main
 * thread; their result rebuilds the rows.
 */
final class MyThemesSection {
    private final MainActivity activity;
    private final DeviceRepository catalog;
    /**
     * Read when the apply button is pressed, so it gives the selection at that moment rather than
     * at construction.
     */
    private final Supplier<List<String>> selectedDevices;
    private final Runnable onApplied;
    /**
     * Both consumers receive only the package's productId; what activation and phone entry do
     * happens outside this class.
     */
    private final Consumer<String> activate;
    private final Consumer<String> phoneEntry;
    /**
     * Import and restore threads post their toast and refresh here, because views may only be
     * touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until attachTo runs, and refresh does nothing while it is null.
     */
    private LinearLayout rows;

    MyThemesSection(MainActivity activity, DeviceRepository catalog, Supplier<List<String>> selectedDevices,
            Runnable onApplied, Consumer<String> activate, Consumer<String> phoneEntry) {
        this.activity = activity;
        this.catalog = catalog;
        this.selectedDevices = selectedDevices;
        this.onApplied = onApplied;
        this.activate = activate;
        this.phoneEntry = phoneEntry;
    }

    void attachTo(LinearLayout parent) {
        rows = ViewFactory.createColumn(activity);
        parent.addView(rows);
        refresh();
    }

    /**
     * Rows are not updated one by one: each call clears the column and re-reads listUserPackages,
     * so a changed package shows up only after this runs.
     */
    void refresh() {
        if (rows == null) return;
        rows.removeAllViews();
        TextView importButton = ViewFactory.createButton(activity, "导入主题包", false);
        importButton.setOnClickListener(v -> chooseImportFile());
        rows.addView(importButton, ViewFactory.createItemParams(activity, true));
        ThemePackageManager manager = ThemePackageManager.getInstance(activity);
        for (ThemePackage item : manager.listUserPackages()) {
            rows.addView(buildRow(manager, item), ViewFactory.createItemParams(activity, false));
        }
    }

    private LinearLayout buildRow(ThemePackageManager manager, ThemePackage item) {
        LinearLayout row = ViewFactory.createColumn(activity);
        row.setBackgroundResource(R.drawable.bg_card_inner);
        int padding = ViewFactory.dpToPx(activity, 18);
        row.setPadding(padding, padding, padding, padding);
        // Decides the button set: two buttons (apply, remove) when unlocked, four (activate, phone
        // entry, restore, remove) when locked.
        boolean unlocked = manager.isUnlocked(item);
        row.addView(ViewFactory.createBodyText(activity, item.name + " · v" + item.version));
        row.addView(ViewFactory.createSecondaryText(activity, unlocked ? "已解锁，可应用到已选旋钮" : "未激活 · 激活或恢复权益后可用"));
        LinearLayout actions = ViewFactory.createRow(activity);
        if (unlocked) {
            addAction(actions, "应用到已选设备", true, () -> apply(manager, item));
        } else {
            addAction(actions, "激活", true, () -> activate.accept(item.productId));
            addAction(actions, "手机输入", false, () -> phoneEntry.accept(item.productId));
            addAction(actions, "恢复权益", false, () -> restore(manager, item));
        }
        // Removal runs only if the user confirms the dialog.
        addAction(actions, "移除", false, () -> ViewFactory.showConfirmDialog(activity, "移除主题包",
                "移除“" + item.name + "”后需要重新导入才能使用。", "移除", "取消", true, () -> remove(manager, item)));
        row.addView(actions);
        return row;
    }

    private void addAction(LinearLayout actions, String text, boolean primary, Runnable action) {
        TextView button = ViewFactory.createButton(activity, text, primary);
        button.setOnClickListener(v -> action.run());
        // Zero width with weight 1 splits the row evenly, so each of four buttons on a locked row
        // gets a quarter.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 64), 1f);
        // Only buttons after the first get a left margin, so the row has no leading gap.
        if (actions.getChildCount() > 0) params.leftMargin = ViewFactory.dpToPx(activity, 10);
        actions.addView(button, params);
    }

    /** Activates the package for its product, then points each selected knob at it. */
    private void apply(ThemePackageManager manager, ThemePackage item) {
        List<String> devices = selectedDevices.get();
        // With no knobs selected this returns silently, before the package is activated.
        if (devices == null || devices.isEmpty()) return;
        try {
            manager.activate(item);
        } catch (Exception e) {
            toast(e.getMessage());
            return;
        }
        int applied = 0;
        for (String id : devices) {
            // The && chain stops at the first false setter, and a knob counts only when all three
            // succeed; with three knobs and one failing, the toast reports 2.
            if (catalog.setOverlayThemeProduct(id, item.productId)
                    && catalog.setOverlayThemePackage(id, item.packageId)
                    && catalog.setOverlayCards3d(id, true)) {
                applied++;
            }
        }
        toast("已为 " + applied + " 台旋钮应用“" + item.name + "”");
        // Runs even when no knob was applied.
        onApplied.run();
    }

    private void restore(ThemePackageManager manager, ThemePackage item) {
        toast("正在恢复“" + item.name + "”的权益…");
        new Thread(() -> {
            String error = null;
            try {
                manager.acquireGrant(item);
            } catch (Exception e) {
                // A failure with no message gets a generic text, so the user always sees a result.
                error = e.getMessage() == null ? "恢复失败，请稍后重试" : e.getMessage();
            }
            String message = error == null ? "已恢复“" + item.name + "”" : error;
            mainHandler.post(() -> {
                toast(message);
                // Rebuilds the rows so that a restored grant turns the locked buttons into the
                // apply button.
                refresh();
            });
        }, "theme-grant").start();
    }

    /**
     * Runs on the main thread; refresh follows whether or not the removal threw.
     */
    private void remove(ThemePackageManager manager, ThemePackage item) {
        try {
            manager.removePackage(item);
            toast("已移除“" + item.name + "”");
        } catch (Exception e) {
            toast(e.getMessage());
        }
        refresh();
    }

    /**
     * Package files are taken from the app's own files folder and the Download folder, or from the
     * system file list (ThemePackageManager.importUri); the chosen file goes through the package's
     * signature and content checks.
     */
    private void chooseImportFile() {
        List<File> files = new ArrayList<>();
        // The app's own files folder is listed before Download; a null folder is skipped by
        // collectPackages, and a name found in both folders is listed twice.
        collectPackages(activity.getExternalFilesDir(null), files);
        collectPackages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), files);
        // One extra slot holds the system picker entry last; with two files, choices 0 and 1 are
        // files and 2 opens the picker.
        String[] names = new String[files.size() + 1];
        for (int i = 0; i < files.size(); i++) names[i] = files.get(i).getName();
        names[files.size()] = "从系统文件列表选择";
        ViewFactory.showChoiceDialog(activity, "导入主题包", files.isEmpty()
                        ? "下载文件夹里没有 .jptheme 文件，可从系统文件列表选择" : "选择要导入的主题包文件", names,
                (dialog, which) -> {
                    if (which < files.size()) importFile(files.get(which));
                    else activity.pickDocument("*/*", uri -> runImport(() -> ThemePackageManager.getInstance(activity).importUri(uri)));
                });
    }

    private static void collectPackages(File dir, List<File> out) {
        // listFiles gives null for a missing or unreadable folder. Only direct children are
        // scanned, and the suffix match is case-sensitive.
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) return;
        for (File file : list) if (file.isFile() && file.getName().endsWith(".jptheme")) out.add(file);
    }

    private void importFile(File file) {
        runImport(() -> ThemePackageManager.getInstance(activity).importFile(file));
    }

    /**
     * Both the file and the picked Uri imports go through here, so they share one thread, one
     * error text and one refresh.
     */
    private void runImport(java.util.concurrent.Callable<ThemePackage> source) {
        new Thread(() -> {
            String message;
            try {
                ThemePackage imported = source.call();
                message = "已导入“" + imported.name + "”";
            } catch (Exception e) {
                message = "主题包无法导入：" + (e.getMessage() == null ? "文件无效" : e.getMessage());
            }
            // message is assigned in both try and catch, so it is not effectively final; this copy
            // lets the lambda capture it.
            String result = message;
            mainHandler.post(() -> {
                toast(result);
                refresh();
            });
        }, "theme-import").start();
    }

    private void toast(String message) {
        // Skips null messages and activities that are finishing.
        if (message != null && !activity.isFinishing()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
