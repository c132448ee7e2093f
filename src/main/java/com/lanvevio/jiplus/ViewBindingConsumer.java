/*
 * Binds an action editor's host, rule, layout, index and canvas at construction, so a later String
 * key can be added as a step row with that context.
 */
package com.lanvevio.jiplus;

import android.widget.LinearLayout;

import java.util.function.Consumer;

/**
 * Raw Consumer whose argument must be a String. It forwards the captured editor state to
 * ActionStore.addStepRow.
 */
public final class ViewBindingConsumer implements Consumer {

    public final ActionStore host;
    public final AutomationStore.Rule item;
    public final LinearLayout layout;
    public final int index;
    public final CanvasView listener;

    public ViewBindingConsumer(ActionStore aHost, AutomationStore.Rule aItem, LinearLayout aLayout, int aIndex, CanvasView aListener) {
        host = aHost;
        item = aItem;
        layout = aLayout;
        index = aIndex;
        listener = aListener;
    }

    @Override
    public final void accept(Object key) {
        // A non-String argument fails this cast with ClassCastException before addStepRow runs.
        ActionStore.addStepRow(host, item, layout, index, listener, (String) key);
    }
}
