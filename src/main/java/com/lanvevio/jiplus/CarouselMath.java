package com.lanvevio.jiplus;

/** Pure carousel index calculations. */
final class CarouselMath {
    private CarouselMath() {}

    static int wrapRounded(int anchor, float pixels, int count) {
        if (count <= 0) return 0;
        // E.g. anchor 4, pixels 2.6, count 5: 4 + 3 = 7, giving 2.
        return floorMod(anchor + Math.round(pixels), count);
    }

    static int wrapOffset(int anchor, float pixels, int count) {
        if (count <= 0) return 0;
        return wrapAdd(anchor, Math.round(pixels), count);
    }

    /**
     * Signed number of positions to snap, in the direction of the shortest
     * path; a full turn when already aligned and moving that way.
     */
    static float snapStep(int current, int displacement, float velocity, int perItem,
                          int count) {
        if (count <= 1 || displacement == perItem) return 0f;
        float direct = shortestDelta(displacement, perItem, count);
        float delta = floorMod(perItem - current, count);
        int direction = direct > 0f ? 1 : -1;
        // When already aligned, a full turn of count is taken only if velocity points the same way
        // as the shortest path.
        if (delta == 0f) return velocity * direction > 0f ? direction * count : 0f;
        // E.g. count 5, perItem 1, current 3: delta = 3. Going backward this becomes 3 - 5 = -2.
        return direction > 0 ? delta : delta - count;
    }

    /** Movement from one row to another, signed by the drag direction. */
    static float stepDistance(int current, int displacement, int count, int direction) {
        if (count <= 1 || displacement == current) return 0f;
        if (direction == 0) return shortestDelta(current, displacement, count);
        return direction > 0
                ? floorMod(displacement - current, count)
                : -floorMod(current - displacement, count);
    }

    private static int floorMod(int value, int count) {
        // Java % keeps the sign of the dividend: -1 % 5 is -1, corrected here to 4.
        int mod = value % count;
        return mod < 0 ? mod + count : mod;
    }

    static int wrapAdd(int index, int delta, int count) {
        return count <= 0 ? 0 : floorMod(index + delta, count);
    }

    /**
     * True when the displacement is the canonical one for its row. Only a
     * count of two is ambiguous; there the smaller absolute value wins, and
     * on a tie the positive one.
     */
    static boolean isCentered(int displacement, int count) {
        if (count <= 1) return displacement == 0;
        if (count != 2) return true;
        int bias = Math.abs(displacement);
        // With count 2, -1 and 1 are the same row. For -1, candidate 1 is as close and larger, so
        // -1 is not centered.
        for (int candidate = -bias; candidate <= bias; candidate++) {
            if (candidate == displacement
                    || floorMod(displacement - candidate, count) != 0) continue;
            int distance = Math.abs(candidate);
            if (distance < bias) return false;
            if (distance == bias && candidate > displacement) return false;
        }
        return true;
    }

    /** Part of the value left after rounding to the nearest integer. */
    static float fractionFromRound(float roundedPixels) {
        // Math.round rounds halves up: 2.5 gives 3, so the result is -0.5.
        return roundedPixels - Math.round(roundedPixels);
    }

    /** Signed shortest cyclic distance from one index to another; ties go forward. */
    static float shortestDelta(int from, int to, int count) {
        if (count <= 1 || from == to) return 0f;
        int ahead = floorMod(to - from, count);
        int behind = floorMod(from - to, count);
        // A tie goes forward: count 4, from 0 to 2 gives +2, not -2.
        return ahead <= behind ? ahead : -behind;
    }

    /** Scroll sensitivity for the given item count. */
    static float sensitivityFor(int count) {
        return count <= 1 ? .20f : count <= 3 ? 1.50f : 2.60f;
    }

    /** Wraps anchor + delta into the range [0, count). */
    static float wrapFloat(int anchor, float delta, int count) {
        if (count <= 0) return 0f;
        // Float % keeps the sign too: anchor 0, delta -1.5, count 4 gives -1.5, corrected to 2.5.
        float value = (anchor + delta) % (float) count;
        return value < 0f ? value + count : value;
    }
}
