/*
 * Shows card nodes joined by routed connector lines on a canvas that pans and pinch-zooms, and
 * turns drags onto the cards into drop, link and resolver callbacks. All cards sit in one
 * ConnectionLayer child that is scaled and translated from the shared Viewport, so content point x
 * appears at x * scale + offsetX, a mapping that every hit test and overlay reuses. onMeasure
 * sizes the cards, places them with layoutNodes and sizes the layer; onLayout then positions the
 * layer and fits the view once. Connector lines draw under the cards and their end dots over them,
 * and user-moved positions are kept when the node set changes.
 */
package com.lanvevio.jiplus;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Measurement and layout are taken over entirely: onMeasure and onLayout never use FrameLayout's
 * own rules, so the layer's layout params only satisfy addView.
 */
final class CanvasView extends FrameLayout {
    /**
     * Lower bound of every zoom path; the upper bound is 2 for pinch and button zoom and 1.5 for
     * the fit methods.
     */
    private static final float MIN_SCALE = 0.02F;

    /**
     * Called with commit false to preview a hover target during an item drag, and with commit true
     * only on a drop whose preview passed; targetId is null when the pointer is over no card.
     */
    interface DropValidator {
        boolean validateDrop(String itemId, String targetId, boolean commit);
    }

    /**
     * Asked with a null target and commit false before a link drag may start from sourceId, with a
     * hovered card id and commit false to preview, and with commit true only on a drop that passed
     * the preview.
     */
    interface LinkValidator {
        boolean validateLink(String sourceId, String targetId, boolean commit);
    }

    /**
     * Told when a link drag could not be started (target null) or was dropped somewhere invalid
     * other than its own source card.
     */
    interface LinkListener {
        void onLinkFailed(String sourceId, String targetId);
    }

    /**
     * Receives true when an item drag starts and false when it ends; entering or leaving the
     * canvas does not notify it.
     */
    interface HighlightListener {
        void onHighlightChanged(boolean active);
    }

    /**
     * Returns a text for the hovered node, or null when the drag has no target there; the text is
     * shown in the banner and announced, and on a drop a non-null result with commit true means
     * the drop was taken.
     */
    interface TargetResolver {
        String resolveTarget(BoundDeviceRow.DragState state, String hoveredId, boolean commit);
    }

    /**
     * Local state attached to item drags; handleDragEvent recognises the kind of drag from the
     * class of this object.
     */
    static final class ItemDragPayload {
        final String itemId;

        ItemDragPayload(String itemId) {
            this.itemId = itemId;
        }
    }

    /**
     * Local state of a link drag started from an add-step button; sourceId is the card the link
     * leaves from.
     */
    static final class LinkDragPayload {
        final String sourceId;

        LinkDragPayload(String sourceId) {
            this.sourceId = sourceId;
        }
    }

    /**
     * Position and size of one card in content coordinates: x and y are its top-left corner, width
     * is fixed by measureNodes from the id, and height comes from measuring the view.
     */
    static final class NodeEntry {
        final String id;
        final View view;
        final int color;
        float x;
        float y;
        int width;
        int height;

        NodeEntry(String key, View view, int accent) {
            this.id = key;
            this.view = view;
            this.color = accent;
        }
    }

    /**
     * positions holds each node's content position by id, movedIds the ids the user dragged by
     * hand, width and height the view size at the last layout, signature the node ids and sizes at
     * the last measure, and transformSet whether scale and offsets are set so onLayout does not
     * fit them again.
     */
    static final class Viewport {
        final Map<String, PointF> positions = new HashMap<>();
        final Set<String> movedIds = new HashSet<>();
        int width;
        int height;
        int nodeCount;

        /**
         * Screen = content * scale + offset, on both axes.
         */
        float scale = 1f;
        float offsetX;
        float offsetY;
        String signature = "";
        boolean transformSet;
    }

    /**
     * Holds the card views and paints the connectors; the outer view only scales and translates it
     * as a whole, and it draws in content coordinates by translating by minus minX and minY.
     */
    private final class ConnectionLayer extends ViewGroup {
        final Paint linkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();

