/*
 * Tracks the system's active media sessions and runs a callback when a playing session switches to
 * a different track. start registers for session-list changes on the given handler and processes
 * the current list. Each list change drops all metadata callbacks and registers fresh ones on the
 * new controllers. Descriptions built from media id, title and artist are kept per session token,
 * and a change from one non-empty description to a different non-empty one during playback
 * triggers onTrackChanged. release unregisters everything and turns later callbacks into no-ops.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Watches active media sessions for changed non-empty metadata while the session is playing. */
final class MediaSessionWatcher {
    private final Handler handler;
    private final Runnable onTrackChanged;
    private final MediaSessionManager sessionManager;
    /**
     * Callbacks are kept per controller so they can be unregistered when the session list changes
     * or on release.
     */
    private final Map<MediaController, MediaController.Callback> callbacks = new HashMap<>();
    /**
     * Keyed by session token, so a session's last description carries over across list changes
     * while the session stays active.
     */
    private final Map<MediaSession.Token, String> titles = new HashMap<>();
    private final MediaSessionManager.OnActiveSessionsChangedListener sessionsListener =
            this::onActiveSessionsChanged;
    /**
     * Once set, list changes and metadata callbacks are ignored.
     */
    private boolean released;

    MediaSessionWatcher(Context context, Handler handler, Runnable onTrackChanged) {
        sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        this.handler = handler;
        this.onTrackChanged = onTrackChanged;
    }

    void start() {
        if (sessionManager == null) {
            return;
        }
        // Reading active sessions without a listener component throws SecurityException when the
        // app lacks the needed access; the watcher then releases itself and stays inactive.
        try {
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, null, handler);
            onActiveSessionsChanged(sessionManager.getActiveSessions(null));
        } catch (SecurityException ex) {
            release();
        }
    }

    void release() {
        released = true;
        if (sessionManager != null) {
            try {
                sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            } catch (Exception ignored) {
            }
        }
        for (Map.Entry<MediaController, MediaController.Callback> entry : callbacks.entrySet())
            entry.getKey().unregisterCallback(entry.getValue());
        callbacks.clear();
        titles.clear();
    }

    private void onActiveSessionsChanged(List<MediaController> controllers) {
        if (released) {
            return;
        }
        for (Map.Entry<MediaController, MediaController.Callback> entry : callbacks.entrySet())
            entry.getKey().unregisterCallback(entry.getValue());
        callbacks.clear();

        List<MediaController> activeControllers = controllers == null ? Collections.emptyList() : controllers;
        Set<MediaSession.Token> activeTokens = new HashSet<>();
        for (MediaController controller : activeControllers) {
            activeTokens.add(controller.getSessionToken());
            // First sight of a controller only records its description, so a session appearing or
            // a list refresh never counts as a track change.
            checkTrackChange(controller, false);
            MediaController.Callback callback = new MediaController.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadata metadata) {
                    if (!released) {
                        checkTrackChange(controller, true);
                    }
                }
            };
            callbacks.put(controller, callback);
            controller.registerCallback(callback, handler);
        }
        // Forgets descriptions of sessions that are no longer active.
        titles.keySet().retainAll(activeTokens);
    }

    private void checkTrackChange(MediaController controller, boolean wasPresent) {
        String title = describeMetadata(controller.getMetadata()).trim();
        // The new description is stored before the checks, so a paused session still updates its
        // baseline; e.g. a switch from Song A to Song B fires only while PLAYING, and a change to
        // or from an empty description never fires.
        String previous = titles.put(controller.getSessionToken(), title);
        PlaybackState state = controller.getPlaybackState();
        if (wasPresent && previous != null && !previous.isEmpty() && !title.isEmpty()
                && !previous.equals(title) && state != null
                && state.getState() == PlaybackState.STATE_PLAYING) {
            onTrackChanged.run();
        }
    }

    /**
     * Joins media id, title and artist with newlines and uses empty strings for missing fields;
     * null metadata gives an empty string, and metadata with none of the three fields also trims
     * to empty.
     */
    static String describeMetadata(MediaMetadata metadata) {
        if (metadata == null) return "";
        String id = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        return (id == null ? "" : id) + "\n" + (title == null ? "" : title) + "\n" + (artist == null ? "" : artist);
    }
}
