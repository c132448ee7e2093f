/*
 * Builds a horizontally scrolling row of buttons, one per action set, where a tap reports that
 * tab's index and a long press starts a platform drag to reorder tabs. The strip itself receives
 * the drag events: each pointer position is stored, the tab under it is highlighted, and a
 * self-reposting runnable scrolls the strip while the pointer sits near an edge. When the drag
 * ends after an accepted drop onto a different tab, the move is posted to the listener. On its
 * first real layout the strip restores a saved scroll offset and then brings the selected tab into
 * view.
 */
package com.lanvevio.jiplus;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

final class DraggableTabStrip extends HorizontalScrollView {
    /**
     * onSelect gets a tab's position in the list passed to the constructor; onMove gets the
     * dragged tab's position and the position it was dropped on, and is only called while the
     * strip is attached.
     */
    interface TabListener {
        void onSelect(int index);

        void onMove(int from, int to);
    }

    private final TabListener listener;
    private final LinearLayout container;
    private final int selectedIndex;
    private final int initialScroll;
    /**
     * -1 in dragIndex means no drag is in progress; targetIndex is the tab currently under the
     * pointer, recomputed by updateHighlight.
     */
    private int dragIndex = -1, targetIndex = -1;
    private boolean firstLayout = true;
    /**
     * dragging is true only while the pointer is inside the strip and keeps the auto-scroll loop
     * alive; dropped records that ACTION_DROP arrived.
     */
    private boolean dragging, dropped;
    /**
     * Pointer x relative to the strip's visible left edge, not to the scrolled content.
     */
    private float touchX;

