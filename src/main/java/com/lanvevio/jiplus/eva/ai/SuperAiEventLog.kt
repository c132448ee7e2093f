/*
 * Keeps a bounded in-memory history of conversation and tool events and exports it as one JSON
 * snapshot. Each record call stamps the next value of a running counter, copies call details out
 * of an optional tool payload, appends the entry and evicts the oldest entries beyond capacity.
 * The counter keeps counting past evictions, which lets toJson report how many events were
 * dropped.
 */
package com.lanvevio.jiplus.eva.ai

import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayDeque

class SuperAiEventLog(private val capacity: Int = 64) {
    /**
     * wireName is the string written under "event" in the exported JSON.
     */
    enum class EventKind(val wireName: String) {
        ENTER("sceneplus.conversation.enter"),
        END("sceneplus.conversation.end"),
        SOUND_AREA("sceneplus.conversation.sound_area"),
        STATE("sceneplus.task.state"),
        FAST_DONE("sceneplus.fast-thinking-done"),
        CALL("supereva.tool.call"),
        RESULT("supereva.tool.call.result"),
        CLICK("supereva.click")
    }

    /**
     * Optional fields stay null when they do not apply to the event kind.
     */
    data class Event(
        val sequence: Long,
        val elapsed: Long,
        val kind: EventKind,
        val conversation: String,
        val task: String,
        val request: String,
        val revision: Long,
        val state: String,
        val call: String? = null,
        val tool: String? = null,
        val status: String? = null,
        val outcome: String? = null,
        val submitted: Boolean? = null,
        val action: String? = null,
        val resultSource: String? = null,
        val areaDoa: Int? = null,
        val areaMode: String? = null,
        val areaDirection: String? = null
    ) {
        fun toJson(): JSONObject =
            JSONObject()
                .put("sequence", sequence)
                .put("elapsed_ms", elapsed)
                .put("event", kind.wireName)
                .put("conversation_id", conversation)
                .put("task_id", task)
                .put("request_id", request)
                .put("revision", revision)
                .put("state", state)
                .apply {
                    // Null optional fields are omitted, so a missing key means the value was null.
                    if (call != null) put("call_id", call)
                    if (tool != null) put("tool", tool)
                    if (status != null) put("status", status)
                    if (outcome != null) put("outcome", outcome)
                    if (submitted != null) put("submitted", submitted)
                    if (action != null) put("action", action)
                    if (resultSource != null) put("result_source", resultSource)
                    if (areaDoa != null) put("doa", areaDoa)
                    if (areaMode != null) put("sound_area_mode", areaMode)
                    if (areaDirection != null) put("sound_area_direction", areaDirection)
                }
    }

    init {
        // Any capacity outside 1..128 makes construction throw IllegalArgumentException.
        require(capacity in 1..128)
    }

    /**
     * Counts every record call, evicted events included, and is never reset.
     */
    private var sequence = 0L
    private val events = ArrayDeque<Event>()

    /**
     * With a payload, call_id, tool, status and submitted are read with getString or getBoolean,
     * which throw JSONException if a key is missing, so no event is added. fallbackOutcome wins
     * over the payload's outcome, and a non-string outcome becomes null.
     */
    fun record(
        elapsedMs: Long,
        kind: EventKind,
        conversation: String,
        task: String,
        request: String,
        revision: Long,
        state: String,
        payload: JSONObject? = null,
        action: String? = null,
        fallbackOutcome: String? = null,
        doa: Int? = null,
        areaMode: String? = null,
        areaDirection: String? = null
    ) {
        // Incremented before use, so the first event is numbered 1.
        sequence++
        events.addLast(
            Event(
                sequence = sequence,
                elapsed = elapsedMs,
                kind = kind,
                conversation = conversation,
                task = task,
                request = request,
                revision = revision,
                state = state,
                call = payload?.getString("call_id"),
                tool = payload?.getString("tool"),
                status = payload?.getString("status"),
                outcome = fallbackOutcome ?: payload?.opt("outcome") as? String,
                submitted = payload?.getBoolean("submitted"),
                action = action,
                // Only tool results carry a source: a returned outcome, a stopped wait, or nothing submitted.
                resultSource = when {
                    kind != EventKind.RESULT -> null
                    // For example, a RESULT payload with submitted true and no outcome key yields
                    // "wait_stopped", and a RESULT with no payload yields "not_submitted".
                    payload?.has("outcome") == true -> "tool_return"
                    payload?.getBoolean("submitted") == true -> "wait_stopped"
                    else -> "not_submitted"
                },
                areaDoa = doa,
                areaMode = areaMode,
                areaDirection = areaDirection
            )
        )
        // Keep only the most recent events.
        while (events.size > capacity) {
            // With capacity 64, after 70 records the deque holds sequences 7 to 70.
            events.removeFirst()
        }
    }

    /**
     * Continuing that example: first_sequence 7, last_sequence 70, dropped 6. An empty log reports
     * first_sequence 0.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("schema", "sceneplus.super_ai.events.v1")
            .put("first_sequence", events.peekFirst()?.sequence ?: 0L)
            .put("last_sequence", sequence)
            .put("dropped", sequence - events.size)
            .put("lifetime", "owner")
            .put("submission_scope", "native_tool")
            .put("oem_protocol_compatible", false)
            .put("events", JSONArray(events.map(Event::toJson)))
}
