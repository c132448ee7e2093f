/*
 * Builds a changelog dialog from a bundled JSON resource, listing only releases whose code is not
 * above the installed version code. Each release becomes a row that opens a second dialog with its
 * notes, and both dialogs hide their cancel button after showAlert returns. A failure while
 * loading or parsing adds a fallback message below any rows already added.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChangelogDialog {

    static AlertDialog createChangelogDialog(Activity activity) {
        LinearLayout body = ViewFactory.createColumn(activity);
        body.addView(ViewFactory.createSecondaryText(activity, "当前版本：" + AppInfo.getVersionName(activity) + "\n查看每次更新带来的功能与使用提醒；点击版本展开详情。近期公开版本从 2.5.9 起收录，后续随吉+更新补充，离线也能查看。"));
        try {
            for (JSONObject release : loadReleases(activity)) {
                // Only the exact channel value "stable" gets the stable label; every other value
                // is shown as a test release.
                String title = release.getString("version") + " · " + ("stable".equals(release.getString("channel")) ? "稳定版" : "测试版");
                String notes = release.getString("notes");
                // Title and notes are captured per iteration, so each row opens its own release's
                // notes.
                ViewFactory.addMenuRow(activity, body, R.drawable.bg_card_inner, R.drawable.ic_log, title, release.getString("date"), view -> showReleaseNotes(activity, notes, title, view));
            }
        } catch (Exception error) {
            body.addView(ViewFactory.createBodyText(activity, "暂时无法读取更新日志，请返回后重试。"));
        }
        AlertDialog dialog = ViewFactory.showAlert(activity, "更新日志", "功能变化与使用提醒", body, "完成", "返回", ChangelogDialog::alwaysTrueFlag);
        hideCancelButton(dialog);
        return dialog;
    }

    private static void showReleaseNotes(Activity activity, String notes, String title, View titleView) {
        LinearLayout body = ViewFactory.createColumn(activity);
        body.addView(ViewFactory.createBodyText(activity, notes));
        AlertDialog dialog = ViewFactory.showAlert(activity, title, "更新日志", body, "返回版本列表", "返回", ChangelogDialog::alwaysTrue);
        hideCancelButton(dialog);
    }

    private static void hideCancelButton(AlertDialog dialog) {
        // A null dialog is skipped.
        if (dialog != null) {
            dialog.findViewById(R.id.full_page_cancel).setVisibility(View.GONE);
        }
    }

    /**
     * Returns true unconditionally; passed as the last argument of showAlert for the notes dialog,
     * as alwaysTrueFlag is for the list dialog.
     */
    private static boolean alwaysTrue() {
        return true;
    }

    private static boolean alwaysTrueFlag() {
        return true;
    }

    static List<JSONObject> loadReleases(Context context) throws Exception {
        JSONArray releases;
        try (InputStream input = context.getResources().openRawResource(R.raw.release_history)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            releases = new JSONObject(output.toString("UTF-8")).getJSONArray("releases");
        }
        int currentVersion = AppInfo.getVersionCode(context);
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            // Example: with installed version code 120 and entries coded 118, 120 and 125, only
            // 118 and 120 are kept, in file order.
            if (release.getInt("code") <= currentVersion) result.add(release);
        }
        return result;
    }
}
