/*
 * Long-click listener that stores a fixed set of arguments and passes them, with the pressed view,
 * to ActionStore.handleSelection on each long press.
 */
package com.lanvevio.jiplus;

import android.view.View;

public final class LongClickBinding implements View.OnLongClickListener {
    public final ActionStore owner;
    public final String[] labels;
    public final int index;
    public final String[] options;
    public final DialogWrapper[] actions;
    public final ActionStore.TriggerCallback listener;
    public LongClickBinding(ActionStore owner, String[] labels, int index, String[] options,
                            DialogWrapper[] actions, ActionStore.TriggerCallback listener) {
        this.owner = owner; this.labels = labels; this.index = index;
        this.options = options; this.actions = actions; this.listener = listener;
    }
    /**
     * Returns handleSelection's result, which Android treats as whether the long click was
     * consumed.
     */
    @Override public final boolean onLongClick(View view) {
        return ActionStore.handleSelection(owner, labels, index, options, actions, listener, view);
    }
}
