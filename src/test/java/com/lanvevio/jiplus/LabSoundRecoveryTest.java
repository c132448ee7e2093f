/*
 * Tests the receiver, applier and SSH session of lab sound recovery against a CpSshStandIn, whose
 * endpoint is published through the jiplus.cp.ssh system property before each test and cleared
 * after. They check that only the wake action with auto restore on starts the service. They also
 * cover how a stored job from an earlier boot is cleared, that a changed host key or a public
 * address refuses the session, and that writes wait for a park reading.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ecarx.cp.CpSshStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Lab sound recovery: the wake broadcasts start the service, which works over root SSH to the CP. */
@RunWith(RobolectricTestRunner.class)
public class LabSoundRecoveryTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private CpSshStandIn cp;

    @Before public void start() throws Exception {
        cp = new CpSshStandIn("");
        // Set before any RootSshSession is opened, because sessions in these tests take this
        // endpoint; cleared in stop so a later test does not reach a closed one.
        System.setProperty("jiplus.cp.ssh", cp.endpoint());
    }

    @After public void stop() throws Exception {
        System.clearProperty("jiplus.cp.ssh");
        cp.close();
    }

    private SharedPreferences prefs() { return LabSoundRecoveryService.getExperimentPrefs(context); }

    private String prefix() { return LabSoundRecoveryService.buildPrefixKey(CarModels.getCurrent().id); }

    @Test public void wakeBroadcastStartsServiceOnlyWhenAutoRestoreIsOn() {
        Intent wake = new Intent("com.ecarx.intent.action.ACC_ON");
        new LabRecoveryReceiver().onReceive(context, wake);
        assertNull(shadowOf(context).getNextStartedService());
        // The key is prefix() plus "auto", and the prefix is built from the current car model id,
        // matching the key the receiver reads.
        prefs().edit().putBoolean(prefix() + "auto", true).commit();
        // With auto restore on, an unrelated action still starts nothing; only the wake action
        // does.
        new LabRecoveryReceiver().onReceive(context, new Intent("some.other.ACTION"));
        assertNull(shadowOf(context).getNextStartedService());
        new LabRecoveryReceiver().onReceive(context, wake);
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(LabSoundRecoveryService.class.getName(), started.getComponent().getClassName());
    }

    @Test public void applierReadsBootAndClearsJobOfAnotherBoot() throws Exception {
        String profile = prefix() + "cp.198.18.44.2";
        try (RootSshSession session = new RootSshSession("198.18.44.2", "", cp.fingerprint())) {
            SoundRuleApplier applier = new SoundRuleApplier(context, session, prefs(), profile);
            assertTrue(applier.bootId().matches("[0-9a-f-]{36}"));
            assertEquals("无待核对任务", applier.queryJobStatus());
            // A stored job whose boot id differs from the CP's current one is reported as lost to
            // a restart, and its job key is cleared to an empty string.
            prefs().edit().putString(profile + ".job", "00000000-0000-0000-0000-000000000001")
                    .putString(profile + ".boot", "00000000-0000-0000-0000-000000000000").commit();
            assertEquals("CP 已重启：临时覆盖已失效，请重新读取原声", applier.queryJobStatus());
            assertEquals("", prefs().getString(profile + ".job", ""));
        }
        assertTrue(cp.commands().contains("cat /proc/sys/kernel/random/boot_id"));
    }

    @Test public void changedHostKeyIsRefused() throws Exception {
        try {
            new RootSshSession("198.18.44.2", "", "not-the-pinned-key");
            fail();
        } catch (RootSshSession.HostKeyMismatchException e) {
            assertEquals(cp.fingerprint(), e.fingerprint);
        }
        try {
            new RootSshSession("8.8.8.8", "", cp.fingerprint());
            fail();
        } catch (java.io.IOException e) {
            assertEquals("仅支持车内私有 IPv4 地址", e.getMessage());
        }
    }

    @Test public void noWriteWithoutFreshParkReading() throws Exception {
        try {
            // No gear or speed reading is set in this test, so the readiness check throws, and its
            // message names the P gear or the vehicle.
            SoundRuleApplier.checkReady(context);
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("P 挡") || e.getMessage().contains("车辆"));
        }
    }
}
