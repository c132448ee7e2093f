/*
 * Creates an AudioFocusRequest builder for the given focus duration hint and returns it with
 * nothing else set.
 */
package com.lanvevio.jiplus;

import android.media.AudioFocusRequest;

public final class FocusRequestBuilder {
    public static AudioFocusRequest.Builder create(int durationHint) {
        return new AudioFocusRequest.Builder(durationHint);
    }
}
