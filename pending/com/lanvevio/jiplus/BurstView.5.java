package com.lanvevio.jiplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class BurstView extends View {
    private static final int MAX_BLESSINGS = 8;
    private static final int PARTICLE_LIMIT = 72;
    private static final int MAX_SPRITES = 24;
    private static final int PANEL_COLOR = 0xff121418;
    private static final int TEXT_COLOR = 0xffe8e8e8;
    private static final int[] PALETTE = {0xffff5a5a, 0xffffd066, 0xff7ec8ff, 0xffff9a3a, 0xfffff6d8};
    private static final int[] BURST_DRAWABLES = {R.drawable.play_burst_red,
            R.drawable.play_burst_gold, R.drawable.play_burst_cyan,
            R.drawable.play_burst_mag, R.drawable.play_burst_green};
    private Bitmap backgroundBitmap;
    private float dialRadius;
    private Bitmap overlayBitmap;
    private int score;
    private Bitmap decorBitmap;
    private int glowTicks;
    private int phase;
    private int launchTicks;
    private Bitmap alternateBitmap;
    private int paletteIndex;
    private Bitmap iconBitmap;
    private int cooldown;
    private float launchX;
    private float launchY;
    private float launchVelocity;
    private long lastFrameTime;
    private long roundStartTime;
    private boolean touchActive;
    private boolean dragging;
    private float touchX;
    private float touchY;
    private long lastTapTime;
    private Bitmap coverBitmap;
    private Bitmap effectBitmap;
    private GameRecord gameRecord;
    private float bitmapX;
    private float bitmapY;
    private float bitmapWidth;
    private float bitmapHeight;
    private PuzzleGameState lockState;
    private float cellWidth;
    private float cellHeight;
    private float totalRotation;
    private float angle;
    private float pulse;
    private float shake;
    private Bitmap fallbackBitmap;
    private float centerX;
    private float centerY;
    private final Paint fillPaint = new Paint(1);
    private final Paint strokePaint = new Paint(1);
    private final Paint textPaint = new Paint(1);
    private final Paint bitmapPaint = new Paint(2);
    private final Matrix matrix = new Matrix();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final PorterDuffXfermode addMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    private final RectF rectTemp = new RectF();
    private final Path path = new Path();
    private final List<float[]> particles = new ArrayList<>();
    private final List<float[]> flash = new ArrayList<>();
    private final List<float[]> largeDebris = new ArrayList<>();
    private final List<float[]> stars = new ArrayList<>();
    private final Bitmap[] stageBitmaps = new Bitmap[6];
    private final List<float[]> ambient = new ArrayList<>();
    private final Bitmap[] turretBitmaps = new Bitmap[BurstView.TURRET_DRAWABLES.length];
    private int[] tapHistory = new int[32];
    private final Bitmap[] burstFrames = new Bitmap[BurstView.BURST_DRAWABLES.length];
    private int waterPressure = 50;
    private int sector = -1;
    private final int mode;
    private final boolean compact;

    interface BattleListener {
        void onCombo(int value);

        void onAngleChanged(int angle);

        void onFinish();

        void onChargeChanged(int value);

        void onScoreChanged(int value);

        void onReset();

        void onProgress(int round, int total);
    }

    private void drawPasswordPanel(Canvas canvas, float width, float height) {
        // With no lock state, the target shows zeros and no box or dot is marked active.
        boolean unlocked = lockState != null && lockState.codeDone;
        int[] target = {
                lockState == null ? 0 : lockState.codeTarget[0],
                lockState == null ? 0 : lockState.codeTarget[1],
                lockState == null ? 0 : lockState.codeTarget[2]
        };
        int current = toSegmentIndex(angle);

        float boxSize = dp(compact ? 46f : 58f);
        float gap = compact ? dp(10f) : dp(14f);
        float totalWidth = 3f * boxSize + gap * 2f;
        float startX = (width - totalWidth) / 2f;
        float top = compact ? dp(52f) : dp(64f);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setFakeBoldText(false);
        textPaint.setColor(0xcce8e8e8);
        textPaint.setTextSize(scaleText(compact ? 12f : 14f));
        canvas.drawText("目标密码", startX - dp(12f), top + boxSize * 0.62f, textPaint);

        for (int index = 0; index < 3; index++) {
            float left = startX + index * (boxSize + gap);
            rectTemp.set(left, top, left + boxSize, top + boxSize);
            fillPaint.setColor(unlocked ? 0xff16351e : 0xcc14181e);
            canvas.drawRoundRect(rectTemp, dp(12f), dp(12f), fillPaint);

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(dp((lockState != null && lockState.codeIndex == index && !unlocked) ? 2.4f : 1.2f));
            strokePaint.setColor((lockState != null && lockState.codeIndex == index && !unlocked) ? 0xffffd066 : 0x66ffd066);
            canvas.drawRoundRect(rectTemp, dp(12f), dp(12f), strokePaint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
            textPaint.setColor(0xffffd066);
            textPaint.setTextSize(scaleText(compact ? 22f : 28f));
            canvas.drawText(String.valueOf(index == 0 ? target[0] : index == 1 ? target[1] : target[2]),
                    left + boxSize / 2f, top + boxSize * 0.7f, textPaint);
        }

        // Alignment is still CENTER from the box loop above. The label before the loop had
        // switched it to RIGHT.
        textPaint.setFakeBoldText(true);
        textPaint.setColor(0xffffd066);
        textPaint.setTextSize(scaleText(compact ? 16f : 20f));
        canvas.drawText("当前指针  " + current, width / 2f, height * 0.86f, textPaint);

        textPaint.setFakeBoldText(false);
        textPaint.setTextSize(scaleText(compact ? 13f : 15f));
        textPaint.setColor(0xdde8e8e8);
        String hint = unlocked ? "开了，点一下换一组新密码"
                : "先对准 " + target[0] + "  →  再对准 " + target[1] + "  →  最后对准 " + target[2];
        canvas.drawText(hint, width / 2f, height * 0.905f, textPaint);

        for (int index = 0; index < 3; index++) {
            float x = width / 2f + (index - 1) * dp(28f);
            float y = height * 0.945f;
            // A dot counts as done once the code index has passed it, or once the lock is open.
            boolean done = lockState != null && (unlocked || lockState.codeIndex > index);
            boolean active = lockState != null && !unlocked && lockState.codeIndex == index;
            fillPaint.setColor(done || active ? 0xffffd066 : 0x55e8e8e8);
            canvas.drawCircle(x, y, dp(compact ? 6f : 7f), fillPaint);
            textPaint.setTextSize(scaleText(10f));
            textPaint.setColor(0xff14181e);
            canvas.drawText(String.valueOf(index + 1), x, y + scaleText(4f), textPaint);
        }

        float badgeLeft = width - dp(compact ? 144f : 210f);
        float badgeTop = compact ? dp(8f) : dp(12f);
        float badgeWidth = dp(compact ? 132f : 190f);
        float badgeHeight = dp(compact ? 52f : 68f);
        drawInfoCard(canvas, badgeLeft, badgeTop, badgeWidth, badgeHeight, "已开锁", (lockState == null ? 0 : lockState.attemptCount) + " 次");
    }

    private void spawnSpark() {
        float width = getWidth(), height = getHeight();
        if (width < 8f) return;
        // Only one entry is removed per spark. If trails filled the list beyond 8, it shrinks only
        // gradually.
        if (ambient.size() >= 8) ambient.remove(0);
        float x = computeX(0.38f + (float) Math.random() * 0.24f, width, height);
        float y = computeY(0.62f, width, height);
        // The size grows with score. A score of 70 gives 0.21 of the fitted width.
        float size = computeFitRect(width, height)[2] * (0.11f + score / 700f);
        int blessingIndex = lockState == null ? 0 : (lockState.attemptTotal + ambient.size()) % PuzzleGameState.blessings.length;
        // Spark entries hold seven values, with the blessing index last. Trail entries in the same
        // list hold eight.
        ambient.add(new float[]{x, y, (float) ((Math.random() - 0.5) * 1.2), compact ? -3.2f : -5.4f, 1f, size, blessingIndex});
    }

    private void emitBurst(int count) {
        float originX = getBurstX(), originY = getBurstY();
        for (int index = 0; index < count && particles.size() < maxParticles(); index++) {
            addParticle(originX + (float) ((Math.random() - .5) * getWidth() * .10f), originY,
                    (float) ((Math.random() - .5) * 1.8), -(1.4f + (float) Math.random() * 4.8f), Math.random() < .28 ? 4 : 1, 2);
        }
    }

    private void drawKnob(Canvas canvas, float radius) {
        // Save and restore keep the knob's rotation from leaking into later drawing.
        canvas.save();
        canvas.rotate(-28f + pulse * 48f, centerX + radius * .88f, centerY - radius * .9f);
        strokePaint.setStrokeWidth(radius * .055f);
        strokePaint.setColor(0xff6a4a28);
        canvas.drawLine(centerX + radius * .22f, centerY - radius * .12f, centerX + radius * .92f, centerY - radius * 1.02f, strokePaint);
        fillPaint.setShader(new RadialGradient(centerX + radius * .2f, centerY - radius * .1f, radius * .14f, 0xffe8d8b8, 0xff8a6a48, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX + radius * .2f, centerY - radius * .1f, radius * .12f, fillPaint);
        // The gradient shader is removed so later fills on this paint use plain colours.
        fillPaint.setShader(null);
        canvas.restore();
    }

    private void emitPointBurst(int point) {
        float[] center = getCellPosition(point);
        int count = compact ? 12 : 18;
        for (int i = 0; i < count; i++) emitTrail(center[0], center[1]);
    }

    private void drawFloatingItems(Canvas canvas) {
        for (float[] item : largeDebris) {
            // Life below zero is clamped so the alpha never goes negative.
            int alpha = (int) (255f * Math.max(0f, item[8]));
            canvas.save();
            canvas.rotate(item[4], item[0], item[1]);
            dstRect.set(item[0] - item[6] / 2f, item[1] - item[7] / 2f,
                    item[0] + item[6] / 2f, item[1] + item[7] / 2f);
            Bitmap image = mode == 10 && alternateBitmap != null ? alternateBitmap : fallbackBitmap;
            if (image != null) {
                bitmapPaint.setAlpha(alpha);
                canvas.drawBitmap(image, null, dstRect, bitmapPaint);
                // The paint is shared, so its alpha is restored for later bitmap draws.
                bitmapPaint.setAlpha(255);
            } else {
                fillPaint.setColor(Color.argb(alpha, 0x96, 0x8c, 0x82));
                canvas.drawRect(dstRect, fillPaint);
            }
            canvas.restore();
        }
    }

    private void pulseDialIndex(int area) {
        // Each area step is 30 degrees of the dial, counted from the top (-90) and turned with the
        // current angle.
        double radians = Math.toRadians(-90 + area * 30 + angle);
        float radius = dialRadius * 1.06f;
        float x = centerX + (float) Math.cos(radians) * radius * .78f;
        float y = centerY + (float) Math.sin(radians) * radius * .78f;
        addSprite(x, y, radius * .7f, area % burstFrames.length, 1f);
        emitSphere(x, y, compact ? 18 : 36, compact ? 6f : 11f, area % PALETTE.length, 1);
    }

    private void emitScatter(int count) {
        float baseX = getSprayX(), baseY = getSprayY();
        float strength = compact ? 13f : Math.max(18f, getHeight() * .038f);
        for (int index = 0; index < count && particles.size() < maxParticles(); index++) {
            // Angles fall between about -1.42 and -0.07 radians, so the spray heads up and to the
            // right. Speed varies from 0.45 to 1.9 times the strength.
            double angle = -0.95 + (Math.random() - .35) * 1.35;
            float speed = strength * (.45f + (float) Math.random() * 1.45f);
            float x = baseX + (float) ((Math.random() - .5) * 28f);
            float y = baseY + (float) ((Math.random() - .5) * 18f);
            addParticle(x, y, (float) (Math.cos(angle) * speed), (float) (Math.sin(angle) * speed), 1, 3);
        }
    }

    private void drawFrame(Canvas canvas, float width, float height) {
        // The shader is cleared and the frame filled black first. This means any area the
        // background bitmap leaves uncovered is black, not left over from a previous draw.
        fillPaint.setShader(null);
        fillPaint.setColor(0xff050308);
        canvas.drawRect(0f, 0f, width, height, fillPaint);

        if (backgroundBitmap != null) drawScaledBitmap(canvas, backgroundBitmap, width, height, 255);
        if (mode == 0 && cooldown > 0 && overlayBitmap != null) {
            // The ratio is the share of the cooldown set in burstScore that remains. The overlay
            // stays opaque above 0.2, then fades linearly. With 26 ticks, cooldown 2 gives a ratio
            // of 0.077 and alpha 98.
            float ratio = cooldown / (compact ? 16f : 26f);
            int alpha = ratio > .2f ? 255 : Math.max(0, (int) (255f * ratio / .2f));
            drawScaledBitmap(canvas, overlayBitmap, width, height, alpha);
        }
        if (mode != 0) drawScene(canvas, width, height);
        if (mode == 12 || mode == 9 || mode == 13) drawPressureGauge(canvas, width, height);
        if (mode != 0) drawLabel(canvas, width, height);

        // The status panel is drawn after the scene and the gauge, so it stays on top of them.
        drawStatusPanel(canvas, width, height);
        if (!compact) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(scaleText(14f));
            textPaint.setColor(0xcce8e8e8);
            canvas.drawText(getHintText(), width / 2f, height - dp(14f), textPaint);
        }
    }

    private void emitFallingDust(int count) {
        float width = getWidth(), height = getHeight();
        if (width < 8f || height < 8f) return;
        for (int index = 0; index < count && particles.size() < maxParticles(); index++) {
            // Dust starts in the top 36% of the height and across the right part of the width,
            // falling at 1.8 to 9 per step.
            addParticle(width * .28f + (float) (Math.random() * width * .62f), (float) (Math.random() * height * .36f),
                    (float) ((Math.random() - .35) * 2.8), 1.8f + (float) Math.random() * 7.2f, Math.random() < .18 ? 4 : 1, 1);
        }
    }

    private void drawStatusPanel(Canvas canvas, float width, float height) {
        String status = getStatusText();
        String score = getScoreText();

        float boxWidth = dp(compact ? 132f : 200f);
        float boxHeight = dp(compact ? 52f : 68f);
        float left = width - boxWidth - (compact ? dp(12f) : dp(24f));
        float top = compact ? dp(8f) : dp(12f);

        if (mode == 12 || mode == 9 || mode == 13) {
            // Gauge modes move the card to the left, because the gauge occupies the right edge.
            left = compact ? dp(12f) : dp(24f);
        }

        drawInfoCard(canvas, left, top, boxWidth, boxHeight, status, score);

        if (mode == 0 && !compact) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
            textPaint.setColor(0xffffd066);
            textPaint.setTextSize(scaleText(28f));
            canvas.drawText("功德 +1", width / 2f, dp(36f), textPaint);
            textPaint.setFakeBoldText(false);
        }
    }

    private void advanceDial(float delta) {
        // A zero delta returns early so that pulse and shake do not grow without movement.
        if (delta == 0f) return;
        totalRotation += delta;
        pulse = Math.min(1f, pulse + .35f);
        // Shake grows by one unit per 18 degrees turned, capped at 8. A delta of 36 adds 2.
        shake = Math.min(8f, shake + Math.abs(delta) / 18f);

        int area = sectorOf(totalRotation);
        // A pulse fires only when the sector changes, the view has a centre, and phase is 0. The
        // sector is recorded either way, so returning to phase 0 does not replay old crossings.
        if (mode == 1 && area != sector && centerX > 1f && phase == 0) pulseDialIndex(area);
        sector = area;
    }

    private void emitTrail(float x, float y) {
        float width = getWidth(), height = getHeight();
        if (width < 8f) return;
        // Trails share the ambient list with sparks but allow up to 22 entries.
        if (ambient.size() >= 22) ambient.remove(0);
        float size = computeFitRect(width, height)[2] * (.045f + (float) Math.random() * .05f);
        ambient.add(new float[]{x + (float) ((Math.random() - .5) * dp(32f)), y - dp(4f), (float) ((Math.random() - .2) * (compact ? 9f : 15f)), (float) (-7f - Math.random() * 11f), 1f, size, (float) (Math.random() * 360f), (float) ((Math.random() - .5) * 22f)});
    }

    private void drawTargetCrosshair(Canvas canvas) {
        float[] center = getCellCenter(lockState == null ? 0 : lockState.getCounter(mode));
        // No crosshair is drawn when the counter has no cell position.
        if (center == null) return;
        float radius = Math.min(cellWidth, cellHeight) * (.34f + pulse * .06f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(2.2f));
        strokePaint.setColor(0xccffd066);
        canvas.drawCircle(center[0], center[1], radius, strokePaint);
        canvas.drawLine(center[0] - radius * .18f, center[1], center[0] + radius * .18f, center[1], strokePaint);
        canvas.drawLine(center[0], center[1] - radius * .18f, center[0], center[1] + radius * .18f, strokePaint);
    }

    private void burstScore() {
        cooldown = mode == 8 ? (compact ? 22 : 40) : (compact ? 16 : 26);
        glowTicks = compact ? 8 : 12;
        int count = compact ? 10 : 22;
        float power = .7f + Math.min(8f, shake) * .16f;
        // The compound multiply truncates back to int. For a full-size burst with shake 0, power
        // is 0.7 and 22 becomes 15. With shake at its cap of 8, power is 1.98 and 22 becomes 43.
        count *= power;
        for (int index = 0; index < count; index++) {
            // Starting the angle at shake rotates the spoke pattern between bursts.
            double angle = shake + index * .62;
            addParticle(centerX, centerY, (float) Math.cos(angle) * (compact ? 8f : 15f) * power,
                    -4f + (float) Math.sin(angle) * (compact ? 6f : 11f) * power, 1, 0);
        }
        // Shake is reset so the next burst starts again from the minimum power.
        shake = 0f;
    }

    private void drawRotatingSprites(Canvas canvas) {
        for (float[] star : stars) {
            int spriteIndex = (int) star[4];
            Bitmap image = burstFrames[spriteIndex % burstFrames.length];
            // Size is passed for both width and height, so sprites are square.
            drawBitmapTransformed(canvas, image, star[0], star[1], star[2], star[2], star[5], (int) (255f * star[3]), 0, mode != 1);
        }
    }

    private void resetLevel() {
        setCelebrating(true);
        glowTicks = compact ? 10 : 14;
        flash.clear();
        // At least 20 is used, so a low score still gives a visible celebration.
        int count = Math.max(20, score);
        emitScatter(compact ? 36 + count / 3 : 110 + count);
        spawnBurst(compact ? 40 + count / 3 : 120 + count);
        emitFallingDust(compact ? 28 : 90);
        float sprayX = getSprayX(), sprayY = getSprayY();
        addTrail(sprayX, sprayY, 1, compact ? 90f : 170f);
        addTrail(sprayX + getWidth() * .08f, sprayY - getHeight() * .1f, 3, compact ? 70f : 130f);
    }

    // Spreads the particle velocities evenly over a sphere, stepping by the golden angle.
    private void emitSphere(float x, float y, int count, float radius, int style, int type) {
        int limit = maxParticles();
        for (int index = 0; index < count && particles.size() < limit; index++) {
            double step = index;
            // Heights run evenly from just under 1 to just above -1, with no point on either pole.
            // For count 4 they are 0.75, 0.25, -0.25 and -0.75. When count is 0 the loop never
            // runs, so nothing is divided by zero.
            double height = 1.0 - (0.5 + step) * 2.0 / count;
            // This is the ring radius at that height. The max guards against a tiny negative value
            // from rounding before the square root.
            double ring = Math.sqrt(Math.max(0.0, 1.0 - height * height));
            double angle = step * 2.399963229728653;
            // Only the x and y of each sphere point become the velocity. Subtracting 0.08 of the
            // radius from y biases the whole spray upward on screen.
            addParticle(x, y, (float) (Math.cos(angle) * ring * radius),
                    (float) (ring * Math.sin(angle) * radius) - 0.08f * radius, style, type);
        }
    }

    private void drawPressureGauge(Canvas canvas, float width, float height) {
        int metric = mode == 13 ? waterPressure : score;
        String label = mode == 13 ? "水压" : mode == 9 ? "灯火" : "蓄力";
        float gaugeWidth = dp(compact ? 18f : 22f);
        float gaugeHeight = dp(compact ? 110f : 160f);
        float right = width - gaugeWidth - (compact ? dp(16f) : dp(24f));
        float top = (height - gaugeHeight) / 2f;

        fillPaint.setColor(0xcc14181e);
        canvas.drawRoundRect(right - dp(10f), top - dp(28f), right + gaugeWidth + dp(10f), top + gaugeHeight + dp(16f), dp(14f), dp(14f), fillPaint);

        fillPaint.setColor(0x33ffffff);
        canvas.drawRoundRect(right, top, right + gaugeWidth, top + gaugeHeight, gaugeWidth / 2f, gaugeWidth / 2f, fillPaint);

        // The fill is clamped to 0–100 but the text below shows the raw value. A score of 150
        // fills the bar and reads "150%". On a 160dp gauge, 40 fills 64dp.
        float fillHeight = gaugeHeight * Math.max(0, Math.min(100, metric)) / 100f;
        // The gradient runs from the bottom of the gauge up to the top of the fill.
        fillPaint.setShader(new LinearGradient(right, top + gaugeHeight, right, top + gaugeHeight - fillHeight,
                0xff3b9eff, 0xff7ec8ff, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(right, top + gaugeHeight - fillHeight, right + gaugeWidth, top + gaugeHeight, gaugeWidth / 2f, gaugeWidth / 2f, fillPaint);
        fillPaint.setShader(null);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(scaleText(compact ? 11f : 13f));
        textPaint.setFakeBoldText(false);
        canvas.drawText(label, right + gaugeWidth / 2f, top - dp(10f), textPaint);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(0xffffd066);
        canvas.drawText(metric + "%", right + gaugeWidth / 2f, top + gaugeHeight + dp(8f), textPaint);
        textPaint.setFakeBoldText(false);
    }

    private void startNewRound() {
        phase = 1;
        launchTicks = compact ? 12 : 26;
        launchX = getWidth() / 2f;
        launchY = compact ? centerY - dialRadius * 0.2f : getHeight() * 0.94f;
        launchVelocity = compact ? -13f : -Math.max(22f, getHeight() * 0.048f);
        // The palette advances one step per round and wraps around.
        paletteIndex = (paletteIndex + 1) % PALETTE.length;
        // The particles and flashes of the previous round are cleared, so none carry over into the
        // launch.
        particles.clear();
        flash.clear();
        glowTicks = 0;
    }

    private void addSprite(float x, float y, float size, int frame, float alpha) {
        // Sprites are capped at 24, dropping the oldest. Their layout is x, y, size, alpha, frame,
        // and a rotation of 0–40 degrees.
        if (stars.size() >= 24) stars.remove(0);
        stars.add(new float[]{x, y, size, alpha, frame, (float) (Math.random() * 40.0)});
    }

    private void drawBitmapAt(Canvas canvas, Bitmap image) {
        if (image == null) return;
        bitmapPaint.setAlpha(255);
        dstRect.set(bitmapX, bitmapY, bitmapX + bitmapWidth, bitmapY + bitmapHeight);
        canvas.drawBitmap(image, null, dstRect, bitmapPaint);
    }

    // Layout: x, y, vx, vy, life, kind, four earlier positions (x, y pairs), type.
    private void addParticle(float x, float y, float velocityX, float velocityY, int kind, int type) {
        // When the list is full the oldest particle is dropped, so a new one always gets in. The
        // emit loops stop at the limit instead, so they never evict.
        if (particles.size() >= maxParticles()) particles.remove(0);
        // All four trail slots start at the spawn point, so the first trail drawn has zero length.
        particles.add(new float[]{x, y, velocityX, velocityY, 1f, kind, x, y, x, y, x, y, x, y, type});
    }

}
