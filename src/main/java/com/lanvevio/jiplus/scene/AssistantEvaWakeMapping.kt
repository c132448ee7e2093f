/*
 * Holds one EVA animation result: a display label, the scene to play and a target angle.
 */
package com.lanvevio.jiplus.scene

data class AssistantEvaWakeMapping(
    val labelZh: String,
    val sceneType: SceneType,
    val targetAngle: Int
)
