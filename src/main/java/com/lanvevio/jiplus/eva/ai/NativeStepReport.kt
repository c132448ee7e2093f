/*
 * Checks a ledger of one to six tool-call steps against a strict schema and turns it into a text
 * summary, or returns null to reject it. buildSummary reads each row into a private Step. It
 * requires the stored status to equal what deriveStatus computes from the outcome and per-action
 * outcomes, then describeStep writes one sentence per step. isValidPayload rebuilds that summary
 * and accepts a payload only when its answer matches it exactly. sanitizeText masks structured
 * text, addresses, paths and credentials, and buildSummary rejects names or descriptions that
 * sanitizeText would change.
 */
package com.lanvevio.jiplus.eva.ai

import org.json.JSONArray
import org.json.JSONObject

internal object NativeStepReport {
    /**
     * isValidPayload requires both RESULT_KIND and REPORT_SOURCE to match exactly.
     */
    const val RESULT_KIND = "native_result"
    const val REPORT_SOURCE = "native_step_ledger_v1"
    /**
     * Caps how many per-action outcomes a row may carry, even when its action_count is larger.
     */
    const val MAX_ACTIONS = 32

    /**
     * Each tool name sits in exactly one of the three sets below, and that set decides which
     * sentence branch and detail a step gets.
     */
    private val READ_TOOLS = setOf(
        "list_saved_scenes", "search_saved_scenes", "describe_saved_scene", "read_assistant_status",
        "read_weather", "read_air_quality", "search_places", "plan_route", "read_vehicle_state"
    )
    private val WRITE_TOOLS = setOf("create_scene", "edit_scene")
    private val ACTION_TOOLS = setOf(
        "run_saved_scene", "control_media", "control_vehicle",
        "start_navigation", "inspect_camera"
    )
    /**
     * Outcomes at the engine or step level. OUTCOME_LABELS holds per-action outcomes instead, so
     * it has VERIFIED but not SUCCESS or PARTIAL.
     */
    private val OUTCOMES = setOf(
        "SUCCESS", "PARTIAL", "FAILED", "TIMEOUT", "CANCELLED", "SKIPPED",
        "UNCONFIRMED", "REQUESTED", "UNKNOWN"
    )
    /**
     * A linked map keeps the counts in the action summary in this fixed order.
     */
    private val OUTCOME_LABELS = linkedMapOf(
        "VERIFIED" to "已确认",
        "REQUESTED" to "已请求但未确认",
        "UNCONFIRMED" to "未确认",
        "SKIPPED" to "跳过",
        "FAILED" to "失败",
        "TIMEOUT" to "超时",
        "CANCELLED" to "取消",
        "UNKNOWN" to "状态未知"
    )
    /**
     * deriveStatus marks a SUCCESS step failed if any one action ended in one of these outcomes.
     */
    private val FAILURE_OUTCOMES = setOf("FAILED", "CANCELLED", "TIMEOUT")
    private val STEP_KEYS = setOf(
        "call_id", "name", "tool", "status", "desc", "scene_id", "submitted",
        "outcome", "action_outcomes", "action_count", "failure_reason"
    )
    private val URL_PATTERN = Regex(
        """(?i)\b(?:https?|wss?|file)://[^\s，。；]+"""
    )
    /**
     * The lookbehind blocks a match that starts right after a word character, colon or slash, so
     * "and/or" stays intact while "/data/x.log" is hidden.
     */
    private val PATH_PATTERN = Regex(
        """[A-Za-z]:[\\/][^\s，。；]+|(?<![\w:/])/(?:[\w.-]+/)*[\w.-]+"""
    )
    private val BEARER_PATTERN = Regex("""(?i)\b(?:bearer|basic)\s+[A-Za-z0-9_./+\-=]+""")
    private val SECRET_PATTERN = Regex(
        """(?i)\b(?:api[_-]?key|authorization|password|token|secret)\s*[:=]?\s*[A-Za-z0-9_./+\-=]+"""
    )
    /**
     * Replaces everything from the first brace or bracket to the end of the line, or from a quoted
     * key of up to 80 characters that is followed by a colon.
     */
    private val JSON_PATTERN = Regex(
        """\{[^\r\n]*|\[[^\r\n]*|"[^"\r\n]{1,80}"\s*:[^\r\n]*"""
    )

