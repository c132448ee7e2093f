package com.lanvevio.jiplus.eva.ai

/** The result of one tool call. */
data class SuperAiToolResult(
    val outcome: String,
    val text: String,
    val actionOutcomes: List<String> = emptyList(),
    val catalog: SuperAiCatalog? = null,
    val failureReason: SkipReason? = null,
    val places: List<Place> = emptyList()
)
