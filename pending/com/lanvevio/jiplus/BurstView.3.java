package com.lanvevio.jiplus;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view that draws one of several mini-game scenes, picked by the fixed mode and sized by
 * the compact flag. All animation values are read by the draw methods from fields the view holds.
 */
final class BurstView extends View {
    interface BattleListener {
        void onAngleChanged(int angle);

        void onChargeChanged(int charge);

        void onReset();

        void onDragged(int distance);

        void onCombo(int combo);

        void onFinish();

        void onProgress(int progress, int total);
    }

    private static final int DEFAULT_PADDING = 8;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF dstRect = new RectF();
    private final List<float[]> particles = new ArrayList<>();
    private final List<float[]> sparks = new ArrayList<>();
    private final Bitmap[] digitBitmaps = new Bitmap[6];
    private final Bitmap[] altBitmaps = new Bitmap[6];
    private final int mode;
    private final boolean compact;

    private PuzzleGameState lockState;
    private int brightness;
    private boolean celebrating;
    private int celebrationTicks;
    private Bitmap faceBitmap;
    private Bitmap dialBitmap;
    private Bitmap arenaBitmap;
    private Bitmap bannerBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap overlayBitmap;
    private Bitmap extraBitmap;
    private Bitmap decorBitmap;
    private Bitmap propBitmap;
    private Bitmap baseBitmap3;
    private Bitmap baseBitmap2;
    private boolean animating;
    private long lastFrameTime;
    private long durationMs;
    private int alphaLevel = 50;
    private float scaleX;
    private float scaleY;
    private float angle;
    private int cooldown;
    private float downX;
    private float downY;
    private float pulse;
    private float cursorX;
    private float cursorY;
    private Bitmap crackBitmap;
    private Bitmap crackBitmapA;
    private float gravity;
    private float drift;

    /**
     * Maps a cell index to view coordinates. Negative indices become 0 and larger ones wrap by the
     * mode's area, so with an area of 6, cell 7 maps to cell 1. Math.max(1, area) keeps a zero
     * area from dividing by zero.
     */
    private float[] getCellPosition(int cell) {
        float width = getWidth();
        float height = getHeight();
        int area = PuzzleGameState.getArea(mode);
        if (cell < 0) cell = 0;
        cell %= Math.max(1, area);
        if (mode == 11) {
            float[][] mudNodes = {
                    {0.30f, 0.372f}, {0.50f, 0.350f}, {0.70f, 0.372f},
                    {0.30f, 0.697f}, {0.50f, 0.719f}, {0.70f, 0.694f}
            };
            return new float[]{
                    computeX(mudNodes[cell][0], width, height),
                    computeY(mudNodes[cell][1], width, height)
            };
        }
        if (mode == 17) {
            float[][] sweeperNodes = {
                    {0.22f, 0.70f}, {0.38f, 0.68f}, {0.54f, 0.72f}, {0.70f, 0.70f},
                    {0.26f, 0.84f}, {0.42f, 0.86f}, {0.58f, 0.84f}, {0.78f, 0.80f}
            };
            return new float[]{
                    computeX(sweeperNodes[cell][0], width, height),
                    computeY(sweeperNodes[cell][1], width, height)
            };
        }
        float[][] nodes = {
                {0.40f, 0.580f}, {0.52f, 0.550f}, {0.64f, 0.580f},
                {0.42f, 0.720f}, {0.52f, 0.740f}, {0.62f, 0.720f}
        };
        return new float[]{
                computeX(nodes[cell][0], width, height),
                computeY(nodes[cell][1], width, height)
        };
    }

