/*
 * Turns user utterances and model JSON replies into Plan objects made of SuperAiCall steps, or
 * returns null when the input does not fit. parseQuery matches local phrases in a fixed order:
 * exact fixed commands first, then scene list, assistant status or run-scene intents, then up to
 * two read-only phrases joined by a connector and ending in a scene run. parseReply checks a JSON
 * reply against a strict or legacy schema, testing each call's keys and values against the command
 * sets, argument ranges and the scene catalog. Every failed check throws inside one try, so the
 * caller gets either a fully checked plan or null.
 */
package com.lanvevio.jiplus.eva.ai

import org.json.JSONObject

object CommandParser {
    /**
     * Allowed commands for control_media; matchFixedCommand also uses this set to choose between
     * the media and vehicle tools.
     */
    val mediaCommands = setOf("pause", "resume", "next", "previous", "volume_up", "volume_down")
    /**
     * Allowed commands for control_vehicle; those listed in argRanges must also carry an args
     * value.
     */
    val vehicleCommands = setOf(
        "climate_on", "climate_off", "temp_sync_on", "temp_sync_off",
        "windows_close", "windows_half", "driver_window_close", "passenger_window_close",
        "temp_driver_set", "temp_passenger_set", "temp_driver_up", "temp_driver_down",
        "temp_passenger_up", "temp_passenger_down", "fan_set", "fan_up", "fan_down",
        "fan_face", "fan_feet", "fan_window", "fan_face_feet", "ac_on", "ac_off",
        "auto_on", "recirc_on", "recirc_off", "max_cool", "max_heat",
        "headlight_off", "headlight_auto", "headlight_position", "headlight_low",
        "hazard_on", "hazard_off",
    )

    // Commands that require an integer "args" value within the given range.
    private val argRanges = mapOf(
        "temp_driver_set" to 16..28,
        "temp_passenger_set" to 16..28,
        "fan_set" to 0..9,
    )
    /**
     * These phrases and the status phrases below match only as the whole trimmed query or as a
     * chain step in parseQuery, never as a substring.
     */
    private val sceneListPhrases = setOf(
        "查看场景", "查看功能", "查看功能列表", "列出已有场景",
        "列出场景", "列出我的场景", "我有哪些场景", "查看场景列表"
    )
    private val assistantStatusPhrases = setOf(
        "读取助手状态", "查看助手状态", "助手状态", "语音助手状态"
    )
    // Longest phrases first so a longer phrase wins over its own prefix.
    private val phrasesByLength = (sceneListPhrases + assistantStatusPhrases)
        .sortedByDescending { it.length }
    /**
     * Matched with startsWith, and the first prefix in list order wins.
     */
    private val runScenePrefixes = listOf("运行场景", "执行场景", "启动场景", "运行功能", "执行功能")
    /**
     * Anchored at the start: optional whitespace, at most one full-width or ASCII comma or
     * semicolon, one connector word, then trailing whitespace.
     */
    private val connectorPattern = Regex("^\\s*[，,；;]?\\s*(?:然后|接着|再)\\s*")
    /**
     * The phrase must equal the whole trimmed query, and the phrase itself becomes the spoken
     * reply.
     */
    private val fixedCommandPhrases = listOf(
        "打开近光灯" to "headlight_low", "打开大灯" to "headlight_low",
        "关闭大灯" to "headlight_off", "自动大灯" to "headlight_auto",
        "打开示廓灯" to "headlight_position", "打开双闪" to "hazard_on",
        "关闭双闪" to "hazard_off", "打开空调" to "climate_on", "关闭空调" to "climate_off",
        "暂停音乐" to "pause", "继续播放" to "resume",
    )

    /**
     * Exact match only; for example "pause" is in mediaCommands and so is routed to control_media,
     * while "climate_on" goes to control_vehicle.
     */
    private fun matchFixedCommand(s: String): Plan? {
        val match = fixedCommandPhrases.firstOrNull { it.first == s } ?: return null
        return Plan(
            reply = match.first,
            calls = listOf(SuperAiCall(
                if (match.second in mediaCommands) "control_media" else "control_vehicle",
                command = match.second,
            )),
        )
    }

