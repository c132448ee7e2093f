package com.lanvevio.jiplus;

import java.util.HashMap;
import java.util.Map;

/**
 * Filters key events per source.
 * Suppresses a repeated event with the same code and holds a rotation-key
 * event until a following rotation event supplies its direction.
 */
public final class KeyEventDebouncer {
    /** Per-source state. */
    private static final class KeyState {
        int code;
        boolean active;
        DeviceNameFormatter.KeyEvent2 pendingEvent;
        long timestamp;
    }

    /**
     * Holds one state per source text, kept until clearKey or clearAll.
     */
    private final Map<String, KeyState> states = new HashMap<>();

    /**
     * Filter and potentially merge a key event.
     *
     * @param text the source identifier
     * @param code the event code; a repeat of the last code is suppressed
     * @param event the raw event (may be merged with a pending rotation)
     * @param exactRotationRead true to hold a rotation-key event as pending
     * @param now current timestamp in milliseconds
     * @return the event to dispatch, or null to suppress
     */
    public DeviceNameFormatter.KeyEvent2 acceptKeyEvent(String text, int code, DeviceNameFormatter.KeyEvent2 event, boolean exactRotationRead, long now) {
        if (event == null) return null;
        KeyState state = states.get(text);
        if (state == null) {
            state = new KeyState();
            states.put(text, state);
        }

        // Suppress duplicate event for same text+code.
        if (state.active && state.code == code) return null;

        // active is never reset here, so after the first event every event repeating the previous
        // code is dropped until the state is cleared.
        state.code = code;
        state.active = true;

        // Rotation events: complete the pending event within an 8s window.
        if (event.knobRotation) {
            DeviceNameFormatter.KeyEvent2 pending = state.pendingEvent;
            state.pendingEvent = null;
            // Both branches consume the pending event. Returns null when nothing is pending, after
            // more than 8000 ms, when the clock went backwards, or for a zero value.
            if (pending == null
                    || now - state.timestamp > 8_000
                    || now < state.timestamp
                    || event.rotation == 0) {
                return null;
            }
            pending.rotation = event.rotation;
            // A negative value gives action 54, any other value 53.
            pending.action = event.rotation < 0 ? 54 : 53;
            pending.pressedRotation = false;
            return pending;
        }

        // Non-rotation: clear any pending rotation state.
        state.pendingEvent = null;

        // Hold rotation-key events until a following rotation event arrives.
        if (ModelCodeChecker.isRotationKey(event.action) && (exactRotationRead || event.pressedRotation)) {
            state.pendingEvent = event;
            state.timestamp = now;
            return null;
        }
        return event;
    }

    /** Clear state for a specific source. */
    public void clearKey(String text) {
        states.remove(text);
    }

    /** Clear all state. */
    public void clearAll() {
        states.clear();
    }
}
