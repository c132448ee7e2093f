/*
 * Covers AdbPrefs, AdbGuardian and StartupGuard on Robolectric's application. Enabling with
 * WRITE_SECURE_SETTINGS granted must create a 32-hex-digit token and write it to the
 * jiplus_startup_guard secure setting, and disabling must clear the token and write "off". A
 * guardian built after a boot count is set must report that it waits for licence restoration. An
 * out-of-range port must be refused with consent left off, and StartupGuard's uid, token and
 * ready-line rules are pinned.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The wake guard: its settings, the secure settings it writes, its script rules, its gate. */
@RunWith(RobolectricTestRunner.class)
public class WakeGuardTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test public void enablingWritesTheGuardSettings() throws Exception {
        // Granted first so that hasSecureSettingsPermission holds before enabling writes the
        // secure setting.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        assertTrue(AccessibilityStatus.hasSecureSettingsPermission(context));
        AdbPrefs.saveAdbPort(context, 5555);
        AdbPrefs.setEnabled(context, true);
        String token = AdbPrefs.getToken(context);
        assertTrue(token.matches("[a-f0-9]{32}"));
        assertEquals(token, Settings.Secure.getString(context.getContentResolver(), "jiplus_startup_guard"));
        AdbPrefs.setEnabled(context, false);
        assertEquals("", AdbPrefs.getToken(context));
        assertEquals("off", Settings.Secure.getString(context.getContentResolver(), "jiplus_startup_guard"));
    }

    @Test public void guardWaitsForTheLicence() throws Exception {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        AdbPrefs.saveAdbPort(context, 5555);
        AdbPrefs.setEnabled(context, true);
        StringBuilder log = new StringBuilder();
        AdbGuardian guardian = new AdbGuardian(context, log::append);
        // Idling lets the guardian's posted start-up work run before its status is read.
        ShadowLooper.idleMainLooper();
        assertTrue(AdbPrefs.describeStatus(context).endsWith("：等待吉+授权恢复"));
        // Released so that none of its work stays queued on the looper for later tests.
        guardian.release();
    }

    @Test public void portOutsideRangeIsRefused() throws Exception {
        try {
            AdbPrefs.saveAdbPort(context, 70000);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("端口须为 1–65535", e.getMessage());
        }
        // A refused save must leave ADB consent off.
        assertFalse(AdbPrefs.isAdbConsent(context));
    }

    @Test public void guardScriptRules() {
        String token = "0123456789abcdef0123456789abcdef";
        // Uid 1010123 divided by 100000, Android's per-user uid range, gives user 10 with app id
        // 10123.
        StartupGuard guard = new StartupGuard(1010123, token);
        assertEquals(10, guard.userId);
        assertTrue(guard.buildLaunchCommand().contains("base64 -d"));
        // Accepted with exit code 0 and false, when one line, trimmed of spaces and the CR/LF
        // around it, equals the marker plus the token. Other lines in the output do not matter.
        assertTrue(guard.isReadyOutput(0, false, "x\r\n  JIPLUS_GUARD_READY:" + token + "  \r\n"));
        assertFalse(guard.isReadyOutput(0, true, "JIPLUS_GUARD_READY:" + token));
        // A line that only contains the marker, like the echoed command, is not a ready line.
        assertFalse(guard.isReadyOutput(0, false, "echo JIPLUS_GUARD_READY:" + token));
        // A non-zero exit code (29 here) refuses even an exact marker line.
        assertFalse(guard.isReadyOutput(29, false, "JIPLUS_GUARD_READY:" + token));
        // 1000 is a system uid, 1009999 is user 10 with app id 9999, and 1020000 is user 10 with
        // app id 20000. All three fall outside the 10000–19999 app-id range.
        for (int uid : new int[]{1000, 1009999, 1020000}) {
            try {
                new StartupGuard(uid, token);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // A token holding shell quoting characters is refused when the guard is constructed.
            new StartupGuard(10123, "'; rm -rf /");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
