/*
 * Turns a user utterance into an inspect_camera SuperAiCall, or null when it cannot. parse first
 * rejects raw input that is too long or holds control characters, backslashes or Unicode line or
 * paragraph separators. It then tries the strict photo-command pattern, which captures a direction
 * and a question. Anything else falls to parseImplicit, which needs a shooting or inspect-style
 * opening, no match of negationRegex or unsupportedRegex, and exactly one resolved direction.
 */
package com.lanvevio.jiplus.eva.ai

object CameraQueryParser {
    private val photoCommandRegex = Regex(
        """^(?:请帮我|帮我|请)?拍一张(前方|后方|左侧|右侧)照片[，,](.+)$"""
    )
    private val negationRegex = Regex(
        """(?:不要|别|不用|不必|无需|不准|禁止|取消|停止|暂停)(?:再|继续)?(?:帮我)?(?:拍|看|瞧|瞅|观察|识别|分析)|如果|假如|假设|只解释|只查询"""
    )
    /**
     * A text can match several words: one containing 正前方 also contains 前方. That is harmless
     * because both map to front, and only differing values count as a conflict.
     */
    private val positionSynonyms = listOf(
        "正前方" to "front", "前方" to "front", "前面" to "front",
        "前边" to "front", "车头前" to "front",
        "后方" to "rear", "后面" to "rear", "后边" to "rear", "车尾" to "rear",
        "左侧" to "left", "左边" to "left", "左面" to "left",
        "右侧" to "right", "右边" to "right", "右面" to "right"
    )
    private val surroundWords = listOf("周围", "四周", "车外", "外面")
    private val shootRegex = Regex(
        """^(?:请|麻烦)?(?:帮我|给我|我想)?(?:现在)?""" +
            """(?:看(?:看|一眼|一下|下)?|瞧(?:瞧|一眼|一下)?|瞅(?:瞅|一眼|一下)?|观察(?:一下|下)?|拍摄|拍(?:一张|张))"""
    )
    /**
     * Built from the escaped position and surround words, so a query that opens with one of them
     * and is followed by a what-is phrase counts as an inspect request.
     */
    private val inspectQueryRegex = Regex(
        "^(?:${(positionSynonyms.map { it.first } + surroundWords).joinToString("|") { Regex.escape(it) }})" +
            """(?:现在)?(?:有什么|有啥|有没有|是什么|是啥)"""
    )
    private val unsupportedRegex = Regex(
        """(?:摄像头|相机|拍照|看世界).*(?:功能|作用|原理|用法|教程|怎么|如何|能否|是否|支持|可以|会不会)"""
    )

    // Free-form request: needs exactly one camera direction, or a surroundings word (defaults to front).
    private fun parseImplicit(text: String): SuperAiCall? {
        if (
            text.isEmpty() ||
            text.length > 400 ||
            negationRegex.containsMatchIn(text) ||
            unsupportedRegex.containsMatchIn(text) ||
            (!shootRegex.containsMatchIn(text) && !inspectQueryRegex.containsMatchIn(text))
        ) return null
        var position: String? = null
        for ((word, value) in positionSynonyms) {
            if (!text.contains(word)) continue
            // Two different directions, for example 左侧 and 右边 (left and right), are ambiguous, so
            // the result is null rather than a guess.
            if (position != null && position != value) return null
            position = value
        }
        if (position == null && surroundWords.any(text::contains)) position = "front"
        return position?.let {
            SuperAiCall(
                tool = "inspect_camera",
                query = text,
                camera = it
            )
        }
    }

    fun parse(query: String): SuperAiCall? {
        // The check runs on the untrimmed query, so even a trailing newline rejects it; the 600
        // limit is on raw text, while the question limits below are 400.
        if (query.length > 600 || query.any { it.isISOControl() || it == '\\' || it == '\u2028' || it == '\u2029' }) return null
        val text = query.trim()
        val match = photoCommandRegex.matchEntire(text) ?: return parseImplicit(text)
        val question = match.groupValues[2].trim()
        // The strict path never reaches parseImplicit, so the length and negation checks are
        // repeated here on the captured question.
        if (question.isBlank() || question.length > 400 || question.any(Char::isISOControl) || negationRegex.containsMatchIn(question)) return null
        // first cannot throw, because group 1 only matches 前方, 后方, 左侧 or 右侧, and each appears
        // exactly as a key.
        val camera = positionSynonyms.first { it.first == match.groupValues[1] }.second
        return SuperAiCall(
            tool = "inspect_camera",
            query = question,
            camera = camera
        )
    }
}
