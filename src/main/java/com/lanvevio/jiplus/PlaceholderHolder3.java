/*
 * Declares an empty final class with no members.
 */
package com.lanvevio.jiplus;

public final class PlaceholderHolder3 {
}
