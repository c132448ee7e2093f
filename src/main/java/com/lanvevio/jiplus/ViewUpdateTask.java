package com.lanvevio.jiplus;

import android.view.View;
import android.widget.TextView;

/**
 * Deferred call to ActionStore.forwardToPg with fixed arguments. The arrays are held by
 * reference, so forwardToPg sees any changes made to them before run().
 */
public final class ViewUpdateTask implements Runnable {
    public final ActionStore owner;
    public final TextView label;
    public final String[] texts;
    public final AutomationStore.Rule listener;
    public final View[] views;
    public final boolean[] flags;

    public ViewUpdateTask(ActionStore owner, TextView label, String[] texts, AutomationStore.Rule listener, View[] views, boolean[] flags) {
        this.owner = owner;
        this.label = label;
        this.texts = texts;
        this.listener = listener;
        this.views = views;
        this.flags = flags;
    }

    @Override
    public final void run() {
        ActionStore.forwardToPg(owner, label, texts, listener, views, flags);
    }
}
