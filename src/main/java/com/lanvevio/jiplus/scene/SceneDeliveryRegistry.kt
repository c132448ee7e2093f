/*
 * Assigns each scene type a delivery policy. A fixed set of scenes is persistent state with no
 * lifetime, and every other scene is a transient event lasting 15 s.
 */
package com.lanvevio.jiplus.scene

object SceneDeliveryRegistry {
    private const val TRANSIENT_TTL_MS = 15_000L

    private val PERSISTENT_SCENES = setOf(
        SceneType.DRIVER_SNOW,
        SceneType.DRIVER_DYNAMIC,
        SceneType.DRIVER_NORMAL,
        SceneType.DRIVER_ADAPTIVE,
        SceneType.DRIVER_ECO,
        SceneType.SETTING_FUNC_VEHICLE_SENTRY_SWITCH,
        SceneType.SCENEFUNCNAP,
        SceneType.CHARGING_IN_PROGRESS
    )

    /**
     * Built eagerly over every enum entry, so a newly added scene defaults to transient.
     */
    private val policies: Map<SceneType, EvaSceneDelivery> = SceneType.entries.associateWith { scene ->
        if (scene in PERSISTENT_SCENES) {
            EvaSceneDelivery(EventKind.PERSISTENT_STATE, transientTtlMs = null)
        } else {
            EvaSceneDelivery(EventKind.TRANSIENT_EVENT, transientTtlMs = TRANSIENT_TTL_MS)
        }
    }

    /**
     * getValue cannot fail, because the map holds every entry.
     */
    fun getDelivery(sceneType: SceneType): EvaSceneDelivery =
        policies.getValue(sceneType)

    fun isPersistent(sceneType: SceneType): Boolean =
        getDelivery(sceneType).kind == EventKind.PERSISTENT_STATE
}
