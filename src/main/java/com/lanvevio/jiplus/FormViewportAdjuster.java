/*
 * Shrinks a modal form to fit inside the visible part of its fixed-height ancestors, and tightens
 * its spacing when little room is left for the body. attach keeps one adjuster per form in a view
 * tag, updates the height limits and schedules a pass. Global layout events also schedule passes,
 * and layoutPending merges them into at most one per animation frame. Each pass computes the
 * available height, sets the form height, switches the body between weighted fill and wrap
 * content, and caps padding and margins at 8 dp in compact mode. The base spacing captured at
 * construction is what non-compact passes restore.
 */
package com.lanvevio.jiplus;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Keeps a modal form inside remaining fixed-height ancestors.
 */
final class FormViewportAdjuster {
    /**
     * Reused output buffers, so a pass allocates no Rect or array.
     */
    private final Rect visibleRect = new Rect();
    private final int[] location = new int[2];
    private final View form;
    /**
     * The spacing as it was when the adjuster was created. Compact passes cap these values at 8
     * dp, and other passes put them back.
     */
    private final int paddingTopBase;
    private final int paddingBottomBase;
    private final int bodyTopMarginBase;
    private final int okTopMarginBase;
    private final Runnable layoutRunnable = () -> runLayoutPass();
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::scheduleLayout;
    private int maxHeight;
    private int fallbackHeight;
    /**
     * Set from the moment layoutRunnable is posted until it runs, so repeated global layout
     * callbacks queue only one pass.
     */
    private boolean layoutPending;

    /**
     * A second call for the same form reuses the tagged adjuster, so only the limits change and no
     * second set of listeners is added.
     */
    static void attach(View form, int maxHeight, int fallbackHeight) {
        FormViewportAdjuster adjuster = (FormViewportAdjuster)
                form.getTag(R.id.car_form_viewport);
        if (adjuster == null) {
            adjuster = new FormViewportAdjuster(form);
            form.setTag(R.id.car_form_viewport, adjuster);
        }
        adjuster.maxHeight = maxHeight;
        adjuster.fallbackHeight = fallbackHeight;
        adjuster.scheduleLayout();
    }

