/*
 * Checks how BroadcastPolicy turns action strings into broadcasts or refusals. installSay runs
 * before each test and registers a package named by BroadcastPolicy.PACKAGE_NAME, with an exported
 * receiver, in Robolectric's package manager. Each test then dispatches actions, reads the intents
 * the shadow application recorded, and compares the returned status text.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Say actions go out as broadcasts to Say's receiver, checked as sent; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SayBroadcastTest {
    private Application app;

    @Before
    public void installSay() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo say = new PackageInfo();
        say.packageName = BroadcastPolicy.PACKAGE_NAME;
        say.versionCode = 80;
        say.applicationInfo = new ApplicationInfo();
        say.applicationInfo.packageName = say.packageName;
        say.applicationInfo.enabled = true;
        // The package and its receiver must both be registered for the explicit component in the
        // intents to resolve.
        shadowOf(app.getPackageManager()).installPackage(say);
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = say.packageName;
        receiver.name = "com.like.say.VoiceBroadcast";
        receiver.exported = true;
        receiver.enabled = true;
        receiver.applicationInfo = say.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest recorded intent; if nothing was sent, get(-1) throws
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void ttsAndAudioAreSentToSaysReceiver() {
        // Spaces around the text after the prefix are trimmed before it goes into the value extra.
        assertEquals("已请求 Say 文字播报", BroadcastPolicy.dispatchAction(app, "say-tts:  前方请注意  "));
        Intent tts = lastBroadcast();
        assertEquals("com.like.say.action.TTS", tts.getAction());
        assertEquals(new ComponentName("com.like.say", "com.like.say.VoiceBroadcast"), tts.getComponent());
        assertEquals("前方请注意", tts.getStringExtra("value"));

        // The audio id is passed unchanged in the value extra of a PLAY_BUILTIN broadcast.
        BroadcastPolicy.dispatchAction(app, "say-audio:s-0123456789ab");
        assertEquals("com.like.say.action.PLAY_BUILTIN", lastBroadcast().getAction());
        assertEquals("s-0123456789ab", lastBroadcast().getStringExtra("value"));
    }

    @Test
    public void talkActionsFollowTheirRules() {
        // Counting the intents first proves that the two refused actions below send nothing.
        int before = shadowOf(app).getBroadcastIntents().size();
        assertEquals("请从功能中心或按键开始 Say 喊话", BroadcastPolicy.dispatchAction(app, "say-background-start:"));
        assertEquals(BroadcastPolicy.LEGACY_NOTICE, BroadcastPolicy.dispatchAction(app, "say-start-talk:1"));
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());
        // A start request goes out once; the matching stop then sends STOP_TALK.
        long token = BroadcastPolicy.requestIdOf("key|talk");
        // A token derived from a key string is tracked, so the start and stop calls below accept
        // it.
        assertTrue(BroadcastPolicy.isTrackedRequest(token));
        assertEquals("已请求 Say 开始喊话", BroadcastPolicy.startTalkRequest(app, token));
        assertEquals("com.like.say.action.START_TALK", lastBroadcast().getAction());
        // Starting a second time with the same token returns the cancelled message, not the
        // started one.
        assertEquals("Say 喊话请求已取消", BroadcastPolicy.startTalkRequest(app, token));
        assertEquals("已请求 Say 停止喊话", BroadcastPolicy.requestBackgroundStop(app));
        assertEquals("com.like.say.action.STOP_TALK", lastBroadcast().getAction());
    }

    @Test
    public void valuesAreCheckedBeforeSending() {
        // Blank text and an id like x are refused with a message; a valid value returns an empty
        // string.
        assertEquals("请填写 1～100 个字的 Say 播报内容", BroadcastPolicy.checkAvailability(app, "say-tts:   "));
        assertEquals("请填写 Say 中显示的音频编号", BroadcastPolicy.checkAvailability(app, "say-audio:x"));
        assertEquals("", BroadcastPolicy.checkAvailability(app, "say-tts:你好"));
        // The request code depends on the audio id: 11 for 1 and 12 for s-0123456789ab.
        assertEquals(11, BroadcastPolicy.requestCodeOf("say-audio:1"));
        assertEquals(12, BroadcastPolicy.requestCodeOf("say-audio:s-0123456789ab"));
    }
}
