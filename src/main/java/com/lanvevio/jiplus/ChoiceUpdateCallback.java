package com.lanvevio.jiplus;

// Internal: posts the read value of a choice binding to a ChoiceUpdateTask on the main thread.
class ChoiceUpdateCallback implements CarFeatureController.ResponseCallback {
    final FloatingSelector selector;
    final FunctionCatalog.Binding binding;
    final String sessionKey;
    final long generation;

    ChoiceUpdateCallback(FloatingSelector selector, FunctionCatalog.Binding binding, String sessionKey, long generation) {
        this.selector = selector;
        this.binding = binding;
        this.sessionKey = sessionKey;
        this.generation = generation;
    }

    @Override
    public void accept(String value, String error) {
        // The task takes error before value, which is the reverse of this callback's order. Views
        // are touched only on the main thread.
        this.selector.mainHandler.post(new ChoiceUpdateTask(this, error, value));
    }
}
