/*
 * Maps "jilisten:" action URIs to types, display titles and the extras Bundle that carries a
 * playlist id. ALL_URIS and TITLES are parallel arrays matched by index. Playlist URIs embed an
 * encoded id that playlistUri builds and playlistIdOf reads back.
 */
package com.lanvevio.jiplus;

import android.net.Uri;
import android.os.Bundle;

final class PlaybackUri {
    static final String PREFIX = "jilisten:";
    static final String CARD_URI = "jilisten:card";
    static final String PLAYLIST_PREFIX = "jilisten:playlist:";
    static final String SCENE_PLAYLIST_PREFIX = "jilisten:scene_playlist:";
    static final String QUIET_HOLD = "jilisten:quiet_hold";
    static final String QUIET_TOGGLE = "jilisten:quiet_toggle";
    /**
     * Must keep the same length and order as TITLES, because titleOf pairs the two arrays by
     * index.
     */
    static final String[] ALL_URIS = {
            CARD_URI, "jilisten:favorite", "jilisten:favorites", "jilisten:playlist", "jilisten:mode",
            "jilisten:lyrics", "jilisten:toggle", "jilisten:next", "jilisten:previous", QUIET_HOLD,
            QUIET_TOGGLE, "jilisten:scene_playlist", "jilisten:scene_restore", "jilisten:fade_stop",
            "jilisten:end_current", "jilisten:bookmark_add", "jilisten:bookmarks"
    };
    static final String[] TITLES = {
            "吉听音乐卡片", "吉听 · 收藏当前歌曲", "吉听 · 播放我喜欢的", "吉听 · 播放指定歌单",
            "吉听 · 切换播放模式", "吉听 · 开关桌面歌词", "吉听 · 播放/暂停", "吉听 · 下一首",
            "吉听 · 上一首", "吉听 · 按住暂时小声", "吉听 · 开关暂时小声", "吉听 · 临时播放歌单",
            "吉听 · 恢复原来的音乐", "吉听 · 柔和结束", "吉听 · 这首播完暂停", "吉听 · 记下歌曲时间",
            "吉听 · 歌曲时间书签"
    };

    /**
     * Expects a URI starting with PREFIX. Apart from the playlist forms, the type is the text
     * after the prefix, so "jilisten:next" gives "next", while favorites counts as a playlist.
     */
    static String typeOf(String uri) {
        if (uri.startsWith(SCENE_PLAYLIST_PREFIX)) return "scene_playlist";
        if (uri.startsWith(PLAYLIST_PREFIX) || "jilisten:favorites".equals(uri)) return "playlist";
        return uri.substring(PREFIX.length());
    }

    static String titleOf(String uri) {
        for (int index = 0; index < ALL_URIS.length; index++) {
            if (ALL_URIS[index].equals(uri)) return TITLES[index];
        }
        // Any URI not listed, such as "jilisten:playlist:abc", gets the specific-playlist title.
        return "吉听 · 播放指定歌单";
    }

    static boolean isKnown(String uri) {
        if (uri == null) return false;
        for (String known : ALL_URIS) {
            // The bare playlist entries are not usable alone; only prefixed forms that carry a
            // non-empty id count as known.
            if (known.equals(uri)) return !known.equals("jilisten:playlist") && !known.equals("jilisten:scene_playlist");
        }
        return (uri.startsWith(PLAYLIST_PREFIX) || uri.startsWith(SCENE_PLAYLIST_PREFIX)) && playlistIdOf(uri).length() > 0;
    }

    static Bundle bundleFor(String uri) {
        Bundle extras = new Bundle();
        String playlistId = null;
        if (uri.startsWith(PLAYLIST_PREFIX) || uri.startsWith(SCENE_PLAYLIST_PREFIX)) playlistId = playlistIdOf(uri);
        else if ("jilisten:favorites".equals(uri)) playlistId = "special:favorites";
        if (playlistId != null) extras.putString("playlist_id", playlistId);
        return extras;
    }

    static String playlistUri(String playlistId) {
        return PLAYLIST_PREFIX + Uri.encode(playlistId);
    }

    static String playlistIdOf(String uri) {
        // URIs over 512 characters, and decoded ids outside 1 to 128 characters, yield "", which
        // isKnown treats as unknown. For example, "jilisten:playlist:a%20b" decodes to "a b".
        if (uri == null || (!uri.startsWith(PLAYLIST_PREFIX) && !uri.startsWith(SCENE_PLAYLIST_PREFIX)) || uri.length() > 512) return "";
        int prefixLength = uri.startsWith(SCENE_PLAYLIST_PREFIX) ? SCENE_PLAYLIST_PREFIX.length() : PLAYLIST_PREFIX.length();
        String decoded = Uri.decode(uri.substring(prefixLength));
        return decoded.length() > 0 && decoded.length() <= 128 ? decoded : "";
    }
}
