package com.lanvevio.jiplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places visible children left to right in rows of equal-width columns and wraps to a new row when
 * a child does not fit. A tag of "wide" spans the whole row and "span2" spans two columns. Every
 * other tag spans one.
 */
public final class SettingsGrid extends ViewGroup {

    static final int MAX_COLUMNS = 6;
    static final int CELL_WIDTH_DP = 250;
    static final int GAP_DP = 16;

    private int[] lefts = new int[0];
    private int[] tops = new int[0];
    private int[] widths = new int[0];
    private int[] heights = new int[0];

    public SettingsGrid(Context context) {
        super(context);
    }

    public SettingsGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private static int spanOf(View child, int columns) {
        Object tag = child.getTag();
        if ("wide".equals(tag)) return columns;
        if ("span2".equals(tag)) return Math.min(2, columns);
        return 1;
    }

    private void remeasureRow(int from, int to, int rowHeight) {
        for (int index = from; index < to; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) continue;
            heights[index] = rowHeight;
            if (child.getMeasuredHeight() != rowHeight) {
                child.measure(
                    MeasureSpec.makeMeasureSpec(widths[index], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY)
                );
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int gap = dpToPx(GAP_DP);
        int cellWidth = dpToPx(CELL_WIDTH_DP);
        // Column count is 1 to MAX_COLUMNS. At density 1 with 800px of content: (800+16)/(250+16)
        // = 3 columns.
        int columns = Math.max(1, Math.min(MAX_COLUMNS, (contentWidth + gap) / (cellWidth + gap)));
        // Worked example: (800 - 2*16)/3 = 256px per column. Remainder pixels are left unused.
        int capacityWidth = Math.max(0, (contentWidth - (columns - 1) * gap) / columns);

        int childCount = getChildCount();
        // The arrays only grow, and onLayout reads them by child index. Entries for GONE children
        // keep stale values.
        if (lefts.length < childCount) {
            lefts = new int[childCount];
            tops = new int[childCount];
            widths = new int[childCount];
            heights = new int[childCount];
        }

        int cursorY = getPaddingTop();
        int rowStart = 0;
        int rowUsed = 0;
        int rowHeight = 0;
        boolean packed = false;

        // One extra pass with a null child flushes the last row.
        for (int index = 0; index <= childCount; index++) {
            View child = index < childCount ? getChildAt(index) : null;
            boolean hiddenHere = child != null && child.getVisibility() == GONE;
            if (hiddenHere) continue;

            int span = child != null ? spanOf(child, columns) : 0;
            // A row breaks only when it already holds a child. A child as wide as the row
            // therefore always fits on an empty row.
            boolean rowBreak = child == null ? rowUsed > 0 : (rowUsed > 0 && (rowUsed + span) > columns);

            if (rowBreak) {
                // Stretches every child in the finished row to the tallest one's height.
                remeasureRow(rowStart, index, rowHeight);
                cursorY += rowHeight + gap;
                rowUsed = 0;
                rowHeight = 0;
                packed = true;
            }
            if (child == null) break;

            if (rowUsed == 0) rowStart = index;

            // A span-2 child covers the gap between its columns: 256*2 + 16 = 528px.
            int w = capacityWidth * span + gap * (span - 1);
            child.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            lefts[index] = getPaddingLeft() + rowUsed * (capacityWidth + gap);
            tops[index] = cursorY;
            widths[index] = w;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            rowUsed += span;
        }

        // Drops the gap added after the last row. With no visible children, the height is just the
        // padding.
        cursorY = packed ? cursorY - gap : cursorY;
        cursorY += getPaddingBottom();
        setMeasuredDimension(width, View.resolveSize(cursorY, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Relies on onMeasure having run for the same children in the same order.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int left = lefts[i];
            int top = tops[i];
            child.layout(left, top, left + widths[i], top + heights[i]);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return new LayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams lp) {
        return lp != null;
    }
}
