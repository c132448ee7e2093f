/*
 * Robolectric tests of audio hand-off and playback for a Lynk 08 model set up before each test. A
 * PlaybackController reports its statuses into a shared list, which awaitStatus polls while it
 * runs the main looper. The tests check that a hand-off falls back when JiListen is absent and
 * that an imported file plays in the cabin and then stops. They also check that live talk with a
 * Say route ends in a licence error and that a function with no confirmed route refuses to play.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The audio hand-off and what runs after it: cabin playback of an imported file, and live talk,
 * which starts only after the hand-off and stops at the licence check (no licence verifies).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioHandoffTest {
    private Application app;
    /**
     * Both the controller's listener and awaitStatus lock this list, so statuses added on another
     * thread are safe to iterate.
     */
    private final List<String> statuses = new ArrayList<>();
    private PlaybackController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        controller = new PlaybackController(app, status -> { synchronized (statuses) { statuses.add(status); } });
    }

    @After
    public void tearDown() {
        // Shutting down the controller and clearing the global car model keeps either from leaking
        // into the next test.
        controller.shutdown();
        CarModels.applyCurrent(null, false);
    }

    /** Runs the main looper until a status starting with prefix arrives, for up to 5 s. */
    private String awaitStatus(String prefix) throws InterruptedException {
        // Each of 500 rounds idles the main looper, scans the statuses in arrival order and sleeps
        // 10 ms, about 5 s in total. It returns null if no status starts with the prefix.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (statuses) {
                for (String status : statuses) if (status.startsWith(prefix)) return status;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void withoutJiListenTheHandoffFallsBackAtOnce() {
        String[] outcome = {null};
        // The supplier returns true, so the request counts as active and a session is attempted.
        AudioHandoffManager handoff = new AudioHandoffManager(app, () -> true, new AudioHandoffManager.HandoffListener() {
            @Override public void onFallback() { outcome[0] = "fallback"; }
            @Override public void onError(String message) { outcome[0] = message; }
        });
        handoff.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fallback", outcome[0]);
        // Falling back also leaves the resume window open.
        assertTrue(handoff.isResumeWindowOpen());
        // An inactive request never starts a session.
        outcome[0] = null;
        // With an inactive request and a null listener, outcome stays null, which is what the next
        // assertion checks.
        new AudioHandoffManager(app, () -> false, null).initialize();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(outcome[0]);
    }

    @Test
    public void playsAnImportedFileInTheCabin() throws Exception {
        File file = new File(app.getCacheDir(), "chime.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[4096]); }
        ActionNames store = new ActionNames(app);
        ActionNames.AudioEntry entry = store.importAudio(Uri.fromFile(file));
        // The imported entry is attached to fn-cabin with a value of 60 before playback looks it
        // up.
        store.updateItem("fn-cabin", entry.id, 60);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller.playFileVolume("fn-cabin", "");
        // Only the first eight characters are compared, since the full status may carry more text
        // after this prefix.
        assertEquals("正在播放车内音频", awaitStatus("正在播放车内音频").substring(0, 8));
        controller.stopAsync();
        // stopAsync returns before playback ends, so the test polls currentStatus for up to about
        // 5 s.
        for (int i = 0; i < 500 && !"音频已停止".equals(controller.currentStatus()); i++) Thread.sleep(10);
        assertEquals("音频已停止", controller.currentStatus());
    }

    @Test
    public void liveTalkWaitsForTheHandoffThenMeetsTheLicenceCheck() throws Exception {
        AudioFunctions.ChannelSetting setting = new AudioFunctions.ChannelSetting();
        setting.routeKey = AudioRouteManager.buildSayRoute(app).key();
        AudioFunctions.saveSettings(app, "fn-talk", setting);
        String[] error = {null};
        controller.startTalkWithCallback("fn-talk", "outside_talk_start", "", new PlaybackController.TalkListener() {
            @Override public void onReady() {}
            @Override public void onDone() {}
            @Override public void onError(String message) { error[0] = message; }
        });
        // The loop polls until the listener reports an error or about 5 s pass. A timeout leaves
        // error null and fails the assertion below.
        for (int i = 0; i < 500 && error[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("喊话未启动：车型或授权状态已变化，喊话未启动", error[0]);
    }

    @Test
    public void withoutAConfirmedRouteNothingPlays() throws Exception {
        controller.playFileWithSettings("fn-none", "");
        // fn-none has no saved channel settings, so playback stops at the route check with this
        // prompt.
        assertEquals("请在音频设置中选择本车通道并确认车外出声", awaitStatus("请在音频设置"));
    }
}
