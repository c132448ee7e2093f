/*
 * Describes one tool call and its optional arguments. isSceneAction is true for seven named action
 * tools. isDirectlyExecutable narrows that to saved-scene runs and to vehicle controls whose
 * command is a key in AiKeyRegistry.INSTANCE.
 */
package com.lanvevio.jiplus.eva.ai

data class SuperAiCall(
    val tool: String,
    val sceneId: String? = null,
    val query: String? = null,
    val command: String? = null,
    val args: Int? = null,
    val place: String? = null,
    val period: String? = null,
    val signal: String? = null,
    val via: List<String> = emptyList(),
    val camera: String? = null,
    val nearby: Boolean = false,
) {
    val isSceneAction: Boolean get() = tool in setOf(
        "run_saved_scene", "control_media", "control_vehicle", "create_scene",
        "edit_scene", "start_navigation", "inspect_camera")

    /**
     * Only these two tools can be true here; for example, create_scene and start_navigation never
     * qualify.
     */
    val isDirectlyExecutable: Boolean
        get() = tool == "run_saved_scene" ||
            (tool == "control_vehicle" && command in AiKeyRegistry.INSTANCE.keys)

    companion object {
        val headlightCommands = setOf("headlight_off", "headlight_auto", "headlight_position",
            "headlight_low", "hazard_on", "hazard_off")
    }
}
