package com.lanvevio.jiplus;

/**
 * Holds a static callback that does nothing.
 */
public final class EmptyHooks {
    public static void noOp() {
    }
}
