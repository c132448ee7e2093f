/*
 * Lets the user move or resize a window-manager overlay card with a long press, and remembers its
 * size and position per song, display and list/card scope. The constructor puts touch listeners on
 * the drag handle and on the card itself. It then posts onLayoutReady, so the first place() runs
 * once the card has a measured height. place() restores the saved size and position, converted
 * from basis points against the visible display frame. handleTouch arms a long-press timer on
 * ACTION_DOWN, moves or resizes the card once the timer fires, and saves the result on ACTION_UP.
 * resetDrag and close share the drag flags; once closed, no touch is handled and onDragEnd no
 * longer runs.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

final class DragCard implements AutoCloseable {
    private final Context context;
    private final LinearLayout layout;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final DeviceRepository store;
    private final String songId;
    /**
     * Bound to the main looper, so onLongPress runs on the UI thread that delivers the touch
     * events and owns the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Rect displayFrame = new Rect();
    /**
     * Kept as a single instance so that removeCallbacks in resetDrag cancels exactly the timer
     * posted on ACTION_DOWN.
     */
    private final Runnable longPressRunnable = this::onLongPress;
    private final Runnable onDragStart;
    private final Runnable onDragEnd;
    private final String cardKey;
    private final int displayId;
    private float touchDownX;
    private float touchDownY;
    private int startX;
    private int startY;
    private int startWidth;
    private int startHeight;
    /**
     * Measured height of the card after its first layout; maxHeight() is built on it.
     */
    private int anchorHeight;
    // Edge bits: 1 left, 2 right, 4 top, 8 bottom; 0 means move instead of resize.
    private int resizeEdges;
    /**
     * Picks the list or card size scope and adds 80dp to maxHeight().
     */
    private boolean listMode;
    /**
     * Becomes true only after the long-press timer fires while still armed; only then do moves
     * change the layout and does ACTION_UP save it.
     */
    private boolean dragging;
    /**
     * Set on ACTION_DOWN and cleared by resetDrag; a press released while still armed shows the
     * usage hint instead of saving.
     */
    private boolean longPressArmed;
    private boolean closed;

    /**
     * songId is normalized before it is used as a storage key, and the default display's id is
     * recorded so saved geometry is kept per display.
     */
    DragCard(
            Context context,
            LinearLayout layout,
            View dragHandle,
            WindowManager windowManager,
            WindowManager.LayoutParams layoutParams,
            String songId,
            Runnable onDragStart,
            Runnable onDragEnd
    ) {
        this.context = context;
        this.layout = layout;
        this.windowManager = windowManager;
        this.layoutParams = layoutParams;
        this.onDragStart = onDragStart;
        this.onDragEnd = onDragEnd;
        store = new DeviceRepository(context);
        this.songId = DeviceRepository.normalizeKey(songId);
        cardKey = store.buildThemeKey("music", "card");
        displayId = windowManager.getDefaultDisplay().getDisplayId();
        dragHandle.setContentDescription("长按歌曲信息移动音乐卡片");
        dragHandle.setOnTouchListener(this::onViewTouch);
        layout.setOnTouchListener(this::onLayoutTouch);
        // Deferred with post so that getHeight() in onLayoutReady reads the height after layout
        // rather than before it.
        layout.post(() -> onLayoutReady(layout));
    }

    /**
     * Sizes and positions the card from saved values, falling back to its current width, the given
     * height and its current screen location. It returns early when closed or detached, because
     * getLocationOnScreen and updateViewLayout need an attached window.
     */
    void place(boolean listMode, int maxCardHeight) {
        if (closed) {
            return;
        }
        if (!layout.isAttachedToWindow()) {
            return;
        }
        // Cancels any gesture in progress first; this also runs onDragEnd.
        resetDrag();
        this.listMode = listMode;
        layout.getWindowVisibleDisplayFrame(displayFrame);
        int[] anchorLocation = new int[2];
        layout.getLocationOnScreen(anchorLocation);
        // Anchor coordinates are made relative to the visible display frame, the same origin that
        // x and y use with TOP|LEFT gravity.
        int anchorX = anchorLocation[0] - displayFrame.left;
        int anchorY = anchorLocation[1] - displayFrame.top;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        String sizeScope = listMode ? "list" : "card";
        // A value of -1 marks a missing entry. Size is stored per list/card scope, while the
        // position below always uses the card scope.
        int savedWidth = store.readMenuOverlaySize(songId, displayId, sizeScope, "w", -1, cardKey);
        int savedHeight = store.readMenuOverlaySize(songId, displayId, sizeScope, "h", -1, cardKey);
        // Width is clamped to at least maxWidth() and at most the frame width. For example, a
        // saved value that maps to 300px, with maxWidth() at 400 and a frame 1080 wide, becomes
        // 400.
        layoutParams.width = BasisPointMath.clamp(savedWidth < 0 ? layoutParams.width : BasisPointMath.fromBasisPoints(savedWidth, 0, displayFrame.width()), maxWidth(), displayFrame.width());
        layoutParams.height = BasisPointMath.clamp(savedHeight < 0 ? maxCardHeight : BasisPointMath.fromBasisPoints(savedHeight, 0, displayFrame.height()), maxHeight(), displayFrame.height());
        // Position is measured against the free span, the frame size minus the card size. The
        // default is therefore the card's current offset on that span, and a restored card stays
        // fully inside the frame after a size change.
        int savedX = store.getOverlayPosition(songId, displayId, "card", "x",
                BasisPointMath.toBasisPoints(anchorX, 0, displayFrame.width() - layoutParams.width), cardKey);
        int savedY = store.getOverlayPosition(songId, displayId, "card", "y",
                BasisPointMath.toBasisPoints(anchorY, 0, displayFrame.height() - layoutParams.height), cardKey);
        layoutParams.x = BasisPointMath.fromBasisPoints(savedX, 0, displayFrame.width() - layoutParams.width);
        layoutParams.y = BasisPointMath.fromBasisPoints(savedY, 0, displayFrame.height() - layoutParams.height);
        updateLayout();
    }

    @Override
    public void close() {
        // Set before resetDrag so that this final reset skips onDragEnd.
        closed = true;
        resetDrag();
    }

    /**
     * Returns the card to idle: cancels the pending long press, clears both flags and restores
     * full opacity.
     */
    private void resetDrag() {
        handler.removeCallbacks(longPressRunnable);
        longPressArmed = false;
        dragging = false;
        layout.setAlpha(1.0f);
        if (!closed) {
            onDragEnd.run();
        }
    }

    private boolean onViewTouch(View view, MotionEvent event) {
        return handleTouch(event, false);
    }

    private boolean onLayoutTouch(View view, MotionEvent event) {
        return handleTouch(event, true);
    }

    private void onLayoutReady(LinearLayout anchor) {
        if (!closed) {
            anchorHeight = anchor.getHeight();
            place(false, anchorHeight);
        }
    }

    /**
     * Lower height bound in both place and resize: the measured card height, plus 80dp in list
     * mode, never above the frame height.
     */
    private int maxHeight() {
        return Math.min(anchorHeight + (listMode ? dp(80) : 0), displayFrame.height());
    }

    /**
     * Lower width bound for clamping: 400dp, or the frame width when the frame is narrower.
     */
    private int maxWidth() {
        return Math.min(dp(400), displayFrame.width());
    }

    /**
     * Runs after the long-press timeout. It starts a drag only if no slop move, cancel or release
     * has disarmed the gesture in the meantime, then dims the card and gives haptic feedback.
     */
    private void onLongPress() {
        if (longPressArmed && !closed) {
            dragging = true;
            layout.setAlpha(0.86f);
            layout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    /**
     * Shared by both listeners. From the handle every gesture is a move; from the card, only
     * touches within 18dp of an edge start a resize.
     */
    private boolean handleTouch(MotionEvent event, boolean isMainLayout) {
        if (closed) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Edge bits combine, so a corner touch sets two of them; for example, top-left
                // gives 1|4 = 5.
                resizeEdges = 0;
                if (isMainLayout) {
                    int edge = dp(18);
                    if (event.getX() < edge) {
                        resizeEdges |= 1;
                    }
                    if (event.getX() > layout.getWidth() - edge) {
                        resizeEdges |= 2;
                    }
                    if (event.getY() < edge) {
                        resizeEdges |= 4;
                    }
                    if (event.getY() > layout.getHeight() - edge) {
                        resizeEdges |= 8;
                    }
                    // A touch away from every edge is not consumed, so the card's children still
                    // receive it.
                    if (resizeEdges == 0) {
                        return false;
                    }
                }
                // The frame is read again so that clamping during this gesture uses the current
                // visible area.
                layout.getWindowVisibleDisplayFrame(displayFrame);
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                // The start geometry is kept so moves apply as offsets from it and a cancel can
                // restore it.
                startX = layoutParams.x;
                startY = layoutParams.y;
                startWidth = layoutParams.width;
                startHeight = layoutParams.height;
                longPressArmed = true;
                dragging = false;
                onDragStart.run();
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once disarmed, the rest of the gesture is consumed but ignored.
                if (!longPressArmed) {
                    return true;
                }
                int deltaX = Math.round(event.getRawX() - touchDownX);
                int deltaY = Math.round(event.getRawY() - touchDownY);
                // Before the long press fires, moving past the touch slop abandons the gesture,
                // which also cancels the timer.
                if (!dragging) {
                    int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
                    if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                        resetDrag();
                    }
                    return true;
                }
                if (resizeEdges == 0) {
                    // Keeps the card inside the frame. For example, with a frame 1080 wide, a card
                    // 400 wide, startX 600 and deltaX 200, x becomes clamp(800, 0, 680) = 680.
                    layoutParams.x = clamp(startX + deltaX, 0, displayFrame.width() - layoutParams.width);
                    layoutParams.y = clamp(startY + deltaY, 0, displayFrame.height() - layoutParams.height);
                } else {
                    // Left and top take precedence when both opposite bits are set. Dragging a
                    // left or top edge outward (a negative delta) grows the card.
                    int widthDelta = (resizeEdges & 1) != 0 ? -deltaX
                            : (resizeEdges & 2) != 0 ? deltaX : 0;
                    int heightDelta = (resizeEdges & 4) != 0 ? -deltaY
                            : (resizeEdges & 8) != 0 ? deltaY : 0;
                    layoutParams.width = clamp(startWidth + widthDelta, maxWidth(), displayFrame.width());
                    layoutParams.height = clamp(startHeight + heightDelta, maxHeight(), displayFrame.height());
                    // When resizing from the left or top, the origin shifts by the size change so
                    // the opposite edge stays put. For example, startX 300, startWidth 400 and a
                    // new width of 430 give x = 270.
                    layoutParams.x = clamp(startX + ((resizeEdges & 1) != 0 ? startWidth - layoutParams.width : 0),
                            0, displayFrame.width() - layoutParams.width);
                    layoutParams.y = clamp(startY + ((resizeEdges & 4) != 0 ? startHeight - layoutParams.height : 0),
                            0, displayFrame.height() - layoutParams.height);
                }
                updateLayout();
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger or a cancel restores the start geometry whenever a gesture was
            // armed.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (longPressArmed) {
                    layoutParams.x = startX;
                    layoutParams.y = startY;
                    layoutParams.width = startWidth;
                    layoutParams.height = startHeight;
                    updateLayout();
                }
                resetDrag();
                return true;
            case MotionEvent.ACTION_UP:
                // Position and size are both saved as basis points: the position over the free
                // span, the size over the full frame.
                if (dragging) {
                    boolean positionSaved = store.saveMenuOverlayPosition(songId, displayId, "card",
                            BasisPointMath.toBasisPoints(layoutParams.x, 0, displayFrame.width() - layoutParams.width),
                            BasisPointMath.toBasisPoints(layoutParams.y, 0, displayFrame.height() - layoutParams.height),
                            cardKey);
                    boolean sizeSaved = store.saveOverlaySize(songId, displayId,
                            listMode ? "list" : "card",
                            BasisPointMath.toBasisPoints(layoutParams.width, 0, displayFrame.width()),
                            BasisPointMath.toBasisPoints(layoutParams.height, 0, displayFrame.height()),
                            cardKey);
                    if (!sizeSaved || !positionSaved) {
                        Toast.makeText(context, "位置保存失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                } else if (longPressArmed) {
                    Toast.makeText(context, "长按歌曲信息移动，长按边缘调整大小", Toast.LENGTH_SHORT).show();
                }
                resetDrag();
                return true;
            default:
                // Any other action is consumed only while a gesture is armed.
                return longPressArmed;
        }
    }

    private int dp(int value) {
        return ViewFactory.dpToPx(context, value);
    }

    private int clamp(int value, int min, int max) {
        return BasisPointMath.clamp(value, min, max);
    }

    /**
     * updateViewLayout throws IllegalArgumentException when the view is no longer attached to the
     * window manager. The card then closes itself, so later touches are ignored.
     */
    private void updateLayout() {
        try {
            windowManager.updateViewLayout(layout, layoutParams);
        } catch (IllegalArgumentException ignored) {
            close();
        }
    }
}
