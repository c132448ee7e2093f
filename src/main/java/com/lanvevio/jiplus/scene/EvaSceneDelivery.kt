/*
 * Pairs a scene's event kind with its optional transient lifetime.
 */
package com.lanvevio.jiplus.scene

data class EvaSceneDelivery(
    val kind: EventKind,
    val transientTtlMs: Long?
)
