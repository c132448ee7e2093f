package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Decorative view drawn entirely in code. It has no state beyond the reused paint and rect.
 */
public final class SidandeLightArt extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SidandeLightArt(Context context) {
        super(context);
    }

    public SidandeLightArt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;

        // X and Y scale separately, so a view that is not 2:1 stretches the drawing.
        float viewScale = width / 600f;
        float viewScaleY = height / 300f;

        // Drawing is authored on a 600x300 canvas and scaled to the view.
        canvas.save();
        canvas.scale(viewScale, viewScaleY);

        // ── Background ──
        paint.setShader(new LinearGradient(
            0, 0, 600, 300,
            new int[]{0xFF102036, 0xFF12304A, 0xFF1B3D59},
            null, Shader.TileMode.CLAMP
        ));
        rect.set(0, 0, 600, 300);
        // This fill uses the paint without resetting it. It depends on the previous frame leaving
        // the style at FILL.
        canvas.drawRoundRect(rect, 24, 24, paint);
        paint.setShader(null);

        // ── Body (rotated -21°) ──
        float pivotX = 300f, pivotY = 150f;
        // Rotates about the canvas centre. Everything drawn until restore is tilted.
        canvas.rotate(-21, pivotX, pivotY);

        // Rounded outer frame (multi-layer bezel)
        drawRoundBlock(canvas, 38, 84, 560, 222, 70, 0x1837E2F7);
        drawRoundBlock(canvas, 46, 91, 554, 215, 64, 0x2B43DFF5);
        drawRoundBlock(canvas, 56, 100, 545, 206, 54, 0x5D7BD9ED);

        // Vertical gradient bar
        paint.setShader(new LinearGradient(
            0, 105, 0, 205,
            new int[]{0xFFABC9D7, 0xFF4E9EBC, 0xFF1D4D70, 0xFF071B2F},
            null, Shader.TileMode.CLAMP
        ));
        rect.set(63, 105, 537, 201);
        canvas.drawRoundRect(rect, 48, 48, paint);
        paint.setShader(null);

        drawRoundBlock(canvas, 222, 117, 525, 189, 38, 0x74B7FAFF);
        drawRoundBlock(canvas, 229, 122, 517, 183, 32, 0xFF5ADFF2);
        drawRoundBlock(canvas, 240, 127, 510, 170, 26, 0xFFA4F7FD);

        drawRoundBlock(canvas, 70, 110, 234, 196, 43, 0xFF101A26);
        drawRoundBlock(canvas, 92, 121, 157, 146, 5, 0xFF050C14);

        // "HSI" text
        paint.setColor(0xFFA4E7F2);
        // The size is in canvas units, so the text scales with the view.
        paint.setTextSize(15);
        paint.setTypeface(Typeface.MONOSPACE);
        canvas.drawText("HSI", 103, 139, paint);

        // Dial ring
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7);
        paint.setColor(0xFF596D7E);
        canvas.drawCircle(183, 153, 36, paint);
        // Must end in FILL so the next frame's background is filled rather than outlined.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF263442);
        canvas.drawCircle(183, 153, 31, paint);
        paint.setColor(0xFF3D4C5D);
        canvas.drawCircle(183, 153, 22, paint);

        canvas.restore();
    }

    private void drawRoundBlock(Canvas canvas, float left, float top, float right, float bottom, float radius, int color) {
        // Resetting clears text size, typeface and stroke. The text and dial are therefore styled
        // after the last block is drawn.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
