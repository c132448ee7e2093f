package com.lanvevio.jiplus.eva.ai

/**
 * Writes run in order, and the first failure ends the task. After every suspending call, the code
 * checks again that the task is still active and its memory is fresh.
 */
internal suspend fun executeSceneLambda(coordinator: TaskCoordinator, task: TaskCoordinator.Task) {
    var previousToken = task.previousDecisionToken
    task.writes.forEach { write ->
        coordinator.checkActiveFor(task)
        // A stale memory returns without calling finishTaskFor.
        if (!coordinator.checkMemoryFreshFor(task)) return
        val call = write.call; val row = write.row; val catalog = write.catalog
        row.put(
            "status",
            "running"
        ).put("desc", "正在核对并提交执行")

        var revision = catalog.revisionNumber
        // A saved scene is looked up again and must still match the planned one before it runs.
        if (call.toolName == "run_saved_scene") {
            val latest = coordinator.tools.searchScenes(call.sceneIdValue!!)
            coordinator.checkActiveFor(task)
            if (!coordinator.checkMemoryFreshFor(task)) return
            val original =
                catalog.sceneList.singleOrNull { it.readId() == call.sceneIdValue }
            val current =
                latest.sceneList.singleOrNull { it.readId() == call.sceneIdValue }
            if (original == null || current == null || !current.isEnabled || !coordinator.sameCatalogItemFor(
                    original,
                    current,
                    catalog.revisionNumber,
                    latest.revisionNumber
                )
            ) {
                row.put(
                    "status",
                    "failed"
                ).put("desc", "场景已修改、删除或停用，请重新发起任务。")
                coordinator.finishTaskFor(
                    task,
                    "failed",
                    "场景版本已变化，已停止后续执行。"
                )
                return
            }
            // Submit against the re-read catalog's revision, not the planned one.
            revision = latest.revisionNumber
        }
        coordinator.checkActiveFor(task)
        // Exterior light commands only run when the vehicle reports gear "4" (P).
        val headlightCommand = call.toolName == "control_vehicle" &&
            AiToolCall.headlightCommands().contains(call.commandName)
        // Stays null for other calls, so the gear check below applies only to headlight commands.
        val persistedAtForCall = if (headlightCommand) {
            coordinator.tools.readAirQuality(0x11400401, 0)
        } else {
            null
        }
        coordinator.checkActiveFor(task)
        if (!coordinator.checkMemoryFreshFor(task)) return
        if (headlightCommand && persistedAtForCall != "4") {
            row.put(
                "status",
                "failed"
            ).put("desc", "未确认车辆处于P挡，车外灯光未执行。")
            coordinator.finishTaskFor(
                task,
                "failed",
                "未确认车辆处于P挡，已停止车外灯光操作。"
            )
            return
        }
        coordinator.submitStepFor(task, row)
        // Read after submitStepFor, so the saved call carries the id recorded for this step.
        val submittedCallId = row.getString("call_id")
        val result = coordinator.tools.saveScene(
            call,
            revision,
            submittedCallId,
            previousToken.orEmpty(),
            task.query
        )
        coordinator.checkActiveFor(task)
        if (!coordinator.checkMemoryFreshFor(task)) return
        coordinator.recordToolResultFor(task, row, result)
        coordinator.emitStateFor(task, "执行结果已返回")
        // recordToolResultFor sets this status from the result.
        if (row.optString("status") != "succeeded") {
            coordinator.finishTaskFor(
                task,
                "failed", result.textValue + "；已停止后续操作。"
            )
            return
        }
        previousToken = null
    }
    // This checks every task step, not just the writes, so another unsucceeded step marks the task
    // failed.
    val allSucceeded = task.steps.all { it.optString("status") == "succeeded" }
    // The writes list must be non-empty, because last() throws otherwise.
    val lastDescription = task.writes.last().row.optString("desc")
    coordinator.finishTaskFor(
        task,
        if (allSucceeded) "completed" else "failed",
        if (allSucceeded) lastDescription
        else "场景执行结果：$lastDescription；部分前置信息不可用或尚未确认，详见下方。"
    )
}
