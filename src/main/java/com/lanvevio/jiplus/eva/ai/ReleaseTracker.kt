/*
 * Tracks a resource through acquire, handOff into a pending state, and close. handOff returns
 * false once close has been requested. finishPending and releaseAcquired both call close
 * themselves, so whichever of them ends the hold also triggers the release.
 */
package com.lanvevio.jiplus.eva.ai

/** Runs [release] once, after closing was requested and nothing still holds the resource. */
class ReleaseTracker(private val release: () -> Unit) {
    private var acquired = false
    private var pending = false
    private var closing = false
    private var released = false

    fun finishPending() {
        pending = false
        acquired = false
        close()
    }

    fun close() {
        closing = true
        if (!acquired && !pending && !released) {
            released = true
            release()
        }
    }

    fun releaseAcquired() {
        acquired = false
        close()
    }

    fun handOff(): Boolean {
        acquired = false
        pending = true
        return !closing
    }

    fun acquire() {
        // check throws IllegalStateException if the resource is held or pending or closing was
        // requested, so a tracker cannot be reused after close.
        check(!acquired && !pending && !closing)
        acquired = true
    }
}
