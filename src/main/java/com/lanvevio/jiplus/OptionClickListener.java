/*
 * Holds one option group's labels, values, views and mode key, and on every click hands them,
 * together with the clicked view, to the static ActionStore.refreshOptions.
 */
package com.lanvevio.jiplus;

import android.view.View;
import android.widget.TextView;

/** Click listener that forwards to {@link ActionStore#refreshOptions}. */
public final class OptionClickListener implements View.OnClickListener {
    public final ActionStore owner;
    public final String[] labels;
    public final String modeKey;
    public final TextView[] views;
    public final String[] values;

    public OptionClickListener(ActionStore owner, String[] labels, String modeKey, TextView[] views, String[] values) {
        this.owner = owner;
        this.labels = labels;
        this.modeKey = modeKey;
        this.views = views;
        this.values = values;
    }

    @Override
    public final void onClick(View view) {
        // The stored arrays are passed along unchanged with the view that was clicked.
        ActionStore.refreshOptions(owner, labels, modeKey, views, values, view);
    }
}
