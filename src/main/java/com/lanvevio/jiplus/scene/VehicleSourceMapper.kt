/*
 * Ranks vehicle data sources and decides which scene value, if any, a raw reading produces. VHAL
 * values pass straight through, while readings from other sources are filtered.
 */
package com.lanvevio.jiplus.scene

import kotlin.jvm.JvmStatic

object VehicleSourceMapper {
    /**
     * A lower number means a higher priority; any source other than VHAL and ECARX_VHAL, including
     * GEELY_CAPI, ranks 2.
     */
    @JvmStatic
    fun sourcePriority(source: String): Int = when (source) {
        "VHAL" -> 0
        "ECARX_VHAL" -> 1
        else -> 2
    }

    @JvmStatic
    fun resolveSceneValue(source: String?, sceneCode: Long, value: Int, name: String?, nativeId: String?): Int? {
        // VHAL readings skip the scene code and name checks and keep their raw value.
        if (source == "VHAL") {
            return value
        }
        if (source != "ECARX_VHAL" && source != "GEELY_CAPI") {
            return null
        }
        // Only these three scene codes are accepted. Each must match its setting name in either
        // name or nativeId.
        val expectedSetting = when (sceneCode) {
            738396160L -> "SETTING_FUNC_SENTRY_TYPE_SWITCH"
            738397440L -> "SETTING_FUNC_SENTRY_WARNING"
            788726784L -> "SCENE_FUNC_NAP_MODE"
            else -> return null
        }
        if (name != expectedSetting && nativeId != expectedSetting) {
            return null
        }
        // An accepted reading always maps to 0, which happens only for value 0, or for
        // Int.MIN_VALUE from GEELY_CAPI; every other value gives null.
        return if (value == 0 || (source == "GEELY_CAPI" && value == Int.MIN_VALUE)) 0 else null
    }
}
