/*
 * Works out the part of the window not covered by system bars or display cutouts, and the usable
 * width in pixels. On API 30 and newer both use WindowMetrics insets; older versions rely on the
 * decor view's visible display frame.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;

final class ScreenUtils {
    static Rect getVisibleFrame(Activity activity, Window window) {
        return computeVisibleFrame(activity, window);
    }

    /**
     * On API 30+ the window bounds are shrunk by the bar and cutout insets. For example, bounds
     * 0,0,1080,2400 with a top inset of 80 and a bottom inset of 120 give 0,80,1080,2280. An empty
     * decor frame is replaced by these bounds; otherwise the two rectangles are intersected.
     */
    static Rect computeVisibleFrame(Activity activity, Window window) {
        Rect frame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = new Rect(metrics.getBounds());
            Insets insets = metrics.getWindowInsets()
                    .getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            bounds.left += insets.left;
            bounds.top += insets.top;
            bounds.right -= insets.right;
            bounds.bottom -= insets.bottom;
            if (frame.isEmpty()) {
                frame.set(bounds);
            } else if (!bounds.isEmpty()) {
                frame.intersect(bounds);
            }
        }
        return frame;
    }

    static int getUsableWidth(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return Math.max(1,
                    metrics.getBounds().width() - insets.left - insets.right);
        }
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // Falls back to the display width when the visible frame has no width yet.
        return frame.width() > 0 ? frame.width()
                : activity.getResources().getDisplayMetrics().widthPixels;
    }

    static int getContentWidth(Activity activity) {
        return getUsableWidth(activity);
    }

    private ScreenUtils() {}
}
