/*
 * Declares an empty public final class that holds no state or behaviour.
 */
package com.lanvevio.jiplus;

public final class BlankStub {
}
