/*
 * Puts device images into ImageViews. A fixed set of large drawables is downsampled on a single
 * background thread and the decoded bitmaps are cached by drawable and sample size. setDeviceImage
 * picks a target size from the layout params, the current size or a dimension resource, and
 * setScaledDeviceImage chooses a power-of-two sample size. It then shows a cached bitmap or queues
 * a decode. viewRequests holds the latest key per view, so a decode finishing for an older request
 * is dropped, and any other drawable is set directly.
 */
package com.lanvevio.jiplus;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.Executors;

final class DeviceImages {
    /**
     * sizeOf counts allocated bytes, so the limit is 4 194 304 bytes of bitmap memory.
     */
    private static final LruCache<Long, Bitmap> bitmapCache =
            new LruCache<Long, Bitmap>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(Long key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
    /**
     * Decodes run one at a time, and decodeAndCache checks the cache again, so duplicate queued
     * requests decode once.
     */
    private static final java.util.concurrent.ExecutorService loadExecutor =
            Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let views be collected while a decode is still pending.
     */
    private static final java.util.WeakHashMap<ImageView, Long> viewRequests =
            new java.util.WeakHashMap<>();

    private DeviceImages() {
    }

    static void setDeviceImage(ImageView image, int drawableRes) {
        if (image == null) {
            return;
        }
        ViewGroup.LayoutParams params = image.getLayoutParams();
        int fallback = image.getResources().getDimensionPixelSize(
                R.dimen.car_device_photo);
        // A positive layout-param size wins, then the current size; a view not yet laid out
        // reports 0 and gets the fallback.
        int width = params != null && params.width > 0 ? params.width : image.getWidth();
        int height = params != null && params.height > 0 ? params.height : image.getHeight();
        width = width > 0 ? width : fallback;
        height = height > 0 ? height : fallback;
        setScaledDeviceImage(image, drawableRes, width, height);
    }

    static void setScaledDeviceImage(ImageView image,
                                     int drawableRes,
                                     int maxWidth,
                                     int maxHeight) {
        if (image == null) {
            return;
        }
        if (drawableRes != R.drawable.img_dev_jiplus
                && drawableRes != R.drawable.img_dev_lynk
                && drawableRes != R.drawable.img_dev_zeekr
                && drawableRes != R.drawable.img_zeekr_sticker
                && drawableRes != R.drawable.img_dev_universal
                && drawableRes != R.drawable.img_dev_mi
                && drawableRes != R.drawable.img_dev_mi_eight
                && drawableRes != R.drawable.img_dev_ulanzi) {
            viewRequests.remove(image);
            image.setImageResource(drawableRes);
            return;
        }
        final int targetDimension = Math.max(maxWidth, maxHeight);
        // The lower bound of 1 keeps the loop below finite, because with 0 the quotient is always
        // ≥ 0.
        final int requestedDimension =
                Math.max(1, targetDimension);
        int sourceMaxDimension = drawableRes == R.drawable.img_dev_ulanzi ? 1254 : 340;
        int decodeSize = 1;
        // Doubles while the image would still cover the target. For 340 and target 170: 340/2 =
        // 170 ≥ 170 gives 2, then 85 stops, so 2. For 1254 and target 300: 627 and 313 pass and
        // 156 stops, so 4.
        while (sourceMaxDimension / (decodeSize * 2) >= requestedDimension) {
            decodeSize *= 2;
        }
        final int finalSize = decodeSize;
        // The cache key combines the drawable id and the sample size.
        long cacheKey = ((long) drawableRes << 32) | finalSize;
        Bitmap cached = bitmapCache.get(cacheKey);
        // Recorded before the cache lookup, so any decode still pending for an earlier key is
        // ignored on delivery.
        viewRequests.put(image, cacheKey);
        if (cached != null && !cached.isRecycled()) {
            showBitmap(image, cached);
            return;
        }
        image.setImageDrawable(null);
        Resources resources = image.getResources();
        WeakReference<ImageView> target = new WeakReference<>(image);
        loadExecutor.execute(() ->
                decodeAndCache(cacheKey, finalSize, resources, drawableRes, target));
    }

    private static void decodeAndCache(long cacheKey,
                                       int finalSize,
                                       Resources resources,
                                       int drawableRes,
                                       WeakReference<ImageView> target) {
        Bitmap bitmap = bitmapCache.get(cacheKey);
        if (bitmap == null || bitmap.isRecycled()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Disables density scaling so that inSampleSize alone sets the size; DENSITY_NONE
            // below keeps the bitmap from being rescaled when drawn.
            options.inScaled = false;
            options.inSampleSize = finalSize;
            bitmap = BitmapFactory.decodeResource(resources, drawableRes, options);
            if (bitmap == null) {
                return;
            }
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            bitmapCache.put(cacheKey, bitmap);
        }
        Bitmap loaded = bitmap;
        mainHandler.post(() -> deliverBitmap(target, cacheKey, loaded));
    }

    private static void deliverBitmap(WeakReference<ImageView> target,
                                      long cacheKey,
                                      Bitmap bitmap) {
        ImageView image = target.get();
        // The view may since have been given another drawable; only a matching key is shown.
        if (image != null
                && Objects.equals(viewRequests.get(image), cacheKey)) {
            showBitmap(image, bitmap);
        }
    }

    /**
     * Skips setting the same bitmap again.
     */
    private static void showBitmap(ImageView image, Bitmap bitmap) {
        if (!(image.getDrawable() instanceof BitmapDrawable)
                || ((BitmapDrawable) image.getDrawable()).getBitmap() != bitmap) {
            image.setImageBitmap(bitmap);
        }
    }
}
