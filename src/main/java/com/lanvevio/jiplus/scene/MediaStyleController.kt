/*
 * Tracks the current music style and turns changes in media play state into EVA scene mappings.
 * resolveMediaEvent compares the old and new playing flags. A start gives the style's start scene
 * followed by its playing scene, and a stop gives its end scene. A track change while playing
 * first advances to the next style. currentStyle is shared by every method, and
 * onMediaStateChanged and nextStyle change it through the same locked paths.
 */
package com.lanvevio.jiplus.scene

/**
 * 媒体播放风格：跳舞、萨克斯、倾听、架子鼓、唱歌。
 */
object MediaStyleController {

    @Volatile
    private var currentStyle: MusicStyle = MusicStyle.DANCE

    fun getCurrentStyle(): MusicStyle = currentStyle

    @Synchronized
    fun setStyle(style: MusicStyle = MusicStyle.DANCE) {
        currentStyle = style
    }

    @Synchronized
    fun resolveMediaEvent(
        wasPlaying: Boolean,
        isPlaying: Boolean,
        trackChanged: Boolean = false,
        forceStyle: MusicStyle? = null
    ): MediaEvaPlayMapping? {
        // A forced style replaces currentStyle before the event is judged and stays in place even
        // when the call returns null.
        if (forceStyle != null) currentStyle = forceStyle

        // When the playing state is unchanged and there is no track change, the result is null.
        return when {
            !wasPlaying && isPlaying -> MediaEvaPlayMapping(
                labelZh = "媒体开始播放",
                sceneType = currentStyle.startScene(),
                followUpSceneType = currentStyle.playingScene()
            )
            wasPlaying && !isPlaying -> MediaEvaPlayMapping(
                labelZh = "媒体停止播放",
                sceneType = currentStyle.endScene(),
                followUpSceneType = null
            )
            wasPlaying && isPlaying && trackChanged -> {
                // Each track change advances the style, and the mapping uses the new style.
                currentStyle = currentStyle.next()
                MediaEvaPlayMapping(
                    labelZh = "媒体切歌",
                    sceneType = currentStyle.startScene(),
                    followUpSceneType = currentStyle.playingScene()
                )
            }
            else -> null
        }
    }

    @Synchronized
    fun onMediaStateChanged(
        wasPlaying: Boolean,
        isPlaying: Boolean,
        nextStyle: MusicStyle = currentStyle
    ): MediaEvaPlayMapping? {
        // nextStyle defaults to currentStyle, so a call without it never changes the style, and
        // track changes are never reported through this path.
        return resolveMediaEvent(wasPlaying, isPlaying, false, nextStyle)
    }

    @Synchronized
    fun nextStyle(): MusicStyle {
        currentStyle = currentStyle.next()
        return currentStyle
    }

    /**
     * Builds a mapping with no follow-up scene for the given style, or the current one by default,
     * without changing any state.
     */
    fun createPlayingResult(style: MusicStyle = currentStyle): MediaEvaPlayMapping {
        return MediaEvaPlayMapping(
            labelZh = "媒体播放中",
            sceneType = style.playingScene(),
            followUpSceneType = null
        )
    }

    /** 可选的媒体风格列表 */
    val styles = listOf(
        MusicStyle.DANCE,
        MusicStyle.SAXOPHONE,
        MusicStyle.LISTEN,
        MusicStyle.DRUM,
        MusicStyle.SING
    )
    /**
     * Returns the same list as styles.
     */
    val allStyles: List<MusicStyle> get() = styles
    const val enabled = true
}
