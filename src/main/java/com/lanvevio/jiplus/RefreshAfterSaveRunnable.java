/*
 * Runs after the scene editor is left for a newly created rule; it rebuilds the activity's
 * function list.
 */
package com.lanvevio.jiplus;

class RefreshAfterSaveRunnable implements Runnable {
        final GestureBindingListener listener;

        RefreshAfterSaveRunnable(GestureBindingListener listener) {
            this.listener = listener;
        }

        public void run() {
            listener.chooser.activity.rebuildFunctionList();
        }
    }
