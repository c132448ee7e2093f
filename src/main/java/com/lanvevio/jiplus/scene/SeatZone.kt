package com.lanvevio.jiplus.scene

/**
 * A seat zone. id is the seat area id that occupancy signals carry, displayCode the door area id
 * (null for the rear centre seat, which has no door), index the DOA number 1..5 of the voice
 * assistant. Rear seats use the scenes of their side.
 */
enum class SeatZone(
    val id: Int,
    val displayCode: Int?,
    val index: Int,
    val labelZh: String,
    val angle: Int,
    val openScene: SceneType,
    val closeScene: SceneType,
    val wakeScene: SceneType,
    val listeningScene: SceneType,
    val endScene: SceneType,
) {
    DRIVER(0x1, 0x1, 1, "主驾", 60, SceneType.FAREWELL_DRIVER, SceneType.WELCOME_DRIVER,
        SceneType.VOICE_DRIVER_START, SceneType.VOICE_DRIVER_LISTENING, SceneType.VOICE_DRIVER_END),
    PASSENGER(0x4, 0x4, 2, "副驾", 120, SceneType.FAREWELL_PASSENGER, SceneType.WELCOME_PASSENGER,
        SceneType.VOICE_PASSENGER_START, SceneType.VOICE_PASSENGER_LISTENING, SceneType.VOICE_PASSENGER_END),
    REAR_LEFT(0x10, 0x10, 3, "后排左", 60, SceneType.FAREWELL_DRIVER, SceneType.WELCOME_DRIVER,
        SceneType.VOICE_DRIVER_START, SceneType.VOICE_DRIVER_LISTENING, SceneType.VOICE_DRIVER_END),
    REAR_CENTER(0x20, null, 4, "后排中", 90, SceneType.FAREWELL_PASSENGER, SceneType.WELCOME_PASSENGER,
        SceneType.VOICE_PASSENGER_START, SceneType.VOICE_PASSENGER_LISTENING, SceneType.VOICE_PASSENGER_END),
    REAR_RIGHT(0x40, 0x40, 5, "后排右", 120, SceneType.FAREWELL_PASSENGER, SceneType.WELCOME_PASSENGER,
        SceneType.VOICE_PASSENGER_START, SceneType.VOICE_PASSENGER_LISTENING, SceneType.VOICE_PASSENGER_END);

    val label: String get() = labelZh

    companion object REGISTRY {
        fun all(): List<SeatZone> = entries

        /** The zone whose seat area id is [id]. */
        fun byEventId(id: Int): SeatZone? = entries.firstOrNull { it.id == id }

        /** The zone whose door area id is [id]. */
        fun byDoorId(id: Int): SeatZone? = entries.firstOrNull { it.displayCode == id }

        /** The zone of DOA number [index] (1 driver, 2 passenger, 3 rear left, 4 rear centre, 5 rear right). */
        fun fromIndex(index: Int): SeatZone? = entries.firstOrNull { it.index == index }

        /** The head angle facing [zone]; at the end of a voice session the head returns to the centre. */
        fun angleFor(zone: SeatZone, ending: Boolean): Int = if (ending) 90 else zone.angle
    }
}
