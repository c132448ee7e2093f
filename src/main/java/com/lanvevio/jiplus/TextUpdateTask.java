/*
 * Runs on the main thread once a choice row's secondary read returns, and writes the formatted
 * value into that row's TextView only while viewSeq is unchanged and the view is still attached.
 */
package com.lanvevio.jiplus;

import android.view.View;

class TextUpdateTask implements Runnable {
    private final ViewTextUpdater updater;
    private final String value;

    TextUpdateTask(ViewTextUpdater updater, String value) {
        this.updater = updater;
        this.value = value;
    }

    @Override
    public void run() {
        // A stale sequence or a detached view means the row was replaced after the read was sent,
        // so nothing is written.
        if (this.updater.seq == this.updater.selector.viewSeq && this.updater.textView.getParent() != null) {
            Double parsed = FloatingSelector.parseValue(this.value);
            String text = FloatingSelector.formatValue(this.updater.binding, this.value, parsed);
            this.updater.textView.setText(text);
            // A null or empty text hides the line.
            this.updater.textView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
