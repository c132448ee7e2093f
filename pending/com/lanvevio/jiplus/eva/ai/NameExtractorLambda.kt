package com.lanvevio.jiplus.eva.ai

private val writeName: (TaskCoordinator.PendingWrite) -> CharSequence = { it.row.getString("name") }

private suspend fun searchSceneTargets(request: TaskCoordinator.Task, reference: DialogMemory.Reference?, execution: TaskCoordinator): AiCatalog {
    // A referenced scene's id is used as the search key in place of the raw query.
    val key = reference?.sceneOrNull?.readId() ?: request.query
    return execution.tools.searchScenes(key)
}
