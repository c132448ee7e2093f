// Stand-in for the head unit's audio output under android.media.AudioTrack: a Robolectric shadow that takes 16-bit PCM written as shorts (Robolectric's own shadow takes only bytes) and keeps each clip with its loop and play state.
package android.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every track that was written to is kept in {@link #CLIPS} in order: the samples it got, whether
 * it loops (a loop count of -1) and whether it is still playing (stop or release ends it). Active
 * with {@code @Config(shadows = AudioTrackStandIn.class)}.
 */
@Implements(AudioTrack.class)
public class AudioTrackStandIn extends ShadowAudioTrack {
    /** One written track. */
    public static final class Clip {
        public final short[] samples;
        public volatile boolean looping, playing;

        Clip(short[] samples) {
            this.samples = samples;
        }
    }

    public static final List<Clip> CLIPS = new CopyOnWriteArrayList<>();
    @RealObject private AudioTrack track;
    private Clip clip;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        clip = new Clip(Arrays.copyOfRange(data, offset, offset + size));
        CLIPS.add(clip);
        return size;
    }

    @Implementation
    protected int native_set_loop(int start, int end, int count) {
        if (clip != null) clip.looping = count == -1;
        return AudioTrack.SUCCESS;
    }

    @Override @Implementation
    protected void play() {
        super.play();
        if (clip != null) clip.playing = true;
    }

    @Implementation
    protected void native_stop() {
        if (clip != null) clip.playing = false;
    }

    @Implementation
    protected void native_release() {
        if (clip != null) clip.playing = false;
    }
}
