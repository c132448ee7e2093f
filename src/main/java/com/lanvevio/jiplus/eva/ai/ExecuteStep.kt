/*
 * Passes a tool call and its catalog straight to coordinator.tools.readTool and returns the
 * result.
 */
package com.lanvevio.jiplus.eva.ai

private suspend fun executeStep(coordinator: TaskCoordinator, call: SuperAiCall, catalog: SuperAiCatalog) =
    coordinator.tools.readTool(call, catalog)
