/*
 * Holds the state for one knob setup step. When EvccClient delivers a rule result, it hands all of
 * that state, together with the event and request id, to KnobCommandHandler.forwardTalkDone.
 * Reports go to KnobEventDefaults.report with this object. The flag arrays are shared by
 * reference, so changes the handler makes to them are seen by every other holder of the same
 * arrays.
 */
package com.lanvevio.jiplus;

public final class KnobSetupCallback implements EvccClient.RuleResultListener {

    public final KnobCommandHandler                service;
    public final boolean[]                           flagsA;
    public final boolean[]                           flagsB;
    public final Callbacks.StringConsumer                  callback;
    public final TriggerManager.TriggerTask                   target;
    public final Runnable                            onDone;
    public final String[]                            names;
    public final AutomationStore.Rule source;
    public final Runnable                            onFinish;

    /**
     * Arguments are stored exactly as given, with no copying and no null checks.
     */
    public KnobSetupCallback(KnobCommandHandler service, boolean[] flagsA, boolean[] flagsB, Callbacks.StringConsumer callback, TriggerManager.TriggerTask target, Runnable onDone, String[] names, AutomationStore.Rule source, Runnable onFinish) {
        this.service  = service;
        this.flagsA   = flagsA;
        this.flagsB   = flagsB;
        this.callback = callback;
        this.target   = target;
        this.onDone   = onDone;
        this.names    = names;
        this.source   = source;
        this.onFinish = onFinish;
    }

    @Override
    public final void onResult(String event, String requestId) {
        KnobCommandHandler.forwardTalkDone(service, flagsA, flagsB, callback, target, onDone, names, source, onFinish, event, requestId);
    }

    @Override
    public void onReport(String status, String error) {
        KnobEventDefaults.report(this, status, error);
    }
}
