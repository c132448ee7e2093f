/*
 * Arranges the visible children left to right in rows and starts a new row when the next child
 * would pass the available width. onMeasure and onLayout apply the same wrapping rule, so the
 * measured height matches the rows that are laid out. A fixed 12 dp gap separates neighbours in a
 * row and also separates rows. Children set to GONE are skipped in both passes.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class FlowLayout extends LinearLayout {

    private final int padding;

    FlowLayout(Context context) {
        super(context);
        padding = ViewFactory.dpToPx(context, 12);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is clamped to at least 1, so an unspecified width of 0 still gives a positive
        // limit for children measured AT_MOST.
        int availableWidth = Math.max(1, MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft() - getPaddingRight());
        int rowWidth = 0;
        int rowHeight = 0;
        int totalHeight = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) continue;
            child.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // rowWidth already includes the gap after the previous child. For example, with a
            // limit of 300, a 30 px gap and children 120 wide, rowWidth becomes 150 and then 300.
            // The third child gives 420, so it wraps. The rowWidth > 0 check puts an over-wide
            // child alone on its row instead of leaving an empty row first.
            if (rowWidth > 0 && rowWidth + childWidth > availableWidth) {
                totalHeight += rowHeight + padding;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += childWidth + padding;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        // Only the last row's height is added here, with no trailing gap, because earlier rows
        // were added when the wrap happened.
        int measuredHeight = getPaddingTop() + totalHeight + rowHeight + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(measuredHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int available = right - left - getPaddingRight();
        int rowHeight = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // This is the same wrap test as in onMeasure, written as an x position, so children
            // land on the rows that were measured.
            if (x > getPaddingLeft() && x + childWidth > available) {
                x = getPaddingLeft();
                y += rowHeight + padding;
                rowHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + padding;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
