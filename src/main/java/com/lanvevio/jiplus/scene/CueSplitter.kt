package com.lanvevio.jiplus.scene

import kotlin.math.abs

/**
 * Builds the ordered motor steps for one cue.
 *
 * When splitting, a large turn is divided into [MIN_STEPS]..[MAX_STEPS]
 * intermediate steps that each repeat the nod; each step holds at least one
 * full nod cycle and the steps share the cue's [EvaMediaMotionCue.holdMs].
 */
object CueSplitter {
    const val MIN_STEPS: Int = 2
    const val MAX_STEPS: Int = 6

    fun splitCue(startAngle: Int, cue: EvaMediaMotionCue, split: Boolean, stepMs: Int): List<EvaMediaMotorStep> {
        val nod = cue.nod.pitches
        val delta = cue.angle - startAngle
        // Split only when asked, when there is a nod, and for moves of 15 or more.
        // Small moves stay one step.
        if (!split || nod.isEmpty() || abs(delta) < 15) {
            return listOf(EvaMediaMotorStep(cue.angle, nod, cue.holdMs, cue.speed))
        }
        // 4 pitches with stepMs 100 give 300; a single pitch gives 100.
        val finalPitchHoldMs = ((nod.size - 1).coerceAtLeast(1) * stepMs).toLong().coerceAtLeast(1)
        // holdMs 2_000 / 300 gives 6 steps, and holdMs 500 gives 1, raised to 2.
        val turnSteps = (cue.holdMs / finalPitchHoldMs).toInt().coerceIn(MIN_STEPS, MAX_STEPS)
        // 500 / 2 = 250 is raised to 300, so total time can exceed holdMs.
        val turnStepHoldMs = (cue.holdMs / turnSteps).coerceAtLeast(finalPitchHoldMs)
        // When i equals turnSteps the angle is exactly cue.angle; integer division truncates the
        // intermediate angles.
        return (1..turnSteps).map { i ->
            EvaMediaMotorStep(startAngle + i * delta / turnSteps, nod, turnStepHoldMs, cue.speed)
        }
    }
}
