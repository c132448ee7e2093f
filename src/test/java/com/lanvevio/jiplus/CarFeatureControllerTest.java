/*
 * CarFeatureController is tested over EvccStandIn, which is installed with four properties: three
 * identity strings and a fan speed on area 5. Each test waits for the controller's session to
 * become ready and then calls it asynchronously, collecting callbacks in atomic references or
 * lists and polling with await. Log lines sent to the controller's log callback show what it did.
 * The controller is shut down after each test, and the main looper is idled so its cleanup runs.
 * The media-key and serial checks call private or static helpers directly.
 */
package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;

import com.valrivex.evcc.EvccStandIn;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.EvccShellRequest;
import com.valrivex.evcc.evccapi.EvccShellResult;
import com.valrivex.evcc.evccapi.EvccValue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CarFeatureController over the EVCC stand-in: vehicle identity, reads and comparisons, property
 * events, shell, and the media keys behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class CarFeatureControllerTest {
    private static final int INFO_VIN = 286261504;
    private static final int INFO_MAKE = 286261505;
    private static final int INFO_MODEL = 286261506;
    private static final int VENDOR_VIN = 554729493;
    private static final int HVAC_FAN = 356517120;
    private static final String VIN = "LB37622Z5LX123456";

    private Application app;
    private EvccStandIn evcc;
    private CarFeatureController car;
    private final List<String> log = new ArrayList<>();

    /**
     * Wraps text as an available STRING value, passing it in each of the constructor's string
     * positions.
     */
    private static EvccValue text(String value) {
        return new EvccValue("STRING", value, null, null, null, value, value, true, "AVAILABLE", 1L);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each property is given with its id, area, name, type, access and value; only the fan
        // speed allows writes.
        evcc = EvccStandIn.install(app)
                .putProperty(INFO_VIN, 0, "INFO_VIN", "STRING", "R", text(VIN))
                .putProperty(INFO_MAKE, 0, "INFO_MAKE", "STRING", "R", text("Lynk & Co"))
                .putProperty(INFO_MODEL, 0, "INFO_MODEL", "STRING", "R", text("08"))
                .putProperty(HVAC_FAN, 5, "HVAC_FAN_SPEED", "INT32", "RW", EvccValue.ofLong(4));
        // Log lines are collected for assertions; status callbacks are ignored.
        car = new CarFeatureController(app, log::add, (status, error) -> { });
        // Every test needs the session ready first, so setUp blocks on it.
        await("session", car::isReady);
    }

    @After
    public void tearDown() {
        // Shutdown may post cleanup to the main looper, which the idle then runs.
        car.shutdown();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void vehicleIdentityComesFromEvccAndIsCached() throws Exception {
        AtomicReference<String[]> vin = new AtomicReference<>();
        // Stores value and error as a pair, so one non-null check tells that the callback ran.
        car.readVin((value, error) -> vin.set(new String[] {value, error}));
        await("vin", () -> vin.get() != null);
        assertEquals(VIN, vin.get()[0]);
        assertNull(vin.get()[1]);
        // The session's onReady identified the car and stored it; without a live licence VIN the
        // identity report falls back to that cache.
        await("identified", () -> log.stream().anyMatch(line -> line.contains("VIN尾号 3456")));
        JSONObject identity = DeviceIdentity2.getVehicleIdentity(app);
        assertEquals(VIN, identity.getJSONObject("vin").getString("value"));
        assertEquals("cached", identity.getJSONObject("vin").getString("status"));
    }

    @Test
    public void aVinThatReadsDifferentlyIsNotTaken() {
        // A second VIN property with different digits makes the two sources disagree, so no VIN is
        // returned.
        evcc.putProperty(VENDOR_VIN, 0, "VENDOR_VIN", "STRING", "R", text("LB37622Z5LX654321"));
        AtomicReference<String[]> vin = new AtomicReference<>();
        car.readVin((value, error) -> vin.set(new String[] {value, error}));
        await("vin", () -> vin.get() != null);
        assertEquals("", vin.get()[0]);
        assertEquals("VIN 来源不一致，请核对 EVCC", vin.get()[1]);
    }

    @Test
    public void readsComparesAndHearsProperties() {
        AtomicReference<String> value = new AtomicReference<>();
        car.readPropertyValue(HVAC_FAN, 5, (text, error) -> value.set(text));
        await("read", () -> value.get() != null);
        assertEquals("4", value.get());

        AtomicReference<Boolean> matched = new AtomicReference<>();
        // The stored speed 4 is compared with gte against 3, and 4 ≥ 3 matches.
        car.checkProperty(HVAC_FAN, 5, "gte", "3", (ok, detail) -> matched.set(ok));
        await("compare", () -> matched.get() != null);
        assertTrue(matched.get());

        List<EvccPropertyRecord> events = new ArrayList<>();
        car.subscribeOutput((record, sequence, name) -> events.add(record));
        // The selector is registered and the looper idled before the write, so the write's change
        // event reaches the subscriber.
        car.registerSelectors("test", Collections.singletonList(new EvccPropertySelector(HVAC_FAN, "AUTO", 5)), null);
        ShadowLooper.idleMainLooper();
        AtomicReference<Object> written = new AtomicReference<>();
        car.writeProperties(Collections.singletonList(new com.valrivex.evcc.evccapi.EvccWriteRequest("w",
                new EvccPropertySelector(HVAC_FAN, "AUTO", 5), EvccValue.ofLong(6), false)),
                (results, error) -> written.set(results));
        await("event", () -> !events.isEmpty());
        // The event carries the written value 6 rather than the starting 4.
        assertEquals(Long.valueOf(6L), events.get(0).value.longValue);
    }

    @Test
    public void shellRequestsRunThroughEvcc() {
        List<EvccShellResult> done = new ArrayList<>();
        car.subscribeFlag(done::add);
        // The shell result arrives through the flag subscription, while the call's own callback is
        // ignored.
        car.runShell(new EvccShellRequest("t1", "printf vehicle", 5000L, false), (result, error) -> { });
        await("shell", () -> !done.isEmpty());
        // printf adds no newline, so stdout is exactly vehicle.
        assertEquals("vehicle", done.get(0).stdout);
    }

    @Test
    public void mediaKeysReachTheAudioManager() throws Exception {
        // Behind executeAction's licence check: the key pulse itself.
        Method pulse = CarFeatureController.class.getDeclaredMethod("pulseMediaKey", int.class);
        pulse.setAccessible(true);
        pulse.invoke(car, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        pulse.invoke(car, KeyEvent.KEYCODE_MEDIA_NEXT);
        // Each pulse logs 媒体键 followed by its key code.
        assertTrue(log.contains("媒体键 " + KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(log.contains("媒体键 " + KeyEvent.KEYCODE_MEDIA_NEXT));
    }

    @Test
    public void serialPlaceholdersAreRefusedAndTheSerialIsCached() throws Exception {
        // An all-zero id, unknown and an id with an inner space are refused, while surrounding
        // spaces are trimmed.
        assertEquals("", DeviceIdentity2.sanitizeId("0000"));
        assertEquals("", DeviceIdentity2.sanitizeId("unknown"));
        assertEquals("", DeviceIdentity2.sanitizeId("bad serial"));
        assertEquals("HU-8155:01", DeviceIdentity2.sanitizeId(" HU-8155:01 "));
        JSONObject first = DeviceIdentity2.getDeviceSerial();
        // Two calls give the same JSON, so the serial comes from the cache.
        assertEquals(first.toString(), DeviceIdentity2.getDeviceSerial().toString());
    }
}
