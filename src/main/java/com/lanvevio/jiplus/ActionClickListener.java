/*
 * Holds the arguments for a wake-conflict menu so that a later click on a view can open it. Every
 * value is fixed when the listener is built and is passed unchanged, with the clicked view, to
 * TemporaryMenuDialog.openWakeConflict.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.view.View;

import java.util.List;

public final class ActionClickListener implements View.OnClickListener {
    public final DeviceRepository item;
    public final FunctionCatalog state;
    public final ActionConfig handler;
    public final String title;
    public final String message;
    public final String actionLabel;
    public final List extras;
    public final String[] choices;
    public final String[] choiceHints;
    public final Runnable onDone;
    public final Activity activity;
    public ActionClickListener(DeviceRepository item, FunctionCatalog state, ActionConfig handler, String title, String message, String actionLabel, List extras, String[] choices, String[] choiceHints, Runnable onDone,
            Activity activity) {
        this.item = item;
        this.state = state;
        this.handler = handler;
        this.title = title;
        this.message = message;
        this.actionLabel = actionLabel;
        this.extras = extras;
        this.choices = choices;
        this.choiceHints = choiceHints;
        this.onDone = onDone;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The listener keeps no state beyond these final references, so one instance can serve
        // several views and every click reopens the menu with the same arguments.
        TemporaryMenuDialog.openWakeConflict(item, state, handler, title, message, actionLabel, extras, choices, choiceHints, onDone, activity, view);
    }
}
