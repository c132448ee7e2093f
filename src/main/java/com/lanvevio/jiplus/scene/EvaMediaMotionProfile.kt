/*
 * Holds a head-motion profile for media playback. A profile is an ordered list of cues, each with
 * an angle, nod gesture, hold time and speed, plus a style and a simultaneous flag. Every
 * companion factory either returns default or ends in build, which trims and clamps the cues.
 * toJson writes the normalized form with the protocol version, and fromJson reads those keys back.
 * fromJson fills missing fields with defaults and returns default for blank, cue-less or
 * unparsable text. The style is either given or inferred from how many distinct snapped positions
 * the cues reach.
 */
package com.lanvevio.jiplus.scene

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Persisted parameters for media-driven head motion. */
data class EvaMediaMotionProfile(
    val cues: List<EvaMediaMotionCue>,
    val simultaneous: Boolean = true,
    val style: HeadMotionMode = HeadMotionMode.SHAKE_AND_NOD,
) {
    /**
     * Re-running build means a profile whose cues all drop out comes back as default, losing its
     * own style and simultaneous flag.
     */
    fun normalized(): EvaMediaMotionProfile = build(cues, simultaneous, style)

    @Throws(JSONException::class)
    fun toJson(): String {
        // The normalized copy is serialized, not this instance, so out-of-range values are written
        // already clamped and hold-snapped.
        val normalized = normalized()
        val cuesArray = JSONArray()
        normalized.cues.forEach { cue ->
            cuesArray.put(
                JSONObject()
                    .put("angle", cue.angle)
                    .put("nod", cue.nod.name)
                    .put("holdMs", cue.holdMs)
                    .put("speed", cue.speed),
            )
        }
        return JSONObject()
            .put("v", PROTOCOL_VERSION)
            .put("style", normalized.style.name)
            .put("simultaneous", normalized.simultaneous)
            .put("cues", cuesArray)
            .toString()
    }

    companion object {
        const val PROTOCOL_VERSION = 2
        const val MAX_CUES = 8
        const val MIN_ANGLE = 30
        const val MAX_ANGLE = 150
        const val MIN_HOLD_MS = 300L
        const val MAX_HOLD_MS = 15000L
        const val HOLD_STEP_MS = 100L
        const val MIN_SPEED = 1
        const val MAX_SPEED = 3
        const val DEFAULT_SPEED = 1
        const val DEFAULT_HOLD_MS = 1500L
        const val DEFAULT_TEMPO_INDEX = 1

        const val LOOK_DRIVER_ANGLE = 60
        const val CENTER_ANGLE = 90
        const val LOOK_PASSENGER_ANGLE = 120

        /**
         * Shared fallback, returned by build when no cue survives and by fromJson on unusable
         * input.
         */
        val default: EvaMediaMotionProfile =
            create(HeadMotionMode.SHAKE_AND_NOD, NodGesture.HEAVY, SpeedLevel.MEDIUM)

        /** Snaps an angle to the driver/center/passenger positions 60/90/120. */
        fun snapAngle(angle: Int): Int = when {
            // Boundaries: 74 gives 60, 75 gives 90, 104 gives 90 and 105 gives 120.
            angle < 75 -> LOOK_DRIVER_ANGLE
            angle < 105 -> CENTER_ANGLE
            else -> LOOK_PASSENGER_ANGLE
        }

        /**
         * Counts distinct snapped positions. Two or more positions give a shaking style, with
         * nodding only if any cue nods, while a single position picks a look or centre style
         * whatever the nods are. Example: cues at 65 and 80 snap to 60 and 90, so with a HEAVY nod
         * the result is SHAKE_AND_NOD. Empty input gives SHAKE_AND_NOD.
         */
        fun inferStyle(cues: List<EvaMediaMotionCue>): HeadMotionMode {
            if (cues.isEmpty()) return HeadMotionMode.SHAKE_AND_NOD
            val snapped = cues.map { snapAngle(it.angle) }.distinct()
            val hasNod = cues.any { it.nod != NodGesture.NONE }
            return when {
                snapped.size >= 2 && hasNod -> HeadMotionMode.SHAKE_AND_NOD
                snapped.size >= 2 -> HeadMotionMode.SHAKE_ONLY
                snapped.single() == LOOK_DRIVER_ANGLE -> HeadMotionMode.LOOK_DRIVER
                snapped.single() == LOOK_PASSENGER_ANGLE -> HeadMotionMode.LOOK_PASSENGER
                else -> HeadMotionMode.NOD_CENTER
            }
        }

        fun create(
            style: HeadMotionMode,
            nod: NodGesture,
            tempo: SpeedLevel,
            simultaneous: Boolean = true,
            swingSpeed: Int = DEFAULT_SPEED,
        ): EvaMediaMotionProfile {
            // The cue list comes from the style with the tempo's duration and is then sanitized by
            // build.
            val cues = style.buildSteps(nod, tempo.durationMs, swingSpeed)
            return build(cues, simultaneous, style)
        }

        /** Builds a profile from a single hold duration; a non-positive auto speed disables nodding. */
        fun fromHoldMs(holdMs: Int?, autoSpeed: Int?): EvaMediaMotionProfile {
            // A null hold becomes 1500, 100 becomes 300 and 20000 becomes 15000; step snapping
            // happens later in build.
            val angleDur = (holdMs?.toLong() ?: DEFAULT_HOLD_MS).coerceIn(MIN_HOLD_MS, MAX_HOLD_MS)
            val nod = if (autoSpeed != null && autoSpeed <= 0) NodGesture.NONE else NodGesture.HEAVY
            val style = if (nod == NodGesture.NONE) HeadMotionMode.SHAKE_ONLY else HeadMotionMode.SHAKE_AND_NOD
            // The simultaneous flag follows nodding, so an autoSpeed of 0 or less gives SHAKE_ONLY
            // with simultaneous false.
            return build(style.buildSteps(nod, angleDur, DEFAULT_SPEED), nod != NodGesture.NONE, style)
        }

        /**
         * The style is inferred from the raw list before build trims it, so cues past MAX_CUES
         * still count toward it.
         */
        fun fromCues(raw: List<EvaMediaMotionCue>): EvaMediaMotionProfile =
            build(raw, simultaneous = true, style = inferStyle(raw))

        fun fromJson(json: String?): EvaMediaMotionProfile {
            if (json.isNullOrBlank()) return default
            return runCatching {
                val root = JSONObject(json)
                // This return leaves fromJson itself, because runCatching is inline, so a missing
                // cues array skips style and simultaneous entirely.
                val array = root.optJSONArray("cues") ?: return default
                val parsed = buildList {
                    for (i in 0 until array.length()) {
                        // Non-object entries are skipped and do not take up any of the MAX_CUES
                        // slots.
                        val item = array.optJSONObject(i) ?: continue
                        add(
                            EvaMediaMotionCue(
                                angle = item.optInt("angle", CENTER_ANGLE),
                                nod = NodGesture.parse(item.optString("nod")),
                                holdMs = item.optLong("holdMs", DEFAULT_HOLD_MS),
                                speed = item.optInt("speed", DEFAULT_SPEED),
                            ),
                        )
                    }
                }
                // An empty or unrecognized style name falls back to inference from the parsed
                // cues.
                val style = HeadMotionMode.fromName(root.optString("style")) ?: inferStyle(parsed)
                // Anything thrown here, malformed JSON included, turns into default through
                // getOrDefault.
                build(parsed, root.optBoolean("simultaneous", true), style)
            }.getOrDefault(default)
        }

        fun formatSeconds(holdMs: Long): String {
            val sec = holdMs / 1000
            // Shows whole tenths only: 1500 gives "1.5 秒", 2000 gives "2 秒", and 1550 also gives
            // "1.5 秒".
            val tenth = (holdMs % 1000) / HOLD_STEP_MS
            return if (tenth == 0L) {
                "$sec 秒"
            } else {
                "$sec.$tenth 秒"
            }
        }

        /**
         * Keeps at most [MAX_CUES] cues, clamps angle, hold and speed and snaps the hold to
         * [HOLD_STEP_MS] steps; falls back to [default] when nothing is left.
         */
        fun build(
            raw: List<EvaMediaMotionCue>,
            simultaneous: Boolean,
            style: HeadMotionMode,
        ): EvaMediaMotionProfile {
            // take runs before map, so only the first eight raw cues are clamped and the rest are
            // dropped unchecked.
            val sanitized = raw.asSequence()
                .take(MAX_CUES)
                .map { cue ->
                    val angle = cue.angle.coerceIn(MIN_ANGLE, MAX_ANGLE)
                    val nod = cue.nod
                    val snappedHold = cue.holdMs.coerceIn(MIN_HOLD_MS, MAX_HOLD_MS)
                    // Snaps down relative to MIN_HOLD_MS. For example, 1550 becomes 1550 − (1250 %
                    // 100) = 1500. Because 300 is itself a multiple of 100, every result is a
                    // multiple of HOLD_STEP_MS, which formatSeconds then shows exactly.
                    val hold = snappedHold - ((snappedHold - MIN_HOLD_MS) % HOLD_STEP_MS)
                    EvaMediaMotionCue(angle, nod, hold, cue.speed.coerceIn(MIN_SPEED, MAX_SPEED))
                }
                .toList()
            // An empty result ignores the simultaneous and style arguments.
            if (sanitized.isEmpty()) return default
            return EvaMediaMotionProfile(sanitized, simultaneous, style)
        }
    }
}
