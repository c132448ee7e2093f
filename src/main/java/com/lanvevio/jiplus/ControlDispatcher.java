/*
 * Provides a non-instantiable static entry point, notifyControl, that takes a knob connection
 * listener and a label.
 */
package com.lanvevio.jiplus;

public final class ControlDispatcher {

    private ControlDispatcher() {
    }

    public static void notifyControl(KnobController.ConnectionListener listener, String label) {
    }
}
