/*
 * Runs one voice-assistant task at a time. A request is checked and deduplicated, then planned,
 * either by local parsers or by the injected planner, and its tool calls run step by step through
 * ToolHost. Each change is published as a JSON snapshot. Only activeTask may act: workers call
 * ensureCurrent after every suspension and stop once the task is replaced or terminal. Calls
 * marked directly executable are held as a proposal until handleClick confirms them within 90
 * seconds. DialogMemory, place candidates and the memory token are shared across tasks. They are
 * wiped when the host's memory token changes or a new conversation starts.
 */
package com.lanvevio.jiplus.eva.ai

import com.lanvevio.jiplus.eva.ai.SuperAiEventLog.EventKind
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

/**
 * clock supplies millisecond timestamps for ages, timeouts and creation order. id generates task
 * ids, decision tokens, session ids and call ids. publish receives every state snapshot built by
 * emitState.
 */
internal class TaskCoordinator(
    private val scope: CoroutineScope, private val clock: () -> Long, internal val tools: ToolHost,
    internal val planner: suspend (String, SuperAiCatalog) -> String?, private val publish: (JSONObject) -> Unit, private val id: () -> String = { UUID.randomUUID().toString() },
) {
    companion object { const val VERSION_CODE = 289408001; const val PROTOCOL_VERSION = "4" }

    // A write held for confirmation. row is the same JSONObject stored in task.steps, so status
    // updates show up in published steps. catalog is the catalog the call was planned against; its
    // revision is passed when the write executes.
    internal data class Pending(val call: SuperAiCall, val row: JSONObject, val catalog: SuperAiCatalog)

    // Mutable record of one request. state moves through thinking, proposal and running to
    // completed, failed or cancelled. token is the decision token and is published only while the
    // state is non-terminal. workerEpoch tags the current worker coroutine, so a cancelled older
    // worker cannot finish the task. emittedState and emittedPresent hold the last logged values,
    // so a STATE event is written only on change. settled holds call ids whose RESULT has already
    // been logged.
    internal data class Task(
        val id: String,
        val requestId: String,
        val query: String,
        val created: Long,
        val followsClarification: Boolean,
        val doa: Int,
        val soundAreaMode: String,
        val conversationId: String,
        var token: String,
        var state: String = "thinking",
        var source: String = "pending",
        var upstream: Boolean = false,
        var revision: Long = 0L,
        var kind: String = "legacy",
        var nativeReport: Boolean = false,
        var fastDone: Boolean = false,
        var endSession: Boolean = false,
        var emittedState: String = "",
        var emittedPresent: Boolean? = null,
        val settled: MutableSet<String> = linkedSetOf(),
        var catalog: SuperAiCatalog? = null,
        val writes: MutableList<Pending> = mutableListOf(),
        val steps: MutableList<JSONObject> = mutableListOf(),
        var job: Job? = null,
        var proposalAt: Long = 0L,
        var workerEpoch: Long = 0L,
        var previousDecisionToken: String? = null,
        var present: Boolean = true,
        var displayed: SuperAiCatalog? = null,
        var selected: String? = null,
        var memorySignature: String = "",
        var placeCandidates: List<Place> = emptyList(),
        var placesReadAt: Long = -1L,
        val observations: MutableList<JSONObject> = mutableListOf(),
    )

    // Only readAssistantStatus, loadCatalog and runScene must be implemented. Every other method
    // either returns a FAILED result or delegates: executeConfirmed calls execute, execute calls
    // runScene, startNavigation calls navigate, and searchCatalog calls loadCatalog.
    interface ToolHost {
        fun localAnswer(query: String): String? = null

        // The default ignores the query and returns the whole catalog. Callers therefore look up
        // the wanted scene by id in the result.
        suspend fun searchCatalog(query: String): SuperAiCatalog = loadCatalog()

        suspend fun navigate(call: SuperAiCall, target: PlaceSelection?): SuperAiToolResult =
            SuperAiToolResult("FAILED", "导航入口不可用，未提交导航。")

        suspend fun lookupLabel(first: Int, second: Int): String? = null

        suspend fun readWeather(): SuperAiToolResult = SuperAiToolResult("FAILED", "天气服务不可用。")

        // The returned token is compared with each task's memorySignature. Any change cancels the
        // running task and discards dialog memory.
        fun currentMemoryToken(): String = ""

        suspend fun readAssistantStatus(): SuperAiToolResult

        suspend fun loadCatalog(): SuperAiCatalog

        suspend fun executeConfirmed(call: SuperAiCall, catalogVersion: Long, callId: String, taskId: String, requestId: String): SuperAiToolResult =
            execute(call, catalogVersion, callId)

        suspend fun runScene(sceneId: String, catalogVersion: Long, callId: String): SuperAiToolResult

        suspend fun saveScene(call: SuperAiCall, catalog: SuperAiCatalog): SuperAiToolResult = SuperAiToolResult("FAILED", "场景保存不可用。")

        suspend fun inspectCamera(call: SuperAiCall): SuperAiToolResult = SuperAiToolResult("FAILED", "相机识别不可用，未拍摄。")

        // Dispatches read-only tools by name. Any unknown tool gets a FAILED result instead of
        // throwing.
        suspend fun readTool(call: SuperAiCall, catalog: SuperAiCatalog): SuperAiToolResult = when (call.tool) {
            "list_saved_scenes" -> SuperAiToolResult("SUCCESS", CatalogFormatter.summarize(catalog), catalog = catalog)
            "search_saved_scenes" -> {
                // A null query throws here. Inside a worker, the generic Exception handler turns
                // that into a failed task.
                val found = searchCatalog(call.query!!)
                SuperAiToolResult("SUCCESS", CatalogFormatter.summarize(found), catalog = found)
            }
            "describe_saved_scene" -> {
                // singleOrNull means an id that appears twice is treated the same as a missing one
                // and yields FAILED.
                val scene = catalog.scenes.singleOrNull { it.id == call.sceneId }
                if (scene != null) SuperAiToolResult("SUCCESS", "${scene.name}：${if (scene.summary.isBlank()) "暂无动作说明" else scene.summary}")
                else SuperAiToolResult("FAILED", "找不到这个场景。")
            }
            "read_assistant_status" -> readAssistantStatus()
            "read_weather" -> readWeather()
            else -> SuperAiToolResult("FAILED", "这个工具暂时不可用。")
        }

        // By default only run_saved_scene can run, and it needs a non-null sceneId.
        suspend fun execute(call: SuperAiCall, catalogVersion: Long, callId: String): SuperAiToolResult =
            if (call.tool == "run_saved_scene") runScene(call.sceneId!!, catalogVersion, callId)
            else SuperAiToolResult("FAILED", "这个执行工具暂时不可用。")

        suspend fun startNavigation(call: SuperAiCall, target: PlaceSelection?, request: SuperAiNavigationCorrelation): SuperAiToolResult =
            navigate(call, target)
    }

    // The single task allowed to publish, commit answers or accept clicks. Every other task is
    // retired, and isCurrent is false for it.
    private var activeTask: Task? = null
    // The host memory token seen last. It stays null until the first sync, so that first sync
    // never counts as a change.
    private var memoryToken: String? = null
    // sessionId becomes each task's conversation id. doa is the sound direction, with 1..5 known
    // and 0 unknown. followMode is follow, locked or all.
    private var sessionId = ""; private var doa = 0; private var followMode = "follow"
    private val eventLog = SuperAiEventLog()
    private val memory = DialogMemory()
    private var placeCandidates: List<Place> = emptyList()
    // -1 marks that no place search is held. Ordinal navigation accepts candidates only when they
    // are younger than two minutes.
    private var placesReadAt = -1L
    // Keeps creation times strictly increasing. For example, two tasks started while the clock
    // reads 1000 get 1000 and 1001.
    private var lastCreatedAt = -1L
    // Maps request id to the time it was first seen. Entries older than 20 seconds are dropped,
    // and at most 32 are kept, oldest removed first.
    private val seenRequests = linkedMapOf<String, Long>()
    private val terminalStates = setOf("completed", "failed", "cancelled")
    // Maps decision token to the time it was used, so a repeated click with the same token is
    // ignored for two minutes.
    private val recentProposalDecisions = linkedMapOf<String, Long>()

    fun isMemoryActive() = memory.hasRecentTurns(clock())
    // Acts only on a task that is still presented. A running task gets its epoch bumped and its
    // job cancelled. Submitted steps become unconfirmed, and the rest are cancelled. The task
    // stays active so its final state can still be published.
    fun stopWaiting() { val task = activeTask ?: return; if (!task.present) return; task.present = false
        val message = if (task.state in terminalStates) "可以继续提问。" else { task.workerEpoch += 1; task.job?.cancel(); task.state = "cancelled"
            cancelPendingSteps(task, "已停止等待；已提交的操作结果尚未确认。"); "已停止上一段任务，等待新输入。" }
        emitState(task, message) }
    // Clears all shared conversation state. An old task's END is logged only once, guarded by
    // endSession. activeTask itself is not cleared here.
    fun reset() { resetPlaces(); memory.reset(); doa = 0; followMode = "follow"; sessionId = ""; activeTask?.let { old ->
        if (!old.endSession) { old.endSession = true; logEvent(old, EventKind.END); old.present = false
            if (old.state in terminalStates) emitState(old, "已停止本次操作。") else cancelTask(old, "已被新一轮请求替换；已下发操作可能仍然生效。") } } }

    // Accepts a request only as an answer to a clarification still pending in memory. The memory
    // token must also be unchanged, and the direction must match a locked or known doa. A changed
    // token discards memory and rejects the request.
    fun canStartTask(requestId: String, query: String, soundDirection: Int = 0): Boolean {
        if (requestId.isBlank() || requestId.length > 100 || !QueryValidator.isValidQuery(query) || soundDirection !in 0..5 || requestId in seenRequests) return false
        if (memoryToken != tools.currentMemoryToken()) { memory.reset(); return false }
        if (!memory.hasPendingClarification(clock())) return false
        if (followMode == "locked" && soundDirection != doa) return false
        if (soundDirection in 1..5 && doa in 1..5 && soundDirection != doa) return false
        startTask(requestId, query, soundDirection)
        return true
    }
    // soundAreaMode may be null, which keeps the current mode. Invalid input is dropped silently,
    // without publishing anything.
    fun startTask(requestId: String, query: String, soundDirection: Int = 0, soundAreaMode: String? = null) {
        if (requestId.isBlank() || requestId.length > 100 || !QueryValidator.isValidQuery(query) || soundDirection !in 0..5 || soundAreaMode != null && soundAreaMode !in setOf("follow", "locked", "all")) return
        val now = clock(); val wasActive = memory.hasRecentTurns(now); val previousDoa = doa; val previousMode = followMode
        // While a locked conversation is active, speech from another direction is ignored. The
        // exception is a request that explicitly switches the mode to all or follow; a null mode
        // does not count as a switch.
        if (wasActive && previousMode == "locked" && soundAreaMode !in setOf("all", "follow") && soundDirection != doa) return
        // Locking needs a known direction, taken either from this request or from an active
        // conversation.
        if (soundAreaMode == "locked" && soundDirection == 0 && (!wasActive || doa == 0)) return
        // Prunes before the duplicate check, so a request id can be reused after 20 seconds.
        seenRequests.entries.removeAll { now - it.value > 20_000L }
        if (seenRequests.containsKey(requestId)) return
        seenRequests[requestId] = now; while (seenRequests.size > 32) seenRequests.remove(seenRequests.keys.first())
        // A new conversation starts when memory is idle or the speaker moved to another sound area.
        val direction = if (wasActive) soundDirection in 1..5 && doa in 1..5 && soundDirection != doa else true
        // A follow-up stays in the conversation but changes sound area or mode, and it logs
        // SOUND_AREA. Example: active memory with doa 0 and sound 4 gives a continued
        // conversation, because doa is unknown, and it counts as a follow-up because 4 differs
        // from 0.
        val followUp = wasActive && !direction && (soundDirection in 1..5 && soundDirection != previousDoa || soundAreaMode != null && soundAreaMode != previousMode)
        val old = activeTask
        // The old task is retired while it is still activeTask, because emitState publishes only
        // for the active task. END is logged only when the conversation changes.
        old?.let { old ->
            val wasPresented = old.present; val needsEnd = direction && !old.endSession; if (wasPresented) { old.present = false; if (old.state !in terminalStates) { old.state = "cancelled"; cancelPendingSteps(old, "已被新请求替换；已提交的结果尚未确认。") } }
            if (needsEnd) { old.endSession = true; logEvent(old, EventKind.END) }; if (wasPresented || needsEnd) emitState(old, "已结束上一段任务呈现。") }
        // activeTask is cleared before the old job is cancelled. The old worker then sees
        // isCurrent false and cannot publish or finish.
        activeTask = null; old?.job?.cancel(); memory.expireStale(now)
        if (direction) { memory.reset(); resetPlaces(); doa = 0; followMode = "follow"; sessionId = id() }
        if (soundDirection in 1..5) doa = soundDirection; if (soundAreaMode != null) followMode = soundAreaMode
        // followsClarification is fixed at creation. If that clarification expires before the
        // worker runs, checkFollowUp fails the task.
        val task = Task(id(), requestId, query, maxOf(now, lastCreatedAt + 1L), memory.hasPendingClarification(now), doa, followMode, sessionId, id()); task.displayed = memory.catalog; task.selected = memory.selectedSceneId; lastCreatedAt = task.created
        activeTask = task; if (direction) logEvent(task, EventKind.ENTER); if (followUp) logSoundArea(task); emitState(task, "正在理解任务")
        // The epoch is bumped before launch, so this worker's generation differs from any earlier
        // worker on the same task.
        task.workerEpoch += 1; executeWithTimeout(query, task, task.workerEpoch)
    }
    // reset publishes the old task's end first; only then is the task detached and its job
    // cancelled.
    fun stop() { reset(); val task = activeTask; activeTask = null; task?.job?.cancel() }

    fun handleClick(taskId: String, token: String, execute: Boolean) {
        // A cancel may use the token that confirmation replaced. This lets the user stop a running
        // execution with the button they saw. Confirm clicks need the current token.
        val task = activeTask ?: return; val previousToken = !execute && task.state == "running" && task.previousDecisionToken == token
        if (task.id != taskId || task.token != token && !previousToken || task.state in terminalStates) return
        // Confirmation applies only to a proposal that holds at least one pending write.
        if (execute && (task.state != "proposal" || task.writes.isEmpty())) return
        // A decision token is acted on once; decisions are remembered for two minutes.
        pruneRecentProposalDecisions(clock()); if (recentProposalDecisions.containsKey(token)) return; recentProposalDecisions[token] = clock()
        logEvent(task, EventKind.CLICK, action = if (execute) "confirm" else "cancel")
        if (!execute) { cancelTask(task, "已停止等待；已下发的操作可能仍然生效。"); return }
        // Measured from proposalAt, matching the 90-second wait in executeWithTimeout. A click at
        // exactly 90 seconds cancels the task.
        if (clock() - task.proposalAt >= 90_000L) { cancelTask(task, "确认已超时，没有执行操作。"); return }
        // The old token is kept only for cancel. Bumping the epoch before cancelling the proposal
        // worker makes its catch handlers see a mismatched epoch and stay silent.
        task.state = "running"; task.previousDecisionToken = task.token; task.token = id(); task.workerEpoch += 1; task.job?.cancel(); emitState(task, "正在按顺序执行；等待真实结果。")
        // The second bump gives the execution worker its own generation. A timeout after 30
        // seconds is a CancellationException, so the task fails as unconfirmed, because commands
        // may already have been sent.
        task.workerEpoch += 1; val generation = task.workerEpoch; task.job = scope.launch { try { withTimeout(30_000L) { executeScene(this@TaskCoordinator, task) } } catch (e: CancellationException) { if (isCurrent(task) && task.workerEpoch == generation) finishTask(task,"failed","等待执行结果超时，不能确认成功；已下发操作可能仍然生效。") } catch (e: Exception) { if (isCurrent(task) && task.workerEpoch == generation) finishTask(task,"failed","执行失败或结果不可用，已停止后续操作。") } }
    }

    // Uses a strict comparison, so a token used exactly 120000 ms ago is still blocked.
    private fun pruneRecentProposalDecisions(now: Long) {
        // 丢弃超过两分钟的提案决定
        recentProposalDecisions.entries.removeAll { now - it.value > 120_000L }
    }

    // Runs runTask under a whole-task limit. If the task then sits in proposal, the same coroutine
    // waits for the confirmation window to pass.
    private fun executeWithTimeout(query: String, task: Task, epoch: Long) {
        task.job = scope.launch {
            try {
                // 能解析的查询使用更长的时限
                val totalMs = if (CameraQueryParser.parse(query) != null) 75_000L else 45_000L
                withTimeout(totalMs) {
                    runTask(task)
                }
                if (isCurrent(task) && task.state == "proposal") {
                    // 等待用户确认
                    delay(90_000L)
                    if (isCurrent(task) && task.state == "proposal") {
                        cancelTask(task, "确认已超时，没有执行操作。")
                    }
                }
            } catch (e: CancellationException) {
                // Only the task's own current worker reports failure. Workers cancelled by
                // replacement, stop or confirmation hit a terminal state, a different activeTask
                // or a newer epoch, and exit silently.
                if (isCurrent(task) && task.workerEpoch == epoch) {
                    finishTask(task, "failed", "任务超时或已停止，未得到可确认的执行结果。")
                }
            } catch (e: Exception) {
                if (isCurrent(task) && task.workerEpoch == epoch) {
                    finishTask(task, "failed", "工具暂时不可用，未报告执行成功。")
                }
            }
        }
    }

    // Answers in order of preference: the host's local answer, a bare navigation word, an explicit
    // reference to a shown scene, local parsers, and finally up to three planner rounds. Every
    // suspension is followed by ensureCurrent and a memory-signature check, so results of a
    // replaced task are discarded.
    private suspend fun runTask(task: Task) {
        val started = clock()
        ensureCurrent(task)
        // Resets shared memory if the host token changed since the last task. It also stamps the
        // task with the current token.
        syncMemoryToken(task)
        val localAnswer = tools.localAnswer(task.query)
        ensureCurrent(task)
        val answer: String
        if (localAnswer != null) {
            // A local memory answer starts from a clean slate. Places, dialog memory and the shown
            // list are dropped, and the fresh token becomes the baseline.
            resetPlaces(); memory.reset(); task.displayed = null; task.selected = null
            val signature = tools.currentMemoryToken(); memoryToken = signature; task.memorySignature = signature
            task.source = "local_memory"; task.kind = "reply"
            answer = localAnswer
        } else {
            if (!checkFollowUp(task)) return
            // Bare navigation words are answered locally without reading the catalog.
            if (task.query.trim().trimEnd('。', '！', '!') in setOf("回家", "回公司", "导航")) {
                task.source = "local_explicit"; task.kind = "clarify"
                answer = "请提供城市和完整目的地；尚未读取地图收藏地址，没有提交导航。"
            } else {
                // While a clarification is pending, the query is not treated as a reference such
                // as an ordinal. The planner interprets it instead.
                val clarificationPending = memory.hasPendingClarification(clock())
                val selection = if (clarificationPending) null else memory.resolveReference(task.query, clock())
                // Catalog loading shares the 20-second first-round budget measured from started.
                var catalog = withTimeout(remainingBudget(started)) { tools.loadCatalog() }
                ensureCurrent(task)
                if (!checkMemorySignature(task)) return
                if (!checkFollowUp(task)) return
                // Previous shown scenes are merged in only when no explicit selection was
                // resolved.
                if (selection == null) catalog = catalog.withFollowUpGroundingIfNeeded(task)
                task.catalog = catalog
                // An explicit selection is honoured only if the remembered scene and the freshly
                // loaded one still match under sameSelectionTarget. A disabled scene asked to run
                // gets a clarify reply instead of a call.
                var plan: Plan? = if (selection != null) {
                    task.source = "local_explicit"
                    val chosen = selection.scene; val shown = task.displayed
                    val current = catalog.scenes.singleOrNull { it.id == chosen?.id }
                    if (chosen != null && shown != null && current != null && sameSelectionTarget(chosen, current, shown.revision, catalog.revision)) {
                        task.selected = chosen.id
                        if (selection.run && !current.enabled) Plan("这个场景已停用，请先在场景页面核对。", emptyList(), "clarify")
                        else Plan((if (selection.run) "准备运行" else "查看") + current.name,
                            listOf(SuperAiCall(if (selection.run) "run_saved_scene" else "describe_saved_scene", current.id)), "plan")
                    } else Plan("请重新查看场景列表，再告诉我是第几个；之前的候选已失效或不明确。", emptyList(), "clarify")
                } else if (clarificationPending) null else {
                    // Local parsers are tried in this order: camera, navigation, then
                    // CommandParser against the catalog. The first non-null result wins.
                    val camera = CameraQueryParser.parse(task.query)
                    if (camera != null) Plan("按请求单次拍摄并识别", listOf(camera), "plan") else {
                        val navigation = VoiceQueryParser.parseNavigation(task.query)
                        if (navigation != null) Plan("准备提交导航请求", listOf(navigation), "plan") else CommandParser.parseQuery(task.query, catalog)
                    }
                }
                if (plan != null) task.source = "local_explicit"
                // Up to three planning rounds; a "continue" plan feeds its tool results into the next round.
                var attempt = 0
                while (true) {
                    if (attempt >= 3) return
                    if (plan == null) {
                        // The planner sees memory context, earlier tool observations and the shown
                        // list. The first round spends what remains of the 20-second budget; later
                        // rounds get 20 seconds each.
                        task.source = "cloud"
                        val signature = syncMemoryToken(task)
                        val request = catalog.copy(context = memory.buildContext(clock(), signature, task.observations, task.displayed, task.selected, catalog.context))
                        val response = withTimeout(if (attempt == 0) remainingBudget(started) else 20_000L) { planner(task.query, request) }
                        ensureCurrent(task)
                        if (!checkMemorySignature(task)) return
                        if (!checkFollowUp(task)) return
                        // A null or unparseable reply leaves plan null, and the task fails without
                        // running anything.
                        plan = response?.let { CommandParser.parseReply(it, catalog) }
                        if (plan != null) task.upstream = true
                    }
                    val currentPlan = plan
                    if (currentPlan == null) { finishTask(task, "failed", "SuperAI 服务连接、鉴权或返回内容异常，请稍后重试；本次未执行任何场景。"); return }
                    // FAST_DONE is logged once per task. Published thinking_phase becomes SLOW
                    // once any step row exists.
                    if (!task.fastDone) { task.fastDone = true; logEvent(task, EventKind.FAST_DONE) }
                    task.kind = currentPlan.kind
                    if (currentPlan.kind in setOf("reply", "clarify")) { finishTask(task, "completed", currentPlan.reply); return }
                    if (currentPlan.calls.isEmpty()) { finishTask(task, "failed", "没有可执行的工具计划，未执行任何工具或场景。"); return }
                    // A planner-supplied navigation or camera call must be equal (==) to what the
                    // local parser derives from the query itself. Otherwise nothing is submitted.
                    if (currentPlan.calls.any { it.tool == "start_navigation" && it != VoiceQueryParser.parseNavigation(task.query) }) { finishTask(task, "failed", "本次没有明确且完整的导航请求，未提交导航。"); return }
                    if (currentPlan.calls.any { it.tool == "inspect_camera" && it != CameraQueryParser.parse(task.query) }) { finishTask(task, "failed", "本次没有明确且完整的单次拍摄请求，未拍摄或上传图像。"); return }
                    // Limits apply across rounds. For example, 4 existing steps plus 3 new calls
                    // gives 7, which fails. A continue plan in the third round also fails, so no
                    // fourth round is ever needed.
                    if (task.steps.size + currentPlan.calls.size > 6 || attempt == 2 && currentPlan.kind == "continue") { finishTask(task, "failed", "本次规划已达到步骤上限，请把任务分成更短的请求。"); return }
                    val sceneWrites = setOf("create_scene", "edit_scene")
                    // Counts earlier rounds too, so a second create_scene or edit_scene anywhere
                    // in the task is refused.
                    if (task.steps.count { it.optString("tool") in sceneWrites } + currentPlan.calls.count { it.tool in sceneWrites } > 1) { finishTask(task, "failed", "每次任务只能创建或修改一个场景，请先完成当前这个，再单独发起下一项。"); return }
                    val planCatalog = catalog
                    // All rows are added as pending before any call runs. A later failure can then
                    // mark the remaining ones cancelled.
                    for (call in currentPlan.calls) {
                        ensureCurrent(task)
                        val row = JSONObject().put("call_id", id()).put("name", NativeStepReport.sanitizeText(describeStep(call, planCatalog), 160))
                            .put("tool", call.tool).put("status", "pending").put("desc", "等待处理").put("submitted", false)
                        call.sceneId?.let { row.put("scene_id", it) }
                        task.steps.add(row)
                    }
                    for ((index, call) in currentPlan.calls.withIndex()) {
                        ensureCurrent(task)
                        // This round's rows are the last N entries. For example, 5 rows and 2
                        // calls map to indexes 3 and 4.
                        val row = task.steps[task.steps.size - currentPlan.calls.size + index]
                        // Scene saves run immediately without a proposal, and they are marked
                        // submitted before the host is called.
                        if (call.tool in sceneWrites) {
                            row.put("status", "running").put("desc", "正在保存场景")
                            task.state = "running"
                            submitStep(task, row)
                            val result = tools.saveScene(call, planCatalog)
                            ensureCurrent(task)
                            if (!checkMemorySignature(task)) return
                            recordToolResult(task, row, result)
                            emitState(task, "场景保存结果已返回")
                            if (row.optString("status") != "succeeded") { finishTask(task, "failed", "场景没有保存成功，已停止后续步骤；" + CatalogFormatter.truncate(result.text, 200)); return }
                            continue
                        }
                        // These calls are only queued here; they run after a confirming click.
                        if (call.isDirectlyExecutable) {
                            task.writes.add(Pending(call, row, planCatalog))
                            row.put("desc", "等待你确认这次操作。")
                            continue
                        }
                        // For run_saved_scene the scene is re-read. The task aborts if the scene
                        // vanished, was disabled or changed since planning. Otherwise the fresh
                        // revision is passed to execute.
                        if (call.isSceneAction) {
                            row.put("status", "running").put("desc", "正在执行")
                            task.state = "running"
                            var version = planCatalog.revision
                            if (call.tool == "run_saved_scene") {
                                val fresh = tools.searchCatalog(call.sceneId!!)
                                ensureCurrent(task)
                                if (!checkMemorySignature(task)) return
                                val before = planCatalog.scenes.singleOrNull { it.id == call.sceneId }
                                val after = fresh.scenes.singleOrNull { it.id == call.sceneId }
                                if (before == null || after == null || !after.enabled || !sameSelectionTarget(before, after, planCatalog.revision, fresh.revision)) {
                                    row.put("status", "failed").put("desc", "场景已修改、删除或停用，请重新发起任务。")
                                    finishTask(task, "failed", "场景版本已变化，已停止后续执行。")
                                    return
                                }
                                version = fresh.revision
                            }
                            val result: SuperAiToolResult
                            if (call.tool != "start_navigation") {
                                submitStep(task, row)
                                result = if (call.tool == "inspect_camera") tools.inspectCamera(call) else tools.execute(call, version, row.getString("call_id"))
                            } else {
                                // An ordinal such as "second" picks from the last place search,
                                // and only while that search is under two minutes old. An empty
                                // list or an out-of-range ordinal yields no target.
                                val candidate = VoiceQueryParser.parseOrdinal(call.query ?: "")
                                val target = if (candidate != null) {
                                    val age = clock() - placesReadAt
                                    if (age in 0L until 120_000L) placeCandidates.getOrNull(candidate - 1)?.let { PlaceSelection(it, placesReadAt) } else null
                                } else null
                                // Without an ordinal, navigation is submitted with a null target.
                                // With an ordinal but no valid candidate, the row is never
                                // submitted and is reported as UNCONFIRMED.
                                result = if (candidate == null || target != null) {
                                    submitStep(task, row)
                                    tools.startNavigation(call, target, SuperAiNavigationCorrelation(task.id, task.requestId, row.getString("call_id"), task.workerEpoch))
                                } else SuperAiToolResult("UNCONFIRMED", "没有当前有效的地点候选，请重新搜索或说明完整地点；未提交导航。")
                            }
                            ensureCurrent(task)
                            if (!checkMemorySignature(task)) return
                            recordToolResult(task, row, result)
                            emitState(task, "工具结果已返回")
                            // Observations are fed back to the planner on the next continue round.
                            task.observations.add(JSONObject().put("tool", call.tool).put("outcome", result.outcome).put("text", CatalogFormatter.truncate(result.text, 600))
                                .also { observation -> call.sceneId?.let { observation.put("scene_id", it) } })
                            // The first unsuccessful action stops the task, and later pending rows
                            // are cancelled rather than left pending.
                            if (row.optString("status") != "succeeded") {
                                for (pending in task.steps.filter { it.optString("status") == "pending" }) pending.put("status", "cancelled").put("desc", "前一步未确认成功，后续步骤已取消。")
                                finishTask(task, "failed", result.text + "；已停止后续操作。")
                                return
                            }
                            continue
                        }
                        row.put("status", "running").put("desc", "正在读取")
                        // Reads that feed another planning round keep the task in thinking.
                        task.state = if (currentPlan.kind == "continue") "thinking" else "running"
                        submitStep(task, row)
                        // A new place search drops the shared candidates first, so a stale list
                        // cannot be used if the search fails.
                        if (call.tool == "search_places") resetPlaces()
                        // Only legacy plans cap reads by the remaining budget. Other reads rely on
                        // the whole-task timeout.
                        val result = if (currentPlan.kind == "legacy") withTimeout(remainingBudget(started)) { tools.readTool(call, planCatalog) } else tools.readTool(call, planCatalog)
                        ensureCurrent(task)
                        if (!checkMemorySignature(task)) return
                        recordToolResult(task, row, result)
                        emitState(task, "读取结果已返回")
                        task.observations.add(JSONObject().put("tool", call.tool).put("outcome", result.outcome).put("text", CatalogFormatter.truncate(result.text, 600))
                            .also { observation -> call.sceneId?.let { observation.put("scene_id", it) } })
                        if (row.optString("status") == "succeeded") {
                            // At most three places are kept on the task. They become shared
                            // candidates only when finishTask completes with a native report.
                            if (call.tool == "search_places") { task.placeCandidates = result.places.take(3).toList(); task.placesReadAt = clock() }
                            if (call.tool in setOf("list_saved_scenes", "search_saved_scenes")) {
                                val listed = result.catalog ?: if (call.tool == "list_saved_scenes") planCatalog else null
                                // A listing replaces the shown list and clears both selection and
                                // place candidates. A search that returns no catalog leaves the
                                // list unchanged.
                                if (listed != null) { resetPlaces(); task.displayed = listed.copy(scenes = CatalogFormatter.pickScenes(listed)); task.selected = null }
                            }
                            // Later rounds plan against the returned catalog. Rows of the current
                            // round keep using planCatalog.
                            result.catalog?.let { catalog = it; task.catalog = it }
                            if (call.tool == "describe_saved_scene") task.selected = call.sceneId
                        }
                        if (row.optString("status") != "succeeded") {
                            for (pending in task.steps.filter { it.optString("status") == "pending" }) pending.put("status", "cancelled").put("desc", "前一步未确认成功，后续步骤已取消。")
                            finishTask(task, "failed", "前一步未成功，已停止后续任务；实际结果见下方。")
                            return
                        }
                    }
                    // A proposal is committed to memory and then published. The worker returns
                    // here, and executeWithTimeout waits for the click.
                    if (task.writes.isNotEmpty()) {
                        task.state = "proposal"
                        task.proposalAt = clock()
                        val text = "请核对这次要做的操作：" + task.writes.joinToString("；") { it.row.optString("name") } + "。"
                        if (!commitAnswer(task, text)) return
                        emitState(task, text)
                        return
                    }
                    // Without writes or a continue, the outcome is completed only if every step
                    // row, earlier rounds included, succeeded.
                    if (currentPlan.kind != "continue") {
                        val allSucceeded = task.steps.all { it.optString("status") == "succeeded" }
                        finishTask(task, if (allSucceeded) "completed" else "failed",
                            if (allSucceeded) "任务处理完毕；结果见下方。" else "部分信息不可用或尚未确认；实际结果见下方。")
                        return
                    }
                    task.state = "thinking"
                    attempt += 1
                    plan = null
                }
            }
        }
        // Reached only by the local memory answer and the bare navigation clarification; every
        // other path returns earlier.
        finishTask(task, "completed", answer)
    }

    // A changed token discards memory, places and the task's shown list before recording the new
    // token as the task's signature.
    private fun syncMemoryToken(task: Task): String { val current = tools.currentMemoryToken(); val previous = memoryToken; if (previous != null && previous != current) { resetPlaces(); memory.reset(); task.displayed = null; task.selected = null }; memoryToken = current; task.memorySignature = current; return current }
    // A mismatch cancels the task through cancelTask, which also resets dialog memory. Callers
    // must return when this gives false.
    internal fun checkMemorySignature(task: Task): Boolean { val current = tools.currentMemoryToken(); if (current == task.memorySignature) return true; resetPlaces(); memoryToken = current; task.displayed = null; task.selected = null; cancelTask(task, "记忆或表达风格已更新，请重新发起任务。"); return false }

    // Runs the confirmed writes in order, each with its planned catalog revision. It stops at the
    // first write that does not succeed.
    private suspend fun executeProposal(task: Task) {
        for (item in task.writes) { ensureCurrent(task); if (!checkMemorySignature(task)) return; submitStep(task, item.row)
            val result = tools.executeConfirmed(item.call, item.catalog.revision, item.row.getString("call_id"), task.id, task.requestId)
            ensureCurrent(task)
            recordToolResult(task, item.row, result)
            if (item.row.optString("status") != "succeeded") { finishTask(task, "failed", result.text + "；已停止后续操作。"); return }
        }
        finishTask(task, "completed", "任务处理完毕；结果见下方。")
    }

    // Throwing CancellationException routes a retired worker into the handlers that skip finishing
    // a task no longer current.
    internal suspend fun ensureCurrent(task: Task) {
        coroutineContext.ensureActive()
        if (!isCurrent(task)) throw CancellationException("retired task")
    }

    // When called from inside the worker, the worker's own job is cancelled too. Its catch handler
    // then sees a terminal state and stays silent.
    private fun cancelTask(task: Task, text: String) { resetPlaces(); memory.reset(); task.nativeReport = false; task.state = "cancelled"; task.job?.cancel()
        if (!task.endSession) { task.endSession = true; logEvent(task, EventKind.END) }
        cancelPendingSteps(task, text); emitState(task, text) }

    // Carries the previously shown scenes into the catalog only when the query contains a
    // reference word. Without remembered grounding, the task's shown list and selection are
    // cleared.
    private fun SuperAiCatalog.withFollowUpGroundingIfNeeded(task: Task): SuperAiCatalog {
        memory.expireStale(clock()); val grounding = memory.catalog ?: run { task.displayed = null; task.selected = null; return this }
        if (listOf("这个", "那个", "刚才", "刚刚", "上面", "前面", "第", "换", "它", "这两个", "那两个").none { task.query.contains(it) }) return this
        // Scenes without a fingerprint are only trusted while the catalog version is unchanged.
        val carried = grounding.scenes.filter { it.fingerprint.isNotBlank() || grounding.revision == revision }
        val merged = (carried + scenes).distinctBy { it.id }
        // Previous scenes come first, so on an id clash the remembered copy wins. The list is
        // capped at 24, and a context that is not valid JSON is replaced by an empty object.
        return copy(scenes = merged.take(24), context = runCatching { JSONObject(context) }.getOrElse { JSONObject() }.put("grounded_previous_count", carried.size).toString())
    }
    private fun isCurrent(task: Task) = activeTask === task && task.state !in terminalStates
    private fun resetPlaces() { placeCandidates = emptyList(); placesReadAt = -1L }
    // Example: started at 1000 and now at 16000 leaves 5000 ms. After 20 seconds it is 0, so the
    // next withTimeout times out at once.
    private fun remainingBudget(started: Long) = (20_000L - (clock() - started)).coerceAtLeast(0L)
    // Only tasks created as clarification answers are checked. Their clarification must still be
    // pending.
    private fun checkFollowUp(task: Task) = if (!task.followsClarification || memory.hasPendingClarification(clock())) true else { finishTask(task, "failed", "之前的追问已过期，请重新说明完整需求；没有执行操作。"); false }

    internal fun finishTask(task: Task, outcome: String, summary: String) {
        // Any outcome other than cancelled first rechecks the memory signature. A mismatch cancels
        // the task instead.
        if (outcome != "cancelled" && !checkMemorySignature(task)) return
        if (outcome in setOf("failed", "cancelled")) cancelPendingSteps(task, summary)
        // Successful replies and clarifications publish their own text. Everything else publishes
        // a summary built from the step rows when one is available.
        task.state = outcome; val safeSummary = if (outcome != "failed" && task.kind in setOf("reply", "clarify")) null else NativeStepReport.buildSummary(outcome, JSONArray(task.steps))
        task.nativeReport = safeSummary != null
        // Only completed native results hand their place candidates to shared state for later
        // ordinal navigation.
        if (outcome == "completed" && safeSummary != null && task.placeCandidates.isNotEmpty()) { placeCandidates = task.placeCandidates; placesReadAt = task.placesReadAt }
        var persisted = summary
        if (safeSummary != null) persisted = safeSummary
        // Cancelled tasks and local memory answers are not recorded as turns. If committing fails,
        // commitAnswer has already cancelled and published the task.
        if (outcome != "cancelled" && task.source != "local_memory" && !commitAnswer(task, persisted)) return
        emitState(task, persisted)
    }
    // Submitted open steps become unconfirmed, and unsubmitted ones cancelled. Every closed step
    // then gets a RESULT entry once per call id, with submitted unconfirmed steps logged as
    // UNCONFIRMED.
    private fun cancelPendingSteps(task: Task, summary: String) { for (step in task.steps.filter { it.optString("status") in setOf("pending", "running") }) { val submitted = step.getBoolean("submitted"); step.put("status", if (submitted) "unconfirmed" else "cancelled").put("desc", if (submitted) NativeStepReport.sanitizeText(summary, 1_000) else "尚未提交，已停止后续步骤。") }; for (step in task.steps.filter { it.optString("status") !in setOf("pending", "running") }) logResult(task, step, "UNCONFIRMED".takeIf { step.optBoolean("submitted") && step.optString("status") == "unconfirmed" }) }
    // Records the turn only for the active task with an unchanged memory token. Step descriptions
    // are appended to the stored answer, and the shown list is taken back from memory.
    private fun commitAnswer(task: Task, summary: String): Boolean { if (activeTask !== task) return false; if (tools.currentMemoryToken() != task.memorySignature) { task.displayed = null; task.selected = null; cancelTask(task, "记忆或表达风格已更新，请重新发起任务。"); return false }
        val stepText = task.steps.joinToString("\n") { it.optString("desc") }
        memory.recordTurn(clock(), task.query, if (stepText.isNotEmpty()) summary + "\n" + stepText else summary, task.displayed, task.selected, task.kind, task.state); task.displayed = memory.catalog; return true }
    // revision rises on every publish. The ledger, steps and decision_token are included in full,
    // and the token only while the state is non-terminal.
    internal fun emitState(task: Task, summary: String) { if (activeTask !== task) return; if (task.state != task.emittedState || task.present != task.emittedPresent) { logEvent(task, EventKind.STATE); task.emittedState = task.state; task.emittedPresent = task.present }; task.revision += 1
        publish(JSONObject().put("task_id", task.id).put("request_id", task.requestId).put("conversation_id", task.conversationId).put("doa", task.doa).put("sound_area_mode", task.soundAreaMode).put("sound_area_scope","conversation").put("microphone_control_verified", false).put("should_end_session", task.endSession).put("thinking_phase", if (task.fastDone && task.steps.isNotEmpty()) "SLOW" else "FAST").put("agent_ledger", eventLog.toJson()).put("sound_area_direction", directionName(task.doa)).put("state", task.state).put("revision", task.revision).put("result_kind", if (task.nativeReport) "native_result" else task.kind).put("present", task.present).put("task_created_elapsed_ms", task.created).put("question", task.query).put("answer", CatalogFormatter.truncate(summary,4_000)).put("planner_source", task.source).put("upstream_ai_verified", task.upstream).put("steps", JSONArray(task.steps)).also { json -> if (task.state !in terminalStates) json.put("decision_token", task.token); if (task.nativeReport) json.put("report_source", "native_step_ledger_v1") }) }

    // A step can be submitted only once. A second call fails the check, and the worker reports
    // that as a tool failure.
    internal fun submitStep(task: Task, step: JSONObject) {
        check(!step.getBoolean("submitted")); step.put("submitted", true); logEvent(task, EventKind.CALL, step); emitState(task, "正在调用${step.getString("name")}")
    }
    // At most 32 action outcomes are stored, but action_count keeps the full count, so
    // deriveStatus can tell when the list was cut.
    internal fun recordToolResult(task: Task, step: JSONObject, result: SuperAiToolResult) {
        val status = NativeStepReport.sanitizeStatus(result.outcome); val reports = result.actionOutcomes.take(32).map(NativeStepReport::sanitizeOutcome)
        step.put("status", NativeStepReport.deriveStatus(step.getString("tool"), status, reports, result.actionOutcomes.size, result.failureReason)).put("desc", NativeStepReport.sanitizeText(result.text,1_000))
            .put("outcome", status).put("action_outcomes", JSONArray(reports)).put("action_count", result.actionOutcomes.size)
        result.failureReason?.let { reason -> step.put("failure_reason", reason.name) }; logResult(task, step)
    }
    // RESULT is logged once per call id. revision plus one matches the revision of the next
    // publish.
    private fun logResult(task: Task, step: JSONObject, confirmed: String? = null) { val id = step.getString("call_id"); if (task.settled.add(id)) eventLog.record(clock(), EventKind.RESULT, task.conversationId, task.id, task.requestId, 1L + task.revision, task.state, step, fallbackOutcome = confirmed) }
    private fun logEvent(task: Task, kind: EventKind, step: JSONObject? = null, action: String? = null) { eventLog.record(clock(), kind, task.conversationId, task.id, task.requestId, task.revision + 1L, task.state, step, action) }

    private fun logSoundArea(task: Task) = eventLog.record(clock(),EventKind.SOUND_AREA,task.conversationId,task.id,task.requestId,task.revision+1L,task.state,action="switch",doa=task.doa,areaMode=task.soundAreaMode,areaDirection=directionName(task.doa))

    // Maps the doa codes used above to side names; 0 and any other value give unknown.
    private fun directionName(doa: Int): String = when (doa) {
        1, 3 -> "left"
        2, 5 -> "right"
        4 -> "middle"
        else -> "unknown"
    }

    // A remembered scene still matches when id and enabled state agree and its fingerprint (or, without one, the catalog version) is unchanged.
    internal fun sameSelectionTarget(previous: SuperAiScene, current: SuperAiScene, previousVersion: Long, currentVersion: Long): Boolean {
        // Example: with no fingerprint, revisions 7 and 8 give false even though id and enabled
        // state agree.
        if (previous.id != current.id || previous.enabled != current.enabled) return false
        return if (previous.fingerprint.isBlank()) previousVersion == currentVersion else previous.fingerprint == current.fingerprint
    }

    // Any tool not listed is labelled as running a scene, using the name looked up by sceneId.
    private fun describeStep(input: SuperAiCall, grounding: SuperAiCatalog): String = when(input.tool){
        "create_scene"->"创建并启用场景"; "edit_scene"->"修改场景：${describeTarget(input,grounding)}"
        "list_saved_scenes"->"读取已保存场景"; "search_saved_scenes"->"搜索场景：${CatalogFormatter.truncate(input.query ?: "", 60)}"
        "describe_saved_scene"->"解释场景：${describeTarget(input,grounding)}"; "inspect_camera"->"单次拍摄识别"
        "control_vehicle"->"车辆：${describeControl(input.command, input)}"; "read_vehicle_state"->"读取车况（只读）"
        "plan_route"->"查询路线（不启动导航）"; "start_navigation"->"发起导航请求"
        "read_weather"->"读取实时天气"; "read_air_quality"->"读取空气质量"
        "search_places"->"搜索地点：${CatalogFormatter.truncate(input.query ?: "", 60)}"; "control_media"->"媒体：${describeControl(input.command, input)}"
        "read_assistant_status"->"读取助手状态（缓存）"; else->"运行场景：${describeTarget(input,grounding)}"
    }
    // An id not found in the catalog gives an empty name.
    private fun describeTarget(input: SuperAiCall, grounding: SuperAiCatalog): String = CatalogFormatter.truncate(grounding.scenes.firstOrNull { it.id == input.sceneId }?.name ?: "",100)
    // Set commands embed input.args in the text. Any unknown command gets the
    // unsupported-operation label.
    private fun describeControl(command: String?, input: SuperAiCall): String = when(command){
        "climate_on"->"打开空调"; "climate_off"->"关闭空调"
        "temp_driver_up"->"主驾温度调高"; "temp_driver_down"->"主驾温度调低"
        "temp_passenger_up"->"副驾温度调高"; "temp_passenger_down"->"副驾温度调低"
        "temp_driver_set"->"主驾温度${input.args}度"; "temp_passenger_set"->"副驾温度${input.args}度"
        "temp_sync_on"->"打开温度同步"; "temp_sync_off"->"关闭温度同步"
        "fan_up"->"风速调高"; "fan_down"->"风速调低"
        "fan_set"->"风速${input.args}"; "fan_face"->"吹脸"
        "fan_feet"->"吹脚"; "fan_face_feet"->"吹脸吹脚"
        "fan_window"->"吹窗"; "auto_on"->"自动空调"
        "ac_on"->"打开AC"; "ac_off"->"关闭AC"
        "max_cool"->"极速降温"; "max_heat"->"极速升温"
        "recirc_on"->"内循环"; "recirc_off"->"外循环"
        "headlight_low"->"近光灯"; "headlight_position"->"示廓灯"
        "headlight_auto"->"自动大灯"; "headlight_off"->"关闭大灯"
        "windows_half"->"车窗半开"; "windows_close"->"关闭车窗"
        "driver_window_close"->"关闭主驾车窗"; "passenger_window_close"->"关闭副驾车窗"
        "hazard_on"->"打开双闪"; "hazard_off"->"关闭双闪"
        "resume"->"继续播放"; "pause"->"暂停"
        "next"->"下一首"; "previous"->"上一首"
        "volume_up"->"调高音量"; "volume_down"->"调低音量"
        else->"不支持的操作"
    }
}
