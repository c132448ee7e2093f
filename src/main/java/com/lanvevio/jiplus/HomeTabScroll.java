/*
 * Horizontal scroller for a tab row whose first child is a LinearLayout of TextViews. Each measure
 * pass gives every tab the same width. That width is the largest of 120dp, the widest visible
 * tab's bold text plus 32dp, and an equal share of the free width. Tabs therefore fill the row
 * when they fit and scroll when they don't. After a size change, scrollToSelected brings the
 * selected tab into view.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tab 行：无法全部放入时可左右滑动，并把选中标签滚入可见区域。 */
public final class HomeTabScroll extends HorizontalScrollView {
    public HomeTabScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When the row is narrower than the viewport, fillViewport stretches it to fill the
        // viewport.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(true);
        setScrollbarFadingEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() > 0 && getChildAt(0) instanceof LinearLayout) {
            LinearLayout tabRow = (LinearLayout) getChildAt(0);
            int minTab = ViewFactory.dpToPx(getContext(), 120);
            int activeCount = 0;
            int marginWidth = 0;
            for (int i = 0; i < tabRow.getChildCount(); i++) {
                TextView tab = (TextView) tabRow.getChildAt(i);
                // GONE tabs add nothing to the minimum width, the margins or the count, but the
                // second loop still sets their width.
                if (tab.getVisibility() == GONE) continue;
                // Text is measured with a bold copy of the tab's paint, so the width also fits
                // bold text without changing the tab's own paint.
                Paint boldPaint = new Paint(tab.getPaint());
                boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
                minTab = Math.max(minTab,
                        (int) Math.ceil(boldPaint.measureText(tab.getText().toString()))
                                + ViewFactory.dpToPx(getContext(), 32));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
                marginWidth += params.leftMargin + params.rightMargin;
                activeCount++;
            }
            // Example: a 1000px spec with no padding and three tabs with 8px margins on each side
            // gives marginWidth 48 and available 952. The share is then 317, which wins over a
            // minimum of 300. With no visible tabs the divisor is 1.
            int available = MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight() - marginWidth;
            int tabWidth = Math.max(minTab, available / Math.max(1, activeCount));
            for (int i = 0; i < tabRow.getChildCount(); i++) {
                TextView tab = (TextView) tabRow.getChildAt(i);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
                params.width = tabWidth;
                // Weight is cleared so the LinearLayout uses the fixed width instead of sharing
                // leftover space.
                params.weight = 0f;
                if (tab.getMaxLines() != 1) tab.setSingleLine(true);
            }
            // The row gets an explicit total width so the scroll range matches the tabs exactly.
            tabRow.getLayoutParams().width = marginWidth + tabWidth * activeCount;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the scroll uses the tab positions from the next layout pass.
        post(this::scrollToSelected);
    }

    /**
     * Only the first selected tab is considered, and the scroll is the smallest one that shows it.
     * A tab left of scrollX is aligned to the left edge, a tab past the right edge is aligned to
     * the right edge, and a tab already visible causes no scroll.
     */
    void scrollToSelected() {
        if (getChildCount() == 0) return;
        LinearLayout tabRow = (LinearLayout) getChildAt(0);
        for (int i = 0; i < tabRow.getChildCount(); i++) {
            View tab = tabRow.getChildAt(i);
            if (!tab.isSelected()) continue;
            int targetX;
            if (tab.getLeft() < getScrollX()) targetX = tab.getLeft();
            else if (tab.getRight() > getScrollX() + getWidth()) targetX = tab.getRight() - getWidth();
            else return;
            scrollTo(targetX, 0);
            return;
        }
    }
}
