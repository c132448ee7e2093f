/*
 * Click gate whose isAllowed returns true for every playback host.
 */
package com.lanvevio.jiplus;

public final class ClickFilter {
    public static boolean isAllowed(EmojiPlayback.PlaybackHost host) {
        return true;
    }
}
