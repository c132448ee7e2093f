package com.lanvevio.jiplus.scene

/** The head pitch sequence played at each cue (pitch 0..20, 8 is level); NONE does not nod. */
enum class NodGesture(val pitches: List<Int>) {
    NONE(emptyList()),
    HEAVY(listOf(8, 14, 4, 8));

    companion object {
        /** Matching ignores case; a null or unknown name gives NONE. */
        fun parse(name: String?): NodGesture = entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) } ?: NONE
    }
}