        ConnectionLayer(Context context) {
            super(context);
            setWillNotDraw(false);
            setClipChildren(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The outer view always measures this layer with EXACTLY specs in measureContent, so
            // the spec sizes are taken as they are.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            layoutNodeViews();
        }

        /**
         * Content coordinates can be negative, while child views are placed from the layer's
         * top-left; shifting each card by minus minX and minY (both zero or below) keeps them
         * inside the layer, and applyTransform adds minX * scale back into the translation.
         */
        void layoutNodeViews() {
            for (NodeEntry node : nodes.values()) {
                node.view.layout(Math.round(node.x - minX), Math.round(node.y - minY),
                        Math.round(node.x - minX) + node.width, Math.round(node.y - minY) + node.height);
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // First pass draws each link's line, arrow and label before the cards, so the cards
            // cover the line where it passes under them.
            canvas.save();
            canvas.translate(-minX, -minY);
            for (Connection link : links) {
                // Links whose source or target card does not exist give null and are skipped.
                ConnectorRouter.RoutedPath routed = computeLinkPath(link);
                if (routed == null) {
                    continue;
                }
                float[] points = routed.points;
                float endX = points[points.length - 2];
                float endY = points[points.length - 1];

                buildSmoothPath(points);

                linkPaint.setStyle(Paint.Style.STROKE);
                linkPaint.setColor(link.color);
                linkPaint.setStrokeWidth(dp(4));
                // Dashed links get an 8dp-on, 6dp-off pattern; the effect is cleared right after
                // so the arrow and later fills are not dashed.
                linkPaint.setPathEffect(link.dashed ? new DashPathEffect(new float[]{dp(8), dp(6)}, 0) : null);
                canvas.drawPath(path, linkPaint);
                linkPaint.setPathEffect(null);

                // For solid links the arrow starts 14dp past the line end along (dx, dy), outside
                // the 13dp end dot painted in the second pass; dashed links start it right at the
                // end.
                float arrowX = endX + routed.dx * dp(link.dashed ? 0 : 14);
                float arrowY = endY + routed.dy * dp(link.dashed ? 0 : 14);
                // The triangle has one corner at the arrow point and its 14dp base 12dp further
                // along (dx, dy); (-dy, dx) is the perpendicular that spreads the base 7dp to each
                // side.
                float tipX = arrowX + routed.dx * dp(12);
                float tipY = arrowY + routed.dy * dp(12);
                linkPaint.setStyle(Paint.Style.FILL);
                path.reset();
                path.moveTo(arrowX, arrowY);
                path.lineTo(tipX - routed.dy * dp(7), tipY + routed.dx * dp(7));
                path.lineTo(tipX + routed.dy * dp(7), tipY - routed.dx * dp(7));
                path.close();
                canvas.drawPath(path, linkPaint);

                if (!link.label.isEmpty()) {
                    // The label sits on the longest segment, which counts as vertical when both
                    // its ends share x. Vertical segments get the label 16dp to their right and
                    // 6dp down; horizontal ones get it centred on the middle and 12dp above.
                    int segmentIndex = routed.longestSegment;
                    boolean vertical = points[segmentIndex] == points[segmentIndex + 2];
                    linkPaint.setTextSize(getResources().getDimension(R.dimen.car_text_secondary));
                    linkPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    float textWidth = linkPaint.measureText(link.label);
                    float labelX = (points[segmentIndex] + points[segmentIndex + 2]) / 2
                            + (vertical ? dp(16) : -textWidth / 2);
                    float labelY = (points[segmentIndex + 1] + points[segmentIndex + 3]) / 2
                            + (vertical ? dp(6) : -dp(12));
                    // A rounded patch in the background colour, 8dp wider and 5dp taller than the
                    // text on each side, masks the line under the label.
                    linkPaint.setColor(getColorRes(R.color.bg));
                    canvas.drawRoundRect(labelX - dp(8), labelY + linkPaint.ascent() - dp(5), labelX + textWidth + dp(8),
                            labelY + linkPaint.descent() + dp(5), dp(6), dp(6), linkPaint);
                    linkPaint.setColor(getColorRes(link.dashed ? R.color.text_secondary : R.color.text));
                    canvas.drawText(link.label, labelX, labelY, linkPaint);
                }
            }
            canvas.restore();
            // Cards are drawn between the two passes, so the endpoint dots below end up on top of
            // the card edges.
            super.dispatchDraw(canvas);
            canvas.save();
            canvas.translate(-minX, -minY);
            for (Connection link : links) {
                ConnectorRouter.RoutedPath routed = computeLinkPath(link);
                if (routed == null) {
                    continue;
                }
                float[] points = routed.points;
                float endX = points[points.length - 2];
                float endY = points[points.length - 1];
                linkPaint.setStyle(Paint.Style.FILL);
                linkPaint.setColor(getColorRes(R.color.card));
                // Each start gets a card-coloured ring around a link-coloured dot, 13dp and 10dp,
                // or 8dp and 5dp for dashed links; dashed links get no dot at their end.
                canvas.drawCircle(points[0], points[1], dp(link.dashed ? 8 : 13), linkPaint);
                linkPaint.setColor(link.color);
                canvas.drawCircle(points[0], points[1], dp(link.dashed ? 5 : 10), linkPaint);
                if (!link.dashed) {
                    linkPaint.setColor(getColorRes(R.color.card));
                    canvas.drawCircle(endX, endY, dp(13), linkPaint);
                    linkPaint.setColor(link.color);
                    canvas.drawCircle(endX, endY, dp(10), linkPaint);
                }
            }
            canvas.restore();
        }

        // 折线拐角处用二次曲线做圆角
        private void buildSmoothPath(float[] points) {
            path.reset();
            path.moveTo(points[0], points[1]);
            // Visits each interior corner; points holds x, y pairs, so i steps by 2 and stops
            // before the last pair, which the closing lineTo reaches.
            for (int i = 2; i < points.length - 2; i += 2) {
                float px = points[i];
                float py = points[i + 1];
                float dax = px - points[i - 2];
                float day = py - points[i - 1];
                float dbx = points[i + 2] - px;
                float dby = points[i + 3] - py;
                float lenA = (float) Math.hypot(dax, day);
                float lenB = (float) Math.hypot(dbx, dby);
                // A corner next to an almost zero-length segment has no usable direction on that
                // side, so it stays sharp.
                if (lenA < 0.01f || lenB < 0.01f) {
                    path.lineTo(px, py);
                    continue;
                }
                // The radius is capped at half the shorter neighbouring segment, so the curves at
                // both ends of one segment never overlap. Example at density 2: segments of 100
                // and 30 px give min(48, 15) = 15, so the line stops 15 px before the corner and
                // the curve ends 15 px into the next segment.
                float radius = Math.min(dp(24), Math.min(lenA, lenB) / 2);
                path.lineTo(px - dax / lenA * radius, py - day / lenA * radius);
                path.quadTo(px, py, px + dbx / lenB * radius, py + dby / lenB * radius);
            }
            path.lineTo(points[points.length - 2], points[points.length - 1]);
        }
    }

    /**
     * Stores the scale and the content point shown at the middle of the view, so it can be
     * restored at another view size. Example: width 1000, offsetX 100, scale 2 gives centerX =
     * (500 - 100) / 2 = 200; applySnapshot at the same width gives back offsetX = 500 - 200 * 2 =
     * 100.
     */
    static final class ViewportSnapshot {
        final float scale;
        final float centerX;
        final float centerY;

        ViewportSnapshot(Viewport v) {
            this.scale = v.scale;
            this.centerX = (v.width / 2f - v.offsetX) / this.scale;
            this.centerY = (v.height / 2f - v.offsetY) / this.scale;
        }
    }

    /**
     * One connector between two node ids. The routed path is cached with the eight position and
     * size values it was routed from, and computeLinkPath routes again only when one of them
     * differs.
     */
    private static final class Connection {
        final String fromId;
        final String toId;
        final String label;
        final int color;
        final float offset;
        final boolean dashed;
        ConnectorRouter.RoutedPath cachedPath;

        float cachedFromX;
        float cachedFromY;
        float cachedFromW;
        float cachedFromH;
        float cachedToX;
        float cachedToY;
        float cachedToW;
        float cachedToH;

        Connection(String fromId, String toId, String label, int color, float offset, boolean dashed) {
            this.fromId = fromId;
            this.toId = toId;
            this.label = label;
            this.color = color;
            this.offset = offset;
            this.dashed = dashed;
        }
    }

    /**
     * Paint for this view's grid and overlays; ConnectionLayer keeps its own paint.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final TwoFingerScaleDetector scaleDetector;

    /**
     * Insertion order matters: layoutNodes, the signature and hit testing all walk the cards in
     * this order.
     */
    private final Map<String, NodeEntry> nodes = new LinkedHashMap<>();
    private final List<Connection> links = new ArrayList<>();

    /**
     * Supplied by the caller; everything written here stays with that object rather than with this
     * view.
     */
    final Viewport viewport;

    /**
     * Set on ACTION_DOWN: true when the press landed on empty canvas, so the canvas takes the
     * gesture and pans.
     */
    private boolean canPan;
    /**
     * Set once a second finger is down and kept until the next ACTION_DOWN, so the finger left
     * after a pinch does not pan.
     */
    private boolean scaling;
    private float touchDownX;
    private float touchDownY;
    private float panStartX;
    private float panStartY;
    /**
     * When true, selectNode ignores every call, so neither taps nor long presses change the
     * selection.
     */
    boolean readOnly;

    /**
     * Set by scheduleFocus and consumed by the next onLayout to bring the selected card into view;
     * applySnapshot clears it.
     */
    private boolean pendingFocus;

    private final int touchSlop;

    /**
     * Top-left of the layer in content coordinates, set by measureContent; always zero or below
     * because its bounds start from the origin.
     */
    private float minX;
    private float minY;
    DropValidator dropValidator;
    HighlightListener highlightListener;
    LinkValidator linkValidator;
    LinkListener linkListener;
    TargetResolver targetResolver;
    Runnable onDragCancelled;
    Runnable onTransformChanged;
    /**
     * Card framed when no valid drop target is being hovered.
     */
    private String selectedId;
    /**
     * Source card of an active link drag; while set, a line is drawn from the middle of its bottom
     * edge to dragX, dragY.
     */
    private String draggingId;
    /**
     * Card hovered by a drag that passed validation; framed instead of the selected card while
     * dragActive is true.
     */
    private String dropTargetId;
    /**
     * Text from the target resolver for the current hover; a non-null value shows the banner.
     */
    private String hoverLabel;
    private boolean dragActive;
    /**
     * View coordinates of the link drag pointer.
     */
    private float dragX;
    private float dragY;
    private final ConnectionLayer connectionLayer;

    CanvasView(Context context, Viewport viewport) {
        super(context);
        this.viewport = viewport;
        setClipChildren(true);
        setBackgroundColor(getColorRes(R.color.bg));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // touchSlop is shared by panning, long-press cancelling and starting link drags, all in
        // pixels.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        connectionLayer = new ConnectionLayer(context);
        // Scaling about the layer's top-left is what the translation in applyTransform assumes.
        connectionLayer.setPivotX(0);
        connectionLayer.setPivotY(0);
        // The 1 by 1 params never size anything: onMeasure and onLayout size the layer themselves.
        addView(connectionLayer, new LayoutParams(1, 1));
        setOnDragListener(this::handleDragEvent);
        // Each pinch step goes to zoomAround, which moves the content under (focusX, focusY) to
        // (x, y) at the new scale.
        scaleDetector = new TwoFingerScaleDetector(touchSlop, dp(16), (factor, focusX, focusY, x, y) -> {
            zoomAround(viewport, factor, focusX, focusY, x, y);
        });
    }

    /**
     * Used for the first layout: fit everything, but never zoom out below 1; in that case scale is
     * set to 1 and the trigger card is put 40dp from the left and 72dp from the top. Without a
     * trigger card the offsets from fitContent stay while the scale jumps to 1.
     */
    private void resetViewport() {
        fitContent();
        if (viewport.scale < 1f) {
            viewport.scale = 1f;
            NodeEntry trigger = nodes.get("trigger");
            if (trigger != null) {
                viewport.offsetX = dp(40) - trigger.x;
                viewport.offsetY = dp(72) - trigger.y;
            }
            applyTransform();
        }
    }

    private boolean hasNodeAt(float x, float y) {
        return nodeIdAt(x, y) != null;
    }

    /**
     * Chooses the handler from the class of the drag's local state; returning false for any other
     * drag, including drags with no local state, tells the framework this view wants no more
     * events from it.
     */
    private boolean handleDragEvent(View canvasView, DragEvent event) {
        if (event.getLocalState() instanceof BoundDeviceRow.DragState) {
            return handleResolverDrag(event, (BoundDeviceRow.DragState) event.getLocalState());
        }
        if (event.getLocalState() instanceof LinkDragPayload) {
            return handleLinkDrag(event, (LinkDragPayload) event.getLocalState());
        }
        if (event.getLocalState() instanceof ItemDragPayload) {
            if (dropValidator == null) {
                return false;
            }
            String itemId = ((ItemDragPayload) event.getLocalState()).itemId;
            String targetId = nodeIdAt(event.getX(), event.getY());
            // Start of the drag: lights up the canvas through highlightListener and returns true
            // so later events of this drag arrive.
            if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                this.dragActive = true;
                if (highlightListener != null) {
                    highlightListener.onHighlightChanged(true);
                }
                return true;
            }
            if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED
                    || event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                this.dragActive = true;
                // Preview only: the hovered card is framed while validateDrop with commit false
                // accepts it, otherwise no card is framed.
                this.dropTargetId = dropValidator.validateDrop(itemId, targetId, false) ? targetId : null;
                invalidate();
                return true;
            }
            if (event.getAction() == DragEvent.ACTION_DROP) {
                // The drop is checked again without committing, and only a passing check leads to
                // the committing call; overlay state is cleared before that call either way.
                boolean valid = dropValidator.validateDrop(itemId, targetId, false);
                this.dropTargetId = null;
                this.dragActive = false;
                invalidate();
                return valid && dropValidator.validateDrop(itemId, targetId, true);
            }
            if (event.getAction() == DragEvent.ACTION_DRAG_EXITED
                    || event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                this.dropTargetId = null;
                this.dragActive = false;
                // EXITED only clears the frame; the highlight is switched off only when the whole
                // drag ENDS.
                if (event.getAction() == DragEvent.ACTION_DRAG_ENDED && highlightListener != null) {
                    highlightListener.onHighlightChanged(false);
                }
                invalidate();
            }
            return true;
        }
        return false;
    }

