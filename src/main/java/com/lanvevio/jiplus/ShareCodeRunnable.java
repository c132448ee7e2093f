package com.lanvevio.jiplus;

import android.widget.EditText;

/**
 * Captures five arguments so ActionStore.confirmAndBind can run later as a Runnable. They are
 * passed through unchanged.
 */
public final class ShareCodeRunnable implements Runnable {
    public final ActionStore owner;
    public final CanvasView model;
    public final AutomationStore.Rule callback;
    public final EditText input;
    public final DialogWrapper[] items;

    public ShareCodeRunnable(ActionStore owner, CanvasView model, AutomationStore.Rule callback, EditText input, DialogWrapper[] items) {
        this.owner = owner;
        this.model = model;
        this.callback = callback;
        this.input = input;
        this.items = items;
    }

    @Override
    public final void run() {
        ActionStore.confirmAndBind(owner, model, callback, input, items);
    }
}
