package com.lanvevio.jiplus.scene

/** Rebuilds a mapped signal into the event that is delivered: a signal from a seat or door area turns the head toward that seat. */
object EventFactory {
    fun createEvent(mapping: VehicleSignalEvaMapping): VehicleSignalEvaMapping {
        if (mapping.targetAngle != null) return mapping
        val zone = SeatZone.byEventId(mapping.areaId) ?: SeatZone.byDoorId(mapping.areaId) ?: return mapping
        return mapping.copy(targetAngle = SeatZone.angleFor(zone, false))
    }
}
