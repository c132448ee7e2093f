/*
 * Runs each planned write in order against the vehicle tools, returning early if the memory
 * signature turns stale. Before each write it also calls ensureCurrent. A saved scene is checked
 * against a fresh catalog lookup, and an exterior light command needs gear "4". A failed check
 * marks the row failed and finishes the task. Each write is submitted first so its call_id exists,
 * then executed and recorded. If every write passes, the task ends completed or failed depending
 * on all of task.steps.
 */
package com.lanvevio.jiplus.eva.ai

internal suspend fun executeScene(coordinator: TaskCoordinator, task: TaskCoordinator.Task) {
    // Only the first executeConfirmed call gets this token; after a successful write it is
    // cleared, so later calls pass an empty string through orEmpty.
    var previousToken = task.previousDecisionToken
    task.writes.forEach { write ->
        coordinator.ensureCurrent(task)
        // A stale memory returns without calling finishTask.
        if (!coordinator.checkMemorySignature(task)) return
        val call = write.call; val row = write.row; val catalog = write.catalog
        row.put(
            "status",
            "running"
        ).put("desc", "正在核对并提交执行")

        // Starts as the revision the plan was built on; only a saved scene replaces it with the
        // revision just fetched.
        var revision = catalog.revision
        // A saved scene is looked up again and must still match the planned one before it runs.
        if (call.tool == "run_saved_scene") {
            // The !! throws NullPointerException if a run_saved_scene call carries no sceneId.
            val latest = coordinator.tools.searchCatalog(call.sceneId!!)
            coordinator.ensureCurrent(task)
            if (!coordinator.checkMemorySignature(task)) return
            // singleOrNull yields null when the id is missing or appears more than once, so either
            // case fails the step below.
            val original =
                catalog.scenes.singleOrNull { it.id == call.sceneId }
            val current =
                latest.scenes.singleOrNull { it.id == call.sceneId }
            if (original == null || current == null || !current.enabled || !coordinator.sameSelectionTarget(
                    original,
                    current,
                    catalog.revision,
                    latest.revision
                )
            ) {
                row.put(
                    "status",
                    "failed"
                ).put("desc", "场景已修改、删除或停用，请重新发起任务。")
                coordinator.finishTask(
                    task,
                    "failed",
                    "场景版本已变化，已停止后续执行。"
                )
                return
            }
            revision = latest.revision
        }
        coordinator.ensureCurrent(task)
        // Exterior light commands only run when the vehicle reports gear "4" (P).
        val headlightCommand = call.tool == "control_vehicle" &&
            SuperAiCall.headlightCommands.contains(call.command)
        val persistedAtForCall = if (headlightCommand) {
            // Only headlight commands do this lookup; its result is compared with the string "4"
            // below.
            coordinator.tools.lookupLabel(0x11400401, 0)
        } else {
            null
        }
        coordinator.ensureCurrent(task)
        if (!coordinator.checkMemorySignature(task)) return
        // A null lookup or any value other than "4" stops the task before anything is submitted.
        if (headlightCommand && persistedAtForCall != "4") {
            row.put(
                "status",
                "failed"
            ).put("desc", "未确认车辆处于P挡，车外灯光未执行。")
            coordinator.finishTask(
                task,
                "failed",
                "未确认车辆处于P挡，已停止车外灯光操作。"
            )
            return
        }
        coordinator.submitStep(task, row)
        // Read after submitStep, so the saved call carries the id recorded for this step.
        val submittedCallId = row.getString("call_id")
        val result = coordinator.tools.executeConfirmed(
            call,
            revision,
            submittedCallId,
            previousToken.orEmpty(),
            task.query
        )
        coordinator.ensureCurrent(task)
        if (!coordinator.checkMemorySignature(task)) return
        coordinator.recordToolResult(task, row, result)
        coordinator.emitState(task, "执行结果已返回")
        // recordToolResult sets this status from the result.
        if (row.optString("status") != "succeeded") {
            coordinator.finishTask(
                task,
                "failed", result.text + "；已停止后续操作。"
            )
            return
        }
        previousToken = null
    }
    // Every write that reaches this point succeeded, so a failed outcome can only come from other
    // entries in task.steps.
    val allSucceeded = task.steps.all { it.optString("status") == "succeeded" }
    // last() throws NoSuchElementException when writes is empty, because the loop then does
    // nothing.
    val lastDescription = task.writes.last().row.optString("desc")
    coordinator.finishTask(
        task,
        if (allSucceeded) "completed" else "failed",
        if (allSucceeded) lastDescription
        else "场景执行结果：$lastDescription；部分前置信息不可用或尚未确认，详见下方。"
    )
}
