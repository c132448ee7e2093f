/*
 * Robolectric tests for the knob's input side. One test links BleController over GATT to a
 * KnobBleStandIn and checks that key and battery notifications reach the listener. The other tests
 * cover the add-device dialog, the diagnostics timer, KeyEventDebouncer, RangeUtil's clamps and
 * tokens, WakeRetry's attempt limit, the startup recovery intent and FloatingSelector's value
 * rules. Time-driven behaviour is tested by advancing the main looper's clock with idleFor, so
 * posted and delayed tasks run in order without real waiting.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The knob: BLE link, debouncing, dwell lock, wake retries, the startup
 * recovery gate and the selector's value rules.
 */
@RunWith(RobolectricTestRunner.class)
public class KnobLinkAndInputTest {
    /**
     * The application context passed to BleController and WakeRetry, so they post to the main
     * looper these tests advance.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The listener keeps only device codes from onPacket and battery values from onInfo under the
     * key "battery". The assertions read the last entry, so anything recorded earlier does not
     * change the outcome.
     */
    @Test public void gattLinkDeliversKeysAndBattery() {
        KnobBleStandIn knob = new KnobBleStandIn("AA:BB:CC:DD:EE:02", "LYNK_knob", 64);
        List<Integer> codes = new ArrayList<>();
        List<String> battery = new ArrayList<>();
        BleController controller = new BleController(app);
        controller.connectDevice(knob.device(), false, new BleController.GattListener() {
            @Override public void onReady(boolean ok, String tip) { }
            @Override public void onDisconnected() { }
            @Override public void onLog(String msg) { }
            @Override public void onInfo(String key, String value) { if ("battery".equals(key)) battery.add(value); }
            @Override public void onPacket(ModelCodeChecker.AdvFrame p, byte[] raw) { codes.add(p.deviceCode); }
        });
        // One second of looper time lets the work posted by connectDevice run before the knob is
        // asked to accept. The two seconds after acceptance let the link settle before
        // notifications are sent.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNotNull(knob.acceptConnection());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        knob.notifyKey(ModelCodeChecker.KEY_ROTATE_CW, 1);
        knob.notifyBattery(63);
        // idle() runs the tasks already queued without moving the clock, which delivers both
        // notifications to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ModelCodeChecker.KEY_ROTATE_CW, (int) codes.get(codes.size() - 1));
        assertEquals("63", battery.get(battery.size() - 1));
    }

