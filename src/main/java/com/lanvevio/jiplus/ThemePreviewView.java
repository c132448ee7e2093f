/*
 * Shows a theme preview bitmap keyed by a drawable resource's entry name, drawing a placeholder
 * label until the bitmap arrives. While attached and visible, onPreDraw asks the process-wide
 * PreviewCache for the bitmap. The cache merges requests per name, loads on a two-thread pool and
 * posts the result to the main thread. There onPreviewLoaded drops the result if the view has
 * switched to another resource. The cache checks files against a bundled index of SHA-256, size
 * and dimensions, downloads missing ones through a temporary file, and keeps decoded bitmaps in a
 * 16 MiB LRU. A failure blocks new requests until retryLoad clears it or loadResource finds it
 * older than ten seconds.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.LruCache;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ThemePreviewView extends ImageView implements ViewTreeObserver.OnPreDrawListener {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect visibleRect = new Rect();
    /**
     * An empty name means nothing has been assigned, and onPreDraw will not request.
     */
    private String resourceName = "";
    private boolean loaded;
    private boolean requested;
    /**
     * elapsedRealtime of the last failed load; 0 means no failure is recorded.
     */
    private long loadFailedAt;

    ThemePreviewView(Context context) {
        super(context);
        textPaint.setColor(0xFF68758A);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Scaling by scaledDensity makes the label follow the user's font size setting.
        textPaint.setTextSize(16f * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Requires the view to be a ThemePreviewView, because of the unchecked cast.
     */
    static void setResource(ImageView view, int resource) {
        ((ThemePreviewView) view).loadResource(resource);
    }

    /** 未加载且未在请求中时清除失败冷却，使下一次绘制前可重新请求。 */
    static void retryLoad(ImageView view) {
        if (view instanceof ThemePreviewView) {
            ThemePreviewView preview = (ThemePreviewView) view;
            if (!preview.loaded && !preview.requested) {
                preview.loadFailedAt = 0L;
                // invalidate schedules a draw, so onPreDraw can issue the new request.
                preview.invalidate();
            }
        }
    }

    private void loadResource(int resource) {
        String name = getResources().getResourceEntryName(resource);
        // Switching resource resets all state and clears the image so the old bitmap does not
        // linger.
        if (!name.equals(resourceName)) {
            resourceName = name;
            loaded = false;
            requested = false;
            loadFailedAt = 0L;
            setImageDrawable(null);
        }
        // Ten-second cooldown: a failure at 5,000 ms cleared here at 16,000 ms (11,000 > 10,000)
        // allows a retry, but at 14,000 ms it stays.
        if (!loaded && !requested && loadFailedAt > 0
            && SystemClock.elapsedRealtime() - loadFailedAt > 10_000L) {
            loadFailedAt = 0L;
        }
        // A memory-cache hit is shown at once, without a background load.
        if (!loaded) {
            Bitmap cached = PreviewCache.getInstance(getContext()).memoryCache.get(resourceName);
            if (cached != null) onPreviewLoaded(resourceName, cached);
        }
        invalidate();
    }

    private void onPreviewLoaded(String name, Bitmap bitmap) {
        // Drops a late result for a resource this view no longer shows.
        if (!resourceName.equals(name)) return;
        requested = false;
        loaded = bitmap != null;
        // A null bitmap records the failure time, and setImageBitmap(null) leaves the placeholder.
        loadFailedAt = loaded ? 0L : SystemClock.elapsedRealtime();
        setImageBitmap(bitmap);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing from a dead observer would throw, hence the isAlive check.
        if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loaded) return;
        canvas.drawColor(0xFFEAF0F6);
        // The label mentions a network retry only after a failure; otherwise it reads as loading.
        String label = loadFailedAt > 0 ? "预览未加载，请联网后重试" : "正在加载高清预览…";
        // Baseline is centre minus (ascent + descent) / 2. With ascent -15 and descent 4, that is
        // h/2 + 5.5, which centres the glyphs.
        canvas.drawText(label, getWidth() / 2f,
            getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
    }

    @Override
    public boolean onPreDraw() {
        // 仅在视图可见时向共享后台线程请求一次。
        if (!resourceName.isEmpty() && !requested && !loaded && loadFailedAt == 0
            && isShown() && getGlobalVisibleRect(visibleRect)) {
            requested = true;
            PreviewCache.getInstance(getContext()).requestPreview(resourceName, this);
        }
        return true;
    }

    /**
     * 主题预览缓存。校验、解码、下载写入均在后台完成，内存按解码位图字节数计算，
     * 最多 16 MiB；同一预览的请求合并。
     */
    static final class PreviewCache {
        /**
         * Counted in decoded bytes through sizeOf. A 1024×1024 ARGB_8888 bitmap is 4 MiB, so four
         * fit.
         */
        private static final int MEMORY_BYTES = 16 * 1024 * 1024;
        private static PreviewCache instance;

        final Context appContext;
        final File cacheDir;
        final JSONObject indexJson;
        final ExecutorService executor = Executors.newFixedThreadPool(2);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Guarded by this. A key is present only while its load is in flight. Weak references keep
         * waiting views collectable.
         */
        final Map<String, List<WeakReference<ThemePreviewView>>> pendingViews = new HashMap<>();
        final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(MEMORY_BYTES) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        static synchronized PreviewCache getInstance(Context context) {
            // Holds the application context, so the singleton does not pin an activity.
            if (instance == null) instance = new PreviewCache(context.getApplicationContext());
            return instance;
        }

        PreviewCache(Context context) {
            appContext = context;
            cacheDir = new File(context.getFilesDir(), "theme_preview_cache");
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
            try {
                // The index is read with a 128 KiB cap. A failure makes getInstance throw and
                // leaves instance null, so the next call tries again.
                indexJson = new JSONObject(new String(ThemePackage.readLimited(
                    context.getResources().openRawResource(R.raw.theme_preview_index), 128 * 1024),
                    StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("预览目录无法读取", e);
            }
        }

        synchronized void requestPreview(String name, ThemePreviewView view) {
            List<WeakReference<ThemePreviewView>> waiting = pendingViews.get(name);
            // A request for a name already loading joins its list instead of starting a second
            // load.
            if (waiting != null) {
                waiting.add(new WeakReference<>(view));
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(new WeakReference<>(view));
            pendingViews.put(name, waiting);
            // The load runs on the pool, outside this lock.
            executor.execute(() -> preloadPreview(name));
        }

        private void preloadPreview(String name) {
            Bitmap bitmap = null;
            try {
                bitmap = loadPreview(name, true);
            } catch (Exception ignored) {
                // 失败时以 null 通知，由视图记录失败时间。
            }
            Bitmap finalBitmap = bitmap;
            // Views are updated only on the main thread.
            mainHandler.post(() -> notifyViews(name, finalBitmap));
        }

        private void notifyViews(String name, Bitmap bitmap) {
            List<WeakReference<ThemePreviewView>> waiting;
            synchronized (this) {
                // Removing under the lock means a request arriving after this starts a fresh load.
                waiting = pendingViews.remove(name);
            }
            if (waiting == null) return;
            for (WeakReference<ThemePreviewView> reference : waiting) {
                ThemePreviewView view = reference.get();
                if (view != null) view.onPreviewLoaded(name, bitmap);
            }
        }

        /**
         * Tries memory, then a verified cached file, then a download. An unknown name throws from
         * getJSONObject and ends as a failure.
         */
        Bitmap loadPreview(String name, boolean allowDownload) throws Exception {
            Bitmap cached = memoryCache.get(name);
            if (cached != null) return cached;
            JSONObject expected = indexJson.getJSONObject(name);
            String expectedSha = expected.getString("sha256");
            long expectedSize = expected.getLong("size");
            // The hash also forms file names and the download path, so it must be exactly 64
            // lowercase hex characters. Size must be 12 bytes to 4 MiB.
            if (!expectedSha.matches("[a-f0-9]{64}") || expectedSize < 12
                || expectedSize > 4L * 1024L * 1024L) {
                throw new IOException("预览目录无效");
            }
            File file = new File(cacheDir, expectedSha + ".webp");
            Bitmap decoded = loadValidatedBitmap(file, expected);
            if (decoded == null) {
                if (!allowDownload) throw new IOException("该预览尚未缓存");
                // 下载前检查剩余空间能否容纳两份文件另加余量。
                if (cacheDir.getUsableSpace() < 2L * expectedSize + 8L * 1024L * 1024L) {
                    throw new IOException("预览缓存空间不足");
                }
                File temporary = new File(cacheDir, expectedSha + ".incoming");
                try {
                    AppInfo.downloadResumable(appContext,
                        "/library/theme-previews/app/" + expectedSha + ".webp", temporary,
                        (received, total) -> verifySize(expectedSize, received, total));
                    // The download is verified exactly like a cached file before it is kept.
                    decoded = loadValidatedBitmap(temporary, expected);
                    if (decoded == null) throw new IOException("预览校验失败");
                    // 校验通过后再原子写入正式缓存文件。
                    AtomicFile atomicFile = new AtomicFile(file);
                    FileOutputStream output = atomicFile.startWrite();
                    try (FileInputStream input = new FileInputStream(temporary)) {
                        byte[] data = new byte[16 * 1024];
                        int read;
                        while ((read = input.read(data)) != -1) output.write(data, 0, read);
                        // finishWrite runs only after every byte is copied. On error, failWrite
                        // discards the partial write.
                        atomicFile.finishWrite(output);
                    } catch (Exception e) {
                        atomicFile.failWrite(output);
                        throw e;
                    }
                } finally {
                    //noinspection ResultOfMethodCallIgnored
                    temporary.delete();
                }
            }
            // LruCache evicts least-recently-used bitmaps once the 16 MiB total is exceeded.
            memoryCache.put(name, decoded);
            return decoded;
        }

        private static void verifySize(long expected, long received, long total) {
            // A negative total means the length is unknown. With expected 5000, receiving 5200 or
            // a total of 4800 throws.
            if (received > expected || (total >= 0 && total != expected)) {
                throw new IllegalStateException("预览文件大小不符");
            }
        }

        private Bitmap loadValidatedBitmap(File file, JSONObject expected) {
            try {
                if (file.getName().endsWith(".webp")) {
                    // AtomicFile.openRead restores a leftover backup from an interrupted write, so
                    // the checks below see the settled file.
                    InputStream stream = new AtomicFile(file).openRead();
                    if (stream != null) stream.close();
                }
                // Size and hash are checked before any decoding.
                if (!file.isFile() || file.length() != expected.getLong("size")
                    || !AppInfo.sha256Hex(file).equals(expected.getString("sha256"))) return null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads dimensions without allocating pixels. The 2048 cap
                // bounds a full decode at 16 MiB in ARGB_8888.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth != expected.getInt("width")
                    || options.outHeight != expected.getInt("height")
                    || Math.max(options.outWidth, options.outHeight) > 2048) return null;
                // decodeFile returns null for undecodable content, which the caller treats like a
                // failed check.
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (Exception ignored) {
                // Any error reports the file as not usable.
                return null;
            }
        }
    }
}
