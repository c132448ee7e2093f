package com.lanvevio.jiplus.scene

/**
 * A normalized mapping from a raw vehicle signal to a Eva scene type.
 *
 * @param propertyId the property that produced this signal
 * @param areaId the area that produced this signal
 * @param value the string-formatted current value
 * @param labelZh the Chinese-language label
 * @param sceneType the scene type mapped from this signal
 * @param targetAngle optional target angle for this signal, or null
 */
data class VehicleSignalEvaMapping(
    val propertyId: Int,
    val areaId: Int,
    val value: String,
    val labelZh: String,
    val sceneType: SceneType,
    val targetAngle: Int? = null,
)
