package com.lanvevio.jiplus.eva.ai

/**
 * Public reads around the car's position: the place search that the navigation planner resolves
 * stops with.
 */
internal class SuperAiPublicReads(private val location: () -> Position?) {
    /** A position fix: WGS-84 coordinates, its age in milliseconds and its accuracy in metres. */
    data class Position(val latitude: Double, val longitude: Double, val ageMs: Long, val accuracy: Float?)

    /**
     * Places matching the query near the current position. The app carries no place index and no
     * place service is open to it, so every search comes back empty: the planner then reports that
     * the stop has no unique match and submits nothing.
     */
    fun search(query: String): List<Place> {
        location() ?: return emptyList()
        return emptyList()
    }

    companion object {
        /** A fix older than 30 s, without accuracy or less accurate than 100 m is not usable: null. */
        fun createPosition(latitude: Double, longitude: Double, ageMs: Long, accuracy: Float?): Position? {
            if (!latitude.isFinite() || latitude !in -90.0..90.0 || !longitude.isFinite() || longitude !in -180.0..180.0) return null
            if (ageMs !in 0L..30_000L || accuracy == null || accuracy > 100f) return null
            return Position(latitude, longitude, ageMs, accuracy)
        }
    }
}
