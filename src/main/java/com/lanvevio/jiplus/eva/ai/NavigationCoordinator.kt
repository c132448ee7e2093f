/*
 * Turns a navigation tool call into a single map handoff: each via stop and the destination are
 * resolved to exactly one place, then sent with a freshly read origin. Checks run in order (stop
 * words, candidate freshness, location, per-stop search, duplicate coordinates, fresh origin,
 * freshness again), and any early exit returns an unconfirmed result. Validation failures throw
 * and become a failed result, while cancellation is rethrown. A shared companion shifts
 * coordinates inside a fixed bounding box and formats them as bracketed longitude-latitude labels
 * for the handoff.
 */
package com.lanvevio.jiplus.eva.ai

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Resolves the stops of a navigation intent to single places and hands them,
 * together with a fresh origin fix, to the map.
 *
 * Ambiguous, stale or failed handoffs return an unconfirmed or failed result
 * instead of a request.
 */
internal class NavigationCoordinator(
    private val locate: () -> SuperAiPublicReads.Position?,
    private val resolve: suspend (String) -> List<Place>,
    private val clock: () -> Long,
    private val send: suspend (Handoff) -> HandoffStatus,
) {
    suspend fun navigate(
        intent: SuperAiCall,
        selection: PlaceSelection? = null,
        mapRequest: SuperAiNavigationCorrelation? = null,
    ): SuperAiToolResult { return try {
        // A call for another tool, or one with a null query, throws here and ends as the generic
        // failed result.
        val destination = requireNotNull(intent.takeIf { it.tool == TOOL_NAME }?.query)
        require(intent.via.size <= 2)
        val stops = intent.via + destination
        // Checked before any search, so a bare word such as a home or office alias never reaches
        // the resolver.
        if (stops.any { it in ambiguousStops }) return unconfirmed(MESSAGE_AMBIGUOUS)
        currentCoroutineContext().ensureActive()
        if (!selection.isFresh(clock)) return unconfirmed(MESSAGE_STALE)
        locate() ?: return unconfirmed(MESSAGE_NO_LOCATION)
        // A `return` inside this lambda exits `navigate` itself, because `mapIndexed` is inline,
        // so one unresolved stop stops the remaining searches.
        val resolved = stops.mapIndexed { index, stop ->
            require(
                stop.isNotBlank() &&
                    stop.length <= MAX_STOP_LENGTH &&
                    stop.none(Character::isISOControl),
            )
            // Space out consecutive searches.
            if (index > 0) delay(ZH_SEARCH_INTERVAL_MS)
            currentCoroutineContext().ensureActive()
            // Index `via.size` is the destination, because it is appended last. With two via
            // stops, index 2 uses the selected place instead of a search.
            val places = if (index == intent.via.size && selection != null) {
                listOf(selection.place)
            } else {
                resolve(stop)
            }
            currentCoroutineContext().ensureActive()
            // Both zero and several matches count as ambiguous. Only a single match continues.
            if (places.size != 1) {
                return unconfirmed("地点“${CatalogFormatter.truncate(stop, MAX_DISPLAY_LENGTH)}”没有唯一匹配，请补充城市和完整名称；未提交导航。")
            }
            places.single().also {
                CoordinateCodec.validate(it.latitude, it.longitude)
                require(it.name.isNotBlank())
            }
        }
        // Two stops with identical coordinates throw and produce the failed result. For example, a
        // via stop equal to the destination.
        require(resolved.map { it.latitude to it.longitude }.distinct().size == resolved.size)
        val freshStart = locate() ?: return unconfirmed("起点定位已失效，未提交导航。")
        CoordinateCodec.validate(freshStart.latitude, freshStart.longitude)
        // Re-check cancellation and candidate freshness right before the handoff.
        currentCoroutineContext().ensureActive()
        if (!selection.isFresh(clock)) return unconfirmed(MESSAGE_STALE)
        val route = mapRequest?.let {
            NavigationRequest.build(it, freshStart, resolved, clock())
        }
        val handoff = Handoff(
            origin = freshStart,
            stops = resolved,
            selectionObservedAt = selection?.observedAt,
            request = route,
        )
        // Every status maps to a result. Only REQUESTED reports success, and even that claims only
        // submission, not route calculation.
        when (send(handoff)) {
            HandoffStatus.REQUESTED -> SuperAiToolResult(
                "REQUESTED",
                "已向地图提交${resolved.joinToString("→") { CatalogFormatter.truncate(it.name, MAX_DISPLAY_LENGTH) }}的导航请求；尚未确认算路或开始引导，请查看地图。",
                actionOutcomes = listOf("REQUESTED"),
            )
            HandoffStatus.STALE -> unconfirmed("提交前定位或地点候选已失效，未提交导航。")
            HandoffStatus.MISSING -> SuperAiToolResult("FAILED", "没有找到支持此导航协议的地图入口，未提交导航。")
            HandoffStatus.DENIED -> SuperAiToolResult("FAILED", "地图拒绝了导航请求，未确认开始引导。")
            HandoffStatus.REJECTED -> SuperAiToolResult("FAILED", "导航请求已被本地重复或替换保护拒绝。")
        }
    } catch (error: CancellationException) {
        // Cancellation from `ensureActive` or `delay` must propagate and not be turned into a
        // FAILED result by the catch below.
        throw error
    } catch (error: Exception) {
        SuperAiToolResult("FAILED", MESSAGE_FAILED)
    } }

    data class Handoff(
        val origin: SuperAiPublicReads.Position,
        val stops: List<Place>,
        val selectionObservedAt: Long? = null,
        val request: NavigationRequest? = null,
    ) {
        val originLabel: String get() = format2(origin.latitude, origin.longitude)
        val intermediateStopsLabel: String
            get() = stops.dropLast(1).joinToString(",", "[", "]") {
                format2(it.latitude, it.longitude)
            }
        /**
         * `last()` requires at least one stop; `navigate` always supplies the destination.
         */
        val lastStopLabel: String
            get() = stops.last().let { format2(it.latitude, it.longitude) }
    }

    enum class HandoffStatus { REQUESTED, MISSING, DENIED, STALE, REJECTED }

    companion object CoordinateCodec {
        private fun format2(latitude: Double, longitude: Double): String {
            val point = wgs84ToGcj02(latitude, longitude)
            // `wgs84ToGcj02` returns latitude first, so `second` then `first` prints longitude
            // before latitude, with seven decimals.
            return String.format(Locale.ROOT, "[%.7f,%.7f]", point.second, point.first)
        }

        private fun validate(latitude: Double, longitude: Double) = require(
            latitude.isFinite() && latitude in -90.0..90.0 &&
                longitude.isFinite() && longitude in -180.0..180.0,
        )

        /**
         * Input outside the valid latitude and longitude ranges throws. Points outside the box
         * below are returned unchanged, e.g. latitude 48.85, longitude 2.35.
         */
        fun wgs84ToGcj02(latitude: Double, longitude: Double): Pair<Double, Double> {
            validate(latitude, longitude)
            // Only points inside this bounding box are shifted.
            if (longitude !in 72.004..137.8347 || latitude !in 0.8293..55.8271) {
                return latitude to longitude
            }
            // The offsets are polynomial and sine terms of the distance from longitude 105 and
            // latitude 35.
            val x = longitude - 105.0
            val y = latitude - 35.0
            val dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y +
                0.1 * x * y + 0.2 * kotlin.math.sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
                (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
            val dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y +
                0.1 * kotlin.math.sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
                (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
            val radian = latitude / 180.0 * PI
            // `magic` depends only on latitude and scales both offsets. The longitude offset is
            // also divided by the cosine of latitude.
            val magic = 1.0 - 0.00669342162296594323 * sin(radian)
                .pow(2)
            val root = kotlin.math.sqrt(magic)
            return latitude + dLat * 180.0 /
                (((6_335_552.717000426) / (magic * root)) * PI) to
                longitude + dLng * 180.0 /
                ((6_378_245.0 / root) * kotlin.math.cos(radian) * PI)
        }

        private val ambiguousStops = setOf("家", "公司", "我家", "我的家", "我的公司")
        private const val TOOL_NAME = "start_navigation"
        private const val MESSAGE_STALE = "地点候选已过期，请重新搜索；未提交导航。"
        private const val MESSAGE_NO_LOCATION = "没有取得新鲜、准确的起点定位，未提交导航。"
        private const val MESSAGE_AMBIGUOUS =
            "尚未读取地图中收藏的家或公司地址，请提供城市和完整地点；未提交导航。"
        private const val MESSAGE_FAILED = "导航请求未完成，没有确认开始引导。"
        private const val ZH_SEARCH_INTERVAL_MS = 1_100L
        private const val CANDIDATE_FRESHNESS_MS = 120_000L
        private const val MAX_DISPLAY_LENGTH: Int = 75
        private const val MAX_STOP_LENGTH: Int = 100
    }
    private fun unconfirmed(message: String): SuperAiToolResult =
        SuperAiToolResult("UNCONFIRMED", message)
    private fun PlaceSelection?.isFresh(clock: () -> Long): Boolean =
        this?.let { clock() - it.observedAt in 0L until CANDIDATE_FRESHNESS_MS } ?: true
}
