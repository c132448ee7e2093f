package com.lanvevio.jiplus;

// Internal: bridges the CommandExecutor.ReadCallback of FloatingSelector's
// status readback to a StatusUpdateTask posted on the main thread.
class StatusUpdateCallback implements CarFeatureController.ResponseCallback {
    final FloatingSelector selector;
    final FunctionCatalog.Binding binding;
    final long tick;
    final String sessionKey;

    StatusUpdateCallback(FloatingSelector selector, FunctionCatalog.Binding binding, long tick, String sessionKey) {
        this.selector = selector;
        this.binding = binding;
        this.tick = tick;
        this.sessionKey = sessionKey;
    }

    @Override
    public void accept(String value, String error) {
        // The task takes error before value, which is the reverse of this callback's order. Views
        // are touched only on the main thread.
        this.selector.mainHandler.post(new StatusUpdateTask(this, error, value));
    }
}
