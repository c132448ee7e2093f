/*
 * Decides whether a vehicle signal should be reported, using the last normalized value for each
 * (propertyId, areaId), the last report time per scene type, one report time shared by all
 * seatbelt scenes, and the last driver-mode scene. offer is the decision path: it normalizes the
 * value, drops exact repeats, applies the cooldown, then the driver-mode repeat check, and records
 * times only when it accepts. record stores a value without reporting or recording a time; forget
 * and a null mapping clear one key. Every public method is synchronized on the instance.
 */
package com.lanvevio.jiplus.scene

/**
 * 车辆事件去重器：拦截同一事件的重复上报。
 *
 * 同一 (propertyId, areaId) 的语义值未变化时不再上报。此外：
 * 1. [SceneType.VEHICLE_HVAC] 至少间隔 15s 才会再次上报。
 * 2. 四类安全带场景共用一个至少 4s 的冷静期。
 * 3. [EventMapper.isDriverMode] 为 true 的场景不会连续两次上报同一场景。
 * 调用方传入的 costMs 大于上述冷静期时以 costMs 为准。
 */
class EventDeduplicator(private val clockMs: () -> Long = { System.currentTimeMillis() }) {

    private data class EventFingerprint(
        val sceneType: SceneType,
        val semanticValue: String
    )

    // Keyed by (propertyId, areaId); offer also writes this when it suppresses an event.
    private val lastFingerprints = mutableMapOf<Pair<Int, Int>, EventFingerprint>()
    // Per scene type, not per key, and written only when offer accepts.
    private val lastEmitTimes = mutableMapOf<SceneType, Long>()
    // Zero means no seatbelt scene has been accepted yet, so no seatbelt cooldown applies.
    private var lastSeatbeltMs: Long = 0L
    private var lastSceneType: SceneType? = null

    // HVAC with costMs 20000 gives 20000; a seatbelt scene with 0 gives 4000; any other scene with
    // 0 gives 0, which skips the time check.
    private fun minCooldownMs(sceneType: SceneType, cooldownMs: Long): Long {
        val base = when (sceneType) {
            SceneType.VEHICLE_HVAC -> 15_000L
            SceneType.SEATBELT_DRIVER_UNFASTENED,
            SceneType.SEATBELT_PASSENGER_UNFASTENED,
            SceneType.SEATBELT_DRIVER_FASTENED,
            SceneType.SEATBELT_PASSENGER_FASTENED -> 4_000L
            else -> 0L
        }
        return maxOf(cooldownMs, base)
    }

    private fun isSeatbeltScene(sceneType: SceneType): Boolean {
        return sceneType == SceneType.SEATBELT_DRIVER_UNFASTENED ||
            sceneType == SceneType.SEATBELT_PASSENGER_UNFASTENED ||
            sceneType == SceneType.SEATBELT_DRIVER_FASTENED ||
            sceneType == SceneType.SEATBELT_PASSENGER_FASTENED
    }

    @Synchronized
    fun forget(propertyId: Int, areaId: Int) {
        lastFingerprints.remove(propertyId to areaId)
    }

    @Synchronized
    fun submit(propertyId: Int, areaId: Int, mapping: VehicleSignalEvaMapping, nowMs: Long = clockMs()) {
        // The accept/reject result is dropped; callers only need the state update.
        offer(propertyId, areaId, mapping, costMs = 0L, nowMs = nowMs)
    }

    @Synchronized
    fun record(propertyId: Int, areaId: Int, mapping: VehicleSignalEvaMapping) {
        // Uses the same normalization as offer, so a later offer of an equal value counts as a
        // repeat.
        val key = propertyId to areaId
        // 车窗按开度归一为 open/closed，其余数值去掉多余的小数位
        val fingerprint = EventFingerprint(
            sceneType = mapping.sceneType,
            semanticValue = when (mapping.sceneType) {
                // For example "100" becomes closed and "37.5" becomes open, while for other scenes
                // "3.0" becomes "3" and "2.50" becomes "2.5"; non-numeric text is trimmed.
                SceneType.VEHICLE_WINDOW -> mapping.value.toDoubleOrNull()?.let { numeric ->
                    if (numeric >= 100.0) "closed" else "open"
                } ?: mapping.value.trim()
                else -> mapping.value.toDoubleOrNull()?.let { numeric ->
                    if (numeric % 1.0 == 0.0) numeric.toLong().toString() else numeric.toString()
                } ?: mapping.value.trim()
            }
        )
        lastFingerprints[key] = fingerprint
    }

    @Synchronized
    fun offer(propertyId: Int, areaId: Int, mapping: VehicleSignalEvaMapping?, costMs: Long = 0L, nowMs: Long = clockMs()): Boolean {
        val key = propertyId to areaId
        // Clearing the key means the next non-null value for it is never treated as a repeat.
        if (mapping == null) {
            lastFingerprints.remove(key)
            return false
        }

        val fingerprint = EventFingerprint(
            sceneType = mapping.sceneType,
            semanticValue = when (mapping.sceneType) {
                SceneType.VEHICLE_WINDOW -> mapping.value.toDoubleOrNull()?.let { numeric ->
                    if (numeric >= 100.0) "closed" else "open"
                } ?: mapping.value.trim()
                else -> mapping.value.toDoubleOrNull()?.let { numeric ->
                    if (numeric % 1.0 == 0.0) numeric.toLong().toString() else numeric.toString()
                } ?: mapping.value.trim()
            }
        )

        val last = lastFingerprints[key]
        // Data-class equality compares both the scene type and the normalized value.
        if (last == fingerprint) {
            return false // 即时完全重复，无需入队
        }

        val effectiveCostMs = minCooldownMs(mapping.sceneType, costMs)
        if (effectiveCostMs > 0L) {
            val lastEmit = if (isSeatbeltScene(mapping.sceneType)) {
                lastSeatbeltMs.takeIf { it > 0L }
            } else {
                lastEmitTimes[mapping.sceneType]
            }
            
            // HVAC last accepted at 10000 and now 20000: 10000 < 15000, so it is suppressed. The
            // value is still stored, so it is not reported after the cooldown unless it changes
            // again.
            if (lastEmit != null && nowMs - lastEmit < effectiveCostMs) {
                lastFingerprints[key] = fingerprint
                return false
            }
        }

        if (EventMapper.isDriverMode(mapping.sceneType)) {
            // Only the last accepted driver-mode scene is compared; non-driver scenes in between
            // do not reset it.
            if (lastSceneType == mapping.sceneType) {
                lastFingerprints[key] = fingerprint
                return false
            }
        }

        lastFingerprints[key] = fingerprint
        lastEmitTimes[mapping.sceneType] = nowMs
        if (isSeatbeltScene(mapping.sceneType)) {
            lastSeatbeltMs = nowMs
        }

        if (EventMapper.isDriverMode(mapping.sceneType)) {
            lastSceneType = mapping.sceneType
        }

        return true
    }
}
