/*
 * Packages one call to ActionStore.updateDialogFields with its nine arguments fixed at
 * construction, so the call can be handed to anything that accepts a Runnable and made later. The
 * fields are public and final, and run only reads them.
 */
package com.lanvevio.jiplus;

import android.widget.EditText;
import android.widget.TextView;

/**
 * Holds the arguments for a deferred ActionStore.updateDialogFields call so it can be posted
 * as a Runnable. Each run repeats the call with the same references.
 */
public final class BoundRunnable implements Runnable {
    public final ActionStore host;
    public final String[] args;
    public final TextView titleView;
    public final AutomationStore.PropertyRef callback;
    public final EditText inputView;
    public final TextView labelView;
    public final EditText secondInput;
    public final TextView secondLabel;
    public final Runnable onDone;

    public BoundRunnable(ActionStore host, String[] args, TextView titleView,
                  AutomationStore.PropertyRef callback, EditText inputView, TextView labelView,
                  EditText secondInput, TextView secondLabel, Runnable onDone) {
        this.host = host;
        this.args = args;
        this.titleView = titleView;
        this.callback = callback;
        this.inputView = inputView;
        this.labelView = labelView;
        this.secondInput = secondInput;
        this.secondLabel = secondLabel;
        this.onDone = onDone;
    }

    /**
     * Passes the stored fields in constructor order. The args array is kept by reference, so edits
     * made to it after construction are seen when run executes.
     */
    @Override public final void run() { ActionStore.updateDialogFields(host, args, titleView, callback, inputView, labelView,
                secondInput, secondLabel, onDone); }
}
