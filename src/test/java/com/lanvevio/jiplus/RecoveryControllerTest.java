/*
 * Robolectric tests that drive RecoveryController through postCheck and release, then check the
 * stopOthers rule of SayBackgroundTracker. Each outcome reaches the results list through a
 * listener, and the test reads the list only after idling the main looper, because that is where
 * the reports are delivered. With WRITE_SECURE_SETTINGS granted, the check must report null and
 * leave the app's service in the enabled list. Without that permission, and with no working EVCC,
 * the check must report one message that mentions EVCC.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Accessibility recovery behind the feature controller, and the Say stop rule it calls. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> results = new ArrayList<>();

    private RecoveryController controller() {
        // The log sink and the EvccClient callbacks do nothing, so the listener given to postCheck
        // or setListener is the only visible output.
        return new RecoveryController(app, message -> {}, new EvccClient(app, message -> {}, (status, error) -> {}));
    }

    @Test
    public void checkRestoresTheServiceWhenThePermissionIsHeld() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        // The enabled-services setting starts with only another service, so the later
        // containsService check shows that the check itself added this app's entry.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.Svc");
        controller().postCheck(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // A null report means the check succeeded; any other value is a reason string.
        assertNull(results.get(0));
        assertTrue(AccessibilityServiceNames.containsService(Settings.Secure.getString(
                app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)));
    }

    @Test
    public void checkWithoutPermissionOrEvccReportsWhy() {
        controller().postCheck(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0).contains("EVCC"));
    }

    @Test
    public void releasedControllerRefuses() {
        RecoveryController controller = controller();
        controller.release();
        // The listener is attached after release, yet it still receives the refusal message once
        // the looper runs.
        controller.setListener(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无障碍自动恢复已停止", results.get(0));
    }

    @Test
    public void stopOthersKeepsTheTalkStartedFromKeep() {
        SayBackgroundTracker tracker = new SayBackgroundTracker();
        List<String> sent = new ArrayList<>();
        // The talk is begun under the key "aa:bb|knob". A prefix matching that key keeps the talk
        // and returns false. A different prefix stops it, returns true and sends the stop command
        // with an empty suffix.
        tracker.startBackground(tracker.beginPending("aa:bb|knob"), sent::add);
        assertFalse(tracker.stopOthers("aa:bb|", sent::add));
        assertTrue(tracker.stopOthers("cc:dd|", sent::add));
        assertEquals("say-background-stop:", sent.get(sent.size() - 1));
    }
}
