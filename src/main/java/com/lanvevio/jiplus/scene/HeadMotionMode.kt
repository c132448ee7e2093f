/*
 * Lists head motion modes, each with a display title and description. It turns a mode, plus a nod
 * gesture, hold time and speed, into a list of motion cues at fixed angles.
 */
package com.lanvevio.jiplus.scene

enum class HeadMotionMode(val title: String, val description: String) {
    SHAKE_AND_NOD("左右摇头加点头", "听音乐时左右转，转的过程中点头"),
    SHAKE_ONLY("只左右摇头", "只左右看，不点头"),
    NOD_CENTER("只居中点头", "头对着中间，原地上下点"),
    LOOK_DRIVER("看主驾并点头", "一直看主驾，原地点头"),
    LOOK_PASSENGER("看副驾并点头", "一直看副驾，原地点头");

    fun buildSteps(nod: NodGesture, holdMs: Long, speed: Int): List<EvaMediaMotionCue> {
        // SHAKE_ONLY discards the caller's nod, so its cues never nod whatever gesture is passed.
        val effectiveNod = if (this == SHAKE_ONLY) NodGesture.NONE else nod
        return when (this) {
            // The two-cue modes alternate between angles 60 and 120, while the single-cue modes
            // stay at 90, 60 or 120.
            SHAKE_AND_NOD -> listOf(
                EvaMediaMotionCue(60, effectiveNod, holdMs, speed),
                EvaMediaMotionCue(120, effectiveNod, holdMs, speed)
            )
            SHAKE_ONLY -> listOf(
                EvaMediaMotionCue(60, NodGesture.NONE, holdMs, speed),
                EvaMediaMotionCue(120, NodGesture.NONE, holdMs, speed)
            )
            NOD_CENTER -> listOf(
                EvaMediaMotionCue(90, effectiveNod, holdMs, speed)
            )
            LOOK_DRIVER -> listOf(
                EvaMediaMotionCue(60, effectiveNod, holdMs, speed)
            )
            LOOK_PASSENGER -> listOf(
                EvaMediaMotionCue(120, effectiveNod, holdMs, speed)
            )
        }
    }

    companion object {
        fun fromName(name: String?): HeadMotionMode? {
            // Compares against the enum constant name, ignoring case, not against the title; a
            // null or unknown name yields null.
            return values().firstOrNull { it.name.equals(name, ignoreCase = true) }
        }
    }
}
