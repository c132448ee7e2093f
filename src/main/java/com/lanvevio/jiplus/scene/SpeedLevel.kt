/*
 * Three speed levels, each with a label and a duration in milliseconds.
 */
package com.lanvevio.jiplus.scene

import kotlin.math.abs

enum class SpeedLevel(val label: String, val durationMs: Long) {
    SLOW("慢", 2500L),
    MEDIUM("中", 1500L),
    FAST("快", 800L);

    companion object {
        /**
         * Picks the level with the smallest absolute gap to the target. For 1200, MEDIUM is 300
         * away and FAST 400, so MEDIUM wins. On a tie minBy keeps the earlier level, so 2000 gives
         * SLOW.
         */
        fun nearestTo(targetMs: Long): SpeedLevel = values().minBy { abs(it.durationMs - targetMs) }
    }
}
