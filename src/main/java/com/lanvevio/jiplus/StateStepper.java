/*
 * A step-by-step state machine that moves a selection to a target slot in the range 1 to 39 and
 * then confirms, cancels or dismisses it, depending on its mode key. The caller calls step
 * repeatedly with a StepCallbacks that reports input, press, slot and delta, and that performs
 * select, confirm, close and dismiss. Each call makes at most one transition. The flow ends when
 * finished is set, either by success or by abort, and abort also records message. An invalid key
 * or target passed to the constructor aborts at once, so step then does nothing.
 */
package com.lanvevio.jiplus;

final class StateStepper {
    interface StepCallbacks {
        boolean hasInput();
        boolean isPressed();
        boolean isHeld();
        int readSlot();
        int readDelta();
        boolean confirmSlot();
        boolean select(int target);
        boolean confirm();
        boolean dismiss();
        boolean close();
        boolean isRetryable();
        boolean matches(int target);
    }

    /**
     * The mode keys: isSpecialKey accepts only these, and mapKey returns the constant equal to the
     * key, with MODE_CANCEL as the fallback.
     */
    static final String MODE_GRANT = "";
    static final String MODE_DENY = "";
    static final String MODE_PENDING = "";
    static final String MODE_RETRY = "";
    static final String MODE_CANCEL = "";

    final String key;
    /**
     * Relative move, used only when no explicit target was given: the target becomes the current
     * slot plus offset, clamped.
     */
    final int offset;
    /**
     * Target slot from 1 to 39, or -1 until step resolves it from the first readable slot.
     */
    int target;

    // 流程阶段（0~6），由 step 逐步推进
    int state;
    boolean finished;
    String message = "";

    /**
     * Computed in long so the sum cannot overflow before clamping. Example: current 35,
     * fromSelection 2, requestOffset 10 gives 47, clamped to 39, so the delta is 4.
     */
    static int computeDelta(int current, int fromSelection, int requestOffset) {
        return clampToRange((long) current + fromSelection + requestOffset) - current;
    }

    /**
     * True only for the MODE_GRANT, MODE_DENY or MODE_CANCEL keys combined with a null or empty
     * value.
     */
    static boolean isEmptyMatch(String key, String value) {
        boolean requiresEmpty = MODE_GRANT.equals(key) || MODE_DENY.equals(key) || MODE_CANCEL.equals(key);
        return requiresEmpty && (value == null || value.isEmpty());
    }

    static boolean isSpecialKey(String key) {
        return MODE_GRANT.equals(key) || MODE_DENY.equals(key)
                || MODE_PENDING.equals(key) || MODE_RETRY.equals(key)
                || MODE_CANCEL.equals(key);
    }

    static String mapKey(String key) {
        return MODE_GRANT.equals(key) ? MODE_GRANT
                : MODE_DENY.equals(key) ? MODE_DENY
                : MODE_PENDING.equals(key) ? MODE_PENDING
                : MODE_RETRY.equals(key) ? MODE_RETRY
                : MODE_CANCEL;
    }

    /**
     * Returns -1 for null, non-numeric or out-of-range text; for example, "40" gives -1 and "7"
     * gives 7.
     */
    static int parseSlot(String value) {
        try {
            int parsedSlot = Integer.parseInt(value);
            return parsedSlot >= 1 && parsedSlot <= 39 ? parsedSlot : -1;
        } catch (Exception error) {
            return -1;
        }
    }

    /**
     * Clamps to 1 to 39; taking a long lets callers add ints without overflow. Example: -5 gives
     * 1.
     */
    static int clampToRange(long value) {
        return (int) Math.max(1, Math.min(39, value));
    }

    /**
     * MODE_GRANT gives minus the clamped magnitude (offset 50 gives -39, offset 0 gives -1);
     * MODE_DENY gives the clamped magnitude (offset -5 gives 5); any other key keeps the sign
     * within -39 to 39, and 0 stays 0.
     */
    static int clampWithSign(String key, int offset) {
        int result = clampToRange(Math.abs((long) offset));
        if (MODE_GRANT.equals(key)) {
            result = -result;
        } else if (!MODE_DENY.equals(key)) {
            result = Math.max(-39, Math.min(39, offset));
        }
        return result;
    }

