package com.lanvevio.jiplus.scene

/**
 * 媒体播放风格：跳舞、萨克斯、倾听、架子鼓、唱歌。
 */
object MediaStyleController {

    @Volatile
    private var currentStyle: MediaStyle = MediaStyle.DANCE

    fun getCurrentStyle(): MediaStyle = currentStyle

    @Synchronized
    fun setStyle(style: MediaStyle = MediaStyle.DANCE) {
        currentStyle = style
    }

    /**
     * A non-null forceStyle replaces the style for later calls too, before the transition is
     * evaluated. No state change, or staying stopped, gives null.
     */
    @Synchronized
    fun resolveMediaEvent(
        wasPlaying: Boolean,
        isPlaying: Boolean,
        trackChanged: Boolean = false,
        forceStyle: MediaStyle? = null
    ): MediaEvaPlayMapping? {
        if (forceStyle != null) currentStyle = forceStyle

        return when {
            !wasPlaying && isPlaying -> MediaEvaPlayMapping(
                label = "媒体开始播放",
                sceneType = currentStyle.startScene,
                reverseScene = currentStyle.playingScene
            )
            wasPlaying && !isPlaying -> MediaEvaPlayMapping(
                label = "媒体停止播放",
                sceneType = currentStyle.endScene,
                reverseScene = null
            )
            // A track change counts only while playing before and after. It advances the style
            // before the start scene is chosen.
            wasPlaying && isPlaying && trackChanged -> {
                currentStyle = currentStyle.next()
                MediaEvaPlayMapping(
                    label = "媒体切歌",
                    sceneType = currentStyle.startScene,
                    reverseScene = currentStyle.playingScene
                )
            }
            else -> null
        }
    }

    @Synchronized
    fun onMediaStateChanged(
        wasPlaying: Boolean,
        isPlaying: Boolean,
        nextStyle: MediaStyle = currentStyle
    ): MediaEvaPlayMapping? {
        // The default nextStyle passes currentStyle as forceStyle, so the style stays the same.
        // trackChanged is false, so the style never advances here.
        return resolveMediaEvent(wasPlaying, isPlaying, false, nextStyle)
    }

    @Synchronized
    fun nextStyle(): MediaStyle {
        currentStyle = currentStyle.next()
        return currentStyle
    }

    /**
     * Does not change currentStyle.
     */
    fun createPlayingResult(style: MediaStyle = currentStyle): MediaEvaPlayMapping {
        return MediaEvaPlayMapping(
            label = "媒体播放中",
            sceneType = style.playingScene,
            reverseScene = null
        )
    }

    /** 可选的媒体风格列表 */
    val styles = listOf(
        MediaStyle.DANCE,
        MediaStyle.SAXOPHONE,
        MediaStyle.LISTEN,
        MediaStyle.DRUM,
        MediaStyle.SING
    )
    /**
     * Returns the same list instance as styles.
     */
    val allStyles: List<MediaStyle> get() = styles
    const val enabled = true
}
