package com.lanvevio.jiplus;

import android.widget.LinearLayout;

import java.util.function.Consumer;

/**
 * Raw Consumer whose argument must be a String. It forwards the captured editor state to
 * AutomationEditor.addStepRow.
 */
public final class ViewBindingConsumer implements Consumer {

    public final AutomationEditor host;
    public final AutomationStore.Rule item;
    public final LinearLayout layout;
    public final int index;
    public final FlowEditorView listener;

    public ViewBindingConsumer(AutomationEditor aHost, AutomationStore.Rule aItem, LinearLayout aLayout, int aIndex, FlowEditorView aListener) {
        host = aHost;
        item = aItem;
        layout = aLayout;
        index = aIndex;
        listener = aListener;
    }

    @Override
    public final void accept(Object p0) {
        AutomationEditor.addStepRow(host, item, layout, index, listener, (String) p0);
    }
}
