/*
 * Adapts EvccClient.RuleResultListener callbacks to KnobService. Results go through
 * KnobService.forwardRequestResult with the stored service and pending request. Reports go to
 * KnobEventDefaults.report with this adapter as the source.
 */
package com.lanvevio.jiplus;

public final class KnobCallbackAdapter
        implements EvccClient.RuleResultListener {
    public final KnobService service;
    public final KnobService.PendingRequest callback;

    public KnobCallbackAdapter(
            KnobService service,
            KnobService.PendingRequest callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void onResult(String key, String value) {
        KnobService.forwardRequestResult(service, callback, key, value);
    }

    @Override
    public void onReport(String key, String value) {
        KnobEventDefaults.report(this, key, value);
    }
}
