/*
 * Turns navigation-related inputs into deduplicated change notifications and throttled refresh
 * triggers. A parsed string value, two numbered boolean signals, and the foreground package name
 * all feed one shared state: `reported` holds the last value emitted by either the string path or
 * the signal path. `report` stamps `lastChangeMs`, which then mutes string updates for 30 s. A
 * separate heartbeat timestamp limits refreshes caused by entering a navigation app. Call `reset`
 * to return every field to its initial sentinel.
 */
package com.lanvevio.jiplus.scene

class NavigationSignalTracker {
    /**
     * Last parsed string value; set back to null whenever a string cannot be parsed.
     */
    private var lastValue: Boolean? = null
    private var signalA: Boolean? = null
    private var signalB: Boolean? = null
    private var reported: Boolean? = null

    /**
     * Long.MIN_VALUE means never set; isWithinWindow treats it as outside the window.
     */
    private var lastChangeMs = Long.MIN_VALUE
    private var navigating = false
    private var lastHeartbeatMs = Long.MIN_VALUE

    fun updateFromString(raw: String?, nowMs: Long): Boolean? {
        val parsed = parseBoolean(raw)
        if (parsed == null) {
            lastValue = null
            return null
        }
        val previous = lastValue
        lastValue = parsed
        // lastValue is already updated before this check, so a muted update still affects later
        // comparisons. Example: report at 1000 ms, then a string at 20000 ms returns null.
        if (isWithinWindow(lastChangeMs, nowMs)) {
            return null
        }
        if (reported == parsed) {
            return null
        }
        if (previous == parsed) {
            return null
        }
        // A first parsed value of false after no known value is absorbed without emitting.
        if (previous == null && !parsed) {
            return null
        }
        reported = parsed
        return parsed
    }

    fun updateSignal(signalId: Long, active: Boolean, nowMs: Long): Boolean? {
        when (signalId) {
            738396160L -> signalA = active
            738397440L -> signalB = active
            else -> {}
        }
        // The two signals combine with OR. For example, A true and B null give true. An
        // unrecognised id changes nothing but still re-reports the current combination.
        val eventActive = (signalA == true) || (signalB == true)
        return if (report(eventActive, nowMs)) eventActive else null
    }

    fun onPackageChanged(packageName: String?, nowMs: Long): Boolean {
        if (packageName.isNullOrEmpty()) {
            navigating = false
            return false
        }
        val nowNavigating = isNavigationApp(packageName)
        // Only a switch from a non-navigation package to a navigation package counts.
        val entered = nowNavigating && !navigating
        navigating = nowNavigating
        // Short-circuiting means the heartbeat is only consumed on an actual entry.
        return entered && shouldRefresh(nowMs)
    }

    // Emits only when the value differs from the last reported one (or, if nothing
    // was reported yet, from the last parsed string value).
    fun report(reportedValue: Boolean, nowMs: Long): Boolean {
        val shouldEmit = if (reported == reportedValue) {
            false
        } else {
            !(reported == null && lastValue == reportedValue)
        }
        lastChangeMs = nowMs
        reported = reportedValue
        return shouldEmit
    }

    fun reset() {
        lastValue = null
        signalA = null
        signalB = null
        reported = null
        lastChangeMs = Long.MIN_VALUE
        navigating = false
        lastHeartbeatMs = Long.MIN_VALUE
    }

    /**
     * Sets the flag without emitting anything or touching the heartbeat.
     */
    fun updateNavigating(packageName: String?) {
        navigating = isNavigationApp(packageName)
    }

    /**
     * Clears the stored signal without recomputing or reporting the combined value.
     */
    fun clearSignal(signalId: Long) {
        when (signalId) {
            738396160L -> signalA = null
            738397440L -> signalB = null
            else -> {}
        }
    }

    fun shouldRefresh(nowMs: Long): Boolean {
        if (isWithinWindow(lastHeartbeatMs, nowMs)) {
            return false
        }
        lastHeartbeatMs = nowMs
        return true
    }

    // True when nowMs lies less than 30 s after lastMs.
    private fun isWithinWindow(lastMs: Long, nowMs: Long): Boolean {
        if (lastMs == Long.MIN_VALUE) return false
        // A timestamp earlier than lastMs, as when the clock goes backwards, counts as outside the
        // window.
        if (nowMs < lastMs) return false
        return nowMs - lastMs < 30_000L
    }

    companion object NavigationHelper {
        @JvmStatic
        fun parseBoolean(raw: String?): Boolean? {
            // Input is trimmed and lowercased, so " ON " yields true; any unlisted word yields
            // null.
            val normalized = raw?.trim()?.lowercase() ?: return null
            return when (normalized) {
                "true", "1", "open", "on" -> true
                "false", "0", "close", "closed", "off" -> false
                else -> null
            }
        }

        @JvmStatic
        fun isNavigationApp(packageName: String?): Boolean {
            if (packageName == null) return false
            // Matches a listed package exactly or as a dotted sub-package. For example,
            // "com.ecarx.navi.service" matches but "com.ecarx.navigator" does not.
            return NAVIGATION_PACKAGES.any { packageName == it || packageName.startsWith("$it.") }
        }

        private val NAVIGATION_PACKAGES = setOf(
            "com.alnovia.auto.map",
            "com.ecarx.navi",
            "com.ecarx.adnavi",
            "com.autonavi.amapauto",
            "com.baidu.naviauto",
            "com.tencent.wecarnavi",
            "com.lotus.navigation",
            "com.google.android.apps.maps"
        )
    }
}
