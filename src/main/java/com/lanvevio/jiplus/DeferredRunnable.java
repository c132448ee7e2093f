/*
 * Runnable that captures every argument of ActionStore.applyRuleList at construction and replays
 * them unchanged when run, so that call can be posted or scheduled for later.
 */
package com.lanvevio.jiplus;

import java.util.List;

public final class DeferredRunnable implements Runnable {
    public final ActionStore host;
    public final List items;
    public final CardModel adapter;
    public final DeviceRepository.DeviceInfo listener;
    public final DeviceRepository settings;
    public final AutomationStore.Rule first;
    public final AutomationStore.Rule second;
    public final DialogWrapper[] views;
    public final Runnable onDone;

    public DeferredRunnable(ActionStore host, List items, CardModel adapter, DeviceRepository.DeviceInfo listener, DeviceRepository settings, AutomationStore.Rule first, AutomationStore.Rule second, DialogWrapper[] views, Runnable onDone) {
        this.host = host;
        this.items = items;
        this.adapter = adapter;
        this.listener = listener;
        this.settings = settings;
        this.first = first;
        this.second = second;
        this.views = views;
        this.onDone = onDone;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        // The call receives the references captured at construction. Changes made in the meantime
        // to the contents of the list or the views array are still visible here.
        ActionStore.applyRuleList(this.host, this.items, this.adapter, this.listener, this.settings, this.first, this.second, this.views, this.onDone);
    }
}
