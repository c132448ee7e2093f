/*
 * Defers a summary refresh: it captures a host, a rule and three text views, and run passes them
 * unchanged to ActionStore.refreshSummary, so the work can be handed to anything that runs a
 * Runnable.
 */
package com.lanvevio.jiplus;

import android.widget.TextView;

public final class TextUpdateTask implements Runnable {
    public final ActionStore host;
    public final TextView titleView;
    public final AutomationStore.Rule info;
    public final TextView summaryView;
    public final TextView statusView;

    public TextUpdateTask(ActionStore host, TextView titleView, AutomationStore.Rule info, TextView summaryView, TextView statusView) {
        this.host = host;
        this.titleView = titleView;
        this.info = info;
        this.summaryView = summaryView;
        this.statusView = statusView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ActionStore.refreshSummary(this.host, this.titleView, this.info, this.summaryView, this.statusView);
    }
}
