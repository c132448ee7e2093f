/*
 * Groups a task, request and call id with a worker epoch.
 */
package com.lanvevio.jiplus.eva.ai

internal data class SuperAiNavigationCorrelation(
    val taskId: String,
    val requestId: String,
    val callId: String,
    val workerEpoch: Long,
)
