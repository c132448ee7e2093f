package com.lanvevio.jiplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class BurstView extends View {

    interface BattleListener {
        void onDragged(int amount);

        void onCombo(int combo);

        void onReset();

        void onAngleChanged(int degrees);

        void onChargeChanged(int charge);

        void onFinish();

        void onProgress(int tick, int kills);
    }

    private static final int DEFAULT_PADDING = 8;

    private static final int BG_COLOR = -15592424;

    private static final int[] PALETTE = {-42406, -12186, -8468225, -26054, -2344};

    private final int mode;
    private final boolean compact;
    private final int density;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final RectF bannerRect = new RectF();
    private final Path path = new Path();

    private GameEngine animState;
    private final List<float[]> trails = new ArrayList<>();
    private final List<float[]> particles = new ArrayList<>();
    private final List<float[]> sparks = new ArrayList<>();

    private int cooldown;
    private long meritCount;
    private long totalMerit;
    private boolean smileSkin;
    private boolean animating;

    private float dialRadius;
    private float centerX2;
    private float centerY2;
    private float pulse;
    private float angle;
    private float shake;
    private float dropScale;

    private float boardLeft;
    private float boardWidth;

    private float gridLeft;
    private float gridTop;
    private float cellWidth;
    private float cellHeight;
    private float cellGap;

    private Bitmap backgroundBitmap;
    private Bitmap baseBitmap;
    private Bitmap tankBitmap;
    private Bitmap enemyBitmap0;
    private Bitmap enemyBitmap1;
    private Bitmap enemyBitmap2;
    private Bitmap ammoBitmap;
    private Bitmap glowBitmap;
    private Bitmap ghostBitmap;
    private Bitmap bannerBitmap;
    private Bitmap flashBitmap;
    private Bitmap fallbackBitmap;

    private int[] angleHistory = new int[32];

    private final Bitmap[] altBitmaps = new Bitmap[6];

    private final Bitmap[] turretFrames = new Bitmap[BurstView.TURRET_SKINS.length];

    private void drawPlayerTank(Canvas canvas, float w, float h, int player) {
        if (baseBitmap != null && tankBitmap != null) {
            float cx = mapX(animState.getPlayerX(player), w);
            float cy = mapY(animState.getPlayerGroundY(player), h);
            // Size in board units depends on player count and compact mode. Subtracting mapX(0)
            // removes the board offset, so only the scaled length is left. For example, with a
            // board width of 500 px, 276 units becomes 138 px.
            float size = mapX(animState.playerCount == 1 ? compact ? 172 : 276 : compact ? 134 : 214, w) - mapX(0f, w);
            float half = 0.46f * size;
            animState.getPlayerState(player);
            int skin = animState.getPlayerSkin(player);
            // The skin index must be below TURRET_SKINS.length or the lookup throws. An empty slot
            // falls back to tankBitmap.
            Bitmap skinBitmap = turretFrames[skin];
            Bitmap turret = skinBitmap == null ? tankBitmap : skinBitmap;
            // fillPaint is shared between draws, and a leftover shader would override the shadow
            // colour.
            fillPaint.setShader(null);
            fillPaint.setColor(1711276032);
            canvas.drawOval(cx - half, cy + 0.12f * half, cx + half, cy + 0.34f * half, fillPaint);
            // bitmapPaint2 is shared with tinted and faded draws, so alpha and colour filter are
            // reset before each plain bitmap.
            bitmapPaint2.setAlpha(255);
            bitmapPaint2.setColorFilter(null);
            float baseHalf = size * 0.5f;
            // The base is size wide and 0.46 × size tall. It sits mostly above cy: 0.72 of half
            // above and 0.28 below.
            dstRect.set(cx - baseHalf, cy - 0.72f * half, baseHalf + cx, 0.28f * half + cy);
            canvas.drawBitmap(baseBitmap, null, dstRect, bitmapPaint2);
            float turretSize = size * 1.15f;
            float turretY = cy - half * 0.29f;
            float turretHalf = 0.5f * turretSize;
            // The turret is 1.15 × size square. 85.2% of it lies above turretY and 14.8% below, so
            // it overlaps the top of the base.
            dstRect.set(cx - turretHalf, turretY - 0.852f * turretSize, cx + turretHalf, turretY + turretSize * 0.148f);
            canvas.drawBitmap(turret, null, dstRect, bitmapPaint2);
        }
    }

    // Maps a board x coordinate (0..1000) to view pixels.
    private float mapX(float x, float w) {
        float width = this.boardWidth;
        // A board width of 1 or less means no board layout, so the whole view width is used. For
        // example, with boardLeft 100 and width 800, x = 500 maps to 500. With no layout and w =
        // 1080, x = 500 maps to 540.
        return width > 1.0f ? boardLeft + x / 1000f * width : w * (x / 1000f);
    }

    /**
     * Modes 10, 11 and 17 use slot centers, and mode 5 uses the grid. In mode 5 this returns null
     * until cells are at least 2 px wide, so callers must handle null. Every other mode returns
     * the dial center.
     */
    private float[] getCellCenter(int index) {
        int m = mode;
        if (m != 10 && m != 11 && m != 17) {
            if (m != 5) return new float[]{centerX2, centerY2};
            if (cellWidth < 2.0f) return null;
        }
        float[] bounds = getCellBounds(index);
        return new float[]{(bounds[0] + bounds[2]) / 2f, (bounds[1] + bounds[3]) / 2f};
    }

    private void drawHud(Canvas canvas, float w, float h) {
        float top = compact ? dp(8) : dp(12);
        float width = dp(compact ? 168 : 236);
        float height = dp(compact ? 58 : 84);
        drawCard(canvas, dp(14), top, width, height, 0);
        if (animState.playerCount > 1)
            drawCard(canvas, w - dp(14) - width, top, width, height, 1);

        // This local hides the boardWidth field and only sizes the HUD panel. The panel takes 46%
        // of the view width, capped at a fixed dp width.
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

        // A wave total of zero would divide by zero, so progress stays 0. The ratio is clamped to
        // 0..1.
        float progress = animState.levelEnemyTotal > 0
                ? Math.max(0, Math.min(1, (float) animState.killCount / animState.levelEnemyTotal))
                : 0;
        fillPaint.setColor(-34258);
        // Below 2% the filled part would be narrower than its rounded corners, so it is skipped.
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
     * The result lies in [-180, 180]. For example, 540 becomes 180 and -190 becomes 170. Input
     * must be finite, because an infinite value never leaves the loops.
     */
    private static float normalizeAngle(float value) {
        while (value > 180f) value -= 360f;
        while (value < -180f) value += 360f;
        return value;
    }

    /**
     * Returns {left, top, right, bottom}. Grid cells are row-major. For example, with 3 columns,
     * index 7 is column 1, row 2, and its left edge is gridLeft + cellWidth + cellGap.
     */
    private float[] getCellBounds(int index) {
        int m = mode;
        if (m != 10 && m != 11 && m != 17) {
            int columns = BoardLayout.columns(m);
            int col = index % columns;
            int row = index / columns;
            float left = gridLeft + col * (cellWidth + cellGap);
            float top = gridTop + row * (cellGap + cellHeight);
            return new float[]{left, top, left + cellWidth, top + cellHeight};
        }
        float[] center = getSlotCenter(index);
        // Slot size is a fraction of the view. Mode 17 uses 12% × 14%, mode 11 uses 16% × 20%, and
        // mode 10 uses 16% × 15%.
        float slotWidth = getWidth() * (m == 17 ? 0.12f : 0.16f);
        float slotHeight = getHeight() * (m == 11 ? 0.2f : m == 17 ? 0.14f : 0.15f);
        float halfWidth = slotWidth / 2f;
        float halfHeight = slotHeight / 2f;
        return new float[]{center[0] - halfWidth, center[1] - halfHeight, center[0] + halfWidth, center[1] + halfHeight};
    }

    private void drawEnemy(Canvas canvas, float w, float h, float[] enemy, int index) {
        // Enemy array: [0] is x, [1] is y, [5] is type, [6] is size and [7] > 0 adds a red halo.
        // Any type other than 1 or 2 uses enemyBitmap0.
        int type = (int) enemy[5];
        Bitmap bitmap = type == 2 ? enemyBitmap2 : type == 1 ? enemyBitmap1 : enemyBitmap0;
        // Enemies lower on the board are drawn larger. For example, y = 0 gives 0.42, clamped up
        // to 0.48, y = 388 gives 1.14, and y = 500 is capped at 1.18.
        float depth = Math.max(0.48f, Math.min(1.18f, enemy[1] / 388f * 0.72f + 0.42f));
        // Only type 0 bobs. The index × 11 phase offset keeps neighbours from moving in step.
        float bob = type == 0 ? (float) Math.sin((animState.tick + index * 11) * 0.14) * (compact ? 1.5f : 3f) : 0f;
        float x = mapX(enemy[0], w);
        float y = mapY(enemy[1], h);
        float baseSize = mapY(enemy[6] * 2.15f, h) * depth;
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

    private void drawMuzzleFlash(Canvas canvas, float w, float h, int player) {
        int heat = animState.muzzleHeat[player];
        if (heat <= 0) return;
        // Heat of 8 or more gives full strength. Alpha runs from 90 to 255; for example, heat 4
        // gives strength 0.5 and alpha 172.
        float strength = Math.min(1f, heat / 8f);
        int alpha = Math.min(255, (int) (165f * strength + 90f));
        float glowSize = compact ? 58f : 96f;
        float flashLength = compact ? 72f : 128f;
        for (int barrel = 0; barrel < 2; barrel++) {
            float[] tip = animState.getMuzzlePoint(player, barrel);
            float x = mapX(tip[0], w);
            float y = mapY(tip[1], h);
            float dx = tip[0] - animState.getPlayerX(player);
            float dy = tip[1] - animState.getPlayerY(player);
            float length = (float) Math.hypot(dx, dy);
            // A tip within one unit of the player has no usable direction, so the flash points
            // straight up instead of dividing by a near-zero length.
            float dirX = length < 1f ? 0f : dx / length;
            float dirY = length < 1f ? -1f : dy / length;
            float degrees = (float) Math.toDegrees(Math.atan2(dirY, dirX));
            drawTintedBitmap(canvas, glowBitmap, x, y, glowSize, glowSize, 0f, alpha, -30166);
            Bitmap flash = flashBitmap;
            if (flash == null) flash = glowBitmap;
            float offsetX = dirX * flashLength;
            float offsetY = dirY * flashLength;
            // The flash sprite is centered 22% of the way along the flash length and rotated to
            // the barrel direction.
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
        // computeFitRect returns {left, top, width, height}. The source rect is clamped to the
        // bitmap, and slices under 4 px in either dimension are skipped.
        if (backgroundBitmap == null) return;
        float[] fit = computeFitRect(w, h);
        float centerX = fit[0] + cx * fit[2];
        float centerY = fit[1] + cy * fit[3];
        float halfWidth = fit[2] * halfW;
        float halfHeight = fit[3] * halfH;
        int bitmapWidth = backgroundBitmap.getWidth();
        int bitmapHeight = backgroundBitmap.getHeight();
        int left = Math.max(0, (int) ((u - halfW) * bitmapWidth));
        int top = Math.max(0, (int) ((v - halfH) * bitmapHeight));
        int right = Math.min(bitmapWidth, (int) ((u + halfW) * bitmapWidth));
        int bottom = Math.min(bitmapHeight, (int) ((v + halfH) * bitmapHeight));
        if (right - left >= 4 && bottom - top >= 4) {
            srcRect.set(left, top, right, bottom);
            dstRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
            // The clip is saved and restored so it does not limit later drawing.
            canvas.save();
            canvas.clipRect(dstRect);
            canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, bitmapPaint2);
            canvas.restore();
        }
    }

    private void drawCard(Canvas canvas, float left, float top, float width, float height, int playerIndex) {
        // Player index 0 gets the first colour set; any other index gets the second.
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
        // 120 health fills the bar. Below 28% the bar changes colour; for example, health 30 gives
        // 25%.
        float percent = Math.max(0, Math.min(1, animState.health / 120f));
        fillPaint.setColor(percent < 0.28f ? -42406 : -12723068);
        if (percent > 0.02f)
            canvas.drawRoundRect(barLeft, barTop, barLeft + (barRight - barLeft) * percent, barTop + barHeight, barHeight / 2, barHeight / 2, fillPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(-1513240);
        textPaint.setTextSize(scaleText(compact ? 10f : 12f));
        canvas.drawText((int) (percent * 100) + "%", barRight, barTop - dp(2), textPaint);

        // Three ammo icons are always drawn, and those beyond the life count are dimmed. The text
        // after them shows the real count, even above 3.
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

    private void drawGlow(Canvas canvas, float cx, float cy, float radius, int color) {
        // Radii under 4 px are skipped. The gradient center is shifted up and left to give an
        // offset highlight.
        if (radius < 4f) return;
        fillPaint.setShader(new RadialGradient(cx - radius * 0.18f, cy - radius * 0.22f, radius,
                color, -16119544, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, fillPaint);
        // The shader is cleared so later fills with this shared paint are flat again.
        fillPaint.setShader(null);
    }

    /**
     * @param alpha      0-255; below 24 nothing is drawn
     */
    private void drawBanner(Canvas canvas, float cx, float cy, String name, int alpha) {
        // A null or empty name draws nothing. Alpha under 24 also draws nothing and is checked
        // before clamping, so values above 255 act as 255.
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
        // Characters are stacked vertically, one per step. For example, with bh = 152 dp and 4
        // characters, the step is about 29.5 dp.
        float spacing = bh / (name.length() + 1.15f);
        for (int i = 0; i < name.length(); i++) {
            canvas.drawText(String.valueOf(name.charAt(i)), cx, cy - bh / 2f + spacing * (i + 1) + scaleText(6f), textPaint);
        }
        textPaint.setFakeBoldText(false);
    }

    private float angleFromCenter(float x, float y) {
        // Returns degrees in (-180, 180] around the dial center, with 0 pointing right. Because
        // screen y grows downward, positive angles turn clockwise.
        return (float) Math.toDegrees(Math.atan2(y - centerY2, x - centerX2));
    }

    private void drawDial(Canvas canvas, float w, float h) {
        // When a background image is present, it replaces the whole drawn dial, including the
        // merit text.
        if (backgroundBitmap != null) {
            drawDialBitmap(canvas, w, h);
            return;
        }
        // The dial grows by 8% per unit of pulse; for example, pulse 1 scales it by 1.08.
        float radius = dialRadius * (pulse * 0.08f + 1f);
        fillPaint.setShader(new RadialGradient(centerX2, 0.2f * radius + centerY2, radius * 2.1f,
                858003472, 0, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX2, centerY2, 1.7f * radius, fillPaint);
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
        canvas.drawText("功德 " + meritCount, centerX2, dp(compact ? 36f : 52f), textPaint);
        if (!compact) {
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(scaleText(16f));
            textPaint.setColor(-1513240);
            String label = smileSkin
                    ? "笑脸皮肤 · 累计 " + totalMerit
                    : "累计 " + totalMerit + " · 仅本机";
            canvas.drawText(label, centerX2, h - dp(28f), textPaint);
        }
        textPaint.setFakeBoldText(false);
    }
}
