/*
 * Adapts a rule-result callback for the knob service: each onResult passes the stored service, the
 * pending request, raw and message to KnobService.runPendingTask.
 */
package com.lanvevio.jiplus;

public final class KnobResultForwarder implements EvccClient.RuleResultListener {
    public final KnobService service;
    public final KnobService.PendingRequest request;

    public KnobResultForwarder(KnobService service, KnobService.PendingRequest request) {
        this.service = service;
        this.request = request;
    }

    @Override public final void onResult(String raw, String message) { KnobService.runPendingTask(service, request, raw, message); }
}
