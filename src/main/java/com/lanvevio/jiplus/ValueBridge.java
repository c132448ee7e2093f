/*
 * Both helpers ignore their ops argument: passThrough returns value unchanged and acknowledge does
 * nothing.
 */
package com.lanvevio.jiplus;

public final class ValueBridge {
    public static <Hardware, Value> Value passThrough(
            RetryingWriter.StateOps ops, Value value) {
        return value;
    }

    public static void acknowledge(RetryingWriter.StateOps ops, Object identity, Object value) { }
}
