/*
 * Declares an empty public final class with no members.
 */
package com.lanvevio.jiplus;

public final class NoOpHolder {
}
