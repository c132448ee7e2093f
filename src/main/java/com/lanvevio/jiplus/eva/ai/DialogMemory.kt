/*
 * DialogMemory keeps short-term, in-memory dialog state: the last few turns, an ongoing
 * clarification chain, a trimmed snapshot of the scene catalog and the selected scene id.
 * recordTurn writes this state, buildContext turns it into a size-bounded JSON string, and
 * resolveReference maps ordinal phrases to scenes without a model. Each public method except reset
 * first calls expireStale with the caller's `now`, so the 120_000 limits are measured in the
 * caller's time unit. The stored catalog and previousCatalog are compared by identity, so callers
 * are expected to pass the same catalog object back.
 */
package com.lanvevio.jiplus.eva.ai

import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * 短期对话记忆:保存最近 4 轮对话 + 当前候选场景列表 + 当前选中场景,
 * 供指代解析和上下文构造使用。
 *
 * 持久化:不持久化,只保存在内存中;各项状态超过 120 秒未更新即过期。
 */
class DialogMemory {

    private data class Turn(val query: String, val answer: String, val kind: String, val state: String)
    /**
     * startedAt is set once, when the chain opens, so the chain expires 120_000 after its first
     * clarify turn however many follow.
     */
    private data class Clarification(val startedAt: Long, val turns: MutableList<Turn>, var omittedAnswers: Boolean = false)
    data class Reference(val scene: SuperAiScene?, val run: Boolean)

    private val recentTurns = ArrayDeque<Turn>()
    private var clarification: Clarification? = null
    var catalog: SuperAiCatalog? = null
        private set
    private var previousCatalog: SuperAiCatalog? = null
    var selectedSceneId: String? = null
        private set
    /**
     * The value -1 means no turn has been recorded yet, so the inactivity timer is not running.
     */
    private var lastTurnAt = -1L
    /**
     * The value -1 means no catalog change is pending expiry.
     */
    private var catalogChangedAt = -1L

    fun hasPendingClarification(now: Long): Boolean {
        expireStale(now)
        return clarification != null
    }

    fun reset() {
        recentTurns.clear()
        clarification = null
        catalog = null
        selectedSceneId = null
        lastTurnAt = -1L
        catalogChangedAt = -1L
        previousCatalog = null
    }

    /** 构造上下文 JSON:最近对话、记忆、前 24 个候选场景、最后 6 条 observations 等。 */
    fun buildContext(
        now: Long,
        memory: String,
        observations: List<JSONObject>,
        catalog: SuperAiCatalog?,
        selectedSceneId: String?,
        retrieval: String = "",
    ): String {
        // Identity is checked before expireStale, because expiry may clear this.catalog while the
        // caller still holds the same object.
        val currentCatalog = catalog === this.catalog
        expireStale(now)
        // A catalog that has just expired is suppressed entirely. If the caller passes the stored
        // object, its trimmed copy is used, with at most 24 scenes and an empty context. Otherwise
        // the caller's catalog is used as given.
        val selectedCatalog = if (catalog === previousCatalog) null else if (currentCatalog) this.catalog else catalog
        val activeSelectedSceneId = selectedSceneId
        val turnsArr = JSONArray(recentTurns.map {
            JSONObject().put("user", it.query).put("assistant", it.answer)
                .put("kind", it.kind).put("state", it.state)
        })
        val candidatesList = (selectedCatalog?.scenes ?: emptyList()).take(24).mapIndexed { i, s ->
            JSONObject()
                .put("position", i + 1)
                .put("scene_id", CatalogFormatter.truncate(s.id, 100))
                .put("name", CatalogFormatter.truncate(s.name, 100))
                .put("enabled", s.enabled)
        }
        val outcomesList = observations.takeLast(6)

        val json = JSONObject()
            .put("history", turnsArr)
            .put("memory", CatalogFormatter.truncate(memory, 1800))
            .put("displayed_candidates", JSONArray(candidatesList))
            .put("observations", JSONArray(outcomesList))
        clarification?.let {
            json.put("pending_clarification", JSONObject()
                .put("turns", JSONArray(it.turns.map {
                    JSONObject().put("user", it.query).put("assistant", it.answer)
                        .put("kind", it.kind).put("state", it.state)
                }))
                .put("earlier_answers_omitted", it.omittedAnswers))
        }
        if (activeSelectedSceneId != null) {
            // The selected id is emitted only while it names a scene in the catalog being
            // displayed.
            val alive = selectedCatalog?.scenes?.any { it.id == activeSelectedSceneId } == true
            if (alive) json.put("selected_scene_id", CatalogFormatter.truncate(activeSelectedSceneId, 100))
        }
        if (selectedCatalog != null) {
            json.put("displayed_catalog_revision", selectedCatalog.revision)
        }
        // Retrieval is added only when it is 1 to 1000 characters long and parses as a JSON
        // object. Any other value is dropped without an error.
        if (retrieval.length in 1..1000) runCatching { JSONObject(retrieval) }.getOrNull()?.let {
            json.put("retrieval", it)
        }

        // 超限时依次裁剪 history、memory、observations、候选列表,最后移除待澄清上下文,控制在 12000 字符以内
        if (json.toString().length > 12_000) json.remove("history")
        if (json.toString().length > 12_000) json.remove("memory")
        if (json.toString().length > 12_000) json.put("observations", JSONArray(outcomesList.takeLast(2)))
        if (json.toString().length > 12_000) json.put("displayed_candidates", JSONArray())
        if (json.toString().length > 12_000) json.put("observations", JSONArray())
        if (json.toString().length > 12_000) {
            json.remove("pending_clarification")
            json.put("clarification_context_unavailable", true)
        }

        return json.toString()
    }

