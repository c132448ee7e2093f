/*
 * Lays out the dial's cells on the main thread once dialOrbit has a size. Each run first compares
 * its captured seq and layoutSeq with the selector's, so a newer view or layout request cancels it
 * silently. While the size is unusable, it requests layout and posts DialCellsLayoutRetry, which
 * calls layoutDialCells again with attempt + 1. It then chooses between a full rebuild, an
 * in-place update, or moving the selection from the old index to the new one. After a rebuild it
 * records dialSize, dialVariant, dialSelection and dialLayoutState, so the next run can compare
 * against them.
 */
package com.lanvevio.jiplus;

import android.util.Log;

import java.util.List;

// Internal: the actual layout task posted to main Handler. Validates the current
// view state, checks whether layout changes are safe to apply, and either
// re-layouts the dial or retries up to 4 times.
class DialCellsLayoutTask implements Runnable {
    final FloatingSelector selector;
    final int seq;
    final int layoutSeq;
    final int expectedWidth;
    final int attempt;
    final List cells;
    final int selection;
    final int variant;

    DialCellsLayoutTask(FloatingSelector selector, int seq, int layoutSeq, int expectedWidth, int attempt, List cells, int selection, int variant) {
        this.selector = selector;
        this.seq = seq;
        this.layoutSeq = layoutSeq;
        this.expectedWidth = expectedWidth;
        this.attempt = attempt;
        this.cells = cells;
        this.selection = selection;
        this.variant = variant;
    }

    @Override
    public void run() {
        if (this.seq == this.selector.viewSeq && this.layoutSeq == this.selector.layoutSeq && this.selector.dialOrbit != null) {
            try {
                int width = this.selector.dialOrbit.getWidth();
                int height = this.selector.dialOrbit.getHeight();
                // The size is unusable when either side is zero, or when the width differs from a
                // positive expectedWidth by more than dp(12); for example, an expected 600 and a
                // measured 560 waits again at that density. From attempt 4 on, the measured size
                // is used as it is.
                if ((width <= 0 || height <= 0 || this.expectedWidth > 0 && Math.abs(width - this.expectedWidth) > this.selector.dp(12)) && this.attempt < 4) {
                    if (this.selector.dialContainer != null) {
                        this.selector.dialContainer.requestLayout();
                    }

                    if (this.selector.overlayView != null) {
                        this.selector.overlayView.requestLayout();
                    }

                    this.selector.mainHandler.postDelayed(new DialCellsLayoutRetry(this), 16L);
                    return;
                }

                // The smaller side becomes the dial size, so a 600x540 orbit gives 540.
                int size = Math.min(width, height);
                int variant = this.variant;
                // Cell count, child count, the new and recorded sizes, the layout state and both
                // variants go to needsFullLayout, and its answer picks a rebuild over the two
                // cheaper paths below.
                boolean rebuild = FloatingSelector.needsFullLayout(this.cells.size(), this.selector.dialOrbit.getChildCount(), size, this.selector.dialSize, this.selector.dialLayoutState, variant, this.selector.dialVariant);
                if (rebuild) {
                    this.selector.clearDial();
                    this.selector.buildDialCells(this.cells, this.selection, variant);
                    this.selector.dialSize = size;
                    this.selector.dialVariant = variant;
                    this.selector.dialSelection = this.selection;
                    this.selector.dialLayoutState = 1;
                    if (this.selector.dialView != null) {
                        this.selector.dialView.refresh();
                    }
                } else if (this.selector.dialSelection < 0 || this.selection == this.selector.dialSelection) {
                    this.selector.updateDialCells(this.cells, this.selection, variant);
                    this.selector.dialSelection = this.selection;
                } else {
                    this.selector.moveDialSelection(this.cells, this.selector.dialSelection, this.selection, variant);
                }
            } catch (Throwable e) {
                Log.e("StartXSelector", "layoutDialCells failed", e);
            }

        }
    }
}
