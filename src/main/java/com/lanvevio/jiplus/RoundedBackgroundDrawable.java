/*
 * Paints a background clipped to a rounded rectangle: either a themed backdrop drawable or a
 * decoded photo bitmap scaled to the bounds, then a translucent tint, then an optional overlay
 * drawn outside the clip. create() picks light or dark from the night-mode bits of a themed
 * context. One decoded bitmap per mode is cached in static fields and shared by all instances.
 * Child drawables receive their bounds through onBoundsChange.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class RoundedBackgroundDrawable extends Drawable {
    private static Bitmap cachedLightBitmap;
    private static Bitmap cachedDarkBitmap;
    private final Bitmap background;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final Drawable backgroundDrawable;
    private final Drawable overlayDrawable;
    private final float cornerRadius;

    static Drawable create(Context context) {
        Context themed = ThemeColors.themedContext(context);
        boolean dark = themed != null
                && (themed.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // A cached bitmap is reused until it is recycled. The bitmap is decoded even when a
        // shell-styled backdrop will replace it in draw.
        Bitmap source = dark ? cachedDarkBitmap : cachedLightBitmap;
        if (source == null || source.isRecycled()) {
            source = BitmapFactory.decodeResource(
                    themed.getResources(), R.drawable.bg_stage_photo);
            if (dark) cachedDarkBitmap = source; else cachedLightBitmap = source;
        }
        // The radius is 20 dp converted to pixels; a density of 2 gives 40 px.
        float radius = 20f * themed.getResources().getDisplayMetrics().density;
        // Shell-styled themes draw the DrawableFactory backdrop in place of the bitmap and add a
        // glass-card overlay.
        boolean ambient = DrawableFactory.isShellStyled(themed);
        Drawable backdrop = ambient ? DrawableFactory.createBackdropDrawable(themed, dark) : null;
        Drawable overlay = ambient ? DrawableFactory.createGlassCard(themed, radius, dark) : null;
        return new RoundedBackgroundDrawable(source, radius,
                dark ? 0x80202838 : 0x3AFFFFFF, backdrop, overlay);
    }

    private RoundedBackgroundDrawable(
            Bitmap background,
            float cornerRadius,
            int tintColor,
            Drawable backgroundDrawable,
            Drawable overlayDrawable) {
        this.background = background;
        this.cornerRadius = cornerRadius;
        this.backgroundDrawable = backgroundDrawable;
        this.overlayDrawable = overlayDrawable;
        tintPaint.setColor(tintColor);
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());
        if (bounds.isEmpty()) return;
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // Restoring to this save count after the clip means neither the overlay nor the caller's
        // later drawing is clipped.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        if (backgroundDrawable != null) backgroundDrawable.draw(canvas);
        else if (background != null && !background.isRecycled()) {
            // A null source rectangle scales the whole bitmap to the bounds without keeping its
            // aspect ratio.
            canvas.drawBitmap(background, null, bounds, bitmapPaint);
        }
        // The tint covers whichever background was drawn and stays inside the rounded clip.
        canvas.drawRect(bounds, tintPaint);
        canvas.restoreToCount(save);
        if (overlayDrawable != null) overlayDrawable.draw(canvas);
    }

    /**
     * Child drawables get the same bounds here because draw() never sets them; the bitmap path
     * reads getBounds() itself.
     */
    @Override protected void onBoundsChange(Rect bounds) { super.onBoundsChange(bounds); if (backgroundDrawable != null) backgroundDrawable.setBounds(bounds); if (overlayDrawable != null) overlayDrawable.setBounds(bounds); }
    /**
     * Alpha and the color filter reach only the bitmap paint; the tint and the child drawables
     * ignore them.
     */
    @Override public void setAlpha(int alpha) { bitmapPaint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { bitmapPaint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * -1 reports no intrinsic size, so the drawable takes whatever bounds its host gives it.
     */
    @Override public int getIntrinsicWidth() { return -1; }
    @Override public int getIntrinsicHeight() { return -1; }
    @Override public int getMinimumWidth() { return 0; }
    @Override public int getMinimumHeight() { return 0; }
}
