/*
 * Turns semantic source definitions into capability entries by comparing their property IDs with
 * the set of IDs reported as available. collectPropertyIds gathers the baseline probe IDs to
 * query. buildStatuses then takes the available subset and picks one signal source for each
 * definition. collectReferenceIds separately gathers the candidate IDs of definitions that prefer
 * reference signals. The object holds no state, so the calls can run in any order.
 */
package com.lanvevio.jiplus.scene

import com.lanvevio.jiplus.eva.EvaVehicleSemanticCapability
import com.lanvevio.jiplus.eva.EvaVehicleSemanticSourceDefinition

internal object DefinitionAnalyzer {
    fun collectPropertyIds(definitions: List<EvaVehicleSemanticSourceDefinition>): Set<Int> {
        return buildSet {
            definitions.forEach { addAll(it.baselineProbePropertyIds) }
        }
    }

    fun buildStatuses(
        definitions: List<EvaVehicleSemanticSourceDefinition>,
        availablePropertyIds: Set<Int>
    ): List<EvaVehicleSemanticCapability> {
        return definitions.map { definition ->
            val matched = definition.candidatePropertyIds.intersect(availablePropertyIds)
            // Probe IDs missing from the available set; e.g. probes {1,2} with available {2} leave
            // {1}.
            val probeOnly = definition.baselineProbePropertyIds.minus(availablePropertyIds)
            // Active IDs combine matched candidates with missing probes; e.g. candidates {5,6},
            // probes {1,2} and available {2,5} give {5,1}.
            val probeAdjusted = matched + probeOnly
            // The first true branch wins. A preferred, non-empty reference list beats VHAL
            // matches, VHAL matches beat probe-only IDs, and non-preferred reference signals rank
            // after both.
            val source = when {
                definition.preferReferenceSignals && definition.referenceSignalIds.isNotEmpty() ->
                    SignalSource.REFERENCE_SIGNAL
                matched.isNotEmpty() -> SignalSource.VHAL
                probeOnly.isNotEmpty() -> SignalSource.VHAL_PROBE
                definition.referenceSignalIds.isNotEmpty() -> SignalSource.REFERENCE_SIGNAL
                definition.systemEventKeys.isNotEmpty() -> SignalSource.SYSTEM_EVENT_ONLY
                else -> SignalSource.UNAVAILABLE
            }
            EvaVehicleSemanticCapability(
                semanticId = definition.semanticId,
                sceneTypes = definition.sceneTypes,
                mode = source,
                activePropertyIds = probeAdjusted,
                candidatePropertyIds = definition.candidatePropertyIds,
                referenceSignalIds = definition.referenceSignalIds,
                systemEventKeys = definition.systemEventKeys
            )
        }
    }

    /** 优先使用参考信号的定义所对应的候选属性 ID */
    fun collectReferenceIds(definitions: List<EvaVehicleSemanticSourceDefinition>): Set<Int> {
        // The result is a set, so a candidate ID shared by several preferring definitions appears
        // once.
        return definitions
            .filter { it.preferReferenceSignals && it.referenceSignalIds.isNotEmpty() }
            .flatMapTo(mutableSetOf()) { it.candidatePropertyIds }
    }
}
