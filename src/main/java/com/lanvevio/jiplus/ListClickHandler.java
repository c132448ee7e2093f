/*
 * Click listener that holds the arguments for CardDirectionDialog.startFlipAnimation and, on each
 * click, forwards them together with the clicked view. The items list and positions array are held
 * by reference, so later changes to their contents reach the next click.
 */
package com.lanvevio.jiplus;

import android.view.View;
import android.widget.TextView;

import java.util.List;

public final class ListClickHandler implements View.OnClickListener {
    public final List items;
    public final int[] positions;
    public final CardDirectionDialog.CardFlipView callback;
    public final boolean enabled;
    public final DeviceRepository settings;
    public final TextView label;

    public ListClickHandler(List items, int[] positions, CardDirectionDialog.CardFlipView callback, boolean enabled, DeviceRepository settings, TextView label) {
        this.items = items;
        this.positions = positions;
        this.callback = callback;
        this.enabled = enabled;
        this.settings = settings;
        this.label = label;
    }

    @Override  // android.view.View$OnClickListener
    public final void onClick(View view) {
        CardDirectionDialog.startFlipAnimation(this.items, this.positions, this.callback, this.enabled, this.settings, this.label, view);
    }
}
