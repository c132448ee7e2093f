/*
 * Lists where a vehicle semantic may be read from; only candidate properties are required, other
 * sources default to empty and preferReferenceSignals to false.
 */
package com.lanvevio.jiplus.eva

import com.lanvevio.jiplus.scene.SceneType

data class EvaVehicleSemanticSourceDefinition(
    val semanticId: String,
    val sceneTypes: Set<SceneType>,
    val candidatePropertyIds: Set<Int>,
    val referenceSignalIds: Set<Int> = emptySet(),
    val preferReferenceSignals: Boolean = false,
    val systemEventKeys: Set<String> = emptySet(),
    val baselineProbePropertyIds: Set<Int> = emptySet(),
)
