/*
 * Shows a floating 96 dp orb over other apps while this app is in the background. Tapping the orb
 * opens EvaCompanionActivity, and a long press followed by a drag moves it and saves its position.
 * Activity lifecycle callbacks, screen broadcasts, preference edits and the static
 * onForegroundPackageChanged all lead into updateOverlay. That method removes the orb when the
 * instance is closed, the screen is off, the keyguard is locked or the orb is suppressed.
 * Otherwise it adds the orb only when every enablement, permission, license and device check
 * passes. close() reverses each registration the constructor makes.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 副驾悬浮窗：点按打开副驾界面，长按拖动并记住位置。
 */
final class CompanionOverlay implements AutoCloseable {
    /**
     * Holds the most recently constructed instance so that the static onForegroundPackageChanged
     * can reach it; close clears it only if it still points to that instance.
     */
    private static CompanionOverlay sInstance;
    private final Context appContext;
    private final WindowManager windowManager;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uses weak keys so that an activity which disappears without a destroy callback is not kept
     * alive; an empty set after the pause delay means no activity of this app is showing.
     */
    private final Set<Activity> resumedActivities =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Runnable refreshRunnable = this::refreshForeground;
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity activity) {
                    // Cancels any pending refresh, so that pausing one activity and resuming the
                    // next during an in-app transition never marks the app as background.
                    handler.removeCallbacks(refreshRunnable);
                    resumedActivities.add(activity);
                    foreground = true;
                    updateOverlay();
                }

                @Override public void onActivityPaused(Activity activity) {
                    resumedActivities.remove(activity);
                    handler.removeCallbacks(refreshRunnable);
                    // The 300 ms delay gives the next activity time to resume, so switching
                    // screens inside the app does not briefly flash the orb.
                    handler.postDelayed(refreshRunnable, 300L);
                }

                @Override public void onActivityDestroyed(Activity activity) {
                    resumedActivities.remove(activity);
                }

                @Override public void onActivityCreated(
                        Activity activity, Bundle savedInstanceState) {
                }

                @Override public void onActivityStarted(Activity activity) {
                }

                @Override public void onActivityStopped(Activity activity) {
                }

                @Override public void onActivitySaveInstanceState(
                        Activity activity, Bundle outState) {
                }
            };
    private OrbView overlayView;
    private LayoutParams layoutParams;
    /**
     * Starts as true, so the orb stays hidden until a pause or a package change shows that the app
     * has left the foreground.
     */
    private boolean foreground = true;
    private boolean screenOn = true;
    private boolean suppressed;
    private boolean closed;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            this::onPrefsChanged;
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // SCREEN_ON and USER_PRESENT both set this flag to true; updateOverlay then checks the
            // keyguard again, so the orb appears only once the device is unlocked.
            screenOn = !Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
            updateOverlay();
        }
    };

    /**
     * The context must yield an Application from getApplicationContext, because the cast that
     * follows would fail otherwise.
     */
    CompanionOverlay(Context context) {
        appContext = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        prefs = context.getSharedPreferences("eva_companion_display", Context.MODE_PRIVATE);
        ((Application) context.getApplicationContext())
                .registerActivityLifecycleCallbacks(lifecycleCallbacks);
        sInstance = this;
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        screenOn = power.isInteractive();
        // Any change in this preferences file, including the "enabled" flag written by setEnabled
        // or a saved x/y position, causes a fresh updateOverlay call.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(screenReceiver, filter);
        updateOverlay();
    }

    static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("eva_companion_display", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
    }

    static boolean isEnabled(Context context) {
        return context.getSharedPreferences("eva_companion_display", Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
    }

    @Override public void close() {
        closed = true;
        handler.removeCallbacks(refreshRunnable);
        ((Application) appContext.getApplicationContext())
                .unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        resumedActivities.clear();
        if (sInstance == this) sInstance = null;
        removeOverlay();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        // A second close call reaches unregisterReceiver with a receiver that is already
        // unregistered, and the exception that follows is swallowed here.
        try {
            appContext.unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports the app currently in front, for example from an external watcher. The orb hides
     * while this app itself is in front, and it is suppressed for permission and installer screens
     * or for video-category apps when gameScene is true. If a package cannot be resolved, it
     * counts as not being a video app.
     */
    static void onForegroundPackageChanged(Context context, String packageName, boolean gameScene) {
        CompanionOverlay current = sInstance;
        if (current == null) return;
        boolean videoApp;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // The category field exists only from API 26 (O), so on older systems no app is
            // treated as a video app.
            videoApp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && info.category == ApplicationInfo.CATEGORY_VIDEO;
        } catch (Exception e) {
            videoApp = false;
        }
        current.foreground = packageName.equals(context.getPackageName());

        // 权限/安装界面一律隐藏；视频类应用在该场景下也隐藏。
        current.suppressed = packageName.contains("permissioncontroller")
                || packageName.contains("packageinstaller")
                || (gameScene && videoApp);

        current.updateOverlay();
    }

    private void onPrefsChanged(SharedPreferences changedPrefs, String key) {
        updateOverlay();
    }

    private void refreshForeground() {
        foreground = !resumedActivities.isEmpty();
        updateOverlay();
    }

    private void updateOverlay() {
        // These removal conditions are checked first, so a locked or dark screen hides the orb
        // even when every other condition would show it.
        if (closed || !screenOn || ((KeyguardManager) appContext.getSystemService(
                Context.KEYGUARD_SERVICE)).isKeyguardLocked() || suppressed) {
            removeOverlay();
            return;
        }
        // Showing requires all of the following: the app is in the background, the stored
        // "enabled" flag is set, overlay permission is granted, the license passes, and
        // DeviceRepository reports the device as enabled.
        boolean show = !foreground && isEnabled(appContext)
                && Settings.canDrawOverlays(appContext)
                && LicenseManager.isLicensed(appContext)
                && new DeviceRepository(appContext).isEnabled();
        if (!show) {
            removeOverlay();
            return;
        }
        // When the orb is already attached, the view is kept as it is, together with its current
        // layout.
        if (overlayView != null) return;

        overlayView = new OrbView(appContext);
        overlayView.setIgnoreFocus(true);
        overlayView.setScale(1.35f);
        overlayView.setContentDescription("EVA 副驾，点按交谈，长按拖动");

        int size = ViewFactory.dpToPx(appContext, 96);
        layoutParams = new LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? LayoutParams.TYPE_APPLICATION_OVERLAY
                        : LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE
                        | LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The default position is 24 dp from the left and 120 dp from the top, used until a drag
        // saves "x" and "y".
        layoutParams.x = prefs.getInt("x", ViewFactory.dpToPx(appContext, 24));
        layoutParams.y = prefs.getInt("y", ViewFactory.dpToPx(appContext, 120));
        // The saved position is clamped again, because the screen size or orientation may have
        // changed since it was stored.
        clampToScreen();

        overlayView.setOnClickListener(view -> onOverlayClick(view));

        overlayView.setOnTouchListener(new View.OnTouchListener() {
            float downRawX;
            float downRawY;
            int startX;
            int startY;
            long downTime;
            boolean dragging;

            @Override public boolean onTouch(View view, MotionEvent event) {
                // Records where the finger and the window started and when the touch began;
                // returning true keeps the gesture coming to this listener.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    downTime = SystemClock.uptimeMillis();
                    dragging = false;
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Dragging starts only on a move that arrives after the long-press timeout;
                    // earlier moves leave the orb in place.
                    if (SystemClock.uptimeMillis() - downTime
                            >= ViewConfiguration.getLongPressTimeout()) dragging = true;
                    if (dragging) {
                        // The window follows the raw finger offset. For example, a start of x=72
                        // and a finger moving +50 px gives x=122 before clamping.
                        layoutParams.x = startX + (int) (event.getRawX() - downRawX);
                        layoutParams.y = startY + (int) (event.getRawY() - downRawY);
                        clampToScreen();
                        try {
                            windowManager.updateViewLayout(overlayView, layoutParams);
                        } catch (Exception ignored) {
                        }
                    }
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (dragging) {
                        // The position is persisted once, at the end of a drag. That write also
                        // fires the preference listener, which finds the orb already attached.
                        prefs.edit().putInt("x", layoutParams.x).putInt("y", layoutParams.y).apply();
                    } else if (Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY)
                            < ViewFactory.dpToPx(appContext, 12)) {
                        // Counts as a tap only when there was no drag and the finger moved less
                        // than 12 dp; a quick longer swipe does nothing.
                        view.performClick();
                    }
                    return true;
                }
                // CANCEL is consumed, and any other action, such as a secondary pointer, is passed
                // on unhandled.
                return event.getActionMasked() == MotionEvent.ACTION_CANCEL;
            }
        });

        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            // If attaching fails, overlayView is reset to null, so the next updateOverlay call
            // tries to add the orb again.
            overlayView = null;
        }
    }

    private void onOverlayClick(View ignored) {
        // NEW_TASK is required because the activity is started from a non-activity context.
        appContext.startActivity(new Intent(appContext, EvaCompanionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void removeOverlay() {
        // The field is cleared before removal, so overlayView is null from this point even if the
        // window manager call throws.
        View view = overlayView;
        overlayView = null;
        if (view != null) {
            try {
                windowManager.removeViewImmediate(view);
            } catch (Exception ignored) {
            }
        }
    }

    private void clampToScreen() {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        // Keeps the whole orb on screen. For example, with a width of 1080 px and an orb of 288
        // px, x stays within 0 to 792, so 900 becomes 792 and -10 becomes 0.
        layoutParams.x = Math.max(0, Math.min(layoutParams.x,
                metrics.widthPixels - layoutParams.width));
        layoutParams.y = Math.max(0, Math.min(layoutParams.y,
                metrics.heightPixels - layoutParams.height));
    }
}
