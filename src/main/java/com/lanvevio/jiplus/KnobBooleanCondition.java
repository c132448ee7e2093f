/*
 * Wraps one call to KnobService.checkCondition as a BoolSupplier: the five arguments are captured
 * once at construction and passed unchanged on every getAsBoolean call.
 */
package com.lanvevio.jiplus;

public final class KnobBooleanCondition implements Callbacks.BoolSupplier {
    public final KnobService service;
    public final long timeoutMs;
    public final AutomationStore.Rule config;
    public final long startTime;
    public final KnobService.ActionContext mode;

    public KnobBooleanCondition(final KnobService service, final long timeoutMs, final AutomationStore.Rule config, final long startTime, final KnobService.ActionContext mode) {
        this.service = service;
        this.timeoutMs = timeoutMs;
        this.config = config;
        this.startTime = startTime;
        this.mode = mode;
    }

    @Override
    public final boolean getAsBoolean() {
        // Nothing is cached, so each call evaluates the condition again and the answer can differ
        // between calls.
        return KnobService.checkCondition(service, timeoutMs, config, startTime, mode);
    }
}
