/*
 * Maps voice-assistant snapshots to seat zones and EVA scene mappings. Snapshot text is searched
 * for a zone in a fixed order: a doa field, a JSON oem_doa field, pronunciation_location, and then
 * aliases. A zone that is found is stored in the shared currentZone, and later calls fall back to
 * it. resolveOriginalVoice turns assistant state transitions into wake, listening or end mappings,
 * while resolveVoiceInput turns new query or message text into a scene matched by keyword.
 * zoneLocked, set by setZoneManually, lets one end-of-session resolveZone call keep a manual zone
 * instead of reverting to DRIVER.
 */
package com.lanvevio.jiplus.scene

/** 解析原车/CarAI 的 DOA 位置与方位，输出 EVA 动画映射。 */
object EvaZoneManager {

    /**
     * Patterns are checked in list order and the first match wins, so text with "happy birthday"
     * yields FESTIVAL_BIRTHDAY even though the later EM_HAPPY pattern also matches it.
     */
    private val sceneRegexes: List<Pair<SceneType, Regex>> = listOf(
        SceneType.FESTIVAL_BIRTHDAY to Regex("(?i)(happy[_ ]?birthday|生日快乐|过生日|生日祝福|祝你生日快乐)"),
        SceneType.VR_DANCE to Regex("(?i)(dance|跳舞|蹦迪|扭起来|跳个舞|跳支舞|来段舞|摇摆)"),
        SceneType.EM_CUTE to Regex("(?i)(cute|卖萌|可爱|萌萌|撒娇|装可爱|来卖萌)"),
        SceneType.EM_SHY to Regex("(?i)(shy|害羞|羞涩|不好意思|害臊)"),
        SceneType.EM_HAPPY to Regex("(?i)(happy|开心|高兴|快乐|cheer|笑一个|笑一个嘛|乐一下)")
    )

    @Volatile
    private var currentZone: SeatZone = SeatZone.DRIVER
    @Volatile
    private var zoneLocked: Boolean = false
    /**
     * Holds the last utterance that produced a scene; resolveVoiceInput skips a text equal to it,
     * so the same sentence does not retrigger.
     */
    @Volatile
    private var lastUtterance: String = ""

    /**
     * Zones are tried in this order, so when text names several zones the earlier one wins; e.g.
     * text with both "driver" and "passenger" yields PASSENGER.
     */
    private val zoneAliases: List<Pair<SeatZone, List<String>>> = listOf(
        SeatZone.REAR_LEFT to listOf(
            "后排左", "后左", "rear_left", "rear-left",
            "second_left", "row2_left"
        ),
        SeatZone.REAR_RIGHT to listOf(
            "后排右", "后右", "rear_right", "rear-right",
            "second_right", "row2_right"
        ),
        SeatZone.REAR_CENTER to listOf(
            "后排中", "后中", "后排中间", "rear_center",
            "rear-center", "rear_mid", "second_center"
        ),
        SeatZone.PASSENGER to listOf(
            "副驾", "乘客", "乘员", "副驾驶", "passenger",
            "front_right", "front-right", "frontright",
            "copilot", "co_pilot", "co-pilot"
        ),
        SeatZone.DRIVER to listOf(
            "主驾", "驾驶员", "司机", "驾驶席", "driver",
            "drvr", "front_left", "front-left", "frontleft"
        )
    )

    /**
     * Returns null when nothing matches, which lets callers fall back to currentZone.
     */
    private fun parseZone(raw: String): SeatZone? {
        // Lowercasing lets the lowercase aliases and patterns match regardless of the input's
        // case.
        val text = raw.lowercase()

        // 优先解析 doa=N 或 doa:N 字段
        val oemDoaMatch = Regex("\\bdoa\\s*[=:]\\s*([1-5])\\b", RegexOption.IGNORE_CASE)
            .find(text)
        val oemNum = oemDoaMatch?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (oemNum != null) {
            // If fromIndex yields null for this digit, parseZone returns null without trying the
            // later formats.
            return SeatZone.fromIndex(oemNum)
        }

        // 解析 JSON 格式的 "oem_doa": N 字段
        val jsonDoaMatch = Regex("\"oem_doa\"\\s*:\\s*([1-5])").find(text)
        val jsonDoaNum = jsonDoaMatch?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (jsonDoaNum != null) {
            return SeatZone.fromIndex(jsonDoaNum)
        }

        // 解析 CarAI/OEM 的 pronunciation_location 字段（支持后排声源识别）
        val pronunciationMatch = Regex(
            "\"pronunciation_location\"\\s*:\\s*\"([a-z_]+)\"",
            RegexOption.IGNORE_CASE
        ).find(text)
        // Underscores are removed before comparing, so "rear_left" and "rearleft" hit the same
        // case; an unlisted value falls through to the alias search.
        pronunciationMatch?.groupValues?.getOrNull(1)?.let { loc ->
            when (loc.replace("_", "")) {
                "rearleft" -> return SeatZone.REAR_LEFT
                "rearright" -> return SeatZone.REAR_RIGHT
                "rearcenter" -> return SeatZone.REAR_CENTER
                "frontright" -> return SeatZone.PASSENGER
                "frontleft" -> return SeatZone.DRIVER
                "secondright" -> return SeatZone.REAR_RIGHT
                "secondleft" -> return SeatZone.REAR_LEFT
                "rearmid" -> return SeatZone.REAR_CENTER
            }
        }

        // As a last resort, returns the first zone in zoneAliases that has any alias in the text.
        return zoneAliases.firstNotNullOfOrNull { (zone, keys) ->
            zone.takeIf { keys.any { key -> matchesAlias(text, key) } }
        }
    }

