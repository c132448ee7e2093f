/*
 * Provides one static method whose body does nothing when called.
 */
package com.lanvevio.jiplus;

public final class NoOpHelper {
    public static void doNothing() {}
}
