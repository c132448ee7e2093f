/*
 * Adds a menu row that opens the EVCC app by package name, and shows a toast telling the user what
 * to do there or why it could not be opened.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

final class EvccLauncher {

    /** 创建跳转到 EVCC 搜索属性的菜单行。 */
    static View createRow(Activity activity, LinearLayout list) {
        return ViewFactory.addMenuRow(activity, list, R.drawable.bg_tile_blue, R.drawable.ic_layers,
            "去 EVCC 搜索属性",
            "打开后点「属性」，中英文搜索并复制，再返回这里粘贴",
            view -> onRowClick(activity, view));
    }

    private static void onRowClick(Activity activity, View view) {
        launchEvcc(activity);
    }

    /** 拉起 EVCC 的启动页；未安装或无法打开时提示用户。 */
    static boolean launchEvcc(Activity activity) {
        try {
            // Null when the package is not installed or has no launcher activity.
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.valrivex.evcc");
            if (launch == null) {
                Toast.makeText(activity, "未找到 EVCC，请先安装或启用 EVCC；当前填写内容仍保留",
                    Toast.LENGTH_LONG).show();
                return false;
            }
            // Opens EVCC in its own task instead of on top of this activity's stack.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            activity.startActivity(launch);
            Toast.makeText(activity, "在 EVCC 点「属性」搜索并复制，再返回吉+粘贴", Toast.LENGTH_LONG).show();
            // Returns true only after startActivity did not throw. Every other path returns false
            // after a toast noting that filled-in content is kept.
            return true;
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开 EVCC，请手动打开；当前填写内容仍保留",
                Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
