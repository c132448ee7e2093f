/*
 * Wraps building an Android ExifInterface from a stream; any IOException reaches the caller.
 */
package com.lanvevio.jiplus;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final class ExifLoader {
    public static ExifInterface readExif(InputStream stream) throws IOException {
        return new ExifInterface(stream);
    }
}
