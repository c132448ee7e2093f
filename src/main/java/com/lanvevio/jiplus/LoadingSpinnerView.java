/*
 * Custom view that draws a fixed set of rings plus three short arcs whose start angle rotates. A
 * single runnable reposts itself every 32 ms while the view is shown and animations are enabled,
 * each run advancing the angle by 0.45 degrees and redrawing; the scheduled flag keeps a second
 * post from being queued. Detaching or hiding removes the pending post, and attaching rereads the
 * system animator scale before restarting.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

public final class LoadingSpinnerView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private boolean animationsEnabled = true;
    private float angle;
    private boolean scheduled;
    private final Runnable spinRunnable = new Runnable() {
        @Override public void run() {
            scheduled = false;
            if (!isShown() || !animationsEnabled) return;
            // At 0.45 degrees per 32 ms frame the arcs turn about 14 degrees a second, a full turn
            // every 800 frames; the modulo keeps angle within 0 to 360.
            angle = (angle + 0.45F) % 360F;
            invalidate();
            scheduleFrame();
        }
    };

    public LoadingSpinnerView(Context context, AttributeSet attributes) {
        super(context, attributes);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        setWillNotDraw(false);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshAnimationScale();
        scheduleFrame();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(spinRunnable);
        scheduled = false;
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;
        // Sizes derive from the smaller half-dimension less 8: a 200 by 200 view gives outer 92,
        // an accent ring of radius about 38.6, and guide rings at about 23.9, 38.6, 53.4 and 68.1.
        float outer = Math.min(cx, cy) - 8F;
        if (outer <= 0F) return;
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        trackPaint.setColor(0x55FE712A);
        trackPaint.setStrokeWidth(outer * 0.07F);
        canvas.drawCircle(cx, cy, outer * 0.42F, trackPaint);
        trackPaint.setColor(dark ? 0x28FFFFFF : 0x72FFFFFF);
        for (int i = 0; i < 4; i++) {
            float radius = outer * (0.26F + (i * 0.16F));
            trackPaint.setStrokeWidth(i == 0 ? 3F : 1.6F);
            canvas.drawCircle(cx, cy, radius, trackPaint);
        }
        arcPaint.setColor(0xE6FE712A);
        // The arc stroke is at least 6; outer times 0.035 only wins once outer exceeds about 171.
        arcPaint.setStrokeWidth(Math.max(6F, outer * 0.035F));
        arcBounds.set(cx - outer * 0.42F, cy - outer * 0.42F,
                cx + outer * 0.42F, cy + outer * 0.42F);
        canvas.drawArc(arcBounds, angle, 42F, false, arcPaint);
        canvas.drawArc(arcBounds, angle + 150F, 16F, false, arcPaint);
        canvas.drawArc(arcBounds, angle + 246F, 28F, false, arcPaint);
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isShown()) scheduleFrame();
        else { removeCallbacks(spinRunnable); scheduled = false; }
    }

    /**
     * A zero animator duration scale disables spinning; if the setting cannot be read, the scale
     * stays 1 and spinning continues.
     */
    private void refreshAnimationScale() {
        float scale = 1F;
        try {
            scale = Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1F);
        } catch (Throwable ignored) { }
        animationsEnabled = scale > 0F;
    }

    private void scheduleFrame() {
        if (scheduled || !isShown() || !animationsEnabled) return;
        scheduled = true;
        postDelayed(spinRunnable, 32L);
    }
}
