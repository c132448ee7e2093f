package com.lanvevio.jiplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sidande 流光 190 lights: the lamp's frames, the effect rules, and scan, pair, brightness, colour
 * and effects written to the lamp stand-in. Waits for AccountStore and its users to join.
 */
@RunWith(RobolectricTestRunner.class)
public class SidandeLightTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test public void framesCarryTheStateAndAreChecked() {
        byte[] frame = EffectCatalog.encode(2, 80, 5600, 300, 90, 7);
        assertEquals(EffectCatalog.FRAME_LENGTH, frame.length);
        assertArrayEquals(new int[]{EffectCatalog.CMD_SET_STATE, 2, 80, 5600, 300, 90, 7},
                EffectCatalog.decode(frame));
        frame[3] ^= 1;
        assertNull(EffectCatalog.decode(frame));
        int[] before = EffectCatalog.lastReport();
        EffectCatalog.onNotification(EffectCatalog.encode(1, 10, 2500, 0, 0, 0));
        assertSame(before, EffectCatalog.lastReport());
        byte[] report = EffectCatalog.encode(1, 10, 2500, 0, 0, 0);
        report[1] = (byte) EffectCatalog.CMD_STATE_REPORT;
        report[10] += EffectCatalog.CMD_STATE_REPORT - EffectCatalog.CMD_SET_STATE;
        EffectCatalog.onNotification(report);
        assertEquals(10, EffectCatalog.lastReport()[2]);
    }

    @Test public void disabledEffectsAreSkippedAndRefused() {
        assertFalse(EffectCatalog.isEffectEnabled(16));
        assertEquals(-1, EffectCatalog.effectIndex(16));
        assertEquals(20, EffectCatalog.idAt(EffectCatalog.NAMES.length - 1));
        assertEquals(20, EffectCatalog.step(15, 1));
        assertEquals(0, EffectCatalog.step(20, 1));
        assertEquals(15, EffectCatalog.step(20, -1));
        EffectSettings state = new EffectSettings(3, 50, 5600, 0, 100, 15, 50);
        state.applyCommand("SIDANDE_NEXT_EFFECT", 1);
        assertEquals(20, state.effect);
        assertTrue(EffectSettings.isEffectDisabled("SIDANDE_EFFECT_SET:17"));
        assertEquals("该灯效已停用，请重新选择", EffectSettings.describeCommand("SIDANDE_EFFECT_SET:17"));
        assertTrue(EffectCatalog.isLightName("SIS-B190S 01"));
        assertFalse(EffectCatalog.isLightName("zk_knob"));
    }

    @Test public void presetsRoundTripAndPowerRestoresBrightness() {
        EffectSettings state = EffectSettings.parsePreset("SIDANDE_SET:2,60,4000,120,80,3");
        assertEquals("SIDANDE_SET:2,60,4000,120,80,3", state.toCommand());
        state.applyCommand("SIDANDE_POWER", 0);
        assertEquals(0, state.brightness);
        state.applyCommand("SIDANDE_POWER", 0);
        assertEquals(60, state.brightness);
        state.applyCommand("SIDANDE_NEXT_COLOR", 0);
        assertEquals(150, state.hue);
    }

    @Test public void scanPairAndControlTheLamp() {
        AccountStore lights = new AccountStore(app);
        SidandeLampStandIn lamp = new SidandeLampStandIn("C0:11:22:33:44:55", "SIS-B190S");
        String address = lamp.device().getAddress();
        assertEquals("请先在我的设备配对流光 190", lights.setBrightness(40));

        lights.startPairing();
        lamp.advertise();
        idle();
        assertEquals(1, lights.getScannedDevices().size());
        lights.connectDevice(address);
        assertTrue(lamp.acceptConnection());
        idle();
        assertEquals(PairingState.Status.SUCCEEDED, lights.getConnectionFlow().state);
        assertTrue(lights.isConnected(address));
        assertTrue(AccountStore.getBoundAddresses(app).contains(address));

        assertTrue(lights.setBrightness(40).startsWith("已向 1 盏灯发送"));
        idle();
        assertArrayEquals(new int[]{1, 40, 5600, 0, 100, 0}, lamp.state());
        assertEquals(EffectCatalog.CMD_STATE_REPORT, EffectCatalog.lastReport()[0]);
        assertEquals(40, EffectCatalog.lastReport()[2]);

        lights.setHue(-30);
        idle();
        assertArrayEquals(new int[]{2, 40, 5600, 330, 100, 0}, lamp.state());
        lights.setEffect(EffectCatalog.idAt(3));
        idle();
        assertEquals(3, lamp.state()[0]);
        assertEquals(EffectCatalog.idAt(3), lamp.state()[5]);
        int sent = lamp.received().size();
        assertEquals("该灯效已停用，请重新选择", lights.setEffect(18));
        idle();
        assertEquals(sent, lamp.received().size());

        lights.applyAction("SIDANDE_POWER", 0);
        idle();
        assertEquals(0, lamp.state()[1]);
        lights.applyAction("SIDANDE_POWER", 0);
        idle();
        assertEquals(40, lamp.state()[1]);
        lights.release();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
