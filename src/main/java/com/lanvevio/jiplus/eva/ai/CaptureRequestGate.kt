/*
 * Single-slot handshake for one camera capture. submit stores a pending request with a generated
 * token and a result callback. claim lets the holder of the token take it once and register a
 * retire hook. complete or resolve then empties the slot. State is guarded by this object's
 * monitor, but callbacks run after the lock is released.
 */
package com.lanvevio.jiplus.eva.ai

import java.util.UUID

/**
 * Tokens default to random UUIDs; passing id makes them predictable.
 */
class CaptureRequestGate(private val id: () -> String = { UUID.randomUUID().toString() }) {
    data class Request(val token: String, val query: String, val camera: String)

    private data class Entry(
        val request: Request,
        val result: (SuperAiToolResult) -> Unit,
        var claimed: Boolean = false,
        var retire: (() -> Unit)? = null
    )

    // At most one capture request can be pending at a time.
    private var pending: Entry? = null

    @Synchronized
    fun submit(query: String, camera: String, result: (SuperAiToolResult) -> Unit): Request? {
        require(query.isNotBlank() && query.length <= 400 && query.none(Char::isISOControl))
        require(camera in setOf("front", "rear", "left", "right"))
        // A second submit while one is pending returns null instead of queueing.
        if (pending != null) return null
        val request = Request(id(), query, camera)
        pending = Entry(request, result)
        return request
    }

    @Synchronized
    fun claim(token: String, retire: () -> Unit): Request? = pending?.let {
        // A repeated claim with the same token returns null, so only one claimant receives the
        // request.
        if (it.request.token != token || it.claimed) return null
        it.claimed = true
        it.retire = retire
        it.request
    }

    // A successful result is only accepted once the request has been claimed.
    fun complete(token: String, result: SuperAiToolResult): Boolean {
        val entry = synchronized(this) {
            val value = pending
            if (
                value == null ||
                value.request.token != token ||
                result.outcome == "SUCCESS" && !value.claimed
            ) return false
            pending = null
            value
        }
        // Runs outside the lock, so a slow callback does not block other gate calls.
        entry.result(result)
        return true
    }

    // Unlike complete, this ignores the outcome, runs the retire hook (set only if claimed), and
    // may clear the slot without delivering any result.
    fun resolve(token: String, result: SuperAiToolResult? = null) {
        val entry = synchronized(this) {
            val value = pending
            if (value == null || value.request.token != token) return
            pending = null
            value
        }
        entry.retire?.invoke()
        result?.let(entry.result)
    }

    // A stale token or an unclaimed request gives false.
    @Synchronized
    fun isClaimed(token: String): Boolean =
        pending?.let { it.request.token == token && it.claimed } == true
}