    fun matchSceneType(raw: String): SceneType? {
        val text = raw.trim()
        // Blank input gives null; otherwise the result is the first scene whose pattern occurs
        // anywhere in the trimmed text.
        if (text.isEmpty()) return null
        return sceneRegexes.firstOrNull { (_, pattern) ->
            pattern.containsMatchIn(text)
        }?.first
    }

    @Synchronized
    fun selectZoneByIndex(index: Int): SeatZone {
        // An index that fromIndex does not recognise leaves the zone unchanged and returns it.
        val selected = SeatZone.fromIndex(index) ?: return currentZone
        currentZone = selected
        // Clearing the manual lock means the next ending resolveZone call without a parsed zone
        // reverts to DRIVER.
        zoneLocked = false
        return currentZone
    }

    @Synchronized
    fun setZoneManually(zone: SeatZone) {
        currentZone = zone
        // The lock lasts until selectZoneByIndex, a resolveZone call that parses a zone, or one
        // ending resolveZone call clears it.
        zoneLocked = true
    }

    fun resolveVoiceInput(previous: AssistantSnapshot, next: AssistantSnapshot): AssistantEvaWakeMapping? {
        // A query counts only when it changed and is not blank. A message counts only when it
        // changed and its own side has no query, so a new OEM message is ignored while an OEM
        // query is present.
        val utterance = listOfNotNull(
            next.oemQuery.takeIf { it.isNotBlank() && it != previous.oemQuery },
            next.caraiQuery.takeIf { it.isNotBlank() && it != previous.caraiQuery },
            next.oemMessage.takeIf {
                it.isNotBlank() && it != previous.oemMessage && next.oemQuery.isBlank()
            },
            next.caraiMessage.takeIf {
                it.isNotBlank() && it != previous.caraiMessage && next.caraiQuery.isBlank()
            }
        ).map { it.trim() }.filter { it.isNotEmpty() }
        if (utterance.isEmpty()) return null

        // The zone is parsed from every text in the snapshot, not only the new utterances; a found
        // zone replaces currentZone, but zoneLocked is left as it is.
        val zone = parseZone(collectTexts(next).joinToString(" "))?.also { currentZone = it }
            ?: currentZone
        // Only the first new text that differs from lastUtterance and matches a scene is used, and
        // lastUtterance changes only on such a match.
        return utterance
            .firstNotNullOfOrNull { text ->
                if (text == lastUtterance) return@firstNotNullOfOrNull null
                matchSceneType(text)?.also { lastUtterance = text }
            }
            ?.let { sceneType ->
                AssistantEvaWakeMapping(
                    labelZh = "语音输入 ${zone.label}${sceneType.label}",
                    sceneType = sceneType,
                    targetAngle = SeatZone.angleFor(zone, false)
                )
            }
    }

    /**
     * 基于完整快照推断区域。
     */
    @Synchronized
    fun resolveZone(next: AssistantSnapshot, allowDefaultOnEnd: Boolean): SeatZone {
        // A parsed zone always wins and clears any manual lock.
        val zone = parseZone(collectTexts(next).joinToString(" "))
        if (zone != null) {
            currentZone = zone
            zoneLocked = false
            return zone
        }
        // With no zone in the text at session end, a locked zone is kept once and then unlocked,
        // otherwise the zone reverts to DRIVER. When it is not session end, the current zone
        // stays.
        return if (allowDefaultOnEnd) {
            if (zoneLocked) {
                zoneLocked = false
                currentZone
            } else {
                currentZone = SeatZone.DRIVER
                currentZone
            }
        } else {
            currentZone
        }
    }

    fun getCurrentZone(): SeatZone = currentZone

    @Synchronized
    fun reset() {
        currentZone = SeatZone.DRIVER
        zoneLocked = false
        lastUtterance = ""
    }

