/*
 * A color picker that draws a hue/saturation disc and lets the user drag a thumb across it,
 * keeping the color as hue, saturation and value fields. The disc is pre-rendered into a bitmap
 * sized in onSizeChanged. The bitmap is freed on detach and rebuilt on the next attach or resize.
 * Value is not baked into the bitmap; it is drawn as a dark overlay on each frame. Every change
 * reaches the listener through notifyListener, with fromUser set only for touch input.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public final class RgbWheelView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color, boolean fromUser);
    }

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnColorChangedListener listener;
    private Bitmap wheelBitmap;
    private float hue = 210f;
    private float saturation = 0.85f;
    private float value = 1f;
    private float centerX;
    private float centerY;
    /**
     * The center and radius in px are set in onSizeChanged; radius stays 0 until the first size is
     * known.
     */
    private float radius;

    public RgbWheelView(Context context) {
        super(context);
        initPaints();
    }

    public RgbWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RgbWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = clamp(hsv[1], 0f, 1f);
        // Value has a floor of 0.15, so setting black yields a dim color, and getColor then
        // differs from the argument.
        value = clamp(hsv[2], 0.15f, 1f);
        invalidate();
        notifyListener(false);
    }

    public int getColor() {
        return Color.HSVToColor(new float[] {hue, saturation, value});
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        float nextValue = clamp(value, 0.15f, 1f);
        // Changes under 0.001 are ignored, so repeated calls from a slider neither redraw nor
        // notify.
        if (Math.abs(nextValue - this.value) < 0.001f) {
            return;
        }
        this.value = nextValue;
        invalidate();
        notifyListener(false);
    }

    public void setListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w * 0.5f;
        centerY = h * 0.5f;
        // The disc uses 92% of the shorter side, which leaves a margin for the ring and the thumb
        // at the edge.
        radius = Math.min(w, h) * 0.46f;
        buildWheelBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (wheelBitmap != null) {
            canvas.drawBitmap(wheelBitmap, centerX - radius, centerY - radius, bitmapPaint);
            // Darkens the disc by value: at 0.5 the overlay alpha is round(0.5 * 180) = 90, and at
            // the 0.15 floor it is 153.
            if (value < 0.999f) {
                int shadeAlpha = Math.round((1f - value) * 180f);
                shadePaint.setColor(Color.argb(shadeAlpha, 0, 0, 0));
                canvas.drawCircle(centerX, centerY, radius, shadePaint);
            }
        }

        canvas.drawCircle(centerX, centerY, radius, ringPaint);
        // Subtracting 90 degrees puts hue 0 at the top instead of the right. Saturation 1 puts the
        // thumb on the rim, and 0 puts it at the center.
        double hueRadians = Math.toRadians(hue - 90f);
        float distance = radius * saturation;
        float thumbX = centerX + (float) Math.cos(hueRadians) * distance;
        float thumbY = centerY + (float) Math.sin(hueRadians) * distance;
        thumbFillPaint.setColor(getColor());
        float thumbRadius = dpToPx(16f);
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbFillPaint);
        // Draws a white 3.5 dp stroke and then a thinner translucent dark ring just outside it.
        // The paint is reset to white and 3.5 dp afterwards, so the next frame starts the same
        // way.
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbStrokePaint);
        thumbStrokePaint.setColor(0x66000000);
        thumbStrokePaint.setStrokeWidth(dpToPx(1.5f));
        canvas.drawCircle(thumbX, thumbY, thumbRadius + dpToPx(1f), thumbStrokePaint);
        thumbStrokePaint.setColor(Color.WHITE);
        thumbStrokePaint.setStrokeWidth(dpToPx(3.5f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        float distance = (float) Math.hypot(dx, dy);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down more than 10 dp outside the rim is declined, so this view receives no
                // later moves of that gesture.
                if (distance > radius + dpToPx(10f)) {
                    return false;
                }
                // Stops a scrolling parent from taking the drag. It is released again on up or
                // cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: a touch down also picks the color under the finger
            case MotionEvent.ACTION_MOVE:
                // This is the inverse of the thumb math. A touch straight right gives atan2 0 + 90
                // = hue 90, and straight up gives -90 + 90 = 0. Negative results are wrapped by
                // adding 360, and the modulo keeps the hue below 360.
                hue = (float) Math.toDegrees(Math.atan2(dy, dx)) + 90f;
                if (hue < 0f) {
                    hue += 360f;
                }
                hue %= 360f;
                // Distance over radius is clamped, so touches beyond the rim read as full
                // saturation. The max with 1 avoids dividing by a zero radius.
                saturation = clamp(distance / Math.max(1f, radius), 0f, 1f);
                invalidate();
                notifyListener(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds only when a size is already known; otherwise onSizeChanged builds it.
        if (wheelBitmap == null && radius > 0f) {
            buildWheelBitmap();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (wheelBitmap != null) {
            // onSizeChanged or the next attach builds a new bitmap.
            wheelBitmap.recycle();
            wheelBitmap = null;
        }
    }

    private void initPaints() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dpToPx(3f));
        ringPaint.setColor(0xFFE8E4DC);
        thumbFillPaint.setStyle(Paint.Style.FILL);
        thumbStrokePaint.setStyle(Paint.Style.STROKE);
        thumbStrokePaint.setStrokeWidth(dpToPx(3.5f));
        thumbStrokePaint.setColor(Color.WHITE);
        shadePaint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
        setClickable(true);
    }

    private void buildWheelBitmap() {
        // At least 2 px, because Bitmap.createBitmap rejects a zero size while radius is still 0.
        int size = Math.max(2, Math.round(radius * 2f));
        if (wheelBitmap != null) {
            wheelBitmap.recycle();
            wheelBitmap = null;
        }
        wheelBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wheelBitmap);
        float center = size * 0.5f;
        float outer = center - 1f;
        Paint shellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The sweep starts and ends at red, so the seam at 360 degrees matches. The -90 rotation
        // moves red to the top, which matches hue 0 in onDraw and onTouchEvent.
        shellPaint.setShader(new SweepGradient(
                center,
                center,
                new int[] {
                        0xFFFF0000,
                        0xFFFFFF00,
                        0xFF00FF00,
                        0xFF00FFFF,
                        0xFF0000FF,
                        0xFFFF00FF,
                        0xFFFF0000
                },
                null));
        canvas.save();
        canvas.rotate(-90f, center, center);
        canvas.drawCircle(center, center, outer, shellPaint);
        canvas.restore();

        Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // White at the center, fading to transparent at the rim, lowers saturation toward the
        // middle and approximates saturation = distance over radius.
        whitePaint.setShader(new RadialGradient(
                center,
                center,
                outer,
                new int[] {0xFFFFFFFF, 0x00FFFFFF},
                new float[] {0f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(center, center, outer, whitePaint);
    }

    private void notifyListener(boolean fromUser) {
        if (listener != null) {
            listener.onColorChanged(getColor(), fromUser);
        }
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
