package com.lanvevio.jiplus.scene

/**
 * A motion cue: target angle, nod gesture, total hold time and speed.
 */
data class EvaMediaMotionCue(
    val angle: Int,
    val nod: NodGesture,
    val holdMs: Long,
    val speed: Int = 1,
)