    /**
     * Scales by factor within MIN_SCALE..2 and moves the content that was at (focusX, focusY) to
     * (px, py). Example: scale 1, offsetX 0, focus 100, px 100, factor 2 gives offsetX = 100 - 100
     * * 2 = -100, so content x 100 lands at 100 * 2 - 100 = 100. The factor is recomputed after
     * clamping, so offsets match the applied scale at a bound.
     */
    private void zoomAround(Viewport viewport, float factor, float focusX, float focusY, float px, float py) {
        float previous = viewport.scale;
        float nextValue = Math.max(MIN_SCALE, Math.min(2f, previous * factor));
        float zoomFactor = nextValue / previous;
        viewport.offsetX = px - (focusX - viewport.offsetX) * zoomFactor;
        viewport.offsetY = py - (focusY - viewport.offsetY) * zoomFactor;
        viewport.scale = nextValue;
        viewport.transformSet = true;
        applyTransform();
    }

    /**
     * Badge footer tap: select the card first, then run the caller's action.
     */
    private void selectAndRunSecondary(String id, Runnable onClick, View view) {
        selectNode(id);
        onClick.run();
    }

    private void selectAndRunCard(String id, Runnable onClick, View view) {
        selectNode(id);
        onClick.run();
    }

    private void selectAndRunAddStep(String id, Runnable onClick, View view) {
        selectNode(id);
        onClick.run();
    }

