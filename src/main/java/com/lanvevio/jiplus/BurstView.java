/*
 * Draws and animates a family of one-screen twist-and-tap mini-games in a single Android View, and
 * the int passed to the constructor fixes which scene, art and input rules apply for the view's
 * whole life. Outside code feeds state in through setModel, setDelegate and configure, pushes
 * input through applyDelta, burstAt, startAction and pulse, and moves time forward by calling
 * advanceFrame, which steps the phases, timers and effect lists and then invalidates. onDraw
 * recomputes the dial centre and radius for the mode, draws that mode's scene, and then draws the
 * shared particle, sprite, falling-chunk and floating-text layers on top. Scenes use bitmaps where
 * they loaded, and several fall back to drawn shapes when they did not. onTouchEvent turns drags
 * around the dial into angle deltas for advanceDial and BattleListener callbacks, and turns taps
 * into cell hits. The paints, matrix, path and rects are shared scratch objects, so each draw
 * method sets the paint state it needs.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

final class BurstView extends View {
    private static final int RING_SIZE = 160;
    private static final int BURST_DURATION = 1800;

    /**
     * Callbacks raised from onTouchEvent and advanceFrame; each method below is described by the
     * values its call site passes.
     */
    interface BattleListener {
        /**
         * Called during a mode 7 horizontal drag with the player side from pickSide (0 or 1) and a
         * signed whole step count, one step per 14 px of finger travel (10 px when compact).
         */
        void onProgress(int bubbles, int target);

        /**
         * Called on a mode 7 tap with the player side picked from where the finger went down, not
         * where it came up.
         */
        void onCombo(int combo);

        /**
         * Called once per press when the finger has been held for two seconds without passing the
         * touch slop; isRevealed then stops the release from also being reported as a tap.
         */
        void onFinish();

        /**
         * Mode 4 only: called on every drag move with the dial segment 0..9 that dropScale now
         * points at, as computed by toSegmentIndex.
         */
        void onAngleChanged(int angle);

        /**
         * Called on a tap in any mode but 7 with the cell index that findCellAt found under the
         * lifting finger.
         */
        void onChargeChanged(int charge);

        /**
         * Called for the drag modes listed in onTouchEvent when one move turns the dial by 4
         * degrees or more; the value is the signed number of 12-degree steps, at least 1 in size.
         */
        void onDragged(int value);

        /**
         * Called on a tap in any mode but 7 that hits no cell, which covers every tap in modes
         * that have no cells at all.
         */
        void onReset();
    }

    private static final int TRAIL_LENGTH = 24;
    private static final int DARK_COLOR = 0xFF121418;
    private static final int LIGHT_COLOR = 0xFFE8E8E8;
    private static final int ACCENT_COLOR = 0xFFFFD066;
    private static final int[] BURST_COLORS = {-42406, -12186, -8468225, -26054, -2344};
    /**
     * Five burst images, index-matched with burstFrames; mode 1 may replace entries with its bloom
     * images, and PALETTE likewise has five entries, so kind % 5 picks a colour and a frame from
     * the same position.
     */
    private static final int[] BURST_DRAWABLES = {R.drawable.play_burst_red,
            R.drawable.play_burst_gold, R.drawable.play_burst_cyan,
            R.drawable.play_burst_mag, R.drawable.play_burst_green};
    /**
     * Thirteen turret frames for mode 7, decoded into turretFrames at the same indices; the middle
     * one, index 6, becomes turretBitmap.
     */
    private static final int[] TURRET_DRAWABLES = {R.drawable.play_turret_yaw_00,
            R.drawable.play_turret_yaw_01, R.drawable.play_turret_yaw_02,
            R.drawable.play_turret_yaw_03, R.drawable.play_turret_yaw_04,
            R.drawable.play_turret_yaw_05, R.drawable.play_turret_yaw_06,
            R.drawable.play_turret_yaw_07, R.drawable.play_turret_yaw_08,
            R.drawable.play_turret_yaw_09, R.drawable.play_turret_yaw_10,
            R.drawable.play_turret_yaw_11, R.drawable.play_turret_yaw_12};

    /**
     * The paints, matrix, path and rects below are shared by the draw methods and keep whatever
     * state the last caller left, so each method sets shader, colour, style and alpha before use,
     * and the methods that change alpha, filters or xfermode put them back afterwards.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint filterBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    /**
     * Used as the xfermode when drawBitmapTransformed is asked to blend, so sprite colours add
     * onto what is already drawn and overlapping glows brighten instead of covering each other.
     */
    private final PorterDuffXfermode addMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);

    /**
     * Scene selector taken from the constructor's session argument; onDraw, loadBitmaps, the input
     * methods and advanceFrame all branch on it, and gameMode holds the same value.
     */
    private final int mode;
    private final int density;
    /**
     * Compact views measure at a fixed 480 x 300 dp and use smaller sizes, fewer particles, faster
     * fades and shorter timers throughout.
     */
    private final boolean compact;
    private final BattleListener listener;
    private final RectF arcRect = new RectF();
    private final Path path = new Path();
    /**
     * Live particles, each a float[15] laid out as addParticle describes; capped by maxParticles,
     * moved and faded by advanceFrame, drawn by drawParticles.
     */
    private final List<float[]> particles = new ArrayList<>();
    /**
     * Entries from the four-argument addTrail: {x, y, life, kind, size, random seed}; advanceFrame
     * lowers life by 0.018 and moves y down 0.12 px per frame, dropping each at zero, about 56
     * frames after it was added.
     */
    private final List<float[]> sparks = new ArrayList<>();
    /**
     * Floating-text anchors {x, y, 0, 0, life}; entry i pairs with floatingLabels entry i, so
     * every add and remove touches both lists at the same index.
     */
    private final List<float[]> debris = new ArrayList<>();
    private final List<String> floatingLabels = new ArrayList<>();
    /**
     * Falling chunks from spawnDebris, ten floats each: position, velocity, rotation, spin, width,
     * height, life and a random factor; updateSparks moves them and drawFloatingItems draws them.
     */
    private final List<float[]> cellDebris = new ArrayList<>();
    /**
     * Rings from the five-argument addTrail, laid out as its doc describes; phase 2 ends only when
     * this list and particles are both empty.
     */
    private final List<float[]> trails = new ArrayList<>();
    private final Bitmap[] crackFrames = new Bitmap[6];
    private final Bitmap[] shardFrames = new Bitmap[6];
    /**
     * Mode 7 game state from setDelegate; drawTurretScene stops after the arena picture while it
     * is null.
     */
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
    /**
     * Set by startAction or queueFire to ask for a launch or a firing; advanceFrame clears it and
     * runs the action once the view has been drawn at a usable size.
     */
    private boolean animating;
    /**
     * Effect phase: 0 idle, 1 a shell rising (startNewRound), 2 the burst (layoutRings), 3 a
     * celebration (setCelebrating); advanceFrame returns it to 0 when phase 2 runs out of
     * particles and rings or phase 3 runs out of ticks.
     */
    private int phase;
    /**
     * Uptime in ms of the current ACTION_DOWN, or 0 when no finger is down; advanceFrame compares
     * it with the clock to detect the two-second hold.
     */
    private long startTime;
    /**
     * Second value from configure; getScoreText shows it for frame modes without their own counter
     * whenever it is above zero.
     */
    private long durationMs;
    private int highlight = -1;
    private boolean isDragging;
    private float downX;
    private float downY;
    private float dragOffset;
    /**
     * Becomes true once the finger travels farther than touchSlop from the down point; a moved
     * press is treated as a drag and never reported as a tap.
     */
    private boolean moved;
    /**
     * Same object as lockState, both set by setModel; the grid and bead scenes read it and draw
     * defaults when it is null.
     */
    private PuzzleGameState gameState;
    private float cellGap;
    private int frameIndex;
    /**
     * Displayed dial angle in degrees; advanceFrame eases it 20% of the way toward dropScale each
     * frame, and most scenes rotate their art by it.
     */
    private float angle;
    /**
     * Charge or heat level from configure, read as 0..100 by the firework, lantern, furnace and
     * mascot scenes.
     */
    private int brightness;
    /**
     * Previous touch sample for drag deltas: the raw x in mode 7, otherwise the angle returned by
     * angleFromCenter.
     */
    private float lastTouchValue;
    private int celebrationTicks;
    /**
     * Frames left of the full-screen flash in onDraw; callers set 8 to 22 frames and advanceFrame
     * counts down by one.
     */
    private int glowTicks;
    /**
     * Twist energy from 0 to 8: advanceDial adds |delta| / 18, so a 36-degree turn adds 2, mode 3
     * steps add 1.4 each, drawPowerBar shows it, and burstScore spends it and sets it back to 0.
     */
    private float shake;
    /**
     * Short bounce from 0 to 1 that inputs push up and advanceFrame multiplies by 0.86 each frame,
     * so it drops below 0.1 in about 16 frames; drawing code uses it to swell highlights and
     * rings.
     */
    private float pulse;
    /**
     * Current x of the mode 17 hand, paired with gravityY; a value below 8 means it has not been
     * placed yet, and drawHand then puts it at its rest point.
     */
    private float gravity;
    /**
     * First value from configure; mode 0 shows it as the score, and other modes fall back to it
     * when durationMs is not positive.
     */
    private long lastFrameTime;
    private Bitmap crackBitmap;
    private float offsetX;
    private float bitmapY;
    /**
     * Dial centre and radius, rewritten at the top of every onDraw for the current size and mode;
     * they stay 0 until the first draw, which advanceFrame and advanceDial detect through dialX >
     * 1.
     */
    private float dialX;
    private float dialY;
    private float dialRadius;
    private Bitmap bannerBitmap;
    /**
     * Frames left of a hit animation; burstScore sets 40 (22 compact) in mode 8 and 26 (16
     * compact) elsewhere, advanceFrame counts it down, and scenes divide by the same numbers to
     * get a progress that runs from 1 to 0.
     */
    private int cooldown;
    /**
     * Size of the last fitted bitmap from fitBitmap; toScreenY, scaleCoord and drawBitmapAt map
     * into this rectangle once it is larger than 1 px.
     */
    private float bitmapWidth;
    private float bitmapHeight;
    private Bitmap arenaBitmap;
    private boolean celebrating;
    private boolean paused;
    /**
     * Mode 8 swing: scaleX is the amplitude in degrees set by burstAt and scaleY the phase in
     * radians; advanceFrame shrinks the amplitude by 4.2% and moves the phase 0.48 each frame,
     * zeroing both once the amplitude falls to 0.25 or less.
     */
    private float scaleX;
    private float scaleY;
    /**
     * Picks the middle sphere's colour in layoutRings through colorIndex % 3.
     */
    private int colorIndex;
    private Bitmap crackBitmapA;
    private Bitmap crackBitmapB;
    /**
     * Position of the rising shell in modes 1 and 12: set by startNewRound, moved by advanceFrame,
     * then used as the burst centre by layoutRings.
     */
    private float centerX;
    private float centerY;
    /**
     * Floating sprites with seven floats from spawnSpark or eight from emitTrail: x, y, vx, vy,
     * life, size, then a label index or a rotation, and in eight-float entries a spin added to
     * that rotation each frame.
     */
    private final List<float[]> embers = new ArrayList<>();
    /**
     * Top-left of the grid, written by layoutGrid with the cell size and gap and read by
     * getCellBounds; grid modes must run layoutGrid before any cell lookup.
     */
    private float gridLeft;
    private float gridTop;
    private Bitmap dialBitmap;
    private Bitmap faceBitmap;
    private float cellWidth;
    private float cellHeight;
    private Bitmap knobBitmap;
    /**
     * Vertical speed of the rising shell in px per frame, negative being up; startNewRound sets
     * it, and advanceFrame adds it to centerY and damps it by 6% each frame.
     */
    private float fadeAlpha;
    private float driftX;
    private float driftY;
    private float sway;
    /**
     * Second level from configure, 0..100: the wind share in mode 2, the water height in mode 13,
     * and the spark strength in spawnSparks.
     */
    private int alphaLevel = 50;
    /**
     * True once the two-second hold has fired for the current press; the release that follows is
     * then not reported as a tap.
     */
    private boolean isRevealed;
    /**
     * Scratch index buffer for drawing mode 7 enemies in y order; it is replaced by one of count +
     * 8 slots when the enemies outnumber its slots.
     */
    private int[] angleHistory = new int[32];
    private Bitmap backgroundBitmap;
    private Bitmap overlayBitmap;
    private final Bitmap[] turretFrames = new Bitmap[TURRET_DRAWABLES.length];
    private final Bitmap[] burstFrames = new Bitmap[BURST_DRAWABLES.length];
    private static final int SEGMENT_COUNT = 16;
    private static final int DEFAULT_PADDING = 8;
    private static final int MAX_PARTICLES = 1800;
    /**
     * Converts dp to px with the display density, e.g. 12 dp is 24 px on a density-2.0 screen.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Moves the effect into phase 2 and seeds the explosion at (centerX, centerY): spheres of
     * particles whose radius is their outward speed in px per frame, plus expanding rings. Compact
     * views get two spheres and two rings, full-size views three spheres and eight rings;
     * particles are cleared first, so only the new burst is on screen.
     */
    private void layoutRings() {
        phase = 2;
        glowTicks = compact ? 16 : 22;
        particles.clear();
        float w = getWidth();
        float h = getHeight();
        if (compact) {
            // Inside this branch compact is true, so the divisor is 22: a 480 x 300 dp view at
            // density 2.0 (960 x 600 px) gives 600 x 0.42 / 22, about 11.5 px per frame of outward
            // speed.
            float radius = Math.min(w, h) * 0.42f / (compact ? 22f : 26f);
            emitSphere(centerX, centerY, compact ? 90 : 420, radius, 1, 0);
            emitSphere(centerX, centerY, compact ? 28 : 160, radius * 0.32f, 2, 2);
            addTrail(centerX, centerY, Math.min(w, h) * 0.62f, 1, 1f);
            addTrail(centerX - w * 0.12f, centerY, Math.min(w, h) * 0.40f, 2, 0.8f);
        } else {
            // Speed follows the diagonal, so larger views get wider bursts: 1000 x 600 px gives a
            // hypot of 1166, times 0.52 over 26, about 23 px per frame.
            float radius = (float) Math.hypot(w, h) * 0.52f / 26f;
            emitSphere(centerX, centerY, compact ? 90 : 420, radius, 1, 0);
            emitSphere(centerX, centerY, compact ? 40 : 220, radius * 0.62f, colorIndex % 3, 1);
            emitSphere(centerX, centerY, compact ? 24 : 140, radius * 0.28f, 2, 2);
            // Rings: one at the centre, two beside it, then five smaller ones across the upper
            // half; the last argument is the starting life, so rings that start lower fade out
            // first.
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

    /**
     * Mode 16: a row of 18 beads on a tilted arc from -18 degrees through 216 degrees, with the
     * bead at gameState.timerValue enlarged and glowing. The left and top parameters receive the
     * view width and height from drawScene and are passed on to the fit helpers as such.
     */
    private void drawDial(Canvas canvas, float left, float top) {
        PuzzleGameState state = gameState;
        int active = state == null ? 0 : state.timerValue;
        float startAngle = -18f;
        float sweep = 216f;
        int ticks = 18;
        float radiusX = computeFitRect(left, top)[2] * 0.26f;
        float radiusY = computeFitRect(left, top)[3] * 0.155f;
        float centerX = computeX(0.50f, left, top);
        float centerY = computeY(0.58f, left, top);
        for (int i = 0; i < ticks; i++) {
            // Beads are 216 / 17, about 12.7 degrees apart, so bead 0 sits at -18 and bead 17 at
            // 198 degrees; Math.max keeps the divisor at 1 or more.
            double radians = Math.toRadians(i * (sweep / Math.max(1, ticks - 1)) + startAngle);
            float x = centerX + (float) Math.cos(radians) * radiusX;
            // The y radius is squashed to 72% and mixed with a little cosine, so points right of
            // centre (cos above 0) sit lower than matching points on the left and the ring leans.
            float y = centerY + (float) Math.sin(radians) * radiusY * 0.72f + (float) Math.cos(radians) * radiusY * 0.18f;
            // A null state gives index 0, so the first bead is lit.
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

    /**
     * Draws one starburst: a tinted disc, spokes of coloured and white lines with white tips, and
     * a bright centre. progress (0..1) sets alpha; range is the full size up to progress 0.78 and
     * shrinks toward 0.3 x size as progress nears 1, e.g. progress 0.9 gives inv 0.1, ringWidth
     * 0.45 and range 0.62 x size.
     */
    private void drawBurst(Canvas canvas, float x, float y, float progress, int color, float size, int seed, int count) {
        // Nothing is drawn for progress of 0.04 or less or sizes under 2 px.
        if (progress <= 0.04f || size < 2f) return;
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
        // At least six spokes, even when count is smaller.
        int spokes = Math.max(6, count);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < spokes; i++) {
            // linear congruential step gives each spoke a repeatable jitter
            seed = seed * 1103515245 + 12345;
            // Bits 16 to 30 of the seed scaled to 0..1; the same seed gives the same spokes on
            // every frame, so a burst keeps its shape while it fades.
            float rnd = (((seed >> 16) & 0x7fff) / 32767f);
            // Each spoke keeps its even share of the circle plus up to 0.4 rad of jitter, and its
            // length runs from 50% to 105% of range.
            double a = i * Math.PI * 2.0 / spokes + rnd * 0.4;
            float r1 = range * (0.55f * rnd + 0.50f);
            float endX = x + (float) Math.cos(a) * r1;
            float endY = y + (float) Math.sin(a) * r1;
            // Stroke widths have floors of 1.5 and 0.8 px, so faint or small bursts still show
            // their lines.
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

    /**
     * Draws a dark rounded card with an amber outline, a small grey label near the top and a large
     * bold value near the bottom, then leaves textPaint centred and non-bold.
     */
    private void drawInfoCard(Canvas canvas, float left, float top, float width, float height, String label, String value) {
        fillPaint.setShader(null);
        fillPaint.setColor(0xCC14181E);
        canvas.drawRoundRect(left, top, left + width, top + height, dp(14), dp(14), fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1.4f));
        strokePaint.setColor(0x66FFB45A);
        canvas.drawRoundRect(left, top, left + width, top + height, dp(14), dp(14), strokePaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setFakeBoldText(false);
        textPaint.setColor(0xA8E8E8E8);
        textPaint.setTextSize(scaleText(compact ? 11f : 13f));
        canvas.drawText(label, left + dp(14), top + (compact ? dp(16) : dp(20)), textPaint);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(0xFFFFC14A);
        textPaint.setTextSize(scaleText(compact ? 16f : 20f));
        canvas.drawText(value, left + dp(14), top + height - (compact ? dp(10) : dp(12)), textPaint);
        textPaint.setFakeBoldText(false);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Mode 3 photo view: three cards stacked down the top-right corner showing the total, the
     * remaining count from the set bits of bubbleMask, and bubblesPopped; with no state the
     * remaining count shows 20, the full 5 x 4 grid.
     */
    private void drawStatsPanel(Canvas canvas, float width, float height) {
        PuzzleGameState state = gameState;
        int locks = state == null ? 20 : Integer.bitCount(state.bubbleMask);
        int bubbles = state == null ? 0 : state.bubblesPopped;
        int total = state == null ? 0 : state.bubbleTotal;
        float cardW = dp(compact ? 132f : 200f);
        float cardH = dp(compact ? 52f : 68f);
        float gap = compact ? dp(8f) : dp(12f);
        // Cards hug the right edge with a 24 dp margin, 12 dp when compact.
        float left = width - cardW - (compact ? dp(12f) : dp(24f));
        float top = compact ? dp(8f) : dp(12f);
        drawInfoCard(canvas, left, top, cardW, cardH, "累计", String.valueOf(total));
        drawInfoCard(canvas, left, top + cardH + gap, cardW, cardH, "剩余", locks + " 块");
        drawInfoCard(canvas, left, top + (cardH + gap) * 2f, cardW, cardH, "本局", "连击 ×" + bubbles);
    }

    /**
     * Crosshair ring at the dial centre whose radius runs from 55% of dialRadius at rest to 63%
     * right after a pulse.
     */
    private void drawCursor(Canvas canvas) {
        float radius = dialRadius * (0.55f + pulse * 0.08f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(2.2f));
        strokePaint.setColor(0xCCFFD066);
        canvas.drawCircle(dialX, dialY, radius, strokePaint);
        strokePaint.setStrokeWidth(dp(1.6f));
        canvas.drawLine(dialX - radius * 0.18f, dialY, dialX + radius * 0.18f, dialY, strokePaint);
        canvas.drawLine(dialX, dialY - radius * 0.18f, dialX, dialY + radius * 0.18f, strokePaint);
    }

    /**
     * Mode 3. With the photo loaded it draws the photo, the hit photo while cooldown runs, the
     * crosshair, stats cards, power bar and titles, and returns; without it, it lays out a 5 x 4
     * grid and draws each remaining panel.
     */
    private void drawWinScreen(Canvas canvas, float width, float height) {
        fillPaint.setColor(0xFF050308);
        canvas.drawRect(0, 0, width, height, fillPaint);
        if (backgroundBitmap != null) {
            drawScaledBitmap(canvas, backgroundBitmap, width, height, 255);
            if (cooldown > 0 && overlayBitmap != null) {
                float max = compact ? 16f : 26f;
                // This local phase shadows the field and is cooldown progress from 1 to 0. The
                // overlay stays opaque while progress is above 0.2 and then fades linearly: with
                // max 26, cooldown 4 gives 0.154 and alpha 196, cooldown 1 gives alpha 49.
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
        // Grid path: layoutGrid must run before getCellBounds, and panels are laid out 2.12 times
        // as wide as tall.
        int columns = 5;
        int rows = 4;
        float ratio = 2.12f;
        layoutGrid(columns, rows, width, height, ratio);
        // Bevel depth passed to drawPanel as its thickness: 18% of the shorter cell side.
        float cornerRadius = Math.min(cellWidth, cellHeight) * 0.18f;
        for (int i = 0; i < 20; i++) {
            PuzzleGameState state = gameState;
            // Bit i of bubbleMask marks panel i as still standing; with no state every panel is
            // drawn, and a standing panel at bubbleIndex is highlighted.
            boolean enabled = state == null || (state.bubbleMask & (1 << i)) != 0;
            boolean active = state != null && state.bubbleIndex == i && enabled;
            float[] rect = getCellBounds(i);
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

    /**
     * Fits a columns x rows grid between the top and bottom padding and the side margins, and
     * centres it. Example, full size at density 2.0 in 1000 x 600 px with 5 x 4 and ratio 2.12:
     * innerW 808, innerH 376, gap 20, cells 145.6 x 79 cut to 145.6 x 68.7, gridLeft 96, gridTop
     * about 148.6.
     */
    private void layoutGrid(int columns, int rows, float width, float height, float ratio) {
        float topPad = compact ? dp(44) : dp(64);
        float bottomPad = compact ? dp(28) : dp(48);
        // Math.max keeps the inner area at least 8 px on views smaller than the padding.
        float innerW = Math.max(8f, width - (compact ? dp(18) : dp(48)) * 2f);
        float innerH = Math.max(8f, height - topPad - bottomPad);
        cellGap = dp(compact ? 6 : 10);
        cellWidth = (innerW - cellGap * (columns - 1)) / columns;
        cellHeight = (innerH - cellGap * (rows - 1)) / rows;
        if (ratio > 1f) {
            float fitW = cellWidth;
            float fitH = fitW / ratio;
            // Only the height is cut; a cell already flatter than the ratio keeps its height.
            if (fitH < cellHeight) cellHeight = fitH;
        } else {
            // With ratio 1 or less both sides take the smaller one, so the cells are square.
            cellWidth = Math.min(cellWidth, cellHeight);
            cellHeight = cellWidth;
        }
        float totalW = cellWidth * columns + cellGap * (columns - 1);
        // Centred across the whole width, but vertically only within the padded area.
        gridLeft = (width - totalW) / 2f;
        float totalH = cellHeight * rows + cellGap * (rows - 1);
        gridTop = topPad + (innerH - totalH) / 2f;
    }

    /**
     * Mode 5: an 8 x 4 grid of bubbles on a rounded tray. Bit i of lockMask keeps bubble i whole;
     * popped bubbles shrink to a faint ring, and the bubble at lockIndex is larger, pulses and
     * gets a gold outline.
     */
    private void drawCrackScreen(Canvas canvas, float width, float height) {
        fillPaint.setShader(new LinearGradient(0, 0, 0, height, 0xFF152028, 0xFF0C1014, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, fillPaint);
        fillPaint.setShader(null);
        int columns = 8;
        int rows = 4;
        layoutGrid(columns, rows, width, height, 1.0f);
        float pad = dp(12);
        // The tray extends 12 dp past the grid's outer cells on every side.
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
            // lockMask is tested with a long shift, one bit per cell 0..31; a null state draws
            // every bubble whole.
            boolean enabled = state == null || (state.lockMask & (1L << i)) != 0;
            boolean active = state != null && state.lockIndex == i && enabled;
            float[] rect = getCellBounds(i);
            float cx = (rect[0] + rect[2]) / 2f;
            float cy = (rect[1] + rect[3]) / 2f;
            // Example with 100 px cells: the active bubble has radius 42, a whole one 38, a popped
            // one 27.4, whose ring is drawn at 70% of that, about 19.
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
                // Only the active bubble swells with pulse, by up to 8%.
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

    /**
     * Cycles through the face, first crack and second crack images by frame % 3, falling back to
     * faceBitmap when a crack image is missing; drawHand passes the ember index, so neighbouring
     * embers differ.
     */
    private Bitmap pickBitmap(int frame) {
        int frameSlot = frame % 3;
        if (frameSlot == 1 && crackBitmapA != null) return crackBitmapA;
        if (frameSlot == 2 && crackBitmapB != null) return crackBitmapB;
        return faceBitmap;
    }

    /**
     * Computes a cover fit: the bitmap is scaled by the larger of the two ratios, centred
     * horizontally and aligned to the bottom, so any cropping is at the top. Example: 800 x 600
     * into 1000 x 600 scales by 1.25 to 1000 x 750, giving offsetX 0 and bitmapY -150. A missing
     * or under-2-px bitmap maps to the whole view.
     */
    private void fitBitmap(float width, float height, Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) {
            offsetX = 0f;
            bitmapY = 0f;
            bitmapWidth = width;
            bitmapHeight = height;
            return;
        }
        float ratio = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
        bitmapWidth = bitmap.getWidth() * ratio;
        bitmapHeight = bitmap.getHeight() * ratio;
        offsetX = (width - bitmapWidth) / 2f;
        bitmapY = height - bitmapHeight;
    }
    /**
     * Particle and burst colours, indexed by kind % 5.
     */
    private static final int[] PALETTE = new int[]{
            0xFFFF5A5A, 0xFFFFD066, 0xFF7EC8FF, 0xFFFF9A3A, 0xFFFFF6D8
    };
    private final Bitmap[] digitBitmaps = new Bitmap[6];
    private final Bitmap[] altBitmaps = new Bitmap[6];
    private long phaseStartTime;
    private int powerTaps;
    private float drag;
    private Bitmap frontBitmap;
    private Bitmap backBitmap;
    private Bitmap markBitmap;
    private Bitmap turretBitmap;
    private Bitmap flyerBitmap;
    private Bitmap bruteBitmap;
    private Bitmap bomberBitmap;
    private Bitmap ammoBitmap;
    private Bitmap blastBitmap;
    /**
     * The model from setModel, read by the frame-mode scenes; a null model makes them draw zeros
     * or defaults.
     */
    private PuzzleGameState lockState;
    /**
     * cursorX and cursorY hold the mode 10 hammer position, eased each frame in drawCells; x below
     * 8 px means not yet placed.
     */
    private float cursorY;
    private Bitmap flashBitmap;
    private float cursorX;
    private Bitmap glowSprite;

    /**
     * Frame-mode title and proverb from PuzzleGameState's tables, indexed by mode; modes outside
     * the proverbs table draw nothing, and mode 9 at full size adds a closing line at the bottom.
     * itemNames must be at least as long as proverbs for the same index to hold.
     */
    private void drawLabel(Canvas canvas, float width, float height) {
        if (mode < 0 || mode >= PuzzleGameState.proverbs.length) {
            return;
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(0xFFFFE08A);
        textPaint.setTextSize(scaleText(compact ? 20f : 26f));
        canvas.drawText(PuzzleGameState.itemNames[mode], width / 2f, dp(compact ? 28f : 34f), textPaint);
        textPaint.setFakeBoldText(false);
        textPaint.setTextSize(scaleText(compact ? 12f : 14f));
        textPaint.setColor(0xDDE8E8E8);
        canvas.drawText(PuzzleGameState.proverbs[mode], width / 2f, dp(compact ? 46f : 56f), textPaint);
        if (mode == 9 && !compact) {
            canvas.drawText("愿山河无恙 · 人间皆安", width / 2f, height - dp(32f), textPaint);
        }
    }

    /**
     * Decodes the art for this mode once, from the constructor. Shared sprites come first, then
     * each mode's own set; modes 4 and 8 and above go on to the dial and face art. Any Throwable,
     * OutOfMemoryError included, ends loading where it happened and leaves the remaining fields
     * null, and the draw helpers test for null and skip or fall back to shapes.
     */
    private void loadBitmaps() {
        try {
            glowSprite = ResourceLoader.loadBitmap(getContext(), R.drawable.play_glow);
            ghostBitmap = ResourceLoader.loadBitmap(getContext(), R.drawable.play_streak);
            bannerBitmap = ResourceLoader.loadBitmap(getContext(), R.drawable.play_ember);
            flashBitmap = ResourceLoader.loadBitmap(getContext(), R.drawable.play_flash);
            fallbackBitmap = ResourceLoader.loadBitmap(getContext(), R.drawable.play_stone);
            crackBitmap = ResourceLoader.loadBitmap(getContext(), R.drawable.play_crack);
            for (int i = 0; i < BURST_DRAWABLES.length; i++) {
                burstFrames[i] = ResourceLoader.loadBitmap(getContext(), BURST_DRAWABLES[i]);
            }
            // Opaque full-screen backgrounds decode as RGB_565, two bytes per pixel, while sprites
            // that need transparency use ARGB_8888; inScaled false keeps each resource's pixel
            // size instead of rescaling it for the screen density.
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
                    // A bloom image that fails to decode leaves the default burst frame in that
                    // slot.
                    if (bp != null) {
                        burstFrames[i] = bp;
                    }
                }
            }
            if (mode == 7) {
                arenaBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_arena, rgb);
                baseBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_base, argb);
                for (int i = 0; i < turretFrames.length; i++) {
                    turretFrames[i] = ResourceLoader.decodeBitmap(getContext(), TURRET_DRAWABLES[i], argb);
                }
                // Default turret image is the middle of the 13 yaw frames, index 6.
                turretBitmap = turretFrames[turretFrames.length / 2];
                flyerBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_flyer, argb);
                bruteBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_brute, argb);
                bomberBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_bomber, argb);
                ammoBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_grenade, argb);
                blastBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_turret_blast, argb);
            }
            // Mode 4 and the frame scenes (mode 8 and up) draw the dial and face art; only modes 4
            // and 9 also have night and hit art. Every other mode stops here.
            if (!(mode == 4 || mode >= 8)) {
                return;
            }
            // Only modes 4 and 9 have a night resource and only mode 9 a hit resource; 0 means
            // none, and backgroundBitmap or overlayBitmap then stays null.
            int nightRes = getNightResId();
            int hitRes = getHitResId();
            if (nightRes != 0) {
                backgroundBitmap = ResourceLoader.decodeBitmap(getContext(), nightRes, rgb);
            }
            if (hitRes != 0) {
                overlayBitmap = ResourceLoader.decodeBitmap(getContext(), hitRes, rgb);
            }
            // Mode 9 uses the lotus lantern as its dial sprite and gets no face image; the other
            // modes in this group get the lock dial and lock face.
            if (mode == 9) {
                dialBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_lantern_lotus, argb);
            } else {
                dialBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_lock_dial, argb);
                faceBitmap = ResourceLoader.decodeBitmap(getContext(), R.drawable.play_lock_face, argb);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws the needle as a line and arrow head pointing up with the canvas rotated by angle about
     * the dial centre; save and restore keep the rotation from leaking into later draws.
     */
    private void drawNeedle(Canvas canvas) {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(4f));
        strokePaint.setColor(0xFFFFD066);
        canvas.save();
        canvas.rotate(angle, dialX, dialY);
        canvas.drawLine(dialX, dialY + dialRadius * 0.18f, dialX, dialY - dialRadius * 0.78f, strokePaint);
        fillPaint.setColor(0xFFFFD066);
        path.reset();
        path.moveTo(dialX, dialY - dialRadius * 0.86f);
        path.lineTo(dialX - dp(8f), dialY - dialRadius * 0.62f);
        path.lineTo(dialX + dp(8f), dialY - dialRadius * 0.62f);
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

    /**
     * Draws the bitmap centre-cropped to cover the whole view at the given alpha, skipping missing
     * or degenerate bitmaps and alphas of 4 or less.
     */
    private void drawScaledBitmap(Canvas canvas, Bitmap bitmap, float width, float height, int alpha) {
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
        filterBitmapPaint.setAlpha(Math.max(0, Math.min(255, alpha)));
        dstRect.set((width - sw) / 2f, (height - sh) / 2f, (width + sw) / 2f, (height + sh) / 2f);
        canvas.drawBitmap(bitmap, null, dstRect, filterBitmapPaint);
        // Restores full opacity because filterBitmapPaint is shared with other draws.
        filterBitmapPaint.setAlpha(255);
    }

    /**
     * Only mode 9 has a hit image; 0 tells loadBitmaps to skip it.
     */
    private int getHitResId() {
        if (mode == 9) {
            return R.drawable.play_lantern_hit;
        }
        return 0;
    }

    /**
     * A smiling face on the dial: gradient disc, two cheeks, eyes whose pupils each sit 0.04
     * radius right of the eye's centre, and a smile arc sweeping 144 degrees from 18 degrees,
     * across the lower part of the circle.
     */
    private void drawCore(Canvas canvas, float radius) {
        fillPaint.setShader(new RadialGradient(dialX - radius * 0.2f, dialY - radius * 0.35f, radius * 1.3f, 0xFFFFE08A, 0xFFE08A3A, Shader.TileMode.CLAMP));
        canvas.drawCircle(dialX, dialY, radius * 1.02f, fillPaint);
        fillPaint.setShader(null);
        fillPaint.setColor(0xFFFFB7C5);
        canvas.drawCircle(dialX - radius * 0.52f, dialY + radius * 0.08f, radius * 0.16f, fillPaint);
        canvas.drawCircle(dialX + radius * 0.52f, dialY + radius * 0.08f, radius * 0.16f, fillPaint);
        fillPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(dialX - radius * 0.28f, dialY - radius * 0.12f, radius * 0.2f, fillPaint);
        canvas.drawCircle(dialX + radius * 0.28f, dialY - radius * 0.12f, radius * 0.2f, fillPaint);
        fillPaint.setColor(0xFF2A2420);
        canvas.drawCircle(dialX - radius * 0.24f, dialY - radius * 0.1f, radius * 0.09f, fillPaint);
        canvas.drawCircle(dialX + radius * 0.32f, dialY - radius * 0.1f, radius * 0.09f, fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius * 0.08f);
        strokePaint.setColor(0xFF2A2420);
        arcRect.set(dialX - radius * 0.42f, dialY + radius * 0.02f, dialX + radius * 0.42f, dialY + radius * 0.55f);
        canvas.drawArc(arcRect, 18f, 144f, false, strokePaint);
    }

    /**
     * Night background per mode: mode 4 gets the lock scene, mode 9 the lantern scene, and 0 is
     * returned for the rest.
     */
    private int getNightResId() {
        if (mode == 4) {
            return R.drawable.play_lock_night;
        }
        if (mode == 9) {
            return R.drawable.play_lantern_night;
        }
        return 0;
    }

    /**
     * Centred pill at the top sized to the label width plus padding, with the text baseline at 72%
     * of its height.
     */
    private void drawBadge(Canvas canvas, float width, String label) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(scaleText(compact ? 16f : 20f));
        float textWidth = textPaint.measureText(label);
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

    /**
     * Mode 1: night sky (photo or gradient), a shadow disc, twelve flame sprites around the dial
     * that turn with angle, the knob, a charge arc, and phase effects: a glow and launch line
     * while rising and a faint flash while bursting. The badge shows the phase or the charge.
     */
    private void drawFireworkScene(Canvas canvas, float width, float height) {
        fillPaint.setColor(0xFF010208);
        canvas.drawRect(0f, 0f, width, height, fillPaint);
        if (backgroundBitmap != null) {
            drawScaledBitmap(canvas, backgroundBitmap, width, height, 255);
        } else {
            fillPaint.setShader(new LinearGradient(0f, 0f, 0f, height, 0xFF010208, 0xFF0C1018, Shader.TileMode.CLAMP));
            canvas.drawRect(0f, 0f, width, height, fillPaint);
            fillPaint.setShader(null);
        }
        // The ring radius breathes by up to 1.2% with pulse.
        float radius = dialRadius * 1.08f * (1f + pulse * 0.012f);
        fillPaint.setShader(new RadialGradient(dialX, dialY, radius * 1.35f, 0x66000000, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawCircle(dialX, dialY, radius * 1.28f, fillPaint);
        fillPaint.setShader(null);
        fillPaint.setColor(0x33000000);
        canvas.drawCircle(dialX, dialY, radius * 1.02f, fillPaint);
        int currentSector = sectorOf(angle);
        // One of the 12 flames lights up for every 9% of charge
        int litSegments = Math.max(1, Math.min(12, (brightness + 8) / 9));
        for (int i = 0; i < 12; i++) {
            // Flame i sits at i x 30 degrees clockwise from the top plus the dial angle, so the
            // whole ring turns with the dial.
            double flameAngle = Math.toRadians(-90 + i * 30 + angle);
            float flameCenterX = dialX + (float) Math.cos(flameAngle) * radius * 0.82f;
            float flameCenterY = dialY + (float) Math.sin(flameAngle) * radius * 0.82f;
            // A flame is lit when the dial points at it, its index is below the lit count, or the
            // charge is full.
            boolean active = i == currentSector || i < litSegments || brightness >= 100;
            float size = radius * (active ? (0.7f + pulse * 0.08f) : 0.52f);
            int alpha = active ? 255 : 150;
            // Each flame uses burst frame i % 5 and a fixed tilt of 14 degrees per index.
            drawBitmapTransformed(canvas, burstFrames[i % burstFrames.length], flameCenterX, flameCenterY, size, size, i * 14f, alpha, 0, false);
        }
        float coreR = radius * 0.62f;
        if (knobBitmap != null) {
            canvas.save();
            canvas.rotate(angle, dialX, dialY);
            drawBitmapTransformed(canvas, knobBitmap, dialX, dialY, coreR * 2f, coreR * 2f, 0f, 255, 0, false);
            canvas.restore();
        } else {
            fillPaint.setShader(new RadialGradient(dialX - coreR * 0.2f, dialY - coreR * 0.22f, coreR * 1.1f,
                    0xFFF4F0E8, 0xFF8A8478, Shader.TileMode.CLAMP));
            canvas.drawCircle(dialX, dialY, coreR, fillPaint);
            fillPaint.setShader(null);
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius * (brightness >= 100 ? 0.07f + pulse * 0.02f : 0.045f));
        strokePaint.setColor(brightness >= 100 ? 0xEEFFD066 : 0xAA7EC8FF);
        arcRect.set(dialX - coreR * 0.92f, dialY - coreR * 0.92f, dialX + coreR * 0.92f, dialY + coreR * 0.92f);
        // The arc sweeps brightness x 3.6 degrees from the top, a full circle at 100, and never
        // less than 8 degrees, so an empty charge still shows a stub.
        canvas.drawArc(arcRect, -90f, Math.max(8f, brightness * 3.6f), false, strokePaint);
        if (phase == 1) {
            // centerX and centerY are the shell's current position, so the glow and the line from
            // the knob follow it up.
            drawBlendedBitmap(canvas, glowSprite, centerX, centerY, dp(64f), dp(64f), 0f, 255, 0xFFFFE8A0);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(dp(compact ? 4f : 7f));
            strokePaint.setColor(0xCCFFD066);
            canvas.drawLine(dialX, dialY - coreR * 0.2f, centerX, centerY, strokePaint);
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
            canvas.drawText(brightness >= 100 ? "已拧满，点火 · 整屏炸开" : "拧转盘点亮格子，拧满后整屏放烟花", dialX, height - dp(14f), textPaint);
        }
    }

    /**
     * Maps a 0..1 fraction of the fitted background's width to view x, e.g. 0.5 is the
     * background's centre even when its sides are cropped.
     */
    private float computeX(float normalizedX, float width, float height) {
        float[] fitRect = computeFitRect(width, height);
        return fitRect[0] + normalizedX * fitRect[2];
    }

    /**
     * Draws each floating text at its debris anchor with alpha from its life; a missing label
     * falls back to the default text, and labels containing any of three marker substrings draw at
     * a larger size.
     */
    private void drawFloatingTexts(Canvas canvas) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        for (int i = 0; i < debris.size(); i++) {
            float[] item = debris.get(i);
            int alpha = (int) (Math.max(0f, item[4]) * 255f);
            textPaint.setColor(Color.argb(alpha, 0xFF, 0xD0, 0x66));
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

    /**
     * Five-segment strength bar for shake: filled = round(shake x 5 / 8), clamped to 0..5, so
     * shake 4 fills 3 (2.5 rounds up) and shake 8 fills all five.
     */
    private void drawPowerBar(Canvas canvas, float width, float height) {
        int filled = Math.min(5, Math.round(shake * 5f / 8f));
        filled = Math.max(0, filled);
        float barWidth = dp(compact ? 22f : 28f);
        float barHeight = compact ? dp(6f) : dp(8f);
        float gap = compact ? dp(8f) : dp(10f);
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

    /**
     * Mode 14 progress: four rings along the bottom, the first aimStage of them filled; a null
     * state leaves all empty.
     */
    private void drawStars(Canvas canvas, float width, float height) {
        int stage = lockState == null ? 0 : lockState.aimStage;
        float y = height - (compact ? dp(28f) : dp(36f));
        float gap = compact ? dp(28f) : dp(36f);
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
    private Bitmap decorBitmap;
    private Bitmap propBitmap;
    private Bitmap baseBitmap3;
    private float drift;

    /**
     * Anchor point of a cell in view pixels, from per-mode tables of fractions of the fitted
     * background. The index is floored at 0 and wrapped by PuzzleGameState.getArea(mode), so that
     * area must not exceed the table's length (6 for mode 11, 8 for mode 17, 6 otherwise); e.g. in
     * mode 17 with area 8, cell 9 wraps to 1.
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

    /**
     * Furnace view: background, the strike image fading out over the last 12% of the celebration,
     * a heat glow at the hearth that grows with brightness, and status and hint text.
     */
    private void drawMetalStatus(Canvas canvas, float width, float height) {
        fillPaint.setColor(0xFF050308);
        canvas.drawRect(0, 0, width, height, fillPaint);
        drawScaledBitmap(canvas, backgroundBitmap, width, height, 255);

        if (celebrating && overlayBitmap != null) {
            // Example at full size: 16 ticks left gives progress 0.114 and alpha 242; from 12% up
            // the image is opaque.
            float progress = celebrationTicks / (compact ? 72f : 140f);
            int alpha = progress > 0.12f ? 255 : Math.max(0, (int) (255 * progress / 0.12f));
            drawScaledBitmap(canvas, overlayBitmap, width, height, alpha);
        }

        float level = brightness / 100f;
        // The glow is skipped below 4% heat and during the celebration; its radius grows from 16%
        // to 26% of the shorter side and its centre alpha from 16 to 54.
        if (level > 0.04f && !celebrating) {
            fillPaint.setShader(new RadialGradient(
                    getLeftMargin(),
                    getLowerLine(),
                    Math.min(width, height) * (0.16f + level * 0.10f),
                    Color.argb((int) (16 + level * 38), 255, 120, 32),
                    Color.TRANSPARENT,
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(getLeftMargin(), getLowerLine(), Math.min(width, height) * (0.16f + level * 0.10f), fillPaint);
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

    /**
     * Caption of the info card per frame mode, paired with getScoreText.
     */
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

    /**
     * Mode 8. While struck (cooldown running or the swing amplitude above 0.4) or twisted past 0.8
     * degrees, patches cut from elsewhere in the photo are painted over the moving parts' home
     * spots, and the sprites are drawn rotated about their pivots. A glow then fades with
     * cooldown, its alpha min(200, cooldown x 9), capped from about 23 frames left upward.
     */
    private void drawGears(Canvas canvas, float width, float height) {
        // Current swing in degrees: sin(phase) x amplitude, e.g. amplitude 28 at phase pi / 2
        // gives 28.
        float offset = (float) Math.sin(scaleY) * scaleX;
        boolean hit = cooldown > 0 || scaleX > 0.4f;
        // pendulumSwing covers a strike or a twist of more than 0.8 degrees; a strike also draws
        // the swinging faceBitmap about the pivot at (0.37, 0.05).
        boolean pendulumSwing = hit || Math.abs(angle) > 0.80f;
        if (pendulumSwing) {
            drawImageSlice(canvas, width, height, 0.80f, 0.44f, 0.28f, 0.16f, 0.62f, 0.72f);
            drawImageSlice(canvas, width, height, 0.93f, 0.36f, 0.12f, 0.12f, 0.74f, 0.62f);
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
            // The resting tilt follows the dial at 0.58 x angle, clamped to -50..24 degrees;
            // during cooldown it dips a further 40 x sin(cooldown / period x pi) degrees, the most
            // at 20 of 40 frames.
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
            drawBlendedBitmap(canvas, glowSprite, computeX(0.42f, width, height), computeY(0.48f, width, height),
                    Math.min(width, height) * 0.52f, Math.min(width, height) * 0.52f, 0,
                    Math.min(200, cooldown * 9), 0xFFFFD066);
        }
    }

    /**
     * Value for the info card: mode 0 shows the first configure value, modes 13, 14, 15, 10 and 17
     * show a percentage or an n / total progress from the model (0 without one), and the rest show
     * the second configure value when positive, else the first.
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

    /**
     * Mode 11: six clay slots. Each slot with its bit set in filledSlotMask, and the selected slot
     * while cooldown runs, is repainted from the photo and drawn with its sprite; the selected
     * slot also gets a gold ring. The slots table repeats the mode 11 anchors of getCellPosition.
     */
    private void drawSlots(Canvas canvas, float width, float height) {
        int cursor = lockState == null ? 0 : lockState.cursorPosition;
        float cellW = computeFitRect(width, height)[2] * 0.175f;
        float cellH = computeFitRect(width, height)[3] * 0.220f;
        // cooldown / 26 (16 compact) runs from 1 just after a press down to 0, so sin(pulseAmount
        // x pi) starts at 0, peaks halfway and returns to 0.
        float pulseAmount = cooldown > 0 ? (cooldown / (compact ? 16f : 26f)) : 0f;
        float[][] slots = {
                {0.30f, 0.372f}, {0.50f, 0.350f}, {0.70f, 0.372f},
                {0.30f, 0.697f}, {0.50f, 0.719f}, {0.70f, 0.694f}
        };
        for (int i = 0; i < 6; i++) {
            float[] pos = getCellPosition(i);
            boolean pressed = i == cursor;
            boolean locked = lockState != null && (lockState.filledSlotMask & (1 << i)) != 0;
            boolean showHand = pressed && pulseAmount > 0f;
            if (showHand || locked) {
                drawImageSlice(canvas, width, height, slots[i][0], slots[i][1], 0.09f, 0.12f, 0.50f, 0.535f);
                // Squash vertically and stretch horizontally while pressed
                float yScale = showHand ? (1f - 0.46f * (float) Math.sin(pulseAmount * Math.PI)) : 0.82f;
                // At the peak the sprite is 54% tall and 120% wide and is drawn lower by (1 -
                // yScale) x 28% of the cell height, which keeps it near its base; filled slots
                // stay at 108% x 82%.
                float xScale = showHand ? (1f + 0.20f * (float) Math.sin(pulseAmount * Math.PI)) : 1.08f;
                Bitmap bitmap = digitBitmaps[i];
                // Image choice in order: the slot image, then the filled-slot image if it loaded,
                // then extraBitmap for the selected slot during a press.
                if (locked && altBitmaps[i] != null) bitmap = altBitmaps[i];
                if (showHand && extraBitmap != null && i == cursor) bitmap = extraBitmap;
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

    /**
     * Mode 15: when the dial is turned more than 0.8 degrees the dial sprite is drawn over a glow,
     * rotated by angle; a gold ring marks the target at targetDigit x 45 degrees clockwise from
     * the top, so target 2 sits at three o'clock.
     */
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
        double targetAngle = Math.toRadians(target * 45 - 90);
        float dist = size * (compact ? 0.62f : 0.62f);
        float dotX = cx + (float) Math.cos(targetAngle) * dist;
        float dotY = cy + (float) Math.sin(targetAngle) * dist;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(3.0f));
        strokePaint.setColor(0xEEFFD066);
        canvas.drawCircle(dotX, dotY, dp(compact ? 8.0f : 11.0f), strokePaint);
    }

    /**
     * Mode 13 fountain. The overlay's alpha follows the water level, x 2.1 when open and x 0.45
     * when shut, capped at 210, so level 50 gives 105 or 22. Eleven ovals stack from the base to
     * the spray height and six side drops sit at mirrored offsets.
     */
    private void drawWater(Canvas canvas, float width, float height) {
        float level = alphaLevel / 100f;
        if (overlayBitmap != null && alphaLevel > 6) {
            boolean open = lockState != null && lockState.toggleFlag;
            int baseAlpha = (int) (alphaLevel * (open ? 2.10f : 0.45f));
            baseAlpha = Math.max(0, Math.min(210, baseAlpha));
            drawScaledBitmap(canvas, overlayBitmap, width, height, baseAlpha);
        }
        float cx = computeX(0.5f, width, height);
        float base = computeY(0.62f, width, height);
        boolean open = lockState != null && lockState.toggleFlag;
        // Spray height as a share of the background height: 0.22 open or 0.06 shut, plus half the
        // level; level 50 open reaches 47%.
        float spray = computeFitRect(width, height)[3] * ((open ? 0.22f : 0.06f) + level * 0.50f);
        // Column of ovals that narrows and fades towards the top
        for (int i = 0; i < 11; i++) {
            // Oval i sits i / 10 of the spray height up, its radius shrinking to 45% at the top;
            // alpha falls with height and rises with the level.
            float y = base - (i / 10f) * spray;
            float r = Math.min(width, height) * (0.028f + level * 0.10f) * (1f - 0.55f * (i / 10f));
            fillPaint.setColor(Color.argb((int) ((open ? 80 : 36) + (1f - i / 10f) * 110f * level), 190, 240, 255));
            canvas.drawOval(cx - r, y - r * 0.70f, cx + r, y + r * 0.85f, fillPaint);
        }
        // Side drops at mirrored offsets; the outer ones sit higher, since their height grows with
        // |offset| x 0.16 of the spray.
        double[] sprayX = {-0.92, 0.92, -0.62, 0.62, -0.34, 0.34};
        for (int i = 0; i < sprayX.length; i++) {
            float x = cx + (float) (sprayX[i] * computeFitRect(width, height)[2] * (0.12f + level * 0.11f));
            float y = base - (0.30f + Math.abs((float) sprayX[i]) * 0.16f) * spray;
            float r = Math.min(width, height) * 0.032f * (0.5f + level);
            fillPaint.setColor(Color.argb((int) ((open ? 60 : 28) + 90f * level), 175, 235, 255));
            canvas.drawOval(x - r, y - r, x + r, y + r * 1.2f, fillPaint);
        }
    }

    /**
     * Mode 14: when turned past 0.8 degrees, the two side sprites counter-rotate at 1.42 x angle
     * and the centre one follows angle, each over a dark glow. The aim dot sits at aimTarget x 30
     * degrees from the top, twelve positions matching applyDelta's 30-degree step, and drawStars
     * then shows progress.
     */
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
            drawBitmapTransformed(canvas, faceBitmap, lx, ly, sideSize, sideSize, -value * 1.42f, 255, 0, false);
            drawBitmapTransformed(canvas, crackBitmapA, rx, ry, sideSize, sideSize, -value * 1.42f, 255, 0, false);
            drawBitmapTransformed(canvas, dialBitmap, cx, cy, centerSize, centerSize, value, 255, 0, false);
        }
        int aim = lockState == null ? 0 : lockState.aimTarget;
        double aimAngle = Math.toRadians(aim * 30 - 90);
        float aimDist = centerSize * 0.48f;
        float aimX = cx + (float) Math.cos(aimAngle) * aimDist;
        float aimY = cy + (float) Math.sin(aimAngle) * aimDist;
        fillPaint.setShader(null);
        fillPaint.setColor(0xEEFFD066);
        canvas.drawCircle(aimX, aimY, dp(compact ? 5.0f : 7.0f), fillPaint);
        drawStars(canvas, width, height);
    }

    /**
     * Mode 10: cells for which lockState.hasBit(10, i) is false get a dark dent and the crack
     * image at alpha 160; the selected cell gets a ring, and the hammer eases over it and swings
     * during cooldown.
     */
    private void drawCells(Canvas canvas, float width, float height) {
        for (int i = 0; i < 6; i++) {
            if (lockState != null && !lockState.hasBit(10, i)) {
                float[] pos = getCellPosition(i);
                float r = Math.min(width, height) * 0.070f;
                fillPaint.setColor(0x66020812);
                canvas.drawOval(pos[0] - r, pos[1] - r * 0.55f, pos[0] + r, pos[1] + r * 0.60f, fillPaint);
                if (crackBitmap != null) {
                    filterBitmapPaint.setAlpha(160);
                    dstRect.set(pos[0] - r, pos[1] - r, pos[0] + r, pos[1] + r);
                    canvas.drawBitmap(crackBitmap, null, dstRect, filterBitmapPaint);
                    filterBitmapPaint.setAlpha(255);
                }
            }
        }
        int wheel = lockState == null ? 0 : lockState.wheelPosition;
        float[] pos = getCellPosition(wheel);
        // cursorX below 8 px counts as unplaced (resetState sets it to 0), so the first frame
        // starts the hammer 12 dp right of and 12 dp above its target and it slides in; each later
        // frame closes 30% of the gap, leaving about 3% after 10 frames.
        if (cursorX < DEFAULT_PADDING) {
            cursorX = pos[0] + dp(56f);
            cursorY = pos[1] - dp(88f);
        }
        // Ease the hammer towards its spot above the selected cell
        cursorX += (pos[0] + dp(44f) - cursorX) * 0.30f;
        cursorY += (pos[1] - dp(76f) - cursorY) * 0.30f;
        // The ring marks the selected cell only while it has its bit set, or when there is no
        // model.
        if (lockState == null || lockState.hasBit(10, wheel)) {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(dp(2.4f));
            strokePaint.setColor(0xCCFFD066);
            canvas.drawCircle(pos[0], pos[1], Math.min(width, height) * (0.070f + pulse * 0.014f), strokePaint);
        }
        float hammerSize = computeFitRect(width, height)[2] * 0.28f;
        float pulseAmount = cooldown > 0 ? (cooldown / (compact ? 16f : 26f)) : 0f;
        // hit is 0 at the start and end of cooldown and 1 halfway; the hammer then tilts from -42
        // to +28 degrees and drops from 20% of its size above the cursor to 8% below it.
        float hit = (float) Math.sin(pulseAmount * Math.PI);
        float yDrop = 0.20f - hit * 0.28f;
        float hammerAngle = -42f + hit * 70f;
        drawBitmapTransformed(canvas, dialBitmap, cursorX, cursorY - hammerSize * yDrop,
                hammerSize, hammerSize * 0.86f, hammerAngle, 255, 0, false);
    }
    private static final int MAX_CELL_DEBRIS = 72;
    private float gravityY;
    private float splashX;
    private float splashY;
    private boolean dragging;
    private Bitmap sceneBitmap;
    private Bitmap tileBitmap;
    private Bitmap iconBitmap;
    private Bitmap markerBitmap;
    private float dialCenterX;
    private float dialCenterY;

    /**
     * Mode 9: a warm glow and four blessing banners that bob together, then each ember drawn as a
     * lantern sprite with its own banner. Bob is sin(uptime / 430 ms) x 5 dp x intensity, one
     * cycle about every 2.7 s, with intensity brightness / 100 but at least 0.16.
     * PuzzleGameState.blessings must hold at least four entries.
     */
    private void drawMascot(Canvas canvas, float viewWidth, float viewHeight) {
        float intensity = Math.max(0.16f, brightness / 100.0f);
        float bob = (float) Math.sin(SystemClock.uptimeMillis() / 430.0) * dp(5.0f) * intensity;
        float glowX = computeX(0.5f, viewWidth, viewHeight);
        float glowY = computeY(0.58f, viewWidth, viewHeight) + bob;
        float glowScale = 0.2f * intensity + 0.18f;
        fillPaint.setShader(new RadialGradient(glowX, glowY, Math.min(viewWidth, viewHeight) * glowScale,
                Color.argb((int) (intensity * 110.0f + 50.0f), 255, 150, 70), 0, Shader.TileMode.CLAMP));
        canvas.drawCircle(glowX, glowY, Math.min(viewWidth, viewHeight) * glowScale, fillPaint);
        fillPaint.setShader(null);
        String[] labels = PuzzleGameState.blessings;
        drawBanner(canvas, computeX(0.5f, viewWidth, viewHeight), computeY(0.355f, viewWidth, viewHeight) + bob,
                labels[0], 255);
        float leftX = computeX(0.145f, viewWidth, viewHeight);
        float sideY = computeY(0.455f, viewWidth, viewHeight);
        float sideBob = bob * 0.6f;
        drawBanner(canvas, leftX, sideY + sideBob, labels[1], 245);
        drawBanner(canvas, computeX(0.78f, viewWidth, viewHeight), computeY(0.455f, viewWidth, viewHeight) + sideBob,
                labels[2], 245);
        drawBanner(canvas, computeX(0.93f, viewWidth, viewHeight), computeY(0.48f, viewWidth, viewHeight) + bob * 0.4f,
                labels[3], 230);
        for (int i = 0; i < embers.size(); i++) {
            float[] ember = embers.get(i);
            int alpha = Math.max(0, Math.min(255, (int) (ember[4] * 255.0f)));
            float size = ember[5];
            drawBitmapTransformed(canvas, dialBitmap, ember[0], ember[1], size, size * 0.82f, 0.0f, alpha, 0, false);
            int labelIndex;
            // Element 6 is the label index for spawnSpark entries; emitTrail entries reach here
            // with a rotation in that slot, and any value is cast, floored at 0 and wrapped by the
            // label count.
            if (ember.length > 6) {
                labelIndex = (int) ember[6];
            } else {
                labelIndex = 0;
            }
            if (labelIndex < 0) {
                labelIndex = 0;
            }
            drawBanner(canvas, ember[0], ember[1] - ember[5] * 0.62f, labels[labelIndex % labels.length], alpha);
        }
    }

    private boolean isTrailEmpty() {
        return trails.isEmpty();
    }

    /**
     * Mode 17: the hand moves toward the selected slot while the dial is turned past 1.2 degrees,
     * cooldown runs or embers fly, and back toward its rest point at (0.84, 0.78) otherwise. It is
     * drawn over background patches while active or still more than 16 dp from rest, and embers
     * are then drawn with cycling images.
     */
    private void drawHand(Canvas canvas, float viewWidth, float viewHeight) {
        PuzzleGameState state = lockState;
        int slot = state == null ? 0 : state.slotIndex;
        float centerX = computeX(0.84f, viewWidth, viewHeight);
        float centerY = computeY(0.78f, viewWidth, viewHeight);
        float[] target = getCellPosition(slot);
        if (gravity < 8.0f) {
            gravity = centerX;
            gravityY = centerY;
        }
        boolean shaking = Math.abs(angle) > 1.2f || cooldown > 0 || embers.size() > 0;
        if (shaking) {
            // 24% of the remaining gap per frame toward the slot, 20% per frame back toward rest.
            gravity += (target[0] - gravity) * 0.24f;
            gravityY += (target[1] - gravityY) * 0.24f;
        } else {
            gravity += (centerX - gravity) * 0.2f;
            gravityY += (centerY - gravityY) * 0.2f;
        }
        if (shaking || Math.hypot(gravity - centerX, gravityY - centerY) > dp(16.0f)) {
            drawImageSlice(canvas, viewWidth, viewHeight, 0.84f, 0.80f, 0.20f, 0.24f, 0.46f, 0.80f);
            drawImageSlice(canvas, viewWidth, viewHeight, 0.94f, 0.46f, 0.10f, 0.26f, 0.58f, 0.72f);
            // During cooldown the hand wobbles by sin(cooldown x 0.48) x 28 degrees; otherwise it
            // leans by 0.28 x angle, both on top of a -22 degree base.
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
            drawBitmapTransformed(canvas, pickBitmap(i), ember[0], ember[1], embersSize,
                    embersSize * 0.9f, ember.length > 6 ? ember[6] : 0.0f, embersLeft, 0, false);
        }
    }

    /**
     * Adds a spark entry laid out as the sparks field describes; at 16 entries the oldest is
     * dropped first.
     */
    private void addTrail(float x, float y, int kind, float size) {
        int MAX_TRAILS = 16;
        if (sparks.size() >= MAX_TRAILS) {
            sparks.remove(0);
        }
        sparks.add(new float[]{x, y, 1.0f, kind, size, (float) (Math.random() * 1000)});
    }

    /**
     * Mode 4 with its photo: the face disc turns by -angle only while turned past 1.2 degrees or
     * dragged, a fixed gold pointer marks the top, then come the password panel, title and hint.
     * Without the photo the vector dial is drawn instead.
     */
    private void drawLockScene(Canvas canvas, float viewWidth, float viewHeight) {
        fillPaint.setColor(0xFF07090C);
        canvas.drawRect(0.0f, 0.0f, viewWidth, viewHeight, fillPaint);
        if (backgroundBitmap == null) {
            drawLockDial(canvas, viewWidth, viewHeight);
            return;
        }
        drawScaledBitmap(canvas, backgroundBitmap, viewWidth, viewHeight, 255);

        float centerX = computeX(0.501f, viewWidth, viewHeight);
        float centerY = computeY(0.475f, viewWidth, viewHeight);
        float discSize = computeFitRect(viewWidth, viewHeight)[2] * 0.386f;

        if (Math.abs(angle) > 1.2f || dragging) {
            drawGlow(canvas, centerX, centerY, discSize * 0.48f, 0xFF101418);
            canvas.save();
            canvas.rotate(-angle, centerX, centerY);
            drawBitmapTransformed(canvas, faceBitmap, centerX, centerY, discSize, discSize,
                    0.0f, 255, 0, false);
            canvas.restore();
        }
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
     * Maps degrees to one of twelve 30-degree sectors, sector 0 starting at 0; e.g. -45 becomes
     * 315 and sector 10. The final % 12 covers tiny negative inputs: -0.00001 + 360 rounds to
     * 360.0 in float, giving 12, which folds to 0.
     */
    private static int sectorOf(float angleDeg) {
        float normalized = angleDeg % 360.0f;
        if (normalized < 0) {
            normalized += 360.0f;
        }
        int sector = (int) (normalized / 30.0f);
        sector %= 12;
        return sector;
    }

    /**
     * Mode 12: the lantern rises in phase 1 as frameIndex counts down, lift = max(0, 1 -
     * frameIndex / 26) x 0.46 of the height, a quarter of the height with 13 frames left at 0.23;
     * it sits 0.55 of the height up in phase 2 and glows by brightness only while idle.
     */
    private void drawLantern(Canvas canvas, float viewWidth, float viewHeight) {
        float lanternX = computeX(0.5f, viewWidth, viewHeight);
        float restY = computeY(0.3f, viewWidth, viewHeight);
        float glow = 1.0f;
        float lift = 0.0f;
        if (phase == 1) {
            lift = Math.max(0.0f, 1.0f - frameIndex / (compact ? 12.0f : 26.0f)) * viewHeight * 0.46f;
        } else if (phase == 2) {
            lift = viewHeight * 0.55f;
        }
        float lanternY = restY - lift;
        float lanternWidth = computeFitRect(viewWidth, viewHeight)[2] * 0.075f;
        float lanternHeight = lanternWidth * 2.7f;
        if (phase == 0) {
            glow = brightness / 100.0f;
        }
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

    /**
     * Throws count chunks from (cx, cy): vx -8..8, vy -8..-18 px per frame, random angle and spin,
     * and size 45..95% wide by 35..75% tall of a base of 38% of the smaller cell side, at least 18
     * px. At 72 chunks the oldest is dropped before each add.
     */
    private void spawnDebris(float cx, float cy) {
        int count = compact ? 6 : 10;
        float cell = Math.max(18f, Math.min(cellWidth, cellHeight) * 0.38f);
        for (int i = 0; i < count; i++) {
            if (cellDebris.size() >= MAX_CELL_DEBRIS) {
                cellDebris.remove(0);
            }
            float vx = (float) ((Math.random() - 0.5) * 16.0);
            float vy = (float) (-8.0 - Math.random() * 10.0);
            float angle = (float) (Math.random() * 360.0);
            float spin = (float) ((Math.random() - 0.5) * 18.0);
            float width = cell * (0.45f + (float) Math.random() * 0.5f);
            float height = cell * (0.35f + (float) Math.random() * 0.4f);
            cellDebris.add(new float[]{cx, cy, vx, vy, angle, spin, width, height, 1f,
                    (float) (Math.random() * 0.3 + 0.7)});
        }
    }

    /**
     * Frame-mode dispatch from drawFrame; modes with no branch here add nothing to the photo.
     */
    private void drawScene(Canvas canvas, float width, float height) {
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

    /**
     * Converts sp to px with the scaled density, so text follows the user's font-size setting as
     * well as the screen density.
     */
    private float scaleText(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Mode 13 while open: a fan of count drops from the fountain base with angles spread evenly
     * from -1.25 to 1.25 rad, then four more from points beside it; speed is 13 px per frame (7
     * compact) times the level, at least 0.12. Both loops stop at the particle cap, and with count
     * 11 the angles are 0.25 rad apart.
     */
    private void spawnSparks(int count) {
        int treasurePhase;
        double[] treasurePhases;
        int i;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (viewWidth < 8.0f) {
            return;
        }
        float cx = computeX(0.5f, viewWidth, viewHeight);
        float cy = computeY(0.62f, viewWidth, viewHeight);
        float intensity = Math.max(0.12f, alphaLevel / 100.0f);
        float speed = (compact ? 7.0f : 13.0f) * intensity;
        for (i = 0; i < count && particles.size() < maxParticles(); i++) {
            double angle = (i / (double) Math.max(1, count - 1) * 2.5) - 1.25;
            addParticle(cx + (float) ((Math.random() - 0.5) * dp(18.0f)), cy,
                    (float) (Math.sin(angle) * speed * 0.55f),
                    (float) (-Math.cos(angle * 0.15) * speed - 2.0),
                    2, 2);
        }
        treasurePhase = 0;
        treasurePhases = new double[]{-0.85, 0.85, -0.55, 0.55};
        for (; treasurePhase < 4 && particles.size() < maxParticles(); treasurePhase++) {
            addParticle(cx + (float) (treasurePhases[treasurePhase]
                            * computeFitRect(viewWidth, viewHeight)[2] * 0.12f),
                    cy + dp(8.0f), (float) (treasurePhases[treasurePhase] * speed * 0.35f),
                    -speed * 0.72f, 2, 2);
        }
    }

    /**
     * Vector lock for mode 4 without a photo: rim, metal face and dark plate, then, rotated by
     * angle, forty ticks 9 degrees apart with every fourth long, the digits 0..9 36 degrees apart,
     * and a hub. A fixed pointer sits at the top, three code boxes above, and the target and
     * status lines below.
     */
    private void drawLockDial(Canvas canvas, float viewWidth, float viewHeight) {
        Shader.TileMode clamp = Shader.TileMode.CLAMP;
        fillPaint.setShader(new RadialGradient(dialCenterX, dialCenterY, dialRadius * 2.4f,
                0xFF1A1E24, 0xFF07090C, clamp));
        canvas.drawRect(0.0f, 0.0f, viewWidth, viewHeight, fillPaint);
        fillPaint.setShader(null);
        float radius = dialRadius * (pulse * 0.015f + 1.0f);
        boolean opened = lockState != null && lockState.codeDone;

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
        // Ten digits at 36-degree steps, the same segments toSegmentIndex uses; digit 0 is at the
        // top and digit 3 at 108 degrees clockwise before rotation.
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
        // Three boxes centred on the dial.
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
            boolean active = lockState != null && !opened && lockState.codeIndex == slot;
            strokePaint.setStrokeWidth(dp(active ? 2.6f : 1.2f));
            strokePaint.setColor(active ? 0xFFFFD066 : 0x55FFFFFF);
            canvas.drawRoundRect(arcRect, dp(12.0f), dp(12.0f), strokePaint);
            textPaint.setFakeBoldText(true);
            textPaint.setTextSize(scaleText(compact ? 24.0f : 32.0f));
            textPaint.setColor(opened ? 0xFFB6F0C2 : 0xFFFFD066);
            PuzzleGameState state = lockState;
            int entered;
            String digitText;
            // A recorded digit (0 or more) is shown; otherwise the active box shows the live
            // dialValue and the others a dot.
            if (state != null && (entered = state.codeEntered[slot]) >= 0) {
                digitText = String.valueOf(entered);
            } else {
                digitText = active && state != null ? String.valueOf(state.dialValue) : "·";
            }
            canvas.drawText(digitText, left + slotWidth / 2.0f, 0.68f * slotHeight + top, textPaint);
        }

        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(scaleText(compact ? 18.0f : 24.0f));
        textPaint.setColor(!opened ? 0xFFE8E8E8 : 0xFFB6F0C2);
        String status = opened ? "开了" : "拧到数字后点一下";
        // While locked this line lists the three targets; once codeDone it shows the open message.
        canvas.drawText(!opened && lockState != null
                        ? "对着  " + lockState.codeTarget[0] + "  →  " + lockState.codeTarget[1]
                        + "  →  " + lockState.codeTarget[2] : status,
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
                builder.append(lockState.dialValue);
                suffix = " · 已开 ";
            }
            canvas.drawText(builder.append(suffix).append(lockState.codeSolvedCount).append(" 次").toString(),
                    dialCenterX, viewHeight - dp(8.0f), textPaint);
        }
    }

    // Particle cap, lower in compact mode
    private int maxParticles() {
        // Caps all particle spawning: 160 compact, 1800 at full size.
        return compact ? 160 : MAX_PARTICLES;
    }

    /**
     * Mode 6 strike shower from the upper glow point at 46% across and 38% down: up to count
     * particles with random direction and speed; about 20% take kind 0 and 35% are streaks (type
     * 3).
     */
    private void spawnBurst(int count) {
        float x = getCenterX();
        float y = getUpperLine();
        float speed = compact ? 9.0f : Math.max(12.0f, getHeight() * 0.026f);
        for (int i = 0; i < count && particles.size() < maxParticles(); i++) {
            // Fan of directions starting at -135 degrees
            double a = Math.random() * 1.7 + -2.356194490192345;
            // Directions cover -135 to about -38 degrees, 1.7 rad wide, from up-left to up-right
            // on screen; speed is 0.2 to 1.2 x base, plus an upward push of 12% of base.
            float s = speed * (0.2f + (float) Math.random());
            addParticle(x, y, (float) (Math.cos(a) * s), (float) (Math.sin(a) * s) - speed * 0.12f,
                    Math.random() < 0.2 ? 0 : 1, Math.random() < 0.35 ? 3 : 1);
        }
    }
    private static final int MAX_BLESSINGS = 8;
    private static final int PARTICLE_LIMIT = 72;
    private static final int MAX_SPRITES = 24;
    private static final int PANEL_COLOR = 0xff121418;
    private static final int TEXT_COLOR = 0xffe8e8e8;
    private int score;
    private int launchTicks;
    private int paletteIndex;
    private float launchX;
    private float launchY;
    private float launchVelocity;
    private long roundStartTime;
    private boolean touchActive;
    private float touchX;
    private float touchY;
    private long lastTapTime;
    private Bitmap coverBitmap;
    private Bitmap effectBitmap;
    private float bitmapX;
    private float totalRotation;
    private final RectF rectTemp = new RectF();
    private final List<float[]> flash = new ArrayList<>();
    private final List<float[]> largeDebris = new ArrayList<>();
    /**
     * Rotating sprites from addSprite, {x, y, size, alpha, frame, angle}, at most 24.
     */
    private final List<float[]> stars = new ArrayList<>();
    private final Bitmap[] stageBitmaps = new Bitmap[6];
    private final List<float[]> ambient = new ArrayList<>();
    private final Bitmap[] turretBitmaps = new Bitmap[BurstView.TURRET_DRAWABLES.length];
    private int[] tapHistory = new int[32];
    /**
     * Level shown by the mode 13 gauge; starts at 50.
     */
    private int waterPressure = 50;
    /**
     * Last 30-degree sector seen by advanceDial; -1 until the first turn.
     */
    private int sector = -1;

    /**
     * Mode 4 panel over the photo: three target boxes with a caption to their left and the active
     * step outlined, the current segment from angle, a hint, three step dots and a card with
     * attemptCount. A null model shows zeros.
     */
    private void drawPasswordPanel(Canvas canvas, float width, float height) {
        boolean unlocked = lockState != null && lockState.codeDone;
        int[] target = {
                lockState == null ? 0 : lockState.codeTarget[0],
                lockState == null ? 0 : lockState.codeTarget[1],
                lockState == null ? 0 : lockState.codeTarget[2]
        };
        // Uses the displayed angle, which lags the finger because advanceFrame eases it toward
        // dropScale.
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
            // Dots before codeIndex are done and the one at codeIndex is active; all are lit once
            // unlocked.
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

    /**
     * Mode 9 tap: launches a lantern ember from a random point between 38% and 62% across,
     * drifting sideways up to 0.6 px and rising 5.4 px per frame (3.2 compact). At 8 embers the
     * oldest is dropped, and the label index cycles with attemptTotal plus the ember count.
     */
    private void spawnSpark() {
        float width = getWidth(), height = getHeight();
        if (width < 8f) return;
        if (embers.size() >= 8) embers.remove(0);
        float x = computeX(0.38f + (float) Math.random() * 0.24f, width, height);
        float y = computeY(0.62f, width, height);
        // Size is 11% of the background width plus score / 700 of it.
        float size = computeFitRect(width, height)[2] * (0.11f + score / 700f);
        int blessingIndex = lockState == null ? 0 : (lockState.attemptTotal + embers.size()) % PuzzleGameState.blessings.length;
        embers.add(new float[]{x, y, (float) ((Math.random() - 0.5) * 1.2), compact ? -3.2f : -5.4f, 1f, size, blessingIndex});
    }

    /**
     * Mode 6 hearth sparks from the lower glow point, spread up to 5% of the width either side,
     * rising 1.4..6.2 px per frame with a slight drift; about 28% use kind 4.
     */
    private void emitBurst(int count) {
        float originX = getBurstX(), originY = getBurstY();
        for (int index = 0; index < count && particles.size() < maxParticles(); index++) {
            addParticle(originX + (float) ((Math.random() - .5) * getWidth() * .10f), originY,
                    (float) ((Math.random() - .5) * 1.8), -(1.4f + (float) Math.random() * 4.8f), Math.random() < .28 ? 4 : 1, 2);
        }
    }

    /**
     * Lever handle and ball that swing with pulse from -28 degrees at rest to +20 degrees right
     * after a pulse, about a pivot up and to the right of centerX, centerY.
     */
    private void drawKnob(Canvas canvas, float radius) {
        canvas.save();
        canvas.rotate(-28f + pulse * 48f, centerX + radius * .88f, centerY - radius * .9f);
        strokePaint.setStrokeWidth(radius * .055f);
        strokePaint.setColor(0xff6a4a28);
        canvas.drawLine(centerX + radius * .22f, centerY - radius * .12f, centerX + radius * .92f, centerY - radius * 1.02f, strokePaint);
        fillPaint.setShader(new RadialGradient(centerX + radius * .2f, centerY - radius * .1f, radius * .14f, 0xffe8d8b8, 0xff8a6a48, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX + radius * .2f, centerY - radius * .1f, radius * .12f, fillPaint);
        fillPaint.setShader(null);
        canvas.restore();
    }

    /**
     * Sprays 18 embers (12 compact) from the cell's anchor.
     */
    private void emitPointBurst(int point) {
        float[] center = getCellPosition(point);
        int count = compact ? 12 : 18;
        for (int i = 0; i < count; i++) emitTrail(center[0], center[1]);
    }

    /**
     * Draws each falling chunk rotated about its own centre at alpha from its life; mode 10 uses
     * alternateBitmap when loaded, other cases the stone image, and a grey rectangle when neither
     * exists.
     */
    private void drawFloatingItems(Canvas canvas) {
        for (float[] item : cellDebris) {
            int alpha = (int) (255f * Math.max(0f, item[8]));
            canvas.save();
            canvas.rotate(item[4], item[0], item[1]);
            dstRect.set(item[0] - item[6] / 2f, item[1] - item[7] / 2f,
                    item[0] + item[6] / 2f, item[1] + item[7] / 2f);
            Bitmap image = mode == 10 && alternateBitmap != null ? alternateBitmap : fallbackBitmap;
            if (image != null) {
                bitmapPaint.setAlpha(alpha);
                canvas.drawBitmap(image, null, dstRect, bitmapPaint);
                bitmapPaint.setAlpha(255);
            } else {
                fillPaint.setColor(Color.argb(alpha, 0x96, 0x8c, 0x82));
                canvas.drawRect(dstRect, fillPaint);
            }
            canvas.restore();
        }
    }

    /**
     * Mode 1 sector tick: a rotating sprite and a small particle sphere at the flame for that
     * sector, placed with the same -90 + area x 30 + angle formula the flame ring uses.
     */
    private void pulseDialIndex(int area) {
        double radians = Math.toRadians(-90 + area * 30 + angle);
        float radius = dialRadius * 1.06f;
        float x = dialX + (float) Math.cos(radians) * radius * .78f;
        float y = dialY + (float) Math.sin(radians) * radius * .78f;
        addSprite(x, y, radius * .7f, area % burstFrames.length, 1f);
        emitSphere(x, y, compact ? 18 : 36, compact ? 6f : 11f, area % PALETTE.length, 1);
    }

    /**
     * Mode 6 iron spray from the upper glow point: directions -0.95 + (r - 0.35) x 1.35 rad span
     * -1.42 to -0.07 rad, steeply up-right to nearly flat right, at 0.45..1.9 x strength and
     * within a 28 x 18 px spread.
     */
    private void emitScatter(int count) {
        float baseX = getSprayX(), baseY = getSprayY();
        float strength = compact ? 13f : Math.max(18f, getHeight() * .038f);
        for (int index = 0; index < count && particles.size() < maxParticles(); index++) {
            double angle = -0.95 + (Math.random() - .35) * 1.35;
            float speed = strength * (.45f + (float) Math.random() * 1.45f);
            float x = baseX + (float) ((Math.random() - .5) * 28f);
            float y = baseY + (float) ((Math.random() - .5) * 18f);
            addParticle(x, y, (float) (Math.cos(angle) * speed), (float) (Math.sin(angle) * speed), 1, 3);
        }
    }

    /**
     * Modes 8 and above: dark base, photo, the mode's scene, a gauge for modes 9, 12 and 13,
     * title, status card and hint, in that order so later layers sit on top.
     */
    private void drawFrame(Canvas canvas, float width, float height) {
        fillPaint.setShader(null);
        fillPaint.setColor(0xff050308);
        canvas.drawRect(0f, 0f, width, height, fillPaint);

        if (backgroundBitmap != null) drawScaledBitmap(canvas, backgroundBitmap, width, height, 255);
        if (mode == 0 && cooldown > 0 && overlayBitmap != null) {
            float ratio = cooldown / (compact ? 16f : 26f);
            int alpha = ratio > .2f ? 255 : Math.max(0, (int) (255f * ratio / .2f));
            drawScaledBitmap(canvas, overlayBitmap, width, height, alpha);
        }
        if (mode != 0) drawScene(canvas, width, height);
        if (mode == 12 || mode == 9 || mode == 13) drawPressureGauge(canvas, width, height);
        if (mode != 0) drawLabel(canvas, width, height);

        drawStatusPanel(canvas, width, height);
        if (!compact) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(scaleText(14f));
            textPaint.setColor(0xcce8e8e8);
            canvas.drawText(getHintText(), width / 2f, height - dp(14f), textPaint);
        }
    }

    /**
     * Sparks falling from the upper 36% of the view between 28% and 90% across, dropping 1.8..9 px
     * per frame with a drift biased right; about 18% use kind 4.
     */
    private void emitFallingDust(int count) {
        float width = getWidth(), height = getHeight();
        if (width < 8f || height < 8f) return;
        for (int index = 0; index < count && particles.size() < maxParticles(); index++) {
            addParticle(width * .28f + (float) (Math.random() * width * .62f), (float) (Math.random() * height * .36f),
                    (float) ((Math.random() - .35) * 2.8), 1.8f + (float) Math.random() * 7.2f, Math.random() < .18 ? 4 : 1, 1);
        }
    }

    /**
     * Info card with getStatusText and getScoreText at the top right, moved to the top left for
     * modes 9, 12 and 13 because drawPressureGauge puts its gauge on the right edge.
     */
    private void drawStatusPanel(Canvas canvas, float width, float height) {
        String status = getStatusText();
        String score = getScoreText();

        float boxWidth = dp(compact ? 132f : 200f);
        float boxHeight = dp(compact ? 52f : 68f);
        float left = width - boxWidth - (compact ? dp(12f) : dp(24f));
        float top = compact ? dp(8f) : dp(12f);

        if (mode == 12 || mode == 9 || mode == 13) {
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

    /**
     * Applies a turn of delta degrees: accumulates totalRotation, bumps pulse by 0.35 and shake by
     * |delta| / 18, and in mode 1, while idle and after the first draw, marks each new 30-degree
     * sector with pulseDialIndex. sector starts at -1, so the first turn counts as a new sector.
     */
    private void advanceDial(float delta) {
        if (delta == 0f) return;
        totalRotation += delta;
        pulse = Math.min(1f, pulse + .35f);
        shake = Math.min(8f, shake + Math.abs(delta) / 18f);

        int area = sectorOf(totalRotation);
        if (mode == 1 && area != sector && dialX > 1f && phase == 0) pulseDialIndex(area);
        sector = area;
    }

    /**
     * Emits one eight-float ember near (x, y): up to 16 dp of sideways jitter, 4 dp higher,
     * horizontal speed biased right (-3..12 px, -1.8..7.2 compact), rising 7..18 px per frame,
     * with a random rotation and spin.
     */
    private void emitTrail(float x, float y) {
        float width = getWidth(), height = getHeight();
        if (width < 8f) return;
        // Trails share the embers list with sparks but allow up to 22 entries.
        if (embers.size() >= 22) embers.remove(0);
        float size = computeFitRect(width, height)[2] * (.045f + (float) Math.random() * .05f);
        embers.add(new float[]{x + (float) ((Math.random() - .5) * dp(32f)), y - dp(4f), (float) ((Math.random() - .2) * (compact ? 9f : 15f)), (float) (-7f - Math.random() * 11f), 1f, size, (float) (Math.random() * 360f), (float) ((Math.random() - .5) * 22f)});
    }

    /**
     * Crosshair over the current target cell; getCellCenter returns null in mode 5 before the grid
     * is laid out, and then nothing is drawn.
     */
    private void drawTargetCrosshair(Canvas canvas) {
        float[] center = getCellCenter(lockState == null ? 0 : lockState.getCounter(mode));
        if (center == null) return;
        float radius = Math.min(cellWidth, cellHeight) * (.34f + pulse * .06f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(2.2f));
        strokePaint.setColor(0xccffd066);
        canvas.drawCircle(center[0], center[1], radius, strokePaint);
        canvas.drawLine(center[0] - radius * .18f, center[1], center[0] + radius * .18f, center[1], strokePaint);
        canvas.drawLine(center[0], center[1] - radius * .18f, center[0], center[1] + radius * .18f, strokePaint);
    }

    /**
     * Hit effect: starts cooldown and a short flash, then sprays particles from the dial centre
     * with count and speed scaled by stored shake, power = 0.7 + min(8, shake) x 0.16, so shake 5
     * gives 1.5 and 33 particles at full size. Directions step 0.62 rad from an angle seeded by
     * shake, and shake is then reset to 0.
     */
    private void burstScore() {
        cooldown = mode == 8 ? (compact ? 22 : 40) : (compact ? 16 : 26);
        glowTicks = compact ? 8 : 12;
        int count = compact ? 10 : 22;
        float power = .7f + Math.min(8f, shake) * .16f;
        // The compound assignment truncates back to int: 22 x 1.98 gives 43.
        count *= power;
        for (int index = 0; index < count; index++) {
            double angle = shake + index * .62;
            addParticle(dialX, dialY, (float) Math.cos(angle) * (compact ? 8f : 15f) * power,
                    -4f + (float) Math.sin(angle) * (compact ? 6f : 11f) * power, 1, 0);
        }
        shake = 0f;
    }

    /**
     * Draws each sprite entry with burst frame frame % 5; blending adds colour in every mode
     * except 1.
     */
    private void drawRotatingSprites(Canvas canvas) {
        for (float[] star : stars) {
            int spriteIndex = (int) star[4];
            Bitmap image = burstFrames[spriteIndex % burstFrames.length];
            drawBitmapTransformed(canvas, image, star[0], star[1], star[2], star[2], star[5], (int) (255f * star[3]), 0, mode != 1);
        }
    }

    /**
     * Mode 6 firing: enters the celebration, then sprays iron, the shower and falling sparks sized
     * from max(20, score), plus two spark rings at the spray point.
     */
    private void resetLevel() {
        setCelebrating(true);
        glowTicks = compact ? 10 : 14;
        flash.clear();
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
            // height steps evenly through (-1, 1) and ring = sqrt(1 - height^2) is the projected
            // radius at that height, so particles cluster toward the outer edge like a sphere seen
            // face-on; with count 4 the heights are 0.75, 0.25, -0.25, -0.75 and the rings 0.66,
            // 0.97, 0.97, 0.66. Vertical speed also gets -0.08 x radius, an upward lift.
            double height = 1.0 - (0.5 + step) * 2.0 / count;
            double ring = Math.sqrt(Math.max(0.0, 1.0 - height * height));
            double angle = step * 2.399963229728653;
            addParticle(x, y, (float) (Math.cos(angle) * ring * radius),
                    (float) (ring * Math.sin(angle) * radius) - 0.08f * radius, style, type);
        }
    }

    /**
     * Vertical gauge centred on the right edge: mode 13 reads waterPressure and other modes score,
     * filled from the bottom by the value clamped to 0..100, so 50 fills half of a 160 dp track;
     * the label and the unclamped number sit above and below.
     */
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

        float fillHeight = gaugeHeight * Math.max(0, Math.min(100, metric)) / 100f;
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

    /**
     * Starts a launch: phase 1, the shell at the centre bottom (just above the dial when compact)
     * with upward speed -max(22, 4.8% of height) px per frame (-13 compact), a countdown of 26
     * frames (12 compact), the next palette colour, and no leftover particles or flash.
     */
    private void startNewRound() {
        phase = 1;
        launchTicks = compact ? 12 : 26;
        launchX = getWidth() / 2f;
        launchY = compact ? dialY - dialRadius * 0.2f : getHeight() * 0.94f;
        launchVelocity = compact ? -13f : -Math.max(22f, getHeight() * 0.048f);
        frameIndex = launchTicks;
        centerX = launchX;
        centerY = launchY;
        fadeAlpha = launchVelocity;
        // Each launch moves to the next of the five palette colours, wrapping after the last.
        paletteIndex = (paletteIndex + 1) % PALETTE.length;
        particles.clear();
        flash.clear();
        glowTicks = 0;
    }

    /**
     * At 24 sprites the oldest is dropped; each new one gets a random start angle up to 40
     * degrees.
     */
    private void addSprite(float x, float y, float size, int frame, float alpha) {
        if (stars.size() >= 24) stars.remove(0);
        stars.add(new float[]{x, y, size, alpha, frame, (float) (Math.random() * 40.0)});
    }

    /**
     * Draws the image into the rectangle from fitBitmap's size, starting at bitmapX horizontally
     * and bitmapY vertically.
     */
    private void drawBitmapAt(Canvas canvas, Bitmap image) {
        if (image == null) return;
        bitmapPaint.setAlpha(255);
        dstRect.set(bitmapX, bitmapY, bitmapX + bitmapWidth, bitmapY + bitmapHeight);
        canvas.drawBitmap(image, null, dstRect, bitmapPaint);
    }

    // Layout: x, y, vx, vy, life, kind, four earlier positions (x, y pairs), type.
    private void addParticle(float x, float y, float velocityX, float velocityY, int kind, int type) {
        if (particles.size() >= maxParticles()) particles.remove(0);
        particles.add(new float[]{x, y, velocityX, velocityY, 1f, kind, x, y, x, y, x, y, x, y, type});
    }
    private static final int BG_COLOR = 0xFF121418;
    private int selectedIndex;
    private int hoveredIndex;
    private Bitmap bgBitmap;
    private Bitmap popupBitmap;
    private Bitmap panelTexture;
    private final List<float[]> bursts = new ArrayList<>();
    private final Bitmap[] spriteBitmaps = new Bitmap[BurstView.BURST_DRAWABLES.length];
    /**
     * Copy of mode, read by findCellAt.
     */
    private final int gameMode;
    private final int variant;

    /**
     * Mode 2: rain and wind mixed by alphaLevel (the wind share, strength) and its complement calm
     * (the rain share). Rain streaks number 18 + 70 x calm, grow longer and wider with more rain
     * and lean with the wind; then wave lines, a frame, and the two percentages.
     */
    private void drawBackground(Canvas canvas, float w, float h) {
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
            // Positions scroll with the clock: tick / 8 moves streaks right 125 px and tick / 5
            // down 200 px per second, wrapping at the view size, taken as at least 8 px.
            float rx = ((i * 137 + tick / 8) % (int) Math.max(8, w));
            float ry = ((i * 89 + tick / 5) % (int) Math.max(8, h));
            float len = 14 + (i % 5) * 3 + 26 * calm;
            float width = 1.6f + 1.4f * calm;
            strokePaint.setStrokeWidth(width);
            strokePaint.setColor(Color.argb(90 + (int) (calm * 70), 170, 200, 230));
            canvas.drawLine(rx, ry, rx + 18 * strength, ry + len, strokePaint);
        }
        strokePaint.setStrokeWidth(2.2f);
        // Gust lines: 8 + 10 x strength strokes from 28% down, 6% of the height apart, each
        // swaying with its own phase and rising slightly to the right.
        int waveCount = 8 + (int) (10 * strength);
        for (int i = 0; i < waveCount; i++) {
            float y = h * 0.28f + i * h * 0.06f;
            float drift = (float) Math.sin(tick / 160.0 + i) * (18 + 28 * strength);
            strokePaint.setColor(Color.argb(80 + (int) (90 * strength), 190, 220, 200));
            canvas.drawLine(w * 0.08f + drift, y, w * 0.92f + drift * 0.4f, y - 6 - 10 * strength, strokePaint);
        }
        fillPaint.setColor(0xFF10141A);
        canvas.drawRect(0, 0, dp(18), h, fillPaint);
        canvas.drawRect(w - dp(18), 0, w, h, fillPaint);
        canvas.drawRect(0, 0, w, dp(14), fillPaint);
        canvas.drawRect(0, h - dp(22), w, h, fillPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(scaleText(compact ? 20 : 26));
        textPaint.setColor(0xFF7EC8FF);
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
        // Example: a fitted height of 750 starting at -150 puts logical y 280 at -150 + 375 = 225;
        // without a fit, y scales by the screen height alone.
        if (bitmapHeight > 1.0f) {
            return bitmapY + value / 560f * bitmapHeight;
        }
        return value / 560f * screenHeight;
    }

    private void drawBlendedBitmap(Canvas canvas, Bitmap bitmap, float cx, float cy, float w, float h, float angle, int alpha, int color) {
        drawBitmapTransformed(canvas, bitmap, cx, cy, w, h, angle, alpha, color, true);
    }

    /**
     * Draws bursts first, then each visible particle: colour by kind, sprite by type, then a small
     * solid core dot on top.
     */
    private void drawParticles(Canvas canvas) {
        int glowAlpha = compact ? 10 : 14;
        for (float[] p : bursts) {
            drawBurst(canvas, p[0], p[1], p[2], PALETTE[(int) p[3] % PALETTE.length], p[4], (int) p[5] + 31, glowAlpha);
        }
        float baseSize = compact ? 18f : Math.max(26f, dp(28));
        for (float[] p : particles) {
            float a = Math.max(0f, p[4]);
            if (a <= 0.02f) {
                continue;
            }
            int color = PALETTE[(int) p[5] % PALETTE.length];
            int type = p.length >= 15 ? (int) p[14] : 0;
            // Heading is the velocity direction in degrees plus 90, used to turn the streak
            // sprite.
            float heading = (float) Math.toDegrees(Math.atan2(p[3], p[2])) + 90f;
            int alpha = (int) (255 * a);
            if (type == 3) {
                drawBlendedBitmap(canvas, ghostBitmap, p[0], p[1], compact ? 10 : 18, compact ? 42 : 86, heading, alpha, 0xFFFFB45A);
                // About half of the streaks, chosen by the parity of x + y, also get a glow.
                if ((((int) (p[0] + p[1])) & 1) == 0) {
                    drawBlendedBitmap(canvas, glowSprite, p[0], p[1], baseSize * 0.7f, baseSize * 0.7f, 0f, (int) (200 * a), 0xFFFFE8B0);
                }
            } else {
                if (type == 1) {
                    drawBlendedBitmap(canvas, glowSprite, p[0], p[1], baseSize, baseSize, 0f, alpha, color);
                } else {
                    drawBlendedBitmap(canvas, glowSprite, p[0], p[1], baseSize * (type == 2 ? 1.15f : 0.9f), baseSize * (type == 2 ? 1.15f : 0.9f), 0f, alpha, color);
                }
            }
            fillPaint.setShader(null);
            fillPaint.setColor(Color.argb(Math.min(255, (int) (a * 220)), Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawCircle(p[0], p[1], type == 3 ? (compact ? 3.2f : 5.5f) : (compact ? 2.4f : 4.2f), fillPaint);
        }
    }

    /**
     * Draws a bitmap at centre (cx, cy), sized w x h and rotated by angle degrees. The matrix
     * scales to size, moves the centre to the origin, rotates there and then moves to (cx, cy), so
     * rotation is about the sprite's own centre. A non-zero colour tints by MULTIPLY with its
     * alpha forced opaque, useFilter adds onto the canvas, and the paint is reset afterwards.
     */
    private void drawBitmapTransformed(Canvas canvas, Bitmap bitmap, float cx, float cy, float w, float h, float angle, int alpha, int color, boolean useFilter) {
        if (bitmap == null || alpha <= 4 || w < 2 || h < 2) {
            return;
        }
        bitmapPaint.setXfermode(useFilter ? addMode : null);
        bitmapPaint.setAlpha(Math.max(0, Math.min(255, alpha)));
        bitmapPaint.setColorFilter(color != 0 ? new PorterDuffColorFilter(color | 0xff000000, PorterDuff.Mode.MULTIPLY) : null);
        matrix.reset();
        matrix.postScale(w / bitmap.getWidth(), h / bitmap.getHeight());
        matrix.postTranslate(-w / 2f, -h / 2f);
        if (angle != 0f) {
            matrix.postRotate(angle);
        }
        matrix.postTranslate(cx, cy);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        bitmapPaint.setXfermode(null);
        bitmapPaint.setColorFilter(null);
        bitmapPaint.setAlpha(255);
    }

    /**
     * Draws one brick with a raised edge: right and top faces offset up-right by thickness, the
     * front from panelTexture or a flat colour, light and shadow strips, a crack overlay and gold
     * border when highlighted, and a glow above it.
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
        // The source is half the texture each way, from an offset under a third of it; e.g. left
        // 96 and a 300 px wide texture give x = 1248 % 100 = 48 and a 48..198 source span.
        srcRect.set(x, y, Math.min(bw, bw / 2 + x), Math.min(bh, bh / 2 + y));
        canvas.drawBitmap(panelTexture, srcRect, dstRect, filterBitmapPaint);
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
        // The crack overlay brightens from alpha 140 to 230 with pulse.
        filterBitmapPaint.setAlpha((int) (140 + 90 * pulse));
        canvas.drawBitmap(crackBitmap, null, dstRect, filterBitmapPaint);
        filterBitmapPaint.setAlpha(255);
    }

    // 边框
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(highlight ? dp(3) : dp(1));
    strokePaint.setColor(highlight ? 0xFFFFE08A : 0x55FFFFFF);
    arcRect.set(left, top, right, bottom);
    canvas.drawRect(arcRect, strokePaint);

    if (highlight) {
        drawBlendedBitmap(canvas, glowSprite,
                (left + right) / 2f, top - dp(6),
                dp(28), dp(28), 0, 180, 0xFFFFD066);
    }
}

    /**
     * Steps the falling chunks: move, fall faster by 0.42 px per frame (0.55 compact), slow
     * sideways by 0.8%, spin, and fade 0.014 per frame, about 72 frames; each is removed when
     * faded or 40 px below the view. Walking backwards keeps removals from skipping entries.
     */
    private void updateSparks() {
        for (int i = cellDebris.size() - 1; i >= 0; i--) {
            float[] p = cellDebris.get(i);
            p[0] += p[2];
            p[1] += p[3];
            p[3] += compact ? 0.55f : 0.42f;
            p[2] *= 0.992f;
            p[4] += p[5];
            p[8] -= compact ? 0.022f : 0.014f;
            if (p[8] <= 0f || p[1] > getHeight() + 40) {
                cellDebris.remove(i);
            }
        }
    }

    /**
     * Draws a rounded, ringed shape at the dial: gradient oval body, six concentric ring strokes,
     * a dark bar near the top with an inner slot, a curved lobe on the right, and a highlight.
     */
    private void drawCloud(Canvas canvas, float size) {
    fillPaint.setShader(new RadialGradient(
            dialX - size * 0.28f, dialY - size * 0.40f,
            size * 1.35f, 0xFFC47A38, 0xFF6A3A16, Shader.TileMode.CLAMP));

    // 主体椭圆
    arcRect.set(dialX - size * 1.22f, dialY - size * 0.78f, dialX + size * 1.22f, dialY + size * 0.86f);
    canvas.drawOval(arcRect, fillPaint);
    fillPaint.setShader(null);

    // 同心环纹
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(size * 0.034f);
    strokePaint.setColor(0x99602C10);
    for (int i = 0; i < 6; i++) {
        arcRect.set(dialX - size * (0.28f + i * 0.12f) * 1.18f, dialY - size * (0.28f + i * 0.12f) * 0.58f,
                dialX + size * (0.28f + i * 0.12f) * 1.18f, dialY + size * (0.28f + i * 0.12f) * 0.58f);
        canvas.drawOval(arcRect, strokePaint);
    }

    // 顶部圆角条
    fillPaint.setColor(0xFF3A2210);
    arcRect.set(dialX - size * 0.55f, dialY - size * 0.72f, dialX + size * 0.55f, dialY - size * 0.42f);
    canvas.drawRoundRect(arcRect, size * 0.12f, size * 0.12f, fillPaint);
    fillPaint.setColor(0xFF1A1008);
    arcRect.set(dialX - size * 0.42f, dialY - size * 0.66f, dialX + size * 0.42f, dialY - size * 0.50f);
    canvas.drawRoundRect(arcRect, size * 0.08f, size * 0.08f, fillPaint);

    // 右侧弧形
    path.reset();
    path.moveTo(dialX + size * 1.18f, dialY);
    path.quadTo(dialX + size * 1.48f, dialY - size * 0.22f, dialX + size * 1.38f, dialY + size * 0.08f);
    path.quadTo(dialX + size * 1.28f, dialY + size * 0.28f, dialX + size * 1.05f, dialY + size * 0.12f);
    path.close();
    fillPaint.setColor(0xFF8A4E22);
    canvas.drawPath(path, fillPaint);

    // 高光
    fillPaint.setColor(0x33FFF0C8);
    arcRect.set(dialX - size * 0.85f, dialY - size * 0.62f, dialX - size * 0.10f, dialY - size * 0.18f);
    canvas.drawOval(arcRect, fillPaint);
}

    /**
     * Ages the rings: life falls 0.016 per frame (0.028 compact) and radius grows 1.2%; a life of
     * 1 lasts about 63 frames, by which time the radius is about 2.12 times its start.
     */
    private void updateStreaks() {
        for (int i = trails.size() - 1; i >= 0; i--) {
            float[] s = trails.get(i);
            s[3] -= compact ? 0.028f : 0.016f;
            s[2] *= 1.012f;
            if (s[3] <= 0f) {
                trails.remove(i);
            }
        }
    }

    /**
     * Mode 7: arena picture fitted, then game objects from animState: enemies back to front,
     * player tanks, missiles, grenades, score pops and muzzle flashes, all shaken while
     * bulletCooldown runs, a dim layer on game over, and the HUD.
     */
    private void drawTurretScene(Canvas canvas, float w, float h) {
    fillPaint.setColor(0xFF05070C);
    canvas.drawRect(0, 0, w, h, fillPaint);

    fitBitmap(w, h, bgBitmap);

    drawBitmapAt(canvas, bgBitmap);

    if (animState == null) {
        return;
    }
    if (bitmapWidth > 1.0f && bitmapHeight > 1.0f) {
        // Tells the engine the fitted arena's aspect ratio.
        animState.setScale(bitmapWidth / bitmapHeight);
    }

    // The save here and the restore below are both keyed on bulletCooldown > 0, so nothing between
    // them may change that value or the canvas stack goes out of balance. The shake flips side on
    // odd and even ticks and scales with bulletCooldown / 12.
    if (animState.bulletCooldown > 0) {
        float shake = compact ? 3f : 7f;
        canvas.save();
        canvas.translate((animState.tick % 2 != 0 ? -shake : shake) * (animState.bulletCooldown / 12f), 0);
    }

    int count = animState.enemies.size();
    if (angleHistory.length < count) {
        angleHistory = new int[count + 8];
    }
    for (int i = 0; i < count; i++) {
        angleHistory[i] = i;
    }
    // 按 y 坐标插入排序，靠上的先画
    for (int i = 1; i < count; i++) {
        // Only the index buffer is sorted, leaving animState.enemies as it is; insertion sort is
        // stable, so enemies with equal y keep their list order.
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
        drawPlayerTank(canvas, w, h, i);
    }

    for (int i = 0; i < animState.missiles.size(); i++) {
        float[] bullet = animState.missiles.get(i);
        // Missile tail: velocity scaled by 4.4 (2.8 compact) behind the head for the orange streak
        // and by 1.2 for the bright core.
        float mx = scaleCoord(bullet[0], w);
        float my = toScreenY(bullet[1], h);
        float tailScale = compact ? 2.8f : 4.4f;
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
        // fruit[6] is a height subtracted from y; three fading trail dots step back along the
        // velocity 1.7 frames apart, with that height reduced by fruit[7] per step.
        float fy = toScreenY(fruit[1] - fruit[6], h);
        float spin = fruit[8];
        float size = compact ? 28f : 44f;
        for (int t = 3; t >= 1; t--) {
            float trailX = scaleCoord(fruit[0] - fruit[2] * t * 1.7f, w);
            float trailY = toScreenY(fruit[1] - fruit[3] * t * 1.7f - Math.max(0, fruit[6] - fruit[7] * t * 1.7f), h);
            fillPaint.setShader(null);
            fillPaint.setColor(Color.argb(24 + t * 18, 255, 174, 72));
            canvas.drawCircle(trailX, trailY, compact ? 3.0f : 5.0f, fillPaint);
        }
        drawBlendedBitmap(canvas, glowSprite, fx, fy, size * 1.6f, size * 1.6f, 0f, 170, 0xFFFF9A3A);
        drawBitmapTransformed(canvas, ammoBitmap, fx, fy, size, size * 1.35f, spin, 255, 0, false);
    }

    for (int i = 0; i < animState.scorePopups.size(); i++) {
        float[] pop = animState.scorePopups.get(i);
        float px = scaleCoord(pop[0], w);
        float py = toScreenY(pop[1], h);
        float size = toScreenY(pop[3] * 2.8f, h);
        Bitmap emoji = popupBitmap != null ? popupBitmap : flashBitmap;
        // Score pop: the image, an additive flash, and a burst whose progress is the pop's life,
        // at least 0.08 so drawBurst still draws it.
        drawBitmapTransformed(canvas, emoji, px, py, size * 1.35f, size, 0f, (int) (240 * pop[2]), 0, false);
        drawBlendedBitmap(canvas, flashBitmap, px, py, size, size, pop[3], (int) (180 * pop[2]), 0xFFFFB45A);
        drawBurst(canvas, px, py, Math.max(0.08f, pop[2]), 0xFFFF9A3A, size * 0.55f, i + 41, compact ? 8 : 12);
    }

    for (int i = 0; i < animState.playerCount; i++) {
        drawMuzzleFlash(canvas, w, h, i);
    }

    if (animState.bulletCooldown > 0) {
        canvas.restore();
    }
    if (animState.gameOver) {
        fillPaint.setColor(Color.argb(128, 8, 4, 2));
        canvas.drawRect(0, 0, w, h, fillPaint);
    }

    drawHud(canvas, w, h);
}

    /**
     * Which player a touch belongs to: the left half is player 0 and the right half player 1, with
     * 0 returned whenever there is no second player.
     */
    private int pickSide(float x) {
        if (animState == null || animState.playerCount < 2) {
            return 0;
        }
        return x < getWidth() / 2f ? 0 : 1;
    }

    /**
     * Returns the index of the cell under (x, y), or -1. Only modes 5, 10, 11 and 17 have cells;
     * mode 5 lays out its grid here if no draw has done so, and cells are tested in index order,
     * so where boxes overlap the lower index wins.
     */
    private int findCellAt(float x, float y) {
        int mode = gameMode;
        if (mode != 5 && mode != 10 && mode != 11 && mode != 17) {
            return -1;
        }
        int columns = PuzzleGameState.getWidth(mode);
        int rows = PuzzleGameState.getHeight(gameMode);
        // 网格尚未布局时先按当前尺寸布局
        if (gameMode != 10 && gameMode != 11 && gameMode != 17 && cellWidth < 2.0f) {
            layoutGrid(columns, rows, getWidth(), getHeight(), gameMode == 5 ? 1.0f : 1.35f);
        }
        if (gameMode != 10 && gameMode != 11 && gameMode != 17 && cellWidth < 2.0f) {
            return -1;
        }
        for (int i = 0; i < columns * rows; i++) {
            float[] bounds = getCellBounds(i);
            if (x >= bounds[0] && x <= bounds[2] && y >= bounds[1] && y <= bounds[3]) {
                return i;
            }
        }
        return -1;
    }
    private final RectF bannerRect = new RectF();
    private long meritCount;
    private long totalMerit;
    private boolean smileSkin;
    /**
     * Target dial angle in degrees that angle eases toward; mode 4 drags move it directly and its
     * idle frames pull it to the model's digit.
     */
    private float dropScale;

    /**
     * Board rectangle for mapX; while boardWidth is 1 px or less, mapX scales across the whole
     * view.
     */
    private float boardLeft;
    private float boardWidth;
    private Bitmap tankBitmap;
    private Bitmap enemyBitmap0;
    private Bitmap enemyBitmap1;
    private Bitmap enemyBitmap2;
    private Bitmap glowBitmap;

    /**
     * Draws one tank at its base: a shadow oval, the base image and the turret frame for the
     * current aim, sized from 276 board units for one player and 214 for two (172 and 134
     * compact). Nothing is drawn unless both baseBitmap and tankBitmap are loaded.
     */
    private void drawPlayerTank(Canvas canvas, float w, float h, int player) {
        if (baseBitmap != null && tankBitmap != null) {
            float cx = mapX(animState.getBaseX(player), w);
            float cy = toScreenY(animState.getBaseY(player), h);
            // The size in px is the mapped width of that many board units.
            float size = mapX(animState.playerCount == 1 ? compact ? 172 : 276 : compact ? 134 : 214, w) - mapX(0f, w);
            float half = 0.46f * size;
            animState.getAim(player);
            int skin = animState.getAimIndex(player);
            // The skin index must be below TURRET_DRAWABLES.length or the lookup throws. An empty slot
            // falls back to tankBitmap.
            Bitmap skinBitmap = turretFrames[skin];
            Bitmap turret = skinBitmap == null ? tankBitmap : skinBitmap;
            fillPaint.setShader(null);
            fillPaint.setColor(1711276032);
            canvas.drawOval(cx - half, cy + 0.12f * half, cx + half, cy + 0.34f * half, fillPaint);
            // filterBitmapPaint is shared with tinted and faded draws, so alpha and colour filter are
            // reset before each plain bitmap.
            filterBitmapPaint.setAlpha(255);
            filterBitmapPaint.setColorFilter(null);
            float baseHalf = size * 0.5f;
            dstRect.set(cx - baseHalf, cy - 0.72f * half, baseHalf + cx, 0.28f * half + cy);
            canvas.drawBitmap(baseBitmap, null, dstRect, filterBitmapPaint);
            float turretSize = size * 1.15f;
            float turretY = cy - half * 0.29f;
            float turretHalf = 0.5f * turretSize;
            dstRect.set(cx - turretHalf, turretY - 0.852f * turretSize, cx + turretHalf, turretY + turretSize * 0.148f);
            canvas.drawBitmap(turret, null, dstRect, filterBitmapPaint);
        }
    }

    // Maps a board x coordinate (0..1000) to view pixels.
    private float mapX(float x, float w) {
        // Example: a board 800 px wide starting at 100 puts x = 500 at 500 px; without a board
        // width x scales by the view width.
        float width = this.boardWidth;
        return width > 1.0f ? boardLeft + x / 1000f * width : w * (x / 1000f);
    }

    /**
     * Centre of cell index in view pixels: the dial centre for modes without cells, null for mode
     * 5 before its grid exists, else the middle of getCellBounds.
     */
    private float[] getCellCenter(int index) {
        int m = mode;
        if (m != 10 && m != 11 && m != 17) {
            if (m != 5) return new float[]{dialX, dialY};
            if (cellWidth < 2.0f) return null;
        }
        float[] bounds = getCellBounds(index);
        return new float[]{(bounds[0] + bounds[2]) / 2f, (bounds[1] + bounds[3]) / 2f};
    }

    /**
     * HUD for mode 7: player 1's card at the left, player 2's at the right when there is one, and
     * a centre board with the wave or defeat text, the score, a kill bar and the player count,
     * plus a bottom hint.
     */
    private void drawHud(Canvas canvas, float w, float h) {
        float top = compact ? dp(8) : dp(12);
        float width = dp(compact ? 168 : 236);
        float height = dp(compact ? 58 : 84);
        drawCard(canvas, dp(14), top, width, height, 0);
        if (animState.playerCount > 1)
            drawCard(canvas, w - dp(14) - width, top, width, height, 1);

        float boardWidth = Math.min(w * 0.46f, dp(compact ? 260 : 460));
        float left = (w - boardWidth) / 2;
        fillPaint.setShader(null);
        fillPaint.setColor(-871360994);
        canvas.drawRoundRect(left, top, left + boardWidth, top + dp(compact ? 56 : 78), dp(12), dp(12), fillPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(-1511690);
        textPaint.setTextSize(scaleText(compact ? 13f : 16f));
        String waveText = animState.gameOver ? "阵地失守" : "第 " + animState.level + " 波";
        canvas.drawText(waveText, w / 2 - boardWidth * 0.22f, top + (compact ? dp(20) : dp(26)), textPaint);
        textPaint.setColor(-16054);
        canvas.drawText("积分  " + animState.getTotalScore(), w / 2 + boardWidth * 0.18f, top + (compact ? dp(20) : dp(26)), textPaint);
        textPaint.setFakeBoldText(false);

        float barLeft = left + dp(16);
        float barRight = left + boardWidth - dp(16);
        float barTop = top + (compact ? dp(30) : dp(42));
        float barHeight = compact ? dp(8) : dp(10);

        fillPaint.setColor(-14011584);
        canvas.drawRoundRect(barLeft, barTop, barRight, barTop + barHeight, barHeight / 2, barHeight / 2, fillPaint);

        // Progress is kills over the wave total, 0 when the total is 0, and the fill is skipped at
        // 2% or less.
        float progress = animState.levelEnemyTotal > 0
                ? Math.max(0, Math.min(1, (float) animState.killCount / animState.levelEnemyTotal))
                : 0;
        fillPaint.setColor(-34258);
        if (progress > 0.02f)
            canvas.drawRoundRect(barLeft, barTop, barLeft + (barRight - barLeft) * progress, barTop + barHeight, barHeight / 2, barHeight / 2, fillPaint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(-6641736);
        textPaint.setTextSize(scaleText(compact ? 10f : 12f));
        canvas.drawText(animState.playerCount > 1 ? "双人模式" : "单人模式", barLeft, barTop + barHeight + (compact ? dp(12) : dp(16)), textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(-2629912);
        canvas.drawText("本波 " + animState.killCount + " / " + animState.levelEnemyTotal, barRight, barTop + barHeight + (compact ? dp(12) : dp(16)), textPaint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(-857151256);
        textPaint.setTextSize(scaleText(compact ? 11f : 13f));
        if (animState.gameOver) {
            canvas.drawText("长按两秒重新开战 · 累计击落 " + animState.lifetimeKills, w / 2, h - dp(14), textPaint);
        } else if (!compact) {
            canvas.drawText("拧旋钮扫射 · 点一下投雷 · 怪冲到阵地会掉血", w / 2, h - dp(14), textPaint);
        }
    }

    /**
     * Wraps degrees into -180..180 so a drag across the atan2 seam gives a small step: from 170 to
     * -170 the raw -340 becomes +20.
     */
    private static float normalizeAngle(float value) {
        while (value > 180f) value -= 360f;
        while (value < -180f) value += 360f;
        return value;
    }

    /**
     * Cell rectangle {left, top, right, bottom}. Grid modes use the layoutGrid fields, e.g. with 8
     * columns index 10 is column 2, row 1; modes 10, 11 and 17 centre a box of a fixed share of
     * the view on the cell's anchor.
     */
    private float[] getCellBounds(int index) {
        int m = mode;
        if (m != 10 && m != 11 && m != 17) {
            int columns = PuzzleGameState.getWidth(m);
            int col = index % columns;
            int row = index / columns;
            float left = gridLeft + col * (cellWidth + cellGap);
            float top = gridTop + row * (cellGap + cellHeight);
            return new float[]{left, top, left + cellWidth, top + cellHeight};
        }
        float[] center = getCellPosition(index);
        float slotWidth = getWidth() * (m == 17 ? 0.12f : 0.16f);
        float slotHeight = getHeight() * (m == 11 ? 0.2f : m == 17 ? 0.14f : 0.15f);
        float halfWidth = slotWidth / 2f;
        float halfHeight = slotHeight / 2f;
        return new float[]{center[0] - halfWidth, center[1] - halfHeight, center[0] + halfWidth, center[1] + halfHeight};
    }

    /**
     * Draws one enemy by type with depth scaling: y / 388 x 0.72 + 0.42, clamped to 0.48..1.18, so
     * y 0 draws at 0.48 and y 388 at 1.14. Type 0 is 12% larger, 45% wider and bobs; enemy[7]
     * above 0 adds a red glow behind it.
     */
    private void drawEnemy(Canvas canvas, float w, float h, float[] enemy, int index) {
        int type = (int) enemy[5];
        Bitmap bitmap = type == 2 ? enemyBitmap2 : type == 1 ? enemyBitmap1 : enemyBitmap0;
        float depth = Math.max(0.48f, Math.min(1.18f, enemy[1] / 388f * 0.72f + 0.42f));
        float bob = type == 0 ? (float) Math.sin((animState.tick + index * 11) * 0.14) * (compact ? 1.5f : 3f) : 0f;
        float x = mapX(enemy[0], w);
        float y = toScreenY(enemy[1], h);
        float baseSize = toScreenY(enemy[6] * 2.15f, h) * depth;
        float size = type == 0 ? baseSize * 1.12f : baseSize;
        float drawY = type == 0 ? y - 0.28f * size + bob : y - 0.42f * size;
        if (enemy[7] > 0f) {
            fillPaint.setShader(null);
            fillPaint.setColor(Color.argb(110, 255, 70, 40));
            canvas.drawCircle(x, drawY, 0.48f * size, fillPaint);
        }
        drawBitmapTransformed(canvas, bitmap, x, drawY, size * (type == 0 ? 1.45f : 1f), size, 0f, 255, 0, false);
    }

    private float getPieceRadius(float w, float h) {
        return Math.min(w, h) * 0.09f;
    }

    /**
     * Muzzle flashes for both barrels while the player's flash timer runs: a tinted glow, a flash
     * image pointing from base to barrel tip, a hot dot and a streak; strength is timer / 8, full
     * from 8 frames up. A tip under 1 unit from the base points straight up.
     */
    private void drawMuzzleFlash(Canvas canvas, float w, float h, int player) {
        int heat = animState.flashTimers[player];
        if (heat <= 0) return;
        float strength = Math.min(1f, heat / 8f);
        int alpha = Math.min(255, (int) (165f * strength + 90f));
        float glowSize = compact ? 58f : 96f;
        float flashLength = compact ? 72f : 128f;
        for (int barrel = 0; barrel < 2; barrel++) {
            float[] tip = animState.getGunPosition(player, barrel);
            float x = mapX(tip[0], w);
            float y = toScreenY(tip[1], h);
            float dx = tip[0] - animState.getBaseX(player);
            float dy = tip[1] - animState.getBaseScreenY(player);
            float length = (float) Math.hypot(dx, dy);
            float dirX = length < 1f ? 0f : dx / length;
            float dirY = length < 1f ? -1f : dy / length;
            float degrees = (float) Math.toDegrees(Math.atan2(dirY, dirX));
            drawBlendedBitmap(canvas, glowBitmap, x, y, glowSize, glowSize, 0f, alpha, -30166);
            Bitmap flash = flashBitmap;
            if (flash == null) flash = glowBitmap;
            float offsetX = dirX * flashLength;
            float offsetY = dirY * flashLength;
            drawBitmapTransformed(canvas, flash, x + offsetX * 0.22f, y + 0.22f * offsetY,
                    flashLength * 0.62f, flashLength * 0.32f, degrees, alpha, -8054, false);
            fillPaint.setShader(null);
            fillPaint.setColor(Color.argb(Math.min(255, (int) (105f * strength) + 150), 255, 248, 210));
            canvas.drawCircle(x, y, compact ? 7f : 11f, fillPaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(compact ? 4.2f : 6.4f);
            strokePaint.setColor(Color.argb(alpha, 255, 200, 90));
            canvas.drawLine(x, y, x + offsetX * 0.7f, y + offsetY * 0.7f, strokePaint);
        }
    }

    // Draws the part of the background image around (u, v) at the fitted position (cx, cy); all values are fractions.
    private void drawImageSlice(Canvas canvas, float w, float h, float cx, float cy, float halfW, float halfH, float u, float v) {
        if (backgroundBitmap == null) return;
        float[] fit = computeFitRect(w, h);
        float centerX = fit[0] + cx * fit[2];
        float centerY = fit[1] + cy * fit[3];
        float halfWidth = fit[2] * halfW;
        float halfHeight = fit[3] * halfH;
        int bitmapWidth = backgroundBitmap.getWidth();
        int bitmapHeight = backgroundBitmap.getHeight();
        // The source rectangle is clamped to the bitmap, slices under 4 px are skipped, and
        // clipping to the target keeps the copied patch inside its box.
        int left = Math.max(0, (int) ((u - halfW) * bitmapWidth));
        int top = Math.max(0, (int) ((v - halfH) * bitmapHeight));
        int right = Math.min(bitmapWidth, (int) ((u + halfW) * bitmapWidth));
        int bottom = Math.min(bitmapHeight, (int) ((v + halfH) * bitmapHeight));
        if (right - left >= 4 && bottom - top >= 4) {
            srcRect.set(left, top, right, bottom);
            dstRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
            canvas.save();
            canvas.clipRect(dstRect);
            canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, filterBitmapPaint);
            canvas.restore();
        }
    }

    /**
     * Player card: P1 or P2 tinted, a tank icon, a health bar from animState.health / 120 that
     * turns red below 28%, the percentage, three ammo icons with those beyond the remaining lives
     * faded, and the lives count.
     */
    private void drawCard(Canvas canvas, float left, float top, float width, float height, int playerIndex) {
        boolean active = playerIndex == 0;
        fillPaint.setShader(null);
        fillPaint.setColor(active ? -871223224 : -871358408);
        canvas.drawRoundRect(left, top, left + width, top + height, dp(14), dp(14), fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1.5f));
        strokePaint.setColor(active ? -1438802689 : -1438814236);
        canvas.drawRoundRect(left, top, left + width, top + height, dp(14), dp(14), strokePaint);

        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(active ? -8468225 : -7424769);
        textPaint.setTextSize(scaleText(compact ? 13f : 16f));
        canvas.drawText(active ? "P1" : "P2", left + dp(12), top + (compact ? dp(20) : dp(26)), textPaint);
        textPaint.setFakeBoldText(false);

        float iconSize = dp(compact ? 28f : 40f);
        drawBitmapTransformed(canvas, tankBitmap, left + dp(52) + iconSize / 2f, top + height / 2f, iconSize * 0.74f, iconSize, 0f, 0xFF, 0, false);

        float barLeft = left + dp(96);
        float barRight = left + width - dp(14);
        float barTop = top + (compact ? dp(14) : dp(20));
        float barHeight = compact ? dp(8) : dp(10);
        fillPaint.setColor(-14931916);
        canvas.drawRoundRect(barLeft, barTop, barRight, barTop + barHeight, barHeight / 2, barHeight / 2, fillPaint);
        float percent = Math.max(0, Math.min(1, animState.health / 120f));
        fillPaint.setColor(percent < 0.28f ? -42406 : -12723068);
        if (percent > 0.02f)
            canvas.drawRoundRect(barLeft, barTop, barLeft + (barRight - barLeft) * percent, barTop + barHeight, barHeight / 2, barHeight / 2, fillPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(-1513240);
        textPaint.setTextSize(scaleText(compact ? 10f : 12f));
        canvas.drawText((int) (percent * 100) + "%", barRight, barTop - dp(2), textPaint);

        int lives = animState.lives[playerIndex];
        float lx = barLeft, ly = top + height - (compact ? dp(18) : dp(22));
        for (int i = 0; i < 3; i++) {
            float asz = compact ? dp(16) : dp(22);
            float ax1 = lx + asz * 0.5f;
            float ay1 = ly;
            drawBitmapTransformed(canvas, ammoBitmap, ax1, ay1, asz * 0.7f, asz, 0f,
                    i < lives ? 0xFF : 0x46, 0, false);
            lx += asz + dp(4);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(-16054);
        textPaint.setTextSize(scaleText(compact ? 11f : 13f));
        canvas.drawText("× " + lives, lx + dp(2), ly + dp(4), textPaint);
    }

    /**
     * Radial disc from the colour near an off-centre highlight to a near-black edge; radii below 4
     * px draw nothing.
     */
    private void drawGlow(Canvas canvas, float cx, float cy, float radius, int color) {
        if (radius < 4f) return;
        fillPaint.setShader(new RadialGradient(cx - radius * 0.18f, cy - radius * 0.22f, radius,
                color, -16119544, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, fillPaint);
        fillPaint.setShader(null);
    }

    /**
     * @param alpha      0-255; below 24 nothing is drawn
     */
    private void drawBanner(Canvas canvas, float cx, float cy, String name, int alpha) {
        // Vertical banner: a soft halo, a hanging cord, a cream panel with an outline and a peak,
        // and the name drawn one character per row spaced bh / (length + 1.15); four characters in
        // a 304 px banner step about 59 px.
        if (name == null || name.length() == 0 || alpha < 24)
            return;
        float bw = dp(compact ? 34f : 54f);
        float bh = dp(compact ? 96f : 152f);
        int a = Math.max(0, Math.min(255, alpha));
        fillPaint.setShader(null);
        fillPaint.setColor(Color.argb((int) (a * 0.35f), 0xFF, 0xB4, 0x5A));
        canvas.drawOval(cx - bw * 0.72f, cy - bh * 0.58f, cx + bw * 0.72f, cy + bh * 0.58f, fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1.6f));
        strokePaint.setColor(Color.argb(a, 0xD4, 0xA8, 0x58));
        canvas.drawLine(cx - bw * 0.18f, cy - bh * 0.62f, cx - bw * 0.08f, cy - bh * 0.52f, strokePaint);
        canvas.drawLine(cx + bw * 0.18f, cy - bh * 0.62f, cx + bw * 0.08f, cy - bh * 0.52f, strokePaint);
        bannerRect.set(cx - bw / 2f, cy - bh / 2f, cx + bw / 2f, cy + bh / 2f);
        fillPaint.setColor(Color.argb((int) (a * 0.94f), 0xFF, 0xEC, 0xD0));
        canvas.drawRoundRect(bannerRect, dp(6f), dp(6f), fillPaint);
        strokePaint.setColor(Color.argb(a, 0xA8, 0x60, 0x30));
        strokePaint.setStrokeWidth(dp(1.4f));
        canvas.drawRoundRect(bannerRect, dp(6f), dp(6f), strokePaint);
        path.reset();
        path.moveTo(cx, cy - bh / 2f - dp(10f));
        path.lineTo(cx + bw * 0.42f, cy - bh / 2f + dp(2f));
        path.lineTo(cx - bw * 0.42f, cy - bh / 2f + dp(2f));
        path.close();
        fillPaint.setColor(Color.argb(a, 0xC4, 0x78, 0x38));
        canvas.drawPath(path, fillPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(Color.argb(a, 0x48, 0x24, 0x12));
        textPaint.setTextSize(scaleText(compact ? 18f : 26f));
        float spacing = bh / (name.length() + 1.15f);
        for (int i = 0; i < name.length(); i++) {
            canvas.drawText(String.valueOf(name.charAt(i)), cx, cy - bh / 2f + spacing * (i + 1) + scaleText(6f), textPaint);
        }
        textPaint.setFakeBoldText(false);
    }

    /**
     * Angle of (x, y) around the dial centre, -180..180 degrees, growing clockwise because screen
     * y points down.
     */
    private float angleFromCenter(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - dialY, x - dialX));
    }

    /**
     * Mode 0: the photo variant when it loaded, else a shadow, the fish or smile face, the mallet,
     * the merit count and a bottom line with the total.
     */
    private void drawCenter(Canvas canvas, float w, float h) {
        if (backgroundBitmap != null) {
            drawDialBitmap(canvas, w, h);
            return;
        }
        // The shadow and face swell up to 8% with pulse.
        float radius = dialRadius * (pulse * 0.08f + 1f);
        fillPaint.setShader(new RadialGradient(dialX, 0.2f * radius + dialY, radius * 2.1f,
                858003472, 0, Shader.TileMode.CLAMP));
        canvas.drawCircle(dialX, dialY, 1.7f * radius, fillPaint);
        fillPaint.setShader(null);
        if (smileSkin) {
            drawSmileFace(canvas, radius);
        } else {
            drawDefaultFace(canvas, radius);
        }
        drawDialOverlay(canvas, radius);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(-12186);
        textPaint.setTextSize(scaleText(compact ? 22f : 30f));
        canvas.drawText("功德 " + meritCount, dialX, dp(compact ? 36f : 52f), textPaint);
        if (!compact) {
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(scaleText(16f));
            textPaint.setColor(-1513240);
            String label = smileSkin
                    ? "笑脸皮肤 · 累计 " + totalMerit
                    : "累计 " + totalMerit + " · 仅本机";
            canvas.drawText(label, dialX, h - dp(28f), textPaint);
        }
        textPaint.setFakeBoldText(false);
    }
    private static final int BURST_PARTICLES = 16;
    private static final int MAX_FLOATING_TEXTS = 8;
    /**
     * Platform touch slop in px; movement beyond it turns a press into a drag.
     */
    private final int touchSlop;
    private Bitmap spriteBitmap;
    private float velocityX;
    private float velocityY;

    /**
     * Sets pulse to full so the next frames show the bounce.
     */
    void resetIntensity() { pulse = 1f; }

    /**
     * Puts the view back to idle: phases and timers zeroed, the effect lists cleared, the hammer
     * position and swing reset, then a redraw.
     */
    void resetState() {
        phase = 0;
        pulse = 1f;
        shake = 0f;
        brightness = 0;
        animating = false;
        celebrating = false;
        frameIndex = 0;
        celebrationTicks = 0;
        particles.clear();
        debris.clear();
        sparks.clear();
        floatingLabels.clear();
        cellDebris.clear();
        trails.clear();
        embers.clear();
        highlight = -1;
        cooldown = 0;
        cursorX = 0;
        cursorY = 0;
        velocityX = 0;
        velocityY = 0;
        scaleX = 0;
        scaleY = 0;
        invalidate();
    }

    /**
     * Pushes counters in: the first value feeds the mode 0 score and both merit counters, the
     * second the fallback score, then brightness, alphaLevel and isDragging.
     */
    void configure(long targetAngle, long currentAngle, int dialValue, int speed, boolean pos) {
        lastFrameTime = targetAngle;
        durationMs = currentAngle;
        meritCount = targetAngle;
        totalMerit = targetAngle;
        brightness = dialValue;
        alphaLevel = speed;
        isDragging = pos;
    }

    /**
     * Turning it on enters phase 3 with 140 ticks (72 compact); turning it off only clears the
     * flag, and advanceFrame still runs phase 3 down to its end.
     */
    void setCelebrating(boolean value) {
        celebrating = value;
        if (value) {
            phase = 3;
            celebrationTicks = compact ? 72 : 140;
        }
    }

    /**
     * One model object serves as both lockState and gameState.
     */
    void setModel(PuzzleGameState puzzleState) { lockState = puzzleState; gameState = puzzleState; }

    void setDelegate(GameEngine eliminationState) { animState = eliminationState; }

    /**
     * Reports whether modes 1 or 6 are mid-effect: any phase but idle, a queued action, or a
     * celebration.
     */
    boolean isActive() {
        return (mode == 1 || mode == 6) && (phase != 0 || animating || celebrating);
    }

    void showText(String text) {
        // The text starts above the dial by 70% of the larger of dialRadius and 40 dp.
        addText(text, dialX, dialY - Math.max(dialRadius, dp(40f)) * 0.7f);
    }

    /**
     * Adds a floating text at (cx, cy); at 8 the oldest anchor and label are dropped together so
     * indices stay paired, and a null text becomes an empty label.
     */
    void addText(String text, float cx, float cy) {
        if (debris.size() >= 8) { debris.remove(0); if (!floatingLabels.isEmpty()) floatingLabels.remove(0); }
        debris.add(new float[] { cx, cy, 0f, 0f, 1f });
        floatingLabels.add(text != null ? text : "");
    }

    /**
     * Bumps pulse by 0.45 and sends up hearth sparks, 16 or 8 when compact.
     */
    void pulse() {
        pulse = Math.min(1f, pulse + 0.45f);
        emitBurst(compact ? 8 : 16);
        invalidate();
    }

    /**
     * Turns an external step count into dial motion: modes 0, 5 and 16 only pulse, mode 3 also
     * adds 1.4 shake per step, and the rest turn by a per-step angle that matches their number of
     * positions: 30 degrees for 12 in mode 14, 45 for 8 in mode 15, 36 for 10 in mode 4, and 18
     * otherwise. Zero does nothing.
     */
    void applyDelta(int value) {
        if (value == 0) return;
        if (mode == 0 || mode == 5 || mode == 16) {
            pulse = 1f;
        } else if (mode == 3) {
            pulse = 1f;
            shake = Math.min(8f, shake + Math.abs(value) * 1.4f);
        } else if (mode == 10 || mode == 11 || mode == 17) {
            pulse = 1f;
            advanceDial(18f * value);
        } else if (mode == 14) {
            advanceDial(30f * value);
        } else if (mode == 15) {
            advanceDial(45f * value);
        } else if (mode == 4) {
            advanceDial(36f * value);
        } else {
            advanceDial(18f * value);
        }
    }

    void showMeritGain() { showText("功德 +1"); }

    /**
     * Queues a firing in mode 6 only; advanceFrame runs resetLevel once the view has a usable
     * layout.
     */
    void queueFire() {
        if (mode != 6)
            return;
        animating = true;
        invalidate();
    }

    /**
     * One animation step, ending with invalidate. Order: ease angle and pulse, the long press, the
     * queued action, the phase machine, steady emitters, timers, then each effect list.
     */
    void advanceFrame() {
        // Ease the displayed angle toward its target
        angle += (dropScale - angle) * 0.2f;
        pulse *= 0.86f;
        if (glowTicks > 0)
            glowTicks--;

        // Long press: held for 2 seconds without moving
        if (startTime > 0 && !isRevealed && !moved && SystemClock.uptimeMillis() - startTime >= 2000L) {
            isRevealed = true;
            if (listener != null)
                listener.onFinish();
        }

        if (animating) {
            // A queued action waits until onDraw has computed dialX and the view has a real
            // height. Until then animating stays true and the action is retried each frame.
            if (dialX > 1f && getHeight() > 8) {
                animating = false;
                if (mode == 6)
                    resetLevel();
                else
                    startNewRound();
            }
        }

        // Phase 1: the shell climbs by its speed, which decays 6% per frame, and bursts when the
        // countdown ends or it passes 24% of the height (18% compact). Example at 1000 px height:
        // speed -48 from y 940 travels 48 x (1 - 0.94^26) / 0.06, about 640 px, in 26 frames,
        // ending near 300, so the countdown ends first.
        if (phase == 1) {
            centerY += fadeAlpha;
            fadeAlpha *= 0.94f;
            frameIndex--;
            if (frameIndex <= 0 || centerY < getHeight() * (compact ? 0.18f : 0.24f)) {
                layoutRings();
            }
        } else if (phase == 2) {
            // Phase 2 lasts until every particle and ring has faded; a full-size particle lives
            // about 1 / 0.0048, 209 frames.
            if (particles.isEmpty() && isTrailEmpty()) {
                phase = 0;
            }
        } else if (phase == 3 && celebrationTicks > 0) {
            celebrationTicks--;
            emitFallingDust(compact ? 12 : celebrationTicks > 50 ? 42 : 22);
            if (celebrationTicks > (compact ? 40 : 80)) {
                emitScatter(compact ? 8 : 18);
            }
        } else if (phase == 3) {
            celebrating = false;
            phase = 0;
        }

        if (mode == 6 && !celebrating && brightness > 6) {
            // Precedence gives 2 when compact, else 3 + brightness / 28 per frame, 6 at brightness
            // 100.
            emitBurst(compact ? 2 : 3 + brightness / 28);
        }

        // Mode 13 keeps spraying 11 drops a frame (5 compact) while the fountain is open.
        if (mode == 13 && lockState != null && lockState.toggleFlag) {
            spawnSparks(compact ? 5 : 11);
        }

        if (cooldown > 0)
            cooldown--;
        // Mode 8 swing decays: amplitude x 0.958 and phase + 0.48 per frame; from 28 it takes
        // about 110 frames to fall to 0.25.
        if (scaleX > 0.25f) {
            scaleX *= 0.958f;
            scaleY += 0.48f;
        } else {
            scaleX = 0f;
            scaleY = 0f;
        }
        // In mode 3 stored twist energy leaks 1.5% per frame once the hit animation has ended.
        if (mode == 3 && cooldown == 0 && shake > 0f)
            shake *= 0.985f;

        updateStreaks();
        updateSparks();

        // Particles step backwards through the list so removals are safe. The trail slots shift
        // one place before the move, leaving p[6..7] as last frame's position; streaks (type 3)
        // fall harder and fade slightly faster than the rest.
        for (int i = particles.size() - 1; i >= 0; i--) {
            float[] p = particles.get(i);
            if (p.length >= 14) {
                p[12] = p[10];
                p[13] = p[11];
                p[10] = p[8];
                p[11] = p[9];
                p[8] = p[6];
                p[9] = p[7];
            }
            p[6] = p[0];
            p[7] = p[1];
            p[0] += p[2];
            p[1] += p[3];
            if (p.length >= 15 && (int) p[14] == 3) {
                p[3] += compact ? 0.42f : 0.28f;
                p[2] *= compact ? 0.986f : 0.994f;
                p[4] -= compact ? 0.012f : 0.0052f;
            } else {
                p[3] += compact ? 0.22f : 0.12f;
                p[2] *= compact ? 0.994f : 0.997f;
                p[4] -= compact ? 0.011f : 0.0048f;
            }
            if (p[4] <= 0f)
                particles.remove(i);
        }

        for (int i = sparks.size() - 1; i >= 0; i--) {
            float[] s = sparks.get(i);
            s[2] -= 0.018f;
            s[1] += 0.12f;
            if (s[2] <= 0f)
                sparks.remove(i);
        }

        // Text anchors rise 1.5 px and fade over about 46 frames; the label at the same index goes
        // with each.
        for (int i = debris.size() - 1; i >= 0; i--) {
            float[] d = debris.get(i);
            d[1] -= 1.5f;
            d[4] -= 0.022f;
            if (d[4] <= 0f) {
                debris.remove(i);
                if (i < floatingLabels.size())
                    floatingLabels.remove(i);
            }
        }

        // Embers in mode 17 fall under gravity; elsewhere their climb slows by 1.2% per frame.
        // Each is removed when faded, 48 dp above the top or 80 dp below the bottom.
        for (int i = embers.size() - 1; i >= 0; i--) {
            float[] e = embers.get(i);
            e[0] += e[2];
            e[1] += e[3];
            if (mode == 17) {
                e[3] += compact ? 0.38f : 0.24f;
                e[2] *= 0.992f;
            } else {
                e[3] *= 0.988f;
            }
            e[4] -= compact ? 0.012f : 0.006f;
            // Only eight-float embers spin.
            if (e.length > 7)
                e[6] += e[7];
            if (e[4] <= 0f || e[1] < -dp(48f) || e[1] > getHeight() + dp(80f))
                embers.remove(i);
        }

        if (mode == 17 && lockState != null) {
            // While the broom moves or cooldown runs, a 22% chance per frame adds dust at the
            // current slot, up to 14 embers.
            if ((Math.abs(angle) > 1.6f || cooldown > 0) && embers.size() < 14 && Math.random() < 0.22) {
                float[] pos = getCellPosition(lockState.slotIndex);
                emitTrail(pos[0], pos[1]);
            }
        }

        invalidate();
    }

    /**
     * Mode 6 queues a firing; mode 1 queues a launch only when idle and none is already queued.
     */
    void startAction() {
        if (mode == 6) {
            queueFire();
        } else if (mode == 1) {
            if (phase == 0 && !animating) {
                animating = true;
            }
        }
    }

    /**
     * Tap effect at cell index: particles from the cell centre (28 in mode 3, else 10; fewer
     * compact), then per-mode extras: a lantern in 9, a launch in 12 when idle, dust in 17, a
     * swing in 8, chunks in 3 and 10, and burstScore for modes 0, 3, 10, 11, 17 and 8 and up. An
     * index without a centre yet does nothing.
     */
    void burstAt(int index) {
        float[] pos = getCellCenter(index);
        if (pos == null)
            return;
        pulse = 1f;
        glowTicks = mode == 4 ? 14 : 6;
        int color = mode == 5 ? 2 : 1;
        int n = mode == 3 ? (compact ? 14 : 28) : (compact ? 6 : 10);
        float spread = mode == 3 ? (compact ? 7f : 13f) : (compact ? 5f : 8f);
        for (int i = 0; i < n; i++) {
            // Angles step 0.7 rad starting from the index, so the same cell sprays the same fan
            // each time.
            double a = i * 0.7 + index;
            addParticle(pos[0], pos[1], (float) Math.cos(a) * spread, (float) Math.sin(a) * spread * 0.7f - 3f,
                    color, 0);
        }
        if (mode == 9)
            spawnSpark();
        if (mode == 12 && phase == 0)
            startNewRound();
        if (mode == 17) {
            emitPointBurst(index);
        }
        if (mode == 8) {
            scaleX = compact ? 18f : 28f;
            scaleY = 0f;
        }
        if (mode == 3 || mode == 10) {
            spawnDebris(pos[0], pos[1]);
        }
        if (mode == 3 || mode == 10 || mode == 17 || mode == 11 || mode >= 8 || mode == 0) {
            burstScore();
        }
    }

    /**
     * Cancels any launch, burst or celebration and returns to idle without clearing the effect
     * lists, which keep fading.
     */
    void stopBurst() {
        phase = 0;
        animating = false;
        celebrating = false;
        celebrationTicks = 0;
        invalidate();
    }

    /**
     * Fixes mode and compact size for the view's life, reads density and touch slop, makes the
     * view clickable so it receives touches, draws on a hardware layer, and decodes its art
     * synchronously.
     */
    BurstView(Context context, int session, BattleListener stateListener, boolean compact2) {
        super(context);
        mode = session;
        listener = stateListener;
        compact = compact2;
        gameMode = session;
        variant = 0;
        density = context.getResources().getDisplayMetrics().densityDpi;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        loadBitmaps();
    }

    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw (canvas);
        float width = getWidth();
        float height = getHeight();
        
        if (width < 8 || height < 8) return;
        
        fillPaint.setShader(null);
        fillPaint.setColor(compact ? Color.TRANSPARENT : BG_COLOR);

        // Full-size views fill the background colour unless mode 7 or a passive kind paints its
        // own; compact views skip the fill.
        if (!compact && mode != 7 && !PuzzleGameState.isPassiveKind(mode)) {
            canvas.drawRect(0, 0, width, height, fillPaint);
        }

        // Dial geometry per mode, recomputed every frame so size changes take effect at once;
        // dialX defaults to the centre.
        dialX = width / 2f;
        float minDim = Math.min(width, height);
        switch (mode) {
            case 1:
                dialY = height * (compact ? 0.60f : 0.62f);
                dialRadius = minDim * (compact ? 0.26f : 0.24f);
                break;
            case 3:
                dialX = width * (compact ? 0.38f : 0.34f);
                dialY = height * (compact ? 0.60f : 0.58f);
                dialRadius = minDim * (compact ? 0.22f : 0.20f);
                break;
            case 6:
                dialY = height * 0.58f;
                dialRadius = minDim * 0.18f;
                break;
            case 4:
                dialY = height * (compact ? 0.54f : 0.52f);
                dialRadius = minDim * (compact ? 0.34f : 0.32f);
                break;
            case 2:
                dialY = height * 0.50f;
                dialRadius = minDim * (compact ? 0.40f : 0.42f);
                break;
            case 10:
                dialX = width * (compact ? 0.50f : 0.52f);
                dialY = height * (compact ? 0.60f : 0.62f);
                dialRadius = minDim * (compact ? 0.20f : 0.18f);
                break;
            case 17:
                dialX = width * (compact ? 0.70f : 0.74f);
                dialY = height * (compact ? 0.58f : 0.60f);
                dialRadius = minDim * (compact ? 0.18f : 0.16f);
                break;
            case 14:
            case 15:
                dialY = height * 0.52f;
                dialRadius = minDim * 0.28f;
                break;
            default:
                if (mode >= 8) {
                    dialY = height * 0.58f;
                    dialRadius = minDim * 0.20f;
                } else {
                    dialY = height * (compact ? 0.52f : 0.50f);
                    dialRadius = minDim * (compact ? 0.36f : 0.32f);
                }
                break;
        }

        // When not dragging, mode 4 eases dropScale 28% of the way toward the model's digit x 36
        // degrees, so the dial settles on the chosen digit; while dragging, touch moves dropScale
        // directly.
        if (mode == 4 && lockState != null && !dragging) {
            dropScale += (lockState.dialValue * 36f - dropScale) * 0.28f;
        }

        switch (mode) {
            case 0: drawCenter(canvas, width, height); break;
            case 1:  drawFireworkScene(canvas, width, height); break;
            case 2:  drawBackground(canvas, width, height); break;
            case 3: drawWinScreen(canvas, width, height); break;
            case 4: drawLockScene(canvas, width, height); break;
            case 6:  drawMeter(canvas, width, height); break;
            case 7:  drawTurretScene(canvas, width, height); break;
            default:
                if (mode >= 8)
                    drawFrame(canvas, width, height);
                else
                    drawCrackScreen(canvas, width, height);
                break;
        }

        // Shared layers on top of every scene: particles, spinning sprites, falling chunks and
        // floating texts.
        drawParticles(canvas);
        drawRotatingSprites(canvas);
        drawFloatingItems(canvas);
        drawFloatingTexts(canvas);

        // Flash: mode 6 gets a warm radial glow from the upper point with alpha min(56, glowTicks
        // x 5) (70 cap compact); modes not listed below get a flat cream wash, alpha min(120,
        // glowTicks x 6), 72 at 12 ticks.
        if (glowTicks > 0 && mode == 6) {
            float bulbX = getCenterX();
            float bulbY = getUpperLine();
            fillPaint.setShader(new RadialGradient(bulbX, bulbY, Math.min(width, height) * 0.55f,
                    Color.argb(Math.min(compact ? 70 : 56, glowTicks * 5), 0xFF, 0xB0, 0x40), Color.TRANSPARENT,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, fillPaint);
            fillPaint.setShader(null);
        } else if (glowTicks > 0
                && !(mode == 1 || mode == 8 || mode == 17 || mode == 11 || mode == 9 || mode == 4 || mode == 14
                || mode == 15 || mode == 13 || mode == 10)) {
            fillPaint.setColor(Color.argb(Math.min(compact ? 180 : 120, glowTicks * (compact ? 11 : 6)), 0xFF, 0xEC, 0xC4));
            canvas.drawRect(0, 0, width, height, fillPaint);
        }
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Compact views ignore the parent's constraints and measure at 480 x 300 dp.
        if (compact) {
            setMeasuredDimension(Math.round(dp(480f)), Math.round(dp(300f)));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = x;
                downY = y;
                startTime = SystemClock.uptimeMillis();
                moved = false;
                isRevealed = false;
                // The listed modes drag from anywhere; mode 1 only from within 1.35 dial radii of
                // the dial, so presses elsewhere do not turn it.
                dragging = mode == 6 || mode == 7 || mode == 12
                        || mode == 9 || mode == 13 || mode == 14 || mode == 15 || mode == 8
                        || mode == 10 || mode == 11 || mode == 17
                        || (mode == 4)
                        || (mode == 1 && Math.hypot(x - dialX, y - dialY) <= dialRadius * 1.35f);
                lastTouchValue = mode == 7 ? x : angleFromCenter(x, y);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (Math.hypot(x - downX, y - downY) > touchSlop)
                    moved = true;
                if (dragging) {
                    if (mode == 7) {
                        float dx = x - lastTouchValue;
                        lastTouchValue = x;
                        // Horizontal travel becomes whole steps per event: 20 px at full size
                        // gives 20 / 14 = 1.43, rounded to 1.
                        int step = Math.round(dx / (compact ? 10f : 14f));
                        if (step != 0 && listener != null)
                            listener.onProgress(pickSide(downX), step);
                    } else {
                        float nextAngle = angleFromCenter(x, y);
                        // The delta is wrapped so crossing the atan2 seam does not register as a
                        // near-full turn.
                        float delta = normalizeAngle(nextAngle - lastTouchValue);
                        advanceDial(delta);
                        lastTouchValue = nextAngle;
                        if ((mode == 6 || mode == 12 || mode == 9 || mode == 13
                                || mode == 14 || mode == 15 || mode == 8 || mode == 10 || mode == 11
                                || mode == 17)
                                && listener != null && Math.abs(delta) >= 4f) {
                            int dir = delta < 0 ? -1 : 1;
                            // E.g. a 30-degree move reports 2, a 5-degree move 1, and a -30-degree
                            // move -2.
                            int amt = Math.max(1, (int) (Math.abs(delta) / 12f));
                            listener.onDragged(amt * dir);
                        }
                        // Mode 4 keeps its own unwrapped angle in dropScale while dragging and
                        // reports the segment it now points at.
                        if (mode == 4) dropScale += delta;
                        if (mode == 4 && listener != null)
                            listener.onAngleChanged(toSegmentIndex(dropScale));
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A press that neither moved nor fired the long press is a tap; ACTION_CANCEL is
                // handled the same way as ACTION_UP.
                if (!isRevealed && !moved) {
                    pulse = 1f;
                    if (mode == 7) {
                        if (listener != null)
                            listener.onCombo(pickSide(downX));
                    } else {
                        int cell = findCellAt(x, y);
                        if (cell >= 0 && listener != null)
                            listener.onChargeChanged(cell);
                        else if (listener != null)
                            listener.onReset();
                    }
                }
                // Clearing startTime stops the long-press check in advanceFrame.
                startTime = 0;
                dragging = false;
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    // Maps an angle in degrees to one of ten 36-degree segments
    private static int toSegmentIndex (float value) {
        // Rounds to the nearest segment, so segment 0 covers -18 to 18 degrees: 17 gives 0, 18
        // gives 1 (0.5 rounds up), -20 becomes 340 and segment 9, and 350 rounds to 10 and folds
        // to 0.
        float v = value % 360f;
        int index = Math.round((v < 0f ? v + 360f : v) / 36f) % 10;
        return index < 0 ? index + 10 : index;
    }

    /** Where the furnace sparks of mode 6 rise from: the hearth below the centre line. */
    private float getBurstX() {
        return getCenterX();
    }

    /**
     * Hearth point at 46% across and 58% down, the lower of the two mode 6 anchors.
     */
    private float getBurstY() {
        return getLowerLine();
    }

    /** Where the molten iron is struck and scatters: above the hearth, at the glow. */
    private float getSprayX() {
        return getCenterX();
    }

    private float getSprayY() {
        return getUpperLine();
    }

    /** The x counterpart of toScreenY: arena units (0..1000) onto the fitted arena bitmap. */
    private float scaleCoord(float value, float screenWidth) {
        // Without a fitted width, units scale by the view width.
        if (bitmapWidth > 1.0f) {
            return bitmapX + value / 1000f * bitmapWidth;
        }
        return value / 1000f * screenWidth;
    }

    /**
     * A ring that widens and fades (updateStreaks). Layout: x, y, radius, life (starts at
     * strength and falls to 0), colour kind.
     */
    private void addTrail(float x, float y, float radius, int kind, float strength) {
        // At 16 rings the oldest is dropped first.
        if (trails.size() >= 16) trails.remove(0);
        trails.add(new float[]{x, y, radius, strength, kind});
    }

    /** Mode 0 with its photo: the picture, swelling with pulse, and the merit counter over it. */
    private void drawDialBitmap(Canvas canvas, float w, float h) {
        drawScaledBitmap(canvas, backgroundBitmap, w, h, 255);
        // The overlay sprite sits at the dial, 2.2 by 1.6 radii, swelling up to 8% with pulse.
        float radius = dialRadius * (pulse * 0.08f + 1f);
        drawBitmapTransformed(canvas, overlayBitmap, dialX, dialY, radius * 2.2f, radius * 1.6f, 0f, 255, 0, false);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(0xFFFFD066);
        textPaint.setTextSize(scaleText(compact ? 22f : 30f));
        canvas.drawText("功德 " + meritCount, dialX, dp(compact ? 36f : 52f), textPaint);
        textPaint.setFakeBoldText(false);
    }

    /** The wooden fish: a dark-red lacquered body with its mouth slit. */
    private void drawDefaultFace(Canvas canvas, float radius) {
        fillPaint.setShader(new RadialGradient(dialX - radius * 0.3f, dialY - radius * 0.4f, radius * 1.6f,
                0xFFB5542A, 0xFF4A1608, Shader.TileMode.CLAMP));
        arcRect.set(dialX - radius * 1.25f, dialY - radius * 0.9f, dialX + radius * 1.25f, dialY + radius * 0.9f);
        canvas.drawOval(arcRect, fillPaint);
        fillPaint.setShader(null);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(Math.max(2f, radius * 0.08f));
        strokePaint.setColor(0xFF2A0A04);
        canvas.drawLine(dialX - radius * 0.85f, dialY + radius * 0.15f, dialX + radius * 0.55f, dialY + radius * 0.15f, strokePaint);
    }

    /** The smile skin: a round yellow face. */
    private void drawSmileFace(Canvas canvas, float radius) {
        fillPaint.setShader(new RadialGradient(dialX - radius * 0.3f, dialY - radius * 0.3f, radius * 1.4f,
                0xFFFFE27A, 0xFFE0A21E, Shader.TileMode.CLAMP));
        canvas.drawCircle(dialX, dialY, radius, fillPaint);
        fillPaint.setShader(null);
        fillPaint.setColor(0xFF3A2408);
        canvas.drawCircle(dialX - radius * 0.35f, dialY - radius * 0.2f, radius * 0.1f, fillPaint);
        canvas.drawCircle(dialX + radius * 0.35f, dialY - radius * 0.2f, radius * 0.1f, fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(Math.max(2f, radius * 0.08f));
        strokePaint.setColor(0xFF3A2408);
        arcRect.set(dialX - radius * 0.5f, dialY - radius * 0.2f, dialX + radius * 0.5f, dialY + radius * 0.5f);
        canvas.drawArc(arcRect, 20f, 140f, false, strokePaint);
    }

    /** The mallet over the fish; it dips while pulse is high, right after a knock. */
    private void drawDialOverlay(Canvas canvas, float radius) {
        // The mallet dips by up to 35% of the radius right after a knock and rises again as pulse
        // decays.
        float dip = pulse * radius * 0.35f;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(Math.max(3f, radius * 0.12f));
        strokePaint.setColor(0xFF8A5A2C);
        canvas.drawLine(dialX + radius * 1.5f, dialY - radius * 1.6f + dip,
                dialX + radius * 0.55f, dialY - radius * 0.95f + dip, strokePaint);
        fillPaint.setColor(0xFFD9A868);
        canvas.drawCircle(dialX + radius * 0.45f, dialY - radius * 0.9f + dip, radius * 0.2f, fillPaint);
    }

    /**
     * Mode 6, iron flowers: the night scene, the furnace heat gauge (brightness, 0..100) and,
     * while celebrating, the strike picture.
     */
    private void drawMeter(Canvas canvas, float w, float h) {
        fillPaint.setShader(null);
        fillPaint.setColor(0xFF05070C);
        canvas.drawRect(0f, 0f, w, h, fillPaint);
        drawScaledBitmap(canvas, backgroundBitmap, w, h, 255);
        // The strike image follows the celebration countdown: opaque while at least 64 ticks
        // remain, then alpha 4 per tick.
        if (celebrating) drawScaledBitmap(canvas, overlayBitmap, w, h, Math.min(255, celebrationTicks * 4));
        // Heat clamped to 0..100 sets the hearth glow: radius 8% to 24% of the shorter side,
        // centre alpha 80 to 230.
        float heat = Math.max(0, Math.min(100, brightness)) / 100f;
        fillPaint.setShader(new RadialGradient(getBurstX(), getBurstY(), Math.max(8f, Math.min(w, h) * (0.08f + heat * 0.16f)),
                Color.argb((int) (80 + heat * 150), 255, 120, 30), 0, Shader.TileMode.CLAMP));
        canvas.drawCircle(getBurstX(), getBurstY(), Math.min(w, h) * (0.08f + heat * 0.16f), fillPaint);
        fillPaint.setShader(null);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(0xFFFFD066);
        textPaint.setTextSize(scaleText(compact ? 18f : 24f));
        canvas.drawText("炉温 " + Math.round(heat * 100) + "%", w / 2f, dp(compact ? 32f : 44f), textPaint);
        textPaint.setFakeBoldText(false);
    }
}
