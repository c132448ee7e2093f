package com.lanvevio.jiplus;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class BurstView extends View {
    interface BattleListener {
        void onCombo(int combo);
        void onChargeChanged(int charge);
        void onFinish();
        void onAngleChanged(int angle);
        void onDragged(int delta);
        void onReset();
        void onProgress(int current, int total);
    }

    private static final int DEFAULT_PADDING = 8;
    private static final int BG_COLOR = 0xFF121418;
    private static final int[] PALETTE = {0xFFFF5A5A, 0xFFFFD066, 0xFF7EC8FF, 0xFFFF9A3A, 0xFFFFF6D8};

    private Bitmap frameBitmap;
    private Bitmap overlayBitmap;
    private int selectedIndex;
    private int hoveredIndex;
    private Bitmap bgBitmap;
    private Bitmap ammoBitmap;
    private Bitmap popupBitmap;
    private GameState animState;
    private float bitmapY;
    private float bitmapWidth;
    private float bitmapHeight;
    private GameLayout gameLayout;
    private float gridLeft;
    private float gridTop;
    private float cellWidth;
    private float cellHeight;
    private float cellGap;
    private Bitmap baseBitmap2;
    private float touchX;
    private Bitmap ghostBitmap;
    private float touchY;
    private float pulse;
    private Bitmap flashBitmap;
    private Bitmap panelTexture;
    private float centerX2;
    private Bitmap crackBitmap;
    private float centerY2;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint bitmapPaint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final PorterDuffXfermode addMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    private final RectF arcRect = new RectF();
    private final Path path = new Path();
    private final List<float[]> particles = new ArrayList<>();
    private final List<float[]> bursts = new ArrayList<>();
    private final List<float[]> sparks = new ArrayList<>();
    private final List<float[]> trails = new ArrayList<>();
    /**
     * This array holds the enemy draw order built in drawScene2.
     */
    private int[] angleHistory = new int[32];
    private final Bitmap[] spriteBitmaps = new Bitmap[BurstView.SPRITE_IDS.length];
    /**
     * 50 gives an even mix of rain and wind.
     */
    private int alphaLevel = 50;
    private final int gameMode;
    private final boolean compact;
    private final int variant;

    private void drawBackground(Canvas canvas, float w, float h) {
        // strength and calm always sum to 1. The default of 50 gives 0.5 each, which yields 53
        // rain streaks and 13 wave lines.
        float strength = alphaLevel / 100f;
        float calm = (100 - alphaLevel) / 100f;
        fillPaint.setShader(new LinearGradient(0, 0, 0, h, 0xFF141A24, 0xFF07090E, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, fillPaint);
        fillPaint.setShader(null);
        fillPaint.setShader(new RadialGradient(w * 0.18f, h * 0.22f, Math.min(w, h) * 0.35f, 0x33FFE8B0, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawCircle(w * 0.18f, h * 0.22f, Math.min(w, h) * 0.32f, fillPaint);
        fillPaint.setShader(null);
        long tick = SystemClock.uptimeMillis();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        int rainCount = 18 + (int) (70 * calm);
        for (int i = 0; i < rainCount; i++) {
            // Math.max(8, ...) keeps the modulo divisor non-zero while the view has no size yet,
            // since a long modulo by zero throws.
            float rx = ((i * 137 + tick / 8) % (int) Math.max(8, w));
            float ry = ((i * 89 + tick / 5) % (int) Math.max(8, h));
            float len = 14 + (i % 5) * 3 + 26 * calm;
            float width = 1.6f + 1.4f * calm;
            strokePaint.setStrokeWidth(width);
            strokePaint.setColor(Color.argb(90 + (int) (calm * 70), 170, 200, 230));
            canvas.drawLine(rx, ry, rx + 18 * strength, ry + len, strokePaint);
        }
        strokePaint.setStrokeWidth(2.2f);
        int waveCount = 8 + (int) (10 * strength);
        for (int i = 0; i < waveCount; i++) {
            float y = h * 0.28f + i * h * 0.06f;
            float drift = (float) Math.sin(tick / 160.0 + i) * (18 + 28 * strength);
            strokePaint.setColor(Color.argb(80 + (int) (90 * strength), 190, 220, 200));
            canvas.drawLine(w * 0.08f + drift, y, w * 0.92f + drift * 0.4f, y - 6 - 10 * strength, strokePaint);
        }
        fillPaint.setColor(0xFF10141A);
        // The border bands are drawn after the rain and waves so that the effects stay inside the
        // frame.
        canvas.drawRect(0, 0, dp(18), h, fillPaint);
        canvas.drawRect(w - dp(18), 0, w, h, fillPaint);
        canvas.drawRect(0, 0, w, dp(14), fillPaint);
        canvas.drawRect(0, h - dp(22), w, h, fillPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(scaleText(compact ? 20 : 26));
        textPaint.setColor(0xFF7EC8FF);
        // Rain is shown as 100 minus alphaLevel and wind as alphaLevel, matching calm and
        // strength.
        canvas.drawText("雨声 " + (100 - alphaLevel) + "%", w * 0.28f, compact ? dp(40) : dp(52), textPaint);
        textPaint.setColor(0xFFA8E0C8);
        canvas.drawText("风声 " + alphaLevel + "%", w * 0.72f, compact ? dp(40) : dp(52), textPaint);
        textPaint.setFakeBoldText(false);
        if (!compact) {
            textPaint.setTextSize(scaleText(16));
            textPaint.setColor(0xFFE8E8E8);
            canvas.drawText("拧旋钮混合窗外的雨和风", w / 2f, h - dp(8), textPaint);
        }
    }

    // 逻辑坐标以 560 为高度换算到屏幕
    private float toScreenY(float value, float screenHeight) {
        // Logical y runs from 0 to 560. With a fitted bitmap it maps into the bitmap's vertical
        // span; otherwise it maps into the whole view. Example: value 280, bitmapY 100,
        // bitmapHeight 800 gives 500.
        if (bitmapHeight > 1.0f) {
            return bitmapY + value / 560f * bitmapHeight;
        }
        return value / 560f * screenHeight;
    }

    private void drawBlendedBitmap(Canvas canvas, Bitmap bitmap, float cx, float cy, float w, float h, float angle, int alpha, int color) {
        drawBitmapTransformed(canvas, bitmap, cx, cy, w, h, angle, alpha, color, true);
    }

    private void drawParticles(Canvas canvas) {
        int glowAlpha = compact ? 10 : 14;
        for (float[] p : bursts) {
            // p[3] picks a palette colour modulo its length, so it must not be negative.
            drawBurst(canvas, p[0], p[1], p[2], PALETTE[(int) p[3] % PALETTE.length], p[4], (int) p[5] + 31, glowAlpha);
        }
        float baseSize = compact ? 18f : Math.max(26f, dp(28));
        for (float[] p : particles) {
            // p[4] is the opacity, clamped at 0. Particles at or below 0.02 are skipped entirely.
            float a = Math.max(0f, p[4]);
            if (a <= 0.02f) {
                continue;
            }
            int color = PALETTE[(int) p[5] % PALETTE.length];
            // Only arrays of 15 or more entries carry a type in p[14]; shorter ones count as type
            // 0.
            int type = p.length >= 15 ? (int) p[14] : 0;
            // atan2 gives 0 for motion along +x. The 90-degree offset lines the tall type-3
            // sprite's long axis up with the velocity in p[2], p[3].
            float heading = (float) Math.toDegrees(Math.atan2(p[3], p[2])) + 90f;
            int alpha = (int) (255 * a);
            if (type == 3) {
                drawBlendedBitmap(canvas, ghostBitmap, p[0], p[1], compact ? 10 : 18, compact ? 42 : 86, heading, alpha, 0xFFFFB45A);
                // The parity of the integer x + y picks about half of the type-3 particles for the
                // extra glow. Because it changes as they move, the glow flickers.
                if ((((int) (p[0] + p[1])) & 1) == 0) {
                    drawBlendedBitmap(canvas, baseBitmap2, p[0], p[1], baseSize * 0.7f, baseSize * 0.7f, 0f, (int) (200 * a), 0xFFFFE8B0);
                }
            } else {
                if (type == 1) {
                    drawBlendedBitmap(canvas, baseBitmap2, p[0], p[1], baseSize, baseSize, 0f, alpha, color);
                } else {
                    drawBlendedBitmap(canvas, baseBitmap2, p[0], p[1], baseSize * (type == 2 ? 1.15f : 0.9f), baseSize * (type == 2 ? 1.15f : 0.9f), 0f, alpha, color);
                }
            }
            fillPaint.setShader(null);
            fillPaint.setColor(Color.argb(Math.min(255, (int) (a * 220)), Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawCircle(p[0], p[1], type == 3 ? (compact ? 3.2f : 5.5f) : (compact ? 2.4f : 4.2f), fillPaint);
        }
    }

    private void drawBitmapTransformed(Canvas canvas, Bitmap bitmap, float cx, float cy, float w, float h, float angle, int alpha, int color, boolean useFilter) {
        if (bitmap == null || alpha <= 4 || w < 2 || h < 2) {
            return;
        }
        // useFilter selects the additive transfer mode, not a colour filter.
        bitmapPaint.setXfermode(useFilter ? addMode : null);
        bitmapPaint.setAlpha(Math.max(0, Math.min(255, alpha)));
        // A colour of 0 means no tint. Any other colour is forced opaque before the multiply, so
        // only its RGB tints the sprite and the opacity comes from the paint alpha.
        bitmapPaint.setColorFilter(color != 0 ? new PorterDuffColorFilter(color | 0xff000000, PorterDuff.Mode.MULTIPLY) : null);
        matrix.reset();
        // The order is scale to the target size, centre on the origin, rotate, then move to (cx,
        // cy), so the rotation turns about the sprite's centre. Swapping these steps would rotate
        // it about a corner.
        matrix.postScale(w / bitmap.getWidth(), h / bitmap.getHeight());
        matrix.postTranslate(-w / 2f, -h / 2f);
        if (angle != 0f) {
            matrix.postRotate(angle);
        }
        matrix.postTranslate(cx, cy);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        // The paint is shared by every caller, so the xfermode, filter and alpha are reset to keep
        // them from leaking into later draws.
        bitmapPaint.setXfermode(null);
        bitmapPaint.setColorFilter(null);
        bitmapPaint.setAlpha(255);
    }

    /**
     * Draws an extruded box whose side faces lean up and to the right by thickness. The right and
     * top faces are drawn before the front so the front covers their inner edges.
     */
    private void drawPanel(Canvas canvas, float left, float top, float right, float bottom, float thickness, boolean highlight) {
    fillPaint.setShader(null);
    final float height = bottom - top;

    // 右侧侧面
    path.reset();
    path.moveTo(right, top);
    path.lineTo(right + thickness, top - thickness);
    path.lineTo(right + thickness, bottom - thickness);
    path.lineTo(right, bottom);
    path.close();
    fillPaint.setColor(0xFF6A6460);
    canvas.drawPath(path, fillPaint);

    // 顶部侧面
    path.reset();
    path.moveTo(left, top);
    path.lineTo(left + thickness, top - thickness);
    path.lineTo(right + thickness, top - thickness);
    path.lineTo(right, top);
    path.close();
    fillPaint.setColor(0xFFB4AEA6);
    canvas.drawPath(path, fillPaint);

    // 正面贴图
    dstRect.set(left, top, right, bottom);
    if (panelTexture != null) {
        int bw = panelTexture.getWidth();
        int bh = panelTexture.getHeight();

        // 按面板位置在贴图中取一块，使各面板纹理错开
        int x = Math.abs((int) left * 13) % Math.max(1, bw / 3);
        int y = Math.abs((int) top * 9) % Math.max(1, bh / 3);
        srcRect.set(x, y, Math.min(bw, bw / 2 + x), Math.min(bh, bh / 2 + y));
        canvas.drawBitmap(panelTexture, srcRect, dstRect, bitmapPaint2);
    } else {
        fillPaint.setColor(0xFF8E8680);
        canvas.drawRect(dstRect, fillPaint);
    }

    // 正面高光
    fillPaint.setColor(0x33FFFFFF);
    canvas.drawRect(left, top, right, top + Math.max(3, height * 0.08f), fillPaint);

    // 正面阴影
    fillPaint.setColor(0x33000000);
    canvas.drawRect(left, bottom - Math.max(3, height * 0.10f), right, bottom, fillPaint);

    // 选中时的叠加贴图
    if (highlight && crackBitmap != null) {
        // A pulse of 0 gives alpha 140 and 1 gives 230. The alpha is reset afterwards because the
        // texture draw shares this paint.
        bitmapPaint2.setAlpha((int) (140 + 90 * pulse));
        canvas.drawBitmap(crackBitmap, null, dstRect, bitmapPaint2);
        bitmapPaint2.setAlpha(255);
    }

    // 边框
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(highlight ? dp(3) : dp(1));
    strokePaint.setColor(highlight ? 0xFFFFE08A : 0x55FFFFFF);
    arcRect.set(left, top, right, bottom);
    canvas.drawRect(arcRect, strokePaint);

    if (highlight) {
        drawBlendedBitmap(canvas, baseBitmap2,
                (left + right) / 2f, top - dp(6),
                dp(28), dp(28), 0, 180, 0xFFFFD066);
    }
}

    private void updateSparks() {
        // The loop walks backwards so that remove(i) does not skip the next element. p[8] is the
        // remaining life: from 1.0 it lasts about 46 frames when compact and about 72 otherwise. A
        // spark is also dropped once it falls 40 px below the view.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            float[] p = sparks.get(i);
            p[0] += p[2];
            p[1] += p[3];
            p[3] += compact ? 0.55f : 0.42f;
            p[2] *= 0.992f;
            p[4] += p[5];
            p[8] -= compact ? 0.022f : 0.014f;
            if (p[8] <= 0f || p[1] > getHeight() + 40) {
                sparks.remove(i);
            }
        }
    }

    private void drawCloud(Canvas canvas, float size) {
    fillPaint.setShader(new RadialGradient(
            centerX2 - size * 0.28f, centerY2 - size * 0.40f,
            size * 1.35f, 0xFFC47A38, 0xFF6A3A16, Shader.TileMode.CLAMP));

    // 主体椭圆
    arcRect.set(centerX2 - size * 1.22f, centerY2 - size * 0.78f, centerX2 + size * 1.22f, centerY2 + size * 0.86f);
    canvas.drawOval(arcRect, fillPaint);
    fillPaint.setShader(null);

    // 同心环纹
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(size * 0.034f);
    strokePaint.setColor(0x99602C10);
    for (int i = 0; i < 6; i++) {
        // The ring scale runs from 0.28 to 0.88. The largest ring spans 1.04 by 0.51 of size,
        // inside the 1.22 by 0.78 body.
        arcRect.set(centerX2 - size * (0.28f + i * 0.12f) * 1.18f, centerY2 - size * (0.28f + i * 0.12f) * 0.58f,
                centerX2 + size * (0.28f + i * 0.12f) * 1.18f, centerY2 + size * (0.28f + i * 0.12f) * 0.58f);
        canvas.drawOval(arcRect, strokePaint);
    }

    // 顶部圆角条
    fillPaint.setColor(0xFF3A2210);
    arcRect.set(centerX2 - size * 0.55f, centerY2 - size * 0.72f, centerX2 + size * 0.55f, centerY2 - size * 0.42f);
    canvas.drawRoundRect(arcRect, size * 0.12f, size * 0.12f, fillPaint);
    fillPaint.setColor(0xFF1A1008);
    arcRect.set(centerX2 - size * 0.42f, centerY2 - size * 0.66f, centerX2 + size * 0.42f, centerY2 - size * 0.50f);
    canvas.drawRoundRect(arcRect, size * 0.08f, size * 0.08f, fillPaint);

    // 右侧弧形
    path.reset();
    path.moveTo(centerX2 + size * 1.18f, centerY2);
    path.quadTo(centerX2 + size * 1.48f, centerY2 - size * 0.22f, centerX2 + size * 1.38f, centerY2 + size * 0.08f);
    path.quadTo(centerX2 + size * 1.28f, centerY2 + size * 0.28f, centerX2 + size * 1.05f, centerY2 + size * 0.12f);
    path.close();
    fillPaint.setColor(0xFF8A4E22);
    canvas.drawPath(path, fillPaint);

    // 高光
    fillPaint.setColor(0x33FFF0C8);
    arcRect.set(centerX2 - size * 0.85f, centerY2 - size * 0.62f, centerX2 - size * 0.10f, centerY2 - size * 0.18f);
    canvas.drawOval(arcRect, fillPaint);
}

    private void updateStreaks() {
        // The loop walks backwards for safe removal. Starting from 1.0, s[3] lasts about 36 frames
        // when compact and 63 otherwise, while s[2] grows by 1.2% each frame.
        for (int i = trails.size() - 1; i >= 0; i--) {
            float[] s = trails.get(i);
            s[3] -= compact ? 0.028f : 0.016f;
            s[2] *= 1.012f;
            if (s[3] <= 0f) {
                trails.remove(i);
            }
        }
    }

    private void drawScene2(Canvas canvas, float w, float h) {
    fillPaint.setColor(0xFF05070C);
    canvas.drawRect(0, 0, w, h, fillPaint);

    fitBitmap(w, h, bgBitmap);

    drawBitmapAt(canvas, bgBitmap);

    if (animState == null) {
        return;
    }
    if (bitmapWidth > 1.0f && bitmapHeight > 1.0f) {
        animState.setScale(bitmapWidth / bitmapHeight);
    }

    // The matching restore near the end tests the same condition, so bulletCooldown must not
    // change between the two checks or save and restore fall out of balance. The shake flips sign
    // on odd and even ticks and scales with the cooldown: a cooldown of 12 gives the full 7 px,
    // and 6 gives 3.5 px.
    if (animState.bulletCooldown > 0) {
        float shake = compact ? 3f : 7f;
        canvas.save();
        canvas.translate((animState.tick % 2 != 0 ? -shake : shake) * (animState.bulletCooldown / 12f), 0);
    }

    int count = animState.enemies.size();
    // angleHistory serves here as a draw-order index buffer. It grows with 8 spare slots so that
    // small rises in the enemy count do not reallocate every frame.
    if (angleHistory.length < count) {
        angleHistory = new int[count + 8];
    }
    for (int i = 0; i < count; i++) {
        angleHistory[i] = i;
    }
    // 按 y 坐标插入排序，靠上的先画
    for (int i = 1; i < count; i++) {
        int key = angleHistory[i];
        int j = i;
        while (j > 0 && animState.enemies.get(angleHistory[j - 1])[1] > animState.enemies.get(key)[1]) {
            angleHistory[j] = angleHistory[j - 1];
            j--;
        }
        angleHistory[j] = key;
    }
    for (int i = 0; i < count; i++) {
        drawEnemy(canvas, w, h, animState.enemies.get(angleHistory[i]), angleHistory[i]);
    }

    for (int i = 0; i < animState.playerCount; i++) {
        drawSlot(canvas, w, h, i);
    }

    for (int i = 0; i < animState.missiles.size(); i++) {
        float[] bullet = animState.missiles.get(i);
        float mx = scaleCoord(bullet[0], w);
        float my = toScreenY(bullet[1], h);
        float tailScale = compact ? 2.8f : 4.4f;
        // tx and ty are one velocity step in screen space. The outer tail reaches tailScale steps
        // behind the missile, the bright core 1.2 steps.
        float tx = scaleCoord(bullet[0] + bullet[2], w) - mx;
        float ty = toScreenY(bullet[1] + bullet[3], h) - my;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(compact ? 5.2f : 7.6f);
        strokePaint.setColor(Color.argb(110, 255, 120, 30));
        canvas.drawLine(mx - tx * tailScale, my - tailScale * ty, mx, my, strokePaint);

        strokePaint.setStrokeWidth(compact ? 2.2f : 3.4f);
        strokePaint.setColor(0xFFFFF0B0);
        canvas.drawLine(mx - tx * 1.2f, my - ty * 1.2f, mx, my, strokePaint);

        fillPaint.setShader(null);
        fillPaint.setColor(0xFFFFF8D8);
        canvas.drawCircle(mx, my, compact ? 2.8f : 4.2f, fillPaint);
    }

    for (int i = 0; i < animState.debris.size(); i++) {
        float[] fruit = animState.debris.get(i);
        float fx = scaleCoord(fruit[0], w);
        float fy = toScreenY(fruit[1] - fruit[6], h);
        float spin = fruit[8];
        float size = compact ? 28f : 44f;
        // The loop draws the farthest of three trail dots first, each 1.7 velocity steps further
        // back, with alpha running from 78 down to 42. The height term is clamped at 0 so that
        // trail dots never drop below the ground line.
        for (int t = 3; t >= 1; t--) {
            float trailX = scaleCoord(fruit[0] - fruit[2] * t * 1.7f, w);
            float trailY = toScreenY(fruit[1] - fruit[3] * t * 1.7f - Math.max(0, fruit[6] - fruit[7] * t * 1.7f), h);
            fillPaint.setShader(null);
            fillPaint.setColor(Color.argb(24 + t * 18, 255, 174, 72));
            canvas.drawCircle(trailX, trailY, compact ? 3.0f : 5.0f, fillPaint);
        }
        drawBlendedBitmap(canvas, baseBitmap2, fx, fy, size * 1.6f, size * 1.6f, 0f, 170, 0xFFFF9A3A);
        drawBitmapTransformed(canvas, ammoBitmap, fx, fy, size, size * 1.35f, spin, 255, 0, false);
    }

    for (int i = 0; i < animState.scorePopups.size(); i++) {
        float[] pop = animState.scorePopups.get(i);
        float px = scaleCoord(pop[0], w);
        float py = toScreenY(pop[1], h);
        float size = toScreenY(pop[3] * 2.8f, h);
        // popupBitmap falls back to flashBitmap when it is null.
        Bitmap emoji = popupBitmap != null ? popupBitmap : flashBitmap;
        drawBitmapTransformed(canvas, emoji, px, py, size * 1.35f, size, 0f, (int) (240 * pop[2]), 0, false);
        drawBlendedBitmap(canvas, flashBitmap, px, py, size, size, pop[3], (int) (180 * pop[2]), 0xFFFFB45A);
        drawBurst(canvas, px, py, Math.max(0.08f, pop[2]), 0xFFFF9A3A, size * 0.55f, i + 41, compact ? 8 : 12);
    }

    for (int i = 0; i < animState.playerCount; i++) {
        drawTrails(canvas, w, h, i);
    }

    if (animState.bulletCooldown > 0) {
        canvas.restore();
    }
    // The dimming overlay comes after the restore so it does not shake, and the HUD is drawn over
    // it undimmed.
    if (animState.gameOver) {
        fillPaint.setColor(Color.argb(128, 8, 4, 2));
        canvas.drawRect(0, 0, w, h, fillPaint);
    }

    drawHud(canvas, w, h);
}

    /**
     * A single player always maps to side 0; with two players the left half of the view is 0 and
     * the right half is 1.
     */
    private int pickSide(float x) {
        if (animState == null || animState.playerCount < 2) {
            return 0;
        }
        return x < getWidth() / 2f ? 0 : 1;
    }

    /**
     * Only modes 5, 10, 11 and 17 have a grid; any other mode returns -1. Bounds are inclusive, so
     * a point on a shared edge goes to the lower index.
     */
    private int findCellAt(float x, float y) {
        int mode = gameMode;
        if (mode != 5 && mode != 10 && mode != 11 && mode != 17) {
            return -1;
        }
        int columns = GameLayout.columnsFor(mode);
        int rows = GameLayout.rowsFor(gameMode);
        // 网格尚未布局时先按当前尺寸布局
        if (gameMode != 10 && gameMode != 11 && gameMode != 17 && cellWidth < 2.0f) {
            layoutGrid(columns, rows, getWidth(), getHeight(), gameMode == 5 ? 1.0f : 1.35f);
        }
        if (gameMode != 10 && gameMode != 11 && gameMode != 17 && cellWidth < 2.0f) {
            return -1;
        }
        for (int i = 0; i < columns * rows; i++) {
            float[] bounds = cellBounds(i);
            if (x >= bounds[0] && x <= bounds[2] && y >= bounds[1] && y <= bounds[3]) {
                return i;
            }
        }
        return -1;
    }
}
