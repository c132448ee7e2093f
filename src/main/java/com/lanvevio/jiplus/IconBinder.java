/*
 * Binds device icons to ImageViews without blocking the UI. bind shows a cached bitmap at once.
 * Otherwise it queues the view under a brand-and-model key and starts at most one background
 * decode per key on a two-thread pool. decodeInBackground loads and downsamples the bytes, then
 * posts the result to the main looper. There deliverBitmap caches the bitmap or records a failure,
 * and fills each waiting view whose tag still holds the key. The pending and failure maps are
 * plain unsynchronized collections shared by bind and deliverBitmap, so bind must be called on the
 * main thread, where deliverBitmap runs.
 */
package com.lanvevio.jiplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class IconBinder {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Two fixed threads and a 96-slot queue; when the queue is full, execute throws and bind drops
     * the pending entry, so a later bind can try again.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(96));
    /**
     * Bounded by total bitmap bytes (8 MiB) rather than entry count, because sizeOf returns
     * getByteCount.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    // Keys whose decode failed recently, with the time of failure; retried after five minutes.
    private static final LinkedHashMap<String, Long> failureTimes = new LinkedHashMap<>();
    /**
     * Views waiting on a decode, per key; a key is present only while its decode is queued or
     * running, which is what prevents a second decode for the same key.
     */
    private static final Map<String, List<WeakReference<ImageView>>> pendingViews = new HashMap<>();

    private static void showBitmap(ImageView iconView, Bitmap iconBitmap) {
        iconView.setImageTintList(null);
        iconView.clearColorFilter();
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImageBitmap(iconBitmap);
    }

    static void bind(ImageView iconView, MeshDeviceModel.DeviceInfo deviceInfo) {
        String cacheKey = deviceInfo.brand + "\n" + deviceInfo.modelKey;
        // The tag records which key the view currently wants; a recycled view rebound to another
        // device gets a new tag, so late results for the old key skip it.
        iconView.setTag(cacheKey);
        Bitmap cachedBitmap = bitmapCache.get(cacheKey);
        if (cachedBitmap != null) { showBitmap(iconView, cachedBitmap); return; }
        long now = SystemClock.elapsedRealtime();
        if (failureTimes.containsKey(cacheKey) && now - failureTimes.get(cacheKey) < 5 * 60_000L) return;
        List<WeakReference<ImageView>> pending = pendingViews.get(cacheKey);
        if (pending != null) {
            // Drops collected views and views since rebound to another key before adding, so the
            // list, capped at 64, holds only live waiters.
            pending.removeIf(reference -> isViewStale(cacheKey, reference));
            for (WeakReference<ImageView> reference : pending) if (reference.get() == iconView) return;
            if (pending.size() < 64) pending.add(new WeakReference<>(iconView));
            return;
        }
        List<WeakReference<ImageView>> views = new ArrayList<>();
        views.add(new WeakReference<>(iconView)); pendingViews.put(cacheKey, views);
        String modelKey = deviceInfo.modelKey, brand = deviceInfo.brand;
        try { executor.execute(() -> decodeInBackground(modelKey, brand, cacheKey)); }
        catch (RejectedExecutionException ignored) { pendingViews.remove(cacheKey); }
    }

    private static boolean isViewStale(String cacheKey, WeakReference<ImageView> reference) {
        ImageView tracked = reference.get();
        return tracked == null || !cacheKey.equals(tracked.getTag());
    }

    private static void deliverBitmap(String cacheKey, Bitmap decoded) {
        List<WeakReference<ImageView>> views = pendingViews.remove(cacheKey);
        if (decoded != null) bitmapCache.put(cacheKey, decoded);
        else { if (failureTimes.size() >= 96) failureTimes.remove(failureTimes.keySet().iterator().next());
            failureTimes.put(cacheKey, SystemClock.elapsedRealtime()); }
        if (decoded == null || views == null) return;
        for (WeakReference<ImageView> reference : views) {
            ImageView waiting = reference.get();
            if (waiting != null && cacheKey.equals(waiting.getTag())) showBitmap(waiting, decoded);
        }
    }

    private static void decodeInBackground(String modelKey, String brand, String cacheKey) {
        Bitmap decoded = null;
        try {
            byte[] bytes = DeviceIdentity.loadIconBytes(modelKey, brand);
            if (bytes != null) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth <= 8192 && bounds.outHeight <= 8192) {
                    BitmapFactory.Options decode = new BitmapFactory.Options();
                    decode.inJustDecodeBounds = false; decode.inSampleSize = 1;
                    while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 384) decode.inSampleSize *= 2;
                    decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
                }
            }
        } catch (Exception ignored) {}
        Bitmap result = decoded;
        // Posted to the main thread because deliverBitmap touches views and the unsynchronized
        // maps.
        mainHandler.post(() -> deliverBitmap(cacheKey, result));
    }
}
