/*
 * Interactive preview for placing and resizing two on-screen boxes, "bar" and "panel", whose
 * geometry KnobService.getSensorValues returns as float arrays in display units. onDraw scales the
 * display to fit the view and draws both boxes. A long press on a box starts a drag: grabbing near
 * an edge resizes the box, and grabbing elsewhere moves it. Each step is converted with
 * BasisPointMath and sent to knobService: applyLightSettings for moves and canStartMode for
 * resizes, with error toasts only on finger up. A 120 ms poller redraws the view and ends a drag
 * once both boxes are gone; finishPreview stops the poller.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

final class DashboardLayoutView extends View {
    /**
     * Edge bits that computeHitFlags ORs together. A value of 0 means the box is moved, and a
     * corner sets two bits, e.g. right plus bottom gives 10.
     */
    private static final int FLAG_LEFT = 1;
    private static final int FLAG_RIGHT = 2;
    private static final int FLAG_TOP = 4;
    private static final int FLAG_BOTTOM = 8;
    private final KnobService knobService;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RectF contentRect = new RectF();
    private final RectF barRect = new RectF();
    private final RectF panelRect = new RectF();
    private String selectedTarget;
    /**
     * Snapshot taken at touch-down. [0] and [1] are the display size; [2] to [5] are left, top,
     * width and height; [6] is the margin; [7] and [8] are the upper bounds for the x and y
     * position; [9] to [12], when present, are the minimum and maximum width and height. Drag
     * deltas are applied to this snapshot, not to the last value sent.
     */
    private float[] knobValues;
    private float touchStartX;
    private float touchStartY;
    private int dragMode;
    private boolean longPressPending;
    private boolean dragging;
    /**
     * Factor from display units to view pixels, recomputed in each onDraw; applyDrag divides touch
     * deltas by it.
     */
    private float scale;
    /**
     * Set by finishPreview so the poller stops posting itself again.
     */
    private boolean previewStopped;
    private final String barLabel;
    private final String panelLabel;

    private final Runnable longPressRunnable = () -> enterDragMode();
    /**
     * Runs every 120 ms until previewStopped is set. When neither box has values, it ends any drag
     * and updates the accessibility text, but it keeps polling so the view redraws if the values
     * come back.
     */
    private final Runnable previewRunnable = new Runnable() {
        @Override
        public void run() {
            if (previewStopped) return;
            if (knobService.getSensorValues("bar") == null
                    && knobService.getSensorValues("panel") == null) {
                commitChange();
                setContentDescription("预览已结束或显示屏已断开");
            }
            invalidate();
            handler.postDelayed(this, 120);
        }
    };

    DashboardLayoutView(Context context, KnobService knobService, PickerKinds.PanelMode mode) {
        super(ThemeColors.themedContext(context));
        this.knobService = knobService;
        this.barLabel = mode == PickerKinds.PanelMode.CARDS ? "3D 卡片" : "功能条";
        this.panelLabel = mode == PickerKinds.PanelMode.DRIVE ? "驾驶车模" : "调节条";
        setContentDescription("仪表位置调整区域，长按中间拖动，按住边缘拉宽拉高");
        handler.post(previewRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        finishPreview();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] barValues = knobService.getSensorValues("bar");
        float[] panelValues = knobService.getSensorValues("panel");
        // The bar's array supplies the display size, with the panel's array as the fallback.
        float[] baseValues = barValues != null ? barValues : panelValues;
        if (baseValues == null) {
            barRect.setEmpty();
            panelRect.setEmpty();
            // With no values, both hit rectangles are emptied so that touches select nothing.
            drawLabel(canvas, new RectF(0, 0, getWidth(), getHeight()), "预览已结束或显示屏已断开", dp(24));
            return;
        }
        float pad = dp(12);
        // This fit keeps the display's aspect ratio inside the padded view. For example, a
        // 1000x500 px view with 12 px padding and a 1920x720 display gives min(976/1920, 476/720)
        // ≈ 0.508.
        scale = Math.min((getWidth() - pad * 2) / baseValues[0], (getHeight() - pad * 2) / baseValues[1]);
        float drawWidth = baseValues[0] * scale;
        float drawHeight = baseValues[1] * scale;
        contentRect.set((getWidth() - drawWidth) / 2f, (getHeight() - drawHeight) / 2f,
                (getWidth() + drawWidth) / 2f, (getHeight() + drawHeight) / 2f);
        drawRoundedBox(canvas, contentRect, 0xFF111C22);
        paint.setColor(0xFF708A96);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        canvas.drawRect(contentRect, paint);
        int baseColor = ThemeColors.getAccentColor(getContext());
        int activeColor = getResources().getColor(R.color.accent_end);
        // The bar is drawn first and the panel over it; onTouchEvent tests the panel first to
        // match.
        if (barValues != null) {
            mapRect(barRect, barValues);
            drawRoundedBox(canvas, barRect, dragging && "bar".equals(selectedTarget) ? activeColor : baseColor);
            // Label size is capped at 26dp or 48% of the box height, whichever is smaller.
            drawLabel(canvas, barRect, barLabel, Math.min(dp(26), barRect.height() * 0.48f));
        } else {
            barRect.setEmpty();
        }
        if (panelValues != null) {
            mapRect(panelRect, panelValues);
            drawRoundedBox(canvas, panelRect, dragging && "panel".equals(selectedTarget) ? activeColor : baseColor);
            drawLabel(canvas, panelRect, panelLabel, Math.min(dp(26), panelRect.height() * 0.48f));
        } else {
            panelRect.setEmpty();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Finishes any unfinished gesture before a new one starts.
                commitChange();
                selectedTarget = panelRect.contains(event.getX(), event.getY()) ? "panel"
                        : barRect.contains(event.getX(), event.getY()) ? "bar" : null;
                if (selectedTarget == null) return true;
                knobValues = knobService.getSensorValues(selectedTarget);
                if (knobValues == null) { selectedTarget = null; return true; }
                touchStartX = event.getX();
                touchStartY = event.getY();
                // Edge flags are fixed at touch-down and decide between move and resize for the
                // whole gesture.
                dragMode = computeHitFlags(event.getX(), event.getY(), "panel".equals(selectedTarget) ? panelRect : barRect);
                longPressPending = true;
                // Keeps a scrolling parent from taking the gesture while the long press is
                // pending.
                getParent().requestDisallowInterceptTouchEvent(true);
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selectedTarget == null) return true;
                // Moving past touch slop before the long press fires cancels it, so that gesture
                // never drags and shows the hint toast on release.
                if (!dragging && Math.hypot(event.getX() - touchStartX, event.getY() - touchStartY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    longPressPending = false;
                    handler.removeCallbacks(longPressRunnable);
                }
                if (!dragging) return true;
                applyDrag(event, false);
                return true;
            case MotionEvent.ACTION_UP:
                // Only this final update reports errors.
                if (dragging) applyDrag(event, true);
                else if (selectedTarget != null)
                    Toast.makeText(getContext(), "长按中间移动，按住边缘拉宽拉高", Toast.LENGTH_SHORT).show();
                resetState();
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger or a cancel ends the gesture through commitChange.
            case MotionEvent.ACTION_POINTER_DOWN:
                commitChange();
                return true;
            default:
                return true;
        }
    }

    /**
     * Does nothing if the press was cancelled or released before the timeout.
     */
    private void enterDragMode() {
        if (!longPressPending) return;
        dragging = true;
        performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    }

    private void applyDrag(MotionEvent event, boolean showError) {
        // Needs the positive scale set by an earlier onDraw, because the deltas are divided by it.
        if (knobValues == null || scale <= 0) return;
        // No edge was grabbed: move the whole box.
        if (dragMode == 0) {
            // Move: the new left and top are the snapshot position plus the view delta in display
            // units, converted with the bounds margin..[7] and margin..[8].
            int x = BasisPointMath.toBasisPoints(Math.round(knobValues[2] + (event.getX() - touchStartX) / scale),
                    Math.round(knobValues[6]), Math.round(knobValues[7]));
            int y = BasisPointMath.toBasisPoints(Math.round(knobValues[3] + (event.getY() - touchStartY) / scale),
                    Math.round(knobValues[6]), Math.round(knobValues[8]));
            if (!knobService.applyLightSettings(selectedTarget, x, y, showError)) {
                if (showError) {
                    Toast.makeText(getContext(), "位置未保存，请检查显示屏连接后重试", Toast.LENGTH_LONG).show();
                }
                // A rejected update ends the gesture, so later moves are ignored until the next
                // touch.
                resetState();
            }
            invalidate();
            return;
        }
        // Resize: dragging the left or top edge changes both size and origin, while dragging the
        // right or bottom edge changes only the size.
        float dx = (event.getX() - touchStartX) / scale;
        float dy = (event.getY() - touchStartY) / scale;
        float width = knobValues[4], height = knobValues[5], left = knobValues[2], top = knobValues[3];
        if ((dragMode & FLAG_LEFT) != 0) { width -= dx; left += dx; }
        if ((dragMode & FLAG_RIGHT) != 0) width = knobValues[4] + dx;
        if ((dragMode & FLAG_TOP) != 0) { height -= dy; top += dy; }
        if ((dragMode & FLAG_BOTTOM) != 0) height = knobValues[5] + dy;
        // Without limits in the array, the defaults come from the margin. For example, margin 20
        // on a 1920x720 display gives a minimum of 200x120 and a maximum of 1880x680.
        int minWidth = Math.round(knobValues.length >= 13 ? knobValues[9] : knobValues[6] * 10);
        int minHeight = Math.round(knobValues.length >= 13 ? knobValues[10] : knobValues[6] * 6);
        int maxWidth = Math.round(knobValues.length >= 13 ? knobValues[11] : knobValues[0] - knobValues[6] * 2);
        int maxHeight = Math.round(knobValues.length >= 13 ? knobValues[12] : knobValues[1] - knobValues[6] * 2);
        float nextWidth = BasisPointMath.clamp(Math.round(width), minWidth, maxWidth);
        float nextHeight = BasisPointMath.clamp(Math.round(height), minHeight, maxHeight);
        // After clamping, left and top are recomputed so the opposite edge stays fixed. For
        // example, left 100 and width 400 widened to 450 gives left 50, keeping the right edge at
        // 500.
        if ((dragMode & FLAG_LEFT) != 0) left = knobValues[2] + knobValues[4] - nextWidth;
        if ((dragMode & FLAG_TOP) != 0) top = knobValues[3] + knobValues[5] - nextHeight;
        int margin = Math.round(knobValues[6]);
        // Position is bounded between the margin and the space left after both margins and the new
        // size, and never goes below 0.
        int positionX = BasisPointMath.toBasisPoints(Math.round(left), margin,
                Math.max(0, Math.round(knobValues[0] - margin * 2 - nextWidth)));
        int positionY = BasisPointMath.toBasisPoints(Math.round(top), margin,
                Math.max(0, Math.round(knobValues[1] - margin * 2 - nextHeight)));
        // Size is converted against the range 0..max.
        int scaleX = BasisPointMath.toBasisPoints(Math.round(nextWidth), 0, maxWidth);
        int scaleY = BasisPointMath.toBasisPoints(Math.round(nextHeight), 0, maxHeight);
        if (!knobService.canStartMode(selectedTarget, scaleX, scaleY, positionX, positionY, showError)) {
            if (showError) {
                Toast.makeText(getContext(), "大小未保存，请检查显示屏连接后重试", Toast.LENGTH_LONG).show();
            }
            resetState();
        }
        invalidate();
    }

    /**
     * Ends a drag by resending the geometry captured at touch-down, not the last dragged value,
     * and shows no error toasts. It then clears the gesture state in every case; with no drag in
     * progress it only resets.
     */
    void commitChange() {
        if (dragging && knobValues != null) {
            if (dragMode == 0) {
                int positionX = BasisPointMath.toBasisPoints(Math.round(knobValues[2]),
                        Math.round(knobValues[6]), Math.round(knobValues[7]));
                int positionY = BasisPointMath.toBasisPoints(Math.round(knobValues[3]),
                        Math.round(knobValues[6]), Math.round(knobValues[8]));
                knobService.applyLightSettings(selectedTarget, positionX, positionY, false);
            } else {
                int maximumWidth = knobValues.length >= 13
                        ? Math.round(knobValues[11]) : Math.round(knobValues[0] - knobValues[6] * 2);
                int maximumHeight = knobValues.length >= 13
                        ? Math.round(knobValues[12]) : Math.round(knobValues[1] - knobValues[6] * 2);
                int scaleX = BasisPointMath.toBasisPoints(Math.round(knobValues[4]), 0, maximumWidth);
                int scaleY = BasisPointMath.toBasisPoints(Math.round(knobValues[5]), 0, maximumHeight);
                int positionX = BasisPointMath.toBasisPoints(Math.round(knobValues[2]),
                        Math.round(knobValues[6]), Math.round(knobValues[7]));
                int positionY = BasisPointMath.toBasisPoints(Math.round(knobValues[3]),
                        Math.round(knobValues[6]), Math.round(knobValues[8]));
                knobService.canStartMode(selectedTarget, scaleX, scaleY, positionX, positionY, false);
            }
        }
        resetState();
    }

    /**
     * The flag is set first so the poller stops; removing the callback drops any run already
     * queued.
     */
    void finishPreview() {
        previewStopped = true;
        commitChange();
        handler.removeCallbacks(previewRunnable);
    }

    /**
     * The invalidate redraws the boxes in their normal color.
     */
    private void resetState() {
        handler.removeCallbacks(longPressRunnable);
        longPressPending = false;
        dragging = false;
        selectedTarget = null;
        knobValues = null;
        dragMode = 0;
        invalidate();
    }

    private int computeHitFlags(float x, float y, RectF rect) {
        // The edge band is the larger of 22dp and 22% of the shorter side; a 400x200 px box at
        // density 1 gets 44 px. A box narrower than two bands can set left and right together.
        float border = Math.max(dp(22), Math.min(rect.width(), rect.height()) * 0.22f);
        int flags = 0;
        if (x <= rect.left + border) flags |= FLAG_LEFT;
        if (x >= rect.right - border) flags |= FLAG_RIGHT;
        if (y <= rect.top + border) flags |= FLAG_TOP;
        if (y >= rect.bottom - border) flags |= FLAG_BOTTOM;
        return flags;
    }

    /**
     * Converts display units to view coordinates relative to contentRect, using the current scale.
     */
    private void mapRect(RectF out, float[] values) {
        out.set(contentRect.left + values[2] * scale, contentRect.top + values[3] * scale,
                contentRect.left + (values[2] + values[4]) * scale, contentRect.top + (values[3] + values[5]) * scale);
    }

    private void drawRoundedBox(Canvas canvas, RectF rect, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, dp(10), dp(10), paint);
    }

    private void drawLabel(Canvas canvas, RectF rect, String label, float textSize) {
        paint.setColor(0xFFF2F7FA);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // Subtracting half of ascent plus descent centres the glyphs vertically; with ascent -20
        // and descent 5, the baseline sits 7.5 px below the centre.
        canvas.drawText(label, rect.centerX(), rect.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
