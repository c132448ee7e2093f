/*
 * Returns a fresh, uncompleted, raw-typed CompletableFuture on each call.
 */
package com.lanvevio.jiplus;

import java.util.concurrent.CompletableFuture;

public final class FutureFactory {
    public static CompletableFuture newFuture() {
        return new CompletableFuture();
    }
}
