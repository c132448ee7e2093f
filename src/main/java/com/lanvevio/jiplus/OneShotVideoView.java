/*
 * Plays one bundled raw video once, muted, on the view's own surface, and keeps the view hidden
 * while not playing. play() records a request and shows the view, and startPlayback runs from both
 * play() and onSurfaceTextureAvailable. It proceeds only once a request and a valid surface both
 * exist, so either order works. Completion, a player error or a setup exception all clear the
 * flags, hide the view and notify the listener. stopPlayback hides without notifying, and release
 * also frees the player and surface.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

final class OneShotVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    interface PlaybackListener {
        void onPlaybackFinished();
    }

    private final PlaybackListener listener;
    private Surface surface;
    private MediaPlayer player;
    /**
     * Set by play() and cleared when playback starts or ends, so a surface that arrives later
     * starts playback only if it is still wanted.
     */
    private boolean playRequested;
    private boolean playing;

    OneShotVideoView(Context context, PlaybackListener listener) {
        super(context);
        this.listener = listener;
        setOpaque(true);
        setSurfaceTextureListener(this);
        setVisibility(INVISIBLE);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new texture replaces any old Surface wrapper, which is released first.
        if (surface != null) {
            surface.release();
        }
        surface = new Surface(surfaceTexture);
        startPlayback();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        stopPlayback();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    boolean isPlaying() {
        return playing;
    }

    void play() {
        playRequested = true;
        setVisibility(VISIBLE);
        startPlayback();
    }

    void stopPlayback() {
        playRequested = false;
        playing = false;
        if (player != null) {
            // stop and reset can throw in some player states; the failures are ignored so the view
            // still gets hidden. reset leaves the player reusable by startPlayback.
            try {
                player.stop();
            } catch (RuntimeException ignored) {
            }
            try {
                player.reset();
            } catch (RuntimeException ignored) {
            }
        }
        setVisibility(INVISIBLE);
    }

    void release() {
        stopPlayback();
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException ignored) {
            }
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private void startPlayback() {
        if (!playRequested || surface == null || !surface.isValid()) {
            return;
        }
        try {
            if (player == null) {
                player = new MediaPlayer();
            } else {
                // A reused player must be reset to the idle state before a new data source can be
                // set.
                player.reset();
            }
            player.setDataSource(ResourceLoader.getInstance(getContext())
                    .getResourceFile(R.raw.play_iron_sky).getAbsolutePath());
            player.setSurface(surface);
            player.setLooping(false);
            // Zero volume on both channels plays the video silently.
            player.setVolume(0f, 0f);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playing = false;
                    playRequested = false;
                    setVisibility(INVISIBLE);
                    if (listener != null) {
                        listener.onPlaybackFinished();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    playing = false;
                    playRequested = false;
                    setVisibility(INVISIBLE);
                    if (listener != null) {
                        listener.onPlaybackFinished();
                    }
                    return true;
                }
            });
            // prepare blocks until the file is ready; the request is cleared only after start
            // succeeds.
            player.prepare();
            player.start();
            playRequested = false;
            playing = true;
        } catch (Exception exception) {
            playing = false;
            playRequested = false;
            setVisibility(INVISIBLE);
            if (listener != null) {
                listener.onPlaybackFinished();
            }
        }
    }
}
