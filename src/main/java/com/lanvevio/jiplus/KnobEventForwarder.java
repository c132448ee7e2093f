/*
 * Adapts EvccClient knob callbacks to static handlers: results go to KnobService.handleRequest
 * with the stored service and pending request, and reports go to KnobEventDefaults.report with
 * this forwarder.
 */
package com.lanvevio.jiplus;

public final class KnobEventForwarder implements EvccClient.KnobListener {

    public final KnobService service;

    public final KnobService.PendingRequest connectionTarget;

    public KnobEventForwarder(KnobService service, KnobService.PendingRequest connectionTarget) {
        this.service = service;
        this.connectionTarget = connectionTarget;
    }

    @Override
    public final void onResult(String event, String requestId) {
        KnobService.handleRequest(service, connectionTarget, event, requestId);
    }

    @Override
    public void onReport(String status, String error) {
        KnobEventDefaults.report(this, status, error);
    }
}
