/*
 * Connects a host Port to a TaskCoordinator. submitText and resolveTask hand user text and
 * approval clicks to the engine, which calls back through the ToolHost object to read scene
 * catalogs, run tools and forward catalog snapshots. Tool calls become JSON requests sent with
 * port.sendRequest, and the calling coroutine suspends until the port's callback resumes it or the
 * call is cancelled. Most entry points are gated by checkReady, which needs the closed flag unset
 * and the port available. close stops the engine, sets closed, cancels the main-thread scope and
 * shuts the pool.
 */
package com.lanvevio.jiplus.eva.ai

import android.car.Car
import android.car.hardware.property.CarPropertyManager
import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

class ConversationController(
    private val context: Context,
    private val port: Port,
) : AutoCloseable {
    interface Port {
        fun now(): Long
        fun fetchJson(path: String): JSONObject
        fun answerQuery(query: String): String?
        fun sendRequest(payload: JSONObject, callback: ResultListener): Runnable
        fun forwardJson(path: String, payload: JSONObject): String?
        fun reportEvent(event: JSONObject)
        fun isListening(): Boolean
        fun getLocale(): String
        fun isAvailable(): Boolean
    }

    fun interface ResultListener {
        fun onResult(result: JSONObject)
    }

    /**
     * At most one worker, created on demand and retired after five idle seconds. The bounded queue
     * holds two tasks, so with one running and two waiting the pool rejects any further
     * submission.
     */
    private val executor = ThreadPoolExecutor(
        0,
        1,
        5,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(2),
    ) { newDaemonThread(it) }.asCoroutineDispatcher()
    /**
     * Engine coroutines run on the main thread, and the SupervisorJob keeps one failed child from
     * cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var closed = false
    private val sceneStore = SuperAiPublicReads(location = ::position)
    /**
     * Navigation planning uses the same position source and scene search. Its launch step
     * re-checks readiness, so a launch after close or while the port is unavailable throws instead
     * of starting.
     */
    private val planner = NavigationCoordinator(
        ::position,
        { query -> sceneStore.search(query) },
        port::now,
        { request ->
            checkReady()
            NavigationLauncher.launch(context, request, ::position)
        },
    )
    /**
     * The engine receives the main scope, the port's clock, the tool host below, a snapshot
     * forwarder that runs on the pool, and an event sink that drops events once closed or while
     * the port is unavailable.
     */
    private val engine = TaskCoordinator(
        scope,
        port::now,
        object : TaskCoordinator.ToolHost {
            override fun localAnswer(query: String): String? = port.answerQuery(query)

            override suspend fun searchCatalog(query: String): SuperAiCatalog = parseScenes(query)

            // The selected target is not passed on; only the call reaches the port.
            override suspend fun navigate(call: SuperAiCall, target: PlaceSelection?): SuperAiToolResult = execute(call)

            // The exterior-light check's gear, read from the car's property service; null when unreadable.
            override suspend fun lookupLabel(first: Int, second: Int): String? = runCatching {
                // A null from createCar becomes an exception, which runCatching turns into a null
                // result. The finally block releases the connection even when the read throws.
                val car = Car.createCar(context)!!
                try { (car.getCarManager(Car.PROPERTY_SERVICE) as CarPropertyManager).getIntProperty(first, second).toString() } finally { car.disconnect() }
            }.getOrNull()

            override fun currentMemoryToken(): String = port.getLocale()

            override suspend fun readAssistantStatus(): SuperAiToolResult = execute(SuperAiCall("read_assistant_status"))

            override suspend fun loadCatalog(): SuperAiCatalog = parseScenes("")

            // The controller's own execute carries the confirmation; this object's
            // execute(call, revision, reason) would drop it.
            override suspend fun executeConfirmed(
                call: SuperAiCall,
                revision: Long,
                requestId: String,
                confirmation: String,
                summary: String,
            ): SuperAiToolResult = this@ConversationController.execute(call, revision, confirmation)

            // The reason is not sent. The scene id travels inside a run_saved_scene call at the
            // given revision.
            override suspend fun runScene(sceneId: String, revision: Long, reason: String): SuperAiToolResult =
                execute(SuperAiCall("run_saved_scene", sceneId), revision)

            override suspend fun saveScene(call: SuperAiCall, catalog: SuperAiCatalog): SuperAiToolResult =
                execute(call, catalog.revision)

            override suspend fun inspectCamera(call: SuperAiCall): SuperAiToolResult = execute(call)

            // The four catalog reads go to the interface's default readTool. The weather,
            // air-quality, place and route tools are refused with a fixed message telling the user
            // to use the car's own apps. Any other tool is sent to the port at the catalog's
            // revision.
            override suspend fun readTool(call: SuperAiCall, catalog: SuperAiCatalog): SuperAiToolResult {
                if (setOf(
                        "list_saved_scenes",
                        "read_assistant_status",
                        "search_saved_scenes",
                        "describe_saved_scene",
                    ).contains(call.tool)
                ) {
                    return super.readTool(call, catalog)
                }
                if (setOf("read_weather", "read_air_quality", "search_places", "plan_route").contains(call.tool)) {
                    return SuperAiToolResult(
                        outcome = "FAILED",
                        text = "实时天气和路线查询暂未开放，请使用车机对应应用。",
                    )
                }
                return execute(call, catalog.revision)
            }

            override suspend fun execute(call: SuperAiCall, revision: Long, reason: String): SuperAiToolResult =
                execute(call, revision)

            // Fails locally without contacting the port; the target and correlation data are
            // ignored.
            override suspend fun startNavigation(
                call: SuperAiCall,
                target: PlaceSelection?,
                request: SuperAiNavigationCorrelation,
            ): SuperAiToolResult = SuperAiToolResult(
                outcome = "FAILED",
                text = "地点查询和地图导航暂未开放，请使用车机地图。",
            )
        },
        { name, catalog ->
            withContext(executor) {
                // Runs on the pool thread, so the blocking forwardJson call stays off the main
                // thread. Readiness is checked after the switch.
                checkReady()
                port.forwardJson(name, encodeSnapshot(catalog))
            }
        },
        { event -> if (!closed && port.isAvailable()) port.reportEvent(event) },
    )

    /**
     * Each submission gets a fresh random task id, and the priority is clamped to 0..5, so 9
     * becomes 5 and -2 becomes 0.
     */
    fun submitText(text: String, priority: Int) {
        checkReady()
        engine.startTask(UUID.randomUUID().toString(), text, priority.coerceIn(0, 5))
    }

    fun resolveTask(task: String, token: String, approve: Boolean) {
        checkReady()
        engine.handleClick(task, token, approve)
    }

    /**
     * After close, start and stop return without doing anything instead of throwing.
     */
    fun start() {
        if (closed) return
        engine.stopWaiting()
    }

    fun stop() {
        if (closed) return
        engine.reset()
    }

    /**
     * Repeat calls return at once. The engine is stopped before closed is set, so events it
     * reports while stopping still pass the event sink's closed check. Cancelling the scope then
     * cancels pending execute calls, which cancel their port requests.
     */
    override fun close() {
        if (closed) return
        engine.stop()
        closed = true
        scope.cancel()
        executor.close()
    }

    private fun checkReady() {
        check(!closed && port.isAvailable())
    }

    /**
     * A missing id, name, enabled, fingerprint, revision or total throws JSONException, while
     * summary may be absent. total is taken as sent and is not compared with the number of scenes.
     */
    private fun parseScenes(raw: String): SuperAiCatalog {
        checkReady()
        val root = port.fetchJson(raw)
        val array = root.getJSONArray("scenes")
        // More than 100 scenes throws IllegalArgumentException before any entry is parsed.
        require(array.length() <= 100)
        val scenes = (0 until array.length()).map { index ->
            array.getJSONObject(index)
        }.map { item ->
            SuperAiScene(
                id = item.getString("id"),
                name = item.getString("name"),
                enabled = item.getBoolean("enabled"),
                summary = item.optString("summary"),
                fingerprint = item.getString("fingerprint"),
            )
        }
        // Duplicate ids are rejected: ids a, b, a give 2 distinct out of 3, so require throws.
        require(scenes.map(SuperAiScene::id).distinct().size == scenes.size)
        return SuperAiCatalog(root.getLong("revision"), scenes, root.getInt("total"))
    }

    /**
     * The snapshot carries revision, context and each scene's id, name, enabled and summary.
     * Fingerprints are left out.
     */
    private fun encodeSnapshot(catalog: SuperAiCatalog): JSONObject {
        return JSONObject()
            .put("revision", catalog.revision)
            .put("context", catalog.context)
            .put("scenes", JSONArray(catalog.scenes.map { scene ->
                JSONObject()
                    .put("id", scene.id)
                    .put("name", scene.name)
                    .put("enabled", scene.enabled)
                    .put("summary", scene.summary)
            }))
    }

    /**
     * Returns null when the port is unavailable, when no enabled provider has a last fix, or when
     * anything in the lookup throws.
     */
    private fun position(): SuperAiPublicReads.Position? {
        if (!port.isAvailable()) return null
        return runCatching {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Each provider is read on its own, so one failing provider does not hide the others.
            // The fix with the latest elapsedRealtimeNanos wins, and the elvis return leaves
            // position itself with null.
            val location = manager.getProviders(true)
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.elapsedRealtimeNanos }
                ?: return null
            // Age is converted from nanoseconds to milliseconds, so a fix 2,500,000,000 ns old
            // gives 2500. Accuracy is passed only when the fix has one.
            SuperAiPublicReads.createPosition(
                location.latitude,
                location.longitude,
                (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L,
                location.takeIf { it.hasAccuracy() }?.accuracy,
            )
        }.getOrNull()
    }

    /**
     * As a daemon, the pool's worker does not keep the JVM from exiting.
     */
    private fun newDaemonThread(runnable: Runnable): Thread {
        return Thread(runnable, "eva-conversation").apply { isDaemon = true }
    }

    /**
     * Sends one tool call and suspends until the port answers. revision defaults to -1 and
     * confirmation to an empty value. org.json removes a key that is put with null, so null call
     * fields are left out of the request.
     */
    private suspend fun execute(call: SuperAiCall, revision: Long = -1L, confirmation: String = ""): SuperAiToolResult {
        checkReady()
        return suspendCancellableCoroutine { continuation ->
            val request = JSONObject()
                .put("tool", call.tool)
                .put("revision", revision)
                .put("scene_id", call.sceneId)
                .put("query", call.query)
                .put("command", call.command)
                .put("args", call.args)
                .put("place", call.place)
                .put("period", call.period)
                .put("signal", call.signal)
                .put("via", JSONArray(call.via))
                .put("camera", call.camera)
                .put("confirmation", confirmation)
            // The listener resumes only an active continuation, so a result arriving after
            // cancellation is dropped. A missing outcome reads as FAILED, and a missing text
            // becomes a fixed not-completed message.
            val cancelRequest = port.sendRequest(request) { result ->
                if (continuation.isActive) {
                    continuation.resume(
                        SuperAiToolResult(
                            outcome = result.optString("outcome", "FAILED"),
                            text = result.optString("text", "本次操作未完成"),
                        ),
                    )
                }
            }
            // The port's cancel action must run on the main thread.
            continuation.invokeOnCancellation {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    cancelRequest.run()
                } else {
                    Handler(Looper.getMainLooper()).post(cancelRequest)
                }
            }
        }
    }
}
