/*
 * Holds one immutable reading of two assistant states, the oem side and the carai side, plus
 * bridge, engine and GUI flags. Each side has a state, label, message, query, freshness flag and
 * wall-clock update time. The companion builds a snapshot either from an Android Bundle or from
 * flat values whose flags are integers. Both of those paths mark the snapshot available, while the
 * default instance is unavailable. Consumers read it back as a flat string map, as a JSON object,
 * or through hasActiveState.
 */
package com.lanvevio.jiplus.scene

import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

data class AssistantSnapshot(
    val oemState: EvaState = EvaState.UNKNOWN,
    val oemLabel: String = "原车状态未知",
    val oemMessage: String = "",
    val oemQuery: String = "",
    val oemFresh: Boolean = false,
    val oemUpdatedAtWall: Long = 0L,
    val caraiState: EvaState = EvaState.IDLE,
    val caraiLabel: String = "CarAI 空闲",
    val caraiMessage: String = "",
    val caraiQuery: String = "",
    val caraiFresh: Boolean = false,
    val caraiUpdatedAtWall: Long = 0L,
    val bridgeRunning: Boolean = false,
    val engineBound: Boolean = false,
    val guiRunning: Boolean = false,
    val guiReady: Boolean = false,
    val rawJson: String? = null,
    val available: Boolean = false,
    val sourcePackage: String? = null,
    val oemFallbackQuery: String = "",
) {
    /**
     * Flattens the snapshot into string pairs with voice_ keys and writes each flag as "1" or "0".
     * Fresh flags, timestamps, rawJson, available, sourcePackage and oemFallbackQuery are left
     * out.
     */
    fun toMap(): Map<String, String> = mapOf(
        "voice_oem_state" to oemState.code,
        "voice_oem_label" to oemLabel,
        "voice_oem_query" to oemQuery,
        "voice_oem_message" to oemMessage,
        "voice_carai_state" to caraiState.code,
        "voice_carai_label" to caraiLabel,
        "voice_carai_query" to caraiQuery,
        "voice_carai_message" to caraiMessage,
        "voice_bridge_running" to if (bridgeRunning) "1" else "0",
        "voice_engine_bound" to if (engineBound) "1" else "0",
        "voice_gui_running" to if (guiRunning) "1" else "0",
        "voice_gui_ready" to if (guiReady) "1" else "0",
    )

    /**
     * Writes a smaller set of fields than toMap: messages are left out and available is added.
     * sourcePackage is written only when it is non-null, so the key is absent rather than JSON
     * null.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("oemState", oemState.code)
        put("oemLabel", oemLabel)
        put("oemQuery", oemQuery)
        put("caraiState", caraiState.code)
        put("caraiLabel", caraiLabel)
        put("caraiQuery", caraiQuery)
        put("bridgeRunning", bridgeRunning)
        put("engineBound", engineBound)
        put("guiRunning", guiRunning)
        put("guiReady", guiReady)
        put("available", available)
        sourcePackage?.let { put("sourcePackage", it) }
    }

    /**
     * True when either side is in any state other than IDLE or UNKNOWN. For example, oem IDLE with
     * carai UNKNOWN gives false, while either side in any other state gives true.
     */
    fun hasActiveState(): Boolean {
        return !(oemState == EvaState.UNKNOWN || oemState == EvaState.IDLE) ||
            !(caraiState == EvaState.IDLE || caraiState == EvaState.UNKNOWN)
    }

    companion object {
        /**
         * A single shared default instance, returned by empty() and by fromBundle for a null
         * bundle, so repeated calls give the same object.
         */
        private val EMPTY = AssistantSnapshot()

        fun fromBundle(bundle: Bundle?, sourcePackage: String? = null): AssistantSnapshot {
            if (bundle == null) return empty()
            // Missing keys fall back by Bundle rules: strings become null and then empty, booleans
            // become false and longs become 0. A blank label is replaced by that side's default
            // label. oemFallbackQuery is never set here and stays empty.
            return AssistantSnapshot(
                oemState = EvaState.fromCode(bundle.getString("oem_state")),
                oemLabel = bundle.getString("oem_label").orEmpty().ifBlank { "原车状态未知" },
                oemMessage = bundle.getString("oem_message").orEmpty(),
                oemQuery = bundle.getString("oem_query").orEmpty(),
                oemFresh = bundle.getBoolean("oem_fresh"),
                oemUpdatedAtWall = bundle.getLong("oem_updated_at_wall"),
                caraiState = EvaState.fromCode(bundle.getString("carai_state")),
                caraiLabel = bundle.getString("carai_label").orEmpty().ifBlank { "CarAI 空闲" },
                caraiMessage = bundle.getString("carai_message").orEmpty(),
                caraiQuery = bundle.getString("carai_query").orEmpty(),
                caraiFresh = bundle.getBoolean("carai_fresh"),
                caraiUpdatedAtWall = bundle.getLong("carai_updated_at_wall"),
                bridgeRunning = bundle.getBoolean("bridge_running"),
                engineBound = bundle.getBoolean("engine_bound"),
                guiRunning = bundle.getBoolean("gui_running"),
                guiReady = bundle.getBoolean("gui_ready"),
                rawJson = bundle.getString("json"),
                available = true,
                sourcePackage = sourcePackage,
            )
        }

        /**
         * Uses the same mapping as fromBundle, but for nullable strings and integer flags. Any
         * nonzero flag counts as true, so 2 or -1 become true and only 0 becomes false.
         */
        fun fromFields(
            oemStateCode: String?,
            oemLabel: String?,
            oemMessage: String?,
            oemQuery: String?,
            oemFresh: Int,
            oemUpdatedAtWall: Long,
            caraiStateCode: String?,
            caraiLabel: String?,
            caraiMessage: String?,
            caraiQuery: String?,
            caraiFresh: Int,
            caraiUpdatedAtWall: Long,
            bridgeRunning: Int,
            engineBound: Int,
            guiRunning: Int,
            guiReady: Int,
            rawJson: String?,
            sourcePackage: String?,
        ): AssistantSnapshot = AssistantSnapshot(
            oemState = EvaState.fromCode(oemStateCode),
            oemLabel = oemLabel.orEmpty().ifBlank { "原车状态未知" },
            oemMessage = oemMessage.orEmpty(),
            oemQuery = oemQuery.orEmpty(),
            oemFresh = oemFresh != 0,
            oemUpdatedAtWall = oemUpdatedAtWall,
            caraiState = EvaState.fromCode(caraiStateCode),
            caraiLabel = caraiLabel.orEmpty().ifBlank { "CarAI 空闲" },
            caraiMessage = caraiMessage.orEmpty(),
            caraiQuery = caraiQuery.orEmpty(),
            caraiFresh = caraiFresh != 0,
            caraiUpdatedAtWall = caraiUpdatedAtWall,
            bridgeRunning = bridgeRunning != 0,
            engineBound = engineBound != 0,
            guiRunning = guiRunning != 0,
            guiReady = guiReady != 0,
            rawJson = rawJson,
            available = true,
            sourcePackage = sourcePackage,
        )

        fun empty(): AssistantSnapshot = EMPTY
    }
}
