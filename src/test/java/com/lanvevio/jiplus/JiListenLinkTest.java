package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.lanvevio.jilisten.playback.PlaybackServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The JiListen link (AutomationSession): requests are answered or refused before anything reaches
 * JiListen. A JiListen whose signer is not the official one is refused (the identity check stays
 * in force), so the stand-in never gets a command.
 */
@RunWith(RobolectricTestRunner.class)
public class JiListenLinkTest {
    private Application app;
    private final String[] error = new String[1];
    private final Bundle[] state = new Bundle[1];

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void send(AutomationSession session, String command) {
        session.send(command, null, (result, message) -> error[0] = message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelledOrMissingPeerAnswersAtOnce() {
        send(new AutomationSession(app, () -> false, null), "state");
        assertEquals("操作已取消", error[0]);
        AutomationSession session = new AutomationSession(app, () -> true, s -> state[0] = s);
        send(session, "playlists");
        assertEquals("未安装吉听，请先安装并打开吉听", error[0]);
        assertEquals("未安装吉听，请先安装并打开吉听", state[0].getString("message"));
        // A closed session refuses later requests with the error that closed it.
        send(session, "state");
        assertEquals("未安装吉听，请先安装并打开吉听", error[0]);
    }

    /** A JiListen installed under its package name but not signed by JiListen's signer, its playback service the stand-in. */
    static PlaybackServiceStandIn installUnofficialJiListen(Application app) {
        PackageInfo jilisten = new PackageInfo();
        jilisten.packageName = SignatureVerifier.getTargetPackageName();
        jilisten.applicationInfo = new ApplicationInfo();
        jilisten.applicationInfo.packageName = jilisten.packageName;
        shadowOf(app.getPackageManager()).installPackage(jilisten);
        PlaybackServiceStandIn standIn = new PlaybackServiceStandIn();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(jilisten.packageName, "com.lanvevio.jilisten.playback.PlaybackService"), standIn.binder());
        return standIn;
    }

    @Test
    public void unofficialJiListenIsRefused() {
        PlaybackServiceStandIn standIn = installUnofficialJiListen(app);
        send(new AutomationSession(app, () -> true, null), "state");
        assertEquals("请安装官方吉听版本后再试", error[0]);
        assertTrue(standIn.commands.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theQuietSessionEndsAndRunsItsActionOnceWhenJiListenIsAbsent() {
        java.util.List<String> said = new java.util.ArrayList<>();
        int[] ran = {0};
        Timer quiet = new Timer(app, () -> true, said::add);
        quiet.startWith(() -> ran[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        // The link's failure arrives first as a state without "version", which ends the session.
        assertTrue(said.isEmpty());
        assertEquals(1, ran[0]);
        assertTrue(!quiet.isOpen());
        quiet.close();
        assertEquals(1, ran[0]);
    }
}
