/*
 * Confirms a direct-gesture binding by writing "scene:" plus the scene trigger into the chosen
 * gesture slot of the knob spec. It then saves the spec for the device's mac, tells a running knob
 * service, and rebuilds the function list.
 */
package com.lanvevio.jiplus;

class SceneBindRunnable implements Runnable {
        final GestureBindingListener listener;
        final int index;

        SceneBindRunnable(GestureBindingListener listener, int index) {
            this.listener = listener;
            this.index = index;
        }

        public void run() {
            // Only the chosen slot is overwritten; the other gesture bindings in the spec keep
            // their values.
            listener.spec.bindings[index] = "scene:" + listener.chooser.entry.trigger;
            listener.chooser.activity.settings.setKnobNav(listener.mac, listener.spec);
            if (listener.chooser.activity.knobService != null) {
                // This is called only after the new spec has been saved, and only when the knob
                // service exists.
                listener.chooser.activity.knobService.onDeviceRemoved(listener.mac);
            }
            listener.chooser.activity.rebuildFunctionList();
        }
    }
