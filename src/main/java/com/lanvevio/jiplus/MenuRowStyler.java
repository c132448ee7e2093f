/*
 * Walks a view tree and restyles the title and hint text views of menu rows. Hints get the
 * secondary text size and titles the body size, and each enclosing row is allowed to grow in
 * height to fit wrapped text.
 */
package com.lanvevio.jiplus;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Keeps dense menu rows readable without clipping descriptions. */
final class MenuRowStyler {
    static final int titleTextRes = R.dimen.car_text_card_title;
    static final int bodyTextRes = R.dimen.car_text_body;
    static final int secondaryTextRes = R.dimen.car_text_secondary;

    /**
     * Reads the dimension already converted to pixels and applies it with COMPLEX_UNIT_PX, so the
     * size is not scaled a second time.
     */
    static void applyTextSize(TextView view, int sizeRes) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(sizeRes));
    }

    static void applyStyleRecursive(View view) {
        if (view instanceof TextView && (view.getId() == R.id.fn_menu_row_title || view.getId() == R.id.fn_menu_row_hint)) {
            TextView text = (TextView) view;
            applyTextSize(text, view.getId() == R.id.fn_menu_row_hint ? secondaryTextRes : bodyTextRes);
            // Titles and descriptions wrap instead of being ellipsized; the row grows to fit.
            text.setMaxLines(Integer.MAX_VALUE);
            text.setEllipsize(null);
            // Assumes each title or hint sits two levels below its row view. The row keeps an 84dp
            // minimum height, and its layout height is switched to wrap content when it has layout
            // params.
            View row = (View) text.getParent().getParent();
            row.setMinimumHeight(ViewFactory.dpToPx(row.getContext(), 84));
            if (row.getLayoutParams() != null) row.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyStyleRecursive(group.getChildAt(i));
        }
    }

    private MenuRowStyler() {
    }
}
