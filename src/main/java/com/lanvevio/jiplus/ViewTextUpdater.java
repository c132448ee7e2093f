package com.lanvevio.jiplus;

import android.widget.TextView;

// Internal: updates a secondary text view within a choice row to display
// the formatted current value. Guarded by sequence ID.
class ViewTextUpdater implements CarFeatureController.ResponseCallback {
    final FloatingSelector selector;
    final int seq;
    final TextView textView;
    final FunctionCatalog.Binding binding;

    ViewTextUpdater(FloatingSelector selector, int seq, TextView textView, FunctionCatalog.Binding binding) {
        this.selector = selector;
        this.seq = seq;
        this.textView = textView;
        this.binding = binding;
    }

    @Override
    public void accept(String value, String error) {
        // The callback may arrive off the main thread, so the view is touched only in the posted
        // task. The error argument is ignored here.
        this.selector.mainHandler.post(new TextUpdateTask(this, value));
    }
}
