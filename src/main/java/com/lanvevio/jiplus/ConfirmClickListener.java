/*
 * Forwards a view click to VehicleSearchHelper.openNormalDialog. The arguments were fixed when the
 * listener was built, and the clicked view is added to them. Each click passes the same stored
 * references, so the dialog always sees the activity, selection flag, modes array and widgets
 * captured at construction.
 */
package com.lanvevio.jiplus;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class ConfirmClickListener
        implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean normalSelected;
    public final String[] modes;
    public final TextView ledStatusText;
    public final EditText amapBroadcastInput;

    /**
     * Stores the references as given and keeps the same array object, so later changes to the
     * caller's array are visible to each click.
     */
    public ConfirmClickListener(MainActivity activity,
                                boolean normalSelected,
                                String[] modes,
                                TextView ledStatusText,
                                EditText amapBroadcastInput) {
        this.activity = activity;
        this.normalSelected = normalSelected;
        this.modes = modes;
        this.ledStatusText = ledStatusText;
        this.amapBroadcastInput = amapBroadcastInput;
    }

    @Override
    public final void onClick(View v) {
        VehicleSearchHelper.openNormalDialog(
                activity,
                normalSelected,
                modes,
                ledStatusText,
                amapBroadcastInput,
                v);
    }
}