    // Scrolls the strip while a dragged tab is held near either edge
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting is what ends the loop; otherwise it runs again every 24
            // ms.
            if (dragIndex < 0 || !dragging) return;
            // The pointer must be within 48dp of either edge to scroll, by 10dp per tick.
            int margin = ViewFactory.dpToPx(getContext(), 48);
            int delta = 0;
            if (touchX < margin) {
                delta = -ViewFactory.dpToPx(getContext(), 10);
            } else if (touchX > getWidth() - margin) {
                delta = ViewFactory.dpToPx(getContext(), 10);
            }
            if (delta != 0) {
                scrollBy(delta, 0);
                // Scrolling moves different content under a still pointer, so the target tab is
                // recomputed.
                updateHighlight();
            }
            postDelayed(this, 24);
        }
    };

    DraggableTabStrip(Context context, List<ActionUtil.ActionSet> sets,
            int selectedIndex, int initialScroll, TabListener listener) {
        super(ViewFactory.themedContext(context));
        this.listener = listener;
        this.selectedIndex = selectedIndex;
        this.initialScroll = initialScroll;
        setFillViewport(true);
        setHorizontalScrollBarEnabled(true);
        setScrollbarFadingEnabled(false);
        container = new LinearLayout(getContext());
        for (int i = 0; i < sets.size(); i++) {
            View btn = ViewFactory.createButton(context, sets.get(i).name, i == selectedIndex);
            btn.setContentDescription(sets.get(i).name + "，长按拖动排序");
            // Three or fewer tabs share the width equally by weight; more tabs get a fixed 130dp
            // each so the row overflows and scrolls.
            container.addView(btn, sets.size() <= 3
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(ViewFactory.dpToPx(context, 130), LinearLayout.LayoutParams.WRAP_CONTENT));
            final int index = i;
            btn.setOnClickListener(v -> listener.onSelect(index));
            btn.setOnLongClickListener(v -> startDrag(index, v));
        }
        addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The listener sits on the strip rather than on the buttons, so event x values are
        // measured against the strip.
        setOnDragListener(this::onDrag);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops any pending auto-scroll and clears the drag state so a strip detached mid-drag
        // stops scrolling and holds no half-finished drag.
        removeCallbacks(autoScroll);
        targetIndex = -1;
        dragIndex = -1;
        dropped = false;
        dragging = false;
        super.onDetachedFromWindow();
    }

    private boolean startDrag(int index, View view) {
        // A second long press during a drag is consumed and ignored.
        if (dragIndex >= 0) return true;
        targetIndex = dragIndex = index;
        dragging = dropped = false;
        // The clip carries no data; the strip passes itself as local state, and onDrag ignores
        // drags whose local state is anything else.
        ClipData data = ClipData.newPlainText("配置套排序", "");
        // startDragAndDrop exists from API 24; older releases use startDrag with the same
        // arguments.
        boolean started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? view.startDragAndDrop(data, new DragShadowBuilder(view), this, 0)
                : view.startDrag(data, new DragShadowBuilder(view), this, 0);
        // If the platform refuses the drag, the indices are reset so a later long press can start
        // one, and false leaves the long click unconsumed.
        if (!started) {
            targetIndex = dragIndex = -1;
            return false;
        }
        // Same 0.35 alpha that updateHighlight keeps on the dragged tab.
        view.setAlpha(.35f);
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return true;
    }

    private boolean onDrag(View view, DragEvent event) {
        if (event.getLocalState() != this) return false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_ENTERED:
                dragging = true;
                touchX = event.getX();
                updateHighlight();
                // Removing before posting keeps a single auto-scroll loop pending however many
                // location events arrive.
                removeCallbacks(autoScroll);
                post(autoScroll);
                return true;
            case DragEvent.ACTION_DROP:
                touchX = event.getX();
                updateHighlight();
                // A drop alone does not move anything; ACTION_DRAG_ENDED also requires the drop
                // result, which is true because this case returns true.
                dropped = true;
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                dragging = false;
                removeCallbacks(autoScroll);
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                removeCallbacks(autoScroll);
                // Copied before the reset below because the posted move runs later.
                int from = dragIndex, to = targetIndex;
                boolean move = dropped && event.getResult() && from >= 0 && to >= 0 && from != to;
                targetIndex = dragIndex = -1;
                dropped = dragging = false;
                // Clears the dimming from the dragged and highlighted tabs.
                for (int i = 0; i < container.getChildCount(); i++) {
                    container.getChildAt(i).setAlpha(1);
                }
                // Posting lets the drag event finish dispatching before the listener runs;
                // notifyMove then skips the call if the strip was detached meanwhile.
                if (move) post(() -> notifyMove(from, to));
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layouts with zero width are skipped without clearing firstLayout, so the scroll happens
        // on the first layout with a real width; selectedIndex must name an existing tab.
        if (!firstLayout || getWidth() <= 0) return;
        firstLayout = false;
        scrollTo(initialScroll, 0);
        View selected = container.getChildAt(selectedIndex);
        // Example: scroll 0, width 400, selected tab spanning 390 to 520 gives 520 - 400 = 120,
        // aligning its right edge; a tab left of the view aligns its left edge instead; -1 keeps
        // the restored offset.
        int target = selected.getLeft() < getScrollX()
                ? selected.getLeft()
                : selected.getRight() > getScrollX() + getWidth()
                ? selected.getRight() - getWidth() : -1;
        if (target >= 0) scrollTo(target, 0);
    }

    private void updateHighlight() {
        // Adds the scroll offset to compare against the children's content coordinates.
        float pointerX = touchX + getScrollX();
        // The first tab whose right edge lies past the pointer wins, and a pointer beyond every
        // tab falls back to the last one; with 130-px tabs, touchX 100 and scroll 200 give 300,
        // inside tab 2 (260 to 390).
        targetIndex = container.getChildCount() - 1;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (pointerX < container.getChildAt(i).getRight()) {
                targetIndex = i;
                break;
            }
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            // The dragged tab stays at 0.35 even when it is also the target; the target gets 0.6
            // and all others full opacity.
            container.getChildAt(i).setAlpha(i == dragIndex ? .35f : i == targetIndex ? .6f : 1);
        }
    }

    private void notifyMove(int from, int to) {
        // Drops the move if the strip was detached between the drag end and this posted call.
        if (isAttachedToWindow()) listener.onMove(from, to);
    }
}
