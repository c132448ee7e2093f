/*
 * Defines skip reasons and converts a nullable BlockReason into one, keeping null as null.
 */
package com.lanvevio.jiplus.eva.ai

enum class SkipReason {
    BUSY,
    UNSUPPORTED,
    CONDITIONS,
    LIMITS,
    OTHER_SKIP,
    ;

    companion object SkipReasonMapper {
        /**
         * BlockReason.OTHER becomes OTHER_SKIP, and UNSUPPORTED is never returned here.
         */
        fun fromEvent(reason: BlockReason?): SkipReason? = when (reason) {
            null -> null
            BlockReason.BUSY -> BUSY
            BlockReason.CONDITIONS -> CONDITIONS
            BlockReason.LIMITS -> LIMITS
            BlockReason.OTHER -> OTHER_SKIP
        }
    }
}
