/*
 * Draws one or two fixed 90-degree ring segments around the centre of the view, tinted with the
 * theme accent at a percentage opacity. Callers place a focus arc and an optional secondary arc as
 * angle offsets from the top or bottom of the ring through setArcState, and each setter requests a
 * redraw. The public static helpers compute geometry, icon sizes, step direction and animation
 * offsets without a view instance. Failures while resolving the colour or drawing are caught,
 * falling back to the default colour or leaving the frame undrawn.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public final class RingGaugeView extends View {
    private static final int DEFAULT_COLOR = 0xFF2F6FE4;

    /** 弧段固定为 90°。 */
    public static final float SWEEP_DEGREES = 90f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private boolean focusBottom;
    /**
     * Opacity of the arcs as a percentage from 0 to 100, applied on top of the ring colour.
     */
    private int shellAlpha = 60;
    private int ringColor = DEFAULT_COLOR;

    /** 焦点弧与次弧的中心偏移角度及透明度。 */
    private float focusAngle, focusAlpha = 1f, secondaryAngle, secondaryAlpha;

    public RingGaugeView(Context context) { super(context); init(); }
    public RingGaugeView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public RingGaugeView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    /** @param bottom true 为底部，false 为顶部。 */
    public void setFocusBottom(boolean bottom) {
        if (focusBottom == bottom) return;
        focusBottom = bottom;
        invalidate();
    }

    /** 等同于 {@link #setFocusBottom(boolean)}。 */
    public void setHalfRing(boolean bottom) { setFocusBottom(bottom); }
    public void setItemCount(int itemCount) { invalidate(); }
    public void setSelectedIndex(int selectedIndex) { invalidate(); }

    public void setArcState(float focusAngle, float focusAlpha, float secondaryAngle, float secondaryAlpha) {
        this.focusAngle = focusAngle;
        this.focusAlpha = clamp01(focusAlpha);
        this.secondaryAngle = secondaryAngle;
        this.secondaryAlpha = clamp01(secondaryAlpha);
        invalidate();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        try { ringColor = ThemeColors.getAccentColor(getContext()); }
        catch (Throwable ignored) { ringColor = DEFAULT_COLOR; }
        setWillNotDraw(false);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try { drawRing(canvas); } catch (Throwable ignored) {}
    }

    private void drawRing(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        Geometry g = computeGeometry(width, height, focusBottom, getResources().getDisplayMetrics().density);
        // The stroke is at least 36 dp and is centred half a stroke outside the inner radius, so
        // its inner edge sits on innerRadius and a band thinner than 36 dp grows outward.
        float stroke = Math.max(dp(36), g.outerRadius - g.innerRadius), radius = g.innerRadius + stroke / 2f;
        bounds.set(g.centerX - radius, g.centerY - radius, g.centerX + radius, g.centerY + radius);
        paint.setStrokeWidth(stroke);
        drawArc(canvas, focusAngle, focusAlpha);
        // The secondary arc is skipped when nearly transparent; drawArc applies the same 0.02
        // cut-off to the focus arc.
        if (secondaryAlpha > 0.02f) drawArc(canvas, secondaryAngle, secondaryAlpha);
    }

    private void drawArc(Canvas canvas, float centerAngle, float globalMul) {
        if (globalMul <= 0.02f) return;
        // Angles follow Canvas, clockwise from three o'clock, so with the focus at the bottom an
        // offset of 0 draws from 45 to 135 degrees.
        float start = startAngle(focusBottom, SWEEP_DEGREES) + centerAngle;
        int color = withAlphaPercent(ringColor, shellAlpha);
        // The alpha byte from shellAlpha is scaled by the arc's multiplier: at 60% the byte is
        // 153, and a multiplier of 0.5 gives 77.
        int alpha = Math.round((((color >>> 24) & 0xFF) * globalMul));
        paint.setColor((color & 0x00FFFFFF) | (alpha << 24));
        canvas.drawArc(bounds, start, SWEEP_DEGREES, false, paint);
    }

    public static final class Geometry {
        public final float centerX, centerY, outerRadius, middleRadius, innerRadius;
        public final boolean focusBottom;
        Geometry(float centerX, float centerY, float outerRadius, float middleRadius, float innerRadius, boolean focusBottom) {
            this.centerX = centerX; this.centerY = centerY; this.outerRadius = outerRadius;
            this.middleRadius = middleRadius; this.innerRadius = innerRadius; this.focusBottom = focusBottom;
        }
    }

    /** 外径、中线和内径一次性求出；所有弧共用同一组绝对 Rect。 */
    public static Geometry computeGeometry(int width, int height, boolean focusBottom, float density) {
        // At density 2, a 400 by 300 view gives centre (200, 150), outer 141, inner 73.32 and
        // middle 107.16; the fallback applies only when less than 8 dp would remain between the
        // ring and the side edges.
        float cx = width / 2f, cy = height / 2f;
        float outer = Math.min(width, height) * 0.47f;
        if (cx - outer < 8f * density) outer = Math.max(48f * density, cx - 8f * density);
        float inner = outer * 0.52f;
        return new Geometry(cx, cy, outer, (outer + inner) * 0.5f, inner, focusBottom);
    }

    /** 按半径与张角求弦长的 78%，限制在 [minSize, maxSize] 内。 */
    public static int chordSize(float radius, float sweepDegrees, float minSize, float maxSize) {
        // Sweeps below 10 degrees are raised to 10; radius 100 with a 90-degree sweep gives 200 ×
        // sin 45° × 0.78 ≈ 110.
        float size = radius * 2f * (float) Math.sin(Math.toRadians(Math.max(10f, sweepDegrees) / 2f)) * 0.78f;
        if (size < minSize) return Math.round(minSize);
        if (size > maxSize) return Math.round(maxSize);
        return Math.round(size);
    }

    /**
     * Returns +1 or -1 for the shorter way round a circular list: current 1 and target 4 of 5
     * items gives a forward distance of 3, more than half, so -1; an exact half goes forward.
     */
    public static int shortestStep(int currentIndex, int targetIndex, int itemCount) {
        int count = Math.max(1, itemCount);
        if (count <= 1) return 0;
        int signed = ((targetIndex - currentIndex) % count + count) % count;
        if (signed == 0) return 0;
        return signed > count / 2 ? -1 : 1;
    }

    public static float proximity(float signedOffsetKind) {
        // Falls from 1 at zero offset to 0 at one full sweep in either direction; an offset of 45
        // gives 0.5.
        return clamp01(1f - Math.abs(signedOffsetKind) / SWEEP_DEGREES);
    }

    private static float clamp01(float value) { return value < 0f ? 0f : (value > 1f ? 1f : value); }

    public static float startAngle(boolean focusBottom, float sweep) {
        return (focusBottom ? 90f : 270f) - sweep / 2f;
    }
    /** 等同于 {@code startAngle(false, reservedSector)}。 */
    public static float startAngleFor(float reservedSector) { return startAngle(false, reservedSector); }

    public static float sweepAngle(boolean focusBottom, int itemCount) { return SWEEP_DEGREES; }
    public static float reverseOffset(int itemCount, float progress) {
        return -itemCount * SWEEP_DEGREES * clamp01(progress);
    }
    /**
     * With 3 items and progress 0.25 this gives 202.5 degrees, shrinking to 0 as progress reaches
     * 1, while reverseOffset moves the other way.
     */
    public static float animatedOffset(int itemCount, float progress) {
        return itemCount * SWEEP_DEGREES * (1f - clamp01(progress));
    }

    public static int withAlphaPercent(int color, int percent) {
        // The percent maps to a 0–255 alpha byte that replaces the colour's own alpha: 60 becomes
        // 153.
        int factor = Math.max(0, Math.min(255, percent * 255 / 100));
        return (color & 0x00FFFFFF) | (factor << 24);
    }

    private float dp(float dp) { return dp * getResources().getDisplayMetrics().density; }

    public void setShellAlpha(int alpha) {
        int clamped = Math.max(0, Math.min(100, alpha));
        if (shellAlpha == clamped) return;
        shellAlpha = clamped; invalidate();
    }

    public void fadeIn() {
        // Cancelling first stops a running fade, so repeated calls restart at 0.88 and ease to
        // full opacity over 140 ms.
        animate().cancel();
        try { setAlpha(0.88f); animate().alpha(1f).setDuration(140).start(); }
        catch (Throwable ignored) { setAlpha(1f); }
    }
}
