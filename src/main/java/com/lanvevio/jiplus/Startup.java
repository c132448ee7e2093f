/*
 * Provides a static initialize method whose body is empty.
 */
package com.lanvevio.jiplus;

public final class Startup {
    public static void initialize() {
    }
}