    /**
     * Touch handler for an add-step button; the arrays carry per-button state between calls. It
     * returns false until a link drag has been started or refused, letting the button handle its
     * own press and click; after that it returns true, so lifting the finger does not also count
     * as a click.
     */
    private boolean handleConnectorTouch(float[] downPoint, boolean[] startedDrag, boolean[] dragFailed, String id,
            View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downPoint[0] = event.getRawX();
            downPoint[1] = event.getRawY();
            startedDrag[0] = false;
            dragFailed[0] = false;
        }
        // Only the first move beyond touchSlop acts; after that startedDrag or dragFailed blocks
        // further attempts until the next ACTION_DOWN.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !startedDrag[0] && !dragFailed[0]
                && Math.hypot(event.getRawX() - downPoint[0], event.getRawY() - downPoint[1]) > touchSlop) {
            // The validator is asked, with a null target, whether a link may leave this card at
            // all.
            if (linkValidator != null && linkValidator.validateLink(id, null, false)) {
                ClipData data = ClipData.newPlainText("吉+动作连线", id);
                Object payload = new LinkDragPayload(id);
                // startDragAndDrop exists from API 24, earlier versions use startDrag; the
                // LinkDragPayload travels as local state, which is how handleDragEvent recognises
                // a link drag.
                startedDrag[0] = Build.VERSION.SDK_INT >= 24
                        ? view.startDragAndDrop(data, new View.DragShadowBuilder(view), payload, 0)
                        : view.startDrag(data, new View.DragShadowBuilder(view), payload, 0);
                // A drag the system refused is reported through linkListener with a null target.
                if (!startedDrag[0]) {
                    dragFailed[0] = true;
                    view.setPressed(false);
                    if (linkListener != null) {
                        linkListener.onLinkFailed(id, null);
                    }
                }
            } else {
                // When linking is refused, or no validator is set, the gesture is given up and
                // onDragCancelled is told.
                dragFailed[0] = true;
                view.setPressed(false);
                if (onDragCancelled != null) {
                    onDragCancelled.run();
                }
            }
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Clears the pressed look whether or not a drag happened.
            view.setPressed(false);
        }
        return startedDrag[0] || dragFailed[0];
    }

    /**
     * Bounds of all cards plus 60dp on each side, always including the region from the origin to
     * 50dp, 50dp; the layer is measured to exactly that size. Example at density 1, one card at
     * (-100, 20) sized 300 by 200: minX = -160, minY = -40, maxX = 260, maxY = 280, so the layer
     * is 420 by 320.
     */
    private void measureContent() {
        minX = 0;
        minY = 0;
        float maxX = dp(50);
        float maxY = dp(50);
        for (NodeEntry node : nodes.values()) {
            minX = Math.min(minX, node.x - dp(60));
            minY = Math.min(minY, node.y - dp(60));
            maxX = Math.max(maxX, node.x + node.width + dp(60));
            maxY = Math.max(maxY, node.y + node.height + dp(60));
        }
        connectionLayer.measure(MeasureSpec.makeMeasureSpec((int) Math.ceil(maxX - minX), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) Math.ceil(maxY - minY), MeasureSpec.EXACTLY));
    }

    /**
     * Card widths are fixed by id (280, 340, 390 or 380 dp); the height is whatever the view needs
     * at that width, and layoutNodes uses it for spacing.
     */
    private void measureNodes() {
        for (NodeEntry node : nodes.values()) {
            int width = dp(node.id.equals("unknown") ? 280
                    : node.id.equals("trigger") ? 340
                    : node.id.equals("conditions") || node.id.equals("branches") ? 390 : 380);
            node.width = width;
            node.view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            node.height = node.view.getMeasuredHeight();
        }
    }

    /**
     * Maps a view coordinate back into content space and returns the last card containing it in
     * map order, or null when no card is hit.
     */
    private String nodeIdAt(float screenX, float screenY) {
        float x = (screenX - viewport.offsetX) / viewport.scale;
        float y = (screenY - viewport.offsetY) / viewport.scale;
        String result = null;
        for (NodeEntry node : nodes.values()) {
            if (x >= node.x && x <= node.x + node.width && y >= node.y && y <= node.y + node.height) {
                result = node.id;
            }
        }
        return result;
    }

    /**
     * Re-layout used while a card is dragged: the bounds can change, so the layer is re-measured
     * and re-laid out and the transform reapplied, since minX and minY feed the translation, all
     * without a full requestLayout.
     */
    private void relayout() {
        measureContent();
        connectionLayer.layout(0, 0, connectionLayer.getMeasuredWidth(), connectionLayer.getMeasuredHeight());
        connectionLayer.layoutNodeViews();
        applyTransform();
        connectionLayer.invalidate();
    }

    /**
     * Moves the view, not the scale, so the selected card lies in a frame inset 24dp at the sides,
     * 64dp at the top and 104dp at the bottom, shifting only as far as needed. Example in px:
     * frame right 976, card at visual x 950 with width 100 gives offsetX += 976 - 950 - 100 = -74.
     */
    private void centerOnSelected() {
        NodeEntry node = nodes.get(selectedId);
        if (node == null) {
            return;
        }
        float left = dp(24);
        float right = getWidth() - dp(24);
        float top = dp(64);
        float bottom = getHeight() - dp(104);
        float visualX = node.x * viewport.scale + viewport.offsetX;
        float visualY = node.y * viewport.scale + viewport.offsetY;
        float visualW = node.width * viewport.scale;
        float visualH = node.height * viewport.scale;
        if (visualW > right - left) {
            // 比可视区更宽时居中
            viewport.offsetX += (left + right) / 2 - (visualX + visualW / 2);
        } else if (visualX < left) {
            viewport.offsetX += left - visualX;
        } else if (visualX + visualW > right) {
            viewport.offsetX += right - visualX - visualW;
        }
        if (visualH > bottom - top) {
            viewport.offsetY += (top + bottom) / 2 - (visualY + visualH / 2);
        } else if (visualY < top) {
            viewport.offsetY += top - visualY;
        } else if (visualY + visualH > bottom) {
            viewport.offsetY += bottom - visualY - visualH;
        }
        applyTransform();
    }

    /**
     * Returns the route for a link, or null when either end card is missing. The cache check
     * compares exact values, so any move or resize of either card, including during a card drag,
     * leads to a fresh ConnectorRouter.route call.
     */
    private ConnectorRouter.RoutedPath computeLinkPath(Connection link) {
        NodeEntry from = nodes.get(link.fromId);
        NodeEntry to = nodes.get(link.toId);
        if (from == null || to == null) {
            return null;
        }
        boolean cacheValid = link.cachedPath != null && link.cachedFromX == from.x && link.cachedFromY == from.y
                && link.cachedFromW == from.width && link.cachedFromH == from.height && link.cachedToX == to.x
                && link.cachedToY == to.y && link.cachedToW == to.width && link.cachedToH == to.height;
        if (!cacheValid) {
            link.cachedFromX = from.x;
            link.cachedFromY = from.y;
            link.cachedFromW = from.width;
            link.cachedFromH = from.height;
            link.cachedToX = to.x;
            link.cachedToY = to.y;
            link.cachedToW = to.width;
            link.cachedToH = to.height;
            link.cachedPath = ConnectorRouter.route(
                link.cachedFromX, link.cachedFromY, link.cachedFromW, link.cachedFromH,
                    link.cachedToX, link.cachedToY, link.cachedToW, link.cachedToH,
                link.offset, link.dashed, dp(32));
        }
        return link.cachedPath;
    }

    /**
     * The only place the layer's transform is set. With pivot 0 the layer maps its own x = content
     * x - minX to offsetX + minX * scale + (x - minX) * scale = x * scale + offsetX, the mapping
     * used by every hit test and overlay. It invalidates this view because the overlays read the
     * viewport directly, then notifies onTransformChanged.
     */
    private void applyTransform() {
        connectionLayer.setScaleX(viewport.scale);
        connectionLayer.setScaleY(viewport.scale);
        connectionLayer.setTranslationX(viewport.offsetX + minX * viewport.scale);
        connectionLayer.setTranslationY(viewport.offsetY + minY * viewport.scale);
        invalidate();
        if (onTransformChanged != null) {
            onTransformChanged.run();
        }
    }

    /**
     * Like zoomAround, but keeps the content under the pivot in place: scale 1, offsetX 0 and
     * pivot 500 zoomed to 2 gives offsetX = 500 - 500 * 2 = -500, and content x 500 still shows at
     * 500.
     */
    private void zoomTo(float targetScale, float pivotX, float pivotY) {
        float previous = viewport.scale;
        float nextValue = Math.max(MIN_SCALE, Math.min(2f, targetScale));
        float factor = nextValue / previous;
        viewport.offsetX = pivotX - (pivotX - viewport.offsetX) * factor;
        viewport.offsetY = pivotY - (pivotY - viewport.offsetY) * factor;
        viewport.scale = nextValue;
        viewport.transformSet = true;
        applyTransform();
    }

    /**
     * Drag whose local state is a BoundDeviceRow.DragState; the resolver's text both marks a valid
     * hover and fills the banner.
     */
    private boolean handleResolverDrag(DragEvent event, BoundDeviceRow.DragState state) {
        if (targetResolver == null) {
            return false;
        }
        String hoveredId = nodeIdAt(event.getX(), event.getY());
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                // The enter event carries no position; the target is resolved on the next
                // LOCATION event.
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                String label = targetResolver.resolveTarget(state, hoveredId, false);
                // Announces only when the text changes, so moving within one card does not repeat
                // it.
                if (label != null && !label.equals(hoverLabel)) {
                    announceForAccessibility(label);
                }
                hoverLabel = label;
                // The hovered card is framed only while the resolver returns text for it.
                dropTargetId = label == null ? null : hoveredId;
                dragActive = true;
                invalidate();
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DROP:
                // EXITED and ENDED just clear the banner and frame and report true; a DROP is
                // accepted only if the committing resolve returns text.
                boolean handled = event.getAction() != DragEvent.ACTION_DROP
                        || targetResolver.resolveTarget(state, hoveredId, true) != null;
                hoverLabel = null;
                dropTargetId = null;
                dragActive = false;
                invalidate();
                return handled;
            default:
                return true;
        }
    }

    /**
     * Card background: fill colour, corner radius and a 1px border in the stroke colour.
     */
    static GradientDrawable createRoundedBackground(int fillColor, int strokeColor, float radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(radius);
        background.setStroke(1, strokeColor);
        return background;
    }

    /**
     * Ends the link rubber line and the drop frame; the selection is kept.
     */
    private void clearDragState() {
        draggingId = null;
        dropTargetId = null;
        dragActive = false;
        invalidate();
    }

    /**
     * Looks the colour resource up without a theme.
     */
    private int getColorRes(int colorResId) {
        return getResources().getColor(colorResId);
    }

    /**
     * Link drag: draggingId and dragX, dragY drive the rubber line drawn in dispatchDraw, and
     * dropTargetId frames a card only if linkValidator previews it as a valid end.
     */
    private boolean handleLinkDrag(DragEvent event, LinkDragPayload payload) {
        if (linkValidator == null) {
            return false;
        }
        String targetId = nodeIdAt(event.getX(), event.getY());
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                draggingId = payload.sourceId;
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_LOCATION:
                // Set again on every move because EXITED clears it, so the line reappears when the
                // pointer comes back.
                draggingId = payload.sourceId;
                dragX = event.getX();
                dragY = event.getY();
                dropTargetId = targetId != null && linkValidator.validateLink(payload.sourceId, targetId, false)
                        ? targetId : null;
                dragActive = true;
                invalidate();
                return true;
            case DragEvent.ACTION_DROP:
                // Dropping on empty canvas or an invalid card fails; linkListener hears of it
                // unless the drop landed back on the source card.
                boolean valid = targetId != null && linkValidator.validateLink(payload.sourceId, targetId, false);
                clearDragState();
                if (!valid) {
                    if (!payload.sourceId.equals(targetId) && linkListener != null) {
                        linkListener.onLinkFailed(payload.sourceId, targetId);
                    }
                    return false;
                }
                // Only a drop that passed the preview reaches the committing call, whose result
                // becomes the drop result.
                return linkValidator.validateLink(payload.sourceId, targetId, true);
            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_EXITED:
                clearDragState();
                return true;
            default:
                return true;
        }
    }

    /**
     * Places the fixed cards by id in two arrangements, with and without a branches card, then
     * chains step cards to the right of their predecessors, then lets saved positions win. It
     * requires cards with ids trigger, conditions, then, else and unknown, reads heights set by
     * measureNodes, and throws a NullPointerException if one of those cards is missing.
     */
    private void layoutNodes() {
        // 第一步：按主路径主干位置定位
        NodeEntry conditions = nodes.get("conditions");
        NodeEntry thenNode = nodes.get("then");
        NodeEntry elseNode = nodes.get("else");
        NodeEntry trigger = nodes.get("trigger");
        NodeEntry unknown = nodes.get("unknown");
        NodeEntry branches = nodes.get("branches");

        thenNode.x = dp(branches == null ? 1080 : 1630);
        thenNode.y = dp(50);
        // With branches: each branch-if card is stacked under the branches card in its column, its
        // actions card sits on the same row at 1630dp, and its else card, if any, 70dp below the
        // taller of the two; rows are 110dp apart and the then card goes below the last row.
        if (branches != null) {
            branches.x = dp(1080);
            branches.y = dp(40);
            float branchY = branches.y + branches.height + dp(110);
            for (NodeEntry node : nodes.values()) {
                if (!node.id.startsWith("branch-if:")) {
                    continue;
                }
                // The branch key is the part of the branch-if id after its prefix; the matching
                // actions and else cards are found by that key.
                NodeEntry target = nodes.get(BranchNodes.BRANCH_ACTIONS_PREFIX + node.id.substring(BranchNodes.BRANCH_IF_PREFIX.length()));
                node.x = branches.x;
                node.y = branchY;
                if (target != null) {
                    target.x = dp(1630);
                    target.y = branchY;
                }
                NodeEntry fallback = nodes.get(BranchNodes.BRANCH_ELSE_PREFIX + node.id.substring(BranchNodes.BRANCH_IF_PREFIX.length()));
                branchY += Math.max(node.height, target == null ? 0 : target.height);
                if (fallback != null) {
                    fallback.x = dp(1630);
                    fallback.y = branchY + dp(70);
                    branchY = fallback.y + fallback.height;
                }
                branchY += dp(110);
            }
            // With branches, conditions and else get their own column at 490dp, independent of the
            // branch rows.
            thenNode.y = branchY;
            conditions.x = dp(490);
            conditions.y = dp(160);
            elseNode.x = conditions.x;
            elseNode.y = conditions.y + conditions.height + dp(160);
        } else {
            // Without branches: else goes 120dp below then, and conditions is centred on the span
            // from then's top to else's bottom, never above 40dp. Example at density 1: then at y
            // 50 with height 200 puts else at 370; with else height 100 and conditions height 120,
            // conditions.y = max(40, (50 + 470) / 2 - 60) = 200.
            elseNode.x = dp(1080);
            elseNode.y = thenNode.y + thenNode.height + dp(120);
            conditions.x = dp(490);
            conditions.y = Math.max(dp(40), (thenNode.y + elseNode.y + elseNode.height) / 2 - conditions.height / 2f);
        }
        // trigger is centred vertically on conditions in the leftmost column; unknown goes below
        // whichever of conditions (by 110dp) or else (by 40dp) ends lower, centred under
        // conditions, except with branches, where it goes under trigger's column 110dp below else.
        trigger.x = dp(30);
        trigger.y = conditions.y + conditions.height / 2f - trigger.height / 2f;
        unknown.x = conditions.x + (conditions.width - unknown.width) / 2f;
        unknown.y = Math.max(conditions.y + conditions.height + dp(110), elseNode.y + elseNode.height + dp(40));
        if (branches != null) {
            unknown.x = trigger.x;
            unknown.y = elseNode.y + elseNode.height + dp(110);
        }

        // 第二步：先排步骤节点（THEN/ELSE 链内）
        for (NodeEntry node : nodes.values()) {
            // Step 0 follows the card whose id is the path itself and later steps follow the
            // previous step, 100dp to its right on the same row. The predecessor is read as it
            // stands now, so it must come earlier in map order, and saved positions, applied only
            // in the next loop, are not followed; a step without a predecessor card keeps its old
            // position.
            if (!node.id.startsWith("action-step/")) {
                continue;
            }
            String path = RuleText.pathOf(node.id);
            int index = RuleText.stepIndex(node.id);
            NodeEntry previous = nodes.get(index == 0 ? path : RuleText.stepId(path, index - 1));
            if (previous != null) {
                node.x = previous.x + previous.width + dp(100);
                node.y = previous.y;
            }
        }

        // 所有节点统一应用 viewport 位置覆盖（含步骤节点）
        for (NodeEntry node : nodes.values()) {
            // A saved position replaces the computed one; a card without one records its computed
            // position, so after the first pass each card has an entry and only onMeasure's
            // signature check removes unmoved ones again.
            PointF positioned = viewport.positions.get(node.id);
            if (positioned != null) {
                node.x = positioned.x;
                node.y = positioned.y;
            } else {
                viewport.positions.put(node.id, new PointF(node.x, node.y));
            }
        }
    }

    /**
     * Rounds to whole pixels, so dp values used in layout and drawing are integers.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Fits the bounding box of the given cards, skipping ids with no card and doing nothing if
     * none exist. Scale uses 40dp side margins and leaves out 180dp of height, clamped to
     * MIN_SCALE..1.5; if both extents are zero the ratios are infinite and the scale ends at 1.5,
     * and a view narrower than 80dp gives MIN_SCALE. The box is centred horizontally and, 50dp
     * down, within the height less 150dp.
     */
    void fitToNodes(String... ids) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        boolean found = false;
        for (String id : ids) {
            NodeEntry n = nodes.get(id);
            if (n == null) continue;
            minX = Math.min(minX, n.x);
            minY = Math.min(minY, n.y);
            maxX = Math.max(maxX, n.x + n.width);
            maxY = Math.max(maxY, n.y + n.height);
            found = true;
        }
        if (!found) return;
        Viewport v = viewport;
        v.scale = Math.max(MIN_SCALE, Math.min(1.5f, Math.min((getWidth() - dp(80)) / (maxX - minX), (getHeight() - dp(180)) / (maxY - minY))));
        v.offsetX = (getWidth() - (maxX - minX) * v.scale) / 2 - minX * v.scale;
        v.offsetY = dp(50) + (getHeight() - dp(150) - (maxY - minY) * v.scale) / 2 - minY * v.scale;
        v.transformSet = true;
        applyTransform();
    }

    /**
     * Same action for body and badge taps.
     */
    void addCard(String id, String title, View body, String badge, int color, Runnable onClick) {
        buildCard(id, title, body, badge, color, onClick, onClick);
    }

    /**
     * Builds one card and registers it as a node; addAddStepButton can only extend cards built
     * here. unknown gets neither header nor footer; trigger, conditions and branch-if cards get a
     * solid header in the card colour with white title and icon, other cards a tint of it.
     */
    void buildCard(String id, String title, View body, String badge, int color, Runnable onBodyClick, Runnable onBadgeClick) {
        final String key = id;
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createRoundedBackground(getColorRes(R.color.card), color, dp(18)));
        card.setClipToOutline(true);

        boolean disconnected = key.equals("unknown");
        boolean colorHeader = key.equals("trigger") || key.equals("conditions") || key.startsWith("branch-if:");

        if (!disconnected) {
            LinearLayout header = new LinearLayout(getContext());
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(22), dp(13), dp(22), dp(13));
            // Keeps the colour's RGB and sets alpha to 0x18, about 9 percent, for a light tint.
            header.setBackgroundColor(colorHeader ? color : 0x18000000 | (0x00FFFFFF & color));
            if (!key.equals("trigger")) {
                // trigger gets no icon; conditions, branches and branch-if cards get the logic
                // icon and the rest the play icon.
                String iconKey = key.equals("conditions") || key.equals("branches") || key.startsWith("branch-if:") ? "logic" : "play";
                header.addView(CardViews.createIconView(getContext(), iconKey, colorHeader ? Color.WHITE : color, 34));
            }
            // Title colour: white on solid headers, the card colour for then and else, the normal
            // text colour otherwise.
            TextView titleView = createLabel(title, R.dimen.car_text_card_title, colorHeader ? Color.WHITE : (key.equals("then") || key.equals("else") ? color : getColorRes(R.color.text)), true);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (!key.equals("trigger")) titleLp.leftMargin = dp(16);
            header.addView(titleView, titleLp);
            card.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.setMargins(dp(22), dp(disconnected ? 18 : 22), dp(22), dp(disconnected ? 18 : 20));
        card.addView(body, bodyLp);

        // An empty badge adds no footer; badge must not be null because isEmpty is called on it.
        if (!disconnected && !badge.isEmpty()) {
            View divider = new View(getContext());
            divider.setBackgroundColor(getColorRes(R.color.line));
            LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            divLp.setMargins(dp(22), 0, dp(22), 0);
            card.addView(divider, divLp);
            TextView footer = createLabel(badge, R.dimen.car_text_secondary, getColorRes(R.color.text_secondary), false);
            footer.setGravity(Gravity.CENTER);
            footer.setPadding(dp(12), dp(13), dp(12), dp(13));
            footer.setMinimumHeight(dp(52));
            footer.setOnClickListener(v -> selectAndRunSecondary(key, onBadgeClick, v));
            card.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        card.setClickable(true);
        card.setFocusable(true);
        card.setOnClickListener(v -> selectAndRunCard(key, onBodyClick, v));
        // The touch listener below captures this entry and moves it directly.
        final NodeEntry node = new NodeEntry(key, card, color);
        nodes.put(key, node);
        // Once in the layer, layoutNodeViews places the card from the entry's content position.
        connectionLayer.addView(card);

        // 长按后拖动移动节点，否则拖动平移画布
        card.setOnTouchListener(new OnTouchListener() {
            // Per-card gesture state: raw start point, node and viewport positions at ACTION_DOWN,
            // and whether the finger moved past slop, the long press fired, and the long-press
            // timer is still armed.
            float viewStartX, viewStartY, downX, downY;
            float nodeStartX, nodeStartY;
            boolean moved, longPressed, armed;
            final Runnable longPressAction = () -> beginLongPress(key, card);

            private void beginLongPress(String id, LinearLayout p) {
                // The timer can still fire after a move or cancel, so both flags are checked
                // before lifting the card.
                if (!armed || moved) return;
                longPressed = true;
                selectNode(id);
                p.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // Lowered opacity marks the card as lifted until cancelLongPress restores it.
                p.setAlpha(0.80f);
            }

            void cancelLongPress() {
                armed = false;
                card.removeCallbacks(longPressAction);
                card.setAlpha(1f);
            }

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Claiming ACTION_DOWN makes the card receive the moves; the canvas only takes
                // them once two fingers are down, which sends ACTION_CANCEL here.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = e.getRawX(); downY = e.getRawY();
                    nodeStartX = node.x;
                    nodeStartY = node.y;
                    viewStartX = viewport.offsetX; viewStartY = viewport.offsetY;
                    moved = false; longPressed = false; armed = true;
                    card.postDelayed(longPressAction, ViewConfiguration.getLongPressTimeout());
                    return true;
                }
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    // Moving past slop before the timer fires cancels the long press, so the
                    // gesture becomes a pan.
                    if (Math.hypot(dx, dy) > touchSlop) {
                        moved = true;
                        if (!longPressed) card.removeCallbacks(longPressAction);
                    }
                    if (moved) {
                        if (longPressed) {
                            // Raw finger movement divided by scale gives content movement; the
                            // position is clamped to plus or minus 12000dp and stored both as a
                            // position and as moved, so it survives the signature reset in
                            // onMeasure.
                            node.x = Math.max(-dp(12000), Math.min(dp(12000), nodeStartX + dx / viewport.scale));
                            node.y = Math.max(-dp(12000), Math.min(dp(12000), nodeStartY + dy / viewport.scale));
                            viewport.positions.put(key, new PointF(node.x, node.y));
                            viewport.movedIds.add(key);
                            relayout();
                        } else {
                            // Panning from a card uses raw screen deltas against the offsets
                            // captured at ACTION_DOWN.
                            viewport.offsetX = viewStartX + dx;
                            viewport.offsetY = viewStartY + dy;
                            viewport.transformSet = true;
                            applyTransform();
                        }
                    }
                    return true;
                }
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Only a tap that neither moved nor turned into a long press counts as a
                    // click.
                    boolean fire = !moved && !longPressed;
                    cancelLongPress();
                    if (fire) v.performClick();
                    return true;
                }
                if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) { cancelLongPress(); return true; }
                return false;
            }
        });
    }

    /**
     * Appends a tappable, draggable exit row to an existing card; with no card for nodeId nothing
     * is added. Tapping selects the card and runs onClick, while dragging past slop starts a link
     * drag through handleConnectorTouch. The cast to LinearLayout holds for cards made by
     * buildCard.
     */
    void addAddStepButton(String nodeId, Runnable onClick) {
        NodeEntry owner = nodes.get(nodeId);
        if (owner == null) return;
        TextView add = createLabel("●  添加下一步", R.dimen.car_text_secondary, owner.color, true);
        add.setGravity(Gravity.CENTER);
        add.setPadding(dp(12), dp(12), dp(12), dp(12));
        add.setMinimumHeight(dp(56));
        add.setContentDescription("连线出口 " + nodeId);
        add.setOnClickListener(v -> selectAndRunAddStep(nodeId, onClick, v));

        // One set of arrays per button keeps its gesture state across touch events.
        final float[] downPoint = new float[2];
        final boolean[] startedDrag = new boolean[1];
        final boolean[] dragFailed = new boolean[1];
        add.setOnTouchListener((view, event) -> {
            return handleConnectorTouch(downPoint, startedDrag, dragFailed, nodeId, view, event);
        });
        ((LinearLayout) owner.view).addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Zooms to scale 1 about the view centre.
     */
    void resetZoom() {
        zoomTo(1f, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Restores a snapshot against the size stored at the last layout and cancels a pending focus
     * so the restored view is not moved again; null is ignored.
     */
    void applySnapshot(ViewportSnapshot snap) {
        if (snap == null) return;
        viewport.scale = snap.scale;
        viewport.offsetX = viewport.width / 2f - snap.centerX * viewport.scale;
        viewport.offsetY = viewport.height / 2f - snap.centerY * viewport.scale;
        viewport.transformSet = true;
        pendingFocus = false;
        applyTransform();
    }

    /**
     * Defers centring on the selected card to the next onLayout, when the view size is known.
     */
    void scheduleFocus() {
        pendingFocus = true;
        requestLayout();
    }

    /**
     * Ignored in read-only mode.
     */
    void selectNode(String id) {
        if (!readOnly) {
            selectedId = id;
            invalidate();
        }
    }

    TextView createLabel(String text, int sizeResId, int color, boolean bold) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        MenuRowStyler.applyTextSize(textView, sizeResId);
        CardViews.setTextColorPair(textView, color);
        if (bold) textView.setTypeface(null, Typeface.BOLD);
        return textView;
    }

    ViewportSnapshot saveViewport() {
        return new ViewportSnapshot(viewport);
    }

    /**
     * Multiplies the current scale about the view centre; zoomTo clamps the result.
     */
    void zoomBy(float factor) {
        zoomTo(viewport.scale * factor, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Forgets every saved and moved position; the requested layout pass then recomputes every
     * default position, because layoutNodes finds no entries to restore.
     */
    void clearPositions() {
        viewport.movedIds.clear();
        viewport.positions.clear();
        requestLayout();
    }

    /**
     * Links are only stored here; routing happens when the layer draws, and a link whose ends have
     * no cards is not drawn.
     */
    void addLink(String fromId, String toId, String label, int color, float offset, boolean dashed) {
        links.add(new Connection(fromId, toId, label, color, offset, dashed));
    }

    /**
     * Fits all cards with 40dp margins plus 45dp top and 100dp bottom reserves, scale clamped to
     * MIN_SCALE..1.5; does nothing until cards exist and the view has a size. Example at density 1
     * in a 1000 by 800 view: content 1840 by 500 gives scale min(920 / 1840, 575 / 500) = 0.5, and
     * with minX 0, offsetX = (1000 - 920) / 2 = 40.
     */
    void fitContent() {
        if (nodes.isEmpty() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (NodeEntry node : nodes.values()) {
            minX = Math.min(minX, node.x);
            minY = Math.min(minY, node.y);
            maxX = Math.max(maxX, node.x + node.width);
            maxY = Math.max(maxY, node.y + node.height);
        }
        float topPadding = dp(45);
        float padding = dp(40);
        float bottomPadding = dp(100);
        // At least 1 so a zero extent cannot divide by zero.
        float contentWidth = Math.max(1f, maxX - minX);
        float contentHeight = Math.max(1f, maxY - minY);
        viewport.scale = Math.max(MIN_SCALE, Math.min(1.5f,
                Math.min((getWidth() - padding * 2) / contentWidth,
                        (getHeight() - padding * 2 - topPadding - bottomPadding) / contentHeight)));
        viewport.offsetX = (getWidth() - contentWidth * viewport.scale) / 2f - minX * viewport.scale;
        viewport.offsetY = topPadding + (getHeight() - topPadding - bottomPadding - contentHeight * viewport.scale) / 2f
                - minY * viewport.scale;
        viewport.transformSet = true;
        applyTransform();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The dot grid starts at offset modulo 30dp, so it follows panning but keeps its spacing
        // at any zoom.
        paint.setColor(getColorRes(R.color.line));
        float grid = dp(30);
        for (float x = viewport.offsetX % grid; x < getWidth(); x += grid) {
            for (float y = viewport.offsetY % grid; y < getHeight(); y += grid) {
                canvas.drawCircle(x, y, dp(1), paint);
            }
        }
        // The layer, with cards and connectors, draws between the grid and the overlays.
        super.dispatchDraw(canvas);
        // Hover banner with the resolver's text, ellipsized to fit the width.
        if (hoverLabel != null) {
            paint.setColor(0xEE234838);
            canvas.drawRoundRect(dp(12), dp(72), getWidth() - dp(12), dp(128), dp(12), dp(12), paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(dp(18));
            String clipped = TextUtils.ellipsize(hoverLabel, new TextPaint(paint),
                    Math.max(1, getWidth() - dp(56)), TextUtils.TruncateAt.END).toString();
            canvas.drawText(clipped, dp(28), dp(107), paint);
        }
        if (draggingId != null) {
            NodeEntry source = nodes.get(draggingId);
            if (source != null) {
                // The rubber line starts at the middle of the source card's bottom edge, mapped to
                // the screen, and ends at the last drag location.
                float startX = (source.x + source.width / 2f) * viewport.scale + viewport.offsetX;
                float startY = (source.y + source.height) * viewport.scale + viewport.offsetY;
                paint.setColor(source.color);
                paint.setStrokeWidth(dp(4));
                canvas.drawLine(startX, startY, dragX, dragY, paint);
            }
        }
        // && binds tighter than ||: a valid drop target is framed while a drag is active,
        // otherwise the selected card, if any.
        if (dragActive && dropTargetId != null || selectedId != null) {
            NodeEntry target = nodes.get(dragActive && dropTargetId != null ? dropTargetId : selectedId);
            if (target != null) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(4));
                paint.setColor(target.color);
                canvas.drawRoundRect(target.x * viewport.scale + viewport.offsetX, target.y * viewport.scale + viewport.offsetY,
                        (target.x + target.width) * viewport.scale + viewport.offsetX,
                        (target.y + target.height) * viewport.scale + viewport.offsetY, dp(16), dp(16), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event reaches the pinch detector first, including those that end at cards, so two
        // fingers zoom even over cards.
        scaleDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A press on empty canvas is intercepted at once and pans; a press on a card goes to the
        // card, whose own listener pans or moves it. The pan start recorded here is what
        // onTouchEvent measures moves from.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            canPan = !hasNodeAt(event.getX(), event.getY());
            scaling = false;
            touchDownX = event.getX();
            touchDownY = event.getY();
            panStartX = viewport.offsetX;
            panStartY = viewport.offsetY;
        }
        // Once two fingers are down the canvas takes the gesture from any card, which receives
        // ACTION_CANCEL.
        if (scaleDetector.isMultiTouch()) {
            scaling = true;
            return true;
        }
        return canPan;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector.isMultiTouch()) {
            scaling = true;
        }
        // Pans by total movement since ACTION_DOWN, not per event, and stops for the rest of the
        // gesture once a second finger appears.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaling) {
            viewport.offsetX = panStartX + event.getX() - touchDownX;
            viewport.offsetY = panStartY + event.getY() - touchDownY;
            applyTransform();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Routed through performClick so accessibility services see the tap.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The layer is placed at its measured size; onMeasure has already measured it.
        connectionLayer.layout(0, 0, connectionLayer.getMeasuredWidth(), connectionLayer.getMeasuredHeight());
        connectionLayer.layoutNodeViews();
        // Keeps the content centre fixed when the view is resized after a transform was set:
        // growing from 1000 to 1200 wide adds 100 to offsetX.
        if (viewport.transformSet && viewport.width > 0 && viewport.height > 0) {
            viewport.offsetX += (getWidth() - viewport.width) / 2f;
            viewport.offsetY += (getHeight() - viewport.height) / 2f;
        }
        viewport.width = getWidth();
        viewport.height = getHeight();
        // The first layout with a real size and no transform fits the content; later layouts
        // reapply the stored transform.
        if (!viewport.transformSet && getWidth() > 0 && getHeight() > 0) {
            resetViewport();
        } else {
            applyTransform();
        }
        // Runs after the size and transform are final, so centring uses the current frame.
        if (pendingFocus) {
            pendingFocus = false;
            centerOnSelected();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes as they are, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // With no cards, this pass leaves the layer unmeasured.
        if (nodes.isEmpty()) {
            return;
        }
        measureNodes();
        // The signature lists each card's id, width and height in map order, so adding, removing,
        // reordering or resizing cards changes it.
        StringBuilder signature = new StringBuilder();
        for (NodeEntry node : nodes.values()) {
            signature.append(node.id).append(':').append(node.width).append(':').append(node.height).append(';');
        }
        // 节点集合或尺寸变化时，只保留用户手动移动过的节点位置
        if (!viewport.signature.equals(signature.toString())) {
            // retainAll on the key set removes the map entries themselves; layoutNodes then
            // recomputes those cards and stores the new positions.
            viewport.positions.keySet().retainAll(viewport.movedIds);
            viewport.nodeCount = nodes.size();
            viewport.signature = signature.toString();
        }
        // Layout must follow measureNodes because spacing uses card heights, and measureContent
        // must follow layout because the layer bounds use the new positions.
        layoutNodes();
        measureContent();
    }
}
