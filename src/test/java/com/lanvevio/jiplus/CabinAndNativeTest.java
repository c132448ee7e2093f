/*
 * CabinWatcher is checked against car properties set on CarStandIn, with the main looper advanced
 * to run its polls. A light-state change and door openings become events, and an unlock within the
 * cooldown of a reported event is dropped. The native request paths are shown to refuse with
 * specific exceptions when the car binders are absent. Properties are cleared after each test so
 * the next one starts empty.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.car.CarStandIn;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Driver back in the cabin (CabinWatcher against the car property stand-in) and the native
 * sources, which refuse as their code says where the car's binders are absent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarStandIn.class)
public class CabinAndNativeTest {
    private static final int LIGHT_STATE = 289408009;
    private static final int DOOR_LOCK = 287310850;
    private static final int DOOR_OPEN = 373295872;

    @After
    public void tearDown() {
        CarStandIn.clearProperties();
    }

    private static void poll() {
        // Moves the main looper's clock ahead by two seconds so the watcher's delayed polls run.
        ShadowLooper.idleMainLooper(2000L, TimeUnit.MILLISECONDS);
    }

    @Test
    public void driverBackInTheCabinIsReportedOnceWithinTheCooldown() {
        // setProperty takes a property id, an area and a value.
        CarStandIn.setProperty(LIGHT_STATE, 0, 2);
        CarStandIn.setProperty(DOOR_LOCK, 0, true);
        CarStandIn.setProperty(DOOR_OPEN, 1, 0);
        List<String> events = new ArrayList<>();
        CabinWatcher watcher = new CabinWatcher(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), events::add);
        watcher.start();
        // The first poll records the starting values and reports nothing.
        poll();
        assertTrue(events.isEmpty());
        // Lights go from the low set to the high set: ignition.
        CarStandIn.setProperty(LIGHT_STATE, 0, 4);
        poll();
        assertEquals(1, events.size());
        assertEquals("点火", events.get(0));
        // Unlocking within the 30 s cooldown is dropped.
        CarStandIn.setProperty(DOOR_LOCK, 0, false);
        poll();
        assertEquals(1, events.size());
        watcher.stop();
    }

    @Test
    public void doorsAreReadOverTheirAreasAndAMissingPropertyIsDropped() {
        // No light or lock property: only the doors are polled.
        CarStandIn.setProperty(DOOR_OPEN, 1, 0);
        CarStandIn.setProperty(DOOR_OPEN, 4, 0);
        List<String> events = new ArrayList<>();
        CabinWatcher watcher = new CabinWatcher(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), events::add);
        watcher.start();
        poll();
        // Area 4 changing from 0 to 1 is reported as a door opening.
        CarStandIn.setProperty(DOOR_OPEN, 4, 1);
        poll();
        assertEquals(1, events.size());
        assertEquals("车门打开", events.get(0));
        watcher.stop();
    }

    /**
     * Returns the thrown exception as its simple class name and message. fail throws an
     * AssertionError, which is not an Exception, so a call that does not throw fails the test
     * instead of being returned.
     */
    private static String failureOf(Callable call) {
        try {
            call.run();
            fail("expected a refusal");
            return null;
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    private interface Callable {
        void run() throws Exception;
    }

    @Test
    public void nativeSourcesRefuseWithoutTheCarBinders() throws Exception {
        JSONObject capiRead = new JSONObject().put("op", "read").put("source", "CAPI").put("id", 354419984).put("area", 5);
        // A CAPI read fails with a fixed message when the car service cannot be reached.
        assertEquals("IllegalStateException: CAPI car_service is unavailable",
                failureOf(() -> new NativeService().handleGeneralRequest(capiRead)));
        JSONObject vhalRead = new JSONObject().put("op", "read").put("source", "VHAL").put("id", 354419984).put("area", 5);
        assertTrue(failureOf(() -> new NativeService().handleGeneralRequest(vhalRead))
                .startsWith("UnsupportedOperationException: Native ABI not verified for source VHAL"));
        assertTrue(failureOf(() -> new VhalNativeAdapter().request(vhalRead)).contains("VHAL"));
        JSONObject aidlRead = new JSONObject().put("op", "read").put("source", "VEHICLE_AIDL").put("id", 354419984).put("area", 5);
        // For the AIDL adapter only the presence of some message is checked.
        assertTrue(failureOf(() -> new VehicleAidlAdapter().resolveRequest(aidlRead)).length() > 0);
    }
}
