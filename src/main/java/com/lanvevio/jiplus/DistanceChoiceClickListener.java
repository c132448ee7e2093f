package com.lanvevio.jiplus;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Stores the arrays and views by reference and, on click, passes them with the clicked view to
 * GeoFenceEditor.openDistanceChoice.
 */
public final class DistanceChoiceClickListener implements View.OnClickListener {
    public final GeoFenceEditor owner;
    public final String[] labels;
    public final int[] ids;
    public final TextView titleView;
    public final EditText inputView;

    public DistanceChoiceClickListener(GeoFenceEditor owner, String[] labels, int[] ids, TextView titleView, EditText inputView) {
        this.owner = owner;
        this.labels = labels;
        this.ids = ids;
        this.titleView = titleView;
        this.inputView = inputView;
    }

    @Override
    public final void onClick(final View v) {
        GeoFenceEditor.openDistanceChoice(owner, labels, ids, titleView, inputView, v);
    }
}
