/*
 * Builds a record that ties a navigation route to a correlation's task, request, call and worker
 * epoch. The build function turns the origin and stops into one text, hashes it with SHA-256 and
 * stores the hex result as routeDigest. Equal routes therefore yield equal digests.
 */
package com.lanvevio.jiplus.eva.ai

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

data class NavigationRequest(
    val taskId: String,
    val requestId: String,
    val callId: String,
    val workerEpoch: Long,
    val routeDigest: String,
    val submittedAtElapsed: Long
) {
    override fun toString(): String =
        "SuperAiNavigationRequest(taskId=$taskId, requestId=$requestId, callId=$callId, workerEpoch=$workerEpoch" +
            ", routeDigest=$routeDigest, submittedAtElapsed=$submittedAtElapsed)"

    companion object {
        internal fun build(
            correlation: SuperAiNavigationCorrelation,
            origin: SuperAiPublicReads.Position,
            stops: List<Place>,
            submittedAtElapsed: Long
        ): NavigationRequest {
            // Route fingerprint: origin coordinates followed by each stop's name and coordinates
            val source = buildString {
                // Locale.ROOT keeps a dot as the decimal separator under any device locale, so the
                // text stays stable; latitude 1.5, longitude 2.25 gives 1.5000000,2.2500000.
                append(String.format(Locale.ROOT, "%.7f,%.7f", origin.latitude, origin.longitude))
                // With an empty stops list, the fingerprint is the origin pair alone.
                for (place in stops) {
                    append('|')
                    append(place.name)
                    append('|')
                    append(String.format(Locale.ROOT, "%.7f,%.7f", place.latitude, place.longitude))
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // string.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(source.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { byte -> String.format(Locale.ROOT, "%02x", byte) }
            return NavigationRequest(
                taskId = correlation.taskId,
                requestId = correlation.requestId,
                callId = correlation.callId,
                workerEpoch = correlation.workerEpoch,
                routeDigest = digest,
                submittedAtElapsed = submittedAtElapsed
            )
        }
    }
}
