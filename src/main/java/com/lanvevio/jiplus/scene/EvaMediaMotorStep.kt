/*
 * Immutable value holding an angle, a list of pitches, a hold time in milliseconds and a speed.
 */
package com.lanvevio.jiplus.scene

data class EvaMediaMotorStep(
    val angle: Int,
    val pitches: List<Int>,
    val holdMs: Long,
    val speed: Int
)
