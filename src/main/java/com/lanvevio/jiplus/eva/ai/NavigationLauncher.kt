/*
 * Hands a navigation handoff to an external map activity on the main thread and maps every outcome
 * to a HandoffStatus. It checks that the target activity can be launched, requires a current
 * position and a fresh selection, and builds the intent. It then consults the shared deduplicator
 * before starting the activity, and the start attempt's result is recorded as the request's
 * receipt.
 */
package com.lanvevio.jiplus.eva.ai

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.lanvevio.jiplus.eva.ai.NavigationCoordinator.Handoff
import com.lanvevio.jiplus.eva.ai.NavigationCoordinator.HandoffStatus
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object NavigationLauncher {
    /**
     * One process-wide instance, so repeats are caught across calls.
     */
    private val deduplicator = RequestDeduplicator(SystemClock::elapsedRealtime)

    suspend fun launch(
        context: Context,
        request: Handoff,
        currentLocation: () -> SuperAiPublicReads.Position?,
    ): HandoffStatus {
        return withContext(Dispatchers.Main.immediate) {
            currentCoroutineContext().ensureActive()
            val component = ComponentName("com.alnovia.auto.map", "com.ecarx.navi.MainActivity")
            val activity = try {
                context.packageManager.getActivityInfo(component, 0)
            } catch (_: PackageManager.NameNotFoundException) {
                return@withContext HandoffStatus.MISSING
            }
            // An activity that is not exported, or is disabled at activity or app level, counts as
            // DENIED.
            if (!activity.exported || !activity.enabled || !activity.applicationInfo.enabled) {
                return@withContext HandoffStatus.DENIED
            }
            val location = currentLocation() ?: return@withContext HandoffStatus.STALE
            val selectedAt = request.selectionObservedAt
            if (selectedAt != null) {
                // Both times are elapsedRealtime: selected at 10_000 and now 130_000 gives age
                // 120_000, which is outside the window; a negative age is stale too.
                val age = SystemClock.elapsedRealtime() - selectedAt
                // A selection is only honoured for two minutes after it was made.
                if (age !in 0L until 120_000L) return@withContext HandoffStatus.STALE
            }
            // The origin label comes from a copy carrying the live position; the request itself is
            // not altered.
            val intent = Intent()
                .setComponent(component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("startPoint", request.copy(origin = location).originLabel)
                .putExtra("endPoint", request.lastStopLabel)
                .putExtra("strategy", "0")
                .putExtra("destName", request.stops.last().name)
            if (request.stops.size > 1) {
                intent.putExtra("waypoints", request.intermediateStopsLabel)
            }
            // Checked again so a cancellation during the checks above stops the launch before the
            // deduplicator records anything.
            currentCoroutineContext().ensureActive()
            val route = request.request
            // Only requests carrying a route are deduplicated; a repeat already admitted within
            // its window is REJECTED without launching.
            if (route != null && deduplicator.admit(route) == RequestDeduplicator.AdmitOutcome.DUPLICATE) {
                return@withContext HandoffStatus.REJECTED
            }
            // Whether the start succeeds or fails, the admitted entry stays and gets its single
            // receipt.
            try {
                context.startActivity(intent)
                request.request?.let { deduplicator.markReceipt(it, ReceiptStatus.SUBMITTED) }
                HandoffStatus.REQUESTED
            } catch (_: ActivityNotFoundException) {
                request.request?.let { deduplicator.markReceipt(it, ReceiptStatus.REJECTED) }
                HandoffStatus.MISSING
            } catch (_: SecurityException) {
                request.request?.let { deduplicator.markReceipt(it, ReceiptStatus.REJECTED) }
                HandoffStatus.DENIED
            } catch (_: RuntimeException) {
                request.request?.let { deduplicator.markReceipt(it, ReceiptStatus.REJECTED) }
                HandoffStatus.DENIED
            }
        }
    }
}
