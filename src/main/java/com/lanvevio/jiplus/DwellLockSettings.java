/*
 * Edits and saves one device's dwell auto-lock settings and its menu browse mode in a full-page
 * dialog. showDwellLockSettings takes a snapshot of the device's stored values, builds the sheet
 * and hands saveDwellConfig to the dialog as its save action. saveDwellConfig checks that snapshot
 * against the store before it writes anything. The countdown buttons and the save callback share
 * one mutable seconds holder. dwellSummary turns the same stored values into a one-line summary.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

final class DwellLockSettings {
    /**
     * Rewrites the label from the shared holder; it runs after every step and once when the sheet
     * is built.
     */
    private static void updateCountdownLabel(TextView label, int[] holder) {
        label.setText("自动锁定等待时间：" + holder[0] + " 秒");
    }

    /**
     * Both step helpers pass the new value through RangeUtil.clampToRange before storing it, then
     * refresh the label.
     */
    private static void stepDown(int[] holder, Runnable refresh, View ignored) {
        holder[0] = RangeUtil.clampToRange(holder[0] - 1);
        refresh.run();
    }

    private static void stepUp(int[] holder, Runnable refresh, View ignored) {
        holder[0] = RangeUtil.clampToRange(holder[0] + 1);
        refresh.run();
    }

    /**
     * Returns true when there is nothing to write or the write finished, and false when the save
     * was refused or failed; the dialog receives this result. The menu mode is saved before the
     * dwell values, so a failed binding save leaves the dwell values untouched.
     */
    private static boolean saveDwellConfig(String expectedCarKey, long expectedRevision,
            DeviceRepository store, String expectedIp, String previousJson,
            boolean previousEnabled, int previousSeconds, Activity a,
            Switch categoryBox, int[] secondsHolder, Switch cat, ActionConfig config,
            Runnable afterSave) {
        // Refuse to save if the car or the stored device config changed while the dialog was open.
        if (!expectedCarKey.equals(CarModels.getCurrent().id)
                || expectedRevision != store.getCombinedRevision(expectedIp)
                || !previousJson.equals(store.getDeviceOperation(expectedIp).toJson())
                || !store.hasDevice(expectedIp)
                || previousEnabled != store.isDwellAutoLock(expectedIp)
                || previousSeconds != store.getDwellAutoLockSeconds(expectedIp)) {
            showToast(a, "车型或设备配置已改变，请重新打开设置");
            return false;
        }
        // No field was edited, so this succeeds without writing anything to the store.
        if (previousEnabled == categoryBox.isChecked()
                && previousSeconds == secondsHolder[0]
                && (cat == null || cat.isChecked() == config.isMenuCategorized())) {
            return true;
        }
        if (cat != null && cat.isChecked() != config.isMenuCategorized()) {
            config.setMenuCategorized(cat.isChecked());
            // On failure the in-memory config is flipped back so that it matches the stored file
            // again.
            if (!store.saveBinding(expectedIp, config)) {
                config.setMenuCategorized(!cat.isChecked());
                showToast(a, "保存失败，已保留原配置");
                return false;
            }
        }
        store.setDwellAutoLockSeconds(expectedIp, secondsHolder[0]);
        store.setDwellAutoLock(expectedIp, categoryBox.isChecked());
        if (afterSave != null) {
            afterSave.run();
        }
        return true;
    }

    static void showDwellLockSettings(Activity entryRow, DeviceRepository b, String expectedIp,
            Runnable afterSave) {
        ActionConfig config = b.getDeviceOperation(expectedIp);
        // An unreadable operation config stops here, before any view is built, and the file is
        // left as it is.
        if (!config.valid) {
            showToast(entryRow, "操作方式配置读取失败，已保留原文件");
            return;
        }
        // This snapshot of the car, config JSON, revision and dwell values is taken now;
        // saveDwellConfig rejects the save if any of them differ at save time.
        String expectedCarKey = CarModels.getCurrent().id;
        String previousJson = config.toJson();
        long expectedRevision = b.getCombinedRevision(expectedIp);
        boolean previousEnabled = b.isDwellAutoLock(expectedIp);
        int previousSeconds = b.getDwellAutoLockSeconds(expectedIp);
        boolean knobMode = config.activeKnobTemplate() != null;
        LinearLayout sheet = ViewFactory.createColumn(entryRow);
        Switch categoryBox = ViewFactory.createCardSwitch(entryRow,
                entryRow.getString(R.string.dwell_auto_lock_title), previousEnabled);
        sheet.addView(categoryBox);
        sheet.addView(ViewFactory.createSecondaryText(entryRow,
                entryRow.getString(R.string.dwell_auto_lock_hint)));
        // A one-element array lets the button lambdas and the save callback, which can capture
        // only effectively final locals, share and change the seconds value.
        int[] secondsHolder = new int[]{previousSeconds};
        LinearLayout countdownRow = new LinearLayout(ThemeColors.themedContext(entryRow));
        countdownRow.setGravity(Gravity.CENTER_VERTICAL);
        View min = ViewFactory.createButton(entryRow, "−", false);
        TextView sec = ViewFactory.createBodyText(entryRow, "");
        Switch normalBox = categoryBox;
        View max = ViewFactory.createButton(entryRow, "+", false);
        sec.setGravity(Gravity.CENTER);
        Runnable refresh = () -> updateCountdownLabel(sec, secondsHolder);
        int initialSeconds = previousSeconds;
        min.setOnClickListener(v -> stepDown(secondsHolder, refresh, v));
        max.setOnClickListener(v -> stepUp(secondsHolder, refresh, v));
        // Zero widths with weights 0.22, 0.56 and 0.22 give the label just over half the row and
        // each button about a fifth; -2 is WRAP_CONTENT height.
        countdownRow.addView(min, new LinearLayout.LayoutParams(0, -2, 0.22F));
        countdownRow.addView(sec, new LinearLayout.LayoutParams(0, -2, 0.56F));
        countdownRow.addView(max, new LinearLayout.LayoutParams(0, -2, 0.22F));
        sheet.addView(countdownRow);
        // Fills the label, which was created empty.
        refresh.run();
        // The category switch exists only when no knob template is active. In knob mode catSwitch
        // stays null, and saveDwellConfig then skips the menu-mode comparison and write.
        Switch catSwitch = knobMode ? null : ViewFactory.createCardSwitch(entryRow,
                "按分类浏览", config.isMenuCategorized());
        String helpText = catSwitch != null
                ? "关闭后直接显示这台旋钮已勾选的全部功能，原分类仍保留。手势直达时，在临时打开菜单后生效。"
                : "推荐方案按方案顺序浏览，可在方案预览中调整顺序。停留锁定用于浏览菜单中的调节功能。";
        if (catSwitch != null) {
            sheet.addView(catSwitch);
        }
        sheet.addView(ViewFactory.createSecondaryText(entryRow, helpText));
        PageModeViews.showFullPageDialog(entryRow, "停留锁定与分类",
                b.getDisplayName(expectedIp), sheet, "保存", "取消", () -> saveDwellConfig(expectedCarKey,
                        expectedRevision, b, expectedIp, previousJson, previousEnabled, initialSeconds, entryRow,
                        normalBox, secondsHolder, catSwitch, config, afterSave));
    }

    /**
     * Joins lock state and browse mode with " · ". For example, lock on at 5 seconds, no knob
     * template and a categorized menu gives "停留 5 秒锁定 · 按分类浏览". Knob mode reports scheme order
     * whatever the categorized flag says.
     */
    static String dwellSummary(DeviceRepository c, String ip) {
        boolean knobMode = c.getDeviceOperation(ip).activeKnobTemplate() != null;
        return (c.isDwellAutoLock(ip) ? "停留 " + c.getDwellAutoLockSeconds(ip) + " 秒锁定" : "停留锁定关闭") + " · "
                + (knobMode ? "按方案顺序" : c.getDeviceOperation(ip).isMenuCategorized() ? "按分类浏览" : "全部功能");
    }

    private static void showToast(Activity entryRow, String message) {
        Toast.makeText(entryRow, message, Toast.LENGTH_LONG).show();
    }

}
