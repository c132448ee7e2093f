/*
 * Each test feeds 16-bit little-endian PCM through PcmResampler, which converts it to 48 kHz mono
 * and hands samples to a FrameSink. The sink applies its gain, packs samples into 960-byte frames
 * and passes each full frame to a consumer: either a list or PcmStreamClient.writeFrame, which
 * sends it to the SayPcmStandIn socket. A sink must be finished after the last write so that a
 * partial frame is flushed, and checkComplete is called after writing to catch a trailing partial
 * sample. Construction rejects unsupported rates, and connect turns the receiver's busy or
 * unsupported reply into an IOException.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.like.say.SayPcmStandIn;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Resampling to 48 kHz mono, framing with gain, and the Say socket that takes the stream. */
public class AudioStreamTest {
    /**
     * Writes the samples in the order given, so stereo input is interleaved left and right.
     * Flipping leaves position 0 and limit at the byte count, for example 6 bytes for three
     * samples, ready for the resampler to read.
     */
    private static ByteBuffer pcm(int channels, short... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) buffer.putShort(sample);
        buffer.flip();
        return buffer;
    }

    /** Collects what the sink sends, sample by sample. */
    private static List<Short> collect(List<byte[]> frames) {
        List<Short> out = new ArrayList<>();
        for (byte[] frame : frames)
            for (int i = 0; i < frame.length; i += 2) out.add((short) ((frame[i] & 0xff) | (frame[i + 1] << 8)));
        return out;
    }

    @Test
    public void upsamplesByLinearInterpolationAndDownmixes() throws IOException {
        List<byte[]> frames = new ArrayList<>();
        FrameSink sink = new FrameSink(frames::add, 1f);
        // 24 kHz mono: every input sample gives two outputs, the second halfway to the next.
        PcmResampler mono = new PcmResampler(24_000, 1);
        mono.write(pcm(1, (short) 0, (short) 100, (short) 200), sink);
        sink.finish();
        List<Short> out = collect(frames);
        // Three inputs at half the output rate give the five interpolated values 0, 50, 100, 150,
        // 200 before finish pads the frame.
        assertEquals(List.of((short) 0, (short) 50, (short) 100, (short) 150, (short) 200), out.subList(0, 5));
        // One frame is 960 bytes, so 480 samples; finish fills the rest of the partial frame,
        // giving exactly one frame.
        assertEquals(960 / 2, out.size());

        // 48 kHz stereo passes through at the same rate, left and right averaged.
        frames.clear();
        FrameSink stereoSink = new FrameSink(frames::add, 1f);
        new PcmResampler(48_000, 2).write(pcm(2, (short) 1000, (short) 3000, (short) -400, (short) 400), stereoSink);
        stereoSink.finish();
        // Each stereo pair becomes one sample: (1000 + 3000) / 2 = 2000 and (-400 + 400) / 2 = 0.
        assertEquals(List.of((short) 2000, (short) 0), collect(frames).subList(0, 2));
    }

    @Test
    public void rejectsPartialFramesAndBadFormats() throws IOException {
        PcmResampler stereo = new PcmResampler(44_100, 2);
        // Three shorts on two channels are one and a half sample frames, which leaves a half frame
        // behind for checkComplete to reject.
        stereo.write(pcm(2, (short) 1, (short) 2, (short) 3), new FrameSink(frame -> {}, 1f));
        try {
            stereo.checkComplete();
            fail();
        } catch (IOException expected) {
            assertEquals("音频末尾包含不完整采样，已停止", expected.getMessage());
        }
        try {
            // A 4 kHz rate is refused in the constructor, before any audio is written.
            new PcmResampler(4_000, 1);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("不支持的音频采样格式", expected.getMessage());
        }
    }

    @Test
    public void gainSaturatesAndFramesAre960Bytes() throws IOException {
        List<byte[]> frames = new ArrayList<>();
        FrameSink sink = new FrameSink(frames::add, 2f);
        // 480 samples fill exactly one frame, so it is emitted without calling finish.
        for (int i = 0; i < 480; i++) sink.writeSample((short) 20_000);
        assertEquals(1, frames.size());
        assertEquals(960, frames.get(0).length);
        // With gain 2, 20000 becomes 40000, which is clipped to 32767 instead of wrapping.
        assertEquals((short) 32_767, (short) collect(frames).get(0));
        sink.writeSample((short) -100);
        sink.finish();
        assertEquals(2, frames.size());
        // Index 480 is the first sample of the second frame: -100 × 2 = -200, and finish pads the
        // rest with zeros.
        assertEquals(List.of((short) -200, (short) 0), collect(frames).subList(480, 482));
    }

    @Test
    public void streamsFramesToTheSaySocket() throws Exception {
        try (SayPcmStandIn say = new SayPcmStandIn(0); PcmStreamClient client = new PcmStreamClient(say.port())) {
            client.connect();
            FrameSink sink = new FrameSink(client::writeFrame, 0.5f);
            PcmResampler resampler = new PcmResampler(48_000, 1);
            short[] tone = new short[480 * 3];
            // 1440 samples at 48 kHz pass straight through to exactly three frames, and gain 0.5
            // halves ±8000 to ±4000.
            for (int i = 0; i < tone.length; i++) tone[i] = (short) (i % 2 == 0 ? 8000 : -8000);
            resampler.write(pcm(1, tone), sink);
            sink.finish();
            // awaitFrames returns false if three frames have not arrived within its 2000 limit.
            assertTrue(say.awaitFrames(3, 2000));
            assertEquals("SAY1say", say.lastHello());
            assertEquals(3 * PcmStreamClient.FRAME_SIZE, say.bytes());
            assertArrayEquals(new short[]{4000, -4000}, java.util.Arrays.copyOf(say.samples(), 2));
        }
    }

    @Test
    public void busyAndUnsupportedReceiversAreRefused() throws Exception {
        try (SayPcmStandIn say = new SayPcmStandIn(0)) {
            say.setReply('B');
            try (PcmStreamClient client = new PcmStreamClient(say.port())) {
                client.connect();
                fail();
            } catch (IOException busy) {
                assertEquals("Say 车外输出被占用，请结束其他播放或喊话后重试", busy.getMessage());
                assertEquals(3, say.handshakes());
            }
            say.setReply('E');
            try (PcmStreamClient client = new PcmStreamClient(say.port())) {
                client.connect();
                fail();
            } catch (IOException unsupported) {
                assertEquals("Say 不支持当前推流协议，请更新 Say 后重试", unsupported.getMessage());
            }
        }
    }
}
