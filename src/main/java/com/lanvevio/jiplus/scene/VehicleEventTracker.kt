/*
 * Turns raw vehicle property events into scene mappings through the single entry point process,
 * which dispatches by event name. Seat events update per-zone occupancy. Power/gear codes update
 * the power state and can return a reverse-gear scene on a rising edge. EVENT_COMPENSATION door
 * events return open or close greetings, gated by a per-zone notified flag. One outstanding
 * compensation is tracked in pendingId until clearPending releases it. nextCompensation claims a
 * cold-start greeting for an occupied zone whose door is known closed, while pollCompensation only
 * peeks. Every public instance method is synchronized on the tracker, and the private helpers run
 * only under that lock.
 */
package com.lanvevio.jiplus.scene

/** Tracks door, seat occupancy, power and gear signals and derives scene events from them. */
class VehicleEventTracker {
    /**
     * Door open flags (true means open), keyed by a zone's displayCode, or by its id when that is
     * null.
     */
    private val doorStates = linkedMapOf<Int, Boolean>()
    private val signalStates = linkedMapOf<Int, Boolean>()
    /**
     * Per-zone greeting flag. Power-on for an occupied seat or a close greeting sets it. An open
     * greeting, a vacated seat or power-off clears it. Open greetings fire only while it is true.
     */
    private val notified = linkedMapOf<Int, Boolean>()
    /**
     * Last reverse-gear flag per power/gear event name, kept for edge detection.
     */
    private val gearStates = linkedMapOf<Int, Boolean>()
    /**
     * Zone id of the outstanding compensation. A close greeting or nextCompensation sets it, and
     * only clearPending with the same id or reset releases it.
     */
    private var pendingId: Int? = null
    private var initialized = false
    private var pendingMapping: VehicleSignalEvaMapping? = null
    /**
     * Stays null until the first numeric power/gear value arrives.
     */
    private var powerOn: Boolean? = null

    @Synchronized
    fun isInitialized(): Boolean = initialized

    @Synchronized
    fun markInitialized() {
        initialized = true
    }

    @Synchronized
    fun setPendingMapping(mapping: VehicleSignalEvaMapping) {
        pendingMapping = mapping
    }

    @Synchronized
    fun getPendingMapping(): VehicleSignalEvaMapping? = pendingMapping

    /**
     * Returns to the freshly constructed state, with initialized false again.
     */
    @Synchronized
    fun reset() {
        doorStates.clear()
        signalStates.clear()
        notified.clear()
        pendingId = null
        initialized = false
        pendingMapping = null
        powerOn = null
        gearStates.clear()
    }

    @Synchronized
    fun process(eventName: Int, messageId: Int, rawValue: Any?): VehicleSignalEvaMapping? {
        // null becomes "", so null or blank values are dropped before any state changes.
        val value = normalizeValue(rawValue)
        if (value.isBlank()) return null
        if (isSeatCode(eventName)) {
            handleSignalEvent(messageId, value)
            return null
        }
        if (isDoorCode(eventName)) {
            // Every numeric value here sets power. Only 4 on the DOOR_CODE pair, or 0 on the
            // SEAT_CODE trio, counts as on. Any other value, such as 2 on DOOR_CODE_PRIMARY,
            // records power off before the gear check. Non-numeric values leave power unchanged.
            parseClosedFlag(eventName, value)?.let { setPowerOn(it) }
            return handleGearEvent(eventName, value)
        }
        // EVENT_COMPENSATION is read here as the incoming door event, and it is also the
        // propertyId of every door and cold-start mapping emitted.
        if (eventName == EVENT_COMPENSATION) return handleDoorEvent(messageId, value)
        return null
    }

    @Synchronized
    fun getDoorState(messageId: Int): Boolean? = doorStates[messageId]

    @Synchronized
    fun isSignalOn(messageId: Int): Boolean = signalStates[messageId] == true

    @Synchronized
    fun isNotified(messageId: Int): Boolean = notified[messageId] == true

    @Synchronized
    fun getGearState(messageId: Int): Boolean? = gearStates[messageId]

    @Synchronized
    fun getPowerOn(): Boolean? = powerOn

    @Synchronized
    fun nextCompensation(): VehicleSignalEvaMapping? {
        // Only one claim at a time: after a success, pendingId blocks further calls until
        // clearPending.
        if (pendingId != null) return null
        if (powerOn != true) return null
        val id = findPendingSignal() ?: return null
        pendingId = id.id
        return buildColdStart(id)
    }

    /** 上电且有乘员、车门已关闭时返回冷启动补偿；已有待处理补偿且已初始化时不返回。 */
    @Synchronized
    fun pollCompensation(): VehicleSignalEvaMapping? {
        if (powerOn != true) return null
        if (pendingId != null && initialized) return null
        // Unlike nextCompensation, this does not set pendingId, so repeated calls keep returning
        // the same zone.
        val id = findPendingSignal() ?: return null
        return buildColdStart(id)
    }

