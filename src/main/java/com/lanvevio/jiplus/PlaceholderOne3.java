/*
 * Empty final class with only a public no-argument constructor.
 */
package com.lanvevio.jiplus;

public final class PlaceholderOne3 {
    public PlaceholderOne3() {}
}
