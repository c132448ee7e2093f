package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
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
    interface BattleListener {
        void onChargeChanged(int delta);
        void onCombo(int count);
        void onProgress(int current, int total);
        void onAngleChanged(int angle);
        void onDragged(int direction);
        void onReset();
        void onFinish();
    }

    private static final int RING_SIZE = 160;
    private static final int BURST_DURATION = 1800;
    private static final int BURST_PARTICLES = 16;
    private static final int MAX_FLOATING_TEXTS = 8;
    private static final int TRAIL_LENGTH = 24;

    private static final int BG_COLOR = 0xFF121418;
    private static final int ACCENT_COLOR = 0xFFFFD066;
    private static final int[] PALETTE = {
        0xFFFF5A5A, 0xFFFFD066, 0xFF7EC8FF, 0xFFFF9A3A, 0xFFFFF6D8
    };

    private final int mode;
    private final BattleListener listener;
    private final boolean compact;
    private final int touchSlop;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint bitmapPaint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final Path path = new Path();

    private final List<float[]> particles = new ArrayList<float[]>();
    private final List<float[]> sparks = new ArrayList<float[]>();
    private final List<float[]> debris = new ArrayList<float[]>();
    private final List<String> floatingLabels = new ArrayList<String>();
    private final List<float[]> debris2 = new ArrayList<float[]>();
    private final List<float[]> trails = new ArrayList<float[]>();
    private final List<float[]> embers = new ArrayList<float[]>();

    private Bitmap baseBitmap;
    private Bitmap overlayBitmap;
    private Bitmap spriteBitmap;
    private Bitmap glowBitmap;
    private Bitmap frameBitmap;

    private int phase;
    private float centerX2;
    private float centerY2;
    private float dialRadius;
    private float cellHeight;
    private float bitmapWidth;
    private float gridLeft;
    private int frameIndex;
    private long lastFrameTime;
    private long durationMs;
    private float centerY;
    private float fadeAlpha;
    private float pulse;
    private boolean isDragging;
    private boolean animating;
    private PuzzleGameState lockState;
    private GameEngine animState;
    private int alphaLevel = 50;
    private int highlight = -1;
    private int brightness;
    private int glowTicks;
    private boolean celebrating;
    private int celebrationTicks;
    private float cursorX;
    private float cursorY;
    private float velocityX;
    private float velocityY;
    private float downX;
    private float downY;
    private boolean moved;
    private boolean dragging;
    private boolean isRevealed;
    private float dropScale;
    private float angle;
    private float shake;
    private int cooldown;
    private float scaleX;
    private float scaleY;
    private int[] angleHistory = new int[32];
    private float lastTouchValue;
    private long startTime;

    private static final int[] BURST_DRAWABLES = {
        R.drawable.play_burst_red,
        R.drawable.play_burst_gold,
        R.drawable.play_burst_cyan,
        R.drawable.play_burst_mag,
        R.drawable.play_burst_green
    };

    void resetIntensity() { pulse = 1f; }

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
        debris2.clear();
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

    void configure(long targetAngle, long currentAngle, int dialValue, int speed, boolean pos) {
        lastFrameTime = targetAngle;
        durationMs = currentAngle;
        brightness = dialValue;
        alphaLevel = speed;
        isDragging = pos;
    }

    void setCelebrating(boolean value) {
        celebrating = value;
        if (value) {
            phase = 3;
            // The celebration runs for 72 or 140 frames in phase 3 and is counted down in
            // advanceFrame.
            celebrationTicks = compact ? 72 : 140;
        }
    }

    void setModel(PuzzleGameState puzzleState2) { lockState = puzzleState2; }

    void setDelegate(GameEngine eliminationState) { animState = eliminationState; }

    boolean isActive() {
        // Only modes 1 and 6 can report active.
        return (mode == 1 || mode == 6) && (phase != 0 || animating || celebrating);
    }

    void showText(String text) {
        addText(text, centerX2, centerY2 - Math.max(dialRadius, dp(40f)) * 0.7f);
    }

    void addText(String text, float cx, float cy) {
        // debris and floatingLabels are parallel lists: entry i of debris holds the position and
        // alpha for label i. At the cap of 8, the oldest entry is dropped from both lists so they
        // stay aligned.
        if (debris.size() >= 8) { debris.remove(0); if (!floatingLabels.isEmpty()) floatingLabels.remove(0); }
        debris.add(new float[] { cx, cy, 0f, 0f, 1f });
        // A null text is stored as "" so that every debris entry still has a matching label.
        floatingLabels.add(text != null ? text : "");
    }

    void pulse() {
        // The pulse boost is capped at 1.
        pulse = Math.min(1f, pulse + 0.45f);
        emitBurst(compact ? 8 : 16);
        invalidate();
    }

    void applyDelta(int value) {
        // A zero delta has no effect at all, including on pulse.
        if (value == 0) return;
        if (mode == 0 || mode == 5 || mode == 16) {
            pulse = 1f;
        } else if (mode == 3) {
            pulse = 1f;
            // Shake grows by 1.4 per unit of |value| and is capped at 8.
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

    void queueFire() {
        if (mode != 6)
            return;
        animating = true;
        invalidate();
    }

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
            // A queued action waits until onDraw has computed centerX2 and the view has a real
            // height. Until then animating stays true and the action is retried each frame.
            if (centerX2 > 1f && getHeight() > 8) {
                animating = false;
                if (mode == 6)
                    resetLevel();
                else
                    startNewRound();
            }
        }

        if (phase == 1) {
            centerY += fadeAlpha;
            fadeAlpha *= 0.94f;
            frameIndex--;
            // Phase 1 ends when its frame countdown runs out or when centerY passes the height
            // threshold, whichever comes first. fadeAlpha acts as a velocity that decays by 6% per
            // frame.
            if (frameIndex <= 0 || centerY < getHeight() * (compact ? 0.18f : 0.24f)) {
                layoutRings();
            }
        } else if (phase == 2) {
            // Phase 2 returns to idle only after every particle and trail has finished.
            if (particles.isEmpty() && isTrailEmpty()) {
                phase = 0;
            }
        } else if (phase == 3 && celebrationTicks > 0) {
            celebrationTicks--;
            // Because of operator precedence, this reads compact ? 12 : (ticks > 50 ? 42 : 22).
            emitFallingDust(compact ? 12 : celebrationTicks > 50 ? 42 : 22);
            if (celebrationTicks > (compact ? 40 : 80)) {
                emitScatter(compact ? 8 : 18);
            }
        } else if (phase == 3) {
            celebrating = false;
            phase = 0;
        }

        if (mode == 6 && !celebrating && brightness > 6) {
            // This reads compact ? 2 : (3 + brightness / 28). For example, a brightness of 56
            // emits 5 particles per frame.
            emitBurst(compact ? 2 : 3 + brightness / 28);
        }

        if (mode == 13 && lockState != null && lockState.toggleFlag) {
            spawnSparks(compact ? 5 : 11);
        }

        if (cooldown > 0)
            cooldown--;
        // scaleX shrinks by 4.2% per frame and snaps to 0 below 0.25. Starting from 28, that takes
        // about 110 frames; starting from 18, about 100 frames.
        if (scaleX > 0.25f) {
            scaleX *= 0.958f;
            scaleY += 0.48f;
        } else {
            scaleX = 0f;
            scaleY = 0f;
        }
        // Shake only starts to decay once the cooldown has reached 0.
        if (mode == 3 && cooldown == 0 && shake > 0f)
            shake *= 0.985f;

        updateStreaks();
        updateSparks();

        // The loop runs backwards so that removing entry i does not skip the entry after it.
        for (int i = particles.size() - 1; i >= 0; i--) {
            float[] p = particles.get(i);
            if (p.length >= 14) {
                // History slots are shifted oldest first (12,13 from 10,11, then 10,11 from 8,9,
                // then 8,9 from 6,7), so each pair is copied before it is overwritten.
                p[12] = p[10];
                p[13] = p[11];
                p[10] = p[8];
                p[11] = p[9];
                p[8] = p[6];
                p[9] = p[7];
            }
            // Slots 6 and 7 take the position from before this frame's move. Particle layout: 0,1
            // position; 2,3 velocity; 4 remaining life; 6..13 trail of past positions; 14 kind.
            p[6] = p[0];
            p[7] = p[1];
            p[0] += p[2];
            p[1] += p[3];
            // Kind 3 particles fall faster and fade faster than the others.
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
            // Sparks fade over about 56 frames while drifting down.
            s[2] -= 0.018f;
            s[1] += 0.12f;
            if (s[2] <= 0f)
                sparks.remove(i);
        }

        for (int i = debris.size() - 1; i >= 0; i--) {
            float[] d = debris.get(i);
            d[1] -= 1.5f;
            d[4] -= 0.022f;
            if (d[4] <= 0f) {
                debris.remove(i);
                // The label at the same index goes with the expired debris entry. The bounds check
                // keeps a shorter label list from throwing.
                if (i < floatingLabels.size())
                    floatingLabels.remove(i);
            }
        }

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
            if (e.length > 7)
                e[6] += e[7];
            // Embers are dropped once they fade out or leave a band from 48dp above the view to
            // 80dp below it.
            if (e[4] <= 0f || e[1] < -dp(48f) || e[1] > getHeight() + dp(80f))
                embers.remove(i);
        }

        if (mode == 17 && lockState != null) {
            // Trail emission is rate-limited: there must be fewer than 14 embers, and each frame
            // has a 22% chance.
            if ((Math.abs(angle) > 1.6f || cooldown > 0) && embers.size() < 14 && Math.random() < 0.22) {
                float[] pos = getCellPosition(lockState.slotIndex);
                emitTrail(pos[0], pos[1]);
            }
        }

        invalidate();
    }

    void startAction() {
        if (mode == 6) {
            queueFire();
        } else if (mode == 1) {
            if (phase == 0 && !animating) {
                animating = true;
            }
        }
    }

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
            // The index is added to the angle so that different cells produce rotated patterns.
            // Vertical speed is flattened to 0.7 and biased upward by 3.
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
            if (mode == 3 || mode == 10) {
                spawnDebris(pos[0], pos[1]);
            }
        }
    }

    void stopBurst() {
        phase = 0;
        animating = false;
        celebrating = false;
        celebrationTicks = 0;
        invalidate();
    }

    BurstView(Context context, int session, BattleListener stateListener, boolean compact2) {
        super(context);
        mode = session;
        listener = stateListener;
        compact = compact2;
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
        
        // Nothing is drawn until the view is at least 8 px in each direction.
        if (width < 8 || height < 8) return;
        
        fillPaint.setShader(null);
        fillPaint.setColor(compact ? Color.TRANSPARENT : BG_COLOR);

        if (!compact && mode != 7 && !PuzzleGameState.isPassiveKind(mode)) {
            canvas.drawRect(0, 0, width, height, fillPaint);
        }

        // The centre and radius are recomputed on every draw. Touch handling, showText and
        // advanceFrame read these values, and they stay 0 until the first draw.
        centerX2 = width / 2f;
        float minDim = Math.min(width, height);
        switch (mode) {
            case 1:
                centerY2 = height * (compact ? 0.60f : 0.62f);
                dialRadius = minDim * (compact ? 0.26f : 0.24f);
                break;
            case 3:
                centerX2 = width * (compact ? 0.38f : 0.34f);
                centerY2 = height * (compact ? 0.60f : 0.58f);
                dialRadius = minDim * (compact ? 0.22f : 0.20f);
                break;
            case 6:
                centerY2 = height * 0.58f;
                dialRadius = minDim * 0.18f;
                break;
            case 4:
                centerY2 = height * (compact ? 0.54f : 0.52f);
                dialRadius = minDim * (compact ? 0.34f : 0.32f);
                break;
            case 2:
                centerY2 = height * 0.50f;
                dialRadius = minDim * (compact ? 0.40f : 0.42f);
                break;
            case 10:
                centerX2 = width * (compact ? 0.50f : 0.52f);
                centerY2 = height * (compact ? 0.60f : 0.62f);
                dialRadius = minDim * (compact ? 0.20f : 0.18f);
                break;
            case 17:
                centerX2 = width * (compact ? 0.70f : 0.74f);
                centerY2 = height * (compact ? 0.58f : 0.60f);
                dialRadius = minDim * (compact ? 0.18f : 0.16f);
                break;
            case 14:
            case 15:
                centerY2 = height * 0.52f;
                dialRadius = minDim * 0.28f;
                break;
            default:
                if (mode >= 8) {
                    centerY2 = height * 0.58f;
                    dialRadius = minDim * 0.20f;
                } else {
                    centerY2 = height * (compact ? 0.52f : 0.50f);
                    dialRadius = minDim * (compact ? 0.36f : 0.32f);
                }
                break;
        }

        if (mode == 4 && lockState != null && !dragging) {
            // While not dragging, the dial eases 28% per frame toward dialValue × 36 degrees,
            // which is one toSegmentIndex segment per unit.
            dropScale += (lockState.dialValue * 36f - dropScale) * 0.28f;
        }

        switch (mode) {
            case 0: drawCenter(canvas, width, height); break;
            case 1:  drawDial2(canvas, width, height); break;
            case 2:  drawBackground(canvas, width, height); break;
            case 3: drawWinScreen(canvas, width, height); break;
            case 4: drawDial3(canvas, width, height); break;
            case 6:  drawMeter(canvas, width, height); break;
            case 7:  drawScene2(canvas, width, height); break;
            default:
                if (mode >= 8)
                    drawFrame(canvas, width, height);
                else
                    drawCrackScreen(canvas, width, height);
                break;
        }

        drawParticles(canvas);
        drawRotatingSprites(canvas);
        drawFloatingItems(canvas);
        drawFloatingTexts(canvas);

        if (glowTicks > 0 && mode == 6) {
            float bulbX = getCenterX();
            float bulbY = getUpperLine();
            // Glow alpha is glowTicks × 5, capped at 70 or 56. For example, 14 ticks gives 70.
            fillPaint.setShader(new RadialGradient(bulbX, bulbY, Math.min(width, height) * 0.55f,
                    Color.argb(Math.min(compact ? 70 : 56, glowTicks * 5), 0xFF, 0xB0, 0x40), Color.TRANSPARENT,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, fillPaint);
            fillPaint.setShader(null);
        } else if (glowTicks > 0
                && !(mode == 1 || mode == 8 || mode == 17 || mode == 11 || mode == 9 || mode == 4 || mode == 14
                || mode == 15 || mode == 13 || mode == 10)) {
            // For example, 6 ticks in compact mode gives an alpha of 66, within the cap of 180.
            fillPaint.setColor(Color.argb(Math.min(compact ? 180 : 120, glowTicks * (compact ? 11 : 6)), 0xFF, 0xEC, 0xC4));
            canvas.drawRect(0, 0, width, height, fillPaint);
        }
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        if (compact) {
            // In compact mode the size is fixed at 480 × 300 dp, and the parent's measure specs
            // are ignored.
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
                // Whether a gesture drags is decided once, on ACTION_DOWN. Mode 1 drags only when
                // the press lands within 1.35 dial radii of the centre.
                dragging = mode == 6 || mode == 7 || mode == 12
                        || mode == 9 || mode == 13 || mode == 14 || mode == 15 || mode == 8
                        || mode == 10 || mode == 11 || mode == 17
                        || (mode == 4)
                        || (mode == 1 && Math.hypot(x - centerX2, y - centerY2) <= dialRadius * 1.35f);
                // lastTouchValue holds an x coordinate in mode 7 and an angle in every other mode.
                lastTouchValue = mode == 7 ? x : angleTo(x, y);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (Math.hypot(x - downX, y - downY) > touchSlop)
                    moved = true;
                if (dragging) {
                    if (mode == 7) {
                        float dx = x - lastTouchValue;
                        lastTouchValue = x;
                        // dx is measured from the previous move event and lastTouchValue is always
                        // updated. So a move of under half a step per event (5 or 7 px) yields 0
                        // and adds no progress.
                        int step = Math.round(dx / (compact ? 10f : 14f));
                        if (step != 0 && listener != null)
                            listener.onProgress(pickSide(downX), step);
                    } else {
                        float nextAngle = angleTo(x, y);
                        float delta = normalizeAngle(nextAngle - lastTouchValue);
                        advanceDial(delta);
                        lastTouchValue = nextAngle;
                        if ((mode == 6 || mode == 12 || mode == 9 || mode == 13
                                || mode == 14 || mode == 15 || mode == 8 || mode == 10 || mode == 11
                                || mode == 17)
                                && listener != null && Math.abs(delta) >= 4f) {
                            int dir = delta < 0 ? -1 : 1;
                            // Steps of 12 degrees: a delta from 4 up to 24 sends 1, and 24 sends
                            // 2. Deltas under 4 degrees send nothing.
                            int amt = Math.max(1, (int) (Math.abs(delta) / 12f));
                            listener.onDragged(amt * dir);
                        }
                        if (mode == 4 && listener != null)
                            listener.onAngleChanged(toSegmentIndex(dropScale));
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // CANCEL is handled like UP. A gesture counts as a tap only if it stayed within
                // touch slop and no long press fired.
                if (!isRevealed && !moved) {
                    pulse = 1f;
                    if (mode == 7) {
                        if (listener != null)
                            listener.onCombo(pickSide(downX));
                    } else {
                        int cell = findCellAt(x, y);
                        // A hit on a cell reports its index. A release outside every cell reports
                        // onReset instead.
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
        // The angle is wrapped into 0..360 and rounded to the nearest multiple of 36, so segments
        // are centred on 0, 36, 72 and so on. For example, -50 becomes 310, which is 8.61 segments
        // and rounds to 9. A value of 350 is 9.72 segments, rounds to 10 and wraps to 0.
        float v = value % 360f;
        int index = Math.round((v < 0f ? v + 360f : v) / 36f) % 10;
        return index < 0 ? index + 10 : index;
    }
}
