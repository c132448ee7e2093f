/*
 * Declares an empty public final class with no members or behaviour.
 */
package com.lanvevio.jiplus;

public final class Reserved2 {
}
