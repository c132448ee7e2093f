/*
 * Declares a public final class with no fields, methods or behavior.
 */
package com.lanvevio.jiplus;

public final class EmptyHolder8 {
}
