/*
 * Snapshot of scenes tagged with a revision, a total count and optional context text.
 */
package com.lanvevio.jiplus.eva.ai

data class SuperAiCatalog(
    val revision: Long,
    val scenes: List<SuperAiScene>,
    val total: Int,
    val context: String = ""
)
