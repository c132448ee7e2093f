/*
 * Pairs a chosen Place with an observedAt value recorded alongside it.
 */
package com.lanvevio.jiplus.eva.ai

data class PlaceSelection(
    val place: Place,
    val observedAt: Long
) {
    override fun toString(): String =
        "SuperAiPlaceSelection(place=$place, observedAt=$observedAt)"
}
