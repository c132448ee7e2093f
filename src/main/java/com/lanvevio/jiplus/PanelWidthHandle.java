/*
 * Draws a vertical divider with a grip and turns user input into width requests for a listener. A
 * press starts a drag, movement past the touch slop reports the total horizontal offset from the
 * press point, and release reports whether a drag happened. A tap with no movement performs a
 * click that announces a usage hint. Cancel events, a second finger and detaching end the drag as
 * not dragged. D-pad left and right and the accessibility scroll actions report single steps
 * instead.
 */
package com.lanvevio.jiplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

/** Draggable divider that adjusts the width of the left panel. */
final class PanelWidthHandle extends View {
    /**
     * A started drag reports onDragStart, then any number of onDrag calls, then one onDragEnd when
     * it is released, cancelled or detached; onStep passes +1 for right or forward and -1 for left
     * or backward.
     */
    interface DragListener {
        void onDragStart();

        void onDragEnd(boolean hasDragged);

        /**
         * deltaX is the offset from the press position, not the change since the previous move
         * event.
         */
        void onDrag(float deltaX);

        void onStep(int direction);
    }

    private final DragListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Platform touch slop in pixels; movement must exceed it before drag updates are reported.
     */
    private final int touchSlop;
    private float startX;
    private boolean dragging;
    /**
     * Latches true once the slop is exceeded during the current drag.
     */
    private boolean moved;

    PanelWidthHandle(Context context, DragListener listener) {
        super(context);
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFocusable(true);
        setClickable(true);
        setContentDescription("调整左侧面板宽度，左右拖动；方向键或辅助操作也可调整");
    }

    protected void onDetachedFromWindow() {
        cancelDrag();
        super.onDetachedFromWindow();
    }

    /** Stops only this handle's drag. */
    void cancelDrag() {
        // Returns early when idle, so onDragEnd is not reported for a drag that was never started
        // or has already ended.
        if (!dragging) {
            return;
        }
        dragging = false;
        listener.onDragEnd(false);
        if (getParent() != null) {
            // Hands touch interception back to the parent; the null check covers calls made after
            // the view has been removed.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f, centerY = getHeight() / 2f;

        paint.setColor(getResources().getColor(R.color.line));

        paint.setStrokeWidth(dpToPx(1));
        canvas.drawLine(centerX, 0, centerX, getHeight(), paint);

        // The grip fill uses the accent color while dragging or focused, and the lines drawn on it
        // switch to the surface color.
        paint.setColor(dragging || isFocused() ? ThemeColors.getAccentColor(getContext()) : getResources().getColor(R.color.card_inner));

        // Grip is a 34 x 88 dp rounded rectangle centered in the view.
        canvas.drawRoundRect(centerX - dpToPx(17), centerY - dpToPx(44), centerX + dpToPx(17), centerY + dpToPx(44), dpToPx(12), dpToPx(12), paint);


        paint.setColor(getResources().getColor(dragging || isFocused() ? R.color.surface : R.color.text_secondary));

        paint.setStrokeWidth(dpToPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(centerX - dpToPx(2), centerY - dpToPx(18), centerX - dpToPx(2), centerY + dpToPx(18), paint);
        canvas.drawLine(centerX + dpToPx(2), centerY - dpToPx(18), centerX + dpToPx(2), centerY + dpToPx(18), paint);

        canvas.drawLine(centerX - dpToPx(8), centerY - dpToPx(5), centerX - dpToPx(12), centerY, paint);
        canvas.drawLine(centerX - dpToPx(12), centerY, centerX - dpToPx(8), centerY + dpToPx(5), paint);
        canvas.drawLine(centerX + dpToPx(8), centerY - dpToPx(5), centerX + dpToPx(12), centerY, paint);
        canvas.drawLine(centerX + dpToPx(12), centerY, centerX + dpToPx(8), centerY + dpToPx(5), paint);
    }

    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Advertising the scroll actions lets accessibility services step the width through
        // performAccessibilityAction.
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            listener.onStep(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press first closes any unfinished drag, so the listener never gets two
                // starts without an end.
                cancelDrag();
                dragging = true;
                moved = false;
                // Raw screen coordinates keep the offset correct while the handle itself moves as
                // the panel resizes.
                startX = event.getRawX();
                listener.onDragStart();
                // Stops ancestors from intercepting the rest of the gesture, for example to
                // scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float deltaX = event.getRawX() - startX;
                    // E.g. with a 16 px slop, moving 10 px reports nothing, moving 20 px reports
                    // onDrag(20), and coming back to 5 px still reports onDrag(5) because moved
                    // stays set.
                    if (Math.abs(deltaX) > touchSlop)
                        moved = true;
                    if (moved) listener.onDrag(deltaX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    boolean didMove = moved;
                    dragging = false;
                    listener.onDragEnd(didMove);
                    getParent().requestDisallowInterceptTouchEvent(false);
                    invalidate();
                    // Only a press that never passed the slop counts as a click.
                    if (!didMove) performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger ends the drag as not dragged.
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelDrag();
                return true;
            default:
                // All other events are consumed so the gesture stays with this view.
                return true;
        }
    }

    public boolean performAccessibilityAction(int action, Bundle args) {
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ||
            action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            listener.onStep(action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1);
            return true;
        }
        return super.performAccessibilityAction(action, args);
    }

    public boolean performClick() {
        // Always reports the click as handled after announcing the usage hint.
        super.performClick();
        announceForAccessibility("左右拖动调整宽度；左侧底部可恢复默认宽度");
        return true;
    }
}
