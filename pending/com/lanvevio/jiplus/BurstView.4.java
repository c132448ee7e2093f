package com.lanvevio.jiplus;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class BurstView extends View {
    interface BattleListener {
        void onAngleChanged(int degrees);

        void onChargeChanged(int percent);

        void onFinish();

        void onCombo(int streak);

        void onDragged(int pixels);

        void onReset();

        void onProgress(int players, int left);
    }

    private static final int MAX_PARTICLES = 1800;
    private static final int SEGMENT_COUNT = 16;
    private static final int DEFAULT_PADDING = 8;
    private static final int MAX_DEBRIS2 = 72;
    private static final int[] PALETTE = new int[]{
            0xFFFF5A5A, 0xFFFFD066, 0xFF7EC8FF, 0xFFFF9A3A, 0xFFFFF6D8
    };
    private Bitmap backgroundBitmap;
    private float dialRadius;
    private Bitmap crackBitmap;
    private int brightness;
    private Bitmap dialBitmap;
    private Bitmap faceBitmap;
    private int colorIndex;
    private int phase;
    private int frameIndex;
    private int glowTicks;
    private Bitmap arenaBitmap;
    private int cooldown;
    private long lastFrameTime;
    private long startTime;
    private float gravity;
    private boolean animating;
    private float gravityY;
    private float splashX;
    private float splashY;
    private Bitmap overlayBitmap;
    private Bitmap bannerBitmap;
    private Bitmap frameBitmap;
    private boolean dragging;
    private boolean isRevealed;
    private Bitmap sceneBitmap;
    private Bitmap propBitmap;
    private Bitmap tileBitmap;
    private Bitmap baseBitmap;
    private Bitmap iconBitmap;
    private PuzzleGameState lockState;
    private float cellWidth;
    private float cellHeight;
    private float angle;
    private Bitmap ammoBitmap;
    private float pulse;
    private Bitmap markerBitmap;
    private float shake;
    private float dialCenterX;
    private float dialCenterY;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF arcRect = new RectF();
    private final Path path = new Path();
    private final List<float[]> particles = new ArrayList<>();
    private final List<float[]> sparks = new ArrayList<>();
    private final List<float[]> debris2 = new ArrayList<>();
    private final List<float[]> trails = new ArrayList<>();
    private final Bitmap[] digitBitmaps = new Bitmap[6];
    private final List<float[]> embers = new ArrayList<>();
    private int alphaLevel = 50;
    private int highlight = -1;
    private final int mode;
    private final boolean compact;

    private void drawMascot(Canvas canvas, float viewWidth, float viewHeight) {
        // The floor of 0.16 keeps the mascot faintly lit and bobbing even at brightness 0.
        float intensity = Math.max(0.16f, brightness / 100.0f);
        // Bob period is 2π × 430 ms, about 2.7 s, with amplitude up to 5 dp.
        float bob = (float) Math.sin(SystemClock.uptimeMillis() / 430.0) * dp(5.0f) * intensity;
        float glowX = computeX(0.5f, viewWidth, viewHeight);
        float glowY = computeY(0.58f, viewWidth, viewHeight) + bob;
        // Glow radius runs from 0.18 to 0.38 of the shorter side, and its alpha from 50 to 160.
        float glowScale = 0.2f * intensity + 0.18f;
        fillPaint.setShader(new RadialGradient(glowX, glowY, Math.min(viewWidth, viewHeight) * glowScale,
                Color.argb((int) (intensity * 110.0f + 50.0f), 255, 150, 70), 0, Shader.TileMode.CLAMP));
        canvas.drawCircle(glowX, glowY, Math.min(viewWidth, viewHeight) * glowScale, fillPaint);
        fillPaint.setShader(null);
        // labels needs at least four entries, since labels[3] is read directly below.
        String[] labels = PuzzleGameState.labels;
        drawCaption(canvas, computeX(0.5f, viewWidth, viewHeight), computeY(0.355f, viewWidth, viewHeight) + bob,
                labels[0], 255);
        float leftX = computeX(0.145f, viewWidth, viewHeight);
        float sideY = computeY(0.455f, viewWidth, viewHeight);
        float sideBob = bob * 0.6f;
        drawCaption(canvas, leftX, sideY + sideBob, labels[1], 245);
        drawCaption(canvas, computeX(0.78f, viewWidth, viewHeight), computeY(0.455f, viewWidth, viewHeight) + sideBob,
                labels[2], 245);
        drawCaption(canvas, computeX(0.93f, viewWidth, viewHeight), computeY(0.48f, viewWidth, viewHeight) + bob * 0.4f,
                labels[3], 230);
        for (int i = 0; i < embers.size(); i++) {
            float[] ember = embers.get(i);
            // ember[4] is the remaining life in 0..1, clamped into an alpha of 0..255.
            int alpha = Math.max(0, Math.min(255, (int) (ember[4] * 255.0f)));
            float size = ember[5];
            drawBitmapTransformed(canvas, dialBitmap, ember[0], ember[1], size, size * 0.82f, 0.0f, alpha, 0, false);
            int labelIndex;
            if (ember.length > 6) {
                labelIndex = (int) ember[6];
            } else {
                labelIndex = 0;
            }
            // A negative index is forced to 0, and the modulo below keeps any large index inside
            // labels.
            if (labelIndex < 0) {
                labelIndex = 0;
            }
            drawCaption(canvas, ember[0], ember[1] - ember[5] * 0.62f, labels[labelIndex % labels.length], alpha);
        }
    }

    private boolean isTrailEmpty() {
        return trails.isEmpty();
    }

    private void drawHand(Canvas canvas, float viewWidth, float viewHeight) {
        PuzzleGameState state = lockState;
        int slot = state == null ? 0 : state.slotIndex;
        float centerX = computeX(0.84f, viewWidth, viewHeight);
        float centerY = computeY(0.78f, viewWidth, viewHeight);
        float[] target = getCellPosition(slot);
        // gravity and gravityY start at 0. A value under 8 px is treated as unset, so the hand
        // snaps to its rest point on the first frame instead of sliding in from the corner.
        if (gravity < 8.0f) {
            gravity = centerX;
            gravityY = centerY;
        }
        // While the dial is turned past 1.2 degrees, a cooldown runs or embers exist, the hand
        // eases toward the current slot cell. Otherwise it eases back to rest.
        boolean shaking = Math.abs(angle) > 1.2f || cooldown > 0 || embers.size() > 0;
        if (shaking) {
            // Moves 24% of the remaining distance each frame. A 100 px gap shrinks to 76, then
            // about 58.
            gravity += (target[0] - gravity) * 0.24f;
            gravityY += (target[1] - gravityY) * 0.24f;
        } else {
            gravity += (centerX - gravity) * 0.2f;
            gravityY += (centerY - gravityY) * 0.2f;
        }
        // Once idle, the hand stays drawn until it is within 16 dp of its rest point, so it never
        // vanishes mid-return.
        if (shaking || Math.hypot(gravity - centerX, gravityY - centerY) > dp(16.0f)) {
            drawClippedBitmap(canvas, viewWidth, viewHeight, 0.84f, 0.80f, 0.20f, 0.24f, 0.46f, 0.80f);
            drawClippedBitmap(canvas, viewWidth, viewHeight, 0.94f, 0.46f, 0.10f, 0.26f, 0.58f, 0.72f);
            // During cooldown the twist swings by up to ±28 degrees. Otherwise it follows 28% of
            // the dial angle.
            float twist = cooldown > 0 ? (float) Math.sin(cooldown * 0.48f) * 28.0f
                    : angle * 0.28f;
            float[] handRect = computeFitRect(viewWidth, viewHeight);
            float handSize = handRect[2] * 0.22f;
            drawBitmapTransformed(canvas, dialBitmap, gravity, gravityY, handSize, handSize * 1.35f,
                    -22.0f + twist, 255, 0, false );
        }

        for (int i = 0; i < embers.size(); i++) {
            float[] ember = embers.get(i);
            int embersLeft = Math.max(0, Math.min(255, (int) (ember[4] * 255)));
            float embersSize = ember[5];
            // Here ember[6], when present, is a rotation in degrees. drawMascot reads the same
            // slot as a label index.
            drawBitmapTransformed(canvas, pickBitmap(i), ember[0], ember[1], embersSize,
                    embersSize * 0.9f, ember.length > 6 ? ember[6] : 0.0f, embersLeft, 0, false);
        }
    }

    /**
     * The new entry goes into sparks, not trails. Layout: x, y, life 1.0, kind, size, and a random
     * phase in 0..1000.
     */
    private void addTrail(float x, float y, int kind, float size) {
        int MAX_TRAILS = 16;
        // Keeps at most 16 entries by dropping the oldest before adding.
        if (sparks.size() >= MAX_TRAILS) {
            sparks.remove(0);
        }
        sparks.add(new float[]{x, y, 1.0f, kind, size, (float) (Math.random() * 1000)});
    }

    private void drawDial3(Canvas canvas, float viewWidth, float viewHeight) {
        fillPaint.setColor(0xFF07090C);
        canvas.drawRect(0.0f, 0.0f, viewWidth, viewHeight, fillPaint);
        // Without a background image the whole frame is drawn by drawLockDial instead, and nothing
        // below runs.
        if (backgroundBitmap == null) {
            drawLockDial(canvas, viewWidth, viewHeight);
            return;
        }
        drawScaledBitmap(canvas, backgroundBitmap, viewWidth, viewHeight, 255);

        float centerX = computeX(0.501f, viewWidth, viewHeight);
        float centerY = computeY(0.475f, viewWidth, viewHeight);
        float discSize = computeFitRect(viewWidth, viewHeight)[2] * 0.386f;

        // The face is drawn only while turned past 1.2 degrees or while dragging. It rotates
        // opposite to angle.
        if (Math.abs(angle) > 1.2f || dragging) {
            drawGlow(canvas, centerX, centerY, discSize * 0.48f, 0xFF101418);
            canvas.save();
            canvas.rotate(-angle, centerX, centerY);
            drawBitmapTransformed(canvas, faceBitmap, centerX, centerY, discSize, discSize,
                    0.0f, 255, 0, false);
            canvas.restore();
        }
        // The pointer triangle is built after restore, so it stays fixed while the face turns.
        path.reset();
        path.moveTo(centerX, centerY - discSize * 0.56f);
        path.lineTo(dp(12.0f) + centerX, centerY - discSize * 0.42f);
        path.lineTo(centerX - dp(12.0f), centerY - discSize * 0.42f);
        path.close();
        fillPaint.setShader(null);
        fillPaint.setColor(0xFFFFD066);
        canvas.drawPath(path, fillPaint);
        drawPasswordPanel(canvas, viewWidth, viewHeight);
        drawLabel(canvas, viewWidth, viewHeight);

        if (!compact) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(scaleText(14.0f));
            textPaint.setColor(0xCCE8E8E8);
            canvas.drawText("拧到数字后点一下确认", viewWidth / 2.0f,
                    viewHeight - dp(14.0f), textPaint);
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so -30 % 360 is -30 and needs the +360 to become
     * 330, which gives sector 11. Each sector spans 30 degrees, so 45 gives sector 1.
     */
    private static int sectorOf(float angleDeg) {
        float normalized = angleDeg % 360.0f;
        if (normalized < 0) {
            normalized += 360.0f;
        }
        int sector = (int) (normalized / 30.0f);
        // A tiny negative input such as -0.00001f plus 360 rounds to exactly 360.0f. That would
        // give sector 12, so this wraps it back to 0 and keeps the result in 0..11.
        sector %= 12;
        return sector;
    }

    private void drawLantern(Canvas canvas, float viewWidth, float viewHeight) {
        float lanternX = computeX(0.5f, viewWidth, viewHeight);
        float restY = computeY(0.3f, viewWidth, viewHeight);
        float glow = 1.0f;
        float lift = 0.0f;
        if (phase == 1) {
            // In phase 1 the lantern starts 0.46 of the height above rest and reaches rest after
            // 12 frames (compact) or 26 frames. Phase 2 holds it 0.55 of the height up.
            lift = Math.max(0.0f, 1.0f - frameIndex / (compact ? 12.0f : 26.0f)) * viewHeight * 0.46f;
        } else if (phase == 2) {
            lift = viewHeight * 0.55f;
        }
        float lanternY = restY - lift;
        float lanternWidth = computeFitRect(viewWidth, viewHeight)[2] * 0.075f;
        float lanternHeight = lanternWidth * 2.7f;
        // Only phase 0 dims the glow by brightness. Other phases glow at full strength.
        if (phase == 0) {
            glow = brightness / 100.0f;
        }
        // Skips the gradient when the glow is too faint to see.
        if (glow > 0.04f) {
            float glowY = 0.48f * lanternHeight + lanternY;
            float glowRadius = lanternHeight * (0.9f * glow + 0.35f);
            fillPaint.setShader(new RadialGradient(lanternX, glowY, glowRadius,
                    Color.argb((int) (glow * 140.0f + 80.0f), 255, 180, 80), 0, Shader.TileMode.CLAMP));
            canvas.drawCircle(lanternX, glowY, glowRadius, fillPaint);
            fillPaint.setShader(null);
        }
        drawBitmapTransformed(canvas, dialBitmap, lanternX, lanternY, lanternWidth, lanternHeight,
                0.0f, 255, 0, false);
    }

    private void spawnDebris(float cx, float cy) {
        int count = compact ? 6 : 10;
        // Piece size follows the cell size but never drops below 18 px, so pieces stay visible on
        // tiny cells.
        float cell = Math.max(18f, Math.min(cellWidth, cellHeight) * 0.38f);
        for (int i = 0; i < count; i++) {
            // The cap is checked per piece, so a burst into a full list evicts the oldest pieces
            // one by one.
            if (debris2.size() >= MAX_DEBRIS2) {
                debris2.remove(0);
            }
            // vx lies in -8..8. vy lies in -18..-8, so every piece starts moving upward.
            float vx = (float) ((Math.random() - 0.5) * 16.0);
            float vy = (float) (-8.0 - Math.random() * 10.0);
            float angle = (float) (Math.random() * 360.0);
            float spin = (float) ((Math.random() - 0.5) * 18.0);
            float width = cell * (0.45f + (float) Math.random() * 0.5f);
            float height = cell * (0.35f + (float) Math.random() * 0.4f);
            // Layout: x, y, vx, vy, angle, spin, width, height, life 1.0, and a shade factor in
            // 0.7..1.0.
            debris2.add(new float[]{cx, cy, vx, vy, angle, spin, width, height, 1f,
                    (float) (Math.random() * 0.3 + 0.7)});
        }
    }

    private void drawScene(Canvas canvas, float width, float height) {
        // Each mode draws one scene. A mode not listed here draws nothing.
        if (mode == 14) {
            drawHammers(canvas, width, height);
            return;
        }
        if (mode == 15) {
            drawPendulum(canvas, width, height);
            return;
        }
        if (mode == 8) {
            drawGears(canvas, width, height);
            return;
        }
        if (mode == 9) {
            drawMascot(canvas, width, height);
            return;
        }
        if (mode == 12) {
            drawLantern(canvas, width, height);
            return;
        }
        if (mode == 13) {
            drawWater(canvas, width, height);
            return;
        }
        if (mode == 10) {
            drawCells(canvas, width, height);
            return;
        }
        if (mode == 11) {
            drawSlots(canvas, width, height);
            return;
        }
        if (mode == 16) {
            drawDial(canvas, width, height);
            return;
        }
        if (mode == 17) {
            drawHand(canvas, width, height);
            return;
        }
    }

    private float scaleText(float sp) {
        // Converts sp to pixels using the font-scaled density, so user text size settings apply.
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    private void spawnSparks(int count) {
        int treasurePhase;
        double[] treasurePhases;
        int i;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Returns while the view has no real width, for example before layout.
        if (viewWidth < 8.0f) {
            return;
        }
        float cx = computeX(0.5f, viewWidth, viewHeight);
        float cy = computeY(0.62f, viewWidth, viewHeight);
        // The floor of 0.12 keeps a weak burst when alphaLevel is 0. At 50, speed is 6.5 (normal)
        // or 3.5 (compact).
        float intensity = Math.max(0.12f, alphaLevel / 100.0f);
        float speed = (compact ? 7.0f : 13.0f) * intensity;
        for (i = 0; i < count && particles.size() < maxParticles(); i++) {
            // Spreads the count evenly from -1.25 to 1.25 radians. Math.max(1, ...) avoids
            // dividing by zero when count is 1, which yields -1.25. With count 5 the step is
            // 0.625.
            double angle = (i / (double) Math.max(1, count - 1) * 2.5) - 1.25;
            addParticle(cx + (float) ((Math.random() - 0.5) * dp(18.0f)), cy,
                    (float) (Math.sin(angle) * speed * 0.55f),
                    (float) (-Math.cos(angle * 0.15) * speed - 2.0),
                    2, 2);
        }
        treasurePhase = 0;
        treasurePhases = new double[]{-0.85, 0.85, -0.55, 0.55};
        // Adds up to four extra particles at fixed offsets either side of center, stopping early
        // once the cap is reached.
        for (; treasurePhase < 4 && particles.size() < maxParticles(); treasurePhase++) {
            addParticle(cx + (float) (treasurePhases[treasurePhase]
                            * computeFitRect(viewWidth, viewHeight)[2] * 0.12f),
                    cy + dp(8.0f), (float) (treasurePhases[treasurePhase] * speed * 0.35f),
                    -speed * 0.72f, 2, 2);
        }
    }

    private void drawLockDial(Canvas canvas, float viewWidth, float viewHeight) {
        Shader.TileMode clamp = Shader.TileMode.CLAMP;
        fillPaint.setShader(new RadialGradient(dialCenterX, dialCenterY, dialRadius * 2.4f,
                0xFF1A1E24, 0xFF07090C, clamp));
        canvas.drawRect(0.0f, 0.0f, viewWidth, viewHeight, fillPaint);
        fillPaint.setShader(null);
        // pulse enlarges the dial by 1.5% per unit. A pulse of 10 draws it 15% larger.
        float radius = dialRadius * (pulse * 0.015f + 1.0f);
        boolean opened = lockState != null && lockState.opened;

        // Outer rim, metal face and inner plate
        fillPaint.setShader(new RadialGradient(dialCenterX, dialCenterY + radius * 0.08f, radius * 1.25f,
                0xFF2A3038, 0xFF0C0E12, clamp));
        canvas.drawCircle(dialCenterX, dialCenterY, 1.12f * radius, fillPaint);
        fillPaint.setShader(new RadialGradient(dialCenterX - 0.2f * radius, dialCenterY - radius * 0.28f,
                radius * 1.1f, 0xFFE8EEF4, 0xFF8A929C, clamp));
        canvas.drawCircle(dialCenterX, dialCenterY, radius, fillPaint);
        fillPaint.setShader(new RadialGradient(dialCenterX, dialCenterY, radius * 0.92f,
                0xFF2A2E34, 0xFF12151A, clamp));
        canvas.drawCircle(dialCenterX, dialCenterY, 0.9f * radius, fillPaint);
        fillPaint.setShader(null);

        canvas.save();
        canvas.rotate(angle, dialCenterX, dialCenterY);
        strokePaint.setStyle(Paint.Style.STROKE);
        // 40 ticks, every fourth one drawn as a major tick
        for (int tick = 0; tick < 40; tick++) {
            // Ticks sit 9 degrees apart starting at the top. Every fourth tick lands on a multiple
            // of 36 and lines up with a digit.
            double radians = Math.toRadians(tick * 9 - 90);
            boolean major = tick % 4 == 0;
            strokePaint.setStrokeWidth(dp(major ? 3.2f : 1.4f));
            strokePaint.setColor(major ? 0xFFF4F7FB : 0x99C8D0D8);
            float inner = (major ? 0.62f : 0.7f) * radius;
            canvas.drawLine(dialCenterX + (float) Math.cos(radians) * inner,
                    dialCenterY + (float) Math.sin(radians) * inner,
                    dialCenterX + (float) Math.cos(radians) * radius * 0.84f,
                    dialCenterY + (float) Math.sin(radians) * radius * 0.84f, strokePaint);
        }
        for (int digit = 0; digit < 10; digit++) {
            double radians = Math.toRadians(digit * 36 - 90);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
            textPaint.setColor(0xFFF6F8FB);
            textPaint.setTextSize(scaleText(compact ? 20.0f : 28.0f));
            canvas.drawText(String.valueOf(digit), dialCenterX + (float) Math.cos(radians) * radius * 0.48f,
                    dialCenterY + (float) Math.sin(radians) * radius * 0.48f + scaleText(10.0f), textPaint);
        }
        fillPaint.setShader(new RadialGradient(dialCenterX - radius * 0.08f, dialCenterY - 0.1f * radius,
                radius * 0.28f, 0xFFF2F4F8, 0xFF7A8088, Shader.TileMode.CLAMP));
        canvas.drawCircle(dialCenterX, dialCenterY, 0.22f * radius, fillPaint);
        fillPaint.setShader(null);
        canvas.restore();

        path.reset();
        path.moveTo(dialCenterX, dialCenterY - radius * 1.08f);
        path.lineTo(dialCenterX + dp(9.0f), dialCenterY - radius * 0.92f);
        path.lineTo(dialCenterX - dp(9.0f), dialCenterY - radius * 0.92f);
        path.close();
        fillPaint.setColor(0xFFFFD066);
        canvas.drawPath(path, fillPaint);

        // Three code slots above the dial
        float slotWidth = dp(compact ? 50.0f : 70.0f);
        float slotHeight = dp(compact ? 58.0f : 78.0f);
        float gap = dp(14.0f);
        // Centers three slots and two gaps on the dial. In normal mode the row is 3×70 + 2×14 =
        // 238 dp wide.
        float startX = dialCenterX - (3.0f * slotWidth + gap * 2.0f) / 2.0f;
        float top;
        if (compact) {
            top = dp(16.0f);
        } else {
            top = dp(24.0f);
        }
        for (int slot = 0; slot < 3; slot++) {
            float left = slot * (slotWidth + gap) + startX;
            arcRect.set(left, top, left + slotWidth, top + slotHeight);
            fillPaint.setColor(opened ? 0xFF16351E : 0xFF101418);
            canvas.drawRoundRect(arcRect, dp(12.0f), dp(12.0f), fillPaint);
            boolean active = lockState != null && !opened && lockState.activeSlot == slot;
            strokePaint.setStrokeWidth(dp(active ? 2.6f : 1.2f));
            strokePaint.setColor(active ? 0xFFFFD066 : 0x55FFFFFF);
            canvas.drawRoundRect(arcRect, dp(12.0f), dp(12.0f), strokePaint);
            textPaint.setFakeBoldText(true);
            textPaint.setTextSize(scaleText(compact ? 24.0f : 32.0f));
            textPaint.setColor(opened ? 0xFFB6F0C2 : 0xFFFFD066);
            PuzzleGameState state = lockState;
            int entered;
            String digitText;
            // A negative entry marks an empty slot. The active slot then previews the pointer
            // digit, and other slots show a dot.
            if (state != null && (entered = state.enteredDigits[slot]) >= 0) {
                digitText = String.valueOf(entered);
            } else {
                digitText = active && state != null ? String.valueOf(state.pointerDigit) : "·";
            }
            canvas.drawText(digitText, left + slotWidth / 2.0f, 0.68f * slotHeight + top, textPaint);
        }

        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(scaleText(compact ? 18.0f : 24.0f));
        textPaint.setColor(!opened ? 0xFFE8E8E8 : 0xFFB6F0C2);
        String status = opened ? "开了" : "拧到数字后点一下";
        // While locked, the target code is shown in place of the status text.
        canvas.drawText(!opened && lockState != null
                        ? "对着  " + lockState.targetCode[0] + "  →  " + lockState.targetCode[1]
                        + "  →  " + lockState.targetCode[2] : status,
                dialCenterX, viewHeight - dp(!compact ? 28.0f : 18.0f), textPaint);
        textPaint.setFakeBoldText(false);
        if (!compact && lockState != null) {
            textPaint.setTextSize(scaleText(16.0f));
            textPaint.setColor(0xAAE8E8E8);
            StringBuilder builder = new StringBuilder();
            String suffix;
            if (opened) {
                suffix = "点一下换一组新密码 · 已开 ";
            } else {
                builder.append("当前指针 ");
                builder.append(lockState.pointerDigit);
                suffix = " · 已开 ";
            }
            canvas.drawText(builder.append(suffix).append(lockState.openCount).append(" 次").toString(),
                    dialCenterX, viewHeight - dp(8.0f), textPaint);
        }
    }

    // Particle cap, lower in compact mode
    private int maxParticles() {
        return compact ? 160 : MAX_PARTICLES;
    }

    private void spawnBurst(int count) {
        float x = getCenterX();
        float y = getUpperLine();
        float speed = compact ? 9.0f : Math.max(12.0f, getHeight() * 0.026f);
        for (int i = 0; i < count && particles.size() < maxParticles(); i++) {
            // Fan of directions starting at -135 degrees
            double a = Math.random() * 1.7 + -2.356194490192345;
            // Each particle gets 0.2 to 1.2 times the base speed, plus an extra upward 12% of the
            // base.
            float s = speed * (0.2f + (float) Math.random());
            addParticle(x, y, (float) (Math.cos(a) * s), (float) (Math.sin(a) * s) - speed * 0.12f,
                    Math.random() < 0.2 ? 0 : 1, Math.random() < 0.35 ? 3 : 1);
        }
    }
}
