/*
 * Shows a movable, resizable dashboard card in two places: a Presentation window on a secondary
 * display, sized to the card, and an in-app panel whose frame keeps the display's aspect ratio.
 * Both share one placement: relX/relY are thousandths of the free space and relWidth/relHeight are
 * thousandths of the area, and computeCardRect turns them into pixels for any area size. Touches
 * on either card pass through processTouch and resizeCard to reportBounds. reportBounds converts
 * the new pixel rect back to thousandths, stores it through setRelativeBounds, which relays out
 * the panel and moves the window, and then notifies the BoundsListener. showOn opens the window;
 * dismiss, a change to or removal of that display, or the dialog's own dismissal closes it.
 */
package com.lanvevio.jiplus;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class SecondaryScreenPreview implements DisplayManager.DisplayListener {
    /**
     * Receives the placement in thousandths after each drag step. commit is true only for the step
     * reported when the finger lifts; it is false while dragging and when a cancel restores the
     * start rect.
     */
    interface BoundsListener {
        void onBoundsChanged(int relX, int relY, int relWidth, int relHeight, boolean commit);
    }

    private final Context context;
    private final DisplayManager displayManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Presentation presentation;
    private FrameLayout previewContainer;
    private CardView cardView;
    private PreviewFrame card;
    private TextView sizeLabel;
    private Display display;
    private String[] hints = {"请添加本车信息"};
    private BoundsListener boundsListener;
    /**
     * relX and relY place the card within the space left beside it, where 0 is the left or top
     * edge and 1000 is flush right or bottom. relWidth and relHeight size the card as a share of
     * the area. setRelativeBounds keeps them in 0..1000, 180..480 and 160..520.
     */
    private int relX = 620, relY = 560, relWidth = 280, relHeight = 340;
    /**
     * Pixel size of the target display, used for the window and for the panel's aspect ratio;
     * these defaults hold until setScreenSize accepts a real size.
     */
    private int displayWidth = 1920, displayHeight = 720;
    private boolean screenSelected;
    /**
     * Cleared by updateCardLayout when the window turns untouchable; the display-side card then
     * ignores every touch.
     */
    private boolean cardInteractive = true;

    SecondaryScreenPreview(Context context) {
        this.context = context;
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    void setBoundsListener(BoundsListener listener) {
        boundsListener = listener;
    }

    /**
     * Closes any earlier window first, so at most one presentation exists. Throws for the built-in
     * display. A mode reporting a zero size is skipped and the previous size is kept.
     */
    void showOn(Display target) throws Exception {
        dismiss();
        if (target.getDisplayId() == Display.DEFAULT_DISPLAY) throw new IllegalArgumentException("请选择副屏，中控用上方预览调整");
        android.view.Display.Mode mode = target.getMode();
        if (mode.getPhysicalWidth() > 0 && mode.getPhysicalHeight() > 0) {
            setScreenSize(mode.getPhysicalWidth(), mode.getPhysicalHeight(), true);
        }
        display = target;
        Presentation next = new Presentation(context, target);
        // A transparent background without dimming lets only the drawn card show on the display.
        next.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        next.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        previewContainer = new FrameLayout(next.getContext());
        cardView = new CardView(next.getContext(), true);
        previewContainer.addView(cardView);
        next.setContentView(previewContainer);
        // The identity check in onPresentationDismissed stops a late callback from this dialog
        // from clearing a newer one.
        next.setOnDismissListener(ignored -> onPresentationDismissed(next));
        try {
            next.show();
            presentation = next;
            updateWindow();
            // Listening starts only after a successful show.
            if (displayManager != null) displayManager.registerDisplayListener(this, mainHandler);
            // Posted so the container has its laid-out size when the card is placed.
            previewContainer.post(() -> updateCardLayout());
        } catch (Exception error) {
            next.dismiss();
            throw error;
        }
    }

    /**
     * Fields are cleared before the dialog is dismissed, so the resulting dismiss callback sees a
     * different presentation and does nothing. Calling this with nothing shown only unregisters
     * the listener.
     */
    void dismiss() {
        if (displayManager != null) displayManager.unregisterDisplayListener(this);
        Presentation current = presentation;
        presentation = null;
        previewContainer = null;
        cardView = null;
        display = null;
        if (current != null) current.dismiss();
    }

    void setHints(String[] values) {
        // A null or empty array falls back to the single default hint, so onDraw has at least one
        // entry to draw.
        hints = values == null || values.length == 0 ? new String[]{"请添加本车信息"} : values;
        invalidateViews();
    }

    Display[] getDisplays() {
        return displayManager == null ? new Display[0] : displayManager.getDisplays();
    }

    /**
     * Out-of-range input is clamped rather than rejected; for example, a width of 600 is stored as
     * 480. The panel card is repositioned through PreviewFrame.onLayout, and the window is moved
     * to match.
     */
    void setRelativeBounds(int x, int y, int width, int height) {
        relX = clamp(x, 0, 1000); relY = clamp(y, 0, 1000);
        relWidth = clamp(width, 180, 480); relHeight = clamp(height, 160, 520);
        if (card != null) card.requestLayout();
        updateWindow();
        invalidateViews();
    }

    /**
     * Each call builds a new panel and replaces the card and sizeLabel fields, so later size and
     * bounds updates reach only the newest panel.
     */
    View createPanel() {
        Context panelContext = ViewFactory.themedContext(context);
        LinearLayout panel = new LinearLayout(panelContext);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.bg_card_inner);
        int pad = ViewFactory.dpToPx(panelContext, 16);
        panel.setPadding(pad, ViewFactory.dpToPx(panelContext, 14), pad, pad);
        TextView title = ViewFactory.createBodyText(panelContext, "仪表预览");
        title.setTypeface(null, Typeface.BOLD);
        panel.addView(title);

        sizeLabel = ViewFactory.createSecondaryText(panelContext, buildSizeText());
        sizeLabel.setPadding(0, ViewFactory.dpToPx(panelContext, 2), 0, ViewFactory.dpToPx(panelContext, 12));
        panel.addView(sizeLabel);

        card = new PreviewFrame(panelContext);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardParams.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(card, cardParams);

        TextView hint = ViewFactory.createSecondaryText(panelContext,
                "长按卡片中间移动，按住边缘拉宽拉高。松手保存，正在显示的仪表会一起动。");
        hint.setPadding(0, ViewFactory.dpToPx(panelContext, 12), 0, 0);
        panel.addView(hint);
        return panel;
    }

    void invalidateViews() {
        if (card != null) card.invalidate();
        if (cardView != null) cardView.invalidate();
    }

    /**
     * Sizes under 200×120 are ignored. Otherwise the panel is relabelled, the frame is remeasured
     * for the new aspect ratio, and the window is moved.
     */
    void setScreenSize(int width, int height, boolean selected) {
        if (width < 200 || height < 120) return;
        displayWidth = width;
        displayHeight = height;
        screenSelected = selected;
        if (sizeLabel != null) sizeLabel.setText(buildSizeText());
        if (card != null) card.requestLayout();
        updateWindow();
    }

    @Override public void onDisplayAdded(int displayId) {}
    /**
     * Any change to the shown display, such as a new mode, closes the window instead of resizing
     * it.
     */
    @Override public void onDisplayChanged(int displayId) {
        if (display != null && display.getDisplayId() == displayId) dismiss();
    }
    @Override public void onDisplayRemoved(int displayId) {
        if (display != null && display.getDisplayId() == displayId) dismiss();
    }

    /**
     * Runs whenever the dialog closes, by any path; only the dismissal of the current dialog
     * clears state.
     */
    private void onPresentationDismissed(Presentation dismissed) {
        if (presentation != dismissed) return;
        presentation = null;
        previewContainer = null;
        cardView = null;
        display = null;
    }

    /**
     * Places the dialog window at the card's pixel rect on the display, anchored top-left, with
     * the card's size. The posted updateCardLayout then compares the container's laid-out size
     * with the card.
     */
    private void updateWindow() {
        if (presentation == null || previewContainer == null || display == null) return;
        Rect bounds = computeCardRect(displayWidth, displayHeight);
        Window window = presentation.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.gravity = Gravity.TOP | Gravity.LEFT;
        attrs.x = bounds.left;
        attrs.y = bounds.top;
        attrs.width = bounds.width();
        attrs.height = bounds.height();
        attrs.format = PixelFormat.TRANSLUCENT;
        // The window covers only the card; touches outside it go to whatever lies beneath.
        attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // Touch is enabled again here; updateCardLayout may turn it off once the container has a
        // size.
        cardInteractive = true;
        window.setAttributes(attrs);
        previewContainer.post(() -> updateCardLayout());
    }

    /**
     * When the container is more than one and a half times the card in both directions, the card
     * is laid out at its rect inside the container and the whole window stops taking touches. For
     * example, a 1920×720 container holding a 537×244 card passes input through. A 537×244
     * container instead makes the card fill it and stay touchable.
     */
    private void updateCardLayout() {
        if (previewContainer == null || presentation == null) return;
        int areaWidth = previewContainer.getWidth(), areaHeight = previewContainer.getHeight();
        Rect bounds = computeCardRect(displayWidth, displayHeight);
        boolean passthrough = areaWidth > bounds.width() * 3 / 2 && areaHeight > bounds.height() * 3 / 2;
        cardInteractive = !passthrough;
        Window window = presentation.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        if (passthrough) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            window.setAttributes(attrs);
            cardView.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
            return;
        }
        // Before the first layout both sizes are zero, which fails the passthrough test above and
        // ends here without laying out the card.
        if (areaWidth <= 0 || areaHeight <= 0) return;
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        window.setAttributes(attrs);
        cardView.layout(0, 0, areaWidth, areaHeight);
    }

    /**
     * Converts a pixel rect back to thousandths using rounding-up division, which undoes the
     * rounding-down in computeCardRect. With the defaults on 1920×720, the card is 537 wide at
     * left 857. Then (857000 + 1382) / 1383 gives 620 and (537000 + 1919) / 1920 gives 280, which
     * are the stored values. Empty areas are ignored.
     */
    private void reportBounds(Rect bounds, int areaWidth, int areaHeight, boolean commit) {
        if (areaWidth <= 0 || areaHeight <= 0) return;
        // Position divides by the free space, just as computeCardRect multiplies by it; the floor
        // of 1 avoids division by zero when the card fills the area.
        int positionDenominatorX = Math.max(1, areaWidth - bounds.width());
        int positionDenominatorY = Math.max(1, areaHeight - bounds.height());
        setRelativeBounds(
                (bounds.left * 1000 + positionDenominatorX - 1) / positionDenominatorX,
                (bounds.top * 1000 + positionDenominatorY - 1) / positionDenominatorY,
                (bounds.width() * 1000 + areaWidth - 1) / areaWidth,
                (bounds.height() * 1000 + areaHeight - 1) / areaHeight
        );
        // The listener receives the values after setRelativeBounds has clamped them.
        if (boundsListener != null) {
            boundsListener.onBoundsChanged(relX, relY, relWidth, relHeight, commit);
        }
    }

    /**
     * Zone 0 moves the card. Otherwise bits 1, 2, 4 and 8 drag the left, right, top and bottom
     * edges by dx and dy, measured from the start rect. Sizes are limited to the same 180..480 and
     * 160..520 thousandths as computeCardRect, and the position is then clamped to keep the card
     * inside the area.
     */
    private void resizeCard(CardView view, Rect start, int areaWidth, int areaHeight,
                            int dx, int dy, int zone, boolean commit) {
        int minWidth = Math.max(1, areaWidth * 180 / 1000);
        int maxWidth = Math.max(minWidth, areaWidth * 480 / 1000);
        int minHeight = Math.max(1, areaHeight * 160 / 1000);
        int maxHeight = Math.max(minHeight, areaHeight * 520 / 1000);
        int width = start.width(), height = start.height();
        int left = start.left, top = start.top;
        if (zone == 0) {
            left = clamp(start.left + dx, 0, Math.max(0, areaWidth - width));
            top = clamp(start.top + dy, 0, Math.max(0, areaHeight - height));
        } else {
            if ((zone & 1) != 0) { width = start.width() - dx; left = start.left + dx; }
            if ((zone & 2) != 0) width = start.width() + dx;
            if ((zone & 4) != 0) { height = start.height() - dy; top = start.top + dy; }
            if ((zone & 8) != 0) height = start.height() + dy;
            width = clamp(width, minWidth, maxWidth);
            height = clamp(height, minHeight, maxHeight);
            // A left-edge drag with dx of -50 widens the card by 50 and moves it left by 50. If
            // the width hits a limit, left is recomputed from the clamped width so the right edge
            // stays where it started; top works the same way.
            if ((zone & 1) != 0) left = start.left + start.width() - width;
            if ((zone & 4) != 0) top = start.top + start.height() - height;
            left = clamp(left, 0, Math.max(0, areaWidth - width));
            top = clamp(top, 0, Math.max(0, areaHeight - height));
        }
        reportBounds(new Rect(left, top, left + width, top + height), areaWidth, areaHeight, commit);
    }

    private String buildSizeText() {
        return (screenSelected ? "按所选屏幕 " : "尚未选择屏幕，先按 ")
                + displayWidth + "×" + displayHeight
                + (screenSelected ? " 的比例" : " 预览");
    }

    /**
     * Returns min whenever min exceeds max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int dpToPx(Context context, int dp) {
        return ViewFactory.dpToPx(context, dp);
    }

    /**
     * Turns the stored thousandths into a pixel rect for an area of the given size. Position is
     * taken from the space left beside the card, so relX 1000 puts the card's right edge on the
     * area's right edge.
     */
    private Rect computeCardRect(int areaWidth, int areaHeight) {
        int minWidth = Math.max(1, areaWidth * 180 / 1000);
        int maxWidth = Math.max(1, areaWidth * 480 / 1000);
        int minHeight = Math.max(1, areaHeight * 160 / 1000);
        int maxHeight = Math.max(1, areaHeight * 520 / 1000);
        // Keeps the card between 18% and 48% of the width and between 16% and 52% of the height.
        int cardWidth = clamp(relWidth * areaWidth / 1000, minWidth, maxWidth);
        int cardHeight = clamp(relHeight * areaHeight / 1000, minHeight, maxHeight);
        int spaceWidth = Math.max(0, areaWidth - cardWidth);
        int spaceHeight = Math.max(0, areaHeight - cardHeight);
        int cardLeft = relX * spaceWidth / 1000;
        int cardTop = relY * spaceHeight / 1000;
        return new Rect(cardLeft, cardTop, cardLeft + cardWidth, cardTop + cardHeight);
    }

    /**
     * In-app stage shaped like the display. onMeasure gives it the display's aspect ratio, and
     * onLayout places the card with the same computeCardRect as the window, so both show the same
     * placement.
     */
    private final class PreviewFrame extends FrameLayout {
        final CardView cardView;
        PreviewFrame(Context context) {
            super(context);
            GradientDrawable stage = new GradientDrawable();
            stage.setColor(0xFF10161E);
            stage.setCornerRadius(dpToPx(context, 18));
            stage.setStroke(dpToPx(context, 1), 0x33FFFFFF);
            setBackground(stage);
            setClipToOutline(true);
            cardView = new CardView(context, false);
            addView(cardView);
        }
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            Rect bounds = computeCardRect(right - left, bottom - top);
            cardView.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        /**
         * Width comes from the spec, or 720dp when the spec gives none; height follows the aspect
         * ratio. Height is capped at 340dp and the width is shrunk to match: at density 1, a 1000
         * px width for 1920×720 gives a height of 375, capped to 340 with width 907. If the shrunk
         * width would still exceed the spec, the spec width and its ratio height are used.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            if (width <= 0) width = dpToPx(getContext(), 720);
            int height = Math.round(width * (displayHeight / (float) displayWidth));
            int maxHeight = dpToPx(getContext(), 340);
            if (height > maxHeight) {
                height = maxHeight;
                int constrained = Math.round(height * (displayWidth / (float) displayHeight));
                if (MeasureSpec.getSize(widthSpec) > 0 && constrained > MeasureSpec.getSize(widthSpec)) {
                    width = MeasureSpec.getSize(widthSpec);
                    height = Math.round(width * (displayHeight / (float) displayWidth));
                } else {
                    width = constrained;
                }
            }
            setMeasuredDimension(Math.max(1, width), Math.max(1, height));
        }
    }

    /**
     * Draws the card and turns touches into moves or resizes. interactive marks the copy inside
     * the display window, which works in display pixels; the panel copy works in the frame's
     * pixels.
     */
    private final class CardView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect startRect = new Rect();
        /**
         * armed is set on touch down and stays set until the finger moves past the touch slop.
         * dragging starts only if the long-press callback finds the card still armed.
         */
        boolean armed, dragging;
        int touchZone;
        final boolean interactive;
        final Runnable longPressAction = this::onLongPress;
        float downX, downY;
        CardView(Context context, boolean interactive) {
            super(context);
            this.interactive = interactive;
            setClickable(true);
            setContentDescription("吉+仪表卡片，长按中间移动，边缘拉宽拉高");
            setOnTouchListener(this::dispatchTouch);
        }
        /**
         * Clearing the pending long press and the gesture state on detach keeps a posted callback
         * from acting on a removed card.
         */
        @Override protected void onDetachedFromWindow() {
            resetTouch();
            super.onDetachedFromWindow();
        }
        void onLongPress() {
            if (!armed) return;
            dragging = true;
            setAlpha(0.92f);
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            invalidate();
        }
        /**
         * The rect a gesture starts from: the view's layout box for the panel copy; the computed
         * card rect when no window is shown; otherwise the window position with the larger of the
         * view and window sizes.
         */
        Rect currentBounds() {
            if (!interactive) return new Rect(getLeft(), getTop(), getRight(), getBottom());
            if (presentation == null) return computeCardRect(displayWidth, displayHeight);
            WindowManager.LayoutParams attrs = presentation.getWindow().getAttributes();
            return new Rect(attrs.x, attrs.y, attrs.x + Math.max(getWidth(), attrs.width),
                    attrs.y + Math.max(getHeight(), attrs.height));
        }
        /**
         * Returns bit 1 for left, 2 for right, 4 for top, 8 for bottom, and 0 for the middle. The
         * edge band is 28dp (22dp in the panel) or a fifth of the shorter side, whichever is
         * larger. It is capped at the larger of 16dp and a third of the shorter side, so on a
         * narrow card one touch can set opposite bits.
         */
        int hitZone(MotionEvent event) {
            int width = Math.max(1, getWidth()), height = Math.max(1, getHeight());
            int edge = Math.min(Math.max(
                    dpToPx(getContext(), interactive ? 28 : 22), Math.min(width, height) / 5), Math.max(dpToPx(getContext(), 16), Math.min(width, height) / 3));
            int zone = 0;
            if (event.getX() <= edge) zone |= 1;
            if (event.getX() >= width - edge) zone |= 2;
            if (event.getY() <= edge) zone |= 4;
            if (event.getY() >= height - edge) zone |= 8;
            return zone;
        }
        void resetTouch() {
            removeCallbacks(longPressAction);
            armed = false;
            dragging = false;
            touchZone = 0;
            setAlpha(1f);
            invalidate();
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
        }
        /**
         * The area that the thousandths refer to: the display size for the window copy and the
         * frame size for the panel copy.
         */
        int referenceWidth() {
            return interactive ? displayWidth : card == null ? getWidth() : card.getWidth();
        }
        int referenceHeight() {
            return interactive ? displayHeight : card == null ? getHeight() : card.getHeight();
        }
        private boolean dispatchTouch(View ignored, MotionEvent event) {
            return processTouch(event);
        }
        boolean processTouch(MotionEvent event) {
            // Returning false leaves the touch unconsumed while the display window is passing
            // input through.
            if (interactive && !cardInteractive) return false;
            ViewParent parent = getParent();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops scrolling parents from taking the gesture while the card waits for a
                    // long press.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    armed = true; dragging = false; touchZone = hitZone(event);
                    // Raw screen coordinates are used because the card itself moves during a drag,
                    // which would shift view-relative positions.
                    downX = event.getRawX(); downY = event.getRawY();
                    startRect = currentBounds();
                    postDelayed(longPressAction,
                            ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // Moving past the slop before the long press fires cancels it, so a plain
                    // swipe never moves the card.
                    if (!dragging && (Math.abs(event.getRawX() - downX) > slop
                            || Math.abs(event.getRawY() - downY) > slop)) {
                        armed = false;
                        removeCallbacks(longPressAction);
                    }
                    if (dragging) resizeCard(this, startRect, referenceWidth(), referenceHeight(),
                            Math.round(event.getRawX() - downX), Math.round(event.getRawY() - downY),
                            touchZone, false);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A cancel or a second finger puts the card back at its start rect by
                    // reporting zero movement in zone 0, uncommitted.
                    if (dragging || armed) resizeCard(this, startRect, referenceWidth(), referenceHeight(),
                            0, 0, 0, false);
                    resetTouch();
                    return true;
                case MotionEvent.ACTION_UP:
                    // Lifting after a long press commits the final rect; a short tap shows a toast
                    // explaining how to move or resize instead.
                    if (dragging) resizeCard(this, startRect, referenceWidth(), referenceHeight(),
                            Math.round(event.getRawX() - downX), Math.round(event.getRawY() - downY),
                            touchZone, true);
                    else Toast.makeText(context, touchZone == 0 ? "长按卡片中间可以移动" : "按住边缘可以拉宽拉高", Toast.LENGTH_SHORT).show();
                    resetTouch();
                    return true;
                // Any other action, such as a second finger lifting, ends the gesture without
                // reporting bounds.
                default:
                    resetTouch();
                    return true;
            }
        }
        /**
         * Draws a rounded card whose border turns opaque while dragging, then the time, a label
         * and up to three hint lines, all scaled to the view size. The time is read on each draw,
         * so it changes only when the view is redrawn.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(), height = getHeight();
            if (width < 2 || height < 2) return;
            float radius = Math.min(width, height) * 0.08f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xF218212C);
            canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2, width * 0.008f));
            paint.setColor(dragging ? 0xFF2F6FE4 : 0x662F6FE4);
            canvas.drawRoundRect(paint.getStrokeWidth(), paint.getStrokeWidth(), width - paint.getStrokeWidth(),
                    height - paint.getStrokeWidth(), radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            float x = width * 0.08f;
            paint.setColor(0xFF8EB4FF);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(height * 0.18f);
            String time = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
            float timeWidth = paint.measureText(time);
            canvas.drawText(time, x, height * 0.28f, paint);
            paint.setTextSize(height * 0.12f);
            canvas.drawText("吉+", x + timeWidth + width * 0.04f, height * 0.28f, paint);
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(height * 0.13f);
            int shown = Math.min(3, hints.length);
            for (int index = 0; index < shown; index++) {
                // Null entries are drawn as empty lines.
                String line = hints[index] == null ? "" : hints[index];
                // Each pass drops two characters and adds an ellipsis, a net loss of one after the
                // first pass, until the line fits within 84% of the width; for example, "ABCDE"
                // becomes "ABC…" and then "AB…".
                while (line.length() > 1 && paint.measureText(line) > width * 0.84f) {
                    line = line.substring(0, line.length() - 2) + "…";
                }
                canvas.drawText(line, x, height * (0.52f + index * 0.16f), paint);
            }
        }
    }
}