    fun resolveOriginalVoice(
        previous: AssistantSnapshot,
        next: AssistantSnapshot
    ): AssistantEvaWakeMapping? {
        // The OEM assistant is checked first; CarAI is checked only when the OEM side yields no
        // mapping.
        resolveUtterance(
            label = "原车语音",
            previousState = previous.oemState,
            nextState = next.oemState,
            nextTexts = listOf(
                next.oemLabel,
                next.oemMessage,
                next.oemQuery,
                next.rawJson.orEmpty()
            )
        )?.let { return it }

        return resolveUtterance(
            label = "CarAI",
            previousState = previous.caraiState,
            nextState = next.caraiState,
            nextTexts = listOf(
                next.caraiLabel,
                next.caraiMessage,
                next.caraiQuery,
                next.rawJson.orEmpty()
            )
        )
    }

    private fun resolveUtterance(
        label: String,
        previousState: EvaState,
        nextState: EvaState,
        nextTexts: List<String>
    ): AssistantEvaWakeMapping? {
        val parsedZone = parseZone(nextTexts.joinToString(" "))
        // currentZone is updated even when no phase follows and null is returned.
        if (parsedZone != null) currentZone = parsedZone

        // Entering LISTENING is a wake, entering THINKING or ANSWERING maps to the listening
        // phase, and leaving all three active states is an end. For example, LISTENING to THINKING
        // gives the listening phase, and THINKING to any inactive state gives END.
        val phase = when {
            isEnteringState(previousState, nextState, EvaState.LISTENING) -> WakePhase.START
            isEnteringState(previousState, nextState, EvaState.THINKING) ||
                isEnteringState(previousState, nextState, EvaState.ANSWERING) -> WakePhase.LISTENING
            isActivityEnded(previousState, nextState) -> WakePhase.END
            else -> return null
        }

        if (phase == WakePhase.START) {
            // A wake with no zone in the text starts from DRIVER rather than from the previous
            // speaker's zone.
            currentZone = parsedZone ?: SeatZone.DRIVER
        }
        val zone = parsedZone ?: currentZone
        return buildMapping(label, zone, phase)
    }

    private fun collectTexts(snapshot: AssistantSnapshot): List<String> {
        return listOf(
            snapshot.oemLabel,
            snapshot.oemMessage,
            snapshot.oemQuery,
            snapshot.caraiLabel,
            snapshot.caraiMessage,
            snapshot.caraiQuery,
            snapshot.rawJson.orEmpty()
        )
    }

    /**
     * This is true only on the step into the target state, so repeated snapshots in the same state
     * do not retrigger.
     */
    private fun isEnteringState(previous: EvaState, next: EvaState, target: EvaState): Boolean {
        return next == target && previous != target
    }

    private fun isActiveState(state: EvaState): Boolean {
        return state == EvaState.LISTENING ||
            state == EvaState.THINKING ||
            state == EvaState.ANSWERING
    }

    private fun isActivityEnded(previous: EvaState, next: EvaState): Boolean {
        return isActiveState(previous) && !isActiveState(next)
    }

    // 含汉字的别名按包含匹配，其余别名要求两侧不是字母、数字或下划线
    private fun matchesAlias(text: String, alias: String): Boolean {
        // Chinese text has no separators between words, so a boundary check would miss these
        // aliases.
        if (alias.any { it.code in 0x4E00..0x9FFF }) {
            return text.contains(alias)
        }
        val prefix = "(^|[^a-z0-9_])"
        val suffix = "([^a-z0-9_]|$)"
        // For example, "driver" matches in "seat=driver" but not in "drivers", because the next
        // character must not be a letter, digit or underscore.
        return Regex(prefix + Regex.escape(alias) + suffix)
            .containsMatchIn(text)
    }

    private fun buildMapping(
        label: String,
        zone: SeatZone,
        phase: WakePhase
    ): AssistantEvaWakeMapping {
        // Each zone supplies its own wake, listening and end scene.
        val sceneType = when (phase) {
            WakePhase.START -> zone.wakeScene
            WakePhase.LISTENING -> zone.listeningScene
            WakePhase.END -> zone.endScene
        }
        val suffix = when (phase) {
            WakePhase.START -> "唤醒"
            WakePhase.LISTENING -> "聆听中"
            WakePhase.END -> "结束"
        }
        // angleFor is told whether this is the end phase, whereas resolveVoiceInput always passes
        // false.
        return AssistantEvaWakeMapping(
            labelZh = "$label ${zone.label}$suffix",
            sceneType = sceneType,
            targetAngle = SeatZone.angleFor(zone, phase == WakePhase.END)
        )
    }

    private enum class WakePhase {
        START,
        LISTENING,
        END
    }
}
