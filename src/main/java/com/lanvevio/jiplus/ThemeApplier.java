/*
 * Builds and drives the editors that place a device's floating menu overlay: a settings dialog
 * with device, layout, switch, transparency and stay-time rows; a full-screen position dialog
 * hosting a DashboardLayoutView for a non-zero selector display; and a small floating control
 * panel added through WindowManager for display 0. Static fields hold the tracked dialog
 * (panelDialog), the floating panel and the WindowManager that owns it, a dim backdrop, and a flag
 * that pauses auto-repositioning while the dialog is dragged. Most flows first stop the service's
 * sessions and remove the previous panel or dialog, then ask KnobService to show a preview and
 * DeviceRepository to persist the result. Dismiss listeners clear panelDialog only when it still
 * points at their own dialog, so the order of replace-then-dismiss matters.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and the fields hold views and a dialog, so these methods are meant to be
 * called from the main thread.
 */
final class ThemeApplier {
    /**
     * The single dialog that positionBesideAnchor moves and dismissOverlay closes; replaced
     * whenever a new settings, position or unified-size dialog is shown.
     */
    private static AlertDialog panelDialog;
    /**
     * Root of the floating control panel added by showAdjustOverlay; assigned only after addView
     * succeeds and reset to null by removeOverlayViews.
     */
    private static View overlayView;
    /**
     * Full-screen dim view added to the activity's decor view while the floating panel is showing;
     * removed together with the panel.
     */
    private static View dimView;
    /**
     * The WindowManager that overlayView was added to, kept so updateViewLayout and removeView are
     * called on that same instance.
     */
    private static WindowManager windowManager;
    /**
     * True while the settings dialog itself is being dragged; positionBesideAnchor returns early
     * then so its avoidance logic does not fight the finger.
     */
    private static boolean draggingWindow;

