/*
 * Runs after the scene editor is left for a reused rule; it rebuilds the activity's function list.
 */
package com.lanvevio.jiplus;

class RefreshAfterCancelRunnable implements Runnable {
        final GestureBindingListener listener;

        RefreshAfterCancelRunnable(GestureBindingListener listener) {
            this.listener = listener;
        }

        public void run() {
            listener.chooser.activity.rebuildFunctionList();
        }
    }
