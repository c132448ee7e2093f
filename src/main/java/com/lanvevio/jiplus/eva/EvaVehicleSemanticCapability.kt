/*
 * Records which signal source was chosen for one vehicle semantic, with the id sets behind it, and
 * renders that choice as one text line.
 */
package com.lanvevio.jiplus.eva

import com.lanvevio.jiplus.scene.SceneType
import com.lanvevio.jiplus.scene.SignalSource

data class EvaVehicleSemanticCapability(
    val semanticId: String,
    val sceneTypes: Set<SceneType>,
    val mode: SignalSource,
    val activePropertyIds: Set<Int>,
    val candidatePropertyIds: Set<Int>,
    val referenceSignalIds: Set<Int>,
    val systemEventKeys: Set<String>,
) {
    /**
     * Only the id set that fits the mode is printed, and it is sorted so the output does not
     * depend on set order, e.g. VHAL with active ids {3, 1} gives semantic=x source=VHAL
     * properties=[1, 3].
     */
    fun describe(): String {
        return buildString {
            when (mode) {
                SignalSource.VHAL -> {
                    append("semantic=$semanticId source=VHAL properties=${activePropertyIds.sorted()}")
                }
                SignalSource.VHAL_PROBE -> {
                    append("semantic=$semanticId source=VHAL_PROBE properties=${activePropertyIds.sorted()}")
                }
                SignalSource.REFERENCE_SIGNAL -> {
                    append("semantic=$semanticId source=REFERENCE_SIGNAL signals=${referenceSignalIds.sorted()}")
                }
                SignalSource.SYSTEM_EVENT_ONLY -> {
                    // The candidate property ids appear here under the unavailableProperties
                    // label, beside the event keys.
                    append("semantic=$semanticId source=SYSTEM_EVENT_ONLY keys=${systemEventKeys.sorted()} unavailableProperties=${candidatePropertyIds.sorted()}")
                }
                SignalSource.UNAVAILABLE -> {
                    append("semantic=$semanticId source=UNAVAILABLE properties=${candidatePropertyIds.sorted()}")
                }
            }
        }
    }
}
