/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.lanvevio.jiplus;

public final class UnusedHolder2 {
}
