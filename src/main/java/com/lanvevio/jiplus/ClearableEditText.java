/*
 * Text field that shows a drawn cross at its end edge whenever it holds text, and clears the text
 * when the cross is tapped or when an accessibility service invokes the matching custom action.
 * updateClearIcon attaches or removes the cross as the end compound drawable on every text change.
 * isInClearArea decides hits using the same 44 dp width that the icon bounds reserve.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

final class ClearableEditText extends EditText {
    /**
     * True from an ACTION_DOWN that lands on the cross until the matching UP or CANCEL; while it
     * is set, every event of that gesture is consumed here and never reaches EditText.
     */
    private boolean touchingClear;
    private final Drawable clearIcon = new Drawable() {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override public void draw(Canvas canvas) {
            // Draws the two diagonals of a 12 dp square centred in the bounds, coloured with the
            // current hint colour so the cross follows the field's hint styling.
            Rect bounds = getBounds(); float x = bounds.exactCenterX(); float y = bounds.exactCenterY(); float size = ViewFactory.dpToPx(getContext(), 6); paint.setColor(getCurrentHintTextColor());
            paint.setStrokeWidth(ViewFactory.dpToPx(getContext(), 2)); paint.setStrokeCap(Paint.Cap.ROUND); canvas.drawLine(x - size, y - size, x + size, y + size, paint); canvas.drawLine(x + size, y - size, x - size, y + size, paint);
        }
        // Alpha and colour filters are ignored, because the colour is taken from the hint colour
        // at draw time.
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter colorFilter) {} @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    };
    /**
     * The icon reserves 44 by 36 dp at the end edge, which matches the 44 dp hit strip in
     * isInClearArea.
     */
    ClearableEditText(Context context) { super(context); clearIcon.setBounds(0, 0, ViewFactory.dpToPx(context, 44), ViewFactory.dpToPx(context, 36)); updateClearIcon(); }
    @Override protected void onTextChanged(CharSequence text, int start, int before, int count) { super.onTextChanged(text, start, before, count); updateClearIcon(); }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isInClearArea(event)) {
            // Stops ancestors such as scrolling containers from intercepting the rest of the
            // gesture, so that the UP reaches this view.
            touchingClear = true; getParent().requestDisallowInterceptTouchEvent(true); return true;
        }
        if (touchingClear) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                touchingClear = false;
                // Text is cleared only if the finger is lifted while still inside the strip;
                // sliding out and lifting ends the gesture without clearing.
                if (isInClearArea(event)) { getText().clear(); announceForAccessibility("已清空"); }
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) touchingClear = false;
            return true;
        }
        return super.onTouchEvent(event);
    }
    /**
     * The clear action is offered only when there is text, under the android.R.id.checkbox id that
     * performAccessibilityAction checks.
     */
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(info); if (length() > 0) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(android.R.id.checkbox, "清空输入")); }
    @Override public boolean performAccessibilityAction(int action, Bundle arguments) { if (action == android.R.id.checkbox) { getText().clear(); return true; } return super.performAccessibilityAction(action, arguments); }
    /**
     * Hits the 44 dp strip inside the end padding, which is on the left in RTL layouts. For
     * example, with width 1000 px, right padding 20 px and 44 dp = 88 px at density 2, a hit needs
     * x > 892. Empty text never hits.
     */
    private boolean isInClearArea(MotionEvent event) { if (length() <= 0) return false; boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL; float x = event.getX(); return rtl ? x < getPaddingLeft() + ViewFactory.dpToPx(getContext(), 44) : x > getWidth() - getPaddingRight() - ViewFactory.dpToPx(getContext(), 44); }
    // clearIcon is still null while the superclass constructor runs.
    private void updateClearIcon() { if (clearIcon != null) setCompoundDrawablesRelative(null, null, length() > 0 ? clearIcon : null, null); }
}
