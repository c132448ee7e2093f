/*
 * Drives LogSink against Robolectric's TextToSpeech shadow. Before the engine reports init, a
 * trial returns a please-wait message. After onInit(SUCCESS) and a main-looper idle, speakNow is
 * heard only while DeviceRepository's voice-announce setting is on, and trialSpeak still speaks
 * with it off and names the current audio channel. A second test pins how channel names map to
 * AudioAttributes usages, including the numeric evcc:N form and the rejection of a number it does
 * not accept.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioAttributes;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** TTS announcements: LogSink speaks directly or synthesises to a file; the announce switch and channels. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAnnouncementTest {
    /**
     * Either shadow record counts, because LogSink may speak directly or synthesise to a file.
     * Each record keeps only the last text, so an earlier utterance is no longer found.
     */
    private static boolean heard(TextToSpeech tts, String text) {
        return text.equals(shadowOf(tts).getLastSpokenText()) || text.equals(shadowOf(tts).getLastSynthesizeToFileText());
    }

    @Test
    public void speaksWhenTheSwitchIsOnAndTrialsAlways() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> log = new ArrayList<>();
        LogSink sink = new LogSink(app, log::add);
        // Read right after the LogSink constructor, so this is the engine that sink created.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("语音引擎还在启动，请稍后再点一次", sink.trialSpeak());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        // A separate DeviceRepository on the same application. The two speakNow calls below show
        // that the sink reads the switch at speak time, not once at construction.
        DeviceRepository settings = new DeviceRepository(app);
        settings.setVoiceAnnounce(true);
        sink.speakNow("前方路口左转");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.toString(), heard(tts, "前方路口左转"));

        settings.setVoiceAnnounce(false);
        sink.speakNow("不应播报");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!heard(tts, "不应播报"));
        assertEquals("正在试听（播报开关当前是关，试听仍会出声）", sink.trialSpeak());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard(tts, "吉+ 语音播报试听，当前通道" + settings.getVoiceAudioUsageLabel()));

        // release must shut the engine down; the last assertion checks that on the shadow.
        LogSink.stopAll();
        sink.release();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void channelNamesMapToUsages() {
        assertEquals(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, LogSink.toAudioUsage("navigation"));
        assertEquals(AudioAttributes.USAGE_MEDIA, LogSink.toAudioUsage(null));
        // "evcc:12" passes through as usage 12, while "evcc:7" is refused below, so not every
        // number after the prefix is accepted.
        assertEquals(12, LogSink.toAudioUsage("evcc:12"));
        try {
            LogSink.toAudioUsage("evcc:7");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("音频通道无效", expected.getMessage());
        }
    }
}
