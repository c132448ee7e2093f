/*
 * Shows an avatar inside a FrameLayout. It first shows a static bitmap. When the whole view is on
 * screen, the screen is on and the window has focus (or focus is ignored), it shows an animated
 * image drawn on a SurfaceView by a background loop. Window, visibility, size, focus, scroll,
 * screen and preference events all lead to updateState, which picks the next step. Decoding runs
 * on a single-thread load executor and frames on a single-thread draw executor. Results return to
 * the main thread through posted callbacks, which are dropped once loadGeneration has moved on.
 * The selection is a fixed id, a preview asset, a custom file or the saved preference;
 * normalizeAvatar restricts ids to AVATAR_IDS.
 */
package com.lanvevio.jiplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class OrbView extends FrameLayout {
    /**
     * These are the allowed avatar ids. normalizeAvatar maps any other value, null included, to
     * the first entry, "cube". AVATAR_NAMES holds ten labels in the same order.
     */
    static final String[] AVATAR_IDS = {"cube", "racer", "super", "classic", "cube_happy", "cube_hurt", "cube_sleep", "racer_happy", "racer_hurt", "racer_sleep"};
    static final String[] AVATAR_NAMES = {"EVA · 陪伴", "赛车 EVA · 陪伴", "超级 EVA · 游戏", "经典 EVA", "EVA · 开心", "EVA · 委屈", "EVA · 小憩", "赛车 EVA · 开心", "赛车 EVA · 委屈", "赛车 EVA · 小憩"};
    static final String avatarPrefKey = "eva_home_avatar";

    /**
     * Each executor has no core threads, at most one worker and an unbounded queue. Tasks
     * therefore run one at a time in submission order, and the daemon thread ends after two idle
     * seconds. As a result, the cache cleanup queued by the constructor runs before any decode
     * queued later.
     */
    private static final ThreadPoolExecutor loadExecutor = createExecutor("eva-avatar-load");
    private static final ThreadPoolExecutor drawExecutor = createExecutor("eva-avatar-draw");
    /**
     * Weakly held set of attached views that the screen receiver notifies; a view that is
     * garbage-collected drops out on its own.
     */
    private static final Set<OrbView> instances = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The first attached view registers this receiver on the application context, and it is
     * removed when the last view detaches. It records screen on/off in screenOn and re-evaluates
     * every tracked view.
     */
    private static final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            for (OrbView view : new ArrayList<>(instances)) view.updateState();
        }
    };
    /**
     * Shared by all instances and reread from PowerManager.isInteractive each time the receiver is
     * registered anew.
     */
    private static boolean screenOn = true;
    private static Context appContext;
    /**
     * Process-wide flag, so only the first OrbView constructed clears the preview cache directory.
     */
    private static boolean cleanedUp;

    private final SharedPreferences prefs;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = (sharedPreferences, key) -> onPrefChanged(sharedPreferences, key);
    private final Runnable refreshRunnable = () -> updateState();
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = () -> scheduleRefresh();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect visibleRect = new Rect();

    /**
     * Id or path currently loaded. An empty value means nothing to load, and startLoad does
     * nothing until refreshAvatar sets it.
     */
    private String currentAvatar = "";
    private String assetFolder = "avatars";
    private File customFile;
    /**
     * Set for custom files and previews. It turns on the opaque-area clip and skips the
     * saved-preference check in shouldAnimate.
     */
    private boolean customSource;
    private boolean enabled = true;
    /**
     * Volatile because drawLoop reads it on the draw thread through computeScale.
     */
    private volatile float scale = 1f;
    private Bitmap staticBitmap;
    private Path clipPath;
    private RectF clipBounds;
    private SurfaceView surfaceView;
    private Future<?> drawFuture;
    private Movie movie;
    private Drawable drawable;
    /**
     * Cleared on the main thread to end drawLoop, which checks it every frame.
     */
    private volatile boolean animating;
    /**
     * True while a decode is queued or running, so updateState cannot start a second one.
     */
    private boolean loading;
    // Incremented to invalidate pending loads and running draw loops.
    private volatile int loadGeneration;
    /**
     * Null means follow the saved preference; otherwise this holds a fixed id, a preview version
     * or a custom file path.
     */
    private String selectedAvatar;
    private boolean ignoreFocus;

    OrbView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default, and the static bitmap is painted there.
        setWillNotDraw(false);
        prefs = new DeviceRepository(context).getPreferences();
        setContentDescription("EVA 动态形象");
        if (!cleanedUp) {
            cleanedUp = true;
            File dir = new File(context.getCacheDir(), "eva-preview");
            loadExecutor.execute(() -> deleteCacheFiles(dir));
        }
    }

    void setCustomFile(File file) {
        reset();
        customFile = file;
        customSource = true;
        selectedAvatar = file.getAbsolutePath();
        // Blanking currentAvatar makes refreshAvatar see a change, so it reloads even when the
        // same path is set again.
        currentAvatar = "";
        refreshAvatar();
    }

    void setAnimationEnabled(boolean value) {
        enabled = value;
        updateState();
    }

    void setIgnoreFocus(boolean value) {
        ignoreFocus = value;
        updateState();
    }

    void setAvatar(String value) {
        selectedAvatar = normalizeAvatar(value);
        refreshAvatar();
    }

    void setPreviewAvatar(int version, boolean animated) {
        // While customFile is null, the image loads from eva/previews/<version> in the assets.
        // enabled decides whether the animated form is tried at all.
        customSource = true;
        assetFolder = "previews";
        selectedAvatar = String.valueOf(version);
        enabled = animated;
        refreshAvatar();
    }

    void setScale(float value) {
        // Clamped to 0.5–1.4, so a value of 2 becomes 1.4. The static frame redraws now, and the
        // animation uses the new value on its next frame.
        scale = Math.max(0.5f, Math.min(1.4f, value));
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerInstance();
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        refreshAvatar();
    }

    @Override
    protected void onDetachedFromWindow() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        removeCallbacks(refreshRunnable);
        // reset bumps the generation, so in-flight decodes and the draw loop discard their work;
        // it also recycles the static bitmap.
        reset();
        unregisterInstance();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While animating, the surface covers this view, so the static frame is skipped.
        if (staticBitmap == null || animating) return;
        float fitScale = computeScale(getWidth(), getHeight(), clipBounds);
        int save = canvas.save();
        // Centres a 128-unit square scaled by fitScale. For example, an unclipped 300×200 view at
        // scale 1 gives fitScale 1.5625 and offsets (50, 0).
        canvas.translate((getWidth() - 128f * fitScale) / 2f, (getHeight() - 128f * fitScale) / 2f);
        canvas.scale(fitScale, fitScale);
        if (clipPath != null) canvas.clipPath(clipPath);
        canvas.drawBitmap(staticBitmap, 0f, 0f, paint);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateState();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateState();
    }

    private void onPrefChanged(SharedPreferences sharedPreferences, String key) {
        // Views with a fixed selection also recheck shouldAnimate here, because it compares
        // against the saved value.
        if (avatarPrefKey.equals(key)) refreshAvatar();
    }

    /**
     * Each scroll event stops the animation and removes the pending runnable before reposting it.
     * The state check therefore runs 150 ms after the last scroll.
     */
    private void scheduleRefresh() { stopAnimation(); removeCallbacks(refreshRunnable); postDelayed(refreshRunnable, 150); }

    private static void deleteCacheFiles(File dir) {
        new File(dir, "sota-0.0.14.zip").delete();
        new File(dir, "sota-0.0.14.tmp").delete();
        dir.delete();
    }

    private static Thread newDaemonThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private static ThreadPoolExecutor createExecutor(String name) {
        return new ThreadPoolExecutor(0, 1, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> newDaemonThread(name, runnable));
    }

    /**
     * Checks in a fixed order. If the view is hidden, everything stops; if no static bitmap
     * exists, the static load starts; if animation is unwanted, it stops; otherwise the animated
     * form is loaded once. The static image is thus always loaded before the animated one.
     */
    private void updateState() {
        if (prefs == null) return;
        if (!isShownToUser()) {
            stopAnimation();
            return;
        }
        if (staticBitmap == null) {
            if (!loading) startLoad(false);
            return;
        }
        if (!shouldAnimate()) {
            stopAnimation();
            return;
        }
        if (movie == null && drawable == null && !loading) startLoad(true);
    }

    private void reset() {
        stopAnimation();
        // Invalidates any queued decode and the draw loop. loading is cleared because that result
        // will be dropped.
        loadGeneration++;
        loading = false;
        if (staticBitmap != null) staticBitmap.recycle();
        staticBitmap = null;
        clipPath = null;
        clipBounds = null;
    }

    private void stopAnimation() {
        animating = false;
        if (drawFuture != null) drawFuture.cancel(true);
        drawFuture = null;
        if (surfaceView != null) {
            // surfaceView is nulled before removal, so surfaceDestroyed for the removed view sees
            // it is no longer current and does nothing.
            SurfaceView temp = surfaceView;
            surfaceView = null;
            removeView(temp);
        }
        movie = null;
        drawable = null;
        // With a static bitmap present, a pending load can only be the animated one. Bumping the
        // generation drops it, so a later updateState can start a fresh load.
        if (loading && staticBitmap != null) { loadGeneration++; loading = false; }
        invalidate();
    }

    private void decodeAvatar(int generation, boolean wantMovie, File file, Context context, String folder, String avatarId) {
        // Runs on the load executor. After this check it posts a result even when decoding failed
        // and all values are null, so onAvatarLoaded still clears loading.
        if (generation != loadGeneration) return;
        Bitmap bitmap = null;
        Movie movie = null;
        Drawable drawable = null;
        try {
            // On API 28 and later, the animated form comes from ImageDecoder as a Drawable already
            // scaled to fit 128 pixels; older versions use Movie.
            if (wantMovie && Build.VERSION.SDK_INT >= 28) {
                ImageDecoder.Source source = file == null ? ImageDecoder.createSource(context.getAssets(), "eva/" + folder + "/" + avatarId + ".gif") : ImageDecoder.createSource(file);
                drawable = ImageDecoder.decodeDrawable(source, (decoder, info, src) -> setDecoderSize(decoder, info, src));
            } else {
                // A custom file is itself the animated source, while its static frame comes from
                // input.png in the same directory. Assets live at eva/<folder>/<id> with .gif or
                // .png.
                try (InputStream input = file == null ? context.getAssets().open("eva/" + folder + "/" + avatarId + (wantMovie ? ".gif" : ".png")) : new FileInputStream(wantMovie ? file : new File(file.getParentFile(), "input.png"))) {
                    if (wantMovie) movie = Movie.decodeStream(input);
                    else bitmap = BitmapFactory.decodeStream(input);
                }
            }
        } catch (Exception ignored) {}
        Bitmap loadedBitmap = bitmap;
        Movie loadedMovie = movie;
        Drawable loadedDrawable = drawable;
        new Handler(Looper.getMainLooper()).post(() -> onAvatarLoaded(generation, loadedBitmap, wantMovie, loadedMovie, loadedDrawable));
    }

    private static void setDecoderSize(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source src) {
        // Fits the image inside 128×128 and keeps its aspect ratio. For example, 256×192 gives
        // ratio 0.5 and a 128×96 target, while 50×50 is enlarged to 128×128. The floor of 1
        // handles cases like 1000×1, whose height would otherwise round to 0.
        float ratio = Math.min(128f / info.getSize().getWidth(), 128f / info.getSize().getHeight());
        decoder.setTargetSize(Math.max(1, (int) (info.getSize().getWidth() * ratio)), Math.max(1, (int) (info.getSize().getHeight() * ratio)));
    }

    private void onAvatarLoaded(int generation, Bitmap bitmap, boolean wantMovie, Movie loadedMovie, Drawable loadedDrawable) {
        // Results that are stale or arrive after detach are dropped and their bitmap recycled.
        // loading is left alone, since a newer load or reset owns it.
        if (generation != loadGeneration || !isAttachedToWindow()) {
            if (bitmap != null) bitmap.recycle();
            return;
        }
        loading = false;
        if (!wantMovie) {
            staticBitmap = bitmap;
            // The clip comes from the static bitmap only and is reused for the animation.
            computeClipPath();
            invalidate();
            // A failed decode is not retried at once; a later state change may try again.
            if (bitmap != null) updateState();
        } else if (shouldAnimate() && (loadedMovie != null || loadedDrawable != null)) {
            // The animated result is kept only if animation is still wanted; otherwise it is
            // discarded, and a later updateState loads it again.
            movie = loadedMovie;
            drawable = loadedDrawable;
            addSurfaceView(generation, loadedMovie, loadedDrawable);
        }
    }

    // Rounded clip around the opaque area of the bitmap.
    private void computeClipPath() {
        clipPath = null;
        clipBounds = null;
        // Only custom sources and the classic and super avatars are clipped.
        if (staticBitmap == null || !(customSource || "classic".equals(currentAvatar) || "super".equals(currentAvatar))) return;
        int left = staticBitmap.getWidth();
        int top = staticBitmap.getHeight();
        int right = 0;
        int bottom = 0;
        // Reads every pixel, so cost grows with bitmap area. The result is the bounding box of all
        // pixels with nonzero alpha, in bitmap pixels.
        for (int y = 0; y < staticBitmap.getHeight(); y++) {
            for (int x = 0; x < staticBitmap.getWidth(); x++) {
                if (Color.alpha(staticBitmap.getPixel(x, y)) == 0) continue;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x + 1);
                bottom = Math.max(bottom, y + 1);
            }
        }
        // A fully transparent bitmap leaves left at the width and right at 0, so no clip is set.
        if (right <= left || bottom <= top) return;
        clipBounds = new RectF(left, top, right, bottom);
        // For example, opaque pixels spanning x 10–117 and y 20–107 give bounds (10, 20, 118,
        // 108), a 108 by 88 box and radius 15.84.
        float radius = Math.min(clipBounds.width(), clipBounds.height()) * 0.18f;
        clipPath = new Path();
        clipPath.addRoundRect(clipBounds, radius, radius, Path.Direction.CW);
    }

    private float computeScale(int width, int height, RectF bounds) {
        float value = scale * Math.min(width / 128f, height / 128f);
        if (bounds == null) return value;
        // Caps the scale so the clip edge farthest from the centre 64 stays within half the view.
        // For bounds (10, 20, 118, 108) in a 256×200 view, the caps are 256/108≈2.37 and
        // 200/88≈2.27. At scale 1.4 the value 2.19 stands, while anything larger would be held to
        // 2.27.
        float circularCap = Math.min(width / (2f * Math.max(64f - bounds.left, bounds.right - 64f)), height / (2f * Math.max(64f - bounds.top, bounds.bottom - 64f)));
        return Math.min(value, circularCap);
    }

    private boolean shouldAnimate() {
        // isShownToUser runs first and refreshes visibleRect; animation needs the whole view on
        // screen, not a partial rect.
        if (!enabled || !isShownToUser() || visibleRect.width() != getWidth() || visibleRect.height() != getHeight()) return false;
        // A fixed id animates only while it is also the saved preference, so "racer" stays static
        // while "cube" is saved.
        if (!customSource && selectedAvatar != null && !selectedAvatar.equals(loadSavedAvatar(getContext()))) return false;
        return true;
    }

    private boolean isShownToUser() {
        return screenOn && isAttachedToWindow() && isShown() && (hasWindowFocus() || ignoreFocus) && getWindowVisibility() == VISIBLE && getLocalVisibleRect(visibleRect) && visibleRect.width() > 0 && visibleRect.height() > 0;
    }

    private void registerInstance() {
        instances.add(this);
        // Only the first view registers the receiver, and appContext doubles as the registered
        // flag.
        if (appContext != null) return;
        appContext = getContext().getApplicationContext();
        screenOn = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).isInteractive();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        appContext.registerReceiver(screenReceiver, filter);
    }

    private void unregisterInstance() {
        // Once no tracked view remains, the receiver is unregistered; the next registration
        // rereads the screen state.
        instances.remove(this);
        if (instances.isEmpty() && appContext != null) {
            appContext.unregisterReceiver(screenReceiver);
            appContext = null;
        }
    }

    private void addSurfaceView(int generation, Movie loadedMovie, Drawable loadedDrawable) {
        SurfaceView view = new SurfaceView(getContext());
        surfaceView = view;
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The surface is drawn above the window with a translucent format, so transparent pixels
        // in the frames let the content beneath show through.
        view.setZOrderOnTop(true);
        view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // The surface may appear after the selection changed or the view left the screen,
                // so both are rechecked. The clip is then captured into locals for the draw
                // thread.
                if (generation != loadGeneration || !shouldAnimate()) return;
                animating = true;
                invalidate();
                Path path = clipPath;
                RectF bounds = clipBounds;
                drawFuture = drawExecutor.submit(() -> drawLoop(holder, loadedMovie, loadedDrawable, generation, path, bounds));
            }

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                // Ignored for a surface that is no longer current, because stopAnimation already
                // ended its loop.
                if (surfaceView == view) {
                    animating = false;
                    if (drawFuture != null) drawFuture.cancel(true);
                    drawFuture = null;
                }
            }
        });
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Renders animation frames on the draw executor at roughly 10 fps.
    private void drawLoop(SurfaceHolder holder, Movie m, Drawable d, int generation, Path path, RectF bounds) {
        long start = SystemClock.uptimeMillis();
        if (d != null) {
            // Centres the drawable in the 128-unit square: a 128×96 drawable gets ratio 1 and
            // bounds (0, 16, 128, 112).
            float ratio = Math.min(128f / d.getIntrinsicWidth(), 128f / d.getIntrinsicHeight());
            int width = (int) (d.getIntrinsicWidth() * ratio);
            int height = (int) (d.getIntrinsicHeight() * ratio);
            d.setBounds((128 - width) / 2, (128 - height) / 2, (128 + width) / 2, (128 + height) / 2);
            if (d instanceof Animatable) ((Animatable) d).start();
        }
        try {
            // Ends when animating is cleared, when the generation moves on, or when cancel(true)
            // interrupts the thread.
            while (animating && generation == loadGeneration && !Thread.currentThread().isInterrupted()) {
                long frameStart = SystemClock.uptimeMillis();
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        // Clears the whole surface each frame so transparent areas do not keep the
                        // previous frame.
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        int saveCount = canvas.save();
                        float fitScale = computeScale(canvas.getWidth(), canvas.getHeight(), bounds);
                        canvas.translate((canvas.getWidth() - 128f * fitScale) / 2f, (canvas.getHeight() - 128f * fitScale) / 2f);
                        canvas.scale(fitScale, fitScale);
                        if (path != null) canvas.clipPath(path);
                        if (d != null) d.draw(canvas);
                        else {
                            // Loops over the movie duration, and a duration of 0 falls back to a
                            // 100 ms period. For example, 2350 ms elapsed with a duration of 1000
                            // shows time 350.
                            m.setTime((int) ((frameStart - start) % Math.max(100, m.duration())));
                            float imageScale = Math.min(128f / m.width(), 128f / m.height());
                            canvas.translate((128f - m.width() * imageScale) / 2f, (128f - m.height() * imageScale) / 2f);
                            canvas.scale(imageScale, imageScale);
                            m.draw(canvas, 0f, 0f, paint);
                        }
                        canvas.restoreToCount(saveCount);
                    }
                } finally {
                    if (canvas != null) holder.unlockCanvasAndPost(canvas);
                }
                // Aims for one frame per 100 ms. A frame that took 30 ms sleeps 70 ms, and a slow
                // frame still sleeps at least 10 ms.
                Thread.sleep(Math.max(10, 100 - (SystemClock.uptimeMillis() - frameStart)));
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag after cancel(true).
            Thread.currentThread().interrupt();
        } catch (RuntimeException ignored) {
            // Render failures go to the main thread, which stops only if this loop's generation is
            // still current.
            post(() -> onRenderError(generation));
        } finally {
            // Stops an animated drawable started above, however the loop ended.
            if (d instanceof Animatable) ((Animatable) d).stop();
        }
    }

    private void onRenderError(int generation) {
        if (generation == loadGeneration) stopAnimation();
    }

    private void startLoad(boolean wantMovie) {
        // Returns while another load is pending or nothing is selected. Only onAvatarLoaded, reset
        // or stopAnimation clear loading.
        if (loading || currentAvatar.isEmpty()) return;
        loading = true;
        int generation = ++loadGeneration;
        // Fields are copied so later selection changes cannot alter the queued task; the
        // generation tag then decides whether its result is used.
        String id = currentAvatar;
        String folder = assetFolder;
        File file = customFile;
        Context context = getContext().getApplicationContext();
        loadExecutor.execute(() -> decodeAvatar(generation, wantMovie, file, context, folder, id));
    }

    private void refreshAvatar() {
        // A null selection follows the saved preference. If the resolved value changes, everything
        // is reset, and updateState loads the static image first.
        String value = selectedAvatar == null ? loadSavedAvatar(getContext()) : selectedAvatar;
        if (!value.equals(currentAvatar)) {
            reset();
            currentAvatar = value;
        }
        updateState();
    }

    static void setSavedAvatar(Context context, String value) {
        // Stores the normalized id, so unknown values are saved as "cube". Attached views react
        // through their preference listener.
        new DeviceRepository(context).getPreferences().edit().putString(avatarPrefKey, normalizeAvatar(value)).apply();
    }

    static String loadSavedAvatar(Context context) {
        // Missing or unknown stored values come back as the first id.
        return normalizeAvatar(new DeviceRepository(context).getPreferences().getString(avatarPrefKey, AVATAR_IDS[0]));
    }

    static String normalizeAvatar(String value) {
        for (String id : AVATAR_IDS) if (id.equals(value)) return id;
        return AVATAR_IDS[0];
    }
}
