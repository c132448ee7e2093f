/*
 * Captures the arguments of a deferred knob action, and once a request id arrives through accept,
 * passes them together with that id to KnobService.runDeferred. busyFlags, options and extras are
 * held by reference, so changes made elsewhere before accept runs are visible to runDeferred.
 * options, extras and factory use raw types, so their contents are not checked at compile time.
 */
package com.lanvevio.jiplus;

import java.util.Map;
import java.util.function.Supplier;

public final class KnobUpdateCallback implements Callbacks.StringConsumer {

    public final KnobService                 service;
    public final boolean[]                   busyFlags;
    public final TriggerManager.TriggerTask           target;
    public final AutomationStore.Rule                       source;
    public final String                      name;
    public final boolean                     flag;
    public final KnobService.ActionContext           listener;
    public final Supplier factory;
    public final Map                         options;
    public final long                        delayMillis;
    public final Map                         extras;

    public KnobUpdateCallback(KnobService service, boolean[] busyFlags, TriggerManager.TriggerTask target, AutomationStore.Rule source, String name, boolean flag, KnobService.ActionContext listener, Supplier factory, Map options, long delayMillis, Map extras) {
        this.service     = service;
        this.busyFlags   = busyFlags;
        this.target      = target;
        this.source      = source;
        this.name        = name;
        this.flag        = flag;
        this.listener    = listener;
        this.factory   = factory;
        this.options     = options;
        this.delayMillis = delayMillis;
        this.extras      = extras;
    }

    /**
     * Every call forwards again; nothing here limits accept to a single run.
     */
    @Override
    public final void accept(String requestId) {
        KnobService.runDeferred(service, busyFlags, target, source, name, flag, listener, factory, options, delayMillis, extras, requestId);
    }
}