    private fun markNotified(id: Int) {
        // Arms a zone only when power is on and the seat is occupied.
        if (powerOn == true && signalStates[id] == true) {
            notified[id] = true
        }
    }

    @Synchronized
    fun reapplySignals() {
        // Like the power-on transition, this only adds flags; flags of vacant zones are left as
        // they are.
        if (powerOn != true) return
        for (zone in SeatZone.all()) {
            if (signalStates[zone.id] == true) notified[zone.id] = true
        }
    }

    @Synchronized
    fun clearPending(id: Int) {
        // A stale id is ignored, so an old completion cannot release a newer claim.
        if (pendingId == id) pendingId = null
    }

    private fun handleSignalEvent(messageId: Int, value: String) {
        // Unknown message ids and unparseable values are ignored without touching state.
        val zone = SeatZone.byEventId(messageId) ?: return
        val occupied = parseOccupancy(value) ?: return
        signalStates[zone.id] = occupied
        if (!occupied) {
            // Vacating a seat disarms it, so the next occupancy must be armed again.
            notified[zone.id] = false
        } else {
            markNotified(zone.id)
        }
    }

    private fun setPowerOn(value: Boolean) {
        val wasOn = powerOn
        powerOn = value
        // An on-to-off change clears every flag, and an off-or-unknown-to-on change arms occupied
        // zones. A repeat of the same value, or null to off, changes nothing.
        if (wasOn == true && !value) {
            notified.keys.toList().forEach { notified[it] = false }
        } else if (wasOn != true && value) {
            for (zone in SeatZone.all()) {
                if (signalStates[zone.id] == true) notified[zone.id] = true
            }
        }
    }

    private fun handleGearEvent(eventName: Int, value: String): VehicleSignalEvaMapping? {
        val open = parseOpenFlag(eventName, value) ?: return null
        val wasOpen = gearStates[eventName]
        gearStates[eventName] = open
        val driverOn = signalStates[SeatZone.DRIVER.id] == true
        // Rising edge per event name; a first value counts, since null is not true. Example: on
        // DOOR_CODE_PRIMARY with the driver seat occupied, values 0, 2, 2 return GEAR_R only for
        // the first 2.
        if (wasOpen != true && open && driverOn) {
            return VehicleSignalEvaMapping(
                propertyId = eventName,
                areaId = 0,
                value = value,
                labelZh = "R 挡",
                sceneType = SceneType.GEAR_R,
            )
        }
        return null
    }

    private fun handleDoorEvent(messageId: Int, value: String): VehicleSignalEvaMapping? {
        val zone = SeatZone.byDoorId(messageId) ?: return null
        val open = parseDoorState(value) ?: return null
        val descPrefix = zone.labelZh
        val prevOpen = doorStates[zone.displayCode ?: zone.id]
        doorStates[zone.displayCode ?: zone.id] = open
        val hasPassenger = signalStates[zone.id] == true

        // Needs a seen open-to-closed change, so the first close after an unknown state does not
        // greet.
        if (prevOpen == true && !open && hasPassenger && powerOn == true) {
            pendingId = zone.id
            // Arming on close lets the next open of this door greet.
            notified[zone.id] = true
            return VehicleSignalEvaMapping(
                propertyId = EVENT_COMPENSATION,
                areaId = messageId,
                value = value,
                labelZh = "${descPrefix}车门关闭",
                sceneType = zone.closeScene,
            )
        }
        // The previous state is not checked. The notified flag alone limits repeated open events
        // to one greeting until the zone is re-armed.
        if (open && powerOn == true && notified[zone.id] == true && hasPassenger) {
            notified[zone.id] = false
            return VehicleSignalEvaMapping(
                propertyId = EVENT_COMPENSATION,
                areaId = messageId,
                value = value,
                labelZh = "${descPrefix}车门打开",
                sceneType = zone.openScene,
            )
        }
        return null
    }

    private fun findPendingSignal(): SeatZone? {
        // The first match in SeatZone.all() order wins. Zones without a displayCode are skipped,
        // and a door never reported (null) does not count as closed.
        for (zone in SeatZone.all()) {
            val doorId = zone.displayCode ?: continue
            if (signalStates[zone.id] == true && doorStates[doorId] == false) {
                return zone
            }
        }
        return null
    }

    /**
     * Cold starts reuse the close scene, with a fixed value of "1".
     */
    private fun buildColdStart(zone: SeatZone): VehicleSignalEvaMapping = VehicleSignalEvaMapping(
        propertyId = EVENT_COMPENSATION,
        areaId = zone.displayCode ?: zone.id,
        value = "1",
        labelZh = "${zone.labelZh}冷启动补偿欢迎",
        sceneType = zone.closeScene,
    )