    private FormViewportAdjuster(View form) {
        this.form = form;
        paddingTopBase = form.getPaddingTop();
        paddingBottomBase = form.getPaddingBottom();
        View body = form.findViewById(R.id.form_body);
        // The OK button's parent row is the view whose top margin is adjusted. The form must
        // contain form_body and form_ok, and both the body and the row need LinearLayout params,
        // or these casts fail.
        View okRow = (View) form.findViewById(R.id.form_ok).getParent();
        bodyTopMarginBase = ((LinearLayout.LayoutParams)
                body.getLayoutParams()).topMargin;
        okTopMarginBase = ((LinearLayout.LayoutParams)
                okRow.getLayoutParams()).topMargin;
        form.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });
        // A form that is already attached gets no attach callback for its current window, so the
        // listener is registered here directly.
        if (form.isAttachedToWindow()) {
            form.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void scheduleLayout() {
        if (layoutPending) {
            return;
        }
        layoutPending = true;
        form.postOnAnimation(layoutRunnable);
    }

    private void runLayoutPass() {
        layoutPending = false;
        adjustLayout();
    }

    private void adjustLayout() {
        // A maxHeight of zero or less turns adjustment off.
        if (!form.isAttachedToWindow() || maxHeight <= 0) {
            return;
        }
        form.getLocationInWindow(location);
        int top = location[1];
        int available = maxHeight;
        ViewParent parent = form.getParent();
        // For each ancestor whose height is fixed, the room is its visible bottom minus the form's
        // top minus the ancestor's bottom padding, floored at 1, and the smallest value wins. For
        // example, maxHeight 800, top 200, visible bottom 900 and padding 20 give 680.
        while (parent instanceof View) {
            View ancestor = (View) parent;
            if (hasFixedHeightAncestor(ancestor) && ancestor.getHeight() > 0
                    && ancestor.getGlobalVisibleRect(visibleRect)) {
                available = Math.min(available, Math.max(
                        1, visibleRect.bottom - top - ancestor.getPaddingBottom()));
            }
            parent = parent.getParent();
        }

        ViewGroup.LayoutParams formParams = form.getLayoutParams();
        // The form takes the limited height only when an ancestor squeezes it below maxHeight.
        // With 680 < 800 the height becomes 680, while an available height of exactly 800 uses
        // fallbackHeight.
        int targetHeight = available < maxHeight ? available : fallbackHeight;
        // The write is skipped when the value is unchanged, so an idle pass does not request
        // another layout and another pass.
        if (formParams != null && formParams.height != targetHeight) {
            formParams.height = targetHeight;
            form.setLayoutParams(formParams);
        }

        ViewGroup body = form.findViewById(R.id.form_body);
        if (body == null || body.getChildCount() <= 0) {
            return;
        }
        View okRow = (View) form.findViewById(R.id.form_ok).getParent();
        LinearLayout.LayoutParams okParams =
                (LinearLayout.LayoutParams) okRow.getLayoutParams();
        // A negative fallbackHeight, such as WRAP_CONTENT, counts as unconstrained.
        boolean constrained = targetHeight > 0;
        LinearLayout.LayoutParams bodyParams =
                (LinearLayout.LayoutParams) body.getLayoutParams();
        int paddingSlack = paddingTopBase + paddingBottomBase
                + bodyTopMarginBase + okTopMarginBase;
        int currentOverhead = form.getPaddingTop() + form.getPaddingBottom()
                + bodyParams.topMargin + okParams.topMargin;
        // This is the height the form spends outside the body, restated as if the base spacing
        // applied, which undoes any trimming from an earlier compact pass. For example, form 600,
        // body 400, base spacing 64 and current spacing 32 give 232.
        int bodyNeed = form.getHeight() - body.getHeight()
                + paddingSlack - currentOverhead;
        // Compact mode applies when less than 120 dp would remain for the body. At a density where
        // 1 dp equals 1 px, a target of 300 against a need of 232 leaves 68, so the form is
        // compact.
        boolean compact = constrained && targetHeight - bodyNeed
                < ViewFactory.dpToPx(form.getContext(), 120);

        int dense = ViewFactory.dpToPx(form.getContext(), 8);
        int paddingTop = compact ? Math.min(paddingTopBase, dense)
                : paddingTopBase;
        int paddingBottom = compact ? Math.min(paddingBottomBase, dense)
                : paddingBottomBase;
        if (form.getPaddingTop() != paddingTop
                || form.getPaddingBottom() != paddingBottom) {
            form.setPadding(form.getPaddingLeft(), paddingTop,
                    form.getPaddingRight(), paddingBottom);
        }
        int okTopMargin = compact ? Math.min(okTopMarginBase, dense)
                : okTopMarginBase;
        if (okParams.topMargin != okTopMargin) {
            okParams.topMargin = okTopMargin;
            okRow.setLayoutParams(okParams);
        }
        // When constrained, height 0 with weight 1 makes the body fill whatever the form's other
        // children leave. Otherwise the body wraps its content.
        int bodyHeight = constrained ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        float bodyWeight = constrained ? 1f : 0f;
        int bodyTopMargin = compact ? Math.min(bodyTopMarginBase, dense)
                : bodyTopMarginBase;
        if (bodyParams.height != bodyHeight
                || bodyParams.weight != bodyWeight
                || bodyParams.topMargin != bodyTopMargin) {
            bodyParams.height = bodyHeight;
            bodyParams.weight = bodyWeight;
            bodyParams.topMargin = bodyTopMargin;
            body.setLayoutParams(bodyParams);
        }

        // Only the body's first child is resized. It matches the body's fixed height when
        // constrained and wraps its content otherwise.
        View content = body.getChildAt(0);
        ViewGroup.LayoutParams contentParams = content.getLayoutParams();
        int contentHeight = constrained ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (contentParams.height != contentHeight) {
            contentParams.height = contentHeight;
            content.setLayoutParams(contentParams);
        }
    }

    /**
     * Walks up from the view itself. Missing params or WRAP_CONTENT mean not fixed. An explicit
     * pixel height or window params mean fixed. MATCH_PARENT defers to the parent.
     */
    private static boolean hasFixedHeightAncestor(View view) {
        while (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null || params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                return false;
            }
            if (params.height >= 0) {
                return true;
            }
            if (params instanceof WindowManager.LayoutParams) {
                return true;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }
}
