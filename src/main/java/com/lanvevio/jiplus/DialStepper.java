/*
 * Steps a segmented level up or down from its current raw value, keeping the last result, time,
 * segment base and pending down-steps between calls; non-segmented rules or an explicit mode defer
 * to FeatureRule.nextLevel.
 */
package com.lanvevio.jiplus;

final class DialStepper {
    static final int MODE_DEFAULT = 2;
    static final long WINDOW_MS = 2500L;

    Integer lastValue;
    Integer lastIndex;
    long lastTime;
    int pendingSteps;

    int stepDial(FeatureRule self, Object raw, int requested, String mode, String mixDefault, long now) {
        int current = FeatureRule.parseLevel(raw);
        if (!self.isSegmented()) {
            return self.nextLevel(raw, requested, mode, mixDefault);
        }
        // Pending steps are dropped when the level moved since the last result, 2.5s passed, or
        // the clock went back.
        if (lastValue != null && lastValue != current || now - lastTime > WINDOW_MS || now < lastTime) {
            pendingSteps = 0;
        }
        captureBase(self, raw);
        if (mode != null && !mode.isEmpty()) {
            reset();
            return self.nextLevel(raw, requested, mode, mixDefault);
        }
        int step = requested == 0 ? 1 : requested;
        int[] segment = self.findSegment(raw);
        int next = self.offValue;
        if (current == next) {
            pendingSteps = 0;
            if (step >= 0) {
                // Turning on from off uses the last seen base: step 2 with segment {3,5,7} picks
                // 5, and step 9 clamps to 7.
                int[] base = lastIndex == null ? null : self.findSegment(lastIndex);
                if (base == null) {
                    throw new IllegalArgumentException("首次调节请先开启一次空调");
                }
                next = base[(int) Math.min(base.length - 1, step - 1L)];
            }
        } else if (segment == null) {
            reset();
            throw new IllegalArgumentException("当前档位未匹配，未执行");
        } else {
            int index = 0;
            // Relies on segment containing current.
            while (segment[index] != current) {
                index++;
            }
            long target = index + (long) step;
            if (step > 0) {
                pendingSteps = 0;
                next = segment[(int) Math.min(segment.length - 1, target)];
            } else if (target >= 0) {
                pendingSteps = 0;
                next = segment[(int) target];
            } else {
                // 在最低档继续下调累计超过两步才关闭；否则停在最低值并记下累计步数。
                long need = (index == 0 ? pendingSteps : 0L) - target;
                // With segment {3,5,7} at 3, two -1 calls within 2.5s stay at 3 with pendingSteps
                // 1 then 2; a third turns off.
                next = need > 2L ? self.offValue : segment[0];
                pendingSteps = next != self.offValue ? (int) need : 0;
            }
        }
        lastValue = next;
        lastTime = now;
        return next;
    }

    /**
     * Records the first level of the current segment as the base for the next power-on.
     */
    void captureBase(FeatureRule self, Object raw) {
        int[] segment = self.findSegment(raw);
        if (segment != null) {
            lastIndex = segment[0];
        }
    }

    void reset() {
        pendingSteps = 0;
        lastValue = null;
        lastTime = 0L;
    }
}
