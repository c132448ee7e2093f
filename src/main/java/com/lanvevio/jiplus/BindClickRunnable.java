/*
 * Callback given to the rule chooser; when run, it opens the function settings for the listener's
 * entry under the listener's title.
 */
package com.lanvevio.jiplus;

class BindClickRunnable implements Runnable {
        final BindClickListener listener;

        BindClickRunnable(BindClickListener listener) {
            this.listener = listener;
        }

        public void run() {
            listener.activity.showFunctionSettings(listener.entry, listener.title);
        }
    }
