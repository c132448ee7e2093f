/*
 * Pairs labelZh with a scene type and an optional follow-up scene type.
 */
package com.lanvevio.jiplus.scene

data class MediaEvaPlayMapping(
    val labelZh: String,
    val sceneType: SceneType,
    val followUpSceneType: SceneType? = null,
)
