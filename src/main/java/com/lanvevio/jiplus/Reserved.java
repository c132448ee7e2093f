/*
 * Declares an empty final class with no members or behavior.
 */
package com.lanvevio.jiplus;

public final class Reserved {
}
