/*
 * Opens a single-choice dialog for one gesture slot of a knob, titled with that slot's gesture
 * name and listing displayNames. ActionPickSelectListener handles the pick and reads this
 * listener's fields. values and displayNames must stay parallel, because the chosen index is used
 * to read values.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.view.View;

import java.util.List;

class ActionPickClickListener implements View.OnClickListener {
    final Activity activity;
    final String[] gestureNames;
    final int index;
    final List displayNames;
    final ButtonSpec knob;
    final List values;
    final Runnable refresher;
    /**
     * The one-element array is filled after construction, so entry 0 may still be null when this
     * listener is built.
     */
    final Runnable[] refreshHolder;

    ActionPickClickListener(Activity activity, String[] gestureNames, int index, List displayNames, ButtonSpec knob, List values, Runnable refresher, Runnable[] refreshHolder) {
        this.activity = activity;
        this.gestureNames = gestureNames;
        this.index = index;
        this.displayNames = displayNames;
        this.knob = knob;
        this.values = values;
        this.refresher = refresher;
        this.refreshHolder = refreshHolder;
    }

    @Override
    public void onClick(View view) {
        ViewFactory.showChoiceDialog(activity, gestureNames[index] + "执行什么",
                "未绑定不执行，不改写功能库",
                (String[]) displayNames.toArray(new String[0]),
                new ActionPickSelectListener(this));
    }

}
