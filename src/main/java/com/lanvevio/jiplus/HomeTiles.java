/*
 * Builds the dialogs that add app cards (open an app, open-or-back, go home) to the function
 * catalog without running them or binding a device. addHomeTiles shows the menu. The app rows go
 * through showLauncherAppPicker, and each app and home row ends in addAppCard. Its save action,
 * saveAppCard, appends a new Binding to the FunctionCatalog and reports it to the
 * CardSaveListener. The AIKTV row appears only for supported car models and hands off to
 * AiktvA8Helper.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class HomeTiles {
    /**
     * Called only after a card has been appended, with the binding that was saved.
     */
    interface CardSaveListener {
        void onCardSaved(FunctionCatalog.Binding function);
    }

    /**
     * Lists launchable apps, one per package, and turns the picked one into a card target;
     * openOrBack chooses both the toggle action and the title prefix.
     */
    private static void showLauncherAppPicker(Activity a, FunctionCatalog c,
            boolean openOrBack, CardSaveListener listener) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = a.getPackageManager();
        List<ResolveInfo> raw = pm.queryIntentActivities(launcherIntent, 0);
        final List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
        Set<String> packages = new HashSet<String>();
        // packages.add returns false for a package already seen, so only the first qualifying
        // activity of each package, in query order, is kept; this runs before sorting.
        for (ResolveInfo resolved : raw) {
            ActivityInfo info = resolved.activityInfo;
            if (info != null && info.enabled && info.exported
                    && info.applicationInfo.enabled && packages.add(info.packageName)) {
                apps.add(resolved);
            }
        }
        // Sorting apps itself keeps names[i] lined up with apps.get(i), which the click handler
        // relies on when it looks up an app by which.
        Collections.sort(apps,
                new ResolveInfo.DisplayNameComparator(a.getPackageManager()));
        String[] names = new String[apps.size()];
        for (int index = 0; index < apps.size(); index++) {
            names[index] = apps.get(index).loadLabel(a.getPackageManager()).toString();
        }
        // With no launchable app, a toast is shown instead of an empty chooser.
        if (names.length == 0) {
            Toast.makeText(a, "未找到可打开的桌面应用", Toast.LENGTH_LONG).show();
            return;
        }
        ViewFactory.showChoiceDialog(a, "选择已安装 App",
                openOrBack ? "打开或退回 \u00b7 点选一个" : "打开 \u00b7 点选一个",
                names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo info = apps.get(which);
                ActivityInfo activity = info.activityInfo;
                // The target is the key built from package and activity class; in open-or-back
                // mode ActionDispatcher.toggleAction wraps it.
                String target = CapabilityStore.buildAppKey(activity.packageName, activity.name);
                addAppCard(a, c, (openOrBack ? "打开或退回 \u00b7 " : "打开 \u00b7 ")
                        + info.loadLabel(a.getPackageManager()),
                        openOrBack ? ActionDispatcher.toggleAction(target) : target, listener);
            }
        });
    }

    /**
     * Shows a form with a category row and input-mode options; nothing is stored until the
     * positive button runs saveAppCard.
     */
    static void addAppCard(Activity a, FunctionCatalog c, String title, String launchTarget,
            CardSaveListener listener) {
        LinearLayout body = ViewFactory.createColumn(a);
        body.addView(ViewFactory.createBodyText(a,
                "仅添加此卡片，不执行、不绑定设备、不加入悬浮层。"));
        ActionDialogs entryForm = new ActionDialogs(a, c, "应用操作");
        body.addView(entryForm.row, ViewFactory.createItemParams(a, false));
        BindingOptionsPanel binding = new BindingOptionsPanel(a, "");
        body.addView(binding.container, ViewFactory.createItemParams(a, false));
        ViewFactory.showDialog(a, title, "添加应用卡片", body, "添加到功能库", "取消",
                () -> saveAppCard(binding, c, title, launchTarget, entryForm, a, listener));
    }

    /**
     * Returns false when the card was not stored, either because the binding options failed their
     * check or because the catalog append failed. The listener and the success toast run only
     * after a successful append.
     */
    private static boolean saveAppCard(BindingOptionsPanel b, FunctionCatalog c,
            String title, String launchTarget, ActionDialogs form, Activity a,
            CardSaveListener listener) {
        if (!b.updateHint()) {
            return false;
        }
        // Gets a fresh id from the catalog, numeric fields 0 and type ANDROID; the card is then
        // marked non-repeatable and direct.
        FunctionCatalog.Binding e = new FunctionCatalog.Binding(c.newFunctionId(), title,
                launchTarget, 0, 0, "ANDROID");
        e.repeatable = false;
        e.controlMode = "direct";
        e.capabilityType = "应用卡片";
        e.menuCategory = form.getCategoryName();
        e.inputModes = b.currentSelection();
        if (!c.appendBinding(e)) {
            Toast.makeText(a, "保存失败，请检查功能库数据", Toast.LENGTH_LONG).show();
            return false;
        }
        listener.onCardSaved(e);
        Toast.makeText(a, "已添加，请到功能中心自选设备与操作", Toast.LENGTH_LONG).show();
        return true;
    }

    private static void openTileSettings(Activity a, FunctionCatalog c, CardSaveListener listener,
            View ignored) {
        AiktvA8Helper.showMainPage(a, c, listener);
    }

    static void addHomeTiles(final Activity a, final FunctionCatalog c,
            final CardSaveListener listener) {
        LinearLayout layout = ViewFactory.createColumn(a);
        layout.addView(ViewFactory.createSecondaryText(a,
                "选择应用后添加到功能库，再自行配置设备与操作。\u6253\u5f00\u6216\u9000\u56de需要已授权的无障碍识别当前应用；状态不可用时仅打开并在记录页说明。"));
        // The AIKTV row is offered only when the current car model is supported.
        if (AiktvA8Helper.isSupportedModel(CarModels.getCurrent().id)) {
            ViewFactory.addMenuRow(a, layout, R.drawable.bg_tile_blue, R.drawable.ic_play,
                    "AIKTV \u65e0\u9ea6K\u6b4c", "启动应用、打开 A8\uff0f关闭 A8 与开关、调节 1\u201339 选择值",
                    view -> openTileSettings(a, c, listener, view));
        }
        ViewFactory.addMenuRow(a, layout, R.drawable.bg_tile_blue, R.drawable.ic_play,
                "打开已安装 App", "只打开，不结束已有任务", new View.OnClickListener() {
                    @Override
                    public void onClick(View entryRow) {
                        showLauncherAppPicker(a, c, false, listener);
                    }
                });
        ViewFactory.addMenuRow(a, layout, R.drawable.bg_tile_green, R.drawable.ic_home,
                "回桌面", "回到车机桌面", new View.OnClickListener() {
                    @Override
                    public void onClick(View entryRow) {
                        // Going home uses the fixed target app-home instead of a picked app.
                        addAppCard(a, c, "回桌面", "app-home", listener);
                    }
                });
        ViewFactory.addMenuRow(a, layout, R.drawable.bg_tile_orange, R.drawable.ic_cycle,
                "打开或退回", "已在前台则回桌面，应用继续在后台运行", new View.OnClickListener() {
                    @Override
                    public void onClick(View entryRow) {
                        showLauncherAppPicker(a, c, true, listener);
                    }
                });
        // A null positive label and action leave only the close button.
        ViewFactory.showDialog(a, "应用卡片", "仅添加此卡片，不执行、不绑定设备", layout, null, "关闭", null);
    }

}