    /**
     * Used for exact key-set comparisons, so any extra or missing JSON key fails validation.
     */
    private fun JSONObject.keyNames(): Set<String> {
        return keys().asSequence().toSet()
    }

    private fun queryTool(s: String): SuperAiCall? = when (s) {
        in sceneListPhrases -> SuperAiCall("list_saved_scenes")
        in assistantStatusPhrases -> SuperAiCall("read_assistant_status")
        else -> null
    }

    /**
     * Returns null rather than a partial plan when the text names no usable scene, so callers can
     * fall through to other parsing.
     */
    private fun parseSceneIntent(s: String, catalog: SuperAiCatalog): Plan? {
        if (s in sceneListPhrases) return Plan("查看已保存的场景", listOf(SuperAiCall("list_saved_scenes")))
        if (s in assistantStatusPhrases) return Plan("查看缓存的语音助手状态", listOf(SuperAiCall("read_assistant_status")))
        val prefix = runScenePrefixes.firstOrNull(s::startsWith) ?: return null
        // removeSurrounding strips a bracket or quote pair only when both ends are present; a lone
        // opening mark stays in the target.
        val target = s.removePrefix(prefix).trim()
            .removeSurrounding("「", "」")
            .removeSurrounding("“", "”")
        // The target may match a scene id or a scene name. Two matching scenes, for example one id
        // and another's name, give null rather than a guess.
        val scene = catalog.scenes.filter { it.id == target || it.name == target }.singleOrNull()
        // Disabled scenes are treated like unknown ones.
        if (scene == null || !scene.enabled) {
            return null
        }
        return Plan("准备运行场景：${scene.name}", listOf(SuperAiCall("run_saved_scene", sceneId = scene.id)))
    }

    fun parseQuery(query: String, catalog: SuperAiCatalog): Plan? {
        // Strips whitespace first, then any run of trailing full-width or ASCII periods,
        // exclamation marks or question marks.
        val s = query.trim().trimEnd('。', '！', '!', '？', '?')
        matchFixedCommand(s)?.let { return it }
        parseSceneIntent(s, catalog)?.let { return it }
        // Drops a single leading "先" before chain parsing, after the whole-query checks have
        // already failed.
        var remaining = s.removePrefix("先").trimStart()
        val navigationCalls = mutableListOf<SuperAiCall>()
        // Up to two read-only steps chained by a connector, optionally followed by running a saved scene.
        while (navigationCalls.size < 2) {
            // A phrase counts only when a connector follows it, so a chain that ends on a
            // read-only phrase never matches. Longer phrases are tried first.
            val match = phrasesByLength.firstNotNullOfOrNull { phrase ->
                if (!remaining.startsWith(phrase)) return@firstNotNullOfOrNull null
                val connector = connectorPattern.find(remaining.substring(phrase.length))
                    ?: return@firstNotNullOfOrNull null
                phrase to remaining.substring(phrase.length + connector.value.length)
            } ?: return null
            val tool = queryTool(match.first) ?: return null
            // A repeated tool rejects the query, so each of the two read-only tools can appear at
            // most once.
            if (navigationCalls.any { it.tool == tool.tool }) return null
            navigationCalls += tool
            remaining = match.second
            // If no run-scene prefix follows, the loop tries another read-only phrase; after two
            // of them it exits and returns null.
            if (runScenePrefixes.none(remaining::startsWith)) continue
            // For example, a scene-list phrase, a connector and then "运行场景X" gives
            // [list_saved_scenes, run_saved_scene(id of X)], but only if X resolves to exactly one
            // enabled scene.
            val sceneCall = parseSceneIntent(remaining, catalog)?.calls?.singleOrNull()
                ?: return null
            if (sceneCall.tool != "run_saved_scene") return null
            return Plan("读取信息后确认运行已保存场景", navigationCalls + sceneCall)
        }
        return null
    }

