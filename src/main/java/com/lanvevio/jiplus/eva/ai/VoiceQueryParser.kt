/*
 * Turns a spoken query into either an ordinal number or a start_navigation call with a destination
 * and up to two via stops, returning null for anything it rejects.
 */
package com.lanvevio.jiplus.eva.ai

internal object VoiceQueryParser {
    private val ordinalSuggestion =
        Regex("""^第([一二三四五六七八九十百0-9]+)个(?:地点)?$""")
    /**
     * Anchored to the start of the query, so a navigation phrase elsewhere doesn't match.
     */
    private val navigationPrefix =
        Regex("""^(?:请帮我|帮我|请|麻烦|给我)?(?:(?:开始|发起)?导航(?:到|去)|带我去|开车去|开往|我要去|我想去)""")
    private val forbiddenNavigationJoiners =
        Regex("""然后|再去|最后|顺便|并且""")

    private val locationJoiners = Regex("")

    fun parseOrdinal(query: String): Int? {
        val match = ordinalSuggestion.matchEntire(query.trim()) ?: return null
        val value = match.groupValues[1]
        val chinese = ""
            .indexOf(value)
            .takeIf { it >= 0 }
            ?.plus(1)
        // A numeral found in the lookup string gives its position plus one; otherwise decimal
        // digits are parsed, falling back to 0.
        return chinese ?: value.toIntOrNull() ?: 0
    }

    fun parseNavigation(query: String): SuperAiCall? {
        if (query.any { it.isISOControl() || it == '\\' || it == '\u2028' || it == '\u2029' }) {
            return null
        }
        val trimmed = query.trim().trimEnd(*charArrayOf())
        if (locationJoiners.containsMatchIn(trimmed)) {
            return null
        }
        val match = navigationPrefix.find(trimmed) ?: return null
        val rawDestinations = trimmed.substring(match.range.last + 1).split(Regex(""))
        if (rawDestinations.size !in 1..2) {
            return null
        }
        val destination = rawDestinations[0].trim()
        val headlights = if (rawDestinations.size == 2) {
            rawDestinations[1].split(*charArrayOf()).map { it.trim() }
        } else {
            emptyList()
        }
        // Via stops precede the destination so every stop goes through the checks below.
        val destinations = headlights + destination
        // More than two via stops, any blank, overlong, control-bearing or joined stop, or a
        // repeated stop rejects the query.
        if (headlights.size > 2 || destinations.any {
                it.isBlank() ||
                    it.length > 100 ||
                    it.any(Char::isISOControl) ||
                    it.any { char -> "".contains(char) } ||
                    forbiddenNavigationJoiners.containsMatchIn(it)
            } || destinations.distinct().size != destinations.size) {
            return null
        }
        return SuperAiCall("start_navigation", query = destination, via = headlights)
    }
}
