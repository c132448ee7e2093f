/*
 * Wraps one ActionStore.applyCheckedOptions call as a Runnable so it can be queued and run later.
 * run passes the six fields in constructor order. The arrays are held by reference, so changes
 * made to them before run are what the call sees.
 */
package com.lanvevio.jiplus;

public final class ActionRunnable implements Runnable {
    public final ActionStore target;
    public final boolean[] flags;
    public final String[] names;
    public final AutomationStore.Rule callback;
    public final Runnable onDone;
    public final DialogWrapper[] items;

    public ActionRunnable(ActionStore target, boolean[] flags, String[] names, AutomationStore.Rule callback, Runnable onDone, DialogWrapper[] items) {
        this.target = target;
        this.flags = flags;
        this.names = names;
        this.callback = callback;
        this.onDone = onDone;
        this.items = items;
    }

    @Override
    public final void run() {
        ActionStore.applyCheckedOptions(target, flags, names, callback, onDone, items);
    }
}
