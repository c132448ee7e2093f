/*
 * Captures everything needed to start playback in one slot and, when the MediaPlayer reports it is
 * prepared, hands those values plus the prepared player to PlaybackController.forwardPlay.
 */
package com.lanvevio.jiplus;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

public final class PreparedCallback implements MediaPlayer.OnPreparedListener {
    public final PlaybackController playbackOwner;
    public final int slot;
    public final AudioFunctions.ChannelSetting source;
    public final AudioRouteManager.AudioRoute callback;
    public final AudioAttributes audioAttributes;
    public final MediaPlayer mediaPlayer;
    public final float volume;
    public final ActionNames.AudioEntry completion;
    public final PlaybackController.TalkListener handler;
    public final long startTime;

    /**
     * Stores the arguments unchanged under differing field names: source holds the channel
     * setting, callback the audio route, completion the audio entry and handler the talk listener,
     * which matters when matching forwardPlay's argument order.
     */
    public PreparedCallback(PlaybackController owner, int slot,
            AudioFunctions.ChannelSetting channelSetting, AudioRouteManager.AudioRoute audioDevice,
            AudioAttributes audioAttributes, MediaPlayer mediaPlayer, float volume,
            ActionNames.AudioEntry audioEntry, PlaybackController.TalkListener talkListener, long startTime) {
        this.playbackOwner = owner;
        this.slot = slot;
        this.source = channelSetting;
        this.callback = audioDevice;
        this.audioAttributes = audioAttributes;
        this.mediaPlayer = mediaPlayer;
        this.volume = volume;
        this.completion = audioEntry;
        this.handler = talkListener;
        this.startTime = startTime;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer preparedPlayer) {
        // The player stored at construction and the player passed to this callback are forwarded
        // as two separate arguments.
        PlaybackController.forwardPlay(this.playbackOwner, this.slot, this.source, this.callback, this.audioAttributes, this.mediaPlayer, this.volume, this.completion, this.handler, this.startTime, preparedPlayer);
    }
}
