/*
 * Lays its children out as an ordinary horizontal LinearLayout until their summed natural widths
 * exceed the width it is given, and then switches to its own flow layout that wraps children onto
 * extra rows. onMeasure decides the mode and stores it in overflowing, and onLayout reads that
 * flag, so both passes must see the same titleFirst and children. With titleFirst set, child 0
 * counts as at least 240 dp in the width check and gets a full-width row of its own when wrapping.
 * With titleFirst cleared, zero-width weighted children count as flexible and are collapsed while
 * wrapped.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ResponsiveActionRow extends LinearLayout {

    /**
     * Written by onMeasure and read by onLayout. It is true only when a bounded width is narrower
     * than the children's natural total.
     */
    private boolean overflowing;
    private boolean titleFirst = true;

    public ResponsiveActionRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ResponsiveActionRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitleFirst(boolean titleFirst) {
        this.titleFirst = titleFirst;
        requestLayout();
    }

    /**
     * Package-private and skips requestLayout, because ResponsiveDeviceRow calls it from inside
     * its own onMeasure just before measuring this row.
     */
    void disableTitleFirst() {
        titleFirst = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content width the children may use. It is clamped at 0 so padding wider than the
        // spec cannot make it negative.
        final int availableWidth = Math.max(
                0,
                MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        int naturalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || isFlexible(child)) {
                continue;
            }
            measureItem(child, availableWidth);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // The title counts as at least 240 dp even when it measures narrower, so a short title
            // still forces wrapping on a narrow row.
            int childWidth = titleFirst && i == 0
                    ? Math.max(ViewFactory.dpToPx(getContext(), 240), child.getMeasuredWidth())
                    : child.getMeasuredWidth();
            naturalWidth += childWidth + params.leftMargin + params.rightMargin;
        }
        // An UNSPECIFIED width means there is no limit, so the row never wraps then. Example:
        // children of 120, 120 and 100 px with no margins give 340, which overflows an available
        // width of 300.
        overflowing = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && naturalWidth > availableWidth;
        if (!overflowing) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Wrap the children into rows; the title (if first) takes a full row of its own.
        int totalHeight = 0;
        int rowHeight = 0;
        int rowWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // In wrapped mode flexible children collapse to 0x0, and onLayout places them at 0x0.
            if (isFlexible(child)) {
                child.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // The title is stretched EXACTLY to the full content width minus its margins. Its
            // height plus the spacing starts the running total.
            if (titleFirst && i == 0) {
                child.measure(
                        MeasureSpec.makeMeasureSpec(
                                Math.max(
                                        0,
                                        availableWidth - params.leftMargin - params.rightMargin),
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                totalHeight += child.getMeasuredHeight() + params.topMargin
                        + params.bottomMargin + getSpacing();
                continue;
            }
            // Other children keep the sizes measureItem gave them in the first pass; this loop
            // does not measure them again.
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // A row breaks before a child that would pass the edge, but never while the row is
            // empty, so an oversized child sits alone. With 120, 120 and 100 px in 300 px, 240
            // fits, then 240 + 100 = 340 breaks, giving two rows.
            if (rowWidth > 0 && rowWidth + childWidth > availableWidth) {
                totalHeight += rowHeight + getSpacing();
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        // Adds the last open row, which the loop never closes, plus the vertical padding.
        totalHeight += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(availableWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(Math.max(getSuggestedMinimumHeight(), totalHeight), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!overflowing) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        // Uses the final laid-out width. The break test below repeats the one in onMeasure so that
        // rows land where their heights were counted.
        int availableWidth = right - left - getPaddingLeft() - getPaddingRight();
        int y = getPaddingTop();
        int rowX = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (isFlexible(child)) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            if (titleFirst && i == 0) {
                int childLeft = getPaddingLeft() + params.leftMargin;
                child.layout(
                        childLeft,
                        y + params.topMargin,
                        childLeft + child.getMeasuredWidth(),
                        y + params.topMargin + child.getMeasuredHeight());
                y += childHeight + getSpacing();
                continue;
            }
            if (rowX > 0 && rowX + childWidth > availableWidth) {
                y += rowHeight + getSpacing();
                rowX = 0;
                rowHeight = 0;
            }
            int childLeft = getPaddingLeft() + rowX + params.leftMargin;
            child.layout(
                    childLeft,
                    y + params.topMargin,
                    childLeft + child.getMeasuredWidth(),
                    y + params.topMargin + child.getMeasuredHeight());
            rowX += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    /**
     * Measures one child for the natural-width pass. A positive layout width is used EXACTLY but
     * capped to the space, while MATCH_PARENT, WRAP_CONTENT or 0 become AT_MOST the space. A
     * height of 0 or more is EXACTLY, and a negative one is UNSPECIFIED.
     */
    private void measureItem(View child, int availableWidth) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        int maxWidth = Math.max(0, availableWidth - params.leftMargin - params.rightMargin);
        int widthSpec = MeasureSpec.makeMeasureSpec(
                params.width > 0 ? Math.min(params.width, maxWidth) : maxWidth,
                params.width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        int heightSpec = params.height >= 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    private boolean isFlexible(View child) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        // Only applies when titleFirst is off. Such children are left out of the natural-width sum
        // because their size comes from leftover space.
        return !titleFirst && params.width == 0 && params.weight > 0f;
    }

    /**
     * The gap in px between wrapped rows, including the one below the title. Measure and layout
     * use the same value.
     */
    private int getSpacing() {
        return ViewFactory.dpToPx(getContext(), 12);
    }
}
