package com.lanvevio.jiplus;

import android.widget.TextView;

// Internal: updates an alt text view with the formatted read value,
// guarded by sequence ID to discard stale updates.
class AltTextUpdater implements CarFeatureController.ResponseCallback {
    final FloatingSelector selector;
    final int seq;
    final TextView textView;
    final FunctionCatalog.Binding binding;

    AltTextUpdater(FloatingSelector selector, int seq, TextView textView, FunctionCatalog.Binding binding) {
        this.selector = selector;
        this.seq = seq;
        this.textView = textView;
        this.binding = binding;
    }

    @Override
    public void accept(String value, String error) {
        // The callback may arrive off the main thread, so the view is touched only in the posted
        // task. The error argument is ignored here.
        this.selector.mainHandler.post(new AltTextUpdateTask(this, value));
    }
}
