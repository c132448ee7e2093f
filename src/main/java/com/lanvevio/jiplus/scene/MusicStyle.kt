/*
 * Enumerates music styles and moves between them, either in sequence or at random, using the lists
 * held by MediaStyleController. It also maps each style to its start, playing and end scene types.
 */
package com.lanvevio.jiplus.scene

import kotlin.random.Random

enum class MusicStyle {
    DANCE,
    SAXOPHONE,
    LISTEN,
    DRUM,
    SING;

    fun next(): MusicStyle {
        val list = MediaStyleController.styles
        // Indexes MediaStyleController.styles by this enum's ordinal plus one, not by this style's
        // position in that list. An index past the end wraps to the first entry: SING has ordinal
        // 4, so a five-entry list returns styles.first(). An empty list makes first() throw.
        val i = ordinal + 1
        return if (i in list.indices) list[i] else MediaStyleController.styles.first()
    }

    /** 随机挑选非当前风格，无其他可选时从整个池中挑选。 */
    fun pickOther(random: Random = Random.Default, pool: List<MusicStyle> = MediaStyleController.allStyles): MusicStyle {
        // A pool that is empty makes random throw; a pool holding only this style returns this
        // style.
        val candidates = pool.filter { it != this }
        return (candidates.ifEmpty { pool }).random(random)
    }

    fun startScene(): SceneType = when (this) {
        DANCE -> SceneType.MUSIC_DANCE_START
        SAXOPHONE -> SceneType.MUSIC_SAXOPHONE_START
        LISTEN -> SceneType.MUSIC_LISTEN_START
        DRUM -> SceneType.MUSIC_DRUM_START
        SING -> SceneType.MUSIC_SING_START
    }

    fun playingScene(): SceneType = when (this) {
        DANCE -> SceneType.MUSIC_DANCE_PLAYING
        SAXOPHONE -> SceneType.MUSIC_SAXOPHONE_PLAYING
        LISTEN -> SceneType.MUSIC_LISTEN_PLAYING
        DRUM -> SceneType.MUSIC_DRUM_PLAYING
        SING -> SceneType.MUSIC_SING_PLAYING
    }

    fun endScene(): SceneType = when (this) {
        DANCE -> SceneType.MUSIC_DANCE_END
        SAXOPHONE -> SceneType.MUSIC_SAXOPHONE_END
        LISTEN -> SceneType.MUSIC_LISTEN_END
        DRUM -> SceneType.MUSIC_DRUM_END
        SING -> SceneType.MUSIC_SING_END
    }
}
