/*
 * Tracks two pointer ids through a gesture and reports scale steps to the listener on ACTION_MOVE;
 * when a tracked pointer is missing or lifting, it picks the first two remaining pointers and
 * rebaselines span and focus. Reporting starts once the span moves more than touchSlop from its
 * baseline, and stops while either span is below minSpan. All state lives in the fields and is
 * updated only by onTouchEvent, so it must see every event of the gesture in order.
 */
package com.lanvevio.jiplus;

import android.view.MotionEvent;

/**
 * 固定两指身份的缩放检测：跟踪的某一指抬起时重新选取两指，并重置焦点/跨度基线。
 */
final class TwoFingerScaleDetector {
    interface ScaleListener {
        /** oldFocusX/oldFocusY 为上一参考焦点，新焦点由同一 MotionEvent 的两个指针实时计算。 */
        void onScale(float factor, float oldFocusX, float oldFocusY, float focusX, float focusY);
    }

    private final float touchSlop;
    private final float minSpan;
    private final ScaleListener listener;
    /**
     * Set once any event has more than one pointer; cleared only on ACTION_DOWN, so it stays true
     * after ACTION_UP until the next gesture.
     */
    private boolean multiTouch;
    /**
     * Once true, each MOVE reports without the slop test until a reset or small-span rebaseline.
     */
    private boolean scaling;
    private int primaryPointerId = -1;
    private int secondaryPointerId = -1;
    private float initialSpan;
    private float lastSpan;
    private float focusX;
    private float focusY;

    TwoFingerScaleDetector(float touchSlop, float minSpan, ScaleListener listener) {
        this.touchSlop = touchSlop;
        this.minSpan = minSpan;
        this.listener = listener;
    }

    boolean isMultiTouch() {
        return multiTouch;
    }

    void onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
            reset();
            return;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            reset();
            return;
        }
        if (ev.getPointerCount() > 1) multiTouch = true;

        // On ACTION_POINTER_UP the lifting pointer is still in the event at the action index, so
        // it is excluded below.
        int removed = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        int primary = ev.findPointerIndex(primaryPointerId);
        int secondary = ev.findPointerIndex(secondaryPointerId);
        // Also taken on the first event after ACTION_DOWN, since both ids are -1; e.g.
        // ACTION_POINTER_DOWN with two pointers selects both and sets the baseline without
        // reporting.
        if (primary < 0 || secondary < 0 || primary == removed || secondary == removed) {
            reset();
            for (int i = 0; i < ev.getPointerCount(); i++) {
                if (i == removed) continue;
                if (primaryPointerId < 0) primaryPointerId = ev.getPointerId(i);
                else {
                    secondaryPointerId = ev.getPointerId(i);
                    break;
                }
            }
            primary = ev.findPointerIndex(primaryPointerId);
            secondary = ev.findPointerIndex(secondaryPointerId);
            // With only one remaining pointer the secondary id stays -1, so the next event
            // reselects again.
            if (primary >= 0 && secondary >= 0) initSpan(ev, primary, secondary);
            return;
        }
        if (action != MotionEvent.ACTION_MOVE) return;

        float span = spanBetween(ev, primary, secondary);
        float x = (ev.getX(primary) + ev.getX(secondary)) / 2f;
        float y = (ev.getY(primary) + ev.getY(secondary)) / 2f;
        // Rebaselining while either span is under minSpan keeps the factor from being divided by a
        // tiny lastSpan.
        if (lastSpan < minSpan || span < minSpan) {
            initSpan(ev, primary, secondary);
            scaling = false;
            return;
        }
        if (!scaling && Math.abs(span - initialSpan) <= touchSlop) return;
        scaling = true;
        // The factor is relative to the last reported span, e.g. 200 to 220 gives 1.1; totals come
        // from multiplying successive factors.
        listener.onScale(span / lastSpan, focusX, focusY, x, y);
        lastSpan = span;
        focusX = x;
        focusY = y;
    }

    private void initSpan(MotionEvent ev, int primary, int secondary) {
        initialSpan = spanBetween(ev, primary, secondary);
        lastSpan = initialSpan;
        focusX = (ev.getX(primary) + ev.getX(secondary)) / 2f;
        focusY = (ev.getY(primary) + ev.getY(secondary)) / 2f;
    }

    private float spanBetween(MotionEvent ev, int primary, int secondary) {
        return (float) Math.hypot(
                ev.getX(primary) - ev.getX(secondary), ev.getY(primary) - ev.getY(secondary));
    }

    /**
     * Leaves focus and multiTouch untouched; focus is reset by initSpan.
     */
    private void reset() {
        primaryPointerId = secondaryPointerId = -1;
        initialSpan = lastSpan = 0f;
        scaling = false;
    }
}
