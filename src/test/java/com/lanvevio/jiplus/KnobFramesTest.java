package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The knob's frames as the BLE stand-in sends them, decoded by ModelCodeChecker. */
@RunWith(RobolectricTestRunner.class)
public class KnobFramesTest {
    private final KnobBleStandIn knob = new KnobBleStandIn("AA:BB:CC:DD:EE:01", "ZEEKR_knob", 80);

    @Test public void advertisedRotationClickAndLongPressDecode() {
        ModelCodeChecker.AdvFrame cw = ModelCodeChecker.parseAdvertisement(knob.advertisement(ModelCodeChecker.KEY_ROTATE_CW, 3));
        assertEquals(ModelCodeChecker.KEY_ROTATE_CW, cw.deviceCode);
        // rotationDelta is signed by direction: the clockwise code with step 3 gives +3, the
        // counter-clockwise code with step 2 gives -2, and a click gives 0.
        assertEquals(3, ModelCodeChecker.rotationDelta(cw));
        ModelCodeChecker.AdvFrame ccw = ModelCodeChecker.parseAdvertisement(knob.advertisement(ModelCodeChecker.KEY_ROTATE_CCW, 2));
        assertEquals(-2, ModelCodeChecker.rotationDelta(ccw));
        ModelCodeChecker.AdvFrame click = ModelCodeChecker.parseAdvertisement(knob.advertisement(ModelCodeChecker.KEY_SINGLE_CLICK, 1));
        assertEquals(ModelCodeChecker.KEY_SINGLE_CLICK, click.deviceCode);
        assertEquals(0, ModelCodeChecker.rotationDelta(click));
        assertEquals(ModelCodeChecker.KEY_LONG_PRESS_DOWN,
                ModelCodeChecker.parseAdvertisement(knob.advertisement(ModelCodeChecker.KEY_LONG_PRESS_DOWN, 1)).deviceCode);
    }

    @Test public void framesAreNumberedSoRepeatsCanBeToldApart() {
        // Two identical clicks sent back to back differ only in rawType, which rises by exactly
        // one, so a repeat is distinguishable from the same frame seen twice.
        int first = ModelCodeChecker.parseAdvertisement(knob.advertisement(ModelCodeChecker.KEY_SINGLE_CLICK, 1)).rawType;
        int second = ModelCodeChecker.parseAdvertisement(knob.advertisement(ModelCodeChecker.KEY_SINGLE_CLICK, 1)).rawType;
        assertEquals(first + 1, second);
    }

    @Test public void gattFramesCarryCodeAndStep() {
        // The frame is tagged with source "gatt", and its second byte, 4, comes back as the
        // rotation delta.
        ModelCodeChecker.AdvFrame frame = ModelCodeChecker.parseGattFrame(new byte[]{0x35, 4});
        assertEquals("gatt", frame.source);
        assertEquals(4, ModelCodeChecker.rotationDelta(frame));
        // With only the code byte present, the step in extra5 defaults to 1.
        assertEquals(1, ModelCodeChecker.parseGattFrame(new byte[]{0x31}).extra5);
    }

    @Test public void foreignBytesAreNoFrame() {
        assertNull(ModelCodeChecker.parseGattFrame(new byte[]{0x20, 1}));
        assertNull(ModelCodeChecker.parseAdvertisement(new byte[]{2, 0x01, 0x06}));
        assertNull(ModelCodeChecker.parseAdvertisement(new byte[]{8, (byte) 0xFF, 1, (byte) 0xFE, 0, 0, 0, 0, 1}));
    }
}
