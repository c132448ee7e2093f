/*
 * Declares an empty final class with no fields or methods.
 */
package com.lanvevio.jiplus;

public final class PlaceholderFour {
}
