/*
 * Adds the heights of the top and bottom parts of this view that fall outside the visible window
 * area to the padding set in the layout XML, but only when CarScreenConfig.isE8Model accepts the
 * current model id. updateObscuredArea runs after insets are applied and on every global layout.
 * It clips the view's local visible rect by the window's visible frame, narrowed by the host
 * Activity's frame from ScreenUtils. It stores the two heights and requests a layout only when
 * they change. onMeasure then applies the base padding plus those heights.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.LinearLayout;

/**
 * 整屏工作区顶层 LinearLayout。
 *
 * 在特定机型上，用 {@link #getLocalVisibleRect} 得到的本视图可见区域与窗口
 * 可见区(以及当前 Activity 的可见区)求交集，算出顶部/底部被遮挡的高度，
 * 并写成额外的 padding。其他机型保持原有布局。
 */
public final class CarWorkspaceLayout extends LinearLayout {
    /**
     * Kept in a field so that onDetachedFromWindow removes the same listener instance that was
     * added.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = () -> updateObscuredArea();
    private final Rect visibleRect = new Rect();
    private final Rect displayFrame = new Rect();
    private final int[] screenLocation = new int[2];
    /**
     * Captured once from the XML padding. onMeasure always rebuilds the padding from these values,
     * so the extra heights never add up across passes.
     */
    private final int basePaddingLeft;
    private final int basePaddingTop;
    private final int basePaddingRight;
    private final int basePaddingBottom;

    /**
     * Pixel heights written only by updateObscuredArea and read by onMeasure.
     */
    private int obscuredTop;
    private int obscuredBottom;

    public CarWorkspaceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaddingLeft = getPaddingLeft();
        basePaddingTop = getPaddingTop();
        basePaddingRight = getPaddingRight();
        basePaddingBottom = getPaddingBottom();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        WindowInsets applied = super.onApplyWindowInsets(insets);
        if (CarScreenConfig.isE8Model(CarModels.getCurrent().id)) {
            // Posted so the calculation runs after the new insets have been applied to the window
            // frame.
            post(this::updateObscuredArea);
        }
        return applied;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean e8 = CarScreenConfig.isE8Model(CarModels.getCurrent().id);
        // On other models the stored heights are reset, so stale values cannot stay in the
        // padding.
        if (!e8) {
            obscuredTop = 0;
            obscuredBottom = 0;
        }
        // Example: an XML top padding of 16 and obscuredTop of 40 give a top padding of 56.
        setPadding(
                basePaddingLeft,
                basePaddingTop + obscuredTop,
                basePaddingRight,
                basePaddingBottom + obscuredBottom);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateObscuredArea() {
        String packageName = CarModels.getCurrent().id;
        // A hidden view or one that is not yet laid out has no meaningful visible rect.
        if (!CarScreenConfig.isE8Model(packageName) || !isShown() || getHeight() <= 0) {
            return;
        }
        // False means the view is fully clipped, so the previous heights are kept.
        if (!getLocalVisibleRect(visibleRect)) {
            return;
        }

        getWindowVisibleDisplayFrame(displayFrame);
        Context context = getContext();
        // Unwraps at most 8 ContextWrapper layers looking for the Activity, and stops early at any
        // context that is not a wrapper.
        for (int i = 0; i < 8 && context instanceof ContextWrapper && !(context instanceof Activity); i++) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Rect activityVisible = ScreenUtils.getVisibleFrame(activity, activity.getWindow());
            // An empty window frame is replaced by the Activity frame. Otherwise the two are
            // intersected. Rect.intersect leaves displayFrame unchanged when they don't overlap.
            if (displayFrame.isEmpty()) {
                displayFrame.set(activityVisible);
            } else if (!activityVisible.isEmpty()) {
                displayFrame.intersect(activityVisible);
            }
        }

        getLocationOnScreen(screenLocation);
        // Works in view-local y. Example: a view at screen y 100 with height 600 and a frame from
        // 80 to 650 gives top max(0, -20) = 0 and bottom min(600, 550) = 550, so obscuredTop is 0
        // and obscuredBottom is 50.
        int top = Math.max(0, visibleRect.top);
        int bottom = Math.min(getHeight(), visibleRect.bottom);
        if (!displayFrame.isEmpty()) {
            top = Math.max(top, displayFrame.top - screenLocation[1]);
            bottom = Math.min(bottom, displayFrame.bottom - screenLocation[1]);
        }
        // If no band is visible, the old heights are kept instead of padding out the whole view.
        if (bottom <= top) {
            return;
        }
        int nextTop = top;
        int nextBottom = getHeight() - bottom;
        // Skipping requestLayout when nothing changed stops an endless loop, because this method
        // runs on every global layout.
        if (nextTop == obscuredTop && nextBottom == obscuredBottom) {
            return;
        }
        obscuredTop = nextTop;
        obscuredBottom = nextBottom;
        requestLayout();
    }
}
