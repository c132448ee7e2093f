/*
 * Checks the speech settings kept per function card and per scene in a repository built on the
 * Robolectric application. A card's voice, utterance, mode and text are saved and read back, with
 * the utterance trimmed. Other car keys keep the default, and an empty car key is refused. Scene
 * voices go through saveScene, loadSceneVoice and describeVoice. The Settings2 constructor throws
 * on a multi-line sentence or a blank custom text, while an unknown voice quietly becomes DEFAULT.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Per-card announcement settings: what is saved is read back; invalid text is refused. */
@RunWith(RobolectricTestRunner.class)
public class SpeechPrefsTest {
    @Test
    public void cardAndSceneSettingsRoundTrip() {
        DeviceRepository repository = new DeviceRepository(RuntimeEnvironment.getApplication());
        // Before anything is saved, reading a card falls back to SpeechPrefs.DEFAULT for its
        // voice.
        assertEquals(SpeechPrefs.DEFAULT, SpeechPrefs.readCard(repository, "lynk-08", "fn-1").voice);
        // The utterance is passed with leading and trailing spaces so the read-back can show that
        // they are trimmed before storing.
        assertTrue(SpeechPrefs.saveCard(repository, "lynk-08", "fn-1",
                new SpeechPrefs.Settings2("on", "  车窗已关好 ", "custom", "已执行")));
        SpeechPrefs.Settings2 card = SpeechPrefs.readCard(repository, "lynk-08", "fn-1");
        assertEquals("on", card.voice);
        assertEquals("车窗已关好", card.utterance);
        assertEquals("已执行", card.text);
        // Another car keeps its own settings; an empty key is never stored.
        assertEquals(SpeechPrefs.DEFAULT, SpeechPrefs.readCard(repository, "lynk-07", "fn-1").voice);
        assertFalse(SpeechPrefs.saveCard(repository, "", "fn-1", SpeechPrefs.Settings2.defaults()));

        assertTrue(SpeechPrefs.saveScene(repository, "lynk-08", "rule-1", "on"));
        // saveScene reports success for "on", yet the voice loaded back is DEFAULT, while "result"
        // in the next save is kept and described as 仅播场景结果.
        assertEquals(SpeechPrefs.DEFAULT, SpeechPrefs.loadSceneVoice(repository, "lynk-08", "rule-1"));
        assertTrue(SpeechPrefs.saveScene(repository, "lynk-08", "rule-1", "result"));
        assertEquals("仅播场景结果", SpeechPrefs.describeVoice(SpeechPrefs.loadSceneVoice(repository, "lynk-08", "rule-1")));
    }

    @Test
    public void invalidSentencesAreRefused() {
        try {
            // A line break makes the utterance invalid even though it is short; the message states
            // the single-line, 0 to 40 character rule.
            new SpeechPrefs.Settings2("on", "第一行\n第二行", "default", "");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("请填写 0～40 个字的单行短句", expected.getMessage());
        }
        try {
            // With the "custom" mode the success text must not be blank, and three spaces count as
            // blank.
            new SpeechPrefs.Settings2("on", "", "custom", "   ");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("请填写成功提示文字", expected.getMessage());
        }
        // Unknown voice and mode values do not throw: the voice falls back to DEFAULT.
        assertEquals(SpeechPrefs.DEFAULT, new SpeechPrefs.Settings2("loud", "", "x", "").voice);
    }
}