    private void drawMetalStatus(Canvas canvas, float width, float height) {
        fillPaint.setColor(0xFF050308);
        canvas.drawRect(0, 0, width, height, fillPaint);
        drawScaledBitmap(canvas, backgroundBitmap, width, height, 255);

        if (celebrating && overlayBitmap != null) {
            // The celebration overlay fades in over the first 12% of its run and then stays
            // opaque. In compact mode the run is 72 ticks, so at tick 4 progress is about 0.056
            // and alpha is 118.
            float progress = celebrationTicks / (compact ? 72f : 140f);
            int alpha = progress > 0.12f ? 255 : Math.max(0, (int) (255 * progress / 0.12f));
            drawScaledBitmap(canvas, overlayBitmap, width, height, alpha);
        }

        float level = brightness / 100f;
        // The forge glow shows only above 4% brightness and not while celebrating. At 100% its
        // radius is 0.26 of the shorter side and its alpha is 54.
        if (level > 0.04f && !celebrating) {
            fillPaint.setShader(new RadialGradient(
                    getLeftMargin(),
                    getLowerLine(),
                    Math.min(width, height) * (0.16f + level * 0.10f),
                    Color.argb((int) (16 + level * 38), 255, 120, 32),
                    Color.TRANSPARENT,
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(getLeftMargin(), getLowerLine(), Math.min(width, height) * (0.16f + level * 0.10f), fillPaint);
            // Clear the gradient so later fills with the shared paint are drawn in plain color.
            fillPaint.setShader(null);
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(0xFFFFD066);
        textPaint.setTextSize(scaleText(compact ? 16f : 20f));
        String status = celebrating ? "铁花溅天" : "铁水  " + brightness + "%";
        canvas.drawText(status, width / 2f, dp(compact ? 22f : 28f), textPaint);
        textPaint.setFakeBoldText(false);

        if (!compact) {
            textPaint.setTextSize(scaleText(14f));
            textPaint.setColor(0xCCE8E8E8);
            canvas.drawText(celebrating ? "花棒正把铁水打上天" : "拧旋钮热炉火，点一下击打溅铁花", width / 2f, height - dp(14f), textPaint);
        }
    }

    private String getStatusText() {
        if (mode == 0) return "今日已敲";
        if (mode == 8) return "已撞";
        if (mode == 9) return "已放";
        if (mode == 10) return "本局已碎";
        if (mode == 11) return "已捏";
        if (mode == 12) return "已发射";
        if (mode == 13) return "水压";
        if (mode == 14) return "已完成";
        if (mode == 15) return "已找到";
        if (mode == 16) return "已捻";
        if (mode == 17) return "已扫";
        return "本局";
    }

    private void drawGears(Canvas canvas, float width, float height) {
        // Used as a rotation in degrees for the face bitmap, swinging with sin(scaleY) and scaled
        // by scaleX.
        float offset = (float) Math.sin(scaleY) * scaleX;
        boolean hit = cooldown > 0 || scaleX > 0.4f;
        boolean pendulumSwing = hit || Math.abs(angle) > 0.80f;
        if (pendulumSwing) {
            drawClippedBitmap(canvas, width, height, 0.80f, 0.44f, 0.28f, 0.16f, 0.62f, 0.72f);
            drawClippedBitmap(canvas, width, height, 0.93f, 0.36f, 0.12f, 0.12f, 0.74f, 0.62f);
        }
        float ax = computeX(0.371875f, width, height);
        float ay = computeY(0.05f, width, height);
        if (hit) {
            float size = computeFitRect(width, height)[2] * 0.334375f;
            canvas.save();
            canvas.rotate(offset, ax, ay);
            drawBitmapTransformed(canvas, faceBitmap,
                    computeX(0.371875f, width, height),
                    computeY(0.4611111f, width, height),
                    size, size * 1.411215f, 0, 255, 0, false);
            canvas.restore();
        }
        if (pendulumSwing) {
            float size = computeFitRect(width, height)[2] * 0.3453125f;
            float dialHeight = size * 0.37104073f;
            float rad = computeX(0.928125f, width, height);
            float rscale = computeY(0.34444445f, width, height);
            // The resting dial tilt follows the angle at 0.58 and is clamped to -50..24 degrees.
            // During cooldown an extra swing of up to 40 degrees peaks halfway through the period,
            // at cooldown 20, or 11 in compact mode.
            float base = Math.max(-50f, Math.min(24f, angle * 0.58f));
            float huoguo = cooldown > 0 ? base - 40f * (float) Math.sin(cooldown / (compact ? 22f : 40f) * Math.PI) : base;
            canvas.save();
            canvas.rotate(huoguo, rad, rscale);
            drawBitmapTransformed(canvas, dialBitmap,
                    computeX(0.796875f, width, height),
                    computeY(0.44166666f, width, height),
                    size, dialHeight, 0, 255, 0, false);
            canvas.restore();
        }
        if (cooldown > 0) {
            // Flash alpha is 9 per cooldown tick, capped at 200, so it stays at full strength
            // until cooldown falls below 23.
            drawBlendedBitmap(canvas, baseBitmap2, computeX(0.42f, width, height), computeY(0.48f, width, height),
                    Math.min(width, height) * 0.52f, Math.min(width, height) * 0.52f, 0,
                    Math.min(200, cooldown * 9), 0xFFFFD066);
        }
    }

    /**
     * Text for the score line depends on the mode. Other modes show durationMs when it is
     * positive, else lastFrameTime.
     */
    private String getScoreText() {
        if (mode == 0) return String.valueOf(lastFrameTime);
        if (mode == 13) return alphaLevel + "%";
        if (mode == 14) return (lockState == null ? 0 : lockState.aimStage) + " / " + 4;
        if (mode == 15) return (lockState == null ? 0 : lockState.digitStage) + " / " + 8;
        if (mode == 10) return (lockState == null ? 0 : lockState.wheelCount) + " / " + 6;
        if (mode == 17) return (lockState == null ? 0 : lockState.slotPopCount) + " / " + 8;
        long value = durationMs > 0 ? durationMs : lastFrameTime;
        return String.valueOf(value);
    }

    private void drawSlots(Canvas canvas, float width, float height) {
        int cursor = lockState == null ? 0 : lockState.cursorPosition;
        float cellW = computeFitRect(width, height)[2] * 0.175f;
        float cellH = computeFitRect(width, height)[3] * 0.220f;
        // Press phase from 0 upward. sin(pulseAmount * PI) peaks when cooldown is 13, or 8 in
        // compact mode.
        float pulseAmount = cooldown > 0 ? (cooldown / (compact ? 16f : 26f)) : 0f;
        float[][] slots = {
                {0.30f, 0.372f}, {0.50f, 0.350f}, {0.70f, 0.372f},
                {0.30f, 0.697f}, {0.50f, 0.719f}, {0.70f, 0.694f}
        };
        for (int i = 0; i < 6; i++) {
            float[] pos = getCellPosition(i);
            boolean pressed = i == cursor;
            // Bit i of filledSlotMask marks slot i as locked.
            boolean locked = lockState != null && (lockState.filledSlotMask & (1 << i)) != 0;
            boolean showHand = pressed && pulseAmount > 0f;
            if (showHand || locked) {
                drawClippedBitmap(canvas, width, height, slots[i][0], slots[i][1], 0.09f, 0.12f, 0.50f, 0.535f);
                // Squash vertically and stretch horizontally while pressed
                float yScale = showHand ? (1f - 0.46f * (float) Math.sin(pulseAmount * Math.PI)) : 0.82f;
                float xScale = showHand ? (1f + 0.20f * (float) Math.sin(pulseAmount * Math.PI)) : 1.08f;
                Bitmap bitmap = digitBitmaps[i];
                // Bitmap priority: the extra press bitmap over the locked bitmap over the plain
                // digit.
                if (locked && altBitmaps[i] != null) bitmap = altBitmaps[i];
                if (showHand && extraBitmap != null && i == cursor) bitmap = extraBitmap;
                // Shift down by part of the lost height so the squashed bitmap stays near its
                // base. At the peak yScale is 0.54, which moves it 0.1288 of a cell height.
                drawBitmapTransformed(canvas, bitmap, pos[0], pos[1] + (1f - yScale) * cellH * 0.28f,
                        cellW * xScale, cellH * yScale, 0, 255, 0, false);
            }
            if (pressed) {
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(dp(3.2f));
                strokePaint.setColor(0xEEFFD066);
                canvas.drawCircle(pos[0], pos[1], Math.min(width, height) * 0.088f * (1f + pulse * 0.08f), strokePaint);
            }
        }
    }

    private String getHintText() {
        if (mode == 0) return "拧或点一下敲木鱼";
        if (mode == 8) return "拧动撞木，点一下撞钟";
        if (mode == 9) return "拧旋钮调灯火，点按放灯升空";
        if (mode == 10) return "拧选冰块，锤子跟着走，点一下敲碎";
        if (mode == 11) return "拧选泥团，点按捏出凹痕";
        if (mode == 12) return "拧旋钮加大火焰，点按发射升空";
        if (mode == 13) return "拧旋钮调水柱高低，点按开关";
        if (mode == 14) return "拧齿轮跟着转，对准金点后锁定";
        if (mode == 15) return "拧指针跟着转，对准星位后确认";
        if (mode == 16) return "拧旋钮捻珠，点按拨珠";
        if (mode == 17) return "拧旋钮移动扫帚，点按清扫";
        return "";
    }

    private void drawPendulum(Canvas canvas, float width, float height) {
        float cx = computeX(0.5f, width, height);
        float cy = computeY(0.511f, width, height);
        float size = computeFitRect(width, height)[2] * 0.200f;
        boolean swinging = Math.abs(angle) > 0.80f;
        if (swinging) {
            drawGlow(canvas, cx, cy, size * 0.48f, 0xFF121C30);
            canvas.save();
            canvas.rotate(angle, cx, cy);
            drawBitmapTransformed(canvas, dialBitmap, cx, cy, size, size, 0, 255, 0, false);
            canvas.restore();
        }
        int target = lockState == null ? 0 : lockState.targetDigit;
        // Eight positions 45 degrees apart. Subtracting 90 puts digit 0 straight up on the y-down
        // canvas, and the digits then run clockwise, so 2 points right.
        double targetAngle = Math.toRadians(target * 45 - 90);
        float dist = size * (compact ? 0.62f : 0.62f);
        float dotX = cx + (float) Math.cos(targetAngle) * dist;
        float dotY = cy + (float) Math.sin(targetAngle) * dist;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(3.0f));
        strokePaint.setColor(0xEEFFD066);
        canvas.drawCircle(dotX, dotY, dp(compact ? 8.0f : 11.0f), strokePaint);
    }

    private void drawWater(Canvas canvas, float width, float height) {
        float level = alphaLevel / 100f;
        if (overlayBitmap != null && alphaLevel > 6) {
            boolean open = lockState != null && lockState.toggleFlag;
            // The open valve multiplies alpha by 2.10, so a 100% level reaches the 210 cap. A
            // closed valve uses 0.45, which gives 45.
            int baseAlpha = (int) (alphaLevel * (open ? 2.10f : 0.45f));
            baseAlpha = Math.max(0, Math.min(210, baseAlpha));
            drawScaledBitmap(canvas, overlayBitmap, width, height, baseAlpha);
        }
        float cx = computeX(0.5f, width, height);
        float base = computeY(0.62f, width, height);
        boolean open = lockState != null && lockState.toggleFlag;
        float spray = computeFitRect(width, height)[3] * ((open ? 0.22f : 0.06f) + level * 0.50f);
        // Column of ovals that narrows and fades towards the top
        for (int i = 0; i < 11; i++) {
            float y = base - (i / 10f) * spray;
            float r = Math.min(width, height) * (0.028f + level * 0.10f) * (1f - 0.55f * (i / 10f));
            fillPaint.setColor(Color.argb((int) ((open ? 80 : 36) + (1f - i / 10f) * 110f * level), 190, 240, 255));
            canvas.drawOval(cx - r, y - r * 0.70f, cx + r, y + r * 0.85f, fillPaint);
        }
        // Symmetric left and right pairs. The outer drops sit higher because their height grows
        // with |x|.
        double[] sprayX = {-0.92, 0.92, -0.62, 0.62, -0.34, 0.34};
        for (int i = 0; i < sprayX.length; i++) {
            float x = cx + (float) (sprayX[i] * computeFitRect(width, height)[2] * (0.12f + level * 0.11f));
            float y = base - (0.30f + Math.abs((float) sprayX[i]) * 0.16f) * spray;
            float r = Math.min(width, height) * 0.032f * (0.5f + level);
            fillPaint.setColor(Color.argb((int) ((open ? 60 : 28) + 90f * level), 175, 235, 255));
            canvas.drawOval(x - r, y - r, x + r, y + r * 1.2f, fillPaint);
        }
    }

    private void drawHammers(Canvas canvas, float width, float height) {
        float value = angle;
        float cx = computeX(0.5f, width, height);
        float cy = computeY(0.469f, width, height);
        float lx = computeX(0.194f, width, height);
        float ly = computeY(0.489f, width, height);
        float rx = computeX(0.808f, width, height);
        float ry = computeY(0.489f, width, height);
        float centerSize = computeFitRect(width, height)[2] * 0.35625f;
        float sideSize = computeFitRect(width, height)[2] * 0.2625f;
        if (Math.abs(value) > 0.80f) {
            drawGlow(canvas, lx, ly, sideSize * 0.48f, 0xFF1A1612);
            drawGlow(canvas, rx, ry, sideSize * 0.48f, 0xFF1A1612);
            drawGlow(canvas, cx, cy, centerSize * 0.48f, 0xFF1A1612);
            // Side pieces turn opposite the center at 1.42 times its rate.
            drawBitmapTransformed(canvas, faceBitmap, lx, ly, sideSize, sideSize, -value * 1.42f, 255, 0, false);
            drawBitmapTransformed(canvas, crackBitmapA, rx, ry, sideSize, sideSize, -value * 1.42f, 255, 0, false);
            drawBitmapTransformed(canvas, dialBitmap, cx, cy, centerSize, centerSize, value, 255, 0, false);
        }
        int aim = lockState == null ? 0 : lockState.aimTarget;
        // Twelve aim positions 30 degrees apart, with 0 at the top going clockwise.
        double aimAngle = Math.toRadians(aim * 30 - 90);
        float aimDist = centerSize * 0.48f;
        float aimX = cx + (float) Math.cos(aimAngle) * aimDist;
        float aimY = cy + (float) Math.sin(aimAngle) * aimDist;
        fillPaint.setShader(null);
        fillPaint.setColor(0xEEFFD066);
        canvas.drawCircle(aimX, aimY, dp(compact ? 5.0f : 7.0f), fillPaint);
        drawStars(canvas, width, height);
    }

    private void drawCells(Canvas canvas, float width, float height) {
        for (int i = 0; i < 6; i++) {
            // A shadow, plus the crack bitmap when present, is drawn on each cell whose bit 10
            // flag is not set.
            if (lockState != null && !lockState.hasBit(10, i)) {
                float[] pos = getCellPosition(i);
                float r = Math.min(width, height) * 0.070f;
                fillPaint.setColor(0x66020812);
                canvas.drawOval(pos[0] - r, pos[1] - r * 0.55f, pos[0] + r, pos[1] + r * 0.60f, fillPaint);
                if (crackBitmap != null) {
                    bitmapPaint2.setAlpha(160);
                    dstRect.set(pos[0] - r, pos[1] - r, pos[0] + r, pos[1] + r);
                    canvas.drawBitmap(crackBitmap, null, dstRect, bitmapPaint2);
                    // Restore full alpha because the paint is shared.
                    bitmapPaint2.setAlpha(255);
                }
            }
        }
        int wheel = lockState == null ? 0 : lockState.wheelPosition;
        float[] pos = getCellPosition(wheel);
        // A cursorX below DEFAULT_PADDING counts as not yet placed, so the hammer snaps near the
        // wheel cell. This point is offset from the easing target, so it still slides into place.
        if (cursorX < DEFAULT_PADDING) {
            cursorX = pos[0] + dp(56f);
            cursorY = pos[1] - dp(88f);
        }
        // Ease the hammer towards its spot above the selected cell
        cursorX += (pos[0] + dp(44f) - cursorX) * 0.30f;
        cursorY += (pos[1] - dp(76f) - cursorY) * 0.30f;
        // The ring marks the wheel cell only when it has no state or its bit 10 flag is set.
        if (lockState == null || lockState.hasBit(10, wheel)) {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(dp(2.4f));
            strokePaint.setColor(0xCCFFD066);
            canvas.drawCircle(pos[0], pos[1], Math.min(width, height) * (0.070f + pulse * 0.014f), strokePaint);
        }
        float hammerSize = computeFitRect(width, height)[2] * 0.28f;
        float pulseAmount = cooldown > 0 ? (cooldown / (compact ? 16f : 26f)) : 0f;
        float hit = (float) Math.sin(pulseAmount * Math.PI);
        // Over a strike, hit goes 0 to 1 and back. The hammer drops from 0.20 to -0.08 of its size
        // and turns from -42 to 28 degrees.
        float yDrop = 0.20f - hit * 0.28f;
        float hammerAngle = -42f + hit * 70f;
        drawBitmapTransformed(canvas, dialBitmap, cursorX, cursorY - hammerSize * yDrop,
                hammerSize, hammerSize * 0.86f, hammerAngle, 255, 0, false);
    }
}