    fun parseReply(raw: String, catalog: SuperAiCatalog): Plan? {
        return try {
            // The size cap is checked before any JSON parsing.
            require(raw.length <= 6_000)
            val root = JSONObject(raw)
            // Replies carrying "kind" use the strict format; others are treated as legacy.
            val strict = root.has("kind")
            // The top-level keys must match exactly; for example a legacy reply with an extra
            // field is rejected.
            require(
                root.keyNames() == if (strict) setOf("kind", "reply", "calls") else setOf("reply", "calls"),
            )
            // A kind that is not a string fails the cast and, through the catch, yields null.
            val kind = if (strict) root["kind"] as String else "legacy"
            require(kind in setOf("legacy", "plan", "reply", "clarify", "continue"))
            require(!strict || kind != "legacy")
            val speak = root["reply"] as String
            // Only pure "reply" answers may speak up to 1200 characters; every other kind, legacy
            // included, is limited to 400.
            require(speak.length <= if (kind == "reply") 1200 else 400)
            val json = root.getJSONArray("calls")
            require(json.length() <= if (strict) 6 else 3)
            // Reply and clarify answers carry speech and no calls, while plan and continue answers
            // must carry at least one call.
            require(kind !in setOf("reply", "clarify") || json.length() == 0 && speak.isNotBlank())
            require(kind !in setOf("plan", "continue") || json.length() > 0)
            val calls = mutableListOf<SuperAiCall>()
            // Legacy replies use this set to reject a repeated tool name. Strict replies instead
            // reject an exact repeat of a whole parsed call, compared by its string form.
            val keys = mutableSetOf<String>()
            for (index in 0 until json.length()) {
                val call = json.getJSONObject(index)
                val tool = call["tool"] as String
                require(strict || keys.add(tool))
                val parsed = when (tool) {
                    "list_saved_scenes", "read_assistant_status" -> {
                        require(call.keyNames() == setOf("tool"))
                        SuperAiCall(tool)
                    }
                    "inspect_camera" -> {
                        // Every tool guarded by strict here is unavailable to legacy replies.
                        // Legacy replies may use only the list, status, run-scene and control
                        // tools.
                        require(strict && call.keyNames() == setOf("tool", "query", "camera"))
                        val query = call["query"] as String
                        val camera = call["camera"] as String
                        // Besides control characters, backslashes and Unicode line and paragraph
                        // separators are rejected.
                        require(query.isNotBlank() && query.length <= 400 && query.all { !it.isISOControl() && it != '\\' && it != '\u2028' && it != '\u2029' })
                        require(camera in setOf("front", "rear", "left", "right"))
                        SuperAiCall("inspect_camera", query = query, camera = camera)
                    }
                    "describe_saved_scene" -> {
                        require(strict && call.keyNames() == setOf("tool", "scene_id"))
                        val id = call["scene_id"] as String
                        // The id must match exactly one catalog entry; unlike run_saved_scene, a
                        // disabled scene is accepted here.
                        require(catalog.scenes.count { it.id == id } == 1)
                        SuperAiCall(tool, sceneId = id)
                    }
                    "edit_scene" -> {
                        require(strict && call.keyNames() == setOf("tool", "scene_id", "query"))
                        val id = call["scene_id"] as String
                        require(catalog.scenes.count { it.id == id } == 1)
                        val query = call["query"] as String
                        require(query.isNotBlank() && query.length <= 400)
                        SuperAiCall("edit_scene", sceneId = id, query = query)
                    }
                    "search_saved_scenes" -> {
                        require(strict && call.keyNames() == setOf("tool", "query"))
                        val query = call["query"] as String
                        require(query.isNotBlank() && query.length <= 200)
                        SuperAiCall(tool, query = query)
                    }
                    "read_vehicle_state" -> {
                        require(strict && call.keyNames() == setOf("tool", "signal"))
                        val signal = call["signal"] as String
                        require(signal in VehicleFeatureNames.INSTANCE.features)
                        SuperAiCall(tool, signal = signal)
                    }
                    "read_weather", "read_air_quality" -> {
                        // place and period are optional, but no other key is allowed; period is
                        // accepted only for read_weather.
                        require(strict && call.keyNames().all { it in setOf("tool", "place", "period") })
                        val place = if (call.has("place")) {
                            (call["place"] as String).also {
                                require(it.isNotBlank() && it.length <= 100 && it.all { c -> !c.isISOControl() })
                            }
                        } else null
                        val period = if (call.has("period")) {
                            (call["period"] as String).also {
                                require(tool == "read_weather" && it in setOf("current", "today", "tomorrow"))
                            }
                        } else null
                        SuperAiCall(tool, place = place, period = period)
                    }
                    "plan_route", "start_navigation" -> {
                        // Accepts query alone or query plus via.
                        require(strict && (call.keyNames() == setOf("tool", "query") || tool in setOf("plan_route", "start_navigation") && call.keyNames() == setOf("tool", "query", "via")))
                        val query = (call["query"] as String).also {
                            require(it.isNotBlank() && it.length <= 100 && it.all { c -> !c.isISOControl() })
                        }
                        val via = if (call.has("via")) {
                            val stops = call.getJSONArray("via")
                            // The half-open range allows one or two stops, and an empty via array
                            // is rejected.
                            require(stops.length() in 1..<3)
                            List(stops.length()) { stopIndex ->
                                (stops.get(stopIndex) as String).also {
                                    require(it.isNotBlank() && it.length <= 100 && it.all { c -> !c.isISOControl() })
                                }
                            }
                        } else {
                            emptyList()
                        }
                        // Destination and stops must all be different after trimming.
                        require((via + query).map { it.trim() }.distinct().size == via.size + 1)
                        SuperAiCall(tool, query = query, via = via, nearby = false)
                    }
                    "search_places" -> {
                        require(strict && (call.keyNames() == setOf("tool", "query") || call.keyNames() == setOf("tool", "query", "nearby")))
                        val query = call["query"] as String
                        require(query.isNotBlank() && query.length <= 100 && query.all { !it.isISOControl() })
                        // nearby must be a JSON boolean; a string such as "true" fails the cast.
                        val nearby = if (call.has("nearby")) call["nearby"] as Boolean else false
                        SuperAiCall(tool, query = query, via = emptyList(), nearby = nearby)
                    }
                    "create_scene" -> {
                        require(strict && call.keyNames() == setOf("tool", "query"))
                        val objective = call["query"] as String
                        require(objective.isNotBlank() && objective.length <= 400)
                        SuperAiCall(tool, query = objective)
                    }
                    "run_saved_scene" -> {
                        // In legacy replies a scene run must be the last call.
                        require(call.keyNames() == setOf("tool", "scene_id") && (strict || index == json.length() - 1))
                        val id = call["scene_id"] as String
                        val scene = catalog.scenes.filter { it.id == id }
                        require(scene.size == 1 && scene.single().enabled)
                        SuperAiCall(tool, sceneId = id)
                    }
                    "control_vehicle", "control_media" -> {
                        val command = call["command"] as String
                        // The command must belong to the set for its own tool; a media command
                        // sent through control_vehicle fails.
                        require(command in if (tool == "control_media") mediaCommands else vehicleCommands)
                        val range = argRanges[command]
                        // Whether args is required depends on the command. For example, fan_set
                        // must carry an Int in 0..9, so 10 or a string value fails, while fan_up
                        // must carry no args key at all.
                        val args = if (range == null) {
                            require(call.keyNames() == setOf("tool", "command"))
                            null
                        } else {
                            require(call.keyNames() == setOf("tool", "command", "args"))
                            (call.get("args") as? Int).also { value ->
                                require(value != null && value in range)
                            }
                        }
                        SuperAiCall(tool, command = command, args = args)
                    }
                    else -> error("unsupported tool")
                }
                require(!strict || keys.add(parsed.toString()))
                calls += parsed
            }
            val sceneActionCount = calls.count { it.isSceneAction }
            // Strict replies may hold up to three scene actions, legacy replies one.
            require(sceneActionCount <= if (strict) 3 else 1)
            require(kind != "continue" || calls.none { it.isSceneAction })
            // Scene actions may only appear at the end of the call list.
            val firstSceneAction = calls.indexOfFirst { it.isSceneAction }
            // Once a scene action appears, every later call must also be one; for example [scene,
            // read] is rejected, while [read, scene] passes.
            require(firstSceneAction < 0 || calls.drop(firstSceneAction).all { it.isSceneAction })
            Plan(speak, calls, kind)
        } catch (e: Throwable) {
            null
        }
    }
}
