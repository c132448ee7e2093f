package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * System parts joined from the start: a knob's dwell lock sheet on its device page, the system
 * auto-start and accessibility pages from the 灯效与后台 card, and the knob service's
 * accessibility check that waits for the service to connect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class ReachedSystemTest {
    /**
     * Activities started from the pages are recorded on this application's shadow, where the tests
     * read them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Device page of a knob: 停留锁定与分类 saves the lock and its seconds, and the row shows them. */
    @Test public void knobPageSetsTheDwellLock() throws Exception {
        String mac = "AA:BB:CC:DD:EE:09";
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(mac, "ZEEKR_knob", 70).click();
        MainActivity activity = Start.launchAndAddKnob();
        DeviceRepository settings = new DeviceRepository(activity);
        assertTrue(settings.hasDevice(mac));

        activity.showPage("home");
        ShadowLooper.idleMainLooper();
        Views.click(activity.getWindow().getDecorView(), activity.getDeviceLabel(mac));
        // The row is found by the summary DwellLockSettings builds from the current settings;
        // after saving, the new summary must be on the page.
        Views.click(activity, DwellLockSettings.dwellSummary(settings, mac));
        // The lock switch is looked up in the first window, the sheet just opened.
        Switch lock = Views.find(Views.windows(activity).get(0), Switch.class);
        assertNotNull(lock);
        lock.setChecked(true);
        Views.click(activity, "+");
        Views.click(activity, "保存");
        assertTrue(settings.isDwellAutoLock(mac));
        // One press of + leaves the lock at 3 seconds.
        assertEquals(3, settings.getDwellAutoLockSeconds(mac));
        assertNotNull(Views.find(activity, DwellLockSettings.dwellSummary(settings, mac)));
    }

    /** 灯效与后台: 系统自启动管理 opens a system page for this app, 无障碍设置 the accessibility settings. */
    @Test public void backgroundCardOpensTheSystemPages() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        activity.findViewById(R.id.settings_category_devices).performClick();
        activity.findViewById(R.id.settings_lights_background).performClick();
        ShadowLooper.idleMainLooper();
        Views.click(activity, "系统自启动管理");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        // Either a "package" extra or a data URI naming this app's package is accepted as the
        // auto-start page opened for this app.
        assertTrue(opened.toString(), app.getPackageName().equals(opened.getStringExtra("package"))
                || opened.getData() != null && opened.getData().toString().contains(app.getPackageName()));

        activity.findViewById(R.id.settings_lights_background).performClick();
        ShadowLooper.idleMainLooper();
        Views.click(activity, "无障碍设置");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** The knob service's accessibility check restores the service and answers once it has connected. */
    @Test public void accessibilityCheckWaitsForTheServiceToConnect() throws Exception {
        Start.launch();
        KnobService service = (KnobService) Start.SERVICES.get(KnobService.class.getName()).get();
        // Granted so the service can write its own name into the secure enabled accessibility
        // services setting, which is checked after one second.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        List<String> results = new ArrayList<>();
        service.requestSnapshot(results::add);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(AccessibilityServiceNames.containsService(Settings.Secure.getString(
                app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)));
        // Until the accessibility service connects, the callback given to requestSnapshot gets
        // nothing.
        assertTrue("no answer before the service connects: " + results, results.isEmpty());

        org.robolectric.android.controller.ServiceController<KeepAliveAccessibilityService> system =
                Robolectric.buildService(KeepAliveAccessibilityService.class).create();
        // Connecting the accessibility service releases the waiting request: exactly one answer,
        // null, within 300 ms.
        system.get().onServiceConnected();
        try {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertEquals(1, results.size());
            assertEquals(null, results.get(0));
        } finally {
            // Destroyed even on failure, so the connected service does not outlive the test.
            system.destroy();
        }
    }
}