    fun readTools(): Set<String> = READ_TOOLS

    /**
     * Unlike sanitizeOutcome, this accepts engine outcomes such as SUCCESS and PARTIAL, not
     * VERIFIED.
     */
    fun sanitizeStatus(value: String): String = if (value in OUTCOMES) value else "UNKNOWN"

    fun sanitizeOutcome(value: String): String = if (value in OUTCOME_LABELS.keys) value else "UNKNOWN"

    // Hides structured content, addresses, paths and credentials, and drops control characters.
    fun sanitizeText(value: String, maxChars: Int): String {
        // A second truncate with the same limit runs after the replacements, because a replacement
        // label can be longer than the text it hides.
        var text = CatalogFormatter.truncate(value, maxChars)
        text = text.replace(JSON_PATTERN, "（结构化内容已省略）")
        text = text.replace(URL_PATTERN, "（地址已隐藏）")
        text = text.replace(PATH_PATTERN, "（路径已隐藏）")
        text = text.replace(BEARER_PATTERN, "（凭据已隐藏）")
        text = text.replace(SECRET_PATTERN, "（凭据已隐藏）")
        text = buildString(text.length) {
            for (character in text) {
                if (character == '\n' || character == '\t' || !character.isISOControl()) {
                    append(character)
                }
            }
        }
        return CatalogFormatter.truncate(text, maxChars)
    }

    fun buildSummary(state: String, ledger: JSONArray): String? {
        // Only a finished run with one to six rows is summarised; anything else yields null.
        if (state !in setOf("completed", "failed") || ledger.length() !in 1..6) return null
        val callIds = LinkedHashSet<String>()
        val steps = mutableListOf<Step>()
        for (index in 0 until ledger.length()) {
            val row = ledger.optJSONObject(index) ?: return null
            // A row with any key outside STEP_KEYS rejects the whole ledger.
            if (row.keys().asSequence().any { it !in STEP_KEYS }) return null
            fun readBoundedString(key: String, maxLength: Int): String? =
                (row.opt(key) as? String)?.takeIf { it.isNotBlank() && it.length <= maxLength }
            val callId = readBoundedString("call_id", 100) ?: return null
            // A duplicate call_id rejects the whole ledger.
            if (!callIds.add(callId)) return null
            val tool = readBoundedString("tool", 40) ?: return null
            if (tool !in READ_TOOLS + WRITE_TOOLS + ACTION_TOOLS) return null
            val name = readBoundedString("name", 160) ?: return null
            val desc = row.opt("desc") as? String ?: return null
            // Names and descriptions must already be in sanitized form, so the ledger has to store
            // text that sanitizeText leaves unchanged.
            if (desc.length > 1_000 || sanitizeText(desc, 1_000) != desc ||
                sanitizeText(name, 160) != name
            ) return null
            // scene_id is optional and unused after this check, but when present it must be a
            // non-blank string of at most 200 characters.
            if (row.has("scene_id") && readBoundedString("scene_id", 200) == null) return null
            val submitted = row.opt("submitted") as? Boolean ?: return null
            val status = row.opt("status") as? String ?: return null
            if (status !in setOf("succeeded", "failed", "unconfirmed", "cancelled")) return null
            val outcome = if (row.has("outcome")) row.opt("outcome") as? String ?: return null
            else null
            val failureReason = if (row.has("failure_reason")) {
                // failure_reason must equal a SkipReason entry name exactly.
                SkipReason.entries.singleOrNull { it.name == row.opt("failure_reason") } ?: return null
            } else null
            val actionOutcomes: List<String>
            val actionCount: Int
            if (outcome == null) {
                if (row.has("action_outcomes") || row.has("action_count") || failureReason != null) return null
                // Without an outcome, a submitted step must be unconfirmed, and an unsubmitted one
                // must be failed or cancelled.
                if (submitted && status != "unconfirmed" ||
                    !submitted && status !in setOf("failed", "cancelled")
                ) return null
                actionOutcomes = emptyList()
                actionCount = 0
            } else {
                if (!submitted || outcome !in OUTCOMES) return null
                val outcomes = row.opt("action_outcomes") as? JSONArray ?: return null
                val persistedCount = row.opt("action_count") as? Int ?: return null
                // For example, action_count 40 requires exactly 32 outcomes. describeStep then
                // reports that the record exceeds the display limit.
                if (persistedCount < 0 ||
                    outcomes.length() != minOf(persistedCount, MAX_ACTIONS)
                ) return null
                actionOutcomes = buildList {
                    for (actionIndex in 0 until outcomes.length()) {
                        when (val value = outcomes.opt(actionIndex)) {
                            is String -> {
                                if (value !in OUTCOME_LABELS.keys) return null
                                add(value)
                            }
                            else -> return null
                        }
                    }
                }
                actionCount = persistedCount
                // The stored status is accepted only when it equals the status derived from the
                // recorded outcomes.
                if (status != deriveStatus(tool, outcome, actionOutcomes, actionCount, failureReason)) {
                    return null
                }
            }
            steps += Step(
                name, tool, status, submitted, desc, outcome,
                actionOutcomes, actionCount, failureReason
            )
        }
        // A completed run whose steps did not all succeed is rejected rather than summarised.
        if (state == "completed" && steps.any { it.status != "succeeded" }) return null
        // A failed run with every step succeeded gets the prefix saying results exist but planning
        // stopped before further submissions.
        val prefix = when {
            state == "completed" -> ""
            steps.any { it.status != "succeeded" } -> "本次任务未全部完成：\n"
            else -> "已有结果如下；后续规划未完成，没有继续提交操作。\n"
        }
        // Splits about 3,900 characters evenly. For example, a failed run with three steps has an
        // 11-character prefix, so (3900 - 11) / 3 = 1296 characters per step.
        val budget = (3_900 - prefix.length) / steps.size
        val self = this
        return StringBuilder().append(prefix).append(
            steps.mapIndexed { stepIndex, step ->
                val prefix = if (steps.size > 1) "${stepIndex + 1}. " else ""
                // The cap includes the step's "n. " number.
                CatalogFormatter.truncate(prefix + self.describeStep(step), budget)
            }.joinToString("\n")
        ).toString()
    }

