/*
 * The ADB command path is checked below the UI. AdbPair validates a card's options JSON and builds
 * an Intent or an am command. CarTaskRunner answers without sending while no licence verifies, and
 * ShellExecutor.runAsRoot runs through an executor that the tests can swap for a fixed reply.
 * Tests that need adbd start an AdbdStandIn through localSession or directly, and the @After hook
 * closes it.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.android.adbd.AdbdStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ADB command cards, the one-at-a-time runner's gate, root execution and closing an app. */
@RunWith(RobolectricTestRunner.class)
public class AdbCommandsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private AdbdStandIn adbd;

    @After public void stop() throws Exception { if (adbd != null) adbd.close(); }

    private AdbSession localSession() throws Exception {
        adbd = new AdbdStandIn(AdbdStandIn.Mode.PLAIN, folder.newFolder());
        AdbPrefs.saveAdbPort(context, adbd.port());
        AdbSession session = new AdbSession(context, true, key -> "");
        session.connect(AdbKeyStore.loadOrCreate(context), () -> { });
        return session;
    }

    @Test public void cardKindsAndRoutesAreChecked() {
        // Each case passes one bad option set to the AdbPair constructor and compares the
        // IllegalArgumentException message; refusal returns the empty string when the options are
        // accepted.
        assertEquals("Shell 指令请选择本机 ADB / EVCC 或本机 Root",
                refusal("ls", "{\"kind\":\"shell\",\"route\":\"app\"}"));
        assertEquals("此执行方式仅用于 Shell 指令",
                refusal("a.b.C", "{\"kind\":\"broadcast\",\"route\":\"local\"}"));
        assertEquals("动作名称只填一个 Action；完整命令请选择 Shell 指令",
                refusal("am start x", "{\"kind\":\"activity\",\"route\":\"auto\"}"));
        assertEquals("Flags 请填 32 位十进制整数或 0x 开头的十六进制数",
                refusal("a.b.C", "{\"kind\":\"broadcast\",\"flags\":\"0xZZ\"}"));
        assertEquals("第 1 项附加参数：值与类型不匹配", refusal("a.b.C",
                "{\"kind\":\"broadcast\",\"extras\":[{\"name\":\"n\",\"type\":\"int\",\"value\":\"x\"}]}"));
    }

    @Test public void broadcastCardBuildsIntentAndAmCommand() {
        // "0x20" is read as hex, giving 32, the int extra parses as 7, and "TRUE" counts as true
        // despite its case.
        AdbPair card = new AdbPair("com.example.PING", "{\"kind\":\"broadcast\",\"route\":\"auto\","
                + "\"package\":\"com.example\",\"flags\":\"0x20\",\"extras\":["
                + "{\"name\":\"level\",\"type\":\"int\",\"value\":\"7\"},"
                + "{\"name\":\"on\",\"type\":\"boolean\",\"value\":\"TRUE\"}]}");
        Intent intent = card.toIntent();
        assertEquals("com.example.PING", intent.getAction());
        assertEquals("com.example", intent.getPackage());
        assertEquals(0x20, intent.getFlags());
        assertEquals(7, intent.getIntExtra("level", 0));
        assertTrue(intent.getBooleanExtra("on", false));
        // The user number goes into --user, and the intent goes in as a single-quoted intent: URI.
        assertTrue(card.toShellCommand(10).startsWith("am broadcast --user 10 'intent:"));
        // An auto route is not the app route.
        assertFalse(card.isAppRoute());
        // With empty options the command passes through unchanged except that CRLF becomes LF.
        assertEquals("echo a\necho b", new AdbPair("echo a\r\necho b", "").toShellCommand(0));
    }

    @Test public void runnerRefusesBeforeTheLicence() {
        List<CarTaskRunner.CommandResult> results = new ArrayList<>();
        CarTaskRunner runner = CarTaskRunner.getInstance(context);
        // No licence verifies in tests, so run reports once through the callback before it
        // returns.
        runner.run(CarModels.getCurrent().id, "card-1", "echo hi", "", () -> true, null, null,
                results::add, true);
        // Exactly one result arrives; it was not sent, the runner is free again, and nothing is
        // cached for the card.
        assertEquals(1, results.size());
        assertEquals("吉+ 授权未就绪，指令未执行", results.get(0).message);
        assertFalse(results.get(0).sent);
        assertFalse(runner.isBusy());
        assertEquals(null, runner.getCachedResult(CarModels.getCurrent().id, "card-1"));
    }

    @Test public void rootRunWrapsCommandAndStripsMarker() throws Exception {
        try (AdbSession session = localSession()) {
            boolean[] ready = {false};
            // The command has two lines and exits with 4; that exit code survives the root
            // wrapper, and the output keeps only the two echoed lines.
            ShellExecutor.ExecResult result = ShellExecutor.runAsRoot("echo one\necho two; exit 4", 0,
                    (command, longRun) -> {
                        AdbClient.ShellOutput out = session.executeWithTimeout(command, longRun);
                        return new ShellExecutor.ExecResult(out.exitCode, out.output, out.truncated);
                    }, () -> ready[0] = true);
            // The flag shows that runAsRoot called its callback before the run finished.
            assertTrue(ready[0]);
            assertEquals(4, result.exitCode);
            assertEquals("one\ntwo\n", result.output);
        }
    }

    @Test public void rootIsDeniedWithoutUidZero() throws Exception {
        try {
            // The reply "2000" is not uid 0, so runAsRoot throws RootDeniedException. The
            // callback's fail() would throw an AssertionError that the catch does not take, so the
            // test passes only if the callback never runs.
            ShellExecutor.runAsRoot("id", 0, (command, longRun) ->
                    new ShellExecutor.ExecResult(0, "2000\n", false), () -> fail());
            fail();
        } catch (ShellExecutor.RootDeniedException expected) {
        }
    }

    @Test public void rootShellReadsThroughSuOrLocalAdb() throws Exception {
        adbd = new AdbdStandIn(AdbdStandIn.Mode.PLAIN, folder.newFolder());
        AdbPrefs.saveAdbPort(context, adbd.port());
        try (ShellRunner shell = new ShellRunner()) {
            // requestRoot names the route that gave root; either one is accepted, and both must
            // then answer uid 0.
            String how = shell.requestRoot(context);
            assertTrue(how, how.equals("已授权 su") || how.equals("本机 ADB · UID 0"));
            assertEquals("0", shell.runForOutput("id -u", 8).trim());
        }
    }

    @Test public void closeAppForceStopsThroughLocalAdb() throws Exception {
        // The package is registered with a uid and enabled app info, which gives AppCloser an
        // ordinary app to stop.
        PackageInfo target = new PackageInfo();
        target.packageName = "com.example.target";
        target.applicationInfo = new ApplicationInfo();
        target.applicationInfo.packageName = target.packageName;
        target.applicationInfo.enabled = true;
        target.applicationInfo.uid = 10999;
        shadowOf(context.getPackageManager()).installPackage(target);
        // checkTarget returns the empty string for an allowed target and a refusal message for the
        // app's own package.
        assertEquals("", AppCloser.checkTarget(context, "app-close:com.example.target"));
        assertEquals("此应用负责系统或吉+运行，不能结束",
                AppCloser.checkTarget(context, "app-close:" + context.getPackageName()));
        String command = AppCloser.buildForceStopCommand(context, "app-close:com.example.target");
        // The user number is derived as myUid / 100000, the same as in the command the cards send.
        assertEquals("am force-stop --user " + android.os.Process.myUid() / 100000 + " com.example.target", command);

        File bin = folder.newFolder("bin");
        File record = new File(folder.getRoot(), "am.log");
        File am = new File(bin, "am");
        // This am logs only its arguments, so the expected log lacks the word am.
        Files.write(am.toPath(), ("#!/bin/sh\necho \"$@\" >> " + record + "\n").getBytes(StandardCharsets.UTF_8));
        am.setExecutable(true);
        try (AdbSession session = localSession()) {
            // The bin directory is set only now because localSession is what creates adbd.
            adbd.setBinDir(bin);
            assertEquals(0, session.execute(command).exitCode);
        }
        assertEquals("force-stop --user " + android.os.Process.myUid() / 100000 + " com.example.target\n",
                new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
    }

    private static String refusal(String action, String config) {
        try {
            new AdbPair(action, config);
            return "";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }
}
