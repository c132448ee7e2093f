package com.lanvevio.jiplus;

/**
 * noop has no effect and keeps no state.
 * Holds a static callback that does nothing.
 */
public final class EmptyHooks {
    public static void noop() {}
    public static void noOp() {
    }
}