    /**
     * Checked-change handler for the show-all switch. The setting only applies to the "center"
     * layout, so any other layout reverts the switch and shows a hint toast instead of saving. A
     * successful save stops session A and, if the target display is still found, restarts the auto
     * preview so the change is visible; a failed save puts the switch back to the stored value.
     */
    private static void applyCenterSwitch(DeviceRepository repo, String mac, Activity activity,
            KnobService service, int displayId, boolean virtualDisplay,
            CompoundButton button, boolean checked) {
        // The stored layout is checked again here rather than relying on the switch being disabled
        // by bindPreviewControls.
        if (!"center".equals(repo.getLayoutFor(mac))) {
            button.setChecked(false);
            Toast.makeText(activity, "请先把显示方式改成居中横条", Toast.LENGTH_SHORT).show();
            return;
        }
        // The repository reports whether the value was written; only a successful write restarts
        // the preview.
        if (repo.setMenuOverlayShowAll(mac, checked)) {
            if (service != null) {
                service.stopSessionA();
            }
            // The preview restarts only while the target display is connected. When virtualDisplay
            // is true no completion card is shown.
            if (service != null && DisplayHelper.findDisplayById(activity, displayId) != null) {
                service.startAuto(mac);
                if (!virtualDisplay) {
                    // The card's done action resumes the session, stops all sessions and then runs
                    // dismissAfterCenter, which closes the panel and the tracked dialog.
                    showAdjustCompleteThen(activity, service, ThemeApplier::dismissAfterCenter);
                }
            }
        } else {
            // Re-reading the repository keeps the switch in step with what is actually stored
            // after the failed write.
            button.setChecked(repo.isMenuOverlayShown(mac));
            Toast.makeText(activity, "保存失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Completion action used by the show-all switch; same effect as dismissAfterStay.
     */
    private static void dismissAfterCenter() {
        dismissOverlay();
    }

    /**
     * Cancel button of the floating panel. When a service exists and reports no active flow, a
     * warning toast is shown; all sessions are stopped in either case, and then the panel,
     * backdrop and tracked dialog are removed by dismissOverlay.
     */
    private static void onResetClicked(KnobService service, Activity activity, View v) {
        if (service != null) {
            if (!service.isFlowActive()) {
                Toast.makeText(activity, "未能恢复原位置，请重试", Toast.LENGTH_LONG).show();
            }
            service.stopAllSessions();
        }
        dismissOverlay();
    }

    /**
     * Horizontal-centre button of the floating panel: isCenteredIn(true, false) centres on the
     * horizontal axis only and its result picks the toast. A null service counts as failure;
     * success uses a short toast, failure a long one.
     */
    private static void onLevelHorizontal(KnobService service, Activity activity, View v) {
        boolean ok = service != null && service.isCenteredIn(true, false);
        Toast.makeText(activity,
                ok ? "已水平居中（相对安全区）" : "水平居中失败，请确认预览仍显示",
                ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Vertical counterpart of onLevelHorizontal, calling isCenteredIn(false, true).
     */
    private static void onLevelVertical(KnobService service, Activity activity, View v) {
        boolean ok = service != null && service.isCenteredIn(false, true);
        Toast.makeText(activity,
                ok ? "已垂直居中（相对安全区）" : "垂直居中失败，请确认预览仍显示",
                ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Unify-size button of the position dialog. The editor's pending change is committed first;
     * showUnifiedSizeDialog then reads the panel size from the service, stops all sessions and
     * replaces this dialog.
     */
    private static void onAdjustPressed(DashboardLayoutView editor, Activity activity,
            DeviceRepository repo, KnobService service,
            String mac, int controlKind, View v) {
        editor.commitChange();
        showUnifiedSizeDialog(activity, repo, service, mac, controlKind);
    }

    /**
     * Restores the default position for the device selected in the settings menu on the given
     * display. For the "cards" layout only the card entry is cleared, keyed by
     * buildThemeKey("card", theme); any other layout clears the device's whole position for that
     * display.
     */
    private static void onResetPosition(List macs, int[] selectedIndex, DeviceRepository repo,
            int displayId, KnobService service, Activity activity, View v) {
        // macs is a raw List here; the element at selectedIndex[0] is cast to String.
        String mac = (String)macs.get(selectedIndex[0]);
        boolean ok;
        if ("cards".equals(repo.getLayoutMode(mac))) {
            String theme = repo.getOverlayThemePackage(mac);
            // With no theme package set, the card style name is the key part; otherwise the
            // package name is prefixed, so package "p" gives the theme part "package:p".
            if (theme.isEmpty()) {
                theme = repo.getMenuOverlayCardStyle(mac);
            } else {
                theme = "package:" + theme;
            }
            ok = repo.clearOverlayEntry(mac, displayId, "bar", repo.buildThemeKey("card", theme));
        } else {
            ok = repo.clearOverlayPosition(mac, displayId);
        }
        // The running preview session is stopped only after a successful clear; a failed clear
        // leaves it untouched.
        if (service != null && ok) {
            service.stopSessionA();
        }
        Toast.makeText(activity, ok ? "已恢复默认位置和大小" : "恢复失败，请重试", Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Theme row handler: stops all sessions, closes the panel and tracked dialog, then selects the
     * device on MainActivity when the activity is one; asMainActivity may yield null, in which
     * case only the closing happens.
     */
    private static void onThemeClicked(KnobService service, Activity activity, String mac, View v) {
        if (service != null) {
            service.stopAllSessions();
        }
        MainActivity main = ViewFactory.asMainActivity(activity);
        dismissOverlay();
        if (main != null) {
            main.setSelectedDevice(mac);
        }
    }

    /**
     * Dismissing runs the dialog's dismiss listener (onOverlayDismissed), which finishes the
     * editor preview and stops every session.
     */
    private static void onCancelClicked(KnobService service, AlertDialog dialog, View v) {
        service.isFlowActive();
        dialog.dismiss();
    }

    /**
     * Callback handed to ViewFactory.showDialog for the empty-list info dialog; it always returns
     * true.
     */
    private static boolean keepDialogOpen() {
        return true;
    }

    /**
     * Save button of the full-screen position dialog. When the service has neither "panel" nor
     * "bar" sensor values the preview has ended, so nothing is saved and the dialog stays open
     * with a toast. Otherwise onApply runs if present; only a null callback or a true result
     * resumes the session, dismisses the dialog and confirms, while a false result leaves the
     * dialog open with no toast from here.
     */
    private static void onSaveClicked(KnobService service, Activity activity,
            ApplyCallback onApply, AlertDialog dialog, View v) {
        if (service.getSensorValues("panel") == null
                && service.getSensorValues("bar") == null) {
            Toast.makeText(activity, "预览已结束，请重新打开后保存", Toast.LENGTH_LONG).show();
        } else if (onApply == null || onApply.apply()) {
            service.resumeSession();
            dialog.dismiss();
            Toast.makeText(activity, onApply == null ? "位置已保存" : "主题与位置已保存", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves the tracked dialog out from under the rectangle l, t, r, b, which is compared with
     * getLocationOnScreen and so is in screen pixels. Nothing happens while the dialog is dragged,
     * not showing, or not yet laid out. Up to ten positions are tried in order and the first that,
     * after clamping to the safe area, clears the anchor widened by a 28dp gap is used.
     */
    static void positionBesideAnchor(int l, int t, int r, int b) {
        if (draggingWindow || panelDialog == null || !panelDialog.isShowing()) {
            return;
        }
        Window w = panelDialog.getWindow();
        if (w == null) {
            return;
        }
        View root = w.getDecorView();
        // A zero width or height means the decor view has not been measured yet, so its size
        // cannot be used for placement.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Context ctx = root.getContext();
        int gap = ViewFactory.dpToPx(ctx, 28);
        int[] decorLocation = new int[2];
        root.getLocationOnScreen(decorLocation);
        int al = decorLocation[0];
        int at = decorLocation[1];
        int ar = al + root.getWidth();
        // al, at, ar, ab are the dialog's current screen bounds.
        int ab = at + root.getHeight();
        // Only move when the anchor (plus gap) actually covers the dialog
        if (r + gap <= al || l - gap >= ar || b + gap <= at || t - gap >= ab) {
            return;
        }
        int pw = root.getWidth();
        int ph = root.getHeight();
        // Top limit comes from the status bar inset, bottom limit from the 132dp dock margin, and
        // the 56dp left margin is used on both horizontal sides.
        int safeTop = getTopInsetFor(root);
        int safeBottom = getDockMargin(ctx);
        int safeMargin = getLeftMargin(ctx);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int sw = dm.widthPixels;
        int sh = dm.heightPixels;
        // Sides of the anchor first, then screen edges and corners
        int[][] candidates = new int[][]{
            {l - gap - pw, at},
            {r + gap, at},
            {al, t - gap - ph},
            {al, b + gap},
            {(sw - pw) / 2, safeTop},
            {(sw - pw) / 2, Math.max(safeTop, sh - safeBottom - ph)},
            {safeMargin, safeTop},
            {Math.max(safeMargin, sw - safeMargin - pw), safeTop},
            {safeMargin, Math.max(safeTop, sh - safeBottom - ph)},
            {Math.max(safeMargin, sw - safeMargin - pw), Math.max(safeTop, sh - safeBottom - ph)}
        };
        // -1 marks that no candidate fitted; a clamped x is never below safeMargin, so a hit can
        // never leave -1.
        int bestX = -1;
        int bestY = -1;
        for (int[] c : candidates) {
            // Clamps x into [safeMargin, sw - safeMargin - pw]. Example with safeMargin 112, sw
            // 1920, pw 600: the range is [112, 1208], so a candidate of -200 becomes 112 and 1500
            // becomes 1208. The outer max keeps the range valid when the dialog is wider than the
            // space.
            int x = Math.max(safeMargin, Math.min(Math.max(safeMargin, sw - safeMargin - pw), c[0]));
            int y = Math.max(safeTop, Math.min(Math.max(safeTop, sh - safeBottom - ph), c[1]));
            // The order of candidates is the preference order: sides of the anchor, then top and
            // bottom centre, then the four corners.
            if (!rectsOverlap(x, y, x + pw, y + ph, l - gap, t - gap, r + gap, b + gap)) {
                bestX = x;
                bestY = y;
                break;
            }
        }
        // If every clamped candidate still overlaps, the top-left safe corner is used anyway.
        if (bestX < 0) {
            bestX = safeMargin;
            bestY = safeTop;
        }
        // Moves of under 8dp on both axes are skipped so repeated calls do not keep reapplying
        // almost the same window attributes.
        if (Math.abs(bestX - al) < ViewFactory.dpToPx(ctx, 8) && Math.abs(bestY - at) < ViewFactory.dpToPx(ctx, 8)) {
            return;
        }
        WindowManager.LayoutParams wp = w.getAttributes();
        // TOP | START gravity makes x and y absolute offsets from the top-left; with the TOP |
        // CENTER_HORIZONTAL gravity set in showPositionMenu, x would be taken relative to the
        // centre.
        wp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
        wp.x = bestX;
        wp.y = bestY;
        w.setAttributes(wp);
    }

    /**
     * Strict comparisons mean rectangles that only share an edge do not overlap: a rectangle
     * ending at 100 and one starting at 100 give 100 > 100, which is false.
     */
    private static boolean rectsOverlap(int al, int at, int ar, int ab, int bl, int bt, int br, int bb) {
        return ar > bl && al < br && ab > bt && at < bb;
    }

    /**
     * Falls back to a fixed label when no display info has that id.
     */
    private static String getDisplayName(Activity activity, int displayId) {
        // The loop still compares each entry's id, so a list containing other displays falls
        // through to the fixed label.
        for (DisplayHelper.DisplayInfo info : DisplayHelper.listDisplayInfos(activity, displayId)) {
            if (info.displayId == displayId) {
                return info.label;
            }
        }
        return "未连接的显示屏";
    }

    /**
     * Long-press-to-drag for the floating panel's title. The one-element arrays hold mutable state
     * that the touch lambda and the arm runnable share, since lambdas can only capture effectively
     * final locals; each call gets its own state. lp is the same object passed to addView, so
     * editing it and calling updateViewLayout moves the window.
     */
    private static void makeDraggable(View v, WindowManager.LayoutParams lp) {
        boolean[] dragging = new boolean[] { false };
        float[] down = new float[] { 0f, 0f };
        int[] start = new int[] { 0, 0 };
        // arm is posted on down and cancelled on movement or release, which is what turns a held
        // finger into a long press.
        Runnable arm = () -> onPanelLongPress(dragging, v);
        v.setOnTouchListener((touchView, event) -> handlePanelTouch(dragging, down, start, lp, arm, v, touchView, event));
    }

    /**
     * Runs after the long-press delay. It returns without arming when the panel was removed in the
     * meantime; otherwise it enters drag mode, slightly fades the panel and gives haptic and toast
     * feedback.
     */
    private static void onPanelLongPress(boolean[] dragging, View v) {
        if (overlayView == null || windowManager == null)
            return;
        dragging[0] = true;
        if (overlayView != null)
            overlayView.setAlpha(0.92f);
        v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        Toast.makeText(v.getContext(), "拖动调整面板 · 松手即停", Toast.LENGTH_SHORT).show();
    }

    /**
     * Touch state machine for the floating panel. Down records the raw finger position and the
     * window offsets and schedules arm after 280ms. Before arming, moving more than 12dp cancels
     * arm so a swipe never becomes a drag, though events are still consumed. After arming, moves
     * update the window; up or cancel removes arm, restores alpha if dragging, and treats a plain
     * up as a click.
     */
    private static boolean handlePanelTouch(boolean[] dragging, float[] down, int[] start, WindowManager.LayoutParams lp,
            Runnable arm, View v, View touchView, MotionEvent event) {
        // Events are not consumed once the panel is gone.
        if (windowManager == null || overlayView == null)
            return false;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            dragging[0] = false;
            down[0] = event.getRawX();
            down[1] = event.getRawY();
            start[0] = lp.x;
            start[1] = lp.y;
            touchView.postDelayed(arm, 280);
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!dragging[0]) {
                if (Math.hypot(event.getRawX() - down[0], event.getRawY() - down[1]) > ViewFactory.dpToPx(v.getContext(),
                        12)) {
                    touchView.removeCallbacks(arm);
                }
                return true;
            }
            // Panel is anchored bottom-end, so offsets grow opposite to the finger
            lp.x = Math.max(getLeftMargin(v.getContext()), start[0] - Math.round(event.getRawX() - down[0]));
            lp.y = Math.max(getDockMargin(v.getContext()), start[1] - Math.round(event.getRawY() - down[1]));
            // updateViewLayout can throw when the view is no longer attached; the error is dropped
            // and the drag state kept.
            try {
                windowManager.updateViewLayout(overlayView, lp);
            } catch (Throwable ignored) {
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            touchView.removeCallbacks(arm);
            if (dragging[0]) {
                dragging[0] = false;
                if (overlayView != null)
                    overlayView.setAlpha(1f);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                touchView.performClick();
            }
            return true;
        default:
            return false;
        }
    }

    /**
     * 132dp reserved at the bottom: the floating panel's starting bottom offset, its drag limit,
     * and the bottom limit in positionBesideAnchor.
     */
    private static int getDockMargin(Context context) {
        return ViewFactory.dpToPx(context, 132);
    }

    /**
     * 56dp horizontal margin: the panel's starting end offset and drag limit, and both side limits
     * in positionBesideAnchor.
     */
    private static int getLeftMargin(Context context) {
        return ViewFactory.dpToPx(context, 56);
    }

    /**
     * Falls back to a fixed 72dp when the view's context is not an Activity instance, because
     * getTopInset takes an Activity.
     */
    private static int getTopInsetFor(View v) {
        Context ctx = v.getContext();
        if (ctx instanceof Activity) {
            return getTopInset((Activity) ctx);
        }
        return ViewFactory.dpToPx(ctx, 72);
    }

    /**
     * Status bar height plus 12dp, never below 72dp. Example at density 2: a 48px status bar gives
     * 48 + 24 = 72, below the 144px floor, so 144 is returned. An identifier of 0 means the
     * platform dimension was not found, and any exception during lookup also yields the floor.
     */
    private static int getTopInset(Activity activity) {
        int floor = ViewFactory.dpToPx(activity, 72);
        try {
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id != 0) {
                return Math.max(floor, activity.getResources().getDimensionPixelSize(id) + ViewFactory.dpToPx(activity, 12));
            }
        } catch (Throwable ignored) {
        }
        return floor;
    }

    /**
     * Removes and re-adds the panel with its current LayoutParams so it is placed above windows of
     * the same type added after it. removeViewImmediate finishes the removal before addView runs;
     * failures are only logged.
     */
    static void raiseOverlayWindow() {
        View view = overlayView;
        WindowManager manager = windowManager;
        if (view != null && manager != null && view.isAttachedToWindow()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            try {
                manager.removeViewImmediate(view);
                manager.addView(view, params);
            } catch (RuntimeException e) {
                Log.w("MenuOverlaySettings", "Unable to raise preview controls", e);
            }
        }
    }

    /**
     * Removes the dim backdrop and the floating panel and clears all three fields even when
     * removal throws, so the next showAdjustOverlay starts from nothing. panelDialog is not
     * touched; dismissOverlay closes that too.
     */
    private static void removeOverlayViews() {
        if (dimView != null && dimView.getParent() instanceof ViewGroup) {
            ((ViewGroup) dimView.getParent()).removeView(dimView);
        }
        dimView = null;
        if (overlayView != null && windowManager != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Throwable ignored) {
            }
        }
        overlayView = null;
        windowManager = null;
    }

    /**
     * Builds one panel button with the car button text size in pixels and bold centred text.
     * Primary buttons take the theme's button styling, others a ghost background; every button's
     * content description adds the hint that a long press on the panel moves it.
     */
    private static TextView createOverlayButton(Context context, Activity activity, String text, boolean primary) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.car_text_button));
        button.setTypeface(null, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        if (primary) {
            ThemeColors.applyButtonTheme(context, button);
        } else {
            button.setTextColor(context.getResources().getColor(R.color.text));
            button.setBackgroundResource(R.drawable.bg_btn_ghost);
        }
        button.setContentDescription(text + "，长按面板可拖开避开状态栏和 Dock");
        return button;
    }

    /**
     * Returns true when the pending theme change was applied; false makes the save handlers return
     * with the editor still open.
     */
    interface ApplyCallback {
        boolean apply();
    }

    /**
     * Opens the full-screen position dialog directly, skipping openAdjustment's checks; its one
     * caller has already checked the display and the service. onApply is null and controlKind is
     * 3.
     */
    private static void startPositionEditor(Activity activity, DeviceRepository repo, KnobService service, String mac,
            PickerKinds.PanelMode panelMode,
            String style) {
        showPositionDialog(activity, repo, service, mac, panelMode, style, null, 3);
    }

    /**
     * Completion action used after a layout change or the adjust row; closes the panel and tracked
     * dialog.
     */
    private static void dismissAfterStay() {
        dismissOverlay();
    }

    /**
     * Callback given to ViewFactory.showDialog for the settings menu; it always returns true.
     */
    private static boolean keepOpen() {
        return true;
    }

    /**
     * which indexes the fixed duration list, which must keep the same order as the labels in
     * showStayDurationPicker. Example: which 2 stores 8000 and the row shows 8. This uses integer
     * division; the initial row text divides by 1000f and shows 8.0.
     */
    private static void onStayDurationPicked(DeviceRepository repo, TextView tv, DialogInterface dialog, int which) {
        repo.setSelectorDuration(new int[] { 3000, 5000, 8000, 12000 }[which]);
        tv.setText("操作后停留：" + repo.getSelectorDuration() / 1000 + " 秒  ›");
    }

    /**
     * Shows the four fixed stay-time choices; tv is passed through so the picked value updates
     * this row in place.
     */
    private static void showStayDurationPicker(Activity activity, DeviceRepository repo, TextView tv, View v) {
        ViewFactory.showChoiceDialog(activity, "操作后停留", "停止操作多久后隐藏",
                new String[] { "3 秒", "5 秒", "8 秒", "12 秒" }, (dialog, which) -> onStayDurationPicked(repo, tv, dialog, which));
    }

    /**
     * Runs for every dismissal of the full-screen position dialog, whichever button or path caused
     * it: ends the editor preview and stops all sessions. panelDialog is cleared only while it
     * still refers to this dialog.
     */
    private static void onOverlayDismissed(DashboardLayoutView editor, KnobService service,
            AlertDialog dialog, DialogInterface dismissed) {
        editor.finishPreview();
        service.stopAllSessions();
        if (panelDialog == dialog) {
            panelDialog = null;
        }
    }

    /**
     * When the unified-size dialog closes, reopens the CONTROL adjustment for the same device and
     * control kind. dismissOverlay nulls panelDialog before dismissing, so closing through it
     * fails the identity check and nothing reopens. Reopening also requires a live activity and an
     * unchanged vehicle profile and display id.
     */
    private static void onUnifiedDismiss(AlertDialog dialog, Activity activity, String vehicleId,
            DeviceRepository repo, int displayId, KnobService service,
            String mac, int controlKind, DialogInterface dismissed) {
        if (panelDialog != dialog) {
            return;
        }
        panelDialog = null;
        if (!activity.isFinishing() && vehicleId.equals(repo.getVehicleProfileId())
                && displayId == repo.getSelectorDisplayId()) {
            openAdjustment(activity, repo, service, mac, PickerKinds.PanelMode.CONTROL, null, null, controlKind);
        }
    }

    /**
     * Saves the operation-hints flag; on a failed write the switch is reset to the stored value
     * and a long toast shown.
     */
    private static void saveOtherFlagSwitch(DeviceRepository repo, String mac, Activity activity, CompoundButton button, boolean checked) {
        if (!repo.setOperationHints(mac, checked)) {
            button.setChecked(repo.isOperationHintsEnabled(mac));
            Toast.makeText(activity, "保存失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the remember-last-selection flag, reverting the switch to the stored value when the
     * write fails.
     */
    private static void saveFlagSwitch(DeviceRepository repo, String mac, Activity activity, CompoundButton button, boolean checked) {
        if (!repo.setMenuOverlayRemembered(mac, checked)) {
            button.setChecked(repo.isRememberEnabled(mac));
            Toast.makeText(activity, "保存失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the list-wrap flag, reverting the switch to the stored value when the write fails.
     */
    private static void saveVisibilitySwitch(DeviceRepository repo, String mac, Activity activity, CompoundButton button, boolean checked) {
        if (!repo.setListWrap(mac, checked)) {
            button.setChecked(repo.isListWrapEnabled(mac));
            Toast.makeText(activity, "保存失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Touch state machine for dragging the settings dialog's decor view. Down is taken only within
     * the top 96dp and arms a long press after 320ms; movement past 12dp before that cancels it.
     * Once armed, each move sets absolute top-start offsets on the window; up or cancel ends the
     * drag and clears draggingWindow.
     */
    private static boolean handleWindowTouch(Window w, View root, boolean[] dragging, float[] down,
            int[] start, Runnable arm, View touchView,
            MotionEvent event) {
        WindowManager.LayoutParams p = w.getAttributes();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Only the top strip of the dialog starts a drag
            if (event.getY() > ViewFactory.dpToPx(root.getContext(), 96)) {
                // Returning false leaves touches below the top strip to the dialog's normal
                // handling.
                return false;
            }
            dragging[0] = false;
            down[0] = event.getRawX();
            down[1] = event.getRawY();
            start[0] = p.x;
            start[1] = p.y;
            touchView.postDelayed(arm, 320);
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!dragging[0]) {
                if (Math.hypot(event.getRawX() - down[0], event.getRawY() - down[1]) > ViewFactory.dpToPx(root.getContext(),
                        12)) {
                    touchView.removeCallbacks(arm);
                }
                return true;
            }
            // Gravity is forced each time because p is re-read from the window and x, y are meant
            // as top-left offsets.
            p.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            // Example: start x 300 and a finger moving 40px right gives 340; dragging far left
            // stops at 0, since only zero is used as the limit here.
            p.x = Math.max(0, start[0] + Math.round(event.getRawX() - down[0]));
            p.y = Math.max(0, start[1] + Math.round(event.getRawY() - down[1]));
            w.setAttributes(p);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            touchView.removeCallbacks(arm);
            if (dragging[0]) {
                dragging[0] = false;
                draggingWindow = false;
                root.setAlpha(1f);
                return true;
            }
            // A release that was not a drag is not consumed, and unlike the floating panel no
            // click is sent.
            return false;
        default:
            return false;
        }
    }

    /**
     * Arms the dialog drag after the long press. Converting from the current screen location keeps
     * the window from jumping when gravity changes, and y is held at least at the top inset so the
     * window is not placed under the status bar. Setting draggingWindow pauses
     * positionBesideAnchor.
     */
    private static void onWindowLongPress(Window w, View root, boolean[] dragging) {
        WindowManager.LayoutParams p = w.getAttributes();
        // Switch centered gravity to absolute top-start coordinates before dragging
        if ((p.gravity & android.view.Gravity.CENTER_HORIZONTAL) != 0
                || (p.gravity & android.view.Gravity.CENTER) == android.view.Gravity.CENTER) {
            int[] loc = new int[2];
            root.getLocationOnScreen(loc);
            p.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            p.x = Math.max(0, loc[0]);
            p.y = Math.max(getTopInsetFor(root), loc[1]);
            w.setAttributes(p);
        }
        dragging[0] = true;
        draggingWindow = true;
        root.setAlpha(0.94f);
        root.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        Toast.makeText(root.getContext(), "拖动设置窗 · 松手即停", Toast.LENGTH_SHORT).show();
    }

    /**
     * Installs the drag touch listener on the window's decor view; each window gets its own state
     * arrays and arm runnable.
     */
    private static void makeWindowDraggable(Window w) {
        if (w == null || w.getDecorView() == null) {
            return;
        }
        View v = w.getDecorView();
        boolean[] dragging = new boolean[] { false };
        float[] down = new float[] { 0f, 0f };
        int[] start = new int[] { 0, 0 };
        Runnable arm = () -> onWindowLongPress(w, v, dragging);
        v.setOnTouchListener((view, event) -> handleWindowTouch(w, v, dragging, down, start, arm, view, event));
    }

    /**
     * Done button action; a null onDone makes the button do nothing.
     */
    private static void runIfNotNull(Runnable action, View v) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * Unify button action; it is attached only when loadUnified is non-null.
     */
    private static void runRunnable(Runnable action, View v) {
        action.run();
    }

    /**
     * Adds a clickable full-screen view to the activity's decor view so taps on the activity
     * behind the floating panel are absorbed. 0xB3000000 is black at about 70% alpha. The view is
     * kept out of accessibility and stored in dimView for removal.
     */
    private static void addDimBackdrop(Activity activity) {
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
        View dim = new View(activity);
        dim.setBackgroundColor(0xB3000000);
        dim.setClickable(true);
        dim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        parent.addView(dim, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dimView = dim;
    }

    /**
     * Device chosen in the settings menu: stops sessions, removes the floating panel, stores the
     * new index and reruns the binder so every row follows the new device.
     */
    private static void onPresetPicked(KnobService services, int[] selectedIndex, Runnable[] handler, DialogInterface dialog, int which) {
        if (services != null) {
            services.stopAllSessions();
        }
        removeOverlayViews();
        selectedIndex[0] = which;
        handler[0].run();
    }

    /**
     * Builds and shows the settings menu. Only devices in "menu" mode or with a temporary menu
     * wake are listed. Every row handler reads the device through the shared selectedIndex array
     * and rebinds through h[0]. For display 0 the dialog is pinned near the top and made
     * draggable; a non-zero display id turns on the virtual-display wording and flows.
     */
    static void showPositionMenu(Activity activity, DeviceRepository repo,
            KnobService services) {
        // Any previous panel or tracked dialog is closed before building the new one.
        dismissOverlay();
        List<String> macList = new ArrayList<>();
        List<String> labelList = new ArrayList<>();
        for (DeviceRepository.DeviceInfo entry : repo.loadProfiles()) {
            if ("menu".equals(repo.getDeviceOperation(entry.mac).mode)
                    || !repo.getTemporaryMenuWake(entry.mac).isEmpty()) {
                macList.add(entry.mac);
                labelList.add(repo.getDisplayName(entry.mac));
            }
        }
        // With no eligible device an info dialog is shown and no settings rows are built.
        if (macList.isEmpty()) {
            ViewFactory.showDialog(activity, "悬浮位置",
                    "在我的设备中为旋钮选择「菜单选择」或设置临时菜单唤醒，即可调整位置。",
                    ViewFactory.createColumn(activity), "知道了", "关闭", ThemeApplier::keepDialogOpen);
            return;
        }
        // The current device is preselected; indexOf returns -1 when it is not listed, which max
        // turns into the first entry.
        final int[] selectedIndex = { Math.max(0, macList.indexOf(repo.getCurrentMac())) };
        int displayKey = repo.getSelectorDisplayId();
        final boolean isVirtualDisplay = displayKey != 0;
        LinearLayout column = ViewFactory.createColumn(activity);
        TextView hintLabel = ViewFactory.createSecondaryText(activity,
                isVirtualDisplay ? "先选显示方式，再在中控长按拖动或拉边缘改大小。目标屏同步显示，松手即保存。"
                        : "长按中间移动，边缘拉宽拉高；松手即保存。悬浮层盖住本窗时会自动躲开，也可长按窗顶拖开。");
        column.addView(hintLabel);
        TextView deviceRowText = ViewFactory.createBodyText(activity, "");
        deviceRowText.setMinHeight(ViewFactory.dpToPx(activity, 64));
        column.addView(deviceRowText);
        TextView displayRowText = ViewFactory.createBodyText(activity, "");
        displayRowText.setMinHeight(ViewFactory.dpToPx(activity, 64));
        column.addView(displayRowText);
        Switch showAllSwitch = ViewFactory.createCardSwitch(activity, "横条显示分类全部功能", false);
        Switch wrapSwitch = ViewFactory.createCardSwitch(activity, "列表到头后循环", true);
        Switch rememberSwitch = ViewFactory.createCardSwitch(activity, "记住上次选中位置", true);
        Switch showHintSwitch = ViewFactory.createCardSwitch(activity, "显示调节操作提示", true);
        column.addView(showAllSwitch);
        column.addView(ViewFactory.createSecondaryText(activity,
                "仅居中横条生效：打开后按当前分类铺满网格，宽高决定几行几列。"));
        column.addView(wrapSwitch);
        column.addView(ViewFactory.createSecondaryText(activity,
                "关掉后拧到第一项或最后一项就停住，不再跳到另一端。默认保持循环。"));
        column.addView(rememberSwitch);
        column.addView(ViewFactory.createSecondaryText(activity,
                "关掉后隐藏再唤醒直接回到一级分类；打开则继续上次选中的功能。默认记住。"));
        column.addView(showHintSwitch);
        column.addView(ViewFactory.createSecondaryText(activity,
                "进入调节时短暂显示操作说明，约 3 秒后自动收起；关闭后不显示。调整悬浮位置时仍显示移动提示。"));
        TextView themeRowText = ViewFactory.createBodyText(activity, "");
        themeRowText.setMinHeight(ViewFactory.dpToPx(activity, 64));
        column.addView(themeRowText);
        // The binder lives in an array so the device and layout pickers created below can rerun it
        // after the selection changes.
        final Runnable[] h = new Runnable[1];
        final TextView displayTv = displayRowText;
        final int d = displayKey;
        final List liList = macList;
        final boolean vd = isVirtualDisplay;
        h[0] = () -> bindPreviewControls(macList, selectedIndex, deviceRowText, labelList, displayTv, repo,
                showAllSwitch, activity, services, d, vd, wrapSwitch, rememberSwitch, showHintSwitch, themeRowText);
        // First run fills the rows and switch listeners for the preselected device.
        h[0].run();
        final int[] si = selectedIndex;
        deviceRowText.setOnClickListener(v -> showPresetChooser(activity, labelList, services, si, h, v));
        displayRowText
                .setOnClickListener(v -> onShowModeClicked(services, activity, liList, si, repo, h, d, vd, v));
        ViewFactory.addMenuRow(activity, column, R.drawable.bg_tile_blue, R.drawable.ic_move, "调整位置",
                vd ? "在中控拖动位置、拉边缘改大小，目标屏实时预览" : "显示真实悬浮层 · 松手即保存 · 右下角可完成调整",
                v -> onCenterEditClicked(activity, d, vd, services, repo, liList, si, v));
        ViewFactory.addMenuRow(activity, column, R.drawable.bg_tile_blue, R.drawable.ic_reset, "恢复默认位置",
                "恢复这台设备在当前显示屏上的位置和大小",
                v -> onResetPosition(liList, si, repo, d, services, activity, v));
        LinearLayout alphaRow = ViewFactory.createRow(activity);
        alphaRow.setPadding(ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 12),
                ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 12));
        TextView alphaTitle = ViewFactory.createBodyText(activity, "底板透明度");
        alphaTitle.setMinWidth(ViewFactory.dpToPx(activity, 140));
        TextView alphaValue = ViewFactory.createSecondaryText(activity, repo.getOverlayAlpha() + "%");
        alphaValue.setMinWidth(ViewFactory.dpToPx(activity, 72));
        alphaValue.setGravity(Gravity.END);
        SeekBar alphaSeek = new SeekBar(ThemeColors.themedContext(activity));
        // Progress 0..70 plus 30 maps to opacity 30..100%; a stored 75 gives progress 45, and
        // dragging to 70 stores 100.
        alphaSeek.setMax(70);
        alphaSeek.setProgress(repo.getOverlayAlpha() - 30);
        ViewFactory.styleSeekBar(alphaSeek);
        alphaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only user drags are saved; setProgress calls from code are ignored.
                if (!fromUser) {
                    return;
                }
                int alpha = value + 30;
                repo.setOverlayAlpha(alpha);
                alphaValue.setText(alpha + "%");
                if (services != null) {
                    services.stopSessionB();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        alphaRow.addView(alphaTitle);
        alphaRow.addView(alphaSeek, new LinearLayout.LayoutParams(0, ViewFactory.dpToPx(activity, 56), 1));
        alphaRow.addView(alphaValue);
        column.addView(alphaRow);
        column.addView(ViewFactory.createSecondaryText(activity, "只改变菜单底板深浅，文字和选中色保持清晰。"));
        // Float division here, so 5000 shows as 5.0.
        TextView stayTv = ViewFactory.createBodyText(activity,
                "操作后停留：" + repo.getSelectorDuration() / 1000f + " 秒  ›");
        stayTv.setMinHeight(ViewFactory.dpToPx(activity, 64));
        column.addView(stayTv);
        stayTv.setOnClickListener(v -> showStayDurationPicker(activity, repo, stayTv, v));
        ScrollView scroll = new ScrollView(ThemeColors.themedContext(activity));
        scroll.addView(column);
        AlertDialog menuDialog = ViewFactory.showDialog(activity, "悬浮位置",
                "当前显示屏：" + getDisplayName(activity, displayKey)
                        + (vd ? "" : " · 松手即保存 · 盖住时自动躲开"),
                scroll, "完成调整", "关闭",
                ThemeApplier::keepOpen);
        // Tracking the menu lets positionBesideAnchor move it out from under the overlay;
        // draggingWindow is reset in case an earlier drag never ended.
        panelDialog = menuDialog;
        draggingWindow = false;
        // Only on display 0 is the menu placed top-centre below the top inset and made draggable
        // by its top strip.
        if (!vd && menuDialog.getWindow() != null) {
            Window w = menuDialog.getWindow();
            w.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.y = getTopInset(activity);
            w.setAttributes(lp);
            makeWindowDraggable(w);
        }
        // Closing the menu removes the floating panel and stops every session.
        menuDialog.setOnDismissListener(
                dialog -> onEditorDismissed(menuDialog, services, dialog));
    }

    /**
     * Rebinds every row to the device at selectedIndex[0]. Listeners are removed before
     * setChecked, so the programmatic change isn't saved through the previous device's listener.
     */
    private static void bindPreviewControls(List<String> macs, int[] selectedIndex, TextView deviceText,
            List<String> labels, TextView displayText,
            DeviceRepository repo, Switch showAllSwitch,
            Activity activity, KnobService service, int displayId,
            boolean virtualDisplay, Switch wrapSwitch, Switch rememberSwitch, Switch showHintSwitch, TextView themeText) {
        // mac is captured by the listeners set below, so every rebind ties them to the current
        // device.
        String mac = macs.get(selectedIndex[0]);
        deviceText.setText("调整设备：" + labels.get(selectedIndex[0]) + "  ›");
        displayText.setText("显示方式：" + repo.getLayoutLabel(mac) + "  ›");
        boolean isCentered = "center".equals(repo.getLayoutFor(mac));
        // The show-all switch is usable only for the "center" layout and is dimmed to 45%
        // otherwise.
        showAllSwitch.setEnabled(isCentered);
        showAllSwitch.setAlpha(isCentered ? 1f : 0.45f);
        showAllSwitch.setOnCheckedChangeListener(null);
        // Shown checked only when the layout is "center" and the stored flag is on.
        showAllSwitch.setChecked(isCentered && repo.isMenuOverlayShown(mac));
        showAllSwitch.setOnCheckedChangeListener((button, checked) -> applyCenterSwitch(repo, mac, activity, service, displayId, virtualDisplay, button, checked));
        wrapSwitch.setOnCheckedChangeListener(null);
        wrapSwitch.setChecked(repo.isListWrapEnabled(mac));
        wrapSwitch.setOnCheckedChangeListener((button, checked) -> saveVisibilitySwitch(repo, mac, activity, button, checked));
        rememberSwitch.setOnCheckedChangeListener(null);
        rememberSwitch.setChecked(repo.isRememberEnabled(mac));
        rememberSwitch.setOnCheckedChangeListener((button, checked) -> saveFlagSwitch(repo, mac, activity, button, checked));
        showHintSwitch.setOnCheckedChangeListener(null);
        showHintSwitch.setChecked(repo.isOperationHintsEnabled(mac));
        showHintSwitch.setOnCheckedChangeListener((button, checked) -> saveOtherFlagSwitch(repo, mac, activity, button, checked));
        themeText.setText("当前装扮：" + CarProfile.describeDeviceLine(activity, repo, mac) + "\n更换主题  ›");
        // The theme row's listener is replaced each rebind so it selects the current device.
        themeText.setOnClickListener(v -> onThemeClicked(service, activity, mac, v));
    }

    /**
     * Dismiss handler of the settings menu: ends any dialog drag, removes the floating panel,
     * clears panelDialog if it still refers to this menu, and stops every session.
     */
    private static void onEditorDismissed(AlertDialog dialog, KnobService service,
            DialogInterface dismissed) {
        draggingWindow = false;
        removeOverlayViews();
        if (panelDialog == dialog) {
            panelDialog = null;
        }
        if (service != null) {
            service.stopAllSessions();
        }
    }

    /**
     * Lists every saved device, with no mode filter; a pick opens the control-kind list for it,
     * and an empty list only shows a toast.
     */
    static void showDevicePicker(Activity activity, DeviceRepository repo, KnobService services) {
        List<String> macList = new ArrayList<>();
        List<String> labelList = new ArrayList<>();
        for (DeviceRepository.DeviceInfo entry : repo.loadProfiles()) {
            macList.add(entry.mac);
            labelList.add(repo.getDisplayName(entry.mac));
        }
        if (macList.isEmpty()) {
            Toast.makeText(activity, "请先添加按键或旋钮设备", Toast.LENGTH_SHORT).show();
            return;
        }
        ViewFactory.showChoiceDialog(activity, "选择要调整的设备", "使用这台设备当前的调节皮肤和位置",
                labelList.toArray(new String[0]),
                (dialog, which) -> showKnobPicker(activity, repo, services, macList, dialog, which));
    }

    /**
     * deviceIndex from the device list is captured here and paired with the control index from
     * the second list. kindLabels and kindOrder must stay parallel.
     */
    private static void showKnobPicker(Activity activity, DeviceRepository repo, KnobService service, List macs,
            DialogInterface dialog, int deviceIndex) {
        ViewFactory.showChoiceDialog(activity, "选择调节条", "显示后长按中间拖动，松手保存；不会执行车辆功能",
                ThemeDetailView.kindLabels, (kindDialog, kindIndex) -> onKnobControlSelected(activity, repo, service, macs, deviceIndex, kindDialog, kindIndex));
    }

    /**
     * Maps the chosen row through kindOrder to a control kind and opens a CONTROL adjustment for
     * the chosen device with no style or callback.
     */
    private static void onKnobControlSelected(Activity activity, DeviceRepository repo, KnobService service, List macs,
            int deviceIndex, DialogInterface dialog, int kindIndex) {
        openAdjustment(activity, repo, service, (String)macs.get(deviceIndex), PickerKinds.PanelMode.CONTROL, null,
                null, ThemeDetailView.kindOrder[kindIndex]);
    }

    /**
     * Entry point for showing a device's adjustment. Checks run in order: target display
     * connected, service ready, overlay permission granted, each failure giving a toast. A
     * non-zero display id opens the full-screen position dialog; display 0 dispatches the preview
     * directly and shows the floating panel. CONTROL mode uses save-on-release with a unify
     * button; other modes use a card whose done action saves through onApply.
     */
    static void openAdjustment(Activity activity, DeviceRepository repo, KnobService service, String mac,
            PickerKinds.PanelMode panelMode, String style,
            ApplyCallback onApply, int controlKind) {
        int displayId = repo.getSelectorDisplayId();
        if (DisplayHelper.findDisplayById(activity, displayId) == null) {
            Toast.makeText(activity, "目标屏当前未连接，请在高级设置中检查显示屏", Toast.LENGTH_LONG).show();
        } else if (service == null) {
            Toast.makeText(activity, "后台服务尚未就绪", Toast.LENGTH_LONG).show();
        } else if (!Settings.canDrawOverlays(activity)) {
            Toast.makeText(activity, "请先为吉+开启悬浮窗权限", Toast.LENGTH_LONG).show();
            // Opens the system screen for granting the overlay permission to this package.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:com.lanvevio.jiplus")));
        } else if (displayId != 0) {
            showPositionDialog(activity, repo, service, mac, panelMode, style, onApply, controlKind);
        } else {
            // Existing sessions are stopped before dispatching so the new preview stands alone.
            service.stopAllSessions();
            if (service.dispatchCommand(mac, panelMode, style, controlKind)) {
                if (panelMode == PickerKinds.PanelMode.CONTROL) {
                    service.resumeSession();
                    // The done action stops sessions and closes everything; the unify button
                    // reopens the unified-size dialog for this device and kind.
                    showAdjustOverlay(activity, "完成调整", service, () -> stopServiceAndDismiss(service), true, () -> retryUnifiedSizeDialog(activity, repo, service, mac, controlKind));
                } else {
                    showAdjustCard(activity, onApply == null ? "完成调整" : "保存并应用", service,
                            () -> applyPendingChanges(service, activity, onApply));
                }
            } else {
                Toast.makeText(activity, "预览未显示，请检查授权和显示屏连接", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lets the size just set for the current panel be copied to other devices. Width and height
     * come from the service's "panel" values; if they are gone the dialog is not shown. Knob
     * devices are left out, the current device is preselected, and the current dialog is replaced
     * without its dismiss handler running.
     */
    private static void showUnifiedSizeDialog(Activity activity, DeviceRepository repo, KnobService service, String currentMac, int controlKind) {
        float[] values = service.getSensorValues("panel");
        if (values == null) {
            Toast.makeText(activity, "预览已结束，请重新打开", Toast.LENGTH_LONG).show();
            return;
        }
        // Values at indices 4 and 5 become w and h, each converted with the values at 11 and 12 as
        // the end of its range.
        int w = BasisPointMath.toBasisPoints(Math.round(values[4]), 0,
                Math.round(values[11]));
        int h = BasisPointMath.toBasisPoints(Math.round(values[5]), 0,
                Math.round(values[12]));
        int displayId = repo.getSelectorDisplayId();
        String vehicleId = repo.getVehicleProfileId();
        List<String> macs = new ArrayList<>();
        Set<String> selected = new LinkedHashSet<>();
        LinearLayout col = ViewFactory.createColumn(activity);
        for (DeviceRepository.DeviceInfo e : repo.loadProfiles()) {
            // Knob devices never appear, so their sizes are never changed here.
            if ("knob".equals(e.kind)) {
                continue;
            }
            macs.add(e.mac);
            // Only the device being adjusted starts ticked.
            if (e.mac.equals(currentMac)) {
                selected.add(e.mac);
            }
            String name = repo.getDisplayName(e.mac);
            String hint = e.mac.equals(currentMac) ? "当前设备 · 调节条与开关" : "调节条与开关";
            View row = ViewFactory.addMenuRow(activity, col, R.drawable.bg_tile_gray, R.drawable.ic_check, name, hint, null);
            ViewFactory.setMenuRowSelected(row, selected.contains(e.mac));
            row.setOnClickListener(v -> toggleSelection(selected, e, row, v));
        }
        // No non-knob device means nothing to apply to; the current preview is left running.
        if (macs.isEmpty()) {
            Toast.makeText(activity, "请先添加按键设备", Toast.LENGTH_SHORT).show();
            return;
        }
        // The old dialog's dismiss listener is removed first so dismissOverlay closes it without
        // running that listener's cleanup.
        service.stopAllSessions();
        if (panelDialog != null) {
            panelDialog.setOnDismissListener(null);
        }
        dismissOverlay();
        // vehicleId and displayId are captured now and compared again on apply and on dismiss.
        AlertDialog dlg = ViewFactory.showDialog(activity, "统一按键大小",
                "把刚调好的长宽用于勾选设备的全部调节条与开关。位置、皮肤分别保留，之后仍可单独拉伸。",
                col, "应用大小", "返回", () -> applyUnifiedSizes(vehicleId, repo, displayId, activity, selected, w, h));
        // Only a shown dialog becomes panelDialog and gets the listener that reopens the
        // adjustment on close.
        if (dlg != null) {
            panelDialog = dlg;
            dlg.setOnDismissListener(
                    dismissed -> onUnifiedDismiss(dlg, activity, vehicleId, repo, displayId, service, currentMac, controlKind, dismissed));
        }
    }

    /**
     * Set.remove returns false when the device was not ticked, so the tap adds it instead; the
     * row's look then follows the set.
     */
    private static void toggleSelection(Set<String> selected, DeviceRepository.DeviceInfo e,
            View row, View v) {
        if (!selected.remove(e.mac)) {
            selected.add(e.mac);
        }
        ViewFactory.setMenuRowSelected(row, selected.contains(e.mac));
    }

    /**
     * Applies w and h to every ticked device for the captured display. Nothing is saved if the
     * vehicle profile or display changed since the dialog opened, or if nothing is ticked. Each
     * device is keyed by its adjust theme key when it is adjusted and the entitlement allows that
     * skin, and otherwise by its layout mode.
     */
    private static boolean applyUnifiedSizes(String vehicleId, DeviceRepository repo, int displayId,
            Activity activity, Set<String> selected, int w, int h) {
        if (!vehicleId.equals(repo.getVehicleProfileId())
                || displayId != repo.getSelectorDisplayId()) {
            Toast.makeText(activity, "车型或显示屏已切换，请重新调整", Toast.LENGTH_LONG).show();
            return false;
        }
        if (selected.isEmpty()) {
            Toast.makeText(activity, "请先勾选按键设备", Toast.LENGTH_SHORT).show();
            return false;
        }
        Map<String, String> skinByMac = new LinkedHashMap<>();
        for (DeviceRepository.DeviceInfo e : repo.loadProfiles()) {
            if (!selected.contains(e.mac) || "knob".equals(e.kind)) {
                continue;
            }
            String skin = repo.getMenuOverlayStyle(e.mac);
            boolean adjust = repo.isMenuOverlayAdjusted(e.mac)
                    && EntitlementManager.getInstance(activity).hasAdjustOption(skin);
            skinByMac.put(e.mac, adjust ? repo.buildThemeKey("adjust", skin) : repo.getLayoutMode(e.mac));
        }
        // Every ticked device must still be a saved non-knob profile. Example: three ticked and
        // one deleted meanwhile gives a map of two, so ok is false and saveOverlaySizes is never
        // called.
        boolean ok = skinByMac.size() == selected.size()
                && repo.saveOverlaySizes(skinByMac, displayId, w, h);
        Toast.makeText(activity, ok ? "已统一所选按键大小" : "大小未保存，请重新选择设备后重试",
                ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        return ok;
    }

    private static void retryUnifiedSizeDialog(Activity activity, DeviceRepository repo, KnobService service, String mac, int controlKind) {
        showUnifiedSizeDialog(activity, repo, service, mac, controlKind);
    }

    /**
     * Shows the floating card; its done action resumes, stops all sessions, then runs onConfirm.
     */
    private static void showAdjustCompleteThen(Activity activity, KnobService service, Runnable onConfirm) {
        showAdjustCard(activity, "完成调整", service, () -> adjustThenRun(service, onConfirm));
    }

    /**
     * resumeSession comes before stopAllSessions, then the completion action runs last.
     */
    private static void adjustThenRun(KnobService service, Runnable runnable) {
        service.resumeSession();
        service.stopAllSessions();
        runnable.run();
    }

    /**
     * Done action for CONTROL mode on display 0: stops all sessions and closes the panel and
     * tracked dialog.
     */
    private static void stopServiceAndDismiss(KnobService service) {
        service.stopAllSessions();
        dismissOverlay();
    }

    /**
     * Done action of the floating card for non-CONTROL modes, mirroring onSaveClicked. With no
     * "panel" or "bar" values only a toast is shown. With no callback or a true result it resumes,
     * stops sessions, closes everything and confirms; a false result returns with the card still
     * showing and no toast.
     */
    private static void applyPendingChanges(KnobService service, Activity activity, ApplyCallback onApply) {
        String msg;
        int duration;
        if (service.getSensorValues("panel") == null
                && service.getSensorValues("bar") == null) {
            msg = "预览已结束，请重新打开后保存";
            duration = Toast.LENGTH_LONG;
        } else {
            if (onApply == null || onApply.apply()) {
                service.resumeSession();
                service.stopAllSessions();
                dismissOverlay();
                msg = onApply == null ? "位置已保存" : "主题与位置已保存";
                duration = Toast.LENGTH_SHORT;
            } else {
                return;
            }
        }
        Toast.makeText(activity, msg, duration).show();
    }

    private static void showAdjustCard(Activity activity, String doneLabel, KnobService service, Runnable onDone) {
        showAdjustOverlay(activity, doneLabel, service, onDone, false, null);
    }

    /**
     * saveOnRelease true is the save-on-release mode, with no cancel button and a different hint.
     * Any previous overlay is removed first, so only one panel exists.
     */
    private static void showAdjustOverlay(Activity activity, String doneLabel, KnobService service, Runnable onDone, boolean saveOnRelease,
            Runnable loadUnified) {
        // Removal happens before the activity check, so an old panel is cleared even when no new
        // one is shown.
        removeOverlayViews();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Context form = ThemeColors.themedContext(activity);
        LinearLayout root = new LinearLayout(form);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ViewFactory.dpToPx(activity, 16), ViewFactory.dpToPx(activity, 14), ViewFactory.dpToPx(activity, 16),
                ViewFactory.dpToPx(activity, 14));
        root.setBackgroundResource(R.drawable.bg_card);
        root.setElevation(ViewFactory.dpToPx(activity, 16));
        TextView title = new TextView(form);
        title.setText("正在调整位置与大小");
        title.setTextColor(form.getResources().getColor(R.color.text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, form.getResources().getDimension(R.dimen.car_text_button));
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 0, 0, ViewFactory.dpToPx(activity, 8));
        root.addView(title);
        TextView hint = new TextView(form);
        hint.setText(saveOnRelease ? "长按中间移动，按住边缘拉宽拉高；松手保存，居中立即保存。"
                : "拖动为预览；点下方保存确认，取消恢复进入前的位置。");
        hint.setTextColor(form.getResources().getColor(R.color.text_secondary));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, form.getResources().getDimension(R.dimen.car_text_stat_label));
        hint.setPadding(0, 0, 0, ViewFactory.dpToPx(activity, 10));
        root.addView(hint);
        // A null or empty label falls back to the default done text.
        TextView done = createOverlayButton(form, activity, doneLabel != null && !doneLabel.isEmpty() ? doneLabel : "完成调整", true);
        TextView cancel = createOverlayButton(form, activity, "取消", false);
        TextView leveH = createOverlayButton(form, activity, "水平居中", false);
        TextView levelV = createOverlayButton(form, activity, "垂直居中", false);
        TextView unifyBtn = loadUnified == null ? null : createOverlayButton(form, activity, "统一按键大小", false);
        // Final order is done, then cancel when not saving on release, then the two centre
        // buttons, then unify when given: for example done, cancel, horizontal, vertical.
        List<TextView> buttons = new ArrayList<>(Arrays.asList(done, leveH, levelV));
        if (!saveOnRelease) {
            buttons.add(1, cancel);
        }
        if (unifyBtn != null) {
            buttons.add(unifyBtn);
            unifyBtn.setOnClickListener(btn -> runRunnable(loadUnified, btn));
        }
        for (TextView button : buttons) {
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewFactory.dpToPx(activity, button == done ? 84 : 64));
            bp.topMargin = ViewFactory.dpToPx(activity, 8);
            root.addView(button, bp);
        }
        done.setOnClickListener(btn -> runIfNotNull(onDone, btn));
        cancel.setOnClickListener(btn -> onResetClicked(service, activity, btn));
        leveH.setOnClickListener(btn -> onLevelHorizontal(service, activity, btn));
        levelV.setOnClickListener(btn -> onLevelVertical(service, activity, btn));
        // TYPE_APPLICATION_OVERLAY is required for app overlays from API 26; older versions use
        // TYPE_PHONE.
        boolean o = Build.VERSION.SDK_INT >= 26;
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                ViewFactory.dpToPx(activity, 320),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                o ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // Bottom-end gravity makes x and y distances from the right and bottom edges, which is why
        // handlePanelTouch subtracts finger movement.
        p.gravity = Gravity.END | Gravity.BOTTOM;
        p.x = getLeftMargin(activity);
        p.y = getDockMargin(activity);
        try {
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(root, p);
            // overlayView is set only after addView succeeds, and the catch clears the fields
            // again, so a failed add leaves no half-registered panel.
            overlayView = root;
            addDimBackdrop(activity);
            title.setContentDescription("长按拖开调整面板，避开状态栏和 Dock");
            // Only the title reacts to the long-press drag; the buttons keep normal clicks.
            makeDraggable(title, p);
        } catch (Throwable t) {
            removeOverlayViews();
            // Without a panel the user is told to finish from the settings window instead.
            Toast.makeText(activity, "请点设置窗里的「完成调整」结束", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the device labels for the settings menu; the pick is handled by onPresetPicked.
     */
    private static void showPresetChooser(Activity activity, List<String> labels,
            KnobService services, int[] selectedIndex,
            Runnable[] handler, View v) {
        ViewFactory.showChoiceDialog(activity, "选择旋钮",
                "每台设备的显示方式和位置独立保存",
                labels.toArray(new String[0]),
                (dialog, which) -> onPresetPicked(services, selectedIndex, handler, dialog, which));
    }

    /**
     * Stores the layout at LAYOUT_MODES[which], so that array must share its order with the
     * description and hint lists shown in onShowModeClicked. After a successful save the rows are
     * rebound and, when the display is connected and startAuto succeeds, the completion card is
     * shown on display 0 and no toast follows. Otherwise one long toast reports the save failure,
     * the missing display, or the service's preview error, with a default text when that error is
     * null or empty.
     */
    private static void onDisplayModeSelected(List<String> macs, int[] selectedIndex, DeviceRepository repo,
            Activity activity, Runnable[] handler, int displayId,
            KnobService service, boolean virtualDisplay,
            DialogInterface dialog, int which) {
        String mac = macs.get(selectedIndex[0]);
        String msg;
        if (!repo.setOverlayLayout(mac, DeviceRepository.LAYOUT_MODES[which])) {
            msg = "显示方式保存失败，请重试";
        } else {
            handler[0].run();
            if (DisplayHelper.findDisplayById(activity, displayId) == null) {
                msg = "目标屏当前未连接，请在高级设置中重新选择显示屏";
            } else if (service != null && service.startAuto(mac)) {
                if (!virtualDisplay) {
                    showAdjustCompleteThen(activity, service, ThemeApplier::dismissAfterStay);
                }
                return;
            } else {
                msg = service == null ? "后台服务尚未就绪" : service.getPreviewError();
                if (msg == null || msg.isEmpty()) {
                    msg = "已保存，预览未显示";
                }
            }
        }
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Adjust-position row. A missing display only gives a toast. With a non-zero display id and a
     * service, the full-screen editor opens in AUTO mode. Otherwise the auto preview is started
     * and, on success, the completion card is shown. On failure the service's error text or a
     * default is shown, and an error containing the checked substring also opens the overlay
     * permission screen.
     */
    private static void onCenterEditClicked(Activity activity, int displayId, boolean virtualDisplay, KnobService service,
            DeviceRepository repo, List<String> macs, int[] selectedIndex, View v) {
        if (DisplayHelper.findDisplayById(activity, displayId) == null) {
            Toast.makeText(activity, "目标屏当前未连接，请在高级设置中重新选择显示屏", Toast.LENGTH_LONG).show();
            return;
        }
        if (virtualDisplay && service != null) {
            startPositionEditor(activity, repo, service, macs.get(selectedIndex[0]), PickerKinds.PanelMode.AUTO, null);
            return;
        }
        if (service == null || !service.startAuto(macs.get(selectedIndex[0]))) {
            String errMsg = service == null ? "后台服务尚未就绪" : service.getPreviewError();
            Toast.makeText(activity, errMsg != null && !errMsg.isEmpty() ? errMsg : "预览未显示，请检查授权和显示屏连接", Toast.LENGTH_LONG).show();
            if (service != null && errMsg != null && errMsg.contains("悬浮窗")) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.lanvevio.jiplus")));
            }
        } else {
            showAdjustCompleteThen(activity, service, ThemeApplier::dismissAfterStay);
        }
    }

    /**
     * Stops sessions and removes the panel before listing layouts, so each pick starts its preview
     * fresh.
     */
    private static void onShowModeClicked(KnobService service, Activity activity, List<String> macs, int[] selectedIndex,
            DeviceRepository repo, Runnable[] handler,
            int displayId, boolean virtualDisplay, View v) {
        if (service != null) {
            service.stopAllSessions();
        }
        removeOverlayViews();
        ViewFactory.showListDialog(activity, "显示方式", "五种完整方案，点选后立即预览",
                DeviceRepository.LAYOUT_DESCRIPTIONS, DeviceRepository.LAYOUT_HINTS,
                (dialog, which) -> onDisplayModeSelected(macs, selectedIndex, repo, activity, handler, displayId, service, virtualDisplay, dialog, which));
    }

    /**
     * Full-screen position editor for a non-zero display. Any previous tracked dialog is detached
     * from its dismiss listener and closed, sessions are stopped, and a column with the
     * DashboardLayoutView and a five-button action row is shown. CONTROL mode shows the unify
     * button and labels cancel as close; other modes show cancel. The preview is dispatched only
     * after the dialog is shown, and CONTROL mode then resumes the session.
     */
    private static void showPositionDialog(Activity activity, DeviceRepository repo, KnobService service, String mac,
            PickerKinds.PanelMode panelMode,
            String style, ApplyCallback onApply, int controlKind) {
        if (panelDialog != null) {
            panelDialog.setOnDismissListener(null);
        }
        dismissOverlay();
        service.stopAllSessions();
        LinearLayout col = ViewFactory.createColumn(activity);
        col.setPadding(ViewFactory.dpToPx(activity, 24), ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 24),
                ViewFactory.dpToPx(activity, 12));
        col.setBackgroundColor(ThemeColors.themedContext(activity).getResources().getColor(R.color.bg));
        // The device name is appended only in ADJUST and CONTROL modes.
        TextView title = ViewFactory.createDialogTitle(activity,
                "调整" + getDisplayName(activity, repo.getSelectorDisplayId()) + "位置"
                        + (panelMode != PickerKinds.PanelMode.ADJUST && panelMode != PickerKinds.PanelMode.CONTROL ? ""
                                : " · " + repo.getDisplayName(mac)));
        title.setTextSize(30f);
        col.addView(title);
        TextView hint = ViewFactory.createSecondaryText(activity,
                (panelMode == PickerKinds.PanelMode.CONTROL
                        ? "长按中间拖动，按住边缘拉宽拉高，松手即保存。完成后关闭调整面板。"
                        : "长按中间拖动、按住边缘拉宽拉高为预览；点“保存”确认，点“取消”恢复进入前的位置。")
                        + (onApply != null ? "主题需点“保存并应用”后生效。" : ""));
        hint.setTextSize(20f);
        col.addView(hint);
        DashboardLayoutView editor = new DashboardLayoutView(activity, service, panelMode);
        col.addView(editor, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout actions = ViewFactory.createRow(activity);
        col.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 76)));
        TextView resetBtn = ViewFactory.createButton(activity, "恢复当前默认", false);
        TextView hCenterBtn = ViewFactory.createButton(activity, "水平居中", false);
        TextView vCenterBtn = ViewFactory.createButton(activity, "垂直居中", false);
        TextView cancelBtn = ViewFactory.createButton(activity, panelMode == PickerKinds.PanelMode.CONTROL ? "关闭" : "取消",
                false);
        TextView saveBtn = ViewFactory.createButton(activity, onApply == null ? "完成调整" : "保存并应用", true);
        TextView btnUnify = ViewFactory.createButton(activity, "统一按键大小", false);
        TextView[] btns = panelMode == PickerKinds.PanelMode.CONTROL
                ? new TextView[] { resetBtn, hCenterBtn, vCenterBtn, btnUnify, saveBtn }
                : new TextView[] { resetBtn, hCenterBtn, vCenterBtn, cancelBtn, saveBtn };
        for (TextView button : btns) {
            button.setGravity(Gravity.CENTER);
            button.setTextSize(22f);
            // Zero width with weight 1 gives the five buttons equal shares of the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp.setMargins(ViewFactory.dpToPx(activity, 6), 0, ViewFactory.dpToPx(activity, 6), 0);
            actions.addView(button, lp);
        }
        btnUnify.setOnClickListener(v -> onAdjustPressed(editor, activity, repo, service, mac, controlKind, v));
        AlertDialog dlg = new AlertDialog.Builder(DialogUtils.wrapDialogContext(activity)).setView(col).create();
        // Tracked before show so dismissOverlay and positionBesideAnchor already see this dialog.
        panelDialog = dlg;
        resetBtn.setOnClickListener(v -> {
            // Resets through the service, then redraws the editor so it reflects the restored
            // layout.
            boolean ok = service.resetPreviewPositions();
            Toast.makeText(activity, ok ? "已恢复默认位置和大小" : "恢复失败，请重试", Toast.LENGTH_SHORT).show();
            editor.invalidate();
        });
        hCenterBtn.setOnClickListener(v -> onHorizontalCenterClicked(service, activity, editor, v));
        vCenterBtn.setOnClickListener(v -> onVerticalCenterClicked(service, activity, editor, v));
        cancelBtn.setOnClickListener(v -> onCancelClicked(service, dlg, v));
        saveBtn.setOnClickListener(v -> onSaveClicked(service, activity, onApply, dlg, v));
        dlg.setOnDismissListener(dialog -> onOverlayDismissed(editor, service, dlg, dialog));
        dlg.show();
        Window w = dlg.getWindow();
        if (w != null) {
            // Transparent background, zero decor padding and MATCH_PARENT size make the dialog
            // cover the whole screen.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.getDecorView().setPadding(0, 0, 0, 0);
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        // A failed dispatch leaves the dialog open with a toast so the user can retry or close it.
        if (!service.dispatchCommand(mac, panelMode, style, controlKind)) {
            Toast.makeText(activity, "目标屏预览未显示，请检查授权和显示屏连接", Toast.LENGTH_LONG).show();
        } else if (panelMode == PickerKinds.PanelMode.CONTROL) {
            service.resumeSession();
        }
    }

    /**
     * Horizontal centre for the full-screen editor; on success session A is stopped and the editor
     * redrawn, on failure only a long toast is shown.
     */
    private static void onHorizontalCenterClicked(KnobService service, Activity activity, DashboardLayoutView editor, View v) {
        if (!service.isCenteredIn(true, false)) {
            Toast.makeText(activity, "水平居中失败", Toast.LENGTH_LONG).show();
        } else {
            service.stopSessionA();
            editor.invalidate();
        }
    }

    /**
     * Vertical counterpart of onHorizontalCenterClicked.
     */
    private static void onVerticalCenterClicked(KnobService service, Activity activity, DashboardLayoutView editor, View v) {
        if (!service.isCenteredIn(false, true)) {
            Toast.makeText(activity, "垂直居中失败", Toast.LENGTH_LONG).show();
        } else {
            service.stopSessionA();
            editor.invalidate();
        }
    }

    /**
     * Same as openEditor with no apply callback.
     */
    static void showEditor(Activity activity, DeviceRepository repo, KnobService service, String mac,
            PickerKinds.PanelMode panelMode, String style) {
        openEditor(activity, repo, service, mac, panelMode, style, null);
    }

    /**
     * Always opens with controlKind 3, the same value startPositionEditor passes.
     */
    static void openEditor(Activity activity, DeviceRepository repo, KnobService service, String mac,
            PickerKinds.PanelMode panelMode, String style,
            ApplyCallback onApply) {
        openAdjustment(activity, repo, service, mac, panelMode, style, onApply, 3);
    }

    /**
     * Removes the floating panel and backdrop, then closes the tracked dialog. panelDialog is
     * nulled before dismiss, so listeners that compare it, such as onUnifiedDismiss, see a
     * mismatch and skip their follow-up, while the other listeners still do their cleanup.
     */
    static void dismissOverlay() {
        removeOverlayViews();
        if (panelDialog != null) {
            Dialog dialog = panelDialog;
            panelDialog = null;
            dialog.dismiss();
        }
    }

}
