/*
 * Thread-safe FIFO buffer that accepts events only while armed. A null event or overflow discards
 * everything and latches the queue closed, so poll throws until arm or disarm resets it.
 * hasPending stays true while closed, so a consumer still polls and learns of the loss.
 */
package com.lanvevio.jiplus;

import java.util.ArrayDeque;

final class BoundedEventQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> events = new ArrayDeque<>();
    private boolean closed;
    private boolean armed;

    BoundedEventQueue(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException();
        this.capacity = capacity;
    }

    synchronized void arm() {
        events.clear();
        closed = false;
        armed = true;
    }

    synchronized void disarm() {
        armed = false;
        events.clear();
        closed = false;
    }

    synchronized void offer(T event) {
        // Events offered while disarmed or after closing are dropped without any signal.
        if (!armed || closed) return;
        // A null event or a full queue means events were lost until re-armed.
        if (event == null || events.size() == capacity) {
            events.clear();
            closed = true;
            return;
        }
        events.addLast(event);
    }

    synchronized T poll() {
        if (closed) throw new IllegalStateException("Native events lost; baseline reset required");
        return events.pollFirst();
    }

    synchronized boolean hasPending() {
        return closed || !events.isEmpty();
    }
}
