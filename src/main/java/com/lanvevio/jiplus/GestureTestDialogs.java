/*
 * Builds emulator-only dialogs for sending simulated knob gestures to a simulated device and
 * showing each result. Both dialog builders walk the device's gesture list and turn every
 * "_rotate" gesture into a left (-1) and a right (+1) entry. Each tap goes through
 * KnobService.simulateDevice, and its reply is shown in a status line and, when non-empty, a
 * toast. The last shown dialog is kept in a weak reference. applyDialogLayout reads it so another
 * overlay can push the dialog into one half of the screen through WindowLayoutScope and restore it
 * on close.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class GestureTestDialogs {
    /**
     * Weak, so a closed dialog and its activity can still be collected; it starts empty, so
     * applyDialogLayout returns null until a dialog has been shown.
     */
    private static WeakReference<AlertDialog> currentDialog = new WeakReference<>(null);

    /**
     * Returns without showing anything unless running on an emulator, knobService is non-null and
     * the device name is found. The management row is added only when onToggleEnabled or onDelete
     * is given, and each of its buttons only for its own non-null callback. onConfigure and
     * onAddToMenu are run without a null check when tapped, so callers must pass them.
     */
    static void showDeviceTestDialog(Activity activity, DeviceRepository selectorSettings, KnobService knobService, String deviceName, Runnable onConfigure, Runnable onAddToMenu, Runnable onToggleEnabled, Runnable onDelete) {
        if (!SimulatedDevices.isEmulator() || knobService == null || SimulatedDevices.findDevice(deviceName) == null) return;
        ViewGroup root = ViewFactory.createColumn(activity);
        root.addView(ViewFactory.createSecondaryText(activity, "屏幕按钮发送逻辑手势；先配置功能与绑定。车辆执行结果仍需实车验证。"));
        TextView status = ViewFactory.createSecondaryText(activity, "等待测试手势");
        root.addView(status);
        ViewGroup actions = ViewFactory.createRow(activity);
        final TextView configureButton = ViewFactory.createButton(activity, "配置操作", false);
        final TextView menuButton = ViewFactory.createButton(activity, "添加推荐功能", false);
        final TextView hideButton = ViewFactory.createButton(activity, "隐藏菜单", false);
        actions.addView(configureButton, new LinearLayout.LayoutParams(0, dpToPx(activity, 64), 1));
        actions.addView(menuButton, new LinearLayout.LayoutParams(0, dpToPx(activity, 64), 1));
        actions.addView(hideButton, new LinearLayout.LayoutParams(0, dpToPx(activity, 64), 1));
        root.addView(actions);
        ViewGroup buttonRows = ViewFactory.createColumn(activity);
        ViewGroup row = null;
        int gestureCount = 0;
        for (String action : SimulatedDevices.findDevice(deviceName).listGestures()) {
            // A rotate gesture yields two buttons, sending -1 (labelled " · 左旋") and 1 (labelled "
            // · 右旋"); any other gesture yields one button sending 1.
            int[] rotateReads = action.endsWith("_rotate") ? new int[]{-1, 1} : new int[]{1};
            for (int value : rotateReads) {
                // Three gesture buttons per row.
                if (gestureCount++ % 3 == 0) {
                    // A row is started whenever the count before incrementing is a multiple of 3,
                    // so the first button always creates one and row is never null when a button
                    // is added to it.
                    row = ViewFactory.createRow(activity);
                    buttonRows.addView(row);
                }
                // Because + binds tighter than ?:, the rotation suffix is appended only in the
                // non-"sticker" branch; "sticker" always gets its fixed label.
                String label = "sticker".equals(action) ? "单击（单键广播）" : (DeviceConstants.isUlanziName(deviceName) ? DeviceConstants.localizeAction(action) : DeviceRepository.getActionLabel(action))
                        + (action.endsWith("_rotate") ? (value < 0 ? " · 左旋" : " · 右旋") : "");
                TextView actionButton = ViewFactory.createButton(activity, label, true);
                LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, dpToPx(activity, 72), 1);
                actionParams.setMargins(dpToPx(activity, 4), dpToPx(activity, 4), dpToPx(activity, 4), dpToPx(activity, 4));
                row.addView(actionButton, actionParams);
                final String finalAction = action;
                final int finalValue = value;
                final String finalLabel = label;
                actionButton.setOnClickListener(v -> updateSimulatedResult(knobService, deviceName, finalAction, finalValue, status, finalLabel, activity, v));
            }
        }
        ScrollView scrollView = new ScrollView(ThemeColors.themedContext(activity));
        scrollView.addView(buttonRows);
        // Width -1 is MATCH_PARENT; the scroll area is 420dp tall in full-page layout and 160dp
        // otherwise.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, PageModeViews.usesFullPageLayout(activity) ? PageModeViews.dpToPx(activity, 420) : dpToPx(activity, 160)));
        final TextView enabledButton;
        final TextView deleteButton;
        if (onToggleEnabled != null || onDelete != null) {
            ViewGroup managementRow = ViewFactory.createRow(activity);
            // The label reflects the enabled state when the dialog is built; it is not updated
            // later, because tapping the button dismisses the dialog before the toggle runs.
            enabledButton = onToggleEnabled != null ? ViewFactory.createButton(activity, selectorSettings.isDeviceEnabled(deviceName) ? "停止此设备" : "启用此设备", false) : null;
            if (enabledButton != null) managementRow.addView(enabledButton, new LinearLayout.LayoutParams(0, dpToPx(activity, 64), 1));
            deleteButton = onDelete != null ? ViewFactory.createButton(activity, "删除设备", false) : null;
            if (deleteButton != null) {
                deleteButton.setTextColor(activity.getResources().getColor(R.color.danger));
                managementRow.addView(deleteButton, new LinearLayout.LayoutParams(0, dpToPx(activity, 64), 1));
            }
            root.addView(managementRow);
        } else {
            enabledButton = null;
            deleteButton = null;
        }
        // If no dialog is returned, the method exits before wiring any listener and leaves
        // currentDialog pointing at the previous dialog.
        AlertDialog dialog = PageModeViews.showFullPageDialog(activity, selectorSettings.getDisplayName(deviceName), "模拟设备测试", root, "完成", "关闭", GestureTestDialogs::canDismiss);
        if (dialog == null) return;
        currentDialog = new WeakReference<>(dialog);
        // In the non-full-page layout, the dialog is docked at the bottom with no dimming behind
        // it.
        if (!PageModeViews.usesFullPageLayout(activity) && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setDimAmount(0f);
        }
        // These listeners are attached only now because each one needs the dialog to dismiss it
        // before running its callback.
        configureButton.setOnClickListener(v -> dismissAndRunConfig(dialog, onConfigure, v));
        menuButton.setOnClickListener(v -> dismissAndRunAdd(dialog, onAddToMenu, v));
        // Hiding does not dismiss the dialog; it tells the service the device was removed and
        // keeps the gesture buttons available for further tests.
        hideButton.setOnClickListener(v -> hideMenuForDevice(knobService, deviceName, status, v));
        if (enabledButton != null) enabledButton.setOnClickListener(v -> dismissAndRunToggle(dialog, onToggleEnabled, v));
        if (deleteButton != null) deleteButton.setOnClickListener(v -> dismissAndRunDelete(dialog, onDelete, v));
    }

    /**
     * Dismissal predicate handed to showFullPageDialog; it always allows closing.
     */
    private static boolean canDismiss() {
        return true;
    }

    private static void dismissAndRunConfig(AlertDialog dialog, Runnable onConfigure, View button) {
        dialog.dismiss();
        onConfigure.run();
    }

    private static void dismissAndRunAdd(AlertDialog dialog, Runnable onAddToMenu, View button) {
        dialog.dismiss();
        onAddToMenu.run();
    }

    private static void hideMenuForDevice(KnobService knobService, String deviceName, TextView status, View button) {
        knobService.onDeviceRemoved(deviceName);
        status.setText("菜单已隐藏，可测试单击唤醒或旋转继续调节");
    }

    private static void dismissAndRunToggle(AlertDialog dialog, Runnable onToggleEnabled, View button) {
        dialog.dismiss();
        onToggleEnabled.run();
    }

    private static void dismissAndRunDelete(AlertDialog dialog, Runnable onDelete, View button) {
        dialog.dismiss();
        onDelete.run();
    }

    private static int dpToPx(Activity activity, int dp) {
        // Scales by the display density and rounds; for example, 64dp at density 1.5 gives 96 px,
        // and at density 2.0 gives 128 px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * An empty reply from simulateDevice counts as sent: the status shows the label with a "（模拟）"
     * marker and no toast. A non-empty reply is shown both in the status line and as a short
     * toast.
     */
    private static void updateSimulatedResult(KnobService knobService, String deviceName, String action, int value, TextView status, String label, Activity activity, View button) {
        String result = knobService.simulateDevice(deviceName, action, value);
        status.setText(result.isEmpty() ? "已发送 · " + label + "（模拟）" : result);
        if (!result.isEmpty()) Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the same guards as showDeviceTestDialog, but lays the gestures out as tappable cards in
     * a grid and reports through showSendResult, which has no simulated marker.
     */
    static void showGestureTestDialog(Activity activity, DeviceRepository selectorSettings, KnobService knobService, String deviceName) {
        if (!SimulatedDevices.isEmulator() || knobService == null || SimulatedDevices.findDevice(deviceName) == null) return;
        ViewGroup root = ViewFactory.createColumn(activity);
        TextView statusView = ViewFactory.createSecondaryText(activity, "点下面的按键，向这台设备发送一次手势。车辆执行结果仍需实车验证。");
        root.addView(statusView);
        List<View> cards = new ArrayList<>();
        for (String action : SimulatedDevices.findDevice(deviceName).listGestures()) {
            int[] rotateReads = action.endsWith("_rotate") ? new int[]{-1, 1} : new int[]{1};
            for (int value : rotateReads) {
                String fullLabel = "sticker".equals(action) ? "单击" : (DeviceConstants.isUlanziName(deviceName) ? DeviceConstants.localizeAction(action) : DeviceRepository.getActionLabel(action))
                        + (action.endsWith("_rotate") ? (value < 0 ? " · 左旋" : " · 右旋") : "");
                cards.add(PageModeViews.createStatusCard(activity, fullLabel, "点按发送", v -> showSendResult(knobService, deviceName, action, value, statusView, fullLabel, activity, v)));
            }
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Uses 4 columns when the screen is wider than it is tall and 2 otherwise.
        root.addView(PageModeViews.createGrid(activity, cards, metrics.widthPixels > metrics.heightPixels ? 4 : 2));
        AlertDialog dialog = PageModeViews.showFullPageDialog(activity, "测试手势", selectorSettings.getDisplayName(deviceName), root, "完成", "关闭", GestureTestDialogs::allowDismiss);
        // The dialog is remembered only if one was actually shown.
        if (dialog != null) currentDialog = new WeakReference<>(dialog);
    }

    private static boolean allowDismiss() {
        return true;
    }

    /**
     * Returns null unless running on an emulator and the remembered dialog still exists, is
     * showing and has a window. Callers must handle null and close the returned scope to put the
     * dialog back.
     */
    static WindowLayoutScope applyDialogLayout(
            WindowManager.LayoutParams attributes,
            Point screenSize,
            Context context) {
        AlertDialog dialog = currentDialog.get();
        if (!SimulatedDevices.isEmulator() || dialog == null || !dialog.isShowing()) return null;
        Window window = dialog.getWindow();
        return window == null ? null : new WindowLayoutScope(window, attributes, screenSize, context);
    }

    public static void showSendResult(KnobService knobService, String deviceName, String action, int value, TextView status, String label, Activity activity, View button) {
        updateSendResult(knobService, deviceName, action, value, status, label, activity, button);
    }

    public static void showSimulatedSendResult(KnobService knobService, String deviceName, String action, int value, TextView status, String label, Activity activity, View button) {
        updateSimulatedResult(knobService, deviceName, action, value, status, label, activity, button);
    }

    /**
     * Same flow as updateSimulatedResult, but the success text carries no "（模拟）" marker.
     */
    private static void updateSendResult(KnobService knobService, String deviceName, String action, int value, TextView status, String label, Activity activity, View button) {
        String result = knobService.simulateDevice(deviceName, action, value);
        status.setText(result.isEmpty() ? "已发送 · " + label : result);
        if (!result.isEmpty()) Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
    }

    /** Moves the test dialog aside for the given overlay; close() restores its original attributes. */
    static final class WindowLayoutScope implements AutoCloseable {
        final Window window;
        /**
         * Snapshot of the dialog window's attributes taken at construction; close() writes it
         * back.
         */
        final WindowManager.LayoutParams savedParams = new WindowManager.LayoutParams();
        /**
         * Landscape: screen height minus four margins. Portrait: half the screen height minus
         * three margins.
         */
        final int offset;

        /**
         * Landscape (x >= y): the dialog is capped to half the width minus two margins and pinned
         * top-left, and the overlay is capped to the same width and pinned bottom-right. Portrait:
         * the dialog gets half the height minus two margins, centred at the top, and the overlay
         * is left unchanged. Example at 1920x1080 with a 12 px margin: maxWidth = 960 - 24 = 936
         * and offset = 1080 - 48 = 1032.
         */
        WindowLayoutScope(Window window, WindowManager.LayoutParams overlayParams, Point screenSize, Context context) {
            this.window = window;
            savedParams.copyFrom(window.getAttributes());
            int margin = ViewFactory.dpToPx(context, 12);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(savedParams);
            if (screenSize.x >= screenSize.y) {
                int maxWidth = screenSize.x / 2 - margin * 2;
                // A positive width is an explicit pixel size; MATCH_PARENT and WRAP_CONTENT are
                // negative and fall back to maxWidth.
                params.width = Math.min(params.width > 0 ? params.width : maxWidth, maxWidth);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = margin;
                params.y = margin;
                overlayParams.width = Math.min(overlayParams.width > 0 ? overlayParams.width : maxWidth, maxWidth);
                overlayParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                overlayParams.x = margin;
                offset = screenSize.y - margin * 4;
            } else {
                int maxHeight = screenSize.y / 2 - margin * 2;
                params.height = maxHeight;
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.y = margin;
                offset = screenSize.y / 2 - margin * 3;
            }
            window.setAttributes(params);
        }

        @Override public void close() {
            // Restores only while the decor view is still attached; if the dialog has gone away in
            // the meantime, nothing is written.
            if (window.getDecorView().isAttachedToWindow()) window.setAttributes(savedParams);
        }
    }

}
