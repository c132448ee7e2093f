/*
 * Holds a reply text plus its calls; kind is "legacy" unless given.
 */
package com.lanvevio.jiplus.eva.ai

data class Plan(
    val reply: String,
    val calls: List<SuperAiCall>,
    val kind: String = "legacy"
) {
    override fun toString(): String =
        "SuperAiPlan(reply=$reply, calls=$calls, kind=$kind)"
}
