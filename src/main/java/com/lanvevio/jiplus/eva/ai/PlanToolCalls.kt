/*
 * Asks the coordinator's planner for a plan from the task query and catalog; it may return null.
 */
package com.lanvevio.jiplus.eva.ai

private suspend fun planToolCalls(coordinator: TaskCoordinator, task: TaskCoordinator.Task, catalog: SuperAiCatalog): String? =
    coordinator.planner(task.query, catalog)
