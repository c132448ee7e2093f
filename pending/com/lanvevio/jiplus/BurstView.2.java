package com.lanvevio.jiplus;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the play screen for the mini-game picked by mode. The paints, matrix, rects and path are
 * shared by every draw method and reused each frame, so each method sets the style, colour, shader
 * and alpha it needs and puts back any shader or alpha it changed.
 */
final class BurstView extends View {
    private static final int DEFAULT_PADDING = 8;
    private static final int[] PALETTE = new int[]{
            0xFFFF5A5A, 0xFFFFD066, 0xFF7EC8FF, 0xFFFF9A3A, 0xFFFFF6D8
    };
    private static final int[] BURST_DRAWABLES = new int[]{
            R.drawable.play_burst_red, R.drawable.play_burst_gold, R.drawable.play_burst_cyan,
            R.drawable.play_burst_mag, R.drawable.play_burst_green
    };
    private static final int BURST_DURATION = 1800;

    interface BattleListener {
        void onAngleChanged(int degree);

        void onChargeChanged(int taps);

        void onFinish();

        void onDragged(int value);

        void onCombo(int streak);

        void onReset();

        void onProgress(int score, int gridLen);
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final RectF arcRect = new RectF();
    private final Path path = new Path();
    private final List<float[]> particles = new ArrayList<>();
    private final List<float[]> sparks = new ArrayList<>();
    private final List<float[]> debris = new ArrayList<>();
    private final List<String> floatingLabels = new ArrayList<>();
    private final List<float[]> debris2 = new ArrayList<>();
    private final Bitmap[] digitBitmaps = new Bitmap[6];
    private final Bitmap[] altBitmaps = new Bitmap[6];
    private final List<float[]> embers = new ArrayList<>();
    private final Bitmap[] turretFrames = new Bitmap[turretResIds.length];
    private final Bitmap[] burstFrames = new Bitmap[BURST_DRAWABLES.length];
    private final int mode;
    private final boolean compact;
    private long lastFrameTime;
    private long phaseStartTime;
    private float centerX;
    private float centerY;
    private float dialRadius;
    private float cellHeight;
    private int cooldown;
    private float pulse;
    private int powerTaps;
    private float centerX2;
    private float centerY2;
    private int brightness;
    private float drag;
    private Bitmap backgroundBitmap;
    private Bitmap overlayBitmap;
    private Bitmap knobBitmap;
    private Bitmap dialBitmap;
    private Bitmap faceBitmap;
    private Bitmap frontBitmap;
    private Bitmap backBitmap;
    private Bitmap markBitmap;
    private Bitmap arenaBitmap;
    private Bitmap baseBitmap;
    private Bitmap turretBitmap;
    private Bitmap flyerBitmap;
    private Bitmap bruteBitmap;
    private Bitmap bomberBitmap;
    private Bitmap ammoBitmap;
    private Bitmap blastBitmap;
    private ToneTypeMapper lockState;
    private float cursorY;
    private float angle;
    private float shake;
    private Bitmap flashBitmap;
    private Bitmap crackBitmap;
    private Bitmap ghostBitmap;
    private float cursorX;
    private Bitmap baseBitmap2;
    private int phase;
    private Bitmap bannerBitmap;
    private Bitmap fallbackBitmap;

    private float cellWidth;

