package com.lanvevio.jiplus;

/**
 * noop has no effect and keeps no state.
 */
public final class EmptyHooks {
    public static void noop() {}
}