    fun isValidPayload(payload: JSONObject): Boolean {
        if (payload.opt("result_kind") != RESULT_KIND ||
            payload.opt("report_source") != REPORT_SOURCE
        ) return false
        val state = payload.opt("state") as? String ?: return false
        val ledger = payload.opt("steps") as? JSONArray ?: return false
        // The summary is rebuilt from the ledger, so the answer must be byte-identical to what
        // buildSummary produces now.
        val summary = buildSummary(state, ledger) ?: return false
        return payload.opt("answer") == summary
    }

    private fun describeStep(step: Step): String {
        if (!step.submitted) {
            // A cancelled unsubmitted step gets a fixed stop message instead of its description.
            return "${step.name}：未提交。" +
                if (step.status == "cancelled") "已停止后续步骤。" else step.description
        }
        // A skip reason alongside recorded actions or a non-skip outcome contradicts itself.
        val conflict = step.reason != null && (
            step.count != 0 || step.outcome !in setOf("FAILED", "CANCELLED", "SKIPPED")
        )
        // The first matching branch wins. Navigation is checked before the conflict test, and
        // outcome-specific texts apply only when status is not succeeded or failed.
        var sentence = when {
            step.outcome == null -> "没有取得执行结果，不能确认完成。"
            step.tool == "start_navigation" && step.outcome == "REQUESTED" -> step.description
            step.tool == "start_navigation" && step.outcome == "SUCCESS" ->
                "导航状态没有关联回执，不能确认开始引导。"
            conflict -> "工具回执相互矛盾，不能确认完成。"
            step.status == "succeeded" && step.tool == "inspect_camera" -> step.description
            step.status == "succeeded" && step.tool in READ_TOOLS ->
                step.description.ifBlank { "读取完成，未返回内容。" }
            step.status == "succeeded" && step.tool in WRITE_TOOLS ->
                "已保存并启用。保存回执不代表场景动作已执行。${step.description}"
            step.status == "succeeded" -> "本次执行记录已确认完成。"
            step.outcome == "PARTIAL" -> "引擎报告部分完成，不能确认全部成功。"
            step.outcome == "REQUESTED" -> "已请求，但没有执行确认。"
            step.outcome == "UNCONFIRMED" -> "结果未确认，不能确认已生效。"
            step.outcome == "SKIPPED" -> "已跳过，没有完整执行。"
            step.outcome == "CANCELLED" -> "执行已取消，已下发的操作可能仍然生效。"
            step.outcome == "TIMEOUT" -> "等待结果超时，不能确认完成。"
            step.outcome == "UNKNOWN" -> "返回了未知结果，不能确认完成。"
            step.status == "failed" && step.tool in READ_TOOLS -> "读取失败。"
            step.status == "failed" && step.tool in WRITE_TOOLS -> "没有保存成功。"
            step.status == "failed" -> "执行未完整成功。"
            // Reached by an unconfirmed SUCCESS step. For example, control_vehicle with no action
            // outcomes is made unconfirmed by deriveStatus and lands here.
            step.count == 0 -> "缺少动作验证记录，不能确认已生效。"
            else -> "执行记录含未确认动作，不能确认全部生效。"
        }
        val actionSummary = if (step.tool in ACTION_TOOLS) {
            // Counts each per-action outcome in label order. For example, [VERIFIED, FAILED,
            // VERIFIED] gives the VERIFIED label with 2, then the FAILED label with 1, joined by a
            // comma.
            OUTCOME_LABELS.mapNotNull { (outcome, label) ->
                step.actions.count { it == outcome }.takeIf { it > 0 }?.let { "$label$it" + "项" }
            }.joinToString("，").takeIf { it.isNotBlank() }
                ?.let { " 动作记录：$it。" }
                .orEmpty()
        } else ""
        val sampled = if (step.tool in ACTION_TOOLS && step.count > step.actions.size) {
            " 动作记录超过展示上限，不能确认全部结果。"
        } else ""
        // Adds the description for non-succeeded steps. Navigation with REQUESTED or SUCCESS is
        // left out because its sentence already used the description or a fixed text.
        val failureDetail = if (step.status != "succeeded" && (
                step.tool in READ_TOOLS + WRITE_TOOLS ||
                    step.tool == "start_navigation" &&
                    step.outcome !in setOf("REQUESTED", "SUCCESS") ||
                    step.tool == "inspect_camera"
                )
        ) step.description else ""
        sentence = "${step.name}：" + sentence + actionSummary + sampled + failureDetail
        // When the skip reason contradicts the record, the reason text is left off.
        if (conflict) return sentence
        return sentence + when (step.reason) {
            null -> ""
            SkipReason.BUSY -> "已有执行占用，当前操作未获执行。"
            SkipReason.UNSUPPORTED -> "当前不支持这项动作，未执行。"
            SkipReason.CONDITIONS -> "场景条件未满足，本次未执行。"
            SkipReason.LIMITS -> "触发了冷却、次数或日历限制，本次未执行。"
            SkipReason.OTHER_SKIP -> "执行网关跳过了本次请求。"
        }
    }