    private void drawLabel(Canvas canvas, float width, float height) {
        // The check uses PROVERBS, but ITEM_NAMES is read with the same index, so ITEM_NAMES must
        // be at least as long as PROVERBS.
        if (mode < 0 || mode >= ToneTypeMapper.PROVERBS.length) {
            return;
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(0xFFFFE08A);
        textPaint.setTextSize(scaleText(compact ? 20f : 26f));
        canvas.drawText(ToneTypeMapper.ITEM_NAMES[mode], width / 2f, dp(compact ? 28f : 34f), textPaint);
        textPaint.setFakeBoldText(false);
        textPaint.setTextSize(scaleText(compact ? 12f : 14f));
        textPaint.setColor(0xDDE8E8E8);
        canvas.drawText(ToneTypeMapper.PROVERBS[mode], width / 2f, dp(compact ? 46f : 56f), textPaint);
        if (mode == 9 && !compact) {
            canvas.drawText("愿山河无恙 · 人间皆安", width / 2f, height - dp(32f), textPaint);
        }
    }

    private void loadBitmaps() {
        // Any failure, including running out of memory, stops loading at that point and leaves the
        // remaining bitmaps null. That is why the shared sprites load first and every draw path
        // has to handle null bitmaps.
        try {
            baseBitmap2 = ResourceLoader.loadBitmap(getContext(), R.drawable.play_glow);
            ghostBitmap = ResourceLoader.loadBitmap(getContext(), R.drawable.play_streak);
            bannerBitmap = ResourceLoader.loadBitmap(getContext(), R.drawable.play_ember);
            flashBitmap = ResourceLoader.loadBitmap(getContext(), R.drawable.play_flash);
            fallbackBitmap = ResourceLoader.loadBitmap(getContext(), R.drawable.play_stone);
            crackBitmap = ResourceLoader.loadBitmap(getContext(), R.drawable.play_crack);
            for (int i = 0; i < BURST_DRAWABLES.length; i++) {
                burstFrames[i] = ResourceLoader.loadBitmap(getContext(), BURST_DRAWABLES[i]);
            }
            // Opaque backgrounds decode as RGB_565, which uses half the memory of ARGB_8888.
            // Sprites that need transparency use ARGB_8888. Turning off inScaled keeps the pixel
            // size the same on every screen density.
            BitmapFactory.Options rgb = new BitmapFactory.Options();
            rgb.inPreferredConfig = Bitmap.Config.RGB_565;
            rgb.inScaled = false;
            BitmapFactory.Options argb = new BitmapFactory.Options();
            argb.inPreferredConfig = Bitmap.Config.ARGB_8888;
            argb.inScaled = false;
            if (mode == 6) {
                backgroundBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_iron_night, rgb);
                overlayBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_iron_strike, rgb);
            }
            if (mode == 1) {
                backgroundBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_fire_night, rgb);
                knobBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_fire_knob, argb);
                int[] bloomRes = new int[]{
                        R.drawable.play_fire_bloom_red, R.drawable.play_fire_bloom_gold,
                        R.drawable.play_fire_bloom_cyan, R.drawable.play_fire_bloom_mag,
                        R.drawable.play_fire_bloom_green
                };
                // High-quality bloom frames replace the default burst frames when available
                for (int i = 0; i < burstFrames.length && i < bloomRes.length; i++) {
                    Bitmap bp = ResourceLoader.decodeBitmap(getContext(), bloomRes[i], argb);
                    // A bloom frame that fails to decode keeps the default burst frame in its
                    // slot, so no entry becomes null here.
                    if (bp != null) {
                        burstFrames[i] = bp;
                    }
                }
            }
            if (mode == 7) {
                arenaBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_arena, rgb);
                baseBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_base, argb);
                for (int i = 0; i < turretFrames.length; i++) {
                    turretFrames[i] = ResourceLoader.decodeBitmap(getContext(), turretResIds[i], argb);
                }
                // Shows the middle frame to start with. With five frames, for example, that is
                // index 2.
                turretBitmap = turretFrames[turretFrames.length / 2];
                flyerBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_flyer, argb);
                bruteBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_brute, argb);
                bomberBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_bomber, argb);
                ammoBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_grenade, argb);
                blastBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_blast, argb);
            }
            // Only modes 4 and 9 use the night, hit and dial art. Every other mode stops here.
            if (!(mode == 4 || mode == 9)) {
                return;
            }
            int nightRes = getNightResId();
            int hitRes = getHitResId();
            // A resource id of 0 means this mode has no such image.
            if (nightRes != 0) {
                backgroundBitmap = ResourceLoader.decodeBitmap(getContext(), nightRes, rgb);
            }
            if (hitRes != 0) {
                overlayBitmap = ResourceLoader.decodeBitmap(getContext(), hitRes, rgb);
            }
            if (mode == 9) {
                dialBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_lantern_lotus, argb);
            } else {
                dialBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_lock_dial, argb);
                faceBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_lock_face, argb);
            }
        } catch (Throwable ignored) {
        }
    }

    private void drawNeedle(Canvas canvas) {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(4f));
        strokePaint.setColor(0xFFFFD066);
        // Save and restore keep the needle rotation from affecting later drawing. The needle tail
        // reaches 0.18 of the radius below the centre, and the arrowhead tip reaches 0.86 above
        // it.
        canvas.save();
        canvas.rotate(angle, centerX2, centerY2);
        canvas.drawLine(centerX2, centerY2 + dialRadius * 0.18f, centerX2, centerY2 - dialRadius * 0.78f, strokePaint);
        fillPaint.setColor(0xFFFFD066);
        path.reset();
        path.moveTo(centerX2, centerY2 - dialRadius * 0.86f);
        path.lineTo(centerX2 - dp(8f), centerY2 - dialRadius * 0.62f);
        path.lineTo(centerX2 + dp(8f), centerY2 - dialRadius * 0.62f);
        path.close();
        canvas.drawPath(path, fillPaint);
        canvas.restore();
    }

    // Returns {left, top, width, height} of the background scaled to cover the view
    private float[] computeFitRect(float width, float height) {
        if (backgroundBitmap != null && backgroundBitmap.getWidth() >= 2) {
            float bw = backgroundBitmap.getWidth();
            float bh = backgroundBitmap.getHeight();
            float scale = Math.max(width / bw, height / bh);
            float sw = bw * scale;
            float sh = bh * scale;
            return new float[]{(width - sw) / 2f, (height - sh) / 2f, sw, sh};
        }
        return new float[]{0f, 0f, width, height};
    }

    private void drawScaledBitmap(Canvas canvas, Bitmap bitmap, float width, float height, int alpha) {
        // An alpha of 4 or less is treated as invisible and skipped. Bitmaps smaller than 2 px are
        // also skipped, which keeps the scale division sane.
        if (bitmap == null || alpha <= 4) {
            return;
        }
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        if (bw < 2f || bh < 2f) {
            return;
        }
        float scale = Math.max(width / bw, height / bh);
        float sw = bw * scale;
        float sh = bh * scale;
        bitmapPaint2.setAlpha(Math.max(0, Math.min(255, alpha)));
        dstRect.set((width - sw) / 2f, (height - sh) / 2f, (width + sw) / 2f, (height + sh) / 2f);
        canvas.drawBitmap(bitmap, null, dstRect, bitmapPaint2);
        // Restores full opacity because bitmapPaint2 is shared with other draws.
        bitmapPaint2.setAlpha(255);
    }

    private int getHitResId() {
        if (mode == 9) {
            return R.drawable.play_lantern_hit;
        }
        return 0;
    }

    private void drawCore(Canvas canvas, float radius) {
        fillPaint.setShader(new RadialGradient(centerX2 - radius * 0.2f, centerY2 - radius * 0.35f, radius * 1.3f, 0xFFFFE08A, 0xFFE08A3A, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX2, centerY2, radius * 1.02f, fillPaint);
        // The shader must be cleared, or the following setColor fills would still paint the
        // gradient.
        fillPaint.setShader(null);
        fillPaint.setColor(0xFFFFB7C5);
        canvas.drawCircle(centerX2 - radius * 0.52f, centerY2 + radius * 0.08f, radius * 0.16f, fillPaint);
        canvas.drawCircle(centerX2 + radius * 0.52f, centerY2 + radius * 0.08f, radius * 0.16f, fillPaint);
        fillPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(centerX2 - radius * 0.28f, centerY2 - radius * 0.12f, radius * 0.2f, fillPaint);
        canvas.drawCircle(centerX2 + radius * 0.28f, centerY2 - radius * 0.12f, radius * 0.2f, fillPaint);
        fillPaint.setColor(0xFF2A2420);
        // Both pupils sit 0.04r right of and 0.02r above their eye centres, so the eyes look to
        // the same side.
        canvas.drawCircle(centerX2 - radius * 0.24f, centerY2 - radius * 0.1f, radius * 0.09f, fillPaint);
        canvas.drawCircle(centerX2 + radius * 0.32f, centerY2 - radius * 0.1f, radius * 0.09f, fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius * 0.08f);
        strokePaint.setColor(0xFF2A2420);
        arcRect.set(centerX2 - radius * 0.42f, centerY2 + radius * 0.02f, centerX2 + radius * 0.42f, centerY2 + radius * 0.55f);
        // Android measures angles clockwise from 3 o'clock, so 18° to 162° passes through 90° at
        // the bottom and draws a smile.
        canvas.drawArc(arcRect, 18f, 144f, false, strokePaint);
    }

    private int getNightResId() {
        if (mode == 4) {
            return R.drawable.play_lock_night;
        }
        if (mode == 9) {
            return R.drawable.play_lantern_night;
        }
        return 0;
    }

    private void drawBadge(Canvas canvas, float width, String label) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(scaleText(compact ? 16f : 20f));
        float textWidth = textPaint.measureText(label);
        // The pill grows with the text. Its corner radius is half its height, which gives round
        // ends. A baseline at 0.72 of the height roughly centres the text.
        float badgeWidth = textWidth + dp(compact ? 28f : 36f);
        float badgeHeight = compact ? dp(28f) : dp(34f);
        float left = (width - badgeWidth) / 2f;
        float top = dp(compact ? 10f : 16f);
        fillPaint.setColor(0xCC14181E);
        canvas.drawRoundRect(left, top, left + badgeWidth, top + badgeHeight, badgeHeight / 2f, badgeHeight / 2f, fillPaint);
        textPaint.setColor(0xFFE8E8E8);
        canvas.drawText(label, width / 2f, top + badgeHeight * 0.72f, textPaint);
        textPaint.setFakeBoldText(false);
    }

    private void drawDial2(Canvas canvas, float width, float height) {
        // The opaque fill comes first so nothing shows through when drawScaledBitmap skips the
        // background.
        fillPaint.setColor(0xFF010208);
        canvas.drawRect(0f, 0f, width, height, fillPaint);
        if (backgroundBitmap != null) {
            drawScaledBitmap(canvas, backgroundBitmap, width, height, 255);
        } else {
            fillPaint.setShader(new LinearGradient(0f, 0f, 0f, height, 0xFF010208, 0xFF0C1018, Shader.TileMode.CLAMP));
            canvas.drawRect(0f, 0f, width, height, fillPaint);
            fillPaint.setShader(null);
        }
        // The ring swells by 1.2% for each unit of pulse.
        float radius = dialRadius * 1.08f * (1f + pulse * 0.012f);
        fillPaint.setShader(new RadialGradient(centerX2, centerY2, radius * 1.35f, 0x66000000, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX2, centerY2, radius * 1.28f, fillPaint);
        fillPaint.setShader(null);
        fillPaint.setColor(0x33000000);
        canvas.drawCircle(centerX2, centerY2, radius * 1.02f, fillPaint);
        int currentSector = sectorOf(angle);
        // One of the 12 flames lights up for every 9% of charge
        int litSegments = Math.max(1, Math.min(12, (brightness + 8) / 9));
        // Worked values: brightness 0 gives 8/9 = 0, which is clamped up to 1 lit flame;
        // brightness 1 gives 1; brightness 100 gives 108/9 = 12.
        for (int i = 0; i < 12; i++) {
            // Flame 0 starts at 12 o'clock. There are 30° between flames so the 12 flames fill the
            // circle, and the whole ring turns with angle.
            double flameAngle = Math.toRadians(-90 + i * 30 + angle);
            float flameCenterX = centerX2 + (float) Math.cos(flameAngle) * radius * 0.82f;
            float flameCenterY = centerY2 + (float) Math.sin(flameAngle) * radius * 0.82f;
            boolean active = i == currentSector || i < litSegments || brightness >= 100;
            float size = radius * (active ? (0.7f + pulse * 0.08f) : 0.52f);
            int alpha = active ? 255 : 150;
            // The 12 flames cycle through the burst frames. The extra i * 14° rotation keeps
            // repeated frames from looking identical.
            drawBitmapTransformed(canvas, burstFrames[i % burstFrames.length], flameCenterX, flameCenterY, size, size, i * 14f, alpha, 0, false);
        }
        float coreR = radius * 0.62f;
        if (knobBitmap != null) {
            canvas.save();
            canvas.rotate(angle, centerX2, centerY2);
            drawBitmapTransformed(canvas, knobBitmap, centerX2, centerY2, coreR * 2f, coreR * 2f, 0f, 255, 0, false);
            canvas.restore();
        } else {
            fillPaint.setShader(new RadialGradient(centerX2 - coreR * 0.2f, centerY2 - coreR * 0.22f, coreR * 1.1f,
                    0xFFF4F0E8, 0xFF8A8478, Shader.TileMode.CLAMP));
            canvas.drawCircle(centerX2, centerY2, coreR, fillPaint);
            fillPaint.setShader(null);
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius * (brightness >= 100 ? 0.07f + pulse * 0.02f : 0.045f));
        strokePaint.setColor(brightness >= 100 ? 0xEEFFD066 : 0xAA7EC8FF);
        arcRect.set(centerX2 - coreR * 0.92f, centerY2 - coreR * 0.92f, centerX2 + coreR * 0.92f, centerY2 + coreR * 0.92f);
        // The arc starts at 12 o'clock. brightness * 3.6 maps 0–100 to 0–360°, and the 8° minimum
        // keeps a sliver visible at 0.
        canvas.drawArc(arcRect, -90f, Math.max(8f, brightness * 3.6f), false, strokePaint);
        if (phase == 1) {
            // The glow is drawn at centerX/centerY, not at the dial centre, and the line joins the
            // core to that point.
            drawBlendedBitmap(canvas, baseBitmap2, centerX, centerY, dp(64f), dp(64f), 0f, 255, 0xFFFFE8A0);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(dp(compact ? 4f : 7f));
            strokePaint.setColor(0xCCFFD066);
            canvas.drawLine(centerX2, centerY2 - coreR * 0.2f, centerX, centerY, strokePaint);
        }
        if (phase == 2) {
            drawBlendedBitmap(canvas, flashBitmap, centerX, centerY, Math.min(width, height) * 0.55f,
                    Math.min(width, height) * 0.55f, 0f, 90, 0);
        }

        String label = phase == 1 ? "升空" : phase == 2 ? "绽放" : "蓄力  " + brightness + "%";
        drawBadge(canvas, width, label);

        if (!compact && phase == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(scaleText(14f));
            textPaint.setColor(0xCCE8E8E8);
            canvas.drawText(brightness >= 100 ? "已拧满，点火 · 整屏炸开" : "拧转盘点亮格子，拧满后整屏放烟花", centerX2, height - dp(14f), textPaint);
        }
    }

    /**
     * Maps a 0–1 position on the background image into view space, so points stay on the same
     * image feature after cover cropping. In the example above, 0.5 gives -420 + 0.5 * 1920 = 540.
     */
    private float computeX(float normalizedX, float width, float height) {
        float[] fitRect = computeFitRect(width, height);
        return fitRect[0] + normalizedX * fitRect[2];
    }

    private void drawFloatingTexts(Canvas canvas) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        for (int i = 0; i < debris.size(); i++) {
            float[] item = debris.get(i);
            // item[0] and item[1] are the position and item[4] is the fade. A negative fade is
            // clamped to fully transparent.
            int alpha = (int) (Math.max(0f, item[4]) * 255f);
            textPaint.setColor(Color.argb(alpha, 0xFF, 0xD0, 0x66));
            // Labels pair with debris entries by index. An entry with no label shows the default
            // text.
            String text = i < floatingLabels.size() ? floatingLabels.get(i) : "功德 +1";
            boolean highlight = text.indexOf("福") >= 0 || text.indexOf("清扫") >= 0 || text.indexOf("心愿") >= 0;
            textPaint.setTextSize(scaleText(compact ? (highlight ? 28f : 18f) : (highlight ? 42f : 22f)));
            canvas.drawText(text, item[0], item[1], textPaint);
        }
        textPaint.setFakeBoldText(false);
    }

    private float computeY(float normalizedY, float width, float height) {
        float[] fitRect = computeFitRect(width, height);
        return fitRect[1] + normalizedY * fitRect[3];
    }

    private void drawPowerBar(Canvas canvas, float width, float height) {
        // A shake of 8 fills all five bars. Math.round rounds half up, so a shake of 4 gives
        // round(2.5) = 3. The result is clamped to 0–5.
        int filled = Math.min(5, Math.round(shake * 5f / 8f));
        filled = Math.max(0, filled);
        float barWidth = dp(compact ? 22f : 28f);
        float barHeight = compact ? dp(6f) : dp(8f);
        float gap = compact ? dp(8f) : dp(10f);
        // Five bars plus four gaps, centred horizontally.
        float totalWidth = barWidth * 5f + gap * 4f;
        float left = (width - totalWidth) / 2f;
        float top = height - dp(compact ? 36f : 42f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xAAE8E8E8);
        textPaint.setTextSize(scaleText(compact ? 11f : 13f));
        canvas.drawText("力度", width / 2f, top - dp(8f), textPaint);
        for (int i = 0; i < 5; i++) {
            fillPaint.setColor(i < filled ? 0xFFFFB45A : 0x44FFFFFF);
            canvas.drawRoundRect(left, top, left + barWidth, top + barHeight, barHeight / 2f, barHeight / 2f, fillPaint);
            left += barWidth + gap;
        }
    }

    private void drawStars(Canvas canvas, float width, float height) {
        // With no lockState, no marks are filled. Any stage of 4 or more fills all four.
        int stage = lockState == null ? 0 : lockState.aimStage;
        float y = height - (compact ? dp(28f) : dp(36f));
        float gap = compact ? dp(28f) : dp(36f);
        // Starting 1.5 gaps left of centre places the four marks symmetrically around the middle.
        float startX = width / 2f - gap * 1.5f;
        for (int i = 0; i < 4; i++) {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(dp(2f));
            strokePaint.setColor(i < stage ? 0xFFFFD066 : 0x66E8E8E8);
            canvas.drawCircle(startX + gap * i, y, dp(compact ? 8f : 10f), strokePaint);
            if (i < stage) {
                fillPaint.setColor(0xFFFFD066);
                canvas.drawCircle(startX + gap * i, y, dp(compact ? 3f : 4f), fillPaint);
            }
        }
    }
}
