/*
 * Exercises static helpers on the settings side against the Robolectric application context. They
 * cover option import and export through SharedPreferences, the screen-state override parser, the
 * bound-action checks in ReadyChecker and the clamped EVA size.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.Display;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** EVA settings and actions: option export/import, screen following, size, bound actions and the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class EvaSettingsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test public void onlyValidRobotOptionsAreExportedAndImported() throws Exception {
        // A dedicated preferences file keeps the imported keys apart from other tests.
        SharedPreferences prefs = context.getSharedPreferences("eva_options_test", 0);
        // Only eva_option keys with a valid car id and a known option survive. The unknown option,
        // the car id containing a space and the unrelated key are all dropped, which leaves two
        // entries.
        RobotSettings.importOptions(prefs, new JSONObject()
                .put("eva_option/car-1/music", false)
                .put("eva_option/car-1/brightness", 140)
                .put("eva_option/car-1/unknown", true)
                .put("eva_option/car 1/idle", false)
                .put("other", 1));
        JSONObject exported = RobotSettings.exportOptions(prefs);
        assertEquals(2, exported.length());
        assertFalse(exported.getBoolean("eva_option/car-1/music"));
        // The brightness of 140 comes back as 100, so import clamps it.
        assertEquals(100, exported.getInt("eva_option/car-1/brightness"));
    }

    @Test public void theRobotFollowsTheScreen() {
        // With an empty override the display state decides: ON gives FALSE, DOZE gives TRUE and
        // UNKNOWN gives null. The text OFF gives TRUE even with the display on.
        assertEquals(Boolean.TRUE, ScreenFollowController.parseOverride("OFF", Display.STATE_ON));
        assertEquals(Boolean.FALSE, ScreenFollowController.parseOverride("", Display.STATE_ON));
        assertEquals(Boolean.TRUE, ScreenFollowController.parseOverride("", Display.STATE_DOZE));
        assertNull(ScreenFollowController.parseOverride("", Display.STATE_UNKNOWN));
    }

    @Test public void boundActionsAreCheckedAndWaitForTheLicence() {
        // isEvaAction takes no context, so it judges the action string alone.
        assertTrue(ReadyChecker.isEvaAction("eva:nod"));
        // A scene action must name an existing SceneType; an unknown name is not available.
        assertFalse(ReadyChecker.isAvailable(context, "eva:scene/NO_SUCH_SCENE"));
        assertTrue(ReadyChecker.isAvailable(context, "eva:scene/WELCOME_DRIVER"));
        // A knob: action is reported as no longer valid and must be added again.
        assertEquals("EVA 动作已失效，请重新添加", ReadyChecker.checkAvailability(context, "knob:nod"));
        // No licence verifies (license_public has no private half), so a valid action stops at the gate.
        assertEquals("请先完成吉+授权", ReadyChecker.checkAvailability(context, "eva:scene/WELCOME_DRIVER"));
    }

    @Test public void theHomeSizeIsClampedAndStored() {
        // 10 000 is far above the allowed size, so the stored value is the clamped one.
        EvaSizeSettings.saveEvaSize(context, 10_000);
        assertEquals(EvaSizeSettings.clampSize(10_000), EvaSizeSettings.getEvaSize(context));
        // Negative sizes are raised to a positive value.
        assertTrue(EvaSizeSettings.clampSize(-5) > 0);
    }
}