    /**
     * One validated ledger row. count is the persisted action_count, which can be larger than
     * actions.size.
     */
    private data class Step(
        val name: String,
        val tool: String,
        val status: String,
        val submitted: Boolean,
        val description: String,
        val outcome: String?,
        val actions: List<String>,
        val count: Int,
        val reason: SkipReason?
    )

    // Maps an engine outcome and its per-action outcomes to the step status it must carry.
    fun deriveStatus(
        tool: String,
        outcome: String,
        actionOutcomes: List<String>,
        actionCount: Int,
        skipReason: SkipReason? = null
    ): String = when (outcome) {
        "SUCCESS" -> when {
            // A skip reason or a navigation tool keeps even SUCCESS from being confirmed.
            tool == "start_navigation" || skipReason != null -> "unconfirmed"
            actionOutcomes.any { it in FAILURE_OUTCOMES } -> "failed"
            // For example, action count 5 with only two recorded outcomes yields unconfirmed.
            actionCount > actionOutcomes.size -> "unconfirmed"
            actionOutcomes.isNotEmpty() && actionOutcomes.any { it != "VERIFIED" } -> "unconfirmed"
            // An action tool with no per-action record cannot be confirmed, while read and write
            // tools succeed here.
            tool in ACTION_TOOLS && actionOutcomes.isEmpty() -> "unconfirmed"
            else -> "succeeded"
        }
        "CANCELLED" -> "cancelled"
        "REQUESTED", "PARTIAL", "UNKNOWN", "UNCONFIRMED" -> "unconfirmed"
        else -> "failed"
    }
}
