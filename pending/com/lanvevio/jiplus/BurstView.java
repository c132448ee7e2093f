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
    private static final int RING_SIZE = 160;
    private static final int BURST_DURATION = 1800;

    interface BattleListener {
        void onProgress(int bubbles, int target);

        void onCombo(int combo);

        void onFinish();

        void onAngleChanged(int angle);

        void onChargeChanged(int charge);

        void onDragged(int value);

        void onReset();
    }

    private static final int TRAIL_LENGTH = 24;
    private static final int DARK_COLOR = 0xFF121418;
    private static final int LIGHT_COLOR = 0xFFE8E8E8;
    private static final int ACCENT_COLOR = 0xFFFFD066;
    /**
     * One color per entry of BURST_DRAWABLES. Each signed value is an opaque ARGB color.
     */
    private static final int[] BURST_COLORS = {-42406, -12186, -8468225, -26054, -2344};
    private static final int[] BURST_DRAWABLES = {R.drawable.play_burst_red,
            R.drawable.play_burst_gold, R.drawable.play_burst_cyan,
            R.drawable.play_burst_mag, R.drawable.play_burst_green};
    private static final int[] TURRET_DRAWABLES = {R.drawable.play_turret_yaw_00,
            R.drawable.play_turret_yaw_01, R.drawable.play_turret_yaw_02,
            R.drawable.play_turret_yaw_03, R.drawable.play_turret_yaw_04,
            R.drawable.play_turret_yaw_05, R.drawable.play_turret_yaw_06,
            R.drawable.play_turret_yaw_07, R.drawable.play_turret_yaw_08,
            R.drawable.play_turret_yaw_09, R.drawable.play_turret_yaw_10,
            R.drawable.play_turret_yaw_11, R.drawable.play_turret_yaw_12};

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint bitmapPaint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final PorterDuffXfermode addMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);

    private final int mode;
    private final int density;
    private final boolean compact;
    private final BattleListener listener;
    private final RectF arcRect = new RectF();
    private final Path path = new Path();
    private final List<float[]> particles = new ArrayList<>();
    private final List<float[]> sparks = new ArrayList<>();
    private final List<float[]> debris = new ArrayList<>();
    private final List<String> floatingLabels = new ArrayList<>();
    private final List<float[]> debris2 = new ArrayList<>();
    private final List<float[]> trails = new ArrayList<>();
    private final Bitmap[] crackFrames = new Bitmap[6];
    private final Bitmap[] shardFrames = new Bitmap[6];
    private GameEngine animState;
    private Bitmap extraBitmap;
    private Bitmap alternateBitmap;
    private Bitmap frameBitmap;
    private Bitmap spareBitmap;
    private Bitmap coinBitmap;
    private Bitmap ghostBitmap;
    private Bitmap haloBitmap;
    private Bitmap flareBitmap;
    private Bitmap shardBitmap;
    private Bitmap dustBitmap;
    private Bitmap sparkBitmap;
    private Bitmap fallbackBitmap;
    private Bitmap baseBitmap;
    private Bitmap wallBitmap;
    private Bitmap auxBitmap;
    private boolean animating;
    private int phase;
    private long startTime;
    private long durationMs;
    private int highlight = -1;
    private boolean isDragging;
    private float downX;
    private float downY;
    private float dragOffset;
    private boolean moved;
    private PuzzleGameState gameState;
    private float cellGap;
    private int frameIndex;
    private float angle;
    private int brightness;
    private float lastTouchValue;
    private int celebrationTicks;
    private int glowTicks;
    private float shake;
    private float pulse;
    private float gravity;
    private long lastFrameTime;
    private Bitmap crackBitmap;
    private float offsetX;
    private float bitmapY;
    private float centerX2;
    private float centerY2;
    private float dialRadius;
    private Bitmap bannerBitmap;
    private int cooldown;
    private float bitmapWidth;
    private float bitmapHeight;
    private Bitmap arenaBitmap;
    private boolean celebrating;
    private boolean paused;
    private float scaleX;
    private float scaleY;
    private int colorIndex;
    private Bitmap crackBitmapA;
    private Bitmap crackBitmapB;
    private float centerX;
    private float centerY;
    private final List<float[]> embers = new ArrayList<>();
    private float gridLeft;
    private float gridTop;
    private Bitmap dialBitmap;
    private Bitmap faceBitmap;
    private float cellWidth;
    private float cellHeight;
    private Bitmap knobBitmap;
    private float fadeAlpha;
    private float driftX;
    private float driftY;
    private float sway;
    private int alphaLevel = 50;
    private boolean isRevealed;
    private int[] angleHistory = new int[32];
    private Bitmap backgroundBitmap;
    private Bitmap overlayBitmap;
    /**
     * Sized from the drawable arrays so frame indexes line up with resource indexes.
     */
    private final Bitmap[] turretFrames = new Bitmap[TURRET_DRAWABLES.length];
    private final Bitmap[] burstFrames = new Bitmap[BURST_DRAWABLES.length];
    private static final int SEGMENT_COUNT = 16;
    private static final int DEFAULT_PADDING = 8;
    private static final int MAX_PARTICLES = 72;
    /**
     * Converts dp to pixels with the current display density.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void layoutRings() {
        phase = 2;
        glowTicks = compact ? 16 : 22;
        // Old particles are dropped first so repeated layouts don't stack spheres.
        particles.clear();
        float w = getWidth();
        float h = getHeight();
        if (compact) {
            // Example (compact, 400×300 px): 300 × 0.42 / 22 ≈ 5.73 px.
            float radius = Math.min(w, h) * 0.42f / (compact ? 22f : 26f);
            emitSphere(centerX, centerY, compact ? 90 : 420, radius, 1, 0);
            emitSphere(centerX, centerY, compact ? 28 : 160, radius * 0.32f, 2, 2);
            addTrail(centerX, centerY, Math.min(w, h) * 0.62f, 1, 1f);
            addTrail(centerX - w * 0.12f, centerY, Math.min(w, h) * 0.40f, 2, 0.8f);
        } else {
            // Example (1080×1920 px): hypot ≈ 2202.9, × 0.52 / 26 ≈ 44.06 px.
            float radius = (float) Math.hypot(w, h) * 0.52f / 26f;
            emitSphere(centerX, centerY, compact ? 90 : 420, radius, 1, 0);
            emitSphere(centerX, centerY, compact ? 40 : 220, radius * 0.62f, colorIndex % 3, 1);
            emitSphere(centerX, centerY, compact ? 24 : 140, radius * 0.28f, 2, 2);
            addTrail(centerX, centerY, Math.min(w, h) * 0.92f, 1, 1f);
            addTrail(centerX - w * 0.16f, centerY + h * 0.04f, Math.min(w, h) * 0.48f, 2, 0.92f);
            addTrail(centerX + w * 0.18f, centerY - h * 0.05f, Math.min(w, h) * 0.42f, 0, 0.88f);
            addTrail(w * 0.18f, h * 0.26f, Math.min(w, h) * 0.36f, 4, 0.8f);
            addTrail(w * 0.82f, h * 0.20f, Math.min(w, h) * 0.32f, 3, 0.78f);
            addTrail(w * 0.50f, h * 0.16f, Math.min(w, h) * 0.28f, 0, 0.70f);
            addTrail(w * 0.34f, h * 0.38f, Math.min(w, h) * 0.26f, 2, 0.66f);
            addTrail(w * 0.66f, h * 0.42f, Math.min(w, h) * 0.24f, 4, 0.62f);
        }
    }

    private void drawDial(Canvas canvas, float left, float top) {
        PuzzleGameState state = gameState;
        // With no state, tick 0 is highlighted. A timerValue outside 0..17 highlights no tick.
        int active = state == null ? 0 : state.timerValue;
        float startAngle = -18f;
        float sweep = 216f;
        int ticks = 18;
        float radiusX = computeFitRect(left, top)[2] * 0.26f;
        float radiusY = computeFitRect(left, top)[3] * 0.155f;
        float centerX = computeX(0.50f, left, top);
        float centerY = computeY(0.58f, left, top);
        for (int i = 0; i < ticks; i++) {
            // 18 ticks span 216° from −18° to 198°, about 12.71° apart. Math.max keeps the divisor
            // at least 1.
            double radians = Math.toRadians(i * (sweep / Math.max(1, ticks - 1)) + startAngle);
            float x = centerX + (float) Math.cos(radians) * radiusX;
            // Mixing in cos(radians) tilts the ellipse so the ticks sit on a slanted arc.
            float y = centerY + (float) Math.sin(radians) * radiusY * 0.72f + (float) Math.cos(radians) * radiusY * 0.18f;
            boolean hot = i == active;
            float size = dp(compact ? (hot ? 9f : 4f) : (hot ? 13f : 6f));
            fillPaint.setColor(hot ? 0xEEFFD066 : 0x33FFD066);
            canvas.drawCircle(x, y, size, fillPaint);
            if (hot) {
                drawBlendedBitmap(canvas, ghostBitmap, x, y, size * 4.2f, size * 4.2f, 0f, 160, ACCENT_COLOR);
            }
        }
    }

    private float getCenterX() {
        return getWidth() * 0.46f;
    }

    private void drawBurst(Canvas canvas, float x, float y, float progress, int color, float size, int seed, int count) {
        // Nearly finished bursts and ones under 2 px are skipped entirely.
        if (progress <= 0.04f || size < 2f) return;
        // ringWidth ramps from 0 to 1 while progress drops from 1 to 0.78, then stays at 1. At
        // progress 1, range is 0.3 × size; at 0.78 or below, it is the full size.
        float inv = 1f - Math.max(0f, Math.min(1f, progress));
        float ringWidth = inv < 0.22f ? inv / 0.22f : 1f;
        float alpha = Math.max(0f, Math.min(1f, progress));
        float range = size * (ringWidth * 0.7f + 0.3f);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        fillPaint.setShader(null);
        fillPaint.setColor(Color.argb((int) (55f * alpha), r, g, b));
        canvas.drawCircle(x, y, 0.95f * range, fillPaint);
        // At least 6 spokes are drawn, even when count is smaller.
        int spokes = Math.max(6, count);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < spokes; i++) {
            // linear congruential step gives each spoke a repeatable jitter
            seed = seed * 1103515245 + 12345;
            // Bits 16 to 30 of the seed give 0 to 32767, so rnd falls in 0..1.
            float rnd = (((seed >> 16) & 0x7fff) / 32767f);
            // Each spoke is spaced evenly and then jittered by up to 0.4 rad. Its length is 0.50
            // to 1.05 of range.
            double a = i * Math.PI * 2.0 / spokes + rnd * 0.4;
            float r1 = range * (0.55f * rnd + 0.50f);
            float endX = x + (float) Math.cos(a) * r1;
            float endY = y + (float) Math.sin(a) * r1;
            strokePaint.setStrokeWidth(Math.max(1.5f, 0.055f * size * alpha));
            strokePaint.setColor(Color.argb((int) (210f * alpha), r, g, b));
            canvas.drawLine(x, y, endX, endY, strokePaint);
            strokePaint.setStrokeWidth(Math.max(0.8f, 0.025f * size));
            strokePaint.setColor(Color.argb((int) (230f * alpha), 255, 244, 210));
            canvas.drawLine(x, y, x + (float) Math.cos(a) * r1 * 0.42f, y + (float) Math.sin(a) * r1 * 0.42f, strokePaint);
            fillPaint.setColor(Color.argb((int) (240f * alpha), 255, 250, 230));
            canvas.drawCircle(endX, endY, rnd * 2.4f * alpha + 1.5f, fillPaint);
        }
        fillPaint.setColor(Color.argb((int) (alpha * 245f), 255, 248, 220));
        canvas.drawCircle(x, y, Math.max(2.2f, range * 0.09f), fillPaint);
    }

    private float getLeftMargin() {
        return getWidth() * 0.20f;
    }

    private float getUpperLine() {
        return getHeight() * 0.38f;
    }

    private float getLowerLine() {
        return getHeight() * 0.58f;
    }

    private void drawInfoCard(Canvas canvas, float left, float top, float width, float height, String label, String value) {
        fillPaint.setShader(null);
        fillPaint.setColor(0xCC14181E);
        canvas.drawRoundRect(left, top, left + width, top + height, dp(14), dp(14), fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1.4f));
        strokePaint.setColor(0x66FFB45A);
        canvas.drawRoundRect(left, top, left + width, top + height, dp(14), dp(14), strokePaint);
        // All paints are shared across draw methods, so each method sets the style, color and
        // shader it relies on.
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setFakeBoldText(false);
        textPaint.setColor(0xA8E8E8E8);
        textPaint.setTextSize(scaleText(compact ? 11f : 13f));
        canvas.drawText(label, left + dp(14), top + (compact ? dp(16) : dp(20)), textPaint);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(0xFFFFC14A);
        textPaint.setTextSize(scaleText(compact ? 16f : 20f));
        canvas.drawText(value, left + dp(14), top + height - (compact ? dp(10) : dp(12)), textPaint);
        // The shared text paint is left non-bold and centered, the state the other text drawing
        // here also sets.
        textPaint.setFakeBoldText(false);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawStatsPanel(Canvas canvas, float width, float height) {
        PuzzleGameState state = gameState;
        // With no state, 20 is shown, matching the 20 cells of the grid.
        int locks = state == null ? 20 : Integer.bitCount(state.bubbleMask);
        int bubbles = state == null ? 0 : state.bubblesPopped;
        int total = state == null ? 0 : state.bubbleTotal;
        float cardW = dp(compact ? 132f : 200f);
        float cardH = dp(compact ? 52f : 68f);
        float gap = compact ? dp(8f) : dp(12f);
        float left = width - cardW - (compact ? dp(12f) : dp(24f));
        float top = compact ? dp(8f) : dp(12f);
        drawInfoCard(canvas, left, top, cardW, cardH, "累计", String.valueOf(total));
        drawInfoCard(canvas, left, top + cardH + gap, cardW, cardH, "剩余", locks + " 块");
        // The three cards stack down the right edge. The third card's top is top + 2 × (cardH +
        // gap).
        drawInfoCard(canvas, left, top + (cardH + gap) * 2f, cardW, cardH, "本局", "连击 ×" + bubbles);
    }

    private void drawCursor(Canvas canvas) {
        // The ring radius is dialRadius × (0.55 + 0.08 × pulse). The crosshair arms reach 18% of
        // that radius.
        float radius = dialRadius * (0.55f + pulse * 0.08f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(2.2f));
        strokePaint.setColor(0xCCFFD066);
        canvas.drawCircle(centerX2, centerY2, radius, strokePaint);
        strokePaint.setStrokeWidth(dp(1.6f));
        canvas.drawLine(centerX2 - radius * 0.18f, centerY2, centerX2 + radius * 0.18f, centerY2, strokePaint);
        canvas.drawLine(centerX2, centerY2 - radius * 0.18f, centerX2, centerY2 + radius * 0.18f, strokePaint);
    }

    private void drawWinScreen(Canvas canvas, float width, float height) {
        fillPaint.setColor(0xFF050308);
        canvas.drawRect(0, 0, width, height, fillPaint);
        // With a background bitmap, this bitmap-based scene is drawn and the method returns. The
        // grid below is drawn only without one.
        if (backgroundBitmap != null) {
            drawScaledBitmap(canvas, backgroundBitmap, width, height, 255);
            if (cooldown > 0 && overlayBitmap != null) {
                float max = compact ? 16f : 26f;
                // The overlay stays fully opaque while cooldown is above 20% of max, then fades
                // linearly to 0. Example (compact, max 16): cooldown 3 gives 0.1875 and alpha 239;
                // cooldown 2 gives alpha 159.
                float phase = cooldown / max;
                int alpha = phase > 0.2f ? 255 : Math.max(0, (int) (phase * 255f / 0.2f));
                drawScaledBitmap(canvas, overlayBitmap, width, height, alpha);
            }
            drawCursor(canvas);
            drawStatsPanel(canvas, width, height);
            drawPowerBar(canvas, width, height);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
            textPaint.setColor(ACCENT_COLOR);
            textPaint.setTextSize(scaleText(compact ? 20f : 28f));
            canvas.drawText("功德 +1", width / 2f, compact ? dp(28) : dp(36), textPaint);
            textPaint.setFakeBoldText(false);
            if (!compact) {
                textPaint.setTextSize(scaleText(14f));
                textPaint.setColor(0xCCE8E8E8);
                canvas.drawText("拧选要砸的砖，点一下锤子砸碎", width / 2f, height - dp(14), textPaint);
            }
            return;
        }
        int columns = 5;
        int rows = 4;
        float ratio = 2.12f;
        layoutGrid(columns, rows, width, height, ratio);
        float cornerRadius = Math.min(cellWidth, cellHeight) * 0.18f;
        // 20 cells fill the 5×4 grid. Bit i of the int bubbleMask enables cell i. Disabled cells
        // are not drawn at all. A null state draws every cell with none active.
        for (int i = 0; i < 20; i++) {
            PuzzleGameState state = gameState;
            boolean enabled = state == null || (state.bubbleMask & (1 << i)) != 0;
            boolean active = state != null && state.bubbleIndex == i && enabled;
            float[] rect = getCellRect(i);
            if (enabled) {
                drawPanel(canvas, rect[0], rect[1], rect[2], rect[3], cornerRadius, active);
            }
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(ACCENT_COLOR);
        textPaint.setTextSize(scaleText(compact ? 22f : 34f));
        canvas.drawText("功德 +1", width / 2f, compact ? dp(36) : dp(52), textPaint);
        textPaint.setFakeBoldText(false);
    }

    private void layoutGrid(int columns, int rows, float width, float height, float ratio) {
        float topPad = compact ? dp(44) : dp(64);
        float bottomPad = compact ? dp(28) : dp(48);
        // Inner sizes are floored at 8 px so tiny views don't produce negative space for the
        // cells.
        float innerW = Math.max(8f, width - (compact ? dp(18) : dp(48)) * 2f);
        float innerH = Math.max(8f, height - topPad - bottomPad);
        cellGap = dp(compact ? 6 : 10);
        cellWidth = (innerW - cellGap * (columns - 1)) / columns;
        cellHeight = (innerH - cellGap * (rows - 1)) / rows;
        // A ratio above 1 caps cellHeight at cellWidth / ratio. A ratio of 1 or less forces square
        // cells. Example: width 1000 px at density 1 gives innerW 904, cellWidth (904 − 40) / 5 =
        // 172.8, and with ratio 2.12 a height of at most 81.5.
        if (ratio > 1f) {
            float fitW = cellWidth;
            float fitH = fitW / ratio;
            if (fitH < cellHeight) cellHeight = fitH;
        } else {
            cellWidth = Math.min(cellWidth, cellHeight);
            cellHeight = cellWidth;
        }
        float totalW = cellWidth * columns + cellGap * (columns - 1);
        // Horizontally, the grid is centered in the full width. Vertically, it is centered within
        // the area below topPad.
        gridLeft = (width - totalW) / 2f;
        float totalH = cellHeight * rows + cellGap * (rows - 1);
        gridTop = topPad + (innerH - totalH) / 2f;
    }

    private void drawCrackScreen(Canvas canvas, float width, float height) {
        fillPaint.setShader(new LinearGradient(0, 0, 0, height, 0xFF152028, 0xFF0C1014, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, fillPaint);
        fillPaint.setShader(null);
        int columns = 8;
        int rows = 4;
        layoutGrid(columns, rows, width, height, 1.0f);
        float pad = dp(12);
        // The panel frames the whole grid with a 12 dp margin. The trailing gap is subtracted so
        // the right and bottom edges sit on the last cell.
        arcRect.set(gridLeft - pad, gridTop - pad, gridLeft + (cellWidth + cellGap) * columns - cellGap + pad,
                gridTop + (cellHeight + cellGap) * rows - cellGap + pad);
        fillPaint.setColor(0xCC243038);
        canvas.drawRoundRect(arcRect, dp(18), dp(18), fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1.2f));
        strokePaint.setColor(0x33D8F0FF);
        canvas.drawRoundRect(arcRect, dp(18), dp(18), strokePaint);
        for (int i = 0; i < columns * rows; i++) {
            PuzzleGameState state = gameState;
            // The crack grid has 8×4 = 32 cells, so the mask is shifted as a long (1L).
            boolean enabled = state == null || (state.lockMask & (1L << i)) != 0;
            boolean active = state != null && state.lockIndex == i && enabled;
            float[] rect = getCellRect(i);
            float cx = (rect[0] + rect[2]) / 2f;
            float cy = (rect[1] + rect[3]) / 2f;
            // Enabled cells use 0.38 of the cell size, or 0.42 when active. Disabled cells shrink
            // by 0.72 and are drawn as a faint ring at 0.7 of that.
            float radius = Math.min(cellWidth, cellHeight) * (active ? 0.42f : 0.38f) * (enabled ? 1.0f : 0.72f);
            if (!enabled) {
                strokePaint.setStrokeWidth(dp(1.6f));
                strokePaint.setColor(0x33A8C8D8);
                canvas.drawCircle(cx, cy, radius * 0.7f, strokePaint);
            } else {
                int color1 = active ? 0xFFE8F7FF : 0xFFB9E4F4;
                int color2 = active ? 0xFF4E9BB8 : 0xFF3A7A94;
                fillPaint.setShader(new RadialGradient(cx - radius * 0.28f, cy - radius * 0.32f, radius * 1.2f,
                        color1, color2, Shader.TileMode.CLAMP));
                // Only the active cell swells with pulse; the others keep their radius.
                canvas.drawCircle(cx, cy, radius * (pulse * (active ? 0.08f : 0f) + 1.0f), fillPaint);
                fillPaint.setShader(null);
                fillPaint.setColor(0xCCFFFFFF);
                canvas.drawCircle(cx - radius * 0.28f, cy - radius * 0.30f, radius * 0.16f, fillPaint);
                if (active) {
                    strokePaint.setStrokeWidth(dp(2.6f));
                    strokePaint.setColor(0xFFFFE08A);
                    canvas.drawCircle(cx, cy, radius + dp(3), strokePaint);
                }
            }
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(0xFFB9E4F4);
        textPaint.setTextSize(scaleText(compact ? 20f : 26f));
        PuzzleGameState state = gameState;
        canvas.drawText("本张捏破 " + (state == null ? 0 : state.locksOpened), width / 2f, compact ? dp(28) : dp(40), textPaint);
        textPaint.setFakeBoldText(false);
        if (!compact) {
            textPaint.setTextSize(scaleText(16f));
            textPaint.setColor(0xFFE8E8E8);
            PuzzleGameState second = gameState;
            canvas.drawText("拧选气泡，点一下捏破 · 累计 " + (second != null ? second.lockTotal : 0), width / 2f, height - dp(22), textPaint);
        }
    }

    private Bitmap pickBitmap(int frame) {
        // Slot 0 always uses faceBitmap. Slots 1 and 2 fall back to it when their crack bitmap is
        // null. A negative frame gives a negative remainder and also lands on faceBitmap.
        int frameSlot = frame % 3;
        if (frameSlot == 1 && crackBitmapA != null) return crackBitmapA;
        if (frameSlot == 2 && crackBitmapB != null) return crackBitmapB;
        return faceBitmap;
    }

    private void fitBitmap(float width, float height, Bitmap bitmap) {
        // A null or degenerate bitmap (under 2 px on either side) is mapped to exactly the view
        // bounds.
        if (bitmap == null || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) {
            offsetX = 0f;
            bitmapY = 0f;
            bitmapWidth = width;
            bitmapHeight = height;
            return;
        }
        // Scales to cover: the larger ratio makes the bitmap fill both sides. It is centered
        // horizontally and aligned to the bottom. Example: a 200×200 bitmap in a 1000×500 view
        // gives ratio 5, a 1000×1000 size, offsetX 0 and bitmapY −500.
        float ratio = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
        bitmapWidth = bitmap.getWidth() * ratio;
        bitmapHeight = bitmap.getHeight() * ratio;
        offsetX = (width - bitmapWidth) / 2f;
        bitmapY = height - bitmapHeight;
    }

}
