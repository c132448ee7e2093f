package com.lanvevio.jiplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The light show KnobService plays on a Sidande lamp (AccountStore.showEffect / stop / pause) and
 * the scan-list filter of the knob service.
 */
@RunWith(RobolectricTestRunner.class)
public class KnobLightShowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void showPlaysOnTheConnectedLampAndStopsToSteadyLight() {
        // Permissions and an enabled adapter are set before AccountStore is created, so the
        // pairing and connect calls below run with them in place.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AccountStore lights = new AccountStore(app);
        SidandeLampStandIn lamp = new SidandeLampStandIn("C0:11:22:33:44:66", "SIS-B190S");
        String address = lamp.device().getAddress();
        // Not connected: refused, nothing remembered.
        assertFalse(lights.showEffect(address, 2, Color.RED, 60, 5, true));
        assertNull(lights.getColorState(address));
        lights.startPairing();
        lamp.advertise();
        idle();
        lights.connectDevice(address);
        assertTrue(lamp.acceptConnection());
        idle();
        // A disabled (flashing) effect is refused.
        assertFalse(lights.showEffect(address, 17, Color.RED, 60, 5, true));
        assertTrue(lights.showEffect(address, 2, Color.BLUE, 60, 5, true));
        idle();
        // The lamp's whole state array is compared at once. Its first element is the field that
        // pause resets to 1 at the end.
        assertArrayEquals(new int[]{3, 60, 5600, 240, 100, 2}, lamp.state());
        assertTrue(lights.isShowing());
        assertEquals(address, lights.getActiveDevice());
        // The colour state is kept as HSV: blue gives hue 240 and saturation 1, compared with a
        // 0.001 float tolerance.
        assertArrayEquals(new float[]{240f, 1f, 0.6f}, lights.getColorState(address), 0.001f);
        lights.pause();
        idle();
        assertFalse(lights.isShowing());
        assertNull(lights.getActiveDevice());
        assertEquals(1, lamp.state()[0]);
        lights.release();
    }

    @Test public void filterPassesOnlyKnownRemotesWhileEnabled() {
        // A new filter starts disabled and accepts any name. Enabled, it rejects unknown names and
        // null.
        KnobService.DeviceFilter filter = new KnobService.DeviceFilter();
        assertTrue(filter.accepts("Unknown speaker"));
        filter.setEnabled(true);
        assertFalse(filter.accepts("Unknown speaker"));
        assertFalse(filter.accepts(null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
