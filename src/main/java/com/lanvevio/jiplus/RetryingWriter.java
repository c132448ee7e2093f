/*
 * Writes a new level for a feature through caller-supplied StateOps and confirms it by reading it
 * back. The target comes from the rule's nextLevel or from a DialStepper. A segmented rule whose
 * current value already equals the target returns without writing. Other rules also write a
 * Boolean binding state, first through the secondary path and then through the main target path.
 * prepare is called before every read and every write.
 */
package com.lanvevio.jiplus;

final class RetryingWriter {
    interface StateOps {
        void prepare() throws Exception;
        void pause() throws Exception;
        Object readValue(boolean supportState) throws Exception;
        Object convert(Object value);
        void writeTarget(boolean supportState, Object value) throws Exception;
        void writeSecondary(boolean supportState, Object value) throws Exception;
        void finish(Object original, Object target);
    }

    static String writeValue(FeatureRule rule, String value, int steps, String mode,
                             StateOps operations) throws Exception {
        return writeValueWith(rule, value, steps, mode, operations, null);
    }

    static String writeValueWith(FeatureRule rule, String value, int steps, String mode,
                                 StateOps operations, DialStepper dialStepper) throws Exception {
        operations.prepare();
        Object before = operations.convert(operations.readValue(false));
        int target;
        if (dialStepper == null) {
            target = rule.nextLevel(before, steps, mode, value);
        } else {
            long stepTime = System.nanoTime() / 1_000_000L;
            target = dialStepper.stepDial(rule, before, steps, mode, value, stepTime);
        }
        // Only segmented rules skip an unchanged level; non-segmented rules write even when the
        // level has not changed.
        if (rule.isSegmented() && valuesMatch(before, target)) return String.valueOf(target);

        // For example, with offValue 0, target 0 gives false and target 3 gives true. Segmented
        // rules get null and skip every binding step.
        Boolean targetBindingState = rule.isSegmented() ? null : target != rule.offValue;
        operations.prepare();
        operations.writeSecondary(false, target);
        if (targetBindingState != null) {
            operations.prepare();
            operations.readValue(true);
            operations.writeSecondary(true, targetBindingState);
        }
        operations.prepare();
        operations.writeTarget(false, target);
        // Once writeTarget has run, any confirmation failure is rethrown as an
        // IllegalStateException whose message says the main property was already committed, and
        // finish is not called.
        try {
            confirmWithRetries(operations, false, target);
            if (targetBindingState != null) {
                operations.prepare();
                // The binding state goes through the main path only when reading it back does not
                // already match.
                if (!valuesMatch(operations.readValue(true), targetBindingState)) {
                    operations.prepare();
                    operations.writeTarget(true, targetBindingState);
                    confirmWithRetries(operations, true, targetBindingState);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("主属性已提交，" + e.getMessage(), e);
        }
        operations.finish(before, target);
        return String.valueOf(target);
    }

    private static void confirmWithRetries(StateOps operations, boolean supportState,
                                           Object expected) throws Exception {
        // Makes up to five reads with a pause between them but none after the last, so there are
        // at most four pauses before the method throws.
        for (int attempt = 0; attempt < 5; attempt++) {
            operations.prepare();
            if (valuesMatch(operations.readValue(supportState), expected)) return;
            if (attempt < 4) operations.pause();
        }
        throw new IllegalStateException(supportState ? "联动开关状态未确认" : "档位状态未确认，未继续联动");
    }

    static boolean valuesMatch(Object first, Object second) {
        // A Boolean expectation matches only an equal Boolean. All other values are compared as
        // parsed levels, and a value that parseLevel rejects counts as a mismatch.
        if (second instanceof Boolean) {
            return first instanceof Boolean && first.equals(second);
        }
        try { return FeatureRule.parseLevel(first) == FeatureRule.parseLevel(second); }
        catch (IllegalArgumentException e) { return false; }
    }
}
