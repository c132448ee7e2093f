/*
 * Reads a pending write's row name, and searches the scene catalog by a remembered scene id,
 * falling back to the raw query.
 */
package com.lanvevio.jiplus.eva.ai

private val writeName: (TaskCoordinator.Pending) -> CharSequence = { it.row.getString("name") }

private suspend fun searchSceneTargets(request: TaskCoordinator.Task, reference: DialogMemory.Reference?, execution: TaskCoordinator): SuperAiCatalog {
    val key = reference?.scene?.id ?: request.query
    return execution.tools.searchCatalog(key)
}
