/*
 * Holds a host, a device binding, a repository, two rules with their dialog arrays and a
 * completion callback, and passes all of them unchanged to ActionStore.delegateUi when run.
 */
package com.lanvevio.jiplus;

/** 把参数转交给 ActionStore.delegateUi 的 Runnable。 */
public final class UpgradeRunnable implements Runnable {
    public final ActionStore host;
    public final DeviceEventBinding device;
    public final DeviceRepository session;
    public final AutomationStore.Rule primaryEvent, secondaryEvent;
    public final DialogWrapper[] primaryChannels, secondaryChannels;
    public final Runnable onDone;

    public UpgradeRunnable(ActionStore host, DeviceEventBinding device,
                           DeviceRepository session, AutomationStore.Rule primary,
                           AutomationStore.Rule secondary,
                           DialogWrapper[] primaryChannels, DialogWrapper[] secondaryChannels,
                           Runnable onDone) {
        this.host = host; this.device = device; this.session = session;
        this.primaryEvent = primary; this.secondaryEvent = secondary;
        this.primaryChannels = primaryChannels; this.secondaryChannels = secondaryChannels;
        this.onDone = onDone;
    }

    /**
     * Arguments are forwarded in constructor order. onDone is only handed over and is not called
     * here.
     */
    @Override public void run() { ActionStore.delegateUi(host, device, session, primaryEvent,
        secondaryEvent, primaryChannels, secondaryChannels, onDone); }
}