    /**
     * A null or empty target stays -1 for step to resolve; unparsable text or an unknown key
     * aborts; MODE_GRANT with no target defaults to slot 1.
     */
    StateStepper(String key, int offset, String targetValue) {
        this.key = key;
        this.offset = offset;
        this.target = targetValue == null || targetValue.isEmpty() ? -1 : parseSlot(targetValue);
        if (!isSpecialKey(key) || (targetValue != null && !targetValue.isEmpty() && this.target < 0)) {
            abort("");
        }
        if (MODE_GRANT.equals(key) && this.target < 0) {
            this.target = 1;
        }
    }

    void abort(String errorMessage) {
        this.message = errorMessage;
        this.finished = true;
    }

    /**
     * On success, moves to state 6 to wait for input and press to clear; on failure, aborts.
     */
    private void handleDismiss(StepCallbacks callbacks) {
        if (callbacks.dismiss()) {
            this.state = 6;
            return;
        }
        abort("");
    }

    void step(StepCallbacks callbacks) {
        if (this.finished) {
            return;
        }
        if (this.state == 0) {
            // In MODE_GRANT, a press at the start forces target 1 and goes straight to the
            // selecting state.
            if (MODE_GRANT.equals(this.key) && callbacks.isPressed()) {
                this.target = 1;
                this.state = 1;
                return;
            }
            if (!callbacks.hasInput()) {
                return;
            }
            if (MODE_CANCEL.equals(this.key)) {
                if (callbacks.close()) {
                    this.state = 4;
                    return;
                }
                abort("");
                return;
            }
            if (MODE_DENY.equals(this.key)) {
                // In MODE_DENY, a negative delta waits, zero confirms and moves to state 3, and a
                // positive delta falls through to the slot check below.
                int modeDelta = callbacks.readDelta();
                if (modeDelta < 0) {
                    return;
                }
                if (modeDelta == 0) {
                    if (callbacks.confirm()) {
                        this.state = 3;
                        return;
                    }
                    abort("");
                    return;
                }
            }
            int currentSlot = callbacks.readSlot();
            // A slot outside 1 to 39 is treated as not yet readable, so the machine waits.
            if (currentSlot < 1 || currentSlot > 39) {
                return;
            }
            // The relative target is resolved once, from the first valid slot. Example: slot 10
            // with offset -15 gives clamp(-5) = 1.
            if (this.target < 0) {
                this.target = clampToRange((long) currentSlot + this.offset);
            }
            if (currentSlot == this.target) {
                this.state = 2;
            } else if (callbacks.isRetryable()) {
                this.state = 1;
            } else {
                abort("");
            }
            return;
        }
        if (this.state == 1) {
            // While pressed, the machine either reaches the target or requests a select; the
            // result of select is ignored because the next call checks matches again.
            if (callbacks.isPressed()) {
                if (callbacks.matches(this.target)) {
                    this.state = 2;
                } else {
                    callbacks.select(this.target);
                }
            }
            return;
        }
        if (this.state == 3) {
            // Only a delta of exactly 1 restarts the flow from state 0.
            if (callbacks.hasInput() && callbacks.readDelta() == 1) {
                this.state = 0;
            }
            return;
        }
        if (this.state == 4) {
            if (!callbacks.hasInput()) {
                return;
            }
            // A negative delta waits, zero dismisses, and a positive delta needs isHeld to move to
            // state 5; otherwise the flow aborts.
            int delta = callbacks.readDelta();
            if (delta < 0) {
                return;
            }
            if (delta == 0) {
                handleDismiss(callbacks);
                return;
            }
            if (callbacks.isHeld()) {
                this.state = 5;
                return;
            }
            abort("");
            return;
        }
        if (this.state == 5) {
            if (callbacks.hasInput() && callbacks.readDelta() == 0) {
                handleDismiss(callbacks);
            }
            return;
        }
        if (this.state == 6) {
            // Finishes only once both input and press have cleared; message keeps whatever value
            // it already has.
            if (!callbacks.hasInput() && !callbacks.isPressed()) {
                this.finished = true;
            }
            return;
        }
        // Acts only after the press is released with input present; MODE_CANCEL closes and moves
        // to state 4, while other modes need the slot still on target and confirmSlot to succeed
        // before finishing.
        if (this.state == 2 && !callbacks.isPressed() && callbacks.hasInput()) {
            if (MODE_CANCEL.equals(this.key)) {
                if (callbacks.close()) {
                    this.state = 4;
                    return;
                }
                abort("");
                return;
            }
            if (callbacks.readSlot() != this.target) {
                abort("");
                return;
            }
            if (callbacks.confirmSlot()) {
                this.finished = true;
                return;
            }
            abort("");
        }
    }
}
