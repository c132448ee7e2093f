/*
 * A named point with latitude and longitude, used as a route stop.
 */
package com.lanvevio.jiplus.eva.ai

data class Place(
    val name: String,
    val latitude: Double,
    val longitude: Double
) {
    override fun toString(): String =
        "SuperAiPlace(name=$name, latitude=$latitude, longitude=$longitude)"
}
