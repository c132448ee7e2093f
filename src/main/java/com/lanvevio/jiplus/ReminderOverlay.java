/*
 * Shows a single floating text window over other apps for reminders, short feedback messages and a
 * position preview, keeping at most one live instance in a static field. Static show methods run
 * on the main thread and check overlay permission and screen state. They then either update the
 * current window of the same kind or remove it and build a new one. The window places itself from
 * stored percentages or saved anchors and dismisses itself after a kind-dependent delay. It closes
 * on screen off or a configuration change, and can be long-pressed and dragged to save a new
 * position.
 */
package com.lanvevio.jiplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.TextView;
import android.widget.Toast;

/** Floating reminder, feedback and position-preview window drawn over other apps. */
final class ReminderOverlay {
    /**
     * Current window, or null. removeWindow clears it only while it still points at the window
     * being removed.
     */
    private static volatile ReminderOverlay instance;
    /**
     * Main-thread handler for the dismiss and long-press timers, and for removals requested from
     * other threads.
     */
    private final Handler dispatcher = new Handler(Looper.getMainLooper());
    private final Runnable dismissTask;
    private final Runnable longPressTask;
    private final BroadcastReceiver screenOffReceiver;
    private final Context appContext;
    private final WindowManager wm;
    private TextView textView;
    private WindowManager.LayoutParams lp;
    /**
     * True while screenOffReceiver is registered, so removeWindow unregisters it only once.
     */
    private boolean attached;
    /**
     * One of reminder, feedback or preview. It selects the reuse rule, the window title and the
     * display time.
     */
    private String kind;
    /**
     * Car model id the window was built for. A mismatch prevents reuse and makes any touch close
     * the window.
     */
    private String profileKey;
    private int screenWidth, screenHeight, dragStartX, dragStartY;
    private long displayDuration;
    private float touchDownX, touchDownY;
    /**
     * restorePosition means saved anchors are reapplied whenever the text changes. It starts true
     * only for auto-positioned windows and becomes true after a successful drag save.
     */
    private boolean touching, dragging, longPressArmed, restorePosition;
    private ReminderOverlay(Context context) {
        dismissTask = () -> removeWindow();
        longPressTask = () -> onLongPress();
        screenOffReceiver = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { removeWindow(); } };
        appContext = context.getApplicationContext();
        wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
    }
    /**
     * True for one fixed car-model id even without overlay permission; otherwise the result
     * depends on OverlayPanel.canDrawOverlays.
     */
    static boolean canShow(Context context) { return isConfigActivated() || OverlayPanel.canDrawOverlays(context); }
    static boolean isConfigActivated() { return "lynk-08-2026".equals(CarModels.getCurrent().id); }
    /**
     * On the main thread the window is removed at once. From any other thread the removal is
     * posted, so the window can still be present when this returns.
     */
    static void dismissCurrent() { ReminderOverlay current = instance; if (current == null) return; if (Looper.myLooper() == Looper.getMainLooper()) current.removeWindow(); else current.dispatcher.post(current.dismissTask); }
    static void dismissPreview() { if (instance != null && "preview".equals(instance.kind)) dismissCurrent(); }
    static void dismissFeedback() { if (instance != null && "feedback".equals(instance.kind)) dismissCurrent(); }
    /**
     * Feedback replaces only an earlier feedback window or no window. If a reminder or preview is
     * showing, it is left in place and the shown message is returned without displaying the
     * feedback.
     */
    static String showFeedback(Context context, String message) { if (instance == null || "feedback".equals(instance.kind)) return showOverlay(context, message, "feedback", -1, -1); return "提醒已显示"; }
    static String showPreview(Context context, int defaultX, int defaultY) { return showOverlay(context, "长按拖动，松手保存\n点按关闭预览", "preview", defaultX, defaultY); }
    static String showReminder(Context context, String message) { if (Looper.myLooper() != Looper.getMainLooper()) return "提醒未显示，请稍后重试"; return showOverlay(context, message, "reminder", -1, -1); }
    private static String showOverlay(Context context, String message, String type, int defaultX, int defaultY) {
        // Every outcome is reported as a user-facing string rather than an exception. Callers on
        // other threads get a retry message.
        if (Looper.myLooper() != Looper.getMainLooper()) return "提醒未显示，请稍后重试";
        if (!OverlayPanel.canDrawOverlays(context)) { dismissCurrent(); return "提醒未显示，请在第三方应用管家允许吉+显示悬浮窗"; }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && !powerManager.isInteractive()) return "屏幕已关闭，提醒未显示";
        // Reuses the live window only for the same non-preview kind and the same car model,
        // updating its text and restarting its timer. A preview is always rebuilt so its given
        // defaults apply again.
        if (instance != null && type.equals(instance.kind) && !"preview".equals(type) && CarModels.getCurrent().id.equals(instance.profileKey)) {
            try { instance.updateText(message); return "提醒已显示"; }
            catch (RuntimeException rejected) { dismissCurrent(); return "提醒未显示，请检查吉+悬浮窗权限后重试"; }
        }
        // Removes any other window first, so at most one exists. instance is set only after
        // createWindow succeeds. A window that fails is torn down through its own removeWindow,
        // which also unregisters the receiver if registration happened.
        dismissCurrent();
        ReminderOverlay next = new ReminderOverlay(context);
        try { next.kind = type; next.createWindow(message, defaultX, defaultY); instance = next; return "提醒已显示"; }
        catch (RuntimeException rejected) { next.removeWindow(); Log.w("JiPlusReminder", "Reminder window rejected", rejected); return "提醒未显示，请检查吉+悬浮窗权限后重试"; }
    }
    private void createWindow(String message, int defaultX, int defaultY) {
        if (wm == null) throw new IllegalStateException("Window service unavailable");
        Context themedContext = ViewFactory.themedContext(appContext); textView = new TextView(themedContext);
        textView.setTextColor(0xFFFFFFFF); textView.setTextSize(24); textView.setGravity(Gravity.CENTER);
        textView.setPadding(dp(24), dp(16), dp(24), dp(16)); textView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        GradientDrawable background = new GradientDrawable(); background.setColor(0xFF202631); background.setCornerRadius(dp(16));
        textView.setBackground(background);
        // Starts from the full display size; below API 30 the system bars are not subtracted.
        screenWidth = appContext.getResources().getDisplayMetrics().widthPixels;
        screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
        // On API 30+ the usable area excludes system bars and the display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            Insets safeInsets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            screenWidth = metrics.getBounds().width() - safeInsets.left - safeInsets.right;
            screenHeight = metrics.getBounds().height() - safeInsets.top - safeInsets.bottom;
        }
        // Width is 720dp capped at the screen width minus 32dp and never below 1px; for example,
        // 1280px wide at density 1 gives min(720, 1248) = 720. The flags keep the window from
        // taking key focus and let touches outside it reach the app beneath.
        // TYPE_APPLICATION_OVERLAY is used from API 26 and TYPE_PHONE before that.
        lp = new WindowManager.LayoutParams(Math.max(1, Math.min(dp(720), screenWidth - dp(32))), WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        DeviceRepository repository = new DeviceRepository(appContext); profileKey = CarModels.getCurrent().id;
        // Negative defaults mean no caller-given position. Only when both are negative (reminders
        // and feedback pass -1, -1) is the window auto-positioned and eligible for saved anchors.
        boolean autoPosition = defaultX < 0 && defaultY < 0;
        if (defaultX < 0) defaultX = repository.getToastPosition(profileKey, true);
        if (defaultY < 0) defaultY = repository.getToastPosition(profileKey, false);
        textView.setText(message);
        // Measures at the fixed width with unbounded height before the view is added, so the
        // height needed for vertical placement is known.
        textView.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // x is a percentage, clamped to 0..100, of the free horizontal space. With screenWidth
        // 1280 and width 720, a value of 50 gives round(560 * 50 / 100) = 280.
        lp.x = Math.round(Math.max(0, screenWidth - lp.width) * Math.max(0, Math.min(100, defaultX)) / 100f);
        int maxY = Math.max(0, screenHeight - textView.getMeasuredHeight());
        // Without a stored vertical percentage, sit just above the bottom edge.
        lp.y = defaultY < 0 ? Math.max(0, maxY - dp(72)) : Math.round(maxY * Math.max(0, Math.min(100, defaultY)) / 100f);
        restorePosition = autoPosition;
        // When both saved anchors are non-negative, they override the percentage placement. They
        // are converted back to pixels by BasisPointMath against the screen size and then clamped.
        if (autoPosition && repository.getToastAnchor(profileKey, true) >= 0 && repository.getToastAnchor(profileKey, false) >= 0) {
            lp.x = BasisPointMath.fromBasisPoints(repository.getToastAnchor(profileKey, true), 0, screenWidth);
            lp.y = BasisPointMath.fromBasisPoints(repository.getToastAnchor(profileKey, false), 0, screenHeight); clampToScreen();
        }
        lp.alpha = 0.80f;
        lp.setTitle("preview".equals(kind) ? "吉+提示位置预览" : "feedback".equals(kind) ? "吉+操作提示" : "吉+自动执行提醒");
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // attached is set right after registering, so an exception from addView or updateText
        // still leads removeWindow to unregister the receiver. Screen off and a configuration
        // change both close the window.
        appContext.registerReceiver(screenOffReceiver, screenFilter); attached = true; textView.setOnTouchListener((view, event) -> onTouch(view, event));
        // updateText runs after addView because updateViewLayout needs an attached view. It also
        // clamps the position and starts the dismiss timer.
        wm.addView(textView, lp); updateText(message);
    }
    private int dp(int value) { return Math.round(value * appContext.getResources().getDisplayMetrics().density); }
    private void updateText(String message) {
        textView.setText(message); textView.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // While a finger is down, the saved anchor is not reapplied, so an in-progress drag is not
        // moved.
        if (restorePosition && !touching) { DeviceRepository repository = new DeviceRepository(appContext); int x = repository.getToastAnchor(profileKey, true), y = repository.getToastAnchor(profileKey, false); if (x >= 0 && y >= 0) { lp.x = BasisPointMath.fromBasisPoints(x, 0, screenWidth); lp.y = BasisPointMath.fromBasisPoints(y, 0, screenHeight); } }
        clampToScreen(); wm.updateViewLayout(textView, lp);
        // A preview stays 12s and feedback 2.5s. A reminder stays 80ms per character, clamped to 6
        // to 12s: 50 characters give 4000 → 6000ms, 100 give 8000ms, and 200 give 16000 → 12000ms.
        displayDuration = "preview".equals(kind) ? 12000 : "feedback".equals(kind) ? 2500 : Math.min(12000, Math.max(6000, message.length() * 80L));
        // The old timer is always cancelled. While touching, no new timer is posted, and
        // scheduleDismiss starts it when the touch ends.
        dispatcher.removeCallbacks(dismissTask); if (!touching) dispatcher.postDelayed(dismissTask, displayDuration);
    }
    private boolean onTouch(View view, MotionEvent event) { return handleTouch(event); }
    private boolean handleTouch(MotionEvent event) {
        // If the current car model has changed since the window was created, any touch closes it
        // instead of acting.
        if (!CarModels.getCurrent().id.equals(profileKey)) { removeWindow(); return true; }
        switch (event.getActionMasked()) {
            // Down cancels the auto-dismiss, records the raw start point and window position, and
            // arms the long-press timer. Dragging begins only once that timer fires.
            case MotionEvent.ACTION_DOWN: longPressArmed = true; touching = true; dragging = false; touchDownX = event.getRawX(); touchDownY = event.getRawY(); dragStartX = lp.x; dragStartY = lp.y; dispatcher.removeCallbacks(dismissTask); dispatcher.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout()); break;
            case MotionEvent.ACTION_MOVE:
                // Moving beyond the touch slop before the long press fires disarms it, so a swipe
                // neither drags the window nor closes a preview.
                if (!dragging && (Math.abs(event.getRawX() - touchDownX) > ViewConfiguration.get(appContext).getScaledTouchSlop() || Math.abs(event.getRawY() - touchDownY) > ViewConfiguration.get(appContext).getScaledTouchSlop())) { longPressArmed = false; dispatcher.removeCallbacks(longPressTask); }
                // The window follows the raw finger offset from the drag start, clamped to the
                // screen.
                if (dragging) { lp.x = dragStartX + Math.round(event.getRawX() - touchDownX); lp.y = dragStartY + Math.round(event.getRawY() - touchDownY); clampToScreen(); wm.updateViewLayout(textView, lp); }
                break;
            // A second finger or a cancel puts the window back where the touch started and ends
            // the touch.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                lp.x = dragStartX; lp.y = dragStartY; wm.updateViewLayout(textView, lp);
                scheduleDismiss(); break;
            case MotionEvent.ACTION_UP:
                // Ignores an up with no active touch, for example after a cancel already ended it.
                if (!touching) break;
                // After a drag, the position is converted by BasisPointMath and saved. On failure
                // the window snaps back and a toast is shown; on success, later text updates keep
                // the saved anchor. A tap with no drag and no slop movement closes a preview.
                if (dragging) { if (!new DeviceRepository(appContext).saveToastPosition(profileKey, BasisPointMath.toBasisPoints(lp.x, 0, screenWidth), BasisPointMath.toBasisPoints(lp.y, 0, screenHeight))) { lp.x = dragStartX; lp.y = dragStartY; wm.updateViewLayout(textView, lp); Toast.makeText(appContext, "位置保存失败，请重试", Toast.LENGTH_LONG).show(); } else restorePosition = true; } else if (longPressArmed && "preview".equals(kind)) { removeWindow(); return true; }
                scheduleDismiss(); break;
        }
        return true;
    }
    private void clampToScreen() {
        // Keeps the window fully on screen using its width and measured height, so the view must
        // have been measured first.
        lp.x = BasisPointMath.clamp(lp.x, 0, screenWidth - lp.width);
        lp.y = BasisPointMath.clamp(lp.y, 0, screenHeight - textView.getMeasuredHeight());
    }
    /**
     * Acts only if the touch is still armed and the view exists. It enables dragging and slightly
     * dims the text as a cue.
     */
    private void onLongPress() { if (longPressArmed && textView != null) { dragging = true; textView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); textView.setAlpha(0.85f); } }
    /**
     * Resets all touch state and restores full view alpha. The dismiss timer is posted only while
     * the view still exists.
     */
    private void scheduleDismiss() {
        dispatcher.removeCallbacks(longPressTask); longPressArmed = dragging = touching = false;
        if (textView != null) { textView.setAlpha(1f); dispatcher.postDelayed(dismissTask, displayDuration); }
    }
    /**
     * Can run repeatedly: each step is guarded by a null check or the attached flag. Errors from
     * removing the view or unregistering are swallowed so the rest of the cleanup still runs.
     */
    private void removeWindow() {
        dispatcher.removeCallbacks(dismissTask); dispatcher.removeCallbacks(longPressTask); longPressArmed = dragging = touching = false;
        if (textView != null) { try { if (textView.getParent() != null) wm.removeViewImmediate(textView); } catch (RuntimeException ignored) { } textView = null; }
        if (attached) { try { appContext.unregisterReceiver(screenOffReceiver); } catch (RuntimeException ignored) { } attached = false; }
        if (instance == this) instance = null;
    }
}
