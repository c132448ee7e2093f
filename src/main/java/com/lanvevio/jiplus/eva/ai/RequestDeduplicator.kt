/*
 * Remembers recent navigation requests by request id, bounded by an age window and a size cap.
 * Every public method first prunes expired and excess entries under the instance lock. Admit
 * classifies a request as new, a repeat or a replacement, and markReceipt attaches at most one
 * receipt to the matching entry.
 */
package com.lanvevio.jiplus.eva.ai

internal class RequestDeduplicator(
    private val clock: () -> Long,
    private val windowMs: Long = 120_000L,
    private val capacity: Int = 32,
) {
    private data class Entry(
        val request: NavigationRequest,
        var receipt: ReceiptStatus? = null,
    )

    enum class AdmitOutcome {
        ACCEPTED,
        DUPLICATE,
        REPLACED,
    }

    /**
     * Insertion order makes the first key the oldest; replacing an existing key keeps its original
     * position.
     */
    private val entries = LinkedHashMap<String, Entry>()

    private fun prune(now: Long) {
        // Age uses the request's own submittedAtElapsed: a request submitted at 1_000 is pruned
        // once now reaches 121_000 with the default window.
        entries.entries.removeIf { now - it.value.request.submittedAtElapsed >= windowMs }
        while (entries.size > capacity) {
            entries.remove(entries.keys.first())
        }
    }

    /**
     * Only these four fields decide identity; other fields may differ.
     */
    private fun sameRequest(first: NavigationRequest, second: NavigationRequest): Boolean =
        first.requestId == second.requestId &&
            first.callId == second.callId &&
            first.workerEpoch == second.workerEpoch &&
            first.routeDigest == second.routeDigest

    @Synchronized
    fun admit(request: NavigationRequest): AdmitOutcome {
        val now = clock()
        prune(now)
        val existing = entries[request.requestId]
        if (existing != null) {
            if (sameRequest(existing.request, request)) {
                return AdmitOutcome.DUPLICATE
            }
            entries[request.requestId] = Entry(request)
            while (entries.size > capacity) {
                entries.remove(entries.keys.first())
            }
            return AdmitOutcome.REPLACED
        }
        entries[request.requestId] = Entry(request)
        while (entries.size > capacity) {
            entries.remove(entries.keys.first())
        }
        return AdmitOutcome.ACCEPTED
    }

    @Synchronized
    fun markReceipt(request: NavigationRequest, receipt: ReceiptStatus): Boolean {
        val now = clock()
        prune(now)
        val entry = entries[request.requestId] ?: return false
        // Fails if the entry was pruned, belongs to a different request, or already has a receipt.
        if (sameRequest(entry.request, request) && entry.receipt == null) {
            entry.receipt = receipt
            return true
        }
        return false
    }

    @Synchronized
    fun receiptFor(requestId: String): ReceiptStatus? {
        val now = clock()
        prune(now)
        return entries[requestId]?.receipt
    }

    @Synchronized
    fun count(): Int {
        val now = clock()
        prune(now)
        return entries.size
    }
}
