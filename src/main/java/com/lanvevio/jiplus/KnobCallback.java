/*
 * Listener that carries one knob action's context. It forwards each rule result with all captured
 * fields to KnobService.forwardActionResult and reports failures to EventSink with itself as the
 * source.
 */
package com.lanvevio.jiplus;

public final class KnobCallback implements EvccClient.RuleResultListener {
    public KnobCallback(KnobService service, KnobService.ActionContext context,
                 boolean consumed, KnobService.PendingRequest pressed,
                 FunctionCatalog.Binding binding, int generation, long token) {
        this.service = service;
        this.context = context;
        this.consumed = consumed;
        this.pressed = pressed;
        this.binding = binding;
        this.generation = generation;
        this.token = token;
    }

    @Override
    public final void onResult(String ruleId, String status) {
        KnobService.forwardActionResult(service, context, consumed, pressed, binding,
                generation, token, ruleId, status);
    }

    @Override
    public void onFailure(String ruleId, String status) {
        // Failures never reach the service; only onResult calls forwardActionResult.
        EventSink.report(this, ruleId, status);
    }

    /**
     * Set once in the constructor and passed unchanged with every result.
     */
    public final KnobService service;
    public final KnobService.ActionContext context;
    public final boolean consumed;
    public final KnobService.PendingRequest pressed;
    public final FunctionCatalog.Binding binding;
    public final int generation;
    public final long token;
}