    companion object {
        const val EVENT_COMPENSATION = 641758088

        /** 座椅占用信号 */
        const val EVENT_SEAT_OCCUPIED = 624981132

        /** 另一组座椅占用信号，按位值 messageId 订阅 */
        const val EVENT_SEAT_BELT = 356518832

        /** 上电与挡位信号：值 4 为上电，值 2 为 R 挡 */
        private const val DOOR_CODE_PRIMARY = 289408001
        private const val DOOR_CODE_SECONDARY = 289408000

        /** 上电与挡位信号：值 0 为上电，值 1 为 R 挡 */
        private const val SEAT_CODE_PRIMARY = 557875278
        private const val SEAT_CODE_SECONDARY = 557875279
        private const val SEAT_CODE_TERTIARY = 561024570

        const val VALUE_ONE = 1
        const val VALUE_TWO = 2

        // Matches the five power/gear codes, not EVENT_COMPENSATION.
        fun isDoorCode(eventName: Int): Boolean = eventName == DOOR_CODE_PRIMARY ||
            eventName == DOOR_CODE_SECONDARY ||
            eventName == SEAT_CODE_PRIMARY ||
            eventName == SEAT_CODE_SECONDARY ||
            eventName == SEAT_CODE_TERTIARY

        fun isSeatCode(eventName: Int): Boolean = eventName == EVENT_SEAT_OCCUPIED || eventName == EVENT_SEAT_BELT

        /** 上电与挡位信号：订阅 (eventName, messageId) 对 */
        fun getDoorCodePairs(): Set<Pair<Int, Int>> = setOf(
            DOOR_CODE_PRIMARY to 0,
            DOOR_CODE_SECONDARY to 0,
            SEAT_CODE_PRIMARY to 0,
            SEAT_CODE_SECONDARY to 0,
            SEAT_CODE_TERTIARY to 0,
        )

        // One pair per CodeRegistry id plus four fixed messageIds; the set drops duplicates.
        fun getSeatSignalPairs(): Set<Pair<Int, Int>> = buildSet {
            CodeRegistry.INSTANCE.allIds().forEach { id ->
                add(EVENT_SEAT_OCCUPIED to id)
            }
            for (id in listOf(0x4, 0x10, 0x20, 0x40)) {
                add(EVENT_SEAT_BELT to id)
            }
        }

        /** 返回车门是否打开；无法识别时为 null。 */
        fun parseDoorState(value: String): Boolean? {
            // In text, "1"/"true" mean closed and "0"/"false" mean open. For other numbers only 0
            // means open: "2" reads as closed. Unknown text gives null.
            when (value.trim().lowercase()) {
                "closed", "关闭", "1", "true", "close" -> return false
                "opened", "打开", "0", "false", "open" -> return true
            }
            return value.toDoubleOrNull()?.let { num -> num == 0.0 }
        }

        fun parseClosedFlag(eventName: Int, value: String): Boolean? {
            // Truncates, so "4.7" counts as 4. Non-numeric text gives null, leaving power
            // untouched.
            val raw = value.toDoubleOrNull() ?: return null
            val i = raw.toInt()
            return when (eventName) {
                DOOR_CODE_PRIMARY, DOOR_CODE_SECONDARY -> i == 4
                SEAT_CODE_PRIMARY, SEAT_CODE_SECONDARY, SEAT_CODE_TERTIARY -> i == 0
                else -> null
            }
        }

        fun parseOpenFlag(eventName: Int, value: String): Boolean? {
            val raw = value.toDoubleOrNull() ?: return null
            // Truncates the same way, so "2.9" on DOOR_CODE_PRIMARY counts as reverse.
            val i = raw.toInt()
            return when (eventName) {
                DOOR_CODE_PRIMARY, DOOR_CODE_SECONDARY -> i == VALUE_TWO
                SEAT_CODE_PRIMARY, SEAT_CODE_SECONDARY, SEAT_CODE_TERTIARY -> i == VALUE_ONE
                else -> null
            }
        }

        fun parseOccupancy(value: String): Boolean? {
            val numeric = value.toDoubleOrNull()
            if (numeric != null) {
                // Numbers are checked before text and truncated, so 1.9 counts as occupied. Values
                // outside 0–2, such as 3, give null and are ignored.
                return when (numeric.toInt()) {
                    0 -> false
                    1, 2 -> true
                    else -> null
                }
            }
            when (value.trim().lowercase()) {
                "vacant", "无人", "empty", "false" -> return false
                "有人", "true", "occupied" -> return true
            }
            return null
        }

        private fun normalizeValue(value: Any?): String = when (value) {
            null -> ""
            is Boolean -> if (value) "1" else "0"
            is Number -> {
                val d = value.toDouble()
                // Whole numbers lose their fraction, so 4.0 becomes "4" and text matches such as
                // "1" still hit; 2.5 stays "2.5". Booleans become "1"/"0", which parseDoorState
                // reads as closed and open.
                if (d % 1.0 == 0.0) d.toLong().toString() else value.toString()
            }
            else -> value.toString().trim()
        }
    }
}