    /** Add device, BLE knob: the knob the scan saw is listed and the chosen one is bound. */
    @Test @org.robolectric.annotation.Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
    public void aScannedKnobIsAddedFromTheAddDevicePage() throws Exception {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn("AA:BB:CC:DD:EE:08", "ZEEKR_knob", 70).click();
        MainActivity activity = (MainActivity) Start.launch();
        // Each pass opens the add-device dialog, clicks the first entry of choice_list, then lets
        // 500 ms pass. After two passes, the first entry of the last dialog shown is clicked once
        // more.
        for (int pass = 0; pass < 2; pass++) {
            activity.addDevice();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            ((android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(0).performClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        ((android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(0).performClick();
        // A new DeviceRepository reads what the dialog flow stored, so the MAC is found only if
        // the binding was persisted.
        assertTrue(new DeviceRepository(activity).hasDevice("AA:BB:CC:DD:EE:08"));
    }

    /** Relay diagnostics: the two-minute collection ends on its own and keeps its id for the upload. */
    @Test public void diagnosticsCollectionEndsAfterTwoMinutes() {
        KnobService service = Robolectric.buildService(KnobService.class).create().get();
        assertTrue(service.reportDiagnostics());
        String id = service.getLastRelayId();
        // 121 seconds is one second past two minutes, so the collection's own timeout has run. The
        // relay id read before must still be the last one.
        shadowOf(Looper.getMainLooper()).idleFor(121, TimeUnit.SECONDS);
        assertFalse(service.isDiagnosticsEnabled());
        assertEquals(id, service.getLastRelayId());
    }

    @Test public void debouncerDropsRepeatsAndCompletesHeldRotation() {
        KeyEventDebouncer debouncer = new KeyEventDebouncer();
        DeviceNameFormatter.KeyEvent2 press = new DeviceNameFormatter.KeyEvent2();
        press.action = 53;
        // A press with action 53 at t=1000 yields null, so nothing is emitted. The rotation at
        // t=2000 comes back merged, with action 54 and rotation -2.
        assertNull(debouncer.acceptKeyEvent("knob", 7, press, true, 1000L));
        DeviceNameFormatter.KeyEvent2 turn = new DeviceNameFormatter.KeyEvent2();
        turn.knobRotation = true;
        turn.rotation = -2;
        DeviceNameFormatter.KeyEvent2 merged = debouncer.acceptKeyEvent("knob", 8, turn, true, 2000L);
        assertEquals(54, merged.action);
        assertEquals(-2, merged.rotation);
        // The same rotation from source 8, only 100 ms later, is dropped as a repeat.
        assertNull(debouncer.acceptKeyEvent("knob", 8, turn, true, 2100L));
    }

    @Test public void dwellLockTokensAndSecondsStayInRange() {
        // -5 is raised to MIN_SECONDS and 99 is cut to MAX_SECONDS; toDelayMillis turns seconds
        // into milliseconds (3 → 3000).
        assertEquals(RangeUtil.MIN_SECONDS, RangeUtil.clampSeconds(-5));
        assertEquals(RangeUtil.MAX_SECONDS, RangeUtil.clampToRange(99));
        assertEquals(3000L, RangeUtil.toDelayMillis(3));
        RangeUtil timer = new RangeUtil();
        // A token matches only the same address, function and flag it was begun with. After
        // reset() it no longer matches even those.
        RangeUtil.Token token = timer.begin("AA", "fan", true);
        assertTrue(timer.isSame(token, "AA", "fan", true));
        assertFalse(timer.isSame(token, "AA", "temp", true));
        timer.reset();
        assertFalse(timer.isSame(token, "AA", "fan", true));
    }

    @Test public void wakeRetriesStopAtTheLimitAndResetClearsThem() throws Exception {
        // No service from an earlier test in this JVM may count as running.
        java.lang.reflect.Field running = KnobService.class.getDeclaredField("instance");
        // The static KnobService.instance is set to null through reflection so WakeRetry sees no
        // running service.
        running.setAccessible(true);
        running.set(null, null);
        WakeRetry.reset();
        // Each delay in DELAYS_MS is scheduled and then waited out in full, so each attempt fires.
        // The count then equals the array length.
        for (long delay : WakeRetry.DELAYS_MS) {
            WakeRetry.schedule(app, "screen_on");
            shadowOf(Looper.getMainLooper()).idleFor(delay, TimeUnit.MILLISECONDS);
        }
        assertEquals(WakeRetry.DELAYS_MS.length, WakeRetry.attempts());
        // One more schedule past the limit, even with 60 s of looper time, leaves the attempt
        // count unchanged.
        WakeRetry.schedule(app, "screen_on");
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertEquals(WakeRetry.DELAYS_MS.length, WakeRetry.attempts());
        WakeRetry.reset();
        assertEquals(0, WakeRetry.attempts());
    }

    @Test public void startupRecoveryNeedsTheGuard() {
        Intent intent = new Intent("com.lanvevio.jiplus.STARTUP_RECOVERY");
        // Launched with the recovery action but no extra guard, the activity starts no service,
        // and a second launch is already finishing after create.
        Robolectric.buildActivity(TransparentBootActivity.class, intent).create();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Robolectric.buildActivity(TransparentBootActivity.class, intent).create().get().isFinishing());
    }

    @Test public void selectorValueRules() {
        // Non-numeric text parses to null, while surrounding spaces are trimmed before parsing.
        assertNull(FloatingSelector.parseValue("abc"));
        assertEquals(21.5, FloatingSelector.parseValue(" 21.5 "), 0.0);
        FunctionCatalog.Binding fan = new FunctionCatalog.Binding("fan", "风量", "HVAC_FAN", 1, 0, "EVCC");
        // With mapping "1=低,2=中,3=高", the raw value "2" shows as its label 中. "5.0" has no entry
        // and is shown as the plain number "5".
        fan.mapping = "1=低,2=中,3=高";
        assertEquals("中", FloatingSelector.formatValue(fan, "2", 2.0));
        assertEquals("5", FloatingSelector.formatValue(fan, "5.0", 5.0));
        assertTrue(FloatingSelector.needsFullLayout(4, 3, 200, 200, 1, 0, 0));
        assertFalse(FloatingSelector.needsFullLayout(4, 4, 201, 200, 1, 0, 0));
        FloatingSelector.ValueTracker tracker = new FloatingSelector.ValueTracker();
        // The tracker returns the last value: 3.0 at t=1000, still 3.0 for a null at t=2000 (1 s
        // later), but null at t=4000 (3 s after the last value).
        assertEquals(3.0, tracker.update(3.0, 1000L), 0.0);
        assertEquals(3.0, tracker.update(null, 2000L), 0.0);
        assertNull(tracker.update(null, 4000L));
    }

    @Test public void mijiaCategoriesHaveIcons() {
        // A known type gets its own icon, and any unrecognised type falls back to ic_device.
        assertEquals(R.drawable.ic_light, MijiaDevicePicker.iconForType(MeshDeviceModel.TYPE_LIGHT));
        assertEquals(R.drawable.ic_device, MijiaDevicePicker.iconForType("unknown"));
    }
}
