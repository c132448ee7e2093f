/*
 * Declares an empty final class in this package with no members.
 */
package com.lanvevio.jiplus;

public final class PlaceholderHolder {

}
