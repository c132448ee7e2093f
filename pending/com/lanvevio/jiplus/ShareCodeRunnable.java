package com.lanvevio.jiplus;

import android.widget.EditText;

/**
 * Captures five arguments so AutomationEditor.confirmAndBind can run later as a Runnable. They are
 * passed through unchanged.
 */
public final class ShareCodeRunnable implements Runnable {
    public final AutomationEditor owner;
    public final FlowEditorView model;
    public final AutomationStore.Rule callback;
    public final EditText input;
    public final ConditionCard[] items;

    public ShareCodeRunnable(AutomationEditor owner, FlowEditorView model, AutomationStore.Rule callback, EditText input, ConditionCard[] items) {
        this.owner = owner;
        this.model = model;
        this.callback = callback;
        this.input = input;
        this.items = items;
    }

    @Override
    public final void run() {
        AutomationEditor.confirmAndBind(owner, model, callback, input, items);
    }
}
