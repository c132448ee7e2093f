package com.lanvevio.jiplus.eva.ai

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class TaskCoordinator {
    private val newTaskId: () -> String = { UUID.randomUUID().toString() }

    private fun pruneRecentProposalDecisions(now: Long) {
        // 丢弃超过两分钟的提案决定
        recentProposalDecisions.entries.removeAll { now - it.value > 120_000L }
    }

    private fun executeWithTimeout(query: String, task: Task, epoch: Long) {
        scope.launch {
            try {
                // 能解析的查询使用更长的时限
                val totalMs = if (CameraQueryParser.instance.parse(query) != null) 75_000L else 45_000L
                withTimeout(totalMs) {
                    runTask(task)
                }
                // The confirmation wait is outside withTimeout, so it doesn't count against
                // totalMs.
                if (isCurrent(task) && task.stateId == "proposal") {
                    // 等待用户确认
                    delay(90_000L)
                    // The user may have answered during the wait.
                    if (isCurrent(task) && task.stateId == "proposal") {
                        finishTask(task, "确认已超时，没有执行操作。")
                    }
                }
            } catch (e: CancellationException) {
                // The epoch check stops an older run from failing a newer task.
                if (isCurrent(task) && task.epoch == epoch) {
                    updateTaskState(task, "failed", "任务超时或已停止，未得到可确认的执行结果。")
                }
            } catch (e: Exception) {
                if (isCurrent(task) && task.epoch == epoch) {
                    updateTaskState(task, "failed", "工具暂时不可用，未报告执行成功。")
                }
            }
        }
    }
}
