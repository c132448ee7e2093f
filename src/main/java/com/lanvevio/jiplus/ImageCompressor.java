/*
 * Turns a picked image into a JPEG of at most 500 KB. readImageBytes reads the URI into memory
 * under an 8 MB cap and hands the bytes to compressImage. compressImage checks the header size,
 * decodes a downsampled bitmap, applies the EXIF orientation on Android N and later, and
 * re-encodes at falling qualities. Limits raise IOException with a user-facing message.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;

final class ImageCompressor {
    static byte[] readImageBytes(Context context, Uri sourceUri) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(sourceUri);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked per 8 KB chunk so an interrupted worker stops reading a large stream
                // early.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // The cap is tested before writing, so the buffer never exceeds 8 MB.
                if (out.size() + read > 8 * 1024 * 1024)
                    throw new IOException("请选择小于 8 MB 的图片。");
                out.write(buffer, 0, read);
            }
            byte[] source = out.toByteArray();
            // The raw copy is zeroed after compression whether it succeeds or throws.
            try { return compressImage(source); } finally { Arrays.fill(source, (byte) 0); }
        }
    }

    static byte[] compressImage(byte[] source) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, and leaves
        // them at -1 for undecodable data.
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        // The long cast keeps the product from overflowing int; 4000 x 3000 gives 12,000,000
        // pixels and passes.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth * (long) bounds.outHeight > 40_000_000L) {
            throw new IOException("这张图片无法读取，请换一张。");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Halve the decoded size until both sides fit within 1024 px.
        while (bounds.outWidth / options.inSampleSize > 1024
                || bounds.outHeight / options.inSampleSize > 1024) {
            // For 4000 x 3000 the sample goes 1, 2, 4, since 4000/2 = 2000 is still over, giving a
            // 1000 x 750 decode.
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (bitmap == null) throw new IOException("这张图片无法读取。");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Startup.initialize();
                // Orientation is read from the original bytes because the decoded bitmap carries
                // no EXIF; a missing tag defaults to 1, the upright case.
                int orientation = ExifLoader.readExif(new ByteArrayInputStream(source))
                        .getAttributeInt("Orientation", 1);
                Matrix matrix = new Matrix();
                switch (orientation) {
                    // Cases follow the EXIF orientation tag: 2 and 4 mirror; 3, 6 and 8 rotate; 5
                    // and 7 rotate then mirror.
                    case 2: matrix.setScale(-1, 1); break;
                    case 3: matrix.setRotate(180); break;
                    case 4: matrix.setScale(1, -1); break;
                    case 5: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                    case 6: matrix.setRotate(90); break;
                    case 7: matrix.setRotate(270); matrix.postScale(-1, 1); break;
                    case 8: matrix.setRotate(270); break;
                    default: break;
                }
                if (!matrix.isIdentity()) {
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // createBitmap may return the same instance, so the original is recycled only
                    // when a new bitmap was made.
                    if (rotated != bitmap) {
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                }
            }
            // Try decreasing JPEG qualities until the result fits in 500 KB.
            for (int quality : new int[]{82, 65, 45}) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, result)) {
                    throw new IOException();
                }
                // The first quality that fits is returned; if quality 45 still exceeds 500 KB, the
                // image is rejected.
                if (result.size() <= 500 * 1024) return result.toByteArray();
            }
            throw new IOException("图片内容过大，请换一张更简单的图片。");
        } finally {
            bitmap.recycle();
        }
    }

}
