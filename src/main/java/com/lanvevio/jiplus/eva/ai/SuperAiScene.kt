/*
 * Scene record whose summary and fingerprint default to empty strings.
 */
package com.lanvevio.jiplus.eva.ai

data class SuperAiScene(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val summary: String = "",
    val fingerprint: String = "",
)