    fun expireStale(now: Long) {
        // An expired clarification is dropped on its own, while the recent turns stay.
        clarification?.takeIf { now - it.startedAt >= 120_000L }?.let { clarification = null }
        // After 120_000 without a turn, everything is reset. The old catalog is kept as
        // previousCatalog so that a caller passing it again neither displays it nor re-adopts it.
        if (lastTurnAt >= 0L && now - lastTurnAt >= 120_000L) {
            val oldCatalog = catalog
            reset()
            previousCatalog = oldCatalog
        }
        // The catalog also expires 120_000 after it was adopted, even while turns keep arriving.
        if (catalogChangedAt >= 0L && now - catalogChangedAt >= 120_000L) {
            previousCatalog = catalog
            catalog = null
            selectedSceneId = null
            catalogChangedAt = -1L
        }
    }

    fun hasRecentTurns(now: Long): Boolean {
        expireStale(now)
        return recentTurns.isNotEmpty()
    }

    /** 不经模型的指代解析:命中固定短语→当前选中场景的下一个;"第N个"→当前列表中的第 N 个场景。 */
    fun resolveReference(query: String, now: Long): Reference? {
        expireStale(now)
        val q = query.trim().trimEnd(*charArrayOf())
        val cycleQueries = setOf("", "", "")
        if (q in cycleQueries) {
            val scenes = catalog?.scenes ?: emptyList()
            val idx = scenes.indexOfFirst { it.id == selectedSceneId }
            // The next scene wraps around, so from the last of three scenes it returns the first.
            // With no selection, or only one scene, the result is a Reference with a null scene.
            val next = if (idx >= 0 && scenes.size > 1) scenes[(idx + 1) % scenes.size] else null
            return Reference(next, false)
        }
        val m = Regex("^(运行|执行|启动|解释|介绍|看看)?第([一二两三四五六七八九十百0-9]+)个(?:场景)?$")
            .matchEntire(q) ?: return null
        val n = parseSceneIndex(m.groupValues[2])
        // The index counts from 1 into the stored catalog. For example, 3 selects scenes[2], and
        // an index past the end gives a null scene.
        val scene = if (n == null) null else catalog?.scenes?.getOrNull(n - 1)
        return Reference(scene, m.groupValues[1] in setOf("", "", ""))
    }

    fun recordTurn(
        now: Long,
        query: String,
        answer: String,
        catalog: SuperAiCatalog?,
        selectedSceneId: String?,
        kind: String = "reply",
        state: String = "completed",
    ) {
        val currentCatalog = catalog === this.catalog
        expireStale(now)
        val turn = Turn(
            query = CatalogFormatter.truncate(query, 600),
            answer = CatalogFormatter.truncate(answer, 400),
            kind = kind,
            state = state,
        )
        recentTurns.addLast(turn)
        // At most 4 turns are kept, and the oldest is evicted first.
        while (recentTurns.size > 4) recentTurns.removeFirst()

        if (kind == "clarify" && state == "completed") {
            val pending = clarification ?: Clarification(now, mutableListOf()).also { clarification = it }
            pending.turns += turn
            // Index 0 is kept so the opening question survives. On the seventh clarify turn the
            // second one is dropped and the omission is flagged.
            if (pending.turns.size > 6) {
                pending.turns.removeAt(1)
                pending.omittedAnswers = true
            }
        } else {
            // Any turn that is not a completed clarify ends the chain.
            clarification = null
        }

        // A new catalog is adopted only if it is neither the stored one nor the expired one.
        // Adopting it restarts the catalog timer, and so does passing null.
        if (!currentCatalog && catalog !== previousCatalog) {
            catalogChangedAt = now
            this.catalog = catalog?.copy(scenes = catalog.scenes.take(24).toList(), context = "")
        }
        // A selection is kept only if the stored catalog contains that scene id.
        this.selectedSceneId = selectedSceneId?.takeIf { id ->
            this.catalog?.scenes?.any { it.id == id } == true
        }
        lastTurnAt = now
    }

    private fun parseSceneIndex(value: String): Int? {
        // Arabic numerals are accepted only from 1 to 24, so "0" and "30" both give null.
        value.toIntOrNull()?.let { return it.takeIf { number -> number in 1..24 } }
        val digits = mapOf(
            '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4,
            '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9,
        )
        if (value.length == 1) {
            return if (value == "") 10 else digits[value[0]]
        }
        val parts = value.split(*charArrayOf())
        if (parts.size != 2 || parts[0].length > 1 || parts[1].length > 1) return null
        // An empty tens part counts as one and an empty ones part as zero. For example, tens 2 and
        // ones 4 give 24, and results outside 1..24 give null.
        val tens = if (parts[0].isEmpty()) 1 else digits[parts[0][0]] ?: return null
        val ones = if (parts[1].isEmpty()) 0 else digits[parts[1][0]] ?: return null
        return (tens * 10 + ones).takeIf { it in 1..24 }
    }
}
