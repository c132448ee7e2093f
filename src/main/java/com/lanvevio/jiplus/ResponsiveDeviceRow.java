/*
 * Arranges a device row of exactly four children in a fixed order: icon, text, a
 * ResponsiveActionRow and a toggle. It either acts as a plain LinearLayout or stacks into two rows
 * when too narrow. onMeasure measures the icon, toggle and action row, reserves 256 dp for the
 * text, and sets stacked when that total exceeds the content width. onLayout then reads stacked
 * and rowHeight from that pass.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public final class ResponsiveDeviceRow extends LinearLayout {

    /**
     * Both fields are written by onMeasure and only read by onLayout. rowHeight is the top row's
     * height in stacked mode.
     */
    private boolean stacked;
    private int rowHeight;

    public ResponsiveDeviceRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = Math.max(
                0,
                MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        View icon = getChildAt(0);
        View text = getChildAt(1);
        View actionRow = getChildAt(2);
        View toggle = getChildAt(3);
        ((ResponsiveActionRow) actionRow).disableTitleFirst();
        measureChildWithMargins(icon, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(toggle, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(actionRow, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Example at density 1: an icon of 48, a toggle of 56 and an action row of 120 px, plus
        // 256, give 480, so a 360 px content width stacks.
        int horizontalMin = getOuterWidth(icon) + getOuterWidth(toggle)
                + getOuterWidth(actionRow) + ViewFactory.dpToPx(getContext(), 256);
        stacked = horizontalMin > availableWidth;
        if (!stacked) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Stacked: icon, text and toggle on the top row, the action row below at full width.
        LayoutParams textParams = (LayoutParams) text.getLayoutParams();
        // The text takes exactly what the icon, the toggle and its own margins leave, so the
        // toggle ends at the right padding. With 360, 48 and 56 px and no text margins, the text
        // gets 256 px.
        int textWidth = Math.max(
                0,
                availableWidth - getOuterWidth(icon) - getOuterWidth(toggle)
                        - textParams.leftMargin - textParams.rightMargin);
        text.measure(
                MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        actionRow.measure(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        rowHeight = Math.max(
                getOuterHeight(icon),
                Math.max(getOuterHeight(text), getOuterHeight(toggle)));
        setMeasuredDimension(
                resolveSize(availableWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(
                        rowHeight + ViewFactory.dpToPx(getContext(), 16)
                                + getOuterHeight(actionRow) + getPaddingTop() + getPaddingBottom(),
                        heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!stacked) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        int x = getPaddingLeft();
        // The top row skips child 2, the action row, which is placed 16 dp below it at full width.
        int[] topRowIndexes = new int[] {0, 1, 3};
        for (int index : topRowIndexes) {
            View child = getChildAt(index);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // Each child is centered vertically in rowHeight; top and bottom margins do not shift
            // it here.
            int y = getPaddingTop() + (rowHeight - child.getMeasuredHeight()) / 2;
            int childLeft = x + params.leftMargin;
            child.layout(
                    childLeft,
                    y,
                    childLeft + child.getMeasuredWidth(),
                    y + child.getMeasuredHeight());
            x = childLeft + child.getMeasuredWidth() + params.rightMargin;
        }
        View actionRow = getChildAt(2);
        int actionTop = getPaddingTop() + rowHeight + ViewFactory.dpToPx(getContext(), 16);
        actionRow.layout(
                getPaddingLeft(),
                actionTop,
                getPaddingLeft() + actionRow.getMeasuredWidth(),
                actionTop + actionRow.getMeasuredHeight());
    }

    private int getOuterHeight(View child) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
    }

    private int getOuterWidth(View child) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
    }
}
